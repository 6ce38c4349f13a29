/*
 * Pairs points with a same-index array of values; the getters hand back the stored arrays
 * themselves.
 */
package unnamed;

public class IndexedArray
{
	private Point3d[] points;
	protected final Object[] values;
	
	public IndexedArray(Point3d[] points, Object[] values)
	{
		this.points = points;
		this.values = values;
	}
	
	public final Point3d[] getPoints()
	{
		return this.points;
	}
	
	public final void setValue(int index, Object value)
	{
		this.values[index] = value;
	}
	
	public final Object[] getValues()
	{
		return this.values;
	}
}
