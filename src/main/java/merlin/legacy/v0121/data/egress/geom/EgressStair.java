/*
 * Legacy stair that converts like EgressCorridor but adds rise and run; it declares its own
 * readResolve because the corridor's is private, and reuses convertParams for doors, tags, speed
 * modifier and direction.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.ObjectStreamException;

import thunderheadeng.units.UnitDouble;

public class EgressStair extends EgressCorridor {
    static final long serialVersionUID = 1L;

    private UnitDouble d_rise;
    private UnitDouble d_run;

    private Object readResolve() throws ObjectStreamException {

        merlin.data.egress.geom.EgressStair s2 = new merlin.data.egress.geom.EgressStair(
                getName(),
                d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge,
                d_tloc, d_width, d_rise, d_run, getBoundary());

        this.convertParams(s2);

        return s2;
    }
    
}
