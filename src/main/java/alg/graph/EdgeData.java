package alg.graph;

/**
 * Data of a graph edge: label holds the AtomMap, mapCount its number in MappingDB.toGraph, IDs
 * the ";"-joined reaction ids; an EnzArrow on an edge whose dist is not 0 shows its genes.
 */
public class EdgeData extends GraphData {
  public short  mapCount = 0;
  public String IDs      = null;
  public int    dist     = 0;
}
