/*
 * Builds a two-sheet Excel report on the failures of one data-copy execution record and opens a
 * temporary download link to it in the form view. download calls getDownLoadUrl, which fills a
 * summary sheet laid out as merged blocks over columns 0–13 and then a detail sheet with one row
 * per failed log entry read from the database. The workbook is written to a byte array, saved to
 * the temp file cache and granted download permission. The view and execution object given to the
 * constructor are shared by every step, and executionObj must carry non-null data_copy_schama and
 * data_copy_trigger references.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 执行结果异常分析报告下载
 *
 */
public class ExecutionAnalysisReportDownload {

	/**
	 * Form view used both to open the finished URL and to show any error.
	 */
	private IFormView view;
	/**
	 * Execution record that supplies every summary field and whose id selects the failed log rows.
	 */
	private DynamicObject executionObj;

	public ExecutionAnalysisReportDownload(IFormView view, DynamicObject executionObj) {
		this.view = view;
		this.executionObj = executionObj;
	}

	/**
	 * Any exception from building or saving the report, including the IscBizException raised by
	 * the log query, is caught here and shown on the view, so callers never see it thrown.
	 */
	public void download() {

		try {
			String url = getDownLoadUrl();
			this.view.openUrl(url);
		} catch (Exception e) {
			FormOpener.showErrorMessage(view, e);
		}

	}

	private String getDownLoadUrl() throws IOException {

		try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			// The streaming workbook keeps a window of 100 rows in memory; the summary sheet's
			// styled ranges stay within rows 0–20, and the detail rows are only created in order,
			// never revisited.
			try (Workbook workbook = new SXSSFWorkbook(100);) {
				writeFirstSheet(workbook);
				writeSecondSheet(workbook);

				// Written only after both sheets are complete, because the file name and URL steps
				// below need the full byte content.
				workbook.write(bout);
				try (InputStream is = new ByteArrayInputStream(bout.toByteArray())) {

					DynamicObject data_copy_schama = executionObj.getDynamicObject("data_copy_schama");

					// loadSingle fetches the full isc_data_copy record by id, whose source_schema
					// name goes into the file name.
					data_copy_schama = BusinessDataServiceHelper.loadSingle(data_copy_schama.getLong("id"),
							"isc_data_copy");

					DynamicObject source_schema = data_copy_schama.getDynamicObject("source_schema");

					String filename = String.format(
							ResManager.loadKDString("执行结果异常分析报告_%s_", "ExecutionAnalysisReportDownload_0",
									"isc-iscb-platform-formplugin", new Object[0]),
							source_schema.getString("name"));
					filename = DownloadUtil.getXlsFileName(filename);
					// The expiry argument is 10*60 = 600.
					String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, is, 10*60);
					

					// Registers the URL under form isc_data_copy_execution in app iscb so the
					// opened link is permitted to download.
					FileUtil.addDownloadPermission("isc_data_copy_execution", urls, "iscb");
					return urls;
				}

			}

		}

	}

	/**
	 * 将基本信息写入第一个sheet
	 * 
	 * @param workbook
	 */
	private void writeFirstSheet(Workbook workbook) {
		// Summary layout: row 0 title, rows 1–2 execution details, rows 3–18 result counts, rows
		// 19–20 check date, each spanning columns 0–13. Column 13 is widened to 16000 units (1/256
		// of a character, so about 62 characters).
		Sheet sheet = workbook.createSheet(
				ResManager.loadKDString("检测汇总", "ExecutionAnalysisReportDownload_1", "isc-iscb-platform-formplugin", new Object[0]));
		//标题
		setTitle(workbook, sheet);
		// 列宽设置
		sheet.setColumnWidth(13, 16000);
		// 设置基本信息
		setBaseInfo1(workbook, sheet);
		setBaseInfo2(workbook, sheet);
		setBaseInfo3(workbook, sheet);
	}

	/**
	 * 检测时间
	 */
	private void setBaseInfo3(Workbook workbook, Sheet sheet) {
		// Rows 19–20 across columns 0–13 form one merged block; only cell (19,0) holds text, the
		// rest exist just to carry borders.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(19, 20, 0, 13);
		sheet.addMergedRegion(cellRangeAddress);

		Row row = sheet.createRow(19);
		row.setHeightInPoints(30);

		Cell c0 = row.createCell(0);
		// The check date is the time of export, taken from System.currentTimeMillis through D.t,
		// not a field of the execution.
		c0.setCellValue(String.format(ResManager.loadKDString("检测日期:%s      ", "ExecutionAnalysisReportDownload_2", "isc-iscb-platform-formplugin", new Object[0]), D.t(System.currentTimeMillis())));

		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 12);
		style.setFont(font);
		style.setAlignment(HorizontalAlignment.RIGHT);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		setBorder(style);

		setStyle(sheet, cellRangeAddress, style);
	}

	/**
	 * Row 3 holds both blocks: a label merged over rows 3–18, columns 0–1, and the count text over
	 * columns 2–13. The first setStyle call creates rows 4–18, which the second call then reuses.
	 */
	private void setBaseInfo2(Workbook workbook, Sheet sheet) {

		CellRangeAddress labelRange = new CellRangeAddress(3, 18, 0, 1);
		sheet.addMergedRegion(labelRange);

		Row row = sheet.createRow(3);
		row.setHeightInPoints(30);

		Cell cell = row.createCell(0);
		cell.setCellValue(ResManager.loadKDString("执行结果", "ExecutionAnalysisReportDownload_3", "isc-iscb-platform-formplugin", new Object[0]));

		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 12);
		style.setFont(font);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		setBorder(style);

		setStyle(sheet, labelRange, style);

		Cell cell2 = row.createCell(2);
		cell2.setCellValue(getBaseInfoDescStr2());
		CellRangeAddress descRange = new CellRangeAddress(3, 18, 2, 13);
		sheet.addMergedRegion(descRange);

		CellStyle style1 = workbook.createCellStyle();
		Font font1 = workbook.createFont();
		font1.setFontHeightInPoints((short) 14);
		style1.setFont(font1);
		style1.setAlignment(HorizontalAlignment.LEFT);
		style1.setVerticalAlignment(VerticalAlignment.CENTER);
		setBorder(style1);

		setStyle(sheet, descRange, style1);

	}

	/**
	 * Fails with a NullPointerException if the execution has no data_copy_trigger; the four counts
	 * come from the execution's own fields.
	 */
	private String getBaseInfoDescStr2() {


		return String.format(ResManager.loadKDString("启动方案名称:%1$s   数据总行数:%2$s,   成功行数:%3$s,   失败行数:%4$s,   忽略行数:%5$s","ExecutionAnalysisReportDownload_6", "isc-iscb-platform-formplugin", new Object[0]),
				 executionObj.getDynamicObject("data_copy_trigger").getString("name"),
				executionObj.getString("total_count"), executionObj.getString("success_count"),
				executionObj.getString("failed_count"), executionObj.getString("ignored_count"));

	}

	/**
	 * Rows 1–2 merged across all 14 columns; wrap text lets the \r\n inside the description split
	 * it over two lines within the 70-point row.
	 */
	private void setBaseInfo1(Workbook workbook, Sheet sheet) {
		CellRangeAddress cellRangeAddress = new CellRangeAddress(1, 2, 0, 13);
		sheet.addMergedRegion(cellRangeAddress);

		Row row = sheet.createRow(1);
		row.setHeightInPoints(70);

		String description = getBaseInfoDescStr1();
		Cell cell = row.createCell(0);
		cell.setCellValue(description);

		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 12);
		style.setFont(font);
		style.setWrapText(true);
		style.setAlignment(HorizontalAlignment.LEFT);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		setBorder(style);

		setStyle(sheet, cellRangeAddress, style);
	}

	/**
	 * Applied to every cell of a merged range by setStyle so the border is drawn around the whole
	 * block, not just its top-left cell.
	 */
	private void setBorder(CellStyle style) {
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
	}

	/**
	 * Bounds are inclusive, hence the +1: range rows 19–20 × columns 0–13 styles 2 × 14 = 28
	 * cells. Existing rows and cells are reused so the value already set in the top-left cell is
	 * kept; missing ones are created.
	 */
	private void setStyle(Sheet sheet, CellRangeAddress cellRangeAddress, CellStyle style) {
		for (int i = cellRangeAddress.getFirstRow(); i < cellRangeAddress.getLastRow() + 1; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				row = sheet.createRow(i);
			}
			for (int j = cellRangeAddress.getFirstColumn(); j < cellRangeAddress.getLastColumn() + 1; j++) {
				Cell cell = row.getCell(j);
				if (cell == null) {
					cell = row.createCell(j);
				}
				cell.setCellStyle(style);
			}
		}
	}

	/**
	 * Source and target systems are optional and become empty strings when absent. The trigger and
	 * schema references are dereferenced directly, so they must be present.
	 */
	private String getBaseInfoDescStr1() {

		DynamicObject real_source_system = executionObj.getDynamicObject("real_source_system");
		String real_source_system_number = "";
		if (real_source_system != null) {
			real_source_system_number = real_source_system.getString("number");
		}

		DynamicObject real_target_system = executionObj.getDynamicObject("real_target_system");
		String real_target_system_number = "";
		if (real_target_system != null) {
			real_target_system_number = real_target_system.getString("number");
		}

		return String.format(ResManager.loadKDString("执行结果编码:%1$s  启动方案编码:%2$s  集成方案名称:%3$s  \r\n源系统:%4$s  目标系统:%5$s  执行状态:%6$s  开始时间:%7$s  结束时间:%8$s","ExecutionAnalysisReportDownload_7", "isc-iscb-platform-formplugin", new Object[0]),

				executionObj.getString("number"),
				executionObj.getDynamicObject("data_copy_trigger").getString("number"),
				executionObj.getDynamicObject("data_copy_schama").getString("name"), real_source_system_number,
				real_target_system_number, getStateDesc(executionObj.getString("state")),
				executionObj.getString("start_time"), executionObj.getString("end_time"));

	}

	/**
	 * Only "F" and "P" get localized text; any other code, including null, is returned unchanged.
	 */
	private String getStateDesc(String state) {

		if ("F".equals(state)) {
			return ResManager.loadKDString("失败", "ExecutionAnalysisReportDownload_17", "isc-iscb-platform-formplugin", new Object[0]);
		}

		if ("P".equals(state)) {
			return ResManager.loadKDString("部分成功", "ExecutionAnalysisReportDownload_18", "isc-iscb-platform-formplugin", new Object[0]);
		}

		return state;
	}

	/**
	 * Single row 0 merged over columns 0–13, bold 26-point centred title.
	 */
	private void setTitle(Workbook workbook, Sheet sheet) {
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, 13);
		sheet.addMergedRegion(cellRangeAddress);

		Row row = sheet.createRow(0);
		row.setHeightInPoints(70);

		Cell cell = row.createCell(0);
		cell.setCellValue(ResManager.loadKDString("执行结果异常分析报告", "ExecutionAnalysisReportDownload_19", "isc-iscb-platform-formplugin", new Object[0]));

		CellStyle style = getCellStyle(workbook, (short) 26, HorizontalAlignment.CENTER, true);
		setStyle(sheet, cellRangeAddress, style);
	}

	/**
	 * Detail layout: row 0 lists candidate key columns merged over columns 0–2, row 1 stays empty,
	 * row 2 holds headers, and log rows start at row 3.
	 */
	private void writeSecondSheet(Workbook workbook) {
		Sheet sheet = workbook.createSheet(ResManager.loadKDString("失败详情", "ExecutionAnalysisReportDownload_20", "isc-iscb-platform-formplugin", new Object[0]));
		// 列宽设置
		sheet.setColumnWidth(0, 3000);
		sheet.setColumnWidth(1, 10000);
		sheet.setColumnWidth(2, 30000);

		CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, 2);
		sheet.addMergedRegion(cellRangeAddress);

		CellStyle style1 = getCellStyle(workbook, (short) 15, HorizontalAlignment.LEFT, false);

		Row row1 = sheet.createRow(0);
		row1.setHeight((short) 1000);

		Cell c001 = row1.createCell(0);

		// Reads the schema id through the property path data_copy_schama.id and reloads the schema
		// to get its mapping_entries.
		DynamicObject copySchema = BusinessDataServiceHelper.loadSingle(executionObj.getLong("data_copy_schama.id"),
				"isc_data_copy");
		DynamicObjectCollection entries = copySchema.getDynamicObjectCollection("mapping_entries");
		List<String> sourceKeys = new ArrayList<>();

		for (DynamicObject object : entries) {
			// An entry's mapping_src_column is listed when D.x holds for candidate_key and not for
			// disable_key; a null from D.s is skipped.
			if (D.x(object.get("candidate_key")) && !D.x(object.get("disable_key"))) {
				String key = D.s(object.getString("mapping_src_column"));
				if (key != null) {
					sourceKeys.add(key);
				}
			}
		}

		c001.setCellValue(String.format(ResManager.loadKDString("源单候选键:%s", "ExecutionAnalysisReportDownload_21", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.join(sourceKeys, ",")));
		setStyle(sheet, cellRangeAddress, style1);

		// Bold 10-point style shared by the three header cells of row 2.
		CellStyle style = getCellStyle(workbook, (short) 10, HorizontalAlignment.LEFT, true);

		Row row = sheet.createRow(2);
		Cell c0 = row.createCell(0);
		c0.setCellValue(ResManager.loadKDString("序号", "ExecutionAnalysisReportDownload_22", "isc-iscb-platform-formplugin", new Object[0]));
		c0.setCellStyle(style);

		Cell c1 = row.createCell(1);
		c1.setCellValue(ResManager.loadKDString("源单候选键（值）", "ExecutionAnalysisReportDownload_23", "isc-iscb-platform-formplugin", new Object[0]));
		c1.setCellStyle(style);

		Cell c2 = row.createCell(2);
		c2.setCellValue(ResManager.loadKDString("异常信息", "ExecutionAnalysisReportDownload_24", "isc-iscb-platform-formplugin", new Object[0]));
		c2.setCellStyle(style);

		writeCell(workbook, sheet);

	}

	private CellStyle getCellStyle(Workbook workbook, short height, HorizontalAlignment align, boolean bold) {
		CellStyle style;
		Font font;
		style = workbook.createCellStyle();
		font = workbook.createFont();
		font.setBold(bold);
		font.setFontHeightInPoints(height);
		style.setFont(font);
		style.setAlignment(align);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		setBorder(style);
		return style;
	}

	/**
	 * Reads only rows with FSTATE 'F' for this execution, binding the id as BIGINT and 'F' as
	 * CHAR. At most 10000 log rows are written: after the row with seq 10000, seq becomes 10001, a
	 * note row is added and reading stops. This note appears even when exactly 10000 rows exist.
	 */
	private void writeCell(Workbook workbook, Sheet sheet) {
		String sql = "SELECT fjudgefields,fmessage_tag FROM T_ISC_DATA_COPY_EXEC_LOG WHERE FDATA_COPY_EXECUTION=? and FSTATE=?";

		List<Object> values = new ArrayList<Object>(2);
		values.add(D.l(executionObj.getString("id")));
		values.add("F");

		List<Integer> types = new ArrayList<Integer>(2);
		types.add(Types.BIGINT);
		types.add(Types.CHAR);

		// One style object is created for all data rows, rather than one per row, which keeps the
		// workbook's style count fixed however many rows are written.
		CellStyle style = getDataCellStyle(workbook);

		ObjectReader<DataRow> reader = null;
		// The connection closes via try-with-resources and the reader in finally. Any failure is
		// rethrown as IscBizException with the cascaded message, which download then shows on the
		// view.
		try (Connection con = TX.__getConnection("iscb", true)) {
			reader = DbUtil.executeQuery(con, sql, values, types);

			int seq = 1;
			for (DataRow data = reader.read(); data != null; data = reader.read()) {
				writeCell(sheet, data, seq++, style);
				if(seq > 10000) {
					writeLastCell(sheet,seq,style);
					
					break;
				}
			}
		} catch (Exception e) {
			throw new IscBizException(StringUtil.getCascadeMessage(e), e);
		} finally {
			DbUtil.close(reader);
		}
	}

	private void writeLastCell(Sheet sheet, int seq, CellStyle style) {
		// With seq 10001 this lands on sheet row 10003, right after the last data row at 10002.
		Row row = sheet.createRow(seq + 2);
		Cell c0 = row.createCell(0);
		c0.setCellValue(seq);
		c0.setCellStyle(style);

		Cell c1 = row.createCell(1);
		c1.setCellValue(ResManager.loadKDString("日志过多,最多导出10000条错误日志", "ExecutionAnalysisReportDownload_25", "isc-iscb-platform-formplugin", new Object[0]));
		c1.setCellStyle(style);
	}

	/**
	 * Same as getCellStyle(workbook, 10, LEFT, false) except that bold is left at the font's
	 * default.
	 */
	private CellStyle getDataCellStyle(Workbook workbook) {
		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 10);
		style.setFont(font);
		style.setAlignment(HorizontalAlignment.LEFT);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		setBorder(style);
		return style;
	}

	private void writeCell(Sheet sheet, DataRow data, int seq, CellStyle style) {
		// seq + 2 puts seq 1 on sheet row 3, directly below the header row 2.
		Row row = sheet.createRow(seq + 2);
		Cell c0 = row.createCell(0);
		c0.setCellValue(seq);
		c0.setCellStyle(style);

		Cell c1 = row.createCell(1);
		c1.setCellValue(D.s(data.get("fjudgefields")));
		c1.setCellStyle(style);

		Cell c2 = row.createCell(2);

		String message = D.s(data.get("fmessage_tag"));

		if (message != null) {
			// Keeps only the text before the first blank line: "timeout\r\n\r\nstack..." becomes
			// "timeout". A match at index 0 leaves the message whole, and the result is passed to
			// ExecLogDownloads.fit before being set.
			int index = message.indexOf("\r\n\r\n");
			if (index > 0) {
				message = message.substring(0, index);
			}
		}
		c2.setCellValue(ExecLogDownloads.fit(message));
		c2.setCellStyle(style);

	}

}
