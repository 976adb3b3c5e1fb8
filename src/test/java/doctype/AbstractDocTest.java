/*
 * AbstractDoc.init runs once for the whole class. The tests then check the loaded compound table,
 * MolDoc's mass search and the enzyme and gene lookups against fixed values from the shipped data.
 */
package doctype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import draw2d.Reactant;

import java.util.Arrays;
import java.util.HashSet;

import metabolic.DataRepository;

import org.junit.BeforeClass;
import org.junit.Test;

import util.MolMass;

/** The shipped data as the editor loads it: compounds with their MOL files, enzymes, genes. */
public class AbstractDocTest {

    @BeforeClass
    public static void load() {
        AbstractDoc.init();
    }

    /** every compound's MOL file gives a formula whose exact mass finds the compound's record */
    @Test
    public void molFilesAgreeWithRecords() throws Exception {
        // An id in lowercase and a synonym must lead to the same record.
        assertEquals(AbstractDoc.compHash.get("c00031"), AbstractDoc.compHash.get("dextrose"));
        // Several keys lead to one record, so collecting the values into a set gives each of the
        // 18 compounds once.
        HashSet<DataRepository.MolData> compounds = new HashSet<DataRepository.MolData>(AbstractDoc.compHash.values());
        assertEquals(18, compounds.size());
        for (DataRepository.MolData md : compounds) {
            Reactant r = new Reactant(md.id(), AbstractDoc.getMOLString(md.molIndex, md.id()));
            double mass = MolMass.molecularMass(r.toFormula(), true);
            // The mass comes from the formula of the compound's own MOL file and is searched as
            // text under MASS. The compound's record must be among the hits, which ties each MOL
            // file to its record.
            Object[] found = new MolDoc(null).searchInDoc(new String[] {"MASS"}, new String[] {String.valueOf(mass)}, false);
            assertTrue(md.id() + " " + r.toFormula(), Arrays.asList(found).contains(md));
        }
    }

    @Test
    public void enzymeEntryAndGenes() {
        DataRepository.EnzData ed = DataRepository.EnzData.searchEnzymeEntry("EC 4.1.1.1", true);
        assertEquals("pyruvate decarboxylase", ed.name());
        assertEquals("C00022 => C00084 + C00011", ed.getInfo());
        ed = DataRepository.EnzData.searchEnzymeEntry("EC 2.7.1.1", true);
        assertEquals("C00002 + C00031 => C00008 + C00092; C00002 + C00095 => C00008 + C00085", ed.getInfo());
        // Genes are stored per EC number as one space-separated string of organism:gene-number
        // entries.
        assertEquals("sce:HXK1-40 sce:HXK2-90 sce:GLK1-20 hsa:HK1-60", AbstractDoc.geneDB.get("2.7.1.1"));
    }
}
