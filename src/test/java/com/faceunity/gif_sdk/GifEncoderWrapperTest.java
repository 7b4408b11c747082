/*
 * Runs the wrapper under Robolectric with native graphics and checks the written GIF by decoding
 * it with javax.imageio. Each test builds a wrapper, finds its worker thread by name, feeds it
 * RGBA frames and releases it. It then joins the worker before reading frame count, pixels and
 * per-frame delay.
 */
package com.faceunity.gif_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderWrapperTest {

    /** RGBA w x h: black, an h/2 square of rgb at the top from x = at; red sets blue too. */
    static byte[] frame(int w, int h, int rgb, int at) {
        byte[] img = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            // The square's side is h/2; for example, an 8x4 frame with at = 0 is green at columns
            // 0-1 and rows 0-1.
            int x = i % w - at, c = (x >= 0 && x < h / 2 && i / w < h / 2) ? rgb : 0;
            img[4 * i] = img[4 * i + 2] = (byte) (c >> 16);
            img[4 * i + 1] = (byte) (c >> 8);
            img[4 * i + 3] = -1;
        }
        return img;
    }

    static HandlerThread worker() {
        // This finds the thread only after a wrapper has been built; get() throws if no live
        // thread has that name.
        return (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("GifEncoderWrapper")).findFirst().get();
    }

    static ImageReader read(String gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new java.io.File(gif)));
        return reader;
    }

    static int delay(ImageReader reader, int image) throws Exception {
        // In native GIF metadata, delayTime counts hundredths of a second.
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(image).getAsTree("javax_imageio_gif_image_1.0");
        return Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
    }

    @Test
    public void recordsLandscapeFramesTurnedAndMirroredIntoPortraitGif() throws Exception {
        GifEncoderWrapper wrapper = new GifEncoderWrapper("target/a.gif", 4, 8);
        HandlerThread worker = worker();
        byte[] green = frame(8, 4, 0xFF00, 0);
        wrapper.encodeFrame(green, 8, 4, 90);
        // Spacing the frames keeps both, since frames that arrive together collapse to the newest,
        // as the next test shows.
        Thread.sleep(300);
        wrapper.encodeFrame(green, 8, 4, 90);
        wrapper.release();
        worker.join(10000);

        ImageReader reader = read("target/a.gif");
        assertEquals(2, reader.getNumImages(true));
        // Turned by 90 and mirrored is transposed.
        assertEquals(0xFF00FF00, reader.read(1).getRGB(1, 1));
        // Input pixel (7,3) lies outside the square, so its transposed spot stays black.
        assertEquals(0xFF000000, reader.read(1).getRGB(3, 7));
    }

    @Test
    public void encodesNewestFrameMirroredAndScaledWithDelayAndSkipsFramesAfterRelease() throws Exception {
        GifEncoderWrapper wrapper = new GifEncoderWrapper("target/b.gif", 16, 8);
        HandlerThread worker = worker();
        // The worker runs only when idled.
        ShadowLooper looper = shadowOf(worker.getLooper());
        byte[] green = frame(8, 4, 0xFF00, 0);
        looper.pause();
        wrapper.encodeFrame(green, 8, 4, 0);
        looper.idle();
        Thread.sleep(100);
        wrapper.encodeFrame(green, 8, 4, 0);
        wrapper.encodeFrame(frame(8, 4, 0xFF00FF, 0), 8, 4, 0);
        // Green and magenta are queued together, so only one is written: the file has 2 images and
        // the second is magenta.
        looper.idle();
        wrapper.release();
        wrapper.release();
        // Nothing is written after release, even a repeated release, as the count of 2 shows.
        wrapper.encodeFrame(green, 8, 4, 0);
        looper.idle();
        worker.join(10000);

        ImageReader reader = read("target/b.gif");
        assertEquals(2, reader.getNumImages(true));
        assertEquals(0, delay(reader, 0));
        // This is at least 10 hundredths, matching the 100 ms slept before that frame.
        assertTrue(delay(reader, 1) >= 10);
        // After the horizontal mirror and 2x scale, output column 15 comes from input column 0,
        // which is inside the magenta square.
        assertEquals(0xFFFF00FF, reader.read(1).getRGB(15, 0));
    }
}
