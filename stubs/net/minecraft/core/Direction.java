// Stand-in for Minecraft's net.minecraft.core.Direction: holds only what BrabeRix calls; not the real class.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
	DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

	private final int dx, dy, dz;

	Direction(int dx, int dy, int dz) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	/** getOpposite */
	public Direction m_122424_() {
		return switch (this) {
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** getClockWise (around Y) */
	public Direction m_122427_() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	/** getCounterClockWise (around Y) */
	public Direction m_122428_() { return m_122427_().m_122424_(); }

	public int m_122429_() { return dx; }

	public int m_122430_() { return dy; }

	public int m_122431_() { return dz; }

	/** Host: the face a move by (x, y, z) comes in through: across its longest axis, against the move. */
	public static Direction against(double x, double y, double z) {
		double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
		return ax >= ay && ax >= az ? (x > 0 ? WEST : EAST) : ay >= az ? (y > 0 ? DOWN : UP) : (z > 0 ? NORTH : SOUTH);
	}

	/** getAxis */
	public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }

	public enum Axis {
		X, Y, Z;

		/** isHorizontal */
		public boolean m_122479_() { return this != Y; }
	}

	public enum Plane implements Iterable<Direction> {
		HORIZONTAL;

		@Override
		public Iterator<Direction> iterator() { return List.of(NORTH, EAST, SOUTH, WEST).iterator(); }
	}
}
