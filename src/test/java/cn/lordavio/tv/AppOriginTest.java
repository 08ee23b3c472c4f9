package cn.lordavio.tv;

import static org.junit.Assert.assertFalse;

import android.content.pm.Signature;

import org.junit.Test;

public class AppOriginTest {
    // The original maintainer's digest is not known here, so every certificate is refused.
    @Test public void matchesRefusesAnyCertificate() {
        assertFalse(AppOrigin.matches(new Signature[] { new Signature(new byte[] { 48, 1, 2 }) }));
        assertFalse(AppOrigin.matches(new Signature[0]));
        assertFalse(AppOrigin.matches(null));
    }
}
