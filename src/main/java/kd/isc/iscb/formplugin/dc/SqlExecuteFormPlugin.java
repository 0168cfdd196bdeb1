/*
 * Lets a user run one SQL statement against a chosen data source and writes the outcome into the
 * "result" field. The "execute" operation checks that a data source and SQL are present and asks
 * for a password unless the statement is a desc. It then checks the data source and opens a
 * connection, and execute(cn, sql) dispatches on the statement's prefix. A select lists up to 100
 * rows as JSON, a desc lists the table's columns and indexes, and anything else throws; the error
 * text is shown instead. Once the connection check passes, every run is logged to isc_sql_exe_log.
 * The data source picker also receives the caller's "source_app" parameter.
 */
package kd.isc.iscb.formplugin.dc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class SqlExecuteFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String ISC_SQL_EXE_LOG = "isc_sql_exe_log";

	private static final String SQL = "sql";

	private static final String DATASOURCE = "datasource";

	private static final String OPER_EXECUTE = "execute";
	
	private static final String OPER_SHOW_LOGS = "viewlog";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is only attached when the form actually has a datasource control, so the F7
		// hook is skipped on layouts without it.
		BasedataEdit f7 = this.getView().getControl(DATASOURCE);
		if(f7!=null) {
			f7.addBeforeF7SelectListener(this);
		}
	}
	

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		// The form is prefilled only when the caller passed both keys; a single key alone is
		// ignored.
		if (params.containsKey(DATASOURCE) && params.containsKey(SQL)) {
			this.getModel().setValue(DATASOURCE, params.get(DATASOURCE));
			this.getModel().setValue(SQL, params.get(SQL));
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		TempTest.doTest();
		if (StringUtils.equals(OPER_EXECUTE, operationKey)) {
			// A data source id of 0 is treated as "nothing selected" and stops the run before any
			// SQL is inspected.
			if ((Long) getModel().getValue(DATASOURCE + "_id") == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("未选择数据库连接。", "SqlExecuteFormPlugin_0", "isc-iscb-platform-formplugin"));
				return;
			}
			String sql = D.s(getModel().getValue(SQL));
			// Only a null value stops here; anything else goes on, and execute(cn, sql) returns
			// early for empty text.
			if (sql == null) {
				getView().showTipNotification(
						ResManager.loadKDString("sql为空。", "SqlExecuteFormPlugin_1", "isc-iscb-platform-formplugin"));
				return;
			}
			// Desc statements run without a password; every other statement needs
			// FormOpener.isValidTestPwdOrSqlPwd to accept the entered password, otherwise nothing
			// is executed.
			if (!isDescSQL(sql)) {
				String password = D.s(getModel().getValue("password"));
				if (!FormOpener.isValidTestPwdOrSqlPwd(getView(), password))
					return;
			}
			
			execute(sql);
		} else if (StringUtils.equals(OPER_SHOW_LOGS, operationKey)) {
			FormOpener.openExistedBillList(this, ISC_SQL_EXE_LOG, null);
		}
	}

	private void execute(String sql) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(getModel().getValue(DATASOURCE + "_id"),
				"isc_data_source");
		try {
			// The connection is checked before the try-with-resources below, so a failure here
			// shows the error with its stack trace and returns without writing a log entry.
			ConnectionManager.checkConnection(dataSource);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(),
					ResManager.loadKDString("执行失败。", "SqlExecuteFormPlugin_5", "isc-iscb-platform-formplugin"),
					ShowStackTraceUtil.getErrorMsg(e));
			return;
		}

		DynamicObject dbLink = dataSource.getDynamicObject("dblink");
		// The connection comes from the data source's dblink id and is closed by
		// try-with-resources. The finally block logs the run on success and on failure, including
		// after the return in the catch.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink.getLong("id"))) {
			execute(cn, sql);
			getView().showSuccessNotification(
					ResManager.loadKDString("执行成功。", "SqlExecuteFormPlugin_6", "isc-iscb-platform-formplugin"));
		} catch (Throwable e) {
			getModel().setValue("result", ShowStackTraceUtil.getErrorMsg(e));
			getView().showTipNotification(
					ResManager.loadKDString("执行失败。", "SqlExecuteFormPlugin_5", "isc-iscb-platform-formplugin"));
			return;
		} finally {
			// 记录历史记录
			saveExecuteLog(dataSource.getString("name"), sql);
		}
	}

	/**
	 * The log stores the data source name rather than its id, together with the SQL text, the
	 * current user id and the local time of the save.
	 */
	private void saveExecuteLog(String dataSource, String sql) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ISC_SQL_EXE_LOG);
		log.set("data_source", dataSource);
		log.set("sql", sql);
		log.set("creator", RequestContext.get().getUserId());
		log.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * Dispatch uses case-sensitive prefixes with no trimming, so only all-lowercase or
	 * all-uppercase keywords match. For example "Select 1" or " select 1" falls through to the
	 * final else and throws.
	 */
	public void execute(ConnectionWrapper cn, String sql) {
		if (StringUtil.isEmpty(sql))
			return;

		if (sql.startsWith("select") || sql.startsWith("SELECT"))// 查询sql
		{
			// The query runs with empty parameter lists, and the finally block closes the reader
			// even if rendering the rows fails.
			ObjectReader<DataRow> dataRow = cn.executeQuery(sql, Collections.emptyList(), Collections.emptyList());
			try {
				showQueryResult(dataRow);
			} finally {
				dataRow.close();
			}
		} else if (sql.startsWith("create index") || sql.startsWith("CREATE INDEX")) {
			// Index creation is rejected explicitly, with the same outcome as any other
			// non-select, non-desc statement.
			throw new UnsupportedOperationException(sql);
		} else if (isDescSQL(sql)) {
			showTableInfo(cn, sql);
		} else {
			// ddl
			throw new UnsupportedOperationException(sql);
		}

	}

	private boolean isDescSQL(String sql) {
		// The trailing space is required: "desc t" matches, while "Desc t" or "desc\tt" does not.
		return sql.startsWith("desc ") || sql.startsWith("DESC ");
	}

	private void showQueryResult(ObjectReader<DataRow> rows) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		sb.append("[\n");
		// Once a 101st row has been read, "..." is written in its place and reading stops. Rows
		// are separated only by newlines, and null columns are kept because of WriteMapNullValue.
		for (DataRow item = rows.read(); item != null; item = rows.read()) {
			sb.append("    ");
			if (++i > 100) {
				sb.append("...");
				break;
			}
			sb.append(JSON.toJSONString(item.toMap(),
					new SerializerFeature[] { SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue }));
			sb.append('\n');
		}

		sb.append(']');
		this.getModel().setValue("result", sb.toString());
	}

	private String getDataType(Column c) {
		// The JDBC type code is turned into a display name, with sized types carrying their
		// precision. For example, DECIMAL with precision 18 and scale 2 gives "DECIMAL(18,2)".
		// Unmapped codes such as Types.OTHER (1111) give "UNKNOWN(1111)".
		int type = c.getOrginalSqlType();
		switch (type) {
		case Types.BIT:
			return "BIT";

		case Types.TINYINT:
			return "TINYINT";

		case Types.SMALLINT:
			return "SMALLINT";

		case Types.INTEGER:
			return "INTEGER";

		case Types.BIGINT:
			return "BIGINT";

		case Types.FLOAT:
			return "FLOAT";

		case Types.REAL:
			return "REAL";

		case Types.DOUBLE:
			return "FLOAT";

		case Types.NUMERIC:
		case Types.DECIMAL:
			return "DECIMAL(" + c.getPrecision() + "," + c.getScale() + ")";

		case Types.CHAR:
			return "CHAR(" + c.getPrecision() + ")";

		case Types.VARCHAR:
			return "VARCHAR(" + c.getPrecision() + ")";

		case Types.BINARY:
			return "BINARY(" + c.getPrecision() + ")";

		case Types.VARBINARY:
			return "VARBINARY(" + c.getPrecision() + ")";

		case Types.BLOB:
		case Types.LONGVARBINARY:
			return "BLOB";

		case Types.CLOB:
			return "CLOB";

		case Types.LONGVARCHAR:
			return "CLOB";

		case Types.NCHAR:
			return "NCHAR(" + c.getPrecision() + ")";

		case Types.NVARCHAR:
			return "NVARCHAR(" + c.getPrecision() + ")";

		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return "NCLOB";

		case Types.DATE:
			return "DATE";

		case Types.TIME:
			return "TIME";

		case Types.TIMESTAMP:
			return "DATETIME";

		case Types.ROWID:
			return "ROWID";

		case Types.ARRAY:
			return "ARRAY";

		case Types.JAVA_OBJECT:
			return "JAVA_OBJECT";

		case Types.TIME_WITH_TIMEZONE:
			return "TIME_WITH_TIMEZONE";

		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "TIMESTAMP_WITH_TIMEZONE";

		default:
			return "UNKNOWN(" + type + ")";
		}
	}

	private void showTableInfo(ConnectionWrapper cn, String sql) {
		// "desc " and "DESC " have the same length, so one substring works for both before
		// trimming.
		String tableName = sql.substring("desc ".length()).trim();

		for (int i = 0; i < tableName.length(); i++) {
			char c = tableName.charAt(i);
			// Only digits, ASCII letters and _ $ # @ . are allowed, and the dot permits qualified
			// names. For example, "desc a b" yields "a b": the space fails the check, a message
			// goes to result, and no metadata call is made.
			if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_' && c != '$' && c != '#'
					&& c != '@' && c != '.') {
				getModel().setValue("result", String.format(
						ResManager.loadKDString("数据表名（%s）中含有非法字符。", "SqlExecuteFormPlugin_11", "isc-iscb-platform-formplugin"),
						tableName));
				return;
			}
		}

		Table table = cn.getTable(tableName);
		StringBuilder sb = new StringBuilder(
				ResManager.loadKDString("字段：", "SqlExecuteFormPlugin_9", "isc-iscb-platform-formplugin"));
		for (int i = 0; i < table.getFieldCount(); i++) {
			sb.append("\r\n    ");
			Column c = table.getField(i);
			// Each column prints as name, type, an optional NOT NULL and an optional PRIMARY KEY,
			// e.g. "id BIGINT NOT NULL PRIMARY KEY;". A nullable column keeps a trailing space, as
			// in "name VARCHAR(50) ;".
			sb.append(c.getBinding()).append(' ').append(getDataType(c)).append(' ')
					.append(c.isNullable() ? "" : "NOT NULL");

			// 显示主键
			if (c.isPrimaryKey()) {
				sb.append(" PRIMARY KEY");
			}
			sb.append(';');
		}
		sb.append("\r\n")
				.append(ResManager.loadKDString("索引：", "SqlExecuteFormPlugin_12", "isc-iscb-platform-formplugin"));

		// Each index prints as "UNIQUE name (a, b DESC)"; a column's pair value "D" marks it as
		// descending.
		Map<String, Index> indexes = cn.getIndexInfo(tableName);
		for (Index i : indexes.values()) {
			sb.append("\r\n    ").append(i.isUnique() ? "UNIQUE " : "").append(i.getIndexName()).append(" (");
			int count = 0;
			for (Pair<String, String> c : i.getColumns()) {
				if (++count > 1) {
					sb.append(", ");
				}
				sb.append(c.getKey()).append("D".equals(c.getValue()) ? " DESC" : "");
			}
			sb.append(')');
		}
		getModel().setValue("result", sb.toString());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// For the datasource field, the picker receives this form's "source_app" custom parameter,
		// which may be null if the opener did not pass one.
		if (e.getSource() instanceof BasedataEdit) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			//上一个界面传入的源端应用ID
            String fieldKey = e.getProperty().getName();
            if(DATASOURCE.equals(fieldKey)) {
            	//当前字段选择的数据库连接数据源传递源端应用id
            	e.getFormShowParameter().getCustomParams().put("source_app", params.get("source_app"));
            	
            }
	    }
	}

}
