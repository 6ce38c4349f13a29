/*
 * Reads a tab-separated file of x, y and value lines into a regularly spaced GridField. load
 * records each distinct x and y and maps each point to its value; sortedAxis and uniformAxis turn
 * the distinct coordinates into evenly spaced axes, and the values are then placed in a matrix
 * indexed [y][x]. Any exception, including a number that fails to parse, makes load return null.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Convenient data reader for TSV format: after a header line, each line holds
 * x, y and value separated by tabs.
 */
public final class TsvGridReader extends DataSetFactory {

    @Override
    public final GridField load(String path) {
        BufferedReader reader = null;
        GridField grid;

        try {
            reader = new BufferedReader(new FileReader(path));
            int lineNumber = 0;

            Set xValues = new HashSet();
            Set yValues = new HashSet();
            Map map = new HashMap();
            String line;
            String[] cols;

            while ((line = reader.readLine()) != null) {
                if (lineNumber++ == 0) continue;
                // Lines with fewer than three tab-separated fields are skipped; fields after the
                // third are ignored.
                if ((cols = line.split("\t")) == null || cols.length < 3) continue;

                double x = Double.parseDouble(cols[0]);
                double y = Double.parseDouble(cols[1]);
                double z = Double.parseDouble(cols[2]);

                xValues.add(x);
                yValues.add(y);
                map.put(new Point2d(x, y), z);
            }

            double[] xAxis = uniformAxis(sortedAxis(xValues));
            double[] yAxis = uniformAxis(sortedAxis(yValues));

            // Grid points with no matching input point keep the array's default of 0.
            double[][] values = new double[yAxis.length][xAxis.length];
            Double z;

            for (int i=0; i<yAxis.length; i++)
                for (int j=0; j<xAxis.length; j++) {
                    if ((z = (Double)map.get(new Point2d(xAxis[j], yAxis[i]))) == null) continue;
                    values[i][j] = z;
                }

            // Spacing comes from the first two axis entries, so an input with fewer than two
            // distinct x or y values throws here and load returns null.
            Point2d spacing = new Point2d(xAxis[1]-xAxis[0], yAxis[1]-yAxis[0]);
            // The center is the midpoint of each axis's ends, with z set to 0; an x axis from 0 to
            // 3 gives 1.5.
            Point3d center = new Point3d((xAxis[xAxis.length-1]+xAxis[0])/2, (yAxis[yAxis.length-1]+yAxis[0])/2, 0);
            grid = new GridField(values, center, spacing);

        } catch (Exception e) {
            grid = null;
        } finally {
            try {
                reader.close();
            } catch (Exception e) {}
        }

        return grid;
    }

    private static double[] sortedAxis(Set values) {
        double[] sorted = new double[values.size()];
        int index = 0;
        for (Object v : values) {
            sorted[index++] = (Double)(v);
        }
        Arrays.sort(sorted);
        return sorted;
    }

    // Resamples the axis with an even step based on the smallest gap between values
    private static double[] uniformAxis(double[] axis) {
        if (axis == null || axis.length < 2) return axis;
        int count;
        double step = axis[1]-axis[0];
        double gap;

        // Example: for 0, 1, 3 the smallest gap is 1, so count = 3/1 + 1 = 4 and the axis becomes 0,
        // 1, 2, 3.
        for (int i=2; i<axis.length; i++) if ((gap = axis[i]-axis[i-1]) < step) step = gap;
        // If the resampled count equals the number of distinct values, the axis is already even
        // and is returned as is; 0, 2, 4 gives step 2 and count 3.
        if ((count = (int)Math.round((axis[axis.length-1]-axis[0])/step) + 1) == axis.length) return axis;
        // The step is recomputed from the span so the last entry lands on the maximum; for 0, 1,
        // 2.5 the smallest gap is 1, Math.round(2.5) is 3, count is 4 and the step is 2.5/3, about
        // 0.833.
        step = (axis[axis.length-1]-axis[0])/(count-1);

        double[] result = new double[count];

        for (int i=0; i<result.length; i++) {
            result[i] = axis[0]+(i*step);
        }
        return result;
    }
}
