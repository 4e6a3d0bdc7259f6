/*
 * Caches configuration values in public fields so other code can read them without going through
 * the config accessors. Each field starts at its config entry's default value and only changes
 * when refreshAppConfig() or refreshUserConfig() copies in the current values. The two refresh
 * methods are independent, so readers see defaults or stale values until the matching one is
 * called after a config change. The info-area visibility flags live in one map keyed by the name
 * constants, and each refresh replaces that map as a whole rather than editing it.
 */
package com.brarivo.app.jbmplay.main.data;

import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.global.BgaType;
import com.brarivo.app.jbmplay.global.Language;
import com.brarivo.app.jbmplay.global.SpDisplay;
import com.brarivo.app.jbmplay.global.UserConfig;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * The fields are plain and unsynchronized, and code such as BldtCell reads them directly, for
 * example ldtLastUpdate.
 */
public class SettingsContext {
    // read-only values
    public static final String PLAYBACK_NAME = "playback";
    /**
     * These constants are the keys of visibleInfoArea, and Map.of throws IllegalArgumentException
     * on duplicate keys, so every name must stay distinct.
     */
    public static final String LAYOUT_NAME = "layout";
    public static final String RATING_CHART_NAME = "ratingchart";
    public static final String BLDT_NAME = "bldt";
    public static final String DETAIL_NAME = "detail";
    public static final String ERROR_NAME = "error";

    // AppConfig values
    /** See AppConfig.displayLanguage */
    public Language displayLanguage = AppConfig.displayLanguage.defaultValue();

    /** See AppConfig.verifyAudio */
    public boolean verifyAudio = AppConfig.verifyAudio.defaultValue();

    /** See AppConfig.keySoundSwitch */
    public int keySoundSwitch = AppConfig.keySoundSwitch.defaultValue().intValue();

    /** See AppConfig.keySoundScratch */
    public int keySoundScratch = AppConfig.keySoundScratch.defaultValue().intValue();

    /** See AppConfig.bgaType */
    public BgaType bgaType = AppConfig.bgaType.defaultValue();

    /** See AppConfig.spDisplay */
    public SpDisplay spDisplay = AppConfig.spDisplay.defaultValue();

    /** See AppConfig.laneBrightness */
    public int laneBrightness = AppConfig.laneBrightness.defaultValue().intValue();

    /** See AppConfig.noteThickness */
    public int noteThickness = AppConfig.noteThickness.defaultValue().intValue();

    /** See AppConfig.keybeamLength */
    public int keybeamLength = AppConfig.keybeamLength.defaultValue().intValue();

    /** See AppConfig.keybeamOpacity */
    public int keybeamOpacity = AppConfig.keybeamOpacity.defaultValue().intValue();

    /** See AppConfig.bombSize */
    public int bombSize = AppConfig.bombSize.defaultValue().intValue();

    /** See AppConfig.bombOpacity */
    public int bombOpacity = AppConfig.bombOpacity.defaultValue().intValue();

    /** See AppConfig.judgementPosition */
    public int judgementPosition = AppConfig.judgementPosition.defaultValue().intValue();

    // UserConfig values
    /** See UserConfig.chartSpeed */
    public int chartSpeed = UserConfig.chartSpeed.defaultValue().intValue();

    /** See UserConfig.showRcGuide */
    public boolean showRcGuide = UserConfig.showRcGuide.defaultValue();

    /** See UserConfig.masterVolume */
    public float masterVolume = UserConfig.masterVolume.defaultValue().floatValue();

    /** See UserConfig.ldtLastUpdate */
    public ZonedDateTime ldtLastUpdate = UserConfig.ldtLastUpdate.defaultValue();

    /** See UserConfig.metaVisible */
    public boolean metaVisible = UserConfig.metaVisible.defaultValue();

    /** See UserConfig.fileVisible */
    public boolean fileVisible = UserConfig.fileVisible.defaultValue();

    /** See UserConfig.analysisVisible */
    public boolean analysisVisible = UserConfig.analysisVisible.defaultValue();

    /** See UserConfig.lastOpenFolder */
    public Path lastOpenFolder = UserConfig.lastOpenFolder.defaultValue();

    /** See UserConfig.coverExposure */
    public float coverExposure = UserConfig.coverExposure.defaultValue().floatValue();

    /** Visibility of each information area, keyed by area name. */
    public Map<String, Boolean> visibleInfoArea = Map.of(
            PLAYBACK_NAME, UserConfig.visiblePlaybackInfo.defaultValue(),
            LAYOUT_NAME, UserConfig.visibleLayoutInfo.defaultValue(),
            RATING_CHART_NAME, UserConfig.visibleRatingChartInfo.defaultValue(),
            BLDT_NAME, UserConfig.visibleBldtInfo.defaultValue(),
            DETAIL_NAME, UserConfig.visibleDetailInfo.defaultValue(),
            ERROR_NAME, UserConfig.visibleErrorInfo.defaultValue()
    );

    /**
     * Rebuild cache of AppConfig.
     */
    public void refreshAppConfig() {
        // Each value is read through get(), and numeric settings are unboxed with intValue(), so
        // the cached fields are primitives that do not follow later config changes by themselves.
        this.displayLanguage = AppConfig.displayLanguage.get();
        this.verifyAudio = AppConfig.verifyAudio.get();
        this.keySoundSwitch = AppConfig.keySoundSwitch.get().intValue();
        this.keySoundScratch = AppConfig.keySoundScratch.get().intValue();
        this.bgaType = AppConfig.bgaType.get();
        this.spDisplay = AppConfig.spDisplay.get();
        this.laneBrightness = AppConfig.laneBrightness.get().intValue();
        this.noteThickness = AppConfig.noteThickness.get().intValue();
        this.keybeamLength = AppConfig.keybeamLength.get().intValue();
        this.keybeamOpacity = AppConfig.keybeamOpacity.get().intValue();
        this.bombSize = AppConfig.bombSize.get().intValue();
        this.bombOpacity = AppConfig.bombOpacity.get().intValue();
        this.judgementPosition = AppConfig.judgementPosition.get().intValue();
    }

    /**
     * Rebuild cache of UserConfig.
     */
    public void refreshUserConfig() {
        // Only UserConfig entries are refreshed here, and the AppConfig fields keep whatever
        // refreshAppConfig() last stored.
        this.chartSpeed = UserConfig.chartSpeed.get().intValue();
        this.showRcGuide = UserConfig.showRcGuide.get();
        this.masterVolume = UserConfig.masterVolume.get().floatValue();
        // May be null; BldtCell treats null as no update and shows "-" as the date.
        this.ldtLastUpdate = UserConfig.ldtLastUpdate.get();
        this.metaVisible = UserConfig.metaVisible.get();
        this.fileVisible = UserConfig.fileVisible.get();
        this.analysisVisible = UserConfig.analysisVisible.get();
        this.lastOpenFolder = UserConfig.lastOpenFolder.get();
        this.coverExposure = UserConfig.coverExposure.get().floatValue();
        // Map.of rejects null values, so every visible*Info entry must yield a non-null Boolean.
        // The new immutable map replaces the old one, so a caller holding the earlier map keeps
        // seeing the earlier flags.
        this.visibleInfoArea = Map.of(
                PLAYBACK_NAME, UserConfig.visiblePlaybackInfo.get(),
                LAYOUT_NAME, UserConfig.visibleLayoutInfo.get(),
                RATING_CHART_NAME, UserConfig.visibleRatingChartInfo.get(),
                BLDT_NAME, UserConfig.visibleBldtInfo.get(),
                DETAIL_NAME, UserConfig.visibleDetailInfo.get(),
                ERROR_NAME, UserConfig.visibleErrorInfo.get()
        );
    }
}
