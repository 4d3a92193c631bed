package merlin.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp.PredefFunction;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.value.MultiValEditor.Entry;
import merlin.gui.value.PopupValEditor.Mode;
import merlin.unitsystem.SIUS;
import merlin.util.BitOptions;

/**
 * A factory class to create IValEditor instances for IFunction1d.  This allows users to edit a predefined function, 
 * a constant function (enter a scalar value), or a general piecewise linear function (given
 * as a discrete series of points on a graph).  This editor also allows functions to be set as nullable, in which the user
 * can explicitly indicate that they have not selected a function a-priori.
 */
public class Function1dEditorFactory {

    /**
     * Flag to enable constant-valued function editing mode.
     */
    public static final int TYPE_CONSTANT = 0x01;
    
    /**
     * Flag to enable varying function editing mode.
     */
    public static final int TYPE_VARYING = 0x02;
    
    /**
     * Flag to enable predefined function editing mode.
     */
    public static final int TYPE_PREDEF = 0x04;
    
    /**
     * Flag to enable predefined, constant and varying function editing modes.
     */
    public static final int ALL_TYPES = 0x07;
    
    /**
     * Create a new IValEditor for IFunction1d.  For this editor, a user must enter a valid IFunction1d (i.e. not null).
     * 
     * @param prop the property that defines the domain and range of the function.
     * @param inline if true, only enter functions inline (not via popups) 
     * @param def if no function has been set, the default function to use during editing.
     * @param editType bit flags that describe function editing types (from which to choose).
     * @return new non-nullable editor
     */  
    public static IValEditor<IFunction1d> nonNullable(final Function1dProp prop, final boolean inline, final Supplier<IFunction1d> def, final int editType) {
        return new MultiValEditor<>(IFunction1d.class, getEntries(prop, inline, def, editType), false);
    }
    
    /**
     * Create a new IValEditor for IFunction1d.  For this editor, a user may either enter a valid IFunction1d or leave
     * it null.
     * 
     * @param prop the property that defines the domain and range of the function.
     * @param inline if true, only enter functions inline (not via popups)
     * @param noneShortDesc the short description to use when the function is null.
     * @param noneLongDesc the long description to use when the function is null (a tooltip).
     * @param def if no function has been set, the default function to use during editing.
     * @param editType bit flags that describe function editing types (from which to choose).
     * @return new nullable editor
     */    
    public static IValEditor<IFunction1d> nullable(final Function1dProp prop, final boolean inline, final String noneShortDesc, final String noneLongDesc, final Supplier<IFunction1d> def, final int editType) {
        
        final List<Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
        
        // Add the "none" entry to model
        final FixedValEditor<IFunction1d> ed = new FixedValEditor<>(IFunction1d.class, null);
        // The "none" choice matches only a null function, always saves, and always yields null.
        entries.add(new Entry<>(noneShortDesc, noneLongDesc, ed, ft -> ft == null, () -> true, ft -> null));
        
        // Create the full set of entries
        entries.addAll(getEntries(prop, inline, def, editType));
        
        return new MultiValEditor<>(IFunction1d.class, entries, false);
    }

    /**
     * Choices are added in a fixed order: predefined, then constant, then table. An editType with
     * none of the three bits set gives an empty list.
     */
    public static List<Entry<IFunction1d, ? extends IFunction1d>> getEntries(final Function1dProp prop, final boolean inline, final Supplier<IFunction1d> def, final int editType) {
        final List<Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
        
        final BitOptions opts = new BitOptions(editType);
        if (opts.get(TYPE_PREDEF))
            getPredefEntries(prop, entries);
        if (opts.get(TYPE_CONSTANT))
            entries.add(getConstEntry(prop, def));
        if (opts.get(TYPE_VARYING))
            entries.add(getPiecewiseEntry(prop, !inline, def));
                
        return entries;
    }
    
    private static void getPredefEntries(Function1dProp prop, List<Entry<IFunction1d,? extends IFunction1d>> list) {
        for (PredefFunction predef : prop.predef) {                
            // Each predefined function is built with a null component. Building it once here gives
            // the fixed value; matching and conversion build it again on each call.
            final FixedValEditor<IFunction1d> ed = new FixedValEditor<>(IFunction1d.class, predef.func.apply(null));           
            list.add(new Entry<IFunction1d,IFunction1d>(predef.shortDesc, predef.longDesc, ed, ft->safeEquals(predef.func, ft), () -> true, ft->predef.func.apply(null)));                
        }
    }
    
    private static boolean safeEquals(final Function<Component,IFunction1d> f, final IFunction1d ft) {
        final IFunction1d f2 = f.apply(null);
        // A predefined function that yields null matches only a null function; otherwise equals
        // decides.
        return f2 == null ? ft == null : f2.equals(ft);                
    }
        
    private static Entry<IFunction1d, PiecewiseFunction1d> getPiecewiseEntry(final Function1dProp prop, final boolean usePopup, final Supplier<IFunction1d> def) {
        final IValEditor<PiecewiseFunction1d> inner;
        final BooleanSupplier save;
        if (usePopup) {
            final PopupValEditor<PiecewiseFunction1d> ed = new PopupValEditor<>(Mode.HTML,PiecewiseFunction1d.class,prop.desc, ()->new PiecewiseFunction1dEditor(prop), ft -> format(prop, ft));
            inner = ed;
            // With the popup, the save result is whatever editValue returns; inline editing always
            // reports true.
            save = ()->ed.editValue();
        } else {
            inner = new PiecewiseFunction1dEditor(prop);
            save = ()->true;
        }
        return new Entry<>(
                Intl.intl("From Table"), 
                "<html>" +String.format(Intl.intl("Enter <b>%1$s</b> as a function of <b>%2$s</b>."), prop.y.desc, prop.x.desc),
                inner, f -> f != null, save, f -> {
                    // A null function falls back to the default. A constant c becomes two points,
                    // (0, c) and (1, c), in the x unit type, which is a flat line. For example, 5
                    // gives (0, 5) and (1, 5).
                    if (f == null)
                        f = def.get();                    
                    if (f instanceof PiecewiseFunction1d)
                        return (PiecewiseFunction1d)f;
                    else if (f instanceof ConstFunction1d) {
                        final ConstFunction1d cf = (ConstFunction1d)f;
                        return PiecewiseFunction1d.newFunction(SIUS.newud(0,prop.x.unitType),cf.val,SIUS.newud(1,prop.x.unitType),cf.val);
                    } else
                        assert false;
                    return null;
        });        
    }
        
    private static Entry<IFunction1d, ConstFunction1d> getConstEntry(final Function1dProp prop, final Supplier<IFunction1d> def) {
        final ConstFunction1dEditor inner = new ConstFunction1dEditor(prop);
        return new Entry<IFunction1d,ConstFunction1d>(Intl.intl("Constant"), 
                "<html>"+String.format(Intl.intl("Enter <b>%s</b> as a constant value."), prop.y.desc), 
                inner, f -> f != null, ()->true, f -> {
                    if (f == null)
                        f = def.get();
                    if (f instanceof PiecewiseFunction1d) {
                        // If we have a piecewise function, set the val from the first row
                        final PiecewiseFunction1d pf = (PiecewiseFunction1d)f;
                        // Takes the y of the first point, so (0, 2), (10, 8) becomes the constant
                        // 2. This needs at least one point.
                        return new ConstFunction1d(pf.entries[0].y);
                    } else if (f instanceof ConstFunction1d)
                        return (ConstFunction1d)f;
                    else
                        assert false;                    
                    return null;
                });
    }
    
    public static String format(final Function1dProp prop, final IFunction1d f) {
        if (f == null)
            return Intl.intl("&lt;mixed&gt;");
        for (Function1dProp.PredefFunction predef : prop.predef) {            
            if (safeEquals(predef.func, f))
                return "&lt;"+predef.shortDesc+"&gt;";
        }
        return Intl.intl("&lt;edit&gt;");
    }
    
}
