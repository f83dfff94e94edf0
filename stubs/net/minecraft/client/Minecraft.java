// Stand-in for Minecraft's net.minecraft.client.Minecraft: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client singleton. The host builds it with the game folder, fills the world side (player, level,
 * connection, game mode, hit result) and the renderer parts, which belong to the render stand-in, and
 * on its main loop runs {@link #runTasks()} and sets {@link #partialTick}.
 */
public class Minecraft implements Executor {
	public static final boolean f_91002_ = false;
	private static Minecraft instance;

	public final File f_91069_;
	public final Options f_91066_ = new Options();
	public final Font f_91062_ = new Font();
	public final Gui f_91065_ = new ForgeGui();
	public final MouseHandler f_91067_ = new MouseHandler(this);
	public final KeyboardHandler f_91068_ = new KeyboardHandler();
	@Nullable public LocalPlayer f_91074_;
	@Nullable public ClientLevel f_91073_;
	@Nullable public Screen f_91080_;
	@Nullable public HitResult f_91077_;
	@Nullable public MultiPlayerGameMode f_91072_;
	public GameRenderer f_91063_;
	public LevelRenderer f_91060_;
	public ParticleEngine f_91061_;

	// Set by the host.
	@Nullable public ClientPacketListener connection;
	public TextureManager textureManager;
	public RenderBuffers renderBuffers;
	public RenderTarget mainRenderTarget;
	public ItemRenderer itemRenderer;
	public EntityRenderDispatcher entityRenderDispatcher;
	public BlockRenderDispatcher blockRenderer;
	public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
	public EntityModelSet entityModels;
	public ModelManager modelManager;
	public float partialTick;
	public boolean windowActive = true;

	private final Window window = new Window();
	private final SoundManager soundManager = new SoundManager();
	private final ResourceManager resourceManager = ResourceManager.CLASSPATH;
	private final LanguageManager languageManager = new LanguageManager(f_91066_);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	@Nullable private Entity cameraEntity;

	public Minecraft(File gameDirectory) {
		this.f_91069_ = gameDirectory;
		instance = this;
	}

	public static Minecraft m_91087_() { return instance; }

	/** Runs the tasks queued for the client thread, in order; the host calls it from its main loop. */
	public void runTasks() {
		for (Runnable r; (r = tasks.poll()) != null; ) r.run();
	}

	@Override
	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void m_6937_(Runnable task) {
		tasks.add(task);
	}

	/**
	 * Shows a screen (null closes it). Forge's opening event may refuse it; the screen left is told
	 * it was removed, and the new one is laid out for the window. Opening a screen lets go of every
	 * key mapping; closing it gives them back the state of their keys.
	 */
	public void m_91152_(@Nullable Screen screen) {
		if (screen != null && MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening())) return;
		Screen old = f_91080_;
		if (old != null && screen != old) old.m_7861_();
		f_91080_ = screen;
		if (screen != null) {
			KeyMapping.releaseAll();
			screen.m_6575_(this, window.m_85445_(), window.m_85446_());
		} else KeyMapping.setAll();
	}

	public boolean m_91091_() { return ServerLifecycleHooks.getCurrentServer() != null; }

	public boolean m_91104_() { return m_91091_() && f_91080_ != null && f_91080_.m_7043_(); }

	public boolean m_91302_() { return windowActive; }

	public float getPartialTick() { return partialTick; }

	public float m_91296_() { return partialTick; }

	public Window m_91268_() { return window; }

	public SoundManager m_91106_() { return soundManager; }

	public ResourceManager m_91098_() { return resourceManager; }

	public LanguageManager m_91102_() { return languageManager; }

	public TextureManager m_91097_() { return textureManager; }

	@Nullable
	public ClientPacketListener m_91403_() { return connection; }

	public void m_91118_(@Nullable Entity entity) { cameraEntity = entity; }

	@Nullable
	public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }

	public RenderBuffers m_91269_() { return renderBuffers; }

	public RenderTarget m_91385_() { return mainRenderTarget; }

	public ItemRenderer m_91291_() { return itemRenderer; }

	public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

	public BlockRenderDispatcher m_91289_() { return blockRenderer; }

	public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }

	public EntityModelSet m_167973_() { return entityModels; }

	public ModelManager m_91304_() { return modelManager; }
}
