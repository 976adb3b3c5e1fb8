package draw2d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The connection table's ring substituents.
 */
public class ConnectionTableTest {

    @Test
    public void branchesOfARingListEachSubstituent() {
        // hexamethylcyclopropane: each ring atom carries two methyls, six pairs in all
        ConnectionTable t = new ConnectionTable(new SmilesFormat("CC1(C)C(C)(C)C1(C)C").toMOLformat(), false);
        Cycle ring = t.dup().trimToReducedCycles().get(0);
        assertEquals(12, t.getBranches(ring, "C").length);
    }
}
