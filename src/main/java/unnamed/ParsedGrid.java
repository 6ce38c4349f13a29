/*
 * Turns rows of string fields into 3D points using a ColumnConfig, keeps the raw rows and header
 * beside them, and provides one Double value slot per point to be filled later.
 */
package unnamed;

import java.util.List;

public final class ParsedGrid
extends IndexedArray
{
	public final String[] header;
	public final String[][] rawRows;
	public final ColumnConfig config;
	
	private ParsedGrid(Point3d[] points, String[][] rawRows, String[] header, ColumnConfig config)
	{
		super(points, new Double[points.length]);
		this.rawRows = rawRows;
		this.config = config;
		this.header = header;
	}
	
	public static ParsedGrid fromRows(List rows, ColumnConfig config)
	{
		// With a header, row 0 is the header and data row i goes to index i - 1, so 5 rows give 4
		// points.
		Point3d[] points = new Point3d[config.hasHeader ? rows.size() - 1 : rows.size()];
		String[][] rawRows = new String[points.length][];
		String[] header = config.hasHeader ? (String[])rows.get(0) : null;
		for (int i = config.hasHeader ? 1 : 0; i < rows.size(); i++)
		{
			String[] row = (String[])rows.get(i);
			double x = Double.parseDouble(row[config.xColumn]);
			double y = Double.parseDouble(row[config.yColumn]);
			double z = Double.parseDouble(row[config.heightColumn]);
			if (config.offsetColumn >= 0)
			{
				z += Double.parseDouble(row[config.offsetColumn]);
			}
			
			points[config.hasHeader ? i - 1 : i] = new Point3d(x, y, z);
			rawRows[config.hasHeader ? i - 1 : i] = row;
		}
		
		return new ParsedGrid(points, rawRows, header, config);
	}
	
	/**
	 * Adds uniform noise in [-1, 1) to values above 1 and clamps at 0: 1.5 with a random draw of
	 * 0.1 becomes 0.7. Every value must be set first, since unboxing an empty slot throws.
	 */
	public final void perturb()
	{
		for (int i = 0; i < this.rawRows.length; i++)
		{
			if (((Double[])this.values)[i] > 1.0)
			{
				((Double[])this.values)[i] = ((Double[])this.values)[i] + 2.0 * (Math.random() - 0.5);
				if (((Double[])this.values)[i] < 0.0)
				{
					((Double[])this.values)[i] = 0.0;
				}
			}
		}
	}
}
