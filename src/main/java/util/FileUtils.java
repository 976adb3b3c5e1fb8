package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

/**
 * File helpers: file lists of a folder tree, and reading of flat-file records made of fields
 * ("NAME        first line" plus continuation lines that start with a space or tab), each record
 * ending with a line that starts with "//" (the "///" separator).
 */
public class FileUtils {

    /** Physical lines consumed by readField and skipUntilSeparator; callers reset it. */
    public static int lineCount = 0;

    /** How far readField may look ahead for a continuation line. */
    private static final int MARK_LIMIT = 1 << 16;

    /**
     * Files under fileOrDir (itself or its folders, walked recursively, in name order) whose names
     * end with ext, case ignored.
     */
    public static Vector<File> getFileList(File fileOrDir, String ext) {
        Vector<File> files = new Vector<File>();
        addFiles(fileOrDir, ext.toLowerCase(), files);
        return files;
    }

    private static void addFiles(File f, String ext, Vector<File> files) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null) return;
            Arrays.sort(children);
            for (File child : children)
                addFiles(child, ext, files);
        } else if (f.getName().toLowerCase().endsWith(ext)) {
            files.add(f);
        }
    }

    public static String readField(String prefix, String sep, BufferedReader br) throws IOException {
        return readField(prefix, sep, br, Integer.MAX_VALUE);
    }

    /**
     * Reads the next field that starts with prefix ("" for any), skipping other fields before it:
     * its first line, then its continuation lines trimmed and each joined by sep, up to maxLines
     * lines in all (the rest stay unread). A record separator line (starting with "//") is
     * returned as it is but left unread, so the caller consumes it (or skipUntilSeparator does).
     * Returns null at the end of the stream.
     */
    public static String readField(String prefix, String sep, BufferedReader br, int maxLines) throws IOException {
        String field = null;
        int lines = 0;
        while (lines < maxLines) {
            br.mark(MARK_LIMIT);
            String line = br.readLine();
            if (line == null) break;
            boolean continued = line.startsWith(" ") || line.startsWith("\t");
            if (field == null) {
                if (line.startsWith("//")) {
                    br.reset();
                    return line;
                }
                lineCount++;
                // a continuation line here belongs to a skipped field
                if (continued || !line.startsWith(prefix)) continue;
                field = line;
            } else if (continued) {
                lineCount++;
                field += sep + line.trim();
            } else {
                br.reset();
                break;
            }
            lines++;
        }
        return field;
    }

    /** Reads through the next line that starts with "//" (the record separator "///"). */
    public static void skipUntilSeparator(BufferedReader br) throws IOException {
        String line;
        while ((line = br.readLine()) != null) {
            lineCount++;
            if (line.startsWith("//")) return;
        }
    }

    /**
     * Values of one column (0 = first) of a tab-separated text, one per line; lines with fewer
     * columns add nothing. A read error is printed and ends the reading.
     */
    public static HashSet<String> readFields(URL url, int column) {
        HashSet<String> values = new HashSet<String>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while ((line = br.readLine()) != null) {
                String[] columns = line.split("\t");
                if (column < columns.length && columns[column].trim().length() > 0)
                    values.add(columns[column].trim());
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return values;
    }
}
