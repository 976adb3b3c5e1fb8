package alg.graph;

/**
 * What a node or an edge of a Graph carries. Compared by identity, so a GraphData can key a map.
 */
public class GraphData {
  public Object label = null;
}
