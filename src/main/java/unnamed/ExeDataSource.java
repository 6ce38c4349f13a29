package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Is used to execute an external program / script, and return its output to the
 * application.
 */
public final class ExeDataSource extends DataSource
{
    public ExeDataSource( String name, String command )
    {
        super(name, command);
    }


    @Override
    protected final String[][] runQuery( String query, DataSourceQuery queryInfo ) throws IOException
    {
        String cmd = (getDescription() + " " + query).trim();
        
        // create process according to current OS
        ProcessBuilder pb;
        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows"))
            pb = new ProcessBuilder("c:\\windows\\system32\\cmd.exe", "/c ", cmd);
        else
            pb = new ProcessBuilder("/bin/sh", "-c", cmd);

        // execute process and return contents; its error output is discarded, so a full pipe never blocks it
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        return readOutput(pb.start());
    }

    private static String[][] readOutput( Process process )
    {
        // each output line becomes a single-cell row
        BufferedReader reader;
        String line;
        ArrayList<String[]> rows = new ArrayList<String[]>();
        try
        {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null)
                rows.add(new String[] { line });
            process.waitFor();
        }
        catch (Exception xcpt)
        {
            AppUtils.showMessage(xcpt.toString(), "Process Exception");
        }

        // enough
        return rows.toArray(new String[rows.size()][]);
    }
}
