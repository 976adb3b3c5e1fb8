/*
 * Edits the 2D drawing, atom order and stereo parities of one Reactant's MOL-format table in a
 * Swing panel. The constructor snapshots the coordinates and builds MolPanel, whose init creates
 * the MolFigure mf that every other member draws through and edits. The tab pane's selected index
 * is the editing mode: paint and mouse handlers branch on it, so tab 0 selects and drags atoms,
 * tabs 1 and 2 number atoms or cycle chirality, and tab 3 only displays. Tab buttons reach
 * actionPerformed by action command, toolbar Actions call mf directly, and exitAction ends the
 * session by keeping the edits or restoring the snapshot, then disposing the window.
 */
package metabolic;

import canvas.AbstractComponent;
import canvas.IconRepository;

import draw2d.ConnectionTable;
import draw2d.Draw2D;
import draw2d.MOLformat;
import draw2d.Reactant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import react.ReactantGraph;

import util.CustomFileFilter;

public class MolEdit extends JPanel implements ActionListener{
	
	/**
	 * Ten spaces that formString cuts from to left-pad, so it can pad by at most ten characters.
	 */
	final static String space = "          ";

	JScrollPane jsp = new JScrollPane();
	/**
	 * Its selected index is read as the current mode by paintComponent and every mouse handler.
	 */
	JTabbedPane tp = null;

	/**
	 * The mode values equal the tab indices in the order the constructor adds the tabs, so
	 * reordering the tabs changes what each mode means; the mouse handlers' literal 0 is
	 * STRUCT_MODE.
	 */
	static final int INFO_MODE = 3;
	static final int CHIRAL_MODE = 2;
	static final int NUMBER_MODE = 1;
	static final int STRUCT_MODE = 0;
	
	/**
	 * Text before the first colon becomes the button label and the rest its tooltip in
	 * makeButtonPanel; the constant itself becomes the action command that actionPerformed matches
	 * by identity.
	 */
	static final String CHKCHIRAL = "Check chirality:<HTML>Mouse-click chiral carbon to<BR>change its chirality. This button <BR>highlights incorrect positions.</HTML>";
	static final String AUTO = "Order automatically:<HTML>Mouse-click atoms to specify your<BR>own order. When done, press this<BR>button to order the rest.<HTML>";
	static final String RESETNUM = "Clear numberings:Clear current numbering.";
	static final String UNDONUM = "Undo numberings:Undo one step.";
	static final String SAVE = "Save";
	static final String SAVEAS = "Save As";
	static final String HYDRO ="Remove hydrogens:<HTML>Delete explicitly written hydrogens,<BR>if exist.</HTML>";
	static final String ABBREV = "Fold selected group:<HTML>First mouse-select a region,<BR>then press this button to abbreviate it.</HTML>";
	static final String RESETABB = "Unfold all groups:Cancel all abbreviations.";
	static final String APPLY = "Apply changes";
	static final String CANCEL = "Cancel all";
	static final String REDO = "Redo coordinate change";
	static final String UNDO = "Undo coordinate change";
	static final String COLOR = "Intensity color";
	
	/**
	 * Filtered to .mol files at the end of the constructor and opened by replace.
	 */
	private final JFileChooser jfc = new JFileChooser(".");
	
	private JFrame parent = null;
	private MolFigure mf = null;
	private MolPanel molPanel = null;
	/**
	 * Coordinate copy taken at construction; Cancel puts it back.
	 */
	private MOLformat orig = null;
	/** the caller's Reactant, which fold, unfold and Open replace in the editor */
	private Reactant origReact = null;
	
	/**
	 * Pixels per MOL coordinate unit. The zoom actions keep it between 5 and 40 in steps of 5, and
	 * mouseReleased uses it to turn a pixel drag into coordinate units.
	 */
	private float zoomScale = 25.0f;
	
	/**
	 * Right-aligns i in a field of width l, e.g. i=42, l=5 gives "   42"; a number already l or
	 * more characters long is returned unpadded.
	 */
	private static String formString(int i,int l){
		String ans = new Integer(i).toString();
		if(ans.length() < l) ans = space.substring(0,l-ans.length()) + ans;
		return ans;
	}

	/**
	 * Separate frame with source and target directory fields; both of its buttons only hide it.
	 */
	PropFrame propFrame = new PropFrame();
	

	/**
	 * molPanel must be built before anything reads mf, because MolPanel.init is what creates mf;
	 * the information tab below and the button listeners rely on it.
	 */
	public MolEdit(JFrame _parent,DataRepository.Base base,Reactant react){
		parent = _parent;
		// Taken before any editing so Cancel can restore the starting coordinates.
		orig = react.molF.copyCoordinates();
		origReact = react;
		molPanel = new MolPanel(base,react);
		jsp.setViewportView(molPanel);
		parent.setTitle("MOL-format Editor");
		
		
		setLayout(new BorderLayout());
		
		JButton bt = new JButton(AbstractComponent.IS_JP?"MOLファイル表示":"View MOL file");
		bt.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				mf.showMOLformatDialog(parent);
			}
		});


		JButton bt1 = new JButton(AbstractComponent.IS_JP?"変更を反映":"Apply&Exit");
		bt1.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				exitAction(true);
			}
		});

		JButton bt2 = new JButton(AbstractComponent.IS_JP?"キャンセル":"Cancel");
		bt2.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				exitAction(false);
			}
		});

		JPanel jp = new JPanel(false);
		jp.setLayout(new GridLayout(1,0));
		jp.add(bt);
		jp.add(bt1);
		jp.add(bt2);
		add(jp,BorderLayout.SOUTH);
	
		// Toolbar buttons appear in this array's order.
		add(constructToolBar(new Action[]{
			new FileOpen(), new Exit(), new FileSaveAs(),new ZoomIn(),new ZoomOut(),
			new FlipV(),new FlipH(),new Rotate(),new RotateB(),
			new FontL(),new FontS()
		}),BorderLayout.NORTH);
		
		
		// Tabs are added in STRUCT, NUMBER, CHIRAL, INFO order to match the mode constants.
		tp = new JTabbedPane();
		tp.setTabPlacement(JTabbedPane.BOTTOM);
		add(tp,BorderLayout.EAST);

		JPanel jp1 = new JPanel(false);
		makeButtonPanel(new String[]{
			ABBREV,
			RESETABB,
		},jp1);
		tp.addTab(AbstractComponent.IS_JP?"XY座標の編集":"Edit XY coordinate",jp1);

		JPanel jp2 = new JPanel(false);
		makeButtonPanel(new String[]{
			AUTO,
			RESETNUM,
			UNDONUM,
			HYDRO,
		},jp2);
		tp.addTab(AbstractComponent.IS_JP?"原子並び順の変更":"Reorder atom block",jp2);
		
		JPanel jp3 = new JPanel(false);
		makeButtonPanel(new String[]{
			CHKCHIRAL,
		},jp3);
		tp.addTab(AbstractComponent.IS_JP?"不斉情報の記入":"Edit chirality",jp3);

		JTextArea jta = new JTextArea();
		// Tabs become newlines so each field of the information string sits on its own line.
		jta.setText(mf.getMolecularInformation(true).replace('\t','\n'));
		jta.setEditable(false);
		tp.addTab(AbstractComponent.IS_JP?"分子情報":"Molecular information",new JScrollPane(jta));

		// Opening on the information tab means the first paint is non-editing and mouse editing
		// stays off until the user switches tabs.
		tp.setSelectedIndex(INFO_MODE);

		// Adding tp to the split pane also takes it out of the EAST slot, since an AWT component
		// has only one parent.
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,jsp,tp),BorderLayout.CENTER);
		jfc.setFileFilter(new CustomFileFilter("mol","MOL File"));
	}
	
	/**
	 * A colon at index 0 or no colon leaves the whole string as the label with no tooltip; each
	 * button gets a 20x10 rigid gap above it.
	 */
	private void makeButtonPanel(String[] s,JPanel jp){
		jp.setLayout(new BoxLayout(jp,BoxLayout.Y_AXIS));
		for(int i=0;i<s.length;i++){
			int idx = s[i].indexOf(":");
			String key = idx > 0 ? s[i].substring(0,idx):s[i];
			JButton jb = new JButton(key);
			jb.setActionCommand(s[i]);
			jb.addActionListener(this);
			jb.setAlignmentX(Component.CENTER_ALIGNMENT);
			if(idx > 0) jb.setToolTipText(s[i].substring(idx+1));
			jp.add(Box.createRigidArea(new Dimension(20,10)));
			jp.add(jb);
		}
	}
	
	/**
	 * Commands are compared with ==, which matches because each button's command is the very
	 * constant passed to makeButtonPanel; an equal string from elsewhere would not match.
	 */
	public void actionPerformed(ActionEvent ae){
		String action = ae.getActionCommand();
		if(action == UNDONUM) molPanel.undoNumbering(false);
		else if(action == RESETNUM) molPanel.undoNumbering(true);
		else if(action == AUTO) molPanel.numberAutomatically();
		else if(action == HYDRO) System.out.println("DELETED FUNCTION");
		else if(action == SAVEAS){
			// Renumbers the atoms first, so the saved file lists atoms in the numbering order.
			molPanel.rewriteMOLformat();
			mf.saveMolFile(mf.react.molF);
		}else if(action == CHKCHIRAL){
			Reactant react = mf.react;
			// assignChirality marks atoms in this set, sized to the atom count, and mf draws the
			// marks as highlights.
			BitSet highlights = new BitSet(react.molF.numberOfNodes);
			react.assignChirality(highlights);
			mf.setHighlights(highlights);
			molPanel.repaint();
		}else if(action == UNDO) molPanel.undo();
		else if(action == REDO) molPanel.redo();
		else if(action == APPLY) mf.setMolCoordinates();
		else if(action == CANCEL) mf.react.molF = orig;
		else if(action == ABBREV) molPanel.foldSelectedGroup();
		else if(action == RESETABB) molPanel.unfoldAllGroups();
	}
	
	/**
	 * Drawing canvas holding the per-mode interaction state. stepPos[0..stepCount) is the user's
	 * atom order with no repeats, because mouseClicked rejects duplicates, so stepCount never
	 * exceeds the atom count.
	 */
	class MolPanel extends JPanel implements MouseListener,MouseMotionListener{
		int stepCount = 0;
		int[] stepPos = null;
		/**
		 * Bond index reported by mf after each selection, or -1; foldSelectedGroup and replace do
		 * nothing while it is -1.
		 */
		private int selectedEdge = -1;
		private boolean isDragged = false;
		/**
		 * Set when a press lands on the current selection, so the release moves atoms instead of
		 * making a new selection.
		 */
		private boolean onSelected = false;
		private Point editFromPos = new Point(0,0);
		private Point editToPos = new Point(0,0);
		/**
		 * Atom currently drawn with the XOR highlight, or -1 when none is.
		 */
		private int highlightPos = -1;
		private Point2D.Float point = new Point2D.Float();
		/**
		 * Number of slots in the undo ring buffer mols.
		 */
		private final static int STACKSIZE = 20;
		/**
		 * init runs first because stepPos is sized from the mf it creates.
		 */
		MolPanel(DataRepository.Base base,Reactant react){
			init(base,react);
			stepCount = 0;
			stepPos = new int[mf.react.molF.numberOfNodes];
			setBackground(Color.white);
			setPreferredSize(new Dimension(400,400));
			addMouseListener(this);
			addMouseMotionListener(this);
		}
		/**
		 * Replaces the outer mf with a fresh figure around react; FileOpen calls it again with a
		 * null base to load another molecule.
		 */
		void init(DataRepository.Base base,Reactant react){
			mf = new MolFigure();
			mf.react = react;
			mf.setData(base);
			mf.initialization(null,null);
			mf.setEditing(true);
			mf.setScale(zoomScale);
			mf.changeFont(1.5f,-1);
			resizeAndRelocate();
		}
		/**
		 * Shifts the drawing so its bounding box starts at the origin, e.g. a box at (-3,2) is
		 * moved by (3,-2); bounds are recomputed afterwards because the shift changed them.
		 */
		void resizeAndRelocate(){
			mf.setRectBound();
			Rectangle2D.Float rf = mf.getBoundingBox();
			mf.translateLocation(-rf.x,-rf.y);
			mf.setRectBound();
			repaint();
		}
		/**
		 * INFO draws with editing off only for this paint. NUMBER and CHIRAL add green labels
		 * 1..stepCount at the chosen atoms. STRUCT previews a drag of the selection as an offset,
		 * or draws the orange rubber band while dragging over empty space.
		 */
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			if(mf == null) return;
			int idx = tp.getSelectedIndex();
			if(idx == INFO_MODE){
				mf.setEditing(false);
				mf.draw((Graphics2D)g,false);
				mf.setEditing(true);
			}
			else if(idx == NUMBER_MODE||idx == CHIRAL_MODE){
				mf.draw((Graphics2D)g,false);
				for(int i=0;i<stepCount;i++){
					g.setColor(Color.green);
					mf.drawStringAt((Graphics2D)g,stepPos[i],String.valueOf(i+1));
				}
			}else if(idx == STRUCT_MODE){
				mf.draw((Graphics2D)g,false,isDragged&&onSelected,(editToPos.x - editFromPos.x),(editToPos.y - editFromPos.y));
	    		if(isDragged&&!onSelected){
					g.setColor(Color.orange);
					g.drawRect(Math.min(editFromPos.x,editToPos.x),Math.min(editFromPos.y,editToPos.y),Math.abs(editToPos.x-editFromPos.x),Math.abs(editToPos.y-editFromPos.y));
				}
			}
		}
	
		/**
		 * Orders the two corners so any drag direction gives the same box; a zero-size box is
		 * treated as a click on a single point.
		 */
		private void selectRegion(boolean originate){
			final Point topLeft = new Point(Math.min(editFromPos.x,editToPos.x),Math.min(editFromPos.y,editToPos.y));
			final Point bottomRight = new Point(Math.max(editFromPos.x,editToPos.x),Math.max(editFromPos.y,editToPos.y));
			if(topLeft.equals(bottomRight)){
				mf.selectPoint(topLeft,originate);
			}
			else
				mf.selectRegion(topLeft,bottomRight,originate);
			selectedEdge = mf.returnBrokenBondPosition();
		}

		/**
		 * Entries past stepCount are left in stepPos but ignored from then on.
		 */
		void undoNumbering(boolean clear){
			if(clear)stepCount = 0;
			else if(stepCount > 0)--stepCount;
			molPanel.repaint();
		}
		
		/**
		 * Keeps the user's picks, then appends unpicked C, N and S atoms by index, then every
		 * remaining atom by index. With atoms O,C,H,N and the N picked, the order becomes 3,1,0,2;
		 * afterwards stepCount equals the atom count.
		 */
		void numberAutomatically(){
			Reactant react = mf.react;
			BitSet usage = new BitSet();
			for(int i=0;i<stepCount;++i)
				usage.set(stepPos[i]);
			String alphaSymbol = null;
			for(int i=0;i<react.molF.numberOfNodes;i++){
				String atomSymbol = react.molF.atomSymbol[i];
				if(!usage.get(i) && (atomSymbol.equals("C") || atomSymbol.equals("N") || atomSymbol.equals("S"))){
					stepPos[stepCount++] = i;
					usage.set(i);
				}
			}
			for(int i=0;i<react.molF.numberOfNodes;i++){
				String atomSymbol = react.molF.atomSymbol[i];
				if(!usage.get(i))
					stepPos[stepCount++] = i;
			}
			molPanel.repaint();
		}
	
		/**
		 * Builds a table whose atom i is old atom stepPos[i]; header fields are shared with the
		 * old table, not copied.
		 */
		public void rewriteMOLformat(){
			numberAutomatically();
			MOLformat molF = mf.react.molF;
			MOLformat mol = new MOLformat();
			mol.numberOfNodes = molF.numberOfNodes;
			mol.numberOfEdges = molF.numberOfEdges;
			mol.comm1 = molF.comm1;
			mol.comm2 = molF.comm2;
			mol.comm3 = molF.comm3;
			mol.countLine = molF.countLine;
			mol.chiralFlag = molF.chiralFlag;
			mol.trailers = molF.trailers;
	
			mol.tx = new float[molF.numberOfNodes];
			mol.ty = new float[molF.numberOfNodes];
			mol.tz = new float[molF.numberOfNodes];
			mol.atomSymbol = new String[molF.numberOfNodes];
			mol.massDiff1 = new short[molF.numberOfNodes];
			mol.charge2 = new short[molF.numberOfNodes];
			mol.stereoParity3 = new short[molF.numberOfNodes];
			mol.hydrogen4 = new short[molF.numberOfNodes];
	
			// numberAutomatically has filled stepPos completely, so every new slot has a source
			// atom.
			for(int i=0;i<mol.numberOfNodes;i++){
				mol.tx[i] = molF.tx[stepPos[i]];
				mol.ty[i] = molF.ty[stepPos[i]];
				mol.tz[i] = molF.tz[stepPos[i]];
				mol.atomSymbol[i] = molF.atomSymbol[stepPos[i]];
				mol.massDiff1[i] = molF.massDiff1[stepPos[i]];
				mol.charge2[i] = molF.charge2[stepPos[i]];
				mol.stereoParity3[i] = molF.stereoParity3[stepPos[i]];
				mol.hydrogen4[i] = molF.hydrogen4[stepPos[i]];
			}
			
			// Inverse of stepPos, giving each old index its new index.
			int[] file2window = new int[molF.numberOfNodes];
			for(int i=0;i<molF.numberOfNodes;i++)
				file2window[stepPos[i]] = i;
		
			// Bond ends are 1-based. With stepPos 2,0,1, a bond 1-3 (old 0 and 2) becomes 2-1.
			// Only columns 0 to 3 are copied, so 4 to 6 stay zero.
			mol.bondBlock = new short[molF.numberOfEdges][7];
			for(int j=0;j<molF.numberOfEdges;j++){
				for(int k=0;k<2;k++)
					mol.bondBlock[j][k] = (short)(file2window[molF.bondBlock[j][k]-1] + 1);
				for(int k=2;k<4;k++)
					mol.bondBlock[j][k] = molF.bondBlock[j][k];
			}
	
			//**  CALCULATING NEW CHIRALITY **//
			ConnectionTable table1 = new ConnectionTable(mf.react.molF,true);
			ConnectionTable table2 = new ConnectionTable(mol,true);
			// Parities 0 and 3 are skipped. For 1 and 2, the turning direction of the neighbors is
			// taken in the new table's neighbor order and again in the old table's order for the
			// same atom; if the two differ, the parity is swapped so the written parity follows
			// the new atom numbering.
			for(int i=0;i<mol.numberOfNodes;i++){
				if(mol.stereoParity3[i] == 0 || mol.stereoParity3[i] == 3) continue;
				
				Point2D.Double point0 = new Point2D.Double(mol.tx[i],mol.ty[i]);
				int degree = table2.getDegree(i);
				int[] adjs = table2.getAdjs(i);
				Point2D.Double[] allPoints = new Point2D.Double[degree];
				for(int m=0;m<degree;m++){
					int v = adjs[m];
					allPoints[m] = new Point2D.Double(mol.tx[v],mol.ty[v]);
				}
				// The new coordinates of atom i are the old coordinates of atom stepPos[i], so
				// both directions are measured around the same centre.
				boolean _clock0 = Draw2D.isClockwise(point0,allPoints);
				
				
				LinkedList list = new LinkedList();
				for(int m=0;m<degree;m++) list.addLast(new Integer(adjs[m]));
				
				int[] adjs2 = table1.getAdjs(stepPos[i]);
				Point2D.Double[] allPoints2 = new Point2D.Double[degree];
				for(int m=0;m<degree;m++){
					int v = adjs2[m];
					allPoints2[m] = new Point2D.Double(molF.tx[v],molF.ty[v]);
				}
				
				boolean _clock1 = Draw2D.isClockwise(point0,allPoints2);
				LinkedList list2 = new LinkedList();
				for(int m=0;m<degree;m++) list2.addLast(new Integer(adjs2[m]));
				System.out.println(list2 + "  " + _clock1);
				if(_clock0 == _clock1) continue;
				switch(mol.stereoParity3[i]){
				case 1:mol.stereoParity3[i] = 2;break;
				case 2:mol.stereoParity3[i] = 1;break;
				}
			}
			//**  END OF CALCULATING NEW CHIRALITY **//

			mf.react.molF = mol;
			Draw2D.assignEdgeChirality(mf.react);
			int[] newPos = new int[mf.react.molF.numberOfNodes];
			for(int i=0;i<mf.react.molF.numberOfNodes;++i)
				newPos[i] = i;
			stepPos = newPos;
		}
		
		//*** MouseListener
		public void mouseEntered(MouseEvent me){}
		public void mouseExited(MouseEvent me){}
		//*** MouseMotionListener
		public void mouseDragged(MouseEvent me){
			int idx = tp.getSelectedIndex();
			if(idx == 0){
				isDragged = true;
				editToPos = me.getPoint();
				editToPos.x = Math.round(editToPos.x / 5f) * 5;
				editToPos.y = Math.round(editToPos.y / 5f) * 5;
				molPanel.repaint();
			}
		}
		//*** MouseListener
		public void mousePressed(MouseEvent me){
			int idx = tp.getSelectedIndex();
			if(idx != 0) return;
			editFromPos = me.getPoint();
			if(mf.isMouseOnSelected(editFromPos)) onSelected = true;
		}
		/**
		 * Shift at release is passed to selection as originate. For a move, both points are first
		 * mapped back through the figure's rotation, and the pixel delta goes to highlighted atoms
		 * only: x is negated when flipped and y is subtracted. At zoom 25 a 50-pixel x drag adds
		 * 2.0 units.
		 */
		public void mouseReleased(MouseEvent me){
			int idx = tp.getSelectedIndex();
			if(idx != 0) return;
			editToPos = me.getPoint();
			if(!onSelected){
				selectRegion(me.isShiftDown());
				molPanel.repaint(); // draw selected rectangle
			}else{
				MOLformat molF = mf.react.molF;
				BitSet bits = mf.getHighlights();
				if(isDragged){
					Point2D.Float next = mf.rotateBackPoint(editToPos.x,editToPos.y);
					Point2D.Float first = mf.rotateBackPoint(editFromPos.x,editFromPos.y);
					for(int i=0;i<molF.numberOfNodes;i++){
						float tx = molF.tx[i] * zoomScale;
						float ty = molF.ty[i] * zoomScale;
						if(bits.get(i)){
							tx += (next.x - first.x) * (mf.isFlipped()?-1:+1);
							ty -= (next.y - first.y);
						}
						molF.tx[i] = (tx/zoomScale);
						molF.ty[i] = (ty/zoomScale);
					}
					
					// Each completed move is pushed onto the undo ring; a click on the selection
					// without dragging stores nothing.
					store();
					setPreferredSize(getPreferredSize());
				}
				onSelected = false;
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			isDragged = false;
		}
		//*** MouseMotionListener
		public void mouseMoved(MouseEvent me){
			if(mf == null) return;
			int idx = tp.getSelectedIndex();
			if(idx != NUMBER_MODE && idx != CHIRAL_MODE){
				if(idx == 0){
					editFromPos = me.getPoint();
					parent.setCursor(Cursor.getPredefinedCursor(mf.isMouseOnSelected(editFromPos)?Cursor.MOVE_CURSOR:Cursor.DEFAULT_CURSOR));
				} 
			}else{
				point.x = me.getX();
				point.y = me.getY();
				final int pos = mf.getPositionToHighlight(point,true);
				// only when the highlight pos is changed
				if(pos != highlightPos){
					Graphics2D g = (Graphics2D)getGraphics();
					// XOR with white makes a second drawing at the same place erase the first.
					// The previous highlight is drawn again to clear it.
					g.setXORMode(Color.white);
					if(idx == NUMBER_MODE)g.setColor(Color.red);
					else if(idx == CHIRAL_MODE)g.setColor(Color.blue);
					if(highlightPos != -1) mf.highlightPosition(g,highlightPos);
					if(pos != -1) mf.highlightPosition(g,pos);
					g.setPaintMode();
					g.dispose();
					highlightPos = pos;
				}
			}
		}
		//*** MouseListener
		public void mouseClicked(MouseEvent me){
			int idx = tp.getSelectedIndex();
			if(idx != NUMBER_MODE && idx != CHIRAL_MODE) return;
			if(highlightPos == -1) return;
			if(idx == NUMBER_MODE){
				for(int i=0;i<stepCount;i++){
					if(stepPos[i] == highlightPos) return;
				}
				stepPos[stepCount++] = highlightPos;
			}else if(idx == CHIRAL_MODE){
				Reactant react = mf.react;
				short chirality = react.molF.stereoParity3[highlightPos];
				if(chirality != 0){
					react.molF.stereoParity3[highlightPos] = (short)(chirality%3 +1);
					Draw2D.assignEdgeChirality(react);
				}
			}
			// Cleared because the repaint wipes the XOR mark; leaving it set would make the next
			// hover erase a mark that is gone.
			highlightPos = -1;
			molPanel.repaint();
		}
		
		/**
		 * The selected bond is turned so from is outside the highlight and to inside it. The
		 * region lists the outside atom, then to, then the other highlighted atoms: highlight
		 * {4,5,6} with bond 2-5 gives 2,5,4,6. The array size assumes to is highlighted.
		 */
		void foldSelectedGroup(){
			if(selectedEdge == -1) return;
			String abName = JOptionPane.showInputDialog("Input abbreviated name.");
			if(abName == null) return;
			BitSet highlight = mf.getHighlights();
			MOLformat molF = mf.react.molF;
			int from = molF.bondBlock[selectedEdge][0] - 1; //indexed from 1 in molFormat
			int to = molF.bondBlock[selectedEdge][1] - 1;
			if(highlight.get(from)){int tmp = from; from = to; to = tmp;}
			int[] region = new int[1+highlight.cardinality()];
			region[0] = from;
			region[1] = to;
			int count = 2;
			for(int i=highlight.nextSetBit(0);i>=0;i=highlight.nextSetBit(i+1)){
				if(i == to) continue;
				region[count++] = i;
			}
			Vector<int[]> v = new Vector<int[]>();
			v.add(region);
			molF.foldChemicalGroup(v,abName);
			// The folded table is wrapped in a new Reactant, and mf then applies its coordinates.
			mf.react = new Reactant(mf.react.id,mf.react.molF);
			mf.setMolCoordinates();
			molPanel.repaint();
		}
		void unfoldAllGroups(){
			mf.react.molF.unfoldChemicalGroup(null);
			mf.react = new Reactant(mf.react.id,mf.react.molF);
			mf.setMolCoordinates();
			molPanel.repaint();
		}
		/**
		 * Returns early unless a bond is selected and the user approves a file in jfc.
		 */
		void replace(){
			if(selectedEdge == -1) return;
			int returnVal = jfc.showOpenDialog(null);
			if(returnVal != JFileChooser.APPROVE_OPTION) return;
			BitSet highlight = mf.getHighlights();
			MOLformat molF = mf.react.molF;
			ReactantGraph gr = new ReactantGraph();
				
		}
		//////////////////////////////////////////
		//* Storing the molFormat data for undoing
		//////////////////////////////////////////
		private MOLformat[] mols = new MOLformat[STACKSIZE];
		private int currentIndex = 0;
		void store(){
			++currentIndex;
			if(currentIndex == STACKSIZE) currentIndex = 0;
			mols[currentIndex] = mf.react.molF.copyCoordinates();
		}
		/**
		 * Steps back one slot only if it holds a snapshot; after stores into slots 1 to 3, undo
		 * reaches 2, then 1, then stops because slot 0 is empty.
		 */
		void undo(){
			int idx = (STACKSIZE + currentIndex - 1) % STACKSIZE;
			if(mols[idx] == null) return;
			mf.react.molF = mols[idx];
			currentIndex = idx;
			mf.setRectBound();
			molPanel.repaint();
		}
		/**
		 * Steps forward one slot under the same rule as undo.
		 */
		void redo(){
			int idx = (currentIndex + 1) % STACKSIZE;
			if(mols[idx] == null) return;
			mf.react.molF = mols[idx];
			currentIndex = idx;
			mf.setRectBound();
			molPanel.repaint();
		}
		
	}
	
	class PropFrame extends JFrame{
		JTextField src = new JTextField(10);
		JTextField tgt = new JTextField(10);

		PropFrame(){
			JPanel jp1 = new JPanel(false);
			jp1.setLayout(new GridLayout(2,0));
			jp1.add(new JLabel("Source Directory"));
			jp1.add(src);
			jp1.add(new JLabel("Target Directory"));
			jp1.add(tgt);
	
			JPanel jp2 = new JPanel(false);
			JButton jb = new JButton("OK");
			JButton jb2 = new JButton("Cancel");
			jp2.add(jb);
			jp2.add(jb2);
	
			jb.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					setVisible(false);
				}
			});
			jb2.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					setVisible(false);
				}
			});
	
			Container ct = getContentPane();
			ct.setLayout(new BorderLayout());
			ct.add(jp1,BorderLayout.CENTER);
			ct.add(jp2,BorderLayout.SOUTH);
	
			setResizable(false);
			pack();
		}
	}
	
	/**
	 * Carries the mnemonic and tooltip that constructToolBar copies onto each button.
	 */
	abstract class Action extends AbstractAction{
		protected char mnemonic;
		protected String toolTipText;
		public Action(String name,ImageIcon icon,char ch,String tip){
			super(name,icon);
			mnemonic = ch;
			toolTipText = tip;
		}
		char getMnemonic(){ return mnemonic;}
		String getToolTipText(){ return toolTipText;}
	}

	/**
	 * JToolBar.add(Action) creates the button, whose margin is then zeroed to keep the icons
	 * tight.
	 */
	protected JToolBar constructToolBar(Action[] buttons){
		JToolBar bar = new JToolBar();
		bar.setRollover(true);
		for(int i=0;i<buttons.length;i++){
			JButton jb = bar.add(buttons[i]);
			jb.setMargin(new Insets(0,0,0,0));
			jb.setMnemonic(buttons[i].getMnemonic());
			jb.setToolTipText(buttons[i].getToolTipText());
		}
		return bar;
	}

	class FileOpen extends Action{
		public FileOpen(){
			super("Open",IconRepository.OPEN_ICON,'o',"Open MOL file");
		}
		/**
		 * The chooser is static on MolFigure, created once and shared. Any read or layout error is
		 * shown in a dialog and leaves the current molecule in place.
		 */
		public void actionPerformed(ActionEvent ae){
			if(MolFigure.chooser == null){
				MolFigure.chooser = new JFileChooser(".");
				MolFigure.chooser.addChoosableFileFilter(new CustomFileFilter("mol","MOL File"));
			}
			int returnVal = MolFigure.chooser.showOpenDialog(null);
			if(returnVal != JFileChooser.APPROVE_OPTION){
				return;
			}
			try{
				File file = MolFigure.chooser.getSelectedFile();
				BufferedReader br = new BufferedReader(new FileReader(file));
				MOLformat molF = new MOLformat();
				molF.read(br);
				Reactant react = new Reactant(file.getName(),molF);
				// Groups are abbreviated and a layout computed before the panel is rebuilt around
				// the new Reactant.
				react.abbreviateGroups();
				Draw2D.drawAutomatically(react);
				molPanel.init(null,react);
				// the numbering of the old molecule does not fit the new one
				molPanel.stepCount = 0;
				molPanel.stepPos = new int[react.molF.numberOfNodes];
				br.close();
			}catch(Exception e){
				JOptionPane.showMessageDialog(parent,e.toString());
			}
		}
	}

		class FileSave extends Action{
			public FileSave(){
				super("Save",IconRepository.SAVE_ICON,'s',"Save MOL file");
			}
			public void actionPerformed(ActionEvent ae){
			}
		}

		/**
		 * Saves the table in its current atom order, unlike the SAVEAS command, which renumbers
		 * first.
		 */
		class FileSaveAs extends Action{
			public FileSaveAs(){
				super("Save As",IconRepository.SAVEAS_ICON,'a',"Save as another MOL file");
			}
			public void actionPerformed(ActionEvent ae){
				mf.saveMolFile(mf.react.molF);
			}
		}

		/**
		 * Same effect as the Apply&Exit button.
		 */
		class Exit extends Action{
			public Exit(){
				super("Exit",IconRepository.EXIT_ICON,'x',"Exit");
			}
			public void actionPerformed(ActionEvent ae){
				exitAction(true);
			}
		}
	public void exitAction(boolean f){
		// Apply keeps the edited table, and Cancel puts back the snapshot from construction into
		// the caller's Reactant. Either way the enclosing window is disposed, so this panel must
		// sit inside a Window.
		if(f) mf.setOriginalSize();
		else origReact.molF = orig;
		mf.setEditing(false);
		Window w = (Window)SwingUtilities.getAncestorOfClass(Window.class,this);
		w.dispose();
	}
	
		  /**
		   * Zoom steps are 5: 25 goes to 30, 35, 40 and then stays at 40.
		   */
		  class ZoomIn extends Action{
			public ZoomIn(){
				super("Zoom in",IconRepository.ZOOMIN_ICON,'+',"Zoom in");
			}
			public void actionPerformed(ActionEvent ae){
				zoomScale += 5.0f;
				if (zoomScale > 40.0f) zoomScale = 40.0f;
				mf.setScale(zoomScale);
				molPanel.resizeAndRelocate();
			}
		  }

		  /**
		   * 25 goes to 20 and so on down to 5, the floor.
		   */
		  class ZoomOut extends Action{
			public ZoomOut(){
				super("Zoom out",IconRepository.ZOOMOUT_ICON,'-',"Zoom out");
			}
			public void actionPerformed(ActionEvent ae){
				zoomScale -= 5.0f;
				if (zoomScale < 5.0f) zoomScale = 5.0f;
				mf.setScale(zoomScale);
				molPanel.resizeAndRelocate();
			}
		  }


		  class FlipH extends Action{
			public FlipH(){
				super("Flip Horizontal",IconRepository.FLIPH_ICON,'h',"Flip Horizontal");
			}
			public void actionPerformed(ActionEvent ae){
				mf.flip();
				molPanel.repaint();
			}
		  }


		  /**
		   * A horizontal mirror followed by a half turn gives a vertical mirror.
		   */
		  class FlipV extends Action{
			public FlipV(){
				super("Flip Vertical",IconRepository.FLIPV_ICON,'v',"Flip Vertical");
			}
			public void actionPerformed(ActionEvent ae){
				mf.flip();
				mf.addAngle(180);
				molPanel.repaint();
			}
		  }


		  /**
		   * The bounding box changes with each 15-degree turn, so the drawing is moved back to the
		   * origin afterwards.
		   */
		  class Rotate extends Action{
			public Rotate(){
				super("Rotate Clockwise",IconRepository.ROTATEC_ICON,'r',"Rotate Clockwise");
			}
			public void actionPerformed(ActionEvent ae){
				mf.addAngle(15);
				molPanel.resizeAndRelocate();
			}
		  }

		  class RotateB extends Action{
			public RotateB(){
				super("Rotate Anticlockwise",IconRepository.ROTATEAC_ICON,'t',"Rotate Anticlockwise");
			}
				public void actionPerformed(ActionEvent ae){
					mf.addAngle(-15);
					molPanel.resizeAndRelocate();
				}
			  }

			  /**
			   * The factors 1.2 and 0.8 are not inverses: one step up and one down leaves 0.96 of
			   * the size.
			   */
			  class FontL extends Action{
					public FontL(){
						super("Font Larger",IconRepository.FONTL_ICON,'l',"Enlarge Font");
					}
					public void actionPerformed(ActionEvent ae){
						mf.changeFont(1.2f,-1);
						molPanel.repaint();
					}
				  }

				  class FontS extends Action{
						public FontS(){
							super("Font Smaller",IconRepository.FONTS_ICON,'s',"Ensmall Font");
						}
						public void actionPerformed(ActionEvent ae){
							mf.changeFont(0.8f,-1);
							molPanel.repaint();
						}
				 }


			class Edit extends Action{
			    public Edit() {
			      super("Edit Structure",IconRepository.EDIT_ICON,'e',"Edit Structure");
			    }
			    public void actionPerformed(ActionEvent ae) {
			    	
			    }
			}
			

	JSpinner spinner = null;
	
	/**
	 * Builds a whole-number spinner with value, range and step from the arguments, shown with the
	 * "###" pattern and capped at 50x25 pixels.
	 */
	void setSpinner(int value,int min,int max,int interval){
	    SpinnerNumberModel model = new SpinnerNumberModel(value,min,max,interval);
	    spinner = new JSpinner(model);
	    spinner.setMaximumSize(new Dimension(50,25));
	    JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner,"###");
	    spinner.setEditor(editor);
	    spinner.addChangeListener(new ChangeListener(){
	       public void stateChanged(ChangeEvent e){
	          int releaseAngle = ((Integer)spinner.getValue()).intValue();
	      }
	    });
	    spinner.setToolTipText("Amount Radius");
	}

}
