/*
 * Static helpers for comparison schemes, built on metadata schema records and expression strings.
 * buildTreeNode lists one level of a schema's properties as tree nodes, with a cache keyed by node
 * id. collectFields flattens a schema's properties, and those of the schemas they reference, into
 * field maps whose ids and parent ids are hashes of dotted full names. parseDigestSrcField and
 * parseExpression extract the field paths that a format or an expression refers to.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class Util {
	/**
	 * Each property becomes a node with a freshly generated id, labelled "name - label(type)". The
	 * same id is used as the key into cache, which records the property's data schema, the
	 * schema's group, the property name and the parent node id.
	 */
	public static List<TreeNode> buildTreeNode(long metaschemaId, String parentId, Map<String, Object> cache) {
		List<TreeNode> nodes = new ArrayList<TreeNode>(16);
		DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(metaschemaId), "isc_metadata_schema");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject p : properties) {
			String propName = p.getString("prop_name");
			String dataType = p.getString("data_type");
			String label = p.getString("prop_label");
			long id = IDService.get().genLongId();
			String name = propName + " - " + label + '(' + dataType + ')';
			TreeNode node = new TreeNode(parentId, D.s(Long.valueOf(id)), name);
			// An empty child list makes a "REF" node show as expandable without loading the
			// referenced schema now.
			if ("REF".equals(dataType)) {
				node.addChildren(Collections.emptyList());
			}
			nodes.add(node);

			Map<String, String> cacheItem = new HashMap<String, String>(4);
			cacheItem.put("data_schema", p.getString("data_schema"));
			cacheItem.put("group_id", meta.getString("group_id"));
			cacheItem.put("number", propName);
			cacheItem.put("parentId", parentId);
			cache.put(D.s(Long.valueOf(id)), cacheItem);
		}
		return nodes;
	}

	/**
	 * The id of each field map is the hash of its full dotted name, and children receive that same
	 * hash as pid, so the maps form a tree. Fields are added in property order, with a reference's
	 * own entry placed before the fields it pulls in.
	 */
	public static void collectFields(long pid, String parentName, DynamicObject meta, List<Map<String, Object>> fieldList) {
		DynamicObjectCollection c = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject p : c) {
			String propName = p.getString("prop_name");
			String dataType = p.getString("data_type");
			String label = p.getString("prop_label");
			// Any type containing "REF" counts as a reference. The referenced schema is looked up
			// in the same group by its full name, taken from "data_schema".
			if (dataType.contains("REF")) {
				String refNumber = p.getString("data_schema");
				QFilter filter = new QFilter("group", "=", meta.get("group_id")).and("full_name", "=", refNumber);
				DynamicObject refMeta = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", "group_id,prop_entryentity.prop_name,prop_entryentity.data_type,prop_entryentity.prop_label,prop_entryentity.data_schema",
						new QFilter[] { filter });

				Map<String, Object> map = createFieldMap(pid, parentName, p, propName, dataType, label);
				fieldList.add(map);
				// Recursion stops once the parent name contains a dot. Starting from an empty
				// parent, reference "a" recurses with "a", and "a.b" recurses with "a.b", but
				// "a.b.c" is listed without being expanded. A missing referenced schema also
				// leaves the field unexpanded.
				if ((parentName.indexOf('.') >= 0) || (refMeta == null)) {
					continue;
				}
				String fullName = StringUtil.isEmpty(parentName) ? propName : (parentName + '.' + propName);
				collectFields(Hash.mur(new Object[] { fullName }), fullName, refMeta, fieldList);
			} else {
				// "ENTRIES" properties are left out of the list entirely.
				if ("ENTRIES".equals(dataType)) {
					continue;
				}
				Map<String, Object> map = createFieldMap(pid, parentName, p, propName, dataType, label);
				fieldList.add(map);
			}
		}
	}

	private static Map<String, Object> createFieldMap(long pid, String parentName, DynamicObject p, String propName, String dataType, String label) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", Hash.mur(new Object[] { StringUtil.isEmpty(parentName) ? propName : (parentName + '.' + propName) }));
		map.put("pid", pid);
		map.put("name", propName);
		String fullName = StringUtil.isEmpty(parentName) ? propName : (parentName + '.' + propName);
		map.put("full_name", fullName);
		map.put("type", dataType);
		map.put("desc", label);
		return map;
	}

	/**
	 * Returns the text inside each "#{src.…}" placeholder in order, duplicates included. For
	 * example, "#{src.code}-#{src.name}" gives [code, name], and an empty format gives an empty
	 * list.
	 */
	public static List<String> parseDigestSrcField(String format) {
		List<String> result = new ArrayList<String>();
		if (StringUtil.isEmpty(format)) {
			return result;
		}
		Pattern pattern = Pattern.compile("#\\{src\\.([^}]+)\\}");
		Matcher matcher = pattern.matcher(format);
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result;
	}

	/**
	 * The result always has both "src" and "tar" keys, each holding the paths in order of
	 * appearance. For example, "src.code == tar.org.number" gives src [code] and tar [org.number].
	 */
	public static Map<String, List<String>> parseExpression(String expression) {
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		resultMap.put("src", new ArrayList<String>());
		resultMap.put("tar", new ArrayList<String>());
		if (StringUtil.isEmpty(expression)) {
			return resultMap;
		}
		// A path is a letter or underscore followed by at least one more letter, digit, underscore
		// or dot, so dotted paths are captured whole.
		Pattern srcPattern = Pattern.compile("src\\.([a-zA-Z_][a-zA-Z0-9_.]+)");
		Pattern tarPattern = Pattern.compile("tar\\.([a-zA-Z_][a-zA-Z0-9_.]+)");
		Matcher srcMatcher = srcPattern.matcher(expression);
		Matcher tarMatcher = tarPattern.matcher(expression);
		while (srcMatcher.find()) {
			String fullMatch = srcMatcher.group(1);
			resultMap.get("src").add(fullMatch);
		}
		while (tarMatcher.find()) {
			String fullMatch = tarMatcher.group(1);
			resultMap.get("tar").add(fullMatch);
		}
		return resultMap;
	}
}
