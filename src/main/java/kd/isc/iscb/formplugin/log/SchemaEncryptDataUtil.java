/*
 * Masks sensitive fields in message data according to a metadata schema. getEncryptData is the
 * entry point. getData dispatches on the data's shape: a list or map, a string wrapped in braces
 * or brackets that is parsed as JSON, or a string in parentheses handed to Json.toObject and
 * retried. Maps are walked field by field. Reference and entry fields recurse with a child schema
 * found by number, a "$K3CloudBizData" field has its Model part masked, and flagged scalars are
 * overwritten with "******" in place. setEncryptData2Model stores the result on a form model, and
 * getVarTag pretty-prints stored text for display.
 */
package kd.isc.iscb.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.type.EntryType;
import kd.isc.iscb.platform.core.cache.data.type.RefType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SchemaEncryptDataUtil {
	/**
	 * 按元模型对数据脱敏，处理失败时返回原数据
	 * 
	 */
	public static Object getEncryptData(long metaDataId, Object data) {
		// On any exception the input object is returned as is. Maps are edited in place, so edits
		// made before the failure remain in that object.
		try {
			Object encryptData = getData(metaDataId, data);
			// A String result is either a non-JSON string returned untouched or already text, so
			// it is not serialized again. Maps and lists become JSON through Json.toString.
			if (encryptData instanceof String) {
				return encryptData;
			} else {
				return encryptData != null ? Json.toString(encryptData, true) : data;
			}
		} catch (Exception e) {
			return data;
		}
	}

	public static Object getData(long metaDataId, Object dataTag) {
		MetaDataSchema schema = MetaDataSchema.getSchema(metaDataId);
		Object encryptData = null;
		String data = null;
		if (null == dataTag) {
			return null;
		}
		// Parsing JSON text with Feature.OrderedField into a LinkedHashMap keeps the field order
		// when the text is serialized back. For example, {"b":1,"a":2} keeps b before a.
		if (dataTag instanceof List) {
			encryptData = getEncryptDataFromList(metaDataId, (List<Object>) dataTag);
		} else if (dataTag instanceof Map) {
			encryptData = getEncryptDataFromMap(schema, metaDataId, (Map<String, Object>) dataTag);
		} else if ((data = D.s(dataTag)).startsWith("{") && data.endsWith("}")) {
			encryptData = getEncryptDataFromMap(schema, metaDataId,
					JSON.parseObject(data, LinkedHashMap.class, Feature.OrderedField));
		} else if (data.startsWith("[") && data.endsWith("]")) {
			List<Object> value = JSON.parseObject(data, List.class);
			encryptData = getEncryptDataFromList(metaDataId, value);
		} else if (data.startsWith("(") && data.endsWith(")")) {
			encryptData = getData(metaDataId, Json.toObject(data));
		} else {
			// A string that matches no bracket pair is returned unchanged.
			return dataTag;
		}
		return encryptData;
	}

	private static Object getEncryptDataFromList(long metaDataId, List<Object> dataTag) {
		// Results of getData are discarded, so the list reflects only in-place changes to its map
		// elements and nested lists. The same list instance is returned.
		for (Object obj : dataTag) {
			getData(metaDataId, obj);// 递归处理每个元素
		}

		return dataTag;
	}

	/**
	 * 处理金蝶格式和普通格式的数据
	 * 
	 * @param source_schema
	 *            数据结构
	 * @param metaDataId
	 *            元模型Id
	 * @param dataTag
	 *            待处理的数据
	 * @return 处理后的数据
	 */
	private static Map<String, Object> getEncryptDataFromMap(MetaDataSchema source_schema, long metaDataId,
			Map<String, Object> dataTag) {
		// The put made inside encryptField targets a key that already exists, so it only replaces
		// a value. That is not a structural change, and it does not disturb this entrySet
		// iteration.
		for (Map.Entry<String, Object> entry : dataTag.entrySet()) {
			encryptField(source_schema, dataTag, entry, metaDataId);
		}
		return dataTag;
	}

	private static void encryptField(MetaDataSchema source_schema, Map<String, Object> dataTag,
			Map.Entry<String, Object> entry, long metaDataId) {
		String field = entry.getKey();
		if (null == field)
			return;
		// The flag is read for every field but only used by the scalar and reference branches.
		// Entry fields and the K3 field are never masked as a whole.
		boolean isEncrypt = source_schema.getIsEncrypt(field);
		DataType dataType = source_schema.getDataType(field);
		if (dataType instanceof RefType) {// 基础资料
			fromRefType(metaDataId, source_schema, dataTag, field, isEncrypt);
		} else if (dataType instanceof EntryType) {// 单据体
			fromEntryType(metaDataId, source_schema, dataTag, field);
		} else if (field.contains("$K3CloudBizData")) {// 金蝶处理
			fromK3Model(metaDataId, entry.getValue());
		} else {
			encrypt(dataTag, field, isEncrypt);
		}
	}

	/*
	 * 对金蝶业务数据中的 Model 部分脱敏
	 * 
	 * @param metaDataId 元模型ID
	 * 
	 * @param value 需要处理的数据
	 */
	private static void fromK3Model(long metaDataId, Object value) {
		if (value instanceof List) {
			List<Object> bizData = (List<Object>) value;
			// Expects a list whose element at index 1 is a map holding "Model". A shorter list
			// throws, and the outer getEncryptData then returns its original input.
			Map<String, Object> md = (Map<String, Object>) bizData.get(1);
			Object model = md.get("Model");
			// Model held as text is replaced by its masked form. A map or list Model is masked in
			// place, so that result is not stored back.
			if (model instanceof String) {
				md.put("Model", getEncryptData(metaDataId, model));
			} else {
				getEncryptData(metaDataId, model);
			}
		}
	}

	private static void fromEntryType(long metaDataId, MetaDataSchema source_schema, Map<String, Object> dataTag,
			String field) {
		MetaDataSchema metaDataScheme = getMetaDataScheme(source_schema, field);
		Object dt = dataTag.get(field);
		// A list is treated as entry rows, each masked with the child schema. A single map goes
		// field by field through encryptField, so nested reference and entry fields still
		// dispatch. Any other value is left alone.
		if (dt instanceof List) {
			List<Map<String, Object>> entryList = (List<Map<String, Object>>) dt;
			for (Map<String, Object> entry : entryList) {
				getEncryptDataFromMap(metaDataScheme, metaDataId, entry);// 递归处理单据体数据
			}

		} else if (dt instanceof Map) {
			Map<String, Object> entryMap = (Map<String, Object>) dt;
			for (Map.Entry<String, Object> entry : entryMap.entrySet()) {
				encryptField(metaDataScheme, entryMap, entry, metaDataId); // 处理单据体二级entry
			}
		}
	}

	/**
	 * 处理基础资料字段
	 */
	private static void fromRefType(long metaDataId, MetaDataSchema source_schema, Map<String, Object> dataTag,
			String field, boolean isEncryp) {
		MetaDataSchema metaDataScheme = getMetaDataScheme(source_schema, field);
		Object dt = dataTag.get(field);
		// An expanded reference is walked with the referenced schema. A plain value such as an id
		// is masked by the parent field's own flag.
		if (dt instanceof Map<?, ?>) {
			Map<String, Object> ref = (Map<String, Object>) dataTag.get(field);
			getEncryptDataFromMap(metaDataScheme, metaDataId, ref);// 递归处理基础资料信息
		} else {
			encrypt(dataTag, field, isEncryp);
		}
	}

	/**
	 * 需要脱敏，则集合put（******）.
	 */
	private static void encrypt(Map<String, Object> dataTag, String field, boolean isEncrypt) {
		if (isEncrypt)
			dataTag.put(field, "******");
	}

	private static MetaDataSchema getMetaDataScheme(MetaDataSchema source_schema, String field) {
		// The field's data-schema text is matched against the "number" of stored schemas to find
		// the child schema.
		String dataSchema = source_schema.getDataSchema(field);
		QFilter qFilter = new QFilter("number", "=", dataSchema);
		return MetaDataSchema.getOneSchemaByFilter(qFilter);
	}

	/**
	 * 根据 data_tag 计算脱敏结果，写入 data_tag 和 data 字段
	 * 
	 * @param model
	 *            模型实体
	 * @param data_tag
	 *            待处理的data_tag数据
	 * @param isc_mq_data
	 *            isc_mq_data 元数据
	 */
	public static void setEncryptData2Model(IDataModel model, Object data_tag, DynamicObject isc_mq_data) {
		DynamicObject data_structure = isc_mq_data.getDynamicObject("data_structure");
		if (null != data_structure) {
			// Nothing is written when the record has no data_structure, because that record is
			// what supplies the schema id.
			long pkValue = D.l(data_structure.getPkValue());
			Object encryptData = SchemaEncryptDataUtil.getEncryptData(pkValue, data_tag);
			// The "data" field gets the value passed through StringUtil.trim with 50, while
			// "data_tag" keeps the full masked result.
			model.setValue("data", StringUtil.trim(encryptData, 50));
			model.setValue("data_tag", encryptData);
		}
	}

	/**
	 * 读取data_tag, json格式对象脱敏后，转换为对应的可读的json格式，否则不做处理。
	 * 
	 * @param encryptData
	 * @return
	 */
	public static Object getVarTag(String encryptData) {
		try {
			Object data = null;
			if (encryptData == null) {
				data = null;
			} else if (encryptData.startsWith("{")) {
				data = JSONObject.parseObject(encryptData, LinkedHashMap.class, Feature.OrderedField);
			} else if (encryptData.startsWith("[")) {
				data = JSONObject.parseArray(encryptData);
			} else {
				return encryptData;
			}
			return JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		} catch (Exception e) {
		}
		return encryptData;
	}
}
