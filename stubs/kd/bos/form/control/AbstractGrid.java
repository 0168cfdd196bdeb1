// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

/** A grid control. */
public class AbstractGrid extends Control {
    /** What the client keeps of a grid: its current page. */
    public static class GridState {
        private int currentPageIndex = 1;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }

    /** Styles of cells, kept on the control. */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        state.put("cellStyles", styles == null ? 0 : styles.size());
    }
}
