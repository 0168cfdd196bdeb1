/*
 * Holds only the column description that DownloadUtil.createHead reads; the outer class has a
 * private constructor and no other members, so it is never instantiated.
 */
package kd.isc.iscb.formplugin.export;

/** Excel exports: the columns of a sheet. */
public final class ExcelFileExport {

    private ExcelFileExport() {
    }

    /** A column of an exported sheet: its header and its width (in 1/256 of a character). */
    public static class ExcelColumnInfo {
        private final String title;
        /**
         * Both values are set once by the constructor and never change.
         */
        private final int width;

        public ExcelColumnInfo(String title, int width) {
            this.title = title;
            this.width = width;
        }

        public String getTitle() {
            return title;
        }

        public int getWidth() {
            return width;
        }
    }
}
