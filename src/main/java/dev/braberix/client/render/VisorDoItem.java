package dev.braberix.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.braberix.BrabeRix;
import dev.braberix.client.peraos.Relogio;
import dev.braberix.client.peraos.RelogioDoItem;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Põe a hora no visor da TV de tubo, direto nos sprites do atlas de blocos.
 *
 * <p>A imagem base de cada sprite é lida do {@code .png} no disco
 * ({@code textures/<caminho>.png}); a cada hora nova faz-se uma cópia, pinta-se o visor e a cópia
 * é enviada ao atlas pelo {@link RelogioDoItem}. Se o sprite não tem o nome esperado ou o arquivo
 * não serve, o sprite fica sem relógio.
 *
 * <p>O horário vem do {@link Relogio}.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VisorDoItem {

    /**
     * The class holds only static state and is driven by the client tick event.
     */
    private VisorDoItem() {}

    /** Os sprites que levam o relógio. */
    private static final ResourceLocation[] SPRITES = {
            BrabeRix.id("item/mao/tv_crt_apagado"),
            BrabeRix.id("block/tv_tubo_icone")};

    // Geometria do visor, em pixels da textura 256x256.
    private static final int VX = 108, VY = 124, VW = 96, VH = 32; // visor: (108,124)-(204,156)
    /**
     * The digit area (112,127)-(200,153) sits inside the display, so a 4-pixel margin of
     * background shows on the left and right.
     */
    private static final int DX = 112, DY = 127, DW = 88, DH = 26; // área dos dígitos dentro do visor
    private static final int FUNDO = abgr(10, 18, 14);   // verde-negro apagado
    private static final int AMBAR = abgr(255, 176, 64); // âmbar dos segmentos

    /**
     * Por sprite (índice de {@link #SPRITES}): o último sprite tratado, a imagem base lida do
     * disco e se o sprite foi deixado sem relógio.
     */
    private static final TextureAtlasSprite[] feito = new TextureAtlasSprite[SPRITES.length];
    private static final NativeImage[] base = new NativeImage[SPRITES.length];
    private static final boolean[] semJeito = new boolean[SPRITES.length];
    private static String hora = "";

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        String h = Relogio.hora();
        // On the first tick this is usually true, so every sprite is painted once even without a
        // reload.
        boolean mudou = !h.equals(hora); // regrava só quando a hora muda
        hora = h;

        TextureAtlas atlas;
        try {
            atlas = mc.m_91304_().m_119428_(InventoryMenu.f_39692_);
        } catch (Exception ex) {
            return;
        }

        for (int i = 0; i < SPRITES.length; i++) {
            TextureAtlasSprite sp = atlas.m_118316_(SPRITES[i]);
            // Refeita se o objeto mudou (recarga do atlas) OU se deu hora nova.
            boolean novo = sp != feito[i];
            // The atlas was not reloaded and the hour is unchanged, so the pixels already sent are
            // still current.
            if (!novo && !mudou) continue;

            if (novo) {
                feito[i] = sp;
                // O sprite precisa ter exatamente o nome esperado; senão fica sem relógio.
                semJeito[i] = !sp.m_245424_().m_246162_().equals(SPRITES[i]);
                // The old base holds native memory, so it is closed before being dropped or
                // replaced.
                if (base[i] != null) { base[i].close(); base[i] = null; }
                if (!semJeito[i]) base[i] = ler(mc, SPRITES[i]);
                // A missing or unusable file leaves the sprite without a clock until the atlas
                // hands out a different sprite object.
                if (base[i] == null) semJeito[i] = true;
            }
            // A sprite marked here, including after a failure below, is skipped until a reload
            // replaces the object.
            if (semJeito[i]) continue;

            try {
                // The clock is painted on a copy so the base stays clean and the next hour starts
                // from unpainted pixels.
                NativeImage img = new NativeImage(base[i].m_84982_(), base[i].m_85084_(), false);
                try {
                    img.m_85054_(base[i]);
                    pintar(img, h);
                    RelogioDoItem.enviar(atlas, sp, img);
                } finally {
                    img.close();
                }
            } catch (Exception ex) {
                semJeito[i] = true;
                BrabeRix.LOG.warn("[BrabeRix] n\u00e3o deu para p\u00f4r a hora no visor da TV de tubo: {}",
                        ex.toString());
            }
        }
    }

    /**
     * Lê o {@code .png} deste sprite: {@code <ns>:textures/<caminho>.png}, sem passar pelo atlas.
     * {@code null} se o arquivo não está lá, não é um 256×256 ou não pôde ser lido.
     */
    private static NativeImage ler(Minecraft mc, ResourceLocation sprite) {
        ResourceLocation arq = new ResourceLocation(sprite.m_135827_(),
                "textures/" + sprite.m_135815_() + ".png");
        Optional<Resource> recurso = mc.m_91098_().m_213713_(arq);
        if (recurso.isEmpty()) return null;
        try (InputStream in = recurso.get().m_215507_()) {
            NativeImage img = NativeImage.m_85058_(in);
            // The display geometry is in pixels of a 256x256 texture, so any other size is
            // refused.
            if (img.m_84982_() != 256 || img.m_85084_() != 256) { img.close(); return null; }
            return img;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Carimba a hora no visor — fundo apagado e 7 segmentos âmbar. */
    private static void pintar(NativeImage img, String hora) {
        // fundo do visor
        for (int y = VY; y < VY + VH; y++)
            for (int x = VX; x < VX + VW; x++)
                img.m_84988_(x, y, FUNDO);

        // 88 / 4.4 = 20 px per digit and 8 px for the colon, so "HH:MM" fills exactly DW: 4·20 + 8
        // = 88.
        float dw = DW / 4.4f;          // 4 dígitos + dois-pontos estreito (0.4 de dígito)
        float cx = DX;
        // round(26 · 0.13) = round(3.38) = 3 px, with at least 1 px for very small heights.
        int k = Math.max(1, Math.round(DH * 0.13f));      // espessura do segmento
        // This gives top 127, middle 140 and bottom 152.
        float t = DY, mid = DY + DH / 2f, bt = DY + DH - 1f;
        for (char ch : hora.toCharArray()) {
            if (ch == ':') {
                caixa(img, cx + dw * 0.05f, t + DH * 0.30f, cx + dw * 0.20f, t + DH * 0.38f);
                caixa(img, cx + dw * 0.05f, t + DH * 0.62f, cx + dw * 0.20f, t + DH * 0.70f);
                cx += dw * 0.4f;
                continue;
            }
            // For the first digit, a = 115 and b = 128, the left and right edges of its segments.
            float a = cx + dw * 0.15f, b = cx + dw * 0.80f;
            String on = switch (ch) {
                case '0' -> "abcdef";    case '1' -> "bc";        case '2' -> "abged";
                case '3' -> "abgcd";     case '4' -> "fgbc";      case '5' -> "afgcd";
                case '6' -> "afgedc";    case '7' -> "abc";       case '8' -> "abcdefg";
                // Any other character draws nothing but still takes a full digit width.
                case '9' -> "abcdfg";    default -> "";
            };
            for (char seg : on.toCharArray()) switch (seg) {
                case 'a' -> caixa(img, a, t, b, t + k);
                case 'b' -> caixa(img, b - k, t, b, mid);
                case 'c' -> caixa(img, b - k, mid, b, bt);
                case 'd' -> caixa(img, a, bt - k, b, bt);
                case 'e' -> caixa(img, a, mid, a + k, bt);
                case 'f' -> caixa(img, a, t, a + k, mid);
                case 'g' -> caixa(img, a, mid - k / 2f, b, mid + k / 2f);
                default -> { }
            }
            cx += dw;
        }
    }

    private static void caixa(NativeImage img, float x0, float y0, float x1, float y1) {
        // Both ends are included, so a box from t to t + k is k + 1 pixels thick.
        int ax = Math.round(x0), bx = Math.round(x1), ay = Math.round(y0), by = Math.round(y1);
        for (int y = ay; y <= by; y++)
            for (int x = ax; x <= bx; x++)
                if (x >= VX && x < VX + VW && y >= VY && y < VY + VH) // nunca fora do visor
                    img.m_84988_(x, y, AMBAR);
    }

    /**
     * This packs 0xAABBGGRR, with red in the low byte and alpha fully opaque.
     */
    private static int abgr(int r, int g, int b) { return 0xFF000000 | (b << 16) | (g << 8) | r; }
}
