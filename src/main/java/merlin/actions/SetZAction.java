/*
 * Moves selected geometry vertically, and can flatten it, through a modeless dialog whose target
 * height can also be picked in the model view. run reads the combined bounds under a read lock to
 * seed the dialog and then starts point picking. On OK, an op applies the dialog's settings in one
 * undo step under a write lock and stops picking. setZ turns the settings into z translations,
 * optionally combined with a z scale that flattens the geometry, and returns how many objects
 * could not be flattened.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class SetZAction extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set Z..."));

	/**
	 * Holds the settings from the last OK, which become the dialog's starting values on the next
	 * run; it is null until then.
	 */
	private IPropertySet d_lastProps = null;

	public SetZAction() {
		SelectionObserver.add(this, IMerlinGeomSrc.class);
		update(null);
	}

	@Override
	public void update(final Events events) {
		final MerlinData data = MerlinApp.getApp().getData();
		final Set<IMerlinObj> validObjs = TransformAction.getValidObjs(data);
		setEnabled(!validObjs.isEmpty());
	}

	@Override
	public void run(final MerlinApp mainApp, final MerlinData data) {
		final ModelView view = mainApp.getModelView();
		final double minZ;
		final double maxZ;
		boolean multi = false;

		data.beginRead();
		final Set<IMerlinObj> objs;
		try {
			objs = TransformAction.getValidObjs(data);
			final AABox total = new AABox();
			for (final IMerlinGeomSrc geomSrc : TransformAction.getGeom(objs)) {
				final AABox tmp = geomSrc.getGeom().getBoundingBox(new AABox());
				// multi turns true once any object's own min and max z differ; flat objects alone
				// leave it false.
				multi = multi || tmp.getMinZ() != tmp.getMaxZ();
				total.add(tmp);
			}
			// When no geometry contributed to the box, both heights fall back to 0.
			minZ = total.isValid() ? total.getMinZ() : 0.0;
			maxZ = total.isValid() ? total.getMaxZ() : 0.0;
		} finally {
			data.endRead();
		}

		final SetZDialog dlg = new SetZDialog(mainApp.getMainFrame(), new UnitDouble(minZ, Geometry.LENGTH_UNIT), new UnitDouble(maxZ,
			Geometry.LENGTH_UNIT), multi);
		final ZPickListener pickController = new ZPickListener() {

			final Set<UnitDouble> pickedHeights = new HashSet<>();

			@Override
			public void pointPicked(final IMerlinGeomSrc src, final UnitPoint3D pick) {
				// A picked point switches the dialog to an absolute move at the pick's z, and the
				// save/load round trip keeps the dialog's other settings.
				final IPropertySet props = dlg.save();
				props.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
				props.set(SetZDialog.PROP_MOVE_TO_LOCATION, pick.zu());
				dlg.load(props);
			}

			@Override
			public void stopPicking() {}
		};
		final IPropertySet initialProps;
		if (d_lastProps != null) {
			initialProps = d_lastProps;
		} else {
			initialProps = new PropertySet();
			initialProps.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
			initialProps.set(SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble(minZ, Geometry.LENGTH_UNIT));
		}
		dlg.load(initialProps);
		dlg.addDlgListener(new AbstractDlgListener() {
			@Override
			public void okPressed() {
				// The change runs as its own op through UIHook.run and acts on objs, the set
				// obtained when run opened the dialog.
				UIHook.run(null, "SetZAction", new AMerlinOp() {
					@Override
					public void run(final MerlinApp opApp, final MerlinData opData) {
						opData.beginWrite();
						try {
							Undo.begin(Intl.intl("Set Z"));
							// Storing the settings here makes the next Set Z open with the same
							// values.
							d_lastProps = dlg.save();
							final ArrayList<EgressRoom> flatten = new ArrayList<>();
							final int unflat = setZ(opApp, opData, objs, d_lastProps, flatten::add);
							// setZ reports the rooms it moved through flatten::add, and they are
							// cleaned up together after all transforms, still inside the undo
							// step.
							EgressRoom.cleanup(opData, flatten);
							Undo.end(opData);
							// The warning is queued through uiLater instead of being shown
							// directly inside the write section.
							if (unflat != 0) {
								opData.uiLater(() -> JOptionPane.showMessageDialog(opApp.getMainFrame(),
									String.format(Intl.intl("%d objects could not be flattened."), unflat),
									Intl.intl("Unflattened Objects"), JOptionPane.WARNING_MESSAGE));
							}
						} finally {
							opData.endWrite();
						}
					}
				}, 0);
				view.stopChoosingPoints();
			}

			@Override
			public void cancelPressed() {
				view.stopChoosingPoints();
			}

			@Override
			public void closePressed() {
				view.stopChoosingPoints();
			}
		});
		dlg.doModeless();
		// Picking starts once the dialog is up, and the OK, cancel and close handlers each stop
		// it.
		data.ui(() -> {
			view.startChoosingPoints(pickController);
		});
	}

	private interface TriFunction<U, V, W, R> {

		R accept(U u, V v, W w);
	}

	private static int setZ(final MerlinApp mainApp, final MerlinData data, final Collection<? extends IMerlinObj> objs,
		final IPropertySet props, final Consumer<? super EgressRoom> roomAdder) {
		final boolean flatten = props.get(SetZDialog.PROP_FLATTEN);
		// Keys are pairs of (height, near-flat flag); cacheFn combines a translation to that
		// height with a z scale of 0, or 1e-9 when the flag is true, and each transform is built
		// once per key. For example, the key (3.0, true) gives a translation of 3.0 and a scale of
		// 1e-9.
		Map<Pair<Double, Boolean>, TransformInfo> cache = new HashMap<>();
		Function<Pair<Double, Boolean>, TransformInfo> cacheFn = (final Pair<Double, Boolean> p) -> {
			final double zu = p.v1;
			final double scaleZ = p.v2 == Boolean.TRUE ? 1e-9 : 0.0;
			return TransformUtil.translate(0, 0, zu).concatenate(new ScaleXform(1.0, 1.0, scaleZ)).getInfo();
		};
		// array so the MOVE_TO_MULTIPLE lambda can update the count
		final int[] unflatCount = { 0 };
		switch ((SetZDialog.MoveOption) props.get(SetZDialog.PROP_MOVE_OPTION)) {
		case MOVE_REL: {
			// In a relative move, without flattening, the offset dz is applied to all objects in
			// one transform.
			final double dz = props.<UnitDouble> get(SetZDialog.PROP_OFFSET_LOCATION).get(Geometry.LENGTH_UNIT);
			final TransformInfo info = TransformUtil.translate(0, 0, dz).getInfo();
			if (!flatten) {
				TransformAction.transform(mainApp, data, roomAdder, objs, 0, info);
			} else {
				for (final IMerlinGeomSrc src : new ArrayList<>(TransformAction.getGeom(objs))) {
					final IDOF dof = src.getGeom().getDOF();
					final double minZ = src.getBounds().getMinZ();
					TransformInfo flatInfo = cache.computeIfAbsent(new Pair<>(minZ, false), cacheFn);
					// Flattening first tries an exact flat scale at the object's own min z and
					// then the near-flat one; if the object's DOF accepts neither, the object is
					// only moved and is counted as unflattened.
					if (!flatInfo.isAccepted(dof)) {
						flatInfo = cache.computeIfAbsent(new Pair<>(minZ, true), cacheFn);
						if (!flatInfo.isAccepted(dof)) {
							flatInfo = TransformUtil.IDENTITY_INFO;
							unflatCount[0]++;
						}
					}
					// The offset and the chosen flattening transform are combined, so each object
					// gets a single transform.
					final TransformInfo combined = info.concatenate(flatInfo.xform);
					TransformAction.transform(mainApp, data, roomAdder, Collections.singleton((IMerlinObj) src), 0, combined);
				}
			}
		}
			break;
		case MOVE_ABS: {
			final double moveZ = props.<UnitDouble> get(SetZDialog.PROP_MOVE_TO_LOCATION).get(Geometry.LENGTH_UNIT);
			final Collection<IMerlinGeomSrc> unflattenedSrc;
			final List<IMerlinGeomSrc> geomSrcs = new ArrayList<>(TransformAction.getGeom(objs));
			// Without flattening, every object goes through the per-object loop below, which moves
			// its min z to moveZ; for example, min z 2.5 with moveZ 4.0 gives dz 1.5.
			if (!flatten) {
				unflattenedSrc = geomSrcs;
			} else {
				final TransformInfo flatInfo = cache.computeIfAbsent(new Pair<>(moveZ, false), cacheFn);
				final TransformInfo avoidFloorInfo = cache.computeIfAbsent(new Pair<>(moveZ, true), cacheFn);
				final List<IMerlinGeomSrc> flatSrcs = new ArrayList<>();
				final List<IMerlinGeomSrc> avoidFloorSrcs = new ArrayList<>();
				unflattenedSrc = new ArrayList<>();
				for (final IMerlinGeomSrc src : geomSrcs) {
					final IDOF dof = src.getGeom().getDOF();
					// Objects whose DOF accepts a flattening transform move straight to moveZ with
					// the cached transform; only those that accept neither fall through to the
					// plain translate.
					if (flatInfo.isAccepted(dof)) {
						flatSrcs.add(src);
					} else if (avoidFloorInfo.isAccepted(dof)) {
						avoidFloorSrcs.add(src);
					} else {
						unflatCount[0]++;
						unflattenedSrc.add(src);
					}
				}
				TransformAction.transform(mainApp, data, roomAdder, theUtil.filter(flatSrcs, IMerlinObj.class), 0, flatInfo);
				TransformAction.transform(mainApp, data, roomAdder, theUtil.filter(avoidFloorSrcs, IMerlinObj.class), 0, avoidFloorInfo);
			}
			for (final IMerlinGeomSrc src : unflattenedSrc) {
				final double startZ = src.getBounds().getMinZ();
				final double dz = moveZ - startZ;
				final TransformInfo info = TransformUtil.translate(0, 0, dz).getInfo();
				TransformAction.transform(mainApp, data, roomAdder, Collections.singleton((IMerlinObj) src), 0, info);
			}
		}
			break;
		case MOVE_TO_MULTIPLE: {
			final double lowestOffset = props.<UnitDouble> get(SetZDialog.PROP_MULTIPLE_OFFSET).get(Geometry.LENGTH_UNIT);
			final double multiple = props.<UnitDouble> get(SetZDialog.PROP_MULTIPLE_SCALE).get(Geometry.LENGTH_UNIT);
			final Function<IMerlinGeomSrc, TransformInfo> fn = (final IMerlinGeomSrc src) -> {
				final double startZ = src.getBounds().getMinZ();
				// Rounds min z to the nearest level of the form offset + k*multiple. With offset
				// 0.5, multiple 3.0 and min z 4.2, (4.2-0.5)/3.0 ≈ 1.23 rounds to 1, which gives
				// 3.5.
				final double roundedZ = lowestOffset + Math.round((startZ - lowestOffset) / multiple) * multiple;
				if (flatten) {
					final IDOF dof = src.getGeom().getDOF();
					final TransformInfo flatInfo = cache.computeIfAbsent(new Pair<>(roundedZ, false), cacheFn);
					if (flatInfo.isAccepted(dof)) {
						return flatInfo;
					}
					final TransformInfo avoidInfo = cache.computeIfAbsent(new Pair<>(roundedZ, true), cacheFn);
					if (avoidInfo.isAccepted(dof)) {
						return avoidInfo;
					}
					unflatCount[0]++;
				}
				// Reached when flattening is off or no flattening transform is accepted; the
				// object is only translated so that its min z lands on roundedZ.
				return TransformUtil.translate(0, 0, roundedZ - startZ).getInfo();
			};
			for (final IMerlinGeomSrc src : new ArrayList<>(TransformAction.getGeom(objs))) {
				final TransformInfo info = fn.apply(src);
				if (info.isIdentity()) {
					continue; //already at the proper location
				}
				TransformAction.transform(mainApp, data, roomAdder, Collections.singleton((IMerlinObj) src), 0, info);
			}
		}
			break;
		default:
			break;
		}
		// The count is nonzero only when flattening was requested, because every increment sits in
		// a flatten branch.
		return unflatCount[0];
	}
}
