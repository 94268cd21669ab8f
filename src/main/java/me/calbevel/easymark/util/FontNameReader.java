/*
 * Extracts the strings in a TrueType font's "name" table into a map keyed by name id, and picks a
 * display name from that map. load clears the map, opens the file and calls parse. parse checks
 * the version, scans the table directory for the "name" entry, then reads each name record's
 * string at its offset and decodes it as UTF-16. getFontName prefers the full name (id 4), then
 * the family (id 1), and otherwise returns a fixed placeholder.
 */
package me.calbevel.easymark.util;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class FontNameReader {

    @SuppressLint("UseSparseArrays")
    private Map<Integer, String> nameMap = new HashMap<>();

    public String getFontName() {
        if (nameMap.containsKey(NAME_FULL_NAME)) {
            return nameMap.get(NAME_FULL_NAME);
        } else if (nameMap.containsKey(NAME_FONT_FAMILY)) {
            return nameMap.get(NAME_FONT_FAMILY);
        }
        // Reached when the last load found neither id, for example a font that is not version 1.0
        // or has no "name" table.
        return "Unknow Name";
    }

    public void load(String filepath) throws IOException {
        // The map is cleared first, so a load that returns early or throws leaves no names from a
        // previous file.
        nameMap.clear();
        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(filepath, "r");
            parse(rf);
        } finally {
            if (rf != null) {
                try {
                    // Close errors are ignored, so they cannot replace an exception thrown by
                    // parse.
                    rf.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void parse(RandomAccessFile rf) throws IOException {
        // Values are big-endian and signed; a field at or above 0x8000 reads as negative. A name
        // record's length and offset are read unsigned.
        int majorVersion = rf.readShort();
        int minorVersion = rf.readShort();
        int numTables = rf.readShort();

        // ignore non truetype fonts
        if (majorVersion != 1 || minorVersion != 0) {
            return;
        }
        // jump to skip searchRange,entrySelector,rangeShift(2 bytes each);
        rf.seek(12);
        byte[] nameBuf = new byte[4];
        TableDirectoryEntry tde = new TableDirectoryEntry();
        boolean nameFound = false;
        // Each directory entry is 16 bytes: a 4-byte tag, then checksum, offset and length. The
        // loop stops on "name" in any letter case, leaving tde holding that entry; a numTables of
        // zero or less skips the scan.
        for (int i = 0; i < numTables; i++) {
            rf.read(nameBuf);
            tde.tag = new String(nameBuf);
            tde.checksum = rf.readInt();
            tde.offset = rf.readInt();
            tde.length = rf.readInt();
            if ("name".equalsIgnoreCase(tde.tag)) {
                nameFound = true;
                break;
            }
            if (tde.tag == null || tde.tag.length() == 0) {
                break;
            }
        }

        if (!nameFound) {
            return;
        }

        // jump to start of the name table
        rf.seek(tde.offset);
        NameTableHeader nth = new NameTableHeader();
        nth.format = rf.readShort();
        nth.count = rf.readShort();
        nth.stringOffset = rf.readShort();
        // go through each record in the name table
        NameRecord nr = new NameRecord();
        // The header is 6 bytes and each record is 12; the strings live in a separate area that
        // starts stringOffset bytes into the table.
        for (int i = 0; i < nth.count; i++) {
            nr.platformId = rf.readShort();
            nr.encodingId = rf.readShort();
            nr.languageId = rf.readShort();
            nr.nameId = rf.readShort();
            nr.length = rf.readUnsignedShort();
            nr.offset = rf.readUnsignedShort();
            long lastPointer = rf.getFilePointer();
            long nameTableOffset = tde.offset;
            // tde.offset counts from the start of the file, so table offset 1000, stringOffset 78
            // and record offset 20 give the absolute address 1098.
            long nameOffset = nameTableOffset + nr.offset + nth.stringOffset;
            byte[] value = new byte[nr.length];
            rf.seek(nameOffset);
            rf.read(value);
            // Every record is decoded this way whatever its platformId and encodingId; Java's
            // UTF-16 decoder reads big-endian when there is no byte-order mark.
            String n = new String(value, Charset.forName("utf-16"));
            // A later record with the same nameId replaces an earlier one, so the stored string
            // comes from the last record for that id.
            nameMap.put(nr.nameId, n);
            // Seeks back to the byte after this record so the next iteration reads the next
            // record.
            rf.seek(lastPointer);
        }
    }

    /**
     * Only tag and offset are used after the scan; the other fields are read to move the file
     * pointer past them.
     */
    private static class TableDirectoryEntry {
        String tag;
        int checksum;
        int offset;
        int length;
    }

    private static class NameTableHeader {
        int format;
        int count;
        int stringOffset;
    }

    /**
     * Only nameId, length and offset affect the map; the other fields are read to move the file
     * pointer past them.
     */
    private static class NameRecord {
        int platformId;
        int encodingId;
        int languageId;
        int nameId;
        int length;
        int offset;
    }

    @Override
    public String toString() {
        return nameMap.toString();
    }

    /**
     * These name ids are the keys into nameMap; getFontName reads NAME_FULL_NAME first and then
     * NAME_FONT_FAMILY.
     */
    public static int NAME_COPYRIGHT = 0;

    public static int NAME_FONT_FAMILY = 1;

    public static int NAME_FONT_SUBFAMILY = 2;

    public static int NAME_UNIQUE_ID = 3;

    public static int NAME_FULL_NAME = 4;

    public static int NAME_VERSION = 5;

    public static int NAME_POSTSCRIPT = 6;

    public static int NAME_TRADEMARK = 7;

    public static int NAME_MANUFACTURER = 8;

    public static int NAME_DESIGNER = 9;

    public static int NAME_DESCRIPTION = 10;

    public static int NAME_VENDOR_URL = 11;

    public static int NAME_DESIGNER_URL = 12;

    public static int NAME_LICENSE = 13;

    public static int NAME_LICENSE_URL = 14;
}
