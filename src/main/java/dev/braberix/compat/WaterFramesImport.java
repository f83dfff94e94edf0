/*
 * Moves Water Frames content into BrabeRix in three stages that share the BLOCKS table and keep no
 * mutable state. The missing-mappings handler points that namespace's blocks, items and block
 * entity types at BrabeRix screen entries. The chunk-load handler rewrites matching block entity
 * ids in raw saved chunk data to the single screen block entity id. Callers can then check a
 * leftover tag with isWaterFramesTag and turn it into settings, a playlist program, an on flag and
 * an owner with read.
 */
package dev.braberix.compat;

import dev.braberix.CBRegistry;
import dev.braberix.BrabeRix;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.PlaybackClock;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * CAMADA DE COMPATIBILIDADE — importação do Water Frames.
 * Remapeia blocos/itens/BE do WaterFrames e converte o TileData antigo para o modelo do BrabeRix.
 */
public final class WaterFramesImport {
    private WaterFramesImport() {}

    private static final String NS = "waterframes";
    /**
     * Each key is the path after the namespace. Both projector names go to PROJETOR, so they
     * become the same block. Any path missing here is skipped by every stage.
     */
    private static final Map<String, ScreenType> BLOCKS = Map.of(
            "frame", ScreenType.QUADRO, "tv", ScreenType.TV, "big_tv", ScreenType.TELAO,
            "projector", ScreenType.PROJETOR, "golden_projector", ScreenType.PROJETOR,
            "tv_box", ScreenType.TV_CRT);

    // ───────────── Fase 1 — remap de blocos/itens/BE por ID ──────────

    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        for (var m : event.getMappings(ForgeRegistries.Keys.BLOCKS, NS)) {
            ScreenType type = BLOCKS.get(m.getKey().m_135815_());
            if (type != null) {
                m.remap(CBRegistry.block(type));
                BrabeRix.LOG.info("[BrabeRix] Migrando bloco {} -> braberix:{}", m.getKey(), type.id);
            }
        }
        // Items use the same names as the blocks, so a block item is remapped to the item of its
        // new block. The remote path has no screen type and is handled on its own.
        for (var m : event.getMappings(ForgeRegistries.Keys.ITEMS, NS)) {
            String path = m.getKey().m_135815_();
            ScreenType type = BLOCKS.get(path);
            if (type != null) {
                m.remap(CBRegistry.block(type).m_5456_());
            } else if (path.equals("remote")) {
                m.remap(CBRegistry.REMOTE.get());
            }
        }
        // All screen kinds share one block entity type, so every listed name goes to SCREEN_BE.
        for (var m : event.getMappings(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, NS)) {
            if (BLOCKS.containsKey(m.getKey().m_135815_())) {
                m.remap(CBRegistry.SCREEN_BE.get());
            }
        }
    }

    // ──────────── Fase 2 — remap do ID da BlockEntity no chunk (save velho) ──────────

    @SubscribeEvent
    public static void onChunkLoad(ChunkDataEvent.Load event) {
        // This edits the stored chunk tag, so a matching entry loads as a BrabeRix screen. The 10
        // is the NBT compound type, so only compound entries are read.
        ListTag beList = event.getData().m_128437_("block_entities", 10);
        int converted = 0;
        for (int i = 0; i < beList.size(); i++) {
            CompoundTag be = beList.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(be.m_128461_("id"));
            // The null check covers an id string that fails to parse. Both the namespace and the
            // path must match.
            if (id != null && NS.equals(id.m_135827_()) && BLOCKS.containsKey(id.m_135815_())) {
                be.m_128359_("id", CBRegistry.SCREEN_BE.getId().toString());
                converted++;
            }
        }
        if (converted > 0) {
            BrabeRix.LOG.info("[BrabeRix] {} tela(s) do WaterFrames convertida(s) no chunk {}", converted, event.getChunk().m_7697_());
        }
    }

    // ──────────── Fase 3 — leitura de TileData velho (migração do dado) ────────────

    public record Imported(ScreenSettings settings, MediaProgram program, boolean on, @Nullable UUID owner) {}

    /** Heurística de detecção: tem chaves WF e NÃO tem chave BrabeRix. */
    public static boolean isWaterFramesTag(CompoundTag tag) {
        // A cbv key means BrabeRix wrote the tag, so it is rejected even when Water Frames keys
        // are also present.
        if (tag.m_128441_("cbv")) return false;
        return tag.m_128441_("data_v") || tag.m_128441_("uri_list") || tag.m_128441_("maxx")
                || (tag.m_128441_("url") && tag.m_128441_("volume"));
    }

    public static Imported read(CompoundTag t, ScreenType type, long now) {
        ScreenSettings s = ScreenSettings.defaultsFor(type);

        // Playlist: linhas vazias são descartadas. Remover um item ANTES do índice atual
        // desloca o índice em uma posição para manter o mesmo item apontado.
        List<String> items = new ArrayList<>();
        int idx = 0;
        String uriList = t.m_128461_("uri_list");
        if (!uriList.isBlank()) {
            int rawIdx = t.m_128451_("uri_index");
            for (String entry : uriList.split("\n")) {
                if (entry.isBlank()) {
                    // Example: uri_list "a\n\nb\nc" with uri_index 3 points at c. The blank line
                    // comes when one item is stored, and 1 < 3, so rawIdx becomes 2, which is c in
                    // [a, b, c]. A blank line after the pointed item leaves the index unchanged.
                    if (items.size() < rawIdx) rawIdx--;
                } else {
                    items.add(entry.strip());
                }
            }
            // If every line was blank, this gives max(0, min(rawIdx, -1)) = 0.
            idx = Math.max(0, Math.min(rawIdx, items.size() - 1));
        }
        String url = t.m_128461_("url").strip();
        // The single url is used only when the list gave no entries. With neither, the playlist
        // stays empty and idx stays 0.
        if (items.isEmpty() && !url.isEmpty()) items.add(url);

        // Geometria: min/max → tamanho/offset (centro do quad no frame). Chaves sem "_" são
        // do formato antigo (data_v ausente).
        int dv = t.m_128448_("data_v");
        boolean beta = dv == 0 && t.m_128441_("maxx");
        float minx = t.m_128457_(beta ? "minx" : "min_x"), maxx = t.m_128457_(beta ? "maxx" : "max_x");
        float miny = t.m_128457_(beta ? "miny" : "min_y"), maxy = t.m_128457_(beta ? "maxy" : "max_y");
        // Example: minx 0 and maxx 0.5 give width 0.5 and offsetX -0.25. Inverted or equal bounds
        // keep the default size and offset.
        if (maxx > minx && maxy > miny) {
            s.width = maxx - minx;
            s.height = maxy - miny;
            s.offsetX = (minx + maxx) / 2f - 0.5f;
            s.offsetY = (miny + maxy) / 2f - 0.5f;
        }
        s.rotation = t.m_128457_("rotation");
        s.flipX = t.m_128471_(beta ? "flipX" : "flip_x");
        s.flipY = t.m_128471_(beta ? "flipY" : "flip_y");
        s.bothSides = t.m_128471_(beta ? "bothSides" : "render_both");
        if (t.m_128441_("projection_distance")) {
            s.projectionDistance = t.m_128457_("projection_distance");
            // An explicit distance turns auto focus off.
            s.autoFoco = false;
        }
        // Alpha/brilho: o formato v1 usa escala 0..1; os demais usam 0..255 e são convertidos.
        if (dv == 1) {
            s.opacity = t.m_128457_("alpha");
            s.brightness = t.m_128457_("brightness");
        } else if (t.m_128441_("alpha")) {
            // Example: alpha 128 gives about 0.502. A missing brightness counts as 255, which
            // gives 1.0.
            s.opacity = t.m_128451_("alpha") / 255f;
            s.brightness = (t.m_128441_("brightness") ? t.m_128451_("brightness") : 255) / 255f;
        }
        int render = t.m_128451_(beta ? "render" : "render_distance");
        if (render > 0) s.renderDistance = render;
        // Volume is a percentage. 40 gives 0.4, and 150 is capped at 1.0.
        if (t.m_128441_("volume")) s.volume = Math.min(1f, t.m_128451_("volume") / 100f);
        int max = beta ? (int) t.m_128457_("max") : t.m_128451_("volume_max_range");
        if (max > 0) s.audioRange = max;
        s.muted = t.m_128471_("muted");
        boolean loop = !t.m_128441_("loop") || t.m_128471_("loop");
        // This runs after every imported field is set, so those values are checked against the
        // type's limits.
        s.sanitize(type, ScreenSettings.Limits.SAFE_DEFAULT);

        // Estado: ticks do WF convertidos para ms (50 ms por tick).
        long tickMs = Math.max(0L, t.m_128454_("tick")) * 50L;
        long tickMax = t.m_128454_("tick_max");
        boolean paused = t.m_128471_("paused");
        PlaybackClock clock = PlaybackClock.of(now, tickMs, !paused);

        // Dono: UUID zerado conta como ausente.
        @Nullable UUID playerId = null;
        if (t.m_128403_("player_uuid")) {
            UUID id = t.m_128342_("player_uuid");
            // An all-zero UUID leaves the owner null.
            if (id.getMostSignificantBits() != 0 || id.getLeastSignificantBits() != 0) playerId = id;
        }
        // A missing active key means the screen is on.
        boolean on = !t.m_128441_("active") || t.m_128471_("active");

        // Example: tick_max 1200 gives 60000 ms. Zero or negative gives 0.
        MediaProgram program = MediaProgram.restored(items, idx, loop ? RepeatMode.TODOS : RepeatMode.NENHUM,
                clock, 1, tickMax > 0 ? tickMax * 50L : 0L, now);
        BrabeRix.LOG.debug("[BrabeRix] Tela do WaterFrames importada: {} item(ns)", items.size());
        return new Imported(s, program, on, playerId);
    }

    /**
     * Only the namespace is checked, so any path matches, unlike the stages above that also need a
     * BLOCKS name.
     */
    public static boolean isWaterFramesId(ResourceLocation id) {
        return NS.equals(id.m_135827_());
    }
}
