package dev.braberix.portable;

import dev.braberix.screen.MediaProgram;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * O estado de UM toca-MP3, guardado pelo servidor e ligado ao item pelo id.
 *
 * O {@link #autoPaused} separa a pausa DO PLAYER (fica) da pausa FORÇADA pelo
 * jogo (volta sozinha quando o MP3 é pego de novo).
 */
public final class Mp3State {
    public static final int MIN_RANGE = 4;
    public static final int MAX_RANGE = 32;
    public static final int DEFAULT_RANGE = 12;
    public static final float DEFAULT_VOLUME = 0.7f;

    /** Estilos de {@link #fone}; {@code FONES} é a quantidade de estilos. */
    public static final int FONE_GRANDE = 0, FONE_COMPACTO = 1, FONE_BUDS = 2, FONES = 3;

    public final UUID id;
    public MediaProgram program = new MediaProgram();
    public float volume = DEFAULT_VOLUME;
    public boolean muted;
    /** Alto-falante: quem está perto também ouve, em vez de só o fone. */
    public boolean speaker;
    public int range = DEFAULT_RANGE;
    /** Estilo do fone: FONE_GRANDE, FONE_COMPACTO ou FONE_BUDS. */
    public int fone = FONE_GRANDE;
    /** Pausado pelo jogo quando o MP3 deixou de ser carregado: volta sozinho. */
    public boolean autoPaused;
    /**
     * Wall-clock millis. PortableManager evicts the state with the smallest value that nobody is
     * carrying.
     */
    public long lastUsed;

    public Mp3State(UUID id) {
        this.id = id;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128362_("id", id);
        tag.m_128365_("programa", program.save(new CompoundTag()));
        tag.m_128350_("volume", volume);
        tag.m_128379_("mudo", muted);
        tag.m_128379_("altoFalante", speaker);
        tag.m_128405_("alcance", range);
        tag.m_128405_("estiloFone", fone);
        tag.m_128379_("autoPausa", autoPaused);
        tag.m_128356_("usado", lastUsed);
        return tag;
    }

    @Nullable
    public static Mp3State load(CompoundTag tag) {
        // A tag without an id yields null, and load skips it.
        if (!tag.m_128403_("id")) return null;
        Mp3State state = new Mp3State(tag.m_128342_("id"));
        state.program = new MediaProgram().load(tag.m_128469_("programa"));
        // Missing keys fall back to defaults. Volume clamps to 0..1 and range to 4..32, so bad
        // saved values stay in bounds.
        state.volume = tag.m_128441_("volume") ? Mth.m_14036_(tag.m_128457_("volume"), 0f, 1f) : DEFAULT_VOLUME;
        state.muted = tag.m_128471_("mudo");
        state.speaker = tag.m_128471_("altoFalante");
        state.range = tag.m_128441_("alcance") ? Mth.m_14045_(tag.m_128451_("alcance"), MIN_RANGE, MAX_RANGE) : DEFAULT_RANGE;
        // A missing style reads as 0 (FONE_GRANDE). Larger values clamp to FONE_BUDS.
        state.fone = Mth.m_14045_(tag.m_128451_("estiloFone"), FONE_GRANDE, FONE_BUDS);
        state.autoPaused = tag.m_128471_("autoPausa");
        state.lastUsed = tag.m_128454_("usado");
        return state;
    }

    /** Cópia com outro id; o {@link #autoPaused} não vai junto. */
    public Mp3State copy(UUID newId) {
        Mp3State copy = new Mp3State(newId);
        // The copy gets its own program, so controlling one MP3 never moves the other.
        copy.program = program.copy();
        copy.volume = volume;
        copy.muted = muted;
        copy.speaker = speaker;
        copy.range = range;
        copy.fone = fone;
        copy.lastUsed = lastUsed;
        return copy;
    }
}
