/*
 * Writes a parsed grid to the file at path; returns success.
 */
package unnamed;

public interface Exporter {
    boolean export(Settings settings, ParsedGrid parsed, String path);
}
