// Stand-in for Thunderhead Engineering's thunderheadeng.cad.in CAD import library (not available): reads a Wavefront
// OBJ file and the MTL files it names.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * Vertices, groups ('o' and 'g', by name) of polygon faces ('f') with their materials ('usemtl') and of lines ('l'),
 * and the materials of 'mtllib' files. Faces before any group belong to a group named after the file.
 */
class ObjReader implements IGeomImportSession
{
	private static class Group
	{
		final String name;
		final List<int[]> faces = new ArrayList<>();
		final List<String> mats = new ArrayList<>();
		final List<int[]> lines = new ArrayList<>();

		Group(String name)
		{
			this.name = name;
		}
	}

	private static class MatAttrs implements IMatAttrs
	{
		float[] kd = {0.8f, 0.8f, 0.8f};
		float alpha = 1f;
		String texture;

		@Override
		public Color getColor()
		{
			return new Color(clamp(kd[0]), clamp(kd[1]), clamp(kd[2]), clamp(alpha));
		}

		@Override
		public String getTextureFile()
		{
			return texture;
		}

		private static float clamp(float f)
		{
			return Math.max(0f, Math.min(1f, f));
		}
	}

	private final File d_file;
	private final List<Point3d> d_verts = new ArrayList<>();
	private final Map<String, Group> d_groups = new LinkedHashMap<>();
	private final Map<String, MatAttrs> d_mtl = new HashMap<>();
	private int d_faceCount;

	ObjReader(File file) throws IOException
	{
		d_file = file;
		Group g = group(baseName(file));
		String mat = null;
		int lineNo = 0;
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			for (String line; (line = in.readLine()) != null;) {
				lineNo++;
				String[] t = line.trim().split("\\s+");
				try {
					switch (t[0]) {
						case "v":
							d_verts.add(new Point3d(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
							break;
						case "l":
						case "f":
							int[] f = new int[t.length - 1];
							for (int i = 1; i < t.length; i++) {
								int v = Integer.parseInt(t[i].split("/")[0]);
								f[i - 1] = v < 0 ? d_verts.size() + v : v - 1;
								if (f[i - 1] < 0 || f[i - 1] >= d_verts.size())
									throw new IOException("vertex " + v + " does not exist");
							}
							if (t[0].equals("l")) {
								g.lines.add(f);
								break;
							}
							g.faces.add(f);
							g.mats.add(mat);
							d_faceCount++;
							break;
						case "o":
						case "g":
							g = group(t.length > 1 ? line.trim().substring(1).trim() : baseName(file));
							break;
						case "usemtl":
							mat = t.length > 1 ? t[1] : null;
							break;
						case "mtllib":
							for (int i = 1; i < t.length; i++)
								readMtl(new File(file.getAbsoluteFile().getParentFile(), t[i]));
							break;
						default:
							break;
					}
				}
				catch (RuntimeException e) {
					throw new IOException(file.getName() + ", line " + lineNo + ": cannot read '" + line + "'", e);
				}
			}
		}
		d_groups.values().removeIf(gr -> gr.faces.isEmpty() && gr.lines.isEmpty());
	}

	/** The group of that name ('g' and 'o' with a name met before go on with its group). */
	private Group group(String name)
	{
		return d_groups.computeIfAbsent(name, Group::new);
	}

	private static String baseName(File f)
	{
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	/** Reads the materials of an MTL file; a missing file leaves its materials at their defaults. */
	private void readMtl(File mtl) throws IOException
	{
		if (!mtl.isFile())
			return;
		MatAttrs m = null;
		for (String line : Files.readAllLines(mtl.toPath(), StandardCharsets.ISO_8859_1)) {
			String[] t = line.trim().split("\\s+");
			if (t[0].equals("newmtl") && t.length > 1) {
				m = new MatAttrs();
				d_mtl.put(t[1], m);
			}
			else if (m != null && t[0].equals("Kd") && t.length > 3)
				m.kd = new float[] {Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])};
			else if (m != null && t[0].equals("d") && t.length > 1)
				m.alpha = Float.parseFloat(t[1]);
			else if (m != null && t[0].equals("Tr") && t.length > 1)
				m.alpha = 1f - Float.parseFloat(t[1]);
			else if (m != null && t[0].equals("map_Kd") && t.length > 1)
				m.texture = new File(mtl.getAbsoluteFile().getParentFile(), t[t.length - 1]).getPath();
		}
	}

	int getFaceCount()
	{
		return d_faceCount;
	}

	int getGroupCount()
	{
		return d_groups.size();
	}

	/** Bounds of the vertices, in the file's coordinates. */
	AABox getBounds()
	{
		AABox box = new AABox();
		for (Point3d p : d_verts)
			box.add(p);
		return box;
	}

	/** A file point in the model's axes (Z up) and unit. */
	private static Point3d toModel(Point3d p, double scale, boolean yUp)
	{
		return yUp ? new Point3d(p.x * scale, -p.z * scale, p.y * scale) : new Point3d(p.x * scale, p.y * scale, p.z * scale);
	}

	/** Reads the file with the given options ({@link CadImportUI}'s). */
	public List<Node> read(IPropertySet options) throws IOException
	{
		Unit<?> dst = options.get(DST_LENGTH_UNIT);
		double scale = UnitDouble.convert(1.0, CadImportUI.getSourceUnit(options), dst);
		boolean yUp = options.get(CadImportUI.Y_UP);
		BiFunction<String, IMatAttrs, IMaterial> factory = options.get(CadImportUI.MAT_FACTORY);

		Map<String, IPrimProps> props = new HashMap<>();
		AABox bounds = new AABox();
		List<Node> children = new ArrayList<>();
		for (Group g : d_groups.values()) {
			List<IGeom> faces = new ArrayList<>();
			PropsBuilder pb = new PropsBuilder();
			for (int i = 0; i < g.faces.size(); i++) {
				List<Point3d> pts = new ArrayList<>();
				for (int v : g.faces.get(i)) {
					Point3d p = toModel(d_verts.get(v), scale, yUp);
					if (pts.isEmpty() || !pts.get(pts.size() - 1).equals(p))
						pts.add(p);
				}
				if (pts.size() > 1 && pts.get(0).equals(pts.get(pts.size() - 1)))
					pts.remove(pts.size() - 1);
				if (pts.size() < 3)
					continue;
				for (Point3d p : pts)
					bounds.add(p);
				faces.add(pts.size() == 3 ? new Triangle(pts.get(0), pts.get(1), pts.get(2)) : new NGon(pts.toArray(new Point3d[0])));
				String mat = g.mats.get(i) != null ? g.mats.get(i) : "Default";
				pb.add(props.computeIfAbsent(mat, name -> {
					MatAttrs attrs = d_mtl.getOrDefault(name, new MatAttrs());
					IMaterial m = factory != null ? factory.apply(name, attrs) : null;
					return new IPrimProps.Face(attrs.getColor(), m, 0);
				}));
			}
			for (int[] l : g.lines) {
				for (int i = 0; i + 1 < l.length; i++) {
					Point3d p = toModel(d_verts.get(l[i]), scale, yUp), q = toModel(d_verts.get(l[i + 1]), scale, yUp);
					bounds.add(p);
					bounds.add(q);
					faces.add(new LineSeg(p, q));
					pb.add(new IPrimProps.Edge(Color.BLACK, 1, IPrimProps.DEF_STIPPLE, 0));
				}
			}
			if (!faces.isEmpty())
				children.add(new Node(g.name, new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(faces)), pb), TransformUtil.translate(0, 0, 0), Collections.emptyList()));
		}
		if (children.isEmpty())
			throw new IOException(d_file.getName() + " holds no faces or lines.");

		double dz = 0;
		if (options.get(CadImportUI.MOVE_TO_Z))
			dz = options.get(CadImportUI.DEF_Z_LOC).getValue(dst) - bounds.getMinZ();
		return Collections.singletonList(new Node(d_file.getName(), DisplayGeom.EMPTY, TransformUtil.translate(0, 0, dz), children));
	}
}
