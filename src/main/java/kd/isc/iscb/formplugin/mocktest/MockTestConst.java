/*
 * Shared string keys for the mock test forms: control keys for step buttons, tabs and code
 * editors, plus custom parameter and return map keys that the opening form and the input dialog
 * must agree on.
 */
package kd.isc.iscb.formplugin.mocktest;

public interface MockTestConst {
    /**
     * These values are control keys looked up on the form, so they must equal the keys defined
     * there.
     */
    public static final String BTN_GET_SRC_DATA_RND = "get_src_data_rnd";
    public static final String BTN_GET_SRC_DATA_SELECTED = "get_src_data_selected";
    public static final String BTN_TRANS_SRC = "trans_src";
    public static final String BTN_DO_TRANS_MAPPING = "do_trans_mapping";
    public static final String BTN_WRITE_TAR = "write_tar";
    public static final String BTNNEXT_SETP_1 = "btnnext_step_1";
    public static final String BTNNEXT_SETP_2 = "btnnext_step_2";

    public static final String BTNPREV_STEP_2 = "btnprev_step_2";
    public static final String BTNPREV_STEP_3 = "btnprev_step_3";

    public static final String TAB_MOCKTEST = "tab_mocktest";
    public static final String TAB_READ = "tab_read";
    public static final String TAB_TRANS = "tab_trans";
    public static final String TAB_WRITE = "tab_write";

    public static final String CODEEDIT_SRC_ORIG_DATA = "src_original_data";
    public static final String CODEEDIT_SRC_TRANS_DATA = "src_trans_data";
    public static final String CODEEDIT_SRC_DATA = "src_data";
    public static final String CODEEDIT_TAR_DATA = "tar_data";
    public static final String CODEEDIT_TAR_ORIGINAL_DATA = "tar_original_data";
    public static final String CODEEDIT_TAR_DATALOAD_RES = "tar_dataload_res";

    /**
     * DC_PARAMS carries the initial editor text into the input dialog, READTYPE passes through it
     * unchanged, and RETURN_FILTER_PARAMS keys the parsed JSON map in the data returned to the
     * parent.
     */
    public static final String DC_PARAMS = "dc_params";
    public static final String READTYPE = "readType";
    public static final String CLOSE_CALL_BACK_ID = "getFilter";
    public static final String RETURN_FILTER_PARAMS = "filterParams";

    public static final String REWRITE_OBJ = "reWrite_OBJ";
    public static final String RE_SAVE = "re_save";
    public static final String RE_WRITE_DC_PROP = "re_write_dc_prop";
}
