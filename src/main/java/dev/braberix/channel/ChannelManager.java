package dev.braberix.channel;

import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2CChannelSync;
import dev.braberix.screen.MediaProgram;
import dev.braberix.server.ServerClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Registro global dos canais, por servidor. Persiste e sincroniza para todos os
 * jogadores.
 */
public final class ChannelManager extends SavedData {

    public static final int MAX_CHANNELS = 64;

    /** Limite por jogador. */
    public static final int MAX_PER_PLAYER = 8;
    private static final String FILE = "braberix_canais";

    /**
     * Insertion order is kept, which fixes the cycling order used by neighbor and the order
     * written to disk.
     */
    private final Map<String, Channel> channels = new LinkedHashMap<>();

    /** Instância salva nos dados do overworld do servidor. */
    public static ChannelManager get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ChannelManager::load, ChannelManager::new, FILE);
    }

    @Nullable public Channel get(String id) { return id == null ? null : channels.get(id); }

    public Collection<Channel> all() { return channels.values(); }

    public int countOwnedBy(UUID player) {
        int n = 0;
        for (var c : channels.values()) if (c.isOwner(player)) n++;
        return n;
    }

    /**
     * Cria um canal e o registra no criador.
     * {@code null} se o id é nulo/duplicado ou o servidor atingiu o limite.
     */
    @Nullable
    public Channel create(String id, String name, @Nullable ServerPlayer owner, MediaProgram initial) {
        // The id is used as given. Callers are expected to pass it through Channel.normalizeId
        // first.
        if (id == null || channels.containsKey(id) || channels.size() >= MAX_CHANNELS) return null;
        // A blank name falls back to the id.
        var c = new Channel(id, name.isBlank() ? id : name, initial);
        if (owner != null) {
            c.owner = owner.m_20148_();
            c.ownerName = owner.m_36316_().getName();
        }
        channels.put(id, c);
        // Marks the data as changed so the world save writes it.
        m_77762_();
        return c;
    }

    /** Remove o canal e avisa todo mundo. Devolve se existia. */
    public boolean delete(String id) {
        if (channels.remove(id) == null) return false;
        m_77762_();
        CBNetwork.sendToAll(S2CChannelSync.removed(id));
        return true;
    }

    /** Notifica mudança de um canal para todos. */
    public void changed(Channel c) {
        m_77762_();
        CBNetwork.sendToAll(S2CChannelSync.put(c));
    }

    public void tick() {
        long now = ServerClock.now();
        for (var c : channels.values()) {
            // Only channels whose program reports a change on this tick are saved and broadcast.
            if (c.program.tick(now)) changed(c);
        }
    }

    /** Envia o catálogo inteiro a um jogador. */
    public void sendAll(ServerPlayer player) {
        // Reset goes first so the player drops channels that no longer exist before the current
        // ones arrive.
        CBNetwork.sendTo(player, S2CChannelSync.reset());
        for (var c : channels.values()) CBNetwork.sendTo(player, S2CChannelSync.put(c));
    }

    /**
     * Canal vizinho de {@code current} na direção {@code dir} (circular); o primeiro se
     * {@code current} não existe. {@code null} se não há canais.
     */
    @Nullable
    public Channel neighbor(@Nullable String current, int dir) {
        List<String> ids = new ArrayList<>(channels.keySet());
        if (ids.isEmpty()) return null;
        int i = ids.indexOf(current);
        // An unknown or null current gives index 0 whatever dir is. With 3 ids, current at 0 and
        // dir -1, floorMod(-1, 3) = 2 selects the last one.
        int n = i < 0 ? 0 : Math.floorMod(i + dir, ids.size());
        return channels.get(ids.get(n));
    }

    // --- Persistência ---

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        for (var c : channels.values()) list.add(c.save(new CompoundTag()));
        tag.m_128365_("canais", list);
        return tag;
    }

    private static ChannelManager load(CompoundTag tag) {
        var m = new ChannelManager();
        // Type 10 is the compound tag, so list entries of any other type are not read.
        var list = tag.m_128437_("canais", 10);
        // At most MAX_CHANNELS are loaded. A later entry with an id already present replaces the
        // earlier one without raising the count.
        for (int i = 0; i < list.size() && m.channels.size() < MAX_CHANNELS; i++) {
            var c = Channel.load(list.m_128728_(i));
            if (c != null) m.channels.put(c.id, c);
        }
        return m;
    }
}
