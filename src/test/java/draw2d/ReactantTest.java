package draw2d;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SMILES, formula and mass tool on a MOL file of the sample data.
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
}
