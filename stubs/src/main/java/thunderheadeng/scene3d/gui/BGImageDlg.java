// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.gui library (not available): the dialog that places a
// background image. The user picks an image file, clicks the anchor point and two reference points A and B on the
// image, and gives the model location of the anchor, the model distance between A and B, the direction of A to B and
// the opacity.
package thunderheadeng.scene3d.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class BGImageDlg extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static final int PREVIEW_W = 520;
	private static final int PREVIEW_H = 380;

	/** The colours the preview uses; the caller maps each to a colour property of its colour manager. */
	public enum Colors
	{
		AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN
	}

	/** Chooses and reads image files for the dialog. */
	public interface IImageLoader
	{
		/** Lets the user choose an image file (the current one given, or null); null if cancelled. */
		File choose(Component parent, File image);

		/** Reads the image and its default placement. */
		Pair<Image, BGImageXform> load(File file) throws IOException;
	}

	/** An image and its placement. */
	public static class ImageInfo
	{
		public final Image image;
		public final BGImageXform xform;
		public final float opacity;

		public ImageInfo(Image image, BGImageXform xform, float opacity)
		{
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
		}
	}

	private enum Pick
	{
		ANCHOR, A, B
	}

	private final ColorMgr d_colors;
	private final Map<Colors, IPropertySet.Prop<Color>> d_colorProps;
	private final IImageLoader d_loader;
	private final Unit<?> d_lengthUnit;
	private final IntermediateGraphicsXfer<String> d_xfer;

	private Image d_image;
	private Point2d d_anchor;
	private Point2d d_a;
	private Point2d d_b;
	private Pick d_pick = Pick.ANCHOR;
	private ImageInfo d_result;

	private final JLabel d_file = new JLabel();
	private final JTextField d_x = new JTextField(8);
	private final JTextField d_y = new JTextField(8);
	private final JTextField d_z = new JTextField(8);
	private final JTextField d_dist = new JTextField(8);
	private final JTextField d_angle = new JTextField(8);
	private final JTextField d_opacity = new JTextField(8);
	private final Preview d_preview = new Preview();

	/**
	 * Shows the dialog (modal) and returns the image and placement chosen, or null if cancelled.
	 *
	 * @param renderComp the model view, the dialog is placed over it
	 * @param colorProps the colour property for each of {@link Colors}
	 * @param lengthUnit the unit lengths are shown in
	 * @param init       the image and placement to edit, or null to choose a new image
	 */
	public static ImageInfo editImage(Window owner, Component renderComp, ColorMgr colors, Map<Colors, IPropertySet.Prop<Color>> colorProps,
		IImageLoader loader, Unit<?> lengthUnit, IntermediateGraphicsXfer<String> xfer, ImageInfo init)
	{
		BGImageDlg dlg = new BGImageDlg(owner, colors, colorProps, loader, lengthUnit, xfer);
		if (init != null)
			dlg.set(init.image, init.xform, init.opacity);
		else if (!dlg.browse())
			return null;
		dlg.pack();
		dlg.setLocationRelativeTo(renderComp != null ? renderComp : owner);
		dlg.setVisible(true);
		return dlg.d_result;
	}

	private BGImageDlg(Window owner, ColorMgr colors, Map<Colors, IPropertySet.Prop<Color>> colorProps, IImageLoader loader,
		Unit<?> lengthUnit, IntermediateGraphicsXfer<String> xfer)
	{
		super(owner, "Background Image", ModalityType.APPLICATION_MODAL);
		d_colors = colors;
		d_colorProps = colorProps;
		d_loader = loader;
		d_lengthUnit = lengthUnit;
		d_xfer = xfer;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel file = new JPanel(new BorderLayout(6, 0));
		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> browse());
		file.add(new JLabel("Image:"), BorderLayout.WEST);
		file.add(d_file, BorderLayout.CENTER);
		file.add(browse, BorderLayout.EAST);

		JPanel picks = new JPanel(new FlowLayout(FlowLayout.LEFT));
		picks.add(new JLabel("Click on the image to set:"));
		ButtonGroup group = new ButtonGroup();
		for (Pick p : Pick.values()) {
			JRadioButton rb = new JRadioButton(p == Pick.ANCHOR ? "Anchor" : "Point " + p.name(), p == d_pick);
			rb.addActionListener(e -> d_pick = p);
			group.add(rb);
			picks.add(rb);
		}

		JPanel fields = new JPanel(new GridBagLayout());
		String u = " (" + lengthUnit + ")";
		addRow(fields, 0, "Anchor X" + u, d_x);
		addRow(fields, 1, "Anchor Y" + u, d_y);
		addRow(fields, 2, "Anchor Z" + u, d_z);
		addRow(fields, 3, "Distance A to B" + u, d_dist);
		addRow(fields, 4, "Direction of A to B (deg from X)", d_angle);
		addRow(fields, 5, "Opacity (0 to 1)", d_opacity);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> ok());
		cancel.addActionListener(e -> dispose());
		buttons.add(ok);
		buttons.add(cancel);
		getRootPane().setDefaultButton(ok);

		JPanel north = new JPanel(new BorderLayout());
		north.add(file, BorderLayout.NORTH);
		north.add(picks, BorderLayout.SOUTH);
		JPanel south = new JPanel(new BorderLayout());
		south.add(fields, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(north, BorderLayout.NORTH);
		content.add(d_preview, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
	}

	private static void addRow(JPanel p, int row, String label, JTextField field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 6);
		c.anchor = GridBagConstraints.WEST;
		p.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		p.add(field, c);
	}

	private void set(Image image, BGImageXform xform, float opacity)
	{
		d_image = image;
		d_file.setText(image.getFilename());
		d_anchor = xform.anchorImage != null ? new Point2d(xform.anchorImage) : new Point2d(0, image.getHeight());
		d_a = xform.aImage != null ? new Point2d(xform.aImage) : null;
		d_b = xform.bImage != null ? new Point2d(xform.bImage) : null;
		Point3d m = xform.anchorModel != null ? xform.anchorModel : new Point3d();
		d_x.setText(fmt(toShown(m.x)));
		d_y.setText(fmt(toShown(m.y)));
		d_z.setText(fmt(toShown(m.z)));
		d_dist.setText(Double.isNaN(xform.distABModel) ? "" : fmt(toShown(xform.distABModel)));
		d_angle.setText(fmt(Math.toDegrees(xform.abAngle)));
		d_opacity.setText(fmt(opacity));
		d_preview.repaint();
	}

	/** Lets the user choose another image; false if none was loaded. */
	private boolean browse()
	{
		File cur = d_image != null ? new File(d_image.getFilename()) : null;
		File f = d_loader.choose(this, cur);
		if (f == null)
			return false;
		try {
			Pair<Image, BGImageXform> loaded = d_loader.load(f);
			set(loaded.v1, loaded.v2, d_image != null ? parseOr(d_opacity, 1.0f) : 1.0f);
			return true;
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Background Image", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void ok()
	{
		try {
			Point3d anchorModel = new Point3d(toModel(parse(d_x)), toModel(parse(d_y)), toModel(parse(d_z)));
			double dist = Double.NaN;
			if (d_a != null && d_b != null && !d_dist.getText().trim().isEmpty()) {
				dist = toModel(parse(d_dist));
				if (!(dist > 0))
					throw new NumberFormatException("The distance from A to B must be above zero.");
			}
			float opacity = (float) parse(d_opacity);
			if (opacity < 0 || opacity > 1)
				throw new NumberFormatException("The opacity must lie between 0 and 1.");
			BGImageXform xform = new BGImageXform(d_anchor, anchorModel, d_a, d_b, dist, Math.toRadians(parse(d_angle)));
			d_result = new ImageInfo(d_image, xform, opacity);
			dispose();
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Background Image", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static double parse(JTextField f)
	{
		try {
			return Double.parseDouble(f.getText().trim());
		}
		catch (NumberFormatException e) {
			throw new NumberFormatException("Not a number: '" + f.getText() + "'");
		}
	}

	private static float parseOr(JTextField f, float def)
	{
		try {
			return Float.parseFloat(f.getText().trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	private static String fmt(double v)
	{
		return new DecimalFormat("0.######").format(v);
	}

	private double toShown(double modelLength)
	{
		return UnitDouble.convert(modelLength, SI.METER, d_lengthUnit);
	}

	private double toModel(double shownLength)
	{
		return UnitDouble.convert(shownLength, d_lengthUnit, SI.METER);
	}

	private Color color(Colors c, Color def)
	{
		IPropertySet.Prop<Color> p = d_colorProps.get(c);
		Color col = p != null && d_colors != null ? d_colors.getColor(p) : null;
		return col != null ? col : def;
	}

	/** Shows the image scaled to fit, with the anchor and points A and B; a click sets the chosen point. */
	private class Preview extends JPanel
	{
		private static final long serialVersionUID = 1L;

		private double d_scale = 1;
		private double d_ox;
		private double d_oy;

		Preview()
		{
			setPreferredSize(new Dimension(PREVIEW_W, PREVIEW_H));
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					if (d_image == null)
						return;
					Point2d p = new Point2d((e.getX() - d_ox) / d_scale, (e.getY() - d_oy) / d_scale);
					p.x = Math.max(0, Math.min(d_image.getWidth(), p.x));
					p.y = Math.max(0, Math.min(d_image.getHeight(), p.y));
					if (d_pick == Pick.ANCHOR)
						d_anchor = p;
					else if (d_pick == Pick.A)
						d_a = p;
					else
						d_b = p;
					repaint();
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g0)
		{
			Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(color(Colors.BACKGROUND, Color.DARK_GRAY));
			g.fillRect(0, 0, getWidth(), getHeight());
			if (d_image == null)
				return;
			BufferedImage img = d_xfer.getScaled(d_image.getFilename(), d_image.getBufferedImage(), PREVIEW_W, PREVIEW_H);
			d_scale = img.getWidth() / (double) d_image.getWidth();
			d_ox = (getWidth() - img.getWidth()) / 2.0;
			d_oy = (getHeight() - img.getHeight()) / 2.0;
			g.drawImage(img, (int) d_ox, (int) d_oy, null);
			g.setColor(color(Colors.AXIS_BOX, Color.GRAY));
			g.draw(new Rectangle2D.Double(d_ox, d_oy, img.getWidth(), img.getHeight()));

			g.setStroke(new BasicStroke(2f));
			if (d_a != null && d_b != null) {
				g.setColor(color(Colors.AXIS, Color.YELLOW));
				g.draw(new Line2D.Double(sx(d_a), sy(d_a), sx(d_b), sy(d_b)));
			}
			mark(g, d_a, "A", color(Colors.AXIS, Color.YELLOW));
			mark(g, d_b, "B", color(Colors.AXIS, Color.YELLOW));
			if (d_anchor != null) {
				g.setColor(color(Colors.ORIGIN, Color.LIGHT_GRAY));
				g.draw(new Line2D.Double(sx(d_anchor) - 8, sy(d_anchor), sx(d_anchor) + 8, sy(d_anchor)));
				g.draw(new Line2D.Double(sx(d_anchor), sy(d_anchor) - 8, sx(d_anchor), sy(d_anchor) + 8));
				g.setColor(color(Colors.AXIS_TEXT, Color.WHITE));
				g.drawString("Anchor", (float) sx(d_anchor) + 6, (float) sy(d_anchor) - 6);
			}
		}

		private void mark(Graphics2D g, Point2d p, String label, Color c)
		{
			if (p == null)
				return;
			g.setColor(c);
			g.draw(new Ellipse2D.Double(sx(p) - 4, sy(p) - 4, 8, 8));
			g.setColor(color(Colors.AXIS_TEXT, Color.WHITE));
			g.drawString(label, (float) sx(p) + 6, (float) sy(p) - 6);
		}

		private double sx(Point2d p)
		{
			return d_ox + p.x * d_scale;
		}

		private double sy(Point2d p)
		{
			return d_oy + p.y * d_scale;
		}
	}
}
