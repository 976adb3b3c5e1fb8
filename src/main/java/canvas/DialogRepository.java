/*
 * Provides the canvas's small modeless tool windows, each built on a base dialog that holds the
 * pane and a Dismiss button that hides it. Callers push the current selection into update(List) so
 * a window can refresh. Find turns a keyword into a regular expression and highlights matches in
 * one or all layers; Info and Debug show text about the focused or pointed component. Gene lists
 * the genes stored for an enzyme label and lets one be set on an arrow or looked up in a web
 * browser.
 */
package canvas;

import doctype.AbstractDoc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import metabolic.DataRepository;
import metabolic.MolecularData;

import util.WebBrowser;

//=================
// DIALOG
//=================

interface DialogRepository {

	abstract class MyDialog extends JDialog implements ActionListener {
		protected static final String DISMISS = "Dismiss";

		protected DrawPane draw = null;
		/**
		 * Subclasses place this button themselves; its action command is the DISMISS constant so
		 * handlers can compare commands by identity.
		 */
		JButton dismissB = new JButton(DISMISS);

		MyDialog(Frame f, DrawPane d, String s) {
			super(f);
			setModal(false);
			draw = d;
			setTitle(s);
			dismissB.setActionCommand(DISMISS);
			dismissB.addActionListener(this);
		}

		/**
		 * Receives the current selection list so the window can refresh its contents.
		 */
		public abstract void update(List l);

		public void actionPerformed(ActionEvent e) { 
			this.setVisible(false); 
		}
	}

	static class Find extends MyDialog {
		protected static final String CLEAR = "Clear";

		private JTextField inputField;
		private JCheckBox caseSensitive;
		private JCheckBox allLayer;

		public Find(Frame f,DrawPane d) {
			super(f, d, "Find Word");
			inputField= new JTextField(15);
			caseSensitive = new JCheckBox("case sensitive");
			allLayer= new JCheckBox("search all panels");

			JPanel main = new JPanel(false),
			    top = new JPanel(false);
			main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			main.setLayout(new BorderLayout());
			top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
			main.add(top, BorderLayout.CENTER);
			JPanel panel = new JPanel(false);
			panel.add(new JLabel("Enter Keyword"));
			panel.add(inputField);
			top.add(panel);
			top.add(caseSensitive);
			top.add(allLayer);
			// Pressing Enter in the field also searches, because its action command is its text,
			// which is not the same object as DISMISS or CLEAR.
			inputField.addActionListener(this);
			caseSensitive.setMnemonic('s');
			allLayer.setMnemonic('a');

			panel = new JPanel(false);
			panel.setLayout(new GridLayout(3,0));
			JButton find = new JButton("Find");
			find.addActionListener(this);
			find.setMnemonic('f');

			// No action command is set, so the command is the label "Clear", the same interned
			// literal as CLEAR, which the identity test below relies on.
			JButton clear = new JButton("Clear");
			clear.addActionListener(this);
			clear.setMnemonic('c');
			
			panel.add(find); 
			panel.add(clear); 
			panel.add(dismissB);
			main.add(panel, BorderLayout.EAST);

			getContentPane().add(main);
			pack();
			setResizable(false);
		}

		public void update(List l) {
			// Pre-fills the keyword only when exactly one component is selected and it carries
			// molecular data, using its first name.
			if(l.size()==1) {
				AbstractComponent a= (AbstractComponent)l.get(0);
				if(a instanceof MolecularData) {
					DataRepository.Base b= ((MolecularData)a).getData();
					inputField.setText(b.firstName());
				}
			}
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd == DISMISS) {
				this.setVisible(false);
				return;
			} 

			// Either every layer or only the current one; highlights on these are cleared first so
			// Clear and each new search start from nothing.
			Layer[] layers = 
			  allLayer.isSelected()
			  ? draw.getLayers(): new Layer[]{ draw.getLayer() };


			for (int i = 0; i < layers.length; i++) {
				layers[i].clearHighlight();
			}

			if (cmd == CLEAR) {
				draw.selectionChanged();
				return;
			}

			// The keyword is compiled as a regular expression; an invalid pattern is told in the
			// status line.
			String text = inputField.getText().trim();
			Pattern pattern;

			// The checkbox decides between exact and case-insensitive matching.
			try {
				if (caseSensitive.isSelected())
					pattern = Pattern.compile(text);
				else
					pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException ex) {
				// The refresh still runs, so the cleared highlights disappear before the message
				// is shown.
				draw.selectionChanged();
				draw.showMessage(ex.getDescription() + ": " + text);
				return;
			}

			for (int i = 0; i < layers.length; i++) {
				Layer layer = layers[i];
				// Each layer's matches are added to its highlight; the single refresh after the
				// loop shows them all at once.
				layer.addHighlight(layer.findWord(pattern));
			}
			draw.selectionChanged();
		}
	}

	static class Info extends MyDialog {
		private JTextArea ta;

		public Info(Frame f, DrawPane d) {
			super(f, d, "Information");
			ta= new JTextArea();
			ta.setEditable(false);
			getContentPane().setLayout(new BorderLayout());
			JScrollPane sp= new JScrollPane(ta);
			sp.setMinimumSize(new Dimension(200,150));
			sp.setPreferredSize(new Dimension(200,150));

			getContentPane().add(sp, BorderLayout.CENTER);
			getContentPane().add(dismissB, BorderLayout.SOUTH);
			// Fills the text area once at construction.
			update(draw.getLayer().getSelected());
			pack();
		}

		public void update(List list) {
		
			// The list is ignored; only the focused component counts, and if it carries no
			// molecular data the previous text stays.
			AbstractComponent l= draw.getLayer().getFocused();

			DataRepository.Base b= null;
			if(l instanceof MolecularData)
				b= ((MolecularData)l).getData();

			if(b!=null) {
				ta.setText(b.getInfo());
			}
			ta.revalidate();
		}

	}

	class Gene extends MyDialog implements ActionListener {
		static final String[] buttonStrings = { "Add the selected gene to the map",
		    "Clear all names in the map",
		    "Query the selected gene",
		    "Dismiss this window"
		};
		static String wwwAddress = "http://www.genome.ad.jp/dbget-bin/www_bfind_sub?mode=bfind&max_hit=100&dbkey=genes&keywords=";

		JList jL = null;
		LineRepository.EnzArrow eArrow = null;

		public Gene(DrawPane d, LineRepository.EnzArrow eArrow, String label) {
			super(null, d, "Genes for "+label);
			this.eArrow = eArrow;
			init(label);
		}

		private void init(String label) {
			if (label.startsWith("EC ")) label = label.substring(3);

			String genes = AbstractDoc.geneDB.get(label);
			Vector<String> names = new Vector<String>();
			// The stored value is split on whitespace, one list row per token.
			StringTokenizer st = new StringTokenizer(genes);
			while (st.hasMoreTokens()) {
				names.add(st.nextToken());
			}

			jL = new JList(names);

			JPanel p = new JPanel(false);
			p.setLayout(new GridLayout(4,0));
			for (int i = 0; i < buttonStrings.length; i++) {
				JButton b = new JButton(buttonStrings[i]);
				b.setActionCommand(buttonStrings[i]);
				b.addActionListener(this);
				p.add(b);
			}
			Container cp = getContentPane();
			cp.setLayout(new BorderLayout());
			cp.add(new JScrollPane(jL), BorderLayout.CENTER);
			cp.add(p, BorderLayout.SOUTH);
			pack();
			// The window opens as soon as it is built, with no owner frame.
			this.setVisible(true);
		}

		public void update(List l) {}

		static String getAddress(String s) {
			// Colons and brackets become spaces, the ends are trimmed and the remaining spaces
			// become '+' for the query: "abc:12(x)" gives "abc+12+x".
			s = s.replace(':', ' ').replace('(',' ').replace(')', ' ').trim();
			s = s.replace(' ', '+');
			return wwwAddress+s;
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			// Commands are compared by identity with the same array strings that were set on the
			// buttons.
			if (cmd == buttonStrings[0]) {
				String gene = (String)jL.getSelectedValue();
				// With no gene selected the button does nothing.
				if (gene == null) return;
				eArrow.setGeneName(gene);
				draw.repaint();

			} else if (cmd == buttonStrings[1]) {
				// A null name clears the gene shown on the arrow.
				eArrow.setGeneName(null);
				draw.repaint();

			} else if (cmd == buttonStrings[2]) {
				String gene = (String)jL.getSelectedValue();
				if (gene == null) return;
				WebBrowser.accessWeb(getAddress(gene));

			} else {
				// Only the dismiss button reaches here; unlike the base class, the window is
				// disposed rather than hidden.
				dispose();
			}
		}
	}

	class Metabolite extends MyDialog implements ActionListener {
		public Metabolite(Frame owner,DrawPane draw) {
			super(owner,draw,"Metabolite Amount");
		}
		public void update(List l) {}
		public void amount() {}
	}

	class Debug extends MyDialog {
		private JTextArea message;

		public Debug(Frame f, DrawPane d) {
			super(f, d, "Debug");
			message= new JTextArea();
			getContentPane().add(message);
			message.setLineWrap(true);
			pack();
		}

		public void update(List l) {
			AbstractComponent f= draw.getLayer().getFocused();

			// A multi-line dump: focused component, selection size and mode, then details of the
			// focused and the pointed components.
			String s= new String();
			s+= "FOCUSED:  "+f+"\n";
			s+= "SELECTED: "+l.size()+"\n";
			s+= "MODE:     "+draw.getModeType()+"\n";
			if(f!=null) {
				s+= "EDITING?  "+f.isEditing()+"\n";
				s+= "CONNECTED:"+f.connected+"\n";
				if(f.getChain()!=null)
					s+= "CHAINED: "+f.getChain()+"\n";

				if(f instanceof MolecularData) {
					s+= "GRAPH: "+((MolecularData)f).getGraphData()+"\n";
				}
			}

			AbstractComponent p= draw.pointedSymbol;
			s+= "POINTED:  "+p+"\n";
			if(p!=null && p instanceof LineRepository.LineBase) {
				// selectedPoint is the index of the chosen control point; a negative value skips
				// the connection line.
				int i= ((LineRepository.LineBase)p).selectedPoint;

				s+= "PORT "+i+" <= "+p.ctrlPoints+"\n";

				if( i>=0 && p instanceof LineRepository.ConnectorBase) {
					// Point 0 is reported with the source, point 1 with the target; other indices
					// add nothing.
					if( i==0) 
						s+= "connect to "+((LineRepository.ConnectorBase)p).getSource();
					else if( i==1) {
						s+= "connect to "+((LineRepository.ConnectorBase)p).getTarget();
					}
				}
			}

			message.setText(s);
		}
	}

}
