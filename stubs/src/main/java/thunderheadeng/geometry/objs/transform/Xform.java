// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.transform library (not available): an affine transform.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

/**
 * An affine transform, possibly made of parts. {@code a.concatenate(b)} applies b first and then a
 * (the matrix product a * b).
 */
public class Xform implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_matrix;
	private final List<Xform> d_parts;

	public Xform(Matrix4d m) {
		d_matrix = new Matrix4d(m);
		d_parts = Collections.emptyList();
	}

	private Xform(List<Xform> parts) {
		d_parts = parts;
		d_matrix = new Matrix4d();
		d_matrix.setIdentity();
		for (Xform x : parts) d_matrix.mul(x.getMatrix());
	}

	/** A copy of the matrix. */
	public Matrix4d getMatrix() {
		return new Matrix4d(d_matrix);
	}

	/** The parts, first (leftmost) to last; a simple transform is its own single part. */
	public List<Xform> getParts() {
		return d_parts.isEmpty() ? Collections.singletonList(this) : d_parts;
	}

	/** This transform after the given one. */
	public Xform concatenate(Xform first) {
		List<Xform> parts = new ArrayList<>(getParts());
		parts.addAll(first.getParts());
		return new Xform(parts);
	}

	public TransformInfo getInfo() {
		return new TransformInfo(this);
	}

	/** True if the transform scales (its 3x3 part is not a rotation or reflection). */
	public boolean isScaling() {
		Matrix4d m = d_matrix;
		double[][] c = { { m.m00, m.m10, m.m20 }, { m.m01, m.m11, m.m21 }, { m.m02, m.m12, m.m22 } };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				double dot = c[i][0] * c[j][0] + c[i][1] * c[j][1] + c[i][2] * c[j][2];
				if (Math.abs(dot - (i == j ? 1 : 0)) > 1e-9) return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Arrays.toString(new double[] { d_matrix.m03, d_matrix.m13, d_matrix.m23 });
	}
}
