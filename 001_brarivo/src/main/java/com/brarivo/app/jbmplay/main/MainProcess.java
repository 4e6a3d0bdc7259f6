/*
 * Coordinates the player process as one shared instance. firstSetup runs once and brings up the
 * archive, BMS and AVIO native libraries and the sound and image managers. loop then idles while
 * no window exists and stops once the configured cache time has passed. IPC callbacks create the
 * MainWindow and PlaybackContext through setupMainWindow, and loop then rebuilds audio, runs the
 * LWJGL3 application until it closes, saves the user config and logs statistics. mMainWindow and
 * mPlayback are switched under mLockMainWindow, and firstSetup must run before loop, because loop
 * uses the managers it creates.
 */
package com.brarivo.app.jbmplay.main;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.AudioSystem;
import com.brarivo.app.jbmplay.audio.DeviceDescription;
import com.brarivo.app.jbmplay.audio.DeviceOption;
import com.brarivo.app.jbmplay.avio.AvioUtil;
import com.brarivo.app.jbmplay.avio.SoundReader;
import com.brarivo.app.jbmplay.avio.VideoReader;
import com.brarivo.app.jbmplay.draw.DrawSystem;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.global.FatalInitializeError;
import com.brarivo.app.jbmplay.global.InitFunction;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.ProcessContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.material.ImageManager;
import com.brarivo.app.jbmplay.material.SoundManager;
import com.brarivo.app.jbmplay.material.TextureDisposer;
import com.brarivo.app.jbmplay.material.VideoMaterialFrame;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.archive.ArchiveManager;
import com.brarivo.lib.bldt.DifficultyTables;
import com.brarivo.lib.bms.BmsLibrary;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.Disposable;
import com.brarivo.lib.util.OsDepend;
import com.brarivo.lib.util.StopWatch;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;

/**
 * 全体処理開始クラス。
 */
public class MainProcess implements Disposable, ProcessContext, RequestCallback {
    /**
     * Created eagerly and reached only through getInstance, since the constructor is private.
     */
    private static MainProcess sInstance = new MainProcess();

    /**
     * Non-null from the first setupMainWindow call until the LWJGL application in loop returns;
     * loop uses its nullness to choose between idling and running a window.
     */
    private MainWindow mMainWindow = null;
    private SettingsContext mSettings = new SettingsContext();
    /**
     * Created and cleared together with mMainWindow.
     */
    private PlaybackContext mPlayback = null;

    private TextureDisposer mTextureDisposer = new TextureDisposer();

    /**
     * Idle deadline in System.nanoTime units; once it is passed with no window open,
     * isContinueMain ends loop. Set by resetTimeout.
     */
    private long mTimeoutNs = -1;

    private AudioDevice mAudioDevice;
    private SoundManager mSoundManager;
    private ImageManager mImageManager;
    /**
     * Reset to null by firstSetup and dispose; otherwise changed only through setMmsGroupName.
     */
    private String mMmsGroupName;

    /**
     * Guards the creation and clearing of mMainWindow and mPlayback against IPC callbacks and the
     * loop's cleanup.
     */
    private Object mLockMainWindow = new Object();

    public static MainProcess getInstance() {
        return sInstance;
    }

    private MainProcess() {
    }

    /**
     * プレイヤーのメインウィンドウを返す。 プレイバックが発生していない場合は何時でも {@code null} が返る。
     *
     * @return プレイヤーのメインウィンドウ
     */
    public MainWindow getMainWindow() {
        return mMainWindow;
    }

    /**
     * ユーザ／アプリケーションの各種設定を返す。
     *
     * @return ユーザ／アプリケーションの設定
     */
    public SettingsContext getSettings() {
        return mSettings;
    }

    /**
     * プレイバック共有コンテキストを返す。 プレイバックが発生していない場合は常に {@code null} を返す。
     *
     * @return プレイバック共有コンテキスト
     */
    public PlaybackContext getPlayback() {
        return mPlayback;
    }

    /**
     * ゲームループ開始
     */
    public void loop() throws Throwable {
        Log.start();

        // Starts the idle countdown at loop entry, so a process that never gets a window request
        // exits after the cache time.
        resetTimeout();

        // ウィンドウ表示中、またはタイムアウト前はループを継続
        while (isContinueMain()) {
            // With no window, polls every 100 ms until a callback creates one or the timeout ends
            // the loop; an interrupt logs a warning and breaks out to final cleanup.
            if (Objects.isNull(mMainWindow)) {
                try {
                    Thread.sleep(100);
                    continue;
                } catch (InterruptedException ex) {
                    Log.warn("NOTICE! Un-expected interrupt");
                }
                break;
            }

            // プレイ毎にAudioSystemを初期化し直す
            var audioSystem = AudioSystem.getInstance();
            // Each window session gets a freshly initialized audio system, so the previous
            // session's one is terminated first.
            if (audioSystem.isInitialized())
            {
                Log.debug("Audio-Terminate: START");
                audioSystem.terminate();
                Log.debug("Audio-Terminate: DONE");
            }

            try
            {
                Log.debug("Audio-Initialize: START");
                // The DUMMY architecture is always requested here, which chooseAudioDescription
                // relies on for its fallback.
                audioSystem.initialize(ArchitectureType.DUMMY, ArchitectureType.PORT_AUDIO);
                Log.debug("Audio-Initialize: DONE");
            }
            catch (Error e) {
                throw e;
            }

            // 再生用ハードウェアの選択
            var audioDesc = chooseAudioDescription();
            // The device runs at the chosen description's default sample rate.
            var audioOption = new DeviceOption(audioDesc.getDefaultSampleRate(), 2, 160, 1, 10);
            // mSoundManager must already exist (set in firstSetup) before it can be handed the new
            // device.
            mAudioDevice = audioSystem.createDevice(audioDesc, audioOption);

            // --- MMSマネージャ初期化 ---
            mSoundManager.setAudioDevice(mAudioDevice);

            // Outputにマスターボリューム設定
            float masterVolume = AppSpec.computeActualMasterVolume(UserConfig.masterVolume.get().floatValue());
            // The stored user volume is converted by AppSpec before it reaches the device.
            mAudioDevice.setMasterVolume(masterVolume);

            // --- Swing/UI機能初期化 ---
            InitFunction.initSwingUiAndLocale();

            // --- 表示用文字列初期化 ---
            InitFunction.initTexts();

            // BLDT用ロケール初期化
            Locale locale = AppConfig.displayLanguage.get().getBldtLocale();
            // The difficulty tables use the locale derived from the configured display language.
            DifficultyTables.setLocale(locale);

            // ウィンドウ保存位置
            Long x = UserConfig.windowX.get();
            Long y = UserConfig.windowY.get();
            Long width = UserConfig.windowWidth.get();
            Long height = UserConfig.windowHeight.get();
            boolean maximized = UserConfig.windowMaximized.get();

            // The window cannot shrink below 1000x425; -1 for the maximum means no upper limit in
            // libGDX.
            int minWidth = 1000;
            int minHeight = 425;
            var config = new Lwjgl3ApplicationConfiguration();
            config.setTitle("");
            config.setWindowSizeLimits(minWidth, minHeight, -1, -1);
            config.setWindowPosition(x.intValue(), y.intValue());
            config.setMaximized(maximized);
            config.setWindowedMode(width.intValue(), height.intValue());
            config.setWindowIcon(new String[] { "assets/presentation/app_icon.png" });
            config.useVsync(false);

            // UIループを実行する
            new Lwjgl3Application(mMainWindow, config);

            // Clearing under the lock means a concurrent setupMainWindow either forwards to the
            // old window before this point or creates a new one after it; the timeout restarts
            // from window close.
            synchronized (mLockMainWindow) {
                // Gdx.Application停止操作が終わった後

                mMainWindow = null;
                mPlayback = null;
                resetTimeout();
            }

            try {
                // ユーザ設定保存
                UserConfig.file().save(AppHome.userConfigPath());
                Log.debug("Saved user config");
            }
            catch (IOException e)
            {
                Log.stackTrace("Failed to save user config", e);
            }

            // Statistics are taken before the device is disposed below; nanosecond fields are
            // reported in microseconds by dividing by 1000.
            var audioStats = mAudioDevice.snapshotStatistics();
            long usedSound = mSoundManager.getDataUsed();
            long usedImage = mImageManager.getDataUsed();
            var keyValues = new ArrayList<Object>();
            // The list is flat key/value pairs, with "{" and "}" entries marking nested groups for
            // InfoLog.
            keyValues.addAll(List.of("userConfig", "{"));
            keyValues.addAll(UserConfig.file().toKeyValueList());
            keyValues.add("}");
            keyValues.addAll(List.of(
                "cache", "{",
                "soundKb", ValueUtil.bytesToKiloBytes(usedSound),
                "imageKb", ValueUtil.bytesToKiloBytes(usedImage),
                "}",
                "audioStats", "{",
                "mixingCount", audioStats.mixingCount,
                "mixingAvgTimeUs", audioStats.mixingAvgTimeNs / 1000,
                "mixingMinTimeUs", audioStats.mixingMinTimeNs / 1000,
                "mixingMaxTimeUs", audioStats.mixingMaxTimeNs / 1000,
                "writeCount", audioStats.writeCount,
                "writeAvgTimeUs", audioStats.writeAvgTimeNs / 1000,
                "writeMinTimeUs", audioStats.writeMinTimeNs / 1000,
                "writeMaxTimeUs", audioStats.writeMaxTimeNs / 1000,
                "polyphonyMax", audioStats.polyphonyMax,
                "publishedPlaybackIdCount", audioStats.publishedPlaybackIdCount,
                "lostPlaybackCountDevice", audioStats.lostPlaybackCountDevice,
                "lostPlaybackCountSound", audioStats.lostPlaybackCountSound,
                "soundCount", audioStats.soundCount,
                "soundTotalBytes", audioStats.soundTotalBytes,
                "}"));
            InfoLog.out("Close Main Window", keyValues);

            // Audio Deviceを破棄する
            mAudioDevice = Util.dispose(mAudioDevice);

            // gcBmsInfo reports how many BMS info entries it removed; a log line is written only
            // when that count is positive.
            int numDelBmsInfo = InitFunction.gcBmsInfo();
            if (numDelBmsInfo > 0) {
                InfoLog.out("Delete BMS Info", "numDelete", numDelBmsInfo);
            }
        }

        // Runs only after the loop ends; the managers are only stopped later by dispose.
        mSoundManager.disposeAll(true);
        mImageManager.disposeAll(true);

        // 期待値：0個。それ以外の場合はリソースリーク発生
        var managedList = DrawSystem.getInstance().activeResources().toList();
        int numResourceLeak = managedList.size();
        InfoLog.out("Exited Main Process", List.of(
            "memoryInfo", "{",
                "soundCacheKb", ValueUtil.bytesToKiloBytes(mSoundManager.getDataUsed()),
                "soundMaterialKb", ValueUtil.bytesToKiloBytes(mSoundManager.getMaterialUsed()),
                "imageCacheKb", ValueUtil.bytesToKiloBytes(mImageManager.getDataUsed()),
                "imageMaterialKb", ValueUtil.bytesToKiloBytes(mImageManager.getMaterialUsed()),
                "numResourceLeak", numResourceLeak,
                "}"));

        // リソースリーク存在時、詳細表示する
        if (UserConfig.dumpMemLeak.get() && numResourceLeak > 0) {
            Log.warn("!!! RESOURCE LEAK INFORMATION !!!");
            for (var info : managedList) {
                Log.warn("  %s", info);
            }
        }
        Log.end();
    }

    /**
     * 一度だけ実行する初期化処理を行う。
     */
    public void firstSetup() throws Exception {
        Log.start();
        try {
            var sw = new StopWatch();

            // --- Initialize system-safety ---
            OsDepend.setupHighPrecisionTimer();

            // --- Archive: Initialize ---
            long tmInitArc;
            {
                Log.debug("Archive library: INITIALIZING");
                sw.start();
                try {
                    // ※7Zip JBindingのネイティブライブラリを見つけさせるためにパスを設定する
                    var sevenZipLibPath = makeNativeLibPath("app.library.native.7zip");
                    SevenZip.initSevenZipFromPlatformJAR(sevenZipLibPath.toFile());
                }
                catch (SevenZipNativeInitializationException e)
                {
                    // 初期化失敗時は警告のみ出力して続行する
                    Log.warn("FAILED TO INITIALIZE ARCHIVE LIBRARY!!: %s", e.getMessage());
                }
                ArchiveManager.getInstance().initialize();
                tmInitArc = sw.delta();
                Log.debug("Archive library: INITIALIZED");
            }

            // --- BMS: Initialize ---
            long tmInitBms;
            {
                Log.debug("BMS library: INITIALIZING");
                // UTF-8 and MS932 are passed to the BMS library as its default charsets, in that
                // order.
                BmsLibrary.setDefaultCharsets(StandardCharsets.UTF_8, Charset.forName("MS932"));
                tmInitBms = sw.delta();
                Log.debug("BMS library: INITIALIZED");
            }

            // --- AVIO: Initialize ---
            long tmInitAvio;
            {
                Log.debug("AVIO: INITIALIZING");

                // FFmpeg関連ライブラリ初期化
                try
                {
                    // ※ffmpegのネイティブライブラリを見つけさせるためにパスを設定する
                    var ffmpegLibPath = makeNativeLibPath("app.library.native.ffmpeg");
                    // These JavaCPP properties must be set before any FFmpeg-backed class loads
                    // its natives, which is why they come before the reader constructions below.
                    System.setProperty("org.bytedeco.javacpp.cachedir", ffmpegLibPath.toString());
                    System.setProperty("org.bytedeco.javacpp.cachedir.nosubdir", "true");

                    // ログレベル: エラー
                    AvioUtil.avioSetLogLevel(16);

                    // 注意：以下変に省略しない事
                    // ※ネイティブライブラリを読み込ませるための生成なので例外は無視する
                    try {
                        // The SoundReader is built at 44100 Hz with 2 channels and the VideoReader
                        // with an empty byte array; both exist only to trigger native loading.
                        new SoundReader(44100, 2);
                    } catch (Exception ex) {
                    }
                    try {
                        new VideoReader<>(new byte[0], new VideoMaterialFrame()).close();
                    } catch (Exception ex) {
                    }
                }
                catch (Error e) {
                    //
                    // LibraryのAPIが見つからないエラーがユーザ提示用に伝搬してくるので、
                    // 実固有例外に変換して送出する
                    //
                    throw new FatalInitializeError(e);
                }
                tmInitAvio = sw.delta();
                Log.debug("AVIO: INITIALIZED");
            }

            // --- Sound manager: Initialize ---
            SoundManager soundManager;
            long tmInitSndMan;
            {
                Log.debug("Sound manager: INITIALIZING");
                // Both managers are built into locals and copied to the fields only after every
                // step succeeds, so an earlier failure leaves the fields null.
                soundManager = new SoundManager();
                soundManager.start(AppSpec.SOUND_MANAGER_OPTION);
                tmInitSndMan = sw.delta();
                Log.debug("Sound manager: INITIALIZED");
            }

            // --- Image manager: Initialize ---
            ImageManager imageManager;
            long tmInitImgMan;
            {
                Log.debug("Image manager: INITIALIZING");
                // Textures released by the image manager go through the shared TextureDisposer's
                // reserveDispose.
                imageManager = new ImageManager(mTextureDisposer::reserveDispose);
                imageManager.start(AppSpec.IMAGE_MANAGER_OPTION);
                tmInitImgMan = sw.delta();
                Log.debug("Image manager: INITIALIZED");
            }

            // フィールド反映
            mSoundManager = soundManager;
            mImageManager = imageManager;
            mMmsGroupName = null;

            // Needs the manager fields assigned just above, because it applies the configured
            // cache capacity to both.
            updateCacheSize();

            InfoLog.out("Started Main Process", "initTimes", "{",
                "archive", ValueUtil.nanosToSec(tmInitArc),
                "bms", ValueUtil.nanosToSec(tmInitBms),
                "avio", ValueUtil.nanosToSec(tmInitAvio),
                "mmsSound", ValueUtil.nanosToSec(tmInitSndMan),
                "mmsImage", ValueUtil.nanosToSec(tmInitImgMan),
                "}");
        } finally {
            Log.end();
        }
    }

    /**
     * プレイヤーのメインウインドウを構築 または ウインドウ表示要求があった場合に画面の指示を実行する。
     *
     * @param request 他プロセスからのウインドウ表示要求
     */
    public void setupMainWindow(IpcPacket request) {
        // Serialized with loop cleanup and the other IPC handlers through mLockMainWindow.
        synchronized (mLockMainWindow) {
            Log.start("request=%s", request.getPacketType());

            // Only the first request of a session creates the window and playback context and
            // reloads settings; later requests reuse the open window.
            if (Objects.isNull(mMainWindow)) {
                Log.debug("Created main window");

                mMainWindow = new MainWindow();
                mPlayback = new PlaybackContext();

                // 環境設定を読み込む
                mSettings.refreshAppConfig();
                mSettings.refreshUserConfig();
            }
            else {
                Log.debug("Already shown main window");
            }

            // Only play and show-screen packets are forwarded; any other packet type just ensures
            // the window exists.
            if (request instanceof RequestPlayPacket requestPlay) {
                mMainWindow.onRequestPlay(requestPlay);
            }
            else if (request instanceof ShowScreenPacket requestShowScreen) {
                mMainWindow.onShowScreen(requestShowScreen);
            }
            Log.end();
        }
    }

    /**
     * ゲームループ内での使用リソースを破棄する。
     */
    @Override
    public void dispose() {
        // 各種マネージャを停止し、オーディオデバイスを破棄する
        Log.start();

        // Stops both managers and releases the current audio device; the window fields are left
        // untouched.
        mImageManager.stop();
        mSoundManager.stop();
        mMmsGroupName = null;

        mAudioDevice = Util.dispose(mAudioDevice);

        Log.end();
    }

    @Override
    public AudioDevice getAudioDevice() {
        return mAudioDevice;
    }

    @Override
    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    @Override
    public ImageManager getImageManager() {
        return mImageManager;
    }

    @Override
    public TextureDisposer getTextureDisposer() {
        return mTextureDisposer;
    }

    @Override
    public String getMmsGroupName() {
        return mMmsGroupName;
    }

    @Override
    public void setMmsGroupName(String groupName) {
        mMmsGroupName = groupName;
    }

    /**
     * ファイル選択ダイアログからの選択または起動引数によるBMS再生要求
     *
     * @param path 再生対象のパス
     * @param callFrom 要求元
     * @return 要求の送信に成功した場合 {@code true}
     */
    @Override
    public boolean sendRequestPlay(String path, String callFrom)
    {
        // Sends a play request for the path over IPC to the main socket and returns true once any
        // reply is received, whatever its content. An IOException is logged and yields false.
        Log.start("path=%s, callFrom=%s", path, callFrom);

        InfoLog.out("Selected Input", "from", callFrom, "path", path);

        // ロケーション転送処理
        try (var client = new IpcClient(AppHome.mainSocketPath())) {
            // The client is closed by try-with-resources on both the success and failure paths.
            client.send(new RequestPlayPacket(path, 0D, false));
            var result = client.receive();
            Log.end("result=%s", result);
            return true;
        }
        catch (IOException e)
        {
            Log.stackTrace("Failed to send BMS play request", e);
        }
        Log.end();
        return false;
    }

    @Override
    public void onShowScreen(ShowScreenPacket request) {
        Log.start();
        // The show-screen and play callbacks both delegate to setupMainWindow, which handles
        // locking and packet dispatch.
        setupMainWindow(request);
        Log.end();
    }

    @Override
    public void onRequestPlay(RequestPlayPacket request) {
        Log.start();
        setupMainWindow(request);
        Log.end();
    }

    @Override
    public void onModifiedSettings(ModifiedSettingsPacket request) {
        // Reloads the application config from disk; a load failure only warns, and the previous
        // values are kept. The cache capacity is re-applied either way, with usage logged before
        // and after to show what it evicted. The idle timeout is extended, and an open window is
        // also notified.
        synchronized (mLockMainWindow) {
            Log.start();

            // アプリケーション設定を読み込む
            try
            {
                AppConfig.file().load(AppHome.appConfigPath());
                mSettings.refreshAppConfig();
            }
            catch (IOException e)
            {
                Log.warn("Failed to load app config: cause=%s", e);
            }

            long soundUsedBefore = mSoundManager.getDataUsed();
            long imageUseBefore = mImageManager.getDataUsed();

            updateCacheSize();

            long soundUsedAfter = mSoundManager.getDataUsed();
            long imageUsedAfter = mImageManager.getDataUsed();

            var keyValues = new ArrayList<Object>();
            keyValues.addAll(List.of("newConfig", "{"));
            keyValues.addAll(AppConfig.file().toKeyValueList());
            keyValues.add("}");
            keyValues.addAll(List.of(
                "mms", "{", "sound", "{",
                    "usedKbBefore", ValueUtil.bytesToKiloBytes(soundUsedBefore),
                    "usedKbAfter", ValueUtil.bytesToKiloBytes(soundUsedAfter),
                    "}", "image", "{",
                    "usedKbBefore", ValueUtil.bytesToKiloBytes(imageUseBefore),
                    "usedKbAfter", ValueUtil.bytesToKiloBytes(imageUsedAfter),
                    "}",
                    "}"));
            InfoLog.out("Changed Settings", keyValues);

            resetTimeout();

            if (Objects.nonNull(mMainWindow)) {
                mMainWindow.onModifiedSettings(request);
            }
            Log.end();
        }
    }

    @Override
    public void onPlaybackControl(PlaybackControlPacket request) {
        synchronized (mLockMainWindow) {
            Log.start();

            // A control packet with no window open is dropped; the end log records whether it was
            // forwarded.
            boolean sendRequest = Objects.nonNull(mMainWindow);
            if (sendRequest) {
                mMainWindow.onPlaybackControl(request);
            }
            Log.end("sendRequest=%s", sendRequest);
        }
    }

    /**
     * Returns true whenever a window exists; otherwise it returns true only while System.nanoTime
     * is still below mTimeoutNs.
     */
    private boolean isContinueMain() {
        // ウィンドウ未作成の場合はタイムアウトまで継続する
        if (Objects.isNull(mMainWindow))
        {
            // タイムアウト設定を越えている場合は、継続を中止する
            if (System.nanoTime() >= mTimeoutNs)
            {
                return false;
            }
        }
        else {
            // ウィンドウが存在している場合は状態に問わらず継続とみなす
        }
        return true;
    }

    private void resetTimeout() {
        Log.start();

        // cacheTime is in minutes; for example, 10 sets the deadline to now plus 600,000,000,000
        // ns.
        var cacheTime = Duration.ofMinutes(AppConfig.cacheTime.get());
        long timeoutNs = System.nanoTime() + cacheTime.toNanos();

        mTimeoutNs = timeoutNs;

        Log.end("cacheTime=%dmin", cacheTime.toMinutes());
    }

    /**
     * Picks the default output's device name, then selects among descriptions with that name that
     * can output and are useful. If there is no default output or no match, it falls back to the
     * first DUMMY description.
     */
    private DeviceDescription chooseAudioDescription() {
        Log.start();

        var audioSystem = AudioSystem.getInstance();
        var allDescs = audioSystem.getAllDescriptions();
        var defaultOut = allDescs.stream()
            .filter(d -> d.isDefaultOutput())
            .findFirst();
        if (defaultOut.isEmpty()) {
            Log.warn("Default audio output device is not found, therefore use dummy device");
            Log.end();
            // get() relies on loop having initialized the DUMMY architecture before calling this.
            return allDescs.stream()
                .filter(d -> d.getArchitectureType() == ArchitectureType.DUMMY)
                .findFirst().get(); // ダミーは必ず取得できる
        }

        Optional<DeviceDescription> chosenOut;
        chosenOut = allDescs.stream()
            .filter(d -> d.canOutput())
            .filter(d -> d.isUseful())
            .filter(d -> d.getDeviceName().equals(defaultOut.get().getDeviceName()))
            .sorted((d1, d2) -> -Integer.compare(d1.getRecommendLevel(), d2.getRecommendLevel()))
            .findFirst();
        if (chosenOut.isEmpty()) {
            Log.warn("In '%s', An useful API are not found. Use dummy device", defaultOut.get().getDeviceName());
            Log.end();
            return allDescs.stream()
                .filter(d -> d.getArchitectureType() == ArchitectureType.DUMMY)
                .findFirst().get(); // ダミーは必ず取得できる
        }

        Log.end("chosen=%s", chosenOut.get());
        return chosenOut.get();
    }

    /**
     * キャッシュサイズを再初期化する。
     */
    private void updateCacheSize() {
        // Mms-capacity変更
        long cacheSize = ValueUtil.megaBytesToBytes(AppConfig.cacheCapacity.get());
        Log.start("cacheSize=%d", cacheSize);

        // 音系MMS（音色、音声）のキャッシュ容量を設定する
        mSoundManager.setDataCapacity(cacheSize);
        // 画像系MMS（BGA等）のキャッシュ容量を設定する
        mImageManager.setDataCapacity(cacheSize);

        Log.end();
    }

    /**
     * Resolves the system property's relative path against the parent of the path
     * Util.getModulePath returns for this class. For example, a module at dir/app.jar and a
     * property value of native/7zip give dir/native/7zip, normalized and absolute.
     */
    private static Path makeNativeLibPath(String libPathPropName)
    {
        // ※ネイティブライブラリの配置パスをモジュールの位置から求める
        var modulePath = Util.getModulePath(MainProcess.class);

        // システムプロパティから索引パスを参照する
        String libPathRel = System.getProperty(libPathPropName);

        // バイナリディレクトリからの相対を解決する
        var libPath = modulePath.getParent().resolve(libPathRel).normalize().toAbsolutePath();

        return libPath;
    }
}
