package com.yy.bluetooth.le.wakeuplight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** PageGhostStoryIntro and DelightFragment play these two videos by their numbers. */
public class RawIdsTest {

    @Test
    public void rawVideoIdsMatchTheNumbersInTheCode() {
        // The app uses these literal values, so the generated ids must keep them.
        assertEquals(2131034112, R.raw.ghost_video);
        assertEquals(2131034113, R.raw.startrail);
    }
}
