/*
 * Turns taps on a button into a tempo and then into note lengths in milliseconds. Each touch-down
 * records the time since the previous tap in a deque, newest first. Those intervals are smoothed
 * by a decaying weighted average and converted to BPM, which is shown in bpmText. The enter button
 * parses that text and fills the note-length views. Reset clears the shared timing state
 * (lastButtonPushTime and both deques) so the next tap starts a new measurement.
 */
package com.synono.crivasbpm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    private AdView mAdView;

    private Button enterButton;
    private Button bpmButton;
    private TextView bpmText;
    /**
     * These note-length views stay null until the enter button is first clicked. The D fields get
     * 1.5 times the plain value and the T fields about two thirds of it.
     */
    private TextView whole;
    private TextView half;
    private TextView halfD;
    private TextView halfT;
    private TextView oneFourth;
    private TextView oneFourthD;
    private TextView oneFourthT;
    private TextView oneEighth;
    private TextView oneEighthD;
    private TextView oneEighthT;
    private TextView oneSixteenth;
    private TextView oneSixteenthD;
    private TextView oneSixteenthT;
    private TextView oneThirtySecond;
    private TextView oneThirtySecondD;
    private TextView oneThirtySecondT;
    private TextView oneSixtyFourth;
    private TextView oneSixtyFourthD;
    private TextView oneSixtyFourthT;

    /**
     * Maximum number of tap intervals kept for averaging; the oldest are dropped from the back.
     */
    private static final long TIMING_DEQUE_SIZE = 16;
    /**
     * Maximum number of recent BPM values kept for the median.
     */
    private static final long MEDIAN_DEQUE_SIZE = 9;

    /**
     * Zero means no tap has been recorded since start or reset, so the next tap only stores its
     * time.
     */
    private long lastButtonPushTime;
    /**
     * Intervals in milliseconds, with the newest at the front.
     */
    private ArrayDeque<Long> timingValuesDeque;
    private ArrayDeque<Float> bpmValuesDeque;

    /**
     * Hides the soft keyboard from whichever view has focus, and does nothing when no view is
     * focused.
     */
    private void closeKeyboard()
    {
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returning true on ACTION_DOWN consumes the touch, while other actions return false after the
     * background swap.
     */
    private final View.OnTouchListener onBpmButtonTouch = new View.OnTouchListener() {
        @Override
        @SuppressLint("DefaultLocale")
        public boolean onTouch(View v, MotionEvent event) {

            // Change button background
            if(event.getAction() == MotionEvent.ACTION_UP){
                bpmButton.setBackgroundResource(R.drawable.tap);
            } else if(event.getAction() == MotionEvent.ACTION_DOWN){
                bpmButton.setBackgroundResource(R.drawable.tap_pressed);
            }

            // Only do something when the button is first pressed
            if(event.getAction() != MotionEvent.ACTION_DOWN)
                return false;

            // Taps are measured in wall-clock milliseconds.
            long timeNow = System.currentTimeMillis();

            if(lastButtonPushTime == 0) {
                lastButtonPushTime = timeNow;
                return true;
            }

            Long timingOfThisPress = timeNow - lastButtonPushTime;

            lastButtonPushTime = timeNow;

            // Look for halftime, and correct for it
            if(timingValuesDeque.size() > 0)
            {
                // A gap between 1.75 and 2.3 times the latest stored interval is treated as a
                // skipped tap, so it is halved and stored twice (here and at the next push). For
                // example, a previous interval of 500 and a new one of 1000 gives 875 < 1000 <
                // 1150, so 500 is added twice.
                if(timingOfThisPress > 1.75*timingValuesDeque.getFirst() && timingOfThisPress < 2.3*timingValuesDeque.getFirst()){
                    timingOfThisPress = timingOfThisPress / 2;
                    timingValuesDeque.addFirst(timingOfThisPress);
                }
            }

            // Pushing at the front keeps getFirst() above pointing at the most recent interval.
            timingValuesDeque.addFirst(timingOfThisPress);


            // A halftime correction can add two entries, so a loop is used to trim back to the
            // cap.
            while(timingValuesDeque.size() > TIMING_DEQUE_SIZE)
                timingValuesDeque.removeLast();

            float averageTiming =  decayingWeightedAverageFromDeque(timingValuesDeque);

            // 60000 ms per minute, so an average interval of 500 ms gives 120 BPM.
            float bpmValue = 60000/averageTiming;

            bpmValuesDeque.addFirst(bpmValue);

            while(bpmValuesDeque.size() > MEDIAN_DEQUE_SIZE)
                bpmValuesDeque.removeLast();

            // Median of up to nine recent BPM values; the text below is built from bpmValue of
            // this tap, not from this median.
            int bpmMedian = Math.round(medianFromFloatDeque(bpmValuesDeque));
            int bpmMean = Math.round(bpmValue);
            // For example, a bpmValue of 119.6 rounds to 120 and is shown as "120". The enter
            // button later parses this text back into a number.
            bpmText.setText(String.format("%.0f", (float)bpmMean));

            closeKeyboard();

            return true;
        }
    };

    private final View.OnClickListener onResetButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Zeroing lastButtonPushTime makes the next tap only set a start time rather than
            // produce an interval.
            timingValuesDeque.clear();
            bpmValuesDeque.clear();
            lastButtonPushTime = 0;
            // With empty text, a later enter click fails to parse and leaves the views unchanged.
            bpmText.setText("");
            if(bpmText != null) {
                // Before enter has been clicked once, the note views are still null, so the first
                // setText throws. The catch then skips the rest, including closeKeyboard.
                try {
                    whole.setText(" 0.0ms ");
                    half.setText(" 0.0ms ");
                    halfD.setText(" 0.0ms ");
                    halfT.setText(" 0.0ms ");
                    oneFourth.setText(" 0.0ms ");
                    oneFourthD.setText(" 0.0ms ");
                    oneFourthT.setText(" 0.0ms ");
                    oneEighth.setText(" 0.0ms ");
                    oneEighthD.setText(" 0.0ms ");
                    oneEighthT.setText(" 0.0ms ");
                    oneSixteenth.setText(" 0.0ms ");
                    oneSixteenthD.setText(" 0.0ms ");
                    oneSixteenthT.setText(" 0.0ms ");
                    oneThirtySecond.setText(" 0.0ms ");
                    oneThirtySecondD.setText(" 0.0ms ");
                    oneThirtySecondT.setText(" 0.0ms ");
                    oneSixtyFourth.setText(" 0.0ms ");
                    oneSixtyFourthD.setText(" 0.0ms ");
                    oneSixtyFourthT.setText(" 0.0ms ");
                    closeKeyboard();

                } catch (Exception ignored) { }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Admob stuff
        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Initialize the values:
        lastButtonPushTime = 0;
        timingValuesDeque = new ArrayDeque<>();
        bpmValuesDeque = new ArrayDeque<>();

        // Gives at most one fraction digit and no trailing zero, e.g. 500.0 becomes "500" and
        // 666.66 becomes "666.7".
        DecimalFormat df = new DecimalFormat("####.#");

        enterButton = findViewById(R.id.enterButton);
        bpmButton = findViewById(R.id.tapCounter);
        bpmText = findViewById(R.id.bpmText);

        bpmButton.setOnTouchListener(onBpmButtonTouch);

        Button resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(onResetButtonClick);

        // Each numerator is 60000 ms times the note's length in quarter notes, divided by the BPM
        // shown.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up on every click and stored in fields that the reset
                // listener also writes.
                whole = findViewById(R.id.whole);
                half = findViewById(R.id.half);
                halfD = findViewById(R.id.halfD);
                halfT = findViewById(R.id.halfT);
                oneFourth = findViewById(R.id.oneFourth);
                oneFourthD = findViewById(R.id.oneFourthD);
                oneFourthT = findViewById(R.id.oneFourthT);
                oneEighth = findViewById(R.id.oneEighth);
                oneEighthD = findViewById(R.id.oneEighthD);
                oneEighthT = findViewById(R.id.oneEighthT);
                oneSixteenth = findViewById(R.id.oneSixteenth);
                oneSixteenthD = findViewById(R.id.oneSixteenthD);
                oneSixteenthT = findViewById(R.id.oneSixteenthT);
                oneThirtySecond = findViewById(R.id.oneThirtySecond);
                oneThirtySecondD = findViewById(R.id.oneThirtySecondD);
                oneThirtySecondT = findViewById(R.id.oneThirtySecondT);
                oneSixtyFourth = findViewById(R.id.oneSixtyFourth);
                oneSixtyFourthD = findViewById(R.id.oneSixtyFourthD);
                oneSixtyFourthT = findViewById(R.id.oneSixtyFourthT);
                // in case enterButton was clicked without calculating bpm first:
                if(bpmText != null) {
                    try {
                        // At 120 BPM this gives whole 2000 ms, half 1000 ms, halfD 1500 ms and
                        // halfT 79999.2/120, about 666.7 ms. If the text is empty or not a number,
                        // parseDouble throws on the first line and the catch leaves every view as
                        // it was.
                        whole.setText(" " + df.format(240000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        half.setText(" " + df.format(120000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        halfD.setText(" " + df.format(180000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        halfT.setText(" " + df.format(79999.2 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneFourth.setText(" " + df.format(60000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneFourthD.setText(" " + df.format(90000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneFourthT.setText(" " + df.format(39999.6 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneEighth.setText(" " + df.format(30000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneEighthD.setText(" " + df.format(45000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneEighthT.setText(" " + df.format(19999.2 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneSixteenth.setText(" " + df.format(15000 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneSixteenthD.setText(" " + df.format(22500 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneSixteenthT.setText(" " + df.format(9999.6 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneThirtySecond.setText(" " + df.format(7500 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneThirtySecondD.setText(" " + df.format(11250 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneThirtySecondT.setText(" " + df.format(4999.2 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneSixtyFourth.setText(" " + df.format(3750 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneSixtyFourthD.setText(" " + df.format(5625.0 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        oneSixtyFourthT.setText(" " + df.format(2499.6 / Double.parseDouble(bpmText.getText().toString())) + "ms ");
                        closeKeyboard();
                    } catch (Exception ignored) { }
                }
            }
        });
    }

    /**
     * Walks the deque from newest to oldest. The first four intervals get weight 1, and each later
     * one gets 0.8 times the previous weight. For example, [500,500,500,500,600] has weights
     * 1,1,1,1,0.8, so (2000+480)/4.8 ≈ 516.7. An empty deque returns 0 rather than dividing by
     * zero.
     */
    private float decayingWeightedAverageFromDeque(ArrayDeque<Long> deque)
    {
        float totalWeight = 0.0f;
        float totalWeightedValue = 0.0f;
        float curWeight = 1.0f;
        int i = 0;

        for(Long curVal : deque){
            totalWeightedValue += curVal * curWeight;
            totalWeight += curWeight;

            // Holds the first 4 values at 1, then decays:
            i++;
            // The weight is multiplied after the fourth value, so the fifth value is the first to
            // get 0.8.
            if( i > 3)
                curWeight *= .8;
        }

        if(totalWeight == 0)
            return totalWeightedValue;
        else
            return totalWeightedValue/totalWeight;
    }

    /**
     * Copies the values into an array and sorts it ascending. It needs a non-empty deque; the only
     * caller adds a value just before calling it.
     */
    private float medianFromFloatDeque(ArrayDeque<Float> deque){
        float[] medianArray = new float[deque.size()];
        int i = 0;

        for(Float curFloat : deque){
            medianArray[i++] = curFloat;
        }

        Arrays.sort(medianArray);

        // An even count averages the two middle values, e.g. sorted [118,120,122,125] gives
        // (120+122)/2 = 121.
        if(medianArray.length % 2 == 0)
            return( (medianArray[medianArray.length/2] + medianArray[medianArray.length/2 - 1])/2 );
        else
            return( (medianArray[medianArray.length/2]));
    }

}
