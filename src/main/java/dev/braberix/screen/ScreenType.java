/*
 * Lists the placeable screen and audio block types. Each constant carries an id, a product line, a
 * mount rule, a kind, a fixed screen rectangle or default size, and optional tilt values. Each
 * constant's collision box is written for north facing in sixteenths of a block, and the
 * constructor rotates it to all six directions once, caching one VoxelShape per direction. A
 * static block does the same for two extra boxes kept in shared maps. The boolean predicates
 * derive feature support from kind and identity, and the shape methods only read the cached maps.
 */
package dev.braberix.screen;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public enum ScreenType {
    /**
     * Arguments are id, line, mount, kind, north box as x0,y0,z0,x1,y1,z1, fixed screen rect, then
     * default width and height. Every FIXED constant has a Rect and zero defaults, and the other
     * kinds pass null.
     */
    QUADRO("quadro", Line.MODERN, Mount.ALL, Kind.RESIZABLE,
            box(0, 0, 15, 16, 16, 16), null, 1f, 1f),
    TV("tv", Line.MODERN, Mount.HORIZONTAL, Kind.FIXED,
            box(0, 0, 6.75f, 16, 9.85f, 9.5f),
            new Rect(0.25f, 1f, 15.75f, 9.71875f, 7.5f), 0f, 0f),
    MONITOR("monitor", Line.MODERN, Mount.HORIZONTAL, Kind.FIXED,
            box(0.75f, 0, 1, 15.25f, 12.875f, 10.75f),
            new Rect(1f, 4.75f, 15f, 12.625f, 6.5f), 0f, 0f),
    MONITOR_PRETO("monitor_preto", Line.MODERN, Mount.HORIZONTAL, Kind.FIXED,
            box(0.75f, 0, 1, 15.25f, 12.875f, 10.75f),
            new Rect(1f, 4.75f, 15f, 12.625f, 6.5f), 0f, 0f),
    /**
     * The rect reaches from -15.75 to 31.75 in x and up to about 27.7 in y, past the single block
     * its collision box fills, so the picture spans neighbouring block space.
     */
    TELAO("telao", Line.MODERN, Mount.HORIZONTAL, Kind.FIXED,
            box(0, 0.5f, 15, 16, 16, 16),
            new Rect(-15.75f, 1f, 31.75f, 27.71875f, 15f), 0f, 0f),
    PROJETOR("projetor", Line.MODERN, Mount.ALL, Kind.PROJECTOR,
            box(3.5f, 0, 2.5f, 12.5f, 5.6f, 13.5f), null, 4f, 2.25f),
    TV_CRT("tv_crt", Line.RETRO, Mount.HORIZONTAL, Kind.FIXED,
            box(0.75f, 0, 2.5f, 15.25f, 15.75f, 15),
            new Rect(5.25f, 5.96875f, 13f, 11.78125f, 3.85f), 0f, 0f),
    RADIO("radio", Line.RETRO, Mount.HORIZONTAL, Kind.AUDIO,
            box(1, 0, 4.75f, 15, 9.05f, 11), null, 0f, 0f),
    CAIXA_SOM("caixa_som", Line.MODERN, Mount.ALL, Kind.AUDIO,
            box(3.5f, 0, 10.2f, 12.5f, 14f, 16), null, 0f, 0f),
    /**
     * Only this constant uses the longer constructor to set tilt, tiltY and tiltZ; every other
     * constant gets zeros through the shorter one.
     */
    SUPORTE("suporte", Line.MODERN, Mount.HORIZONTAL, Kind.FIXED,
            box(1.5f, 0, 3.5f, 14.5f, 9.75f, 10),
            new Rect(1.625f, 0.875f, 14.375f, 10.125f, 4.98f), 0f, 0f,
            22.5f, 0.75f, 5.25f);

    public enum Line { MODERN, RETRO }
    public enum Mount { ALL, HORIZONTAL }
    /**
     * resizable, projects, audioOnly and hasScreen below are all derived from this value.
     */
    public enum Kind { RESIZABLE, FIXED, PROJECTOR, AUDIO }

    public final String id;
    public final Line line;
    public final Mount mount;
    public final Kind kind;
    public final Rect fixedRect;
    public final float defaultWidth;
    public final float defaultHeight;
    public final float tilt;
    public final float tiltY;
    public final float tiltZ;

    /**
     * Filled in the constructor for every Direction, so shape(facing) returns a shape for any
     * non-null facing.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    /**
     * Enum static fields initialise only after all constants are built, so constructors cannot use
     * these; the static block below fills their maps afterwards.
     */
    private static final float[] CAIXA_DEITADA = box(1, 0, 10.2f, 15, 9, 16);
    private static final Map<Direction, VoxelShape> CAIXA_DEITADA_SHAPES = new EnumMap<>(Direction.class);

    private static final float[] PROJETOR_PENDURADO = box(3.5f, 10.4f, 2.5f, 12.5f, 16, 13.5f);
    private static final Map<Direction, VoxelShape> PROJETOR_PENDURADO_SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) {
            CAIXA_DEITADA_SHAPES.put(d, rotateBox(CAIXA_DEITADA, d));
            PROJETOR_PENDURADO_SHAPES.put(d, rotateBox(PROJETOR_PENDURADO, d));
        }
    }

    ScreenType(String id, Line line, Mount mount, Kind kind, float[] northBox,
               Rect fixedRect, float defaultWidth, float defaultHeight) {
        // Delegates with zero tilt on all three axes.
        this(id, line, mount, kind, northBox, fixedRect, defaultWidth, defaultHeight, 0f, 0f, 0f);
    }

    ScreenType(String id, Line line, Mount mount, Kind kind, float[] northBox,
               Rect fixedRect, float defaultWidth, float defaultHeight,
               float tilt, float tiltY, float tiltZ) {
        this.id = id;
        this.line = line;
        this.mount = mount;
        this.kind = kind;
        this.fixedRect = fixedRect;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        this.tilt = tilt;
        this.tiltY = tiltY;
        this.tiltZ = tiltZ;
        for (Direction d : Direction.values()) {
            shapes.put(d, rotateBox(northBox, d));
        }
    }

    /**
     * PROJECTOR counts as resizable as well, so PROJETOR is the one constant where both
     * resizable() and projects() are true.
     */
    public boolean resizable() { return kind == Kind.RESIZABLE || kind == Kind.PROJECTOR; }
    public boolean projects() { return kind == Kind.PROJECTOR; }
    public boolean audioOnly() { return kind == Kind.AUDIO; }
    public boolean hasScreen() { return kind != Kind.AUDIO; }
    public boolean joinsByTouch() { return this == QUADRO; }
    /**
     * Covers QUADRO, TV, TV_CRT and both monitors. TELAO is left out here but included in isTv.
     */
    public boolean wallable() { return this == QUADRO || this == TV || this == TV_CRT || isMonitor(); }
    public boolean isTv() { return this == TV || this == TELAO || this == TV_CRT || isMonitor(); }
    public boolean peraScreen() { return this == TV || this == TELAO || isMonitor(); }
    public boolean isMonitor() { return this == MONITOR || this == MONITOR_PRETO; }
    /**
     * A VHS tape fits only TV_CRT, and any other tape fits only RADIO.
     */
    public boolean acceptsTape(boolean vhs) { return vhs ? this == TV_CRT : this == RADIO; }
    /**
     * True for every MODERN constant except SUPORTE, so the RETRO TV_CRT and RADIO never accept
     * one.
     */
    public boolean acceptsPendrive() { return line == Line.MODERN && this != SUPORTE; }

    public VoxelShape shape(Direction facing) {
        return shapes.get(facing);
    }

    /**
     * Reads the shared map and ignores which constant it is called on.
     */
    public VoxelShape shapePendurado(Direction facing) {
        return PROJETOR_PENDURADO_SHAPES.get(facing);
    }

    /**
     * The lying pose applies only to CAIXA_SOM; any other constant falls back to its normal shape.
     */
    public VoxelShape shape(Direction facing, boolean deitada) {
        return deitada && this == CAIXA_SOM ? CAIXA_DEITADA_SHAPES.get(facing) : shapes.get(facing);
    }

    private static float[] box(float x0, float y0, float z0, float x1, float y1, float z1) {
        return new float[]{x0, y0, z0, x1, y1, z1};
    }

    // Rotates a box given for the north-facing orientation to the given facing.
    static VoxelShape rotateBox(float[] b, Direction facing) {
        // SOUTH mirrors x and z about 8, WEST and EAST swap x and z, and UP and DOWN swap y and z.
        // For QUADRO's back plate at z 15..16, UP gives y 0..1 with z 0..16, a flat plate on the
        // floor; DOWN gives y 15..16, against the ceiling.
        float x0 = b[0], y0 = b[1], z0 = b[2];
        float x1 = b[3], y1 = b[4], z1 = b[5];
        float[] t = switch (facing) {
            case NORTH -> new float[]{x0, y0, z0, x1, y1, z1};
            case SOUTH -> new float[]{16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0};
            case WEST -> new float[]{z0, y0, 16 - x1, z1, y1, 16 - x0};
            case EAST -> new float[]{16 - z1, y0, x0, 16 - z0, y1, x1};
            case UP -> new float[]{x0, 16 - z1, y0, x1, 16 - z0, y1};
            case DOWN -> new float[]{x0, z0, 16 - y1, x1, z1, 16 - y0};
        };
        // Taking min and max per axis keeps each range ordered even if a box arrives with a corner
        // pair reversed.
        return Shapes.m_83124_(Block.m_49796_(
                Math.min(t[0], t[3]), Math.min(t[1], t[4]), Math.min(t[2], t[5]),
                Math.max(t[0], t[3]), Math.max(t[1], t[4]), Math.max(t[2], t[5])));
    }

    /**
     * x0,y0 to x1,y1 is the picture face and z its depth; TV's gives width 15.5 and height
     * 8.71875. Width or height comes out negative if the corners are swapped.
     */
    public record Rect(float x0, float y0, float x1, float y1, float z) {
        public float width() { return x1 - x0; }
        public float height() { return y1 - y0; }
    }
}
