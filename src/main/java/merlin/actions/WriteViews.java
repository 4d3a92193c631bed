/*
 * Collects the model's saved cameras and camera tours by walking the cameras group depth-first,
 * turns each into a JSON object tagged with its type and name, and writes them as one "views"
 * array to a UTF-8 file. A tour's key frames use the same location, target, up and fov fields as a
 * camera, built by the shared toJSON(Camera.Data).
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.io.IOUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jscience.physics.units.SI;

/**
 * Writes the views of the model (saved cameras and camera tours) for the 3D results viewer, as JSON:
 * <code>{"views": [...]}</code>. Lengths in metres, times in seconds.
 */
@SuppressWarnings("unchecked")
public class WriteViews
{
	public static void writeInputFile(MerlinData data, String filename) throws IOException
	{
		JSONArray views = new JSONArray();
		addViews(data.cameras, views);
		JSONObject root = new JSONObject();
		root.put("views", views);
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(new File(filename))) {
			root.writeJSONString(out);
		}
	}

	private static void addViews(Composite<?> group, JSONArray views)
	{
		for (ICompElement e : group.getMembers()) {
			// Cameras and tours are tested before Composite, so a tour's key frames never become
			// views of their own.
			if (e instanceof Camera) {
				JSONObject view = toJSON(((Camera)e).getData());
				view.put("type", "camera");
				view.put("name", e.getName());
				views.add(view);
			} else if (e instanceof CameraTour) {
				views.add(toJSON((CameraTour)e));
			} else if (e instanceof Composite) {
				// Members of nested groups are added where the group sits, keeping the depth-first
				// order of the tree.
				addViews((Composite<?>)e, views);
			}
		}
	}

	/** @return the tour: its timing, spline and key frames */
	public static JSONObject toJSON(CameraTour tour)
	{
		JSONObject json = new JSONObject();
		json.put("type", "tour");
		json.put("name", tour.getName());
		json.put("tStart", tour.get(CameraTour.TSTART).getValue(SI.SECOND));
		json.put("loop", tour.get(CameraTour.LOOP));
		json.put("repeat", tour.get(CameraTour.REPEAT));
		// The spline type is written as the name of its enum constant.
		json.put("spline", tour.get(CameraTour.CRSTYPE).name());
		JSONArray frames = new JSONArray();
		for (CameraTourKeyFrame kf : tour.getMembers(CameraTourKeyFrame.class)) {
			// Each frame starts from its camera data, then gets the frame name and the times in
			// seconds to reach and hold it.
			JSONObject frame = toJSON(kf.get(CameraTourKeyFrame.CAMDATA));
			frame.put("name", kf.getName());
			frame.put("tReach", kf.get(CameraTourKeyFrame.TREACH).getValue(SI.SECOND));
			frame.put("tWait", kf.get(CameraTourKeyFrame.TWAIT).getValue(SI.SECOND));
			frames.add(frame);
		}
		json.put("keyFrames", frames);
		return json;
	}

	private static JSONObject toJSON(Camera.Data cam)
	{
		JSONObject json = new JSONObject();
		json.put("location", WriteMesh.point(cam.loc));
		json.put("target", WriteMesh.point(cam.target));
		json.put("up", WriteMesh.point(cam.up));
		// The field of view is written as stored, with no unit conversion.
		json.put("fov", cam.fov);
		return json;
	}
}
