// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.datamodel;

/** The model of a form, with batch entry rows. */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row a row of the setter, its values set by field. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            created[i] = createNewEntryRow(entryKey);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                setValue(setter.getFields().get(f), values[f], created[i]);
            }
        }
        return created;
    }
}
