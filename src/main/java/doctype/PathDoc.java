package doctype;

import alg.graph.Graph;
import alg.graph.GraphEdge;
import alg.graph.GraphNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import map.AtomMap;
import map.MappingDB;
import map.SymmetryDB;

import metabolic.DataRepository;

import searchPane.BasePane;

/**
    Pathway Documents: the metabolite graph made from the atom mappings of data/mapping.txt
    (a MappingDB, then a SymmetryDB, as map.EnzMaps.writeMDB writes them). A node is a compound,
    an edge an atom mapping in its direction (both ways when reversible). A search gives the
    shortest path from the FROM compound to the TO compound along the edges.
*/
public class PathDoc extends AbstractDoc {

    // field members
    public static final String mapFile="data/mapping.txt";
    /** atomic numbers the graph can follow, and their labels */
    static final short[] atoms={6, 7, 16};
    static final String[] atomNames={"Carbon", "Nitrogen", "Sulfur"};

    public static Graph metG=new Graph();
    public static MappingDB mpDB=new MappingDB();
    public static SymmetryDB syDB=null;
    public static HashMap<AtomMap, GraphEdge[]> MaptoEdge=new HashMap<AtomMap, GraphEdge[]>();
    /** the atom the mappings of the graph must include */
    static short atom=6;

    private DirectionDialog dirDialog=null;

    /** constructor */
    public PathDoc(BasePane pn){
        panel=pn;
    }

    /** reads the mapping and symmetry databases and builds the graph */
    static void readMappingDB() throws IOException {
        BufferedReader br=new BufferedReader(new InputStreamReader(getURL(mapFile).openStream()));
        mpDB.clear();
        mpDB.read(br);
        syDB=new SymmetryDB();
        syDB.read(br);
        br.close();
        resetGraph(atom);
    }

    /**
     * Rebuilds metG, IDtoNode and MaptoEdge from the mappings that include the atom of the given
     * atomic number, or from the mappings of the current atom when it is negative (after a change
     * of directions).
     */
    public static void resetGraph(int atomicNumber){
        if (atomicNumber>=0) atom=(short) atomicNumber;
        mpDB.toGraph(metG, IDtoNode, MaptoEdge, atom);
    }

    /** does the search: a shortest path from the compound of FROM to that of TO */
    public Object[] searchInDoc(String[] searchFL, String[] searchStr
                                , boolean containWholeWord
                                ) throws IOException {
        String from=null, to=null;
        for (int i=0; i<searchStr.length; i++){
            if (searchFL[i].equalsIgnoreCase("from")) from=findCompound(searchStr[i]);
            else if (searchFL[i].equalsIgnoreCase("to")) to=findCompound(searchStr[i]);
        }
        if (from==null || to==null) throw new IOException("Give both FROM and TO compounds.");
        GraphNode s=IDtoNode.get(from), t=IDtoNode.get(to);
        if (s==null || t==null || s==t) return new Object[0];

        // outgoing edges of each node, in the order of the mapping database
        HashMap<GraphNode, List<GraphEdge>> out=new HashMap<GraphNode, List<GraphEdge>>();
        for (AtomMap m: mpDB.values()){
            GraphEdge[] edges=MaptoEdge.get(m);
            if (edges==null) continue;
            for (int i=0; i<edges.length; i++){
                if (edges[i]==null) continue;
                List<GraphEdge> l=out.get(metG.source(edges[i]));
                if (l==null) out.put(metG.source(edges[i]), l=new ArrayList<GraphEdge>());
                l.add(edges[i]);
            }
        }
        // breadth-first search; each reached node keeps the edge it was reached by
        HashMap<GraphNode, GraphEdge> reachedBy=new HashMap<GraphNode, GraphEdge>();
        LinkedList<GraphNode> queue=new LinkedList<GraphNode>();
        queue.add(s);
        reachedBy.put(s, null);
        while (!queue.isEmpty() && !reachedBy.containsKey(t)){
            List<GraphEdge> l=out.get(queue.removeFirst());
            if (l==null) continue;
            for (GraphEdge e: l){
                GraphNode n=metG.target(e);
                if (reachedBy.containsKey(n)) continue;
                reachedBy.put(n, e);
                queue.add(n);
            }
        }
        if (!reachedBy.containsKey(t)) return new Object[0];

        // edge i joins node i and node i+1
        LinkedList<GraphEdge> path=new LinkedList<GraphEdge>();
        for (GraphEdge e=reachedBy.get(t); e!=null; e=reachedBy.get(metG.source(e))) path.addFirst(e);
        StringBuffer name=new StringBuffer(compHash.get(from.toLowerCase()).firstName());
        for (GraphEdge e: path){
            name.append(" -> ");
            name.append(compHash.get(((String) metG.target(e).inf().label).toLowerCase()).firstName());
        }
        return new Object[] {new DataRepository.PathData(-1, from+"->"+to, name.toString(), path)};
    }

    /** the id of the compound given by its id or one of its names */
    private String findCompound(String word) throws IOException {
        word=word.trim();
        DataRepository.MolData md=compHash.get(word.toLowerCase());
        if (md!=null) return md.id();
        throw new IOException("Unknown compound: "+word);
    }

    /** creates option panel: the atom to follow and the directions of the mappings */
    public void makeOptionPanel(JComponent optPanel){
        JLabel label=new JLabel("Atom to follow");
        label.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        optPanel.add(label);
        ButtonGroup group=new ButtonGroup();
        for (int i=0; i<atoms.length; i++){
            final short a=atoms[i];
            JRadioButton rb=new JRadioButton(atomNames[i], a==atom);
            rb.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            rb.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        resetGraph(a);
                    }
                }
            );
            group.add(rb);
            optPanel.add(rb);
        }
        JButton button=new JButton("Reaction directions");
        button.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    if (dirDialog==null) dirDialog=new DirectionDialog(PathDoc.this);
                    dirDialog.setVisible(true);
                }
            }
        );
        JPanel buttonPanel=new JPanel(false);
        buttonPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        buttonPanel.add(button);
        optPanel.add(buttonPanel);
    }

    /** fields a search is given */
    public String[] getFields(){
        return new String[] {"FROM", "TO"};
    }

    /** name of database */
    public String getName(){ return mapFile; }
}
