/*
 * Runs on its own thread and reads the same cell listing as the gain review. It checks each cell's
 * antenna model and electrical tilt with AntennaCell.matchesAllowed and keeps every failing row
 * whole. If no row fails, a message says so; otherwise writeReport asks for a file and writes
 * every column of those rows as tab-separated text.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public final class PatternCheckReview extends Thread
{
	private final JFrame frame;
	private final Settings config;
	
	public PatternCheckReview(JFrame frame, Settings config)
	{
		this.frame = frame;
		this.config = config;
	}
	
	@Override
	public final void run() 
	{
		try
		{
			/* Preleva la lista dei dati	*/
			final DataSource ds = config.dsBtsRead;
			
			// Row 0 holds the column names, so checking starts at row 1; index 13 is
			// Tilt_Elettrico and 16 is Modello_Antenna. A result with only the header simply finds
			// no errors.
			String table[][] = SqlClient.query(ds.description, "SELECT Sito, Cella, dbo.TBL_Siti.codice_sito AS CodiceSito, dbo.TBL_DESCRIZIONE_FLAG_realizz.descr_flag AS StatoParere, dbo.TBL_Siti.Stato_Parere AS Stato, dbo.TBL_Siti.Provincia, dbo.TBL_Siti.Comune, dbo.TBL_Siti.Indirizzo, dbo.TBL_GESTORI.Descrizione AS Gestore, dbo.TBL_UTENTI.UTENTE as Utente, dbo.TBL_Celle.Frequenza, dbo.TBL_Celle.Guadagno, dbo.TBL_Celle.Direzione, dbo.TBL_Celle.Tilt_Elettrico, dbo.TBL_Celle.Tilt_Mecc, dbo.TBL_Celle.Marca_Antenna, dbo.TBL_Celle.Modello_Antenna FROM (((dbo.TBL_CELLE INNER JOIN dbo.TBL_Siti ON dbo.TBL_CELLE.Sito = dbo.TBL_Siti.ID_Sito) INNER JOIN dbo.TBL_GESTORI on dbo.TBL_Siti.Gestore = dbo.TBL_GESTORI.CODICE) INNER JOIN dbo.TBL_UTENTI on dbo.TBL_CELLE.ID_Utente = dbo.TBL_UTENTI.ID_UTENTE) INNER JOIN dbo.TBL_DESCRIZIONE_FLAG_realizz on dbo.TBL_Siti.Flag_realizzato = dbo.TBL_DESCRIZIONE_FLAG_realizz.id_flag WHERE (Marca_Antenna IS NOT NULL AND Modello_Antenna IS NOT NULL) AND dbo.TBL_Siti.Tipologia = 0 ORDER BY Sito, Cella");

			/*	Controlla le varie righe	*/
			List<String[]> invalidRows = new ArrayList<String[]>();
			for (int i=1;i<table.length;++i)
			{
				// Any row that throws, such as one with an empty or non-numeric tilt, is skipped
				// silently and never reported.
				try
				{
					final String[] row = table[i];
					// The tilt is parsed as a double and truncated toward zero before the check:
					// "2.7" becomes 2 and "-1.5" becomes -1.
					if (!AntennaCell.matchesAllowed(row[16], (int)Double.parseDouble(row[13])))
						invalidRows.add(row);
				}catch(Exception ex){}	//	Riga non valida: la salta
			}
		
			/* Controlla se ha trovato degli errori	*/
			if (invalidRows.size() == 0)
			{
				AppUtils.showMessage("Nessun errore rilevato", "OK");
				return;
			}
			
			/*	Report finale.
			 *	Preleva il nome del file dove salvare i dati	*/
			writeReport(invalidRows);
		}
		catch (Exception ex)
		{
			AppUtils.showMessage("Errore nell'esecuzione della query:\n" + ex.toString(), "ERRORE");
		}
	}
	
	/**
	 * The header names the seventeen SELECT columns in query order, so each written row lines up
	 * with it field by field.
	 */
	private static void writeReport(List<String[]> invalidRows)
	{
		/* 	Informa l'utente degli errori trovati	*/
		final int nerrors = invalidRows.size();
		AppUtils.showMessage("Sono stati rilevati " + nerrors + " errori.\nScegliere ora il file dove salvare la lista", "Errori Rilevati");
		String fileName = AppUtils.chooseSaveFile("Seleziona il file dove salvare i dati", null, "Diagrammi Antenna - Review", new String[]{"txt"});
		if (fileName.isEmpty())
			return;
		// A dot anywhere in the path counts as an extension, so ".txt" is only added to names with
		// no dot at all.
		if (fileName.indexOf('.') < 0)
			/*	Nessun punto nel nome: aggiunge l'estensione	*/
			fileName = fileName + ".txt";	
		
		/*	Scrive gli errori	*/
		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName)))
		{
			/* 	Scrive l'header	*/
			out.write("Sito\tCella\tCodiceSito\tStatoParere\tStato\tProvincia\tComune\tIndirizzo\tGestore\tUtente\tFrequenza\tGuadagno\tDirezione\tTilt_Elettrico\tTilt_Mecc\tMarca_Antenna\tModello_Antenna\n");	//	Intesta
			/* Scrive gli errori	*/
			for (String[] row : invalidRows)
				for (int r=0;r<row.length;++r)
					out.write(row[r] + (r == row.length - 1 ? "\n" : "\t"));
		}
		catch (Exception ex)
		{
			AppUtils.showMessage("Errore scrivendo il file dei risultati:\n" + ex.toString(), "ERRORE");
		}
	}
}
