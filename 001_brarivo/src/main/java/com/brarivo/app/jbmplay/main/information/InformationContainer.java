/*
 * Wraps one InformationCell in a collapsible, grey-framed panel. The header holds a title looked
 * up from the container's name and a toggle button, with the content below it and one-unit border
 * strips around everything. Visibility is always read from the name's entry in
 * settings.visibleInfoArea. Pressing the toggle writes the inverted value through the
 * ConfigFile.BoolType passed in, refreshes the user config and then reapplies visibility. The
 * button therefore only takes effect if that refresh makes the name's entry match the value just
 * written.
 */
package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.main.GdxUiManager;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.lib.config.ConfigFile;
import com.brarivo.lib.logger.Log;

/**
 * 情報領域のコンテナ クラス。
 */
public class InformationContainer extends Table {
    /** トグルボタン サイズ */
    private static final float SZ_TOGGLE = 20.0f;
    /** コンテンツに設ける余白サイズ */
    private static final float PAD_CONTENT = 5.0f;
    /** 区切り線の太さ */
    private static final float W_BORDER = 1.0f;
    /** 区切り線の色 */
    private static final Color COLOR_BORDER = new Color(0.5f, 0.5f, 0.5f, 1.0f);

    /** 区別名 */
    private String mName;
    /** 表示・非表示情報の {@link ConfigFile.BoolType} */
    private ConfigFile.BoolType mConfig;
    /** ヘッダーに表示するラベル */
    private Label mTitleLabel;
    /** コンテンツを開く/閉じるのボタン */
    private ImageButton mToggleButton;
    /** コンテンツ本体 */
    private InformationCell mContent;
    /** コンテンツ用のセル (コンテンツの表示・非表示を切り替える時に使う) */
    private Cell<InformationCell> mContentCell;

    /**
     * インスタンス化します。
     *
     * @param name {@link String} 区別名
     * @param visibleConfig {@link ConfigFile.BoolType} 表示・非表示
     * @param cellContent {@link InformationCell} コンテンツ
     */
    public InformationContainer(String name, ConfigFile.BoolType visibleConfig, InformationCell cellContent) {
        // The window's UI skin is handed to the base Table, and the same skin is reused below for
        // the nested tables and border drawables.
        super(DataProvider.window().getUiSkin());

        mName = name;
        mConfig = visibleConfig;
        {
            final WindowContext wc = DataProvider.window();
            final GdxUiManager uim = wc.getUiManager();
            final Skin skin = wc.getUiSkin();

            // The text key is built from the name, so a name "x" looks up "ui.main.info.header.x".
            String title = Texts.get("ui.main.info.header." + mName);
            mTitleLabel = uim.newNormalLabel(title);
            mToggleButton = uim.newToggleButton();
            mToggleButton.addListener(new ToggleButtonPressed());

            mContent = cellContent;

            /*
            +----------------------+---+
            |         Title        |Tgl|
            +----------------------+---+
            |        Content           |
            +--------------------------+
             */
            Table header = new Table(skin);
            header.setBackground(uim.getInformationHeader());
            // The title takes all spare width and is left-aligned, while the toggle stays a fixed
            // 20 by 20 square with 3 units of inset on its own side.
            header.add(mTitleLabel).expandX().fillX().padLeft(3.0f).left();
            header.add(mToggleButton).size(SZ_TOGGLE).padRight(3.0f).center();

            /*
            ------+--------------+------
             L    |    Content   |   R
            ------+--------------+------
             */
            Table vertical = new Table(skin);
            vertical.defaults().pad(0.0f);
            vertical.add(newBorderActor(skin)).expandX().fillX().height(W_BORDER).row();
            vertical.add(header).expandX().fillX().left().row();
            vertical.add(newBorderActor(skin)).expandX().fillX().height(W_BORDER).row();
            // The content cell is kept so that updateToggle can later force its height to zero or
            // restore its preferred height.
            mContentCell = vertical.add(mContent).colspan(2).expandX().fillX().pad(PAD_CONTENT);
            mContentCell.row();
            vertical.add(newBorderActor(skin)).expandX().fillX().height(W_BORDER);

            setDebug(false);
            defaults().pad(0.0f);
            // The outer row places a one-unit border on each side that stretches to the row
            // height, with the stacked column expanding between them.
            add(newBorderActor(skin)).fillY().width(W_BORDER);
            add(vertical).expandX().fillX();
            add(newBorderActor(skin)).fillY().width(W_BORDER);
        }

        // 初期の表示・非表示状態を反映する
        updateToggle();
    }

    public InformationCell getContent() {
        return mContent;
    }

    /** トグルボタンとコンテンツの表示状態を更新します。 */
    private void updateToggle() {
        SettingsContext settings = DataProvider.settings();
        boolean visibleContent = settings.visibleInfoArea.get(mName).booleanValue();
        DataProvider.window().getUiManager().updateToggleButton(mToggleButton, "infotoggle", visibleContent);
        mContent.setVisible(visibleContent);
        // Hiding an actor does not free its space in a scene2d Table, so the cell height is also
        // set: preferred height when shown, 0 when collapsed.
        if (visibleContent) {
            mContentCell.height(Value.prefHeight);
        } else {
            mContentCell.height(0);
        }
        // Invalidating up the hierarchy makes the enclosing tables lay out again with the new cell
        // height.
        mContent.invalidateHierarchy();
    }

    /**
     * 指定された {@link Skin} を使って、区切り線用の {@link Actor} インスタンスを返します。
     *
     * @param skin {@link Skin} Skin
     * @return {@link Container} 区切り線
     */
    private static Container<Actor> newBorderActor(Skin skin) {
        // The strip has no size of its own; its thickness comes from the width or height set on
        // the cell that holds it, and it is drawn with the skin's "white" drawable tinted grey.
        Container<Actor> border = new Container<Actor>();
        border.setBackground(skin.newDrawable("white", COLOR_BORDER));
        return border;
    }

    /**
     * イベント通知:
     * 内容 「toggleButton」コンポーネント押下
     */
    private class ToggleButtonPressed extends ChangeListener {
        public void changed(ChangeEvent event, Actor actor) {
            SettingsContext settings = DataProvider.settings();
            boolean visibleContent = settings.visibleInfoArea.get(mName).booleanValue();
            // The log line records the name and the visible value before and after the flip, for
            // example false->true.
            Log.start("name=%s, visible=%s->%s",
                mName, visibleContent, !visibleContent);
            visibleContent = !visibleContent;
            // The inverted value is written through the config object, not into visibleInfoArea
            // directly.
            mConfig.set(visibleContent);

            // The refresh must come before updateToggle, because updateToggle reads visibility
            // from settings rather than from mConfig.
            DataProvider.settings().refreshUserConfig();
            updateToggle();
            Log.end();
        }
    }


}
