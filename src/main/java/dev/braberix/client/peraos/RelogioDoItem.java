package dev.braberix.client.peraos;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Escreve a hora na tela dos itens perafone e tablet, pintando direto no
 * sprite deles no mapa de blocos.
 *
 * <p>A cada tick em que a hora muda ou o sprite troca, copia a imagem original
 * da tela, desenha a hora por cima e manda de volta para o mapa, com os
 * mipmaps.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RelogioDoItem {

    private RelogioDoItem() {}

    /**
     * Uma tela de item: o sprite no mapa, o PNG original, o tamanho dele e o
     * canto onde vai a hora.
     */
    private record Tela(ResourceLocation sprite, ResourceLocation arquivo, int w, int h, int x, int y) {}

    /** As telas com hora: a do perafone (48×112) e a do tablet (112×80). */
    private static final Tela[] TELAS = {
        new Tela(BrabeRix.id("item/perafone_tela"), BrabeRix.id("textures/item/perafone_tela.png"),
                48, 112, 11, 24),
        new Tela(BrabeRix.id("item/tablet_tela"), BrabeRix.id("textures/item/tablet_tela.png"),
                112, 80, 39, 18),
    };

    /** Dígitos de 0 a 9 em 5×9 pixels; {@code X} é pixel aceso. */
    private static final String[][] FONTE = {
            {".XXX.", "X...X", "X...X", "X...X", "X...X", "X...X", "X...X", "X...X", ".XXX."}, // 0
            {"..X..", ".XX..", "..X..", "..X..", "..X..", "..X..", "..X..", "..X..", ".XXX."}, // 1
            {".XXX.", "X...X", "....X", "....X", "...X.", "..X..", ".X...", "X....", "XXXXX"}, // 2
            {".XXX.", "X...X", "....X", "....X", "..XX.", "....X", "....X", "X...X", ".XXX."}, // 3
            {"...X.", "..XX.", ".X.X.", "X..X.", "X..X.", "XXXXX", "...X.", "...X.", "...X."}, // 4
            {"XXXXX", "X....", "X....", "XXXX.", "....X", "....X", "....X", "X...X", ".XXX."}, // 5
            {".XXX.", "X...X", "X....", "X....", "XXXX.", "X...X", "X...X", "X...X", ".XXX."}, // 6
            {"XXXXX", "....X", "....X", "...X.", "...X.", "..X..", "..X..", "..X..", "..X.."}, // 7
            {".XXX.", "X...X", "X...X", "X...X", ".XXX.", "X...X", "X...X", "X...X", ".XXX."}, // 8
            {".XXX.", "X...X", "X...X", "X...X", ".XXXX", "....X", "....X", "X...X", ".XXX."}  // 9
    };
    /**
     * One column wide, so with its gap the colon takes 2 pixels against 6 for a digit.
     */
    private static final String[] DOIS_PONTOS =
            {".", ".", "X", ".", ".", ".", "X", ".", "."};

    /** Cor dos dígitos, quase branca (em ABGR, como o NativeImage guarda). */
    private static final int BRANCO = 0xFFFAF7F6;

    /** O último sprite pintado de cada tela, para saber se o mapa trocou por baixo. */
    private static final TextureAtlasSprite[] feito = new TextureAtlasSprite[TELAS.length];
    /** A imagem original (antes da hora) de cada tela; fechada quando o sprite troca. */
    private static final NativeImage[] base = new NativeImage[TELAS.length];
    /** Telas que não dá para pintar: puladas até o sprite trocar. */
    private static final boolean[] semJeito = new boolean[TELAS.length];

    /** A hora que está escrita agora; se a do relógio for outra, repintamos. */
    private static String hora = "";

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, only in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return; // fora de um mundo não pinta nada

        String h = Relogio.hora();
        // Any change of the HH:MM text forces a repaint of every screen.
        boolean mudouHora = !h.equals(hora);
        hora = h;

        TextureAtlas atlas;
        try {
            atlas = mc.m_91304_().m_119428_(InventoryMenu.f_39692_);
        } catch (Exception ex) {
            return;
        }
        for (int i = 0; i < TELAS.length; i++) {
            TextureAtlasSprite sprite = atlas.m_118316_(TELAS[i].sprite());
            // Compared by identity: a texture reload brings a new sprite object and forces the
            // base to be read again.
            boolean novo = sprite != feito[i];
            // Hora igual e o mapa não trocou: nada a fazer.
            if (!novo && !mudouHora) continue;

            if (novo) {
                feito[i] = sprite;
                semJeito[i] = false;
                // Sprite novo: a base anterior não serve mais, libero a memória.
                if (base[i] != null) {
                    base[i].close();
                    base[i] = null;
                }
                // O mapa devolveu outro sprite (o de textura faltando, por
                // exemplo): não pinta nele.
                if (!sprite.m_245424_().m_246162_().equals(TELAS[i].sprite())) {
                    semJeito[i] = true;
                    continue;
                }
                // Read once per sprite and reused on each repaint until the sprite changes.
                base[i] = ler(mc, TELAS[i]);
                if (base[i] == null) { // sem PNG, ilegível ou de outro tamanho
                    semJeito[i] = true;
                    continue;
                }
            }
            if (semJeito[i]) continue;

            try {
                // Always drawn from the untouched base, so old digits never pile up.
                enviar(atlas, sprite, desenhar(base[i], TELAS[i], h));
            } catch (Exception ex) {
                // A hora é enfeite: se algo falhar, largamos mão da tela em vez
                // de derrubar o jogo.
                semJeito[i] = true;
                BrabeRix.LOG.warn("[BrabeRix] não deu para pôr a hora na tela do item: {}",
                        ex.toString());
            }
        }
    }

    /**
     * O PNG original da tela, ou {@code null} se faltar, não der para ler ou
     * não tiver o tamanho esperado.
     */
    private static NativeImage ler(Minecraft mc, Tela t) {
        Optional<Resource> recurso = mc.m_91098_().m_213713_(t.arquivo());
        if (recurso.isEmpty()) return null;
        try (InputStream in = recurso.get().m_215507_()) {
            NativeImage img = NativeImage.m_85058_(in);
            // The size check keeps the 25×9 corner and the sprite upload inside the image.
            if (img.m_84982_() != t.w() || img.m_85084_() != t.h()) {
                img.close();
                return null;
            }
            return img;
        } catch (Exception ex) {
            return null; // PNG ilegível
        }
    }

    /**
     * Uma cópia da imagem da tela com a hora escrita: apaga o canto de 25×9
     * com a cor da coluna 2 de cada linha e pinta os dígitos por cima.
     */
    private static NativeImage desenhar(NativeImage imagem, Tela t, String hora) {
        // Works on a copy because enviar closes the image it receives, and the base has to
        // survive.
        NativeImage img = new NativeImage(imagem.m_84982_(), imagem.m_85084_(), false);
        img.m_85054_(imagem);
        for (int yy = 0; yy < 9; yy++) {
            // Each row is erased with the pixel at column 2 of that same row, so a vertical
            // gradient behind the time survives.
            int fundo = imagem.m_84985_(2, t.y() + yy);
            for (int xx = 0; xx < 25; xx++) img.m_84988_(t.x() + xx, t.y() + yy, fundo);
        }
        // For "12:30": four digits at 6 pixels, plus the colon at 2, minus the last gap gives 25
        // pixels, the width erased above.
        int x = t.x();
        for (int i = 0; i < hora.length(); i++) {
            char c = hora.charAt(i);
            // Any other character is skipped without advancing.
            String[] g = c == ':' ? DOIS_PONTOS : (c >= '0' && c <= '9') ? FONTE[c - '0'] : null;
            if (g == null) continue;
            for (int gy = 0; gy < g.length; gy++) {
                for (int gx = 0; gx < g[gy].length(); gx++) {
                    if (g[gy].charAt(gx) == 'X') img.m_84988_(x + gx, t.y() + gy, BRANCO);
                }
            }
            x += g[0].length() + 1; // um pixel limpo entre um caractere e outro
        }
        return img;
    }

    /**
     * Manda a imagem de volta para o sprite do mapa de texturas. Como o mapa
     * de blocos tem mipmaps, os níveis menores saem do MipmapGenerator e cada
     * um vai para o seu nível.
     */
    public static void enviar(TextureAtlas atlas, TextureAtlasSprite sprite, NativeImage img) {
        // The GL query below reads the texture bound to GL_TEXTURE_2D, so the atlas has to be
        // bound first.
        RenderSystem.bindTexture(atlas.m_117963_());
        // Níveis de mipmap do mapa, no máximo 4, descendo até o tamanho da
        // imagem dividir certinho por 2 elevado ao nível.
        int niveis = Math.max(0, Math.min(4, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D,
                GL12.GL_TEXTURE_MAX_LEVEL)));
        // A level is dropped while a side is not a multiple of 2^levels. A width of 40 at 4 levels
        // gives 32, so it falls to 3. Both screens keep 4.
        while (niveis > 0 && ((img.m_84982_() >> niveis << niveis) != img.m_84982_()
                || (img.m_85084_() >> niveis << niveis) != img.m_85084_())) niveis--;
        NativeImage[] mips = MipmapGenerator.m_246246_(new NativeImage[] {img}, niveis);
        try {
            for (int n = 0; n < mips.length; n++) {
                // Each level goes to the sprite position and the image size divided by 2^n.
                mips[n].m_85003_(n, sprite.m_174743_() >> n, sprite.m_174744_() >> n,
                        0, 0, mips[n].m_84982_(), mips[n].m_85084_(), mips.length > 1, false);
            }
        } finally {
            for (NativeImage m : mips) m.close(); // o nível 0 é a própria imagem recebida
        }
    }
}
