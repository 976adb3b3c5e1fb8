/*
 * Lets the user view and change the direction of every atom mapping in PathDoc.mpDB, one list row
 * per mapping. init wraps each mapping in a mapItem, keeps them all in mapV and fills the list;
 * searchKey refilters the list from mapV without touching the mappings. Flipping a row, or loading
 * a set of IDs through setDirection, writes the new direction straight into the shared AtomMap
 * objects. The graph is then rebuilt through PathDoc.resetGraph: at once by setDirection, and on
 * Apply for manual flips. Row text comes from mapItem.toString, and the cell renderer colours each
 * row by whether that text contains "=>".
 */
package doctype;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import map.AtomMap;

import metabolic.DataRepository;

import util.FileUtils;

// dialog for direction of reactions
public class DirectionDialog extends JDialog implements ListSelectionListener
    , ActionListener {

    /**
     * Labels for the built-in direction files; each label is paired by index with the path at the
     * same position in menuFiles, so both arrays must keep the same length and order.
     */
    static final String[]
        menuNames={"Read Roche Map Direction",
                   "Read KagakuDozin Map Direction"};

    static final String[]
        menuFiles={"data/biochemPath.txt",
                   "data/kagakuDozin.txt"};

    // GUI members
    private JList ecList=null;
    /**
     * Every mapItem built by init, in mpDB key order; the list model only ever holds a filtered
     * subset of these same objects, so a later search can always bring back rows hidden by an
     * earlier one.
     */
    private Vector<mapItem> mapV=null;
    // application base
    private PathDoc currentDoc=null;

    /** an element for the map list */
    class mapItem{
        /**
         * count is the row number assigned by init and shown at the start of the label; reacts is
         * the number of ';'-separated IDs the mapping has in mpDB.
         */
        int count=0, reacts=0;
        /**
         * Cached label text; null means toString must rebuild it on its next call.
         */
        String label=null;
        AtomMap map=null;
        mapItem(int c, int r, AtomMap m){
            count=c;
            reacts=r;
            map=m;
        }
        /** gets atom mapping */
        public AtomMap getMap(){ return map; }
        /** called when model information has changed */
        public void clear(){ label=null; }
        /** returns summary of map direction */
        public String toString(){
            // The label is built once and cached until clear is called, so a direction change must
            // call clear or the row keeps its old arrow.
            if (label!=null) return label;
            Object val1=PathDoc.compHash.get(map.xID.toLowerCase()), val2=PathDoc.compHash.get(map.yID.toLowerCase());
            DataRepository.MolData x=null, y=null;
            // If either compound ID is missing from PathDoc.compHash the row reads "OBSOLETE";
            // that text is not cached, so the lookup runs again on each call.
            if (val1!=null && val2!=null){
                x=(DataRepository.MolData) val1;
                y=(DataRepository.MolData) val2;
            } else return "OBSOLETE";
            // direction 2 is shown with both sides swapped
            if (map.direction()==2){
                // Swapping makes both one-way cases read left to right. For example, with count 3,
                // xID naming A and yID naming B: direction 1 gives "3: A => B", direction 2 gives
                // "3: B => A", direction 0 gives "3: A = B".
                DataRepository.MolData z=x; x=y; y=z;
            }
            StringBuffer buf=new StringBuffer();
            buf.append(count);
            buf.append(": ");
            buf.append(x.firstName());
            switch (map.direction()){
            case 1:
            case 2:
                buf.append(" => ");
                break;
            case 0:
                buf.append(" = ");
            }
            buf.append(y.firstName());
            label=buf.toString();
            return label;
        }
    }

    // CONSTRUCTOR
    /** constructor for reaction direction dialog */
    public DirectionDialog(PathDoc d) {
        // init
        currentDoc=d;
        // Non-modal, so the main window stays usable while the dialog is open.
        setModal(false);

        // init menu
        // File menu
        JMenu fileMenu=new JMenu("File");
        // File|Open
        // opening reaction direction file
        JMenuItem openItem = new JMenuItem("Open Direction File");
        openItem.setMnemonic(KeyEvent.VK_O);
        openItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 // The chooser starts in the working directory and accepts plain files only;
                 // cancelling returns before any direction is touched.
                 JFileChooser chooser = new JFileChooser(new File("."));
                 chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                 if (chooser.showOpenDialog(DirectionDialog.this)!=JFileChooser.APPROVE_OPTION) return;
                 try {
                     // The chosen file is read into a set of IDs and handed to setDirection, which
                     // rewrites every mapping's direction and rebuilds the graph at once.
                     HashSet<String> hash=FileUtils.readFields(chooser.getSelectedFile().toURL(), 0);
                     setDirection(hash);
                 } catch (MalformedURLException me){
                 }
            }
        });
        fileMenu.add(openItem);
        for (int i=0; i<menuNames.length; i++){
            JMenuItem it=new JMenuItem(menuNames[i]);
            it.addActionListener(this);
            // Built-in entries share this dialog's actionPerformed; the action command is the very
            // same string object as the label, which actionPerformed relies on when it compares
            // them.
            it.setActionCommand(menuNames[i]);
            fileMenu.add(it);
        }
        // view menu
        JMenu viewMenu=new JMenu("View");

        // init menu bar
        JMenuBar mb=new JMenuBar();
        mb.add(fileMenu);
        mb.add(viewMenu);
        setJMenuBar(mb);


        // init widgets
        JScrollPane scroller=new JScrollPane();
        scroller.setPreferredSize(new Dimension(300, 300));

        final JTextField findText=new JTextField(10);
        findText.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent ev){
                    // searching keyword
                    JTextField source=(JTextField) ev.getSource();
                    // Fires on Enter; the typed text goes through the same searchKey filtering as
                    // the radio buttons.
                    searchKey(source.getText());
                }
            }
        );
        JButton flipButton = new JButton("Change Direction");
        flipButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    int sel=ecList.getSelectedIndex();
                    // With no selected row the button does nothing.
                    if (sel<0) return;
                    DefaultListModel lm= (DefaultListModel) ecList.getModel();
                    mapItem mi=(mapItem)lm.getElementAt(sel);
                    // set the direction
                    AtomMap m=mi.getMap();
                    // Each press cycles the direction 0 → 1 → 2 → 0, and any other value also goes
                    // to 0. The change lands in the shared AtomMap at once, but the graph is not
                    // rebuilt until Apply.
                    if (m.direction()==0){ m.setDir((short) 1); }
                    else if (m.direction()==1) { m.setDir((short) 2); }
                    else { m.setDir((short) 0); }
                    // labelling update
                    mi.clear();
                    // Clearing the cached label and setting the same item back into the model
                    // makes the list repaint this row with its new arrow and colour. The row stays
                    // visible even if it no longer fits the current filter, until the next search.
                    lm.setElementAt(mi, sel);
                }
            }
        );
        // panel for searching panes
        JPanel searchPanel=new JPanel(false);
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
        searchPanel.add(new JLabel("Search:  "));
        searchPanel.add(findText);
        searchPanel.add(flipButton);

        // radio buttons
        JPanel radioPanel=new JPanel(false);
        final JRadioButton rb1=new JRadioButton("Show All", true);
        final JRadioButton rb2=new JRadioButton("Reversible only", false);
        final JRadioButton rb3=new JRadioButton("One-way only", false);
        ButtonGroup rbg=new ButtonGroup();
        rbg.add(rb1); rbg.add(rb2); rbg.add(rb3);
        radioPanel.add(rb1);
        radioPanel.add(rb2);
        radioPanel.add(rb3);
        // Each radio button refilters through searchKey with fixed text, replacing any typed
        // search. Labels contain "=>" only for directions 1 and 2, so "One-way only" requires that
        // arrow and "Reversible only" passes it with a leading "!".
        rb1.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    searchKey("");
                }
            });
        rb2.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    searchKey("!=>");
                }
            });
        rb3.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    searchKey("=>");
                }
            });
        // both searching panel and radio buttons
        JPanel controlPanel=new JPanel(false);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.add(radioPanel);
        controlPanel.add(searchPanel);

        JButton applyButton = new JButton("Apply");
        applyButton.setMnemonic(KeyEvent.VK_A);
        applyButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Flips were already stored in the AtomMap objects; Apply rebuilds the graph
                    // from them. Cancel only hides the dialog and does not undo them.
                    currentDoc.resetGraph(-1);
                    setVisible(false);
                }
            }
        );
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    setVisible(false);
                }
            }
        );
        JPanel buttonPanel=new JPanel(false);
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(applyButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(cancelButton);

        // molecule list
        DefaultListModel lm=new DefaultListModel();
        ecList=new JList(lm);
        // Single selection keeps the flip button and valueChanged working on exactly one row.
        ecList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ecList.addListSelectionListener(this);
        ecList.setCellRenderer(new cellRenderer());
        scroller.setViewportView(ecList);

        // ADDING componets to the content pane
        Container cp=getContentPane();
        JPanel top=new JPanel(false);
        top.setLayout(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        top.add(controlPanel, BorderLayout.NORTH);
        top.add(scroller, BorderLayout.CENTER);
        top.add(buttonPanel, BorderLayout.SOUTH);
        cp.add(top);

        // init fills ecList's model, so it must run after ecList is created; pack then sizes the
        // dialog from the 300x300 scroller and the panels around it.
        init();
        pack();
    }

    /** action event */
    public void actionPerformed(ActionEvent evt){
        String action=evt.getActionCommand();
        try{
            for (int i=0; i<menuNames.length; i++){
                // This compares references, and it matches because each built-in item's action
                // command was set to the array element itself.
                if (action==menuNames[i]){
                    if (i==0){
                        // Both branches resolve the path at the same index through
                        // AbstractDoc.getURL, read its IDs and apply them with setDirection; the
                        // return stops at the first matching label.
                        URL url=AbstractDoc.getURL(menuFiles[i]);
                        HashSet<String> hash=FileUtils.readFields(url, 0);
                        setDirection(hash);
                        return;
                    }
                    else {
                        URL url=AbstractDoc.getURL(menuFiles[i]);
                        HashSet<String> hash=FileUtils.readFields(url, 0);
                        setDirection(hash);
                        return;
                    }
                }
            }
        } catch (MalformedURLException me){
        }
    }

    /** does the search for keywords */
    private void searchKey(String searchVal){
        // init for search values
        Vector<String> searchINV=new Vector<String>(), searchExV=new Vector<String>();
        // Lowercasing both the search text here and each label below makes matching
        // case-insensitive.
        AbstractDoc.getKeys(searchVal.toLowerCase(), searchINV, searchExV);

        DefaultListModel lm= (DefaultListModel) ecList.getModel();
        lm.clear();
        // Filtering runs over the full mapV rather than the current list contents, so each search
        // starts from every mapping.
        for (int i=0; i<mapV.size(); i++){
            mapItem mi=mapV.get(i);
            String line=mi.toString().toLowerCase();
            boolean exc=false;
            // -- search for exact-matching
            for (int j=0; j<searchINV.size(); j++){
                // Every required term must appear in the label, and any excluded term removes it.
                // For example, with "=>" required, "3: a => b" is kept and "4: a = b" is dropped.
                // When getKeys yields no terms, both loops are skipped and every item is kept.
                if (line.indexOf(searchINV.get(j))<0){ exc=true; break; }
            }
            // -- exclusive-matching
            for (int j=0; j<searchExV.size(); j++){
                if (line.indexOf(searchExV.get(j))>=0){ exc=true; break; }
            }
            // -- after the condition is satisfied (no exclusive condition)
            if (!exc) lm.addElement(mi);
        }
    }

    /** initializing the list panel */
    private void init(){
        // Rebuilds both mapV and the list from scratch, so any active filter is dropped and row
        // numbers restart at 0 in mpDB key order; this runs at construction and after each
        // setDirection.
        DefaultListModel lm=(DefaultListModel) ecList.getModel();
        lm.clear();
        // molecular mapping
        mapV=new Vector<mapItem>();
        int count=0;
        for (String key: PathDoc.mpDB.keySet()){
            String ids=PathDoc.mpDB.getIDs(key);
            StringTokenizer st=new StringTokenizer(ids, ";");
            AtomMap m=PathDoc.mpDB.get(key);
            // The IDs string is counted by its ';'-separated tokens to give reacts.
            mapItem mi=new mapItem(count++, st.countTokens(), m);
            lm.addElement(mi);
            mapV.add(mi);
        }
    }

    /** sets new direction mapping based on the given set of IDs */
    private void setDirection(HashSet<String> hash){
        for (String key: PathDoc.mpDB.keySet()){
            String ids=PathDoc.mpDB.getIDs(key);
            boolean rev=true;
            StringTokenizer st=new StringTokenizer(ids, ";");
            String id;
            while (st.hasMoreTokens()){
                // Each token is taken as prefix:rest, and only the part before the first ':' is
                // looked up in the set.
                id=st.nextToken().trim();
                int i=id.indexOf(':');
                // One missing prefix is enough to make the mapping reversible. For example, IDs
                // "a:1;b:2" get direction 1 with the set {a, b} and direction 0 with {a}. An empty
                // ID string has no tokens, so rev stays true and the mapping gets direction 1.
                if (!hash.contains(id.substring(0, i))){
                    rev=false; break;
                }
            }
            if (rev){
                PathDoc.mpDB.get(key).setDir((short) 1);
            } else {
                // Only directions 1 and 0 are written here, so any manual flip to direction 2 is
                // overwritten.
                PathDoc.mpDB.get(key).setDir((short) 0);
            }
        }
        // The graph is rebuilt at once, unlike manual flips, which wait for Apply; init then
        // recreates the items, so every label is rebuilt from the new directions.
        currentDoc.resetGraph(-1);
        init();
    }

    /** called by list selection. */
    public void valueChanged(ListSelectionEvent e) {
        // Ignore extra messages
        if (e.getValueIsAdjusting()) return;

        int sel=ecList.getSelectedIndex();
        DefaultListModel lm= (DefaultListModel) ecList.getModel();
        // The selection can be -1 after a search clears the model, and the size check keeps the
        // index inside the model before the cast.
        if (sel>=lm.getSize() || sel<0) return;
        mapItem mi=(mapItem)lm.getElementAt(sel);
        AtomMap m=mi.getMap();
        String ids=PathDoc.mpDB.getIDs(m.label());

        LinkedList<AtomMap> ll=new LinkedList<AtomMap>();
        ll.addLast(m);

        DataRepository.EnzData ed=new DataRepository.EnzData(0, "", "This mapping appears in", ids, (short) -1, (short) -1);
        // Keyboard focus goes back to the list after each settled selection.
        ecList.grabFocus();
    }

    /** cell renderer */
    class cellRenderer extends JLabel implements ListCellRenderer {
        private final Color pinkColor=new Color(255, 204, 204);
        private final Color whiteColor=new Color(255,255,255);
        private final Color blueColor=new Color(204, 204, 255);
        // constructor
        cellRenderer(){
            super();
        }
        // This is the only method defined by ListCellRenderer.
        // We just reconfigure the JLabel each time we're called.
        public Component getListCellRendererComponent(
                                                      JList list,
                                                      Object value, // value to display
                                                      int index,    // cell index
                                                      boolean isSelected,   // is the cell selected
                                                      boolean cellHasFocus) // the list and the cell have the focus
        {
            // The text is the mapItem label, so the colour follows the same direction rules as the
            // label.
            String s = value.toString();
            setText(s);

            if (isSelected) setBackground(list.getSelectionBackground());
            else {
                // Unselected rows showing "=>" (directions 1 and 2) are pink; reversible rows and
                // "OBSOLETE" rows are white.
                if (s.indexOf("=>")>=0) setBackground(pinkColor);
                else setBackground(whiteColor);
            }
            setEnabled(list.isEnabled());
            // A JLabel is not opaque by default, so without this the background colours would not
            // be painted.
            setOpaque(true);
            return this;
        }
    }
}
