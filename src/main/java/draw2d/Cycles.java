/*
 * Keeps a list of rings built from stored paths and drops rings that cover the same atom set.
 * countCyclesInCurrentGroup gathers the rings of one level and records in indexOfMaxRank the one
 * with the highest summed rank. getFlatRingComponent looks for an atom shared by exactly four
 * listed rings.
 */
package draw2d;

import java.util.BitSet;
import java.util.LinkedList;

public class Cycles extends LinkedList<Cycle>{

/**
 * Holds a position within cyclesInRank, not an index into this list.
 */
int indexOfMaxRank=-1;
    
public Cycle containsPosition(int position) {
    for (int j = 0; j < size(); j++) {
        Cycle pi = get(j);
        if (pi.indexOf(position) >= 0) {
            return pi;
        }
    }
    return null;
}

int minSize() {
    int res = Integer.MAX_VALUE;
    for (int i = 0; i < size(); i++) {
        Cycle pi = get(i);
        if (pi.size() < res) {
            res = pi.size();
        }
    }
    return res;
}

int getOneCyclePosition(int i) {
    return getCycle(i).getFirst().intValue();
}

Cycle getCycle(int i) {
    return get(i);
}

void addCycle(Cycle pi) {
    addLast(pi);
}

void storePath(int[]path, int pathLength) {
    Cycle pi = new Cycle();
    for (int i = 0; i < pathLength; i++) {
        pi.addLast(new Integer(path[i]));
    }
    addCycle(pi);
}

/**
 * Rings are compared as atom sets, so the same ring stored in another order counts as identical.
 * The later copy is removed, and passes repeat until nothing changes.
 */
int removeIdenticalCycles(int nbits) {
    boolean foundIdentical;
    do {
        foundIdentical = false;
        for (int i = 0; i < size()-1; i++) {
            Cycle pi = getCycle(i);
            BitSet bsi = pi.makeBitSet(nbits);
            int j = i+1;
            while (j < size()) {
                Cycle pj = getCycle(j);
                BitSet bsj = pj.makeBitSet(nbits);
                bsj.xor(bsi);
                if (bsj.cardinality() == 0) {
                    // Stepping j back keeps it on the element that slid into the removed slot.
                    remove(j--);
                    foundIdentical = true;
                }
                j++;
            }
        }
    } while (foundIdentical);

    return size();
}

/**
 * Selects rings where mapLevels[i] - 1 == mapLevel and ranks them by summed ranks, with summed
 * netwRanks breaking ties. For mapLevel 2 and mapLevels {3,1,3}, cyclesInRank becomes {0,2} and
 * the method returns 2.
 */
int countCyclesInCurrentGroup(int mapLevel, int []cyclesInRank, int []mapLevels,int []ranks,int []netwRanks) {
    int countOfCyclesInGroup = 0;
    int rank_ = 0;
    int netwRank_ = 0;
    int rank;
    int netwRank;
    int []cyclePriority=new int[size()];
    int i;
    for (i = 0; i < size(); i++) {
        if (mapLevel == mapLevels[i]-1) {        
            cyclesInRank[countOfCyclesInGroup] = i;
            cyclePriority[countOfCyclesInGroup] = getCycle(i).computePriority(ranks); 
            rank = cyclePriority[countOfCyclesInGroup];
            if (rank_ < rank) {
                indexOfMaxRank = countOfCyclesInGroup;
                rank_ = rank;
                netwRank_ = getCycle(i).computePriority(netwRanks);
            } else if (rank_ == rank) {
                netwRank = getCycle(i).computePriority(netwRanks);
                if (netwRank_ < netwRank) {
                    netwRank_ = netwRank;
                    indexOfMaxRank = countOfCyclesInGroup;
                    rank_ = cyclePriority[countOfCyclesInGroup];
                }
            }
            countOfCyclesInGroup++;                
        }
    }        
    
    return countOfCyclesInGroup;
}

    

/**
 * natoms counts how many listed rings contain each atom. Only the lowest-index atom in four or
 * more rings is examined, and a result comes back only when exactly four rings share it.
 */
protected int[] getFlatRingComponent(int nrings, int[] rlist, ConnectionTable conn) {
    if (size() < 4) {
        return null;
    }
    int[] natoms = new int[conn.numberOfNodes()];
    for (int i = 0; i < nrings; i++) {
        Cycle ri = getCycle(rlist[i]);
        for (int j = 0; j < ri.size(); j++) {
            natoms[ri.get(j).intValue()]++;
        }
    }
    int n1;
    Cycle ri;
    int ico;
    for (int i = 0; i < conn.numberOfNodes(); i++) {
        if (natoms[i] >= 4) {
            n1 = natoms[i];
            int []st = new int[n1];
            int []nd = new int[n1];
            ico = 0;
            // collect the neighbours following and preceding atom i in each ring containing it
            for (int j = 0; j < nrings; j++) {
                ri = get(rlist[j]);
                if (ri.contains(i)) {
                    // The rotation changes the stored ring so that get(1) and getLast() are atom
                    // i's ring neighbours.
                    while (ri.getFirst().intValue() != i) {
                        ri.rotate();
                    }
                    st[ico] = ri.get(1).intValue();
                    nd[ico++] = ri.getLast().intValue();
                }
            }
            int ca;
            for (int j = 0; j < n1-1; j++) {
                // chain in wrong direction?
                for (int k = j+1; k < n1; k++) {
                    // A pair whose start matches st[j] is flipped if needed and moved to slot j+1,
                    // chaining the neighbour pairs around atom i.
                    if (st[j] == nd[k] || st[j] == st[k]) {
                        if (st[j] == st[k]) { // first reverse
                            ca = st[k];
                            st[k] = nd[k];
                            nd[k] = ca;
                        }
                        if (k > j+1) { // then swap
                            ca = nd[k];
                            nd[k] = nd[j+1];
                            nd[j+1] = ca;
                            ca = st[k];
                            st[k] = st[j+1];
                            st[j+1] = ca;
                        }
                        break;
                    }
                }
            }
            if (n1 == 4) {
                return new int[]{
                 i, 
                 st[0], 
                 st[1], 
                 st[2], 
                 st[3]
                        };
            }
            break;
        }
    }    
    return null;
}
}
