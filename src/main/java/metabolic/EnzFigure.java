/*
 * Builds a drawable group for one enzyme reaction from the enzyme data's semicolon-separated
 * reaction list: substrate structures with name labels, an arrow, then product structures.
 * placeData draws the first reaction, or a notice when there is none. placeComponents parses a
 * reaction with MolNameUtils.parseFormula, builds entries through generateMolecules, colours the
 * arrow from gene intensities and lays the sides out with alignMolecules, in one row or two. The
 * right-click menus switch reactions, toggle the two view flags in cbMenuValue and open an
 * atom-mapping dialog, all through actionPerformed or outputMapping. bufferDataFormat and
 * processReadLine save and restore the id, zoom and flags, and only reading the flags rebuilds the
 * figure.
 */
package metabolic;

import alg.graph.GraphData;

import canvas.AbstractComponent;
import canvas.ComponentGroup;
import canvas.DrawPane;
import canvas.LineRepository;
import canvas.TextRepository;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import map.AtomMap;

import util.WebBrowser;

/**
 *  EnzFigure is visual component to display all information of an enzyme.
 */

public class EnzFigure
    extends ComponentGroup
    implements ActionListener, MolecularData {
    /** EnzData that stores einformation for this component. */
    private DataRepository.EnzData data = null;

    /** LinkedList of mapping information. */
    private LinkedList maps = null;

    /** arrow of enzyme reaction. */
    private LineRepository.LineBase arrow = null;

    /** Molecules for substrates and products. */
    private ArrayList<AbstractComponent> subsL = null, prodL = null;

    /** Maximum heights of substrates and products. */
    private float subs_Hmax = 0.0f, prod_Hmax = 0.0f;

    /** default width of structure (used when "No Structure" exists). */
    private final static int STRUCTURE_WIDTH = 120;

    /** margine to fill space (used when ComponentGroup is used.) */
    private final static int FILLSPACE = 20;

    /**
     * Indexes shared by the parallel arrays cbMenuNames, cbMenuKey and cbMenuValue, which must
     * stay the same length and order.
     */
    private final static int ALIGNMENT = 0, COEFFICIENT = 1;
    private final static String cbMenuNames[] = {
        "Horizontal Alignment", "Expand Coefficient"
    };
    private final static int cbMenuKey[] = { 'h', 'e' };
    /**
     * Per-figure view flags, defaulting to the two-row layout with coefficients expanded; they are
     * saved on the Prop line in this order and read back in the same order.
     */
    private boolean cbMenuValue[] = { false, true };

    /** Constructor. */
    public EnzFigure() {
        objectLabel = "EnzFigure";
    }

    /** sets EnzData. */
    public void setData(DataRepository.Base o) {
        // The cast fails for any Base that is not an EnzData; this must be called before
        // initialization, because placeData reads data.
        data = (DataRepository.EnzData) o;
    }

    /** returns EnzData. */
    public DataRepository.Base getData() {
        return data;
    }

    /**
     * An enzyme figure keeps no graph, so setGraphData ignores its argument.
     */
    public GraphData getGraphData() {
        return null;
    }

    public void setGraphData(GraphData g) {
    }

    /** component initialization. */
    public void initialization(DrawPane pane, Point2D.Float origin) {
        this.pane = pane;
        // The zoom must be set before placeData, because generateMolecules hands it to every
        // MolFigure it creates.
        zoomScale = MolFigure.DEFSCALE;
        fixedRatio = true; // Aspect ratio should be fixed.
        // rectBound is still null here, so placeComponents lays the parts out from (0,0); the
        // later setLocation call then gives the group its place.
        placeData();
        setEditing(false);
        setLocation(origin.x, origin.y);
    }

    /**
     * Only the first reaction is drawn; with "A = B; C = D" the figure shows "A = B" and the
     * tooltip points to the right-click menu for the rest.
     */
    private void placeData() {
        group.clear();
        String reactions = data.getInfo();
        if (reactions == null) {
            // With no reaction info only this notice is added, and getEditMenus returns null, so
            // no menu can later ask for a layout.
            TextRepository.TextBox tb = new TextRepository.TextBox();
            tb.setText("No reaction data.");
            tb.initialization(pane, null);
            tb.setRectBound();
            group.add(tb);
            return;
        }
        StringTokenizer st = new StringTokenizer(reactions, ";");
        placeComponents(st.nextToken().trim());
        tooltiptext = st.hasMoreTokens()
            ? "Mouse right-click to check other reactions."
            : "The only reaction for this EC number.";
    }

    /** place components according to reactions given as parameter. */
    private void placeComponents(String reaction) {
        // A null reaction keeps the existing components and maps and only repeats the layout
        // below, so a reaction must have been placed before; one shown as text has no layout.
        if (reaction != null) {
            group.clear();
            maps = null;
            arrow = null;
            subsL = new ArrayList<AbstractComponent>();
            prodL = new ArrayList<AbstractComponent>();
            // Both heights are reset before generateMolecules recomputes them for the new
            // reaction.
            prod_Hmax = Float.MIN_VALUE;
            subs_Hmax = Float.MIN_VALUE;

            // A reaction without '=' is shown as plain text in a 200 by 100 box and arrow stays
            // null, so later relayouts stop at the arrow check.
            if (reaction.indexOf('=') < 0) {
                TextRepository.TextBox tb = new TextRepository.TextBox();
                tb.setText(reaction);
                tb.initialization(pane, null);
                tb.setRectBound(200, 100);
                add(tb);
                return;
            }
            // Text up to the first colon is dropped only when the colon is not at the start, so
            // "X:A + B = C" becomes "A + B = C".
            int i = reaction.indexOf(':');
            if (i > 0) { // we remove ID-kind of information (C00XXX:)
                reaction = reaction.substring(i + 1);
            }

            // The list holds the substrates, then the separator, then the products. With
            // coefficients expanded, "2 A" yields two "A" entries; otherwise it stays one "2 A"
            // entry, which generateMolecules strips for the lookup but keeps as the label.
            LinkedList separated = MolNameUtils.parseFormula(reaction, null,
                                                cbMenuValue[COEFFICIENT]);

            // Mection maps to each compound
            maps = data.getMapping(reaction);

            // One iterator serves both calls: the first consumes the substrates and the separator,
            // and the second reads the products to the end.
            ListIterator li = separated.listIterator();
            subs_Hmax = generateMolecules(li, subsL);
            prod_Hmax = generateMolecules(li, prodL);

            // arrow and arrowhead are generated.
            arrow = new LineRepository.EnzArrow();
            arrow.initialization(pane, new Point2D.Float(0, 0));
            add(arrow);
            // The heads come from the spaced separator: " = " sets both arguments, " <= " only the
            // first, and anything else, such as " => ", only the second.
            if (reaction.indexOf(" = ") > 0) {
                arrow.setArrowHeadTypes(4, 4);
            } else if (reaction.indexOf(" <= ") > 0) {
                arrow.setArrowHeadTypes(4, 0);
            } else {
                arrow.setArrowHeadTypes(0, 4);
            }

            int intensity = 0, intensities[] = null;
            // Intensities are looked up by the id without its first three characters. For a
            // strongest value of 50 the line colour becomes (255, 155, 0) and the first line
            // property is 50 / 20 = 2 by integer division; no data or a zero maximum gives 5.
            intensities =
                ((LineRepository.EnzArrow) arrow).getGeneIntensities(data.id().substring(3));
            if (intensities != null) {
                intensity = maxValueOf(intensities);
            }
            if (intensity != 0) {
                arrow.setLineColor(new Color(255, 255 - 2 * intensity, 0));
                arrow.setLineProperty(intensity / 20, 0);
            } else {
                arrow.setLineProperty(5, 0);
            }
        }
        // A null reaction reaches this point without any equation drawn when the reaction is text
        // only or none was placed yet, and then nothing is laid out.
        if (arrow == null) return;

        // The first layout has no bounds and starts at (0,0); a relayout starts from the group's
        // current location, so toggling a view keeps the figure where it is.
        Point2D.Float current_location =
            (rectBound == null) ? new Point2D.Float(0.0f, 0.0f) :
            getLocation();

        float ori_x = current_location.x, ori_y = current_location.y;
        // components are aligned depending on two possibilities.
        if (cbMenuValue[ALIGNMENT]) {
            alignMolecules(subsL, current_location, subs_Hmax); // substrate alignment
            arrow.setAlignment(0.5f, 0.5f);
            arrow.resizePosition(new Point2D.Float(40, 0),
                                 new Point2D.Float(0, 0),
                                 Cursor.SE_RESIZE_CURSOR, null);
            arrow.setLocation(current_location.x,
                              ori_y + Math.max(subs_Hmax, prod_Hmax) / 2);
            current_location.x += 60;
            current_location.y = ori_y;
            alignMolecules(prodL, current_location, prod_Hmax); // product alignment
        } else {
            // Two rows: the arrow sits centred under the substrate row, FILLSPACE below it, and
            // the products start back at ori_x. Example: origin (0,0), subs_Hmax 100 and a
            // substrate row ending at x 300 put the arrow at (150, 120) and the products at y 160.
            alignMolecules(subsL, current_location, subs_Hmax); // substrate alignment
            arrow.setAlignment(0.0f, 0.5f);
            arrow.resizePosition(new Point2D.Float(0, 40),
                                 new Point2D.Float(0, 0),
                                 Cursor.SE_RESIZE_CURSOR, null);
            arrow.setLocation((ori_x + current_location.x) / 2,
                              ori_y + subs_Hmax + FILLSPACE);
            current_location.x = ori_x;
            current_location.y += subs_Hmax + 3 * FILLSPACE;
            alignMolecules(prodL, current_location, prod_Hmax); // product alignment
        }
    }

    // generate molecules for li until Enzyme reaction symbol occurs.
    private float generateMolecules(Iterator<Comparable> li,
                                    ArrayList<AbstractComponent> array) {
        // Returns the tallest entry plus FILLSPACE, so a structure 80 high yields 100. Each
        // compound adds either a structure followed by its name label or a single text box, and
        // alignMolecules depends on that order.
        float max_height = Float.MIN_VALUE;
        while (li.hasNext()) {
            String mol = (String) li.next();
            DataRepository.MolData d = null;
            AbstractComponent comp = null;
            // The separator is consumed here, so the next call starts at the first product.
            if (MolNameUtils.isReactionSeparator(mol)) {
                break;
            }
            String moldata = mol;
            if (Character.isDigit(mol.charAt(0))
                && Character.isSpaceChar(mol.charAt(1))) {
                moldata = mol.substring(2);
            }
            // A compound found in the enzyme data gets a drawn structure; any other gets a boxed
            // name marked as having no structure.
            d = data.getMolData(moldata);
            Rectangle2D.Float r = null;
            if (d != null) {
                MolFigure mf = new MolFigure();
                mf.setData(d);
                mf.initialization(pane, new Point2D.Float(0.0f, 0.0f),
                                  zoomScale);
                mf.setRectBound(); // requires to setData first
                // The copies of one compound on a side are told apart by their order, so each
                // takes the colours of its own maps.
                int copy = 0;
                for (AbstractComponent c : array) {
                    if (c instanceof MolFigure && d.id().equals(((MolFigure) c).getData().id())) copy++;
                }
                mf.setMappingColors(maps, copy, true);
                add(mf);
                array.add(mf);
                r = mf.getRectBound();
                TextRepository.ArmName mn = new TextRepository.MolName();
                mn.setData(d);
                // The label sits directly under the structure (y = structure height) and is
                // FILLSPACE wider than it.
                mn.initialization(pane, new Point2D.Float(0.0f, r.height));
                mn.setText(mol);
                mn.setRectBound(r.width + FILLSPACE, FILLSPACE);
                add(mn);
                array.add(mn);
            } else {
                TextRepository.TextBox mn = new TextRepository.TextBox();
                mn.setText(moldata + "\n(no structure)");
                mn.initialization(pane, null);
                mn.setRectBound(STRUCTURE_WIDTH, FILLSPACE);
                r = mn.getRectBound();
                add(mn);
                array.add(mn);
            }
            max_height = Math.max(max_height, r.height + FILLSPACE);
        }
        return max_height;
    }

    // substrates or products are line-up.
    private void alignMolecules(ArrayList<AbstractComponent> array,
                                Point2D.Float ori, float max_height) {
        // Each entry is centred vertically within max_height; for max_height 100 and a part 60
        // high the offset is 20. Any entry that is not a TextBox takes the following entry as its
        // label, and x advances by the entry's width plus FILLSPACE. ori is moved in place, so the
        // caller sees where the row ends.
        Iterator it = array.iterator();
        while (it.hasNext()) {
            AbstractComponent mol = (AbstractComponent) it.next();
            Rectangle2D.Float r = mol.getRectBound();
            mol.setLocation(ori.x, ori.y + (max_height - r.height) / 2);
            if (!(mol instanceof TextRepository.TextBox)) {
                AbstractComponent mname = (AbstractComponent) it.next();
                mname.setLocation(ori.x,
                                  ori.y + (max_height - r.height) / 2 +
                                  mol.getPreferredSize().height);
                mol.setChain(mname);
            }
            ori.x += r.width + FILLSPACE;
        }
    }

    /** returns edit menu. */
    protected List<JMenuItem> getEditMenus(DrawPane pane) {
        // No menus are offered when there is no reaction info, the same case in which placeData
        // shows its notice.
        if (data.getInfo() == null) {
            return null;
        }
        JMenuItem mi;
        List<JMenuItem> mLL = new ArrayList<JMenuItem>();

        JMenu menu = new JMenu(IS_JP ? "情報" : "Information");
        menu.setMnemonic('I');
        mLL.add(menu);

        JMenu mdb = new JMenu(IS_JP ? "データベース" : "Database");
        menu.add(mdb);
        // All three database entries use the id without its first three characters.
        mdb.add(WebBrowser.urlMenuItem("ENZYME", 'e',
                                       "http://www.expasy.org/cgi-bin/get-enzyme-entry?" +
                                       data.id().substring(3)));
        mdb.add(WebBrowser.urlMenuItem("BRENDA", 'b',
                                       "http://www.brenda.uni-koeln.de/php/result_flat.php4?ecno=" +
                                       data.id().substring(3)));
        mdb.add(WebBrowser.urlMenuItem("KEGG", 'k',
                                       "http://www.genome.jp/dbget-bin/www_bget?ec:" +
                                       data.id().substring(3)));
        mi = new JMenuItem(IS_JP ? "原子マップ" : "Atom Mapping");
        mi.setMnemonic('m');
        // Atom numbering is switched on for every structure of the reaction now shown, on both
        // sides, before the mapping dialog opens.
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                Object o;
                for (Iterator li = subsL.iterator(); li.hasNext();) {
                    o = li.next();
                    if (o instanceof MolFigure) {
                        ((MolFigure) o).setAtomNumbering(true);
                    }
                }
                for (Iterator li = prodL.iterator(); li.hasNext();) {
                    o = li.next();
                    if (o instanceof MolFigure) {
                        ((MolFigure) o).setAtomNumbering(true);
                    }
                }
                outputMapping(); // acton depends on figures.
            }
        });
        menu.add(mi);

        menu = new JMenu(IS_JP ? "反応式" : "Reaction");
        menu.setMnemonic('R');
        mLL.add(menu);
        String rs = data.getInfo(), r;
        StringTokenizer st = new StringTokenizer(rs, ";");

        // One item per reaction; its command is the trimmed reaction text, which actionPerformed
        // hands to placeComponents.
        while (st.hasMoreTokens()) {
            r = st.nextToken().trim();
            mi = new JMenuItem(r);
            mi.setActionCommand(r);
            mi.addActionListener(this);
            menu.add(mi);
        }

        menu = new JMenu(IS_JP ? "表示" : "View");
        menu.setMnemonic('V');
        mLL.add(menu);
        // The check boxes start from the current flags, and their commands are the same name
        // constants that actionPerformed tests.
        for (int i = 0; i < cbMenuNames.length; i++) {
            mi = new JCheckBoxMenuItem(cbMenuNames[i], cbMenuValue[i]);
            mi.setMnemonic(cbMenuKey[i]);
            mi.setActionCommand(cbMenuNames[i]);
            mi.addActionListener(this);
            menu.add(mi);
        }
        return mLL;
    }

    /** shows mapping information. */
    public void outputMapping() {
        JDialog jd = new JDialog((JFrame) null, "Mapping Information");
        Container c = jd.getContentPane();
        c.setLayout(new BorderLayout());
        String rs = data.getInfo();
        StringTokenizer st = new StringTokenizer(rs, ";");
        String r;

        // With several reactions, each of the first 30 gets a tab titled by the abbreviated name
        // of its rarest compound, or a "text" tab when it has no '='; any further reactions are
        // left out after a notice.
        if (st.countTokens() > 1) {
            JTabbedPane tp = new JTabbedPane();
            tp.setBorder(null);
            for (int i = 0; st.hasMoreTokens() && i < 30; i++) {
                r = st.nextToken().trim();
                String tabname = chooseTabName(data, r);
                tabname = MolNameUtils.abbrevCompoundName(tabname);
                if (r.indexOf('=') >= 0) {
                    tp.addTab(tabname, makeMapPane(r));
                } else {
                    tp.addTab("text", makeMessagePanel(r));
                }
            }
            c.add(tp, BorderLayout.CENTER);
            if (st.hasMoreTokens()) {
                JOptionPane.showMessageDialog(null,
                                              "There are more than 30 reactions. (We skip the rest.)");
            }
        } else {
            // A single reaction is shown directly, without tabs.
            r = st.nextToken().trim();
            if (r.indexOf('=') >= 0) {
                c.add(makeMapPane(r), BorderLayout.CENTER);
            } else {
                c.add(makeMessagePanel(r), BorderLayout.CENTER);
            }
        }
        jd.pack();
        jd.setVisible(true);
    }

    /**
     * One text area per atom map of r, with r as the heading of each. The reaction placed is
     * mapped as for its figures, so its colours match them; colours wrap modulo
     * mapColors.length, so with four colours the fifth map reuses the first.
     */
    private JPanel makeMapPane(String r) {
        JPanel jp = new JPanel(false);
        jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        JTextArea ta;
        int i = 0;
        // r is read as placeComponents reads it, past an id before a colon
        for (Iterator li = data.getMapping(r.substring(r.indexOf(':') + 1)).iterator(); li.hasNext();) {
            AtomMap m = (AtomMap) li.next();
            ta = new JTextArea();
            ta.setEditable(false);
            ta.setForeground(MolFigure.mapColors[i]);
            ta.setText(r + "\n\n" + m.toString());
            jp.add(ta);
            i = (i + 1) % MolFigure.mapColors.length;
        }
        return jp;
    }

    // picks the compound of the reaction that occurs least often in all reactions.
    private String chooseTabName(DataRepository.EnzData data, String r) {
        int minVal = Integer.MAX_VALUE;
        String result = null;
        int i = r.indexOf(':');
        if (i > 0) { // we remove ID-kind of information (C00XXX:)
            r = r.substring(i + 1);
        }
        // Coefficients are not expanded here, so a "2 A" entry is stripped to "A" below before it
        // is counted.
        LinkedList l = MolNameUtils.parseFormula(r, null, false);
        for (ListIterator li = l.listIterator(); li.hasNext();) {
            String s = (String) li.next();
            // Any entry holding '=' is a separator ("=", "=>" or "<=") and is not a candidate.
            if (s.indexOf('=') >= 0) { // separator
                continue;
            }
            if (Character.isDigit(s.charAt(0))
                && Character.isSpaceChar(s.charAt(1))) {
                s = s.substring(2);
            }
            int k = occurrence(data.getInfo(), s);
            // Only a strictly smaller count replaces the choice, so ties keep the earliest
            // compound. Example: for "A + B = C" in the info "A + B = C; A = D", A occurs twice
            // and B once, so B is chosen.
            if (result == null || k < minVal) {
                minVal = k;
                result = s;
            }
        }
        return result;
    }

    /**
     * Counts every index where r starts in info, stepping just one character past each match, so
     * overlapping matches count: "aa" occurs twice in "aaa".
     */
    private static int occurrence(String info, String r) {
        int i = 0;
        for (int k = 0; (k = info.indexOf(r, k)) >= 0; k++) {
            i++;
        }
        return i;
    }

    private Component makeMessagePanel(String r) {
        JTextArea mp = new JTextArea();
        // the figure's font stays null until one is chosen in its properties or read
        if (fontStyle != null) mp.setFont(fontStyle);
        // Long reaction text wraps inside a fixed 300 by 100 preferred area.
        mp.setLineWrap(true);
        mp.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mp.setPreferredSize(new Dimension(300, 100));
        mp.setText(r);
        return mp;
    }

    /** toggles view options or switches the displayed reaction. */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        // A view toggle flips its flag and redraws the current reaction with
        // placeComponents(null); any other command is a reaction text, which is parsed and placed
        // afresh. Either way the bounds are then recomputed.
        if (cmd == cbMenuNames[ALIGNMENT] || cmd == cbMenuNames[COEFFICIENT]) {
            if (cmd == cbMenuNames[ALIGNMENT]) {
                cbMenuValue[ALIGNMENT] = !cbMenuValue[ALIGNMENT];
            } else if (cmd == cbMenuNames[COEFFICIENT]) {
                cbMenuValue[COEFFICIENT] = !cbMenuValue[COEFFICIENT];
            }
            placeComponents(null);
            setRectBound();
        } else { // called as accelerator
            placeComponents(cmd);
            setRectBound();
        }
    }

    public AbstractComponent createNew() {
        return new EnzFigure();
    }

    /* writes non-inherited data. */
    protected void bufferDataFormat(StringBuffer sb, Map bMap) {
        // Three lines follow the inherited data: ID, Zoom and the flags, such as "Prop\tfalse true
        // ", which processReadLine expects in that order.
        super.bufferDataFormat(sb, bMap);
        sb.append("ID\t").append(data.id()).append("\n");
        sb.append("Zoom\t").append(zoomScale).append("\n");
        sb.append("Prop\t");
        for (int i = 0; i < cbMenuValue.length; i++) {
            sb.append(cbMenuValue[i]).append(" ");
        }
        sb.append("\n");
    }

    /* processes non-inherited one-line data. */
    protected String processReadLine(BufferedReader br)
        throws IOException {
        // Each block reads a new line only when its prefix matched, so the lines must come as ID,
        // Zoom, Prop; the line returned is the first one this method did not consume.
        String s = super.processReadLine(br);
        if (s.startsWith("ID\t")) {
            String id = s.substring(3).trim();
            data = DataRepository.EnzData.searchEnzymeEntry(id, true);
            // A typed reaction is in no database: the figure keeps its id and its saved parts.
            if (data == null) {
                data = new DataRepository.EnzData(-1L, id, id, null, (short) -1, (short) -1);
            }
            s = br.readLine();
        }
        if (s.startsWith("Zoom\t")) {
            StringTokenizer st = new StringTokenizer(s);
            st.nextToken(); // Zoom
            zoomScale = Float.valueOf(st.nextToken()).floatValue();
            s = br.readLine();
        }
        if (s.startsWith("Prop\t")) {
            StringTokenizer st = new StringTokenizer(s);
            st.nextToken(); // Prop
            // Flags missing from a short Prop line keep their current values.
            for (int i = 0; i < cbMenuValue.length && st.hasMoreTokens();
                 i++) {
                cbMenuValue[i] = Boolean.valueOf(st.nextToken())
                                        .booleanValue();
            }
            // The figure is built here, once the id, zoom and flags are all known.
            placeData();
            s = br.readLine();
        }
        return s;
    }

}
