package searchPane;

import doctype.AbstractDoc;
import doctype.MolDoc;
import doctype.PathDoc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import util.DNDList;

/**
    The search pane of a document (MolDoc, PathDoc): a text field for each field of the document,
    the Search button, the document's own options, and the results in a DNDList whose items are
    dragged onto a map.
*/
public class BasePane extends JPanel implements ActionListener {

    /** kinds of document */
    public static final int MOLECULE=0, PATHWAY=1;

    // field members
    private AbstractDoc doc=null;
    private String[] fields=null;
    private JTextField[] words=null;
    private DNDList resultList=new DNDList();
    private JLabel status=new JLabel("Drag a result onto a map.");

    /** constructor: a pane with a new document of the kind (MOLECULE or PATHWAY) */
    public BasePane(int kind){
        super(new BorderLayout());
        doc=(kind==PATHWAY) ? new PathDoc(this) : new MolDoc(this);

        // one row for each field
        fields=doc.getFields();
        words=new JTextField[fields.length];
        JPanel fieldPanel=new JPanel(new GridLayout(fields.length, 2, 5, 2));
        for (int i=0; i<fields.length; i++){
            words[i]=new JTextField(20);
            words[i].addActionListener(this);
            fieldPanel.add(new JLabel(fields[i]));
            fieldPanel.add(words[i]);
        }
        JButton searchButton=new JButton("Search");
        searchButton.addActionListener(this);
        JPanel top=new JPanel(new BorderLayout(5, 5));
        top.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        top.add(fieldPanel, BorderLayout.CENTER);
        top.add(searchButton, BorderLayout.EAST);

        JPanel optPanel=new JPanel(false);
        optPanel.setLayout(new BoxLayout(optPanel, BoxLayout.Y_AXIS));
        optPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        doc.makeOptionPanel(optPanel);

        JScrollPane scroller=new JScrollPane(resultList);
        scroller.setPreferredSize(new Dimension(400, 300));

        add(top, BorderLayout.NORTH);
        add(scroller, BorderLayout.CENTER);
        add(optPanel, BorderLayout.EAST);
        add(status, BorderLayout.SOUTH);
    }

    /** shows the pane in a window of its own */
    public JFrame openFrame(){
        JFrame frame=new JFrame((doc instanceof PathDoc ? "Pathway Search: " : "Compound Search: ")+doc.getName());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(this);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    /** Search button, or Enter in a field: searches with the fields that are filled in */
    public void actionPerformed(ActionEvent e){
        int n=0;
        for (int i=0; i<words.length; i++) if (words[i].getText().trim().length()>0) n++;
        String[] searchFL=new String[n], searchStr=new String[n];
        n=0;
        for (int i=0; i<words.length; i++){
            if (words[i].getText().trim().length()==0) continue;
            searchFL[n]=fields[i];
            searchStr[n++]=words[i].getText().trim();
        }
        try {
            Object[] result=doc.searchInDoc(searchFL, searchStr, doc.containWholeWord);
            resultList.setListData(result);
            status.setText(result.length+" found. Drag a result onto a map.");
        } catch (IOException me){
            resultList.setListData(new Object[0]);
            status.setText(me.getMessage());
        }
    }
}
