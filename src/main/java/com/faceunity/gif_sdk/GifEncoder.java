/*
 * Writes a looping GIF file from Android bitmaps, one frame at a time, using the com.squareup
 * gifencoder library. Call init first: it opens the file and fixes the frame size. encodeFrame
 * then appends frames, each with its own delay, and close finishes the GIF. I/O failures are
 * rethrown as UncheckedIOException.
 */
package com.faceunity.gif_sdk;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.NearestColorDitherer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

/** Gif编码SDK: a looping GIF file, written by com.squareup:gifencoder. */
public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    /**
     * These stay null until init runs, so calling encodeFrame or close before init throws
     * NullPointerException.
     */
    private FileOutputStream mOutput;
    private com.squareup.gifencoder.GifEncoder mEncoder;
    private int mWidth;
    private int mHeight;

    public void init(int width, int height, String path, EncodingType type) {
        mWidth = width;
        mHeight = height;
        try {
            mOutput = new FileOutputStream(path);
            mEncoder = new com.squareup.gifencoder.GifEncoder(mOutput, width, height, 0);   //0: 无限循环
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void encodeFrame(Bitmap bitmap, int delayMs) {
        // Uses filtered scaling to the init size, so input of any size fits; for example, an 8x4
        // bitmap in a 16x8 GIF doubles each side.
        Bitmap frame = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        int[] pixels = new int[mWidth * mHeight];
        // The stride is mWidth, so rows lie end to end in the array, matching the width passed to
        // addImage.
        frame.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        try {
            // SIMPLE_FAST: uniform palette, nearest colour
            mEncoder.addImage(pixels, mWidth, new ImageOptions().setColorQuantizer(UniformQuantizer.INSTANCE)
                    .setDitherer(NearestColorDitherer.INSTANCE).setDelay(delayMs, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        // Try-with-resources closes the file even when finishEncoding throws.
        try (FileOutputStream out = mOutput) {
            mEncoder.finishEncoding();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
