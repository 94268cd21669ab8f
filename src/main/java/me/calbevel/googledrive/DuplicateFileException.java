/*
 * Signals that a name matched more than one Drive entry in one folder; as an IOException it passes
 * through the helper and path methods' throws clauses, naming the file when given.
 */
package me.calbevel.googledrive;

import java.io.IOException;

public class DuplicateFileException extends IOException {

    public DuplicateFileException(String filename) {
        super("There is a file or folder with the same name.\n"
                + "Please make sure that the same name does not exist before you try again\n"
                + "name:" + filename);
    }

    public DuplicateFileException() {
        super("There is a file or folder with the same name.\n"
                + "Please make sure that the same name does not exist before you try again\n");
    }
}
