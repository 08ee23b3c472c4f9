package cn.lordavio.tv;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each release APK is built for one ABI, and its versionName ends in "-standalone-" plus that
 * ABI's short suffix, e.g. "1.0-standalone-arm64" for arm64-v8a.
 */
final class NativeAbi {
    // Parallel lists: ABIS[i] is named SUFFIXES[i] in versionNames and asset names.
    private static final String[] ABIS = { "arm64-v8a", "armeabi-v7a", "x86_64", "x86" };
    private static final String[] SUFFIXES = { "arm64", "armv7", "x86_64", "x86" };

    private NativeAbi() { }

    /**
     * The ABI named by the "-standalone-<suffix>" tail of versionName, if the device lists it.
     * Null (updates off) for any other name, an unknown suffix or an unsupported ABI.
     */
    static String installed(String versionName, String[] supportedAbis) {
        if (versionName == null || supportedAbis == null) return null;
        int at = versionName.indexOf("-standalone-");
        if (at < 0) return null;
        String tail = versionName.substring(at + "-standalone-".length());
        for (int index = 0; index < SUFFIXES.length; index++) {
            if (!SUFFIXES[index].equals(tail)) continue;
            for (String supported : supportedAbis)
                if (ABIS[index].equals(supported)) return ABIS[index];
            return null;
        }
        return null;
    }

    static String suffix(String abi) throws IOException {
        for (int index = 0; index < ABIS.length; index++)
            if (ABIS[index].equals(abi)) return SUFFIXES[index];
        throw new IOException("不支持的系统架构");
    }

    /**
     * Every entry under lib/ must sit in lib/<abi>/. A library for any other ABI means the
     * package was not built for this one, so the whole APK is refused.
     */
    static void verifyLibraries(ZipFile apk, String abi) throws IOException {
        String own = "lib/" + abi + "/";
        for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().getName();
            if (name.startsWith("lib/") && !name.startsWith(own))
                throw new IOException("更新安装包架构不匹配");
        }
    }
}
