/*
 * Finds five- and six-membered rings in a 2D molecule drawing that look like sugar rings, names
 * each one and marks its atoms for colouring. findCores filters the cycles, lets
 * determineChainDirection reorder each candidate ring so its single ring oxygen sits last and the
 * walking direction is fixed, and stores a nine-slot core array per ring. getType reads the
 * drawing style from the coordinates, turns each ring carbon into a digit '1', '2' or '3',
 * collects substituent modifiers in a ModifierList and maps the digit string to a SugarType. The
 * cores and types vectors are filled together, index by index. setColor and rotate only read
 * cores, so findCores has to run before them.
 */
package draw2d.structure;

import draw2d.ChemicalGroups;
import draw2d.ConnectionTable;
import draw2d.Cycle;
import draw2d.Cycles;
import draw2d.MOLformat;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Vector;

public class Sugar extends Backbone {

    /**
     * When set, getType prints the tail, the head, each ring position and the final digit string
     * to standard output.
     */
    static boolean DEBUG = false;

    /**
     * Contains a sugar description
     */
    class SugarDescrip {
        /**
         * Result of the digit-string lookup in getType; NONE when no entry matched.
         */
        SugarType type;
        /**
         * Modifiers gathered by getType. Some are removed again when the type already covers them,
         * such as an AMINE that turns a GLUCOSE pattern into GLUCOSAMINE.
         */
        ModifierList mod;

        SugarDescrip(SugarType type, ModifierList mod) {
            this.type = type;
            this.mod = mod;
        }

        @Override
        public String toString() {
            // The modifier text comes first, directly followed by the enum constant name with no
            // separator.
            return mod.toString() + type;
        }
    }

    /**
     * Classifications getType can hand back, chosen through its digit-string table.
     */
    enum SugarType {

        /**
         * Returned when getType builds no digits or when the digit string matches no table entry.
         */
        NONE,
        HEXOSE,
        PENTOSE,
        ALLOSE,
        GULOSE,
        GLUCOSE,
        GALACTOSE,
        ALTROSE,
        IDOSE,
        MANNOSE,
        TALOSE,
        FRUCTOSE,
        PSICOSE,
        SORBOSE,
        TAGATOSE,
        RIBOSE,
        XYLOSE,
        ARABINOSE,
        LYXOSE,
        RIBULOSE,
        XYLULOSE,
        FUCOSE,
        RHAMNOSE,
        RHAMNULOSE,
        GLUCOSAMINE,
        GALACTOSAMINE,
        MANNOSAMINE,
        RHAMNOSAMINE,
        GLUCURONATE,
        GALACTURONATE,
        MANNURONATE,
    }
    /**
     * Each modifier goes into a ModifierList with a slot number. Ring substituents use ring_size -
     * ptr1, and DEOXY at a ring carbon uses one less. Slot 6 is used for the tail carbon, and
     * slots 10, 11 and 12 hold AMBIGUOUS, the anomer and D/L.
     */
    enum Modifier {

        D,
        L,
        ALPHA,
        BETA,
        FURANOSE,
        PYRANOSE,
        AMINE,
        ACETYLAMINE,
        ACYLAMINE,
        PHOSPHO,
        THIO,
        METHYLTHIO,
        DEOXY,
        OXO,
        URONATE,
        AMBIGUOUS,
    }
    
    /**
     * Layout that getType reads from the 2D coordinates. POLYGON rings take their digits from
     * stereo parity, CONFORM and HAWORTH rings from bond angles. NONE is only the starting value
     * before the ring-size branch picks a style.
     */
    enum DrawType {
        
        R6_CONFORM,
        R6_HAWORTH,
        R6_POLYGON,
        R5_CONFORM,
        R5_HAWORTH,
        R5_POLYGON,
        NONE
    }
    
    /**
     * Runs parallel to the inherited cores vector: entry i describes cores.get(i). Both are
     * replaced on every findCores call, and this one stays null until the first call.
     */
    Vector<SugarDescrip> types = null;

    /**
     * Returns null for rings that cannot be a sugar: any atom with an aromatic bond, a ring oxygen
     * count other than one, or O-specific degrees summing to less than size-1. For a six-ring with
     * one ring O, those degrees must sum to at least 5. Otherwise the Cycle passed in is reordered
     * in place through its rotate calls.
     */
    private int[] determineChainDirection(ConnectionTable table, MOLformat lformat, Cycle rcycle) {
        int o_cnt = 0, o_nbonds = 0;
        int k;
        int num_atoms = rcycle.size();
        for (k = 0; k < num_atoms; k++) {
            String as = table.getAtom(rcycle.get(k));
            if (table.hasAromaticBond(rcycle.get(k))) {
                return null;
            }
            if (as.equals("O")) {
                o_cnt++;
            }
            o_nbonds += table.getDegree(rcycle.get(k), "O");
        }
        if (o_cnt != 1 || o_nbonds < rcycle.size() - 1) {
            return null;
        }

        int o_pos;

        // rotate the ring oxygen to the last position
        for (o_pos = 0; o_pos < num_atoms; o_pos++) {
            // Stops once the last position holds O. Because the ring has exactly one O, at most
            // num_atoms rotations are needed.
            if (table.getAtom(rcycle.get(num_atoms - 1)).equals("O")) {
                break;
            }
            rcycle.rotate();
        }

        // Picks the walking direction. An O degree of 2 at position 0 flips the order with
        // rotateReverse and invert, while the same degree at position num_atoms-2 keeps it.
        // Failing both, a plain degree of 2 at num_atoms-2 flips it, and only after that does the
        // geometry below decide.
        if (table.getDegree(rcycle.get(0), "O") == 2) {
            rcycle.rotateReverse();
            rcycle.invert();
        } // else try: vector points from H to O 
        else if (table.getDegree(rcycle.get(num_atoms - 2), "O") == 2) {
            // ok, no correction
        } else if (table.getDegree(rcycle.get(num_atoms - 2)) == 2) {
            rcycle.rotateReverse();
            rcycle.invert();
        } else {
            // a1 and a2 are the directions from position 0 to the ring oxygen and to position 1,
            // taken as atan2(dx, dy). Their difference is wrapped into -PI..PI before the test.
            double a1 = Math.atan2(lformat.tx[rcycle.get(num_atoms - 1)] - lformat.tx[rcycle.get(0)], lformat.ty[rcycle.get(num_atoms - 1)] - lformat.ty[rcycle.get(0)]);
            double a2 = Math.atan2(lformat.tx[rcycle.get(1)] - lformat.tx[rcycle.get(0)], lformat.ty[rcycle.get(1)] - lformat.ty[rcycle.get(0)]);
            double ad = a1 - a2;
            if (ad < -Math.PI) {
                ad += 2 * Math.PI;
            }

            if (ad > Math.PI) {
                ad -= 2 * Math.PI;
            }

            // Flips when the two bonds from position 0 are less than 60 degrees apart. For
            // example, directions of 0.3 and 1.1 radians differ by 0.8, which is below PI/3 (about
            // 1.047), so the order is flipped.
            if (Math.abs(ad) < Math.PI / 3) {
                rcycle.rotateReverse();
                rcycle.invert();
            }
        }

        // tail is a carbon branching off position 0 and head is one branching off position
        // num_atoms-2; -1 means none was found. If several carbons hang off the same atom, the
        // last pair listed wins.
        int head = -1, tail = -1;
        // getBranches returns a flat array of (ring atom, branch atom) pairs, so pair k sits at
        // indices 2k and 2k+1.
        int[] adjs = table.getBranches(rcycle, "C");
        for (k = 0; k < adjs.length / 2; k++) {
            if (adjs[k * 2] == rcycle.get(0)) {
                tail = adjs[k * 2 + 1];
            } else if (adjs[k * 2] == rcycle.get(num_atoms - 2)) {
                head = adjs[k * 2 + 1];
            }
        }


        // ring atoms at 0..6, tail at 7, head at 8
        int[] core = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        // For a five-ring, slots 5 and 6 stay -1; getType relies on core[5] == -1 to detect ring
        // size 5.
        for (k = 0; k < num_atoms; k++) {
            core[k] = rcycle.get(k);
        }
        if (tail != -1) {
            core[7] = tail;
        }
        if (head != -1) {
            core[8] = head;
        }

        return core;
    }

    /**
     * find all sugar cores
     * @param lformat 
     * @param cycles
     * @param table
     * @return vector of cores
     */
    @Override
    public Vector<int[]> findCores(MOLformat lformat, Cycles cycles, ConnectionTable table) {
        // Both result vectors are rebuilt from scratch, so results from an earlier call are
        // dropped.
        cores = new Vector<int[]>();
        types = new Vector<SugarDescrip>();

        // A separate table is built from lformat, so the aromatic bond flags set below go into
        // mtable and not into the table passed in.
        ConnectionTable mtable = new ConnectionTable(lformat, false);

        // set all pure aromatic cycles to aromatic
        for (int k = 0; k < cycles.size(); k++) {
            Cycle c = cycles.get(k);
            // Rings that mtable judges aromatic get aromatic bonds. determineChainDirection then
            // rejects any ring containing one of their atoms through its hasAromaticBond check.
            if (mtable.isAromaticRing(c, lformat)) {
                mtable.assignBondsAsAromatic(c);
            }
        }

        for (int c = 0; c < cycles.size(); c++) {
            Cycle cycle = cycles.get(c);
            boolean hasDegN = false;
            for (int k = 0; k < cycle.size(); k++) {
                // The degree here comes from the passed table, not mtable. A single ring atom with
                // three or more neighbours excludes the whole cycle.
                if (table.getDegree(cycle.get(k).intValue()) >=3) {
                    hasDegN = true;
                    break;
                }
            }

            if (!hasDegN) {
                int[] core = null;
                // 5- and 6-ring
                if (cycle.size()==6 || cycle.size()==5) {
                   // Only five- and six-membered rings are tried; for other sizes core stays null
                   // and the cycle is skipped.
                   core = determineChainDirection(mtable, lformat, cycle);
                }

                if (core != null) {
                    ModifierList mod = new ModifierList();
                    // getType fills the new ModifierList as a side effect while returning the
                    // type, so each core needs a fresh list.
                    SugarType st = getType(core, mtable, lformat, mod);
                    SugarDescrip sd = new SugarDescrip(st, mod);
                    types.add(sd);
                    
                    // types and cores are added in the same step, which keeps their indices
                    // aligned.
                    cores.add(core);
                }
            }
        }


        return cores;
    }

    /*
    Wir baseln alles auf 6/5 Ringen auf 
    */

    public static SugarType getType(int[] core, ConnectionTable table, MOLformat lformat, ModifierList mod) {
        // Reads a core from determineChainDirection: ring atoms from slot 0 on with the ring
        // oxygen last, the tail carbon in slot 7 and the head carbon in slot 8. It builds one
        // digit per ring carbon, adds modifiers to mod and maps the digits to a type. lformat
        // coordinates, hydrogen counts and stereo parities are all indexed by atom.
        int tail = core[7];
        int head = core[8];
        if (DEBUG) {
            System.out.println("tail " + tail);
            System.out.println("head " + head);
        }
        // A five-ring core has -1 in slot 5, so that slot alone decides the ring size.
        int ring_size = 6;
        if (core[5] == -1) {
            ring_size = 5;
        }

        int cptr1 = -1;
        int cptr2 = -1;
        DrawType ptype = DrawType.NONE;

        // In a five-ring, slot 4 is the ring oxygen. If its distances to slots 1 and 2 agree to
        // one decimal, the ring is drawn symmetric, and the distance from slot 0 to slot 3 then
        // tells a regular pentagon from a Haworth shape.
        if (ring_size == 5) {
            double d1 = Point2D.distance(lformat.tx[core[4]], lformat.ty[core[4]], lformat.tx[core[1]], lformat.ty[core[1]]);
            double d2 = Point2D.distance(lformat.tx[core[4]], lformat.ty[core[4]], lformat.tx[core[2]], lformat.ty[core[2]]);
            // Distances are compared after scaling by ten and rounding. So 1.04 and 1.01 both
            // become 10 and count as equal, while 1.04 and 1.06 become 10 and 11 and do not.
            if (Math.round(d1 * 10) == Math.round(d2 * 10)) {
                double di1 = Point2D.distance(lformat.tx[core[0]], lformat.ty[core[0]], lformat.tx[core[3]], lformat.ty[core[3]]);
                if (Math.round(di1 * 10) == Math.round(d1 * 10)) {
                    ptype = DrawType.R5_POLYGON;
                } else {
                    ptype = DrawType.R5_HAWORTH;
                }
            } else {
                // Uneven distances mean a conformation drawing. cptr1 and cptr2 name the oxygen
                // and the nearer of slots 1 and 2, the ring atoms whose neighbours get the freep
                // test below.
                ptype = DrawType.R5_CONFORM;
                cptr1 = 4;
                if (d1 < d2) {
                    cptr2 = 1;
                } else {
                    cptr2 = 2;
                }
            }
        } else if (ring_size == 6) {
            // p is the midpoint of slots 0 and 3, which is the ring centre for a regular hexagon.
            Point2D.Double p = new Point2D.Double((lformat.tx[core[0]] + lformat.tx[core[3]]) / (float) 2.0, (lformat.ty[core[0]] + lformat.ty[core[3]]) / (float) 2.0);

            int k;
            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            // Only slots 0, 1 and 2 are measured. In a regular hexagon of side 1, all three lie
            // 1.0 from p, so the ring counts as a polygon.
            for (k = 0; k < 3; k++) {
                double d = Point2D.distance(lformat.tx[core[k]], lformat.ty[core[k]], p.x, p.y);
                if (min > d) {
                    min = d;
                }
                if (max < d) {
                    max = d;
                }
            }
            // Distances 0.6, 0.9 and 1.0 round to 6 and 10, which are unequal, and 1.0 < 1.8, so
            // the ring is a Haworth drawing. A minimum of 0.3 with a maximum of 1.0 gives 1.0 >
            // 0.9 and a conformation drawing.
            if (Math.round(max * 10) == Math.round(min * 10)) {
                ptype = DrawType.R6_POLYGON;
            } else if (max < 3 * min) {
                ptype = DrawType.R6_HAWORTH;
            } else {
                ptype = DrawType.R6_CONFORM;

                // The shorter of the diagonals 0-3 and 2-5 picks which pair of opposite ring atoms
                // becomes cptr1 and cptr2.
                double di1 = Point2D.distance(lformat.tx[core[0]], lformat.ty[core[0]], lformat.tx[core[3]], lformat.ty[core[3]]);
                double di2 = Point2D.distance(lformat.tx[core[2]], lformat.ty[core[2]], lformat.tx[core[5]], lformat.ty[core[5]]);
                if (di1 < di2) {
                    cptr1 = 0;
                    cptr2 = 3;
                } else {
                    cptr1 = 2;
                    cptr2 = 5;
                }
            }
        }

        // Set to 1 when a conformation angle lies within 0.2 of its threshold. It only adds the
        // AMBIGUOUS modifier and never changes a digit.
        int ambiguous = 0;
        // Holds one character per ring carbon from position 0 to ring_size-2. '1' and '2' are the
        // two faces, and '3' is a polygon atom with parity 3; deoxy positions past 0 add '2'.
        StringBuffer sb = new StringBuffer();

        // The digit at this position is inverted in the conformation case: position 2 for six-ring
        // conformations, position 1 for five-ring ones.
        int ptr2pos = (ptype == DrawType.R6_CONFORM) ? 2 : 1;
        // The loop stops before ring_size-1, so the ring oxygen never gets a digit.
        for (int ptr1 = 0; ptr1 < ring_size - 1; ptr1++) {
            int p0 = core[ptr1];

            if (DEBUG) {
                System.out.println("pos[" + ptr1 + "]= " + p0);
            }
            int pc = -1; // 2nd position for substitutent

            int adjs[] = table.getAdjs(p0);
            // Two neighbours means only the ring bonds. At position 0 nothing is added, which
            // shortens the string; elsewhere DEOXY and '2' are added. In a six-ring, ptr1 = 2 puts
            // DEOXY in slot 3.
            if (adjs.length == 2) {
                if (ptr1 != 0) {
                    mod.add(Modifier.DEOXY, ring_size - ptr1 - 1);
                    sb.append("2");
                }
                continue;
            }


            // ring neighbours before and after the current position
            int dpos = -1;
            int hpos = -1;
            // Each neighbour becomes dpos (the ring neighbour before, or the ring oxygen at
            // position 0), hpos (the ring neighbour after, or the ring oxygen at ring_size-2) or a
            // substituent. pc ends as the first substituent unless a later carbon replaces it.
            for (int k = 0; k < adjs.length; k++) {
                int ck = adjs[k];
                if (ptr1 == 0 && ck == core[ring_size - 1]) {
                    dpos = k; // 1st substiuent must be last aj of ring
                } else if (ptr1 == ring_size - 2 && ck == core[ring_size - 1]) {
                    hpos = k; // 1st substiuent must be last aj of ring
                } else if (ptr1 != ring_size - 1 && ck == core[(ptr1 + 1) % ring_size]) {
                    hpos = k;
                } else if (ptr1 != 0 && ck == core[ptr1 - 1]) {
                    dpos = k;
                } else {
                    // proposes: a substituent (C) 
                    String ac = table.getAtom(ck);
                    if (pc == -1) {
                        pc = k;
                    } else if (ac.equals("C")) {
                        pc = k;
                    }
                    if (ac.equals("O")) {
                        // An O on a ring atom with three neighbours and a zero hydrogen4 count is
                        // marked OXO at slot ring_size - ptr1, for example slot 4 for ptr1 = 2 in
                        // a six-ring.
                        if (adjs.length == 3 && lformat.hydrogen4[p0] == 0) {
                            // cyclic ethers could be problematic (x1<x2<x3>x4->x5->x1)
                            mod.add(Modifier.OXO, ring_size - ptr1);
                        }
                    } else if (ac.equals("N")) {
                        // A bare N (degree 1) is AMINE; otherwise ChemicalGroups decides, trying
                        // acetyl before acyl. An N matching neither adds no modifier.
                        if (table.getDegree(ck) == 1) {
                            mod.add(Modifier.AMINE, ring_size - ptr1);
                        } else if (ChemicalGroups.isNAcetylGroup(table, ck) != null) {
                            mod.add(Modifier.ACETYLAMINE, ring_size - ptr1);
                        } else if (ChemicalGroups.isNAcylGroup(table, ck) != null) {
                            mod.add(Modifier.ACYLAMINE, ring_size - ptr1);
                        }
                    } else if (ac.equals("S")) {
                        // S follows the same pattern: degree 1 gives THIO, a methylthio match
                        // gives METHYLTHIO, and anything else adds nothing.
                        if (table.getDegree(ck) == 1) {
                            mod.add(Modifier.THIO, ring_size - ptr1);
                        } else if (ChemicalGroups.isMethylThioGroup(table, ck) != null) {
                            mod.add(Modifier.METHYLTHIO, ring_size - ptr1);
                        }
                    }
                }
            }

            // Each case appends one digit, except the conformation case, which appends none at
            // position 0 when no substituent was found.
            switch (ptype) {
                case R5_CONFORM:
                case R6_CONFORM:
                    // compute the angles
                    double[] angles = new double[adjs.length];
                    int freep = -1;
                    int otherp = -1;
                    // freep is set when this atom bonds to one of the two cptr ring atoms; otherp
                    // ends as the last neighbour that is neither.
                    for (int k = 0; k < adjs.length; k++) {
                        if (adjs[k] == core[cptr1] || adjs[k] == core[cptr2]) {
                            freep = k;
                        } else {
                            otherp = k;
                        }

                        int p1 = p0;
                        int p2 = adjs[k];
                        // Bond directions use atan2(dx, dy), measured from the y axis, the same
                        // convention as in determineChainDirection.
                        angles[k] = Math.atan2(lformat.tx[p2] - lformat.tx[p1], lformat.ty[p2] - lformat.ty[p1]);
                    }

                    if (ptr1 == 0) {
                        // tail: we cant compute the status so easy
                        if (pc == -1) {
                            break;
                        }
                    }

                    int pnum;
                    // Next to a cptr atom, the angle v between the other neighbour and the
                    // substituent is wrapped into -PI..PI, and dv = 3|v| - 2PI is zero at 120
                    // degrees. A v of 150 degrees gives dv of +90 degrees and digit 2; 100 degrees
                    // gives -60 degrees and digit 1. An |dv| under 0.2 radians also sets
                    // ambiguous.
                    if (freep != -1) {
                        double v = (angles[otherp] - angles[pc]);
                        if (v > Math.PI) {
                            v -= 2 * Math.PI;
                        }
                        if (v < -Math.PI) {
                            v += 2 * Math.PI;
                        }
                        double dv = 3 * Math.abs(v) - 2 * Math.PI;
                        if (Math.abs(dv) < 0.2) {
                            ambiguous = 1;
                        }
                        pnum = (dv > 0) ? 2 : 1;  // up
                    } else {
                        // Otherwise the substituent and the next ring bond are both measured from
                        // the previous ring bond: opposite signs give 2, the same sign gives 1.
                        double[] vs = {angles[dpos] - angles[pc], angles[dpos] - angles[hpos]};
                        for (int q = 0; q < vs.length; q++) {
                            if (vs[q] > Math.PI) {
                                vs[q] -= 2 * Math.PI;
                            } else if (vs[q] < -Math.PI) {
                                vs[q] += 2 * Math.PI;
                            }
                        }
                        // up/down of dd
                        pnum = (vs[0] * vs[1]) < 0 ? 2 : 1; // up
                    }

                    // At ptr2pos the digit is swapped, 1 for 2 and 2 for 1.
                    if (ptr1 == ptr2pos) {
                        // mark 2nd subtrate pos (inverse position)
                        pnum = pnum == 1 ? 2 : 1;
                    }

                    sb.append(pnum);
                    break;

                case R6_POLYGON:
                case R5_POLYGON:
                    // Parity 3 gives '3' at once, with no order or position correction.
                    if (lformat.stereoParity3[p0] == 3) {
                        sb.append("3");
                        break;
                    }

                    // Parity 1 starts as down, any other value as up; the neighbour order in adjs
                    // then decides whether to flip.
                    boolean isDown = lformat.stereoParity3[p0] == 1;

                    // If pc sits midway between dpos and hpos in adjs, as with indices 0, 1, 2,
                    // the value flips only when dpos comes after hpos. In every other arrangement
                    // it flips when dpos comes first.
                    if (2 * pc == (dpos + hpos)) {
                        if (dpos > hpos) {
                            isDown = !isDown; // we assume dpos < hpos
                        }
                    } else {
                        if (dpos < hpos) {
                            isDown = !isDown; // we assume dpos < hpos
                        }
                    }
                    // furanose-renumbering
                    if (ptr1 == 0) {
                        // Position 0 always gets one more inversion on top of the parity and order
                        // checks.
                        isDown = !isDown;
                    }

                    // Down gives '1', up gives '2'.
                    sb.append(isDown ? "1" : "2");
                    break;


                case R6_HAWORTH:
                case R5_HAWORTH:
                    angles = new double[adjs.length];

                    for (int k = 0; k < adjs.length; k++) {
                        int p1 = p0;
                        int p2 = adjs[k];
                        angles[k] = Math.atan2(lformat.tx[p2] - lformat.tx[p1], lformat.ty[p2] - lformat.ty[p1]);
                    }


                    // As in the conformation fallback, opposite signs of the substituent and
                    // next-ring-bond angles, measured from the previous ring bond, set jupd.
                    double[] vs = {angles[dpos] - angles[pc], angles[dpos] - angles[hpos]};
                    for (int q = 0; q < vs.length; q++) {
                        if (vs[q] > Math.PI) {
                            vs[q] -= 2 * Math.PI;
                        } else if (vs[q] < -Math.PI) {
                            vs[q] += 2 * Math.PI;
                        }
                    }

                    // up/down of dd
                    boolean jupd = (vs[0] * vs[1]) < 0 ? true : false;
                    // An x smaller than that of the previous ring neighbour also flips jupd; for
                    // example, x 1.0 against a neighbour at 2.0 flips it.
                    if (lformat.tx[p0] < lformat.tx[adjs[dpos]]) { // right/left (inverse)
                        jupd = !jupd;
                    }
                    // furanose-renumbering
                    if (sb.length() == 0) { // furanose at fst position
                        // This tests sb.length() rather than ptr1, so the flip hits the first
                        // digit written, which is position 1 when position 0 added none.
                        jupd = !jupd;
                    }

                    int dd = jupd ? 1 : 2; // top 

                    sb.append(dd);
                    break;
            }
        }

        // The ambiguity flag is kept in slot 10, apart from the ring slots.
        if (ambiguous != 0) {
            mod.add(Modifier.AMBIGUOUS, 10);
        }

        String org = sb.toString();

        // An empty string ends classification with NONE before any anomer, D/L or tail modifier is
        // added.
        if (org.length() == 0) {
            return SugarType.NONE;
        }

        // The last character comes from position ring_size-2, next to the ring oxygen: '1' gives
        // ALPHA, '2' BETA, '3' neither; an L ring, read before the swap below, gives the reverse.
        // Slots 10, 11 and 12 keep these modifiers apart from ring positions.
        switch (org.charAt(org.length() - 1)) {
            // A final '3' adds neither ALPHA nor BETA, since only '1' and '2' have cases.
            case '1':
                mod.add(org.startsWith("1") ? Modifier.ALPHA : Modifier.BETA, 11);
                break;

            case '2':
                mod.add(org.startsWith("1") ? Modifier.BETA : Modifier.ALPHA, 11);
                break;

        }

        // D or L is decided by the first character alone. For L, 1 and 2 are swapped so the table
        // below is read in D form, e.g. "21123" becomes "12213".
        if (org.startsWith("1")) {
            mod.add(Modifier.D, 12);
        } else {
            mod.add(Modifier.L, 12);
            // swap up/down positions
            StringBuffer nb = new StringBuffer();
            for (int k = 0; k < org.length(); k++) {
                switch (org.charAt(k)) {
                    case '1':
                        nb.append('2');
                        break;

                    case '2':
                        nb.append('1');
                        break;

                    default:
                        nb.append(org.charAt(k));
                }
            }
            org = nb.toString();
        }

        // Five-ring cores with a head carbon get a trailing '_', which sends them to the table
        // entries ending in '_' instead of the plain four-digit ones.
        if (ring_size != 6) {
            if (head != -1) {
                org += "_"; // bridging sugar
            }
        }
        // Counts the tail carbon's O neighbours other than the ring oxygen. None adds DEOXY at
        // slot 6, two add URONATE at slot 6, and one, three or more add nothing.
        if (tail != -1) {
            int adj[] = table.getAdjs(tail);
            int num = 0;
            for (int k = 0; k < adj.length; k++) {
                if (table.getAtom(adj[k]).equals("O") && adj[k] != core[ring_size - 1]) {
                    num++;
                }
            }
            switch (num) {
                case  0:
                    mod.add(Modifier.DEOXY, 6);// inserts at 6th position
                    break;
                case 2:
                    mod.add(Modifier.URONATE, 6);
                    break;
            }
        }

        if (DEBUG) {
            System.out.println("'" + org + "'");
        }

        // Six-ring entries have five characters, and the last one, from the ALPHA/BETA position,
        // may be 1, 2 or 3, so each name accepts three strings. All strings here are in D form
        // after the swap above.
        if (org.equals("11112") || org.equals("11111") || org.equals("11113")) {
            return SugarType.ALLOSE;
        } else if (org.equals("11212") || org.equals("11211") || org.equals("11213")) {
            // Slot 2 is where ring_size - ptr1 puts a substituent at ptr1 = 4 in a six-ring, the
            // carbon next to the ring oxygen. An AMINE there wins over URONATE. The matched
            // modifier is removed from mod, so SugarDescrip.toString does not print it next to the
            // type name.
            int npos = mod.indexOf(Modifier.AMINE, 2);
            int upos = mod.indexOf(Modifier.URONATE, 6);
            if (npos >= 0) {
                mod.remove(npos);
                return SugarType.GLUCOSAMINE;
            }
            if (upos >= 0) {
                mod.remove(upos);
                return SugarType.GLUCURONATE;
            }
            return SugarType.GLUCOSE;
        } else if (org.equals("12112") || org.equals("12111") || org.equals("12113")) {
            return SugarType.GULOSE;
        } else if (org.equals("12212") || org.equals("12211") || org.equals("12213")) {
            // Checks run in order: DEOXY at 6, then AMINE at 2, then URONATE at 6, and the first
            // match decides. So a 6-deoxy ring with a 2-amine is returned as FUCOSE and keeps its
            // AMINE modifier.
            int pos = mod.indexOf(Modifier.DEOXY, 6);
            if (pos >= 0) {
                mod.remove(pos);
                return SugarType.FUCOSE;
            }
            int npos = mod.indexOf(Modifier.AMINE, 2);
            if (npos >= 0) {
                mod.remove(npos);
                return SugarType.GALACTOSAMINE;
            }
            int upos = mod.indexOf(Modifier.URONATE, 6);
            if (upos >= 0) {
                mod.remove(upos);
                return SugarType.GALACTURONATE;
            }
            return SugarType.GALACTOSE;
        } else if (org.equals("11122") || org.equals("11121") || org.equals("11123")) {
            return SugarType.ALTROSE;
        } else if (org.equals("12122") || org.equals("12121") || org.equals("12123")) {
            return SugarType.IDOSE;
        } else if (org.equals("11222") || org.equals("11221") || org.equals("11223")) {
            // DEOXY at 6 together with AMINE at 2 gives RHAMNOSAMINE and removes both; either one
            // alone gives RHAMNOSE or MANNOSAMINE.
            int pos = mod.indexOf(Modifier.DEOXY, 6);
            int npos = mod.indexOf(Modifier.AMINE, 2);
            if (pos >= 0 && npos >= 0) {
                mod.remove(pos);
                mod.remove(npos);
                return SugarType.RHAMNOSAMINE;
            }
            if (pos >= 0) {
                mod.remove(pos);
                return SugarType.RHAMNOSE;
            }
            if (npos >= 0) {
                mod.remove(npos);
                return SugarType.MANNOSAMINE;
            }
            int upos = mod.indexOf(Modifier.URONATE, 6);
            if (upos >= 0) {
                mod.remove(upos);
                return SugarType.MANNURONATE;
            }
            return SugarType.MANNOSE;
        } else if (org.equals("12222") || org.equals("12221") || org.equals("12223")) {
            return SugarType.TALOSE;
        } else if (org.equals("1111_") || org.equals("1112_") || org.equals("1113_")) {
            // Five-ring entries with a head carbon end in '_'; the three strings per name differ
            // only in the digit just before it.
            return SugarType.PSICOSE;
        } else if (org.equals("1121_") || org.equals("1122_") || org.equals("1123_")) {
            int pos = mod.indexOf(Modifier.DEOXY, 6);
            if (pos >= 0) {
                mod.remove(pos);
                return SugarType.RHAMNULOSE;
            }
            return SugarType.FRUCTOSE;
        } else if (org.equals("1211_") || org.equals("1212_") || org.equals("1213_")) {
            return SugarType.SORBOSE;
        } else if (org.equals("1221_") || org.equals("1222_") || org.equals("1223_")) {
            return SugarType.TAGATOSE;
        } else if (org.equals("1112") || org.equals("1111") || org.equals("1113")) {
            // Five-ring entries without a head carbon have four digits and no '_'.
            return SugarType.RIBOSE;
        } else if (org.equals("1211") || org.equals("1212") || org.equals("1213")) {
            return SugarType.XYLOSE;
        } else if (org.equals("1121") || org.equals("1122") || org.equals("1123")) {
            return SugarType.ARABINOSE;
        } else if (org.equals("1221") || org.equals("1222") || org.equals("1223")) {
            return SugarType.LYXOSE;
        } else if (org.equals("111_") || org.equals("112_") || org.equals("113_")) {
            // Three digits plus '_' come from a five-ring with a head carbon where position 0
            // added no digit.
            return SugarType.RIBULOSE;
        } else if (org.equals("122_") || org.equals("121_") || org.equals("123_")) {
            return SugarType.XYLULOSE;
        } else if (org.equals("3333") || org.equals("    ")) {
            // "3333" is a five-ring polygon drawing where every carbon has parity 3 and no head
            // carbon is attached.
            return SugarType.PENTOSE;
        }



        // A string matching no entry gives NONE, while the modifiers added so far stay in mod.
        return SugarType.NONE;

    }



    /**
     * Set Sugar Colors 
     */
    @Override
    public void setColor(Color[] color, ConnectionTable table) {
        // Colours every stored core, in the order findCores added them.
        for (int i = 0; i < cores.size(); i++) {
            int[] core = cores.get(i);
            // backbone + O-atoms


            for (int k = 0; k < core.length; k++) {
                // Unused slots hold -1 and are skipped. For each ring, tail or head atom, its O
                // neighbours are coloured too, so the ring oxygen and exocyclic oxygens also take
                // SugarColor.
                if (core[k] != -1) {
                    color[core[k]] = SugarColor;

                    // add now the oxygens
                    int adjs[] = table.getAdjs(core[k]);
                    for (int m = 0; m < adjs.length; m++) {
                        if (table.getAtom(adjs[m]).equals("O")) {
                            color[adjs[m]] = SugarColor;
                        }
                    }
                }


            }
        }

    }

    /**
     * Uses only the first core: the atoms at ring positions 2, 1 and 4 are handed to
     * rotateSouthNorthEastDirection and its result is returned. An empty cores vector gives false
     * without touching lformat.
     */
    @Override
    public boolean rotate(MOLformat lformat) {
        if (cores.size() == 0) {
            return false;
        }

        // only calculate a single one
        int[] core = cores.get(0);
        // Slot 4 is filled in every five- or six-ring core findCores builds; in a five-ring it is
        // the ring oxygen.
        if (core[4] != -1) {
            return rotateSouthNorthEastDirection(lformat, core[2], core[1], core[4]);
        }

        return false;
    }
}
