package unnamed;

/**
 * One vertical section from point 1 to point 2; angle is the converted direction (90 - dir), or
 * 32768.0 in the two-point mode (no angle in the file name).
 */
public final class VerticalSegment
{
	public final double x1, y1, z1, x2, y2, z2, angle;

	public VerticalSegment(final double x1, final double y1, final double z1, final double x2, final double y2,
			final double z2, final double angle)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.x2 = x2;
		this.y2 = y2;
		this.z2 = z2;
		this.angle = angle;
	}
}
