/*
 * Carries a simulation warning with a severity level, two text strings and the model objects
 * involved; both strings go to the Warning superclass and stay public, and getWarningInfo adds a
 * query that joins the objects' names.
 */
package merlin.data.egress;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import merlin.data.IMerlinObj;
import merlin.data.INamed;

import thunderheadeng.util.Warning;

/**
 * Represents an agent simulation warning.</p>
 * 
 */
public class SimError extends Warning {

    /**
     * Each grade carries an integer severity: CRITICAL is 10, MODERATE is 5.
     */
    public enum Level implements Comparable<Level> {
        MODERATE(5), CRITICAL(10);

        public final int severity;

        private Level(int severity) {
            this.severity = severity;
        }
    }

    public final Level level;
    public final String cause, fix;
    public final Collection<? extends IMerlinObj> causeObjs;

    /** List of objects that relate to the warning, formatted into a String. */
    public static final int WARNINGINFO_OBJS = 2;

    /**
     * Arrays.asList wraps the varargs array as a fixed-size list backed by that array.
     */
    public SimError(final Level level, final String cause, final String fix, final IMerlinObj... causeObjs) {
        this(level, cause, fix, Arrays.asList(causeObjs));
    }

    public SimError(final Level level, final String cause, final String fix, final Collection<? extends IMerlinObj> causeObjs) {
        super(cause, fix);
        this.level = level;
        this.cause = cause;
        this.fix = fix;
        this.causeObjs = causeObjs;
    }

    @Override
    public Comparable<?> getWarningInfo(final int infoType) {
        switch (infoType) {
        // Objects that are not INamed add an empty entry, so a named "Door 1" followed by an
        // unnamed object gives "Door 1; ".
        case WARNINGINFO_OBJS:
            return String.join("; ", causeObjs.stream().
                    map(obj -> obj instanceof INamed ? ((INamed) obj).getName() : "").
                    collect(Collectors.toList()));
        }
        return super.getWarningInfo(infoType);
    }
}
