package cn.lordavio.tv;

import java.io.IOException;

final class PlaybackUnavailable extends IOException {
    PlaybackUnavailable() {
        super("Public episode unavailable");
    }

    PlaybackUnavailable(IOException primary) {
        super("Primary source unavailable; preview has no episode", primary);
    }

    /**
     * Only the fallback constructor attaches a cause, so a cause means the primary source failed
     * rather than the episode being missing.
     */
    static String message(Exception error) {
        boolean unavailable = error instanceof PlaybackUnavailable;
        if (unavailable && error.getCause() != null)
            return "主片源暂未返回，备用源不含本集，请稍后重试";
        return unavailable ? "本集暂无可用片源，请换一集或稍后再试" :
                "播放资源获取或准备失败，请重试";
    }
}
