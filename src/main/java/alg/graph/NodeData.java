package alg.graph;

/**
 * Data of a graph node; label holds the compound id.
 */
public class NodeData extends GraphData {
}
