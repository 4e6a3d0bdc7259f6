/*
 * Supplies a video decoder with RGBA frame buffers backed by a VideoPixmap and scales each frame
 * so neither side exceeds 700 pixels. allocFrameBuffer creates the pixmap that getPixmap returns
 * and freeFrameBuffer disposes, so it must run before either of them.
 */
package com.brarivo.app.jbmplay.material;

import com.badlogic.gdx.graphics.Pixmap;
import com.brarivo.app.jbmplay.avio.VideoFrame;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

public class VideoMaterialFrame implements VideoFrame {
    private static final int MAX_VIDEO_LENGTH = 700;

    private Pixmap mBuffer = null;

    @Override
    public int getFramePixelFormat() {
        // FFmpeg の RGBA ピクセルフォーマット
        return avutil.AV_PIX_FMT_RGBA;
    }

    @Override
    public int[] getFrameSize(int width, int height) {
        // The ratio is the larger of width/700 and height/700, floored at 1 so small video is
        // never enlarged; for 1400x700 it is 2, giving 700x350, with the int cast truncating
        // fractions.
        float xRatio = (float) width / MAX_VIDEO_LENGTH;
        float yRatio = (float)height / MAX_VIDEO_LENGTH;
        float ratio = Math.max(Math.max(xRatio, yRatio), 1);
        return new int[] {(int) (width / ratio), (int) (height / ratio)};
    }

    @Override
    public BytePointer allocFrameBuffer(int width, int height, int bufsize) {
        // The decoder writes straight into the pixmap's pixel memory through this pointer; bufsize
        // is not used, because the pixmap's own size sets the buffer.
        mBuffer = new VideoPixmap(width, height);
        return new BytePointer(mBuffer.getPixels());
    }

    @Override
    public void freeFrameBuffer() {
        // Requires a prior allocFrameBuffer, since mBuffer is null until then.
        mBuffer.dispose();
    }

    public Pixmap getPixmap() { return mBuffer; }
}
