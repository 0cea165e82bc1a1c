package com.privania.pregen;

/**
 * Deterministic outward square spiral over offsets.
 *
 * <p>Span {@code k} is the ring at Chebyshev distance {@code k}; it starts at {@code (k, -k+1)}
 * and ends at {@code (k, -k)} after traversing the four sides.
 */
public final class Spiral {

    private Spiral() {}

    /** Cells in a square of {@code radius} around the center: {@code (2r + 1)^2}. */
    public static long total(int radius) {
        long side = 2L * radius + 1L;
        return side * side;
    }

    /**
     * Offset of the {@code index}-th cell. {@code (0, 0)} first, then spans. Works for any
     * {@code index ≥ 0}, independent of the final radius.
     */
    public static int[] offset(long index) {
        if (index < 0) {
            throw new IllegalArgumentException("index < 0");
        }
        if (index == 0) {
            return new int[] {0, 0};
        }
        // Span k is [(2k-1)^2, (2k+1)^2). Solve for k, then correct the float estimate in case
        // of rounding near a boundary.
        long k = (long) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        while ((2 * k - 1) * (2 * k - 1) > index) {
            k--;
        }
        while ((2 * k + 1) * (2 * k + 1) <= index) {
            k++;
        }
        // p is the position within the ring; each of its four legs has 2k cells, for 8k cells in
        // all.
        long p = index - (2 * k - 1) * (2 * k - 1);
        long side = 2 * k;
        int leg = (int) (p / side);
        long o = p % side;
        long dx;
        long dz;
        switch (leg) {
            case 0 -> {
                dx = k;
                dz = -k + 1 + o;
            }
            case 1 -> {
                dx = k - 1 - o;
                dz = k;
            }
            case 2 -> {
                dx = -k;
                dz = k - 1 - o;
            }
            default -> {
                dx = -k + 1 + o;
                dz = -k;
            }
        }
        // The casts are exact for the indices TileOrder produces.
        return new int[] {(int) dx, (int) dz};
    }
}
