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

/**
 * Scales training tasks lesson activity
 */
public class xActivityLessonActionScales
extends LessonActivity
implements Animation.AnimationListener,
		   MidiInput.MidiConnectionListener,
		   GestureDetector.OnGestureListener,
		   GestureDetector.OnDoubleTapListener {
	
	public static final int DEFAULT_MODE;
	
	private static ObjectStreamField[] serialPersistentFields;
	
	static {
		DEFAULT_MODE = 0;
	}
	
	public GestureDetectorCompat gestureHelper;
	
	/**
	* State flag, true if activity has been initialized
	*/
	@SuppressWarnings("CanBeFinal")
	public boolean initialized = false;
	
	/**
	* State flag, true if lesson session currently executing
	*/
	@SuppressWarnings("CanBeFinal")
	public boolean lessonStarted = false;
	
	@SuppressWarnings("CanBeFinal")
	public boolean adRequested = false;
	
	/**
	* Instance of preloaded lesson settings entity
	*/
	public LessonSettings lessonSettings = null;
	
	/**
	* Task options
	*/
	public boolean useTimer = false;
	public int timerSeconds = 0;
	public int timerElapsed = 0;
	public Timer timer = null;
	public boolean timerPaused = false;
	public boolean handSelection = false;
	public boolean moveModifier = false;
	public boolean showFormula = false;
	public boolean showNotes = false;
	
	/**
	* Main touch event receiver view
	*/
	public View touchResponder = null;
	
	/**
	* Root layout view
	*/
	public View rootView = null;
	
	/**
	* Task UI elements references
	*/
	public View handSelectionRight = null;
	public TextView taskTimerText = null;
	public View handSelectionLeft = null;
	public View prelaunchPanel = null;
	public View prelaunchTapToSwitch = null;
	public View prelaunchSwipeToClose = null;
	public View prelaunchSwipeToStart = null;
	public Animation prelaunchHideAnim = null;
	public Animation prelaunchShowAnim = null;
	public View mainContent = null;
	public View taskContentPanel = null;
	public View taskContainer = null;
	public View midiNotifyPanel = null;
	public TextView scaleModeText = null;
	public TextView rootKeyText = null;
	public TextView rootKeyModifierText = null;
	public View scaleMovementModifiers = null;
	public TextView movementDirectionText = null;
	public TextView movementTypeText = null;
	public View helperPanels = null;
	public View formulaContainer = null;
	public View keysHighlightContainer = null;
	
	public FormulaView formulaView = null;
	public KeysHighlightView keysHighlightView = null;

	public Animation contentHideAnim = null;
	public Animation contentShowAnim = null;
	
	/**
	* Global (object level) transition flag
	*/
	@SuppressWarnings("CanBeFinal")
	public boolean transitioning = false;
	
	/**
	* List of tasks that already shown to user to prevent repeats during single session
	*/
	public ArrayList<String> usedTasks = new ArrayList<>();
	public RandomSource randomSource = new RandomSource();
	public ArrayList<String> availableRoots = new ArrayList<>();
	public ArrayList<String> availableModes = new ArrayList<>();
	public HashMap<String,Integer> rootSemitones = new HashMap<>();
	
	/**
	* Используется как формула ступеней относительно мажора
	*/
	public HashMap<String,Integer[]> modeOffsets = new HashMap<>();
	public HashMap<String,Float[]> modeIntervals = new HashMap<>();
	
	/**
	* Пользовательские гаммы
	*/
	@SuppressWarnings("CanBeFinal")
	public HashMap<String,QuizEntity> customScales = new HashMap<>();
	public QuizEntity currentCustomScale = null;
	
	/**
	* State value, true if swipe to close panel already was shown to user
	*/
	public boolean swipeExitShown = false;
	
	/**
	* State value, true if swipe to start panel already was shown to user
	*/
	public boolean prelaunchTimerShown = false;
	
	/**
	* State value, true if user now on prelaunch panel or false if normal content displayed
	*/
	@SuppressWarnings("CanBeFinal")
	public boolean prelaunchActive = false;
	
	/**
	* State value, non null if activity was recreated with saved state
	* Used for pause/resume
	*/
	public Bundle savedState = null;
	public int savedHandSelector = 0;
	public String savedScaleMode = null;
	public String savedRootTone = null;
	public String recentTaskKey = null;
	public boolean sharpsAsFlats = false;
	public boolean ascDirection = false;
	public boolean useSkips = false;
	
	/**
	* Current notes set
	*/
	@SuppressWarnings("CanBeFinal")
	public final ArrayList<Integer> noteSequence = new ArrayList<>();
	
	/**
	* State value, true if MIDI hardware support has been enabled and initialized
	*/
	@SuppressWarnings("CanBeFinal")
	public boolean midiEnabled = false;
	
	/**
	* Instance of MIDI input support service (initialized if MIDI hardware enabled)
	*/
	public MidiInput midiInput = null;
	
	/**
	* Notes played on MIDI keyboard and notes already reached in current sequence
	*/
	@SuppressWarnings("CanBeFinal")
	public final ArrayList<Integer> answeredNotes = new ArrayList<>();
	@SuppressWarnings("CanBeFinal")
	public final ArrayList<Integer> playedNotes = new ArrayList<>();
	
	/**
	* State value, contains expected value of the next played note
	*/
	public int expectedRoot = 0;
	
	/**
	* State value, true if user already complete scale sequence (result overlay is display)
	*/
	@SuppressWarnings("CanBeFinal")
	public boolean sequenceComplete = false;
	
	@Override
	public final void onStart() {
		
		// call superclass method
		super.onStart();
		
		// exit if already started, connecting again the MIDI ports that onStop closed
		if(lessonStarted) {
			if(midiEnabled) midiInput.connect();
			return;
		}
		
		// fail if lesson ID is null
		if(TextUtils.isEmpty(lessonKey))
			throw new RuntimeException("Current lesson ID is empty");
		
		// load lesson settings
		lessonSettings = getLessonData();
		
		// fail if lesson settings is null
		if(lessonSettings == null)
			throw new RuntimeException("Failed to load lesson settings (even default is not provided");
		
		// insert user defined scales (full version only)
		if(!app.getLicenseType().equals("full")) {
			// Non-full licenses get no custom scales. Their keys would otherwise be added to
			// availableModes below.
			customScales = new HashMap<>();
		} else {
			customScales = new HashMap<>();
			// Only selected, non-null scale presets of the scale type are used. Each is keyed by
			// container id, and that key then serves as a mode key in tasks and saved state.
			for(QuizEntity entity : CustomSettingsRegistry.scalePresets) {
				if(entity == null) continue;
				if(!entity.getEntityType().equals("__type_scale__")) continue;
				if(!entity.isSelected()) continue;
				customScales.put(entity.getContainerId(), entity);
			}
		}
		
		// read midi option
		midiEnabled = lessonSettings.getBoolean("useMidiKeyboard");
		
		// read task options
		handSelection = lessonSettings.getBoolean("handSelection");
		moveModifier = lessonSettings.getBoolean("moveModifier");
		useTimer = lessonSettings.getBoolean("useTimer");
		showFormula = lessonSettings.getBoolean("showFormula");
		showNotes = lessonSettings.getBoolean("showNotes");
		
		// initialize formula view
		formulaView = new FormulaView(this, R.id.formulaContainer);
		
		// initialize notes highlight view
		keysHighlightView = new KeysHighlightView(this, R.id.keysHighlightContainer,
										R.id.pianoWidgetMIDIPanel, midiEnabled);
		
		// initialize timer value
		timerSeconds = 0;
		if(useTimer) {
			// If the chosen option matches none of the labels, timerSeconds stays 0. startTimer
			// and onResume then throw.
			int timerIndex = lessonSettings.getInt("timerValIndex");
			String timerOption = CustomSettingsRegistry.
				getTimerOptions(app.getApplicationContext()).get(timerIndex);
			if(timerOption.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_30sec)))
				timerSeconds = 30;
			if(timerOption.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_20sec)))
				timerSeconds = 20;
			if(timerOption.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_10sec)))
				timerSeconds = 10;
			if(timerOption.equalsIgnoreCase(getString(R.string.page_lesson_settings_common_timer_5sec)))
				timerSeconds = 5;
		}
		
		// prepare modes properties
		
		modeOffsets.put("modeMajor",
						new Integer[] { 0 , 0 , 0 , 0 , 0 , 0 , 0 });
		
		// Each array holds seven per-degree semitone offsets against major, indexed by degree
		// minus one.
		modeOffsets.put("modeDorian",
						new Integer[] { 0 , 0 , -1 , 0 , 0 , 0 , -1 });
		
		modeOffsets.put("modePhrygian",
						new Integer[] { 0 , -1 , -1 , 0 , 0 , -1 , -1 });
		
		modeOffsets.put("modeLydian",
						new Integer[] { 0 , 0 , 0 , 1 , 0 , 0 , 0 });
		
		modeOffsets.put("modeMixolydian",
						new Integer[] { 0 , 0 , 0 , 0 , 0 , 0 , -1 });
		
		modeOffsets.put("modeMinor",
						new Integer[] { 0 , 0 , -1 , 0 , 0 , -1 , -1 });
		
		modeOffsets.put("modeMinorHarm",
						new Integer[] { 0 , 0 , -1 , 0 , 0 , -1 , 0 });
		
		modeOffsets.put("modeMinorMel",
						new Integer[] { 0 , 0 , -1 , 0 , 0 , 0 , 0 });
		
		modeOffsets.put("modeLocrian",
						new Integer[] { 0 , -1 , -1 , 0 , -1 , -1 , -1 });
		
		/**
		* Penta modes
		*/
		
		modeOffsets.put("modePentaMaj",
						new Integer[] { 0 , 0 , 0 , null , 0 , 0 , null });
		
		// A null degree is left out of the scale. The formula item count and degree numbering skip
		// it, while later degrees keep their numbers.
		modeOffsets.put("modePentaMin",
						new Integer[] { 0 , null , -1 , 0 , 0 , null , -1 });
		
		// Six steps in whole tones. The last step back to the octave is implied, because showScale
		// appends root + 12. Major sums to 5.5 tones, leaving one semitone.
		modeIntervals.put("modeMajor",
						new Float[] { 1f , 1f , 0.5f , 1f , 1f , 1f });
		
		modeIntervals.put("modeDorian",
						new Float[] { 1f , 0.5f , 1f , 1f , 1f , 0.5f });
		
		modeIntervals.put("modePhrygian",
						new Float[] { 0.5f , 1f , 1f , 1f , 0.5f , 1f });
		
		modeIntervals.put("modeLydian",
						new Float[] { 1f , 1f , 1f , 0.5f , 1f , 1f });
		
		modeIntervals.put("modeMixolydian",
						new Float[] { 1f , 1f , 0.5f , 1f , 1f , 0.5f });
		
		modeIntervals.put("modeMinor",
						new Float[] { 1f , 0.5f , 1f , 1f , 0.5f , 1f });
		
		modeIntervals.put("modeMinorHarm",
						new Float[] { 1f , 0.5f , 1f , 1f , 0.5f , 1.5f });
		
		modeIntervals.put("modeMinorMel",
						new Float[] { 1f , 0.5f , 1f , 1f , 1f , 1f });
		
		modeIntervals.put("modeLocrian",
						new Float[] { 0.5f , 1f , 1f , 0.5f , 1f , 1f });
		
		/**
		* Penta modes
		*/
		
		modeIntervals.put("modePentaMaj",
						new Float[] { 1f , 1f , null , 1.5f , 1f , null });
		
		modeIntervals.put("modePentaMin",
						new Float[] { null , 1.5f , 1f , 1f , null , 1.5f });
				
		// notes semitones mapping
		rootSemitones.put("rootC", 1);
		// Keys must match the root keys read from lesson settings below, or showScale fails to
		// unbox a missing value.
		rootSemitones.put("rootCSharp", 2);
		rootSemitones.put("rootD", 3);
		rootSemitones.put("rootDSharp", 4);
		rootSemitones.put("rootE", 5);
		rootSemitones.put("rootF", 6);
		rootSemitones.put("rootFSharp", 7);
		rootSemitones.put("rootG", 8);
		rootSemitones.put("rootGSharp", 9);
		rootSemitones.put("rootA", 10);
		rootSemitones.put("rootASharp", 11);
		rootSemitones.put("rootB", 12);
		
		// Undoes the completion animation from advanceNoteSequence, so a restarted lesson shows
		// the task, not the success panel.
		taskContainer.clearAnimation();
		taskContainer.setAlpha(1f);
		taskContainer.setTranslationY(0f);
		midiNotifyPanel.clearAnimation();
		midiNotifyPanel.setAlpha(0f);
		midiNotifyPanel.setTranslationY(-32f);
		handSelectionLeft.setAlpha(0.1f);
		handSelectionRight.setAlpha(0.1f);
		taskTimerText.setText("00:00");
		taskTimerText.setVisibility((lessonSettings.getBoolean("useTimer").booleanValue()?View.VISIBLE:View.GONE));
		scaleMovementModifiers.setVisibility((moveModifier)?View.VISIBLE:View.GONE);
		helperPanels.setVisibility(((!showFormula && !showNotes)?View.GONE:View.VISIBLE));
		formulaContainer.setVisibility((showFormula)?View.VISIBLE:View.GONE);
		keysHighlightContainer.setVisibility((showNotes || midiEnabled)?View.VISIBLE:View.GONE);
		
		// attach callback for exit button
		findViewById(R.id.buttonExit).setOnClickListener(new ScalesExitButtonListener(this));
		
		// initialize and connect MIDI hardware interface if enabled
		if(midiEnabled) {
			// Created only when MIDI is enabled. onStop relies on the same flag before closing
			// ports.
			midiInput = new MidiInput(this, this);
			midiInput.connect();
		}
		
		// set completers
		initialized = true;
		// onStart runs on every return to the foreground. This flag makes the setup below run once
		// per instance.
		lessonStarted = true;
		
		// clear already used tasks collection
		usedTasks.clear();
		
		// reset hand selection indicators
		handSelectionLeft.setAlpha(0.1f);
		handSelectionRight.setAlpha(0.1f);
		
		// prepare available roots
		ArrayList<String> roots = new ArrayList<>();
		if(lessonSettings.getBoolean("rootC")) roots.add("rootC");
		if(lessonSettings.getBoolean("rootCSharp")) roots.add("rootCSharp");
		if(lessonSettings.getBoolean("rootD")) roots.add("rootD");
		if(lessonSettings.getBoolean("rootDSharp")) roots.add("rootDSharp");
		if(lessonSettings.getBoolean("rootE")) roots.add("rootE");
		if(lessonSettings.getBoolean("rootF")) roots.add("rootF");
		if(lessonSettings.getBoolean("rootFSharp")) roots.add("rootFSharp");
		if(lessonSettings.getBoolean("rootG")) roots.add("rootG");
		if(lessonSettings.getBoolean("rootGSharp")) roots.add("rootGSharp");
		if(lessonSettings.getBoolean("rootA")) roots.add("rootA");
		if(lessonSettings.getBoolean("rootASharp")) roots.add("rootASharp");
		if(lessonSettings.getBoolean("rootB")) roots.add("rootB");
		// A lesson with no root selected cannot build tasks.
		if(!(roots.size() != 0)) throw new RuntimeException("Unable to prepare available scale roots collection");
		availableRoots = roots;
		
		// prepare available modes list
		ArrayList<String> modes = new ArrayList<>();
		if(lessonSettings.getBoolean("modeMajor")) modes.add("modeMajor");
		if(lessonSettings.getBoolean("modeDorian")) modes.add("modeDorian");
		if(lessonSettings.getBoolean("modePhrygian")) modes.add("modePhrygian");
		if(lessonSettings.getBoolean("modeLydian")) modes.add("modeLydian");
		if(lessonSettings.getBoolean("modeMixolydian")) modes.add("modeMixolydian");
		if(lessonSettings.getBoolean("modeMinor")) modes.add("modeMinor");
		if(lessonSettings.getBoolean("modeMinorHarm")) modes.add("modeMinorHarm");
		if(lessonSettings.getBoolean("modeMinorMel")) modes.add("modeMinorMel");
		if(lessonSettings.getBoolean("modeLocrian")) modes.add("modeLocrian");
		if(lessonSettings.getBoolean("modePentaMaj")) modes.add("modePentaMaj");
		if(lessonSettings.getBoolean("modePentaMin")) modes.add("modePentaMin");
		// Custom scale keys are appended after built-in modes and are drawn with the same
		// probability.
		for(Map.Entry<String, QuizEntity> entry:customScales.entrySet())
			modes.add(entry.getKey());
		if(!(modes.size() != 0)) throw new RuntimeException("Unable to prepare available scale modes collection");
		availableModes = modes;
		
		// reset notes highlighting
		keysHighlightView.resetNoteHighlights();
		
		// trying to restore state as first step (handles pause/resume)
		boolean canRestore = (savedState != null
							&& ((savedState.getInt("hand_selector", -1000) == 0)
									|| (savedState.getInt("hand_selector", -1000) == -1)
									|| (savedState.getInt("hand_selector", -1000) == 1))
							&& (!TextUtils.isEmpty(savedState.getString("scale_mode", "")))
							&& (!TextUtils.isEmpty(savedState.getString("root_tone", "")))
							&& (!TextUtils.isEmpty(savedState.getString("recent_task_key", ""))));
		
		// Restore needs a hand selector of -1, 0 or 1 (-1000 marks a missing key) and non-empty
		// mode, root and task key. Otherwise a fresh task is picked.
		if(canRestore) {
			savedHandSelector = savedState.getInt("hand_selector");
			savedScaleMode = savedState.getString("scale_mode");
			savedRootTone = savedState.getString("root_tone");
			recentTaskKey = savedState.getString("recent_task_key");
			sharpsAsFlats = savedState.getBoolean("rep_sharp_as_flat");
			ascDirection = savedState.getBoolean("use_asc_direction");
			useSkips = savedState.getBoolean("use_skips_movement");
			// The assignment inside the condition is what gives showScale the custom scale on
			// restore. Restore is skipped when the mode is neither built in nor a loaded custom
			// scale.
			if(!(!modeOffsets.containsKey(savedScaleMode)
							&& (currentCustomScale = customScales.get(savedScaleMode)) == null)) {
				// Records the restored task so the next pick does not repeat it.
				usedTasks.add(recentTaskKey);
				prelaunchActive = false;
				transitioning = false;
				showScale(savedScaleMode, savedRootTone, sharpsAsFlats, savedHandSelector, useSkips, ascDirection);
				prelaunchSwipeToStart.setVisibility(View.VISIBLE);
				prelaunchSwipeToClose.setVisibility(View.INVISIBLE);
				prelaunchTapToSwitch.setVisibility(View.INVISIBLE);
				taskContentPanel.setVisibility(View.VISIBLE);
				prelaunchPanel.setVisibility(View.GONE);
				if(useTimer) startTimer();
				return;
			}
		}
		
		View swipeIcon;
		// The timer mode needs only the swipe-to-close hint seen. Without a timer, both hints must
		// have been seen before a task shows directly.
		if(useTimer) {
			// timer request
			if(swipeExitShown) {
				// end of prelaunch chain reached, hide prelaunch content to display task
				prelaunchActive = false;
				// display content and hide prelaunch panel
				taskContentPanel.setVisibility(View.VISIBLE);
				prelaunchPanel.setVisibility(View.GONE);
				// start lesson session
				timerElapsed = 0;
				// Hidden first so the show animation reveals it. That animation's end starts the
				// timer.
				mainContent.setVisibility(View.INVISIBLE);
				nextRandomScale();
				prelaunchPanel.setVisibility(View.GONE);
				taskContentPanel.setVisibility(View.VISIBLE);
				mainContent.startAnimation(contentShowAnim);
				return;
			}
			// attach click callback for finish button
			findViewById(R.id.prelaunchPageBtnFinish_1).
				setOnClickListener(new ScalesSwipeExitListener(this));
			// display prelaunch content and hide task content
			prelaunchActive = true;
			prelaunchSwipeToStart.setVisibility(View.VISIBLE);
			prelaunchSwipeToClose.setVisibility(View.INVISIBLE);
			prelaunchTapToSwitch.setVisibility(View.INVISIBLE);
			prelaunchPanel.setVisibility(View.VISIBLE);
			taskContentPanel.setVisibility(View.GONE);
			swipeIcon = findViewById(R.id.prelaunchPanelSwipeIcon_1);
			if(swipeIcon == null) return;
		} else {
			// swipe request
			if(swipeExitShown && prelaunchTimerShown) {
				// end of prelaunch chain reached, hide prelaunch content to display task
				prelaunchActive = false;
				nextRandomScale();
				prelaunchPanel.setVisibility(View.GONE);
				taskContentPanel.setVisibility(View.VISIBLE);
				return;
			}
			// attach click callbacks for prelaunch pages buttons
			findViewById(R.id.prelaunchPageBtnNext).setOnClickListener(new ScalesPrelaunchNextListener(this));
			findViewById(R.id.prelaunchPageBtnFinish).setOnClickListener(new ScalesTimerExitListener(this));
			// display prelaunch content and hide task content
			prelaunchActive = true;
			// Shows the swipe-to-close page first, and the tap-to-switch page once that hint has
			// been seen.
			prelaunchSwipeToClose.setVisibility(View.INVISIBLE);
			prelaunchTapToSwitch.setVisibility(View.INVISIBLE);
			prelaunchSwipeToStart.setVisibility(View.INVISIBLE);
			(((!swipeExitShown)?prelaunchSwipeToClose:prelaunchTapToSwitch)).setVisibility(View.VISIBLE);
			prelaunchPanel.setVisibility(View.VISIBLE);
			taskContentPanel.setVisibility(View.GONE);
			View tapIcon = findViewById(R.id.prelaunchPanelTapIcon);
			if(tapIcon != null) {
				Animation tapAnimation = AnimationUtils.loadAnimation(app.getBaseContext(),
						R.anim.tap_icon_pulse_anim);
				tapAnimation.setDuration(500);
				tapAnimation.setRepeatMode(Animation.REVERSE);
				tapAnimation.setRepeatCount(Animation.INFINITE);
				tapIcon.startAnimation(tapAnimation);
			}
			swipeIcon = findViewById(R.id.prelaunchPanelSwipeIcon);
			if(swipeIcon == null) return;
		}
		Animation swipeAnimation = AnimationUtils.loadAnimation(app.getBaseContext(),
				R.anim.swipe_icon_pulse_anim);
		swipeAnimation.setDuration(500);
		swipeAnimation.setRepeatMode(Animation.REVERSE);
		swipeAnimation.setRepeatCount(Animation.INFINITE);
		swipeIcon.startAnimation(swipeAnimation);
	}
	
	@Override
	public final void onCreate(Bundle bundle) {
		
		// call superclass method
		super.onCreate(bundle);
		
		// set base content view
		setContentView(R.layout.activity_lesson_action_scales);
		
		// initialize and configure gesture helper instance
		gestureHelper = new GestureDetectorCompat(this, this);
		gestureHelper.setOnDoubleTapListener(this);
		
		// store state if not null for pause/resume section
		savedState = bundle;
		
		// retrieve reference to root view
		rootView = findViewById(R.id.rootView);
		if(rootView == null) throw new RuntimeException("Root view element ref is null");
		
		// retrieve reference to main touch event receiver
		touchResponder = findViewById(R.id.taskMainContent);
		if(touchResponder == null) throw new RuntimeException("Main touch responder element ref is null");
		
		// get flags for swipe and timer request if they have been set
		swipeExitShown = hasFlagFile("lsn_swptexit.f", false);
		prelaunchTimerShown = hasFlagFile("lsn_tpfrntsk_tmr.f", false);
		
		// retrieve reference to prelaunch panel and its pages
		prelaunchPanel = findViewById(R.id.prelaunchPanel);
		prelaunchTapToSwitch = findViewById(R.id.prelaunchPanelPage_tapToSwitch);
		prelaunchSwipeToClose = findViewById(R.id.prelaunchPanelPage_swipeToClose);
		prelaunchSwipeToStart = findViewById(R.id.prelaunchPanelPage_swipeToCloseAndStartLesson);
		
		// load pages hide and show animation on memory and configure hide animation listener
		prelaunchHideAnim = AnimationUtils.loadAnimation(this, R.anim.prelaunch_panel_page_hide);
		prelaunchShowAnim = AnimationUtils.loadAnimation(this, R.anim.prelaunch_panel_page_show);
		prelaunchHideAnim.setAnimationListener(new HideOnAnimationEndListener(prelaunchSwipeToClose));
		
		// retrieve references to main UI elements
		handSelectionLeft = findViewById(R.id.imageView_handSelectionLeft);
		handSelectionRight = findViewById(R.id.imageView_handSelectionRight);
		taskTimerText = (TextView)findViewById(R.id.textViewTaskTimer);
		mainContent = findViewById(R.id.taskMainContent);
		taskContentPanel = findViewById(R.id.taskContentPanel);
		taskContainer = findViewById(R.id.linearLayout_taskContainer);
		midiNotifyPanel = findViewById(R.id.linearLayout_midiNotifyPanel);
		scaleModeText = (TextView)findViewById(R.id.textView_scaleMode);
		rootKeyText = (TextView)findViewById(R.id.textView_rootKey);
		rootKeyModifierText = (TextView)findViewById(R.id.textView_rootKeyModifier);
		scaleMovementModifiers = findViewById(R.id.scaleMovementModifiers);
		movementDirectionText = (TextView)findViewById(R.id.textView_movementDirection);
		movementTypeText = (TextView)findViewById(R.id.textView_movementType);
		helperPanels = findViewById(R.id.linearLayout_helperPanels);
		formulaContainer = findViewById(R.id.formulaContainer);
		keysHighlightContainer = findViewById(R.id.keysHighlightContainer);
		
		// load content show and hide animations
		contentHideAnim = AnimationUtils.loadAnimation(this, R.anim.lesson_content_hide);
		contentHideAnim.setAnimationListener(this);
		contentShowAnim = AnimationUtils.loadAnimation(this, R.anim.lesson_content_show);
		// Ends every task transition. It clears the flag set on tap or on animation start and
		// restarts the timer for the new task.
		contentShowAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public final void onAnimationEnd( Animation animation) {
				transitioning = false;
				if(useTimer) startTimer();
			}
			@Override public final void onAnimationRepeat( Animation animation) {}
			// Content hidden before the show animation is revealed by it.
			@Override public final void onAnimationStart( Animation animation) { mainContent.setVisibility(View.VISIBLE); }
		});
		
		// ad request
		if(!app.getLicenseType().equals("full")
			&& getLaunchCount() >= 2 && isAdRequestDue()) {
			// Ads are preloaded only for non-full licenses from the second launch on, and only
			// when a request is due.
			recordAdRequestTime();
			app.loadInterstitialAd();
		}
	}
	
	/**
	 * Closes MIDI ports and cancels the timer. stopTimer throws before initialization, hence the
	 * guard.
	 */
	@Override
	public final void onStop() {
		// disconnect MIDI service
		if(midiEnabled) midiInput.closePorts();
		// cancel timer
		if(initialized) stopTimer();
		// call superclass method
		super.onStop();
	}
	
	/**
	* Saves current task state unless a transition is running
	*/
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// During a transition the task fields are about to be replaced. Saving nothing makes the
		// restore check fail, so a fresh task is chosen.
		if(!transitioning) {
			bundle.putInt("hand_selector", savedHandSelector);
			bundle.putString("scale_mode", savedScaleMode);
			bundle.putString("root_tone", savedRootTone);
			bundle.putBoolean("rep_sharp_as_flat", sharpsAsFlats);
			bundle.putBoolean("use_skips_movement", useSkips);
			bundle.putBoolean("use_asc_direction", ascDirection);
			bundle.putString("recent_task_key", recentTaskKey);
		}
		super.onSaveInstanceState(bundle);
	}
	
	/**
	* Intercept pause/resume requests for timer mode
	*/
	@Override
	public final void onPause() {
		// Pauses only a running timer. onResume uses timerPaused to decide whether to reschedule.
		if(initialized && lessonStarted
				&& useTimer && timer != null) {
			stopTimer();
			timerPaused = true;
		}
		super.onPause();
	}
	
	/**
	* Intercept pause/resume requests for timer mode
	*/
	@Override
	public final void onResume() {
		super.onResume();
		if(timerPaused) {
			if(!initialized)
				throw new RuntimeException("Class or instance is not initialized");
			if(!lessonStarted)
				throw new RuntimeException("Lesson is not started");
			// Unlike startTimer, this keeps timerElapsed, so the countdown resumes where it
			// stopped.
			timerPaused = false;
			timer = new Timer();
			if(timerSeconds == 0) throw new RuntimeException("Invalid timer interval");
			timer.schedule(new ScalesTimerTask(this), 1000, 1000);
		}
	}
	
	/**
	* Closes the lesson, showing interstitial ad first if it is available
	*/
	public final void exitLesson() {
		// Set first so further swipes are ignored while the ad shows or the activity finishes.
		adRequested = true;
		final com.google.android.gms.ads.interstitial.InterstitialAd ad = app.interstitialAd;
		if(!getApplicationContext().getLicenseType()
					.equals("full")
						&& getLaunchCount() >= 2
						&& ad != null) {
			ad.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
				@Override public void onAdShowedFullScreenContent() { app.interstitialAd = null; }
				@Override public void onAdDismissedFullScreenContent() { finish(); }
				@Override public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) { finish(); }
			});
			ad.show(this);
		} else {
			// Without the ad branch the activity finishes at once with a slide-out exit animation.
			finish();
			overridePendingTransition(0, R.anim.activity_slide_top_out);
		}
	}
	
	/**
	* Starts task timer
	*/
	public final void startTimer() {
		if(!initialized) throw new RuntimeException("Class or instance is not initialized");
		// Callers must stop a running timer first. stopTimer nulls the field for that reason.
		if(timer != null) throw new RuntimeException("Timer has been already started");
		timerPaused = false;
		timerElapsed = 0;
		updateTimerText(timerSeconds);
		timer = new Timer();
		if(timerSeconds == 0) throw new RuntimeException("Invalid timer interval");
		// Fires every 1000 ms after a 1000 ms delay.
		timer.schedule(new ScalesTimerTask(this), 1000, 1000);
	}
	
	/**
	* Intercept back button to provide slide animation
	*/
	@Override
	public final void onBackPressed() { exitLesson(); }
	
	/**
	 * Covers contentHideAnim. The show animation's own listener clears the flag.
	 */
	@Override
	public final void onAnimationStart(Animation animation) {
		transitioning = true;
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	
	/**
	 * Resets completion visuals, then builds the next task while the content is hidden, and shows
	 * it.
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		taskContainer.clearAnimation();
		taskContainer.setAlpha(1f);
		taskContainer.setTranslationY(0f);
		midiNotifyPanel.clearAnimation();
		midiNotifyPanel.setAlpha(0f);
		midiNotifyPanel.setTranslationY(-32f);
		nextRandomScale();
		prelaunchPanel.setVisibility(View.GONE);
		taskContentPanel.setVisibility(View.VISIBLE);
		mainContent.startAnimation(contentShowAnim);
	}
	
	@Override
	public boolean onDown(MotionEvent event) { return true; }
	
	@Override
	public boolean onDoubleTap(MotionEvent event) { return true; }
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) { return true; }
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) { return true; }
	
	@Override
	public boolean onFling(MotionEvent event, MotionEvent event1,
							float velocityX, float velocityY) { return true; }
	
	/**
	 * distanceY is positive when the finger moves up. An upward step of 30 or more exits, unless
	 * an exit, prelaunch panel or transition is already active.
	 */
	@Override
	public boolean onScroll(MotionEvent event, MotionEvent event1,
							float distanceX, float distanceY) {
		
		// ignore while exit is already requested
		if(adRequested) return true;
		
		// ignore while prelaunch panel is displayed
		if(prelaunchActive) return true;
		
		// проверяем состояние переключения
		if(transitioning) return true;
		
		// если Y start > Y end значит пользователь тянет вверх
		if(distanceY >= 30.0f) exitLesson();
		
		return true;
		
	}
	
	@Override
	public void onLongPress(MotionEvent event) {}
	
	@Override
	public void onShowPress(MotionEvent event) {}
	
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Tapping to skip is allowed only without a timer. The flag is set before the animation so
		// a second tap cannot start another.
		if(!lessonStarted
			|| useTimer
				|| transitioning
					|| prelaunchActive) return true;
		transitioning = true;
		mainContent.startAnimation(contentHideAnim);
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motion) {
		if(gestureHelper.onTouchEvent(motion)) return true;
		return super.onTouchEvent(motion);
	}
	
	@Override
	public final void onReady() { if(midiEnabled) keysHighlightView.setMidiPanelStyle(1); }
	
	/**
	 * The guards run on the calling thread, and UI work is posted to the UI thread.
	 */
	@Override
	public final void onNoteOn(final int note) {
		if(!midiEnabled) return;
		if(!lessonStarted) return;
		if(transitioning) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// sequence already completed, any key switches to the next task
				if (sequenceComplete) {
					sequenceComplete = false;
					hideContent(xActivityLessonActionScales.this);
					return;
				}
				
				// Stored as note + 1, the form compared against expectedRoot and isReachable.
				answeredNotes.add(note + 1);
				keysHighlightView.
						startMidiPlaybackHighlight(500);
				advanceNoteSequence();
			}
		});
	}
	
	@Override
	public final void onUnavailable() { if(midiEnabled) keysHighlightView.setMidiPanelStyle(2); }
	
	public final void nextRandomScale() {
		if(!initialized) throw new RuntimeException("Class or instance is not initialized");
		
		// reset used tasks if only one combination exists or all combinations were already shown
		currentCustomScale = null;
		noteSequence.clear();
		// With exactly one root/mode combination, history is cleared so that single task can
		// repeat.
		if(availableRoots.size() * availableModes.size() - 1 == 0) usedTasks.clear();
		// Once every combination has been shown, all but the most recent key are dropped. The next
		// pick can then avoid an immediate repeat.
		if(usedTasks.size() >= availableRoots.size() * availableModes.size()) while(usedTasks.size() > 1) usedTasks.remove(0);
		
		savedHandSelector = 0;
		savedRootTone = null;
		savedScaleMode = null;
		recentTaskKey = null;
		sharpsAsFlats = false;
		ascDirection = false;
		useSkips = false;
		
		// select random hand indicator
		// 5% of chance to select both hands
		if(handSelection) {
			// Values of 950 and above pick both hands, about 5%. Otherwise left (-1) and right (1)
			// split roughly evenly.
			if(randomSource.randomInRange(0, 1000) >= 950) savedHandSelector = 0;
			else savedHandSelector = ((randomSource.randomInRange(0, 1000) >= 500) ? -1 : 1);
		}
		
		// Bounded random search. If all 1000 picks hit used keys, the last pick is kept even
		// though it repeats.
		int attempts = 0;
		while(attempts < 1000) {
			attempts++;
			savedRootTone = availableRoots.get(randomSource.randomInRange(0, availableRoots.size() - 1));
			savedScaleMode = availableModes.get(randomSource.randomInRange(0, availableModes.size() - 1));
			// combine given root and mode to chosen task key
			recentTaskKey = savedRootTone + "_" + savedScaleMode;
			if(!usedTasks.contains(recentTaskKey)) {
				usedTasks.add(recentTaskKey);
				break;
			}
		}
		
		// set current scale instance if custom scale chosen
		if(customScales.containsKey(savedScaleMode))
			currentCustomScale = customScales.get(savedScaleMode);
		
		// flat representation is available only for sharp roots
		if(isSharpRoot(savedRootTone))
			sharpsAsFlats = lessonSettings.getBoolean("sharpsAsFlats");
		
		// move modifier
		ascDirection = true;
		useSkips = false;
		if(moveModifier) {
			ArrayList<String> pentaModes = new ArrayList<>();
			pentaModes.add("modePentaMaj");
			pentaModes.add("modePentaMin");
			
			// About 75% of tasks ascend. Skips are offered only to built-in non-pentatonic modes,
			// at about 35%.
			ascDirection = (randomSource.randomInRange(0, 1000) >= 250);
			useSkips = false;
			if(currentCustomScale == null && !pentaModes.contains(savedScaleMode))
				useSkips = (randomSource.randomInRange(0, 1000) >= 650);
		}
		showScale(savedScaleMode, savedRootTone, sharpsAsFlats, savedHandSelector, useSkips, ascDirection);
		
	}
	
	/**
	* Method handles scale building integrated with objects initialization
	* 
	* @param mode scale mode by key
	* @param root scale root by key
	* @param repFlats true if task should be shown with flat replacements
	* @param hand hand selector: -1 left, 0 both, 1 right
	* @param skips true if skip notes voicing and false if steps
	* @param asc true if ascending direction and false if descending
	*/
	public final void showScale(String mode, String root, boolean repFlats,
							int hand, boolean skips, boolean asc) {
		
		noteSequence.clear();
		
		// hand selection indicator
		handSelectionLeft.setAlpha(0.1f);
		handSelectionRight.setAlpha(0.1f);
		if(handSelection) {
			switch (hand) {
				case 0 :
					handSelectionLeft.setAlpha(1f);
					handSelectionRight.setAlpha(1f);
					break;
				case 1 :
					handSelectionRight.setAlpha(1f);
					break;
				case -1:
					handSelectionLeft.setAlpha(1f);
					break;
			}
		}
		
		// resolve scale mode label
		String modeLabel;
		// Custom scale keys take precedence over built-in mode keys when labelling.
		if(customScales.containsKey(mode)) {
			modeLabel = customScales.get(mode).getShortTitle().trim();
		} else {
			String abbr = getScaleAbbr(mode);
			modeLabel = (abbr != null)
					? abbr.replace("[[________empty_______]]", "")
					: CustomSettingsRegistry.getScaleLabel(this, mode);
		}
		scaleModeText.setText(modeLabel);
		scaleModeText.setVisibility((TextUtils.isEmpty(modeLabel.trim())
						? View.GONE
						: View.VISIBLE));
		
		// set root key label and modifiers
		if(isSharpRoot(root)) {
			if(repFlats) {
				// ordered roots list to find the next root for flat notation
				ArrayList<String> orderedRoots = new ArrayList<>();
				orderedRoots.add("rootC");
				orderedRoots.add("rootCSharp");
				orderedRoots.add("rootD");
				orderedRoots.add("rootDSharp");
				orderedRoots.add("rootE");
				orderedRoots.add("rootF");
				orderedRoots.add("rootFSharp");
				orderedRoots.add("rootG");
				orderedRoots.add("rootGSharp");
				orderedRoots.add("rootA");
				orderedRoots.add("rootASharp");
				orderedRoots.add("rootB");
				// get next index
				int nextIndex = orderedRoots.indexOf(root) + 1;
				// A flat spelling uses the next root up. For example rootCSharp is shown as rootD
				// plus "b". rootB is not a sharp root, so nextIndex stays within the list.
				rootKeyText.setText(CustomSettingsRegistry.getRootNoteLabel(this, orderedRoots.get(nextIndex)));
				rootKeyModifierText.setText("b");
			} else {
				rootKeyText.setText(CustomSettingsRegistry.getRootNoteLabel(this, root));
				rootKeyModifierText.setText("#");
			}
			rootKeyModifierText.setVisibility(View.VISIBLE);
		} else {
			rootKeyText.setText(CustomSettingsRegistry.getRootNoteLabel(this, root));
			rootKeyModifierText.setVisibility(View.GONE);
		}
		
		// set move modifiers
		if(moveModifier) {
			movementDirectionText.setText(getString(
				(asc ? R.string.page_lesson_scales_asc
					 : R.string.page_lesson_scales_desc)));
			movementTypeText.setText(getString(
				(skips ? R.string.page_lesson_scales_skips
					   : R.string.page_lesson_scales_steps)));
		}
		
		if(showFormula) {
			if(currentCustomScale != null) {
				Float[] formulaNotes = currentCustomScale.getFormulaNotes();
				// One item per formula step, plus the leading root and the closing octave.
				int itemsCount = formulaNotes.length + 1 + 1;
				formulaView.buildItems(itemsCount);
				formulaView.setNoteText(1, "1");
				formulaView.setNoteModifier(1, 0);
				formulaView.setNoteStyle(1, 1);
				formulaView.setItemVisibility(1, View.VISIBLE);
				float tones = 0f;
				int position = 1;
				for(int i = 0; i < formulaNotes.length; i++) {
					position++;
					// accumulated distance from root in tones
					tones += formulaNotes[i];
					// degree label and modifier (2 - flat) for accumulated distance
					String label;
					int modifier;
					// Float equality is exact here because steps are multiples of 0.5. A running
					// sum outside 0.5..5.5 is shown as "X".
					if(tones == 0.5f) { label = "2"; modifier = 2; }
					else if(tones == 1.0f) { label = "2"; modifier = 0; }
					else if(tones == 1.5f) { label = "3"; modifier = 2; }
					else if(tones == 2.0f) { label = "3"; modifier = 0; }
					else if(tones == 2.5f) { label = "4"; modifier = 0; }
					else if(tones == 3.0f) { label = "5"; modifier = 2; }
					else if(tones == 3.5f) { label = "5"; modifier = 0; }
					else if(tones == 4.0f) { label = "6"; modifier = 2; }
					else if(tones == 4.5f) { label = "6"; modifier = 0; }
					else if(tones == 5.0f) { label = "7"; modifier = 2; }
					else if(tones == 5.5f) { label = "7"; modifier = 0; }
					else { label = "X"; modifier = 0; }
					
					// Items with any modifier get style 2. The reset after a wrong note rebuilds
					// styles by the same rule.
					int style = modifier != 0 ? 2 : 1;
					
					// pass values set to view 
					formulaView.setNoteText(position, label);
					formulaView.setNoteModifier(position, modifier);
					formulaView.setNoteStyle(position, style);
					formulaView.setItemVisibility(position, View.VISIBLE);
				}
				// always end of scale
				formulaView.setNoteText(position + 1, "1");
				formulaView.setNoteModifier(position + 1, 0);
				formulaView.setNoteStyle(position + 1, 1);
				formulaView.setItemVisibility(position + 1, View.VISIBLE);
			} else {
				// build formula string according mode offsets relative to major
				Integer[] offsets = modeOffsets.get(mode);
				// One item per non-null degree plus the closing octave. Dorian yields 1 2 b3 4 5 6
				// b7 1, eight items; modePentaMaj yields 1 2 3 5 6 1.
				int itemsCount = 1;
				for(int i = 0; i < offsets.length; i++) {
					if(offsets[i] != null) itemsCount++;
				}
				formulaView.buildItems(itemsCount);
				int position = 0;
				for(int degree = 1; degree <= offsets.length; degree++) {
					if(offsets[degree - 1] == null)
						continue;
					position++;
					// A positive offset maps to modifier 1 and a negative one to modifier 2.
					int modifier = (offsets[degree - 1] > 0) ? 1 : 0;
					modifier = (offsets[degree - 1] < 0) ? 2 : modifier;
					int style = modifier != 0 ? 2 : 1;
					formulaView.setNoteText(position, "" + degree);
					formulaView.setNoteModifier(position, modifier);
					formulaView.setNoteStyle(position, style);
					formulaView.setItemVisibility(position, View.VISIBLE);
				}
				// always end of scale
				formulaView.setNoteText(position + 1, "1");
				formulaView.setNoteModifier(position + 1, 0);
				formulaView.setNoteStyle(position + 1, 1);
				formulaView.setItemVisibility(position + 1, View.VISIBLE);
			}
		}
		
		keysHighlightView.resetNoteHighlights();
		
		// get intervals sequence and use converted to semitones offsets
		Float[] intervals = (currentCustomScale == null
						? modeIntervals.get(mode)
						: currentCustomScale.getFormulaNotes());
		// account offset for root value
		int note = rootSemitones.get(root) + 7;
		// Notes are numbered from 1, with rootSemitones giving C as 1 and B as 12, plus 7. For
		// rootC, rootNote is 8.
		int rootNote = note;
		noteSequence.add(note);
		// Each interval is in whole tones and is doubled to semitones. For modeMajor on rootC this
		// gives 8, 10, 12, 13, 15, 17, 19, then 20 as the octave. A null step is skipped, so
		// pentatonic scales yield six notes.
		for(Float interval: intervals) {
			if(interval != null) {
				// add step intervals sequentially converted to semitones
				note += Math.round(interval * 2.0f);
				// add value to highlight notes
				noteSequence.add(note);
			}
		}
		// add extra note - targeted higher position of next octave
		noteSequence.add(rootNote + 12);
		
		// additional action if use skips intervals
		if(skips) {
			// shift every second note one octave up
			for(int i = 1; i < noteSequence.size(); i += 2) {
				// Shifts every odd index up an octave. C major 8,10,12,13,15,17,19,20 becomes
				// 8,22,12,25,15,29,19,32, and the later sort orders it as 8,12,15,19,22,25,29,32.
				noteSequence.set(i, noteSequence.get(i) + 12);
			}
		}
		
		// go through notes find maximum note value
		int maxIndex = 0;
		for(Integer value: noteSequence)
			maxIndex = Math.max(value - 1, maxIndex);
		
		// shift down one octave if the highest note exceeds keyboard range
		if(maxIndex > keysHighlightView.
						getLastNoteIndex()) {
			// The shift is applied once. If the top note is still past the last key after one
			// octave down, it stays out of range. The sort below runs after both shifts, so
			// noteSequence ends ascending whatever the direction or skips.
			for(int i = 0; i < noteSequence.size(); i++)
				noteSequence.set(i, noteSequence.get(i) - 12);
		}
		
		// sort notes ascending
		Collections.sort(noteSequence);
		
		// light expected notes
		if(showNotes)
			for(Integer value: noteSequence)
				keysHighlightView.
					setNoteState(value - 1, 1);
		
		// midi processing
		if(midiEnabled) {
			// clean up already entered notes (if they exist)
			sequenceComplete = false;
			answeredNotes.clear();
			playedNotes.clear();
			// restart notes sequence
			advanceNoteSequence();
		}
	}
	
	/**
	* Checks notes played on MIDI keyboard against expected scale sequence and updates highlights
	*/
	public final void advanceNoteSequence() {

		// break if sequence was fully entered once
		if(sequenceComplete || answeredNotes.size() > noteSequence.size()) return;
		
		// Descending tasks walk noteSequence from this index back to 0. The sequence itself is
		// never reversed.
		int lastIndex = noteSequence.size() - 1;
		
		// get root value depending on direction
		int rootNote = noteSequence.get(ascDirection ? 0 : lastIndex);
		
		// if no note was played
		if(answeredNotes.size() == 0) {
			if(showNotes)
				keysHighlightView.
					setNoteState(rootNote - 1, 5);
			// Stores the root folded toward 1..12. For rootNote 8 this is 1; for a root shifted
			// below 1 it wraps up by 12.
			expectedRoot = rootNote - 7; if(expectedRoot < 1) expectedRoot += 12;
			playedNotes.clear();
			return;
		}
		
		boolean matches;
		// The first answered note is judged only by pitch class, through isReachable. From the
		// second note on, the exact value must equal expectedRoot, which was derived from the
		// first note actually played.
		if(answeredNotes.size() == 1) {
			// first played note may be in any octave within the range
			matches = isReachable(answeredNotes.get(0), rootNote, 289);
		} else {
			// comparing expected note with the last answered one
			matches = (answeredNotes.get(answeredNotes.size() - 1) == expectedRoot);
		}
		
		// A wrong note discards the whole attempt and restores the initial highlights. If that
		// wrong note is itself the root's pitch class, it is kept as the first note of a new
		// attempt.
		if(!matches) {
			// restart sequence, the last played note may become its first note
			int lastPlayed = answeredNotes.get(answeredNotes.size() - 1);
			answeredNotes.clear();
			expectedRoot = rootNote - 7;
			if(expectedRoot < 1) expectedRoot += 12;
			// highlight expected notes again
			if(showNotes) {
				keysHighlightView.resetNoteHighlights();
				for(Integer value: noteSequence)
					keysHighlightView.setNoteState(value - 1, (value == rootNote) ? 5 : 1);
			}
			// reset formula items styles
			if(showFormula)
				for(int i = 1; i <= formulaView.itemLayouts.size(); i++) {
					if(formulaView.flatModifierViews.get(i - 1).getVisibility() != View.VISIBLE
							&& formulaView.sharpModifierViews.get(i - 1).getVisibility() != View.VISIBLE)
						formulaView.setNoteStyle(i, 1);
					else formulaView.setNoteStyle(i, 2);
				}
			// Notes reached so far get a 1000 ms cooldown highlight only when the attempt cannot
			// restart from the last played note.
			if(!isReachable(lastPlayed, rootNote, 289)) {
				// show feedback for notes that were played
				if(showNotes && playedNotes.size() > 0)
					for(Integer value: playedNotes)
						keysHighlightView.
							startNoteCooldown(value - 1, 1000);
				playedNotes.clear(); return;
			}
			// last played note starts the new sequence
			playedNotes.clear();
			answeredNotes.add(lastPlayed);
		}
		
		// get reached note value
		int reachedNote = noteSequence.get(answeredNotes.size() - 1);
		
		// branching according movements
		if(!ascDirection) {
			// For descending tasks the n-th answered note maps to the n-th index counted back from
			// the end.
			reachedNote = noteSequence.get(lastIndex - (answeredNotes.size() - 1));
		}
		
		if(showNotes)
			keysHighlightView.
				setNoteState(reachedNote - 1, 3);
			
		if(showFormula && answeredNotes.size() != noteSequence.size()) {
			int position = answeredNotes.size();
			// Formula positions are 1-based. Descending, the first answer highlights the last
			// item, at lastIndex + 1.
			if(!ascDirection) position = lastIndex - (answeredNotes.size() - 1) + 1;
			formulaView.highlightNote(position);
		}
		
		// adds to play history
		if(!playedNotes.contains(reachedNote)) playedNotes.add(reachedNote);
		
		// check if answered full notes sequence
		if(answeredNotes.size() == noteSequence.size()) {
			
			// Stays true until the next key press. onNoteOn then hides the content, and the
			// animation chain picks a new task.
			sequenceComplete = true;
			
			if(useTimer) stopTimer();
			
			// initialize animations
			taskContainer.clearAnimation();
			taskContainer.setAlpha(1f);
			taskContainer.setTranslationY(0f);
			midiNotifyPanel.clearAnimation();
			midiNotifyPanel.setAlpha(0f);
			midiNotifyPanel.setTranslationY(-32f);
			
			// animate
			taskContainer.
				animate().alpha(0f).
					translationY(32f).
						setInterpolator(new AccelerateDecelerateInterpolator()).
							setListener(null);
			
			midiNotifyPanel.
					animate().alpha(1f).
						translationY(0f).
							setInterpolator(new AccelerateDecelerateInterpolator()).
								setListener(null);
			
			// show result indicating success
			if(showNotes) {
				for(Integer value: noteSequence) {
					keysHighlightView.
						setNoteState(value - 1, 6);
				}
			}
			if(showFormula) {
				for(int i = 1; i <= formulaView.itemLayouts.size(); i++)
					formulaView.highlightNote(i);
			}
			
			return;
			
		}
		
		// calculate expected next note from the first answered note
		int nextExpected = answeredNotes.get(0);
		// Adds the sorted sequence's gaps to the first played note. Ascending C major started at
		// 61 expects 63 after one answer and 65 after two. This keeps the check in the octave the
		// player chose.
		if(ascDirection) {
			for(int i = 0; i < answeredNotes.size(); i++)
				nextExpected += noteSequence.get(i + 1) - noteSequence.get(i);
		} else {
			for(int i = 0; i < answeredNotes.size(); i++)
				nextExpected -= noteSequence.get(lastIndex - i) - noteSequence.get(lastIndex - i - 1);
		}
		expectedRoot = nextExpected;
		
		// highlight the next note of the sequence
		int nextNote = noteSequence.get(answeredNotes.size());
		// State 5 is used for the note to play next, the same state given to the root before any
		// answer.
		if(!ascDirection) 
			nextNote = noteSequence.get(lastIndex - answeredNotes.size());
		if(showNotes) {
			keysHighlightView.setNoteState(nextNote - 1, 5);
		}
		
	}
	
	/**
	* Checks whether the note, moved by octaves within the allowed range, matches the root note
	* 
	* @param value note value to be tested
	* @param root root note value
	* @param range max range allowed during test
	* @return true if the note is reachable within the range
	*/
	public final boolean isReachable(int value, int root, int range) {
		// move within possible range
		while(value > 1) value -= 12;
		// Folds value into 1..12, so 61 becomes 1 and 62 becomes 2. It then steps up by octaves
		// while value stays within range. It matches when root - 7, folded into 1..12 as
		// expectedRoot is, is one of those steps.
		if(value < 1) value += 12;
		int rootValue = root - 7;
		if(rootValue < 1) rootValue += 12;
		while(value <= range) {
			if(value == rootValue) return true;
			value += 12;
		}
		return false;
	}
	
	/**
	* Returns true if the root is a sharp key
	*/
	public final boolean isSharpRoot(String root) {
		switch (root) {
			case "rootCSharp":
			case "rootDSharp":
			case "rootFSharp":
			case "rootGSharp":
			case "rootASharp":
				return true;
		}
		return false;
	}
	
	/**
	* Updates timer string
	*/
	public final void updateTimerText(int seconds) {
		// Minutes are always 00, since timer values do not exceed 30 seconds; 5 shows as "00:05".
		taskTimerText.setText("00:"
							  + (String.format("%02d", seconds)));
	}
	
	/**
	* Encapsulates timer stopping action
	*/
	public final void stopTimer() {
		if(!initialized) throw new RuntimeException("Class or instance is not initialized");
		// Safe to call repeatedly. A null timer means nothing is running.
		if(timer == null) return;
		timer.cancel();
		timer.purge();
		timer = null;
	}
	
	/**
	* Hides content with animation
	*/
	public static void hideContent(xActivityLessonActionScales activity) {
		activity.mainContent.startAnimation(activity.contentHideAnim);
	}
	
	/**
	 * Serialization and cloning are refused outright by these methods.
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
}
