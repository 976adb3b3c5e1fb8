package metabolic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import canvas.DrawPane;

import doctype.AbstractDoc;

import draw2d.SmilesFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import map.EnzMaps;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A reaction typed by compound names, placed as the insert does: its mapped atoms share colours
 * across the arrow, and the map with it is saved and read back the same. Reactions with unusual
 * parts are mapped, and an enzyme figure whose reaction is shown as text keeps its menus.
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

    /** texts of the text areas in c */
    private static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextArea) sb.append(((JTextArea) child).getText());
            else if (child instanceof Container) sb.append(texts((Container) child));
        }
        return sb.toString();
    }

    /**
     * A name not in the database is skipped alone; diphosphate with a partner of two unbridged
     * phosphates, and a C-O-O molecule with pyruvate's carboxyl, are mapped without a crash.
     */
    @Test
    public void reactionsWithUnusualPartsAreMapped() throws Exception {
        DataRepository.EnzData data = new DataRepository.EnzData(0L, "unknown", "unknown",
            "D-Glucose + Nothing + ATP = D-Glucose 6-phosphate + ADP", (short) -1, (short) -1);
        assertEquals(3, data.getMapping("D-Glucose + Nothing + ATP = D-Glucose 6-phosphate + ADP").size());

        File dir = tmp.newFolder("mol");
        AbstractDoc.urlList.add(dir.getPath() + "/");
        Map<String, DataRepository.MolData> molData = new HashMap<String, DataRepository.MolData>(AbstractDoc.compHash);
        String[][] mols = {{"PPI", "OP(=O)(O)OP(=O)(O)O"}, {"MHP", "COO"}};
        for (String[] m : mols) {
            Files.write(new File(dir, m[0] + ".mol").toPath(), new SmilesFormat(m[1]).toMOLformat().toString().getBytes());
            molData.put(m[0].toLowerCase(), new DataRepository.MolData(0L, m[0], m[0], 0.0, (short) -1, (short) (AbstractDoc.urlList.size() - 1)));
        }
        try {
            assertTrue(new EnzMaps().mapping("PPI", "PPI + C00085 = C00009 + C00354", molData, false).size() > 0);
            assertTrue(new EnzMaps().mapping("MHP", "MHP + C00084 = C00022", molData, false).size() > 0);
        } finally {
            AbstractDoc.urlList.remove(AbstractDoc.urlList.size() - 1);
        }
    }

    /** the first reaction has no separator: the view options and the mapping of the other one */
    @Test
    public void reactionShownAsTextKeepsItsMenus() throws Exception {
        DataRepository.EnzData data = new DataRepository.EnzData(0L, "EC 5.3.1.9", "isomerase",
            "glucose phosphate isomerisation; C00092 = C00085", (short) -1, (short) -1);
        EnzFigure enz = new EnzFigure();
        enz.setData(data);
        enz.initialization(new DrawPane(null, null), new Point2D.Float(0, 0));
        for (JMenuItem menu : enz.getEditMenus(null)) {
            if (menu.getText().equals("View")) ((JMenu) menu).getItem(0).doClick();
        }
        enz.outputMapping();
        String shown = "";
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isDisplayable() && ((JDialog) w).getTitle().equals("Mapping Information")) {
                shown = texts((JDialog) w);
                w.dispose();
            }
        }
        assertTrue(shown, shown.contains("C00092 = C00085\n\nSOURCE    C00092"));
    }
}
