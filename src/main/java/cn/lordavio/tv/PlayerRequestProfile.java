package cn.lordavio.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

final class PlayerRequestProfile {
    static final String BATCH_PATH =
            "/novel/player/multi_video_model/player/v1";
    private final String identity;

    PlayerRequestProfile(Context context) throws IOException {
        SharedPreferences prefs =
                context.getSharedPreferences("public-player", Context.MODE_PRIVATE);
        // Class lock so two instances cannot each generate and store a different identity.
        synchronized (PlayerRequestProfile.class) {
            String device = prefs.getString("device_id", null);
            String installation = prefs.getString("iid", null);
            // Generates only when both values are missing; a half-stored pair is rejected below
            // instead of being replaced.
            if (device == null && installation == null) {
                SecureRandom random = new SecureRandom();
                device = id(random);
                installation = id(random);
                // commit() reports a failed write, so an identity that was not persisted is never
                // used.
                if (!prefs.edit().putString("device_id", device)
                        .putString("iid", installation).commit())
                    throw new IOException("Cannot persist player identity");
            }
            // Both values must be exactly 19 digits, the form id() produces.
            if (device == null || installation == null ||
                    !device.matches("[0-9]{19}") ||
                    !installation.matches("[0-9]{19}"))
                throw new IOException("Invalid stored player identity");
            identity = "&device_id=" + device + "&iid=" + installation;
        }
    }

    /**
     * A leading "1" plus 18 random digits, e.g. "1" + "047…" gives 19 digits with no leading zero.
     */
    private static String id(SecureRandom random) {
        StringBuilder value = new StringBuilder("1");
        for (int i = 0; i < 18; i++) value.append(random.nextInt(10));
        return value.toString();
    }

    /**
     * The identity goes last and already starts with "&".
     */
    String url() {
        return "https://api5-normal-sinfonlineb.fqnovel.com" + BATCH_PATH +
                "?aid=8662&app_name=novelread&version_code=73532" +
                "&version_name=7.3.5.32&manifest_version_code=73532" +
                "&update_version_code=73532&channel=update_64" +
                "&device_platform=android&os=android&ssmix=a" +
                "&device_type=25053RT47C&device_brand=Redmi" +
                "&language=zh&os_api=36&os_version=16" +
                "&resolution=1280*2772&dpi=520&ac=wifi" + identity;
    }

    /**
     * Overwrites these keys in the caller's map and leaves other entries untouched.
     */
    static void headers(Map<String, String> headers) {
        headers.put("user-agent", "com.phoenix.read/73532 (Linux; U; " +
                "Android 16; zh_CN; 25053RT47C; Build/BP2A.250605.031.A3; " +
                "Cronet/TTNetVersion:04657795 2026-01-23 " +
                "QuicVersion:c67e9834 2025-09-08)");
        headers.put("accept", "application/json");
        headers.put("x-xs-from-web", "0");
        headers.put("sdk-version", "2");
    }
}
