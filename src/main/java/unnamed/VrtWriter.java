package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Writes a .vrt XML file for OGR to read a tab separated CSV grid as points.
 * 
 * 
 */
public class VrtWriter implements GridLoader {

	private final double height;

	/**
	 * Always uses the CE(V/m) column as z. The success flag from writeVrtFile is dropped.
	 */
	public static void writeVrt(String vrtFile, String gridName, String baseFolder) {
		writeVrtFile(vrtFile, gridName, baseFolder, "CE(V/m)");
	}

	private static boolean writeVrtFile(String vrtFile, String csvName, String baseFolder, String zColumn) {

		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(vrtFile));

			// write file header
			bufferedWriter.write("<OGRVRTDataSource>\n");
			// The layer name is the CSV name with every ".txt" and ".csv" removed, so "grid.csv"
			// gives "grid".
			bufferedWriter.write("\t<OGRVRTLayer name=\""
					+ escapeXml(csvName.replace(".txt", "").replace(".csv", "")) + "\">\n");
			bufferedWriter.write("\t\t<SrcDataSource separator=\"TAB\">CSV:"
					+ escapeXml(baseFolder + File.separator + csvName) + "</SrcDataSource>\n");
			bufferedWriter.write("\t\t<GeometryType>wkbPoint</GeometryType>\n");
			bufferedWriter.write("\t\t<GeometryField encoding=\"PointFromColumns\" x=\"X\" y=\"Y\" z=\"" + zColumn + "\"/>\n");
			bufferedWriter.write("\t</OGRVRTLayer>\n");
			bufferedWriter.write("</OGRVRTDataSource>\n");
			// Closed here so that a failed final flush returns false.
			bufferedWriter.close();

		} catch (Exception ioex) {
			return false;

		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (Exception exception) {
				}
			}
		}
		return true;
	}

	// escapes characters that are special in XML text and attribute values
	private static String escapeXml(String text) {
		// & must be replaced first. Otherwise the & in "&lt;" would be escaped again into
		// "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public VrtWriter(double height) {
		this.height = height;
	}

	/**
	 * Both arguments are unused. Every read returns a ConstantPattern built from the constructor's
	 * height.
	 */
	@Override
	public AntennaPattern read(Settings settings, boolean bilinearInterpolation) {
		return new ConstantPattern(height);
	}

}
