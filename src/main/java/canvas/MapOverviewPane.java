package canvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * 全体図<br>
 * The whole map drawn small, beside the editor's view; it follows the map's changes.
 */
public class MapOverviewPane extends JPanel {
    private final DrawPane pane;
    private Layer layer = null;

    public MapOverviewPane(JFrame frame, DrawPane pane) {
        this.pane = pane;
        setBackground(Color.gray);
    }

    public void update(Layer layer) {
        this.layer = layer;
        repaint();
    }

    /**
     * The paper, or the map where it reaches beyond the paper, is scaled to fit the pane.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (layer == null) return;
        Rectangle r = new Rectangle(pane.getPaperSize());
        if (!layer.getAll().isEmpty()) r.add(layer.getMinimumSize());
        float scale = Math.min((getWidth() - 10f) / r.width, (getHeight() - 10f) / r.height);
        if (scale <= 0) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(5, 5);
        g2.scale(scale, scale);
        g2.translate(-r.x, -r.y);
        g2.setColor(Color.white);
        g2.fill(r);
        for (AbstractComponent component : layer.getAll()) component.draw(g2, true);
        g2.dispose();
    }
}
