/*
 * Vertical grid between two points, centred at their midpoint, whose computeGrid lays out the 3D
 * position of each cell.
 */
package unnamed;

public final class GridRegion
extends Grid
{
	final Point3d from;
	final Point3d to;
	
	private GridRegion()
	{
		this(
			null,
			new Point3d(),
			new Point3d(),
			new Point2d(1.0, 1.0)
		);
	}
	
	GridRegion(double[][] grid, Point3d from, Point3d to, Point2d spacing)
	{
		super(
			grid,
			Point3d.scale(
				Point3d.add(from, to),
				0.5
			),
			spacing
		);
		this.from = from;
		this.to = to;
	}
	
	/**
	 * Rows rise in z and columns run along the horizontal from-to line. From (0,0,0) to (30,40,20)
	 * with spacing (10,5): nx = 5, ny = 4, the step is (6,8,0) and the row step is 5, so
	 * result[3][4] = (24,32,15); the end point itself is never reached.
	 */
	public final Point3d[][] computeGrid()
	{
		Point3d delta = Point3d.subtract(this.to, this.from);
		double horizontalLength = Math.sqrt(delta.getX() * delta.getX() + delta.getY() * delta.getY());
		double verticalLength = Math.abs(delta.getZ());
		Point2d spacing = this.getCellSize();
		int nx = (int)Math.floor(horizontalLength / spacing.getX());
		int ny = (int)Math.floor(verticalLength / spacing.getY());
		Point3d[][] result = new Point3d[ny][nx];
		double dx = delta.getX() / nx;
		double dy = delta.getY() / nx;
		double dz = delta.getZ() / ny;
		Point3d rowStep = new Point3d(0.0, 0.0, dz);
		
		Point3d step = new Point3d(dx, dy, 0.0);
		for (int y = 0; y < result.length; y++)
		{
			Point3d rowStart = Point3d.add(this.from, Point3d.scale(rowStep, y));
			for (int x = 0; x < result[y].length; x++)
			{
				result[y][x] = Point3d.add(rowStart, Point3d.scale(step, x));
			}
		}
		
		return result;
	}
}
