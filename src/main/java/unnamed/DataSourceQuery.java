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
    String source;
    public String target;
    String mode;
    public final Map<String, String> columnRoles;


    public DataSourceQuery()
    {
        this("");
    }

    private DataSourceQuery( String query )
    {
        this(query, (byte)0);
    }

    private DataSourceQuery( String query, byte numArgs )
    {
        this(query, "", "select");
    }

    public DataSourceQuery( String query, String path, String qrType )
    {
        // set values
        source        = query;
        target        = path;
        mode          = qrType;     // "select" or "update", or other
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
