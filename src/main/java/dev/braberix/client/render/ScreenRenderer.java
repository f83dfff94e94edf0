/*
 * Draws a display block each frame: per-type decorations (USB port, radio, tube, speaker box,
 * tablet), then the media content, placed by fit mode and clipped to this block's cell of a
 * multi-block wall, followed by overlay layers such as noise, cover, tube corners, menus, status
 * text, spinner and broken glass. Each overlay is pushed a further multiple of EPS toward the
 * viewer, so the layers stack without z-fighting. The frustum is stored statically by setFrustum
 * and is used only while it is under 100 ms old; otherwise culling is skipped. Status, content
 * texture and both setting sets come from MediaManager.runtime.
 */
package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.block.Controles;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.render.quebra.Imagem;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.item.TapeItem;
import dev.braberix.screen.FitMode;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.WallInfo;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ScreenRenderer implements BlockEntityRenderer<ScreenBlockEntity> {

    /**
     * Solid texture for the colour-only quads (dark background, cover, flash, spinner, tube
     * corners); the vertex colour supplies the actual tint.
     */
    static final ResourceLocation WHITE = BrabeRix.id("textures/misc/branco.png");

    /**
     * Layers multiply this step: background 1x, content 2x, noise and cover 2.5x, corners 3x,
     * flash 3.5x, text 4x, glass 5x; for example 4 * 0.0015 = 0.006 blocks in front of the screen
     * plane.
     */
    static final float EPS = 0.0015F; // afastamento entre camadas para evitar z-fighting

    @Nullable
    private static volatile Frustum frustum;
    /**
     * Capture time of the frustum above, written together with it so currentFrustum can judge its
     * age.
     */
    private static volatile long frustumNanos;

    /**
     * Stamps the capture with System.nanoTime; passing null disables culling until the next
     * capture.
     */
    public static void setFrustum(@Nullable Frustum f) {
        frustum = f;
        frustumNanos = System.nanoTime();
    }

    @Nullable
    private static Frustum currentFrustum() {
        // Reads the volatile field once so the null check and the returned value refer to the same
        // frustum; 100_000_000 ns is 100 ms, and a null result makes every culling test below
        // pass.
        Frustum f = frustum;
        // se a última captura ficou velha ignora o culling
        return f != null && System.nanoTime() - frustumNanos < 100_000_000L ? f : null;
    }

    private final Font font;

    /**
     * Length of the tracking band after a VHS tape goes in; its strength falls linearly from 1 to
     * 0 over this time.
     */
    private static final long TRACKING_MS = 700L;
    /**
     * Window for the play, volume and channel on-screen displays; it is also the cutoff after
     * which fitaTempo reports no tape.
     */
    private static final long OSD_MS = 2600L;

    public ScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        // Kept for drawText, which wraps, measures and draws the status lines with it.
        this.font = ctx.m_173586_();
    }

    @Override
    public boolean m_5932_(ScreenBlockEntity be) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 512; // alcance de renderização em blocos
    }

    @Override
    public boolean m_142756_(ScreenBlockEntity be, Vec3 camera) {
        // A TV counts when the camera is within sixteen times the client option value of the block
        // centre; otherwise the media radius from midiaPerto decides.
        if (be.type() == ScreenType.TV && Vec3.m_82512_(be.m_58899_())
                .m_82509_(camera, Minecraft.m_91087_().f_91066_.m_193772_() * 16)) return true;
        // mídia perto: o BER do mestre pinta o mural inteiro, pode passar do raio padrão
        return midiaPerto(be, camera);
    }

    private static boolean midiaPerto(ScreenBlockEntity be, Vec3 camera) {
        // The radius mixes both setting sets: the screen size comes from the block's own settings
        // and the base distance from the look settings.
        ScreenRuntime rt = MediaManager.runtime(be);
        ScreenSettings s = rt.settings();
        // Worked example: width 4, height 3, not projecting gives 4 + 0 + 2 = 6; a 3x2 wall adds
        // 3, so with renderDistance 32 the test radius is 41 blocks from the block centre.
        double extra = Math.max(s.width, s.height)
                + (be.type().projects() ? s.projectionDistance : 0) + 2;
        WallInfo w = be.wall();
        if (w != null) extra += Math.max(w.cols(), w.rows());
        return Vec3.m_82512_(be.m_58899_())
                .m_82509_(camera, rt.lookSettings().renderDistance + extra);
    }

    @Override
    public void m_6922_(ScreenBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (be.m_58901_()) return;

        ScreenType type = be.type();

        // a TV desenha o corpo sempre; o resto só com a mídia perto
        if (type == ScreenType.TV) {
            // The body is emitted before the media distance check, so a TV far from the camera
            // still shows its cabinet while the screen contents are skipped.
            TvCorpo.render(be, pose, buffers);
            if (!midiaPerto(be, Minecraft.m_91087_().f_91063_.m_109153_().m_90583_())) return;
        }

        // Because this follows TvCorpo.render, the TV body is still emitted during a shadow pass;
        // nothing after this point is.
        if (ShaderCompat.renderingShadowPass()) return; // sombras de shader: nada decorativo

        // A null frustum means every box test below is treated as visible.
        Frustum f = currentFrustum();

        // porta USB, com um bloco de folga no culling
        if (type.acceptsPendrive() && (f == null
                || f.m_113029_(new AABB(be.m_58899_()).m_82400_(1.0)))) {
            UsbPort.render(be, pose, buffers, packedLight, ShaderCompat.emissive());
        }

        if (type == ScreenType.RADIO && (f == null
                || f.m_113029_(new AABB(be.m_58899_()).m_82400_(0.5)))) {
            RadioRenderer.render(be, pose, buffers, packedLight);
        }

        if (type == ScreenType.TV_CRT && (f == null
                || f.m_113029_(new AABB(be.m_58899_()).m_82400_(0.5)))) {
            TuboRenderer.render(be, pose, buffers, packedLight);
        }

        if (type == ScreenType.CAIXA_SOM && (f == null
                || f.m_113029_(new AABB(be.m_58899_()).m_82400_(0.5)))) {
            CaixaRenderer.render(be, pose, buffers, packedLight);
        }

        // Types without a screen stop here, after their decorations.
        if (!type.hasScreen()) return;

        // tela fora do frustum: nada a desenhar
        if (f != null && !f.m_113029_(be.getRenderBoundingBox())) return;

        if (type == ScreenType.SUPORTE) {
            // Tablet presence and the tablet item are read from the controller when there is one,
            // so every cell of a stand follows the same holder; after the tablet is drawn the
            // screen is drawn on top of it.
            ScreenBlockEntity holder = be.controller() != null ? be.controller() : be;
            if (!holder.hasTablet()) return; // sem a peça, parede nua
            renderTablet(be, holder.tape(), pose, buffers, packedLight);
        }

        ScreenRuntime rt = MediaManager.runtime(be);
        rt.markRendered(); // marca a tela como vista neste frame
        ScreenSettings own = rt.settings();
        ScreenSettings look = rt.lookSettings();

        // Rectangle in 1/16-block pixels; null means this type and setting combination has nothing
        // to draw.
        ScreenType.Rect r = ScreenGeometry.drawRect(type, own);
        if (r == null) return;

        // no mural, a posição desta célula
        WallInfo wall = be.controller() != null ? be.wall() : null;
        int col = wall != null ? wall.col() : 0;
        int row = wall != null ? wall.row() : 0;
        int cols = wall != null ? wall.cols() : 1;
        int rows = wall != null ? wall.rows() : 1;

        boolean fromBack = type.projects(); // projeção: vista por trás
        boolean emissive = ShaderCompat.emissive();

        // normal "para cima" no espaço da vista, antes de orientar o bloco
        Vector3f up = pose.m_85850_().m_252943_()
                .transform(new Vector3f(0, 1, 0)).normalize();

        // Paired with the pop at the end of the method; orient, scale, rotation and tilt all live
        // inside this push.
        pose.m_85836_();
        orient(pose, be.facing());
        // escala a partir da base do bloco
        float esc = ScreenGeometry.escala(type, own);
        // Scaling about the bottom centre (0.5, 0, 0.5) keeps the screen standing on the block
        // base; values within 0.0001 of 1 skip the three calls.
        if (Math.abs(esc - 1f) > 0.0001f) {
            pose.m_85837_(0.5, 0.0, 0.5);
            pose.m_85841_(esc, esc, esc);
            pose.m_85837_(-0.5, 0.0, -0.5);
        }

        // LED de espera das TVs
        if (type.isTv()) LedEspera.render(be, pose, buffers, up, emissive);

        // Pixels to block units: a rect from 2 to 14 becomes 0.125 to 0.875.
        float x0 = r.x0() / 16f, x1 = r.x1() / 16f;
        float y0 = r.y0() / 16f, y1 = r.y1() / 16f;
        // Projecting types sit 0.01 further along z.
        float z = r.z() / 16f + (fromBack ? 0.01f : 0f);
        float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;

        // Rotation spins the screen about its own centre on the Z axis, and only on a lone screen,
        // since each wall cell must keep its place in the shared image.
        if (own.rotation != 0 && wall == null) {
            pose.m_252880_(cx, cy, z);
            // do lado de trás o eixo da tela entra virado: o sentido do giro precisa acompanhar
            pose.m_252781_(Axis.f_252403_.m_252977_(fromBack ? -own.rotation : own.rotation));
            pose.m_252880_(-cx, -cy, -z);
        }

        tilt(pose, type);

        // Captured after every transform; the quads below use this matrix, while drawText, UsbMenu
        // and the OSDs take the pose itself.
        Matrix4f m = pose.m_85850_().m_252922_();
        // Sign of the layer offset: each overlay sits at z + dir * EPS * k, negative z when seen
        // from the front and positive when seen from behind.
        float dir = fromBack ? 1f : -1f;

        boolean tv = type.kind == ScreenType.Kind.FIXED;
        boolean framed = type == ScreenType.QUADRO && look.showFrame;

        ScreenRuntime.Status st = rt.status();
        // Opacity 0..1 mapped to 0..255; 0.5 gives Math.round(127.5) = 128.
        int alpha = Math.round(look.opacity * 255);
        float[] q;

        // All timed effects share the single agora timestamp so they stay in step within a frame;
        // vq, vp and quebra stay null when the type or state does not use them.
        VidaQuadro.Estado vq = type == ScreenType.QUADRO ? VidaQuadro.update(be) : null;
        long agora = System.currentTimeMillis();
        VidaPera.Estado vp = type.peraScreen() ? VidaPera.update(be, agora) : null;
        Quebra.Estado quebra = Quebra.de(be, agora);

        // moldura do quadro: aparece mesmo com a tela desligada
        if (framed) QuadroFrame.render(be, pose, buffers, packedLight, r, wall,
                !look.bothSides, vq != null ? VidaQuadro.brilho(vq, agora) : 0f, emissive);

        // fundo escuro atrás do conteúdo
        if ((tv && st != ScreenRuntime.Status.OFF) || framed) {
            // Opaque dark backing (9, 10, 13) for fixed screens that are not OFF and for framed
            // pictures; otherwise a pera screen's glass fades with the alpha from VidaPera.vidro.
            quad(buffers.m_6299_(CBRenderTypes.screen(WHITE, false, emissive)), m, up, fromBack,
                    x0, y0, x1, y1, z + dir * EPS, 0, 0, 1, 1, 9, 10, 13, 255);
        } else if (vp != null && VidaPera.vidro(vp, agora) > 0) {
            // vidro da pera ainda visível
            quad(buffers.m_6299_(CBRenderTypes.screen(WHITE, false, emissive)), m, up, fromBack,
                    x0, y0, x1, y1, z + dir * EPS, 0, 0, 1, 1, 9, 10, 13,
                    VidaPera.vidro(vp, agora));
        }

        // célula local -> coordenadas conforme o lado de onde é vista
        View v = new View(fromBack, col, row);

        // área do mural inteiro, em espaço da vista
        float ax0 = v.x(x1, 0), ax1 = v.x(x0, cols - 1);
        float ay0 = v.y(y1, 0), ay1 = v.y(y0, rows - 1);
        // área desta célula
        float tx0 = v.x(x1, col), tx1 = v.x(x0, col);
        float ty0 = v.y(y1, row), ty1 = v.y(y0, row);
        // Seen from behind, both the wall and the cell take this block's own model x range, so
        // horizontally the content is placed across this block alone while rows still span the
        // wall.
        if (fromBack) { ax0 = v.x(x0, 0); ax1 = v.x(x1, 0); tx0 = ax0; tx1 = ax1; }

        // An OFF screen has no content, which routes the pera fade-out branch and the empty-screen
        // branches below.
        ScreenRuntime.Content content = st == ScreenRuntime.Status.OFF ? null : rt.content();

        // tempo da fita VHS, só no tubo
        long fitaT = type == ScreenType.TV_CRT ? fitaTempo(be) : Long.MIN_VALUE;
        boolean fitaEntrando = fitaT != Long.MIN_VALUE && fitaT < 0; // fita ainda entrando
        if (fitaEntrando) content = null;
        // faixa de tracking logo depois da fita entrar, sumindo com o tempo
        float tracking = fitaT >= 0 && fitaT < TRACKING_MS && st != ScreenRuntime.Status.OFF
                ? 1f - fitaT / (float) TRACKING_MS : 0f;

        // Fade multiplier for the picture: while on, the pera remembers the current content; once
        // OFF, apagando may hand back that content so it keeps showing with a fading brightness.
        float apaga = 1f;
        if (vp != null) {
            if (st != ScreenRuntime.Status.OFF) VidaPera.lembra(vp, content);
            else if ((content = VidaPera.apagando(vp, agora)) != null)
                apaga = VidaPera.brilho(vp, agora);
        }
        if (content != null) {
            // q is in view space; null means the content does not overlap this cell, for example
            // when fit mode leaves bars across it.
            q = place(look.fit, ax0, ay0, ax1, ay1, tx0, ty0, tx1, ty1,
                    content.width(), content.height());
            if (q != null) {
                // Flips mirror the texture window, so u 0.2..0.8 becomes 0.8..0.2.
                float u0 = look.flipX ? 1 - q[4] : q[4], u1 = look.flipX ? 1 - q[6] : q[6];
                float v0 = look.flipY ? 1 - q[5] : q[5], v1 = look.flipY ? 1 - q[7] : q[7];
                // One grey tint for r, g and b: brightness 0.8 with no fade and no damage gives
                // Math.round(204) = 204.
                int b = Math.round(look.brightness * 255 * apaga
                        * (quebra != null ? quebra.brilho(agora) : 1f));
                VertexConsumer vc = buffers.m_6299_(
                        CBRenderTypes.screen(content.texture(), look.smooth, emissive));
                // View x and y are converted back to model space; from the front the view x axis
                // is reversed, so left and right swap to match quad's vertex order.
                float mxL = v.mx(q[0]), mxR = v.mx(q[2]);
                float myT = v.my(q[1]), myB = v.my(q[3]);
                float qx0 = fromBack ? mxL : mxR;
                float qx1 = fromBack ? mxR : mxL;
                if (!fromBack) {
                    // Only the front view is reported to Imagem, with this block's model-space
                    // screen centre.
                    Imagem.vista(be, content.texture(), qx1, qx0, myB, myT, u0, v0, u1, v1,
                            look.brightness * apaga, (x0 + x1) / 2f, (y0 + y1) / 2f);
                }
                if (type == ScreenType.TV_CRT) {
                    // imagem do tubo + faixa de tracking
                    CrtTela.imagem(vc, m, up, fromBack, x0, y0, x1, y1, qx0, myB, qx1, myT,
                            z + dir * EPS * 2f, u0, v0, u1, v1, b, b, b, alpha,
                            distancia(be), tracking, agora);
                    // The tracking band uses the noise texture half an EPS above the picture, and
                    // its strength parameter grows from 0 to 1 as tracking decays.
                    if (tracking > 0f) CrtTela.faixa(
                            buffers.m_6299_(CBRenderTypes.screen(NoiseTexture.get(), false, emissive)),
                            m, up, fromBack, x0, y0, x1, y1, z + dir * EPS * 2.5f,
                            1f - tracking, distancia(be));
                } else {
                    quad(vc, m, up, fromBack, qx0, myB, qx1, myT, z + dir * EPS * 2f,
                            u0, v0, u1, v1, b, b, b, alpha);
                }
                if (look.bothSides) {
                    // The back face is wound for the opposite side half-way behind the plane, with
                    // U mirrored (1 - u1 to 1 - u0) so the image is not reversed when seen from
                    // behind.
                    quad(vc, m, up, !fromBack, qx0, myB, qx1, myT, z - dir * EPS * 2f,
                            1 - u1, v0, 1 - u0, v1, b, b, b, alpha);
                }
            }
        } else if (type == ScreenType.TV_CRT && st != ScreenRuntime.Status.OFF
                && (st == ScreenRuntime.Status.IDLE || st == ScreenRuntime.Status.OFF_AIR
                        || fitaEntrando)) {
            // sem sinal ou fita entrando: chuvisco
            CrtTela.imagem(buffers.m_6299_(CBRenderTypes.screen(NoiseTexture.get(), false, emissive)),
                    m, up, fromBack, x0, y0, x1, y1, x0, y0, x1, y1, z + dir * EPS * 2f,
                    0, 0, 1, 1, 150, 150, 150, 255, distancia(be), 0f, agora);
        }

        // chuvisco por cima ao girar a sintonia
        ScreenBlockEntity crt = type == ScreenType.TV_CRT
                ? (be.controller() != null ? be.controller() : be) : null;
        long dialMs = crt != null ? CrtOsd.desde(crt, Controles.Part.SINTONIA, agora)
                : Long.MAX_VALUE;
        // Overlay static whose alpha CrtOsd.chiado derives from the time since the tuning dial
        // last moved.
        if (st != ScreenRuntime.Status.OFF && CrtOsd.chiado(dialMs) > 0) {
            CrtTela.imagem(
                    buffers.m_6299_(CBRenderTypes.screen(NoiseTexture.get(), false, emissive)),
                    m, up, fromBack, x0, y0, x1, y1, x0, y0, x1, y1, z + dir * EPS * 2.5f,
                    0, 0, 1, 1, 150, 150, 150, CrtOsd.chiado(dialMs),
                    distancia(be), 0f, agora);
        }

        // cobertura e clarão do quadro, por cima do vídeo
        if (vq != null) {
            // Cover uses the same dark colour as the backing and is forced to 0 when OFF; the
            // white flash is not tied to status; both skip drawing below 0.01.
            float cobre = st == ScreenRuntime.Status.OFF ? 0f : VidaQuadro.cobre(vq, agora);
            float clarao = VidaQuadro.clarao(vq, agora);
            if (cobre > 0.01f) quad(buffers.m_6299_(CBRenderTypes.screen(WHITE, false, emissive)),
                    m, up, fromBack, x0, y0, x1, y1, z + dir * EPS * 2.5f, 0, 0, 1, 1,
                    9, 10, 13, Math.round(cobre * 255));
            if (clarao > 0.01f) quad(buffers.m_6299_(CBRenderTypes.screen(WHITE, false, emissive)),
                    m, up, fromBack, x0, y0, x1, y1, z + dir * EPS * 3.5f, 0, 0, 1, 1,
                    255, 255, 255, Math.round(clarao * 255));
        }

        // cantos do tubo, por cima do que o canal pintou
        if (type == ScreenType.TV_CRT && st != ScreenRuntime.Status.OFF)
            CrtTela.cantos(buffers.m_6299_(CBRenderTypes.screen(WHITE, false, emissive)), m, up,
                    fromBack, x0, y0, x1, y1, z + dir * EPS * 3f);

        // animação de ligar do tubo
        if (type == ScreenType.TV_CRT) CrtLiga.render(be, buffers, m, up, fromBack,
                x0, y0, x1, y1, z, dir, EPS, emissive);

        // menu do pendrive; no mural só o mestre desenha
        boolean writes = wall == null || wall.isMaster(be.m_58899_());
        boolean usb = UsbMenu.showing(be.controller());
        if (usb && writes) {
            // The menu is laid out in a space 100 units tall: a 2.75 x 1.75 area gives k = 0.0175
            // and a width of 100 * 2.75 / 1.75 ≈ 157 units.
            float k = (ay1 - ay0) / 100f;
            UsbMenu.render(be.controller(), pose, buffers, up, v.mx(ax0), v.my(ay0), k,
                    100f * (ax1 - ax0) / (ay1 - ay0), fromBack,
                    z + dir * EPS, dir * EPS, emissive);
        }

        // Status text is suppressed while the USB menu is open or a tape is going in.
        Component msg = writes && !usb && !fitaEntrando ? statusText(rt, type, content != null) : null;
        // OSD de play logo depois da fita entrar
        if (fitaT >= 0 && fitaT < OSD_MS && st == ScreenRuntime.Status.PLAYING) {
            CrtOsd.play(pose, buffers, x0, y0, x1, y1, z + dir * 4f * EPS, fromBack);
        }
        if (crt != null && st != ScreenRuntime.Status.OFF) {
            // The volume OSD takes priority over the channel OSD when both controls moved
            // recently; a muted screen shows volume 0.
            if (CrtOsd.desde(crt, Controles.Part.VOLUME, agora) < OSD_MS) {
                CrtOsd.volume(pose, buffers, m, up, look.muted ? 0f : look.volume,
                        x0, y0, x1, y1, z + dir * 4f * EPS, z + dir * 3.5f * EPS, fromBack, emissive);
            } else if (dialMs < OSD_MS) {
                CrtOsd.canal(pose, buffers, rt.program(), x0, y0, x1, y1, z + dir * 4f * EPS, fromBack);
            }
        }
        if (msg != null) {
            // Colours are ARGB: opaque light red for failures, white at alpha 0x99 for idle and
            // off-air, opaque white otherwise.
            int color = switch (st) {
                case ERROR, BLOCKED, NO_VLC -> 0xFFFF6B6B;          // vermelho claro
                case IDLE, OFF_AIR -> 0x99FFFFFF;            // branco translúcido
                default -> 0xFFFFFFFF;
            };
            // o spinner gira no miolo; a mensagem fica abaixo dele
            float tcx = cx, tcy = cy, tw = x1 - x0, th = y1 - y0;
            // On a wall the text is centred on the whole wall area, converted back to model space,
            // and sized to that area.
            if (wall != null) {
                tcx = v.mx((ax0 + ax1) / 2f);
                tcy = v.my((ay0 + ay1) / 2f);
                tw = ax1 - ax0;
                th = ay1 - ay0;
            }
            if (st == ScreenRuntime.Status.LOADING) {
                // Example: a 0.75 x 0.5 screen gives sr = 0.055, a spinner centred 0.0605 above cy
                // and text moved 0.0495 below it.
                float sr = Math.min(tw, th) * 0.11f;
                drawSpinner(pose, buffers, up, tcx, tcy + sr * 1.1f, z + dir * 4f * EPS, sr,
                        emissive);
                tcy -= sr * 0.9f;
            }
            drawText(pose, buffers, msg, tcx, tcy, z + dir * 4f * EPS, tw, th, color, fromBack);
        }

        // pera por cima de tudo; no mural só o mestre escreve
        if (type.peraScreen()) {
            // The pera is centred and sized like the status text, using the whole wall on walls.
            float pcx = wall != null ? v.mx((ax0 + ax1) / 2f) : cx;
            float pcy = wall != null ? v.my((ay0 + ay1) / 2f) : cy;
            float ph = wall != null ? ay1 - ay0 : y1 - y0;
            VidaPera.render(vp, be, rt, pose, buffers, up, packedLight,
                    x0, y0, x1, y1, z, dir, EPS, writes, pcx, pcy, ph, emissive, agora);
        }

        // vidro quebrado, por cima de tudo
        if (quebra != null && !fromBack)
            quebra.vidro(buffers, m, up, false, x0, y0, x1, y1,
                    z + dir * 5f * EPS, dir * 0.5f * EPS, emissive,
                    st != ScreenRuntime.Status.OFF, type != ScreenType.TV_CRT, esc,
                    packedLight, agora);

        // Undoes every transform pushed for this block so the next block entity starts from the
        // caller's pose.
        pose.m_85849_();
    }

    /** Tempo da fita VHS no tubo em milissegundos, ou {@code Long.MIN_VALUE} se não houver. */
    private static long fitaTempo(ScreenBlockEntity be) {
        // Reads the tape from the controller; no entry time, a non-tape item or a non-VHS tape
        // gives Long.MIN_VALUE.
        ScreenBlockEntity ctl = be.controller() != null ? be.controller() : be;
        if (ctl.fitaEntrou() <= 0
                || !(ctl.tape().m_41720_() instanceof TapeItem fita)
                || fita.kind != TapeItem.Kind.VHS) return Long.MIN_VALUE;
        // Subtracting 1500 ms makes the first 1.5 s negative (tape going in); example: 2000 ms
        // elapsed gives 500, so tracking is about 0.29 and the play OSD still shows, while 4200 ms
        // gives 2700 > 2600 and returns Long.MIN_VALUE.
        long t = FitaDesenho.desde(ctl, ctl.fitaEntrou(), false) - 1500L;
        return t > OSD_MS ? Long.MIN_VALUE : t;
    }

    private static double distancia(ScreenBlockEntity be) {
        // Square root of the squared distance from the camera position to the block centre, in
        // blocks.
        return Math.sqrt(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                .m_82557_(Vec3.m_82512_(be.m_58899_())));
    }

    /** Inclina a tela em torno do eixo X, pivotando em (tiltY, tiltZ) pixels. */
    static void tilt(PoseStack pose, ScreenType type) {
        // Rotates about the X axis by type.tilt degrees around a pivot given in pixels and
        // converted to blocks; zero skips all three calls.
        if (type.tilt == 0) return;
        pose.m_252880_(0, type.tiltY / 16f, type.tiltZ / 16f);
        pose.m_252781_(Axis.f_252529_.m_252977_(type.tilt));
        pose.m_252880_(0, -type.tiltY / 16f, -type.tiltZ / 16f);
    }

    /** Desenha o tablet apoiado no suporte. */
    private static void renderTablet(ScreenBlockEntity be, ItemStack tab, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        // Own push and pop, run before the main screen push so it leaves the screen's transforms
        // untouched; orient and tilt match the screen so the tablet lies on the tilted face.
        pose.m_85836_();
        orient(pose, be.facing());
        tilt(pose, be.type());
        // ajuste em pixels
        pose.m_252880_(0, -2.5f / 16f, -2.75f / 16f);
        pose.m_252880_(0.5f, 0.5f, 0.5f);
        Minecraft.m_91087_().m_91291_().m_269128_(tab,
                ItemDisplayContext.NONE, light, OverlayTexture.f_118083_, pose, buffers,
                be.m_58904_(), (int) be.m_58899_().m_121878_());
        pose.m_85849_();
    }

    /**
     * Converte entre coordenadas do modelo e da vista do mural. De frente o eixo x corre
     * invertido; de trás fica como no modelo.
     */
    private record View(boolean fromBack, int col, int row) {
        /**
         * x and mx are inverses for the cell's own column: from the front with col 1, x(0.125, 1)
         * = 1.875 and mx(1.875) = 0.125.
         */
        float x(float modelX, int c) { return fromBack ? modelX : c + 1f - modelX; }
        /**
         * Rows count downward in view space, so model y = 1 becomes row r's top edge.
         */
        float y(float modelY, int r) { return r + 1f - modelY; }
        float mx(float viewX) { return fromBack ? viewX : col + 1f - viewX; }
        float my(float viewY) { return row + 1f - viewY; }
    }

    @Nullable
    private static Component statusText(ScreenRuntime rt, ScreenType type, boolean hasContent) {
        // A null result means no text is drawn for that status.
        return switch (rt.status()) {
            // The error message is cut to at most 60 characters by shorten; the blocked message is
            // used as a translation key.
            case ERROR -> Component.m_237110_("braberix.screen.error",
                    shorten(rt.message()));
            case BLOCKED -> Component.m_237110_("braberix.screen.blocked",
                    Component.m_237115_(rt.message()));
            case NO_VLC -> Component.m_237115_(VlcEngine.hintKey());
            // Idle text appears only on tube screens (no signal) and fixed screens; other kinds
            // show nothing.
            case IDLE -> type == ScreenType.TV_CRT ? Component.m_237115_("braberix.screen.no_signal")
                    : type.kind == ScreenType.Kind.FIXED ? Component.m_237113_("BrabeRix") : null;
            case OFF_AIR -> Component.m_237115_("braberix.screen.off_air");
            // Progress 0.374 shows as "37%"; a negative progress shows the plain loading text with
            // an empty argument.
            case LOADING -> rt.downloadProgress() >= 0
                    ? Component.m_237110_("braberix.screen.downloading",
                            Math.round(rt.downloadProgress() * 100) + "%")
                    : Component.m_237110_("braberix.screen.loading", "");
            // Standby text only on fixed screens that currently have no content.
            case STANDBY -> !hasContent && type.kind == ScreenType.Kind.FIXED
                    ? Component.m_237115_("braberix.screen.standby") : null;
            default -> null;
        };
    }

    /** Arco giratório de carregamento, pintado em espaço da vista. */
    private static void drawSpinner(PoseStack pose, MultiBufferSource buffers, Vector3f up,
                                    float cx, float cy, float z, float r, boolean emissive) {
        VertexConsumer vc = buffers.m_6299_(CBRenderTypes.screen(WHITE, true, emissive));
        Matrix4f m = pose.m_85850_().m_252922_();

        // The ring is 22% of r thick, between 0.78r and r.
        float r0 = r * 0.78f;
        long t = System.currentTimeMillis();
        float tau = (float) (Math.PI * 2);
        int steps = 48;

        // arco base meio transparente: a trilha do spinner inteira
        ring(vc, m, up, cx, cy, z, r0, r, 0, tau, 70, steps);

        // arco principal: alonga e encolhe enquanto gira
        long k = t / 1400;
        // k counts 1400 ms cycles and phase runs 0..1 within one.
        float phase = (t % 1400) / 1400f;
        // avança 0.78 volta por ciclo; o contador zera a cada 64 ciclos
        float base = (k % 64) * 0.78f * tau + t % 2600 / 2600f * tau + (float) (Math.PI / 2);
        // Head reaches 1 at phase 1 / 1.7 ≈ 0.59; tail waits until phase 0.4 and reaches 1 at
        // phase 1.
        float head = ease(Math.min(1f, phase * 1.7f));          // cabeça avança rápido
        float tail = ease(Math.max(0f, (phase - 0.4f) / 0.6f)); // rabo alcança por último
        // Example at phase 0.5: head ≈ 0.987 and tail ≈ 0.019, so the arc is about 0.97 * 0.78
        // turn long; at phase 0 it shrinks to a 0.12 rad stub.
        float a0 = base - tail * 0.78f * tau;
        float a1 = base - head * 0.78f * tau - 0.12f;
        ring(vc, m, up, cx, cy, z, r0, r, a0, a1, 235, 24);
    }

    /** Anel parcial de a0 a a1, em branco com o alfa dado, visível dos dois lados. */
    private static void ring(VertexConsumer vc, Matrix4f m, Vector3f up,
                             float cx, float cy, float z, float r0, float r1,
                             float a0, float a1, int alpha, int segments) {
        // Each segment emits two quads with opposite winding so the arc is visible from both
        // sides; a1 below a0 simply sweeps the other way.
        for (int i = 0; i < segments; i++) {
            float t0 = a0 + (a1 - a0) * i / segments;
            float t1 = a0 + (a1 - a0) * (i + 1) / segments;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            // fora (v=0), dentro (v=1)
            float ox0 = cx + c0 * r1, oy0 = cy + s0 * r1, ix0 = cx + c0 * r0, iy0 = cy + s0 * r0;
            float ox1 = cx + c1 * r1, oy1 = cy + s1 * r1, ix1 = cx + c1 * r0, iy1 = cy + s1 * r0;
            vertex(vc, m, up, ox0, oy0, z, 0, 0, 255, 255, 255, alpha);
            vertex(vc, m, up, ix0, iy0, z, 0, 1, 255, 255, 255, alpha);
            vertex(vc, m, up, ix1, iy1, z, 1, 1, 255, 255, 255, alpha);
            vertex(vc, m, up, ox1, oy1, z, 1, 0, 255, 255, 255, alpha);
            vertex(vc, m, up, ox1, oy1, z, 1, 0, 255, 255, 255, alpha);
            vertex(vc, m, up, ix1, iy1, z, 1, 1, 255, 255, 255, alpha);
            vertex(vc, m, up, ix0, iy0, z, 0, 1, 255, 255, 255, alpha);
            vertex(vc, m, up, ox0, oy0, z, 0, 0, 255, 255, 255, alpha);
        }
    }

    /** Ease-in-out cúbico. */
    private static float ease(float t) {
        // Example: ease(0.25) = 0.0625 and ease(0.75) = 0.9375, with ease(0.5) = 0.5 where the two
        // halves meet.
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    private static String shorten(String s) {
        // Null or blank gives an empty string; longer than 60 characters keeps 57 and adds "...",
        // exactly 60 in total.
        if (s == null || s.isBlank()) return "";
        return s.length() > 60 ? s.substring(0, 57) + "..." : s;
    }

    /**
     * Alinha o espaço local do bloco (face norte em z=0) para a face {@code facing},
     * girando em torno do centro do bloco.
     */
    static void orient(PoseStack pose, Direction facing) {
        // Rotations are about the block centre; NORTH is the model's own orientation and needs
        // none, UP and DOWN turn about the X axis.
        pose.m_85837_(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> pose.m_252781_(Axis.f_252436_.m_252977_(180));
            case EAST -> pose.m_252781_(Axis.f_252436_.m_252977_(-90));
            case WEST -> pose.m_252781_(Axis.f_252436_.m_252977_(90));
            case UP -> pose.m_252781_(Axis.f_252529_.m_252977_(90));
            case DOWN -> pose.m_252781_(Axis.f_252529_.m_252977_(-90));
            default -> { }
        }
        pose.m_85837_(-0.5, -0.5, -0.5);
    }

    /**
     * Calcula o quad do conteúdo (em espaço da vista) e a porção da textura a mostrar.
     * Retorna {@code [vx0, vy0, vx1, vy1, u0, v0, u1, v1]} ou {@code null} se vazio.
     */
    @Nullable
    static float[] place(FitMode mode, float ax0, float ay0, float ax1, float ay1,
                         float tx0, float ty0, float tx1, float ty1, int mw, int mh) {
        // Starts with the whole wall area and the full texture; ESTICAR or a media size of zero
        // keeps both.
        float vx0 = ax0, vy0 = ay0, vx1 = ax1, vy1 = ay1;
        float cu0 = 0, cv0 = 0, cu1 = 1, cv1 = 1;
        if (mw > 0 && mh > 0 && mode != FitMode.ESTICAR) {
            float w = ax1 - ax0, h = ay1 - ay0;
            float ma = (float) mw / mh;
            float sa = w / h;
            if (mode == FitMode.AJUSTAR) {
                // AJUSTAR shrinks the area to the media aspect: a 2.75 x 1.75 area (≈1.571) with
                // 1920x1080 media (≈1.778) keeps the width and centres a height of 2.75 / 1.778 ≈
                // 1.547.
                if (ma > sa) { float nh = w / ma; float c = (ay0 + ay1) / 2f;
                    vy0 = c - nh / 2f; vy1 = c + nh / 2f; }
                else { float nw = h * ma; float c = (ax0 + ax1) / 2f;
                    vx0 = c - nw / 2f; vx1 = c + nw / 2f; }
            } else { // PREENCHER: encaixa e corta o que sobra
                // PREENCHER keeps the area and crops the texture: the same numbers give f ≈ 0.884,
                // so u runs from about 0.058 to 0.942.
                if (ma > sa) { float f = sa / ma; cu0 = (1 - f) / 2f; cu1 = 1 - cu0; }
                else { float f = ma / sa; cv0 = (1 - f) / 2f; cv1 = 1 - cv0; }
            }
        }
        // recorta na área desta célula, ajustando as UVs junto
        float ix0 = Math.max(tx0, vx0), ix1 = Math.min(tx1, vx1);
        float iy0 = Math.max(ty0, vy0), iy1 = Math.min(ty1, vy1);
        if (ix1 <= ix0 || iy1 <= iy0) return null;
        // UVs are interpolated linearly across the placed quad, so a cell covering its middle
        // third receives the middle third of the cropped texture range.
        float su = (cu1 - cu0) / (vx1 - vx0), sv = (cv1 - cv0) / (vy1 - vy0);
        return new float[] {ix0, iy0, ix1, iy1, cu0 + (ix0 - vx0) * su, cv0 + (iy0 - vy0) * sv,
                cu0 + (ix1 - vx0) * su, cv0 + (iy1 - vy0) * sv};
    }

    /**
     * Quad em espaço da vista; a ordem dos vértices segue o lado de onde é visto.
     */
    static void quad(VertexConsumer vc, Matrix4f m, Vector3f n, boolean viewFromBack,
                     float x0, float y0, float x1, float y1, float z,
                     float u0, float v0, float u1, float v1, int r, int g, int b, int a) {
        // From the front the left and right edges swap, flipping the winding so the quad faces the
        // viewer; the vertex order runs top-left, bottom-left, bottom-right, top-right, with v0 on
        // the top edge.
        float left = viewFromBack ? x0 : x1;
        float right = viewFromBack ? x1 : x0;
        vertex(vc, m, n, left, y1, z, u0, v0, r, g, b, a);
        vertex(vc, m, n, left, y0, z, u0, v1, r, g, b, a);
        vertex(vc, m, n, right, y0, z, u1, v1, r, g, b, a);
        vertex(vc, m, n, right, y1, z, u1, v0, r, g, b, a);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vector3f n, float x, float y, float z,
                               float u, float v, int r, int g, int b, int a) {
        // Every vertex is full-bright with no overlay and uses the shared normal n, so screens are
        // unaffected by world light.
        vc.m_252986_(m, x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(LightTexture.FULL_BRIGHT).m_5601_(n.x(), n.y(), n.z()).m_5752_();
    }

    /** Texto de status centrado em (cx, cy), levemente à frente da tela. */
    private void drawText(PoseStack pose, MultiBufferSource buffers, Component text,
                          float cx, float cy, float z, float screenW, float screenH, int color,
                          boolean fromBack) {
        pose.m_85836_();
        pose.m_252880_(cx, cy, z);
        // From the front the text is turned 180 degrees about Y to read correctly in the mirrored
        // view space.
        if (!fromBack) pose.m_252781_(Axis.f_252436_.m_252977_(180)); // texto de frente na vista espelhada
        // cresce com a tela, com um mínimo
        float scale = Math.max(0.0015f, Math.min(screenH, screenW * 0.75f) * 0.085f / 9f);
        pose.m_85841_(scale, -scale, scale);

        // Wrap width in font units: 0.9 * 0.75 / 0.00472 ≈ 143, never below 40.
        int maxWidth = Math.max(40, (int) ((screenW * 0.9f) / scale));
        List<FormattedCharSequence> lines = font.m_92923_(text, maxWidth);
        // Only the first three wrapped lines are drawn.
        if (lines.size() > 3) lines = lines.subList(0, 3);

        // Lines are 10 units apart and centred on cy: two lines start at y = -10.
        float y = -lines.size() * 10f / 2f;
        for (FormattedCharSequence line : lines) {
            float w = font.m_92724_(line);
            font.m_272191_(line, -w / 2f, y, color, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
            y += 10f;
        }
        pose.m_85849_();
    }
}
