package merlin.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

/**
 * Represents a Generic AStar node implemented immutably with a factory static method and a comparator. The factory
 * method and comparator will share the generic type, so the graph nodes of type NodeT cannot be known in this class.
 * This determination depends on the client creating the class through the getPath factory method, which is the only
 * method that provides a source graph node.
 */
public class AStar {
	
	/**
	 * One immutable search step. f is g plus the heuristic, and following parent leads back to the
	 * origin.
	 */
	public static class ANode<NodeT> implements Comparable<ANode<NodeT>> {
		public final double f;
		public final double g;
		public final NodeT node;
		public final ANode<NodeT> parent;
		
		public ANode (final ANode<NodeT> parent, final NodeT node, final double g, final double h) {
			this.parent = parent;
			this.node = node;
			this.g = g;
			f = g + h;
		}
		
		/**
		 * Counts this node and every ancestor, so the origin alone gives 1 and its direct
		 * successor gives 2. Each call walks the whole chain.
		 */
		public int getPathCount () {
			int count = 1;
			for (ANode<NodeT> parent = this.parent; parent != null; parent = parent.parent) {
				count++;
			}
			return count;
		}
		
		@Override
		public int compareTo (final ANode<NodeT> o) {
			int compare = Double.compare(f, o.f);
			// When f values tie, the shorter path comes first. Equal nodes compare as 0, keeping
			// the ordering in step with equals.
			if (compare == 0) {
				if (equals(o)) {
					return 0;
				}
				compare = getPathCount() - o.getPathCount();
				return Integer.signum(compare);
			}
			return compare;
		}
		
		@Override
		public boolean equals (final Object obj) {
			if (obj == this) {
				return true;
			}
			if ( !(obj instanceof ANode)) {
				return false;
			}
			final ANode other = (ANode) obj;
			// The parent is compared through its own equals, so two nodes are equal only if their
			// whole chains match.
			return g == other.g && f == other.f && Objects.equals(node, other.node) && Objects.equals(parent, other.parent);
		}
	}
	
	public static interface IAStarResult {}
	
	/**
	 * While the "type" system is not a class-heiarchy type system there is validation of type. This is a bitset with
	 * various types of errors. All zeros is unspecified failure.
	 */
	public static class AStarFailure implements IAStarResult {
		/**
		 * Flags combine by OR. BOUNDARY is bit 0 and EDGE_FILTERED is bit 2 (value 4).
		 */
		public static final int BOUNDARY = 1, EDGE_FILTERED = 1<<2;
		public final int types;
		
		public AStarFailure (final int b) {
			types = b;
		}
		
		/**
		 * True only when every bit of f is set in types, so test(0) is always true.
		 */
		public boolean test (final int f) {
			return (types & f) == f;
		}
		
		public boolean testBoundary () {
			return test(BOUNDARY);
		}
		
		public boolean testEdgeFiltered () {
			return test(EDGE_FILTERED);
		}
	}
	
	public static class AStarSuccess implements IAStarResult {
		public final ANode<?> node;
		
		public AStarSuccess (final ANode<?> node) {
			this.node = node;
		}
	}
	
	/**
	 * @param   <NodeT>
	 * @param n0 the origin (first) node on the path
	 * @param successors interface to the graph's edges
	 * @param heuristic estimated remaining cost of a node
	 * @param cost cost of the step from a node to its successor
	 * @param goal tests whether a node ends the search
	 * @return an {@link AStarSuccess} holding the goal node, or an {@link AStarFailure}
	 */
	public static <NodeT> IAStarResult getPath (final NodeT n0,
	        final Function<NodeT, ? extends Collection<? extends NodeT>> successors, final ToDoubleFunction<NodeT> heuristic,
	        final ToDoubleBiFunction<NodeT, NodeT> cost, final Predicate<NodeT> goal) {
		final double h0 = heuristic.applyAsDouble(n0);
		final PriorityQueue<ANode<NodeT>> queue = new PriorityQueue<>();
		final Set<NodeT> seen = new HashSet<>();
		int types = 0;
		ANode<NodeT> b = null;
		ANode<NodeT> n1 = new ANode<>(null, n0, 0, h0);
		queue.add(n1);
		// The origin is marked seen before the loop so no successor can lead back to it. That is
		// why the parent check below lets it through once.
		seen.add(n1.node);
		searchLoop:
		while ( !queue.isEmpty()) {
			n1 = queue.remove();
			final NodeT node = n1.node;
			// A node is marked seen when it is removed, not when it is queued, so it can sit in
			// the queue several times. Only the first copy removed, with the lowest f, is
			// expanded.
			if (n1.parent != null && !seen.add(node)) {
				continue;
			}
			// The goal is tested on removal rather than on queuing, so a cheaper route queued
			// later can still be returned first.
			if (goal.test(node)) {
				b = n1;
				break searchLoop;
			}
			for (final NodeT n2 : successors.apply(node)) {
				if (seen.contains(n2)) {
					continue;
				}
				final double h2 = heuristic.applyAsDouble(n2);
				// g adds up step costs along the chain. For example, a parent g of 3.0 and a step
				// cost of 2.0 give 5.0, and f is then 5.0 plus h2.
				final double g2 = n1.g + cost.applyAsDouble(node, n2);
				queue.add(new ANode(n1, n2, g2, h2));
			}
		}
		// The success holds the goal node, and the path is read back through parent. An exhausted
		// queue gives a failure.
		if (b != null) return new AStarSuccess(b);
		return new AStarFailure(types);
	}
}
