/*
 * Lists the compounds drawn on the draw pane's current layer in a read-only, non-modal table, with
 * each compound's first name and how many figures show it. The constructor passes the layer's
 * components to count, which recurses into groups and fills two TreeMaps keyed by compound id.
 * Rows are then added in ascending id order. Close disposes the dialog.
 */
package doctype;

import canvas.AbstractComponent;
import canvas.ComponentGroup;
import canvas.DrawPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import metabolic.DataRepository;
import metabolic.MolecularData;

/**
    The metabolite quantities of the current map: each compound on the current layer (inside
    groups too), with its name and the number of its figures.
*/
public class SpeciesDialog extends JDialog {

    static final String[] columns={"ID", "Name", "Figures"};

    /** constructor */
    public SpeciesDialog(DrawPane draw){
        setTitle(AbstractComponent.IS_JP ? "定量情報" : "Metabolite quantities");
        setModal(false);

        // counts by id, in id order
        TreeMap<String, DataRepository.Base> species=new TreeMap<String, DataRepository.Base>();
        // Filled together with species, so counts.get(id) is never null for an id taken from
        // species.keySet().
        TreeMap<String, Integer> counts=new TreeMap<String, Integer>();
        count(draw.getLayer().getAll(), species, counts);

        DefaultTableModel model=new DefaultTableModel(columns, 0){
            // Refuses every edit, so the table only shows the counts.
            public boolean isCellEditable(int row, int column){ return false; }
        };
        for (String id: species.keySet()){
            model.addRow(new Object[] {id, species.get(id).firstName(), counts.get(id)});
        }
        JTable table=new JTable(model);
        JScrollPane scroller=new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(400, 250));

        JButton closeButton=new JButton(AbstractComponent.IS_JP ? "閉じる" : "Close");
        closeButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    dispose();
                }
            }
        );
        JPanel buttonPanel=new JPanel(false);
        buttonPanel.add(closeButton);

        JPanel top=new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        top.add(scroller, BorderLayout.CENTER);
        top.add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(top);
        pack();
    }

    /** counts the compound figures among the components and inside their groups */
    private static void count(List<AbstractComponent> components
                              , TreeMap<String, DataRepository.Base> species
                              , TreeMap<String, Integer> counts){
        for (AbstractComponent c: components){
            // Recurses first, so figures nested at any depth inside groups are counted too.
            if (c instanceof ComponentGroup) count(((ComponentGroup) c).group, species, counts);
            if (!(c instanceof MolecularData)) continue;
            DataRepository.Base b=((MolecularData) c).getData();
            // Only compound data is counted; other molecular figures are skipped.
            if (!(b instanceof DataRepository.MolData)) continue;
            // A later figure with the same id replaces the stored data, so the name shown comes
            // from the last figure met.
            species.put(b.id(), b);
            Integer n=counts.get(b.id());
            // Example: a compound drawn once on the layer and once inside a group goes null to 1,
            // then 1 to 2.
            counts.put(b.id(), n==null ? 1 : n+1);
        }
    }
}
