/*
 * Gives a Grouper the key and the tag for song groups. getKey normalises the split title.
 * createTag receives a group's id and its members in order, and builds one report per member that
 * compares its sound set with the first member's.
 */
package com.brarivo.lib.bmsanalysis;

import com.brarivo.app.bmsanalysis.util.grouping.Grouping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 解析結果を曲ごとにまとめるグループ分けの規則。
 *
 * <p>キーは細分化タイトル ({@link AnalyzeResult#getTitle2()}) で、全角空白を半角に、続く空白を1つにし、
 * 前後の空白を除いて小文字にしたもの。つまり "Song [HYPER]" と "Song [ANOTHER]" は同じ曲になる。
 * タイトルの無い譜面はまとめて1つのグループになる。</p>
 *
 * <p>グループ内のi番目の譜面の報告は "i+1/譜面数" で、その譜面の #WAV のファイル名の集合
 * (大文字小文字を区別しない) がグループの最初の譜面と違う場合は ", other sounds" が続く。</p>
 */
public class TitleGrouping implements Grouping<AnalyzeResult, TitleGrouping.Tag> {
    private static final Pattern SPACES = Pattern.compile("\\s+");

    /**
     * 曲グループのタグ。
     */
    public static class Tag {
        private int mGroupId;
        private List<String> mReports;

        Tag(int groupId, List<String> reports) {
            mGroupId = groupId;
            mReports = reports;
        }

        /**
         * 曲グループIDを取得する。
         * @return 曲グループID (1から)
         */
        public int getGroupId() {
            return mGroupId;
        }

        /**
         * グループ内の譜面の報告を取得する。
         * @param index グループ内の位置
         * @return 報告
         */
        public String getReport(int index) {
            return mReports.get(index);
        }
    }

    @Override
    public String getKey(AnalyzeResult result) {
        var title = result.getTitle2().replace('　', ' ');
        return SPACES.matcher(title).replaceAll(" ").strip().toLowerCase(Locale.ROOT);
    }

    @Override
    public Tag createTag(int groupId, List<AnalyzeResult> members) {
        var count = members.size();
        // The first member is the reference for the group, so its own report never says "other
        // sounds". An empty member list throws here.
        var firstSounds = soundSet(members.get(0));
        var reports = new ArrayList<String>(count);
        for (var i = 0; i < count; i++) {
            // Sets compare by content, so the order or repetition of #WAV names does not matter.
            // "A.wav" and "a.WAV" both become "a.wav" and count as the same sound.
            var sameSounds = Objects.equals(firstSounds, soundSet(members.get(i)));
            reports.add(String.format("%d/%d%s", i + 1, count, sameSounds ? "" : ", other sounds"));
        }
        return new Tag(groupId, reports);
    }

    private static Set<String> soundSet(AnalyzeResult result) {
        var wavs = result.getWavs();
        if (Objects.isNull(wavs)) {
            // A null list counts as no sounds, so two charts that both lack a #WAV list report the
            // same sounds.
            return Set.of();
        }
        var set = new HashSet<String>();
        wavs.forEach(w -> set.add(w.toLowerCase(Locale.ROOT)));
        return set;
    }
}
