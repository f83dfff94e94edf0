package dev.braberix.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braberix.CBRegistry;
import dev.braberix.config.CBConfig;
import dev.braberix.item.TapeItem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/**
 * Chance of tapes turning up as loot.
 *
 * <p>Each roll draws one tape. Most are blank VHS/cassette - and
 * {@link CBConfig#TAPE_RECORDED_CHANCE} of the time it's one of the <em>recorded</em>
 * tapes listed in {@link CBConfig#TAPE_RECORDINGS} instead, with that recording
 * already dubbed on.</p>
 */
public final class TapeLootModifier extends LootModifier {

    /**
     * Memoized so the codec is built once, on first get; it carries only the loot conditions,
     * since the modifier has no other fields.
     */
    public static final Supplier<Codec<TapeLootModifier>> CODEC = Suppliers.memoize(()
            -> RecordCodecBuilder.create(inst -> codecStart(inst)
                    .apply(inst, TapeLootModifier::new)));

    /**
     * A dubbed tape: cassette (kind starting with {@code cass}) or VHS, a label, and
     * the URL it carries. Parsed from one config line; junk lines are ignored
     * (see {@link #parse(String)}).
     */
    public record Recording(boolean vhs, String title, String url) {

        /** {@code cassette|Conan the Barbarian|https://...} - null for anything malformed. */
        @Nullable
        public static Recording parse(String line) {
            if (line == null) {
                return null;
            }
            int a = line.indexOf('|');
            // The second search starts after the first bar, so a line with a single bar gets b =
            // -1 and is rejected.
            int b = a < 0 ? -1 : line.indexOf('|', a + 1);
            if (a < 0 || b < 0) {
                return null;
            }
            String kind = line.substring(0, a).strip().toLowerCase(Locale.ROOT);
            String title = line.substring(a + 1, b).strip();
            String url = line.substring(b + 1).strip();
            // Only an empty URL rejects the line; an empty title is kept.
            if (url.isEmpty()) {
                return null;
            }
            // Only a kind beginning with "cass", in any case, makes a cassette. Any other kind,
            // including an unknown one, becomes VHS.
            boolean vhs = !kind.startsWith("cass");
            return new Recording(vhs, title, url);
        }
    }

    public TapeLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    /**
     * Adds at most one tape per matching table. Every check below returns the loot list unchanged
     * when it fails.
     */
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
        // Off unless the config turns it on; the fallback is false.
        if (!CBConfig.safe(CBConfig.TAPE_LOOT, false)) {
            return loot;
        }
        ResourceLocation table = ctx.getQueriedLootTableId();
        // Tables are matched by path prefix only, so the namespace is never compared.
        if (table == null || !matches(table.m_135815_())) {
            return loot;
        }
        RandomSource rnd = ctx.m_230907_();
        // A tape is added only when the draw falls below TAPE_CHANCE.
        if (rnd.m_188500_() >= CBConfig.safe(CBConfig.TAPE_CHANCE, 0.0)) {
            return loot;
        }
        loot.add(roll(rnd));
        return loot;
    }

    private static boolean matches(String path) {
        // With an empty list no table matches.
        for (String prefix : CBConfig.safe(CBConfig.TAPE_LOOT_TABLES, List.<String>of())) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Draws one tape - blank most of the time, a dubbed recording the rest. */
    public static ItemStack roll(RandomSource rnd) {
        // The recording list is parsed again on each recorded roll, and malformed lines are
        // dropped.
        if (rnd.m_188500_() < CBConfig.safe(CBConfig.TAPE_RECORDED_CHANCE, 0.0)) {
            List<Recording> all = new ArrayList<>();
            for (String line : CBConfig.safe(CBConfig.TAPE_RECORDINGS, List.<String>of())) {
                Recording r = Recording.parse(line);
                if (r != null) {
                    all.add(r);
                }
            }
            if (!all.isEmpty()) {
                // Each valid line is equally likely, so a line repeated in the config is picked
                // more often.
                return recorded(all.get(rnd.m_188503_(all.size())));
            }
            // no valid list: fall through to a blank tape rather than nothing
        }
        // A blank tape is VHS when the draw is below 0.7f and a cassette otherwise. This includes
        // the case where a recorded roll found no valid lines.
        boolean vhs = rnd.m_188501_() < 0.7f;
        return new ItemStack(vhs ? CBRegistry.TAPE_VHS.get() : CBRegistry.TAPE_CASSETTE.get());
    }

    /** A tape of the recording's kind with that recording already dubbed on. */
    public static ItemStack recorded(Recording r) {
        ItemStack s = new ItemStack(r.vhs() ? CBRegistry.TAPE_VHS.get() : CBRegistry.TAPE_CASSETTE.get());
        TapeItem.record(s, r.url(), r.title());
        return s;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
