/*
 * Static wrappers that pass each path straight to commons-io FilenameUtils and return its result
 * unchanged, so separator handling and null results follow that library.
 */
package me.calbevel.common.util;

import org.apache.commons.io.FilenameUtils;

/**
 * File path helpers; the work is done by commons-io's FilenameUtils.
 */
public class FilePathUtils {

    public static String getName(String path) {
        return FilenameUtils.getName(path);
    }

    public static String getFullPath(String path) {
        return FilenameUtils.getFullPath(path);
    }

    public static String getFullPathNoEndSeparator(String path) {
        return FilenameUtils.getFullPathNoEndSeparator(path);
    }

    public static String concat(String basePath, String fullFilenameToAdd) {
        return FilenameUtils.concat(basePath, fullFilenameToAdd);
    }

    public static String normalize(String path) {
        return FilenameUtils.normalize(path);
    }

    /**
     * Both paths are normalized before comparing, so "a/b/../c" equals "a/c".
     */
    public static boolean equalsNormalized(String path1, String path2) {
        return FilenameUtils.equalsNormalized(path1, path2);
    }
}
