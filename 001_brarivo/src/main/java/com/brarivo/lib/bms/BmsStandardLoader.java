/*
 * Turns raw BMS bytes into a sealed BmsContent. loadCore first decodes the bytes to text and
 * records the charset, then a fresh Parser walks every line: channel lines go to parseChannel,
 * control-flow lines to parseFlow and other '#' lines to parseMeta, while a stack of Frame objects
 * decides which lines are active. Each problem goes to the handler through report, and a false
 * answer unwinds the parse with AbortException, which loadCore turns into an IOException. The
 * finished content must also pass the handler's testContent.
 */
package com.brarivo.lib.bms;

import com.brarivo.lib.bms.parse.BmsTestResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * テキスト形式のBMSを読み込むローダーです。
 * <p>テキストはBOM(UTF-8, UTF-16)があればそれに従い、無ければ{@link BmsLibrary#getDefaultCharsets()}を順に試して、
 * 最初にエラー無く解読できた文字セットで解読します。'#'で始まらない行はコメントとして読み飛ばします。</p>
 * <p>制御構文は #RANDOM, #SETRANDOM, #IF, #ELSEIF, #ELSE, #ENDIF, #ENDRANDOM です。
 * #RANDOM の値は、その #RANDOM を含むブロック(または最上位)の中の #IF が参照します。</p>
 */
public class BmsStandardLoader extends BmsLoader {
    /** 制御構文の名前 */
    private static final Set<String> FLOW_NAMES = Set.of("#random", "#setrandom", "#if", "#elseif", "#else",
            "#endif", "#endrandom");
    /** メタ情報名の書式 */
    private static final Pattern META_NAME = Pattern.compile("#[A-Za-z0-9_]+");

    /**
     * ローダーを生成します。
     */
    public BmsStandardLoader() {
    }

    @Override
    protected BmsContent loadCore(byte[] data, BmsContentLoadHandler handler) throws IOException {
        // Decoding happens before startLoad, so bytes that no charset can read fail without the
        // handler being told that a load began.
        String text = decode(data);
        handler.startLoad(this);
        try {
            BmsContent content = new Parser(handler).parse(text);
            if (handler.testContent(content) != BmsTestResult.OK) {
                throw new IOException("Load aborted: content was rejected by the handler");
            }
            return content;
        } catch (AbortException e) {
            throw new IOException("Load aborted: " + e.getMessage());
        }
    }

    /**
     * バイト列をテキストに解読し、使用した文字セットとBOMの有無を記録します。
     * @param data バイト列
     * @return テキスト (BOMを除く)
     * @throws IOException どの文字セットでも解読できない
     */
    private String decode(byte[] data) throws IOException {
        Charset bomCharset = null;
        int bomLength = 0;
        // The UTF-8 mark is checked first, then the UTF-16 big- and little-endian marks; bomLength
        // makes the decoder skip the mark so it never appears in the text.
        if ((data.length >= 3) && ((data[0] & 0xff) == 0xef) && ((data[1] & 0xff) == 0xbb) && ((data[2] & 0xff) == 0xbf)) {
            bomCharset = StandardCharsets.UTF_8;
            bomLength = 3;
        } else if ((data.length >= 2) && ((data[0] & 0xff) == 0xfe) && ((data[1] & 0xff) == 0xff)) {
            bomCharset = StandardCharsets.UTF_16BE;
            bomLength = 2;
        } else if ((data.length >= 2) && ((data[0] & 0xff) == 0xff) && ((data[1] & 0xff) == 0xfe)) {
            bomCharset = StandardCharsets.UTF_16LE;
            bomLength = 2;
        }
        // With a BOM only that charset is tried; without one, the defaults are tried in list order
        // and the first that decodes without error wins.
        var candidates = Objects.isNull(bomCharset) ? BmsLibrary.getDefaultCharsets() : java.util.List.of(bomCharset);
        for (var cs : candidates) {
            try {
                // REPORT turns malformed or unmappable bytes into CharacterCodingException instead
                // of replacement characters, which lets the loop fall through to the next
                // candidate.
                String text = cs.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data, bomLength, data.length - bomLength))
                        .toString();
                // Recorded only on success, so a failed decode leaves the values of the previous
                // load in place.
                setLastProcessed(cs, bomLength > 0);
                return text;
            } catch (CharacterCodingException e) {
                // 次の文字セットを試す
            }
        }
        throw new IOException("Cannot decode the BMS text with " + candidates);
    }

    /**
     * ハンドラの指示による読み込み中断です。
     */
    private static final class AbortException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        AbortException(BmsScriptError error) {
            // Suppression and stack-trace capture are turned off because only the message is used
            // when loadCore converts it.
            super(error.toString(), null, false, false);
        }
    }

    /**
     * 制御構文のブロック(最上位を含む)です。
     */
    private static final class Frame {
        /** このブロック内の #RANDOM の値 (無い場合null) */
        Long random;
        /** 外側のブロックが有効か */
        final boolean parentActive;
        /** このブロックが有効か */
        boolean active;
        /** 既に分岐が選ばれたか */
        boolean taken;
        /** 開始行番号 */
        final int lineNumber;
        /** 開始行 */
        final String line;

        /**
         * taken starts equal to active, so a branch that opens active blocks every later #ELSEIF
         * or #ELSE of the same block.
         */
        Frame(boolean parentActive, boolean active, int lineNumber, String line) {
            this.parentActive = parentActive;
            this.active = active;
            this.taken = active;
            this.lineNumber = lineNumber;
            this.line = line;
        }
    }

    /**
     * 1回の読み込みの解析処理です。
     */
    private final class Parser {
        /** ロードハンドラ */
        private final BmsContentLoadHandler mHandler;
        /** BMS仕様 */
        private final BmsSpec mSpec = getSpec();
        /** 読み込み先 */
        private final BmsContent mContent = new BmsContent(getSpec());
        /** 制御構文のブロック */
        private final Deque<Frame> mFrames = new ArrayDeque<>();
        /** 乱数 */
        private final Random mRandom = new Random();
        /** インデックスの基数 */
        private BmsInt mRadix = BmsInt.of(36);

        Parser(BmsContentLoadHandler handler) {
            mHandler = handler;
        }

        /**
         * The split accepts CRLF, CR or LF endings, and lines are numbered from 1. The bottom
         * frame is always active and stands for the top level, so any frame above it after the
         * last line is an #IF left open; each is reported at its starting line, innermost first.
         */
        BmsContent parse(String text) {
            String[] lines = text.split("\r\n|\r|\n", -1);
            mRadix = prescanBase(lines);
            mFrames.push(new Frame(true, true, 0, ""));
            for (int i = 0; i < lines.length; i++) {
                parseLine(i + 1, lines[i].strip());
            }
            while (mFrames.size() > 1) {
                var f = mFrames.pop();
                syntaxError(f.lineNumber, f.line, "#IF block is not closed by #ENDIF");
            }
            mContent.seal();
            return mContent;
        }

        /**
         * #BASE 62 の指定を先に調べます。値の検査は本解析で行います。
         */
        private BmsInt prescanBase(String[] lines) {
            // Runs before the main pass so that indexes on lines before #BASE are read with the
            // right radix. The first line that is #BASE followed by whitespace decides: 62 selects
            // base 62 and anything else base 36; control flow is not considered here.
            for (var l : lines) {
                var s = l.strip().toLowerCase(Locale.ROOT);
                if (s.startsWith("#base") && (s.length() > 5) && Character.isWhitespace(s.charAt(5))) {
                    return s.substring(5).strip().equals("62") ? BmsInt.of(62) : BmsInt.of(36);
                }
            }
            return BmsInt.of(36);
        }

        private void parseLine(int lineNumber, String line) {
            if (line.isEmpty() || (line.charAt(0) != '#')) {
                return;
            }
            // A channel line has three ASCII digits for the measure, two characters for the
            // channel and ':' at index 6, as in #00111:0011. Such lines are dropped silently when
            // their block is inactive or the timeline is skipped.
            if ((line.length() >= 7) && (line.charAt(6) == ':') && isDigits(line, 1, 4)) {
                if (mFrames.peek().active && !isSkipReadTimeline()) {
                    parseChannel(lineNumber, line);
                }
                return;
            }
            int sp = 0;
            while ((sp < line.length()) && !Character.isWhitespace(line.charAt(sp))) {
                sp++;
            }
            String name = line.substring(0, sp);
            String value = line.substring(sp).strip();
            if (!META_NAME.matcher(name).matches()) {
                if (mFrames.peek().active) {
                    syntaxError(lineNumber, line, "Syntax error");
                }
                return;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            // A flow name counts as control flow only if the spec defines it; otherwise the line
            // is read as an ordinary meta. Flow lines are processed even in inactive blocks so
            // that nesting stays balanced, while metas are read only when active.
            BmsMeta flow = FLOW_NAMES.contains(lower) ? mSpec.getMeta(lower) : null;
            if (Objects.nonNull(flow)) {
                parseFlow(lineNumber, line, flow, value);
            } else if (mFrames.peek().active) {
                parseMeta(lineNumber, line, name, lower, value);
            }
        }

        private void parseFlow(int lineNumber, String line, BmsMeta meta, String value) {
            Frame top = mFrames.peek();
            String name = meta.getName();
            // With control flow disabled, every #IF opens an inactive frame, so all of its
            // branches, #ELSE included, are skipped until the matching #ENDIF; other flow
            // statements are ignored.
            if (!mHandler.isEnableControlFlow()) {
                // 制御構文を処理しない場合、#IF ブロックは全て読み飛ばす
                if (name.equals("#if")) {
                    mFrames.push(new Frame(top.active, false, lineNumber, line));
                } else if (name.equals("#endif") && (mFrames.size() > 1)) {
                    mFrames.pop();
                }
                return;
            }
            Long number = null;
            // A bad or out-of-range number leaves number null, which the cases below treat as no
            // value.
            if (meta.getType() == BmsType.INTEGER) {
                number = parseLong(value);
                if (Objects.isNull(number)) {
                    wrongData(lineNumber, line, "Wrong data");
                } else if ((number < meta.getMin()) || (number > meta.getMax())) {
                    report(lineNumber, line, "Spec violation: out of range");
                    number = null;
                }
            }
            // A rejection is reported, and if the handler lets loading go on, the statement is
            // still applied.
            if (mHandler.testMeta(meta, 0, number) != BmsTestResult.OK) {
                report(lineNumber, line, "Rejected by the handler");
            }
            switch (name) {
            case "#random" -> {
                if (Objects.nonNull(number)) {
                    Long force = mHandler.getForceRandomValue();
                    // nextInt(n) yields 0 to n-1, so adding 1 gives 1 to n: #RANDOM 3 picks 1, 2
                    // or 3. A forced value from the handler replaces the draw as it is.
                    top.random = Objects.nonNull(force) ? force
                            : 1L + mRandom.nextInt((int) Math.min(number, Integer.MAX_VALUE));
                }
            }
            case "#setrandom" -> top.random = number;
            case "#endrandom" -> top.random = null;
            case "#if" -> {
                // The value lives on the frame that contains the #IF, so each nesting level keeps
                // its own #RANDOM. The new frame is active only when its parent is active and the
                // value equals the #IF number.
                if (Objects.isNull(top.random)) {
                    syntaxError(lineNumber, line, "#IF without #RANDOM");
                }
                boolean cond = Objects.nonNull(top.random) && top.random.equals(number);
                mFrames.push(new Frame(top.active, top.active && cond, lineNumber, line));
            }
            case "#elseif", "#else" -> {
                if (mFrames.size() == 1) {
                    syntaxError(lineNumber, line, name.toUpperCase(Locale.ROOT) + " without #IF");
                    return;
                }
                // Frames are pushed at the head of the deque, so skipping one gives the frame that
                // holds the random value. Example: with random 2, #IF 1 leaves active and taken
                // false, #ELSEIF 2 makes both true, and a following #ELSE is inactive because
                // taken is set.
                Frame parent = mFrames.stream().skip(1).findFirst().get();
                boolean cond = name.equals("#else")
                        || (Objects.nonNull(parent.random) && parent.random.equals(number));
                top.active = top.parentActive && !top.taken && cond;
                top.taken |= cond;
            }
            case "#endif" -> {
                if (mFrames.size() == 1) {
                    syntaxError(lineNumber, line, "#ENDIF without #IF");
                } else {
                    mFrames.pop();
                }
            }
            default -> throw new BmsException("Unknown control flow: " + name);
            }
        }

        private void parseMeta(int lineNumber, String line, String name, String lower, String value) {
            BmsMeta meta = mSpec.getMeta(lower);
            int index = 0;
            if (Objects.isNull(meta) && (lower.length() > 3)) {
                // An indexed name is the base name plus two index characters: #WAV0A looks up
                // #wav, and 0A in base 36 is 10. The original-case name is passed because base 62
                // tells upper and lower case apart.
                meta = mSpec.getIndexedMeta(lower.substring(0, lower.length() - 2));
                if (Objects.nonNull(meta)) {
                    index = mRadix.toi(name, name.length() - 2);
                    if (index < 0) {
                        wrongData(lineNumber, line, "Wrong index");
                        return;
                    }
                }
            }
            if (Objects.isNull(meta)) {
                if (!isIgnoreUnknownMeta()) {
                    report(lineNumber, line, "Unknown meta");
                }
                return;
            }
            Object v = convert(meta.getType(), value);
            if (Objects.isNull(v)) {
                wrongData(lineNumber, line, "Wrong data");
                return;
            }
            // A number outside [min, max], or a #BASE other than 36 or 62, is either reported and
            // dropped or, when fixing is on, clamped, with a bad #BASE becoming 36. Example: with
            // max 999, 1200 becomes 999. Rounding keeps a Long a Long, so the stored type matches
            // the meta.
            if (v instanceof Number n) {
                double d = n.doubleValue();
                boolean badBase = lower.equals("#base") && (d != 36) && (d != 62);
                if ((d < meta.getMin()) || (d > meta.getMax()) || badBase) {
                    if (!isFixSpecViolation()) {
                        report(lineNumber, line, "Spec violation: out of range");
                        return;
                    }
                    double fixed = badBase ? 36 : Math.min(meta.getMax(), Math.max(meta.getMin(), d));
                    v = (v instanceof Long) ? (Object) Math.round(fixed) : (Object) fixed;
                }
            }
            // Multiple-value metas are appended at the next free index, so repeats never count as
            // redefinitions.
            if (meta.getUnit() == BmsUnit.MULTIPLE) {
                index = mContent.getMultipleMetas(meta).size();
            } else if (mContent.isDefined(meta, index) && !isAllowRedefine()) {
                report(lineNumber, line, "Redefined meta");
                return;
            }
            if (mHandler.testMeta(meta, index, v) != BmsTestResult.OK) {
                report(lineNumber, line, "Rejected by the handler");
                return;
            }
            mContent.putMeta(meta, index, v);
        }

        private void parseChannel(int lineNumber, String line) {
            // parseLine already checked three ASCII digits, so the measure parses; the channel
            // number is always read in base 36, whatever #BASE says.
            int measure = Integer.parseInt(line.substring(1, 4));
            int number = BmsInt.of(36).toi(line, 4);
            if (number < 0) {
                syntaxError(lineNumber, line, "Syntax error");
                return;
            }
            BmsChannel channel = mSpec.getChannel(number);
            if (Objects.isNull(channel)) {
                if (!isIgnoreUnknownChannel()) {
                    report(lineNumber, line, "Unknown channel");
                }
                return;
            }
            String data = line.substring(7).strip();
            // A FLOAT channel carries one number for the measure, stored with putMeasureLength
            // under the same range and redefinition rules as metas.
            if (channel.getType() == BmsType.FLOAT) {
                Double length = (Double) convert(BmsType.FLOAT, data);
                if (Objects.isNull(length)) {
                    wrongData(lineNumber, line, "Wrong data");
                    return;
                }
                if ((length < channel.getMin()) || (length > channel.getMax())) {
                    if (!isFixSpecViolation()) {
                        report(lineNumber, line, "Spec violation: out of range");
                        return;
                    }
                    length = Math.min(channel.getMax(), Math.max(channel.getMin(), length));
                }
                if (mContent.hasMeasureLength(measure) && !isAllowRedefine()) {
                    report(lineNumber, line, "Redefined channel");
                    return;
                }
                mContent.putMeasureLength(measure, length);
                return;
            }
            // Values are two characters each: ARRAY16 channels read hexadecimal and the others use
            // the #BASE radix. An odd length or any unreadable pair rejects the whole line; in
            // base 36, 0011 gives 0 and 37. Empty data gives an empty array and is accepted.
            BmsInt radix = (channel.getType() == BmsType.ARRAY16) ? BmsInt.of(16) : mRadix;
            int[] values = new int[data.length() / 2];
            boolean wrong = (data.length() % 2) != 0;
            for (int i = 0; (i < values.length) && !wrong; i++) {
                values[i] = radix.toi(data, i * 2);
                wrong = values[i] < 0;
            }
            if (wrong) {
                wrongData(lineNumber, line, "Wrong data");
                return;
            }
            int lines = mContent.countLines(measure, number);
            if (!channel.isMultiple() && (lines > 0) && !isAllowRedefine()) {
                report(lineNumber, line, "Redefined channel");
                return;
            }
            mContent.putLine(measure, number, channel.isMultiple() ? lines : 0, values);
        }

        private Object convert(BmsType type, String value) {
            return switch (type) {
            case INTEGER -> parseLong(value);
            case FLOAT -> {
                try {
                    double d = Double.parseDouble(value);
                    // The character test rejects text that parseDouble would still accept, such as
                    // NaN, Infinity, hexadecimal forms or a trailing d or f suffix.
                    yield (Double.isFinite(d) && !value.matches(".*[^0-9.eE+-].*")) ? (Object) d : null;
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
            case STRING -> value;
            // An INDEX value must be exactly two characters valid in the current radix and comes
            // back as a Long; types with no scalar form give null, which callers report as wrong
            // data.
            case INDEX -> ((value.length() == 2) && (mRadix.toi(value, 0) >= 0)) ? (Object) (long) mRadix.toi(value, 0) : null;
            default -> null;
            };
        }

        private Long parseLong(String value) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private boolean isDigits(String s, int begin, int end) {
            for (int i = begin; i < end; i++) {
                // Character.isDigit also accepts non-ASCII digits, whose code points lie above
                // '9', so the second test keeps only 0 to 9. The range runs from begin inclusive
                // to end exclusive.
                if (!Character.isDigit(s.charAt(i)) || (s.charAt(i) > '9')) {
                    return false;
                }
            }
            return true;
        }

        private void syntaxError(int lineNumber, String line, String message) {
            if (isSyntaxErrorEnable()) {
                report(lineNumber, line, message);
            }
        }

        private void wrongData(int lineNumber, String line, String message) {
            if (!isIgnoreWrongData()) {
                report(lineNumber, line, message);
            }
        }

        /**
         * The handler decides for each error: true goes on with the parse, false throws
         * AbortException to stop it.
         */
        private void report(int lineNumber, String line, String message) {
            var error = new BmsScriptError(lineNumber, line, message);
            if (!mHandler.parseError(error)) {
                throw new AbortException(error);
            }
        }
    }
}
