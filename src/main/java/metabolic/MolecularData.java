package metabolic;

import alg.graph.GraphData;

/**
 * A figure that stands for a database entry on a map (a molecule, an enzyme, an enzyme arrow):
 * the entry it shows and the node or edge of the metabolic graph it is drawn for.
 */
public interface MolecularData {

	public DataRepository.Base getData();

	public void setData(DataRepository.Base d);

	/** the graph's node or edge data, or null when the figure is drawn for none */
	public GraphData getGraphData();

	public void setGraphData(GraphData g);
}
