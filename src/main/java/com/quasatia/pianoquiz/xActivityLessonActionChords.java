/*
 * Runs a timed or untimed chord drill. onStart turns the lesson settings into lists of allowed
 * roots, chord types (built-in ones and selected custom presets) and versions. startLesson then
 * either restores the saved chord or shows intro pages before the first chord. chooseRandomChord
 * picks a root/type pair not asked recently, plus a hand and a version, and showChord fills the
 * labels, the interval formula and the note numbers in chordNotes. Taps, intro buttons and MIDI
 * notes move on through the hide animation, whose end draws the next chord. With MIDI on, played
 * notes are gathered and compared with chordNotes by checkPlayedNotes.
 */
package com.quasatia.pianoquiz;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.core.view.GestureDetectorCompat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class xActivityLessonActionChords extends LessonActivity implements Animation.AnimationListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MidiInput.MidiConnectionListener {

    //Formula widget item: label, modifier (0 - natural, 1 - sharp, 2 - flat) and distance from the root in tones
    @SuppressWarnings({"unused", "SwitchStatementWithoutDefaultBranch", "SequencedCollectionMethodCanBeUsed", "DuplicatedCode", "FieldNamingConvention", "ComplexConditionExpression"})
    public class FormulaNote {
        public final String label;
        public final int modifier;
        public final float semitones;

        // Any modifier other than 0 (natural), 1 (sharp) or 2 (flat) is rejected with a
        // RuntimeException. The third argument is stored as semitones, but showChord passes the
        // running sum of typeSteps, which counts whole tones: 3.5 for the fifth of a major triad,
        // for example.
        public FormulaNote(String label, int modifier, float stepSize) {
            if (modifier == 0 || modifier == 2 || modifier == 1) {
                this.label = label;
                this.modifier = modifier;
                this.semitones = stepSize;
            } else {
                throw new RuntimeException("Unexpected formula widget note modifier.");
            }
        }
    }

    /**
     * Equal to the both-hands code 0. It only stays in effect when hand selection is off, and then
     * showChord lights no hand icon at all.
     */
    public static final int NONE = 0;
    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Set at the end of the first onStart. stopTimer, startTimer, startLesson and
     * chooseRandomChord throw until then, and onPause and onStop skip their timer work.
     */
    public boolean initialized = false;
    public boolean lessonStarted = false;
    /**
     * Set by finishLesson. onScroll ignores swipes from then on, so a second swipe cannot call
     * finishLesson while the activity closes or the ad is on screen.
     */
    public boolean finishing = false;
    public LessonSettings lessonSettings = null;

    public boolean useTimer = false;
    /**
     * Countdown length taken from the chosen timer option: 30, 20, 10 or 5. It stays 0 when the
     * option matches none of them, and startTimer and onResume both throw on 0.
     */
    public int timerSeconds = 0;
    public int elapsedSeconds = 0;
    public java.util.Timer timer = null;
    /**
     * Set by onPause only when it stopped a running timer, so onResume knows to start a new one.
     * startTimer clears it.
     */
    public boolean resumeTimerOnResume = false;

    public boolean handSelection = false;
    public boolean showFormula = false;
    public boolean showNotes = false;
    public boolean showFullChordTitle = false;

    public View mainTouchArea = null;

    public View handLeftView = null;
    public View handRightView = null;

    public android.widget.TextView timerText = null;
    public View rootView = null;
    public View prelaunchPanel = null;
    public View tapToSwitchPage = null;
    public View swipeToClosePage = null;
    public View swipeToStartPage = null;
    public Animation prelaunchHideAnim = null;
    public Animation prelaunchShowAnim = null;
    public View mainContent = null;
    public View taskContentPanel = null;
    public View taskContainer = null;
    public View midiNotifyPanel = null;
    public android.widget.TextView chordTypeText = null;
    public android.widget.TextView rootKeyText = null;
    public android.widget.TextView rootModifierText = null;
    public android.widget.TextView chordTitleText = null;
    public android.widget.TextView inversionText = null;
    public View helperPanels = null;
    public View formulaContainer = null;
    public View keysContainer = null;
    public FormulaView formulaWidget = null;
    public KeysHighlightView keysWidget = null;
    public Animation contentHideAnim = null;
    public Animation contentShowAnim = null;
    /**
     * True from the start of the content hide animation until the end of the show animation. Taps,
     * swipes and MIDI notes are ignored in that window, and onSaveInstanceState saves nothing.
     */
    public boolean animating = false;

    /**
     * Keys of the form root_type, such as rootC_typeTriadMaj, for pairs already asked in this run.
     * chooseRandomChord avoids these keys and trims the list once every pair has been used.
     */
    public final java.util.ArrayList<String> recentTasks = new java.util.ArrayList<>();
    public final RandomSource randomPicker = new RandomSource();
    public java.util.ArrayList<String> scaleRoots = new java.util.ArrayList<>();
    public java.util.ArrayList<String> chordTypes = new java.util.ArrayList<>();
    public java.util.ArrayList<String> inversions = new java.util.ArrayList<>();
    /**
     * Maps rootC to 1 up through rootB to 12. showChord adds 7, so the root of a C chord is note
     * number 8, and its key index on the widget (number minus 1) is 7.
     */
    public final java.util.HashMap<String,Integer> rootNoteNumbers = new java.util.HashMap<>();
    public final java.util.HashMap<String,Integer[]> typeOffsets = new java.util.HashMap<>();
    /**
     * Gaps between consecutive chord notes, in whole tones, so a chord has one more note than it
     * has steps. For example, typeTriadMaj {2, 1.5} places its notes 4 and then 3 semitones apart.
     * Custom chords supply the same kind of array through getFormulaNotes.
     */
    public final java.util.HashMap<String,Float[]> typeSteps = new java.util.HashMap<>();
    /**
     * Keyed by each preset's container ID. These keys are also added to chordTypes, which is how a
     * custom type is recognised later.
     */
    public HashMap<String,QuizEntity> customChords = new java.util.HashMap<>();
    /**
     * Null for a built-in type. When it is set, showChord and chooseRandomChord read the steps
     * from it instead of from typeSteps.
     */
    public QuizEntity currentChord = null;

    public boolean showSwipeTutorial = false;
    public boolean showTapTutorial = false;
    /**
     * True while an intro page is shown. Taps and swipes are ignored until that page's finish
     * button clears it.
     */
    public boolean prelaunchShown = false;

    /**
     * Read once by startLesson to bring back the chord that was shown before the activity was
     * recreated.
     */
    public android.os.Bundle savedState = null;

    public int handSelector = NONE; //-1 - means left, 0 - means both, 1 - means right
    /**
     * These fields, together with handSelector, describe the chord on screen. onSaveInstanceState
     * stores them and startLesson reads them back.
     */
    public String rootTone = null;
    public String chordType = null;
    public String versionKey = null;
    public String recentTaskKey = null;
    public boolean sharpsAsFlats = false;
    /**
     * Note numbers of the chord on screen, in ascending order once showChord finishes. Each number
     * minus 1 is a key index on keysWidget, and checkPlayedNotes compares the played notes against
     * this list.
     */
    public final java.util.ArrayList<Integer> chordNotes = new java.util.ArrayList<>();

    public boolean midiEnabled = false;
    public MidiInput midiInput = null;
    /**
     * MIDI notes for the current attempt, each stored plus one so they share chordNotes numbering.
     * The list is cleared after every check, whether the answer was right or wrong.
     */
    public final java.util.ArrayList<Integer> playedNotes = new java.util.ArrayList<>();
    /**
     * Set after a correct MIDI answer. The next note-on then only starts the hide animation, which
     * moves on to a new chord, and the note itself is not recorded.
     */
    public boolean answerPending = false;
    /**
     * Runs the delayed note check. restartScheduler swaps in a new executor, which drops any check
     * still queued from an earlier note.
     */
    public java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    /**
     * True while checkPlayedNotes runs. onNoteOn ignores notes during that time.
     */
    public boolean evaluating = false;
    /**
     * 1-based positions of the formula widget items that are lit on a correct answer. The root
     * item is left out for rootless chords.
     */
    public final java.util.ArrayList<Integer> formulaIndices = new java.util.ArrayList<>();

    public GestureDetectorCompat gestureHelper = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        //Common base init
        super.onCreate(savedInstanceState);

        //Set custom layout
        setContentView(R.layout.activity_lesson_action_chords);

        //Prepare gesture helper
        gestureHelper = new GestureDetectorCompat(this, this);
        // The double-tap callbacks are reached only through this registration. All of them just
        // consume the event.
        gestureHelper.setOnDoubleTapListener(this);

        //Save passed state
        savedState = savedInstanceState;

        //Find main containers
        rootView = findViewById(R.id.rootView);
        // Only these two lookups are checked. The other views found below are used without null
        // checks.
        if (rootView == null) throw new RuntimeException("Root view element ref is null");
        mainTouchArea = findViewById(R.id.taskMainContent);
        if (mainTouchArea == null) throw new RuntimeException("Main touch responder element ref is null");

        //Prepare interface related things
        showSwipeTutorial = hasFlagFile("lsn_swptexit.f", false);
        showTapTutorial = hasFlagFile("lsn_tpfrntsk_tmr.f", false);
        prelaunchPanel = findViewById(R.id.prelaunchPanel);
        tapToSwitchPage = findViewById(R.id.prelaunchPanelPage_tapToSwitch);
        swipeToClosePage = findViewById(R.id.prelaunchPanelPage_swipeToClose);
        swipeToStartPage = findViewById(R.id.prelaunchPanelPage_swipeToCloseAndStartLesson);
        prelaunchHideAnim = AnimationUtils.loadAnimation(this, R.anim.prelaunch_panel_page_hide);
        prelaunchShowAnim = AnimationUtils.loadAnimation(this, R.anim.prelaunch_panel_page_show);
        prelaunchHideAnim.setAnimationListener(new HideOnAnimationEndListener(swipeToClosePage));
        handLeftView = findViewById(R.id.imageView_handSelectionLeft);
        handRightView = findViewById(R.id.imageView_handSelectionRight);
        timerText = findViewById(R.id.textViewTaskTimer);
        // taskMainContent is looked up a second time, so mainContent and mainTouchArea refer to
        // the same view. The hide and show animations both run on it.
        mainContent = findViewById(R.id.taskMainContent);
        taskContentPanel = findViewById(R.id.taskContentPanel);
        taskContainer = findViewById(R.id.linearLayout_taskContainer);
        midiNotifyPanel = findViewById(R.id.linearLayout_midiNotifyPanel);
        chordTypeText = findViewById(R.id.textView_chordType);
        rootKeyText = findViewById(R.id.textView_rootKey);
        rootModifierText = findViewById(R.id.textView_rootKeyModifier);
        chordTitleText = findViewById(R.id.textView_chordTitle);
        inversionText = findViewById(R.id.textView_inversionModifier);
        helperPanels = findViewById(R.id.linearLayout_helperPanels);
        formulaContainer = findViewById(R.id.formulaContainer);
        keysContainer = findViewById(R.id.keysHighlightContainer);

        contentHideAnim = AnimationUtils.loadAnimation(this, R.anim.lesson_content_hide);
        // This activity is the hide animation's listener. Its onAnimationEnd picks and shows the
        // next chord, so starting this animation is how taps, intro buttons and MIDI answers move
        // on.
        contentHideAnim.setAnimationListener(this);
        contentShowAnim = AnimationUtils.loadAnimation(this, R.anim.lesson_content_show);
        contentShowAnim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public final void onAnimationStart(Animation animation) {
                //Content hidden before the show animation is revealed by it
                mainContent.setVisibility(View.VISIBLE);
            }
            @Override
            public final void onAnimationRepeat(Animation animation) {
                //unused
            }
            @Override
            public final void onAnimationEnd(Animation animation) {
                // This ends the blocked window that the hide animation began. startTimer throws if
                // a timer is still set, so any path that starts the hide animation with the timer
                // on must stop the timer first, as checkPlayedNotes does on a correct answer.
                animating = false;
                //Start timer if used
                if (useTimer) startTimer();
            }
        });

        //Show Ad if needed
        if (!app.getLicenseType().equals("full"))
            if (getLaunchCount() >= 2)
                if (isAdRequestDue()) {
                    // An interstitial is requested only without a full license, from the second
                    // launch on, and only when the due check passes. The request time is recorded
                    // before loading starts.
                    recordAdRequestTime();
                    app.loadInterstitialAd();
                }

    }

    @Override
    public final void onStart() {
        super.onStart();

        // onStart runs again on return from the background. This guard keeps the current chord and
        // lists instead of rebuilding them; only the MIDI ports that onStop closed are connected again.
        if (lessonStarted) {
            if (midiEnabled) midiInput.connect();
            return;
        }

        // lessonKey comes from the base class. An empty key, or settings that fail to load, stop
        // the activity with a RuntimeException.
        if (android.text.TextUtils.isEmpty(lessonKey)) throw new RuntimeException("Current lesson ID is empty");

        lessonSettings = getLessonData();
        if (lessonSettings == null) throw new RuntimeException("Failed to load lesson settings (even default is not provided");

        //Custom chords
        customChords = loadCustomChords();

        //Parse settings
        midiEnabled = lessonSettings.getBoolean("useMidiKeyboard");
        // These flags are read before the widgets are built, because KeysHighlightView takes
        // midiEnabled and applyViewState relies on all of them.
        handSelection = lessonSettings.getBoolean("handSelection");
        useTimer = lessonSettings.getBoolean("useTimer");
        showFormula = lessonSettings.getBoolean("showFormula");
        showNotes = lessonSettings.getBoolean("showNotes");
        showFullChordTitle = lessonSettings.getBoolean("showChordFullTitle");

        //Prepare formula view
        formulaWidget = new FormulaView(this, R.id.formulaContainer);

        //Prepare keys view
        keysWidget = new KeysHighlightView(this, R.id.keysHighlightContainer, R.id.pianoWidgetMIDIPanel, midiEnabled);

        timerSeconds = 0;
        if (useTimer) {
            // The index selects a label from the timer option list, and that label is matched
            // against the four known strings, ignoring case. A label equal to the 20-second string
            // gives 20; any other label leaves timerSeconds at 0. An index outside the list makes
            // get throw.
            int timerIndex = lessonSettings.getInt("timerValIndex");
            String timerOptionSel = CustomSettingsRegistry.getTimerOptions(app.getApplicationContext()).get(timerIndex);
            if (timerOptionSel.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_30sec))) timerSeconds = 30;
            if (timerOptionSel.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_20sec))) timerSeconds = 20;
            if (timerOptionSel.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_10sec))) timerSeconds = 10;
            if (timerOptionSel.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_5sec))) timerSeconds = 5;
        }

        //Specific types of chords
        typeOffsets.put("typeTriadMaj",
                new Integer[] {0,null,0,null,0,null,null,null});
        typeOffsets.put("typeTriadMajSharp5",
                new Integer[] {0,null,0,null,1,null,null,null});
        typeOffsets.put("typeTriadMajFlat5",
                new Integer[] {0,null,0,null,-1,null,null,null});
        typeOffsets.put("typeTriadMinor",
                new Integer[] {0,null,-1,null,0,null,null,null});
        typeOffsets.put("typeTriadMinorFlat5",
                new Integer[] {0,null,-1,null,-1,null,null,null});
        typeOffsets.put("typeTriadSus2",
                new Integer[] {0,0,null,null,0,null,null,null});
        typeOffsets.put("typeTriadSus4",
                new Integer[] {0,null,null,0,0,null,null,null});

        //Specific types of chords
        typeOffsets.put("typeBlockMaj7",
                new Integer[] {0,null,0,null,0,null,0,null});
        typeOffsets.put("typeBlockMaj7Sharp5",
                new Integer[] {0,null,0,null,1,null,0,null});
        typeOffsets.put("typeBlockMaj7Flat5",
                new Integer[] {0,null,0,null,-1,null,0,null});
        typeOffsets.put("typeBlockMaj6",
                new Integer[] {0,null,0,null,0,0,null,null});
        typeOffsets.put("typeBlockDom7",
                new Integer[] {0,null,0,null,0,null,-1,null});
        typeOffsets.put("typeBlockDom7Sharp5",
                new Integer[] {0,null,0,null,1,null,-1,null});
        typeOffsets.put("typeBlockDom7Flat5",
                new Integer[] {0,null,0,null,-1,null,-1,null});
        typeOffsets.put("typeBlockDom7Sus2",
                new Integer[] {0,0,null,null,0,null,-1,null});
        typeOffsets.put("typeBlockDom7Sus4",
                new Integer[] {0,null,null,0,0,null,-1,null});
        typeOffsets.put("typeBlockMin7",
                new Integer[] {0,null,-1,null,0,null,-1,null});
        typeOffsets.put("typeBlockMin7Flat5",
                new Integer[] {0,null,-1,null,-1,null,-1,null});
        typeOffsets.put("typeBlockMin6",
                new Integer[] {0,null,-1,null,0,0,null,null});
        typeOffsets.put("typeBlockMinMaj7",
                new Integer[] {0,null,-1,null,0,null,0,null});
        typeOffsets.put("typeBlockDim7",
                new Integer[] {0,null,-1,null,-1,0,null,null});

        //Specific types of chords
        typeOffsets.put("typeExtMaj7_9",
                new Integer[] {0,null,0,null,0,null,0,null,0});
        typeOffsets.put("typeExtMin7_9",
                new Integer[] {0,null,-1,null,0,null,-1,null,0});
        typeOffsets.put("typeExtDom7_9",
                new Integer[] {0,null,0,null,0,null,-1,null,0});
        typeOffsets.put("typeExtDom7_sharp9",
                new Integer[] {0,null,0,null,0,null,-1,null,1});
        typeOffsets.put("typeExtDom7_flat9",
                new Integer[] {0,null,0,null,0,null,-1,null,-1});

        // The gaps are in whole tones. For typeBlockDom7 {2, 1.5, 1.5}, the notes sit 4, 7 and 10
        // semitones above the root. Triads have two gaps, Block types three and Ext types four;
        // chooseRandomChord uses that length to choose the hands.
        typeSteps.put("typeTriadMaj",new Float[] {2f, 1.5f});
        typeSteps.put("typeTriadMajSharp5",new Float[] {2f, 2f});
        typeSteps.put("typeTriadMajFlat5",new Float[] {2f, 1f});
        typeSteps.put("typeTriadMinor",new Float[] {1.5f, 2f});
        typeSteps.put("typeTriadMinorFlat5",new Float[] {1.5f, 1.5f});
        typeSteps.put("typeTriadSus2",new Float[] {1f, 2.5f});
        typeSteps.put("typeTriadSus4",new Float[] {2.5f, 1f});

        //Specific types of chords
        typeSteps.put("typeBlockMaj7", new Float[] {2f, 1.5f, 2f});
        typeSteps.put("typeBlockMaj7Sharp5", new Float[] {2f, 2f, 1.5f});
        typeSteps.put("typeBlockMaj7Flat5", new Float[] {2f, 1f, 2.5f});
        typeSteps.put("typeBlockMaj6", new Float[] {2f, 1.5f, 1f});
        typeSteps.put("typeBlockDom7", new Float[] {2f, 1.5f, 1.5f});
        typeSteps.put("typeBlockDom7Sharp5", new Float[] {2f, 2f, 1f});
        typeSteps.put("typeBlockDom7Flat5", new Float[] {2f, 1f, 2f});
        typeSteps.put("typeBlockDom7Sus2", new Float[] {1f, 2.5f, 1.5f});
        typeSteps.put("typeBlockDom7Sus4", new Float[] {2.5f, 1f, 1.5f});
        typeSteps.put("typeBlockMin7", new Float[] {1.5f, 2f, 1.5f});
        typeSteps.put("typeBlockMin7Flat5", new Float[] {1.5f, 1.5f, 2f});
        typeSteps.put("typeBlockMin6", new Float[] {1.5f, 2f, 1f});
        typeSteps.put("typeBlockMinMaj7", new Float[] {1.5f, 2f, 2f});
        typeSteps.put("typeBlockDim7", new Float[] {1.5f, 1.5f, 1.5f});

        //Specific types of chords
        typeSteps.put("typeExtMaj7_9", new Float[] {2f, 1.5f, 2f, 1.5f});
        typeSteps.put("typeExtMin7_9", new Float[] {1.5f, 2f, 1.5f, 2f});
        typeSteps.put("typeExtDom7_9", new Float[] {2f, 1.5f, 1.5f, 2f});
        typeSteps.put("typeExtDom7_sharp9", new Float[] {2f, 1.5f, 1.5f, 2.5f});
        typeSteps.put("typeExtDom7_flat9", new Float[] {2f, 1.5f, 1.5f, 1.5f});

        //MIDI round nums
        rootNoteNumbers.put("rootC", 1);
        rootNoteNumbers.put("rootCSharp", 2);
        rootNoteNumbers.put("rootD", 3);
        rootNoteNumbers.put("rootDSharp", 4);
        rootNoteNumbers.put("rootE", 5);
        rootNoteNumbers.put("rootF", 6);
        rootNoteNumbers.put("rootFSharp", 7);
        rootNoteNumbers.put("rootG", 8);
        rootNoteNumbers.put("rootGSharp", 9);
        rootNoteNumbers.put("rootA", 10);
        rootNoteNumbers.put("rootASharp", 11);
        rootNoteNumbers.put("rootB", 12);

        //Apply initial (clean, common state) view elements state
        applyViewState();

        //Bind button(s) touch events
        findViewById(R.id.buttonExit).setOnClickListener(new ChordsExitButtonListener(this));

        //Setup MIDI manager
        if (midiEnabled) {
            // The MIDI input is created only when the lesson uses the keyboard. onStop closes its
            // ports and onStart connects them again, so midiInput is set whenever midiEnabled is
            // true after the first onStart.
            midiInput = new MidiInput(this, this);
            midiInput.connect();
        }

        //Mark lesson as initialized
        initialized = true;

        //Launch lesson
        startLesson();
    }

    /**
     * Restarts the countdown that onPause stopped. Unlike startTimer, it resets neither
     * elapsedSeconds nor the displayed time, so the new ChordsTimerTask carries on from the stored
     * state.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (resumeTimerOnResume) {
            //Should be already initialized on start
            if (!initialized) throw new RuntimeException("Class or instance is not initialized");
            if (!lessonStarted) throw new RuntimeException("Lesson is not started");
            //Create new timer and launch it
            timer = new java.util.Timer();
            if (timerSeconds == 0) throw new RuntimeException("Invalid timer interval");
            timer.schedule(new ChordsTimerTask(this), 1000, 1000);
            resumeTimerOnResume = false;
        }
    }

    /**
     * onDown returns true, so the detector follows each touch sequence and reports scrolls and
     * taps to the callbacks below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Detect gesture event
        if(gestureHelper.onTouchEvent(event)) return true;
        //Process standard touch event
        else return super.onTouchEvent(event);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        //Unused events
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        //Unused events
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        //Unused events
        return true;
    }

    /**
     * Returning true here keeps the detector tracking the gesture, so onScroll and onSingleTapUp
     * are reported.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        //Unused events
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        //Unused events
    }

    @Override
    public void onLongPress(MotionEvent event) {
        //Unused events
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        //Unused events
        return true;
    }

    /**
     * A tap moves on only in untimed lessons, and only when no animation or intro page is up. The
     * end of the hide animation then picks and shows the chord.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        //Check lesson is started and we are waiting for user tap to continue
        if (!lessonStarted) return true;
        if (useTimer) return true;
        if (animating) return true;
        if (prelaunchShown) return true;

        //Display hide animation for next chord
        animating = true;
        mainContent.startAnimation(contentHideAnim);

        //Stop event processing
        return true;
    }

    /**
     * The detector's deltaY is the previous Y minus the current Y. An upward drag of 30 px or more
     * between two move events therefore ends the lesson.
     */
    @Override
    public boolean onScroll(MotionEvent eventS, MotionEvent eventE, float deltaX, float deltaY) {
        //Block all if we are done and just waiting for exit\continue
        if (finishing) return true;
        //Block all if we are presenting an intro page
        if (prelaunchShown) return true;
        //Block all if we are waiting for showChord (hide animation)
        if (animating) return true;

        //Check movement distance to be at least 30px
        if (deltaY >= 30) finishLesson();

        //Default return, assume we handled the event
        return true;
    }

    /**
     * Back goes through finishLesson, so it gets the same interstitial or slide-out exit as the
     * swipe.
     */
    @Override
    public final void onBackPressed() {
        finishLesson();
    }

    /**
     * The timer is stopped only if one is running, and resumeTimerOnResume records that so
     * onResume can restart it.
     */
    @Override
    public final void onPause() {
        if (initialized) if (lessonStarted) {
            if (useTimer) {
                if (timer != null) {
                    stopTimer();
                    resumeTimerOnResume = true;
                }
            }
        }
        super.onPause();
    }

    /**
     * stopTimer does nothing if onPause already cleared the timer. With MIDI on, the scheduler is
     * restarted so a queued note check is dropped before the ports close; onStart reconnects them
     * on return.
     */
    @Override
    public final void onStop() {
        if (initialized) stopTimer();
        if (midiEnabled) {
            restartScheduler();
            midiInput.closePorts();
        }
        super.onStop();
    }

    /**
     * Cloning and Java serialization are refused: each of these hooks throws, so an instance
     * cannot be copied, written out or read back.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    /**
     * Seconds are shown as "00:" followed by two digits, so 5 becomes "00:05". Values must stay
     * below 100 for the seconds to stay at two digits.
     */
    public final void setTimerText(int seconds) {
        timerText.setText("00:".concat(String.format("%02d", seconds)));
    }

    /**
     * cancel stops future runs and purge drops the cancelled tasks. Setting the field to null is
     * what lets startTimer run again, since startTimer throws while timer is set.
     */
    public final void stopTimer() {
        if (!initialized) throw new RuntimeException("Class or instance is not initialized");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public final void startTimer() {
        //Should be already initialized on start
        if (!initialized) throw new RuntimeException("Class or instance is not initialized");

        //Check we are not trying to run timer again
        if (timer != null) throw new RuntimeException("Timer has been already started");
        // A fresh timer is started here, so any restart that onPause had left pending is no longer
        // needed.
        resumeTimerOnResume = false;

        //Reset previous timer position if set
        elapsedSeconds = 0;
        // Shows the full countdown, for example "00:30", before the first tick one second later.
        setTimerText(timerSeconds);

        //Create timer and launch it
        timer = new java.util.Timer();
        if (timerSeconds == 0) throw new RuntimeException("Invalid timer interval");
        // The first run comes after 1000 ms and then one every 1000 ms. The ChordsTimerTask is
        // given this activity.
        timer.schedule(new ChordsTimerTask(this), 1000, 1000);
    }

    /**
     * Marks the lesson as finishing, then either shows the interstitial or finishes with a
     * slide-out transition. The ad is shown only without a full license, from the second launch
     * on, and only when one is loaded. In that case the activity finishes when the ad is dismissed
     * or fails to show.
     */
    public final void finishLesson() {
        finishing = true;
        com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = app.interstitialAd;
        if (!getApplicationContext().getLicenseType().equals("full") && getLaunchCount() >= 2 && interstitialAd != null) {
            xActivityLessonActionChords activity = this;
            interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // The shared reference is cleared as soon as the ad appears, so the same ad
                    // object is not shown twice.
                    app.interstitialAd = null;
                }
                @Override
                public void onAdDismissedFullScreenContent() {
                    activity.finish();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(@androidx.annotation.NonNull com.google.android.gms.ads.AdError adErr) {
                    activity.finish();
                }
            });
            interstitialAd.show(this);
        } else {
            finish();
            overridePendingTransition(0, R.anim.activity_slide_top_out);
        }
    }

    /**
     * Starts the hide animation on the given activity. The onNoteOn runnable calls it to move on
     * after a correct answer.
     */
    public static void startContentHide(xActivityLessonActionChords chords) {
        chords.mainContent.startAnimation(chords.contentHideAnim);
    }

    /**
     * Called for contentHideAnim only, because contentShowAnim has its own listener. It also sets
     * animating when the animation was started by an intro button or a MIDI note rather than by
     * onSingleTapUp.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        animating = true;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        //Unused events
    }

    /**
     * Runs when the hide animation ends. It undoes the success animation on the task and MIDI
     * panels, draws a new chord, and starts the show animation, whose own listener clears
     * animating and starts the timer.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        //Reset the task container and MIDI notification panel
        taskContainer.clearAnimation();
        taskContainer.setAlpha(1.0f);
        taskContainer.setTranslationY(0);
        midiNotifyPanel.clearAnimation();
        midiNotifyPanel.setAlpha(0.0f);
        // The -32 px offset puts the hidden panel back above its place, so the success animation
        // can slide it down to 0 while it fades in.
        midiNotifyPanel.setTranslationY(-32);
        //Choose next chord
        chooseRandomChord();
        //Hide intro panel, show task panel
        prelaunchPanel.setVisibility(View.GONE);
        taskContentPanel.setVisibility(View.VISIBLE);
        //Start showing
        mainContent.startAnimation(contentShowAnim);
    }

    /**
     * Only the task parameters are saved; startLesson rebuilds the root, type and version lists
     * from the settings. Nothing is saved during an animation, so an activity recreated then draws
     * a fresh chord.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //If animation in progress we are probably exiting the lesson - unneeded state preservation
        if (!animating) {
            outState.putInt("hand_selector", handSelector);
            outState.putString("chord_type", chordType);
            outState.putString("root_tone", rootTone);
            outState.putString("version_key", versionKey);
            outState.putBoolean("rep_sharp_as_flat", sharpsAsFlats);
            outState.putString("recent_task_key", recentTaskKey);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Resets the panels and visibility from the settings. It reads lessonSettings, so it must run
     * after onStart has loaded them. The keys panel is shown when notes are displayed or MIDI is
     * on.
     */
    @MainThread
    public final void applyViewState() {
        taskContainer.clearAnimation();
        taskContainer.setAlpha(1.0f);
        taskContainer.setTranslationY(0);
        midiNotifyPanel.clearAnimation();
        midiNotifyPanel.setAlpha(0.0f);
        midiNotifyPanel.setTranslationY(-32);
        handLeftView.setAlpha(0.1f);
        handRightView.setAlpha(0.1f);
        timerText.setText("00:00");
        timerText.setVisibility(lessonSettings.getBoolean("useTimer") ? View.VISIBLE : View.GONE);
        helperPanels.setVisibility((!showFormula && !showNotes) ? View.GONE : View.VISIBLE);
        formulaContainer.setVisibility(showFormula ? View.VISIBLE : View.GONE);
        keysContainer.setVisibility((!showNotes && !midiEnabled) ? View.GONE : View.VISIBLE);
        chordTitleText.setVisibility((!showFullChordTitle) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the allowed roots, types and versions, then either restores the saved chord or starts
     * the first one, with or without intro pages. The root and type lists must not be empty; the
     * version list may be.
     */
    public final void startLesson() {
        //Should be already initialized on start
        if (!initialized) throw new RuntimeException("Class or instance is not initialized");

        //Mark the lesson as started
        lessonStarted = true;

        //Clear/Prepare
        recentTasks.clear();
        handLeftView.setAlpha(0.1f);
        handRightView.setAlpha(0.1f);

        //Prepare available scale roots collection
        java.util.ArrayList<String> roots = new java.util.ArrayList<>();
        if (lessonSettings.getBoolean("rootC")) roots.add("rootC");
        if (lessonSettings.getBoolean("rootCSharp")) roots.add("rootCSharp");
        if (lessonSettings.getBoolean("rootD")) roots.add("rootD");
        if (lessonSettings.getBoolean("rootDSharp")) roots.add("rootDSharp");
        if (lessonSettings.getBoolean("rootE")) roots.add("rootE");
        if (lessonSettings.getBoolean("rootF")) roots.add("rootF");
        if (lessonSettings.getBoolean("rootFSharp")) roots.add("rootFSharp");
        if (lessonSettings.getBoolean("rootG")) roots.add("rootG");
        if (lessonSettings.getBoolean("rootGSharp")) roots.add("rootGSharp");
        if (lessonSettings.getBoolean("rootA")) roots.add("rootA");
        if (lessonSettings.getBoolean("rootASharp")) roots.add("rootASharp");
        if (lessonSettings.getBoolean("rootB")) roots.add("rootB");
        if (roots.size() == 0) throw new RuntimeException("Unable to prepare available scale roots collection");
        scaleRoots = roots;

        //Prepare available types collection
        java.util.ArrayList<String> types = new java.util.ArrayList<>();
        if (lessonSettings.getBoolean("typeTriadMaj")) types.add("typeTriadMaj");
        if (lessonSettings.getBoolean("typeTriadMajSharp5")) types.add("typeTriadMajSharp5");
        if (lessonSettings.getBoolean("typeTriadMajFlat5")) types.add("typeTriadMajFlat5");
        if (lessonSettings.getBoolean("typeTriadMinor")) types.add("typeTriadMinor");
        if (lessonSettings.getBoolean("typeTriadMinorFlat5")) types.add("typeTriadMinorFlat5");
        if (lessonSettings.getBoolean("typeTriadSus2")) types.add("typeTriadSus2");
        if (lessonSettings.getBoolean("typeTriadSus4")) types.add("typeTriadSus4");

        //Specific types of chords
        if (lessonSettings.getBoolean("typeBlockMaj7")) types.add("typeBlockMaj7");
        if (lessonSettings.getBoolean("typeBlockMaj7Sharp5")) types.add("typeBlockMaj7Sharp5");
        if (lessonSettings.getBoolean("typeBlockMaj7Flat5")) types.add("typeBlockMaj7Flat5");
        if (lessonSettings.getBoolean("typeBlockMaj6")) types.add("typeBlockMaj6");
        if (lessonSettings.getBoolean("typeBlockDom7")) types.add("typeBlockDom7");
        if (lessonSettings.getBoolean("typeBlockDom7Sharp5")) types.add("typeBlockDom7Sharp5");
        if (lessonSettings.getBoolean("typeBlockDom7Flat5")) types.add("typeBlockDom7Flat5");
        if (lessonSettings.getBoolean("typeBlockDom7Sus2")) types.add("typeBlockDom7Sus2");
        if (lessonSettings.getBoolean("typeBlockDom7Sus4")) types.add("typeBlockDom7Sus4");
        if (lessonSettings.getBoolean("typeBlockMin7")) types.add("typeBlockMin7");
        if (lessonSettings.getBoolean("typeBlockMin7Flat5")) types.add("typeBlockMin7Flat5");
        if (lessonSettings.getBoolean("typeBlockMin6")) types.add("typeBlockMin6");
        if (lessonSettings.getBoolean("typeBlockMinMaj7")) types.add("typeBlockMinMaj7");
        if (lessonSettings.getBoolean("typeBlockDim7")) types.add("typeBlockDim7");

        //Specific types of chords
        if (lessonSettings.getBoolean("typeExtMaj7_9")) types.add("typeExtMaj7_9");
        if (lessonSettings.getBoolean("typeExtMin7_9")) types.add("typeExtMin7_9");
        if (lessonSettings.getBoolean("typeExtDom7_9")) types.add("typeExtDom7_9");
        if (lessonSettings.getBoolean("typeExtDom7_sharp9")) types.add("typeExtDom7_sharp9");
        if (lessonSettings.getBoolean("typeExtDom7_flat9")) types.add("typeExtDom7_flat9");

        //Add custom chords
        for (Map.Entry<String,QuizEntity> entry : customChords.entrySet()) types.add(entry.getKey());

        if (types.size() == 0) throw new RuntimeException("Unable to prepare available chords collection");
        chordTypes = types;

        //Prepare available versions collection
        java.util.ArrayList<String> versions = new java.util.ArrayList<>();
        if (lessonSettings.getBoolean("orig")) versions.add("orig");
        if (lessonSettings.getBoolean("rootless")) versions.add("rootless");
        if (lessonSettings.getBoolean("inversion_1")) versions.add("chordInversion_1");
        if (lessonSettings.getBoolean("inversion_2")) versions.add("chordInversion_2");
        if (lessonSettings.getBoolean("inversion_3")) versions.add("chordInversion_3");

        inversions = versions;

        //Reset keys widget
        keysWidget.resetNoteHighlights();

        //Save state set
        if (savedState != null)
            if ((savedState.getInt("hand_selector", -1000) == 0) || (savedState.getInt("hand_selector", -1000) == -1) || (savedState.getInt("hand_selector", -1000) == 1))
                if (!android.text.TextUtils.isEmpty(savedState.getString("chord_type", "")))
                    if (!android.text.TextUtils.isEmpty(savedState.getString("root_tone", "")))
                        if (!android.text.TextUtils.isEmpty(savedState.getString("recent_task_key", ""))) {
                            //Read back
                            handSelector = savedState.getInt("hand_selector");
                            // Reaching this point needs a saved hand code of -1, 0 or 1 and a
                            // non-empty type, root and task key; -1000 is only a default that
                            // fails the hand check. A custom chord with hand selection on is saved
                            // as Integer.MIN_VALUE, so it is not restored and a new chord is drawn
                            // instead.
                            chordType = savedState.getString("chord_type");
                            rootTone = savedState.getString("root_tone");
                            versionKey = savedState.getString("version_key");
                            recentTaskKey = savedState.getString("recent_task_key");
                            sharpsAsFlats = savedState.getBoolean("rep_sharp_as_flat");
                            //Pick the custom chord, skip restoring if the type is neither built in nor a loaded custom chord
                            boolean customChordMissing = !typeSteps.containsKey(chordType) && (currentChord = customChords.get(chordType)) == null;
                            if (!customChordMissing) {
                                //Launch the task
                                recentTasks.add(recentTaskKey);
                                //Just launch task, no random selection because it was already done
                                prelaunchShown = false;
                                animating = false;
                                // chordType and currentChord must be assigned before this call,
                                // because showChord reads those fields when it builds the formula.
                                showChord(chordType, rootTone, versionKey, sharpsAsFlats, handSelector);
                                //Hide intro panel, show task panel
                                swipeToStartPage.setVisibility(View.VISIBLE);
                                swipeToClosePage.setVisibility(View.INVISIBLE);
                                tapToSwitchPage.setVisibility(View.INVISIBLE);
                                taskContentPanel.setVisibility(View.VISIBLE);
                                prelaunchPanel.setVisibility(View.GONE);
                                //Start auto-timer
                                if (useTimer) startTimer();
                                //Quit now
                                return;
                            }
                        }

        // With the timer on there is only one intro page. If its flag is already set, the first
        // chord is drawn with the content hidden and revealed by the show animation, whose end
        // starts the timer.
        if (useTimer) {
            if (showSwipeTutorial) {
                //Show next chord
                prelaunchShown = false;
                //Hide intro panel, show task panel
                taskContentPanel.setVisibility(View.VISIBLE);
                prelaunchPanel.setVisibility(View.GONE);
                //Reset timer to zero
                elapsedSeconds = 0;
                //Start showing
                mainContent.setVisibility(View.INVISIBLE);
                chooseRandomChord();
                prelaunchPanel.setVisibility(View.GONE);
                taskContentPanel.setVisibility(View.VISIBLE);
                mainContent.startAnimation(contentShowAnim);
            } else {
                // The button writes the flag so this page is skipped next time, then runs the hide
                // animation; the end of that animation draws the first chord.
                findViewById(R.id.prelaunchPageBtnFinish_1).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        setFlagFile("lsn_swptexit.f", true);
                        //Just call animation hide the intro page
                        prelaunchShown = false;
                        mainContent.startAnimation(contentHideAnim);
                    }
                });
                //Show intro page #1 (swipe to end)
                prelaunchShown = true;
                swipeToStartPage.setVisibility(View.VISIBLE);
                swipeToClosePage.setVisibility(View.INVISIBLE);
                tapToSwitchPage.setVisibility(View.INVISIBLE);
                prelaunchPanel.setVisibility(View.VISIBLE);
                taskContentPanel.setVisibility(View.GONE);
                //Animate icon if found
                View animatedIcon = findViewById(R.id.prelaunchPanelSwipeIcon_1);
                // Each icon is optional in the layout. When present, it pulses endlessly,
                // reversing after each 500 ms cycle.
                if (animatedIcon != null) {
                    Animation anim = AnimationUtils.loadAnimation(app.getBaseContext(), R.anim.swipe_icon_pulse_anim);
                    anim.setDuration(500);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    animatedIcon.startAnimation(anim);
                }
            }
        } else {
            //Show tutorial or proceed with the lesson
            if (showSwipeTutorial && showTapTutorial) {
                //Show next chord
                prelaunchShown = false;
                // Without the timer, and with both pages dismissed before, the first chord appears
                // at once with no animation.
                chooseRandomChord();
                //Hide intro panel, show task panel
                prelaunchPanel.setVisibility(View.GONE);
                taskContentPanel.setVisibility(View.VISIBLE);
            } else {
                //Bind button(s) touch events
                findViewById(R.id.prelaunchPageBtnNext).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The swipe page's flag is written as soon as the user leaves that page. A
                        // later start therefore shows only the tap page if the finish button was
                        // never pressed.
                        setFlagFile("lsn_swptexit.f", true);
                        //First move the "swipe to end" intro page out
                        swipeToClosePage.startAnimation(prelaunchHideAnim);
                        //Then bring the "tap to switch" intro page in
                        tapToSwitchPage.startAnimation(prelaunchShowAnim);
                    }
                });
                findViewById(R.id.prelaunchPageBtnFinish).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Writing the tap flag means that, once both flags exist, the next start
                        // skips the intro entirely.
                        setFlagFile("lsn_tpfrntsk_tmr.f", true);
                        //Just call animation hide the intro page
                        prelaunchShown = false;
                        mainContent.startAnimation(contentHideAnim);
                    }
                });
                //Show intro pages #1 and #2
                prelaunchShown = true;
                // All pages are hidden first, then the first page not yet dismissed is shown: the
                // swipe page while its flag is missing, otherwise the tap page.
                swipeToClosePage.setVisibility(View.INVISIBLE);
                tapToSwitchPage.setVisibility(View.INVISIBLE);
                swipeToStartPage.setVisibility(View.INVISIBLE);
                (!showSwipeTutorial ? swipeToClosePage : tapToSwitchPage).setVisibility(View.VISIBLE);
                prelaunchPanel.setVisibility(View.VISIBLE);
                taskContentPanel.setVisibility(View.GONE);
                //Animate tap icon if found
                View animatedIcon = findViewById(R.id.prelaunchPanelTapIcon);
                if (animatedIcon != null) {
                    Animation anim = AnimationUtils.loadAnimation(app.getBaseContext(), R.anim.tap_icon_pulse_anim);
                    anim.setDuration(500);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    animatedIcon.startAnimation(anim);
                }
                //Animate swipe icon if found
                animatedIcon = findViewById(R.id.prelaunchPanelSwipeIcon);
                if (animatedIcon != null) {
                    Animation anim = AnimationUtils.loadAnimation(app.getBaseContext(), R.anim.swipe_icon_pulse_anim);
                    anim.setDuration(500);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    animatedIcon.startAnimation(anim);
                }
            }
        }
    }

    //Lesson generic helper routines

    @MainThread
    public final void showChord(String type, String root, String version, boolean sharpRootsAsFlats, int selectedHand) {
        //Prepare formula indexes and chord notes arrays
        formulaIndices.clear();
        // chordNotes and formulaIndices are rebuilt from scratch for every chord, including the
        // one restored by startLesson.
        chordNotes.clear();

        //Mark initial hand position for task
        handLeftView.setAlpha(0.1f);
        handRightView.setAlpha(0.1f);
        // The codes are -1 for left, 0 for both and 1 for right. Any other code, such as
        // Integer.MIN_VALUE for custom chords, matches no case and leaves both hands dim.
        if (handSelection) switch (selectedHand) {
            case -1: handLeftView.setAlpha(1.0f); break;
            case 0: handLeftView.setAlpha(1.0f); handRightView.setAlpha(1.0f); break;
            case 1: handRightView.setAlpha(1.0f); break;
        }

        //Set task title. Custom:
        String shortName = "";
        // Custom chords use their own titles. Built-in types take the text from getChordAbbr with
        // the marker string removed, or the registry label when getChordAbbr returns null.
        if (customChords.containsKey(type)) {
            shortName = customChords.get(type).getShortTitle().trim();
        } else {
            shortName = getChordAbbr(type);
            if (shortName != null) shortName = shortName.replace("[[________empty_______]]", "");
                else shortName = CustomSettingsRegistry.getChordTypeShortLabel(this, type);
        }

        chordTypeText.setText(shortName);
        String fullName = "";
        if (customChords.containsKey(type)) {
            fullName = customChords.get(type).getFullTitle().trim().toUpperCase();
        } else {
            fullName = getChordTitle(type);
            if (fullName != null) fullName = fullName.replace("[[________empty_______]]", "");
                else fullName = CustomSettingsRegistry.getChordTypeLabel(this, type);
        }
        chordTitleText.setText(fullName);

        //Hide title if empty
        if (android.text.TextUtils.isEmpty(shortName.trim())) chordTypeText.setVisibility(View.GONE);
            else chordTypeText.setVisibility(View.VISIBLE);

        //Set root label and sharp/flat modifier
        if (isSharpRoot(root)) {
            if (sharpRootsAsFlats) { //show a sharp root as the next root with a flat sign
                java.util.ArrayList<String> roots = new java.util.ArrayList<>();
                roots.add("rootC");
                roots.add("rootCSharp");
                roots.add("rootD");
                roots.add("rootDSharp");
                roots.add("rootE");
                roots.add("rootF");
                roots.add("rootFSharp");
                roots.add("rootG");
                roots.add("rootGSharp");
                roots.add("rootA");
                roots.add("rootASharp");
                roots.add("rootB");
                // No sharp root is last in this list, so index + 1 stays in range. For example,
                // rootCSharp takes the rootD label and is shown with "b".
                rootKeyText.setText(CustomSettingsRegistry.getRootNoteLabel(this, roots.get(roots.indexOf(root) + 1)));
                rootModifierText.setText("b");
            }
            else {
                rootKeyText.setText(CustomSettingsRegistry.getRootNoteLabel(this, root));
                rootModifierText.setText("#");
            }
            rootModifierText.setVisibility(View.VISIBLE);
        } else {
            rootKeyText.setText(CustomSettingsRegistry.getRootNoteLabel(this, root));
            rootModifierText.setVisibility(View.GONE);
        }

        //Show the version (inversion) label when set
        inversionText.setVisibility(View.GONE);
        // A null or blank version shows no label. An unknown non-blank key throws
        // IllegalArgumentException.
        if (!(version == null)) if (!android.text.TextUtils.isEmpty(version.trim())) {
               switch (version) {
                   case "orig":
                        inversionText.setText(getString(R.string.page_lesson_chords_orig).toLowerCase());
                        break;
                   case "rootless":
                        inversionText.setText(getString(R.string.page_lesson_chords_rootless).toLowerCase());
                        break;
                   case "chordInversion_1":
                        inversionText.setText(getString(R.string.page_lesson_chords_inversion_1).toLowerCase());
                        break;
                   case "chordInversion_2":
                        inversionText.setText(getString(R.string.page_lesson_chords_inversion_2).toLowerCase());
                        break;
                   case "chordInversion_3":
                        inversionText.setText(getString(R.string.page_lesson_chords_inversion_3).toLowerCase());
                        break;
                   default:
                        throw new IllegalArgumentException();
               }
               inversionText.setVisibility(View.VISIBLE);
           }

        if (showFormula) {
            //Steps are in whole tones; accumulate them to name the interval of every chord note
            java.util.ArrayList<FormulaNote> formula = new java.util.ArrayList<>();
            //First is 1, root note, the basement
            float semitones = 0;
            formula.add(new FormulaNote("1", 0, semitones));
            //Fill with remaining notes calculating intervals (modifier: 0 - natural, 1 - sharp, 2 - flat)
            Float[] formulaSteps = currentChord == null ? typeSteps.get(chordType) : currentChord.getFormulaNotes();
            // Each step adds to the running total, and the total selects the label and sign. For
            // typeBlockDom7 {2, 1.5, 1.5}, the totals 2.0, 3.5 and 5.0 give "3", "5" and "7" with
            // modifier 2. Totals of 6 or more fall in the next octave: 7.0 gives "2". A total that
            // matches no case keeps "X".
            for (Float formulaStep : formulaSteps) {
                semitones += formulaStep;
                String noteText = "X";
                int noteModifier = 0;
                // Halves are exact in float, so these equality tests hold exactly for totals built
                // from step values like these.
                if ((double) semitones == 0.5) { noteText = "2"; noteModifier = 2; }
                if (semitones == 1.0f) noteText = "2";
                if ((double) semitones == 1.5) { noteText = "3"; noteModifier = 2; }
                if (semitones == 2.0f) noteText = "3";
                if ((double) semitones == 2.5) noteText = "4";
                if (semitones == 3.0f) { noteText = "5"; noteModifier = 2; }
                if ((double) semitones == 3.5) noteText = "5";
                if (semitones == 4.0f) { noteText = "6"; noteModifier = 2; }
                if ((double) semitones == 4.5) noteText = "6";
                if (semitones == 5.0f) { noteText = "7"; noteModifier = 2; }
                if ((double) semitones == 5.5) noteText = "7";
                if (semitones == 6.0f) noteText = "1";
                if ((double) semitones == 6.5) { noteText = "2"; noteModifier = 2; }
                if (semitones == 7.0f) noteText = "2";
                if ((double) semitones == 7.5) { noteText = "2"; noteModifier = 1; }
                if (semitones == 8.0f) noteText = "3";
                if ((double) semitones == 8.5) noteText = "4";
                if (semitones == 9.0f) { noteText = "4"; noteModifier = 1; }
                if ((double) semitones == 9.5) noteText = "5";
                if (semitones == 10.0f) { noteText = "6"; noteModifier = 2; }
                if ((double) semitones == 10.5) noteText = "6";
                if (semitones == 11.0f) { noteText = "6"; noteModifier = 1; }
                if ((double) semitones == 11.5) noteText = "7";
                formula.add(new FormulaNote(noteText, noteModifier, semitones));
            }
            //Update UI
            int widgetItemsCount = formula.size();
            boolean splitLinePositioned = false;
            formulaWidget.buildItems(widgetItemsCount);
            // Widget positions are 1-based, so item i shows formula entry i - 1.
            for (int i = 1; i <= formula.size(); i++) {
                FormulaNote note = formula.get(i - 1);
                formulaWidget.setNoteText(i, note.label);
                formulaWidget.setNoteModifier(i, note.modifier);
                formulaWidget.setNoteStyle(i, 2);
                formulaWidget.setNoteTextVisibility(i, View.VISIBLE);
                //Splitter goes before the first note of the next octave
                if (note.semitones >= 6.0f) if (!splitLinePositioned) {
                    // The splitter goes on the first item at 6 tones or more. For typeExtMaj7_9,
                    // the totals 0, 2, 3.5, 5.5 and 7 place it at item 5.
                    formulaWidget.setSplitterPosition(i);
                    splitLinePositioned = true;
                }
                //Add for possible removal if rootless selected later
                formulaIndices.add(i);
            }
            //For rootless show the root as a plain filled item without text
            if ("rootless".equals(versionKey)) {
                formulaWidget.setNoteModifier(1, 0);
                formulaWidget.setNoteStyle(1, 1);
                formulaWidget.setNoteTextVisibility(1, View.INVISIBLE);
                // On a list of Integer, remove(0) removes by index through the int overload. Here
                // that drops item 1, the root, so the root is not lit on a correct answer.
                formulaIndices.remove(0);
            }
        }

        //Prepare keys view
        keysWidget.resetNoteHighlights();

        //Remember note numbers for chord notes
        chordNotes.clear();
        //Helper: convert steps into note numbers
        Float[] typeSteps = currentChord == null ? this.typeSteps.get(type) : currentChord.getFormulaNotes();
        // Steps in whole tones are doubled and rounded to semitones. For rootC typeTriadMaj: 1 + 7
        // = 8, then 8 + 4 = 12 and 12 + 3 = 15, giving [8, 12, 15]. A root missing from
        // rootNoteNumbers throws NullPointerException on unboxing.
        int currentNote = rootNoteNumbers.get(root) + 7;
        chordNotes.add(currentNote);
        for (Float noteOffset : typeSteps) {
            if (noteOffset != null) {
                currentNote = currentNote + Math.round(noteOffset *2);
                chordNotes.add(currentNote);
            }
        }
        //Update remembered note numbers according to selected inversion (if any has been selected)
        if (!android.text.TextUtils.isEmpty(version)) {
            //Exclude root note for rootless
            if (version.equals("rootless")) chordNotes.remove(0);
            //Inverse 1st inverted note up by an octave, remove if duplicate of first note
            if (version.equals("chordInversion_1")) {
                //Shift first note
                chordNotes.set(0, chordNotes.get(0)+12);
                //Remove the shifted note if it duplicates another one
                if (countNotesAt(chordNotes.get(0)) > 1) chordNotes.remove(0);
            }
            //Same for 2-nd, remove if one of first two are duplicated
            if (version.equals("chordInversion_2")) {
                //Shift first 2 notes
                chordNotes.set(0, chordNotes.get(0)+12);
                // For [8, 12, 15], the second inversion gives [20, 24, 15]. There are no
                // duplicates, and sorting later gives [15, 20, 24].
                chordNotes.set(1, chordNotes.get(1)+12);
                //Remove the shifted notes if they duplicate other ones
                // Highest index first, so a removal does not shift the notes still to check.
                if (countNotesAt(chordNotes.get(1)) > 1) chordNotes.remove(1);
                if (countNotesAt(chordNotes.get(0)) > 1) chordNotes.remove(0);
            }
            //Same for 3-rd, remove if one of first three are duplicated
            if (version.equals("chordInversion_3")) {
                //Shift first 3 notes
                chordNotes.set(0, chordNotes.get(0)+12);
                // isVersionAvailable offers this inversion only to chords of four notes or more,
                // so index 2 exists when a version is drawn at random.
                chordNotes.set(1, chordNotes.get(1)+12);
                chordNotes.set(2, chordNotes.get(2)+12);
                //Remove the shifted notes if they duplicate other ones
                if (countNotesAt(chordNotes.get(2)) > 1) chordNotes.remove(2);
                if (countNotesAt(chordNotes.get(1)) > 1) chordNotes.remove(1);
                if (countNotesAt(chordNotes.get(0)) > 1) chordNotes.remove(0);

            }
        }

        //Check notes numbers to fit into keys range
        int maxChordNote = 0;
        // Key indexes (number minus 1) are compared with the widget's last index. If the top note
        // is past it, the whole chord drops one octave; a top note of 25, for example, needs a
        // last index of 24 or more.
        for (int chordNote : chordNotes) maxChordNote = Math.max(chordNote -1, maxChordNote);
        if (maxChordNote > keysWidget.getLastNoteIndex())
            for (int i = 0; i < chordNotes.size(); i++) chordNotes.set(i, chordNotes.get(i)-12);

        // The order matters because checkPlayedNotes compares the gaps between neighbours and
        // takes chordNotes.get(0) as the lowest note.
        java.util.Collections.sort(chordNotes);

        //When lesson setting "show notes" is enabled, highlight the chord notes
        if (showNotes) for (int noteNumber : chordNotes) keysWidget.setNoteState(noteNumber - 1, 1);

        //When MIDI panel is enabled, turn Wait on its notes
        if (midiEnabled) {
            // With MIDI on, the same keys are set again to state 5, replacing the state 1 set just
            // above. The check on the empty playedNotes only resets state: the sizes differ, so it
            // clears the list and evaluating.
            if (showNotes) for (int noteNumber : chordNotes) keysWidget.setNoteState(noteNumber - 1, 5);
            playedNotes.clear();
            answerPending = false;
            checkPlayedNotes();
        }
    }

    @MainThread
    public final void chooseRandomChord() {
        //Should be already initialized on start
        if (!initialized) throw new RuntimeException("Class or instance is not initialized");

        //Preparations
        currentChord = null;
        chordNotes.clear();

        //Prepare task - lists should be filled in on lesson start already
        int tasksCount =  (scaleRoots.size() * chordTypes.size());
        // With only one root/type pair, the history is cleared so that pair can repeat. Once every
        // pair is in the history, it is cut to its newest entry, so the next draw avoids only the
        // chord just asked. With 2 roots and 3 types, for example, the list drops to 1 entry after
        // 6 chords.
        if ((tasksCount-1) == 0) recentTasks.clear(); else
            //Check if max number of combinations is reached
            if (recentTasks.size() >= (scaleRoots.size() * chordTypes.size()))
                while (recentTasks.size() > 1) recentTasks.remove(0);

        //Reset current task params
        handSelector = NONE;
        rootTone = null;
        chordType = null;
        versionKey = null;
        recentTaskKey = null;
        sharpsAsFlats = false;

        // Up to 1000 random draws look for a pair not in the history. If all of them fail, the
        // last draw is used anyway and is not added to the history.
        int loopStopper = 0;
        final int loopStopLimit = 1000;
        while (loopStopper < loopStopLimit) {
            loopStopper++;
            //Choose random settings for the task
            rootTone = scaleRoots.get(randomPicker.randomInRange(0, scaleRoots.size()-1));
            chordType = chordTypes.get(randomPicker.randomInRange(0, chordTypes.size() - 1));
            recentTaskKey = rootTone + "_" + chordType;
            if (!recentTasks.contains(recentTaskKey)) {
                recentTasks.add(recentTaskKey);
                break;
            }
        }

        //Pick the custom chord if the type is a custom one
        if (customChords.containsKey(chordType)) {
            currentChord = customChords.get(chordType);
        }

        //Optional fixed task parameters (none set)
        String fixedRootTone = null;
        String fixedChordType = null;
        if (!android.text.TextUtils.isEmpty(fixedRootTone)) rootTone = fixedRootTone;
        if (!android.text.TextUtils.isEmpty(fixedChordType)) chordType = fixedChordType;

        //Calculate hand selection with same type of randomization
        if (handSelection) {

            //No hand is marked for custom chords
            handSelector = Integer.MIN_VALUE;

            // Built-in chords with four or more steps (the five-note Ext types) get both hands.
            // Other built-in chords get one hand: a draw of 500 or more from 0..1000 picks the
            // left.
            if (currentChord == null) {

                Float[] steps = typeSteps.get(chordType);
                randomPicker.randomInRange(0, 1000);
                if (steps.length >= 4) {
                    //Both hands for chords of five notes
                    handSelector = 0;
                } else {
                    boolean leftHand = (randomPicker.randomInRange(0, 1000) >= 500);
                    handSelector = leftHand ? -1 : 1;
                }

            }
        }

        //Determine sharp details if applicable
        if (isSharpRoot(rootTone)) sharpsAsFlats = lessonSettings.getBoolean("sharpsAsFlats");

        //Choose inversion/version when required, it's the last detail before displaying task
        if (inversions.size() > 0) {

            // The note count is the number of steps plus one. A triad has 3 notes, so
            // chordInversion_3 does not fit it and another version must be chosen.
            int invNotesCount = (currentChord == null ? typeSteps.get(chordType) : currentChord.getFormulaNotes()).length + 1;

            //Check the version size requirements to be satisfied with other user settings
            inversionText.setVisibility(View.GONE);
            versionKey = inversions.get(randomPicker.randomInRange(0, inversions.size()-1));
            // If the drawn version does not fit, the loop keeps the last other fitting entry in
            // list order. If none fits, for example when only chordInversion_3 is enabled and a
            // triad is drawn, it throws.
            if (!isVersionAvailable(versionKey, invNotesCount)) {
                boolean fixedVersion = false;
                for (int i = 0; i < inversions.size(); i++)
                    if (!inversions.get(i).equals(versionKey))
                        if (isVersionAvailable(inversions.get(i), invNotesCount)) {
                            versionKey = inversions.get(i);
                            fixedVersion = true;
                        }
                if (!fixedVersion) throw new RuntimeException("Unable to adjust the chord version");
            }
            //Display version name is done in showChord routine

        }

        //Show chord using the randomly defined parameters
        showChord(chordType, rootTone, versionKey, sharpsAsFlats, handSelector);
    }

    /**
     * orig and rootless fit any chord, while inversion n needs at least n + 1 notes. Unknown keys
     * throw.
     */
    public final boolean isVersionAvailable(String inversionKey, int invNotesCount) {
        //Decide if version is of proper size
        switch (inversionKey) {
            case "orig": return true;
            case "rootless": return true;
            case "chordInversion_1": if (invNotesCount >= 2) return true; else return false;
            case "chordInversion_2": if (invNotesCount >= 3) return true; else return false;
            case "chordInversion_3": if (invNotesCount >= 4) return true; else return false;
            default: throw new java.lang.RuntimeException("Unexpected inversion key");
        }
    }

    /**
     * True only for the five sharp roots. A null root throws NullPointerException, as any switch
     * on a String does.
     */
    public final boolean isSharpRoot(String root) {
        switch (root) {
            case "rootASharp":
            case "rootCSharp":
            case "rootDSharp":
            case "rootFSharp":
            case "rootGSharp":
                return true;
            default:
                return false;
        }
    }

    /**
     * The MIDI connection callbacks only restyle the panel, and only when MIDI is enabled.
     */
    @Override
    public final void onReady() {
        if (midiEnabled)
            keysWidget.setMidiPanelStyle(1);
    }

    /**
     * Notes are dropped before the lesson starts, during animations and while a check is running.
     * The rest of the work is posted to the UI thread, because it changes views and the lists that
     * showChord rebuilds.
     */
    @Override
    public final void onNoteOn(final int note) {
        if (!midiEnabled) return;
        if (!lessonStarted) return;
        if (animating) return;
        if (evaluating) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (answerPending) {
                    answerPending = false;
                    startContentHide(xActivityLessonActionChords.this);
                    return;
                }

                //Wait block - remember note, stop handling events during hit animation interval
                playedNotes.add(note+1);
                keysWidget.startMidiPlaybackHighlight(500);
                //Schedule checking played notes and output answer result
                restartScheduler();
                scheduler.schedule(new ChordsNoteCheckRunnable(xActivityLessonActionChords.this), 100, TimeUnit.MILLISECONDS);
            }
        });

    }

    @Override
    public final void onUnavailable() {
        if (midiEnabled) keysWidget.setMidiPanelStyle(2);
    }

    /**
     * shutdownNow cancels queued tasks and interrupts a running one, and a new executor takes its
     * place. If the field were null, nothing would be recreated.
     */
    public final void restartScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
            scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Integer entries are unboxed before ==, so the comparison is by value.
     */
    public final int countNotesAt(int num) {
        int res = 0;
        for (int i = 0; i < chordNotes.size(); i++) if (chordNotes.get(i) == num) res++;
        return res;
    }

    /**
     * An attempt is accepted when the sorted played notes match chordNotes in count and in every
     * gap between neighbours, and when the lowest played note lines up with the lowest chord note
     * across octaves. Any other attempt simply clears playedNotes, so the whole chord must be
     * played again.
     */
    public final void checkPlayedNotes() {
        evaluating = true;
        // Any check still queued is cancelled before this one evaluates the notes.
        restartScheduler();

        if (playedNotes.size() == chordNotes.size()) {

            java.util.Collections.sort(playedNotes);

            //Collect steps between notes
            java.util.ArrayList<Float> chNotesSteps = new java.util.ArrayList<>();
            // A one-note chord produces no gaps. The played list then produces none either, and
            // the gap test passes.
            if (chordNotes.size() > 1) {
                int prevNoteNumber = chordNotes.get(0);
                for (int i = 1; i < chordNotes.size(); i++) {
                    chNotesSteps.add((float)chordNotes.get(i) - (float) prevNoteNumber);
                    prevNoteNumber = chordNotes.get(i);
                }
            }
            //do for played
            java.util.ArrayList<Float> plNotesSteps = new java.util.ArrayList<>();
            int prevNoteNumber = playedNotes.get(0);
            for (int i = 1; i < playedNotes.size(); i++) {
                plNotesSteps.add((float)playedNotes.get(i) - (float) prevNoteNumber);
                prevNoteNumber = playedNotes.get(i);
            }

            boolean playedNotesValid = false;
            if (plNotesSteps.size() == chNotesSteps.size()) {
                playedNotesValid = true;
                for (int i = 0; i < plNotesSteps.size(); i++)
                    if (plNotesSteps.get(i).floatValue() != chNotesSteps.get(i).floatValue())
                        playedNotesValid = false;
            }

            if (playedNotesValid) {
                final int expectedNote = chordNotes.get(0);
                // The lowest played number is lowered by 12 until it is at most 1, then raised by
                // 7 and stepped up by 12 looking for the chord's lowest note. For a chord starting
                // at 12 and a played 65: 65 falls to -7, plus 7 gives 0, and 0 then 12 matches.
                int numberInRow = playedNotes.get(0);
                while (numberInRow > 1) numberInRow = numberInRow - 12;
                numberInRow = numberInRow + 7;
                //Check number is in the range
                boolean foundIt = false;
                while (numberInRow <= 289)
                    if (numberInRow == expectedNote) {
                        foundIt = true;
                        break;
                    } else numberInRow = numberInRow + 12;
                if (foundIt) {

                    //RIGHT!

                    //Stop timer and prepare for next task
                    if (useTimer) stopTimer();
                    // On success the timer stops, so the next startTimer does not throw. Both
                    // panels are reset, then the task fades out moving down 32 px while the MIDI
                    // panel fades in, sliding into place.
                    playedNotes.clear();
                    taskContainer.clearAnimation();
                    taskContainer.setAlpha(1.0f);
                    taskContainer.setTranslationY(0);
                    midiNotifyPanel.clearAnimation();
                    midiNotifyPanel.setAlpha(0.0f);
                    midiNotifyPanel.setTranslationY(-32);

                    taskContainer.animate()
                            .alpha(0f)
                            .translationY(32)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(null);
                    midiNotifyPanel.animate()
                            .alpha(1f)
                            .translationY(0)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(null);

                    //Change note colors
                    if (showNotes) for (int noteNumber : chordNotes) keysWidget.setNoteState(noteNumber - 1, 6);
                    //Update formula items
                    if (showFormula) for (int noteNumber : formulaIndices) formulaWidget.highlightNote(noteNumber);

                    //Next note press moves on to the next chord
                    answerPending = true;

                    // Clearing evaluating lets the next note through to onNoteOn, which then only
                    // starts the hide animation because answerPending is set.
                    evaluating = false;
                    return;

                }
            }
        }
        //Just wrong...
        playedNotes.clear();
        // Wrong or incomplete attempts end here. The notes are discarded without any feedback, and
        // evaluating is cleared so new notes count.
        evaluating = false;
    }

    /**
     * Without a full license no custom chords are used. Otherwise each selected chord preset is
     * keyed by its container ID, and a later preset with the same ID replaces an earlier one.
     */
    public final HashMap<String,QuizEntity> loadCustomChords() {
        //Custom chords are available in the full version only
        if (!app.getLicenseType().equals("full")) return new HashMap<>();
        HashMap<String,QuizEntity> chordPresets = new HashMap<>();
        //Extract list of "chord" type custom presets
        for(QuizEntity entity : CustomSettingsRegistry.chordPresets)
            if (entity != null)
                if (entity.getEntityType().equals("__type_chord__"))
                    if (entity.isSelected())
                        chordPresets.put(entity.getContainerId(), entity);
        return chordPresets;
    }

}
