package doctype;

import alg.graph.GraphNode;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import metabolic.DataRepository;

import searchPane.BasePane;

/**
    Base of the searchable documents (MolDoc, PathDoc): where the data files lie, the tables the
    editor shares (compounds, genes, nodes of the metabolite graph) and the search API that a
    BasePane drives.
    The data lie in the folder data/ read relative to the working directory:
    data/compound.txt (records of "FIELD       value" lines: ENTRY, NAME with ';'-separated names,
    FORMULA, MASS; each record ends with "///"), data/mol/[ENTRY].mol (one MOL file a compound),
    data/enzyme.txt (records whose first line ends with the id "EC x.x.x.x", then NAME, then
    REACTION with ';'-separated reactions of compound ids, ended by "///"), data/gene.txt (an EC
    number, a tab, then space-separated "organism:gene-intensity" tokens, one EC a line) and
    data/mapping.txt (read by PathDoc).
*/
public abstract class AbstractDoc {

    // field members
    /** data files by index: compound database, MOL folder, enzyme database */
    public static Vector<String> urlList=new Vector<String>(Arrays.asList(
        "data/compound.txt", "data/mol/", "data/enzyme.txt"));
    static final short COMPOUND=0, MOLDIR=1, ENZYME=2;
    static final String geneFile="data/gene.txt";

    /** compounds by lower-cased ENTRY id, and by each of their lower-cased names */
    public static Map<String, DataRepository.MolData> compHash=new HashMap<String, DataRepository.MolData>();
    /** nodes of PathDoc.metG by compound id */
    public static HashMap<String, GraphNode> IDtoNode=new HashMap<String, GraphNode>();
    /** gene tokens ("organism:gene-intensity", space-separated) by EC number without "EC " */
    public static Map<String, String> geneDB=new HashMap<String, String>();

    /** the search pane this document lives in */
    public BasePane panel=null;
    /** indices into urlList of the searched database and of its MOL folder */
    public short compIndex=COMPOUND, molIndex=MOLDIR;
    /** the whole-word option of the search, set by the check box of makeCommonOption */
    public boolean containWholeWord=false;

    /**
     * Loads what the editor needs before it starts: the compound table, the gene table and the
     * mapping database with its metabolite graph. If a file cannot be read, the error is printed
     * and the tables read after it stay empty.
     */
    public static void init(){
        try {
            // A search with no criteria returns every record of the compound database.
            Object[] all=new MolDoc(null).searchInDoc(new String[0], new String[0], false);
            for (int i=0; i<all.length; i++){
                DataRepository.MolData md=(DataRepository.MolData) all[i];
                compHash.put(md.id().toLowerCase(), md);
                // reactions may name their compounds instead of giving ids
                StringTokenizer names=new StringTokenizer(md.name(), ";");
                while (names.hasMoreTokens()) compHash.putIfAbsent(names.nextToken().trim().toLowerCase(), md);
            }
            BufferedReader br=new BufferedReader(new InputStreamReader(getURL(geneFile).openStream()));
            String line;
            while ((line=br.readLine())!=null){
                int tab=line.indexOf('\t');
                if (tab>0) geneDB.put(line.substring(0, tab).trim(), line.substring(tab+1).trim());
            }
            br.close();
            PathDoc.readMappingDB();
        } catch (IOException me){
            System.err.println("Cannot read the databases in data/: "+me);
        }
    }

    /** URL of a file given relative to the working directory, e.g. "data/match.dat" */
    public static URL getURL(String relPath) throws MalformedURLException {
        return new File(relPath).toURI().toURL();
    }

    /** URL of the data file at the index of urlList */
    public static URL getURL(short index) throws MalformedURLException {
        return getURL(urlList.get(index));
    }

    /** the compound database */
    public static URL getCompURL() throws MalformedURLException {
        return getURL(COMPOUND);
    }

    /** the enzyme database */
    public static URL getEnzURL() throws MalformedURLException {
        return getURL(ENZYME);
    }

    /** text of the MOL file of the compound id in the MOL folder at molIndex; null if unreadable */
    public static String getMOLString(short molIndex, String id){
        try {
            BufferedReader br=new BufferedReader(new InputStreamReader(
                getURL(urlList.get(molIndex)+id+".mol").openStream()));
            StringBuffer buf=new StringBuffer();
            String line;
            while ((line=br.readLine())!=null){
                buf.append(line);
                buf.append('\n');
            }
            br.close();
            return buf.toString();
        } catch (IOException me){
            System.err.println("No MOL file for "+id+": "+me);
            return null;
        }
    }

    /**
     * Splits a query at white space into the words that must appear (include) and the words
     * marked by a leading '!' that must not (exclude, stored without the '!').
     */
    public static void getKeys(String query, Vector<String> include, Vector<String> exclude){
        StringTokenizer st=new StringTokenizer(query);
        while (st.hasMoreTokens()){
            String key=st.nextToken();
            if (key.startsWith("!")){
                if (key.length()>1) exclude.add(key.substring(1));
            } else include.add(key);
        }
    }

    /** does the search; each criterion pairs the field searchFL[i] with the value searchStr[i] */
    public abstract Object[] searchInDoc(String[] searchFL, String[] searchStr
                                         , boolean containWholeWord
                                         ) throws IOException;

    /** fills optPanel (a vertical box) with the options of this document */
    public abstract void makeOptionPanel(JComponent optPanel);

    /** name of database */
    public abstract String getName();

    /** fields a search can be given, one text field each in the search pane */
    public String[] getFields(){
        return new String[] {"NAME", "ENTRY", "FORMULA", "MASS"};
    }

    /** adds the options every document has: matching of whole words only */
    public void makeCommonOption(JComponent optPanel){
        JCheckBox checkBox=new JCheckBox("Whole words only", containWholeWord);
        checkBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        checkBox.addItemListener(
            new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    containWholeWord=((JCheckBox) e.getItemSelectable()).isSelected();
                }
            }
        );
        optPanel.add(checkBox);
    }
}
