/*
 * Reads a text file into a Project, one site per line, and writes a project back in the six-field
 * layout. Import checks each line as it goes. It returns null at the first field count, cell,
 * flag, extras entry or number it cannot take, and skips blank lines. Export adds the position,
 * the active flags and the extras to Site.toString for each site. Both directions share readMap's
 * key:value|key:value format for options and extras.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * CEM/View project files (.prj, .cem): one site a line, "name;options;cell#cell" as Site.toString
 * writes it (and the Paste action reads it), followed by ";x^y^z;active#active;extras#extras"
 * (site position, cell active flags, cell extras). A line of only the first three fields gets
 * position (0,0,0), all cells active and no extras. Project settings are not written.
 */
final class ProjectImporter implements SiteImporter {

    /**
     * Returns null when any line breaks the layout, so that Project.load can try the other
     * importers.
     */
    @Override
    public Project importSites(Settings settings, String path)
            throws IOException, ParserConfigurationException, SAXException {
        String text = AppUtils.readText(path);
        List<Site> sites = new ArrayList<Site>();
        try {
            // \r?\n accepts both LF and CRLF line ends, so no stray \r is left at the end of the
            // last field, where a flag like "true\r" would fail the check below.
            for (String line : text.split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields. "name;;" therefore counts three
                // fields, and a line whose last extras field is empty still counts six; without
                // the limit, "name;;" would split into one field and be rejected.
                String[] fields = line.split(";", -1);
                if (fields.length != 3 && fields.length != 6) {
                    return null;
                }
                Site site = new Site(fields[0]);
                // An empty options field adds nothing. Handing it to readMap would fail, because
                // "" splits into one entry that has no ':'.
                if (!fields[1].isEmpty()) {
                    if (!readMap(fields[1], site.getOptions())) {
                        return null;
                    }
                }
                if (!fields[2].isEmpty()) {
                    // Cells are separated by '#', and each one must have exactly 18 '^'-separated
                    // fields before AntennaCell.deserialize sees it. One short cell makes the
                    // whole file unreadable by this importer.
                    for (String cellText : fields[2].split("#", -1)) {
                        if (cellText.split("\\^", -1).length != 18) {
                            return null;
                        }
                        site.addSector(AntennaCell.deserialize(cellText));
                    }
                }
                // Only six-field lines carry position, flags and extras. A three-field line keeps
                // the defaults that new Site and deserialize give it.
                if (fields.length == 6) {
                    String[] xyz = fields[3].split("\\^", -1);
                    if (xyz.length != 3) {
                        return null;
                    }
                    site.setPosition(new Point3d(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                            Double.parseDouble(xyz[2])));
                    List<AntennaCell> cells = site.getSectors();
                    // A site with no cells writes empty flags and extras fields, and "".split("#",
                    // -1) gives one empty string, not zero. The empty arrays here make both counts
                    // match the zero cells.
                    String[] flags = cells.isEmpty() ? new String[0] : fields[4].split("#", -1);
                    String[] extras = cells.isEmpty() ? new String[0] : fields[5].split("#", -1);
                    // Flags and extras are matched to cells by position, so their counts must
                    // equal the cell count. For example, two cells need "true#false" and two
                    // extras entries, even when both entries are empty.
                    if (flags.length != cells.size() || extras.length != cells.size()) {
                        return null;
                    }
                    for (int i = 0; i < flags.length; i++) {
                        // Anything other than the exact lowercase "true" or "false" rejects the
                        // file, instead of being read as inactive.
                        if (!flags[i].equals("true") && !flags[i].equals("false")) {
                            return null;
                        }
                        cells.get(i).active = flags[i].equals("true");
                        // put overwrites any key that is already present in the cell's extras map.
                        if (!extras[i].isEmpty() && !readMap(extras[i], cells.get(i).extras)) {
                            return null;
                        }
                    }
                }
                sites.add(site);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new Project(sites.toArray(new Site[0]));
    }

    @Override
    public boolean exportSites(Settings settings, Project project, String filename) {
        StringBuilder text = new StringBuilder();
        // A newline goes only between sites, so the file has no trailing newline and an empty
        // project writes an empty file.
        for (Site site : project.getItems()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(site.toString());
            text.append(';');
            // append(double) always writes '.' as the decimal separator, whatever the locale, so
            // Double.parseDouble reads the coordinates back.
            text.append(site.getPosition().getX()).append('^').append(site.getPosition().getY()).append('^')
                    .append(site.getPosition().getZ());
            StringBuilder flags = new StringBuilder();
            StringBuilder extras = new StringBuilder();
            List<AntennaCell> cells = site.getSectors();
            // Flags and extras are built in step, so that entry i of each belongs to cell i, which
            // is the order the importer checks.
            for (int i = 0; i < cells.size(); i++) {
                if (i > 0) {
                    flags.append('#');
                    extras.append('#');
                }
                flags.append(cells.get(i).active);
                extras.append(cells.get(i).extras.toString());
            }
            text.append(';').append(flags).append(';').append(extras);
        }
        try {
            // A write failure is shown to the user and reported as false rather than thrown.
            AppUtils.writeText(filename, text.toString());
            return true;
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorTheFile") + " \"" + filename + "\":\n" + e.getMessage(),
                    settings.translate("ERROR"));
            return false;
        }
    }

    // key:value pairs joined with '|', split at the first ':'; false for an entry without ':'
    private static boolean readMap(String text, KeyValueMap map) {
        // The -1 limit keeps empty entries, so a trailing '|' gives an entry without ':' and
        // rejects the text. Splitting at the first ':' lets values hold colons: "a:b:c" stores key
        // "a" with value "b:c".
        for (String entry : text.split("\\|", -1)) {
            int colon = entry.indexOf(':');
            if (colon < 0) {
                return false;
            }
            map.put(entry.substring(0, colon), entry.substring(colon + 1));
        }
        return true;
    }
}
