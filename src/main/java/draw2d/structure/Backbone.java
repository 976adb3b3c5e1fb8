/*
 * Provides the shared base for subclasses that find core ring scaffolds (findCores), orient them
 * (rotate) and colour their atoms (setColor), together with static helpers that work directly on a
 * MOLformat's tx/ty coordinates and bond block. The rotation helpers turn the whole molecule so
 * that a chosen bond runs south to north, and mirror it when a reference atom lands on the wrong
 * side. rescale sets the drawing scale from the first two atoms. The proximity check moves small
 * ligands apart when an atom pair that includes a superatom nearly overlaps. The group lookups
 * scan an atom's neighbours by element, bond order and degree.
 */
package draw2d.structure;

import draw2d.ConnectionTable;
import draw2d.Cycles;
import draw2d.Draw2D;
import draw2d.MOLformat;

import java.awt.Color;
import java.util.BitSet;
import java.util.Vector;

abstract class Backbone {

    /**
     * Starts as null, so coreExists needs a vector to have been assigned here first.
     */
    Vector<int[]> cores = null;
    /**
     * This is compared with the squared distance, so atoms count as close when they are nearer
     * than about 0.316 units.
     */
    static final double MIN_DISTANCE = 0.1;	// 原子間距離の2乗がこの値未満の場合、近接とみなす

    public boolean coreExists() {
        return (cores.size() > 0 );
    }

    public abstract Vector<int[]> findCores(MOLformat molfile, Cycles cycles, ConnectionTable ctab);

    public abstract boolean rotate(MOLformat molfile);

    //		コアを回転させる
    public static boolean rotateSouthNorthEastDirection(MOLformat molfile, int src_id1, int src_id2, int ref_id) {
        return rotateSouthNorthDirection(molfile, src_id1, src_id2, ref_id, false);
    }

    //		コアを回転させる
    public static boolean rotateSouthNorthWestDirection(MOLformat molfile, int src_id1, int src_id2, int ref_id) {
        return rotateSouthNorthDirection(molfile, src_id1, src_id2, ref_id, true);
    }

    // 指定した結合を南北方向とする：全原子を回転させる
    //   isRotationSouthToNorthWest : ref_idを置く側（南北方向の左右）
    //   ref_id ： 指定原子が既に指定した側にある場合は何もせず、反対側にある場合には、左右反転する
    //   左右反転した場合は、立体結合の向き（1と6）も入れ替える
    private static boolean rotateSouthNorthDirection(MOLformat molfile, int src_id1, int src_id2, int ref_id, boolean isRotationSouthToNorthWest) {
        // atan2 takes (dx, dy), so this is the bond's angle from the +y axis. For example, dx=1
        // and dy=0 gives pi/2, and the rotation below maps (1,0) to (0,1). In general it leaves
        // src_id2 directly above src_id1.
        double rotation = Math.atan2(molfile.tx[src_id2] - molfile.tx[src_id1], molfile.ty[src_id2] - molfile.ty[src_id1]);
        for (int i = 0; i < molfile.numberOfNodes; i++) {
            double x1 = molfile.tx[i];
            double y1 = molfile.ty[i];
            //				一度回転させてやる
            molfile.tx[i] = (float) ( x1 * Math.cos(rotation) - y1 * Math.sin(rotation) );
            molfile.ty[i] = (float) ( x1 * Math.sin(rotation) + y1 * Math.cos(rotation) );
        }
        // The flip is skipped only when ref_id already sits on the requested side. Equal x values
        // fail both tests, so the molecule is mirrored.
        if ( (isRotationSouthToNorthWest && molfile.tx[src_id1] > molfile.tx[ref_id])
                || ( !isRotationSouthToNorthWest && molfile.tx[src_id1] < molfile.tx[ref_id]) ) {
            return false;	// 左右反転処理が不要の場合
        }
        // 左右の反転処理を行う
        for (int i = 0; i < molfile.numberOfNodes; i++ ) {
            // Negating x keeps src_id1 and src_id2 on a shared vertical line, so the north-south
            // alignment survives the mirror.
            molfile.tx[i] *= -1;
        }
        for (int i = 0; i < molfile.numberOfEdges; i++ ) {
            // A mirror reverses the sense of every stereo bond, so the stereo codes 1 and 6 are
            // swapped to keep the drawn wedges consistent.
            if ( molfile.bondBlock[i][3] == 6 ) {
                molfile.bondBlock[i][3] = 1;
            }
            else if ( molfile.bondBlock[i][3] == 1 ) {
                molfile.bondBlock[i][3] = 6;
            }
        }

        return true;
    }

    /**
     * @param molfile
     * @param init_width : 最初の2原子間の距離
     */
    public static void rescale(MOLformat molfile, int init_width) {
        if (molfile.numberOfNodes < 2)
            return;

        // 最初の2原子間の距離がinit_widthとなるようにスケーリングする
        double rescale_width = init_width / Math.sqrt( (molfile.tx[0] - molfile.tx[1]) * (molfile.tx[0] - molfile.tx[1]) + (molfile.ty[0] - molfile.ty[1]) * (molfile.ty[0] - molfile.ty[1]) );
        for ( int i = 0; i < molfile.numberOfNodes; i++ ) {
            molfile.tx[i] *= rescale_width;
            molfile.ty[i] *= rescale_width;
        }

    }


    public abstract void setColor(Color[] atomColor, ConnectionTable ctab);

    protected static Color SteroidColor = new Color(0xCC3399);	// ステロイド
    protected static Color FlavonoidRingAColor = new Color(0x006600);	// フラボノイドA環
    protected static Color FlavonoidRingBColor = new Color(0x00CC00);	// フラボノイドB環
    protected static Color FlavonoidRingCColor = new Color(0x00CC00);	// フラボノイドC環
    protected static Color SugarColor = new Color(0x999900);	// 糖

    /**
     * ファイルの一貫性をチェックする（フラグメント数、原子位置の問題など）
     * @param msg
     * @param molfile
     * @return
     */
    public static boolean checkFileConsistency(String msg, MOLformat molfile) {
        ConnectionTable ctab = new ConnectionTable(molfile, false);
        int nfrag = ctab.numberOfFragments();
        // A fragment count above one is only reported and does not affect the return value.
        if ( nfrag > 1 ) System.out.println(msg + "フラグメント数超過 " + nfrag);

        // 原子の位置があまりにも近い場所にあるのが存在するかどうかを調べる
        return checkCloseAtomPositions(msg, molfile, ctab);
    }

    /**
     * 近接している原子同士が環の構成原子でない場合は、そのリガンド部分を原子位置移動させる
     * @param msg
     * @param molfile
     * @param ctab
     * @return 位置を修正した場合はtrue
     */
    public static boolean checkCloseAtomPositions(String msg, MOLformat molfile, ConnectionTable ctab) {
        // Ring membership comes from the reduced cycle set, and atoms on those rings are never
        // moved.
        Cycles cycles = ctab.dup().trimToReducedCycles();
        BitSet bs = new BitSet(molfile.numberOfNodes);
        BitSet superAtomBitSet = molfile.getSuperAtomPositions();
        double dx, dy;

        for (int i = 0; i < molfile.numberOfNodes; ++i)
        {
            // An atom left at the origin is skipped as the first member of a pair, but it can
            // still be tested as the second.
            if (molfile.tx[i] == 0 && molfile.ty[i] == 0)
                continue;
            for (int j = i+1; j < molfile.numberOfNodes; ++j) {
                // Only pairs in which at least one atom is a superatom are checked for closeness.
                if (! (superAtomBitSet.get(i) || superAtomBitSet.get(j)) )	// どちらもスーパーアトムでない場合はスキップ
                    continue;
                dx = molfile.tx[i] - molfile.tx[j];
                dy = molfile.ty[i] - molfile.ty[j];

                // 近接原子が発見された場合には、その原子のリガンド成分が3個未満の場合には、そのリガンド成分部分を移動対象となるビットセットに追加する
                if (dx*dx + dy*dy < MIN_DISTANCE ) {

                    // 原子が環の上にある場合は、位置調整を行わない
                    if (cycles.containsPosition(i) == null) {
                        // The close atom is marked, and each branch reached through one of its
                        // neighbours is also marked when that branch has fewer than three atoms.
                        // Larger branches stay where they are.
                        bs.set(i);
                        int[] nextnodes = ctab.getAdjs(i);
                        for (int p = 0; p < nextnodes.length; p++ ) {
                            BitSet ligands = ctab.markBranchComponent(i, nextnodes[p]);
                            if ( ligands.cardinality() < 3) {
                                bs.or(ligands);
                            }
                        }
                    }
                    // 原子が環の上にある場合は、位置調整を行わない
                    if (cycles.containsPosition(j) == null) {
                        bs.set(j);
                        int[] nextnodes = ctab.getAdjs(j);
                        for (int p = 0; p < nextnodes.length; p++ ) {
                            BitSet ligands = ctab.markBranchComponent(j, nextnodes[p]);
                            if ( ligands.cardinality() < 3) {
                                bs.or(ligands);
                            }
                        }
                    }
                }
            }
        }
        if ( !bs.isEmpty() ) {
            System.out.println(msg + " 原子近接 ... 修正");
            // When every atom is marked, the whole layout is regenerated. Otherwise only the
            // marked atoms are passed on for fragment adjustment.
            if (bs.cardinality() == molfile.numberOfNodes) {
                Draw2D.computeCoordinates(molfile);	// 原子を初期化して、原子を再配置する
            }
            else {
                Draw2D.adjustFragments(molfile, ctab, bs);
            }
            return true;
        }
        return false;
    }

    /**
     * node_idの隣接原子のうち、originalLigand以外で、結合次数・元素記号・結合数の条件に合う最初の原子IDを返す（なければ-1）
     * 条件値が-1の場合はその条件を問わない
     * @param node_id
     * @param originalLigand
     * @param ctab
     * @return
     */
    public static int getChemicalGroup(int node_id, int originalLigand, ConnectionTable ctab, MOLformat molfile, int bond_type, String atom_symbol, int connection) {
        // Neighbours are tested in the order getAdjs returns them, and the first match wins. A
        // value of -1 relaxes bond_type and connection, but atom_symbol must always match exactly.
        int[] nextligands = ctab.getAdjs(node_id);
        for (int i = 0; i < nextligands.length; i++) {
            int next_ligand = nextligands[i];
            if ( next_ligand == originalLigand ) continue ;

            // 指定した結合次数のみを対象とする
            if ( bond_type == -1 || ctab.getBond(node_id, next_ligand) == bond_type) {
                // 元素記号と結合数が一致すれば、ここで返る
                if ( molfile.atomSymbol[next_ligand].equals(atom_symbol) && (connection == -1 || ctab.getDegree(next_ligand) == connection) ) {
                    return next_ligand;
                }
            }

        }
        return -1;
    }

    public static int getHydroxylGroup(int node_id, ConnectionTable ctab, MOLformat molfile) {
        // Looks for an oxygen joined by a single bond that has no other heavy-atom neighbour.
        return getChemicalGroup(node_id, -1, ctab, molfile, 1, "O", 1);
    }

    public static int getOxoGroup(int node_id, ConnectionTable ctab, MOLformat molfile) {
        // Looks for an oxygen joined by a double bond with degree 1.
        return getChemicalGroup(node_id, -1, ctab, molfile, 2, "O", 1);
    }

    public static int getEtherGroup(int node_id, ConnectionTable ctab, MOLformat molfile) {
        // Looks for a singly bonded oxygen with two connections, so a bridging oxygen.
        return getChemicalGroup(node_id, -1, ctab, molfile, 1, "O", 2);
    }

    public static int getOxygenGroup(int node_id, ConnectionTable ctab, MOLformat molfile) {
        return getChemicalGroup(node_id, -1, ctab, molfile, -1, "O", -1);
    }

    /**
     * The argument order differs from getChemicalGroup, with originalLigand first.
     */
    public static int getCarbonChain(int originalLigand, int node_id, ConnectionTable ctab, MOLformat molfile) {
        return getChemicalGroup(node_id, originalLigand, ctab, molfile, -1, "C", -1);
    }

    public static int[] getCarbonChains(int originalLigand, int node_id, ConnectionTable ctab, MOLformat molfile) {
        int nchains = 0;
        int[] nextligands = ctab.getAdjs(node_id);
        // The buffer has one slot fewer than there are neighbours, so originalLigand is expected
        // to be one of node_id's neighbours.
        int[] carbonChains = new int[nextligands.length-1];
        for (int i = 0; i < nextligands.length; i++) {
            if ( (nextligands[i] != originalLigand) && molfile.atomSymbol[nextligands[i]].equals("C") ) {
                carbonChains[nchains++] = nextligands[i];
            }
        }
        // 実サイズにして返す
        int[] actualCarbonChains = new int[nchains];
        // Copies only the filled slots, so the result holds just the carbon neighbours other than
        // originalLigand, in adjacency order.
        for (int i = 0; i < nchains; i++) {
            actualCarbonChains[i] = carbonChains[i];
        }
        return actualCarbonChains;
    }
}
