/*
 * Checks FileUtils' record reading on two in-memory records and its file listing on folder trees
 * the TemporaryFolder rule makes for each test. The readField tests rely on the static lineCount,
 * which every caller shares.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Record reading as MolDoc and DataRepository do it, and file lists of folder trees. */
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String RECORDS =
        "ENTRY       C00001\n" +
        "NAME        H2O;\n" +
        "            Water\n" +
        "MASS        18.0106\n" +
        "///\n" +
        "ENTRY       C00002\n" +
        "NAME        ATP\n" +
        "///\n";

    /** MolDoc's search loop: fields joined by " ", the "//" line handed back and then skipped. */
    @Test
    public void readFieldWalksRecords() throws Exception {
        BufferedReader br = new BufferedReader(new StringReader(RECORDS));
        // lineCount is static and keeps counting across calls, so it is zeroed before this test
        // checks it.
        FileUtils.lineCount = 0;
        assertEquals("ENTRY       C00001", FileUtils.readField("", " ", br));
        // The indented continuation line joins the field after the " " separator, without its
        // leading blanks: "H2O;" then "Water".
        assertEquals("NAME        H2O; Water", FileUtils.readField("", " ", br));
        assertEquals("MASS        18.0106", FileUtils.readField("", " ", br));
        assertEquals("///", FileUtils.readField("", " ", br));
        // The test reads the returned separator line itself, as the caller does, and counts it:
        // four lines so far plus this one give 5.
        br.readLine(); FileUtils.lineCount++;
        assertEquals(5, FileUtils.lineCount); // where the next record starts
        assertEquals("ENTRY       C00002", FileUtils.readField("", " ", br));
        assertEquals("NAME        ATP", FileUtils.readField("", " ", br));
        FileUtils.skipUntilSeparator(br);
        assertNull(FileUtils.readField("", " ", br));
        // 5 plus ENTRY, NAME and the second "///" make 8, every line of RECORDS.
        assertEquals(8, FileUtils.lineCount);
    }

    /** MolDoc.checkUniquenessOfMolecules: at most maxLines lines, then the rest is skipped. */
    @Test
    public void readFieldStopsAtMaxLines() throws Exception {
        BufferedReader br = new BufferedReader(new StringReader(RECORDS));
        // With maxLines 1 the NAME field stops at "H2O;"; skipUntilSeparator then passes Water,
        // MASS and "///".
        FileUtils.readField("", "", br, 1);
        assertEquals("NAME        H2O;", FileUtils.readField("", "", br, 1));
        FileUtils.skipUntilSeparator(br);
        assertEquals("ENTRY       C00002", FileUtils.readField("", "", br, 1));
    }

    @Test
    public void getFileListWalksFolders() throws Exception {
        File sub = tmp.newFolder("a", "b");
        File deep = new File(sub, "x.MOL");
        Files.write(deep.toPath(), new byte[0]);
        File top = tmp.newFile("y.mol");
        tmp.newFile("z.txt");
        // The match ignores case, so x.MOL two folders down counts and z.txt does not.
        Vector<File> files = FileUtils.getFileList(tmp.getRoot(), ".mol");
        assertEquals(2, files.size());
        assertTrue(files.contains(deep) && files.contains(top));
        // A file given in place of a folder is listed by itself.
        assertEquals(1, FileUtils.getFileList(top, ".mol").size());
    }

    @Test
    public void readFieldsTakesColumn() throws Exception {
        File f = tmp.newFile("dir.txt");
        Files.write(f.toPath(), "R00200\tpyruvate kinase\nR00431\n".getBytes("UTF-8"));
        // Column 0 of tab-separated lines; R00431 has no tab and is still taken whole.
        HashSet<String> ids = FileUtils.readFields(f.toURI().toURL(), 0);
        assertEquals(2, ids.size());
        assertTrue(ids.contains("R00200") && ids.contains("R00431"));
    }
}
