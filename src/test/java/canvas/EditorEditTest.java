package canvas;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * Editing a map as the user does it: a palette symbol drawn and moved with the mouse, undone and
 * redone; a deletion undone and redone; a line's arrow heads restored when the properties are cancelled.
 */
public class EditorEditTest {

    private static void mouse(DrawPane pane, int id, int x, int y, int clicks) {
        pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
            x, y, clicks, false, MouseEvent.BUTTON1));
    }

    private static void drag(DrawPane pane, int x0, int y0, int x1, int y1) {
        mouse(pane, MouseEvent.MOUSE_PRESSED, x0, y0, 1);
        mouse(pane, MouseEvent.MOUSE_DRAGGED, x1, y1, 0);
        mouse(pane, MouseEvent.MOUSE_RELEASED, x1, y1, 1);
    }

    @Test
    public void drawMoveUndoRedo() {
        DrawPane pane = new DrawPane(null, null);
        ActionRepository.AddSymbol add = new ActionRepository.AddSymbol(pane, IconRepository.blank("x:Rectangle"));
        add.setSymbol(new ShapeRepository.Rect());
        add.actionPerformed(null);
        drag(pane, 100, 100, 200, 160);
        assertEquals(1, pane.getLayer().getAll().size());
        AbstractComponent rect = pane.getLayer().getAll().get(0);
        assertEquals(new Rectangle2D.Float(100, 100, 100, 60), rect.rectBound);
        assertEquals(DrawPane.EDIT_MODE, pane.getModeType());

        drag(pane, 150, 130, 170, 150);
        assertEquals(new Point2D.Float(120, 120), pane.getLayer().getAll().get(0).getLocation());
        new ActionRepository.Undo(pane).actionPerformed(null);
        assertEquals(new Point2D.Float(100, 100), pane.getLayer().getAll().get(0).getLocation());
        new ActionRepository.Redo(pane).actionPerformed(null);
        assertEquals(new Point2D.Float(120, 120), pane.getLayer().getAll().get(0).getLocation());
    }

    @Test
    public void deletionIsUndone() {
        DrawPane pane = new DrawPane(null, null);
        pane.getLayer().addNew(new ShapeRepository.Oval(), new Point2D.Float(50, 50), 0);
        pane.store();
        new ActionRepository.Delete(pane).actionPerformed(null);
        assertEquals(0, pane.getLayer().getAll().size());
        new ActionRepository.Undo(pane).actionPerformed(null);
        assertEquals(1, pane.getLayer().getAll().size());
        new ActionRepository.Redo(pane).actionPerformed(null);
        assertEquals(0, pane.getLayer().getAll().size());
    }

    @Test
    public void cancelRestoresArrowHeads() {
        DrawPane pane = new DrawPane(null, null);
        LineRepository.Line line = new LineRepository.Line(LineRepository.LineBase.NONE, false);
        pane.getLayer().addNew(line, new Point2D.Float(10, 10), 0);
        PropertiesDialog dialog = new PropertiesDialog(null, pane);
        line.exportProperties(dialog);
        dialog.setComponentArrowProperty(LineRepository.LineBase.TRIANGLE, LineRepository.LineBase.WEDGE, 1, 1);
        line.importProperties(dialog);
        assertEquals(true, line.isSrcDirected());
        line.restoreProperties();
        assertEquals(false, line.isSrcDirected() || line.isTgtDirected());
    }
}
