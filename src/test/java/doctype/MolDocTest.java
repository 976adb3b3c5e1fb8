/*
 * Tests MolDoc.searchInDoc on the compound database: word search with excluded words marked by
 * "!", mass search within the window set by the static rangeOfMass, and mass variants from a
 * MassPattern. The search options are static fields on MolDoc, so a test that changes them affects
 * every later search until resetOptions puts them back. Each search returns MolData objects, which
 * the ids helper reduces to their ids in result order.
 */
package doctype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import metabolic.DataRepository;

import org.junit.After;
import org.junit.Test;

import react.MassPattern;

/** Searches of the shipped compound database (data/compound.txt) by words and by mass. */
public class MolDocTest {

    @After
    public void resetOptions() {
        // Puts back 100 for the mass window, no variants and no pattern, which the other tests
        // assume. Without this, the 5.0 window or the enabled variants of one test would change
        // the results of whichever test runs next.
        MolDoc.rangeOfMass = 100.0;
        MolDoc.massVariant = false;
        MolDoc.massPat = null;
    }

    private static List<String> ids(Object[] result) {
        List<String> ids = new ArrayList<String>();
        // Casts every result to MolData, so a result of any other type ends the test with a
        // ClassCastException.
        for (Object o : result) ids.add(((DataRepository.MolData) o).id());
        return ids;
    }

    private static Object[] search(String field, String value) throws Exception {
        // Uses a MolDoc with a null argument and the last flag false, as every search does except
        // the two whole-word searches in wordsAndExcludedWords.
        return new MolDoc(null).searchInDoc(new String[] {field}, new String[] {value}, false);
    }

    @Test
    public void wordsAndExcludedWords() throws Exception {
        // in mass order: glucose 180.06, glucose 6-phosphate 260.03
        assertEquals(Arrays.asList("C00031", "C00092"), ids(search("NAME", "glucose")));
        // The excluded word drops C00092, whose name contains "phosphate", and leaves only
        // glucose.
        assertEquals(Arrays.asList("C00031"), ids(search("NAME", "glucose !phosphate")));
        // whole words: "Phosphoric acid" is excluded, "phosph" inside "phosphate" is not
        MolDoc doc = new MolDoc(null);
        // With the flag true, "acid" is matched as a whole word in "Phosphoric acid", so C00009 is
        // dropped.
        assertTrue(!ids(doc.searchInDoc(new String[] {"NAME"}, new String[] {"phosphate !acid"}, true)).contains("C00009"));
        // "phosph" is only part of "phosphate" and not a whole word, so both glucose compounds
        // stay, in the same mass order as without the exclusion.
        assertEquals(Arrays.asList("C00031", "C00092"),
                     ids(doc.searchInDoc(new String[] {"NAME"}, new String[] {"glucose !phosph"}, true)));
    }

    @Test
    public void massWithinPpm() throws Exception {
        // pyruvate is 88.0160: 5.7 ppm below 88.0165
        assertEquals(Arrays.asList("C00022"), ids(search("MASS", "88.0165")));
        // Pyruvate lies (88.0165 - 88.0160) / 88.0165 * 1e6 ≈ 5.7 ppm away, inside 100 but outside
        // 5, so this search returns an empty array.
        MolDoc.rangeOfMass = 5.0;
        assertEquals(0, search("MASS", "88.0165").length);
    }

    @Test
    public void massVariantsShiftMassAndTagName() throws Exception {
        MolDoc.massPat = new MassPattern();
        // The pattern is loaded from the data folder before variants are switched on.
        MolDoc.massPat.init(AbstractDoc.getURL("data/massPattern.arm"));
        MolDoc.massVariant = true;
        // the hexose phosphates themselves, and others through a shift of the pattern file
        Object[] result = search("MASS", "260.0297");
        // Compared as sets, because the order of shifted matches is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("C00085", "C00092", "C00031", "C00095", "C00354", "C00009")),
                     new HashSet<String>(ids(result)));
        for (Object o : result) {
            DataRepository.MolData md = (DataRepository.MolData) o;
            // Every result, shifted or not, shows the queried mass in parentheses at the end of
            // toString.
            assertTrue(md.toString(), md.toString().endsWith("(260.0297)"));
            if (md.id().equals("C00031")) assertTrue(md.name().endsWith("[+HPO3 (phosphorylation)]"));
            if (md.id().equals("C00354")) assertTrue(md.name().endsWith("[-HPO3 (dephosphorylation)]"));
            // C00092 matches 260.0297 without a shift, so its name carries no tag.
            if (md.id().equals("C00092")) assertEquals("D-Glucose 6-phosphate; Robison ester", md.name());
        }
    }
}
