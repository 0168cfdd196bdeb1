/*
 * Moves debugger breakpoint data between raw maps and the form's "breakpoints" entry grid, and
 * builds the response for a process instance that stopped on an error. loadLatestDebugTasks reads
 * the grid's current single-row selection and hands it to processBreakpoints, which rebuilds the
 * grid rows and picks the row to keep selected. getAllDebugTasks reads those rows back as maps
 * sorted newest first. refreshErrorTask combines them with the instance's error log and passed
 * paths, queried from isc_sf_proc_log and isc_sf_proc_inst.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.misc.StringUtil;

public class DebugUtil {
    /**
     * Response for a finished instance: breakpoints, current node and current thread are left
     * empty, threads come from the grid, and "end" is the string "true" rather than a boolean.
     */
    public static Map<String, Object> refreshErrorTask(long insId, IFormView view) {
        List<Map<String, Object>> debugTasks = DebugUtil.getAllDebugTasks(view);
        Map<String, Object> log = getErrorLog(insId);
        HashMap<String, Object> errorPassedPaths = getErrorPassedPaths(insId);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("breakpoints", Collections.emptyList());
        returnData.put("currentNode", Collections.emptyMap());
        returnData.put("threads", debugTasks);
        returnData.put("currentThread", Collections.emptyMap());
        returnData.put("debug_exception", log);
        returnData.put("executed", errorPassedPaths);
        returnData.put("end", "true");

        return returnData;
    }

    /**
     * A null collection leaves the grid untouched. The selection is read before processBreakpoints
     * clears the entries, because clearing the rows would lose the selected row.
     */
    public static void loadLatestDebugTasks(Collection<Map<String, Object>> breakpoints, IFormView view) {
        if (breakpoints == null) {
            return;
        }
        String breakpointId = getSelectedBreakpointId(view);
        String program = getSelectedProgram(view);
        processBreakpoints(breakpoints, breakpointId, program, view);
    }

    public static Triple<DynamicObjectCollection, Integer, String> processBreakpoints(Collection<Map<String, Object>> breakpoints,
                                                                                      String breakpointId, String program, IFormView view) {
        // Rebuilds the grid from scratch, so every call drops the previous rows.
        DynamicObjectCollection entries = view.getModel().getDataEntity(true).getDynamicObjectCollection("breakpoints");
        entries.clear();
        int selectedIndex = -1;
        String selectedBreakpointId = null;
        int index = 0;
        for (Map<String, Object> log : breakpoints) {
            DynamicObject item = entries.addNew();
            item.set("breakpoint_time", D.t(log.get("time")));
            item.set("breakpoint_thread", log.get("thread"));
            item.set("breakpoint_script", D.s(log.get("script_short")));
            item.set("breakpoint_script_tag", log.get("script_long"));
            item.set("breakpoint_line", log.get("line"));
            item.set("breakpointid", log.get("id"));
            item.set("program", log.get("program"));
            item.set("username", log.get("username"));
            item.set("host", log.get("host"));
            Map<String, Object> meta = (Map<String, Object>) log.get("meta");
            item.set("debug_type", D.s(meta.get("type")));
            // An id match always wins, even over an earlier program match; otherwise the first row
            // with the same program is chosen. Example: rows A (program p), B (program q) and C
            // (id equal to breakpointId) give index 0 after A and index 2 after C. With no match
            // the result stays -1 and null.
            if (Objects.equals(log.get("id"), breakpointId)) {
                selectedIndex = index;
                selectedBreakpointId = breakpointId;
            } else if (selectedIndex < 0 && Objects.equals(log.get("program"), program)) {
                selectedBreakpointId = D.s(log.get("id"));
                selectedIndex = index;
            }
            index++;
        }

        view.getModel().getDataEntity(true).set("breakpoints", entries);
        view.updateView("breakpoints");
        // Returns the rebuilt collection, the chosen row index and the chosen breakpoint id.
        return new Triple(entries, selectedIndex, selectedBreakpointId);
    }

    /**
     * Returns the debug type of the first row whose breakpoint id matches, or an empty string when
     * none does.
     */
    public static String findDebugType(DynamicObjectCollection entries, String breakpointId) {
        String debugType = "";
        for (DynamicObject item : entries) {
            if (StringUtil.equals(D.s(item.get("breakpointid")), breakpointId)) {
                debugType = D.s(item.get("debug_type"));
                return debugType;
            }
        }
        return debugType;
    }

    /**
     * Yields a value only when exactly one row is selected; no selection or a multi-row selection
     * gives null.
     */
    public static String getSelectedBreakpointId(IFormView view) {
        int[] rows = ((EntryGrid) view.getControl("breakpoints")).getSelectRows();
        if (rows.length == 1) {
            return (String) view.getModel().getValue("breakpointid", rows[0]);
        }
        return null;
    }

    /**
     * Same single-row rule as getSelectedBreakpointId, reading the program column instead.
     */
    public static String getSelectedProgram(IFormView view) {
        int[] rows = ((EntryGrid) view.getControl("breakpoints")).getSelectRows();
        if (rows.length == 1) {
            return (String) view.getModel().getValue("program", rows[0]);
        }
        return null;
    }

    /**
     * Loads the instance's context, state and execution time, and returns the map that
     * Util.setStates fills from that row.
     */
    private static HashMap<String, Object> getErrorPassedPaths(long insId) {
        DynamicObject proc = QueryServiceHelper.queryOne("isc_sf_proc_inst", "context_tag,state,exec_time", QFilterUtil.builder()
            .put("id", "=", insId).build());
        HashMap<String, Object> params = new HashMap<>();
        Util.setStates(proc, params);
        return params;
    }

    /**
     * Looks up an ERROR log of the instance. The map holds "log" only when such a log exists, so
     * callers get an empty map otherwise.
     */
    private static Map<String, Object> getErrorLog(long insId) {
        QFilter[] filters = QFilterUtil.builder().put("proc_inst", "=", insId).put("type", "=", "ERROR").build();
        DynamicObject log = QueryServiceHelper.queryOne("isc_sf_proc_log", "content_tag", filters);
        Map<String, Object> data = new HashMap<>();
        if (log != null) {
            String content = D.s(log.get("content_tag"));
            data.put("log", content);
        }
        return data;
    }

    public static List<Map<String, Object>> getAllDebugTasks(IFormView view) {
        DynamicObjectCollection debugTask = view.getModel().getDataEntity(true).getDynamicObjectCollection("breakpoints");
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (DynamicObject task : debugTask) {
            Map<String, Object> thread = new HashMap<>();
            thread.put("username", task.get("username"));
            thread.put("breakpoint_time", task.get("breakpoint_time"));
            thread.put("breakpoint_thread", task.get("breakpoint_thread"));
            thread.put("breakpoint_script", task.get("breakpoint_script"));
            thread.put("breakpoint_line", task.get("breakpoint_line"));
            thread.put("breakpointid", task.get("breakpointid"));
            thread.put("host", task.get("host"));
            thread.put("program", task.get("program"));
            thread.put("debug_type", task.get("debug_type"));
            tasks.add(thread);
        }
        // Sorts by breakpoint time in descending order, so a row at 10:05 comes before a row at
        // 10:00.
        tasks.sort((t1, t2) -> {
            Timestamp time1 = D.t(t1.get("breakpoint_time"));
            Timestamp time2 = D.t(t2.get("breakpoint_time"));
            return time2.compareTo(time1);
        });

        return tasks;
    }
}
