package metabolic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import canvas.DrawPane;

import doctype.AbstractDoc;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A reaction typed by compound names, placed as the insert does: its mapped atoms share colours
 * across the arrow, and the map with it is saved and read back the same.
 */
public class ReactionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() {
        AbstractDoc.init();
    }

    /** the mapping colours saved for the molecule with the id */
    private static String mapped(String text, String id) {
        String block = text.substring(text.indexOf("ID\t" + id + "\n"));
        return block.substring(block.indexOf("Mapped\t") + 7, block.indexOf("\n", block.indexOf("Mapped\t")));
    }

    @Test
    public void typedReactionIsMappedAndSaved() throws Exception {
        DrawPane pane = new DrawPane(null, null);
        DataRepository.EnzData data = new DataRepository.EnzData(0L, "unknown", "unknown",
            "D-Glucose + ATP = D-Glucose 6-phosphate + ADP", (short) -1, (short) -1);
        pane.importArmData(data, new Point2D.Float(0, 0), true);
        assertEquals(3, data.getMapping("D-Glucose + ATP = D-Glucose 6-phosphate + ADP").size());

        File first = tmp.newFile("first.txt"), second = tmp.newFile("second.txt");
        pane.save(first.getPath(), "txt");
        String text = new String(Files.readAllBytes(first.toPath()));
        // glucose's carbon 0 keeps its colour in glucose 6-phosphate; ATP's atoms take another
        String glucose = mapped(text, "C00031").split(" ")[0];
        assertNotEquals("-", glucose);
        assertEquals(glucose, mapped(text, "C00092").split(" ")[0]);
        assertNotEquals(glucose, mapped(text, "C00002").split(" ")[0]);

        // sizes are saved as whole numbers, so the first reading may round the figure's bound
        pane.open(first.getPath(), true, true);
        pane.save(second.getPath(), "txt");
        String again = new String(Files.readAllBytes(second.toPath()));
        assertEquals(text.substring(text.indexOf("///")), again.substring(again.indexOf("///")));
        pane.open(second.getPath(), true, true);
        pane.save(first.getPath(), "txt");
        assertEquals(again, new String(Files.readAllBytes(first.toPath())));
    }
}
