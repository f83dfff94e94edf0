package dev.braberix.client.mao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.BrabeRix;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Carrega, dos arquivos {@code animacoes/*.json}, as animações com que a mão
 * segura cada aparelho, separadas em primeira e terceira pessoa.
 */
public final class AnimacaoMao implements ResourceManagerReloadListener {

    /**
     * The only instance, since the constructor is private. Every lookup goes through the static
     * map that this listener rebuilds.
     */
    public static final AnimacaoMao INSTANCIA = new AnimacaoMao();

    private AnimacaoMao() {
    }

    /** Posição + rotação de um osso; reusável sem alocar. */
    public static final class Pose {
        /**
         * Both fields are mutable and get overwritten in place, so callers can keep one Pose and
         * refill it every frame.
         */
        public final Vector3f pos = new Vector3f();
        public final Quaternionf rot = new Quaternionf();

        public Pose set(Pose o) {
            pos.set(o.pos);
            rot.set(o.rot);
            return this;
        }

        /** Interpola na direção de {@code o} pela fração {@code a}, com a rotação em slerp. */
        public Pose mistura(Pose o, float a) {
            pos.lerp(o.pos, a);
            rot.slerp(o.rot, a);
            return this;
        }
    }

    /** Um clipe da animação. */
    public static final class Clipe {
        public final float duracao;
        public final boolean laco;
        private final int fps;
        private final int quadros;
        /** osso -> {@code [x, y, z, qx, qy, qz, qw]} por quadro. */
        private final Map<String, float[]> ossos;
        /** Um nível de luz por quadro; nulo quando o clipe não traz luz. */
        @Nullable
        private final byte[] luz;

        Clipe(float duracao, boolean laco, int fps, int quadros, Map<String, float[]> ossos, @Nullable byte[] luz) {
            this.duracao = duracao;
            this.laco = laco;
            this.fps = fps;
            this.quadros = quadros;
            this.ossos = ossos;
            this.luz = luz;
        }

        /**
         * A looping clip wraps t by its length, and a clip that doesn't loop holds its last frame.
         * The result is a fractional frame index clamped to [0, quadros - 1]. Example: fps 20,
         * duracao 2 s, looping, t = 2.5 s gives 0.5 s, which is index 10.0.
         */
        private float indice(float t) {
            if (laco && duracao > 0) {
                t %= duracao;
            }
            // A negative t, which keeps its sign through %, is clamped to frame 0.
            return Math.max(0, Math.min(quadros - 1, t * fps));
        }

        /**
         * Preenche {@code out} com a pose do osso no instante {@code t}
         * (segundos). Zero se o osso não está no clipe.
         */
        public Pose osso(String nome, float t, Pose out) {
            float[] d = ossos.get(nome);
            if (d == null) {
                out.pos.zero();
                out.rot.identity();
                return out;
            }
            // Example: f = 3.25 gives i0 = 3, i1 = 4 and a = 0.25. The offsets are 21 and 28,
            // because each frame takes 7 floats.
            float f = indice(t);
            int i0 = (int) f;
            // On the last frame, i1 stays equal to i0 so the read never goes past the array.
            int i1 = Math.min(quadros - 1, i0 + 1);
            float a = f - i0;
            int o0 = i0 * 7;
            int o1 = i1 * 7;
            out.pos.set(d[o0] + (d[o1] - d[o0]) * a, d[o0 + 1] + (d[o1 + 1] - d[o0 + 1]) * a,
                    d[o0 + 2] + (d[o1 + 2] - d[o0 + 2]) * a);
            out.rot.set(d[o0 + 3], d[o0 + 4], d[o0 + 5], d[o0 + 6]);
            // The slerp is skipped when a is 0, because the rotation is already exactly frame i0.
            if (a > 0) {
                // TMP is shared by every clip, so its value only means something inside this call.
                out.rot.slerp(TMP.set(d[o1 + 3], d[o1 + 4], d[o1 + 5], d[o1 + 6]), a);
            }
            return out;
        }

        /** {@code true} se o clipe traz o osso. */
        public boolean tem(String nome) {
            return ossos.containsKey(nome);
        }

        /** {@code true} se o aparelho está aceso no instante {@code t}. */
        public boolean luz(float t) {
            // A level of 0 means off. A clip without light is therefore always on.
            return nivelLuz(t) != 0;
        }

        /** Nível de luz do aparelho no instante {@code t}; 1 quando o clipe não traz luz. */
        public int nivelLuz(float t) {
            // Light is not interpolated. It takes the frame truncated from the fractional index.
            return luz == null ? 1 : luz[(int) indice(t)];
        }
    }

    /** Quaternião reusado na interpolação da rotação. */
    private static final Quaternionf TMP = new Quaternionf();

    /** Posição da mão ocupada e do espaço, lidas do bloco {@code conviver}. */
    public record Conviver(boolean temOcupada, float ox, float oy, float oz, float giro,
                           float arfa, float ex, float ey, float ez) {

        /** Valores usados quando o arquivo não traz {@code conviver}. */
        public static final Conviver PADRAO = new Conviver(false, 5.5f, -2f, 1.5f, 30f, -16f,
                1.5f, -4.5f, 0.5f);
    }

    /** Parâmetros físicos do aparelho, lidos do arquivo. */
    public record Fisica(float peso, boolean duas, float corre) {

        /**
         * Matches the defaults that fisica() uses for each missing field: peso 0, duas false,
         * corre 1.
         */
        public static final Fisica LEVE = new Fisica(0f, false, 1f);
    }

    /** Pose da terceira pessoa com um só aparelho, lida do bloco {@code uma}. */
    public record Uma3(Vector3f pos, Quaternionf giro, Vector3f pega, @Nullable Quaternionf braco) {
    }

    /** Um som tocado no instante {@code t} do clipe. */
    public record Som(float t, ResourceLocation som, float vol, float tom) {
    }

    /** Uma peça do aparelho montado: modelo próprio e pivô. */
    public record Peca(String nome, ResourceLocation modelo, Vector3f pivo, @Nullable String espelho) {

        /** Pivô relativo ao centro do bloco (8, 8, 8), multiplicado pela escala. */
        public Vector3f repouso(float escala, Vector3f out) {
            // Example: pivo (8, 12, 8) with escala 0.5 gives (0, 2, 0).
            return out.set(pivo).sub(8f, 8f, 8f).mul(escala);
        }
    }

    public record Conjunto(float escala, float escala3p, Map<String, Clipe> primeira,
                           Map<String, Clipe> terceira, Conviver conviver, Fisica fisica,
                           @Nullable Uma3 uma3, Map<String, java.util.List<Som>> sons,
                           Map<String, Peca> pecas, java.util.List<ResourceLocation> semPecas) {

        /** Sons do clipe, em ordem de tempo; vazio se o clipe não tem sons. */
        public java.util.List<Som> sons(String clipe) {
            return sons.getOrDefault(clipe, java.util.List.of());
        }

        /** Se o aparelho é montado em peças. */
        public boolean temPecas() {
            // Both the piece map and the sem_pecas list must be non-empty.
            return !pecas.isEmpty() && !semPecas.isEmpty();
        }

        @Nullable
        public Clipe p(String nome) {
            return primeira.get(nome);
        }

        @Nullable
        public Clipe t(String nome) {
            return terceira.get(nome);
        }
    }

    /**
     * Replaced as a whole on each reload. Readers see either the old map or the new one, never one
     * being filled.
     */
    private static volatile Map<Item, Conjunto> porItem = Map.of();

    @Nullable
    public static Conjunto de(Item item) {
        return porItem.get(item);
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        Map<Item, Conjunto> novo = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager
                .m_214159_("animacoes", rl -> rl.m_135815_().endsWith(".json")).entrySet()) {
            try (Reader r = e.getValue().m_215508_()) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                Item item = ForgeRegistries.ITEMS
                        .getValue(new ResourceLocation(o.get("item").getAsString()));
                // A null item skips the file without a warning.
                if (item == null) {
                    continue;
                }
                int fps = o.get("fps").getAsInt();
                // "primeira" is required, because its absence throws and skips the file.
                // "terceira" is optional.
                JsonObject p = o.getAsJsonObject("primeira");
                JsonObject t = o.getAsJsonObject("terceira");
                // Escala da terceira pessoa; 0,55 quando o arquivo não traz.
                float e3 = t != null && t.has("escala") ? t.get("escala").getAsFloat() : 0.55f;
                // If two files name the same item, the one read later replaces the earlier one.
                novo.put(item, new Conjunto(p.get("escala").getAsFloat(), e3,
                        clipes(p, fps), clipes(t, fps), conviver(p), fisica(p), uma3(t),
                        sons(o), pecas(o), semPecas(o)));
            } catch (Exception ex) {
                // Um arquivo com defeito é pulado e os demais seguem carregando.
                BrabeRix.LOG.warn("[BrabeRix] animação da mão com defeito: {} ({})", e.getKey(), ex.toString());
            }
        }
        // An immutable copy, published with a single volatile write.
        porItem = Map.copyOf(novo);
    }

    /**
     * Os sons de cada clipe, do bloco "sons": mapa clipe -> lista de
     * {@code {t, som, vol, tom}}, ordenada por {@code t}.
     */
    private static Map<String, java.util.List<Som>> sons(JsonObject o) {
        if (!o.has("sons")) {
            return Map.of();
        }
        Map<String, java.util.List<Som>> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("sons").entrySet()) {
            java.util.List<Som> lista = new java.util.ArrayList<>();
            for (JsonElement x : e.getValue().getAsJsonArray()) {
                JsonObject s = x.getAsJsonObject();
                ResourceLocation id = ResourceLocation.m_135820_(s.get("som").getAsString());
                // A sound with an invalid id is dropped, and the rest of its list is kept.
                if (id != null) {
                    lista.add(new Som(s.get("t").getAsFloat(), id, num(s, "vol", 1f), num(s, "tom", 1f)));
                }
            }
            // The sort is stable, so sounds with the same t keep the order they had in the file.
            lista.sort(java.util.Comparator.comparingDouble(Som::t));
            out.put(e.getKey(), java.util.List.copyOf(lista));
        }
        return Map.copyOf(out);
    }

    /** As peças do aparelho: nome -> modelo + pivô. */
    private static Map<String, Peca> pecas(JsonObject o) {
        if (!o.has("pecas")) {
            return Map.of();
        }
        Map<String, Peca> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("pecas").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            ResourceLocation m = ResourceLocation.m_135820_(p.get("modelo").getAsString());
            // A piece with an invalid model is left out, and the other pieces still load.
            if (m == null) {
                continue;
            }
            out.put(e.getKey(), new Peca(e.getKey(), m, vec(p, "pivo"),
                    p.has("espelho") ? p.get("espelho").getAsString() : null));
        }
        return Map.copyOf(out);
    }

    /** Os modelos listados em {@code sem_pecas}. */
    private static java.util.List<ResourceLocation> semPecas(JsonObject o) {
        if (!o.has("sem_pecas")) {
            return java.util.List.of();
        }
        java.util.List<ResourceLocation> out = new java.util.ArrayList<>();
        for (JsonElement x : o.getAsJsonArray("sem_pecas")) {
            ResourceLocation r = ResourceLocation.m_135820_(x.getAsString());
            if (r != null) {
                out.add(r);
            }
        }
        return java.util.List.copyOf(out);
    }

    /**
     * Accepts a null block, so optional sub-blocks can fall back field by field.
     */
    private static float num(@Nullable JsonObject o, String k, float padrao) {
        return o != null && o.has(k) ? o.get(k).getAsFloat() : padrao;
    }

    private static Conviver conviver(JsonObject p) {
        if (!p.has("conviver")) {
            return Conviver.PADRAO;
        }
        JsonObject c = p.getAsJsonObject("conviver");
        JsonObject o = c.has("ocupada") ? c.getAsJsonObject("ocupada") : null;
        JsonObject e = c.has("espaco") ? c.getAsJsonObject("espaco") : null;
        Conviver d = Conviver.PADRAO;
        // temOcupada is true only when the "ocupada" block exists. Each missing field takes its
        // PADRAO value on its own.
        return new Conviver(o != null,
                num(o, "x", d.ox()), num(o, "y", d.oy()), num(o, "z", d.oz()),
                num(o, "giro", d.giro()), num(o, "arfa", d.arfa()),
                num(e, "x", d.ex()), num(e, "y", d.ey()), num(e, "z", d.ez()));
    }

    /**
     * A missing key gives a zero vector. An array with fewer than 3 numbers throws and skips the
     * file.
     */
    private static Vector3f vec(JsonObject o, String k) {
        if (o == null || !o.has(k)) {
            return new Vector3f();
        }
        JsonArray a = o.getAsJsonArray(k);
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    /**
     * The JSON angles are in degrees, given in x, y, z order, and are passed to rotationZYX as z,
     * y, x.
     */
    private static org.joml.Quaternionf graus(Vector3f g) {
        return new org.joml.Quaternionf().rotationZYX(
                (float) Math.toRadians(g.z), (float) Math.toRadians(g.y), (float) Math.toRadians(g.x));
    }

    @Nullable
    private static Uma3 uma3(@Nullable JsonObject t) {
        if (t == null || !t.has("uma")) {
            return null;
        }
        JsonObject u = t.getAsJsonObject("uma");
        return new Uma3(vec(u, "pos"), graus(vec(u, "giro")), vec(u, "pega"),
                u.has("braco") ? graus(vec(u, "braco")) : null);
    }

    private static Fisica fisica(JsonObject p) {
        if (!p.has("fisica")) {
            return Fisica.LEVE;
        }
        JsonObject f = p.getAsJsonObject("fisica");
        // peso and corre are clamped to [0, 1]. For example, peso 1.5 becomes 1 and corre -0.2
        // becomes 0.
        return new Fisica(
                Math.max(0f, Math.min(1f, num(f, "peso", 0f))),
                f.has("duas") && f.get("duas").getAsBoolean(),
                Math.max(0f, Math.min(1f, num(f, "corre", 1f))));
    }

    /**
     * With no side block, this returns an empty map, so p()/t() give null for any clip.
     */
    private static Map<String, Clipe> clipes(@Nullable JsonObject lado, int fps) {
        Map<String, Clipe> out = new HashMap<>();
        if (lado == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> c : lado.getAsJsonObject("clipes").entrySet()) {
            JsonObject j = c.getValue().getAsJsonObject();
            int quadros = j.get("quadros").getAsInt();
            Map<String, float[]> ossos = new HashMap<>();
            for (Map.Entry<String, JsonElement> osso : j.getAsJsonObject("ossos").entrySet()) {
                JsonArray a = osso.getValue().getAsJsonArray();
                // Each bone needs exactly quadros * 7 numbers; 10 frames means 70. Any other count
                // fails the whole file.
                if (a.size() != quadros * 7) {
                    throw new IllegalArgumentException("osso " + osso.getKey() + " com " + a.size() + " números");
                }
                float[] d = new float[a.size()];
                for (int i = 0; i < d.length; i++) {
                    d[i] = a.get(i).getAsFloat();
                }
                ossos.put(osso.getKey(), d);
            }
            byte[] luz = null;
            if (j.has("luz")) {
                JsonArray a = j.getAsJsonArray("luz");
                // A luz array shorter than quadros leaves the last frames at 0, which means off,
                // and extra values are ignored. The cast to byte wraps values: 200 becomes -56,
                // which still counts as on.
                luz = new byte[quadros];
                for (int i = 0; i < quadros && i < a.size(); i++) {
                    luz[i] = (byte) a.get(i).getAsInt();
                }
            }
            out.put(c.getKey(),
                    new Clipe(j.get("duracao").getAsFloat(), j.get("laco").getAsBoolean(), fps, quadros, ossos, luz));
        }
        return out;
    }
}
