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

    /**
     * Returns null on any failure, including unreadable files, unparseable numbers or too few
     * distinct x or y values.
     */
    @Override
    public final GridField load(String p) {
        BufferedReader b = null;
        GridField g;

        try {
            b = new BufferedReader(new FileReader(p));
            int l = 0;

            Set xv = new HashSet();
            Set yv = new HashSet();
            Map map = new HashMap();
            String r;
            String[] cols;

            while ((r = b.readLine()) != null) {
                // The first line is a header and is always skipped.
                if (l++ == 0) continue;
                // Lines with fewer than three tab-separated fields are skipped, and any fields
                // after the third are ignored.
                if ((cols = r.split("\t")) == null || cols.length < 3) continue;

                double x = Double.parseDouble(cols[0]);
                double y = Double.parseDouble(cols[1]);
                double z = Double.parseDouble(cols[2]);

                xv.add(x);
                yv.add(y);
                // If an (x, y) key is equal to one already stored, the later value replaces the
                // earlier one.
                map.put(new Point2d(x, y), z);
            }

            double[] xa = uniformAxis(sortedAxis(xv));
            double[] ya = uniformAxis(sortedAxis(yv));

            // Rows are indexed by y and columns by x. A cell with no matching sample stays 0.
            double[][] v = new double[ya.length][xa.length];
            Double z;

            for (int i=0; i<ya.length; i++)
                for (int j=0; j<xa.length; j++) {
                    // This lookup only finds a value when the resampled coordinate equals a
                    // coordinate that was read.
                    if ((z = (Double)map.get(new Point2d(xa[j], ya[i]))) == null) continue;
                    v[i][j] = z;
                }

            // Spacing comes from the first two axis values, so each axis needs at least two
            // entries or the exception leads to a null return.
            Point2d s = new Point2d(xa[1]-xa[0], ya[1]-ya[0]);
            Point3d m = new Point3d((xa[xa.length-1]+xa[0])/2, (ya[ya.length-1]+ya[0])/2, 0);
            g = new GridField(v, m, s);

        } catch (Exception e) {
            g = null;
        } finally {
            try {
                b.close();
            } catch (Exception e) {}
        }

        return g;
    }

    private static double[] sortedAxis(Set i) {
        double[] s = new double[i.size()];
        int p = 0;
        for (Object v : i) {
            s[p++] = (Double)(v);
        }
        Arrays.sort(s);
        return s;
    }

    // Resamples the axis with an even step based on the smallest gap between values
    private static double[] uniformAxis(double[] s) {
        // Axes with fewer than two values are returned unchanged.
        if (s == null || s.length < 2) return s;
        int l;
        double d = s[1]-s[0];
        double e;

        // Example: for 0, 1, 3 the smallest gap is 1, so l = 3/1 + 1 = 4 and the axis becomes 0,
        // 1, 2, 3.
        for (int i=2; i<s.length; i++) if ((e = s[i]-s[i-1]) < d) d = e;
        if ((l = (int)Math.round((s[s.length-1]-s[0])/d) + 1) == s.length) return s;
        d = (s[s.length-1]-s[0])/(l-1);

        double[] r = new double[l];

        for (int i=0; i<r.length; i++) {
            r[i] = s[0]+(i*d);
        }
        return r;
    }
}
