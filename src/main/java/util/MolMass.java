package util;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import canvas.AbstractComponent;

/**
 * Element table (symbol, atomic number, mass, valence) and molecular masses of formulas such as
 * "C6H12O6". Masses follow IUPAC data: the exact mass is that of each element's most abundant
 * isotope (mass number of the longest-lived isotope for elements with no stable one), the average
 * mass the standard atomic weight.
 */
public class MolMass {

    /** Format of masses written out, four decimals with a point: 180.0634. */
    public static NumberFormat massFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));

    /** Element symbols; the atomic number is the index plus one. */
    private static final String[] SYMBOLS = {
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
        "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
        "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
        "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
        "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
        "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th",
        "Pa", "U"
    };

    /** Mass of the most abundant isotope, in the order of SYMBOLS. */
    private static final double[] EXACT = {
        1.00782503207, 4.00260325415, 7.01600455, 9.0121822, 11.0093054,
        12.0, 14.0030740048, 15.99491461956, 18.99840322, 19.9924401754,
        22.9897692809, 23.985041700, 26.98153863, 27.9769265325, 30.97376163,
        31.97207100, 34.96885268, 39.9623831225, 38.96370668, 39.96259098,
        44.9559119, 47.9479463, 50.9439595, 51.9405075, 54.9380451,
        55.9349375, 58.9331950, 57.9353429, 62.9295975, 63.9291422,
        68.9255736, 73.9211778, 74.9215965, 79.9165213, 78.9183371,
        83.911507, 84.911789738, 87.9056121, 88.9058483, 89.9047044,
        92.9063781, 97.9054082, 97.907216, 101.9043493, 102.905504,
        105.903486, 106.905097, 113.9033585, 114.903878, 119.9021947,
        120.9038157, 129.9062244, 126.904473, 131.9041535, 132.905451933,
        137.9052472, 138.9063533, 139.9054387, 140.9076528, 141.9077233,
        144.912749, 151.9197324, 152.9212303, 157.9241039, 158.9253468,
        163.9291748, 164.9303221, 165.9302931, 168.9342133, 173.9388621,
        174.9407718, 179.9465500, 180.9479958, 183.9509312, 186.9557531,
        191.9614807, 192.9629264, 194.9647911, 196.9665687, 201.9706430,
        204.9744275, 207.9766521, 208.9803987, 208.9824304, 209.987148,
        222.0175777, 223.0197359, 226.0254098, 227.0277521, 232.0380553,
        231.0358840, 238.0507882
    };

    /** Standard atomic weight, in the order of SYMBOLS. */
    private static final double[] AVERAGE = {
        1.00794, 4.002602, 6.941, 9.012182, 10.811,
        12.0107, 14.0067, 15.9994, 18.9984032, 20.1797,
        22.98976928, 24.3050, 26.9815386, 28.0855, 30.973762,
        32.065, 35.453, 39.948, 39.0983, 40.078,
        44.955912, 47.867, 50.9415, 51.9961, 54.938045,
        55.845, 58.933195, 58.6934, 63.546, 65.38,
        69.723, 72.64, 74.92160, 78.96, 79.904,
        83.798, 85.4678, 87.62, 88.90585, 91.224,
        92.90638, 95.96, 97.907216, 101.07, 102.90550,
        106.42, 107.8682, 112.411, 114.818, 118.710,
        121.760, 127.60, 126.90447, 131.293, 132.9054519,
        137.327, 138.90547, 140.116, 140.90765, 144.242,
        144.912749, 150.36, 151.964, 157.25, 158.92535,
        162.500, 164.93032, 167.259, 168.93421, 173.054,
        174.9668, 178.49, 180.94788, 183.84, 186.207,
        190.23, 192.217, 195.084, 196.966569, 200.59,
        204.3833, 207.2, 208.98040, 208.9824304, 209.987148,
        222.0175777, 223.0197359, 226.0254098, 227.0277521, 232.03806,
        231.03588, 238.02891
    };

    /**
     * Usual valence, in the order of SYMBOLS. It is negative for elements that take an extra bond
     * as cations and one bond less as anions (N, O, S, halogens, ...), positive for those that lose
     * one as cations (metals, B, C). ConnectionTable subtracts the charge and takes the absolute
     * value: O at -1 gives |-2 + 1| = 1 bond, N at +1 gives |-3 - 1| = 4, Na at +1 gives 0.
     */
    private static final int[] VALENCE = {
         1,  0,  1,  2,  3,  4, -3, -2, -1,  0,
         1,  2,  3,  4, -3, -2, -1,  0,  1,  2,
         3,  4,  5,  3,  2,  2,  2,  2,  2,  2,
         3,  4, -3, -2, -1,  0,  1,  2,  3,  4,
         5,  6,  7,  3,  3,  2,  1,  2,  3,  4,
        -3, -2, -1,  0,  1,  2,  3,  3,  3,  3,
         3,  3,  3,  3,  3,  3,  3,  3,  3,  3,
         3,  4,  5,  6,  7,  4,  3,  2,  1,  2,
         1,  2,  3, -2, -1,  0,  1,  2,  3,  4,
         5,  6
    };

    /** symbol -> index into the arrays above; null until init() */
    private static HashMap<String, Integer> elements = null;

    public MolMass() {
        init();
    }

    /** Loads the element table; methods below call it on first use. */
    public static synchronized void init() {
        if (elements != null) return;
        HashMap<String, Integer> table = new HashMap<String, Integer>();
        for (int i = 0; i < SYMBOLS.length; i++)
            table.put(SYMBOLS[i], i);
        elements = table;
    }

    private static int indexOf(String symbol) {
        init();
        Integer i = elements.get(symbol);
        return i == null ? -1 : i.intValue();
    }

    /** Atomic number of an element symbol; 0 for anything else (R, *, labels). */
    public static int atomicNumber(String symbol) {
        return indexOf(symbol) + 1;
    }

    /** Usual valence with the sign described at VALENCE; 0 for an unknown symbol. */
    public static int atomicValence(String symbol) {
        int i = indexOf(symbol);
        return i < 0 ? 0 : VALENCE[i];
    }

    /**
     * Mass of a formula: element symbols each followed by an optional count, as in "C6H12O6" or
     * "C2H5NO2" (Hill order is not needed). Symbols that are not elements (R, X, ...) add
     * nothing; other characters are skipped.
     * @param exact true for the monoisotopic mass, false for the average mass
     */
    public static double molecularMass(String formula, boolean exact) {
        double[] masses = exact ? EXACT : AVERAGE;
        double mass = 0.0;
        int n = formula.length();
        int i = 0;
        while (i < n) {
            if (!Character.isUpperCase(formula.charAt(i))) { i++; continue; }
            int start = i++;
            while (i < n && Character.isLowerCase(formula.charAt(i))) i++;
            String symbol = formula.substring(start, i);
            int count = 0;
            while (i < n && Character.isDigit(formula.charAt(i)))
                count = count * 10 + (formula.charAt(i++) - '0');
            if (count == 0) count = 1;
            int e = indexOf(symbol);
            if (e >= 0) mass += count * masses[e];
        }
        return mass;
    }

    /** Opens a small window that shows the exact and average masses of a typed formula. */
    public static void showPanel() {
        final boolean jp = AbstractComponent.IS_JP;
        final JFrame frame = new JFrame(jp ? "組成式→分子量" : "formula -> exact mass");
        final JTextField formula = new JTextField(16);
        final JLabel exact = new JLabel(" ");
        final JLabel average = new JLabel(" ");
        // The masses follow each Enter in the formula field.
        formula.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String f = formula.getText().trim();
                exact.setText(massFormat.format(molecularMass(f, true)));
                average.setText(massFormat.format(molecularMass(f, false)));
            }
        });
        JPanel panel = new JPanel(new GridLayout(3, 2, 8, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(jp ? "組成式" : "Formula"));
        panel.add(formula);
        panel.add(new JLabel(jp ? "精密質量" : "Exact mass"));
        panel.add(exact);
        panel.add(new JLabel(jp ? "平均分子量" : "Average mass"));
        panel.add(average);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
