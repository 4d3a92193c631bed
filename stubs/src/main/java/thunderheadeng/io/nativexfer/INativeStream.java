// Stand-in for Thunderhead Engineering's thunderheadeng.io.nativexfer library (not available): the stream an object writes its mirrored data to.
package thunderheadeng.io.nativexfer;

public interface INativeStream
{
	void writeInt(int v);

	void writeLong(long v);

	void writeFloat(float v);

	void writeFloats(float[] v);

	void writeBoolean(boolean v);

	void writeBooleans(boolean[] v);

	void writeString(String v);
}
