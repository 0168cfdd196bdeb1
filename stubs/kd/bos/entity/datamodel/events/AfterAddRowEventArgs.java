// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/** Rows a user added to an entry. */
public class AfterAddRowEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rows;

    public AfterAddRowEventArgs(Object source, IDataEntityProperty entryProp, RowDataEntity[] rows) {
        super(source);
        this.entryProp = entryProp;
        this.rows = rows;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rows;
    }
}
