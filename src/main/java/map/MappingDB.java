/*
 * Stores atom maps in a TreeMap keyed by labels '<a:b:i>'. Two string indexes link each reaction
 * ID to its labels and each label back to its reaction IDs. add files a map under the first free
 * index or folds it into an equal one, addReaction fills the indexes, and compaction merges a map
 * into a compatible lower-indexed one used by the same reactions. write and read round-trip maps
 * plus a '///'-delimited reaction section, and toGraph builds a molecule graph from maps that
 * involve an element.
 */
package map;

import alg.graph.EdgeData;
import alg.graph.Graph;
import alg.graph.GraphEdge;
import alg.graph.GraphNode;
import alg.graph.NodeData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class MappingDB extends TreeMap<String, AtomMap> {
  
  /**
   * Ends both the map section and the reaction section of the file format.
   */
  private final String separatorString = "///";
  
  /**
   * Reaction ID to its labels as one whitespace-separated string; LabeltoID maps a label to
   * ';'-joined reaction IDs.
   */
  private HashMap<String, String> IDtoLabels = new HashMap<String, String>();
  private HashMap<String, String> LabeltoID  = new HashMap<String, String>();
  
  /**
   * Orders the two IDs so both orientations share one label: makeLabel("C2", "C1", 3) and
   * makeLabel("C1", "C2", 3) both give '<C1:C2:3>'.
   */
  public static String makeLabel(String x, String y, int index) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<");
    if (x.compareTo(y) < 0) {
      buffer.append(x); buffer.append(":"); buffer.append(y);
    } else {
      buffer.append(y); buffer.append(":"); buffer.append(x);
    }
    buffer.append(":"); buffer.append(index);
    buffer.append(">");
    return buffer.toString();
  }

  public String getIDs(String label) {
    return LabeltoID.get(label);
  }
  
  public String getLabels(String id) {
    return IDtoLabels.get(id);
  }
  
  public Set<String> getAllIDs() {
    return IDtoLabels.keySet();
  }
  
  public void clear() {
    super.clear();
    IDtoLabels.clear();
    LabeltoID.clear();
  }
  
  /**
   * Unlinks a label from both indexes only; the map stays in the tree. The label must be
   * registered with a reaction, and only its first occurrence in each reaction's string is cut
   * out.
   */
  public void removeMap(AtomMap map) {
    String label  = map.label();
    String ids    = LabeltoID.remove(label);
    StringTokenizer tokenizer = new StringTokenizer(ids, ";");
    while (tokenizer.hasMoreTokens()) {
      String id = tokenizer.nextToken();
      String labels = IDtoLabels.get(id);
      int start= labels.indexOf(label);
      if (start >= 0) {
        labels = labels.substring(0, start) + labels.substring(start+label.length());
        IDtoLabels.put(id, labels);
      }
    }
  }
  
  /**
   * Walks indices 0, 1, ... under the map's label. An equal map found there absorbs the new map's
   * direction and its label is returned; otherwise the map takes the first free index as dbID.
   */
  public String add(AtomMap map) {
    short i = 0;
    String label = makeLabel(map.xID, map.yID, i);
    AtomMap existingMap = null;
    while ((existingMap = get(label)) != null) {
      if      (existingMap.equals(map)) {
        existingMap.mergeDirection(map);
        return label;
      }
      i++;
      label = makeLabel(map.xID, map.yID, i);
    }
    map.dbID = i;
    put(label, map);
    return label;
  }
  
  public AtomMap getMap(String x, String y, int index) {
    return get(makeLabel(x, y, index));
  }
  
  /**
   * Replaces the reaction's label string and appends the ID to each label's list, without checking
   * for repeats.
   */
  public void addReaction(String id, String labels) {
    IDtoLabels.put(id, labels);
    StringTokenizer tokenizer = new StringTokenizer(labels);
    while (tokenizer.hasMoreTokens()) {
      String label = tokenizer.nextToken();
      if (LabeltoID.get(label) != null) {
        String oldids = LabeltoID.get(label);
        LabeltoID.put(label, oldids + ";" + id);
      } else {
        LabeltoID.put(label, id);
      }
    }
  }

  /**
   * For each map with dbID above 0, tries indices from dbID-1 down. The first existing map that
   * does not conflict and has exactly the same reaction-ID string absorbs it, and the map is then
   * unlinked. Every label must be in LabeltoID.
   */
  public void compaction() {
    Iterator iterator = keySet().iterator();
    while (iterator.hasNext()) {
      String label = (String)iterator.next();
      AtomMap map = get(label);
      short index = map.dbID;
      if (index == 0) continue;
      boolean erasure = false;
      while (index > 0) {
        String xID = map.xID;
        String yID = map.yID;
        index--;
        String predecessor = makeLabel(xID, yID, index);
        AtomMap predecessorMap = get(predecessor);
        if (predecessorMap == null) continue;
        if (!map.isConflicting(predecessorMap)) {
          if (LabeltoID.get(label).equals(LabeltoID.get(predecessor))) {
            predecessorMap.merge(map);
            erasure = true;
            break;
          }
        }
      }
      if (erasure) {       
        removeMap(map);
        // Removing through the iterator keeps the keySet walk valid; removing from the TreeMap
        // directly would make next() throw ConcurrentModificationException.
        iterator.remove();
      }
    }
  }

  /**
   * Each map writes its own label line. The reaction section then lists each ID on one line and
   * its labels on the next, between '///' lines, in the layout read() expects.
   */
  public void write(OutputStream stream) {
    PrintStream out = new PrintStream(stream);
    Iterator iterator = keySet().iterator();
    while (iterator.hasNext()) {
      String label = (String)iterator.next();
      AtomMap map = this.get(label);
      map.write(label, out);
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(separatorString); buffer.append('\n');
    iterator = IDtoLabels.keySet().iterator();
    while (iterator.hasNext()) {
      String id = (String)iterator.next();
      String labels = IDtoLabels.get(id);
      buffer.append(id); buffer.append('\n');
      buffer.append(labels); buffer.append('\n');
    }
    buffer.append(separatorString); buffer.append('\n');
    out.print(buffer.toString());
    out.flush();
  }
  
  /**
   * Each label listed for a reaction must be in the tree, since its map's toString is appended.
   */
  public void print(OutputStream stream) {
    StringBuffer buffer = new StringBuffer();
    Iterator iterator = IDtoLabels.keySet().iterator();
    while (iterator.hasNext()) {
      buffer.append("REACTION  ");  buffer.append('\n');
      String id = (String)iterator.next();
      buffer.append(id);
      String labels = IDtoLabels.get(id);
      StringTokenizer tokenizer  = new StringTokenizer(labels);
      while (tokenizer.hasMoreTokens()) {
        String label = tokenizer.nextToken();
        AtomMap map = get(label);
        buffer.append(map.toString());
        buffer.append('\n');
      }
      buffer.append(separatorString); buffer.append('\n');
    }
    PrintStream out = new PrintStream(stream);
    out.print(buffer.toString());
    out.flush();
  }
  
  /**
   * Each line before '///' is a label followed by the two lines AtomMap.read consumes. ID and
   * label lines are then read in pairs until '///' or end of file. Errors are printed and stop
   * reading, keeping what was loaded.
   */
  public void read(BufferedReader reader) {
    try {
      String line, id = null, labels = null;
      while ((line = reader.readLine()) != null) {
        if (line.equals(separatorString)) break;
        AtomMap map = new AtomMap(null, null, 0);
        map.read(reader);
        put(line, map);
      }
      while (true) {
        id = reader.readLine();
        if (id == null || id.equals(separatorString)) return;
        labels = reader.readLine();
        if (labels == null || labels.equals(separatorString)) return;
        addReaction(id, labels);
      }
    } catch (Exception e) {
      System.err.print("mapDB: "); e.printStackTrace();
    }
  }
  
  /**
   * Clears all three containers. For each map in label order that includes the element, it reuses
   * or creates one node per molecule ID and adds an edge x to y, or y to x for RIGHTtoLEFT.
   * REVERSIBLE also gets the inverse edge in edges[1]. An unset direction leaves edge null.
   * Returns one more than the maps added.
   */
  public short toGraph(Graph graph, HashMap<String, GraphNode> nodes, HashMap<AtomMap, GraphEdge[]> edgeMap, short atom) {
    graph.clear();
    nodes.clear();
    edgeMap.clear();
    short mapCount = 1;
    Iterator iterator = this.keySet().iterator();
    while (iterator.hasNext()) {
      String label = (String)iterator.next();
      AtomMap map = this.get(label);
      if (!map.doesMapInclude(atom)) continue;
      GraphNode node1, node2;
      if (nodes.get(map.xID) == null) {
        node1 = graph.newNode();
        ((NodeData)node1.inf()).label = map.xID;
        nodes.put(map.xID, node1);
      } else node1 = nodes.get(map.xID);
      if (nodes.get(map.yID) == null) {
        node2 = graph.newNode();
        ((NodeData)node2.inf()).label = map.yID;
        nodes.put(map.yID, node2);
      } else node2 = nodes.get(map.yID);
      GraphEdge[] edges = new GraphEdge[2];
      GraphEdge edge = null;
      if (map.direction() == AtomMap.LEFTtoRIGHT ||
          map.direction() == AtomMap.REVERSIBLE) {
        edge = graph.newEdge(node1, node2);
      } else if (map.direction() == AtomMap.RIGHTtoLEFT) {
        edge = graph.newEdge(node2, node1);
      }
      ((EdgeData)edge.inf()).label = map;
      ((EdgeData)edge.inf()).mapCount = mapCount;
      edges[0] = edge;
      if (map.direction() == AtomMap.REVERSIBLE) {
        GraphEdge inverseEdge = graph.newEdge(node2, node1);
        ((EdgeData)inverseEdge.inf()).label = map;
        ((EdgeData)inverseEdge.inf()).mapCount = mapCount;
        edges[1] = inverseEdge;
      }
      // Keyed by map identity, since AtomMap does not override equals(Object) or hashCode.
      edgeMap.put(map, edges);
      mapCount++;
    }
    return mapCount;
  }
  
  /**
   * Reads the store from the file named by the first argument and writes it back to standard
   * output.
   */
  public static void main(String[] args) {
    MappingDB db = new MappingDB();
    try {
      db.read(new BufferedReader(new FileReader(args[0])));
      db.write(System.out);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
