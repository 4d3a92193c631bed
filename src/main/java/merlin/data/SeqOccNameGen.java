package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

/**
 * Sequential occupant names (the base name followed by a zero-padded number).
 * Every name of the sequence is unique, so requests for unique names are served
 * by the sequence itself.
 */
public class SeqOccNameGen extends SequentialNameGen implements IOccNameGen
{
	static final long serialVersionUID = 1L;

	public SeqOccNameGen(String baseName, int minNumWidth)
	{ super(baseName, minNumWidth); }

	@Override
	public String nextName(boolean unique)
	{ return nextName(); }
}
