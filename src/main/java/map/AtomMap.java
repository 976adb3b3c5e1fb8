/*
 * Holds a partial one-to-one pairing between atom positions of two molecules, xID and yID. It
 * keeps two mirrored arrays, xToy and yTox, plus the element number of each mapped x position, and
 * -1 marks an empty slot. addMap and read fill the arrays together. Queries choose an array by
 * comparing a molecule ID with xID or yID. The isConflicting, equals, merge and direction methods
 * compare or combine two maps over the same molecules in either orientation, and read/write give
 * the text form MappingDB stores.
 */
package map;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.StringTokenizer;

public class AtomMap {
  
  /**
   * Direction codes stored in dir; NOMAP (-1) means no direction has been set yet.
   */
  public static final short REVERSIBLE = 0;
  public static final short LEFTtoRIGHT = 1;
  public static final short RIGHTtoLEFT = 2;
  private static final short NOMAP = -1;
  
  /**
   * Length of all three arrays; held as a short, so the constructor's cast wraps sizes above
   * 32767.
   */
  private short MAPSIZE = 0;
  private short[] xToy   = null;
  private short[] yTox   = null;
  /**
   * xatom[x] is the element recorded for mapped x position x; y positions reach it through yTox.
   */
  private short[] xatom  = null;
  private short dir      = NOMAP;
  /**
   * Counts addMap calls with duplicates included, so it can exceed the number of pairs; merge does
   * not update it.
   */
  private short size     = 0;
  
  /**
   * Index i in the label <x:y:i> under which MappingDB files this map; set by MappingDB.add and
   * read.
   */
  public short dbID      = NOMAP;
  public String xID      = null;
  public String yID      = null;

  /**
   * REVERSIBLE tests index as an x position and LEFTtoRIGHT as a y position; any other code
   * returns false.
   */
  public boolean isMapped(int index, short direction) {
    if (direction == REVERSIBLE)
      return xToy[index] != NOMAP;
    else if (direction == LEFTtoRIGHT)
      return yTox[index] != NOMAP;
    else
      return false;
  }
  
  /**
   * Finds the x position the index stands for, then returns the 1-based rank, among mapped y slots
   * in ascending order, of the slot mapped to it. Example: yTox = {-1, 3, 0} with target 0 skips
   * slot 0, counts slot 1 and returns 2 at slot 2. Returns -1 when nothing matches.
   */
  public short getMapNumbering(short index, short direction) {
    if (!isMapped(index, direction)) return NOMAP;
    short target = NOMAP;
    if      (direction == REVERSIBLE)  target = index;
    else if (direction == LEFTtoRIGHT) target = yTox[index];
    if (target >= 0) {
      short number = 1;
      for (short k = 0; k < yTox.length; k++) {
        if      (yTox[k] == target)
          return number;
        else if (yTox[k] != NOMAP)
          number++;
      }
    }
    return NOMAP;
  }
  
  public short size() { return size; }
  public short mapsize() { return MAPSIZE; }
  
  public short direction() { return dir; }
  public String label() { return MappingDB.makeLabel(xID, yID, dbID); }
  public void setDir(short dir) { this.dir = dir; }
  
  /**
   * mapSize fixes the array length; MappingDB.read passes 0 and lets read() reallocate.
   */
  public AtomMap(String xID, String yID, int mapSize) {
    MAPSIZE = (short)mapSize;
    this.xID = xID;
    this.yID = yID;
    init();
  }
  
  /**
   * Reallocates all three arrays and resets size, discarding any previous pairs.
   */
  private void init() {
    size = 0;
    xToy = new short[MAPSIZE];
    yTox = new short[MAPSIZE];
    xatom = new short[MAPSIZE];
    for (int i = 0; i < MAPSIZE; i++)
      xatom[i] = yTox[i] = xToy[i] = NOMAP;
  }
  
  /**
   * Each side is written only if its slot is still free, so a repeated x keeps its old y while a
   * fresh y slot still records x.
   */
  protected void addMap(int x, int y, int atom) {
    if (xToy[x] != NOMAP) 
      System.err.println("warning: addMap duplication.");
    else {
      xToy[x] = (short)y;
      xatom[x] = (short)atom;
    }
    if (yTox[y] != NOMAP) 
      System.err.println("warning: addMap duplication.");
    else {
      yTox[y] = (short)x;
      xatom[x] = (short)atom;
    }
    size++;
  }
  
  /**
   * Marks positions in molecule id whose pair has the given element, then widens the set with the
   * short[] that map holds for id: each set index i whose entry j differs from i also sets j. The
   * single ascending pass follows j again only when j > i. map must be non-null whenever id
   * matches.
   */
  public BitSet positionsOf(String id, short atom, HashMap map) {
    BitSet positions = new BitSet(MAPSIZE);
    short[] mapping = null;
    if (id.equals(xID)) {
      for (int i = 0; i < MAPSIZE; i++)
        if (xToy[i] != NOMAP && xatom[i] == atom) 
          positions.set(i);
      mapping = (short[])map.get(xID);
    } else if (id.equals(yID)) {
      for (int i = 0; i < MAPSIZE; i++)
        if (yTox[i] != NOMAP && xatom[yTox[i]] == atom) 
          positions.set(i);
      mapping = (short[])map.get(yID);
    } else {
      System.err.print("atomMap: moleucle id error: ");
      System.err.println(id + " for " + xID + " or " + yID);
    }
    if (mapping != null) {
      for (int i = 0; i < mapping.length; i++)
        if (i != mapping[i] && positions.get(i)) 
          positions.set(mapping[i]);
    }
    return positions;
  }

  public boolean doesMapInclude(short atom) {
    for (int i = 0; i < MAPSIZE; i++)
      if (xToy[i] != NOMAP && xatom[i] == atom) {
        return true;
      }
    return false;
  }
  
  /**
   * Translates positions of molecule id to the partner molecule, dropping unmapped bits and bits
   * at or beyond MAPSIZE, then widens the result with the partner's short[] as in positionsOf; map
   * may be null here. Example: with xToy[2] = 5, mapTo(xID, {2}, null) gives {5}.
   */
  public BitSet mapTo(String id, BitSet set, HashMap map) {
    BitSet result = new BitSet(MAPSIZE);
    short[] partner = null;
    if (id.equals(xID)) {
      for (int bit = set.nextSetBit(0); bit >= 0; bit = set.nextSetBit(bit+1)) {
        short mapped = (bit < MAPSIZE ? xToy[bit] : NOMAP);
        if (mapped != NOMAP) result.set(mapped);
      }
      if (map != null) partner = (short[])map.get(yID);
    } else if (id.equals(yID)) {
      for (int bit = set.nextSetBit(0); bit >= 0; bit = set.nextSetBit(bit+1)) {
        short mapped = (bit < MAPSIZE ? yTox[bit] : NOMAP);
        if (mapped != NOMAP) result.set(mapped);
      }
      if (map != null) partner = (short[])map.get(xID);
    }
    if (partner != null) {
      for (int i = 0; i < (short)partner.length; i++) 
        if (i != partner[i] && result.get(i))
          result.set(partner[i]);
    }
    return result;
  }
  
  /**
   * Reads index as a position in molecule id and returns its partner, or -1.
   */
  public short singleMapTo(String id, int index) {
    if (id.equals(xID)) return xToy[index];
    else if (id.equals(yID)) return yTox[index];
    else return NOMAP;
  }
  
  /**
   * Reads index as a position in the other molecule and returns its partner in molecule id;
   * singleMapFrom(yID, x) returns xToy[x].
   */
  public short singleMapFrom(String id, int index) {
    if (id.equals(yID)) return xToy[index];
    else if (id.equals(xID)) return yTox[index];
    else return NOMAP;
  }

  /**
   * Only positions below limit are scanned; a limit above MAPSIZE throws
   * ArrayIndexOutOfBoundsException.
   */
  public BitSet getUnassigned(String id, short limit) {
    BitSet set = new BitSet(MAPSIZE);
    if (id.equals(xID)) {
      for (int i = 0; i < limit; i++) if (xToy[i] == NOMAP) set.set(i);
    } else if (id.equals(yID)) {
      for (int i = 0; i < limit; i++) if (yTox[i] == NOMAP) set.set(i);
    }
    return set;
  }
  
  public BitSet getAssigned(String id, short limit) {
    BitSet set = new BitSet(MAPSIZE);
    if (id.equals(xID)) {
      for (short i = 0; i < limit; i++) if (xToy[i] != NOMAP) set.set(i);
    } else if (id.equals(yID)) {
      for (short i = 0; i < limit; i++) if (yTox[i] != NOMAP) set.set(i);
    }
    return set;
  }
  
  public short sizeOfUnassigned(String id, short limit) {
    short count = 0;
    if (id.equals(xID)) {
      for (short i = 0; i < limit; i++) if (xToy[i] == NOMAP) count++;
    } else if (id.equals(yID)) {
      for (short i = 0; i < limit; i++) if (yTox[i] == NOMAP) count++;
    }
    return count;
  }
  
  /**
   * Adds every mapped position of molecule id to the caller's set; existing bits stay, and an
   * unknown id leaves the set unchanged.
   */
  public void revert(String id, BitSet set) {
    if (id.equals(xID)) {
      for (short i = 0; i < MAPSIZE; i++) if (xToy[i] != NOMAP) set.set(i);
    } else if (id.equals(yID)) {
      for (short i = 0; i < MAPSIZE; i++) if (yTox[i] != NOMAP) set.set(i);
    } 
  }
  
  
  /**
   * Expects a header line 'xID yID dbID MAPSIZE dir' with at least five tokens, then one line of
   * groups 'x y [element] ;'. init() runs after the header so the arrays match the new MAPSIZE.
   */
  public void read(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    StringTokenizer tokenizer = new StringTokenizer(line);
    if (tokenizer.countTokens() < 5) throw new IOException("Requires 5 field. " + line);
    xID     = tokenizer.nextToken();
    yID     = tokenizer.nextToken();
    dbID    = Short.parseShort(tokenizer.nextToken());
    MAPSIZE = Short.parseShort(tokenizer.nextToken());
    dir = Short.parseShort(tokenizer.nextToken());
    init(); 
    tokenizer = new StringTokenizer(reader.readLine(), " ");
    while (tokenizer.hasMoreTokens()) { 
      short x = Short.parseShort(tokenizer.nextToken());
      short y = Short.parseShort(tokenizer.nextToken());
      // The third token is either the element or the ';' closing the group; parsing ';' throws
      // into the catch, otherwise the next nextToken consumes the ';'.
      try {
        short atom = Short.parseShort(tokenizer.nextToken());
        addMap(x, y, atom);
        tokenizer.nextToken();
      }
      catch (NumberFormatException e) {
        // no atom field before ";": use the atom that write() leaves out
        addMap(x, y, 6);
      }
    }
  }
  
  /**
   * Writes the label line, the header read() parses and one group per pair. Only elements 6, 7, 16
   * or at least 100 are written, and 6 is left out: x=3, y=5 gives '3 5 7 ; ' for 7 and '3 5 ; '
   * for 6. Nothing is printed unless a pair qualifies.
   */
  public void write(String label, PrintStream stream) {
    boolean writeflag = false;
    StringBuffer buffer = new StringBuffer();
    buffer.append(label);
    buffer.append("\n");
    buffer.append(xID);
    buffer.append(" ");
    buffer.append(yID);
    buffer.append(" ");
    buffer.append(dbID);
    buffer.append(" ");
    buffer.append(MAPSIZE);
    buffer.append(" ");
    buffer.append(dir);
    buffer.append("\n");
    for (short i = 0; i < MAPSIZE; i++) {
      short y = xToy[i];
      if (y != NOMAP && (xatom[i] == 6 || xatom[i] == 7 || xatom[i] == 16 || xatom[i] >= 100)) {
        writeflag = true;
        buffer.append(i);
        buffer.append(" ");
        buffer.append(y);
        if (xatom[i] != 6) {
          buffer.append(" ");
          buffer.append(xatom[i]);
        }
        buffer.append(" ; ");
      }
    }
    buffer.append("\n");
    if (writeflag) stream.print(buffer.toString());
  }

  /**
   * Lists pairs as '(x,y) ', breaking the line after every tenth pair.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SOURCE    "); buffer.append(xID); buffer.append("\n");
    buffer.append("TARGET    "); buffer.append(yID); buffer.append("\n");
    short count = 0;
    for (short x = 0; x < MAPSIZE; x++) {
      short y = xToy[x];
      if (y != NOMAP) {
        buffer.append("("); buffer.append(x); buffer.append(",");
        buffer.append(y);   buffer.append(") ");
        if ((++count % 10) == 0) buffer.append("\n");
      }
    }
    buffer.append("\n");
    return buffer.toString();
  }

  /**
   * Orients the two sets to this map's x and y sides; any mapped pair touching a marked position
   * on either side is a conflict. IDs not matching this pair of molecules always count as a
   * conflict.
   */
  protected boolean isConflicting(String leftID, BitSet leftSet, 
                                  String rightID, BitSet rightSet) {
    if (leftID.equals(xID) && rightID.equals(yID)) {
      for (short x = 0; x < MAPSIZE; x++) {
        short y = xToy[x];
        if (y == NOMAP) continue;
        if (leftSet.get(x) || rightSet.get(y))
          return true;
      }
    } else if (leftID.equals(yID) && rightID.equals(xID)) {
      for (short x = 0; x < MAPSIZE; x++) {
        short y = xToy[x];
        if (y == NOMAP) continue;
        if (rightSet.get(x) || leftSet.get(y))
          return true;
      }
    } else
      return true;
    return false;
  }

  /**
   * Maps conflict when any position of the same molecule is mapped in both; in the reversed
   * orientation xToy is compared with the other's yTox. Unrelated molecule pairs count as
   * conflicting.
   */
  protected boolean isConflicting(AtomMap other) {
    if (xID.equals(other.xID) && yID.equals(other.yID)) {
      for (short i = 0; i < MAPSIZE; i++) {
        if ((xToy[i] != NOMAP && other.xToy[i] != NOMAP))
          return true;
        if ((yTox[i] != NOMAP && other.yTox[i] != NOMAP))
          return true;
      }
    } else if (xID.equals(other.yID) && yID.equals(other.xID)) {
      for (short i = 0; i < MAPSIZE; i++) {
        if ((xToy[i] != NOMAP && other.yTox[i] != NOMAP))
          return true;
        if ((yTox[i] != NOMAP && other.xToy[i] != NOMAP))
          return true;
      }
    } else
      return true;
    return false;
  }

  /**
   * Overloads rather than overrides Object.equals, so hash-based collections still use identity.
   * Index i is skipped in both arrays when this map's xatom[i] is 8; other slots must match, with
   * arrays swapped for the reversed orientation.
   */
  protected boolean equals(AtomMap other) {
    if (xID.equals(other.xID) && yID.equals(other.yID)) {
      for (short i = 0; i < MAPSIZE; i++) {
        if (xatom[i] == 8) continue;
        if (xToy[i] != other.xToy[i]) return false;
        if (yTox[i] != other.yTox[i]) return false;
      }
      return true;
    }
    else if (xID.equals(other.yID) && yID.equals(other.xID)) {
      for (short i = 0; i < MAPSIZE; i++) {
        if (xatom[i] == 8) continue;
        if (xToy[i] != other.yTox[i]) return false;
        if (yTox[i] != other.xToy[i]) return false;
      }
      return true;
    }
    else
      return false;
  }
  
  /**
   * A one-way direction becomes REVERSIBLE when the other's direction, read in this map's
   * orientation, differs from it; REVERSIBLE and unset directions are kept.
   */
  protected void mergeDirection(AtomMap other) {
    if (xID.equals(other.xID) && yID.equals(other.yID)) {
      if (dir == LEFTtoRIGHT) {
        if (other.dir != LEFTtoRIGHT) 
          dir = REVERSIBLE;
      } else if (dir == RIGHTtoLEFT) {
        if (other.dir != RIGHTtoLEFT)
          dir= REVERSIBLE;
      }
    } else if (xID.equals(other.yID) && yID.equals(other.xID)) {
      if (dir == LEFTtoRIGHT) {
        if (other.dir != RIGHTtoLEFT)
          dir = REVERSIBLE;
      } else if (dir == RIGHTtoLEFT) {
        if (other.dir != LEFTtoRIGHT)
          dir = REVERSIBLE;
      }
    } else {
      System.err.println("mergeDirection: mappings not equal.");
      System.err.println(this.toString());
      System.err.println(other.toString());
    }
  }
  
  /**
   * Copies each mapped slot of the other map over this one and keeps the smaller dbID; reversed or
   * unrelated maps are ignored.
   */
  protected void merge(AtomMap other) {
    if (xID.equals(other.xID) && yID.equals(other.yID)) {
      for (short i = 0; i < MAPSIZE; i++) {
        if (other.xToy[i] != NOMAP) {
          xToy[i]  = other.xToy[i];
          xatom[i] = other.xatom[i];
        }
        if (other.yTox[i] != NOMAP) {
          yTox[i]  = other.yTox[i];
        }
      }
      dbID = (short)Math.min(dbID, other.dbID);
    }
  }
  
  /**
   * An unset direction takes the value, REVERSIBLE never changes, and a one-way direction becomes
   * REVERSIBLE on any other value.
   */
  protected void setDirection(short dir) {
    if (this.dir == NOMAP) 
      this.dir = dir;
    else if (this.dir == REVERSIBLE)
      return;
    else if (this.dir == LEFTtoRIGHT) {
      if (dir != LEFTtoRIGHT)
        this.dir = REVERSIBLE;
    } else if (this.dir == RIGHTtoLEFT) {
      if (dir != RIGHTtoLEFT)
        this.dir = REVERSIBLE;
    }
  }
}
