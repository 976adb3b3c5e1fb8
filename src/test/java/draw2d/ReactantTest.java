package draw2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SMILES, formula and mass tool on a MOL file of the sample data; rings, isotopes and
 * hydrogens of SMILES; the parity that wedges give.
 */
public class ReactantTest {

    @Test
    public void printsSmilesFormulaAndExactMass() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out));
        try {
            Reactant.main(new String[]{"data/mol/C00022.mol"});
        } finally {
            System.setOut(saved);
        }
        assertArrayEquals(new String[]{"CC(=O)C(O)=O", "C3H4O3", "88.01604398696"}, out.toString().trim().split("\n"));
    }

    @Test
    public void reusedRingLabelsOpenNewRingsAndIsotopesShowTheirMass() {
        Reactant biphenyl = new Reactant("c1ccccc1c1ccccc1"), dicyclopropyl = new Reactant("C1CC1C1CC1");
        assertEquals("C12H10", biphenyl.toFormula());
        assertEquals(13, biphenyl.molF.numberOfEdges);
        assertEquals("C6H10", dicyclopropyl.toFormula());
        assertEquals(7, dicyclopropyl.molF.numberOfEdges);
        try {
            new SmilesFormat("C1CC");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("unbalanced ring label 1", e.getMessage());
        }

        MOLformat methanol = new SmilesFormat("CO").toMOLformat();
        methanol.massDiff1[0] = 1;
        methanol.massDiff1[1] = 2;
        assertEquals("[13CH3][18OH]", new Reactant("methanol", methanol).toSmiles(false));
    }

    @Test
    public void bondOrderAtTheClosingDigitAndFourHydrogens() {
        assertEquals("C6H10", new Reactant("C1CCCCC=1").toFormula());
        assertEquals(4, new SmilesFormat("[NH4+]").toMOLformat().hydrogen4[0]);
    }

    @Test
    public void wedgesGiveTheParityOfTheCentre() {
        // C 3 with F up (toward the viewer) and I down: F, Cl, Br run anticlockwise, so parity 2.
        // Atom numbers 1 and 2 are also the positions of F and Cl among the neighbours 1, 2, 4, 5.
        Reactant r = new Reactant("CFClBrI", "\n\n\n  5  4  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    1.0000    0.0000 F   0  0\n"
            + "   -1.0000    0.0000    0.0000 Cl  0  0\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n"
            + "    1.0000    0.0000    0.0000 Br  0  0\n"
            + "    0.0000   -1.0000    0.0000 I   0  0\n"
            + "  3  1  1  1\n  3  2  1  0\n  3  4  1  0\n  3  5  1  6\nM  END\n");
        r.assignChirality();
        assertEquals(2, r.molF.stereoParity3[2]);
    }
}
