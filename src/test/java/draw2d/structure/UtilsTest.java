/*
 * Tests the flavonoid tools, which work on fixed folders relative to the working directory. The
 * test writes a glucoside MOL file with tagged comment fields and a names table under
 * c:/home/plant. It then lists the data into foo/flavone.txt, rewrites the MOL files with -r and
 * runs Utils.main for the sugar survey. Each step reads what the earlier steps wrote, so their
 * order matters. The @After method deletes both folder trees. A second test runs Sugar.findCores
 * on rhamnose forms after chirality has been assigned.
 */
package draw2d.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import draw2d.ConnectionTable;
import draw2d.Draw2D;
import draw2d.MOLformat;
import draw2d.Reactant;
import draw2d.SmilesFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * The flavonoid tools on their fixed folders, relative to the working directory: the tables,
 * the rewrite with names, then the survey of sugars.
 */
public class UtilsTest {
    /**
     * Glycoside SMILES with @/@@ marks on every stereocentre of the sugar ring, so the survey can
     * name the sugar.
     */
    private static final String GLUCOSIDE = "O=C1C=C(Oc2cc(O[C@@H]3O[C@H](CO)[C@@H](O)[C@H](O)[C@H]3O)cc(O)c12)c4ccc(O)cc4";

    @After
    public void clean() throws Exception {
        for (String dir : new String[]{"c:", "foo"}) {
            // Skips a folder that a failing test never created.
            if (!new File(dir).exists()) continue;
            try (Stream<java.nio.file.Path> walk = Files.walk(new File(dir).toPath())) {
                // Reverse order puts children before their parents; File.delete cannot remove a
                // folder that still has entries.
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void tablesRewriteAndSurvey() throws Exception {
        File dir = new File("c:/home/plant/mol_20071228/mol/flavone");
        dir.mkdirs();
        new File("foo").mkdirs();
        MOLformat mol = new SmilesFormat(GLUCOSIDE).toMOLformat();
        // Coordinates are laid out before writing, since the tools read the file as a drawn MOL.
        Draw2D.computeCoordinates(mol);
        // Tab-separated tagged fields in the comment line; EXACTMASS appears only here, not in the
        // names table.
        mol.comm3 = "<ID> FL0004\t<NAME> apigenin 7-glucoside\t<FORMULA> C21H20O10\t<EXACTMASS> 432.1056\t<CAS_RN> 578-74-5\t<SMILES> "
            + GLUCOSIDE + "\t";
        try (FileWriter w = new FileWriter(new File(dir, "FL0004.mol"))) { w.write(mol.toString()); }
        try (FileWriter w = new FileWriter("c:/home/plant/flavonoidNamesReduced.txt")) {
            w.write("ID\tNAME\tFORMULA\tX\tCAS\nFL0004\tapigenin 7-glucoside\tC21H20O10\t\t578-74-5\n");
        }

        Utils.listAllFlavonoidData("c:/home/plant/mol_20071228/mol");
        // The listing gives ID, CAS, formula, exact mass from the MOL comment, and name, in an
        // order that differs from the names table.
        assertEquals("FL0004\t578-74-5\tC21H20O10\t432.1056\tapigenin 7-glucoside",
            new String(Files.readAllBytes(new File("foo/flavone.txt").toPath())).trim());

        Utils.clearMOLformat(new String[]{"-r", "c:/home/plant/mol_20071228/mol"});
        String rewritten = new String(Files.readAllBytes(new File(dir, "FL0004.mol").toPath()));
        // The rewrite puts each tagged field on its own line in place of the tab.
        assertTrue(rewritten, rewritten.contains("<ID> FL0004\n<NAME> apigenin 7-glucoside\n"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out));
        try {
            Utils.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // The survey output, captured from System.out, names one beta-D-GLUCOSE.
        assertTrue(out.toString(), out.toString().contains("12\t{beta-D-GLUCOSE=1}"));
    }

    @Test
    public void lSugarsKeepTheirAnomerAndOpenPositions() {
        // alpha-L-rhamnose, then L-rhamnose whose anomeric carbon is left open (parity 3)
        String[][] cases = {{"C[C@@H]1O[C@@H](O)[C@H](O)[C@H](O)[C@H]1O", "alpha-L-RHAMNOSE"},
            {"C[C@@H]1OC(O)[C@H](O)[C@H](O)[C@H]1O", "L-RHAMNOSE"}};
        for (String[] c : cases) {
            MOLformat mol = new SmilesFormat(c[0]).toMOLformat();
            Draw2D.computeCoordinates(mol);
            // Chirality is assigned on mol before the table and the sugar search read it.
            new Reactant("rhamnose", mol).assignChirality();
            ConnectionTable table = new ConnectionTable(mol, false);
            Sugar sugar = new Sugar();
            sugar.findCores(mol, table.trimToReducedCycles(), table);
            // The SMILES is the failure message, so a failing case shows which form was wrong.
            assertEquals(c[0], c[1], sugar.types.get(0).toString());
        }
    }
}
