// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.transform library (not available): a transform with its matrix.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.IDOF;

/** A transform to apply to geometry. */
public class TransformInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Xform xform;

	public TransformInfo(Xform xform) {
		this.xform = xform;
	}

	public TransformInfo(Matrix4d m) {
		this(new Xform(m));
	}

	/** A copy of the matrix. */
	public Matrix4d getMatrix() {
		return xform.getMatrix();
	}

	public boolean isIdentity() {
		Matrix4d id = new Matrix4d();
		id.setIdentity();
		return xform.getMatrix().epsilonEquals(id, 1e-12);
	}

	/** True if geometry with the given degrees of freedom can take this transform. */
	public boolean isAccepted(IDOF dof) {
		return dof.accepts(getMatrix());
	}

	/** This transform after the given one. */
	public TransformInfo concatenate(Xform first) {
		return new TransformInfo(xform.concatenate(first));
	}
}
