/*
 * Stores a short index-mapping array under each string key and saves the arrays as text. write
 * emits one line per non-null entry, giving the key, the array length and only the index pairs
 * that differ from identity, then a "///" line. read rebuilds each array from identity plus those
 * pairs, until it meets that line or the end of input.
 */
package map;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;

public class SymmetryDB extends HashMap<String,short[]> implements Serializable {
	
	private final String separatorString = "///";
	
	public SymmetryDB() { super(); }
	
	public void write(OutputStream stream) {
		StringBuffer sb = new StringBuffer();
		
		for(String key: keySet()) {
			short[] transitions = get(key);
			if(transitions == null)	{ continue; }

			sb.append(key);
			sb.append(' ');
			sb.append(transitions.length);
			sb.append(' ');
			for(short i = 0; i < transitions.length; i++) {
				// Identity entries are omitted, so {0,2,1} under key k becomes "k 3 1 2 ; 2 1 ; ".
				if(i == transitions[i]) { continue; }
				
				sb.append(i);
				sb.append(' ');
				sb.append(transitions[i]);
				sb.append(" ; ");
			}
			sb.append('\n');
		}		

		sb.append(separatorString);
		sb.append('\n');
		
		PrintStream ps = new PrintStream(stream);
		ps.print(sb.toString());
		ps.flush();
	}
	
	public void read(BufferedReader br) {
		try { 
			String line = null;
			while((line = br.readLine()) != null && ! line.equals(separatorString)) {
				String[] tokens = line.split(" ");
				String key = tokens[0];
				short size = Short.parseShort(tokens[1]);
				short[] value = new short[size];
				// Start from identity so that indices missing from the line map to themselves,
				// which matches how write drops them.
				for(short i = 0; i < size; i++) {
					value[i] = i;
				}
				
				int i = 2;
				while(i < tokens.length) {
					short v = Short.parseShort(tokens[i++]);
					short nv = Short.parseShort(tokens[i++]);
					value[v] = nv;
					i++; // skip the ";" separator
				}
				
				put(key, value);
			}
			
		} catch(Exception e) {  System.err.print("symDB: "); e.printStackTrace(); }
	}

	public static void main(String[] args) {
		SymmetryDB db = new SymmetryDB();
		try { 
			db.read(new BufferedReader(new FileReader(args[0])));
			db.write(System.out);
		} catch(Exception e) { e.printStackTrace(); }

	}

}
