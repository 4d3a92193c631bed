/*
 * Models a connector as fully open, fully closed, or passable in one direction given by a vector,
 * and converts it to and from EgressDoorDir. The static helpers carry that conversion over
 * variants: a ConstVariant is converted once, and a DiscreteVariant has its initial value and each
 * timed entry converted while the entry times stay the same.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Vector2d;

import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

public class EgressConnectorState implements Serializable {
	static final long serialVersionUID = 1L;
	public static EgressConnectorState CONNECTOR_OPEN = new EgressConnectorState(true, false, null);
	public static EgressConnectorState CONNECTOR_CLOSED = new EgressConnectorState(false, true, null);
	public final boolean open;
	public final boolean closed;
	public final Vector2d openDir;

	public EgressConnectorState(boolean open, boolean closed, Vector2d openDir) {
		this.open = open;
		this.closed = closed;
		this.openDir = openDir;
		// With assertions on, a state given a direction must be neither open nor closed, and a
		// state without one must be exactly one of them; for example (false, false, null) or
		// (true, true, null) fails.
		assert (openDir != null ? !open && !closed : open ^ closed);
	}

	public EgressDoorDir toDoorDir() {
		if (open)
			return EgressDoorDir.ALL;
		if (closed)
			return EgressDoorDir.NONE;
		assert (openDir != null);
		// A directional state is turned into a door direction by EgressDoorDir.toDir, which
		// normalizes the vector and picks the first axis whose component reaches 0.5.
		return EgressDoorDir.toDir(openDir);
	}

	public static IVariant<EgressDoorDir> getDoorDirStateVariant(IVariant<EgressConnectorState> cStateVar) {
		// Only ConstVariant and DiscreteVariant are handled; any other variant trips the
		// assertion, or returns null when assertions are off.
		if (cStateVar instanceof ConstVariant) {
			return new ConstVariant<EgressDoorDir>(
					((EgressConnectorState) ((ConstVariant<?>) cStateVar).value).toDoorDir());
		} else if (cStateVar instanceof DiscreteVariant) {
			DiscreteVariant<EgressConnectorState> var = (DiscreteVariant<EgressConnectorState>) cStateVar;
			EgressDoorDir init = var.initVal.toDoorDir();
			@SuppressWarnings("unchecked")
			DiscreteVariant.Entry<EgressDoorDir>[] entries = new DiscreteVariant.Entry[var.entries.length];
			for (int i = 0; i < var.entries.length; i++) {
				entries[i] = new DiscreteVariant.Entry<EgressDoorDir>(var.entries[i].t,
						var.entries[i].val.toDoorDir());
			}
			return VariantUtil.newVariant(init, entries);
		} else {
			assert (false);
		}
		return null;
	}

	public static IVariant<EgressConnectorState> getConnectorStateVariant(IVariant<EgressDoorDir> doorDirVar,
			final Function<EgressDoorDir, Vector2d> connectorOpenDirFromDoorDir) {
		// ALL and NONE map to the shared constants, so no new object is made for them; the other
		// directions get a fresh state whose vector comes from the caller's function.
		Function<EgressDoorDir, EgressConnectorState> toState = dir -> {
			switch (dir)
			{
			case ALL:
				return CONNECTOR_OPEN;
			case NONE:
				return CONNECTOR_CLOSED;
			default:
				return new EgressConnectorState(false, false, connectorOpenDirFromDoorDir.apply(dir));
			}
		};

		if (doorDirVar instanceof ConstVariant) {
			return new ConstVariant<EgressConnectorState>(
					toState.apply((EgressDoorDir) ((ConstVariant<?>) doorDirVar).value));
		} else if (doorDirVar instanceof DiscreteVariant) {
			DiscreteVariant<EgressDoorDir> var = (DiscreteVariant<EgressDoorDir>) doorDirVar;
			EgressConnectorState init = toState.apply(var.initVal);
			@SuppressWarnings("unchecked")
			DiscreteVariant.Entry<EgressConnectorState>[] entries = new DiscreteVariant.Entry[var.entries.length];
			for (int i = 0; i < var.entries.length; i++) {
				entries[i] = new DiscreteVariant.Entry<EgressConnectorState>(var.entries[i].t,
						toState.apply(var.entries[i].val));
			}
			return VariantUtil.newVariant(init, entries);
		} else {
			assert (false);
		}
		return null;
	}
}
