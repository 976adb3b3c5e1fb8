package alg.graph;

/**
 * A node of a Graph; made by Graph.newNode() with its own NodeData.
 */
public class GraphNode {
  private final NodeData data = new NodeData();

  GraphNode() { }

  public GraphData inf() { return data; }
}
