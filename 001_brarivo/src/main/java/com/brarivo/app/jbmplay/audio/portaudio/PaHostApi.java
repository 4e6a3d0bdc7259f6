/*
 * Lists the PortAudio host APIs the player knows, each with display names, a recommendation level
 * and the native host API type number, and maps numbers back to constants.
 */
package com.brarivo.app.jbmplay.audio.portaudio;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * PortAudioのホストAPI種別。
 * 推奨レベルが0以上のものを有用なAPIとして扱う。
 */
enum PaHostApi implements Comparable<PaHostApi> {
    /**
     * Levels of 0 and above count as useful, so only ASIO, WASAPI and MME qualify; the last number
     * is the native type id.
     */
    ASIO     ("ASIO",     "Audio Stream Input/Output",5, 3),
    WASAPI   ("WASAPI",   "Windows Audio Session API",3,13),
    MME      ("MME",      "Windows MME",              1, 2),
    DIRECTSOUND("DirectSound","DirectSound",         -1, 1),
    WDMKS    ("WDM/KS",   "Windows WDM/KS",          -1,11),
    UNKNOWN  ("Unknown",  "Unknown",                 -1, 0),
    ;
    final static List<PaHostApi> ALL =
            Collections.unmodifiableList(Arrays.asList(PaHostApi.values()));
    /**
     * toMap throws on a duplicate key, so each constant's native value must be distinct.
     */
    private final static Map<Integer, PaHostApi> API_MAP =
            ALL.stream().collect(Collectors.toMap(h -> h.nativeValue, h -> h));
    final String shortName;
    final String fullName;
    final int    recommendLevel;
    final int    nativeValue;

    PaHostApi(String shortName, String fullName, int recommendLevel, int nativeValue) {
        this.shortName = shortName;
        this.fullName  = fullName;
        this.recommendLevel = recommendLevel;
        this.nativeValue    = nativeValue;
    }
    boolean isUseful() {
        return recommendLevel >= 0;
    }
    boolean isUnknown() {
        return this == UNKNOWN;
    }
    /**
     * Any unlisted number, such as 7, gives UNKNOWN, as does 0, which is UNKNOWN's own value.
     */
    static PaHostApi fromNativeValue(int nativeValue) {
        return API_MAP.getOrDefault(nativeValue, UNKNOWN);
    }
}
