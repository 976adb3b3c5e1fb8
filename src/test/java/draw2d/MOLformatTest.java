/*
 * Tests MOLformat on V2000 text: reading and writing it back unchanged, folding atoms into a
 * labelled group and unfolding them, removing hydrogens with renumbering, and setting bond stereo.
 * Folding is checked through a ConnectionTable built with true, which reports hidden atoms and the
 * symbol and description of a group's head. Most checks compare the written text in full, so field
 * widths and padding matter as much as the values.
 */
package draw2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;
import java.util.Vector;

import org.junit.Test;

/**
 * Tests of MOLformat: reading and writing MOL V2000 text, folding groups, dropping hydrogens.
 */
public class MOLformatTest {

    /**
     * Full-width lines are needed for toString to give this same text back. The fixture uses a
     * hydrogen field of 3 on atom 1, a charge field of 5 on atom 3, chiral flag 1 and z -0.25 on
     * atom 4, so each appears in the assertions below as a 0-based array entry.
     */
    private static final String ACETATE =
        "acetate\n"
        + "  test\n"
        + "<ID>\tC00033\t\n"
        + "  4  3  0  0  1  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  3  0  0  0  0  0  0  0  0\n"
        + "    0.8660    0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.7321    0.0000    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8660    1.5000   -0.2500 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "  2  3  1  0  0  0  0\n"
        + "  2  4  2  0  0  0  0\n"
        + "M  CHG  1   3  -1\n"
        + "M  END\n";

    @Test
    public void writesBackWhatItRead() {
        MOLformat m = new MOLformat();
        // The SD data block after M  END is read, but toString writes only the MOL part, which is
        // why the result equals ACETATE alone.
        m.read(ACETATE + "> <NAME>\nacetate\n\n$$$$\n");
        assertEquals(4, m.numberOfNodes);
        assertEquals(-0.25f, m.tz[3], 0f);
        assertEquals(5, m.charge2[2]);
        assertEquals(3, m.hydrogen4[0]);
        assertEquals(1, m.chiralFlag);
        assertEquals(ACETATE, m.toString());
    }

    @Test
    public void foldedGroupShowsAsOneAtomAndUnfolds() {
        MOLformat m = new SmilesFormat("CC(=O)O").toMOLformat();
        m.foldAllChemicalGroups();
        MOLformat read = new MOLformat();
        // Read back from text, so the fold is checked as it survives writing and reading.
        read.read(m.toString());

        ConnectionTable t = new ConnectionTable(read, true);
        assertEquals("C", t.getAtom(1));
        // The carboxyl carbon, index 1, keeps symbol C and takes description OOH, while its
        // oxygens, indices 2 and 3 in SMILES order, are hidden.
        assertEquals("OOH", t.getDescrip(1));
        assertTrue(t.isHiddenNode(2) && t.isHiddenNode(3));
        assertFalse(t.isHiddenNode(0));
        BitSet hidden = new BitSet();
        // BitSet.set(2, 4) sets bits 2 and 3; the end is exclusive.
        hidden.set(2, 4);
        assertEquals(hidden, read.getSuperAtomPositions());

        // A null argument unfolds all groups, as the empty superatom positions below show.
        read.unfoldChemicalGroup(null);
        t = new ConnectionTable(read, true);
        assertFalse(t.isHiddenNode(2) || t.isHiddenNode(3));
        assertTrue(read.getSuperAtomPositions().isEmpty());
    }

    @Test
    public void headOfTheRegionCarriesTheLabel() {
        // in a chain of 21 carbons, the region {outside 20, head 19, atoms 18 to 1} has crossing
        // bonds 1-2 and 20-21; its 19 atoms are listed over two lines of SAL. Hidden atoms lose
        // all their bonds, so atom 0 is left with none and the head with the one to atom 20.
        MOLformat m = new SmilesFormat("CCCCCCCCCCCCCCCCCCCCC").toMOLformat();
        Vector<int[]> regions = new Vector<int[]>();
        int[] region = new int[20];
        // The region is {20, 19, ..., 1}, so region[0] is 20 (outside), region[1] is 19 (head) and
        // region[19] is 1.
        for (int i = 0; i < 20; i++) region[i] = 20 - i;
        regions.add(region);
        m.foldChemicalGroup(regions, "Et");
        ConnectionTable t = new ConnectionTable(m, true);
        // The label "Et" is split over the head atom: its first character becomes the symbol and
        // the rest the description.
        assertEquals("E", t.getAtom(19));
        assertEquals("t", t.getDescrip(19));
        for (int i = 1; i < 19; i++) assertTrue(t.isHiddenNode(i) && t.getDegree(i) == 0);
        assertEquals(0, t.getDegree(0));
        assertEquals(1, t.getDegree(19));
    }

    @Test
    public void removeHydrogensRenumbersAtomsAndBonds() {
        // methanol with its hydrogens between the heavy atoms, plus H2, which stays
        MOLformat m = new MOLformat();
        // Short atom and bond lines are accepted, with the missing fields taken as 0. The C-O
        // bond, 1 3, has stereo 1, and H atoms 2 and 4 hang on C and O.
        m.read("methanol\n\n\n  6  4  0  0  0  0  0  0  0  0999 V2000\n"
               + "    0.0000    0.0000    0.0000 C   0  0\n"
               + "    0.0000    1.0000    0.0000 H   0  0\n"
               + "    1.0000    0.0000    0.0000 O   0  0\n"
               + "    2.0000    0.0000    0.0000 H   0  0\n"
               + "    5.0000    0.0000    0.0000 H   0  0\n"
               + "    6.0000    0.0000    0.0000 H   0  0\n"
               + "  2  1  1  0\n  1  3  1  1\n  3  4  1  0\n  5  6  1  0\nM  END\n");
        assertTrue(m.removeHydrogens());
        // H atoms 2 and 4 are dropped. The isolated H2 stays as atoms 3 and 4. C-O becomes bond 1
        // 2 with its stereo 1 kept, H-H becomes 3 4, and every line is written at full width.
        assertEquals("methanol\n\n\n  4  2  0  0  0  0  0  0  0  0999 V2000\n"
                     + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                     + "    1.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                     + "    5.0000    0.0000    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                     + "    6.0000    0.0000    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                     + "  1  2  1  1  0  0  0\n"
                     + "  3  4  1  0  0  0  0\n"
                     + "M  END\n", m.toString());
        // False because no hydrogen is left to remove.
        assertFalse(m.removeHydrogens());
    }

    @Test
    public void bondStereoStartsAtTheGivenAtom() {
        MOLformat m = new SmilesFormat("CC(=O)O").toMOLformat();
        // Sets stereo 6 on the bond between atoms 1 and 0, bond 0. The stored bond is written
        // 1-based and starts at the given first atom, giving 2, 1.
        m.setBondStereo(1, 0, 6);
        assertEquals(2, m.bondBlock[0][0]);
        assertEquals(1, m.bondBlock[0][1]);
        assertEquals(6, m.bondBlock[0][3]);
    }
}
