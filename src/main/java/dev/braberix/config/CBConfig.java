/*
 * Declares the mod's two Forge config specs, one for the server and one for the client, both built
 * once in the static initializer. Each spec uses its own builder, which pushes named sections,
 * defines every value with a default plus a range, enum or element check, pops each section and
 * then builds. The public static final handles hold those values, and their get() only works after
 * Forge has loaded the matching spec. limits() and safe(...) wrap those reads so early callers get
 * a fallback instead of an IllegalStateException.
 */
package dev.braberix.config;

import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.security.UrlPolicy;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Common (server) config: whitelist, limits, permissions.
 * Client config: VLC path, yt-dlp, perf, volume.
 */
public final class CBConfig
{
  /**
   * The private constructor keeps this class from being instantiated, since everything in it is
   * static.
   */
  private CBConfig() {}

  // ================= COMMON =================

  public static final ForgeConfigSpec SERVER_SPEC;

  /**
   * Whitelist handles for the server spec, assigned under the "whitelist" section in the static
   * block.
   */
  public static final ForgeConfigSpec.BooleanValue WHITELIST_ENABLED;
  /**
   * Each element is checked by UrlPolicy.isValidEntry when Forge validates the list, and an empty
   * list is allowed.
   */
  public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST;
  public static final ForgeConfigSpec.BooleanValue OPS_BYPASS_WHITELIST;

  /**
   * Permission handles from the "permissoes" section; OP_LEVEL is limited to 1..4 with a default
   * of 2.
   */
  public static final ForgeConfigSpec.EnumValue<AccessMode> DEFAULT_ACCESS;
  public static final ForgeConfigSpec.IntValue OP_LEVEL;
  public static final ForgeConfigSpec.BooleanValue ADVENTURE_CAN_CONTROL;

  /**
   * The size and distance caps below are the five values that limits() packs into
   * ScreenSettings.Limits.
   */
  public static final ForgeConfigSpec.IntValue MAX_WIDTH;
  public static final ForgeConfigSpec.IntValue MAX_HEIGHT;
  public static final ForgeConfigSpec.IntValue MAX_PROJECTION;
  public static final ForgeConfigSpec.IntValue MAX_RENDER_DISTANCE;
  public static final ForgeConfigSpec.IntValue MAX_AUDIO_RANGE;
  /**
   * The interaction, remote and rate-limit values sit in the same "limites" section but are not
   * part of Limits.
   */
  public static final ForgeConfigSpec.IntValue INTERACT_DISTANCE;
  public static final ForgeConfigSpec.IntValue REMOTE_RANGE;
  public static final ForgeConfigSpec.IntValue CONTROL_PER_SECOND;
  public static final ForgeConfigSpec.IntValue EDIT_PER_SECOND;
  /**
   * The lower bound of 0 lets a server allow no channels per player.
   */
  public static final ForgeConfigSpec.IntValue MAX_CHANNELS_PER_PLAYER;

  /**
   * Tape loot handles; both chances are doubles limited to 0.0..1.0.
   */
  public static final ForgeConfigSpec.BooleanValue TAPE_LOOT;
  public static final ForgeConfigSpec.DoubleValue TAPE_CHANCE;
  public static final ForgeConfigSpec.DoubleValue TAPE_RECORDED_CHANCE;
  /**
   * Entries are loot table name prefixes, and blank strings are rejected.
   */
  public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TAPE_LOOT_TABLES;
  /**
   * Each entry must contain at least two '|' characters, so "vhs|Title|link" passes and "vhs|link"
   * fails.
   */
  public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TAPE_RECORDINGS;

  /** Minutos até uma TV/monitor ligada e parada (sem tocar nada) se desligar sozinha. 0 = nunca. */
  public static final ForgeConfigSpec.IntValue AUTO_OFF_MINUTES;

  /**
   * File upload handles from the server "arquivos" section; a per-file cap in MB sits alongside a
   * total storage cap.
   */
  public static final ForgeConfigSpec.EnumValue<FileSenders> FILES_WHO;
  public static final ForgeConfigSpec.IntValue FILES_MAX_MB;
  public static final ForgeConfigSpec.IntValue FILES_TOTAL_MB;

  /** Quem pode mandar arquivos do PC para o servidor. */
  public enum FileSenders { TODOS, OPS, NINGUEM }

  /**
   * List.of gives an immutable list, so this default cannot be changed at runtime, and it has to
   * satisfy the WHITELIST element validator.
   */
  public static final List<String> DEFAULT_WHITELIST = List.of(
    "youtube.com", "youtu.be", "googlevideo.com", "ytimg.com",   // YouTube e seus CDNs
    "twitch.tv", "ttvnw.net",                                     // Twitch
    "kick.com",                                                   // Kick
    "imgur.com", "gyazo.com", "tenor.com", "giphy.com",          // imagens/gifs
    "discordapp.com", "discordapp.net",                           // anexos do Discord
    "catbox.moe", "streamable.com",                               // mídia comunitária
    "vimeo.com", "vimeocdn.com",                                  // Vimeo
    "soundcloud.com", "sndcdn.com",                               // áudio
    "archive.org",                                                // acervo público
    "githubusercontent.com",                                      // assets de projetos
    "dropbox.com", "dropboxusercontent.com",                      // compartilhamento
    "redd.it", "twimg.com"                                        // imagens de rede social
  );

  /** Fitas gravadas padrão, no formato "tipo|Título|link". */
  public static final List<String> DEFAULT_RECORDINGS = List.of(
    "vhs|A Noite dos Mortos-Vivos (1968)|https://archive.org/download/NightOfTheLivingDead1968-Restored/Notld1968Restoration-desktop.mp4",
    "vhs|Zumbi Branco (1932)|https://archive.org/download/WhiteZombie1932/WhiteZombie.mp4",
    "vhs|Mortos que Matam (1964)|https://archive.org/download/TheLastManOnEarth_72/the_last_man_on_earth.mp4",
    "vhs|Big Buck Bunny|https://www.youtube.com/watch?v=aqz-KE-bpKQ",
    "vhs|Sintel|https://www.youtube.com/watch?v=eRsGyueVLvQ",
    "vhs|Tears of Steel|https://www.youtube.com/watch?v=R6MlUcmOul8",
    "vhs|Elephants Dream|https://www.youtube.com/watch?v=TLkA0RELQ1g",
    "vhs|Cosmos Laundromat|https://www.youtube.com/watch?v=Y-rmzh0PI3c",
    "cassete|Maple Leaf Rag (Scott Joplin)|https://archive.org/download/MapleLeafRag/MapleLeafRag.mp3",
    "cassete|Beethoven: 5ª Sinfonia|https://archive.org/download/SymphonyNo.5/Ludwig_van_Beethoven_-_symphony_no._5_in_c_minor_op._67_-_i._allegro_con_brio.mp3"
  );

  // ================= CLIENT =================

  public static final ForgeConfigSpec CLIENT_SPEC;

  /**
   * Client handles, assigned from the second builder in the static block and stored in
   * CLIENT_SPEC.
   */
  public static final ForgeConfigSpec.IntValue MAX_ACTIVE_VIDEOS;
  public static final ForgeConfigSpec.IntValue MAX_VIDEO_HEIGHT;
  public static final ForgeConfigSpec.IntValue PERSONAL_VOLUME;
  public static final ForgeConfigSpec.EnumValue<SoundCategoryChoice> SOUND_CATEGORY;
  /**
   * Limited to 0..1000 ms with a default of 200.
   */
  public static final ForgeConfigSpec.IntValue AUDIO_DELAY_MS;
  public static final ForgeConfigSpec.BooleanValue MUTE_UNFOCUSED;
  public static final ForgeConfigSpec.EnumValue<RenderMode> RENDER_MODE;

  /**
   * Both VLC strings default to empty, and the section comment says an empty folder means
   * automatic detection.
   */
  public static final ForgeConfigSpec.ConfigValue<String> VLC_PATH;
  public static final ForgeConfigSpec.ConfigValue<String> VLC_EXTRA_ARGS;
  public static final ForgeConfigSpec.BooleanValue YTDLP_AUTO_DOWNLOAD;
  public static final ForgeConfigSpec.ConfigValue<String> YTDLP_PATH;
  public static final ForgeConfigSpec.BooleanValue SHOW_DEBUG;
  /** Ao mirar numa tela: aviso do que está tocando + dica da roda de controle. */
  public static final ForgeConfigSpec.BooleanValue AIM_HUD;
  /** Shift + clique direito: abre a roda de controle (também dá para desligar). */
  public static final ForgeConfigSpec.BooleanValue WHEEL_SHIFT_CLICK;

  /** Celular e tablet levantados na cara: renderizados em 3D, as mãos seguram o aparelho na frente do rosto. */
  public static final ForgeConfigSpec.BooleanValue PHONE_3D;

  /** Quando o cartãozinho do MP3 aparece: ao trocar de música (AUTO), sempre ou nunca. */
  public static final ForgeConfigSpec.EnumValue<Mp3HudMode> MP3_HUD;
  public static final ForgeConfigSpec.EnumValue<HudCorner> MP3_HUD_CORNER;

  /**
   * These two Spotify values are defined without comments of their own; the "spotify" section
   * comment explains them, and both default to empty.
   */
  public static final ForgeConfigSpec.ConfigValue<String> SPOTIFY_CLIENT_ID;
  public static final ForgeConfigSpec.ConfigValue<String> SPOTIFY_CLIENT_SECRET;

  /** Cache local (do cliente) dos arquivos do PC mandados pelos jogadores. */
  public static final ForgeConfigSpec.IntValue FILES_CACHE_MB;

  /** Como e quando o cartão do MP3 aparece na tela. */
  public enum Mp3HudMode
  {
    /** Aparece ao trocar de música ou mexer, e fica enquanto o MP3 está na mão. */
    AUTO,
    /** Fica sempre na tela. */
    SEMPRE,
    /** Nunca mostra. */
    NUNCA
  }

  /** Canto da tela onde o cartãozinho do MP3 fica. */
  public enum HudCorner { CIMA_ESQUERDA, CIMA_DIREITA, BAIXO_ESQUERDA, BAIXO_DIREITA }

  /** Categorias de som do Minecraft usadas como slider da tela. */
  public enum SoundCategoryChoice { RECORDS, MUSIC, AMBIENT, BLOCKS, MASTER }

  /** AUTO: detecta shaders (Oculus/Iris). EMISSIVO: deixa a tela sempre acesa com shader. */
  public enum RenderMode { AUTO, NORMAL, EMISSIVO }

  /**
   * Assigning every static final handle here means each one is set exactly once, before any other
   * code in this class can read it.
   */
  static
  {
    // Builder for the server spec; every push below is matched by a pop before build() at the end
    // of the server block.
    ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

    // A comment chained before push() is attached to the section itself, not to the value that
    // follows.
    b.comment("Lista de sites permitidos (só vale com 'restringir' ligado). Aceita domínio (inclui subdomínios),",
      "'=host.exato', IP (1.2.3.4), faixa CIDR (192.168.0.0/16) e 'localhost'.")
      .push("whitelist");
    // Defaults to false, so links are not restricted to the list unless someone switches this on.
    WHITELIST_ENABLED = b.comment("Só aceitar links dos sites da lista abaixo. Desligado (o padrão): qualquer link http/https toca.",
      "Vale ligar em servidor público: quem põe um link consegue ver o IP de quem assiste.",
      "No jogo: /braberix whitelist ligar | desligar.").define("restringir", false);
    // The list defaults to DEFAULT_WHITELIST, and the lambda runs once per element, accepting only
    // Strings that UrlPolicy.isValidEntry approves.
    WHITELIST = b.defineListAllowEmpty("sites", DEFAULT_WHITELIST,
      o -> o instanceof String s && UrlPolicy.isValidEntry(s));
    // Defaults to true.
    OPS_BYPASS_WHITELIST = b.comment("OPs podem usar links fora da whitelist.").define("opsIgnoramWhitelist", true);
    b.pop();

    b.push("permissoes");
    DEFAULT_ACCESS = b.comment("Acesso padrão de telas novas: PUBLICO, SO_CONTROLE ou PRIVADO.")
      .defineEnum("acessoPadrao", AccessMode.SO_CONTROLE);
    // Limited to 1..4 with a default of 2.
    OP_LEVEL = b.comment("Nível de OP que manda em todas as telas.").defineInRange("nivelOp", 2, 1, 4);
    ADVENTURE_CAN_CONTROL = b.comment("Jogadores em modo aventura podem dar play/pause/volume.").define("aventuraPodeControlar", true);
    b.pop();

    b.push("limites");
    // Width and height share the range 1..256 with a default of 32, while projection is capped
    // lower at 128.
    MAX_WIDTH = b.comment("Largura máxima de quadros/projeções, em blocos.").defineInRange("larguraMax", 32, 1, 256);
    MAX_HEIGHT = b.comment("Altura máxima de quadros/projeções, em blocos.").defineInRange("alturaMax", 32, 1, 256);
    MAX_PROJECTION = b.comment("Distância máxima de projeção, em blocos.").defineInRange("projecaoMax", 32, 1, 128);
    MAX_RENDER_DISTANCE = b.comment("Distância máxima em que uma tela aparece, em blocos.").defineInRange("distanciaRenderMax", 128, 16, 512);
    MAX_AUDIO_RANGE = b.comment("Alcance máximo do som, em blocos.").defineInRange("alcanceSomMax", 96, 4, 256);
    INTERACT_DISTANCE = b.comment("Distância máxima para editar/controlar uma tela com a mão, em blocos (além do tamanho da tela).").defineInRange("distanciaInteracao", 12, 4, 64);
    REMOTE_RANGE = b.comment("Alcance do controle remoto, em blocos.").defineInRange("alcanceControle", 48, 4, 256);
    // Control and edit rates are separate budgets: 10 per second by default (1..100) for control
    // and 3 (1..20) for edits.
    CONTROL_PER_SECOND = b.comment("Comandos de controle por segundo por jogador (anti-spam).").defineInRange("controlesPorSegundo", 10, 1, 100);
    EDIT_PER_SECOND = b.comment("Edições por segundo por jogador (anti-spam).").defineInRange("edicoesPorSegundo", 3, 1, 20);
    MAX_CHANNELS_PER_PLAYER = b.comment("Quantos canais cada jogador pode criar (OPs não têm limite).").defineInRange("canaisPorJogador", 4, 0, 64);
    b.pop();

    // The section comment describes the whole "fitas" group.
    b.comment("Fitas VHS e cassete encontradas em baús de loot.").push("fitas");
    TAPE_LOOT = b.comment("Liga as fitas no loot.").define("lootAtivo", true);
    // A default of 0.08 with 0.6 recorded means about 0.08 × 0.6 = 0.048 of eligible chests get a
    // recorded tape.
    TAPE_CHANCE = b.comment("Chance (0 a 1) de um baú de loot vir com uma fita.").defineInRange("chance", 0.08, 0.0, 1.0);
    TAPE_RECORDED_CHANCE = b.comment("Das fitas encontradas, a parte que já vem gravada (0 a 1). O resto vem virgem.")
      .defineInRange("chanceGravada", 0.6, 0.0, 1.0);
    // The default prefix "chests/" matches every loot table whose name starts with it.
    TAPE_LOOT_TABLES = b.comment("Começo do nome das tabelas de loot que podem ter fitas ('chests/' = baús de estruturas, de qualquer mod).")
      .defineListAllowEmpty("tabelas", List.of("chests/"), o -> o instanceof String s && !s.isBlank());
    // The check only counts pipes and does not look at the type word or the link.
    TAPE_RECORDINGS = b.comment("Fitas gravadas: 'vhs|Título|link' ou 'cassete|Título|link'. O link também precisa passar na whitelist.")
      .defineListAllowEmpty("gravadas", DEFAULT_RECORDINGS, o -> o instanceof String s && s.chars().filter(c -> c == '|').count() >= 2);
    b.pop();

    b.push("aparelhos");
    // The range 0..1440 allows up to 24 hours, and 0 is the documented "never" value.
    AUTO_OFF_MINUTES = b.comment("TVs e monitores ligados sem tocar nada (parados, pausados ou sem nada na lista) se",
      "desligam sozinhos depois desse tempo, em minutos. 0 = nunca.")
      .defineInRange("desligarSozinhaMin", 5, 0, 1440);
    b.pop();

    b.comment("Arquivos do PC (vídeo, música, imagem) mandados pela tela de gravar fita. Ficam guardados no servidor,",
      "em <mundo>/braberix/arquivos, e cada jogador baixa uma cópia quando precisa tocar (pela conexão do jogo,",
      "sem subir o ping). O mesmo arquivo mandado de novo não ocupa espaço.").push("arquivos");
    FILES_WHO = b.comment("Quem pode mandar: TODOS, OPS ou NINGUEM (desliga).").defineEnum("quemPodeMandar", FileSenders.TODOS);
    // The per-file default is 2048 MB, limited to 1..65536.
    FILES_MAX_MB = b.comment("Tamanho máximo de cada arquivo, em MB.").defineInRange("tamanhoMaxMB", 2048, 1, 65536);
    // The total has a minimum of 16 MB and a default of 20480 MB.
    FILES_TOTAL_MB = b.comment("Espaço total para os arquivos no servidor, em MB (cheio: novos envios são recusados).").defineInRange("espacoTotalMB", 20480, 16, 1048576);
    b.pop();

    // build() fixes the server spec's layout, so any value defined on b after this line would not
    // be part of SERVER_SPEC.
    SERVER_SPEC = b.build();

    // A separate builder keeps client values in their own spec, which is why the section name
    // "arquivos" can appear in both specs.
    ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();

    c.push("desempenho");
    // Limited to 1..32 active videos with a default of 6, and a decoded height of 144..2160 with a
    // default of 720.
    MAX_ACTIVE_VIDEOS = c.comment("Quantos vídeos podem estar tocando ao mesmo tempo (os mais perto/visíveis ganham).").defineInRange("videosAtivosMax", 6, 1, 32);
    MAX_VIDEO_HEIGHT = c.comment("Resolução máxima decodificada (altura em pixels). Menos = mais FPS.").defineInRange("resolucaoMax", 720, 144, 2160);
    c.pop();

    c.push("som");
    // Limited to 0..100 with a default of 100.
    PERSONAL_VOLUME = c.comment("Seu volume pessoal para todas as telas (0-100).").defineInRange("volumePessoal", 100, 0, 100);
    SOUND_CATEGORY = c.comment("Qual slider de som do Minecraft controla as telas.").defineEnum("categoria", SoundCategoryChoice.RECORDS);
    AUDIO_DELAY_MS = c.comment("Latência da saída de som do Minecraft (fila do OpenAL), em ms. Ajuste se o som vier adiantado/atrasado.")
      .defineInRange("latenciaSomMs", 200, 0, 1000);
    MUTE_UNFOCUSED = c.comment("Silenciar as telas quando a janela do jogo perde o foco.").define("mutarSemFoco", true);
    c.pop();

    c.push("visual");
    RENDER_MODE = c.comment("AUTO detecta shaders (Oculus/Iris). EMISSIVO deixa a tela sempre acesa com shader.").defineEnum("modoRender", RenderMode.AUTO);
    SHOW_DEBUG = c.comment("Mostra informações de diagnóstico na tela F3.").define("mostrarDiagnostico", false);
    AIM_HUD = c.comment("Ao mirar numa tela: mostra o que está tocando e a dica da roda de controle.").define("avisoAoMirar", true);
    WHEEL_SHIFT_CLICK = c.comment("Agachar + botão direito (mão vazia ou controle remoto) abre a roda de controle.").define("rodaComShift", true);
    PHONE_3D = c.comment("Celular e tablet levantados na cara: as mãos trazem o próprio aparelho para a frente do rosto e o mouse mexe na tela dele (dá para andar). Desligado = a tela plana. Também nos Ajustes do celular.").define("celular3d", true);
    c.pop();

    c.push("mp3");
    MP3_HUD = c.comment("Cartão do MP3: AUTO aparece ao trocar de música ou mexer (e fica com o MP3 na mão), SEMPRE fica na tela, NUNCA esconde.")
      .defineEnum("cartao", Mp3HudMode.AUTO);
    MP3_HUD_CORNER = c.comment("Canto da tela do cartão do MP3.").defineEnum("canto", HudCorner.CIMA_ESQUERDA);
    c.pop();

    c.push("vlc");
    VLC_PATH = c.comment("Pasta do VLC (vazio = automático: natives embutidos ou VLC instalado).").define("pasta", "");
    VLC_EXTRA_ARGS = c.comment("Argumentos extras do VLC, separados por espaço (avançado).").define("argumentosExtras", "");
    c.pop();

    // The section comment covers both yt-dlp values; auto download defaults to true and the path
    // defaults to empty.
    c.comment("YouTube, Twitch, Kick, Vimeo, SoundCloud... usam o yt-dlp (oficial, conferido por SHA-256, procura atualização todo dia).").push("ytdlp");
    YTDLP_AUTO_DOWNLOAD = c.comment("Baixar o yt-dlp automaticamente na primeira vez que precisar.").define("baixarAutomaticamente", true);
    YTDLP_PATH = c.comment("Caminho de um yt-dlp seu (vazio = usar o do BrabeRix).").define("caminho", "");
    c.pop();

    // Two comment strings chained before push() make up a two-line comment on the "spotify"
    // section.
    c.comment("Spotify: sem nada aqui, playlists entram com até 100 músicas (álbuns inteiros).",
      "Para playlists INTEIRAS, crie um app grátis em developer.spotify.com e cole o Client ID e o Client Secret.").push("spotify");
    SPOTIFY_CLIENT_ID = c.define("clientId", "");
    SPOTIFY_CLIENT_SECRET = c.define("clientSecret", "");
    c.pop();

    // This client "arquivos" section is separate from the server section with the same name,
    // because it is built on a different builder.
    c.comment("Cópias dos arquivos do PC que outros jogadores mandaram (em braberix/arquivos). As mais antigas saem",
      "quando passa do limite; se precisar de novo, baixa de novo do servidor.").push("arquivos");
    // Limited to 64..1048576 MB with a default of 4096.
    FILES_CACHE_MB = c.comment("Espaço máximo das cópias, em MB.").defineInRange("cacheMaxMB", 4096, 64, 1048576);
    c.pop();

    // The client spec is complete after this line, and both specs are now assigned.
    CLIENT_SPEC = c.build();
  }

  /** Limites da config do servidor para a lógica; nunca explode se ainda não carregou. */
  public static ScreenSettings.Limits limits()
  {
    // If the server spec is not loaded, the first get() throws, so the method returns the whole
    // fallback instead of a partly filled Limits.
    try
    {
      // The Limits arguments must keep this order: width, height, projection, render distance,
      // audio range. Swapping two of the same type still compiles.
      return new ScreenSettings.Limits(
        MAX_WIDTH.get(), MAX_HEIGHT.get(), MAX_PROJECTION.get(),
        MAX_RENDER_DISTANCE.get(), MAX_AUDIO_RANGE.get());
    }
    catch (IllegalStateException notLoaded)
    {
      // Returned whenever any of the five reads fails because the config is not loaded yet.
      return ScreenSettings.Limits.SAFE_DEFAULT;
    }
  }

  /** Lê um valor de config que pode não estar carregado ainda. */
  public static <T> T safe(ForgeConfigSpec.ConfigValue<T> value, T fallback)
  {
    // Works with any handle type, such as BooleanValue, IntValue or EnumValue, because they all
    // extend ConfigValue<T>.
    try
    {
      return value.get();
    }
    catch (IllegalStateException notLoaded)
    {
      // Only a not-yet-loaded config is caught, so the caller's fallback is returned in that case
      // and any other exception still propagates.
      return fallback;
    }
  }
}
