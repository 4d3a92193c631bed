/*
 * Produces names by formatting a base name with a counter padded with zeros to a minimum width.
 * Serialization restores the base name and width from the stored format string when those fields
 * come back null.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;

import thunderheadeng.util.theUtil;

public class SequentialNameGen implements INameGenerator
{
	static final long	serialVersionUID	= 0x01L;

	private final String	d_baseName;
	private final int	d_minNumWidth;
	private final String	d_formatStr;
	private int d_index = 0;

	public SequentialNameGen(String baseName, int minNumWidth)
	{
		d_baseName = baseName;
		d_minNumWidth = minNumWidth;
		// With base "Room" and width 3 the format is "Room%03d", so index 7 gives "Room007".
		d_formatStr = d_baseName + "%0" + d_minNumWidth + "d";
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();

		// The final fields are rebuilt from the format string. For "Room%03d", loc points at "%0",
		// the width is the text between it and the trailing 'd' ("3"), and the base is "Room".
		if(d_baseName == null)
		{
			// must decypher the final values of the fields from the format
			// string
			int loc = d_formatStr.lastIndexOf("%0");
			assert(loc != -1);

			int minWid = Integer.parseInt(d_formatStr.substring(loc+2, d_formatStr.length()-1));
			String base = d_formatStr.substring(0, loc);

			try
			{
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_baseName", base);
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_minNumWidth", minWid);
			}
			catch (Throwable e)
			{
				assert(false);
				e.printStackTrace();
			}
		}
	}

	public String getBaseName()
	{ return d_baseName; }

	public int getMinNumWidth()
	{ return d_minNumWidth; }

	@Override
	public String nextName()
	{
		// Incremented before formatting, so the first name after construction or reset uses 1, not
		// 0.
		d_index++;
		return getCurrentName();
	}

	@Override
	public String getCurrentName()
	{ return String.format(d_formatStr, d_index); }

	@Override
	public void reset()
	{ d_index = 0; }
}
