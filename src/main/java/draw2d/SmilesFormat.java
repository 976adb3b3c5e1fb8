package draw2d;

import java.awt.Point;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class represents SMILES by a list of atoms each of whose member is 
    a LinkedList containing directly connected atoms. 
    Currently, it ignores isotope descriptions.
    SMILES grammer used for parsing is described below.
    (reference: http://opensmiles.org/opensmiles.html)
    atom :
      bracket_atom
    | aliphatic_organic
    | aromatic_organic

    aliphatic_organic :		# order is fixed
      'B' | 'C' | 'N' | 'O' | 'P' | 'S' | 'F' | 'Cl'| 'Br' | 'I'

    aromatic_organic :		# order is fixed
      'b' | 'c' | 'n' | 'o' | 's'

    bracket_atom :
      '[' BRACKET_SYMBOL ']'

    BRACKET_SYMBOL :
      ISOTOPE? symbol CHIRAL? HCOUNT? CHARGE? CLASS?
    ISOTOPE :
      [1-9][0-9]{0,2}
    symbol :
      element_symbols | aromatic_symbols | '*'
    aromatic_symbols :
      'b' | 'c' | 'n' | 'o' | 'p' | 's' | 'se' | 'as'

    element_symbols :
      'H' | 'He' | 'Li' | 'Be' | 'B' | 'C' | 'N' | 'O' | 'F' | 'Ne' | 'Na' | 'Mg' | 'Al' | 'Si' | 'P' | 'S' | 'Cl' | 'Ar' | 'K' | 'Ca' | 'Sc' | 'Ti' | 'V' | 'Cr' | 'Mn' | 'Fe' | 'Co' | 'Ni' | 'Cu' | 'Zn' | 'Ga' | 'Ge' | 'As' | 'Se' | 'Br' | 'Kr' | 'Rb' | 'Sr' | 'Y' | 'Zr' | 'Nb' | 'Mo' | 'Tc' | 'Ru' | 'Rh' | 'Pd' | 'Ag' | 'Cd' | 'In' | 'Sn' | 'Sb' | 'Te' | 'I' | 'Xe' | 'Cs' | 'Ba' | 'La' | 'Ce' | 'Pr' | 'Nd' | 'Pm' | 'Sm' | 'Eu' | 'Gd' | 'Tb' | 'Dy' | 'Ho' | 'Er' | 'Tm' | 'Yb' | 'Lu' | 'Hf' | 'Ta' | 'W' | 'Re' | 'Os' | 'Ir' | 'Pt' | 'Au' | 'Hg' | 'Tl' | 'Pb' | 'Bi' | 'Po' | 'At' | 'Rn' | 'Fr' | 'Ra' | 'Ac' | 'Th' | 'Pa' | 'U' | 'Np' | 'Pu' | 'Am' | 'Cm' | 'Bk' | 'Cf' | 'Es' | 'Fm' | 'Md' | 'No' | 'Lr' | 'Rf' | 'Db' | 'Sg' | 'Bh' | 'Hs' | 'Mt' | 'Ds' | 'Rg' | 'Uut'| 'Fl' | 'Uup'| 'Lv' | 'Uus'| 'Uuo'

    'CHIRAL' HCOUNT? CHARGE? | HCOUNT? CHARGE?	# order is fixed
    HCOUNT :
      'H' | 'H' [1-9]					# missing H1, as in [C@H1](C)(O)Br
    CHARGE :
      '-' | '-2' | '-3' | ... | '-15' | '+' | '+2' | '+3' | ... | '+15'	# as in [OH-],[OH2+3]
    | '-----'...						# as in [OH-----] = [OH-5]
    | '+++++'...						# as in [OH+++++] = [OH+5] */


public class SmilesFormat
{
    /** Bond symbols that may precede an atom or a ring bond digit, as in C/C=C\C. */
    private static final String bondString = ".:#=-\\\\/";	// '\\' -> '\\\\'
    /** From OpenSMILES symbol. Does not support [OH+++++] = [OH+5] */
    private static final String chargeString = "(\\+|\\-|(\\+\\+)|(\\-\\-)|(\\+[0-9])|(\\-[0-9]))";
    private static final Pattern atomPattern =  Pattern.compile("\\[" + "[0-9]*" + "([A-Z][a-z]?|se|as|[a-z])" + "(@|(@@)|(@2)|(@1))?" + "(H[1-4]?)?" + "(\\+|\\-|(\\+\\+)|(\\-\\-)|(\\+[0-9])|(\\-[0-9]))?" + "\\]");

    private static final String chiralString = "(@|(@@)|(@2)|(@1))";
    private static final String hydrogenString = "(H[1-4]?)";
    private static final String space = "          ";
    /**
     * Matches what may follow an atom: a branch opening, or a ring digit or %NN label with an
     * optional bond symbol.
     */
    private static final Pattern branchPattern = Pattern.compile("\\(|[-:#=\\\\/]?[0-9]|[-:#=\\\\/]?%[1-9][0-9]"); // '\\' -> '\\\\'

    /** input SMILES. G: LUQLUILKNTXJPD-UHFFFAOYSA-N [O]P(=O)=CC1=CC=CC=C1 */
    private String smiles = null;
    private int atomCount = 0;
    private int edgeCount = 0;
    /**
     * Atom index to its symbol text as written.
     */
    private TreeMap<Integer, String> atomSym = null;
    /**
     * Atom index to its neighbor list. x is a neighbor index, or the negative ring label until
     * assignRings. y is the bond order 1..4, or 0 for a back-entry.
     */
    private TreeMap<Integer, LinkedList<Point>> branchOrder = null;
    /**
     * Ring label to opening atom; negative label to closing atom.
     */
    private TreeMap<Integer, Integer> ringLabel = null;


    /** SMILES constructor. It internally creates atomSym and branchOrder. */
    public SmilesFormat (String smiles) throws IllegalStateException {
        this.smiles = smiles;
        parseSmiles ();
    }

    private void parseSmiles ()
        throws IllegalStateException {
        String remaining = new String (smiles); // G: [O]P(=O)=CC1=CC=CC=C1

        atomCount = 0;
        edgeCount = 0;
        atomSym = new TreeMap<Integer, String>();
        ringLabel = new TreeMap<Integer, Integer>();
        branchOrder = new TreeMap<Integer, LinkedList<Point>>();
        parse (remaining, new LinkedList<Point>());
        assignRings ();

        // Each closed ring label adds two keys, label and -label, but only one bond. So C1CC1
        // gives 2 chain bonds + 2/2 = 3.
        edgeCount += ringLabel.size () / 2;
    }

    /**
     * string must be non-empty, since charAt(0) is read.
     */
    private boolean startsWithChars (String string, String chars) {
        return chars.indexOf (string.charAt (0)) >= 0;
    }

    private String parse (String remaining, LinkedList<Point> previousAtoms)
         throws IllegalStateException {
        // Empty input ends the recursion with null.
        if (remaining.trim().length() == 0) { // assuming unclosed parenthesis
            return null;
        } else {
            remaining = remaining.trim();
        }

        // A ')' ends the current branch. The text after it goes back to the caller, which resumes
        // its own branch loop.
        if (remaining.startsWith (")")) { // missing previousAtom as in p(=CC1=CC=CC=C1)
            return remaining.substring(1);
        }

        int bond = 1;
        LinkedList<Point> thisAtom = new LinkedList<Point>();
        // Branches written before any atom are parsed with thisAtom as their parent.
        while (remaining.startsWith ("(")) {
            remaining = parse (remaining.substring(1), thisAtom);
        }

        if (startsWithChars (remaining, bondString)) {
            // checking for a optional bond description at the beginning of a branch. Not sure about ring bond(digit)
            switch (remaining.charAt(0)) {
            // A '.' means no bond, so no edge is recorded.
            case '.': // zero bond
                bond = 0;
                break;
            case '=':
                bond = 2;
                break;
            case '#':
                bond = 3;
                break;
            case ':':
                // Aromatic bond, written to MOL as type 4.
                bond = 4;
                break;
            // '-', '/' and '\' all become single bonds.
            default:
                bond = 1;
            }
            remaining = remaining.substring(1);
        }

        String atomSymbol="";
        Matcher matcher= null;
        // Cl and Br are checked before the one-letter set; otherwise "Cl" would be read as C and
        // then fail on 'l'.
        if (remaining.startsWith ("Cl") ||remaining.startsWith("Br")) {
            atomSymbol = remaining.substring(0,2); // two-letter organic atoms Cl and Br
            remaining = remaining.substring(2); // remaining after Cl
        } else if (startsWithChars (remaining, "BCFINOPScnos")) {
            atomSymbol = remaining.substring(0,1); // one-letter organic atoms
            remaining = remaining.substring(1);
        } else if ((matcher = atomPattern.matcher (remaining)).lookingAt ()) {
            int end = matcher.end ();
            atomSymbol = remaining.substring (0, end);
            remaining = remaining.substring (end);
        } else {
            throw new IllegalStateException ("Parse error at: " + remaining);
        }

        Integer atom = new Integer (atomCount);
        atomSym.put (atom, atomSymbol);
        if (bond > 0) { // skip zero bond
            // The parent records the forward edge to this atom. A '.' leaves the atom unconnected
            // to it.
            previousAtoms.addLast (new Point (atomCount, bond));
        }

        atomCount++;
        
        while (branchPattern.matcher(remaining).lookingAt()) {
            if (remaining.startsWith ("(")) {
                remaining = parse (remaining.substring(1), thisAtom);
            } else { // ring bond
                // Before a ring digit, '.' falls to the default single bond here, unlike before an
                // atom.
                if (startsWithChars (remaining, bondString)) {
                    // checking for a optional bond description
                    switch (remaining.charAt(0)) {
                    case '=':
                        bond = 2;
                        break;
                    case '#':
                        bond = 3;
                        break;
                    case ':':
                        bond = 4;
                        break;
                    default:
                        bond = 1;
                    }
                    remaining = remaining.substring(1);
                } else bond = 1;

                Integer label;
                if (remaining.startsWith ("%")) { // ring labels after %
                    // "%12" gives label 12 and consumes three characters.
                    label = Integer.parseInt (remaining.substring(1, 3));	// support ring labels up to 99
                    remaining = remaining.substring (3);
                } else {
                    label = Integer.parseInt (remaining.substring (0, 1));
                    remaining = remaining.substring (1);
                }

                // The first occurrence of a label is stored under the label and the closing one
                // under its negative. For C1CC1, ringLabel becomes {-1:2, 1:0}. A label that has
                // closed opens a new ring under label + 100 (+ 200, ...), so C1CC1C1CC1 gives
                // {-101:5, -1:2, 1:0, 101:3}.
                while (ringLabel.get(-1*label.intValue()) != null) label = label + 100;
                Integer minusLabel = new Integer (-1*label.intValue()); // as in negative label
                thisAtom.addLast (new Point (-1*label.intValue(), bond));
                if (ringLabel.get(label) == null) {
                    ringLabel.put(label, atom);
                } else { // ring bond closed
                    ringLabel.put(minusLabel, atom);
                }
            }
        }

        remaining = parse (remaining, thisAtom);
        branchOrder.put(atom, thisAtom);	// The order of entries in thisAtom is [atoms that develop later branch], [atoms that develop previous branch].

        Iterator i = thisAtom.listIterator();
        while (i.hasNext()) {
            Point p = (Point)i.next();
            // Negative x values are unresolved ring placeholders, counted through ringLabel
            // instead. The back-entry (atom, 0) added to the neighbor marks the edge as seen.
            if (p.getX() >= 0 && p.getY() != 0) { // forward and non-zero bonds except for rings
                edgeCount++;
                (branchOrder.get(new Integer ((int)p.getX ()))).addFirst (new Point (atom.intValue(), 0));
                // Here, bond type is changed to ZERO indicating that this edge has already been processed.
            }
        }
        return remaining;
    }

    // assignRings() overwrites ring label placeholders in place, may not be so efficient
    private void assignRings() {
        Integer label,minusLabel,thisAtom,thatAtom;
        Iterator i = ringLabel.keySet().iterator();
        while (i.hasNext()) {
            label = (Integer)i.next();
            if (label.intValue() < 0) continue;
            // negative labels are handled together with their positive label
            minusLabel = new Integer (-1*label.intValue());
            thisAtom = ringLabel.get(label);
            thatAtom = ringLabel.get(minusLabel);
            // A label opened but never closed is a parse error.
            if (thatAtom == null) {
                throw new IllegalStateException ("unbalanced ring label " + label.intValue() % 100);
            }
            LinkedList<Point> thisAtomNeighbors = branchOrder.get(thisAtom);
            LinkedList<Point> thatAtomNeighbors = branchOrder.get(thatAtom);

            ListIterator thisAtomNeighborsIterator = thisAtomNeighbors.listIterator();
            Point opening = null;
            while (thisAtomNeighborsIterator.hasNext()) {
                Point p = (Point)thisAtomNeighborsIterator.next();
                // A placeholder is overwritten in place rather than appended, so the ring neighbor
                // keeps its written position, which the parity count relies on.
                if (p.getX() == minusLabel.intValue()) {
                    thisAtomNeighborsIterator.set (opening = new Point (thatAtom.intValue(), (int)p.getY()));
                }
            }

            ListIterator thatAtomNeighborsIterator = thatAtomNeighbors.listIterator();
            while (thatAtomNeighborsIterator.hasNext()) {
                Point p = (Point)thatAtomNeighborsIterator.next();
                if (p.getX() == minusLabel.intValue()) {
                    thatAtomNeighborsIterator.set (new Point (thisAtom.intValue(), (int)p.getY()));
                    // toMOLformat writes the opening atom's entry, so it takes an order written at
                    // the closing digit alone, as in C1CCCCC=1.
                    opening.y = Math.max (opening.y, p.y);
                }
            }
        }
    }

    private String formString (int num, int width) {
        String s = new Integer(num).toString();
        if (s.length() < width) {
            // Right-aligns, e.g. formString(7,3) gives "  7". Widths above ten exceed space;
            // longer numbers are returned unpadded.
            s = space.substring(0,width-s.length()) + s;
        }
        return s;
    }
 

/*
    [15N@@] 
    [13C@@H][15N@@H] 
    [13CH3-]
*/

    private String extractAtomSymbol (String atomSymbol) {
	if (!atomSymbol.startsWith("[")) return (atomSymbol);
	
	int pos = 1;
	char ch = atomSymbol.charAt(pos);
	while (('0'<=ch) && (ch<='9')) {
	    pos++;
	    ch = atomSymbol.charAt (pos);
	}
	// The character after the first symbol letter decides length: "[13Cl-]" gives "Cl", "[13CH3-]"
	// gives "C".
	ch = atomSymbol.charAt (pos+1);
	if (('a'<=ch) && (ch<='z')) {
	    return (atomSymbol.substring (pos, pos+2));
	} else {
	    return (atomSymbol.substring (pos, pos+1));
	}
    }
    
    // charge codes of the MOL atom block
    private short extractCharge (String atomSymbol) {
	if (!atomSymbol.startsWith("[")) return (0);

	int pos = 0;
	// Index 0 is always '[', so a result above 0 means the sign was found.
	if ((pos = atomSymbol.indexOf ("+")) > 0) {
	    // Results are MOL atom-block charge codes: 1 is +3, 2 is +2, 3 is +1. Three-sign forms are
	    // tested before two-sign ones.
	    if (atomSymbol.startsWith ("+++",pos)) return (1);
	    if (atomSymbol.startsWith ("+3", pos)) return (1);
	    if (atomSymbol.startsWith ("++", pos)) return (2);
	    if (atomSymbol.startsWith ("+2", pos)) return (2);
	    return (3);
	} else if ((pos = atomSymbol.indexOf ("-")) > 0) {
	    // 7 is -3, 6 is -2, 5 is -1.
	    if (atomSymbol.startsWith ("---", pos)) return (7);
	    if (atomSymbol.startsWith ("-3", pos)) return (7);
	    if (atomSymbol.startsWith ("--", pos)) return (6);
	    if (atomSymbol.startsWith ("-2", pos)) return (6);
	    return (5);
	} else {
	    return (0);
	}
    }

    private short extractHydrogen (String atomSymbol) {
	if (!atomSymbol.startsWith("[")) return (0);

	int pos = 0;
	if ((pos = atomSymbol.indexOf ("H", atomSymbol.indexOf (extractAtomSymbol (atomSymbol)) + 1)) > 0) {
	    // A bracket atom always closes with ']', so pos+1 is in range: "[CH3-]" gives 3,
	    // "[nH]" gives 1.
	    switch (atomSymbol.charAt(pos+1)) {
	    case '2': return (2);
	    case '3': return (3);
	    case '4': return (4);
	    default:  return (1);
	    }
	} else {
	    return (0);
	}
    }
	
    // Bubble-sorts the neighbors by atom index and returns the number of swaps.
    private int permute (LinkedList <Point>branchOrder) {
	int n = 0;
	boolean done = false;
	while (!done) {
	    done = true;
	    // Each swap exchanges both x and y, so a bond order stays with its neighbor index.
	    for (int i = 0; i+1 < branchOrder.size(); i++) {
		Point p1 = branchOrder.get(i);
		Point p2 = branchOrder.get(i+1);
		if (p1.x > p2.x) {
		    int temp;
		    temp = p1.x; p1.x = p2.x; p2.x = temp;
		    temp = p1.y; p1.y = p2.y; p2.y = temp;
		    n++;
		    done = false;
		}
	    }
	}
        return (n);
    }

    // Stereo parity from the chirality mark and the parity of the neighbor permutation.
    private short extractParity (String atomSymbol, int atomNumber, int hCount) {
	if (!atomSymbol.startsWith("[")) return (0);
	LinkedList<Point> branchOrder = this.branchOrder.get(new Integer(atomNumber));
	// With fewer than three stored neighbors no parity is reported.
	if (branchOrder.size () < 3) return (0);
	// This sorts the atom's stored neighbor list in place. The swap count depends on the order
	// parse and assignRings left, e.g. neighbors 5,2,7 need one swap, which is odd.
	int n = permute (branchOrder);

	// "@@" is tested before "@" because indexOf("@") also matches inside "@@".
	if ((atomSymbol.indexOf("@@") > 0) || (atomSymbol.indexOf("@2") > 0)) {
	    if (n % 2 == 0) { // even
		return (1);
	    } else {
		return (2);
	    }
	} else if ((atomSymbol.indexOf("@") > 0) || (atomSymbol.indexOf("@1") > 0)) {
	    if (n % 2 == 0) {
		return (2);
	    } else {
		return (1);
	    }
	} else {
	    return (0);
	}
    }

    // suppose this has already been parsed into atomSym and branchOrder
    public MOLformat toMOLformat () {
        MOLformat mol = new MOLformat ();
        mol.numberOfNodes = atomCount;
        mol.numberOfEdges = edgeCount;

        mol.comm1 = new String (smiles);
        mol.comm2 = new String ("automatically generated by ARM. http://www.chemdb.example/");
        mol.comm3 = new String ();
        mol.countLine = formString (atomCount, 3);
        mol.countLine += formString (edgeCount, 3);
        mol.countLine += "  0  0  0  0  0  0  0  0999 V2000";

        // With no atoms, the per-atom arrays are left unassigned.
        if (atomCount == 0) {
            return (mol);
	}

	mol.tx      = new float [atomCount];
        mol.ty      = new float [atomCount];
        mol.tz      = new float [atomCount];
        mol.atomSymbol      = new String [atomCount];
        mol.massDiff1       = new short [atomCount];
        mol.charge2         = new short [atomCount];
        mol.stereoParity3   = new short [atomCount];
        mol.hydrogen4       = new short [atomCount];

        for (int i=0; i<atomCount; i++){
            mol.tx[i] = 0.0f;
            mol.ty[i] = 0.0f;
            mol.tz[i] = 0.0f;
            String a = atomSym.get (new Integer(i));
            mol.atomSymbol[i] = extractAtomSymbol (a);
            mol.massDiff1[i] = 0;
            mol.charge2[i] = extractCharge (a);
            mol.hydrogen4[i] = extractHydrogen (a);
            mol.stereoParity3[i] = extractParity (a, i, mol.hydrogen4[i]);
        }

        if (edgeCount == 0) return (mol);

        mol.bondBlock = new short [edgeCount][7];
        int edgeIndex = 0;
        Iterator atoms = branchOrder.keySet().iterator();
        while (atoms.hasNext()) {
            Integer atom1 = (Integer) atoms.next ();
            LinkedList neighbors = (LinkedList) branchOrder.get (atom1);
            Iterator nextAtoms = neighbors.iterator();
            while (nextAtoms.hasNext()) {
                Point edge = (Point) nextAtoms.next ();
                // Each bond is emitted once, from its lower-numbered atom: a parent always gets a
                // smaller index than its child, and its own entry carries the real bond, while the
                // child's back-entry points downward. Ring bonds sit on both atoms, and only the
                // lower one passes this test.
                if (atom1.intValue() < (int) edge.getX ()) {
                    short nda1 = (short)atom1.intValue(), nda2 = (short)((int) edge.getX());
                    // MOL bond rows use 1-based atom numbers.
                    mol.bondBlock [edgeIndex][0] = (short) (nda1+1);
                    mol.bondBlock [edgeIndex][1] = (short) (nda2+1);
                    // Two lowercase (aromatic) symbols give MOL bond type 4. This has to run
                    // before the loop below uppercases the symbols.
                    if (Character.isLowerCase(mol.atomSymbol[nda1].charAt(0)) && Character.isLowerCase(mol.atomSymbol[nda2].charAt(0))) {
                        mol.bondBlock [edgeIndex][2] = 4;
                    } else {
                        mol.bondBlock [edgeIndex][2] = (short)((int) edge.getY ());
                    }
                    edgeIndex++;
                }
            }
        }

	// Uppercasing comes last because the aromatic bond test above reads the lowercase first
	// letter.
	for (int i=0; i<mol.numberOfNodes; i++) {
	    if (Character.isLowerCase (mol.atomSymbol[i].charAt(0))) {
		mol.atomSymbol[i] = mol.atomSymbol[i].substring(0,1).toUpperCase() + mol.atomSymbol[i].substring(1);
	    }
	}

        return (mol);
    }
  
    public void print() {
        Iterator atoms = atomSym.keySet().iterator();
        while (atoms.hasNext()) {
            Integer atom = (Integer) atoms.next ();
            System.out.println (atom + " " + atomSym.get (atom));
            System.out.println (branchOrder.get(atom));
        }
    }
}
