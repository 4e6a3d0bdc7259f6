/*
 * Builds and runs the playback control strip: a seek slider above a row of transport buttons, a
 * volume slider, a time label and open/close/settings buttons. Button clicks, slider changes and
 * key presses all lead into the private *Function methods. Each takes a key code, or Keys.UNKNOWN
 * when the input was not a key, and each returns true. Those methods act on the shared BmsPlayer,
 * the audio device and UserConfig through DataProvider. createUi builds the widgets, listeners and
 * key handlers and then calls initUi. action runs every frame and copies the PlaybackContext time
 * into the slider and label, while mEdittingTime, mEdittingVolume and mFileChooser keep program
 * updates, user edits and an open chooser dialog from interfering with each other.
 */
package com.brarivo.app.jbmplay.main.area;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.entrypoint.Main;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackAction;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.main.GdxUiManager;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.app.jbmplay.main.input.InputUtil;
import com.brarivo.app.jbmplay.main.input.KeyInputListener;
import com.brarivo.app.jbmplay.main.message.WindowMessage;
import com.brarivo.app.jbmplay.playback.BmsPlayer;
import com.brarivo.app.jbmplay.playback.PlaybackStatus;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.swing.FileChooser;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.OsDepend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** 再生制御領域 */
public class PlaybackCtrlArea extends UiArea {

    /** キー操作時のシーク操作量（秒） */
    private static final double SEEK_DURATION_BY_KEY = 3.0;

    /** キー操作時の音量操作 - 操作量 */
    private static final float VOLUME_OFFSET_BY_KEY = 0.05f;

    /** ボタン１つのサイズ */
    private static final float SZ_BUTTON = 30.0f;

    /** 音量スライダーの幅 */
    private static final float W_VOLUME = 80.0f;

    /** 時間ラベルの幅 */
    private static final float W_TIME = 80.0f;

    /** 再生シークスライダーの高さ */
    private static final float H_PLAYBACK_ROW = 30.0f;

    /** 領域の横パディング */
    private static final float W_PAD_HORIZONTAL = 10.0f;

    // UI部品 //

    /** 再生シークバー */
    private Slider mPlaybackSlider;

    /** 再生停止ボタン */
    private ImageButton mStopButton;

    /** スキップ戻しボタン */
    private ImageButton mBackwardButton;

    /** 再生一時停止ボタン */
    private ImageButton mPlayButton;

    /** スキップ送りボタン */
    private ImageButton mForwardButton;

    /** スピーカアイコン */
    private Image mSpeakerImage;

    /** マスター音量スライダー */
    private Slider mVolumeSlider;

    /** 再生時間ラベル */
    private Label mTimeLabel;

    /** ファイルを開くボタン */
    private ImageButton mOpenFileButton;

    /** フォルダを開くボタン */
    private ImageButton mOpenFolderButton;

    /** ファイルを閉じるボタン */
    private ImageButton mCloseButton;

    /** アプリ設定表示ボタン */
    private ImageButton mAppSettingsButton;

    // 状態 //

    /** 現在表示中のロード状態 */
    private Boolean mCurrentLoaded = null;

    /** 現在表示中の再生時間（秒数の浮動小数） */
    private double mShowingTime = Double.MIN_VALUE;

    /** 現在表示中の再生時間（秒数の整数） */
    private int mShowingTimeInt = -1;

    /** 再生位置をユーザが編集中か？ */
    private boolean mEdittingTime = false;

    /** 音量をプログラムから編集中か？（∴操作イベントを無効化） */
    private boolean mEdittingVolume = false;

    /** ファイル選択ダイアログ */
    private FileChooser mFileChooser = null;

    // イベント処理 //

    /** 再生バーのシーク・ドラッグ */
    private class PlaybackSliderEvent extends ChangeListener {

        /**
         * Every change of the seek slider arrives here, including setValue calls from action().
         * Those have no drag in progress while mEdittingTime is false, so they do nothing. Only
         * the transitions of isDragging() matter, so a drag produces a single seek when it is
         * released rather than one per intermediate value.
         */
        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            if (mEdittingTime) {
                // 編集の終了判定
                if (!mPlaybackSlider.isDragging()) {
                    // The drag has ended, so the released slider position is turned into a seek.
                    endEdit();
                }
            } else {
                // 編集の開始判定
                if (mPlaybackSlider.isDragging()) {
                    // A drag has just started, so action() must stop moving the slider under the
                    // pointer.
                    beginEdit();
                }
            }
        }

        private void beginEdit() {
            Log.start();

            // While this is true, action() neither updates mShowingTime nor the slider value. It
            // stays true after endEdit and is cleared only by onBmsSeekComplete.
            mEdittingTime = true;

            Log.end();
        }

        private void endEdit() {
            Log.start();

            PlaybackContext pc = DataProvider.playback();

            float sliderPos = mPlaybackSlider.getValue();
            // The slider holds a 0–1 fraction of the chart length, as written by action(). For
            // example, 0.25 on a 120 s chart seeks to 30 s.
            double seekPos = pc.chart.actualPlayTime * sliderPos;
            // mEdittingTime is deliberately left true here, so action() cannot write a pre-seek
            // currentTime back into the slider before the player reports the seek as done.
            PlaybackCtrlArea.this.seekFunction(Keys.UNKNOWN, seekPos);

            // SEE: onBmsSeekComplete()

            Log.end();
        }
    }

    /** 停止ボタン */
    private class StopButtonPressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            // Each button listener calls its matching function with Keys.UNKNOWN, the value used
            // for input that did not come from a key.
            PlaybackCtrlArea.this.stopFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** 再生一時停止ボタン */
    private class PlayButtonPressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            PlaybackCtrlArea.this.playFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** スキップ戻しボタン */
    private class BackwardButtonPressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            PlaybackCtrlArea.this.backwardFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** スキップ送りボタン */
    private class ForwardButtonPressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            PlaybackCtrlArea.this.forwardFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** 音量調整スライダー */
    private class VolumeSliderEvent extends ChangeListener {

        /**
         * Values are ignored while a drag is active, so the volume is applied and saved from the
         * value seen once the slider is no longer dragging, not on every step. The mEdittingVolume
         * check skips the change event caused by volumeFunction(int) mirroring a key step into the
         * slider, which would otherwise apply and save the same volume twice.
         */
        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            // ドラッグ中、またはプログラムから編集している場合は無視する
            if (mVolumeSlider.isDragging() || mEdittingVolume) {
                // 処理しない
                return;
            }

            // The slider value is passed on unchanged as the logical volume in the 0.0–1.0 range.
            volumeFunction(Keys.UNKNOWN, mVolumeSlider.getValue());
        }
    }

    /** ファイルを開く */
    private class OpenFilePressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            openFileFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** フォルダを開く */
    private class OpenFolderPressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            openFolderFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** ファイルを閉じる */
    private class CloseFilePressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            closeFileFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    /** アプリ設定表示 */
    private class AppSettingsPressed extends ChangeListener {

        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
            Log.start();

            // TODO 現在は「譜面の再生状態に応じて有効化・無効化」であるが、
            // 「譜面を再生中でもアプリ設定のうち再生に関係ない項目を変更できるように」してみたい

            appSettingsFunction(Keys.UNKNOWN);

            Log.end();
        }
    }

    // 各種イベントハンドラ //

    @Override
    public void onProcessWindowMessage(WindowMessage what, Object who, Object... params) {
        // Remote requests reuse the same functions as the buttons. NOTIFY_SUBWINDOW_VISIBLE only
        // re-evaluates enable states, because each can* check depends on isShowingSubWindow().
        // Every other message is ignored.
        switch (what) {
        case REQUEST_FORWARD: {
            forwardFunction(Keys.UNKNOWN);
        }
        break;

        case REQUEST_BACKWARD: {
            backwardFunction(Keys.UNKNOWN);
        }
        break;

        case REQUEST_PLAY_PAUSE: {
            playFunction(Keys.UNKNOWN);
        }
        break;

        case NOTIFY_SUBWINDOW_VISIBLE: {
            updateUiEnable();
        }
        break;

        default: {
            // 何もしない
        }
        break;
        }
    }

    /**
     * A status change can flip the per-status canPlaybackControl/canOpen/canClose/canAppSettings
     * flags and whether the status counts as playing, so both the enable states and the play/pause
     * icon are refreshed.
     */
    @Override
    public void onStatusChanged(final MainStatus oldStatus, final MainStatus newStatus) {
        Log.start("old=%s, new=%s", oldStatus, newStatus);

        updateUiEnable();
        updatePlayButton();

        Log.end();
    }

    @Override
    public void onBmsSeekComplete(double oldPosition, double newPosition) {
        // This is the counterpart of PlaybackSliderEvent.endEdit: once the player reports the seek
        // as finished, action() resumes syncing the slider from pc.currentTime.
        Log.start();

        // ユーザの編集終了
        mEdittingTime = false;

        Log.end();
    }

    @Override
    public void onBmsPlaybackComplete() {
        Log.start();

        // 再生状態を終了に明示的に更新させる
        DataProvider.window().getBmsPlayer().stop();

        Log.end();
    }

    @Override
    public void onPlaybackControl(final PlaybackControlPacket request) {
        final BmsPlayer player = DataProvider.window().getBmsPlayer();
        final PlaybackAction action = request.getAction();
        Log.start("action=%s", action);

        // Of the incoming control packet actions, only PAUSE is acted on; any other action is
        // logged and dropped.
        switch (action) {

        case PAUSE: {
            player.pause();
        }
            break;

        default: {
            // 何もしない
        }
            break;
        }

        Log.end();
    }

    // 以降は Override ////////////////////////////////////////

    @Override
    public void dispose() {
        super.dispose();
    }

    // 以降は UIアクションの実装部 //////////////////////////////////////

    @Override
    public void action(final float delta) {
        // This runs every frame, and widgets are touched only when a cached value differs from the
        // current one. The slider follows the exact double time, while the label follows whole
        // seconds, so its text is rebuilt only when the truncated second changes.
        final PlaybackContext pc = DataProvider.playback();

        // 現在の再生時間を評価してみて、表示変更があるなら更新する

        // 再生時間の実数型が直接変わっていて、かつユーザ編集中ではない
        if ((mShowingTime != pc.currentTime) && !mEdittingTime) {
            mShowingTime = pc.currentTime;

            // 再生シークバー更新
            if (pc.isLoaded()) {
                // The zero check avoids dividing by a zero-length chart. For example, currentTime
                // 45 on a 180 s chart gives 45 / 180 = 0.25.
                final double sliderPos = pc.chart.actualPlayTime == 0.0 ? 0.0 : mShowingTime / pc.chart.actualPlayTime;
                mPlaybackSlider.setValue((float) sliderPos);
            } else {
                // 非ロード時
                mPlaybackSlider.setValue(0.0f);
            }
        }

        // ロード状態は別途判定。ロード済で再生時間が変わるか、あるいはアンロードした場合
        final Boolean isLoaded = pc.isLoaded();
        // The cast truncates toward zero, so 59.9 s shows as 59 and the label advances only on
        // whole seconds.
        final int timeInt = (int) mShowingTime;
        // mCurrentLoaded starts as null, so the first loaded frame, and every switch between
        // loaded and unloaded, forces the label to be rebuilt even when the second has not
        // changed.
        if (isLoaded) {
            // 譜面ロード済
            if ((mCurrentLoaded != isLoaded) || (mShowingTimeInt != timeInt)) {
                // 再生秒数が変化（または新規譜面ロード）
                mCurrentLoaded = isLoaded;
                mShowingTimeInt = timeInt;

                // 表示を更新
                final int timeMin = timeInt / 60;
                // For example, timeInt 125 gives 125 / 60 = 2 minutes and 125 % 60 = 5 seconds,
                // shown as 2:05.
                final int timeSec = timeInt % 60;

                // The chart length is truncated the same way. For example, 185.7 s becomes 185,
                // shown as 3:05, so the label reads "2:05 / 3:05".
                final int playTimeInt = (pc.isLoaded() ? (int) pc.chart.actualPlayTime : 0);
                final int playTimeMin = playTimeInt / 60;
                final int playTimeSec = playTimeInt % 60;

                final String text = "%d:%02d / %d:%02d".formatted(timeMin, timeSec, playTimeMin, playTimeSec);

                mTimeLabel.setText(text);
            }

        } else {
            // 譜面非ロード
            if ((mCurrentLoaded != isLoaded) || (mShowingTime != -1.0)) {
                // 前回ロード済だった、または表示中の秒数がまだ非ロード時の値になっていない

                mCurrentLoaded = isLoaded;
                // The values -1.0 and -1 mark the unloaded display. Because mShowingTimeInt is -1,
                // it cannot equal any whole-second value, so the label is rebuilt as soon as a
                // chart is loaded again.
                mShowingTime = -1.0;
                mShowingTimeInt = -1;
                mTimeLabel.setText("-:-- / -:--");
            }
        }
    }

    /**
     * [FUNC] 停止 ({@link #stopFunction(int keycode)})<br>
     * ・停止中なら先頭へシーク、それ以外は停止
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean stopFunction(int keycode) {
        // Status is taken from the window's MainStatus, not from the player's PlaybackStatus.
        // While already stopped, the stop action rewinds to 0 instead, so two presses stop and
        // then rewind.
        Log.start("keycode=%s", Keys.toString(keycode));

        final WindowContext wc = DataProvider.window();
        final BmsPlayer player = wc.getBmsPlayer();

        if (wc.getStatus() == MainStatus.STOPPED) {
            // 停止中の stop操作 ⇒ 先頭へ戻す
            player.seek(0.0);
        } else {
            player.stop();
        }

        Log.end();
        return true;
    }

    /**
     * [FUNC] 再生一時停止 ({@link #playFunction(int keycode)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean playFunction(int keycode) {
        Log.start("keycode=%s", Keys.toString(keycode));

        // This toggle is driven by the player's own PlaybackStatus: PLAY pauses, PAUSE resumes and
        // STOP starts. Any other status leaves the player untouched.
        final BmsPlayer player = DataProvider.window().getBmsPlayer();
        final PlaybackStatus status = player.getCurrentStatus();

        switch (status) {

        case PLAY: {
            // -> pause()
            player.pause();
        }
            break;

        case PAUSE: {
            // -> resume()
            player.resume();
        }
            break;

        case STOP: {
            // -> play()
            player.play();
        }
            break;

        default: {
            // なにもしない
        }
            break;
        }

        Log.end();
        return true;
    }

    /**
     * [FUNC] スキップ戻し / 前の小節に移動 ({@link #backwardFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean backwardFunction(int keycode) {
        // The target is the previous measure relative to the bar that holds the current position,
        // not the start of the current measure. From the middle of measure 5 it goes to measure 4.
        // From measure 0, the max() keeps the target at measure 0.
        Log.start();

        // 前の小節の先頭に移動

        // 基準小節が無ければ処理しない
        final PlaybackContext pc = DataProvider.playback();
        if (Objects.isNull(pc.currentBarPoint)) {
            Log.end("No current bar");
            // True is returned even when nothing is done, the same as every other function here.
            return true;
        }

        // For example, currentBarPoint in measure 5 gives bwMeasure 4, and measure 0 gives max(0,
        // -1) = 0.
        final int bwMeasure = Math.max(0, pc.currentBarPoint.getMeasure() - 1); // 前の小節 or 範囲外なら小節0
        final int bwIndex = pc.chart.floorPointOf(bwMeasure, 0.0); // 前の小節の0拍目 or 見つからなければ-1
        if (bwIndex == -1) {
            // 処理しない
            Log.end("Not found backward bar: requireMeasure=%d", bwMeasure);
            return true;
        }

        // The found point's time, in seconds, becomes the seek target.
        final double seekPos = pc.chart.getPoint(bwIndex).getTime();
        final WindowContext wc = DataProvider.window();
        wc.getBmsPlayer().seek(seekPos);

        Log.end("Seek %.3f to %.3f", pc.currentBarPoint.getTime(), seekPos);
        return true;
    }

    /**
     * [FUNC] スキップ送り / 次の小節に移動 ({@link #forwardFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean forwardFunction(int keycode) {
        // There is no upper clamp on the next measure. Past the last bar, ceilPointOf yields -1
        // and the key or button does nothing. Because ceilPointOf looks at or after beat 0, a
        // measure with no point on its first beat lands on the next point after it.
        Log.start();

        // 次の小節の先頭に移動

        // 基準小節が無ければ処理しない
        final PlaybackContext pc = DataProvider.playback();
        if (Objects.isNull(pc.currentBarPoint)) {
            Log.end("No current bar");
            return true;
        }

        final int fwMeasure = pc.currentBarPoint.getMeasure() + 1; // 次の小節
        final int fwIndex = pc.chart.ceilPointOf(fwMeasure, 0.0); // 次の小節の0拍目以降 or 見つからなければ-1
        if (fwIndex == -1) {
            // 処理しない
            Log.end("Not found forward bar: requireMeasure=%d", fwMeasure);
            return true;
        }

        final double seekPos = pc.chart.getPoint(fwIndex).getTime();
        final WindowContext wc = DataProvider.window();
        wc.getBmsPlayer().seek(seekPos);

        Log.end("Seek %.3f to %.3f", pc.currentBarPoint.getTime(), seekPos);
        return true;
    }

    /**
     * [FUNC] 音量調整 ({@link #volumeFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean volumeFunction(int keycode) {
        // Each step changes the stored volume by 0.05: RIGHT raises it and every other key code
        // lowers it, and the result is clamped to 0–1. For example, 0.98 + 0.05 becomes 1.0, and
        // 0.03 − 0.05 becomes 0.0.
        final SettingsContext settings = DataProvider.settings();

        // 倍率を 0～1 の範囲でクランプ

        final float offset = VOLUME_OFFSET_BY_KEY * (keycode == Keys.RIGHT ? 1 : -1);
        final float newVolume = Math.max(0.0f, Math.min(1.0f, settings.masterVolume + offset));

        // The volume is applied and saved first, and the slider is only mirrored afterwards, with
        // its listener suppressed.
        final boolean processed = volumeFunction(keycode, newVolume);

        // スライダーへの反映でリスナ側の処理が走らないよう、フラグを立てて設定する
        mEdittingVolume = true;
        // The flag must be reset right after setValue, or VolumeSliderEvent would go on ignoring
        // every later user change.
        mVolumeSlider.setValue(newVolume);
        mEdittingVolume = false;
        return processed;
    }

    /**
     * [FUNC] 音量調整 ({@link #volumeFunction(int, float)})<br>
     * ・イベント経由でのUI変更以外はコレが窓口
     * 
     * @param keycode   キーコード<br>
     *                  ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @param newVolume 新しい音量（0.0～1.0）
     * @return 処理したか
     */
    private boolean volumeFunction(int keycode, float newVolume) {
        // newVolume is the logical volume shown on the slider. AppSpec maps it to the gain the
        // device receives. The logical value, not the mapped one, is what gets stored, and initUi
        // later puts settings.masterVolume back into the slider.
        Log.start("keycode=%s, newVolume=%.3f", Keys.toString(keycode), newVolume);

        // <s0> ユーザが指定した論理音量を元に、実際に適用する倍率を取得する
        final float masterVolume = AppSpec.computeActualMasterVolume(newVolume);

        // <s1> AudioDevice に反映させる
        final AudioDevice audioDevice = DataProvider.process().getAudioDevice();
        audioDevice.setMasterVolume(masterVolume);

        // <s2> UIの変更をそのまま User設定 に反映させる
        final SettingsContext settings = DataProvider.settings();
        UserConfig.masterVolume.set((double) newVolume);
        // volumeFunction(int) computes its next step from settings.masterVolume, so the config is
        // refreshed right after the new value is set.
        settings.refreshUserConfig();

        Log.end("logicalVolume=%.3f, actualVolume=%.3f", newVolume, masterVolume);
        return true;
    }

    /**
     * [FUNC] シーク<br>
     * 
     * ・HOME = 先頭へ移動<br>
     * ・LEFT/RIGHT = 現在位置から数秒戻し / 送り
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean seekFunction(int keycode) {
        // HOME jumps to 0. Any other key moves 3 s, forward for RIGHT and backward otherwise,
        // clamped to the range 0 to chart length. For example, LEFT at 1.5 s gives max(0, −1.5) =
        // 0, and RIGHT at 118 s on a 120 s chart gives min(120, 121) = 120.
        double seekPos = -1.0;

        if (keycode == Keys.HOME) {
            // 先頭へ
            seekPos = 0.0;

        } else {
            // それ以外：現在位置からオフセット（再生時間の範囲でクランプ）

            final double offset = SEEK_DURATION_BY_KEY * (keycode == Keys.RIGHT ? 1 : -1);
            final PlaybackContext pc = DataProvider.playback();
            seekPos = Math.max(0.0, Math.min(pc.chart.actualPlayTime, pc.currentTime + offset));
        }

        return seekFunction(keycode, seekPos);
    }

    /**
     * [FUNC] シーク<br>
     * ・イベント経由でのUI変更以外はコレが窓口
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @param seekPos シーク先（秒）
     * @return 処理したか
     */
    private boolean seekFunction(int keycode, double seekPos) {
        // All seeks go through here; the slider drag reaches it with Keys.UNKNOWN and a position
        // already in seconds.
        Log.start("keycode=%s, seekPos=%.3f", Keys.toString(keycode), seekPos);

        final WindowContext wc = DataProvider.window();
        wc.getBmsPlayer().seek(seekPos);

        Log.end();
        return true;
    }

    /**
     * [FUNC] ファイルを開く ({@link #openFileFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean openFileFunction(int keycode) {
        // The chooser opens at the last saved folder. Its result callback is wrapped in
        // Gdx.app.postRunnable, so selectedInput runs on the libGDX thread rather than the Swing
        // chooser's thread. The first filter combines the chart and archive extensions.
        Log.start("keycode=%s", Keys.toString(keycode));

        final WindowContext wc = DataProvider.window();
        final SettingsContext settings = DataProvider.settings();
        final Path curDir = settings.lastOpenFolder;

        mFileChooser = wc.showFileChooser(curDir, p -> Gdx.app.postRunnable(() -> selectedInput(p, false)), c -> {
            c.setTitle(Texts.get("ui.main.chooser.title.openfile"));
            c.setIconImage("/assets/presentation/app_icon.png");
            c.setChooseDirectory(false);

            c.addFilter(Texts.get("ui.main.chooser.filter.all"), "bms", "bme", "bml", "zip", "rar", "7z");
            c.addFilter(Texts.get("ui.main.chooser.filter.bms"), "bms", "bme", "bml");
            c.addFilter(Texts.get("ui.main.chooser.filter.archive"), "zip", "rar", "7z");
        });

        // mFileChooser is now non-null, so choosingInput() is true and every can* check turns
        // false. The buttons therefore stay disabled until selectedInput handles the result.
        updateUiEnable();

        Log.end();
        return true;
    }

    /**
     * [FUNC] フォルダを開く ({@link #openFolderFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean openFolderFunction(int keycode) {
        Log.start("keycode=%s", Keys.toString(keycode));

        final WindowContext wc = DataProvider.window();
        final SettingsContext settings = DataProvider.settings();
        final Path curDir = settings.lastOpenFolder;

        // This matches openFileFunction except that it selects directories. fromFolder=true only
        // changes the caller tag sent with the play request.
        mFileChooser = wc.showFileChooser(curDir, p -> Gdx.app.postRunnable(() -> selectedInput(p, true)), c -> {
            c.setTitle(Texts.get("ui.main.chooser.title.openfolder"));
            c.setIconImage("/assets/presentation/app_icon.png");
            c.setChooseDirectory(true);
        });

        updateUiEnable();

        Log.end();
        return true;
    }

    /**
     * [FUNC] ファイルを閉じる ({@link #closeFileFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean closeFileFunction(int keycode) {
        Log.start("keycode=%s", Keys.toString(keycode));

        final WindowContext wc = DataProvider.window();
        final BmsPlayer player = wc.getBmsPlayer();
        // The chart is unloaded straight away; the button and F11 are gated by canClose().
        player.unload();

        Log.end();
        return true;
    }

    /**
     * [FUNC] アプリ設定表示 ({@link #appSettingsFunction(int)})
     * 
     * @param keycode キーコード<br>
     *                ・キー操作ではない場合は {@link Keys#UNKNOWN}
     * @return 処理したか
     */
    private boolean appSettingsFunction(int keycode) {
        // This starts a separate JVM running Main with "--settings" and inherits this process's
        // standard streams. The new process is not waited for, so the method returns at once. A
        // start failure is only logged, and true is still returned.
        Log.start("keycode=%s", Keys.toString(keycode));

        try {

            List<String> commands = OsDepend.makeNewJavaCommand(Main.class, Main.class, "--settings");
            // The joined string is used only for the debug log line.
            String commandStr = commands.stream().collect(Collectors.joining("\n  "));
            ProcessBuilder pb = new ProcessBuilder(commands);
            Log.debug("commands=%s", commandStr);

            pb.inheritIO();

            pb.start();

            InfoLog.out("Called AppSettings");

        } catch (IOException e) {
            Log.stackTrace("Failed to boot settings", e);
        }

        Log.end();
        return true;
    }

    /** [FUNC] 譜面速度変更（NUM_2 で上げる、それ以外は下げる） */
    private boolean chartSpeedFunction(int keycode) {
        // NUM_2 adds 1 and any other key subtracts 1. A result outside UserConfig.chartSpeed's
        // min–max is rejected, not clamped, so at the maximum NUM_2 leaves the speed unchanged.
        final SettingsContext settings = DataProvider.settings();
        Log.start("keycode=%s, currentSpeed=%d", Keys.toString(keycode), settings.chartSpeed);

        int newSpeed = settings.chartSpeed + (keycode == Keys.NUM_2 ? 1 : -1);

        if ((newSpeed < UserConfig.chartSpeed.min().longValue()) || (newSpeed > UserConfig.chartSpeed.max().longValue())) {
            Log.end("Does not changed because newSpeed is out of range");

        } else {
            UserConfig.chartSpeed.set((long) newSpeed);
            settings.refreshUserConfig();

            Log.end("newSpeed=%d", newSpeed);
        }

        return true;
    }

    /** ファイル or フォルダを選択中か？ */
    private boolean choosingInput() {
        // This is non-null from openFileFunction/openFolderFunction until selectedInput replaces
        // it with the result of disposeFileChooser().
        return Objects.nonNull(mFileChooser);
    }

    /** 再生制御系UI操作が可能か？ */
    private boolean canPlaybackControl() {
        final WindowContext wc = DataProvider.window();
        // All four can* checks share the same conditions: no open chooser and no sub-window, plus
        // the matching flag of the current MainStatus.
        return !choosingInput() && !wc.isShowingSubWindow() && wc.getStatus().canPlaybackControl;
    }

    /** 開くが可能か？ */
    private boolean canOpen() {
        final WindowContext wc = DataProvider.window();
        return !choosingInput() && !wc.isShowingSubWindow() && wc.getStatus().canOpen;
    }

    /** 閉じるが可能か？ */
    private boolean canClose() {
        final WindowContext wc = DataProvider.window();
        return !choosingInput() && !wc.isShowingSubWindow() && wc.getStatus().canClose;
    }

    /** アプリ設定の表示が可能か？ */
    private boolean canAppSettings() {
        final WindowContext wc = DataProvider.window();
        return !choosingInput() && !wc.isShowingSubWindow() && wc.getStatus().canAppSettings;
    }

    /** 譜面速度の変更が可能か？ */
    private boolean canChangeChartSpeed() {
        final boolean isEdittingLayout = DataProvider.window().isEdittingLayout();
        // Chart speed keys are additionally blocked while the layout is being edited.
        return !isEdittingLayout && canPlaybackControl();
    }

    /** 状態に応じてUIの有効化・無効化を更新する */
    private void updateUiEnable() {
        // The volume slider and time label are never disabled here; the volume keys likewise use
        // an always-true condition.
        final boolean canNotPlaybackCtrl = !canPlaybackControl();
        final boolean canNotOpen = !canOpen();
        final boolean canNotClose = !canClose();
        final boolean canNotAppSettings = !canAppSettings();

        // 再生シークバー
        mPlaybackSlider.setDisabled(canNotPlaybackCtrl);

        // 再生制御ボタン
        mStopButton.setDisabled(canNotPlaybackCtrl);
        mBackwardButton.setDisabled(canNotPlaybackCtrl);
        mPlayButton.setDisabled(canNotPlaybackCtrl);
        mForwardButton.setDisabled(canNotPlaybackCtrl);

        // その他のアプリ制御
        mOpenFileButton.setDisabled(canNotOpen);
        mOpenFolderButton.setDisabled(canNotOpen);
        mCloseButton.setDisabled(canNotClose);
        mAppSettingsButton.setDisabled(canNotAppSettings);
    }

    /** 状態に応じて再生一時停止ボタンの表示を更新する */
    private void updatePlayButton() {
        final WindowContext wc = DataProvider.window();
        final GdxUiManager uim = wc.getUiManager();
        final MainStatus status = wc.getStatus();
        // The play/pause icon swap is left to GdxUiManager and is driven only by
        // MainStatus.isPlaying().
        uim.updatePlayButton(mPlayButton, status.isPlaying());
    }

    /**
     * [Swingコールバック] ファイルやフォルダが選択された際の処理 ({@link FileChooser} コールバック)
     * 
     * @param selectedPath 選択されたパス
     * @param fromFolder   フォルダからの呼び出しか？
     */
    private void selectedInput(final Path selectedPath, boolean fromFolder) {
        Log.start("selectedPath=%s", selectedPath);

        // This runs on the libGDX thread, posted by the chooser callback, so touching widgets and
        // config here needs no extra synchronization.
        final WindowContext wc = DataProvider.window();

        // ウィンドウを前面化
        wc.moveToForeground();

        // A null path skips the play request, but the window is still brought forward and the
        // chooser is still disposed.
        if (Objects.nonNull(selectedPath)) {
            // リクエスト送信
            final String callFrom = fromFolder ? "OPEN-FOLDER" : "OPEN-FILE";
            // Only when the request actually reached the process is the last-open folder saved.
            if (DataProvider.process().sendRequestPlay(selectedPath.toString(), callFrom)) {
                // 実際にプロセスに送信できた場合のみ保存データを更新
                final Path savePath = Files.isDirectory(selectedPath) ? selectedPath : selectedPath.getParent(); // ディレクトリ保存を想定
                // A selected folder is stored as is, while a file stores its parent. For example,
                // a.bms inside folder songs stores songs.
                UserConfig.lastOpenFolder.set(savePath);
                DataProvider.settings().refreshUserConfig();
            }
        }

        // Its result replaces mFileChooser before updateUiEnable, so the controls are re-evaluated
        // with the chooser's new state.
        mFileChooser = wc.disposeFileChooser();

        updateUiEnable();
        Log.end();
    }

    /**
     * For example, a 1280-pixel-wide screen gives a strip 910 wide and 70 high at the origin.
     */
    @Override
    protected void bounds(int screenWidth, int screenHeight, Rectangle target) {
        // 画面左下を基準に、横幅は画面幅から 370 を引いた分、高さは 70
        target.set(0.0f, 0.0f, screenWidth - 370, 70.0f);
    }

    /** UIの初期化を行う */
    private void initUi() {
        // initUi must run after every widget exists, since it touches the buttons and the volume
        // slider.
        updateUiEnable();
        updatePlayButton();

        // ユーザによる設定値からのみ初期化
        final SettingsContext settings = DataProvider.settings();
        // No mEdittingVolume guard is used here. When this changes the slider value,
        // VolumeSliderEvent passes it through volumeFunction, which also applies the stored volume
        // to the audio device.
        mVolumeSlider.setValue(settings.masterVolume);
    }

    @Override
    protected Actor createUi() {
        // The order is: create the widgets with their listeners, lay them out in nested tables,
        // register the key handlers on the stage root, and finally call initUi.
        final GdxUiManager uim = DataProvider.window().getUiManager();

        // UIコンポーネント作成

        mPlaybackSlider = uim.newPlaybackSlider();
        mPlaybackSlider.addListener(new PlaybackSliderEvent());
        mStopButton = uim.newPlaybackCtrlButton("stop");
        mStopButton.addListener(new StopButtonPressed());

        mBackwardButton = uim.newPlaybackCtrlButton("backward");
        mBackwardButton.addListener(new BackwardButtonPressed());

        mPlayButton = uim.newPlaybackCtrlButton("play");
        mPlayButton.addListener(new PlayButtonPressed());

        mForwardButton = uim.newPlaybackCtrlButton("forward");
        mForwardButton.addListener(new ForwardButtonPressed());

        mSpeakerImage = uim.newSpeakerImage();

        mVolumeSlider = uim.newVolumeSlider();
        mVolumeSlider.addListener(new VolumeSliderEvent());

        mTimeLabel = uim.newNormalLabel("");

        mOpenFileButton = uim.newPlaybackCtrlButton("openfile");
        mOpenFileButton.addListener(new OpenFilePressed());

        mOpenFolderButton = uim.newPlaybackCtrlButton("openfolder");
        mOpenFolderButton.addListener(new OpenFolderPressed());

        mCloseButton = uim.newPlaybackCtrlButton("closefile");
        mCloseButton.addListener(new CloseFilePressed());

        mAppSettingsButton = uim.newPlaybackCtrlButton("appsettings");
        mAppSettingsButton.addListener(new AppSettingsPressed());

        // ボタン・スライダー・ラベル類を配置するテーブルを作る
        final Table controller = new Table();

        controller.setDebug(false);
        // Cells default to no padding, so every gap in the button row comes from the explicit
        // padLeft values.
        controller.defaults().pad(0.0f);

        // stop-backward-play/pause-forward
        controller.add(mStopButton).size(SZ_BUTTON);
        controller.add(mBackwardButton).size(SZ_BUTTON).padLeft(20.0f);
        controller.add(mPlayButton).size(SZ_BUTTON).padLeft(5.0f);
        controller.add(mForwardButton).size(SZ_BUTTON).padLeft(5.0f);

        // volume-icon, volume-slider, time
        controller.add(mSpeakerImage).padLeft(40.0f);
        controller.add(mVolumeSlider).width(W_VOLUME).padLeft(10.0f);
        // The time label cell expands and fills, which pushes the open/folder/close/settings
        // buttons to the right edge of the row.
        controller.add(mTimeLabel).width(W_TIME).padLeft(20.0f).expandX().fillX().left();

        // openfile-openfolder-closefile-appsettings
        controller.add(mOpenFileButton).size(SZ_BUTTON);
        controller.add(mOpenFolderButton).size(SZ_BUTTON).padLeft(5.0f);
        controller.add(mCloseButton).size(SZ_BUTTON).padLeft(5.0f);
        controller.add(mAppSettingsButton).size(SZ_BUTTON).padLeft(5.0f);

        // 再生シークバーと↑のテーブルを縦に並べる外側のテーブル
        final Table area = new Table();

        area.setDebug(false);
        area.defaults().padLeft(W_PAD_HORIZONTAL).padRight(W_PAD_HORIZONTAL).padTop(0.0f).padBottom(0.0f);
        area.setBackground(uim.getPlaybackCtrlBackground());

        // The outer table has two rows: the full-width seek slider on top, and the control row
        // below it.
        area.add(mPlaybackSlider).height(H_PLAYBACK_ROW).expand().fillX().row();
        area.add(controller).top().padBottom(5.0f).expand().fillX();

        // キー入力リッスンなどの機能を設定
        this.getStage().getRoot()
            .addListener(new KeyInputListener(
                // playback control
                InputUtil.keyHandler(Keys.F1, false, false, this::canPlaybackControl, this::stopFunction),
                InputUtil.keyHandler(Keys.F2, false, false, this::canPlaybackControl, this::backwardFunction),
                InputUtil.keyHandler(Keys.LEFT, false, false, this::canPlaybackControl, this::backwardFunction),
                InputUtil.keyHandler(Keys.F3, false, false, this::canPlaybackControl, this::playFunction),
                InputUtil.keyHandler(Keys.ENTER, false, false, this::canPlaybackControl, this::playFunction),
                InputUtil.keyHandler(Keys.F4, false, false, this::canPlaybackControl, this::forwardFunction),
                InputUtil.keyHandler(Keys.RIGHT, false, false, this::canPlaybackControl, this::forwardFunction),

                // volume
                InputUtil.keyHandler(Keys.LEFT, false, true, () -> true, this::volumeFunction),
                InputUtil.keyHandler(Keys.RIGHT, false, true, () -> true, this::volumeFunction),

                // seek
                InputUtil.keyHandler(Keys.LEFT, true, false, this::canPlaybackControl, this::seekFunction),
                InputUtil.keyHandler(Keys.RIGHT, true, false, this::canPlaybackControl, this::seekFunction),
                InputUtil.keyHandler(Keys.HOME, false, false, this::canPlaybackControl, this::seekFunction),

                // open / close / app settings
                InputUtil.keyHandler(Keys.F9, false, false, this::canOpen, this::openFileFunction),
                InputUtil.keyHandler(Keys.F10, false, false, this::canOpen, this::openFolderFunction),
                InputUtil.keyHandler(Keys.F11, false, false, this::canClose, this::closeFileFunction),
                InputUtil.keyHandler(Keys.F12, false, false, this::canAppSettings, this::appSettingsFunction),

                // chart speed
                InputUtil.keyHandler(Keys.NUM_1, false, false, this::canChangeChartSpeed, this::chartSpeedFunction),
                InputUtil.keyHandler(Keys.NUM_2, false, false, this::canChangeChartSpeed, this::chartSpeedFunction)));

        // 内部情報の初期化後、Tableオブジェクトを返却
        initUi();
        // The key handlers map F1–F4, ENTER, and plain LEFT/RIGHT to playback, and F9–F12 to
        // open/close/settings. NUM_1/NUM_2 change chart speed and HOME rewinds. LEFT and RIGHT are
        // bound three times with differing boolean flags, choosing between skip, volume and seek.
        // The volume bindings use an always-true condition.
        return area;
    }
}
