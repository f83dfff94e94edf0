package dev.braberix.channel;

import dev.braberix.screen.AccessMode;
import dev.braberix.screen.MediaProgram;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Um canal da rede de transmissão e o seu programa de mídia.
 */
public final class Channel {

    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,24}");

    /** Identificador estável, usado como chave do registro. */
    public final String id;
    public String name;

    /** Criador do canal — autoriza editar/apagar. {@code null} se criado sem jogador. */
    @Nullable public UUID owner;
    public String ownerName = "";

    /** Quem pode assumir o controle. */
    public AccessMode mode = AccessMode.SO_CONTROLE;

    public final MediaProgram program;

    public Channel(String id, String name, MediaProgram program) {
        this.id = id;
        this.name = name;
        this.program = program;
    }

    /**
     * @return a forma canônica do id ({@code minúsculas, números, - e _, até 24}), ou {@code null}
     * se não servir.
     */
    @Nullable
    public static String normalizeId(String raw) {
        if (raw == null) return null;
        // Spaces become hyphens before filtering, and every other character outside a-z, 0-9, '-'
        // and '_' is dropped. For example, " Meu Canal! " becomes "meu-canal".
        var s = raw.strip().toLowerCase(Locale.ROOT).replace(' ', '-');
        var b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') b.append(c);
        }
        // The id is cut to 24 characters before the pattern check, so a long name still gives an
        // id. If nothing survives the filter, the {1,24} pattern fails and the method returns
        // null.
        var id = b.length() > 24 ? b.substring(0, 24) : b.toString();
        return ID.matcher(id).matches() ? id : null;
    }

    /** Nome para exibição: recortado e limitado, mas mantendo maiúsculas e acentos. */
    public static String cleanName(String raw) {
        var s = raw == null ? "" : raw.strip();
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    public boolean isOwner(UUID uuid) {
        return owner != null && owner.equals(uuid);
    }

    // --- persistência ---

    public CompoundTag save(CompoundTag t) {
        t.m_128359_("id", id);
        t.m_128359_("name", name);
        if (owner != null) t.m_128362_("owner", owner);
        t.m_128359_("ownerName", ownerName);
        // Mode is stored as its ordinal, so reordering the AccessMode constants changes what saved
        // channels load as.
        t.m_128344_("mode", (byte) mode.ordinal());
        t.m_128365_("program", program.save(new CompoundTag()));
        return t;
    }

    @Nullable
    public static Channel load(CompoundTag t) {
        // The id is normalized again on load. An entry whose id no longer normalizes is dropped.
        var id = normalizeId(t.m_128461_("id"));
        if (id == null) return null;
        var c = new Channel(id, cleanName(t.m_128461_("name")), new MediaProgram().load(t.m_128469_("program")));
        // Owner is read only when present, so a channel created without a player stays ownerless.
        c.owner = t.m_128403_("owner") ? t.m_128342_("owner") : null;
        c.ownerName = t.m_128461_("ownerName");
        c.mode = AccessMode.byIndex(t.m_128445_("mode"));
        return c;
    }
}
