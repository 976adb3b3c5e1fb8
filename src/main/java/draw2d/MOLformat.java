package draw2d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An MDL MOL file (V2000 connection table) held field by field: the three header lines, the
 * counts line, the atom block, the bond block and the property lines after it. Chemical groups
 * are folded as superatom (SUP) Sgroups in those lines, which ConnectionTable shows as one
 * labelled atom.
 */
public class MOLformat {
    public int numberOfNodes;
    public int numberOfEdges;
    public String comm1 = "";
    public String comm2 = "";
    public String comm3 = "";
    /** The counts line; toString rewrites its first six columns from numberOfNodes and numberOfEdges. */
    public String countLine = "  0  0  0  0  0  0  0  0  0  0999 V2000";
    /** Every line after the bond block through "M  END", each ended by a newline. */
    public String trailers = "M  END\n";
    /** Column ccc of the counts line. */
    public short chiralFlag;
    public float[] tx, ty, tz;
    public String[] atomSymbol;
    /**
     * Atom block columns dd, ccc, sss and hhh. ConnectionTable sets hydrogen4 to the implicit
     * hydrogen count.
     */
    public short[] massDiff1, charge2, stereoParity3, hydrogen4;
    /** Bond rows: first atom, second atom (both 1-based), type, stereo, and columns xxx, rrr, ccc. */
    public short[][] bondBlock;

    /** The Sgroup lines that belong to one superatom, with 1-based atom and bond numbers. */
    private static class SuperAtom {
        Vector<Integer> atoms = new Vector<Integer>();
        Vector<Integer> bonds = new Vector<Integer>();
        String name;
    }

    public MOLformat() {
    }

    /** Reads one molecule, up to and including its "M  END" line. */
    public void read(BufferedReader in) throws IOException {
        comm1 = in.readLine();
        comm2 = in.readLine();
        comm3 = in.readLine();
        countLine = in.readLine();
        numberOfNodes = (int) FortranFormat.atof(column(countLine, 0, 3));
        numberOfEdges = (int) FortranFormat.atof(column(countLine, 3, 6));
        chiralFlag = (short) FortranFormat.atof(column(countLine, 12, 15));

        tx = new float[numberOfNodes];
        ty = new float[numberOfNodes];
        tz = new float[numberOfNodes];
        atomSymbol = new String[numberOfNodes];
        massDiff1 = new short[numberOfNodes];
        charge2 = new short[numberOfNodes];
        stereoParity3 = new short[numberOfNodes];
        hydrogen4 = new short[numberOfNodes];
        for (int i = 0; i < numberOfNodes; i++) {
            String line = in.readLine();
            tx[i] = (float) FortranFormat.atof(column(line, 0, 10));
            ty[i] = (float) FortranFormat.atof(column(line, 10, 20));
            tz[i] = (float) FortranFormat.atof(column(line, 20, 30));
            // A symbol longer than its three columns, such as a lipid chain "R=[20:4]" that
            // toString writes whole, moves the fields after it to the right.
            int x = Math.max(0, line.indexOf(' ', 31) - 34);
            atomSymbol[i] = column(line, 31, 34 + x).trim();
            massDiff1[i] = (short) FortranFormat.atof(column(line, 34 + x, 36 + x));
            charge2[i] = (short) FortranFormat.atof(column(line, 36 + x, 39 + x));
            stereoParity3[i] = (short) FortranFormat.atof(column(line, 39 + x, 42 + x));
            hydrogen4[i] = (short) FortranFormat.atof(column(line, 42 + x, 45 + x));
        }

        bondBlock = new short[numberOfEdges][7];
        for (int j = 0; j < numberOfEdges; j++) {
            String line = in.readLine();
            for (int k = 0; k < 7; k++) {
                bondBlock[j][k] = (short) FortranFormat.atof(column(line, 3 * k, 3 * k + 3));
            }
        }

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line).append('\n');
            if (line.startsWith("M  END")) {
                break;
            }
        }
        // A file that ends without "M  END" gets one, so the text written back is complete.
        if (line == null) {
            sb.append("M  END\n");
        }
        trailers = sb.toString();
    }

    /** Reads one molecule from the text of a MOL file. */
    public void read(String molText) {
        try {
            read(new BufferedReader(new StringReader(molText)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Columns from (inclusive) to (exclusive) of a fixed-column line; "" past its end. */
    private static String column(String line, int from, int to) {
        if (line.length() <= from) {
            return "";
        }
        return line.substring(from, Math.min(to, line.length()));
    }

    /** A copy sharing no array with this one, as a snapshot to go back to. */
    public MOLformat copyCoordinates() {
        MOLformat mol = new MOLformat();
        mol.numberOfNodes = numberOfNodes;
        mol.numberOfEdges = numberOfEdges;
        mol.comm1 = comm1;
        mol.comm2 = comm2;
        mol.comm3 = comm3;
        mol.countLine = countLine;
        mol.trailers = trailers;
        mol.chiralFlag = chiralFlag;
        // SmilesFormat leaves the atom arrays null without atoms, and bondBlock without bonds.
        if (tx != null) {
            mol.tx = tx.clone();
            mol.ty = ty.clone();
            mol.tz = tz.clone();
            mol.atomSymbol = atomSymbol.clone();
            mol.massDiff1 = massDiff1.clone();
            mol.charge2 = charge2.clone();
            mol.stereoParity3 = stereoParity3.clone();
            mol.hydrogen4 = hydrogen4.clone();
        }
        if (bondBlock != null) {
            mol.bondBlock = new short[bondBlock.length][];
            for (int j = 0; j < bondBlock.length; j++) {
                mol.bondBlock[j] = bondBlock[j].clone();
            }
        }
        return mol;
    }

    /**
     * Drops every explicit hydrogen that has a single bond to a non-hydrogen atom and carries no
     * charge or mass difference, renumbering the remaining atoms and bonds. The trailer lines are
     * kept as they are. Returns whether any atom was dropped.
     */
    public boolean removeHydrogens() {
        int[] degree = new int[numberOfNodes];
        int[] neighbour = new int[numberOfNodes];
        for (int j = 0; j < numberOfEdges; j++) {
            int a1 = bondBlock[j][0] - 1;
            int a2 = bondBlock[j][1] - 1;
            degree[a1]++;
            degree[a2]++;
            neighbour[a1] = a2;
            neighbour[a2] = a1;
        }
        // newIndex[i] is the 0-based index of atom i after removal, or -1 for a dropped atom.
        int[] newIndex = new int[numberOfNodes];
        int n = 0;
        for (int i = 0; i < numberOfNodes; i++) {
            if (atomSymbol[i].equals("H") && degree[i] == 1 && !atomSymbol[neighbour[i]].equals("H")
                    && charge2[i] == 0 && massDiff1[i] == 0) {
                newIndex[i] = -1;
            } else {
                newIndex[i] = n++;
            }
        }
        if (n == numberOfNodes) {
            return false;
        }
        for (int i = 0; i < numberOfNodes; i++) {
            int k = newIndex[i];
            if (k >= 0) {
                tx[k] = tx[i];
                ty[k] = ty[i];
                tz[k] = tz[i];
                atomSymbol[k] = atomSymbol[i];
                massDiff1[k] = massDiff1[i];
                charge2[k] = charge2[i];
                stereoParity3[k] = stereoParity3[i];
                hydrogen4[k] = hydrogen4[i];
            }
        }
        tx = Arrays.copyOf(tx, n);
        ty = Arrays.copyOf(ty, n);
        tz = Arrays.copyOf(tz, n);
        atomSymbol = Arrays.copyOf(atomSymbol, n);
        massDiff1 = Arrays.copyOf(massDiff1, n);
        charge2 = Arrays.copyOf(charge2, n);
        stereoParity3 = Arrays.copyOf(stereoParity3, n);
        hydrogen4 = Arrays.copyOf(hydrogen4, n);

        Vector<short[]> bonds = new Vector<short[]>();
        for (int j = 0; j < numberOfEdges; j++) {
            int a1 = newIndex[bondBlock[j][0] - 1];
            int a2 = newIndex[bondBlock[j][1] - 1];
            if (a1 >= 0 && a2 >= 0) {
                bondBlock[j][0] = (short) (a1 + 1);
                bondBlock[j][1] = (short) (a2 + 1);
                bonds.add(bondBlock[j]);
            }
        }
        bondBlock = bonds.toArray(new short[bonds.size()][]);
        numberOfNodes = n;
        numberOfEdges = bondBlock.length;
        return true;
    }

    /**
     * Sets the stereo column of the bond between two atoms (0-based), turning the bond round
     * first if needed so that atom is its first end, where a wedge starts.
     */
    public void setBondStereo(int atom, int neighbour, int value) {
        for (int j = 0; j < numberOfEdges; j++) {
            if (bondBlock[j][0] == neighbour + 1 && bondBlock[j][1] == atom + 1) {
                bondBlock[j][0] = (short) (atom + 1);
                bondBlock[j][1] = (short) (neighbour + 1);
            }
            if (bondBlock[j][0] == atom + 1 && bondBlock[j][1] == neighbour + 1) {
                bondBlock[j][3] = (short) value;
                return;
            }
        }
    }

    /** Sgroup number to type, from the "M  STY" lines. */
    private static TreeMap<Integer, String> sgroupTypes(String[] lines) {
        TreeMap<Integer, String> types = new TreeMap<Integer, String>();
        for (String line : lines) {
            if (line.startsWith("M  STY")) {
                StringTokenizer st = new StringTokenizer(line.substring(6));
                int n = Integer.parseInt(st.nextToken());
                for (int k = 0; k < n; k++) {
                    int sss = Integer.parseInt(st.nextToken());
                    types.put(sss, st.nextToken());
                }
            }
        }
        return types;
    }

    /** The superatom Sgroups of the trailer lines, by Sgroup number. */
    private static TreeMap<Integer, SuperAtom> superAtoms(String[] lines) {
        TreeMap<Integer, SuperAtom> groups = new TreeMap<Integer, SuperAtom>();
        TreeMap<Integer, String> types = sgroupTypes(lines);
        for (Integer sss : types.keySet()) {
            if (types.get(sss).equals("SUP")) {
                groups.put(sss, new SuperAtom());
            }
        }
        for (String line : lines) {
            if (!(line.startsWith("M  SAL") || line.startsWith("M  SBL") || line.startsWith("M  SMT"))) {
                continue;
            }
            SuperAtom g = groups.get(Integer.valueOf(line.substring(7, 10).trim()));
            if (g == null) {
                continue;
            }
            if (line.startsWith("M  SMT")) {
                g.name = line.substring(10).trim();
                continue;
            }
            // SAL and SBL: an entry count, then that many atom or bond numbers.
            StringTokenizer st = new StringTokenizer(line.substring(10));
            int n = Integer.parseInt(st.nextToken());
            for (int k = 0; k < n; k++) {
                (line.startsWith("M  SAL") ? g.atoms : g.bonds).add(Integer.valueOf(st.nextToken()));
            }
        }
        return groups;
    }

    /**
     * Folds each region into a superatom named name. A region is laid out as ChemicalGroups
     * returns it, {outside atom, head, other group atoms...} with 0-based atoms, and the outside
     * atom may be -1. ConnectionTable labels the group end of the first crossing bond, so the
     * bond from the head to the outside atom is listed first. A region that shares an atom with
     * a folded group, or has no bond leaving it, is skipped.
     */
    public void foldChemicalGroup(Vector<int[]> regions, String name) {
        String[] lines = trailers.split("\n");
        TreeMap<Integer, String> types = sgroupTypes(lines);
        int sss = types.isEmpty() ? 0 : types.lastKey();
        BitSet folded = new BitSet(numberOfNodes);
        for (SuperAtom g : superAtoms(lines).values()) {
            for (int a : g.atoms) {
                folded.set(a - 1);
            }
        }

        StringBuilder block = new StringBuilder();
        for (int[] region : regions) {
            BitSet group = new BitSet(numberOfNodes);
            for (int k = 1; k < region.length; k++) {
                group.set(region[k]);
            }
            if (group.intersects(folded)) {
                continue;
            }
            // 1-based numbers of the bonds with exactly one end in the group
            Vector<Integer> crossing = new Vector<Integer>();
            for (int j = 0; j < numberOfEdges; j++) {
                int a1 = bondBlock[j][0] - 1;
                int a2 = bondBlock[j][1] - 1;
                if (group.get(a1) == group.get(a2)) {
                    continue;
                }
                if ((a1 == region[0] && a2 == region[1]) || (a1 == region[1] && a2 == region[0])) {
                    crossing.add(0, j + 1);
                } else {
                    crossing.add(j + 1);
                }
            }
            if (crossing.isEmpty()) {
                continue;
            }
            folded.or(group);
            sss++;
            Vector<Integer> atoms = new Vector<Integer>();
            for (int a = group.nextSetBit(0); a >= 0; a = group.nextSetBit(a + 1)) {
                atoms.add(a + 1);
            }
            block.append(String.format(Locale.ROOT, "M  STY  1 %3d SUP\n", sss));
            appendEntries(block, "M  SAL", sss, atoms);
            appendEntries(block, "M  SBL", sss, crossing);
            block.append(String.format(Locale.ROOT, "M  SMT %3d %s\n", sss, name));
            for (int b : crossing) {
                // the vector from the group end of the bond to its outside end
                int in = bondBlock[b - 1][0] - 1;
                int out = bondBlock[b - 1][1] - 1;
                if (!group.get(in)) {
                    int t = in;
                    in = out;
                    out = t;
                }
                block.append(String.format(Locale.ROOT, "M  SBV %3d %3d%10.4f%10.4f\n",
                                           sss, b, tx[out] - tx[in], ty[out] - ty[in]));
            }
        }
        if (block.length() == 0) {
            return;
        }
        // The group lines go just before "M  END", which ConnectionTable needs after them.
        int end = ("\n" + trailers).indexOf("\nM  END");
        if (end < 0) {
            trailers += (trailers.isEmpty() || trailers.endsWith("\n") ? "" : "\n") + block + "M  END\n";
        } else {
            trailers = trailers.substring(0, end) + block + trailers.substring(end);
        }
    }

    /** Writes "M  SAL" or "M  SBL" lines, at most 15 entries a line. */
    private static void appendEntries(StringBuilder sb, String tag, int sss, Vector<Integer> entries) {
        for (int from = 0; from < entries.size(); from += 15) {
            int to = Math.min(from + 15, entries.size());
            sb.append(String.format(Locale.ROOT, "%s %3d%3d", tag, sss, to - from));
            for (int k = from; k < to; k++) {
                sb.append(String.format(Locale.ROOT, " %3d", entries.get(k)));
            }
            sb.append('\n');
        }
    }

    /**
     * Unfolds the superatoms labelled name, or every superatom when name is null, by removing
     * their Sgroup lines.
     */
    public void unfoldChemicalGroup(String name) {
        String[] lines = trailers.split("\n");
        TreeMap<Integer, SuperAtom> groups = superAtoms(lines);
        HashSet<Integer> drop = new HashSet<Integer>();
        for (Integer sss : groups.keySet()) {
            if (name == null || name.equals(groups.get(sss).name)) {
                drop.add(sss);
            }
        }
        if (drop.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("M  STY") || line.startsWith("M  SLB")) {
                // entries of an Sgroup number and a type or label
                StringTokenizer st = new StringTokenizer(line.substring(6));
                int n = Integer.parseInt(st.nextToken());
                StringBuilder kept = new StringBuilder();
                int count = 0;
                for (int k = 0; k < n; k++) {
                    int sss = Integer.parseInt(st.nextToken());
                    String value = st.nextToken();
                    if (!drop.contains(sss)) {
                        kept.append(String.format(Locale.ROOT, " %3d %3s", sss, value));
                        count++;
                    }
                }
                if (count == 0) {
                    continue;
                }
                line = line.substring(0, 6) + String.format(Locale.ROOT, "%3d", count) + kept;
            } else if (line.startsWith("M  SDS EXP")) {
                StringTokenizer st = new StringTokenizer(line.substring(10));
                int n = Integer.parseInt(st.nextToken());
                StringBuilder kept = new StringBuilder();
                int count = 0;
                for (int k = 0; k < n; k++) {
                    int sss = Integer.parseInt(st.nextToken());
                    if (!drop.contains(sss)) {
                        kept.append(String.format(Locale.ROOT, " %3d", sss));
                        count++;
                    }
                }
                if (count == 0) {
                    continue;
                }
                line = "M  SDS EXP" + String.format(Locale.ROOT, "%3d", count) + kept;
            } else if (line.startsWith("M  SAL") || line.startsWith("M  SBL") || line.startsWith("M  SMT")
                       || line.startsWith("M  SBV") || line.startsWith("M  SAP") || line.startsWith("M  SCL")) {
                if (drop.contains(Integer.valueOf(line.substring(7, 10).trim()))) {
                    continue;
                }
            }
            sb.append(line).append('\n');
        }
        trailers = sb.toString();
    }

    /** Folds the common groups that ChemicalGroups finds. */
    public void foldAllChemicalGroups() {
        ConnectionTable conn = new ConnectionTable(this, false);
        // COOH is tried before COCH3, which would take the carbon of acetic acid too.
        foldFound(ChemicalGroups.getCOOH(conn), "COOH");
        foldFound(ChemicalGroups.getCOCH3(conn), "COCH3");
        foldFound(ChemicalGroups.getCHO(conn), "CHO");
        foldFound(ChemicalGroups.getCH2OH(conn), "CH2OH");
        foldFound(ChemicalGroups.getOCH3(conn), "OCH3");
        foldFound(ChemicalGroups.getSCH3(conn), "SCH3");
        foldFound(ChemicalGroups.getOOH(conn), "OOH");
    }

    private void foldFound(Vector<int[]> regions, String name) {
        if (regions != null) {
            foldChemicalGroup(regions, name);
        }
    }

    /**
     * Atoms (0-based) hidden in folded groups: every superatom atom except the one that
     * ConnectionTable labels, the group end of the group's first crossing bond.
     */
    public BitSet getSuperAtomPositions() {
        BitSet positions = new BitSet(numberOfNodes);
        for (SuperAtom g : superAtoms(trailers.split("\n")).values()) {
            int label = 0;
            if (!g.bonds.isEmpty()) {
                short[] bond = bondBlock[g.bonds.get(0) - 1];
                label = g.atoms.contains(Integer.valueOf(bond[0])) ? bond[0] : bond[1];
            }
            for (int a : g.atoms) {
                if (a != label) {
                    positions.set(a - 1);
                }
            }
        }
        return positions;
    }

    /** The MOL text, with the counts line's atom and bond counts taken from numberOfNodes and numberOfEdges. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(comm1).append('\n');
        sb.append(comm2).append('\n');
        sb.append(comm3).append('\n');
        sb.append(String.format(Locale.ROOT, "%3d%3d", numberOfNodes, numberOfEdges));
        sb.append(countLine.length() > 6 ? countLine.substring(6) : "").append('\n');
        for (int i = 0; i < numberOfNodes; i++) {
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s%2d%3d%3d%3d  0  0  0  0  0  0  0  0\n",
                                    tx[i], ty[i], tz[i], atomSymbol[i],
                                    massDiff1[i], charge2[i], stereoParity3[i], hydrogen4[i]));
        }
        for (int j = 0; j < numberOfEdges; j++) {
            for (int k = 0; k < 7; k++) {
                sb.append(String.format(Locale.ROOT, "%3d", bondBlock[j][k]));
            }
            sb.append('\n');
        }
        sb.append(trailers);
        if (!trailers.endsWith("\n")) {
            sb.append('\n');
        }
        return sb.toString();
    }
}
