/*
 * Derives atom-to-atom maps between the substrates and products of a reaction formula. mapping
 * parses the formula into a Reaction, which builds Reactant objects and compares their element
 * counts. It then reuses stored maps from mDB, pairs the remaining reactants through special cases
 * or the general findMap search, and registers maps that contain C, N or S. findMap ranks
 * candidate atom pairs in makeMatchPairs and grows them as tmpMap branches pruned by
 * deleteSubMatches. The static stores mDB, sDB and pairDB are loaded by setupMappingHints, lazily
 * before the first mapping, and writeMDB writes what readMDB reads back.
 */
package map;

import doctype.AbstractDoc;
import doctype.PathDoc;

import draw2d.ConnectionTable;
import draw2d.Cycle;
import draw2d.MOLformat;
import draw2d.Reactant;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import metabolic.DataRepository;
import metabolic.MolNameUtils;

import util.MolMass;

public class EnzMaps {

    /**
     * Static switch set on each mapping call. When true, Reaction.init maps an unbalanced reaction
     * anyway, and matchStructures stops after one pass of its pairing loop instead of demanding
     * progress.
     */
    private static boolean forceMap = false;

    /**
     * Stores shared by every instance. Both are created in setupMappingHints and filled by
     * readMDB; sDB also receives each reactant's symmetric positions when a Reaction is built.
     */
    private static MappingDB mDB = null;
    private static SymmetryDB sDB = null;
    /**
     * Hint atom pairs keyed by makeLabel(xID, yID) as read from HINTfile. It stays null until
     * setupMappingHints runs, and findMap only seeds from it when it is non-null.
     */
    private static Map<String, LinkedList<sPair>> pairDB = null;
    private final static String HINTfile = "data/match.dat";
    /**
     * Counts the maps handed to mDB.add by register across all calls; nothing shown resets it.
     */
    public static int mapNum = 0;

    /**
     * Order matters: makeLabel("A", "B") gives "A:B", a different key from "B:A", so
     * getPairsFromDB tries both.
     */
    static String makeLabel(String id1, String id2) {return id1 + ":" + id2;}

    /**
     * Round table for the reactant pair of the latest makeMatchPairs call, indexed x * MAPSIZE +
     * y, where 0 means the pair never matched. Because it is static, tmpMap methods always read
     * the table of the most recent call.
     */
    static short[] matchingRound = null;

    /**
     * Thrown inside matchStructures to abandon one attempt. A null message means no progress and
     * leads to a quiet retry; a set message is printed and marks the reaction failed.
     */
    class NoMapException extends Exception {
        public String message = null;
        public NoMapException() {
        }
        public NoMapException(String message) {
            this.message = message;
        }
    }

    /**
     * One partial mapping during the findMap search. It holds the atoms used on each side, the
     * pairs fixed so far, and the frontier of candidate pairs next to fixed ones.
     */
    class tmpMap implements Comparable {
        /**
         * Row width of matchingRound. It has to equal the MAPSIZE of the latest makeMatchPairs
         * call, or the round lookups read the wrong cells.
         */
        int MAPSIZE = 0;
        Reactant sub = null;
        Reactant pro = null;
        /**
         * Atoms already used on each side, hidden or fixed. A bit is set together with each pair
         * added to mapped.
         */
        BitSet xmap = null;
        BitSet ymap = null;
        /**
         * Fixed (x atom, y atom) pairs; their iteration order comes from sPair's own comparison.
         */
        TreeSet<sPair> mapped = new TreeSet<sPair>();
        /**
         * Candidate pairs next to fixed ones, keyed by putFront so that iteration visits higher
         * rounds first.
         */
        TreeMap<Integer, sPair> fronts = new TreeMap<Integer, sPair>();

        /**
         * The primary key is the number of fixed pairs, so set.last() in findMap is always a map
         * with the most fixed pairs.
         */
        public int compareTo(Object obj) {
            tmpMap aMap = (tmpMap) obj;
            int diff = mapped.size() - aMap.mapped.size();
            if (diff != 0) {
                return diff;
            }

            /* 2nd key: the map with more fronts ranks lower; ties are never equal */
            if (fronts.size() > aMap.fronts.size()) {
                return -1;
            }
            return 1;
        }

        /**
         * xmap and ymap start as copies of the reactants' hidden bits, so hidden atoms count as
         * used and are never paired. The null checks allow a map to be built without reactants.
         */
        public tmpMap(Reactant x, Reactant y, int i) {
            MAPSIZE = i;
            sub = x;
            pro = y;
            xmap = new BitSet(i);
            ymap = new BitSet(i);

            if (x != null) xmap.or(x.isHidden);
            if (y != null) ymap.or(y.isHidden);
        }
        public int size() {return mapped.size();}
        /**
         * True once either reactant reports no remaining atoms. findMap uses it to decide whether
         * to seed up to two extra starting maps.
         */
        public boolean isComplete() {
            return ((sub.remainingAtoms() == 0) || (pro.remainingAtoms() == 0));
        }


        /* Load known pairs of x and y (in either order) into the tmpMap. */
        private void getPairsFromDB(Reactant x, Reactant y) {
            // Only one orientation is used: a list stored under x:y, even an empty one, stops the
            // lookup under y:x. Pairs that touch a hidden atom are skipped.
            LinkedList<sPair> plist = pairDB.get(makeLabel(x.id, y.id));
            if (plist != null) {
                ListIterator<sPair> lit = plist.listIterator();
                while (lit.hasNext()) {
                    sPair p = lit.next();
                    if (x.isHidden.get(p.x)) continue;
                    if (y.isHidden.get(p.y)) continue;

                    xmap.set(p.x);
                    ymap.set(p.y);
                    mapped.add(p);
                }
            }
            else {
                // A list stored as y:x holds (y atom, x atom), so coordinates are swapped to keep
                // every mapped pair as (x atom, y atom); for example, stored (4, 9) becomes (9,
                // 4).
                plist = pairDB.get(makeLabel(y.id,  x.id));
                if (plist != null) {
                    ListIterator<sPair> lit = plist.listIterator();
                    while (lit.hasNext()) {
                        sPair p = lit.next();
                        if (x.isHidden.get(p.y)) continue;
                        if (y.isHidden.get(p.x)) continue;
                        xmap.set(p.y);
                        ymap.set(p.x);
                        mapped.add(new sPair(p.y, p.x));
                    }
                }
            } // plist == null
        }


        /**
         * Collects candidate pairs adjacent to the fixed pair p1: each unused neighbour of p1.x is
         * tried against each unused neighbour of p1.y with the same atom symbol. putFront drops
         * pairs whose round is 0, so only pairs that matched in makeMatchPairs become fronts.
         */
        private TreeMap<Integer, sPair> setFronts(sPair p1, Reactant x, Reactant y) {
            MOLformat mx = x.molF;
            MOLformat my = y.molF;

            TreeMap<Integer, sPair> fronts1 = new TreeMap<Integer, sPair>();

            int[] adj_x = x.cTable.getAdjs(p1.x);
            int[] adj_y = y.cTable.getAdjs(p1.y);

            /* select the pair of the same atom that hit this atom and still unmapped
            x[i] <-> y[i]
             */
            for (int i = 0; i < adj_x.length; i++) {
                if (xmap.get(adj_x[i])) continue;

                String si = mx.atomSymbol[adj_x[i]];

                for (int j = 0; j < adj_y.length; j++) {
                    if (ymap.get(adj_y[j])) continue;

                    if (si.equals(my.atomSymbol[adj_y[j]])) {
                        putFront(fronts1, adj_x[i], adj_y[j], MAPSIZE);
                    }
                }
            }

            return fronts1;
        }

        /**
         * Fixes p and then every front that becomes unique. It returns all pairs fixed here, in
         * order and starting with p, so that choosePair can expand their neighbours.
         */
        private LinkedList<sPair> fixPair(sPair p) {
            LinkedList<sPair> list = new LinkedList<sPair>();
            xmap.set(p.x);
            ymap.set(p.y);
            mapped.add(p);
            list.addLast(p);

            // Fronts that compete with p for either atom can no longer be chosen.
            Iterator<sPair> pit = fronts.values().iterator();
            while (pit.hasNext()) {
                sPair p2 = pit.next();
                if ((p2.x == p.x) || (p2.y == p.y)) {
                    pit.remove();
                }
            }

            /* now, fix the pairs that appear uniquely in the fronts */
            pit = fronts.values().iterator();
            // xmap and ymap are set as each front is fixed, so a later front that shares an atom
            // with it fails uniquelyAppear. The outcome therefore follows the key order of fronts.
            while (pit.hasNext()) {
                sPair p2 = pit.next();
                if (uniquelyAppear(p2, fronts)) {
                    xmap.set(p2.x);
                    ymap.set(p2.y);
                    mapped.add(p2);
                    list.addLast(p2);
                    pit.remove();
                }
            }
            return list;
        }

        /**
         * Fixes p and propagates outward. Each fixed pair in checkList yields new fronts from its
         * neighbours; fronts that are unique among those are fixed at once and queued in turn, and
         * the others join fronts. The loop ends when no newly fixed pair is left to expand.
         */
        public void choosePair(sPair p, Reactant x, Reactant y) {
        /* purge all pairs contain p.x or p.y . */
            LinkedList<sPair> checkList = fixPair(p);

            while (checkList.size() > 0) {
                sPair p1 = checkList.removeFirst();
                TreeMap<Integer, sPair> new_fronts = setFronts(p1, x, y);

                Iterator<Integer> it = new_fronts.keySet().iterator();
                while (it.hasNext()) {
                    Integer ix = it.next();
                    sPair p2 = new_fronts.get(ix);
                    if (uniquelyAppear(p2, new_fronts)) {
                        it.remove();
                        checkList.addAll(fixPair(p2));
                    }
                }
                // Unique pairs were removed from new_fronts above, so only contested candidates
                // are merged. A key always stands for the same pair, so a repeated candidate
                // merges into one entry.
                fronts.putAll(new_fronts);
            } /* all groups at 1 (and above) depth was examined */

            // A front added before a later fix may now share a used atom. Such fronts are dropped
            // so that every remaining front has both atoms free.
            Iterator<Integer> fit = fronts.keySet().iterator();
            while (fit.hasNext()) {
                sPair p1 = fronts.get(fit.next());
                if (xmap.get(p1.x) || ymap.get(p1.y)) {
                    fit.remove();
                }
            }
        }

        /**
         * Returns false when either atom is used. Otherwise it counts the pairs in map whose round
         * is at least p's and that share p.x or p.y; p itself counts once, so a second hit on
         * either atom returns false. Example: fronts (3,7) and (3,8), both of round 2, make (3,7)
         * not unique; if (3,8) were of round 1 it would be ignored and (3,7) would be unique.
         */
        private boolean uniquelyAppear(sPair p, TreeMap<Integer, sPair> map) {
            if ((xmap.get(p.x) == false) && (ymap.get(p.y) == false)) {
                /* get the round when the pair was first occurring */
                short rd = matchingRound[p.x * MAPSIZE + p.y];

                /* search the front list if it has p.x, p.y again */
                boolean foundX = false;
                boolean foundY = false;
                Iterator<Integer> it = map.keySet().iterator();

                while (it.hasNext()) {
                    sPair px = map.get(it.next());

                    /* pairs of a lower round are ignored */
                    if (matchingRound[px.x * MAPSIZE + px.y] < rd) continue;
                    if (p.x == px.x) {
                        if (foundX) return false;
                        foundX = true;
                    }
                    if (p.y == px.y) {
                        if (foundY) return false;
                        foundY = true;
                    }
                }

                return true; // either x or/and y appears only once in fronts
            }
            else {
                return false; // x or/and y was already used
            }
        }

        /**
         * Branch copy: a fresh tmpMap restores the hidden bits and ORs in the used ones. mapped
         * and fronts are shallow clones, so the sPair objects are shared, but the copy's
         * collections can change without touching this map's.
         */
        private tmpMap cloneMap() {
            tmpMap map2 = new tmpMap(sub, pro, MAPSIZE);
            map2.xmap.or(xmap);
            map2.ymap.or(ymap);

            map2.mapped = (TreeSet<sPair>) mapped.clone();
            map2.fronts = (TreeMap<Integer, sPair>) fronts.clone();
            return map2;
        }

        /**
         * Branches once per front: each clone fixes a different front pair through choosePair and
         * is added to set, while this map stays as it was.
         */
        public void extend(Reactant x, Reactant y, TreeSet<tmpMap> set) {
            Iterator<Integer> it = fronts.keySet().iterator();
            while (it.hasNext()) {
                sPair p = fronts.get(it.next());
                tmpMap map2 = cloneMap();
                map2.choosePair(p, x, y);
                set.add(map2);
            }
        }

        public void print(PrintStream out) {
            out.println("Mapped size " + mapped.size());
        }
    }


    /**
     * Per-formula state: the reactants on each side, the separator string, the maps found, and
     * whether mapping failed. All the mapping work runs from the constructor through init.
     */
    class Reaction {
        private boolean failed = false;
        private LinkedList<Reactant> subst = null;
        private LinkedList<Reactant> prods = null;
        private String dir = null;
        /**
         * Maps in the order they were recorded. mapping returns this list whether or not the
         * reaction failed.
         */
        private LinkedList<AtomMap> mapList = new LinkedList<AtomMap>();

        public Reaction(LinkedList<Comparable> cList) {
            init(cList);
        }

        /**
         * Splits cList at the first element whose id MolNameUtils accepts as a reaction separator.
         * Earlier entries become substrates in lList, later ones products in rList, and the
         * separator id is returned. Without a separator every entry is a substrate and null is
         * returned. Each Reactant gets an empty isHidden set sized to its atom count.
         */
        private String
        makeReactant(LinkedList<Comparable> cList,
                        LinkedList<Reactant> lList,
                        LinkedList<Reactant> rList) {
            String dir = null;

            ListIterator<Comparable> it = cList.listIterator();
            while (it.hasNext()) {
                DataRepository.Base md = (DataRepository.Base) it.next();
                /* get reaction separator */
                if (MolNameUtils.isReactionSeparator(md.id())) {
                    dir = md.id();
                    break;
                }

                /* Create substrate objects */
                String mol = AbstractDoc.getMOLString(md.molIndex, md.id());
                Reactant r = new Reactant(md.id(), mol);
                r.isHidden = new BitSet(r.molF.numberOfNodes);
                lList.addLast(r);
            }

            /* read products */
            while (it.hasNext()) {
                DataRepository.Base md = (DataRepository.Base) it.next();

                /* Create product objects */
                String mol = AbstractDoc.getMOLString(md.molIndex, md.id());
                Reactant r = new Reactant(md.id(), mol);
                r.isHidden = new BitSet(r.molF.numberOfNodes);
                rList.addLast(r);
            }
            return dir;
        }

        /**
         * Compares the element multisets of both sides. It returns an empty list when they match;
         * otherwise it returns the unmatched left symbols, then "=", then the unmatched right
         * ones. Example: left C, O, O and right C, O give [O, =].
         */
        private LinkedList<String>
        isBalanced(LinkedList<Reactant> lList,
                        LinkedList<Reactant> rList) {
            LinkedList<String> list = new LinkedList<String>();
            LinkedList<String> distList = new LinkedList<String>();

            ListIterator<Reactant> lit = lList.listIterator();
            while (lit.hasNext()) {
                Reactant r = lit.next();
                for (int j = 0; j < r.molF.numberOfNodes; j++) {
                    String s = r.molF.atomSymbol[j];
                    list.addLast(s);
                }
            }

            ListIterator<Reactant> rit = rList.listIterator();
            while (rit.hasNext()) {
                Reactant r = rit.next();
                for (int j = 0; j < r.molF.numberOfNodes; j++) {
                    String s = r.molF.atomSymbol[j];

                    // Each right-side atom cancels one equal left-side symbol, so counts matter,
                    // not just presence.
                    if (list.contains(s)) {
                        list.remove(s);
                    }
                    else {
                        distList.addLast(s);
                    }
                }
            }

            if (list.size() > 0 || distList.size() > 0) {
                list.addLast("=");
                list.addAll(distList);
            }
            return list;
        }

        /**
         * Order of steps: reactants are built, then their symmetric positions are stored in sDB
         * under each id, replacing any earlier entry for that id. Balance is checked before any
         * mapping is attempted.
         */
        private void init(LinkedList<Comparable> cList) {
            subst = new LinkedList<Reactant>();
            prods = new LinkedList<Reactant>();

            dir = makeReactant(cList, subst, prods);

            ListIterator<Reactant> xit = subst.listIterator();
            while (xit.hasNext()) {
                Reactant x = xit.next();
                sDB.put(x.id, x.getSymmetricPositions());
            }

            ListIterator<Reactant> yit = prods.listIterator();
            while (yit.hasNext()) {
                Reactant y = yit.next();
                sDB.put(y.id, y.getSymmetricPositions());
            }

            LinkedList<String> list = isBalanced(subst, prods);
            // An unbalanced reaction is still mapped when forceMap is set.
            if (forceMap || list.size() <= 0) {
               matchStructures();
            }
            else {
                System.err.print("Atoms not balanced. LEFT:");
                // The left part ends where isReactionSeparator accepts an element, which is how
                // the "=" marker added by isBalanced splits the printout into its two sides.
                Iterator<String> it = list.listIterator();
                while (it.hasNext()) {
                    String elm = it.next();
                    if (MolNameUtils.isReactionSeparator(elm)) break;
                    System.err.print(elm + " ");
                }
                System.err.print("RIGHT:");
                while (it.hasNext()) {
                    String elm = it.next();
                    System.err.print(elm + " ");
                }
                System.err.println();
                print(System.err);
                failed = true;
            }

        }

        /**
         * Prints the substrate ids, the separator and the product ids on one line, then the text
         * of each map.
         */
        private void print(PrintStream out) {
            ListIterator<Reactant> it = subst.listIterator();
            while (it.hasNext()) {
                Reactant x = it.next();
                out.print(x.id + " ");
            }
            out.print(dir);

            it = prods.listIterator();
            while (it.hasNext()) {
                Reactant y = it.next();
                out.print(y.id + " ");
            }
            out.println();

            ListIterator<AtomMap> mit = mapList.listIterator();
            while (mit.hasNext()) {
                AtomMap m0 = mit.next();
                out.print(m0.toString());
            }
        }

        /**
         * Checks whether mapList already holds a map between the two ids, in either orientation.
         */
        private boolean alreadyInTheMap(Reactant x, Reactant y, LinkedList<Comparable> alist) {
            ListIterator<AtomMap> mit = mapList.listIterator();
            while (mit.hasNext()) {
                AtomMap m0 = mit.next();

                if ((m0.xID.equals(x.id) && (m0.yID.equals(y.id))) ||
                    (m0.xID.equals(y.id) && (m0.yID.equals(x.id))))
                    return true;
            }
            return false;
        }

        /**
         * Drops every reactant with no remaining atoms from both lists and reports whether any was
         * dropped. matchStructures treats false as a pass without progress.
         */
        private boolean removeMatchedReactants(LinkedList<Reactant> lList,
                                               LinkedList<Reactant> rList) {
            boolean bool = false;

            ListIterator<Reactant> rit = lList.listIterator();
            while (rit.hasNext()) {
                Reactant r = rit.next();

                if (r.remainingAtoms() <= 0) {
                    rit.remove();
                    bool = true;
                }
            }

            rit = rList.listIterator();
            while (rit.hasNext()) {
                Reactant r = rit.next();

                if (r.remainingAtoms() <= 0) {
                    rit.remove();
                    bool = true;
                }
            }
            return bool;
        }

        /* This method can be invoked with different sequence of pro */
        private void matchStructures() {
            // Makes up to 11 attempts, counted by fail_count from 0 to 10. Each attempt starts
            // from fresh copies of subst and prods without the reactants already fully matched.
            // The copies are shallow, so the Reactant objects and any changes to their isHidden
            // sets carry over between attempts, and mapList is kept as well.
            int fail_count = 0;
            LinkedList<Reactant> rList;

            while (true) {
                LinkedList<Reactant> lList =
                                      (LinkedList<Reactant>) subst.clone();
                rList = (LinkedList<Reactant>) prods.clone();
                removeMatchedReactants(lList, rList);

                if (fail_count > 10) break;

                // On a retry, the head of the longer list moves to its end, or the head of the
                // left list when both are equally long, so index i pairs different reactants.
                // Example: left [A, B] and right [C, D, E] become right [D, E, C], pairing A with
                // D and B with E.
                if (fail_count > 0) {
                    if (lList.size() > rList.size()) {
                        lList.addLast(lList.removeFirst());
                    }
                    else if (rList.size() > lList.size()) {
                        rList.addLast(rList.removeFirst());
                    }
                    else {
                        if (lList.size() > 1) lList.addLast(lList.removeFirst());
                    }
                }

                /* One mapping attempt per loop */
                try{
                    /* consecutive comparison: x0==y0, x1==y1, ... */
                    int n = Math.min(lList.size(), rList.size());

                    // Phase one reuses stored maps for the reactant pair at each index.
                    for (int i = 0; i < n; i++) {
                        Reactant x = lList.get(i);
                        Reactant y = rList.get(i);

                        /* pick the largest registered map that does not conflict */
                        int mapNo = 0;
                        // Walks every stored map numbered from 0. The candidate is replaced by the
                        // next map when it conflicts with the hidden atoms or when the next map is
                        // larger. Example: sizes 5, 8, 3 with no conflicts end on 8. If the
                        // candidate still conflicts when the walk ends, bestOne becomes null.
                        AtomMap bestOne = mDB.getMap(x.id, y.id, mapNo);
                        while (bestOne != null) {
                            AtomMap bestOneNext = mDB.getMap(x.id, y.id, ++mapNo);
                            if (bestOne.isConflicting(
                                   x.id, x.isHidden, y.id, y.isHidden) ||
                                (bestOneNext != null && bestOne.size() < bestOneNext.size())) {
                                bestOne = bestOneNext;
                            }
                            if (bestOneNext == null) break;
                        }

                        // A stored map is only taken when it covers all but at most two remaining
                        // atoms on each side: a map of size 10 accepts up to 12 remaining atoms,
                        // but not 13.
                        if (bestOne != null &&
                            bestOne.size()+2 >= x.remainingAtoms() &&
                            bestOne.size()+2 >= y.remainingAtoms()) {
                            // Both reactants' hidden sets are passed to revert before the map is
                            // recorded. removeMatchedReactants below then drops the reactants
                            // whose remaining count reached zero.
                            bestOne.revert(x.id, x.isHidden);
                            bestOne.revert(y.id, y.isHidden);
                            mapList.addLast(bestOne);
                            setDirection(x, y, bestOne);
                        }
                    }

                    removeMatchedReactants(lList, rList);

        /* Molecule association or substitution */

                    while (lList.size() > 0 && rList.size() > 0) {
                        n = Math.min(lList.size(), rList.size());
                        for (int i = 0; i < n; i++) {
                            AtomMap bestOne = null;
                            Reactant x = lList.get(i);
                            Reactant y = rList.get(i);

                            x.hideLactoneRing();     // glucolactone
                            y.hideLactoneRing();

                            /* One of two reactants is phosphate */
                            if (x.isPhosphate()) {
                                // The phosphate side is paired with the first reactant in the
                                // other list that has at least as many phosphorus atoms. If none
                                // qualifies, bestOne stays null for this index.
                                int phos_x = x.numberOfAtoms("P");
                                for (int j = 0; j < rList.size(); j++) {
                                    y = rList.get(j);
                                    if (phos_x > y.numberOfAtoms("P")) continue;
                                    bestOne = findMapForPhosphate(x, y);
                                    break;
                                }
                            }
                            else if (y.isPhosphate()) {
                                // Mirror case: findMapForPhosphate takes the phosphate first, so
                                // the map's xID is y's id and setDirection takes its reversed
                                // branch.
                                int phos_y = y.numberOfAtoms("P");
                                for (int j = 0; j < lList.size(); j++) {
                                    x = lList.get(j);
                                    if (phos_y > x.numberOfAtoms("P")) continue;
                                    bestOne = findMapForPhosphate(y, x);
                                    break;
                                }
                            }

                            /* Carbon dioxide and carbon monoxide */
                            else if (x.isCO2()) {
                                // Each product is tried with findMapForCO2 first. If that fails
                                // and the product has exactly one carbon and one or two oxygens,
                                // the general search is used and the scan stops; other products
                                // are skipped.
                                for (int j = 0; j < rList.size(); j++) {
                                    y = rList.get(j);

                                    bestOne = findMapForCO2(x, y);
                                    if (bestOne != null) break;

                                    int nC = y.numberOfAtoms("C");
                                    int nO = y.numberOfAtoms("O");

                                    if (nC != 1 || nO > 2 || nO <= 0) continue;

                                    bestOne = findMap(x, y);
                                    break;
                                }
                            }
                            else if (y.isCO2()) {
                                // Mirror of the branch above with the sides swapped; findMapForCO2
                                // takes the CO2 side first.
                                for (int j = 0; j < lList.size(); j++) {
                                    x = lList.get(j);
                                    bestOne = findMapForCO2(y, x);
                                    if (bestOne != null) break;

                                    int nC = x.numberOfAtoms("C");
                                    int nO = x.numberOfAtoms("O");
                                    if (nC != 1 || nO > 2 || nO <= 0) continue;
                                    bestOne = findMap(x, y);
                                    break;
                                }
                            }
                            /* oxidase */
                            else if (x.isO2()) {
                                // O2 pairs with the first reactant on the other side that has
                                // oxygen and fewer than three remaining atoms.
                                for (int j = 0; j < rList.size(); j++) {
                                    y = rList.get(j);
                                    if (y.numberOfAtoms("O") <= 0) continue;
                                    if (y.remainingAtoms() >= 3) continue;
                                    bestOne = findMap(x, y);
                                    break;
                                }
                            }
                            else if (y.isO2()) {
                                for (int j = 0; j < lList.size(); j++) {
                                    x = lList.get(j);
                                    if (x.numberOfAtoms("O") <= 0) continue;
                                    if (x.remainingAtoms() >= 3) continue;
                                    bestOne = findMap(x, y);
                                    break;
                                }
                            }

                            /* AXBY + CXDY */
                            else if (x.remainingAtoms() == 1) {
                                // A reactant with one atom left: for O, N, C or S, the partner is
                                // the first reactant on the other side with at most four remaining
                                // atoms. Any other element is searched against the reactant at the
                                // same index.
                                String sym = x.firstRemainingAtom();
                                if (sym.equals("O") || sym.equals("N") ||
                                    sym.equals("C") || sym.equals("S")) {
                                    for (int j = 0; j < rList.size(); j++) {
                                        y = rList.get(j);
                                        if (4 >= y.remainingAtoms()) {
                                            bestOne = findMap(x, y);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    bestOne = findMap(x, y);
                                }
                            }
                            else if (y.remainingAtoms() == 1) {
                                // Mirror of the single-atom case for the right side.
                                String sym = y.firstRemainingAtom();
                                if (sym.equals("O") || sym.equals("N") ||
                                    sym.equals("C") || sym.equals("S")) {
                                    for (int j = 0; j < lList.size(); j++) {
                                        x = lList.get(j);
                                        if (4 >= x.remainingAtoms()) {
                                            bestOne = findMap(x, y);
                                            break;
                                        }
                                    }
                                }
                                else {
                                    bestOne = findMap(x, y);
                                }
                            }
                            else {
                                // Ordinary pair: the general search runs between the reactants at
                                // the same index.
                                bestOne = findMap(x, y);
                            }

                            if (bestOne != null) {
                                bestOne.revert(x.id, x.isHidden);
                                bestOne.revert(y.id, y.isHidden);
                                mapList.addLast(bestOne);
                                setDirection(x, y, bestOne);

                                // More maps than reactants aborts the attempt with a message,
                                // which marks the reaction failed. mapList is kept across
                                // attempts, so maps from earlier attempts count too.
                                if (mapList.size() > subst.size() + prods.size()) {
                                    throw new NoMapException(
                                                "Too many mappings. " + mapList.size());
                                }
                            }
                        }

                        // With forceMap one pass is enough, and the leftover check below still
                        // decides the outcome.
                        if (forceMap == true) {
                            break;
                        }
                        // No reactant was fully matched in this pass, so throwing without a
                        // message retries quietly with a new order.
                        if (removeMatchedReactants(lList, rList) == false) {
                            throw new NoMapException();
                        }
                    } /* end of "while lList, rList exist" */

                    // Success requires both sides to be used up; leftover reactants on either side
                    // abort the attempt with a message.
                    if (lList.size() <= 0 && rList.size() <= 0) {
                        return;
                    }
                    throw new NoMapException("Unbalanced subs and pros.");
                }
                catch(NoMapException ex) {
                    // Only exceptions with a message mark the reaction failed, while every
                    // exception counts as one attempt.
                    if (ex.message != null) {
                        System.err.println(ex.message);
                        failed = true;
                    }
                    fail_count++;
                }

            } /* end of retry loop */

            // Reached only after the attempt limit; rList is the list of the last attempt.
            System.err.println("Error. Incomplete atom mapping.");
            System.err.print("round ");
            System.err.print(fail_count);
            System.err.print("(");
            System.err.print(rList.size());
            System.err.println(")");

            print(System.err);
            System.err.println();
            failed = true;
        }

        private boolean isFailed() {return failed;}
        /**
         * Derives the map direction from the separator, and "=" is reversible. When the map's xID
         * is x, "=>" is left to right and "<=" right to left. A map stored the other way round,
         * such as one from findMapForPhosphate(y, x), gets the opposite. Any other separator
         * leaves the direction unset.
         */
        private void setDirection(Reactant x, Reactant y, AtomMap map) {
            if (dir.equals("=")) {
                map.setDirection(AtomMap.REVERSIBLE);
            }
            else if (map.xID.equals(x.id)) {
                if (dir.equals("=>")) map.setDirection(AtomMap.LEFTtoRIGHT);
                else if (dir.equals("<=")) map.setDirection(AtomMap.RIGHTtoLEFT);
            }
            else {
                if (dir.equals("<=")) map.setDirection(AtomMap.LEFTtoRIGHT);
                else if (dir.equals("=>")) map.setDirection(AtomMap.RIGHTtoLEFT);
            }
        }

        /* Entry point to make and register AtomMaps */
        private boolean register(String id) {
            // Only maps that include carbon, nitrogen or sulfur (atomic numbers 6, 7, 16) go to
            // mDB. The space-separated results of mDB.add are then recorded under the reaction
            // label, even when the list is empty.
            StringBuffer list = new StringBuffer();

            ListIterator<AtomMap> it = mapList.listIterator();
            while (it.hasNext()) {
                AtomMap map = it.next();
                if (map.doesMapInclude((short) 6) ||
                    map.doesMapInclude((short) 7) ||
                    map.doesMapInclude((short) 16)) {

                    mapNum++;
                    list.append(mDB.add(map));
                    list.append(" ");
                }
            }
            mDB.addReaction(id, list.toString());
            return true;
        }

    } /* end of Reaction */

    public EnzMaps() {}

    /**
     * Reads a mapping database and its symmetry table as writeMDB writes them; their maps are
     * then tried first when reactions are mapped.
     */
    public static void readMDB(InputStream in) {
        // Lazy setup creates mDB and sDB. setupMappingHints calls readMDB only after both stores
        // exist, so this call does not recurse.
        if (mDB == null) setupMappingHints();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // Both stores read from one reader, so the mapping table has to precede the symmetry
        // table, which is the order writeMDB writes them in.
        mDB.read(reader);
        sDB.read(reader);
    }


    /**
     * Keys sort by round first, highest first, then by x descending and y ascending. Example with
     * MAPSIZE 10: round 3 for (2, 5) gives -3000000 - 20 + 5 = -3000015, which comes before the
     * same pair at round 2, -2000015. Rounds stay apart while MAPSIZE * MAPSIZE stays below
     * 1000000.
     */
    private static void putFront(TreeMap<Integer, sPair> set,
                                 int x, int y, int MAPSIZE) {

        // Pairs whose round is 0 never matched and are not candidates.
        if (matchingRound[x * MAPSIZE + y] == 0) return;

        Integer val = new Integer(matchingRound[x * MAPSIZE + y] * -1000000 -
                                             x * MAPSIZE + y);
        set.put(val, new sPair(x, y));
    }

    /* Create a list of pairs of parallel matched atoms */

    private static LinkedList<sPair> makeMatchPairs(Reactant x, Reactant y) {

        // Each round refines both rank vectors. A visible x atom and a visible y atom with equal
        // rank points get round i + 1, or i + 2 when their degrees are equal. Later rounds
        // overwrite earlier ones, so a pair keeps the last round in which it still agreed;
        // agreeing through rounds 0 to 2 with equal degrees stores 4.
        int nX = x.cTable.numberOfNodes();
        int nY = y.cTable.numberOfNodes();

        /* initialize the matching hash */
        int MAPSIZE = Math.max(nX, nY);
        // Rebuilds the static table for this reactant pair, sized by the larger molecule so both
        // index ranges fit.
        matchingRound = new short[MAPSIZE * MAPSIZE];

        for (int i = 0; i < MAPSIZE*MAPSIZE; i++) {
            matchingRound[i] = 0;
        }

        /* Compute match edges and their depth */
        Point[] ptsX = null;
        Point[] ptsY = null;

        int remaining = Math.min(x.remainingAtoms(), y.remainingAtoms());
        // Number of refinement rounds: with 9 atoms left on the smaller side, 9 / 2 + 1 = 5
        // rounds, with i from 0 to 4.
        int iMax = remaining/2+1;
        for (int i = 0; i < iMax; i++) {
            // The first round computes the ranks, and later rounds pass the same Point arrays to
            // updateRank with the round number.
            if (ptsX == null) ptsX = x.computeRank(0, false, null);
            else x.updateRank(ptsX, i);
            if (ptsY == null) ptsY = y.computeRank(0, false, null);
            else y.updateRank(ptsY, i);

            for (int from_x = 0; from_x < nX; from_x++) {
                if (x.isHidden.get(from_x)) continue;
                // x atoms whose rank point has an x coordinate of 0 are skipped; y atoms are not
                // filtered this way.
                if (ptsX[from_x].x == 0) continue;

                for (int to_y = 0; to_y < nY; to_y++) {
                    if (y.isHidden.get(to_y)) continue;

                    if (ptsX[from_x].equals(ptsY[to_y])) {
                        /* combination of the same degree ranks one round higher */
                        matchingRound[from_x * MAPSIZE + to_y] =
                            (x.cTable.getDegree(from_x) ==
                                    y.cTable.getDegree(to_y))?
                            ((short) (i + 2)) : ((short) (i + 1));
                    }
                }
            }
        } /* end i */

        /* collect the pairs ordered by their round */
        TreeMap<Integer, sPair> set = new TreeMap<Integer, sPair>();
        // The TreeMap keys order the returned list by descending round, so findMap starts from the
        // best-matching pair.
        for (int from_x = 0; from_x < nX; from_x++) {
            for (int to_y = 0; to_y < nY; to_y++) {
                putFront(set, from_x, to_y, MAPSIZE);
            }
        }

        LinkedList<sPair> list = new LinkedList<sPair>();
        Iterator<Integer> it = set.keySet().iterator();
        while (it.hasNext()) {
            sPair pair = set.get(it.next());
            list.addLast(pair);
        }

        return list;
    }


    /**
     * Finds the largest common atom mapping between x and y. Candidates from makeMatchPairs seed a
     * tmpMap, from hint pairs when there are any, otherwise from the first free highest-round
     * pair. The search then keeps extending the largest map in a TreeSet of branches, prunes
     * covered ones, and finally explores one more branch. Returns null when no pair ever matched.
     */
    public AtomMap findMap(Reactant x, Reactant y) throws NoMapException {
        ConnectionTable ctx = x.cTable;
        ConnectionTable cty = y.cTable;

        // Missing hidden sets are created empty, so every atom is visible.
        if (x.isHidden == null) {
            x.isHidden = new BitSet(ctx.numberOfNodes());
        }
        if (y.isHidden == null) {
            y.isHidden = new BitSet(cty.numberOfNodes());
        }

        /* initialize the matching hash */
        int MAPSIZE = Math.max(ctx.numberOfNodes(), cty.numberOfNodes());
        tmpMap map = new tmpMap(x, y, MAPSIZE);

        /* Assign matchingRound and collect the candidate pairs. */
        LinkedList<sPair> list = makeMatchPairs(x, y);
        // No atom pair ever matched, so there is nothing to seed from.
        if (list.size() == 0) return null;


        /* add known pairs */
        if (pairDB != null) {
            // Hint pairs are fixed without propagation; only their adjacent candidates become
            // fronts.
            map.getPairsFromDB(x, y);
            Iterator<sPair> pit = map.mapped.iterator();
            while (pit.hasNext()) {
                sPair p = pit.next();
                TreeMap<Integer, sPair> fronts1 = map.setFronts(p, x, y);
                map.fronts.putAll(fronts1);
            }
        }


        /* store maps */
        TreeSet<tmpMap> set = new TreeSet<tmpMap>();
        set.add(map);

        // Without hint pairs, the first candidate whose atoms are both free seeds the search. The
        // list is non-empty here, so pLast is never null when choosePair runs.
        if (map.size() == 0) {
            boolean done = false;
            int lastDepth = -1;
            sPair pLast = null;
            while (list.size() > 0 && done == false) {
                pLast = list.removeFirst();
                if (map.xmap.get(pLast.x) || map.ymap.get(pLast.y)) continue;
                done = true;
                lastDepth = pLast.x;
            }

            map.choosePair(pLast, x, y);

            /* Retry */
            if (map.isComplete() == false) {
                // An incomplete first map is joined by alternatives seeded from the next
                // candidates until set holds three maps, so the result does not rest on one seed.
                while (list.size() > 0 && set.size() < 3) {
                    sPair p = list.removeFirst();
                    tmpMap map2 = new tmpMap(x, y, MAPSIZE);
                    map2.choosePair(p, x, y);
                    set.add(map2);
                }
            }
        }


        // Greedy loop: the current map branches on each of its fronts and leaves set. The largest
        // remaining map, set.last(), becomes current after the maps it covers are pruned. The loop
        // stops at a map with no fronts left.
        while (map.fronts.size() > 0) {
            map.extend(x, y, set);

            /* Remove the tmpMap from the coordinate set object */
            set.remove(map);

            map = set.last();
            deleteSubMatches(map, set);
        }

        // bestFit is the first dead end reached. It and the maps it covers leave set before one
        // more branch is tried.
        tmpMap bestFit = map;
        set.remove(bestFit);
        deleteSubMatches(bestFit, set);

        /* Expand one more branch */
        if (set.size() > 0) {
            // Explores the largest remaining branch the same way, without pruning in between, and
            // keeps it only when it fixes more pairs than bestFit.
            map = set.last();

            while (map.fronts.size() > 0) {
                map.extend(x, y, set);
                set.remove(map); // remove the tmpMap from the coordinate set object
                map = set.last();
            }

/* The element with which nothing can be extended has to be removed. */
            deleteSubMatches(map, set);
            set.remove(map);
            if (map.size() > bestFit.size()) {
                bestFit = map;
            }
        }

        /* set map object. */
        AtomMap bestOne = new AtomMap(x.id, y.id, MAPSIZE);
        // Each fixed pair is recorded with the atomic number of the x atom's symbol.
        Iterator<sPair> pit = bestFit.mapped.iterator();
        while (pit.hasNext()) {
            sPair p = pit.next();
            bestOne.addMap(p.x, p.y, MolMass.atomicNumber(x.molF.atomSymbol[p.x]));
        }
        return bestOne;
    }

    /**
     * True when every bit of y is also set in x, since (y | x) ^ x leaves only y's extra bits.
     * Example: x = 1100 and y = 0110 give 1110 ^ 1100 = 0010, so the result is false.
     */
    private static boolean containsAll(BitSet x, BitSet y) {
        BitSet and = (BitSet) y.clone();
        and.or(x);
        and.xor(x);

        return (and.cardinality() == 0);
    }

    /* The map here means the map which is already considered to be
       the best one. */

    private static void deleteSubMatches(tmpMap map, TreeSet<tmpMap> set) {
        // Removes from set every map m0 whose used atoms on both sides lie within map's, and whose
        // fronts are all among map's fixed pairs or all among map's fronts. A map with no fronts
        // passes either test, and map itself is removed when it is a member.
        Iterator<tmpMap> it = set.iterator();
        while (it.hasNext()) {
            tmpMap m0 = it.next();

            if (containsAll(map.xmap, m0.xmap) == false ||
                containsAll(map.ymap, m0.ymap) == false) continue;

            /* include fronts or mapped */
            Collection<sPair> fr = m0.fronts.values();
            if (map.mapped.containsAll(fr) ||
                map.fronts.values().containsAll(fr)) {
                it.remove();
            }
        }
    }

    /**
     * Maps the first visible carbon of x and its oxygens onto a carbon of y with at least two
     * oxygen neighbours. A y carbon whose first carbon neighbour carries an oxygen is returned at
     * once. Otherwise, when x has exactly two oxygens, the first qualifying y carbon is kept as a
     * fallback. Returns null when neither case is met.
     */
    private static AtomMap findMapForCO2(Reactant x, Reactant y) throws NoMapException {
        ConnectionTable ctx = x.cTable;

        /* Get a Carbon of carbon dioxide or carbon monoxide */
        int carbon = -1;
        for (int i = 0; i < ctx.numberOfNodes(); i++) {
            if (x.isHidden.get(i)) continue;
            if (!x.molF.atomSymbol[i].equals("C")) continue;
            carbon = i;
            break;
        }
        int[] x_oxygen = x.positionOfAdjAtoms(carbon, "O", true);

        ConnectionTable cty = y.cTable;
        int MAPSIZE = Math.max(ctx.numberOfNodes(), cty.numberOfNodes());

        /* optional map will be made if no carbonate found. */
        AtomMap optMap = new AtomMap(x.id, y.id, MAPSIZE);
        AtomMap bestFit = new AtomMap(x.id, y.id, MAPSIZE);
      /* Find a carbonate */

        for (int carbon_y = 0; carbon_y < cty.numberOfNodes(); carbon_y++) {
            if (y.isHidden.get(carbon_y)) continue;
            if (!y.molF.atomSymbol[carbon_y].equals("C")) continue;
            if (cty.getDegree(carbon_y) < 2) continue;

            int[] oxygenList_y = y.positionOfAdjAtoms(carbon_y, "O", true);
            if (oxygenList_y.length < 2) continue;
            int[] carbon_list = y.positionOfAdjAtoms(carbon_y, "C", true);

            /* carbon next to a carbon bearing oxygens */
            if (carbon_list.length > 0) {
               int carbon0 = carbon_list[0];
               /* With oxygens */
               if (y.numberOfAdjAtoms(carbon0, "O", false) >= 1) {
                   // Oxygens are paired by list position, x_oxygen[k] with oxygenList_y[k].
                   bestFit.addMap(carbon, carbon_y, 6);
                   // x's oxygens on its carbon, which may be fewer than two
                   for (int k = 0; k < x_oxygen.length; k++) bestFit.addMap(x_oxygen[k], oxygenList_y[k], 8);
                   return bestFit;
               }
            }
            if (x_oxygen.length == 2) {
               // Only the first qualifying carbon fills the fallback.
               if (optMap.size() == 0) {
                   optMap.addMap(carbon, carbon_y, 6);
                   optMap.addMap(x_oxygen[0], oxygenList_y[0], 8);
                   optMap.addMap(x_oxygen[1], oxygenList_y[1], 8);
               }
            }
        }

        if (optMap.size() != 0) return optMap;

        return null;
    }

    /**
     * Counts the oxygen neighbours of atom p that have degree 2, that is, oxygens bonded to p and
     * to one other atom.
     */
    private static int numberOfDegreeTwoOxygen(Reactant x, int p) {
        ConnectionTable ctx = x.cTable;

        int count = 0;
        int[] list = x.positionOfAdjAtoms(p, "O", true);
        for (int i = 0; i < list.length; i++) {
            if (ctx.getDegree(list[i]) == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Looks for a degree-2 oxygen of phos1 that has exactly two phosphorus neighbours and returns
     * the other phosphorus, or -1 when no such bridge exists.
     */
    private static int connectedToPyroPhosphate(Reactant x, int phos1) {
        ConnectionTable ctx = x.cTable;

        int[] list = x.positionOfAdjAtoms(phos1, "O", true);
        for (int i = 0; i < list.length; i++) {
            if (ctx.getDegree(list[i]) == 2) {
                int[] list2 = x.positionOfAdjAtoms(list[i], "P", true);
                if (list2.length==2) {
                    if (phos1 == list2[0]) return list2[1];
                    else return list2[0];
                }
            }
        }
        return -1;
    }

    /**
     * Maps the phosphate of x onto a phosphorus of y, pairing up to four oxygens per phosphorus by
     * list position. When x holds two phosphorus atoms that share an oxygen, that oxygen is moved
     * to position 0 in both lists. The same is done in y when a bridged partner is found, so the
     * bridge is mapped once, through the first phosphorus.
     */
    private static AtomMap findMapForPhosphate(Reactant x, Reactant y) throws NoMapException {
        ConnectionTable ctx = x.cTable;
        ConnectionTable cty = y.cTable;

        int phos_x1 = -1;
        int phos_x2 = -1;
        // Takes the first two visible phosphorus atoms by index; phos_x2 stays -1 when there is
        // only one.
        for (int i = 0; i < ctx.numberOfNodes(); i++) {
            if (x.isHidden.get(i)) continue;
            if (!x.molF.atomSymbol[i].equals("P")) continue;
            if (phos_x1 != -1) {
                phos_x2 = i;
                break;
            }
            phos_x1 = i;
        }

        int[] oxygenList_x1 = x.positionOfAdjAtoms(phos_x1, "O", true);

        int[] oxygenList_x2 = null;
        if (phos_x2 != -1) {
            oxygenList_x2 = x.positionOfAdjAtoms(phos_x2, "O", true);
        }

        if (oxygenList_x2 != null) {
            int dbl_xO = -1;
            // Only the first shared oxygen is used, since dbl_xO blocks further swaps. Example:
            // lists [5, 9, 12] and [14, 12, 15] become [12, 9, 5] and [12, 14, 15].
            for (int i = 0; i < oxygenList_x1.length; i++) {
                for (int j = 0; j < oxygenList_x2.length; j++) {
                    if (dbl_xO == -1 &&
                        oxygenList_x1[i] == oxygenList_x2[j]) {
                        dbl_xO = oxygenList_x1[i];
            // swap oxygenList_x1[0] and oxygenList_x1[i]
                        int swap = oxygenList_x1[0];
                        oxygenList_x1[0] = oxygenList_x1[i];
                        oxygenList_x1[i] = swap;
            // swap oxygenList_x2[0] and oxygenList_x2[j]
                        swap = oxygenList_x2[0];
                        oxygenList_x2[0] = oxygenList_x2[j];
                        oxygenList_x2[j] = swap;
                        break;
                    }
                }
            }
        }

        int phos_y1 = -1;
        int phos_y2 = -1;

        /* Search a phosphorus with one bridging oxygen, and its pyrophosphate partner if needed */
        if (phos_x2 == -1) {
            // For one phosphorus in x, the first visible y phosphorus with exactly one bridging
            // oxygen is chosen. If none has one, phos_y1 ends on the last visible phosphorus
            // scanned.
            for (int i = 0; i < cty.numberOfNodes(); i++) {
                if (y.isHidden.get(i)) continue;
                if (!y.molF.atomSymbol[i].equals("P")) continue;

                phos_y1 = i;
                if (numberOfDegreeTwoOxygen(y, i) == 1) break;
            }
        }
        else {
            // For two, the y phosphorus must also be bridged to a second phosphorus. If no such
            // pair exists, phos_y1 is the last phosphorus scanned and phos_y2 stays -1.
            for (int i = 0; i < cty.numberOfNodes(); i++) {
                if (y.isHidden.get(i)) continue;
                if (!y.molF.atomSymbol[i].equals("P")) continue;

                phos_y1 = i;
                if (numberOfDegreeTwoOxygen(y, i) != 1) continue;
                phos_y2 = connectedToPyroPhosphate(y, i);
                if (phos_y2 != -1) break;
            }
        }

        int[] oxygenList_y1 = y.positionOfAdjAtoms(phos_y1, "O", true);
        int[] oxygenList_y2 = null;
        int dbl_yO = -1;

        if (phos_y2 != -1) {
            oxygenList_y2 = y.positionOfAdjAtoms(phos_y2, "O", true);
            for (int i = 0; i < oxygenList_y1.length; i++) {
                for (int j = 0; j < oxygenList_y2.length; j++) {
                    if (dbl_yO == -1 &&
                        oxygenList_y1[i] == oxygenList_y2[j]) {
                        dbl_yO = oxygenList_y1[i];
            // swap oxygenList_y1[0] and oxygenList_y1[i]
                        int swap = oxygenList_y1[0];
                        oxygenList_y1[0] = oxygenList_y1[i];
                        oxygenList_y1[i] = swap;
            // swap oxygenList_y2[0] and oxygenList_y2[j]
                        swap = oxygenList_y2[0];
                        oxygenList_y2[0] = oxygenList_y2[j];
                        oxygenList_y2[j] = swap;
                        break;
                    }
                }
            }
        }

        int MAPSIZE = Math.max(ctx.numberOfNodes(), cty.numberOfNodes());
        AtomMap bestOne = new AtomMap(x.id, y.id, MAPSIZE);
        // Phosphorus is recorded with atomic number 15 and oxygens with 8. The first two oxygen
        // slots are always paired; the third and fourth only when both lists have them.
        bestOne.addMap(phos_x1, phos_y1, 15);
        bestOne.addMap(oxygenList_x1[0], oxygenList_y1[0], 8);
        bestOne.addMap(oxygenList_x1[1], oxygenList_y1[1], 8);
        if (oxygenList_x1.length >= 3 && oxygenList_y1.length >= 3) {
            bestOne.addMap(oxygenList_x1[2], oxygenList_y1[2], 8);
        }
        if (oxygenList_x1.length >= 4 && oxygenList_y1.length >= 4) {
            bestOne.addMap(oxygenList_x1[3], oxygenList_y1[3], 8);
        }

        // A partner without a pyrophosphate takes the first phosphate only.
        if (phos_x2 != -1 && phos_y2 != -1) {
            // When a shared oxygen was found, slot 0 of the second lists holds the bridge already
            // mapped through the first phosphorus, so pairing starts at slot 1.
            bestOne.addMap(phos_x2, phos_y2, 15);
            bestOne.addMap(oxygenList_x2[1], oxygenList_y2[1], 8);
            if (oxygenList_x2.length >= 3 && oxygenList_y2.length >= 3) {
                bestOne.addMap(oxygenList_x2[2], oxygenList_y2[2], 8);
            }
            if (oxygenList_x2.length >= 4 && oxygenList_y2.length >= 4) {
                bestOne.addMap(oxygenList_x2[3], oxygenList_y2[3], 8);
            }
        }

        return bestOne;
    }

    /* Maps oxygens of degree > 1 that are not in rings of up to 6 atoms
       onto themselves. */
    private static AtomMap findMapForFragmentPoints(Reactant x) {
        // Candidates are oxygens bonded to more than one atom. Those in any reduced cycle of at
        // most six atoms are cleared again, using cycles taken from a duplicate of the connection
        // table.
        int n_x = x.cTable.numberOfNodes();

        BitSet atpnts = new BitSet(n_x);
        for (int i = 0; i < n_x; i++) {
            if (!x.molF.atomSymbol[i].equals("O")) continue;
            if (x.cTable.getDegree(i) <= 1) continue;

            atpnts.set(i);
        }

        Iterator cit = x.cTable.dup().trimToReducedCycles().listIterator();
        while (cit.hasNext()) {
            Cycle cycle = (Cycle) cit.next();
            if (cycle.size() > 6) continue;

            Iterator ait = cycle.listIterator();
            while (ait.hasNext()) {
                // Cycle members are Short atom indices.
                atpnts.clear(((Short) ait.next()).shortValue());
            }
        }

        /* Fill in the AtomMap */
        AtomMap map = new AtomMap(x.id, x.id, n_x);
        // Each remaining oxygen maps to itself with atomic number 8, giving a map from x to x.
        for (int i = 0; i < n_x; i++) {
            if (atpnts.get(i)) {
                map.addMap(i, i, 8);
            }
        }
        return map;
    }

    private final static boolean DEBUG = false;

    /**
     * Maps one reaction: it loads the stores on first use, sets the static forceMap for this and
     * later calls, parses the formula, and lets the Reaction constructor do all the mapping.
     * Successful maps are registered under "rID: formula". The map list is returned in both cases,
     * so a failed reaction can still return partial maps.
     */
    public LinkedList<AtomMap> mapping(String rID, String formula,
                final Map<String, DataRepository.MolData> molData, boolean forceMap) {

        if (mDB == null) setupMappingHints();

        EnzMaps.forceMap = forceMap;

        LinkedList<Comparable> cList = MolNameUtils.parseFormula(formula, molData, true);
        Reaction reaction = new Reaction(cList);
        if (reaction.isFailed()) {
            System.out.println(rID +": mapping failed");
        }
        else {
            reaction.register(rID +": "+formula);
        }


        return reaction.mapList;
    }

    /**
     * Loads hint pairs from HINTfile, then replaces mDB and sDB with new stores filled from
     * PathDoc.mapFile. Each hint line holds two ids followed by x, y atom pairs, separated by
     * semicolons; "A;B;3;5;4;6" stores (3, 5) and (4, 6) under "A:B". Lines with fewer than four
     * fields are skipped, and a later line with the same ids replaces the earlier list.
     */
    public static void setupMappingHints() {
        try {
            pairDB = new HashMap<String, LinkedList<sPair>>();
            URL url = AbstractDoc.getURL(HINTfile);

            /* A loop to read the atom pair hints */
            BufferedReader reader =
                      new BufferedReader (
                          new InputStreamReader(url.openStream()));

            String str;
            while ((str = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(str, ";");
                if (st.countTokens() < 4) continue;

                String xID = st.nextToken().trim();
                String yID = st.nextToken().trim();

                LinkedList<sPair> plist = new LinkedList<sPair>();
                while (st.hasMoreTokens()) {
                    // An odd trailing number is reported and the rest of the line dropped; pairs
                    // read before it are kept.
                    if (st.countTokens() < 2) {
                        System.err.print("Error in " + HINTfile + ":line ");
                        System.err.println(xID +" "+ yID);
                        break;
                    }

                    // Indices are narrowed to short before the sPair is built.
                    short x = (short) Integer.parseInt(st.nextToken());
                    short y = (short) Integer.parseInt(st.nextToken());
                    plist.addLast(new sPair(x, y));
                }

                pairDB.put(makeLabel(xID, yID), plist);
            }

            System.out.println("Accessing "+HINTfile);
            reader.close();
        }
        catch (IOException ex) {
            // When the hint file cannot be read, pairDB keeps whatever was read, possibly nothing,
            // and setup continues.
            System.out.println("Not accessing "+HINTfile);
        }

        // Both stores are created before readMDB, so its lazy setup check sees them and does not
        // run again.
        mDB = new MappingDB();
        sDB = new SymmetryDB();
        // the mappings of the database are taken up again
        try {
            readMDB(AbstractDoc.getURL(PathDoc.mapFile).openStream());
        }
        catch (IOException ex) {
            System.out.println("Not accessing "+PathDoc.mapFile);
        }
    }

    /**
     * Compacts the mapping store, then writes it followed by the symmetry table, which is the
     * order readMDB reads. Setup has to have run first, because both stores are used.
     */
    public void writeMDB(OutputStream os) {
        mDB.compaction();
        mDB.write(os);
        sDB.write(os);
    }

}
