/*
 * Backs the dataset-schema form, whose structure definition is a JSON tree held in full in one
 * field, with a preview of at most 255 characters shown in another. Clicking the preview opens an
 * editor form, and the tree it returns is copied back into both fields. Before a save, the plugin
 * checks required fields, the full-name characters, that the number and the full name are unique
 * within the data source and meta type, and that the JSON parses. After a save the record is
 * marked enable "1". Publishing walks the stored tree depth-first, writes metadata-schema records,
 * and then marks the record enable "2".
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class DataSetSchemaPlugin extends AbstractFormPlugin {
	/**
	 * Keys into the map that publishing passes down the tree, so each descendant's full name can
	 * be rebuilt from the root node's id and the dataset's full name.
	 */
	private static final String ROOT_NODE_FULL_NAME = "rootNodeFullName";
	private static final String ROOT_NODE_NUM = "rootNodeNum";
	/**
	 * Preview field: it holds only the first 255 characters of the JSON, and clicking it opens the
	 * editor.
	 */
	private static final String FDEFINE_JSON_EDITER = "fdefine_json_editer";
	/**
	 * Full JSON of the tree; every parse, publish and save reads this field, never the preview.
	 */
	private static final String FDEFINE_JSON_TAG = "fdefine_json_tag";
	private static final String NUMBER = "number";
	private static final String METADATA_SCHEMA = "isc_metadata_schema";
	private static final String DATASET_SCHEMA = "isc_dataset_schema";
	private static final String DATA_TYPE = "dataType";
	private static final String META_TYPE = "meta_type";
	private static final String DATA_SOURCE = "data_source";
	private static final String STATE = "state";
	private static final String ENABLE = "enable";
	private static final String TYPE_OF_STRUCT = "STRUCT";
	private static final String FULL_NAME = "full_name";
	private static final String GROUP = "group";
	private static final String JSONEDITER_TAG = "jsonEditerTag";
	private static final String KINGDEE = "kingdee";

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
		if ("returns".equals(actionId) && params != null) {
			Object dataResult = params.get("dataResult");
			String s = D.s(dataResult);
			// The root node's data map carries the name edited in the editor, and that name
			// replaces the form's name.
			TreeNode rootNode = SerializationUtils.fromJsonString(s, TreeNode.class);
			if (rootNode != null) {
				Object data = rootNode.getData();
				if (data instanceof Map) {
					getModel().setValue("name", ((Map<?, ?>) data).get("name"));
				}
			}
			if (dataResult != null) {
				getView().getModel().setValue(FDEFINE_JSON_TAG, dataResult);
				// Trims the preview so it fits 255 characters, e.g. a 300-character result shows
				// its first 255, while the full text goes to the tag field.
				getView().getModel().setValue(FDEFINE_JSON_EDITER,
						s.length() > 255 ? s.substring(0, 255) : s);
			}
		}
		getView().updateView();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { FDEFINE_JSON_EDITER });
		addClickListeners(new String[] { "bar_save" });
		addClickListeners(new String[] { "program_define" });
	}

	@Override
	public void click(EventObject evt) {
		// Only the preview field opens the editor here; "program_define" reaches showDefineForm
		// through afterDoOperation.
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (StringUtils.equals(FDEFINE_JSON_EDITER, key)) {
			showDefineForm();
		}
	}

	/**
	 * Opens the editor only when number, name and meta type are all non-null, and passes the
	 * current JSON so editing resumes from it.
	 */
	private void showDefineForm() {
		Map<String, Object> params = new HashMap<String, Object>();
		String number = D.s(getView().getModel().getValue(NUMBER));
		String name = D.s(getView().getModel().getValue("name"));
		String metaType = D.s(getView().getModel().getValue(META_TYPE));
		String jsonEditer = D.s(getView().getModel().getValue(FDEFINE_JSON_TAG));
		if (number != null && name != null && metaType != null) {
			params.put(NUMBER, number);
			params.put("name", name);
			params.put(META_TYPE, metaType);
			params.put("jsonEditer", jsonEditer);
			// When stored JSON exists but fails to parse, checkJsonParse has already shown the
			// error and the editor is not opened.
			if (jsonEditer != null) {
				if (checkJsonParse(jsonEditer)) {
					return;
				}
			}
			FormOpener.showForm(this, "isc_dataset_schema_editor", null, params, "returns");
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先填写数据集编码、名称及该集成对象类型。", "DataSetSchemaPlugin_0", "isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A record that has not been saved yet gives an id of 0 here, so the duplicate checks
		// below add no self-exclusion for it.
		long dataCopyId = D.l(getModel().getValue("id"));
		if (args.getSource() instanceof Save) {
			saveNewCheck(args, dataCopyId);
		}
	}

	/**
	 * Runs in order: required fields, full-name characters, number uniqueness, full-name
	 * uniqueness, non-empty JSON, then parseable JSON; the first failure cancels the save and
	 * stops the later checks.
	 */
	private void saveNewCheck(BeforeDoOperationEventArgs args, long dataCopyId) {
		String jsonValue = D.s(getModel().getValue(FDEFINE_JSON_TAG));
		String number = D.s(getModel().getValue(NUMBER));
		String fullName = D.s(getModel().getValue(FULL_NAME));
		Object dataSource = getModel().getValue(DATA_SOURCE);
		String metaType = D.s(getModel().getValue(META_TYPE));
		if (number != null && fullName != null && dataSource != null && metaType != null) {
			for (int i = 0; i < fullName.length(); i++) {
				char ch = fullName.charAt(i);
				// Rejects any character below '!' (33) or above 127. For example, "a b" fails at
				// the space (32), while "a.b~" passes.
				if (ch < '!' || ch > '\u007f') {
					// 该字符不在ASCII码33-127范围内
					getView().showMessage(ResManager.loadKDString("数据集全名只允许以ASCII码在33-127范围内的字符构成, 不允许使用其他特殊内容。", "DataSetSchemaPlugin_2", "isc-iscb-platform-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			// The number must be unique among dataset schemas with the same data source and meta
			// type.
			QFilter filter = new QFilter(NUMBER, "=", number)
					.and(new QFilter("data_source_id", "=", ((DynamicObject) dataSource).getPkValue()))
					.and(new QFilter(META_TYPE, "=", metaType));
			// When editing a saved record, its own row is left out so it can be saved again
			// without matching itself.
			if (dataCopyId > 0) {
				filter = filter.and(new QFilter("id", "!=", dataCopyId));
			}
			DynamicObject queryOne = QueryServiceHelper.queryOne(DATASET_SCHEMA, "id", new QFilter[] { filter });
			if (queryOne != null) {
				getView().showTipNotification(ResManager.loadKDString("“集成对象类型”、“数据源”、“编码”的组合值重复，请至少修改一项。", "DataSetSchemaPlugin_3", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			// Same uniqueness rule, this time keyed on the full name instead of the number.
			filter = new QFilter(FULL_NAME, "=", fullName)
					.and(new QFilter("data_source_id", "=", ((DynamicObject) dataSource).getPkValue()))
					.and(new QFilter(META_TYPE, "=", metaType));
			if (dataCopyId > 0) {
				filter = filter.and(new QFilter("id", "!=", dataCopyId));
			}
			queryOne = QueryServiceHelper.queryOne(DATASET_SCHEMA, "id", new QFilter[] { filter });
			if (queryOne != null) {
				getView().showTipNotification(ResManager.loadKDString("“集成对象类型”、“数据源”、“全名”的组合值重复，请至少修改一项。", "DataSetSchemaPlugin_4", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			if (jsonValue == null) {
				getView().showTipNotification(ResManager.loadKDString("该数据集的“数据结构定义”为空。", "DataSetSchemaPlugin_5", "isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			if (checkJsonParse(jsonValue)) {
				args.setCancel(true);
				return;
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("当前有必填内容未填写，请填写后保存。", "DataSetSchemaPlugin_1", "isc-iscb-platform-formplugin"));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		Object dataCopyId = getModel().getValue("id");
		if ("bar_publish".equals(operateKey)) {
			publish(dataCopyId);
		} else if ("save".equals(operateKey)) {
			save(dataCopyId);
		} else if ("program_define".equals(operateKey)) {
			showDefineForm();
		}
		setButtonStatus();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Rebuilds the preview from the stored JSON; setDataChanged(false) afterwards keeps this
		// assignment from marking the form as modified.
		String s = D.s(getView().getModel().getValue(FDEFINE_JSON_TAG));
		getView().getModel().setValue(FDEFINE_JSON_EDITER,
				s != null && s.length() > 255 ? s.substring(0, 255) : s);
		setButtonStatus();
		getModel().setDataChanged(false);
	}

	private void setButtonStatus() {
		// Publish stays hidden until the record has a persisted id greater than zero.
		long id = D.l(getView().getModel().getValue("id"));
		getView().setVisible(id > 0, new String[] { "bar_publish" });
	}

	private void publish(Object dataCopyId) {
		// Reads the saved record rather than the form, so only persisted values are published.
		DynamicObject datasetSchema = BusinessDataServiceHelper.loadSingle(dataCopyId, DATASET_SCHEMA);
		DynamicObject dataSource = datasetSchema.getDynamicObject(DATA_SOURCE);
		String jsonEditer = D.s(datasetSchema.get(FDEFINE_JSON_TAG));
		String fullName = D.s(datasetSchema.get(FULL_NAME));
		if (jsonEditer == null) {
			getView().showErrorNotification(ResManager.loadKDString("该数据集方案未进行定义方案，请编辑。", "DataSetSchemaPlugin_6", "isc-iscb-platform-formplugin"));
			return;
		}
		if (checkJsonParse(jsonEditer)) {
			return;
		}
		// Nodes missing a name or data type stop publishing before anything is written.
		TreeNode rootNode = SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
		if (rootNode != null) {
			if (isIllegal(rootNode)) {
				return;
			}
			// The root id and full name are captured once and passed down unchanged, so every
			// descendant derives its full name from the same root.
			Map<String, String> rootNodeMap = new HashMap<String, String>(2);
			String metaType = D.s(datasetSchema.get(META_TYPE));
			try {
				rootNodeMap.put(ROOT_NODE_NUM, rootNode.getId());
				rootNodeMap.put(ROOT_NODE_FULL_NAME, fullName);
				publishDataSetSchema(rootNode, dataSource, metaType, fullName, true, rootNodeMap);
				getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "DataSetSchemaPlugin_7", "isc-iscb-platform-formplugin"));
				// The enable flag becomes "2" only after the whole tree is written; if an
				// exception is thrown, the error is shown and the flag stays unchanged.
				datasetSchema.set(ENABLE, "2");
				SaveServiceHelper.save(new DynamicObject[] { datasetSchema });
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	/**
	 * Returns true when parsing fails, after showing the message and stack trace, so callers read
	 * true as "stop".
	 */
	private boolean checkJsonParse(String jsonEditer) {
		try {
			SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
			return false;
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(),
					String.format(ResManager.loadKDString("数据结构定义解析失败，原因为：%s", "DataSetSchemaPlugin_15", "isc-iscb-platform-formplugin"), e.getMessage()),
					ShowStackTraceUtil.getErrorMsg(e));
			return true;
		}
	}

	/**
	 * 是否有节点未填写名称或数据类型
	 */
	private boolean isIllegal(TreeNode rootNode) {
		// Delegates the tree walk to DataSetSchemaEditerPlugin and reports the id of the node it
		// returns.
		TreeNode checkErrorNode = DataSetSchemaEditerPlugin.checkNonstandardNode(rootNode);
		if (checkErrorNode != null) {
			getView().showTipNotification(String.format(ResManager.loadKDString("数据集方案定义中节点: %s 未填写名称或数据类型请修改。", "DataSetSchemaPlugin_16", "isc-iscb-platform-formplugin"),
					checkErrorNode.getId()));
			return true;
		}
		return false;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		if (NUMBER.equals(property) || "name".equals(property) || META_TYPE.equals(property)) {
			String number = D.s(getModel().getValue(NUMBER));
			String name = D.s(getModel().getValue("name"));
			String metaType = D.s(getModel().getValue(META_TYPE));
			String jsonValue = D.s(getModel().getValue(FDEFINE_JSON_TAG));
			if (jsonValue == null) {
				return;
			}
			if (checkJsonParse(jsonValue)) {
				return;
			}
			TreeNode rootNode = SerializationUtils.fromJsonString(jsonValue, TreeNode.class);
			// When the number no longer matches the root id, the tree goes to
			// DataSetSchemaEditerPlugin.updateFromParent with the new number.
			if (rootNode != null && number != null && !number.equals(rootNode.getId())) {
				DataSetSchemaEditerPlugin.updateFromParent(rootNode, number);
			}
			if (rootNode != null) {
				Object data = rootNode.getData();
				rootNode.setText(name);
				if (data instanceof Map) {
					((Map<String, Object>) data).put(DATA_TYPE, TYPE_OF_STRUCT.equals(metaType) ? metaType : null);
					((Map<String, Object>) data).put(NUMBER, number);
					((Map<String, Object>) data).put("name", name);
				}
			}
			String updateJson = SerializationUtils.toJsonString((Object) rootNode);
			getModel().setValue(FDEFINE_JSON_TAG, updateJson);
		}
	}

	/**
	 * Does nothing for an unsaved record; otherwise it sets enable to "1" on every save, which
	 * also applies to a record published earlier.
	 */
	private void save(Object dataCopyId) {
		if (D.l(dataCopyId) <= 0) {
			return;
		}
		DynamicObject datasetSchema = BusinessDataServiceHelper.loadSingle(dataCopyId, DATASET_SCHEMA);
		String jsonValue = D.s(getModel().getValue(FDEFINE_JSON_TAG));
		TreeNode rootNode = SerializationUtils.fromJsonString(jsonValue, TreeNode.class);
		// A struct node without children only produces a message here; the save itself is not
		// undone.
		TreeNode checkErrorNode  = DataSetUtil.checkAllParentNode(rootNode);
		if (checkErrorNode != null) {
			getView().showMessage(String.format(ResManager.loadKDString("数据集方案定义中结构类型节点: %s 未定义子节点，请添加相应子节点或删除该节点。", "DataSetSchemaPlugin_17", "isc-iscb-platform-formplugin"), checkErrorNode.getId()));
		}
		datasetSchema.set(ENABLE, "1");
		SaveServiceHelper.save(new DynamicObject[] { datasetSchema });
	}

	/**
	 * Recursive step that writes one metadata record for this node plus one property row per
	 * child, after first recursing into children that have children or are STRUCT.
	 */
	public static void publishDataSetSchema(TreeNode rootNode, DynamicObject dataSource, String metaType, String fullName, boolean isRoot,
			Map<String, String> rootNodeMap) {
		Object data = rootNode.getData();
		if (data instanceof Map) {
			// A node's own dataType wins; without one, the record's meta type is used.
			String getType = ((Map<String, Object>) data).get(DATA_TYPE) != null ? D.s(((Map<String, Object>) data).get(DATA_TYPE)) : metaType;
			// The root receives the dataset full name; recursive calls pass the child id as
			// fullName, and a null fullName falls back to the node's number.
			String name = fullName == null ? D.s(((Map<String, Object>) data).get(NUMBER)) : fullName;
			// The id is derived from type, data-source id and name, so publishing the same node
			// again loads and overwrites the same record instead of creating a new one.
			Long metaId = MetaSchemaUtil.getHashId(MetaType.valueOf(getType), D.l(dataSource.getPkValue()), name);
			boolean isExists = QueryServiceHelper.exists(METADATA_SCHEMA, metaId);
			DynamicObject metadataSchema = isExists ? (BusinessDataServiceHelper.loadSingle(metaId, METADATA_SCHEMA))
					: BusinessDataServiceHelper.newDynamicObject(METADATA_SCHEMA);
			setMetaDataSchema(dataSource, (Map<String, Object>) data, metaId, metadataSchema, metaType, name, isExists, isRoot, rootNodeMap);
			setCreatetime(isExists, metadataSchema);
			DynamicObjectCollection propEntryentity = metadataSchema.getDynamicObjectCollection("prop_entryentity");
			// Property rows are rebuilt from the current children, so children removed from the
			// tree disappear from the record.
			propEntryentity.clear();
			int size = 1;
			List<TreeNode> children = rootNode.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					if (child.getChildren() != null
							|| TYPE_OF_STRUCT.equals(((Map<String, Object>) child.getData()).get(DATA_TYPE))) {
						// Child records are saved before this node's record, because the save
						// below runs only after the loop.
						publishDataSetSchema(child, dataSource, metaType, child.getId(), false, rootNodeMap);
					}
					// Every child gets a property row, whether or not it was recursed into; rows
					// are numbered from 1 in child order.
					DynamicObject object = propEntryentity.addNew();
					Object childData = child.getData();
					if (childData instanceof Map) {
						setEntryentity(dataSource, child, object, (Map<String, Object>) childData, size, rootNodeMap);
					}
					size++;
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { metadataSchema });
		}
	}

	/**
	 * Creator and create time are set only on new records; modifier and modify time are refreshed
	 * on every publish.
	 */
	private static void setCreatetime(boolean isExists, DynamicObject metadataSchema) {
		if (!isExists) {
			// 创建人及创建日期
			metadataSchema.set("creator", D.l(RequestContext.get().getUserId()));
			metadataSchema.set("createtime", new Timestamp(System.currentTimeMillis()));
		}
		// 修改人及修改日期
		metadataSchema.set("modifier", D.l(RequestContext.get().getUserId()));
		metadataSchema.set("modifytime", new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * 设置元数据项对象
	 */
	private static void setMetaDataSchema(Object dataSource, Map<String, Object> data, long metaId, DynamicObject metadataSchema, String metaType,
			String name, boolean isExists, boolean isRoot, Map<String, String> rootNodeMap) {
		metadataSchema.set("id", metaId);
		metadataSchema.set("type", data.get(DATA_TYPE) != null ? data.get(DATA_TYPE) : metaType);
		String isv = ISVService.getISVInfo().getName();
		// An ISV named "kingdee", in any letter case, gets a trailing dot; other ISV names are
		// stored as they are.
		metadataSchema.set("isv", KINGDEE.equalsIgnoreCase(isv) ? (isv + '.') : isv);
		if (!isRoot) {
			// Cuts the root id's length off the front of the node name and prepends the dataset
			// full name. For example, root id "order", full name "com.x.Order" and node
			// "order.items" give ".items", then "com.x.Order.items".
			int length = rootNodeMap.get(ROOT_NODE_NUM).length();
			String substring = name.substring(length);
			metadataSchema.set(FULL_NAME, rootNodeMap.get(ROOT_NODE_FULL_NAME) + substring);
		} else {
			metadataSchema.set(FULL_NAME, name);
		}
		metadataSchema.set("name", data.get("name"));
		// An existing record keeps its number; a new root uses its own number, and a new child
		// uses the mur32 hash of its id.
		metadataSchema.set(NUMBER, isExists ? metadataSchema.get(NUMBER)
				: (isRoot ? data.get(NUMBER) : Hash.mur32(name)));
		metadataSchema.set(GROUP, dataSource);
		metadataSchema.set("status", "A");
		// QUERY records get state "Z"; every other type gets "S".
		if ("QUERY".equals(metadataSchema.get("type"))) {
			metadataSchema.set(STATE, "Z");
		} else {
			metadataSchema.set(STATE, "S");
		}
		metadataSchema.set(ENABLE, 1);
	}

	/**
	 * 设置元数据项属性实体对象
	 */
	private static void setEntryentity(DynamicObject dataSource, TreeNode child, DynamicObject object, Map childData, int count,
			Map<String, String> rootNodeMap) {
		// seq and prop_index both take the same 1-based position among the parent's children.
		object.set("seq", count);
		object.set("prop_index", count);
		object.set("prop_name", childData.get(NUMBER));
		object.set("prop_label", childData.get("name"));
		String dataType = D.s(childData.get(DATA_TYPE));
		boolean isMultiple = D.x(childData.get("is_multiple"));
		boolean isDistinct = D.x(childData.get("is_distinct"));
		setFieldType(object, dataType, isMultiple, isDistinct);
		// Reference types link to the child's own metadata record through mur32 of the child id,
		// the same value that setMetaDataSchema and createEnumMetadata store as that record's
		// number.
		if ("SERVICE".equals(dataType) || "STRUCT".equals(dataType) || "QUERY".equals(dataType) || "ENTRIES".equals(dataType)
				|| "ENUM".equals(dataType)) {
			object.set("data_schema", Hash.mur32(child.getId()));
		} else if (isMultiple) {
			object.set("prop_remark", dataType);
		}
		// Enum children get their own metadata record holding the constant values.
		if ("ENUM".equals(dataType)) {
			createEnumMetadata(child, dataSource, rootNodeMap);
		}
	}

	/**
	 * Multiplicity wraps the type name: INT with is_distinct gives "Set(INT)", INT without it
	 * gives "List(INT)", and a multiple STRUCT becomes "ENTRIES".
	 */
	private static void setFieldType(DynamicObject object, String dataType, boolean isMultiple, boolean isDistinct) {
		if (isMultiple) {
			if ("STRUCT".equals(dataType)) {
				object.set("data_type", "ENTRIES");
			} else {
				if (isDistinct) {
					object.set("data_type", "Set(" + dataType + ")");
				} else {
					object.set("data_type", "List(" + dataType + ")");
				}
			}
		} else {
			object.set("data_type", dataType);
		}
	}

	public static void createEnumMetadata(TreeNode node, DynamicObject dataSource, Map<String, String> rootNodeMap) {
		Object data = node.getData();
		if (data instanceof Map) {
			// Unlike other nodes, the id is always hashed with the ENUM type and the node id.
			long metaId = MetaSchemaUtil.getHashId(MetaType.ENUM, D.l(dataSource.getPkValue()), node.getId());
			boolean isExists = QueryServiceHelper.exists(METADATA_SCHEMA, metaId);
			DynamicObject metadataSchema = isExists ? (BusinessDataServiceHelper.loadSingle(metaId, METADATA_SCHEMA))
					: BusinessDataServiceHelper.newDynamicObject(METADATA_SCHEMA);
			metadataSchema.set("id", metaId);
			metadataSchema.set("type", ((Map<String, Object>) data).get("dataType"));
			// Full name follows the same prefix-replacement rule as setMetaDataSchema.
			String sub = node.getId().substring(rootNodeMap.get(ROOT_NODE_NUM).length());
			metadataSchema.set(FULL_NAME, rootNodeMap.get(ROOT_NODE_FULL_NAME) + sub);
			metadataSchema.set("name", ((Map<String, Object>) data).get("name"));
			metadataSchema.set(NUMBER, Hash.mur32(node.getId()));
			metadataSchema.set(GROUP, dataSource);
			metadataSchema.set("status", "A");
			metadataSchema.set(STATE, "S");
			metadataSchema.set(ENABLE, 1);
			setCreatetime(isExists, metadataSchema);
			DynamicObjectCollection enumValues = metadataSchema.getDynamicObjectCollection("consts_entryentity");
			// Constant rows are rebuilt from scratch on each publish.
			enumValues.clear();
			Object fields = ((Map<String, Object>) data).get("fields");
			if (fields instanceof Map) {
				// Each key of the fields map becomes a constant value and its mapped entry becomes
				// the label; order follows the map's iteration order, numbered from 1.
				List<String> textFields = new ArrayList<String>(((Map<String, Object>) fields).size());
				for (Object field : ((Map<String, Object>) fields).keySet()) {
					textFields.add(D.s(field));
				}
				for (int i = 0; i < textFields.size(); i++) {
					DynamicObject enumEntry = enumValues.addNew();
					// 序号
					enumEntry.set("seq", i + 1);
					// 枚举顺序
					enumEntry.set("const_index", i + 1);
					// 值
					enumEntry.set("const_value", textFields.get(i));
					// 标签
					enumEntry.set("const_label", ((Map<String, Object>) fields).get(textFields.get(i)));
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { metadataSchema });
		}
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params == null) {
			return;
		}
		// 通过json文件新增
		if (params.get(JSONEDITER_TAG) != null) {
			newDataSetFromJson(params);
		} else if (params.get("source_id") != null) {
			// 从数据源新增时，默认带出该数据源
			String nodeId = D.s(params.get("source_id"));
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(nodeId, "isc_data_source");
			IDataModel model = getModel();
			model.setValue(DATA_SOURCE, dataSource);
		}
	}

	/**
	 * Fills the header from the imported tree's root: id into number, text into name, and the
	 * root's dataType into meta type.
	 */
	private void newDataSetFromJson(Map<String, Object> params) {
		String jsonString = D.s(params.get("jsonEditerTag"));
		try {
			TreeNode rootNode = SerializationUtils.fromJsonString(jsonString, TreeNode.class);
			IDataModel model = getModel();
			// Forces id 0 so the imported record is saved as a new one.
			model.setValue("id", 0);
			model.setValue(NUMBER, rootNode.getId());
			model.setValue("name", rootNode.getText());
			model.setValue(DATA_SOURCE, params.get(GROUP));
			model.setValue(FULL_NAME, params.get("full_name"));
			Object data = rootNode.getData();
			if (data instanceof Map) {
				model.setValue(META_TYPE, ((Map<String, Object>) data).get("dataType"));
			}
			model.setValue(FDEFINE_JSON_TAG, jsonString);
		} catch (Exception e) {
			getView().showMessage(String.format(
					ResManager.loadKDString("根据传入json文件解析失败:%s，请重新编辑。", "DataSetSchemaPlugin_18", "isc-iscb-platform-formplugin"), e));
			getView().close();
		}
		// The JSON is removed from the custom params whether the import succeeded or not, so a
		// later afterCreateNewData on the same params does not import it again.
		params.remove("jsonEditerTag");
	}
}
