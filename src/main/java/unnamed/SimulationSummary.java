/*
 * Holds the parameters of a simulation run, from the constructor and public fields, plus three
 * parallel lists of per-height results that callers fill. writeSummary turns them into a text
 * report that it appends to a file. The report lists the parameters, then the height at which the
 * maximum field first reaches each threshold, then one table row per list entry. The lists are
 * raw, and maxFields and heights are read back as Double.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public final class SimulationSummary {

    /**
     * Parallel lists: entry n of each describes the same run, and the report walks them by
     * maxFields' size, so the other two need at least as many entries.
     */
    final ArrayList simulationFileNames = new ArrayList();
    final ArrayList heights = new ArrayList();
    /**
     * Scanned in list order, so the height reported for a threshold is the one at the first entry
     * that meets it.
     */
    final ArrayList maxFields = new ArrayList();
    private double minField;
    private Point2d center;
    private double radius;
    private double horizontalStep;
    private double minHeight;
    private double maxHeight;
    private double verticalStep;
    public String interpolation;
    public boolean antennaGainEnabled;
    public boolean simulationFlag;
    public String attenuation;
    public double wallAttenuation;
    public boolean auxiliaryFlag;
    public boolean extraFlag;
    public String frequencyAttenuation;
    public double minFieldFilter;
    public double kCoord;
    /**
     * Values of 0 or below are printed as "non specificato" and are passed on as they are to
     * formatDecimal.
     */
    private int decimalDigits;

    /**
     * The argument order differs from the field order: max height comes before min height, and
     * radius is last.
     */
    public SimulationSummary(final Point2d simulationCenter, final double simulationHorizontalStep, final double simulationMaxHeight, final double simulationMinHeight, final double simulationVerticalStep, final double simulationMinField, final int decimalDigits, final double simulationRadius) {
        this.center = simulationCenter;
        this.horizontalStep = simulationHorizontalStep;
        this.maxHeight = simulationMaxHeight;
        this.minHeight = simulationMinHeight;
        this.verticalStep = simulationVerticalStep;
        this.minField = simulationMinField;
        this.decimalDigits = decimalDigits;
        this.radius = simulationRadius;
    }


    /**
     * Appends to the file if it already exists and otherwise creates it. Returns false when the
     * file cannot be written, and the writer is closed in finally.
     */
    public final boolean writeSummary(final String path) {
        BufferedWriter writer = null;
        try {
            // Existence is checked before createParentDirectory, so the blank separator line depends
            // on whether the file existed beforehand.
            final boolean append = new File(path).exists();
            AppUtils.createParentDirectory(path);
            // With append true, FileWriter writes after the existing content instead of replacing
            // it.
            writer = new BufferedWriter(new FileWriter(path, append));
            // A blank line separates this summary from the one already in the file.
            if (append) {
                writer.write("\n");
            }
            writer.write("Simulation Summary\n");
            writer.write("\tValore minimo di campo: " + this.minField + "\n");
            writer.write("\tCentro: " + this.center.getX() + " " + this.center.getY() + "\n");
            writer.write("\tRaggio: " + this.radius + "\n");
            writer.write("\tPasso orizzontale: " + this.horizontalStep + "\n");
            writer.write("\tAltezza minima: " + this.minHeight + "\n");
            writer.write("\tAltezza massima: " + this.maxHeight + "\n");
            writer.write("\tPasso verticale: " + this.verticalStep + "\n");
            writer.write("\tNumero cifre decimali: " + ((this.decimalDigits > 0) ? ("" + this.decimalDigits) : "non specificato") + "\n\n");
            writer.write("\tInerpolazione: " + this.interpolation + "\n");
            if (this.antennaGainEnabled) {
                writer.write("\tGain da diagramma d'antenna" + "\n");
            }
            writer.write("\tAttenuazione: " + this.attenuation + "\n");
            writer.write("\tAttenuazione muri: " + this.wallAttenuation + "\n");
            writer.write("\tAttenuazione frequenze: " + this.frequencyAttenuation + "\n");
            if (this.minFieldFilter > 0.0) {
                writer.write("\tSolo siti con campo minimo: " + this.minFieldFilter + "\n");
            }
            // This is an exact double comparison, so the line appears for any value other than
            // exactly 1.
            if (kCoord != 1) {
                writer.write("\tKcoord: " + this.kCoord + "\n");
            }
            // first index whose maximum field reaches each threshold (V/m)
            int index1V = -1;
            int index3V = -1;
            int index45V = -1;
            int index6V = -1;
            int index20V = -1;
            // With maxFields [0.5, 3.2, 25], this gives index1V=1, index3V=1, index45V=2,
            // index6V=2 and index20V=2.
            for (int n = 0; n < this.maxFields.size(); ++n) {
                if (((Double) this.maxFields.get(n)).doubleValue() >= 1.0 && index1V < 0) {
                    index1V = n;
                }
                if (((Double) this.maxFields.get(n)).doubleValue() >= 3.0 && index3V < 0) {
                    index3V = n;
                }
                if (((Double) this.maxFields.get(n)).doubleValue() >= 4.5 && index45V < 0) {
                    index45V = n;
                }
                if (((Double) this.maxFields.get(n)).doubleValue() >= 6.0 && index6V < 0) {
                    index6V = n;
                }
                // The loop stops only here, and the lower checks run first in the same pass, so a
                // value of 20 or more also sets every lower index not yet set.
                if (((Double) this.maxFields.get(n)).doubleValue() >= 20.0) {
                    index20V = n;
                    break;
                }
            }
            writer.write("Quote minime:\n");
            // A missing threshold prints "NESSUNA"; found heights print through Double's toString,
            // not through formatDecimal as in the table.
            writer.write("\t1.0 V/m: " + ((index1V >= 0) ? this.heights.get(index1V) : "NESSUNA") + "\n");
            writer.write("\t3.0 V/m: " + ((index3V >= 0) ? this.heights.get(index3V) : "NESSUNA") + "\n");
            writer.write("\t4.5 V/m: " + ((index45V >= 0) ? this.heights.get(index45V) : "NESSUNA") + "\n");
            writer.write("\t6.0 V/m: " + ((index6V >= 0) ? this.heights.get(index6V) : "NESSUNA") + " *******\n");
            writer.write("\t20.0 V/m: " + ((index20V >= 0) ? this.heights.get(index20V) : "NESSUNA") + "\n");
            writer.write("\nAltezza\tMassimo\tNome del file della simulazione\n");
            // A non-Double entry or a shorter heights or name list throws here, and the catch then
            // returns false.
            for (int n = 0; n < this.maxFields.size(); ++n) {
                writer.write(AppUtils.formatDecimal(((Double) this.heights.get(n)).doubleValue(), this.decimalDigits) + "\t" + AppUtils.formatDecimal(((Double) this.maxFields.get(n)).doubleValue(), this.decimalDigits) + "\t" + this.simulationFileNames.get(n) + "\n");
            }
            // This explicit close flushes before true is returned; the second close in finally
            // then has no further effect.
            writer.close();
            return true;
        } catch (Exception ex) {
            // Any failure returns false, and text already buffered is still flushed by the close
            // in finally.
            return false;
        } finally {
            if (writer != null) {
                try {
                    // Errors from this close are ignored, so they do not replace the value already
                    // being returned.
                    writer.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

}
