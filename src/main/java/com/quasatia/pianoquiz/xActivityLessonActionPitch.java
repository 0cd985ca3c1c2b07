/*
 * Runs an interval ear-training lesson: each round plays a root note, plays a second note two
 * seconds later, and reveals the interval name when asked. onCreate binds views and animations,
 * and onStart loads lesson settings, fills the interval and note tables, wires listeners, and
 * either restores a saved task or shows a prelaunch panel before starting a loading thread.
 * startNextTask locks input and plays the button-disable animation, whose end handler builds the
 * next task, plays both notes and runs the enable animation that unlocks the buttons again. The
 * flags initialized, taskActive, answerLocked and taskState are shared across these steps, and
 * most methods throw unless onCreate has finished.
 */
package com.quasatia.pianoquiz;

import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class xActivityLessonActionPitch extends LessonActivity implements LessonTonePlayer.PlayerCallback, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Set as the last step of onCreate; nearly every method here throws a RuntimeException while
     * it is still false.
     */
    public boolean                    initialized           = false;
    public LessonSettings          lessonSettings        = null;
    /**
     * True from startNextTask until the disable-animation end handler has built the next task;
     * playNote, onScroll and onSaveInstanceState all back off while it is set.
     */
    public boolean                    answerLocked          = false;
    public boolean                    taskActive            = false;
    public boolean                    exiting               = false;
    /**
     * Holds 0 (not started), 1 (notes played, interval hidden) or 2 (interval shown), as applied
     * by setTaskState.
     */
    public int                        taskState             = 0;
    public View                       rootView              = null;
    public View                       prelaunchPanelContainer = null;
    public View                       tapToSwitchPage       = null;
    public View                       swipeToClosePage      = null;
    public View                       swipeToCloseAndStartPage = null;
    public Button                     replayButton          = null;
    public Button                     startNextButton       = null;
    public NotePlaceholderView        noteView1             = null;
    public NotePlaceholderView        noteView2             = null;
    public View                       taskButtonsPanel      = null;
    public TextView                   taskLabel             = null;
    public String                     questionMark          = null;
    public String                     startLabel            = null;
    public String                     nextLabel             = null;
    public String                     showLabel             = null;
    public String                     sharpLabel            = null;
    public String                     currentIntervalTitle  = null;
    public Animation                  buttonsDisableAnim    = null;
    public Animation                  buttonsEnableAnim     = null;
    public Animation                  taskLabelHideAnim     = null;
    public Animation                  taskLabelShowAnim     = null;

    //
    // Lesson settings
    //

    public boolean rangeBass       = false;
    public boolean rangeHigh       = false;
    public boolean exIntervals     = false;
    public boolean useSchemeTwo    = false;

    //
    // Exercise data
    //

    public HashMap<String, Integer> intervalSemitones = new HashMap<String, Integer>();
    public HashMap<String, Integer> noteIndexes       = new HashMap<String, Integer>();
    public HashMap<String, Integer> sharpNoteKeys     = new HashMap<String, Integer>();
    public ArrayList<String>        noteLabels        = new ArrayList<String>();
    /**
     * Incremented once for every task generated, whatever the answer; values above 12 and above 24
     * unlock lesson stages 1 and 2.
     */
    public long                     correctCount      = 0;
    /**
     * Semitone index of the first note; the first task always uses 24, and later tasks either
     * chain from secondNoteIndex or draw a random value.
     */
    public int                      rootNoteIndex     = -1;
    public int                      secondNoteIndex   = -1;
    /**
     * Runs the PitchLoadWaitRunnable after the prelaunch step; exitLesson interrupts it.
     */
    public Thread                   lessonThread      = null;

    //
    // Members
    //

    public LessonTonePlayer            tonePlayer      = null;
    /**
     * Replaced wholesale by recreateScheduler, which is how pending second-note playback gets
     * cancelled.
     */
    public ScheduledExecutorService    scheduler       = Executors.newSingleThreadScheduledExecutor();
    public RandomSource                  random          = new RandomSource();
    public GestureDetectorCompat       gestureHelper   = null;
    public boolean                     started         = false;
    public boolean                     swipeToExit     = false;
    /**
     * While true the prelaunch panel is on screen and swipe-to-exit in onScroll is ignored.
     */
    public boolean                     prelaunchShown  = false;
    /**
     * Kept from onCreate so onStart can decide whether to restore an interrupted task.
     */
    public Bundle                      savedState      = null;

    public static final int ZERO_FLAG = 0 ;

    /**
     * Begins a new task only when answers are not locked, so repeated taps during a transition
     * start just one task. Buttons stop taking clicks, pending second-note playback and sound are
     * cleared, and the disable animation starts; the real task is built in that animation's end
     * listener.
     */
    public static void startNextTask(final xActivityLessonActionPitch activity)
    {
        if (!activity.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        if (!activity.answerLocked)
        {
            activity.taskActive = true;
            activity.answerLocked = true;
            activity.replayButton.setClickable(false);
            activity.startNextButton.setClickable(false);
            activity.recreateScheduler();
            activity.stopAndReset();
            activity.taskButtonsPanel.startAnimation(activity.buttonsDisableAnim);
            activity.animateTaskLabel(false);
        }
    }
    
    /**
     * Binds views, strings and animations and hides the content panels; initialized is set at the
     * end, so anything that runs before that throws.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lesson_action_pitch);
        // Makes the hardware volume keys adjust the music stream that the tone samples play on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.gestureHelper = new GestureDetectorCompat(this, this);
        this.gestureHelper.setOnDoubleTapListener(this);
        this.savedState = savedInstanceState;
        this.rootView = this.findViewById(R.id.rootView);
        if (rootView == null)
        {
            throw new RuntimeException("Root view element ref is null");
        }
        // The flag file is written by the prelaunch finish button, so once it exists the prelaunch
        // panel is skipped on later launches.
        this.swipeToExit = hasFlagFile("lsn_swptexit.f", false);
        hasFlagFile("lsn_tpfrntsk_tmr.f", false);
        this.prelaunchPanelContainer = this.findViewById(R.id.prelaunchPanelContainer);
        this.tapToSwitchPage = this.findViewById(R.id.prelaunchPanelPage_tapToSwitch);
        this.swipeToClosePage = this.findViewById(R.id.prelaunchPanelPage_swipeToClose);
        this.swipeToCloseAndStartPage = this.findViewById(R.id.prelaunchPanelPage_swipeToCloseAndStartLesson);
        // Android visibility constants: 0 is VISIBLE, 4 is INVISIBLE (keeps layout space) and 8 is
        // GONE.
        this.swipeToCloseAndStartPage.setVisibility(0);
        this.swipeToClosePage.setVisibility(8);
        this.tapToSwitchPage.setVisibility(8);
        this.prelaunchPanelContainer.setVisibility(4);
        this.findViewById(R.id.spinnerContainer).setVisibility(4);
        this.findViewById(R.id.taskDataContainer).setVisibility(4);
        this.findViewById(R.id.taskButtonsPanel).setVisibility(4);
        this.noteView1 = new NotePlaceholderView(this, R.id.notePlaceholderContainer1, R.id.notePlaceholderContainer1, R.id.textView_note1, R.id.textView_noteModifier1);
        this.noteView2 = new NotePlaceholderView(this, R.id.notePlaceholderContainer2, R.id.notePlaceholderContainer2, R.id.textView_note2, R.id.textView_noteModifier2);
        this.taskButtonsPanel = this.findViewById(R.id.taskButtonsPanel);
        this.replayButton = (Button)this.findViewById(R.id.buttonReplay);
        this.startNextButton = (Button)this.findViewById(R.id.buttonStartNext);
        this.taskLabel = (TextView)this.findViewById(R.id.textView_taskLabel);
        this.questionMark = this.getString(R.string.page_lesson_pitch_q_mark);
        this.startLabel = this.getString(R.string.page_lesson_pitch_start);
        this.nextLabel = this.getString(R.string.page_lesson_pitch_next);
        this.showLabel = this.getString(R.string.page_lesson_pitch_show);
        this.sharpLabel = this.getString(R.string.page_lesson_common_modifier_sharp);
        this.getString(R.string.page_lesson_pitch_up).toUpperCase();
        this.getString(R.string.page_lesson_pitch_down).toUpperCase();
        this.taskLabelHideAnim = AnimationUtils.loadAnimation(this, R.anim.pitch_task_label_hide);
        this.taskLabelShowAnim = AnimationUtils.loadAnimation(this, R.anim.pitch_task_label_show);
        this.buttonsDisableAnim = AnimationUtils.loadAnimation(this, R.anim.pitch_task_buttons_disable);
        // The end of the disable animation is where each new task is generated, so that the
        // buttons are fully faded out before the labels change.
        buttonsDisableAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation)
            {
                if (!xActivityLessonActionPitch.this.initialized)
                {
                    throw new RuntimeException("Class or instance is not initialized");
                }
                // Stage grows with the task counter: a correctCount of 13 gives stage 1 and 25
                // gives stage 2.
                int lessonStage = 0;
                if (xActivityLessonActionPitch.this.correctCount > 12)
                {
                    lessonStage = 1;
                }
                if (xActivityLessonActionPitch.this.correctCount > 24)
                {
                    lessonStage = 2;
                }
                // Allowed note range is 12 to 36 by default; at stage 2 the bass setting lowers
                // the bottom to 0 and the high setting raises the top to 60.
                int minBaseNote = 12;
                if (xActivityLessonActionPitch.this.rangeBass && lessonStage >= 2)
                {
                    minBaseNote = 0;
                }
                int maxBaseNote = 36;
                if (xActivityLessonActionPitch.this.rangeHigh && lessonStage >= 2)
                {
                    maxBaseNote = 60;
                }
                // Seven major and perfect intervals are always offered, stage 1 adds six minor and
                // tritone types, and stage 2 with extended intervals enabled adds nine compound
                // ones, for 22 in total.
                ArrayList<String> availableTypes = new ArrayList<String>();
                availableTypes.add("type2ndMaj");
                availableTypes.add("type3rdMaj");
                availableTypes.add("type4th");
                availableTypes.add("type5th");
                availableTypes.add("type6thMaj");
                availableTypes.add("type7thMaj");
                availableTypes.add("typeOctave");
                if (lessonStage >= 1)
                {
                    availableTypes.add("type2ndMin");
                    availableTypes.add("type3rdMin");
                    availableTypes.add("type4thAug");
                    availableTypes.add("type5thDim");
                    availableTypes.add("type6thMin");
                    availableTypes.add("type7thMin");
                }
                if (xActivityLessonActionPitch.this.exIntervals && lessonStage >= 2)
                {
                    availableTypes.add("type9th");
                    availableTypes.add("type9thSharp");
                    availableTypes.add("type9thFlat");
                    availableTypes.add("type11th");
                    availableTypes.add("type11thSharp");
                    availableTypes.add("type11thFlat");
                    availableTypes.add("type13th");
                    availableTypes.add("type13thSharp");
                    availableTypes.add("type13thFlat");
                }
                // The first task starts from 24; later tasks draw a random root under scheme two,
                // otherwise they start from the previous second note so the melody chains.
                xActivityLessonActionPitch.this.rootNoteIndex = 24;
                boolean isFirstCycle = false;
                if (xActivityLessonActionPitch.this.correctCount > 0)
                {
                    if (xActivityLessonActionPitch.this.useSchemeTwo)
                    {
                        xActivityLessonActionPitch.this.rootNoteIndex = xActivityLessonActionPitch.this.random.randomInRange(minBaseNote, maxBaseNote);
                    }
                    else
                    {
                        xActivityLessonActionPitch.this.rootNoteIndex = xActivityLessonActionPitch.this.secondNoteIndex;
                    }
                }
                else
                {
                    isFirstCycle = true;
                }
                int intervalDirection;
                int secondNoteOffset;
                String targetIntervalType;
                // Pick random intervals until the second note falls into the allowed range
                do
                {
                    targetIntervalType = availableTypes.get(xActivityLessonActionPitch.this.random.randomInRange(0, availableTypes.size() - 1));
                    // The first task always goes upward; later ones go down only when
                    // randomInRange(0, 3) returns 0.
                    if (isFirstCycle || xActivityLessonActionPitch.this.random.randomInRange(0, 3) != 0)
                    {
                        intervalDirection = 1;
                    }
                    else
                    {
                        intervalDirection = -1;
                    }
                    secondNoteOffset = xActivityLessonActionPitch.this.intervalSemitones.get(targetIntervalType).intValue();
                    if (intervalDirection == -1)
                    {
                        secondNoteOffset *= -1;
                    }
                    // A draw is rejected and redrawn when it leaves the range, e.g. root 24 with a
                    // fifth down gives 17 (kept), while root 36 with an octave up gives 48
                    // (redrawn because 48 > 36).
                    xActivityLessonActionPitch.this.secondNoteIndex = xActivityLessonActionPitch.this.rootNoteIndex + secondNoteOffset;
                }
                while (xActivityLessonActionPitch.this.secondNoteIndex < minBaseNote || xActivityLessonActionPitch.this.secondNoteIndex > maxBaseNote);
                int baseNoteIndex = xActivityLessonActionPitch.this.rootNoteIndex;
                // Reduces the root to its pitch class by repeated subtraction, e.g. 26 becomes 14
                // and then 2, which indexes the twelve-entry noteLabels list.
                while (baseNoteIndex - 12 >= 0)
                {
                    baseNoteIndex -= 12;
                }
                String baseNoteLabel = xActivityLessonActionPitch.this.noteLabels.get(baseNoteIndex);
                String baseNoteKey = xActivityLessonActionPitch.this.getNoteKey(xActivityLessonActionPitch.this.rootNoteIndex);
                String baseNoteModifier = null;
                // noteLabels stores the natural letter for sharp pitch classes, so the sharp sign
                // is added here when the root's key is in sharpNoteKeys.
                if (xActivityLessonActionPitch.this.sharpNoteKeys.containsKey(baseNoteKey))
                {
                    baseNoteModifier = xActivityLessonActionPitch.this.sharpLabel;
                }
                xActivityLessonActionPitch.this.noteView1.setNoteLabels(baseNoteLabel, baseNoteModifier);
                // The second note stays hidden behind the question mark until the user asks to
                // show it.
                xActivityLessonActionPitch.this.noteView2.setNoteLabels(xActivityLessonActionPitch.this.questionMark, null);
                StringBuilder intervaLabel = new StringBuilder();
                // Maps each interval type to its localized name; a type with no case here throws
                // IllegalArgumentException, so a new entry in availableTypes needs a case too.
                switch(targetIntervalType) {
                	case "type2ndMaj":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_2nd_maj));
                		break;
                	case "type2ndMin":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_2nd_min));
                		break;
                	case "type3rdMaj":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_3rd_maj));
                		break;
                	case "type3rdMin":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_3rd_min));
                		break;
                	case "type4th":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_4th));
                		break;
                	case "type4thAug":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_4th_aug));
                		break;
                	case "type5thDim":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_5th_dim));
                		break;
                	case "type5th":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_5th));
                		break;
                	case "type6thMin":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_6th_min));
                		break;
                	case "type6thMaj":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_6th_maj));
                		break;
                	case "type7thMin":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_7th_min));
                		break;
                	case "type7thMaj":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_7th_maj));
                		break;
                	case "typeOctave":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_octave));
                		break;
                	case "type9th":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_9th));
                		break;
                	case "type9thSharp":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_9th_sharp));
                		break;
                	case "type9thFlat":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_9th_flat));
                		break;
                	case "type11th":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_11th));
                		break;
                	case "type11thSharp":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_11th_sharp));
                		break;
                	case "type11thFlat":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_11th_flat));
                		break;
                	case "type13th":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_13th));
                		break;
                	case "type13thSharp":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_13th_sharp));
                		break;
                	case "type13thFlat":
                		intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_interval_type_label_13th_flat));
                		break;
                	default:
                		throw new IllegalArgumentException();
                }
                // Appends the direction word chosen in the loop, giving a title such as the fifth
                // name followed by the up or down label.
                intervaLabel.append(" ");
                if (intervalDirection == 1)
                {
                    intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_up));
                }
                else
                {
                    intervaLabel.append(xActivityLessonActionPitch.this.getString(R.string.page_lesson_pitch_down));
                }
                xActivityLessonActionPitch.this.currentIntervalTitle = intervaLabel.toString();
                xActivityLessonActionPitch.this.correctCount += 1;
                // answerLocked must be cleared before playNote, because playNote returns without
                // sound while answers are locked.
                xActivityLessonActionPitch.this.setTaskState(1);
                xActivityLessonActionPitch.this.answerLocked = false;
                xActivityLessonActionPitch.this.playNote(Integer.valueOf(xActivityLessonActionPitch.this.rootNoteIndex), xActivityLessonActionPitch.this.noteView1);
                // The second note plays 2000 ms after the root, on the scheduler thread.
                xActivityLessonActionPitch.this.scheduleSecondNote();
                xActivityLessonActionPitch.this.taskButtonsPanel.startAnimation(xActivityLessonActionPitch.this.buttonsEnableAnim);
            }
        });
        this.buttonsEnableAnim = AnimationUtils.loadAnimation(this, R.anim.pitch_task_buttons_enable);
        // Buttons become clickable again only after the enable animation ends, so taps during the
        // fade are ignored.
        buttonsEnableAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation)
            {
                xActivityLessonActionPitch.this.replayButton.setClickable(true);
                xActivityLessonActionPitch.this.startNextButton.setClickable(true);
            }
        });
        // For a non-full license, from the second launch on and when a request is due, the request
        // time is recorded and an interstitial is preloaded, which exitLesson can later show.
        if (!this.app.getLicenseType().equals("full") && this.getLaunchCount() >= 2 && this.isAdRequestDue())
        {
            this.recordAdRequestTime();
            this.app.loadInterstitialAd();
        }
        this.initialized = true;
    }

    /**
     * Stops sound, resets note highlights and drops any pending second-note playback so nothing
     * plays while the activity is paused.
     */
    @Override
    public final void onPause() {
        if (this.initialized)
        {
            this.stopAndReset();
            this.recreateScheduler();
        }
        super.onPause();
    }

    @Override
    public final void onStart() {

        super.onStart();
        // The started flag makes the setup below run once per activity instance, even though
        // onStart fires on every return to the foreground.
        if (this.started)
        {
            return;
        }
        this.started = true;
        if (TextUtils.isEmpty(this.lessonKey))
        {
            throw new RuntimeException("Current lesson ID is empty");
        }
        this.lessonSettings = this.getLessonData();
        if (this.lessonSettings == null)
        {
            throw new RuntimeException("Failed to load lesson settings (even default is not provided");
        }
        this.tonePlayer = new LessonTonePlayer(this);
        this.tonePlayer.callback = this;
        // Sound type is set on a separate thread so sample loading does not block the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                xActivityLessonActionPitch.this.tonePlayer.setSoundType(xActivityLessonActionPitch.this.lessonSettings.getInt("sampleSoundType"));
            }
        }).start();
        this.rangeBass = this.lessonSettings.getBoolean("rangeBass");
        this.rangeHigh = this.lessonSettings.getBoolean("rangeHigh");
        this.exIntervals = this.lessonSettings.getBoolean("exIntervals");
        // schemeIndex 1 switches from chained roots to random roots in the task generator.
        this.useSchemeTwo = (this.lessonSettings.getInt("schemeIndex") == 1);
        // Semitone sizes per interval type; the augmented fourth and the diminished fifth both map
        // to 6.
        this.intervalSemitones.put("type2ndMin", 1);
        this.intervalSemitones.put("type2ndMaj", 2);
        this.intervalSemitones.put("type3rdMin", 3);
        this.intervalSemitones.put("type3rdMaj", 4);
        this.intervalSemitones.put("type4th", 5);
        this.intervalSemitones.put("type4thAug", 6);
        this.intervalSemitones.put("type5thDim", 6);
        this.intervalSemitones.put("type5th", 7);
        this.intervalSemitones.put("type6thMin", 8);
        this.intervalSemitones.put("type6thMaj", 9);
        this.intervalSemitones.put("type7thMin", 10);
        this.intervalSemitones.put("type7thMaj", 11);
        this.intervalSemitones.put("typeOctave", 12);
        this.intervalSemitones.put("type9thFlat", 13);
        this.intervalSemitones.put("type9th", 14);
        this.intervalSemitones.put("type9thSharp", 15);
        this.intervalSemitones.put("type11thFlat", 16);
        this.intervalSemitones.put("type11th", 17);
        this.intervalSemitones.put("type11thSharp", 18);
        this.intervalSemitones.put("type13th", 21);
        this.intervalSemitones.put("type13thSharp", 22);
        this.intervalSemitones.put("type13thFlat", 20);
        // Pitch-class index for each key name; getNoteKey searches this map in reverse.
        this.noteIndexes.put("rootC", 0);
        this.noteIndexes.put("rootCSharp", 1);
        this.noteIndexes.put("rootD", 2);
        this.noteIndexes.put("rootDSharp", 3);
        this.noteIndexes.put("rootE", 4);
        this.noteIndexes.put("rootF", 5);
        this.noteIndexes.put("rootFSharp", 6);
        this.noteIndexes.put("rootG", 7);
        this.noteIndexes.put("rootGSharp", 8);
        this.noteIndexes.put("rootA", 9);
        this.noteIndexes.put("rootASharp", 10);
        this.noteIndexes.put("rootB", 11);
        // Only the keys matter here; a key's presence marks a sharp pitch class that needs a
        // modifier label.
        this.sharpNoteKeys.put("rootCSharp", 1);
        this.sharpNoteKeys.put("rootDSharp", 3);
        this.sharpNoteKeys.put("rootFSharp", 6);
        this.sharpNoteKeys.put("rootGSharp", 8);
        this.sharpNoteKeys.put("rootASharp", 10);
        // Twelve labels indexed by pitch class, where each sharp repeats the letter of the natural
        // below it.
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_c));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_c));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_d));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_d));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_e));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_f));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_f));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_g));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_g));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_a));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_a));
        this.noteLabels.add(this.getString(R.string.page_lesson_common_note_label_b));
        // Each listener object receives this activity and acts on it when its view is tapped.
        this.noteView1.container.setOnClickListener(new PitchRootNoteClickListener(this));
        this.noteView2.container.setOnClickListener(new PitchSecondNoteClickListener(this));
        this.replayButton.setOnClickListener(new PitchReplayClickListener(this));
        this.startNextButton.setOnClickListener(new LessonPitchActionListener(this));
        this.findViewById(R.id.buttonExit).setOnClickListener(new PitchExitButtonListener(this));
        boolean shouldRestoreExercise = false;
        // -1000 serves as the default for a missing int, so every saved index and state must be
        // present and the title non-empty before a task is restored.
        if (this.savedState != null &&
            this.savedState.getInt("current_task_state", -1000) > -1000 &&
            this.savedState.getInt("root_note_index", -1000) > -1000 &&
            this.savedState.getInt("second_note_index", -1000) > -1000 &&
            !TextUtils.isEmpty(this.savedState.getString("current_interval_title", "")))
        {
            shouldRestoreExercise = true;
        }
        if (shouldRestoreExercise)
        {
            // Restores the interrupted task directly: the spinner is removed, the task panels are
            // shown and the saved state is reapplied without replaying the notes.
            this.taskActive = true;
            this.answerLocked = false;
            this.prelaunchShown = false;
            this.taskState = this.savedState.getInt("current_task_state");
            this.rootNoteIndex = this.savedState.getInt("root_note_index");
            this.secondNoteIndex = this.savedState.getInt("second_note_index");
            this.currentIntervalTitle = this.savedState.getString("current_interval_title");
            View spinnerContainer = this.findViewById(R.id.spinnerContainer);
            if (spinnerContainer != null)
            {
                ((ViewGroup)spinnerContainer.getParent()).removeView(spinnerContainer);
            }
            this.findViewById(R.id.taskDataContainer).setVisibility(0);
            this.findViewById(R.id.taskButtonsPanel).setVisibility(0);
            // For state 2, setTaskState already animates the label in with the saved title; the
            // switch below then sets the label's text and visibility for each state.
            this.setTaskState(this.taskState);
            switch (this.taskState)
            {
            case 0:
                this.taskLabel.setText(this.getString(R.string.page_lesson_pitch_tap_to_begin));
                this.taskLabel.setVisibility(0);
                break;
            case 1:
                this.taskLabel.setVisibility(4);
                break;
            case 2:
                this.taskLabel.setText(this.currentIntervalTitle);
                this.taskLabel.setVisibility(0);
                break;
            }
        }
        else
        {
            // The prelaunch panel was dismissed on an earlier run, so the spinner shows at once
            // and the loading thread starts.
            if (this.swipeToExit)
            {
                this.prelaunchPanelContainer.setVisibility(8);
                this.findViewById(R.id.spinnerContainer).setVisibility(0);
                this.findViewById(R.id.taskDataContainer).setVisibility(8);
                this.findViewById(R.id.taskButtonsPanel).setVisibility(8);
                this.lessonThread = new Thread(new PitchLoadWaitRunnable(this));
                this.lessonThread.start();
            }
            else
            {
                // The finish button saves the flag, fades the panel out, fades the spinner in, and
                // only after that fade starts the loading thread.
                this.findViewById(R.id.prelaunchPageBtnFinish_1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        xActivityLessonActionPitch.this.setFlagFile("lsn_swptexit.f", true);
                        xActivityLessonActionPitch.this.prelaunchShown = false;
                        final Animation out = AnimationUtils.loadAnimation(xActivityLessonActionPitch.this, R.anim.lesson_content_hide);
                        final Animation in = AnimationUtils.loadAnimation(xActivityLessonActionPitch.this, R.anim.lesson_content_show);
                        out.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public final void onAnimationStart(Animation animation) {}

                            @Override
                            public final void onAnimationRepeat(Animation animation) {}

                            @Override
                            public final void onAnimationEnd(Animation animation)
                            {
                                xActivityLessonActionPitch.this.prelaunchPanelContainer.clearAnimation();
                                xActivityLessonActionPitch.this.prelaunchPanelContainer.setVisibility(8);
                                xActivityLessonActionPitch.this.findViewById(R.id.taskDataContainer).setVisibility(8);
                                xActivityLessonActionPitch.this.findViewById(R.id.taskButtonsPanel).setVisibility(8);
                                final View spinnerContainer = xActivityLessonActionPitch.this.findViewById(R.id.spinnerContainer);
                                spinnerContainer.setVisibility(0);
                                spinnerContainer.startAnimation(in);
                            }
                        });
                        in.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public final void onAnimationStart(Animation animation) {}

                            @Override
                            public final void onAnimationRepeat(Animation animation) {}

                            @Override
                            public final void onAnimationEnd(Animation animation)
                            {
                                lessonThread = new Thread(new PitchLoadWaitRunnable(xActivityLessonActionPitch.this));
                                lessonThread.start();
                            }
                        });
                        xActivityLessonActionPitch.this.prelaunchPanelContainer.startAnimation(out);
                    }
                });
                // Marks the panel as visible so that scrolling cannot trigger exitLesson while it
                // is up.
                this.prelaunchShown = true;
                this.prelaunchPanelContainer.setVisibility(0);
                this.findViewById(R.id.spinnerContainer).setVisibility(4);
                this.findViewById(R.id.taskDataContainer).setVisibility(4);
                this.findViewById(R.id.taskButtonsPanel).setVisibility(4);
                final View swipeIcon = this.findViewById(R.id.prelaunchPanelSwipeIcon_1);
                if (swipeIcon != null)
                {
                    // A 500 ms pulse in repeat mode 2 (REVERSE) with repeat count -1 (INFINITE)
                    // makes the icon breathe in and out until the panel goes away.
                    final Animation swipeAnim = AnimationUtils.loadAnimation(this.app.getBaseContext(), R.anim.swipe_icon_pulse_anim);
                    swipeAnim.setDuration(500L);
                    swipeAnim.setRepeatMode(2);
                    swipeAnim.setRepeatCount(-1);
                    swipeIcon.startAnimation(swipeAnim);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    { 
        // Touches go to the gesture detector first; the event counts as handled when the detector
        // reports that a listener method consumed it.
        if (gestureHelper.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    } 

    /**
     * A shut-down executor cannot take new tasks, so a new one is made after shutdownNow cancels
     * any pending run, such as a queued second note.
     */
    final public void recreateScheduler()
    {
        if (!this.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.scheduler.shutdownNow();
        this.scheduler = null;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Reduces the index to a pitch class by subtracting 12 repeatedly and then looks up the
     * matching key in noteIndexes, e.g. 37 becomes 1 and yields "rootCSharp". A negative index
     * matches no entry and throws.
     */
    public final String getNoteKey(int keyIndex)
    {
        for (;;)
        {
            int index = keyIndex - 12;
            if (index >= 0)
            {
                keyIndex -= 12;
            }
            else
            {
                break;
            }
        }
        for (final Map.Entry<String, Integer> pair : this.noteIndexes.entrySet())
        {
            if (pair.getValue() == keyIndex)
            {
                return pair.getKey();
            }
        }
        throw new RuntimeException("Unable to find the note key by base index");
    }

    /**
     * Plays a sample and highlights the given note view. It does nothing when no task is active or
     * answers are locked, and it throws if the tone player is not ready.
     */
    final public void playNote(final Integer keyIndex, final NotePlaceholderView view)
    {
        if (!this.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        if (!this.taskActive || this.answerLocked)
        {
            return;
        }
        if (!this.tonePlayer.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.tonePlayer.playSample(keyIndex);
        if (this.tonePlayer.callback != null)
        {
            // The callback was set to this activity in onStart; the highlight is posted to the UI
            // thread because scheduleSecondNote calls this method from the scheduler thread.
            final xActivityLessonActionPitch pitchActivity = (xActivityLessonActionPitch)this.tonePlayer.callback;
            if (view != null)
            {
                pitchActivity.runOnUiThread(new PitchTransitionRunnable(pitchActivity, view));
                return;
            }
            throw new RuntimeException("Note placeholder view ref is null");
        }
    }

    /**
     * Recreating the scheduler first leaves at most one second note queued, and secondNoteIndex is
     * read when the run fires, two seconds later.
     */
    final public void scheduleSecondNote()
    {
        if (!this.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.recreateScheduler();
        this.scheduler.schedule(new Runnable()
        {
            @Override
            public final void run()
            {
                xActivityLessonActionPitch.this.playNote(xActivityLessonActionPitch.this.secondNoteIndex, xActivityLessonActionPitch.this.noteView2);
            }
        }, 2000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The title text is set only when showing; hiding leaves the old text in place while it fades
     * out.
     */
    final public void animateTaskLabel(final boolean show)
    {
        if (show)
        {
            this.taskLabel.setText(this.currentIntervalTitle);
        }
        this.taskLabel.startAnimation((show == true) ? this.taskLabelShowAnim : this.taskLabelHideAnim);
    }

    /**
     * The tone player can still be null before onStart, hence the check; both note highlights are
     * reset and pending playback is cancelled.
     */
    final public void stopAndReset()
    {
        if (this.tonePlayer != null)
        {
            this.tonePlayer.stopAll();
        }
        if (!this.noteView1.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.noteView1.background.resetTransition();
        if (!this.noteView2.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.noteView2.background.resetTransition();
        this.recreateScheduler();
    }

    /**
     * State 0 shows the start prompt with question marks and a dimmed, unclickable replay button;
     * state 1 enables replay and offers show; state 2 offers next and reveals the interval title.
     * Any other value throws.
     */
    final public void setTaskState(final int state)
    {
        if (!this.initialized)
        {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.taskState = state;
        switch (state)
        {
        case 0:
            this.replayButton.setClickable(false);
            this.replayButton.setAlpha(0.25f);
            this.startNextButton.setText(this.startLabel);
            this.startNextButton.setBackgroundResource(R.drawable.selector_button_pitch_orange);
            this.noteView1.setNoteLabels(this.questionMark, null);
            this.noteView2.setNoteLabels(this.questionMark, null);
            this.taskLabel.setText(this.getString(R.string.page_lesson_pitch_tap_to_begin).toUpperCase());
            this.taskLabel.setAlpha(1.0f);
            break;
        case 1:
            this.replayButton.setClickable(true);
            this.replayButton.setAlpha(1.0f);
            this.startNextButton.setText(this.showLabel);
            this.startNextButton.setBackgroundResource(R.drawable.selector_button_pitch_default);
            break;
        case 2:
            this.replayButton.setClickable(true);
            this.replayButton.setAlpha(1.0f);
            this.startNextButton.setText(this.nextLabel);
            this.startNextButton.setBackgroundResource(R.drawable.selector_button_pitch_orange);
            this.animateTaskLabel(true);
            break;
        default:
            throw new RuntimeException("Unexpected state value");
        }
    }

    /**
     * Back goes through exitLesson, so the ad and cleanup path is the same as for a swipe.
     */
    @Override
    final public void onBackPressed()
    {
        this.exitLesson();
    }

    /**
     * A task is saved only when active and unlocked, so a task half-way through generation is not
     * written out; the keys match the restore check in onStart.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onSaveInstanceState(final Bundle outState)
    {
        if (this.taskActive && !this.answerLocked)
        {
            outState.putInt("current_task_state", this.taskState);
            outState.putInt("root_note_index", this.rootNoteIndex);
            outState.putInt("second_note_index", this.secondNoteIndex);
            outState.putString("current_interval_title", this.currentIntervalTitle);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * These detector callbacks return true to consume the gesture; onDown must return true for the
     * detector to go on reporting scroll events.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) 
    {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event0, MotionEvent event1, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    /**
     * distanceY is the previous Y minus the current Y, so an upward drag of at least 30 pixels in
     * one scroll step exits, unless an exit is underway, the prelaunch panel is up or answers are
     * locked.
     */
    @Override
    public boolean onScroll(MotionEvent event0, MotionEvent event1, float distanceX, float distanceY)
    {
        if (!this.exiting && !this.prelaunchShown && !this.answerLocked && distanceY >= 30f)
        {
            this.exitLesson();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    /**
     * Returning false leaves single taps unconsumed by this listener.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        return false;
    }

    /**
     * Runs at most once because of the exiting flag. It interrupts the loading thread and releases
     * the tone player, then either shows a preloaded interstitial for non-full licenses from the
     * second launch on, or finishes with a slide-out animation.
     */
    @SuppressWarnings("deprecation")
	final public void exitLesson()
    {
        if (this.exiting)
        {
            return;
        }
        this.exiting = true;
        if (this.lessonThread != null && !this.lessonThread.isInterrupted())
        {
            this.lessonThread.interrupt();
        }
        if (this.initialized)
        {
            if (this.tonePlayer != null)
            {
                this.tonePlayer.release();
            }
        }
        final com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = this.app.interstitialAd;
        final xActivityLessonActionPitch activity = this;
        if (!this.getApplicationContext().getLicenseType().equals("full") &&
            this.getLaunchCount() >= 2 &&
            interstitialAd != null)
        {
            // The app's ad reference is cleared once the ad is shown so it is not shown twice; the
            // activity finishes when the ad is dismissed or fails to show.
            interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback()
            {
                @Override
                public final void onAdShowedFullScreenContent()
                {
                    xActivityLessonActionPitch.this.app.interstitialAd = null;
                }

                @Override
                public final void onAdDismissedFullScreenContent()
                {
                    activity.finish();
                }

                @Override
                public final void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
                {
                    activity.finish();
                }
            });
            interstitialAd.show(this);
        }
        else
        {
            this.finish();
            this.overridePendingTransition(0, R.anim.activity_slide_top_out);
        }
    }
}
