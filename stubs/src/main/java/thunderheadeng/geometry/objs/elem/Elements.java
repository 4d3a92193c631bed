// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.elem library (not available): per-primitive element sources.
package thunderheadeng.geometry.objs.elem;

/** Shared element sources. */
public final class Elements {
	/** No elements at all. */
	public static final IElemSource NONE = new Shared(true);
	/** No texture coordinates. */
	public static final IElemSource NO_UV = new Shared(false);

	private Elements() {
	}

	/** A source without elements that stays the same instance when deserialized. */
	private static final class Shared implements IElemSource {
		private static final long serialVersionUID = 1L;

		private final boolean d_none;

		Shared(boolean none) {
			d_none = none;
		}

		@Override
		public Object getPrimSource(int i) {
			return null;
		}

		private Object readResolve() {
			return d_none ? NONE : NO_UV;
		}
	}
}
