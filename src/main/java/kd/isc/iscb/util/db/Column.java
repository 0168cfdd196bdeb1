/*
 * Immutable description of one table column: the constructor fixes every value and the getters
 * only read them back. Nothing here checks the values against each other; for example, nullable
 * and primaryKey are separate flags, and no rule ties a key column to being non-null.
 */
package kd.isc.iscb.util.db;

/**
 * A table column as read from the database metadata. The SQL type is a java.sql.Types code.
 */
public class Column {

    private final String binding;
    private final int orginalSqlType;
    private final int precision;
    private final int scale;
    private final boolean nullable;
    private final boolean primaryKey;

    public Column(String binding, int orginalSqlType, int precision, int scale, boolean nullable, boolean primaryKey) {
        this.binding = binding;
        this.orginalSqlType = orginalSqlType;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
    }

    /**
     * The column name in the database.
     */
    public String getBinding() {
        return binding;
    }

    public int getOrginalSqlType() {
        return orginalSqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
