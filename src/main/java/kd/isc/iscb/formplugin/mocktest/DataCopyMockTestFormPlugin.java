/*
 * Runs a data-copy schema step by step on a three-tab debug form: it reads one source record,
 * applies the reader script, maps it to target data, and finally writes that target data. The
 * schema is kept in the page cache under dc_schema as a JSON map, loaded in afterBindData. Each
 * click rebuilds a DynamicObject from that cache, copies the matching form entries and scripts
 * into it, and re-caches it. Each step then builds a DataCopyParam, pushes the resource license,
 * runs, and in finally disposes the objects and pops the license. Dynamic filter parameters come
 * from a child input form, and reading resumes in closedCallBack. Writing and re-saving run only
 * after a Yes in confirmCallBack.
 */
package kd.isc.iscb.formplugin.mocktest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.file.CommonPluginUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.script.Script;

/**
 * Handles button clicks itself and also acts as tab and wizard listener, but its tabSelected and
 * update handlers do nothing.
 */
public class DataCopyMockTestFormPlugin extends AbstractFormPlugin implements TabSelectListener, WizardStepsListener, MockTestConst {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //获取原始来源数据按钮（随机量、选定）、转换来源数据、转换映射数据、写入目标数据
        addClickListeners(new String[]{"get_src_data_rnd","get_src_data_selected","trans_src","do_trans_mapping","write_tar"});
        //配置预览、按钮监听
        addClickListeners(new String[]{"btnnext_step_1"});
        //来源数据预览
        addClickListeners(new String[]{"btnnext_step_2","btnprev_step_2"});
        //写入目标数据前的转换映射预览
        addClickListeners(new String[]{"btnprev_step_3"});
        // 反写数据按钮
        addClickListeners("resave_output","resave_input","resave_trans");

        Tab tab = this.getView().getControl("tab_mocktest");
        tab.addTabSelectListener(this);

        Wizard wizardap = (Wizard) this.getControl("wizardap");
        wizardap.addWizardStepsListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The schema is loaded from the database only here and in closedCallBack; every other step
        // starts from the cached copy, so it keeps edits made by earlier steps.
        long schemaId = D.l(this.getModel().getValue("id"));
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_data_copy");
        getPageCache().putBigObject("dc_schema", Json.toString(DynamicObjectUtil.object2Map(schema)));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }


    @Override
    public void click(EventObject evt) {
        Object src = evt.getSource();
        if (src instanceof Button) {
            try {
                String key = ((Button) src).getKey();
                // The schema is rebuilt from the cache on every click, so changes a step makes
                // survive only if that step puts the schema back into the cache.
                DynamicObject schema = DynamicObjectUtil.map2Object("isc_data_copy", (Map) Json.toObject(getPageCache().getBigObject("dc_schema")));

                if ("get_src_data_rnd".equals(key) || "get_src_data_selected".equals(key)) {
                    //1、校验条件过滤必填字段
                    DynamicObjectCollection filterEntries = this.getModel().getEntryEntity("filter_entries");
                    // A row with a filter column but no compare method stops the read with a tip.
                    // A row whose column is null passes, so blank rows are allowed.
                    for (DynamicObject filterEntry : filterEntries) {
                        String filter_column = D.s(filterEntry.get("filter_column"));
                        String filter_compare = D.s(filterEntry.get("filter_compare"));
                        if (filter_column != null && filter_compare == null) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("条件字段：%s 未填写【比较方式】。", "DataCopyMockTestFormPlugin_12", "isc-iscb-platform-formplugin"), filter_column));
                            return;
                        }
                    }
                    //2、校验完成后判断获取原始数据前是否存在动态参数
                    if (CommonPluginUtil.checkFilterEntries(this.getView(), this.getModel())) return;
                    DynamicObjectCollection colParams = this.getModel().getDataEntity(true).getDynamicObjectCollection("param_entries");
                    //3、是否包含动态参数，包含的话，弹出动态参数输入界面，输入动态参数【必须先过滤条件校验完成后才进行动态参数输入】
                    if (D.x(this.getModel().getValue("contains_dynamic_filter")) && !colParams.isEmpty()) {
                        openMockFormForInput(key, colParams);
                        return;
                    }
                    //4、点击来源数据按钮
                    getOriginalDataBySrc(key, schema, null);

                } else if ("trans_src".equals(key)) {
                    //转换来源数据
                    doTransSrcData(schema);
                } else if ("btnnext_step_1".equals(key)) {
                    // For example, on tab_read with src_trans_data empty the tip is shown; with
                    // text present the tab switches to tab_trans.
                    clickNextBtn("src_trans_data", "tab_read",
                            ResManager.loadKDString("当前页面【处理后数据】为空，不支持【下一步】操作，请先进行获取原始数据。", "DataCopyMockTestFormPlugin_1", "isc-iscb-platform-formplugin"),
                            "tab_trans");
                } else if ("btnnext_step_2".equals(key)) {
                    clickNextBtn("tar_data", "tab_trans",
                            ResManager.loadKDString("当前页面转换的【目标数据】为空，不支持【下一步】操作，请先进行转换处理。", "DataCopyMockTestFormPlugin_2", "isc-iscb-platform-formplugin"),
                            "tab_write");
                } else if ("btnprev_step_2".equals(key)) {
                    clickPrevBtn("tab_read");
                } else if ("btnprev_step_3".equals(key)) {
                    clickPrevBtn("tab_trans");
                } else if ("do_trans_mapping".equals(key)) {
                    //转换映射数据
                    doTransMapping(schema);
                }  else if ("write_tar".equals(key)) {
                    //写入目标数据，确认后执行 dataLoadTarData
                    CodeEdit tarOriginalDataCodeEdit = this.getView().getControl("tar_original_data");
                    // The write itself does not happen here. It runs in confirmCallBack under
                    // callback id data_load, and only if the user answers Yes.
                    String tarStr = D.s(tarOriginalDataCodeEdit.getText());
                    if (tarStr != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_load", this);
                        this.getView().showConfirm(ResManager.loadKDString("该操作会将当前调试页面【转换后的目标数据】执行所配置目标数据处理逻辑，由于可能涉及落库操作，请谨慎操作，是否继续执行？", "DataCopyMockTestFormPlugin_4", "isc-iscb-platform-formplugin"),
                                MessageBoxOptions.YesNo, confirmCallBacks);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("执行加载前，请先获取原始目标数据。", "DataCopyMockTestFormPlugin_3", "isc-iscb-platform-formplugin"));
                    }

                    return;
                }else if ("resave_input".equals(key) || "resave_trans".equals(key)  || "resave_output".equals(key) ) {
                    //将调试页面内容反写到原方案
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("re_save", this);
                    this.getView().showConfirm(ResManager.loadKDString("该操作会将当前调试页面内容全部反写到原方案进行内容覆盖，请确定是否继续执行？", "DataCopyMockTestFormPlugin_11", "isc-iscb-platform-formplugin"),
                            MessageBoxOptions.YesNo, confirmCallBacks);
                }
            } catch (Exception e) {
                // An exception from any step, including cache parsing and the filter checks, is
                // reported as an error message instead of escaping the click.
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    public void clickPrevBtn(String prevTabKey) {
        Tab tab = this.getView().getControl("tab_mocktest");
        tab.activeTab(prevTabKey);
    }

    /**
     * Blocks only when the editor is empty and the current tab is checkTabKey. From any other tab
     * the next tab is activated even if the editor is empty.
     */
    public void clickNextBtn(String codeEditKey, String checkTabKey, String tipMsg, String nextTabKey) {
        Tab tab = this.getView().getControl("tab_mocktest");
        String currentTab = tab.getCurrentTab();
        CodeEdit codeEdit = this.getView().getControl(codeEditKey);
        String text = D.s(codeEdit.getText());
        if (text == null && checkTabKey.equals(currentTab)) {
            this.getView().showTipNotification(tipMsg);
        } else {
            tab.activeTab(nextTabKey);
        }
    }



    /**
     * Builds a JSON template that maps each parameter name to a typed default value. LinkedHashMap
     * keeps the row order. If a name repeats, the later default replaces the earlier one but stays
     * at the first position.
     */
    public void openMockFormForInput(String key, DynamicObjectCollection colParams) {
        Map<String, Object> input = new LinkedHashMap<>();
        for (DynamicObject colParam : colParams) {
            String name = colParam.getString("params_name");
            input.put(name, getDefaultValue(D.s(colParam.get("params_data_type"))));
        }
        // WriteMapNullValue keeps parameters of unlisted types in the template with a null value
        // instead of dropping them. Tabs from pretty printing are replaced with four spaces.
        String param = JSON.toJSONString(input,SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
                .replaceAll("\t", "    ");
        Map<String, Object> params = new HashMap<>();
        params.put("dc_params", param);
        params.put("readType",key);
        // The getFilter action id links this form's close result back to closedCallBack.
        FormOpener.showForm(this,"isc_dc_mocktest_input",null,params,"getFilter");
    }

    /**
     * Only the four listed type names get a non-null default. A null type makes the String switch
     * throw NullPointerException, which click's handler reports.
     */
    private Object getDefaultValue(String type) {
        switch (type) {
            case "string":
                return "";
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "datetime":
                return "1970-01-01 00:00:00";
            default:
                return null;
        }
    }

    /**
     * Copies target_actions, the target script and tag, target_handler and proxy_user from the
     * form into the schema. It re-caches the schema and then writes the parsed tar_original_data
     * through DataCopyOutput.
     */
    public void dataLoadTarData(DynamicObject schema){
        CodeEdit tarOriginalDataCodeEdit = this.getView().getControl("tar_original_data");
        String tarStr = D.s(tarOriginalDataCodeEdit.getText());
        innerReloadEntries(schema,"target_actions");

        //保存目标数据脚本
        resetDcScript(schema,"target_script","target_script_tag");

        String targetHandler = D.s(this.getModel().getValue("target_handler"));
        schema.set("target_handler",targetHandler);
        String proxyUser = D.s(this.getModel().getValue("proxy_user"));
        schema.set("proxy_user",proxyUser);

        getPageCache().putBigObject("dc_schema", Json.toString(DynamicObjectUtil.object2Map(schema)));


        DataCopyParam param = getDataCopyParam(schema);
        // output starts as null so finally disposes it only when construction succeeded; param is
        // always disposed and the license pushed before try is always popped.
        DataCopyOutput output = null;
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try{
            output = new DataCopyOutput(param);
            // The editor text must parse to a JSON object; anything else fails the cast and lands
            // in the catch below.
            Map<String, Object> tar = (Map<String, Object>) Script.parseJson(tarStr);
            output.write(tar);

            CodeEdit tarDataloadResCodeEdit = this.getView().getControl("tar_dataload_res");
            // Shows the same map that was passed to write, so the result reflects any changes
            // write made to it.
            tarDataloadResCodeEdit.setText(Json2.toString(tar));
            this.getView().showSuccessNotification(ResManager.loadKDString("【转换后的目标数据】已成功执行加载逻辑，请查看数据详情。", "DataCopyMockTestFormPlugin_13", "isc-iscb-platform-formplugin"), 5000);

        }catch (Exception e){
            CodeEdit tarDataloadResCodeEdit = this.getView().getControl("tar_dataload_res");
            // Unlike the other steps, a failure here is shown as error text in the result editor
            // instead of a dialog.
            tarDataloadResCodeEdit.setText(ShowStackTraceUtil.getErrorMsg(e));
        }finally {
          if (null != output) {
            output.dispose();
          }
          param.dispose();
          ConnectionManager.popResLicense();
        }
    }


    /**
     * Requires src_data, which comes from the reader step, from a direct read, or from manual
     * input. Before mapping it syncs the enabled mapping rows and the mapping script into the
     * schema.
     */
    public void doTransMapping(DynamicObject schema) {
        CodeEdit srcDataCodeEdit = this.getView().getControl("src_data");
        String text = D.s(srcDataCodeEdit.getText());
        if (text != null){
            resetMappingEntries(schema);
            resetDcScript(schema,"mapping_script","mapping_script_tag");
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("执行转换处理前，请先获取原始数据或人工录入对应数据。", "DataCopyMockTestFormPlugin_5", "isc-iscb-platform-formplugin"), 5000);
            return;
        }
        DataCopyParam param = getDataCopyParam(schema);
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try {
            DataCopyMapping mapping = new DataCopyMapping(param);
            Map<String, Object> tar = new HashMap<>();
            // translateAll fills the new empty map from the parsed source record.
            mapping.translateAll((Map<String, Object>) Script.parseJson(text), tar);

            CodeEdit tarDataCodeEdit = this.getView().getControl("tar_data");
            tarDataCodeEdit.setText(Json2.toString(tar));

            CodeEdit tarOriginalDataCodeEdit = this.getView().getControl("tar_original_data");
            // The mapped result is also placed in tar_original_data, which is the text the write
            // step later parses.
            tarOriginalDataCodeEdit.setText(Json2.toString(tar));
            this.getView().showSuccessNotification(ResManager.loadKDString("当前源数据已根据当前字段映射配置及转换脚本成功转换为目标数据，请查看数据详情。", "DataCopyMockTestFormPlugin_6", "isc-iscb-platform-formplugin"), 5000);

        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(),e);
        }finally {
            param.dispose();
           ConnectionManager.popResLicense();
        }
    }


    //将界面上的脚本值保存到缓存的方案对象中
    public void resetDcScript(DynamicObject schema,String script_remark,String script_tag) {
        schema.set(script_remark,D.s(this.getModel().getValue(script_remark)));
        schema.set(script_tag,D.s(this.getModel().getValue(script_tag)));
        getPageCache().putBigObject("dc_schema", Json.toString(DynamicObjectUtil.object2Map(schema)));
    }

    public void resetMappingEntries(DynamicObject schema) {
        innerReloadEntries(schema,"mapping_entries");
        //将mapping_entries中已禁用的记录剔除
        DynamicObjectCollection mapping_entries = schema.getDynamicObjectCollection("mapping_entries");
        // Disabled rows are removed only from the cached schema; the form's own mapping rows stay
        // as they are.
        mapping_entries.removeIf(entry -> D.x(entry.get("disable_key")));
        getPageCache().putBigObject("dc_schema",Json.toString(DynamicObjectUtil.object2Map(schema)));
    }


    /**
     * Runs the reader script over the raw record in src_original_data and shows the result in both
     * src_trans_data and src_data, which feeds the mapping step.
     */
    public void doTransSrcData(DynamicObject schema) {
        CodeEdit srcOriginalCodeEdit = this.getView().getControl("src_original_data");
        String text = D.s(srcOriginalCodeEdit.getText());
        if (text == null){
            this.getView().showTipNotification(ResManager.loadKDString("执行处理前，请先获取原始数据。", "DataCopyMockTestFormPlugin_7", "isc-iscb-platform-formplugin"), 5000);
            return;
        }
        resetDcScript(schema,"reader_script","reader_script_tag");
        DataCopyParam param = getDataCopyParam(schema);
        DataCopyInput input = null;
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try {
            input = new DataCopyInput(param, null);

            Map<String, Object> srcData = (Map<String, Object>) Script.parseJson(text);
            // The result shown below is the same map after decorate, so the shown output depends
            // on decorate changing srcData in place.
            input.decorate(srcData);

            CodeEdit srcRetrieveCodeEdit = this.getView().getControl("src_trans_data");
            srcRetrieveCodeEdit.setText(Json2.toString(srcData));

            CodeEdit srcDataCodeEdit = this.getView().getControl("src_data");
            srcDataCodeEdit.setText(Json2.toString(srcData));
            this.getView().showSuccessNotification(ResManager.loadKDString("原始来源数据根据【来源数据处理脚本】转换成功，请查看数据详情。", "DataCopyMockTestFormPlugin_8", "isc-iscb-platform-formplugin"), 5000);

        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(),e);
        }finally {
            if (null != input) {
                input.dispose();
            }
            param.dispose();
           ConnectionManager.popResLicense();
        }
    }

    /**
     * Uses the cached filterParams only when the schema has parameter rows and a value was cached.
     * That value is stored by closedCallBack and removed in beforeClosed.
     */
    public DataCopyParam getDataCopyParam(DynamicObject schema) {
        DynamicObjectCollection paramEntries = schema.getDynamicObjectCollection("param_entries");
        String filters = D.s(getPageCache().get("filterParams"));
        DataCopyParam param = null;
        if (!paramEntries.isEmpty() && filters != null) {
            Map<String, Object> filterParams = (Map<String, Object>) Script.parseJson(filters);
            param = new DataCopyParam(schema, filterParams);
        } else {
            param = new DataCopyParam(schema);
        }
        return param;
    }

    /**
     * Syncs the form settings into the schema, opens the input, and shows one record. reader.read
     * is called once, so only the first record appears even if more match.
     */
    public void getOriginalDataBySrc(String readType,DynamicObject schema,Map<String, Object> filterParams){
        CodeEdit srcOriginalCodeEdit = this.getView().getControl("src_original_data");

        //根据按钮刷新部分属性
        reloadRetrieveProps(readType,schema);

        DataCopyParam param;
        if(filterParams == null){
            param = new DataCopyParam(schema);
        }else {
            param = new DataCopyParam(schema,filterParams);
        }
        DataCopyInput input = null;
        // Pushed before try and popped in finally, so the license scope always closes even when
        // preparing or reading fails.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try {
            input = new DataCopyInput(param, null);
            input.prepare();
            ObjectReader<? extends Map<String, Object>> reader = input.getReader();
            Map<String, Object> read = reader.read();

            showTabForRead(srcOriginalCodeEdit,read,param);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(),e);
        }finally {
            if (null != input) {
                input.dispose();
            }

            param.dispose();

           ConnectionManager.popResLicense();
        }
    }

    /**
     * Any new read invalidates later steps, so the three target editors are cleared at the end
     * whether or not a record was found.
     */
    public void showTabForRead(CodeEdit srcOriginalCodeEdit, Map<String, Object> read, DataCopyParam param) {
        if (read != null) {
            srcOriginalCodeEdit.setText(Json2.toString(read));
            this.getView().showSuccessNotification(ResManager.loadKDString("原始数据获取成功，请查看数据详情。", "DataCopyMockTestFormPlugin_9", "isc-iscb-platform-formplugin"), 5000);
            //存在来源数据处理脚本或来源分录表时，清空处理后数据，否则直接使用原始数据
            if (D.s(this.getModel().getValue("reader_script_tag")) != null && D.s(this.getModel().getValue("reader_script")) != null
                    || param.hasSourceEntryTables()
            ) {
                CodeEdit srcRetrieveCodeEdit = this.getView().getControl("src_trans_data");
                srcRetrieveCodeEdit.setText("");
            } else {
                CodeEdit srcRetrieveCodeEdit = this.getView().getControl("src_trans_data");
                // With no reader script and no source entry tables, the raw record is used
                // unchanged as both the processed data and the mapping input.
                srcRetrieveCodeEdit.setText(Json2.toString(read));

                CodeEdit srcDataCodeEdit = this.getView().getControl("src_data");
                srcDataCodeEdit.setText(Json2.toString(read));
            }
        } else {
            // A null read means no row matched the filters, so the raw editor is emptied and a
            // zero-row tip is shown.
            srcOriginalCodeEdit.setText("");
            this.getView().showTipNotification(ResManager.loadKDString("根据当前过滤条件取到的数据行数为：0，请到源系统中确认是否有满足当前过滤条件的数据。", "DataCopyMockTestFormPlugin_10", "isc-iscb-platform-formplugin"), 5000);

        }

        CodeEdit tarDataCodeEdit = this.getView().getControl("tar_data");
        tarDataCodeEdit.setText("");

        CodeEdit tarBeforeCodeEdit = this.getView().getControl("tar_original_data");
        tarBeforeCodeEdit.setText("");
        CodeEdit tarResCodeEdit = this.getView().getControl("tar_dataload_res");
        tarResCodeEdit.setText("");
    }

    /**
     * Before each read it syncs parameter rows, the retrieve script and tag, and the enabled
     * mapping rows into the schema.
     */
    public void reloadRetrieveProps(String readType,DynamicObject schema) {
        innerReloadEntries(schema,"param_entries");
        //同步界面上的取数脚本
        resetDcScript(schema,"src_retrieve_script","src_retrieve_script_tag");
        resetMappingEntries(schema);
        // Only get_src_data_selected copies the form's filter rows. Any other read type empties
        // filter_entries, so the read runs unfiltered.
        if ("get_src_data_selected".equals(readType)) {
            innerReloadEntries(schema,"filter_entries");
        }else {
            DynamicObjectCollection items = schema.getDynamicObjectCollection("filter_entries");
            items.clear();
        }
        getPageCache().putBigObject("dc_schema",Json.toString(DynamicObjectUtil.object2Map(schema)));
    }

    /**
     * Replaces the whole schema collection with the form's rows. Values are copied property by
     * property, using the names in the schema entry type, so form fields that type lacks are
     * dropped. An empty form collection leaves the schema entry empty.
     */
    public void innerReloadEntries(DynamicObject schema,String entryName)  {
        //用界面上的分录数据覆盖方案中的同名分录
        DynamicObjectCollection orignalEntries = schema.getDynamicObjectCollection(entryName);
        DynamicObjectCollection newEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        DataEntityPropertyCollection properties = orignalEntries.getDynamicObjectType().getProperties();
        orignalEntries.clear();
        for (DynamicObject newParamEntry : newEntries) {
            DynamicObject item = orignalEntries.addNew();
            for (IDataEntityProperty property : properties) {
                item.set(property.getName(),newParamEntry.get(property.getName()));
            }
        }
        getPageCache().putBigObject("dc_schema",Json.toString(DynamicObjectUtil.object2Map(schema)));
    }
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void update(StepEvent stepEvent) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object data = closedCallBackEvent.getReturnData();

        // Acts only on the getFilter action and only when both the return data and its
        // filterParams are maps; cancelling the input form or returning anything else does
        // nothing.
        if ("getFilter".equals(actionId) && data instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) data;
            Object params = returnData.get("filterParams");
            if (params instanceof Map) {
                Map<String, Object> filterParams = (Map<String, Object>) params;
                // Cached so that later steps that call getDataCopyParam use the same dynamic
                // filter values.
                getView().getPageCache().put("filterParams", Json.toString(filterParams));
                long schemaId = D.l(this.getModel().getValue("id"));
                // Reloads the schema from the database instead of the cache; reloadRetrieveProps
                // then copies the current form rows and scripts into it before reading.
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_data_copy");
                //获取原始来源数据
                getOriginalDataBySrc(D.s(returnData.get("readType")),schema,filterParams);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the model's changed flag so that debug edits are not treated as unsaved data, and
        // drops both cache entries this form created.
        getModel().setDataChanged(false);
        getPageCache().removeBigObject("dc_schema");
        getPageCache().remove("filterParams");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any answer other than Yes ignores both confirmations.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if("re_save".equals(callBackId)){
            //确认操作将 所有界面内容反写至原来单据
            Map<String,Object> returns = new HashMap<>();
            // Hands the whole current data entity to the parent view under reWrite_OBJ and then
            // closes this view.
            DynamicObject entity = this.getModel().getDataEntity(true);
            returns.put("reWrite_OBJ", entity);
            this.getView().returnDataToParent(returns);
            this.getView().close();
        }else if("data_load".equals(callBackId)){
            // The schema comes from the cache at confirmation time, so it includes entries and
            // scripts synced by earlier steps.
            DynamicObject schema = DynamicObjectUtil.map2Object("isc_data_copy", (Map) Json.toObject(getPageCache().getBigObject("dc_schema")));
            dataLoadTarData(schema);
        }
    }
}
