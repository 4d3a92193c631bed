// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): the display properties of one primitive (colour, material, line width and stipple, point size).
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

public interface IPrimProps extends java.io.Serializable
{
	/** Solid line. */
	int DEF_STIPPLE = 0xffff;

	IPrimProps DEF = new GenericProps(Color.WHITE, null, 1.0, DEF_STIPPLE, 1.0, 0);

	Color getColor();

	IMaterial getMaterial();

	double getLineWidth();

	/** Line pattern: repeat factor in the high 16 bits, 16-bit on/off pattern in the low bits. */
	int getStipple();

	double getPointSize();

	/** A copy with another colour. */
	IPrimProps setColor(Color c);

	/** A copy with another material. */
	IPrimProps setMaterial(IMaterial mat);

	class GenericProps implements IPrimProps
	{
		private static final long serialVersionUID = 1L;

		private final Color d_color;
		private final IMaterial d_material;
		private final double d_lineWidth;
		private final int d_stipple;
		private final double d_pointSize;
		private final int d_flags;

		public GenericProps(Color color, IMaterial material, double lineWidth, int stipple, double pointSize, int flags)
		{
			d_color = color != null ? color : Color.WHITE;
			d_material = material;
			d_lineWidth = lineWidth;
			d_stipple = stipple;
			d_pointSize = pointSize;
			d_flags = flags;
		}

		@Override public Color getColor() { return d_color; }
		@Override public IMaterial getMaterial() { return d_material; }
		@Override public double getLineWidth() { return d_lineWidth; }
		@Override public int getStipple() { return d_stipple; }
		@Override public double getPointSize() { return d_pointSize; }

		@Override
		public IPrimProps setColor(Color c)
		{
			return new GenericProps(c, d_material, d_lineWidth, d_stipple, d_pointSize, d_flags);
		}

		@Override
		public IPrimProps setMaterial(IMaterial mat)
		{
			return new GenericProps(d_color, mat, d_lineWidth, d_stipple, d_pointSize, d_flags);
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof GenericProps))
				return false;
			GenericProps p = (GenericProps) o;
			return d_color.equals(p.d_color) && d_material == p.d_material && d_lineWidth == p.d_lineWidth
				&& d_stipple == p.d_stipple && d_pointSize == p.d_pointSize && d_flags == p.d_flags;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(d_color, d_lineWidth, d_stipple, d_pointSize, d_flags);
		}
	}

	/** Properties of a line. */
	class Edge extends GenericProps
	{
		private static final long serialVersionUID = 1L;

		public Edge(Color color, double lineWidth, int stipple, int flags)
		{
			super(color, null, lineWidth, stipple, 1.0, flags);
		}

		/** A stipple drawing the 16-bit pattern with each bit repeated factor times. */
		public static int makeStipple(int factor, short pattern)
		{
			return (factor << 16) | (pattern & 0xffff);
		}
	}

	/** Properties of a face. */
	class Face extends GenericProps
	{
		private static final long serialVersionUID = 1L;

		public Face(Color color, IMaterial material, int flags)
		{
			super(color, material, 1.0, DEF_STIPPLE, 1.0, flags);
		}
	}

	/** Properties of a point. */
	class Vertex extends GenericProps
	{
		private static final long serialVersionUID = 1L;

		public Vertex(Color color, double pointSize)
		{
			super(color, null, 1.0, DEF_STIPPLE, pointSize, 0);
		}
	}
}
