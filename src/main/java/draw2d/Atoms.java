package draw2d;

import java.awt.geom.Point2D;
import java.util.BitSet;

/**
 * This class represents a set of atoms. Each atom is given a 
 * x, y position and an angle associated with it.
 */
public class Atoms
{
	/**
	 * Radian values named by degrees, e.g. a25 = 25·π/180 ≈ 0.4363.
	 */
	static final double a240 = 4.1887902047863905;
	static final double a210 = 3.665191429188092;
	static final double a150 = 2.6179938779914944;
	static final double a90  = 1.5707963267948966;
	static final double a60  = 1.0471975511965976;
	static final double a30  = 0.5235987755982988;
	static final double a36  = 0.6283185307179586;
	static final double a25  = 0.4363323129985824;

	static final double BONDLEN = 1.0;
	static final double MIN_DIST = 0.2;
	/**
	 * An x equal to this marks an unplaced atom. The int converts to double exactly, so the !=
	 * tests are exact.
	 */
	static final int NOASSIGN = Integer.MIN_VALUE;

	int atomCount = 0;
	private double x[];
	private double y[];
	private double angles[];

	Atoms(int nAtoms)
	{
		atomCount = nAtoms;
		// x and y have one slot beyond atomCount, and dup copies only the first atomCount entries.
		x = new double[nAtoms+1];
		y = new double[nAtoms+1];
		angles = new double[nAtoms];
	}

	private boolean approxZero(double value)
	{
		// The interval is open, so exactly ±0.0001 does not count as zero.
		return (value < 0.0001 && value > -0.0001);
	}

	public double getX(int atom) { return x[atom]; }
	public double getY(int atom) { return y[atom]; }
	protected Point2D.Double getPoint(int atom) {
		return new Point2D.Double(x[atom], y[atom]);
	}
	protected double getAngle(int atom)     { return angles[atom]; }

	protected void setX(int atom, double newX)  
	{ 
		x[atom] = newX; 
	}

	protected void setY(int atom, double newY)  
	{ 
		y[atom] = newY; 
	}

	protected void setAngle(int atom, double theta)
	{ 
		angles[atom] = theta; 
	}

	protected void set(int atom, double newX, double newY, double theta)  
	{ 
		x[atom] = newX; 
		y[atom] = newY;
		angles[atom] = theta;
	}    

	protected Atoms dup()
	{
		Atoms newAtoms = new Atoms(atomCount);
		for (int i=0; i < atomCount; ++i) {
			newAtoms.x[i] = x[i];
			newAtoms.y[i] = y[i];
			newAtoms.angles[i] = angles[i];
		}
		return newAtoms;
	}

	/* Update the angle between atom and sibling. sibling 
	should be adjacent to atom */
	protected void setTheta(int atom, int sibling)
	{
		double dx = x[sibling] - x[atom];
		double dy = y[sibling] - y[atom];
		angles[atom] = Math.atan2(dy,dx);
	}

	/* Rotate the group of root around root. delta is angle in radians */
	protected void rotate(BitSet group, int root, double delta)
	{
		// group.size() is the BitSet's capacity in bits, not its number of set bits. rotate reads
		// component up to atomCount, so that capacity must reach atomCount.
		int component[] = new int[group.size()];
		for (int i = 0; i < group.size(); ++i) {
			component[i] = group.get(i) ? 1 : 0;
		}
		rotate(component, root, delta);
	}
	protected void rotate(int component[], int root, double delta)
	{
		double theta2;

		angles[root] += delta;
		/* now adjust angles of other atoms in the group */
		for (int i = 0; i < atomCount; ++i) {
			// Only atoms sharing root's component value move. Root keeps its position and only its
			// angle changes.
			if (component[i]!=component[root] || root==i)   continue;

			/* recover original coordinates of the atom */
			double ox2 = x[i] + BONDLEN * Math.cos(angles[i]);
			double oy2 = y[i] + BONDLEN * Math.sin(angles[i]);

			/* work out vectors */
			double dx = ox2-x[root];
			double dy = oy2-y[root];

			/* special case: both of them are zero =>
			theta2 = 0 (x axis) */
			if (approxZero(dx) && approxZero(dy))
				theta2 = 0.0;
			else theta2 = Math.atan2(dy,dx) + delta;
			double len = Math.sqrt(dx*dx + dy*dy);
			ox2 = x[root] + len*Math.cos(theta2);
			oy2 = y[root] + len*Math.sin(theta2);

			/* recover original vector from root to the atom */
			dx = x[i]-x[root];
			dy = y[i]-y[root];
			theta2 = Math.atan2(dy,dx) + delta;
			len = Math.sqrt(dx*dx + dy*dy);
			x[i] = x[root] + len*Math.cos(theta2);
			y[i] = y[root] + len*Math.sin(theta2);

			/* adjust angle of the atom */
			angles[i] = Math.atan2(oy2-y[i], ox2-x[i]);
		}
	}

	protected void translate(BitSet group, int root, double newx, double newy)
	{
		int component[] = new int[group.size()];
		for (int i = 0; i < group.size(); ++i)
			component[i] = (group.get(i)) ? 1 : 0;
		translate(component, root, newx, newy);
	}

	protected void translate(int component[], int root, double newx, double newy)
	{
		double dx = newx-x[root], dy = newy-y[root];

		for (int i = 0; i < atomCount; ++i) {
			// Root moves too, onto (newx, newy), and angles are left unchanged.
			if (component[i] == component[root]) {
				x[i] += dx;
				y[i] += dy;
			}
		}
	}

	/**
	 * flip an attached group around the x-axis
	 */
	protected void flip(int component[], int root)
	{
		for (int i = 0; i < atomCount; ++i) {
			// root is compared with the component value itself, not with component[root]. Matching atoms
			// are mirrored in y = 0 together with their bond end point, so each angle becomes its
			// negative.
			if (component[i] != root)
				continue;
			double ox = x[i] + BONDLEN*Math.cos(angles[i]);
			double oy = y[i] + BONDLEN*Math.sin(angles[i]);
			y[i] *= -1.0;
			oy *= -1.0;
			angles[i] = Math.atan2(oy-y[i],ox-x[i]);
		}
	}

	/* bend()
	 * bends the atoms of group around root by an integral
	 * multiple of 25 degrees. Returns the bent coordinates.
	 */
	protected Atoms bend(BitSet group, int root, double delta)
	{
		// bend by n*25 degrees
		delta *= a25;

		Atoms rotated = new Atoms(atomCount);
		for (int i = 0; i < atomCount; ++i) {
			if (!group.get(i)) {
				rotated.setX(i, x[i]);
				rotated.setY(i, y[i]);
			} else {
				double dy = y[i]-y[root];
				double dx = x[i]-x[root];
				//          `if' avoids exceptions if dx||dy==0.0
				if (dx < 0.0001 && dy < 0.0001) {
					dx += 0.0001;
					dy += 0.0001;
				}

				double len = Math.sqrt(dy*dy + dx*dx);
				double theta2 = Math.atan2(dy,dx) + delta;
				rotated.setX(i, (x[root] + len * Math.cos(theta2)));
				rotated.setY(i, (y[root] + len * Math.sin(theta2)));
				rotated.setAngle(i, angles[i] + delta);
			}
		}
		return rotated;
	}

	/**
	 * Calculate the 'energy' of this configuration.
	 *<p>
	 * Points are attracted to each other, and that tends towards
	 * stability we hope!
	 *<p>
	 * Returns the calculated energy value.
	 */
	protected double energy()
	{
		double energy = 0.0;

		for (int i = 0; i < atomCount-1; ++i) {
			Point2D.Double p1 = getPoint(i);
			for (int j = i+1; j < atomCount; ++j) {
				Point2D.Double p2 = getPoint(j);
				/* nodes i and j are attracted to each other. */
				double dist2 = p1.distance(p2);
				dist2 *= dist2;
				if (dist2 > 10.0)       dist2 = 10.0;
				if (dist2 < 0.0001)     dist2 = 0.0001;
				energy += (1.0 / dist2);
			}
		}
		return energy;
	}

	protected double energy(BitSet include)
	{
		double energy = 0.0;

		for (int i = 0; i < atomCount-1; ++i) {
			if (!include.get(i))
				continue;
			Point2D.Double p1 = getPoint(i);
			for (int j = i+1; j < atomCount; ++j) {
				if (!include.get(j))
					continue;
				Point2D.Double p2 = getPoint(j);
				/* nodes i and j are attracted to each other. */
				double dist2 = p1.distance(p2);
				dist2 *= dist2;
				// The cap of 200 lets pairs up to about 14.1 apart still affect the energy.
				if (dist2 > 200.0)      dist2 = 200.0;
				if (dist2 < 0.0001)     dist2 = 0.0001;
				energy += (1.0 / dist2);
			}
		}
		return energy;
	}

	/**
	 * The x and y parameters shadow the coordinate fields, so atom positions are read through getX
	 * and getY.
	 */
	protected double energy(double x, double y, ConnectionTable.AssignType[] assign)
	{
		double energy = 0.0;

		for (int i = 0; i < atomCount; ++i) {
			if (assign[i]!=ConnectionTable.AssignType.FIXED)  continue;
			// Each axis offset is capped at 10, so dist2 is at most 200 and every fixed atom adds
			// at least 0.005.
			double dx = Math.min( Math.abs(x-getX(i)), 10.0 );
			double dy = Math.min( Math.abs(y-getY(i)), 10.0 );

			/* the point and node i are attracted to each other. */
			double dist2 = dx*dx + dy*dy;
			if (dist2 < 0.0001)  dist2 = 0.0001;
			energy += (1.0 / dist2);
		}

		return energy;
	}

	protected double energy(ConnectionTable.AssignType[] assign)
	{
		double energy = 0.0;

		for (int i = 0; i < atomCount-1; ++i) {
			if (assign[i]!=ConnectionTable.AssignType.FIXED)  continue;
			double x1 = x[i], y1 = y[i];
			for (int j = i+1; j < atomCount; ++j) {
				if (assign[j]!=ConnectionTable.AssignType.FIXED)  continue;
				double dx = Math.min( Math.abs(x1-x[j]), 10.0 );
				double dy = Math.min( Math.abs(y1-y[j]), 10.0 );

				/* nodes i and j are attracted to each other. */
				double dist2 = dx*dx + dy*dy;
				if (dist2 < 0.0001)  dist2 = 0.0001;
				energy += (1.0 / dist2);
			}
		}

		return energy;
	}

	/**
	 * Stretch a single bond between atoms 'a1' and 'a2'.
	 */
	protected Atoms stretch(BitSet group, int a1, int a2)
	{
		// Group atoms are shifted, not scaled: each moves 1.2 along the a1 to a2 direction. Angles
		// in the returned copy stay 0.
		final double STRETCH = 1.2;
		// direction of bond a1-a2
		double bond = Math.atan2(y[a2]-y[a1], x[a2]-x[a1]);

		// offset along a1-a2 (y=sin, x=cos)
		double stx = STRETCH * Math.cos(bond);
		double sty = STRETCH * Math.sin(bond);

		Atoms store = new Atoms(atomCount);
		for (int j = 0; j < atomCount; ++j) {
			if (!group.get(j)) {
				store.setX(j, x[j]);
				store.setY(j, y[j]);
			} else {
				store.setX(j, x[j]+stx);
				store.setY(j, y[j]+sty);
			}
		}
		return store;
	}

	/**
	 * Arrange in a regular polygon shape.
	 */
	protected void regularPolygon(double theta, Point2D.Double center,
	                              double len, Cycle cycle)
	{
		int count = cycle.size();
		double ext = Math.PI*2 / count;

		// radius of circum circle
		double R = len / (2 * Math.sin(ext/2.0));

		double sx = center.getX() + R * Math.cos(theta);
		double sy = center.getY() + R * Math.sin(theta);

		// pre-rotate so point directly at sx,sy
		theta += Math.PI;

		Object[] cycles = cycle.toArray();
		for (int i = 0; i < count; ++i) {
			set((Integer)cycles[i],
			    sx + R*Math.cos(theta), sy + R*Math.sin(theta),
			    theta);
			theta -= ext;
		}
	}

	/**
	 * Fuse an exterior bond of a polygon to an already placed coordinate.
	 */
	protected void fusePolygon(Point2D.Double from, Point2D.Double to, int extAt,
	                           Cycle cycle)
	{
		/* exterior angle of the polygon */
		double ext = Math.PI*2 / cycle.size();

		// radius of the polygon
		double R = from.distance(to) / (2*Math.sin(ext*extAt/2.0));

		double lenTheta = Math.atan2(to.y - from.y, to.x - from.x);

		// centre of the polygon
		double centreTheta = lenTheta +
		                     ((ext*extAt - Math.PI) / 2.0);
		double sx = from.x + R * Math.cos(centreTheta);
		double sy = from.y + R * Math.sin(centreTheta);

		double theta = lenTheta - ((ext*extAt - Math.PI) / 2.0);

		// rotate backwards 'theta' from 'extAt'
		for (int i = extAt+1;  i < cycle.size(); ++i) {
			int at = cycle.get(i);
			theta -= ext;
			set(at, sx + R*Math.cos(theta), sy + R*Math.sin(theta), theta);
		}

		// to global node numbers
		int atA = cycle.get(0);
		int atB = cycle.get(extAt);

		setAngle(atB, lenTheta);
		setAngle(atA, lenTheta + Math.PI);
	}

	/**
	 * Find the number of atom pairs whose squared distance is at most MIN_DIST.
	 */
	private int numberOfCloseAtoms()
	{
		int numberOfCloseAtoms = 0;

		for (int i = 0; i < atomCount-1; ++i) {
			for (int j = i+1; j < atomCount; ++j) {
				double dx = x[i]-x[j];
				double dy = y[i]-y[j];
				// MIN_DIST is compared with the squared distance, so a pair counts as close within
				// sqrt(0.2), about 0.447.
				if (dx*dx + dy*dy <= MIN_DIST)
					++numberOfCloseAtoms;
			}
		}

		return numberOfCloseAtoms;
	}

	/**
	 * Resolves clashes between atoms closer than MIN_DIST by bending
	 * rotable bonds on the paths between them and keeping the
	 * lowest-energy conformers.
	 *
	 * Returns true if no close atoms remain
	 */
	protected boolean modify(ConnectionTable conn,
	                         int fixedNode, ConnectionTable conn2)
	{
		int i;
		int a[] = new int[atomCount];
		int b[] = new int[atomCount];
		int n = 0;
		// energyaMin starts at the current energy and is never reset. A conformer is kept only if
		// it beats every conformer already accepted for earlier bonds.
		double energia, energyaMin = energy();

		/* look for atoms in contact (as defined by MIN_DIST) and
		   make list of bonds on pathways which might need rotating */
		for (int j = 0; j < atomCount-1; ++j) {
			for (i = j+1; i < atomCount; ++i) {
				double dx = x[j]-x[i];
				double dy = y[j]-y[i];
				if ((dx*dx + dy*dy) <= MIN_DIST) {
					Cycles path = new Cycles();
					conn.findPath(path, j, i);
					Object cycle[] = path.getCycle(0).toArray();
					for (int k = 0; k < cycle.length-1; ++k) {
						int a1 = (Integer)cycle[k];
						int a2 = (Integer)cycle[k+1];
						// Bonds with both ends of nonzero degree in conn2 are never rotated. The
						// first such atom becomes fixedNode when it is -1.
						if (conn2.getDegree(a1) > 0 && conn2.getDegree(a2) > 0) {
							if (fixedNode==-1)
								fixedNode = a1;
							continue;
						}
						int s = 0;
						// Each bond is stored once, whichever order its ends appear in.
						while (s < n && (a[s]!=a1 || b[s]!=a2) &&
						                      (a[s]!=a2 || b[s]!=a1))  ++s;
						if (s==n) {
							// always store in a,b a fixed atom adjacent to a mobile one.
							if (conn2.getDegree(a1) > 0)  {
								a[n] = a1;
								b[n] = a2;
								n++;
							} else {
								a[n] = a2;
								b[n] = a1;
								n++;
							}
						}
					}
				}
			}
		}

		for (i = 0 ; i < n; ++i) {
			/* To avoid excessive processing, construct groups which are
			   likely to lower energy, such as ring structures. */
			int start = a[i];
			BitSet group = conn.markBranchComponent(start, b[i]);

			/* If the group includes the fixed atoms, flip group */
			if (fixedNode >= 0 && group.get(fixedNode)) {
				// also change start
				flipBitSet(group);
				start = b[i];
			}

			/* sort out the 14 conformers resulting from rotation */
			Atoms lowest = null;
			// k+1 runs from 1 to 14, giving bends of 25° up to 350°.
			for (int k = 0; k < 14; ++k) {
				Atoms rotated = bend(group,start, k+1);
				/* calculate the energy for conformer */
				if ((energia = rotated.energy()) < energyaMin) {
					energyaMin = energia;
					lowest = rotated;
				}
			}
			/* if the clash is solved, stop here and keep new coordinates */
			if (lowest != null) {
				for (int k = 0; k < atomCount; ++k) {
					if (group.get(k))
						set(k,lowest.getX(k),
						    lowest.getY(k),
						    lowest.getAngle(k));
				}
				// Returns at the first bend that leaves no close pair. With no close pair at
				// entry, n is 0 and the result is false.
				if (numberOfCloseAtoms()==0)
					return true;
			}
		}

		return false;
	}

	private void flipBitSet(BitSet group)
	{
		for (int i = 0; i < group.size(); ++i) {
			if (group.get(i)) group.clear(i);
			else group.set(i);
		}
	}

	/**
	 * Position the two max rank atoms.
	 *
	 * @param conn  connection table
	 * @param assign atom assignement values
	 * @return The max rank atom
	 */
	protected int positionTwoMaxRankAtoms(ConnectionTable conn,
	                                      ConnectionTable.AssignType[] assign)
	{
		int max = 0;
		int[] ranks = conn.getRanks();

		for (int i = 1; i < conn.numberOfNodes(); ++i) {
			// Ties keep the lowest index. max needs at least one neighbour, because adjs[0] is
			// read.
			if (ranks[i] > ranks[max])  max = i;
		}
		int[] adjs = conn.getAdjs(max);
		int max2 = adjs[0];
		for (int i = 1; i < conn.getDegree(max); ++i) {
			if (ranks[adjs[i]] > ranks[max2])
				max2 = adjs[i];
		}

		assign[max2] = assign[max] = ConnectionTable.AssignType.FIXED;
		set(max,  0.0,                0.0,   3.66519);
		set(max2, 0.5*Math.sqrt(3.0), 0.5,   a30);

		return max;
	}

	/**
	 * Find the number of already assigned nodes in the cycle
	 */
	protected int numberOfAssignedNodes(Cycle cycle)
	{
		int assignedNodes = 0;

		for (int i : cycle) {
			if (x[i]!=NOASSIGN)  ++assignedNodes;
		}

		return assignedNodes;
	}

	/**
	 * Assign coordinates to a fused polygon.
	 *
	 * @param cycle SSSR shortest smallest set of rings
	 * @param assignedNodes assigned nodes in this cycle
	 * @param hasPlacedHeavy atoms included in the energy comparison
	 * @param next passed on to select the ring orientation
	 * @param prob passed on to select the ring orientation
	 */
	protected void fuseCycle(Cycle cycle, int assignedNodes,
	                         BitSet hasPlacedHeavy,
	                         int[] next, int[] prob)
	{
		if (cycle.size() <= assignedNodes)  return;

		/* first put all assigned nodes at the back of the array. */
		for (int i = 0;
		     i < cycle.size() && x[cycle.getFirst()] == NOASSIGN;  ++i)
			cycle.rotateReverse();
		for (int i = 0;
		     i < cycle.size() && x[cycle.getFirst()] != NOASSIGN; ++i)
			cycle.rotateReverse();
		/* Step forward (so we don't overwrite assigned coordinates.)
		   This changes 'key' from the smallest ring atom, but that's okay
		   as it still a valid SSSR.
		 */
		cycle.rotate();

		// regularPolygon puts the first cycle atom exactly on its own current point, so the one
		// placed atom does not move.
		if (assignedNodes == 1) {
			int firstAtom = cycle.getFirst();
			cycle.selectRingOrientation(firstAtom, next, prob);
			regularPolygon(angles[firstAtom], getPoint(firstAtom), BONDLEN, cycle);
		} else {
			int firstAtom = cycle.getFirst();
			int endAtom = cycle.get(assignedNodes-1);
			fusePolygon(getPoint(firstAtom),getPoint(endAtom), assignedNodes-1, cycle);
			double minAngleA = energy(hasPlacedHeavy);

			// These locals shadow the fields, so the fields are reached through this.x and this.y
			// below.
			double x[] = new double[cycle.size()-assignedNodes];
			double y[] = new double[cycle.size()-assignedNodes];
			double a[] = new double[cycle.size()-assignedNodes];
			for (int i = 0; i< x.length; ++i) {
				cycle.rotateReverse();
				int at = cycle.getFirst();
				x[i] = this.x[at];
				y[i] = this.y[at];
				a[i] = angles[at];
			}
			cycle.invert();
			fusePolygon(getPoint(endAtom), getPoint(firstAtom), assignedNodes-1,
			            cycle);
			// The lower-energy mirror placement over hasPlacedHeavy is kept, and a tie keeps the
			// inverted one. The saved first placement is written back by stepping forward past the
			// assigned atoms.
			if (minAngleA < energy(hasPlacedHeavy)) {
				for (int i = 0; i < assignedNodes; ++i)
					cycle.rotate();
				for (int i = 0; i< x.length; ++i) {
					int at = cycle.getFirst();
					this.x[at] = x[i];
					this.y[at] = y[i];
					this.angles[at] = a[i];
					cycle.rotate();
				}
			}
		}
	}
}
