// Stand-in for Thunderhead Engineering's thunderheadeng.io.nativexfer library (not available): the bridge between Java objects and the native renderer. No native library is loaded here: objects get keys and
// their mirrored data is kept; native methods are not carried out (no reply can be read), except those of the camera-script animator, played by CameraScriptPlayer.
package thunderheadeng.io.nativexfer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public class NativeManager
{
	private final Map<Integer, Entry> d_objects = new HashMap<>();
	private final Set<Class<?>> d_types = new HashSet<>();
	private int d_nextKey = 1;
	private final ReentrantLock d_writeLock = new ReentrantLock();
	/** The reply of the last native method carried out here. */
	private final ArrayDeque<Float> d_reply = new ArrayDeque<>();

	private static class Entry
	{
		final WeakReference<ANativelyMirrored> obj;
		final Class<?> nativeClass;
		byte[] data = new byte[0];

		Entry(ANativelyMirrored obj, Class<?> nativeClass)
		{
			this.obj = new WeakReference<>(obj);
			this.nativeClass = nativeClass;
		}
	}

	/** Makes classes known as having native counterparts. */
	public synchronized void registerTypes(Class<?>... types)
	{
		Collections.addAll(d_types, types);
	}

	synchronized int register(ANativelyMirrored obj, Class<?> nativeClass)
	{
		if ((d_nextKey & 0xfff) == 0)
			d_objects.values().removeIf(e -> e.obj.get() == null);
		d_types.add(nativeClass);
		int key = d_nextKey++;
		d_objects.put(key, new Entry(obj, nativeClass));
		return key;
	}

	/** Keeps the object's current data as its mirror. */
	void mirror(ANativelyMirrored obj)
	{
		Stream out = new Stream();
		obj.writeNativeData(out);
		synchronized (this) {
			Entry e = d_objects.get(obj.getKey());
			if (e != null)
				e.data = out.bytes.toByteArray();
		}
	}

	public void lockWriteBuffer()
	{
		d_writeLock.lock();
	}

	public void unlockWriteBuffer()
	{
		d_writeLock.unlock();
	}

	/**
	 * Asks the native counterpart of obj to run a method without waiting for it. There is no native side here: the call
	 * has no receiver, except for the camera-script animator, whose reply (the camera) is read with readFloat.
	 */
	public void execMethod(Class<?> nativeClass, Object obj, int methodId, Object... args)
	{
		requireKnown(obj);
		if (!nativeClass.getSimpleName().equals("nbResultsCameraScriptAnim"))
			return;
		byte[] data;
		synchronized (this) {
			data = d_objects.get(((ANativelyMirrored) obj).getKey()).data;
		}
		float[] reply = CameraScriptPlayer.cameraAt(data, args);
		synchronized (this) {
			d_reply.clear();
			for (float f : reply)
				d_reply.add(f);
		}
	}

	/** Runs a method of the native counterpart of obj and parses its reply. There is no native side here, so there is no reply. */
	public <T> T exec(Class<?> nativeClass, Object obj, int methodId, Function<NativeManager, T> parse, Object... args)
	{
		requireKnown(obj);
		return parse.apply(this);
	}

	/** Sends the queued calls to the native side (none is loaded, so nothing is queued). */
	public void flush()
	{
	}

	public synchronized float readFloat()
	{
		if (d_reply.isEmpty())
			throw noReply();
		return d_reply.poll();
	}

	private void requireKnown(Object obj)
	{
		if (obj instanceof ANativelyMirrored)
			((ANativelyMirrored) obj).getKey();
	}

	private static IllegalStateException noReply()
	{
		return new IllegalStateException("No native renderer is loaded: native replies are not available");
	}

	/** Writes mirrored data in big-endian binary form. */
	private static class Stream implements INativeStream
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream d_out = new DataOutputStream(bytes);

		private interface IWrite
		{
			void run() throws IOException;
		}

		private void write(IWrite w)
		{
			try {
				w.run();
			}
			catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override public void writeInt(int v) { write(() -> d_out.writeInt(v)); }
		@Override public void writeLong(long v) { write(() -> d_out.writeLong(v)); }
		@Override public void writeFloat(float v) { write(() -> d_out.writeFloat(v)); }
		@Override public void writeBoolean(boolean v) { write(() -> d_out.writeBoolean(v)); }
		@Override public void writeString(String v) { write(() -> d_out.writeUTF(v != null ? v : "")); }

		@Override
		public void writeFloats(float[] v)
		{
			writeInt(v.length);
			for (float f : v)
				writeFloat(f);
		}

		@Override
		public void writeBooleans(boolean[] v)
		{
			writeInt(v.length);
			for (boolean b : v)
				writeBoolean(b);
		}
	}
}
