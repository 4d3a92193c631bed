/*
 * Panel that edits an IVariant as an initial value plus a table of (time, value) rows. In discrete
 * mode, built from a non-empty map of values to display aliases, a combo box edits the initial
 * value and table cells hold AliasedVal wrappers. Otherwise the caller's formatted field edits the
 * initial value and cells hold raw values. load fills the editors from a variant and clears the
 * modified flag, save builds a variant from them, and validateData applies the field's filter to
 * every table value.
 */
package merlin.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class DefaultVarEditorPnl<ValType> extends guiPanel {

    /**
     * Wraps a table value so the cell shows its alias through toString. Equality compares only the
     * wrapped value, so two wrappers with different aliases for the same value are equal.
     */
    private static class AliasedVal<ValType> implements Serializable {
        
        public final ValType value;
        public final String alias;
        
        public AliasedVal(ValType value, String alias) {
            this.value = value;
            this.alias = alias;
        }

        @Override
        public String toString() {
            return alias;
        }
        
        @Override
        public boolean equals(Object other) {
            return other == this
                || other instanceof AliasedVal && theUtil.equal(((AliasedVal)other).value, value);
        }
        
    }
    
    /**
     * Allowed values mapped to display aliases. An empty map selects free-form mode, and a null
     * key lets save accept null values.
     */
    private final Map<ValType,String> d_discreteVals;
        
    private final guiFormattedFld<ValType> d_valFld;
    private final guiComboBox<ValType> d_discreteValCB;
                    
    private final guiTable d_table;
                
    protected DefaultVarEditorPnl(IUnitSrc u, Class<ValType> type, guiFormattedFld<ValType> valFld, Map<ValType,String> discreteVals) { 
        d_discreteVals = discreteVals;
        
        String cols[] = new String[]{Intl.intl("Time"), Intl.intl("Value")};
        // The value column holds AliasedVal wrappers in discrete mode and the raw value type
        // otherwise.
        Class<?> valCls = discreteVals.size() > 0 ? AliasedVal.class : type;
                
        final guiTableEditor tableEd = new guiTableEditor(guiTableUtil.fixedColumnTable(cols, new Class<?>[]{UnitDouble.class, valCls}),30);
        d_table = tableEd.getTable();
        d_table.setNullValuesAllowed(false);
        // Times in column 0 are edited in the unit supplied by u.
        d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(u.getUnit()));
                                
        if (discreteVals.size() > 0) {
            // Shows the alias for each combo item. Items missing from the map keep the default
            // text.
            final DefaultListCellRenderer renderer = new DefaultListCellRenderer() {                
                @Override
                public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {                    
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    final String alias = discreteVals.get(value);                    
                    if (alias != null)
                        this.setText(alias);
                    return this;                    
                }                
            };
            // The column options are alias wrappers built in the map's iteration order.
            d_table.setColumnOptions(1, toValues(discreteVals));
            d_discreteValCB = new guiComboBox<ValType>(discreteVals.keySet());
            d_discreteValCB.setRenderer(renderer);
            d_valFld = null;
        } else {
            // A field is required in free-form mode, but this is checked only when assertions are
            // enabled.
            assert valFld != null;
            d_discreteValCB = null;
            d_valFld = valFld;
            // For UnitDouble values, the table editor uses the unit from the field's format, which
            // the cast requires to be a UnitDoubleFormat.
            if (UnitDouble.class.isAssignableFrom(type)) {
                final UnitDoubleFormat fmt = (UnitDoubleFormat)d_valFld.getFormat();
                d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(fmt.getUnitType().getUnit()));
            }     
        }
        
        d_table.autoSizeColumns(500);
        d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
        // The viewport height is capped at 500 while the width follows the table: a preferred
        // height of 800 gives 500, and 300 stays 300.
        d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,Math.min(500,d_table.getPreferredSize().height)));

        final GridBagHelper ltb = new GridBagHelper(this);
        // Exactly one of the field and the combo box is non-null, chosen by the mode.
        final Component initVal = d_valFld != null ? d_valFld : d_discreteValCB;
        ltb.addRow(new Object[]{Intl.intl("Initial Value:"),initVal,0});
        ltb.addFilledRow(new TitleSeparator(Intl.intl("Timed Values")));
        ltb.addRow(new Object[]{tableEd,new double[]{1,1},new int[]{0,0}});
        ltb.finalizeRows();        
        
    }
    
    private List<AliasedVal<ValType>> toValues(final Map<ValType,String> map) {
        final List<AliasedVal<ValType>> ret = new ArrayList<AliasedVal<ValType>>(map.size());
        for (Map.Entry<ValType, String> e : map.entrySet())
            ret.add(new AliasedVal<ValType>(e.getKey(), e.getValue()));
        return ret;
    }
    
    /**
     * The class of ValType is taken from the runtime class of the first key, so that key must be
     * non-null.
     */
    public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc u, Map<ValType,String> discreteVals) {
        assert !discreteVals.isEmpty();
        Class<?> type = discreteVals.keySet().iterator().next().getClass();
        return new DefaultVarEditorPnl<ValType>(u,(Class<ValType>)type, null, discreteVals);
    }
    
    public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc u, Class<ValType> type, guiFormattedFld<ValType> valFld) {
        // An empty map selects free-form mode.
        return new DefaultVarEditorPnl<ValType>(u, type, valFld, Collections.EMPTY_MAP);
    }
    
    private ValType getValue(int row) {
        final Object val = ((guiDefaultTableModel)d_table.getModel()).getValueAt(row,1);   
        // Unwraps alias wrappers, so callers always get the plain value whatever the mode.
        return val instanceof AliasedVal ? (ValType)((AliasedVal<?>)val).value : (ValType)val;
    }
    
    private void setValue(int row, ValType val) {
        // In discrete mode the value is wrapped with its alias. A value missing from the map gets
        // a null alias.
        final Object cellVal = !d_discreteVals.isEmpty() ? new AliasedVal<ValType>(val, d_discreteVals.get(val)) : val;
        ((guiDefaultTableModel)d_table.getModel()).setValueAt(cellVal, row, 1);   
    }
    
    @Override
    public boolean validateData(boolean showError, boolean silent) {
        if (!super.validateData(showError, silent))
            return false;
        
        Predicate<ValType> filt = (Predicate<ValType>)Filters.acceptAll();
        if (d_valFld != null && d_valFld.getFilter() != null)
            filt = d_valFld.getFilter();

        // Rows are checked only when the field supplies a filter other than the acceptAll one, so
        // discrete mode skips this loop.
        if (filt != Filters.acceptAll()) {
            final int col = 1;
            final int rows = d_table.getModel().getRowCount();
            for (int row=0; row<rows; ++row)
                if (!filt.test(getValue(row))) {
                    // Row and column are shown 1-based: a failure at row index 2 is reported as
                    // row 3, col 2.
                    if (showError)
                        JOptionPane.showMessageDialog(this,
                                String.format(Intl.intl("Error in table at row %d, col %d:%n%s"),row+1,col+1,filt.toString()),
                                Intl.intl("Invalid Value"),
                                JOptionPane.WARNING_MESSAGE);
                    return false;
                }
        }
            
        return true;        
    }
    
    public void load(IVariant<ValType> var) {
        // A null variant clears only the initial-value editor, and the table rows keep their
        // contents.
        if (var == null) {
            if (d_valFld != null)
                d_valFld.setValue(null);
            else
                d_discreteValCB.setSelectedIndex(-1);
        } else {
            final ValType initial = VariantUtil.getInitialValue(var);
            final List<DiscreteVariant.Entry<ValType>> entries = VariantUtil.getDiscreteValues(var, false);
            
            if (d_valFld != null)
                d_valFld.setValue(initial);
            else
                d_discreteValCB.setSelectedItem(initial);
                
            final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
            // Rows past the last entry are not cleared by this loop.
            for (int row = 0; row < entries.size(); ++row) {
                final DiscreteVariant.Entry<ValType> e = entries.get(row);
                model.setValueAt(e.t, row, 0);
                setValue(row, e.val);
            }
        }
        // Cleared after filling so that loading does not count as a user edit.
        setModified(false);
    }

    public IVariant<ValType> save() { 
        final ValType initial = d_valFld != null ? d_valFld.getValue() : (ValType)d_discreteValCB.getSelectedItem();
        // A missing initial value gives no variant unless null is an allowed discrete value.
        if (initial == null && !isNullAllowed())
            return null;
        
        final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
        final int rows = model.getRowCount();
        
        final List<DiscreteVariant.Entry<ValType>> entries = new ArrayList<DiscreteVariant.Entry<ValType>>(rows);
        for (int row = 0; row < rows; ++row) {
            final UnitDouble time = (UnitDouble)model.getValueAt(row, 0);
            // Rows without a time are skipped. Rows with a null value are kept only when null is
            // allowed.
            if (time != null) {
                final ValType val = getValue(row);                
                if (val != null || isNullAllowed())
                    entries.add(new DiscreteVariant.Entry<ValType>(time,val));
            }
        }
    
        return VariantUtil.newVariant(initial, entries);        
    }
    
    /**
     * True only in discrete mode, and only when the map has a null key.
     */
    private boolean isNullAllowed() {
        return d_valFld == null && d_discreteVals.containsKey(null);
    }
    
}
