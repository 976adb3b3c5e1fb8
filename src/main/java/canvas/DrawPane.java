/*
 * Keeps a list of open panels (Layers) with one current panel, and every editing call acts on that
 * current one; changeLayer resets the mode, the undo snapshots, the combo box and the Director's
 * enabled actions whenever the current panel switches. Mouse presses, drags and releases are
 * turned into pressPoint, dragPoint and dragMode. paintComponent draws these as a dashed band or a
 * temporary outline, and mouseReleased commits them to the Layer, after which store takes an undo
 * snapshot. Files are read through readComponents and createComponent, which build each component
 * from its label line, and are written back with integer labels that carry the links between
 * components. The clipboard, the Director list and the viewer options are static and shared by
 * every pane, so a copy made in any pane enables Paste in all of them.
 */
package canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import doctype.PathDoc;

import metabolic.DataRepository;
import metabolic.EnzFigure;
import metabolic.MolFigure;
import metabolic.PathFigure;

import searchPane.BasePane;
import searchPane.ViewerOptions;

import util.DNDList;
import util.WebBrowser;

/**
 * The drawing area of the editor: it holds the drawing's panels (layers), paints the current one
 * at its zoom on a paper with a grid, turns the mouse and keys into the editing calls of Layer
 * and AbstractComponent, keeps the undo snapshots and the shared clipboard, reads and writes the
 * drawing's text format, and builds the menus and toolbars of the editor and preview windows.
 */
public class DrawPane extends JPanel {
    /**
     * The three values of mode: edit selects, moves and resizes symbols; add places symbolToAdd at
     * each press; trace sends left clicks on molecules to the panel's trace propagation and
     * ignores presses and drags.
     */
    public static final int EDIT_MODE = 0;
    public static final int ADD_MODE = 1;
    public static final int TRACE_MODE = 2;

    /**
     * Grid spacing in paper units; it is the spacing of the painted grid, and grid() returns it as
     * the snap step when snapping is on.
     */
    private static final int GRID = 10;
    /**
     * Distance in paper units by which pasted copies are shifted from where they were copied.
     */
    private static final int PASTE_OFFSET = 10;
    /**
     * A dashed stroke one unit wide, three units drawn and three left blank, used for the
     * selection band and the temporary outlines during a drag.
     */
    private static final BasicStroke bandStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{3, 3}, 0);

    /** one clipboard for every pane, so figures copied in a preview paste into the map */
    private static final List<AbstractComponent> clipboard = new ArrayList<AbstractComponent>();
    /**
     * The Director of every pane made so far; copySelectedSymbols tells each of them that the
     * clipboard changed, and each pane adds its own in the constructor.
     */
    private static final List<Director> directors = new ArrayList<Director>();
    /**
     * Rendering options shared by every pane; both paintComponent and the PNG or JPEG export take
     * their rendering hints from here, so a change in the options dialog applies everywhere.
     */
    private static final ViewerOptions options = new ViewerOptions();

    /**
     * The window holding the pane; it may be null, and then titles are not set and dialogs are
     * shown with no owner window.
     */
    private View.Base frame;
    /**
     * Fixed at construction; store and resetUndo touch the program-wide UndoStack only when this
     * is true.
     */
    private final boolean undoable;
    private JLabel message;
    /**
     * Enables and disables the registered actions as the selection, clipboard, undo state and mode
     * change; changeLayer sets it up again for each new current panel.
     */
    private Director director = new Director();
    /**
     * All open panels in the order they were added; layer is the current one, and the combo box
     * lists them in the same order, so an index in one is an index in the other.
     */
    private List<Layer> layers = new ArrayList<Layer>();
    private Layer layer = null;
    private JComboBox<Layer> layerBox = null;
    /**
     * Set by setViewport; when present, the pane grows to at least the visible area and a drag
     * past the edge scrolls it.
     */
    private JViewport viewport = null;

    /**
     * Paper size in unzoomed units; the pane's preferred size is this times zoomScale, while the
     * image export uses it unscaled.
     */
    private Dimension paperSize = new Dimension(700, 500);
    private float zoomScale = 1.0f;
    /**
     * showGrid only paints the grid, snapGrid makes grid() return GRID so moves and resizes snap,
     * and scrollFlag skips the rendering hints for faster painting.
     */
    private boolean showGrid = false, snapGrid = false, scrollFlag = false;

    private int mode = EDIT_MODE;
    /**
     * symbolToAdd is the template placed at each press in add mode; propertyTarget is the symbol
     * whose properties dialog is open, and it is null when no dialog is open or after Cancel.
     */
    private AbstractComponent symbolToAdd = null;
    private AbstractComponent propertyTarget = null;
    /** the symbol under the pointer, other than those being dragged */
    AbstractComponent pointedSymbol = null;

    /**
     * What the current press grabbed: 0 for empty space (a selection band), MOVE_CURSOR for a
     * body, HAND_CURSOR for the rotation handle, a resize cursor code for a handle, or
     * SE_RESIZE_CURSOR while a new symbol is sized.
     */
    private int dragMode = 0;
    /**
     * Paper coordinates of the press and of the latest pointer position; pressPoint is null when
     * no press is under way, and dragPoint is null from the press until the first drag, which is
     * how mouseReleased tells a drag from a click.
     */
    private Point2D.Float pressPoint = null, dragPoint = null;

    public DrawPane(View.Base frame, JLabel message) {
        this.frame = frame;
        this.message = message;
        // A frame that is neither null nor a ViewFrame, as a preview's is, gives a pane that keeps
        // no undo snapshots.
        undoable = frame == null || frame instanceof View.ViewFrame;
        // Registered before any panel exists, so that clipboard changes made in any other pane
        // reach this one.
        directors.add(director);
        setBackground(Color.gray);
        // Focusable so that the key handler receives the arrow and page keys; mousePressed asks
        // for the focus on each press.
        setFocusable(true);
        MouseHandler handler = new MouseHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
        addKeyListener(new KeyHandler());
        // a search result dragged onto the pane is placed where it is dropped; with no display
        // (MolOutput's batch runs) nothing can be dropped
        if (!GraphicsEnvironment.isHeadless()) new DropTarget(this, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent e) {
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    DataRepository.Base data = (DataRepository.Base) e.getTransferable().getTransferData(DNDList.objFlavor);
                    // The drop location is divided by the zoom to give paper coordinates, as
                    // toPaper does for the mouse; at zoom 2, a drop at (200, 100) places the entry
                    // at (100, 50), with its name below it.
                    importArmData(data, new Point2D.Float(e.getLocation().x / zoomScale, e.getLocation().y / zoomScale), true);
                    e.dropComplete(true);
                } catch (Exception ex) {
                    e.dropComplete(false);
                }
            }
        });
        // From here on the pane always has a current panel, since close and newDraw add a fresh
        // one whenever they remove the last.
        newDraw(AbstractComponent.IS_JP ? "無題" : "untitled", true);
    }

    //-----------------------------------------------------------------------------
    // panels
    //-----------------------------------------------------------------------------

    /**
     * Starts an empty panel; replace drops the current one, otherwise the panel is added to the
     * others.
     */
    public void newDraw(String name, boolean replace) {
        // With replace, the current panel leaves the list; either way the new panel is added at
        // the end, so it comes last in the combo box.
        if (replace && layer != null) layers.remove(layer);
        layer = new Layer(name, this);
        layers.add(layer);
        changeLayer(layer);
    }

    /**
     * Makes l current and resets all that belongs to the current panel: the Director is set up for
     * it, any pending add is dropped, the undo snapshots start again from l's contents, undo and
     * redo are disabled, the combo box is refilled, and the title follows the panel.
     */
    private void changeLayer(Layer l) {
        layer = l;
        director.setup(clipboard, layer);
        mode = EDIT_MODE;
        symbolToAdd = null;
        setCursor(Cursor.getDefaultCursor());
        // The undo stack is shared, so switching panels drops the history of the previous panel.
        resetUndo();
        director.editMode();
        director.enableUndo(false);
        director.enableRedo(false);
        if (layerBox != null) {
            layerBox.removeAllItems();
            for (Layer each : layers) layerBox.addItem(each);
            // Selecting by the position of layer in layers works only because the box was just
            // filled in that same order.
            layerBox.setSelectedIndex(layers.indexOf(layer));
        }
        if (frame != null) frame.setTitle(layer.getLayerTitle());
        director.updateSummaryPanel();
        repaint();
    }

    public Layer getLayer() {
        return layer;
    }

    public Layer[] getLayers() {
        return layers.toArray(new Layer[layers.size()]);
    }

    public View.Base getFrame() {
        return frame;
    }

    public int getModeType() {
        return mode;
    }

    /**
     * Null text is ignored, so an action with no tooltip leaves the message line as it is, and a
     * pane with no message label shows nothing.
     */
    void showMessage(String text) {
        if (message != null && text != null) message.setText(text);
    }

    //-----------------------------------------------------------------------------
    // files
    //-----------------------------------------------------------------------------

    /**
     * Opens a drawing file in a new panel (or in place of the current one). A link that is not a
     * local file may be a web address, which goes to the browser.
     */
    public void open(String path, boolean newLayer, boolean isLocal) {
        if (!isLocal && (path.startsWith("http://") || path.startsWith("https://"))) {
            WebBrowser.accessWeb(path);
            return;
        }
        if (path.startsWith("file://")) path = path.substring(7);
        try {
            // Read as UTF-8, the same encoding save writes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            // Maps the integer labels in the file to the components being read, so that links can
            // be restored once every component exists.
            Map<Integer, AbstractComponent> map = new HashMap<Integer, AbstractComponent>();
            List<AbstractComponent> list;
            // The reader is closed even when a component fails to parse; the exception then
            // reaches the dialog below before newDraw runs, so the open panels stay as they were.
            try {
                list = readComponents(reader, map);
            } finally {
                reader.close();
            }
            // The panel is made only after the whole file has been read; it is named by the path,
            // and newLayer false replaces the current panel.
            newDraw(path, !newLayer);
            // Two passes over the full list: bounds for every component first, then links resolved
            // through the map, so a link to a component later in the file still finds it.
            for (AbstractComponent component : list) component.setRectBound();
            for (AbstractComponent component : list) component.updateLinksByMap(map, false);
            layer.add(list);
            layer.assignAllGenes();
            // The snapshots start again from the loaded contents, so undo cannot go back to the
            // empty panel, and the panel is marked unmodified after the adds.
            resetUndo();
            layer.setModified(false);
            director.updateSummaryPanel();
            showMessage(path);
            repaint();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, "Cannot open " + path + "\n" + e, "Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads a "Component\t<n>" line and the n components after it, each by its label line.
     */
    public ArrayList<AbstractComponent> readComponents(BufferedReader reader, Map<Integer, AbstractComponent> map) throws IOException {
        // The count is the text after the first tab, trimmed, so "Component\t12" gives 12; a line
        // with no tab is parsed whole, and a null or non-numeric line throws.
        String line = reader.readLine();
        int n = Integer.parseInt(line.substring(line.indexOf('\t') + 1).trim());
        ArrayList<AbstractComponent> list = new ArrayList<AbstractComponent>();
        for (int i = 0; i < n; i++) {
            String label = reader.readLine();
            // Each component begins with its label line; readDataFormat must consume exactly that
            // component's data, so the next iteration reads the next label.
            AbstractComponent component = createComponent(label);
            // An unknown label stops reading, and the IOException names it.
            if (component == null) throw new IOException("unknown component: " + label);
            component.readDataFormat(this, reader, map);
            list.add(component);
        }
        return list;
    }

    /**
     * Builds an empty component from its label by matching it against one template of each known
     * kind and asking that template for a new instance; "Group" is handled directly, and an
     * unknown label gives null.
     */
    private AbstractComponent createComponent(String label) {
        if ("Group".equals(label)) return new ComponentGroup();
        // These templates are made only so their objectLabel can be read; what comes back is the
        // instance that createNew makes.
        AbstractComponent[] templates = {
            new ShapeRepository.Rect(), new ShapeRepository.RoundRect(), new ShapeRepository.Oval(),
            new ShapeRepository.Column(), new LineRepository.Line(0, false), new LineRepository.Connector(),
            new LineRepository.EnzArrow(), new ChartRepository.BarChart(new int[0]), new TextRepository.TextBox(),
            new TextRepository.MolName(), new TextRepository.EnzName(), new MolFigure(), new EnzFigure()};
        for (AbstractComponent template : templates) {
            if (template.objectLabel.equals(label)) return template.createNew();
        }
        return null;
    }

    /**
     * Overwrites the current file in the drawing's text format.
     */
    public void save() {
        // Writes to the panel's own file name, which the rule below never extends with .txt.
        save(layer.getLayerFileName(), "txt");
    }

    /**
     * Writes the drawing as a PNG or JPEG image, or in the text format for "txt".
     */
    public void save(String path, String ext) {
        // The extension is added when the path lacks it, ignoring case, except for a text save to
        // the panel's current file name, which is kept as it is; "map" with png becomes "map.png",
        // while "Map.PNG" stays.
        if (!path.toLowerCase().endsWith("." + ext) && !(ext.equals("txt") && path.equals(layer.getLayerFileName())))
            path += "." + ext;
        try {
            if (ext.equals("txt")) {
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
                // Every component first gets an integer label in the map, so that each one's data
                // can name any other by number, whatever the order; open reads them back through
                // the reverse map.
                Map<AbstractComponent, Integer> map = new HashMap<AbstractComponent, Integer>();
                List<AbstractComponent> all = layer.getAll();
                for (AbstractComponent component : all) component.makeIntLabel(map);
                // The count line that readComponents reads first.
                writer.print("Component\t" + all.size() + "\n");
                for (AbstractComponent component : all) component.writeDataFormat(writer, map);
                writer.close();
                // After a text save, the panel takes the new path as its file name, so later plain
                // saves and the title use it.
                layer.setLayerFileName(path);
                layer.setModified(false);
                changeLayerTitle();
            } else {
                // Any extension other than png is written as JPEG; JPEG has no alpha, so its image
                // is RGB and is painted white first, while a PNG keeps a transparent background.
                boolean jpg = !ext.equals("png");
                BufferedImage image = new BufferedImage(paperSize.width, paperSize.height,
                        jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                if (jpg) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, paperSize.width, paperSize.height);
                }
                g.setRenderingHints(options.getRenderingHints());
                // Symbols are drawn in panel order at zoom 1, so anything outside paperSize is cut
                // off.
                for (AbstractComponent component : layer.getAll()) component.draw(g, false);
                g.dispose();
                ImageIO.write(image, jpg ? "jpg" : "png", new File(path));
            }
            showMessage((AbstractComponent.IS_JP ? "保存しました: " : "saved ") + path);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame, "Cannot save " + path + "\n" + e, "Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void changeLayerTitle() {
        if (layerBox != null) layerBox.repaint();
        if (frame != null) frame.setTitle(layer.getLayerTitle());
    }

    /**
     * Closes the current panel, asking to save a modified one; the last panel is replaced by an
     * empty one.
     */
    public void close() {
        // A panel with no components closes without asking, even when marked modified.
        if (layer.isModified() && !layer.getAll().isEmpty()) {
            int answer = JOptionPane.showConfirmDialog(frame,
                    (AbstractComponent.IS_JP ? "変更を保存しますか？ " : "Save changes to ") + layer.getLayerTitle() + "?");
            // Cancel, or closing the dialog, keeps the panel open; No closes it without saving.
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) return;
            if (answer == JOptionPane.YES_OPTION) save();
        }
        // With no panels left, a fresh untitled one is made; otherwise the last panel in the list
        // becomes current.
        layers.remove(layer);
        if (layers.isEmpty()) newDraw(AbstractComponent.IS_JP ? "無題" : "untitled", false);
        else changeLayer(layers.get(layers.size() - 1));
    }

    public void exit() {
        System.exit(0);
    }

    //-----------------------------------------------------------------------------
    // undo and the clipboard
    //-----------------------------------------------------------------------------

    /**
     * Takes a snapshot of the panel after a change, for undo.
     */
    public void store() {
        // A pane that is not undoable skips the snapshot but still marks the panel modified and
        // updates the actions.
        if (undoable) UndoStack.store(layer.getAll());
        layer.setModified(true);
        director.enableUndo(true);
        // A new change leaves nothing to redo.
        director.enableRedo(false);
        director.updateSummaryPanel();
    }

    /**
     * The snapshots start again from the panel as it is. The undo stack is one for the program,
     * so only the editor's pane (or a pane of no window) keeps snapshots, not a preview.
     */
    private void resetUndo() {
        // The current contents become the first snapshot, the state that undo returns to last.
        if (!undoable) return;
        UndoStack.clear();
        UndoStack.store(layer.getAll());
    }

    public void undo() {
        // A null list means there is no earlier snapshot; undo is then disabled and the panel is
        // left as it is.
        List list = UndoStack.undo();
        if (list == null) {
            director.enableUndo(false);
            return;
        }
        // The panel takes the snapshot's components in place of its own.
        layer.setAll(list);
        director.enableRedo(true);
        afterRestore();
    }

    public void redo() {
        List list = UndoStack.redo();
        if (list == null) {
            director.enableRedo(false);
            return;
        }
        layer.setAll(list);
        director.enableUndo(true);
        afterRestore();
    }

    /**
     * The restored components replace the old ones, so the selection-dependent actions and the
     * overview are rechecked, and the panel counts as modified.
     */
    private void afterRestore() {
        layer.setModified(true);
        director.selectedSymbolsChanged();
        director.updateSummaryPanel();
        repaint();
    }

    public List getClipboard() {
        return clipboard;
    }

    public void copySelectedSymbols() {
        // Copying with nothing selected keeps the old clipboard.
        if (layer.getSelected().isEmpty()) return;
        clipboard.clear();
        // The clipboard holds what Layer.copyComponents returns for the selection; every Director,
        // of this pane or another, is told, so Paste can be enabled everywhere.
        clipboard.addAll(Layer.copyComponents(layer.getSelected()));
        for (Director each : directors) each.clipboardChanged();
    }

    public void deleteSelectedSymbols() {
        layer.removeSelected();
        director.selectedSymbolsChanged();
        repaint();
    }

    public void pasteSymbols(List list) {
        // Pasted symbols are shifted by PASTE_OFFSET units; they may come from another pane's
        // copy, so they are handed to this one.
        List<AbstractComponent> pasted = layer.paste(list, PASTE_OFFSET);
        adopt(pasted);
        director.selectedSymbolsChanged();
    }

    /**
     * Components made in another pane (a preview) take this pane as theirs.
     */
    private void adopt(List<AbstractComponent> list) {
        for (AbstractComponent component : list) {
            component.pane = this;
            // Groups are walked recursively, so members at any depth get this pane.
            if (component instanceof ComponentGroup) adopt(((ComponentGroup) component).contents());
        }
    }

    //-----------------------------------------------------------------------------
    // selection and arrangement
    //-----------------------------------------------------------------------------

    public void selectAllSymbols() {
        layer.selectAll();
        director.selectedSymbolsChanged();
    }

    public void unselectAllSymbols() {
        layer.unselectAll();
        director.selectedSymbolsChanged();
        repaint();
    }

    /** The selection was changed by the mouse or by Find. */
    void selectionChanged() {
        director.selectedSymbolsChanged();
        showMessage(layer.getSelected().size() + (AbstractComponent.IS_JP ? " 個選択" : " selected"));
        repaint();
    }

    public void groupSymbols(List list) {
        // With no list the selection is used; a copy is passed to Layer, and fewer than two
        // members does nothing.
        List<AbstractComponent> members = new ArrayList<AbstractComponent>(list == null ? layer.getSelected() : list);
        if (members.size() < 2) return;
        layer.group(members);
        director.selectedSymbolsChanged();
        repaint();
    }

    public void ungroupSymbols(List list) {
        // With no list the selection is used, passed as a copy.
        layer.ungroup(new ArrayList<AbstractComponent>(list == null ? layer.getSelected() : list));
        director.selectedSymbolsChanged();
        repaint();
    }

    /** top, bottom and the centre line across: the symbols are lined up along y */
    public void alignSelectedHorizontally(int code) {
        layer.alignSelected(code, false);
        changed();
    }

    /** left, right and the centre line down: the symbols are lined up along x */
    public void alignSelectedVertically(int code) {
        layer.alignSelected(code, true);
        changed();
    }

    public void bringToFront() {
        // Integer.MAX_VALUE and Integer.MIN_VALUE ask for the very front and back, 1 and -1 for
        // one step.
        layer.reorderSelected(Integer.MAX_VALUE);
        changed();
    }

    public void sendToBack() {
        layer.reorderSelected(Integer.MIN_VALUE);
        changed();
    }

    public void bringForward() {
        layer.reorderSelected(1);
        changed();
    }

    public void sendBackward() {
        layer.reorderSelected(-1);
        changed();
    }

    public void flipHorizontal() {
        // Flips and quarter turns all go through rotateSelected: the angle is in degrees and the
        // flag asks for a mirror.
        layer.rotateSelected(0, true);
        changed();
    }

    /** a vertical flip is a horizontal one turned half round */
    public void flipVertical() {
        layer.rotateSelected(180, true);
        changed();
    }

    public void rotateClock() {
        layer.rotateSelected(90, false);
        changed();
    }

    public void rotateAntiClock() {
        layer.rotateSelected(-90, false);
        changed();
    }

    public void changeSelectedFonts(float ratio, int style) {
        layer.changeFontSelected(ratio, style);
        // A font change alters a text's size, so each selected symbol's bounds are recomputed
        // before the snapshot.
        for (AbstractComponent component : layer.getSelected()) component.setRectBound();
        changed();
    }

    /**
     * Locks the selected symbols, or unlocks every symbol of the panel.
     */
    public void lockSymbols(boolean lock) {
        // Unlocking covers the whole panel; in both cases the selection is cleared afterwards.
        for (AbstractComponent component : lock ? layer.getSelected() : layer.getAll())
            component.setLock(lock);
        layer.unselectAll();
        director.selectedSymbolsChanged();
        changed();
    }

    /**
     * Every arrangement ends here: a snapshot for undo, then a repaint.
     */
    private void changed() {
        store();
        repaint();
    }

    //-----------------------------------------------------------------------------
    // modes
    //-----------------------------------------------------------------------------

    public void setSymbolToAdd(AbstractComponent symbol) {
        // A line still taking points is finished before the mode changes.
        endCreation();
        symbolToAdd = symbol;
        mode = ADD_MODE;
        layer.unselectAll();
        director.setAddMode(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        repaint();
    }

    /**
     * Back to the edit mode, with nothing to add.
     */
    public void defaultSelection() {
        endCreation();
        symbolToAdd = null;
        // Leaving trace mode clears the traced positions.
        if (mode == TRACE_MODE) layer.clearTracePositions();
        mode = EDIT_MODE;
        director.editMode();
        setCursor(Cursor.getDefaultCursor());
        showMessage(AbstractComponent.IS_JP ? "編集モード" : "edit mode");
        repaint();
    }

    /** a line still taking points is finished as it stands */
    private void endCreation() {
        // Does what a double click would, then records the result as a change.
        AbstractComponent focused = layer.getFocused();
        if (focused != null && focused.isEditing()) {
            focused.doubleClickProcess();
            focused.setRectBound();
            store();
        }
    }

    public void toggleTraceMode() {
        // The trace action toggles: used again, it returns to edit mode.
        if (mode == TRACE_MODE) {
            defaultSelection();
            return;
        }
        endCreation();
        symbolToAdd = null;
        mode = TRACE_MODE;
        layer.unselectAll();
        director.traceMode();
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        showMessage(AbstractComponent.IS_JP ? "トレースモード: 原子をクリック" : "trace mode: click an atom to trace it");
        repaint();
    }

    public static boolean isResizeCursor(int code) {
        // Rests on the AWT cursor constants: SW_RESIZE_CURSOR (4) to E_RESIZE_CURSOR (11) are the
        // eight resize cursors in one block, with HAND_CURSOR (12) and MOVE_CURSOR (13) just
        // above.
        return code >= Cursor.SW_RESIZE_CURSOR && code <= Cursor.E_RESIZE_CURSOR;
    }

    //-----------------------------------------------------------------------------
    // properties
    //-----------------------------------------------------------------------------

    public void showSelectedSymbolProperties() {
        // The focused symbol comes first, then the first selected one; with neither, no dialog
        // opens.
        propertyTarget = layer.getFocused();
        if (propertyTarget == null && !layer.getSelected().isEmpty()) propertyTarget = layer.getSelected().get(0);
        if (propertyTarget == null) return;
        PropertiesDialog dialog = new PropertiesDialog(frame, this);
        // exportProperties fills the dialog with the target's current values.
        propertyTarget.exportProperties(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // Cancel clears the target, so only kept changes are stored.
        if (propertyTarget != null) changed();
        propertyTarget = null;
    }

    public void applyPropertyChanges(PropertiesDialog dialog) {
        if (propertyTarget == null) return;
        // Applying can change a symbol's size, so its bounds and its connectors are updated; the
        // target stays set, so the dialog can apply again.
        propertyTarget.importProperties(dialog);
        propertyTarget.setRectBound();
        propertyTarget.resizeConnectors();
        repaint();
    }

    public void restorePropertyChanges() {
        if (propertyTarget == null) return;
        // After a restore, the target is cleared, which tells showSelectedSymbolProperties not to
        // store a snapshot.
        propertyTarget.restoreProperties();
        propertyTarget.resizeConnectors();
        propertyTarget = null;
        repaint();
    }

    public void showOptions() {
        options.showDialog(frame);
        repaint();
    }

    //-----------------------------------------------------------------------------
    // paper, zoom and view
    //-----------------------------------------------------------------------------

    public Dimension getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(Dimension d) {
        paperSize = new Dimension(d);
        rescalePaperSize();
        director.updateSummaryPanel();
    }

    /**
     * The size of the picture: from the paper's corner to the far edges of its symbols.
     */
    public Dimension getPictureSize() {
        // The result is the bounding box's far corner, measured from (0, 0): a box at (50, 40)
        // sized 300 by 200 gives 350 by 240.
        Rectangle r = layer.getMinimumSize();
        return new Dimension(r.x + r.width, r.y + r.height);
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public void zoomChangeTo(float scale) {
        // The scale multiplies paper coordinates when painting and divides mouse coordinates in
        // toPaper.
        zoomScale = scale;
        rescalePaperSize();
        repaint();
    }

    /** zooms by the ratio, in or out */
    public void resizeViewFrame(float ratio) {
        // Ratios compound: two zooms by 1.25 give 1.5625.
        zoomChangeTo(zoomScale * ratio);
    }

    /**
     * The pane is the paper at its zoom, and fills at least the visible area.
     */
    public void rescalePaperSize() {
        // Truncated to whole pixels: paper of 700 by 500 at zoom 1.5 gives 1050 by 750.
        Dimension d = new Dimension((int) (paperSize.width * zoomScale), (int) (paperSize.height * zoomScale));
        if (viewport != null) {
            Dimension v = viewport.getExtentSize();
            d.width = Math.max(d.width, v.width);
            d.height = Math.max(d.height, v.height);
        }
        setPreferredSize(d);
        // revalidate lets the enclosing scroll pane pick up the new preferred size.
        revalidate();
        repaint();
    }

    public void setViewport(JViewport viewport) {
        this.viewport = viewport;
    }

    public void setShowGrid(boolean b) {
        showGrid = b;
    }

    public void setSnapGrid(boolean b) {
        snapGrid = b;
    }

    /** while a scroll bar is held the pane paints without smoothing */
    public void setScrollFlag(boolean b) {
        scrollFlag = b;
    }

    /**
     * The snap step passed to Layer's add, move, resize and preview calls; 0 means no snapping.
     */
    private int grid() {
        return snapGrid ? GRID : 0;
    }

    public void addSummaryPanel(MapOverviewPane pane) {
        director.addSummaryPanel(pane);
        director.updateSummaryPanel();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        if (!scrollFlag) g2.setRenderingHints(options.getRenderingHints());
        // From here on everything is drawn in paper coordinates; the grey outside the paper comes
        // from super.paintComponent.
        g2.scale(zoomScale, zoomScale);
        g2.setColor(Color.white);
        g2.fillRect(0, 0, paperSize.width, paperSize.height);
        if (showGrid) {
            g2.setColor(new Color(0xe8, 0xe8, 0xe8));
            // Light grey lines at 0 and at every multiple of GRID up to the paper's edges.
            for (int x = 0; x <= paperSize.width; x += GRID) g2.drawLine(x, 0, x, paperSize.height);
            for (int y = 0; y <= paperSize.height; y += GRID) g2.drawLine(0, y, paperSize.width, y);
        }
        // The clip is already in paper units after the scale, so Layer can skip components outside
        // it.
        layer.draw(g2, g2.getClipBounds(), false);

        // Both points set means a drag is under way: with dragMode 0, a band from the press to the
        // pointer, so a press at (10, 40) and pointer at (30, 20) gives a 20 by 20 box at (10,
        // 20); otherwise Layer draws where the selection would go.
        if (pressPoint != null && dragPoint != null) {
            g2.setColor(AbstractComponent.defaultCtrlColor);
            g2.setStroke(bandStroke);
            if (dragMode == 0) {
                g2.draw(new Rectangle2D.Float(Math.min(pressPoint.x, dragPoint.x), Math.min(pressPoint.y, dragPoint.y),
                        Math.abs(pressPoint.x - dragPoint.x), Math.abs(pressPoint.y - dragPoint.y)));
            } else {
                layer.drawTemporaryBoundary(g2, pressPoint, dragPoint, rotation(), dragMode, grid());
            }
        }
        AbstractComponent focused = layer.getFocused();
        // pressPoint null means no button is held; dragPoint is then the pointer that mouseMoved
        // keeps.
        if (focused != null && focused.isEditing() && dragPoint != null && pressPoint == null) {
            // a line taking points follows the pointer
            g2.setColor(AbstractComponent.defaultCtrlColor);
            g2.draw(focused.getTemporaryBoundary(dragPoint.x, dragPoint.y, Cursor.SE_RESIZE_CURSOR));
        }
    }

    /** degrees the rotation handle has turned since the press */
    private int rotation() {
        AbstractComponent focused = layer.getFocused();
        // Only a drag on the rotation handle turns; otherwise the angle is 0.
        if (dragMode != Cursor.HAND_CURSOR || focused == null) return 0;
        // Handle angle at the pointer minus that at the press, so a press at 30 degrees and a
        // pointer at 75 give 45.
        return focused.calcAngle(dragPoint.x, dragPoint.y) - focused.calcAngle(pressPoint.x, pressPoint.y);
    }

    /**
     * Finds what the pointer is on: a handle of a selected symbol (its resize or rotation code),
     * else the body of a symbol (MOVE_CURSOR); it becomes the pointed symbol.
     */
    private int handleAt(MouseEvent e, Point2D.Float p) {
        // Handles of selected symbols are checked before any body, so a handle over another symbol
        // still wins; codes from 1 to just below MOVE_CURSOR count as handles.
        for (AbstractComponent selected : layer.getSelected()) {
            int code = selected.processMouseEvent(e, p, p);
            if (code > 0 && code < Cursor.MOVE_CURSOR) {
                pointedSymbol = selected;
                return code;
            }
        }
        // With no symbol at the point, the code 0 makes a press start a band.
        pointedSymbol = layer.getSymbolAt(p);
        return pointedSymbol == null ? 0 : Cursor.MOVE_CURSOR;
    }

    /** the topmost unlocked symbol at the point, other than the selected ones */
    private AbstractComponent symbolUnder(Point2D.Float p) {
        List<AbstractComponent> all = layer.getAll();
        // Walks from the last component back and skips locked and selected ones.
        for (int i = all.size() - 1; i >= 0; i--) {
            AbstractComponent component = all.get(i);
            if (!component.isLocked() && !layer.isSelected(component) && component.contains(p)) return component;
        }
        return null;
    }

    //-----------------------------------------------------------------------------
    // data from the databases
    //-----------------------------------------------------------------------------

    /**
     * Places the figure of a database entry at the point, with its name under it; a path is
     * placed as its molecules and arrows.
     */
    public void importArmData(DataRepository.Base data, Point2D.Float p, boolean withName) {
        // The entry builds its own figure for this pane; an entry with no figure is ignored.
        AbstractComponent figure = data.getFigureComponent(this);
        if (figure == null) return;
        figure.initialization(this, p);
        figure.setRectBound();
        layer.unselectAll();
        // A path figure is added and at once ungrouped, so its molecules and arrows become
        // separate symbols of the panel.
        if (figure instanceof PathFigure) {
            List<AbstractComponent> group = new ArrayList<AbstractComponent>();
            group.add(figure);
            layer.add(figure);
            layer.ungroup(group);
            // the enzyme arrows show the expression of their genes
            layer.assignAllGenes();
        } else {
            layer.add(figure);
            layer.addSelected(figure);
            // The name is made only when asked for; a drop always asks.
            TextRepository.ArmName name = withName ? data.getTextComponent(this) : null;
            if (name != null) {
                Rectangle2D.Float r = figure.getRectBound();
                // The name is placed at the figure's lower left corner, 20 units wider than the
                // figure and 20 high.
                name.initialization(this, new Point2D.Float(r.x, r.y + r.height));
                name.setRectBound(r.width + 20, 20);
                layer.add(name);
                figure.setChain(name);
            }
        }
        director.selectedSymbolsChanged();
        // The whole import is one undoable change.
        changed();
    }

    //-----------------------------------------------------------------------------
    // menus and toolbars
    //-----------------------------------------------------------------------------

    /**
     * Gives an action its mnemonic, accelerator (with the control key, but Delete alone) and
     * tooltip.
     */
    private Action prepare(Action action) {
        // Mnemonics are stored in upper case, since a letter's key code is its upper-case
        // character: 'f' becomes 'F', code 70.
        if (action.mnemonic != 0) action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(action.mnemonic)));
        if (action.accelerator != 0)
            action.putValue(Action.ACCELERATOR_KEY, action.accelerator == KeyEvent.VK_DELETE
                    ? KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)
                    : KeyStroke.getKeyStroke(action.accelerator, InputEvent.CTRL_DOWN_MASK));
        action.putValue(Action.SHORT_DESCRIPTION, action.toolTipText);
        return action;
    }

    private JMenu menu(JMenuBar bar, String jp, String en, char mnemonic, Action... actions) {
        JMenu menu = new JMenu(AbstractComponent.IS_JP ? jp : en);
        menu.setMnemonic(mnemonic);
        for (Action action : actions) {
            // A null in the list marks a separator.
            if (action == null) menu.addSeparator();
            else menu.add(prepare(action));
        }
        bar.add(menu);
        return menu;
    }

    /** the icons are blank, so a toolbar button shows the action's name instead */
    static void addTo(JToolBar bar, Action... actions) {
        for (Action action : actions) {
            if (action == null) {
                bar.addSeparator();
            } else {
                JButton button = bar.add(action);
                // A toolbar hides the text of a button made from an action with an icon, so the
                // text is turned back on.
                button.setHideActionText(false);
                button.setIcon(null);
            }
        }
    }

    public void prepareMenusForViewFrame(JMenuBar bar, Palette.Symbols palette, JToolBar basicBar, JToolBar figureBar) {
        // Each action holds this pane and calls back into it when used.
        Action newA = new ActionRepository.New(this), open = new ActionRepository.Open(this),
            save = new ActionRepository.Save(this), saveAs = new ActionRepository.SaveAs(this),
            close = new ActionRepository.Close(this), paper = new ActionRepository.PaperSize(this),
            print = new ActionRepository.Print(this), exit = new ActionRepository.Exit(this);
        Action undo = new ActionRepository.Undo(this), redo = new ActionRepository.Redo(this),
            cut = new ActionRepository.Cut(this), copy = new ActionRepository.Copy(this),
            paste = new ActionRepository.Paste(this), delete = new ActionRepository.Delete(this),
            selectAll = new ActionRepository.SelectAll(this), group = new ActionRepository.Group(this),
            ungroup = new ActionRepository.Ungroup(this), find = new ActionRepository.Find(this),
            findNext = new ActionRepository.FindNext(this), info = new ActionRepository.Info(this);
        Action top = new ActionRepository.AlignTop(this), bottom = new ActionRepository.AlignBottom(this),
            left = new ActionRepository.AlignLeft(this), right = new ActionRepository.AlignRight(this),
            vertical = new ActionRepository.AlignVertical(this), horizontal = new ActionRepository.AlignHorizontal(this),
            front = new ActionRepository.BringToFront(this), back = new ActionRepository.SendToBack(this),
            forward = new ActionRepository.BringForward(this), backward = new ActionRepository.SendBackward(this),
            flipH = new ActionRepository.FlipHorizontal(this), flipV = new ActionRepository.FlipVertical(this),
            rotC = new ActionRepository.RotateClock(this), rotA = new ActionRepository.RotateAntiClock(this),
            lock = new ActionRepository.Lock(this), unlock = new ActionRepository.Unlock(this),
            zoomIn = new ActionRepository.ZoomIn(this), zoomOut = new ActionRepository.ZoomOut(this),
            edit = new ActionRepository.Default(this), viewOptions = new ActionRepository.ViewOptions(this);
        Action larger = new ActionRepository.FontLarger(this), smaller = new ActionRepository.FontSmaller(this),
            normal = new ActionRepository.FontNormal(this), bold = new ActionRepository.FontBold(this),
            italic = new ActionRepository.FontItalic(this), properties = new ActionRepository.Properties(this);
        Action trace = new ActionRepository.Trace(this), amount = new ActionRepository.Amount(this),
            mass = new ActionRepository.MolMass(this), mol = new ActionRepository.InputMol(this),
            smiles = new ActionRepository.InputSmi(this), reaction = new ActionRepository.InputEnz(this);
        // The search windows are opened directly rather than through a pane method.
        Action compounds = new Action(AbstractComponent.IS_JP ? "化合物検索" : "Compound Search", this) {
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                new BasePane(BasePane.MOLECULE).openFrame();
            }
        };
        Action paths = new Action(AbstractComponent.IS_JP ? "経路検索" : "Pathway Search", this) {
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                new BasePane(BasePane.PATHWAY).openFrame();
            }
        };
        Action about = new ActionRepository.About(this), aboutMe = new ActionRepository.AboutMe(this);
        Action debug = new Action("Debug", this) {
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                // The debug dialog is registered with the Director so that it follows later
                // selection changes, and is filled with the current selection at once.
                DialogRepository.Debug dialog = new DialogRepository.Debug(frame, DrawPane.this);
                director.addSelectedSymbolSensitiveDialogs(new DialogRepository.MyDialog[]{dialog});
                dialog.update(layer.getSelected());
                dialog.pack();
                dialog.setVisible(true);
            }
        };

        // Each menu gets its letter mnemonic; Tools uses 'o'.
        menu(bar, "ファイル", "File", 'F', newA, open, save, saveAs, close, null, paper, print, null, exit);
        menu(bar, "編集", "Edit", 'E', undo, redo, null, cut, copy, paste, delete, null, selectAll, group, ungroup,
                null, find, findNext, info);
        menu(bar, "配置", "Arrange", 'A', top, bottom, left, right, vertical, horizontal, null, front, back, forward,
                backward, null, flipH, flipV, rotC, rotA, null, lock, unlock, null, zoomIn, zoomOut, null, edit,
                viewOptions);
        menu(bar, "テキスト", "Text", 'T', larger, smaller, normal, bold, italic, null, properties);
        menu(bar, "ツール", "Tools", 'o', trace, amount, null, mass, mol, smiles, reaction, null, compounds, paths);
        menu(bar, "ヘルプ", "Help", 'H', about, aboutMe, null, debug);

        addTo(basicBar, newA, open, save, print, null, cut, copy, paste, delete, null, undo, redo, null, find, info,
                properties, null, trace, amount);
        layerBox = new JComboBox<Layer>();
        layerBox.setMaximumSize(new Dimension(200, 30));
        layerBox.addActionListener(e -> {
            // while the list is being refilled it is shorter than the panels
            int i = layerBox.getSelectedIndex();
            // Only a real change to another panel switches, so reselecting the current one does
            // nothing.
            if (i >= 0 && layerBox.getItemCount() == layers.size() && layers.get(i) != layer) changeLayer(layers.get(i));
        });
        basicBar.add(layerBox);
        addTo(figureBar, edit, null);
        figureBar.add(palette);
        addTo(figureBar, null, zoomIn, zoomOut);

        // Registering the actions lets the Director enable and disable them as the clipboard,
        // selection, undo stack and mode change; the palette's actions and those that open, add or
        // paste symbols form the trace-sensitive group.
        director.addClipboardSensitiveActions(new Action[]{paste});
        director.addSelectedSymbolSensitiveActions(new Action[]{cut, copy, delete, properties, front, back, forward,
            backward, flipH, flipV, rotC, rotA, lock, larger, smaller, normal, bold, italic, ungroup, info});
        director.addMultipleSelectionSensitiveActions(new Action[]{top, bottom, left, right, vertical, horizontal, group});
        director.addUndoSensitiveActions(new Action[]{undo});
        director.addRedoSensitiveActions(new Action[]{redo});
        List<Action> editing = new ArrayList<Action>(palette.actions);
        editing.addAll(java.util.Arrays.asList(newA, open, close, paste, selectAll, unlock, mol, smiles, reaction));
        director.addTraceSensitiveActions(editing.toArray(new Action[editing.size()]));
        // Run again so the Director, the new combo box and the title all reflect the current
        // panel.
        changeLayer(layer);
    }

    /**
     * The preview's toolbar: copy its figures to the map, save or print them, zoom.
     */
    public void prepareMenusForPreview(JToolBar bar) {
        Action selectAll = new ActionRepository.SelectAll(this), copy = new ActionRepository.Copy(this);
        Action saveAs = new ActionRepository.SaveAs(this), print = new ActionRepository.Print(this);
        Action zoomIn = new ActionRepository.ZoomIn(this), zoomOut = new ActionRepository.ZoomOut(this);
        // The preview has no menus, so prepare is called here for the tooltips and keys.
        for (Action action : new Action[]{selectAll, copy, saveAs, print, zoomIn, zoomOut}) prepare(action);
        addTo(bar, selectAll, copy, null, saveAs, print, null, zoomIn, zoomOut);
    }

    //-----------------------------------------------------------------------------
    // mouse and keys
    //-----------------------------------------------------------------------------

    private Point2D.Float toPaper(MouseEvent e) {
        // Mouse coordinates are divided by the zoom: at zoom 2, a click at (300, 120) is paper
        // point (150, 60).
        return new Point2D.Float(e.getX() / zoomScale, e.getY() / zoomScale);
    }

    private class MouseHandler extends MouseAdapter {
        public void mouseMoved(MouseEvent e) {
            Point2D.Float p = toPaper(e);
            // The pointer is kept even without a drag, so a line taking points can follow it.
            dragPoint = p;
            AbstractComponent focused = layer.getFocused();
            if (focused != null && focused.isEditing()) {
                repaint();
                return;
            }
            // In add and trace modes the cursor set for the mode stays as it is.
            if (mode != EDIT_MODE) return;
            int code = handleAt(e, p);
            if (pointedSymbol != null) setToolTipText(pointedSymbol.getToolTipText());
            // Codes from SW_RESIZE_CURSOR to MOVE_CURSOR, including HAND_CURSOR for rotation,
            // become that cursor; anything else, such as 0 over empty space, shows the default
            // one.
            setCursor(code >= Cursor.SW_RESIZE_CURSOR && code <= Cursor.MOVE_CURSOR ? Cursor.getPredefinedCursor(code) : Cursor.getDefaultCursor());
        }

        public void mousePressed(MouseEvent e) {
            // Takes the keyboard focus, so arrow keys act on the pane after a click.
            requestFocusInWindow();
            Point2D.Float p = toPaper(e);
            // The pop-up trigger is checked on both press and release, since platforms differ on
            // which event carries it.
            if (e.isPopupTrigger()) {
                showPopup(e, p);
                return;
            }
            // Trace mode acts only in mouseClicked, and only the left button edits.
            if (mode == TRACE_MODE || e.getButton() != MouseEvent.BUTTON1) return;
            AbstractComponent focused = layer.getFocused();
            if (mode == ADD_MODE || (focused != null && focused.isEditing())) {
                // The second press of a double click adds nothing; mouseClicked finishes the line
                // instead.
                if (e.getClickCount() > 1) return;
                // A new symbol starts at the press (a connector at the symbol under it), and a
                // line still taking points takes this one.
                pointedSymbol = symbolUnder(p);
                boolean extending = focused != null && focused.isEditing();
                layer.addNew(extending ? focused : symbolToAdd, p, grid());
                pressPoint = p;
                dragPoint = null;
                // A new symbol is sized by dragging its lower right corner, while a point added to
                // a line is not resized.
                dragMode = extending ? 0 : Cursor.SE_RESIZE_CURSOR;
                repaint();
                return;
            }
            // handleAt also sets pointedSymbol: a press on empty space or an unselected symbol
            // replaces the selection unless Shift is held, and a press on a selected symbol
            // focuses it.
            dragMode = handleAt(e, p);
            pressPoint = p;
            dragPoint = null;
            if (pointedSymbol == null) {
                if (!e.isShiftDown()) layer.unselectAll();
            } else if (!layer.isSelected(pointedSymbol)) {
                if (!e.isShiftDown()) layer.unselectAll();
                layer.addSelected(pointedSymbol);
            } else {
                layer.setFocused(pointedSymbol);
            }
            director.selectedSymbolsChanged();
            repaint();
        }

        public void mouseDragged(MouseEvent e) {
            // A drag with no press of this pane's, such as after a trace-mode or pop-up press, is
            // ignored.
            if (pressPoint == null) return;
            dragPoint = toPaper(e);
            // While resizing, pointedSymbol follows the unlocked, unselected symbol under the
            // pointer.
            if (isResizeCursor(dragMode)) pointedSymbol = symbolUnder(dragPoint);
            // Scrolls so the pointer stays in view when dragging past the viewport's edge.
            if (viewport != null) scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
            repaint();
        }

        public void mouseReleased(MouseEvent e) {
            Point2D.Float p = toPaper(e);
            if (e.isPopupTrigger()) {
                showPopup(e, p);
                return;
            }
            if (pressPoint == null) return;
            // Taken before dragPoint is overwritten: a press and release with no drag between is a
            // click.
            boolean moved = dragPoint != null;
            dragPoint = p;
            AbstractComponent focused = layer.getFocused();
            if (mode == ADD_MODE || (focused != null && focused.isEditing())) {
                if (dragMode == Cursor.SE_RESIZE_CURSOR) {
                    // without a drag the new end lands on the press itself
                    layer.drawTemporaryBoundary(scratch(), pressPoint, p, 0, dragMode, grid());
                    layer.resizeSelected(dragMode);
                }
                if (focused != null) {
                    // a plain symbol is done; a line goes on taking points until a double click
                    if (focused.creationEndProcess() == null) finishCreation(focused);
                }
            } else if (moved) {
                // A drag on empty space selects the region between press and release; a move is
                // the drag vector, so a press at (100, 50) and release at (130, 45) moves by (30,
                // -5), snapped by grid().
                if (dragMode == 0) {
                    layer.selectRegion(pressPoint, p, 0);
                } else if (dragMode == Cursor.MOVE_CURSOR) {
                    layer.moveSelected(p.x - pressPoint.x, p.y - pressPoint.y, grid());
                    store();
                } else if (dragMode == Cursor.HAND_CURSOR) {
                    layer.rotateSelected(rotation(), false);
                    store();
                } else if (isResizeCursor(dragMode)) {
                    layer.drawTemporaryBoundary(scratch(), pressPoint, p, 0, dragMode, grid());
                    layer.resizeSelected(dragMode);
                    store();
                }
            }
            // Every release ends the gesture and reports the selection count in the message line.
            pressPoint = dragPoint = null;
            dragMode = 0;
            selectionChanged();
        }

        public void mouseClicked(MouseEvent e) {
            Point2D.Float p = toPaper(e);
            AbstractComponent symbol = layer.getSymbolAt(p);
            if (mode == TRACE_MODE && e.getButton() == MouseEvent.BUTTON1) {
                // a molecule inside a group, as in an enzyme figure, is traced itself
                while (symbol instanceof ComponentGroup) {
                    AbstractComponent inner = null;
                    for (AbstractComponent member : ((ComponentGroup) symbol).contents())
                        if (member.contains(p)) inner = member;
                    if (inner == null) break;
                    symbol = inner;
                }
                if (symbol instanceof MolFigure) {
                    // The atom position under the click is traced through the panel; the flag
                    // tells whether PathDoc.syDB is loaded.
                    int position = ((MolFigure) symbol).getPositionToHighlight(p);
                    layer.propagateTracePosition((MolFigure) symbol, position, PathDoc.syDB != null);
                } else if (symbol != null) {
                    symbol.tracingProcess();
                }
                repaint();
            } else if (mode != TRACE_MODE && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                AbstractComponent focused = layer.getFocused();
                if (focused != null && focused.isEditing()) {
                    focused.doubleClickProcess();
                    finishCreation(focused);
                } else if (symbol != null) {
                    symbol.doubleClickProcess();
                }
                repaint();
            }
        }
    }

    /** a new symbol is complete: a connector's ends meet their symbols, and the edit mode returns */
    private void finishCreation(AbstractComponent symbol) {
        symbol.setRectBound();
        if (symbol instanceof LineRepository.ConnectorBase) {
            LineRepository.ConnectorBase connector = (LineRepository.ConnectorBase) symbol;
            // Both end symbols update their connectors, so the new one meets them; either end may
            // be unattached.
            if (connector.getSource() != null) connector.getSource().resizeConnectors();
            if (connector.getTarget() != null) connector.getTarget().resizeConnectors();
        }
        // The mode returns to edit before the snapshot is taken.
        defaultSelection();
        store();
    }

    /** a graphics to run Layer's preview on, which snaps the pointer for the resize */
    private static Graphics2D scratch() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }

    private void showPopup(MouseEvent e, Point2D.Float p) {
        AbstractComponent symbol = layer.getSymbolAt(p);
        if (symbol == null) return;
        // In edit mode, a right click on an unselected symbol selects it alone, so the menu items
        // act on it.
        if (mode == EDIT_MODE && !layer.isSelected(symbol)) {
            layer.unselectAll();
            layer.addSelected(symbol);
            director.selectedSymbolsChanged();
        }
        // The symbol gets the event at the click point before its menus are asked for.
        symbol.processMouseEvent(e, p, p);
        // Trace mode uses the symbol's trace menus, other modes its edit menus; null or no items
        // means no pop-up.
        List<JMenuItem> items = mode == TRACE_MODE ? symbol.getTraceMenus(this) : symbol.getEditMenus(this);
        if (items == null || items.isEmpty()) return;
        JPopupMenu popup = new JPopupMenu();
        for (JMenuItem item : items) popup.add(item);
        // what a menu item changes is shown once the menu closes
        popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                repaint();
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
            }
            public void popupMenuCanceled(PopupMenuEvent ev) {
            }
        });
        // Shown at the raw component coordinates of the event, not paper ones.
        popup.show(this, e.getX(), e.getY());
        repaint();
    }

    /** arrow keys move the selection, page up and down turn it */
    private class KeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            // Keys act only in edit mode with something selected.
            if (mode != EDIT_MODE || layer.getSelected().isEmpty()) return;
            // One unit per key press, or GRID units when snapping is on.
            int step = Math.max(1, grid());
            switch (e.getKeyCode()) {
                case KeyEvent.VK_LEFT: layer.moveSelected(-step, 0, grid()); break;
                case KeyEvent.VK_RIGHT: layer.moveSelected(step, 0, grid()); break;
                case KeyEvent.VK_UP: layer.moveSelected(0, -step, grid()); break;
                case KeyEvent.VK_DOWN: layer.moveSelected(0, step, grid()); break;
                // The rotations return early because they store and repaint by themselves.
                case KeyEvent.VK_PAGE_UP: rotateAntiClock(); return;
                case KeyEvent.VK_PAGE_DOWN: rotateClock(); return;
                default: return;
            }
            // Each key press that moves the selection is stored as its own snapshot.
            changed();
        }
    }
}
