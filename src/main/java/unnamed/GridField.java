/*
 * Square grid of values built from a centre point, a radius and a spacing.
 */
package unnamed;

public final class GridField
extends Grid
{
	public GridField(double[][] grid, Point3d origin, Point2d spacing)
	{
		super(grid, origin, spacing);
	}
	
	public static int cellCount(double radius, double cellSpacing)
	{
		// Cells per side: radius 100 and spacing 10 give (int)(200 / 10 + 1) = 21, covering -100
		// to +100 around the centre.
		return (int)(2 * radius / cellSpacing + 1);
	}
	
	public static GridField create(Point3d origin, double radius, double cellSpacing)
	{
		int cells = GridField.cellCount(radius, cellSpacing);
		return new GridField(
			new double[cells][cells],
			origin,
			new Point2d(cellSpacing, cellSpacing)
		);
	}
}
