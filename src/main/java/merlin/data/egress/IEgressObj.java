package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

/**
 * Links are kept symmetric: EgressTopology disconnects both sides and, after updateTopo, connects
 * neighbours back.
 */
public interface IEgressObj extends IMerlinObj, INamed, IRestorable, ICompElement, IMerlinGeomSrc
{
	/**
	 *
	 * @return array of classes this IEgressObj can connect to.
	 *
	 */
	Class<? extends IEgressObj>[] getTopoTypes();

	/**
	 *
	 * @return Collection of other IEgressObj that this IEgressObj is
	 * currently connected to.
	 */
	Collection<? extends IEgressObj> getConnections();

	/**
	 *
	 * @return true iff there is at least one unallocated attachment spot for
	 * the requisite class
	 */
	boolean hasOpenSpots(Class<? extends IEgressObj> cl);

	/**
	 * Remove from connections array as required
	 */
	void disconnectFrom(IEgressObj other);

	/**
	 * Add to connections array as required
	 */
	void connectTo(IEgressObj other);

	void writeTopology(ObjectOutputStream oos) throws IOException;
	void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException;

	/**
	 * A true result makes EgressTopology call connectTo on each non-null entry of getConnections.
	 */
	boolean updateTopo();

	Point3d astarGetTestPoint();
	// Return point that should be offset 0 for edge between this and other.
	Point3d astarProject(IEgressObj other, Point3d toprj);
	// Return point in shared region for edge between this and other.
	Point3d astarGetSharedPt(IEgressObj other);
}
