package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryListExporter
{
    private final Settings context;
    private final MainWindow parent;

    public DirectoryListExporter( Settings context, final MainWindow parent )
    {
        this.context = context;
        this.parent = parent;
    }
    
    
    public final void exportFileList()
    {
        // ask user for start directory
        String folder = AppUtils.askInput( "Starting directory?" );
        if ( folder != null && !folder.isEmpty() )
        {
            if ( !folder.endsWith(File.separator) )
                folder += File.separator;

            // collect files for folder
            List<String> files = collectFiles( context, folder);

            // build contents (separator newline)
            StringBuilder listText = new StringBuilder();
            for ( int i = 0; i < files.size(); i++ )
            {
                listText.append(files.get(i));
                if ( i != files.size()-1 )
                    listText.append('\n');
            }

            // save to user selected file, ask again until saved or cancelled
            String saveTo = "";
            while ( (saveTo = AppUtils.chooseSaveFile("save list to?", parent, "txt", "txt")) != null && !saveTo.isEmpty() )
            {
                if ( AppUtils.saveText(saveTo, listText.toString()) )
                    return;
            }
        }
    }
    
    private List<String> collectFiles( Settings context, String folder )
    {
        // examine current directory
        List<String> files = new ArrayList<String>();
        File dir = new File(folder);
        // A missing or unreadable folder lists nothing.
        String[] names = dir.list();
        for ( String name : names != null ? names : new String[0] )
        {
            File file = new File(folder + name);
            if ( file.isDirectory() )
                files.addAll( collectFiles(context, folder + name + File.separator) );
            else
            {
                // load model for current file, keep files whose horizontal pattern is empty
                AntennaModel model = Cli.loadModel( context, folder + name, false );
                if (model.getHorizontal().equals(CircularPattern.EMPTY))
                    files.add( folder + name );
            }
        }
        return files;
    }
}
