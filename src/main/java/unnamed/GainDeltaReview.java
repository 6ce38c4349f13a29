/*
 * Runs on its own thread and reads every cell with an antenna brand and model from the BTS read
 * data source. For each cell it builds the pattern file path from the antennas folder, brand and
 * model, then loads the pattern through the shared PatternCache. Cells whose pattern cannot be
 * found go into one list, and cells whose stored gain differs from the pattern gain by more than
 * 0.01 go into another. If both lists are empty the user gets a plain message; otherwise
 * writeReport asks for a file and writes both lists there as tab-separated text.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public final class GainDeltaReview extends Thread
{
	private final JFrame frame;
	private final Settings config;
	
	public GainDeltaReview(JFrame frame, Settings config)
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
			
			// Row 0 of the result holds the column names (SqlClient.toArray puts them first), and
			// rows are ordered by site and cell; the indexes used below follow the SELECT order: 0
			// Sito, 11 Guadagno, 15 Marca_Antenna, 16 Modello_Antenna.
			String table[][] = SqlClient.query(ds.description, "SELECT Sito, Cella, dbo.TBL_Siti.codice_sito AS CodiceSito, dbo.TBL_DESCRIZIONE_FLAG_realizz.descr_flag AS StatoParere, dbo.TBL_Siti.Stato_Parere AS Stato, dbo.TBL_Siti.Provincia, dbo.TBL_Siti.Comune, dbo.TBL_Siti.Indirizzo, dbo.TBL_GESTORI.Descrizione AS Gestore, dbo.TBL_UTENTI.UTENTE as Utente, dbo.TBL_Celle.Frequenza, dbo.TBL_Celle.Guadagno, dbo.TBL_Celle.Direzione, dbo.TBL_Celle.Tilt_Elettrico, dbo.TBL_Celle.Tilt_Mecc, dbo.TBL_Celle.Marca_Antenna, dbo.TBL_Celle.Modello_Antenna FROM (((dbo.TBL_CELLE INNER JOIN dbo.TBL_Siti ON dbo.TBL_CELLE.Sito = dbo.TBL_Siti.ID_Sito) INNER JOIN dbo.TBL_GESTORI on dbo.TBL_Siti.Gestore = dbo.TBL_GESTORI.CODICE) INNER JOIN dbo.TBL_UTENTI on dbo.TBL_CELLE.ID_Utente = dbo.TBL_UTENTI.ID_UTENTE) INNER JOIN dbo.TBL_DESCRIZIONE_FLAG_realizz on dbo.TBL_Siti.Flag_realizzato = dbo.TBL_DESCRIZIONE_FLAG_realizz.id_flag WHERE (Marca_Antenna IS NOT NULL AND Modello_Antenna IS NOT NULL) AND dbo.TBL_Siti.Tipologia = 0 ORDER BY Sito, Cella");
			/*	La prima riga contiene solo l'intestazione	*/
			if (table.length <= 1)
			{
				AppUtils.showMessage("La query di selezione ha trovato 0 siti. Impossibile continuare", "Errore");
				return;
			}

			/*	Controlla le varie righe	*/
			List<String[]> gainErrors = new ArrayList<String[]>();
			List<String[]> missingPatterns = new ArrayList<String[]>();
			final PatternCache patterns = PatternCache.getInstance();
			for (int i=1;i<table.length;++i)
			{
				final String[] row = table[i];
				// A value that does not parse, such as an empty gain (SQL nulls arrive as ""),
				// throws out of the whole loop into the catch below, so no report is written for
				// any row.
				final int site = Integer.parseInt(row[0]);
				double cellGain = Double.parseDouble(row[11]);
				final String brand = row[15];
				final String model = row[16];
				// For example, brand "B" and model "M" give antennasFolder + "B" + separator +
				// "M".
				final String path = config.antennasFolderWithSeparator() + brand + AppUtils.fileSeparator + model;
				
				/* Controlla se c'e' un errore di pattern	*/
				final AntennaModel pattern = patterns.getPattern(config, path);
				if (pattern == null)
					missingPatterns.add(new String[]{String.valueOf(site), path});
				else
				{
					/*	Controlla la differenza di guadagno	*/
					final double patternGain = pattern.getGain();
					final double delta = cellGain - patternGain;
					// The tolerance is 0.01 either way: a cell gain of 17.5 against a pattern gain
					// of 17.48 gives a delta of about 0.02 and is reported, while 17.505 gives
					// 0.005 and is not; a positive delta means the cell gain is the higher one.
					if (Math.abs(delta) > 0.01)
						gainErrors.add(new String[]{String.valueOf(site), path, String.valueOf(cellGain), String.valueOf(patternGain), String.valueOf(delta)});
				}
		
			}	//	Ciclo per i siti
		
			/* Controlla se ha trovato degli errori	*/
			if (gainErrors.size() == 0 && missingPatterns.size() == 0)
			{
				AppUtils.showMessage("Nessun errore rilevato", "OK");
				return;
			}
	
			/*	Report finale.
			 *	Preleva il nome del file dove salvare i dati	*/
			writeReport(gainErrors, missingPatterns);
		}
		catch (Exception ex)
		{
			AppUtils.showMessage("Errore nell'esecuzione della query:\n" + ex.toString(), "ERRORE");
		}
	}
	
	/**
	 * The file holds two tab-separated tables: five-column gain errors first, then three empty
	 * lines, then two-column missing patterns, each under its own header line, even when one of
	 * the lists is empty.
	 */
	private static void writeReport(List<String[]> gainErrors, List<String[]> missingPatterns)
	{
		/* 	Informa l'utente degli errori trovati	*/
		final int nerrors = gainErrors.size() + missingPatterns.size();
		AppUtils.showMessage("Sono stati rilevati " + nerrors + " errori.\nScegliere ora il file dove salvare la lista", "Errori Rilevati");
		String fileName = AppUtils.chooseSaveFile("Seleziona il file dove salvare i dati", null, "Diagrammi Antenna - Review", new String[]{"txt"});
		if (fileName.isEmpty())
			return;
		// A dot anywhere in the chosen path counts as an extension, so "report" becomes
		// "report.txt" but "out.v2/report" is left as it is.
		if (fileName.indexOf('.') < 0)
			/*	Nessun punto nel nome: aggiunge l'estensione	*/
			fileName = fileName + ".txt";	
		
		/*	Scrive gli errori	*/
		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName)))
		{
			/* 	Scrive l'header	*/
			out.write("Site\tPath\tCellGain\tAntennaGain\tDelta\n");	//	Intesta

			/* Scrive gli errori di guadagno	*/
			for (String[] row : gainErrors)
				for (int r=0;r<row.length;++r)
					out.write(row[r] + (r == row.length - 1 ? "\n" : "\t"));
			
			/* Scrive i pattern non trovati	*/
			out.write("\n\n\n");
			out.write("Site\tPath\n");	//	Intesta
			for (String[] row : missingPatterns)
				for (int r=0;r<row.length;++r)
					out.write(row[r] + (r == row.length - 1 ? "\n" : "\t"));
		}
		catch (Exception ex)
		{
			// Write errors are shown to the user and not rethrown, so run() ends normally.
			AppUtils.showMessage("Errore scrivendo il file dei risultati:\n" + ex.toString(), "ERRORE");
		}
	}
}
