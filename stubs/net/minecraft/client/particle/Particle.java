// Stand-in for Minecraft's net.minecraft.client.particle.Particle: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A client-side particle: position, motion, box, age; moved and aged by its tick. */
public abstract class Particle {
	protected final ClientLevel f_107208_;
	protected double f_107209_, f_107210_, f_107211_;
	protected double f_107212_, f_107213_, f_107214_;
	protected double f_107215_, f_107216_, f_107217_;
	protected boolean f_107218_;
	protected boolean f_107219_ = true;
	protected final RandomSource f_107223_ = RandomSource.m_216327_();
	protected int f_107224_;
	protected int f_107225_;
	protected float f_107226_;
	private float width = 0.2F, height = 0.2F;
	private AABB box;
	private boolean removed;

	protected Particle(ClientLevel level, double x, double y, double z) {
		f_107208_ = level;
		m_107264_(x, y, z);
		f_107209_ = x;
		f_107210_ = y;
		f_107211_ = z;
	}

	public abstract void m_5744_(VertexConsumer consumer, Camera camera, float partialTick);

	public abstract ParticleRenderType m_7556_();

	/** Ages the particle and moves it by its motion, under gravity and drag. */
	public void m_5989_() {
		f_107209_ = f_107212_;
		f_107210_ = f_107213_;
		f_107211_ = f_107214_;
		if (f_107224_++ >= f_107225_) {
			m_107274_();
			return;
		}
		f_107216_ -= 0.04 * f_107226_;
		m_6257_(f_107215_, f_107216_, f_107217_);
		f_107215_ *= 0.98;
		f_107216_ *= 0.98;
		f_107217_ *= 0.98;
	}

	/** Moves by a step, stopped by blocks when the particle has physics. */
	public void m_6257_(double x, double y, double z) {
		double y0 = y;
		if (f_107219_ && (x != 0 || y != 0 || z != 0)) {
			Vec3 v = Entity.m_198894_(null, new Vec3(x, y, z), box, f_107208_, List.of());
			x = v.f_82479_;
			y = v.f_82480_;
			z = v.f_82481_;
		}
		if (x != 0 || y != 0 || z != 0) {
			m_107259_(box.m_82386_(x, y, z));
			m_107275_();
		}
		f_107218_ = y != y0 && y0 < 0;
	}

	public void m_107274_() {
		removed = true;
	}

	public boolean m_107276_() {
		return !removed;
	}

	/** Packed light at the particle. */
	protected int m_6355_(float partialTick) {
		return LightTexture.FULL_BRIGHT;
	}

	protected void m_107250_(float w, float h) {
		width = w;
		height = h;
		m_107264_(f_107212_, f_107213_, f_107214_);
	}

	public void m_107264_(double x, double y, double z) {
		f_107212_ = x;
		f_107213_ = y;
		f_107214_ = z;
		box = new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
	}

	public AABB m_107277_() {
		return box;
	}

	public void m_107259_(AABB box) {
		this.box = box;
	}

	/** Puts the position at the bottom centre of the box. */
	protected void m_107275_() {
		f_107212_ = (box.f_82288_ + box.f_82291_) / 2;
		f_107213_ = box.f_82289_;
		f_107214_ = (box.f_82290_ + box.f_82293_) / 2;
	}
}
