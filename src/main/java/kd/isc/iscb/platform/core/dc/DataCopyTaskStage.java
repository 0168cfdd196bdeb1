/*
 * Records and runs stages of a start scheme. create saves a stage in state C that names the
 * trigger and its scheme. taskStageThread later loads the stage, creates a MANUAL execution, links
 * it on the stage and runs it in the same thread. The stage's end state is saved once the run
 * returns or throws.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Batch runs of a start scheme (isc_data_copy_taskstage): a stage is made for the start scheme,
 * and its thread runs an execution of it, recording which one and how it ended (S, or F with the
 * error).
 */
public final class DataCopyTaskStage {
    private static final String ENTITY = "isc_data_copy_taskstage";

    private DataCopyTaskStage() {
    }

    /** A new stage of the start scheme, saved in state C. */
    public static DynamicObject create(DynamicObject trigger) {
        DynamicObject stage = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Numbered like an execution, so two stages in the same millisecond share a number.
        stage.set("number", DataCopyTask.generateExecutionNumber(trigger));
        stage.set("data_trigger", trigger.getPkValue());
        stage.set("data_copy", trigger.get("data_copy_id"));
        stage.set("state", "C");
        stage.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { stage });
        return stage;
    }

    /** Runs the stage: an execution of its start scheme, started and recorded on the stage. */
    public static class taskStageThread implements Runnable {
        private final Object stageId;

        public taskStageThread(Object stageId) {
            this.stageId = stageId;
        }

        @Override
        public void run() {
            DynamicObject stage = BusinessDataServiceHelper.loadSingle(stageId, ENTITY);
            try {
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(D.l(stage.get("data_trigger_id")), "isc_data_copy_trigger");
                // MANUAL makes create return null while another execution of the trigger runs;
                // that is turned into an error so the stage ends F.
                DynamicObject execution = DataCopyTask.create(trigger, null, DataCopyTask.InitType.MANUAL);
                if (execution == null) {
                    throw new IscBizException("当前方案有任务正在运行，请稍后重试。");
                }
                // Saved before the run, so the stage points at its execution while it runs.
                stage.set("execution", execution.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] { stage });
                DataCopyTask.start(execution);
                // S only means start returned; the execution itself may have ended F, P or K.
                stage.set("state", "S");
            } catch (RuntimeException e) {
                stage.set("state", "F");
                stage.set("message_tag", ShowStackTraceUtil.getErrorMsg(e));
            }
            stage.set("modifytime", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] { stage });
        }
    }
}
