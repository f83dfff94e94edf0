package dev.braberix.client.render.quebra;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlock;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * O modelo do bloco em peças: cada elemento com nome de {@code models/block/<tipo>.json} vira
 * um {@link Solido} no espaço do modelo (frente -Z), com a folha do atlas da sua primeira face,
 * os UVs e a tinta ({@code tintindex}) de cada face.
 */
final class Modelo {
    private Modelo() {}

    /** As peças do bloco e o giro da face para onde ele olha (em volta do centro do bloco). */
    record Montado(List<Solido> pecas, Quaternionf giro) {
        @Nullable
        Solido peca(String nome) {
            for (Solido s : pecas) if (s.nome.equals(nome)) return s;
            return null;
        }
    }

    /** Nomes das faces no JSON, na ordem do {@link Solido}. */
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

    static Montado de(BlockState state) {
        ScreenBlock b = (ScreenBlock) state.m_60734_();
        List<Solido> pecas = ler(BrabeRix.id("models/block/" + b.type.id + ".json"));
        // Caixa deitada e projetor no teto: o mesmo modelo, virado como os renderers o viram.
        if (state.m_61138_(ScreenBlock.Caixa.DEITADA) && state.m_61143_(ScreenBlock.Caixa.DEITADA)) {
            Quaternionf q = new Quaternionf().rotationZ((float) Math.PI / 2);
            pecas.replaceAll(s -> s.movido(q, new Vector3f(15f / 16f, -0.21875f, 0f)));
        } else if (ScreenBlock.Projetor.pendurado(state)) {
            // Half a turn about z around the block centre: upside down, mirrored in x.
            Quaternionf q = new Quaternionf().rotationZ((float) Math.PI);
            pecas.replaceAll(s -> s.movido(q, new Vector3f(1f, 1f, 0f)));
        }
        // The same turns as ScreenRenderer.orient, so the debris starts where the block was drawn.
        Quaternionf giro = switch (b.facing(state)) {
            case SOUTH -> new Quaternionf().rotationY((float) Math.PI);
            case EAST -> new Quaternionf().rotationY((float) -Math.PI / 2);
            case WEST -> new Quaternionf().rotationY((float) Math.PI / 2);
            case UP -> new Quaternionf().rotationX((float) Math.PI / 2);
            case DOWN -> new Quaternionf().rotationX((float) -Math.PI / 2);
            default -> new Quaternionf();
        };
        return new Montado(pecas, giro);
    }

    /** Uma textura do bloco ({@code braberix:block/<nome>}) no atlas dos blocos. */
    static TextureAtlasSprite folha(String nome) {
        return atlas().m_118316_(BrabeRix.id("block/" + nome));
    }

    private static TextureAtlas atlas() {
        return Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_);
    }

    /** Os elementos do modelo, subindo pelos pais; sem o arquivo, nenhuma peça. */
    private static List<Solido> ler(ResourceLocation arquivo) {
        Map<String, String> texturas = new HashMap<>();
        JsonArray elementos = null;
        // The child's textures win: a parent's entry only fills a name still missing. The first
        // model in the chain that has elements gives them.
        for (int i = 0; i < 8 && arquivo != null; i++) {
            JsonObject o;
            try (Reader r = Minecraft.m_91087_().m_91098_().m_215597_(arquivo)) {
                o = JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException e) {
                break;
            }
            if (o.has("textures")) {
                for (var t : o.getAsJsonObject("textures").entrySet())
                    texturas.putIfAbsent(t.getKey(), t.getValue().getAsString());
            }
            if (elementos == null && o.has("elements")) elementos = o.getAsJsonArray("elements");
            ResourceLocation pai = o.has("parent") ? ResourceLocation.m_135820_(o.get("parent").getAsString()) : null;
            arquivo = pai == null ? null : new ResourceLocation(pai.m_135827_(), "models/" + pai.m_135815_() + ".json");
        }
        List<Solido> pecas = new ArrayList<>();
        if (elementos == null) return pecas;
        TextureAtlas atlas = atlas();
        for (JsonElement je : elementos) {
            JsonObject el = je.getAsJsonObject();
            float[] de = numeros(el.getAsJsonArray("from")), ate = numeros(el.getAsJsonArray("to"));
            Vector3f centro = new Vector3f(de[0] + ate[0], de[1] + ate[1], de[2] + ate[2]).div(32f);
            Quaternionf giro = new Quaternionf();
            if (el.has("rotation")) {
                // The box turns about the given origin, and its centre goes along.
                JsonObject rot = el.getAsJsonObject("rotation");
                float ang = (float) Math.toRadians(rot.get("angle").getAsFloat());
                String eixo = rot.get("axis").getAsString();
                if (eixo.equals("x")) giro.rotationX(ang);
                else if (eixo.equals("y")) giro.rotationY(ang);
                else giro.rotationZ(ang);
                float[] o = numeros(rot.getAsJsonArray("origin"));
                Vector3f origem = new Vector3f(o[0], o[1], o[2]).div(16f);
                giro.transform(centro.sub(origem)).add(origem);
            }
            JsonObject faces = el.getAsJsonObject("faces");
            float[][] uv = new float[6][];
            int[] tinta = {-1, -1, -1, -1, -1, -1};
            TextureAtlasSprite folha = null;
            for (int f = 0; f < 6 && faces != null; f++) {
                JsonObject face = faces.getAsJsonObject(FACES[f]);
                if (face == null) continue;
                // Uma folha por peça: a da primeira face.
                if (folha == null) folha = atlas.m_118316_(textura(texturas, face.get("texture").getAsString()));
                uv[f] = Solido.cantos(face.has("uv") ? numeros(face.getAsJsonArray("uv")) : uvDe(f, de, ate),
                        face.has("rotation") ? face.get("rotation").getAsInt() / 90 : 0);
                if (face.has("tintindex")) tinta[f] = face.get("tintindex").getAsInt();
            }
            if (folha == null) continue;
            pecas.add(new Solido(el.has("name") ? el.get("name").getAsString() : "", centro,
                    (ate[0] - de[0]) / 32f, (ate[1] - de[1]) / 32f, (ate[2] - de[2]) / 32f,
                    giro, folha, tinta, uv));
        }
        return pecas;
    }

    /** {@code #nome} segue a tabela de texturas até virar um id. */
    private static ResourceLocation textura(Map<String, String> texturas, String t) {
        for (int i = 0; i < 8 && t.startsWith("#"); i++) t = texturas.getOrDefault(t.substring(1), "");
        ResourceLocation id = ResourceLocation.m_135820_(t);
        return id != null ? id : BrabeRix.id("block/branco");
    }

    /** UV de uma face sem {@code uv}: a sombra da caixa na folha de 16 px. */
    private static float[] uvDe(int f, float[] de, float[] ate) {
        return switch (f) {
            case 0 -> new float[] {de[0], 16 - ate[2], ate[0], 16 - de[2]};
            case 1 -> new float[] {de[0], de[2], ate[0], ate[2]};
            case 2 -> new float[] {16 - ate[0], 16 - ate[1], 16 - de[0], 16 - de[1]};
            case 3 -> new float[] {de[0], 16 - ate[1], ate[0], 16 - de[1]};
            case 4 -> new float[] {de[2], 16 - ate[1], ate[2], 16 - de[1]};
            default -> new float[] {16 - ate[2], 16 - ate[1], 16 - de[2], 16 - de[1]};
        };
    }

    private static float[] numeros(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
}
