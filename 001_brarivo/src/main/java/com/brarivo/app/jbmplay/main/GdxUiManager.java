/*
 * Builds scene2d widgets from the window's current UI skin, reached through DataProvider, copying
 * each widget's skin style before swapping in a font or drawables, so the skin's own style objects
 * are not modified. Widgets that draw text pass through addUi, which records them with the
 * FontData they were built from. updateFont later walks that record and calls getBitmapFont again
 * for each widget. The update methods restyle buttons that already exist, for play state, open or
 * closed toggles, white or black layout switches and a numeric update status.
 */
package com.brarivo.app.jbmplay.main;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox.CheckBoxStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.List.ListStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.brarivo.app.jbmplay.draw.FontData;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.util.gdx.NumericLabel;

import java.util.ArrayList;

public class GdxUiManager {

	/**
	 * Keeps the FontData rather than a BitmapFont, so updateFont can ask it for whatever font it
	 * returns at that moment.
	 */
	private record UiComponent(Actor actor, FontData fontData) {
	}

	/**
	 * Filled only by addUi, one entry per text widget created here. Nothing in this class removes
	 * entries, so every registered widget stays referenced for the manager's lifetime.
	 */
	private ArrayList<UiComponent> mComponents = new ArrayList<>();

	public Drawable getPlaybackCtrlBackground(){
		return getDrawable("image_playback-ctrl_background");
	}

	public Drawable getInformationHeader() {
		return getDrawable("image_info-header_background");
	}

	public Drawable getImageErrorIcon() {
		return getDrawable("image_detail_imgerr");
	}

	/**
	 * Every named drawable is looked up in the skin held by the window at call time; libGDX's
	 * Skin.getDrawable throws if no resource has that name.
	 */
	private Drawable getDrawable(String name){
		return DataProvider.window().getUiSkin().getDrawable(name);
	}

	/**
	 * Starts from the skin's "playback-ctrl" style and replaces only the two icons, so for example
	 * buttonName "next" gives "imgbtn_icon_next_enable" and "imgbtn_icon_next_disable". It has no
	 * font and is not registered.
	 */
	public ImageButton newPlaybackCtrlButton(String buttonName) {
		ImageButton button = new ImageButton(DataProvider.window().getUiSkin(), "playback-ctrl");
		ImageButtonStyle style = new ImageButtonStyle(button.getStyle());
		style.imageUp = getDrawable("imgbtn_icon_%s_enable".formatted(buttonName));
		style.imageDisabled = getDrawable("imgbtn_icon_%s_disable".formatted(buttonName));
		button.setStyle(style);
		return button;
	}

	public Slider newPlaybackSlider() {
		// Range 0 to 1 with step 0.0001 gives 10000 positions, where the volume slider's 0.01 step
		// gives 100.
		return new Slider(0, 1, 0.0001f, false, DataProvider.window().getUiSkin(), "playback");
	}

	public Slider newVolumeSlider() {
		return new Slider(0, 1, 0.01f, false, DataProvider.window().getUiSkin(), "volume");
	}

	public ScrollPane newInformationPane(Actor actor) {
		return new ScrollPane(actor, DataProvider.window().getUiSkin(), "information");
	}

	public ImageButton newToggleButton() {
		return new ImageButton(DataProvider.window().getUiSkin(), "toggle");
	}

	public TextButton newLayoutSwitch(String text) {
		return newTextButton(text, DataProvider.font().uiCommonM, "switch");
	}

	public TextButton newLayoutShuffleButton(String text) {
		return newTextButton(text, DataProvider.font().uiCommonM, "layout-shuffle");
	}

	public CheckBox newRatingChartGuideCheckBox(String text) {
		return newCheckBox(text, "rc-guide");
	}

	public ImageButton newBldtUpdateButton() {
		return new ImageButton(DataProvider.window().getUiSkin(), "bldt-update");
	}

	public ImageButton newBldtToolButton() {
		return new ImageButton(DataProvider.window().getUiSkin(), "bldt-tool");
	}

	public TextField newDetailTextField(String text) {
		return newTextField(text, "detail-text");
	}

	public ScrollPane newErrorPane(Actor actor) {
		return new ScrollPane(actor, DataProvider.window().getUiSkin(), "errors");
	}

	/**
	 * The element type is left to the caller; the list shares the small-font registration done in
	 * newList.
	 */
	public <T> List<T> newErrorList() {
		return newList("errors");
	}

	public Label newNormalLabel(String text) {
		return newLabel(text, DataProvider.font().uiCommonM);
	}

	public Label newSmallLabel(String text) {
		return newLabel(text, DataProvider.font().uiCommonS);
	}

	/**
	 * The Label constructor takes the skin's default LabelStyle. That style is copied so that
	 * changing the font here does not change it for every other label built from the skin.
	 */
	private Label newLabel(String text, FontData fontData) {
		var wc = DataProvider.window();
		Label label = new Label(text, wc.getUiSkin());
		LabelStyle style = new LabelStyle(label.getStyle());
		style.font = fontData.getBitmapFont();
		label.setStyle(style);
		return addUi(label, fontData);
	}

	/**
	 * Same steps as newLabel, but with the uiNumeric font, and the NumericLabel type is kept in
	 * the return value.
	 */
	public NumericLabel newNumericLabel(String text) {
		var wc = DataProvider.window();
		var fontData = DataProvider.font().uiNumeric;
		NumericLabel label = new NumericLabel(text, wc.getUiSkin());
		LabelStyle style = new LabelStyle(label.getStyle());
		style.font = fontData.getBitmapFont();
		label.setStyle(style);
		return addUi(label, fontData);
	}

	public Image newSpeakerImage() {
		Skin skin = DataProvider.window().getUiSkin();
		return new Image(skin.getDrawable("image_speaker"));
	}

	/**
	 * Every text field built here uses the small common font, whatever style name is passed.
	 */
	private TextField newTextField(String text, String styleName) {
		var wc = DataProvider.window();
		var fontData = DataProvider.font().uiCommonS;
		TextField textField = new TextField(text, wc.getUiSkin(), styleName);
		TextFieldStyle style = new TextFieldStyle(textField.getStyle());
		style.font = fontData.getBitmapFont();
		textField.setStyle(style);
		return addUi(textField, fontData);
	}

	public TextButton newLargeTextButton(String text) {
		return newTextButton(text, DataProvider.font().uiCommonL, "default");
	}

	public TextButton newNormalTextButton(String text) {
		return newTextButton(text, DataProvider.font().uiCommonM, "default");
	}

	/**
	 * Shared by the large, normal, switch and layout-shuffle buttons; only the font and the skin
	 * style name differ between them.
	 */
	private TextButton newTextButton(String text, FontData fontData, String styleName) {
		TextButton button = new TextButton(text, DataProvider.window().getUiSkin(), styleName);
		TextButtonStyle style = new TextButtonStyle(button.getStyle());
		style.font = fontData.getBitmapFont();
		button.setStyle(style);
		return addUi(button, fontData);
	}

	private CheckBox newCheckBox(String text, String styleName) {
		var wc = DataProvider.window();
		var fontData = DataProvider.font().uiCommonS;
		CheckBox checkBox = new CheckBox(text, wc.getUiSkin(), styleName);
		CheckBoxStyle style = new CheckBoxStyle(checkBox.getStyle());
		style.font = fontData.getBitmapFont();
		checkBox.setStyle(style);
		return addUi(checkBox, fontData);
	}

	private <T> List<T> newList(String styleName) {
		var wc = DataProvider.window();
		var fontData = DataProvider.font().uiCommonS;
		List<T> list = new List<T>(wc.getUiSkin(), styleName);
		ListStyle style = new ListStyle(list.getStyle());
		style.font= fontData.getBitmapFont();
		list.setStyle(style);
		return addUi(list, fontData);
	}

	/**
	 * True selects the pause icon pair and false the play icon pair. Both the enabled and the
	 * disabled image are replaced, so neither keeps an icon from the other state.
	 */
	public void updatePlayButton(ImageButton button, boolean isPlaying) {
		Skin skin = DataProvider.window().getUiSkin();
		ImageButtonStyle style = new ImageButtonStyle(button.getStyle());
		if (isPlaying) {
			style.imageUp = skin.getDrawable("imgbtn_icon_pause_enable");
			style.imageDisabled = skin.getDrawable("imgbtn_icon_pause_disable");
		}
		else {
			style.imageUp = skin.getDrawable("imgbtn_icon_play_enable");
			style.imageDisabled = skin.getDrawable("imgbtn_icon_play_disable");
		}
		button.setStyle(style);
	}

	public void updateToggleButton(ImageButton button, String toggleName, boolean isOpen) {
		String statusName = isOpen ? "open" : "close";
		// For example toggleName "info" with isOpen false gives "imgbtn_icon_info_close". Only
		// imageUp changes, and imageDisabled stays as it was in the copied style.
		String drawableName = "imgbtn_icon_%s_%s".formatted(toggleName, statusName);
		ImageButtonStyle style = new ImageButtonStyle(button.getStyle());
		style.imageUp = DataProvider.window().getUiSkin().getDrawable(drawableName);
		button.setStyle(style);
	}

	/**
	 * Replaces all three font colours and all three backgrounds for the chosen colour set. The
	 * font itself is left alone, so the entry addUi recorded for this button still applies in
	 * updateFont.
	 */
	public void updateLayoutSwitch(TextButton button, boolean isWhite) {
		Skin skin = DataProvider.window().getUiSkin();
		TextButtonStyle style = new TextButtonStyle(button.getStyle());
		if (isWhite) {
			style.fontColor = skin.getColor("switch-white_enable");
			style.disabledFontColor = skin.getColor("switch-white_disable");
			style.checkedFontColor = skin.getColor("switch-white_checked");
			style.up = skin.getDrawable("txtbtn_switch-white_up");
			style.disabled = skin.getDrawable("txtbtn_switch-white_disabled");
			style.checked = skin.getDrawable("txtbtn_switch-white_checked");
		}
		else {
			style.fontColor = skin.getColor("switch-black_enable");
			style.disabledFontColor = skin.getColor("switch-black_disable");
			style.checkedFontColor = skin.getColor("switch-black_checked");
			style.up = skin.getDrawable("txtbtn_switch-black_up");
			style.disabled = skin.getDrawable("txtbtn_switch-black_disabled");
			style.checked = skin.getDrawable("txtbtn_switch-black_checked");
		}
		button.setStyle(style);
	}

	public void updateBldtUpdateButton(ImageButton button, int status) {
		Skin skin = DataProvider.window().getUiSkin();
		ImageButtonStyle style = new ImageButtonStyle(button.getStyle());
		// 0 shows the enabled icon. 1 shows the running icon. Any other value, such as 2 or -1,
		// shows the disabled icon. In each case the other image is set to null so only one icon
		// can be drawn.
		switch (status) {
		case 0:
			style.imageUp = skin.getDrawable("imgbtn_icon_bldt-update_enable");
			style.imageDisabled = null;
			break;
		case 1:
			style.imageUp = null;
			style.imageDisabled = skin.getDrawable("imgbtn_icon_bldt-update_running");
			break;
		default:
			style.imageUp = null;
			style.imageDisabled = skin.getDrawable("imgbtn_icon_bldt-update_disable");
			break;
		}
		button.setStyle(style);
		// The button is disabled for every status except 0, which is why statuses 1 and above set
		// only imageDisabled.
		button.setDisabled(status != 0);
	}

	/**
	 * Each widget gets a fresh copy of its current style with only the font replaced, so colours
	 * and drawables set earlier by the update methods are kept.
	 */
	public void updateFont() {
		for (var c : mComponents) {
			if(c.actor instanceof Label label) {
				LabelStyle style = new LabelStyle(label.getStyle());
				style.font = c.fontData.getBitmapFont();
				label.setStyle(style);
			}
			else if (c.actor instanceof TextField textField) {
				TextFieldStyle style = new TextFieldStyle(textField.getStyle());
				style.font = c.fontData.getBitmapFont();
				textField.setStyle(style);
			}
			else if (c.actor instanceof CheckBox checkBox) {
				CheckBoxStyle style = new CheckBoxStyle(checkBox.getStyle());
				style.font = c.fontData.getBitmapFont();
				checkBox.setStyle(style);
			}
			else if (c.actor instanceof TextButton button) {
				TextButtonStyle style = new TextButtonStyle(button.getStyle());
				style.font = c.fontData.getBitmapFont();
				button.setStyle(style);
			}
			else if (c.actor instanceof List list) {
				ListStyle style = new ListStyle(list.getStyle());
				style.font = c.fontData.getBitmapFont();
				list.setStyle(style);
			}
		}
	}

	/**
	 * Returns the same actor with the caller's type, so each factory can register and return in
	 * one statement.
	 */
	private <A extends Actor> A addUi(A actor, FontData fontData) {
		UiComponent component = new UiComponent(actor, fontData);
		mComponents.add(component);
		return actor;
	}
}
