package merlin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;

import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Reads a model file written by {@link MerlinOOS}: the header (file version,
 * internal version, revision string), then the model.
 * <p>
 * Files of older versions may hold classes whose form has since changed. Such a
 * class <code>merlin.X</code> (or <code>Y</code> outside merlin) is read as
 * <code>merlin.legacy.vNNNN.X</code> (<code>merlin.legacy.vNNNN.Y</code>), taking
 * the oldest legacy version NNNN not older than the file; the legacy classes
 * replace themselves by the current forms when read.
 */
public class MerlinOIS extends ObjectInputStream
{
	/** Legacy class versions, oldest first (packages merlin.legacy.vNNNN). */
	private static final int[] LEGACY_VERSIONS = { 9, 25, 116, 117, 118, 121 };

	/** Questions that reading an old file may ask the user. */
	public static class DecisionMaker
	{
		/** Whether profiles of files older than version 0104 take the new defaults. */
		public BooleanSupplier pre104UseNewDefaults;
	}

	private final int d_version;
	private final int d_internalVersion;
	private final String d_revision;
	private final WarningReport<Warning> d_warnings = new WarningReport<>();
	private final TaskProgress d_progress = new TaskProgress();
	private boolean d_legacyRead = false;

	public MerlinOIS(InputStream in, Consumer<TaskProgress> prog) throws IOException
	{
		this(new ProgressStream(in), prog);
	}

	private MerlinOIS(ProgressStream in, Consumer<TaskProgress> prog) throws IOException
	{
		super(in);
		enableResolveObject(true);
		d_version = readInt();
		d_internalVersion = readInt();
		try
		{ d_revision = (String)readObject(); }
		catch (ClassNotFoundException e)
		{ throw new IOException(e); }

		d_progress.setMessage(Intl.intl("Reading model"));
		in.start(d_progress);
		if (prog != null)
			prog.accept(d_progress);
	}

	/** @return false if the file is older than any version that can be read. */
	public boolean canOpenVersion()
	{ return d_version > MerlinIO.Version.VER_ALPHA.num; }

	/** @return true if the file was written by a newer version of the program. */
	public boolean isNewer()
	{ return d_version > MerlinIO.Version.curr().num || d_internalVersion > MerlinIO.TECI_VERSION; }

	/** @return the revision (release date) of the program that wrote the file. */
	public String getRevision()
	{ return d_revision; }

	public MerlinData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException
	{
		MerlinData data = (MerlinData)readObject();
		if (d_legacyRead)
		{
			d_warnings.add(new Warning(
					String.format(Intl.intl("The file was made with an older version of %s and was converted."), "Pathfinder"),
					Intl.intl("Saving it writes the current format.")));
		}
		return data;
	}

	/**
	 * @return true if the topology must be derived anew: the file predates the stored
	 *         topology (version 0108) or held legacy classes.
	 */
	public boolean isTopologyResetNeeded()
	{ return d_version < MerlinIO.Version.VER_0108.num || d_legacyRead; }

	public WarningReport<Warning> getWarnings()
	{ return d_warnings; }

	/** @return true if the stream is a model file older than the given version. */
	public static boolean isPrior(ObjectInputStream stream, MerlinIO.Version version)
	{ return stream instanceof MerlinOIS && ((MerlinOIS)stream).d_version < version.num; }

	/** @return true if the stream is a model file of exactly the given version. */
	public static boolean isVersion(ObjectInputStream stream, MerlinIO.Version version)
	{ return stream instanceof MerlinOIS && ((MerlinOIS)stream).d_version == version.num; }

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		Class<?> legacy = findLegacyClass(desc.getName());
		if (legacy != null)
		{
			d_legacyRead = true;
			return legacy;
		}
		return super.resolveClass(desc);
	}

	private Class<?> findLegacyClass(String name)
	{
		if (name.startsWith("merlin.legacy."))
			return null;
		String rel = name.startsWith("merlin.") ? name.substring("merlin.".length()) : name;
		ClassLoader loader = MerlinOIS.class.getClassLoader();
		for (int v : LEGACY_VERSIONS)
		{
			if (d_version > v)
				continue;
			try
			{
				// a legacy class that only holds nested legacy classes is not read in place of the current one
				Class<?> c = Class.forName(String.format("merlin.legacy.v%04d.%s", v, rel), false, loader);
				if (java.io.Serializable.class.isAssignableFrom(c))
					return c;
			}
			catch (ClassNotFoundException e)
			{ /* no legacy form in this version */ }
		}
		return null;
	}

	/**
	 * A class whose serialVersionUID changed while its fields stayed the same declares
	 * the old one as <code>serialVersionUID_old</code>; the stream is then read with the
	 * class's own description.
	 */
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	{
		ObjectStreamClass desc = super.readClassDescriptor();
		Class<?> cl;
		try
		{ cl = resolveClass(desc); }
		catch (ClassNotFoundException e)
		{ return desc; }
		try
		{
			Field old = cl.getDeclaredField("serialVersionUID_old");
			if (Modifier.isStatic(old.getModifiers()) && old.getLong(null) == desc.getSerialVersionUID())
				return ObjectStreamClass.lookup(cl);
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{ /* no old id */ }
		return desc;
	}

	@Override
	protected Object resolveObject(Object obj) throws IOException
	{
		if (obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType)
			return ((AssistedEvacuationData.AssistedEvacuationRoleType)obj).convert();
		return obj;
	}

	/** Counts the bytes read into the progress of the read, in KiB. */
	private static class ProgressStream extends FilterInputStream
	{
		private static final int STEP = 1 << 16;
		private TaskProgress d_progress;
		private long d_read = 0;
		private long d_reported = 0;

		ProgressStream(InputStream in)
		{ super(in); }

		void start(TaskProgress progress) throws IOException
		{
			d_progress = progress;
			progress.setMax((int)((d_read + in.available()) >> 10));
			progress.setProgress((int)(d_read >> 10));
		}

		private void count(long n)
		{
			if (n <= 0)
				return;
			d_read += n;
			if (d_progress != null && d_read - d_reported >= STEP)
			{
				d_reported = d_read;
				d_progress.setProgress((int)(d_read >> 10));
			}
		}

		@Override
		public int read() throws IOException
		{
			int b = super.read();
			if (b >= 0)
				count(1);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int n = super.read(b, off, len);
			count(n);
			return n;
		}

		@Override
		public long skip(long n) throws IOException
		{
			long s = super.skip(n);
			count(s);
			return s;
		}
	}
}
