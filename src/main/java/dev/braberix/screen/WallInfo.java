package dev.braberix.screen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Geometria compartilhada de um telão agrupado: coluna/linha na grade e a
 * origem comum a todos os blocos.
 *
 * <p>Um telão maior é formado por vários blocos lado a lado. Cada bloco guarda
 * o mesmo {@code id}, sua posição na grade ({@code col}/{@code row}) e a
 * {@link #master}; a partir da própria posição o bloco deriva a origem e a
 * posição de qualquer outro bloco.
 */
public record WallInfo(int id, BlockPos master, int col, int row, int cols, int rows) {

	/** Limite de cada dimensão (colunas ou linhas) do telão. */
	public static final int MAX_SIDE = 16;

	/** Limite total de blocos de um telão. */
	public static final int MAX_SCREENS = 256;

	/** Este bloco é o "mestre" do telão. */
	public boolean isMaster(BlockPos self) {
		return this.master.equals(self);
	}

	/** O eixo horizontal do telão, por onde as colunas avançam. */
	public static Direction right(Direction facing) {
		return facing.m_122428_();
	}

	/** Origem: o bloco da coluna 0 e linha 0 (linha de cima), obtida a partir de {@code col}/{@code row}. */
	public BlockPos origin(BlockPos self, Direction facing) {
		return self.m_5484_(right(facing), -this.col).m_6630_(this.row);
	}

	/** Posição de um bloco do grupo a partir da origem; as linhas crescem para baixo. */
	public static BlockPos at(BlockPos origin, Direction facing, int c, int r) {
		return origin.m_5484_(right(facing), c).m_6625_(r);
	}

	public CompoundTag save(CompoundTag tag) {
		// These keys must match the ones read in load.
		tag.m_128405_("id", this.id);
		tag.m_128356_("master", this.master.m_121878_());
		tag.m_128405_("col", this.col);
		tag.m_128405_("row", this.row);
		tag.m_128405_("cols", this.cols);
		tag.m_128405_("rows", this.rows);
		return tag;
	}

	public static @Nullable WallInfo load(CompoundTag tag) {
		// A tag without "master" holds no wall data and loads as null; the other keys default and
		// are clamped.
		if (!tag.m_128441_("master")) {
			return null;
		}
		// cols and rows are clamped to 1..MAX_SIDE before col and row, because those use cols - 1
		// and rows - 1 as their upper bound; a zero count would leave an empty range. For example,
		// cols 20 and col 19 load as cols 16 and col 15.
		int cols = Mth.m_14045_(tag.m_128451_("cols"), 1, MAX_SIDE);
		int rows = Mth.m_14045_(tag.m_128451_("rows"), 1, MAX_SIDE);
		// The id is taken as stored and is not range-checked.
		return new WallInfo(tag.m_128451_("id"), BlockPos.m_122022_(tag.m_128454_("master")),
				Mth.m_14045_(tag.m_128451_("col"), 0, cols - 1),
				Mth.m_14045_(tag.m_128451_("row"), 0, rows - 1), cols, rows);
	}
}
