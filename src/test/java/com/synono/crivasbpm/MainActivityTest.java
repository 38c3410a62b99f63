/*
 * Drives MainActivity under Robolectric the way a user would. Each test builds a fresh activity,
 * taps the tapCounter view with synthetic down and up touches, clicks the enter and reset buttons,
 * and reads back bpmText and the nineteen note-length texts. tapAfter moves the shadow clock
 * before each tap, so the gaps passed to it are the intervals the tempo comes from.
 */
package com.synono.crivasbpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

// The app's own package is instrumented so that its System.currentTimeMillis() follows
// Robolectric's clock, which the taps advance.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.synono.crivasbpm")
public class MainActivityTest {

    /**
     * Each note value appears plain, then dotted, then triplet, in the same order as the expected
     * arrays. Index 4 is the quarter note, whose length equals one beat.
     */
    private static final int[] NOTES = {R.id.whole, R.id.half, R.id.halfD, R.id.halfT,
            R.id.oneFourth, R.id.oneFourthD, R.id.oneFourthT, R.id.oneEighth, R.id.oneEighthD,
            R.id.oneEighthT, R.id.oneSixteenth, R.id.oneSixteenthD, R.id.oneSixteenthT,
            R.id.oneThirtySecond, R.id.oneThirtySecondD, R.id.oneThirtySecondT,
            R.id.oneSixtyFourth, R.id.oneSixtyFourthD, R.id.oneSixtyFourthT};

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void touch(int action) {
        // The event's times and coordinates are all zero, so any interval must come from the clock
        // that tapAfter moves.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        view(R.id.tapCounter).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits each interval in turn, then taps. */
    private void tapAfter(long... intervals) {
        for (long interval : intervals) {
            // The clock moves before each tap, so a leading 0 taps at once and adds no interval:
            // (0, 400, 400) yields two 400 ms intervals.
            ShadowSystemClock.advanceBy(Duration.ofMillis(interval));
            touch(MotionEvent.ACTION_DOWN);
            touch(MotionEvent.ACTION_UP);
        }
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String[] notes() {
        String[] texts = new String[NOTES.length];
        for (int i = 0; i < NOTES.length; i++)
            texts[i] = text(NOTES[i]);
        return texts;
    }

    @Test
    public void startShowsTheScreenAndLoadsTheAdBanner() {
        assertTrue(view(R.id.tapCounter).isShown());
        assertNotNull(view(R.id.bpmText));
        // The stub AdView gets a colour background only in loadAd, so a ColorDrawable shows that
        // the activity requested an ad.
        assertTrue(view(R.id.adView).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void tapsEvery500msShow120AndTheButtonShowsItsState() {
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.tap_pressed, shadowOf(view(R.id.tapCounter).getBackground()).getCreatedFromResId());
        touch(MotionEvent.ACTION_UP);
        assertEquals(R.drawable.tap, shadowOf(view(R.id.tapCounter).getBackground()).getCreatedFromResId());
        // One tap gives no interval yet, so no tempo shows.
        assertEquals("", text(R.id.bpmText));

        tapAfter(500, 500, 500);
        assertEquals("120", text(R.id.bpmText));
    }

    @Test
    public void enterWritesEachNoteLength() {
        ((TextView) view(R.id.bpmText)).setText("120");
        click(R.id.enterButton);
        // At 120 bpm a beat is 500 ms and a whole note is 2000 ms. A dotted note is 1.5 times its
        // plain value and a triplet two thirds of it. At most one decimal shows: 31.25 appears as
        // 31.2, but 93.75 as 93.8.
        String[] expected = {" 2000ms ", " 1000ms ", " 1500ms ", " 666.7ms ", " 500ms ", " 750ms ",
                " 333.3ms ", " 250ms ", " 375ms ", " 166.7ms ", " 125ms ", " 187.5ms ", " 83.3ms ",
                " 62.5ms ", " 93.8ms ", " 41.7ms ", " 31.2ms ", " 46.9ms ", " 20.8ms "};
        assertArrayEquals(expected, notes());
    }

    @Test
    public void enterLeavesTheNotesWhenTheTextIsNoNumber() {
        String[] empty = notes();
        click(R.id.enterButton);
        assertArrayEquals(empty, notes());

        // Two 400 ms intervals give 150 bpm, so the quarter note becomes 400 ms.
        tapAfter(0, 400, 400);
        click(R.id.enterButton);
        String[] tapped = notes();
        assertEquals(" 400ms ", tapped[4]);
        ((TextView) view(R.id.bpmText)).setText("fast");
        click(R.id.enterButton);
        assertArrayEquals(tapped, notes());
    }

    @Test
    public void resetEmptiesTheTempoAndTheNotesAndForgetsTheTaps() {
        ((TextView) view(R.id.bpmText)).setText("90");
        click(R.id.resetButton);
        assertEquals("", text(R.id.bpmText));

        tapAfter(0, 400, 400);
        click(R.id.enterButton);
        click(R.id.resetButton);
        assertEquals("", text(R.id.bpmText));
        for (String note : notes())
            assertEquals(" 0.0ms ", note);

        // A lone tap after reset shows nothing, even 5 s later. The next tap, 500 ms on, gives 120
        // from that single interval.
        tapAfter(5000);
        assertEquals("", text(R.id.bpmText));
        tapAfter(500);
        assertEquals("120", text(R.id.bpmText));
    }

    @Test
    public void aSkippedBeatIsHalvedOnlyInsideItsWindow() {
        // After four 500 ms intervals, a gap of 876 to 1149 ms is taken as two beats, so 1000
        // keeps exactly 120. Gaps of 875 and 1150 count whole and pull the tempo to 104 and 94.
        // Each entry of bpms must line up with gaps.
        long[] gaps = {875, 876, 1000, 1149, 1150};
        String[] bpms = {"104", "126", "120", "114", "94"};
        for (int i = 0; i < gaps.length; i++) {
            click(R.id.resetButton);
            tapAfter(0, 500, 500, 500, 500, gaps[i]);
            assertEquals("gap " + gaps[i], bpms[i], text(R.id.bpmText));
        }
    }

    @Test
    public void theFourNewestIntervalsWeighAlikeAndOlderOnesDecay() {
        tapAfter(0, 600, 500, 500, 500);
        // The four intervals weigh alike: their mean is 525 ms, and 60000 / 525 = 114.3.
        assertEquals("114", text(R.id.bpmText));
        tapAfter(500);
        // The 600 has left the newest four and now counts for less. Equal weight over all five
        // would give 520 ms, or 115.
        assertEquals("116", text(R.id.bpmText));
    }

    @Test
    public void onlyThe16NewestIntervalsCount() {
        tapAfter(0, 1000);
        for (int i = 0; i < 15; i++)
            tapAfter(500);
        // The first 1000 ms interval is still among the 16 and slows the tempo a little.
        assertEquals("119", text(R.id.bpmText));
        tapAfter(500);
        // The seventeenth interval pushes the 1000 out, leaving only 500 ms intervals.
        assertEquals("120", text(R.id.bpmText));
    }
}
