/*
 * Edits the inner flow diagram of a node block. It loads the block definition from the "subNode"
 * custom parameter, or a default start/end diagram, hands it to the editor control and keeps a
 * working copy in the page cache. Drawing events from the control add, drop, move or resize nodes
 * and links in that cached copy. Results from the node/link config sub-page are merged in through
 * closedCallBack or the "auto_save" operation. On OK or Ctrl+S the cached copy has its element ids
 * prefixed with the block id and is returned to the parent. When a config sub-page is open, the
 * "flow_start_save_process" cache value ("start", "end", "def") orders the two-step save.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class BlockServiceFlowEditorV2FormPlugin extends AbstractFormPlugin implements Const {

	private static final String BTNCANCEL = "btncancel";
	private static final String VIEW_BLOCK = "viewBlock";
	private static final String CMD_UPDATE_CELL = "update_cell";
	private static final String CMD_CLOSE_EDITOR = "close_editor";
	/**
	 * Key under which the prefixed block definition is put into the custom params returned to the
	 * parent.
	 */
	public static final String SUB_NODE = "subNode";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The original definition goes to the editor and is also cached; the cached copy is the
		// one all later edits change, and cancel compares it with a fresh load of the parameter.
		Map<String, Object> define = loadDefine();
		boolean editable = isEditable();
		Util.setEditorData(this, define, editable);
		Util.saveDefineToCache(this, define);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok", BTNCANCEL });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button) {
			buttonClick((Button) src);
		}
	}

	private void buttonClick(Button src) {
		// With an open config sub-page the return is deferred: "start" is recorded, the sub-page's
		// auto_save runs, and flowSwitchNodeOrLinkConfigAutoSaveParams finishes the save once that
		// operation completes.
		if ("btnok".equals(src.getKey())) {
			if (isEditable() && Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id")) {
				// 自动保存子流程
				// 1. 启动父页面保存子流程子流程开始
				getPageCache().put("flow_start_save_process", "start");
				// 2. 自动保存子流程子流程
				autoSaveFlowCellConfig();
			} else {
				// 子流程直接保存
				saveBlockDefine();
			}
		} else if (BTNCANCEL.equals(src.getKey())) {
			// Any edit makes the serialized cached definition differ from the serialized "subNode"
			// parameter, so a confirm is shown; read-only views and unchanged diagrams close at
			// once.
			if (isEditable() && !Json.toString(loadDefine()).equals(Util.getDefineStringFromCache(this))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
				this.getView().showConfirm(
						ResManager.loadKDString("节点块内流程图已更改，是否放弃？", "BlockEditFormPlugin_0",
								"isc-iscb-platform-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, confirmCallBacks);
			} else {
				this.getView().close();
			}
		}
	}

	private void saveBlockDefine() {
		// In read-only mode nothing is returned to the parent; the view is only closed.
		if (this.isEditable()) {
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			Map<String, Object> subNode = getSubNode();
			params.put(SUB_NODE, subNode);
			this.getView().returnDataToParent(params);
		}
		getView().close();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer to the "cancel" confirm closes the editor; No keeps it open with its
		// edits.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if ("cancel".equals(evt.getCallBackId())) {
			getView().close();
		}
	}

	private Map<String, Object> getSubNode() {
		// Parses the cached definition string, then prefixes ids so block-local ids cannot clash
		// with ids in the parent flow.
		Map<String, Object> subNode = (Map<String, Object>) Json
				.toObject(Util.getDefineStringFromCache(this));
		Map<String, Object> nodes = (Map<String, Object>) subNode.get("nodes");
		Map<String, Object> links = (Map<String, Object>) subNode.get("links");
		// 替换连线需要：1.头尾id，2.id
		Map<String, Object> rLinks = replaceId(links, true);
		// 替换节点只需要替换id
		Map<String, Object> rNodes = replaceId(nodes, false);
		subNode.put("nodes", rNodes);
		subNode.put("links", rLinks);
		return subNode;
	}

	private Map<String, Object> replaceId(Map<String, Object> map, boolean isLink) {
		// A definition without "nodes" or "links" yields an empty map for that section.
		if (map == null) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// Prefix is the block's "id" custom parameter plus an underscore, for example "B3_".
		String pri = D.s(params.get("id")) + '_';
		Map<String, Object> lh = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// 当元素不是连线，且元素key已经加上前缀时
			if (!isLink && entry.getKey().startsWith(pri)) {
				lh.put(entry.getKey(), entry.getValue());
				continue;
			}
			// Each value must be a LinkedHashMap for this cast.
			Map<String, Object> linkedHashMap = (LinkedHashMap<String, Object>) entry.getValue();
			// The same value object is stored under the new key and then rewritten in place by
			// getValueMap, so the returned map sees the prefixed id, source and target.
			lh.put(getStringName(entry.getKey()), entry.getValue());
			getValueMap(isLink, linkedHashMap);
		}
		return lh;
	}

	/**
	 * 判断value中是否包含元素的值，并修改为新的
	 *
	 * @param isLink
	 *            是否是线条元素
	 * @param linkedHashMap
	 *            value
	 */
	private void getValueMap(boolean isLink, Map<String, Object> linkedHashMap) {
		linkedHashMap.put("id", getStringName(linkedHashMap.get("id")));
		if (isLink) {
			linkedHashMap.put("source", getStringName(linkedHashMap.get("source")));
			linkedHashMap.put("target", getStringName(linkedHashMap.get("target")));
		}
	}

	/**
	 * 判断当前值是否有前缀，如果没有则将前缀放到值前
	 *
	 * @param name
	 *            值
	 * @return 有前缀的值
	 */
	private String getStringName(Object name) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String pri = D.s(params.get("id")) + '_';
		// With block id "B3", "7" becomes "B3_7" while "B3_7" stays as it is.
		if (!D.s(name).startsWith(pri)) {
			return pri + name;
		} else {
			return D.s(name);
		}
	}

	/**
	 * 是否编辑模式。
	 *
	 * @return <code>true</code> 是，<code>false</code> 否。
	 */
	protected boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	/**
	 * 加载节点块定义，如果定义存在则转换为JSON结构数据，否则返回默认流程图。
	 *
	 * @return 节点块定义。
	 */
	private Map<String, Object> loadDefine() {
		String define = D.s(getView().getFormShowParameter().getCustomParam("subNode"));
		// A missing definition falls back to the built-in diagram with node "1" (SubFlowStarter)
		// and node "2" (End) and no links.
		if (define == null) {
			return (Map<String, Object>) Json.toObject(getDefaultDiagram());
		}
		return (Map<String, Object>) Json.toObject(define);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String event = e.getEventName();
		// Named events are handled here; every other event name goes to updateDiagram, which
		// throws IllegalArgumentException for names it does not know.
		if ("open_editor".equals(event)) {
			Util.openInnerViewPanel(this, event, (Map<String, Object>) Json.toObject(e.getEventArgs()), this.isEditable(), "view_node_or_link");
		} else if ("save_editor".equals(event)) {
			// 自动保存子流程子流程
			autoSaveFlowCellConfig();
		} else if (VIEW_BLOCK.equals(event)) {
			Util.openBlock(this, (Map<String, Object>) Json.toObject(e.getEventArgs()), event, this.isEditable());
		} else if ("Ctrl+S".equals(event)) {
			// Same two-way save as the OK button; this branch does not check isEditable itself,
			// but saveBlockDefine and autoSaveFlowCellConfig both do.
			if (Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id")) {
				// 自动保存子流程
				// 1. 启动父页面保存子流程子流程开始
				getPageCache().put("flow_start_save_process", "start");
				// 2. 自动保存子流程子流程
				autoSaveFlowCellConfig();
			} else {
				// 子流程直接保存
				saveBlockDefine();
			}
		} else if ("cache_define".equals(event)) {
			// Replaces the whole cached definition with the one sent by the control.
			Map<String, Object> map = (Map<String, Object>) Json.toObject(e.getEventArgs());
			Util.saveDefineToCache(this, map);
		} else {
			updateDiagram(event, e.getEventArgs());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		try {
			super.afterDoOperation(args);
			String operateKey = args.getOperateKey();
			// Only the "auto_save" operation, raised on the config sub-page by
			// autoSaveFlowCellConfig, merges its parameters into the diagram.
			if ("auto_save".equals(operateKey)) {
				flowSwitchNodeOrLinkConfigAutoSaveParams();
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * 子流程切换预览(流程图元素配置/连线配置)自动保存流程图元素参数
	 */
	private void flowSwitchNodeOrLinkConfigAutoSaveParams() {
		// 拿到从子流程预览页面传回的结果
		Map<String, Object> cellParams = (Map<String, Object>) Json
				.toObject(getPageCache().get("flow_auto_save_cell_params"));
		if (null != cellParams) {
			// Control keys are stripped so that only element attributes are merged into the node
			// or link.
			cellParams.remove("flow");
			cellParams.remove("editable");
			cellParams.remove("released_id");
			Object id = cellParams.get("id");
			Map<String, Object> define = Util.getDefineFromCache(this);
			updateFlowDefine(define, cellParams, id);
			Util.saveDefineToCache(this, define);
			String saveProcess = getPageCache().get("flow_start_save_process");
			// "start" means OK or Ctrl+S began this save: the control is told
			// "auto_save_and_save", the block is returned to the parent, and the marker is reset
			// to "def" for the next save.
			if ("start".equals(saveProcess)) {
				// 2. 子流程子流程保存结束
				getPageCache().put("flow_start_save_process", "end");
				// 3. 同步子页面界面，返回JS绘图组件以便于父页面同步画布节点数据
				returnDataToCustomControl("auto_save_and_save", cellParams);
				// 4. 流程图数据整体返回其父流程设计页面以保存子流程
				saveBlockDefine();
				// 5. 重置流程迭代器
				getPageCache().put("flow_start_save_process", "def");
			} else {
				// 3. 同步子页面界面，返回JS绘图组件以便于父页面同步画布节点数据
				returnDataToCustomControl("auto_save", cellParams);
			}
			// 6. 清除UI层临时缓存，流程配置数据以本页面层缓存为准
			getPageCache().put("flow_auto_save_cell_params", null);
		}
	}

	/**
	 * 自动保存子流程
	 * 通过流程配置(节点/连线)面板页面执行自动保存操作。
	 */
	private void autoSaveFlowCellConfig() {
		// 判断父页面JS绘图组件是否可编辑，且子流程页面存在
		if (this.isEditable() && Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id")) {
			// The cache holds the config sub-page's id; this method works only while that page
			// exists and the editor is editable.
			String cellConfigPageId = this.getView().getPageCache()
					.get("flow_inner_node_or_link_config_page_id");
			// 1. 获取缓存中存在的流程图配置面板(节点/连线)页面
			IFormView subView = this.getView().getView(cellConfigPageId);
			// 2. 使用流程配置(节点/连线)面板页面触发自动保存流程图配置元素操作
			subView.invokeOperation("auto_save");
			// 3. 发送子页面的指令
			this.getView().sendFormAction(subView);
			// 4. 存入迭代器标识即将触发按钮的原始来源
			this.getView().getPageCache().put("flow_auto_save_trigger", getView().getPageId());
		}
	}

	/**
	 * 更新流程图
	 *
	 * @param event
	 *            请求事件
	 * @param args
	 *            请求事件参数
	 */
	protected void updateDiagram(String event, String args) {
		// The lock is keyed by page id, so read-modify-write updates of one page's cached
		// definition are serialized; tryLock waits up to 1000*300 = 300000 ms.
		try (DLock lock = DLock.create("/isc/sf/" + this.getView().getPageId()).fastMode()) {

			lock.tryLock(1000 * 300);
			Map<String, Object> define = Util.getDefineFromCache(this);
			updateDefine(define, event, args);
			Util.saveDefineToCache(this, define);
		}
	}

	/**
	 * 更新流程图定义
	 *
	 * @param define
	 *            流程图定义
	 * @param event
	 *            请求事件
	 * @param args
	 *            请求事件参数
	 */
	private void updateDefine(Map<String, Object> define, String event, String args) {

		// Move and resize both send the node id plus the changed attributes, which are merged into
		// the node.
		if ("move_node".equals(event) || "node_resize".equals(event)) {
			updateNode(define, args);
		} else if ("path_change".equals(event) || "link_change".equals(event)) {
			updateLink(args, define);
		} else if ("add_node".equals(event)) {
			addNode(args, define);
		} else if ("drop_node".equals(event)) {
			dropNode(args, define);
		} else if ("add_link".equals(event)) {
			addLink(args, define);
		} else if ("drop_link".equals(event)) {
			dropLink(args, define);
		} else {
			throw new IllegalArgumentException("TODO - " + event);
		}
	}

	/**
	 * Here args is the bare link id, not JSON.
	 */
	private void dropLink(String args, Map<String, Object> define) {
		Map<String, Object> links = (Map<String, Object>) define.get("links");
		links.remove(args);
		// 删除的连线正在配置面板中打开时，关闭配置面板
		Map<String, Object> cellParams = (Map<String, Object>) Json.toObject(getPageCache().get("flow_open_cell_params"));
		// "flow_open_cell_params" describes the element shown in the config panel; the panel is
		// closed only when that element is the one removed.
		if (null != cellParams && cellParams.get("id").equals(args)) {
			closeInnerContainer();
		}
	}

	private void addLink(String args, Map<String, Object> define) {
		Map<String, Object> links = (Map<String, Object>) define.get("links");
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		String id = (String) data.get("id");
		// A new id is added and recorded in "count"; a duplicate id throws and leaves the links
		// unchanged.
		if (links.putIfAbsent(id, data) == null) {
			define.put("count", id);
		} else {
			throw new IllegalArgumentException(
					String.format(
							ResManager.loadKDString("连接（%s）已存在。", "BlockEditFormPlugin_6",
									"isc-iscb-platform-formplugin", new Object[0]),
							id));
		}
	}

	/**
	 * Here args is the bare node id; the config panel is closed if it shows this node.
	 */
	private void dropNode(String args, Map<String, Object> define) {
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		nodes.remove(args);
		// 删除的节点正在配置面板中打开时，关闭配置面板
		Map<String, Object> cellParams = (Map<String, Object>) Json.toObject(getPageCache().get("flow_open_cell_params"));
		if (null != cellParams && cellParams.get("id").equals(args)) {
			closeInnerContainer();
		}
	}

	private void addNode(String args, Map<String, Object> define) {
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		String id = (String) data.get("id");
		// Same rule as addLink: "count" takes the new node id, and a duplicate id throws without
		// changing the nodes.
		if (nodes.putIfAbsent(id, data) == null) {
			define.put("count", id);
		} else {
			throw new IllegalArgumentException(
					String.format(
							ResManager.loadKDString("节点（%s）已存在。", "BlockEditFormPlugin_7",
									"isc-iscb-platform-formplugin", new Object[0]),
							id));
		}
	}

	private void updateLink(String args, Map<String, Object> define) {
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		// The id is removed from the payload so the merge cannot overwrite the link's own id.
		Object id = data.remove("id");
		Map<String, Object> link = Util.findLink(define, id);
		mergeElementDefine(link, data);
	}

	private void closeInnerContainer() {
		String cellConfigPageId = this.getView().getPageCache()
				.get("flow_inner_node_or_link_config_page_id");
		// Does nothing when no config sub-page id is cached.
		if (null != cellConfigPageId) {
			IFormView subView = this.getView().getView(cellConfigPageId);
			subView.close();
		}
	}

	/**
	 * 更新节点定义。
	 *
	 * @param define
	 *            流程图定义。
	 * @param args
	 *            更新参数。
	 */
	private void updateNode(Map<String, Object> define, String args) {
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		Object id = data.remove("id");
		Map<String, Object> node = Util.findNode(define, id);
		mergeElementDefine(node, data);
	}

	/**
	 * 更新流程图定义
	 *
	 * @param define
	 *            流程图定义
	 * @param data
	 *            配置参数数据
	 * @param id
	 *            Element元素 ID(节点/连线)
	 */
	protected void updateFlowDefine(Map<String, Object> define, Map<String, Object> data, Object id) {
		// Nodes are searched first and links second, so an id present in both resolves to the
		// node; an id in neither throws.
		Map<String, Object> node = Util.findNode(define, id);
		if (node != null) {
			mergeElementDefine(node, data);
		} else {
			Map<String, Object> link = Util.findLink(define, id);
			if (link == null) {
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("流程元素(%s)不存在。", "BlockEditFormPlugin_8",
								"isc-iscb-platform-formplugin", new Object[0]), id));
			}
			mergeElementDefine(link, data);
		}
	}

	/**
	 * 合并流程图定义
	 *
	 * @param element
	 *            Element元素定义
	 * @param data
	 *            配置参数数据
	 */
	private void mergeElementDefine(Map<String, Object> element, Map<String, Object> data) {
		// Shallow merge: keys in data overwrite, keys missing from data are kept, and a nested map
		// such as "coordinate" is replaced whole.
		for (Map.Entry<String, Object> e : data.entrySet()) {
			element.put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// In read-only mode, and when the sub-page closed without returning data, the control is
		// only told to close its editor.
		if (!this.isEditable()) {
			returnDataToCustomControl(CMD_CLOSE_EDITOR, null);
			return;
		}
		Map<String, Object> data = (Map<String, Object>) e.getReturnData();
		if (data != null) {
			data.remove("flow");
			data.remove("editable");
			data.remove("released_id");
			Object id = data.get("id");
			Map<String, Object> define = Util.getDefineFromCache(this);
			updateFlowDefine(define, data, id);
			Util.saveDefineToCache(this, define);
			// The merged values are sent back with numbers turned into strings, leaving
			// coordinates numeric.
			returnDataToCustomControl(CMD_UPDATE_CELL, convertNumbersToStringRecursively(data));
		} else {
			returnDataToCustomControl(CMD_CLOSE_EDITOR, null);
		}
	}

	/**
	 * 默认流程图。
	 *
	 * @return 流程图JSON定义。
	 */
	private static String getDefaultDiagram() {
		return String.format(
				"({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"%1$s\",\"type\":\"SubFlowStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"%2$s\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})",
				ResManager.loadKDString("开始", "BlockEditFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
				ResManager.loadKDString("结束", "BlockEditFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
	}

	/**
	 * 向流程图编辑控件返回数据
	 *
	 * @param cmd
	 *            返回指令名称
	 * @param info
	 *            返回参数
	 */
	private void returnDataToCustomControl(String cmd, Object info) {
		// The random uuid gives each payload sent to the "editor" control a distinct value.
		Map<String, Object> data = new HashMap<>(3);
		data.put("cmd", cmd);
		data.put("uuid", UUID.randomUUID().toString());
		data.put("info", info);
		((CustomControl) getControl("editor")).setData(data);
	}

	/**
	 * 将数值递归转换为字符串，坐标属性保持不变。
	 */
	public static Map<String, Object> convertNumbersToStringRecursively(Map<String, Object> originalMap) {
		// Builds a new HashMap, so key order is not kept; for example
		// {"id":7,"coordinate":{"x":120},"p":{"n":1.5}} becomes
		// {"id":"7","coordinate":{"x":120},"p":{"n":"1.5"}}. List values are copied without
		// conversion.
		Map<String, Object> result = new HashMap<>();

		for (Map.Entry<String, Object> entry : originalMap.entrySet()) {
			Object value = entry.getValue();
			// 判断流程元素坐标的key值
			if ("coordinate".equals(entry.getKey())) {
				result.put(entry.getKey(), value);
			} else if (value instanceof Number) {
				result.put(entry.getKey(), value.toString());
			} else if (value instanceof Map) {
				// Recursive call for nested objects
				result.put(entry.getKey(), convertNumbersToStringRecursively((Map<String, Object>) value));
			} else {
				result.put(entry.getKey(), value);
			}
		}
		return result;
	}
}
