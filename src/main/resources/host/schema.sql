-- The platform's database (H2, MODE=MySQL), made at start. One table an entity (host/entities.json).
-- Primary key fid; a field x is the column fx; references hold the referenced record's fid.

-- data copy schemes (isc_data_copy)
CREATE TABLE t_iscb_data_copy (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fschema_category VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- start schemes of data copy (isc_data_copy_trigger)
CREATE TABLE t_isc_data_copy_trigger (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fdata_copy BIGINT,
  fschema_category VARCHAR(255),
  ftotal_count BIGINT,
  fjob_mutex BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- executions of data copy (isc_data_copy_execution)
CREATE TABLE t_isc_data_copy_execution (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fstate VARCHAR(255),
  fdata_copy_trigger BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- processing log rows of an execution (isc_data_copy_exec_log)
CREATE TABLE t_isc_data_copy_exec_log (
  fid BIGINT PRIMARY KEY,
  fstate VARCHAR(255),
  fdata_copy_execution BIGINT,
  fjudgefields VARCHAR(255),
  fmessage_tag CLOB,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- system connections (isc_database_link)
CREATE TABLE t_isc_database_link (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fdatabase_type VARCHAR(255),
  fenable VARCHAR(255),
  flicense_info VARCHAR(255),
  fdeploy_state VARCHAR(255),
  fcircuit_break_rule BIGINT,
  fdum_link BIGINT,
  fstate VARCHAR(255),
  fserver_ip VARCHAR(255),
  fserver_port VARCHAR(255),
  fhttp_protocal VARCHAR(255),
  fweb_app VARCHAR(255),
  fuser VARCHAR(255),
  fpassword VARCHAR(255),
  fnewpwd VARCHAR(255),
  fsql_database VARCHAR(255),
  foracle_service VARCHAR(255),
  fdata_center VARCHAR(255),
  fcharset VARCHAR(255),
  faccount VARCHAR(255),
  ftenant VARCHAR(255),
  fappid VARCHAR(255),
  fappsecret VARCHAR(255),
  fappsecret_new VARCHAR(255),
  fierp_proxy_user BIGINT,
  fcur_account VARCHAR(255),
  fsource_app VARCHAR(255),
  fisv VARCHAR(255),
  fhas_assign_perm BOOLEAN,
  fattr1 VARCHAR(255),
  fattr2 VARCHAR(255),
  fattr3 VARCHAR(255),
  fattr4 VARCHAR(255),
  fattr5 VARCHAR(255),
  fattr6 VARCHAR(255),
  fattr7 VARCHAR(1000),
  fattr8 VARCHAR(255),
  fattr9 CLOB,
  fattr_e1 VARCHAR(2000),
  fattr_e2 VARCHAR(2000),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- connection types (isc_connection_type), with their parameters (entryentity)
CREATE TABLE t_iscb_connection_type (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ffactory_class VARCHAR(255),
  fconfig_form VARCHAR(255),
  fscript_extension VARCHAR(255),
  fiscustom BOOLEAN DEFAULT FALSE,
  fenable VARCHAR(255),
  fpreset VARCHAR(255),
  fpermit VARCHAR(255),
  fdomain VARCHAR(255),
  flogo VARCHAR(255),
  findex INT,
  fauthorization_type VARCHAR(255),
  flogin_script VARCHAR(255),
  flogin_script_tag CLOB,
  finvoke_script VARCHAR(255),
  finvoke_script_tag CLOB,
  ftest_script VARCHAR(255),
  ftest_script_tag CLOB,
  frefresh_script VARCHAR(255),
  frefresh_script_tag CLOB,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_iscb_connection_type_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparams_number VARCHAR(255),
  fparams_name VARCHAR(255),
  fparams_type VARCHAR(255),
  fparams_preset BOOLEAN,
  fentity_type VARCHAR(255),
  fenum_values CLOB,
  fdefault_value VARCHAR(255),
  fis_required BOOLEAN
);

-- circuit-breaker rules (isc_circuit_break_rule)
CREATE TABLE t_isc_circuit_break_rule (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftype VARCHAR(255),
  fsliding_window INT,
  fbreak_duration INT,
  fmin_request_count INT,
  fenable VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- job mutexes (isc_job_mutex), referenced by job_mutex
CREATE TABLE t_isc_job_mutex (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);

-- service flows (isc_service_flow)
CREATE TABLE t_isc_service_flow (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fjob_mutex BIGINT,
  finit_mode VARCHAR(255),
  fdefine_json_tag CLOB,
  fversion INT,
  fis_released BOOLEAN,
  fclassification BIGINT,
  fproc_digest VARCHAR(255),
  fcreator BIGINT,
  fmodifier BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- variables of a service flow (isc_service_flow.variables)
CREATE TABLE t_isc_service_flow_var (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fvar_name VARCHAR(255),
  fvar_desc VARCHAR(255),
  fvar_category VARCHAR(255),
  fvar_type BIGINT,
  fvar_source VARCHAR(255),
  fis_array BOOLEAN,
  fis_input_param BOOLEAN,
  fis_output_param BOOLEAN,
  finit_value VARCHAR(255)
);

-- resources a service flow uses (isc_service_flow.resources)
CREATE TABLE t_isc_service_flow_res (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fres_category VARCHAR(255),
  fres_ref BIGINT,
  fres_alias VARCHAR(255),
  fres_source_text VARCHAR(255)
);
-- the column the given SQL of the value-mapping list names for a resource's id
ALTER TABLE t_isc_service_flow_res ADD COLUMN fresouce BIGINT GENERATED ALWAYS AS (fres_ref);

-- the planning system's collection tasks (epdm_etl_task) that a flow's collection-task node calls, with their parameters
-- the processes of the RPA service stand-in (standin.rpa.RpaService) and their input parameters
CREATE TABLE t_rpa_process (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fversion VARCHAR(50)
);
CREATE TABLE t_rpa_process_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_name VARCHAR(255),
  fparam_desc VARCHAR(255),
  fparam_type VARCHAR(50),
  fis_empty VARCHAR(10),
  fparam_value VARCHAR(255),
  fproc_var VARCHAR(255)
);
-- the runs (tasks) the RPA service stand-in took
CREATE TABLE t_rpa_task (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fversion VARCHAR(50),
  frobot VARCHAR(255),
  fuser BIGINT,
  fstatus VARCHAR(50)
);
CREATE TABLE t_epdm_etl_task (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fstatus VARCHAR(10)
);
CREATE TABLE t_epdm_etl_task_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_number VARCHAR(255),
  fparam_name VARCHAR(255),
  fparam_type VARCHAR(255),
  fismultiple VARCHAR(10),
  fparam_value VARCHAR(255)
);

-- released versions of service flows (isc_service_flow_r); define_json_tag is the define that runs
-- (variables, resources, diagram); fflow_id is the flow's id under the name the given SQL uses
CREATE TABLE t_isc_service_flow_r (
  fid BIGINT PRIMARY KEY,
  fflow BIGINT,
  fflow_id BIGINT GENERATED ALWAYS AS (fflow),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fversion INT,
  finit_mode VARCHAR(255),
  fdefine_json_tag CLOB,
  fcreator BIGINT,
  fmodifier BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- process instances of released flows (isc_sf_proc_inst); context_tag holds the run's state
CREATE TABLE t_isc_sf_proc_inst (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fflow BIGINT,
  fstate VARCHAR(255),
  fmessage CLOB,
  fdebug VARCHAR(255),
  fexec_time BIGINT,
  fcontext_tag CLOB,
  fcontext_length INT,
  fcreator BIGINT,
  fserver_instance VARCHAR(255),
  fcreated_time TIMESTAMP,
  fmodified_time TIMESTAMP,
  fend_time TIMESTAMP
);

-- open waits of process instances at timer and event waiting nodes (isc_sf_waiting_event)
CREATE TABLE t_isc_sf_waiting_event (
  fid BIGINT PRIMARY KEY,
  fproc_inst BIGINT,
  fservice_flow BIGINT,
  fnode VARCHAR(255),
  fnode_title VARCHAR(255),
  fnode_type VARCHAR(50),
  fdata_schema BIGINT,
  fevents VARCHAR(255),
  ffilter_tag CLOB,
  fcreated_time TIMESTAMP
);

-- node runs of process instances (isc_sf_proc_log)
CREATE TABLE t_isc_sf_proc_log (
  fid BIGINT PRIMARY KEY,
  fproc_inst BIGINT,
  fnode VARCHAR(255),
  fnode_title VARCHAR(255),
  fnode_type VARCHAR(255),
  fstate VARCHAR(255),
  fmessage CLOB,
  ftype VARCHAR(255),
  fcontent_tag CLOB,
  felapsed BIGINT,
  fcreated_time TIMESTAMP
);

-- import records of resources (isc_dts_imp); res_type is "name(entity)"
CREATE TABLE t_isc_dts_imp (
  fid BIGINT PRIMARY KEY,
  fres_type VARCHAR(255)
);

-- server instances of the cluster that run process instances (isc_server_instance)
CREATE TABLE t_isc_server_instance (
  fid BIGINT PRIMARY KEY,
  finstance_id VARCHAR(255),
  fip VARCHAR(255)
);

-- simple value types of flow variables (isc_type_simple_value)
CREATE TABLE t_isc_type_simple_value (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);

-- data flow triggers (iscx_data_flow_trigger)
CREATE TABLE t_iscx_data_flow_trigger (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fjob_mutex BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- data comparison schemes (isc_data_comp)
CREATE TABLE t_isc_data_comp (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fjob_mutex BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- solution center (isc_solution_center)
CREATE TABLE t_isc_solution_center (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fversion VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- licence white list (isc_white_list)
CREATE TABLE t_isc_white_list (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftype VARCHAR(255),
  fspk VARCHAR(255),
  fstate VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- resource licences (isc_lic_resource)
CREATE TABLE t_isc_lic_resource (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftype VARCHAR(255),
  fresourceid BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- web APIs (isc_apic_webapi)
CREATE TABLE t_iscb_apic_webapi (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP,
  fcreator BIGINT,
  fmodifier BIGINT,
  fgroup BIGINT,
  fconn_type BIGINT,
  fschema_category BIGINT,
  fsource_app VARCHAR(255),
  fmethod VARCHAR(20),
  furl_prefix VARCHAR(255),
  furl_path VARCHAR(255),
  fis_multipart BOOLEAN,
  fbody_type VARCHAR(100),
  fneed_format_result BOOLEAN,
  freq_body_root_type VARCHAR(20),
  fscript_mode BOOLEAN,
  finvoke_script_tag CLOB,
  fnot_publish BOOLEAN,
  frecord_log VARCHAR(10),
  fresult CLOB,
  fdescription VARCHAR(500)
);

-- URL parameters, headers, body and response fields of web APIs (isc_apic_webapi entries)
CREATE TABLE t_iscb_apic_webapi_url (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  furl_param_name VARCHAR(255),
  furl_param_value VARCHAR(2000),
  furl_param_desc VARCHAR(255),
  furl_param_type VARCHAR(50),
  furl_param_is_array BOOLEAN,
  furl_param_required BOOLEAN
);

CREATE TABLE t_iscb_apic_webapi_head (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  freq_h_param_name VARCHAR(255),
  freq_h_param_value VARCHAR(2000),
  freq_h_param_desc VARCHAR(255),
  freq_h_param_type VARCHAR(50),
  freq_h_param_required BOOLEAN
);

CREATE TABLE t_iscb_apic_webapi_body (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fpid BIGINT,
  freq_b_param_name VARCHAR(255),
  freq_b_param_desc VARCHAR(255),
  freq_b_param_type VARCHAR(50),
  freq_b_param_example VARCHAR(2000),
  freq_b_param_is_array BOOLEAN,
  freq_b_param_required BOOLEAN
);

CREATE TABLE t_iscb_apic_webapi_resp (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fpid BIGINT,
  fresp_b_param_name VARCHAR(255),
  fresp_b_param_desc VARCHAR(255),
  fresp_b_param_type VARCHAR(50),
  fresp_b_param_example VARCHAR(2000),
  fresp_b_param_is_array BOOLEAN,
  fresp_b_param_required BOOLEAN
);

-- custom script APIs (isc_apic_script) and open APIs (isc_apic_for_external_api), with their parameters
CREATE TABLE t_iscb_apic_script (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fpreset VARCHAR(10),
  frecord_log VARCHAR(10),
  fnot_publish BOOLEAN,
  fopenapi_version VARCHAR(10),
  fnamespace VARCHAR(255),
  fwsinputparam VARCHAR(255),
  fwsoutputparam VARCHAR(255),
  fscript VARCHAR(2000),
  fscript_tag CLOB,
  fdescription VARCHAR(500),
  fschema_category BIGINT,
  fcreator BIGINT,
  fmodifier BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

CREATE TABLE t_iscb_apic_script_in (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  finput_field VARCHAR(255),
  finput_data_type VARCHAR(50),
  finput_is_array BOOLEAN,
  frequired BOOLEAN,
  finput_description VARCHAR(255)
);

CREATE TABLE t_iscb_apic_script_out (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  foutput_field VARCHAR(255),
  foutput_data_type VARCHAR(50),
  foutput_is_array BOOLEAN,
  foutput_description VARCHAR(255)
);

-- APIs backed by a service flow (isc_apic_by_sf), with the parameters and results shown from the flow
CREATE TABLE t_iscb_apic_by_sf (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fservice_flow BIGINT,
  fasyn BOOLEAN,
  foriginal_data BOOLEAN,
  fnot_publish BOOLEAN,
  fopenapi_version VARCHAR(10),
  frecord_log VARCHAR(10),
  fdescription VARCHAR(500),
  fcreator BIGINT,
  fmodifier BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_iscb_apic_by_sf_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_field VARCHAR(255),
  fparam_cata VARCHAR(50),
  fparam_type VARCHAR(255),
  fparam_remark VARCHAR(255),
  fparam_multi VARCHAR(10)
);
CREATE TABLE t_iscb_apic_by_sf_res (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fres_field VARCHAR(255),
  fres_cata VARCHAR(50),
  fres_type VARCHAR(255),
  fres_remark VARCHAR(255),
  fres_multi VARCHAR(10)
);

CREATE TABLE t_iscb_apic_external (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fservice VARCHAR(255),
  fdescription VARCHAR(500),
  fnot_publish BOOLEAN,
  fomit_empty_params BOOLEAN,
  fschema_category BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

CREATE TABLE t_iscb_apic_external_in (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  finput_field VARCHAR(255),
  finput_data_type VARCHAR(50),
  finput_is_array BOOLEAN,
  frequired BOOLEAN,
  finput_description VARCHAR(255)
);

CREATE TABLE t_iscb_apic_external_out (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  foutput_field VARCHAR(255),
  foutput_data_type VARCHAR(50),
  foutput_is_array BOOLEAN,
  foutput_description VARCHAR(255)
);

-- categories of schemes and APIs (isc_schema_category)
CREATE TABLE t_isc_schema_category (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);

-- callers of published APIs (isc_apic_caller)
CREATE TABLE t_isc_apic_caller (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- timers that call APIs (isc_call_api_by_timer)
CREATE TABLE t_isc_call_api_by_timer (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fcron_expr VARCHAR(255),
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP,
  finterval VARCHAR(20),
  fexe_job_user VARCHAR(255),
  fformat_script VARCHAR(2000),
  fformat_script_tag CLOB,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- requests sent from the API debugging page (isc_api_post_log)
CREATE TABLE t_isc_api_post_log (
  fid BIGINT PRIMARY KEY,
  furl VARCHAR(2000),
  fmethod VARCHAR(20),
  fstatus VARCHAR(20),
  fcreator BIGINT,
  fcreatetime TIMESTAMP,
  fapi_model VARCHAR(500),
  fapi_model_tag CLOB
);

-- calls of APIs (isc_api_call_log)
CREATE TABLE t_isc_api_call_log (
  fid BIGINT PRIMARY KEY,
  fapi_type VARCHAR(100),
  fapi_id BIGINT,
  fapi_number VARCHAR(255),
  fstate VARCHAR(10),
  frequest CLOB,
  fresponse CLOB,
  fduration BIGINT,
  fcreatetime TIMESTAMP
);

-- message queue servers (isc_mq_server)
CREATE TABLE t_isc_mq_server (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- environment variables (isc_env_variable)
CREATE TABLE t_isc_env_variable (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fvalue VARCHAR(255),
  fenable VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- Tables of kd.isc.iscb.platform.core.app.AppParameterServiceHelper
-- and kd.isc.iscb.platform.core.job.JobEngine.

-- App parameters (entity isc_app_param): one row per key, the value as text.
CREATE TABLE IF NOT EXISTS t_isc_app_param (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(100) NOT NULL UNIQUE,
    fvalue CLOB
);

-- Job instances (entity isc_job_inst): one row per job of the job engine. fparam/fremark hold the
-- first 255 characters of fparam_tag/fremark_tag (the parameter text and the failure stack trace).
CREATE TABLE IF NOT EXISTS t_isc_job_inst (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftype VARCHAR(100),
    fname VARCHAR(255),
    fjob_owner BIGINT DEFAULT 0,
    fparam VARCHAR(255),
    fparam_tag CLOB,
    fstate VARCHAR(20),
    fpriority INT DEFAULT 0,
    ftotal_work BIGINT DEFAULT 0,
    fcompleted_work BIGINT DEFAULT 0,
    fdescription VARCHAR(500),
    fremark VARCHAR(255),
    fremark_tag CLOB,
    fcreatetime TIMESTAMP,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP,
    fcreator BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_isc_job_inst_owner ON t_isc_job_inst (fjob_owner);
-- data sources of a system connection (isc_data_source)
CREATE TABLE t_isc_datasource (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftype VARCHAR(255),
  fconnection_type VARCHAR(255),
  fdblink BIGINT,
  fmqlink BIGINT,
  fstatus VARCHAR(255),
  fenable VARCHAR(255),
  fremark VARCHAR(255),
  fmasterid BIGINT,
  fcreator BIGINT,
  flast_modifier BIGINT,
  fcreated_time TIMESTAMP,
  flast_modified_time TIMESTAMP
);

-- connectors (iscx_connector) that a system connection saved with autoCreateIscxConnector makes
CREATE TABLE t_iscx_connector (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftype VARCHAR(255),
  fconnection BIGINT,
  fsource_app VARCHAR(255),
  fcreator BIGINT
);

-- integration objects (isc_metadata_schema); group is the data source
CREATE TABLE t_isc_dataschema (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ffull_name VARCHAR(255),
  fgroup BIGINT,
  ftype VARCHAR(255),
  fstate VARCHAR(255),
  fstatus VARCHAR(255),
  fenable VARCHAR(255),
  fis_init BOOLEAN,
  ftable_name VARCHAR(255),
  felement_type VARCHAR(255),
  fisv VARCHAR(255),
  fremark VARCHAR(255),
  fview_sql VARCHAR(255),
  fview_sql_tag CLOB,
  fparam_jst VARCHAR(255),
  fparam_jst_tag CLOB,
  fresult_jst VARCHAR(255),
  fresult_jst_tag CLOB,
  fcreator BIGINT,
  fmodifier BIGINT,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP,
  fsource_app VARCHAR(255)
);

-- properties of an integration object (prop_entryentity)
CREATE TABLE t_isc_dataschema_prop (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fprop_index INT,
  fprop_name VARCHAR(255),
  fprop_label VARCHAR(255),
  fprop_label_en_us VARCHAR(255),
  fdata_type VARCHAR(255),
  fdata_schema VARCHAR(255),
  fprop_remark VARCHAR(255),
  fis_primary_key BOOLEAN,
  frequired BOOLEAN,
  fis_encrypt BOOLEAN,
  fprop_customize BOOLEAN,
  fcustom_function BIGINT
);

-- constants of an enum integration object (consts_entryentity)
CREATE TABLE t_isc_dataschema_const (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fconst_index INT,
  fconst_value VARCHAR(255),
  fconst_label VARCHAR(255)
);

-- data sets (isc_dataset_schema); fdefine_json_tag holds the definition tree as JSON
CREATE TABLE t_iscb_dataset_schema (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ffull_name VARCHAR(255),
  fdata_source BIGINT,
  fmeta_type VARCHAR(255),
  ffdefine_json_tag CLOB,
  fenable VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- users, positions and message channels of the platform (bos_user, bos_position, msg_channel)
CREATE TABLE t_sec_user (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fphone VARCHAR(255)
);
CREATE TABLE t_org_position (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);
CREATE TABLE t_msg_channel (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable BOOLEAN DEFAULT TRUE
);

-- bill notices of data copy (isc_dc_bill_notify)
CREATE TABLE t_isc_dc_bill_notify (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fstate VARCHAR(10),
  ftrigger BIGINT,
  fnotifytype VARCHAR(255),
  fperson VARCHAR(1000),
  fposition VARCHAR(1000),
  foutsideperson VARCHAR(1000),
  fperson_var VARCHAR(1000),
  foutsideperson_var VARCHAR(1000),
  fmsg_title VARCHAR(255),
  fmsg_content VARCHAR(2000)
);

-- integration notices of start schemes (isc_message_notification) and their message objects
CREATE TABLE t_isc_message_notification (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fstate VARCHAR(10),
  fnotifytype VARCHAR(255),
  fperson VARCHAR(1000),
  fposition VARCHAR(1000),
  foutsideperson VARCHAR(1000),
  fmsg_content VARCHAR(2000)
);
CREATE TABLE t_isc_message_notify_obj (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  ftrigger BIGINT,
  fexecute VARCHAR(255)
);

-- attachment transfer log (isc_attach_log)
CREATE TABLE t_isc_attach_log (
  fid BIGINT PRIMARY KEY,
  ffile_name VARCHAR(255),
  fstate VARCHAR(255),
  fbytes BIGINT,
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP,
  fupdated_time TIMESTAMP,
  felapsed_time BIGINT
);

-- runs of the SQL and script tools (isc_sql_exe_log)
CREATE TABLE t_isc_sql_exe_log (
  fid BIGINT PRIMARY KEY,
  fdata_source VARCHAR(255),
  fsql CLOB,
  fresources VARCHAR(2000),
  fcreator BIGINT,
  fcreatetime TIMESTAMP
);

-- Logs, clean-ups, schedules and resource history.
-- log clean-up records by date (isc_clear_record), written by DeleteLogJob
CREATE TABLE IF NOT EXISTS t_isc_clear_record (
  fid BIGINT PRIMARY KEY,
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP,
  foperator_id BIGINT,
  fparam_tag CLOB,
  ftotal BIGINT,
  fremark_tag CLOB
);

-- log clean-up records by policy (isc_clear_log_record), written by DataCopyLogCleanJob
CREATE TABLE IF NOT EXISTS t_isc_clear_log_record (
  fid BIGINT PRIMARY KEY,
  fname VARCHAR(255),
  fclean_log_param CLOB,
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP,
  fcreator BIGINT,
  fremark VARCHAR(255),
  fremark_tag CLOB
);

-- schedules of timed jobs (isc_job_schedule)
CREATE TABLE IF NOT EXISTS t_isc_job_schedule (
  fid BIGINT PRIMARY KEY,
  ftype VARCHAR(100),
  fjob_def BIGINT,
  fname VARCHAR(255),
  fcron_expr VARCHAR(100),
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP,
  fstate VARCHAR(20),
  fnext_time TIMESTAMP,
  fcreator BIGINT
);

-- snapshots of resources (isc_res_history)
CREATE TABLE IF NOT EXISTS t_isc_res_history (
  fid BIGINT PRIMARY KEY,
  fresid BIGINT,
  fres_type VARCHAR(100),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fversion INT,
  foperate_key VARCHAR(50),
  fres_content_tag CLOB,
  fcreated_time TIMESTAMP,
  fres_number VARCHAR(255),
  fres_name VARCHAR(255),
  fres_content VARCHAR(255),
  foperator BIGINT
);
-- the resource history as the given SQL reads it (MAX(fversion) of fres_id)
CREATE VIEW t_iscb_res_history AS SELECT fid, fresid AS fres_id, fversion FROM t_isc_res_history;

-- log tables that the log clean-ups count and delete by fcreatetime and fstate
CREATE TABLE IF NOT EXISTS t_isc_data_copy_taskstage (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_con_evt_que (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_bill_log_relation (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_apic_log (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_data_ts_log (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_isc_attachment (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_mq_data_received (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_mq_data_published (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_biz_execution (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_biz_trace_tree (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_dbc_table_copy_log (fid BIGINT PRIMARY KEY, fstate VARCHAR(20), fcreatetime TIMESTAMP);

-- events, parameters, operations, functions and results of an integration object
CREATE TABLE t_isc_dataschema_evt (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fevent_number VARCHAR(255),
  fevent_name VARCHAR(255),
  fevent_label VARCHAR(255),
  fevent_push_type VARCHAR(255),
  fevent_handle_script CLOB,
  fevent_customize BOOLEAN
);
CREATE TABLE t_isc_dataschema_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_number VARCHAR(255),
  fparam_type VARCHAR(255),
  fparam_remark VARCHAR(255)
);
CREATE TABLE t_isc_dataschema_op (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fop_number VARCHAR(255),
  fop_name VARCHAR(255),
  fop_label VARCHAR(255),
  fop_type VARCHAR(255),
  fop_param VARCHAR(1000)
);
CREATE TABLE t_isc_dataschema_func (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ffunction_number VARCHAR(255),
  fcustom_function BIGINT,
  ffunction_description VARCHAR(255)
);
CREATE TABLE t_isc_dataschema_result (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fresult_number VARCHAR(255),
  fresult_remark VARCHAR(255)
);

-- changes of the encryption flags of integration objects (isc_schema_encrypt_log)
CREATE TABLE t_isc_schema_encrypt_log (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fschema BIGINT,
  ftype VARCHAR(255),
  flog VARCHAR(255),
  flog_tag CLOB,
  fcreator BIGINT,
  fcreatetime TIMESTAMP
);

-- operations done in the flow designer and monitor (isc_operation_log)
CREATE TABLE t_isc_operation_log (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fschemaid BIGINT,
  fdesc VARCHAR(255),
  ftype VARCHAR(255),
  fcreator BIGINT,
  fcreated_time TIMESTAMP,
  foperation_code VARCHAR(255)
);

-- resources of solution packages: main (t_isc_solution_mr) and dependent (t_isc_solution_rr) rows
CREATE TABLE t_isc_solution_mr (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ftype VARCHAR(255),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fres_pk VARCHAR(255),
  fres_time TIMESTAMP,
  fsize BIGINT,
  fremark VARCHAR(255),
  fcontent_tag CLOB
);

CREATE TABLE t_isc_solution_rr (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ftype VARCHAR(255),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fres_pk VARCHAR(255),
  fres_time TIMESTAMP,
  fsize BIGINT,
  fcontent_tag CLOB
);

-- cloud solutions already imported (isc_solution_center_m)
CREATE TABLE t_isc_solution_center_m (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fversion VARCHAR(255),
  fstatus VARCHAR(255)
);

-- deployment batches of solution resources (isc_dts_solution_deploy) and their resource rows
CREATE TABLE t_iscb_dts_imp2 (
  fid BIGINT PRIMARY KEY,
  fbillno VARCHAR(255),
  fbillstatus VARCHAR(10),
  fcreator BIGINT,
  fresid VARCHAR(255),
  fres_type VARCHAR(255),
  fprogress VARCHAR(255),
  fstate VARCHAR(255),
  fmodifytime TIMESTAMP,
  fmodifier BIGINT
);

CREATE TABLE t_iscb_dts_imp_mrs2 (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ftype VARCHAR(255),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fres_pk VARCHAR(255),
  fres_time TIMESTAMP,
  fcontent CLOB,
  fstate VARCHAR(255),
  fimporting_operation VARCHAR(255),
  fstack_trace CLOB
);

CREATE TABLE t_iscb_dts_imp_rrs2 (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ftype VARCHAR(255),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fres_pk VARCHAR(255),
  fres_time TIMESTAMP,
  fcontent CLOB,
  fstate VARCHAR(255),
  fimporting_operation VARCHAR(255),
  fstack_trace CLOB
);

-- resource rows of a batch: the local copy's time when parsed, the path a dependent resource was
-- reached by, and the form's field names (main_... / ref_...) for the columns
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN flocal_time TIMESTAMP;
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN ftrace VARCHAR(2000);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_res_type VARCHAR(255) GENERATED ALWAYS AS (ftype);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_number VARCHAR(255) GENERATED ALWAYS AS (fnumber);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_name VARCHAR(255) GENERATED ALWAYS AS (fname);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_res_pk VARCHAR(255) GENERATED ALWAYS AS (fres_pk);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_res_time TIMESTAMP GENERATED ALWAYS AS (fres_time);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_local_time TIMESTAMP GENERATED ALWAYS AS (flocal_time);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_state VARCHAR(255) GENERATED ALWAYS AS (fstate);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_importing_operation VARCHAR(255) GENERATED ALWAYS AS (fimporting_operation);
ALTER TABLE t_iscb_dts_imp_mrs2 ADD COLUMN fmain_res_trace VARCHAR(2000) GENERATED ALWAYS AS (ftrace);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN flocal_time TIMESTAMP;
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN ftrace VARCHAR(2000);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_res_type VARCHAR(255) GENERATED ALWAYS AS (ftype);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_number VARCHAR(255) GENERATED ALWAYS AS (fnumber);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_name VARCHAR(255) GENERATED ALWAYS AS (fname);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_res_pk VARCHAR(255) GENERATED ALWAYS AS (fres_pk);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_res_time TIMESTAMP GENERATED ALWAYS AS (fres_time);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_local_time TIMESTAMP GENERATED ALWAYS AS (flocal_time);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_state VARCHAR(255) GENERATED ALWAYS AS (fstate);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_importing_operation VARCHAR(255) GENERATED ALWAYS AS (fimporting_operation);
ALTER TABLE t_iscb_dts_imp_rrs2 ADD COLUMN fref_res_trace VARCHAR(2000) GENERATED ALWAYS AS (ftrace);

-- the files that forms' attachment panels keep with saved records (platform attachments)
CREATE TABLE t_bos_attachment (
  fformid VARCHAR(255),
  fpkid VARCHAR(255),
  fkey VARCHAR(255),
  fseq INT,
  fname VARCHAR(255),
  furl VARCHAR(2000)
);

-- resource backup tasks (isc_res_backup_task) and their resources
CREATE TABLE t_isc_res_backup_task (
  fid BIGINT PRIMARY KEY,
  fbillno VARCHAR(255),
  fname VARCHAR(255),
  fbillstatus VARCHAR(10),
  fremark VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

CREATE TABLE t_isc_res_backup_task_e (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fres_type VARCHAR(255),
  fres_number VARCHAR(255),
  fres_name VARCHAR(255),
  fres_pk VARCHAR(255),
  fres_time TIMESTAMP
);

-- the Git repository of resource backups (isc_res_backup_git_cfg)
CREATE TABLE t_isc_res_backup_git_cfg (
  fid BIGINT PRIMARY KEY,
  furl VARCHAR(1000),
  fbranch VARCHAR(255),
  fuser VARCHAR(255),
  ftoken VARCHAR(255)
);

-- user-defined events of the integration cloud (isc_user_defined_event)
CREATE TABLE t_isc_user_defined_event (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fisv VARCHAR(255),
  fprotect_level VARCHAR(255),
  fsource_tenant VARCHAR(255),
  fsource_trace VARCHAR(1000),
  fmodifytime TIMESTAMP
);

-- value conversion rules (isc_value_conver_rule); constant table and sub rules as entries
CREATE TABLE t_isc_value_conver_rule (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  frule_type VARCHAR(255),
  fsource_data_schema BIGINT,
  ftarget_data_schema BIGINT,
  fsource_data_source BIGINT,
  ftarget_data_source BIGINT,
  fmapping_type VARCHAR(255),
  fdefault_value VARCHAR(255),
  fenable VARCHAR(255),
  fstatus VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

CREATE TABLE t_isc_value_conv_tlb (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fsrc_value VARCHAR(255),
  ftar_value VARCHAR(255)
);

CREATE TABLE t_isc_value_conv_sub_rule (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fsub_rule BIGINT
);

-- base schemas (isc_base_schema): which columns of an integration object are number, name, custom fields
CREATE TABLE t_iscb_base_schema (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fdata_schema BIGINT,
  fdata_source BIGINT,
  fnumber_field VARCHAR(255),
  fname_field VARCHAR(255),
  fcus_field1 VARCHAR(255),
  fcus_field2 VARCHAR(255),
  fcus_field3 VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- base data (isc_basic_data) read by a base schema's synchronisation
CREATE TABLE t_iscb_basic_data (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fbaseschema BIGINT,
  fdataschema BIGINT,
  foid VARCHAR(255),
  fcus_field1 VARCHAR(255),
  fcus_field2 VARCHAR(255),
  fcus_field3 VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- runs of base data synchronisation and automatic matching (isc_sync_data_log); status 1 running, 2 done, 3 failed
CREATE TABLE t_iscb_sync_data_log (
  fid BIGINT PRIMARY KEY,
  fbase_schema BIGINT,
  fmapping_rule BIGINT,
  fstatus VARCHAR(255),
  ftotal_count BIGINT,
  fsuccess_count BIGINT,
  fmessage CLOB,
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP
);

-- mapping data of a mapping rule (isc_mapping_data): a source record and the target record it maps to
CREATE TABLE t_isc_mapping_data (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fmapping_rule BIGINT,
  fsource_id VARCHAR(255),
  fsource_number VARCHAR(255),
  fsource_name VARCHAR(255),
  ftarget_data BIGINT,
  ftarget_id VARCHAR(255),
  ftarget_number VARCHAR(255),
  ftarget_name VARCHAR(255),
  fenable VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

-- uploaded Excel files of an import (isc_excel_tmp); file_url is the temporary file
CREATE TABLE t_isc_excel_tmp (
  fid BIGINT PRIMARY KEY,
  fname VARCHAR(255),
  ffile_url VARCHAR(1000),
  fsource_type VARCHAR(255),
  fsource_id BIGINT
);

-- integration schemes (isc_data_copy): source and target objects, scripts, and their entries
-- (the field mappings, t_iscb_data_copy_mapping, also give each field's value conversion rule)
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fsource_schema BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS ftarget_schema BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fcontains_dynamic_filter BOOLEAN;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fsrc_retrieve_script VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fsrc_retrieve_script_tag CLOB;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS freader_script VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS freader_script_tag CLOB;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fmapping_script VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fmapping_script_tag CLOB;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS ftarget_script VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS ftarget_script_tag CLOB;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS ftarget_handler VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fproxy_user VARCHAR(255);
CREATE TABLE t_iscb_data_copy_mapping (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  fmapping_src_column VARCHAR(255),
  fmapping_tar_column VARCHAR(255),
  fsrc_desc VARCHAR(255),
  ftar_desc VARCHAR(255),
  fcandidate_key BOOLEAN,
  ffixed_value VARCHAR(255),
  fvalue_conver_rule BIGINT,
  fdisable_key BOOLEAN,
  fsource_field VARCHAR(255),
  ftarget_field VARCHAR(255)
);

-- connection notices (isc_link_notification)
CREATE TABLE t_isc_link_notification (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fstate VARCHAR(10),
  fdblink BIGINT,
  fnotifytype VARCHAR(255),
  fperson VARCHAR(1000),
  fposition VARCHAR(1000),
  foutsideperson VARCHAR(1000),
  fmsg_title VARCHAR(255),
  fmsg_content VARCHAR(2000)
);

-- data sources (isc_data_source): what the connection screens add
ALTER TABLE t_isc_datasource ADD COLUMN IF NOT EXISTS fisv VARCHAR(255);

ALTER TABLE t_isc_datasource ADD COLUMN IF NOT EXISTS fpreset VARCHAR(10);

ALTER TABLE t_isc_datasource ADD COLUMN IF NOT EXISTS fsource_app VARCHAR(255);

-- The health check: the check items run, the records found at risk, and the record of
-- the last check (entity counts under the entity name; checktime, operatorid, serverid, checkstatus).
CREATE TABLE IF NOT EXISTS t_isc_res_check_list (
  fid BIGINT PRIMARY KEY,
  fcheck_number VARCHAR(100),
  fcheck_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_res_check_result (
  fid BIGINT PRIMARY KEY,
  fcheck_number VARCHAR(100),
  frisk_number VARCHAR(100),
  fentity VARCHAR(100),
  fres_id BIGINT,
  fcheck_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_isc_res_check_record (
  fid BIGINT PRIMARY KEY,
  fkey VARCHAR(100),
  fvalue VARCHAR(255)
);

-- Runtime statistics of the platform (isc_runtime_stat), charted by the statistics panel: counts of
-- data copy reads/transforms/writes, service flows, API calls and MQ messages (and bytes) per period.
CREATE TABLE IF NOT EXISTS t_iscb_runtime_stat (
  fid BIGINT PRIMARY KEY,
  fcreated_time TIMESTAMP,
  fdcr_total_count BIGINT DEFAULT 0,
  fdcr_failed_count BIGINT DEFAULT 0,
  fdct_total_count BIGINT DEFAULT 0,
  fdct_failed_count BIGINT DEFAULT 0,
  fdcw_total_count BIGINT DEFAULT 0,
  fdcw_failed_count BIGINT DEFAULT 0,
  fsf_total_count BIGINT DEFAULT 0,
  fsf_failed_count BIGINT DEFAULT 0,
  fapi_total_count BIGINT DEFAULT 0,
  fapi_failed_count BIGINT DEFAULT 0,
  fmq_pubished_count BIGINT DEFAULT 0,
  fmq_consumed_count BIGINT DEFAULT 0,
  fmq_published_bytes BIGINT DEFAULT 0,
  fmq_consumed_bytes BIGINT DEFAULT 0
);

-- categories of script examples (isc_script_example_sort)
CREATE TABLE IF NOT EXISTS t_isc_script_example_sort (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fpreset BOOLEAN DEFAULT FALSE
);

CREATE TABLE t_iscb_data_copy_filter (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  ffilter_column VARCHAR(255),
  ffilter_label VARCHAR(255),
  ffilter_compare VARCHAR(50),
  ffilter_value_fixed VARCHAR(255),
  ffilter_value_var VARCHAR(255)
);
CREATE TABLE t_iscb_data_copy_param (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  fparams_name VARCHAR(255),
  fparams_data_type VARCHAR(50),
  fparam_remark VARCHAR(255)
);
CREATE TABLE t_iscb_data_copy_relation (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  frelation_alias VARCHAR(255),
  frelation_type VARCHAR(50),
  fmaster_table BIGINT,
  frelation_remark VARCHAR(255)
);
CREATE TABLE t_iscb_data_copy_action (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  ftar_action_type VARCHAR(50),
  ftar_action_number VARCHAR(255),
  ftar_action_label VARCHAR(255),
  ftar_action_params VARCHAR(2000)
);
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fcallback_info VARCHAR(255);
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS ftimestamp_field VARCHAR(255);

-- executions of data copy: run, counts, times; their parameter rows; their log rows
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fname VARCHAR(255);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fdata_copy_schama BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS finit_type VARCHAR(50);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fcallback_info VARCHAR(255);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS freal_source_system BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS freal_target_system BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fjob_mutex BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fhost VARCHAR(255);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fsource_data VARCHAR(255);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS ftotal_count BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fsuccess_count BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS ffailed_count BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fignored_count BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fexecute_count INT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fstart_time TIMESTAMP;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fend_time TIMESTAMP;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fprepare_time BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fread_time BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fconvert_time BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fload_time BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fexec_time BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fcreator BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fstatus VARCHAR(10);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fenable VARCHAR(10);
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fsource_data_tag CLOB;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fread_bytes BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fload_bytes BIGINT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fthread_count INT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS fbatch_size INT;
ALTER TABLE t_isc_data_copy_execution ADD COLUMN IF NOT EXISTS ftrace_id VARCHAR(64);
CREATE TABLE t_isc_data_copy_exec_param (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  fparams_name VARCHAR(255),
  fparams_label VARCHAR(255),
  fparams_data_type VARCHAR(50),
  fparams_value VARCHAR(2000)
);
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS fsource_data_tag CLOB;
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS fcreated_time TIMESTAMP;
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS fmodify_time TIMESTAMP;

-- skills saved by the AI assistants (isc_ai_skill)
CREATE TABLE t_isc_ai_skill (
  fid BIGINT PRIMARY KEY,
  fform VARCHAR(255),
  fnumber VARCHAR(255),
  fsummary VARCHAR(1000),
  fcontent_tag CLOB,
  fcreater BIGINT,
  fcreated_time TIMESTAMP
);

-- smart robots (isc_smart_robot) and their prompt variables
CREATE TABLE t_isc_smart_robot (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fscene VARCHAR(255),
  fversion VARCHAR(255),
  flabel VARCHAR(255),
  fsuggest_model VARCHAR(255),
  fcosmicversion VARCHAR(255),
  fmodel_style VARCHAR(255),
  ftype VARCHAR(255),
  fremembercount INT,
  fdesc VARCHAR(1000),
  fprompt VARCHAR(1000),
  fprompt_tag CLOB,
  flanguage_model VARCHAR(255),
  fcreator BIGINT,
  fcreatetime TIMESTAMP
);

CREATE TABLE t_isc_smart_robot_var (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fvar VARCHAR(255),
  fvar_name VARCHAR(255),
  fvar_type VARCHAR(255)
);

-- prompts of the platform's AI service (gai_prompt), input and output variables
CREATE TABLE t_gai_prompt (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fispreset VARCHAR(10),
  fdesc VARCHAR(1000),
  forg_id BIGINT,
  fcreateorg_id BIGINT,
  fuseorg_id BIGINT,
  fsrccreateorg_id BIGINT,
  fenable VARCHAR(10),
  fstatus VARCHAR(10),
  fctrlstrategy INT,
  fblgids VARCHAR(255),
  flanguage_model VARCHAR(255),
  fmodel_style VARCHAR(255),
  fprompt VARCHAR(1000),
  fprompt_tag CLOB,
  fremembercount INT,
  fmasterid BIGINT,
  fsourcedata BIGINT,
  fcreator BIGINT,
  fcreatetime TIMESTAMP
);

CREATE TABLE t_gai_prompt_var (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fvar VARCHAR(255),
  fvar_name VARCHAR(255),
  fvar_type VARCHAR(255)
);

CREATE TABLE t_gai_prompt_outvar (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fout_var VARCHAR(255),
  fout_var_name VARCHAR(255),
  fout_var_type VARCHAR(255),
  fout_json_analysis VARCHAR(10)
);

-- model service instances of the platform's AI (aicc_instance) and their services (aicc_service)
CREATE TABLE t_aicc_service (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);

CREATE TABLE t_aicc_instance (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  fstatus VARCHAR(10),
  fservice BIGINT
);

-- events an integration object defines (isc_metadata_schema.event_entryentity)
CREATE TABLE t_isc_dataschema_event (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fevent_number VARCHAR(255),
  fevent_label VARCHAR(255)
);



-- system connections (isc_database_link): what the connection screens add
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS falgorithm VARCHAR(255);

ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fcreator BIGINT;

ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fmodifier BIGINT;

-- data comparison schemes (isc_data_comp): what a comparison compares, its parameters and source data scope
ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fstatus VARCHAR(255);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fstrategy VARCHAR(255);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fdata_copy BIGINT;

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fdata_copy_trigger BIGINT;

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS ftrigger BIGINT;

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fsrc_ts_field VARCHAR(255);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS ftar_ts_field VARCHAR(255);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fts_expr VARCHAR(1000);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fdigest VARCHAR(1000);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS fsrc_field VARCHAR(1000);

ALTER TABLE t_isc_data_comp ADD COLUMN IF NOT EXISTS ftar_field VARCHAR(1000);

CREATE TABLE t_isc_data_comp_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_name VARCHAR(255),
  fparam_title VARCHAR(255),
  fparam_type VARCHAR(255),
  fparam_value VARCHAR(1000),
  fparam_remark VARCHAR(255)
);

CREATE TABLE t_isc_data_comp_scope (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ffilter_left_bracket VARCHAR(255),
  ffilter_column VARCHAR(255),
  ffilter_label VARCHAR(255),
  ffilter_compare VARCHAR(255),
  ffilter_value_fixed VARCHAR(1000),
  ffilter_value_var VARCHAR(255),
  ffilter_right_bracket VARCHAR(255),
  ffilter_link VARCHAR(255)
);

-- executions of a data comparison (isc_data_comp_exe); state C created, R running, S done, F failed, K cancelled
CREATE TABLE t_isc_data_comp_exe (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fdata_comp BIGINT,
  fstrategy VARCHAR(255),
  fstate VARCHAR(255),
  finit_type VARCHAR(255),
  fcreator BIGINT,
  fstart_time TIMESTAMP,
  fend_time TIMESTAMP,
  ftotal_count BIGINT,
  ftar_no_exist_count BIGINT,
  ftar_no_same_count BIGINT,
  ftar_no_syn_count BIGINT,
  fexecute_count BIGINT,
  fmessage_tag CLOB
);

CREATE TABLE t_isc_data_comp_exe_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_name VARCHAR(255),
  fparam_title VARCHAR(255),
  fparam_type VARCHAR(255),
  fparam_value VARCHAR(1000),
  fparam_remark VARCHAR(255)
);

CREATE TABLE t_isc_data_comp_exe_scope (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ffilter_left_bracket VARCHAR(255),
  ffilter_column VARCHAR(255),
  ffilter_label VARCHAR(255),
  ffilter_compare VARCHAR(255),
  ffilter_value_fixed VARCHAR(1000),
  ffilter_value_var VARCHAR(255),
  ffilter_right_bracket VARCHAR(255),
  ffilter_link VARCHAR(255)
);

-- records a comparison found missing, different or not synchronised (isc_data_comp_exe_det); compensate_state N waiting, S done, F failed
CREATE TABLE t_isc_data_comp_exe_det (
  fid BIGINT PRIMARY KEY,
  fdata_comp_exe BIGINT,
  fsrc_pk VARCHAR(255),
  ftar_pk VARCHAR(255),
  fcomp_result VARCHAR(255),
  fcompensate_state VARCHAR(255),
  fdiff_fields VARCHAR(1000),
  fdigest VARCHAR(255),
  fsrc_data_tag CLOB,
  ftar_data_tag CLOB,
  fmessage VARCHAR(255),
  fcreatetime TIMESTAMP,
  fcompensate_time TIMESTAMP
);

ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fattach_creator_rule BIGINT;
-- what the scheme editor (DataCopyFormPlugin) keeps of a scheme besides
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fdata_source BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fdata_target BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fsupports_file_copy BOOLEAN;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS frecord_oid_mappings BOOLEAN;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fwrite_back_rule BIGINT;
ALTER TABLE t_iscb_data_copy_mapping ADD COLUMN IF NOT EXISTS faggr_fn VARCHAR(255);
ALTER TABLE t_iscb_data_copy_mapping ADD COLUMN IF NOT EXISTS fprivacy_num VARCHAR(255);
ALTER TABLE t_iscb_data_copy_param ADD COLUMN IF NOT EXISTS fparams_label VARCHAR(255);
ALTER TABLE t_iscb_data_copy_param ADD COLUMN IF NOT EXISTS fis_customized BOOLEAN;
ALTER TABLE t_iscb_data_copy_param ADD COLUMN IF NOT EXISTS fparams_remark VARCHAR(255);
ALTER TABLE t_iscb_data_copy_filter ADD COLUMN IF NOT EXISTS ffilter_left_bracket VARCHAR(50);
ALTER TABLE t_iscb_data_copy_filter ADD COLUMN IF NOT EXISTS ffilter_right_bracket VARCHAR(50);
ALTER TABLE t_iscb_data_copy_filter ADD COLUMN IF NOT EXISTS ffilter_link VARCHAR(50);
ALTER TABLE t_iscb_data_copy_relation ADD COLUMN IF NOT EXISTS fmaster_table_source BIGINT;
ALTER TABLE t_iscb_data_copy_relation ADD COLUMN IF NOT EXISTS fmaster_field VARCHAR(255);
ALTER TABLE t_iscb_data_copy_relation ADD COLUMN IF NOT EXISTS fdata_table BIGINT;
ALTER TABLE t_iscb_data_copy_relation ADD COLUMN IF NOT EXISTS ftable_data_source BIGINT;
ALTER TABLE t_iscb_data_copy_relation ADD COLUMN IF NOT EXISTS fmaster_ref_field VARCHAR(255);
CREATE TABLE t_iscb_data_copy_sort (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  fsort_field VARCHAR(255),
  fsort_field_label VARCHAR(255),
  fsort_type VARCHAR(50)
);
CREATE TABLE t_isc_custom_function (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);

CREATE TABLE t_iscb_data_copy_function (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  fres_category VARCHAR(100),
  fcustom_function BIGINT,
  ffunction_number VARCHAR(255),
  ffunction_description VARCHAR(255),
  fres_ds VARCHAR(255)
);
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS fdata_copy_schema BIGINT;
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS fdata_copy_trigger BIGINT;

-- notices of service flows (isc_flow_notification)
CREATE TABLE t_isc_flow_notification (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fstatus VARCHAR(10),
  fflow BIGINT,
  ftarget_system VARCHAR(50),
  fnotice_method VARCHAR(50),
  fnotifytype VARCHAR(255),
  frecipient VARCHAR(1000),
  fposition VARCHAR(1000),
  frecipient_noterp VARCHAR(1000),
  frecipientvar_erp VARCHAR(1000),
  frecipientvar_noterp VARCHAR(1000),
  ftitle VARCHAR(255),
  fcontent VARCHAR(2000)
);

-- what an event start scheme listens to (isc_data_copy_trigger)
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS ftrigger_type VARCHAR(255);
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fevents VARCHAR(1000);

-- the API test page: users' password hashes (the proxy user's check) and test results up to 800 characters
ALTER TABLE t_sec_user ADD COLUMN IF NOT EXISTS fpassword VARCHAR(255);
ALTER TABLE t_isc_operation_log ALTER COLUMN fdesc VARCHAR(1000);

-- gray features and their licence keys (isc_gray_feature)
CREATE TABLE IF NOT EXISTS t_isc_gray_feature (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  flicense_tag CLOB,
  fdeadline TIMESTAMP,
  fstate VARCHAR(20)
);

-- Resources counted by the resource licence page: the script and external APIs, the
-- data-flow resources, the zh_CN names of the resources (t_..._l, one row a resource and
-- language), and who made and changed them.
CREATE TABLE IF NOT EXISTS t_iscb_apic_script (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255), fname VARCHAR(255), fenable VARCHAR(255),
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_external_api (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255), fname VARCHAR(255), fenable VARCHAR(255),
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscx_res_main (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255), fname VARCHAR(255), ftype VARCHAR(255),
  fcreator BIGINT, fcreatetime TIMESTAMP, fmodifier BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_iscb_data_copy_l (fid BIGINT PRIMARY KEY, flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_isc_service_flow_l (fid BIGINT PRIMARY KEY, flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_iscb_apic_script_l (fid BIGINT PRIMARY KEY, flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_iscb_external_api_l (fid BIGINT PRIMARY KEY, flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_isc_dataschema_l (fid BIGINT PRIMARY KEY, flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_iscb_apic_webapi_l (fid BIGINT PRIMARY KEY, flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(255));
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_isc_service_flow ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_isc_service_flow ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_iscb_apic_script ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_iscb_apic_script ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_iscb_external_api ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_iscb_external_api ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_isc_dataschema ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_isc_dataschema ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_isc_dataschema ADD COLUMN IF NOT EXISTS fcreatetime TIMESTAMP;
ALTER TABLE t_isc_dataschema ADD COLUMN IF NOT EXISTS fmodifytime TIMESTAMP;
ALTER TABLE t_iscb_apic_webapi ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_iscb_apic_webapi ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
-- white-list entries: the signed digest ("DIGEST/GROUP") and the licence server's signature
ALTER TABLE t_isc_white_list ADD COLUMN IF NOT EXISTS fhash VARCHAR(255);
ALTER TABLE t_isc_white_list ADD COLUMN IF NOT EXISTS fsign VARCHAR(1000);
-- resource licences: their state, who added them and from where
ALTER TABLE t_isc_lic_resource ADD COLUMN IF NOT EXISTS flicense_state VARCHAR(20);
ALTER TABLE t_isc_lic_resource ADD COLUMN IF NOT EXISTS fcreator_id BIGINT;
ALTER TABLE t_isc_lic_resource ADD COLUMN IF NOT EXISTS fcreated_time TIMESTAMP;
ALTER TABLE t_isc_lic_resource ADD COLUMN IF NOT EXISTS fdata_source VARCHAR(255);

-- the platform's OpenAPI list (openapi_apilist): the APIs an integration object can be made of
CREATE TABLE t_open_apilist (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  furlformat VARCHAR(255),
  fversion VARCHAR(20),
  fapiservicetype VARCHAR(20),
  foperation VARCHAR(50),
  fisoutparawithoutstatus BOOLEAN,
  fentitynumber VARCHAR(255)
);

-- execution logs as their detail form shows them: the target data and the short message
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS ftarget_data_tag CLOB;
ALTER TABLE t_isc_data_copy_exec_log ADD COLUMN IF NOT EXISTS fmessage VARCHAR(255);

-- applications of the developer portal (bos_devportal_bizapp) and their function packets
CREATE TABLE t_meta_bizapp (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fisv VARCHAR(255),
  fdbroute VARCHAR(255),
  fdevtype VARCHAR(20)
);
CREATE TABLE t_meta_bizunit (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fparentid VARCHAR(255)
);

-- intermediate tables designed for integration (isc_buildmeta) and their fields (treeentryentity)
CREATE TABLE t_isc_buildmeta (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftable_name VARCHAR(255),
  fbizapp BIGINT,
  fbizunit VARCHAR(255),
  fdbroute VARCHAR(255),
  fentityid VARCHAR(255),
  fstatus VARCHAR(20),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_isc_buildmeta_e (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fpid BIGINT,
  ffield_number VARCHAR(255),
  ffield_desc VARCHAR(255),
  ffield_type VARCHAR(50),
  ftable_field VARCHAR(255),
  ffield_info VARCHAR(255),
  ffield_info_tag CLOB,
  ffield_defvalue VARCHAR(255),
  fshow_inlist BOOLEAN,
  finsearch BOOLEAN,
  fisrequired BOOLEAN
);

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fschedule VARCHAR(255);

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS finterval VARCHAR(255);

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fvalidated_time TIMESTAMP;

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fexpired_time TIMESTAMP;

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fexe_job_user VARCHAR(255);

-- connector permissions granted to the users of a data source (isc_connector_permit)
CREATE TABLE t_isc_connector_permit (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fdata_source BIGINT,
  fuser BIGINT,
  fpermit VARCHAR(255)
);

-- batch runs of a start scheme (isc_data_copy_taskstage): the execution a batch started
ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fnumber VARCHAR(255);

ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fdata_copy_trigger BIGINT;

ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fexecution BIGINT;

ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fmodifytime TIMESTAMP;

ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fmessage_tag CLOB;
-- the start schemes run after a start scheme (isc_data_copy_trigger.next_tasks)
CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_next (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fnext_task BIGINT);
-- a batch run's start scheme and scheme, as the lists filter them (isc_data_copy_taskstage)
ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fdata_trigger BIGINT;
ALTER TABLE t_isc_data_copy_taskstage ADD COLUMN IF NOT EXISTS fdata_copy BIGINT;

-- start schemes: digest, dynamic filter switch, batch size, state; their parameters and filters
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fdigest VARCHAR(1000);

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fcontains_dynamic_filter BOOLEAN;

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fbatch_size INT;

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fstatus VARCHAR(255);

CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparams_name VARCHAR(255),
  fparams_label VARCHAR(255),
  fparams_data_type VARCHAR(255),
  fparams_value VARCHAR(1000),
  fparams_remark VARCHAR(255),
  fiscustom BOOLEAN
);

CREATE TABLE IF NOT EXISTS t_isc_data_copy_trigger_filter (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ffilter_left_bracket VARCHAR(255),
  ffilter_column VARCHAR(255),
  ffilter_label VARCHAR(255),
  ffilter_compare VARCHAR(255),
  ffilter_value_fixed VARCHAR(1000),
  ffilter_value_var VARCHAR(255),
  ffilter_right_bracket VARCHAR(255),
  ffilter_link VARCHAR(255)
);

-- message queue subscribers (isc_mq_subscriber), the queue a message start scheme listens to
CREATE TABLE IF NOT EXISTS t_isc_mq_subscriber (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255)
);

ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fsubscriber_queue BIGINT;

-- scenes of the script editor (isc_script_scene) and their script examples (isc_script_example)
CREATE TABLE t_isc_script_scene (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);
CREATE TABLE t_isc_script_example (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fgroup BIGINT,
  fscript_code_tag CLOB
);

-- message publish topics (isc_mq_publisher): the queue a flow's publish node sends to, with the
-- data structure its messages keep
CREATE TABLE IF NOT EXISTS t_isc_mq_publisher (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fdata_structure BIGINT,
  fenable VARCHAR(255)
);

-- resources of custom script APIs (isc_apic_script.resources)
CREATE TABLE t_iscb_apic_script_res (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fres_category VARCHAR(255),
  fres_ref BIGINT,
  fres_alias VARCHAR(255)
);

-- assertions on the response and resources (script mode) of web APIs (isc_apic_webapi entries)
CREATE TABLE t_iscb_apic_webapi_assert (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fassert_condition VARCHAR(2000)
);
CREATE TABLE t_iscb_apic_webapi_res (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fres_category VARCHAR(255),
  fres_ref BIGINT,
  fres_alias VARCHAR(255)
);

-- data flows (iscx_data_flow) with their parameters; the data flow a trigger starts
CREATE TABLE IF NOT EXISTS t_iscx_data_flow (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_iscx_data_flow_param (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fparam_name VARCHAR(255),
  fdata_type VARCHAR(255),
  fparam_title VARCHAR(255)
);
ALTER TABLE t_iscx_data_flow_trigger ADD COLUMN IF NOT EXISTS fdata_flow BIGINT;

-- bill data subscriptions (isc_mq_bill_data_sub) and their fields
CREATE TABLE t_isc_mq_bill_data_sub (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fenable VARCHAR(255),
  fmeta_data BIGINT,
  fgroup BIGINT,
  fmessage_queue BIGINT,
  foperation VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_isc_mq_bill_data_sub_f (
  fid BIGINT,
  fentryid BIGINT PRIMARY KEY,
  fseq INT,
  ffield VARCHAR(255),
  fdata_type VARCHAR(50),
  fdescription VARCHAR(255),
  fcandidate_key BOOLEAN
);

-- the request body and response parameters of a platform OpenAPI (openapi_apilist), nested by pid
CREATE TABLE t_open_apilist_body (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fpid BIGINT,
  fparamname VARCHAR(255),
  fparamtype VARCHAR(50),
  fmust BOOLEAN,
  fis_req_mul_value BOOLEAN,
  fbodyparamdes VARCHAR(255),
  fparam_default_value VARCHAR(255)
);
CREATE TABLE t_open_apilist_resp (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fpid BIGINT,
  frespparamname VARCHAR(255),
  frespparamtype VARCHAR(50),
  fis_resp_mul_value BOOLEAN,
  frespdes VARCHAR(255)
);
-- the preset hub connection and data source that the write-back guide (HubGuideFormPlugin)
-- inserts with its own SQL: the columns it names, and the names by language (t_..._l)
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fstatus VARCHAR(10);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fcreatorid BIGINT;
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fmodifierid BIGINT;
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fmasterid BIGINT;
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fcombofield VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fdb_route VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fsource_system BIGINT;
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS feas_service VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS ficid VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS flicense_sn BIGINT;
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_1 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_2 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_3 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_4 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_5 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_6 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_7 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_8 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fattr_9 VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fnewpwd_enp VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fappsecret_new_enp VARCHAR(255);
ALTER TABLE t_isc_database_link ADD COLUMN IF NOT EXISTS fmax_tps INT;
CREATE TABLE IF NOT EXISTS t_isc_database_link_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_isc_datasource_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));
-- what the write-back guide sets on the scheme and start scheme it makes
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fdata_source BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fdata_target BIGINT;
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fmode VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fisv VARCHAR(255);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fstatus VARCHAR(10);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS fcreator BIGINT;
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fisv VARCHAR(255);
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fcreator BIGINT;
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS fretry_count_str VARCHAR(255);
-- the batch size of a manual run (field taskSize, so the column keeps its case)
ALTER TABLE t_isc_data_copy_trigger ADD COLUMN IF NOT EXISTS "ftaskSize" INT;
-- a scheme run as one transaction, and the target field linking a record to its parent (refuse batches)
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS frollback_on_error VARCHAR(1);
ALTER TABLE t_iscb_data_copy ADD COLUMN IF NOT EXISTS ftarget_parent_field VARCHAR(255);

-- the platform's data labels (privacy_transdatatag) that mapping rows may bind
CREATE TABLE t_privacy_transdatatag (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255)
);

-- the platform's form designs (bos_formmeta): a form and the form it extends
CREATE TABLE t_meta_formdesign (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fparentid BIGINT
);

-- the event bindings of the platform's own account (hub "{self}"), as the event binding list reads them
CREATE TABLE T_ISCB_CON_EVT_BND (fid VARCHAR(44) PRIMARY KEY, fcreated_time TIMESTAMP, fisc_hub VARCHAR(100), fentity VARCHAR(100),
  ftrigger_type VARCHAR(10), ftrigger_id VARCHAR(36), fevents VARCHAR(255), frequired_fields VARCHAR(255));
