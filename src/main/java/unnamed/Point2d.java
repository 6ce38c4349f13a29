/*
 * Mutable 2D point with value equality. equals and hashCode compare the bit patterns of x and y
 * through doubleToLongBits, so NaN equals NaN but 0.0 and -0.0 differ. The getClass check keeps a
 * Point2d from ever equalling a Point3d. The static helpers build new points and leave their
 * arguments unchanged.
 */
package unnamed;

public class Point2d {

	public static final Point2d ZERO = new Point2d();

	protected double x;
	protected double y;

	@Override
	public int hashCode() {
		int result = 31 + (int) (Double.doubleToLongBits(this.x)
				^ (Double.doubleToLongBits(this.x) >>> 32));
		return result * 31 + (int) (Double.doubleToLongBits(this.y)
				^ (Double.doubleToLongBits(this.y) >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		Point2d other = (Point2d) obj;
		if (Double.doubleToLongBits(this.x) != Double.doubleToLongBits(other.x))
			return false;
		if (Double.doubleToLongBits(this.y) != Double.doubleToLongBits(other.y))
			return false;
		return true;
	}

	public Point2d() {
		this(0, 0);
	}

	public Point2d(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public final double getX() {
		return this.x;
	}

	public final double getY() {
		return this.y;
	}

	public final void setX(double x) {
		this.x = x;
	}

	public final void setY(double y) {
		this.y = y;
	}

	public static Point2d subtract(Point2d a, Point2d b) {
		return new Point2d(a.x - b.x, a.y - b.y);
	}

	/**
	 * Component-wise product: (2, 3) times (4, 5) gives (8, 15).
	 */
	public static Point2d multiply(Point2d a, Point2d b) {
		return new Point2d(a.x * b.x, a.y * b.y);
	}

	@Override
	public String toString() {
		return "Point2d(" + this.x + ", " + this.y + ")";
	}
}
