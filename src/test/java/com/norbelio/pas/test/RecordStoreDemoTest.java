/*
 * Runs RecordStoreDemo once under the emulator and checks it from two sides: the lines it prints
 * as it writes and deletes records, and its "constants" store read back directly through
 * RecordMatchFilter. Both tests share the one launch made before the class.
 */
package com.norbelio.pas.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.output;
import static unnamed.Emulator.waitFor;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;
import unnamed.RecordMatchFilter;

public class RecordStoreDemoTest {

    @BeforeClass
    public static void runDemo() {
        Emulator.start("com.norbelio.pas.test.RecordStoreDemo");
        // The first "Next Record ID" line shows the demo has begun printing before either test
        // reads its output.
        waitFor("Next Record ID = 1\n");
    }

    @Test
    public void printsTheRecordsWrittenTheIdDeletedAndTheIdsLeft() {
        for (int i = 0; i < 10; i++) {
            waitFor("writing I " + i + "\n");
        }
        waitFor("writing S foo");
        waitFor("writing S bar");
        waitFor("deleting ID #12\n");
        waitFor("writing S baz");
        for (int id = 1; id <= 13; id++) {
            // The ten integer records take IDs 1 to 10, then foo 11, bar 12 and baz 13. ID 12 is
            // the deleted one, so its line must be missing and every other ID's line present.
            assertEquals("record " + id, id != 12, output().indexOf("Next Record ID = " + id + "\n") >= 0);
        }
    }

    @Test
    public void matchFilterKeepsOnlyTheStringRecords() throws Exception {
        // Passing false opens the existing store and creates none.
        RecordStore store = RecordStore.openRecordStore("constants", false);
        RecordEnumeration e = store.enumerateRecords(new RecordMatchFilter(), null, false);
        Set names = new HashSet();
        while (e.hasNextElement()) {
            byte[] record = e.nextRecord();
            assertEquals('S', record[0]);
            // Bytes 1 to 3 after the 'S' tag hold the three-letter name. Only foo and baz should
            // remain because bar was deleted.
            names.add(new String(record, 1, 3));
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("foo") && names.contains("baz"));
        store.closeRecordStore();
    }
}
