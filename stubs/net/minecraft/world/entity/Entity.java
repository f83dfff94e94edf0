// Stand-in for Minecraft's net.minecraft.world.entity.Entity: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something with a position and a look in a level. Rotations are in degrees (yaw 0 looks south). */
public abstract class Entity {
	private static final AtomicInteger IDS = new AtomicInteger();

	/** The previous tick's position and rotation (for interpolation), and the position before the last move. */
	public double f_19854_, f_19855_, f_19856_, f_19790_, f_19791_, f_19792_;
	public float f_19859_, f_19860_;
	/** Moves through blocks. */
	public boolean f_19794_;
	/** Distance walked, this tick and the previous one. */
	public float f_19787_, f_19867_;
	/** Ticks lived. */
	public int f_19797_;

	private int id = IDS.incrementAndGet();
	private final EntityType<?> type;
	protected UUID uuid = UUID.randomUUID();
	private final Level level;
	private final RandomSource random = RandomSource.m_216327_();
	private Vec3 position = Vec3.f_82478_;
	private float yRot, xRot, eyeHeight;
	private boolean removed, shiftKeyDown;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		m_8097_();
		eyeHeight = m_6380_(Pose.STANDING, type.getDimensions());
	}

	protected void m_8097_() {
	}

	protected void m_7378_(CompoundTag tag) {
	}

	protected void m_7380_(CompoundTag tag) {
	}

	/** The packet that shows this entity to clients; none here. */
	@Nullable
	public Packet<ClientGamePacketListener> m_5654_() {
		return null;
	}

	protected float m_6380_(Pose pose, EntityDimensions dimensions) {
		return dimensions.height * 0.85F;
	}

	public int m_19879_() { return id; }

	/** Host: a client-side copy takes the id of the server's entity. */
	public void setId(int id) { this.id = id; }

	public UUID m_20148_() { return uuid; }

	public Level m_9236_() { return level; }

	public Component m_7755_() { return Component.m_237113_(type.toString()); }

	public RandomSource m_217043_() { return random; }

	public Vec3 m_20182_() { return position; }

	public double m_20185_() { return position.f_82479_; }

	public double m_20186_() { return position.f_82480_; }

	public double m_20189_() { return position.f_82481_; }

	public BlockPos m_20183_() { return BlockPos.m_274446_(position); }

	public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }

	public float m_20206_() { return type.getDimensions().height; }

	public double m_20188_() { return position.f_82480_ + eyeHeight; }

	public Vec3 m_146892_() { return new Vec3(position.f_82479_, m_20188_(), position.f_82481_); }

	/** The eye between the previous tick and this one. */
	public Vec3 m_20299_(float partial) {
		return new Vec3(f_19854_ + (position.f_82479_ - f_19854_) * partial, f_19855_ + (position.f_82480_ - f_19855_) * partial + eyeHeight,
				f_19856_ + (position.f_82481_ - f_19856_) * partial);
	}

	public float m_146908_() { return yRot; }

	public float m_146909_() { return xRot; }

	public void m_146922_(float yaw) { yRot = yaw; }

	public void m_146926_(float pitch) { xRot = pitch; }

	public float m_5675_(float partial) { return partial == 1 ? yRot : f_19859_ + (yRot - f_19859_) * partial; }

	public float m_5686_(float partial) { return partial == 1 ? xRot : f_19860_ + (xRot - f_19860_) * partial; }

	/** The unit vector the entity looks along. */
	public Vec3 m_20154_() { return view(xRot, yRot); }

	public Vec3 m_20252_(float partial) { return view(m_5686_(partial), m_5675_(partial)); }

	private static Vec3 view(float pitch, float yaw) {
		double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
		return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
	}

	/** Turns by mouse movement (0.15 degree a unit), pitch kept within straight up and down. */
	public void m_19884_(double dYaw, double dPitch) {
		float px = (float) dPitch * 0.15F, py = (float) dYaw * 0.15F;
		float pitch = Math.max(-90, Math.min(90, xRot + px));
		f_19860_ += pitch - xRot;
		f_19859_ += py;
		xRot = pitch;
		yRot += py;
	}

	/** The horizontal direction of the yaw. */
	public Direction m_6350_() {
		return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
			case 0 -> Direction.SOUTH;
			case 1 -> Direction.WEST;
			case 2 -> Direction.NORTH;
			default -> Direction.EAST;
		};
	}

	public boolean m_5833_() { return false; }

	public boolean m_6084_() { return !removed; }

	public boolean m_213877_() { return removed; }

	/** Host: takes this entity out of its level. */
	public void discard() {
		removed = true;
		level.removeEntity(this);
	}

	public boolean m_6144_() { return shiftKeyDown; }

	/** Host: crouching (the sneak key). */
	public void setShiftKeyDown(boolean down) {
		shiftKeyDown = down;
		eyeHeight = m_6380_(down ? Pose.CROUCHING : Pose.STANDING, type.getDimensions());
	}

	public boolean m_20142_() { return false; }

	public boolean m_20096_() { return true; }

	public boolean m_6069_() { return false; }

	public boolean m_20145_() { return false; }

	public boolean m_20310_(int level) { return false; }

	/**
	 * Host: one tick: this position and rotation become the previous ones (the walk distance
	 * too), so the next frame interpolates from them.
	 */
	public void tick() {
		f_19797_++;
		f_19854_ = f_19790_ = position.f_82479_;
		f_19855_ = f_19791_ = position.f_82480_;
		f_19856_ = f_19792_ = position.f_82481_;
		f_19859_ = yRot;
		f_19860_ = xRot;
		f_19867_ = f_19787_;
	}

	/** How far a box may go along movement before block collision shapes (and the extra shapes) stop it, axis by axis (y, x, z). */
	public static Vec3 m_198894_(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
		AABB reach = box.m_82367_(box.m_82386_(movement.f_82479_, movement.f_82480_, movement.f_82481_));
		List<AABB> solid = new ArrayList<>();
		for (VoxelShape s : shapes) solid.addAll(s.m_83299_());
		for (int x = (int) Math.floor(reach.f_82288_) - 1; x <= Math.floor(reach.f_82291_); x++)
			for (int y = (int) Math.floor(reach.f_82289_) - 1; y <= Math.floor(reach.f_82292_); y++)
				for (int z = (int) Math.floor(reach.f_82290_) - 1; z <= Math.floor(reach.f_82293_); z++) {
					BlockPos p = new BlockPos(x, y, z);
					BlockState st = level.m_8055_(p);
					if (!st.m_60795_()) for (AABB b : st.m_60812_(level, p).m_83299_()) solid.add(b.m_82338_(p));
				}
		double dy = movement.f_82480_, dx, dz;
		for (AABB b : solid) dy = push(dy, box.f_82289_, box.f_82292_, b.f_82289_, b.f_82292_, overlaps(box, b, 0) && overlaps(box, b, 2));
		box = box.m_82386_(0, dy, 0);
		dx = movement.f_82479_;
		for (AABB b : solid) dx = push(dx, box.f_82288_, box.f_82291_, b.f_82288_, b.f_82291_, overlaps(box, b, 1) && overlaps(box, b, 2));
		box = box.m_82386_(dx, 0, 0);
		dz = movement.f_82481_;
		for (AABB b : solid) dz = push(dz, box.f_82290_, box.f_82293_, b.f_82290_, b.f_82293_, overlaps(box, b, 0) && overlaps(box, b, 1));
		return new Vec3(dx, dy, dz);
	}

	private static boolean overlaps(AABB a, AABB b, int axis) {
		return switch (axis) {
			case 0 -> a.f_82288_ < b.f_82291_ - 1e-7 && a.f_82291_ > b.f_82288_ + 1e-7;
			case 1 -> a.f_82289_ < b.f_82292_ - 1e-7 && a.f_82292_ > b.f_82289_ + 1e-7;
			default -> a.f_82290_ < b.f_82293_ - 1e-7 && a.f_82293_ > b.f_82290_ + 1e-7;
		};
	}

	private static double push(double d, double min, double max, double bMin, double bMax, boolean facing) {
		if (!facing) return d;
		if (d > 0 && max <= bMin + 1e-7) return Math.min(d, bMin - max);
		if (d < 0 && min >= bMax - 1e-7) return Math.max(d, bMax - min);
		return d;
	}
}
