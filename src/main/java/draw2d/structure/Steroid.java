/*
 * Detects a fused four-ring molecular core by checking the ring count against the summed atom
 * degrees. It then classifies each ring by the degree sum of its atoms and lays the core atoms out
 * in a fixed 20-slot index array. findCores stores that array in the inherited cores vector, which
 * setColor and rotate then read, so findCores must run before either of them.
 */
package draw2d.structure;

import draw2d.ConnectionTable;
import draw2d.Cycle;
import draw2d.Cycles;
import draw2d.MOLformat;

import java.awt.Color;
import java.util.BitSet;
import java.util.Vector;

public class Steroid extends Backbone {

	@Override
	/* return steroid cores, an array vector of length 20 is returned. */
	public Vector<int[]> findCores(MOLformat molFormat, Cycles aCycles,
			ConnectionTable ctab) {
		// cores is replaced on every call, so any earlier result is dropped and the vector ends up
		// with zero or one entries.
		cores = new Vector<int[]>();
		int[] core = this.getOneCore(molFormat, aCycles, ctab);
		if (core != null)
			cores.add(core);
		return cores;
	}

	/** identify one core that contains 20 nodes. */

	protected int[] getOneCore(MOLformat molFormat, Cycles aCycles,
			ConnectionTable ctab) {
		int numberOfNodes = molFormat.numberOfNodes;

		int degrees = 0;
		// calculate the degree of the molecule
		for (int i = 0; i < numberOfNodes; i++) {
			degrees += ctab.getDegree(i);
		}

		// Only these three ring-count and degree-total pairs go on to classification; for example,
		// 4 rings with a degree total of 38 falls through to return null.
		if ((aCycles.size() == 3 && degrees == 38)
				|| (aCycles.size() == 4 && degrees == 40)
				|| (aCycles.size() == 5 && degrees == 48)) {
			BitSet three = new BitSet(numberOfNodes);
			Cycle[] cycles = new Cycle[5];
			for (Cycle aCycle : aCycles) {

				int cycleDegree = 0;
				for (int a : aCycle) {
					int degree = ctab.getDegree(a);
					cycleDegree += degree;

					if (degree == 3) {
						three.set(a);
					}
				}

				// classify the ring by the sum of its atom degrees
				if (cycleDegree == 12) {
					cycles[4] = aCycle;
				} else if (cycleDegree == 14) {
					cycles[0] = aCycle;
				} else if (cycleDegree == 16) {
					// Rings with a degree sum of 16 fill slots 1, 2 and 3 in the order they are
					// met, and any later such ring overwrites slot 3.
					if (cycles[1] == null) {
						cycles[1] = aCycle;
					} else if (cycles[2] == null) {
						cycles[2] = aCycle;
					} else {
						cycles[3] = aCycle;
					}
				} else {
					return null;
				}
			}

			// Slots 0, 1, 2 and 4 must all be filled; slot 3 is optional, and whether it is set
			// decides which finder runs.
			for (int i = 0; i < cycles.length; i++) {
				if (i != 3) {
					if (cycles[i] == null) {
						return null;
					}
				}
			}

			if (cycles[3] == null) {
				return findSteroid(molFormat, cycles);
			} else {
				return findHopanoid(molFormat, cycles);
			}
		}
		return null;

	}

	private int[] findHopanoid(MOLformat aMolFormat, Cycle[] cycles) {

		int numberOfNodes = aMolFormat.numberOfNodes;
		BitSet[] bits = new BitSet[4];

		// Each ring i is paired with the first later ring sharing exactly two atoms, which is
		// swapped into slot i+1 so that consecutive slots are fused; reaching slot 4 for i below 3
		// gives up.
		for (int i = 0; i < 4; i++) {
			BitSet first = cycles[i].makeBitSet(numberOfNodes);
			for (int j = i + 1; j < 5; j++) {

				if (i < 3 && j == 4) {
					return null;
				}

				BitSet bit = cycles[j].makeBitSet(numberOfNodes);
				bit.and(first);

				if (bit.cardinality() == 2) {
					bits[i] = bit;
					if (j != i + 1) {
						Cycle temp = cycles[i + 1];
						cycles[i + 1] = cycles[j];
						cycles[j] = temp;
					}
					break;
				}
			}
		}

		BitSet bit1 = bits[0];
		BitSet bit2 = bits[1];
		BitSet bit3 = bits[2];
		BitSet bit4 = bits[3];

		int a5 = -1;
		int a6 = -1;
		int b4 = -1;
		int b3 = -1;

		for (int i = 0; i < aMolFormat.numberOfEdges; i++) {

			int i1 = aMolFormat.bondBlock[i][0] - 1;
			int i2 = aMolFormat.bondBlock[i][1] - 1;

			if ((bit1.get(i1) && bit2.get(i2)) || !bit2.get(i1)
					|| bit1.get(i2)) {
			}

		}

		return null;
	}

	/** identify the steroid core from the classified cycles. */
	private int[] findSteroid(MOLformat aMolFormat, Cycle[] cycles) {

		// Ring four comes from slot 4, the ring whose degree sum was 12.
		Cycle one = cycles[0];
		Cycle two = cycles[1];
		Cycle three = cycles[2];
		Cycle four = cycles[4];

		int numberOfNodes = aMolFormat.numberOfNodes;

		// make sure two is the ring fused to one
		BitSet twoBit = three.makeBitSet(numberOfNodes);
		BitSet andBit = one.makeBitSet(numberOfNodes);
		twoBit.and(andBit);
		// Fused rings share the two atoms of one bond, so a shared count of 2 marks three as the
		// partner of one and triggers the swap.
		if (twoBit.cardinality() == 2) {
			Cycle temp = two;
			two = three;
			three = temp;
		}

		BitSet oneBit = one.makeBitSet(numberOfNodes);
		andBit = two.makeBitSet(numberOfNodes);
		oneBit.and(andBit);
		if (oneBit.cardinality() != 2) {
			return null;
		}

		twoBit = two.makeBitSet(numberOfNodes);
		andBit = three.makeBitSet(numberOfNodes);
		twoBit.and(andBit);
		if (twoBit.cardinality() != 2) {
			return null;
		}

		BitSet fourBit = four.makeBitSet(numberOfNodes);
		BitSet threeFourBit = three.makeBitSet(numberOfNodes);
		threeFourBit.and(fourBit);
		if (threeFourBit.cardinality() != 2) {
			return null;
		}

		int a4 = -1;
		int a5 = -1;
		int a3 = -1;
		int c3 = -1;

		// bondBlock indices are 1-based, hence the -1. The scan finds a bond from the one/two
		// shared pair to the two/three pair, giving a4 and a5, and a bond from the three/four pair
		// to the two/three pair, giving c3 and a3. If several bonds match, the last one wins.
		for (int i = 0; i < aMolFormat.numberOfEdges; i++) {

			int i1 = aMolFormat.bondBlock[i][0] - 1;
			int i2 = aMolFormat.bondBlock[i][1] - 1;

			if ((oneBit.get(i1) && twoBit.get(i2))
					|| (twoBit.get(i1) && oneBit.get(i2))) {
				if (oneBit.get(i1)) {
					a4 = i1;
					a5 = i2;
				} else {
					a5 = i1;
					a4 = i2;
				}

			} else if ((threeFourBit.get(i1) && twoBit.get(i2))
					|| (twoBit.get(i1) && threeFourBit.get(i2))) {
				if (threeFourBit.get(i1)) {
					a3 = i2;
					c3 = i1;
				} else {
					c3 = i2;
					a3 = i1;
				}

			}
		}

		if (a5 == -1 || a3 == -1) {
			return null;
		}

		// v is the other atom of the one/two shared pair, with a wrap to the lowest set bit; for
		// the pair {3,8} with a4=8, nextSetBit(9) is -1, so v=3.
		int v = oneBit.nextSetBit(a4 + 1);
		if (v == -1) {
			v = oneBit.nextSetBit(0);
		}

		// bring the start atom of each ring to the front and fix its direction
		while (one.get(0) != a4) {
			one.rotate();
		}

		// Once a4 leads ring one, whether its next atom is v decides between rotate and invert,
		// fixing the walking direction before the ring is copied into the core.
		if (one.get(1) != v) {
			one.rotate();
		} else {
			one.invert();
		}

		while (two.get(0) != v) {
			two.rotate();
		}
		if (two.get(1) == a4) {
			two.rotate();
			two.invert();
		}

		while (three.get(0) != a3) {
			three.rotate();
		}
		if (three.get(1) != a5) {
			three.rotate();
			three.invert();
		}

		int v1 = threeFourBit.nextSetBit(c3 + 1);
		if (v1 == -1) {
			v1 = threeFourBit.nextSetBit(0);
		}
		while (four.get(0) != v1) {
			four.rotate();
		}
		if (four.get(1) != c3) {
			four.rotate();
			four.invert();
		}

		// Ring one fills 0-4 and ring two fills 4-9, overwriting slot 4. Ring three adds 10-11 and
		// ring four adds 12-16. Slots 17-19 hold -1.
		int[] core = new int[20];
		core[17] = core[18] = core[19] = -1;

		for (int k = 0; k < 5; k++) {
			core[k] = one.get(k);
		}

		for (int k = 0; k < 6; k++) {
			core[k + 4] = two.get(k);
		}

		core[10] = three.get(2);
		core[11] = three.get(3);

		for (int k = 0; k < 5; k++) {
			core[12 + k] = four.get(k);
		}
		return core;
	}

	@Override
	public void setColor(Color[] color, ConnectionTable ctab) {
		for (int j = 0; j < cores.size(); j++) {
			int[] oneCore = cores.get(j);

			for (int i = 0; i < oneCore.length; i++) {
				System.out.print(oneCore[i] + " ");
			}
			System.out.println();

			// Slots holding -1, which are 17 to 19 from findSteroid, are skipped so that only real
			// atom indices are used to index color.
			for (int i = 0; i < 20; i++) {
				if (oneCore[i] != -1) {
					color[oneCore[i]] = SteroidColor;
				}
			}
		}
	}

	@Override
	public boolean rotate(MOLformat aMolFormat) {
		// With no core found there is nothing to orient, so the caller gets false.
		if (cores.size() == 0) {
			return false;
		}

		// Only the first core is used; core[4] is v, because ring two's first atom overwrote ring
		// one's fifth, and it is passed with slots 9 and 2 as reference atoms.
		int[] core = cores.get(0);
		// rotate for this core
		return this.rotateSouthNorthWestDirection(aMolFormat, core[4], core[9],
				core[2]);
	}

}
