package com.bradetro.j2me.button;

/**
 * The colour tables are indexed by trackId 0..9 and hold 0xRRGGBB values.
 */
public class TrackConfig {
    public static final int[] groundColors = {
            0x2D8C18, 0xCC6633, 0xDDF6F6, 0xCCDD44,
            0xFFEE00, 0xC5D546, 0xDDF6F6, 0xCCDD44,
            0x874426, 0xFF9B13
    };

    // track主图颜色
    public static final int[] roadColors = {
            0xE5E5E5, 0xDDCBA3, 0xC3D6E5, 0xCACACA,
            0xE5E5E5, 0xE5E5E5, 0xDDCBA3, 0xC3D6E5,
            0xE5E5E5, 0xE5E5E5
    };

    // 天空颜色
    public static final int[] skyColors = {
            0xA4DDFF, 0xFFBB22, 0xA4DDFF, 0xA4DDFF,
            0xA4DDFF, 0xE77D73, 0xFFCCEB, 0x325F7A,
            0x000000, 0x000000
    };

    /**
     * Indexed by Layer.kind: a sprite farther off than its farDistances entry draws frame 3, than
     * middleDistances frame 2, than nearDistances frame 1, and a nearer one frame 0.
     */
    public static final int[] farDistances = {10000, 7000, 7000, 7000, Integer.MAX_VALUE, Integer.MAX_VALUE};

    public static final int[] middleDistances = {7500, 3000, 3000, 3000, Integer.MAX_VALUE, Integer.MAX_VALUE};

    public static final int[] nearDistances = {3000, 500, 1000, 1000, Integer.MAX_VALUE, 1500};

    public static final int[] targetLapTimes = {125, 120, 115, 110, 115, 115, 105, 100, 125, 125};
}
