package kd.isc.iscb.platform.core.imp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Parses the resource files uploaded to an import batch (isc_dts_solution_deploy, the files its
 * attachment panel keeps) into the batch's main resources: a .dts file holds records of the
 * batch's resource type as a JSON list (a zip holds .dts files), as the resource export writes
 * them. Each record becomes a row (type, number, name, pk, time, the local copy's time) whose
 * content is the record with the batch's "$entityname"; it is imported by covering ("UPDATE"). A file that
 * can't be read becomes a FAILED row with the error. The rows parsed before are replaced; a batch
 * without files keeps its rows.
 */
public class FileResourceParseJob extends Job {

    static final String MAIN_TABLE = "t_iscb_dts_imp_mrs2";
    static final String REF_TABLE = "t_iscb_dts_imp_rrs2";
    static final String BATCH_ENTITY = "isc_dts_solution_deploy";

    private static final String INSERT = "INSERT INTO t_iscb_dts_imp_mrs2 (fentryid, fid, fseq, ftype, fnumber, fname,"
            + " fres_pk, fres_time, flocal_time, fcontent, fstate, fimporting_operation, fstack_trace)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final List<Integer> TYPES = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.CLOB,
            Types.VARCHAR, Types.VARCHAR, Types.CLOB);

    public FileResourceParseJob(long ownerId, String title) {
        super(title, ownerId);
    }

    @Override
    protected void execute() throws Exception {
        long id = getOwnerId();
        DynamicObject batch = BusinessDataServiceHelper.loadSingle(id, BATCH_ENTITY);
        String entity = FileResourceUtil.getEntityName(D.s(batch.get("res_type")));
        setBatchState(id, "PARSING", "READY");
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(BATCH_ENTITY, id, "attachmentpanel");
        setTotalWork(files.size());
        if (files.isEmpty()) {
            // a batch of no files (its rows put in by the resource center) keeps its rows
            setBatchState(id, "PARSED", "READY");
            return;
        }
        Connection cn = TX.getConnection("ISCB", false);
        boolean ok = false;
        int seq = 0;
        try {
            for (String table : new String[] {MAIN_TABLE, REF_TABLE}) {
                DbUtil.executeUpdate(cn, "DELETE FROM " + table + " WHERE fid = ?", Collections.singletonList(id),
                        Collections.singletonList(Types.BIGINT));
            }
            for (Map<String, Object> file : files) {
                checkCancelled();
                String name = D.s(file.get("name"));
                List<Object> records;
                try {
                    records = read(name, D.s(file.get("url")));
                } catch (Exception e) {
                    insert(cn, id, ++seq, entity, null, name, null, null, null, null, "FAILED", ShowStackTraceUtil.getErrorMsg(e));
                    worked(1);
                    continue;
                }
                for (Object record : records) {
                    seq = addRecord(cn, id, seq, entity, name, record);
                }
                worked(1);
            }
            ok = true;
        } finally {
            DbUtil.close(cn, ok);
        }
        setBatchState(id, "PARSED", "READY");
        setDescription(String.format(ResManager.loadKDString("共解析%s个资源。", "FileResourceParseJob_0",
                "isc-iscb-platform-core"), seq));
    }

    @SuppressWarnings("unchecked")
    private static int addRecord(Connection cn, long id, int seq, String entity, String file, Object record) {
        if (!(record instanceof Map) || ((Map<String, Object>) record).get("id") == null) {
            insert(cn, id, ++seq, entity, null, file, null, null, null, null, "FAILED",
                    String.format(ResManager.loadKDString("文件%1$s中的内容不是带有主键的记录：%2$s", "FileResourceParseJob_1",
                            "isc-iscb-platform-core"), file, Json.toString(record)));
            return seq;
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.putAll((Map<String, Object>) record);
        content.put("$entityname", entity);
        Object pk = content.get("id");
        String timeField = SolutionUtil.getTimeField(entity);
        DynamicObject local = QueryServiceHelper.exists(entity, pk) ? BusinessDataServiceHelper.loadSingle(pk, entity) : null;
        insert(cn, id, ++seq, entity, D.s(content.get("number")), D.s(content.get("name")), D.s(pk),
                D.t(content.get(timeField)), local == null ? null : D.t(local.get(timeField)), Json.toString(content),
                "READY", null);
        return seq;
    }

    private static void insert(Connection cn, long id, int seq, String entity, String number, String name, String pk,
            Object resTime, Object localTime, String content, String state, String stackTrace) {
        DbUtil.executeUpdate(cn, INSERT, Arrays.asList(IDService.get().genLongId(), id, seq,
                FileResourceUtil.getEntityTitle(entity), number, name, pk, resTime, localTime, content, state, "UPDATE",
                stackTrace), TYPES);
    }

    /** The records of a file: a .zip's .dts entries in turn, else the file itself. */
    private static List<Object> read(String name, String url) throws IOException {
        byte[] bytes;
        try (InputStream in = new URL(url).openStream()) {
            bytes = in.readAllBytes();
        }
        List<Object> records = new ArrayList<>();
        if (name != null && name.toLowerCase().endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (!e.isDirectory() && e.getName().toLowerCase().endsWith(".dts")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        zip.transferTo(out);
                        records.addAll(parse(out.toByteArray()));
                    }
                }
            }
        } else {
            records.addAll(parse(bytes));
        }
        return records;
    }

    private static List<?> parse(byte[] bytes) {
        Object json = Json.toObject(new String(bytes, StandardCharsets.UTF_8));
        return json instanceof List ? (List<?>) json : Collections.singletonList(json);
    }

    static void setBatchState(long id, String progress, String state) {
        Connection cn = TX.getConnection("ISCB", false);
        boolean ok = false;
        try {
            DbUtil.executeUpdate(cn, "UPDATE t_iscb_dts_imp2 SET fprogress = ?, fstate = ? WHERE fid = ?",
                    Arrays.asList(progress, state, id), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
            ok = true;
        } finally {
            DbUtil.close(cn, ok);
        }
    }
}
