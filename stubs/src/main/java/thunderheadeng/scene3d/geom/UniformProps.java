// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): the same properties for every primitive.
package thunderheadeng.scene3d.geom;

public class UniformProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;

	private final IPrimProps d_props;

	public UniformProps(IPrimProps props)
	{
		d_props = props;
	}

	@Override
	public IPrimProps get(int i)
	{
		return d_props;
	}

	@Override
	public int getUniformCount(int i, int max)
	{
		return max;
	}
}
