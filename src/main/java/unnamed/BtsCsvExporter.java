package unnamed;

/**
 * Provides methods to export site information and position to CSV format.
 */
public final class BtsCsvExporter implements ListExporter {

    /**
     * Writes every site with coordinates. A missing option is written as an empty field.
     */
    public static boolean exportList(Settings s, String o, Site[] l) {
        StringBuilder b = new StringBuilder();
        // The header has twelve columns, and each row below must append exactly twelve fields in
        // the same order.
        b.append("ID,Operatore,CodiceSito,Provincia,Comune,Indirizzo,X,Y,Z,Realizzato,Note,NoteArpa\n");

        for (Site p : l) {
            b.append(sanitize(p.getName())).append(",");
            b.append(sanitize(p.getOptions().get("operator"))).append(",");
            b.append(sanitize(p.getOptions().get("codice_sito"))).append(",");
            b.append(sanitize(p.getOptions().get("province"))).append(",");
            b.append(sanitize(p.getOptions().get("municipality"))).append(",");
            b.append(sanitize(p.getOptions().get("address"))).append(",");
            b.append(s.formatHorr(p.getPattern().getX())).append(",");
            b.append(s.formatHorr(p.getPattern().getY())).append(",");
            b.append(AppUtils.formatNumber(p.getPattern().getZ())).append(",");
            b.append(sanitize(p.getOptions().get("realizzato"))).append(",");
            b.append(sanitize(p.getOptions().get("note"))).append(",");
            b.append(sanitize(p.getOptions().get("note2")));
            b.append("\n");
        }
        // Write errors are shown as a message and reported by returning false.
        try {
            AppUtils.writeText(o, b.toString());
        } catch (Exception e) {
            AppUtils.showMessage(s.translate("ExporterErrorBTSExportList") + ":\n" + e.getMessage(),
                        s.translate("ERROR"));
            return false;
        }
        return true;
    }

    @Override
    public final boolean exportTable(Settings s, String o, Site[] l) {
        StringBuilder b;
        (b = new StringBuilder()).append("ID,Operatore,CodiceSito,Indirizzo,Comune\n");

        for (Site p : l) {
            String id = sanitize(p.getName());
            String operator = sanitize(p.getOptions().get("operator"));
            String site = sanitize(p.getOptions().get("codice_sito"));
            String address = sanitize(p.getOptions().get("address"));
            String city = sanitize(p.getOptions().get("municipality"));

            b.append(id).append(",").append(operator).append(",")
             .append(site).append(",").append(address).append(",")
             .append(city).append("\n");
        }

        try {
            AppUtils.writeText(o, b.toString());
        } catch (Exception e) {
            AppUtils.showMessage(s.translate("ExporterErrorBTSExportTable") + ":\n" + e.getMessage(),
                        s.translate("ERROR"));
            return false;
        }
        return true;
    }

    /**
     * Removes commas and both quote characters so that no field can split a row or start a quoted
     * field. A null (missing option) gives an empty field.
     */
    private static String sanitize(String t) {
        if (t == null) return "";
        return t.replaceAll(",", "").replaceAll("\"", "").replaceAll("'", "");
    }

    @Override
    public final boolean exportDirections(Settings s, String o, Site p) {
        StringBuilder b;
        (b = new StringBuilder()).append("DIR,FROM_X,FROM_Y,TO_X,TO_Y");

        // The arrow length is taken from the settings and is in the same units as the site
        // coordinates.
        double l = s.celldirectionArrowLength;
        double x, y;
        double u, v;
        double angle;

        for (AntennaCell c : p.getSectors()) {
            x = c.position.getX();
            y = c.position.getY();
            // Converts a compass azimuth (degrees clockwise from north) into a math angle
            // (counterclockwise from the x axis). Azimuth 0 gives 90° and points to +y. Azimuth 90
            // gives 0° and points to +x.
            angle = (90.0-c.azimuth)*Math.PI/180.0;
            u = x+l*Math.cos(angle);
            v = y+l*Math.sin(angle);

            // Each row starts with a newline, so the file has no trailing newline. DIR holds the
            // raw azimuth, and coordinates use three decimals.
            b.append("\n").append(c.azimuth).append(",").append(AppUtils.formatDecimal(x, 3)).append(",")
             .append(AppUtils.formatDecimal(y, 3)).append(",").append(AppUtils.formatDecimal(u, 3)).append(",")
             .append(AppUtils.formatDecimal(v, 3));
        }
        try {
            AppUtils.writeText(o, b.toString());
        } catch (Exception e) {
            AppUtils.showMessage(s.translate("ExporterErrorBTSExportCellDirection") + ":\n" + e.getMessage(),
                        s.translate("ERROR"));
            return false;
        }
        return true;
    }
}
