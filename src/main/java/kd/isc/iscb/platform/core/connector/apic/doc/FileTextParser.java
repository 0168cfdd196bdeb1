/*
 * getInstance picks a parser by file extension and returns a fresh anonymous subclass. Plain-text
 * kinds decode the bytes as UTF-8, and Excel kinds go through excel, which walks every sheet with
 * Apache POI. An unknown extension fails at lookup, before any content is read.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.isc.iscb.util.except.IscBizException;

/**
 * The text of an uploaded document by its file type: text files as UTF-8, Excel workbooks as
 * their sheets' cells (tab between cells, a line a row).
 */
public abstract class FileTextParser {

    public abstract String parse(byte[] content);

    public static FileTextParser getInstance(String type) {
        // A null type is treated as text. Locale.ROOT keeps the lower-casing independent of the
        // server locale, so "XLSX" matches.
        String t = type == null ? "txt" : type.toLowerCase(Locale.ROOT);
        switch (t) {
            case "txt":
            case "csv":
            case "json":
            case "xml":
            case "md":
            case "sql":
                return new FileTextParser() {
                    @Override
                    public String parse(byte[] content) {
                        return new String(content, StandardCharsets.UTF_8);
                    }
                };
            case "xls":
            case "xlsx":
                return new FileTextParser() {
                    @Override
                    public String parse(byte[] content) {
                        return excel(content);
                    }
                };
            default:
                // The message shows the type as passed, not lower-cased.
                throw new IscBizException(String.format("不支持解析%s类型的文件。", type));
        }
    }

    private static String excel(byte[] content) {
        StringBuilder sb = new StringBuilder();
        DataFormatter fmt = new DataFormatter();
        // WorkbookFactory detects the format from the bytes, so a file named .xls that holds xlsx
        // content still opens.
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(content))) {
            // Sheets follow one another with no separator line, and rows that do not exist are
            // skipped.
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    boolean first = true;
                    // The row iterator visits only cells that exist, so gaps close up. Example:
                    // A1="a" and C1="c" with B1 never written give "a\tc".
                    for (Cell cell : row) {
                        sb.append(first ? "" : "\t").append(fmt.formatCellValue(cell));
                        first = false;
                    }
                    sb.append('\n');
                }
            }
        } catch (IOException e) {
            throw new IscBizException("Excel文件无法读取：" + e.getMessage(), e);
        }
        return sb.toString();
    }
}
