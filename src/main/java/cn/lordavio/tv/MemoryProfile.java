package cn.lordavio.tv;

/** Budgets for cover loading, sized from the app's heap class. */
final class MemoryProfile {
    final boolean lowRam;
    final int coverWorkers;
    /** Byte budget of the decoded cover cache. */
    final int cacheBytes;
    /** Largest poster download accepted, before decoding. */
    final int encodedBytes;
    /** Largest decoded poster size. */
    final int width, height;

    MemoryProfile(int memoryClassMb, boolean lowRam) {
        this.lowRam = lowRam;
        coverWorkers = lowRam ? 1 : 2;
        // An eighth of the heap for covers, a sixteenth on low-RAM devices: 64 MiB gives 4 MiB
        // there, 192 MiB gives 24 MiB elsewhere.
        cacheBytes = memoryClassMb * 1024 * 1024 / (lowRam ? 16 : 8);
        encodedBytes = lowRam ? 512 * 1024 : 2 * 1024 * 1024;
        // Posters are portrait; cards never draw them larger than this.
        width = lowRam ? 270 : 360;
        height = lowRam ? 360 : 480;
    }
}
