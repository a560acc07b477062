/*
 * Builds byte buffers of ESC/POS printer commands for a 32-column receipt, either from plain text
 * or from a JSON receipt description. Both public methods follow the same frame: reset the
 * printer, set alignment, write text rows, feed three lines and cut. All text goes through
 * writeWrapped, which splits it into rows of at most COLS characters, encodes each row as
 * ISO-8859-1 and ends it with a line feed. Separators and two-column rows are built to fill
 * exactly one row. Alignment and bold are printer state, so each stays in effect until the next
 * writeAlign or writeBold.
 */
package br.com.evvivia.motorista;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EscPosEncoder {
    /**
     * Characters per printed row; wrap, writeSeparator and padLeftRight all measure against it, so
     * changing it reshapes every layout.
     */
    private static final int COLS = 32;
    /**
     * Single-byte encoding, so one character is one byte and the column counts match what is
     * printed.
     */
    private static final String CHARSET = "ISO-8859-1";

    private EscPosEncoder() {}

    /**
     * Null text becomes "", which wrap turns into one empty row, so the output is just the frame
     * with one blank line.
     */
    public static byte[] fromPlainText(final String text) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInit(out);
        writeAlign(out, 0);
        writeWrapped(out, text == null ? "" : text);
        writeFeed(out, 3);
        writeCut(out);
        return out.toByteArray();
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw, and the exception propagates to the
     * caller. Missing keys fall back to defaults, and missing arrays are skipped.
     */
    public static byte[] fromCupomJson(final String jsonStr) throws Exception {
        final JSONObject obj = new JSONObject(jsonStr);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInit(out);
        writeAlign(out, 1);
        writeBold(out, true);
        writeWrapped(out, obj.optString("titulo", "EVVIVIA"));
        writeBold(out, false);
        writeWrapped(out, obj.optString("subtitulo", "Comprovante de venda"));
        writeSeparator(out);
        writeAlign(out, 0);
        writeJsonLines(out, obj.optJSONArray("linhas"));

        // The item table is printed only when "itens" has entries; getJSONObject throws if an
        // entry is not an object.
        final JSONArray itens = obj.optJSONArray("itens");
        if (itens != null && itens.length() > 0) {
            writeSeparator(out);
            writeWrapped(out, "ITEM");
            writeWrapped(out, padLeftRight("QTD x VL.UN", "TOTAL"));
            writeSeparator(out);
            for (int i = 0; i < itens.length(); i++) {
                writeItem(out, itens.getJSONObject(i));
            }
        }

        writeSeparator(out);
        writeJsonLines(out, obj.optJSONArray("extras"));
        writeAlign(out, 2);
        writeBold(out, true);
        // A missing total still prints one empty line, right-aligned and bold.
        writeWrapped(out, obj.optString("total", ""));
        writeBold(out, false);
        writeSeparator(out);
        writeAlign(out, 1);
        writeJsonLines(out, obj.optJSONArray("rodape"));
        writeFeed(out, 3);
        writeCut(out);
        return out.toByteArray();
    }

    /**
     * Prints the description and then one two-column row. For example, qtd "2", unit "5,00" and
     * total "10,00" give "2 x 5,00" (8 chars), 19 spaces and "10,00" (5 chars), filling 32
     * columns.
     */
    private static void writeItem(final ByteArrayOutputStream out, final JSONObject item) throws Exception {
        final String desc = item.optString("desc", "-");
        final String qtd = item.optString("qtd", "");
        final String unit = item.optString("unit", "");
        final String total = item.optString("total", "");
        writeWrapped(out, desc);
        // With qtd and unit both empty the trimmed left text is just "x".
        final String left = (qtd + " x " + unit).trim();
        writeWrapped(out, padLeftRight(left, total));
    }

    private static void writeInit(final ByteArrayOutputStream out) {
        out.write(0x1B);
        out.write(0x40);
    }

    /**
     * Takes the ESC a argument: 0 left, 1 centered, 2 right, as used by the callers.
     */
    private static void writeAlign(final ByteArrayOutputStream out, final int align) {
        out.write(0x1B);
        out.write(0x61);
        out.write(align);
    }

    private static void writeBold(final ByteArrayOutputStream out, final boolean on) {
        out.write(0x1B);
        out.write(0x45);
        out.write(on ? 0x01 : 0x00);
    }

    private static void writeFeed(final ByteArrayOutputStream out, final int n) {
        for (int i = 0; i < n; i++) {
            out.write(0x0A);
        }
    }

    private static void writeCut(final ByteArrayOutputStream out) {
        out.write(0x1D);
        out.write(0x56);
        out.write(0x42);
        out.write(0x00);
    }

    /**
     * Exactly COLS dashes, so the separator fills one row and never wraps.
     */
    private static void writeSeparator(final ByteArrayOutputStream out) throws Exception {
        final StringBuilder sb = new StringBuilder(COLS);
        for (int i = 0; i < COLS; i++) {
            sb.append('-');
        }
        writeWrapped(out, sb.toString());
    }

    private static void writeJsonLines(final ByteArrayOutputStream out, final JSONArray lines) throws Exception {
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length(); i++) {
            writeWrapped(out, lines.optString(i, ""));
        }
    }

    private static void writeWrapped(final ByteArrayOutputStream out, final String text) throws Exception {
        final List<String> rows = wrap(text == null ? "" : text, COLS);
        if (rows.isEmpty()) {
            out.write(0x0A);
            return;
        }
        for (String row : rows) {
            out.write(row.getBytes(CHARSET));
            out.write(0x0A);
        }
    }

    /**
     * Drops carriage returns and splits on newlines with limit -1, so blank lines and a trailing
     * newline each give an empty row. Long paragraphs are hard-cut every width characters with no
     * regard for words: a 70-character line gives rows of 32, 32 and 6.
     */
    private static List<String> wrap(final String raw, final int width) {
        final List<String> lines = new ArrayList<>();
        final String[] paragraphs = raw.replace("\r", "").split("\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.length() <= width) {
                lines.add(paragraph);
                continue;
            }
            int i = 0;
            while (i < paragraph.length()) {
                final int end = Math.min(i + width, paragraph.length());
                lines.add(paragraph.substring(i, end));
                i = end;
            }
        }
        return lines;
    }

    /**
     * If both sides together reach COLS, the left side is cut to leave at least one space. For
     * example, left of 30 and right of 5 gives maxLeft 26, one space, 32 total. When the right
     * side alone is COLS or longer, the left side becomes empty and the final substring cuts the
     * row to COLS.
     */
    private static String padLeftRight(final String left, final String right) {
        String l = left == null ? "" : left.trim();
        final String r = right == null ? "" : right.trim();
        if ((l.length() + r.length()) >= COLS) {
            final int maxLeft = Math.max(0, COLS - r.length() - 1);
            l = truncate(l, maxLeft);
        }
        int spaces = COLS - l.length() - r.length();
        if (spaces < 1) {
            spaces = 1;
        }
        final StringBuilder sb = new StringBuilder(COLS);
        sb.append(l);
        for (int i = 0; i < spaces; i++) {
            sb.append(' ');
        }
        sb.append(r);
        if (sb.length() > COLS) {
            return sb.substring(0, COLS);
        }
        return sb.toString();
    }

    /**
     * Returns "" for null input or a non-positive max, so padLeftRight can pass 0.
     */
    private static String truncate(final String value, final int max) {
        if (value == null) {
            return "";
        }
        if (max <= 0) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, max);
    }
}
