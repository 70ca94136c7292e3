package unnamed;

/** values[a + b * 8]: the drawing orientation of orientation a followed by orientation b. */
public final class LookupTable {

    public static final int[] values = {
        0, 1, 2, 3, 4, 5, 6, 7,
        1, 2, 3, 0, 7, 4, 5, 6,
        2, 3, 0, 1, 6, 7, 4, 5,
        3, 0, 1, 2, 5, 6, 7, 4,
        4, 5, 6, 7, 0, 1, 2, 3,
        5, 6, 7, 4, 3, 0, 1, 2,
        6, 7, 4, 5, 2, 3, 0, 1,
        7, 4, 5, 6, 1, 2, 3, 0
    };
}
