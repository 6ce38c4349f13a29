package unnamed;

/**
 * Is used to execute a SQL query and return the output.
 */
public final class MssqlDataSource extends DataSource
{
    public MssqlDataSource( String tblName, String dbConnString )
    {
        super(tblName, dbConnString);
    }


    @Override
    public final String[][] runQuery( String query, DataSourceQuery isUpdate ) throws Exception
    {
        // choose if it's to be a select or an update
        String[][] queryOutcome = null;
        if (isUpdate.isSelect())
        {
            // perform select queries with results
            queryOutcome = SqlClient.query(getDescription(), query);
        }
        else if (isUpdate.isUpdate())
        {
            int count = SqlClient.executeUpdate2(getDescription(), query);
            queryOutcome = new String[][] { { "" + count } };
        }
        else
            throw new Exception("Unknown SQL query type: " + isUpdate.mode);
        
        // return sql operation outcome
        return queryOutcome;
    }
}
