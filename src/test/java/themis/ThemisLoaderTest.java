/*
 * Exercises ThemisLoader.load, which picks a libthemis-*.so by Build.CPU_ABI, installs staged
 * updates listed in an update_*.inf file in the app's THEMIS directory, and otherwise falls back
 * to System.loadLibrary. update() writes both the packaged library, under a redirected
 * nativeLibraryDir, and the binary update file, whose name carries the packaged file's CRC32. Each
 * test therefore sets the ABI and its files before calling load(). Results are read from the
 * themis log tag, from the bytes and presence of the installed, .tmp and .bak files, from the
 * update file's length, and from /proc/self/maps, which shows what this JVM has actually mapped.
 */
package themis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test takes its own ABI: once a libthemis-*.so is mapped in this JVM, later loads of that
 * name return at the /proc/self/maps scan.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisLoaderTest {
    /**
     * A real shared library from the running JDK, so that System.load can map it. If it cannot be
     * read, read() throws and the class fails to initialise.
     */
    private static final byte[] LIB = read(new File(System.getProperty("java.home"), "lib/libjaas.so"));
    /**
     * Bytes that no loader can map, used where a load must fail or where only file contents are
     * compared.
     */
    private static final byte[] STAGED = "not a library".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The installed library, its .tmp and .bak companions and the update files are all written in
     * this directory.
     */
    private final File themisDir = context.getDir("THEMIS", 0);
    private File libDir;

    @Before
    public void setUp() throws Exception {
        // Clears the names ThemisLoader keeps in static fields, so each test starts as if no load
        // had run.
        ThemisLoader.moduleName = ThemisLoader.soFileName = "";
        libDir = new File(context.getCacheDir(), "lib");
        libDir.mkdirs();
        // Redirects the packaged library folder to a writable cache directory, where update() puts
        // each ABI's packaged file.
        context.getApplicationInfo().nativeLibraryDir = libDir.getPath();
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int crc(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // Truncating to int keeps the same four bytes the update file stores; for example,
        // 0xFFFFFFFF becomes -1.
        return (int) crc32.getValue();
    }

    private File write(String name, byte[] bytes) throws Exception {
        // Absolute names are used as given; all other names are resolved inside themisDir.
        return Files.write(Paths.get(name.startsWith("/") ? name : themisDir + "/" + name), bytes).toFile();
    }

    /** Packages a library for the ABI and writes its update file: entries of a checksum and a name. */
    private File update(String abi, String soFileName, boolean headerMatches, Object... entries) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        // The packaged bytes differ per ABI, so each ABI's update file gets a different name.
        byte[] packaged = ("packaged " + abi).getBytes(StandardCharsets.UTF_8);
        write(libDir + "/" + soFileName, packaged);
        // Layout: a 4-byte header CRC, then 260 bytes per entry (a 4-byte checksum and a
        // zero-padded name). One entry gives 264 bytes, two give 524. An odd trailing argument is
        // ignored.
        ByteBuffer buffer = ByteBuffer.allocate(4 + entries.length / 2 * 260).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < entries.length; i += 2) {
            buffer.position(4 + i / 2 * 260);
            buffer.putInt((int) entries[i]).put(((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
        }
        CRC32 header = new CRC32();
        // The header checksum covers every byte after itself, so an update with no entries hashes
        // zero bytes.
        header.update(buffer.array(), 4, buffer.capacity() - 4);
        // This absolute put leaves the position alone. Adding 1 makes the header wrong on purpose
        // when headerMatches is false.
        buffer.putInt(0, (int) header.getValue() + (headerMatches ? 0 : 1));
        // For example, a packaged CRC of 0x1a2b gives update_00001a2b.inf, with eight lowercase
        // hex digits.
        return write(String.format("update_%08x.inf", crc(packaged)), buffer.array());
    }

    private static boolean logged(String message) {
        // A message must match exactly; a log line that only contains it does not count.
        return ShadowLog.getLogsForTag("themis").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** load() falls back to System.loadLibrary, and the packaged library is not there to load. */
    private void loadFromPackage() {
        try {
            // The packaged file holds plain text, so System.loadLibrary must throw
            // UnsatisfiedLinkError.
            ThemisLoader.load(context);
            fail("the packaged library is not there to load");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(logged("load from package"));
        }
    }

    private static boolean mapped(File file) throws Exception {
        // A path in this process's memory map means the library really was loaded into this JVM.
        return new String(read(new File("/proc/self/maps"))).contains(file.getPath());
    }

    @Test
    public void loadInstallsStagedUpdate() throws Exception {
        File installed = write("libthemis-x64.so", STAGED);
        // an update file with no entry loads the installed file, which is no library: the
        // packaged one is loaded instead
        update("x86_64", "libthemis-x64.so", true);
        loadFromPackage();

        // The staged library is a real one, and its checksum goes into the entry below.
        write("libthemis-x64.so.tmp", LIB);
        File updateFile = update("x86_64", "libthemis-x64.so", true, crc(LIB), "libthemis-x64.so");

        ThemisLoader.load(context);

        // A successful install is expected to move the staged bytes into place, keep the old file
        // as .bak, delete .tmp and empty the update file so it is not applied again.
        assertTrue(logged("load from update success"));
        assertTrue(mapped(installed));
        assertArrayEquals(LIB, read(installed));
        assertArrayEquals(STAGED, read(new File(installed + ".bak")));
        assertFalse(new File(installed + ".tmp").exists());
        assertEquals(0, updateFile.length());
    }

    @Test
    public void badChecksumsInstallNothing() throws Exception {
        // Here the installed file is a loadable library and the staged one is not.
        File installed = write("libthemis-v8.so", LIB);
        write("libthemis-v8.so.tmp", STAGED);
        // A header that does not match rejects the whole update file, so even the installed
        // library is not loaded.
        update("arm64-v8a", "libthemis-v8.so", false, crc(STAGED), "libthemis-v8.so");
        loadFromPackage();
        assertFalse(mapped(installed));

        // the header matches, the staged file doesn't: the library installed earlier is loaded,
        // with the directories of the call before
        File updateFile = update("arm64-v8a", "libthemis-v8.so", true, crc(STAGED) + 1, "libthemis-v8.so");
        assertTrue(ThemisLoader.loadUpdate(null));
        assertTrue(mapped(installed));
        // A failed entry check leaves the .tmp in place, makes no backup and keeps all 264 bytes
        // of the update file.
        assertArrayEquals(STAGED, read(new File(installed + ".tmp")));
        assertFalse(new File(installed + ".bak").exists());
        assertEquals(264, updateFile.length());
    }

    @Test
    public void failedInstallRollsBack() throws Exception {
        File installed = write("libthemis-x86.so", LIB);
        write("libthemis-x86.so.tmp", STAGED);
        // Both entries name the same file with the staged checksum.
        File updateFile = update("x86", "libthemis-x86.so", true,
            crc(STAGED), "libthemis-x86.so", crc(STAGED), "libthemis-x86.so");

        ThemisLoader.load(context);

        assertTrue(logged("load from update success"));
        // The library installed before is expected back in place with no backup left, the 524-byte
        // update file untouched, and the load still succeeding.
        assertArrayEquals(LIB, read(installed));
        assertFalse(new File(installed + ".bak").exists());
        assertEquals(4 + 2 * 260, updateFile.length());
    }

    @Test
    public void mappedLibraryIsLoadedAgain() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        // The file lies outside themisDir. The test expects load() to treat it as loaded only
        // because a libthemis-v7.so is already mapped.
        File mapped = write(context.getCacheDir() + "/libthemis-v7.so", LIB);
        System.load(mapped.getPath());

        ThemisLoader.load(context);

        assertTrue(logged("themis is loaded"));
        assertTrue(logged("load from update success"));
    }

    @Test
    public void unknownAbiLoadsNothing() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        ThemisLoader.load(context);
        // An ABI without a themis name ends load() before the package fallback, so no
        // UnsatisfiedLinkError is thrown.
        assertTrue(logged("not find themis name"));
        assertFalse(logged("load from package"));
    }
}
