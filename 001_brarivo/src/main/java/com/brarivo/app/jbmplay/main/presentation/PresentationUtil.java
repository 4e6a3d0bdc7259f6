package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * PresentationUtil is a utilities class that is related to the presentation.
 */
public class PresentationUtil
{
    /**
     * Whether the lane drawable should be drawn or not.
     * @param lane Lane of considering the drawing.
     * @return true if the lane drawable should be drawn.
     * If the considering lane should not be drawn, false is returned.
     */
    public static boolean shouldDrawLaneDrawable(BeMusicLane lane)
    {
        WindowContext wc = DataProvider.window();
        // DP canvas の場合は primary lane のみ drawable を描画する
        if (wc.isDpCanvas()) {
            // On a DP canvas the secondary lane never draws its own drawables, whatever the
            // display setting.
            return lane == BeMusicLane.PRIMARY;
        }

        PlaybackContext pc = DataProvider.playback();
        SettingsContext settings = DataProvider.settings();
        return settings.spDisplay.shouldDrawLane(pc.meta, lane);
    }

    /**
     * Makes BPM value to showable string.
     * @param bpm BPM value to be cast.
     * @return Showable string that masked BPM value.
     */
    public static String makeShowableBpmString(double bpm)
    {
        // The value is clamped to 0..9999 and then truncated toward zero, e.g. 150.9 shows "150"
        // and 12000 shows "9999". NaN fails both comparisons and becomes 0.
        int adjusted = (int)Math.max(0, Math.min(9999, bpm));
        return Integer.toString(adjusted);
    }

    /**
     * Makes scroll value to showable string.
     * @param scroll Scroll value to be cast.
     * @return Showable string that masked scroll value.
     */
    public static String makeShowableScrollString(double scroll)
    {
        // The value is clamped to 0.01..999.99 so that it fits the two-decimal format, e.g. 0
        // shows "x0.01".
        double adjusted = Math.max(0.01, Math.min(999.99, scroll));
        return "x%.2f".formatted(adjusted);
    }
}
