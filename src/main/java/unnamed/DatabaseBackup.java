/*
 * Dumps four database tables to CSV files and writes a string table as tab-separated text.
 * backupDatabase chains the exports so each runs only after the one before returned true, and the
 * confirmation shows only when all four succeed.
 */
package unnamed;

public class DatabaseBackup implements SpreadsheetWriter
{
    public static void backupDatabase( Settings context, String backupDir )
    {
        // backupDir is joined to each file name as is, so it needs its own trailing separator; a
        // false return skips the remaining exports with no message.
        if (SqlClient.exportQuery(context.dsBtsRead.description, "SELECT * FROM dbo.TBL_CELLE", backupDir + "Celle.csv"))
            if (SqlClient.exportQuery(context.dsBtsRead.description, "SELECT * FROM dbo.TBL_SITI", backupDir + "Siti.csv"))
                if (SqlClient.exportQuery(context.dsBtsRead.description, "SELECT * FROM dbo.TBL_PUNTI", backupDir + "Punti.csv"))
                    if (SqlClient.exportQuery(context.dsBtsRead.description, "SELECT * FROM dbo.TBL_INTERVENTI", backupDir + "Interventi.csv"))
                        AppUtils.showMessage("Backup completato", "OK");
    }

    @Override
    public boolean exportTable( Settings context, String outputFile, String[][] table )
    {
        // reply
        boolean result = false;

        try
        {
            // build string from contents
            StringBuilder text = new StringBuilder();
            for (int i=0; i<table.length; i++)
            {
                // Rows are joined by newlines and cells by tabs, with nothing after the last, so a
                // 2x2 table gives a, tab, b, newline, c, tab, d.
                if (i > 0)
                    text.append("\n");
                for (int j=0; j<table[i].length; j++)
                {
                    if (j > 0)
                        text.append("\t");
                    text.append(table[i][j]);
                }
            }

            // write contents and return
            AppUtils.writeText(outputFile, text.toString());
            result = true;
        }
        catch (Exception xcpt)
        {
            result = false;
        }

        // done
        return result;
    }

}
