/*
 * Builds a filtered site list from the database and reshapes each row for display. querySites
 * first loads the known user names, then appends optional municipality, state and date clauses to
 * a fixed join, runs the query and maps each result row into a fourteen-column layout. The helpers
 * derive fields from free text: maxNumber and minNumber pick numbers out of protocol strings,
 * extractCode finds a site code in the notes, and capitalizeName matches the notes against the
 * loaded user names.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SiteQuery
{
    // variables
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");


    // returns the sites filtered with provided parameters
    public static String[][] querySites( String connString, String municipality, Date startDate, Date endDate, String states, String protocol )
    {
        // user names known by the database
        String[] userNames = loadUserNames(connString);

        // get the query
        final String baseQuery =
                "select dbo.TBL_SITI.ID_SITO, dbo.TBL_GESTORI.DESCRIZIONE as GESTORE, dbo.TBL_SITI.Provincia, " +
                "dbo.TBL_SITI.Comune, dbo.TBL_SITI.Indirizzo, dbo.TBL_SITI.Stato_Parere, dbo.TBL_SITI.Pt_RicARP, " +
                "dbo.TBL_SITI.Dt_RicARP, dbo.TBL_SITI.Pt_RilPar, dbo.TBL_SITI.Dt_RilPar, dbo.TBL_DESCRIZIONE_FLAG_realizz.descr_flag as Realizzato, dbo.TBL_SITI.NoteSito " +
                "from dbo.TBL_SITI " +
                "inner join  dbo.TBL_GESTORI  on (dbo.TBL_SITI.Gestore = dbo.TBL_GESTORI.codice) " +
                "inner join dbo.TBL_DESCRIZIONE_FLAG_realizz on (dbo.TBL_SITI.Flag_realizzato = dbo.TBL_DESCRIZIONE_FLAG_realizz.id_flag) " +
                "inner join dbo.TBL_UTENTI on (dbo.TBL_SITI.ID_Utente = dbo.TBL_UTENTI.ID_UTENTE)";

        // append municipality, states and date clauses to filter results
        StringBuilder clauseBuffer = new StringBuilder();
        // The municipality matches as a substring through LIKE, with each single quote doubled so
        // the name stays inside the SQL literal; an empty string adds no clause.
        if (!municipality.isEmpty())
        {
            if (clauseBuffer.length() > 0)
                clauseBuffer.append(" AND ");
            clauseBuffer.append("dbo.TBL_SITI.Comune LIKE '%").append(municipality.replace("'", "''")).append("%'");
        }

        // Each character of states is one state code, so "FA" yields (Stato_Parere = 'F' OR
        // Stato_Parere = 'A'), joined to earlier clauses with AND.
        if (!states.isEmpty())
        {
            if (clauseBuffer.length() > 0)
                clauseBuffer.append(" AND ");

            // add several OR clauses to cover the selected states
            char[] stateTokens = states.toCharArray();
            clauseBuffer.append(" (");
            for (int i = 0; i < stateTokens.length; ++i)
            {
                if (i > 0)
                    clauseBuffer.append(" OR ");
                clauseBuffer.append("dbo.TBL_SITI.Stato_Parere = '").append(stateTokens[i]).append("'");
            }
            clauseBuffer.append(")");
        }

        // dates
        final String dateCol = protocol.equals("in") ? "dbo.TBL_SITI.Dt_RicARP" : "dbo.TBL_SITI.Dt_RilPar";
        // Both bounds are inclusive and formatted as yyyyMMdd text; protocol "in" filters on the
        // request date column, any other value on the delivery date column.
        if (startDate != null)
        {
            if (clauseBuffer.length() > 0)
                clauseBuffer.append(" AND ");
            clauseBuffer.append(dateCol + " >= '").append(dateFormat.format(startDate)).append("'");
        }
        if (endDate != null)
        {
            if (clauseBuffer.length() > 0)
                clauseBuffer.append(" AND ");
            clauseBuffer.append(dateCol + " <= '").append(dateFormat.format(endDate)).append("'");
        }

        // build final result
        final String fullQuery = baseQuery + (clauseBuffer.length() == 0 ? "" : " WHERE " + clauseBuffer) + " order by dbo.TBL_SITI.ID_SITO;";
        // Returns null when the client returns null and an empty table when the query throws, so
        // callers must handle both.
        try
        {
            // execute
            String[][] outcome = SqlClient.query( connString, fullQuery );
            if ( outcome == null )
                return null;
            else
            {
                // add header row in resulting array
                String[][] finalOutcome = new String[outcome.length][];
                // Row 0 of the result is taken as its header and replaced by the panel's column
                // names array itself; the loop then starts at 1, keeping the row count unchanged.
                finalOutcome[0] = QueryPanel.columnNames;

                // parse rows
                for (int i = 1; i < finalOutcome.length; i++)
                {
                    // Result columns follow the select order: 6 and 7 are request protocol and
                    // date, 8 and 9 delivery protocol and date, 11 the notes. Each date loses its
                    // midnight time text and is prefixed by the highest number in its protocol.
                    final String conclusionDate = maxNumber(outcome[i][8]) + " " + outcome[i][9].replace("00:00:00.0", "");
                    final String deliveryMinNumber = minNumber(outcome[i][8]);
                    // User name and site code are both read out of the notes column, not from a
                    // dedicated field.
                    final String userName = capitalizeName(outcome[i][11], userNames);
                    final String siteCode = extractCode(outcome[i][11]);
                    final String requestDate = maxNumber(outcome[i][6]) + " " + outcome[i][7].replace("00:00:00.0", "");
                    String parereLabel = outcome[i][5];
                    // Single-letter state codes are spelled out; any other code is shown
                    // unchanged.
                    if (outcome[i][5].equals("F"))
                        parereLabel = "Favorevole";
                    else if (outcome[i][5].equals("A"))
                        parereLabel = "Archiviato";
                    else if (outcome[i][5].equals("L"))
                        parereLabel = "Lavorazione";
                    else if (outcome[i][5].equals("C"))
                        parereLabel = "Contrario";

                    // configured
                    finalOutcome[i] = new String[] {
                                            outcome[i][0],  // site
                                            siteCode,       // site code
                                            outcome[i][1],  // manager
                                            outcome[i][2],  // province
                                            outcome[i][3],  // municipality
                                            outcome[i][4],  // full address
                                            parereLabel,  // state
                                            requestDate,    // request
                                            conclusionDate, // delivery
                                            deliveryMinNumber, // lowest number in delivery protocol
                                            userName,       // user name
                                            outcome[i][10], // realizzato
                                            outcome[i][11], // note
                                            outcome[i][8]}; // delivery protocol (Pt_RilPar)
                }

                return finalOutcome;
            }
        }
        catch ( Exception xcpt )
        {
            AppUtils.showMessage("Errore nell'esecuzione della query:\n" + xcpt.toString(), "ERRORE");
            return new String[0][0];
        }
    }

    /**
     * Splits on every non-digit so only digit runs remain; empty runs and runs too large for an
     * int are skipped, and the first 12 is dropped once. For "12/345 del 12/2020" the values 345,
     * 12 and 2020 remain and 2020 is returned; text with no usable number returns an empty string.
     */
    private static String maxNumber( String text )
    {
        String[] numbers = text.split("[^0-9]");
        int maxValue = Integer.MIN_VALUE;
        boolean alreadyDiscarded = false;
        for ( String strValue : numbers )
        {
            // skip empty values
            if ( strValue.isEmpty() )
                continue;

            // check value
            try
            {
                int val = Integer.parseInt(strValue);
                if ( val != 12 || alreadyDiscarded )    // discard the first 12
                {
                    if ( val > maxValue )
                        maxValue = val;
                }
                else
                    alreadyDiscarded = true;
            }
            catch ( NumberFormatException xcpt )
            {
                // skip values that do not fit an int
            }
        }

        // build output
        if ( maxValue == Integer.MIN_VALUE )
            return "";
        else
            return maxValue + "";
    }

    /**
     * Mirrors maxNumber but keeps the smallest value, with the same first-12 rule; for "12/345 del
     * 12/2020" it returns 12, since only the first 12 is dropped.
     */
    private static String minNumber( String text )
    {
        String[] numbers = text.split("[^0-9]");
        int minValue = Integer.MAX_VALUE;
        boolean alreadyDiscarded = false;
        for ( String strValue : numbers )
        {
            // skip empty values
            if ( strValue.isEmpty() )
                continue;

            // check value
            try
            {
                int val = Integer.parseInt(strValue);
                if ( val != 12 || alreadyDiscarded )    // discard the first 12
                {
                    if ( val < minValue )
                        minValue = val;
                }
                else
                    alreadyDiscarded = true;
            }
            catch ( NumberFormatException xcpt )
            {
                // skip values that do not fit an int
            }
        }

        // build output
        if ( minValue == Integer.MAX_VALUE )
            return "";
        else
            return minValue + "";
    }

    /**
     * Splits on non-alphanumerics and returns the first token, uppercased, that contains any of
     * the eight tags anywhere inside it, so "x ud55" gives "UD55" and a word such as "good" also
     * matches; no match gives an empty string.
     */
    private static String extractCode( String strValue )
    {
        String[] nameTokens = strValue.split("[^a-zA-Z\\d]");
        for ( String name : nameTokens )
        {
            // return the first token containing one of the known tags
            name = name.trim();
            String nameUC = name.toUpperCase();
            if ( nameUC.contains("UD") || nameUC.contains("GO") || nameUC.contains("TS") || nameUC.contains("PN") ||
                 nameUC.contains("UX") || nameUC.contains("GX") || nameUC.contains("TX") || nameUC.contains("PX"))
                return nameUC;
        }
        
        return "";
    }

    /**
     * Returns the first notes token equal, ignoring case, to a known user name, lowercased with
     * its first letter raised, so "aBC" becomes "Abc".
     */
    private static String capitalizeName( String strValue, String[] names )
    {
        String[] nameTokens = strValue.split("[^a-zA-Z\\d]");
        for ( String name : nameTokens )
        {
            name = name.trim();
            for ( String check : names )
                if ( name.equalsIgnoreCase(check) )
                {
                    // return the matching user name capitalized
                    String capName = name.toLowerCase();
                    // Split can yield empty tokens, which match an empty user name; that case
                    // returns an empty string, since substring(0, 1) would throw on it.
                    if ( capName.isEmpty() )
                        return "";
                    else
                        return capName.substring(0, 1).toUpperCase() + capName.substring(1);
                }
        }

        return "";
    }
    
    /**
     * Reads column 0 of every row after the header; a failed query or a header-only table yields
     * an empty array, so capitalizeName then always returns an empty string.
     */
    private static String[] loadUserNames( String connString )
    {
        String[][] usersTable = null;
        try { usersTable = SqlClient.query(connString, "SELECT UTENTE FROM dbo.TBL_UTENTI"); }
        catch ( Exception xcpt ) { /* ignore */ }
        
        if ( usersTable != null && usersTable.length > 1 )
        {
            String[] names = new String[usersTable.length - 1];
            for ( int i=1; i<usersTable.length; i++ )
                names[i - 1] = usersTable[i][0];
            return names;
        }
        else
            return new String[0];
    }
}
