// Stand-in for Thunderhead Engineering's thunderheadeng.io.nativexfer library (not available): a Java object whose state is mirrored to native code.
package thunderheadeng.io.nativexfer;

/**
 * An object with a key known to the {@link NativeManager}; whenever it is marked dirty (and its updates are not paused)
 * its data is written again to the manager's mirror.
 */
public abstract class ANativelyMirrored
{
	private int d_key;
	private int d_paused;
	private boolean d_dirty;

	/** The class whose native counterpart mirrors this object. */
	public Class<?> resolveNativeClass()
	{
		return getClass();
	}

	/** Writes the state that the native counterpart holds. */
	public abstract void writeNativeData(INativeStream out);

	/** Called by a constructor once the object is ready to be mirrored: gives it its key and mirrors it. */
	protected void nativeConstructed(Class<?> nativeClass)
	{
		if (d_key == 0)
			d_key = Native.manager.register(this, nativeClass);
		markNativeDirty();
	}

	/** The key of this object (assigned on first use). */
	public int getKey()
	{
		if (d_key == 0)
			d_key = Native.manager.register(this, resolveNativeClass());
		return d_key;
	}

	public void markNativeDirty()
	{
		d_dirty = true;
		if (d_paused == 0)
			pushNativeData();
	}

	public void pauseUpdates()
	{
		d_paused++;
	}

	public void resumeUpdates()
	{
		if (d_paused > 0 && --d_paused == 0 && d_dirty)
			pushNativeData();
	}

	private void pushNativeData()
	{
		d_dirty = false;
		Native.manager.mirror(this);
	}
}
