package merlin.data.egress.geom;

import java.io.Serializable;

/**
 * A factor applied to the speed of the occupants walking in a room, stair or
 * ramp.
 */
public final class SpeedModifier implements Serializable {
	static final long serialVersionUID = 1L;

	/** occupants walk at their own speed */
	public static final SpeedModifier DEFAULT = new SpeedModifier(1.0);

	private final double d_factor;

	public SpeedModifier(double factor) {
		d_factor = factor;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SpeedModifier && Double.compare(((SpeedModifier) o).d_factor, d_factor) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_factor);
	}

	@Override
	public String toString() {
		return Double.toString(d_factor);
	}
}
