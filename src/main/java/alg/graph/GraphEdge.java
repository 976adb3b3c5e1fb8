package alg.graph;

/**
 * A directed edge of a Graph; made by Graph.newEdge(s, t) with its own EdgeData.
 */
public class GraphEdge {
  final GraphNode source;
  final GraphNode target;
  private final EdgeData data = new EdgeData();

  GraphEdge(GraphNode source, GraphNode target) {
    this.source = source;
    this.target = target;
  }

  public GraphData inf() { return data; }
}
