/*
 * Mixes every playing sound into one 16-bit PCM block per cycle and writes it to a PortAudio
 * blocking output stream, on a thread that the constructor starts. A fixed pool of SoundTrack
 * objects, sized to the device polyphony, backs all playback. obtainTrack moves a track from a
 * free stack to the end of a dense playing array, and releaseTrack moves it back. Both expect the
 * caller to hold this object's monitor, which the sound buffers and the mixing step take. Timing
 * and count statistics build up until snapshotStatistics returns them and restarts them. dispose
 * interrupts the thread and waits for it, and the thread then closes the stream and drops the work
 * arrays.
 */
package com.brarivo.app.jbmplay.audio.portaudio;

import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.DeviceOption;
import com.brarivo.app.jbmplay.audio.DeviceStatistics;
import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.audio.SoundLoader;
import com.brarivo.lib.util.Assertion;
import com.portaudio.BlockingStream;
import com.portaudio.PortAudio;
import com.portaudio.StreamParameters;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * PortAudioによるデバイス実装。
 */
class PaDevice implements AudioDevice {
    /** デバイスのサンプリング周波数[Hz] */
    private int mSampleRate;
    /** デバイスのチャンネル数 */
    private int mChannels;
    /** デバイスのフレームレート[fps] */
    private int mFrameRate;
    /** 同時再生最大数 */
    private int mDevicePolyphony;
    /** サウンドの同時再生最大数 */
    private int mSoundPolyphony;
    /** マスタボリューム 0.0f～1.0f。 */
    private float mMasterVolume;
    /** PCM出力中断フラグ。 */
    private boolean mSuspend;
    /** INTERNAL：PortAudioエラーによりデバイス消失状態であることを表す。 */
    private boolean mLost;

    /** INTERNAL：PortAudio上のデバイス。フレーム数単位でPCMを書き出す。 */
    private BlockingStream mStream;
    /** INTERNAL：PortAudioへのPCM書き込みバッファのフレーム数 */
    private int mNumBufferFrames;

    /** INTERNAL：PortAudioへ書き込むPCMバッファ。サンプル単位。 */
    private short[] mBuffer;
    /** INTERNAL：mBufferをすべて0にしたバッファ。無音出力時に使用する */
    private short[] mEmpty;
    /** INTERNAL：PCM加算時のアキュムレータ */
    private double[] mAcc;
    /** INTERNAL：再生トラックへの採番カウンタ */
    private long mIdCounter;
    /** INTERNAL：再生トラック数 */
    private int mNumPlaying;
    /** INTERNAL：再生トラックの空き数 */
    private int mNumFree;
    /** INTERNAL：再生トラック配列 */
    private SoundTrack[] mPlayingTracks;
    /** INTERNAL：再生トラックの空きリスト */
    private SoundTrack[] mFreeTracks;

    /** 統計情報を保護するためのロックオブジェクト */
    private Object mLockStat;
    /** 統計情報：続くミキシング回数 */
    private long mMixingCount;
    /** 統計情報：1回のミキシング処理の平均所要時間[ns] */
    private long mMixingAvg;
    /** 統計情報：1回のミキシング処理の最少所要時間[ns] */
    private long mMixingMin;
    /** 統計情報：1回のミキシング処理の最大所要時間[ns] */
    private long mMixingMax;
    /** 統計情報：続くPCM出力回数 */
    private long mWriteCount;
    /** 統計情報：1回のPCM出力の平均所要時間[ns] */
    private long mWriteAvg;
    /** 統計情報：1回のPCM出力の最少所要時間[ns] */
    private long mWriteMin;
    /** 統計情報：1回のPCM出力の最大所要時間[ns] */
    private long mWriteMax;
    /** 統計情報：最大同時再生数 */
    private int mPolyphonyMax;
    /** 統計情報：デバイス同時再生数超過により消失した再生リクエストの数 */
    private long mLostPlaybackCountDevice;
    /** 統計情報：サウンド同時再生数超過により消失した再生リクエストの数 */
    private long mLostPlaybackCountSound;

    /** サウンドのロード済み個数。 */
    private int mSoundCount;
    /** サウンドのロード済み総量[Byte]。 */
    private long mSoundTotalBytes;

    /** INTERNAL：PCM送信スレッド */
    private Thread mThread;
    /** PCM書き込み用パラメータを設定するためのディスクリプタ */
    private PaDescription mDescription;

    /** 時間未設定を表す値 */
    private static final long NO_TIME = -1;

    /**
     * ディスクリプタとオプションを指定してインスタンスを作成し、かつ起動を開始する。
     *
     * @param description PortAudio上のデバイスのディスクリプタ
     * @param option デバイスオプション
     */
    PaDevice(PaDescription description, DeviceOption option) {
        mDescription = description;
        mSampleRate = option.getSampleRate();
        mChannels = option.getChannels();
        mFrameRate = option.getFrameRate();
        mDevicePolyphony = option.getDevicePolyphony();
        mSoundPolyphony = option.getSoundPolyphony();
        // Master volume starts at half scale; setMasterVolume accepts 0.0 to 1.0.
        mMasterVolume = 0.5f;
        mSuspend = false;
        mLost = false;

        mNumBufferFrames = option.getBufferFrameCount();
        // Buffers are sized in samples, frames times channels: 512 frames in stereo give 1024
        // entries, and the silence block and the double accumulator use the same length.
        mBuffer = new short[mNumBufferFrames * mChannels];
        mEmpty = new short[mBuffer.length];
        mAcc = new double[mBuffer.length];
        // 再生トラック準備。
        // 同時再生最大数を確保する（プリロードを維持）。
        mIdCounter = 0;
        mNumPlaying = 0;
        // Every track object is created here and starts on the free stack with index i, so
        // obtainTrack reuses these objects instead of creating new ones.
        mNumFree = mDevicePolyphony;
        mPlayingTracks = new SoundTrack[mDevicePolyphony];
        mFreeTracks = new SoundTrack[mDevicePolyphony];
        for(int i = 0; i < mDevicePolyphony; i++) {
            mFreeTracks[i] = new SoundTrack(i);
        }

        // resetStatistics touches only plain fields, so it can run before the lock object exists.
        resetStatistics();
        mLockStat = new Object();

        StreamParameters sp = new StreamParameters();
        sp.device = description.getDeviceIndex();
        sp.channelCount = mChannels;
        sp.sampleFormat = PortAudio.FORMAT_INT16;
        sp.suggestedLatency = description.getDefaultLowOutputLatency();
        // PortAudioオープン。
        mStream = PortAudio.openStream(null, sp, mSampleRate, mNumBufferFrames, 0);

        // PCM送信スレッドの起動
        mThread = new Thread(this::streaming, "pa-streaming");
        // The thread starts last because streaming reads the stream and the buffers set up above.
        mThread.setPriority(Thread.NORM_PRIORITY + 1);
        mThread.start();
    }

    @Override
    public synchronized int getSampleRate() {
        // Each public accessor first checks that dispose has not run, so calls after disposal
        // throw IllegalStateException.
        assertIsAlive();
        return mSampleRate;
    }

    @Override
    public synchronized int getChannels() {
        assertIsAlive();
        return mChannels;
    }

    @Override
    public synchronized int getFrameRate() {
        assertIsAlive();
        return mFrameRate;
    }

    @Override
    public synchronized PaDescription getDescription() {
        assertIsAlive();
        return mDescription;
    }

    @Override
    public synchronized int getDevicePolyphony() {
        assertIsAlive();
        return mDevicePolyphony;
    }

    @Override
    public synchronized int getSoundPolyphony() {
        assertIsAlive();
        return mSoundPolyphony;
    }

    @Override
    public synchronized float getMasterVolume() {
        assertIsAlive();
        return mMasterVolume;
    }

    @Override
    public synchronized void setMasterVolume(float volume) {
        assertIsAlive();
        Assertion.assertArgRange(volume, 0.0f, 1.0f, "volume");
        mMasterVolume = volume;
    }

    @Override
    public synchronized boolean isSuspended() {
        assertIsAlive();
        return mSuspend;
    }

    @Override
    public synchronized void suspend() {
        assertIsAlive();
        // This only sets a flag: the streaming thread then writes silence instead of mixing, and
        // no track position advances while suspended.
        mSuspend = true;
    }

    @Override
    public synchronized void resume() {
        assertIsAlive();
        mSuspend = false;
    }

    @Override
    public synchronized DeviceStatistics snapshotStatistics() {
        assertIsAlive();

        DeviceStatistics stat = new DeviceStatistics();
        synchronized(mLockStat) {
            stat.snapshotTimeMs = System.currentTimeMillis();
            // An average of -1 means no timed cycle since the last reset, so all four figures
            // report zero, including the count.
            if(mMixingAvg == -1) {
                stat.mixingCount = 0;
                stat.mixingAvgTimeNs = 0;
                stat.mixingMinTimeNs = 0;
                stat.mixingMaxTimeNs = 0;
            } else {
                stat.mixingCount = mMixingCount;
                stat.mixingAvgTimeNs = mMixingAvg;
                stat.mixingMinTimeNs = mMixingMin;
                stat.mixingMaxTimeNs = mMixingMax;
            }
            if(mWriteAvg == -1) {
                stat.writeCount = 0;
                stat.writeAvgTimeNs = 0;
                stat.writeMinTimeNs = 0;
                stat.writeMaxTimeNs = 0;
            } else {
                stat.writeCount = mWriteCount;
                stat.writeAvgTimeNs = mWriteAvg;
                stat.writeMinTimeNs = mWriteMin;
                stat.writeMaxTimeNs = mWriteMax;
            }
            stat.polyphonyMax = mPolyphonyMax;
            // The id counter is the number of playback ids issued so far; resetStatistics does not
            // touch it.
            stat.publishedPlaybackIdCount = mIdCounter;
            stat.lostPlaybackCountDevice = mLostPlaybackCountDevice;
            stat.lostPlaybackCountSound = mLostPlaybackCountSound;
            stat.soundCount = mSoundCount;
            stat.soundTotalBytes = mSoundTotalBytes;
            // Reading and restarting share the lock that the write timing holds, so each snapshot
            // covers the cycles since the previous one; the sound count and total bytes also
            // restart at zero.
            resetStatistics();
        }
        return stat;

    }

    @Override
    public <T> SoundBuffer loadSound(T source, SoundLoader<T> loader) throws IOException {
        Assertion.assertArgNotNull(loader, "loader");
        // 本メソッドは時間のかかる動作をするがlockしない。
        ShortBuffer pcm = loader.load(this, source);
        if(Objects.isNull(pcm)) {
            throw new IOException("Failed to load sound (returned null buffer)");
        }

        PaSoundBuffer newBuffer = null;
        synchronized(this) {
            assertIsAlive();
            // limit() counts 16-bit samples, so doubling it gives bytes: 88200 stereo samples are
            // 176400 bytes, or 44100 frames.
            int numFrames = bytesToFrames(pcm.limit() * 2);
            newBuffer = new PaSoundBuffer(this, pcm, 0, numFrames);
            notifyCreatingSoundBuffer(newBuffer);
        }
        return newBuffer;
    }

    @Override
    public void dispose() {
        // PCM送信スレッドに割り込みをかける。
        // スレッド終了を待機すること。
        // 本メソッドはロックしない。その待機が長すぎる場合があるため。
        // 実際には単にmThreadを読み書きしているだけなのでロックの必要もないが
        // この後のthreadを見ての動作を正しく同期する必要があるため、
        // この処理単位のみのロック区間を設ける。
        final Thread thread = mThread;
        synchronized(this) {
            // A second dispose finds mThread null and throws.
            if(Objects.isNull(thread)) {
                throw new IllegalStateException("Audio device was already disposed");
            }
        }
        try {
            // The streaming loop sees the interrupt flag after its current write, or ends at once
            // if it is sleeping in the lost state.
            thread.interrupt();
            thread.join();
        } catch(InterruptedException ex) {
            // 終了待ちで割り込まれた。
            return;
        }
        finally {
            // Clearing mThread in finally marks the device disposed even if this wait is itself
            // interrupted; isDisposed reads only this field.
            mThread = null;
        }
    }

    double framesToSeconds(int frames) {
        // At 44100 Hz, 22050 frames are 0.5 seconds.
        return ((double)frames) / mSampleRate;
    }

    int secondsToFrames(double seconds) {
        // The cast truncates: at 44100 Hz, 0.01 s is 441 frames and 0.00001 s becomes 0.
        return (int)(seconds * mSampleRate);
    }

    int bytesToFrames(int bytes) {
        // Each sample takes 2 bytes per channel, so 1000 bytes in stereo are 250 frames; a
        // remainder is dropped.
        return bytes / (2 * mChannels);
    }

    SoundTrack obtainTrack(PaSoundBuffer buffer, double position, float volume, float pitch,
            boolean loop) {
        // Returns null when disposed or when every device track is in use. Otherwise it pops the
        // last free track, appends it to the playing array and gives it the next id, starting at
        // 1. Its callers in these files hold the device monitor.
        if(isDisposed()) { return null; }
        if(mNumFree <= 0) { return null; }
        int indexFreeTail = mNumFree - 1;
        SoundTrack context = mFreeTracks[indexFreeTail];
        mFreeTracks[indexFreeTail] = null;
        mNumFree--;
        int indexPlaying = mNumPlaying;
        mPlayingTracks[indexPlaying] = context;
        mNumPlaying++;
        mIdCounter++;
        context.attach(indexPlaying, mIdCounter, buffer, position, volume, pitch, loop);
        return context;
    }

    /**
     * Returns a track to the free stack and fills its playing slot with the last playing track, so
     * the array stays dense. With playing [A, B, C], releasing A gives [C, B] and sets C's index
     * to 0; releasing the tail C gives [A, B].
     */
    boolean releaseTrack(long playbackId, SoundTrack track) {
        if(isDisposed()) { return false; }
        // 古いIDのトラックはすでに他の再生が使用している可能性があるので何もしない。
        if(playbackId != track.playbackId) { return false; }

        int releasedIndex = track.indexOnPlaying;
        track.detach();
        mFreeTracks[mNumFree] = track;
        mNumFree++;
        int indexTail = mNumPlaying - 1;
        // 末尾のトラックを解放した位置へ移動する。
        mPlayingTracks[releasedIndex] = mPlayingTracks[indexTail];
        mPlayingTracks[releasedIndex].indexOnPlaying = releasedIndex;
        mPlayingTracks[indexTail] = null;
        mNumPlaying--;
        return true;
    }

    boolean isDisposed() {
        return Objects.isNull(mThread);
    }

    void assertIsAlive() {
        if(isDisposed()) {
            throw new IllegalStateException("Audio device was disposed");
        }
    }

    void notifyCreatingSoundBuffer(PaSoundBuffer target) {
        mSoundCount++;
        mSoundTotalBytes += target.getBufferSize();
    }

    void notifyDisposingSoundBuffer(PaSoundBuffer target) {
        mSoundCount--;
        mSoundTotalBytes -= target.getBufferSize();
    }

    void notifyLostPlaybackDevice(PaSoundBuffer cause) {
        mLostPlaybackCountDevice++;
    }

    void notifyLostPlaybackSound(PaSoundBuffer cause) {
        mLostPlaybackCountSound++;
    }

    private void streaming() {
        boolean interrupted = false;
        mStream.start();
        while(!interrupted) {
            // Silence is written while suspended or idle, so the stream still gets one block per
            // cycle and the blocking write keeps pacing the loop.
            if(mSuspend || mNumPlaying == 0) {
                interrupted = write(mEmpty, mNumBufferFrames);
            } else {
                // ミキシング。
                synchronized(this) {
                    // Mixing holds the device monitor, the same one every sound buffer call takes,
                    // so track lists cannot change mid-mix.
                    long t = System.nanoTime();
                    mixing();
                    t = System.nanoTime() - t;
                    mMixingCount += 1;
                    // This is a running half-and-half blend, not a mean over all cycles: a
                    // previous 100 ns and a new 200 ns give 150 ns.
                    mMixingAvg = mMixingAvg == -1 ? t : (mMixingAvg + t) / 2;
                    mMixingMin = mMixingMin == -1 ? t : Math.min(mMixingMin, t);
                    mMixingMax = mMixingMax == -1 ? t : Math.max(mMixingMax, t);
                }

                // 演奏データ書き込み
                synchronized(mLockStat) {
                    long t = System.nanoTime();
                    // The write is timed under the statistics lock, so snapshotStatistics waits
                    // for a write in progress.
                    interrupted = write(mBuffer, mNumBufferFrames);
                    t = System.nanoTime() - t;
                    mWriteCount += 1;
                    mWriteAvg = mWriteAvg == -1 ? t : (mWriteAvg + t) / 2;
                    mWriteMin = mWriteMin == -1 ? t : Math.min(mWriteMin, t);
                    mWriteMax = mWriteMax == -1 ? t : Math.max(mWriteMax, t);
                }
            }
            // write returns true only when interrupted while sleeping in the lost state; otherwise
            // the interrupt flag set by dispose ends the loop here.
            interrupted = interrupted || Thread.currentThread().isInterrupted();
        }

        // ストリームと作業領域の解放。
        synchronized(this) {
            // Teardown holds the monitor so buffer calls don't see half-cleared state; with
            // mNumFree at zero, obtainTrack returns null from here on.
            mStream.stop();
            mStream.close();
            mStream = null;
            mBuffer = null;
            mEmpty = null;
            mAcc = null;
            mIdCounter = 0;
            mNumPlaying = 0;
            mNumFree = 0;
            mPlayingTracks = null;
            mFreeTracks = null;
        }
    }

    private void mixing() {
        // The peak counts every playing track, paused ones included.
        mPolyphonyMax = Math.max(mPolyphonyMax, mNumPlaying);
        // アキュムレータ消去。
        Arrays.fill(mAcc, 0.0f);
        // 一時停止中でないトラックのPCMを加算する。
        for(int i = 0; i < mNumPlaying; i++) {
            SoundTrack track = mPlayingTracks[i];
            if(track.pausing) { continue; }
            track.accumulatePcm(mAcc, mNumBufferFrames);
        }
        // 音量変換（マスタボリューム・サチレート）。
        for(int i = 0; i < mAcc.length; i++) {
            // A summed sample of 80000 at master volume 0.5 gives 40000 and clamps to 32767;
            // -50000 gives -25000 and passes unchanged.
            double acc = mAcc[i] * mMasterVolume;
            short pcm = (short)Math.max(-32768.0, Math.min(32767.0, acc));
            mBuffer[i] = pcm;
        }

        // 再生位置のインクリメントと終了判定。
        for(int i = 0; i < mNumPlaying; /* please calc index below */) {
            SoundTrack track = mPlayingTracks[i];
            if(!track.isPlaying()) {
                i++;
                continue;
            }
            // After moving on by one block of frames, a track whose isRemained is false is removed
            // through its own buffer, which also returns it to the device pool.
            track.advance(mNumBufferFrames);
            if(!track.isRemained()) {
                // 末尾のトラックがこの位置へ移動するためインデックスは進めない。
                track.buffer.removeTrackByPlaybackId(track.playbackId);
                continue;
            }
            i++;
        }
    }

    /**
     * Returns true only when the thread should stop, that is, on an interrupt during the
     * lost-state sleep. Any exception from the stream write sets mLost. From then on each call
     * sleeps 10 ms instead of writing, so the loop does not spin; nothing in this class clears
     * mLost.
     */
    private boolean write(short[] buffer, int numFrames) {
        try {
            if(!mLost) {
                mStream.write(buffer, numFrames);
                return false;
            } else {
                try {
                    Thread.sleep(10);
                } catch(InterruptedException ex) {
                    return true;
                }
                return false;
            }
        } catch(Exception ex) {
            // 書き込みに失敗したらデバイス消失として扱う。
            mLost = true;
            return false;
        }
    }

    private void resetStatistics() {
        mMixingCount = 0;
        mMixingAvg = -1;
        mMixingMin = -1;
        mMixingMax = -1;
        mWriteCount = 0;
        mWriteAvg = -1;
        mWriteMin = -1;
        mWriteMax = -1;
        // The peak restarts from the number of tracks playing now, not from zero.
        mPolyphonyMax = mNumPlaying;
        mLostPlaybackCountDevice = 0;
        mLostPlaybackCountSound = 0;

        mSoundCount = 0;
        mSoundTotalBytes = 0;
    }
}
