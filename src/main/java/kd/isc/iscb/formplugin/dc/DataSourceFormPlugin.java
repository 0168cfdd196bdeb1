/*
 * Drives the data-source edit form: it keeps the connection-type field in step with the chosen
 * system connection, validates a save, and guards against switching a saved record away from its
 * original connection. The id of the connection the record was loaded or last saved with is kept
 * in the page cache under original_dblink_id. afterBindData and afterDoOperation write that id,
 * while propertyChanged and checkUndeployNecessity compare the current choice against it. If a
 * save would leave a connection of a sensitive type that has remote event bindings, or if those
 * bindings cannot be read, the save is cancelled and a confirm dialog opens. confirmCallBack then
 * either opens an undeploy form, or sets a skip flag and runs save again.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3EventUtils;
import kd.isc.iscb.util.dt.D;

/**
 * 数据源表单插件
 */
public class DataSourceFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener {
	private static final String NAME = "name";
	private static final String CONNECTION_TYPE = "connection_type";
	private static final String NUMBER = "number";
	private static final String DATABASE_TYPE = "database_type";
	private static final String ISC_DATABASE_LINK = "isc_database_link";
	private static final String DB_LINK = "dblink";

	//切换连接前需检查远端事件绑定的连接类型
	private static final Set<String> SENSITIVE_TYPES = new HashSet<String>
	        (Arrays.asList("eas", "ierp", "k3cloud_sdk"));

	// 增加系统连接 F7 选择器监听
	@Override
	public void registerListener(EventObject e) {
		// Both listeners go on the dblink basedata field, and this plugin itself receives the
		// afterF7Select callback.
		BasedataEdit dbLink = this.getControl(DB_LINK);
		IFormView view = this.getView();

		// 点开直接打开视图页面
		dbLink.addBeforeF7ViewDetailListener(evt -> {
			// The default detail view is cancelled and replaced by a modal, read-only form whose
			// form id DatabaseType.getForm picks from the linked record's database_type, so each
			// connection type opens in its own form.
			evt.setCancel(true);
			BillShowParameter param = new BillShowParameter();
			DynamicObject ds = BusinessDataServiceHelper.loadSingle(evt.getPkId(), ISC_DATABASE_LINK, DATABASE_TYPE);
			param.setFormId(DatabaseType.getForm(ds.getString(DATABASE_TYPE)));
			param.setPkId(evt.getPkId());
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.VIEW);
			view.showForm(param);
		});

		dbLink.addAfterF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Custom params that carry a dblink prefill the new record's link, number, name and
		// connection type, and setConnectionType fills the type combo to match.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

		Object dblink = params.get(DB_LINK);
		if (dblink != null) {
			this.getModel().setValue(DB_LINK, dblink);
			this.getModel().setValue(NUMBER, params.get(NUMBER));
			this.getModel().setValue(NAME, params.get(NAME));
			String cnType = D.s(params.get(CONNECTION_TYPE));
			this.getModel().setValue(CONNECTION_TYPE, cnType);
			this.setConnectionType(cnType);

			// isv is copied only when the params contain it.
			if (D.s(params.get("isv")) != null) {
				this.getModel().setValue("isv", params.get("isv"));
			}
		}

		// The link is read from the data entity, so prefilled and loaded records are both covered;
		// its id becomes the baseline that later switches are compared with. A zero id leaves the
		// cache unset, and checkUndeployNecessity and propertyChanged then see no original link.
		DynamicObject dblinkByDB = this.getModel().getDataEntity(true).getDynamicObject(DB_LINK);
		if(dblinkByDB != null) {
		    //存入原连接DB
		    long dblink_id = D.l(dblinkByDB.get("id"));
            if(dblink_id != 0){
                this.getPageCache().put("original_dblink_id", D.s(dblink_id));
            }
		}
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // Save checks run in this order: a link must be selected, a missing connection type is
        // derived from the link, number and name must both be filled, they may not clash with
        // another data source, and last the undeploy check runs unless the user already chose to
        // skip it.
        if(args.getSource() instanceof Save){
            //以连接配置为准
            String type = D.s(getModel().getValue(CONNECTION_TYPE));
            long id = D.l(this.getModel().getValue("id"));
            long dblink = D.l(this.getModel().getValue("dblink_id"));

            if(dblink == 0){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择系统连接。","DataSourceFormPlugin_0", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
                return;
            }

            if(type == null) {
                //通过连接反查连接类型
                this.getModel().setValue(CONNECTION_TYPE, this.getConnectionTypeById(dblink));
            }

            String name = D.s(this.getModel().getValue(NAME));
            String number = D.s(this.getModel().getValue(NUMBER));
            if(name == null || number == null){
                this.getView().showTipNotification(
                        ResManager.loadKDString("编码与名称不能为空，请填写。","DataSourceFormPlugin_1", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
                return;
            }

            // Looks for another data source with the same name or the same number, and the id !=
            // current id term keeps the record from matching itself. Example: saving record 5
            // named A while record 7 is also named A finds record 7, so the save is cancelled.
            QFilter qFilter = new QFilter(NAME, "=", name).or(new QFilter(NUMBER, "=",number));
            QFilter[] filters = new QFilter[]{qFilter.and(new QFilter("id", "!=", id))};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_data_source", "id", filters);
            if(dynamicObject != null){
                this.getView().showTipNotification(
                        ResManager.loadKDString("已存在相同名称或编码的数据源。","DataSourceFormPlugin_2", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
                return;
            }

            // The flag is written only by confirmCallBack after the user accepts saving despite a
            // failed remote lookup, and afterDoOperation removes it after a successful save that
            // has a link.
            Boolean skipValidation_4_EvtBnd = D.x(getPageCache().get("skipValidation_4_EvtBnd"));
            if(!skipValidation_4_EvtBnd){
                checkUndeployNecessity(args,dblink);
            }

        }
    }

    // region check necessity of removing associated remote events
    private void checkUndeployNecessity(BeforeDoOperationEventArgs args, long dblink){
        // Returns without cancelling when there is nothing to compare: the record has no id, or no
        // original link is cached.
        long id = D.l(this.getModel().getValue("id"));
        IPageCache pageCache = this.getPageCache();
        long originalDblinkId = D.l(pageCache.get("original_dblink_id"));

        if(id == 0 || originalDblinkId == 0){//原连接为空，跳过
            //首次新增无需判断
            return;
        }

        DynamicObject oldLink;
        try{
            // If the original link's config cannot be loaded, the save is cancelled and the error
            // details are shown.
            oldLink = ConnectionConfig.getConfig(originalDblinkId);
        } catch (Exception ex) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("保存失败，请在下方弹框查看报错详情。","DataSourceFormPlugin_20", "isc-iscb-platform-formplugin"));
            FormOpener.showErrorMessage(this.getView(), ex);

            args.setCancel(true);
            return;
        }
        //同一个就跳过
        String oldLinkType = D.s(oldLink.get(DATABASE_TYPE));
        String oldLinkName = D.s(oldLink.getString("name"));
        // Only a real switch away from a link whose type is in SENSITIVE_TYPES is checked; keeping
        // the same link, or leaving a link of another type, saves normally.
        if(originalDblinkId != dblink && SENSITIVE_TYPES.contains(oldLinkType)){//切换了原连接且原连接类型需检查远端事件绑定
            // pushResLicense is paired with popResLicense in the finally block, so the pushed
            // state is undone on every path out of the try, including the early return.
            ConnectionManager.pushResLicense(true);
            try (ConnectionWrapper cn = ConnectionManager.getConnection(originalDblinkId)) {
                // Factories without remote deploy skip the check. A failed connection test returns
                // without cancelling, so an unreachable remote system does not block the save.
                if (cn.getFactory().supportsRemoteDeploy()) {//支持远程部署时先测试连接
                    try {
                        cn.getFactory().test(cn);
                    } catch (Exception e) {
                        //测试连接失败时跳过检查
                        return;
                    }

                    // Any positive count, even one binding, cancels the save and asks whether to
                    // undeploy first; the answer reaches confirmCallBack under the id do_undeploy.
                    long count = getEvtBndCount(oldLink, oldLinkType, cn);

                    if(count > 0){
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("do_undeploy", this);
                        String msg = String.format(
                                ResManager.loadKDString("原连接配置：" +
                                                " “%1$s” " +
                                                "的连接类型：" +
                                                " “%2$s” " +
                                                "支持远程部署且远端连接系统已存在事件绑定。在切换连接配置前，必须先对原连接配置进行反部署操作。" +
                                                "请确认是否继续？",
                                        "DataSourceFormPlugin_11", "isc-iscb-platform-formplugin"
                                ),oldLinkName,oldLinkType
                        );

                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
                        args.setCancel(true);
                    }

                }
            } catch (Exception ex) {//获取连接或事件绑定信息失败时，由用户确认是否直接切换并保存
                // Reached when getting the connection or counting the bindings throws. The save is
                // cancelled, the error text is shown as detail, and the Yes button is relabelled
                // so the user can force the switch; that answer reaches confirmCallBack under
                // skipValidation_4_EvtBnd.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString(
                                "直接切换并保存","DataSourceFormPlugin_13", "isc-iscb-platform-formplugin"));
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString(
                                "取消","DataSourceFormPlugin_14", "isc-iscb-platform-formplugin"));

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("skipValidation_4_EvtBnd", this);
                String msg = String.format(
                        ResManager.loadKDString("获取原系统连接的远端事件绑定信息失败，由于远端可能已存在注册/事件绑定信息，建议先至连接配置列表，反部署原连接配置后再切换。" +
                                        "请确认是否直接切换并保存？",
                                "DataSourceFormPlugin_12", "isc-iscb-platform-formplugin"
                        ),oldLinkName
                );
                this.getView().showConfirm(
                        msg,
                        ShowStackTraceUtil.getErrorMsg(ex),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                args.setCancel(true);
            } finally {
                ConnectionManager.popResLicense();
            }
        }


    }

    /**
     * Counts remote event bindings for the old link. The K3 Cloud Web API path counts the rows
     * that queryEventBnd returns for the arguments 0 and 10. Other factories count rows of a
     * binding query filtered by hub and wrapped by cn.topSQL with 10. The caller only tests for a
     * count above zero, so a single binding is enough.
     */
    private long getEvtBndCount(DynamicObject oldLink,String oldType,ConnectionWrapper cn){
        long count = 0;
        if(cn.getFactory() instanceof K3CloudWebApiFactory){
            List<List<String>> list = K3EventUtils.queryEventBnd(cn, 0, 10);
            if(!list.isEmpty()){
                count = list.size();
            }
        }
        else{
            String iscHub = ConnectorUtil.getIscHub(oldLink);
            List<Object> values = new ArrayList<>(1);
            List<Integer> types = new ArrayList<>(1);
            //当原连接是自身连接时，就特殊处理成self字符
            if("self".equals(oldType)){
                // A self-type link is matched by the literal {self} in fisc_hub instead of the hub
                // that getIscHub returned.
                iscHub = "{self}";
            }
            // The hub is bound as the single VARCHAR parameter of the query.
            values.add(iscHub);
            types.add(Types.VARCHAR);
            String sql = "select fid from T_ISCB_CON_EVT_BND  where fisc_hub = ?  order by fcreated_time desc ";
            String topSql = cn.topSQL(sql,10);
            count = cn.executeCount(topSql,values,types);
        }
        return  count;
    }
    //endregion

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();

        // This only warns and does not revert the change. Unsaved records and a cleared link are
        // skipped, and nothing is shown when no original is cached or the new link equals it.
        if(DB_LINK.equals(prop)){
            long id = D.l(this.getModel().getValue("id"));
            // Only the first entry of the change set is read.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newValue == null || id == 0){
                return;
            }
            IPageCache pageCache = this.getPageCache();
            //读取原连接DB
            long originalDblinkId = D.l(pageCache.get("original_dblink_id"));

            long newDblinkId = D.l(newValue.getPkValue());
            if(originalDblinkId != 0 && originalDblinkId != newDblinkId){
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前切换的连接配置与原选择不符，若切换连接配置，极易造成环境中的集成资源运行异常，请谨慎操作。",
                                "DataSourceFormPlugin_10", "isc-iscb-platform-formplugin"));
            }
        }

    }

    /**
	 * 联动系统类型
	 */
	private void setConnectionType(String databaseType) {
		// Looks up, from cache, the connection-type record whose number equals the given type;
		// when none matches, the combo is left unchanged.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type",
				"number,name", new QFilter[] { new QFilter(NUMBER, "=", databaseType) });
		if (dynamicObject == null) {
			return;
		}
		// The combo list is initialised from just this one record.
		DynamicObject[] types = new DynamicObject[] { dynamicObject };
		ComboEdit combo = getView().getControl(CONNECTION_TYPE);
		InitBindDataUtil.initComboList(types, combo, ConnectionFactory.class);
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		// A selection without a row is ignored. Otherwise the picked link's database_type becomes
		// the connection type and the combo is rebuilt, the same as afterBindData does for a
		// prefilled link.
		ListSelectedRow selectedRow = afterF7SelectEvent.getListSelectedRow();
		if (selectedRow == null) {
			return;
		}
		DynamicObject link = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), ISC_DATABASE_LINK,
				DATABASE_TYPE);
		String databaseType = D.s(link.getString(DATABASE_TYPE));
		this.getModel().setValue(CONNECTION_TYPE, databaseType);
		this.setConnectionType(databaseType);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The combo is rebuilt from the stored connection type before the data is bound.
		setConnectionType(D.s(getModel().getValue(CONNECTION_TYPE)));

		ResourceIsolateUtil.setSourceApp(this.getView(), this.getModel());

		// Preset records open in edit status with only the connection selectable; the identifying
		// and descriptive fields are locked.
		if(D.x(this.getModel().getValue("preset"))){
			this.getView().setStatus(OperationStatus.EDIT);
			this.getView().setEnable(Boolean.TRUE,"dblink");
			this.getView().setEnable(Boolean.FALSE,new String[]{CONNECTION_TYPE, NUMBER, NAME, "isv", "preset", "source_app", "remark"});
		}
	}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Yes on do_undeploy opens the undeploy form for the original link, chosen by that link's
        // connection type, with isFromChangeDblink set. The save stays cancelled, so the user must
        // save again.
        if ("do_undeploy".equals(evt.getCallBackId()) &&
                MessageBoxResult.Yes.equals(evt.getResult())) {

            Map<String, Object> params = new HashMap<>();
            long dblinkId = D.l(this.getPageCache().get("original_dblink_id"));
            params.put("id", dblinkId);
            params.put("isFromChangeDblink", true);
            String formNumber = DatabaseLinkListPlugin.getUnDeployFormNumberByConnType(dblinkId);
            FormOpener.showForm(
                    this,
                    formNumber,
                    ResManager.loadKDString("连接器反部署", "DatabaseLinkListPlugin_9", "isc-iscb-platform-formplugin"),
                    params, "undeploy_back"
            );
        } else if ("skipValidation_4_EvtBnd".equals(evt.getCallBackId()) &&
                MessageBoxResult.Yes.equals(evt.getResult())) {
            // The flag is set before save is invoked, so beforeDoOperation skips
            // checkUndeployNecessity on the rerun. No on either dialog does nothing, and the save
            // stays cancelled.
            this.getView().getPageCache().put("skipValidation_4_EvtBnd","true");
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After a successful save, the saved link becomes the new baseline and the skip flag is
        // dropped, so the next switch is checked again; a newly added record gets its first
        // baseline here.
        if ("save".equals(operateKey)
                && args.getOperationResult().isSuccess()){
            //可能是新增
            long dblink_id = D.l(this.getModel().getValue("dblink_id"));
            if(dblink_id != 0){
                this.getPageCache().put("original_dblink_id", D.s(dblink_id));
                this.getPageCache().remove("skipValidation_4_EvtBnd");
            }
        }

    }


    /**
     * 根据连接配置查询连接类型
     */
    private String getConnectionTypeById(long dblink) {
        // A zero id means no link and yields null; otherwise the link's database_type is returned,
        // the same value afterF7Select copies.
        if(dblink == 0L){
            return null;
        }
        DynamicObject  link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link", DATABASE_TYPE);
        return D.s(link.getString(DATABASE_TYPE));
    }

    private String getConnectionTypeName(String databaseType) {
	    // Returns the name of the connection-type record with the given number, or null when the
	    // type is null or no record matches.
	    if(databaseType == null){
	        return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_connection_type", "name",
                new QFilter[] { new QFilter(NUMBER, "=", databaseType) });
        return obj != null ? obj.getString("name") :null;
    }
}
