package cn.lordavio.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/** Tells whether this install, or an update candidate, is signed by the original maintainer. */
final class AppOrigin {
    private static final int UNREADABLE = 0;
    private static final int ORIGINAL = 1;
    private static final int OTHER_SIGNER = 2;

    /**
     * SHA-256 digests (64 lowercase hex) of the original maintainer's signing certificate. That
     * digest is not in these files and is not known here, so the set is empty: no certificate
     * matches, every build made from these sources shows the origin notice, and updates refuse
     * to install.
     */
    private static final Set<String> ORIGINAL_CERTIFICATES = Collections.emptySet();

    private AppOrigin() { }

    /** 1 for the original build; UNREADABLE when the signatures can't be read or are absent. */
    static int verify(Context context) {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pkg.signatures == null || pkg.signatures.length == 0) return UNREADABLE;
            return matches(pkg.signatures) ? ORIGINAL : OTHER_SIGNER;
        } catch (Exception e) {
            return UNREADABLE;
        }
    }

    /** Callers add their own punctuation, so no sentence ends in a full stop. */
    static String status(int state) {
        if (state == ORIGINAL) return "已核验：当前安装包由原维护者签名";
        if (state == OTHER_SIGNER) return "当前安装包的签名与原版不同，可能是第三方重新打包的版本";
        return "无法读取当前安装包的签名，无法确认安装来源";
    }

    /** Every signer must be one of the original certificates; none or no signers never match. */
    static boolean matches(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) return false;
        try {
            for (Signature signature : signatures) {
                if (signature == null) return false;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                StringBuilder hex = new StringBuilder();
                for (byte part : digest.digest(signature.toByteArray()))
                    hex.append(String.format(Locale.ROOT, "%02x", part & 255));
                if (!ORIGINAL_CERTIFICATES.contains(hex.toString())) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
