/*
 * Runs a piano interval quiz: each task names a root note and an interval, optionally with hands,
 * degree formula and keys to press, and with a MIDI keyboard it checks the two notes played.
 * onStart builds the lookup tables and the enabled roots and intervals once, then restores a saved
 * task, shows a tutorial panel, or calls nextTask. nextTask draws a root and interval pair,
 * avoiding recent ones, and hands it to showInterval, which fills the views and expectedNotes. A
 * tap in untimed mode, or a key press after a correct MIDI answer, starts contentHideAnimation,
 * whose end calls nextTask and plays contentShowAnimation.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own gesture listener, as the listener of contentHideAnimation, and as the MIDI
 * callback target passed to MidiInput, whose onReady, onUnavailable and onNoteOn drive the
 * keyboard check; serialization and cloning are refused by the methods after onTouchEvent.
 */
public class xActivityLessonActionIntervals extends LessonActivity implements Animation.AnimationListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MidiInput.MidiConnectionListener {

    public static final int DEFAULT_STATE;
    
    private static ObjectStreamField[] serialPersistentFields;
    
    /**
     * Set once in onStart after the tables and views are ready; startTimer, stopTimer and nextTask
     * throw while it is false, and onPause and onStop skip the timer then.
     */
    public boolean initialized;
    /**
     * Once true, a later onStart only reconnects the MIDI ports and returns, so the lists, tables
     * and current task built on the first start are kept across stop and start.
     */
    public boolean lessonStarted;
    /**
     * Set by finishWithAd; while true, onScroll ignores swipes so a second swipe cannot start
     * another exit.
     */
    public boolean exitAdRequested;
    
    public GestureDetectorCompat gestureDetector;
    public LessonSettings lessonSettings;
    
    public boolean useTimer;
    /**
     * Seconds per task, taken in onStart from the chosen timer option label: 30, 20, 10 or 5, or
     * left 0 if no label matches, in which case startTimer and onResume throw.
     */
    public int timerSeconds;
    /**
     * Reset to 0 by startTimer and before the first timed task; onResume leaves it as it is.
     */
    public int timerTicks;
    /**
     * Non-null only while a countdown runs; startTimer throws if it is already set, so stopTimer
     * must run before each restart.
     */
    public Timer timer;    
    /**
     * Records that onPause stopped a running timer, so onResume schedules a new one; startTimer
     * clears it.
     */
    public boolean timerPausedOnPause;
    
    /**
     * Lesson options copied from lessonSettings in onStart; they pick which views are shown and
     * which steps showInterval and checkPlayedNotes perform.
     */
    public boolean handSelection;
    public boolean showFormula;
    public boolean showNotes;
    
    /**
     * Found by the same id as taskMainContent and only null-checked in onCreate.
     */
    public View mainTouchResponder;
    public View leftHandView;
    public View rightHandView;
    public TextView timerTextView;
    
    public View rootView;
    
    /**
     * Tutorial panel with three pages; onStart makes at most one page visible, and
     * prelaunchVisible tracks whether the panel covers the task.
     */
    public View prelaunchPanel;
    public View prelaunchTapPage;
    public View prelaunchSwipeClosePage;
    public View prelaunchSwipeStartPage;
    public Animation prelaunchHideAnimation;
    public Animation prelaunchShowAnimation;
    
    public View taskMainContent;
    public View taskContentPanel;
    public View taskContainer;
    public View midiNotifyPanel;
    public TextView intervalTypeView;
    public TextView rootKeyView;
    public TextView rootKeyModifierView;
    public TextView intervalTitleView;
    public View helperPanels;
    public View formulaContainer;
    public View keysHighlightContainer;
    public FormulaView formulaView;
    public KeysHighlightView keysHighlightView;    
    /**
     * The hide animation has this activity as listener, so its end loads the next task; the show
     * animation has an inline listener that clears animating and starts the timer.
     */
    public Animation contentHideAnimation;
    public Animation contentShowAnimation;
    /**
     * True from the start of the hide animation until the show animation ends; taps, swipes, MIDI
     * notes and onSaveInstanceState all check it.
     */
    public boolean animating;
    
    /**
     * Keys of the form root_interval already asked, such as rootC_type5th; nextTask avoids these
     * and trims the list once every pair has come up.
     */
    public final ArrayList<String> playedTasks;
    public RandomSource random;
    
    /**
     * Keys enabled in the lesson settings, rebuilt in onStart; onStart throws when either is
     * empty, which keeps tasksCount in nextTask above zero.
     */
    public ArrayList<String> availableRoots;
    public ArrayList<String> availableIntervals;
    /**
     * Maps each root key to 1 (rootC) through 12 (rootB) in semitone order.
     */
    public final HashMap<String, Integer> rootIndexes;
    /**
     * Degree tables: index k stands for degree k+1, holding null when the degree is absent, 0 for
     * natural, -1 for flat and 1 for sharp.
     */
    public final HashMap<String, Integer[]> intervalFormulas;
    /**
     * Interval size per type in whole tones; showInterval doubles it to get semitones, so 3.5
     * becomes 7.
     */
    public final HashMap<String, Float[]> intervalValues;
    
    /**
     * Selected custom intervals keyed by container id; filled only for a full license, otherwise
     * empty.
     */
    public HashMap<String, QuizEntity> customIntervals;
    
    /**
     * Non-null only when the current task uses a custom interval; showInterval then takes the size
     * and formula from it instead of the built-in tables.
     */
    public QuizEntity currentInterval;
    
    public boolean swipeTutorialSeen;
    public boolean frontTaskTimerTutorialSeen;
    public boolean prelaunchVisible;
    
    /**
     * The Bundle given to onCreate; onStart reads the last task from it once the lesson data is
     * loaded.
     */
    public Bundle savedState;
    /**
     * -1 for the left hand, 1 for the right, 0 for both; showInterval switches on these values and
     * onStart accepts only them from a saved state.
     */
    public int handSelector;
    public String rootTone;
    public String intervalType;
    /**
     * rootTone and intervalType joined by an underscore; saved with the task, restored by onStart
     * and added to playedTasks.
     */
    public String recentTaskKey;
    /**
     * Shows a sharp root as the flat of the next note; nextTask sets it from the sharpsAsFlats
     * setting, and only for sharp roots.
     */
    public boolean repSharpAsFlat;
    
    public boolean useMidiKeyboard;
    public MidiInput midiInput;
    /**
     * Notes received from the keyboard since the last reset, stored as noteId + 1 and sorted
     * before comparison.
     */
    public final ArrayList<Integer> playedNotes;
    /**
     * Expected root notes confirmed by a single correct key; when the pair then fails, each one
     * gets a 1000 ms cooldown on the keyboard view.
     */
    public final ArrayList<Integer> pendingMistakes;
    /**
     * Set after a correct pair; the next key press then only starts the hide animation instead of
     * being recorded.
     */
    public boolean awaitingCorrectNote;
    /**
     * Single-thread executor that delays the note check; stopScheduler replaces it instead of
     * cancelling single tasks.
     */
    public ScheduledExecutorService scheduler;
    /**
     * True while checkPlayedNotes runs; onNoteOn drops notes during that time.
     */
    public boolean checkingNotes;
    
    /**
     * The two notes of the current task, 1-based like playedNotes and sorted ascending; set by
     * showInterval.
     */
    public final ArrayList<Integer> expectedNotes;
    /**
     * Formula slots (1 to 8) lit for the current task; only filled when showFormula is on.
     */
    public final ArrayList<Integer> highlightedKeys;
    
    static {
        DEFAULT_STATE = 0;
    }
    
    /**
     * Gives every field its start value; the final lists are filled and cleared in place later,
     * and the scheduler exists from the start so stopScheduler always has one to replace.
     */
    public xActivityLessonActionIntervals() {
        this.initialized = false;
        this.lessonStarted = false;
        this.exitAdRequested = false;
        
        this.lessonSettings = null;
        
        this.useTimer = false;
        this.timerSeconds = 0;
        this.timerTicks = 0;
        this.timer = null;
        this.timerPausedOnPause = false;
        
        this.handSelection = false;
        this.showFormula = false;
        this.showNotes = false;
        
        this.mainTouchResponder = null;
        this.leftHandView = null;
        this.rightHandView = null;
        this.timerTextView = null;
        
        this.rootView = null;
        
        this.prelaunchPanel = null;
        this.prelaunchTapPage = null;
        this.prelaunchSwipeClosePage = null;
        this.prelaunchSwipeStartPage = null;
        this.prelaunchHideAnimation = null;
        this.prelaunchShowAnimation = null;
        
        this.taskMainContent = null;
        this.taskContentPanel = null;
        this.taskContainer = null;
        this.midiNotifyPanel = null;
        this.intervalTypeView = null;
        this.rootKeyView = null;
        this.rootKeyModifierView = null;
        this.intervalTitleView = null;
        this.helperPanels = null;
        this.formulaContainer = null;
        this.keysHighlightContainer = null;
        this.formulaView = null;
        this.keysHighlightView = null;        
        this.contentHideAnimation = null;
        this.contentShowAnimation = null;
        this.animating = false;
        
        this.playedTasks = new ArrayList<>();
        this.random = new RandomSource();
        
        this.availableRoots = new ArrayList<>();
        this.availableIntervals = new ArrayList<>();
        this.rootIndexes = new HashMap<>();
        this.intervalFormulas = new HashMap<>();
        this.intervalValues = new HashMap<>();
        
        this.customIntervals = new HashMap<>();
        
        this.currentInterval = null;
        
        this.swipeTutorialSeen = false;
        this.frontTaskTimerTutorialSeen = false;
        this.prelaunchVisible = false;
        
        this.savedState = null;
        this.handSelector = 0;
        this.rootTone = null;
        this.intervalType = null;
        this.recentTaskKey = null;
        this.repSharpAsFlat = false;
        
        this.useMidiKeyboard = false;
        this.midiInput = null;
        this.playedNotes = new ArrayList<>();
        this.pendingMistakes = new ArrayList<>();
        this.awaitingCorrectNote = false;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.checkingNotes = false;
        
        this.expectedNotes = new ArrayList<>();
        this.highlightedKeys = new ArrayList<>();
    }
    
    /**
     * Starts the hide animation on the given activity; the animating flag is then set by
     * onAnimationStart, and the animation end moves to the next task.
     */
    public static void animateContentHide(xActivityLessonActionIntervals activity) {
        
        activity.taskMainContent.startAnimation(activity.contentHideAnimation);
    }
    
    /**
     * Sets up views, gestures and animations only; the lesson itself is built in onStart, which
     * needs lessonKey and the settings.
     */
    @Override
    public final void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        
        setContentView(R.layout.activity_lesson_action_intervals);
        
        final Activity activity = this;
        
        this.gestureDetector = new GestureDetectorCompat(activity, this);
        this.gestureDetector.setOnDoubleTapListener(this);
        
        this.savedState = savedState;
        
        this.rootView = findViewById(R.id.rootView);
        // Both views are required; a layout without them fails here instead of later in a
        // listener.
        if (this.rootView == null) {
            throw new RuntimeException("Root view element ref is null");
        }
        
        this.mainTouchResponder = findViewById(R.id.taskMainContent);
        if (this.mainTouchResponder == null) {
            throw new RuntimeException("Main touch responder element ref is null");
        }

        // Tutorial flags read from flag files with false as default; onStart uses them to decide
        // whether the prelaunch panel appears and which page it shows.
        this.swipeTutorialSeen = hasFlagFile("lsn_swptexit.f", false);
        this.frontTaskTimerTutorialSeen = hasFlagFile("lsn_tpfrntsk_tmr.f", false);
    
        this.prelaunchPanel = findViewById(R.id.prelaunchPanel);
        this.prelaunchTapPage = findViewById(R.id.prelaunchPanelPage_tapToSwitch);
        this.prelaunchSwipeClosePage = findViewById(R.id.prelaunchPanelPage_swipeToClose);
        this.prelaunchSwipeStartPage = findViewById(R.id.prelaunchPanelPage_swipeToCloseAndStartLesson);
        
        this.prelaunchHideAnimation = AnimationUtils.loadAnimation(activity, R.anim.prelaunch_panel_page_hide);
        this.prelaunchShowAnimation = AnimationUtils.loadAnimation(activity, R.anim.prelaunch_panel_page_show);
        this.prelaunchHideAnimation.setAnimationListener(new HideOnAnimationEndListener(this.prelaunchSwipeClosePage));
        
        this.leftHandView = findViewById(R.id.imageView_handSelectionLeft);
        this.rightHandView = findViewById(R.id.imageView_handSelectionRight);
        this.timerTextView = (TextView) findViewById(R.id.textViewTaskTimer);
        this.taskMainContent = findViewById(R.id.taskMainContent);
        this.taskContentPanel = findViewById(R.id.taskContentPanel);
        this.taskContainer = findViewById(R.id.linearLayout_taskContainer);
        this.midiNotifyPanel = findViewById(R.id.linearLayout_midiNotifyPanel);
        this.intervalTypeView = (TextView) findViewById(R.id.textView_intervalType);
        this.rootKeyView = (TextView) findViewById(R.id.textView_rootKey);
        this.rootKeyModifierView = (TextView) findViewById(R.id.textView_rootKeyModifier);
        this.intervalTitleView = (TextView) findViewById(R.id.textView_intervalTitle);
        this.helperPanels = findViewById(R.id.linearLayout_helperPanels);
        this.formulaContainer = findViewById(R.id.formulaContainer);
        this.keysHighlightContainer = findViewById(R.id.keysHighlightContainer);
        
        // The activity is the listener of the hide animation, so onAnimationStart sets animating
        // and onAnimationEnd loads the next task.
        this.contentHideAnimation = AnimationUtils.loadAnimation(activity, R.anim.lesson_content_hide);
        this.contentHideAnimation.setAnimationListener(this);
        this.contentShowAnimation = AnimationUtils.loadAnimation(activity, R.anim.lesson_content_show);
        this.contentShowAnimation.setAnimationListener(new Animation.AnimationListener() {            
            // Content hidden before the show animation is revealed by it.
            @Override
            public void onAnimationStart(Animation a) {
                taskMainContent.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation a) { }
            
            @Override
            public void onAnimationEnd(Animation a) {
                animating = false;            
                if (useTimer) {
                    startTimer();
                }
            }
        });
        
        // Without a full license, an interstitial is loaded from the second launch on, and only
        // when isAdRequestDue allows; finishWithAd shows it on exit.
        if (!app.getLicenseType().equals("full")) {
            if (getLaunchCount() >= 2) {
                if (this.isAdRequestDue()) {
                    recordAdRequestTime();                    
                    app.loadInterstitialAd();
                }
            }
        }
        
    }
    
    /**
     * Runs the whole lesson setup on the first start and returns early on later ones, so the
     * settings are read once per instance.
     */
    @Override
    public final void onStart() {
        
        super.onStart();
        
        // The MIDI ports that onStop closed are connected again.
        if (this.lessonStarted) {
            if (this.useMidiKeyboard) this.midiInput.connect();
            return;
        }
        
        // A missing lesson key or settings object stops the activity with an exception instead of
        // running with empty lists.
        if (TextUtils.isEmpty(this.lessonKey)) {
            throw new RuntimeException("Current lesson ID is empty");
        }
        
        this.lessonSettings = getLessonData();
        if (this.lessonSettings == null) {
            throw new RuntimeException("Failed to load lesson settings (even default is not provided"); //settings are always at least default
        }

        HashMap<String, QuizEntity> customIntervals;
        // Custom intervals are collected only for a full license; each must be non-null, of the
        // interval entity type and selected, and is keyed by its container id, so a later preset
        // with the same id replaces an earlier one.
        if (!app.getLicenseType().equals("full")) {
            customIntervals = new HashMap<>();
        }
        else {
            customIntervals = new HashMap<>();
            
            QuizEntity interval;
            
            Iterator<QuizEntity> it = CustomSettingsRegistry.intervalPresets.iterator();
            while (it.hasNext()) {
                interval = it.next();
                
                if (interval == null) {
                    continue;
                }
                
                if (!interval.getEntityType().equals("__type_interval__")) {
                    continue;
                }
                
                if (!interval.isSelected()) {
                    continue;
                }
                
                customIntervals.put(interval.getContainerId(), interval);
            }
        }
        
        this.customIntervals = customIntervals;
        
        // These flags are read once here; showInterval and checkPlayedNotes use the copies.
        this.useMidiKeyboard = this.lessonSettings.getBoolean("useMidiKeyboard");
        
        this.handSelection = this.lessonSettings.getBoolean("handSelection");
        this.useTimer = this.lessonSettings.getBoolean("useTimer");
        this.showFormula = this.lessonSettings.getBoolean("showFormula");
        this.showNotes = this.lessonSettings.getBoolean("showNotes");
        
        // The helper views are built after useMidiKeyboard is known, since the keys view is given
        // that flag.
        this.formulaView = new FormulaView(this, R.id.formulaContainer);
        
        this.keysHighlightView = new KeysHighlightView(this, R.id.keysHighlightContainer, R.id.pianoWidgetMIDIPanel, this.useMidiKeyboard);
        
        this.timerSeconds = 0;
        // The chosen option is matched by its displayed label, so an entry equal to the 10-second
        // string gives 10; a label matching none of the four leaves 0, which makes startTimer
        // throw.
        if (this.useTimer) {
            int timerValueIndex = this.lessonSettings.getInt("timerValIndex");
            String value = CustomSettingsRegistry.getTimerOptions(this.app.getApplicationContext()).get(timerValueIndex);

            if (value.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_30sec))) {
                this.timerSeconds = 30;
            }
            
            if (value.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_20sec))) {
                this.timerSeconds = 20;
            }
            
            if (value.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_10sec))) {
                this.timerSeconds = 10;
            }

            if (value.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_5sec))) {
                this.timerSeconds = 5;
            }
        }

        // Each array lists degrees from 1 upward. For example type3rdMin marks degree 1 and a flat
        // 3rd; compound types run to 9, 11 or 13 entries and are folded onto the first 8 slots by
        // showInterval.
        this.intervalFormulas.put("type2ndMin", new Integer[] {0, -1, null, null, null, null, null, null});
        this.intervalFormulas.put("type2ndMaj", new Integer[] {0, 0, null, null, null, null, null, null});
        this.intervalFormulas.put("type3rdMin", new Integer[] {0, null, -1, null, null, null, null, null});
        this.intervalFormulas.put("type3rdMaj", new Integer[] {0, null, 0, null, null, null, null, null});
        this.intervalFormulas.put("type4th", new Integer[] {0, null, null, 0, null, null, null, null});
        this.intervalFormulas.put("type4thAug", new Integer[] {0, null, null, 1, null, null, null, null});
        this.intervalFormulas.put("type5thDim", new Integer[] {0, null, null, null, -1, null, null, null});
        this.intervalFormulas.put("type5th", new Integer[] {0, null, null, null, 0, null, null, null});
        this.intervalFormulas.put("type6thMin", new Integer[] {0, null, null, null, null, -1, null, null});
        this.intervalFormulas.put("type6thMaj", new Integer[] {0, null, null, null, null, 0, null, null});
        this.intervalFormulas.put("type7thMin", new Integer[] {0, null, null, null, null, null, -1, null});
        this.intervalFormulas.put("type7thMaj", new Integer[] {0, null, null, null, null, null, 0, null});
        this.intervalFormulas.put("typeOctave", new Integer[] {0, null, null, null, null, null, null, 0});
        // The three 9th variants are reached only through a custom interval's first note in
        // showInterval; intervalValues has no entry for the flat and sharp 9th.
        this.intervalFormulas.put("type9thFlat", new Integer[] {0, null, null, null, null, null, null, null, -1});
        this.intervalFormulas.put("type9th", new Integer[] {0, null, null, null, null, null, null, null, 0});
        this.intervalFormulas.put("type9thSharp", new Integer[] {0, null, null, null, null, null, null, null, 1});
        this.intervalFormulas.put("type11th", new Integer[] {0, null, null, null, null, null, null, null, null, null, 0});
        this.intervalFormulas.put("type13th", new Integer[] {0, null, null, null, null, null, null, null, null, null, null, null, 0});
        
        // Sizes in whole tones above the root; showInterval doubles and rounds them, so type2ndMin
        // gives 1 semitone and type13th gives 21. The augmented 4th and diminished 5th share 3f,
        // the same six semitones.
        this.intervalValues.put("type2ndMin", new Float[] {0.5f});
        this.intervalValues.put("type2ndMaj", new Float[] {1f});
        this.intervalValues.put("type3rdMin", new Float[] {1.5f});
        this.intervalValues.put("type3rdMaj", new Float[] {2f});
        this.intervalValues.put("type4th", new Float[] {2.5f});
        this.intervalValues.put("type4thAug", new Float[] {3f});
        this.intervalValues.put("type5thDim", new Float[] {3f});
        this.intervalValues.put("type5th", new Float[] {3.5f});
        this.intervalValues.put("type6thMin", new Float[] {4f});
        this.intervalValues.put("type6thMaj", new Float[] {4.5f});
        this.intervalValues.put("type7thMin", new Float[] {5f});
        this.intervalValues.put("type7thMaj", new Float[] {5.5f});
        this.intervalValues.put("typeOctave", new Float[] {6f});
        this.intervalValues.put("type9th", new Float[] {7f});
        this.intervalValues.put("type11th", new Float[] {8.5f});
        this.intervalValues.put("type13th", new Float[] {10.5f});

        // showInterval adds 7 to these indexes to get key numbers, and nextTask draws from the
        // same keys.
        this.rootIndexes.put("rootC", 1);
        this.rootIndexes.put("rootCSharp", 2);
        this.rootIndexes.put("rootD", 3);
        this.rootIndexes.put("rootDSharp", 4);
        this.rootIndexes.put("rootE", 5);
        this.rootIndexes.put("rootF", 6);
        this.rootIndexes.put("rootFSharp", 7);
        this.rootIndexes.put("rootG", 8);
        this.rootIndexes.put("rootGSharp", 9);
        this.rootIndexes.put("rootA", 10);
        this.rootIndexes.put("rootASharp", 11);
        this.rootIndexes.put("rootB", 12);
        
        // Puts the task card in place and hides the MIDI success panel 32 px above; the same reset
        // runs in onAnimationEnd and before the success animation in checkPlayedNotes.
        this.taskContainer.clearAnimation();
        this.taskContainer.setAlpha(1);
        this.taskContainer.setTranslationY(0);
        
        this.midiNotifyPanel.clearAnimation();
        this.midiNotifyPanel.setAlpha(0);
        this.midiNotifyPanel.setTranslationY(-32);
        
        // 0.1 alpha is the dimmed state; showInterval raises the selected hand to 1.
        this.leftHandView.setAlpha(0.1f);
        this.rightHandView.setAlpha(0.1f);
        
        // The timer label shows only for timed lessons; the helper area shows if either helper is
        // on, and the key view also for MIDI, since played notes are lit there.
        this.timerTextView.setText("00:00");
        this.timerTextView.setVisibility(this.lessonSettings.getBoolean("useTimer") ? View.VISIBLE : View.GONE);
        
        this.helperPanels.setVisibility((this.showFormula || this.showNotes) ? View.VISIBLE : View.GONE);
        this.formulaContainer.setVisibility(this.showFormula ? View.VISIBLE : View.GONE);
        this.keysHighlightContainer.setVisibility((this.showNotes || this.useMidiKeyboard) ? View.VISIBLE : View.GONE);
        
        View button = findViewById(R.id.buttonExit);
        button.setOnClickListener(new IntervalsExitButtonListener(this));
        
        // MIDI connects here on the first start and again in each later onStart after onStop
        // closed the ports.
        if (this.useMidiKeyboard) {
            this.midiInput = new MidiInput(this, this);
            this.midiInput.connect();
        }
    
        //load state started from HERE
        this.initialized = true;
        // Both flags are set before nextTask, startTimer and stopTimer run, since those throw
        // without initialized.
        this.lessonStarted = true;
        
        // Cleared so that a restored task key is the only entry.
        this.playedTasks.clear();    
        
        this.leftHandView.setAlpha(0.1f);
        this.rightHandView.setAlpha(0.1f);
        
        // Roots are added in chromatic order for each enabled setting; an empty result aborts the
        // lesson.
        ArrayList<String> availableRoots = new ArrayList<>();
        
        if (this.lessonSettings.getBoolean("rootC")) {
            availableRoots.add("rootC");
        }
        
        if (this.lessonSettings.getBoolean("rootCSharp")) {
            availableRoots.add("rootCSharp");
        }
        
        if (this.lessonSettings.getBoolean("rootD")) {
            availableRoots.add("rootD");
        }
        
        if (this.lessonSettings.getBoolean("rootDSharp")) {
            availableRoots.add("rootDSharp");
        }
        
        if (this.lessonSettings.getBoolean("rootE")) {
            availableRoots.add("rootE");
        }
        
        if (this.lessonSettings.getBoolean("rootF")) {
            availableRoots.add("rootF");
        }
        
        if (this.lessonSettings.getBoolean("rootFSharp")) {
            availableRoots.add("rootFSharp");
        }
        
        if (this.lessonSettings.getBoolean("rootG")) {
            availableRoots.add("rootG");
        }
        
        if (this.lessonSettings.getBoolean("rootGSharp")) {
            availableRoots.add("rootGSharp");
        }
        
        if (this.lessonSettings.getBoolean("rootA")) {
            availableRoots.add("rootA");
        }
        
        if (this.lessonSettings.getBoolean("rootASharp")) {
            availableRoots.add("rootASharp");
        }
        
        if (this.lessonSettings.getBoolean("rootB")) {
            availableRoots.add("rootB");
        }
        
        if (availableRoots.size() == 0) {
            throw new RuntimeException("Unable to prepare available scale roots collection");
        }
                
        this.availableRoots = availableRoots;
        
        ArrayList<String> availableIntervals = new ArrayList<>();

        if (this.lessonSettings.getBoolean("type2ndMin")) {
            availableIntervals.add("type2ndMin");
        }
        
        if (this.lessonSettings.getBoolean("type2ndMaj")) {
            availableIntervals.add("type2ndMaj");
        }
        
        if (this.lessonSettings.getBoolean("type3rdMin")) {
            availableIntervals.add("type3rdMin");
        }
        
        if (this.lessonSettings.getBoolean("type3rdMaj")) {
            availableIntervals.add("type3rdMaj");
        }
        
        if (this.lessonSettings.getBoolean("type4th")) {
            availableIntervals.add("type4th");
        }
        
        // One setting enables both the augmented 4th and the diminished 5th, so these two keys of
        // equal size are drawn as separate tasks.
        if (this.lessonSettings.getBoolean("type4thAug")) {
            availableIntervals.add("type4thAug");
            availableIntervals.add("type5thDim");
        }
        
        if (this.lessonSettings.getBoolean("type5th")) {
            availableIntervals.add("type5th");
        }
        
        if (this.lessonSettings.getBoolean("type6thMin")) {
            availableIntervals.add("type6thMin");
        }
        
        if (this.lessonSettings.getBoolean("type6thMaj")) {
            availableIntervals.add("type6thMaj");
        }
        
        if (this.lessonSettings.getBoolean("type7thMin")) {
            availableIntervals.add("type7thMin");
        }
        
        if (this.lessonSettings.getBoolean("type7thMaj")) {
            availableIntervals.add("type7thMaj");
        }
        
        if (this.lessonSettings.getBoolean("typeOctave")) {
            availableIntervals.add("typeOctave");
        }
        
        if (this.lessonSettings.getBoolean("type9th")) {
            availableIntervals.add("type9th");
        }

        if (this.lessonSettings.getBoolean("type11th")) {
            availableIntervals.add("type11th");
        }
        
        if (this.lessonSettings.getBoolean("type13th")) {
            availableIntervals.add("type13th");
        }
        
        // Custom intervals follow the built-in ones, using their container ids as interval keys;
        // nextTask tells them apart through customIntervals.
        for (Map.Entry<String, QuizEntity> interval : customIntervals.entrySet()) {
            availableIntervals.add(interval.getKey());
        }
        
        if (availableIntervals.size() == 0) {
            throw new RuntimeException("Unable to prepare available intervals collection");
        }

        this.availableIntervals = availableIntervals;
            
        // Clears any key states left from an earlier run before a task is shown.
        this.keysHighlightView.resetNoteHighlights();
        
        // A saved task is used only if the Bundle exists, hand_selector is -1, 0 or 1 (the -1000
        // default marks it absent) and the three strings are non-empty; otherwise the lesson
        // starts fresh below.
        if (!(this.savedState == null 
                || (this.savedState.getInt("hand_selector", -1000) != 0
                    && this.savedState.getInt("hand_selector", -1000) != -1
                    && this.savedState.getInt("hand_selector", -1000) != 1) 
                || TextUtils.isEmpty(this.savedState.getString("interval_type", "")) 
                || TextUtils.isEmpty(this.savedState.getString("root_tone", ""))
                || TextUtils.isEmpty(this.savedState.getString("recent_task_key", ""))
        )) {
            this.handSelector = this.savedState.getInt("hand_selector");
            this.intervalType = this.savedState.getString("interval_type");
            this.rootTone = this.savedState.getString("root_tone");
            this.recentTaskKey = this.savedState.getString("recent_task_key");
            
            this.repSharpAsFlat = this.savedState.getBoolean("rep_sharp_as_flat");
            
            // a saved type that is neither built in nor a loaded custom interval falls back to a fresh start
            if (!(!this.intervalValues.containsKey(this.intervalType) && (this.currentInterval = this.customIntervals.get(this.intervalType)) == null)) {
                // The condition above also sets currentInterval for a custom type, which
                // showInterval needs before it runs; the restored key counts as played so nextTask
                // avoids it next.
                this.playedTasks.add(this.recentTaskKey);
                
                this.prelaunchVisible = false;

                this.animating = false;
                // The restored task is shown without any animation or tutorial panel, and a timed
                // lesson starts its countdown at once with a fresh tick count.
                this.showInterval(this.intervalType, this.rootTone, this.repSharpAsFlat, this.handSelector);

                this.prelaunchSwipeStartPage.setVisibility(View.VISIBLE);
                this.prelaunchSwipeClosePage.setVisibility(View.INVISIBLE);
                this.prelaunchTapPage.setVisibility(View.INVISIBLE);
                
                this.taskContentPanel.setVisibility(View.VISIBLE);
                this.prelaunchPanel.setVisibility(View.GONE);
                
                if (this.useTimer) {
                    this.startTimer();
                }
                
                return;
            }
        }
        
        // Timed lessons only need the swipe tutorial; its finish button gets
        // IntervalsSwipeExitListener, and the panel covers the task until then.
        if (this.useTimer) {
            if (!this.swipeTutorialSeen) {
                View nextButton = findViewById(R.id.prelaunchPageBtnFinish_1);
                nextButton.setOnClickListener(new IntervalsSwipeExitListener(this));
                
                this.prelaunchVisible = true;
                
                this.prelaunchSwipeStartPage.setVisibility(View.VISIBLE);
                this.prelaunchSwipeClosePage.setVisibility(View.INVISIBLE);
                this.prelaunchTapPage.setVisibility(View.INVISIBLE);
                
                this.prelaunchPanel.setVisibility(View.VISIBLE);
                this.taskContentPanel.setVisibility(View.GONE);
                
                // The icon pulses endlessly at 500 ms per pass, reversing direction on each
                // repeat; a missing icon is skipped.
                View icon = findViewById(R.id.prelaunchPanelSwipeIcon_1);
                if (icon != null) {
                    Context context = this.app.getBaseContext();
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.swipe_icon_pulse_anim);
                    anim.setDuration(500);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    icon.startAnimation(anim);                    
                }
            }
            else {
                this.prelaunchVisible = false;
                
                this.taskContentPanel.setVisibility(View.VISIBLE);
                this.prelaunchPanel.setVisibility(View.GONE);

                // Content starts invisible and the show animation reveals it; that animation's end
                // starts the timer, so the countdown begins only once the first task is on screen.
                this.timerTicks = 0;
                
                this.taskMainContent.setVisibility(View.INVISIBLE);
                
                nextTask();
                
                this.prelaunchPanel.setVisibility(View.GONE);
                this.taskContentPanel.setVisibility(View.VISIBLE);                    
                this.taskMainContent.startAnimation(this.contentShowAnimation);
            }
        }
        else {
            // Untimed lessons need both tutorials; the swipe page comes first if that one is
            // unseen, else the tap page, and the next and finish buttons get their own listeners.
            if (!this.swipeTutorialSeen || !this.frontTaskTimerTutorialSeen) {
                View nextButton = findViewById(R.id.prelaunchPageBtnNext);
                nextButton.setOnClickListener(new IntervalsPrelaunchNextListener(this));
                
                View finishButton = findViewById(R.id.prelaunchPageBtnFinish);
                finishButton.setOnClickListener(new IntervalsTimerExitListener(this));
                
                this.prelaunchVisible = true;
                
                this.prelaunchSwipeClosePage.setVisibility(View.INVISIBLE);
                this.prelaunchTapPage.setVisibility(View.INVISIBLE);
                this.prelaunchSwipeStartPage.setVisibility(View.INVISIBLE);
                
                (!this.swipeTutorialSeen ? this.prelaunchSwipeClosePage : this.prelaunchTapPage).setVisibility(View.VISIBLE);
                
                this.prelaunchPanel.setVisibility(View.VISIBLE);
                this.taskContentPanel.setVisibility(View.GONE);
                
                // Both icons pulse the same way as in the timed branch.
                View icon1 = findViewById(R.id.prelaunchPanelTapIcon);
                if (icon1 != null) {
                    Context context = this.app.getBaseContext();
                    Animation icon1anim = AnimationUtils.loadAnimation(context, R.anim.tap_icon_pulse_anim);
                    icon1anim.setDuration(500);
                    icon1anim.setRepeatMode(Animation.REVERSE);
                    icon1anim.setRepeatCount(Animation.INFINITE);
                    icon1.startAnimation(icon1anim);
                }
                
                View icon2 = findViewById(R.id.prelaunchPanelSwipeIcon);
                if (icon2 != null) {
                    Context context = this.app.getBaseContext();
                    Animation icon2anim = AnimationUtils.loadAnimation(context, R.anim.swipe_icon_pulse_anim);
                    icon2anim.setDuration(500);
                    icon2anim.setRepeatMode(Animation.REVERSE);
                    icon2anim.setRepeatCount(Animation.INFINITE);
                    icon2.startAnimation(icon2anim);                    
                }
            }
            else {
                // Both tutorials seen: the first task appears directly, with no show animation and
                // no timer.
                this.prelaunchVisible = false;

                nextTask();
                
                this.prelaunchPanel.setVisibility(View.GONE);
                this.taskContentPanel.setVisibility(View.VISIBLE);
            }
        }
        
    }
    
    /**
     * Only restarts a countdown that onPause stopped; timerTicks keeps its value, unlike in
     * startTimer, which sets it to 0, and the label is not redrawn.
     */
    @Override
    public final void onResume() {
        super.onResume();
        
        if (this.timerPausedOnPause) {
            this.timerPausedOnPause = false;
            
            if (!this.initialized) {
                throw new RuntimeException("Class or instance is not initialized");
            }
            
            if (!this.lessonStarted) {
                throw new RuntimeException("Lesson is not started");
            }
            
            this.timer = new Timer();
            
            if (this.timerSeconds == 0) {
                throw new RuntimeException("Invalid timer interval");
            }
            
            // IntervalsTimerTask runs after one second and then every second on the Timer's own
            // thread.
            this.timer.schedule(new IntervalsTimerTask(this), 1000L, 1000L);
        }
    }
    
    /**
     * Only a running timer in a started lesson is stopped, and the flag lets onResume tell it
     * apart from a lesson without a running timer.
     */
    @Override
    public final void onPause() {
        
        if (this.initialized && this.lessonStarted) {
            if (this.useTimer && this.timer != null) {
                this.stopTimer();
                this.timerPausedOnPause = true;
            }            
        }
        
        super.onPause();    
    }
    
    /**
     * Stops the timer (nothing to do if onPause already did), cancels any pending note check and
     * closes the MIDI ports, which onStart reopens.
     */
    @Override
    public final void onStop() {
        
        if (this.initialized) {                
            this.stopTimer();  
        }        
        
        if (this.useMidiKeyboard) {
            this.stopScheduler();
            this.midiInput.closePorts();
        }
        
        super.onStop();
    
    }
    
    /**
     * Touches reach the gesture detector first; only unhandled events go to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        
        if (this.gestureDetector.onTouchEvent(evt)) {
            return true;
        }
         
        return super.onTouchEvent(evt);
    }
    
    /**
     * Serialization, deserialization and cloning all throw, so an instance cannot be written, read
     * back or copied.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
             
    /**
     * Returning true from onDown keeps GestureDetector tracking the gesture, which onScroll and
     * onSingleTapUp rely on.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        
        return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        
        if (this.exitAdRequested) {
            return true;
        }
        
        // distanceY is the movement since the previous scroll event, positive when the finger
        // moves up; a step of at least 30 px exits, unless the tutorial panel is up or a
        // transition is running.
        if (distanceY >= 30) {
            if (!this.prelaunchVisible && !this.animating) {
                this.finishWithAd();    
            }
        }
        
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    
    }

    /**
     * A tap advances only in untimed lessons; animating is set here before the animation starts so
     * a second tap in between is ignored.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    
        if (this.lessonStarted && !this.useTimer && !this.animating && !this.prelaunchVisible) {
            this.animating = true;
            this.taskMainContent.startAnimation(this.contentHideAnimation);
        }
        
        return true;
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent e) {
                
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        
        return true;
    }

    /**
     * Also fires when animateContentHide starts the animation, which does not set the flag itself.
     */
    @Override
    public final void onAnimationStart(Animation a) {
        
        this.animating = true;    
    }
    
    @Override
    public final void onAnimationRepeat(Animation a) { }
    
    /**
     * End of the hide animation: undoes the success layout from checkPlayedNotes, draws the next
     * task while the content is hidden, then plays the show animation whose listener clears
     * animating.
     */
    @Override
    public final void onAnimationEnd(Animation a) {
        
        this.taskContainer.clearAnimation();
        this.taskContainer.setAlpha(1);
        this.taskContainer.setTranslationY(0);
        
        this.midiNotifyPanel.clearAnimation();
        this.midiNotifyPanel.setAlpha(0);
        this.midiNotifyPanel.setTranslationY(-32);
        
        this.nextTask();

        this.prelaunchPanel.setVisibility(View.GONE);
        this.taskContentPanel.setVisibility(View.VISIBLE);
        
        this.taskMainContent.startAnimation(this.contentShowAnimation);
    }
    
    /**
     * State is saved only when no transition runs; during one the Bundle gets no task keys and
     * onStart then starts fresh.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        
        if (!this.animating) {
            state.putInt("hand_selector", this.handSelector);
            state.putString("interval_type", this.intervalType);
            state.putString("root_tone", this.rootTone);
            state.putBoolean("rep_sharp_as_flat", this.repSharpAsFlat);
            state.putString("recent_task_key", this.recentTaskKey);
        }
        
        super.onSaveInstanceState(state);
    }

    /**
     * Requires initialized and no running timer; it resets the ticks, shows the full time such as
     * 00:20, and schedules IntervalsTimerTask every 1000 ms after a 1000 ms delay.
     */
    public final void startTimer() {
        
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        
        if (this.timer != null) {
            throw new RuntimeException("Timer has been already started");
        }
        
        this.timerPausedOnPause = false;
        
        this.timerTicks = 0;
        this.showTimerValue(this.timerSeconds);
        this.timer = new Timer();
        
        if (this.timerSeconds == 0) {
            throw new RuntimeException("Invalid timer interval");
        }
        
        this.timer.schedule(new IntervalsTimerTask(this), 1000L, 1000L);
    }

    /**
     * Cancelling and purging drop any queued run; the null lets startTimer and onPause see that
     * nothing runs.
     */
    public final void stopTimer() {
        
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }        
    }
    
    /**
     * Draws a task and computes expectedNotes: labels from the custom interval or string
     * resources, the root with its sign, the degree formula, the lit keys, and with MIDI a fresh
     * check state. currentInterval must already match type when this is called.
     */
    public final void showInterval(String type, String rootKey, boolean altView, int hand) {
        
        // Both lists are rebuilt for every task.
        this.highlightedKeys.clear();
        this.expectedNotes.clear();
        
        this.leftHandView.setAlpha(0.1f);
        this.rightHandView.setAlpha(0.1f);
        
        // hand -1 lights the left image, 1 the right, 0 both; without hand selection both stay
        // dimmed.
        if (this.handSelection) {    
            switch (hand) {
                case -1:
                    this.leftHandView.setAlpha(1f);
                break;
                
                case 0:
                    this.leftHandView.setAlpha(1f);
                    this.rightHandView.setAlpha(1f);
                break;

                case 1:
                    this.rightHandView.setAlpha(1f);
                break;
            }
        }
        
        String idf;
        String abbr;
        
        idf = type;
        
        // Short label: a custom interval's own short title, else getIntervalAbbr with the
        // placeholder marker removed, else the registry's short label when no abbreviation exists.
        if (this.customIntervals.containsKey(idf)) {
            QuizEntity it = this.customIntervals.get(idf);
            
            abbr = it.getShortTitle().trim();
        }
        else {
            abbr = this.getIntervalAbbr(type);
            if (abbr != null) {
                abbr = abbr.replace("[[________empty_______]]", "");
            }
            else {
                abbr = CustomSettingsRegistry.getIntervalTypeShortLabel(this, type);
            }
        }
        
        this.intervalTypeView.setText(abbr);
        
        idf = type;
        
        // The full title follows the same order, and a custom title is shown upper-cased.
        if (this.customIntervals.containsKey(idf)) {
            QuizEntity it = this.customIntervals.get(idf);
            
            this.intervalTitleView.setText(it.getFullTitle().trim().toUpperCase());
        }
        else {
            idf = this.getIntervalTitle(type);
            if (idf != null) {
                idf = idf.replace("[[________empty_______]]", "");
            }
            else {
                idf = CustomSettingsRegistry.getIntervalTypeLabel(this, type);
            }
            
            this.intervalTitleView.setText(idf);
        }

        // An abbreviation that is blank after the marker is removed hides its view, so only the
        // title shows.
        if (TextUtils.isEmpty(abbr.trim())) {
            this.intervalTypeView.setVisibility(View.GONE);
        }
        else {
            this.intervalTypeView.setVisibility(View.VISIBLE);
        }
        
        // With altView a sharp root is shown as the flat of the next chromatic root: rootCSharp at
        // index 1 shows the rootD label with b. Only sharp roots reach here and the highest is at
        // index 10, so index + 1 stays in the list.
        if (isSharpRoot(rootKey)) {
            if (altView) {
                ArrayList<String> rootsChromatic = new ArrayList<>();
                
                rootsChromatic.add("rootC");
                rootsChromatic.add("rootCSharp");
                rootsChromatic.add("rootD");
                rootsChromatic.add("rootDSharp");
                rootsChromatic.add("rootE");
                rootsChromatic.add("rootF");
                rootsChromatic.add("rootFSharp");
                rootsChromatic.add("rootG");
                rootsChromatic.add("rootGSharp");
                rootsChromatic.add("rootA");
                rootsChromatic.add("rootASharp");
                rootsChromatic.add("rootB");
                
                int index = rootsChromatic.indexOf(rootKey);
                
                this.rootKeyView.setText(CustomSettingsRegistry.getRootNoteLabel(this, rootsChromatic.get(index + 1)));
                this.rootKeyModifierView.setText("b");
            }
            else {
                this.rootKeyView.setText(CustomSettingsRegistry.getRootNoteLabel(this, rootKey));
                this.rootKeyModifierView.setText("#");
            }
            
            this.rootKeyModifierView.setVisibility(View.VISIBLE);
        }
        else {
            this.rootKeyView.setText(CustomSettingsRegistry.getRootNoteLabel(this, rootKey));
            this.rootKeyModifierView.setVisibility(View.GONE);
        }
        
        Integer formulaNote;
        
        // Eight formula slots are built and reset to the empty style; degrees 9 and up reuse slots
        // 2 to 7.
        if (this.showFormula) {
            this.formulaView.buildItems(8);
            
            for (int i = 1; i <= this.formulaView.itemLayouts.size(); i++) {
                this.formulaView.setNoteModifier(i, 0);
                this.formulaView.setNoteStyle(i, 1);
                this.formulaView.setNoteTextVisibility(i, View.INVISIBLE);
            }
            
            int splitterIndex = -1;
            Integer[] formula;

            // For a custom interval the formula is picked from its first size in steps of 0.5,
            // which float holds exactly, so == is reliable. Sizes without a built-in key get an
            // inline table, e.g. 8f marks degree 10, which folds to slot 3.
            if (this.currentInterval != null) {
                float firstNote = this.currentInterval.getFormulaNotes()[0];
                
                if (firstNote == 0.5f) {
                    formula = this.intervalFormulas.get("type2ndMin");
                }
                else if (firstNote == 1f) {
                    formula = this.intervalFormulas.get("type2ndMaj");
                }
                else if (firstNote == 1.5f) {
                    formula = this.intervalFormulas.get("type3rdMin");
                }
                else if (firstNote == 2f) {
                    formula = this.intervalFormulas.get("type3rdMaj");
                }
                else if (firstNote == 2.5f) {
                    formula = this.intervalFormulas.get("type4th");
                }
                else if (firstNote == 3f) {
                    formula = this.intervalFormulas.get("type4thAug");
                }
                else if (firstNote == 3.5f) {
                    formula = this.intervalFormulas.get("type5th");
                }
                else if (firstNote == 4f) {
                    formula = this.intervalFormulas.get("type6thMin");
                }
                else if (firstNote == 4.5f) {
                    formula = this.intervalFormulas.get("type6thMaj");
                }
                else if (firstNote == 5f) {
                    formula = this.intervalFormulas.get("type7thMin");
                }
                else if (firstNote == 5.5f) {
                    formula = this.intervalFormulas.get("type7thMaj");
                }
                else if (firstNote == 6f) {
                    formula = this.intervalFormulas.get("typeOctave");
                }
                else if (firstNote == 6.5f) {
                    formula = this.intervalFormulas.get("type9thFlat");
                }
                else if (firstNote == 7f) {
                    formula = this.intervalFormulas.get("type9th");
                }
                else if (firstNote == 7.5f) {
                    formula = this.intervalFormulas.get("type9thSharp");
                }
                else if (firstNote == 8f) {
                    formula = new Integer[] { 0, null, null, null, null, null, null, null, null, 0 };
                }
                else if (firstNote == 8.5f) {
                    formula = this.intervalFormulas.get("type11th");
                }
                else if (firstNote == 9f) {
                    formula = new Integer[] { 0, null, null, null, null, null, null, null, null, null, 1 };
                }
                else if (firstNote == 9.5f) {
                    formula = new Integer[] { 0, null, null, null, null, null, null, null, null, null, null, 0 };
                }
                else if (firstNote == 10f) {
                    formula = new Integer[] { 0, null, null, null, null, null, null, null, null, null, null, null, -1 };
                }
                else if (firstNote == 10.5f) {
                    formula = this.intervalFormulas.get("type13th");
                }
                else if (firstNote == 11f) {
                    formula = new Integer[] { 0, null, null, null, null, null, null, null, null, null, null, null, 1 };
                }
                else if (firstNote == 11.5f) {
                    formula = new Integer[] { 0, null, null, null, null, null, null, null, null, null, null, null, null, 0 };
                }
                else {
                    formula = null;
                }
            }
            else {
                formula = this.intervalFormulas.get(type);
            }
            
            // Tables longer than 8 entries run past the built slots and are folded onto them
            // below.
            for (int i = 1; i <= formula.length; i++) {
                // compound degrees fold back onto the first octave (9th -> 2nd, 11th -> 4th, 13th -> 6th)
                int indexShifted = i;
                while (indexShifted > 8) {
                    indexShifted -= 7;
                }
                
                if (formula[i - 1] == null) {
                    this.formulaView.setNoteModifier(indexShifted, 0);
                    this.formulaView.setNoteStyle(indexShifted, 1);
                    this.formulaView.setNoteTextVisibility(indexShifted, View.INVISIBLE);
                }
                else {
                    // The first present degree above 8 sets the splitter to i - 7, its folded
                    // slot: a 9th at i = 9 gives 2, a 13th at i = 13 gives 6. Simple intervals
                    // leave it at -1 and no splitter is set.
                    if (splitterIndex < 0 && i > 8) {
                        splitterIndex = i - 8;
                        splitterIndex++;
                    }
                    
                    // Modifier 1 marks a sharp (+1), 2 a flat (-1), 0 a natural; each present
                    // degree is shown under its folded slot, which also goes into highlightedKeys.
                    int modifier = (formula[i - 1].intValue() > 0) ? 1 : 0;
                    if (formula[i - 1].intValue() < 0) {
                        modifier = 2;
                    }
                    
                    this.formulaView.setNoteText(indexShifted, indexShifted + "");
                    this.formulaView.setNoteModifier(indexShifted, modifier);
                    this.formulaView.setNoteStyle(indexShifted, 2);
                    this.formulaView.setNoteTextVisibility(indexShifted, View.VISIBLE);
                    
                    this.highlightedKeys.add(indexShifted);
                }
            }
            
            if (splitterIndex > 0) {
                this.formulaView.setSplitterPosition(splitterIndex);
            }
        }

        this.keysHighlightView.resetNoteHighlights();

        this.expectedNotes.clear();

        Float[] intrv;
        
        // Built-in types take their size from intervalValues, a custom one from its first formula
        // note; only element 0 is used.
        if (this.currentInterval == null) {
            intrv = this.intervalValues.get(type);
        }
        else {
            intrv = this.currentInterval.getFormulaNotes();
        }
        
        // Key numbers are 1-based: the rootIndexes value plus 7, so rootC is 8. The second note
        // adds the size in semitones, e.g. type5th 3.5 × 2 = 7 gives 15.
        final int rootOffset = 7;
        
        int rootValue = this.rootIndexes.get(rootKey).intValue();
        rootValue += rootOffset;

        formulaNote = Integer.valueOf(rootValue);
        this.expectedNotes.add(formulaNote);
        
        rootValue = formulaNote.intValue();
        int intervalValue = Math.round(intrv[0].floatValue() * 2);
        rootValue += intervalValue;
        
        this.expectedNotes.add(Integer.valueOf(rootValue));
        
        // highestNote is the 0-based index of the top note; if it lies past the keyboard view's
        // last index, both notes drop an octave. For rootB with type13th the notes are 19 and 40,
        // checked as 39.
        int highestNote = 0;
        Iterator<Integer> it = this.expectedNotes.iterator();
        while (it.hasNext()) {
            formulaNote = it.next();
            highestNote = Math.max(formulaNote.intValue() - 1, highestNote);
        }
        
        if (highestNote > this.keysHighlightView.getLastNoteIndex()) {
            for (int i = 0; i < this.expectedNotes.size(); i++) {
                formulaNote = this.expectedNotes.get(i);
                formulaNote = Integer.valueOf(formulaNote.intValue() - 12); 
                
                this.expectedNotes.set(i, formulaNote);
            }
        }
        
        // Sorting keeps the lower note first, which checkPlayedNotes relies on when it takes
        // differences.
        Collections.sort(this.expectedNotes);
                
        // State 1 marks the notes to play; with MIDI they are then set to state 5, so the MIDI
        // state wins when both options are on.
        if (this.showNotes) {
            it = this.expectedNotes.iterator();
            while (it.hasNext()) {
                formulaNote = it.next();

                this.keysHighlightView.setNoteState(formulaNote.intValue() - 1, 1);
            }
        }
        
        if (this.useMidiKeyboard) {
            if (this.showNotes) {
                it = this.expectedNotes.iterator();
                while (it.hasNext()) {
                    formulaNote = it.next();
                    
                    this.keysHighlightView.setNoteState(formulaNote.intValue() - 1, 5);            
                }
            }
            
            // With both lists empty, checkPlayedNotes only cancels a pending check and clears
            // checkingNotes, returning at its size test.
            this.playedNotes.clear();
            this.pendingMistakes.clear();
            
            checkPlayedNotes();
        }
        
    }        

    /**
     * Back behaves like the upward swipe.
     */
    @Override
    public final void onBackPressed() {
        
        this.finishWithAd();
    }

    /**
     * Sets exitAdRequested first so swipes stop. Without a full license, from the second launch on
     * and when an interstitial is loaded, it shows the ad and finishes when it is dismissed or
     * fails to show; otherwise it finishes at once with the slide-out transition.
     */
    public final void finishWithAd() {
        
        this.exitAdRequested = true;
        
        final xActivityLessonActionIntervals activity = this;
        
        final com.google.android.gms.ads.interstitial.InterstitialAd ad = this.app.interstitialAd;
        
        if (!getApplicationContext().getLicenseType().equals("full") && getLaunchCount() >= 2 && ad != null) {
            ad.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                
                @Override
                public void onAdShowedFullScreenContent() {
                    
                    // The shown ad is dropped from the application so it is not shown again.
                    xActivityLessonActionIntervals.this.app.interstitialAd = null;
                }                    
                
                @Override
                public void onAdDismissedFullScreenContent() {
                    
                    activity.finish();
                }
                
                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
                    
                    activity.finish();
                }
            
            });
                
            ad.show(activity);    
        }
        else {
            this.finish();
            overridePendingTransition(0, R.anim.activity_slide_top_out);
        }
    }

    /**
     * Panel style 1 for a ready keyboard, 2 when it is unavailable; both callbacks do nothing when
     * MIDI is off.
     */
    @Override
    public final void onReady() {
    
        if (this.useMidiKeyboard) {
            this.keysHighlightView.setMidiPanelStyle(1);
        }
    }
    
    @Override
    public final void onUnavailable() {
    
        if (this.useMidiKeyboard) {
            this.keysHighlightView.setMidiPanelStyle(2);
        }
    }
    
    /**
     * Notes are ignored unless a started MIDI lesson is idle and no check is running; the rest
     * runs on the UI thread, so the lists and views are touched there.
     */
    @Override
    public final void onNoteOn(final int noteId) {
        
        if (!this.useMidiKeyboard) {
            return;
        }
        
        if (!this.lessonStarted) {
            return;
        }
        
        if (this.animating) {
            return;
        }
        
        if (this.checkingNotes) {
            return;
        }
        
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                
                // After a correct pair the next key, whichever it is, starts the move to the next
                // task and is not recorded.
                if (xActivityLessonActionIntervals.this.awaitingCorrectNote) {
                    xActivityLessonActionIntervals.this.awaitingCorrectNote = false;
                    xActivityLessonActionIntervals.animateContentHide(xActivityLessonActionIntervals.this);
                    
                    return;
                }
                
                // Stored as noteId + 1 to match the 1-based numbers in expectedNotes.
                xActivityLessonActionIntervals.this.playedNotes.add(Integer.valueOf(noteId + 1));

                xActivityLessonActionIntervals.this.keysHighlightView.startMidiPlaybackHighlight(500);
                            
                // Each new note replaces the executor and schedules IntervalsNoteCheckRunnable 100
                // ms later, so in a quick run of notes only the last one leaves a pending run.
                xActivityLessonActionIntervals.this.stopScheduler();
                xActivityLessonActionIntervals.this.scheduler.schedule(new IntervalsNoteCheckRunnable(xActivityLessonActionIntervals.this), 100, TimeUnit.MILLISECONDS);
            }
        });
    }
    
    /**
     * shutdownNow drops tasks still waiting; a new single-thread executor is made because a
     * shut-down executor rejects new tasks.
     */
    public final void stopScheduler() {
        
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
            this.scheduler = null;
            
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }        
    }
    
    /**
     * Compares playedNotes with expectedNotes. More notes than expected reset the hints; one note
     * is tested as the root in any octave and kept; two notes must match the expected gap and
     * start on the root; a correct pair shows success and sets awaitingCorrectNote.
     */
    public final void checkPlayedNotes() {

        // Marks the check as running so onNoteOn drops notes, and cancels any other pending check.
        this.checkingNotes = true;
        
        this.stopScheduler();
        
        // Too many notes: the expected keys are shown again in state 5, the formula highlights are
        // restored, and the played notes are cleared at the end.
        if (this.playedNotes.size() > this.expectedNotes.size()) {
            if (this.showNotes) {
                this.keysHighlightView.resetNoteHighlights();
                
                Iterator<Integer> it = this.expectedNotes.iterator();
                while (it.hasNext()) {
                    int indexExpected = it.next().intValue();
    
                    this.keysHighlightView.setNoteState(indexExpected - 1, 5);
                }
            }
            
            if (this.showFormula) {
                this.clearHighlights();
            }
        }
        else {
            // Sorted so the lowest note comes first, as in expectedNotes.
            Collections.sort(this.playedNotes);
            
            if (this.playedNotes.size() == 1) {
                int indexExpected = this.expectedNotes.get(0).intValue();
                int indexFalse = this.playedNotes.get(0).intValue();
                
                // move the played note down, then compare it against the expected note in every octave
                while (indexFalse > 1) {
                    indexFalse -= 12;
                }
                
                // Trace: played 49 drops to 1, plus 7 gives 8, equal to rootC's 8. Stepping up by
                // 12 to at most 289 then tries each higher octave against the expected root.
                indexFalse += 7;
                
                boolean singleNoteValid = false;
                
                while (indexFalse <= 289) {
                    if (indexFalse == indexExpected) {
                        singleNoteValid = true;
                        break;
                    }
                    
                    indexFalse += 12;
                }
                
                // A wrong first note clears both lists so the pair starts over; a right one stays
                // in playedNotes so the next note completes the pair.
                if (!singleNoteValid) {
                    this.playedNotes.clear();
                    this.pendingMistakes.clear();
                }
                else {
                    // State 3 marks the confirmed root, which is also kept in pendingMistakes so
                    // it gets a cooldown if the pair then fails; formula slot 1 is the root.
                    if (this.showNotes) {
                        this.keysHighlightView.setNoteState(indexExpected - 1, 3);
                        
                        if (!this.pendingMistakes.contains(indexExpected)) {
                            this.pendingMistakes.add(indexExpected);
                        }
                    }
                    
                    if (this.showFormula) {
                        this.formulaView.highlightNote(1);
                    }
                }
                
                this.checkingNotes = false;
                
                return;
            }
            
            // Zero notes end here with nothing changed but the flag.
            if (this.playedNotes.size() != 2) {
                this.checkingNotes = false;
                
                return;
            }
            
            // Gaps between neighbours: expected 8 and 15 give [7], and played 49 and 56 also give
            // [7].
            final ArrayList<Float> correctIntervalSize = new ArrayList<>();
            int prevValue = 0;
            
            if (this.expectedNotes.size() > 1) {
                prevValue = this.expectedNotes.get(0).intValue();
                        
                for (int i = 1; i < this.expectedNotes.size(); i++) {
                    correctIntervalSize.add((float) this.expectedNotes.get(i).intValue() - prevValue);
        
                    prevValue = this.expectedNotes.get(i).intValue();
                }    
            }

            final ArrayList<Float> playedIntervalSize = new ArrayList<>();
            prevValue = this.playedNotes.get(0).intValue();
            
            for (int i = 1; i < this.playedNotes.size(); i++) {
                playedIntervalSize.add((float) this.playedNotes.get(i).intValue() - prevValue);

                prevValue = this.playedNotes.get(i).intValue();
            }
            
            // Two played notes always give one gap, so the counts differ only when expectedNotes
            // does not hold two notes.
            if (playedIntervalSize.size() != correctIntervalSize.size()) {            
                if (this.showNotes) {
                    this.keysHighlightView.resetNoteHighlights();
                    
                    Iterator<Integer> it = this.expectedNotes.iterator();
                    while (it.hasNext()) {
                        int indexExpected = it.next().intValue();
        
                        this.keysHighlightView.setNoteState(indexExpected - 1, 5);
                    }
                }
                
                if (this.showFormula) {
                    this.clearHighlights();
                }
                
                Iterator<Integer> it = this.pendingMistakes.iterator();
                while (it.hasNext()) {
                    int indexFalse = it.next().intValue();
                    
                    // The confirmed root keys get a 1000 ms cooldown on the keyboard view to show
                    // the failed attempt.
                    this.keysHighlightView.startNoteCooldown(indexFalse - 1, 1000);
                }
            }
            else {
                boolean intevralValid = true;
                
                for (int i = 0; i < playedIntervalSize.size(); i++) {
                    if (playedIntervalSize.get(i).floatValue() != correctIntervalSize.get(i).floatValue()) {
                        intevralValid = false;
                        break;
                    }
                }
                
                // A wrong gap resets the hints, starts the cooldowns and clears both lists, so the
                // next note starts a new attempt.
                if (!intevralValid) {
                
                    if (this.showNotes) {
                        this.keysHighlightView.resetNoteHighlights();
                        
                        Iterator<Integer> it = this.expectedNotes.iterator();
                        while (it.hasNext()) {
                            int indexExpected = it.next().intValue();
            
                            this.keysHighlightView.setNoteState(indexExpected - 1, 5);
                        }
                    }
                    
                    if (this.showFormula) {
                        this.clearHighlights();
                    }
                    
                    Iterator<Integer> it = this.pendingMistakes.iterator();
                    while (it.hasNext()) {
                        int indexFalse = it.next().intValue();
                        
                        this.keysHighlightView.startNoteCooldown(indexFalse - 1, 1000);
                    }
                    
                    this.playedNotes.clear();
                    this.pendingMistakes.clear();
                    
                    this.checkingNotes = false;
                    
                    return;
                }
                
                // The gap is right; the lower played note must also be the root in some octave,
                // with the same shift as the single-note case. For rootC, 50 and 57 fail here: 50
                // drops to -10, plus 7 gives -3, and -3, 9, 21 never reach 8.
                int firstNoteExpected = this.expectedNotes.get(0).intValue();
                int firstNotePlayed = this.playedNotes.get(0).intValue();
                
                while (firstNotePlayed > 1) {
                    firstNotePlayed -= 12;
                }
                
                firstNotePlayed += 7;
                
                intevralValid = false;
                
                while (firstNotePlayed <= 289) {
                    if (firstNotePlayed == firstNoteExpected) {
                        intevralValid = true;
                        break;
                    }
                    
                    firstNotePlayed += 12;
                }
                
                // Right gap on the wrong root: hints reset and cooldowns start, and both lists are
                // cleared below.
                if (!intevralValid) {
                    if (this.showNotes) {
                        this.keysHighlightView.resetNoteHighlights();
                        
                        Iterator<Integer> it = this.expectedNotes.iterator();
                        while (it.hasNext()) {
                            int indexExpected = it.next().intValue();
            
                            this.keysHighlightView.setNoteState(indexExpected - 1, 5);
                        }
                    }
                    
                    if (this.showFormula) {
                        this.clearHighlights();
                    }
                    
                    Iterator<Integer> it = this.pendingMistakes.iterator();
                    while (it.hasNext()) {
                        int indexFalse = it.next().intValue();
                        
                        this.keysHighlightView.startNoteCooldown(indexFalse - 1, 1000);
                    }
                }
                else {
                    // Correct answer: the timer stops, and the card slides 32 px down and fades
                    // while the MIDI panel fades in from 32 px above.
                    if (this.useTimer) {
                        this.stopTimer();
                    }
                    
                    this.playedNotes.clear();
                    this.pendingMistakes.clear();
                    
                    this.taskContainer.clearAnimation();
                    this.taskContainer.setAlpha(1);
                    this.taskContainer.setTranslationY(0);
                    
                    this.midiNotifyPanel.clearAnimation();
                    this.midiNotifyPanel.setAlpha(0);
                    this.midiNotifyPanel.setTranslationY(-32);
                    
                    this.taskContainer.animate()
                        .alpha(0)
                        .translationY(32)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(null)
                        ;
                    
                    this.midiNotifyPanel.animate()
                        .alpha(1)
                        .translationY(0)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(null)
                        ;
                    
                    // State 6 marks the expected keys as answered, and every formula slot of the
                    // interval is highlighted.
                    if (this.showNotes) {
                        Iterator<Integer> it = this.expectedNotes.iterator();
                        while (it.hasNext()) {
                            int indexExpected = it.next().intValue();
            
                            this.keysHighlightView.setNoteState(indexExpected - 1, 6);
                        }
                    }
                    
                    if (this.showFormula) {
                        Iterator<Integer> it = this.highlightedKeys.iterator();
                        while (it.hasNext()) {
                            int indexExpected = it.next().intValue();
            
                            this.formulaView.highlightNote(indexExpected);
                        }
                    }
                    
                    // The next key press now only starts the hide animation, as handled in
                    // onNoteOn.
                    this.awaitingCorrectNote = true;
                    
                    this.checkingNotes = false;
                    
                    return;
                }            
            }
        }
                
        // Reached after too many notes and after a right gap on the wrong root.
        this.playedNotes.clear();
        this.pendingMistakes.clear();
        
        this.checkingNotes = false;
        
    }
    
    /**
     * Puts every slot in highlightedKeys back to style 2, the style showInterval gives present
     * degrees.
     */
    public final void clearHighlights() {
        
        Iterator<Integer> it = this.highlightedKeys.iterator();
        while (it.hasNext()) {
            int indexToClear = it.next().intValue();
            
            this.formulaView.setNoteStyle(indexToClear, 2);
        }
        
    }

    /**
     * Only the five sharp root keys return true; natural roots and custom keys return false, and a
     * null root throws, as switch on a String does.
     */
    public final boolean isSharpRoot(String root) {
        
        switch (root) {
            case "rootCSharp":
            case "rootDSharp":
            case "rootFSharp":
            case "rootGSharp":
            case "rootASharp":
                return true;
                
            default:
                return false;
        }
        
    }
    
    /**
     * Resets the saved-task fields, chooses the hands, draws the pair, sets currentInterval for a
     * custom type and decides the flat spelling before calling showInterval.
     */
    public final void nextTask() {
        
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        
        this.currentInterval = null;
        
        this.expectedNotes.clear();
        
        // onStart keeps both lists non-empty, so tasksCount is at least 1; with exactly one pair
        // the history is emptied so that pair can repeat.
        int tasksCount = this.availableRoots.size() * this.availableIntervals.size();
        
        if ((tasksCount - 1) == 0) {
            this.playedTasks.clear();
        }
        else {
            // Once every pair has been played, e.g. 6 for 2 roots and 3 intervals, the history is
            // cut to the last key, so every pair but the one just shown is open again.
            if (this.playedTasks.size() >= tasksCount) {
                while (this.playedTasks.size() > 1) {
                    this.playedTasks.remove(0);
                }
            }
        }
        
        this.handSelector = 0;
        this.rootTone = null;
        this.intervalType = null;
        this.recentTaskKey = null;
        this.repSharpAsFlat = false;
        this.awaitingCorrectNote = false;
        
        // A first draw at or above 950 picks both hands; otherwise a second draw picks the left
        // hand at 500 or above and the right below.
        if (this.handSelection) {
            if (this.random.randomInRange(0, 1000) >= 950) {        
                this.handSelector = 0;
            }
            else if (this.random.randomInRange(0, 1000) >= 500) {
                this.handSelector = -1;
            }
            else {
                this.handSelector = 1;
            }
        }
        
        // Up to 1000 random draws look for an unplayed key; if all hit played ones, the last draw
        // is used and not added to the history.
        int taskKeyAttempts = 0;
        
        while (taskKeyAttempts < 1000) {
            ++taskKeyAttempts;
            
            this.rootTone = this.availableRoots.get(this.random.randomInRange(0, this.availableRoots.size() - 1));
            this.intervalType = this.availableIntervals.get(this.random.randomInRange(0, this.availableIntervals.size() - 1));
            
            this.recentTaskKey = this.rootTone + "_" + this.intervalType;
            if (!this.playedTasks.contains(this.recentTaskKey)) {
                this.playedTasks.add(this.recentTaskKey);
                break;
            }
        }
        
        // A key found in customIntervals is a custom interval; built-in keys leave currentInterval
        // null.
        if (this.customIntervals.containsKey(this.intervalType)) {
            this.currentInterval = this.customIntervals.get(this.intervalType);
        }
        
        // Only sharp roots can be spelled as flats; natural roots keep repSharpAsFlat false.
        if (isSharpRoot(this.rootTone)) {
            this.repSharpAsFlat = this.lessonSettings.getBoolean("sharpsAsFlats");
        }
        
        this.showInterval(this.intervalType, this.rootTone, this.repSharpAsFlat, this.handSelector);
        
    }

    /**
     * Formats the seconds as 00:SS with two digits, so 5 shows 00:05; the minutes part is always
     * 00.
     */
    public final void showTimerValue(int seconds) {

        StringBuilder sb = new StringBuilder();
        
        sb.append("00:")
            .append(String.format("%02d", seconds));
        
        String label = sb.toString();
        
        this.timerTextView.setText(label);
    }
    
}
