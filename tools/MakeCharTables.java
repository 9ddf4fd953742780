/*
 * Writes the charset tables han/*.ez (into the assets folder given, by the build) that CharsetCodec loads through
 * CommonUtils.loadCharTable. Every entry comes from what Java itself holds: its charsets
 * (x-windows-949, x-Johab, Shift_JIS), java.text.Normalizer and Character.getName.
 * Layout (plain text): one "XXXX YYYY" line per entry, table index and char in 4 hex digits;
 * lines starting with '#' are comments; indexes not listed keep their identity value.
 *
 * Run by build/aar.sh:  java tools/MakeCharTables.java target/assets
 */
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;

public class MakeCharTables {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0], "han");
        Files.createDirectories(dir);
        decodeTable(dir.resolve("h1.ez"), "x-windows-949", "KS (MS949) -> UTF-16");
        decodeTable(dir.resolve("h2.ez"), "x-Johab", "KSSM (Johab) -> UTF-16");
        decodeTable(dir.resolve("sjis.ez"), "Shift_JIS", "Shift_JIS -> UTF-16");
        normalizeTable(dir.resolve("ko.ez"));
    }

    /** Every two-byte code lead*256+trail (lead >= 0x80) that the charset decodes to one char. */
    static void decodeTable(Path file, String charsetName, String title) throws Exception {
        CharsetDecoder dec = Charset.forName(charsetName).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(file))) {
            w.println("# " + title + ", from Java's " + charsetName + " charset");
            for (int lead = 0x80; lead <= 0xFF; lead++) {
                for (int trail = 0; trail <= 0xFF; trail++) {
                    try {
                        dec.reset();
                        CharBuffer out = dec.decode(ByteBuffer.wrap(new byte[]{(byte) lead, (byte) trail}));
                        if (out.length() != 1) continue;
                        int index = lead * 256 + trail;
                        char ch = out.charAt(0);
                        if (ch != index) w.printf("%04X %04X%n", index, (int) ch);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Hanja: CJK compatibility ideographs U+F900-U+FA0B -> their unified ideograph (NFKC).
     * Kana: each katakana U+30A1-U+30F3 -> the hiragana of the same name (Character.getName).
     */
    static void normalizeTable(Path file) throws Exception {
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(file))) {
            w.println("# Hanja and kana normalisation, from java.text.Normalizer (NFKC) and Character.getName");
            for (int ch = 0xF900; ch <= 0xFA0B; ch++) {
                String n = Normalizer.normalize(String.valueOf((char) ch), Normalizer.Form.NFKC);
                if (n.length() == 1 && n.charAt(0) != ch) w.printf("%04X %04X%n", ch, (int) n.charAt(0));
            }
            for (int ch = 0x30A1; ch <= 0x30F3; ch++) {
                String name = Character.getName(ch);
                if (name == null || !name.startsWith("KATAKANA ")) continue;
                String hiragana = "HIRAGANA " + name.substring("KATAKANA ".length());
                for (int h = 0x3041; h <= 0x3096; h++) {
                    if (hiragana.equals(Character.getName(h))) {
                        w.printf("%04X %04X%n", ch, h);
                        break;
                    }
                }
            }
        }
    }
}
