/*
 * Finds functional groups and carbon chains in a ConnectionTable by matching atom symbols,
 * neighbour counts and bond orders around a head atom. The is... methods test one atom and return
 * the matched indices or null. The get... methods run a test over every node and return a Vector
 * that is null, not empty, when nothing matches. getFattyAcidChain collects carbonyl-type heads
 * and uses longestCarbonChain, a breadth-first walk over carbons, to pick the longest chain from
 * any of them.
 */
package draw2d;

import java.util.Vector;

public class ChemicalGroups {
   
    /**
     * The head must have symbol head and exactly nadj neighbours. A neighbour matching tail1,
     * nadj1 and bond order bond1 becomes the tail, and any other neighbour becomes the end; -1
     * skips the count or bond check. For getOCH3 on an oxygen bonded to carbon 5 and terminal
     * carbon 9 this gives {5, ndx, 9}. When every neighbour matches, the last one is the tail and
     * end stays -1.
     */
    public static int[] isTerminalGroup(ConnectionTable conn, int ndx, String head,  int nadj, String tail1, int nadj1, int bond1) {  
        if (!conn.getAtom(ndx).equals(head)) {
            return null;
        }
        if (nadj != conn.getDegree(ndx)) {
            return null;
        }
        int j;
        int ndx1 = -1;
        int endNdx = -1;
        int[] adjs = conn.getAdjs(ndx);
        for (int i = 0; i < nadj; i++) {
            j = adjs[i];
            if (conn.getAtom(j).equals(tail1) && (nadj1 == -1 || nadj1 == conn.getDegree(j)) && (bond1 == -1 || bond1 == conn.getBond(ndx, j))) {
                ndx1 = j;
            } else {
                endNdx = j;
            }
        }
        if (ndx1 < 0) {
            return null;
        }
        int[] group = {endNdx, ndx, ndx1};
        return group;
    }
   
    public static int[] isAcetylGroup(ConnectionTable conn, int ndx) {
        // Needs a carbon with three neighbours: a terminal double-bonded oxygen, a terminal
        // single-bonded carbon, and one other atom as end.
        return isTerminalGroup(conn, ndx, "C", 3, "O", 1, 2, "C", 1, 1);
    }
   
    public static int[] isNAcetylGroup(ConnectionTable conn, int ndx) {
        // The nitrogen's single-bonded three-neighbour carbon is then tested as acetyl. The
        // nitrogen is that carbon's only unmatched neighbour, so it appears as the end in the
        // returned array.
        int[] group1 = isTerminalGroup(conn, ndx, "N", 2, "C", 3, 1);
        if (group1 == null) {
            return null;
        }
        return isAcetylGroup(conn, group1[2]);
    }
   
    public static int[] isNAcylGroup(ConnectionTable conn, int ndx) {
        int[] group1 = isTerminalGroup(conn, ndx, "N", 2, "C", 3, 1);
        if (group1 == null) {
            return null;
        }
        return isTerminalGroup(conn, group1[2], "C", 3, "O", 1, 2, "R", 1, 1);
    }
   
    public static int[] isMethylThioGroup(ConnectionTable conn, int ndx) {
        return isTerminalGroup(conn, ndx, "S", 2, "C", 1, 1);       
    }
   
    public static int[] isEpoxyGroup(ConnectionTable conn, int ndx) {
        // The two neighbours of the oxygen must be bonded to each other, closing a three-membered
        // ring; the oxygen comes first in the result.
        if (conn.getAtom(ndx).equals("O") && conn.getDegree(ndx) == 2) {
            int[] adjs = conn.getAdjs(ndx);
            int[] adjs_adj_1 = conn.getAdjs(adjs[0]);
            boolean found = false;
            for (int j = 0; j < adjs_adj_1.length; j++) {
                if (adjs_adj_1[j] == adjs[1]) {
                    found = true;
                    break;
                }
            }
            if (found) {                                           
                return new int[] {ndx, adjs[0], adjs[1]};
            }
            return null;
        } else {
            return null;
        }
    }
   
    /**
     * Each tail slot takes only the first neighbour that matches, and tail1 is tried before tail2.
     * With getCNHNH, two terminal nitrogens fill tail1 and tail2 in adjacency order. The result is
     * {end, head, tail1, tail2}, or null unless both slots are filled.
     */
    public static int[] isTerminalGroup(ConnectionTable conn, int ndx, String head,  int nadj, String tail1, int nadj1, int bond1, String tail2, int nadj2, int bond2) {
       
        if (!conn.getAtom(ndx).equals(head)) {
            return null;
        }
        if (nadj != conn.getDegree(ndx)) {
            return null;
        }
        int j;
        int ndx1 = -1;
        int ndx2 = -1;
        int endNdx = -1;
        int[] adjs = conn.getAdjs(ndx);
        for (int i = 0; i < nadj; i++) {
            j = adjs[i];
            if (ndx1 < 0 && conn.getAtom(j).equals(tail1) && (nadj1 == -1 || nadj1 == conn.getDegree(j)) && (bond1 == -1 || bond1 == conn.getBond(ndx, j))) {
                ndx1 = j;
            } else if (ndx2 < 0 && conn.getAtom(j).equals(tail2) && (nadj2 == -1 || nadj2 == conn.getDegree(j)) && (bond2 == -1 || bond2 == conn.getBond(ndx, j))) {
                ndx2 = j;
            } else {
                endNdx = j;
            }
        }
        if (ndx1 < 0 || ndx2 < 0) {
            return null;
        }
        int[] group = {endNdx, ndx, ndx1, ndx2};
        return group;
    }

    /**
     * The Vector is created on the first match, so callers must treat null as no matches.
     */
    private static Vector<int[]> getTerminalGroup(ConnectionTable conn, String head,  int nadj, String tail1, int nadj1, int bond1) {
        Vector<int[]> v1 = null;
        int[] di;
        for (int i = 0; i < conn.numberOfNodes(); i++) {
            di = isTerminalGroup(conn, i, head, nadj, tail1, nadj1, bond1);
            if (di != null) {
                if (v1 == null) {
                    v1 = new Vector<int[]>();
                }
                v1.add(di);
            }
        }
        return v1;
    }

    private static Vector<int[]> getTerminalGroup(ConnectionTable conn, String head,  int nadj, String tail1, int nadj1, int bond1, String tail2, int nadj2, int bond2) {
        Vector<int[]> v1 = null;
        int[] di;
        for (int i = 0; i < conn.numberOfNodes(); i++) {
            di = isTerminalGroup(conn, i, head, nadj, tail1, nadj1, bond1, tail2, nadj2, bond2);
            if (di != null) {
                if (v1 == null) {
                    v1 = new Vector<int[]>();
                }
                v1.add(di);
            }
        }
        return v1;
    }

    public static Vector<int[]> getOCH3(ConnectionTable conn) {
        return getTerminalGroup(conn, "O", 2, "C", 1, 1);
    }

    public static Vector<int[]> getCOOH(ConnectionTable conn) {
        return getTerminalGroup(conn, "C", 3, "O", 1, 2, "O", 1, 1);
    }

    public static Vector<int[]> getCH2OH(ConnectionTable conn) {
        return getTerminalGroup(conn, "C", 2, "O", 1, 1);
    }

    public static Vector<int[]> getCHO(ConnectionTable conn) {
        return getTerminalGroup(conn, "C", 2, "O", 1, 2);
    }

    public static Vector<int[]> getCNHNH(ConnectionTable conn) {
        return getTerminalGroup(conn, "C", 3, "N", 1, 1, "N", 1, 1);
    }

    public static Vector<int[]> getOOH(ConnectionTable conn) {
        return getTerminalGroup(conn, "O", 2, "O", 1, 1);
    }

    public static Vector<int[]> getCH2CH3(ConnectionTable conn) {
        return getTerminalGroup(conn, "C", 2, "C", 1, 1);
    }

    public static Vector<int[]> getCOCH3(ConnectionTable conn) {
        return getTerminalGroup(conn, "C", 3, "C", 1, 1, "O", 1, 2);
    }

    public static Vector<int[]> getSCH3(ConnectionTable conn) {
        return getTerminalGroup(conn, "S", 2, "C", 1, 1);
    }

    public static Vector<int[]> getNCR(ConnectionTable conn) {
        // The -1 wildcards accept any carbon neighbour at any bond order, so when both neighbours
        // are carbons the later one is reported.
        return getTerminalGroup(conn, "N", 2, "C", -1, -1);
    }

    public static Vector<int[]> getEpoxy(ConnectionTable conn) {
        Vector<int[]> v1 = null;
        int[] di;
        for (int i = 0; i < conn.numberOfNodes(); i++) {
            di = isEpoxyGroup(conn, i);
            if (di != null) {
                if (v1 == null) {
                    v1 = new Vector<int[]>();
                }
                v1.add(di);
            }
        }
        return v1;
    }
   
    /**
     * Breadth-first search from ndx_root through carbons. In parent, -1 marks an unseen atom, -2 a
     * seen non-carbon, and the root points to itself, so each atom is queued at most once. The
     * result runs from the root to the deepest atom: root 3 reaching 4 and then 8 gives {3, 4, 8}.
     */
    public static int[] longestCarbonChain(ConnectionTable conn, int ndx_root) {
        int natoms = conn.numberOfNodes();
        int[] parent = new int[natoms];
        int[] depth = new int[natoms];
        for (int i = 0; i < natoms; i++) {
            parent[i] = -1;
        }
        int[] queue = new int[natoms];
        int queueHead = 0;
        int queueTail = 1;
        queue[0] = ndx_root;
        depth[ndx_root] = 0;
        parent[ndx_root] = ndx_root;
        while (queueHead != queueTail) {
            int currentParent = queue[queueHead++];
            int[] adjs = conn.getAdjs(currentParent);
            for (int i = 0; i < adjs.length; i++) {
                if (parent[adjs[i]] == -1) {                   
                    if (!conn.getAtom(adjs[i]).equals("C")) {
                        // mark non-carbon atoms as visited so they are not expanded
                        parent[adjs[i]] = -2;
                        continue;
                    } else {
                        // A step between two carbons that both report at least three carbon
                        // neighbours is skipped unless a neighbour of either has degree 1. The
                        // target stays unseen and can still be reached another way.
                        if (conn.getDegree(currentParent, "C") >= 3 && conn.getDegree(adjs[i], "C") >= 3) {
                            boolean noTerminalCarbon = true;
                            for (int j = 0; j < adjs.length; j++) {
                                if (conn.getDegree(adjs[j]) == 1) {
                                    noTerminalCarbon = false;
                                }
                            }
                            int[] adjs_ = conn.getAdjs(adjs[i]);
                            for (int j = 0; j < adjs_.length; j++) {
                                if (conn.getDegree(adjs_[j]) == 1) {
                                    noTerminalCarbon = false;
                                }
                            }
                            if (noTerminalCarbon) {
                                continue;
                            }
                        }
                        parent[adjs[i]] = currentParent;
                        depth[adjs[i]] = depth[currentParent] + 1;
                        queue[queueTail++] = adjs[i];
                    }
                }
            }
        }
        int maxDepth = 0;
        int maxDepthNdx = ndx_root;
        for (int i = 0; i < natoms; i++) {
            // Strict comparison keeps the lowest-index atom among equally deep ones. If nothing
            // beyond the root is reached, the chain is just the root.
            if (depth[i] > maxDepth) {
                maxDepth = depth[i];
                maxDepthNdx = i;
            }
        }
        int[] longestChain = new int[maxDepth + 1];
        for (int i = 0; i < maxDepth + 1; i++) {
            longestChain[maxDepth - i] = maxDepthNdx;
            maxDepthNdx = parent[maxDepthNdx];
        }
        return longestChain;
    }
   
    /**
     * Starts a chain from the head atom (index 1) of each match; on equal lengths the earlier
     * match is kept. Returns null when matches is null or empty.
     */
    private static int[] longestCarbonChainInVector(ConnectionTable conn, Vector<int[]> matches) {
        int[] max = null;
        if (matches != null) {
            int[] newLongestChain;
            for (int i = 0; i < matches.size(); i++) {
                newLongestChain = longestCarbonChain(conn, matches.get(i)[1]);
                if (max == null || newLongestChain.length > max.length) {
                    max = newLongestChain;
                }
            }
        }
        return max;
    }

    /**
     * Appends v2 into v1, so v1 is modified. Returns null only when both arguments are null.
     */
    private static Vector<int[]> addVector(Vector<int[]> v1, Vector<int[]> v2) {
        if (v1 == null) {
            if (v2 == null) {
                return null;
            } else {
                return v2;
            }
        }
        if (v2 == null) {
            return v1;
        }
        v1.addAll(v2);
        return v1;
    }

    public static int[] getFattyAcidChain(String CFactorID, ConnectionTable conn) {
        // Heads are three-neighbour carbons with a terminal double-bonded oxygen and a
        // single-bonded oxygen or nitrogen of any degree.
        Vector<int[]> v1 = addVector(getTerminalGroup(conn, "C", 3, "O", 1, 2, "O", -1, 1),
                getTerminalGroup(conn, "C", 3, "O", 1, 2, "N", -1, 1));
        int[] chain = longestCarbonChainInVector(conn, v1);
        // Chains of four atoms or fewer are dropped for "XPR" identifiers, which sends the search
        // to the fallback below.
        if (CFactorID.startsWith("XPR") && chain != null && chain.length <= 4) {           
            chain = null;
        }
        if (chain != null) {
            return chain;
        }
        // The fallback uses two-neighbour carbons with a terminal double-bonded oxygen or any
        // single-bonded oxygen, without the length limit; it returns null if no head is found.
        v1 = addVector(getCHO(conn), getTerminalGroup(conn, "C", 2, "O", -1, 1));
        chain = longestCarbonChainInVector(conn, v1);
        return chain;
    }
}
