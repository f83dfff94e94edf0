// The host stand-in's launcher, not Minecraft or Forge: it plays the mod in a singleplayer game driven from the console.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Usage: Launcher <run folder>. Loads the mod, starts an integrated server on <run folder>/world, logs the local player in
 * (op level 4) with a client beside it, then acts on one console line at a time and prints what came of it. One Launcher is
 * one game on a world, from its start to quit; the first in a process also makes the client (a real window) and loads the
 * mod, and a later one plays on as the game does after leaving a world and entering one again.
 */
public final class Launcher {
	private static final InteractionHand MAIN = InteractionHand.MAIN_HAND;
	private static Minecraft mc;
	private final StringBuilder out = new StringBuilder();
	private final Queue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();
	private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
	private final Map<String, ServerPlayer> others = new LinkedHashMap<>();
	/** Block states as the client was last sent them. */
	private final Map<BlockPos, BlockState> sent = new HashMap<>();
	private MinecraftServer server;
	private ServerLevel level;
	private ServerPlayer player;
	/** Who the client's packets reach the server as while an "as" line runs; null for the local player. */
	private ServerPlayer sender;
	private ClientLevel clientLevel;
	private LocalPlayer local;
	private Screen shownScreen;
	/** The mouse button held down, -1 for none. */
	private int held = -1;
	/** What dropped in the world and lies there until a player picks it up. */
	private final List<Level.DroppedItem> onGround = new ArrayList<>();
	/** The block the local player is breaking (attack held on it) and how far, 0 to 1. */
	private BlockPos mining;
	private float mined;
	private boolean stopped;

	public static void main(String[] args) throws Exception {
		Path run = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
		Launcher game = new Launcher(run);
		System.out.print(game.take());
		System.out.println("ready: " + run + " (one action a line; quit to stop)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		boolean echo = System.console() == null;
		for (String line; !game.stopped && (line = in.readLine()) != null; ) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (echo) System.out.println("> " + line);
			System.out.print(game.act(line));
		}
		if (!game.stopped) System.out.print(game.act("quit"));
		MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
		System.exit(0);
	}

	/** Starts the game on the run folder; what it printed meanwhile waits for {@link #take()}. */
	public Launcher(Path run) throws Exception {
		FMLPaths.gameDir = run.toAbsolutePath();
		if (mc == null) {
			services.Services.start();
			FMLEnvironment.dist = Dist.CLIENT;
			client(FMLPaths.gameDir);
			ModLoader.load("dev.braberix", Dist.CLIENT);
		}
		startServer(FMLPaths.gameDir.resolve("world"));
		login("Dev");
		pump();
	}

	/** One console line (quit stops the game); returns what it printed. */
	public String act(String line) {
		try {
			act(player, line);
		} catch (Exception | LinkageError e) {
			error(e);
		}
		if (!stopped) pump();
		return take();
	}

	/** What was printed since the last take. */
	public synchronized String take() {
		String s = out.toString();
		out.setLength(0);
		return s;
	}

	/** Packets sent from the mod's worker threads print too. */
	private synchronized void say(String line) {
		out.append(line).append('\n');
	}

	/**
	 * The client singleton with the render stand-in's parts, made on this thread, the render thread, before the mod loads, its
	 * window opened (a real one, shown, with a GL context, for the mod's own GL and GLFW calls); texts are shown in the client's
	 * language.
	 */
	private static void client(Path run) {
		RenderSystem.initRenderThread();
		mc = new Minecraft(run.toFile());
		mc.m_91268_().open();
		mc.textureManager = new TextureManager(mc.m_91098_());
		mc.modelManager = new ModelManager();
		mc.blockRenderer = new BlockRenderDispatcher(mc.modelManager);
		mc.itemRenderer = new ItemRenderer(new ItemModelShaper(mc.modelManager));
		mc.f_91063_ = new GameRenderer(new ItemInHandRenderer());
		mc.f_91060_ = new LevelRenderer();
		mc.f_91061_ = new ParticleEngine();
		mc.renderBuffers = new RenderBuffers();
		mc.mainRenderTarget = new TextureTarget(mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_(), true, false);
		mc.entityRenderDispatcher = new EntityRenderDispatcher();
		mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
		mc.entityModels = new EntityModelSet();
		MutableComponent.translator = key -> I18n.m_118936_(key) ? I18n.m_118938_(key) : null;
	}

	private void startServer(Path world) {
		server = new MinecraftServer(world);
		level = server.m_129783_();
		ServerLifecycleHooks.currentServer = server;
		World.load(level, world);
		MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
		MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
	}

	/** The local player joins: its server player, the client's level and player, the channel's transport, the world sent. */
	private void login(String name) {
		if (!NetworkRegistry.checkVersions()) throw new IllegalStateException("The client and server channel versions differ");
		GameProfile profile = profile(name);
		player = new ServerPlayer(server, level, profile);
		player.permissionLevel = 4;
		clientLevel = new ClientLevel(Level.OVERWORLD);
		clientLevel.setTime(level.m_46467_(), level.m_46468_());
		local = new LocalPlayer(clientLevel, player.m_20183_(), player.m_146908_(), profile);
		local.setId(player.m_19879_());
		clientLevel.addEntity(local);
		mc.f_91073_ = clientLevel;
		mc.f_91074_ = local;
		mc.f_91072_ = new MultiPlayerGameMode();
		mc.connection = new ClientPacketListener();
		mc.connection.players.put(profile.getId(), new PlayerInfo());
		SimpleChannel.transport = new SimpleChannel.Transport() {
			@Override
			public void toClient(ServerPlayer to, SimpleChannel channel, FriendlyByteBuf packet) {
				byte[] bytes = bytes(packet);
				String type = type(channel, bytes);
				if (to != player) {
					say("packet to " + to.m_36316_().getName() + ": " + type);
				} else if (!channel.receive(buf(bytes), NetworkDirection.PLAY_TO_CLIENT, null, mc)) {
					say("packet to client: " + type + " (not handled)");
				} else {
					say("packet to client: " + type);
				}
			}

			@Override
			public void toServer(SimpleChannel channel, FriendlyByteBuf packet) {
				byte[] bytes = bytes(packet);
				String type = type(channel, bytes);
				boolean handled = channel.receive(buf(bytes), NetworkDirection.PLAY_TO_SERVER, sender != null ? sender : player, serverTasks::add);
				say("packet to server: " + type + (handled ? "" : " (not handled)"));
			}
		};
		server.m_6846_().add(player);
		level.blockStates().forEach((pos, state) -> {
			clientLevel.m_7731_(pos, state, 18);
			sent.put(pos, state);
		});
		for (BlockEntity be : level.blockEntities()) {
			BlockEntity mine = clientLevel.m_7702_(be.m_58899_());
			if (mine != null) mine.m_142466_(be.m_5995_());
		}
		level.updated.clear();
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
	}

	/** One console line, for the local player or (through "as") a second one: its server side, and the local client's lines. */
	private void act(ServerPlayer p, String line) {
		if (line.startsWith("/")) {
			command(p, line.substring(1));
			return;
		}
		String[] w = line.split(" +");
		switch (w[0]) {
			case "give" -> {
				ItemStack stack = new ItemStack(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
				if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
			}
			case "hold" -> {
				p.m_150109_().f_35977_ = Integer.parseInt(w[1]);
				if (p == player) local.m_150109_().f_35977_ = p.m_150109_().f_35977_;
				say("holding: " + p.m_21205_() + (p == player ? looks(local.m_21205_()) : ""));
			}
			case "place" -> place(p, item(w[1]), pos(w, 2), w.length > 5 ? Direction.valueOf(w[5].toUpperCase()) : null);
			case "use" -> use(p, aim(p, w));
			case "useitem" -> use(p, BlockHitResult.m_82426_(p.m_146892_(), Direction.UP, p.m_20183_()));
			case "break" -> breakBlock(p, pos(w, 1));
			case "sneak" -> {
				p.setShiftKeyDown(w[1].equals("on"));
				if (p == player) local.setShiftKeyDown(p.m_6144_());
			}
			case "look" -> look(p, vec(w, 1));
			case "power" -> level.setSignal(pos(w, 1), w[4].equals("on"));
			case "comparator" -> {
				BlockState state = level.m_8055_(pos(w, 1));
				say("comparator: " + (state.m_60734_().m_7278_(state) ? state.m_60734_().m_6782_(state, level, pos(w, 1)) : 0));
			}
			case "craft" -> craft(p, w);
			case "chest" -> {
				ResourceLocation table = new ResourceLocation(w[1]);
				List<ItemStack> rolled = Level.loot(table, null);
				ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(rolled == null ? List.of() : rolled);
				LootContext context = new LootContext(table, level.m_213780_());
				for (IGlobalLootModifier modifier : Data.lootModifiers()) loot = modifier.apply(loot, context);
				StringBuilder held = new StringBuilder();
				for (ItemStack s : loot) held.append(", ").append(s).append(" (").append(s.m_41786_().getString()).append(')');
				say("chest " + table + ": " + (held.length() > 0 ? held.substring(2) : "empty"));
			}
			case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
			case "join" -> join(w[1]);
			case "as" -> {
				ServerPlayer other = others.get(w[1]);
				if (other == null) throw new IllegalArgumentException("No player " + w[1] + " (join it first)");
				sender = other;
				try {
					act(other, line.split(" +", 3)[2]);
				} finally {
					sender = null;
				}
			}
			case "pickup" -> {
				for (Level.DroppedItem d : List.copyOf(onGround)) if (!p.m_150109_().m_36054_(d.stack())) p.m_36176_(d.stack(), false);
				onGround.clear();
			}
			case "save" -> save();
			case "quit" -> quit();
			case "frame", "screen", "key", "bind", "esc", "click", "move", "scroll", "type", "drop" -> input(w, line);
			default -> say("unknown: " + w[0] + " (/command, give, hold, place, use, useitem, break, pickup, sneak, look, power, comparator,"
					+ " craft, chest, tick, join, as, frame, screen, key, bind, esc, click, move, scroll, type, drop, save, quit)");
		}
	}

	/** The client's lines: a frame, the open screen's text, keys, and the mouse at GUI coordinates. */
	private void input(String[] w, String line) {
		switch (w[0]) {
			case "frame" -> frame(true);
			case "screen" -> {
				GuiGraphics g = frame(false);
				say("screen " + (mc.f_91080_ == null ? "closed" : mc.f_91080_.getClass().getSimpleName()));
				for (GuiGraphics.Text t : g.texts) say(t.x() + "," + t.y() + " " + t.text());
			}
			case "key" -> key(key(w[1]), w.length < 3 || w[2].equals("down"), w.length < 3 || w[2].equals("up"));
			case "bind" -> {
				KeyMapping k = mapping(w[1]);
				if (k == null) throw new IllegalArgumentException("No key mapping " + w[1]);
				k.setKey(key(w[2]));
				say("bound: " + w[1] + " to " + k.m_90863_().getString());
			}
			case "esc" -> key(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_ESCAPE), true, true);
			case "move" -> point(w);
			case "click" -> {
				point(w);
				button(w.length > 3 ? Integer.parseInt(w[3]) : GLFW.GLFW_MOUSE_BUTTON_LEFT, w.length < 5 || w[4].equals("down"),
						w.length < 5 || w[4].equals("up"));
			}
			case "scroll" -> {
				point(w);
				double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]), delta = Double.parseDouble(w[3]);
				Screen screen = mc.f_91080_;
				if (screen != null ? screen.m_6050_(x, y, delta) : MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)))
					say("scroll: taken by the " + (screen != null ? "screen" : "client"));
			}
			case "type" -> {
				for (char c : line.split(" ", 2)[1].toCharArray()) {
					if (mc.f_91080_ == null) throw new IllegalStateException("No screen to type into");
					mc.f_91080_.m_5534_(c, 0);
				}
			}
			case "drop" -> {
				if (mc.f_91080_ == null) throw new IllegalStateException("No screen to drop files on");
				List<Path> files = new ArrayList<>();
				for (int i = 1; i < w.length; i++) files.add(Path.of(w[i]).toAbsolutePath());
				mc.f_91080_.m_7400_(files);
			}
		}
	}

	/** How the client draws a stack, where the mod gives it: its first layer's tint and its item properties. */
	private String looks(ItemStack stack) {
		StringBuilder s = new StringBuilder();
		ItemColor tint = ModLoader.itemColors.colors.get(stack.m_41720_());
		if (tint != null) s.append(String.format(", tint %08x", tint.m_92671_(stack, 0)));
		ItemProperties.of(stack.m_41720_()).forEach((id, f) -> s.append(", ").append(id).append(' ').append(f.call(stack, clientLevel, local, 0)));
		return s.toString();
	}

	/** A key mapping by its name, else a key by its GLFW name (a, enter, left_shift...). */
	private static InputConstants.Key key(String name) {
		KeyMapping k = mapping(name);
		if (k != null) {
			// As in the game, a mapping bound to no key cannot be pressed.
			if (k.m_90862_()) throw new IllegalArgumentException("The key mapping " + name + " is bound to no key");
			return k.getKey();
		}
		try {
			return InputConstants.Type.KEYSYM.m_84895_(GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No key mapping or key " + name);
		}
	}

	@Nullable
	private static KeyMapping mapping(String name) {
		for (KeyMapping k : mc.f_91066_.keyMappings) if (k.getName().equals(name)) return k;
		return null;
	}

	/**
	 * A key pressed and/or let go: the keys held follow it, then the open screen takes it, else the key mappings bound to it
	 * do. A mapping bound to a mouse button clicks at the pointer.
	 */
	private void key(InputConstants.Key key, boolean press, boolean release) {
		if (key.m_84868_() == InputConstants.Type.MOUSE) {
			button(key.m_84873_(), press, release);
			return;
		}
		int code = key.m_84873_();
		for (boolean down : press && release ? new boolean[] {true, false} : new boolean[] {press}) {
			if (down) InputConstants.pressed.add(code);
			else InputConstants.pressed.remove(code);
			Screen screen = mc.f_91080_;
			if (screen == null) {
				KeyMapping.m_90837_(key, down);
				if (down) KeyMapping.m_90835_(key);
				continue;
			}
			int mods = (Screen.m_96638_() ? GLFW.GLFW_MOD_SHIFT : 0) | (Screen.m_96637_() ? GLFW.GLFW_MOD_CONTROL : 0)
					| (Screen.m_96639_() ? GLFW.GLFW_MOD_ALT : 0);
			if (down ? screen.m_7933_(code, 0, mods) : screen.m_7920_(code, 0, mods)) say("key: taken by the screen");
		}
	}

	/**
	 * The pointer, the real one too, moves to the GUI coordinates of the line (its second and third words). An open screen is
	 * drawn twice under it, as the game draws many frames between two actions: a screen finds its controls from the frames it
	 * drew.
	 */
	private void point(String[] w) {
		double scale = mc.m_91268_().m_85449_(), x0 = mc.f_91067_.x / scale, y0 = mc.f_91067_.y / scale;
		mc.f_91067_.x = Double.parseDouble(w[1]) * scale;
		mc.f_91067_.y = Double.parseDouble(w[2]) * scale;
		Mouse.move(mc.f_91067_.x, mc.f_91067_.y);
		// Moved with a button held: the open screen is dragged.
		if (held >= 0 && mc.f_91080_ != null) {
			double x = mc.f_91067_.x / scale, y = mc.f_91067_.y / scale;
			mc.f_91080_.m_7979_(x, y, held, x - x0, y - y0);
		}
		if (mc.f_91080_ != null) for (int i = 0; i < 2; i++) frame(false);
	}

	/**
	 * A mouse button pressed and/or let go at the pointer, the real one first (GLFW's state, which the mod reads, follows it):
	 * the game's mouse event goes to the mod first; unless it took it, the open screen gets it at GUI coordinates, else the
	 * key mappings bound to the button follow it.
	 */
	private void button(int button, boolean press, boolean release) {
		double scale = mc.m_91268_().m_85449_(), x = mc.f_91067_.x / scale, y = mc.f_91067_.y / scale;
		InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
		for (boolean down : press && release ? new boolean[] {true, false} : new boolean[] {press}) {
			String what = down ? "press" : "release";
			Mouse.button(button, down);
			held = down ? button : -1;
			Screen screen = mc.f_91080_;
			if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE))) {
				say(what + ": taken by the client");
			} else if (screen != null) {
				screen.m_94757_(x, y);
				if (down ? screen.m_6375_(x, y, button) : screen.m_6348_(x, y, button)) say(what + ": taken by the screen");
			} else {
				KeyMapping.m_90837_(key, down);
				if (down) KeyMapping.m_90835_(key);
			}
		}
	}

	/** The camera's angles: the local player's, turned round when the view looks at it from the front. */
	private float[] angles() {
		boolean front = mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT;
		return new float[] {local.m_146908_() + (front ? 180 : 0), front ? -local.m_146909_() : local.m_146909_()};
	}

	/** The camera at the view's angles: at the local player's eyes, else four blocks back from them along the look. */
	private void view(Camera camera, float yaw, float pitch) {
		double back = mc.f_91066_.m_92176_().m_90612_() ? 0 : 4, y = Math.toRadians(yaw), x = Math.toRadians(pitch);
		camera.setup(local, local.m_146892_().m_82520_(Math.sin(y) * Math.cos(x) * back, Math.sin(x) * back, -Math.cos(y) * Math.cos(x) * back), yaw, pitch);
	}

	/** What the local player looks at, as the game picks it: the first block its look meets within survival reach. */
	private void pick() {
		Vec3 eye = local.m_146892_(), far = eye.m_82549_(local.m_20252_(mc.partialTick).m_82490_(4.5));
		mc.f_91077_ = clientLevel.m_45547_(new ClipContext(eye, far, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, local));
	}

	/**
	 * One frame as the game draws it, on the stand-in's renderer (which draws nothing): the render tick's start, the view (its
	 * angles and field of view offered to the mod; the player's eyes, or behind or before it in third person), the level's
	 * stages with the blocks, the entities and the block entity renderers, the outline of the block looked at, the particles
	 * and the hands (in first person) between them, the HUD's layers in order, the open screen over them, the render tick's
	 * end. When asked, prints the players drawn with their arms' poses and their arms' and head's rotations, the hands the mod
	 * took, the block entities drawn, the tinted blocks' colours, the vertices by render type, the HUD's text, the text drawn
	 * off screen and the text drawn in the world; returns the screen's drawing.
	 */
	private GuiGraphics frame(boolean print) {
		float pt = mc.partialTick;
		Map<String, Long> before = new HashMap<>(BufferBuilder.VERTICES);
		Font.DRAWN.clear();
		mc.m_91289_().m_110937_().tinted.clear();
		GuiGraphics.OFF_SCREEN.clear();
		RenderSystem.replayQueue();
		MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, pt));
		pick();
		Camera camera = mc.f_91063_.m_109153_();
		float[] view = angles();
		view(camera, view[0], view[1]);
		ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, pt, view[0], view[1], 0);
		MinecraftForge.EVENT_BUS.post(angles);
		view(camera, angles.getYaw(), angles.getPitch());
		ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(camera, pt, mc.f_91066_.m_231837_().m_231551_(), true);
		MinecraftForge.EVENT_BUS.post(fov);
		Window window = mc.m_91268_();
		Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(fov.getFOV()), window.m_85441_() / (float) window.m_85442_(), 0.05f, 1024);
		RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
		// The view turns the world (relative to the camera) so that the look runs along -z.
		PoseStack pose = new PoseStack();
		pose.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(angles.getPitch())).rotateY((float) Math.toRadians(angles.getYaw() + 180)));
		Frustum frustum = new Frustum();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, pose, projection, pt, camera, frustum));
		blocks(pose, buffers, camera.m_90583_());
		entities(pose, buffers, camera.m_90583_(), pt, print);
		int drawn = blockEntities(pose, buffers, camera.m_90583_(), pt);
		if (mc.f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK)
			MinecraftForge.EVENT_BUS.post(new RenderHighlightEvent.Block(camera, hit, pose, buffers));
		buffers.m_109911_();
		MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, projection, pt, camera, frustum));
		mc.f_91061_.render(camera, pt);
		MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, projection, pt, camera, frustum));
		if (mc.f_91066_.m_92176_().m_90612_())
			for (InteractionHand hand : InteractionHand.values()) {
				boolean left = (hand == MAIN) == (local.m_5737_() == HumanoidArm.LEFT);
				if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, 0, local.m_21120_(hand)))) {
					if (print) say("hand " + hand.name().toLowerCase(Locale.ROOT) + ": taken by the mod");
				} else {
					mc.f_91063_.f_109055_.renderItem(local, local.m_21120_(hand), left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
							: ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, left, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
				}
			}
		buffers.m_109911_();
		GuiGraphics hud = new GuiGraphics(mc, buffers), shown = new GuiGraphics(mc, buffers);
		MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre());
		for (NamedGuiOverlay o : ModLoader.overlays.overlays)
			if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(o)))
				o.overlay().render((ForgeGui) mc.f_91065_, hud, pt, window.m_85445_(), window.m_85446_());
		double scale = window.m_85449_();
		if (mc.f_91080_ != null) mc.f_91080_.m_88315_(shown, (int) (mc.f_91067_.x / scale), (int) (mc.f_91067_.y / scale), pt);
		buffers.m_109911_();
		MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, pt));
		if (print) {
			StringBuilder v = new StringBuilder();
			new TreeMap<>(BufferBuilder.VERTICES).forEach((type, n) -> {
				if (n > before.getOrDefault(type, 0L)) v.append(", ").append(type).append(' ').append(n - before.getOrDefault(type, 0L));
			});
			say("frame: " + drawn + " block entities drawn" + (v.length() > 0 ? "; vertices " + v.substring(2) : ""));
			for (GuiGraphics.Text t : hud.texts) say("hud " + t.x() + "," + t.y() + " " + t.text());
			for (GuiGraphics.Text t : GuiGraphics.OFF_SCREEN) say("off screen " + t.x() + "," + t.y() + " " + t.text());
			for (String t : Font.DRAWN) say("in the world: " + t);
			mc.m_91289_().m_110937_().tinted.forEach((p, colour) -> say("colour of " + clientLevel.m_8055_(p).m_60734_() + " at " + p.m_123344_()
					+ ": #" + String.format("%06x", colour & 0xffffff)));
		}
		return shown;
	}

	/** A model part's rotation about x, y and z, in whole degrees. */
	private static String turned(ModelPart part) {
		return " (" + Math.round(Math.toDegrees(part.f_104203_)) + ", " + Math.round(Math.toDegrees(part.f_104204_)) + ", " + Math.round(Math.toDegrees(part.f_104205_)) + ")";
	}

	/** Whether a place is within the render distance of the camera. */
	private boolean near(Vec3 at, Vec3 camera) {
		return at.m_82554_(camera) <= mc.f_91066_.m_193772_() * 16;
	}

	/** The blocks near enough that the game draws from their models (not by a renderer), tinted by their colours. */
	private void blocks(PoseStack pose, MultiBufferSource buffers, Vec3 camera) {
		BlockRenderDispatcher blocks = mc.m_91289_();
		clientLevel.blockStates().forEach((p, state) -> {
			if (state.m_60734_().m_7514_(state) != RenderShape.MODEL || !near(Vec3.m_82512_(p), camera)) return;
			BakedModel model = blocks.m_110910_(state);
			long seed = state.m_60726_(p);
			pose.m_85836_();
			pose.m_85837_(p.m_123341_() - camera.f_82479_, p.m_123342_() - camera.f_82480_, p.m_123343_() - camera.f_82481_);
			for (RenderType type : model.getRenderTypes(state, RandomSource.m_216335_(seed), ModelData.EMPTY))
				blocks.m_110937_().tesselateBlock(clientLevel, model, state, p, pose, buffers.m_6299_(type), true, RandomSource.m_216327_(), seed,
						OverlayTexture.f_118083_, ModelData.EMPTY, type);
			pose.m_85849_();
		});
	}

	/**
	 * The entities near enough: the players of the client's level (the local one when the view is not its eyes') by their
	 * renderers, with their arms' poses printed when asked, and what lies dropped on the ground.
	 */
	private void entities(PoseStack pose, MultiBufferSource buffers, Vec3 camera, float pt, boolean print) {
		for (Entity e : List.copyOf(clientLevel.entities())) {
			if (!(e instanceof AbstractClientPlayer p) || p == local && mc.f_91066_.m_92176_().m_90612_() || !near(p.m_20182_(), camera)) continue;
			EntityRenderer<? super AbstractClientPlayer> renderer = mc.m_91290_().m_114382_(p);
			pose.m_85836_();
			pose.m_85837_(p.m_20185_() - camera.f_82479_, p.m_20186_() - camera.f_82480_, p.m_20189_() - camera.f_82481_);
			renderer.render(p, pt, pose, buffers, LightTexture.FULL_BRIGHT);
			pose.m_85849_();
			if (print && renderer instanceof PlayerRenderer r)
				say("player " + p.m_36316_().getName() + ": right arm " + r.m_7200_().f_102816_ + turned(r.m_7200_().f_102811_) + ", left arm "
						+ r.m_7200_().f_102815_ + turned(r.m_7200_().f_102812_) + ", head" + turned(r.m_7200_().f_102808_));
		}
		for (Level.DroppedItem d : onGround) {
			if (!near(new Vec3(d.x(), d.y(), d.z()), camera)) continue;
			pose.m_85836_();
			pose.m_85837_(d.x() - camera.f_82479_, d.y() - camera.f_82480_, d.z() - camera.f_82481_);
			mc.m_91291_().renderStatic(null, d.stack(), ItemDisplayContext.GROUND, false, pose, buffers, clientLevel, LightTexture.FULL_BRIGHT,
					OverlayTexture.f_118083_, 0);
			pose.m_85849_();
		}
	}

	/** The client level's block entities that have a renderer and are near enough, each drawn at its place from the camera. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private int blockEntities(PoseStack pose, MultiBufferSource buffers, Vec3 camera, float pt) {
		int drawn = 0;
		for (BlockEntity be : clientLevel.blockEntities()) {
			BlockEntityRenderer renderer = ModLoader.blockEntityRenderers.get(be.getType());
			if (renderer == null || !renderer.m_142756_(be, camera)) continue;
			BlockPos p = be.m_58899_();
			pose.m_85836_();
			pose.m_85837_(p.m_123341_() - camera.f_82479_, p.m_123342_() - camera.f_82480_, p.m_123343_() - camera.f_82481_);
			renderer.m_6922_(be, pt, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.f_118083_);
			pose.m_85849_();
			drawn++;
		}
		return drawn;
	}

	private void command(ServerPlayer p, String line) {
		CommandSourceStack source = new CommandSourceStack(p, server, p.permissionLevel);
		try {
			commands.execute(line, source);
		} catch (CommandSyntaxException e) {
			source.m_81352_(Component.m_237113_(e.getMessage()));
		}
		for (Component c : source.successes) say(who(p) + "answer: " + c.getString());
		for (Component c : source.failures) say(who(p) + "failure: " + c.getString());
	}

	/**
	 * The items named, each taken once from the player's inventory, laid in a crafting grid (3 by 3, row by row): the first of
	 * the data packs' recipes that matches makes the result, which goes to the inventory as the ingredients are spent.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void craft(ServerPlayer p, String[] w) {
		Inventory inventory = p.m_150109_();
		int[] used = new int[inventory.m_6643_()];
		ItemStack[] grid = new ItemStack[9];
		Arrays.fill(grid, ItemStack.f_41583_);
		for (int i = 1; i < w.length; i++) {
			Item item = item(w[i]);
			int s = 0;
			while (s < used.length && (inventory.m_8020_(s).m_41720_() != item || inventory.m_8020_(s).m_41613_() <= used[s])) s++;
			if (s == used.length) throw new IllegalArgumentException("No " + w[i] + " left in the inventory");
			used[s]++;
			grid[i - 1] = inventory.m_8020_(s).m_255036_(1);
		}
		CraftingContainer container = new CraftingContainer() {
			@Override
			public int m_6643_() { return grid.length; }

			@Override
			public ItemStack m_8020_(int slot) { return grid[slot]; }
		};
		for (Recipe recipe : Data.recipes()) {
			if (!recipe.m_5818_(container, level)) continue;
			ItemStack made = recipe.m_5874_(container, null);
			say("craft: " + made + looks(made));
			for (int s = 0; s < used.length; s++) inventory.m_8020_(s).m_41774_(used[s]);
			if (!inventory.m_36054_(made)) p.m_36176_(made, false);
			return;
		}
		say("craft: no recipe");
	}

	/** Places the block's item as the player would from its hand, the stack in hand kept aside meanwhile. */
	private void place(ServerPlayer p, Item item, BlockPos pos, Direction facing) {
		BlockHitResult hit = hitOn(p, pos);
		if (facing != null) {
			float yaw = switch (facing) { case NORTH -> 0; case EAST -> 90; case SOUTH -> 180; case WEST -> 270; default -> p.m_146908_(); };
			turn(p, yaw, facing.m_122434_().m_122479_() ? 0 : p.m_146909_());
			hit = new BlockHitResult(Vec3.m_82512_(pos), facing, pos, false);
		}
		int slot = p.m_150109_().f_35977_;
		ItemStack kept = p.m_150109_().m_8020_(slot);
		p.m_150109_().setItem(slot, new ItemStack(item));
		if (p == player) local.m_150109_().setItem(slot, new ItemStack(item));
		try {
			use(p, hit);
		} finally {
			p.m_150109_().setItem(slot, kept);
			if (p == player) local.m_150109_().setItem(slot, kept.m_41777_());
		}
	}

	/**
	 * A right click with the main hand, as Minecraft does it: the client's input event (the mod may take the click), then
	 * on a block its use or else the item's useOn, and, when that did not act, the item's use; the client's half of each
	 * first, then the server's (a second player has the server's alone).
	 */
	private void use(ServerPlayer p, BlockHitResult hit) {
		if (p == player) {
			mc.f_91077_ = hit;
			if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(mc.f_91066_.f_92095_, MAIN))) {
				say("use: taken by the client");
				return;
			}
		}
		if (hit.m_6662_() == HitResult.Type.BLOCK) {
			InteractionResult r = p == player ? ServerPlayerGameMode.useItemOn(local, mc.f_91072_.mode, clientLevel, local.m_21205_(), MAIN, hit) : null;
			InteractionResult s = ServerPlayerGameMode.useItemOn(p, p.f_8941_.m_9290_(), level, p.m_21205_(), MAIN, hit);
			level.updated.add(hit.m_82425_());
			level.updated.add(hit.m_82425_().m_121945_(hit.m_82434_()));
			if ((r != null ? r : s).consumesAction()) return;
		}
		if (p == player) ServerPlayerGameMode.useItem(local, mc.f_91072_.mode, clientLevel, local.m_21205_(), MAIN);
		ServerPlayerGameMode.useItem(p, p.f_8941_.m_9290_(), level, p.m_21205_(), MAIN);
	}

	private void breakBlock(ServerPlayer p, BlockPos pos) {
		BlockHitResult hit = hitOn(p, pos);
		if (p == player) {
			mc.f_91077_ = hit;
			if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(mc.f_91066_.f_92096_, MAIN))) {
				say("break: taken by the client");
				return;
			}
		}
		destroy(p, pos);
	}

	/** A block broken by a player: on the client (the local player's) its break effects and air, then on the server. */
	private void destroy(ServerPlayer p, BlockPos pos) {
		if (p == player) {
			BlockState state = clientLevel.m_8055_(pos);
			if (!state.m_60795_()) {
				state.m_60734_().m_5707_(clientLevel, pos, state, local);
				mc.f_91061_.destroy(clientLevel, pos, state);
				clientLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
			}
		}
		p.f_8941_.destroyBlock(pos);
		level.updated.add(pos);
	}

	/**
	 * What a use line aims at: the block's point given (else its centre) that the player turns to, unless its look already
	 * meets the block within reach; on air, a miss, as the game reports one.
	 */
	private BlockHitResult aim(ServerPlayer p, String[] w) {
		BlockPos pos = pos(w, 1);
		Vec3 eye = p.m_146892_(), at = w.length > 6 ? vec(w, 4) : Vec3.m_82512_(pos), d = at.m_82546_(eye);
		if (level.m_8055_(pos).m_60795_()) {
			look(p, at);
			return BlockHitResult.m_82426_(at, Direction.against(d.f_82479_, d.f_82480_, d.f_82481_), pos);
		}
		BlockHitResult looked = level.m_45547_(new ClipContext(eye, eye.m_82549_(p.m_20252_(1).m_82490_(4.5)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
		return w.length <= 6 && looked.m_6662_() == HitResult.Type.BLOCK && looked.m_82425_().equals(pos) ? looked : hitOn(p, pos, at);
	}

	/** The player turns to the block's centre. */
	private BlockHitResult hitOn(ServerPlayer p, BlockPos pos) {
		return hitOn(p, pos, Vec3.m_82512_(pos));
	}

	/** The player turns to a point of the block; the hit is where its look meets the block, or the block's face nearest its eye. */
	private BlockHitResult hitOn(ServerPlayer p, BlockPos pos, Vec3 at) {
		Vec3 eye = p.m_146892_();
		look(p, at);
		Vec3 far = eye.m_82549_(at.m_82546_(eye).m_82490_(1.5));
		BlockHitResult hit = level.m_45547_(new ClipContext(eye, far, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
		if (hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos)) return hit;
		Vec3 d = at.m_82546_(eye);
		return new BlockHitResult(at, Direction.against(d.f_82479_, d.f_82480_, d.f_82481_), pos, false);
	}

	private void look(ServerPlayer p, Vec3 at) {
		Vec3 d = at.m_82546_(p.m_146892_());
		double flat = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
		turn(p, (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)), (float) -Math.toDegrees(Math.atan2(d.f_82480_, flat)));
	}

	private void turn(ServerPlayer p, float yaw, float pitch) {
		for (Player q : p == player ? List.<Player>of(p, local) : List.<Player>of(p)) {
			q.m_146922_(yaw);
			q.m_146926_(pitch);
			q.f_19859_ = yaw;
			q.f_19860_ = pitch;
		}
	}

	/**
	 * Game ticks: the server's (tick events around the level's tick), then the client's (tasks, camera, tick events around the
	 * open screen's tick, what the player looks at, the keys, the hands, the level with its block entities, particles and
	 * sounds).
	 */
	private void tick(int n) {
		for (int i = 0; i < n; i++) {
			MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
			server.tick();
			MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
			runServerTasks();
			sync();
			mc.runTasks();
			float[] view = angles();
			view(mc.f_91063_.m_109153_(), view[0], view[1]);
			MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
			if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
			pick();
			keys();
			mc.f_91063_.f_109055_.tick();
			clientLevel.tick();
			mc.f_91061_.tick();
			mc.m_91106_().tick();
			MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
		}
	}

	/**
	 * The client tick's keys, as the game reads them: each press of the change of perspective goes to the next view; attack
	 * pressed or held on the block looked at mines it.
	 */
	private void keys() {
		while (mc.f_91066_.keyTogglePerspective.m_90859_()) {
			CameraType[] views = CameraType.values();
			mc.f_91066_.m_92157_(views[(mc.f_91066_.m_92176_().ordinal() + 1) % views.length]);
		}
		KeyMapping attack = mc.f_91066_.f_92096_;
		boolean pressed = false;
		while (attack.m_90859_()) pressed = true;
		BlockHitResult hit = mc.f_91080_ == null && (pressed || attack.m_90857_()) && mc.f_91077_ instanceof BlockHitResult b
				&& b.m_6662_() == HitResult.Type.BLOCK ? b : null;
		if (hit == null || !hit.m_82425_().equals(mining)) stopMining();
		if (hit != null) mine(hit);
		if (!attack.m_90857_()) stopMining();
	}

	/** The local player breaks no block: its crack goes. */
	private void stopMining() {
		mc.f_91060_.f_109408_.remove(local.m_19879_());
		mining = null;
		mined = 0;
	}

	/**
	 * One tick of attack on a block, as the game mines by hand: the attack's input event when it starts (the mod may take it),
	 * the block's hit effects and the arm's swing, the breaking's progress (1 / 30 of the hand's speed over the block's
	 * hardness a tick) shown as a crack stage, 0 to 9, and at its end the break.
	 */
	private void mine(BlockHitResult hit) {
		BlockPos pos = hit.m_82425_();
		if (mining == null && MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(mc.f_91066_.f_92096_, MAIN))) {
			say("attack: taken by the client");
			return;
		}
		mining = pos;
		BlockState state = clientLevel.m_8055_(pos);
		mc.f_91061_.hit(clientLevel, hit, state);
		local.m_6674_(MAIN);
		float hardness = state.m_60734_().destroyTime();
		mined += hardness <= 0 ? 1 : 1 / hardness / 30;
		if (mined < 1) {
			mc.f_91060_.f_109408_.put(local.m_19879_(), new BlockDestructionProgress(local.m_19879_(), pos, Math.min(9, (int) (mined * 10))));
			return;
		}
		stopMining();
		destroy(player, pos);
	}

	/**
	 * A second player, on the server alone: it logs in and it and the others start seeing each other; the client's level gets
	 * its copy, as the game adds a player that comes in sight.
	 */
	private void join(String name) {
		ServerPlayer p = new ServerPlayer(server, level, profile(name));
		server.m_6846_().add(p);
		others.put(name, p);
		AbstractClientPlayer seen = new AbstractClientPlayer(clientLevel, p.m_20183_(), p.m_146908_(), p.m_36316_()) {
		};
		seen.setId(p.m_19879_());
		clientLevel.addEntity(seen);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		for (ServerPlayer q : server.m_6846_().m_11314_()) {
			if (q == p) continue;
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(q, p));
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, q));
		}
	}

	private void save() {
		World.save(level, server.m_129843_(LevelResource.f_78182_));
		server.saveAll();
		say("saved");
	}

	/** Leaves the world: the client logs out, the players leave, the world is saved, the levels unload, the server stops. */
	private void quit() {
		stopped = true;
		MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
		unload(clientLevel);
		mc.f_91073_ = null;
		mc.f_91074_ = null;
		mc.m_91152_(null);
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
			server.m_6846_().remove(p);
		}
		SimpleChannel.transport = null;
		save();
		unload(level);
		MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
		ServerLifecycleHooks.currentServer = null;
		say("stopped");
	}

	private static void unload(Level l) {
		for (BlockEntity be : l.blockEntities()) be.onChunkUnloaded();
		MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(l));
	}

	/** Packets each way until both sides are quiet, then what came of the line. */
	private void pump() {
		for (int round = 0; round < 1000; round++) {
			sync();
			guarded(mc::runTasks);
			if (serverTasks.isEmpty()) break;
			runServerTasks();
		}
		report();
	}

	private void runServerTasks() {
		for (Runnable r; (r = serverTasks.poll()) != null; ) guarded(r);
	}

	/** As the game's loops do, a task that fails is told and the loop goes on. */
	private void guarded(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException | LinkageError e) {
			error(e);
		}
	}

	private void error(Throwable e) {
		say("error: " + e);
		e.printStackTrace();
	}

	/**
	 * Sends the client what changed on the server: blocks and their block entity data, the other players' places, looks and
	 * hands, and the local player's inventory.
	 */
	private void sync() {
		for (BlockPos pos : List.copyOf(level.updated)) {
			BlockState state = level.m_8055_(pos);
			if (sent.getOrDefault(pos, Blocks.f_50016_.m_49966_()) != state)
				say("block " + pos.m_123344_() + ": " + state);
			sent.put(pos, state);
			if (clientLevel.m_8055_(pos) != state) clientLevel.m_7731_(pos, state, 18);
			BlockEntity be = level.m_7702_(pos), mine = clientLevel.m_7702_(pos);
			if (be != null && mine != null && be.m_58483_() instanceof ClientboundBlockEntityDataPacket data) mine.m_142466_(data.getTag());
		}
		level.updated.clear();
		clientLevel.updated.clear();
		for (ServerPlayer q : others.values()) {
			if (!(clientLevel.m_6815_(q.m_19879_()) instanceof Player seen)) continue;
			seen.m_6034_(q.m_20185_(), q.m_20186_(), q.m_20189_());
			seen.m_146922_(q.m_146908_());
			seen.m_146926_(q.m_146909_());
			for (InteractionHand hand : InteractionHand.values()) seen.setItemInHand(hand, q.m_21120_(hand).m_41777_());
			seen.setShiftKeyDown(q.m_6144_());
		}
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			ItemStack s = player.m_150109_().m_8020_(i);
			ItemStack mine = local.m_150109_().m_8020_(i);
			if (s.m_41619_() && mine.m_41619_() || s.m_41739_(new CompoundTag()).equals(mine.m_41739_(new CompoundTag()))) continue;
			local.m_150109_().setItem(i, s.m_41777_());
			say("slot " + i + ": " + s);
		}
	}

	/** Prints and clears what reached the players: messages, the action bar, sounds, drops and the screen shown. */
	private void report() {
		for (ServerPlayer p : server.m_6846_().m_11314_()) messages(p);
		messages(local);
		if (mc.f_91065_.overlayMessage != null) say("action bar: " + mc.f_91065_.overlayMessage.getString());
		mc.f_91065_.overlayMessage = null;
		for (Level.PlayedSound s : level.sounds)
			if (s.except() != player) say(String.format("sound %s at %.1f %.1f %.1f", s.sound().getLocation(), s.x(), s.y(), s.z()));
		for (Level.PlayedSound s : clientLevel.sounds)
			if (s.except() == local) say(String.format("sound %s at %.1f %.1f %.1f", s.sound().getLocation(), s.x(), s.y(), s.z()));
		mc.m_91106_().played.forEach(s -> say("sound " + s.m_7904_() + " (client)"));
		mc.m_91106_().stopped.forEach(s -> say("sound stopped " + s.m_7904_()));
		for (Level.DroppedItem d : level.drops) {
			say(String.format("drop %s at %.1f %.1f %.1f", d.stack(), d.x(), d.y(), d.z()));
			onGround.add(d);
		}
		for (Level l : List.of(level, clientLevel)) {
			l.sounds.clear();
			l.drops.clear();
		}
		mc.m_91106_().played.clear();
		mc.m_91106_().stopped.clear();
		if (mc.f_91080_ != shownScreen) say("screen: " + (mc.f_91080_ == null ? "closed" : mc.f_91080_.getClass().getName()));
		shownScreen = mc.f_91080_;
	}

	private void messages(Player p) {
		for (Player.Message m : p.messages) say(who(p) + (m.actionBar() ? "action bar: " : "chat: ") + m.text().getString());
		p.messages.clear();
	}

	private String who(Player p) {
		return p == player || p == local ? "" : "[" + p.m_36316_().getName() + "] ";
	}

	private static GameProfile profile(String name) {
		return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
	}

	/** An item by id; without a namespace, the mod's, else Minecraft's. */
	private static Item item(String id) {
		for (String ns : id.contains(":") ? new String[] {""} : new String[] {"braberix:", "minecraft:"}) {
			Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(ns + id));
			if (item != null) return item;
		}
		throw new IllegalArgumentException("No item " + id);
	}

	private static BlockPos pos(String[] w, int at) {
		return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
	}

	private static Vec3 vec(String[] w, int at) {
		return new Vec3(Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
	}

	private static byte[] bytes(FriendlyByteBuf packet) {
		byte[] bytes = new byte[packet.readableBytes()];
		packet.readBytes(bytes);
		return bytes;
	}

	private static FriendlyByteBuf buf(byte[] bytes) {
		return new FriendlyByteBuf().writeBytes(bytes);
	}

	/** The packet's message type, by the message id it starts with. */
	private static String type(SimpleChannel channel, byte[] packet) {
		Class<?> type = channel.typeOf(buf(packet).m_130242_());
		return type == null ? "unknown" : type.getSimpleName();
	}
}
