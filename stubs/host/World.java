// The host stand-in's launcher, not Minecraft or Forge: it keeps a level's blocks and block entities in the world folder.
package host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * <world>/blocks.dat, compressed NBT: the level's clock and its chunks, each with its block states (Name, Properties, x, y, z)
 * and block entities (id, x, y, z and their saved data). Loading first offers the ids no registry knows to the
 * MissingMappingsEvent, then posts each chunk's ChunkDataEvent.Load before its data is read, as Forge does.
 */
final class World {
	/**
	 * Writes one compressed blocks.dat per world folder, unlike Minecraft, which stores chunks in
	 * region files with per-section palettes; here each block state is listed by name, properties
	 * and position within its chunk's tag.
	 */
	static void save(Level level, Path folder) {
		Map<ChunkPos, CompoundTag> chunks = new LinkedHashMap<>();
		level.blockStates().forEach((pos, state) -> {
			CompoundTag tag = at(new CompoundTag(), pos), props = new CompoundTag();
			tag.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
			state.getValues().forEach((p, v) -> props.m_128359_(p.getName(), name(v)));
			tag.m_128365_("Properties", props);
			list(chunks, pos, "blocks").add(tag);
		});
		for (BlockEntity be : level.blockEntities()) {
			CompoundTag tag = at(be.saveWithoutMetadata(), be.m_58899_());
			tag.m_128359_("id", ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(be.getType()).toString());
			list(chunks, be.m_58899_(), "block_entities").add(tag);
		}
		CompoundTag root = new CompoundTag();
		root.m_128356_("Time", level.m_46467_());
		root.m_128356_("DayTime", level.m_46468_());
		ListTag all = new ListTag();
		chunks.forEach((c, tag) -> {
			tag.m_128405_("xPos", c.x());
			tag.m_128405_("zPos", c.z());
			all.add(tag);
		});
		root.m_128365_("chunks", all);
		try {
			Files.createDirectories(folder);
			NbtIo.writeCompressed(root, folder.resolve("blocks.dat").toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		level.changed.clear();
	}

	static void load(Level level, Path folder) {
		File file = folder.resolve("blocks.dat").toFile();
		if (!file.exists()) return;
		CompoundTag root;
		try {
			root = NbtIo.readCompressed(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		level.setTime(root.m_128454_("Time"), root.m_128454_("DayTime"));
		ListTag chunks = root.m_128437_("chunks", 10);
		Map<ResourceKey<? extends Registry<?>>, List<ResourceLocation>> missing = new HashMap<>();
		for (int i = 0; i < chunks.size(); i++) {
			missing(missing, ForgeRegistries.BLOCKS, chunks.m_128728_(i).m_128437_("blocks", 10), "Name");
			missing(missing, ForgeRegistries.BLOCK_ENTITY_TYPES, chunks.m_128728_(i).m_128437_("block_entities", 10), "id");
		}
		Map<ResourceLocation, Object> blocks = new HashMap<>(), types = new HashMap<>();
		if (!missing.isEmpty()) {
			MissingMappingsEvent event = new MissingMappingsEvent(missing);
			MinecraftForge.EVENT_BUS.post(event);
			for (MissingMappingsEvent.Mapping<Block> m : event.getAllMappings(ForgeRegistries.Keys.BLOCKS)) blocks.put(m.getKey(), m.getTarget());
			for (MissingMappingsEvent.Mapping<BlockEntityType<?>> m : event.getAllMappings(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES))
				types.put(m.getKey(), m.getTarget());
		}
		for (int i = 0; i < chunks.size(); i++) {
			CompoundTag chunk = chunks.m_128728_(i);
			MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(new ChunkAccess(new ChunkPos(chunk.m_128451_("xPos"), chunk.m_128451_("zPos"))), chunk));
			ListTag list = chunk.m_128437_("blocks", 10);
			for (int j = 0; j < list.size(); j++) {
				CompoundTag tag = list.m_128728_(j);
				Block block = (Block) find(ForgeRegistries.BLOCKS, blocks, tag.m_128461_("Name"));
				if (block == null) continue;
				BlockState state = block.m_49966_();
				for (Property<?> p : state.getValues().keySet()) state = with(state, p, tag.m_128469_("Properties").m_128461_(p.getName()));
				level.m_7731_(pos(tag), state, 16);
			}
			list = chunk.m_128437_("block_entities", 10);
			for (int j = 0; j < list.size(); j++) {
				CompoundTag tag = list.m_128728_(j);
				BlockEntity be = level.m_7702_(pos(tag));
				// Only a block entity that setting the block already created takes the saved data,
				// and only when its type equals the saved id or its remapping; unlike Minecraft's
				// chunk loading, no block entity is created from the tag itself.
				if (be != null && be.getType() == find(ForgeRegistries.BLOCK_ENTITY_TYPES, types, tag.m_128461_("id"))) be.m_142466_(tag);
			}
		}
	}

	private static CompoundTag at(CompoundTag tag, BlockPos pos) {
		tag.m_128405_("x", pos.m_123341_());
		tag.m_128405_("y", pos.m_123342_());
		tag.m_128405_("z", pos.m_123343_());
		return tag;
	}

	private static BlockPos pos(CompoundTag tag) {
		return new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
	}

	private static ListTag list(Map<ChunkPos, CompoundTag> chunks, BlockPos pos, String key) {
		CompoundTag chunk = chunks.computeIfAbsent(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4), c -> new CompoundTag());
		if (!chunk.m_128441_(key)) chunk.m_128365_(key, new ListTag());
		return chunk.m_128437_(key, 10);
	}

	private static void missing(Map<ResourceKey<? extends Registry<?>>, List<ResourceLocation>> missing, IForgeRegistry<?> registry, ListTag list, String key) {
		for (int i = 0; i < list.size(); i++) {
			ResourceLocation id = ResourceLocation.m_135820_(list.m_128728_(i).m_128461_(key));
			if (id != null && !registry.containsKey(id)) {
				List<ResourceLocation> ids = missing.computeIfAbsent(registry.getRegistryKey(), k -> new ArrayList<>());
				if (!ids.contains(id)) ids.add(id);
			}
		}
	}

	private static Object find(IForgeRegistry<?> registry, Map<ResourceLocation, Object> remapped, String name) {
		ResourceLocation id = ResourceLocation.m_135820_(name);
		return id == null ? null : registry.containsKey(id) ? registry.getValue(id) : remapped.get(id);
	}

	private static String name(Comparable<?> value) {
		return String.valueOf(value).toLowerCase(java.util.Locale.ROOT);
	}

	/** The state with the property at the value of that name; unchanged when the name is none of its values. */
	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
		for (T v : p.getPossibleValues()) if (name(v).equals(value)) return state.m_61124_(p, v);
		return state;
	}
}
