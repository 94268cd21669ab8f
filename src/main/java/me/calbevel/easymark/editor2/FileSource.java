package me.calbevel.easymark.editor2;

import java.io.File;

/**
 * Supplies the file to export. The name may be empty, in which case saveFile generates one.
 */
public interface FileSource {
    /* Get file*/
    File getFile();

    /* Get file name*/
    String getFileName();

}
