/*
 * Edits a weighted choice among the model objects of one type, drawn from a group and narrowed by
 * a filter. The weighted choice is shown as a clickable HTML link of names, with percentages when
 * there is more than one name. Clicking the link calls edit, which fills a table with every
 * eligible object and its current percentage. On OK, the positive entries are rescaled so they sum
 * to one, and the result is stored through setValue. getValue drops objects that have left the
 * model. saveValue, and the first-object fallback used when nothing is left, both rely on
 * getValue.
 */
package merlin.gui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.DefaultTableModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.value.AValEditor;
import merlin.gui.value.EditValDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Edits a distribution (an urn) of model objects, such as the profiles given
 * to new occupants: shows it as a link that opens a table of the objects and
 * their percentages.
 */
@SuppressWarnings("serial")
public class DistributionEditor<T extends IMerlinObj> extends AValEditor<IUrn<T>>
{
    private final MerlinData d_data;
    private final String d_desc;
    private final Composite<? extends ICompElement> d_root;
    private final Class<T> d_type;
    private final Predicate<? super T> d_filter;
    private final JEditorPane d_link;

    /**
     * @param root the group whose members of the type can be chosen
     * @param filter limits the members that can be chosen (null for all)
     */
    @SuppressWarnings("unchecked")
    public DistributionEditor(MerlinData data, String desc, Composite<? extends ICompElement> root, Class<T> type,
                              Predicate<? super T> filter)
    {
        // The double cast is needed because a Class object cannot be written for the generic type
        // IUrn<T>.
        super((Class<IUrn<T>>) (Class<?>) IUrn.class);
        d_data = data;
        d_desc = desc;
        d_root = root;
        d_type = type;
        // With no filter given, every object of the type in the group is eligible.
        d_filter = filter != null ? filter : o -> true;
        d_link = guiUtil.newHTMLLabel();
        d_link.addHyperlinkListener(e -> {
            // Only activated clicks count, not hover events, and none while the editor is
            // disabled.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_link.isEnabled())
                edit();
        });
        GridBagHelper h = new GridBagHelper(this, false);
        h.addRow(d_link, 1.0);
        h.finalizeRows();
        // Shows the mixed text until a value is set.
        loadValue(null);
        // The initial value gives all the weight to the first eligible object, or null when there
        // is none.
        setValue(first());
        // Clears the modified flag, so this default does not count as a user edit.
        setModified(false);
    }

    /** All of the first object that can be chosen (null if there is none). */
    private IUrn<T> first()
    {
        // Objects are scanned in the order flatten returns them. The first one that passes the
        // filter gets a weight of 1.
        for (T obj : d_root.flatten(d_type))
            if (d_filter.test(obj))
                return new Urn<T>(obj);
        return null;
    }

    /** The distribution without the objects that have left the model; all of the first object when none is left. */
    @Override
    public IUrn<T> getValue()
    {
        IUrn<T> urn = super.getValue();
        if (urn == null)
            return null;
        Map<T, Double> weights = urn.getWeights();
        // removeIf returns false when no object was removed, so the urn is returned unchanged.
        // Example: with {A:0.5, B:0.5} where B has a null domain, a new urn is built from {A:0.5}.
        if (!weights.keySet().removeIf(o -> o.getDomain() == null))
            return urn;
        // When every object was removed, the value falls back to first(), the same default the
        // constructor uses.
        return weights.isEmpty() ? first() : UrnUtil.newUrn(weights);
    }

    @Override
    public void add(GridBagHelper helper)
    {
        helper.add(this, 1.0);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        d_link.setEnabled(enabled);
    }

    @Override
    protected void loadValue(IUrn<T> urn)
    {
        String text;
        // A null value is shown as mixed, for example when the occupants being edited disagree. An
        // urn with no weights is shown as none instead.
        if (urn == null)
            text = Intl.intl("&lt;mixed&gt;");
        else {
            StringBuilder sb = new StringBuilder();
            Map<T, Double> weights = urn.getWeights();
            for (Map.Entry<T, Double> e : weights.entrySet()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(guiUtil.encodeToHtmlLabel(MerlinUtil.getName(e.getKey())));
                // Percentages appear only when there are several objects. A weight of 0.25 prints
                // as "(25%)", with no decimals.
                if (weights.size() > 1)
                    sb.append(String.format(" (%.0f%%)", e.getValue() * 100));
            }
            text = sb.length() > 0 ? sb.toString() : Intl.intl("&lt;none&gt;");
        }
        d_link.setText("<html><a href=\"edit\">" + text + "</a></html>");
    }

    @Override
    protected IUrn<T> saveValue()
    {
        return getValue();
    }

    /** Edits the percentages of the objects in a table. */
    private void edit()
    {
        List<T> objs = new ArrayList<T>();
        // The eligible objects are collected under the model's read lock, and the lock is released
        // in finally even if flatten throws.
        d_data.beginRead();
        try {
            for (T obj : d_root.flatten(d_type)) {
                if (d_filter.test(obj))
                    objs.add(obj);
            }
        }
        finally {
            d_data.endRead();
        }
        // Weights are fractions. The table shows them multiplied by 100, and any object not in the
        // current value starts at 0.
        Map<T, Double> weights = getValue() != null ? getValue().getWeights() : new LinkedHashMap<T, Double>();
        DefaultTableModel model = new DefaultTableModel(new Object[] {d_desc, Intl.intl("Percent")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                // Only the percent column can be edited; the name column is read-only.
                return column == 1;
            }

            @Override
            public Class<?> getColumnClass(int column)
            {
                return column == 1 ? Double.class : String.class;
            }
        };
        for (T obj : objs) {
            Double w = weights.get(obj);
            model.addRow(new Object[] {MerlinUtil.getName(obj), w == null ? 0.0 : w * 100});
        }
        JTable table = new JTable(model);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(320, 200));
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this), d_desc, 9);
        dlg.getDialogPane().add(scroll);
        dlg.pack();
        dlg.setLocationRelativeTo(this);
        // The dialog is shown again after an invalid entry. Leaving it by any result other than 1
        // keeps the old value.
        while (dlg.doModal() == 1) {
            // Commits a cell still being typed into, so its number is read from the model.
            if (table.isEditing())
                table.getCellEditor().stopCellEditing();
            Map<T, Double> edited = new LinkedHashMap<T, Double>();
            double total = 0;
            for (int i = 0; i < objs.size(); i++) {
                Object v = model.getValueAt(i, 1);
                double pct = v instanceof Number ? ((Number) v).doubleValue() : 0;
                // Zero, negative and non-numeric entries are left out of the distribution.
                if (pct > 0) {
                    edited.put(objs.get(i), pct);
                    total += pct;
                }
            }
            if (total <= 0) {
                EditValDlg.showInvalidEntryMessage(this, Intl.intl("At least one percentage must be above zero."));
                continue;
            }
            // Normalizes to fractions. Example: 30 and 10 give a total of 40, so the weights
            // become 0.75 and 0.25.
            for (Map.Entry<T, Double> e : edited.entrySet())
                e.setValue(e.getValue() / total);
            setValue(UrnUtil.newUrn(edited));
            break;
        }
    }
}
