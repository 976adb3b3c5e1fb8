/*
 * Batch-processes a directory of MOL files: each is read, optionally stripped of hydrogens,
 * re-oriented around its sugar, flavonoid and steroid ring cores, or rescaled, and its trailer is
 * rebuilt from a tab-separated lookup table before being written back. A second path counts, for
 * each position in a flavonoid core, which sugar descriptor reaches that position, and accumulates
 * the counts in the static CORE_STAT array across files. nameMap must be filled by setupNameMap
 * before checkMOLformat runs; clearMOLformat does this first. The three shared detector instances
 * keep the cores from their last findCores or getCores call, so rotate, setColor and reads of
 * their cores must follow that call on the same molecule.
 */
package draw2d.structure;

import draw2d.ConnectionTable;
import draw2d.Cycle;
import draw2d.Cycles;
import draw2d.MOLformat;
import draw2d.Reactant;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import util.FileUtils;
import util.MolMass;

public class Utils {  // static utility methods that call methods in other classes...
    /**
     * Shared detector instances; each method below runs a core search on them before rotate,
     * setColor or reading their cores, so their state always belongs to the molecule processed
     * last.
     */
    final static Sugar     SUGAR    = new Sugar();
    final static Flavonoid FLAVONO   = new Flavonoid();
    final static Steroid   STEROID   = new Steroid();
	/**
	 * Maps a compound ID to the ready-made trailer block built by setupNameMap; checkMOLformat
	 * appends that block to each file.
	 */
	static HashMap<String, String> nameMap = new HashMap<String, String>();
	/**
	 * Skips the header line, then reads tab-separated columns: 0 is the ID, 1 the name, 2 the
	 * formula and 4 the CAS number. Exact and average masses are computed from the formula. A read
	 * or parse error is printed and leaves the map holding whatever rows came before it.
	 */
	static void setupNameMap() {
		nameMap.clear();
		try (BufferedReader reader = new BufferedReader(new FileReader("c:/home/plant/flavonoidNamesReduced.txt"))) {
			String     line;
			reader.readLine();
	        while ((line = reader.readLine()) != null) {
	        	String[] dum = line.split("\t");
	        	String name = dum[1];
	        	// A quoted name loses its first and last characters, so "\"abc\"" becomes abc.
	        	if (dum[1].startsWith("\"")) {
	        		name = name.substring(1);
	        		name = name.substring(0, name.length() - 1);
	        	}
	        	line = "S  SKP008\n" +
	        	       "<ID> " + dum[0] + "\n" +
	        	       "<NAME> " + name + "\n" +
	        	       "<FORMULA> " + dum[2] + "\n" +
	        	       "<EXACTMASS> " + MolMass.massFormat.format(MolMass.molecularMass(dum[2], true)) + "\n" +
	        	       "<AVERAGEMASS> " + MolMass.massFormat.format(MolMass.molecularMass(dum[2], false)) + "\n" +
	        	       "<CAS> " + dum[4];
	        	// A later row with the same ID replaces the earlier block.
	        	nameMap.put(dum[0], line);
	        }
	    }
		catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

    /**
     * Returns true when hydrogens were removed or when rotation or rescaling was requested. The
     * trailer and comm3 are rewritten in every case, but the caller saves the file only when true
     * is returned.
     */
    public static boolean checkMOLformat(MOLformat lformat, String fileName, 
					                     boolean removeHydrogens, boolean rotate, boolean rescale) {
    	boolean changed = false;
        Reactant reactant = new Reactant(fileName, lformat);
        reactant.assignChirality();
                
        if (removeHydrogens) {
            lformat.unfoldChemicalGroup(null);
        	changed = lformat.removeHydrogens();
            if (changed) 
                System.out.println(fileName+"\tHydrogen removed.");
            lformat.foldAllChemicalGroups();
        }
        
        if (rotate) {
        	changed = true;
            Utils.rotateMOLformat(fileName, lformat);
        }
        
        if (rescale) {
        	changed = true;
            Backbone.rescale(lformat, 2);
        }
        
        // The old comm3 is kept because ID, KNApSAcK_ID and SMILES are parsed from it after comm3
        // is overwritten. Fields there end at a tab, so "<ID> abc\t..." yields abc.
        String comm3 = lformat.comm3;
        lformat.comm3 = "Copyright: Sample Project http://project.example/";

        String dum = comm3.substring(comm3.indexOf("<ID>") + 4);
        String id =  dum.substring(0, dum.indexOf("\t")).trim();

        String knapsack_id =  "";
        // The KNApSAcK value is kept only when it starts with "C0"; any other value is reported
        // and replaced by an empty string.
        if (comm3.indexOf("<KNApSAcK_ID>") > 0) {
        	dum = comm3.substring(comm3.indexOf("<KNApSAcK_ID>") + 13);
        	knapsack_id =  dum.substring(0, dum.indexOf("\t")).trim();
        	if (knapsack_id.startsWith("C0"))  ;
        	else {
        		System.out.println("no KP " + id);
        		knapsack_id = "";
        	}
        }
        
        dum = comm3.substring(comm3.indexOf("<SMILES>") + 8);
        String smiles =  dum.substring(0, dum.indexOf("\t")).trim();
        
        String descrip =  nameMap.get(id);
        // An ID missing from nameMap ends the whole JVM, so no later file in the batch is checked
        // or written.
        if (descrip == null) { System.out.println("Error at " + id);  System.exit(0);  }
        // Everything from "M  END" onward is dropped and replaced by the looked-up block, the
        // SMILES and KNAPSACK lines, and a fresh "M  END".
        lformat.trailers =  lformat.trailers.substring(0, lformat.trailers.indexOf("M  END")) +
                            descrip +
                            "\n<SMILES> " + smiles +
                            "\n<KNAPSACK> " + knapsack_id +
                            "\nM  END";
        return changed;  
    }    
    
    /**
     * Each .mol file is read, checked and, when changed, written back over the same file. An
     * exception is printed and the loop moves on to the next file.
     */
    public static void checkMOLformats(String dir, boolean removeHydrogens, 
    																		boolean rotate, boolean rescale) {
        Vector fileList =  FileUtils.getFileList(new File(dir), ".mol");
        System.out.println(dir+ " Total "+ fileList.size()+ " molecules.");
        
        for (int i = 0; i < fileList.size(); i++) {
          try {
            MOLformat  lformat =  new MOLformat();
            try (BufferedReader reader =  new BufferedReader(new FileReader( (File) fileList.get(i) ))) {
                lformat.read(reader);
            }
            
            String fileName =  ((File) fileList.get(i)).getName();
            System.out.println("Checking "+ fileName);
            
            if (checkMOLformat(lformat, fileName, removeHydrogens, rotate, rescale)) {
            	try (BufferedWriter writer =  new BufferedWriter(new FileWriter((File) fileList.get(i)))) {
                    writer.write( lformat.toString() );
                }
            }            
          }
          catch (Exception e) {
          	e.printStackTrace();
          }
        }
    }
    
    
    /**
     * Sugar cores are found on a table built before any rotation. adjMa2 is built after the sugar
     * rotation, so the flavonoid and steroid steps see the molecule as it stands after that step.
     * All three steps reuse the same reduced cycle list.
     */
    public static void rotateMOLformat(String fileName, MOLformat lformat) {
        ConnectionTable adjMa1 =  new ConnectionTable(lformat, false);
        Cycles  cycles  =  adjMa1.trimToReducedCycles();
        
        // remove cyclopropyl (and cyclopropenyl) groups....
        for (int i = 0; i < cycles.size(); i++) {
        	Cycle cycle =  cycles.get(i);
        	// Stepping i back keeps the scan on the element that shifted into the removed slot;
        	// removing index 2 of 5 moves the old index 3 to 2.
        	if (cycle.size() == 3) { cycles.remove(cycle); i--; }
        }
        SUGAR.findCores(lformat, cycles, adjMa1);
        
        SUGAR.rotate(lformat);
        
        ConnectionTable adjMa2 =  new ConnectionTable(lformat, false);
        
        // class id from the file name prefix
        int class_id = 0;
        // A file name prefix of FLN gives 1 and FLI gives 2; any other name, or null, gives 0.
        if (fileName != null) {
        	if (fileName.startsWith("FLN")) class_id = 1;
        	if (fileName.startsWith("FLI")) class_id = 2;
        }
        FLAVONO.getCores(lformat, cycles, adjMa2, class_id);
        
        FLAVONO.rotate(lformat);
        
        STEROID.findCores(lformat, cycles, adjMa2);
        STEROID.rotate(lformat);        
    }

    /**
     * Unlike rotateMOLformat, three-membered rings stay in the cycle list here, and sugar cores
     * are found with one table but coloured with another.
     */
    public static void colorMOLformat(String fileName, MOLformat lformat, Color[] color) {
        ConnectionTable adjMa =  new ConnectionTable(lformat, false);
        Cycles  cycles  =  adjMa.trimToReducedCycles();
        
        ConnectionTable adjMa2 =  new ConnectionTable(lformat, false);
        
        SUGAR.findCores(lformat, cycles, adjMa);
        SUGAR.setColor(color, adjMa2);
        
        FLAVONO.findCores(lformat, cycles, adjMa2);
        FLAVONO.setColor(color, adjMa2);
        
        STEROID.findCores(lformat, cycles, adjMa2);
        STEROID.setColor(color, adjMa2);
    }
    
    
    static void checkSugarDescrip(String fileName, String sugarName, MOLformat lformat) {
    	
    	// These five names pass unchanged, and names starting with "? " are left as they are; all
    	// others are remapped and then prefixed.
    	if (sugarName.equals("D-GLUCOSE") || sugarName.equals("D-GALACTOSE") ||
    		  sugarName.equals("D-MANNOSE") || sugarName.equals("D-RHAMNOSE") ||
    		  sugarName.equals("D-ARABINOSE")) ;
    	else {
    		if (! sugarName.startsWith("? ")) {
    			if (sugarName.equals("6-deoxy-D-GLUCOSE"))
    				 sugarName =  "D-RHAMNOSE";     // forced to be rhamnose...
    			else if (sugarName.equals("6-deoxy-D-TALOSE"))
    				 sugarName =  "D-MANNOSE";      // forced to be mannose...
    			else if (sugarName.equals("L-LYXOSE"))
    				 sugarName =  "L-ARABINOSE";    // forced to be L-ARABINOSE...
    			// For example, "L-LYXOSE" becomes "??L-ARABINOSE" and "D-TALOSE" becomes
    			// "??D-TALOSE".
    			sugarName =  "??" + sugarName;
    		}
        String comm3 =  lformat.comm3;
        String name = "", formula = "";
        int i;
        i =  comm3.indexOf("<NAME>");
        if (i >= 0)  // name is found...
        	name =  comm3.substring(i + 6, comm3.indexOf("\t", i + 1));
        i =  comm3.indexOf("<FORMULA>");
        if (i >= 0)  // formula is found...
        	formula =  comm3.substring(i + 9, comm3.indexOf("\t", i + 1));
    	}
    }

	/**
	 * Slot n holds counts for position n of a flavonoid core, keyed by the sugar descriptor text
	 * and kept in sorted key order. Cores longer than 20 entries would index past the array. Slots
	 * are created only when first needed.
	 */
	public static TreeMap<String, Integer>[] CORE_STAT =  new TreeMap[20];
	
	/**
	 * Positions holding -1 and atoms without a descriptor are skipped. A key seen for the first
	 * time at a position is stored as 1, and each later hit adds 1.
	 */
	public static void registerCORE_STAT(Vector<int[]> cores, Sugar.SugarDescrip[] descrips, String fileName) {
		 for (int i = 0; i < cores.size(); i++) {
			int[] sugar_atoms =  cores.get(i);
			for (int n = 0; n < sugar_atoms.length; n++) {
				 if (sugar_atoms[n] == -1) continue;
				 Sugar.SugarDescrip aSugar =  descrips[sugar_atoms[n]];
				 if (aSugar != null) {
					 if (CORE_STAT[n] == null)
						 CORE_STAT[n] = new TreeMap<String, Integer>();
					 String key = aSugar.toString();
					 Integer count =  CORE_STAT[n].get(key);
					 if (count == null)
						 CORE_STAT[n].put(key, 1);
					 else
						 CORE_STAT[n].put(key, count.intValue() + 1);
				 }
			 }}
	}

	/**
	 * Sugar cores first stamp their descriptor on each ring atom and on neighbouring oxygens.
	 * Flavonoid core atoms then copy a descriptor from a neighbour outside their chain, and the
	 * result is tallied in CORE_STAT.
	 */
	public static void createGlycosidationChart(MOLformat lformat, String fileName) {
			ConnectionTable adjMa1 =  new ConnectionTable(lformat, false);
			Cycles  cycles  =  adjMa1.trimToReducedCycles();
			for (int i = 0; i < cycles.size(); i++) {
				Cycle cycle =  cycles.get(i);
				if (cycle.size() == 3) { cycles.remove(cycle); i--; }
			}
			
			ConnectionTable adjMa2 =  new ConnectionTable(lformat, false);
			
			// class id from the file name prefix
			int class_id = 0;
			if (fileName != null) {
				if (fileName.startsWith("FLN")) class_id =  1;
				if (fileName.startsWith("FLI")) class_id =  2;
			}
			
			// Indexed by atom number; an entry stays null for atoms that no sugar reaches.
			Sugar.SugarDescrip[] descripts =  new Sugar.SugarDescrip[lformat.numberOfNodes];
			  SUGAR.findCores(lformat, cycles, adjMa1);
			Vector cores = SUGAR.cores;
			Vector sugarTypes =  SUGAR.types;
			for (int i = 0; i < cores.size(); i++) {
				int[] core =  (int[]) cores.get(i);
				Sugar.SugarDescrip type =  (Sugar.SugarDescrip) sugarTypes.get(i);

				checkSugarDescrip(fileName, type.toString(), lformat);
				// Unlike comm3, trailer fields end at a newline.
				String dum = lformat.trailers.substring(lformat.trailers.indexOf("<ID>") + 4);
				String id =  dum.substring(0, dum.indexOf('\n')).trim();
				dum = lformat.trailers.substring(lformat.trailers.indexOf("<NAME>") + 6);
				String name =  dum.substring(0, dum.indexOf('\n')).trim();
				
				// A pentose whose molecule name lacks an arabi or xylo fragment is reported. In
				// either case the break ends the sugar loop, so no sugar core from this one onward
				// is stamped.
				if (type.type == Sugar.SugarType.ARABINOSE || type.type == Sugar.SugarType.LYXOSE ||
					type.type == Sugar.SugarType.XYLOSE || type.type == Sugar.SugarType.RIBOSE) {
					if (name.indexOf("arabi") >= 0 ||
						name.indexOf("Arabi") >= 0 ||
						name.indexOf("xylo") >= 0 ||
						name.indexOf("Xylo") >= 0  ) ;
					else
						System.out.println(type.type + "\t" + id + "\t" + name);
					break;     // a pentose stops the sugar scan
				}
				for (int j = 0; j < core.length; j++) {
					if (core[j] == -1) continue;
					descripts[core[j]] =  type;  // set the sugar descriptor on each core atom...
					
					// and on the adjacent oxygen atoms
					int[] adjs =  adjMa2.getAdjs(core[j]);
					for (int k = 0; k < adjs.length; k++) {
						if (adjMa2.getAtom(adjs[k]).equals("O")) descripts[adjs[k]] =  type;
					}
				}
			}

			FLAVONO.getCores(lformat, cycles, adjMa2, class_id);
			Vector cores2 = FLAVONO.cores;
			for (int i = 0; i < cores2.size(); i++) {
				int[] core =  (int[]) cores2.get(i);
				for (int j = 0; j < core.length; j++) {
					if (core[j] == -1) continue;
					
					// take over the descriptor of an adjacent atom outside the core chain...
					int[] adjs =  adjMa2.getAdjs(core[j]);
					for (int k = 0; k < adjs.length; k++) {
						// Neighbours that are the previous or next entry of the core are skipped,
						// so only substituents count. If several neighbours carry a descriptor,
						// the last one in adjacency order wins.
						if (j > 0 && adjs[k] == core[j - 1]) continue;
						if (j < core.length - 1 && adjs[k] == core[j + 1]) continue;
						if (descripts[adjs[k]] != null)
						  descripts[core[j]] =  descripts[adjs[k]];
					}
				}
			}

			// Only molecules with at least one flavonoid core add to the statistics.
			if (cores2.size() > 0) {
				registerCORE_STAT(cores2, descripts, fileName);
			}
		return;
	}

	/**
	 * Chirality is assigned to each file before its chart pass. Counts keep accumulating in
	 * CORE_STAT across files, and a failing file is printed and skipped.
	 */
	public static void createGlycosidationChart(File dir) {
	        Vector fileList =  FileUtils.getFileList(dir, ".mol");
	        int flavoNo =  fileList.size();
	        System.out.println("Total "+ fileList.size()+ " molecules.");
	        
	        for (int i = 0; i < flavoNo; i++) {
	          try {
	            MOLformat  lformat =  new MOLformat();
	            try (BufferedReader reader =  new BufferedReader(new FileReader((File) fileList.get(i)))) {
	                lformat.read(reader);
	            }
	            
	            String fileName =  ((File) fileList.get(i)).getName();

	            new Reactant(fileName, lformat).assignChirality();
	            createGlycosidationChart(lformat, fileName);
	          }
	          catch (Exception e) {
	          	e.printStackTrace();
	          }
	        }
	}
	
	public static int checkMoieties(MOLformat lformat) {

        ConnectionTable adjMa =  new ConnectionTable(lformat, false);
        Cycles  cycles  =  adjMa.trimToReducedCycles();
        
        ConnectionTable adjMa1 =  new ConnectionTable(lformat, false);
	        
 		return 0;
	}
    
	/**
	 *  parses the -h, -r and -s options and checks the MOL files in the directory given as the last argument.
	 */
	public static void clearMOLformat(String[] args) {
		
		int pos = 0;
	    boolean removeHydrogens = false, rotate = false, rescale = false;
	    // The last argument is reserved for the directory, so option parsing stops before it.
	    // Tokens that are not exactly two characters starting with '-' are skipped, and unknown
	    // letters are ignored. With {"-h", "-r", "d"}, hydrogens are removed, molecules are
	    // rotated and directory d is checked. An empty array makes args[pos] throw.
	    while (pos < args.length - 1) {
	          	if (! args[pos++].startsWith("-") ||  args[pos - 1].length() != 2) continue;
	          	switch (args[pos - 1].charAt(1)) {
	              case 'r':
	              case 'R':
	                rotate = true;
	                break;
	                
	                case 'h':
	                case 'H':
	                removeHydrogens = true;
	                break;
	                
	                case 's':
	                case 'S':
	                rescale = true;
	                break;
	          }
	    }

	    // Must come before checkMOLformats, since every file's ID is looked up in nameMap.
	    setupNameMap();
	    checkMOLformats(args[pos], removeHydrogens, rotate, rescale);
	}

    /**
     * One table is written for the top-level files. Each entry in the directory then gets its own
     * table from its .mol files, and that table is converted to HTML.
     */
    public static void listAllFlavonoidData(String dir_transposed) {
        File dir =  new File(dir_transposed);
        File[] classes =  dir.listFiles();
                
        Flavonoid.printTable(FileUtils.getFileList(dir, ".mol"), "foo/list.txt");
        
        for (int i = 0; i < classes.length; i++) {
         	File clas =  classes[i];
         	String className =  clas.getName();
         	Flavonoid.printTable( FileUtils.getFileList(clas, ".mol"), "foo/"+className+".txt" );
         	Flavonoid.textToHTML( new File( "foo/" + className + ".txt"), "foo/", className);
        }
    }
       
	/**
	 * Fills CORE_STAT from a fixed directory before printing it.
	 */
	public static void main(String[] args) {
        createGlycosidationChart(new File("c:/home/plant/mol_20071228/mol/"));
        // the sugars found at each flavonoid core position, with their counts
        for (int i = 0; i < CORE_STAT.length; i++)
        	if (CORE_STAT[i] != null) System.out.println(i + "\t" + CORE_STAT[i]);
	}
}
