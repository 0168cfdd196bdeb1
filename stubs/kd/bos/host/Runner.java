// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The runner: reads typed commands, one a line, and after each prints the form on top. Commands:
 * open FORMID [status=VIEW] [pk=ID] [list=ENTITY [filter=FIELD:VALUE]] [name=value ...] | set FIELD VALUE [ROW] |
 * addrow ENTRY | delrow ENTRY ROW | selrow ENTRY ROW... | click KEY | item KEY ITEM [OPKEY] | op KEY |
 * select ROW... | rowclick ROW [LIST] | link FIELD ROW [LIST] | tree KEY NODE | tab KEY PAGE | answer yes|no|ok|cancel |
 * upload KEY FILE | text KEY VALUE | event KEY NAME [ARGS] | search KEY [TEXT] | remove F7LIST [PK] | page LIST INDEX ROWS | tick |
 * wait (for the background jobs and debugged runs) | close | show | quit. Values: null, true, false, text
 * ("quoted" for spaces). An optional JSON data file given at start fills the store.
 */
public final class Runner {
    private static final Pattern TOKEN = Pattern.compile("(?:[^\\s\"]+|\"(?:[^\"\\\\]|\\\\.)*\")+");
    private final PrintStream out;
    private final Map<FormView, Integer> printed = new java.util.IdentityHashMap<>();
    /**
     * The forms async requests work on, with whether the request ended: what such a form shows is the
     * request's answer, printed by the `wait` that finds the request ended (not by whichever command
     * happens to print after it ended).
     */
    private final Map<FormView, java.util.concurrent.atomic.AtomicBoolean> answering = new java.util.concurrent.ConcurrentHashMap<>();

    public Runner(PrintStream out) {
        this.out = out;
        standin.search.LogSearchServer.ensureStarted();
        standin.connector.RemoteConnectorServer.ensureStarted();
        standin.llm.LanguageModelServer.ensureStarted();
        standin.k3cloud.K3CloudConnectorServer.ensureStarted();
    }

    public static void main(String[] args) throws Exception {
        Store.connect();
        if (args.length > 0) {
            Store.fill(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Runner r = new Runner(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!r.run(line)) {
                break;
            }
        }
    }

    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            t.add(m.group());
        }
        return t;
    }

    /** A token without its quotes; \" and \n inside quotes stand for a quote and a new line. */
    static String unq(String raw) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && quoted && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                sb.append(n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** How long a progress timer interval lasts for the runner's "tick". */
    private static final long TICK_MILLIS = 200;

    /** A typed value: null, true, false, a whole number (Long), a date yyyy-MM-dd (Date), or text; quoted text stays text. */
    static Object value(String raw) {
        if (raw.startsWith("\"")) {
            return unq(raw);
        }
        if (raw.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return java.sql.Date.valueOf(raw);
        }
        if (raw.startsWith("[")) {
            return com.alibaba.fastjson.JSON.parseArray(raw);
        }
        if (raw.startsWith("json:")) {
            return com.alibaba.fastjson.JSON.parse(unq(raw.substring(5)));
        }
        return "null".equals(raw) ? null : "true".equals(raw) ? Boolean.TRUE : "false".equals(raw) ? Boolean.FALSE
                : raw.matches("-?\\d{1,18}") ? (Object) Long.valueOf(raw) : raw;
    }

    /** Runs one command line and prints the state; false on quit. */
    public boolean run(String line) {
        List<String> t = tokens(line.trim());
        if (t.isEmpty() || t.get(0).startsWith("#")) {
            return true;
        }
        out.println("> " + line.trim());
        if ("quit".equals(t.get(0))) {
            return false;
        }
        Host.newRequest();
        try {
            exec(t);
        } catch (Throwable e) {
            Throwable c = e;
            while (c.getCause() != null && c instanceof IllegalStateException && c.getMessage() != null
                    && c.getMessage().startsWith("plugin")) {
                c = c.getCause();
            }
            out.println("exception: " + c.getClass().getSimpleName() + ": " + c.getMessage());
        }
        for (String r : Host.returned) {
            out.println("  " + r);
        }
        Host.returned.clear();
        try {
            print();
        } catch (RuntimeException e) {
            out.println("exception while printing: " + e);
        }
        return true;
    }

    private FormView top() {
        FormView v = Host.top();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private void exec(List<String> t) throws Exception {
        String cmd = t.get(0);
        switch (cmd) {
            case "open": {
                FormShowParameter p = new kd.bos.bill.BillShowParameter();
                for (String a : t.subList(2, t.size())) {
                    String k = a.substring(0, a.indexOf('='));
                    String v = a.substring(a.indexOf('=') + 1);
                    if ("list".equals(k)) {
                        ListShowParameter lp = new ListShowParameter();
                        lp.setBillFormId(v);
                        lp.setCustomParams(p.getCustomParams());
                        lp.setStatus(p.getStatus());
                        p = lp;
                    } else if ("filter".equals(k) && p instanceof ListShowParameter) {
                        ((ListShowParameter) p).getListFilterParameter().setFilter(
                                new kd.bos.orm.query.QFilter(v.substring(0, v.indexOf(':')), "=", value(v.substring(v.indexOf(':') + 1))));
                    } else if ("status".equals(k)) {
                        p.setStatus(OperationStatus.valueOf(v));
                    } else if ("bill".equals(k)) {
                        // a bill opened in a bill status (ADDNEW, EDIT, VIEW)
                        kd.bos.bill.BillShowParameter bp = new kd.bos.bill.BillShowParameter();
                        bp.setBillStatus(kd.bos.bill.BillOperationStatus.valueOf(v));
                        bp.setStatus(OperationStatus.valueOf(v));
                        bp.setCustomParams(p.getCustomParams());
                        bp.setPkId(p.getPkId());
                        p = bp;
                    } else if ("pk".equals(k)) {
                        p.setPkId(value(v));
                    } else {
                        p.setCustomParam(k, value(v));
                    }
                }
                p.setFormId(t.get(1));
                Host.open(p, Host.top());
                break;
            }
            case "set": {
                FormView v = top();
                int row = t.size() > 3 ? Integer.parseInt(t.get(3)) : -1;
                String entry = v.meta.entryOf(t.get(1));
                Control c = v.getControl(t.get(1));
                kd.bos.form.field.FieldEdit edit = c instanceof kd.bos.form.field.FieldEdit ? (kd.bos.form.field.FieldEdit) c
                        : new kd.bos.form.field.FieldEdit();
                edit.setKey(t.get(1));
                kd.bos.form.events.BeforeFieldPostBackEvent e = new kd.bos.form.events.BeforeFieldPostBackEvent(edit, t.get(1),
                        value(t.get(2)), row >= 0 || entry == null ? row : v.model.getEntryCurrentRowIndex(entry));
                v.fire(p -> p.beforeFieldPostBack(e));
                if (row >= 0 && entry != null) {
                    // editing a cell focuses its row
                    v.model.setEntryCurrentRowIndex(entry, row);
                }
                if (!e.isCancel()) {
                    v.model.setValue(t.get(1), value(t.get(2)), row);
                }
                break;
            }
            case "addrow": {
                FormView v = top();
                int row = v.model.createNewEntryRow(t.get(1));
                // a row the user adds has its id at once, as the platform gives it
                v.model.getEntryRowEntity(t.get(1), row).set("id", Store.newId());
                kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                        v.model, new kd.bos.dataentity.metadata.IDataEntityProperty(t.get(1)), new kd.bos.entity.datamodel.RowDataEntity[] {
                            new kd.bos.entity.datamodel.RowDataEntity(row, v.model.getEntryRowEntity(t.get(1), row))});
                v.fire(p -> p.afterAddRow(e));
                break;
            }
            case "delrow": {
                FormView v = top();
                kd.bos.entity.property.EntryProp entry = new kd.bos.entity.property.EntryProp(t.get(1));
                int[] rows = {Integer.parseInt(t.get(2))};
                kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before =
                        new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(v.model, entry, rows);
                v.fire(p -> p.beforeDeleteRow(before));
                if (!before.isCancel()) {
                    v.model.deleteEntryRow(t.get(1), rows[0]);
                    v.fire(p -> p.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(v.model, entry, rows)));
                }
                break;
            }
            case "selrow": {
                Control grid = top().getControl(t.get(1));
                int[] rows = new int[t.size() - 2];
                for (int i = 2; i < t.size(); i++) {
                    rows[i - 2] = Integer.parseInt(t.get(i));
                }
                if (rows.length > 0) {
                    top().model.setEntryCurrentRowIndex(t.get(1), rows[rows.length - 1]);
                }
                if (grid instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) grid).selectRows(rows, rows.length > 0 ? rows[rows.length - 1] : -1);
                }
                break;
            }
            case "click":
                control(t.get(1)).click();
                break;
            case "item":
                control(t.get(1)).itemClick(t.get(2), t.size() > 3 ? t.get(3) : t.get(2));
                break;
            case "op":
                top().invokeOperation(t.get(1));
                break;
            case "select": {
                List<Object> ids = new ArrayList<>();
                DynamicObjectCollection rows = top().isList() || list(top()) == null || list(top()).getEntity() == null
                        ? top().listRows() : list(top()).rows();
                for (String r : t.subList(1, t.size())) {
                    ids.add(rows.get(Integer.parseInt(r)).getPkValue());
                }
                top().select(ids, rows);
                break;
            }
            case "rowclick": {
                FormView v = top();
                int row = Integer.parseInt(t.get(1));
                if (t.size() > 2) {
                    BillList embedded = (BillList) control(t.get(2));
                    Object pk = embedded.rows().get(row).getPkValue();
                    if (!java.util.Arrays.asList(v.selected.getPrimaryKeyValues()).contains(pk)) {
                        v.select(List.of(pk), embedded.rows());
                    }
                    ListSelectedRow r = v.selected.stream().filter(x -> pk.equals(x.getPrimaryKeyValue())).findFirst().get();
                    r.setRowKey(row);
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    rows.add(r);
                    for (ListRowClickListener l : new ArrayList<>(embedded.getRowClickListeners())) {
                        l.listRowClick(new ListRowClickEvent(embedded, r, rows));
                    }
                    break;
                }
                v.select(List.of(v.listRows().get(row).getPkValue()), v.listRows());
                ListSelectedRow r = v.selected.get(0);
                r.setRowKey(row);
                ListRowClickEvent e = new ListRowClickEvent(list(v), r, v.selected);
                for (Object p : listeners(v, true)) {
                    ((ListRowClickListener) p).listRowClick(e);
                }
                break;
            }
            case "link": {
                FormView v = top();
                int row = Integer.parseInt(t.get(2));
                BillList embedded = t.size() > 3 ? (BillList) control(t.get(3)) : null;
                if (embedded != null) {
                    List<DynamicObject> rows = embedded.rows();
                    v.select(List.of(rows.get(row).getPkValue()), rows);
                    ListSelectedRow r = v.selected.get(0);
                    r.setRowKey(row);
                    BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(embedded, t.get(1), row, r);
                    for (HyperLinkClickListener l : new ArrayList<>(embedded.getHyperLinkListeners())) {
                        l.hyperLinkClick(e);
                    }
                } else if (v.isList()) {
                    v.select(List.of(v.listRows().get(row).getPkValue()));
                    ListSelectedRow r = v.selected.get(0);
                    r.setRowKey(row);
                    HyperLinkClickArgs a = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list(v), t.get(1), row, r));
                    v.fire(p -> {
                        if (p instanceof AbstractListPlugin) {
                            ((AbstractListPlugin) p).billListHyperLinkClick(a);
                        }
                    });
                    for (Object p : listeners(v, false)) {
                        ((HyperLinkClickListener) p).hyperLinkClick(a.getHyperLinkClickEvent());
                    }
                } else {
                    Control grid = v.getControl(v.meta.entryOf(t.get(1)));
                    kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(grid, t.get(1), row);
                    if (grid instanceof kd.bos.form.control.EntryGrid) {
                        ((kd.bos.form.control.EntryGrid) grid).hyperLink(e);
                    }
                }
                break;
            }
            case "detail":
                ((kd.bos.form.field.BasedataEdit) control(t.get(1))).viewDetail();
                break;
            case "f7": {
                String entry = top().meta.entryOf(t.get(1));
                ((kd.bos.form.field.BasedataEdit) control(t.get(1))).select(value(t.get(2)),
                        entry == null ? -1 : top().model.getEntryCurrentRowIndex(entry));
                break;
            }
            case "cell":
            case "dblcell":
                ((kd.bos.form.control.EntryGrid) control(t.get(1))).cellClick(Integer.parseInt(t.get(2)),
                        t.size() > 3 ? t.get(3) : null, cmd.equals("dblcell"));
                break;
            case "tree": {
                Control c = control(t.get(1));
                if (c instanceof TreeMenu) {
                    ((TreeMenu) c).clickNode(t.get(2));
                } else {
                    ((kd.bos.form.control.TreeView) c).clickNode(unq(t.get(2)));
                }
                break;
            }
            case "group":
                Host.clickGroup(top(), t.get(1));
                break;
            case "expand":
                ((kd.bos.form.control.TreeView) control(t.get(1))).expandNode(unq(t.get(2)));
                break;
            case "row":
            case "dblrow":
                ((kd.bos.form.control.EntryGrid) control(t.get(1))).rowClick(Integer.parseInt(t.get(2)), cmd.equals("dblrow"));
                break;
            case "search":
                ((kd.bos.form.control.Search) control(t.get(1))).enter(t.size() > 2 ? unq(t.get(2)) : null);
                break;
            case "page":
                ((BillList) control(t.get(1))).page(Integer.parseInt(t.get(2)), Integer.parseInt(t.get(3)));
                break;
            case "remove":
                ((kd.bos.list.F7SelectedList) control(t.get(1))).remove(t.size() > 2 ? unq(t.get(2)) : null);
                break;
            case "step":
                // a click on a wizard's step
                ((kd.bos.form.container.Wizard) control(t.get(1))).setCurrentStep(Integer.parseInt(t.get(2)));
                break;
            case "front":
                // the user turns to another open page (e.g. the parent of a page shown in its container)
                Host.front(t.get(1));
                break;
            case "tab":
                ((Tab) control(t.get(1))).select(t.get(2));
                break;
            case "answer":
                Host.answer(top(), java.util.Arrays.stream(MessageBoxResult.values())
                        .filter(r -> r.name().equalsIgnoreCase(t.get(1))).findFirst().orElseThrow(
                                () -> new IllegalArgumentException("no answer " + t.get(1))));
                break;
            case "text":
                // typing into a text control (a code editor)
                ((kd.bos.form.control.CodeEdit) control(t.get(1))).setText(unq(t.get(2)));
                break;
            case "upload":
                ((kd.bos.form.control.AttachmentPanel) control(t.get(1))).upload(Paths.get(unq(t.get(2))));
                break;
            case "event": {
                CustomEventArgs e = new CustomEventArgs(top(), t.get(1), t.get(2), t.size() > 3 ? unq(t.get(3)) : null);
                top().fire(p -> p.customEvent(e));
                break;
            }
            case "tick":
                // one interval of the progress timer passes: work running in the background goes on meanwhile
                Thread.sleep(TICK_MILLIS);
                for (FormView v : new ArrayList<>(Host.STACK)) {
                    for (Control c : new ArrayList<>(v.controls.values())) {
                        if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                            ((ProgressBar) c).tick();
                        }
                    }
                }
                break;
            case "async": {
                // a request the browser sends while the user goes on in another tab (a debugged script run
                // waits at its breakpoints meanwhile); counted as debugged work until it ends
                List<String> request = new ArrayList<>(t.subList(1, t.size()));
                java.util.concurrent.atomic.AtomicBoolean ended = new java.util.concurrent.atomic.AtomicBoolean();
                answering.put(top(), ended);
                kd.isc.iscb.platform.core.debug.ScriptDebugCache.running(true);
                Thread th = new Thread(() -> {
                    kd.isc.iscb.platform.core.debug.ScriptDebugCache.tracked();
                    try {
                        exec(request);
                    } catch (Throwable e) {
                        out.println("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    } finally {
                        ended.set(true);
                        kd.isc.iscb.platform.core.debug.ScriptDebugCache.running(false);
                    }
                }, "async-request");
                th.setDaemon(true);
                th.start();
                kd.isc.iscb.platform.core.debug.ScriptDebugCache.awaitSettled(30000);
                break;
            }
            case "wait":
                if (!kd.isc.iscb.platform.core.job.JobEngine.awaitIdle(30000)
                        || !kd.isc.iscb.platform.core.task.LightTaskManager.awaitIdle(30000)
                        || !kd.isc.iscb.platform.core.debug.ScriptDebugCache.awaitSettled(30000)) {
                    out.println("jobs still running after 30 s");
                }
                answering.values().removeIf(java.util.concurrent.atomic.AtomicBoolean::get);
                break;
            case "close":
                top().close();
                break;
            case "return": {
                // the form on top hands a value back to its parent and closes, as its own plugin
                // does (a picker whose plugin this project doesn't hold)
                FormView v = top();
                v.returnDataToParent(t.size() > 1 ? value(t.get(1)) : null);
                v.close();
                break;
            }
            case "colfilter": {
                // the user opens the filter of a list column (a combo): the list's plugins set the values it offers
                FormView v = top();
                List<kd.bos.entity.ValueMapItem> items = new ArrayList<>();
                for (kd.bos.form.field.ComboItem i : ((kd.bos.form.field.ComboEdit) control(t.get(1))).getComboItems()) {
                    items.add(new kd.bos.entity.ValueMapItem(i.getValue(), i.getCaption()));
                }
                kd.bos.form.events.ListColumnCompareTypesSetEvent e = new kd.bos.form.events.ListColumnCompareTypesSetEvent(
                        list(v), t.get(1), items);
                v.fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).listColumnCompareTypesSet(e);
                    }
                });
                List<String> offered = new ArrayList<>();
                e.getComboItems().forEach(i -> offered.add(i.getValue()));
                list(v).getState().put("filter " + t.get(1), offered.toString());
                break;
            }
            case "show":
                printed.clear();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private Control control(String key) {
        Control c = top().getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + top().meta.id);
        }
        return c;
    }

    private static BillList list(FormView v) {
        for (Map.Entry<String, String> e : v.meta.controls.entrySet()) {
            if ("BillList".equals(e.getValue())) {
                return v.getControl(e.getKey());
            }
        }
        return null;
    }

    private static List<Object> listeners(FormView v, boolean rows) {
        BillList l = list(v);
        List<Object> out = new ArrayList<>();
        if (l != null) {
            out.addAll(rows ? l.getRowClickListeners() : l.getHyperLinkListeners());
        }
        if (rows) {
            for (Object p : v.plugins) {
                if (p instanceof AbstractListPlugin && !out.contains(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.get("name") != null ? o.get("name") : o.get("number");
            return "{" + o.getDataEntityType().getName() + " " + o.getPkValue() + (name == null ? "" : " " + name) + "}";
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        }
        return String.valueOf(v);
    }

    private static String row(DynamicObject o) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection) && e.getValue() != null) {
                sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(text(e.getValue()));
            }
        }
        return sb.toString();
    }

    /** Prints the form on top and the messages shown since the last print. */
    void print() {
        for (String n : Host.NOTES) {
            out.println(n);
        }
        Host.NOTES.clear();
        for (FormView v : Host.STACK) {
            if (answering.containsKey(v)) {
                continue;
            }
            for (int i = printed.getOrDefault(v, 0); i < v.messages.size(); i++) {
                out.println("[" + v.meta.id + "] " + v.messages.get(i));
            }
            printed.put(v, v.messages.size());
        }
        FormView v = Host.top();
        if (v == null) {
            out.println("== (no form open)");
            return;
        }
        String caption = v.param.getCaption() != null ? v.param.getCaption() : v.meta.caption;
        out.println("== " + v.meta.id + " \"" + caption + "\" " + v.status + (v.isList() ? " list of " + v.listEntity() : ""));
        DynamicObject data = v.model.getDataEntity();
        if (!v.isList()) {
            for (Map.Entry<String, Object> e : data.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    out.println("  " + e.getKey() + " = " + text(e.getValue()));
                }
            }
            for (Map.Entry<String, Object> e : data.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                    out.println("  entry " + e.getKey() + " (" + rows.size() + " rows):");
                    for (int i = 0; i < rows.size(); i++) {
                        out.println("    [" + i + "] " + row(rows.get(i)));
                    }
                }
            }
        } else {
            DynamicObjectCollection rows = v.listRows();
            out.println("  rows (" + rows.size() + "):");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder cols = new StringBuilder();
                for (String c : v.meta.textColumns) {
                    kd.bos.entity.datamodel.events.PackageDataEvent ev = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new kd.bos.entity.list.column.DynamicTextColumnDesc(c), rows.get(i));
                    for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(v.plugins)) {
                        if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                            ((kd.bos.list.plugin.AbstractListPlugin) p).packageData(ev);
                        }
                    }
                    cols.append(", ").append(c).append('=').append(ev.getFormatValue());
                }
                out.println("    [" + i + "] " + row(rows.get(i)) + cols);
            }
            ListSelectedRowCollection s = v.selected;
            if (!s.isEmpty()) {
                out.println("  selected: " + java.util.Arrays.toString(s.getPrimaryKeyValues()));
            }
        }
        for (Map.Entry<String, Control> e : new ArrayList<>(v.controls.entrySet())) {
            if (e.getValue() instanceof BillList && ((BillList) e.getValue()).getEntity() != null) {
                List<DynamicObject> rows = ((BillList) e.getValue()).rows();
                out.println("  list " + e.getKey() + " (" + rows.size() + " rows):");
                for (int i = 0; i < rows.size(); i++) {
                    out.println("    [" + i + "] " + row(rows.get(i)));
                }
            }
        }
        if (v.param.getCustomParams() != null && !v.param.getCustomParams().isEmpty()) {
            out.println("  params: " + v.param.getCustomParams());
        }
        if (!v.visible.isEmpty()) {
            out.println("  visible: " + v.visible);
        }
        if (!v.enabled.isEmpty()) {
            out.println("  enabled: " + v.enabled);
        }
        for (Map.Entry<String, Control> e : v.controls.entrySet()) {
            if (!e.getValue().getState().isEmpty()) {
                out.println("  control " + e.getKey() + ": " + e.getValue().getState());
            }
        }
        if (v.confirm != null) {
            out.println("  (a confirm box waits for an answer)");
        }
    }
}
