/*
 * Holds a ring as atom indices in ring order, with helpers to rotate or reverse that order, sum
 * per-atom values, and report members as bits or neighbour positions. setRingOrientation picks a
 * start atom by rank. selectRingOrientation then rotates and inverts the list so the ring begins
 * there and runs toward the higher-ranked neighbour.
 */
package draw2d;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class Cycle extends LinkedList<Integer>{

public void rotate() {
    addLast(removeFirst());
}

public void rotateReverse() {
    addFirst(removeLast());
}

/**
 * Reverses the whole list in place: [a,b,c,d] becomes [d,a,b,c], then [d,c,a,b], then [d,c,b,a].
 */
public void invert() {
    int s = size()-1;
    for (int i = 0; i < s; i++) {
        add(i,removeLast());
    }
}

int computePriority(int []priorities) {
    int sum = 0;
    for (ListIterator<Integer> i = listIterator(); i.hasNext();) {
        Integer idk=i.next();
        sum += priorities[idk.intValue()];
    }
    return sum;
}

    public BitSet makeBitSet(int nbits) {
        BitSet res = new BitSet(nbits);
        for (ListIterator<Integer> i = listIterator(); i.hasNext();) {
        Integer idk=i.next();
            res.set(idk.intValue());
        }
        return res;
    }

boolean clockwise(int ndx1, int ndx2) {
    int ndx = indexOf(new Integer(ndx1))+1;
    if (ndx == size()) {
        ndx = 0;
    }
    int next = get(ndx).intValue();
    return (next != ndx2);
}

protected int positionInCycle(int j) {
    return indexOf(new Integer(j));
}

// rotate so ndx_max comes first, then orient the ring towards its higher-ranked neighbour
void selectRingOrientation(int ndx_max, int []ranks, int []tiebreaks) {
    // Two passes are needed because invert moves ndx_max to the end. For [5,2,7,9] with ndx_max 7,
    // rotation gives [7,9,5,2]; if 2 outranks 9 the list becomes [2,5,9,7]. The second pass
    // rotates it to [7,2,5,9] and stops.
    for (int i = 0; i < 2; i++) {
        while (getFirst().intValue() != ndx_max) {
            rotate();
        }
        int next = get(1).intValue();
        int last = getLast().intValue();
        if (ranks[next] == ranks[last]) {
            if (tiebreaks[next] >= tiebreaks[last]) {
                break;
            }
            invert();
        } else if (ranks[next] > ranks[last]) {
            break;
        } else {
            invert();
        }
    }
}

void setRingOrientation(int[]  ranks, int[] netwRanks) {
    int ndx_max=0;
    int max2nd=0;
    int maxrank=0;
    for (ListIterator<Integer> i = listIterator(); i.hasNext();) {
        int ndx=i.next().intValue();
        int r=ranks[ndx];
        int r2=netwRanks[ndx];
        if (r > maxrank) {
            ndx_max = ndx;
            max2nd = r2;
            maxrank = r;
        } else if (r == maxrank) {
            if (r2 > max2nd) {
                ndx_max = ndx;
                max2nd = r2;
            }
        }
    }
    selectRingOrientation(ndx_max, ranks, netwRanks);
}

void print() {
    for (ListIterator<Integer> i = listIterator(); i.hasNext();) {
        Integer idk=i.next();
        System.out.print(idk);
        System.out.print(" ");
    }
    System.out.println();
}

void assignToBS(BitSet bs) {
    for (ListIterator<Integer> i = listIterator(); i.hasNext();) {
        Integer idk=i.next();
        bs.set(idk.intValue());
    }
}

/**
 * Returns list positions of the two ring neighbours, not atom indices, wrapping at both ends:
 * position 0 in a five-member ring gives {4, 1}.
 */
public int[] getAdjs(int ndx) {
    int position = indexOf(new Integer(ndx));
    if (position == -1)
        return null;
    int left = position-1;
    if (left == -1)
        left = size()-1;
    int right = position+1;
    if (right == size())
        right = 0;
    return new int[]{left,right};
}

}
