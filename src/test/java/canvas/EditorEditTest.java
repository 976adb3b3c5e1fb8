/*
 * Each test builds its own DrawPane and works only through what a user's actions reach. Mouse
 * events are dispatched to the pane, and actions from ActionRepository and the pane's own methods
 * change it. Every check then reads the pane's current Layer. Private dialog fields are reached by
 * reflection so that their Enter handling runs as typing would trigger it.
 */
package canvas;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * Editing a map as the user does it: a palette symbol drawn and moved with the mouse, undone and
 * redone; a deletion undone and redone; align, parallel connectors and z-order; a font style kept,
 * a line's arrow heads restored and a flat line resized by the properties; a bad Find keyword told.
 */
public class EditorEditTest {

    /**
     * Every event reports button 1 as held, at the current time. The clicks value is the click
     * count: 1 for press and release, 0 for drag.
     */
    private static void mouse(DrawPane pane, int id, int x, int y, int clicks) {
        pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
            x, y, clicks, false, MouseEvent.BUTTON1));
    }

    /**
     * Goes from the press straight to the end point in one drag event, with no steps in between,
     * then releases there.
     */
    private static void drag(DrawPane pane, int x0, int y0, int x1, int y1) {
        mouse(pane, MouseEvent.MOUSE_PRESSED, x0, y0, 1);
        mouse(pane, MouseEvent.MOUSE_DRAGGED, x1, y1, 0);
        mouse(pane, MouseEvent.MOUSE_RELEASED, x1, y1, 1);
    }

    @Test
    public void drawMoveUndoRedo() {
        DrawPane pane = new DrawPane(null, null);
        // Performing AddSymbol with a Rect arms the pane, so the next drag draws the rectangle.
        // Afterwards the pane is back in EDIT_MODE, as checked below.
        ActionRepository.AddSymbol add = new ActionRepository.AddSymbol(pane, IconRepository.blank("x:Rectangle"));
        add.setSymbol(new ShapeRepository.Rect());
        add.actionPerformed(null);
        drag(pane, 100, 100, 200, 160);
        assertEquals(1, pane.getLayer().getAll().size());
        AbstractComponent rect = pane.getLayer().getAll().get(0);
        // The press point (100,100) becomes the origin, and the release at (200,160) gives a size
        // of 100 by 60.
        assertEquals(new Rectangle2D.Float(100, 100, 100, 60), rect.rectBound);
        assertEquals(DrawPane.EDIT_MODE, pane.getModeType());

        // The press at (150,130) lands inside the rectangle, so the drag moves it by (20,20), from
        // (100,100) to (120,120). Undo and Redo must switch between exactly those two places.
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
        // The state stored here still holds the oval, and the Undo below must bring that one
        // component back.
        pane.store();
        new ActionRepository.Delete(pane).actionPerformed(null);
        assertEquals(0, pane.getLayer().getAll().size());
        new ActionRepository.Undo(pane).actionPerformed(null);
        assertEquals(1, pane.getLayer().getAll().size());
        new ActionRepository.Redo(pane).actionPerformed(null);
        assertEquals(0, pane.getLayer().getAll().size());
    }

    @Test
    public void alignReattachesConnectorsAndForwardStepsPastUnselected() {
        DrawPane pane = new DrawPane(null, null);
        Layer layer = pane.getLayer();
        AbstractComponent[] r = new AbstractComponent[3];
        for (int i = 0; i < 3; i++) {
            r[i] = new ShapeRepository.Rect();
            // The rectangles start at (20,20), (170,120) and (320,220), each 60 by 40 once sized,
            // so they sit on different rows before aligning.
            layer.addNew(r[i], new Point2D.Float(20 + 150 * i, 20 + 100 * i), 0);
            r[i].setRectBound(60, 40);
            r[i].creationEndProcess();
        }
        LineRepository.Connector arrow = new LineRepository.Connector(LineRepository.LineBase.TRIANGLE, false);
        arrow.initialization(pane, new Point2D.Float(0, 0));
        arrow.connectComponents(r[0], r[2]);
        arrow.setRectBound();
        layer.add(arrow);
        pane.selectAllSymbols();
        // After aligning, the connector from the first to the third rectangle must run along the
        // first rectangle's row, within 1 pixel, so aligning moves the attached connector too.
        pane.alignSelectedHorizontally(0);
        assertEquals(r[0].getRectBound().getCenterY(), arrow.getRectBound().getCenterY(), 1);
        // A second connector joins the same pair but is not added to the layer. Reconnecting the
        // first one afterwards must still leave its two ends level.
        LineRepository.Connector second = new LineRepository.Connector(LineRepository.LineBase.TRIANGLE, false);
        second.initialization(pane, new Point2D.Float(0, 0));
        second.connectComponents(r[0], r[2]);
        arrow.reconnectComponents(r[0]);
        assertEquals(arrow.srcPos.y, arrow.tgtPos.y, 1);

        // The layer order is reset to the three rectangles alone, r0, r1, r2, and the bottom two
        // are selected.
        layer.setAll(new java.util.ArrayList<AbstractComponent>(java.util.Arrays.asList(r)));
        layer.addSelected(r[0]);
        layer.addSelected(r[1]);
        // The selected pair moves up as a block past the one unselected shape: r0, r1, r2 becomes
        // r2, r0, r1. Sending backward must undo that exactly.
        pane.bringForward();
        assertEquals(java.util.Arrays.asList(r[2], r[0], r[1]), layer.getAll());
        pane.sendBackward();
        assertEquals(java.util.Arrays.asList(r), layer.getAll());
    }

    @Test
    public void propertiesKeepFontStyleAndCancelRestoresArrowHeads() throws Exception {
        DrawPane pane = new DrawPane(null, null);
        ShapeRepository.Rect rect = new ShapeRepository.Rect();
        pane.getLayer().addNew(rect, new Point2D.Float(10, 10), 0);
        rect.creationEndProcess();
        // Bold is set before the dialog round trip. Exporting to the dialog and importing back
        // must not reset the style to plain.
        rect.changeFont(1.0f, java.awt.Font.BOLD);
        PropertiesDialog boxDialog = new PropertiesDialog(null, pane);
        rect.exportProperties(boxDialog);
        rect.importProperties(boxDialog);
        assertEquals(java.awt.Font.BOLD, rect.fontStyle.getStyle());

        LineRepository.Line line = new LineRepository.Line(LineRepository.LineBase.NONE, false);
        pane.getLayer().addNew(line, new Point2D.Float(10, 10), 0);
        line.setPoint(1, 90, 0);
        line.setRectBound();
        PropertiesDialog dialog = new PropertiesDialog(null, pane);
        line.exportProperties(dialog);
        // Importing sets new arrow heads at both ends. restoreProperties must then bring back the
        // NONE heads the line was built with.
        dialog.setComponentArrowProperty(LineRepository.LineBase.TRIANGLE, LineRepository.LineBase.WEDGE, 1, 1);
        line.importProperties(dialog);
        assertEquals(true, line.isSrcDirected());
        line.restoreProperties();
        assertEquals(false, line.isSrcDirected() || line.isTgtDirected());
        // Enter is fired on the dialog's private height and width fields for the flat line. There
        // is no assertion, so the test passes as long as neither handler throws.
        for (String name : new String[] {"heightField", "widthField"}) {
            java.lang.reflect.Field field = PropertiesDialog.class.getDeclaredField(name);
            field.setAccessible(true);
            ((javax.swing.JTextField) field.get(dialog)).postActionEvent();
        }
    }

    @Test
    public void findTellsAnInvalidKeyword() throws Exception {
        javax.swing.JLabel message = new javax.swing.JLabel();
        // The pane gets the message label, and Find reports through it. An unbalanced "glc(" must
        // be rejected with a message that ends with the keyword as typed.
        DialogRepository.Find find = new DialogRepository.Find(null, new DrawPane(null, message));
        java.lang.reflect.Field input = DialogRepository.Find.class.getDeclaredField("inputField");
        input.setAccessible(true);
        ((javax.swing.JTextField) input.get(find)).setText("glc(");
        find.actionPerformed(new java.awt.event.ActionEvent(find, 0, "Find"));
        assertEquals(true, message.getText().endsWith("glc("));
    }
}
