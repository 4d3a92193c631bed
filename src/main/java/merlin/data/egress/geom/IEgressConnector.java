package merlin.data.egress.geom;

import java.util.Collection;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.units.UnitDouble;

/**
 * An egress component that joins occupiable components (a door), or leads
 * out of the model (an exit).
 */
public interface IEgressConnector extends IEgressComp {
	/** direction of travel (EgressDoorDir) */
	public static final Object TRAVEL_DIR = "IEgressConnector.TRAVEL_DIR";
	/** flow rate (IEgressFlowrate) */
	public static final Object FLOWRATE = "IEgressConnector.FLOWRATE";
	/** open/closed state over time (IVariant) */
	public static final Object STATE = "IEgressConnector.STATE";

	IEgressFlowrate getFlowrate();

	void setFlowrate(IEgressFlowrate flowrate);

	/**
	 * @return the edges of this connector that lie on the given component
	 */
	Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable comp);

	/**
	 * @return the two components on either side; an entry is null where there is none
	 */
	IEgressOccupiable[] getConnectedComps();

	/**
	 * @return true if the connector leads out of the model
	 */
	boolean isExit();

	UnitDouble getUDWidth();

	/**
	 * @return the walkable area that the connector adds to the given
	 *         component, or null
	 */
	EgressRoom getExtraGeom(IEgressOccupiable occ);
}
