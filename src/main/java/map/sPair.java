/*
 * Holds two shorts, cast down from the int constructor arguments, and orders pairs by x and then
 * by y.
 */
package map;

class sPair implements Comparable {
	public short x = 0;
	public short y = 0;
	sPair(int X, int Y) {
		x = (short) X;
		y = (short) Y;
	}
		
	public int compareTo(Object o) {
		if (((sPair)o).x != x) return x - ((sPair)o).x;
		if (((sPair)o).y != y) return y - ((sPair)o).y;
		return 0;
	}
}
