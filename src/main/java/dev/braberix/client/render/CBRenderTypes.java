package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * RenderTypes próprios do BrabeRix: o da tela (por textura, com cache) e os das zonas
 * (preenchimento e arestas, com ou sem teste de profundidade).
 */
public final class CBRenderTypes extends RenderType {

    /**
     * Private and never called. The class extends RenderType only so the factories below can use
     * its inherited members unqualified.
     */
    private CBRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                          boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Record equality covers all three fields, so each texture gets up to four cached RenderTypes:
     * smooth on or off, times emissive on or off.
     */
    private record Key(ResourceLocation texture, boolean smooth, boolean emissive) {}

    /**
     * Entries stay until forget removes them, so the map grows by one per distinct (texture,
     * smooth, emissive) ever requested.
     */
    private static final Map<Key, RenderType> CACHE = new HashMap<>();

    /**
     * RenderType da tela para uma textura; {@code smooth} liga o filtro linear e {@code emissive}
     * troca o shader. Cacheado por (textura, smooth, emissive).
     */
    public static RenderType screen(ResourceLocation texture, boolean smooth, boolean emissive) {
        // Equal keys return the same instance. Every entry shares the name "braberix_screen", so
        // the name does not tell them apart. Only the shader changes with emissive, and only the
        // texture filter changes with smooth.
        return CACHE.computeIfAbsent(new Key(texture, smooth, emissive), k -> m_173215_(
                "braberix_screen",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(k.emissive ? f_234323_ : f_173065_)
                        .m_173290_(new RenderStateShard.TextureStateShard(k.texture, k.smooth, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110158_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110687_(f_110114_)
                        .m_110691_(false)));
    }

    /** Remove do cache os RenderTypes que usam esta textura. */
    public static void forget(ResourceLocation texture) {
        // Drops every smooth/emissive variant of the texture at once. A later screen() call for it
        // builds new RenderTypes.
        CACHE.keySet().removeIf(k -> k.texture.equals(texture));
    }

    // -------------------------------------------------------------------------------------
    // Zonas: preenchimento translúcido e arestas. {@code profundidade} liga o teste de profundidade
    // LEQUAL; sem ele (xray) desenha por cima de tudo.
    // -------------------------------------------------------------------------------------

    /** Preenchimento com teste de profundidade. */
    public static final RenderType ZONE_FILL =
            zoneFill("braberix_zone_fill", true);

    /** Preenchimento sem teste de profundidade (visto através das paredes). */
    public static final RenderType ZONE_FILL_XRAY =
            zoneFill("braberix_zone_fill_xray", false);

    /** Arestas com teste de profundidade. */
    public static final RenderType ZONE_LINES =
            zoneLines("braberix_zone_lines", true, 2.5);

    /** Arestas finas sem teste de profundidade. */
    public static final RenderType ZONE_LINES_XRAY =
            zoneLines("braberix_zone_lines_xray", false, 1.5);

    /** Arestas grossas com teste de profundidade. */
    public static final RenderType ZONE_LINES_BOLD =
            zoneLines("braberix_zone_lines_bold", true, 5.0);

    /**
     * profundidade only picks which of the two depth shards is used. Everything else matches between
     * ZONE_FILL and ZONE_FILL_XRAY.
     */
    private static RenderType zoneFill(String name, boolean profundidade) {
        return m_173215_(
                name,
                DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS,
                16384,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173104_)
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110663_(profundidade ? f_110113_ : f_110111_)
                        .m_110691_(false));
    }

    /**
     * Line width is baked into the RenderType, so each width needs its own constant. That is why
     * there are three line types above.
     */
    private static RenderType zoneLines(String name, boolean profundidade, double largura) {
        return m_173215_(
                name,
                DefaultVertexFormat.f_166851_,
                VertexFormat.Mode.LINES,
                8192,
                false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173095_)
                        .m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(largura)))
                        .m_110669_(f_110119_)
                        .m_110685_(f_110139_)
                        .m_110675_(f_110129_)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110663_(profundidade ? f_110113_ : f_110111_)
                        .m_110691_(false));
    }
}
