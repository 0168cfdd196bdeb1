/*
 * Groups the Field holder: an immutable triple of name, data type and title, stored exactly as
 * given with no validation.
 */
package kd.isc.iscb.platform.core.apic;

/** The parameters an API or a data flow takes. */
public class IscApiParam {

    /** One parameter: its name, data type and title. */
    public static class Field {
        private final String name;
        private final String dataType;
        private final String title;

        public Field(String name, String dataType, String title) {
            this.name = name;
            this.dataType = dataType;
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public String getDataType() {
            return dataType;
        }

        public String getTitle() {
            return title;
        }
    }
}
