/*
 * Holds a reaction type and a label, names reaction types as constants, and copies, writes or
 * reads the two fields.
 */
package map;

import java.io.PrintStream;
import java.util.StringTokenizer;

public class MapData {

  /**
   * Names for type values; read_data accepts any token and does not check it against these.
   */
  public  static final String dehydString = "dehydration";
  public  static final String oxidaString = "oxidation";
  public  static final String dioxiString = "dioxidation";
  public  static final String esterString = "esterification";
  public  static final String acylaString = "acylation";
  public  static final String phospString = "phosphorylation";
  public  static final String methyString = "methylation";
  public  static final String decarString = "decarboxylation";
  public  static final String carboString = "carboxylation";
  public  static final String aldolString = "aldolation";
  public  static final String hydraString = "hydration";
  public  static final String deamiString = "deamination";
  public  static final String isomeString = "isomelation";

  private String type = new String();
  public  String label = new String();

  public void copy_data(MapData data) {
    type = data.type;
    label = data.label;
  }

  /**
   * Type and label are separated by a tab, with no line end.
   */
  public void write_data(PrintStream stream) {
    stream.print(type);
    stream.print('\t');
    stream.print(label);
  }

  /**
   * The first token must exist; label is replaced only if a second token follows, otherwise it
   * keeps its previous value.
   */
  public void read_data(StringTokenizer tokenizer) {
    type = tokenizer.nextToken();
    if (tokenizer.hasMoreTokens()) label = tokenizer.nextToken();
  }
}
