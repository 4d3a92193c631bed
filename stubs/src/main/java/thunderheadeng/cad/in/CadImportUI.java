// Stand-in for Thunderhead Engineering's thunderheadeng.cad.in CAD import library (not available): the options of a
// geometry import, its wizard card, and the making of the result. Only Wavefront OBJ files are read.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

public final class CadImportUI
{
	/** The file to import. */
	public static final Prop<File> FILE = new Prop<File>("CadImport.FILE", null);
	/** Supplies the length unit offered first for the file's coordinates. */
	public static final Prop<IUnitSrc> LENGTH_UNIT_SRC = new Prop<IUnitSrc>("CadImport.LENGTH_UNIT_SRC", null);
	/** The length unit of the file's coordinates, once chosen. */
	static final Prop<Unit<?>> SRC_UNIT = new Prop<Unit<?>>("CadImport.SRC_UNIT", null);
	/** Height the bottom of the geometry is moved to (when {@link #MOVE_TO_Z}). */
	public static final Prop<UnitDouble> DEF_Z_LOC = new Prop<UnitDouble>("CadImport.DEF_Z_LOC", new UnitDouble(0, SI.METER));
	/** Move the bottom of the geometry to {@link #DEF_Z_LOC} rather than keep the file's heights. */
	static final Prop<Boolean> MOVE_TO_Z = new Prop<Boolean>("CadImport.MOVE_TO_Z", true);
	/** The file's Y axis points up (as in most OBJ files); otherwise its Z axis does. */
	static final Prop<Boolean> Y_UP = new Prop<Boolean>("CadImport.Y_UP", true);
	/** Add a quad under the imported geometry. */
	static final Prop<Boolean> BACKGROUND_QUAD = new Prop<Boolean>("CadImport.BACKGROUND_QUAD", false);
	/** Makes the material of a name and attributes read from the file. */
	public static final Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY = new Prop<BiFunction<String, IMatAttrs, IMaterial>>("CadImport.MAT_FACTORY", null);

	/** The file as read, while the import runs. */
	private static final Prop<ObjReader> SESSION = new Prop<ObjReader>("CadImport.SESSION", null);

	private static final Color QUAD_COLOR = new Color(230, 230, 230);

	private static final Unit<?>[] UNITS = {SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.FOOT, NonSI.INCH};

	private CadImportUI()
	{
	}

	/** The length unit of the file's coordinates. */
	static Unit<?> getSourceUnit(IPropertySet opts)
	{
		Unit<?> u = opts.get(SRC_UNIT);
		if (u == null && opts.get(LENGTH_UNIT_SRC) != null)
			u = opts.get(LENGTH_UNIT_SRC).getUnit();
		return u != null ? u : SI.METER;
	}

	private static ObjReader getSession(IPropertySet opts) throws IOException
	{
		ObjReader s = opts.get(SESSION);
		if (s == null) {
			s = (ObjReader) CadImporter.createSession(opts.get(FILE));
			opts.set(SESSION, s);
		}
		return s;
	}

	/** The card with the options of the import. */
	public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet opts)
	{
		return new OptionsCard();
	}

	/** Reads the file with the options: one node for the file, with a child for each of its groups. */
	public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet opts) throws IOException
	{
		return getSession(opts).read(opts);
	}

	/** A quad under the geometry's bounds if the options ask for one, else null. */
	public static DisplayGeom createBackgroundQuad(IPropertySet opts, Supplier<AABox> bounds)
	{
		if (!opts.get(BACKGROUND_QUAD))
			return null;
		AABox box = bounds.get();
		return box.isValid() ? createBackgroundQuad(box, -0.01, QUAD_COLOR) : null;
	}

	/** A horizontal quad covering the box in plan, zOffset above its bottom. */
	public static DisplayGeom createBackgroundQuad(AABox box, double zOffset, Color col)
	{
		double z = box.getMinZ() + zOffset;
		Quad q = new Quad(new Point3d(box.getMinX(), box.getMinY(), z), new Point3d(box.getMaxX(), box.getMinY(), z),
			new Point3d(box.getMaxX(), box.getMaxY(), z), new Point3d(box.getMinX(), box.getMaxY(), z));
		return new DisplayGeom(GeomNodeUtil.newNode(q), new IPrimProps.Face(col, null, 0));
	}

	/** Drops what the import kept while it ran. */
	public static void cleanup(IPropertySet opts)
	{
		opts.remove(SESSION);
	}

	/** Unit, axes, height and background quad of the import; shows the size of the file's geometry. */
	private static class OptionsCard extends AWizardCard<IPropertySet>
	{
		private static final long serialVersionUID = 1L;

		private final JLabel d_info = new JLabel();
		private final JComboBox<Unit<?>> d_unit = new JComboBox<>(UNITS);
		private final JCheckBox d_yUp = new JCheckBox("The file's Y axis points up");
		private final JRadioButton d_keepZ = new JRadioButton("Keep the heights of the file");
		private final JRadioButton d_moveZ = new JRadioButton("Move the bottom of the geometry to Z =");
		private final JTextField d_z = new JTextField(8);
		private final JLabel d_zUnit = new JLabel();
		private final JCheckBox d_quad = new JCheckBox("Add a background quad under the geometry");
		private ObjReader d_session;
		private Unit<?> d_zShownIn = SI.METER;

		OptionsCard()
		{
			super("Geometry Import Options");
			setLayout(new GridBagLayout());
			ButtonGroup zGroup = new ButtonGroup();
			zGroup.add(d_keepZ);
			zGroup.add(d_moveZ);
			d_unit.addActionListener(e -> showInfo());
			d_yUp.addActionListener(e -> showInfo());
			int row = 0;
			add(d_info, row++, 0, 3);
			add(new JLabel("Length unit of the file:"), row, 0, 1);
			add(d_unit, row++, 1, 2);
			add(d_yUp, row++, 0, 3);
			add(d_keepZ, row++, 0, 3);
			add(d_moveZ, row, 0, 1);
			add(d_z, row, 1, 1);
			add(d_zUnit, row++, 2, 1);
			add(d_quad, row++, 0, 3);
		}

		private void add(java.awt.Component c, int row, int col, int width)
		{
			GridBagConstraints g = new GridBagConstraints();
			g.gridx = col;
			g.gridy = row;
			g.gridwidth = width;
			g.anchor = GridBagConstraints.WEST;
			g.insets = new Insets(3, 6, 3, 6);
			add(c, g);
		}

		@Override
		public boolean isActionEnabled(IPropertySet state, int actionMask)
		{
			switch (actionMask) {
				case FINISH:
					return d_session != null;
				case NEXT:
					return false;
				default:
					return true;
			}
		}

		@Override
		public AWizardCard<?> getNext()
		{
			return null;
		}

		@Override
		public void cancel()
		{
			d_session = null;
		}

		@Override
		public void initFrom(IPropertySet state)
		{
			try {
				d_session = getSession(state);
			}
			catch (IOException e) {
				d_session = null;
				d_info.setText("Cannot read the file: " + e.getMessage());
			}
			d_unit.setSelectedItem(getSourceUnit(state));
			d_yUp.setSelected(state.get(Y_UP));
			d_keepZ.setSelected(!state.get(MOVE_TO_Z));
			d_moveZ.setSelected(state.get(MOVE_TO_Z));
			UnitDouble z = state.get(DEF_Z_LOC);
			d_zShownIn = state.get(LENGTH_UNIT_SRC) != null ? state.get(LENGTH_UNIT_SRC).getUnit() : z.getUnit();
			d_z.setText(String.format("%.4g", z.getValue(d_zShownIn)));
			d_zUnit.setText(String.valueOf(d_zShownIn));
			d_quad.setSelected(state.get(BACKGROUND_QUAD));
			showInfo();
		}

		/** Shows the number of faces and the size of the geometry in the chosen unit. */
		private void showInfo()
		{
			if (d_session == null)
				return;
			AABox b = d_session.getBounds();
			Unit<?> u = (Unit<?>) d_unit.getSelectedItem();
			double w = b.getWidth(), d = d_yUp.isSelected() ? b.getHeight() : b.getDepth(), h = d_yUp.isSelected() ? b.getDepth() : b.getHeight();
			d_info.setText(String.format("%d faces in %d groups, %.4g x %.4g x %.4g %s (X x Y x Z)", d_session.getFaceCount(),
				d_session.getGroupCount(), w, d, h, u));
		}

		@Override
		public void saveTo(IPropertySet state)
		{
			state.set(SRC_UNIT, (Unit<?>) d_unit.getSelectedItem());
			state.set(Y_UP, d_yUp.isSelected());
			state.set(MOVE_TO_Z, d_moveZ.isSelected());
			state.set(BACKGROUND_QUAD, d_quad.isSelected());
			try {
				state.set(DEF_Z_LOC, new UnitDouble(Double.parseDouble(d_z.getText().trim()), d_zShownIn));
			}
			catch (NumberFormatException e) {
				// an entry that is not a number leaves the height as it was
			}
		}
	}
}
