/*
 * Collects title and text lines in memory and renders them only in save, which lays them top-down
 * on A4 pages and starts a new page when the cursor nears the bottom margin. font chooses the
 * typeface once per save, and printable filters each line to characters that font can encode. The
 * saved file's path is kept in path for getPath, which is null until save runs.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * A PDF document written line by line (PDFBox), saved as a temporary file (getPath). The font is
 * the TrueType file named by the system property isc.pdf.font, else DejaVu Sans where the system
 * has it, else Helvetica; a character the font lacks is written as '?'.
 */
public class Pdf {
    private static final float MARGIN = 50;
    private static final float LEADING = 16;
    /**
     * Pairs of kind ("title" or "line") and text, in output order.
     */
    private final List<String[]> lines = new ArrayList<>();
    private Path path;

    public void title(String text) {
        lines.add(new String[]{"title", text});
    }

    public void line(String text) {
        lines.add(new String[]{"line", text});
    }

    public Path getPath() {
        return path;
    }

    /** Writes the document to a temporary file named after the API. */
    public Path save(String name) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDFont font = font(doc);
            PDPage page = null;
            PDPageContentStream out = null;
            float y = 0;
            for (String[] l : lines) {
                float size = "title".equals(l[0]) ? 16 : 10;
                // A page break comes before the first line and whenever y drops under MARGIN +
                // LEADING, 66 points above the page bottom. On A4, about 842 points high, the
                // first line sits near 792, so about 46 plain lines fit a page.
                if (out == null || y < MARGIN + LEADING) {
                    if (out != null) {
                        out.endText();
                        out.close();
                    }
                    page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    out = new PDPageContentStream(doc, page);
                    out.beginText();
                    y = page.getMediaBox().getHeight() - MARGIN;
                    out.newLineAtOffset(MARGIN, y);
                }
                out.setFont(font, size);
                out.showText(printable(font, l[1]));
                out.newLineAtOffset(0, -LEADING - (size - 10));
                y -= LEADING + (size - 10);
            }
            if (out != null) {
                out.endText();
                out.close();
            } else {
                // With no lines at all, one blank page is added so the saved document always has a
                // page.
                doc.addPage(new PDPage(PDRectangle.A4));
            }
            // Each save makes a new temporary directory, so files with the same name don't clash.
            Path dir = Files.createTempDirectory("isc-apidoc");
            // The characters \ / : * ? " < > | become '_', so "a/b" gives a_b.pdf.
            path = dir.resolve(name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf");
            doc.save(path.toFile());
            return path;
        }
    }

    private static PDFont font(PDDocument doc) throws IOException {
        String configured = System.getProperty("isc.pdf.font");
        // The configured path is tried first; a null property or a missing file falls through to
        // the next candidate.
        for (String f : new String[]{configured, "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"}) {
            if (f != null && Files.exists(Path.of(f))) {
                try (InputStream in = Files.newInputStream(Path.of(f))) {
                    // PDType0Font embeds the TrueType font, so non-Latin text can be shown.
                    return PDType0Font.load(doc, in);
                }
            }
        }
        // Helvetica covers only Latin characters, so the Chinese parts of the section titles print
        // as '?' with this fallback.
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    private static String printable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        // showText cannot take line breaks or tabs, so they become spaces first. A null text
        // prints as an empty line.
        String s = text == null ? "" : text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        for (int i = 0; i < s.length(); ) {
            // Walks by code point, so a surrogate pair is tested as one character.
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            try {
                // encode throws when the font cannot encode the character, and the character is
                // then replaced by '?'.
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
