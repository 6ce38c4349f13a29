/*
 * Holds a two-dimensional grid of values, an origin whose z coordinate gives the plane height, and
 * a cell size. It offers in-place operations on the values: adding another grid, taking square
 * roots, and adding noise to values above 1. A static helper deletes a fixed set of data files
 * from a folder.
 */
package unnamed;

import java.io.File;

public class Grid {

	private double[][] grid;
	private Point3d origin;
	private Point2d cellSize;

	/**
	 * Tries all 35 combinations of the 7 base names and 5 extensions and skips files that don't
	 * exist. Returns false if any existing file failed to delete.
	 */
	public static boolean deleteDataFiles(String parentFolder) {
		if (!parentFolder.endsWith(File.separator))
			parentFolder += File.separator;

		String[] basefileNames = {
				"lines",
				"points",
				"gronde",
				"text",
				"dtm",
				"buildings",
				"catasto",
			};

		String[] ext = {
				"dbf", "prj", "shp", "shx", "xyz"
			};

		boolean ok = true;

		for (String baseFileName : basefileNames) {
			for (String e : ext) {
				File f = new File(parentFolder + baseFileName + "." + e);
				if (f.exists())
					ok &= f.delete();
			}
		}

		return ok;
	}

	public Grid(double[][] grid, Point3d origin, Point2d cellSize) {
		super();
		this.grid = grid;
		this.origin = origin;
		this.cellSize = cellSize;
	}

	public double[][] getValues() {
		return this.grid;
	}

	public double getHeight() {
		// The plane height is carried as the z coordinate of the origin point.
		return this.origin.getZ();
	}

	public Point3d getOrigin() {
		return this.origin;
	}

	public Point2d getCellSize() {
		return this.cellSize;
	}

	/**
	 * Starts from 0, so a null grid, or a grid with only negative values, reports 0. Null rows are
	 * skipped.
	 */
	public double getMaximum() {
		double max = 0;

		if (this.grid != null) {
			for (double[] row : this.grid) {
				if (row != null) {
					for (final double d : row) {
						if (d > max)
							max = d;
					}}}
		}

		return max;
	}

	/**
	 * Shapes are compared only by row count and first-row length. On a mismatch it returns false
	 * and leaves the grid unchanged.
	 */
	public boolean addGrid(double[][] other) {
		if (this.grid.length != other.length || this.grid[0].length != other[0].length)
			return false;

		for (int y = 0; y < this.grid.length; y++) {
			for (int x = 0; x < this.grid[y].length; x++) {
				this.grid[y][x] += other[y][x];
			}}

		return true;
	}

	public void takeSquareRoots() {
		for (int y = 0; y < this.grid.length; y++) {
			for (int x = 0; x < this.grid[y].length; x++) {
				this.grid[y][x] = Math.sqrt(this.grid[y][x]);
			}}
	}

	public void setGrid(double[][] grid) {
		this.grid = grid;
	}

	/**
	 * Only cells above 1 change, by a uniform offset in [-1, 1); for example, a value of 5 ends up
	 * between 4 and 6.
	 */
	public void addNoise() {
		for (int y = 0; y < this.grid.length; y++) {
			for (int x = 0; x < this.grid[y].length; x++) {
				if (this.grid[y][x] > 1) {
					this.grid[y][x] += 2 * (Math.random() - 0.5);

					if (this.grid[y][x] < 0) {
						this.grid[y][x] = 0;
					}}
			}}
	}
}
