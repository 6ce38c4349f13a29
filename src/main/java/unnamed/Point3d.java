/*
 * Adds a z coordinate to Point2d and extends its bitwise equality and hash with z. equals first
 * defers to Point2d, which already rejects other classes, then compares z. add, subtract and scale
 * each return a new point and leave their inputs untouched.
 */
package unnamed;

public final class Point3d extends Point2d {

	@Override
	public final int hashCode() {
		int result = super.hashCode();
		return result * 31 + (int) (Double.doubleToLongBits(this.z)
				^ (Double.doubleToLongBits(this.z) >>> 32));
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		Point3d other = (Point3d) obj;
		if (Double.doubleToLongBits(this.z) != Double.doubleToLongBits(other.z))
			return false;
		return true;
	}

	public static final Point3d ORIGIN = new Point3d();
	private double z;

	public Point3d() {
		this.z = 0;
	}

	/**
	 * Copies all three coordinates into a new point.
	 */
	public Point3d(Point3d other) {
		this(other.x, other.y, other.z);
	}

	public Point3d(double x, double y, double z) {
		super(x, y);
		this.z = z;
	}

	public final double getZ() {
		return this.z;
	}

	public final void setZ(double z) {
		this.z = z;
	}

	// vector addition
	public static Point3d add(Point3d vector1, Point3d vector2) {
		return new Point3d(
				vector1.x + vector2.x,
				vector1.y + vector2.y,
				vector1.z + vector2.z);
	}

	// vector subtraction
	public static Point3d subtract(Point3d vector1, Point3d vector2) {
		// Takes Point3d arguments, so it overloads Point2d.subtract rather than replacing it; the
		// static argument types decide which one runs.
		return new Point3d(
				vector1.x - vector2.x,
				vector1.y - vector2.y,
				vector1.z - vector2.z);
	}

	// vector multiplication by scalar
	public static Point3d scale(Point3d vector, double scalar) {
		// scale((1, 2, 3), 2) gives (2, 4, 6).
		return new Point3d(
				vector.x * scalar,
				vector.y * scalar,
				vector.z * scalar);
	}

	@Override
	public final String toString() {
		return "Point3d(" + getX() + ", " + getY() + ", " + getZ() + ")";
	}
}
