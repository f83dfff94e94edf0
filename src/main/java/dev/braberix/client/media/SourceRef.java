package dev.braberix.client.media;

import dev.braberix.screen.MediaProgram;

import javax.annotation.Nullable;

/**
 * What a device is asking to play, plus how to tell the server about it.
 */
record SourceRef(String key, String base, MediaProgram program, Reporter reporter,
                 @Nullable String filter) {

    /**
     * ScreenRuntime binds each reporter to the controller position and source key.
     */
    interface Reporter {
        void report(int serial, long ms, boolean image);
    }
}
