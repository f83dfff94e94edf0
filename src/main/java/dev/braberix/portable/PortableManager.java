package dev.braberix.portable;

import dev.braberix.item.Mp3Item;
import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2CFeedback;
import dev.braberix.net.S2CFones;
import dev.braberix.net.S2CMp3Stop;
import dev.braberix.net.S2CMp3Sync;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaProgram;
import dev.braberix.server.MediaRules;
import dev.braberix.server.ServerClock;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;

/**
 * Os MP3 do servidor e quem está tocando qual. Salvo no overworld.
 *
 * Quem manda no som é o id gravado no item: se dois players carregam o mesmo
 * id, quem já tocava fica com o estado e o outro recebe uma cópia pausada.
 */
public final class PortableManager extends SavedData {
    private static final String FILE = "braberix_mp3";
    /** Limite de estados guardados: passando dele sai o mais antigo que ninguém carrega. */
    public static final int MAX_STATES = 512;

    /**
     * Insertion order only sets save order. Eviction goes by lastUsed.
     */
    private final Map<UUID, Mp3State> states = new LinkedHashMap<>();
    /** Player → MP3 que está tocando agora. */
    private final Map<UUID, UUID> active = new HashMap<>();
    /** Código dos fones que cada player mostra agora (0 = sem fones). */
    private final Map<UUID, Integer> fones = new HashMap<>();

    public static PortableManager get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PortableManager::load, PortableManager::new, FILE);
    }

    @Nullable
    public Mp3State active(ServerPlayer player) {
        UUID id = active.get(player.m_20148_());
        return id == null ? null : states.get(id);
    }

    @Nullable
    public Mp3State get(UUID id) {
        return states.get(id);
    }

    // --- tick do jogo -----------------------------------------------------------

    public void tick(MinecraftServer server) {
        long now = ServerClock.now();
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // primeiro, o MP3 que cada player carrega
        Map<ServerPlayer, ItemStack> found = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            ItemStack s = pick(player);
            if (s != null) found.put(player, s);
        }
        // quem já tocava o seu continua com ele
        Map<UUID, ServerPlayer> claimed = new HashMap<>();
        for (Map.Entry<ServerPlayer, ItemStack> e : found.entrySet()) {
            UUID id = Mp3Item.id(e.getValue());
            if (id != null && id.equals(active.get(e.getKey().m_20148_()))) claimed.put(id, e.getKey());
        }
        for (ServerPlayer player : players) {
            ItemStack s = found.get(player);
            UUID id = s == null ? null : identify(player, s, claimed);
            UUID prev = active.get(player.m_20148_());
            // Switching MP3s releases the old one, which is auto-paused if playing, before
            // acquiring the new one.
            if (!Objects.equals(prev, id)) {
                if (prev != null) release(player, prev, now);
                if (id != null) acquire(player, id, now);
            }
            if (id != null) {
                Mp3State st = states.get(id);
                if (st != null && st.program.tick(now)) changed(player, st);
            }
            // Runs every tick but sends only when the headphone code changes.
            fones(player, id == null ? null : states.get(id), s);
        }
    }

    /** Mostra ou recolhe os fones de um player e avisa quem o acompanha.
     *  O código junta se o MP3 é preto e o estilo do fone. */
    private void fones(ServerPlayer player, @Nullable Mp3State st, @Nullable ItemStack stack) {
        boolean usando = st != null && !st.speaker && !player.m_5833_()
                && st.program.hasMedia() && st.program.clock().playing();
        // 0 means no headphones; otherwise 1 + (black ? 1 : 0) + 2 * style. For example, black
        // buds give 1 + 1 + 4 = 6, which fonesDe reads back as (6-1)%2 = 1 for black and (6-1)/2 =
        // 2 for the style.
        int agora = usando ? 1 + (stack != null && Mp3Item.preto(stack) ? 1 : 0) + 2 * st.fone : 0;
        Integer antes = fones.get(player.m_20148_());
        // A missing entry counts as 0, so hiding headphones that were never shown sends nothing.
        if (Objects.equals(antes == null ? 0 : antes, agora)) return;
        if (agora == 0) fones.remove(player.m_20148_());
        else fones.put(player.m_20148_(), agora);
        CBNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                fonesDe(player.m_19879_(), agora));
    }

    private static S2CFones fonesDe(int entityId, int codigo) {
        return codigo == 0 ? new S2CFones(entityId, false, false, 0)
                : new S2CFones(entityId, true, (codigo - 1) % 2 == 1, (codigo - 1) / 2);
    }

    /** Qual MP3 esse player está carregando NESTE tick (mão principal > outra mão >
     *  cursor do menu > Curios > inventário — no cursor só o ativo, e no Curios e
     *  no inventário preferindo o que já estava ativo). */
    @Nullable
    private ItemStack pick(ServerPlayer player) {
        // espectador não toca MP3
        if (player.m_5833_()) return null;
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        if (Mp3Item.is(main)) return main;
        if (Mp3Item.is(off)) return off;
        // o item preso no cursor do menu só conta se for o MP3 já ativo
        UUID prev = active.get(player.m_20148_());
        ItemStack carried = player.f_36096_.m_142621_();
        if (prev != null && Mp3Item.is(carried) && prev.equals(Mp3Item.id(carried))) return carried;
        ItemStack first = null;
        // Curios is searched before the inventory. The already-active id wins in either, otherwise
        // the first MP3 found.
        for (List<ItemStack> group : List.of(CuriosCompat.equipped(player), player.m_150109_().f_35974_)) {
            for (ItemStack s : group) {
                if (!Mp3Item.is(s)) continue;
                if (prev != null && prev.equals(Mp3Item.id(s))) return s;
                if (first == null) first = s;
            }
        }
        return first;
    }

    /** Garante que o MP3 carregado tem um estado: sem id ou com id desconhecido
     *  nasce um estado novo (e o id é gravado no item); se outro player já tocava
     *  esse mesmo id, o item vira uma cópia pausada com id novo. */
    private UUID identify(ServerPlayer player, ItemStack s, Map<UUID, ServerPlayer> claimed) {
        UUID id = Mp3Item.id(s);
        Mp3State st = id == null ? null : states.get(id);
        if (st == null) {
            // An id the item carries but states lacks, for example after eviction, is kept, so the
            // item's id does not change.
            st = new Mp3State(id != null ? id : UUID.randomUUID());
            put(st);
            Mp3Item.setId(s, st.id);
        } else if (claimed.containsKey(st.id) && claimed.get(st.id) != player) {
            Mp3State copy = st.copy(UUID.randomUUID());
            // a cópia começa pausada
            copy.program.pause(ServerClock.now());
            put(copy);
            Mp3Item.setId(s, copy.id);
            st = copy;
        }
        // Claiming the result means a third player with the same id also gets a copy.
        claimed.put(st.id, player);
        return st.id;
    }

    private void acquire(ServerPlayer player, UUID id, long now) {
        Mp3State st = states.get(id);
        if (st == null) return;
        active.put(player.m_20148_(), id);
        // Wall clock for eviction; ServerClock is only for playback.
        st.lastUsed = System.currentTimeMillis();
        // volta a tocar o que o jogo pausou sozinho
        if (st.autoPaused) {
            st.autoPaused = false;
            // A state without media just loses the flag.
            if (st.program.hasMedia()) st.program.control(ControlAction.PLAY, 0, now);
        }
        m_77762_();
        send(player, st);
    }

    private void release(ServerPlayer player, UUID id, long now) {
        active.remove(player.m_20148_());
        Mp3State st = states.get(id);
        // Only a playing MP3 is marked autoPaused, so a pause the player chose survives picking it
        // up again.
        if (st != null && st.program.clock().playing()) {
            st.program.pause(now);
            st.autoPaused = true;
            m_77762_();
        }
        // Stop is sent even when nothing was playing, to clear any client that still plays.
        CBNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new S2CMp3Stop(player.m_19879_()));
        // sem MP3 ativo, recolhe os fones
        fones(player, null, null);
    }

    // --- comandos do item -------------------------------------------------------

    public void control(ServerPlayer player, ControlAction action, long value) {
        Mp3State st = active(player);
        if (st == null) {
            S2CFeedback.send(player, false, "braberix.mp3.none");
            return;
        }
        switch (action) {
            // value is a percentage: 70 becomes 0.7f. Any volume change also unmutes.
            case VOLUME -> { st.volume = Mth.m_14036_(value / 100f, 0f, 1f); st.muted = false; }
            case MUTE -> st.muted = !st.muted;
            case POWER -> { return; } // sem efeito no MP3
            // A manual command clears autoPaused so the next pickup does not undo it.
            default -> { st.autoPaused = false; st.program.control(action, value, ServerClock.now()); }
        }
        changed(player, st);
    }

    public void setMode(ServerPlayer player, boolean speaker, int range, int fone) {
        Mp3State st = active(player);
        if (st == null) return;
        // An out-of-range style is ignored and the old one kept, while range is clamped.
        if (fone >= Mp3State.FONE_GRANDE && fone < Mp3State.FONES) st.fone = fone;
        boolean wasSpeaker = st.speaker;
        st.speaker = speaker;
        st.range = Mth.m_14045_(range, Mp3State.MIN_RANGE, Mp3State.MAX_RANGE);
        // Only watchers are told to stop. The carrier keeps hearing through the headphones.
        if (wasSpeaker && !speaker) {
            CBNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player),
                    new S2CMp3Stop(player.m_19879_()));
        }
        changed(player, st);
    }

    public void upload(ServerPlayer player, MediaProgram.Edit edit, boolean quiet) {
        Mp3State st = active(player);
        if (st == null) {
            S2CFeedback.send(player, false, "braberix.mp3.none");
            return;
        }
        MediaRules.Validated v = MediaRules.validate(edit.items(), player);
        if (!v.ok()) {
            // errorIndex is 0-based; the message shows it 1-based.
            S2CFeedback.send(player, false, "braberix.msg.item_bad", String.valueOf(v.errorIndex() + 1));
            return;
        }
        st.autoPaused = false; // mídia nova cancela a pausa automática
        st.program.apply(v.items(), edit, ServerClock.now());
        changed(player, st);
        if (!quiet) S2CFeedback.send(player, true, "braberix.msg.saved");
    }

    /** Duração medida pelo cliente, aceita só para o MP3 ativo do player. */
    public void reportDuration(ServerPlayer player, UUID id, int serial, long ms) {
        Mp3State st = active(player);
        // Reports for any MP3 other than the active one are ignored.
        if (st == null || !st.id.equals(id)) return;
        if (st.program.reportDuration(serial, ms, false)) changed(player, st);
    }

    // --- rede / persistência -----------------------------------------------------

    /** Quem passa a ver o carrier recebe o MP3 dele (se for alto-falante) e os fones. */
    public void onStartTracking(ServerPlayer watcher, ServerPlayer carrier) {
        Mp3State st = active(carrier);
        // Headphone mode is never sent to watchers, only speaker mode.
        if (st != null && st.speaker) CBNetwork.sendTo(watcher, new S2CMp3Sync(carrier.m_19879_(), st.save(new CompoundTag())));
        Integer avisa = fones.get(carrier.m_20148_());
        if (avisa != null && avisa != 0) CBNetwork.sendTo(watcher, fonesDe(carrier.m_19879_(), avisa));
    }

    public void onLogout(ServerPlayer player) {
        UUID id = active.get(player.m_20148_());
        if (id != null) release(player, id, ServerClock.now());
    }

    /** Reenvia o estado do MP3 ativo e os fones do player. */
    public void resend(ServerPlayer player) {
        Mp3State st = active(player);
        if (st != null) send(player, st);
        // Clearing the cached code makes fones() send even if the code has not changed.
        fones.remove(player.m_20148_()); // força reenviar os fones
        fones(player, st, st == null ? null : pick(player));
    }

    private void send(ServerPlayer carrier, Mp3State st) {
        S2CMp3Sync msg = new S2CMp3Sync(carrier.m_19879_(), st.save(new CompoundTag()));
        // Speaker mode goes to everyone tracking the carrier; headphone mode goes only to the
        // carrier.
        if (st.speaker) CBNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> carrier), msg);
        else CBNetwork.sendTo(carrier, msg);
    }

    private void changed(ServerPlayer carrier, Mp3State st) {
        m_77762_();
        send(carrier, st);
        fones(carrier, st, pick(carrier));
    }

    private void put(Mp3State st) {
        st.lastUsed = System.currentTimeMillis();
        states.put(st.id, st);
        // At most one state goes per put. If every stored state is active, none is removed and the
        // map stays over MAX_STATES.
        if (states.size() > MAX_STATES) {
            Collection<UUID> carried = active.values();
            states.values().stream()
                    .filter(s -> !carried.contains(s.id))
                    .min(Comparator.comparingLong(s -> s.lastUsed))
                    .ifPresent(s -> states.remove(s.id));
        }
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Mp3State s : states.values()) list.add(s.save(new CompoundTag()));
        tag.m_128365_("mp3", list);
        return tag;
    }

    /**
     * Only states are saved: active and fones start empty, and the next tick re-acquires each
     * carried MP3. Type 10 restricts the read to compound entries.
     */
    private static PortableManager load(CompoundTag tag) {
        PortableManager m = new PortableManager();
        ListTag list = tag.m_128437_("mp3", 10);
        for (int i = 0; i < list.size(); i++) {
            Mp3State s = Mp3State.load(list.m_128728_(i));
            if (s != null) m.states.put(s.id, s);
        }
        return m;
    }
}
