package searchPane;

import static org.junit.Assert.assertEquals;

import canvas.DrawPane;
import canvas.LineRepository;
import canvas.TextRepository;

import doctype.AbstractDoc;

import draw2d.SmilesFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;

import metabolic.DataRepository;
import metabolic.MolFigure;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Results of the search panes placed on a map as a drop places them: a compound with its name,
 * and a path whose molecules and arrows are not placed twice, beside a molecule of no database.
 */
public class BasePaneTest {

    @BeforeClass
    public static void load() {
        AbstractDoc.init();
    }

    private static void collect(Container c, List<Component> found) {
        for (Component child : c.getComponents()) {
            found.add(child);
            if (child instanceof Container) collect((Container) child, found);
        }
    }

    /** searches with the pane's fields filled in order, and gives the only result */
    private static DataRepository.Base search(int kind, String... words) {
        BasePane pane = new BasePane(kind);
        List<Component> all = new ArrayList<Component>();
        collect(pane, all);
        int i = 0;
        JList list = null;
        for (Component c : all) {
            if (c instanceof JTextField && i < words.length) ((JTextField) c).setText(words[i++]);
            if (c instanceof JList) list = (JList) c;
        }
        pane.actionPerformed(null);
        assertEquals(1, list.getModel().getSize());
        return (DataRepository.Base) list.getModel().getElementAt(0);
    }

    private static int count(DrawPane pane, Class<?> type) {
        int n = 0;
        for (Object c : pane.getLayer().getAll()) if (type.isInstance(c)) n++;
        return n;
    }

    @Test
    public void compoundAndPathArePlaced() {
        DrawPane pane = new DrawPane(null, null);
        pane.importArmData(search(BasePane.MOLECULE, "", "C00022"), new Point2D.Float(30, 300), true);
        assertEquals(1, count(pane, MolFigure.class));
        assertEquals(1, count(pane, TextRepository.MolName.class));

        MolFigure typed = new MolFigure(null, "user input", new SmilesFormat("CCO").toMOLformat());
        pane.getLayer().addNew(typed, new Point2D.Float(400, 300), 0);
        DataRepository.Base path = search(BasePane.PATHWAY, "3-Phospho-D-glycerate", "Acetaldehyde");
        pane.importArmData(path, new Point2D.Float(0, 0), true);
        pane.importArmData(path, new Point2D.Float(0, 0), true);
        // pyruvate was there already, and the second drop finds everything in place
        assertEquals(6, count(pane, MolFigure.class));
        assertEquals(4, count(pane, LineRepository.EnzArrow.class));
    }
}
