/*
 * Stores a molecule as an adjacency table and answers graph and chemistry queries on it, built
 * from a MOLformat atom and bond block plus its trailer lines. Each node's row holds up to
 * maxDegree packed entries of neighbour*100 + bondType*10 + a stereo digit, and every method
 * decodes them with /100, %100/10 and %10. Bonds can be hidden into hiddenEdges and later
 * restored, and trimBranches, findPath and trimToReducedCycles use this to find rings and then
 * rewrite the table to ring bonds only. numberOfFragments must run before copyFragmentOf, which
 * reads fragmentMap. computeTopologicalRank must run before the two collect methods, which read
 * rank.
 */
package draw2d;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import util.MolMass;

public class ConnectionTable {
    /**
     * Bond type codes held in the tens digit of each packed entry; values 5 to 7 are query types
     * that hasBond and the hydrogen count treat only by exact match or as single bonds.
     */
    public static final int singleBond = 1;
    public static final int doubleBond = 2;
    public static final int tripleBond = 3;
    public static final int aromaticBond = 4;
    public static final int singleOrDouble = 5;
    public static final int singleOrAromatic = 6;
    public static final int doubleOrAromatic = 7;

    /**
     * Width of each cTable row; adding an eighth bond to one node indexes past the row and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int maxDegree = 7; // Degree of a node should be <= maxDegree
    private String[] atomSymbol;
    private String[] atomDescrip;
    /**
     * Row n lists n's neighbours as neighbour*100 + type*10 + stereo, e.g. 521 means neighbour 5,
     * double bond, stereo digit 1; the stereo digit is 9 on the entry stored at the second atom of
     * a bond.
     */
    private int[][] cTable; // connection table describing edges
    private int[] degree; // degree of each node
    private int[] rank; // topological rank of each node
    /**
     * Set to true only by hideNode; tables made by the private constructor get an array only
     * through dup, which shares this one.
     */
    private boolean[] hidden;
    private int numberOfNodes;
    private int numberOfEdges;
    /**
     * Fragment number per node, starting at 1, written by numberOfFragments; hidden nodes keep 0.
     */
    private int[] fragmentMap;

    /**
     * Per-atom state for coordinate assignment: NOP not yet reached, FIXED has coordinates,
     * IN_BRANCH or IN_CYCLE queued as a neighbour of a FIXED atom.
     */
    enum AssignType {
        NOP,
        FIXED,
        IN_BRANCH,
        IN_CYCLE
    }

    /**
     * Each hidden bond is kept as a Point whose x and y are the two nodes, each packed as node*100
     * + type*10; the stereo digit is dropped.
     */
    private Vector<Point> hiddenEdges = new Vector<Point>();
    /**
     * Filled by trimToReducedCycles with (node, neighbour) pairs next to each large cycle it
     * discards; nothing here clears it.
     */
    protected Vector<Point> tempStorage = new Vector<Point>();

    public ConnectionTable(MOLformat m, boolean showChemGroup) {
        init(m, showChemGroup);
    }

    /**
     * Initializes a {@code ConnectionTable} object from a {@code MOLformat} object.
     *
     * @param m {@code MOLformat}
     * @param showChemGroup if {@code true}, superatoms in the trailer are reflected to node descriptions.
     */
    private void init(MOLformat m, boolean showChemGroup) {
        int i;
        short s1, s2;
        int[] linkAtom;
        this.numberOfNodes = m.numberOfNodes;
        this.numberOfEdges = m.numberOfEdges;
        atomSymbol = new String[this.numberOfNodes];
        atomDescrip = new String[this.numberOfNodes];
        cTable = new int[this.numberOfNodes][maxDegree];
        degree = new int[this.numberOfNodes];
        hidden = new boolean[this.numberOfNodes];

        // obtains linkAtoms from the stereo flag of each bond
        linkAtom = new int[this.numberOfNodes];
        for (int loop = 0; loop < m.numberOfEdges; loop++) {
            int a2 = m.bondBlock[loop][1] - 1;
            short brot = m.bondBlock[loop][3];
            if (brot == 6) {
                linkAtom[a2] = 1;
            } else if (brot == 1) {
                linkAtom[a2] = -1;
            }

        }
        for (int loop = 0; loop < m.numberOfEdges; loop++) {
            int a1 = m.bondBlock[loop][0] - 1;
            int a2 = m.bondBlock[loop][1] - 1;
            s1 = m.bondBlock[loop][2]; // single, double, triple
            s2 = m.bondBlock[loop][3]; // direction
            // When both ends carry the same mark, the forward entry's stereo digit becomes 8 (both
            // +1) or 7 (both -1); the reverse entry always gets 9.
            if (linkAtom[a1] == 1 && linkAtom[a2] == 1) // both atoms are linkAtoms
            {
                s2 = 8;
            } else if (linkAtom[a1] == -1 && linkAtom[a2] == -1) {
                s2 = 7;
            }
            // Bond block numbers are 1-based, so the file bond 4-6 with order 2 and stereo 1
            // becomes 521 in row 3 and 329 in row 5.
            cTable[a1][degree[a1]] = a2 * 100 + s1 * 10 + s2;
            cTable[a2][degree[a2]] = a1 * 100 + s1 * 10 + 9/* REV */;
            degree[a1]++;
            degree[a2]++;
        }
        // Exchange sort of each row by packed value; since the neighbour index dominates the
        // value, rows end up ordered by neighbour index.
        for (int n = 0; n < this.numberOfNodes; n++) {
            atomSymbol[n] = m.atomSymbol[n];
            for (i = 0; i < degree[n] - 1; i++) {
                for (int j = i + 1; j < degree[n]; j++) {
                    if (cTable[n][i] >= cTable[n][j]) {
                        int works = cTable[n][i];
                        cTable[n][i] = cTable[n][j];
                        cTable[n][j] = works;
                    }
                }
            }
        }
        // Hydrogen counts read the finished degrees and bond types, so they must follow the table
        // build; superatom hiding runs later and does not update them.
        assignHydrogenDescrip(m);
        if (showChemGroup) {
            reflectSuperAtomsInTrailer(m);
        }
    }

    /**
     * Allocates only the table and degrees and shares the caller's atomSymbol array; atomDescrip,
     * hidden and numberOfEdges are left for the caller to set.
     */
    private ConnectionTable(int nodes, String[] atomSymbol) {
        this.numberOfNodes = nodes;
        this.atomSymbol = atomSymbol;
        cTable = new int[this.numberOfNodes][maxDegree];
        degree = new int[this.numberOfNodes];
    }

    // duplicates this ConnectionTable
    public ConnectionTable dup() {
        // The copy gets its own rows, but atomSymbol and hidden are the same arrays, and
        // hiddenEdges, atomDescrip and rank start fresh.
        ConnectionTable cTableDup = new ConnectionTable(numberOfNodes, atomSymbol);
        for (int n = 0; n < numberOfNodes; n++) {
            // Each bond appears in two rows, so the degree sum is halved below; bonds hidden at
            // the time of the copy are not counted.
            cTableDup.numberOfEdges += degree[n];
            for (int m = 0; m < maxDegree; m++) {
                cTableDup.cTable[n][m] = cTable[n][m];
            }
            cTableDup.degree[n] = degree[n];
        }
        cTableDup.numberOfEdges /= 2;
        cTableDup.hidden = hidden;
        return cTableDup;
    }

    /**
     * Copies one connected fragment with nodes renumbered 0..n-1 in index order, and writes the
     * original index of each new node into order, which needs room for the fragment size.
     * numberOfFragments must have filled fragmentMap first. With fragment nodes 2, 5 and 7, entry
     * 721 in row 5 becomes 221 in new row 1. Every neighbour lies in the same fragment, so
     * posInOrder is always set for it.
     */
    protected ConnectionTable copyFragmentOf(int num, int[] order) {
        int i, n = 0;
        int[] posInOrder = new int[numberOfNodes];
        for (i = 0; i < numberOfNodes; i++) {
            if (fragmentMap[i] == num) {
                order[n] = i;
                posInOrder[i] = n;
                n++;
            }
        }
        ConnectionTable cTableDup = new ConnectionTable(n, atomSymbol);
        for (int loop = 0; loop < n; loop++) {
            cTableDup.degree[loop] = degree[order[loop]];
            cTableDup.numberOfEdges += cTableDup.degree[loop];
            for (i = 0; i < cTableDup.degree[loop]; i++) {
                cTableDup.cTable[loop][i] = posInOrder[cTable[order[loop]][i] / 100];
                cTableDup.cTable[loop][i] *= 100;
                cTableDup.cTable[loop][i] += cTable[order[loop]][i] % 100;
            }
        }
        cTableDup.numberOfEdges /= 2;
        return cTableDup;
    }

    public String getAtom(int n) {
        return atomSymbol[n];
    }

    public void setAtom(int n, String newSymbol) {
        atomSymbol[n] = newSymbol;
    }

    public String getDescrip(int i) {
        return atomDescrip[i];
    }

    public void setDescrip(int i, String symbol) {
        this.atomDescrip[i] = symbol;
    }

    public boolean isHiddenNode(int i) {
        return hidden[i];
    }

    /**
     * Neighbour indices in the current row order, which sorting, permute and deletions can change.
     */
    public int[] getAdjs(int n) {
        int[] adj = new int[degree[n]];
        for (int m = 0; m < degree[n]; m++) {
            adj[m] = cTable[n][m] / 100;
        }
        return adj;
    }

    /**
     * Returns the two low digits of each entry, type*10 + stereo, so callers divide by 10 for the
     * bond type.
     */
    public int[] getAdjBondType(int n) {
        int[] adj = new int[degree[n]];
        for (int m = 0; m < degree[n]; m++) {
            adj[m] = cTable[n][m] % 100;
        }
        return adj;
    }

    /**
     * True for a two-bond node whose bonds are both double, or one of which is triple; codes 20
     * and 21 give true, 20 and 10 give false.
     */
    public boolean isStraightBranch(int n) {
        int[] adj = getAdjBondType(n);
        return adj.length == 2
               && (adj[0] / 10 == doubleBond && adj[1] / 10 == doubleBond || adj[0] / 10 == tripleBond || adj[1] / 10 == tripleBond);
    }

    /**
     * Returns the bond type between s and e, or 0 when they are not adjacent in the current table.
     */
    public int getBond(int s, int e) {
        for (int i = 0; i < degree[s]; i++) {
            if (cTable[s][i] / 100 == e) {
                return (cTable[s][i] % 100) / 10;
            }
        }
        return 0;
    }

    public int getDegree(int node) {
        return degree[node];
    }

    /**
     * Counts neighbours whose symbol equals the given one; the parameter shadows the field, hence
     * this.atomSymbol.
     */
    public int getDegree(int node, String atomSymbol) {
        int count = 0;

        for (int i = 0; i < degree[node]; i++) {
            int n = cTable[node][i] / 100;

            if (this.atomSymbol[n].equals(atomSymbol)) {
                count++;
            }
        }

        return count;
    }

    public int numberOfNodes() {
        return numberOfNodes;
    }

    public int numberOfEdges() {
        return numberOfEdges;
    }

    /**
     * Null until computeTopologicalRank has run; the returned array is the live field.
     */
    public int[] getRanks() {
        return rank;
    }

    // calculates the number of cycles in the molecule
    public int numberOfCycles() {
        int n, result = 0;
        for (n = 0; n < numberOfNodes; n++) {
            result += getDegree(n);
        }
        result = result / 2 - numberOfNodes + 1;
        return result;
    }

    public boolean hasSingleBonds(int node) {
        return hasBond(node, singleBond);
    }

    public boolean hasDoubleBonds(int node) {
        return hasBond(node, doubleBond);
    }


    public boolean hasTripleBonds(int node) {
        return hasBond(node, tripleBond);
    }


    public boolean hasAromaticBond(int node) {
        return hasBond(node, aromaticBond);
    }


    /**
     * Tests whether any current bond of nd has exactly this type digit.
     */
    private boolean hasBond(int nd, int type) {
        for (int loop = 0; loop < getDegree(nd); loop++) {
            int btype = (cTable[nd][loop] % 100) / 10;
            if (btype == type) {
                return true;
            }
        }
        return false;
    }


    /**
     * Rewrites the tens digit in both rows and keeps each entry's own stereo digit; nothing
     * changes if the nodes are not adjacent.
     */
    protected void setBond(int nd1, int nd2, int type) {
        for (int loop = 0; loop < getDegree(nd1); loop++) {
            int nd = cTable[nd1][loop] / 100;
            if (nd == nd2) {
                cTable[nd1][loop] = nd * 100 + type * 10
                                    + (cTable[nd1][loop] % 10);
            }
        }

        for (int loop = 0; loop < getDegree(nd2); loop++) {
            int nd = cTable[nd2][loop] / 100;
            if (nd == nd1) {
                cTable[nd2][loop] = nd * 100 + type * 10
                                    + (cTable[nd2][loop] % 10);
            }
        }
    }


    /**
     * Requires six carbons, each with some aromatic or double bond, which may lie outside the
     * ring.
     */
    public boolean isBenzeneRing(Cycle cyc, MOLformat mol) {
        if (cyc.size() != 6) {
            return false;
        }
        for (Iterator<Integer> iter = cyc.listIterator(); iter.hasNext();) {
            int atom = iter.next().intValue();
            if (!mol.atomSymbol[atom].equals("C")) {
                return false;
            }
            if (!hasAromaticBond(atom) && !hasDoubleBonds(atom)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Counts ring electrons: N, O or S give 1 with a double bond and 2 without, carbon with an
     * aromatic or double bond gives 1, and any other atom or saturated carbon rejects the ring.
     * The total must be at least 6 and of the form 4n+2. Pyrrole has four carbons plus N without a
     * double bond, 4 + 2 = 6, which passes; a 4-carbon ring gives 4 and fails.
     */
    public boolean isAromaticRing(Cycle cyc, MOLformat mol) {
        int t, ne = 0;
        for (Iterator<Integer> iter = cyc.listIterator(); iter.hasNext();) {
            int atom = iter.next().intValue();
            String name = mol.atomSymbol[atom];
            if (name.equals("N") || name.equals("O")
                || name.equals("S")) {
                t = hasDoubleBonds(atom) ? 1 : 2;
                ne += t;
            } else if (!name.equals("C")) {
                ne = 0;
                break;
            } else if (!hasAromaticBond(atom) && !hasDoubleBonds(atom)) {
                ne = 0;
                break;
            } else {
                ne++;
            }
        }
        if (ne < 6) {
            return false;
        }
        if (((ne - 2) % 4) != 0) {
            return false;
        }
        return true;
    }


    /** Rewrite the bond type in a cycle to aromatic bond. */
    public void assignBondsAsAromatic(Cycle cyc) {
        // Starting from the last member closes the loop, so the last-to-first bond is rewritten
        // along with the others.
        int prev = cyc.getLast().intValue();
        for (Iterator<Integer> iter = cyc.iterator(); iter.hasNext();) {
            int next = iter.next().intValue();
            setBond(prev, next, aromaticBond);
            prev = next;
        }
    }


    /**
     * Returns the node index of the first ring member with that symbol, not its position in the
     * cycle, or -1 when none has it.
     */
    public int indexOfAtom(Cycle cyc, MOLformat mol, String a) {
        for (Iterator<Integer> iter = cyc.listIterator(); iter.hasNext();) {
            int atom = iter.next().intValue();
            if (mol.atomSymbol[atom].equals(a)) {
                return atom;
            }
        }
        return -1;
    }


    /** Gets the branches of a cycle with a substituent of given atom type (symbol). */
    public int[] getBranches(Cycle cyc, String atomType) {
        int i, nc = 0;
        // Sized for the worst case of maxDegree substituent pairs per ring atom; results are
        // stored flat as ring atom followed by substituent.
        int[] oxFlag = new int[2 * maxDegree * cyc.size()];
        for (Iterator<Integer> iter = cyc.listIterator(); iter.hasNext();) {
            int atom = iter.next().intValue();
            int[] adj = getAdjs(atom);
            // A ring atom with two or fewer bonds has only its ring neighbours, so it cannot carry
            // a substituent.
            if (adj.length <= 2) {
                continue;
            }
            for (i = 0; i < adj.length; i++) {
                int ms = adj[i];
                if (cyc.positionInCycle(ms) != -1) {
                    continue;
                }
                if (atomSymbol[ms].equals(atomType)) {
                    oxFlag[nc++] = atom;
                    oxFlag[nc++] = ms;
                }
            }
        }
        int[] result = new int[nc];
        for (i = 0; i < nc; i++) {
            result[i] = oxFlag[i];
        }
        return result;
    }


    /**
     * Reorders each row in place by the neighbours' coordinates, x first and y on ties, so later
     * getAdjs calls see that order. For each node it counts the swaps after which the larger
     * packed entry stands first and returns those counts per node.
     */
    public int[] permute(Point[] coord) {
        int[] posFlag = new int[numberOfNodes];

        for (int i = 0; i < numberOfNodes; i++) {
            int k = getDegree(i);

            /* bubble sort of the adjacent nodes by their coordinates */
            int count = 0;
            boolean fini = false;
            while (!fini) {
                fini = true;
                for (int j = 0; j + 1 < k; j++) {
                    Point a = coord[cTable[i][j] / 100];
                    Point b = coord[cTable[i][j + 1] / 100];
                    if (a.x > b.x || a.x == b.x && a.y > b.y) {
                        int w = cTable[i][j];
                        cTable[i][j] = cTable[i][j + 1];
                        cTable[i][j + 1] = w;
                        if (cTable[i][j] > cTable[i][j + 1]) {
                            count++;
                        }
                        fini = false;
                    }
                }
            }
            posFlag[i] = count;
        }

        return posFlag;
    }


    /**
     * Each round sets every node's rank to twice its old rank plus the sum of its neighbours' old
     * ranks, all from the previous round through w. For a three-node chain with degrees 1, 2, 1,
     * one round gives 4, 6, 4. Values grow every round, so a large depth can overflow int.
     */
    public void computeTopologicalRank(int depth) {
        rank = new int[numberOfNodes];

        // assigns its degree to rank of each atom
        for (int n = 0; n < numberOfNodes; n++) {
            rank[n] = degree[n];
        }
        int[] w = new int[numberOfNodes];

        for (int loop = 0; loop < depth; loop++) {
            for (int i = 0; i < numberOfNodes; i++) {
                w[i] = 2 * rank[i];
                for (int j = 0; j < degree[i]; j++) {
                    int ad = cTable[i][j] / 100;
                    w[i] += rank[ad];
                }
            }
            for (int i = 0; i < numberOfNodes; i++) {
                rank[i] = w[i];
            }
        }
    }


    /**
     * Repeatedly hides the bonds of terminal nodes until none is left.
     *
     * @return the neighbour of the last trimmed terminal node
     */
    public int trimBranches() {
        int b = 0, n;
        boolean trimmed = true;
        while (trimmed) {
            trimmed = false;
            for (n = 0; n < numberOfNodes; n++) {
                if (degree[n] == 1) {
                    b = cTable[n][0] / 100;
                    hideBond(n, b);
                    trimmed = true;
                }
            }
        }
        return b;
    }


    /**
     * Index of n2 in n1's row, or -1 when they are not adjacent.
     */
    private int positionInCTable(int n1, int n2) {
        for (int loop = 0; loop < degree[n1]; loop++) {
            if (cTable[n1][loop] / 100 == n2) {
                return loop;
            }
        }
        return -1;
    }


    /**
     * Fills each removed slot with the row's last entry, so rows lose their sorted order; returns
     * the type from n1's row, or 0 when no bond existed.
     */
    private int deleteBond(int n1, int n2) {
        int type = 0;
        int pos = positionInCTable(n1, n2);
        if (pos != -1) {
            type = (cTable[n1][pos] % 100) / 10;
            cTable[n1][pos] = cTable[n1][--degree[n1]];
        }
        pos = positionInCTable(n2, n1);
        if (pos != -1) {
            cTable[n2][pos] = cTable[n2][--degree[n2]];
        }
        return type;
    }


    /** Adds a new bond to a {@code ConnectionTable} object. */
    private void addBond(int n1, int n2, int type) {
        if (positionInCTable(n1, n2) == -1) {
            cTable[n1][degree[n1]++] = n2 * 100 + type * 10;
        }

        if (positionInCTable(n2, n1) == -1) {
            cTable[n2][degree[n2]++] = n1 * 100 + type * 10;
        }
    }


    /**
     * Records the pair even when there was no bond, in which case the stored type is 0.
     */
    public void hideBond(int n1, int n2) {
        int type = deleteBond(n1, n2);
        hiddenEdges.add(new Point(n1 * 100 + type * 10, n2 * 100 + type * 10));
    }


    /**
     * Matches only records with n1 first, removes every match and keeps the type of the last one;
     * with no record it adds a bond of type 0.
     */
    public void restoreBond(int n1, int n2) {
        int type = 0;
        for (Iterator<Point> iter = hiddenEdges.listIterator(); iter.hasNext();) {
            Point bond = iter.next();
            if (bond.x / 100 == n1 && bond.y / 100 == n2) {
                type = (bond.x % 100) / 10;
                iter.remove(); // removes the bond data from hiddenEdges
            }
        }
        addBond(n1, n2, type);
    }


    /** Restore all the hidden bonds. */
    public void restoreBonds() {
        for (Iterator<Point> iter = hiddenEdges.listIterator(); iter.hasNext();) {
            Point bond = iter.next();
            addBond(bond.x / 100, bond.y / 100, (bond.x % 100) / 10);
        }
        hiddenEdges.clear();
    }


    /**
     * Walks the row from its end because each hideBond moves the last entry into the freed slot;
     * an upward walk would skip entries.
     */
    private void hideNode(int i) {
        for (int loop = degree[i] - 1; loop >= 0; loop--) {
            hideBond(i, cTable[i][loop] / 100);
        }
        hidden[i] = true;
    }


    /**
     * Depth-first search from branchEntry with branchStart marked in advance, so the search never
     * passes through it. The result holds branchEntry and every node reachable from it, but not
     * branchStart.
     */
    public BitSet markBranchComponent(int branchStart, int branchEntry) {
        int i, adj;
        // marks components and counts atoms
        BitSet marks = new BitSet(numberOfNodes);
        marks.set(branchStart);
        marks.set(branchEntry);
        Stack<Integer> stack = new Stack<Integer>();

        stack.push(new Integer(branchEntry));
        while (stack.size() > 0) {
            i = stack.pop().intValue();
            for (int j = 0; j < degree[i]; j++) {
                adj = cTable[i][j] / 100;
                if (!marks.get(adj)) { // adj is a component
                    marks.set(adj);
                    stack.push(new Integer(adj));
                }
            }
        } // while
        marks.clear(branchStart);
        return marks;
    }


    /**
     * Returns a new Atoms in which the marked atoms' y values are negated, then rotated about c2
     * and moved by c2's x and y in atoms. The angle comes from the angles atoms holds for c1 and
     * c2 after the two setTheta calls. As a side effect every angle stored in atoms is reset to 0.
     */
    public Atoms flip(int c1, int c2, Atoms atoms, BitSet marks) {
        Atoms flips = new Atoms(numberOfNodes);
        atoms.setTheta(c2, c1);
        atoms.setTheta(c1, c2);
        for (int loop = 0; loop < numberOfNodes; loop++) {
            flips.setX(loop, atoms.getX(loop));
            flips.setY(loop, marks.get(loop) ? -atoms.getY(loop)
                             : atoms.getY(loop));
        }
        double theta = atoms.getAngle(c2);
        double x = atoms.getX(c2) + Math.cos(theta);
        double y = -atoms.getY(c2) - Math.sin(theta);
        atoms.setAngle(c2, Math.atan2(y - flips.getY(c2), x - flips.getX(c2)));
        theta = Math.PI + atoms.getAngle(c1) - atoms.getAngle(c2);
        for (int loop = 0; loop < numberOfNodes; loop++)
            atoms.setAngle(loop, 0.0);
        flips.rotate(marks, c2, theta);
        flips.translate(marks, c2, atoms.getX(c2), atoms.getY(c2));
        return flips;
    }


    /**
     * Numbers connected components from 1 by depth-first search and stores them in fragmentMap for
     * copyFragmentOf. A node can be pushed twice before it is popped, which only repeats work.
     * Hidden nodes have no bonds, so no search reaches them and they stay 0.
     */
    public int numberOfFragments() {
        fragmentMap = new int[numberOfNodes];
        int fragmentCount = 0;
        for (int loop = 0; loop < numberOfNodes; loop++) {
            if (isHiddenNode(loop) || fragmentMap[loop] != 0) {
                continue; // hidden or already belongs to a fragment
            }
            ++fragmentCount;
            Stack<Integer> stack = new Stack<Integer>();
            // depth-first search from this node
            stack.push(new Integer(loop));
            while (!stack.empty()) {
                int cen = stack.pop().intValue();
                fragmentMap[cen] = fragmentCount;
                for (int j = 0; j < degree[cen]; j++) {
                    int adj = cTable[cen][j] / 100;
                    if (fragmentMap[adj] == 0) {
                        stack.push(new Integer(adj));
                    }
                }
            }
        }
        return fragmentCount;
    }


    /**
     * Iterative depth-first search over simple paths from ni to nf. The caller first removes the
     * ni-nf bond, so each path plus that bond closes a ring. newCycles keeps only paths no longer
     * than its minSize, and a strictly shorter path clears it first. The boolean result is
     * whatever cycles.addAll returns.
     */
    public boolean findPath(Cycles cycles, int ni, int nf) {
        int depth = 0;
        int[] path = new int[numberOfNodes]; // nodes on the current path
        int[] pathix = new int[numberOfNodes]; // index of the adjacent node tried at each depth
        boolean down = true; // whether we go down the path or not
        path[depth] = ni;
        Cycles newCycles = new Cycles(); // new path
        do {
            if (down) {
                pathix[depth] = 0;
            }
            else {
                // Backing up returns to the parent and moves on to its next neighbour.
                pathix[--depth]++; // back up
            }
            int k = pathix[depth];
            int cen = path[depth];
            if (k < degree[cen]) { // able to move down
                path[++depth] = cTable[cen][k] / 100;
                int p = depth - 1;
                // Scans the current path for the new node; a repeat would make the path
                // non-simple, so the search turns back.
                while ((p >= 0) && path[p] != path[depth])
                    p--;
                if (p >= 0) { // this node has already passed
                    down = false;
                }
                else {
                    if (path[depth] == nf) { // already arrived
                        down = false;
                        int min = newCycles.minSize();
                        // A shorter arrival discards the stored paths; an equal one is added, so
                        // ties between shortest rings are all kept.
                        if (depth + 1 < min) {
                            newCycles.clear();
                        }
                        if (depth + 1 <= min) {
                            newCycles.storePath(path, depth + 1);
                        }
                    }
                    else {
                        down = true; // move down up to arrival
                    }
                }
            }
            else { // already on a dead end
                if (depth == 0) {
                    return (cycles.addAll(newCycles));
                }
                down = false;
            }
        }
while (true);
    }


    /**
     * Finds rings and then rewrites this table to ring bonds only, and returns the rings. Branch
     * bonds go to hiddenEdges through trimBranches. Bonds that lie on no kept ring are dropped
     * without a record, so restoreBonds cannot bring them back, and stereo digits become 0.
     */
    public Cycles trimToReducedCycles() {
        int[] npath = new int[numberOfNodes];
        int[] fix = new int[numberOfEdges * 2];
        int[] fit = new int[numberOfEdges * 2];

        // number of ring-closing edges
        int nf = 0;

        // trim branches until no branch is left
        for (int n = 0; n < numberOfNodes; n++) {
            // npath holds each node's parent in the spanning tree, with -1 for unvisited; the root
            // is its own parent.
            npath[n] = -1;
        }
        int ni = trimBranches(); // start node of the traversal
        LinkedList<Integer> traceStack = new LinkedList<Integer>();
        npath[ni] = ni;
        traceStack.addFirst(new Integer(ni));
        // Items are added at the front and taken from the back, so the stack acts as a queue and
        // the tree is built breadth first.
        while (traceStack.size() > 0) { // make a round from ni
            int h = traceStack.removeLast().intValue();
            for (int j = 0; j < degree[h]; j++) {
                int k = cTable[h][j] / 100;
                if (npath[k] == -1) {
                    traceStack.addFirst(new Integer(k));
                    npath[k] = h; // dive to the edge
                }
                else if (h < k) {
                    // A non-tree edge closes a ring; h < k counts each such edge once, and k !=
                    // npath[h] skips the edge back to the parent. Naphthalene, with 10 nodes and
                    // 11 bonds, yields nf = 2.
                    if (k != npath[h]) {
                        fix[nf] = h;
                        fit[nf++] = k;
                    }
                }
            }
        }

        // finds cycles
        Cycles newCycles = new Cycles();
        if (nf <= 0) {
            return newCycles;
        }

        // Each ring-closing bond is removed, the shortest paths between its ends are collected,
        // and the bond is put back with its type.
        for (int k = 0; k < nf; k++) {
            int n1 = fix[k];
            int n2 = fit[k];
            int type = deleteBond(n1, n2);
            findPath(newCycles, n1, n2);
            addBond(n1, n2, type);
        }
        newCycles.removeIdenticalCycles(numberOfNodes);

        // Whenever the number of total cycles found is smaller than that of reduced cycles, it is
        // assumed that overlapping cycles including a central atom failed to be found.
        if (newCycles.size() < nf) {
            int ns = 0; // number of start points
            for (int n = 0; n < numberOfNodes; n++) {
                // The fallback starts from every bond of every node of degree 3 or more; this is
                // at most twice the edge count, which fits fix and fit.
                if (degree[n] >= 3) {
                    for (int j = 0; j < degree[n]; j++) {
                        int k = cTable[n][j] / 100;
                        fix[ns] = n;
                        fit[ns++] = k;
                    }
                }
            }
            for (int m = 0; m < ns; m++) {
                int n1 = fix[m];
                int n2 = fit[m];
                int type = deleteBond(n1, n2);
                findPath(newCycles, n1, n2);
                addBond(n1, n2, type);
            }
            newCycles.removeIdenticalCycles(numberOfNodes);
        }

        // counts the number of cycles each node belongs to
        int[] numOfCycles = new int[numberOfNodes];
        for (int k = 0; k < newCycles.size(); k++) {
            Cycle cyc = newCycles.get(k);
            // Enumerates the atoms of each cycle
            for (int loop = 0; loop < cyc.size(); loop++) {
                numOfCycles[cyc.get(loop).intValue()]++;
            }
        }
        for (int n = 0; n < numberOfNodes; n++) { // finds nodes shared by more than four cycles
            if (numOfCycles[n] <= 4) {
                continue;
            }

            // removes the large cycles passing through such a node
            for (int j = 0; j < newCycles.size(); j++) {
                Cycle cyc = newCycles.get(j);
                if (cyc.size() > 10) {
                    int num = cyc.indexOf(n);
                    if (num >= 0) {
                        // p and q are n's next and previous members around the cycle; with size 12
                        // and n at position 0 they are positions 1 and 11.
                        int p = cyc.get((num + 1) % cyc.size()).intValue();
                        int q = cyc.get((cyc.size() + num - 1)
                                              % cyc.size()).intValue();
                        if (numOfCycles[p] > 2) {
                            tempStorage.add(new Point(n, p));
                        }
                        if (numOfCycles[q] > 2) {
                            tempStorage.add(new Point(n, q));
                        }
                        // Stepping j back keeps the loop on the element that moved into the
                        // removed slot; numOfCycles is not updated after removals.
                        newCycles.remove(j--);
                    }
                }
            }
        }

        // rewrites the bond information to connection table
        ConnectionTable sc = new ConnectionTable(numberOfNodes, atomSymbol);
        for (int n = 0; n < newCycles.size(); n++) {
            Cycle cyc = newCycles.getCycle(n);
            int prev = cyc.getLast().intValue();
            for (Iterator<Integer> iter = cyc.iterator(); iter.hasNext();) {
                int next = iter.next().intValue();
                sc.addBond(prev, next, getBond(prev, next));
                prev = next;
            }
        }
        for (int n = 0; n < numberOfNodes; n++) {
            degree[n] = sc.degree[n];
            for (int m = 0; m < degree[n]; m++) {
                cTable[n][m] = sc.cTable[n][m];
            }
        }
        return newCycles;
    }


    /**
     * Prints each non-empty row as neighbour(type); hidden edges are printed as their packed x and
     * y values.
     */
    public void printCTable() {
        for (int loop = 0; loop < numberOfNodes; loop++) {
            if (degree[loop] > 0) {
                System.out.print(loop);
                System.out.print(": ");
                for (int k = 0; k < degree[loop]; k++) {
                    System.out.print("->");
                    System.out.print(cTable[loop][k] / 100);
                    System.out.print("(");
                    System.out.print((cTable[loop][k] % 100) / 10);
                    System.out.print(") ");
                }
                System.out.println();
            }
        }
        if (hiddenEdges.size() > 0) {
            System.out.print("hidden Edge: ");
            for (Iterator<Point> iter = hiddenEdges.listIterator(); iter.hasNext();) {
                Point bond = iter.next();
                System.out.print(bond.x + "->" + bond.y + "; ");
            }
            System.out.println();
        }
    }


    /** Gets the list of atoms of which the coordinates have already been assigned. */
    protected Collection<Integer> collectAtomsWithCoordinates(AssignType[] atomAssignTypes, int numberOfAtomsF, int[] isInCycle) {
        // sorted from small to large key
        TreeMap<Integer, Integer> coordAssignedAtoms = new TreeMap<Integer, Integer>(); // keyed by topoRank*300+num

        for (int i = 0; i < numberOfAtomsF; i++) { // finds coordinates assigned atoms
            if (atomAssignTypes[i] != AssignType.FIXED) {
                continue;
            }

            // finds adjacent atoms whose coordinates have not been assigned yet
            boolean listed = false; // whether an unassigned adjacent atom was found
            boolean inCycle = false; // whether there's atom attaching to cycle or not
            for (int j = 0; j < this.getDegree(i); j++) {
                int k = this.cTable[i][j] / 100;

                if (atomAssignTypes[k] == AssignType.NOP) {
                    listed = true;

                    if (isInCycle[k] != 0) {
                        atomAssignTypes[k] = AssignType.IN_CYCLE;
                        inCycle = true;
                    } else {
                        atomAssignTypes[k] = AssignType.IN_BRANCH;
                    }
                }
            }
            if (listed) {// List up atoms in this fragment
                if (inCycle) { // atoms in a cycle have the highest flag
                    coordAssignedAtoms.put(new Integer(rank[i]*300 + i), new Integer(i));
                } else {
                    coordAssignedAtoms.put(new Integer(Integer.MIN_VALUE + rank[i]*300 + i), new Integer(i));
                }
            }
        }

        return coordAssignedAtoms.values();
    }


    /** Collects list of atoms adjacent to the input (typically coordinate given) atom. */
    protected Collection<Integer> collectAdjacentAtoms(int atom, AssignType[] atomAssignType) {
        TreeMap<Integer, Integer> branch_atom = new TreeMap<Integer, Integer>();

        for (int j = 0; j < this.getDegree(atom); j++) {
            int k = this.cTable[atom][j] / 100;
            if (atomAssignType[k] == AssignType.IN_CYCLE) { // atoms in a cycle have the highest flag
                branch_atom.put(new Integer(rank[k]*300 + k), new Integer(k));
            } else if (atomAssignType[k] == AssignType.IN_BRANCH) {
                branch_atom.put(new Integer(Integer.MIN_VALUE + rank[k]*300 + k), new Integer(k));
            } // if
        }
        return branch_atom.values();
    }


    /** Gets the total number of hydrogen atoms in a molecule. */
    public int getHydrogenCount(MOLformat molData) {
        int numOfHydrogens = 0;
        for (int j = 0; j < molData.numberOfNodes; j++) {
            if (molData.atomSymbol[j].equals("H")) {
                numOfHydrogens++;
            } else {
                numOfHydrogens += countImplicitHydrogens(j, molData);
            }
        }
        return numOfHydrogens;
    }


    /**
     * Writes "H" for one implicit hydrogen and "H2", "H3" and so on for more, and stores the count
     * in molData.hydrogen4; atoms with none keep a null description.
     */
    private void assignHydrogenDescrip(MOLformat molData) {
        for (int loop = 0; loop < molData.numberOfNodes; loop++) {
            int numOfHydrogens = countImplicitHydrogens(loop, molData);
            if (numOfHydrogens > 0) {
                atomDescrip[loop] = "H";
                if (numOfHydrogens >= 2) {
                    atomDescrip[loop] += numOfHydrogens;
                }
                molData.hydrogen4[loop] = (short)numOfHydrogens;
            }
        }
    }


    /**
     * Starts from the valence MolMass.atomicValence gives for the symbol and adjusts it by the MOL
     * charge code, then subtracts the rounded sum of bond orders. The result is never negative.
     */
    private int countImplicitHydrogens(int loop, MOLformat molData) {
        int valence, numOfHydrogens;

        String symbol = molData.atomSymbol[loop];
        if (symbol.equals("H")) {
            return 0;
        } else {
            valence = MolMass.atomicValence(symbol);
        }

        // computes default valency according to the charge
        switch (molData.charge2[loop]) {
            case 1:
                valence -= 3;
                break;
            case 2:
                valence -= 2;
                break;
            case 3:
                valence -= 1;
                break;
            case 4:
                valence += 0;
                break;
            case 5:
                valence += 1;
                break;
            case 6:
                valence += 2;
                break;
            case 7:
                valence += 3;
                break;
        } // switch

        // counts actual valence except for hidden atoms
        float bondValence = 0.f;

        for (int j = 0; j < degree[loop]; j++) {
            switch ((cTable[loop][j] % 100) / 10) {
                case singleBond:
                    bondValence += 1.f;
                    break;
                case doubleBond:
                    bondValence += 2.f;
                    break;
                case tripleBond:
                    bondValence += 3.f;
                    break;
                case aromaticBond:
                    // Aromatic bonds count 1.4 so that rounding gives the right total: two give
                    // 2.8, rounded to 3, so a valence-4 carbon gets one H; three give 4.2, rounded
                    // to 4, so it gets none.
                    bondValence += 1.4;
                    break;
                default:
                    bondValence += 1.f;
            }
        }

        bondValence = (int) Math.rint(bondValence);

        // computes the number of hydrogen atoms
        if (Math.abs(valence) > bondValence) {
            numOfHydrogens = (int) (Math.abs(valence) - bondValence);
        } else {
            numOfHydrogens = 0;
        }
        return numOfHydrogens;
    }


    /** Reflect superatoms in trailer of topology information. */
    public void reflectSuperAtomsInTrailer(MOLformat molData) {
        String[] lines = molData.trailers.split("\n");

        for (int i = 0; i < lines.length;) {
            try {
                String line = lines[i];
                if (line.startsWith("S  SKP")) {
                    i += Integer.parseInt(line.substring(6, 9).trim()) + 1;
                } else if (line.startsWith("M  STY") && line.endsWith("SUP")) {
                    i++;
                    // Group parsing starts at the line after the STY line and returns the index of
                    // the first line that is not a group line, where scanning resumes.
                    i = processAtomsForChemicalGroups(i, lines, molData);
                } else {
                    i++;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                i++;
            }
        }
    }


    /**
     * Reads consecutive group lines starting at lines[i] and returns the index of the first other
     * line. Requires SAL and SBL lines, SBL before SBV, at least one crossing bond, and a further
     * line after the group.
     */
    private int processAtomsForChemicalGroups(int i, String[] lines, MOLformat molData) throws NumberFormatException {
        int[] anum = new int[0];
        int[] sbasNum = new int[0];
        String name = null;
        Point2D.Float[] crdSBV = new Point2D.Float[0];

        String term = lines[i];
        // Only SLB, SAL, SBL, SMT and SBV lines belong to a group; SLB lines are passed over
        // without being read.
        while (term.startsWith("M  SLB") || term.startsWith("M  SAL")
               || term.startsWith("M  SBL") || term.startsWith("M  SMT") || term.startsWith("M  SBV")) {
            if (term.startsWith("M  SAL")) {
                // substring(10) skips the line tag and the 3-column group number; the first token
                // is the entry count. A long list goes on over several lines, which add up.
                StringTokenizer st = new StringTokenizer(term.substring(10));
                int k = anum.length;
                anum = Arrays.copyOf(anum, k + Integer.parseInt(st.nextToken()));
                for (; k < anum.length; k++)
                    anum[k] = Integer.parseInt(st.nextToken());
            } else if (term.startsWith("M  SBL")) {
                StringTokenizer st = new StringTokenizer(term.substring(10));
                int k = sbasNum.length;
                sbasNum = Arrays.copyOf(sbasNum, k + Integer.parseInt(st.nextToken()));
                // crdSBV grows together with sbasNum, so a bond's vector is stored at the same
                // index as its bond number.
                crdSBV = Arrays.copyOf(crdSBV, sbasNum.length);
                for (; k < sbasNum.length; k++)
                    sbasNum[k] = Integer.parseInt(st.nextToken());
            } else if (term.startsWith("M  SMT")) {
                // The name must be at least one character long after an optional leading caret,
                // because its first character becomes the atom symbol below.
                name = term.substring(10).trim();
                if (name.startsWith("^")) { // reads superatom name
                    name = name.substring(1);
                }
            } else if (term.startsWith("M  SBV")) {
                StringTokenizer st = new StringTokenizer(term.substring(10));
                int num = Integer.parseInt(st.nextToken());
                Float x = new Float(Float.parseFloat(st.nextToken()));
                Float y = new Float(Float.parseFloat(st.nextToken()));
                // The vector coordinates are kept only for a bond number already listed by an SBL
                // line, so SBL must come before SBV.
                for (int k = 0; k < sbasNum.length; k++) {
                    if (num == sbasNum[k]) {
                        crdSBV[k] = new Point2D.Float(x.floatValue(), y.floatValue());
                        break;
                    }
                }
            }
            term = lines[++i];
        } // while
        int[] basStart = new int[sbasNum.length];
        int[] basEnd = new int[sbasNum.length];
        int[] basType = new int[sbasNum.length];
        // Orients each crossing bond so basStart is its end inside the group, as 1-based atom
        // numbers; a bond with neither end in the group keeps 0.
        for (int k = 0; k < sbasNum.length; k++) {
            short a = molData.bondBlock[sbasNum[k] - 1][0];
            short b = molData.bondBlock[sbasNum[k] - 1][1];
            short t = molData.bondBlock[sbasNum[k] - 1][2]; // bond type
            for (int l = 0; l < anum.length; l++) {
                if (anum[l] == a) {
                    basStart[k] = a;
                    basEnd[k] = b;
                    basType[k] = t;
                    break;
                }
                else if (anum[l] == b) {
                    basStart[k] = b;
                    basEnd[k] = a;
                    basType[k] = t;
                    break;
                }
            }
        }
        /* the group atom at the start of the first crossing bond takes the group name,
           all other atoms of the group are hidden
        */
        for (int k = 0; k < anum.length; k++) {
            if (anum[k] == basStart[0]) { // push the chemical group name to atom descrip
                // Atom numbers are 1-based; a name such as "COOH" becomes symbol "C" and
                // description "OOH".
                atomSymbol[anum[k]-1] = name.substring(0, 1);
                atomDescrip[anum[k]-1] = name.substring(1);
            }
            else { // hide other atoms
                // hideNode moves every bond of the atom into hiddenEdges and marks it hidden, so
                // it drops out of the degree counts and of fragment search.
                hideNode(anum[k]-1);
            }
        }
        return i;
    }
}
