/*
 * Supplies compact property pickers: a colour box and three line-style boxes, each drawing its
 * items as small icons through a shared renderer base. Every box fixes its size to one shared
 * dimension. ComboCellRenderer lets the standard list renderer apply selection colours, then hands
 * the item to a subclass hook that replaces text and icon. The colour box copies a process-wide
 * palette whose last entry is a marker that opens a shared colour chooser. The width, pattern and
 * arrow boxes all list the same integer codes and differ only in how their renderers paint them.
 */
package canvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

//=================
// COMBO BOX
//=================
public interface ComboRepository {

  /**
   * Interface fields are implicitly public, static and final, so this size, the marker colour and
   * the chooser below are shared by every box of every kind.
   */
  final static Dimension dim = new Dimension(60, 25);
  final static Color chooserColor= new Color(255,255,254);
  static JColorChooser colorChooser = new JColorChooser();

  /***************************List Cell Renderer************************/

  abstract static class ComboCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object> {

	/**
	 * The superclass call applies the list's selection and focus colours first; the subclass hook
	 * then overwrites text and icon, and the same renderer instance is returned for every cell.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setRendering(value);
		return this;
	}

	abstract void setRendering(Object value);
  }

  static class ColorComboBox extends JComboBox implements ActionListener {

	/**
	 * Palette copied into each new box: a null entry shown as "default", fixed colours, and
	 * chooserColor last as the "others" marker. The marker is recognised by identity, so this
	 * exact object must stay in the last slot.
	 */
	public static Color defColor[] = {null, Color.black, Color.gray, Color.lightGray, Color.white,
			    Color.red, Color.green, Color.blue, Color.yellow,
			    Color.magenta, Color.pink, Color.orange, Color.cyan,
			    chooserColor};
	/**
	 * This box's own list, the backing store of its model.
	 */
	Vector<Color> colors = null;

	/**
	 * The colour selected before the "others" marker, selected again when the chooser is
	 * cancelled.
	 */
	private Color previous = null;

	/**
	 * Adds c to the shared palette just before the marker; a colour already present by equals is
	 * ignored. With 14 entries the new array has 15: entries 0 to 12 copied, c at 13, the marker
	 * at 14. Only boxes built afterwards see it, since each constructor copies the array.
	 */
	public static void registerColor(Color c) {
		for(int i=0; i<defColor.length; i++)
			if(c.equals(defColor[i]))
				return;

		Color[] colarray = new Color[defColor.length+1];
		for(int i=0; i<defColor.length-1; i++)
			colarray[i] = defColor[i];
		colarray[defColor.length-1] = c;
		colarray[defColor.length] = defColor[defColor.length-1];
		defColor = colarray;
	}

	public ColorComboBox() {
		super();
		colors = new Vector<Color>();
		for(int i=0; i<defColor.length; i++)
			colors.add(defColor[i]);
		// DefaultComboBoxModel keeps using the given Vector as its item list, so colors and the
		// model hold the same items.
		setModel(new DefaultComboBoxModel<Color>(colors));
		setRenderer(new ColorCellRenderer());
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
		// The box listens to itself so that picking the marker opens the chooser.
		addActionListener(this);
	}

	public ColorComboBox(Color color) {
		this();
		setColor(color);
	}

	public void setColor(Color color) {
		setSelectedItem(color);
	}

	public Color getColor() {
		return (Color) getSelectedItem();
	}

	/**
	 * Any selection other than the "others" marker is kept as is, and remembered.
	 */
	public void actionPerformed(ActionEvent e) {
		// The marker is tested by identity; any other pick is recorded so a cancelled chooser can
		// restore it.
		if(getSelectedItem()!=chooserColor) {
			previous = getColor();
			return;
		}

		// An empty panel as preview removes the chooser's preview area.
		colorChooser.setPreviewPanel(new JPanel(false));
		// The dialog is modal, so setVisible below blocks until OK or Cancel has run one of the
		// two listeners.
		JDialog dialog = JColorChooser.createDialog(null, "Color Choice",
		    true, colorChooser,
		    new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			  Color color = colorChooser.getColor();
			  // Removing first keeps one entry per colour; the chosen colour is then placed just
			  // before the marker and selected, which fires the outer listener again and records
			  // it as previous.
			  removeItem(color);
			  insertItemAt(color, getItemCount()-1);
			  setSelectedItem(color);
			  colors.remove(color);
			  colors.add(colors.size()-1, color);
			}
		    },
		    new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			  // Restores the pick made before the marker was chosen.
			  setSelectedItem(previous);
			}
		    }
		);
		dialog.setVisible(true);
	}

	class ColorCellRenderer extends ComboCellRenderer {

		/**
		 * Each cell shows a fresh 40x15 colour icon, with a single space as its text.
		 */
		void setRendering(Object value) {
			Color color = (Color) value;
			setText(" ");
			setIcon(new ColorIcon(color, 40, 15));
		}
	}

	class ColorIcon implements Icon {

		protected Color col;
		protected int width, height;

		public ColorIcon(Color col, int width, int height) {
			this.col = col;
			this.width = width;
			this.height = height;
		}

		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}

		/**
		 * Three cases by value: null draws the word "default" in the drawing's default colour, the
		 * marker draws "others" in black, and any other colour fills the whole icon area.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (col==null) {
				g.setColor(AbstractComponent.defaultColor);
				if (col==null) {
					g.drawString("default", x+3, y+12);
				}
			} else if (col==chooserColor) {
				g.setColor(Color.BLACK);
				g.drawString("others", x+3, y+12);
			} else {
				g.setColor(col);
				g.fillRect(x, y, width, height);
			}
		}
	}
  }

  abstract static class LineComboBox extends JComboBox {
	public LineComboBox() {
		// All three subclasses list the same integer codes from arrowtypes; each renderer reads a
		// code its own way.
		super(LineRepository.LineBase.arrowtypes);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
	}

	/**
	 * val1 goes to LineStroke.getStroke as the first argument and val2 as the second; the width
	 * box varies val1, the pattern box varies val2.
	 */
	class StrokeIcon implements Icon {

		int val1, val2, width, height;

		StrokeIcon(int v1, int v2, int w, int h) {
			val1 = v1;
			val2 = v2;
			width = w;
			height = h;
		}

		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.black);
			g2.setStroke(LineStroke.getStroke(val1, val2));
			// With val1 of 0 no line is drawn, leaving only the cell's text.
			if (val1 != 0)
				g2.drawLine(x, y + height / 2, x + width, y + height / 2);
		}
	}
  }

  static class WidthComboBox extends LineComboBox {
	public WidthComboBox() {
		super();
		setRenderer(new StrokeWidthCellRenderer());
	}

	class StrokeWidthCellRenderer extends ComboCellRenderer {
		void setRendering(Object value) {
			// The code becomes the stroke's first argument with pattern 0, and the label shows
			// LineStroke.getWidth of that code.
			int i = ((Integer) value).intValue();
			setText("" + LineStroke.getWidth(i));
			setIcon(new StrokeIcon(i, 0, 40, 15));
		}
	}
  }

  static class PatternComboBox extends LineComboBox {
	public PatternComboBox() {
		super();
		setRenderer(new StrokePatternCellRenderer());
	}

	class StrokePatternCellRenderer extends ComboCellRenderer {

		void setRendering(Object value) {
			int i = ((Integer) value).intValue();
			setText("");
			// The first stroke argument is fixed at 5 so that only the pattern differs between
			// rows.
			setIcon(new StrokeIcon(5, i, 40, 15));
		}
	}
  }

  static class ArrowComboBox extends LineComboBox {
	public ArrowComboBox() {
		super();
		setRenderer(new ArrowPatternCellRenderer());
	}

	class ArrowPatternCellRenderer extends ComboCellRenderer {

		void setRendering(Object value) {
			int i = ((Integer) value).intValue();
			setText("");
			setIcon(new ArrowIcon(i, 40, 15));
		}
	}

	class ArrowIcon implements Icon {

		int type, width, height;

		ArrowIcon(int t, int w, int h) {
			type = t;
			width = w;
			height = h;
		}

		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.black);
			// A fixed stroke draws the shaft across the icon's middle; the head goes at the right
			// end, with the left end passed as the other point so it faces right.
			g2.setStroke(LineStroke.getStroke(2,0));
			g2.drawLine(x, y + height / 2, x + width, y + height / 2);
			Point2D.Float pf = new Point2D.Float(x, y + height / 2);
			LineRepository.Line.drawArrowHead(g2, new Point2D.Float(x + width, y + height / 2), pf, type, 1.0f, Color.white, Color.black);
		}
	}
  }
}
