package util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension: shows folders and the files ending in "." + ext (case
 * ignored).
 */
public class CustomFileFilter extends FileFilter {

    private String ext;
    private String description;

    /** @param ext extension without the dot, e.g. "mol" */
    public CustomFileFilter(String ext, String description) {
        this.ext = ext;
        this.description = description;
    }

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
    }

    public String getDescription() {
        return description;
    }

    /** The extension this filter stands for, without the dot. */
    public String getOneExtension() {
        return ext;
    }
}
