/*
 * Encodes raw ARGB_8888 camera frames into a GIF file on a dedicated background thread. The
 * constructor opens the encoder at the given path and size and starts a HandlerThread. Its handler
 * turns each queued byte array into a rotated, mirrored bitmap and passes it to the encoder along
 * with the delay since the previous frame. encodeFrame keeps at most one frame waiting, and
 * release closes the encoder on that same thread.
 */
package com.faceunity.gif_sdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * 一个包装类,调用Gif编码SDK,将输入流写入GIF文件内.
 */
public class GifEncoderWrapper {

    private static final String TAG = GifEncoderWrapper.class.getSimpleName();
    // Not 0, the what of posted Runnables.
    private static final int WHAT_GIF_ENCODER = 1;

    private static final String data_key_img = "data_key_img";
    private static final String data_key_img_w = "data_key_img_w";
    private static final String data_key_img_h = "data_key_img_h";
    private static final String data_key_img_o = "data_key_img_o";


    private HandlerThread mThread;
    private Handler mHandler;

    private GifEncoder mGifEncoder;
    private String mGifPath;
    private int mGifWidth;
    private int mGifHeight;
    /**
     * Time of the last encoded frame in milliseconds; 0 means no frame yet, so the first frame
     * gets a delay of 0.
     */
    private long lastEncodeTime;

    public GifEncoderWrapper(String gifPath, int gifWidth, int gifHeight) {
        mGifEncoder = new GifEncoder();
        mGifWidth = gifWidth;
        mGifHeight = gifHeight;
        mGifPath = gifPath;

        mGifEncoder.init(gifWidth, gifHeight, mGifPath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
        lastEncodeTime = 0;

        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if ((WHAT_GIF_ENCODER == msg.what) && (null != mGifEncoder)) {
                    Bundle data = msg.getData();
                    byte[] img = data.getByteArray(data_key_img);
                    int w = data.getInt(data_key_img_w);
                    int h = data.getInt(data_key_img_h);
                    int orientation = data.getInt(data_key_img_o);
                    // img must hold at least w*h*4 bytes, or copyPixelsFromBuffer throws on this
                    // thread.
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(img));
                    Matrix m = new Matrix();
                    // Rotation is applied before the mirror; an orientation of 450 becomes 90.
                    m.setRotate(orientation % 360);
                    m.postScale(-1, 1);   //镜像水平翻转
                    // With a 90 or 270 degree rotation, the result is h wide and w high.
                    Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, false);

                    if ((null == bmp) || (bmp.isRecycled()) || (null == mGifEncoder)) {
                        return;
                    }
                    long encodeTime = System.nanoTime() / 1000000;
                    // Frames encoded at 1000 ms and 1066 ms give the second frame a delay of 66
                    // ms.
                    mGifEncoder.encodeFrame(bmp, (0 == lastEncodeTime) ? 0 : (int) (encodeTime - lastEncodeTime));
                    lastEncodeTime = encodeTime;
                }
            }
        };
    }


    public void encodeFrame(byte[] img, int w, int h, int orientation) {
        if (null == mGifEncoder) {
            return;
        }
        //同时只允许一个任务存在
        mHandler.removeMessages(WHAT_GIF_ENCODER);
        Message message = mHandler.obtainMessage(WHAT_GIF_ENCODER);
        Bundle data = new Bundle();
        data.putByteArray(data_key_img, img);
        data.putInt(data_key_img_w, w);
        data.putInt(data_key_img_h, h);
        data.putInt(data_key_img_o, orientation);
        message.setData(data);
        // If a newer frame arrives before the thread takes this message, the new frame replaces
        // it.
        mHandler.sendMessage(message);
    }

    public void release() {
        if (null == mGifEncoder) {
            return;
        }
        // The close runs after any frame message already queued, so that frame is still written
        // before the file is closed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mGifEncoder) {
                    mGifEncoder.close();
                }
                // Once this is null, encodeFrame returns at once and handleMessage skips any later
                // message.
                mGifEncoder = null;
                mHandler.removeMessages(WHAT_GIF_ENCODER);
                mThread.quitSafely();
            }
        });
    }
}
