/*
 * Keeps one drawing's components in paint order, along with the current selection and a focused
 * component, and applies the editor's operations to them. Most edits act on the selection. addNew,
 * paste, group and ungroup replace the selection with their result, while move, align, resize,
 * rotate and reorder change its members in place. Pointer positions go through setGridPosition
 * into mousePos, which addNew and resizeSelected later read, so a resize preview in
 * drawTemporaryBoundary must run before resizeSelected. draw paints every component and then the
 * selection's control handles on top. propagateTracePosition spreads atom highlights between
 * MolFigure nodes along enabled EnzArrow links.
 */
package canvas;

import alg.graph.GraphData;

import doctype.PathDoc;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import map.AtomMap;

import metabolic.DataRepository;
import metabolic.MolFigure;
import metabolic.MolecularData;



public class Layer {
    private final static BasicStroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{3, 3}, 3);
    private String layerName;
    private DrawPane pane;
    /**
     * Every component on the layer. List order is paint order: draw walks it front to back,
     * reorderSelected permutes it, and getSymbolAt prefers later entries. Selected components also
     * stay in this list.
     */
    private List<AbstractComponent> symbols = new ArrayList<AbstractComponent>();
    /**
     * The subset that edits act on. addSelected keeps locked components out of it, so locked items
     * are never moved, resized or rotated through the selection.
     */
    private List<AbstractComponent> selectedSymbols = new ArrayList<AbstractComponent>();
    private List lockedSymbols = new ArrayList();
    /**
     * Anchor for resizing and the target of the addNew editing branch. addSelected sets it even
     * when the symbol is null or locked.
     */
    private AbstractComponent focusedSymbol = null;

    /**
     * The last pointer position, snapped by setGridPosition. It stays null until the first snap.
     * resizeSelected reads whatever value was stored last.
     */
    private Point2D.Float mousePos = null;
    private boolean modified = true;


    /**
     * layerName holds a file path; getLayerTitle and getLayerDirectory split it on the platform
     * separator.
     */
    public Layer(String layerName, DrawPane pane) {
        this.layerName = layerName;
        this.pane = pane;
    }


    /**
     * While the focused symbol is still being edited, a click extends it through resizePosition
     * mode SE_RESIZE_CURSOR instead of creating a new symbol.
     */
    public void addNew(AbstractComponent obj, Point2D.Float p, int grid) {
        if (focusedSymbol != null && focusedSymbol.isEditing()) {
            setGridPosition(p.x, p.y, grid);
            Point2D.Float tp = focusedSymbol.getLocation();
            focusedSymbol.resizePosition(mousePos, tp, Cursor.SE_RESIZE_CURSOR, pane.pointedSymbol);
            return;
        }

        // Clearing the selection first makes the new object the only selected one once it is added
        // below.
        unselectAll();

        setGridPosition(p.x, p.y, grid);

        // The object is placed at the snapped point, not the raw click point.
        obj.initialization(pane, mousePos);

        // A connector attaches its first end, index 0, at the click point to whatever component
        // the pane reports under the pointer.
        if (obj instanceof LineRepository.ConnectorBase) {
            ((LineRepository.ConnectorBase) obj).addConnection(mousePos, pane.pointedSymbol, 0);
        }

        // The bounds are computed before the object is added. Focusing it last means the next
        // addNew click takes the editing branch while isEditing stays true.
        obj.setRectBound();
        add(obj);
        addSelected(obj);
        focusedSymbol = obj;
    }

    public void add(AbstractComponent obj) {
        symbols.add(obj);
    }

    public void add(List<AbstractComponent> list) {
        for (int i = 0; i < list.size(); i++) {
            add(list.get(i));
        }
    }

    public List<AbstractComponent> getAll() {
        return symbols;
    }

    /**
     * Selection, locked list and focus are reset because they may refer to the old components. The
     * items are copied into the held list, and the argument list is returned rather than the
     * internal one.
     */
    public List<AbstractComponent> setAll(List<AbstractComponent> newSymbols) {
        symbols.clear();
        selectedSymbols.clear();
        lockedSymbols.clear();
        focusedSymbol = null;
        add(newSymbols);

        return newSymbols;
    }

    public void setFocused(AbstractComponent obj) {
        focusedSymbol = obj;
    }

    public AbstractComponent getFocused() {
        return focusedSymbol;
    }

    /**
     * Every item is highlighted, but locked ones do not enter the selection. The focus ends on the
     * last item.
     */
    public void addHighlight(List objs) {
        for (int i = 0; i < objs.size(); i++) {
            AbstractComponent symb = (AbstractComponent) objs.get(i);
            symb.setHighlight(true);
            addSelected(symb);
        }
    }

    /**
     * Highlights are cleared on all symbols, not only on those that addHighlight marked.
     */
    public void clearHighlight() {
        unselectAll();
        for (int i = 0; i < symbols.size(); i++) {
            symbols.get(i).setHighlight(false);
        }
    }

    public void addSelected(AbstractComponent symbol) {
        if (symbol != null && !symbol.isLocked()) {
            selectedSymbols.add(symbol);
        }
        focusedSymbol = symbol;
    }

    public void addSelected(List<AbstractComponent> symbols) {
        for (int i = 0; i < symbols.size(); i++) {
            addSelected(symbols.get(i));
        }
    }

    public List<AbstractComponent> getSelected() {
        return selectedSymbols;
    }

    /**
     * The focus is cleared even when the removed component was not the focused one.
     */
    protected void removeFromSelected(AbstractComponent component) {
        selectedSymbols.remove(component);
        focusedSymbol = null;
    }

    /**
     * The selection list itself is passed to remove, which empties it through removeAll after
     * detaching each member.
     */
    protected void removeSelected() {
        remove(selectedSymbols);
        focusedSymbol = null;
    }

    protected boolean isSelected(AbstractComponent component) {
        return selectedSymbols.contains(component);
    }

    protected void changeFontSelected(float fontsize, int fontbit) {
        for (int i = 0; i < selectedSymbols.size(); i++) {
            selectedSymbols.get(i).changeFont(fontsize, fontbit);
        }
    }

    /**
     * Works in two passes. The first clones each source and records the source-to-clone pair in
     * mapping through registerToMapping. The second lets each clone rewrite its links by that
     * mapping. A link may point to a component cloned later in the list, so the rewrite must wait
     * until every clone exists.
     */
    protected static List<AbstractComponent> copyComponents(List components) {
        HashMap mapping = new HashMap();
        List copy = new ArrayList();
        for (int i = 0; i < components.size(); i++) {
            AbstractComponent source = (AbstractComponent) components.get(i);
            AbstractComponent obj = (AbstractComponent) source.clone();
            source.registerToMapping(obj, mapping);
            copy.add(obj);
        }
        for (int i = 0; i < copy.size(); i++) {
            AbstractComponent component = (AbstractComponent) copy.get(i);
            component.updateLinksByMap(mapping, true);
        }

        return copy;
    }

    /**
     * A copied molecular component whose GraphData is already on this layer is not duplicated. Its
     * clone is dropped, and copied connectors that end on it are re-attached to the existing
     * component. Each kept copy is shifted by offset on both axes, so a location of (100, 50) with
     * offset 20 becomes (120, 70).
     */
    protected List<AbstractComponent> paste(List componentlist, int offset) {
        unselectAll();

        List copy = copyComponents(componentlist);

        Map remap = new HashMap();

        // Keyed by the GraphData of the layer's existing molecular components, so the lookup
        // depends on GraphData's equals and hashCode.
        Map map = new HashMap();
        for (int i = 0; i < symbols.size(); i++) {
            AbstractComponent component = symbols.get(i);
            if (component instanceof MolecularData) {
                map.put(((MolecularData) component).getGraphData(), component);
            }
        }

        for (int i = 0; i < copy.size(); i++) {
            AbstractComponent obj = (AbstractComponent) copy.get(i);
            if (obj instanceof MolecularData) {
                GraphData data = ((MolecularData) obj).getGraphData();
                if (data != null) {
                    Object value = map.get(data);
                    if (value != null) {
                        remap.put(obj, value);
                        // Decrementing i after the removal makes the loop visit the element that
                        // slid into this slot.
                        copy.remove(i--);
                        continue;
                    }
                }
            }

            Point2D.Float p = obj.getLocation();
            p.x += offset;
            p.y += offset;
            obj.setLocation(p.x, p.y);
            obj.setRectBound();
        }

        // remap keys are the dropped clones. A copied connector whose end is one of them is
        // detached and reconnected to the matching existing component instead.
        for (int i = 0; i < copy.size(); i++) {
            AbstractComponent component = (AbstractComponent) copy.get(i);
            if (component instanceof LineRepository.ConnectorBase) {
                LineRepository.ConnectorBase arrow = (LineRepository.ConnectorBase) component;
                AbstractComponent source = arrow.getSource();
                AbstractComponent target = arrow.getTarget();
                boolean modified = false;
                if (remap.get(source) != null) {
                    source = (AbstractComponent) remap.get(source);
                    modified = true;
                }
                if (remap.get(target) != null) {
                    target = (AbstractComponent) remap.get(target);
                    modified = true;
                }

                if (modified) {
                    // All connectors are cleared before reconnecting so that no attachment to the
                    // dropped clone remains.
                    arrow.clearAllConnectors();
                    arrow.connectComponents(source, target);
                    arrow.setRectBound();
                }
            }
        }


        // The copies are appended, so they paint on top. After the unselectAll at the start, the
        // returned selection holds only the pasted, non-locked copies.
        addSelected(copy);
        add(copy);

        return selectedSymbols;
    }

    /**
     * Finds the component of a graph node or edge by its label: a compound id or an atom map. The
     * id must not be null, since equals is called on it. The first match in list order wins.
     */
    public AbstractComponent getMolecularComponent(Object id) {
        for (int i = 0; i < symbols.size(); i++) {
            AbstractComponent component = symbols.get(i);
            GraphData data = component instanceof MolecularData ? ((MolecularData) component).getGraphData() : null;
            if (data != null && id.equals(data.label)) {
                return component;
            }
        }

        return null;
    }

    /**
     * Rounds each axis to the nearest multiple of gridSize. With grid 10, x 23 becomes 20, and x
     * 25 becomes 30 because Math.round rounds half up. A grid of zero or less keeps the raw point.
     */
    private void setGridPosition(float x, float y, int gridSize) {
        mousePos = new Point2D.Float(x, y);
        if (gridSize > 0) {
            mousePos.x = Math.round(mousePos.x / gridSize) * gridSize;
            mousePos.y = Math.round(mousePos.y / gridSize) * gridSize;
        }
    }

    /**
     * Each item's connectors and chain link are detached before it leaves both lists. The focus is
     * left unchanged.
     */
    public void remove(List<AbstractComponent> objlist) {
        for (int i = 0; i < objlist.size(); i++) {
            AbstractComponent symb = objlist.get(i);
            symb.clearAllConnectors();
            if (symb.getChain() != null) {
                symb.setChain(null);
            }
        }
        symbols.removeAll(objlist);
        selectedSymbols.removeAll(objlist);
    }

    /**
     * Locked symbols are skipped by addSelected. The focus ends on the last symbol in paint order.
     */
    public List<AbstractComponent> selectAll() {
        focusedSymbol = null;
        selectedSymbols.clear();
        addSelected(symbols);
        return selectedSymbols;
    }

    public void unselectAll() {
        selectedSymbols.clear();
        focusedSymbol = null;
    }

    /**
     * The listed components leave the top-level list and live only inside the group. The group is
     * appended, so it paints in front, and it becomes the sole selection and the focus.
     */
    public AbstractComponent group(List list) {
        ComponentGroup group = new ComponentGroup();
        group.initialization(pane, null);
        for (int i = 0; i < list.size(); i++) {
            group.add((AbstractComponent) list.get(i));
        }
        group.setRectBound();
        symbols.removeAll(list);
        selectedSymbols.clear();
        add(group);
        addSelected(group);

        return group;
    }

    /**
     * Entries that are not groups are ignored. Each group's attached connectors are told to drop
     * it before the group is removed. Each member's location is read while it still has a parent
     * and written back after the parent is cleared.
     */
    public List<AbstractComponent> ungroup(List list) {
        List components = new ArrayList();
        List removed = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            AbstractComponent cp = (AbstractComponent) list.get(i);
            if (!(cp instanceof ComponentGroup)) continue;

            ComponentGroup group = (ComponentGroup) cp;
            if (group.connected != null) {
                for (int j = 0; j < group.connected.size(); j++) {
                    LineRepository.ConnectorBase link = (LineRepository.ConnectorBase) group.connected.get(j);
                    link.removeConnection(cp);
                }
            }
            group.connected = null;

            for (AbstractComponent obj : group.contents()) {
                Point2D.Float p = obj.getLocation();
                obj.parent = null;
                obj.setLocation(p.x, p.y);
                obj.setRectBound();
                components.add(obj);
            }

            removed.add(cp);
        }
        // The members are appended after the groups are removed, so they land at the front of the
        // paint order and become selected.
        remove(removed);
        add(components);
        addSelected(components);
        return components;
    }

    /**
     * Codes: 0 top, 1 bottom, 2 left, 3 right, 4 horizontal centre, 5 vertical centre. vertical
     * picks the extent that is measured: true uses x extents (codes 2–4), false uses y extents (0,
     * 1, 5). Connectors take no part in the extent.
     */
    public void alignSelected(int code, boolean vertical) {
        int i;
        Rectangle2D.Float bound;
        AbstractComponent obj;

        // The extent starts inverted, so the first non-connector bound sets both ends.
        float border_min = Float.MAX_VALUE;
        float border_max = -Float.MAX_VALUE;

        for (i = 0; i < selectedSymbols.size(); i++) {
            obj = selectedSymbols.get(i);
            if (obj instanceof LineRepository.ConnectorBase)
                continue;
            bound = obj.getRectBound();
            if (vertical) {
                border_min = Math.min(border_min, bound.x);
                border_max = Math.max(border_max, bound.x + bound.width);
            } else {
                border_min = Math.min(border_min, bound.y);
                border_max = Math.max(border_max, bound.y + bound.height);
            }
        }

        for (i = 0; i < selectedSymbols.size(); i++) {
            obj = selectedSymbols.get(i);
            if (obj instanceof LineRepository.ConnectorBase)
                continue;
            bound = obj.getRectBound();
            float moved_x = 0, moved_y = 0;
            switch (code) {
                case ActionRepository.ALIGNTOP:
                    moved_y = border_min - bound.y;
                    break;
                case ActionRepository.ALIGNBTM:
                    moved_y = border_max - (bound.y + bound.height);
                    break;
                case ActionRepository.ALIGNLEFT:
                    moved_x = border_min - bound.x;
                    break;
                case ActionRepository.ALIGNRIGHT:
                    moved_x = border_max - (bound.x + bound.width);
                    break;
                case ActionRepository.ALIGNVCTR:
                    moved_x = (border_max + border_min) / 2 - (bound.x + bound.width / 2);
                    break;
                case ActionRepository.ALIGNHCTR:
                    moved_y = (border_max + border_min) / 2 - (bound.y + bound.height / 2);
                    break;
            }

            // A chained component moves with obj unless it is selected itself, in which case its
            // own loop turn moves it and it is not moved twice.
            obj.translateLocation(moved_x, moved_y);
            AbstractComponent chain = obj.getChain();
            if (chain != null && !selectedSymbols.contains(chain)) {
                chain.translateLocation(moved_x, moved_y);
            }
        }

        // Second pass re-attaches the connectors of the moved shapes once locations are final,
        // selected ones too, since their two ends may have moved apart.
        List<AbstractComponent> none = new ArrayList<AbstractComponent>();
        for (i = 0; i < selectedSymbols.size(); i++) {
            obj = selectedSymbols.get(i);
            if (obj instanceof LineRepository.ConnectorBase)
                continue;
            bound = obj.getRectBound();
            float moved_x = 0, moved_y = 0;
            switch (code) {
                case ActionRepository.ALIGNTOP:
                    moved_y = border_min - bound.y;
                    break;
                case ActionRepository.ALIGNBTM:
                    moved_y = border_max - (bound.y + bound.height);
                    break;
                case ActionRepository.ALIGNLEFT:
                    moved_x = border_min - bound.x;
                    break;
                case ActionRepository.ALIGNRIGHT:
                    moved_x = border_max - (bound.x + bound.width);
                    break;
                case ActionRepository.ALIGNVCTR:
                    moved_x = (border_max + border_min) / 2 - (bound.x + bound.width / 2);
                    break;
                case ActionRepository.ALIGNHCTR:
                    moved_y = (border_max + border_min) / 2 - (bound.y + bound.height / 2);
                    break;
            }
            obj.translateConnectors(moved_x, moved_y, none);

            AbstractComponent chain = obj.getChain();
            if (chain != null && !selectedSymbols.contains(chain)) {
                chain.translateConnectors(moved_x, moved_y, none);
            }
        }

    }

    public void showTraceRoute(AbstractComponent source, int atoms_source, AbstractComponent target, int atoms_target, boolean loop) throws InterruptedException {
   
    }

    /**
     * find matches the pattern anywhere in the text, not the whole string. A null text ends this
     * symbol's turn before the molecular name check.
     */
    public List<AbstractComponent> findWord(Pattern pattern) {
        List matched = new ArrayList();

        for (int i = 0; i < symbols.size(); i++) {
            AbstractComponent symbol = symbols.get(i);
            if (symbol instanceof AbstractShape) {
                String name = ((AbstractShape) symbol).getText();
                if (name == null)
                    continue;

                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    matched.add(symbol);
                }
            }
            if (symbol instanceof MolecularData) {
                DataRepository.Base data = ((MolecularData) symbol).getData();
                if (data == null)
                    continue;

                Matcher matcher = pattern.matcher(data.name());
                if (matcher.find()) {
                    matched.add(symbol);
                }
            }
        }
        return matched;
    }

    /**
     * Splits on the platform file separator. On a slash-separated system "/a/b.xml" gives title
     * "b.xml" and directory "/a/". With no separator the title is the whole name and the
     * directory is empty.
     */
    public String getLayerTitle() {
        String fs = System.getProperty("file.separator");
        int lp = layerName.lastIndexOf(fs);
        return lp >= 0 ? layerName.substring(lp + 1) : layerName;
    }

    /**
     * The trailing separator is kept, so the directory and title join back into the full name.
     */
    public String getLayerDirectory() {
        String fs = System.getProperty("file.separator");
        int lp = layerName.lastIndexOf(fs);
        return lp >= 0 ? layerName.substring(0, lp + 1) : "";
    }

    /** the entry of the panel list */
    public String toString() {
        return getLayerTitle();
    }

    public String getLayerFileName() {
        return layerName;
    }

    public void setLayerFileName(String layerName) {
        this.layerName = layerName;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Returns the union of all bounds, padded by 10 on each side. Bounds spanning x 30 to 130 give
     * x 20 and width 120.
     */
    public Rectangle getMinimumSize() {
        float min_x = Float.MAX_VALUE, max_x = -Float.MAX_VALUE, min_y = Float.MAX_VALUE, max_y = -Float.MAX_VALUE;
        for (AbstractComponent cp : symbols) {
            Rectangle2D.Float rect = cp.getRectBound();
            if (min_x > rect.x) min_x = rect.x;
            if (min_y > rect.y) min_y = rect.y;
            if (max_x < rect.x + rect.width) max_x = rect.x + rect.width;
            if (max_y < rect.y + rect.height) max_y = rect.y + rect.height;
        }

        return new Rectangle((int) min_x - 10, (int) min_y - 10, (int) (max_x - min_x) + 20, (int) (max_y - min_y) + 20);
    }

    /**
     * Paints in two passes, so selection handles sit above every component. With a clip, only
     * components intersecting it are painted. An exception from one component is printed and
     * skipped so the rest still paint. Without a clip, exceptions propagate.
     */
    public void draw(Graphics2D g, Rectangle clip, boolean isPrinting) {
        if (clip == null) {
            for (int i = 0; i < symbols.size(); i++) {
                AbstractComponent obj = symbols.get(i);
                obj.draw(g, isPrinting);
            }
            for (int i = 0; i < selectedSymbols.size(); i++) {
                AbstractComponent obj = selectedSymbols.get(i);
                obj.drawCtrls(g);
            }
        } else {

            for (int i = 0; i < symbols.size(); i++) {
                AbstractComponent obj = symbols.get(i);
                try {
                    if (obj.intersects(clip)) {
                        obj.draw(g, isPrinting);
                    }
                } catch (Exception e) {
                    System.out.println(e + " at " + obj);
                }
            }
            for (int i = 0; i < selectedSymbols.size(); i++) {
                AbstractComponent obj = selectedSymbols.get(i);
                try {
                    if (obj.intersects(clip)) {
                        obj.drawCtrls(g);
                    }
                } catch (Exception e) {
                    System.out.println(e + " at " + obj);
                }
            }
        }
    }

    /**
     * dragMode MOVE_CURSOR previews a move snapped to the grid. HAND_CURSOR previews a rotation
     * by offset degrees about each component's own centre. Resize cursors preview the new
     * outline. Each transform is undone in reverse order so g is returned unchanged.
     */
    public void drawTemporaryBoundary(Graphics2D g, Point2D.Float initPos, Point2D.Float p, int offset, int dragMode, int grid) {
        if (focusedSymbol == null) return;

        // moving
        if (dragMode == Cursor.MOVE_CURSOR) {
            // The same rounding as in moveSelected, so the previewed offset matches the move that
            // is applied on release.
            float moved_x = (p.x - initPos.x);
            float moved_y = (p.y - initPos.y);
            if (grid > 0) {
                moved_x = Math.round(moved_x / grid) * grid;
                moved_y = Math.round(moved_y / grid) * grid;
            }

            g.translate(moved_x, moved_y);

            for (int i = 0; i < selectedSymbols.size(); i++) {
                AbstractComponent cp = selectedSymbols.get(i);
                cp.drawBoundary(g);
            }

            g.translate(-moved_x, -moved_y);
        } else if (dragMode == Cursor.HAND_CURSOR) {
            // rotating around each component's centre

            for (int i = 0; i < selectedSymbols.size(); i++) {
                AbstractComponent cp = selectedSymbols.get(i);
                Point2D.Float centre0 = cp.getCenterLocation();
                g.translate(centre0.x, centre0.y);
                g.rotate(offset * Math.PI / 180);
                g.translate(-centre0.x, -centre0.y);
                cp.drawBoundary(g);
                g.translate(centre0.x, centre0.y);
                g.rotate(-offset * Math.PI / 180);
                g.translate(-centre0.x, -centre0.y);
            }
        } else if (DrawPane.isResizeCursor(dragMode)) {
            // The snap here also sets mousePos, which resizeSelected reads afterwards.
            setGridPosition(p.x, p.y, grid);
            Point2D.Float tp = focusedSymbol.getLocation();
            for (int i = 0; i < selectedSymbols.size(); i++) {
                AbstractComponent cp = selectedSymbols.get(i);
                Point2D.Float center = cp.getLocation();
                // Each selected component is shifted by the offset from the focused location to
                // the snapped pointer. With the focus at (10, 10), another at (50, 30) and the
                // pointer at (40, 40), the other is previewed at (80, 60).
                g.draw(cp.getTemporaryBoundary(center.x - tp.x + mousePos.x, center.y - tp.y + mousePos.y, dragMode));
            }
        }

    }

    /**
     * Locked components are skipped. A selected component under the point is returned at once.
     * Otherwise the last match in paint order wins, which is the topmost one drawn.
     */
    public AbstractComponent getSymbolAt(Point2D.Float point) {
        AbstractComponent nearest = null;
        for (int i = 0; i < symbols.size(); i++) {
            AbstractComponent cp = symbols.get(i);
            if (cp.isLocked()) continue;
            if (cp.contains(point)) {
                if (isSelected(cp))
                    return cp;
                else
                    nearest = cp;
            }
        }

        return nearest;
    }

    /**
     * The two corners may come in any order, and the box grows by border on every side. p1 (10,
     * 10), p2 (40, 30) and border 2 give x 8, y 8, width 34 and height 24. Matches are added to
     * the existing selection, and p2 must be non-null whenever p1 is.
     */
    public boolean selectRegion(Point2D.Float p1, Point2D.Float p2, int border) {
        if (p1 == null) return false;

        float x = Math.min(p1.x, p2.x) - border, y = Math.min(p1.y, p2.y) - border;
        float width = Math.abs(p1.x - p2.x) + 2 * border, height = Math.abs(p1.y - p2.y) + 2 * border;

        boolean anytrue = false;
        Rectangle2D.Float range = new Rectangle2D.Float(x, y, width, height);
        for (int i = 0; i < symbols.size(); i++) {
            AbstractComponent component = symbols.get(i);
            if (component.insideOf(range)) {
                addSelected(component);
                anytrue = true;
            }
        }
        return anytrue;
    }

    /**
     * With grid 10, an offset of 14 snaps to 10 and an offset of 4 snaps to 0. If both axes snap
     * to zero, nothing is moved. All locations move first, then connectors, so connector updates
     * see final positions. The selection is passed to translateConnectors.
     */
    public void moveSelected(float moved_x, float moved_y, int grid) {

        if (grid > 0) {
            moved_x = Math.round(moved_x / grid) * grid;
            moved_y = Math.round(moved_y / grid) * grid;
        }
        if (moved_x == 0 && moved_y == 0)
            return;

        AbstractComponent cp;
        for (int i = 0; i < selectedSymbols.size(); i++) {
            cp = selectedSymbols.get(i);
            cp.translateLocation(moved_x, moved_y);
            AbstractComponent chain = cp.getChain();
            if (chain != null && !selectedSymbols.contains(chain)) {
                chain.translateLocation(moved_x, moved_y);
            }
        }

        for (int i = 0; i < selectedSymbols.size(); i++) {
            cp = selectedSymbols.get(i);
            cp.translateConnectors(moved_x, moved_y, selectedSymbols);
            AbstractComponent chain = cp.getChain();
            if (chain != null && !selectedSymbols.contains(chain)) {
                chain.translateConnectors(moved_x, moved_y, selectedSymbols);
            }
        }

    }

    /**
     * Every selected component is resized against the pointer stored in mousePos, with the focused
     * component's location as the shared anchor.
     */
    public void resizeSelected(int dragMode) {

        if (focusedSymbol == null) return;
        Point2D.Float tp = focusedSymbol.getLocation();
        for (int i = 0; i < selectedSymbols.size(); i++) {
            AbstractComponent component = selectedSymbols.get(i);
            component.resizePosition(mousePos, tp, dragMode, pane.pointedSymbol);
        }
    }

    /**
     * When direction is true, each component is flipped before the angle is added. Its bounds are
     * refreshed before its connectors are resized.
     */
    public void rotateSelected(int offset, boolean direction) {
        for (int i = 0; i < selectedSymbols.size(); i++) {
            AbstractComponent component = selectedSymbols.get(i);
            if (direction) {
                component.flip();
            }
            component.addAngle(offset);
            component.setRectBound();
            component.resizeConnectors();
        }
    }

    /**
     * List order is paint order. Integer.MAX_VALUE moves the selection to the end (front), and
     * Integer.MIN_VALUE to the start (back). Any other offset shifts each selected item by that
     * many slots past unselected ones, e.g. with the first two of three selected, offset 1 gives
     * the order 3, 1, 2. An item whose new index would leave the list stays put.
     */
    public void reorderSelected(int offset) {
        switch (offset) {
            case Integer.MAX_VALUE:
                symbols.removeAll(selectedSymbols);
                symbols.addAll(selectedSymbols);
                break;
            case Integer.MIN_VALUE:
                symbols.removeAll(selectedSymbols);
                symbols.addAll(0, selectedSymbols);
                break;
            default:
                // The list is walked from the end the items move to, so each selected item steps
                // past its next unselected neighbour, and a selected neighbour that stays blocks it.
                int step = offset > 0 ? 1 : -1;
                for (int n = 0; n < Math.abs(offset); n++) {
                    for (int i = step > 0 ? symbols.size() - 1 : 0; i >= 0 && i < symbols.size(); i -= step) {
                        AbstractComponent obj = symbols.get(i);
                        if (!selectedSymbols.contains(obj) || i + step < 0 || i + step >= symbols.size()
                                || selectedSymbols.contains(symbols.get(i + step)))
                            continue;
                        // Swapping keeps the list size fixed, so the bounds test on i + step stays
                        // valid for the whole pass.
                        symbols.set(i, symbols.get(i + step));
                        symbols.set(i + step, obj);
                    }
                }
                break;
        }
    }

    /**
     * Only MolFigure components carry trace highlights.
     */
    public void clearTracePositions() {
        for (int i = 0; i < symbols.size(); i++) {
            AbstractComponent obj = symbols.get(i);
            if (obj instanceof MolFigure) {
                ((MolFigure) obj).clearHighlights();
            }
        }
    }

    /**
     * Runs a stack-driven flood of atom highlights. The start figure gets the position bit. Each
     * popped figure maps its set bits through every enabled EnzArrow's AtomMap, keyed by its own
     * label, into the figure at the other end. isAnnotated decides whether PathDoc.syDB is passed
     * to mapTo. A negative position does nothing.
     */
    public void propagateTracePosition(MolFigure source, int position, boolean isAnnotated) {
        if (position < 0) return;

        Stack stack = new Stack();
        // The bit is set on the figure's set and then written back through setHighlights.
        BitSet sets = source.getHighlights();
        sets.set(position);
        source.setHighlights(sets);
        stack.push(source);
        while (!stack.empty()) {
            source = (MolFigure) stack.pop();
            GraphData pgn = source.getGraphData();
            if (pgn == null) continue;
            String mol_key = (String) pgn.label;
            sets = source.getHighlights();
            List plugList = source.getEnzymes();
            if (plugList == null) continue;
            for (int i = 0; i < plugList.size(); i++) {
                LineRepository.EnzArrow plug = (LineRepository.EnzArrow) plugList.get(i);
                if (!plug.isEnabled()) continue;
                AtomMap map = (AtomMap) plug.getGraphData().label;
                BitSet cardinalSet = isAnnotated ? map.mapTo(mol_key, sets, PathDoc.syDB) : map.mapTo(mol_key, sets, null);

                MolFigure source_node = (MolFigure) plug.getSource(), target_node = (MolFigure) plug.getTarget();
                // From the arrow's source, bits flow to its target only when the arrow is
                // target-directed. From its target, they flow to its source only when it is
                // source-directed.
                if (source == source_node) {
                    if (plug.isTgtDirected()) {
                        BitSet nodeSets = target_node.getHighlights();
                        int previousCardinality = nodeSets.cardinality();
                        nodeSets.or(cardinalSet);
       
                        for (int bit = cardinalSet.nextSetBit(0); bit >= 0; bit = cardinalSet.nextSetBit(bit + 1)) {

                        }

                        // A figure is pushed again only when its bit count grew. Since the sets
                        // only ever gain bits, the loop ends.
                        if (nodeSets.cardinality() > previousCardinality) {
                            stack.push(target_node);
                        }
                    }
                } else {

                    if (plug.isSrcDirected()) {
                        BitSet nodeSets = source_node.getHighlights();
                        int previousCardinality = nodeSets.cardinality();
                        nodeSets.or(cardinalSet);
                        for (int bit = cardinalSet.nextSetBit(0); bit >= 0; bit = cardinalSet.nextSetBit(bit + 1)) {

                        }
                        if (nodeSets.cardinality() > previousCardinality) {
                            stack.push(source_node);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls assignGene on every EnzArrow on the layer. Other components are skipped.
     */
    public void assignAllGenes(){
        for(int i = 0; i < symbols.size(); i++){
            AbstractComponent obj = symbols.get(i);
            if(obj instanceof LineRepository.EnzArrow){
                ((LineRepository.EnzArrow)obj).assignGene();
            }
        }

    }
}
