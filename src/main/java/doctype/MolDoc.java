/*
 * Searches a molecule flat file record by record and returns, as sorted MolData, the records that
 * satisfy every field condition. A record is a run of lines ending at a "//" line. searchInDoc
 * takes ENTRY and NAME from each record's first two lines, tests lines that begin with a searched
 * field name against required and excluded terms, and tests MASS lines against a mass window. The
 * static settings edited by makeOptionPanel (ppm error range, mass ordering, mass variants and the
 * MassPattern) are shared by all instances and read by later searches. checkUniquenessOfMolecules
 * scans the same file and prints duplicate names and duplicate structure strings.
 */
package doctype;

import draw2d.Reactant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import metabolic.DataRepository;

import react.MassPattern;

import searchPane.BasePane;

import util.FileUtils;

/**
    Molecule Documents
*/
public class MolDoc extends AbstractDoc {

    // field members
    public static double rangeOfMass=100.0;
    public static boolean massOrder=true;
    /**
     * When true, a mass outside the window can still match through massPat.getModification.
     */
    public static boolean massVariant=false;
    /**
     * Loaded once by makeOptionPanel; a search with massVariant on uses it.
     */
    public static MassPattern massPat=null;

    /** constructor */
    public MolDoc(BasePane pn){
        panel=pn;
    }

    /** does the search */
    public Object[] searchInDoc(String[] searchFL, String[] searchStr
                                , boolean containWholeWord
                                ) throws IOException {
        Vector<DataRepository.MolData> dataV=new Vector<DataRepository.MolData>();
        // searching
        Vector<String>[] searchINV=new Vector[searchStr.length];
        Vector<String>[] searchExV=new Vector[searchStr.length];
        double[] minMass=new double[searchStr.length], maxMass=new double[searchStr.length];
        int exactSearch=0; // 0:none, 1:1 exact search
        for (int i=0; i<searchStr.length; i++){
            // Field names are lowercased in place, so the caller's array changes too; lines are
            // lowercased below to match.
            searchFL[i]=searchFL[i].toLowerCase();
            if (searchFL[i].equals("mass")){
                exactSearch=1;
                searchINV[i]=new Vector<String>();  searchExV[i]=new Vector<String>();

                // Text with a '-' after its first character is read as an explicit range, so
                // "100-200" gives 100 to 200. A leading '-' is not treated as a range, and that
                // text falls to the single-value branch.
                int y=searchStr[i].indexOf('-');
                double val1=0.0, val2=0.0;
                if (y>0) {
                    try {
                        val1=Double.parseDouble(searchStr[i].substring(0, y));
                        val2=Double.parseDouble(searchStr[i].substring(y+1));
                        minMass[i]=val1;
                        maxMass[i]=val2;
                    } catch (NumberFormatException me){
                        // If either end of a range fails to parse, the condition accepts any mass
                        // from 0 upward.
                        minMass[i]=0;
                        maxMass[i]=Double.MAX_VALUE;
                    }
                } else {
                    try {
                        // reserved mass error range
                        double re=rangeOfMass;
                        // ppm = * 1000000
                        double m=Double.parseDouble(searchStr[i]);
                        // A single mass gets a window of plus or minus rangeOfMass parts per
                        // million; for example, 500 with the default 100 gives 499.95 to 500.05.
                        minMass[i]=m-re*m/1000000; // standard mass error spec
                        maxMass[i]=m+re*m/1000000; // standard mass error spec
                    } catch (NumberFormatException me){
                        throw new IOException("Invalid Mass Value");
                    }
                }
            }
            else {
                // Every other field splits its text through getKeys into required and excluded
                // terms, lowercased to match the lowercased lines.
                searchINV[i]=new Vector<String>();  searchExV[i]=new Vector<String>();
                getKeys(searchStr[i].toLowerCase(), searchINV[i], searchExV[i]);
            }
        }
        //
        URL url=getCompURL();
        // A file whose URL path ends in ".gz" is decompressed while it is read.
        BufferedReader br=new BufferedReader(new InputStreamReader(
            url.getFile().endsWith(".gz") ? new GZIPInputStream(url.openStream()) : url.openStream()));
        // The shared line counter is reset so that ln, the count at the start of each record, can
        // be stored with each hit; the first record starts at 0.
        FileUtils.lineCount=0;
        long ln=0L;
        String entry=null; // ENTRY line
        String name=null;
        String formula=null;
        double mass=-1.0;
        boolean[] match=new boolean[searchStr.length];
        String line;
        while ((line=FileUtils.readField("", " ", br))!=null){ // single space
            // end of molecule
            if (line.startsWith("//")){
                // check match value
                boolean allMatch=true;
                // A record is kept only if every condition matched; with no conditions at all,
                // every record is kept.
                for (int i=0; i<searchStr.length; i++) allMatch&=match[i];
                if (searchStr.length==0 || allMatch){
                    // ENTRY and NAME are simply the first two lines read in a record; a record
                    // that lacks either aborts the whole search.
                    if (entry==null || name==null) throw new IOException("Data format requires at least two fields: ENTRY and NAME.\n"+entry+"\n"+name);
                    // Key and name are the text after the first space or tab, trimmed; for
                    // example, "ENTRY   X1" gives "X1".
                    String key=entry.substring(entry.replace('\t', ' ').indexOf(" ")).trim();
                    String val=name.substring(name.replace('\t', ' ').indexOf(" ")).trim();
                    dataV.add(new DataRepository.MolData(ln, key, val, mass, compIndex, molIndex));
                }
                br.readLine(); FileUtils.lineCount++; // skip "///"
                // Per-record state is reset so no flag, name or mass carries into the next record,
                // and ln now points at the next record's first line.
                for (int i=0; i<searchStr.length; i++) match[i]=false;
                entry=null;
                name=null;
                mass=-1.0;
                ln=FileUtils.lineCount;
                continue;
            }

            // for getting key words
            if (entry==null) entry=line;
            else if (name==null) name=line;

            if(line.startsWith("MASS")) {
                // parsing the mass value
                try {
                    // Double.parseDouble trims surrounding spaces; a value that cannot be parsed
                    // becomes -1, which lies outside any window with a non-negative lower bound.
                    mass=Double.parseDouble(line.substring("MASS".length()));
                } catch (NumberFormatException me){
                    mass=-1;
                }
                // searching the value of the range
                for (int i=0; i<searchStr.length; i++){
                    // A record with no MASS line never matches a mass condition, because its flag
                    // stays false.
                    if (searchFL[i].equals("mass")){
                        match[i]=true;
                        if (minMass[i]>mass || maxMass[i]<mass){
                            // consider mass variation
                            if (!massVariant) match[i]=false;
                            else {
                                // With variants on, massPat may return a shift that brings the
                                // value into the window. The stored mass is then the shifted one
                                // and the stored name has the variant description appended, and
                                // any later mass condition in the same record tests the shifted
                                // value.
                                Double var=massPat.getModification(mass, minMass[i], maxMass[i]);
                                // variant is not available to reach matching criteria
                                if (var==null) match[i]=false;
                                else {
                                    mass+=var.doubleValue();
                                    name+=massPat.getDescription(var);
                                }
                            }
                        }
                    }
                }
            } else {
                // The trailing space means the character after a term found at the end of the line
                // is a space, so the whole-word checks never read past the line.
                line=line.toLowerCase()+" ";
                for (int i=0; i<searchStr.length; i++){
                    // A field matches by prefix of the lowercased line. A later line with the same
                    // prefix sets the flag to true again and is re-tested, so the last such line
                    // in a record decides.
                    if (line.startsWith(searchFL[i])){
                        match[i]=true;
                        // required search
                        for (int j=0; j<searchINV[i].size(); j++){
                            // Terms are searched only after the field name, so the field label
                            // itself can never satisfy a term.
                            int k=line.indexOf(searchINV[i].get(j), searchFL[i].length());
                            if (k<0){
                                match[i]=false;
                            } else if (containWholeWord){
                                // Whole-word mode checks only the character right after the term:
                                // a following letter means it sits inside a longer word, so "ace"
                                // in "acetone" fails.
                                char ch2=line.charAt(k+searchINV[i].get(j).length());
                                // check to see whether there are a poly string involved
                                if (Character.isUpperCase(ch2) || Character.isLowerCase(ch2))
                                    match[i]=false;
                            }
                        }
                        // Exclusive search
                        for (int j=0; j<searchExV[i].size(); j++){
                            int k=line.indexOf(searchExV[i].get(j), searchFL[i].length());
                            if (k>=0){
                                // Without whole-word mode, any occurrence of an excluded term
                                // fails this field.
                                if (!containWholeWord) match[i]=false;
                                else {
                                    // only a whole word excludes; a term inside a longer word
                                    // does not
                                    char ch2=line.charAt(k+searchExV[i].get(j).length());
                                    if (!Character.isUpperCase(ch2) && !Character.isLowerCase(ch2))
                                        match[i]=false;
                                }
                            }
                        }
                    }
                }
            }
        }
        br.close();

        Object[] dt=dataV.toArray();
        // Arrays.sort on objects uses their natural order, so the elements must be Comparable, and
        // the result follows MolData's compareTo.
        Arrays.sort(dt, 0, dt.length);

        return dt;
    }

    /** creates option panel */
    public void makeOptionPanel(JComponent optPanel){
        // Shared options are added first, then the molecule-specific ones below.
        makeCommonOption(optPanel);
        if (massPat==null){
            try {
                // massPat is assigned before init, so if loading fails it stays non-null and is
                // not reloaded on later calls; the error only appears in a message dialog.
                massPat=new MassPattern();
                massPat.init(getURL("data/massPattern.arm"));
            } catch (Exception me){
                JOptionPane.showMessageDialog(null, me.getMessage(), "No mass-pattern file", JOptionPane.ERROR_MESSAGE);
            }
        }
        JCheckBox checkBox=new JCheckBox("Order by molecular masses", massOrder);
        checkBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        checkBox.addItemListener(
            new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    JCheckBox item=(JCheckBox) e.getItemSelectable();
                    // Each check box writes its static flag immediately, so the next search uses
                    // it without any separate apply step.
                    massOrder=item.isSelected();
                }
            }
        );
        optPanel.add(checkBox);
        checkBox=new JCheckBox("Consider mass variants", massVariant);
        checkBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        checkBox.addItemListener(
            new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    JCheckBox item=(JCheckBox) e.getItemSelectable();
                    massVariant=item.isSelected();
                }
            }
        );
        optPanel.add(checkBox);
        JButton button=new JButton("View mass variation");
        button.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    massPat.showPanel();
                }
            }
        );
        JPanel buttonPanel=new JPanel(false);
        buttonPanel.add(button);
        optPanel.add(buttonPanel);

        final JTextField text=new JTextField(String.valueOf(rangeOfMass), 6);
        text.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // reading the mass error range
                    JTextField source=(JTextField) e.getSource();
                    String str=source.getText();
                    try {
                        // On Enter the text is read as an absolute value, so "-50" becomes 50.0;
                        // anything unparsable resets to 100.0, and the field is rewritten to show
                        // the value actually stored.
                        rangeOfMass=Math.abs((new Double(str)).doubleValue());
                    } catch (NumberFormatException me){
                        rangeOfMass=100.0;
                    }
                    source.setText(Double.toString(rangeOfMass));
                }
            }
        );
        JPanel tp=new JPanel(false);
        tp.add(new JLabel("Mass Error Range (ppm)"));
        tp.add(text);

        optPanel.add(tp);
    }

    /** checks uniqueness of molecules */
    void checkUniquenessOfMolecules(){
        try {
            // hash maps a structure string to the name line of the first record that produced it;
            // nameHash maps a name line to its key; nameLookUpHash maps each lowercased single
            // name to the first key seen with it.
            HashMap<String, String> hash=new HashMap<String, String>();
            HashMap<String, String> nameHash=new HashMap<String, String>();
            HashMap<String, String> nameLookUpHash=new HashMap<String, String>();
            URL url=AbstractDoc.getCompURL();
            BufferedReader br=new BufferedReader(new InputStreamReader(
                url.getFile().endsWith(".gz") ? new GZIPInputStream(url.openStream()) : url.openStream()));
            int maxCount=1;
            String line, line2, key, val;
            // Each pass takes the first line returned as the record's key line and the next one as
            // its name line, then skips to the record separator at the bottom of the loop.
            while ((line=FileUtils.readField("", "", br, maxCount)) != null) {
                key=line.substring(line.replace('\t', ' ').indexOf(" ")).trim();
                // check name duplication
                line2=FileUtils.readField("", "", br, 5);
                // The name text is not trimmed, so the exact same string serves as the key for
                // later nameHash lookups.
                line2=line2.substring(line2.replace('\t', ' ').indexOf(" "));
                nameHash.put(line2, key);
                StringTokenizer stok=new StringTokenizer(line2, ";");
                String tok;
                while (stok.hasMoreTokens()){
                    // Names are split on ';' and compared trimmed and lowercased; the first key
                    // seen for a name is kept, and each later key with that name is printed as a
                    // duplicate.
                    tok=stok.nextToken().trim();
                    tok=tok.toLowerCase();
                    if (nameLookUpHash.get(tok)!=null)
                        System.out.println("Name Duplication:"+nameLookUpHash.get(tok)
                            + "\t"+key +"\t"+"("+tok+")");
                    else nameLookUpHash.put(tok, key);
                }
                // fingerprint
                DataRepository.MolData data=new DataRepository.MolData(-1, key, line2, 0.0, compIndex, molIndex);
                // The fingerprint is the string from Reactant.toSmiles(true) built from the
                // record's info; a record without info gets no fingerprint.
                String fp=data.getInfo()==null ? null : (new Reactant(key, data.getInfo())).toSmiles(true);
                if (fp!=null && !fp.equals("")){
                    // A fingerprint seen before prints both records' keys and names. Otherwise the
                    // first name line is stored, so later duplicates are always reported against
                    // the first record.
                    if (hash.get(fp)!=null){
                        System.out.println("\nStructure Duplication:"
                            +"\n"+nameHash.get(hash.get(fp))+"\t"
                            +hash.get(fp)
                            +"\n"+nameHash.get(line2)+"\t"
                            +line2
                            +"\n"+fp
                            +"");
                    } else hash.put(fp, line2);
                } else hash.put(fp, line2);

                FileUtils.skipUntilSeparator(br); // skip "///"
            }
            br.close();
        } catch (IOException me){
            // A read error ends the scan and is printed to standard error.
            System.err.println(me);
        }
    }

    /** name of database */
    public String getName(){ return urlList.get(compIndex); }
}
