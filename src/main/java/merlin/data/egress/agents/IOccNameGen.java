package merlin.data.egress.agents;

import merlin.data.INameGenerator;

/**
 * Generates the names of new occupants.
 */
public interface IOccNameGen extends INameGenerator {
	/**
	 * @param unique if true the name must differ from all names given before
	 * @return the next occupant name
	 */
	String nextName(boolean unique);
}
