package metabolic;

import alg.graph.GraphData;
import alg.graph.GraphNode;

import canvas.AbstractComponent;
import canvas.AbstractFigure;
import canvas.DrawPane;
import canvas.LineRepository;
import canvas.PropertiesDialog;

import doctype.AbstractDoc;

import draw2d.ConnectionTable;
import draw2d.Draw2D;
import draw2d.MOLformat;
import draw2d.Reactant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import map.AtomMap;

import util.CustomFileFilter;
import util.MolMass;

/**
 * A molecule on a drawing: the structure formula of its Reactant (bonds with wedges and hashes,
 * atom symbols with hydrogens and charges in element colours), laid out from the MOL coordinates
 * or by Draw2D, scaled, rotated and flipped like the other figures. Atoms traced or selected are
 * kept as highlights, and atoms paired by the atom maps of a reaction are coloured alike.
 * Coordinates are MOL units (y up) times the scale in pixels.
 */
public class MolFigure
	extends AbstractFigure
	implements MolecularData
{
	/** pixels per MOL coordinate unit; Draw2D lays bonds 1.0 long */
	public static final float DEFSCALE = 20.0f;

	/** colours of the atom maps of a reaction, one per map in the order the maps are listed */
	public static Color[] mapColors = {
		new Color(0x00, 0x66, 0xff), new Color(0x00, 0x99, 0x00),
		new Color(0xcc, 0x00, 0xcc), new Color(0xff, 0x66, 0x00)
	};

	/** shared by the MOL file menus here and in MolEdit, made on first use */
	public static JFileChooser chooser = null;

	/** {symbol, Color} rows; other symbols take the figure's font colour */
	private static Object[][] atomColors = defaultAtomColors();

	/** blank space around the drawing */
	private static final float MARGIN = 4;
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	/** an element symbol with its count, as in "CH2OH" */
	private static final Pattern UNIT = Pattern.compile("([A-Z][a-z]*)([0-9]*)");

	public Reactant react = null;

	private String title = null;
	/** the id read from a drawing whose entry was not found, kept to be saved again */
	private String missingId = null;
	private GraphData gData = null;
	private float scale = DEFSCALE;
	/** the scale and font given at initialization, which setOriginalSize goes back to */
	private float originalScale = DEFSCALE;
	private Font originalFont = null;
	private float scaleBackup = DEFSCALE;
	private boolean autoDrawing = false;
	private boolean numbering = false;
	/** the structure was changed from its database entry, so the MOL text is saved */
	private boolean edited = false;
	private BitSet highlights = new BitSet();
	private Color[] mappedColors = null;
	/** the chain menu of the R atoms at amountPositions, made again when the R atoms change */
	private CompoundAmountMenu amount = null;
	private int[] amountPositions = null;

	/** the drawing's frame: MOL extent of the shown atoms and where it starts in the figure */
	private float minX = 0, maxX = 0, maxY = 0, padX = MARGIN, padY = MARGIN;

	/** the reactant and MOL table that react.cTable was last checked for */
	private Reactant tableOf = null;
	private MOLformat tableMol = null;

	public MolFigure() {
		objectLabel = "MolFigure";
	}

	/**
	 * A molecule with no database entry, e.g. a MOL file or a SMILES input.
	 * @param title its name (may be null)
	 * @param file where it came from, shown as its tooltip when there is no name
	 */
	public MolFigure(String title, String file, MOLformat mol) {
		this();
		this.title = title;
		String name = (title != null && title.length() > 0) ? title : file;
		react = new Reactant(name == null ? "" : name, mol);
		tooltiptext = name;
	}

	//-----------------------------------------------------------------------------
	// data
	//-----------------------------------------------------------------------------

	/** The structure is read from the entry at initialization, unless react is already set. */
	public void setData(DataRepository.Base d) {
		data = d;
		gData = (d == null) ? null : d.gData;
		if (d != null) tooltiptext = d.toString();
	}

	public GraphData getGraphData() {
		return gData;
	}

	public void setGraphData(GraphData g) {
		gData = g;
	}

	private void makeReactant() {
		String mol = data.getInfo();
		if (mol == null) return;
		react = new Reactant(data.id(), mol);
		if (autoDrawing) layout();
	}

	private void layout() {
		if (react.molF.numberOfNodes > 0) Draw2D.drawAutomatically(react);
	}

	/** true lays the molecule out by Draw2D instead of using the MOL file's coordinates */
	public void setAutoDrawing(boolean b) {
		autoDrawing = b;
		if (b && react != null) layout();
	}

	public void setAtomNumbering(boolean b) {
		numbering = b;
	}

	public void setScale(float s) {
		scale = s;
	}

	/** back to the scale and font of initialization */
	public void setOriginalSize() {
		scale = originalScale;
		if (originalFont != null) fontStyle = originalFont;
		setRectBound();
	}

	/** Takes react (and react.molF) as they are now, after the structure was changed. */
	public void setMolCoordinates() {
		highlights.clear();
		if (react != null) table();
		setRectBound();
	}

	/** the atoms traced or selected; the set itself, which callers change in place */
	public BitSet getHighlights() {
		return highlights;
	}

	public void setHighlights(BitSet b) {
		highlights = b;
	}

	public void clearHighlights() {
		highlights.clear();
	}

	/** the enzyme arrows attached to this molecule, or null when nothing is attached */
	public List<LineRepository.EnzArrow> getEnzymes() {
		if (connected == null) return null;
		List<LineRepository.EnzArrow> list = new ArrayList<LineRepository.EnzArrow>();
		for (AbstractComponent c : connected) {
			if (c instanceof LineRepository.EnzArrow) list.add((LineRepository.EnzArrow) c);
		}
		return list;
	}

	/**
	 * Colours the atoms that the atom maps of a reaction pair up: the atoms of this molecule
	 * paired by the k-th map get mapColors[k], on whichever side of the reaction it stands, so
	 * the colours follow the maps as EnzFigure lists them. index is the copy of the compound on
	 * its side (0 for the first): the compound's maps go, in order, each to the first copy whose
	 * atoms they leave free, so in 2 A = B the map of one half of B pairs the first A and the map
	 * of the other half the second. show false takes the colours away.
	 */
	public void setMappingColors(LinkedList maps, int index, boolean show) {
		mappedColors = null;
		if (!show || maps == null || data == null || react == null) return;
		int n = react.molF.numberOfNodes;
		Color[] colors = new Color[n];
		List<BitSet> copies = new ArrayList<BitSet>();
		int k = 0;
		for (Iterator it = maps.iterator(); it.hasNext(); k++) {
			AtomMap map = (AtomMap) it.next();
			Color c = mapColors[k % mapColors.length];
			// direction 0 reads the x side of the map, 1 the y side
			for (short side = 0; side < 2; side++) {
				if (!data.id().equals(side == 0 ? map.xID : map.yID)) continue;
				BitSet atoms = new BitSet();
				for (int i = 0; i < Math.min(n, map.mapsize()); i++) {
					if (map.isMapped(i, side)) atoms.set(i);
				}
				int copy = 0;
				while (copy < copies.size() && copies.get(copy).intersects(atoms)) copy++;
				if (copy == copies.size()) copies.add(new BitSet());
				copies.get(copy).or(atoms);
				if (copy != index) continue;
				for (int i = atoms.nextSetBit(0); i >= 0; i = atoms.nextSetBit(i + 1)) colors[i] = c;
			}
		}
		mappedColors = colors;
	}

	public static Object[][] getAtomColors() {
		return atomColors;
	}

	public static void setAtomColors(Object[][] colors) {
		atomColors = colors;
	}

	public static void resetAtomColors() {
		atomColors = defaultAtomColors();
	}

	private static Object[][] defaultAtomColors() {
		return new Object[][] {
			{ "O", defaultOxygenColor }, { "N", defaultNitrogenColor },
			{ "S", defaultSulfurColor }, { "P", defaultPhosphorusColor } };
	}

	private Color symbolColor(String symbol) {
		for (int i = 0; i < atomColors.length; i++) {
			if (atomColors[i][0].equals(symbol)) return (Color) atomColors[i][1];
		}
		return fontColor != null ? fontColor : defaultFontColor;
	}

	/**
	 * Formula, masses and counts, tab-separated.
	 * @param withSmiles adds the SMILES
	 */
	public String getMolecularInformation(boolean withSmiles) {
		StringBuffer sb = new StringBuffer();
		if (data != null) {
			sb.append("ID: ").append(data.id()).append("\t");
			sb.append("Name: ").append(data.name()).append("\t");
		} else if (title != null && title.length() > 0) {
			sb.append("Name: ").append(title).append("\t");
		}
		if (react == null) return sb.toString();
		String formula = react.toFormula();
		sb.append("Formula: ").append(formula).append("\t");
		sb.append("Exact mass: ").append(MolMass.massFormat.format(MolMass.molecularMass(formula, true))).append("\t");
		sb.append("Average mass: ").append(MolMass.massFormat.format(MolMass.molecularMass(formula, false))).append("\t");
		sb.append("Atoms: ").append(react.molF.numberOfNodes).append("\t");
		sb.append("Bonds: ").append(react.molF.numberOfEdges);
		if (withSmiles) sb.append("\tSMILES: ").append(react.toSmiles(true));
		return sb.toString();
	}

	//-----------------------------------------------------------------------------
	// component
	//-----------------------------------------------------------------------------

	public void initialization(DrawPane pane, Point2D.Float p) {
		initialization(pane, p, scale);
	}

	/**
	 * A null point leaves the figure where it is. A figure given an entry reads its structure
	 * here.
	 */
	public void initialization(DrawPane pane, Point2D.Float p, float scale) {
		this.pane = pane;
		this.scale = originalScale = scale;
		lineColor = defaultBondColor;
		lineStroke = defaultLineStroke;
		fontColor = defaultFontColor;
		fontStyle = originalFont = defaultAtomFontStyle;
		fixedRatio = true;
		if (react == null && data != null) makeReactant();
		setEditing(false);
		if (p != null) setLocation(p.x, p.y);
	}

	protected AbstractComponent createNew() {
		return new MolFigure();
	}

	/** The copy has its own structure and highlights, so editing one leaves the other. */
	public Object clone() {
		MolFigure mf = (MolFigure) super.clone();
		if (react != null) mf.react = new Reactant(react.id, react.molF.copyCoordinates());
		mf.highlights = (BitSet) highlights.clone();
		mf.amount = null;
		return mf;
	}

	protected GeneralPath newBoundary(float w, float h) {
		return new GeneralPath(new Rectangle2D.Float(0, 0, w, h));
	}

	/**
	 * (0,0) fits the figure to the molecule at its scale; another size rescales the molecule to
	 * fit in it, centred.
	 */
	public void setRectBound(float width, float height) {
		if (react != null && (width != 0 || height != 0)) fitScale(width, height);
		float[] size = measure();
		if (width == 0 && height == 0) {
			width = size[0];
			height = size[1];
		} else {
			padX += (width - size[0]) / 2;
			padY += (height - size[1]) / 2;
		}
		rectBound.setRect(rectBound.x, rectBound.y, width, height);
		boundary = makeBoundary(width, height);
		setCtrlPoints(width, height, 8);
	}

	/** the box the figure takes on the drawing, rotation included */
	public Rectangle2D.Float getBoundingBox() {
		return (Rectangle2D.Float) boundary.getBounds2D();
	}

	private void fitScale(float width, float height) {
		float[] size = measure();
		float molW = maxX - minX, molH = maxY - minY();
		float s = Float.MAX_VALUE;
		if (molW > 0) s = Math.min(s, (width - (size[0] - molW * scale)) / molW);
		if (molH > 0) s = Math.min(s, (height - (size[1] - molH * scale)) / molH);
		if (s != Float.MAX_VALUE) scale = Math.max(s, 0.5f);
	}

	private float minY() {
		MOLformat m = react.molF;
		ConnectionTable t = table();
		float y = Float.MAX_VALUE;
		for (int i = 0; i < m.numberOfNodes; i++) {
			if (!t.isHiddenNode(i)) y = Math.min(y, m.ty[i]);
		}
		return y == Float.MAX_VALUE ? maxY : y;
	}

	/**
	 * Sets the drawing's frame from the shown atoms and their labels and returns the size the
	 * figure needs, {width, height}.
	 */
	private float[] measure() {
		if (react == null || react.molF.numberOfNodes == 0) {
			padX = padY = MARGIN;
			String id = (data != null) ? data.id() : missingId;
			if (react == null && id != null && fontStyle != null) {
				// room for the id that is drawn instead
				return new float[] { width(id, fontStyle) + 2 * MARGIN, fontStyle.getSize2D() + 2 * MARGIN };
			}
			return new float[] { 4 * MARGIN, 4 * MARGIN };
		}
		MOLformat m = react.molF;
		ConnectionTable t = table();
		minX = Float.MAX_VALUE;
		maxX = maxY = -Float.MAX_VALUE;
		for (int i = 0; i < m.numberOfNodes; i++) {
			if (t.isHiddenNode(i)) continue;
			minX = Math.min(minX, m.tx[i]);
			maxX = Math.max(maxX, m.tx[i]);
			maxY = Math.max(maxY, m.ty[i]);
		}
		if (minX == Float.MAX_VALUE) minX = maxX = maxY = 0;
		padX = padY = 0;
		Drawing d = new Drawing(false, false, 0, 0);
		Rectangle2D.Float r = null;
		for (int i = 0; i < d.n; i++) {
			if (!d.shown[i]) continue;
			Rectangle2D.Float a = new Rectangle2D.Float(d.p[i].x, d.p[i].y, 0, 0);
			if (d.labels[i] != null) a.add(d.labels[i].box);
			if (numbering) a.add(numberBox(d, i));
			if (r == null) r = a;
			else r.add(a);
		}
		if (r == null) r = new Rectangle2D.Float();
		padX = MARGIN - r.x;
		padY = MARGIN - r.y;
		return new float[] { r.width + 2 * MARGIN, r.height + 2 * MARGIN };
	}

	/** react.cTable, rebuilt when react.molF was replaced under it */
	private ConnectionTable table() {
		ConnectionTable t = react.cTable;
		if (t == null || t.numberOfNodes() != react.molF.numberOfNodes
			|| (react == tableOf && react.molF != tableMol)) {
			t = react.cTable = new ConnectionTable(react.molF, true);
		}
		tableOf = react;
		tableMol = react.molF;
		return t;
	}

	//-----------------------------------------------------------------------------
	// atoms on the drawing
	//-----------------------------------------------------------------------------

	/** an atom's symbol with its hydrogens, charge or group, laid out around the atom */
	private static class Label {
		List<String> text = new ArrayList<String>();
		List<Boolean> sub = new ArrayList<Boolean>();
		List<Float> x = new ArrayList<Float>();
		String charge = null;
		float chargeX, baseline;
		Color color;
		Rectangle2D.Float box;
	}

	/** positions, labels and neighbours of the atoms, in the figure (local) or on the drawing */
	private class Drawing {
		MOLformat m = react.molF;
		ConnectionTable t = table();
		int n = m.numberOfNodes;
		Point2D.Float[] p = new Point2D.Float[n];
		boolean[] shown = new boolean[n];
		List<List<Integer>> adj = new ArrayList<List<Integer>>();
		Label[] labels = new Label[n];

		/**
		 * @param absolute on the drawing (rotated and placed) rather than in the unrotated figure
		 * @param move shift the highlighted atoms by (dx,dy) on the drawing
		 */
		Drawing(boolean absolute, boolean move, int dx, int dy) {
			Point2D.Float loc = getLocation();
			for (int i = 0; i < n; i++) {
				shown[i] = !t.isHiddenNode(i);
				float x = padX + (flipH ? maxX - m.tx[i] : m.tx[i] - minX) * scale;
				float y = padY + (maxY - m.ty[i]) * scale;
				if (absolute) {
					p[i] = rotatePoint(x, y);
					p[i].x += loc.x;
					p[i].y += loc.y;
					if (move && highlights.get(i)) {
						p[i].x += dx;
						p[i].y += dy;
					}
				} else {
					p[i] = new Point2D.Float(x, y);
				}
				adj.add(new ArrayList<Integer>());
			}
			for (int j = 0; j < m.numberOfEdges; j++) {
				int a = m.bondBlock[j][0] - 1, b = m.bondBlock[j][1] - 1;
				if (!shown[a] || !shown[b]) continue;
				adj.get(a).add(b);
				adj.get(b).add(a);
			}
			for (int i = 0; i < n; i++) {
				if (shown[i]) labels[i] = makeLabel(this, i);
			}
		}
	}

	private static String chargeText(short code) {
		switch (code) {
			case 1: return "3+";
			case 2: return "2+";
			case 3: return "+";
			case 4: return "\u2022";
			case 5: return "\u2212";
			case 6: return "2\u2212";
			case 7: return "3\u2212";
			default: return null;
		}
	}

	private Font smallFont() {
		return fontStyle.deriveFont(fontStyle.getSize2D() * 0.75f);
	}

	private static float width(String s, Font f) {
		return (float) f.getStringBounds(s, FRC).getWidth();
	}

	/**
	 * Carbon is left unlabelled unless it is alone, terminal, charged or a folded group. The
	 * hydrogens go to the side away from the bonds ("OH", "HO"), the charge at the end.
	 */
	private Label makeLabel(Drawing d, int i) {
		String symbol = d.t.getAtom(i);
		String descrip = d.t.getDescrip(i);
		String charge = chargeText(d.m.charge2[i]);
		int degree = d.adj.get(i).size();
		boolean group = descrip != null && !descrip.matches("H[0-9]*");
		if (!group && symbol.equals("C") && degree > 1 && charge == null) return null;

		// units: an element symbol and its count
		List<String[]> units = new ArrayList<String[]>();
		if (group) {
			Matcher mt = UNIT.matcher(symbol + descrip);
			while (mt.find()) units.add(new String[] { mt.group(1), mt.group(2) });
		} else {
			units.add(new String[] { symbol, "" });
			if (descrip != null) units.add(new String[] { "H", descrip.substring(1) });
		}
		if (units.isEmpty()) units.add(new String[] { symbol + (descrip == null ? "" : descrip), "" });
		int anchor = 0;
		// bonds coming from the right put the rest of the label on the left
		float sumDx = 0;
		for (int k : d.adj.get(i)) sumDx += d.p[k].x - d.p[i].x;
		if (units.size() > 1 && degree > 0 && sumDx > 0.1f) {
			Collections.reverse(units);
			anchor = units.size() - 1;
		}

		Font main = fontStyle, small = smallFont();
		float size = fontStyle.getSize2D();
		Label l = new Label();
		float[] start = new float[units.size()];
		float x = -width(units.get(anchor)[0], main) / 2;
		for (int k = anchor - 1; k >= 0; k--) {
			x -= width(units.get(k)[0], main) + width(units.get(k)[1], small);
		}
		for (int k = 0; k < units.size(); k++) {
			start[k] = x;
			l.text.add(units.get(k)[0]);
			l.sub.add(Boolean.FALSE);
			l.x.add(x);
			x += width(units.get(k)[0], main);
			if (units.get(k)[1].length() > 0) {
				l.text.add(units.get(k)[1]);
				l.sub.add(Boolean.TRUE);
				l.x.add(x);
				x += width(units.get(k)[1], small);
			}
		}
		if (charge != null) {
			l.charge = charge;
			l.chargeX = x;
			x += width(charge, small);
		}
		l.baseline = d.p[i].y + size * 0.36f;
		l.color = (mappedColors != null && mappedColors[i] != null) ? mappedColors[i] : symbolColor(units.get(anchor)[0]);
		l.box = new Rectangle2D.Float(d.p[i].x + start[0] - 1, d.p[i].y - size * 0.5f - 1,
			x - start[0] + 2, size + 2);
		return l;
	}

	private Rectangle2D.Float numberBox(Drawing d, int i) {
		Point2D.Float q = numberPoint(d, i);
		Font f = smallFont();
		String s = String.valueOf(i);
		return new Rectangle2D.Float(q.x, q.y - f.getSize2D() * 0.8f, width(s, f), f.getSize2D());
	}

	private Point2D.Float numberPoint(Drawing d, int i) {
		Label l = d.labels[i];
		if (l != null) return new Point2D.Float(l.box.x + l.box.width, l.box.y + 2);
		float r = radius() * 0.6f;
		return new Point2D.Float(d.p[i].x + r, d.p[i].y - r);
	}

	/** how near an atom the pointer must come, and the size of a highlight */
	private float radius() {
		float size = fontStyle != null ? fontStyle.getSize2D() : 8;
		return Math.max(CTRL_POINT_TOLERANCE + 1, size * 0.7f);
	}

	//-----------------------------------------------------------------------------
	// drawing
	//-----------------------------------------------------------------------------

	public void draw(Graphics2D g2, boolean isPrinting) {
		draw(g2, isPrinting, false, 0, 0);
	}

	/**
	 * @param moveSelected draws the highlighted atoms shifted by (dx,dy), as they are dragged
	 */
	public void draw(Graphics2D g2, boolean isPrinting, boolean moveSelected, int dx, int dy) {
		if (fillColor != null && boundary != null) {
			g2.setColor(fillColor);
			g2.fill(boundary);
		}
		if (react == null) {
			// an entry whose structure cannot be found shows its id
			if (boundary == null) return;
			g2.setColor(defaultHiddenColor);
			g2.setStroke(defaultCtrlStroke);
			g2.draw(boundary);
			String id = (data != null) ? data.id() : missingId;
			if (id != null) {
				Rectangle2D r = boundary.getBounds2D();
				g2.setFont(fontStyle);
				g2.drawString(id, (float) r.getX() + 2, (float) r.getCenterY() + 3);
			}
			return;
		}
		if (react.molF.numberOfNodes == 0) return;
		Drawing d = new Drawing(true, moveSelected, dx, dy);
		Stroke savedStroke = g2.getStroke();
		float r = radius();

		for (int i = highlights.nextSetBit(0); i >= 0 && i < d.n; i = highlights.nextSetBit(i + 1)) {
			Ellipse2D.Float e = new Ellipse2D.Float(d.p[i].x - r, d.p[i].y - r, 2 * r, 2 * r);
			g2.setColor(new Color(255, 0, 0, 90));
			g2.fill(e);
			g2.setColor(defaultHighlightColor);
			g2.setStroke(defaultCtrlStroke);
			g2.draw(e);
		}

		g2.setStroke(lineStroke != null ? lineStroke : defaultLineStroke);
		for (int j = 0; j < d.m.numberOfEdges; j++) {
			drawBond(g2, d, j);
		}

		for (int i = 0; i < d.n; i++) {
			Label l = d.labels[i];
			if (l == null) continue;
			g2.setColor(l.color);
			for (int k = 0; k < l.text.size(); k++) {
				boolean sub = l.sub.get(k).booleanValue();
				g2.setFont(sub ? smallFont() : fontStyle);
				g2.drawString(l.text.get(k), d.p[i].x + l.x.get(k).floatValue(),
					l.baseline + (sub ? fontStyle.getSize2D() * 0.25f : 0));
			}
			if (l.charge != null) {
				g2.setFont(smallFont());
				g2.drawString(l.charge, d.p[i].x + l.chargeX, l.baseline - fontStyle.getSize2D() * 0.45f);
			}
		}

		if (numbering) {
			g2.setFont(smallFont());
			g2.setColor(defaultCtrlColor);
			for (int i = 0; i < d.n; i++) {
				if (!d.shown[i]) continue;
				Point2D.Float q = numberPoint(d, i);
				g2.drawString(String.valueOf(i), q.x, q.y);
			}
		}

		if (isEditing()) {
			// editing marks: every atom that has no symbol drawn
			g2.setColor(Color.gray);
			g2.setStroke(defaultCtrlStroke);
			for (int i = 0; i < d.n; i++) {
				if (d.shown[i] && d.labels[i] == null) {
					g2.draw(new Ellipse2D.Float(d.p[i].x - 2, d.p[i].y - 2, 4, 4));
				}
			}
		}
		g2.setStroke(savedStroke);
	}

	private Color bondColor(int atom) {
		if (mappedColors != null && mappedColors[atom] != null) return mappedColors[atom];
		return lineColor != null ? lineColor : defaultBondColor;
	}

	private void drawBond(Graphics2D g2, Drawing d, int j) {
		short[] bond = d.m.bondBlock[j];
		int a = bond[0] - 1, b = bond[1] - 1;
		if (!d.shown[a] || !d.shown[b]) return;
		Point2D.Float pa = d.p[a], pb = d.p[b];
		float len = (float) pa.distance(pb);
		if (len < 0.5f) return;
		Rectangle2D ra = d.labels[a] == null ? null : d.labels[a].box;
		Rectangle2D rb = d.labels[b] == null ? null : d.labels[b].box;
		// unit normal of the bond
		float nx = -(pb.y - pa.y) / len, ny = (pb.x - pa.x) / len;
		float off = Math.max(2f, len * 0.16f);
		Color ca = bondColor(a), cb = bondColor(b);

		switch (bond[2]) {
		case 2:
		case 4: {
			int side = doubleSide(d, a, b, nx, ny);
			boolean aromatic = bond[2] == 4;
			if (side == 0 && !aromatic) {
				line(g2, shift(pa, nx, ny, off / 2), shift(pb, nx, ny, off / 2), ra, rb, ca, cb, 0);
				line(g2, shift(pa, nx, ny, -off / 2), shift(pb, nx, ny, -off / 2), ra, rb, ca, cb, 0);
			} else {
				if (side == 0) side = 1;
				line(g2, pa, pb, ra, rb, ca, cb, 0);
				Stroke s = g2.getStroke();
				if (aromatic) {
					float w = (lineStroke != null) ? lineStroke.getWidth() : 1;
					g2.setStroke(new BasicStroke(Math.max(w, 1), BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_ROUND, 10, new float[] { 2, 2 }, 0));
				}
				line(g2, shift(pa, nx, ny, side * off), shift(pb, nx, ny, side * off), ra, rb, ca, cb, len * 0.15f);
				g2.setStroke(s);
			}
			break;
		}
		case 3:
			line(g2, pa, pb, ra, rb, ca, cb, 0);
			line(g2, shift(pa, nx, ny, off), shift(pb, nx, ny, off), ra, rb, ca, cb, 0);
			line(g2, shift(pa, nx, ny, -off), shift(pb, nx, ny, -off), ra, rb, ca, cb, 0);
			break;
		default:
			if (bond[3] == 1 || bond[3] == 6 || bond[3] == 4) {
				Point2D.Float[] c = clip(pa, pb, ra, rb);
				if (c != null) stereoBond(g2, c[0], c[1], nx, ny, bond[3], ca);
			} else {
				line(g2, pa, pb, ra, rb, ca, cb, 0);
			}
		}
	}

	/**
	 * Which side the second line of a double bond goes: toward the centre of its ring, or toward
	 * the side where the neighbours are; 0 centres the two lines (C=O, or neighbours on both sides).
	 */
	private int doubleSide(Drawing d, int a, int b, float nx, float ny) {
		List<Integer> ring = ringPath(d, a, b);
		Point2D.Float pa = d.p[a];
		if (ring != null) {
			float cx = 0, cy = 0;
			for (int k : ring) {
				cx += d.p[k].x;
				cy += d.p[k].y;
			}
			cx /= ring.size();
			cy /= ring.size();
			return ((cx - pa.x) * nx + (cy - pa.y) * ny) > 0 ? 1 : -1;
		}
		if ((d.adj.get(a).size() == 1 && d.labels[a] != null)
			|| (d.adj.get(b).size() == 1 && d.labels[b] != null)) return 0;
		int sum = 0;
		for (int end : new int[] { a, b }) {
			for (int k : d.adj.get(end)) {
				if (k == a || k == b) continue;
				float dot = (d.p[k].x - pa.x) * nx + (d.p[k].y - pa.y) * ny;
				sum += dot > 0 ? 1 : -1;
			}
		}
		return Integer.signum(sum);
	}

	/** the shortest way from a to b not over their own bond, up to 8 atoms, or null */
	private List<Integer> ringPath(Drawing d, int a, int b) {
		int[] prev = new int[d.n];
		int[] depth = new int[d.n];
		Arrays.fill(prev, -2);
		LinkedList<Integer> queue = new LinkedList<Integer>();
		queue.add(a);
		prev[a] = -1;
		while (!queue.isEmpty()) {
			int u = queue.removeFirst();
			if (depth[u] >= 7) continue;
			for (int v : d.adj.get(u)) {
				if (u == a && v == b) continue;
				if (prev[v] != -2) continue;
				prev[v] = u;
				depth[v] = depth[u] + 1;
				if (v == b) {
					List<Integer> path = new ArrayList<Integer>();
					for (int k = b; k != -1; k = prev[k]) path.add(k);
					return path;
				}
				queue.add(v);
			}
		}
		return null;
	}

	private static Point2D.Float shift(Point2D.Float p, float nx, float ny, float f) {
		return new Point2D.Float(p.x + nx * f, p.y + ny * f);
	}

	/**
	 * A bond line out of the labels' boxes, in two colours when its atoms differ.
	 * @param trim shortens the ends that have no label (the inner line of a double bond)
	 */
	private static void line(Graphics2D g2, Point2D.Float a, Point2D.Float b, Rectangle2D ra, Rectangle2D rb,
							 Color ca, Color cb, float trim) {
		Point2D.Float[] c = clip(a, b, ra, rb);
		if (c == null) return;
		float len = (float) a.distance(b);
		float ux = (b.x - a.x) / len, uy = (b.y - a.y) / len;
		if (trim > 0) {
			if (ra == null) { c[0].x += ux * trim; c[0].y += uy * trim; }
			if (rb == null) { c[1].x -= ux * trim; c[1].y -= uy * trim; }
			if ((c[1].x - c[0].x) * ux + (c[1].y - c[0].y) * uy <= 0) return;
		}
		if (ca.equals(cb)) {
			g2.setColor(ca);
			g2.draw(new Line2D.Float(c[0], c[1]));
		} else {
			Point2D.Float mid = new Point2D.Float((a.x + b.x) / 2, (a.y + b.y) / 2);
			g2.setColor(ca);
			g2.draw(new Line2D.Float(c[0], mid));
			g2.setColor(cb);
			g2.draw(new Line2D.Float(mid, c[1]));
		}
	}

	/** the segment a-b with its ends taken out of the two boxes; null when nothing is left */
	private static Point2D.Float[] clip(Point2D.Float a, Point2D.Float b, Rectangle2D ra, Rectangle2D rb) {
		float dx = b.x - a.x, dy = b.y - a.y;
		float t0 = ra == null ? 0 : exit(a, dx, dy, ra);
		float t1 = rb == null ? 0 : exit(b, -dx, -dy, rb);
		if (t0 + t1 >= 1) return null;
		return new Point2D.Float[] {
			new Point2D.Float(a.x + dx * t0, a.y + dy * t0),
			new Point2D.Float(b.x - dx * t1, b.y - dy * t1) };
	}

	/** how far along (dx,dy) from p the line leaves r, plus a pixel; 0 when p is outside r */
	private static float exit(Point2D.Float p, float dx, float dy, Rectangle2D r) {
		if (!r.contains(p)) return 0;
		float t = Float.MAX_VALUE;
		if (dx > 0) t = Math.min(t, (float) ((r.getMaxX() - p.x) / dx));
		if (dx < 0) t = Math.min(t, (float) ((r.getMinX() - p.x) / dx));
		if (dy > 0) t = Math.min(t, (float) ((r.getMaxY() - p.y) / dy));
		if (dy < 0) t = Math.min(t, (float) ((r.getMinY() - p.y) / dy));
		if (t == Float.MAX_VALUE) return 0;
		return t + 1f / (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** a wedge (1), a hashed wedge (6) or a wavy line (4), narrow at a */
	private static void stereoBond(Graphics2D g2, Point2D.Float a, Point2D.Float b, float nx, float ny,
								   int stereo, Color c) {
		float len = (float) a.distance(b);
		float w = Math.max(1.5f, len * 0.12f);
		g2.setColor(c);
		if (stereo == 1) {
			GeneralPath wedge = new GeneralPath();
			wedge.moveTo(a.x, a.y);
			wedge.lineTo(b.x + nx * w, b.y + ny * w);
			wedge.lineTo(b.x - nx * w, b.y - ny * w);
			wedge.closePath();
			g2.fill(wedge);
		} else if (stereo == 6) {
			int k = Math.max(4, (int) (len / 3));
			for (int i = 1; i <= k; i++) {
				float t = (float) i / k;
				float x = a.x + (b.x - a.x) * t, y = a.y + (b.y - a.y) * t;
				g2.draw(new Line2D.Float(x + nx * w * t, y + ny * w * t, x - nx * w * t, y - ny * w * t));
			}
		} else {
			int k = Math.max(4, (int) (len / 2.5f));
			GeneralPath wave = new GeneralPath();
			wave.moveTo(a.x, a.y);
			for (int i = 1; i <= k; i++) {
				float t = (float) i / k;
				float amp = (i == k) ? 0 : ((i % 2 == 0) ? w : -w) * 0.8f;
				wave.lineTo(a.x + (b.x - a.x) * t + nx * amp, a.y + (b.y - a.y) * t + ny * amp);
			}
			g2.draw(wave);
		}
	}

	/** a mark at an atom in the graphics' own colour (MolEdit draws it in XOR mode) */
	public void highlightPosition(Graphics2D g2, int pos) {
		if (react == null || pos < 0 || pos >= react.molF.numberOfNodes) return;
		Point2D.Float p = new Drawing(true, false, 0, 0).p[pos];
		float r = radius();
		g2.fill(new Ellipse2D.Float(p.x - r, p.y - r, 2 * r, 2 * r));
	}

	/** a text beside an atom in the graphics' own colour */
	public void drawStringAt(Graphics2D g2, int pos, String s) {
		if (react == null || pos < 0 || pos >= react.molF.numberOfNodes) return;
		Point2D.Float p = new Drawing(true, false, 0, 0).p[pos];
		float r = radius() * 0.6f;
		g2.setFont(fontStyle);
		g2.drawString(s, p.x + r, p.y - r);
	}

	//-----------------------------------------------------------------------------
	// pointing at atoms
	//-----------------------------------------------------------------------------

	/** the atom at a point of the drawing, or -1 */
	public int getPositionToHighlight(Point2D.Float point) {
		return getPositionToHighlight(point, false);
	}

	/**
	 * @param withHidden also the atoms hidden in folded groups
	 * @return the atom (0-based, as in the MOL file and the atom maps) nearest the point, or -1
	 * when none is near it
	 */
	public int getPositionToHighlight(Point2D.Float point, boolean withHidden) {
		if (react == null || react.molF.numberOfNodes == 0) return -1;
		Drawing d = new Drawing(true, false, 0, 0);
		int best = -1;
		double bestDistance = radius();
		for (int i = 0; i < d.n; i++) {
			if (!d.shown[i] && !withHidden) continue;
			double distance = point.distance(d.p[i]);
			if (d.labels[i] != null && d.labels[i].box.contains(point)) distance = Math.min(distance, bestDistance / 2);
			if (distance <= bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Selects the atom at a point: it alone, or with extend toggled in the selection.
	 */
	public void selectPoint(Point point, boolean extend) {
		int i = getPositionToHighlight(new Point2D.Float(point.x, point.y));
		if (!extend) highlights.clear();
		if (i < 0) return;
		if (extend) highlights.flip(i);
		else highlights.set(i);
	}

	/** Selects the atoms in the rectangle of two corners, hidden ones too; extend keeps the rest. */
	public void selectRegion(Point corner1, Point corner2, boolean extend) {
		if (!extend) highlights.clear();
		if (react == null) return;
		Rectangle2D.Float r = new Rectangle2D.Float(Math.min(corner1.x, corner2.x), Math.min(corner1.y, corner2.y),
			Math.abs(corner1.x - corner2.x), Math.abs(corner1.y - corner2.y));
		Drawing d = new Drawing(true, false, 0, 0);
		for (int i = 0; i < d.n; i++) {
			if (r.contains(d.p[i])) highlights.set(i);
		}
	}

	/**
	 * The bond (0-based row of the bond block) that joins the selection to the rest of the
	 * molecule, or -1 unless there is exactly one.
	 */
	public int returnBrokenBondPosition() {
		if (react == null) return -1;
		int found = -1;
		MOLformat m = react.molF;
		for (int j = 0; j < m.numberOfEdges; j++) {
			if (highlights.get(m.bondBlock[j][0] - 1) != highlights.get(m.bondBlock[j][1] - 1)) {
				if (found >= 0) return -1;
				found = j;
			}
		}
		return found;
	}

	public boolean isMouseOnSelected(Point point) {
		int i = getPositionToHighlight(new Point2D.Float(point.x, point.y));
		return i >= 0 && highlights.get(i);
	}

	//-----------------------------------------------------------------------------
	// properties
	//-----------------------------------------------------------------------------

	protected void exportProperties(PropertiesDialog pdialog) {
		scaleBackup = scale;
		super.exportProperties(pdialog);
	}

	/** A new size in the dialog rescales the molecule. */
	protected void importProperties(PropertiesDialog pdialog) {
		float w = rectBound.width, h = rectBound.height;
		super.importProperties(pdialog);
		if (rectBound.width != w || rectBound.height != h) setRectBound(rectBound.width, rectBound.height);
	}

	protected void restoreProperties() {
		scale = scaleBackup;
		super.restoreProperties();
	}

	//-----------------------------------------------------------------------------
	// menus
	//-----------------------------------------------------------------------------

	protected List<JMenuItem> getEditMenus(final DrawPane drawPane) {
		if (react == null) return null;
		List<JMenuItem> menus = new ArrayList<JMenuItem>();

		JMenuItem mi = new JMenuItem(IS_JP ? "構造式の編集" : "Edit Structure");
		mi.setMnemonic('e');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openEditor(drawPane);
			}
		});
		menus.add(mi);

		mi = new JMenuItem(IS_JP ? "原子の色" : "Atom Colors");
		mi.setMnemonic('c');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AtomColorFrame frame = new AtomColorFrame();
				frame.setTitle(IS_JP ? "原子の色" : "Atom Colors");
				// the colours show on the drawing once the window is put away
				frame.addComponentListener(new ComponentAdapter() {
					public void componentHidden(ComponentEvent ev) {
						drawPane.repaint();
					}
				});
				frame.pack();
				frame.setVisible(true);
			}
		});
		menus.add(mi);

		mi = new JCheckBoxMenuItem(IS_JP ? "原子番号" : "Atom Numbering", numbering);
		mi.setMnemonic('n');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAtomNumbering(!numbering);
				setRectBound();
				resizeConnectors();
				drawPane.store();
				drawPane.repaint();
			}
		});
		menus.add(mi);

		mi = new JMenuItem(IS_JP ? "MOLファイル表示" : "View MOL file");
		mi.setMnemonic('v');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showMOLformatDialog(drawPane.getFrame());
			}
		});
		menus.add(mi);

		mi = new JMenuItem(IS_JP ? "MOLファイル保存" : "Save MOL file");
		mi.setMnemonic('s');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMolFile(react.molF);
			}
		});
		menus.add(mi);

		int[] positions = rPositions();
		// the figure keeps its chain menu while its R atoms stay, so what was chosen and ticked
		// narrows the next choice; an edited structure gets a new menu
		if (positions.length > 0 && (amount == null || !Arrays.equals(positions, amountPositions))) {
			amount = new CompoundAmountMenu(positions, this);
			amountPositions = positions;
			// a chosen chain changes an atom's symbol, which the table then shows; the menu closes
			// before the chosen item acts, so the table is rebuilt after it
			amount.addMenuListener(new MenuListener() {
				public void menuSelected(MenuEvent e) {}
				public void menuCanceled(MenuEvent e) {}
				public void menuDeselected(MenuEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							react.cTable = new ConnectionTable(react.molF, true);
							setRectBound();
							resizeConnectors();
							drawPane.repaint();
						}
					});
				}
			});
		}
		if (positions.length > 0) menus.add(amount);
		return menus;
	}

	/** the R atoms, those CompoundAmountMenu instantiates */
	private int[] rPositions() {
		MOLformat m = react.molF;
		int count = 0;
		for (int i = 0; i < m.numberOfNodes; i++) {
			if (m.atomSymbol[i].startsWith("R")) count++;
		}
		int[] positions = new int[count];
		count = 0;
		for (int i = 0; i < m.numberOfNodes; i++) {
			if (m.atomSymbol[i].startsWith("R")) positions[count++] = i;
		}
		return positions;
	}

	/**
	 * MolEdit works on react itself in its own window; when the window closes (Apply, Cancel, or
	 * the close box, which cancels) the figure takes react as it was left.
	 */
	private void openEditor(final DrawPane drawPane) {
		final String before = react.molF.toString();
		final JFrame frame = new JFrame();
		final MolEdit editor = new MolEdit(frame, data, react);
		frame.getContentPane().add(editor);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				editor.exitAction(false);
			}

			public void windowClosed(WindowEvent e) {
				if (react.molF.toString().equals(before)) return;
				react.cTable = new ConnectionTable(react.molF, true);
				edited = true;
				setMolCoordinates();
				resizeConnectors();
				drawPane.store();
				drawPane.repaint();
			}
		});
		frame.pack();
		frame.setLocationRelativeTo(drawPane);
		frame.setVisible(true);
	}

	public void showMOLformatDialog(JFrame parent) {
		JDialog dialog = new JDialog(parent, IS_JP ? "MOLファイル" : "MOL file");
		JTextArea area = new JTextArea(react.molF.toString(), 20, 70);
		area.setFont(new Font("Monospaced", Font.PLAIN, 12));
		area.setEditable(false);
		dialog.getContentPane().add(new JScrollPane(area));
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	/** asks for a file and writes the MOL text to it */
	public void saveMolFile(MOLformat mol) {
		if (chooser == null) {
			chooser = new JFileChooser(".");
			chooser.addChoosableFileFilter(new CustomFileFilter("mol", "MOL File"));
		}
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".mol")) file = new File(file.getPath() + ".mol");
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			writer.print(mol.toString());
			writer.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Cannot save " + file + "\n" + e, "Alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	//-----------------------------------------------------------------------------
	// the drawing's text format
	//-----------------------------------------------------------------------------

	/**
	 * After the common lines: the entry's id (found again in AbstractDoc.compHash), the name,
	 * the scale, the options (auto drawing, numbering, flip), the atoms' mapping colours and, for
	 * a molecule with no entry or changed from it, "MOL\t<lines>" and its MOL text.
	 */
	protected void bufferDataFormat(StringBuffer sb, Map map) {
		super.bufferDataFormat(sb, map);
		String id = (data != null) ? data.id() : missingId;
		if (id != null) sb.append("ID\t").append(id).append("\n");
		if (title != null && title.length() > 0) sb.append("Title\t").append(title).append("\n");
		sb.append("Scale\t").append(scale).append("\n");
		sb.append("Prop\t").append(autoDrawing).append(" ").append(numbering).append(" ").append(flipH).append("\n");
		if (mappedColors != null) {
			sb.append("Mapped\t");
			for (int i = 0; i < mappedColors.length; i++)
				sb.append(mappedColors[i] == null ? "-" : Integer.toString(mappedColors[i].getRGB())).append(" ");
			sb.append("\n");
		}
		if (react != null && (data == null || edited)) {
			String mol = react.molF.toString();
			int lines = 0;
			for (int i = 0; i < mol.length(); i++) {
				if (mol.charAt(i) == '\n') lines++;
			}
			sb.append("MOL\t").append(lines).append("\n").append(mol);
		}
	}

	protected String processReadLine(BufferedReader reader) throws IOException {
		String line = super.processReadLine(reader);
		String id = null;
		StringBuffer mol = null;
		if (line.startsWith("ID\t")) {
			id = line.substring(3).trim();
			line = reader.readLine();
		}
		if (line.startsWith("Title\t")) {
			title = line.substring(6);
			line = reader.readLine();
		}
		if (line.startsWith("Scale\t")) {
			scale = Float.parseFloat(line.substring(6).trim());
			line = reader.readLine();
		}
		if (line.startsWith("Prop\t")) {
			StringTokenizer st = new StringTokenizer(line.substring(5));
			autoDrawing = Boolean.valueOf(st.nextToken()).booleanValue();
			numbering = Boolean.valueOf(st.nextToken()).booleanValue();
			flipH = Boolean.valueOf(st.nextToken()).booleanValue();
			line = reader.readLine();
		}
		if (line.startsWith("Mapped\t")) {
			String[] colors = line.substring(7).trim().split(" ");
			mappedColors = new Color[colors.length];
			for (int i = 0; i < colors.length; i++)
				if (!colors[i].equals("-")) mappedColors[i] = new Color(Integer.parseInt(colors[i]));
			line = reader.readLine();
		}
		if (line.startsWith("MOL\t")) {
			int lines = Integer.parseInt(line.substring(4).trim());
			mol = new StringBuffer();
			for (int i = 0; i < lines; i++) mol.append(reader.readLine()).append("\n");
			line = reader.readLine();
		}

		if (id != null) {
			setData(AbstractDoc.compHash.get(id.toLowerCase()));
			missingId = (data == null) ? id : null;
			GraphNode node = AbstractDoc.IDtoNode.get(id);
			if (node != null) gData = node.inf();
		}
		react = null;
		if (mol != null) {
			// the saved coordinates are drawn as they were, without a new layout
			String name = id != null ? id : (title != null ? title : "");
			react = new Reactant(name, mol.toString());
			edited = data != null;
			if (data == null && name.length() > 0) tooltiptext = name;
		} else if (data != null) {
			makeReactant();
		}
		originalScale = scale;
		originalFont = fontStyle;
		return line;
	}
}
