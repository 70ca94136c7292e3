/*
 * Reads a catalogue of other games from the application properties, keeps the selected game's
 * texts, image and row keys, lays them out for the current font and screen size, and hands a
 * chosen URL to the phone. The constructor reads every game's URLs and row keys once and fixes the
 * layout from font 5. It needs GameEngine's midlet, string table and font resource to be ready.
 * updateSelection then fills the per-game fields and ends by calling refreshWindow. refreshWindow
 * has to run again whenever cursorRow moves while state is 3.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The More Games catalogue (screen 0xA), read from the application properties:
 * MG_COUNT games, MG_MODE (1 first option only, 2 rows only, 3 both), and per
 * game i MG_NAME_i, MG_TEXT_i, MG_URL_i (first option), MG_URL2_i (second
 * option, may be empty), MG_IMG_i (an image in the jar) and MG_ROWS_i (row keys,
 * space separated; a row is named by MG_ROW_key and bought at MG_BUYURI_key).
 */
public final class Device {

    /**
     * Set true by GameEngine's handleCommand when the More Games item is chosen.
     */
    public boolean active;
    /**
     * 0 after hide or when the game shows no rows, 3 while the game's rows are listed, 1 after
     * confirm.
     */
    public int state;
    public int savedState;
    public int keyMask;
    /**
     * One entry per game holding its index. Every reader masks with 0x7FFFFFFF, so a set top bit
     * never changes which game is meant.
     */
    public int[] items;
    public int selected;
    public int menuType;
    /**
     * From MG_MODE, 3 when the property is absent. Only the value 1 changes behaviour in the code
     * here: it keeps updateSelection out of the row list.
     */
    public int mode;
    public String action;
    /**
     * MG_URL_i for each game; null where the property is absent.
     */
    public String[] actions;
    public String[] subItems;
    /**
     * Row keys of each game. The array is empty when MG_ROWS_i is missing or blank.
     */
    public String[][] uriTable;
    /**
     * Strings 30 to 40 of the current language, read once in the constructor.
     */
    public MString[] labels = new MString[11];
    public MString leftText;
    public MString rightText;
    public MString rightLabel;
    public MString title;
    public MString headerText;
    public MString footerText;
    /**
     * Line table from GameEngine.wrapText: entry 0 is the line count, then the end of each line.
     */
    public short[] wrapWidths;
    public short[] footerWidths;
    public short[] leftWidths;
    public short[] rightWidths;
    /**
     * RGB values. drawOption uses entry 1 for an unselected box, 2 for a selected box and for the
     * arrows, and 4 for the label text.
     */
    public int[] colors = { 0x000000, 0x404040, 0xC00000, 0x000000, 0xFFFFFF };
    public Picture titleImage;
    public Picture subtitleImage;
    public Picture[] rowIcons;
    public MString[] rowLabels;
    public boolean leftArrow;
    public boolean rightArrow;
    public boolean showTitle = true;
    public boolean showFooter = true;
    /**
     * Arrows grow by half this value in pixels, so a changing timer makes them pulse.
     */
    public int blinkTimer;
    public int width;
    public int height;
    public int bottomY;
    public int listY;
    public int subtitleX;
    public int subtitleY;
    public int hintY;
    public int headerY;
    public int footerY;
    public int optionX;
    public int optionXRight;
    public int optionY;
    public int lineHeight;
    public int rowTop;
    public int rowHeight;
    public int defaultWidth;
    public int labelX = 12;
    public int listTop;
    public int listBottom;
    public int cursorRow;
    public int firstRow;
    public int visibleRows;
    public int rowCount;
    public int scrollOffset;
    /** Cheat code typed on the main menu: a nibble a digit, and what its last digit sets. */
    public short code;
    public int codeState;
    public int codeKind;

    public Device() {
        String count = GameEngine.readAppProperty("MG_COUNT");
        String catalogueMode = GameEngine.readAppProperty("MG_MODE");
        // No MG_COUNT means zero games, so isAvailable is false. A value that is not a number
        // throws NumberFormatException out of the constructor.
        int games = count == null ? 0 : Integer.parseInt(count.trim());
        mode = catalogueMode == null ? 3 : Integer.parseInt(catalogueMode.trim());
        items = new int[games];
        actions = new String[games];
        subItems = new String[games];
        uriTable = new String[games][];
        for (int i = 0; i < games; i++) {
            items[i] = i;
            actions[i] = GameEngine.readAppProperty("MG_URL_" + i);
            subItems[i] = GameEngine.readAppProperty("MG_URL2_" + i);
            String rows = GameEngine.readAppProperty("MG_ROWS_" + i);
            // Trimming first keeps leading or trailing spaces from producing empty keys. Two
            // spaces in a row inside the value still give an empty key.
            uriTable[i] = split(rows == null ? "" : rows.trim());
        }
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameEngine.text(30 + i);
        }
        rightLabel = GameEngine.text(41);
        // The font must be current before getCellSize is read, because lineHeight is the cell
        // height of the font in use.
        GameEngine.loadFont(5);
        GameEngine.useFont(5);
        width = GameEngine.screenWidth;
        height = GameEngine.screenHeight;
        // The layout is worked out from lineHeight. With lineHeight 12 and height 320: bottomY 14,
        // listY 22, optionY 284, rowTop 26, rowHeight 16 and listTop 22.
        lineHeight = GameEngine.getCellSize();
        bottomY = lineHeight + 2;
        listY = bottomY + 8;
        optionY = height - 3 * lineHeight;
        optionX = width / 4;
        optionXRight = width * 3 / 4;
        rowTop = bottomY + lineHeight;
        rowHeight = lineHeight + 4;
        listTop = rowTop - 4;
        // Both widths are line tables, wrapped to 10 pixels less than the screen width.
        leftWidths = GameEngine.wrapText(labels[4], width - 10);
        rightWidths = GameEngine.wrapText(labels[0], width - 10);
    }

    /**
     * Counts one piece per space plus one, then cuts at each space in turn. For "ab cd" the count
     * is 2: indexOf finds 2, giving "ab", and start becomes 3. The next search finds nothing, so
     * the piece runs to the end: "cd". An empty string gives an empty array.
     */
    private static String[] split(String words) {
        int count = words.length() == 0 ? 0 : 1;
        for (int i = 0; i < words.length(); i++) {
            if (words.charAt(i) == ' ') {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = words.indexOf(' ', start);
            parts[i] = words.substring(start, end < 0 ? words.length() : end);
            start = end + 1;
        }
        return parts;
    }

    public boolean isAvailable() {
        // True when MG_COUNT named at least one game; GameEngine hides the More Games item
        // otherwise.
        return items.length > 0;
    }

    /**
     * A missing property becomes an empty MString, so the wrap and width code always gets an
     * object.
     */
    private static MString text(String name) {
        String value = GameEngine.readAppProperty(name);
        return new MString(value == null ? "" : value);
    }

    /** Shows game index: its texts and image, or its rows in list mode. */
    public void updateSelection(int index) {
        selected = index;
        // The game index comes through items, with the top bit dropped.
        int game = items[index] & 0x7FFFFFFF;
        headerText = text("MG_NAME_" + game);
        footerText = text("MG_TEXT_" + game);
        String image = GameEngine.readAppProperty("MG_IMG_" + game);
        // The image is a path inside the jar. With no MG_IMG_i the layout below falls back to a
        // single line of space.
        titleImage = image == null ? null : new Picture(image);
        wrapWidths = GameEngine.wrapText(headerText, width - 20);
        footerWidths = GameEngine.wrapText(footerText, width - 20);
        // The name starts 4 pixels under the image, or one line under listY when there is no
        // image.
        headerY = listY + (titleImage == null ? lineHeight : titleImage.image.height + 4);
        hintY = titleImage == null ? listY + lineHeight / 2 : listY + titleImage.image.height / 2;
        // One blank line is left after the name's lines. With two lines of 12 pixels and headerY
        // 60, footerY is 60 + 3 * 12 = 96.
        footerY = headerY + (wrapWidths[0] + 1) * lineHeight;
        menuType = 0;
        leftArrow = true;
        rightArrow = true;
        leftText = labels[5];
        rightText = labels[6];
        rowCount = uriTable[game].length;
        // The row list (state 3) opens only when the game has rows and the mode is not 1.
        state = rowCount > 0 && mode != 1 ? 3 : 0;
        title = headerText;
        rowLabels = new MString[rowCount];
        rowIcons = new Picture[rowCount];
        for (int row = 0; row < rowCount; row++) {
            rowLabels[row] = text("MG_ROW_" + uriTable[game][row]);
        }
        // As many rows as fit between rowTop and two lines above the bottom, capped at rowCount.
        // With height 320, rowTop 26 and lineHeight 12: (320 - 26 - 24) / 16 = 16 rows.
        visibleRows = Math.min(rowCount, (height - rowTop - 2 * lineHeight) / rowHeight);
        listBottom = rowTop + visibleRows * rowHeight + 4;
        // A new game always starts at its first row, with the window scrolled to the top.
        cursorRow = 0;
        firstRow = 0;
        scrollOffset = 0;
        refreshWindow();
    }

    /** After the row cursor moved: the choose label only where the row can be bought. */
    public void refreshWindow() {
        // When the row under the cursor has no MG_BUYURI_ property, leftText becomes null, so no
        // choose label is shown for that row.
        if (state == 3 && rowCount > 0) {
            leftText = GameEngine.readAppProperty("MG_BUYURI_" + uriTable[items[selected] & 0x7FFFFFFF][cursorRow]) == null ? null : labels[5];
        }
    }

    public void confirm() {
        // Both soft key labels are restored, because refreshWindow may have cleared leftText.
        state = 1;
        leftText = labels[5];
        rightText = labels[6];
    }

    public void hide() {
        // Drops the picture references so their images can be collected while the screen is
        // closed.
        titleImage = null;
        subtitleImage = null;
        rowIcons = null;
        state = 0;
    }

    /** The URL to open: as given, on http when it names no scheme. */
    public String resolveText(String url) {
        // Only the presence of "://" is tested, so any string without it gets the http prefix.
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }

    public void drawLeftArrow(Painter painter, int x, int y) {
        // The point of the triangle sits at (x, y) and its base lies size pixels to the right.
        // With arrowSize 3 and blinkTimer 4, size is 5.
        int size = GameEngine.arrowSize + (blinkTimer >> 1);
        painter.setColor(colors[2]);
        painter.fillTriangle(x, y, x + size, y - size, x + size, y + size);
    }

    public void drawRightArrow(Painter painter, int x, int y) {
        // Mirror of drawLeftArrow: the base lies size pixels to the left of the point.
        int size = GameEngine.arrowSize + (blinkTimer >> 1);
        painter.setColor(colors[2]);
        painter.fillTriangle(x, y, x - size, y - size, x - size, y + size);
    }

    public void drawOption(Painter painter, int x, int y, MString label, boolean selected) {
        // The box is 8 pixels wider than the label, centred on x, and runs from 2 pixels above y
        // to lineHeight + 4 tall. Anchor 17 makes GameEngine.drawText centre the text on x with
        // its top at y.
        int w = GameEngine.textWidth(label) + 8;
        painter.setColor(selected ? colors[2] : colors[1]);
        painter.fillRectangle(x - w / 2, y - 2, w, lineHeight + 4);
        GameEngine.setTextColor(colors[4]);
        GameEngine.drawText(label, x, y, 17);
    }

    /** Opens url on the phone; ends the game when the phone asks for it. */
    public static void showMessage(String url) {
        try {
            if (GameEngine.midlet.platformRequest(url)) {
                // platformRequest returned true, so the game is shut down through destroyApp and
                // notifyDestroyed.
                GameEngine.exitGame(GameEngine.gameMidlet);
            }
        } catch (ConnectionNotFoundException e) {
        }
    }
}
