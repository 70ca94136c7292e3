/*
 * Builds every data resource in memory, registers each with put under a numeric id and a pack file
 * (0 or 1), and then writes them out with writeFiles. /hdr starts with screen width, height and
 * colour bits (240, 320, 24). It then holds one 16-byte record per id: pack file, offset, length
 * and version. Resources are Table blobs (an int count, then elements, big-endian), hand-built
 * indexed PNGs or one-track MIDI files. All put calls must come before writeFiles, which walks the
 * shared sorted map once.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into the given folder (src/main/resources):
 * /hdr, the pack files /df<file>_<version> and /charmap, in the formats that
 * GameEngine reads (see Resources). Art is plain placeholder colour; the font
 * is drawn from the machine's sans-serif font without smoothing.
 * Run: java tools/DataGen.java src/main/resources
 */
public class DataGen {

    /**
     * Stamped into every header record and into each pack file name, giving df0_1 and df1_1 for
     * the value 1.
     */
    static final int VERSION = 1;
    /** resource id -> {pack file, bytes} */
    static TreeMap<Integer, Object[]> resources = new TreeMap<>();

    /**
     * Position is the string index; ENGLISH and POLISH both hold 42 entries that line up one for
     * one. Each "\\0" is a literal backslash and '0', two ASCII bytes that bytes keeps as they
     * are.
     */
    static final String[] ENGLISH = {
        "Language", "English", "Polski", "Enable sound?", "Yes", "No", "Options", "Sound: on", "Sound: off", "Help",
        "Beat your opponent in three rounds. Left and right walk, up jumps, fire hits, 5 throws your special move.",
        "About", "Program version \\0", "Cheats: on", "Play", "More Games", "Exit", "Select", "Back", "Program",
        "Round \\0", "You win", "You lose", "FATALITY", "Resume", "Quit", "Paused", "Cheats: off", "", "",
        "Not available", "", "", "", "Launch the browser?", "Select", "Back", "", "", "More Games", "Get it", "Try it"
    };

    /**
     * Encoded through charmap section 1, so every non-ASCII letter must be Ó, ó or a character
     * from U+0100 to U+017D, or bytes throws.
     */
    static final String[] POLISH = {
        "J\u0119zyk", "English", "Polski", "W\u0142\u0105czy\u0107 d\u017awi\u0119k?", "Tak", "Nie", "Opcje",
        "D\u017awi\u0119k: w\u0142.", "D\u017awi\u0119k: wy\u0142.", "Pomoc",
        "Pokonaj przeciwnika w trzech rundach. Lewo i prawo to ruch, g\u00f3ra to skok, ogie\u0144 to cios, 5 to cios specjalny.",
        "O grze", "Program wersja \\0", "Kody: w\u0142.", "Graj", "Wi\u0119cej gier", "Wyj\u015bcie", "Wybierz", "Wstecz", "Program",
        "Runda \\0", "Wygrana", "Przegrana", "FATALITY", "Wzn\u00f3w", "Wyjd\u017a", "Pauza", "Kody: wy\u0142.", "", "",
        "Niedost\u0119pne", "", "", "", "Uruchomi\u0107 przegl\u0105dark\u0119?", "Wybierz", "Wstecz", "", "", "Wi\u0119cej gier", "Pobierz", "Wypr\u00f3buj"
    };

    /** Charmap sections: what byte codes 128-255 stand for, per section (sorted: Latin-1; then Polish: Ó, ó and Latin Extended-A). */
    static char[][] charmap() {
        // Byte code 128 + k of a section-s string stands for sections[s][k].
        char[][] sections = new char[2][128];
        // Ó and ó lie below U+0100, so they take the first two slots ahead of the Latin Extended-A
        // run.
        sections[1][0] = 0xD3;
        sections[1][1] = 0xF3;
        // Section 0 maps codes straight to U+0080..U+00FF. Section 1 maps slot i (from 2) to 0x100
        // + i - 2, e.g. i = 2 gives U+0100 and i = 127 gives U+017D.
        for (int i = 0; i < 128; i++) {
            sections[0][i] = (char) (0x80 + i);
            if (i >= 2) {
                sections[1][i] = (char) (0x100 + i - 2);
            }
        }
        return sections;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        char[][] sections = charmap();
        // Resource 0 is a two-string table ("en pl" and the upright prompt). Its size is 4 + (4 +
        // 5) + (4 + 29) = 46 bytes.
        put(0, 0, table(new byte[][] { bytes("en pl", sections[0]), bytes("Please turn the phone upright", sections[0]) }));
        put(1, 0, strings(ENGLISH, sections[0]));
        // Each language is encoded with its own section, so the same byte above 127 can mean a
        // different letter per language.
        put(2, 0, strings(POLISH, sections[1]));
        // Gets both sections, so every character either language can encode has a glyph.
        put(5, 0, font(sections));
        put(11, 0, fightTable());
        int[][] tunes = {
            { 60, 64, 67, 72, 67, 64 }, { 62, 65, 69, 65 }, { 57, 60, 64, 60 }, { 55, 59, 62, 59 }, { 53, 57, 60, 57 },
            { 76 }, { 40, 36 }, { 84, 88 }, { 45 }, { 79, 72 }, { 67, 60, 55 },
            { 48, 52, 55, 52 }, { 50, 53, 57, 53 }, { 52, 55, 59, 55 }, { 47, 50, 54, 50 }, { 72, 76, 79, 84 }
        };
        // Tune i goes to resource codes[i] in pack file 1. Tunes of three or more notes use 240
        // ticks per note, shorter ones 90, e.g. {76} plays one note of 90 ticks.
        int[] codes = { 16, 20, 17, 18, 19, 15, 21, 25, 22, 23, 24, 26, 27, 28, 29, 30 };
        for (int i = 0; i < codes.length; i++) {
            put(codes[i], 1, midi(tunes[i], tunes[i].length > 2 ? 240 : 90));
        }
        // splash screens: frames and animation per layer
        int[][] splash = { { 160, 60, 0xC02020 }, { 200, 80, 0x2040C0 }, { 240, 320, 0x203020 }, { 180, 50, 0xE0C040 } };
        // Layer i gets its frames at id 31 + 2i and its animation at 32 + 2i, so the four layers
        // fill ids 31 to 38.
        for (int i = 0; i < splash.length; i++) {
            put(31 + 2 * i, 1, frames(splash[i][0], splash[i][1], splash[i][2]));
            put(32 + 2 * i, 1, blink(splash[i][0], splash[i][1]));
        }
        put(40, 1, fighterFrames());
        put(41, 1, poses());
        put(42, 1, blink(16, 16));
        put(43, 1, frames(16, 16, 0xF0F060));
        // Must follow every put: ids added afterwards would not reach /hdr or the packs.
        writeFiles(dir, sections);
        // the More Games image of the JAD's first game
        write(new File(dir, "mg0.png"), png(64, 48, new int[] { 0x40A040 }, false, new byte[64 * 48]));
    }

    /**
     * A second put with the same id replaces the first.
     */
    static void put(int id, int file, byte[] data) {
        resources.put(id, new Object[] { file, data });
    }

    static void writeFiles(File dir, char[][] sections) throws IOException {
        dir.mkdirs();
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(hdr);
        h.writeInt(240);
        h.writeInt(320);
        h.writeInt(24);
        ByteArrayOutputStream[] packs = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
        // Covers every id from 0 to the largest. Gaps (3, 4, 6-10, 12-14, 39) get an empty record
        // in file 0, so the header holds 12 + 44 × 16 = 716 bytes. An empty map makes lastKey
        // throw NoSuchElementException.
        for (int id = 0; id <= resources.lastKey(); id++) {
            Object[] r = resources.get(id);
            int file = r == null ? 0 : (Integer) r[0];
            byte[] data = r == null ? new byte[0] : (byte[]) r[1];
            h.writeInt(file);
            // The offset is the pack's size before this resource is appended, so each pack holds
            // its resources back to back in id order.
            h.writeInt(packs[file].size());
            h.writeInt(data.length);
            h.writeInt(VERSION);
            packs[file].write(data);
        }
        write(new File(dir, "hdr"), hdr.toByteArray());
        for (int f = 0; f < packs.length; f++) {
            write(new File(dir, "df" + f + "_" + VERSION), packs[f].toByteArray());
        }
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        // Two sections of 128 chars as 16-bit values give a 512-byte charmap file.
        for (char[] section : sections) {
            for (char c : section) {
                m.writeShort(c);
            }
        }
        write(new File(dir, "charmap"), map.toByteArray());
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** A string in one-byte codes: ASCII as it is, other characters through the language's charmap section. */
    static byte[] bytes(String s, char[] section) {
        // One byte per char. Codes above 127 come out negative as Java bytes, e.g. ł (U+0142) sits
        // in section 1 at k = 68, giving code 196, stored as -60.
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int code = c < 128 ? c : -1;
            // Linear search that stops at the first match, because code turns non-negative.
            for (int k = 0; code < 0 && k < 128; k++) {
                if (section[k] == c) {
                    code = 128 + k;
                }
            }
            // A character outside ASCII and outside the given section, e.g. a Polish letter
            // encoded with section 0, stops generation here.
            if (code < 0) {
                throw new IllegalArgumentException("not in charmap: " + c);
            }
            b[i] = (byte) code;
        }
        return b;
    }

    static byte[] strings(String[] texts, char[] section) {
        byte[][] b = new byte[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            b[i] = bytes(texts[i], section);
        }
        return table(b);
    }

    // ---- binary tables: per array an int count, then its elements, big-endian

    static class Table {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        Table b(byte[] a) throws IOException { out.writeInt(a.length); out.write(a); return this; }
        Table s(short[] a) throws IOException { out.writeInt(a.length); for (short v : a) out.writeShort(v); return this; }
        Table i(int[] a) throws IOException { out.writeInt(a.length); for (int v : a) out.writeInt(v); return this; }
        Table l(long[] a) throws IOException { out.writeInt(a.length); for (long v : a) out.writeLong(v); return this; }
        Table B(byte[][] a) throws IOException { out.writeInt(a.length); for (byte[] v : a) b(v); return this; }
        Table S(short[][] a) throws IOException { out.writeInt(a.length); for (short[] v : a) s(v); return this; }
        byte[] done() { return bytes.toByteArray(); }
    }

    /**
     * Wraps the checked IOException of the in-memory stream, so strings and main's string tables
     * need no throws clause.
     */
    static byte[] table(byte[][] strings) {
        try {
            return new Table().B(strings).done();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The fight: health per level, opponent's thinking time per level, damage per motion, hit boxes {top, left, right, bottom} per motion. */
    static byte[] fightTable() throws IOException {
        // Follows format "sssSS": health for 3 levels, thinking time for 4, damage for 7 motions,
        // then two sets of 7 boxes. The alternative set widens each small box by 4 on every side.
        short[] shot = { -10, -10, 10, 10 };
        short[] shotAlt = { -14, -14, 14, 14 };
        short[][] boxes = { shot, shot, shot, shot, shot, shot, { -60, 10, 45, -45 } };
        short[][] alt = { shotAlt, shotAlt, shotAlt, shotAlt, shotAlt, shotAlt, { -64, 5, 50, -40 } };
        return new Table()
            .s(new short[] { 100, 150, 200 })
            .s(new short[] { 600, 450, 300, 150 })
            .s(new short[] { 10, 15, 20, 12, 18, 25, 8 })
            .S(boxes)
            .S(alt)
            .done();
    }

    // ---- art

    /** A one-colour placeholder: one frame, its whole rectangle. */
    static byte[] frames(int w, int h, int rgb) throws IOException {
        // Every pixel is index 0, the single palette colour, with no transparency. The long packs
        // width above bit 16 and height below, e.g. 160 × 60 gives 160 << 16 | 60 = 10485820.
        byte[] pixels = new byte[w * h];
        return new Table()
            .l(new long[] { (long) w << 16 | h })
            .b(new byte[] { 0 })
            .i(new int[] { 0 })
            .B(new byte[0][])
            .b(png(w, h, new int[] { rgb }, false, pixels))
            .done();
    }

    /** The fighters' sheet: a standing and a hitting frame, in three colour palettes (red, blue, green). */
    static byte[] fighterFrames() throws IOException {
        // Index 0 is transparent black and index 1 the fighter colour; every pixel is 1, so each
        // frame is solid. Each palette is also stored as a standalone PLTE chunk. The second long
        // adds 40 above bit 48, and widths 40 and 60 together span the sheet's 100 pixels.
        int[][] palettes = { { 0, 0xC03030 }, { 0, 0x3050D0 }, { 0, 0x30A030 } };
        byte[] pixels = new byte[100 * 80];
        java.util.Arrays.fill(pixels, (byte) 1);
        byte[][] chunks = new byte[palettes.length][];
        for (int i = 0; i < palettes.length; i++) {
            chunks[i] = chunkBytes("PLTE", plte(palettes[i]));
        }
        return new Table()
            .l(new long[] { 40L << 16 | 80, 40L << 48 | 60L << 16 | 80 })
            .b(new byte[] { 0, 1 })
            .i(new int[] { 0, 0 })
            .B(chunks)
            .b(png(100, 80, palettes[0], true, pixels))
            .done();
    }

    /** A fighter's poses, standing (frame 0) and striking (frame 1), anchored at the feet. */
    static byte[] poses() throws IOException {
        // Follows format "ssbs": three shorts per state (frame, x, y), both anchored at (20, 80),
        // the bottom of the 80-high frames. The second array holds end times, 1000 ms apart.
        return new Table()
            .s(new short[] { 0, 20, 80, 1, 20, 80 })
            .s(new short[] { 1000, 2000 })
            .b(new byte[0])
            .s(new short[] { 0, 2 })
            .done();
    }

    /** Two animation states of 500 ms each, looping, each the frame centred. */
    static byte[] blink(int w, int h) throws IOException {
        // Anchors at the frame's centre, e.g. (8, 8) for 16 × 16. End times 500 and 1000 give 500
        // ms per state.
        return new Table()
            .s(new short[] { 0, (short) (w / 2), (short) (h / 2), 0, (short) (w / 2), (short) (h / 2) })
            .s(new short[] { 500, 1000 })
            .b(new byte[0])
            .s(new short[] { 1, 1 })
            .done();
    }

    /** An 8-bit indexed PNG; index 0 transparent when asked. */
    static byte[] png(int w, int h, int[] palette, boolean transparent, byte[] pixels) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (palette indexed), then compression, filter and interlace
        // methods all 0.
        d.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", plte(palette));
        if (transparent) {
            // One alpha byte of 0 makes index 0 fully transparent; indices beyond the tRNS data
            // stay opaque.
            chunk(out, "tRNS", new byte[] { 0 });
        }
        // Each scanline is prefixed by filter byte 0 (none), hence w + 1 bytes per row, e.g. 65 ×
        // 48 = 3120 for the 64 × 48 image. pixels must hold w × h palette indices.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 1024];
        // n is the number of compressed bytes this single call put into buf; only those go into
        // IDAT.
        int n = deflater.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static byte[] plte(int[] palette) {
        byte[] p = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Splits 0xRRGGBB into three bytes, e.g. 0xC03030 gives C0 30 30.
            p[3 * i] = (byte) (palette[i] >> 16);
            p[3 * i + 1] = (byte) (palette[i] >> 8);
            p[3 * i + 2] = (byte) palette[i];
        }
        return p;
    }

    /** A whole PNG chunk: length, type, data, CRC. */
    static byte[] chunkBytes(String type, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] td = new byte[4 + data.length];
        System.arraycopy(type.getBytes("ISO-8859-1"), 0, td, 0, 4);
        System.arraycopy(data, 0, td, 4, data.length);
        d.write(td);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length field, as PNG requires.
        crc.update(td);
        d.writeInt((int) crc.getValue());
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(chunkBytes(type, data));
    }

    // ---- font

    /** Header bytes: 0 line height, 1 part below the glyphs, 2 cell width, 3 cells a row, 5 unknown width, 6 spacing, 8 direction, 10 flags, 11 mode. */
    static byte[] font(char[][] sections) throws IOException {
        // The sorted map keeps characters in ascending order and drops duplicates. ASCII 32-126
        // (95) plus section 0 (128) plus section 1 minus Ó and ó (126) gives 349 glyphs, so 11
        // rows of 32.
        TreeMap<Character, Integer> codes = new TreeMap<>();
        for (char c = 32; c < 127; c++) {
            codes.put(c, 0);
        }
        for (char[] section : sections) {
            for (char c : section) {
                codes.put(c, 0);
            }
        }
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int lineHeight = fm.getAscent() + fm.getDescent();
        // The cell width is the widest advance, capped at 16, or 12 when the metrics report none;
        // widths are capped to it, so each fits in a byte.
        int cell = fm.getMaxAdvance() > 0 ? Math.min(fm.getMaxAdvance(), 16) : 12;
        int perRow = 32;
        int count = codes.size();
        int rows = (count + perRow - 1) / perRow;
        BufferedImage sheet = new BufferedImage(perRow * cell, rows * lineHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        short[] sorted = new short[count];
        short[] glyphOf = new short[count];
        byte[] widths = new byte[count];
        int i = 0;
        for (char c : codes.keySet()) {
            sorted[i] = (short) c;
            glyphOf[i] = (short) i;
            widths[i] = (byte) Math.min(cell, fm.charWidth(c));
            // Glyph i goes to column i % 32, row i / 32; the clip stops a wide glyph from spilling
            // into the next cell.
            g.setClip(i % perRow * cell, i / perRow * lineHeight, cell, lineHeight);
            g.drawString(String.valueOf(c), i % perRow * cell, i / perRow * lineHeight + fm.getAscent());
            i++;
        }
        byte[] pixels = new byte[sheet.getWidth() * sheet.getHeight()];
        for (int y = 0; y < sheet.getHeight(); y++) {
            for (int x = 0; x < sheet.getWidth(); x++) {
                // A pixel counts as ink when its red value is 128 or more; white ink on black
                // becomes index 1 on index 0.
                pixels[y * sheet.getWidth() + x] = (byte) ((sheet.getRGB(x, y) & 0x800000) != 0 ? 1 : 0);
            }
        }
        // Twelve bytes. Byte 5 takes the space width; the bytes the header comment does not list
        // stay 0.
        byte[] header = { (byte) lineHeight, (byte) fm.getDescent(), (byte) cell, (byte) perRow, 0, (byte) (fm.charWidth(' ')), 1, 0, 1, 0, 0, 0 };
        return new Table().b(header).b(widths).s(sorted).s(glyphOf)
            .b(png(sheet.getWidth(), sheet.getHeight(), new int[] { 0, 0xFFFFFF }, true, pixels)).done();
    }

    // ---- sound

    /** A one-track MIDI file playing the notes one after another. */
    static byte[] midi(int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 0 to program 80.
        track.write(new byte[] { 0, (byte) 0xC0, 80 });
        for (int note : notes) {
            // Each note is a note-on at delta 0 with velocity 100, then a note-off after the given
            // ticks, so notes never overlap.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 });
            writeVar(track, ticks);
            track.write(new byte[] { (byte) 0x80, (byte) note, 0 });
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // 480 ticks per quarter note, so a 240-tick note lasts half a beat. Format 0 has one
        // track.
        d.writeShort(480);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return out.toByteArray();
    }

    /**
     * Writes a MIDI variable-length quantity for values below 16384, e.g. 240 becomes 0x81 0x70,
     * while 90 stays a single byte 0x5A.
     */
    static void writeVar(ByteArrayOutputStream out, int value) {
        if (value >= 128) {
            out.write(0x80 | (value >> 7));
        }
        out.write(value & 0x7F);
    }
}
