package unnamed;

/**
 * Exporter creating tabular files of sites.
 */
public interface ListExporter {
    /**
     * Writes a table of sites. Returns false on failure.
     */
    boolean exportTable(Settings settings, String path, Site[] sites);
    /**
     * Writes sector directions for one site. Returns false on failure.
     */
    boolean exportDirections(Settings settings, String path, Site site);
}
