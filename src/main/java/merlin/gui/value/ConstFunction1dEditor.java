/*
 * Edits a constant function with one value field whose unit type comes from the property's y axis.
 * loadValue copies the function's val into the field, and saveValue wraps the field's current
 * value in a new ConstFunction1d.
 */
package merlin.gui.value;

import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;

/**
 * Edits a function that has one value everywhere: a field for the value.
 */
public class ConstFunction1dEditor extends AValEditor<ConstFunction1d>
{
    private final MerlinUDF d_fld;

    public ConstFunction1dEditor(Function1dProp prop)
    {
        super(ConstFunction1d.class);
        d_fld = registerEd(new MerlinUDF(prop.y.unitType));
        d_fld.setColumns(8);
        GridBagHelper h = new GridBagHelper(this, false);
        h.addRow(d_fld);
        h.finalizeRows();
        // The field starts at zero in the y unit type, and clearing the modified flag afterwards
        // keeps this start value from counting as an edit.
        setValue(new ConstFunction1d(SIUS.newud(0.0, prop.y.unitType)));
        setModified(false);
    }

    @Override
    public void add(GridBagHelper helper)
    {
        helper.add(d_fld, 1.0);
    }

    @Override
    protected void loadValue(ConstFunction1d value)
    {
        // A null value leaves the field showing its previous entry.
        if (value != null)
            d_fld.setValue(value.val);
    }

    @Override
    protected ConstFunction1d saveValue()
    {
        return new ConstFunction1d(d_fld.getValue());
    }
}
