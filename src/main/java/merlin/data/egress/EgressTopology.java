/*
 * Keeps egress objects' connections up to date by queuing additions, changes and removals and
 * reconciling them in one batched update. The three identity sets are the shared pending state:
 * add, remove and changed move objects between them so that, for example, a pending addition that
 * is removed simply disappears. update severs the old links of queued objects and refreshes the
 * domain's spatial searches. It then finds overlapping objects of compatible types that still have
 * open spots, recomputes topology for each object in those pairs, and makes the resulting links
 * mutual.
 */
package merlin.data.egress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

public class EgressTopology {

    private final MerlinData d_domain;

    private Set<IEgressObj> d_adds;

    private Set<IEgressObj> d_changes;

    private Set<IEgressObj> d_removes;

    /**
     * Synchronized locks are reentrant, so this flag is what stops a nested update from the same
     * thread, started by a callback during update, from reprocessing the pending sets.
     */
    private boolean d_updateLock = false;

    public EgressTopology(MerlinData domain) {
        d_domain = domain;
        reset();
    }

    /**
     * Re-adding an object that is pending removal turns it into a change, because it stays in the
     * domain; otherwise it is queued as new.
     */
    public synchronized void add(IEgressObj obj) {
        if (!d_removes.remove(obj)) {
            d_adds.add(obj);
        } else {
            changed(obj);
        }
    }

    /**
     * Removing an object that is still pending addition just cancels it. Otherwise any pending
     * change is dropped and the removal is queued.
     */
    public synchronized void remove(IEgressObj obj) {
        if (!d_adds.remove(obj)) {
            d_changes.remove(obj);
            d_removes.add(obj);
        }
    }

    /**
     * Objects pending addition or removal are already fully handled by update, so a change to them
     * is not queued.
     */
    public synchronized void changed(IEgressObj obj) {
        if (!d_adds.contains(obj) && !d_removes.contains(obj)) {
            d_changes.add(obj);
        }
    }

    /**
     * Severs each link in both directions so the object starts from no connections before its
     * topology is recomputed.
     */
    private void markDirty(IEgressObj obj) {
        for (IEgressObj con : obj.getConnections()) {
            con.disconnectFrom(obj);
            obj.disconnectFrom(con);
        }
    }

    /**
     * True when type is, extends or implements any of the listed classes.
     */
    private static boolean isDescendent(Class<?> type, Class<?>[] classes) {
        for (Class<?> niceClass : classes) {
            if (niceClass.isAssignableFrom(type)) {
                return true;
            }
        }

        return false;
    }

    public boolean isDirty() {
        return !d_adds.isEmpty() || !d_changes.isEmpty() || !d_removes.isEmpty();
    }

    /**
     * The pending sets are copied to lists before iteration. Removed objects only have their
     * neighbours drop them, and are not searched for new links. Additions and changes are merged
     * into one identity set so an object in both is searched once. Searches are refreshed before
     * querying so bounds are current. reset is skipped if an exception occurs, so pending work
     * remains queued, while finally always resumes updates and releases the flag.
     */
    public synchronized void update() {
        if (d_updateLock || !isDirty())
            return;

        d_updateLock = true;
        d_domain.pauseUpdates();
        try {
            List<IEgressObj> adds = new ArrayList<>(d_adds);
            List<IEgressObj> changes = new ArrayList<>(d_changes);
            List<IEgressObj> removes = new ArrayList<>(d_removes);
            for (IEgressObj obj : adds) {
                markDirty(obj);
            }
            for (IEgressObj obj : changes) {
                markDirty(obj);
            }
            for (IEgressObj obj : removes) {
                for (IEgressObj con : obj.getConnections()) {
                    con.disconnectFrom(obj);
                }
            }

            Set<IEgressObj> endpts = new LinkedIdentityHashSet<>();
            endpts.addAll(adds);
            endpts.addAll(changes);

            if (!endpts.isEmpty()) {
                d_domain.updateSearches();
                makeConnections(findPotentialConns(endpts));
            }
            reset();
        } finally {
            d_domain.resumeUpdates();
            d_updateLock = false;
        }
    }

    /**
     * Identity-based sets, so membership is by reference and insertion order is kept.
     */
    private void reset() {
        d_adds = new LinkedIdentityHashSet<>();
        d_changes = new LinkedIdentityHashSet<>();
        d_removes = new LinkedIdentityHashSet<>();
    }

    private Set<PotentialConn> findPotentialConns(Set<IEgressObj> endpts) {
        Set<PotentialConn> ret = new LinkedHashSet<>();

        for (IEgressObj obj : endpts)
            findPotentialConns(obj, ret);

        return ret;
    }

    /**
     * Queries the geometry locator with obj's bounds at a 1e-6 tolerance. A hit becomes a pair
     * when it is not obj, is of a type obj can connect to, and still has an open spot for obj's
     * class. Agents are searched as well only when obj can connect to agents.
     */
    private void findPotentialConns(final IEgressObj obj,
        final Set<PotentialConn> potConns) {

        final AABox aabb = obj.getBounds();
        final Class<? extends IEgressObj>[] topoTypes = obj.getTopoTypes();
        AABoxTest test = new AABoxTest(aabb, 1e-6);

        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc elem, Containment cull) {
                if (elem != obj && isDescendent(elem.getClass(), topoTypes)) {
                    if (((IEgressObj) elem).hasOpenSpots(obj.getClass())) {
                        potConns.add(new PotentialConn(obj, (IEgressObj) elem));
                    }
                }
            }
        };

        d_domain.geomLocation.getLocator().find(
            test
            , result
            , 3);

        if (isDescendent(EgressAgent.class, topoTypes)) {
            d_domain.agentOverlapDetector.getLocator().find(
                test
                , result
                , 3);
        }
    }

    /**
     * Each object in any pair is updated once. When updateTopo reports a change, each non-null
     * connection it now lists is told to connect back, so links end up recorded on both sides.
     */
    private void makeConnections(Set<PotentialConn> potConns) {
        Set<IEgressObj> impKin = new LinkedIdentityHashSet<>(potConns.size() * 2);

        for (PotentialConn pair : potConns) {
            impKin.add(pair.obj1);
            impKin.add(pair.obj2);
        }
        for (IEgressObj kin : impKin) {
            if (kin.updateTopo()) {
                for (IEgressObj newKin : kin.getConnections()) {
                    if (newKin != null) {
                        newKin.connectTo(kin);
                    }
                }
            }
        }
    }

    /**
     * Unordered pair: the sum hash and either-order identity equality make (a, b) and (b, a) one
     * entry in the set.
     */
    private static final class PotentialConn {

        public final IEgressObj obj1;

        public final IEgressObj obj2;

        public PotentialConn(IEgressObj obj1, IEgressObj obj2) {
            this.obj1 = obj1;
            this.obj2 = obj2;
        }

        @Override
        public int hashCode() {
            return obj1.hashCode() + obj2.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PotentialConn)) {
                return false;
            }

            PotentialConn that = (PotentialConn) obj;
            return (this.obj1 == that.obj1 && this.obj2 == that.obj2)
                || (this.obj1 == that.obj2 && this.obj2 == that.obj1);
        }
    }
}
