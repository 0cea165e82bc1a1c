package com.privania.pregen;

/**
 * Pregeneration issue order: the square is partitioned into fixed 32x32 tiles, the tiles are
 * walked by {@link Spiral}, and cells inside a tile follow a serpentine, so each tile is completed
 * as a contiguous block before the walk moves on.
 *
 * <p>Every tile of the domain is walked in full, so the count of visited cells is
 * {@code Spiral.total(tileRadius) * PER_TILE}. Cells of the domain that lie outside the square
 * issue nothing.
 */
public final class TileOrder {

    public static final int TILE = 32;
    private static final int PER_TILE = TILE * TILE;

    private TileOrder() {}

    /** Chebyshev radius of the tiles needed to cover a chunk square of {@code radius}. */
    static int tileRadius(int radius) {
        // Radius 15 fits in the centre tile, which spans -16..15. For radius 16 the result is
        // (16-16+32)/32 = 1, giving a 3x3 tile grid.
        return radius <= 15 ? 0 : (radius - 16 + TILE) / TILE;
    }

    /** Number of indexed cells, always a multiple of {@link #PER_TILE}. */
    public static long domain(int radius) {
        return Spiral.total(tileRadius(radius)) * PER_TILE;
    }

    /** Real chunks in the square, {@code (2r+1)^2}. */
    public static long chunks(int radius) {
        return Spiral.total(radius);
    }

    /** Chunk offset of the {@code index}-th cell, or null if it falls outside the square. */
    public static int[] offset(int radius, long index) {
        long tileIndex = index / PER_TILE;
        int inTile = (int) (index % PER_TILE);
        int[] t = Spiral.offset(tileIndex);
        int row = inTile / TILE;
        int col = inTile % TILE;
        // Serpentine from the tile's (-x, -z) corner: even rows forward, odd rows back,
        // so the path never jumps across a row end.
        if ((row & 1) == 1) {
            col = TILE - 1 - col;
        }
        // The tile at spiral offset (0,0) covers chunk offsets -16..15, which is why the shift is
        // 16.
        int dx = t[0] * TILE - 16 + col;
        int dz = t[1] * TILE - 16 + row;
        // Cells of the tile grid that lie beyond the requested square return null and are skipped,
        // although they still consume an index.
        if (Math.abs(dx) > radius || Math.abs(dz) > radius) {
            return null;
        }
        return new int[] {dx, dz};
    }
}
