package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.block.WallManager;
import dev.braberix.client.media.MediaManager;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.TvTamanho;
import dev.braberix.screen.WallInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenha a tomada USB da tela e, quando há pendrive no controlador, o pendrive espetado
 * nela com o LED de leitura.
 */
final class UsbPort {

  /**
   * Holds static helpers only and is never instantiated.
   */
  private UsbPort() {}

  private static final Vector3f WEST = new Vector3f(-1, 0, 0);

  private static final Vector3f DOWN = new Vector3f(0, -1, 0);
  private static final Vector3f FRONT = new Vector3f(0, 0, -1);
  private static final Vector3f UP = new Vector3f(0, 1, 0);
  private static final Vector3f BACK = new Vector3f(0, 0, 1);
  private static final Vector3f DOWN_LOGO = new Vector3f(0, -1, 0);
  private static final float SCALE = 0.4F;
  private static final float PLUG_Z = 4.25F;
  private static final double MAX_DISTANCE = 40.0;

  /** Posição da tomada em pixels do modelo, direção para fora e direção do logotipo. */
  private record Spot(float x, float y, float z, Vector3f out, Vector3f logo) {}

  @Nullable
  private static Spot spot(ScreenBlockEntity be, ScreenType t) {
    if (t == ScreenType.QUADRO) {
      ScreenType.Rect r = ScreenGeometry.rect(t, MediaManager.runtime(be).settings());
      // On the picture's bottom edge, 2.5 px in from its left side, with the port facing down.
      return r == null ? null : new Spot(r.x0() + 2.5F, r.y0(), 15.5F, DOWN, FRONT);
    }
    if (t == ScreenType.TV) {
      // A posição acompanha o tamanho da TV.
      float k = ScreenGeometry.escala(t, MediaManager.runtime(be).settings());
      return new Spot(
          TvTamanho.x(0F, k), TvTamanho.y(2.25F, k), TvTamanho.z(7.875F, k), WEST, FRONT);
    }
    return switch (t) {
      case MONITOR, MONITOR_PRETO -> new Spot(0.75F, 3.75F, 6.875F, WEST, FRONT);
      case TELAO -> new Spot(-16F, 3F, 15.375F, WEST, FRONT);
      case PROJETOR ->
          // Projetor pendurado no teto: a tomada fica em cima, com o logotipo para baixo.
          ScreenBlock.Projetor.pendurado(be.m_58900_())
              ? new Spot(6.875F, 14.25F, 13.5F, BACK, DOWN_LOGO)
              : new Spot(9.125F, 1.75F, 13.5F, BACK, UP);
      case CAIXA_SOM ->
          deitada(be)
              ? new Spot(1F, 2F, 13F, WEST, FRONT)
              : new Spot(3.5F, 2F, 13F, WEST, FRONT);
      default -> null;
    };
  }

  /** Se a caixa de som está deitada, o que muda a posição da tomada. */
  private static boolean deitada(ScreenBlockEntity be) {
    BlockState s = be.m_58900_();
    return s.m_61138_(ScreenBlock.Caixa.DEITADA) && s.m_61143_(ScreenBlock.Caixa.DEITADA);
  }

  static void render(
      ScreenBlockEntity be,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      boolean emissive) {
    ScreenType type = be.type();
    Spot sp = spot(be, type);
    if (sp == null) {
      return;
    }
    WallInfo w = be.wall();
    // A loose screen always gets its port; inside a wall only the single port tile does.
    if (w != null && !portTile(be, w)) {
      return;
    }
    // No quadro a tomada só aparece junto com a moldura.
    if (type == ScreenType.QUADRO && !MediaManager.runtime(be).lookSettings().showFrame) {
      return;
    }

    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
    net.minecraft.world.phys.Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    // Compares squared distances against 40 * 40 = 1600 to avoid a square root.
    if (net.minecraft.world.phys.Vec3.m_82512_(be.m_58899_()).m_82557_(cam)
        > MAX_DISTANCE * MAX_DISTANCE) {
      return;
    }

    ScreenBlockEntity ctl = be.controller();
    // The pendrive is read from the controller, so every tile of a wall shows the same one. With
    // no controller or no pendrive the stack is empty and only the plate is drawn.
    ItemStack stick = ctl != null && ctl.hasPendrive() ? ctl.tape() : ItemStack.f_41583_;

    // Every early return happens before this push, so this push and the pop at the end must stay
    // paired.
    pose.m_85836_();
    ScreenRenderer.orient(pose, be.facing());
    // Quadro solto e girado: a tomada gira junto, em torno do centro do quadro.
    ScreenSettings own = MediaManager.runtime(be).settings();
    if (type == ScreenType.QUADRO && w == null && own.rotation != 0F) {
      ScreenType.Rect r = ScreenGeometry.rect(type, own);
      // The rectangle is in pixels, and (x0 + x1) / 2 / 16 gives its centre in blocks. For
      // example, x0 = 0 and x1 = 32 give 1.0.
      float cx = (r.x0() + r.x1()) / 32F;
      float cy = (r.y0() + r.y1()) / 32F;
      pose.m_252880_(cx, cy, 0F);
      pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(own.rotation));
      pose.m_252880_(-cx, -cy, 0F);
    }
    pose.m_252880_(sp.x() / 16F, sp.y() / 16F, sp.z() / 16F);

    // Columns map local X, Y and Z to x, logo and out. logo and out must be perpendicular unit
    // vectors for setFromNormalized, which holds for every Spot above.
    Vector3f x = new Vector3f(sp.logo()).cross(sp.out());
    pose.m_252781_(
        new org.joml.Quaternionf()
            .setFromNormalized(
                new org.joml.Matrix3f(
                    x.x, x.y, x.z,
                    sp.logo().x, sp.logo().y, sp.logo().z,
                    sp.out().x, sp.out().y, sp.out().z)));

    // Half width is 0.575 * 0.4 * 0.125 = 0.02875 blocks.
    float hw = 0.575F * SCALE * 0.125F;
    float hh = 0.0125F;
    // The normal goes through the pose's normal matrix so lighting follows the rotation.
    Vector3f n = new Vector3f(0, 0, 1).mul(pose.m_85850_().m_252943_());

    // A chapa escura da tomada.
    VertexConsumer vc =
        buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, false, false));
    Matrix4f m = pose.m_85850_().m_252922_();
    // Sits 0.0025 blocks out along local Z, just in front of the surface.
    quadZ(vc, m, n, -hw, -hh, hw, hh, 0.0025F, 0xFF08090B, light);

    // O pendrive espetado na tomada, com o LED por cima.
    if (!stick.m_41619_()) {
      pose.m_85836_();
      pose.m_85841_(SCALE, SCALE, SCALE);
      // Applied after the scale, so the real offset is 3.75 / 16 * 0.4 = 0.09375 blocks.
      pose.m_252880_(0F, 0F, 3.75F / 16F);
      mc.m_91291_()
          .m_269128_(
              stick,
              net.minecraft.world.item.ItemDisplayContext.NONE,
              light,
              net.minecraft.client.renderer.texture.OverlayTexture.f_118083_,
              pose,
              buffers,
              be.m_58904_(),
              (int) be.m_58899_().m_121878_());
      // ctl is non-null here, because a non-empty stick only comes from a controller.
      if (ledOn(ctl)) {
        led(pose, buffers, emissive);
      }
      pose.m_85849_();
    }
    pose.m_85849_();
  }

  /**
   * Numa parede, a tomada aparece uma vez só: na última linha, na peça sem vizinho à
   * direita.
   */
  private static boolean portTile(ScreenBlockEntity be, WallInfo w) {
    // Only the last row can hold the port. Without a level the tile is not treated as the port
    // tile.
    if (w.row() != w.rows() - 1 || be.m_58904_() == null) {
      return false;
    }
    Direction f = be.facing();
    BlockPos o = w.origin(be.m_58899_(), f);
    // Any member further right in the same row means this tile is not the rightmost one.
    for (int c = w.col() + 1; c < w.cols(); c++) {
      if (WallManager.memberAt(be.m_58904_(), w, o, f, c, w.row())) {
        return false;
      }
    }
    return true;
  }

  private static boolean ledOn(ScreenBlockEntity ctl) {
    // The LED is off with the screen off, and steady on while nothing is being read.
    if (!ctl.isOn()) {
      return false;
    }
    MediaProgram p = ctl.tapeProgram();
    boolean reading =
        !ctl.usbMenu() && p != null && p.hasMedia() && p.clock().playing();
    if (!reading) {
      return true;
    }
    // Lendo: o LED pisca de forma irregular, apagando em cerca de um quarto dos passos.
    long slot = System.currentTimeMillis() / 85L;
    return slot * -7046029254386353131L >>> 62 != 0L;
  }

  /** O LED: um brilho translúcido e um núcleo menor logo acima dele. */
  private static void led(PoseStack pose, MultiBufferSource buffers, boolean emissive) {
    float cx = 3.75F / 96F;
    float cz = -21.75F / 96F;
    float y = 0.0254375F;
    Vector3f n = new Vector3f(0, 1, 0).mul(pose.m_85850_().m_252943_());
    Matrix4f m = pose.m_85850_().m_252922_();
    VertexConsumer vc =
        buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, true, emissive));
    float g = 6.6F / 192F;
    float c = 2.04F / 192F;
    quadY(vc, m, n, cx - g, cz - g, cx + g, cz + g, y, 0x5578FFC8);
    quadY(vc, m, n, cx - c, cz - c, cx + c, cz + c, y + 0.001F, 0xFFB4FFE0);
  }

  /** Quadrado horizontal, sempre com luz máxima. */
  private static void quadY(
      VertexConsumer vc,
      Matrix4f m,
      Vector3f n,
      float x0,
      float z0,
      float x1,
      float z1,
      float y,
      int argb) {
    // Full block and sky light, so the LED glows regardless of `light`.
    vertex(vc, m, n, x0, y, z0, 0F, 0F, argb, LightTexture.FULL_BRIGHT);
    vertex(vc, m, n, x0, y, z1, 0F, 1F, argb, LightTexture.FULL_BRIGHT);
    vertex(vc, m, n, x1, y, z1, 1F, 1F, argb, LightTexture.FULL_BRIGHT);
    vertex(vc, m, n, x1, y, z0, 1F, 0F, argb, LightTexture.FULL_BRIGHT);
  }

  private static void quadZ(
      VertexConsumer vc,
      Matrix4f m,
      Vector3f n,
      float x0,
      float y0,
      float x1,
      float y1,
      float z,
      int argb,
      int light) {
    vertex(vc, m, n, x0, y1, z, 0F, 0F, argb, light);
    vertex(vc, m, n, x0, y0, z, 0F, 1F, argb, light);
    vertex(vc, m, n, x1, y0, z, 1F, 1F, argb, light);
    vertex(vc, m, n, x1, y1, z, 1F, 0F, argb, light);
  }

  private static void vertex(
      VertexConsumer vc,
      Matrix4f m,
      Vector3f n,
      float x,
      float y,
      float z,
      float u,
      float v,
      int argb,
      int light) {
    vc.m_252986_(m, x, y, z)
        .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
        .m_7421_(u, v)
        .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_)
        .m_85969_(light)
        .m_5601_(n.x(), n.y(), n.z())
        .m_5752_();
  }
}
