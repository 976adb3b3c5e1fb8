/*
 * Builds an "Instantiate" menu that assigns a fatty-acid chain to each R position of a molecule
 * figure. init makes one submenu per position, labelled with the current atom symbol, and fills
 * the ones starting with R from the amount table that Constants.obtainLipidLabels returns.
 * actionPerformed writes the chosen chain into the atom symbol, records it in assignments and
 * calls init again, so every choice, and every toggle of the ordering check box, rebuilds the
 * whole menu. drawingInfo keeps per-position chain-length percentages computed along the way.
 */
package metabolic;

import draw2d.structure.lipid.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

public class CompoundAmountMenu extends JMenu implements ActionListener{

    /**
     * One decimal place, so 25 formats as "25.0".
     */
    static final DecimalFormat percent = new DecimalFormat("#0.0;-#");
    
	static final String MenuTitle = "Instantiate";

	/**
	 * Only rows 0 and 1 exist, indexed by position. The seven columns stand for chain lengths 12,
	 * 14, ..., 24, and addMenus fills them with integer percentages.
	 */
	protected int[][] drawingInfo = new int[2][7];
	/**
	 * Fatty-acid index chosen for each position; it is 0 at the start and after a cancel.
	 */
	protected int[]   assignments = null;
	
	private int[] positions = null;

	private MolFigure molFig = null;
	private JCheckBoxMenuItem amountOrderMenu = new JCheckBoxMenuItem("Amount ordering");
	
	private boolean isAcyl = true;

	public static int compareIndex1 = 0;
	public static int compareIndex2 = 1;
	
	/**
	 * Sorts "percent name" strings by the leading number, largest first. It never returns 0, so
	 * two keys with the same percent both stay in the TreeSet.
	 */
	class PercentComparator implements Comparator {
		public int compare(Object o1,Object o2){
			String line1=(String)o1;
			String line2=(String)o2;
			float value1=Float.parseFloat(line1.substring(0,line1.indexOf(" ")));
		    float value2=Float.parseFloat(line2.substring(0,line2.indexOf(" ")));
		    if(value1>=value2) return -1;
		    else return 1;
		}
	}

	public CompoundAmountMenu(int[] positions, MolFigure molFig) {
		super(MenuTitle);
		setMnemonic(KeyEvent.VK_R);

		this.molFig     = molFig;
		this.positions = positions;
		assignments  = new int[positions.length];

		init();
	}

	void init() {
		removeAll();
		
		// Ordering
		add(amountOrderMenu);
    	// Toggling the ordering rebuilds every submenu; the one listener is added at the first build.
    	if (amountOrderMenu.getActionListeners().length == 0) amountOrderMenu.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				init();
			}
    	});
		
		for(int i=0; i<positions.length; i++){
			String name = molFig.react.molF.atomSymbol[positions[i]];
			JMenu submenu = new JMenu(name);
			add(submenu);
			if (name.startsWith("R")) {
				addMenus(submenu, i, this);
			}
		}
	}

	/**
	 * Adds a cancel item and then one entry per key of the amount table, either nested by the
	 * key's space-separated words or as a flat list sorted by percent.
	 */
	void addMenus(JMenu reactMenu, int reactIndex, ActionListener listener) {
		// assignment of the other position, if there is one
		int pairedAssignment = assignments.length == 1 
						? 0
						: reactIndex == 0
							? assignments[1]
							: assignments[0];
		TreeMap fattyStat = Constants.obtainLipidLabels(molFig.react.id,
		                                                reactIndex, pairedAssignment, isAcyl, compareIndex1, compareIndex2);

		if (fattyStat == null) return;

		Vector menuVector = new Vector();
		String[] previousTokens = null;

		String name = new String();
		
		JMenuItem cancelItem = new JMenuItem("Cancel instantiation");
		cancelItem.setActionCommand("" + reactIndex);
		cancelItem.addActionListener(listener);
		reactMenu.add(cancelItem);
		menuVector.add(0,cancelItem);

		float total = 0;

		// chain length classes
		for (int i = 0; i < drawingInfo[reactIndex].length; i++) drawingInfo[reactIndex][i] = 0;

		for (Iterator ite = fattyStat.keySet().iterator(); ite.hasNext();){
			float value=((Float)fattyStat.get(name = (String) ite.next())).floatValue();
			if (name.indexOf(" ")>0) name = name.substring(name.indexOf(" ")+1);
			
			if(name.startsWith("12"))      drawingInfo[reactIndex][0] += (int)value;
			else if(name.startsWith("14")) drawingInfo[reactIndex][1] += (int)value;
			else if(name.startsWith("16")) drawingInfo[reactIndex][2] += (int)value;
			else if(name.startsWith("18")) drawingInfo[reactIndex][3] += (int)value;
			else if(name.startsWith("20")) drawingInfo[reactIndex][4] += (int)value;
			else if(name.startsWith("22")) drawingInfo[reactIndex][5] += (int)value;
			else if(name.startsWith("24")) drawingInfo[reactIndex][6] += (int)value;

			total += value;
		}
		// Values are truncated to int before they are summed, and total is truncated too. For
		// example, class-16 amounts of 30 with a total of 120 give 30*100/120 = 25. A total under
		// 1 zeroes the row instead of dividing by zero.
		if(((int)total) != 0) {
			for (int i = 0; i < drawingInfo[reactIndex].length; i++) {
				drawingInfo[reactIndex][i] *= 100;
				drawingInfo[reactIndex][i] /= ((int)total);
			}
		} else 
			for(int i = 0; i < drawingInfo[reactIndex].length; i++) {
				drawingInfo[reactIndex][i] = 0;
		}

		if (amountOrderMenu.getState() == false) {
			for (Iterator ite = fattyStat.keySet().iterator(); ite.hasNext();){
				
				// proceed data
				float value = ((Float) fattyStat.get(name = (String) ite.next())).floatValue();
				StringTokenizer token = new StringTokenizer(name);
				String[] tokens = new String[token.countTokens()];
				int i = 0;
				while (token.hasMoreTokens()) tokens[i++] = token.nextToken();

				// j counts the leading words shared with the previous key. Those submenus already
				// exist, so new items are made only for words from depth j on.
				int j = 0;
				while (j < tokens.length && previousTokens != null && previousTokens.length > j
							&& tokens[j].equals(previousTokens[j])) j++;

				for (i = j; i < tokens.length; i++) {
					JMenuItem menuItem;
					// Only the last word becomes a selectable item, and only when it names an
					// entry of Constants.fattyAcids. Keys without "acyl" encode that index as a
					// negative number.
					if (i == tokens.length-1) {
						Icon icon = new AmountIcon(reactIndex, value, total);
						String label = tokens[i] + "  ";
						String perc = percent.format((double) value * 100 / (double) total);
						label += value + " (" + perc + "%) ";
						menuItem = new JMenuItem(label, icon);

						for (j = 0; j < Constants.fattyAcids.length; j++) {
							if (tokens[i].equals(Constants.fattyAcids[j][0])) {
								if (name.indexOf("acyl") < 0){
									menuItem.setActionCommand(reactIndex + ";" + ((-1) * j));
								}else{
									menuItem.setActionCommand(reactIndex + ";" + j);
								}
								menuItem.addActionListener(listener);
							}
						}
					} else { // create a submenu label
						menuItem = new JMenu(tokens[i]);
					}
					// Each new item is inserted into menuVector at its depth, so positions 0..i
					// hold the current path and get(i-1) is the parent submenu.
					if (i == 0) {
						reactMenu.add(menuItem);
						menuVector.add(i, menuItem);
					} else {
						((JMenuItem)menuVector.get(i-1)).add(menuItem);
						menuVector.add(i, menuItem);
					}
				}
				previousTokens = tokens;
			}
		}else{
			TreeSet ts = new TreeSet(new PercentComparator());
			for (Iterator ite = fattyStat.keySet().iterator(); ite.hasNext();){
				Float temp = ((Float) fattyStat.get(name = (String) ite.next()));
				// The percent prefix only serves as a sort key and is stripped off again below.
				String tempName = percent.format(temp.intValue() * 100.0 / (double) total) +" "+name;
				ts.add(tempName);
			}
	        for(Iterator ite = ts.iterator(); ite.hasNext();){
				String oldName = (String)ite.next();
				name = oldName.substring(oldName.indexOf(" ")+1);
				float value = ((Float) fattyStat.get(name)).floatValue();
				Icon icon = new AmountIcon(reactIndex, value, total);
				String perc = percent.format((double) value * 100 / (double) total);
				for (int j = 0; j < Constants.fattyAcids.length; j++) {
					if (name.endsWith(Constants.fattyAcids[j][0])) {
						name += "  " + value + " (" + perc + "%) ";
						JMenuItem menuItem = new JMenuItem(name, icon);
						if (name.indexOf("acyl") < 0){
							menuItem.setActionCommand(reactIndex + ";" + ((-1) * j));
						}else{
							menuItem.setActionCommand(reactIndex + ";" + j);
						}
						menuItem.addActionListener(listener);
						reactMenu.add(menuItem);
					}
				}
			} 
		}
	}

	/**
	 * A command without ";" is a cancel carrying the position index. Otherwise "pos;j" selects
	 * chain j, and a negative j means non-acyl: "1;-3" sets isAcyl to false and the symbol of
	 * position 1 to R=[the name in fattyAcids[3]].
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();
		int pos = -1;
		if (command.indexOf(";") < 0) {
			int index = Integer.parseInt(command);
			assignments[index] = 0;
			molFig.react.molF.atomSymbol[positions[index]] = "R";
			init();
			return;
		} 
		String index = command.substring(0,command.indexOf(";"));
		command = command.substring(command.indexOf(";")+1);
		int reactPosition = Integer.parseInt(index);
		int fattyAcidPosition = Integer.parseInt(command);
		// isAcyl is kept on the menu and passed to the next obtainLipidLabels call in addMenus.
		if(fattyAcidPosition<0){
			fattyAcidPosition*=-1;
			isAcyl = false;
		}else{
			isAcyl = true;
		}
		pos = positions[reactPosition];
		assignments[reactPosition] = fattyAcidPosition;
		molFig.react.molF.atomSymbol[pos] = "R=[" + Constants.fattyAcids[fattyAcidPosition][0]+"]";

		init();
	}

	class AmountIcon implements Icon, SwingConstants {
		int height= 15;
		int width = 15;

		float value = 0;
		float total = 0;

		int totalMax = Integer.MIN_VALUE;
		int totalMin = Integer.MAX_VALUE;

		int valMax = Integer.MIN_VALUE;
		int valMin = Integer.MAX_VALUE;

		public AmountIcon(int pos, float v, float total) {
			value = v;
			this.total = total;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Red rises with the share of the total: 50% gives 2*50+55 = 155, and 100% gives 255.
			float perc = (value * 100)/total;
			g.setColor(new Color((int)(perc*2+55), 125, 125));
			g.fill3DRect(x, y, width, height, true);
			g.setColor(Color.black);
		}

		public int getIconHeight() { return height; }
		public int getIconWidth() { return width; }
	}
}
