/*
 * Builds the two windows that host a DrawPane: a preview frame with one toolbar that zooms its
 * content to fit, and the main editing frame with menus, palette, overview pane and scrolling.
 * Base owns the menu bar, canvas and status label, and each subclass constructor creates the
 * canvas before anything uses it. The preview resets the paper to the layer's minimum size on each
 * layout, and its read methods load content, then pack and show. In the main frame, presses and
 * releases on a scrollbar set and clear the canvas scroll flag.
 */
package canvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;

import metabolic.DataRepository;

import util.SScrollPane;

public interface View {
    abstract class Base extends JFrame {
        protected JMenuBar jMenuBar = new JMenuBar();
        protected DrawPane canvas = null;
        protected JLabel message = new JLabel("MapView");

        /**
         * Default resize packs the frame to its preferred size; ViewFrame overrides it to do
         * nothing.
         */
        protected void resize() {
            super.pack();
        }

        /**
         * Does nothing here; only ViewFrame, which owns a scroll pane, moves the view.
         */
        protected void scroll(int dx, int dy) {
        }

        public DrawPane getCanvas() {
            return canvas;
        }
    }

    /*
        frame suitable for preview
     */
    class PreviewFrame extends Base {
        private JToolBar toolBar = new JToolBar();

        public PreviewFrame() {
            canvas = new DrawPane(this, message);
            //  add menu bar
            setJMenuBar(jMenuBar);
            //  add toolbar to north
            Container cp = getContentPane();
            cp.setLayout(new BorderLayout());
            cp.add(canvas, BorderLayout.CENTER);
            cp.add(toolBar, BorderLayout.NORTH);
            toolBar.setRollover(true);
            canvas.prepareMenusForPreview(toolBar);

            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent evt) {
                    // Fits the layer into the canvas: the layer's minimum size at the current
                    // zoom, plus 20 units of margin, is compared with the canvas size, and the
                    // zoom is multiplied by the smaller ratio. A 200x100 layer at zoom 1 becomes
                    // 220x120; a 440x180 canvas gives sx=2 and sy=1.5, so the zoom becomes 1.5.
                    // The int fields truncate after scaling.
                    Dimension d = canvas.getLayer().getMinimumSize().getSize();
                    float scaleF = canvas.getZoomScale();
                    d.width *= scaleF;
                    d.height *= scaleF;
                    d.width += 20; // margin
                    d.height += 20; // margin

                    Dimension m = canvas.getSize();
                    float sx = 1f * m.width / d.width;
                    float sy = 1f * m.height / d.height;
                    canvas.zoomChangeTo(scaleF * Math.min(sx, sy));
                }
            });
        }

        public void read(DataRepository.Base base) {
            canvas.newDraw(base.firstName(), true);
            // Sets zoom 1.5 before importing at the origin, then clears the selection so no
            // imported symbol stays selected in the preview.
            canvas.zoomChangeTo(1.5f);
            canvas.importArmData(base, new Point2D.Float(0, 0), true);
            canvas.unselectAllSymbols();
            adjustSize();
        }

        public void read(String name, AbstractComponent symbol) {
            canvas.newDraw(name, true);
            // Puts the one symbol at (5, 5) on the fresh drawing before the frame is sized.
            canvas.getLayer().addNew(symbol, new Point2D.Float(5, 5), 0);
            adjustSize();
        }

        public void adjustSize() {
            // The paper takes the layer's minimum size before pack, so the packed frame fits the
            // content; only then is the frame shown.
            Dimension d = canvas.getLayer().getMinimumSize().getSize();
            canvas.setPaperSize(d);
            pack();
            setVisible(true);
        }

        public void doLayout() {
            // Resets the paper to the layer's size on every layout pass, before the children are
            // laid out.
            Dimension d = canvas.getLayer().getMinimumSize().getSize();
            canvas.setPaperSize(d);
            super.doLayout();
        }
    }
    /*-------------------------------------------------------
        frame for cellular image
     */
    class ViewFrame extends Base {
        private Palette.Symbols symbolPalette = null;
        private JToolBar basicToolBar = new JToolBar();
        private JToolBar figureToolBar = new JToolBar();
        private scrollBarListener sbListener = new scrollBarListener();

        private SScrollPane jsc = null;

        /**
         * Holds its own canvas reference, which setCanvas must fill before any scrollbar is
         * pressed.
         */
        class scrollBarListener implements MouseListener {
            DrawPane canvas = null;

            public void setCanvas(DrawPane drawCanvas) {
                canvas = drawCanvas;
            }

            public void mousePressed(MouseEvent e) {
                // The flag stays set while a scrollbar is held down; release clears it and
                // repaints once.
                canvas.setScrollFlag(true);
            }

            public void mouseReleased(MouseEvent e) {
                canvas.setScrollFlag(false);
                canvas.repaint();
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
            }
        }

        protected void resize() {
        }

        protected void scroll(int dx, int dy) {
            JScrollBar horBar = jsc.getHorizontalScrollBar();
            JScrollBar verBar = jsc.getVerticalScrollBar();
            horBar.setValue(horBar.getValue() + dx);
            verBar.setValue(verBar.getValue() + dy);
        }

        public ViewFrame(String title, boolean isApplet) {     // main constructor
            // The canvas must exist first, since the listener, palette, overview pane and menus
            // are each built around it.
            canvas = new DrawPane(this, message);
            canvas.setShowGrid(true);
            canvas.setSnapGrid(true);
            sbListener.setCanvas(canvas);

            setJMenuBar(jMenuBar);      // attach menu bar to frame

            symbolPalette = new Palette.Symbols(canvas);
            MapOverviewPane summaryPane = new MapOverviewPane(this, canvas);
            basicToolBar.setRollover(true);
            figureToolBar.setRollover(true);
            // Hands the menu bar, palette and both toolbars to the canvas, which fills them with
            // its menus and tools.
            canvas.prepareMenusForViewFrame(jMenuBar, symbolPalette,
                    basicToolBar, figureToolBar);
            canvas.addSummaryPanel(summaryPane);

            setTitle(title);        // set title of frame
            if (isApplet) {            // if this is called as an applet
                // on closing, tell the user how to quit the applet
                addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        JOptionPane.showMessageDialog(null,
                                AbstractComponent.IS_JP ? "Ｊａｖａアプレットを終了するにはブラウザのページを閉じてください。" :
                                        "This is a Java applet. Close your browser page to quit.");
                    }
                });
            }

            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent evt) {
                    // Each frame resize has the canvas recompute its paper size.
                    canvas.rescalePaperSize();
                }
            });

            //  add sheet and draw frame to center

            getContentPane().setLayout(new BorderLayout());

            jsc = new SScrollPane(canvas);
            // Both scrollbars report presses to sbListener and move 25 units per step.
            jsc.getVerticalScrollBar().addMouseListener(sbListener);
            jsc.getVerticalScrollBar().setUnitIncrement(25);
            jsc.getHorizontalScrollBar().addMouseListener(sbListener);
            jsc.getHorizontalScrollBar().setUnitIncrement(25);
            jsc.setBackground(Color.gray);

            JViewport jvp = jsc.getViewport();
            canvas.setViewport(jvp);

            JSplitPane splitPane = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT, summaryPane, jsc);
            splitPane.setOneTouchExpandable(true);
            // Gives the overview a starting width of 250 in the split pane; the zero height is
            // left to the layout.
            summaryPane.setPreferredSize(new Dimension(250, 0));

            JPanel panel = new JPanel(false);
            panel.setLayout(new BorderLayout());
            panel.add(basicToolBar, BorderLayout.NORTH);
            panel.add(figureToolBar, BorderLayout.SOUTH);
            panel.add(splitPane, BorderLayout.CENTER);

            Container contentPane = getContentPane();
            // Clears the content pane, then adds the toolbars and split pane as one panel, with
            // the status label at the bottom.
            contentPane.removeAll();
            contentPane.add(panel, BorderLayout.CENTER);
            contentPane.add(message, BorderLayout.SOUTH);

            pack();
        }
    }
}
