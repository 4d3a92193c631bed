// Stand-in for Thunderhead Engineering's native renderer (not available): the native counterpart of the camera-script animator, which plays a camera tour.
package thunderheadeng.io.nativexfer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the tour that its Java object mirrors (a UTF string of JSON: "loop" and "keyFrames", each with
 * "location", "target", "up", "fov", "tReach" and "tWait", times in seconds) and answers a call with the
 * camera at the time given: eye, centre and up (3 floats each), zoom, screen offset (2 floats) and
 * vertical field of view. The camera waits at each key frame and moves in a straight line to the next;
 * a looped tour goes back to its first key frame at the end.
 */
final class CameraScriptPlayer
{
	private CameraScriptPlayer()
	{
	}

	/** The camera at the time (the call's first argument), or none for a tour without key frames. */
	static float[] cameraAt(byte[] mirror, Object[] args)
	{
		JSONObject tour;
		try {
			tour = (JSONObject) new JSONParser().parse(new DataInputStream(new ByteArrayInputStream(mirror)).readUTF());
		}
		catch (IOException | ParseException e) {
			throw new IllegalStateException("Unreadable camera tour: " + e, e);
		}
		JSONArray frames = (JSONArray) tour.get("keyFrames");
		if (frames == null || frames.isEmpty())
			return new float[0];
		List<Object> seq = new ArrayList<>(frames);
		if (Boolean.TRUE.equals(tour.get("loop")))
			seq.add(frames.get(0));
		JSONObject a = (JSONObject) seq.get(0);
		double t = ((Number) args[0]).doubleValue() - num(a, "tWait");
		for (int i = 1; i < seq.size() && t > 0; i++) {
			JSONObject b = (JSONObject) seq.get(i);
			double reach = num(b, "tReach");
			if (t < reach)
				return camera(a, b, t / reach);
			t -= reach + (i < frames.size() ? num(b, "tWait") : 0);
			a = b;
		}
		return camera(a, a, 0);
	}

	private static double num(JSONObject o, String key)
	{
		return ((Number) o.get(key)).doubleValue();
	}

	private static float[] camera(JSONObject a, JSONObject b, double f)
	{
		float[] r = new float[13];
		String[] keys = { "location", "target", "up" };
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 3; i++)
				r[3 * k + i] = (float) lerp(((Number) ((JSONArray) a.get(keys[k])).get(i)).doubleValue(),
						((Number) ((JSONArray) b.get(keys[k])).get(i)).doubleValue(), f);
		r[9] = 1; // zoom; r[10], r[11]: no screen offset
		r[12] = (float) lerp(num(a, "fov"), num(b, "fov"), f);
		return r;
	}

	private static double lerp(double x, double y, double f)
	{
		return x + (y - x) * f;
	}
}
