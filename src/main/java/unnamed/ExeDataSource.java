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
    public ExeDataSource( String tblName, String modelCommands )
    {
        super(tblName, modelCommands);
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
        String[][] result = null;
        result = readOutput(pb.start());
        return result;
    }

    private static String[][] readOutput( Process p )
    {
        // each output line becomes a single-cell row
        BufferedReader bufIn;
        String nr;
        ArrayList<String[]> prReps = new ArrayList<String[]>();
        try
        {
            bufIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((nr = bufIn.readLine()) != null)
                prReps.add(new String[] { nr });
            p.waitFor();
        }
        catch (Exception xcpt)
        {
            AppUtils.showMessage(xcpt.toString(), "Process Exception");
        }

        // enough
        return prReps.toArray(new String[prReps.size()][]);
    }
}
