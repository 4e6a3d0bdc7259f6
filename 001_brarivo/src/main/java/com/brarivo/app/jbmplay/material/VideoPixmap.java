/*
 * Allocates an RGBA8888 pixmap with extra rows past the requested height, at least 4096 spare
 * bytes, while getHeight reports only the requested height.
 */
package com.brarivo.app.jbmplay.material;

import com.badlogic.gdx.graphics.Pixmap;
import com.brarivo.app.jbmplay.draw.ManagedPixmap;

public class VideoPixmap extends ManagedPixmap {
    public static final Pixmap.Format FORMAT = Pixmap.Format.RGBA8888;

    // 末尾に最低限余分に確保するバイト数
    public static final int MIN_EXTRA_BYTES = 4096;

    private int mAvailableHeight;

    public VideoPixmap(int width, int height) {
        super(width, heightWithExtra(width, height), FORMAT, "VideoPixmap");
        mAvailableHeight = height;
    }

    @Override
    public int getHeight() {
        // Hides the padding rows, so callers see the frame's real height.
        return mAvailableHeight;
    }

    private static int heightWithExtra(int width, int height) {
        if (width < 1 || height < 1) {
            String msg = "Invalid pixmap size: width=%d, height=%d".formatted(width, height);
            throw new IllegalArgumentException(msg);
        }
        int bytesPerLine = width * 4;
        // The +1 row covers what integer division truncates; width 700 gives 2800 bytes per line,
        // 4096/2800 = 1, plus 1 = 2 rows (5600 bytes).
        int extraLine = (MIN_EXTRA_BYTES / bytesPerLine) + 1;
        return height + extraLine;
    }
}
