package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Represent a request for the DataSource classes, used to load source data and
 * update data in the application context.
 * The query type is given by the "mode" field.
 */
public final class DataSourceQuery
{
    // variables
    String id;
    public String sql;
    String mode;
    public final Map<String, String> columnRoles;


    public DataSourceQuery()
    {
        this("");
    }

    private DataSourceQuery( String id )
    {
        this(id, (byte)0);
    }

    private DataSourceQuery( String id, byte numArgs )
    {
        this(id, "", "select");
    }

    public DataSourceQuery( String id, String sql, String queryType )
    {
        // set values
        this.id       = id;
        this.sql      = sql;
        mode          = queryType;     // "select" or "update", or other
        columnRoles   = new HashMap<String, String>(); // column name => role in application context
    }


    public final boolean isSelect()
    {
        return mode.equals("select");
    }

    public final boolean isUpdate()
    {
        return mode.equals("update");
    }
}
