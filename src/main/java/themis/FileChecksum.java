/*
 * Reads a whole file into memory and returns its CRC32, with any read error logged and turned into
 * a value that no real checksum can take.
 */
package themis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

final class FileChecksum {
    private FileChecksum() {}

    /**
     * Returns the CRC32 of the file's bytes, or -1 when the file can't be read, so that a missing
     * staged file fails its entry's check like any other mismatch.
     */
    static long crc32(String path) {
        try {
            CRC32 crc32 = new CRC32();
            crc32.update(Files.readAllBytes(Paths.get(path)));
            return crc32.getValue();
        } catch (IOException e) {
            ThemisLog.error("can't read " + path + ": " + e);
            // CRC32.getValue() always lies between 0 and 2^32-1, so -1 can never equal the
            // checksum of a readable file.
            return -1;
        }
    }
}
