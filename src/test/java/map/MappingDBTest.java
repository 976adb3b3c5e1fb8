/*
 * Tests the mapping database text format. MAPS holds map entries, each a key line, a header line
 * and a line of atom pairs, followed by reactions with their map keys; each section ends with
 * "///", and SYMMETRY follows in the same stream. Reading MappingDB, then SymmetryDB, from one
 * reader and writing both back must give the same text. toGraph turns the maps into compound nodes
 * and directed edges. EnzMaps reads and writes the whole database, and sPair is checked in sorted
 * sets.
 */
package map;

import static org.junit.Assert.*;

import alg.graph.EdgeData;
import alg.graph.Graph;
import alg.graph.GraphEdge;
import alg.graph.GraphNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.junit.Test;

/**
 * The mapping database as EnzMaps.writeMDB writes it: MappingDB then SymmetryDB in one stream.
 */
public class MappingDBTest {

  /**
   * The key lists C00024 first, while the header of both C00024:C00036 maps lists C00036 first,
   * and toGraph treats C00036 as x. The last header field is 0 on the map the test calls
   * reversible and 2 on the one it calls one-way.
   */
  private static final String MAPS =
      "<C00022:C00024:0>\n" +
      "C00022 C00024 0 6 1\n" +
      "0 0 ; 1 1 ; 2 3 7 ; 4 2 ; \n" +
      "<C00024:C00036:0>\n" +
      "C00036 C00024 0 5 0\n" +
      "0 1 ; 1 0 ; 3 2 16 ; \n" +
      "<C00024:C00036:1>\n" +
      "C00036 C00024 1 5 2\n" +
      "2 3 ; \n" +
      "///\n" +
      "EC 4.1.1.32: C00036 + C00044 = C00074 + C00011 + C00035\n" +
      "<C00024:C00036:0> <C00024:C00036:1> \n" +
      "///\n";
  private static final String SYMMETRY =
      "C00024 7 0 3 ; 3 0 ; 5 6 ; 6 5 ; \n" +
      "///\n";

  @Test
  public void roundTripOfBothSections() {
    // One reader for both: MappingDB.read has to stop after its last "///", or SymmetryDB.read
    // would not start at SYMMETRY.
    BufferedReader reader = new BufferedReader(new StringReader(MAPS + SYMMETRY));
    MappingDB mdb = new MappingDB();
    mdb.read(reader);
    SymmetryDB sdb = new SymmetryDB();
    sdb.read(reader);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    mdb.write(out);
    sdb.write(out);
    // An exact comparison, so trailing " ; " and the spaces before line ends must be written as
    // they were read.
    assertEquals(MAPS + SYMMETRY, out.toString());
  }

  @Test
  public void toGraphFollowsDirections() {
    MappingDB mdb = new MappingDB();
    mdb.read(new BufferedReader(new StringReader(MAPS)));
    Graph graph = new Graph();
    HashMap<String, GraphNode> nodes = new HashMap<String, GraphNode>();
    HashMap<AtomMap, GraphEdge[]> edgeMap = new HashMap<AtomMap, GraphEdge[]>();
    assertEquals(4, mdb.toGraph(graph, nodes, edgeMap, (short)6));
    // One node per compound, C00022, C00024 and C00036.
    assertEquals(3, nodes.size());
    GraphNode c24 = nodes.get("C00024"), c36 = nodes.get("C00036");
    assertEquals("C00036", c36.inf().label);
    // REVERSIBLE map: an edge each way; RIGHTtoLEFT map: one edge from y (C00024) to x.
    GraphEdge[] reversible = edgeMap.get(mdb.get("<C00024:C00036:0>"));
    GraphEdge[] oneWay = edgeMap.get(mdb.get("<C00024:C00036:1>"));
    assertSame(c36, graph.source(reversible[0]));
    // The first slot holds the edge from x, the second the edge from y.
    assertSame(c24, graph.source(reversible[1]));
    assertNull(oneWay[1]);
    // getEdges lists both edges from C00024 to C00036: the reversible map's second edge, then the
    // one-way edge.
    assertArrayEquals(new GraphEdge[] {reversible[1], oneWay[0]}, graph.getEdges(c24, c36));
    assertEquals(3, ((EdgeData)oneWay[0].inf()).mapCount);
  }

  /** what writeMDB writes, readMDB takes up again */
  @Test
  public void enzMapsReadsItsDatabaseBack() {
    // readMDB is static, and a new EnzMaps instance writes what it loaded, so the loaded database
    // is shared state. The checks use contains because the whole text is not compared.
    EnzMaps.readMDB(new java.io.ByteArrayInputStream((MAPS + SYMMETRY).getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new EnzMaps().writeMDB(out);
    String written = out.toString();
    assertTrue(written.contains("EC 4.1.1.32: C00036 + C00044 = C00074 + C00011 + C00035\n"));
    assertTrue(written.contains("C00022 C00024 0 6 1\n0 0 ; 1 1 ; 2 3 7 ; 4 2 ; \n"));
    assertTrue(written.contains("C00024 7 0 3 ; 3 0 ; 5 6 ; 6 5 ; \n"));
  }

  /** the atom pairs of a partial map are kept in sorted sets, where each is found again */
  @Test
  public void atomPairsAreFoundInSortedSets() {
    // TreeSet finds elements by compareTo, not equals, so these lookups pass only if sPair orders
    // equal pairs as equal.
    java.util.TreeSet<sPair> pairs = new java.util.TreeSet<sPair>();
    for (int i = 0; i < 5; i++) pairs.add(new sPair(i, 4 - i));
    for (int i = 0; i < 5; i++) assertTrue(pairs.contains(new sPair(i, 4 - i)));
    assertFalse(pairs.contains(new sPair(1, 1)));
  }
}
