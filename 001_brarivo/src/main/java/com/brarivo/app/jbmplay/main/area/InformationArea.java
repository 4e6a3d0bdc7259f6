/*
 * Right-edge panel, 370 pixels wide and full height, that stacks six information cells in a
 * vertically scrolling table and passes every event and request on to each cell. createUi builds
 * the cells, wraps each in an InformationContainer with its UserConfig visibility flag, lays them
 * out and registers keyboard shortcuts; the other methods need it to have run first, because
 * mContainers exists only from then on. action calls onCellLoaded on every cell the first time it
 * runs and then calls action on each cell every time. dispose disposes each cell's content before
 * the base class cleans up.
 */
package com.brarivo.app.jbmplay.main.area;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.ipcimpl.ModifiedSettingsPacket;
import com.brarivo.app.jbmplay.ipcimpl.RequestPlayPacket;
import com.brarivo.app.jbmplay.ipcimpl.ShowScreenPacket;
import com.brarivo.app.jbmplay.main.GdxUiManager;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.information.BldtCell;
import com.brarivo.app.jbmplay.main.information.DetailCell;
import com.brarivo.app.jbmplay.main.information.ErrorCell;
import com.brarivo.app.jbmplay.main.information.InformationContainer;
import com.brarivo.app.jbmplay.main.information.LayoutCell;
import com.brarivo.app.jbmplay.main.information.PlaybackCell;
import com.brarivo.app.jbmplay.main.information.RatingChartCell;
import com.brarivo.app.jbmplay.main.input.InputUtil;
import com.brarivo.app.jbmplay.main.input.KeyInputListener;
import com.brarivo.app.jbmplay.main.message.WindowMessage;
import com.brarivo.app.jbmplay.playback.PlaybackStatus;

import java.util.ArrayList;
import java.util.List;

public class InformationArea extends UiArea {
	private Table mMainLayout;
	/**
	 * Holds the containers in display order, top to bottom; each forwarding method visits the
	 * cells in this same order.
	 */
	private List<InformationContainer> mContainers;
	/**
	 * Size cached when createUi runs. The shown code adds to the list only there, so it matches
	 * the size() calls in action and dispose.
	 */
	private int mNumContainer;
	private PlaybackCell mPlaybackCell;
	private RatingChartCell mRatingChartCell;
	private LayoutCell mLayoutCell;
	private BldtCell mBldtCell;
	private DetailCell mDetailCell;
	private ErrorCell mErrorCell;
	/**
	 * Makes sure onCellLoaded runs only once per instance; the shown code never sets it back to
	 * false.
	 */
	private boolean mCalledCellLoaded = false;
	public InformationArea() {
		// nop
	}
	@Override
	public void dispose() {
		// Disposes each container's content cell; the containers themselves are left for
		// super.dispose.
		var num = mContainers.size();
		for (int i = 0; i < num; i++) {
			var container = mContainers.get(i);
			container.getContent().dispose();
		}
		super.dispose();
	}
	@Override
	public void action(float delta) {
		var num = mContainers.size();
		// onCellLoaded is held back until the first frame, so all cells exist and sit in the stage
		// before any of them is told it has loaded.
		if (!mCalledCellLoaded) {
			mCalledCellLoaded = true;
			for (int i = 0; i < num; i++) {
				var container = mContainers.get(i);
				container.getContent().onCellLoaded();
			}
		}
		for (int i = 0; i < num; i++) {
			var container = mContainers.get(i);
			container.getContent().action(delta);
		}
	}
	@Override
	protected void bounds(int screenWidth, int screenHeight, Rectangle bounds) {
		// Example: on a 1280x720 screen this gives x=910, y=0, width 370, height 720, a strip
		// along the right edge. A screen narrower than 370 gives a negative x.
		bounds.set(screenWidth - 370, 0, 370, screenHeight);
	}
	@Override
	protected Actor createUi() {
		mPlaybackCell = new PlaybackCell();
		mRatingChartCell = new RatingChartCell();
		mLayoutCell = new LayoutCell();
		mBldtCell = new BldtCell();
		mDetailCell = new DetailCell();
		mErrorCell = new ErrorCell();
		mContainers = new ArrayList<>();
		mContainers.add(new InformationContainer("playback", UserConfig.visiblePlaybackInfo, mPlaybackCell));
		mContainers.add(new InformationContainer("ratingchart", UserConfig.visibleRatingChartInfo, mRatingChartCell));
		mContainers.add(new InformationContainer("layout", UserConfig.visibleLayoutInfo, mLayoutCell));
		mContainers.add(new InformationContainer("bldt", UserConfig.visibleBldtInfo, mBldtCell));
		mContainers.add(new InformationContainer("detail", UserConfig.visibleDetailInfo, mDetailCell));
		mContainers.add(new InformationContainer("error", UserConfig.visibleErrorInfo, mErrorCell));
		mNumContainer = mContainers.size();
		mMainLayout = new Table();
		mMainLayout.setDebug(false);
		mMainLayout.left().top();
		// Every row gets 10 pixels of padding on the left, right and top. Bottom padding is added
		// below only on the last row.
		mMainLayout.defaults().padLeft(10).padRight(10).padTop(10);
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			// With six containers only i=5 gets padBottom 10, so rows are 10 apart because of
			// padTop, and the last row also has 10 below it.
			mMainLayout.add(container).expandX().fillX().padBottom(i + 1 == mNumContainer ? 10 : 0).row();
		}
		GdxUiManager uim = DataProvider.window().getUiManager();
		ScrollPane root = uim.newInformationPane(mMainLayout);
		// Scrolling is vertical only: flick scrolling is off, so dragging does not scroll; the
		// scroll bars never fade; the vertical bar is always shown; horizontal scrolling is
		// disabled.
		root.setFlickScroll(false);
		root.setFadeScrollBars(false);
		root.setForceScroll(false, true);
		root.setScrollingDisabled(true, false);
		// Gives the pane scroll focus so mouse-wheel input reaches it without the pointer hovering
		// over it first.
		getStage().setScrollFocus(root);
		// Bindings are keyed by key and the second flag. Digits 1–7 with the flag false, and
		// numpad 1–7, call inputLayout. Digits 1–5 with the flag true call shuffleLayout, so
		// digits 6 and 7 have no shuffle binding. R and M with the flag true reset the layout.
		// Every condition returns true, so the bindings are always active.
		getStage().getRoot().addListener(new KeyInputListener(
				InputUtil.keyHandler(Keys.NUM_1, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUM_2, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUM_3, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUM_4, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUM_5, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUM_6, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUM_7, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_1, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_2, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_3, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_4, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_5, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_6, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.NUMPAD_7, false, false, () -> true, mLayoutCell::inputLayout),
				InputUtil.keyHandler(Keys.R, false, true, () -> true, mLayoutCell::resetToRegular),
				InputUtil.keyHandler(Keys.M, false, true, () -> true, mLayoutCell::resetToMirror),
				InputUtil.keyHandler(Keys.NUM_1, false, true, () -> true, mLayoutCell::shuffleLayout),
				InputUtil.keyHandler(Keys.NUM_2, false, true, () -> true, mLayoutCell::shuffleLayout),
				InputUtil.keyHandler(Keys.NUM_3, false, true, () -> true, mLayoutCell::shuffleLayout),
				InputUtil.keyHandler(Keys.NUM_4, false, true, () -> true, mLayoutCell::shuffleLayout),
				InputUtil.keyHandler(Keys.NUM_5, false, true, () -> true, mLayoutCell::shuffleLayout)));
		return root;
	}
	@Override
	public void onStatusChanged(MainStatus oldStatus, MainStatus newStatus) {
		// All forwarding methods below loop over mNumContainer, so they assume createUi has
		// already filled mContainers.
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onStatusChanged(oldStatus, newStatus);
		}
	}
	@Override
	public void onProcessWindowMessage(WindowMessage what, Object who, Object... params) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onProcessWindowMessage(what, who, params);
		}
	}
	@Override
	public void onBmsUnloaded() {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onBmsUnloaded();
		}
	}
	@Override
	public void onBmsLoadingProgress(double percentageCurrent) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onBmsLoadingProgress(percentageCurrent);
		}
	}
	@Override
	public void onBmsLoadComplete(LoadResult result, Throwable error) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onBmsLoadComplete(result, error);
		}
	}
	@Override
	public void onBmsPlaybackStatusChanged(PlaybackStatus oldStatus, PlaybackStatus newStatus) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onBmsPlaybackStatusChanged(oldStatus, newStatus);
		}
	}
	@Override
	public void onBmsSeekComplete(double from, double to) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onBmsSeekComplete(from, to);
		}
	}
	@Override
	public void onBmsPlaybackComplete() {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onBmsPlaybackComplete();
		}
	}
	@Override
	public void onShowScreen(ShowScreenPacket request) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onShowScreen(request);
		}
	}
	@Override
	public void onRequestPlay(RequestPlayPacket request) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onRequestPlay(request);
		}
	}
	/**
	 * Playback-control requests are not passed on to the cells: this class does not override
	 * onPlaybackControl, so Area's no-op handles them.
	 */
	@Override
	public void onModifiedSettings(ModifiedSettingsPacket request) {
		for (int i = 0; i < mNumContainer; i++) {
			var container = mContainers.get(i);
			container.getContent().onModifiedSettings(request);
		}
	}
}
