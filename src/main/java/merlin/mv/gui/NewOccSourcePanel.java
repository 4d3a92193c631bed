/*
 * Edits an OccSourceProps through three radio buttons that choose how a new occupant source is
 * made: from a rectangle, a door, or a room. One shared listener shows the matching card of a
 * CardLayout and records the choice as the props' state. The rectangle card is a NewRectPanel that
 * is given the same props. The door and room cards each pair a component combo box with a Create
 * button that adds one occupant source for the chosen component inside a write lock and an undo
 * step. The props are held through a MerlinProps.WeakRef created with this panel.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.function.Predicate;

import javax.swing.JButton;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.OccSourceProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Predicates;

@SuppressWarnings("serial")
public class NewOccSourcePanel extends APropEditPanel<OccSourceProps> {
//  ========================================================================
//  data
  private final NewRectPanel d_rectPanel;
  private final CompPanel<EgressDoor> d_doorPanel;
  private final CompPanel<IEgressOccupiable> d_roomPanel;
  private final guiRadioButton d_boxRB;
  private final guiRadioButton d_doorRB;
  private final guiRadioButton d_roomRB;
  private final MerlinProps.WeakRef<OccSourceProps> d_props;
//  ========================================================================
//  constructors
  public NewOccSourcePanel(MerlinData data) {
    super(OccSourceProps.COMP_SET);
    d_props = new MerlinProps.WeakRef<OccSourceProps>(this);
    d_rectPanel = new NewRectPanel(data);
    d_doorPanel = new CompPanel<EgressDoor>(data,EgressDoor.class);
    // Rooms are limited to components passing OccSourceObj.occsAllowedFilter, while doors are
    // unfiltered.
    d_roomPanel = new CompPanel<IEgressOccupiable>(data,IEgressOccupiable.class,OccSourceObj.occsAllowedFilter());
    // create a new guiPanel to hold the three radio buttons and initialize
    final guiPanel rbPanel = new guiPanel();
    final GridBagHelper c = new GridBagHelper(rbPanel);
    // Rectangle starts selected, matching the first card added below, which CardLayout shows
    // initially.
    d_boxRB = new guiRadioButton(intl("From rectangle"), true);
    d_doorRB = new guiRadioButton(intl("From door"), false);
    d_roomRB = new guiRadioButton(intl("From room"), false);
    guiUtil.group(d_boxRB, d_doorRB, d_roomRB);
    c.addRow(d_boxRB);
    c.addRow(d_doorRB);
    c.addRow(d_roomRB);
    // create a new CardLayout to hold the three different sub-panels
    final CardLayout layout = new CardLayout();
    final guiPanel cardPanel = new guiPanel(layout);
    // Enum names serve as the card keys, so the listener shows cards with the same constants it
    // stores as the props state.
    cardPanel.add(d_rectPanel,NewOccSourcePanelOptions.FROM_RECTANGLE.toString());
    cardPanel.add(d_doorPanel,NewOccSourcePanelOptions.FROM_DOOR.toString());
    cardPanel.add(d_roomPanel,NewOccSourcePanelOptions.FROM_ROOM.toString());
    // create a new ActionListener to handle selection changes and link to all three buttons
    final NewOccSourceActionListener listener = new NewOccSourceActionListener(d_boxRB,d_doorRB,d_roomRB,layout,cardPanel);
    d_boxRB.addActionListener(listener);
    d_doorRB.addActionListener(listener);
    d_roomRB.addActionListener(listener);
    // add the top radio button panel and the card panel
    addSection(rbPanel);
    addSeparator();
    addSection(cardPanel);
  }
//  ------------------------------------------------------------------------
//  Getters/Setters
//  ------------------------------------------------------------------------
  public void setProps(OccSourceProps props) {
    // The reference is replaced even with null, but the fields are refreshed only for non-null
    // props.
    d_props.set(props);
    if (null == props)
      return;
    updateFromProps(props);
  }
//  ------------------------------------------------------------------------
  public OccSourceProps props() {
    return d_props.val();
  }
//  ------------------------------------------------------------------------
  protected void updateFromProps(OccSourceProps props) {
    // Only the card matching the stored state is filled: the rectangle card takes the whole props,
    // and the door and room cards select props.component in their combo boxes.
    switch (props.state) {
      case FROM_RECTANGLE: d_rectPanel.setProps(props); break;
      case FROM_DOOR: d_doorPanel.compCB.setSelectedItem(props.component); break;
      case FROM_ROOM: d_roomPanel.compCB.setSelectedItem(props.component); break;
    }
  }
//  ========================================================================
//  inner classes
  //  ------------------------------------------------------------------------
  private class NewOccSourceActionListener implements ActionListener {
    private final guiRadioButton boxRB;
    private final guiRadioButton doorRB;
    private final guiRadioButton roomRB;
    private final CardLayout cardLayout;
    private final guiPanel cardPanel;
    public NewOccSourceActionListener(guiRadioButton boxRB,
                                      guiRadioButton doorRB,
                                      guiRadioButton roomRB,
                                      CardLayout cardLayout,
                                      guiPanel cardPanel) {
      this.boxRB = boxRB;
      this.doorRB = doorRB;
      this.roomRB = roomRB;
      this.cardLayout = cardLayout;
      this.cardPanel = cardPanel;
    }
    public void actionPerformed(ActionEvent e) {
      // change state machine state and display correct panel based on which radio button is selected
      if (boxRB.isSelected()) {
        cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_RECTANGLE.toString());
        // CardLayout by default asks for the size of its largest card, so the preferred size is
        // set to the card being shown. Each branch calls setState on props(), so props must be set
        // before a button is clicked.
        cardPanel.setPreferredSize(d_rectPanel.getPreferredSize());
        props().setState(NewOccSourcePanelOptions.FROM_RECTANGLE);
      } else if (doorRB.isSelected()) {
        cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_DOOR.toString());
        cardPanel.setPreferredSize(d_doorPanel.getPreferredSize());  
        props().setState(NewOccSourcePanelOptions.FROM_DOOR);
      } else {
        // The three buttons are grouped, so when neither of the first two is selected the room
        // button should be.
        assert (roomRB.isSelected());
        cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_ROOM.toString());
        cardPanel.setPreferredSize(d_roomPanel.getPreferredSize());
        props().setState(NewOccSourcePanelOptions.FROM_ROOM);
      }
    }
  }
  //  ------------------------------------------------------------------------
  private class CompPanel<T extends IEgressComp> extends guiPanel {
    MerlinComboBox<T> compCB;
    public CompPanel(MerlinData data, Class<T> compT) {
      this(data,compT,Predicates.<T>alwaysTrue());
    }
    public CompPanel(MerlinData data, Class<T> compT, Predicate<? super T> filt) {
      super();
      compCB = new MerlinComboBox<T>(data,compT,filt);
      // The combo box width is fixed at 100 and keeps its natural height; the Create button is
      // made 4 shorter than its natural height.
      final Dimension d = compCB.getPreferredSize();
      d.width = 100;
      compCB.setPreferredSize(d);
      // add the go button
      final JButton goButton = new JButton(intl("Create"));
      final Dimension bd = goButton.getPreferredSize();
      bd.height -= 4;
      goButton.setPreferredSize(bd);
      goButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          final T comp = (T) compCB.getSelectedItem();
          // With nothing selected the click does nothing.
          if (null == comp)
            return;
          // The write lock is taken before the undo step begins and released after it ends. Each
          // finally makes sure the matching end call runs even if adding the source throws.
          UIHook.run(null,"NewOccSourcePanel.addOccSource",new AMerlinOp() {
            public void run(MerlinApp app, MerlinData data) {
              final INameGenerator ng = data.occSourceNameGen;
              data.beginWrite();
              try {
                Undo.begin(intl("New Occupants Source"));
                try {
                  // Adds exactly one source for the selected component, named through the data's
                  // occupant source name generator.
                  AddOccupantSourceAction.addOccSources(data, ng, Collections.<IEgressComp>singleton(comp));
                } finally {
                  Undo.end(data);
                }
              } finally {
                data.endWrite();
              }
            }
          }, 6);
        }
      });
      // add compCB and button
      final GridBagHelper c = new GridBagHelper(this);
      c.addRow(compCB,goButton);
    }
  }
  //  ------------------------------------------------------------------------
  public static enum NewOccSourcePanelOptions {
    /**
     * Each value is both a CardLayout key, through toString, and the state stored in
     * OccSourceProps.
     */
    FROM_RECTANGLE,
    FROM_DOOR,
    FROM_ROOM
  }
}
