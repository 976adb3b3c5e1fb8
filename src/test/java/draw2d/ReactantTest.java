package draw2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SMILES, formula and mass tool on a MOL file of the sample data; rings and isotopes of
 * SMILES.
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
}
