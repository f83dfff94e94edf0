package dev.braberix.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.client.ClientFones;

import java.io.Reader;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Os fones na cabeça do jogador: uma malha de triângulos lida de
 * models/fone/ e a textura escolhida pelo estilo e acabamento vindos de
 * ClientFones.
 *
 * Desligada: a camada não é anexada a nenhum renderizador.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FonesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Liga a camada dos fones. */
    public static final boolean LIGADO = false;
    /** Modelo por estilo: models/fone/&lt;nome&gt;.json. */
    private static final String[] MODELOS = {"fone", "fone_compacto", "fone_buds"};

    /** Triângulos em grupos de 15 floats (3 vértices {@code x,y,z,u,v}), uma
     * normal por triângulo e as texturas prata e preta. */
    private record Malha(float[] tris, float[] normais, ResourceLocation prata, ResourceLocation preto) {}

    /**
     * One slot per entry of MODELOS. A slot stays null when its model fails to load.
     */
    private static final Malha[] MALHAS = new Malha[MODELOS.length];

    public FonesLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pai) {
        super(pai);
    }

    /** Camada desligada: nada é anexado. */
    @SubscribeEvent
    public static void camadas(EntityRenderersEvent.AddLayers e) {
    }

    @SubscribeEvent
    public static void recarregar(RegisterClientReloadListenersEvent e) {
        // Every resource reload reads all three models again.
        e.registerReloadListener((ResourceManagerReloadListener) FonesLayer::ler);
    }

    private static void ler(ResourceManager rm) {
        for (int i = 0; i < MODELOS.length; i++) {
            MALHAS[i] = ler(rm, MODELOS[i]);
        }
    }

    private static Malha ler(ResourceManager rm, String nome) {
        ResourceLocation onde = BrabeRix.id("models/fone/" + nome + ".json");
        try (Reader r = rm.m_215597_(onde)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            JsonArray a = o.getAsJsonArray("tris");
            // A trailing incomplete triangle is dropped: 32 values keep 30, which is two
            // triangles.
            float[] t = new float[a.size() - a.size() % 15];
            for (int i = 0; i < t.length; i++) t[i] = a.get(i).getAsFloat();
            // normal de cada triângulo (sombreado chapado)
            float[] n = new float[(t.length / 15) * 3];
            for (int k = 0; k < t.length / 15; k++) {
                int b = k * 15;
                // Edges from vertex 0 to vertices 1 and 2. Each vertex takes 5 floats, hence
                // offsets 5 and 10.
                float ax = t[b + 5] - t[b], ay = t[b + 6] - t[b + 1], az = t[b + 7] - t[b + 2];
                float bx = t[b + 10] - t[b], by = t[b + 11] - t[b + 1], bz = t[b + 12] - t[b + 2];
                float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Degenerate triangles keep a zero normal.
                if (len > 1e-8f) {
                    n[k * 3] = nx / len;
                    n[k * 3 + 1] = ny / len;
                    n[k * 3 + 2] = nz / len;
                }
            }
            // a textura vem do modelo (padrão "fone"): um par _prata e _preto
            String tex = o.has("textura") ? o.get("textura").getAsString() : "fone";
            return new Malha(t, n,
                BrabeRix.id("textures/entity/" + tex + "_prata.png"),
                BrabeRix.id("textures/entity/" + tex + "_preto.png"));
        } catch (Exception ex) {
            // modelo ausente ou inválido: fica sem malha
            BrabeRix.LOG.warn("[BrabeRix] o fone ({}) não carregou: {}", onde, ex.toString());
            // Any failure, including a missing "tris" array, yields null instead of stopping the
            // reload.
            return null;
        }
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf, int luz, AbstractClientPlayer p,
                        float limb, float limbAmt, float pt, float age, float headYaw, float headPitch) {
        ClientFones.Fone fone = ClientFones.de(p.m_19879_());
        // sem fone, invisível ou com algo na cabeça: nada a desenhar
        if (fone == null || p.m_20145_() || !p.m_6844_(EquipmentSlot.HEAD).m_41619_()) return;
        // The style is clamped to the table: -1 picks slot 0 and 7 picks slot 2.
        Malha m = MALHAS[Math.max(0, Math.min(MALHAS.length - 1, fone.estilo()))];
        if (m == null) m = MALHAS[0];       // modelo do estilo não carregou: usa o primeiro
        if (m == null || m.tris().length == 0) return;          // nada carregado
        float[] t = m.tris(), n = m.normais();
        ps.m_85836_();
        // segue a cabeça do modelo do jogador
        m_117386_().f_102808_.m_104299_(ps);
        // posiciona a malha na cabeça, vira de cabeça para baixo e centra
        ps.m_252880_(0f, -0.25f, 0f);
        ps.m_252781_(Axis.f_252529_.m_252977_(180f));
        // This shift comes before the 1/16 scale, so it is in blocks. A vertex at pixel (8, 8, 8)
        // lands on the origin.
        ps.m_252880_(-0.5f, -0.5f, -0.5f);
        // coordenadas da malha em pixels (1/16 de bloco)
        ps.m_85841_(0.0625f, 0.0625f, 0.0625f);
        // textura pelo acabamento do fone
        VertexConsumer vt = buf.m_6299_(RenderType.m_110458_(fone.preto() ? m.preto() : m.prata()));
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f nm = ps.m_85850_().m_252943_();
        for (int k = 0; k < t.length / 15; k++) {
            int b = k * 15;
            float nx = n[k * 3], ny = n[k * 3 + 1], nz = n[k * 3 + 2];
            // cada triângulo sai como quad, com o 3º vértice repetido
            for (int c = 0; c < 4; c++) {
                // c = 3 reuses the offset of vertex 2, b + 10.
                int v = b + Math.min(c, 2) * 5;
                vt.m_252986_(pose, t[v], t[v + 1], t[v + 2])
                    .m_85950_(1f, 1f, 1f, 1f)
                    .m_7421_(t[v + 3], t[v + 4])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(luz)
                    .m_252939_(nm, nx, ny, nz)
                    .m_5752_();
            }
        }
        // Pairs with the push above.
        ps.m_85849_();
    }
}
