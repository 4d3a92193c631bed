/*
 * Sets and reads one property across many composite elements, with undo support. setProperty
 * builds a DefProp, which records an undo restore for the elements that locally define the
 * property and then sets the value on each given object. flattenToLocallyDefined finds those
 * elements by descending into ICompElement children whenever an element's getPropTypes(1) lacks
 * the property. DefProp.get merges the objects' values into a single value, NON_UNIFORM, or
 * NOT_SUPPORTED.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.theUtil;

public class CompElementActions {
  /**
   * Bulk "set property" convenience method to make undoable changes for multiple ICompElements atomically.
   */
  public static void setProperty(Object prop, Collection<? extends ICompElement> objs, Object value) {
    // The MerlinData is taken from the collection itself rather than passed in.
    MerlinData md = Composite.getDomain(objs);
    DefProp<ICompElement, Object> p = new DefProp<>(prop);
    p.set(md, objs, value);
  }
  public static List<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs) {
    List<ICompElement> result = new ArrayList<>();
    flattenToLocallyDefined(prop, objs, result);
    return result;
  }

  /**
   * Works depth-first: an element that defines prop locally is added, and its children are not
   * searched. An element that does not define it and has no ICompElement children adds nothing.
   */
  private static void flattenToLocallyDefined(Object prop,
      Collection<? extends ICompElement> objs, List<ICompElement> result) {
    for(ICompElement ce : objs) {
      if(ce.getPropTypes(1).contains(prop)) {
        result.add(ce);
      }
      else {
        flattenToLocallyDefined(prop, theUtil.filter(ce.getChildren(), ICompElement.class), result);
      }
    }
  }

  public static class DefProp<ObjT extends ICompElement, PropT> implements IObjectProp<ObjT, PropT> {
    private final Object d_prop;

    public DefProp(Object prop) {
      d_prop = prop;
    }
    public Object getProp() {
      return d_prop;
    }
    protected void saveState(MerlinData md, Object prop, Collection<? extends ObjT> objs, PropT value) {
      // The restore entry covers the flattened locally-defining elements, not the objects passed
      // in.
      Undo.insertUndoEntry_propRestore(md, flattenToLocallyDefined(d_prop, objs), d_prop);
    }
    protected void set(MerlinData md, Object prop, ObjT obj, PropT value) {
      obj.setProperty(d_prop, value);
    }
    protected Object get(MerlinData md, Object prop, ObjT obj) {
      return obj.getProperty(d_prop);
    }
    protected boolean equal(MerlinData md, PropT a, PropT b) {
      return theUtil.equal(a, b);
    }

    /**
     * Convenience method to make undoable changes for multiple ICompElements to the same property atomically.
     */
    @Override
    public void set(MerlinData md, Collection<? extends ObjT> objs, PropT value) {
      // State is saved before any set call, so the undo entry holds the old values.
      saveState(md, d_prop, objs, value);
      for(ICompElement o : objs)
        set(md, d_prop, (ObjT) o, value);
    }

    @Override
    public Object get(MerlinData md, Collection<? extends ObjT> objs) {
      final Iterator<? extends ObjT> it = objs.iterator();
      // An empty collection returns NOT_SUPPORTED.
      if(!it.hasNext()) return ICompElement.NOT_SUPPORTED;
      PropT result = (PropT) ICompElement.NOT_SUPPORTED;
      while(it.hasNext()) {
        ObjT item = it.next();
        PropT newVal = (PropT) get(md, d_prop, item);
        // The sentinels are compared by identity and real values with equal. For example, values
        // NOT_SUPPORTED, 5, 5 yield 5; values 5, 7 return NON_UNIFORM at the 7; all NOT_SUPPORTED
        // yields NOT_SUPPORTED.
        if(newVal == ICompElement.NON_UNIFORM) {
          return ICompElement.NON_UNIFORM;
        }
        else if(newVal == ICompElement.NOT_SUPPORTED) {
          // object doesn't have this property.
        }
        else if(result == ICompElement.NOT_SUPPORTED) {
          result = newVal;
        }
        else if(!equal(md, result, newVal)) {
          return ICompElement.NON_UNIFORM;
        }
      } // while
      return result;
    }
  }

  public static interface IObjectProp<ObjT, PropT> {
    public void set(MerlinData md, Collection<? extends ObjT> objs, PropT value);
    public Object get(MerlinData domain, Collection<? extends ObjT> objs);
  }
}
