/*
 * Drives a list page that browses resources packed in solution packages and lets the user view,
 * compare, deploy, refresh and whitelist them. The focused tree node sets the query scope: ROOT
 * and nodes whose id starts with dir put a comma-separated list of entity keys in the page cache,
 * and any other node sets the list's form id to a single entity key. query() only registers a
 * data-provider listener; the provider then calls selectByDataSet, which unions both resource
 * entry tables, applies in-memory filters, takes one page and marks which entries already exist
 * locally. The event handlers and the data path share state only through the page cache: entity
 * list, search text, search fields, a page-reset flag and the current page's rows. Deploy is
 * checked in beforeDoOperation (selection count, cloud version, off-shelf status); it then runs
 * from afterDoOperation, or from a confirm callback after a Yes, which saves a deploy bill and
 * opens it.
 */
package kd.isc.iscb.formplugin.resource;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.solution.UpdateResourceListJob;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hash;
import kd.isc.iscb.util.script.feature.tool.hash.Util;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * 资源中心
 *
 */
public class ResourceCenterFormPlugin extends AbstractListPlugin implements PagerClickListener, HyperLinkClickListener, TreeNodeClickListener, CreateListDataProviderListener, SearchEnterListener {

	/**
	 * Control keys for the tree, the bill list and the search box; registerListener, the handlers
	 * and query() all look controls up by these keys.
	 */
	private static final String KEY_TREE = "treeviewap";
	private static final String KEY_LIST = "billlistap";
	private static final String KEY_SEARCH = "searchap";//搜索
	private static final String UPDATE_RESOURCE_LIST = "update_resource_list";
	private static final String DEPLOY = "deploy";
	/**
	 * Column in both entry tables that holds a resource's JSON content; it is parsed for the
	 * record id and the DTS_ENTITYNAME_KEY entity.
	 */
	private static final String FCONTENT_TAG = "fcontent_tag";
	private static final String READY = "READY";
	private static final String FNAME = "fname";
	private static final String FNUMBER = "fnumber";
	private static final String FRES_PK = "fres_pk";
	/**
	 * Page cache key for the search box text; selectByDataSet keeps rows whose resource number or
	 * name, or solution number or name, contains it.
	 */
	private static final String SEARCH_CONDITION = "searchCondition";
	/**
	 * Page cache key for the solution_number custom parameter; when set, selectByDataSet keeps
	 * only rows whose solution number contains it.
	 */
	private static final String PAGE_SEARCH_PARAM = "pageSearchParam";
	private static final String NUMBER = "number";
	/**
	 * Page cache flag set on each tree click and consumed once by resetPage to send the list back
	 * to its first page.
	 */
	private static final String RESET_PAGE = "resetPage";
	private static final String FIS_DEPLOYED = "fis_deployed";
	private static final String MODIFYTIME = "modifytime";
	/**
	 * Page cache key for a comma-separated list of entity keys to query; when it is absent or
	 * empty, setQuerySQLParams falls back to the list's form id alone.
	 */
	private static final String QUERY_ENTITY_KEY = "query_entity_key";
	/**
	 * Key inside the parsed content JSON whose value is the resource's entity key.
	 */
	private static final String DTS_ENTITYNAME_KEY = "$entityname";
	private static final Log logger = LogFactory.getLog(ResourceCenterFormPlugin.class);

	/**
	 * Registers this plugin for tree clicks, list hyperlinks, list paging and the search box enter
	 * event, and turns off select-all on the list.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = (TreeView)this.getView().getControl(KEY_TREE);
		treeView.addTreeNodeClickListener(this);
		BillList list = (BillList)this.getControl(KEY_LIST);
		list.addHyperClickListener(this);
		list.addPagerClickListener(this);
		list.setSelectedAll(false);
		Search search = (Search)this.getControl(KEY_SEARCH);
		search.addEnterListener(this);
	}

	/**
	 * On first load builds the tree, which leaves ROOT focused, then registers the data provider
	 * so the first page is filled through selectByDataSet.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initTree();
		query();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = (BillList)this.getControl(KEY_LIST);
		String focusNodeId = getFocusNodeId();
		// With ROOT focused, as after initTree, the cached entity list covers every resource type
		// and rows use the isc_solution_center layout; for any other node the form id is set only
		// when the list has none yet.
		if ("ROOT".equals(focusNodeId)) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else {
			if (StringUtils.isEmpty(billList.getBillFormId())) {
				billList.setBillFormId(focusNodeId);
			}
		}
		//生产环境不显示部署按钮
		if (SystemContext.isProcEnv()) {
			this.getView().setVisible(Boolean.FALSE, DEPLOY);
		}

		// A solution_number passed by the opener narrows every later query to solutions whose
		// number contains it, through PAGE_SEARCH_PARAM.
		String solutionNumber = (String) this.getView().getFormShowParameter().getCustomParam("solution_number");
		if (!StringUtil.isEmpty(solutionNumber)) {
			getPageCache().put(PAGE_SEARCH_PARAM, solutionNumber);
		}

		// The whitelist button is shown only when the JVM system property ISC_WHITE_LIST_ROLE
		// equals admin; an unset property hides it.
		String whiteListRole = System.getProperty("ISC_WHITE_LIST_ROLE");
		//管理员才有构建白名单权限
		this.getView().setVisible("admin".equals(whiteListRole), "build_white_list");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillList billList = (BillList)this.getControl(KEY_LIST);
		// Shows a tip after binding when the current page holds no rows.
		if (billList.getCurrentListAllRowCollection().isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未检测到相关资源内容。", "ResourceCenterFormPlugin_0", "isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate source = (AbstractOperate)evt.getSource();
		// update_resource_list needs exactly one selected row because updateResourceList reads
		// only index 0; cancelling here keeps afterDoOperation from running the action.
		if (UPDATE_RESOURCE_LIST.equals(source.getOperateKey())) {
			BillList billList = (BillList) this.getControl(KEY_LIST);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.size() != 1) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "ResourceCenterFormPlugin_1", "isc-iscb-platform-formplugin"), 1500);
			}
		} else if (DEPLOY.equals(source.getOperateKey())) {
			beforeDeploy(evt);
		} else if ("res_diff_comp".equals(source.getOperateKey())) {
			BillList billList = (BillList) this.getControl(KEY_LIST);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.size() != 2) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只能选择两条数据比较差异。", "ResourceCenterFormPlugin_2", "isc-iscb-platform-formplugin"), 1500);
			}
		} else if ("res_diff_local".equals(source.getOperateKey())) {
			resDiffLocalCheck(evt);
		}
	}

	/**
	 * Lets res_diff_local through only for exactly one selected row whose resource already exists
	 * locally; the entry's fres_pk and ftype columns give the record id and entity passed to
	 * QueryServiceHelper.exists.
	 */
	private void resDiffLocalCheck(BeforeDoOperationEventArgs evt) {
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 1) {
			long entryId = D.l(selectedRows.get(0).getPrimaryKeyValue());
			String billId = loadValueByEntryId(FRES_PK, entryId);
			String entity = loadValueByEntryId("ftype", entryId);

			if (!QueryServiceHelper.exists(entity, billId)) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("您选择的资源在本地不存在，请部署后重试。", "ResourceCenterFormPlugin_3", "isc-iscb-platform-formplugin"), 1500);
			}
		} else {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ResourceCenterFormPlugin_4", "isc-iscb-platform-formplugin"), 1500);
		}

	}

	/**
	 * Deploy guard: throws in a production environment, cancels unless 1 to 20 rows are selected,
	 * then compares the selection against the cloud solutions.
	 */
	private void beforeDeploy(BeforeDoOperationEventArgs evt) {
		if (SystemContext.isProcEnv()) {
			throw new KDBizException(ResManager.loadKDString("生产环境不允许执行该操作。", "ResourceCenterFormPlugin_5", "isc-iscb-platform-formplugin"));
		}

		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "ResourceCenterFormPlugin_6", "isc-iscb-platform-formplugin"), 1500);
		} else if (selectedRows.size() > 20) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("最多只能选择20条数据。", "ResourceCenterFormPlugin_7", "isc-iscb-platform-formplugin"), 1500);
		}

		// Cloud checks run only when the selection count passed; they may cancel the event
		// themselves to show their own dialogs.
		if (!evt.isCancel()) {
			try {
				//部署时需对比本地方案包版本和云端方案包版本是否一致。
				checkSolutionVersion(evt);
			} catch (Exception e) {
				//对比异常时先取消操作，由用户确认后再继续部署
				evt.setCancel(true);
				// A Yes answer reaches confirmCallBack with id deployConfirm, which calls deploy()
				// directly, so the version and off-shelf checks are skipped for this run.
				this.getView().showConfirm(ResManager.loadKDString("对比本地资源与云端资源版本时发生以下异常，继续部署将不再进行对比，可能导致本地资源不是最新的，确定继续吗？", "ResourceCenterFormPlugin_8", "isc-iscb-platform-formplugin"),
						StringUtil.getCascadeMessage(e), MessageBoxOptions.YesNo,
						ConfirmTypes.Default, new ConfirmCallBackListener("deployConfirm"));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String action = evt.getCallBackId();
		// Both deployConfirm (the comparison threw) and offshelfConfirm (a solution is off shelf)
		// resume by calling deploy() on Yes; on No the operation stays cancelled and nothing is
		// deployed.
		if ("deployConfirm".equals(action) && MessageBoxResult.Yes == evt.getResult()) {
			deploy();
		} else if ("offshelfConfirm".equals(action) && MessageBoxResult.Yes == evt.getResult()) {
			deploy();
		}
	}

	/**
	 * 发布时对比方案包版本，如果发现本地版本低于交换平台版本则报错
	 */
	private void checkSolutionVersion(BeforeDoOperationEventArgs evt) {
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		//根据number查询出id请求交换平台方案相关接口
		Set<String> numbers = new HashSet<>(selectedRows.size());
		// Collects solution numbers of the selected rows; the set collapses repeats, so two
		// resources from one solution give one lookup.
		for (ListSelectedRow selectedRow : selectedRows) {
			numbers.add(selectedRow.getNumber());
		}
		QFilter qFilter = new QFilter(NUMBER, "in", numbers);
		DynamicObjectCollection ids = QueryServiceHelper.query("isc_solution_center", "id", new QFilter[]{qFilter});
		// Builds a GET path with one id parameter per solution, joined by ampersands; for ids 11
		// and 12 it ends with query_solution_by_id?id=11&id=12.
		StringBuilder api = new StringBuilder("kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?");
		for (int i = 0; i < ids.size(); i++) {
			api.append("id=").append(ids.get(i).get("id"));
			if (i != ids.size() -1) {
				api.append('&');
			}
		}
		// A failure of the remote call propagates to beforeDeploy, which turns it into the
		// deployConfirm dialog.
		List<Map<String, Object>> solutionList = PublicResourceUtil.queryListByGet(api.toString(), null);
		// compareVersion runs first and may cancel; checkDownshelf then returns early, so at most
		// one of their dialogs appears.
		compareVersion(evt, selectedRows, solutionList);
		checkDownshelf(evt, selectedRows, solutionList);
	}

	/**
	 * 集成云平台方案已下架时提示用户确认是否继续部署
	 */
	private void checkDownshelf(BeforeDoOperationEventArgs evt, ListSelectedRowCollection selectedRows, List<Map<String, Object>> solutionList) {
		// Skips when compareVersion already cancelled the event.
		if (evt.isCancel()) {
			return;
		}
		StringBuilder str = new StringBuilder();
		for (ListSelectedRow selectedRow : selectedRows) {
			Map<String, Object> solution = findSolution(selectedRow.getNumber(), solutionList);
			// A row whose solution is missing from the cloud list gets an empty map from
			// findSolution, so its status is null and it is not listed.
			if ("Z".equals(solution.get("status"))) {
				Map<String, Object> res = querySolutionEntry(D.l(selectedRow.getPrimaryKeyValue()));
				str.append(String.format(ResManager.loadKDString("资源：（%1$s)%2$s\n", "ResourceCenterFormPlugin_9", "isc-iscb-platform-formplugin"), res.get(FNUMBER), res.get(FNAME)));
			}
		}
		// If any selected resource's solution has status Z, the operation is cancelled and the
		// dialog decides; Yes calls deploy() through confirmCallBack.
		if (!StringUtil.isEmpty(str.toString())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("offshelfConfirm", this);
			this.getView().showConfirm(ResManager.loadKDString("当前方案在云端管理平台已下架，且不再更新维护，建议先咨询方案开发商或集成云管理员获取支持后再进行操作。是否继续部署？", "ResourceCenterFormPlugin_10", "isc-iscb-platform-formplugin"),
					str.toString(),
					MessageBoxOptions.YesNo, ConfirmTypes.Default,
					confirmCallBacks);
			evt.setCancel(true);
		}
	}

	/**
	 * 部署时对比本地方案包版本，当发现本地版本已过时执行取消部署并提示先执行云更新
	 */
	private void compareVersion(BeforeDoOperationEventArgs evt, ListSelectedRowCollection selectedRows, List<Map<String, Object>> solutionList) {
		StringBuilder str = new StringBuilder();
		int index = 0;
		for (ListSelectedRow selectedRow : selectedRows) {
			Map<String, Object> solution = findSolution(selectedRow.getNumber(), solutionList);
			//云端存在该方案且本地版本已过时
			if (!solution.isEmpty() && !isOmitted(solution)) {
				// Resource number, name and id come from the entry tables by entry id; the local
				// version is the isc_solution_center version for the row's solution number.
				Map<String, Object> res = querySolutionEntry(D.l(selectedRow.getPrimaryKeyValue()));
				String localVersion = querySolutionVersion(selectedRow.getNumber());
				String s = ResManager.loadKDString("%1$s 资源：%2$s    %3$s\n" +
						" 资源ID：%4$s\n" +
						" 所属方案包：%5$s    %6$s\n" +
						" 本地方案包版本：%7$s    云端方案包版本：%8$s\n\n", "ResourceCenterFormPlugin_11", "isc-iscb-platform-formplugin");
				// index counts the outdated resources; it numbers each message block and fills the
				// count in the heading, e.g. two outdated rows give blocks 1 and 2 and a heading
				// count of 2.
				str.append(String.format(s, ++index, res.get(FNAME), res.get(FNUMBER),
                        res.get(FRES_PK), selectedRow.getName(),
                        selectedRow.getNumber(), localVersion, solution.get("version")));
			}
		}
		// Any outdated resource cancels the whole deployment, including rows that were up to date.
		if (!StringUtil.isEmpty(str.toString())) {
			FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("以下%s个资源的方案包已过时，请先完成云更新操作后再进行。", "ResourceCenterFormPlugin_40", "isc-iscb-platform-formplugin"), index),
					str.toString());
			evt.setCancel(true);
		}
	}

	/**
	 * 云端方案包版本不高于本地已记录的版本时返回true，即无需更新
	 * @param solution 交换平台的方案详情
	 */
	private boolean isOmitted(Map<String, Object> solution) {
		// The cloud id is looked up in isc_solution_center_m; with no record there, or no recorded
		// version, the result is false and the row is reported as outdated.
		long id = D.l(solution.get("id"));
		DynamicObject solutionFormDb = QueryServiceHelper.queryOne("isc_solution_center_m", "version,status",
				new QFilter[]{new QFilter("id", "=", id)});
		if (solutionFormDb != null) {
			String importVersion = D.s(solution.get("version"));
			String currentVersion = D.s(solutionFormDb.get("version"));
			if (currentVersion == null) {
				return false;
			}
			// Versions compare as strings with String.compareTo: cloud 2.0 against recorded 1.9 is
			// positive and gives false; equal strings give 0 and true.
			int i = importVersion.compareTo(currentVersion);
			return i <= 0;
		}
		return false;
	}

	/**
	 * Version of the isc_solution_center record with this number, or an empty string when there is
	 * none; used only in the outdated message.
	 */
	private String querySolutionVersion(String number) {
		DynamicObject object = QueryServiceHelper.queryOne("isc_solution_center", "version",
				new QFilter[]{new QFilter(NUMBER, "=", number)});
		if (object != null) {
			return object.getString("version");
		}
		return "";
	}

	/**
	 * 查询entry
	 * @param entryid 资源明细内码
	 */
	private Map<String, Object> querySolutionEntry(long entryid) {
		// An entry id lives in one of the two entry tables, so both are unioned with the same id
		// bound twice as BIGINT.
		String sql = "select fnumber, fname, fres_pk from t_isc_solution_mr WHERE fentryid = ? "
				+ "union SELECT fnumber, fname, fres_pk from t_isc_solution_rr WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			List<Object> values = new ArrayList<>();
			values.add(entryid);values.add(entryid);
			List<Integer> types = new ArrayList<>();
			types.add(Types.BIGINT);types.add(Types.BIGINT);
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, values, types);
			// Only the first row is used; with no match an empty map comes back and callers format
			// null for each field.
			if (!dataRows.isEmpty()) {
				return dataRows.get(0).toMap();
			}
		} catch (Exception e) {
			// Exceptions are rethrown through D.e; the connection is closed in finally on both
			// paths.
			throw D.e(e);
		} finally {
			DbUtil.close(cn, true);
		}
		return Collections.emptyMap();
	}

	/**
	 * Linear search over the cloud solution maps by their number key; returns an empty map when
	 * none matches, which callers test with isEmpty or read with get.
	 */
	private Map<String, Object> findSolution(String number, List<Map<String, Object>> solutionList) {
		for (Map<String, Object> s : solutionList) {
			if (number.equals(s.get(NUMBER))) {
				return s;
			}
		}
		return Collections.emptyMap();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Runs the action for an operation that beforeDoOperation did not cancel; deploy reaches
		// deploy() here only when all checks passed without a dialog.
		String key = evt.getOperateKey();
		if ("viewcontent".equals(key)) {
			viewcontent();
		} else if (UPDATE_RESOURCE_LIST.equals(key)) {
			updateResourceList();
		} else if (DEPLOY.equals(key)) {
			deploy();
		} else if ("refresh".equals(key)) {
			refresh();
		} else if ("res_diff_comp".equals(key)) {
			showDiffComp();
		} else if ("res_diff_local".equals(key)) {
			showDiffLocal();
		} else if ("search".equals(key)) {
			// Opens the search-field dialog prefilled with the cached fields; its result comes
			// back to closedCallBack under action id search.
			FormOpener.showForm(this, "isc_res_center_field", "", getSearchField(), "search");
		} else if ("reset".equals(key)) {
			// reset drops the cached search fields, clears the label (getSearchField recreates an
			// empty map) and requeries.
			getPageCache().remove("search_field");
			showSearchField();
			refresh();
		} else if ("build_white_list".equals(key)) {
			buildWhitelist();
		}
	}

	/**
	 * Takes the selected rows from the page data cached by fillData, checks that each can be
	 * whitelisted, and opens isc_solution_to_whitelist with a JSON list of solutionNumber and
	 * resourceId pairs.
	 */
	private void buildWhitelist() {
		List<Map<String, Object>> selectData = getSelectData();
		if (selectData.isEmpty()) {
			String s = ResManager.loadKDString("请至少选择一行数据。", "ResourceCenterFormPlugin_51", "isc-iscb-platform-formplugin");
			this.getView().showTipNotification(s);
			return;
		}
		// Stops at the first row that fails; canBuildWhitelist has already shown why.
		for (Map<String, Object> data : selectData) {
			if (!canBuildWhitelist(data)) {
				return;
			}
		}
		List<Map<Object, Object>> list = new ArrayList<>(selectData.size());
		for (Map<String, Object> data : selectData) {
			String solutionNumber = D.s(getValueFromMapIgnoreCase(data, "FSOLUTION_NUMBER"));
			String resPk = D.s(getValueFromMapIgnoreCase(data, FRES_PK));
			Map<Object, Object> map = new HashMap<>();
            map.put("solutionNumber", solutionNumber);
            map.put("resourceId", resPk);
            list.add(map);
        }
		Map<String, Object> params = new HashMap<>();
		params.put("list", Json.toString(list));
		FormOpener.showForm(this, "isc_solution_to_whitelist", params);
	}

	private boolean canBuildWhitelist(Map<String, Object> data) {
		String type = D.s(getValueFromMapIgnoreCase(data, "ftype"));
		// The resource type must be one IscWhiteListUtil accepts; the tip names the type by its
		// entity display name.
		if (!IscWhiteListUtil.isBuildWhitelistType(type)) {
			LocaleString displayName = EntityMetadataCache.getDataEntityType(type).getDisplayName();
			String tips = String.format(ResManager.loadKDString("不支持资源类型：%s 构建白名单", "ResourceCenterFormPlugin_48", "isc-iscb-platform-formplugin"),
					displayName.toString());
			this.getView().showTipNotification(tips);
			return false;
		}
		// Integration-object schemas are accepted only when the schema's type is SERVICE or QUERY;
		// other schema types show a tip and stop.
		if ("isc_metadata_schema".equals(type)) {
			DynamicObject meta = MetaDataSchema.get(D.l(data.get(FRES_PK)));
			if (MetaType.SERVICE != MetaType.valueOf(meta.getString("type"))) {
				if (MetaType.QUERY != MetaType.valueOf(meta.getString("type"))) {
					String tips = ResManager.loadKDString("集成对象只支持加载服务和查询服务构建白名单。", "ResourceCenterFormPlugin_50", "isc-iscb-platform-formplugin");
					this.getView().showTipNotification(tips);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Selected rows are matched to the cached page data by comparing fentryid with the row's
	 * primary key as strings, so only rows of the current page can match.
	 */
	private List<Map<String, Object>> getSelectData() {
		String s = this.getView().getPageCache().get("CURR_PAGE_DATA");
		List<Map<String, Object>> list = (List)Json.toObject(s);
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		List<Map<String, Object>> select = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
			Object rowpk = row.getPrimaryKeyValue();
			for (Map<String, Object> data : list) {
				if (D.s(getValueFromMapIgnoreCase(data, "fentryid")).equals(D.s(rowpk))) {
					select.add(data);
				}
			}
		}
		return select;
	}

	/**
	 * Returns the search-dialog fields stored as JSON under search_field; the first call stores
	 * and returns an empty map, so callers never get null.
	 */
	private Map<String, Object> getSearchField() {
		String jsonStr = getPageCache().get("search_field");
		if (jsonStr == null) {
			Map<String, Object> data = new HashMap<>(1);
			getPageCache().put("search_field", Json.toString(data));
			return data;
		}
		return (Map)Json.toObject(getPageCache().get("search_field"));
	}


	/**
	 * 比较两个资源（方案包内的）json内容差异
	 */
	private void showDiffComp() {
		// beforeDoOperation guarantees exactly two selected rows here.
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		long entryid1 = D.l(selectedRows.get(0).getPrimaryKeyValue());
		long entryid2 = D.l(selectedRows.get(1).getPrimaryKeyValue());
		String contentTag1 = loadValueByEntryId(FCONTENT_TAG, entryid1);
		String contentTag2 = loadValueByEntryId(FCONTENT_TAG, entryid2);

		Map<String, Object> res1 = (Map<String, Object>)Json.toObject(contentTag1);
		Map<String, Object> res2 = (Map<String, Object>)Json.toObject(contentTag2);
		// The two content JSONs must name the same entity under $entityname; otherwise only a tip
		// is shown and no diff form opens.
		if (!D.s(res1.get(DTS_ENTITYNAME_KEY)).equals(D.s(res2.get(DTS_ENTITYNAME_KEY)))) {
			this.getView().showTipNotification(ResManager.loadKDString("所选资源不属于同一类型，无法比较。", "ResourceCenterFormPlugin_18", "isc-iscb-platform-formplugin"));
		} else {
			String resName1 = MultiLangUtil.getMultiLangValue(res1.get("name"));
			String resName2 = MultiLangUtil.getMultiLangValue(res2.get("name"));
			FormOpener.showDiffComp(this, D.s(res1.get(DTS_ENTITYNAME_KEY)), res1, resName1, res2, resName2);
		}
	}

	/**
	 * 比较方案包内容与本地资源的差异
	 */
	private void showDiffLocal() {
		// beforeDoOperation has already checked one selected row whose resource exists locally.
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		long entryid = D.l(selectedRows.get(0).getPrimaryKeyValue());
		String contentTag = loadValueByEntryId(FCONTENT_TAG, entryid);

		// The packaged content gives the record id and entity; the local record is loaded and
		// converted to a map so both sides compare as maps, local on the left and packaged on the
		// right, both titled with the local name.
		Map<String, Object> resPackage = (Map<String, Object>)Json.toObject(contentTag);
		String pk = D.s(resPackage.get("id"));
		String entity = D.s(resPackage.get(DTS_ENTITYNAME_KEY));

		DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
		Map<String, Object> resLocal = DynamicObjectUtil.object2Map(object);
		FormOpener.showDiffComp(this, entity,
				resLocal, String.format(ResManager.loadKDString("%s（本地）",
						"ResourceCenterFormPlugin_41", "isc-iscb-platform-formplugin"), object.getString("name")),
				resPackage, String.format(ResManager.loadKDString("%s（方案包）",
						"ResourceCenterFormPlugin_42", "isc-iscb-platform-formplugin"), object.getString("name")));
	}


	/**
	 * Starts the cloud resource update job for the single selected solution, loaded by its number.
	 */
	private void updateResourceList() {
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		QFilter qFilter = new QFilter(NUMBER, "=", selectedRows.get(0).getNumber());
		DynamicObject solution = BusinessDataServiceHelper.loadSingle("isc_solution_center", new QFilter[]{qFilter});
		UpdateResourceListJob updateJob = new UpdateResourceListJob(ResManager.loadKDString("更新云端资源", "ResourceCenterFormPlugin_21", "isc-iscb-platform-formplugin"),
				D.s(solution.getPkValue()));
		// If the job engine already has a job with the same owner id, its progress is reopened
		// instead of starting a second one; both paths report back under update_resource_list,
		// which closedCallBack turns into a refresh.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, updateJob, UPDATE_RESOURCE_LIST);
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), UPDATE_RESOURCE_LIST);
		}
	}

	private void deploy() {
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		Map<String, DeployResourceFromSolution> deploysMap = new HashMap<>();
		Set<DynamicObject> deployRefEntryList = new LinkedHashSet<>();
		List<DynamicObject> deployMainEntryList = new ArrayList<>();
		for (ListSelectedRow selectedRow : selectedRows) {
			// One DeployResourceFromSolution per solution number, created on first use, so several
			// rows from the same solution share it.
			DeployResourceFromSolution deploys = deploysMap.computeIfAbsent(selectedRow.getNumber(), new Function<String, DeployResourceFromSolution>() {
				@Override
				public DeployResourceFromSolution apply(String s) {
					return new DeployResourceFromSolution(selectedRow.getNumber());
				}
			});
			List<DynamicObject> dependentEntry = deploys.loadDependencies(D.l(selectedRow.getPrimaryKeyValue()));
			// Dependencies go into a LinkedHashSet, which drops entries already added for an
			// earlier row while keeping first-seen order; main entries keep selection order.
			deployRefEntryList.addAll(dependentEntry);
			deployMainEntryList.add(deploys.loadMain(D.l(selectedRow.getPrimaryKeyValue())));
		}

		// 按加入顺序保留依赖资源
		DynamicObject[] refArray = new DynamicObject[deployRefEntryList.size()];
		// The ordered set is turned into a list for openDeployForm.
		List<DynamicObject> reflist = Arrays.asList(deployRefEntryList.toArray(refArray));

		// 打开部署界面
		openDeployForm(deployMainEntryList, reflist);
	}

	private void openDeployForm(List<DynamicObject> deployMainEntryList, List<DynamicObject> deployRefEntryList) {

		//根据资源内码生成MUTEX对象ID
		String resid = generateMutexObjId(deployMainEntryList, deployRefEntryList);

		// The deploy bill header is saved first so its id can own the contents; main entries are
		// saved with flag true and references with false.
		long billId = saveHead(resid);
		SolutionUtil.saveMainContents(billId, deployMainEntryList, true);
		SolutionUtil.saveRefContents(billId, deployRefEntryList, false);

		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_solution_deploy");
		param.setPkId(billId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		// MUTEX_OBJ_ID hands the resource hash to the deploy form; the form is modal and opened in
		// edit status on the saved bill.
		param.setCustomParam("MUTEX_OBJ_ID", resid);
		param.setCustomParam("entity", "isc_solution_center_m");
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("部署资源", "ResourceCenterFormPlugin_22", "isc-iscb-platform-formplugin"));
		param.setCloseCallBack(new CloseCallBack(this, "importschema"));
		this.getView().showForm(param);
	}

	/**
	 * Builds an id that depends only on the set of entry keys, not on selection order: keys are
	 * sorted ascending as longs, their strings joined and hashed with SHA; keys 30, 10, 20 join to
	 * 102030 before hashing.
	 */
	private String generateMutexObjId(List<DynamicObject> deployMainEntryList, List<DynamicObject> deployRefEntryList) {
		List<DynamicObject> deployEntryList = new ArrayList<DynamicObject>();
		deployEntryList.addAll(deployMainEntryList);
		deployEntryList.addAll(deployRefEntryList);
		deployEntryList.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				if(D.l(o1.getPkValue()) > D.l(o2.getPkValue())) {
					return 1;
				} else if(D.l(o1.getPkValue()) == D.l(o2.getPkValue())) {
					return 0;
				}
				return -1;
			}
		});
		StringBuilder str = new StringBuilder();
		for(DynamicObject o : deployEntryList){
			str.append(D.s(o.getPkValue()));
		}
		return D.s(Util.hash(str.toString(), Hash.SHA));
	}

	private long saveHead(String resid) {
		// Creates and saves a new isc_dts_solution_deploy record with a fresh long id from
		// IDService, the current user as creator and modifier, state READY, progress PARSED and
		// the current time as modify time.
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
		long billId = IDService.get().genLongId();
		object.set("id", billId);
		object.set("billstatus", 'A');
		object.set("creator", RequestContext.get().getUserId());
		// billno is Hash.mur32 of a random UUID string, so each call gets a new value.
		object.set("billno", kd.isc.iscb.util.misc.Hash.mur32(UUID.randomUUID().toString()));
		object.set("resid", resid);
		object.set("res_type", FileResourceUtil.getEntityTitle("isc_resouce_center"));
		object.set("progress", "PARSED");
		object.set("state", READY);
		object.set(MODIFYTIME, D.t(System.currentTimeMillis()));
		object.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[]{object});
		return billId;
	}

	/**
	 * Shows the raw content tag of the current row in a read-only modal text dialog.
	 */
	private void viewcontent() {
		BillList billList = (BillList) this.getControl(KEY_LIST);
		ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
		long id = D.l(listSelectedRow.getPrimaryKeyValue());
		String contentTag = loadValueByEntryId(FCONTENT_TAG, id);
		Map<String, Object> params = new HashMap<>(2);
		params.put("content", contentTag);
		FormOpener.showStatusForm(this, "isc_text_content_dialog", ResManager.loadKDString("内容", "ResourceCenterFormPlugin_23", "isc-iscb-platform-formplugin"), params, OperationStatus.VIEW, ShowType.Modal);
	}

	private void refresh() {
		BillList billList = (BillList)this.getControl(KEY_LIST);
		String focusNodeId = getFocusNodeId();
		// Re-derives the query scope from the focused node before requerying; a directory node
		// resolves to its children's entity keys through getEntityByCatagory.
		if ("ROOT".equals(focusNodeId)) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (focusNodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(focusNodeId));
			billList.setBillFormId("isc_solution_center");
		} else {
			// Leaf node: only the form id changes; treeNodeClick removed the cached entity list on
			// the click, so the query uses this form id alone.
			if (!StringUtils.isEmpty(billList.getBillFormId())) {
				if (!billList.getBillFormId().equals(focusNodeId)) {
					billList.setBillFormId(focusNodeId);
				}
			} else {
				billList.setBillFormId(focusNodeId);
			}
		}
		query();
		// Redraws the list after the new provider is registered.
		this.getView().updateView("billlistap");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if (UPDATE_RESOURCE_LIST.equals(action)) {
			// After the update job form closes, the list is reloaded by invoking the refresh
			// operation, which reaches refresh() through afterDoOperation.
			this.getView().invokeOperation("refresh");
		} else if ("search".equals(action)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			// A null return means the dialog closed without confirming; cached fields, label and
			// list are left as they were.
			if (returnData == null) {
				return;
			}
			getPageCache().put("search_field", Json.toString(returnData));
			showSearchField();
			refresh();
		}
	}

	/**
	 * 展示搜索条件
	 */
	private void showSearchField() {
		// Builds the label text from each non-empty search field in a fixed order, resource
		// number, name, id, then solution name, each followed by a separator; with two fields set
		// the label shows two segments.
		Map<String, Object> data = getSearchField();
		StringBuilder sb = new StringBuilder();

		if (!StringUtil.isEmpty(D.s(data.get("resNumber")))) {
			sb.append(ResManager.loadKDString("资源编码：", "ResourceCenterFormPlugin_44", "isc-iscb-platform-formplugin")).append(D.s(data.get("resNumber"))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("resName")))) {
			sb.append(ResManager.loadKDString("资源名称：", "ResourceCenterFormPlugin_45", "isc-iscb-platform-formplugin")).append(D.s(data.get("resName"))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("resPk")))) {
			sb.append(ResManager.loadKDString("资源id：", "ResourceCenterFormPlugin_46", "isc-iscb-platform-formplugin")).append(D.s(data.get("resPk"))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("solutionName")))) {
			sb.append(ResManager.loadKDString("方案包名称：", "ResourceCenterFormPlugin_47", "isc-iscb-platform-formplugin")).append(D.s(data.get("solutionName"))).append("； ");
		}

		Label label = (Label)this.getControl("search_field");
		label.setText(sb.toString());
	}

	/**
	 * 初始化 树 结构
	 */
	private void initTree() {
		// Rebuilds the tree from scratch with single selection.
		TreeView treeView = (TreeView)this.getView().getControl(KEY_TREE);
		treeView.deleteAllNodes();
		treeView.setMulti(false);

		// The root id ROOT is what getFocusNodeId returns after initTree and what every handler
		// tests for to query all resource types.
		TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("全部", "ResourceCenterFormPlugin_24", "isc-iscb-platform-formplugin"));
		root.setExpend(true);
		List<TreeNode> nodes = getChildrenNodes();
		root.setChildren(nodes);
		// 向树中添加节点
		treeView.addNode(root);

		treeView.setRootVisible(true);
		treeView.expand("ROOT");
		// Focusing the root makes the first query cover getAllEntity.
		treeView.focusNode(root);
	}

	/**
	 * Builds directory nodes, whose ids start with dir, and leaf nodes whose ids are entity keys
	 * labelled with each entity's display name; getEntityByCatagory rebuilds this same structure
	 * to read a directory's children.
	 */
	private List<TreeNode> getChildrenNodes() {
		List<TreeNode> nodes = new ArrayList<>();
		TreeNode connection = new TreeNode("ROOT", "dir_connection", ResManager.loadKDString("连接管理", "ResourceCenterFormPlugin_25", "isc-iscb-platform-formplugin"));
		connection.addChild(new TreeNode("dir_connection", "isc_connection_type",
				ResManager.loadKDString("连接类型", "ResourceCenterFormPlugin_49", "isc-iscb-platform-formplugin")));
		connection.addChild(new TreeNode("dir_connection", "isc_data_source", ResManager.loadKDString("数据源", "ResourceCenterFormPlugin_26", "isc-iscb-platform-formplugin")));
		connection.addChild(new TreeNode("dir_connection", "isc_user_defined_event", ResManager.loadKDString("集成云自定义事件", "ResourceCenterFormPlugin_27", "isc-iscb-platform-formplugin")));
		nodes.add(connection);
		TreeNode metaCatalog = new TreeNode("ROOT", "dir_meta", ResManager.loadKDString("集成元数据", "ResourceCenterFormPlugin_28", "isc-iscb-platform-formplugin"));
		List<String> list = Arrays.asList("isc_metadata_schema", "isc_apic_for_external_api", "isc_apic_mservice", "isc_custom_function");
		for (String entity : list) {
			metaCatalog.addChild(new TreeNode("dir_meta", entity, getEntityName(entity)));
		}
		nodes.add(metaCatalog);
		TreeNode datacopyCatalog = new TreeNode("ROOT", "dir_datacopy", ResManager.loadKDString("数据集成", "ResourceCenterFormPlugin_29", "isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_data_copy", "isc_data_copy_trigger", "isc_value_conver_rule");
		for (String entity : list) {
			datacopyCatalog.addChild(new TreeNode("dir_datacopy", entity, getEntityName(entity)));
		}
		nodes.add(datacopyCatalog);
		TreeNode apiCatalog = new TreeNode("ROOT", "dir_api", ResManager.loadKDString("API集成", "ResourceCenterFormPlugin_30", "isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_apic_by_meta_schema", "isc_apic_by_dc_schema", "isc_apic_by_dc_trigger", "isc_apic_by_vc",
				"isc_apic_by_sf", "isc_apic_script", "isc_call_api_by_evt", "isc_call_api_by_timer", "isc_call_api_by_mq", "isc_apic_webapi");
		for (String entity : list) {
			apiCatalog.addChild(new TreeNode("dir_api", entity, getEntityName(entity)));
		}
		nodes.add(apiCatalog);
		TreeNode mqCatalog = new TreeNode("ROOT", "dir_mq", ResManager.loadKDString("消息集成", "ResourceCenterFormPlugin_31", "isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_mq_publisher", "isc_mq_subscriber", "isc_mq_bill_data_pub", "isc_mq_bill_data_sub");
		for (String entity : list) {
			mqCatalog.addChild(new TreeNode("dir_mq", entity, getEntityName(entity)));
		}
		nodes.add(mqCatalog);
		TreeNode sfCatalog = new TreeNode("ROOT", "dir_sf", ResManager.loadKDString("服务流程管理", "ResourceCenterFormPlugin_32", "isc-iscb-platform-formplugin"));
		list = Collections.singletonList("isc_service_flow");
		for (String entity : list) {
			sfCatalog.addChild(new TreeNode("dir_sf", entity, getEntityName(entity)));
		}
		nodes.add(sfCatalog);
		TreeNode transferCatalog = new TreeNode("ROOT", "dir_transfer", ResManager.loadKDString("离线数据集成", "ResourceCenterFormPlugin_33", "isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_export_file", "isc_import_file", "isc_export_file_trigger", "isc_import_file_trigger");
		for (String entity : list) {
			transferCatalog.addChild(new TreeNode("dir_transfer", entity, getEntityName(entity)));
		}
		nodes.add(transferCatalog);
		TreeNode dataCompCatalog = new TreeNode("ROOT", "dir_dataComp", ResManager.loadKDString("数据治理", "ResourceCenterFormPlugin_34", "isc-iscb-platform-formplugin"));
		// The data governance directory holds a single leaf, isc_data_comp.
		dataCompCatalog.addChild(new TreeNode("dir_connection", "isc_data_comp", getEntityName("isc_data_comp")));
		nodes.add(dataCompCatalog);
		
		
		// iscx_resource sits directly under ROOT as a leaf, so its id is used as an entity key,
		// not a directory.
		TreeNode dataFlow = new TreeNode("ROOT", "iscx_resource", getEntityName("iscx_resource"));
		nodes.add(dataFlow);
		
		return nodes;
	}

	/**
	 * Localized display name from the entity metadata; used for tree labels, the type cell of each
	 * row and messages.
	 */
	private String getEntityName(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
	}

	/**
	 * Entity keys queried when ROOT is focused; setQuerySQLParams splits it into one placeholder
	 * per key. It also lists iscx_data_flow_trigger, which has no tree node.
	 */
	private String getAllEntity() {
		return "isc_connection_type,isc_data_source,isc_user_defined_event,isc_metadata_schema,isc_apic_for_external_api,isc_apic_mservice,"
		+ "isc_custom_function,isc_data_copy,isc_data_copy_trigger,"
		+ "isc_value_conver_rule,isc_apic_by_meta_schema,isc_apic_by_dc_schema,isc_apic_by_dc_trigger,"
		+ "isc_apic_by_vc,isc_apic_by_sf,isc_apic_script,isc_call_api_by_evt,isc_call_api_by_timer,isc_call_api_by_mq,"
		+ "isc_apic_webapi,"
		+ "isc_mq_publisher,isc_mq_subscriber,isc_mq_bill_data_pub,isc_mq_bill_data_sub,"
		+ "isc_service_flow,isc_export_file,isc_import_file,isc_export_file_trigger,"
		+ "isc_import_file_trigger,isc_data_comp,iscx_resource,iscx_data_flow_trigger";
	}

	/**
	 * Returns the comma-joined ids of a directory's leaf nodes, e.g. dir_sf gives
	 * isc_service_flow; an id matching no directory gives an empty string, which setQuerySQLParams
	 * treats as no list.
	 */
	private String getEntityByCatagory(String catagory) {
		List<TreeNode> leaf = new ArrayList<>();
		for (TreeNode node : getChildrenNodes()) {
			if (node.getId().equals(catagory)) {
				leaf = node.getChildren();
			}
		}

		StringBuilder entity = new StringBuilder();
		for (TreeNode node : leaf) {
			entity.append(node.getId());
			entity.append(',');
		}
		// Drops the trailing comma left by the loop.
		return StringUtil.isEmpty(entity.toString()) ? "" : entity.substring(0, entity.length() - 1);
	}


	/**
	 * 树结构点击事件
	 * @param evt event
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();

		BillList billList = (BillList)this.getControl(KEY_LIST);
		// The cached entity list is cleared first so a leaf click queries only its own form id.
		this.getView().getPageCache().remove(QUERY_ENTITY_KEY);

		if ("ROOT".equals(nodeId)) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (nodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(nodeId));
			billList.setBillFormId("isc_solution_center");
		} else {
			billList.setBillFormId(nodeId);
		}


		// Page size is read back from the pageRows page cache entry.
		billList.setPageRow(D.i(getPageCache().get("pageRows")));
		//正常点击节点需要重置页码
		getPageCache().put(RESET_PAGE, "1");
		//切换节点时清空搜索框内容
		this.getPageCache().remove(SEARCH_CONDITION);
		Search search = (Search)this.getView().getControl(KEY_SEARCH);
		search.setSearchKey("");

		// Registers the provider and redraws the list with the new scope, first page and no search
		// text.
		query();
		this.getView().updateView(KEY_LIST);
	}

	/**
	 * 列表超链接点击事件（资源编码、方案包名称）
	 * @param evt event
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Both links resolve through the entry's content tag JSON, which gives the record id and
		// entity key.
		BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent)evt;
		ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
		long entryId = D.l(currentRow.getPrimaryKeyValue());
		String contentTag = loadValueByEntryId(FCONTENT_TAG, entryId);
		Map<String, Object> resMap = (Map<String, Object>)Json.toObject(contentTag);
		String billId = D.s(resMap.get("id"));
		String entity = D.s(resMap.get(DTS_ENTITYNAME_KEY));
		// main_res_number opens the local resource if it exists; iscx_resource and
		// isc_value_conver_rule open with showView, other entities with showTabViewIfNotExist;
		// missing ones show a tip to deploy first.
		if (StringUtils.equals(evt.getFieldName(), "main_res_number")) {
			boolean exists = QueryServiceHelper.exists(entity, billId);
			if (exists) {
				if (!"iscx_resource".equals(entity) && !"isc_value_conver_rule".equals(entity)) {
					FormOpener.showTabViewIfNotExist(this, entity, billId);
				} else {
					FormOpener.showView(this, entity, billId);
				}

			} else {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在对应的%s资源，请部署后再查看。",
						"ResourceCenterFormPlugin_35", "isc-iscb-platform-formplugin"), getEntityName(entity)));
			}
		} else if (StringUtils.equals(evt.getFieldName(), "name")) {
			// name opens the isc_solution_center record with the row's solution number, or shows a
			// tip if none exists.
			QFilter filter = new QFilter(NUMBER, "=", currentRow.getNumber());
			DynamicObjectCollection objects = QueryServiceHelper.query("isc_solution_center", "id", new QFilter[]{filter});
			if (!objects.isEmpty()) {
				FormOpener.showTabViewIfNotExist(this, "isc_solution_center", objects.get(0).get("id"));
			} else {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在对应的%s资源。",
						"ResourceCenterFormPlugin_36", "isc-iscb-platform-formplugin"), currentRow.getName()));
			}
		}
	}

	/**
	 * 搜索事件
	 * @param evt event
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		String text = D.s(evt.getText());
		BillList billList = (BillList)this.getControl(KEY_LIST);
		// Repeats the focus-node scope logic so the search runs against the right entities.
		String focusNodeId = getFocusNodeId();

		if ("ROOT".equals(focusNodeId)) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (focusNodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(focusNodeId));
			billList.setBillFormId("isc_solution_center");
		} else {
			if (!StringUtils.isEmpty(billList.getBillFormId())) {
				if (!billList.getBillFormId().equals(focusNodeId)) {
					billList.setBillFormId(focusNodeId);
				}
			} else {
				billList.setBillFormId(focusNodeId);
			}
		}

		// An empty text is stored too, but selectByDataSet filters only on non-empty text, so
		// clearing the box shows all rows again.
		if(text != null) {
			getPageCache().put(SEARCH_CONDITION, text);
			query();
		} else {
			getPageCache().remove(SEARCH_CONDITION);
			query();
		}
		this.getView().updateView(KEY_LIST);
	}

	/**
	 * 列表分页事件
	 * @param pagerClickEvent event
	 */
	@Override
	public void pagerClick(PagerClickEvent pagerClickEvent) {
		// Re-applies the scope for the focused node and the chosen page size before the list
		// fetches the new page.
		BillList billList = (BillList)pagerClickEvent.getSource();
		String focusNodeId = getFocusNodeId();
		if ("ROOT".equals(focusNodeId)) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (focusNodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(focusNodeId));
			billList.setBillFormId("isc_solution_center");
		} else {
			if (!StringUtils.isEmpty(billList.getBillFormId())) {
				if (!billList.getBillFormId().equals(focusNodeId)) {
					billList.setBillFormId(focusNodeId);
				}
			} else {
				billList.setBillFormId(focusNodeId);
			}
		}
		billList.setPageRow(pagerClickEvent.getPageRows());
		query();
	}

	/**
	 * Does not query itself: it registers this plugin as data-provider listener, and the list
	 * calls createListDataProvider when it next loads data.
	 */
	private void query() {
		BillList list = (BillList)this.getView().getControl(KEY_LIST);
		list.addCreateListDataProviderListener(this);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
		ListDataProvider provider = new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// After a tree click, start is replaced by 0 once so the list restarts from its
				// first row.
				start = ResourceCenterFormPlugin.this.resetPage(start);
				// super.getData supplies a collection of the right row type; its rows are
				// discarded and replaced by fillData's rows from selectByDataSet.
				DynamicObjectCollection rows = super.getData(start, limit);
				rows.clear();
				ResourceCenterFormPlugin.this.fillData(rows, getQueryResult(), start, limit);
				return rows;
			}
		};
		e.setListDataProvider(provider);
	}

	/**
	 * 填充列表数据
	 * @param rows 数据行
	 * @param queryResult 查询结果
	 * @param start 开始位置
	 * @param limit 页大小
	 */
	private void fillData(DynamicObjectCollection rows, QueryResult queryResult, int start, int limit) {
		BillList billList = (BillList)this.getControl(KEY_LIST);

		// The list's form id is the fallback entity when no entity list is cached.
		String billFormId = billList.getBillFormId();
		Map<String, Object> result = selectByDataSet(billFormId, start, limit);
		int totalSize = D.i(result.get("totalSize"));
		List<Map<String, Object>> data = (List<Map<String, Object>>)result.get("data");

		int index = 0;
		// Each result map becomes one list row; keys are read with getValueFromMapIgnoreCase so
		// either case matches.
		for (Map<String, Object> item : data) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			row.set("id", getValueFromMapIgnoreCase(item, "fentryid"));
			row.set("name", getValueFromMapIgnoreCase(item, "FSOLUTION_NAME"));
			row.set(NUMBER, getValueFromMapIgnoreCase(item, "FSOLUTION_NUMBER"));
			// is_deployed holds only when setGroupDeployed put Boolean.TRUE into the map.
			row.set("is_deployed", Boolean.TRUE.equals(getValueFromMapIgnoreCase(item, FIS_DEPLOYED)));

			// The type cell is a bos_objecttype object built in memory, with the entity key as
			// number and its display name as name.
			DynamicObject resType = BusinessDataServiceHelper.newDynamicObject("bos_objecttype");
			String resTypeEntity = D.s(getValueFromMapIgnoreCase(item, "ftype"));
			resType.set(NUMBER, resTypeEntity);
			resType.set("name", getEntityName(resTypeEntity));
			row.set("main_resources.main_res_type", resType);
			row.set("main_resources.main_res_number", getValueFromMapIgnoreCase(item, FNUMBER));
			row.set("main_resources.main_res_name", getValueFromMapIgnoreCase(item, FNAME));
			row.set("main_resources.main_res_pk", getValueFromMapIgnoreCase(item, FRES_PK));
			// modifytime is present only for deployed rows, copied from the local record by
			// setGroupDeployed.
			row.set(MODIFYTIME, getValueFromMapIgnoreCase(item, "modifytime"));
			row.set("main_resources.main_res_time", getValueFromMapIgnoreCase(item, "fres_time"));
			row.set("main_resources.main_res_size", getValueFromMapIgnoreCase(item, "fsize"));
			row.set("main_resources.main_res_remark", getValueFromMapIgnoreCase(item, "fremark"));

			rows.add(index, row);
			index ++;
		}

		// The total from selectByDataSet drives the pager; bill count is set to 0.
		queryResult.setDataCount(totalSize);
		queryResult.setCollection(rows);
		queryResult.setBillDataCount(0);
		billList.clearSelection();
		// The page's raw rows are cached as JSON; getSelectData reads them back for the whitelist
		// action.
		getView().getPageCache().put("CURR_PAGE_DATA", Json.toString(data));
	}

	/**
	 * 使用dataset进行查询
	 * @param billFormId 列表实体key
	 * @param start 开始位置
	 * @param limit 页大小
	 * @return 列表数据库查询结果
	 */
	private Map<String, Object> selectByDataSet(String billFormId, int start, int limit) {

		Map<String, Object> result = new HashMap<String, Object>();

		String searchCondition = getPageCache().get(SEARCH_CONDITION);

		String pageSearchParam = getPageCache().get(PAGE_SEARCH_PARAM);

		String types = this.getView().getPageCache().get(QUERY_ENTITY_KEY);
		StringBuilder typeOfPlaceholder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		StringBuilder otherFilter = new StringBuilder();
		// Fills the IN placeholders, the extra search filters and their parameters; the parameter
		// list comes back already repeated for both halves of the UNION.
		setQuerySQLParams(billFormId, types, typeOfPlaceholder, otherFilter, params);

		//结果包含主资源明细和引用资源明细
		String sql = "SELECT en.fid, en.fentryid, en.ftype, en.fnumber, en.fname, en.fres_pk, en.fres_time, en.fsize, en.fremark, so.fname as fsolution_name, so.fnumber as fsolution_number FROM t_isc_solution_mr en, t_isc_solution_center so WHERE en.ftype in ("
				+ typeOfPlaceholder + ") and en.fid = so.fid " + otherFilter
				+ " UNION SELECT en.fid, en.fentryid, en.ftype, en.fnumber, en.fname, en.fres_pk, en.fres_time, en.fsize, null, so.fname as fsolution_name, so.fnumber as fsolution_number FROM t_isc_solution_rr en, t_isc_solution_center so WHERE en.ftype in ("
				+ typeOfPlaceholder + ") and en.fid = so.fid " + otherFilter + "ORDER BY ftype ASC, fres_time DESC";
		DataSet dataSet = null;
		DataSet copy = null;
		DataSet resultDataSet = null;
		try {
			// The two SELECTs share one type list and filter; the second has a null remark, and
			// UNION drops duplicate rows before ordering by type and newest resource time.
			dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("iscb"), sql, params.toArray());
			// pageSearchParam keeps rows whose solution number contains it as a substring.
			if (StringUtils.isNotEmpty(pageSearchParam)) {
				dataSet = dataSet.filter(new FilterFunction() {
					@Override
					public boolean test(Row row) {
						return row.getString("FSOLUTION_NUMBER").contains(pageSearchParam);
					}
				});
			}

			// Search text matches by substring against resource number, resource name, solution
			// number or solution name.
			if(StringUtils.isNotEmpty(searchCondition)){
				dataSet = dataSet.filter(new FilterFunction() {
					@Override
					public boolean test(Row row) {
						return row.getString("fnumber").contains(searchCondition)
								|| row.getString("fname").contains(searchCondition)
								|| row.getString("FSOLUTION_NUMBER").contains(searchCondition)
								|| row.getString("FSOLUTION_NAME").contains(searchCondition);
					}
				});
			}

			// Counting runs on a copy, leaving dataSet for range; the count is the filtered total
			// before paging.
			copy = dataSet.copy();

			int totalSize = copy.count("fid", false);

			// Takes only the rows for the requested page, starting at start and at most limit
			// long.
			resultDataSet = dataSet.range(start, limit);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(32);

			Set<String> fieldSet = getDataSetField(resultDataSet);
			while (resultDataSet.hasNext()) {
				Row row = resultDataSet.next();
				Map<String, Object> object = new HashMap<>();
				if (!CollectionUtils.isEmpty(fieldSet)) {
					for (String selectField : fieldSet) {
						// Null columns become empty strings in the map.
						if (row.get(selectField) != null) {
							object.put(selectField, row.get(selectField));
						} else {
							object.put(selectField, "");
						}
					}
				}
				list.add(object);
			}
			logger.info("查询资源明细数据，详情：" + Json.toString(list));
			// Marks each page row as deployed or not by querying the local entity tables.
			setDeployed(list);
			// With a solution filter and ROOT or no focus, the total becomes the count of that
			// solution's main and referenced resources instead of the filtered count.
			if (StringUtils.isNotEmpty(pageSearchParam) && ("ROOT".equals(getFocusNodeId()) || getFocusNodeId() == null)) {
				totalSize = querySolutionResCount(pageSearchParam);
			}
			result.put("totalSize", totalSize);
			result.put("data", list);
			return result;
		} finally {
			// All three data sets are closed whether the query succeeds or throws.
			if (dataSet != null) {
				dataSet.close();
			}
			if (copy != null) {
				copy.close();
			}
			if (resultDataSet != null) {
				resultDataSet.close();
			}
		}
	}

	/**
	 * Loads the solution by exact number with only its entry ids and adds the sizes of
	 * main_resources and ref_resources.
	 */
	private int querySolutionResCount(String solutionNumber) {
		QFilter filter = new QFilter("number", "=", solutionNumber);
		DynamicObject solution = BusinessDataServiceHelper.loadSingle("isc_solution_center",
				"id,main_resources.id,ref_resources.id", new QFilter[]{filter});
		return solution.getDynamicObjectCollection("main_resources").size() + solution.getDynamicObjectCollection("ref_resources").size();
	}


	private void setQuerySQLParams(String billFormId, String types, StringBuilder placeholder,
								   StringBuilder otherFilter, List<Object> params) {

		// Without a cached entity list a single placeholder is bound to billFormId.
		if (StringUtil.isEmpty(types)) {
			placeholder.append('?');
			params.add(billFormId);
		} else {
			// One placeholder per entity key: a,b,c gives ?,?,? with params a, b and c.
			String[] split = types.split(",");
			for (int i = 0; i < split.length; i++) {
				if (i == split.length - 1) {
					placeholder.append('?');
				} else {
					placeholder.append("?,");
				}
			}
			params.addAll(Arrays.asList(split));
		}

		//搜索条件
		Map<String, Object> searchField = getSearchField();
		String resNumber = D.s(searchField.get("resNumber"));
		String resName = D.s(searchField.get("resName"));
		String resPk = D.s(searchField.get("resPk"));
		String solutionName = D.s(searchField.get("solutionName"));
		// Number, name and solution name filters use LIKE with % on both sides; the resource id
		// must match exactly.
		if (!StringUtil.isEmpty(resNumber)) {
			otherFilter.append(" and en.fnumber like ?");
			params.add("%" + resNumber + "%");
		}
		if (!StringUtil.isEmpty(resName)) {
			otherFilter.append(" and en.fname like ?");
			params.add("%" + resName + "%");
		}
		if (!StringUtil.isEmpty(resPk)) {
			otherFilter.append(" and en.fres_pk = ?");
			params.add(resPk);
		}
		if (!StringUtil.isEmpty(solutionName)) {
			otherFilter.append(" and so.fname like ?");
			params.add("%" + solutionName + "%");
		}

		//UNION前后两段查询使用相同的参数
		List<Object> copy = new ArrayList<>(params);
		params.addAll(copy);
	}

	/**
	 * 设置是否已部署
	 */
	private void setDeployed(List<Map<String, Object>> list) {
		// Groups the page rows by ftype so each entity is queried once for all its resource ids.
		if (list.isEmpty()) {
			return;
		}
		Map<String, List<Map<String, Object>>> classify = classify(list);
		for (Map.Entry<String, List<Map<String, Object>>> cls : classify.entrySet()) {
			String ftype = cls.getKey();
			List<Map<String, Object>> group = cls.getValue();
			setGroupDeployed(ftype, group);
		}
	}

	private void setGroupDeployed(String ftype, List<Map<String, Object>> group) {
		// The entity's primary key type decides whether resource ids are bound as strings (varchar
		// keys) or as longs.
		ISimpleProperty pkField = EntityMetadataCache.getDataEntityType(ftype).getPrimaryKey();
		Object[] pkArray = new Object[group.size()];
		for (int i = 0; i < group.size(); i++) {
			Map<String, Object> map = group.get(i);
			// Every row starts undeployed; a local match below flips it.
			map.put(FIS_DEPLOYED, Boolean.FALSE);
			if (pkField instanceof VarcharProp) {
				pkArray[i] = D.s(map.get(FRES_PK));
			} else {
				pkArray[i] = D.l(map.get(FRES_PK));
			}
		}
		QFilter qFilter = new QFilter("id", "in", pkArray);
		// Only records that exist locally come back.
		DynamicObjectCollection dbObjects = QueryServiceHelper.query(ftype, "id,modifytime", new QFilter[]{qFilter});
		//相同类型的资源循环
		for (DynamicObject o : dbObjects) {
			//资源明细循环
			for (Map<String, Object> map : group) {
				// Ids compare as strings, so long and string keys match alike; a match also copies
				// the local modifytime into the row.
				if (D.s(o.get("id")).equals(D.s(getValueFromMapIgnoreCase(map, FRES_PK)))) {
					map.put(FIS_DEPLOYED, Boolean.TRUE);
					map.put(MODIFYTIME, o.get(MODIFYTIME));
				}
			}
		}
	}

	/**
	 * 分类
	 */
	private Map<String, List<Map<String, Object>>> classify(List<Map<String, Object>> list) {
		// Groups maps by ftype, keeping input order inside each group.
		Map<String, List<Map<String, Object>>> result = new HashMap<>();
		for (Map<String, Object> map : list) {
			String ftype = D.s(getValueFromMapIgnoreCase(map, "ftype"));
			List<Map<String, Object>> group = result.computeIfAbsent(ftype, k -> new ArrayList<>());
			group.add(map);
		}
		return result;
	}

	/**
	 * 从Map中获取值，兼容key为大小写
	 */
	@SuppressWarnings("unchecked")
	private <T> T getValueFromMapIgnoreCase(Map<String, T> data, String key) {
		// Tries the key as given, then lowercased, then uppercased; FSOLUTION_NUMBER is tried as
		// FSOLUTION_NUMBER and fsolution_number, and a key stored in any other mixed case is not
		// found.
		T value = data.get(key);
		if (value != null) {
			return value;
		}
		value = data.get(key.toLowerCase());
		if (value != null) {
			return value;
		}
		return data.get(key.toUpperCase());
	}

	/**
	 * 查询明细表通过 fentryid，因为会存在两张明细表，所以使用union语法
	 * @param key 要查询的字段
	 * @param entryId 明细内码
	 * @return 相应字段值
	 */
	private String loadValueByEntryId(String key, long entryId) {
		// Uses a read-only connection; key is spliced into the SQL text, and every caller passes
		// one of this class's fixed column names.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "select %s from t_isc_solution_mr where fentryid = ?"
					+ " union all select %s from t_isc_solution_rr where fentryid = ?";
			sql = String.format(sql, key, key);
			DataRow dataRow = DbUtil.executeRow(cn, sql, Arrays.<Object>asList(entryId, entryId),
					Arrays.asList(Types.BIGINT, Types.BIGINT));
			// A missing column value becomes an empty string.
			return dataRow.getOrDefault(key, "").toString();
		} finally {
			DbUtil.close(cn, false);
		}
	}

	/**
	 * Returns the data set's column names in row-meta order; selectByDataSet uses them as map
	 * keys.
	 */
	public static Set<String> getDataSetField(DataSet dataSet) {
		Field[] fields = dataSet.getRowMeta().getFields();
		Set<String> fieldSet = new LinkedHashSet<>(fields.length);
		for (Field field : fields) {
			String fieldName = field.getName();
			fieldSet.add(fieldName);
		}
		return fieldSet;
	}

	/**
	 * 重置分页控件的页码，当点击树节点时需要重置
	 * 原理：重置分页控件的状态，然后通过返回0通知list内置的分页控件
	 */
	private int resetPage(int start) {
		if (StringUtils.isNotEmpty(getPageCache().get(RESET_PAGE))) {
			// Sets the client grid's page index to 1, drops the flag so later page clicks keep
			// their own start, and returns 0 as the first row.
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			AbstractGrid.GridState entryState = proxy.getEntryState(KEY_LIST);
			entryState.setCurrentPageIndex(1);
			getPageCache().remove(RESET_PAGE);
			return 0;
		}
		return start;
	}

	/**
	 * Id of the tree's focused node from the tree state; ROOT after initTree.
	 */
	private String getFocusNodeId() {
		TreeView treeView = (TreeView)this.getView().getControl(KEY_TREE);
		return treeView.getTreeState().getFocusNodeId();
	}
}
