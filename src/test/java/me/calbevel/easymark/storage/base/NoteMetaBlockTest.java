/*
 * Checks NoteMetaBlock, which reads a ```meta fenced block of "KEY = value" lines at the start of
 * a note and writes it back with toString(). The tests cover an exact round trip of a Chronicle
 * block, which fields each type writes, and null for content whose block isn't at the start or
 * isn't closed.
 */
package me.calbevel.easymark.storage.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import me.calbevel.easymark.util.DateUtils;

import org.junit.Test;

public class NoteMetaBlockTest {

    private static final String CHRONICLE = "```meta\n"
            + "DATE = 2020-01-02 03:04:05\n"
            + "TYPE = Chronicle\n"
            + "WEATHER = Sunny\n"
            + "LOCATION NAME = Home\n"
            + "```";

    @Test
    public void parsesChronicleBlockAndWritesItBack() {
        // The markdown after the closing fence is ignored, and toString() gives back exactly the
        // fenced block, keys in the same order.
        NoteMetaBlock meta = NoteMetaBlock.parse(CHRONICLE + "\n# Diary\ntext");

        assertEquals("Chronicle", meta.getType());
        assertEquals(DateUtils.parseDate("2020-01-02 03:04:05").getTime(), meta.getDate());
        assertEquals("Sunny", meta.getWeather());
        assertEquals("Home", meta.getLocationName());
        assertEquals(CHRONICLE, meta.toString());
    }

    @Test
    public void onlyChronicleWritesDateAndDefaultWeather() {
        // A lowercase "chronicle" still counts as that type: DATE and a default WEATHER of Unknown
        // are written though the input had neither, and the type keeps its lowercase spelling.
        NoteMetaBlock chronicle = NoteMetaBlock.parse("```meta\nTYPE = chronicle\n```");
        chronicle.setDate(0);
        assertEquals("```meta\nDATE = " + DateUtils.formatDate(0) + "\nTYPE = chronicle\nWEATHER = Unknown\n```",
                chronicle.toString());

        // A Normal block from ofDate writes only its TYPE line; the date 1000 doesn't appear in
        // the output.
        NoteMetaBlock normal = NoteMetaBlock.ofDate(1000);
        assertEquals("```meta\nTYPE = Normal\n```", normal.toString());
    }

    @Test
    public void rejectsContentWithoutOpenAndCloseFence() {
        // A fence after other text, a fence that is never closed and empty content all give null.
        assertNull(NoteMetaBlock.parse("# title\n```meta\nTYPE = Chronicle\n```"));
        assertNull(NoteMetaBlock.parse("```meta\nTYPE = Chronicle"));
        assertNull(NoteMetaBlock.parse(""));
    }
}
