package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The More Games catalogue (screen 0xA).
 */
public final class Device {

    public boolean active;
    public int state;
    public int savedState;
    public int keyMask;
    public int[] items = new int[0];
    public int selected;
    public int menuType;
    public int mode;
    public String action;
    public String[] actions;
    public String[] subItems;
    public String[][] uriTable;
    public MString[] labels;
    public MString leftText;
    public MString rightText;
    public MString rightLabel;
    public MString title;
    public MString headerText;
    public MString footerText;
    public short[] wrapWidths;
    public short[] footerWidths;
    public short[] leftWidths;
    public short[] rightWidths;
    public int[] colors;
    public Picture titleImage;
    public Picture subtitleImage;
    public Picture[] rowIcons;
    public MString[] rowLabels;
    public boolean leftArrow;
    public boolean rightArrow;
    public boolean showTitle;
    public boolean showFooter;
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
    public int labelX;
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

    public boolean isAvailable() {
        return items.length > 0;
    }

    public void updateSelection(int index) {
    }

    public void refreshWindow() {
    }

    public void confirm() {
    }

    public void hide() {
    }

    public String resolveText(String url) {
        return url;
    }

    public void drawLeftArrow(Painter painter, int x, int y) {
    }

    public void drawRightArrow(Painter painter, int x, int y) {
    }

    public void drawOption(Painter painter, int x, int y, MString label, boolean selected) {
    }

    public static void showMessage(String url) {
    }
}
