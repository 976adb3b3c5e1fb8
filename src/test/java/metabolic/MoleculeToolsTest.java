/*
 * Drives the tools of a MolFigure placed on a DrawPane. Edit Structure opens a MolEdit in the
 * frame titled "MOL-format Editor": Apply keeps the figure's changed molecule and Cancel restores
 * its text. The Instantiate menu gives R atoms a chain. A found path is imported and an atom is
 * traced from pyruvate along its arrows, and SpeciesDialog lists the metabolites of the map. The
 * data is loaded once by AbstractDoc.init; the editor is reached through menu items and frames
 * found by text and type.
 */
package metabolic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import canvas.DrawPane;

import doctype.AbstractDoc;
import doctype.PathDoc;
import doctype.SpeciesDialog;

import draw2d.MOLformat;
import draw2d.SmilesFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools of a molecule on the map: the structure editor keeps its changes on Apply and drops
 * them on Cancel, the chains of R atoms, tracing an atom along the enzyme arrows of a path, and
 * the metabolites of the map.
 */
public class MoleculeToolsTest {

    @BeforeClass
    public static void load() {
        AbstractDoc.init();
    }

    private static MolFigure place(DrawPane pane, String smiles) {
        MolFigure mf = new MolFigure(null, "user input", new SmilesFormat(smiles).toMOLformat());
        // Auto drawing is turned on, since a molecule from SMILES has no coordinates of its own.
        mf.setAutoDrawing(true);
        pane.getLayer().addNew(mf, new Point2D.Float(10, 10), 0);
        return mf;
    }

    private static JMenuItem item(List<JMenuItem> items, String text) {
        // Exact text match; returns null if no item has that text.
        for (JMenuItem item : items) if (item.getText().equals(text)) return item;
        return null;
    }

    /**
     * Depth-first search that returns the first component of the type in child order, or null.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** edits the structure in the editor, then leaves it by Apply or Cancel */
    private static String edit(DrawPane pane, MolFigure mf, boolean apply) throws Exception {
        item(mf.getEditMenus(pane), "Edit Structure").doClick();
        MolEdit editor = null;
        // Only displayable frames count, so editors disposed by earlier edits are passed over; if
        // several match, the last one wins.
        for (Frame f : Frame.getFrames())
            if (f.isDisplayable() && f.getTitle().equals("MOL-format Editor")) editor = find(f, MolEdit.class);
        // The change is made on the figure's own molecule while the editor is open, so Cancel has
        // to undo it for the text to match again.
        mf.react.molF.tx[0] += 2;
        editor.exitAction(apply);
        // Waits until the events queued by exitAction have run on the event thread before the
        // molecule is read.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        return mf.react.molF.toString();
    }

    @Test
    public void editorAppliesOrCancels() throws Exception {
        DrawPane pane = new DrawPane(null, null);
        MolFigure mf = place(pane, "CC(=O)O");
        String before = mf.react.molF.toString();
        assertEquals(before, edit(pane, mf, false));
        assertNotEquals(before, edit(pane, mf, true));
    }

    /** Cancel after unfolding, and ordering the atoms of a larger molecule opened in the editor */
    @Test
    public void editorCancelsUnfoldingAndNumbersAnOpenedFile() throws Exception {
        DrawPane pane = new DrawPane(null, null);
        MolFigure mf = place(pane, "CC(=O)OCC");
        Vector<int[]> ethyl = new Vector<int[]>();
        ethyl.add(new int[] {3, 4, 5});
        // Folds the region {3, 4, 5} of the ethyl ester under the label Et, so before includes the
        // fold.
        mf.react.molF.foldChemicalGroup(ethyl, "Et");
        String before = mf.react.molF.toString();
        File mol = File.createTempFile("larger", ".mol");
        mol.deleteOnExit();
        Files.write(mol.toPath(), new SmilesFormat("CCCCCCCCCC").toMOLformat().toString().getBytes());
        // The static chooser is replaced by one that approves at once and returns the temporary
        // file, so FileOpen loads it with no dialog. The finally block clears it again for other
        // tests.
        MolFigure.chooser = new JFileChooser() {
            public int showOpenDialog(Component parent) { return APPROVE_OPTION; }
            public File getSelectedFile() { return mol; }
        };
        try {
            item(mf.getEditMenus(pane), "Edit Structure").doClick();
            MolEdit editor = null;
            for (Frame f : Frame.getFrames())
                if (f.isDisplayable() && f.getTitle().equals("MOL-format Editor")) editor = find(f, MolEdit.class);
            editor.actionPerformed(new ActionEvent(editor, 0, MolEdit.RESETABB));
            editor.new FileOpen().actionPerformed(null);
            editor.actionPerformed(new ActionEvent(editor, 0, MolEdit.AUTO));
            editor.exitAction(false);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        } finally {
            MolFigure.chooser = null;
        }
        // After Cancel, the figure's text equals the folded text taken before the editor was
        // opened.
        assertEquals(before, mf.react.molF.toString());
    }

    @Test
    public void chainOfAnRAtomIsChosen() {
        DrawPane pane = new DrawPane(null, null);
        MolFigure mf = place(pane, "[R]C(=O)OCC(COP(=O)([O-])OCC[N+](C)(C)C)OC(=O)[R]");
        JMenu instantiate = (JMenu) item(mf.getEditMenus(pane), "Instantiate");
        // Item 1 of Instantiate is a submenu for R atoms, and its item 1 a submenu of chains.
        JMenu r = (JMenu) instantiate.getItem(1), acyl = (JMenu) r.getItem(1);
        acyl.getItem(0).doClick();
        MOLformat m = mf.react.molF;
        // Atom 0, the first [R] in the SMILES, takes the chosen chain as its symbol.
        assertEquals("R=[16:0]", m.atomSymbol[0]);
        // toggling the ordering rebuilds the menu once each time
        JMenuItem ordering = instantiate.getItem(0);
        for (int i = 0; i < 3; i++) ordering.doClick();
        // Three toggles leave one listener, so rebuilding the menu does not stack listeners.
        assertEquals(1, ordering.getActionListeners().length);
    }

    @Test
    public void traceFollowsThePathsArrowsAndMapIsCounted() throws Exception {
        DrawPane pane = new DrawPane(null, null);
        Object[] found = new PathDoc(null).searchInDoc(new String[] {"FROM", "TO"}, new String[] {"C00022", "C00084"}, false);
        // Places the path's compounds on the pane; the loop below takes any MolFigure that is not
        // C00022 as acetaldehyde, so it expects exactly two.
        pane.importArmData((DataRepository.Base) found[0], new Point2D.Float(20, 20), true);
        MolFigure pyruvate = null, acetaldehyde = null;
        for (Object c : pane.getLayer().getAll()) {
            if (!(c instanceof MolFigure)) continue;
            if (((MolFigure) c).getData().id().equals("C00022")) pyruvate = (MolFigure) c;
            else acetaldehyde = (MolFigure) c;
        }
        // Trace mode is switched on before the position is propagated.
        pane.toggleTraceMode();
        // pyruvate's methyl carbon (atom 0) is acetaldehyde's methyl carbon
        pane.getLayer().propagateTracePosition(pyruvate, 0, true);
        // Exactly one atom of acetaldehyde is highlighted; the failure message shows which bits
        // were set.
        assertTrue(acetaldehyde.getHighlights().toString(), acetaldehyde.getHighlights().cardinality() == 1);

        JTable table = find(new SpeciesDialog(pane).getContentPane(), JTable.class);
        // One row per metabolite on the map: pyruvate and acetaldehyde.
        assertEquals(2, table.getRowCount());
    }
}
