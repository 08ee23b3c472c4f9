package cn.lordavio.tv;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

final class PlayerPreparation {
    static void reset(MediaPlayer player) {
        player.reset();
        // Listeners survive reset(), so an old seek callback could otherwise fire for the next
        // source.
        player.setOnSeekCompleteListener(null);
        // Attributes are set in the idle state, before any new data source is prepared.
        Modern21.audio(player);
    }

    private static final class Modern21 {
        static void audio(MediaPlayer player) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
        }
    }
}
