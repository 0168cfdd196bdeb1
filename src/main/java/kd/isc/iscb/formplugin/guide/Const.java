/*
 * Only string keys; interface fields are implicitly public static final, so classes read them as
 * constants, and the guide and its step pages must use the same key for a value to pass between
 * them.
 */
package kd.isc.iscb.formplugin.guide;

/**
 * Keys of the connection guide: what the guide keeps in its page cache and passes to the page of
 * each step.
 */
public interface Const {

    /** The guide's step names, as a JSON array. */
    String GUIDE_TASKS = "guide_tasks";
    /** The index of the current step in the step names. */
    String GUIDE_INDEX = "guide_index";
    /** The page id of the current step's page, shown in the guide's container. */
    String SUB_PAGE_ID = "sub_page_id";
    /** The container of the guide that shows the current step's page. */
    String SUB_PAGE_CONTAINER = "guide_panel";
    String CONN_ID = "conn_id";
    String LINK_ID = "link_id";
    String SOURCE_ID = "source_id";
    String API_MODEL_STRING = "apiModelString";
    String GUIDE_TASK = "guideTask";
}
