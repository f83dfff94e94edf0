package dev.braberix.client.render;

import dev.braberix.block.ScreenBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Efeitos de estado do quadro: a cobertura que some ao ligar, o clarão ao ligar e
 * desligar e o brilho ao entrar numa parede nova. Numa parede, cada peça atrasa conforme
 * a distância até o mestre. Tudo é calculado só no cliente.
 */
final class VidaQuadro {

  private VidaQuadro() {}

  /** Atraso por peça de distância até o mestre da parede. */
  private static final long PASSO_MS = 80;

  private static final long ACENDE_MS = 240;
  private static final long CLARAO_MS = 260;
  private static final long BRILHO_MS = 520;

  /** Estado por bloco, para perceber as mudanças entre um quadro e outro. */
  static final class Estado {
    boolean visto;
    boolean on;
    int wallId;
    long liga;
    long desliga;
    long junta;
    long atraso;
  }

  private static final java.util.Map<ScreenBlockEntity, Estado> ESTADO =
      new java.util.WeakHashMap<>();

  static Estado update(ScreenBlockEntity be) {
    Estado e = ESTADO.computeIfAbsent(be, k -> new Estado());
    ScreenBlockEntity ctl = be.controller() != null ? be.controller() : be;
    boolean on = ctl.isOn();
    dev.braberix.screen.WallInfo w = be.wall();
    // Zero means no wall, so leaving a wall never triggers the join glow.
    int id = w != null ? w.id() : 0;
    long now = System.currentTimeMillis();

    if (!e.visto) {
      // Primeira vez visto: só registra o estado, sem efeito.
      e.visto = true;
    } else {
      if (on && !e.on) {
        e.liga = now;
      }
      if (!on && e.on) {
        e.desliga = now;
      }
      if (id != e.wallId && id != 0) {
        e.junta = now;
      }
    }
    e.on = on;
    e.wallId = id;
    // Recomputed every frame, so the delay follows the tile's current place in the wall.
    e.atraso = w == null ? 0 : distancia(be, w) * PASSO_MS;
    return e;
  }

  /** Distância em peças (coluna mais linha) entre esta peça e o mestre da parede. */
  private static long distancia(ScreenBlockEntity be, dev.braberix.screen.WallInfo w) {
    Direction f = be.facing();
    BlockPos origin = w.origin(be.m_58899_(), f);
    BlockPos m = w.master();
    Direction right =
        dev.braberix.screen.WallInfo.right(f);
    // The master's column is its offset along the wall's right direction, and its row counts down
    // from the origin's Y. For example, a master 2 right and 1 below a tile at col 0, row 0 gives
    // distance 3 and an 80 * 3 = 240 ms delay.
    int mc =
        (m.m_123341_() - origin.m_123341_()) * right.m_122429_()
            + (m.m_123343_() - origin.m_123343_()) * right.m_122431_();
    int mr = origin.m_123342_() - m.m_123342_();
    return Math.abs(w.col() - mc) + Math.abs(w.row() - mr);
  }

  /** Cobertura ao ligar: 1 até chegar a vez da peça, depois cai até 0. */
  static float cobre(Estado e, long now) {
    // liga == 0 means no switch-on has been seen, so nothing is covered.
    if (e.liga == 0) {
      return 0F;
    }
    long t = now - e.liga - e.atraso;
    if (t < 0) {
      return 1F;
    }
    return t >= ACENDE_MS ? 0F : 1F - t / (float) ACENDE_MS;
  }

  /** Clarão ao ligar e, mais forte, ao desligar. */
  static float clarao(Estado e, long now) {
    float a = 0F;
    if (e.liga > 0) {
      a = Math.max(a, pulso(now - e.liga - e.atraso, CLARAO_MS) * 0.45F);
    }
    if (e.desliga > 0) {
      // When both flashes overlap, the stronger one wins.
      a = Math.max(a, pulso(now - e.desliga - e.atraso, CLARAO_MS) * 0.7F);
    }
    return a;
  }

  /** Brilho ao entrar numa parede nova, com metade do atraso da peça. */
  static float brilho(Estado e, long now) {
    return e.junta == 0 ? 0F : pulso(now - e.junta - e.atraso / 2, BRILHO_MS);
  }

  /** Pulso que sobe rápido no primeiro quinto da duração e desce no resto. */
  private static float pulso(long t, long dur) {
    if (t < 0 || t >= dur) {
      return 0F;
    }
    float x = t / (float) dur;
    // With dur = 260 the peak is at 52 ms, and t = 156 gives 0.5.
    return x < 0.2F ? x / 0.2F : 1F - (x - 0.2F) / 0.8F;
  }
}
