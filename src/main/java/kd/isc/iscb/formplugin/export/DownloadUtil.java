/*
 * Helpers for POI sheets: createHead lays out row 0 with widths and titles from ExcelColumnInfo,
 * the style helpers give header and body cells the same borders and wrapping, and getXlsFileName
 * stamps a prefix with the current time.
 */
package kd.isc.iscb.formplugin.export;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/** Names of exported files and the header and cells of exported sheets. */
public final class DownloadUtil {

    private DownloadUtil() {
    }

    /** The prefix, the time to the second and ".xlsx". */
    public static String getXlsFileName(String prefix) {
        // A new SimpleDateFormat per call, since that class is not thread-safe; two calls in the
        // same second give the same name.
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }

    /** Bold text on grey, with thin borders. */
    public static CellStyle createHeadStyle(Workbook workbook) {
        // Built on the content style, so header cells share its borders and wrapping.
        CellStyle style = createContentStyle(workbook);
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // The solid pattern is what makes the grey fill show; the fill color alone is not drawn.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    /** Thin borders, text wrapped. */
    public static CellStyle createContentStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setWrapText(true);
        return style;
    }

    /** Row 0: the columns' headers, each column given its width. */
    public static void createHead(Sheet sheet, CellStyle style, List<ExcelFileExport.ExcelColumnInfo> columns) {
        Row row = sheet.createRow(0);
        for (int i = 0; i < columns.size(); i++) {
            // Widths are set as the headers are made, so a column with width 5120 is 20 characters
            // wide.
            sheet.setColumnWidth(i, columns.get(i).getWidth());
            Cell cell = row.createCell(i);
            cell.setCellStyle(style);
            cell.setCellValue(columns.get(i).getTitle());
        }
    }
}
