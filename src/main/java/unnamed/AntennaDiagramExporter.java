package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

/**
 * Helper object used to export a summary of models for antennas used in DB
 * versus the ones found on one specific directory.
 */
public final class AntennaDiagramExporter extends Thread
{
    // variables
    private final JFrame frame;
    private final Settings settings;


    public AntennaDiagramExporter( JFrame parent, Settings settings )
    {
        frame = parent;
        this.settings = settings;
    }



    @Override
    public final void run()
    {
        // compare diagrams used in the db with those on disk
        ArrayList<ArrayList<String>> result = queryDiagrams(frame, settings.dsBtsRead.description);
        if (result.size() >= 3)
        {
            // ask user to select where to save the report
            String selectedFile = AppUtils.chooseSaveFile("Seleziona il file dove salvare i dati", null, "Diagrammi Antenna - Review", new String[] { "txt" });
            if (!selectedFile.isEmpty())
            {
                // ensure selected file name is proper
                if (selectedFile.indexOf('.') < 0)
                    selectedFile += ".txt";
                
                try (BufferedWriter outFile = new BufferedWriter(new FileWriter(selectedFile)))
                {
                    // control
                    ArrayList<String> inTableNotOnDisk  = result.get(0);
                    ArrayList<String> onDiskNotInTable  = result.get(1);
                    ArrayList<String> filesInDisk       = result.get(2);

                    // write diagrams used in the db but missing on disk
                    outFile.write("Diagrammi usati dal db, ma non trovati: " + inTableNotOnDisk.size() + "\n");
                    for (String diag : inTableNotOnDisk)
                        outFile.write(diag + "\n");
                    
                    // write diagrams on disk that the db does not use
                    outFile.write("\n\nDiagrammi esistenti, ma non usati nel db: " + onDiskNotInTable.size() + " / " + filesInDisk.size() + " = " + AppUtils.formatDecimal(onDiskNotInTable.size()*100.0/filesInDisk.size(), 1) + "%\n");
                    for (String diag : onDiskNotInTable)
                        outFile.write(diag + "\n");
                    
                    // write to file BAT script to move unused models
                    writeMoveScript(frame, selectedFile, onDiskNotInTable);
                }
                catch (Exception xcpt)
                {
                    AppUtils.showMessage(frame, "Errore scrivendo il file dei risultati:\n" + xcpt.toString(), "ERRORE");
                    return;
                }
                AppUtils.showMessage(frame, "Diagrammi d'antenna esportati con successo.", "Lavoro completato");
            }
        }
    }

    private static void writeMoveScript( JFrame parent, String selectedFile, ArrayList<String> onDiskNotInTable )
    {
        // get folder for new .bat location
        String moveBatPath = "";
        int lastSeparator = selectedFile.lastIndexOf(AppUtils.fileSeparator);
        if (lastSeparator < 0)
            moveBatPath = ".\\";
        else
            moveBatPath = selectedFile.substring(0, lastSeparator + 1) + "MoveDiagrams.bat";

        // write to script
        try (BufferedWriter outFile = new BufferedWriter(new FileWriter(moveBatPath)))
        {
            // write commands moving all unused antenna diagrams to the backup folder
            outFile.write("@echo off\n");
            outFile.write("mkdir \"\\\\fileserver.example\\Emittenti\\diagrammi antenna backup\"\n");
            Set<String> createdDirs = new HashSet<String>(); // avoid bat errors from existing dir
            for (String diag : onDiskNotInTable)
            {
                // determine file name and its new folder
                int lastBackslash = diag.lastIndexOf('\\');
                if (lastBackslash > 0)
                {
                    String fileName = diag.substring(lastBackslash + 1);
                    String newFolder = diag.substring(0, lastBackslash + 1).replace("diagrammi antenna", "diagrammi antenna backup");

                    if (!createdDirs.contains(newFolder) && !new File(newFolder).exists())
                    {
                        outFile.write("mkdir \"" + newFolder + "\"\n");
                        createdDirs.add(newFolder);
                    }
                    outFile.write("move \"" + diag + "\" \"" + newFolder + fileName + "\"\n");
                }
            }
        }
        catch (Exception xcpt)
        {
            AppUtils.showMessage(parent, "Errore scrivendo il file BAT per spostare i diagrammi inutilizzati:\n" + xcpt.toString(), "ERRORE");
        }
    }

    // returns an array list with set differences:
    //          +------------------+------------------+------------------+
    //  * index |        0         |        1         |        2         |
    //  * set   |        A\B       |        B\A       |        B         |
    //  * A = used in db, B = on disk
    private static ArrayList<ArrayList<String>> queryDiagrams( JFrame parent, String diagConnString )
    {
        try
        {
            // query db to get all actually used antennas
            Set<String> dbDiagrams = new HashSet<String>();
            Set<String> diskDiagrams = new HashSet<String>();
            String[][] result = SqlClient.query(diagConnString, "" +
                    "SELECT Marca_Antenna, Modello_Antenna, tipologia, COUNT(*) AS Conteggio " +
                    "FROM dbo.TBL_CELLE " +
                    "INNER JOIN dbo.TBL_Siti ON (dbo.TBL_CELLE.Sito = dbo.TBL_Siti.ID_Sito) " +
                    "WHERE (Marca_Antenna IS NOT NULL AND Modello_Antenna IS NOT NULL) " +
                    "GROUP BY Marca_Antenna, Modello_Antenna, Tipologia " +
                    "ORDER BY COUNT(*) DESC;");

            // collect the diagram paths used in the db (set A)
            for (int i = 1; i < result.length; i++)
            {
                if (!result[i][0].isEmpty() && !result[i][1].isEmpty())
                    dbDiagrams.add(("\\\\fileserver.example\\Emittenti\\Diagrammi Antenna" +
                            "\\" + result[i][0] + AppUtils.fileSeparator + result[i][1] + ".msi").toLowerCase());
            }

            // now list all msi files in folder (set B)
            File diagramsFolder = new File("\\\\fileserver.example\\Emittenti\\Diagrammi Antenna\\");
            for (File manuFolder : diagramsFolder.listFiles())
            {
                if (manuFolder.isDirectory())
                {
                    for (File modelFile : manuFolder.listFiles())
                    {
                        // built like the set A paths (the same text as the absolute path on Windows)
                        String fullPath = ("\\\\fileserver.example\\Emittenti\\Diagrammi Antenna" + "\\"
                                + manuFolder.getName() + AppUtils.fileSeparator + modelFile.getName()).toLowerCase();
                        if (fullPath.endsWith("msi"))
                            diskDiagrams.add(fullPath);
                    }
                }
            }

            ArrayList<ArrayList<String>> finalReview = new ArrayList<ArrayList<String>>();
            finalReview.add(sortedDifference(dbDiagrams, diskDiagrams));  // aka difference A\B
            finalReview.add(sortedDifference(diskDiagrams, dbDiagrams));  // aka difference B\A
            finalReview.add(sortedDifference(diskDiagrams, new HashSet<String>()));   // aka set B

            // done
            return finalReview;
        }
        catch (Exception xcpt)
        {
            AppUtils.showMessage(parent, "Errore nell'esecuzione della query:\n" + xcpt.toString(), "ERRORE");
        }

        // fail
        return new ArrayList<ArrayList<String>>();
    }

    private static ArrayList<String> sortedDifference( Set<String> allEntries, Set<String> toExclude )
    {
        ArrayList<String> difference = new ArrayList<String>();
        for (String entry : allEntries)
        {
            if (!toExclude.contains(entry))
                difference.add(entry);
        }

        // order and return
        Collections.sort(difference);
        return difference;
    }
}
