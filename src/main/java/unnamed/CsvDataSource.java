package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Works with a CSV source: a file that is simulated as a table which is
 * parsed as a spreadsheet, instead of invoking a database sql interface.
 */
public final class CsvDataSource extends DataSource
{
    // storage
    private String[][] rows;
    private String separator;


    public CsvDataSource( String dsName, String fileName, String delimiter )
    {
        // initialize parent
        super(dsName, fileName);

        // set separator and start empty
        separator = delimiter;
        rows = null;
    }


    @Override
    public final String[][] runQuery( String query, DataSourceQuery queryInfo ) throws Exception
    {
        // load the spreadsheet if needed
        if (rows == null)
        {
            parseAll();
        }

        // query format: IDS;id1,id2,idN   or   COORDS;x;y;radius
        String[] cmdTokens = query.split(";");
        String queryCmd = cmdTokens[0];
        ArrayList<String[]> siteRows = new ArrayList<String[]>();
        siteRows.add(rows[0].clone());   // add headers

        // do provided request
        if (queryCmd.equals("IDS"))
        {
            // add requested rows
            String[] tokens = cmdTokens[1].split(",");
            Set<String> selectedIDs = new HashSet<String>();
            for (String id : tokens)
                selectedIDs.add(id.trim());

            int idCol = findColumn(queryInfo, "site.id");
            for (int i=1; i<rows.length; i++)
                if (selectedIDs.contains(rows[i][idCol]))
                    siteRows.add(rows[i]);
        }
        else if (queryCmd.equals("COORDS"))
        {
            // use parameters
            double xCoord = Double.parseDouble(cmdTokens[1].trim());
            double yCoord = Double.parseDouble(cmdTokens[2].trim());
            double radius = Double.parseDouble(cmdTokens[3].trim());

            // and add rows in range
            double xMin = xCoord - radius;
            double xMax = xCoord + radius;
            double yMin = yCoord - radius;
            double yMax = yCoord + radius;
            int xCol = findColumn(queryInfo, "site.x");
            int yCol = findColumn(queryInfo, "site.y");
            for (int i=1; i<rows.length; i++)
            {
                try
                {
                    double x = Double.parseDouble(rows[i][xCol].replace(',', '.'));
                    double y = Double.parseDouble(rows[i][yCol].replace(',', '.'));
                    if (x>=xMin && x<=xMax && y>=yMin && y<=yMax)
                    {
                        siteRows.add(rows[i]);
                    }
                }
                catch (Exception xcptParse)
                {
                    // ignore bad values
                }
            }
        }
        else
            throw new Exception("Unknown CSV query command: " + queryCmd);

        // enough
        return siteRows.toArray(new String[siteRows.size()][]);
    }

    private int findColumn( DataSourceQuery queryInfo, String roleName ) throws Exception
    {
        // determine requested role column
        Map<String, String> columnRoles = queryInfo.columnRoles;
        for (String column : columnRoles.keySet())
        {
            String role = columnRoles.get(column);
            if (role.equals(roleName))
            {
                for (int i=0; i<rows[0].length; i++)
                {
                    if (rows[0][i].equals(column))
                        return i;
                }
                throw new Exception("Data does not contain " + roleName + " column (that is \"" + column + "\")");
            }
        }

        throw new Exception("Cannot find " + roleName + " column for query");
    }

    private void parseAll() throws Exception
    {
        // just parse source via BufferedReader
        try (BufferedReader fileReader = new BufferedReader(new FileReader(getDescription())))
        {
            // loop on every row
            String currentRow;
            List<ArrayList<String>> tempRows = new ArrayList<ArrayList<String>>();
            while ((currentRow = fileReader.readLine()) != null)
            {
                // parse contents as fields, keeping empty ones (TODO: manage when separator is present in quotes)
                ArrayList<String> fields = new ArrayList<String>(Arrays.asList(currentRow.split(Pattern.quote(separator), -1)));

                // add row
                tempRows.add(fields);
            }

            // check headers
            if (tempRows.size() == 0)
                throw new Exception("DataSource \"" + getName() + "\": file has 0 lines.");
            if (tempRows.get(0).size() == 0)
                throw new Exception("DataSource \"" + getName() + "\": file has 0 columns.");

            // fill rows from temp storage
            rows = new String[tempRows.size()][tempRows.get(0).size()];
            int csvRowCount = tempRows.size();
            for (int i=0; i<csvRowCount; i++)
            {
                // get current temp row to fill final rows
                ArrayList<String> fields = tempRows.get(i);
                int columnCount;
                if ((columnCount = fields.size()) > rows[0].length)
                    throw new Exception("DataSource \"" + getName() + "\": file has " + fields.size() + " columns. " + rows[0].length + " expected.\n at line " + (i + 1));

                // fill actual row from temp row, missing cells become empty
                for (int j = 0; j < rows[0].length; j++)
                    rows[i][j] = j < columnCount ? fields.get(j) : "";
            }
        }
    }
}
