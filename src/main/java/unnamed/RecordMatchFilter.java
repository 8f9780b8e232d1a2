package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Matches the string records of RecordStoreDemo's store: those tagged 'S' in byte 0 (integer
 * records are tagged 'I').
 */
public class RecordMatchFilter implements RecordFilter {

    public boolean matches(byte[] candidate) {
        // The length is checked first, so an empty record is skipped instead of throwing.
        return candidate.length > 0 && candidate[0] == (byte) 'S';
    }
}
