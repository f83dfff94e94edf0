/*
 * Groups adjacent screen block entities of the same type and facing into rectangular walls, and
 * splits them back into single screens. form and joinManual flood-fill outward from one screen and
 * measure the group as columns and rows relative to an origin screen. They refuse groups that are
 * too large, not editable by the player, or (form only) not rectangular, then stamp every member
 * with a shared random wall id and its grid offset. placed does this automatically when a screen
 * is put down, electing a master with pickMaster, and afterBreak regroups the survivors of a
 * broken wall. Every change ends with updateBlockState on each touched member, so block states
 * follow the new shape.
 */
package dev.braberix.block;

import dev.braberix.net.S2CFeedback;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.WallInfo;
import dev.braberix.security.Permissions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

/**
 * Connected-screen walls: group adjacent screens into a grid, and the
 * inverse (dissolve).
 */
public final class WallManager {
    /**
     * Static-only helper; it is never instantiated.
     */
    private WallManager() {}

    /**
     * Outcome of a wall operation: a success flag, a message key and one argument string, which
     * placed forwards unchanged to S2CFeedback.
     */
    public record Result(boolean ok, String key, String arg) {
        /**
         * Failure shortcut; the argument is a size limit, a missing-screen count, an "x y z"
         * position, or "" when there is nothing to add.
         */
        static Result fail(String k, String a) { return new Result(false, k, a); }
    }

    /** Group {@code origin} + 4-connected like type/facing screens into a wall. */
    public static Result form(ServerPlayer p, ScreenBlockEntity origin) {
        Level level = origin.m_58904_();
        ScreenType type = origin.type();
        Direction facing = origin.facing();

        // Stops before any search if the screen has no level or its type does not allow walls.
        if (level == null || !type.wallable())
            return Result.fail("braberix.wall.unsupported", "");
        if (!facing.m_122434_().m_122479_())
            return Result.fail("braberix.wall.vertical_only", "");

        // right is the in-plane horizontal axis; neighbours are visited along right, its opposite
        // and the two vertical steps, and col() measures along it.
        Direction right = WallInfo.right(facing);
        BlockPos o = origin.m_58899_();

        List<ScreenBlockEntity> members = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The origin is marked seen before the loop, so it cannot be queued a second time.
        seen.add(o);
        queue.add(o);
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            // Cells without a matching screen stay in seen but do not spread the search, so the
            // members always form one connected piece.
            if (!(level.m_7702_(cur) instanceof ScreenBlockEntity s)) continue;
            if (s.type() != type || s.facing() != facing) continue;
            members.add(s);
            // Checked after each add, so the search stops as soon as the count passes MAX_SCREENS
            // instead of flooding a large area.
            if (members.size() > WallInfo.MAX_SCREENS)
                return Result.fail("braberix.wall.too_big", String.valueOf(WallInfo.MAX_SIDE));
            for (BlockPos n : new BlockPos[] { cur.m_121945_(right), cur.m_121945_(right.m_122424_()), cur.m_7494_(), cur.m_7495_() }) {
                // Only neighbours that pass the m_46749_ check are queued, so the search never
                // extends past them.
                if (seen.add(n) && level.m_46749_(n)) queue.add(n);
            }
        }

        // A single screen cannot form a wall.
        if (members.size() < 2) return Result.fail("braberix.wall.alone", "");

        // Offsets are taken relative to the origin, so minC and minR may be negative; (minC, minR)
        // becomes the top-left corner of the grid.
        int minC = Integer.MAX_VALUE, maxC = Integer.MIN_VALUE, minR = Integer.MAX_VALUE, maxR = Integer.MIN_VALUE;
        for (ScreenBlockEntity m : members) {
            int c = col(o, m.m_58899_(), right);
            int r = row(o, m.m_58899_());
            minC = Math.min(minC, c); maxC = Math.max(maxC, c);
            minR = Math.min(minR, r); maxR = Math.max(maxR, r);
        }
        int cols = maxC - minC + 1, rows = maxR - minR + 1;
        if (cols > WallInfo.MAX_SIDE || rows > WallInfo.MAX_SIDE)
            return Result.fail("braberix.wall.too_big", String.valueOf(WallInfo.MAX_SIDE));
        // Members sit at distinct positions, so they fill the bounding box only when its area
        // equals their count. For example, an L of three screens spans 2×2 = 4 cells and fails
        // with argument "1", the number of missing screens.
        if (cols * rows != members.size())
            return Result.fail("braberix.wall.not_rect", String.valueOf(cols * rows - members.size()));

        for (ScreenBlockEntity m : members) {
            // Every member is checked before anything changes, so a refusal leaves all screens as
            // they were.
            if (!Permissions.can(p, m, Permissions.Need.EDIT)) {
                BlockPos b = m.m_58899_();
                return Result.fail("braberix.wall.no_permission",
                        b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_());
            }
        }

        // Re-forming: tear down any existing walls first.
        for (ScreenBlockEntity m : members)
            if (m.wall() != null) dissolve(level, m);

        // A random id is shared by all members; 0 is replaced by 1, so the id is never zero.
        int id = level.m_213780_().m_188502_();
        if (id == 0) id = 1;
        // If members span columns -1..1 around the origin, then minC = -1, so the leftmost screen
        // gets column 0 and the origin gets column 1.
        for (ScreenBlockEntity m : members)
            m.joinWall(new WallInfo(id, o, col(o, m.m_58899_(), right) - minC,
                    row(o, m.m_58899_()) - minR, cols, rows));
        // Wall shape changed for each member: refresh block states.
        for (ScreenBlockEntity m : members) m.updateBlockState();

        // The argument reads as "cols×rows".
        return new Result(true, "braberix.wall.formed", cols + "×" + rows);
    }

    /** Tear the wall containing {@code any} back into independent screens. */
    public static void dissolve(Level level, ScreenBlockEntity any) {
        // A screen outside any wall has nothing to dissolve.
        if (any.wall() == null) return;
        // Members are collected before anyone leaves, because members() finds them through the
        // wall info that leaveWall clears.
        List<ScreenBlockEntity> touched = members(level, any);
        for (ScreenBlockEntity m : touched) m.leaveWall();
        // Block states are refreshed only after every member has left.
        for (ScreenBlockEntity m : touched) m.updateBlockState();
    }

    /** Current loaded members of the wall containing {@code any} (incl. itself). */
    public static List<ScreenBlockEntity> members(Level level, ScreenBlockEntity any) {
        List<ScreenBlockEntity> out = new ArrayList<>();
        WallInfo w = any.wall();
        // A screen outside a wall is reported as a one-element list holding itself.
        if (w == null) { out.add(any); return out; }
        Direction f = any.facing();
        // The grid origin is rebuilt from this screen's own position and its stored offset.
        BlockPos origin = w.origin(any.m_58899_(), f);
        for (int c = 0; c < w.cols(); c++)
            for (int r = 0; r < w.rows(); r++) {
                BlockPos p = WallInfo.at(origin, f, c, r);
                // Only loaded cells whose screen carries the same wall id count, so the list can
                // be shorter than cols × rows.
                if (level.m_46749_(p) && level.m_7702_(p) instanceof ScreenBlockEntity m
                        && m.wall() != null && m.wall().id() == w.id())
                    out.add(m);
            }
        return out;
    }

    /** True iff the member expected at (c,r) is present and in wall {@code w}. */
    public static boolean memberAt(BlockGetter getter, WallInfo w, BlockPos origin, Direction facing, int c, int r) {
        // Offsets outside the grid answer false without touching the world; unlike members(), no
        // loaded check is made here.
        if (c < 0 || r < 0 || c >= w.cols() || r >= w.rows()) return false;
        BlockPos p = WallInfo.at(origin, facing, c, r);
        return getter.m_7702_(p) instanceof ScreenBlockEntity m
                && m.wall() != null && m.wall().id() == w.id();
    }

    // --- Decisions at place time ---

    /** Freshly placed screen: merge it with adjacent same screens automatically. */
    public static void placed(ScreenBlockEntity be, @Nullable ServerPlayer p, boolean separate) {
        // A screen placed as separate is marked solo and never auto-merged.
        if (separate) { be.setSolo(true); return; }
        Level level = be.m_58904_();
        // Without a level, or when the facing fails the axis check, the screen stays alone without
        // any feedback.
        if (level == null || !be.facing().m_122434_().m_122479_()) return;
        List<ScreenBlockEntity> group = connected(level, be, /*withSolo*/ false);
        // A null group means more than MAX_SCREENS were found; the placer, if any, is told, and
        // nothing is merged.
        if (group == null) {
            if (p != null) S2CFeedback.send(p, false, "braberix.wall.too_big", String.valueOf(WallInfo.MAX_SIDE));
            return;
        }
        if (group.size() < 2) return;
        // The master is chosen among the other screens, so a new screen joins an existing wall
        // rather than leading it.
        Result r = merge(level, p, group, pickMaster(group, be));
        if (p != null) S2CFeedback.send(p, r.ok(), r.key(), r.arg());
    }

    /** Manual merge: join {@code be} with all connected screens of its type and facing, separate ones included. */
    public static Result joinManual(ServerPlayer p, ScreenBlockEntity be) {
        Level level = be.m_58904_();
        if (level == null) return Result.fail("braberix.wall.unsupported", "");
        if (!be.facing().m_122434_().m_122479_())
            return Result.fail("braberix.wall.vertical_only", "");
        List<ScreenBlockEntity> group = connected(level, be, /*withSolo*/ true);
        if (group == null)
            return Result.fail("braberix.wall.too_big", String.valueOf(WallInfo.MAX_SIDE));
        if (group.size() < 2)
            return Result.fail("braberix.wall.alone", "");
        Result r = merge(level, p, group, be);
        // Solo flags are cleared only on success, so a refused merge leaves separate screens
        // separate.
        if (r.ok()) for (ScreenBlockEntity m : group) m.setSolo(false);
        return r;
    }

    /** Mark the wall containing {@code any} as separate (unlink everything, stay solo). */
    public static void separate(Level level, ScreenBlockEntity any) {
        // Members are listed before dissolve clears the wall info they are found by.
        List<ScreenBlockEntity> ms = members(level, any);
        dissolve(level, any);
        for (ScreenBlockEntity m : ms) m.setSolo(true);
    }

    /**
     * Fix the wall touched by breaking {@code broken}: the remaining members leave
     * the wall, are split into connected parts and each part of two or more is
     * merged again under one master. If {@code broken} was the master, the largest
     * part without a master inherits from it.
     */
    public static void afterBreak(Level level, ScreenBlockEntity broken) {
        WallInfo w = broken.wall();
        if (w == null) return;
        BlockPos gone = broken.m_58899_();
        List<ScreenBlockEntity> rest = new ArrayList<>();
        // The broken screen is excluded by position, since members() can still find it in its
        // cell.
        for (ScreenBlockEntity m : members(level, broken))
            if (!m.m_58899_().equals(gone)) rest.add(m);

        // find the surviving master before leaveWall() clears the wall state
        ScreenBlockEntity master = null;
        // The surviving master is identified while the wall info is still intact.
        for (ScreenBlockEntity m : rest)
            if (w.isMaster(m.m_58899_())) master = m;

        for (ScreenBlockEntity m : rest) m.leaveWall();

        // byPos limits the flood fill to survivors, so each part is a connected piece of the old
        // wall.
        Map<BlockPos, ScreenBlockEntity> byPos = new HashMap<>();
        for (ScreenBlockEntity m : rest) byPos.put(m.m_58899_(), m);
        Direction r = WallInfo.right(broken.facing());
        Set<BlockPos> done = new HashSet<>();
        List<List<ScreenBlockEntity>> parts = new ArrayList<>();
        for (ScreenBlockEntity start : rest) {
            // done is shared across every start, so each survivor lands in exactly one part.
            if (!done.add(start.m_58899_())) continue;
            List<ScreenBlockEntity> part = new ArrayList<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start.m_58899_());
            while (!queue.isEmpty()) {
                BlockPos cur = queue.poll();
                part.add(byPos.get(cur));
                for (BlockPos n : new BlockPos[] { cur.m_121945_(r), cur.m_121945_(r.m_122424_()), cur.m_7494_(), cur.m_7495_() })
                    if (byPos.containsKey(n) && done.add(n)) queue.add(n);
            }
            parts.add(part);
        }
        // Largest parts come first, so an inheritance goes to the biggest part.
        parts.sort(Comparator.comparingInt((List<ScreenBlockEntity> pt) -> pt.size()).reversed());

        // heir is set only when the broken screen was the master; the surviving master is then
        // null, and the first, largest part receives the inheritance.
        boolean heir = w.isMaster(gone);
        for (List<ScreenBlockEntity> part : parts) {
            // A part that contains the surviving master keeps it as leader.
            ScreenBlockEntity head = master != null && part.contains(master) ? master : null;
            if (head == null && heir) {
                head = part.get(0);
                head.inheritFrom(broken);
                heir = false;
            }
            // Single-screen parts stay standalone; each larger part gets a fresh id, and no
            // permission check is made because no player is passed.
            if (part.size() >= 2)
                merge(level, null, part, head != null ? head : part.get(0));
        }
        // Lone survivors are refreshed here too, since merge never touched them.
        for (ScreenBlockEntity m : rest) m.updateBlockState();
    }

    // --- Internals ---

    /**
     * BFS 4-connection group of same type+facing screens. Screens marked solo are
     * skipped unless {@code withSolo} is set or they are the seed. Returns null if
     * more than 256 screens are found.
     */
    @Nullable
    private static List<ScreenBlockEntity> connected(Level level, ScreenBlockEntity start, boolean withSolo) {
        ScreenType type = start.type();
        Direction facing = start.facing();
        Direction right = WallInfo.right(facing);
        List<ScreenBlockEntity> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start.m_58899_());
        queue.add(start.m_58899_());
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            if (!(level.m_7702_(cur) instanceof ScreenBlockEntity s)) continue;
            if (s.type() != type || s.facing() != facing) continue;
            // Solo screens are skipped unless they are the seed or withSolo is set; skipped cells
            // stay seen and do not spread the search.
            if (!(s == start || !s.solo() || withSolo)) continue;
            out.add(s);
            // The result is null rather than a partial list, so callers can report the size limit.
            if (out.size() > WallInfo.MAX_SCREENS) return null;
            for (BlockPos n : new BlockPos[] { cur.m_121945_(right), cur.m_121945_(right.m_122424_()), cur.m_7494_(), cur.m_7495_() })
                if (seen.add(n) && level.m_46749_(n)) queue.add(n);
        }
        return out;
    }

    /**
     * Master election, by weight inside the merged group: a lone screen weighs 1,
     * a wall master weighs its wall size, other wall members are not candidates;
     * media adds a tie-break.
     */
    private static ScreenBlockEntity pickMaster(List<ScreenBlockEntity> members, ScreenBlockEntity placed) {
        // Counts the members of each wall inside this group only, not the wall's full size.
        Map<Integer, Integer> sizes = new HashMap<>();
        for (ScreenBlockEntity m : members)
            if (m.wall() != null) sizes.merge(m.wall().id(), 1, Integer::sum);
        ScreenBlockEntity best = null;
        int bestScore = -1;
        for (ScreenBlockEntity m : members) {
            // The placed screen is never scored and is used only as the last fallback.
            if (m == placed) continue;
            int size;
            if (m.wall() == null) size = 1;
            else if (m.wall().isMaster(m.m_58899_())) size = sizes.getOrDefault(m.wall().id(), 1);
            else continue;
            // Size is doubled so that media only breaks ties: a lone screen with media scores 3,
            // while a two-screen master without media scores 4. Strict > keeps the earliest screen
            // among equal scores.
            int score = size * 2 + (m.hasMedia() ? 1 : 0);
            if (score > bestScore) { best = m; bestScore = score; }
        }
        if (best != null) return best;
        // When every other screen is a non-master wall member, the first one in list order leads.
        for (ScreenBlockEntity m : members) if (m != placed) return m; // all slaves: anyone leads
        return placed; // no other candidate
    }

    /** Join {@code members} into one grid led by {@code master}; merges are capped too. */
    private static Result merge(Level level, @Nullable ServerPlayer p, List<ScreenBlockEntity> members,
                                ScreenBlockEntity master) {
        // The grid is laid out relative to the master's position, so the master is the origin
        // stored in every member's WallInfo.
        Direction right = WallInfo.right(master.facing());
        BlockPos o = master.m_58899_();
        int minC = Integer.MAX_VALUE, maxC = Integer.MIN_VALUE, minR = Integer.MAX_VALUE, maxR = Integer.MIN_VALUE;
        for (ScreenBlockEntity m : members) {
            int c = col(o, m.m_58899_(), right);
            int r = row(o, m.m_58899_());
            minC = Math.min(minC, c); maxC = Math.max(maxC, c);
            minR = Math.min(minR, r); maxR = Math.max(maxR, r);
        }
        int cols = maxC - minC + 1, rows = maxR - minR + 1;
        // Only the side lengths are capped here; no rectangle check is made.
        if (cols > WallInfo.MAX_SIDE || rows > WallInfo.MAX_SIDE)
            return Result.fail("braberix.wall.too_big", String.valueOf(WallInfo.MAX_SIDE));
        // Permissions are checked only when a player is given; afterBreak passes null.
        if (p != null) for (ScreenBlockEntity m : members) {
            if (!Permissions.can(p, m, Permissions.Need.EDIT)) {
                BlockPos b = m.m_58899_();
                return Result.fail("braberix.wall.no_permission",
                        b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_());
            }
        }

        // Every member leaves its old wall before any joins the new one.
        for (ScreenBlockEntity m : members) m.leaveWall(); // split their walls first
        int id = level.m_213780_().m_188502_();
        if (id == 0) id = 1;
        // The master's frame setting is copied to all members.
        boolean frame = master.settings().showFrame;
        for (ScreenBlockEntity m : members) {
            m.settings().showFrame = frame; // one frame style per wall
            m.joinWall(new WallInfo(id, o, col(o, m.m_58899_(), right) - minC,
                    row(o, m.m_58899_()) - minR, cols, rows));
        }
        for (ScreenBlockEntity m : members) m.updateBlockState();
        // The argument reads as "cols × rows", with spaces, unlike form.
        return new Result(true, "braberix.wall.joined", cols + " × " + rows);
    }

    /**
     * Projects the horizontal offset onto right's two components, so a screen two steps along
     * right from the origin gets column 2.
     */
    private static int col(BlockPos origin, BlockPos p, Direction right) {
        return (p.m_123341_() - origin.m_123341_()) * right.m_122429_() + (p.m_123343_() - origin.m_123343_()) * right.m_122431_();
    }
    /**
     * Rows count downward: a screen one block below the origin gets row 1.
     */
    private static int row(BlockPos origin, BlockPos p) {
        return origin.m_123342_() - p.m_123342_();
    }
}
