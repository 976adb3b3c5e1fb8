package multiView;

import canvas.DrawPane;
import canvas.TextRepository;
import canvas.View;

import draw2d.MOLformat;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import metabolic.MolFigure;

/**
 * A window showing MOL files as molecules in a grid, each named by its file. The molecules are
 * figures on a drawing pane with the preview toolbar, so they can be selected and copied to a
 * map.
 */
public class ArrayFigure extends View.Base {

	/** room between the cells and for the name under each molecule */
	private static final int GAP = 20, NAME_HEIGHT = 20;

	private File[] files = null;
	private JToolBar toolBar = new JToolBar();
	private JScrollPane scroll = null;

	public ArrayFigure(File[] files, String title) {
		this.files = files;
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		canvas = new DrawPane(this, message);
		canvas.newDraw(title, true);

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		scroll = new JScrollPane(canvas);
		canvas.setViewport(scroll.getViewport());
		cp.add(scroll, BorderLayout.CENTER);
		cp.add(toolBar, BorderLayout.NORTH);
		cp.add(message, BorderLayout.SOUTH);
		toolBar.setRollover(true);
		canvas.prepareMenusForPreview(toolBar);
	}

	/**
	 * Reads the files and lays their molecules out in rows, about as many columns as rows. A
	 * file that cannot be read is reported and left out.
	 */
	public void dispInitProcess() {
		List<MolFigure> figures = new ArrayList<MolFigure>();
		List<String> names = new ArrayList<String>();
		float cellW = 0, cellH = 0;
		for (int i = 0; i < files.length; i++) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(files[i]));
				MOLformat mol = new MOLformat();
				try {
					mol.read(reader);
				} finally {
					reader.close();
				}
				String name = files[i].getName();
				if (name.toLowerCase().endsWith(".mol")) name = name.substring(0, name.length() - 4);
				MolFigure mf = new MolFigure(name, files[i].getPath(), mol);
				// a file with no 2D coordinates is laid out
				mf.setAutoDrawing(!hasCoordinates(mol));
				mf.initialization(canvas, new Point2D.Float(0, 0));
				mf.setRectBound();
				Rectangle2D.Float r = mf.getRectBound();
				cellW = Math.max(cellW, r.width);
				cellH = Math.max(cellH, r.height);
				figures.add(mf);
				names.add(name);
			} catch (Exception e) {
				System.out.println("in processing file " + files[i]);
				e.printStackTrace();
			}
		}

		int columns = Math.max(1, (int) Math.ceil(Math.sqrt(figures.size())));
		cellW += GAP;
		cellH += NAME_HEIGHT + GAP;
		for (int i = 0; i < figures.size(); i++) {
			MolFigure mf = figures.get(i);
			Point2D.Float p = new Point2D.Float(GAP / 2 + (i % columns) * cellW, GAP / 2 + (i / columns) * cellH);
			canvas.getLayer().addNew(mf, p, 0);
			Rectangle2D.Float r = mf.getRectBound();
			TextRepository.TextBox name = new TextRepository.TextBox();
			name.initialization(canvas, new Point2D.Float(r.x, r.y + r.height));
			name.setText(names.get(i));
			name.setRectBound(Math.max(r.width, 60), NAME_HEIGHT);
			canvas.getLayer().add(name);
			mf.setChain(name);
		}
		canvas.unselectAllSymbols();

		Dimension d = canvas.getPictureSize();
		canvas.setPaperSize(d);
		scroll.setPreferredSize(new Dimension(Math.min(d.width + 20, 900), Math.min(d.height + 20, 650)));
	}

	/** whether the atoms of a MOL table are not all at one point */
	private static boolean hasCoordinates(MOLformat mol) {
		for (int i = 1; i < mol.numberOfNodes; i++) {
			if (mol.tx[i] != mol.tx[0] || mol.ty[i] != mol.ty[0]) return true;
		}
		return mol.numberOfNodes < 2;
	}
}
