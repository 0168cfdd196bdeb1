// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.entity;

/** A field of an entity: its column, whether it must be filled, shown in the list and searched. */
public abstract class Field<T> extends EntityItem<T> {
    private String fieldName;
    private boolean mustInput;
    private boolean listField;
    private boolean searchField;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isListField() {
        return listField;
    }

    public void setListField(boolean listField) {
        this.listField = listField;
    }

    public boolean isSearchField() {
        return searchField;
    }

    public void setSearchField(boolean searchField) {
        this.searchField = searchField;
    }

    /** The column's SQL type. */
    public abstract String getColumnType();
}
