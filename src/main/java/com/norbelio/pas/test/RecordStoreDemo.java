package com.norbelio.pas.test;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.RecordMatchFilter;

/**
 * Demo MIDlet that creates the "constants" record store, adds integer and string records, deletes
 * one, then enumerates what remains, unfiltered and then filtered.
 */
public class RecordStoreDemo extends MIDlet {

    public final void startApp() throws MIDletStateChangeException {
        exerciseRecordStore();
    }

    public final void pauseApp() {
	}

    public final void destroyApp(boolean unconditional) {
	}

	/**
	 * Every RMS failure is printed and the sequence goes on. If the store could not be opened,
	 * database stays null and the first addRecord throws NullPointerException.
	 */
	public final void exerciseRecordStore() {

        RecordStore database = null;
        int id = 0;

        // The first time you call openRecordStore,
        // pass in 'true' to create the database.
        try {
            System.out.println("creating data base");
            // Passing true creates the store when it is absent; on later runs the same store is
            // opened and the new records are added after the old ones.
            database = RecordStore.openRecordStore("constants", true);
        } catch (RecordStoreException e) {
            System.err.println(e.toString());
        }

        // Allocate a buffer that will hold each record we add
        byte buffer[] = new byte[64];

        // Add a few integer records to the database
        for (int i = 0; i < 10; i++) {
            // Each integer record is 64 bytes: the tag 'I', four big-endian value bytes at offsets
            // 1..4, and zero padding.
            System.out.println("writing I " + String.valueOf(i));
            buffer[0] = (byte) 'I';
            writeIntBytes(i, buffer, 1);
            id = 0;
            try {
                id = database.addRecord(buffer, 0, buffer.length);
            } catch (RecordStoreException e) {
                System.err.println(e.toString());
                try {
                    // A failed add leaves id at 0, so this deletes record 0, and that delete lands
                    // in the inner catch; the records written before it are kept.
                    database.deleteRecord(id);
                } catch (Exception e2) {
                    System.err.println(e2.toString());
                }
            }
        }

        // Add a couple of String records to the database
        writeStringRecord("foo", database);
        // Only the "bar" id is kept, so "bar" is the record deleted below.
        id = writeStringRecord("bar", database);

        // Now call deleteRecord and pass in the ID of the
        // record to be deleted.
        try {
            System.out.println("deleting ID #" + String.valueOf(id));
            database.deleteRecord(id);
        } catch (RecordStoreException e) {
            System.err.println(e.toString());
        }

        // Add a new string
        writeStringRecord("baz", database);

        // Let's try enumerating the records
        RecordEnumeration enumeration = null;
        try {
            // With no filter, no comparator and no live updates, the enumeration is a snapshot in
            // undefined order.
            enumeration = database.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            System.err.println(e.toString());

        }

        // enumeration is null if enumerateRecords failed, and this call then throws
        // NullPointerException.
        while (enumeration.hasNextElement()) {
            try {
                System.out.println("Next Record ID = " + enumeration.nextRecordId());
            } catch (InvalidRecordIDException e) {
                System.err.println(e.toString());
            }
        }

        // Release the enumeration's resources
        enumeration.destroy();

        // Now, let's test the filter feature with a
        // custom RecordFilter
        RecordMatchFilter filter = new RecordMatchFilter();

        // Enumerate the records that pass the filter
        try {
            enumeration = database.enumerateRecords(filter, null, false);
        } catch (RecordStoreNotOpenException e) {
            System.err.println(e.toString());
        }

        // The filtered enumeration is walked backwards with previousRecordId, so the order is
        // undefined here too.
        while(enumeration.hasPreviousElement()) {
            try {
                System.out.println("Previous Record ID = " + enumeration.previousRecordId());
            } catch (InvalidRecordIDException e1) {
                System.err.println(e1.toString());
            }
        }

        // Destroy the enumerator again
        enumeration.destroy();

        // Close the database
        try {
            database.closeRecordStore();
        } catch (RecordStoreException e) {
            System.err.println(e.toString());
        }
    }

    // Convenience method for writing a string to the database
    private int writeStringRecord( String str, RecordStore rs) {
        // The buffer is fixed at 64 bytes: the tag 'S', then the string bytes with no length
        // prefix, then zero padding.
        byte buffer[] = new byte[64];
        int id=0;

        buffer[0] = (byte)'S';
        copyStringBytes( str, buffer, 1);
        try {
            System.out.println("writing S "+str);
            id = rs.addRecord(buffer, 0, buffer.length);
        } catch (RecordStoreException e) {
            System.err.println(e.toString());
            try {
                // A failed add leaves id at 0, so this deletes record 0, and that delete lands in
                // the inner catch.
                rs.deleteRecord(id);
            } catch (Exception e2) {
                System.err.println(e2.toString());
            }
        }
        // Returns 0 when the add failed.
        return id;
    }

    // writes an integer into a byte buffer as four bytes
    public static final int writeIntBytes(int value, byte b[], int start) {
        int index = start;
        int mask = 0xff;

        b[index++] = (byte) ( (value >> 24) & mask);
        b[index++] = (byte) ( (value >> 16) & mask);
        b[index++] = (byte) ( (value >> 8) & mask);
        b[index] = (byte) (value & mask);
        return 4;
    } // writeIntBytes

    // copies a string into a byte array and returns the length
    // of the string copied
    public static final int copyStringBytes( String str, byte b[], int start) {
        int index = start;
        // Uses the platform default encoding. The loop counts chars, not bytes, so multibyte text
        // is cut short. A string longer than the space left in b throws
        // ArrayIndexOutOfBoundsException.
        byte strBytes[] = str.getBytes();
        int i = 0;
        int len = str.length();
        while (i < len) {
            b[index++] = strBytes[i];
            i++;
        }
        return len;
    } // copyStringBytes
}
