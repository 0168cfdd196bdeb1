/*
 * Hosts the property and configuration tabs of a service flow editor: a flow property tab and a
 * node-or-transition tab, each filled by showing a child form inside the tab container.
 * beforeBindData reads the SCENE, CELL and PROPERTY custom parameters to decide which tabs to show
 * and which child forms to open. afterDoOperation switches tabs or reopens the cell editor, and
 * closedCallBack handles a child form closing. State is shared through page caches: the parent
 * view's cache holds child page ids, the selected cell, the active tab and the auto-save trigger
 * page, while this view's cache holds the cell currently rendered.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Registers itself as the tab select listener of "tabap", so every tab change is written to the
 * parent's cache.
 */
public class ServiceFlowEditorV2InnerContainerPlugin extends AbstractFormPlugin implements Const, TabSelectListener {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Editable means the form was shown with EDIT status; otherwise child forms open in VIEW
		// status.
		boolean editable = isEditable();
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String scene = (String) params.get("SCENE");
		Map<String, Object> cellParams = (Map<String, Object>) params.get("CELL");
    	//记录打开的节点或转移标识，切换TAB时判断是否需要重新渲染节点或转移界面
		this.getView().getPageCache().put("flow_inner_open_cell_params",Json.toString(cellParams));
		Map<String, Object> propParams = (Map<String, Object>) params.get("PROPERTY");
		// In VIEW status, or with scene view_node_or_link, only the cell tab is shown; in EDIT
		// status with any other unlisted scene, no child form is opened.
		if (editable && !"view_node_or_link".equals(scene)) {
			// Property-only scene hides the node tab and records tab_property as active in the
			// parent.
			if ("view_property".equals(scene)) {
				this.getView().setVisible(false, "tab_node");
				insertFlowPropertyFormView(propParams);
				this.getView().getParentView().getPageCache().put("flow_inner_active_tab","tab_property");
			} else if ("view_prop_and_node".equals(scene)) {
				// The cell editor opens before the property form, and the node tab is then
				// retitled from the cell type.
				openFlowNodeOrEdgeFormView(cellParams);
				insertFlowPropertyFormView(propParams);
				TabPage tabNode = this.getView().getControl("tab_node");
				tabNode.setText(new LocaleString(getShowCellTabName(cellParams)));
				this.getView().getParentView().getPageCache().put("flow_inner_active_tab","tab_node");
			}
		} else {
			this.getView().setVisible(false, "tab_property");
			openFlowNodeOrEdgeFormView(cellParams);
			TabPage tabNode = this.getView().getControl("tab_node");
			tabNode.setText(new LocaleString(getShowCellTabName(cellParams)));
			this.getView().getParentView().getPageCache().put("flow_inner_active_tab","tab_node");
		}
	}

	@Override
    public void click(EventObject evt) {
        super.click(evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("view_node_or_link".equals(operateKey)) {
			this.getView().setVisible(true, "tab_node");
			Tab tabCtrl = this.getView().getControl("tabap");
			IFormView parentView = this.getView().getParentView();
			TabPage tabNode = this.getView().getControl("tab_node");
			// The parent stores which page triggered the auto save; a match with the open config
			// page means this operation follows an auto save.
			String autoSaveTriggerPage = parentView.getPageCache().get("flow_auto_save_trigger");
			String cellConfigPageId = parentView.getPageCache().get("flow_inner_node_or_link_config_page_id");
			Map<String, Object> innerCellCache = (Map<String, Object>) Json.toObject(this.getView().getPageCache().get("flow_inner_open_cell_params"));
			Map<String, Object> openCellCache = (Map<String, Object>) Json.toObject(parentView.getPageCache().get("flow_open_cell_params"));
			if (null != cellConfigPageId && cellConfigPageId.equals(autoSaveTriggerPage)) {
				parentView.getPageCache().put("flow_inner_node_or_link_config_page_id",null);
				// After an auto save the editor is reopened only when the parent's selected cell
				// differs by id from the rendered one; if both ids are equal the current editor is
				// kept.
				if (!openCellCache.get("id").equals(innerCellCache.get("id")))
				{
					openFlowNodeOrEdgeFormView(openCellCache);
					this.getView().getPageCache().put("flow_inner_open_cell_params",Json.toString(openCellCache));
				}
			} else {
				// Normal selection: retitle and activate the node tab before deciding whether to
				// render again.
				tabNode.setText(new LocaleString(getShowCellTabName(openCellCache)));
				tabCtrl.activeTab("tab_node");
				// Script-type editors keep their page, so selecting a cell leaves them as they
				// are.
				if (cellFormIsIncludesScriptForm())
				{
					return;//无需重新渲染节点或转移界面
				}
				openFlowNodeOrEdgeFormView(openCellCache);
				// The rendered cell is recorded so a later auto save can compare ids.
				this.getView().getPageCache().put("flow_inner_open_cell_params",Json.toString(openCellCache));
			}
		} else if ("view_property".equals(operateKey)) {
			Tab tabCtrl = this.getView().getControl("tabap");
			tabCtrl.activeTab("tab_property");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String subTabKey = tabSelectEvent.getTabKey();
		//记录当前活动的标签页
		this.getView().getParentView().getPageCache().put("flow_inner_active_tab",subTabKey);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		IFormView parentView = this.getView().getParentView();
		//节点或转移配置界面的pageId
		String cellConfigPageId = parentView.getPageCache().get("flow_inner_node_or_link_config_page_id");
		// Without a registered config page there is nothing to react to.
		if (null == cellConfigPageId)
		{
			return;
		}
		Map<String, Object> data = (Map<String, Object>) e.getReturnData();

		if (isEditable() && data != null) {
			// The auto_save_validate key marks a close that should save rather than leave: the
			// data goes to the parent cache, becomes the rendered cell, and the parent's auto_save
			// operation runs.
			if (null != data.get("auto_save_validate")) {
				//自动触发保存操作
				this.getView().getParentView().getPageCache().put("flow_auto_save_cell_params", Json.toString(data));
				//缓存当前界面配置值
				this.getView().getPageCache().put("flow_inner_open_cell_params",Json.toString(data));
				this.getView().getParentView().invokeOperation("auto_save");
				//刷新父页面
				this.getView().sendFormAction(this.getView().getParentView());
				// For non-script editors the config page id is cleared, so the next
				// view_node_or_link takes the normal branch and reopens the editor; script editors
				// keep the id so it can match the auto-save trigger.
				if (!cellFormIsIncludesScriptForm())
				{
					this.getView().getParentView().getPageCache().put("flow_inner_node_or_link_config_page_id",null);
				}
			} else {
				// A normal close returns data to the parent, closes this page, and clears every
				// cache key tied to the inner pages.
				this.getView().returnDataToParent(data);
				this.getView().close();
				this.getView().getParentView().getPageCache().put("flow_inner_property_page_id",null);
				this.getView().getParentView().getPageCache().put("flow_inner_node_or_link_config_page_id",null);
				this.getView().getParentView().getPageCache().put("flow_inner_container_page_id",null);
				this.getView().getParentView().getPageCache().put("flow_open_cell_params",null);
				this.getView().getPageCache().put("flow_inner_open_cell_params",null);
				this.getView().setVisible(false, "tab_node");
			}
		} else {
			// In VIEW status, or with no returned data, the caches are cleared and the page closes
			// without returning data.
			this.getView().getParentView().getPageCache().put("flow_inner_property_page_id",null);
			this.getView().getParentView().getPageCache().put("flow_inner_node_or_link_config_page_id",null);
          	this.getView().getParentView().getPageCache().put("flow_inner_container_page_id",null);
			this.getView().getParentView().getPageCache().put("flow_open_cell_params",null);
			this.getView().getPageCache().put("flow_inner_open_cell_params",null);
          	this.getView().close();
		}
	}

	private boolean isEditable()
	{
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

	/**
	 * 判断当前节点或转移配置界面是否包含脚本界面
	 * @return 是否包含脚本界面
	 */
	private boolean cellFormIsIncludesScriptForm()
    {
		// Checks the page recorded in the parent cache; a true result needs EDIT status and a live
		// child view.
		IFormView parentView = this.getView().getParentView();
		String cellConfigPageId = parentView.getPageCache().get("flow_inner_node_or_link_config_page_id");
		if (isEditable() && null != cellConfigPageId) {
			IFormView subView = this.getView().getView(cellConfigPageId);
			if (null != subView) {
				// These four v2 editor form ids are the ones that make this method return true.
				if ("isc_sf_nm_link_editorv2".equals(subView.getFormShowParameter().getFormId()) || "isc_sf_errorlink_editorv2".equals(subView.getFormShowParameter().getFormId())
						|| "isc_sf_scriptnodeeditorv2".equals(subView.getFormShowParameter().getFormId()) || "isc_sf_timer_waiting_v2".equals(subView.getFormShowParameter().getFormId())) {
					return true;
				}
			}
		}
		return false;
	}

	private String getShowCellTabName(Map<String, Object> cellParams)
	{
		// A type ending in "Transition" gets the transition caption; any other type gets the node
		// caption.
		return D.s(cellParams.get("type")).endsWith("Transition") ? ResManager.loadKDString("转移配置",
				"Util_16", "isc-iscb-platform-formplugin", new Object[0]) : ResManager.loadKDString("节点配置",
				"Util_17", "isc-iscb-platform-formplugin", new Object[0]);
	}

	/**
	 * 打开节点或边配置 FormView
	 */
	private String openFlowNodeOrEdgeFormView(Map<String, Object> params) {
		// The cell type decides both the category lookup and whether it is treated as a transition
		// or a node.
		String type = (String) params.get("type");
		String event = (String) params.get("event");
		if (type.endsWith("Transition")) {
			String editor = TransitionCategory.valueOf(type).getEditorForm();
			// Editor form ids from the category are replaced by their v2 forms where one is listed
			// here; other ids are used unchanged.
			if ("isc_sf_normal_link_editor".equals(editor))
				editor = "isc_sf_nm_link_editorv2";
			else if ("isc_sf_error_link_editor".equals(editor))
				editor = "isc_sf_errorlink_editorv2";
			return insertFlowNodeOrEdgeFormView(editor, ResManager.loadKDString("转移配置", "Util_16",  "isc-iscb-platform-formplugin", new Object[0]), params, event);
		}
		// Types not ending in "Transition" are looked up as node categories.
		String editor = NodeCategory.valueOf(type).getEditorForm();
		if ("isc_sf_script_node_editor".equals(editor))
			editor = "isc_sf_scriptnodeeditorv2";
		else if ("isc_sf_timer_waiting".equals(editor))
			editor = "isc_sf_timer_waiting_v2";
		return insertFlowNodeOrEdgeFormView(editor, ResManager.loadKDString("节点配置", "Util_17",  "isc-iscb-platform-formplugin", new Object[0]), params, event);
	}

	/**
	 * 打开服务流属性配置
	 */
	private String insertFlowPropertyFormView(Map<String, Object> params) {
		// The MUTEX_OBJ_ID value is used both as the bill primary key and, as a string, as a
		// custom parameter.
		Object id = params.get("MUTEX_OBJ_ID");
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_service_flow");
		param.setPkId(id);
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
		param.setCustomParam("FLOW_INNER_VIEW", true);
		param.setStatus(isEditable()?OperationStatus.EDIT:OperationStatus.VIEW);
		param.setShowTitle(false);
		param.setParentPageId(this.getView().getPageId());
		// Shown inside the tab_property container rather than as a separate window.
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("tab_property");
		param.setCloseCallBack(new CloseCallBack(this, "open_editor"));
		this.getView().showForm(param);
		// The parent keeps the property page id; closedCallBack clears it when this container
		// closes.
		this.getView().getParentView().getPageCache().put("flow_inner_property_page_id",param.getPageId());
		return param.getPageId();
	}

	private String insertFlowNodeOrEdgeFormView(String entity, String caption, Map<String, Object> params, String callback) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(entity);
		param.setStatus(isEditable()?OperationStatus.EDIT:OperationStatus.VIEW);
		param.setShowTitle(false);
		param.setShowClose(false);
		// The flag is removed from the caller's map before it becomes the new editor's parameters,
		// so the editor does not start with the key that closedCallBack reads as an auto-save
		// request.
		params.remove("auto_save_validate");
		param.setCustomParams(params);
		param.setCaption(caption);
		// Closing the child editor calls back into closedCallBack of this plugin.
		param.setCloseCallBack(new CloseCallBack(this, "open_editor"));
		param.setParentPageId(this.getView().getPageId());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("tab_node");
		this.getView().showForm(param);
		// Stored so closedCallBack, afterDoOperation and cellFormIsIncludesScriptForm can find the
		// open editor.
		this.getView().getParentView().getPageCache().put("flow_inner_node_or_link_config_page_id",param.getPageId());
		return param.getPageId();
	}
}
