package dev.braberix.block;

import dev.braberix.CBRegistry;
import dev.braberix.CBSons;
import dev.braberix.channel.Channel;
import dev.braberix.channel.ChannelManager;
import dev.braberix.channel.Channels;
import dev.braberix.client.media.MediaManager;
import dev.braberix.compat.WaterFramesImport;
import dev.braberix.config.CBConfig;
import dev.braberix.item.PendriveItem;
import dev.braberix.item.TabletItem;
import dev.braberix.item.TapeItem;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.PlaybackClock;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.ScreenAccess;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.WallInfo;
import dev.braberix.server.MediaRules;
import dev.braberix.server.ServerClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * BlockEntity de uma tela: guarda ajustes, acesso, programa próprio, sintonia,
 * painel e o item inserido (fita, pendrive ou tablet).
 */
public class ScreenBlockEntity extends BlockEntity {

    /** Versão atual do formato NBT. */
    public static final int FORMAT_VERSION = 2;

    // Configuração total do conteúdo
    private ScreenSettings settings;

    // Dono, confiáveis e modo de acesso
    private final ScreenAccess access = new ScreenAccess();

    // Tocador interno
    private MediaProgram program = new MediaProgram();

    // Canal sintonizado; vazio quando nenhum
    private String channel = "";   

    // Painel ao qual a tela pertence
    @Nullable
    private WallInfo wall;

    // Item inserido: fita, pendrive ou tablet
    private ItemStack tape = ItemStack.f_41583_;

    // Programa da mídia inserida.
    @Nullable
    private MediaProgram tapeProgram;
    // true = menu do pendrive aberto na tela.
    private boolean usbMenu;
    // true = o pendrive está no ar; false = a tela passou para o programa próprio ou canal.
    private boolean usbNaTela = true;
    // Página atual do menu USB.
    private int usbPage;
    // Tela ligada ou desligada.
    private boolean on = true;
    // Modo solo, sincronizado com o cliente.
    private boolean solo;
    // Última tecla pressionada e o tick em que foi pressionada.
    private int lastKey = -1;
    private long lastKeyTime;
    /** Momento em que a fita termina de entrar na máquina. */
    private long fitaEntrou;
    /** Momento em que a fita começa a tocar, depois da animação de entrada. */
    private long fitaToca;
    /** Momento da saída da fita, para o cliente animar a ejeção. */
    private long fitaSaiu;
    /** 1 para VHS e 2 para K7, usado somente enquanto a animação de saída roda. */
    private byte fitaSaiuTipo;
    /** De onde a fita veio ou para onde foi, relativo ao centro do bloco. */
    @Nullable
    private Vec3 fitaDe;
    /** Som de entrada pendente até {@link #fitaEntrou}. */
    private boolean somEntra;
    // true = estava tocando ao desligar; volta a tocar ao religar.
    private boolean resumeOnPower;
    // Cor pintada; -1 = sem cor.
    private int cor = -1;
    /** Tick da última atividade; -1 enquanto não houve nenhuma. */
    private long idleSince = -1L;
    // Último pulso de redstone aceito, para ignorar pulsos em menos de 250 ms.
    private long lastRedstoneMs;

    // Dados do lado do cliente
    @Nullable
    public Object clientData;

    public ScreenBlockEntity(BlockPos pos, BlockState state) {
        super(CBRegistry.SCREEN_BE.get(), pos, state);
        settings = ScreenSettings.defaultsFor(type());
        // Modo de acesso inicial vem da config.
        access.mode = CBConfig.safe(CBConfig.DEFAULT_ACCESS, AccessMode.SO_CONTROLE);
    }

    // --- Acessos convenientes ---
    public ScreenType type() {
        return m_58900_().m_60734_() instanceof ScreenBlock b ? b.type : ScreenType.QUADRO;
    }

    public Direction facing() {
        BlockState s = m_58900_();
        return s.m_60734_() instanceof ScreenBlock b ? b.facing(s) : Direction.NORTH;
    }

    public ScreenSettings settings() {
        return settings;
    }

    /** Usa o nome da mestra quando a tela está num painel. */
    public Component displayName() {
        ScreenBlockEntity c = controller();
        String n = (c != null ? c : this).settings.name;
        return n != null && !n.isBlank()
                ? Component.m_237113_(n) : m_58900_().m_60734_().m_49954_();
    }

    public ScreenAccess access() {
        return access;
    }

    public MediaProgram program() {
        return program;
    }

    public String channelId() {
        return channel;
    }

    @Nullable
    public WallInfo wall() {
        return wall;
    }

    public ItemStack tape() {
        return tape;
    }

    @Nullable
    public MediaProgram tapeProgram() {
        return tapeProgram;
    }

    public boolean hasPendrive() {
        return PendriveItem.is(tape);
    }

    public boolean hasTablet() {
        return TabletItem.is(tape);
    }

    /** Menu do pendrive visível na tela. */
    public boolean usbMenu() {
        return usbMenu && usbNaTela && tapeProgram != null && hasPendrive();
    }

    public boolean usbNaTela() {
        return usbNaTela;
    }

    public int usbPage() {
        return usbPage;
    }

    public boolean isOn() {
        return on;
    }
    
    public int cor() { return cor; }

    public void pintar(int nova) {
        cor = nova;
        markUpdated();    
    }

    /** Origem da mídia no ar. */
    public enum Source { SELF, CHANNEL, TAPE }

    /** Fonte atualmente no ar, com a precedência fita > canal > própria. */
    public Source source() {
        // A pendrive taken off air (usbNaTela false) stays inserted but yields to the channel or
        // the screen's own program. Any other inserted media always wins.
        if (tapeProgram != null && (usbNaTela || !hasPendrive())) return Source.TAPE;
        if (!channel.isEmpty()) return Source.CHANNEL;
        return Source.SELF;
    }

    /** Canal sintonizado, ou null se nenhum ou inexistente. */
    @Nullable
    public Channel tunedChannel() {
        return channel.isEmpty() ? null : Channels.find(f_58857_, channel);
    }

    /** Programa efetivo. Canal inexistente vira null. */
    @Nullable
    public MediaProgram effectiveProgram() {
        return switch (source()) {
            case TAPE -> tapeProgram;
            case CHANNEL -> { Channel c = tunedChannel(); yield c == null ? null : c.program; }
            case SELF -> program;
        };
    }

    /** Programa controlado por esta tela; o canal não pertence a ela. */
    @Nullable
    private MediaProgram ownedProgram() {
        return switch (source()) {
            case TAPE -> tapeProgram;
            case CHANNEL -> null;
            case SELF -> program;
        };
    }

    /** Identidade da fonte no ar, conferida ao receber a duração reportada. */
    public String sourceKey() {
        return switch (source()) {
            case TAPE -> "tape";
            case CHANNEL -> "ch:" + channel;
            case SELF -> "self";
        };
    }

    public boolean inWall() {
        return wall != null;
    }

    public boolean solo() {
        return solo;
    }

    /** Última tecla pressionada; -1 se nenhuma. */
    public int lastKey() {
        return lastKey;
    }

    /** Estado da animação da fita, para o cliente. */
    public long fitaEntrou() { return fitaEntrou; }
    public long fitaSaiu() { return fitaSaiu; }
    public int fitaSaiuTipo() { return fitaSaiuTipo; }
    @Nullable public Vec3 fitaDe() { return fitaDe; }

    /** Tick em que a última tecla foi pressionada. */
    public long lastKeyTime() {
        return lastKeyTime;
    }

    /**
     * Registra a tecla junto com o tick atual, para que a mesma tecla repetida também seja notada.
     * Quem consome compara {@link #lastKeyTime()} com o que já recebeu.
     */
    public void pressKey(int key) {
        lastKey = key;
        lastKeyTime = f_58857_ != null ? f_58857_.m_46467_() : 0L;
        markUpdated();    
    }

    public void setSolo(boolean v) {
        if (solo == v) return;
        solo = v;
        markUpdated();
    }

    /** Membro de painel que não é a mestra. */
    public boolean isWallMember() {
        return wall != null && !wall.isMaster(f_58858_);
    }

    /** Mestra do painel, ou esta tela; null se a mestra não está carregada ou não é válida. */
    @Nullable
    public ScreenBlockEntity controller() {
        if (wall == null || wall.isMaster(f_58858_)) return this;
        if (f_58857_ == null || !f_58857_.m_46749_(wall.master())) return null;
        return f_58857_.m_7702_(wall.master()) instanceof ScreenBlockEntity m
                && m.wall != null && m.wall.id() == wall.id() && m.wall.isMaster(m.f_58858_) ? m : null;
    }

    public boolean hasMedia() {
        MediaProgram p = effectiveProgram();
        return p != null && p.hasMedia();
    }

    // --- Agregação do painel ---

    /** Caixa do conteúdo da tela. */
    public AABB screenBounds() {
        return ScreenGeometry.bounds(f_58858_, facing(), type(), settings);
    }

    public Vec3 screenCenter() {
        return ScreenGeometry.center(f_58858_, facing(), type(), settings);
    }

    /** Caixa de interação: a tela solta ou o painel inteiro. */
    public AABB interactionBounds() {
        if (wall == null) return screenBounds();
        Direction f = facing();
        BlockPos origin = wall.origin(f_58858_, f);
        BlockPos far = WallInfo.at(origin, f, wall.cols() - 1, wall.rows() - 1);
        return new AABB(origin).m_82367_(new AABB(far)).m_82400_(0.1);
    }

    // --- Tick servidor ---

    /** Liga e desliga, pausando e retomando o programa próprio. */
    private void setPower(boolean value) {
        // The no-op guard matters: onPlaced sets on = true first so that the later setPower(false)
        // really pauses and records resumeOnPower.
        if (value == on) return;
        on = value;
        MediaProgram own = ownedProgram();
        long now = ServerClock.now();

        // resumeOnPower is captured only for a program this screen owns. A tuned channel keeps
        // running regardless of this screen's power.
        if (!on) {
            // Lembra se estava tocando.
            resumeOnPower = own != null && own.clock().playing();
            if (own != null) own.pause(now);
        } else if (resumeOnPower && own != null) {
            own.control(ControlAction.PLAY, 0, now);
            resumeOnPower = false;
        }
    }

    /**
     * Sinal analógico 0..15 do painel inteiro. 0 sem mídia ou desligada; com duração conhecida,
     * 1..15 conforme a posição; sem duração, 15 tocando e 1 parada.
     */
    public int analogProgress() {
        ScreenBlockEntity c = controller();
        if (c == null || !c.on) return 0;
        MediaProgram p = c.effectiveProgram();
        if (p == null || !p.hasMedia()) return 0;
        long dur = p.effectiveDuration();
        if (dur <= 0) return p.clock().playing() ? 15 : 1;
        long pos = p.position(ServerClock.now());
        return 1 + (int) Math.min(14L, pos * 14L / dur);
    }

    /**
     * Runs only on even values of t, and t is offset by the packed position so screens do not all
     * tick together. t % 20 == 0 implies an even t, so the slow pass does run, once every 20
     * ticks.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ScreenBlockEntity be) {
        // Roda a cada 2 ticks, espalhado pela posição; a cada 20 faz as checagens lentas.
        long t = level.m_46467_() + pos.m_121878_();
        if (t % 2 != 0) return;
        be.tickServer(t % 20 == 0);
    }

    private void tickServer(boolean slow) {
        // Slow checks run every 20 ticks; the playback work below runs every call.
        if (f_58857_ == null) return;

        boolean changed = false;
        if (slow) {
            if (!channel.isEmpty() && Channels.find(f_58857_, channel) == null) {
                // Canal sumiu: desfaz a sintonia.
                channel = "";
                changed = true;
            }
            // Recompleta as partes do telão e confere as da TV.
            if (type() == ScreenType.TELAO) TelaoParte.completar(f_58857_, f_58858_, facing());
            if (type() == ScreenType.TV && TvParte.conferir(f_58857_, f_58858_, facing(), settings)) changed = true;
            if (focar()) changed = true;
            // Mestra carregada mas inválida: sai do painel.
            if (wall != null && !wall.isMaster(f_58858_) && f_58857_.m_46749_(wall.master())
                    && controller() == null) {
                wall = null;
                changed = true;
            }
        }

        long now = ServerClock.now();
        // Som de entrada quando a fita chega.
        if (somEntra && now >= fitaEntrou) {
            somEntra = false;
            somFita(true, tape.m_41720_() instanceof TapeItem t && t.kind == TapeItem.Kind.VHS);
        }
        // Começa a tocar depois da animação de entrada.
        if (fitaToca > 0 && now >= fitaToca) {
            fitaToca = 0;
            if (tapeProgram != null && on && !tapeProgram.clock().playing()) {
                tapeProgram.clock().play(now);
                changed = true;
            }
        }
        // Limpa o estado da saída depois de 10 s.
        if (slow && fitaSaiu != 0 && now - fitaSaiu > 10_000) {
            fitaSaiu = 0;
            fitaSaiuTipo = 0;
            m_6596_();
        }
        // Tick contínuo: avança slideshow e entra no próximo item mesmo sem chamadas externas.
        if (program.tick(now)) changed = true;
        if (tapeProgram != null) {
            if (tapeProgram.tick(now)) {
                changed = true;
                // Pendrive que acabou na tela volta ao menu, do início.
                if (hasPendrive() && usbNaTela && !usbMenu && type().hasScreen()
                        && tapeProgram.finished(now)) {
                    PendriveItem.setPosition(tape, 0, 0);
                    usbMenu = true;
                }
            }
        }
        if (slow && autoOff()) changed = true;
        if (changed) markUpdated();
        if (slow || changed) updateBlockState();
    }

    /** Desligamento automático de TV ociosa, em minutos conforme a config. */
    private boolean autoOff() {
        // Wall members never count idle time; only the master or a lone TV switches itself off.
        if (f_58857_ == null || !on || !type().isTv()) return false;
        if (wall != null && !wall.isMaster(f_58858_)) return false;

        long now = f_58857_.m_46467_();
        MediaProgram p = effectiveProgram();
        boolean active = p != null && p.hasMedia() && !usbMenu() && (p.clock().playing() || p.isImage());
        // idleSince is also reset by every markUpdated, so any state change counts as activity. A
        // menu or paused video does not.
        if (idleSince < 0 || active) {
            // Ativa ou ainda sem marca: reinicia a contagem.
            idleSince = now;
            return false;
        }

        int min = CBConfig.safe(CBConfig.AUTO_OFF_MINUTES, 5);
        // With the default 5 minutes the threshold is 5 * 60 * 20 = 6000 in idleSince's units. A
        // value of 0 or below disables auto-off.
        if (min <= 0 || now - idleSince < min * 60L * 20L) return false;
        setPower(false);
        return true;
    }

    // --- Mutações do servidor ---

    /** Prepara a tela recém-colocada: dono, ajustes e programa filtrado. */
    public void onPlaced(@Nullable ServerPlayer placer) {
        if (placer != null) {
            access.owner = placer.m_20148_();
            access.ownerName = placer.m_36316_().getName();
        }
        settings.sanitize(type(), CBConfig.limits());
        focar();
        long now = ServerClock.now();
        // The stored playlist is filtered against the placer's permissions before it can play; a
        // null placer is passed through to the filter.
        program.setItems(MediaRules.filter(program.items(), placer), now);
        if (program.hasMedia()) program.control(ControlAction.RESTART, 0, now);
        channel = "";               
        wall = null;
        tape = ItemStack.f_41583_;
        tapeProgram = null;
        usbMenu = false;
        usbNaTela = true;
        usbPage = 0;
        on = true;
        solo = false;
        // TV começa desligada.
        if (type().isTv()) setPower(false);
        updateBlockState();
        markUpdated();
    }

    /** Reconfere as partes da TV. */
    public void conferirTv() {
        if (f_58857_ == null || f_58857_.f_46443_ || type() != ScreenType.TV) return;
        if (wall != null) keepWallGeometry(settings);
        TvParte.conferir(f_58857_, f_58858_, facing(), settings);
        markUpdated();
    }

    /** Sanitiza sempre antes de atribuir. */
    public void applySettings(ScreenSettings incoming) {
        // Keep the sanitized copy, not incoming. Wall geometry is forced after sanitizing so
        // limits cannot widen it again.
        ScreenSettings s = incoming.sanitize(type(), CBConfig.limits());
        // Em painel a geometria é fixa.
        if (wall != null) keepWallGeometry(s);
        settings = s;
        if (type() == ScreenType.TV && f_58857_ != null) {
            TvParte.conferir(f_58857_, f_58858_, facing(), s);
        }
        focar();
        updateBlockState();
        markUpdated();
        // A moldura vale para o painel inteiro.
        if (wall != null && wall.isMaster(f_58858_) && f_58857_ != null) {
            // Only the master pushes showFrame. Members are updated only where the value differs,
            // to avoid needless block updates.
            for (ScreenBlockEntity m : WallManager.members(f_58857_, this)) {
                if (m != this && m.settings.showFrame != s.showFrame) {
                    m.settings.showFrame = s.showFrame;
                    m.updateBlockState();
                    m.markUpdated();
                }
            }
        }
    }

    /** Autofoco do projetor: ajusta a distância de projeção; true se mudou. */
    public boolean focar() {
        if (f_58857_ == null || f_58857_.f_46443_
                || type() != ScreenType.PROJETOR || !settings.autoFoco) return false;
        float d = Foco.distancia(f_58857_, f_58858_, facing(), settings, CBConfig.limits().maxProjection());
        // NaN from the focus calculation means no usable distance. Changes under 0.01 are ignored
        // so the value does not jitter every slow tick.
        if (Float.isNaN(d) || Math.abs(d - settings.projectionDistance) < 0.01f) return false;
        settings.projectionDistance = d;
        return true;
    }

    public void applyProgram(List<MediaItem> validItems, MediaProgram.Edit edit) {
        // Takes the pendrive off air first, saving its position, so the edited own program is what
        // plays.
        sairDoUsb();
        program.apply(validItems, edit, ServerClock.now());
        // Apply que manda tocar liga a tela.
        if (!on && edit.playIndex() >= 0 && program.clock().playing()) {
            on = true;
            resumeOnPower = false;
        }
        updateBlockState();
        markUpdated();
    }

    /** Insere a mídia logo depois da atual e toca já. */
    public void castNow(MediaItem item, long startMs) {
        sairDoUsb();
        long now = ServerClock.now();
        List<MediaItem> items = new ArrayList<>(program.items());
        // Without current media the item goes to the end. Otherwise it goes right after the
        // current index, clamped to the list size.
        int at = program.hasMedia() ? Math.min(items.size(), program.index() + 1) : items.size();
        items.add(at, item);
        // Limita a fila a 500 itens.
        while (items.size() > MediaProgram.MAX_ITEMS) items.remove(at == items.size() - 1 ? 0 : items.size() - 1);
        at = items.indexOf(item);

        program.apply(items, new MediaProgram.Edit(items, program.shuffle(), program.repeat(),
                program.slideSeconds(), at), now);
        if (program.index() != at) program.jump(at, now);
        // Depois do jump porque troca de mídia rebobina o clock por desenho.
        if (startMs > 1000) program.control(ControlAction.SEEK, startMs, now);
        program.control(ControlAction.PLAY, 0, now);
        on = true;
        resumeOnPower = false;
        updateBlockState();
        markUpdated();
    }

    /** Controle do aparelho: volume, mudo e energia. */
    public void deviceControl(ControlAction action, long value) {
        switch (action) {
            // value em 0..100.
            case VOLUME -> settings.volume = Math.max(0f, Math.min(1f, value / 100f));
            case MUTE -> settings.muted = !settings.muted;
            case POWER -> setPower(!on);
            default -> { }
        }
        updateBlockState();
        markUpdated();
    }

    /** Controle do programa próprio ou da mídia inserida; o canal não é controlado aqui. */
    public void programControl(ControlAction action, long value) {
        MediaProgram p = ownedProgram();
        // Returns for a tuned channel, because ownedProgram() is null there. Channel playback is
        // not controlled from a screen.
        if (p == null || f_58857_ == null) return;

        // Só comandos de tocar ligam a tela.
        if (!on && (action == ControlAction.PLAY || action == ControlAction.TOGGLE
                || action == ControlAction.RESTART)) {
            on = true;
            resumeOnPower = false;
        }
        p.control(action, value, ServerClock.now());
        // Tocar fecha o menu do pendrive.
        if (usbMenu && p == tapeProgram && p.clock().playing()) usbMenu = false;
        updateBlockState();
        markUpdated();
    }

    public void reportMedia(String key, int serial, long ms, boolean isImage) {
        // A report for a stale source is ignored entirely.
        if (!key.equals(sourceKey())) return;
        if (source() == Source.CHANNEL) {
            Channel c = tunedChannel();
            // The channel's program is shared. Only a report it accepts notifies the channel
            // manager, which owns persistence and sync for it.
            if (c != null && c.program.reportDuration(serial, ms, isImage) && f_58857_ instanceof ServerLevel sl) {
                ChannelManager.get(sl.m_7654_()).changed(c);
            }
            return;
        }
        MediaProgram p = ownedProgram();
        if (p != null && p.reportDuration(serial, ms, isImage)) markUpdated();
    }

    public void tune(String channelId) {
        // A null id untunes, just like an empty one. Tuning to a channel takes the pendrive off
        // air and powers the screen on.
        channel = channelId == null ? "" : channelId;
        if (!channel.isEmpty()) sairDoUsb();
        if (!channel.isEmpty() && !on) {
            on = true;
            resumeOnPower = false;
        }
        updateBlockState();
        markUpdated();
    }

    public void setAccessMode(AccessMode mode) {
        access.mode = mode;
        markUpdated();
    }

    public boolean addTrusted(UUID id, String name) {
        // At most 32 trusted players. The owner is refused because ownership already grants
        // access.
        if (access.trusted.size() >= ScreenAccess.MAX_TRUSTED || access.isOwner(id)) return false;
        access.trusted.put(id, name);
        markUpdated();
        return true;
    }

    public void removeTrusted(UUID id) {
        if (access.trusted.remove(id) != null) markUpdated();
    }

    /** Pulso de redstone: vai para a mestra; no canal liga/desliga, senão alterna tocar/pausar. */
    public void onRedstonePulse() {
        ScreenBlockEntity c = controller();
        if (c == null) return;
        // Every pulse on a member is forwarded, so the debounce below is shared across the whole
        // wall.
        if (c != this) {
            c.onRedstonePulse();
            return;
        }

        long now = ServerClock.now();
        // Ignora pulsos muito próximos.
        if (now - lastRedstoneMs < 250L) return;
        lastRedstoneMs = now;
        // A channel cannot be paused from here, so a pulse switches power instead.
        if (source() == Source.CHANNEL) deviceControl(ControlAction.POWER, 0);
        else programControl(ControlAction.TOGGLE, 0);
    }

    /** Insere uma fita sem origem conhecida. */
    public ItemStack insertTape(ItemStack one) {
        return insertTape(one, null);
    }

    public ItemStack insertTape(ItemStack one, @Nullable Vec3 de) {
        long now = ServerClock.now();
        // Removing first writes the old item's resume position into it before it is returned to
        // the caller.
        ItemStack old = removeTape();
        Vec3 rel = de == null ? null : de.m_82546_(Vec3.m_82512_(f_58858_));
        long entra = now;
        // Se a inserção empurra uma fita antiga para fora, a saída vem primeiro.
        if (old.m_41720_() instanceof TapeItem velha) {
            boolean vhs = velha.kind == TapeItem.Kind.VHS;
            marcarSaida(vhs, rel, now);
            entra = now + FitaAnim.sai(vhs);
        }
        tape = one;
        tapeProgram = MediaProgram.single(
                new MediaItem(TapeItem.url(one), TapeItem.title(one), 0), RepeatMode.NENHUM, now);
        // The tape's saved position is applied before pausing, so playback later starts from where
        // the item left off.
        tapeProgram.startAt(now, TapeItem.position(one));
        if (one.m_41720_() instanceof TapeItem nova) {
            // Fica pausada até a animação de entrada terminar.
            tapeProgram.pause(now);
            fitaEntrou = entra;
            fitaToca = entra + FitaAnim.entra(nova.kind == TapeItem.Kind.VHS);
            fitaDe = rel;
            // somEntra is true only when an old tape delayed the entry; tickServer plays the sound
            // once fitaEntrou is reached.
            somEntra = entra > now;
            // Sem espera, o som de entrada toca já.
            if (!somEntra) somFita(true, nova.kind == TapeItem.Kind.VHS);
        }
        // Any insert powers the screen on, even a stack that is not a TapeItem.
        on = true;
        resumeOnPower = false;
        updateBlockState();
        markUpdated();
        return old;
    }

    /** Ejeta sem origem conhecida. */
    public ItemStack ejectTape() { return ejectTape(null); }

    public ItemStack ejectTape(@Nullable Vec3 de) {
        ItemStack out = removeTape();
        if (out.m_41720_() instanceof TapeItem t) {
            marcarSaida(t.kind == TapeItem.Kind.VHS, de == null ? null : de.m_82546_(Vec3.m_82512_(f_58858_)),
                    ServerClock.now());
        }
        updateBlockState();
        markUpdated();
        return out;
    }

    /** Marca a saída da fita para a animação e toca o som. */
    private void marcarSaida(boolean vhs, @Nullable Vec3 rel, long now) {
        fitaSaiu = now;
        fitaSaiuTipo = (byte) (vhs ? 1 : 2);
        fitaDe = rel;
        fitaEntrou = 0;
        fitaToca = 0;
        somEntra = false;
        somFita(false, vhs);
    }

    /** Som de entrada ou saída de VHS ou K7. */
    private void somFita(boolean entra, boolean vhs) {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        SoundEvent som = vhs
                ? (entra ? CBSons.VHS_ENTRA : CBSons.VHS_SAI).get()
                : (entra ? CBSons.K7_ENTRA : CBSons.K7_SAI).get();
        f_58857_.m_5594_(null, f_58858_, som, SoundSource.BLOCKS, 1f, 1f);
    }

    /** Tira o item inserido, guardando nele onde parou. */
    private ItemStack removeTape() {
        // An empty slot returns the empty stack and leaves the USB flags untouched.
        if (tape.m_41619_()) return ItemStack.f_41583_;
        ItemStack out = tape;
        if (tapeProgram != null) {
            if (PendriveItem.is(out)) {
                // No menu a posição já foi salva.
                if (!usbMenu) savePendrive(out);
            } else {
            long pos = tapeProgram.position(ServerClock.now());
            long dur = tapeProgram.effectiveDuration();
            // Fita que acabou volta ao início; interrompida guarda onde parou.
            TapeItem.setPosition(out, dur > 0 && pos >= dur - 1500L ? 0 : pos);
            }
        }
        tape = ItemStack.f_41583_;
        tapeProgram = null;
        usbMenu = false;
        usbNaTela = true;
        usbPage = 0;
        return out;
    }

    /** Tablet não é mídia: só ocupa o slot e liga a tela. */
    public ItemStack insertTablet(ItemStack one) {
        ItemStack old = removeTape();
        tape = one;
        on = true;
        resumeOnPower = false;
        updateBlockState();
        markUpdated();
        return old;
    }

    /** Insere o pendrive com a lista já validada. Com tela abre o menu; sem tela toca de onde parou. */
    public ItemStack insertPendrive(ItemStack one, List<MediaItem> valid) {
        ItemStack old = removeTape();
        tape = one;
        long now = ServerClock.now();
        boolean screen = type().hasScreen();
        tapeProgram = new MediaProgram();
        // Devices with a screen stop at the end of the list and show the menu. Audio-only devices
        // repeat the whole list.
        tapeProgram.apply(valid, new MediaProgram.Edit(valid, false,
                screen ? RepeatMode.NENHUM : RepeatMode.TODOS, 10), now);
        on = true;
        resumeOnPower = false;
        usbPage = 0;
        usbNaTela = true;
        usbMenu = screen;
        // With a screen nothing plays until a file is picked from the menu.
        if (screen) tapeProgram.pause(now);
        else startPendrive(PendriveItem.lastIndex(one), PendriveItem.lastPosition(one));
        updateBlockState();
        markUpdated();
        return old;
    }

    /** Muda a página do menu USB. */
    public void usbPage(int page) {
        if (!usbMenu()) return;
        // The page is clamped to 0..32 and accepted only while the menu is visible.
        usbPage = Mth.m_14045_(page, 0, 32);
        markUpdated();
    }

    /** Toca o arquivo i do pendrive. */
    public void usbPlay(int i) {
        // The non-empty check guards startPendrive, whose clamp needs size() >= 1.
        if (!hasPendrive() || tapeProgram == null || tapeProgram.size() == 0) return;
        voltarAoUsb();
        startPendrive(i, 0);
        updateBlockState();
        markUpdated();
    }

    /** Retoma de onde o pendrive parou. */
    public void usbResume() {
        if (!hasPendrive() || tapeProgram == null || tapeProgram.size() == 0) return;
        voltarAoUsb();
        startPendrive(PendriveItem.lastIndex(tape), PendriveItem.lastPosition(tape));
        updateBlockState();
        markUpdated();
    }

    /** Volta ao menu do pendrive. */
    public void usbToMenu() {
        if (hasPendrive() && tapeProgram != null && type().hasScreen()) {
            // Off air the position was already saved by sairDoUsb, so it returns to the menu
            // without saving again.
            if (!usbNaTela) {
                voltarAoUsb();
                usbMenu = true;
                updateBlockState();
                markUpdated();
                return;
            }
            if (usbMenu) return;
            savePendrive(tape);
            tapeProgram.pause(ServerClock.now());
            usbMenu = true;
            markUpdated();
        }
    }

    /** Tira o pendrive do ar, salvando a posição. */
    private void sairDoUsb() {
        // Does nothing unless the pendrive is on air. It saves only while a file is playing,
        // because the menu state is already saved.
        if (!hasPendrive() || tapeProgram == null || !usbNaTela) return;
        if (!usbMenu) savePendrive(tape);
        tapeProgram.pause(ServerClock.now());
        usbNaTela = false;
        usbMenu = false;
    }

    /** Põe o pendrive de volta no ar, pausando o programa próprio. */
    private void voltarAoUsb() {
        if (usbNaTela) return;
        usbNaTela = true;
        // Only one program is on air at a time: the own program is paused when the pendrive
        // returns.
        if (program.clock().playing()) program.pause(ServerClock.now());
    }

    /** Toca o pendrive a partir do índice e da posição dados. */
    private void startPendrive(int index, long positionMs) {
        long now = ServerClock.now();
        // The index is clamped to the list, so a saved index from a longer list lands on the last
        // file.
        tapeProgram.jump(Mth.m_14045_(index, 0, tapeProgram.size() - 1), now);
        if (positionMs > 0) tapeProgram.control(ControlAction.SEEK, positionMs, now);
        tapeProgram.control(ControlAction.PLAY, 0, now);
        usbMenu = false;
        on = true;
        resumeOnPower = false;
    }

    private void savePendrive(ItemStack s) {
        if (tapeProgram == null || !tapeProgram.hasMedia()) return;
        int i = tapeProgram.index();
        long pos = tapeProgram.position(ServerClock.now());
        long dur = tapeProgram.effectiveDuration();
        // O próximo play começa da faixa sucessora. Mídia interrompida guarda a mesma entrada.
        if (dur > 0 && pos >= dur - 1500L) {
            i++;
            pos = 0;
        }
        // Past the last file it wraps to entry 0.
        if (i >= tapeProgram.size()) {
            i = 0;
            pos = 0;
        }
        PendriveItem.setPosition(s, i, pos);
    }

    // --- Pertencimento ao painel ---

    /** Entra no painel já validado. */
    public void joinWall(WallInfo info) {
        wall = info;
        // Wall geometry is forced on joining, then the TV parts are adjusted to the fixed width.
        keepWallGeometry(settings);
        if (type() == ScreenType.TV && f_58857_ != null) {
            TvParte.ajustar(f_58857_, f_58858_, facing(), settings.width);
        }
        markUpdated();
    }

    public void leaveWall() {
        if (wall == null) return;
        wall = null;
        markUpdated();
    }

    /**
     * Em painel, tela redimensionável ou TV usa a geometria de um bloco,
     * sem deslocamento nem rotação.
     */
    private void keepWallGeometry(ScreenSettings s) {
        // Fixed-size screens other than the TV keep their settings inside a wall.
        if (!type().resizable() && type() != ScreenType.TV) return;
        s.width = 1f;
        s.height = 1f;
        s.offsetX = 0f;
        s.offsetY = 0f;
        s.rotation = 0f;
    }

    /** Copia ajustes, acesso, programa, canal e energia de outra tela. */
    void inheritFrom(ScreenBlockEntity old) {
        // Settings and program are rebuilt from saved tags instead of being assigned, so the old
        // and new screens do not hold the same object.
        settings = ScreenSettings.defaultsFor(type()).load(old.settings.save(new CompoundTag()));
        access.load(old.access.save(new CompoundTag()));
        program = new MediaProgram().load(old.program.save(new CompoundTag()));
        channel = old.channel;
        on = old.on;
        resumeOnPower = old.resumeOnPower;
        markUpdated();
    }

    /** Solta o item inserido e atualiza o painel. */
    void onBroken() {
        if (f_58857_ == null) return;
        // The item leaves via removeTape so it drops with its resume position saved, at the
        // block's centre.
        ItemStack t = removeTape();
        if (!t.m_41619_()) {
            Containers.m_18992_(f_58857_, f_58858_.m_123341_() + .5, f_58858_.m_123342_() + .5,
                    f_58858_.m_123343_() + .5, t);
        }
        if (wall == null) return;
        // Painel por contato se refaz; os demais se desfazem.
        if (type().joinsByTouch()) WallManager.afterBreak(f_58857_, this);
        else WallManager.dissolve(f_58857_, this);
    }

    /** Sincroniza FRAME e LIT do blockstate. */
    void updateBlockState() {
        if (f_58857_ == null || f_58857_.f_46443_ || m_58901_()) return;
        BlockState state = m_58900_();
        // Writing a state taken from a replaced block would overwrite the new block.
        if (f_58857_.m_8055_(f_58858_) != state) return; // bloco já trocado
        BlockState next = state;
        if (next.m_61138_(ScreenBlock.Omni.FRAME) && type() == ScreenType.QUADRO)
            next = next.m_61124_(ScreenBlock.Omni.FRAME, settings.showFrame);
        if (next.m_61138_(ScreenBlock.LIT)) {
            // Acende ligada e com mídia; o suporte só com tablet.
            ScreenBlockEntity c = controller();
            boolean acende = type().hasScreen() || type().audioOnly();
            // LIT follows the controller, so every member lights with the master. A null
            // controller means unlit.
            next = next.m_61124_(ScreenBlock.LIT, acende && c != null
                    && c.on && c.hasMedia() && (type() != ScreenType.SUPORTE || c.hasTablet()));
        }
        // Writing only on change avoids a block update on every slow tick.
        if (next == state) return;
        f_58857_.m_7731_(f_58858_, next, 3);
    }

    /** Marca como alterado, reinicia a ociosidade e envia ao cliente. */
    public void markUpdated() {
        // Every change counts as activity for autoOff.
        if (f_58857_ != null) idleSince = f_58857_.m_46467_();
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    // --- NBT ---

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        writeState(tag);
    }

    /**
     * The same tag is used for saving and for client sync. Defaults (false, 0, -1, empty) are
     * omitted, and the load side restores them.
     */
    private CompoundTag writeState(CompoundTag tag) {
        tag.m_128405_("cbv", FORMAT_VERSION);
        tag.m_128365_("settings", settings.save(new CompoundTag()));
        tag.m_128365_("access", access.save(new CompoundTag()));
        tag.m_128365_("program", program.save(new CompoundTag()));
        if (!channel.isEmpty()) tag.m_128359_("channel", channel);
        if (wall != null) tag.m_128365_("wall", wall.save(new CompoundTag()));
        if (!tape.m_41619_()) tag.m_128365_("tape", tape.m_41739_(new CompoundTag()));
        if (tapeProgram != null) tag.m_128365_("tapeProgram", tapeProgram.save(new CompoundTag()));
        if (usbMenu) tag.m_128379_("usbMenu", true);
        if (!usbNaTela) tag.m_128379_("usbFora", true);
        if (usbPage > 0) tag.m_128405_("usbPage", usbPage);
        tag.m_128379_("on", on);
        if (solo) tag.m_128379_("solo", true);
        if (cor != -1) tag.m_128405_("cor", cor);
        if (lastKey >= 0) {
            tag.m_128405_("tecla", lastKey);
            tag.m_128356_("teclaT", lastKeyTime);
        }
        if (resumeOnPower) tag.m_128379_("resume", true);
        if (fitaEntrou != 0) tag.m_128356_("fitaEntrou", fitaEntrou);
        if (fitaToca != 0) tag.m_128356_("fitaToca", fitaToca);
        if (fitaSaiu != 0) {
            tag.m_128356_("fitaSaiu", fitaSaiu);
            tag.m_128344_("fitaSaiuTipo", fitaSaiuTipo);
        }
        if (fitaDe != null) {
            tag.m_128350_("fitaDeX", (float) fitaDe.f_82479_);
            tag.m_128350_("fitaDeY", (float) fitaDe.f_82480_);
            tag.m_128350_("fitaDeZ", (float) fitaDe.f_82481_);
        }
        return tag;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        long now = ServerClock.now();

        // Tag do WaterFrames: importa ajustes, programa, energia e dono.
        if (dev.braberix.compat.WaterFramesImport.isWaterFramesTag(tag)) {
            dev.braberix.compat.WaterFramesImport.Imported imp =
                    dev.braberix.compat.WaterFramesImport.read(tag, this.type(), now);
            this.settings = imp.settings();
            this.program = imp.program();
            this.on = imp.on();
            if (imp.owner() != null) this.access.owner = imp.owner();
            // Painel, sintonia e item inserido não são importados.
            return;
        }

        CompoundTag st = tag.m_128469_("settings");
        if (tag.m_128441_("settings")) settings = ScreenSettings.defaultsFor(type()).load(st);
        if (tag.m_128441_("access")) access.load(tag.m_128469_("access"));
        if (tag.m_128441_("program")) program = new MediaProgram().load(tag.m_128469_("program"));

        // Runs only when no playlist was loaded and the settings carry a single URL. Its clock,
        // serial and duration are top-level keys.
        if (!program.hasMedia() && !st.m_128461_("url").isBlank()) {
            // Formato antigo: uma única URL nos ajustes; loop ausente conta como ligado.
            boolean loop = !st.m_128441_("loop") || st.m_128471_("loop");
            PlaybackClock clock = tag.m_128441_("clock")
                    ? new PlaybackClock().load(tag.m_128469_("clock")) : new PlaybackClock();
            program = MediaProgram.restored(List.of(st.m_128461_("url").strip()), 0,
                    loop ? RepeatMode.TODOS : RepeatMode.NENHUM, clock,
                    tag.m_128451_("serial"), tag.m_128454_("duration"), now);
        }

        String ch = dev.braberix.channel.Channel.normalizeId(tag.m_128461_("channel"));
        // An id that normalizes to null is treated as untuned.
        channel = ch == null ? "" : ch;        

        wall = tag.m_128441_("wall") ? WallInfo.load(tag.m_128469_("wall")) : null;

        tape = tag.m_128441_("tape") ? ItemStack.m_41712_(tag.m_128469_("tape")) : ItemStack.f_41583_;
        // A program without an item is discarded, so a saved tapeProgram never survives an empty
        // slot.
        tapeProgram = !tape.m_41619_() && tag.m_128441_("tapeProgram")
                ? new MediaProgram().load(tag.m_128469_("tapeProgram")) : null;
        usbMenu = tag.m_128471_("usbMenu");
        usbNaTela = !tag.m_128471_("usbFora");
        usbPage = tag.m_128451_("usbPage");
        // A missing "on" key loads as powered on, matching screens saved before the key was
        // written.
        on = !tag.m_128441_("on") || tag.m_128471_("on"); // ausente = ligada
        solo = tag.m_128471_("solo");
        int novaCor = tag.m_128441_("cor") ? tag.m_128451_("cor") : -1;
        if (novaCor != cor) {
            cor = novaCor;
            // Cor mudou: o cliente redesenha o bloco.
            if (f_58857_ != null && f_58857_.f_46443_)
                f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 8);
        }
        lastKey = tag.m_128441_("tecla") ? tag.m_128451_("tecla") : -1;
        lastKeyTime = tag.m_128454_("teclaT");
        resumeOnPower = tag.m_128471_("resume");
        fitaEntrou = tag.m_128454_("fitaEntrou");
        fitaToca = tag.m_128454_("fitaToca");
        fitaSaiu = tag.m_128454_("fitaSaiu");
        fitaSaiuTipo = tag.m_128445_("fitaSaiuTipo");
        fitaDe = tag.m_128441_("fitaDeX") ? new Vec3(
                tag.m_128457_("fitaDeX"), tag.m_128457_("fitaDeY"), tag.m_128457_("fitaDeZ")) : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return writeState(new CompoundTag());
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The media manager is notified only on the logical client, so a server never touches
        // client media.
        if (f_58857_ != null && f_58857_.f_46443_)
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MediaManager.onScreenLoaded(this));
    }

    @Override
    public void m_7651_() {
        // Unload is reported before the superclass runs, on both removal and chunk unload.
        if (f_58857_ != null && f_58857_.f_46443_)
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MediaManager.onScreenUnloaded(this));
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        if (f_58857_ != null && f_58857_.f_46443_)
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MediaManager.onScreenUnloaded(this));
        super.onChunkUnloaded();
    }

    /** A caixa de render cobre o conteúdo, que pode sair do bloco. */
    @Override
    public AABB getRenderBoundingBox() {
        // Content can extend past the block (offset, size, projection), so the render box follows
        // the content bounds instead of the block.
        return screenBounds();
    }
}
