/*
 * Runs the main libGDX window of a BMS chart player. It builds the drawing resources, UI areas,
 * presentation canvas and BmsPlayer in create, then hands IPC packets, window messages and player
 * callbacks to itself, the areas and the canvas on the render thread through Gdx.app.postRunnable.
 * A play request is parked in mNextPlayRequest under mLockPlayRequest. render then unloads the
 * current playback, and onBmsUnloaded opens the requested file, folder or archive and shows
 * LoadingScreen. When loading completes, the player seeks and the loaded audio is checked against
 * a saved BmsInfo record; then playback either starts or pauses behind a dialog. Open sub windows
 * are tracked by nullable fields, and while any is open, drops and new play requests are ignored.
 */
package com.brarivo.app.jbmplay.main;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.ContentLoadException;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.draw.DrawSystem;
import com.brarivo.app.jbmplay.draw.ImageFile;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.BmsInfo;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.PlaybackControlPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.app.jbmplay.main.area.Area;
import com.brarivo.app.jbmplay.main.area.InformationArea;
import com.brarivo.app.jbmplay.main.area.PlaybackCtrlArea;
import com.brarivo.app.jbmplay.main.area.PresentationArea;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.app.jbmplay.main.message.MessageHandler;
import com.brarivo.app.jbmplay.main.message.WindowMessage;
import com.brarivo.app.jbmplay.main.presentation.DpCanvas;
import com.brarivo.app.jbmplay.main.presentation.MaterialImage;
import com.brarivo.app.jbmplay.main.presentation.PresentationCanvas;
import com.brarivo.app.jbmplay.main.presentation.SpCanvas;
import com.brarivo.app.jbmplay.main.screen.LoadingScreen;
import com.brarivo.app.jbmplay.main.screen.NeutralScreen;
import com.brarivo.app.jbmplay.main.screen.PlaybackScreen;
import com.brarivo.app.jbmplay.main.subwindow.AccidentalChange;
import com.brarivo.app.jbmplay.main.subwindow.BldtTool;
import com.brarivo.app.jbmplay.main.subwindow.BmsSelector;
import com.brarivo.app.jbmplay.playback.BmsPlayer;
import com.brarivo.app.jbmplay.playback.KeySound;
import com.brarivo.app.jbmplay.playback.KeySoundType;
import com.brarivo.app.jbmplay.playback.PlaybackEventHandler;
import com.brarivo.app.jbmplay.playback.PlaybackEventSender;
import com.brarivo.app.jbmplay.playback.PlaybackStatus;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.app.jbmplay.util.swing.FileChooser;
import com.brarivo.app.jbmplay.util.swing.Popup;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.archive.ArchiveManager;
import com.brarivo.lib.bldt.ContentDatabase;
import com.brarivo.lib.bldt.UpdateResult;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.StopWatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWWindowPosCallback;

public class MainWindow
		extends Game
		implements WindowContext, MessageHandler,
				WindowEvent, PlaybackEventSender, PlaybackEventHandler, RequestCallback {

	/**
	 * Window listener for file drops. The drop becomes a play request unless the list is empty or
	 * a sub window is open, since a modal window must not be interrupted by a new load.
	 */
	private class WindowAdapter extends Lwjgl3WindowAdapter {
		@Override
		public void filesDropped(String[] files) {
			Log.start("files.length=%d", files.length);
			if (files.length == 0) {
				Log.end("No file");
				return;
			}
			if (isShowingSubWindow()) {
				Log.end("Showing sub window now");
				return;
			}
			// Only the last dropped path is used; dropping a.bms and b.bms together requests
			// b.bms, tagged with the DRAG-DROP source.
			String path = files[files.length - 1];
			DataProvider.process().sendRequestPlay(path, "DRAG-DROP");
			Log.end("Accept");
		}
	}

	/**
	 * GLFW position callback. It stores the position only while the window is neither minimized
	 * nor maximized, so mSaveBound keeps the last normal-size placement that dispose persists.
	 */
	private class WindowPosCallback extends GLFWWindowPosCallback {
		@Override
		public void invoke(long window, int xpos, int ypos) {
			if (!isWindowMinimized() && !isWindowMaximized())
				mSaveBound.setPosition(xpos, ypos);
		}
	}

	/**
	 * Changed only through setStatus, which also retunes the frame rate and rebuilds the canvas.
	 */
	private MainStatus mStatus = MainStatus.NEUTRAL;
	private boolean mLayoutEditting = false;
	private Archive mCurrentArchive = null;

	private Skin mGdxUiSkin;
	private InputMultiplexer mInputMultiplexer;
	private GdxUiManager mUiManager;

	private PresentationArea mPresentationArea;
	private PlaybackCtrlArea mPlaybackCtrlArea;
	private InformationArea mInformationArea;
	/**
	 * Cached size of mAreas that bounds callAllAreas; it is zero before create and after dispose,
	 * so events in those periods reach no area.
	 */
	private int mNumArea = 0;
	private List<Area> mAreas = Collections.emptyList();
	private ImageFile mBackgroundSp;
	private ImageFile mBackgroundDp;
	private MaterialImage mMaterial;
	private PresentationCanvas mCanvas;
	/**
	 * Play side of the last canvas built; createPresentation reuses it when no chart is loaded,
	 * and its initial false value makes the first such canvas single-play.
	 */
	private boolean mIsLastCanvasDp;

	/**
	 * Each of these five sub-window fields is non-null while its window is open;
	 * isShowingSubWindow tests all of them, and each close path assigns the field from
	 * Util.dispose.
	 */
	private FileChooser mFileChooser = null;
	private BmsSelector mBmsSelector = null;
	private AccidentalChange mAccidentalChange = null;
	private BldtTool mBldtTool = null;
	private Popup mShowingPopup = null;

	private BmsPlayer mBmsPlayer;
	private int mCurrentFps;
	/**
	 * Last window bounds seen while neither minimized nor maximized; seeded from UserConfig in
	 * create, updated by the position callback and resize, and saved in dispose.
	 */
	private Rectangle mSaveBound = new Rectangle();
	/**
	 * Written by onRequestPlay and moved into mCurrentPlayRequest by setupLoading; all access is
	 * under mLockPlayRequest except reads inside setupLoading, which runs while that lock is held.
	 */
	private RequestPlayPacket mNextPlayRequest = null;
	/**
	 * Request being loaded; onBmsLoadComplete reads it to compute the seek position.
	 */
	private RequestPlayPacket mCurrentPlayRequest = null;
	/**
	 * Whole-percent loading progress last shown in the title, so the title is only rewritten when
	 * the percentage changes.
	 */
	private int mCurrentLoadingProgress = 0;
	private Map<KeySoundType, KeySound> mKeySounds = new HashMap<>();
	/**
	 * True only when suspendPlay paused an active playback, so resumePlay never resumes something
	 * the user paused.
	 */
	private boolean mTemporaryPause = false;
	/**
	 * Guards the play-request fields and the loading progress, which are touched from
	 * onRequestPlay as well as from the render thread.
	 */
	private Object mLockPlayRequest = new Object();

	/**
	 * Builds resources in a fixed order, timing each step with one StopWatch whose delta values
	 * are logged as that step's time: draw system, UI skin, presentation images, fonts and key
	 * sounds. The canvas and areas come after those resources, then the player, the window
	 * callbacks and the first screen.
	 */
	@Override
	public void create () {
		Log.start();
		StopWatch sw = new StopWatch();

		var title = makeTitle(Texts.get("ui.main.title.init"));
		Gdx.graphics.setTitle(title);

		// Entry
		mInputMultiplexer = new InputMultiplexer();
		mUiManager = new GdxUiManager();

		// Draw System
		Log.debug("Initialize draw system: START");
		sw.start();
		DrawSystem.getInstance().initialize();
		var tmInitDrawSys = sw.delta();
		Log.debug("Initialize draw system: DONE");

		// GDX UI skin
		var locGdxSkin = "assets/gdxskin/";
		Log.debug("Load GDX UI skin: START: from=%s", locGdxSkin);
		mGdxUiSkin = new Skin(Gdx.files.internal(locGdxSkin + "uiskin.json"));
		var tmLoadSkin = sw.delta();
		Log.debug("Load GDX UI skin: DONE");

		// Presentation Materials
		var locPresent = "assets/presentation/";
		Log.debug("Load resources for BMS presentation: START: from=%s", locPresent);
		mBackgroundSp = new ImageFile(Gdx.files.internal(locPresent + "background_sp.png"));
		mBackgroundDp = new ImageFile(Gdx.files.internal(locPresent + "background_dp.png"));
		mMaterial = new MaterialImage(Gdx.files.internal(locPresent + "material.png"));
		var tmLoadMat = sw.delta();
		Log.debug("Load resources for BMS presentation: DONE");

		// Fonts
		Log.debug("Load fonts: START");
		DataProvider.font().create();
		var tmLoadFont = sw.delta();
		Log.debug("Load fonts: DONE");

		// KeySound
		Log.debug("Load key sounds: START");
		// Key sounds share the process audio device; applyAppSettings later picks TAMBOURINE for
		// switches and HAND_CLAP for the scratch from this map.
		var audioDevice = DataProvider.process().getAudioDevice();
		mKeySounds.put(KeySoundType.NONE, new KeySound(audioDevice, KeySoundType.NONE));
		mKeySounds.put(KeySoundType.HAND_CLAP, new KeySound(audioDevice, KeySoundType.HAND_CLAP));
		mKeySounds.put(KeySoundType.TAMBOURINE, new KeySound(audioDevice, KeySoundType.TAMBOURINE));
		var tmLoadKeySounds = sw.delta();
		Log.debug("Load key sounds: DONE");

		// Presentation component
		mCanvas = createPresentation();
		mIsLastCanvasDp = mCanvas.isDpCanvas();

		// Areas
		mPresentationArea = new PresentationArea();
		mPlaybackCtrlArea = new PlaybackCtrlArea();
		mInformationArea = new InformationArea();
		mAreas = List.of(mPresentationArea, mPlaybackCtrlArea, mInformationArea);
		// mNumArea must be set before any event is dispatched, because callAllAreas loops on it
		// rather than on the list.
		mNumArea = mAreas.size();
		mAreas.forEach(a -> a.create());

		// Input processor
		Gdx.input.setInputProcessor(mInputMultiplexer);

		// The player must exist before setScreen below, since the overridden setScreen snapshots
		// playback through mBmsPlayer.
		mBmsPlayer = new BmsPlayer(this);
		mCurrentFps = 0;

		Lwjgl3Window window = getWindow();
		window.setWindowListener(new WindowAdapter());

		GLFW.glfwSetWindowPosCallback
				(window.getWindowHandle(), new WindowPosCallback());
		// Seeding from the saved values means dispose writes the same bounds back if the window is
		// never moved or resized in its normal state.
		mSaveBound.set(UserConfig.windowX.get(), UserConfig.windowY.get(),
				UserConfig.windowWidth.get(), UserConfig.windowHeight.get());

		// Initial screen
		setScreen(new NeutralScreen());

		// Final initialization
		updateFps();
		// Needs both mBmsPlayer and the key-sound map, so it runs last.
		applyAppSettings();

		InfoLog.out("Open Main Window",
				"window", "{",
					"x", (int)mSaveBound.x,
					"y", (int)mSaveBound.y,
					"width", (int)mSaveBound.width,
					"height", (int)mSaveBound.height,
					"maximized", UserConfig.windowMaximized.get(),
				"}",
				"initTimes", "{",
					"draw", ValueUtil.nanosToSec(tmInitDrawSys),
					"skin", ValueUtil.nanosToSec(tmLoadSkin),
					"material", ValueUtil.nanosToSec(tmLoadMat),
					"font", ValueUtil.nanosToSec(tmLoadFont),
					"keySound", ValueUtil.nanosToSec(tmLoadKeySounds),
				"}"
		);

		Log.end();
	}

	/**
	 * Saves window placement first: the bounds come from mSaveBound, while the maximized flag is
	 * read live. A window closed while maximized therefore reopens with its earlier normal size
	 * plus maximized=true. Resources are then released, then the process-wide managers are
	 * cleared, and the draw system is terminated last.
	 */
	@Override
	public void dispose () {
		Log.start();

		boolean maximized = isWindowMaximized();
		Log.debug("lastWindowAttrs={x=%d, y=%d, width=%d, height=%d, maximized=%s}",
				(int)mSaveBound.x, (int)mSaveBound.y,
				(int)mSaveBound.width, (int)mSaveBound.height,
				maximized);
		UserConfig.windowX.set((long)mSaveBound.x);
		UserConfig.windowY.set((long)mSaveBound.y);
		UserConfig.windowWidth.set((long)mSaveBound.width);
		UserConfig.windowHeight.set((long)mSaveBound.height);
		UserConfig.windowMaximized.set(maximized);

		// GUI
		super.dispose();

		// Disposable resources
		mBmsPlayer = Util.dispose(mBmsPlayer);
		mCanvas = disposePresentation(mCanvas);
		mMaterial = Util.dispose(mMaterial);
		mBackgroundDp = Util.dispose(mBackgroundDp);
		mBackgroundSp = Util.dispose(mBackgroundSp);
		mInformationArea = GdxUtil.dispose(mInformationArea);
		mPlaybackCtrlArea = GdxUtil.dispose(mPlaybackCtrlArea);
		mPresentationArea = GdxUtil.dispose(mPresentationArea);
		mNumArea = 0;
		mAreas = Collections.emptyList();
		mGdxUiSkin = GdxUtil.dispose(mGdxUiSkin);

		// Finalization
		DataProvider.font().release();

		var pctx = DataProvider.process();
		// Both managers are emptied before the texture disposer runs, so the logged count includes
		// textures queued by those removals.
		var numSounds = pctx.getSoundManager().disposeAll(false).size();
		var numImages = pctx.getImageManager().disposeAll(false).size();
		var numDisposed = pctx.getTextureDisposer().executeDispose();
		pctx.getSoundManager().setAudioDevice(null);
		pctx.setMmsGroupName(null);
		Log.debug("Removed materials: sound=%dfiles, image=%dfiles (actual-disposed=%d)", numSounds, numImages, numDisposed);

		// Closed after the sound and image managers are cleared, since those materials may have
		// been read from the archive.
		closeArchive();
		mFileChooser = Util.dispose(mFileChooser);
		mBmsSelector = Util.dispose(mBmsSelector);
		mAccidentalChange = Util.dispose(mAccidentalChange);
		mBldtTool = Util.dispose(mBldtTool);
		mShowingPopup = Util.dispose(mShowingPopup);
		mKeySounds.values().stream().forEach(ks -> ks.dispose());
		mKeySounds.clear();

		// Draw
		DrawSystem.getInstance().terminate();

		Log.end();
	}

	/**
	 * Per frame: queued texture disposals are flushed, and the player state is snapshotted into
	 * DataProvider.playback() so the screen draws from it. After the screen renders, a pending
	 * play request is checked; a new load therefore starts only after the current frame is drawn.
	 */
	@Override
	public void render () {
		DataProvider.process().getTextureDisposer().executeDispose();

		mBmsPlayer.snapshotPlayback(DataProvider.playback());
		super.render();

		processPlayRequest();
	}

	/**
	 * Like the position callback, the size is kept only for a normal window, so maximizing does
	 * not overwrite the size to restore.
	 */
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);

		if (!isWindowMinimized() && !isWindowMaximized())
			mSaveBound.setSize(width, height);
	}

	/**
	 * Snapshots playback before switching so the incoming screen starts from the current player
	 * state.
	 */
	@Override
	public void setScreen(Screen screen) {
		String oldScreen = Objects.isNull(getScreen()) ? "(null)" : getScreen().getClass().getSimpleName();
		String newScreen = Objects.isNull(screen) ? "(null)" : screen.getClass().getSimpleName();
		Log.start("oldScreen=%s, newScreen=%s", oldScreen, newScreen);

		mBmsPlayer.snapshotPlayback(DataProvider.playback());
		super.setScreen(screen);

		Log.end();
	}

	/**
	 * All work is posted to the render thread and silently dropped if Gdx.app is not yet set.
	 */
	@Override
	public void onShowScreen(ShowScreenPacket request) {
		Log.start();
		postToMain("onShowScreen", () -> {
			moveToForeground();
			callAllAreas(a -> a.onShowScreen(request));
			callPresentation(c -> c.onShowScreen(request));
		});
		Log.end();
	}

	/**
	 * The request is stored at once under the lock, so the next render sees it even before the
	 * posted notification runs. A still-pending request is replaced, so only the latest one is
	 * loaded.
	 */
	@Override
	public void onRequestPlay(RequestPlayPacket request) {
		Log.start("request=%s", request);
		synchronized (mLockPlayRequest) {
			if (Objects.nonNull(mNextPlayRequest))
				Log.warn("Still processed request-play: %s", mNextPlayRequest);
			mNextPlayRequest = request;
			postToMain("onRequestPlay", () -> {
				moveToForeground();
				callAllAreas(a -> a.onRequestPlay(request));
				callPresentation(c -> c.onRequestPlay(request));
			});
		}
		Log.end();
	}

	@Override
	public void onModifiedSettings(ModifiedSettingsPacket request) {
		Log.start();
		postToMain("onModifiedSettings", () -> {
			moveToForeground();
			callAllAreas(a -> a.onModifiedSettings(request));
			callPresentation(c -> c.onModifiedSettings(request));
			// Re-reads the key-sound settings after the areas and canvas have seen the change.
			applyAppSettings();
		});
		Log.end();
	}

	@Override
	public void onPlaybackControl(PlaybackControlPacket request) {
		Log.start();
		postToMain("onPlaybackControl", () -> {
			moveToForeground();
			callAllAreas(a -> a.onPlaybackControl(request));
			callPresentation(c -> c.onPlaybackControl(request));
		});
		Log.end();
	}

	@Override
	public MainStatus getStatus() {
		return mStatus;
	}

	@Override
	public void setStatus(MainStatus status) {
		if (mStatus != status) {
			MainStatus oldStatus = mStatus;
			mStatus = status;
			updateFps();

			Gdx.app.postRunnable(() -> {
				Log.debug("onStatusChanged: Fire");
				mCanvas = disposePresentation(mCanvas);
				mCanvas = createPresentation();
				mIsLastCanvasDp = mCanvas.isDpCanvas();

				// Fire
				onStatusChanged(oldStatus, status);
				callAllAreas(a -> a.onStatusChanged(oldStatus, status));
				callPresentation(c -> c.onStatusChanged(oldStatus, status));

				Log.debug("onStatusChanged: Done");
			});
		}
	}

	@Override
	public boolean isShowingSubWindow() {
		// True while any sub window is open; drops are refused and pending play requests are
		// discarded while this holds.
		return (Objects.nonNull(mFileChooser)
				|| Objects.nonNull(mBmsSelector)
				|| Objects.nonNull(mAccidentalChange)
				|| Objects.nonNull(mBldtTool)
				|| Objects.nonNull(mShowingPopup));
	}

	@Override
	public boolean isEdittingLayout() {
		return mLayoutEditting;
	}

	@Override
	public void setEdittingLayout(boolean editting) {
		mLayoutEditting = editting;
	}

	@Override
	public Skin getUiSkin() {
		return mGdxUiSkin;
	}

	@Override
	public InputMultiplexer getInputMultiplexer() {
		return mInputMultiplexer;
	}

	@Override
	public GdxUiManager getUiManager() {
		return mUiManager;
	}

	@Override
	public List<Area> getAreas() {
		return mAreas;
	}

	@Override
	public ImageFile getViewerBackgroundImage(boolean isDp) {
		return isDp ? mBackgroundDp : mBackgroundSp;
	}

	@Override
	public MaterialImage getMaterialImage() {
		return mMaterial;
	}

	@Override
	public PresentationCanvas getCanvas() {
		return mCanvas;
	}

	@Override
	public FileChooser showFileChooser(Path cd, Consumer<Path> callback, Consumer<FileChooser> builder) {
		disposeFileChooser();

		suspendPlay();

		mFileChooser = new FileChooser(cd, p -> {
			resumePlay(Objects.isNull(p));
			callback.accept(p);
		});
		builder.accept(mFileChooser);
		mFileChooser.show();

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		return mFileChooser;
	}

	@Override
	public FileChooser disposeFileChooser() {
		// Always returns null so callers can clear their reference with it, and notifies listeners
		// even when no chooser was open.
		mFileChooser = Util.dispose(mFileChooser);

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		return null;
	}

	@Override
	public BmsPlayer getBmsPlayer() {
		return mBmsPlayer;
	}

	@Override
	public void updateFps() {
		// Frame rate follows the state: 24 while iconified, NEUTRAL or LOADING; 60 while PAUSING
		// or STOPPED; 240 while PLAYING. For example, LOADING to PLAYING moves from 24 to 240. The
		// backend is only called when the value changes.
		int newFps = -1;

		Lwjgl3Window window = getWindow();
		if (window.isIconified()) {
			newFps = 24;
		} else {
			newFps = switch (mStatus) {
			case NEUTRAL -> 24;
			case LOADING -> 24;
			case PLAYING -> 240;
			case PAUSING -> 60;
			case STOPPED -> 60;
			};
		}
		if (mCurrentFps != newFps) {
			Log.debug("FPS updated: oldFps=%d, newFps=%d", mCurrentFps, newFps);
			mCurrentFps = newFps;

			Gdx.graphics.setForegroundFPS(newFps);
		}
	}

	@Override
	public void moveToForeground() {
		Log.start();

		Lwjgl3Window window = getWindow();
		if (Objects.isNull(window))
			return;
		if (window.isIconified())
			window.restoreWindow();

		long windowHandle = window.getWindowHandle();
		GLFW.glfwSetWindowAttrib(windowHandle, GLFW.GLFW_FLOATING, 1);
		window.focusWindow();
		GLFW.glfwSetWindowAttrib(windowHandle, GLFW.GLFW_FLOATING, 0);

		Log.end();
	}

	@Override
	public String makeTitle(String suffix) {
		// An empty suffix gives just the base title; otherwise the result is "base - suffix". At
		// 42% loading, for example, it is "base - <loading text> - 42%".
		String titleBase = String.format("%s v%s", Texts.get("ui.main.title.base"), "1.1.0");
		return suffix.isEmpty() ? titleBase : String.format("%s - %s", titleBase, suffix);
	}

	@Override
	public void postWindowMessage(WindowMessage what, Object who, Object... params) {
		// The who argument must be non-null because its class name is logged before dispatch; the
		// handlers then run on the render thread in this order: this window, each area, then the
		// canvas.
		Log.debug("what=%s, who=%s, params.length=%d",
				what, who.getClass().getSimpleName(), params.length);

		postToMain("postWindowMessage", () -> {
			onProcessWindowMessage(what, who, params);
			callAllAreas(a -> a.onProcessWindowMessage(what, who, params));
			callPresentation(c -> c.onProcessWindowMessage(what, who, params));
		});
	}

	@Override
	public void sendPlaybackEvent(Consumer<PlaybackEventHandler> sender) {
		// Player events are delivered on the render thread, so every onBms* handler below runs
		// there.
		Gdx.app.postRunnable(() -> { sender.accept(this); });
	}

	@Override
	public void onStatusChanged(MainStatus oldStatus, MainStatus newStatus) {
		// For override
	}

	@Override
	public void onProcessWindowMessage(WindowMessage what, Object who, Object... params) {
		// Only SHOW_BLDT_TOOL is handled here, and it expects a ContentDatabase as the first
		// parameter; every other message is left to the areas and canvas.
		switch (what) {
		case SHOW_BLDT_TOOL:
			showBldtTool((ContentDatabase)params[0]);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBmsUnloaded() {
		Log.start();

		mBmsPlayer.snapshotPlayback(DataProvider.playback());
		callAllAreas(a -> a.onBmsUnloaded());
		closeArchive();

		Screen nextScreen = null;

		synchronized (mLockPlayRequest) {
			if (Objects.isNull(mNextPlayRequest)) {
				// 次のプレイリクエストなし
				nextScreen = new NeutralScreen();
			} else {
				try {
					nextScreen = setupLoading();
				} catch (ContentLoadException e) {
					showErrorPopup(e.result);
					nextScreen = new NeutralScreen();
				} catch (Exception e) {
					Log.stackTrace("Failed to load", e);
					showErrorPopup(LoadResult.FAIL_UNEXPECT);
					nextScreen = new NeutralScreen();
				}
			}
		}

		setScreen(nextScreen);
		updateFps();

		Log.end();
	}

	@Override
	public void onBmsLoadingProgress(double progress) {
		callAllAreas(a -> a.onBmsLoadingProgress(progress));

		// Progress is a fraction truncated to whole percent, e.g. 0.427 becomes 42; the title
		// changes only when that number changes.
		int progressPercent = (int)(progress * 100.0);
		if (mCurrentLoadingProgress != progressPercent) {
			mCurrentLoadingProgress = progressPercent;

			String suffix = String.format("%s - %d%%", Texts.get("ui.main.title.loading"), mCurrentLoadingProgress);
			String title = DataProvider.window().makeTitle(suffix);
			Gdx.graphics.setTitle(title);
		}
	}

	@Override
	public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
		Log.start("result=%s, thrown=%s", result, thrown);
		mBmsPlayer.snapshotPlayback(DataProvider.playback());
		if (result.isSuccess && !DataProvider.playback().isLoaded()) {
			// 完了通知の処理前にBMSアンロードされた場合は何もしない
			Log.end("Unloaded before load completion");
			return;
		}

		String endMessage = "";
		if (result.isAbortedByUser()) {
			synchronized (mLockPlayRequest) {
				mCurrentPlayRequest = null;
				mCurrentLoadingProgress = 0;
			}
			setScreen(new NeutralScreen());
			endMessage = "Aborted by user";
		} else if (!result.isSuccess) {
			if (result.isUnexpected())
				Log.stackTrace("Un-expected error", thrown);
			showErrorPopup(result);
			synchronized (mLockPlayRequest) {
				mCurrentPlayRequest = null;
				mCurrentLoadingProgress = 0;
			}
			setScreen(new NeutralScreen());
			endMessage = "Occurred an error";
		} else {
			setScreen(new PlaybackScreen());

			double seekPos = 0.0;
			AppImplChart chart = DataProvider.playback().chart;
			// A measure position is truncated to an int and mapped through floorPointOf to that
			// point's time, with -1 meaning no point and thus time 0. A time position is clamped
			// to the range 0 to actualPlayTime; for example -5 becomes 0 and anything past the end
			// becomes actualPlayTime.
			if (mCurrentPlayRequest.isMeasurePosition()) {
				int index = chart.floorPointOf((int)mCurrentPlayRequest.getPosition(), 0.0);
				seekPos = (index == -1 ? 0.0 : chart.getPoint(index).getTime());
			} else {
				seekPos = mCurrentPlayRequest.getPosition();
				seekPos = Math.max(0.0, Math.min(chart.actualPlayTime, seekPos));
			}

			// フォントをcollectする
			DataProvider.font().collect();
			// Fonts are collected for the loaded chart before the UI manager refreshes its fonts
			// from them.
			mUiManager.updateFont();

			// 再生位置をシークする
			mBmsPlayer.seek(seekPos);

			// AccidentalChange検出
			AtomicReference<AccidentalChange.Status> acStatus = new AtomicReference<>();
			AtomicReference<BmsInfo> bmsInfo = new AtomicReference<>();
			verifyAudio(acStatus, bmsInfo);

			switch (acStatus.get()) {
			case DETECTED:
			case UNCHANGED:
			case PERSISTENT:
				infoLogAccidentalChange("Accidental Change", acStatus.get(), null, bmsInfo.get());
				// 一旦演奏して一時停止する
				mBmsPlayer.play();
				mBmsPlayer.pause();
				// 以降の処理は「画面遷移・一時停止」
				setStatus(MainStatus.PAUSING);
				// The dialog's close path goes through closingAccidentalChange, which finally
				// posts REQUEST_PLAY_PAUSE.
				showAccidentalChange(acStatus.get(), bmsInfo.get());
				break;

			case IMPROVED:
				infoLogAccidentalChange("Improved Musical Structure", acStatus.get(), null, bmsInfo.get());
				// 一旦演奏して一時停止する
				mBmsPlayer.play();
				mBmsPlayer.pause();
				// 以降の処理は「画面遷移・一時停止」
				setStatus(MainStatus.PAUSING);
				// Closing this popup posts the same REQUEST_PLAY_PAUSE message the
				// accidental-change dialog posts.
				showInformationPopup(Texts.get("ui.achg.msg.improved"), () -> {
					postWindowMessage(WindowMessage.REQUEST_PLAY_PAUSE, this);
				});
				break;

			case OK:
				// 以降の処理は「画面遷移・演奏開始」
				mBmsPlayer.play();
				setStatus(MainStatus.PLAYING);
				break;
			}
		}
		callAllAreas(a -> a.onBmsLoadComplete(result, thrown));

		Log.end(endMessage);
	}

	@Override
	public void onBmsPlaybackStatusChanged(PlaybackStatus oldStatus, PlaybackStatus newStatus) {
		Log.start("old=%s, new=%s", oldStatus, newStatus);

		// The main status is derived from the player status, and setStatus ignores mappings that
		// leave it unchanged.
		setStatus(MainStatus.fromPlaybackStatus(newStatus));
		callAllAreas(a -> a.onBmsPlaybackStatusChanged(oldStatus, newStatus));

		Log.end();
	}

	@Override
	public void onBmsSeekComplete(double oldPosition, double newPosition) {
		Log.start("oldPosition=%.3f, newPosition=%.3f", oldPosition, newPosition);

		callAllAreas(a -> a.onBmsSeekComplete(oldPosition, newPosition));

		Log.end();
	}

	@Override
	public void onBmsPlaybackComplete() {
		Log.start();

		callAllAreas(a -> a.onBmsPlaybackComplete());

		Log.end();
	}

	////////////////////////////////////////////////////////////////
	// private

	private Lwjgl3Window getWindow() {
		// The cast holds only under the LWJGL3 backend.
		Lwjgl3Graphics graphics = (Lwjgl3Graphics)Gdx.graphics;
		return graphics.getWindow();
	}

	/**
	 * Read live from GLFW on each call, not cached.
	 */
	private boolean isWindowMinimized() {
		Lwjgl3Window window = getWindow();
		return GLFW.glfwGetWindowAttrib(window.getWindowHandle(), GLFW.GLFW_ICONIFIED) == 1;
	}

	private boolean isWindowMaximized() {
		Lwjgl3Window window = getWindow();
		return GLFW.glfwGetWindowAttrib(window.getWindowHandle(), GLFW.GLFW_MAXIMIZED) == 1;
	}

	private void postToMain(String callerName, Runnable function) {
		// Gdx.appが未準備の場合は投入しない
		if (Objects.isNull(Gdx.app)) {
			Log.debug("SKIP post function because not ready: caller=%s", callerName);
		} else {
			Gdx.app.postRunnable(function);
		}
	}

	private void callAllAreas(Consumer<Area> handler) {
		// Bounded by mNumArea, so no area is called before create fills the list or after dispose
		// resets it.
		for (int i = 0; i < mNumArea; i++)
			handler.accept(mAreas.get(i));
	}

	private void callPresentation(Consumer<PresentationCanvas> handler) {
		if (Objects.nonNull(mCanvas))
			handler.accept(mCanvas);
	}

	/**
	 * With a sub window open, the pending request is discarded outright. Otherwise the player is
	 * told to unload, and the request stays in mNextPlayRequest for onBmsUnloaded to consume
	 * through setupLoading.
	 */
	private void processPlayRequest() {
		synchronized (mLockPlayRequest) {
			if (Objects.nonNull(mNextPlayRequest)) {
				if (isShowingSubWindow()) {
					Log.debug("Detected next play request, but does not nothing because showing any sub window");
					mNextPlayRequest = null;
				} else {
					Log.debug("Detected next play request! Unload current playback");
					mBmsPlayer.unload();
				}
			}
		}
	}

	private void applyAppSettings() {
		Log.start();

		SettingsContext settings = DataProvider.settings();

		// A setting of zero selects KeySound.NONE; any other value picks the tambourine for
		// switches and the hand clap for the scratch.
		KeySound keySoundSw = settings.keySoundSwitch == 0 ? KeySound.NONE : mKeySounds.get(KeySoundType.TAMBOURINE);
		KeySound keySoundScr = settings.keySoundScratch == 0 ? KeySound.NONE : mKeySounds.get(KeySoundType.HAND_CLAP);
		mBmsPlayer.setKeySound(keySoundSw, keySoundScr);

		Log.end();
	}

	private PresentationCanvas createPresentation() {
		Log.start("currentCanvas=%s",
				Util.nonNullGetObj(mCanvas, "", c -> c.getClass().getSimpleName()));

		PresentationCanvas canvas = null;
		PlaybackContext pc = DataProvider.playback();
		// A loaded chart decides the play side through isDp; otherwise the previous canvas's side
		// is kept.
		if (pc.isLoaded()) {
			canvas = pc.isDp ? new DpCanvas() : new SpCanvas();
		} else {
			// 前回のPlaySide
			canvas = mIsLastCanvasDp ? new DpCanvas() : new SpCanvas();
		}

		Log.end("newCanvas=%s", canvas.getClass().getSimpleName());
		return canvas;
	}

	/**
	 * Always returns null so the caller can clear its field in the same statement.
	 */
	private PresentationCanvas disposePresentation(PresentationCanvas canvas) {
		Log.start("currentCanvas=%s",
				Util.nonNullGetObj(canvas, "", c -> c.getClass().getSimpleName()));

		Util.dispose(canvas);

		Log.end();
		return null;
	}

	/**
	 * Runs under mLockPlayRequest from onBmsUnloaded and moves the pending request into
	 * mCurrentPlayRequest. A split path loads one BMS inside its container; a path that is neither
	 * an archive extension nor a directory loads as a single file; everything else, such as a
	 * folder, is listed as an archive.
	 */
	private Screen setupLoading() throws ContentLoadException {
		mCurrentLoadingProgress = 0;
		mCurrentPlayRequest = mNextPlayRequest;
		mNextPlayRequest = null;

		String completelyPath = mCurrentPlayRequest.getPath();
		if (Util.isSplittedPath(completelyPath))
			// 分割パスはアーカイブ内の特定BMSとしてロード
			return setupBmsLoading(completelyPath);

		String ext = ValueUtil.getFileExtension(completelyPath);
		if (!ValueUtil.isArchiveFileExtension(ext) &&
				!new File(completelyPath).isDirectory())
			// フォルダなどでない単独ファイルとして扱う
			return setupBmsLoading(completelyPath);

		return setupArchiveLoading(completelyPath);
	}

	/**
	 * Enumerates the opened archive with two limits: 100,000 content entries for folder archives
	 * or 500,000 for others, and 50 BMS files. The content limit is checked first. Then zero BMS
	 * files, more than 50, exactly one (loaded directly) or several (shown in a selector) decide
	 * the result. Every success returns LoadingScreen, even while the selector is waiting.
	 */
	private Screen setupArchiveLoading(String archivePathStr) throws ContentLoadException {
		Path archivePath = null;
		try {
			archivePath = Path.of(archivePathStr);
		} catch (InvalidPathException e) {
			throw new ContentLoadException(LoadResult.FAIL_NOT_FOUND, e);
		}

		// まず開く
		openArchive(archivePath);

		int maxTemp = 0;
		LoadResult overflowResult = null;
		if (mCurrentArchive.getArchiveType().isFolderArchive()) {
			maxTemp = 100 * 1000;
			overflowResult = LoadResult.FAIL_TOO_MANY_FOLDER_CONTENT;
		} else {
			maxTemp = 500 * 1000;
			overflowResult = LoadResult.FAIL_TOO_MANY_ARCHIVE_CONTENT;
		}

		ArrayList<Path> bmsPaths = new ArrayList<>();
		final int maxContent = maxTemp;
		final int maxBms = 50;
		AtomicInteger numContent = new AtomicInteger(0);

		try {
			mCurrentArchive.enumEntries((entry, index, depth) -> {
				if (entry.isContent()) {
					numContent.incrementAndGet();

					String ext = ValueUtil.getFileExtension(entry.getPath());
					if (ValueUtil.isBmsFileExtension(ext))
						bmsPaths.add(entry.getPath());
				}
				// Enumeration continues only while both counts are within their limits. The 51st
				// BMS file, for example, makes the size 51, stops the walk and leads to
				// FAIL_TOO_MANY_BMS.
				return (numContent.get() <= maxContent && bmsPaths.size() <= maxBms);
			});
		} catch (IOException e) {
			throw new ContentLoadException(LoadResult.FAIL_IO_ERROR, e);
		}

		if (numContent.get() > maxContent)
			throw new ContentLoadException(overflowResult, null);

		if (bmsPaths.isEmpty())
			throw new ContentLoadException(LoadResult.FAIL_NO_BMS_IN_ARCHIVE, null);
		else if (bmsPaths.size() > maxBms)
			throw new ContentLoadException(LoadResult.FAIL_TOO_MANY_BMS, null);
		else if (bmsPaths.size() == 1)
			// 一つ限定
			mBmsPlayer.load(mCurrentArchive, bmsPaths.get(0));
		else {
			// The selection is posted back to the render thread, where selectedBmsInArchive loads
			// it or cancels.
			mBmsSelector = new BmsSelector(p -> {
					Gdx.app.postRunnable(() -> selectedBmsInArchive(p));
				},
				"/assets/presentation/app_icon.png",
				mCurrentArchive, bmsPaths);
			mBmsSelector.show();
			postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		}
		return new LoadingScreen();
	}

	/**
	 * The split path's first element is opened as the container and its second is loaded from it;
	 * an unparsable path is reported as not found.
	 */
	private Screen setupBmsLoading(String completelyPath) throws ContentLoadException {
		Path[] paths = null;
		try {
			paths = Util.splitCompletelyPath(completelyPath);
		} catch (InvalidPathException e) {
			throw new ContentLoadException(LoadResult.FAIL_NOT_FOUND, e);
		}

		openArchive(paths[0]);
		mBmsPlayer.load(mCurrentArchive, paths[1]);
		return new LoadingScreen();
	}

	/**
	 * Closes the previous archive first, so a failure here leaves no archive open. Archives that
	 * cannot fast-open are rejected as solid. Archives whose entries cannot be reached by path are
	 * fully enumerated, and more than 500,000 content entries are rejected. The new archive is
	 * closed before any such rejection and stored only on success.
	 */
	private void openArchive(Path archivePath) throws ContentLoadException {
		Log.start("archivePath=%s", archivePath);

		closeArchive();

		try {
			Archive newArchive = ArchiveManager.getInstance().open(archivePath);

			if (!newArchive.canFastOpen()) {
				Util.closeIfNeeded(newArchive);
				throw new ContentLoadException(LoadResult.FAIL_SOLID_ARCHIVE, null);
			}

			// キャッシュアクセスの必要あり(圧縮アーカイブの可能性)
			if (!newArchive.canUsePath()) {
				Log.debug("Need cache entries (Maybe compressed archive)");
				AtomicBoolean overflow = new AtomicBoolean(false);
				AtomicInteger numContent = new AtomicInteger(0);
				newArchive.enumEntries((entry, index, depth) -> {
					if (entry.isContent()) {
						int newNumContent = numContent.incrementAndGet();
						if (newNumContent > 500 * 1000)
							overflow.set(true);
					}
					return !overflow.get();
				});
				if (overflow.get()) {
					Util.closeIfNeeded(newArchive);
					throw new ContentLoadException(LoadResult.FAIL_TOO_MANY_ARCHIVE_CONTENT, null);
				}
			}

			mCurrentArchive = newArchive;
			Log.end();
		} catch (NoSuchFileException e) {
			throw new ContentLoadException(LoadResult.FAIL_NOT_FOUND, e);
		} catch (IOException e) {
			Log.error("Failed to open archive: %s", e.getMessage());
			throw new ContentLoadException(LoadResult.FAIL_IO_ERROR, e);
		}
	}

	/**
	 * Safe to call repeatedly; with no archive open it only logs.
	 */
	private void closeArchive() {
		Log.start();
		if (Objects.nonNull(mCurrentArchive)) {
			Log.end("Closed: archivePath=%s", mCurrentArchive.getPath());
			Util.closeIfNeeded(mCurrentArchive);
			mCurrentArchive = null;
		} else {
			Log.end("Already closed");
		}
	}

	private void suspendPlay() {
		Log.start();

		// Pauses only an actively playing player and remembers doing so in mTemporaryPause.
		if (mBmsPlayer.getCurrentStatus() == PlaybackStatus.PLAY) {
			mBmsPlayer.pause();
			mTemporaryPause = true;
			Log.end("Suspended");
		} else {
			Log.end("Un-necessary");
		}
	}

	/**
	 * Resumes only when suspendPlay paused and the caller asks for it, then always clears the flag
	 * so a later call cannot resume twice.
	 */
	private void resumePlay(boolean needResume) {
		Log.start("needResume=%s", needResume);

		if (mTemporaryPause && needResume) {
			mBmsPlayer.resume();
			Log.end("Resumed");
		} else {
			Log.end("No resume");
		}
		mTemporaryPause = false;
	}

	private void selectedBmsInArchive(Path selectedBmsPath) {
		Log.start("selectedBmsPath=%s", selectedBmsPath);
		moveToForeground();

		// A null path means the selector was cancelled; the archive stays open until the next
		// closeArchive.
		if (Objects.nonNull(selectedBmsPath))
			mBmsPlayer.load(mCurrentArchive, selectedBmsPath);
		else {
			// キャンセル
			setScreen(new NeutralScreen());
		}

		mBmsSelector = Util.dispose(mBmsSelector);

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}

	/**
	 * Compares the loaded audio hash with the saved record for folder inputs only. If the record
	 * needs no notification, the result is OK. If the hash matches the official one, the result is
	 * OK, or IMPROVED when a wrong hash was stored (that hash is then cleared). If it does not
	 * match: the first mismatch is DETECTED, a repeat of the stored wrong hash is UNCHANGED, and a
	 * new wrong hash is PERSISTENT.
	 */
	private void verifyAudio(AtomicReference<AccidentalChange.Status> outStatus, AtomicReference<BmsInfo> outBmsInfo) {
		Log.start();
		outStatus.set(AccidentalChange.Status.OK);
		outBmsInfo.set(null);

		PlaybackContext pc = DataProvider.playback();
		boolean verifyAudio = DataProvider.settings().verifyAudio;
		if (!verifyAudio) {
			Log.end("Disabled verify audio");
			return;
		}

		if (!pc.meta.inputArchive.getArchiveType().isFolderArchive()) {
			// フォルダでないなら何もしない
			Log.end("Do nothing because input source is an archive");
			return;
		}

		AccidentalChange.Status status = AccidentalChange.Status.OK;
		BmsInfo bmsInfo = null;
		Path bmsPath = pc.meta.inputArchive.getPath().resolve(pc.meta.inputPath);

		try {
			bmsInfo = BmsInfo.fromFile(bmsPath, pc.meta, pc.chart);

			if (!bmsInfo.structure.needNotification) {
				Log.debug("Un-necessary notifycation in the loaded BMS");
				status = AccidentalChange.Status.OK;
			} else if (bmsInfo.structure.officialAudioHash.equals(pc.meta.hashAudio)) {
				// 公式オーディオのため
				if (bmsInfo.structure.wrongAudioHash.isEmpty()) {
					Log.debug("Musical structure OK");
					status = AccidentalChange.Status.OK;
				} else {
					status = AccidentalChange.Status.IMPROVED;
					// Every branch that changes the stored wrong hash saves the record at once, so
					// the next load compares against the updated value; UNCHANGED saves nothing.
					bmsInfo.structure.wrongAudioHash = "";
					bmsInfo.saveToFile();
				}
			} else {
				// 公式オーディオではない
				if (bmsInfo.structure.wrongAudioHash.isEmpty()) {
					// 初回
					status = AccidentalChange.Status.DETECTED;
					bmsInfo.structure.wrongAudioHash = pc.meta.hashAudio;
					bmsInfo.saveToFile();
				} else if (bmsInfo.structure.wrongAudioHash.equals(pc.meta.hashAudio)) {
					// 再演奏
					status = AccidentalChange.Status.UNCHANGED;
				} else {
					// 以前とは別の非公式オーディオ
					status = AccidentalChange.Status.PERSISTENT;
					bmsInfo.structure.wrongAudioHash = pc.meta.hashAudio;
					bmsInfo.saveToFile();
				}
			}
		} catch (NoSuchFileException e) {
			// 保存ファイルがないなら初回
			bmsInfo = BmsInfo.newBmsInfo(bmsPath, pc.meta, pc.chart);
			bmsInfo.saveToFile();
		} catch (IOException e) {
			Log.warn("Failed to read bms info: bmsPath=%s, exc=%s", bmsPath, e);
			// On other read errors, a record is built in memory but not saved, and the status
			// stays OK.
			bmsInfo = BmsInfo.newBmsInfo(bmsPath, pc.meta, pc.chart);
		}

		outStatus.set(status);
		outBmsInfo.set(bmsInfo);
		Log.end("status=%s", status);
	}

	private void showAccidentalChange(AccidentalChange.Status status, BmsInfo bmsInfo) {
		Log.start();
		mAccidentalChange = new AccidentalChange(status, bmsInfo, p -> closingAccidentalChange(p));
		mAccidentalChange.show();
		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}

	/**
	 * Each file-based policy reloads the record from disk before changing and saving it.
	 * DISABLE_FUNCTION instead turns verification off in the app config and saves that config. An
	 * IOException is only logged, and the dialog is still closed through the posted
	 * closedAccidentalChange.
	 */
	private void closingAccidentalChange(AccidentalChange.Policy policy) {
		Log.start("policy=%s", policy);
		try {
			PlaybackContext pc = DataProvider.playback();
			Path bmsPath = pc.meta.inputArchive.getPath().resolve(pc.meta.inputPath);
			BmsInfo bmsInfo = null;
			switch (policy) {
			case CONTINUE_NOTIFY:
				// 今回分
				bmsInfo = BmsInfo.fromFile(bmsPath, pc.meta, pc.chart);
				bmsInfo.structure.wrongAudioHash = pc.meta.hashAudio;
				bmsInfo.saveToFile();
				break;
			case OVERWRITE_OFFICIAL:
				// The chart file's last-modified time becomes the official date, in the system
				// time zone.
				ZonedDateTime officialDateTime = Instant.ofEpochMilli(pc.meta.lastModified).atZone(ZoneId.systemDefault());
				bmsInfo = BmsInfo.fromFile(bmsPath, pc.meta, pc.chart);
				bmsInfo.structure.officialDateTime = officialDateTime;
				bmsInfo.structure.officialAudioHash = pc.meta.hashAudio;
				bmsInfo.structure.wrongAudioHash = "";
				bmsInfo.saveToFile();
				infoLogAccidentalChange("Accidental Change Policy", null, policy, bmsInfo);
				break;
			case DISABLE_NOTIFY:
				bmsInfo = BmsInfo.fromFile(bmsPath, pc.meta, pc.chart);
				bmsInfo.structure.needNotification = false;
				bmsInfo.saveToFile();
				infoLogAccidentalChange("Accidental Change Policy", null, policy, bmsInfo);
				break;
			case DISABLE_FUNCTION:
				AppConfig.verifyAudio.set(false);
				AppConfig.file().save(AppHome.appConfigPath());

				postToMain("closingAccidentalChange", () -> {
					// The settings refresh is posted so it runs on the render thread, after the
					// config file is saved.
					DataProvider.settings().refreshAppConfig();
				});

				infoLogAccidentalChange("Accidental Change Policy", null, policy, null);
				break;
			}
		} catch (IOException e) {
			Log.stackTrace("Failed to apply accidental change policy", e);
		}

		postToMain("closingAccidentalChange", this::closedAccidentalChange);

		Log.end();
	}

	private void closedAccidentalChange() {
		Log.start();
		// Disposes the dialog, notifies that sub-window visibility changed and posts
		// REQUEST_PLAY_PAUSE for the playback paused after loading.
		mAccidentalChange = Util.dispose(mAccidentalChange);

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		postWindowMessage(WindowMessage.REQUEST_PLAY_PAUSE, this);
		Log.end();
	}

	private void infoLogAccidentalChange(String action, AccidentalChange.Status status, AccidentalChange.Policy policy, BmsInfo info) {
		// Builds a flat key/value list and omits any part passed as null; for example, a
		// policy-only entry has just policy and its name.
		ArrayList<Object> keyValues = new ArrayList<>();
		if (Objects.nonNull(status)) {
			keyValues.add("status");
			keyValues.add(status.name());
		}
		if (Objects.nonNull(policy)) {
			keyValues.add("policy");
			keyValues.add(policy.name());
		}
		if (Objects.nonNull(info))
			keyValues.addAll(info.toInfoLog());
		InfoLog.out(action, keyValues);
	}

	/**
	 * Pauses active playback while the tool is open; the tool's results are posted back to the
	 * render thread.
	 */
	private void showBldtTool(ContentDatabase db) {
		Log.start();

		suspendPlay();

		mBldtTool = new BldtTool(r -> {
			postToMain("closedBldtTool", () -> {
				closedBldtTool(r);
			});
		}, db);
		mBldtTool.show();

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}

	private void closedBldtTool(Map<String, UpdateResult> results) {
		Log.start();

		// Resumes playback the tool paused. If any update succeeded, the last-update time is
		// recorded, the user config refreshed and UPDATED_BLDT_DB posted.
		resumePlay(true);

		boolean updated = results.values().stream().filter(r -> r.isSuccess()).findAny().isPresent();
		if (updated) {
			UserConfig.ldtLastUpdate.set(ZonedDateTime.now());
			DataProvider.settings().refreshUserConfig();

			postWindowMessage(WindowMessage.UPDATED_BLDT_DB, this);
		}

		mBldtTool = Util.dispose(mBldtTool);

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}

	private void showInformationPopup(String message, Runnable closeExec) {
		Log.start("message=%s", message);
		// OK-only popup; on close, closedPopup runs on the render thread and then runs closeExec.
		mShowingPopup = new Popup(r -> {
					postToMain("showInformationPopup", () -> {
						closedPopup(r, closeExec);
					});
				})
				.setPopupType(1)
				.setYesNoButton(false)
				.setCancelButton(false)
				.setTitle("jBMPlay")
				.setMessage(message);
		mShowingPopup.show();

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}

	private void showErrorPopup(LoadResult result) {
		Log.start("result=%s, messageKey=%s", result, result.messageKey);
		// OK-only error popup whose text comes from the result's message key; it has no follow-up
		// action.
		mShowingPopup = new Popup(r -> {
					Gdx.app.postRunnable(() -> { closedPopup(r, null); });
				})
				.setPopupType(2)
				.setYesNoButton(false)
				.setCancelButton(false)
				.setTitle("jBMPlay")
				.setMessage(Texts.get(result.messageKey));
		mShowingPopup.show();
		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}

	private void closedPopup(Integer ret, Runnable exec) {
		Log.start("ret=%d", ret);

		// The popup field is cleared before exec runs, so exec sees no popup open and may open
		// another.
		mShowingPopup = Util.dispose(mShowingPopup);
		Util.nonNullExec(exec, e -> e.run());

		postWindowMessage(WindowMessage.NOTIFY_SUBWINDOW_VISIBLE, this);
		Log.end();
	}
}
