// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): R-tree of values by bounding box.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree (Guttman, linear split) that stores values (by identity) with their bounding boxes and finds
 * those whose boxes pass an {@link ITest}. Removing entries condenses underfull nodes by reinserting their
 * entries, unless condensing is paused.
 */
public class RTree<T> {
	private final int d_min, d_max;
	private Node d_root = new Node(true);
	private final Map<T, Node> d_leafOf = new IdentityHashMap<>();
	private int d_pause = 0;

	private final class Node {
		final boolean leaf;
		final AABox box = new AABox();
		final List<AABox> boxes = new ArrayList<>();
		final List<Object> children = new ArrayList<>(); // Node or value
		Node parent;

		Node(boolean leaf) {
			this.leaf = leaf;
		}

		void add(AABox b, Object child) {
			boxes.add(b);
			children.add(child);
			box.add(b);
			if (child instanceof RTree.Node) ((Node) child).parent = this;
			else d_leafOf.put(value(child), this);
		}

		void recalc() {
			box.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
					Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
			for (AABox b : boxes) box.add(b);
		}
	}

	@SuppressWarnings("unchecked")
	private T value(Object o) {
		return (T) o;
	}

	public RTree(int minChildren, int maxChildren) {
		d_max = Math.max(maxChildren, 4);
		d_min = Math.max(1, Math.min(minChildren, d_max / 2));
	}

	/** Bounds of everything stored. */
	public AABox getBoundingBox() {
		return new AABox(d_root.box);
	}

	public void clear() {
		d_root = new Node(true);
		d_leafOf.clear();
	}

	public void pauseCondensing() {
		d_pause++;
	}

	public void resumeCondensing() {
		if (d_pause > 0) d_pause--;
	}

	public void insert(AABox box, T value) {
		if (d_leafOf.containsKey(value)) remove(value);
		insertLeaf(new AABox(box), value);
	}

	private void insertLeaf(AABox box, Object value) {
		Node n = d_root;
		while (!n.leaf) n = (Node) n.children.get(choose(n, box));
		n.add(box, value);
		for (Node p = n.parent; p != null; p = p.parent) p.box.add(box);
		updateParentBoxes(n);
		if (n.children.size() > d_max) split(n);
	}

	private void updateParentBoxes(Node n) {
		for (Node c = n, p = n.parent; p != null; c = p, p = p.parent) {
			p.boxes.set(p.children.indexOf(c), new AABox(c.box));
		}
	}

	private int choose(Node n, AABox box) {
		int best = 0;
		double bestGrow = Double.POSITIVE_INFINITY, bestVol = Double.POSITIVE_INFINITY;
		for (int i = 0; i < n.boxes.size(); i++) {
			AABox b = n.boxes.get(i);
			double vol = b.volume(1e-9);
			double grow = new AABox(b).add(box).volume(1e-9) - vol;
			if (grow < bestGrow || grow == bestGrow && vol < bestVol) {
				best = i;
				bestGrow = grow;
				bestVol = vol;
			}
		}
		return best;
	}

	/** Linear split along the axis of greatest separation. */
	private void split(Node n) {
		List<AABox> boxes = new ArrayList<>(n.boxes);
		List<Object> children = new ArrayList<>(n.children);
		double bestSep = -1;
		int lo = 0, hi = 1;
		for (int a = 0; a < 3; a++) {
			int iHighLow = 0, iLowHigh = 0;
			double minLo = Double.POSITIVE_INFINITY, maxHi = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < boxes.size(); i++) {
				double bl = lower(boxes.get(i), a), bh = upper(boxes.get(i), a);
				if (bl > lower(boxes.get(iHighLow), a)) iHighLow = i;
				if (bh < upper(boxes.get(iLowHigh), a)) iLowHigh = i;
				minLo = Math.min(minLo, bl);
				maxHi = Math.max(maxHi, bh);
			}
			double sep = (lower(boxes.get(iHighLow), a) - upper(boxes.get(iLowHigh), a)) / Math.max(maxHi - minLo, 1e-12);
			if (iHighLow != iLowHigh && sep > bestSep) {
				bestSep = sep;
				lo = iLowHigh;
				hi = iHighLow;
			}
		}
		Node a = new Node(n.leaf), b = new Node(n.leaf);
		a.add(boxes.get(lo), children.get(lo));
		b.add(boxes.get(hi), children.get(hi));
		for (int i = 0; i < boxes.size(); i++) {
			if (i == lo || i == hi) continue;
			int left = boxes.size() - i;
			if (a.children.size() + left <= d_min) a.add(boxes.get(i), children.get(i));
			else if (b.children.size() + left <= d_min) b.add(boxes.get(i), children.get(i));
			else {
				double ga = new AABox(a.box).add(boxes.get(i)).volume(1e-9) - a.box.volume(1e-9);
				double gb = new AABox(b.box).add(boxes.get(i)).volume(1e-9) - b.box.volume(1e-9);
				(ga < gb || ga == gb && a.children.size() <= b.children.size() ? a : b).add(boxes.get(i), children.get(i));
			}
		}
		Node parent = n.parent;
		if (parent == null) {
			d_root = new Node(false);
			d_root.add(new AABox(a.box), a);
			d_root.add(new AABox(b.box), b);
			return;
		}
		int idx = parent.children.indexOf(n);
		parent.boxes.remove(idx);
		parent.children.remove(idx);
		parent.add(new AABox(a.box), a);
		parent.add(new AABox(b.box), b);
		if (parent.children.size() > d_max) split(parent);
	}

	private static double lower(AABox b, int axis) {
		return axis == 0 ? b.getMinX() : axis == 1 ? b.getMinY() : b.getMinZ();
	}

	private static double upper(AABox b, int axis) {
		return axis == 0 ? b.getMaxX() : axis == 1 ? b.getMaxY() : b.getMaxZ();
	}

	/** Removes the value; returns false if it was not stored. */
	public boolean remove(T value) {
		Node n = d_leafOf.remove(value);
		if (n == null) return false;
		for (int i = 0; i < n.children.size(); i++) {
			if (n.children.get(i) == value) {
				n.children.remove(i);
				n.boxes.remove(i);
				break;
			}
		}
		condense(n);
		return true;
	}

	private void condense(Node n) {
		List<Object[]> orphans = new ArrayList<>();
		while (n.parent != null) {
			Node p = n.parent;
			if (n.children.isEmpty() || d_pause == 0 && n.children.size() < d_min) {
				int idx = p.children.indexOf(n);
				p.children.remove(idx);
				p.boxes.remove(idx);
				collect(n, orphans);
			} else {
				n.recalc();
				p.boxes.set(p.children.indexOf(n), new AABox(n.box));
			}
			n = p;
		}
		n.recalc();
		if (!d_root.leaf && d_root.children.size() == 1) {
			d_root = (Node) d_root.children.get(0);
			d_root.parent = null;
		} else if (!d_root.leaf && d_root.children.isEmpty()) {
			d_root = new Node(true);
		}
		for (Object[] o : orphans) insertLeaf((AABox) o[0], o[1]);
	}

	/** All values below the node, as (box, value) pairs. */
	private void collect(Node n, List<Object[]> dst) {
		for (int i = 0; i < n.children.size(); i++) {
			Object c = n.children.get(i);
			if (n.leaf) {
				d_leafOf.remove(value(c));
				dst.add(new Object[] { n.boxes.get(i), c });
			} else {
				collect((Node) c, dst);
			}
		}
	}

	/** Marks every value whose box is not outside the test, with its containment. */
	public void find(ITest<AABox> test, IResult<? super T> result) {
		find(d_root, test, result, false);
	}

	private void find(Node n, ITest<AABox> test, IResult<? super T> result, boolean allInside) {
		for (int i = 0; i < n.children.size(); i++) {
			Containment c = allInside ? Containment.INSIDE : test.test(n.boxes.get(i));
			if (c == Containment.OUTSIDE) continue;
			if (n.leaf) {
				result.mark(value(n.children.get(i)), c);
			} else {
				find((Node) n.children.get(i), test, result, c == Containment.INSIDE);
			}
		}
	}
}
