package unnamed;

/**
 * Table formats of the data resources: per kind its name, a sample resource
 * and its format, one letter an array in the order they are stored
 * (b byte[], s short[], i int[], l long[], B byte[][], S short[][]).
 */
public final class Resources {

    public static String[][] nameTable = {
        { "strings", "0", "B" },
        { "font", "5", "bbssb" },
        { "frames", "31", "lbiBb" },
        { "animation", "32", "ssbs" },
        { "fight", "11", "sssSS" }
    };

    /** Row of nameTable for each kind: strings, font, frames, animation, fight. */
    public static int[] indexTable = { 0, 1, 2, 3, 4 };
}
