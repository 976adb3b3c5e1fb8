/*
 * Runs MolOutput in two ways. The batch entry point gets the same option array as a command line,
 * over a temporary folder tree. A single molecule is read onto a fresh MolOutput, and the test
 * checks its layer and paper size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch converter: one image per MOL file of a folder tree, and a molecule read onto its own
 * pane sizes the paper.
 */
public class MolOutputTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAnImagePerFileOfTheFolders() throws Exception {
        File in = tmp.newFolder("in"), out = tmp.newFolder("out");
        new File(in, "sub").mkdir();
        Files.copy(new File("data/mol/C00022.mol").toPath(), new File(in, "pyruvate.mol").toPath());
        Files.copy(new File("data/mol/C00031.mol").toPath(), new File(in, "sub/glucose.mol").toPath());
        // The last argument is the input folder and "-o" the output folder. The check below reads
        // each image flat in the output folder under its base name, even the one from "sub", and
        // expects it 120 pixels wide.
        MolOutput.convertToJPGformat(new String[]{"-p", "-z", "120", "-o", out.getPath(), in.getPath()});
        for (String name : new String[]{"pyruvate.png", "glucose.png"})
            assertEquals(120, ImageIO.read(new File(out, name)).getWidth());
    }

    @Test
    public void readSizesThePaperToTheMolecule() {
        MolOutput output = new MolOutput();
        output.read("ethanol", "CCO");
        Dimension d = output.getPaperSize();
        assertEquals(1, output.getLayer().getAll().size());
        // The bounds are loose on purpose: the test checks that the paper follows the molecule,
        // not the exact size.
        assertTrue(d.toString(), d.width > 40 && d.height > 20 && d.width < 200);
    }
}
