/*
 * Unit tests for GpsAdvertiser.getDeviceId on raw 62-byte scan records built from BLE advertising
 * structures. The app's manufacturer structure is placed before, between or after standard flags
 * and name structures, and the tests check which id is found, its byte order, and that a wrong
 * header byte or a missing structure gives null.
 */
package ble.gps.scanner.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;

public class GpsAdvertiserTest {
    /**
     * Standard flags structure: length 2, type 0x01, one flags byte.
     */
    private static final byte[] FLAGS = {2, 0x01, 0x06};
    /**
     * Complete local name structure: length 16 covers type 0x09 and 15 characters.
     */
    private static final byte[] NAME = {16, 0x09, 'A', 'n', 'o', 't', 'h', 'e', 'r', ' ', 'p', 'h', 'o', 'n', 'e', '!', '!'};

    /** The app's structure as a phone receives it: length 26, type 0xFF, company FF FF, 23 bytes. */
    private static byte[] appStructure(byte header, short senderId) {
        // The header byte follows the 0x00 prefix byte; the accuracy is fixed at 5.
        return ByteBuffer.allocate(27).put(new byte[]{26, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, header})
                .putDouble(35.0).putDouble(139.0).putShort(senderId).putShort((short) 5).put((byte) 0xC5).array();
    }

    private static byte[] record(byte[]... structures) {
        // Zero-filled to 62 bytes after the given structures.
        ByteBuffer record = ByteBuffer.allocate(62);
        for (byte[] structure : structures) record.put(structure);
        return record.array();
    }

    @Test
    public void findsTheAppStructureAmongOthers() {
        // Id 0x1234 is written big-endian as 12 34 and read back as 0x3412, with the first byte as
        // the low byte.
        assertEquals(Short.valueOf((short) 0x3412), GpsAdvertiser.getDeviceId(record(FLAGS, NAME, appStructure((byte) 1, (short) 0x1234))));
        assertEquals(Short.valueOf((short) 0x3412), GpsAdvertiser.getDeviceId(record(appStructure((byte) 1, (short) 0x1234), NAME)));
        // A high first byte is read unsigned, so it does not borrow from the other byte.
        assertEquals(Short.valueOf((short) 0x1299), GpsAdvertiser.getDeviceId(record(FLAGS, appStructure((byte) 1, (short) 0x9912))));
    }

    @Test
    public void ignoresRecordsWithoutTheAppPrefix() {
        // Header byte 2 instead of 1 is not treated as the app's structure.
        assertNull(GpsAdvertiser.getDeviceId(record(FLAGS, appStructure((byte) 2, (short) 0x1234))));
        assertNull(GpsAdvertiser.getDeviceId(record(FLAGS, NAME)));
    }
}
