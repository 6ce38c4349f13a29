package unnamed;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads and writes a Project in one file format. Import failures are raised as exceptions, while
 * export failures are reported by the return value.
 */
interface SiteImporter {
    
    /**
     * Loads a {@link Project} database file. </br>
     * @param settings current application settings 
     * @param path location of file
     * @throws IOException if there was an I/O failure
     * @throws ParserConfigurationException if the parser could not be configured
     * @throws SAXException if the file contained a syntax error
     * @return the loaded {@link Project}
     */
    Project importSites(Settings settings, String path)
    throws IOException, ParserConfigurationException, SAXException;
    
    /**
     * Saves a {@link Project} in site importer's native format. </br>
     * @return true if successful, false otherwise
     */
    boolean exportSites(Settings settings, Project project, String filename);
}
