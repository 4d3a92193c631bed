// Stand-in for Thunderhead Engineering's thunderheadeng.units library (not available): supplies the unit to show a value in.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public interface IUnitSrc {
	Unit<?> getUnit();
}
