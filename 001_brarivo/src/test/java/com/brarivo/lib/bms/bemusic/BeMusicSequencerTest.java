/*
 * Runs a BeMusicSequencer over a small chart on a thread named sequencer that calls update about
 * every millisecond, while the test thread calls play, pause, resume, setPosition and stop and
 * uses await to wait for the recorded hooks. Recorder appends each hook to a synchronized list and
 * raises offThread if any hook runs on another thread, so the tests check both the order of
 * callbacks and that the controls take effect on the sequencer thread. The thread is interrupted
 * and joined after each test.
 */
package com.brarivo.lib.bms.bemusic;

import static org.junit.jupiter.api.Assertions.*;

import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.content.LoadHandler;
import com.brarivo.lib.bms.BmsStandardLoader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The sequencer runs on its own thread, as BmsPlayer.sequencerMain runs it, while the controls come from
 * the test thread.
 */
class BeMusicSequencerTest {
    /** Records each hook with the thread it ran on, the way AppImplSequencer overrides them. */
    static final class Recorder extends BeMusicSequencer {
        /**
         * Synchronized because the sequencer thread appends while the test thread reads and waits
         * on it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile so the test thread sees a value set on the sequencer thread.
         */
        volatile boolean offThread;

        Recorder(AppImplChart chart, double duration) {
            super(chart, duration);
        }

        void log(String event) {
            events.add(event);
            // Each logged hook also runs the thread check through onUpdate.
            onUpdate();
        }

        @Override protected void onPlay() { log("play"); }
        @Override protected void onPause() { log("pause"); }
        @Override protected void onResume() { log("resume"); }
        @Override protected void onStop() { log("stop@" + getPosition()); }
        @Override protected void onComplete() { log("complete@" + getPosition()); }
        /**
         * Once raised, the flag stays raised.
         */
        @Override protected void onUpdate() { offThread |= !Thread.currentThread().getName().equals("sequencer"); }
        @Override protected void onSeek(double oldPosition) { log("seek@" + getPosition() + " playing=" + isPlaying()); }
        @Override protected void onPoint(int index, BeMusicPoint point) {
            assertTrue(point instanceof AppImplPoint);
            log("point" + index);
        }
    }

    private Thread mThread;

    static AppImplChart chart(String text) throws Exception {
        var content = new BmsStandardLoader().setSpec(BeMusicSpec.LATEST).setHandler(new LoadHandler())
                .load(text.getBytes(StandardCharsets.UTF_8));
        return (AppImplChart) new BeMusicChartBuilder(content).setSeekBarline(true).setSeekVisible(true)
                .setPointCreator(AppImplPoint::new).setChartCreator(AppImplChart::new).createChart();
    }

    Recorder start(AppImplChart chart, double duration) {
        var seq = new Recorder(chart, duration);
        // The loop ends on interrupt, either through the flag check or through the
        // InterruptedException from sleep, so the join in stopThread returns.
        mThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                seq.update();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "sequencer");
        mThread.start();
        return seq;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 5 s, then fails with timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timeout");
            Thread.sleep(1);
        }
    }

    @AfterEach
    void stopThread() throws Exception {
        mThread.interrupt();
        mThread.join();
    }

    @Test
    void runsTheChartFromStartToEnd() throws Exception {
        // 600 BPM: 0.1 s per beat. Points at 0, 0.1, 0.2, 0.3 and 0.4 s.
        var chart = chart("#BPM 600\n#00011:01010101\n#00111:01\n");
        var seq = start(chart, 0.45);
        assertTrue(seq.isStopped());
        seq.play();
        // On completion the position is the given duration, 0.45, not the last point at 0.4.
        await(() -> seq.events.contains("complete@0.45"));
        assertTrue(seq.isCompleted());
        assertEquals(List.of("play", "point0", "point1", "point2", "point3", "point4", "complete@0.45"), seq.events);
        assertEquals(0.45, seq.getPosition());
        assertFalse(seq.isPlaying());
        assertFalse(seq.offThread);
        // Completed: play and resume do nothing; a seek back pauses.
        seq.resume();
        seq.play();
        seq.setPosition(0.25);
        await(() -> seq.events.contains("seek@0.25 playing=false"));
        assertTrue(seq.isPausing());
        // Seven events at completion plus the seek make eight, so resume and play added none.
        assertEquals(8, seq.events.size());
    }

    @Test
    void controlsFromAnotherThreadTakeEffectOnItsThread() throws Exception {
        // 60 BPM: 1 s per beat. Points at 0 (bar), 1, 2 and 3 s, then the next bar at 4 s.
        var chart = chart("#BPM 60\n#00011:01010101\n#00111:01\n");
        var seq = start(chart, 4.5);
        seq.play();
        await(() -> seq.events.contains("point0"));
        assertTrue(seq.isPlaying());
        seq.pause();
        await(() -> seq.events.contains("pause"));
        // The pause came before point1 at 1 s.
        assertTrue(seq.isPausing() && seq.getPosition() < 1.0);
        // A seek while paused leaves the sequencer paused.
        seq.setPosition(2.5);
        await(() -> seq.events.stream().anyMatch(e -> e.startsWith("seek")));
        assertEquals("seek@2.5 playing=false", seq.events.get(seq.events.size() - 1));
        assertTrue(seq.isPausing());
        seq.resume();
        await(() -> seq.events.contains("point3"));
        // Points up to the seek position are not passed again; the next is the one at 3 s.
        assertEquals(List.of("play", "point0", "pause", "seek@2.5 playing=false", "resume", "point3"), seq.events);
        // A seek back while playing keeps playing, and point2 at 2 s is passed again after it.
        seq.setPosition(1.5);
        await(() -> seq.events.contains("seek@1.5 playing=true"));
        await(() -> seq.events.lastIndexOf("point2") > seq.events.indexOf("seek@1.5 playing=true"));
        seq.stop();
        // Stop puts the position back to 0.
        await(() -> seq.events.contains("stop@0.0"));
        assertTrue(seq.isStopped());
        assertEquals(0.0, seq.getPosition());
        int afterStop = seq.events.size();
        seq.play();
        // After stop the point at time 0 is passed again.
        await(() -> seq.events.subList(afterStop, seq.events.size()).contains("point0"));
        assertFalse(seq.offThread);
        assertEquals(4.5, seq.getDuration());
    }
}
