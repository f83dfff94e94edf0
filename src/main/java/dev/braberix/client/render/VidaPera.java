package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.screen.ScreenType;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeitos de ligar e desligar da tela: a pera do boot, o escurecer ao desligar e o
 * indicador que respira com a mídia pausada. Tudo é calculado só no cliente.
 */
final class VidaPera {

  private VidaPera() {}

  static final net.minecraft.resources.ResourceLocation PERA =
      dev.braberix.BrabeRix.id("textures/misc/pera.png");

  private static final long BOOT_MS = 1400;
  private static final long RESPIRA_MS = 3200;
  private static final long ESCURECE_MS = 280;
  private static final long APAGA_MS = 760;

  /** Estado por bloco, para perceber quando a tela liga ou desliga. */
  static final class Estado {
    boolean visto;
    boolean on;
    long boot;
    long desligou;
    long vistoEm;
    /** O último conteúdo desenhado, usado enquanto a tela escurece. */
    @Nullable ScreenRuntime.Content ultima;
  }

  /**
   * Weak keys let the entry go once its block entity is no longer referenced.
   */
  private static final java.util.Map<ScreenBlockEntity, Estado> ESTADO =
      new java.util.WeakHashMap<>();

  static Estado update(ScreenBlockEntity be, long now) {
    // Reads the controller's power state so all tiles of a wall switch together.
    ScreenBlockEntity ctl = be.controller() != null ? be.controller() : be;
    Estado e = ESTADO.computeIfAbsent(be, k -> new Estado());
    boolean on = ctl.isOn();
    // A change only counts if the block was seen within the last 1000 ms. The first sighting, or
    // one after a longer gap, just records the state without playing the boot or switch-off
    // effect.
    if (e.visto && (now - e.vistoEm) <= 1000) {
      if (on && !e.on) {
        e.boot = now;
      } else if (!on && e.on) {
        e.desligou = now;
      }
    } else {
      e.visto = true;
    }
    e.on = on;
    e.vistoEm = now;
    return e;
  }

  static void lembra(Estado e, @Nullable ScreenRuntime.Content c) {
    e.ultima = c;
  }

  /** O último conteúdo, enquanto a tela escurece e a textura dele ainda existe. */
  @Nullable
  static ScreenRuntime.Content apagando(Estado e, long now) {
    // desligou <= 0 means no switch-off has been seen for this block.
    if (e.on || e.desligou <= 0 || now - e.desligou >= ESCURECE_MS || e.ultima == null) {
      return null;
    }
    var tm = net.minecraft.client.Minecraft.m_91087_().m_91097_();
    // Falls back to null once the texture manager no longer has the texture.
    return tm.m_174786_(e.ultima.texture(), null) != null ? e.ultima : null;
  }

  /** Brilho do vídeo ao desligar: 1 no instante de desligar, 0 quando já escureceu. */
  static float brilho(Estado e, long now) {
    float f = Math.min(1F, (now - e.desligou) / (float) ESCURECE_MS);
    // Eases out quadratically. For example, t = 140 ms gives f = 0.5 and brightness 0.75.
    return 1F - f * f;
  }

  /** Opacidade do vidro escuro depois de desligar: cheia, depois some aos poucos. */
  static int vidro(Estado e, long now) {
    if (e.on || e.desligou <= 0) {
      return 0;
    }
    long t = now - e.desligou;
    if (t >= APAGA_MS) {
      return 0;
    }
    if (t < ESCURECE_MS) {
      return 255;
    }
    float f = (t - ESCURECE_MS) / (float) (APAGA_MS - ESCURECE_MS);
    // Fades quadratically from 280 to 760 ms. For example, t = 520 gives f = 0.5 and 255 * 0.25 ≈
    // 64.
    return Math.round(255 * (1F - f) * (1F - f));
  }

  static void render(
      Estado e,
      ScreenBlockEntity be,
      ScreenRuntime rt,
      PoseStack pose,
      MultiBufferSource buffers,
      Vector3f up,
      int light,
      float x0,
      float y0,
      float x1,
      float y1,
      float z,
      float dir,
      float eps,
      boolean principal,
      float cx,
      float cy,
      float altura,
      boolean emissive,
      long now) {
    Matrix4f m = pose.m_85850_().m_252922_();

    // Boot: fundo preto com a pera no centro da tela principal.
    long t = now - e.boot;
    if (e.on && e.boot > 0 && t < BOOT_MS) {
      float f = t / (float) BOOT_MS;
      // O fundo preto só começa a sumir no fim do boot.
      float a = Math.min(1F, (1F - f) / 0.18F);
      int fundo = Math.round(255 * a);
      ScreenRenderer.quad(
          buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, false, emissive)),
          m, up, false, x0, y0, x1, y1, z + dir * 5 * eps, 0, 0, 1, 1, 0, 0, 0, fundo);
      if (principal) {
        float alfa;
        // The pear fades in over the first 22 %, stays full until 68 % and is gone by 84 %.
        if (f < 0.22F) {
          alfa = f / 0.22F;
        } else if (f > 0.68F) {
          alfa = Math.max(0F, (0.84F - f) / 0.16F);
        } else {
          alfa = 1F;
        }
        // The pear is 30 % of the screen height, and its width is 3/4 of its height.
        float hh = altura * 0.30F;
        float hw = hh * 0.75F;
        ScreenRenderer.quad(
            buffers.m_6299_(CBRenderTypes.screen(PERA, true, emissive)),
            m, up, false,
            cx - hw / 2, cy - hh / 2, cx + hw / 2, cy + hh / 2,
            z + dir * 6 * eps, 0, 0, 1, 1,
            238, 240, 245, Math.round(alfa * 255));
      }
    }

    if (rt.status() == ScreenRuntime.Status.PAUSED) {
      respira(be.type(), pose, buffers, light, now);
    }
  }

  /**
   * Indicador que acende e apaga devagar enquanto a mídia está pausada. Cada tipo de tela
   * tem o retângulo dele (em pixels: x0, y0, x1, y1, z) e a sua cor.
   */
  private static void respira(
      ScreenType type,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      long now) {
    float[] p;
    int cor;
    switch (type) {
      case TV -> {
        p = new float[] {7.82F, 0.245F, 8.18F, 0.505F, 6.73F};
        cor = 0xA4A7AE;
      }
      case TELAO -> {
        p = new float[] {7.78F, 0.59F, 8.22F, 0.91F, 14.98F};
        cor = 0xA4A7AE;
      }
      case MONITOR -> {
        p = new float[] {7.72F, 3.41F, 8.28F, 4.09F, 6.48F};
        cor = 0x909399;
      }
      case MONITOR_PRETO -> {
        p = new float[] {7.72F, 3.41F, 8.28F, 4.09F, 6.48F};
        cor = 0x28292E;
      }
      default -> {
        return;
      }
    }
    double fase = (now % RESPIRA_MS) / (double) RESPIRA_MS;
    // Rises from 0 to about 235 at the middle of the 3200 ms period, then back down.
    int alpha = (int) Math.round((0.5 - 0.5 * Math.cos(fase * 2 * Math.PI)) * 0.92 * 255);
    // Nearly invisible values are skipped.
    if (alpha <= 2) {
      return;
    }
    float s = 1F / 16F;
    float z = (p[4] - 0.01F) * s; // um pouco à frente da face do modelo
    float x0 = p[0] * s, y0 = p[1] * s, x1 = p[2] * s, y1 = p[3] * s;
    int r = (cor >> 16) & 0xFF, g = (cor >> 8) & 0xFF, b = cor & 0xFF;
    var vc = buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(PERA));
    var ps = pose.m_85850_();
    float[] v = {
      x1, y1, 0F, 0F,
      x1, y0, 0F, 1F,
      x0, y0, 1F, 1F,
      x0, y1, 1F, 0F,
    };
    for (int i = 0; i < 16; i += 4) {
      vc.m_252986_(ps.m_252922_(), v[i], v[i + 1], z)
          .m_6122_(r, g, b, alpha)
          .m_7421_(v[i + 2], v[i + 3])
          .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_)
          .m_85969_(light)
          .m_252939_(ps.m_252943_(), 0F, 0F, -1F)
          .m_5752_();
    }
  }
}
