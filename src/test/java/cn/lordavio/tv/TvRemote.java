package cn.lordavio.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app on the TV that Robolectric stands for, driven by remote keys read one a line
 * from standard input (see README). After each key it prints the screen as text and saves it as
 * target/screens/NNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRemote {
    @Test
    public void remote() throws Exception {
        Tv tv = Boolean.parseBoolean(System.getProperty("tv.h264", "true")) ? Tv.start() : Tv.startWithoutH264();
        BufferedReader keys = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int step = 0;
        show(tv, step, "start");
        for (String key; (key = keys.readLine()) != null; ) {
            key = key.trim();
            if (key.isEmpty()) continue;
            try {
                tv.press(key);
            } catch (IllegalArgumentException unknown) {
                System.out.println(unknown.getMessage());
                continue;
            }
            show(tv, ++step, key);
        }
    }

    private static void show(Tv tv, int step, String key) throws Exception {
        File png = new File("target/screens/" + String.format("%03d", step) + ".png");
        tv.snapshot(png);
        System.out.println("==== " + step + ": " + key + " (" + png + ")");
        System.out.print(tv.screen());
        System.out.flush();
    }
}
