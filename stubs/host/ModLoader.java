// The host stand-in's launcher, not Minecraft or Forge: it loads the mod from its compiled classes as Forge's loader does.
package host;

import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Finds the @Mod and @Mod.EventBusSubscriber classes in the class folder or jar that holds the mod's package, constructs the
 * mod, registers the subscribers for this Dist, posts the registry events, loads the configs and posts the setup events;
 * on the client also the registration of keys, reload listeners, tints, HUD layers, models and renderers, roughly in Forge's
 * order, then runs the reload listeners.
 */
final class ModLoader {
	/** What the mod registered on the client, kept for drawing: HUD layers, tints, extra models, block entity renderers. */
	static final RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
	static final RegisterColorHandlersEvent.Block blockColors = new RegisterColorHandlersEvent.Block();
	static final RegisterColorHandlersEvent.Item itemColors = new RegisterColorHandlersEvent.Item();
	static final ModelEvent.RegisterAdditional models = new ModelEvent.RegisterAdditional();
	static final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
	static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = new LinkedHashMap<>();
	private static final RegisterClientReloadListenersEvent reloadListeners = new RegisterClientReloadListenersEvent();

	static void load(String modPackage, Dist dist) throws Exception {
		List<Class<?>> classes = scan(modPackage);
		IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
		for (Class<?> c : classes) {
			Mod mod = c.getAnnotation(Mod.class);
			if (mod == null) continue;
			ModLoadingContext.get().activeModId = mod.value();
			ModList.get().loaded.add(mod.value());
			c.getDeclaredConstructor().newInstance();
			for (Class<?> s : classes) {
				Mod.EventBusSubscriber sub = s.getAnnotation(Mod.EventBusSubscriber.class);
				if (sub != null && sub.modid().equals(mod.value()) && Arrays.asList(sub.value()).contains(dist)) sub.bus().bus().register(s);
			}
		}
		RegisterEvent.postAll(modBus);
		for (ModConfig config : ModLoadingContext.get().configs) config.load();
		Minecraft mc = dist == Dist.CLIENT ? Minecraft.m_91087_() : null;
		if (mc != null) {
			modBus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
			modBus.post(reloadListeners);
			modBus.post(blockColors);
			modBus.post(itemColors);
			mc.m_91289_().m_110937_().colors.putAll(blockColors.colors);
			mc.m_91291_().colors.putAll(itemColors.colors);
			modBus.post(overlays);
		}
		modBus.post(new FMLCommonSetupEvent());
		if (mc != null) clientSetup(mc, modBus);
	}

	/** The client's setup, then its first resource load: models (baked from the JSONs), renderers (the player's two skins), reload listeners. */
	private static void clientSetup(Minecraft mc, IEventBus modBus) {
		modBus.post(new FMLClientSetupEvent());
		modBus.post(models);
		Models.bake(mc.m_91304_().models);
		modBus.post(new ModelEvent.ModifyBakingResult(mc.m_91304_().models));
		modBus.post(renderers);
		BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(mc.f_91062_);
		renderers.blockEntityRenderers.forEach((type, provider) -> blockEntityRenderers.put(type, provider.create(context)));
		EntityRendererProvider.Context entities = new EntityRendererProvider.Context(mc.f_91063_.f_109055_);
		Map<String, LivingEntityRenderer<?, ?>> skins = new LinkedHashMap<>();
		for (String skin : List.of("default", "slim")) {
			PlayerRenderer renderer = new PlayerRenderer(entities, skin.equals("slim"));
			mc.m_91290_().playerRenderers.put(skin, renderer);
			skins.put(skin, renderer);
		}
		modBus.post(new EntityRenderersEvent.AddLayers(skins, entities));
		for (ResourceManagerReloadListener l : reloadListeners.listeners) l.m_6213_(mc.m_91098_());
	}

	/**
	 * Every class in the folders or jars whose root holds the package (the tests' classes too, when they are on the class path),
	 * loaded without running its static code.
	 */
	private static List<Class<?>> scan(String modPackage) throws Exception {
		ClassLoader loader = ModLoader.class.getClassLoader();
		String dir = modPackage.replace('.', '/');
		List<Class<?>> out = new ArrayList<>();
		for (URL url : Collections.list(loader.getResources(dir))) {
			Path root = url.getProtocol().equals("jar") ? FileSystems.newFileSystem(url.toURI(), Map.of()).getPath("/" + dir) : Path.of(url.toURI());
			for (String ignored : dir.split("/")) root = root.getParent();
			try (Stream<Path> files = Files.walk(root)) {
				for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class") && !f.endsWith("module-info.class")).sorted()::iterator) {
					String name = root.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".");
					out.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
				}
			}
		}
		if (out.isEmpty()) throw new IllegalStateException("No " + dir + " on the class path");
		return out;
	}
}
