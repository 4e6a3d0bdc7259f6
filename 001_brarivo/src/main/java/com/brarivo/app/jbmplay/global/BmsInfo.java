/*
 * Keeps one record per BMS file as a JSON file in AppHome.bmsInfoPath(). The record's file name is
 * a SHA-256 digest of the identity fields in Source. Source holds the path and header text, and
 * Structure holds the file's modification time, an audio hash and two status values. newBmsInfo
 * builds a record from a freshly parsed chart, and saveToFile writes it out. fromFile parses the
 * chart data only to work out which file to open, then returns the values stored in that file.
 * Because the name depends on every Source field, a change to any of them points at a new file.
 * The old file is left for InitFunction.gcBmsInfo to delete once it has been unmodified for 30
 * days.
 */
package com.brarivo.app.jbmplay.global;

import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.bms.bemusic.BeMusicChart;
import com.brarivo.lib.bms.bemusic.BeMusicDifficulty;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BMS情報
 *
 */
public class BmsInfo {
    /**
     * Identity part of the record. Every field feeds generateFileName, so any field change
     * produces a different storage file name.
     */
    public static class Source {
        /** BMSファイルフルパス */
        public String path;
        /** ジャンル */
        public String genre;
        /** タイトル */
        public String title;
        /** サブタイトル */
        public String subTitle;
        /** アーティスト */
        public String artist;
        /** サブアーティスト */
        public String subArtist;
        /** 譜面難易度 */
        public int difficulty;

        /**
         * The path is made absolute, so the same BMS opened through a relative path still maps to
         * the same key. The difficulty is stored as the int form of the header difficulty's native
         * value.
         */
        public Source(Path fullPath, BeMusicHeader header) {
            this.path = fullPath.toAbsolutePath().toString();
            this.genre = header.getGenre();
            this.title = header.getTitle();
            this.subTitle = header.getSubTitle();
            this.artist = header.getArtist();
            this.subArtist = header.getSubArtist("/");
            this.difficulty = (int) header.getDifficulty().getNativeValue();
        }

        /**
         * Rebuilds the Source from stored JSON. Missing string keys become "", so a partial file
         * still yields non-null strings for hashing. A missing difficulty falls back to the native
         * value of BeMusicDifficulty.OTHER.
         */
        public Source(JSONObject o) {
            this.path = o.optString("path", "");
            this.genre = o.optString("genre", "");
            this.title = o.optString("title", "");
            this.subTitle = o.optString("subTitle", "");
            this.artist = o.optString("artist", "");
            this.subArtist = o.optString("subArtist", "");
            this.difficulty = o.optInt("difficulty", (int) BeMusicDifficulty.OTHER.getNativeValue());
        }

        /**
         * The keys written here must match those read by the JSONObject constructor; renaming a
         * key on only one side breaks the round trip.
         */
        public JSONObject toJsonObject() {
            return new JSONObject()
                        .put("path", this.path)
                        .put("genre", this.genre)
                        .put("title", this.title)
                        .put("subTitle", this.subTitle)
                        .put("artist", this.artist)
                        .put("subArtist", this.subArtist)
                        .put("difficulty", this.difficulty);
        }

        /**
         * Returns a flat list that alternates key and value, 14 entries long, which
         * BmsInfo.toInfoLog splices into its own list.
         */
        public List<Object> toInfoLog() {
            return List.of(
                    "path", this.path,
                    "genre", this.genre,
                    "title", this.title,
                    "subTitle", this.subTitle,
                    "artist", this.artist,
                    "subArtist", this.subArtist,
                    "difficulty", this.difficulty
                    );
        }

        /**
         * 識別キーとして使用できるファイル名を生成する。
         * @return ファイル名
         */
        public String generateFileName() {
            // Each label and field value is fed to SHA-256 in a fixed order as UTF-8 bytes. The
            // labels sit between the values, so a path "ab" with genre "c" hashes differently from
            // a path "a" with genre "bc". Changing the order, a label or the charset renames every
            // stored file and orphans the existing ones.
            MessageDigest h = null;
            try {
                h = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
            }

            var cs = StandardCharsets.UTF_8;
            h.update("path=".getBytes(cs));
            h.update(this.path.getBytes(cs));
            h.update("genre=".getBytes(cs));
            h.update(this.genre.getBytes(cs));
            h.update("title=".getBytes(cs));
            h.update(this.title.getBytes(cs));
            h.update("subTitle=".getBytes(cs));
            h.update(this.subTitle.getBytes(cs));
            h.update("artist=".getBytes(cs));
            h.update(this.artist.getBytes(cs));
            h.update("subArtists=".getBytes(cs));
            h.update(this.subArtist.getBytes(cs));
            h.update("difficulty=".getBytes(cs));
            // The difficulty is hashed as its decimal text, so a difficulty of 3 feeds the bytes
            // of "3".
            h.update("%d".formatted(this.difficulty).getBytes(cs));

            // The 32-byte digest is turned into the file name by Util.byteArrayToString.
            byte[] d = h.digest();
            return Util.byteArrayToString(d, false);
        }
    }

    /**
     * Content and notification state of the chart. Structure plays no part in the file name, so it
     * can be changed and saved again to the same file.
     */
    public static class Structure {
        /** 正式版日時：BMSファイルの最終更新日時 */
        public ZonedDateTime officialDateTime;
        /** 正式版BMSの音声データハッシュ */
        public String officialAudioHash;
        /** 誤った音声データハッシュ（未設定時はempty） */
        public String wrongAudioHash;
        /** 通知要否フラグ */
        public boolean needNotification;

        /**
         * The official date is the file's modification time in the system zone, or the current
         * time if the attribute can't be read. The audio hash is computed from the chart over the
         * header's WAV definitions. A fresh record starts with wrongAudioHash empty and
         * needNotification true.
         */
        public Structure(Path fullPath, BeMusicHeader header, BeMusicChart chart) {
            ZonedDateTime dt = null;
            try {
                FileTime ft = Files.getLastModifiedTime(fullPath);
                dt = ZonedDateTime.ofInstant(ft.toInstant(), ZoneId.systemDefault());
            } catch (IOException e) {
                dt = ZonedDateTime.now();
            }

            this.officialDateTime = dt;
            this.officialAudioHash = Util.byteArrayToString(chart.generateAudioHash(header.getWavs()), false);
            this.wrongAudioHash = "";
            this.needNotification = true;
        }

        /**
         * When read from JSON, needNotification defaults to false if the key is absent, unlike a
         * fresh record where it is true. A missing or unparsable date becomes null through
         * decodeDateTime.
         */
        public Structure(JSONObject o) {
            this.officialDateTime = this.decodeDateTime(o.optString("officialDateTime", ""));
            this.officialAudioHash = o.optString("officialAudioHash", "");
            this.wrongAudioHash = o.optString("wrongAudioHash", "");
            this.needNotification = o.optBoolean("needNotification", false);
        }

        /**
         * officialDateTime must be non-null here, because toString is called on it.
         * ZonedDateTime.toString writes ISO text that ZonedDateTime.parse in decodeDateTime reads
         * back.
         */
        public JSONObject toJsonObject() {
            return new JSONObject()
                        .put("officialDateTime", this.officialDateTime.toString())
                        .put("officialAudioHash", this.officialAudioHash)
                        .put("wrongAudioHash", this.wrongAudioHash)
                        .put("needNotification", this.needNotification);
        }

        /**
         * Returns a flat key/value list of 8 entries. The date and the flag are already converted
         * to strings.
         */
        public List<Object> toInfoLog() {
            return List.of(
                    "officialDateTime", this.officialDateTime.toString(),
                    "officialAudioHash", this.officialAudioHash,
                    "wrongAudioHash", this.wrongAudioHash,
                    "needNotification", Boolean.toString(this.needNotification)
                    );
        }

        /**
         * Any text that doesn't parse, including the "" default used when the key is missing,
         * yields null instead of an exception.
         */
        private ZonedDateTime decodeDateTime(String strDateTime) {
            try {
                return ZonedDateTime.parse(strDateTime);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }

    /** ソース */
    public Source source;
    /** 構造 */
    public Structure structure;

    /**
     * The constructor is private, so instances come only from newBmsInfo or fromFile, and both of
     * them set source and structure.
     */
    private BmsInfo() {
    }

    /**
     * ファイルに保存する
     */
    public void saveToFile() {
        Path bmsInfoRoot = AppHome.bmsInfoPath();
        // The file name comes from Source alone. Saving a record whose Structure has changed
        // overwrites the same file.
        Path filePath = bmsInfoRoot.resolve(this.source.generateFileName());
        try {
            // If something that isn't a directory exists at the folder path, it is deleted first
            // so that createDirectories can make the folder and any missing parents.
            if (!Files.isDirectory(bmsInfoRoot)) {
                Files.deleteIfExists(bmsInfoRoot);
                Files.createDirectories(bmsInfoRoot);
            }

            JSONObject o = new JSONObject()
                    .put("source", this.source.toJsonObject())
                    .put("structure", this.structure.toJsonObject());

            byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
            // With no open options, Files.write creates the file or truncates an existing one, so
            // the JSON fully replaces the earlier content.
            Files.write(filePath, bytes);
        } catch (IOException e) {
            // Write failures are only logged; the caller gets no exception or return value to tell
            // it that the save failed.
            var msg = "Failed to save bms info: filePath=%s".formatted(filePath);
            Log.stackTrace(msg, e);
        }
    }

    /**
     * ログ出力情報の取得
     * @return ログ出力情報
     */
    public List<Object> toInfoLog() {
        // Builds one flat list in which "{" and "}" are plain tokens marking nesting. The result
        // is 31 entries: 11 markers and labels plus the 14 Source entries and the 8 Structure
        // entries.
        var keyValues = new ArrayList<Object>();
        keyValues.add("bmsInfo");
        keyValues.add("{");
        keyValues.add("source");
        keyValues.add("{");
        keyValues.addAll(this.source.toInfoLog());
        keyValues.add("}");
        keyValues.add("structure");
        keyValues.add("{");
        keyValues.addAll(this.structure.toInfoLog());
        keyValues.add("}");
        keyValues.add("}");
        return keyValues;
    }

    /**
     * 新しいインスタンスを生成する。
     * @param fullPath BMSフルファイルパス
     * @param header BMSヘッダ
     * @param chart BMS譜面情報
     * @return BMS情報
     */
    public static BmsInfo newBmsInfo(Path fullPath, BeMusicHeader header, BeMusicChart chart) {
        // Both parts are built from the live path, header and chart, so the file's modification
        // time is read and the audio hash is computed here.
        var bmsInfo = new BmsInfo();
        bmsInfo.source = new Source(fullPath, header);
        bmsInfo.structure = new Structure(fullPath, header, chart);
        return bmsInfo;
    }

    /**
     * BMSフルパスからファイルを読み込んでインスタンスを生成する。
     * @param fullPath BMSフルファイルパス
     * @param header BMSヘッダ
     * @param chart BMS譜面情報
     * @return BMS情報
     * @throws IOException ファイル読み込みに失敗
     */
    public static BmsInfo fromFile(Path fullPath, BeMusicHeader header, BeMusicChart chart) throws IOException {
        // This record is built only to derive the storage file name; its Structure is discarded.
        BmsInfo tmpInfo = BmsInfo.newBmsInfo(fullPath, header, chart);

        // A missing info file makes Files.readAllBytes throw NoSuchFileException, which is an
        // IOException, so callers see "no stored info" as an IOException.
        Path filePath = AppHome.bmsInfoPath().resolve(tmpInfo.source.generateFileName());

        // ファイル読み込み
        byte[] bytes = Files.readAllBytes(filePath);

        // JSONに変換
        JSONObject objSource = null;
        JSONObject objStructure = null;

        try {
            // The whole file is decoded as UTF-8, matching the encoding used by saveToFile.
            JSONObject obj = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            objSource = obj.optJSONObject("source");
            objStructure = obj.optJSONObject("structure");
            if (Objects.isNull(objSource) || Objects.isNull(objStructure)) {
                // source、structureのいずれかが欠けている場合は形式不正としてIOExceptionで通知する
                var msg = "Bad BMS info file format: bmsPath=%s, infoPath=%s".formatted(fullPath, filePath);
                throw new IOException(msg);
            }
        } catch (JSONException e) {
            // JSON syntax errors are wrapped, so callers need to handle only IOException for both
            // unreadable and malformed files.
            throw new IOException(e);
        }

        // Every returned value comes from the stored file; the header and chart arguments
        // influence only which file is opened.
        BmsInfo bmsInfo = new BmsInfo();
        bmsInfo.source = new Source(objSource);
        bmsInfo.structure = new Structure(objStructure);
        return bmsInfo;
    }
}
