package alg.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A directed multigraph: nodes carry NodeData, edges carry EdgeData, and several edges may join
 * the same two nodes.
 */
public class Graph {
  private final List<GraphEdge> edges = new ArrayList<GraphEdge>();

  public GraphNode newNode() {
    return new GraphNode();
  }

  public GraphEdge newEdge(GraphNode s, GraphNode t) {
    GraphEdge edge = new GraphEdge(s, t);
    edges.add(edge);
    return edge;
  }

  public void clear() {
    edges.clear();
  }

  public GraphNode source(GraphEdge e) { return e.source; }
  public GraphNode target(GraphEdge e) { return e.target; }

  /**
   * The edges running from s to t in the order they were made; empty when there is none.
   */
  public GraphEdge[] getEdges(GraphNode s, GraphNode t) {
    List<GraphEdge> found = new ArrayList<GraphEdge>();
    for (GraphEdge e : edges)
      if (e.source == s && e.target == t) found.add(e);
    return found.toArray(new GraphEdge[found.size()]);
  }
}
