package dev.braberix.screen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * Ajustes de uma tela: tamanho, posição, rotação, projeção, imagem e áudio,
 * com persistência em NBT e sincronização pela rede.
 *
 * {@code offsetX/offsetY} ficam no sistema local da tela, em blocos, a partir
 * do centro do bloco.
 */
public final class ScreenSettings {

    /** Teto de comprimento de URL. */
    public static final int MAX_URL_LENGTH = 2048;

    /** Cap do nome da tela, em caracteres. */
    public static final int MAX_NAME = 32;

    /** Distância mínima de projeção, em blocos. */
    public static final float MIN_PROJECTION = 0.10f;

    // Conteúdo
    /** Nome da tela; vazio = sem nome. */
    public String name = "";
    public float width = 1;   // escala horizontal / preenchimento
    public float height = 1;  // escala vertical / preenchimento
    public float offsetX = 0; // posição dentro do quadro, em blocos
    public float offsetY = 0;
    public float rotation = 0; // graus
    /** Profundidade da projeção, em blocos. */
    public float projectionDistance = 6f;
    /** Foco automático ou manual. Padrão ligado. */
    public boolean autoFoco = true;
    public FitMode fit = FitMode.AJUSTAR;
    public float brightness = 1f;
    public float opacity = 1f;
    public boolean smooth = true;
    public boolean flipX = false;
    public boolean flipY = false;
    // Moldura visível; no tipo redimensionável recua o plano do conteúdo.
    public boolean showFrame = true;
    public boolean bothSides = false;
    /** Raio máximo de renderização, em blocos. */
    public int renderDistance = 64;
    public RetroFilter retroFilter = RetroFilter.NENHUM;

    // Áudio
    public float volume = 0.8f;
    /** Raio do som espacial, em blocos. */
    public int audioRange = 24;
    public AudioMode audioMode = AudioMode.ESPACIAL;
    public boolean muted = false;
    public SoundZone zone = new SoundZone();

    /** Valores iniciais do tipo. */
    public static ScreenSettings defaultsFor(ScreenType type) {
        ScreenSettings s = new ScreenSettings();
        // Resizable types start at the type's default size. The TV then overrides it with a square
        // size.
        if (type.resizable()) {
            s.width = type.defaultWidth;
            s.height = type.defaultHeight;
        }
        if (type == ScreenType.TV) {
            s.width = s.height = TvTamanho.padrao();
        }
        if (type.audioOnly()) {
            s.audioRange = 32;
        }
        if (type == ScreenType.TV_CRT) {
            s.retroFilter = RetroFilter.VHS;
        }
        return s;
    }

    public ScreenSettings copy() {
        ScreenSettings copy = new ScreenSettings();
        // The copy goes through an NBT round trip, so it holds exactly what save writes and load
        // reads.
        copy.load(save(new CompoundTag()));
        return copy;
    }

    /** Limites aplicados por {@link #sanitize}. */
    public record Limits(
            float maxWidth,
            float maxHeight,
            float maxProjection,
            int maxRenderDistance,
            int maxAudioRange) {

        /** Limites padrão seguros. */
        public static final Limits SAFE_DEFAULT = new Limits(
                32f, 32f,
                32f, 128, 96);
    }

    /**
     * Limita campos vindos de rede/NBT com os limites dados e substitui
     * qualquer valor não finito pelo padrão seguro.
     */
    public ScreenSettings sanitize(ScreenType type, Limits limits) {
        // The fallback applies only to NaN or infinity; finite values are clamped instead.
        this.width = clampF(
                width, 0.25f, limits.maxWidth(),
                type.defaultWidth > 0f ? type.defaultWidth : 1f);
        this.height = clampF(
                height, 0.25f, limits.maxHeight(),
                type.defaultHeight > 0f ? type.defaultHeight : 1f);
        // The offset may move at most the maximum size in either direction.
        this.offsetX = clampF(
                offsetX, -limits.maxWidth(), limits.maxWidth(), 0f);
        this.offsetY = clampF(
                offsetY, -limits.maxHeight(), limits.maxHeight(), 0f);
        // A non-finite rotation becomes 0.
        this.rotation = Float.isFinite(rotation)
                ? Mth.m_14177_(rotation) : 0f;
        this.projectionDistance = clampF(
                projectionDistance, MIN_PROJECTION, limits.maxProjection(), 6f);
        this.brightness = clampF(brightness, 0.05f, 1f, 1f);
        this.opacity = clampF(opacity, 0.05f, 1f, 1f);
        this.renderDistance = Mth.m_14045_(
                renderDistance, 8, Math.max(8, limits.maxRenderDistance()));
        this.volume = clampF(volume, 0f, 1f, 0.8f);
        this.audioRange = Mth.m_14045_(
                audioRange, 2, Math.max(2, limits.maxAudioRange()));
        if (this.zone == null) {
            this.zone = new SoundZone();
        }
        // The zone is bounded by the same audio range cap, after a missing zone has been replaced.
        this.zone.sanitize(limits.maxAudioRange());

        if (this.fit == null) {
            this.fit = FitMode.AJUSTAR;
        }
        if (this.audioMode == null) {
            this.audioMode = AudioMode.ESPACIAL;
        }
        if (this.retroFilter == null) {
            this.retroFilter = RetroFilter.NENHUM;
        }
        this.name = cleanName(this.name);

        // Invariantes por tipo: a TV usa o tamanho ajustado, sem deslocamento
        // nem rotação; tipos não redimensionáveis ficam em 1×1 sem deslocamento.
        if (type == ScreenType.TV) {
            // Only the width is adjusted; the height is forced to match, so the TV stays square.
            this.width = this.height = TvTamanho.ajustar(this.width);
            this.offsetX = 0f;
            this.offsetY = 0f;
            this.rotation = 0f;
        } else if (!type.resizable()) {
            this.width = 1f;
            this.height = 1f;
            this.offsetX = 0f;
            this.offsetY = 0f;
        }
        return this;
    }

    /**
     * Sanitiza o nome: remove controles e códigos de formatação (§), troca
     * espaços em branco por espaço simples, comprime espaços consecutivos e
     * corta em {@link #MAX_NAME} caracteres.
     */
    public static String cleanName(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A § drops the character after it too. For example, "§aTela" becomes "Tela". A
            // trailing § just ends the loop.
            if (ch == '\u00a7') {
                i++; // pula também o código que segue o §
                continue;
            }
            if (Character.isISOControl(ch)) {
                continue;
            }
            cleaned.append(Character.isWhitespace(ch) ? ' ' : ch);
        }
        // Stripping comes before collapsing, and the cut is stripped again because it may end in a
        // space.
        String normalized = cleaned.toString()
                .strip()
                .replaceAll(" {2,}", " ");
        return normalized.length() > MAX_NAME
                ? normalized.substring(0, MAX_NAME).strip()
                : normalized;
    }

    /** Rejeita NaN/infinito em vez de propagar um valor inválido. */
    private static float clampF(
            float value, float min, float max, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Mth.m_14036_(value, min, max);
    }

    // Persistência
    public CompoundTag save(CompoundTag t) {
        t.m_128350_("w", width);
        t.m_128350_("h", height);
        t.m_128350_("ox", offsetX);
        t.m_128350_("oy", offsetY);
        t.m_128350_("rot", rotation);
        t.m_128350_("proj", projectionDistance);
        // The key is written only when the value is false, so older tags without it load as on.
        if (!autoFoco) {
            t.m_128379_("foco", false); // chave ausente = ligado
        }
        // Enums are stored by ordinal, so reordering FitMode, RetroFilter or AudioMode changes
        // what saved values mean.
        t.m_128344_("fit", (byte) fit.ordinal());
        t.m_128350_("bright", brightness);
        t.m_128350_("alpha", opacity);
        t.m_128379_("smooth", smooth);
        t.m_128379_("flipX", flipX);
        t.m_128379_("flipY", flipY);
        t.m_128379_("frame", showFrame);
        t.m_128379_("both", bothSides);
        t.m_128405_("render", renderDistance);
        t.m_128344_("retro", (byte) retroFilter.ordinal());
        t.m_128350_("vol", volume);
        t.m_128405_("range", audioRange);
        t.m_128344_("amode", (byte) audioMode.ordinal());
        t.m_128379_("muted", muted);
        t.m_128365_("zona", zone.save(new CompoundTag()));
        if (!name.isEmpty()) {
            t.m_128359_("nome", name); // nome vazio não é gravado
        }
        return t;
    }

    public ScreenSettings load(CompoundTag t) {
        // Only keys checked for presence keep the current or default value when absent. The others
        // are read straight from the tag.
        width = t.m_128441_("w") ? t.m_128457_("w") : width;
        height = t.m_128441_("h") ? t.m_128457_("h") : height;
        offsetX = t.m_128457_("ox");
        offsetY = t.m_128457_("oy");
        rotation = t.m_128457_("rot");
        projectionDistance = t.m_128441_("proj") ? t.m_128457_("proj") : projectionDistance;
        // An absent key means on. Only an explicit false turns it off.
        autoFoco = !t.m_128441_("foco") || t.m_128471_("foco");
        fit = FitMode.byIndex(t.m_128445_("fit"));
        brightness = t.m_128441_("bright") ? t.m_128457_("bright") : 1f;
        opacity = t.m_128441_("alpha") ? t.m_128457_("alpha") : 1f;
        smooth = !t.m_128441_("smooth") || t.m_128471_("smooth");
        flipX = t.m_128471_("flipX");
        flipY = t.m_128471_("flipY");
        showFrame = !t.m_128441_("frame") || t.m_128471_("frame");
        bothSides = t.m_128471_("both");
        renderDistance = t.m_128441_("render") ? t.m_128451_("render") : renderDistance;
        retroFilter = t.m_128441_("retro") ? RetroFilter.byIndex(t.m_128445_("retro")) : retroFilter;
        volume = t.m_128441_("vol") ? t.m_128457_("vol") : volume;
        audioRange = t.m_128441_("range") ? t.m_128451_("range") : audioRange;
        audioMode = AudioMode.byIndex(t.m_128445_("amode"));
        muted = t.m_128471_("muted");
        // A missing zone yields a fresh SoundZone rather than leaving the old one.
        zone = t.m_128441_("zona") ? SoundZone.load(t.m_128469_("zona")) : new SoundZone();
        name = t.m_128461_("nome");
        return this;
    }

    // Rede
    public void write(FriendlyByteBuf b) {
        // The field order here must match read exactly, since the buffer carries no keys.
        b.writeFloat(width);
        b.writeFloat(height);
        b.writeFloat(offsetX);
        b.writeFloat(offsetY);
        b.writeFloat(rotation);
        b.writeFloat(projectionDistance);
        b.writeBoolean(autoFoco);
        b.writeByte(fit.ordinal());
        b.writeFloat(brightness);
        b.writeFloat(opacity);
        b.writeBoolean(smooth);
        b.writeBoolean(flipX);
        b.writeBoolean(flipY);
        b.writeBoolean(showFrame);
        b.writeBoolean(bothSides);
        b.m_130130_(renderDistance);
        b.writeByte(retroFilter.ordinal());
        b.writeFloat(volume);
        b.m_130130_(audioRange);
        b.writeByte(audioMode.ordinal());
        b.writeBoolean(muted);
        zone.write(b);
        // The 128 limit must match the one used in read.
        b.m_130072_(name, 128);
    }

    public static ScreenSettings read(FriendlyByteBuf b) {
        // Fields are taken as read, without bounds; sanitize is what applies them.
        ScreenSettings s = new ScreenSettings();
        s.width = b.readFloat();
        s.height = b.readFloat();
        s.offsetX = b.readFloat();
        s.offsetY = b.readFloat();
        s.rotation = b.readFloat();
        s.projectionDistance = b.readFloat();
        s.autoFoco = b.readBoolean();
        s.fit = FitMode.byIndex(b.readByte());
        s.brightness = b.readFloat();
        s.opacity = b.readFloat();
        s.smooth = b.readBoolean();
        s.flipX = b.readBoolean();
        s.flipY = b.readBoolean();
        s.showFrame = b.readBoolean();
        s.bothSides = b.readBoolean();
        s.renderDistance = b.m_130242_();
        s.retroFilter = RetroFilter.byIndex(b.readByte());
        s.volume = b.readFloat();
        s.audioRange = b.m_130242_();
        s.audioMode = AudioMode.byIndex(b.readByte());
        s.muted = b.readBoolean();
        s.zone = SoundZone.read(b);
        s.name = b.m_130136_(128);
        return s;
    }
}
