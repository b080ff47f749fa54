/*
 * Loads the native themis library for the device ABI, preferring an already-mapped copy or an
 * updated copy in the app's private THEMIS directory over the one packaged with the APK. load
 * writes the module and file names into shared static fields, then calls loadUpdate, which reads
 * them. loadUpdate first looks in /proc/self/maps for a mapped file with that name. Otherwise it
 * reads an update manifest named by the CRC32 of the packaged library, verifies it, swaps staged
 * .tmp files into place with .bak backups and rollback, and loads the result. A false return makes
 * load fall back to System.loadLibrary.
 */
package themis;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public final class ThemisLoader {
    /**
     * Entries start at offset 4, after the manifest's own checksum, so entry i begins at 4 + i *
     * 260.
     */
    public static int entrySize = 0x104; // bytes per entry: 4-byte checksum followed by a 256-byte name

    /**
     * Set by load from the CPU ABI and read by loadUpdate; an unknown ABI leaves them unchanged.
     */
    public static String moduleName = "";
    public static String soFileName = "";
    /**
     * Stored by loadUpdate; a call with a null context uses whatever an earlier call left here.
     */
    public static String themisDir = "", nativeLibDir = "";

    public static boolean loadUpdate(Context context) {
        boolean result = false;
        boolean alreadyLoaded = false;
        if (context != null) {
            nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
            if (TextUtils.isEmpty(nativeLibDir)) {
                ThemisLog.error("mNativeLibDir is Empty");
                return false;
            }
            File themisDirPath = context.getDir("THEMIS", Context.MODE_PRIVATE);
            if (!themisDirPath.exists()) {
                ThemisLog.info("not find themis dir");
                return false;
            }
            themisDir = themisDirPath.getAbsolutePath();
        }

        if (!TextUtils.isEmpty(soFileName)) {
            File maps = new File("/proc/self/maps");
            if (maps.exists()) {
                try {
                    InputStream is = new FileInputStream(maps);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    while (true) {
                        String line = br.readLine();
                        if (null == line) {
                            is.close();
                            break;
                        }

                        line = line.trim();
                        if (!TextUtils.isEmpty(line) && line.endsWith(soFileName)) {
                            // A maps line ends with the mapped file's path, so cutting from the
                            // first '/' keeps just the path, e.g. "7f00-7f10 r-xp 0 fd:01 42
                            // /data/app/x/libthemis-v8.so" becomes "/data/app/x/libthemis-v8.so".
                            line = line.substring(line.indexOf('/'));
                            is.close();
                            System.load(line);
                            alreadyLoaded = true;
                            break;
                        }
                    }
                } catch (Exception exception) {
                    ThemisLog.error(exception.getMessage());
                }
            } else {
                ThemisLog.info("proc maps File doesn't not exist.");
            }
        }

        if (alreadyLoaded) {
            ThemisLog.info("themis is loaded");
            return true;
        }

        // If no call has supplied a context, these are still empty, no update can be found, and
        // load falls back to the packaged library.
        if (TextUtils.isEmpty(nativeLibDir) || TextUtils.isEmpty(themisDir)) {
            return false;
        }

        try {
            String apkLibSo = nativeLibDir + "/" + soFileName;
            ThemisLog.info("package lib themis path=" + apkLibSo);
            long version = FileChecksum.crc32(apkLibSo);
            // The manifest name is keyed to the packaged library's checksum, e.g. a CRC32 of
            // 0x1a2b3c4d gives "update_1a2b3c4d.inf", so a manifest written against a packaged
            // library with other contents is not found.
            String strUpdatePath = String.format("%s/update_%08x.inf", themisDir, version);
            ThemisLog.info("strUpdatePath = " + strUpdatePath);

            File updateFile = new File(strUpdatePath);
            if (!updateFile.exists()) {
                ThemisLog.info("file " + strUpdatePath + " not exists");
            } else {
                RandomAccessFile file = new RandomAccessFile(updateFile, "rw");
                FileChannel channel = file.getChannel();
                // Exclusive lock held until file.close(); it needs the "rw" mode and blocks while
                // another process holds it.
                channel.lock();

                int size = (int) channel.size();
                // Requires the 4-byte header plus one full entry, 264 bytes; a shorter manifest
                // skips the install but still reaches the load of an existing update below.
                if (size >= 4 + entrySize) {
                    MappedByteBuffer mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
                    mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The stored checksum covers every byte after it; both sides are compared as
                    // ints, which is why the long CRC value is cast.
                    int s = mappedByteBuffer.getInt();
                    int length = size - 4;
                    byte[] bufMap = new byte[length];
                    mappedByteBuffer.position(4);
                    mappedByteBuffer.get(bufMap, 0, length);
                    CRC32 crc32 = new CRC32();
                    crc32.update(bufMap);
                    int m = (int) crc32.getValue();
                    if (m != s) {
                        ThemisLog.error(String.format("checksum failed, s = %08x, m = %08x", s, m));
                        file.close();
                        return false;
                    }

                    byte[] buffer = new byte[256];
                    // Trailing bytes short of a full entry are ignored, e.g. size 534 gives length
                    // 530 and two entries.
                    int entryCount = length / entrySize;
                    int i;
                    // Verify pass: every staged "<name>.tmp" must match its stored checksum before
                    // any file moves; a break leaves i below entryCount and skips the install.
                    for (i = 0; i < entryCount; i++) {
                        int pos = i * entrySize + 4;
                        mappedByteBuffer.position(pos + 4);
                        mappedByteBuffer.get(buffer, 0, buffer.length);
                        // trim also strips the NUL padding of the 256-byte name field, since it
                        // removes every char at or below a space.
                        String name = new String(buffer).trim();
                        String cmpPath = themisDir + "/" + name + ".tmp";
                        int calcSum = (int) FileChecksum.crc32(cmpPath);
                        mappedByteBuffer.position(pos);
                        int ms = mappedByteBuffer.getInt();
                        if (calcSum != ms) {
                            ThemisLog.error(String.format("inf themis checksum failed src_file=%08x, new_file=%08x", ms, calcSum));
                            break;
                        }
                    }

                    // Backup pass: each existing file is renamed to "<name>.bak", and missing ones
                    // need no backup; a failed rename stops before any staged file moves.
                    if (i == entryCount) {
                        int j;
                        for (j = 0; j < entryCount; j++) {
                            mappedByteBuffer.position(j * entrySize + 4 + 4);
                            mappedByteBuffer.get(buffer, 0, buffer.length);
                            String name = new String(buffer).trim();
                            String src = themisDir + "/" + name;
                            String bak = themisDir + "/" + name + ".bak";

                            File srcFile = new File(src);
                            File bakFile = new File(bak);
                            // move the current file to its backup
                            if (srcFile.exists() && !srcFile.renameTo(bakFile)) {
                                ThemisLog.error(String.format("rename: %s failed", src));
                                break;
                            }
                        }
                        if (j == entryCount) {
                            // Install pass: staged files replace the originals and are made
                            // owner-executable; a failed setExecutable is only logged, but a
                            // failed rename stops the pass.
                            for (j = 0; j < entryCount; j++) {
                                mappedByteBuffer.position(j * entrySize + 4 + 4);
                                mappedByteBuffer.get(buffer, 0, buffer.length);
                                String name = new String(buffer).trim();
                                String tmp = themisDir + "/" + name + ".tmp";
                                String src = themisDir + "/" + name;

                                File tmpFile = new File(tmp);
                                File srcFile = new File(src);

                                if (!tmpFile.renameTo(srcFile)) {
                                    ThemisLog.error(String.format("rename: %s failed", tmp));
                                    break;
                                }
                                ThemisLog.info(String.format("start setExecutable file %s ", src));
                                if (!srcFile.setExecutable(true, true)) {
                                    ThemisLog.error(String.format("setExecutable file %s failed", src));
                                }
                            }
                            if (j == entryCount) {
                                // Emptying the manifest marks the update done; on the next start
                                // its size is below the minimum, so the install is not repeated.
                                file.seek(0);
                                file.setLength(0);
                            } else {
                                // Rollback: every ".bak" is renamed back over its name to restore
                                // the previous set; failures are logged and the remaining renames
                                // still run.
                                for (int k = 0; k < entryCount; k++) {
                                    mappedByteBuffer.position(k * entrySize + 4 + 4);
                                    mappedByteBuffer.get(buffer, 0, buffer.length);
                                    String name = new String(buffer).trim();
                                    String src = themisDir + "/" + name;
                                    String bak = themisDir + "/" + name + ".bak";

                                    File srcFile = new File(src);
                                    File bakFile = new File(bak);

                                    if (!bakFile.renameTo(srcFile)) {
                                        ThemisLog.error(String.format("renameTo file %s failed", src));
                                    }
                                }
                            }
                        }
                    }
                }
                // Closing the file releases the lock.
                file.close();
                // Reached whenever the manifest exists, so a previously installed library is
                // loaded even when nothing new was installed this time.
                String updateFileName = themisDir + "/" + soFileName;
                if ((new File(updateFileName)).exists()) {
                    System.load(updateFileName);
                    result = true;
                }
            }
        } catch (Exception | UnsatisfiedLinkError exception) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is caught by name; a
            // library that fails to link then yields false and the packaged copy is used.
            ThemisLog.error(exception.getMessage());
        }
        return result;
    }

    public static void load(Context context) {
        // An ABI not listed here leaves both names as they were, so on a first call the check
        // below returns without loading anything.
        switch (Build.CPU_ABI) {
            case "armeabi-v7a":
                moduleName = "themis-v7";
                soFileName = "libthemis-v7.so";
                break;
            case "arm64-v8a":
                moduleName = "themis-v8";
                soFileName = "libthemis-v8.so";
                break;
            case "x86":
                moduleName = "themis-x86";
                soFileName = "libthemis-x86.so";
                break;
            case "x86_64":
                moduleName = "themis-x64";
                soFileName = "libthemis-x64.so";
                break;
        }

        if (TextUtils.isEmpty(soFileName) || TextUtils.isEmpty(moduleName)) {
            ThemisLog.error("not find themis name");
            return;
        }

        // loadLibrary takes the module name without the "lib" prefix or ".so" suffix and searches
        // the app's native library directory.
        if (!loadUpdate(context)) {
            ThemisLog.info("load from package");
            System.loadLibrary(moduleName);
        } else {
            ThemisLog.info("load from update success");
        }
    }
}
