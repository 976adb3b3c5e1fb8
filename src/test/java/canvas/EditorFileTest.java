/*
 * Tests either open the full editor window or use a bare DrawPane. Drawings are saved into a
 * temporary folder and opened again. Each open adds a new layer (panel), so the checks count
 * layers and test which one is current. holds searches the window's component tree for the palette
 * and the overview.
 */
package canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JMenuBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor's window as MapView starts it, and its File jobs: a drawing saved in the text
 * format comes back the same, and as PNG and JPEG images of the paper; each panel keeps its own
 * entry and file.
 */
public class EditorFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first walk of the container tree that stops at the first descendant of the given type.
     */
    private static boolean holds(Container c, Class<?> type) {
        for (Component child : c.getComponents())
            if (type.isInstance(child) || (child instanceof Container && holds((Container) child, type))) return true;
        return false;
    }

    @Test
    public void windowHasMenusToolbarsPaletteAndOverview() {
        View.ViewFrame frame = new View.ViewFrame("MapView", false);
        JMenuBar bar = frame.getJMenuBar();
        int items = 0;
        for (int i = 0; i < bar.getMenuCount(); i++) items += bar.getMenu(i).getItemCount();
        // The window must have 6 menus and more than 60 items in all.
        assertEquals(6, bar.getMenuCount());
        assertTrue(items > 60);
        assertTrue(holds(frame.getContentPane(), Palette.Symbols.class));
        assertTrue(holds(frame.getContentPane(), MapOverviewPane.class));
        frame.dispose();
    }

    @Test
    public void savingKeepsItsPanelAndPanelsOfOneTitleStayApart() throws Exception {
        View.ViewFrame frame = new View.ViewFrame("MapView", false);
        DrawPane pane = frame.getCanvas();
        pane.getLayer().addNew(new ShapeRepository.Rect(), new Point2D.Float(20, 30), 0);
        File map1 = tmp.newFile("map1.txt"), map2 = new File(tmp.getRoot(), "map2.txt");
        // The file is saved once and then opened twice with the same flags. Each open adds a
        // layer, so layers 1 and 2 each hold the one saved rectangle, and the last one opened is
        // current.
        pane.save(map1.getPath(), "txt");
        pane.open(map1.getPath(), true, true);
        pane.open(map1.getPath(), true, true);
        Layer[] layers = pane.getLayers();
        assertTrue(pane.getLayer() == layers[2]);
        assertEquals(1, layers[1].getAll().size());
        assertEquals(1, layers[2].getAll().size());

        // Saving under a new name must keep the current layer and give the window the new file
        // name as its title.
        pane.save(map2.getPath(), "txt");
        assertTrue(pane.getLayer() == layers[2]);
        assertEquals("map2.txt", frame.getTitle());
        // The PNG goes next to the text file as map2.txt.png. The text file must still begin with
        // the first record of the text format.
        pane.save(map2.getPath(), "png");
        assertTrue(new String(Files.readAllBytes(map2.toPath())).startsWith("Component\t1"));
        assertTrue(new File(tmp.getRoot(), "map2.txt.png").exists());
        frame.dispose();
    }

    @Test
    public void savedDrawingOpensTheSame() throws Exception {
        DrawPane pane = new DrawPane(null, null);
        Layer layer = pane.getLayer();
        AbstractComponent rect = new ShapeRepository.Rect(), oval = new ShapeRepository.Oval();
        layer.addNew(rect, new Point2D.Float(20, 30), 10);
        rect.setRectBound(100, 50);
        rect.creationEndProcess();
        ((ShapeRepository.Rect) rect).setText("say \"hi\"\nnext");
        layer.addNew(oval, new Point2D.Float(200, 150), 10);
        oval.setRectBound(60, 40);
        oval.creationEndProcess();
        LineRepository.Connector arrow = new LineRepository.Connector(LineRepository.LineBase.TRIANGLE, false);
        arrow.initialization(pane, new Point2D.Float(0, 0));
        arrow.connectComponents(rect, oval);
        arrow.setRectBound();
        layer.add(arrow);

        File first = tmp.newFile("map.txt"), second = tmp.newFile("again.txt");
        pane.save(first.getPath(), "txt");
        // Opening on the bare pane adds a second layer. The connector read back must point at the
        // rectangle read back, the same object, not at a copy.
        pane.open(first.getPath(), true, true);
        assertEquals(2, pane.getLayers().length);
        assertEquals(3, pane.getLayer().getAll().size());
        LineRepository.Connector read = (LineRepository.Connector) pane.getLayer().getAll().get(2);
        assertTrue(read.getSource() == pane.getLayer().getAll().get(0));
        assertEquals("say \"hi\"\nnext", ((ShapeRepository.Rect) pane.getLayer().getAll().get(0)).getText());
        pane.save(second.getPath(), "txt");
        // Saving the reopened drawing must give a file identical to the first, so reading loses
        // nothing the format writes.
        assertEquals(new String(Files.readAllBytes(first.toPath())), new String(Files.readAllBytes(second.toPath())));

        // "map" gets ".png" added, while "map.jpg" is kept as given. The checks expect a paper of
        // 700 by 500 pixels.
        pane.save(new File(tmp.getRoot(), "map").getPath(), "png");
        pane.save(new File(tmp.getRoot(), "map.jpg").getPath(), "jpg");
        assertEquals(700, ImageIO.read(new File(tmp.getRoot(), "map.png")).getWidth());
        assertEquals(500, ImageIO.read(new File(tmp.getRoot(), "map.jpg")).getHeight());
    }
}
