package unnamed;

/** The screen the data was made for: width, height and colour bits. */
public final class OptionsScreen {

    public int[] items;
}
