/*
 * Wires the mod's client side into Forge's two event buses. ModEvents does one-time registration
 * on the mod bus: the block entity renderer, three HUD overlays, item and block tint handlers, and
 * item model properties queued onto the main thread. ForgeEvents reacts to per-frame, per-tick,
 * input and lifecycle events on the game bus, mostly by delegating to static client classes such
 * as MediaManager, ScreenButtons, ZoneRenderer and MaoEstado, which keep their own shared state.
 * Render work is split by stage: zones and ground waves after translucent blocks, frustum and
 * projection capture after the sky. Logout, level unload and shutdown tear that state down in a
 * set order.
 */
package dev.braberix.client;

import dev.braberix.CBRegistry;
import dev.braberix.BrabeRix;
import dev.braberix.block.Pintura;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.files.ClientFiles;
import dev.braberix.client.gui.AimHud;
import dev.braberix.client.gui.player.Mp3Hud;
import dev.braberix.client.gui.player.SettingsScreen;
import dev.braberix.client.gui.player.ZoneEditorScreen;
import dev.braberix.client.mao.Celular3D;
import dev.braberix.client.mao.MaoEstado;
import dev.braberix.client.mao.Pod3D;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.client.render.OndasNoChao;
import dev.braberix.client.render.ScreenRenderer;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.client.render.WorldProjector;
import dev.braberix.client.render.ZoneRenderer;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SOpenPlayer;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ScreenType;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class BrabeRixClient {
    /**
     * The class only holds the nested subscriber classes; the private constructor keeps it from
     * being instantiated.
     */
    private BrabeRixClient() {}

    /**
     * Subscribed on the MOD bus and only for the client dist, so these handlers run during loading
     * and never on a dedicated server.
     */
    @Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
            // ScreenRenderer::new is the factory Forge calls to build a renderer for the SCREEN_BE
            // block entity type.
            e.registerBlockEntityRenderer(CBRegistry.SCREEN_BE.get(), ScreenRenderer::new);
        }

        @SubscribeEvent
        public static void registerOverlays(RegisterGuiOverlaysEvent e) {
            // The buttons are registered below the crosshair and the aim HUD above it, so the
            // crosshair sits between the two layers; the MP3 HUD goes above every overlay. Each
            // lambda drops the gui argument and forwards graphics, partial tick, width and height.
            e.registerBelow(VanillaGuiOverlay.CROSSHAIR.id(), "botoes_tela", (gui, g, pt, w, h) -> ScreenButtons.render(g, pt, w, h));
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "mira", (gui, g, pt, w, h) -> AimHud.render(g, pt, w, h));
            e.registerAboveAll("mp3", (gui, g, pt, w, h) -> Mp3Hud.render(g, pt, w, h));
        }

        /* Pendrive, phone and tablet items: layer 0 takes the item's dye color. */
        @SubscribeEvent
        public static void itemColors(RegisterColorHandlersEvent.Item e) {
            // Only tint index 0 is colored; every other layer gets opaque white, which leaves its
            // texture unchanged.
            e.register((stack, tint) -> {
                if (tint == 0 && stack.m_41720_() instanceof dev.braberix.item.PendriveItem p) {
                    // OR-ing in 0xFF000000 forces full alpha, and the mask keeps only the RGB bits
                    // of m_41121_; for example, 0x12345678 becomes 0xFF345678.
                    return 0xFF000000 | (p.m_41121_(stack) & 0xFFFFFF);
                }
                return 0xFFFFFFFF;
            }, CBRegistry.PENDRIVE.get());
            // The same rule is registered for both PERAFONE and TABLET; a stack whose m_41720_ is
            // not a PhoneItem falls back to white.
            e.register((stack, tint) -> {
                if (tint == 0 && stack.m_41720_() instanceof dev.braberix.item.PhoneItem p) {
                    return 0xFF000000 | (p.m_41121_(stack) & 0xFFFFFF);
                }
                return 0xFFFFFFFF;
            }, CBRegistry.PERAFONE.get(), CBRegistry.TABLET.get());
            /* Painted device items: every layer except the badge (2) takes the paint color. */
            e.register((stack, tint) -> tint < 0 || tint == 2 ? 0xFFFFFFFF
                    : 0xFF000000 | (Pintura.tinta(Pintura.doItem(stack), tint) & 0xFFFFFF),
                    Pintura.blocos());
        }

        /* Painted devices: the tint comes from the color saved in the block entity, -1 when there is none. */
        @SubscribeEvent
        public static void blockColors(RegisterColorHandlersEvent.Block e) {
            e.register((state, level, pos, tint) -> {
                // A negative tint index means the quad is untinted, so white is returned before
                // the level is touched.
                if (tint < 0) {
                    return 0xFFFFFFFF;
                }
                // A null level or pos, or a block entity other than ScreenBlockEntity, falls back
                // to 0xFFFFFFFF. Pintura.tinta then maps the color for each layer, and unlike the
                // item handler, its result is returned without forcing alpha.
                int cor = level != null && pos != null && level.m_7702_(pos) instanceof ScreenBlockEntity be ? be.cor() : 0xFFFFFFFF;
                return Pintura.tinta(cor, tint);
            }, Pintura.blocos());
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent e) {
            ClientChannels.init(); /* hook: the data layer resolves channels out of the client */
            // ItemProperties registration goes through enqueueWork, so it runs on the main thread
            // after parallel setup rather than on a setup worker thread.
            e.enqueueWork(() -> {
                // Both tape items get the same two predicates: gravada is 1 once
                // TapeItem.isRecorded holds, and nomeada is 1 when the title is not blank. Item
                // models can switch on these values.
                for (net.minecraft.world.item.Item fita : new net.minecraft.world.item.Item[]{
                        CBRegistry.TAPE_VHS.get(), CBRegistry.TAPE_CASSETTE.get()}) {
                    net.minecraft.client.renderer.item.ItemProperties.register(fita,
                            BrabeRix.id("gravada"),
                            (stack, level, entity, seed) ->
                                    dev.braberix.item.TapeItem.isRecorded(stack) ? 1.0F : 0.0F);
                    net.minecraft.client.renderer.item.ItemProperties.register(fita,
                            BrabeRix.id("nomeada"),
                            (stack, level, entity, seed) ->
                                    dev.braberix.item.TapeItem.title(stack).isBlank() ? 0.0F : 1.0F);
                }
                // tocando depends on client MP3 state synced from the server, so it stays 0 until
                // the local player's state has arrived. preto reads only the stack.
                net.minecraft.client.renderer.item.ItemProperties.register(CBRegistry.MP3.get(),
                        BrabeRix.id("tocando"),
                        (stack, level, entity, seed) ->
                                dev.braberix.client.ClientMp3s.playing(stack) ? 1.0F : 0.0F);
                net.minecraft.client.renderer.item.ItemProperties.register(CBRegistry.MP3.get(),
                        BrabeRix.id("preto"),
                        (stack, level, entity, seed) ->
                                dev.braberix.item.Mp3Item.preto(stack) ? 1.0F : 0.0F);
                // tela passes the holding entity along with the stack to PhoneItem.screenOn, and
                // entity can be null there.
                for (net.minecraft.world.item.Item aparelho : new net.minecraft.world.item.Item[]{
                        CBRegistry.PERAFONE.get(), CBRegistry.TABLET.get()}) {
                    net.minecraft.client.renderer.item.ItemProperties.register(aparelho,
                            BrabeRix.id("tela"),
                            (stack, level, entity, seed) ->
                                    dev.braberix.item.PhoneItem.screenOn(stack, entity) ? 1.0F : 0.0F);
                }
                // aceso never looks at the stack. It reads one global value from
                // MaoPrimeiraPessoa.acendendo(), so every held projector, speaker, radio or CRT
                // item shows the same state at once: 1 gives 1, 2 gives 0.5, anything else gives
                // 0, and a null entity always gives 0.
                for (ScreenType t : new ScreenType[]{ScreenType.PROJETOR, ScreenType.CAIXA_SOM, ScreenType.RADIO, ScreenType.TV_CRT}) {
                    net.minecraft.client.renderer.item.ItemProperties.register(CBRegistry.block(t).m_5456_(), BrabeRix.id("aceso"),
                            (stack, level, entity, seed) -> {
                                /* Aceso enquanto a mão em 1ª pessoa está ligando o aparelho. */
                                return entity == null ? 0f
                                        : switch (dev.braberix.client.mao.MaoPrimeiraPessoa.acendendo()) {
                                            case 1 -> 1f;
                                            case 2 -> 0.5f;
                                            default -> 0f;
                                        };
                            });
                }
                dev.braberix.client.mao.MaoTerceiraPessoa.pose();
            });
        }
    }

    /**
     * FORGE-bus handlers that run while the game is live, all of them on the client dist only.
     */
    @Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        @SubscribeEvent
        public static void onRenderTick(TickEvent.RenderTickEvent e) {
            // Render ticks fire at START and END of every frame. Only START is handled, so the
            // zone editor and the hand sounds advance once per frame, before rendering.
            if (e.phase != TickEvent.Phase.START) {
                return;
            }
            ZoneEditorScreen.renderTick();
            dev.braberix.client.mao.SonsDaMao.quadro(Minecraft.m_91087_());
        }

        /* Zones and ground waves after translucent blocks; the projection capture after the sky.
         * Both are skipped in the shader shadow pass. */
        @SubscribeEvent
        public static void onRenderStage(RenderLevelStageEvent e) {
            // After drawing, the translucent stage returns, so it never reaches the AFTER_SKY work
            // below.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                if (!dev.braberix.client.render.ShaderCompat.renderingShadowPass()) {
                    ZoneRenderer.render(e);
                    OndasNoChao.render(e);
                }
                return;
            }
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
                return;
            }
            // The frustum is stored even during the shadow pass. The projection capture and the
            // button frame are skipped there.
            ScreenRenderer.setFrustum(e.getFrustum());
            if (!dev.braberix.client.render.ShaderCompat.renderingShadowPass()) {
                // The projection matrix, the current pose matrix and the camera position are
                // captured together. ScreenButtons.frame runs after that capture, inside the same
                // stage callback.
                WorldProjector.capture(e.getProjectionMatrix(), e.getPoseStack().m_85850_().m_252922_(),
                        e.getCamera().m_90583_());
                ScreenButtons.frame(Minecraft.m_91087_(), e.getPartialTick());
            }
        }

        @SubscribeEvent
        public static void onMovementInput(MovementInputUpdateEvent e) {
            // All three receive the same input object in this order, so a later handler sees any
            // edits made by an earlier one.
            SettingsScreen.andar(e.getInput());
            Celular3D.andar(e.getInput());
            Pod3D.andar(e.getInput());
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent e) {
            // Only the END phase runs, so each update below happens once per client tick, in the
            // listed order, starting with MediaManager.
            if (e.phase != TickEvent.Phase.END) {
                return;
            }
            MediaManager.clientTick();
            AimHud.tick();
            Mp3Keys.tick(Minecraft.m_91087_());
            MaoEstado.tick(Minecraft.m_91087_());
            Mp3Hud.tick();
            ClientFiles.tick();
            UsbMenu.tick();
        }

        /* Use key with the main hand: shift opens the MP3 wheel or the device wheel; with an empty
         * hand, using a device's image opens its player. */
        @SubscribeEvent
        public static void onUse(InputEvent.InteractionKeyMappingTriggered e) {
            // Only use-item presses with the main hand are handled. Attacks, picks and off-hand
            // uses pass through untouched.
            if (!e.isUseItem() || e.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // If f_91074_ or f_91073_ is null, or f_91080_ is set, the key is left to normal
            // handling.
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
                return;
            }
            net.minecraft.world.item.ItemStack held = mc.f_91074_.m_21205_();
            // remoto marks a RemoteItem in the main hand. The remote can reach the device wheel
            // but never opens a player directly.
            boolean remoto = held.m_41720_() instanceof dev.braberix.item.RemoteItem;
            // For the MP3 branch, crouching through m_6144_ or holding the f_92090_ key counts as
            // shift. The branch is also gated by WHEEL_SHIFT_CLICK, with true passed to
            // CBConfig.safe.
            if (dev.braberix.item.Mp3Item.is(held) && (mc.f_91074_.m_6144_() || mc.f_91066_.f_92090_.m_90857_())
                    && dev.braberix.config.CBConfig.safe(
                            dev.braberix.config.CBConfig.WHEEL_SHIFT_CLICK, true)) {
                // The press is canceled even when no screen opens, so an MP3 shift-use never
                // reaches the item's normal use.
                e.setCanceled(true);
                e.setSwingHand(false);
                if (ClientMp3s.mine() == null) {
                    /* The MP3 state has not arrived from the server yet. */
                    mc.f_91074_.m_5661_(Component.m_237115_("braberix.mp3.starting"), true);
                } else if (dev.braberix.client.gui.player.RadialScreen.useHeld()) {
                    mc.m_91152_(new dev.braberix.client.perapod.PodRoda(mc.f_91066_.f_92095_.getKey()));
                }
                return;
            }
            /* Only an empty hand or a remote goes on. */
            if (held.m_41619_() || remoto) {
                // The aim target is looked up once and reused by both the shift wheel branch and
                // the plain-use check below.
                AimTarget.Hit alvo = AimTarget.find(mc);
                boolean shift = mc.f_91074_.m_6144_() || mc.f_91066_.f_92090_.m_90857_();
                // Without shift, or with WHEEL_SHIFT_CLICK off, control falls through to the
                // remote and image-only checks below.
                if (shift && dev.braberix.config.CBConfig.safe(dev.braberix.config.CBConfig.WHEEL_SHIFT_CLICK, true)) {
                    dev.braberix.block.ScreenBlockEntity alvoTela = alvo != null ? alvo.device() : null;
                    boolean porRemoto = false;
                    // The bound target counts only when its dimension matches the current level,
                    // its position is loaded there and it holds a ScreenBlockEntity. A block
                    // entity with a non-null controller() is replaced by that controller.
                    if (alvoTela == null && remoto) {
                        /* No device in sight: fall back to the remote's bound target, if loaded here. */
                        java.util.Optional<net.minecraft.core.GlobalPos> t =
                                dev.braberix.item.RemoteItem.boundTarget(held);
                        if (t.isPresent() && t.get().m_122640_().equals(mc.f_91073_.m_46472_())
                                && mc.f_91073_.m_46749_(t.get().m_122646_())
                                && mc.f_91073_.m_7702_(t.get().m_122646_())
                                        instanceof dev.braberix.block.ScreenBlockEntity be) {
                            alvoTela = be.controller() != null ? be.controller() : be;
                            // porRemoto tells RadialScreen the device came from the remote's
                            // binding rather than from the aim.
                            porRemoto = true;
                        }
                    }
                    if (alvoTela != null) {
                        e.setCanceled(true);
                        e.setSwingHand(false); /* the wheel is not an action: no swing animation */
                        if (dev.braberix.client.gui.player.RadialScreen.useHeld()) {
                            mc.m_91152_(new dev.braberix.client.gui.player.RadialScreen(alvoTela, porRemoto));
                        }
                    }
                    // A shift-use returns here whether or not a wheel opened, so it never goes on
                    // to open a player.
                    return;
                }
                // A remote without shift stops here; only an empty hand reaches the image-only
                // check.
                if (remoto) {
                    return;
                }
                // The player opens only when the aim hits the device's image alone. The device
                // position is sent in C2SOpenPlayer, and the hand swings because this counts as an
                // action.
                if (alvo != null && alvo.onImageOnly()) {
                    e.setCanceled(true);
                    e.setSwingHand(true);
                    CBNetwork.sendToServer(new C2SOpenPlayer(alvo.device().m_58899_()));
                }
            }
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
            // Per-connection client state is cleared here: the zone editor is released first, then
            // hand state, the phone runtime and media, then the synced tables, clock and HUD
            // state. Nothing from one server session is left for the next.
            ZoneEditorScreen.forceRelease();
            MaoEstado.limpar();
            PhoneRuntime.get().onLogout();
            MediaManager.releaseAll();
            ClientFones.limpar();
            ClientClock.reset();
            ClientPolicy.reset();
            ClientFiles.reset();
            UsbMenu.reset();
            ClientChannels.reset();
            ClientMp3s.reset();
            Mp3Hud.reset();
            // Passing null drops the stored frustum until the next AFTER_SKY stage sets one again.
            ScreenRenderer.setFrustum(null);
            WorldProjector.reset();
        }

        /* A client level unloading releases all media. */
        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload e) {
            // Only levels where m_5776_ is true release media; other unloads leave it playing.
            if (e.getLevel().m_5776_()) {
                MediaManager.releaseAll();
            }
        }

        /* On shutdown, release all media and stop VLC. */
        @SubscribeEvent
        public static void onShutdown(GameShuttingDownEvent e) {
            // Media is released before VlcEngine.shutdown, so the sources are freed while the
            // engine is still running.
            MediaManager.releaseAll();
            VlcEngine.shutdown();
        }

        /* F3: state of the media pipeline. */
        @SubscribeEvent
        public static void onDebugText(CustomizeGuiOverlayEvent.DebugText e) {
            // The lines show only when f_92063_ is set and SHOW_DEBUG is on, with false passed to
            // CBConfig.safe.
            if (!Minecraft.m_91087_().f_91066_.f_92063_
                    || !CBConfig.safe(CBConfig.SHOW_DEBUG, false)) {
                return;
            }
            // Any engine state other than READY, FAILED or STARTING is shown as parado.
            String vlc = switch (VlcEngine.state()) {
                case READY -> "VLC " + VlcEngine.version() + " (" + VlcEngine.source() + ")";
                case FAILED -> "VLC: falhou (" + VlcEngine.failure() + ")";
                case STARTING -> "VLC: iniciando...";
                default -> "VLC: parado";
            };
            // The empty entry separates this block from the other lines in the right-hand column.
            e.getRight().add("");
            // For example: "BrabeRix: 3 aparelhos, 2 fontes, vídeos 1/6", where 6 is the default
            // cap.
            e.getRight().add("BrabeRix: " + MediaManager.loadedScreens()
                    + " aparelhos, " + MediaManager.sessions()
                    + " fontes, vídeos " + MediaManager.activeVideos()
                    + "/" + CBConfig.safe(CBConfig.MAX_ACTIVE_VIDEOS, 6));
            e.getRight().add(vlc);
        }
    }
}
