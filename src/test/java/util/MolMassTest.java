package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Masses of formulas and the valences that ConnectionTable counts implicit hydrogens with. */
public class MolMassTest {

    @Test
    public void massesOfFormulas() {
        assertEquals(180.0634, MolMass.molecularMass("C6H12O6", true), 1e-4);
        assertEquals(180.1559, MolMass.molecularMass("C6H12O6", false), 1e-4);
        assertEquals(46.0419, MolMass.molecularMass("C2H6O", true), 1e-4);
        assertEquals(46.0684, MolMass.molecularMass("C2H6O", false), 1e-4);
        // as draw2d.structure.Utils writes it
        assertEquals("180.0634", MolMass.massFormat.format(MolMass.molecularMass("C6H12O6", true)));
    }

    @Test
    public void twoLetterAndUnknownSymbols() {
        assertEquals(17, MolMass.atomicNumber("Cl"));
        assertEquals(0, MolMass.atomicNumber("R"));
        assertEquals(0, MolMass.atomicValence("R"));
        // Cl is chlorine, not C plus l; R (from Reactant.toFormula) adds nothing
        assertEquals(MolMass.molecularMass("C2H5", true) + 34.96885268,
                     MolMass.molecularMass("C2H5ClR", true), 1e-9);
    }

    /** Bonds an atom takes, as ConnectionTable.countImplicitHydrogens works it out. */
    private static int bonds(String symbol, int charge) {
        return Math.abs(MolMass.atomicValence(symbol) - charge);
    }

    @Test
    public void valencesFollowCharge() {
        assertEquals(4, bonds("C", 0));
        assertEquals(3, bonds("C", 1));
        assertEquals(3, bonds("N", 0));
        assertEquals(4, bonds("N", 1));
        assertEquals(2, bonds("N", -1));
        assertEquals(1, bonds("O", -1));
        assertEquals(3, bonds("O", 1));
        assertEquals(1, bonds("S", -1));
        assertEquals(4, bonds("P", 1));
        assertEquals(0, bonds("Cl", -1));
        assertEquals(4, bonds("B", -1));
        assertEquals(0, bonds("Na", 1));
        assertEquals(0, bonds("Mg", 2));
    }
}
