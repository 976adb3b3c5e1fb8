package react;

/**
 * A graph over a reactant's atoms for the "replace" of a selected part in the structure editor
 * (MolEdit.replace). That caller only creates it, so it has no members yet.
 */
public class ReactantGraph {
    public ReactantGraph() {
    }
}
