package draw2d;

import static org.junit.Assert.assertEquals;

import java.util.BitSet;

import org.junit.Test;

/**
 * The 2D layout: branches leave their rings outwards, and the ring placed first.
 */
public class Draw2DTest {

    @Test
    public void branchesLeaveTheirRingsOutwards() {
        // fructofuranose, ring atoms 1 to 5; atom 2 has one branch, O 10
        MOLformat m = Draw2D.drawAutomaticallyFromFile("data/mol/C00095.mol");
        float cx = (m.tx[1] + m.tx[2] + m.tx[3] + m.tx[4] + m.tx[5]) / 5;
        float cy = (m.ty[1] + m.ty[2] + m.ty[3] + m.ty[4] + m.ty[5]) / 5;
        assertEquals(Math.atan2(m.ty[2] - cy, m.tx[2] - cx), Math.atan2(m.ty[10] - m.ty[2], m.tx[10] - m.tx[2]), 1e-3);

        // 4a-methyldecalin with its shared bond 1-6 along x: the methyl leaves both rings to the left
        m = new SmilesFormat("CC12CCCCC1CCCC2").toMOLformat();
        float h = 0.866f;
        m.tx = new float[] {0, -0.5f, -1, -0.5f, 0.5f, 1, 0.5f, 1, 0.5f, -0.5f, -1};
        m.ty = new float[] {0, 0, h, 2 * h, 2 * h, h, 0, -h, -2 * h, -2 * h, -h};
        BitSet methyl = new BitSet();
        methyl.set(0);
        Draw2D.adjustFragments(m, new ConnectionTable(m, false), methyl);
        assertEquals(-1.5, m.tx[0], 1e-3);
        assertEquals(0, m.ty[0], 1e-3);
    }

    @Test
    public void equalRankSumsGoToTheLargerNetworkSum() {
        Cycles c = new Cycles();
        c.storePath(new int[] {0, 1, 2}, 3);
        c.storePath(new int[] {3, 4, 5}, 3);
        int[] inRank = new int[2];
        c.countCyclesInCurrentGroup(0, inRank, new int[] {1, 1}, new int[] {1, 1, 1, 1, 1, 1},
                                    new int[] {9, 9, 9, 1, 1, 1});
        assertEquals(0, c.indexOfMaxRank);
    }
}
