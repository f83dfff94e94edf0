package dev.braberix.screen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Lista de permissões de uma tela:
 *
 * <ul>
 *   <li>O {@link #owner Dono} é sempre confiável.</li>
 *   <li>Os {@link #trusted Confiáveis} valem como o dono em
 *       {@link #isTrusted}.</li>
 *   <li>O {@link #mode modo} guarda a regra de acesso;
 *       {@link AccessMode#SO_CONTROLE} é o padrão.</li>
 * </ul>
 */
public final class ScreenAccess {
    /** Teto da lista de confiáveis lida do NBT. */
    public static final int MAX_TRUSTED = 32;

    /** Dono da tela; nulo quando não há dono. */
    @Nullable
    public UUID owner;
    /** Nome do dono — identidade é o UUID, isto é etiqueta. */
    public String ownerName = "";
    /** Regra de acesso. */
    public AccessMode mode = AccessMode.SO_CONTROLE;
    /** UUID do confiável → nome em cache (etiqueta). */
    public final Map<UUID, String> trusted = new LinkedHashMap<>();

    /** Verdadeiro só para o dono. */
    public boolean isOwner(UUID player) {
        return owner != null && owner.equals(player);
    }

    /** Dono ou confiável. */
    public boolean isTrusted(UUID player) {
        return isOwner(player) || trusted.containsKey(player);
    }

    public CompoundTag save(CompoundTag tag) {
        if (owner != null) {
            tag.m_128362_("owner", owner);
            tag.m_128359_("ownerName", ownerName);
        }
        // Mode is stored by ordinal, so reordering AccessMode changes what saved screens mean.
        tag.m_128344_("mode", (byte) mode.ordinal());
        ListTag list = new ListTag();
        // The LinkedHashMap keeps insertion order, so entries are saved in the order they were
        // added.
        trusted.forEach((id, name) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", id);
            entry.m_128359_("name", name);
            list.add(entry);
        });
        tag.m_128365_("trusted", list);
        return tag;
    }

    public ScreenAccess load(CompoundTag tag) {
        owner = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
        ownerName = tag.m_128461_("ownerName");
        mode = tag.m_128441_("mode") ? AccessMode.byIndex(tag.m_128445_("mode")) : AccessMode.SO_CONTROLE;
        // Clearing first makes load replace the list instead of merging it into entries already
        // held.
        trusted.clear();
        ListTag list = tag.m_128437_("trusted", 10);
        // The cap counts list positions, so entries skipped for lacking an id still use up one of
        // the 32 slots.
        for (int i = 0; i < list.size() && i < MAX_TRUSTED; i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128403_("id")) {
                // A repeated id overwrites the earlier name but keeps the first entry's position
                // in the map.
                trusted.put(entry.m_128342_("id"), entry.m_128461_("name"));
            }
        }
        return this;
    }
}
