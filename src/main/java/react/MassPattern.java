package react;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Mass variations of molecules (adducts, losses, modifications) that a compound search by mass
 * may allow: read from a text file whose lines hold a mass shift and its description separated by
 * a tab ("#" starts a comment line).
 */
public class MassPattern {

    private static final DecimalFormat shiftFormat = new DecimalFormat("+0.0000;-0.0000");

    /** description of each shift, in file order */
    private Map<Double, String> patterns = new LinkedHashMap<Double, String>();

    public void init(URL url) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        String line;
        while ((line = br.readLine()) != null) {
            if (line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            patterns.put(Double.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1).trim());
        }
        br.close();
    }

    /**
     * The first shift (in file order) that brings mass into [min, max], or null if none does.
     */
    public Double getModification(double mass, double min, double max) {
        for (Double shift : patterns.keySet()) {
            double m = mass + shift.doubleValue();
            if (min <= m && m <= max) return shift;
        }
        return null;
    }

    /** the text appended to the name of a molecule found through the shift */
    public String getDescription(Double shift) {
        return " [" + patterns.get(shift) + "]";
    }

    /** shows the list of mass variations */
    public void showPanel() {
        StringBuffer buf = new StringBuffer();
        for (Map.Entry<Double, String> e : patterns.entrySet()) {
            buf.append(shiftFormat.format(e.getKey().doubleValue()));
            buf.append('\t');
            buf.append(e.getValue());
            buf.append('\n');
        }
        JTextArea ta = new JTextArea(buf.toString(), 15, 36);
        ta.setEditable(false);
        ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JFrame frame = new JFrame("Mass variation");
        frame.getContentPane().add(new JScrollPane(ta));
        frame.pack();
        frame.setVisible(true);
    }
}
