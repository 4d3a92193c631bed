package merlin.data.egress.agents;

/**
 * What to place when adding occupants to spaces: how many, and whether they
 * are spaced uniformly (0) or randomly (1).
 */
public class OccupancySpec {
	private IOccCount d_occCount;
	private int d_spacing;

	public IOccCount getOccCount() {
		return d_occCount;
	}

	public void setOccCount(IOccCount occCount) {
		d_occCount = occCount;
	}

	public int getSpacing() {
		return d_spacing;
	}

	public void setSpacing(int spacing) {
		d_spacing = spacing;
	}
}
