/*
 * Holds a fixed occupant count; two instances are equal when their counts match, and the count
 * itself serves as both hash code and text.
 */
package merlin.data.egress.agents;

/**
 * A fixed number of occupants.
 */
public class ConstOccCount implements IOccCount {
	static final long serialVersionUID = 1L;

	public final int count;

	public ConstOccCount(int count) {
		this.count = count;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConstOccCount && ((ConstOccCount) o).count == count;
	}

	@Override
	public int hashCode() {
		return count;
	}

	@Override
	public String toString() {
		return Integer.toString(count);
	}
}
