package com.brarivo.app.jbmplay.main.information;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.message.WindowMessage;
import com.brarivo.lib.bldt.ContentDatabase;
import com.brarivo.lib.bldt.ContentDescription;
import com.brarivo.lib.bldt.PlayStyle;
import com.brarivo.lib.bldt.Presets;
import com.brarivo.lib.bldt.parser.ScoreJsonParser;
import com.brarivo.lib.bms.bemusic.BeMusicPlayer;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * BLDT cache view information cell.
 */
public class BldtCell extends InformationCell {
    /**
     * Fixed width of the table name column, so level labels in every row start at the same x
     * position.
     */
    private static final float W_NAME = 230.0f;
    private static final float H_UNDERLINE = 1.0f;
    private static final Color C_UNDERLINE = Color.GRAY;
    private static final float PAD_ROW_V = 3.0f;
    private static final float SZ_UPDATE = 30.0f;

    /**
     * Stays null when the database fails to load; updateUis() and getLdtLevel() check for null
     * before use.
     */
    private ContentDatabase mLdtDb;
    /**
     * LinkedHashMap keeps the rows in Presets.values() order, so the display order follows the
     * preset declaration order.
     */
    private Map<Presets, RowData> mRows;
    private Label mNotFoundLabel;
    private Cell<Label> mNotFoundCell;
    private Label mUpdatedAtLabel;
    private ImageButton mBldtToolButton;

    /**
     * Table / Level row data
     * @param table Table
     * @param cell Cell on table layout
     * @param levelLabel Level label
     */
    private record RowData(Table table, Cell<Table> cell, Label levelLabel) {
    }

    /**
     * Listener for processing when {@link #mBldtToolButton} is pressed.
     */
    private class BldtToolButtonPressed extends ChangeListener {
        /** {@inheritDoc} */
        @Override
        public void changed(ChangeEvent event, Actor actor) {
            Log.start();
            // To display BLDT tool subwindow, a message is posted.
            // "mLdtDb" is a reference to BLDT local database.
            // This reference is used BLDT tool subwindow to display database information.
            DataProvider.window().postWindowMessage(WindowMessage.SHOW_BLDT_TOOL, BldtCell.this, mLdtDb);
            Log.end();
        }
    }

    /**
     * Build {@link BldtCell}
     */
    public BldtCell() {
        var wc = DataProvider.window();

        // Initialize UI
        var skin = wc.getUiSkin();
        var uim = wc.getUiManager();
        mNotFoundLabel = uim.newNormalLabel("");
        mUpdatedAtLabel = uim.newSmallLabel("");
        mBldtToolButton = uim.newBldtToolButton();
        mBldtToolButton.addListener(new BldtToolButtonPressed());

        // Build user interface
        setDebug(false);
        defaults().pad(0.0f);

        // Initialize cache.
        try {
            // If this throws IOException, mLdtDb stays null, no rows are added and the not-found
            // label shows "ERROR".
            mLdtDb = new ContentDatabase();
            mRows = new LinkedHashMap<>();
            for (var presets : Presets.values()) {
                // Build table row information
                var tableDesc = presets.getTableDescription();
                var nameLabel = uim.newNormalLabel(tableDesc.getName());
                var levelLabel = uim.newNormalLabel("");
                // Draws a 1-pixel gray separator under each row by tinting the skin's "white"
                // drawable.
                var underLine = new Image(skin.newDrawable("white", C_UNDERLINE));
                var table = new Table(skin);
                table.setDebug(false);
                table.defaults().pad(0.0f);
                table.add(nameLabel).width(W_NAME).padTop(PAD_ROW_V).padBottom(PAD_ROW_V).padLeft(5.0f);
                table.add(levelLabel).expandX().padTop(PAD_ROW_V).padBottom(PAD_ROW_V).left().row();
                table.add(underLine).colspan(2).height(H_UNDERLINE).expandX().fillX();
                // Keep the cell; updateUis() collapses a hidden row by setting this cell's height
                // to zero, because hiding the table alone would still reserve space.
                var cell = add(table).expandX().fillX();
                cell.row();

                // Add table and level to cell hierarchy.
                var rowData = new RowData(table, cell, levelLabel);
                mRows.put(presets, rowData);
            }

            // Set "Could not find items loaded in BMS chart" label text
            mNotFoundLabel.setText(Texts.get("ui.main.info.bldt.notfound"));
        } catch (IOException e) {
            // Failed to load BLDT database!
            Log.stackTrace("Failed to load BLDT database", e);
            mNotFoundLabel.setText("ERROR");
            // The tool needs the database, so the button stays disabled. updateUis() returns early
            // while mLdtDb is null and never enables it again.
            mBldtToolButton.setDisabled(true);
        } finally {
            // Add "Could not find items loaded in BMS chart" label
            mNotFoundCell = add(mNotFoundLabel).expandX().center();
            mNotFoundCell.row();
        }

        // Add "UPDATED AT:" label and BLDT tool button.
        var bottomTable = new Table();
        bottomTable.add(mUpdatedAtLabel).expandX().right();
        bottomTable.add(mBldtToolButton).width(SZ_UPDATE).height(SZ_UPDATE).padLeft(5.0f);
        add(bottomTable).expandX().fillX().padTop(10.0f);

        // Applies the initial visibility and the last update date before any status or message
        // event arrives.
        updateUis();
    }

    /** {@inheritDoc} */
    @Override
    public void onStatusChanged(MainStatus oldStatus, MainStatus newStatus) {
        Log.start("old=%s, new=%s", oldStatus, newStatus);
        updateUis();
        Log.end();
    }

    /** {@inheritDoc} */
    @Override
    public void onProcessWindowMessage(WindowMessage what, Object who, Object... params) {
        switch (what) {
        // A database update or a change in subwindow visibility can change the levels and the tool
        // button state, so both refresh everything.
        case UPDATED_BLDT_DB:
        case NOTIFY_SUBWINDOW_VISIBLE:
            updateUis();
            break;

        default:
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBmsUnloaded() {
        Log.start();
        updateUis();
        Log.end();
    }

    /** {@inheritDoc} */
    @Override
    public void onBmsLoadComplete(LoadResult result, Throwable thrown) {
        Log.start();
        updateUis();
        Log.end();
    }

    /**
     * Update UIs with playback context.
     */
    private void updateUis() {
        var pc = DataProvider.playback();
        var isLoaded = pc.isLoaded();
        Log.start("loaded=%s", isLoaded);

        // Display LDT information for BMS.
        if (Objects.isNull(mLdtDb)) {
            Log.end("BLDT database is not loaded");
            return;
        }
        var exist = false;
        for (var e : mRows.entrySet()) {
            var preset = e.getKey();
            var row = e.getValue();

            // Find level data
            var level = "";
            // With no BMS loaded, level stays empty, so every row is hidden.
            if (isLoaded) {
                level = getLdtLevel(preset,
                        // Notice: A space is always inserted between title and subtitle,
                        // so stripTrailing() call is required when subtitle is empty.
                        "%s %s".formatted(
                            pc.meta.getTitle(),
                            pc.meta.getSubTitle()).stripTrailing(),

                        // Notice: A space is always inserted between artist and subartist,
                        // so stripTrailing() call is required when subartist is empty.
                        "%s %s".formatted(
                            pc.meta.getArtist(),
                            pc.meta.getSubArtist(" / ")).stripTrailing(),

                        // Other fields
                        pc.meta.getPlayer(),
                        pc.meta.hashMd5,
                        pc.meta.hashSha256);
            }

            // Set visible and shrink height
            var visible = !level.isEmpty();
            row.levelLabel.setText(level);
            row.table.setVisible(visible);
            // Cell height is forced to zero when hidden, so invisible rows take no vertical space.
            row.cell.height(visible ? Value.prefHeight : Value.zero);
            exist = exist || visible;
        }

        // Show "Could not find items loaded in BMS chart" label.
        // Show: When BMS is loaded, chart row is not exist.
        // Hide: When BMS is not loaded, chart row is not exist.
        // Hide: When chart found.
        var showNotFound = !exist && isLoaded;
        mNotFoundLabel.setVisible(showNotFound);
        mNotFoundCell.height(showNotFound ? Value.prefHeight : Value.zero);
        mNotFoundCell.padTop(showNotFound ? 10.0f : 0.0f);
        // Cell heights and padding changed, so layout must be recomputed up the actor hierarchy.
        invalidateHierarchy();

        // Get the update information from the settings and update the UI.
        var settings = DataProvider.settings();
        var zdt = settings.ldtLastUpdate;
        // ldtLastUpdate can be null before any update has happened; the date then shows as "-".
        var ld = Objects.isNull(zdt) ? null : zdt.toLocalDate();
        var dateStr = "-";
        if (Objects.nonNull(ld)) {
            // Zero-padded date, for example 2024/03/07.
            dateStr = "%d/%02d/%02d".formatted(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
        }

        // Display data update infos
        var lastUpdate = "%s: %s".formatted(Texts.get("ui.main.info.bldt.lastupdate"), dateStr);
        mUpdatedAtLabel.setText(lastUpdate);

        // BLDT tool button is enabled when no subwindow is displayed and not loading.
        var wc = DataProvider.window();
        // Disabled while a subwindow is open or a BMS is loading.
        mBldtToolButton.setDisabled(wc.isShowingSubWindow() || (wc.getStatus() == MainStatus.LOADING));

        Log.end();
    }

    /**
     * Get string of LDT level.
     * @param preset BLDT table preset
     * @param title Title
     * @param artist Artist
     * @param player Player type
     * @param md5 MD5 hash
     * @param sha256 SHA-256 hash
     * @return String of LDT level. If chart description has no entry data, returns an empty string.
     */
    private String getLdtLevel(Presets preset, String title, String artist,
            BeMusicPlayer player, String md5, String sha256) {
        if (Objects.isNull(mLdtDb)) {
            return "";
        }

        // Find chart description from cache.
        var td = preset.getTableDescription();
        // Chooses the DP or SP table in the database by the chart's player type.
        var ps = player.isDoublePlay() ? PlayStyle.DOUBLE : PlayStyle.SINGLE;
        var col = mLdtDb.get(td.getId());
        ContentDescription cd = null;
        // Only JSON score tables are matched; any other parser yields an empty string, which hides
        // the row. Title and artist are not used in this lookup.
        if (td.getParser() instanceof ScoreJsonParser) {
            // For JSON scoretable, content information is matched by hash value only.
            cd = col.query("", "", ps, md5, sha256);
            return Objects.nonNull(cd) ? makeLdtLevel(preset, cd) : "";
        }
        return "";
    }

    /**
     * Makes level name from the preset and ContentDescription.
     * @param preset BLDT table preset
     * @param content ContentDescription
     * @return Level name
     */
    public static String makeLdtLevel(Presets preset, ContentDescription content) {
        // Parse "content" and make level name.
        var tableDesc = preset.getTableDescription();
        var playStyle = content.getPlayStyle();
        var levelIndex = content.getLevelIndex();
        var psDesc = tableDesc.getPlayStyleDescription(playStyle);
        var symbol = psDesc.getSymbol();
        // levelIndex must be a valid index into the play style's labels, or get() throws.
        var label = psDesc.getLabels().get(levelIndex);
        // For example, symbol "★" with label "12" gives "★12".
        return symbol + label;
    }
}
