/*
 * Lets the user edit the atom-symbol-to-color table kept by MolFigure. The panel lists each row as
 * a label and a color combo, and an add button appends a black row. Default resets the table and
 * rebuilds the panel, and Apply copies the combo choices back to the table. Every handler shares
 * the grid panel, which is rebuilt from the stored table after each change, so its component order
 * (label, combo, ..., blank label, add button) is what Apply relies on.
 */
package metabolic;

import canvas.AbstractComponent;
import canvas.ComboRepository;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AtomColorFrame extends JFrame {
	
	JPanel panel = null;
		
	public AtomColorFrame() {
		super();
		init();
	}
	
	/**
	 * Expects each row to hold a String symbol at [0] and a Color at [1]. The blank label pads the
	 * two-column grid so that the add button sits in the right-hand column.
	 */
	private void makePanel(Object[][] colors) {
		for (int i = 0; i < colors.length; i++) {
			panel.add(new JLabel((String) colors[i][0]));
			panel.add(new ComboRepository.ColorComboBox((Color) colors[i][1]));
		}

        panel.add(new JLabel(""));
		JButton addButton = new JButton("add color");
		panel.add(addButton);
		addButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent ev) {
    			String atom = JOptionPane.showInputDialog("Atomic Symbol");
    			if (atom == null) return;
    			panel.add(new JLabel(atom));
    			panel.add(new ComboRepository.ColorComboBox(Color.BLACK));
    			
    			// The new row is stored in MolFigure's table and the panel is rebuilt from that
    			// table, so combo choices not yet applied are replaced by the stored colors.
    			Object[][] atomColors = MolFigure.getAtomColors();
    			
    			Object[][] newColors = new Object[atomColors.length+1][2];
    			for (int i = 0; i < atomColors.length; i++) {
    				for (int j = 0; j < 2; j++) {
        				newColors[i][j] = atomColors[i][j];
    				}
    			}
    			newColors[atomColors.length][0] = atom;
    			newColors[atomColors.length][1] = Color.BLACK;
    			
    			MolFigure.setAtomColors(newColors);
    			
    			panel.removeAll();
    			makePanel(newColors);
    			pack();
    		}
        });

	}
	
	
	private void init() {
		Object[][] atomColors = MolFigure.getAtomColors();
		
		panel = new JPanel(false);
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.setLayout(new GridLayout(0,2));

		// register colors
		for (int i = 0; i < atomColors.length; i++) {
			// Each stored color is registered with the combo class before makePanel builds any
			// combo.
			ComboRepository.ColorComboBox.registerColor((Color) atomColors[i][1]);
		}
		
        makePanel(atomColors);

        JPanel buttonPanel = new JPanel(false);
		JButton restoreButton = new JButton(AbstractComponent.IS_JP ? "デフォルト" : "Default");
		restoreButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent ev) {
    			MolFigure.resetAtomColors();
    			panel.removeAll();
    			makePanel(MolFigure.getAtomColors());
    			pack();
    		}
        });
		buttonPanel.add(restoreButton);

		JButton revertButton = new JButton(AbstractComponent.IS_JP ? "反映" : "Apply");
		revertButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent ev) {
    	        Object[][] newColors;
    			Component[] comps = panel.getComponents();

   				// The last two components are the blank label and the add button. For example,
   				// three rows give 8 components and (8-2)/2 = 3 table rows, each read as label text
   				// and combo color in pairs.
   				newColors = new Object[(comps.length-2)/2][2];
    			for (int i = 0; i < comps.length-2; i+=2) {
    				newColors[i/2][0] = ((JLabel) comps[i]).getText();
    				newColors[i/2][1] = ((ComboRepository.ColorComboBox) comps[i+1]).getColor();
    			}
    			MolFigure.setAtomColors(newColors);
    		}
        });
		buttonPanel.add(revertButton);

		JButton dismissButton = new JButton(AbstractComponent.IS_JP ? "終了" : "Dismiss");
		dismissButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent ev) {
    			setVisible(false);
    		}
        });
		buttonPanel.add(dismissButton);
        
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(panel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
	}
	
}
