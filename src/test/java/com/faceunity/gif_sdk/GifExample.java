/*
 * Writes a ten-frame demo GIF to the path in system property gif, or to target/example.gif. A
 * green square moves 10 px per frame across 160x120 frames, turned by 90 into a 120x160 GIF, with
 * frames 100 ms apart.
 */
package com.faceunity.gif_sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifExample {

    @Test
    public void record() throws Exception {
        String gif = System.getProperty("gif", "target/example.gif");
        GifEncoderWrapper wrapper = new GifEncoderWrapper(gif, 120, 160);
        Thread worker = GifEncoderWrapperTest.worker();
        // Landscape, a square moving; turned to portrait.
        for (int at = 0; at < 100; at += 10) {
            wrapper.encodeFrame(GifEncoderWrapperTest.frame(160, 120, 0xFF00, at), 160, 120, 90);
            Thread.sleep(100);
        }
        wrapper.release();
        // Waits with no timeout, so the file is finished before the message prints.
        worker.join();
        System.out.println("Wrote " + gif);
    }
}
