/*
 * Text helpers for reaction strings. parseFormula turns a reaction such as "A + 2 B = C" into one
 * flat list of substrate entries, the separator and product entries, either as names or as MolData
 * looked up in a map, with addMolId reading each side's coefficients and charge suffixes.
 * abbrevCompoundName shortens a compound name into a short label by cleaning it with normalize,
 * dropping filler words with filter and keeping a few letters of each word. isReactionSeparator
 * recognises the three separator tokens that parseFormula puts into the list.
 */
package metabolic;

import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

/** 
 * MolNameUtils is utility class for molecule names.
 */

public class MolNameUtils {
    // replace unneccesary characters with space.
    private static String normalize(String orig) {
        // The output has the input's length; each listed punctuation mark becomes a space and
        // everything else is lowercased, so "D-Glucose" becomes "d glucose".
        char[] cs = new char[orig.length()];
        for (int i=0; i<orig.length(); i++) {
            char c = orig.charAt(i);
            if (c == ':' || c == ';' || c == '[' || c == ']' || 
                c == '(' || c == ')' || c == '\'' || c == '-') {
                cs[i] = ' ';
            } else {
                cs[i] = Character.toLowerCase(c);
            }
        }
        return new String(cs);
    }

    // remove stop words from name.
    private static String filter(String orig) {
        // Drops one-character tokens and the listed filler words; each kept word is followed by a
        // space, including the last.
        String result = "";
        StringTokenizer st = new StringTokenizer(orig);
        String s;
        while (st.hasMoreTokens()) {
            s = st.nextToken();
            if (s.length() < 2 || 
                s.equals("alpha") || s.equals("beta") || s.equals("gamma") ||
                s.equals("sn") || s.equals("ene")     || s.equals("one")   ) {
                continue;
            }
            result += s+" ";
        }
        return result;
    }

    /**
     * abbreviates chemical name to 20 charactrer or less and returns it.
     */
    public static String abbrevCompoundName (String name) {
        // Names of five characters or fewer are just uppercased. Otherwise each kept word gives
        // its capitalised first letter and up to two more, until the buffer reaches 20, so a
        // result can run to 22. Example: "D-Glucose 6-phosphate" becomes "glucose phosphate " and
        // then "GluPho".
        if (name.length() <= 5) {
            return name.toUpperCase();
        }
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(filter(normalize(name)));
        String s;
        while (st.hasMoreTokens() && sb.length() < 20) {
            s = st.nextToken();
            sb.append(s.substring(0,1).toUpperCase());
            sb.append(s.substring(1,Math.min(3,s.length())));
        }
        return sb.toString();
    }

    /**
     * returns true if the token means reaction separator, 
     * that is, "=", "=>", or "<=".
     */
    public static boolean isReactionSeparator(String token) {
        return token.equals("=") || token.equals("=>") || token.equals("<=");
    }

    // LinkedList of obj, String MolId, boolean hasCoefficient ("6 H++ ; ...")
    private static void addMolId (Map<String,DataRepository.MolData> molMap, String moleculeId,
                                  LinkedList<Comparable>  list, boolean hasCoef) {

        // A supplied map always turns on coefficient reading. Only a single digit followed by a
        // space counts as a coefficient, so "6 H+" yields six entries.
        int occurrence = 1;
        if (molMap != null) {
            hasCoef = true;
        }

        StringTokenizer st = new StringTokenizer(moleculeId,";");
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken().trim();
            occurrence = 1;
            if (hasCoef && Character.isDigit(token.charAt(0))
                && Character.isSpaceChar(token.charAt(1))) {
                occurrence = token.charAt(0)-'0';
                token = token.substring(2);
            }
            // A token longer than six characters ending in "-1" or "+1", with ')' three places
            // before the end, loses those last two characters, so "abc(x)n+1" becomes "abc(x)n".
            int l = token.length()-1;
            if (l > 5 && token.charAt(l) == '1' &&
                (token.charAt(l-1) == '-' ||
                 token.charAt(l-1) == '+') &&
                token.charAt(l-3) == ')') {
                token = token.substring(0,l-1);
            }                
            if (molMap == null) {
                for (int i=0; i<occurrence; i++) {
                    list.addLast(token);
                }
            } else {
                // Names are looked up in lowercase, so the map's keys must be lowercase.
                DataRepository.Base data = molMap.get(token.toLowerCase());
                if (data == null) {
                    System.err.println("Data for \""+token+"\" not found. Skip.");
                    // Only the missing name is skipped; the later tokens are still read.
                    continue;
                }
                for (int i=0; i<occurrence; i++) {
                    list.addLast(data);
                }
            }
        }
    }

    /**
     * parse formula and returns LinkedList of molecule objects 
     * (MolData or String).
     */
    public static LinkedList<Comparable> parseFormula
        (String reaction, Map<String, DataRepository.MolData> nameToData,
         boolean hasCoefficient) {
        // Only a '+' with a space on both sides becomes a ';' delimiter, so a charge inside a name
        // such as "H+" stays part of that name.
        char array[] = reaction.toCharArray();
        int i=-1;
        while ((i = reaction.indexOf('+',i)) > 0) {
            if (array[i-1] == ' ' && 
                array.length > i + 1 && array[i+1] == ' ') {
                array[i] = ';';
            }
            i++;
        }
        // Both sides are cut assuming one space around the separator: "A = B" gives "A", "=" and
        // "B", and "A <= B" gives "A ", "<=" and "B", which addMolId then trims.
        int j = reaction.indexOf('=');
        LinkedList list = new LinkedList();
        if (j == -1) {
            addMolId(nameToData, new String(array), list, hasCoefficient);
        } else {
            String mol1 = new String(array).substring(0,j-1);
            String mol2 = new String(array).substring(j+2);

            addMolId(nameToData, mol1, list, hasCoefficient);
            String reactionSign = reaction.substring(j-1,j+2).trim();
            if (nameToData == null) {
                list.addLast(reactionSign);
            } else {
                // With a map, the separator is stored as a MolData whose name fields hold the
                // separator text.
                list.addLast(new DataRepository.MolData(-1L,reactionSign,reactionSign,0.0,(short)-1,(short)-1));
            }
            addMolId(nameToData, mol2, list, hasCoefficient);
        } 
        return list;
    }
}
