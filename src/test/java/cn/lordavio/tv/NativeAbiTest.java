/*
 * Checks NativeAbi's two checks. installed maps a version name ending in "-arm64" to "arm64-v8a"
 * only when the device's ABI list includes it, and gives null without the suffix or without
 * support. verifyLibraries accepts an archive whose native library sits under the given ABI and
 * throws IOException when a library for another ABI is also present.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeAbiTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a throwaway zip in the temporary folder with one single-byte entry per given name.
     */
    private File apk(String... entries) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(1);
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test public void installedReadsTheManifestSuffixWhenSupported() {
        assertEquals("arm64-v8a", NativeAbi.installed("1.0-standalone-arm64",
                new String[] { "arm64-v8a", "armeabi-v7a" }));
        assertNull(NativeAbi.installed("1.0-standalone-arm64", new String[] { "armeabi-v7a" }));
        assertNull(NativeAbi.installed("1.0", new String[] { "arm64-v8a" }));
    }

    @Test public void verifyLibrariesRefusesAForeignAbi() throws Exception {
        try (ZipFile own = new ZipFile(apk("classes.dex", "lib/arm64-v8a/libplayer.so"))) {
            NativeAbi.verifyLibraries(own, "arm64-v8a");
        }
        // The x86_64 copy beside the arm64 one must make verifyLibraries throw, so fail() is
        // reached only if it returns.
        try (ZipFile mixed = new ZipFile(apk("lib/arm64-v8a/libplayer.so", "lib/x86_64/libplayer.so"))) {
            NativeAbi.verifyLibraries(mixed, "arm64-v8a");
            fail();
        } catch (IOException expected) { }
    }
}
