package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropertySet;

/**
 * A text area that's set to scroll automatically as the output changes.
 */
public class ScrollingConsole extends JScrollPane {

    /**
     * Line separator of the running platform; addLine appends it, so exported text uses the same
     * line ending.
     */
    private static final String nl = System.getProperty("line.separator");

    private JTextPane d_textPane;
    private MutableAttributeSet d_attrDefault = new SimpleAttributeSet();

    private Set<Object> d_updaters;

    public ScrollingConsole() {
        setAutoscrolls(true);

        // Identity set: each Updater is a distinct registration and holds a strong reference, so
        // it stays reachable until removeUpdater drops it.
        d_updaters = new IdentityHashSet();

        //Create a text pane.
        d_textPane = new JTextPane();
        d_textPane.setEditable(false);
	// The text pane sits inside a WrapFixer panel rather than directly in the viewport; see
	// WrapFixer for how that controls sizing.
	setViewportView(new WrapFixer(d_textPane));

	//Match the viewport background to the text pane.
	getViewport().setBackground(d_textPane.getBackground());

	//When text is inserted, move the caret to the end.
        Document doc = d_textPane.getStyledDocument();
        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }
            public void removeUpdate(DocumentEvent e) {
            }
            public void insertUpdate(DocumentEvent e) {
		// Keeping the caret at the document end makes the text pane scroll to show each newly
		// inserted line.
		d_textPane.setCaretPosition(doc.getLength());
            }
	});                


    }


    /**
     * Write the current text to the stream.
     */
    public void writeText(PrintStream stream) {
	Document document = d_textPane.getDocument();
	try {
	    // The text is printed as stored, with print rather than println, so nothing is appended
	    // after the last separator.
	    stream.print(document.getText(0, document.getLength()));
	} catch(BadLocationException e) {
	    e.printStackTrace();
	}

    }

    /**
     * Get the default style for the console.  Changing the default style
     * does not change existing text.
     */
    public MutableAttributeSet getDefaultStyle() {
        return d_attrDefault;
    }

    /**
     * Add a line to the end of the console.
     */
    public void addLine(AttributeSet set, String line) {
	Document document = d_textPane.getDocument();
	// Only the exact platform separator counts here, so a line ending in a bare "\n" still gets nl
	// appended where nl is "\r\n".
	if (!line.endsWith(nl)) {
	    line += nl;
	}
	try {
	    document.insertString(document.getLength(), line, set);
	} catch(BadLocationException e) {
	    e.printStackTrace();
	}

    }

    /**
     * Add a line to the console using the default style.
     */
    public void addLine(String line) {
        addLine(getDefaultStyle(), line);
    }

    /**
     * Remove an updater added with addUpdater().
     */
    public boolean removeUpdater(Object updater) {
        boolean removed = d_updaters.remove(updater);
        if (removed) {
            // The cast holds because addUpdater is the only place that adds to d_updaters, and it
            // always adds an Updater.
            Updater u = (Updater)updater;
            // Detaching from the observable stops further lines; removing from the set alone would
            // leave it observing.
            u.d_observable.deleteObserver(u);
        }
        return removed;
    }

    /**
     * Adds an updater to the console.  Any notification by the observable will be
     * added to the console.
     *
     * A reference to the updater is kept by the console.
     *
     * @return a reference to the updater which can be passed to
     * removeUpdater when the updater is no longer needed.
     */
    public Object addUpdater(Observable observable, Color color) {
	Updater updater = new Updater(this, color);
        // Record the observable before registering so removeUpdater can later detach this observer
        // from it.
        updater.d_observable = observable;
        observable.addObserver(updater);
        d_updaters.add(updater);
        return updater;
    }

    /**
     * Panel that holds the text pane at its top inside the scroll pane.
     */
    private static class WrapFixer extends guiPanel implements Scrollable {

        private JTextPane d_text;

        public WrapFixer(JTextPane p) {
            super(new BorderLayout());
            d_text = p;
            // NORTH keeps the pane at its preferred height at the top instead of filling the whole
            // panel.
            add(d_text, BorderLayout.NORTH);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return d_text.getScrollableBlockIncrement(visibleRect, orientation, direction);
        }
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return d_text.getScrollableUnitIncrement(visibleRect, orientation, direction);
        }
    }

    /**
     * Observer that adds each update to the console.
     */
    private static class Updater implements Observer {

        private ScrollingConsole d_console;

        private Observable d_observable;

        private MutableAttributeSet d_attr;

        public Updater(ScrollingConsole console, Color color) {
            d_console = console;
            // Copies the default style as it is now; later changes to the default do not reach
            // this updater's lines.
            d_attr = new SimpleAttributeSet(console.getDefaultStyle());
            StyleConstants.setForeground(d_attr, color);
        }

        public void update(Observable observable, Object arg) {
            String line;
            // A PropertySet is shown through its map's toString; every other argument uses its own
            // toString, and a null argument throws NullPointerException.
            if(arg instanceof PropertySet) {
                line = ((PropertySet)arg).getMap().toString();
            }
            else {
                line = arg.toString();
            }
            d_console.addLine(d_attr, line);
        }
    }

}
