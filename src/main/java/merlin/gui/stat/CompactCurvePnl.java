/*
 * Shows the current curve as one HTML hyperlink and lets the user edit it in a modal dialog.
 * Clicking the link, while the label is enabled, builds an in-line VerboseCurveEditor seeded with
 * the current value. The edited curve is stored back only when the dialog returns 1. loadValue
 * renders the text, shortens it to fit, and keeps the full text as a tooltip when it was cut. A
 * local modified flag is ORed with the base class flag.
 */
package merlin.gui.stat;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.gui.guiUtil;
import merlin.gui.value.AValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;

/**
 * Compact curve panel that opens a curve editor dialog from a link.
 */
public class CompactCurvePnl extends AValEditor<ICurve> {
  private final String d_name;
  private final JEditorPane d_editor;
  private final int d_unit;
  private final UnitDoubleVR d_range;

  private boolean d_modified = false;

  public CompactCurvePnl(String name, int unit) {
    // The default range has a lower bound of 0.0 in the SI unit chosen by the unit index.
    this(name, unit, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
  }

  public CompactCurvePnl(String name, int unit, UnitDoubleVR range) {
    super(ICurve.class);

    d_unit = unit;
    d_name = name;
    d_range = range;

    // create editor
    d_editor = guiUtil.newHTMLLabel();
    d_editor.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          // A disabled label ignores activated links, so the dialog cannot open.
          if (CompactCurvePnl.this.d_editor.isEnabled())
            editCurve();
        }
      }
    });

    // layout components
    GridBagHelper h = new GridBagHelper(this, false);
    h.addRow(d_editor);
    h.finalizeRows();

    // The initial value is rendered at once; a null value shows the "[mixed]" text from format.
    loadValue(getValue());
  }

  @Override
  public void add(GridBagHelper h) { }

  @Override
  public void setModified(boolean b) {
    d_modified = b;
    super.setModified(b);
  }

  @Override
  public boolean isModified() {
    return d_modified || super.isModified();
  }

  private void editCurve() {
    VerboseCurveEditor c = new VerboseCurveEditor(d_unit, true, d_range);
    guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);
    GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
    h.addRow(c);
    h.finalizeRows();

    // The editor is seeded before the modal call so the dialog opens on the current curve.
    c.setValue(getValue());
    // Any result other than 1 leaves the stored value unchanged.
    if (dlg.doModal() == 1)
      setValue(c.getValue());
  }

  @Override
  public void loadValue(ICurve value) {
    FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
    final String displayText = format(value);

    // shrink text and convert to HTML
    String text = guiUtil.shorten(displayText, 100, fm);

    // The href is only a placeholder, because the listener reacts to any activated link without
    // reading its target.
    String html = "<html><a href=\"blank\">" + text + "</a></html>";

    d_editor.setText(html);

    // set tooltip
    if (!displayText.equals(text))
      d_editor.setToolTipText(displayText);
    else
      d_editor.setToolTipText(null);

    // Every load marks the panel modified, including the one the constructor runs.
    setModified(true);
    revalidate();
  }

  @Override
  protected ICurve saveValue() {
    return getValue();
  }

  /**
   * Formats the value for display.
   *
   * @param curve  value
   * @return text
   */
  public static String format(ICurve curve) {
    // A null curve is shown as the localized "[mixed]" marker.
    if (curve == null)
      return Intl.intl("[mixed]");

    return guiCurveUtil.format(curve);
  }
}
