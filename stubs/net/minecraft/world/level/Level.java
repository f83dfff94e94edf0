// Stand-in for Minecraft's net.minecraft.world.level.Level: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A world held as a map of block states and block entities (everything is loaded; y from -64 to
 * 319). Setting a block runs the blocks' own hooks (onRemove, the new block entity and its
 * onLoad, neighbour shape updates and, with flag 1, neighbour changes); the level tick runs the
 * block entity tickers. What would reach a player's ears or eyes is kept in public lists that the
 * host launcher prints and clears.
 */
public abstract class Level implements LevelAccessor {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
	private static final int MIN_Y = -64, MAX_Y = 320, UPDATE_DEPTH = 512;

	public final boolean f_46443_;
	public final RandomSource f_46441_ = RandomSource.m_216327_();
	private final ResourceKey<Level> dimension;
	private final Map<BlockPos, BlockState> states = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
	private final Set<BlockPos> signals = new HashSet<>();
	private final List<Entity> entities = new ArrayList<>();
	private final Holder<Biome> biome = Holder.direct(new Biome(0.8F));
	private long gameTime, dayTime;
	/** Host: weather, as the launcher sets it. */
	public boolean raining, thundering;

	/** Host: sounds played and items dropped, in order; the launcher prints and clears them. */
	public final List<PlayedSound> sounds = new ArrayList<>();
	public final List<DroppedItem> drops = new ArrayList<>();
	/** Host: positions whose block or block entity changed for clients (sendBlockUpdated); the launcher syncs and clears them. */
	public final Set<BlockPos> updated = new LinkedHashSet<>();
	/** Host: block entities marked changed (setChanged) since the last save. */
	public final Set<BlockPos> changed = new LinkedHashSet<>();

	public record PlayedSound(@Nullable Player except, double x, double y, double z, SoundEvent sound) {}

	public record DroppedItem(double x, double y, double z, ItemStack stack) {}

	protected Level(boolean clientSide, ResourceKey<Level> dimension) {
		this.f_46443_ = clientSide;
		this.dimension = dimension;
	}

	@Override
	public boolean m_5776_() {
		return f_46443_;
	}

	public ResourceKey<Level> m_46472_() {
		return dimension;
	}

	public RandomSource m_213780_() {
		return f_46441_;
	}

	public long m_46467_() {
		return gameTime;
	}

	public long m_46468_() {
		return dayTime;
	}

	/** Host: the clock, as the server sends it to a client level. */
	public void setTime(long gameTime, long dayTime) {
		this.gameTime = gameTime;
		this.dayTime = dayTime;
	}

	public boolean m_46471_() {
		return raining;
	}

	public boolean m_46470_() {
		return thundering;
	}

	/** Moon phase 0..7, one step a day. */
	public int m_46941_() {
		return (int) Math.floorMod(dayTime / 24000L, 8L);
	}

	public Holder<Biome> m_204166_(BlockPos pos) {
		return biome;
	}

	public int m_141937_() {
		return MIN_Y;
	}

	public int m_151558_() {
		return MAX_Y;
	}

	public boolean m_46739_(BlockPos pos) {
		return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y
				&& Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
	}

	public boolean m_46749_(BlockPos pos) {
		return m_46739_(pos);
	}

	private static BlockPos key(BlockPos pos) {
		return new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
	}

	@Override
	public BlockState m_8055_(BlockPos pos) {
		BlockState s = states.get(pos);
		return s != null ? s : Blocks.f_50016_.m_49966_();
	}

	@Override
	@Nullable
	public BlockEntity m_7702_(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public FluidState m_6425_(BlockPos pos) {
		BlockState s = m_8055_(pos);
		return s.m_60734_().m_5888_(s);
	}

	/** Host: every block entity, in the order they joined. */
	public List<BlockEntity> blockEntities() {
		return new ArrayList<>(blockEntities.values());
	}

	/** Host: every block that is not air, by position (the launcher saves the world from it). */
	public Map<BlockPos, BlockState> blockStates() {
		return new HashMap<>(states);
	}

	/**
	 * Flags: 1 tells the neighbours (neighborChanged), 2 sends the change to clients, 16 skips the
	 * neighbours' shape updates. False when nothing changed or pos is outside the world.
	 */
	public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
		return setBlock(pos, state, flags, UPDATE_DEPTH);
	}

	private boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
		if (!m_46739_(pos)) return false;
		BlockState old = m_8055_(pos);
		if (old == state) return false;
		BlockPos at = key(pos);
		if (state.m_60795_()) states.remove(at);
		else states.put(at, state);
		old.m_60734_().m_6810_(old, this, at, state, false);
		BlockEntity be = blockEntities.get(at);
		if (be != null) be.setBlockState(state);
		else if (state.m_60734_() instanceof EntityBlock eb && m_8055_(at) == state) {
			BlockEntity made = eb.m_142194_(at, state);
			if (made != null) setBlockEntity(made);
		}
		if ((flags & 2) != 0) m_7260_(at, old, state, flags);
		if ((flags & 1) != 0) {
			for (Direction d : Direction.values()) {
				BlockPos n = at.m_121945_(d);
				BlockState ns = m_8055_(n);
				ns.m_60734_().m_6861_(ns, this, n, state.m_60734_(), at, false);
			}
		}
		if ((flags & 16) == 0 && depth > 0) {
			for (Direction d : Direction.values()) {
				BlockPos n = at.m_121945_(d);
				BlockState ns = m_8055_(n);
				BlockState next = ns.m_60734_().m_7417_(ns, d.m_122424_(), m_8055_(at), this, n, at);
				if (next != ns) setBlock(n, next, flags & ~1, depth - 1);
			}
		}
		return true;
	}

	/** Host: puts a block entity at its position (replacing one there), joins it to this level and runs its onLoad. */
	public void setBlockEntity(BlockEntity be) {
		BlockPos at = key(be.m_58899_());
		BlockEntity old = blockEntities.put(at, be);
		if (old != null && old != be) old.m_7651_();
		be.setLevel(this);
		be.clearRemoved();
		be.onLoad();
	}

	/** Host: takes the block entity at pos out of this level (setRemoved). */
	public void removeBlockEntity(BlockPos pos) {
		BlockEntity be = blockEntities.remove(pos);
		if (be != null) be.m_7651_();
	}

	/** Breaks the block at pos: its item drops when asked (unless the block drops nothing), then air with flag 3. */
	public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
		BlockState state = m_8055_(pos);
		if (state.m_60795_()) return false;
		Block block = state.m_60734_();
		SoundType sound = block.getSoundType();
		if (sound != null) m_5594_(null, pos, sound.getBreakSound(), SoundSource.BLOCKS, (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8F);
		if (drop && block.hasLoot())
			for (ItemStack stack : loot(block, m_7702_(pos)))
				drops.add(new DroppedItem(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, stack));
		return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
	}

	/** What a broken block drops: its loot table (data/<ns>/loot_tables/blocks/<path>.json) rolled, else the block's own item. */
	private static List<ItemStack> loot(Block block, @Nullable BlockEntity be) {
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
		List<ItemStack> out = id == null ? null : loot(new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()), be);
		return out != null ? out : block.m_5456_() == null ? List.of() : List.of(new ItemStack(block.m_5456_()));
	}

	/**
	 * Host: a loot table among the resources (data/<ns>/loot_tables/<path>.json) rolled, null when there is none: one roll of
	 * each pool whose conditions hold (survives_explosion does: nothing explodes here) gives its item entries, each with the
	 * copy_nbt functions from the block entity's data applied (a target at most one compound deep).
	 */
	@Nullable
	public static List<ItemStack> loot(ResourceLocation id, @Nullable BlockEntity be) {
		InputStream in = Level.class.getClassLoader().getResourceAsStream("data/" + id.m_135827_() + "/loot_tables/" + id.m_135815_() + ".json");
		if (in == null) return null;
		JsonObject table;
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			table = JsonParser.parseReader(r).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<ItemStack> out = new ArrayList<>();
		for (JsonObject pool : objects(table, "pools")) {
			if (!objects(pool, "conditions").stream().allMatch(c -> c.get("condition").getAsString().equals("minecraft:survives_explosion")))
				continue;
			for (JsonObject entry : objects(pool, "entries")) {
				if (!entry.get("type").getAsString().equals("minecraft:item")) continue;
				ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString())));
				for (JsonObject f : objects(entry, "functions")) {
					if (be == null || !f.get("function").getAsString().equals("minecraft:copy_nbt") || !f.get("source").getAsString().equals("block_entity"))
						continue;
					for (JsonObject op : objects(f, "ops")) {
						Tag value = be.saveWithoutMetadata().get(op.get("source").getAsString());
						String target = op.get("target").getAsString();
						int dot = target.lastIndexOf('.');
						if (value != null) (dot < 0 ? stack.m_41784_() : stack.m_41698_(target.substring(0, dot)))
								.m_128365_(target.substring(dot + 1), value.m_6426_());
					}
				}
				out.add(stack);
			}
		}
		return out;
	}

	private static List<JsonObject> objects(JsonObject o, String key) {
		List<JsonObject> out = new ArrayList<>();
		if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
		return out;
	}

	/** Whether a redstone signal reaches pos (set by the host through setSignal). */
	public boolean m_276867_(BlockPos pos) {
		return signals.contains(pos);
	}

	/** Host: powers or unpowers pos, as a lever beside it would, and tells the block there. */
	public void setSignal(BlockPos pos, boolean powered) {
		BlockPos at = key(pos);
		if (powered ? signals.add(at) : signals.remove(at)) {
			BlockState s = m_8055_(at);
			s.m_60734_().m_6861_(s, this, at, s.m_60734_(), at, false);
		}
	}

	/** There is no fluid flow here, so fluid ticks are not run. */
	@Override
	public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
	}

	public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		if (sound != null)
			sounds.add(new PlayedSound(except, pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, sound));
	}

	/** Particles added to a level are not kept (the client's particle engine holds the live ones). */
	public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
	}

	/** Sends the block and its block entity at pos to clients: kept in {@link #updated} for the launcher. */
	public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
		updated.add(key(pos));
	}

	/** Host: called by a block entity's setChanged. */
	public void blockEntityChanged(BlockPos pos) {
		changed.add(key(pos));
	}

	/** Host: an entity joins this level. */
	public void addEntity(Entity entity) {
		if (!entities.contains(entity)) entities.add(entity);
	}

	/** Host: the entities in this level. */
	public List<Entity> entities() {
		return entities;
	}

	public void removeEntity(Entity entity) {
		entities.remove(entity);
	}

	@Nullable
	public Entity m_6815_(int id) {
		for (Entity e : entities) if (e.m_19879_() == id) return e;
		return null;
	}

	/**
	 * Walks the blocks along the ray one by one (from its start) and gives the first hit on a
	 * block's shape; a miss at the ray's end when none is hit.
	 */
	@Override
	public BlockHitResult m_45547_(ClipContext ctx) {
		Vec3 from = ctx.getFrom(), to = ctx.getTo();
		double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
		int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
		int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
		double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx), tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy),
				tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
		double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
		double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
		double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
		while (true) {
			BlockPos p = new BlockPos(x, y, z);
			BlockState s = m_8055_(p);
			if (!s.m_60795_()) {
				VoxelShape shape = ctx.getBlockShape(s, this, p);
				BlockHitResult hit = shape.m_83281_() ? null : shape.m_83220_(from, to, p);
				if (hit != null) return hit;
			}
			if (tx <= ty && tx <= tz) {
				if (tx > 1) break;
				x += sx;
				tx += tdx;
			} else if (ty <= tz) {
				if (ty > 1) break;
				y += sy;
				ty += tdy;
			} else {
				if (tz > 1) break;
				z += sz;
				tz += tdz;
			}
		}
		return BlockHitResult.m_82426_(to, Direction.against(dx, dy, dz), BlockPos.m_274446_(to));
	}

	/**
	 * Host: one tick of this level: the clock moves on, entities tick, and every block entity whose
	 * block hands a ticker for it ticks.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void tick() {
		gameTime++;
		dayTime++;
		for (Entity e : new ArrayList<>(entities)) e.tick();
		for (BlockEntity be : blockEntities()) {
			if (be.m_58901_() || blockEntities.get(be.m_58899_()) != be) continue;
			BlockState s = m_8055_(be.m_58899_());
			if (!(s.m_60734_() instanceof EntityBlock eb)) continue;
			BlockEntityTicker ticker = eb.m_142354_(this, s, (BlockEntityType) be.getType());
			if (ticker != null) ticker.tick(this, be.m_58899_(), s, be);
		}
	}
}
