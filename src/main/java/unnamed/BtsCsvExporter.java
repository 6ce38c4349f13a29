/*
 * Turns sites into comma-separated text files: a full list with position, a five-column table, and
 * one site's sector directions as line segments. Each method builds the whole text in a
 * StringBuilder and then writes it with a single AppUtils.writeText call. Text fields from a
 * site's name and options pass through sanitize, so a missing option becomes an empty field and no
 * value can add a column. If writeText throws, the method shows a translated error message and
 * returns false; otherwise it returns true.
 */
package unnamed;

/**
 * Provides methods to export site information and position to CSV format.
 */
public final class BtsCsvExporter implements ListExporter {

    /**
     * Writes every site with coordinates. A missing option is written as an empty field.
     */
    public static boolean exportList(Settings settings, String path, Site[] sites) {
        StringBuilder text = new StringBuilder();
        // Twelve header columns; the loop appends twelve fields per site in the same order,
        // separated by eleven commas.
        text.append("ID,Operatore,CodiceSito,Provincia,Comune,Indirizzo,X,Y,Z,Realizzato,Note,NoteArpa\n");

        for (Site site : sites) {
            text.append(sanitize(site.getName())).append(",");
            text.append(sanitize(site.getOptions().get("operator"))).append(",");
            text.append(sanitize(site.getOptions().get("codice_sito"))).append(",");
            text.append(sanitize(site.getOptions().get("province"))).append(",");
            text.append(sanitize(site.getOptions().get("municipality"))).append(",");
            text.append(sanitize(site.getOptions().get("address"))).append(",");
            // Coordinates are not sanitized: X and Y go through settings.formatHorr and Z through
            // AppUtils.formatNumber.
            text.append(settings.formatHorr(site.getPosition().getX())).append(",");
            text.append(settings.formatHorr(site.getPosition().getY())).append(",");
            text.append(AppUtils.formatNumber(site.getPosition().getZ())).append(",");
            text.append(sanitize(site.getOptions().get("realizzato"))).append(",");
            text.append(sanitize(site.getOptions().get("note"))).append(",");
            text.append(sanitize(site.getOptions().get("note2")));
            // Every row ends in a newline, so the file also ends with one.
            text.append("\n");
        }
        try {
            AppUtils.writeText(path, text.toString());
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorBTSExportList") + ":\n" + e.getMessage(),
                        settings.translate("ERROR"));
            return false;
        }
        return true;
    }

    /**
     * Address comes before municipality here, the reverse of exportList's column order.
     */
    @Override
    public final boolean exportTable(Settings settings, String path, Site[] sites) {
        StringBuilder text;
        (text = new StringBuilder()).append("ID,Operatore,CodiceSito,Indirizzo,Comune\n");

        for (Site site : sites) {
            String id = sanitize(site.getName());
            String operator = sanitize(site.getOptions().get("operator"));
            String siteCode = sanitize(site.getOptions().get("codice_sito"));
            String address = sanitize(site.getOptions().get("address"));
            String city = sanitize(site.getOptions().get("municipality"));

            text.append(id).append(",").append(operator).append(",")
             .append(siteCode).append(",").append(address).append(",")
             .append(city).append("\n");
        }

        try {
            AppUtils.writeText(path, text.toString());
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorBTSExportTable") + ":\n" + e.getMessage(),
                        settings.translate("ERROR"));
            return false;
        }
        return true;
    }

    /**
     * Removes commas and both quote characters so that no field can split a row or start a quoted
     * field. A null (missing option) gives an empty field.
     */
    private static String sanitize(String value) {
        if (value == null) return "";
        // replaceAll takes a regex, but none of these three patterns has special characters, so
        // each removes its literal character; for example Via "Roma", 5 becomes Via Roma 5.
        return value.replaceAll(",", "").replaceAll("\"", "").replaceAll("'", "");
    }

    @Override
    public final boolean exportDirections(Settings settings, String path, Site site) {
        StringBuilder text;
        (text = new StringBuilder()).append("DIR,FROM_X,FROM_Y,TO_X,TO_Y");

        double arrowLength = settings.celldirectionArrowLength;
        double x, y;
        double toX, toY;
        double angle;

        for (AntennaCell cell : site.getSectors()) {
            x = cell.position.getX();
            y = cell.position.getY();
            // Converts the compass azimuth (degrees clockwise from +Y) into a math angle in
            // radians counterclockwise from +X: azimuth 0 gives π/2, pointing along +Y, and
            // azimuth 90 gives 0, pointing along +X.
            angle = (90.0-cell.azimuth)*Math.PI/180.0;
            toX = x+arrowLength*Math.cos(angle);
            // The arrow ends arrowLength away from the sector position; for a sector at (100, 200)
            // with azimuth 90 and length 50 the end is (150, 200).
            toY = y+arrowLength*Math.sin(angle);

            text.append("\n").append(cell.azimuth).append(",").append(AppUtils.formatDecimal(x, 3)).append(",")
             .append(AppUtils.formatDecimal(y, 3)).append(",").append(AppUtils.formatDecimal(toX, 3)).append(",")
             .append(AppUtils.formatDecimal(toY, 3));
        }
        try {
            AppUtils.writeText(path, text.toString());
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorBTSExportCellDirection") + ":\n" + e.getMessage(),
                        settings.translate("ERROR"));
            return false;
        }
        return true;
    }
}
