/*
 * Wraps one molecule, read from MOL text, a parsed MOL record or a SMILES string, together with
 * its connection table cTable and a per-atom hidden mask, and derives canonical descriptions from
 * it. computeRank seeds every atom from its atomic number and bond types, then updateRank refines
 * the values over several rounds by adding weighted neighbour ranks. The resulting ranks drive
 * stereocentre detection in assignChirality, tie detection in getSymmetricPositions and the start
 * atom and closure numbering of toSmiles. convertAromaticRings and convertCarboxylAndDiaminoGroups
 * change bond types in cTable before ranking; toSmiles works on a rebuilt table and restores the
 * old one afterwards. Methods that read isHidden without a null check expect it to be assigned
 * first.
 */
package draw2d;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.BitSet;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import util.MolMass;

public class Reactant
{
  public static final int GROUP_MAX = 10;

  /**
   * a prime number table used in characterization of atom rank by connectivity
   */
  private static final int [] primes =
    {2, 3, 5, 7, 11, 13, 17, 19, 23, 29};

  /**
   * Membership is tested with indexOf, so a symbol found as a substring here, including two-letter
   * Cl and Br, may be written without brackets in toSmiles.
   */
  protected static final String smilesAtoms = "BCNOPSFClBrI";

  public String id = "";
  public MOLformat molF = null;
  public ConnectionTable cTable = null;
  /**
   * One bit per atom index; set atoms are skipped by the counting and ranking code, and a null
   * mask means nothing is hidden wherever null is checked.
   */
  public BitSet isHidden = null;

  public Reactant()
  {
  }

  public Reactant(String id, String molfile)
  {
    this.id = id;
    molF = new MOLformat();
    molF.read(molfile);
    cTable = new ConnectionTable(molF, true);
  }

  /**
   * Leaves id as the empty string, since SMILES text carries no identifier here.
   */
  public Reactant(String smiles)
  {
    molF = (new SmilesFormat(smiles)).toMOLformat();
    cTable = new ConnectionTable(molF, true);
  }

  public Reactant(String id, MOLformat molfile)
  {
    this.id = id;
    molF = molfile;
    cTable = new ConnectionTable(molF, true);
  }

 /*
  *
  * abbreviateGroups
  * revert Superatom notation
  */
  public final void abbreviateGroups()
  {
    // Trailer lines are read in order; a "G  " record is always followed by one more line holding
    // the superatom label, which is consumed as the next token.
    StringTokenizer st = new StringTokenizer(molF.trailers, "\n");
    while (st.hasMoreTokens()) {
      String gRecord = st.nextToken();
      if (gRecord.startsWith("G  ")) {
        // Columns 3-6 and 6-9 hold 1-based atom numbers, converted here to 0-based indices into
        // cTable.
        int atom = Integer.parseInt(gRecord.substring(3,6).trim()) - 1;
        int prevAtom = Integer.parseInt(gRecord.substring(6,9).trim()) - 1;
        String superatom = st.nextToken();
        // The atom itself is dropped from the marked set after the branch is computed, and the
        // atom is then relabelled with the superatom text.
        BitSet ringInfo = cTable.markBranchComponent(prevAtom, atom);
        ringInfo.clear(atom);
        cTable.setAtom(atom, superatom);
      }
    }
  }

  public int remainingAtoms()
  {
    if (cTable == null)
      return 0;
    // A null table yields 0, but a non-null table with a null mask reaches cardinality on a null
    // isHidden.
    return (cTable.numberOfNodes() - isHidden.cardinality());
  }

  /**
   * Returns the symbol of the lowest-index visible atom, or an empty string when every atom is
   * hidden.
   */
  public String firstRemainingAtom()
  {
    for (int i=0; i < molF.numberOfNodes; i++) {
      if (isHidden.get(i))
        continue;
      return molF.atomSymbol[i];
    }
    return "";
  }

/*
 * updateRank - one refinement step of atom ranks by their neighbours
 */
  public void updateRank(Point [] rank, int r)
  {
    // New values go into temporaries and are copied back only after the loop, so every atom in a
    // round reads the previous round's ranks rather than partly updated ones.
    int n = cTable.numberOfNodes();
    int [] tx = new int[n];
    int [] ty = new int[n];
    for (int i=0; i < n; i++) {
      if (isHidden != null && isHidden.get(i)) {
        // Hidden atoms skip the neighbour sums and stay 0, so they add nothing to visible
        // neighbours in later rounds.
        tx[i] = ty[i] = 0;
        continue;
      } else {
        tx[i] = rank[i].x; // x value keeps in computed rank.
        // For example, a carbon seed of 60 and x neighbours of 60 and 80 give a new x of 200,
        // while y is scaled by the atomic number before the neighbour terms are added.
        ty[i] = rank[i].y * MolMass.atomicNumber(molF.atomSymbol[i]);
      }

      int [] a = cTable.getAdjs(i);
      for (int j=0; j < cTable.getDegree(i); j++) {
        tx[i] += rank[a[j]].x;
        // a prime sequence is used as weight table
        ty[i] += rank[a[j]].y * primes[r % primes.length];
      }
    }

    for (int i=0; i < n; i++) {
      rank[i].x = tx[i];
      rank[i].y = ty[i];
    }
  }

  public Point [] computeRank(int iteration, boolean useAtomicNumber, int [] permutation)
  {
    int n = cTable.numberOfNodes();
    int [] tx = new int[n];
    int [] ty = new int[n];

    for (int i=0; i < n; i++) {
      if (isHidden != null && isHidden.get(i))
        tx[i] = ty[i] = 0;
      else {
        // Carbon seeds at 60; bonds whose weight divided by 10 is 1 and 2 raise it to 63, so the
        // bond class stays in the units digit.
        tx[i] = ty[i] = MolMass.atomicNumber(molF.atomSymbol[i]) * 10;
        /* Atomic number multiplied by 10
         * to make spaces for bond weights.
         */
        if (useAtomicNumber) {
          int[] bw = cTable.getAdjBondType(i);
          for (int j=0; j < cTable.getDegree(i); j++) {
            ty[i] += bw[j] / 10;
            tx[i] += bw[j] / 10;
          }
        }
        // The stereo bump is applied to ty, which becomes Point.x below, so stereo differences
        // spread through the unscaled x sums of updateRank.
        if (permutation != null &&
            ((molF.stereoParity3[i] == 1 && permutation[i] % 2 == 0) ||
             (molF.stereoParity3[i] == 2 && permutation[i] % 2 == 1)))
          ty[i]++;
      }
    }

    Point [] rank = new Point[n];
    for (int i=0; i < n; i++) {
      // Point x receives ty and y receives tx; both seeds are equal except for that one-unit
      // stereo bump.
      rank[i] = new Point(ty[i], tx[i]);
    }

    for (int r=0; r < iteration; r++)
      updateRank(rank, r);

    return rank;
  }

  public Point [] computeRank()
  {
    // The round count grows with the carbon count, for example 7 carbons give 4 rounds.
    int iteration = numberOfAtoms("C") / 2 + 1;
    // A first pass without stereo information feeds cTable.permute, and its result sets the parity
    // bump in the second pass.
    Point [] provisionalRank = computeRank(iteration, true, null);
    return computeRank(iteration, true, cTable.permute(provisionalRank));
  }


  public boolean assignChirality()
  {
    int n = molF.numberOfNodes;
    return assignChirality(new BitSet(n));
  }

  public boolean checkChiralityForStereoSugars(int [] rank)
  {
    for (int i=0; i < rank.length; i++) {
      if (!molF.atomSymbol[i].equals("C") ||
          molF.stereoParity3[i] == 1 ||
          molF.stereoParity3[i] == 2)
        ;
    }
    return true;
  }

  /**
   * The given set is filled in place with carbons that are not stereocentres yet carry a nonzero
   * parity; the result is true when at least one carbon qualifies as asymmetric.
   */
  public boolean assignChirality(BitSet isChiralCentreWithKnownF)
  {
    BitSet isChiralCentre = isChiralCentreWithKnownF;

    boolean isFormulaComputable = false;
    /*
     * Bonds of aromatic rings are marked as aromatic in ConnectionTable.
     */
    convertAromaticRings();
    Point [] rank = computeRank();

    ConnectionTable cTableClone = new ConnectionTable(molF, false);

    for (int i=0; i < cTableClone.numberOfNodes(); i++) {
      if (!molF.atomSymbol[i].equals("C"))
        continue;

      boolean isAsymmetric = true;
      int [] adjs = cTableClone.getAdjs(i);
      // A carbon with fewer than three neighbours is never treated as asymmetric.
      if (adjs.length >= 3) {
        int [] bondWeight = cTableClone.getAdjBondType(i);
        for (int j=0; j < adjs.length; j++) {
          // Any bond of weight class 2, 3 or 4 disqualifies the carbon, as do two neighbours with
          // identical ranks in the loop below.
          if (1 < (bondWeight[j] / 10) && (bondWeight[j] / 10) < 5) {
            isAsymmetric = false;
            break;
          }
          for (int k=j+1; k < adjs.length; k++) {
            if (rank[adjs[j]].x == rank[adjs[k]].x &&
                rank[adjs[j]].y == rank[adjs[k]].y) {
              isAsymmetric = false;
              break;
            }
          }
          if (!isAsymmetric)
            break;
        }
      } else {
        isAsymmetric = false;
      }
      if (isAsymmetric) { // asymmetric carbon
        isFormulaComputable = true;
        // Parities 1 and 2 already recorded are kept; 0 becomes 3 and stays 3 unless a wedge bond
        // resolves it.
        if ((molF.stereoParity3[i] != 1) && (molF.stereoParity3[i] != 2)) {
          if (molF.stereoParity3[i] == 0) {
            molF.stereoParity3[i] = 3;
          }
          int upBond = -1;
          int downBond = -1;
          int eitherBond = -1;
          for (int j=0; j < molF.numberOfEdges; j++) {
            if (molF.bondBlock[j][0]-1 == i || molF.bondBlock[j][1]-1 == i) {
              int k = (molF.bondBlock[j][0]-1 == i ? molF.bondBlock[j][1]-1
                                                 : molF.bondBlock[j][0]-1);
              // Bond block atoms are 1-based and column 3 carries the MOL stereo code: 1 up, 4
              // either, 6 down.
              switch (molF.bondBlock[j][3]) {
              case 1 : upBond = k; break;
              case 4 : eitherBond = k; break;
              case 6 : downBond = k; break;
              }
            }
          }

          // The stereo neighbours' atom indices are replaced by their 1-based positions in adjs,
          // which the orientation flips below test.
          int upAtom = upBond, downAtom = downBond, eitherAtom = eitherBond;
          for (int j=0; j < adjs.length; j++) {
            if (adjs[j] == upAtom)
              upBond = j + 1; // 1-based position in adjs.
            else if (adjs[j] == downAtom)
              downBond = j + 1; // 1-based position in adjs.
            else if (adjs[j] == eitherAtom)
              eitherBond = j + 1; // 1-based position in adjs.
          }
          if (upBond != -1 || downBond != -1 || eitherBond != -1) {
            // An either bond leaves the parity as already set.
            if (eitherBond != -1)
              continue;
            if (upBond == -1 && downBond == -1)
              System.out.println("Error in checking Chirality " + i +
                                 molF.toString());
            else {
              Point2D.Double [] flank = new Point2D.Double[3];
              for (int j=0; j < 3; j++)
                flank[j] = new Point2D.Double(molF.tx[adjs[j]], molF.ty[adjs[j]]);
              // Orientation comes from the first three neighbours' drawing coordinates around the
              // centre atom.
              boolean isClockWiseChiral =
                Draw2D.isClockwise(new Point2D.Double(molF.tx[i], molF.ty[i]), flank);
              // With four neighbours, a down wedge at position 1 or 3 or an up wedge at 2 or 4
              // reverses the sense; with three, any down wedge does.
              if ((adjs.length == 4) && (downBond == 1 || downBond == 3
                                         || upBond == 2 || upBond == 4)) {
                isClockWiseChiral = !isClockWiseChiral;
              } else if ((adjs.length == 3) && (downBond != -1)) {
                isClockWiseChiral = !isClockWiseChiral;
              } else if (adjs.length >= 5) {
                System.out.println("Too many adjacent edges at " + i + "\n" +
                                   molF.toString());
              }
              // Parity 1 records clockwise and 2 anticlockwise after those flips.
              molF.stereoParity3[i] = (short)(isClockWiseChiral ? 1 : 2);
            }
          }
        }
      } else {
        if (molF.stereoParity3[i] > 0)
          isChiralCentre.set(i);
        // releasing stereo bond marks of this atom.
        for (int j=0; j < molF.numberOfEdges; j++) {
          // Only bonds whose first atom is this carbon lose their stereo code, that being the end
          // a MOL wedge starts from.
          if (molF.bondBlock[j][0]-1 == i &&
              molF.bondBlock[j][3] != 0)
            molF.bondBlock[j][3] = 0;
        }
      }
    }
    return isFormulaComputable;
  }

  private boolean compareRank(Point a, Point b)
  {
    // True when a ranks above b, comparing x first and y on a tie.
    return (a.x > b.x || (a.x == b.x && a.y > b.y));
  }

  public String toSmiles(boolean isConsideringStereo)
  {
    // The current table is swapped for a rebuilt one so aromatic marks made here do not persist;
    // it is restored before returning.
    ConnectionTable saveTable = cTable;
    cTable = new ConnectionTable(molF, false);

    int n = cTable.numberOfNodes();
    // Bonds of aromatic rings are marked as aromatic in ConnectionTable.
    convertAromaticRings();
    int iteration = numberOfAtoms("C") / 2 + 1;
    Point [] provisionalRank = computeRank(iteration, true, null);
    int [] permutation = cTable.permute(provisionalRank);
    Point [] rank = computeRank(iteration, true, permutation);    

    int [] prev = new int[n + 1];
    int firstNode = 0;
    // Ends on the lowest-ranked atom, keeping the earliest index among ties.
    for (int i=0; i < n; i++) {
      prev[i] = -1;
      if (compareRank(rank[firstNode], rank[i]))
        firstNode = i;
    }

    Stack<Integer> path = new Stack<Integer>();
    TreeMap<Integer, Integer> cEdges = new TreeMap<Integer, Integer>();
    Integer count = new Integer(0);

/*
 * Ring closure edges are numbered in pass1.
 */
    path.push(new Integer(firstNode));
    // The root is its own parent so it counts as visited; -1 marks atoms not yet reached.
    prev[ firstNode ] = firstNode;
    while (path.size() > 0) {
      int c = path.pop().intValue();
      int[] neighbour = cTable.getAdjs(c);

      for (int i=0; i < neighbour.length; i++) {
        if (prev[c] == neighbour[i])
          continue;
        // A visited neighbour other than the parent closes a ring, and both directions of the edge
        // get the same number, for example with n = 6 the edge 5->0 is keyed 36 and 0->5 is keyed
        // 11.
        if (prev[neighbour[i]] > -1) {
          Integer key = new Integer((c + 1) * n + neighbour[i]);
          if (cEdges.get(key) == null) {
            int counter = count.intValue();
            counter++;
            count = new Integer(counter);
            cEdges.put(key, count);
            // Duplication.
            key = new Integer((neighbour[i] + 1) * n + c);
            cEdges.put(key, count);
          }
        } else {
          prev[ neighbour[i] ] = c;
          path.push(new Integer(neighbour[i]));
        }
      }
    }

    // Bracket markers sit at the top of the int range so they differ from atom indices and edge
    // keys while (n + 1) * n stays below them.
    Integer OPEN_PBracket = new Integer(2147483646);
    Integer CLOSE_PBracket = new Integer(Integer.MAX_VALUE);
/*
 * Stop of pass1.
 */

    for (int i=0; i < n; i++) {
      prev[i] = -1;
    }

    path.push(new Integer(firstNode));
    prev[ firstNode ] = firstNode;

    StringBuffer forSMILES = new StringBuffer();

/*
 * Ring closure edges are pushed as (from + 1) * n + to, e.g. with n = 10
 * the edge 0->2 is 12 and 2->0 is 30.
 */

    while (path.size() > 0) {
      Object o = path.pop();
      int c = -1;

      if (o.equals(CLOSE_PBracket)) {
        forSMILES.append(")");
        continue;
      } else if (o.equals(OPEN_PBracket)) {
        forSMILES.append("(");
        continue;
      } else {
        c = ((Integer)o).intValue();
      }

      // Atom indices are below n and edge keys above it; key 11 with n = 6 decodes to from 0, to
      // 5.
      if (c > n) {
        int from = c / n - 1;
        int to = c % n;
        // The reverse key is still present only at the first end of a closure, so the bond symbol
        // appears once, before the first digit.
        if (cEdges.get(new Integer((to + 1) * n + from)) != null) {
          int bond = cTable.getBond(from, to);
          if (bond == 2)
            forSMILES.append("=");
          else if (bond == 3)
            forSMILES.append("#");
        }
        Integer num = cEdges.get(new Integer(c));
        // Removing the key means each direction of a closure is emitted once; a missing key means
        // it was already consumed.
        cEdges.remove(new Integer(c));

        if (num == null) {
          System.out.println("MOLfile error. Edge duplication.");
          continue;
        }
        // SMILES writes closure numbers above 9 with a % prefix.
        if (num.intValue() > 9)
          forSMILES.append('%');
        forSMILES.append(num);
        continue;
      }

      // Vertex number.
      if (c != firstNode) {
        int bond = cTable.getBond(c, prev[c]);
        if (bond == 2)
          forSMILES.append("=");
        else if (bond == 3)
          forSMILES.append("#");
      }
      boolean isAromaticRingAtom = false;
      int [] neighbour = cTable.getAdjs(c);
      int [] bw = cTable.getAdjBondType(c);
      int nb = cTable.getDegree(c);
      int nb0 = nb;

      // Any bond of weight class 4 makes the atom aromatic, written in lower case; nb0 records the
      // parent's position in the neighbour list.
      for (int i=0; i < nb; i++) {
        if (bw[i] / 10 == 4)
          isAromaticRingAtom = true;
        if (prev[c] == neighbour[i])
          nb0 = i;
      }

      // The parent is shifted out of the neighbour list; moving it from an odd position toggles
      // this atom's permutation parity, which picks between @ and @@ below.
      if (nb0 != nb) {
        for (int i=nb0; i < nb - 1; i++) {
          neighbour[i] = neighbour[i + 1];
        }
        nb--;
        if (nb0 % 2 == 1)
          permutation[c]++;
      }

      String atomSymbol = molF.atomSymbol[c];
      // Bracket notation is needed for isotopes, charges, symbols outside the organic set, and
      // carbons with parity 1 or 2 when stereo is written.
      if (smilesAtoms.indexOf(atomSymbol) >= 0 &&
          molF.massDiff1[c] == 0 && molF.charge2[c] == 0 &&
          (!atomSymbol.equals("C") || !isConsideringStereo ||
           molF.stereoParity3[c] == 0 || molF.stereoParity3[c] == 3)) {
        forSMILES.append((isAromaticRingAtom ? atomSymbol.toLowerCase() : atomSymbol));
      } else {
        forSMILES.append("[");
        if (molF.massDiff1[c] != 0)
          forSMILES.append(Math.round(MolMass.molecularMass(molF.atomSymbol[c], false)) + molF.massDiff1[c]);
        forSMILES.append((isAromaticRingAtom ? atomSymbol.toLowerCase() : atomSymbol));
        if (isConsideringStereo && molF.stereoParity3[c] != 0) {
          // Agreement between parity and permutation parity follows the same rule as the rank bump
          // in computeRank.
          if (molF.stereoParity3[c] == 1 && permutation[c] % 2 == 0 ||
              molF.stereoParity3[c] == 2 && permutation[c] % 2 == 1)
            forSMILES.append("@@");
          else if (molF.stereoParity3[c] == 1 && permutation[c] % 2 == 1 ||
              molF.stereoParity3[c] == 2 && permutation[c] % 2 == 0)
            forSMILES.append("@");
        }
        int hcount = molF.hydrogen4[c];
        if (hcount != 0)
          forSMILES.append("H");
        if (hcount > 1)
          forSMILES.append(hcount);
        if (molF.charge2[c] != 0) {
          // MOL charge codes 1 to 7 map to +3 through -3, with code 4 written as ^.
          switch (molF.charge2[c]) {
          case 1: forSMILES.append("+3"); break;
          case 2: forSMILES.append("+2"); break;
          case 3: forSMILES.append("+1"); break;
          case 4: forSMILES.append("^"); break;
          case 5: forSMILES.append("-1"); break;
          case 6: forSMILES.append("-2"); break;
          case 7: forSMILES.append("-3"); break;
          default:
          }
        }
        forSMILES.append("]");
      }

      // Neighbours are pushed from last to first so the list's first neighbour pops first; every
      // other child is wrapped in CLOSE, atom, OPEN so it pops as a parenthesised branch.
      for (int i=0; i < nb; i++) {
        int next = neighbour[nb - 1 - i];

        Integer e = new Integer((c + 1) * n + next);
        if (cEdges.get(e) != null) {
          path.push(e);
          continue;
        }

        if (prev[next] > -1)
          continue;

        // Setting prev when pushing ensures each atom is placed on the stack once.
        prev[ next ] = c;

        if (i != 0)
          path.push(CLOSE_PBracket);
        path.push(new Integer(next));
        if (i != 0)
          path.push(OPEN_PBracket);
      }
    }

    cTable = saveTable;
    return forSMILES.toString();
  }

  public int numberOfAdjAtoms(int atom, String symbol, boolean isDissociative)
  {
    int count = 0;
    int [] adjacentAtoms = cTable.getAdjs(atom);
    for (int j=0; j < cTable.getDegree(atom); j++) {
      int aa = adjacentAtoms[j];
      // With isDissociative set, hidden neighbours are not counted.
      if (isDissociative && isHidden.get(aa))
        continue;
      if (molF.atomSymbol[aa].equals(symbol))
        count++;
    }
    return count;
  }

  public int [] positionOfAdjAtoms(int atom, String symbol, boolean isDissociative)
  {
    int [] adjacentAtoms = cTable.getAdjs(atom);
    int count = 0;
    for (int j=0; j < cTable.getDegree(atom); j++) {
      int aa = adjacentAtoms[j];
      if (isDissociative && isHidden.get(aa)) {
      } else if (!molF.atomSymbol[aa].equals(symbol)) {
        // The adjacency array is marked with -1 at non-matching neighbours, which the second loop
        // skips.
        adjacentAtoms[j] = -1;
      } else {
        count++;
      }
    }

    int [] position = new int[count];
    for (int j=0; j < cTable.getDegree(atom); j++) {
      int aa = adjacentAtoms[j];
      if (aa == -1 || (isDissociative && isHidden.get(aa)))
        continue;
      // Filled from the end, so matches come out in reverse adjacency order, for example matches
      // at positions 0 and 2 give {atom2, atom0}.
      position[--count] = aa;
    }

    return position;
  }

  public int numberOfAtoms(String symbol)
  {
    int count = 0;
    for (int i=0; i < molF.numberOfNodes; i++) {
      if (isHidden != null && isHidden.get(i))
        continue;
      if (symbol.equals(molF.atomSymbol[i]))
        count++;
    }
    return count;
  }

  public boolean isCO2()
  {
    return (remainingAtoms() == 3 &&
            numberOfAtoms("O") == 2 &&
            numberOfAtoms("C") == 1);
  }

  public boolean isO2()
  {
    return (remainingAtoms() == 2 &&
            numberOfAtoms("O") == 2);
  }

  public boolean isPhosphate()
  {
    // One phosphorus with at most 5 visible atoms and 4 oxygens, or two with at most 9 atoms and 7
    // oxygens, both qualify.
    return(((remainingAtoms() <= 5) &&
            (numberOfAtoms("O") <= 4) &&
            (numberOfAtoms("P") == 1))
           ||
           ((remainingAtoms() <= 9) &&
            (numberOfAtoms("O") <= 7) &&
            (numberOfAtoms("P") == 2)));
  }

  public void hideLactoneRing()
  {
    for (int i=0; i < molF.numberOfNodes; i++) {
      if (isHidden.get(i))
        continue;
      if (molF.atomSymbol[i].equals("C") && cTable.getDegree(i) == 3) {
        int [] adjacentAtoms = cTable.getAdjs(i);
        // finding single-bond O and double bond O.
        boolean isSingleO = false;
        boolean isDoubleO = false;
        boolean sp2carbon = false;
        int position = -1;
        for (int j=0; j < 3; j++) {
          if (molF.atomSymbol[adjacentAtoms[j]].equals("O")) {
            // Oxygen of degree 2 counts as the ring oxygen and degree 1 as the terminal one;
            // position keeps the last degree-2 oxygen found.
            if (cTable.getDegree(adjacentAtoms[j]) == 2) {
              isDoubleO = true;
              position = j;
            } else if (cTable.getDegree(adjacentAtoms[j]) == 1) {
              isSingleO = true;
            }
          } else if (molF.atomSymbol[adjacentAtoms[j]].equals("C")
                     && cTable.getDegree(adjacentAtoms[j]) == 3) {
            sp2carbon = true;
          }
        }
        if (!isSingleO || !isDoubleO || !sp2carbon)
          continue;
        // The C-O bond is hidden and restored again when no other path joins its ends, so only a
        // bond lying in a ring stays hidden.
        cTable.hideBond(i, adjacentAtoms[position]);
        Cycles path = new Cycles();
        if (!cTable.findPath(path, i, adjacentAtoms[position])) {
          cTable.restoreBond(i, adjacentAtoms[position]);
        }
      }
    }
  }

  public String toFormula()
  {
    return toFormula(0);
  }

  public String toFormula(int modifyHNumber)
  {
    int hcount = 0;
    TreeMap<String, Integer> count = new TreeMap<String, Integer>();
    for (int i=0; i < molF.numberOfNodes; i++) {
      String atom = molF.atomSymbol[i];
      if (atom.equals("H")) {
        hcount++;
        continue;
      }

      Integer num = count.get(atom);
      if (num != null)
        count.put(atom, new Integer(1 + num.intValue()));
      else
        count.put(atom, new Integer(1));

      // Implicit hydrogens are added only from non-H atoms; explicit H atoms count once each.
      hcount += molF.hydrogen4[i];
    }

    StringBuffer formula = new StringBuffer();
    // Carbon comes first, then hydrogen, then the remaining elements in TreeMap order; for example
    // two C and one O with implicit counts 3, 2 and 1 give C2H6O.
    if (count.get("C") != null) {
      int c = count.get("C").intValue();
      formula.append("C");
      if (c > 1)
        formula.append(c);
      count.remove("C");
    }

    // The adjustment is applied after counting, so a total at or below zero writes no H.
    hcount += modifyHNumber;
    if (hcount > 0) {
      formula.append("H");
      if (hcount > 1)
        formula.append(hcount);
    }

    for (String e: count.keySet()) {
      formula.append(e);
      int c = (count.get(e)).intValue();
      if (c > 1)
        formula.append(c);
    }

    return formula.toString();
  }

/*
 * Marking bonds of aromatic rings as aromatic in ConnectionTable.
 */
  public Cycles convertAromaticRings()
  {
    // Cycles are trimmed on a duplicate table, and only the aromatic ones get their bonds marked
    // in cTable; the reduced set is returned.
    Cycles cycles = cTable.dup().trimToReducedCycles();
    for (Cycle cl: cycles) {
      if (cTable.isAromaticRing(cl, molF)) {
        cTable.assignBondsAsAromatic(cl);
      }
    }

    return cycles;
  }
/*
 * Double bonds of COOH, CN2H3 groups are set to single bonds
 * in ConnectionTable.
 */
  public void convertCarboxylAndDiaminoGroups()
  {
    Vector<int[]> resonantGroups = new Vector<int[]>();
    Vector<int [] > specialGroups = ChemicalGroups.getCOOH(cTable);
    if (specialGroups != null) {
      resonantGroups.addAll(specialGroups);
    }
    specialGroups = ChemicalGroups.getCNHNH(cTable);
    if (specialGroups != null) {
      resonantGroups.addAll(specialGroups);
    }

    for (int i=0; i < resonantGroups.size(); i++) {
      int [] g = resonantGroups.get(i);
      // g[1] is the central atom and g[2], g[3] its two partners; setting both bonds single makes
      // the partners rank alike.
      for (int j=2; j < 4; j++) {
        if (cTable.getBond(g[1], g[j]) == 2) {
          cTable.setBond(g[1], g[j], 1);
        }
      }
    }
  }

  public short [] getSymmetricPositions()
  {
    // Resonance conversions come before ranking so equivalent atoms tie; cTable is then replaced
    // by a rebuilt table.
    convertAromaticRings();
    convertCarboxylAndDiaminoGroups();
    Point [] rank = computeRank();
    cTable = new ConnectionTable(molF, false);
    short n = (short) rank.length;
    short [] position = new short[n];
    for (short i=0; i < n; i++) {
      position[i] = i;
    }

    boolean chiralityFound = false;
    // Oxygens are skipped as the first atom of a tie but can still be linked as a later one.
    for (short i=0; i < n - 1; i++) {
      if (molF.atomSymbol[i].equals("O"))
        continue;
      Point r = rank[i];
      for (short j=(short) (i + 1); j < n; j++) {
        Point r1 = rank[j];
        if (r.x == r1.x && r.y == r1.y) {
          // Tied atoms are chained into a cycle: ties 1, 3 and 5 give position[1] = 3, position[3]
          // = 5 and position[5] = 1.
          position[j] = position[i];
          position[i] = j;
          chiralityFound = true;
          break;
        }
      }
    }
    if (chiralityFound) {
      return position;
    } else {
      // Null signals that no two atoms share a rank.
      return null;
    }
  }

  public static void main(String[] args)
  {
    // Each argument is read as a MOL file, then its stereo SMILES, formula and molecular mass are
    // printed; any failure prints a stack trace and moves on to the next file.
    for (int i=0; i < args.length; i++) {
      MolMass clone = new MolMass();
      try (BufferedReader psr = new BufferedReader(new FileReader(args[i]))) {
        String line;
        StringBuffer file = new StringBuffer();
        while ((line = psr.readLine()) != null)
          file.append(line + "\n");
	MOLformat molFormat = new MOLformat();
        molFormat.read(file.toString());
	Reactant std = new Reactant(args[i], molFormat);
        String smile = std.toSmiles(true);
        System.out.println(smile);
        String formula = std.toFormula();
        System.out.println(formula);
        System.out.println(MolMass.molecularMass(formula, true));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
