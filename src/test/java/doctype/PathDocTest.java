/*
 * Tests PathDoc's search for a path between two compounds in the metabolite graph built from the
 * mapping database. A search with fields FROM and TO returns PathData, whose edge list is turned
 * back into compound labels through the static graph PathDoc.metG. The graph and mpDB are static
 * and shared by all tests. AbstractDoc.init loads them once, and the @After method rereads the
 * mapping database, so a direction changed by one test does not reach the next. A direction change
 * reaches the search either through resetGraph or through Apply in a DirectionDialog.
 */
package doctype;

import static org.junit.Assert.assertEquals;

import alg.graph.GraphEdge;

import java.util.ArrayList;
import java.util.List;

import map.AtomMap;

import metabolic.DataRepository;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Path searches over the metabolite graph of the shipped mapping database. */
public class PathDocTest {

    @BeforeClass
    public static void load() {
        AbstractDoc.init();
    }

    @After
    public void reload() throws Exception {
        // Rereads the mapping database after each test, so directions changed through setDir or
        // the dialog are discarded.
        PathDoc.readMappingDB();
    }

    /** the compounds along the path found, or an empty list when there is none */
    private static List<String> path(String from, String to) throws Exception {
        // The endpoints may be given as ids or as names; both kinds appear in the tests below.
        Object[] result = new PathDoc(null).searchInDoc(new String[] {"FROM", "TO"}, new String[] {from, to}, false);
        List<String> ids = new ArrayList<String>();
        // An empty result means that no path exists; only the first result is used otherwise.
        if (result.length == 0) return ids;
        List<GraphEdge> edges = ((DataRepository.PathData) result[0]).path();
        // The source of the first edge comes first, then the target of each edge, so n edges give
        // n + 1 compounds. For example, the four edges from glucose give the five ids asserted in
        // shortestPathByIdOrName.
        ids.add((String) PathDoc.metG.source(edges.get(0)).inf().label);
        for (GraphEdge e : edges) ids.add((String) PathDoc.metG.target(e).inf().label);
        return ids;
    }

    @Test
    public void shortestPathByIdOrName() throws Exception {
        assertEquals(List.of("C00031", "C00092", "C00085", "C00354", "C00118"), path("C00031", "D-Glyceraldehyde 3-phosphate"));
        // oxaloacetate decarboxylase is one-way
        assertEquals(List.of("C00036", "C00022"), path("oxaloacetate", "pyruvate"));
        // The reverse search finds nothing, because the only link runs from oxaloacetate to
        // pyruvate.
        assertEquals(List.of(), path("pyruvate", "oxaloacetate"));
    }

    @Test
    public void directionChangeCutsThePath() throws Exception {
        assertEquals(List.of("C00354", "C00085", "C00092", "C00031"), path("C00354", "C00031"));
        AtomMap isomerase = PathDoc.mpDB.getMap("C00092", "C00085", 0);
        // Confirms that x is glucose 6-phosphate, so LEFTtoRIGHT means glucose 6-phosphate to
        // fructose 6-phosphate.
        assertEquals("C00092", isomerase.xID);
        isomerase.setDir(AtomMap.LEFTtoRIGHT); // glucose 6-phosphate -> fructose 6-phosphate only
        // Rebuilds the graph, so that the changed direction of the map is what the next search
        // sees.
        PathDoc.resetGraph(-1);
        // The backward route through the isomerase is now cut, while the forward route on the next
        // line still exists.
        assertEquals(List.of(), path("C00354", "C00031"));
        assertEquals(List.of("C00031", "C00092", "C00085"), path("C00031", "C00085"));
    }

    /**
     * Depth-first search that returns the first component of the type in child order. With a null
     * text any component of the type matches; otherwise the component is cast to AbstractButton
     * and its text must be equal.
     */
    private static <T extends java.awt.Component> T find(java.awt.Container c, Class<T> type, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((javax.swing.AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof java.awt.Container) {
                T found = find((java.awt.Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** a direction changed in the dialog and applied changes the next search */
    @Test
    public void dialogsDirectionChangeIsApplied() throws Exception {
        assertEquals(List.of("C00197", "C00631", "C00074"), path("C00197", "C00074"));
        DirectionDialog dialog = new DirectionDialog(new PathDoc(null));
        javax.swing.JList list = find(dialog.getContentPane(), javax.swing.JList.class, null);
        for (int i = 0; i < list.getModel().getSize(); i++)
            if (list.getModel().getElementAt(i).toString().startsWith(i + ": 2-Phospho-D-glycerate = 3-")) list.setSelectedIndex(i);
        find(dialog.getContentPane(), javax.swing.JButton.class, "Change Direction").doClick();
        // Change Direction alone only alters the dialog's list; Apply hands the change to PathDoc,
        // after which the search finds no path.
        find(dialog.getContentPane(), javax.swing.JButton.class, "Apply").doClick();
        assertEquals(List.of(), path("C00197", "C00074"));
        dialog.dispose();
    }
}
