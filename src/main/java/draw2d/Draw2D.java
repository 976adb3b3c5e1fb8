package draw2d;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.JOptionPane;

/**
 * Lays out 2D coordinates for a molecule one fragment at a time, with rings placed before chains,
 * and then marks its stereo carbons with wedge and hash bonds.
 */
public class Draw2D {

    /**
     * These are the values written into the bond stereo field: 1 for up, 6 for down and 4 for
     * either.
     */
    static final int EDGE_UP = 1;
    static final int EDGE_DOWN = 6;
    static final int EDGE_EITHER = 4; /* Either up or down */

    /**
     * The angles are in radians: a30 is pi/6 (30 degrees), a60 is pi/3, a90 is pi/2 and a36 is
     * pi/5 (36 degrees).
     */
    static final double a30 = 0.5235987755982988;
    static final double a60 = 1.0471975511965976;
    static final double a90 = 1.5707963267948966;
    static final double a36 = 0.6283185307179586;
    static final double BONDLEN = 1.0;

    /**
     * This is the iteration count passed to every computeTopologicalRank call, so the full and
     * reduced tables are ranked the same way.
     */
    private static final int
            RANK_ITERATION = 9 /* A value for ranking the nodes. */
            ;

    /**
     * Coordinates must be computed first, because the wedge choice reads tx/ty to decide the
     * orientation.
     */
    public static final void drawAutomatically(Reactant r) {
        computeCoordinates(r.molF);
        assignEdgeChirality(r);
    }

    /**
     * Returns the molecule of the file with new coordinates. Any exception is printed and not
     * rethrown, and the result is then null.
     */
    public static final MOLformat drawAutomaticallyFromFile(String file) {
        MOLformat molF;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            molF = new MOLformat();
            molF.read(in);
            computeCoordinates(molF);
            return molF;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the bond stereo flags (except "either" bonds at atoms of parity 3) and assigns wedge/hash bonds to the
     * stereo carbons according to their parity and the 2D layout.
     */
    public static final void assignEdgeChirality(Reactant r) {
        MOLformat molF = r.molF;
        ConnectionTable t = new ConnectionTable(molF, false);
        // ranks is indexed by atom, and the neighbour with the smaller x value is the one chosen
        // for the wedge below.
        Point[] ranks = r.computeRank(3, true, null);
        // The bond block stores atoms 1-based, hence the -1. Stereo 3 or 4 survives only when the
        // bond's first atom has parity 3, and every other bond is cleared, so the bonds set below
        // are the only wedges left.
        for (int i = 0; i < molF.numberOfEdges; i++)
            if (!(((molF.bondBlock[i][3] == 4) || (molF.bondBlock[i][3] == 3))
                    && molF.stereoParity3[molF.bondBlock[i][0] - 1] == 3))
                molF.bondBlock[i][3] = 0;
        // Only carbon atoms with a non-zero parity get wedges.
        for (int i = 0; i < molF.numberOfNodes; i++)
            if ((molF.stereoParity3[i] != 0) && molF.atomSymbol[i].equals("C")) {
                Point2D.Double main = new Point2D.Double(molF.tx[i], molF.ty[i]);
                int diff_n = t.getDegree(i);
                int[] a_info = t.getAdjs(i);
                Point2D.Double[] diff = new Point2D.Double[diff_n];
                for (int j = 0; j < diff_n; j++) {
                    int diff_v = a_info[j];
                    diff[j] = new Point2D.Double(molF.tx[diff_v], molF.ty[diff_v]);
                }
                // Only the first three neighbours decide the orientation, in adjacency order.
                boolean clockwise = isClockwise(main, diff);
                if (diff_n == 4) {
                    // The lowest-ranked atom is searched among neighbours 0 to 2 only. Neighbour 3
                    // always receives the bond opposite to it.
                    int max1 = 0;
                    for (int j = 1; j < 3; j++)
                        if (ranks[a_info[j]].x < ranks[a_info[max1]].x)
                            max1 = j;
                    int max2 = (max1 == 0) ? 1 : 0;
                    for (int j = 0; j < 4; j++)
                        if (j != max1 && j != max2)
                            if (ranks[a_info[j]].x < ranks[a_info[max2]].x)
                                max2 = j;
                    // Parity 3 gets a single "either" bond. Parity 1 with clockwise neighbours, or
                    // parity 2 with anticlockwise ones, puts the hash on neighbour 3 and the wedge
                    // on the chosen atom, and every other case swaps them.
                    if (molF.stereoParity3[i] == 3)
                        molF.setBondStereo(i, a_info[max1], EDGE_EITHER);
                    else if ((clockwise && molF.stereoParity3[i] == 1) || (!clockwise && molF.stereoParity3[i] == 2)) {
                        molF.setBondStereo(i, a_info[3], EDGE_DOWN);
                        molF.setBondStereo(i, a_info[max1], EDGE_UP);
                    } else {
                        molF.setBondStereo(i, a_info[3], EDGE_UP);
                        molF.setBondStereo(i, a_info[max1], EDGE_DOWN);
                    }
                } else if (diff_n == 3) {
                    // With three neighbours, one bond to the lowest-ranked neighbour carries the
                    // whole stereo mark.
                    int max = 0;
                    for (int j = 1; j < diff_n; j++)
                        if (ranks[a_info[j]].x < ranks[a_info[max]].x)
                            max = j;
                    if (molF.stereoParity3[i] == 3)
                        molF.setBondStereo(i, a_info[max], EDGE_EITHER);
                    else if (clockwise && molF.stereoParity3[i] == 1 || !clockwise && molF.stereoParity3[i] == 2)
                        molF.setBondStereo(i, a_info[max], EDGE_UP);
                    else
                        molF.setBondStereo(i, a_info[max], EDGE_DOWN);
                } else
                    JOptionPane.showMessageDialog(null, "Unknown stereo parity at " + i);
            }
        // The table is rebuilt so that it reflects the new bond stereo values.
        r.cTable = new ConnectionTable(molF, true);
    }

    /**
     * Decides the orientation of the first three neighbours around the center by counting the swaps needed to sort
     * their angles in descending order.
     */
    public static final boolean isClockwise(Point2D.Double main, Point2D.Double[] diff) {
        // With fewer than three neighbours, a dialog is shown and the result is false.
        if (diff.length < 3) {
            JOptionPane.showMessageDialog(null, "Chirality Error at " + diff);
            return false;
        }
        int n_t = 3;
        double[] angle = new double[n_t];
        for (int i = 0; i < n_t; i++) {
            Point2D.Double diff2 = new Point2D.Double();
            diff2.x = diff[i].x - main.x;
            diff2.y = diff[i].y - main.y;
            angle[i] = Math.atan2(diff2.y, diff2.x);
        }
        // Each swap flips the parity, so the result is true when an even number of swaps sorts the
        // angles into descending order. Equal angles also count as a swap because of the !(a > b)
        // test. For example, angles (2, 1, 0) need no swap and give true, (1, 0, 2) needs two and
        // gives true, and (0, 1, 2) needs three and gives false. Descending atan2 order means
        // clockwise with the y axis up.
        boolean retain = true;
        for (int j = 0; j < n_t - 1; j++)
            for (int k = j + 1; k < n_t; k++)
                if (!(angle[j] > angle[k])) {
                    double angle_t = angle[j];
                    angle[j] = angle[k];
                    angle[k] = angle_t;
                    retain = !retain;
                }
        return retain;
    }

    /**
     * This routine loops through connected fragments, takes them one at a time, and calls separate routines to assign
     * coordinates to atoms of a fragment.
     */
    public static final void computeCoordinates(MOLformat molF) {
        int j, k, natoms, nfrag;
        double xshift;
        double xshift2, yshift, xmin2, xmax2, ymin, ymax2;
        // Fragments are numbered from 1. copyFragmentOf fills atomNames so that it maps
        // fragment-local indices to molecule indices.
        ConnectionTable table = new ConnectionTable(molF, true);
        ConnectionTable fragTable;
        nfrag = table.numberOfFragments();
        int[] atomNames = new int[molF.numberOfNodes];
        Atoms fragAtoms;
        Atoms atoms = new Atoms(molF.numberOfNodes);
        /* atoms for the entire molecule */
        for (xshift = 0, j = 1; j <= nfrag; j++) {
            fragTable = table.copyFragmentOf(j, atomNames);
            natoms = fragTable.numberOfNodes();

            // Fragments are laid out left to right along y = 0, with a gap of 2.0 before each one.
            if (natoms == 1) { /* single floating atom */
                xshift += 2.0;
                atoms.setX(atomNames[0], xshift);
                atoms.setY(atomNames[0], 0.0);
                continue;
            }
            // A two-atom fragment becomes a horizontal bond of length 1.0.
            if (natoms == 2) {
                xshift += 2.0;
                atoms.setX(atomNames[0], xshift);
                atoms.setY(atomNames[0], 0.0);
                xshift++;
                atoms.setX(atomNames[1], xshift);
                atoms.setY(atomNames[1], 0.0);
                continue;
            }
            fragAtoms = new Atoms(natoms);
            computeFragmentCoordinates(fragTable, fragAtoms);
            xmin2 = xmax2 = fragAtoms.getX(0);
            ymin = ymax2 = fragAtoms.getY(0);
            for (k = 1; k < natoms; ++k) {
                ymax2 = Math.max(ymax2, fragAtoms.getY(k));
                ymin = Math.min(ymin, fragAtoms.getY(k));
                xmax2 = Math.max(xmax2, fragAtoms.getX(k));
                xmin2 = Math.min(xmin2, fragAtoms.getX(k));
            }
            // Each fragment is shifted so that its leftmost atom sits 2.0 past the previous right
            // edge and its vertical centre is on y = 0. For example, with xshift 0 and x in [-1.5,
            // 1.5], xshift2 is 3.5, the fragment spans [2, 5] and the next xshift is 5.
            xshift2 = xshift - xmin2 + 2.0;
            yshift = -((ymax2 + ymin) / 2.0);
            for (k = 0; k < natoms; ++k) {
                atoms.setX(atomNames[k], fragAtoms.getX(k) + xshift2);
                atoms.setY(atomNames[k], fragAtoms.getY(k) + yshift);
            }
            xshift = xmax2 + xshift2;
        }
        // Coordinates are narrowed to float when written back, and z is always 0.
        for (k = 0; k < molF.numberOfNodes; ++k) {
            molF.tx[k] = (float) atoms.getX(k);
            molF.ty[k] = (float) atoms.getY(k);
            molF.tz[k] = 0;
        }
    }

    /**
     * This is a depth-first flood fill that gives each connected group of atoms with degree above
     * zero a 1-based id in c_id, while atoms with degree zero keep 0. cycle_diff gets the rank sum
     * of each group, and component gets the group id of each cycle. cycle_diff must have a slot
     * for every group found.
     */
    private static final int setupCycleInformation(ConnectionTable t, Cycles c, int[] c_id, int[] cycle_diff, int[] component) {
        int[] tmpStack;
        int n_component = 0;
        int[] rank;
        rank = t.getRanks();
        Stack stack;
        for (int i = 0; i < t.numberOfNodes(); i++)
            if (c_id[i] == 0 && t.getDegree(i) != 0) {
                cycle_diff[n_component] = rank[i];
                c_id[i] = n_component + 1;
                stack = new Stack();
                stack.push(new Integer(i));
                while (!stack.empty()) {
                    int stack_id = ((Integer) stack.pop()).intValue();
                    tmpStack = t.getAdjs(stack_id);
                    for (int n = 0; n < t.getDegree(stack_id); n++) {
                        int nv = tmpStack[n];
                        if (c_id[nv] == 0) {
                            cycle_diff[n_component] += rank[nv];
                            c_id[nv] = n_component + 1;
                            stack.push(new Integer(nv));
                        }
                    }
                }
                n_component++;
            }
        for (int k = 0; k < c.size(); k++)
            component[k] = c_id[c.getOneCyclePosition(k)];
        return (n_component);
    }

    /**
     * For each fragment, we'll first assign coordinates to all the rings(cycles) in the molecule and then start
     * ''growing'' branches from them.
     */
    private static final void computeFragmentCoordinates(ConnectionTable t, Atoms atoms) {
        int[] component, fl_component;
        int n_component, n2, natoms;
        int n_check;
        int j, k, i;
        int max;
        Cycles c;
        BitSet all, all2;
        natoms = t.numberOfNodes();
        // Rings are found on a copy, and the bonds that the reduction records are then hidden in t
        // as well.
        ConnectionTable reduced = t.dup();
        c = reduced.trimToReducedCycles(); /* Generate the reduced set of rings. */
        for (k = 0; k < reduced.tempStorage.size(); k++) {
            Point p = reduced.tempStorage.get(k);
            System.out.println("hide " + p.x + " " + p.y);
            t.hideBond(p.x, p.y);
        }
        component = new int[natoms];
        ConnectionTable.AssignType[] type = new ConnectionTable.AssignType[natoms + 1];
        /* atom type */
        for (i = 0; i < (natoms + 1); i++)
            type[i] = ConnectionTable.AssignType.NOP;
        // Ranks are computed before any placement, because the ring choice and the fusion below
        // both read them.
        t.computeTopologicalRank(RANK_ITERATION);
        for (i = 0; i < natoms; i++)
            atoms.setX(i, Atoms.NOASSIGN);
        // startAtom stays -1 when the molecule has rings.
        int startAtom = -1;
        /* an atom to start with */
        int n_fragment;
        /* check if the molecule has rings */
        if (t.numberOfCycles() == 0) {
            /* we're lucky. There is no ring. */
            startAtom = atoms.positionTwoMaxRankAtoms(t, type);
        } else {
            /* We need to assign coordinates to the rings(cycles) first. */
            reduced.computeTopologicalRank(RANK_ITERATION);
            int[] cycle_diff1 = new int[c.size()];
            int[] component1 = new int[c.size()];
            n_fragment = setupCycleInformation(reduced, c, component, cycle_diff1, component1);
            for (i = 0; i < n_fragment; i++) {
                int[] sq_component = new int[c.size()];
                /* cycle id's */
                n_component = c.countCyclesInCurrentGroup(i, sq_component, component1, reduced.getRanks(), t.getRanks());
                all = new BitSet(n_component);
                all2 = new BitSet(natoms);
                // The first five entries of fl_component get a centre at the origin and four arms
                // of length 1.1 at 0, 90, 180 and -90 degrees, so the array must hold at least
                // five atoms.
                if ((fl_component = c.getFlatRingComponent(n_component, sq_component, t)) != null) {
                    for (j = 0; j < fl_component.length; j++)
                        all2.set(fl_component[j]);
                    atoms.set(fl_component[0], 0.0, 0.0, 0.0);
                    atoms.set(fl_component[1], 1.1, 0.0, 0.0);
                    atoms.set(fl_component[2], 0.0, +1.1, +a90);
                    atoms.set(fl_component[3], -1.1, 0.0, +2 * a90);
                    atoms.set(fl_component[4], 0.0, -1.1, -a90);
                } else {
                    // Otherwise, the highest-ranked ring is drawn as a regular polygon at the
                    // origin with unit bonds.
                    Cycle cycle = c.getCycle(sq_component[c.indexOfMaxRank]);
                    cycle.assignToBS(all2);
                    atoms.regularPolygon(+a90, new Point2D.Double(), BONDLEN, cycle);
                    all.set(c.indexOfMaxRank);
                }
                // The loop is bounded by n_component as well as by the count of placed rings.
                for (n2 = 0; n2 < n_component && all.cardinality() != n_component; n2++) {
                    max = 0;
                    int index = 0;
                    Cycle cycle = null;
                    /* pick the ring with the most placed atoms, larger rings first */
                    for (k = 0; k < n_component; k++)
                        if (!all.get(k)) {
                            Cycle t_cyc = c.getCycle(sq_component[k]);
                            n_check = atoms.numberOfAssignedNodes(t_cyc);
                            // The score is placed atoms times 100 plus ring size, which assumes
                            // rings have fewer than 100 atoms. For example, a 6-ring with 2 atoms
                            // placed scores 206 and beats an 8-ring with 1 placed (108). Any
                            // unplaced ring scores above 0, so cycle is non-null here.
                            if (max < n_check * 100 + t_cyc.size()) {
                                max = n_check * 100 + t_cyc.size();
                                cycle = t_cyc;
                                index = k;
                            }
                        }
                    // This recovers the placed-atom count from the score, for example (206 - 6) /
                    // 100 = 2.
                    n_check = (max - cycle.size()) / 100;
                    cycle.assignToBS(all2);
                    atoms.fuseCycle(cycle, n_check, all2, reduced.getRanks(), t.getRanks());
                    all.set(index);
                }
            }
            /* find the ring group with the largest rank sum */
            max = 0;
            // Ring group ids are 1-based, hence max + 1 below. On a tie the first group wins. Only
            // this group keeps its coordinates as drawn, and the other groups are moved later onto
            // the branch that reaches them.
            int largestCycle = cycle_diff1[0];
            for (k = 1; k < n_fragment; k++)
                if (cycle_diff1[k] > largestCycle) {
                    max = k;
                    largestCycle = cycle_diff1[k];
                }
            for (k = 0; k < natoms; k++)
                if (component[k] == max + 1)
                    type[k] = ConnectionTable.AssignType.FIXED; /* FIXED */
        }
        computeBranchCoordinates(t, c, atoms, component, type);
        atoms.modify(t, startAtom, reduced);
        return;
    }

    /**
     * Once coordinates are assigned to the nodes in the rings, we'll go out to the branches and give coordinates to the
     * chain nodes. This function chooses a node with a known coordinate and finds an appropriate position for the nodes
     * connected to that node. It does not assign coordinates to the nodes in a ring again.
     */
    private static final void computeBranchCoordinates(ConnectionTable t, Cycles c, Atoms atoms, int[] component, ConnectionTable.AssignType[] type) {
        int i, k, n2;
        int cnt;
        // Atoms that are in no ring keep this value as their smallest ring size.
        final int infinity = Integer.MAX_VALUE;
        double angle2, x, y;
        int natoms;
        int newAtom;
        int n_atom;
        cnt = 0;
        natoms = t.numberOfNodes();
        for (i = 0; i < natoms; i++)
            if (type[i] == ConnectionTable.AssignType.FIXED)
                cnt++; /* number of atoms that already have coordinates */
        int[] smallestCycle = new int[natoms];
        /* set the smallest cycle that includes the atom in question */
        for (i = 0; i < natoms; i++)
            smallestCycle[i] = infinity;
        if (c != null)
            for (i = 0; i < c.size(); i++) {
                Cycle cycle = c.getCycle(i);
                for (Iterator iter = cycle.listIterator(); iter.hasNext();) {
                    k = ((Integer) iter.next()).intValue();
                    if (cycle.size() < smallestCycle[k])
                        smallestCycle[k] = cycle.size();
                }
            }
        double[] angleArray;
        // The pass count is capped at natoms, so the loop ends even if some atoms are never
        // reached.
        for (int count = 0; count < natoms && cnt != natoms; count++) {
            Iterator iterator = t.collectAtomsWithCoordinates(type, natoms, component).iterator();
            while (iterator.hasNext()) {
                int atom = ((Integer) iterator.next()).intValue();
                /* get the adjacent atoms of which the coordinates has not been assigned yet. */
                Collection newAtoms = t.collectAdjacentAtoms(atom, type);
                n_atom = newAtoms.size();
                /* Allowable angles for each case */
                angleArray = getCandidateAngle(atom, atoms, n_atom, smallestCycle[atom], component, type, t);
                // New atoms are taken from the end of the collection and paired with the
                // lowest-energy angles first.
                Object[] newAtomArray = newAtoms.toArray();
                /* just assign coordinates to new atoms */
                for (n2 = 0; n2 < n_atom; n2++) {
                    newAtom = (Integer) newAtomArray[n_atom - 1 - n2];
                    angle2 = angleArray[n2];
                    x = BONDLEN * Math.cos(angle2);
                    y = BONDLEN * Math.sin(angle2);
                    x += atoms.getX(atom);
                    y += atoms.getY(atom);
                    if (type[newAtom] == ConnectionTable.AssignType.IN_BRANCH) {
                        atoms.set(newAtom, x, y, angle2);
                        cnt++;
                        type[newAtom] = ConnectionTable.AssignType.FIXED;
                    } else {
                        /* the whole ring group of the new atom becomes fixed */
                        for (i = 0; i < natoms; i++)
                            if (component[newAtom] == component[i]) {
                                type[i] = ConnectionTable.AssignType.FIXED;
                                cnt++;
                            }
                        // The whole group is rotated so that the direction stored for the atom
                        // points back along the new bond. For example, with a bond at 0 and a
                        // stored angle of 0, the group turns by pi. The group is then moved so
                        // that the atom sits at (x, y).
                        atoms.rotate(component, newAtom, Math.PI + angle2 - atoms.getAngle(newAtom));
                        atoms.translate(component, newAtom, x, y);
                        /* now check whether the flipped placement has a lower energy. */
                        double energy = atoms.energy(type);
                        // A mirrored copy gets the same placement, and it replaces the original
                        // only if its energy is strictly lower.
                        Atoms workingAtoms = atoms.dup();
                        workingAtoms.flip(component, component[newAtom]);
                        workingAtoms.rotate(component, newAtom, Math.PI + angle2 - atoms.getAngle(newAtom));
                        workingAtoms.translate(component, newAtom, x, y);
                        if (workingAtoms.energy(type) < energy) {
                            for (i = 0; i < natoms; i++)
                                atoms.set(i, workingAtoms.getX(i), workingAtoms.getY(i), workingAtoms.getAngle(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the candidate bond angles for the new neighbours of an atom, sorted by ascending overlap energy.
     */
    private static final double[] getCandidateAngle(int atom, Atoms atoms, int n_diff, int cycleSize, int[] component, ConnectionTable.AssignType[] type, ConnectionTable t) {
        double angle, increment;
        // Arrays have five slots, which matches the largest case handled below.
        double[] angleArray = new double[5];
        double[] energyStack = new double[5];
        double[] xStack = new double[5];
        double[] yStack = new double[5];
        /* direction stored for the atom */
        angle = atoms.getAngle(atom);
        if (component[atom] != 0) {
            /* Get ideal bond angles for atoms in cycles. */
            increment = Math.PI / cycleSize;
            switch (n_diff) {
                case 0:
                case 1:
                    angleArray[0] = angleArray[1] = angle;
                    break;
                case 2:
                    angleArray[0] = angle - increment;
                    angleArray[1] = angle + increment;
                    break;
                case 3:
                    angleArray[0] = angle + a36;
                    angleArray[1] = angle - a36;
                    angleArray[2] = angle;
                    break;
                case 4:
                    // These are offsets of pi/10 (18 degrees) and 3pi/10 (54 degrees).
                    angleArray[0] = angle - 0.3141592653589793;
                    angleArray[1] = angle + 0.3141592653589793;
                    angleArray[2] = angle - 0.9424777960769379;
                    angleArray[3] = angle + 0.9424777960769379;
                    break;
                default:
                    System.err.println("Too many branches.");
                    break;
            }
        } else {
            /* get ideal bond angles for straight chain atoms. */
            switch (n_diff) {
                case 0:
                case 1:
                    // Oxygen and straight branches continue in line, and any other atom gets a
                    // zigzag choice of plus or minus 60 degrees.
                    if (t.getAtom(atom).equals("O") || t.isStraightBranch(atom))
                        angleArray[0] = angleArray[1] = angle;
                    else {
                        angleArray[0] = angle + a60;
                        angleArray[1] = angle - a60;
                    }
                    break;
                case 2:
                    angleArray[0] = angle + a60;
                    angleArray[1] = angle - a60;
                    break;
                case 3:
                    angleArray[0] = angle + a90;
                    angleArray[1] = angle;
                    angleArray[2] = angle - a90;
                    break;
                case 4:
                    angleArray[0] = angle + a36;
                    angleArray[1] = angle - a36;
                    // This is 3pi/5, which is 108 degrees.
                    angleArray[2] = angle + 1.8849555921538759;
                    angleArray[3] = angle - 1.8849555921538759;
                    break;
                case 5:
                    angleArray[0] = angle - a60;
                    angleArray[1] = angle + a60;
                    angleArray[2] = angle;
                    angleArray[3] = angle + 2 * a60;
                    angleArray[4] = angle - 2 * a60;
                    break;
                default:
                    System.err.println("Too many branches.");
                    break;
            }
        }
        /* sort the angles in order of ascending bond overlap energy */
        for (int i = 0; i < Math.max(n_diff, 2); i++) {
            xStack[i] = BONDLEN * Math.cos(angleArray[i]);
            yStack[i] = BONDLEN * Math.sin(angleArray[i]);
            xStack[i] += atoms.getX(atom);
            yStack[i] += atoms.getY(atom);
            energyStack[i] = atoms.energy(xStack[i], yStack[i], type);
            double enTemp, angleTemp;
            for (int k = i - 1; k >= 0; k--) {
                if (energyStack[k] > energyStack[k + 1]) {
                    enTemp = energyStack[k];
                    energyStack[k] = energyStack[k + 1];
                    energyStack[k + 1] = enTemp;
                    angleTemp = angleArray[k];
                    angleArray[k] = angleArray[k + 1];
                    angleArray[k + 1] = angleTemp;
                }
            }
        }
        return angleArray;
    }

    /**
     * Recomputes the coordinates of the atoms in atomBS while the other atoms keep theirs. Ring atoms get angles
     * pointing away from the centre of their ring, and the atoms reached from the rings get the direction of the bond
     * leading to them, before the branches are laid out again.
     */
    public static final void adjustFragments(MOLformat molF, ConnectionTable t, BitSet atomBS) {
        int n, i, k;
        int n_atom, ringAtom;
        double angle, dy, dx;
        double dst;
        ConnectionTable reduced = t.dup();
        // Rings and ranks are rebuilt from t, so the table must already reflect the current bonds.
        Cycles c = reduced.trimToReducedCycles();
        n_atom = molF.numberOfNodes;
        int[] component = new int[n_atom];
        int[] cycle_diff;
        ConnectionTable.AssignType[] type = new ConnectionTable.AssignType[n_atom + 1]; /* atom type */
        int[] tmpAdjs;
        for (i = 0; i < (n_atom + 1); i++)
            type[i] = ConnectionTable.AssignType.NOP;
        cycle_diff = new int[c.size()];
        int[] component1 = new int[c.size()];
        /* cycle id's */
        t.computeTopologicalRank(RANK_ITERATION); /* for general ranks */
        if (c != null) {
            /* Use the reduced set of rings. */
            reduced.computeTopologicalRank(RANK_ITERATION);
            setupCycleInformation(reduced, c, component, cycle_diff, component1);
        }
        Atoms atoms = new Atoms(n_atom);
        for (i = 0; i < n_atom; i++) {
            atoms.setX(i, molF.tx[i]);
            atoms.setY(i, molF.ty[i]);
            // Atoms outside atomBS are FIXED and are never moved.
            if (!atomBS.get(i))
                type[i] = ConnectionTable.AssignType.FIXED; /* FIXED */
        }
        /* Set the angles of the ring atoms relative to the centre of each ring. */
        Stack stack = new Stack();
        boolean[] is_connected = new boolean[molF.numberOfNodes];
        for (i = 0; i < c.size(); i++) {
            Cycle cycle = c.get(i);
            float xave = 0;
            float yave = 0;
            for (k = 0; k < cycle.size(); k++) {
                ringAtom = cycle.get(k).intValue();
                is_connected[ringAtom] = true;
                stack.push(ringAtom);
                xave += atoms.getX(ringAtom);
                yave += atoms.getY(ringAtom);
            }
            xave /= cycle.size();
            yave /= cycle.size();
            for (k = 0; k < cycle.size(); k++) {
                ringAtom = cycle.get(k).intValue();
                // dy is the y offset and dx the x offset, so dst is the direction from the ring
                // centre to the atom. An angle of exactly 0.0 counts as unset. An atom shared by
                // two rings gets the mean direction, for example 0.4 and 0.8 give 0.6, and 3.0 and
                // -3.0 give pi.
                dy = atoms.getY(ringAtom) - yave;
                dx = atoms.getX(ringAtom) - xave;
                dst = Math.atan2(dy, dx);
                if (atoms.getAngle(ringAtom) == 0.0)
                    atoms.setAngle(ringAtom, dst);
                else /* average the two angles */
                    atoms.setAngle(ringAtom, Math.atan2(Math.sin(atoms.getAngle(ringAtom)) + Math.sin(dst),
                                                        Math.cos(atoms.getAngle(ringAtom)) + Math.cos(dst)));
            }
        }
        /* Now we make a second adjustment for the branches leading out from the ring. */
        while (!stack.empty()) {
            n = ((Integer) stack.pop()).intValue();
            is_connected[n] = true;
            tmpAdjs = t.getAdjs(n);
            for (int j = 0; j < tmpAdjs.length; j++)
                if (!is_connected[tmpAdjs[j]]) {
                    k = tmpAdjs[j];
                    angle = Math.atan2(atoms.getY(k) - atoms.getY(n), atoms.getX(k) - atoms.getX(n));
                    atoms.setAngle(k, angle);
                    stack.push(k);
                }
        }
        computeBranchCoordinates(t, c, atoms, component, type);
        atoms.modify(t, -1, reduced);
        /* copy the new coordinates of the adjusted atoms */
        for (i = 0; i < n_atom; ++i)
            if (atomBS.get(i)) {
                molF.tx[i] = (float) atoms.getX(i);
                molF.ty[i] = (float) atoms.getY(i);
            }
    }
}
