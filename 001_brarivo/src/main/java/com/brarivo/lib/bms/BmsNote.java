package com.brarivo.lib.bms;

/**
 * タイムライン上の1つのノート(配列チャンネルの00以外の値)です。
 * @param channel チャンネル番号
 * @param line 同じ小節・チャンネルの行番号 (重ねられるチャンネルのみ1以上)
 * @param measure 小節番号
 * @param position 小節内の位置 (0以上1未満)
 * @param value 値
 */
public record BmsNote(int channel, int line, int measure, double position, int value) {
}
