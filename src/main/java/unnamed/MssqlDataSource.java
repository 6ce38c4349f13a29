package unnamed;

/**
 * Is used to execute a SQL query and return the output.
 */
public final class MssqlDataSource extends DataSource
{
    public MssqlDataSource( String name, String connectionString )
    {
        super(name, connectionString);
    }


    @Override
    public final String[][] runQuery( String query, DataSourceQuery queryInfo ) throws Exception
    {
        // choose if it's to be a select or an update
        String[][] queryOutcome = null;
        if (queryInfo.isSelect())
        {
            // perform select queries with results
            queryOutcome = SqlClient.query(getDescription(), query);
        }
        else if (queryInfo.isUpdate())
        {
            int count = SqlClient.executeUpdate(getDescription(), query);
            queryOutcome = new String[][] { { "" + count } };
        }
        else
            throw new Exception("Unknown SQL query type: " + queryInfo.mode);
        
        // return sql operation outcome
        return queryOutcome;
    }
}
