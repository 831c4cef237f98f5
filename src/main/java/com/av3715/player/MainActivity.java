/*
 * Acts as the single activity of an audiobook library player with two modes. In self-speak mode
 * (SelfSpeak) the screen shows one text line and the user drives everything by swipes, hardware
 * keys and speech, with text-to-speech feedback. In the standard mode a list view and a player
 * panel are used with Android accessibility. onCreate builds the categories, player and settings
 * controllers and points currentInterface at one of them. Gestures, keys, menu picks and library
 * callbacks arrive here and are either handled or forwarded to currentInterface. Shared state such
 * as the current list (response), the connection flag and the confirmation timestamps ties these
 * paths together.
 */
package com.av3715.player;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.av3715.player.audioinput.SentenceRecorder;
import com.av3715.player.bookplayer.HTTPGet;
import com.av3715.player.bookplayer.HTTPGetResultListener;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.controllers.BookmarksMenuController;
import com.av3715.player.controllers.categoriesController;
import com.av3715.player.controllers.playerController;
import com.av3715.player.controllers.playerService;
import com.av3715.player.controllers.settingsController;
import com.av3715.player.controllers.userInterfaceBaseController;
import com.av3715.player.interfaces.DownloadsInterface;
import com.av3715.player.interfaces.DownloadsStateChangesListener;
import com.av3715.player.interfaces.ListeningTempoInterface;
import com.av3715.player.interfaces.SelfUpdate;
import com.av3715.player.interfaces.SentenceRecordedListener;
import com.av3715.player.interfaces.SwipeInterface;
import com.av3715.player.interfaces.UserBookmarksInterface;
import com.av3715.player.interfaces.bookInfoCompleteListener;
import com.av3715.player.interfaces.bookmarksInterface;
import com.av3715.player.interfaces.categoriesViewInterface;
import com.av3715.player.interfaces.issueContentCompleteListener;
import com.av3715.player.interfaces.keyboardListenerInterface;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.interfaces.playerViewInterface;
import com.av3715.player.interfaces.preferencesInterface;
import com.av3715.player.interfaces.returnContentCompleteListener;
import com.av3715.player.interfaces.screenReceiverInterface;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.mp3decoder.MediaEncoderCapabilities;
import com.av3715.player.navigation.ActivitySwipeDetector;
import com.av3715.player.navigation.BooksAdapter;
import com.av3715.player.navigation.FileClick;
import com.av3715.player.navigation.PositionClick;
import com.av3715.player.navigation.rewindSteps;
import com.av3715.player.receivers.BatteryChangedReceiver;
import com.av3715.player.receivers.MediaButtonReceiver;
import com.av3715.player.receivers.screenReceiver;
import com.av3715.player.settings.Preferences;
import com.av3715.player.settings.SettingsProvider;
import com.av3715.player.settings.TTSCache;
import com.av3715.player.settings.TextInput;
import com.av3715.player.storage.BatteryLogsTable;
import com.av3715.player.storage.BookDownloader;
import com.av3715.player.storage.BookState;
import com.av3715.player.storage.Bookmarks;
import com.av3715.player.storage.DownloadState;
import com.av3715.player.storage.Downloader;
import com.av3715.player.storage.DownloadsTable;
import com.av3715.player.storage.ExceptionTable;
import com.av3715.player.storage.HTTPExceptionLogger;
import com.av3715.player.storage.HTTPLogger;
import com.av3715.player.storage.ListeningTempo;
import com.av3715.player.storage.LoggerTable;
import com.av3715.player.storage.UserBookmarks;
import com.av3715.player.storage.VolumeManager;
import com.av3715.player.structures.PlaybackState;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.WaveFile;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Implements many callback interfaces so that library requests, TTS, speech recognition, sensors,
 * list widgets, the HTTP version check and the downloader all report back to this one object. The
 * controllers receive it as their platform and view interface, so calls go both ways between this
 * activity and catController or playController.
 */
public class MainActivity extends Activity implements
		bookInfoCompleteListener, View.OnKeyListener, taskCompleteListener, TextToSpeech.OnInitListener, SwipeInterface, screenReceiverInterface, 
		issueContentCompleteListener,returnContentCompleteListener, RecognitionListener, AdapterView.OnItemClickListener, AudioRecord.OnRecordPositionUpdateListener, SensorEventListener,
		HTTPGetResultListener, AdapterView.OnItemLongClickListener,
		platformInterface, categoriesViewInterface, playerViewInterface, SentenceRecordedListener, DownloadsStateChangesListener
{
	// Window flag that lets the activity receive the Home key
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	/**
	 * Default for the prefSelfSpeak preference when onCreate reads it and it has never been saved.
	 */
	public static final boolean SELF_SPEAK_DEFAULT = false;
	public static final int MEDIA_BUTTON = 12347;
	
	private static final URI URL = null;
	
	/**
	 * Short cue sounds handed to SentenceRecorder when recorded voice search starts, ends or
	 * fails; created at the top of onCreate, before the early-return guard.
	 */
	MediaPlayer sentence_begin;
	MediaPlayer sentence_end;
	MediaPlayer sentence_error;
	
	final boolean LOGOS1 = false;
	final boolean TEST_VERSION = false;
	
	/**
	 * Set in onResume and used by callbacks that run outside this instance's own methods, such as
	 * the rating listener, alert() and the context-menu return dialog; it is null until the first
	 * onResume.
	 */
	public static MainActivity mThis = null;
	
	/**
	 * Static so every toast path can cancel the toast already on screen; rapid messages then
	 * replace each other instead of queueing for seconds.
	 */
	private static Toast toastReference = null;
	
	/**
	 * Startup time; wifiStateChanged ignores events in the first 3000 ms so the initial network
	 * state is not announced at launch.
	 */
	long startupTM;
	long requestStartTM;
	
	public ActionBar ab;
	
	public String LAST_ERROR;
	
	public ActivitySwipeDetector activitySwipeDetector;
		
	doBookInfo book;
	
	/**
	 * The list currently shown or spoken. It stays null until the first successful list result,
	 * and Connected(), updateTitle() and navigate() all treat null as "not connected yet".
	 */
	private doResponse response = null;
	/**
	 * Cached bookshelf ("issued") list; onTaskComplete stores every "issued" result here,
	 * including background refreshes that do not change the screen.
	 */
	public doResponse issuedBooks = null;
	
	/**
	 * Confirmation timestamps for quit and return. While the prompt is being spoken they hold now
	 * plus 60000 ms, so now minus the value is negative and a swipe down already confirms; when
	 * the prompt finishes, the TTS onDone resets them to now, which leaves a 3000 ms window.
	 */
	long quitRequestTM = 0;
	long returnRequestTM = 0;
	/**
	 * Book chosen for return by a long swipe up; every other gesture clears it, so only the swipe
	 * down that follows confirms the return.
	 */
	String returnRequestBookId = null;
	
	private int result = 0;
	boolean firstSpeek = true;
	
	/**
	 * Per-list cursor for self-speak navigation, keyed by response.id, so coming back to a list
	 * resumes at the item that was last spoken.
	 */
	HashMap<String,Integer> stored_positions = new HashMap<String,Integer>();	
	
	player mp = null;
	
	int STREAM_MUSIC_VOLUME;
	
	
	int playedFile;	
	int rewindStartPos;
	int rewindDirection;
	int rewindStepNumber;
	
	/**
	 * Set by onScreenSwitch and read by controllers through screenIsOff().
	 */
	public boolean screenOff = false;
	boolean bookListening = false;
	boolean bookPause = false;
	boolean bookEndAnnounced = false;
	boolean onCallPause = false;
	boolean inCall = false;
	/**
	 * Incremented on every start from file 0; playFile uses it to give each "book begin"
	 * announcement a distinct utterance id.
	 */
	int startCounter = 0;
	int bookBeginPos = 0;
	
	
	/**
	 * autostop_notify is played by updatePlaybackProgress when the autostop warning is set to
	 * "sound".
	 */
	public MediaPlayer autostop_notify = null;
	public MediaPlayer autostop = null;
	
	/**
	 * Gesture feedback: back for swipe up, forward for left-to-right, backward for right-to-left
	 * and click for swipe down.
	 */
	MediaPlayer back;
	MediaPlayer forward;
	MediaPlayer backward;
	MediaPlayer click;
	/**
	 * Voice-search cues are created lazily on first use in onReadyForSpeech and onEndOfSpeech.
	 */
	MediaPlayer voiceSearchStartSound = null;
	MediaPlayer voiceSearchStopSound = null;
	
	boolean rewindProcess = false;
	
	long previosLogTM;
	
	long menuRequestTM = 0;
	
	rewindSteps rewind_steps = new rewindSteps();
	
	HttpClient client = null;
	
	/**
	 * True while a library request is outstanding. It is set before credential and list requests
	 * and cleared by onTaskComplete, onBookInfoComplete and onIssueContentComplete. Connected()
	 * refuses to act while it is set, and logOff() uses it to choose an immediate local exit.
	 */
	boolean ConnectionProcess = false;
	
	
	public ListView lv;
	public LinearLayout pv;
	public TextView tv;
	public TextView player_title;
	public TextView player_file;
	public TextView player_duration;
	public TextView player_position;
	public TextView player_remain;
	public SeekBar player_seekbar;
	public Button playpause_button;
	LinearLayout lowestLayout;
	
	/**
	 * Holds the auto-logoff timer started by startTimer.
	 */
	Timer timer;
	TimerTask timerTask;
	
	/**
	 * When true, returning from settings either stops playback (credentials changed) or resumes
	 * it.
	 */
	boolean pauseOnSettings = false;

	/**
	 * Copied from library after a failed request so updateTitle can add the "check credentials"
	 * hint.
	 */
	boolean incorrectCredentials = false;
	
	/**
	 * Marks the next "issued" result as a background refresh: onTaskComplete caches it in
	 * issuedBooks and returns without replacing the list on screen.
	 */
	boolean issuedUpdateRequest = false;
	
	boolean logOffRequest = false;
	
	long previosPositionSavePosition = 0;
	
	/**
	 * currentInterface is always catController or playController in the shown code; gestures,
	 * back, item clicks and utterance completions are forwarded to it.
	 */
	public userInterfaceBaseController currentInterface = null;
	public categoriesController catController = null;
	public playerController playController = null;
	settingsController setController = null;

	public libraryClass library = null;
	
	/**
	 * Set when a book is returned from the player; onPlayDone then reloads the bookshelf list if
	 * that is the list being shown.
	 */
	boolean playerBookReturned = false;
	
	String toastText = "";
	/**
	 * Carries the utterance id from the TTS callback thread to the runnable that forwards it on
	 * the UI thread.
	 */
	String postUtteranceId = "";
	
	/**
	 * Set just before the activity deliberately gives up the screen (home key, system settings,
	 * update, forced exit); onWindowFocusChanged does not pull the activity back within 3000 ms of
	 * it.
	 */
	public long preventFocusRestoreTM = 0;
	
	public TextToSpeech tts;
	
	/**
	 * REQUEST_CODE marks speech-recognizer results and RESULT_SETTINGS marks the return from
	 * settingsActivity in onActivityResult.
	 */
	public static final int REQUEST_CODE = 12345;
	public static final int RESULT_SETTINGS = 12346;

	public Intent recognizerIntent = null;
	public SpeechRecognizer sr = null;
	
	/**
	 * ttsOnInitSay holds the last text requested before the engine finished starting and is spoken
	 * in onInit; ttsAfterInitSay is spoken by the next one-second tick.
	 */
	public String ttsOnInitSay = "";
	public String ttsAfterInitSay = "";
	public String settingsTTS = "";
	
	/**
	 * Prerecorded phrases; say() plays a cached clip when one exists and only falls back to the
	 * TTS engine otherwise.
	 */
	private TTSCache ttsCache = null;
	AudioRecord ar = null;
	
	/**
	 * False until onInit succeeds and again after changeTts; while false, say() stores the text
	 * instead of speaking it.
	 */
	public boolean ttsStarted = false;
	
	/**
	 * changeVolume speaks the word for "volume" only when more than 3000 ms have passed since the
	 * last announcement, so repeated presses say just the number.
	 */
	long previosVolumeAnnounceTM = 0;
	
	public String availableVersion = null;
	public String availableVersionChangelog= "";

	public int bookmarksRestorePosition = -1;
	
	/**
	 * Set from onSensorChanged; while true, gestures are ignored unless called with forced=true,
	 * which key presses always pass.
	 */
	private boolean blockControls = false;
	
	public MediaEncoderCapabilities mediaEncoderCapabilities = null;
	
	/**
	 * longPressSended makes a held previous/next button fire its long action once per press;
	 * nextButtonPressed picks the direction and is recorded on touch-down.
	 */
	View.OnLongClickListener longClickListener = null;
	View.OnTouchListener touchListener = null;
	private boolean buttonPressed = false;
	public boolean longPressSended = false;
	private boolean nextButtonPressed = false;
	
	/**
	 * Time of the last answered version check; checkForNewVersion skips calls within 24 hours of
	 * it.
	 */
	private long previosVersionCheckTM = 0;
	
	private BroadcastReceiver mReceiver = null;
	/**
	 * The one-second ticker thread; onDestroy interrupts it so the loop exits.
	 */
	private Thread ticker;
	/**
	 * Static battery receiver; reset() is called on every user action through userActivity() and
	 * the gesture handlers.
	 */
	public static BatteryChangedReceiver mBatInfoReceiver;
	/**
	 * Read once in onCreate; window flags, layout visibility and key handling depend on it, so a
	 * change in settings restarts the process instead of switching live.
	 */
	public boolean SelfSpeak = false;
	
	public String currentTheme = "system";

	/**
	 * Key-hold state: keyDownTimestamp is the first press time, eventProcessedOnKeyDown records
	 * that a long action already fired, and isKeyDown makes longPressDetected() true while a key
	 * is held.
	 */
	public long keyDownTimestamp = 0;
	public boolean eventProcessedOnKeyDown = false;
	public boolean isKeyDown = false;
	
	public MediaButtonsController mediaButtonsController = null;

	public doBookInfo autoStartDownloadBook = null;
	
	/**
	 * ForceOnline overrides the offline-mode preference until the next connection error;
	 * PreviosOfflineModeFlag is the preference value captured before settings opened, compared on
	 * return.
	 */
	private boolean ForceOnline = false;
	private boolean PreviosOfflineModeFlag = false;
	
	TextInput categoriesSearchTextInput = null;
	
	Preferences preferences = null;
	
	AudioManager.OnAudioFocusChangeListener afChangeListener = null;

	DownloadsTable downloadsTable = null;

	/**
	 * Consulted first on every key down and up; the first listener that returns true consumes the
	 * key.
	 */
	private HashSet<keyboardListenerInterface> keyboardListeners = new HashSet<keyboardListenerInterface>();
	
	GpioInput gpioInput = null;
	
	final Handler handler = new Handler();

	BooksAdapter booksAdapter = null;

	/**
	 * Set by bookshelfStateChanged and cleared when a new book starts playing.
	 */
	boolean bookshelfReloadNeeded = false;
	
	// Id of the book whose context menu is open; menu item callbacks don't carry it
	String _UGLY_HACK_contextMenuBooksId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passing null instead of savedInstanceState makes the activity rebuild its views and
		// controllers from preferences rather than from a saved view state.
		super.onCreate(null);
		
		
		sentence_begin = MediaPlayer.create(this,R.raw.audio_initiate);
		sentence_end = MediaPlayer.create(this, R.raw.audio_end);
		sentence_error = MediaPlayer.create(this, R.raw.sentence_error);
		
		autostop_notify = MediaPlayer.create(this, R.raw.one_minute_notify);
		autostop = MediaPlayer.create(this, R.raw.one_minute_notify_done);
		
		// Returns early when the controllers already exist, so the startup below runs once per
		// instance.
		if(catController != null)
		{
			return;
		}
		// Loggers come first so that any failure in the rest of startup can be recorded.
		Logger.loggerTable = new LoggerTable(this);
		HTTPExceptionLogger.exceptionTable = new ExceptionTable(this);
		
		registerUncaughtExceptionHandler();

		checkFreeSpace();
		
		preferences = new Preferences(this);
		
		// The whole startup runs in one try block; an exception is logged and the activity keeps
		// whatever fields were set before it.
		try
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			Logger.email = sharedPref.getString("prefEmail", "?");
			Logger.version=getVersion();
			
			Logger.d("MainActivity", "startup: test mediaencoder");			
			try
			{
				mediaEncoderCapabilities = new MediaEncoderCapabilities(getResources());
			}
			catch(Exception e)
			{
			}
			
			startupTM = System.currentTimeMillis();
			Logger.d("MainActivity", "startup: load preferences");			
			SelfSpeak = sharedPref.getBoolean("prefSelfSpeak", SELF_SPEAK_DEFAULT);
			// Window features must be requested before setContentView, so the self-speak window
			// setup happens here, ahead of the layout.
			if(SelfSpeak)
			{
				Logger.d("MainActivity", "startup: set window properties");							
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
				
				// Adds the home-key dispatch flag unless prefDoNotBlockHome is set, so in
				// self-speak mode the Home key reaches onKeyDown and onKeyUp.
				if(!getPreferences().getBoolean("prefDoNotBlockHome", false))
				{					
					MainActivity.this.getWindow().addFlags(MainActivity.FLAG_HOMEKEY_DISPATCHED);
				}
								
				// Restores the volume saved by changeVolume, clamped to the stream maximum: a
				// saved 20 on a stream whose maximum is 15 sets 15. A missing value (-1) or a
				// saved 0 leaves the system volume alone.
				int savedVolume = sharedPref.getInt("prefVolume", -1);
				if(savedVolume > 0)
				{
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int toplimit = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					if(savedVolume > toplimit) savedVolume = toplimit;
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);					
				}				
			}
			else
			{
				// The theme also has to be set before setContentView; "system" and unknown values
				// keep the default theme.
				currentTheme = sharedPref.getString("prefTheme", "system");
				if(currentTheme != null)
				{
					if(currentTheme.equals("light")) setTheme(R.style.LightTheme);
					if(currentTheme.equals("dark")) setTheme(R.style.DarkTheme);
				}
			}
						
			Logger.d("MainActivity", "startup: set view");			
			setContentView(R.layout.activity_main);
			
			// The swipe detector is given the shorter screen side, e.g. 1080 on a 1080x1920
			// display, so its scale is the same in portrait and landscape.
			Display display = getWindowManager().getDefaultDisplay();			
			int width = display.getWidth();
			int height = display.getHeight();
			{
				Logger.d("MainActivity", "startup: init swipe detector");											
				activitySwipeDetector = new ActivitySwipeDetector(this,(width < height) ? width : height);
				lowestLayout = (LinearLayout )findViewById(R.id.root_layout);
				lowestLayout.setOnTouchListener(activitySwipeDetector);
			}
			
			this.ab=getActionBar();
			
				
			Logger.d("MainActivity", "startup: init library module");						
			library = libraryClass.getInstance(this);	
			// With both email and password saved, login starts at once and ConnectionProcess stays
			// true until the first list arrives; otherwise the standard mode opens settings so the
			// user can enter them.
			if(sharedPref.getString("prefEmail", "").length()>0 && sharedPref.getString("prefPassword", "").length()>0)
			{	
				requestStartTM = System.currentTimeMillis();
				ConnectionProcess = true;
				
				updateLibraryCredentials();	
			}		
			else
			{
				if(!SelfSpeak)
				{
					Intent i = new Intent(MainActivity.this, settingsActivity.class);
					startActivityForResult(i, RESULT_SETTINGS);
				}
			}
			
			Logger.d("MainActivity", "startup: init ui");										
			tv = (TextView) findViewById(R.id.textView1);
			player_title = (TextView) findViewById(R.id.player_title);
			player_file = (TextView) findViewById(R.id.player_file);
			player_duration = (TextView) findViewById(R.id.player_duration);
			player_position = (TextView) findViewById(R.id.player_position);
			player_remain = (TextView) findViewById(R.id.player_remain);
			 
			lv = (ListView) findViewById(R.id.itemsList);
			lv.setOnItemClickListener(this);
			 
			pv = (LinearLayout) findViewById(R.id.player_view);

			// Self-speak shows only the text line; the standard mode shows the list. The player
			// panel stays hidden until a book plays.
			tv.setVisibility(SelfSpeak ? View.VISIBLE : View.GONE);
			lv.setVisibility(SelfSpeak ? View.GONE : View.VISIBLE);
			pv.setVisibility(View.GONE);
			
			playpause_button = (Button) findViewById(R.id.player_playpause);
			
			
			setupButtonListeners();
			setupAccessibilityActions();
			
			player_seekbar = (SeekBar) findViewById(R.id.player_seekbar);
			
			// Color.parseColor throws on an unknown color name; such an exception is caught by the
			// outer try and ends the rest of startup.
			tv.setTextColor(Color.parseColor(sharedPref.getString("prefFontColor", "green")));
			tv.setBackgroundColor(Color.parseColor(sharedPref.getString("prefBGColor","black")));
			((Button) findViewById(R.id.player_previos)).getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_playpause)).getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_next)).getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_slowdown)).getBackground().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_speedup)).getBackground().setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.issue_book)).getBackground().setColorFilter(0xFFFFA500, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.return_book)).getBackground().setColorFilter(0xFFFFA500, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_add_bookmark)).getBackground().setColorFilter(0xFFFFC0CB, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_open_bookmark)).getBackground().setColorFilter(0xFF1E90FF, PorterDuff.Mode.SRC_IN);
			((Button) findViewById(R.id.player_autostop)).getBackground().setColorFilter(0xFF008080, PorterDuff.Mode.SRC_IN);			
			
			Logger.d("MainActivity", "startup: init tts");														
			// A saved engine package name selects that TTS engine; an empty value uses the system
			// default. onInit is called on this activity when the engine is ready.
			String customEngine = sharedPref.getString("tts", "");
			if(customEngine.length()>0)
			{
				tts = new TextToSpeech(this,this,customEngine);
			}
			else
			{
				tts = new TextToSpeech(this,this);
			}
						
			Logger.d("MainActivity", "startup: init defaulthttpclient");																	
			client = new DefaultHttpClient();
					
			
			Logger.d("MainActivity", "startup: init sounds");																				
			click = MediaPlayer.create(this, R.raw.click3);
			back = MediaPlayer.create(this, R.raw.back);
			forward = MediaPlayer.create(this, R.raw.forward);
			backward = MediaPlayer.create(this, R.raw.backward);

			// Ticks once per second: flushes delayed speech and pulses the player
			Thread timer = new Thread() {
				public void run(){
					while(true)
					{
						// uiCallback was created on the main thread, so each message is handled
						// there even though this loop runs on its own thread.
						uiCallback.sendEmptyMessage(0);
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException e)
						{
							// An interrupt, sent from onDestroy, ends the loop.
							return;
						}
					}					
				}
			};
			timer.start();
			ticker = timer;
						
			Logger.d("MainActivity", "startup: set intent filters");
			// One receiver handles both screen on/off and Wi-Fi changes; it calls back
			// onScreenSwitch and wifiStateChanged.
			final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			screenFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			screenFilter.addAction("android.net.wifi.STATE_CHANGE");
			mReceiver = new screenReceiver (this);
			registerReceiver(mReceiver, screenFilter);
			
			// catController is built first because playController and the list callbacks refer to
			// it; it gets the settings and bookmarks menu providers before the first list opens.
			catController = new categoriesController(this, this, library, getUserBookmarks());
			catController.setSettingsProvider(new SettingsProvider(catController, this));
			catController.setBookmarksProvider(new BookmarksMenuController(catController, this));
			
			categoriesSearchTextInput = new TextInput(this,"Поиск по библиотеке.\nВведите текст", TextInput.Mode.RUSNUMERIC, "?");
			
			playController = new playerController(this, this, library);

			setController = new settingsController(this);
			
			Logger.d("MainActivity", "startup: connect to library");			
			// currentInterface must be set before openDefault/openOffline, since their results are
			// routed through it.
			currentInterface = catController;
			if(!isOfflineModeDefault())
			{
				catController.openDefault();
			}
			else
			{
				catController.openOffline();
			}
			
			sr=SpeechRecognizer.createSpeechRecognizer(this); 
			sr.setRecognitionListener(this);
		    
		    ttsCache = new TTSCache(getAssets());
		    
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Routes headset and media-button events to MediaButtonReceiver; onDestroy and the
			// forced exit in logOff unregister it.
			am.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getCanonicalName()));				        
			
			// The receiver keeps a back-reference to this activity; onDestroy only unregisters it
			// while that reference still points here.
			mBatInfoReceiver = new BatteryChangedReceiver();
			mBatInfoReceiver.mainactivity = this;
			mBatInfoReceiver.batteryHistoryTable = new BatteryLogsTable(this);
			this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			mediaButtonsController = new MediaButtonsController(this);

			// previosVersionCheckTM is 0 at startup, so the first check always runs.
			checkForNewVersion();
			

			getDownloader().setStateChangesListener(this);
			
		}
		catch (Exception e)
		{
			Logger.logException("MainActivity","Startup",e);
						
		}
	}

	/**
	 * Schedules logOff after 30 * 60 * 1000 = 1,800,000 ms; the task runs on a Timer thread, so it
	 * posts logOff to the main-thread handler.
	 */
	public void startTimer() {
		timer = new Timer();
		initializeTimerTask();
	    timer.schedule(timerTask, 30 * 60 * 1000);
	}
	
	public void initializeTimerTask() {
	    timerTask = new TimerTask() {
	    	public void run() {
	            handler.post(new Runnable() {
	               public void run() {
	            	   MainActivity.this.logOff();
	               }
	            });
	    	 
	         }
	    };
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.d("MainActivity", "onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	} 

	/**
	 * The menu is cleared and rebuilt on every open, so the items always reflect the current view
	 * and download state. Item ids are the case labels in onOptionsItemSelected and the third
	 * argument sets the order.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Logger.d("MainActivity", "onPrepareOptionsMenu");		
		menu.clear();	
		if(currentInterface == null)
		{
			return super.onPrepareOptionsMenu(menu);
		}
		
		menu.add(0,998,1151,"Отправить журнал разработчику");
		
		if (currentInterface == playController)
		{							
			// For the book in the player: a COMPLETE download offers deletion (600), any other
			// recorded state offers cancelling (601), and no state offers downloading (6) when the
			// book is already issued.
			doBookInfo currentBook = playController.currentBook(); 
			
			Downloader downloader = Downloader.getInstance(this);
			DownloadState state = downloader.getState(currentBook.id);
			
			if(currentInterface == playController && state != null)
			{
				if(state.state == DownloadState.State.COMPLETE)
				{
					menu.add(0,600,15,"Удалить загруженные аудиофайлы книги");			
				} else
				{
					menu.add(0,601,15,"Отменить загрузку");					
				}
			}
			
			// Bookshelf, author, narrator and rating items are left out while the catalog is
			// showing the downloaded-only list.
			if(!onlyDownloadedBooksOnBookshelf())
			{
				if(!isIssued(currentBook.id))
				{
					menu.add(0,8,1,"Добавить на книжную полку и начать загрузку");
				}
				else
				{
					if(state == null)
					{
						menu.add(0,6,1,"Загрузить книгу");
					}
				}
				
				menu.add(0,4,10,"Все книги автора " + currentBook.getAuthorName());
				// The narrator item is skipped when the narrator name is "?".
				if(!currentBook.getDictorName().equals("?")) menu.add(0,3,11,"Все книги диктора " + currentBook.getDictorName());
				menu.add(0,2,12,(currentBook.userRate>0 ? "Изменить" : "Установить")+ " оценку для книги");
			}
		}
		
		menu.add(0,1,100,"Настройки");
		menu.add(0, 0, 201, "Выход");		
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 6:
			{
				playController.startBookDownload();
				bookshelfStateChanged(true);
				
				break;
			}
			
			case 8:
			{
				// Stores the book before issuing it, so the download can start automatically once
				// the issue completes.
				autoStartDownloadBook = playController.currentBook();
				issueClick(null);
				break;
			}
			case 4:
			{
				booksByAuthor(playController.currentBook().getAuthorName());
				
				
				break;
			}
			case 5:
			{
				booksByAuthor(playController.currentBook().getAuthorName());
				
				break;
			}
			case 2:
			{
				new userRateDialog(playController.currentBook().userRate,this).show(getFragmentManager(), "userRateDialog");
				break;
			}
			case 3:
			{
				booksByDictor(playController.currentBook().getDictorName());
				
				break;
			}
			case 1:
			{
				if(currentInterface == playController)
				{
					// Playback is stopped before settings open; PreviosOfflineModeFlag captures
					// the offline preference so onActivityResult can detect a change.
					playController.playDone();
				}				
				PreviosOfflineModeFlag = isOfflineModeDefault();
				if(SelfSpeak) say("Настройки программы","");
				Intent i = new Intent(MainActivity.this, settingsActivity.class);
				startActivityForResult(i, RESULT_SETTINGS);
				
				
				break;
			}
			case 0:
			{
				logOff();
				break;
			}			
			case 600:
			{				
				// Deleting downloaded audio asks for confirmation; on "yes" it pauses, removes the
				// download, marks the bookshelf for reload and leaves the player, and the book
				// stays issued.
				final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				 
				alert.setIcon(android.R.drawable.ic_dialog_info);
				alert.setTitle("Удаление загруженных данных");
				alert.setMessage("Вы действительно хотите удалить загруженные данные книги?\nКнига при этом останется на книжной полке");				

				alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) 
					{
						if(currentInterface == playController)
						{												
							playController.pauseClick();
							
							Downloader downloader = getDownloader();
							downloader.remove(playController.currentBookId());
							
							bookshelfStateChanged(true);
											
							playController.playDone();
						}												
					}
				});

				alert.setNegativeButton("Нет", null);					
		
				alert.show();

				break;
			}
			case 601:
			{
				// Cancelling an unfinished download needs no confirmation and also leaves the
				// player.
				getDownloader().remove(playController.currentBookId());
				bookshelfStateChanged(true);
				playController.playDone();
				break;
			}
			case 998:
			{
				Logger.i("MainActivity", "Send journal");				
				new HTTPLogger().execute(MainActivity.this);
				break;
			}
			case 999:
			{
				Logger.logStarted = true;
				Logger.i("MainActivity", "Start journal");				
				say("Журналирование начато", "");
				break;
			}
			case 997:
			{
				Logger.logStarted = false;
				Logger.loggerTable.clean();
				say("Текущее журналирование отменено", "");
				break;
			}
		}			
		return true;
	}
		
	public void _notused_ItemsLoaded(List<QUESTION> _resources_array)
	{
		Logger.v("MainActivity", "ItemsLoaded");
		ArrayList<String> items_label=new ArrayList<String>();
		
							
			for (QUESTION iterator : _resources_array)
			{
				items_label.add(iterator.label);
			}
				
			ArrayAdapter<String> adapter =
			        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items_label);
			this.lv.setAdapter(adapter);

			updateTitle();	
	}
	
	/**
	 * Handles a pick from the self-speak list. The "search" item stops speech first so it is not
	 * captured by the recognizer and may mute music in the standard mode. A book item fetches book
	 * info; any other item asks the library for the next level of the list under response.id.
	 */
	public void itemSelected(int which)
	{
		Logger.d("MainActivity", response != null ? String.format("itemSelected%1$d",which) : " response is null");
		
		
		if (response==null) return;
		
		if(response.items.size() == 0)
		{
			say("Пустой список","");
			return;
		}
		
		if (response.items.get(which).id.equals("search"))
		{
									
			if(tts.isSpeaking())
			{
				Logger.v("tts", "force stop before voice search");
				tts.stop();							
			}

			if(!SelfSpeak && getPreferences().getBoolean("prefMuteOnVoiceSearch", false))
			{					
				mute();
			}					
			VoiceSearch();
		} else
		{
			ConnectionProcess = true;
			if(response.isbooks)
			{
					library.getBookInfo(this,response.items.get(which).id);
			} else
			{
				requestStartTM = System.currentTimeMillis();
				library.getUsersResponses(this, response.id, response.items.get(which).id);
			}			
		}
	}
	
		
	/**
	 * Self-speak back step: a paused book resumes, a playing book saves its position and closes,
	 * and in the list the library is asked for the previous level unless the list is already the
	 * root.
	 */
	private void backStep()
	{
		returnRequestTM=0;
		
		back.start();
		if(!Connected())
		{
			return;
		}
	
		if(bookListening)
		{
			if(bookPause)
			{
				if(tts.isSpeaking()) tts.stop();
				bookPause = false;
				mp.start();
			} else
			{
				storeCurrentPosition();
				bookListening = false;
				mp.stop();
				if(!SelfSpeak)
				{
					lv.setVisibility(View.VISIBLE);
					pv.setVisibility(View.GONE);
					say("backStep","");
				}
				updateTitle();
			}
		} else
		{
			if(!Connected()) return;			
		
			if (response.id.equals("root"))
			{
				updateTitle();
				return;
			}
			
			requestStartTM = System.currentTimeMillis();
			library.getUsersResponses(this, "back", "");
		}
	}
	
	/**
	 * Back is delegated so that each controller decides what going back means in its own view.
	 */
	@Override
	public void onBackPressed()
	{
		Logger.v("ui", "Back pressed");
		
		if(currentInterface != null)
		{
			currentInterface.backPress();
		}
	}

	/**
	 * Receives every list result from the library. A null result means the request failed.
	 * "issued" results are cached; a background refresh stops there. Text results do not change
	 * the screen. Book lists get BooksAdapter rows, other lists plain labels with long-click
	 * handling.
	 */
	@Override
	public void onTaskComplete(doResponse _response)
	{
		Logger.d("MainActivity", "onTaskComlete: " + (_response != null ? _response.id : "null"));		
				
		ConnectionProcess = false;
		
		if(_response == null)
		{
			response = null;
			
			incorrectCredentials = library.incorrectCredentials;
			
			// Also announces the failure; updateTitle then shows the error text in the standard
			// mode.
			ConnectionError();
			if(!SelfSpeak) updateTitle();
			return;
		}
		
		if(_response.id.equals("issued"))
		{
			issuedBooks = _response;
			if(issuedUpdateRequest)
			{
				Logger.d("MainActivity", "update issued list");				
				issuedUpdateRequest = false;
				return;
			}
		}
		
		if(!SelfSpeak)
		{
			lv.setVisibility(View.VISIBLE);
			pv.setVisibility(View.GONE);
		}

		if(_response.istextrequest) return;
		
		Logger.d("libraryActivity", "OK");
		response=_response;
		
		if(response.isbooks)
		{
			// Book rows get no list long-click because their actions come from per-row context
			// menus built from each row's tag.
			lv.setOnItemLongClickListener(null);
			booksAdapter = new BooksAdapter(MainActivity.this, catController, library, response);
			lv.setAdapter(booksAdapter);
		} else
		{
			lv.setOnItemLongClickListener(this);
			ArrayList<String> items_label = new ArrayList<String>();				
			for (QUESTION iterator:response.items)
			{
				items_label.add(iterator.label);
			}
				
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items_label); 
			this.lv.setAdapter(adapter);			
		}
		
		updateTitle();
		
		// In the standard mode the bookshelf is fetched once in the background after the first
		// list, so issue/return buttons know which books are issued.
		if(!SelfSpeak && issuedBooks == null)		
		{
			issuedUpdateRequest = true;
			library.getContentList(this,"issued");
		}	
	}

	/**
	 * toastText is a field because the runnable reads it later on the UI thread; the previous
	 * toast is cancelled so only the newest one is visible.
	 */
	public void showToastMessage(String _text)
	{
		toastText = _text;
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(toastReference != null)
				{
					toastReference.cancel();
				}
						toastReference = Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT);
		        	toastReference.show();
		        }
		    });		
	}	
	
	/**
	 * Handles two results: the system speech recognizer (REQUEST_CODE) and settingsActivity
	 * (RESULT_SETTINGS).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{			
		Logger.d("MainActivity","onActivityResult");
		
		if(requestCode == REQUEST_CODE)
		{
			recognizerIntent = null;
			
			// Undoes the mute that may have been applied before the recognizer opened.
			if(!SelfSpeak && getPreferences().getBoolean("prefMuteOnVoiceSearch", false))
			{					
				unmute();
			}
			
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if(matches.size()>0)
				{
					Logger.e("MainActivity", "VoiceSearch: " + matches.get(0));
					// A recognized system command is handled on its own and ends processing, so it
					// is never sent to the catalog search.
					if(processSystemCommand(matches.get(0).toLowerCase()))
						return;
				}
			}
			else
			{
				// Each recognizer error code gets its own toast; a cancelled dialog matches none
				// of them and shows nothing.
				if(resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)
				{
					showToastMessage("Ошибка звуковой подсистемы");
				}	else
				if(resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)
				{
					showToastMessage("Ошибка клиентского модуля");
				}
				else
				if(resultCode == RecognizerIntent.RESULT_NETWORK_ERROR)
				{
					showToastMessage("Сетевая ошибка");
				}	else
				if(resultCode == RecognizerIntent.RESULT_NO_MATCH)
				{
					showToastMessage("Не удалось распознать речь");
				}	else
				if(resultCode == RecognizerIntent.RESULT_SERVER_ERROR)
				{
					showToastMessage("Ошибка сервера");
				}	
			}
		}
		
		if (requestCode == RESULT_SETTINGS)
		{
		    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		    Logger.email = sharedPref.getString("prefEmail", "?");
		    // Self-speak mode and theme are fixed at startup, so a change restarts the whole
		    // process instead of updating the running views.
		    if(SelfSpeak != sharedPref.getBoolean("prefSelfSpeak", false))
		    {
		    	Logger.d("MainActivity", "SelfSpeak changed - restart");
		    	restart();
		    	return;
		    }
		    
			if(!SelfSpeak && !sharedPref.getString("prefTheme", "system").equals(currentTheme))
			{
    			Logger.d("MainActivity", "Theme changed - restart");    			    			
		    	restart();
		    	return;
			}
			
			// A changed offline preference reopens the catalog in the new mode and skips the
			// credential check below.
			if(PreviosOfflineModeFlag != isOfflineModeDefault())
			{
				if(isOfflineModeDefault())
				{
					ForceOnline=false;
	    			catController.openOffline();
				} else
				{
		    		catController.openDefault();
				}
				
				return;
			}
			
			// When updateCredentials reports changed credentials, any book being played is stopped
			// and the catalog reopens under the new account.
			if(library.updateCredentials(sharedPref.getString("prefEmail", ""), sharedPref.getString("prefPassword", "")))
			{
				if(pauseOnSettings)
				{
					bookPause=false;
					bookListening=false;
					mp.stop();					
				}
				
				catController.openDefault();
			} else
			if(pauseOnSettings)
			{
				bookPause=false;
				mp.start();
			}
		}	
		
		// After a successful recognition that was not a system command, the top match becomes a
		// catalog search.
		if(currentInterface!=null && requestCode==REQUEST_CODE)
		{			
			postVoiceSearch();
			
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if(matches.size()>0)
				{
					catController.search(matches.get(0));
				}				
			}			
		}
	}

	/**
	 * Refreshes the header and the spoken summary for the current list. A null response shows the
	 * connection error instead. The first call prepends a welcome phrase.
	 */
	public void updateTitle()
	{
		Logger.d("updateTitle", response != null ? response.label : "response is null");
		
	
		if(response == null)
		{
			tv.setText("Ошибка подключения" + (incorrectCredentials ? ": проверьте учетные данные" : ""));
						
			if(ab != null)
			{
				ab.setSubtitle("Ошибка подключения" + (incorrectCredentials ? ": проверьте учетные данные" : ""));					 				
			}			
			return;
		}		
		
		if(ab != null)
		{
			ab.setSubtitle(response.label);					 				
		}					
		
		String utterance = response.label;
		
		if(firstSpeek)
		{
			firstSpeek=false;
			utterance = "Добро пожаловать в библиотеку Пример.\r\n"+utterance;
		}		
		
			
		Integer position = 0;
		
		if(response.items.size()>0)
		{
			tv.setText(response.label);
			// The stored cursor is reset to 0 when the list is new or has shrunk: a stored 7 for a
			// list of 5 items becomes 0, and the spoken text reads "item 1 of 5".
			if(!stored_positions.containsKey(response.id)||!(stored_positions.get(response.id)<response.items.size()))
			{
				stored_positions.put(response.id, 0);		
			} else
			{
				position=stored_positions.get(response.id);
			}
			
			tv.setText(String.format("%1$s.\r\nПункт %2$d из %3$d.", response.items.get(position).label, position+1, response.items.size()));
		}
		
		else
		{
			tv.setText("Пустой список");
		}
				
		// position is 0 for an empty list, so the empty-list phrase is chosen here.
		if(position<response.items.size())
		{
			utterance = String.format("%1$s.\r\n%2$s.\r\nПункт %3$d из %4$d.", utterance, response.items.get(position).label, position+1, response.items.size());
		}
		else
		{
			utterance = utterance + ".\r\nПустой список.";
		}
		
		// Self-speak reads the summary aloud; the standard mode sets the window's content
		// description and sends a window-state event so the screen reader announces the list
		// title.
		if(SelfSpeak)
		{
			say(utterance, "");			
		} else
		{
			Logger.d("MainView", "SendAccessibilityEvent");
			getWindow().getDecorView().setContentDescription(response.label);
			getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		}
	}		
		
	@Override
	public void onInit(int status)
	{
		Logger.v("tts", "onInit");
		
		if (status == TextToSpeech.SUCCESS)
		{
			
			// The progress listener is installed before anything is spoken so that tagged
			// utterances reach onDone.
			tts.setOnUtteranceProgressListener(utteranceProgressListener);
			
			Logger.v("tts", "Initialization successeful");			
									
			Locale russian;
			russian = new Locale("ru", "RU");
		    
		    // Uses ru-RU when the engine has voice data for it, otherwise the device locale.
		    if (tts.isLanguageAvailable(russian)!=TextToSpeech.LANG_MISSING_DATA && tts.isLanguageAvailable(russian)!=TextToSpeech.LANG_NOT_SUPPORTED)
		    {
		        result = tts.setLanguage(russian);
		      }
		      else
		      {
		        result = tts.setLanguage(Locale.getDefault());
		      }

			// Text requested during startup is spoken now and cleared so it is not repeated.
			ttsStarted = true;			
			if(ttsOnInitSay.length()>0)
			{
				say(ttsOnInitSay,"");
				ttsOnInitSay = "";				
			}
		}
		else
		{
			Logger.e("TTS", "Initilization Failed");
		}
	}

	/**
	 * Runs on the TTS thread; anything that touches views or controllers is posted to the UI
	 * thread. The utterance id chooses what happens after a phrase ends.
	 */
	UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {		
		public void onStart(java.lang.String utteranceId)
		{
			Logger.d("TTS", "onStart ( utteranceId :" + utteranceId + " ) ");						
		};
		
		public void onError(java.lang.String utteranceId)
		{
			Logger.d("TTS", "onError ( utteranceId :" + utteranceId + " ) ");			
			
		};

		@Override
		public void onDone(String utteranceId)
		{
			Logger.d("TTS", "onDone ( utteranceId :" + utteranceId + " ) ");
			
			// "bottom2top" replays the swipe-up action once its announcement ends.
			if(utteranceId.equals("bottom2top"))
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						bottom2top();
					}
				});
				return;
			}
			else if(utteranceId.equals("seconds2text_test"))
			{
				// Steps through the test durations, speaking each one after the previous finishes;
				// afterwards the id also falls through to currentInterface.
				mBatInfoReceiver.seconds2text_test_Id++;
				if(mBatInfoReceiver.seconds2text_test_Id < BatteryChangedReceiver.seconds2text_tests.length)
				{
					say(BatteryChangedReceiver.seconds2text(BatteryChangedReceiver.seconds2text_tests[mBatInfoReceiver.seconds2text_test_Id]),"seconds2text_test");
				}
			}
			
			if(utteranceId.equals("ttssample"))
			{
				return;				
			}
			
			// "exit" is the farewell phrase; logging off waits until it has been spoken.
			if(utteranceId.equals("exit"))
			{
				logOff();
				return;
			}
			
			// The confirmation windows start only when the prompt has finished, replacing the +60
			// s value set while it was spoken.
			if(utteranceId.equals("quitRequest"))
			{	
				quitRequestTM=System.currentTimeMillis();
				return;
			}
			
			if(utteranceId.equals("returnRequest"))
			{	
				returnRequestTM=System.currentTimeMillis();
				return;
			}
			
			// Other ids go to the active controller, which chains its own actions on phrase
			// completion.
			if(currentInterface != null)
			{
				postUtteranceId = utteranceId;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						currentInterface.onUtteranceComplete(postUtteranceId);
					}
				});
			}
			
		};

	};	

    /**
     * Receives the one-second ticks on the main thread: speaks deferred text, then pulses the
     * player while playback is the active view.
     */
    private Handler uiCallback = new Handler() {
    	
	  @Override
	  public void handleMessage(Message msg) 
	  {
		if(ttsAfterInitSay.length() > 0)
		{
			String pendingSay = ttsAfterInitSay;
			ttsAfterInitSay = "";
			say(pendingSay, "");
		}
		if(currentInterface == playController)
		{
			playController.pulse();
		}
	  }	    
	};
	
	@Override
	public void bottom2top() 
	{
		bottom2top(false);
	}

	/**
	 * forced=true comes from hardware keys and bypasses blockControls; swipes pass false. Gestures
	 * do nothing in the standard mode apart from clearing the pending return book.
	 */
	public void bottom2top(boolean forced)
	{
		mBatInfoReceiver.reset();
		
		if(returnRequestBookId != null)
		{
			returnRequestBookId = null;
		}

		if(!forced && blockControls) return;
		
		if(!SelfSpeak)
		{
			return;
		}
		
		// Stops any listening recognizer so a gesture never races an ongoing voice search.
		sr.cancel();
		
		back.start();
		// A swipe up within 3000 ms of a quit prompt opens program settings instead of the usual
		// action.
		if(System.currentTimeMillis()-quitRequestTM<=3000)
		{
			say("Настройки программы","");
			Intent i = new Intent(MainActivity.this, settingsActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);

			
			return;
		}
		
		if(currentInterface != null)
		{
			currentInterface.bottom2top();
		}
	}
	
	

	@Override
	public void left2right()
	{
		left2right(false);
	}
	
	public void left2right(boolean forced)
	{
		mBatInfoReceiver.reset();
		
		if(returnRequestBookId != null)
		{
			returnRequestBookId = null;
		}
		
		if(!forced && blockControls) return;
		
		if(!SelfSpeak)
		{
			return;
		}
		sr.cancel();
		
		forward.start();
		
		if(currentInterface != null)
		{
			currentInterface.left2right();
		}
	}
	
	@Override
	public void right2left()
	{
		right2left(false);
	}

	public void right2left(boolean forced)
	{
		mBatInfoReceiver.reset();
		
		if(returnRequestBookId != null)
		{
			returnRequestBookId = null;
		}
		
		if(!forced && blockControls) return;
		
		if(!SelfSpeak)
		{
			return;
		}
		
		sr.cancel();
		
		backward.start();
		if(currentInterface != null)
		{
			currentInterface.right2left();
		}
	}

	@Override
	public void top2bottom()
	{
		top2bottom(false);
	}
	
	public void top2bottom(boolean forced)
	{
		// Unlike the other directions this swipe keeps returnRequestBookId, because it is the
		// gesture that confirms a pending return.
		userActivity();
		
		if(!forced && blockControls) return;
		
		if(!SelfSpeak) return;

    	sr.cancel();		

		click.start();
		// A pending quit or return request is confirmed by a swipe down within three seconds
		if(System.currentTimeMillis()-quitRequestTM<=3000)
		{
			say("Выход из программы",  "exit");
			return;
		}
		
		// Confirms a pending return; the result goes to the player if it is active, otherwise to
		// the catalog.
		if(System.currentTimeMillis()-returnRequestTM<=3000 && returnRequestBookId != null)
		{
			playerBookReturned = true;
			library.returnContent(currentInterface != catController ? playController : catController, returnRequestBookId);			
			return;
		}
		
		if(currentInterface != null)
		{
			currentInterface.top2bottom();
		}		
	}


	/**
	 * Three taps open settings; the disable3TapSettings preference turns this off. Playback is
	 * closed first so the settings list replaces the player.
	 */
	@Override
	public void threeTouchInRow()
	{
		mBatInfoReceiver.reset();
		
		if(getPreferences().getBoolean("disable3TapSettings", false))
		{
			return;
		}
		
		if(blockControls) return;
		
		if(currentInterface == playController)
		{
			playController.playDone();
		}
		
		catController.openSettings();
	}
		
	
	/**
	 * Moves the self-speak cursor or the playing file by direction (+1 or -1). Any pending return
	 * confirmation is dropped.
	 */
	private void navigate(int direction)
	{
		returnRequestTM=0;
		
		if(bookListening)
		{
			if(bookPause)
			{
				if(tts.isSpeaking()) tts.stop();
				mp.start();
				bookPause=false;
			} else
			{
				if(direction>0)
				{
					if(mp.bookEnd())
					{
						if(SelfSpeak) say("Конец книги", "");
						else Toast.makeText(this, "Конец книги", Toast.LENGTH_SHORT).show();
						return;
					}			
				}				
				int newFileId=mp.fileid;
				newFileId+=direction;
				// The file index is clamped to 0..playlist size.
				if(newFileId<0) newFileId=0;
				
				if(newFileId>mp.playlist.size()) newFileId=mp.playlist.size();
				
				playFile(newFileId);
			}			
		} else
		{
			if(!Connected()) return;
						
			if (response.items.size()==0)
			{
				say("Пустой список", "");			
				return;
			}
			
			// The list cursor wraps: with 5 items, +1 from index 4 gives 5, which becomes 0, and
			// -1 from 0 becomes 4.
			Integer newPosition=stored_positions.get(response.id)+direction;

			if (newPosition<0)
			{
				newPosition=response.items.size()-1;			
			}

			if (newPosition==response.items.size())
			{
				newPosition=0;
			}

			stored_positions.put(response.id, newPosition);


			String utterance = String.format("%1$s.\r\n" + "Пункт %2$d из %3$d.",response.items.get(newPosition).label, newPosition+1, response.items.size());
			tv.setText(utterance);
			say(utterance,"");
		}		
	}
		
	/**
	 * Book info fetched here only matters for the download chain: when addToDownloadQueue is set,
	 * the book is queued once and the flag is cleared.
	 */
	@Override
	public void onBookInfoComplete(doBookInfo _book)
	{
		ConnectionProcess=false;
		
		if(_book == null)
		{
			
			incorrectCredentials = library.incorrectCredentials;
			
			ConnectionError();
			return;
		}

				
		if(addToDownloadQueue)
		{
			addToDownloadQueue = false;
			Downloader downloader = Downloader.getInstance(this);
			downloader.add(_book);			
		}
						
		return;
	}
		
	private void playFile(int _fileid)
	{
		playFile(_fileid, 0);
	}
	
	/**
	 * Starting from file 0 is treated as (re)starting the book at _position. Any other file index
	 * is played directly.
	 */
	private void playFile(int _fileid, int _position)
	{
		if(_fileid == 0)
		{
			if(mp.isPlaying())
			{
				mp.stop();
			}
			// Each start gets a distinct utterance id, e.g. "bookBegin3" for the third start, and
			// the announcement says "resume" when _position is above 0.
			startCounter++;
			bookBeginPos = _position;
			if(SelfSpeak)
			{
				say(_position > 0 ? "Возобновление прослушивания" : "Начало книги", String.format("bookBegin%1$d", startCounter));
			} else
			{
				// Without self-speak nothing waits for the announcement, so playback starts at
				// once after the toast.
				Toast.makeText(MainActivity.this, _position > 0 ? "Возобновление прослушивания" : "Начало книги", Toast.LENGTH_SHORT).show();
				startPlayback();
			}
		}
		else
		{
			bookEndAnnounced = false;
			mp.playfile(_fileid);
		}
	}
	
	@Override
	public void say(String text, String stringId)
	{
		try
		{
			// A cached clip replaces speech; the engine is stopped so the two do not overlap. A
			// clip sends no utterance callback, so "exit" waits 1500 ms on this thread and then
			// logs off directly.
			if(ttsCache.play(text))
			{
				if(tts.isSpeaking())
				{
					tts.stop();
				}
				
				if(stringId.equals("exit"))
				{
					Thread.sleep(1500);
					logOff();
				}

				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		say(text, stringId, false, false);
	}
	
	/**
	 * Main speech path. In the standard mode text becomes a toast unless forceSpeech is set; with
	 * forceToast set and forceSpeech not set, nothing is shown. Exceptions are logged, not thrown.
	 */
	@Override
	public void say(String text, String stringId, boolean forceSpeech, boolean forceToast)
	{
		try
		{		
			if(!forceSpeech && !SelfSpeak)
			{
				if(!forceToast)
				{
					toastText = text;			
					runOnUiThread(new Runnable() {
						public void run()	{
							if(toastReference != null)	{
								toastReference.cancel();			        	
						    }
							toastReference = Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT);
						    toastReference.show();
			    		}
				    });
				}
				return;
			}			
						
			HashMap<String, String> toSpeak = null;
			// Only utterances with a non-empty id carry an id parameter, and only those produce
			// callbacks that onDone can match.
			if(stringId.length()>0)
			{
				toSpeak = new HashMap<String, String>();
				toSpeak.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,stringId);				
			}			
			
			Logger.v("tts", "say: " + text + (stringId.length()>0 ? " (stringId: "+stringId+")" : "") );
			
			// QUEUE_FLUSH drops whatever is queued, so each phrase cuts off the previous one.
			// Before init only the latest requested text is kept.
			if(ttsStarted)
			{
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, toSpeak);
			}
			else
			{
				Logger.v("tts", "tts not started");
				ttsOnInitSay = text;
			}
		}
		catch(Exception e)
		{
			Logger.logException("MainActivity", "say(" + text + "," + stringId + "," + forceSpeech + "," + forceToast + ") exception", e);
		}		
	}
	
	@Override
	public void left2right_long(int repeatCount)
	{
		mBatInfoReceiver.reset();
		
		if(returnRequestBookId != null)
		{
			returnRequestBookId = null;
		}
		
		if(blockControls) return;
		
		if(!SelfSpeak)
		{
			return;
		}
		

		currentInterface.left2right_long(repeatCount);
	}
	

	@Override
	public void right2left_long(int repeatCount)
	{
		mBatInfoReceiver.reset();
		
		if(returnRequestBookId != null)
		{
			returnRequestBookId = null;
		}
		
		if(blockControls) return;

		if(!SelfSpeak)
		{
			return;
		}
		
		currentInterface.right2left_long(repeatCount);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		Logger.d("MainActivity", String.format("onKey (%1$d,%2$d)",keyCode, event.getKeyCode()));
		return false;
	}

	/**
	 * Key handling order: media buttons, then registered listeners, then the configurable
	 * direction keys (and volume keys in self-speak), then system keys. Direction actions fire on
	 * key up, long actions during auto-repeat.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.d("MainActivity", String.format("onKeyDown (%1$d,%2$d) flags: " + event.getFlags() + " repeat count: " + event.getRepeatCount(), keyCode, event.getKeyCode()));
		
		// Media keys are consumed on both down and up; the press is handled here on key down by
		// mediaButtonsController.
		if(isMediaButton(keyCode))
		{
			if(mediaButtonsController!=null)
			{
				mediaButtonsController.onMediaButtonPress(event);
			}
			return true;
		}

		isKeyDown = true;
		
		// A registered listener, such as a text-input screen, can take every key before the
		// navigation mapping.
		for(keyboardListenerInterface kli : keyboardListeners)
		{
			if(kli.onKeyDown(keyCode, event))
			{
				return true;
			}
		}
		
		if(keyCode == getPreferences().getInt("prefUpKey", KeyEvent.KEYCODE_DPAD_UP) ||
				keyCode == getPreferences().getInt("prefDownKey", KeyEvent.KEYCODE_DPAD_DOWN) ||
				keyCode == getPreferences().getInt("prefLeftKey", KeyEvent.KEYCODE_DPAD_LEFT) ||
				keyCode == getPreferences().getInt("prefRightKey", KeyEvent.KEYCODE_DPAD_RIGHT)
				|| (isSelfSpeak() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)))
		{			
			// A key held for more than a second acts as a long swipe
			if(event.getRepeatCount()==0)
			{
				// The first press records its time and clears the long-press mark.
				keyDownTimestamp = System.currentTimeMillis();
				eventProcessedOnKeyDown = false;
			}
			else
			{
				// Once a repeat arrives more than 1000 ms after the first press, the long action
				// fires once. Example: Down held, a repeat at 1050 ms calls top2bottom_long; later
				// repeats and the key-up then do nothing. Up maps to bottom2top_long, Left to
				// right2left_long, Right to left2right_long.
				long interval = System.currentTimeMillis() - keyDownTimestamp;
				if(interval > 1000 && !eventProcessedOnKeyDown)
				{
					eventProcessedOnKeyDown = true;
					if(keyCode == getPreferences().getInt("prefUpKey", KeyEvent.KEYCODE_DPAD_UP))
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								bottom2top_long(0);
							}
						});								
						return true;
					}
					
					if(keyCode == getPreferences().getInt("prefDownKey", KeyEvent.KEYCODE_DPAD_DOWN))
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								top2bottom_long(0);
							}
						});								
						return true;						
					}
					
					if(keyCode == getPreferences().getInt("prefLeftKey", KeyEvent.KEYCODE_DPAD_LEFT))
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								right2left_long(0);
							}
						});								
						return true;
					}
					
					if(keyCode == getPreferences().getInt("prefRightKey", KeyEvent.KEYCODE_DPAD_RIGHT))
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								left2right_long(0);
							}
						});								
						return true;
					}				
				}
			}
			
			return true;
		}
		
		// In self-speak mode, unless prefDoNotBlockHome is set, Menu, Home and Back are swallowed;
		// otherwise Back is handled on key down through onBackPressed.
		boolean blockSystemKeys = (SelfSpeak && !getPreferences().getBoolean("prefDoNotBlockHome", false));
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU && blockSystemKeys)
		{
			return true;
		}
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_HOME && blockSystemKeys)
		{
			return true;
		}
					
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{						
			if(!blockSystemKeys) onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		Logger.d("MainActivity", String.format("onKeyUp (%1$d,%2$d) flags: " + event.getFlags() + " repeat count: " + event.getRepeatCount(), keyCode, event.getKeyCode()));
				
		if(isMediaButton(keyCode))
		{
			return true;
		}

		isKeyDown = false;
		
		for(keyboardListenerInterface kli : keyboardListeners)
		{
			if(kli.onKeyUp(keyCode, event))
			{
				return true;
			}
		}
		
		// A short press, one where no long action fired, runs the matching gesture with
		// forced=true so it works even while blockControls is set.
		if(!eventProcessedOnKeyDown)
		{			
			if(keyCode == getPreferences().getInt("prefUpKey", KeyEvent.KEYCODE_DPAD_UP))
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						bottom2top(true);
					}
				});				
				return true;
			}
			
			if(keyCode == getPreferences().getInt("prefDownKey", KeyEvent.KEYCODE_DPAD_DOWN))
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						top2bottom(true);
					}
				});				
				return true;				
			}
			
			if(keyCode == getPreferences().getInt("prefLeftKey", KeyEvent.KEYCODE_DPAD_LEFT))
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						right2left(true);
					}
				});				
				return true;
			}
			
			if(keyCode == getPreferences().getInt("prefRightKey", KeyEvent.KEYCODE_DPAD_RIGHT))
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						left2right(true);
					}
				});				
				return true;
			}
		}
		
		// Reset here so the next press starts clean.
		eventProcessedOnKeyDown = false;
		
		// In self-speak mode volume keys change the music stream by one step on release, and the
		// change is spoken.
		if(isSelfSpeak() && (keyCode == getPreferences().getInt("prefVolumeUpKey", KeyEvent.KEYCODE_VOLUME_UP)
				|| keyCode == getPreferences().getInt("prefVolumeDownKey", KeyEvent.KEYCODE_VOLUME_DOWN)))
		{
			changeVolume(keyCode == getPreferences().getInt("prefVolumeUpKey", KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1);
			return true;
		}
		
		// The tempo and jump keys default to 0, so until one is configured only a key with code 0
		// matches it.
		if(keyCode == getPreferences().getInt("prefTempoIncKey", 0))
		{
			currentInterface.increaseSpeedPress();
			return true;
		} else if(keyCode == getPreferences().getInt("prefTempoDecKey", 0))
		{
			currentInterface.decreaseSpeedPress();
			return true;
		} else if(keyCode == getPreferences().getInt("prefSearchKey", 0))
		{
			jumpTo(1);
			return true;
		} else if(keyCode == getPreferences().getInt("prefBookshelfKey", 0))
		{
			jumpTo(2);
			return true;
		} else if(keyCode == getPreferences().getInt("prefRootKey", 0))
		{
			jumpTo(3);
			return true;
		}
				
		boolean blockSystemKeys = (SelfSpeak && !getPreferences().getBoolean("prefDoNotBlockHome", false));
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU && blockSystemKeys)
		{
			return true;
		}
		
		// When Home is not blocked the home screen is launched by hand; preventFocusRestoreTM
		// stops onWindowFocusChanged from pulling the activity back.
		if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			if(!blockSystemKeys)
			{

				preventFocusRestoreTM = System.currentTimeMillis(); 
				Intent gohome = new Intent(Intent.ACTION_MAIN);
				gohome.addCategory(Intent.CATEGORY_HOME);
				gohome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(gohome);
			}			
			return true;
		}
		
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{						
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		Logger.d("MainActivity", String.format("onKeyLongPress (%1$d,%2$d)",keyCode, event.getKeyCode()));
		
		// A long press of Power is consumed here and not passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_POWER)
		{
			return true;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
       super.onWindowFocusChanged(hasFocus);
       
       Logger.e("MainActivity", "WindowFocusChanged(" + (hasFocus ? "true" : "false") + ")");
       
       // In blocking self-speak mode, losing focus closes system dialogs and reorders the activity
       // to the front, unless the activity gave up the screen on purpose within the last 3000 ms.
       if(SelfSpeak && !getPreferences().getBoolean("prefDoNotBlockHome", false) && !hasFocus && (System.currentTimeMillis() - preventFocusRestoreTM) >= 3000)
       {
           Logger.e("MainActivity", "process Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
           this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
           bringToFront();
       }
	}
	

	@Override
	public void onScreenSwitch(boolean _screenOn)
	{
		mBatInfoReceiver.reset();
		
		// Only blocking self-speak mode reacts beyond recording screenOff.
		screenOff = !_screenOn;
		if(SelfSpeak && !doNotBlockHome())
		{
			// Turning the screen on unblocks controls and brings the activity forward; turning it
			// off closes system dialogs and announces the change.
			if(_screenOn)
			{
				{
					say("Экран включен.", "updateUI");
				}

			
				Logger.d("MainActivity", "Resume");
				blockControls = false;
	
				
				bringToFront();
			} else
			{
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
							
							
				say("Экран выключен.","");
			}
		}
	}
	
	private void httpLog()
	{
		HttpClient httpclient = new DefaultHttpClient();
		try {
		    HttpPost httppost = new HttpPost("http://192.168.5.64/");
		    
		    HttpResponse response = httpclient.execute(httppost);
		    
		    int responseStatus = response.getStatusLine().getStatusCode();
			if (responseStatus == HttpStatus.SC_OK)
			{
				Logger.d("httpLog", "OK");
			}
		    response.getEntity().getContent().close();
		}
		catch (Exception e)
		{
			Logger.d("httpLog", "Exception: " + e.getMessage());
		}

	}

	@Override
	public void onReturnContentComplete(Boolean success, String bookId) {

		// The visible book row is switched to the not-issued state.
		bookStateChanged(bookId, new BookState(false, null));
	}

	@Override
	public void onIssueContentComplete(Boolean success, String bookId) {
		ConnectionProcess=false;
		
		// A null success means the request failed; a non-null value marks the row as issued.
		if(success==null)
		{
			incorrectCredentials = library.incorrectCredentials;
			
			ConnectionError();
			return;
		}		
		
		bookStateChanged(bookId, new BookState(true, null));
		
		say("Книга добавлена на книжную полку","");
		
		// Step two of the context-menu download chain: after issuing, book info is fetched and
		// onBookInfoComplete queues the download.
		if(addToDownloadQueue)
		{
			library.getBookInfo(this, bookId);
		}
	
		return;
	}	
	
	/**
	 * Set by the context menu's download item and cleared once onBookInfoComplete has queued the
	 * book.
	 */
	private boolean addToDownloadQueue = false;
	
	@Override
	public void top2bottom_long(int repeatCount)
	{
		mBatInfoReceiver.reset();
		
		if(blockControls) return;
		
		if(!SelfSpeak) return;
		
		if(currentInterface !=null)
		{
			currentInterface.top2bottom_long(repeatCount);
		}
	}
	
	@Override
	public void bottom2top_long(int repeatCount)
	{
		userActivity();		
		if(returnRequestBookId != null)
		{
			returnRequestBookId = null;
		}
		
		if(blockControls) return;
		
		if(!SelfSpeak) return;

		clearWaitedRequests();
		
		// The first long swipe up on a book asks for confirmation: returnRequestTM is set 60 s
		// ahead so the window stays open while the prompt plays, and onDone later resets it to
		// now.
		returnRequestBookId = currentInterface.currentBookId();
		if(repeatCount == 0 && returnRequestBookId != null && SelfSpeak)
		{
			returnRequestTM = System.currentTimeMillis() + 60 * 1000;
			Downloader downloader = Downloader.getInstance(this);
			// Reads the download state of the book; the result is not used here.
			downloader.getState(currentInterface.currentBookId());
			say("Чтобы снять книгу с книжной полки, проведите вниз.", "returnRequest");
		}
		else
		{
			// Repeats of the long swipe, or a view with no current book, are handled by the
			// controller.
			currentInterface.bottom2top_long(repeatCount);
		}
		
	}
	
	/**
	 * Besides answering, it speaks a "connecting" notice when false, and with no list at all it
	 * starts a new catalog load.
	 */
	public boolean Connected()
	{
		
		if(ConnectionProcess)
		{
			Logger.d("MainActivity", "Connected? = FALSE (connection process)");
			say("Выполняется подключение к библиотеке", "");
			return false;
		}
		
		if(response==null) 
		{
			Logger.d("MainActivity", "Connected? = FALSE (response is null)");
			say("Выполняется подключение к библиотеке", "");
			catController.openDefault();
			
			return false;
		}
		Logger.d("MainActivity", "Connected? = TRUE");
		
		return true;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		return super.dispatchPopulateAccessibilityEvent(event);		
	}	
	
	/**
	 * Drops ForceOnline so the next offlineMode() call returns to the saved preference.
	 */
	private void ConnectionError()
	{
		ForceOnline = false;
		say("Не удалось подключиться к библиотеке" + (library.incorrectCredentials ? " - проверьте учётные данные" : ""), "");
	}		

	/**
	 * Opens the system recognizer dialog in Russian; the result arrives in onActivityResult under
	 * REQUEST_CODE.
	 */
	private void VoiceSearch()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);


		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru");
		intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "ru");

		startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * Player panel button handlers: each counts as user activity and acts only while the player is
	 * the active view.
	 */
	public void previosClick(View v)
	{
		userActivity();
		if(currentInterface == playController)
		{
			playController.right2left();
		}
	}	
	
	public void nextClick(View v)
	{
		userActivity();
		if(currentInterface == playController)
		{
			playController.left2right();
		}
	}

	public void pauseClick(View v)
	{
		userActivity();
		
		if(currentInterface == playController)
		{
			playController.playPauseClick();
		}
	}
	
	public void issueClick(View v)
	{
		userActivity();
		if (currentInterface == playController)
		{	
			library.issueContent(playController, playController.currentBookId());
		}
	}
	
	/**
	 * Asks before returning a book; the message warns that downloaded data will be removed when
	 * the download is complete. playerBookReturned makes onPlayDone reload the bookshelf.
	 */
	public void returnClick(View v)
	{
		userActivity();
		if (currentInterface == playController)
		{
			DownloadState state = getDownloader().getState(playController.currentBookId());
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Снятие с книжной полки");
		    alert.setMessage("Вы действительно хотите снять книгу с книжной полки?" + 
		    ((state!=null && state.state == DownloadState.State.COMPLETE) ? "При этом будут удалены загруженные данные книги" : ""));
		 
		    alert.setPositiveButton("Да", new DialogInterface.OnClickListener() 
		    {public void onClick(DialogInterface dialog,int which)
		            {
				    	playerBookReturned = true;
				    	library.returnContent(playController, playController.currentBookId());
		            }
		    });
		 
		    alert.setNegativeButton("Нет", null);
		 
		    alert.show();
		}
	}

	
	/**
	 * Announces Wi-Fi changes in self-speak mode only.
	 */
	@Override
	public void wifiStateChanged(boolean connected, String ssid)
	{			
		if(!SelfSpeak) return;
		if(System.currentTimeMillis()-startupTM<3000) return;
	
		if(connected)
		{
			say("Подключена беспроводная сеть " + ssid, "");
		} else
		{
			say("Беспроводная сеть недоступна","");
		}
	}

	
	private boolean isIssued(String bookId)
	{
		return library.isIssued(bookId);
	}
	
	/**
	 * Any exception, including a missing phone permission, yields "?".
	 */
	@Override
	public String getIMEI()
	{		
		String IMEI = "";

		try {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		    IMEI = telephonyManager.getDeviceId();
		} catch(Exception e) {
			Logger.d("libraryClass", "get IMEI exception: " + e.getMessage());
			IMEI = "?";
		}
		
		return IMEI;
	
	}

	/**
	 * Stops playback first. With no session (still connecting or no list) the activity releases
	 * its receivers, TTS and media-button registration and finishes at once. Otherwise the library
	 * logs off and onLogOff finishes.
	 */
	private void logOff()
	{
		try
		{
		
		if(currentInterface == playController)
		{
			playController.playDone();
		}
		
		Logger.d("MainActivity","logOff");		
		if(ConnectionProcess || response == null)
		{
			Downloader downloader = Downloader.getInstance(this);
			downloader.isWorking(true);			
			
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getCanonicalName()));				        
			
			tts.shutdown();
			tts =null;
			unregisterReceiver(mReceiver);																	
			mReceiver = null;
			
			// Both fields are nulled after unregistering so onDestroy does not unregister them a
			// second time.
			unregisterReceiver(mBatInfoReceiver);
			mBatInfoReceiver = null;
			
			
			preventFocusRestoreTM = System.currentTimeMillis();
			Logger.d("MainActivity", "force exit");
			finish();
						
			return;
		}
		
		if(!ConnectionProcess && response != null)
		{		
			Logger.d("MainActivity","logOff request");
			library.logOff(this);
			
		} 			
		}
		catch (Exception e)
		{
			Logger.logException("MainActivity", "logOff", e);									
		}
	}
	
	@Override
	public void onLogOff()
	{
		Logger.d("MainActivity","onLogOff request done (exit)");
		finish();				
	}
	
	/**
	 * Shows the player panel on the next layout pass in the standard mode, with the issue or
	 * return button chosen by the book's issued state. A book already loaded restarts from file 0;
	 * otherwise the playlist is loaded and playback starts at bookBeginPos or at file 0.
	 */
	private void startPlayback()
	{
		if(!SelfSpeak && pv.getVisibility()!=View.VISIBLE)
		{			
			pv.post(new Runnable() {
				@Override
				public void run() {
					Logger.d("MainView", "Show player");
					lv.setVisibility(View.GONE);
					pv.setVisibility(View.VISIBLE);

					Button issue = (Button) findViewById(R.id.issue_book);
					Button returnBook = (Button) findViewById(R.id.return_book);
					if(issue != null && returnBook != null)
					{
						boolean isIssued = isIssued(book.id);
						issue.setVisibility(isIssued ? View.GONE : View.VISIBLE);
						returnBook.setVisibility(isIssued ? View.VISIBLE : View.GONE);
					}
					
					focusPlayPause();
				}
			});
		}		
		
		if(bookListening)
		{	
			bookPause=false;			
			
			mp.playfile(0);
		} else
		{
			// Flags are reset before the first file so a previous book's pause or end announcement
			// does not leak into this one.
			previosPositionSavePosition=System.currentTimeMillis();			
			mp.setPlaylist(book.resources,book.m3u);			
			bookListening=true;
			onCallPause = false;
			bookEndAnnounced = false;

			if(tts.isSpeaking())
			{
				tts.stop();
			}				
			bookPause=false;

			playedFile=-1;						
			if(bookBeginPos > 0)
			{
				mp.playposition(bookBeginPos);
			}
			else
			{
				mp.playfile(0);
			}			
		}
	}
		
	@Override
	public String getVersion()
	{
		return getVersion(false);
	}
		
	/**
	 * Adds " SS on" in self-speak mode unless plain is requested; the version check sends the
	 * plain form.
	 */
	public String getVersion(boolean plain)
	{
		String currentVersionName = "?";

		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersionName = pInfo.versionName;
		}
		catch(Exception e)
		{
		}

		return currentVersionName + "" + ((!plain && SelfSpeak) ? " SS on" : "");
	}
	
	public String getTextVersion()
	{
		String currentVersionName = "?";

		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersionName = pInfo.versionName;
			
		}
		catch(Exception e)
		{
		}

		return currentVersionName + "";
	}
	
	/**
	 * A position before the end is saved as a bookmark; at or past totalDuration the bookmark is
	 * removed so the book opens from the start next time.
	 */
	private void storeCurrentPosition()
	{
		Bookmarks bookmarks = new Bookmarks(this);
		if(mp.getCurrentPosition()<mp.totalDuration)
		{
			bookmarks.set(book.id, mp.getCurrentPosition());				
		} else
		{
			bookmarks.unset(book.id);				
		}
	}

	@Override
	public void connectionError()
	{
		incorrectCredentials = library.incorrectCredentials;
	
		ConnectionError();
		if(!SelfSpeak) updateTitle();
	}		
	
	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);				
	}
	
	@Override
	public preferencesInterface preferences()
	{
		return this.preferences;
	}
	
	public void mute()
	{
		Logger.d("MainActivity", "mute");		
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The current level is saved so that unmute can restore it.
		STREAM_MUSIC_VOLUME = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	public void unmute()
	{
		Logger.d("MainActivity", "unmute");				
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, STREAM_MUSIC_VOLUME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}	
	
	/**
	 * Switches to the player view before the controller starts, so progress updates find the panel
	 * visible; the return and reload flags start fresh for the new book.
	 */
	@Override
	public void playBook(doBookInfo _book)
	{
		checkFreeSpace();
		
		currentInterface = playController;
		if(!SelfSpeak)
		{
			lv.setVisibility(View.GONE);
			pv.setVisibility(View.VISIBLE);			

			focusPlayPause();
		}

		playerBookReturned = false;
		bookshelfReloadNeeded = false;
		
		Logger.cleanupOld();
		
		playController.playBook(_book);
	}
		
	/**
	 * Returns from the player to the catalog and restores focus to the last selected row. A
	 * returned book reloads the bookshelf when it is shown; otherwise a pending jump runs or the
	 * list is refreshed.
	 */
	@Override
	public void onPlayDone()
	{
		if(!SelfSpeak)
		{
			lv.setVisibility(View.VISIBLE);
			pv.setVisibility(View.GONE);			
			updateTitle();
			
			focusListItem(lastSelectedItem);
		}
		
		currentInterface = catController;
		
		if(playerBookReturned && catController.currentListId().equals("issued"))
		{
			library.getContentList(catController, "issued");
		} else if(!pendingJump())
		{
			catController.updateUI();
		}		
	}
	
	
	@Override
	public void connectionProcessNotify()
	{
		say("Выполняется подключение к библиотеке", "");
	}
	
	/**
	 * Zeroing both timestamps closes any open quit or return confirmation window.
	 */
	private void clearWaitedRequests()
	{	
		quitRequestTM = 0;
		returnRequestTM = 0;		
	}

	private void bringToFront()
	{
        Logger.e("MainActivity", "bringToFront");

		Intent backToFront = new Intent("com.av3715.player.MainActivity");
		Context ac = this.getApplicationContext();
		backToFront.setComponent(new ComponentName(ac.getPackageName(), MainActivity.class.getName()));
		// Started from the application context with NEW_TASK, which allows the start even when the
		// activity is not in front; REORDER_TO_FRONT reuses the existing instance.
		backToFront.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		ac.getApplicationContext().startActivity(backToFront);		
	}
	
	@Override
	public void onBeginningOfSpeech()
	{
        Logger.e("MainActivity", "onBeginningOfSpeech");
	}

	@Override
	public void onBufferReceived(byte[] buffer)
	{
        Logger.e("MainActivity", "onBufferReceived");
	}

	@Override
	public void onEndOfSpeech()
	{
		Logger.e("MainActivity", "onEndOfSpeech");
		
		// The end-of-listening cue plays only in self-speak mode with prefVoiceSearchSounds
		// enabled.
		if(SelfSpeak && getPreferences().getBoolean("prefVoiceSearchSounds", false))
		{
			if(voiceSearchStopSound == null) voiceSearchStopSound = MediaPlayer.create(this, R.raw.voice_search_stop);
			voiceSearchStopSound.start();				
		}
	}

	@Override
	public void onError(int error)
	{
		Logger.e("MainActivity", "onError");
		// Every recognizer error code is announced with the same phrase.
		say("Фраза не распознана", "");
	}

	@Override
	public void onEvent(int eventType, Bundle params)
	{
		Logger.e("MainActivity", "onEvent");		
	}

	@Override
	public void onPartialResults(Bundle partialResults)
	{
		Logger.e("MainActivity", "onPartialResults");
	}

	@Override
	public void onReadyForSpeech(Bundle params)
	{
		Logger.e("MainActivity", "onReadyForSpeech");
		
		if(SelfSpeak && getPreferences().getBoolean("prefVoiceSearchSounds", false))
		{
			if(voiceSearchStartSound == null) voiceSearchStartSound = MediaPlayer.create(this, R.raw.voice_search_start);
			voiceSearchStartSound.start();				
		}
	}

	/**
	 * Self-speak recognizer results: the top match is checked for a system command first;
	 * otherwise the player is closed and the catalog runs a voice search with it.
	 */
	@Override
	public void onResults(Bundle results)
	{
		if(results == null)
		{
			Logger.e("MainActivity", "onResults (results is null)");
			return;
		}
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		if(matches == null)
		{
			Logger.e("MainActivity", "onResults (matches is null)");			
			return;			
		}
		
		if(matches.size()>0)
		{
			Logger.e("MainActivity", "onResults (" + matches.get(0) + ")");
			
			if(processSystemCommand(matches.get(0).toLowerCase()))
				return;
			
			if(currentInterface == playController)
			{
				playController.playDone();
			}
			catController.voiceSearchResult(matches.get(0));
			
		}
		else
		{
			Logger.e("MainActivity", "onResults (empty result)");			
		}
		
	}
	
	/**
	 * Phrases must match exactly after lowercasing. The quit phrase opens the quit confirmation
	 * window, the program-settings phrase opens settingsActivity, and the system-settings phrase
	 * opens the device settings with focus restoration suppressed.
	 */
	public boolean processSystemCommand(final String recognized)
	{
		if(recognized.equals("выход из программы"))
		{
			quitRequestTM = System.currentTimeMillis() + 60*1000;
			say("Если вы хотите выйти из программы проведите вниз в течении трёх секунд.", "quitRequest");
			return true;
		}

		if(recognized.equals("настройки программы"))
		{
			if(SelfSpeak) say("Настройки программы","");
			Intent i = new Intent(MainActivity.this, settingsActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);
			return true;
		}
		
		if(recognized.equals("настройки системы"))
		{
			preventFocusRestoreTM = System.currentTimeMillis();			
			say("Настройки системы", "");
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			startActivity(intent);
			return true;
		}
						
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		userActivity();
		
		if (response==null) return;
		// Book lists are ignored here; their rows handle their own taps through BooksAdapter.
		if(response.isbooks) return; 
		
		currentInterface.onItemClick(position, id);
	}		
	
	/**
	 * Back in the catalog view after settings, the default catalog is reopened.
	 */
	public void settingsDone()
	{
		if(!SelfSpeak)
		{
			lv.setVisibility(View.VISIBLE);
			pv.setVisibility(View.GONE);			
		}
		currentInterface = catController;
		catController.openDefault();
	}
		
	@Override
	public void onMarkerReached(AudioRecord recorder) {
		
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder)
	{		
        short[] data = new short[16384]; 
        // Reads up to 16384 samples from the recorder and logs how many were returned.
        int recordresult = recorder.read(data, 0, 16384);

        Logger.d("MainActivity", "Recorded " + String.valueOf(recordresult) + " samples");
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		
	}

	public void replaceContentView(String layout, Intent callIntent) {
		
	}

	public void updateLibraryCredentials()
	{
		library.updateCredentials(getPreferences().getString("prefEmail", ""), getPreferences().getString("prefPassword", ""));
	}
	
	/**
	 * Moves the music stream by one step and ignores steps outside 0..max. The new level is saved
	 * to prefVolume, which onCreate restores. Example: first press gives "volume 7", another
	 * within 3000 ms just "8", and reaching the maximum adds the word for maximum.
	 */
	public void changeVolume(int direction)
	{
    	Logger.d("MainActivity", "changeVolume(" + direction + ")");
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int newVolume = currentVolume + direction;
		if(newVolume >= 0 && newVolume <= maxVolume) 
		{ 
			audio.setStreamVolume(AudioManager.STREAM_MUSIC,newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			SharedPreferences sharedPref = getPreferences();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("prefVolume", newVolume);
			editor.commit();				
			say((System.currentTimeMillis() - previosVolumeAnnounceTM > 3000 ? "Громкость " : "") + newVolume + (newVolume == maxVolume ? " максимум" : ""), "");
			previosVolumeAnnounceTM = System.currentTimeMillis();
		}
	}
	
    /**
     * Launches the home chooser with this component disabled, then enables it again.
     */
    public static void makePrefered(Context context)
    {
    	PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, MainActivity.class);
		
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(selector);
	
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onResume() {
		Logger.d("MainActivity", "onResume");				
		super.onResume();
		// Keeps mThis pointing at the instance that last resumed.
		MainActivity.mThis = this;
	}

	@Override
	protected void onPause() {
		Logger.d("MainActivity", "onPause");						
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// what logOff's forced exit has not released yet
		if(ticker != null) ticker.interrupt();
		if(tts != null) tts.shutdown();
		if(mReceiver != null) unregisterReceiver(mReceiver);
		// The static receiver may already belong to a newer instance, which must stay registered.
		if(mBatInfoReceiver != null && mBatInfoReceiver.mainactivity == this) unregisterReceiver(mBatInfoReceiver);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getCanonicalName()));
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Logger.d("MainActivity", "onSensorChanged: " + String.valueOf(event.values[0]));
		// A reading below 0.5 blocks gestures: 0.0 blocks, 5.0 unblocks.
		blockControls = event.values[0] < 0.5;
	}

	@Override
	public void checkForNewVersion()
	{	
		// Runs at most once per 24 * 60 * 60 * 1000 = 86,400,000 ms after an answered check; the
		// device maker, model, Android release and plain version are URL-encoded into the query,
		// and the answer arrives in onHTTPGetResult.
		if(System.currentTimeMillis() - previosVersionCheckTM <= 24*60*60*1000)
		{
			return;
		}
		
		new HTTPGet(this).execute(new String[]{"https://do.library.example/checkForNewVersion.php?manufacturer=" + URLEncoder.encode(android.os.Build.MANUFACTURER) 
			+ "&model=" + URLEncoder.encode(android.os.Build.MODEL) 
			+ "&release=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE)
			+ "&version=" + URLEncoder.encode(getVersion(true))});
	}

	
	@Override
	public void onHTTPGetResult(String json) {
		Logger.d("MainActivity", "onHTTPGetResult: " + (json == null ? "null" : json));
		
		// A null answer leaves previosVersionCheckTM as it was, so the next call tries again.
		if(json == null)
		{
			return;
		}
		
		// An answer with success and upgradable shows the changelog and offers the update;
		// success=false shows the server's error text. Parse errors are logged.
		previosVersionCheckTM = System.currentTimeMillis();
		try
		{
			final JSONObject responseJSON = new JSONObject(json);
			if(responseJSON.getBoolean("success"))
			{
				if(responseJSON.getBoolean("upgradable"))
				{
					Logger.d("MainActivity", "onHTTPGetResult: Current version: " + getVersion(true) + ", new version: " + responseJSON.getString("version"));
						
					final String url = responseJSON.getString("url");
					availableVersion = responseJSON.getString("version");
					availableVersionChangelog = responseJSON.getString("changelog");
					
					new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(responseJSON.getString("title"))
					.setMessage(responseJSON.getString("changelog"))
					.setPositiveButton("Да", new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int which) {
			            	selfUpdateEx(url);
			            }
			        })
					.setNegativeButton("Нет", null)
					.show();
				}
			}
			else
			{
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Ошибка во время проверки новой версии")
				.setMessage(responseJSON.getString("error"))
				.show();
			}
		}
		catch (Exception e)
		{
			Logger.logException("MainWindow", "CheckForNewVersion", e);									
		}
		
	}

	public void selfUpdate()
	{
		selfUpdateEx("http://library.example/library/reception/android/pocketReader.apk");
	}
	
	public void selfUpdateEx(String url)
	{	
		// Suppresses focus restoration so the installer is not pushed back behind the activity.
		preventFocusRestoreTM = System.currentTimeMillis();
		new SelfUpdate(this, getApplicationContext()).execute(new String[]{url});
	}
	
	private void pendingRestart()
	{
        Intent startActivity = new Intent(getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 123456;
        // An alarm relaunches the activity 100 ms from now; restart() then ends the process, so
        // the new instance rereads every preference in onCreate.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, startActivity, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
	}

	
	public void restart()
	{
		pendingRestart();
        System.exit(0);
	}

	public void slowdownClick(View v)
	{
		userActivity();		
		if(currentInterface == playController)
		{
			playController.decTempo();
		}
	}
	
	public void speedupClick(View v)
	{
		userActivity();

		if(currentInterface == playController)
		{
			playController.incTempo();
		}
	}


	/**
	 * Wires long presses on the previous/next buttons and the long-click seeks on the duration and
	 * remaining-time fields.
	 */
	private void setupButtonListeners()
	{
		longClickListener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Logger.v("long clicked", "-");
				// Only the first long click of a press acts; a touch-down resets the mark.
				if(longPressSended)
					return false;
				
				if(nextButtonPressed)
				{
					currentInterface.left2right_long(0);
				}
				else
				{
					currentInterface.right2left_long(0);
				}
				
				longPressSended = true;
				return true;
			}
		};
	 
		touchListener = new View.OnTouchListener() {
		     @Override
		     public boolean onTouch(View v, MotionEvent event) {
		    	 
					Logger.v("onTouch", v + " - " + String.valueOf(findViewById(R.id.player_next)));				    	 
		         // The touch-down is seen before the long click fires, so nextButtonPressed
		         // already names the button being held.
		         if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	 buttonPressed = true;
		        	 longPressSended = false;
		        	 nextButtonPressed = (v.getId() == R.id.player_next);
		         }
		         if (event.getAction() == MotionEvent.ACTION_UP) {
		        	 buttonPressed = false;
		         }
		         // Returning false lets the normal click and long-click handling run after this
		         // listener.
		         return false;
		     };
		};
		 
		Button previousButton = (Button) findViewById(R.id.player_previos);
		previousButton.setOnLongClickListener(longClickListener);
	 
		Button nextButton = (Button) findViewById(R.id.player_next);
		nextButton.setOnLongClickListener(longClickListener);
	 
		previousButton.setOnTouchListener(touchListener);
		nextButton.setOnTouchListener(touchListener);
		
		
		player_duration.setOnLongClickListener(new View.OnLongClickListener()
		{
		    @Override
		    public boolean onLongClick(View v)
		    {
				// Long-pressing the duration seeks to the book start; long-pressing the remaining
				// time seeks to 15000 ms before the end.
				playController.getPlayer().seek(0, true);
				setPlayButtonLabel("Пауза");					
				setSubtitle("Воспроизведение");
		        return true;
		    }			
		});
		
		player_remain.setOnLongClickListener(new View.OnLongClickListener()
		{
		    @Override
		    public boolean onLongClick(View v)
		    {
		    	playController.getPlayer().seek(playController.getPlayer().getDuration() - 15000, true);
				setPlayButtonLabel("Пауза");					
				setSubtitle("Воспроизведение");
		        return true;
		    }			
		});
	}
	
	public void addBookmarkClick(View v)
	{
		userActivity();
	
		if(currentInterface == playController)
		{
			playController.addBookmark();
		}
	}
	
	public void openBookmarkClick(View v)
	{
		userActivity();

		if(currentInterface == playController)
		{
			playController.openBookmark();
		}
	}
	


	@Override
	public void booksByAuthor(String _query)
	{
		if(currentInterface == playController)
		{
			playController.playDone();
		}
		library.getContentList(catController,"LIBRARY.booksByAuthorName(" + _query + ")");
	}

	@Override
	public void booksByDictor(String _query)
	{
		if(currentInterface == playController)
		{
			playController.playDone();
		}
		library.getContentList(catController,"LIBRARY.booksByDictorName(" + _query + ")");
	}

	@Override
	public void rateBook(String bookId, final int rate, String comment)
	{
		// Sends the rating as "bookId:rate:comment" with double quotes replaced by the word QUOTE,
		// e.g. book 123, rate 4, comment Good "read" gives 123:4:Good QUOTEreadQUOTE. A non-null
		// result stores the rating on the player and thanks the user.
		library.getUsersResponses(new taskCompleteListener()
		{
			@Override
			public void onTaskComplete(doResponse _response)
			{
				if(_response != null)
				{
					MainActivity.mThis.playController.getPlayer().setBookUserRate(rate);
					MainActivity.mThis.say("Оценка сохранена. Спасибо!", "");
				}
				else
				{
					MainActivity.mThis.say("Ошибка во время сохранения оценки", "");
				}
			}

			@Override
			public void onLogOff()
			{
			}
		}, "ratebook", bookId + ":" + rate + ":" + comment.replaceAll("\"", "QUOTE"));
	}
	
	public void autostopClick(View v)
	{
		userActivity();

		if(currentInterface == playController)
		{
			CharSequence[] autostopIntervals = new CharSequence[playController.autostop.intervals.size()];
			
			for(int index = 0;index < playController.autostop.intervals.size(); index++)
			{
				// Index 0 is the "off" entry; the others use the interval names.
				autostopIntervals[index] = index > 0 ? playController.autostop.intervals.get(index).name : "Отключён"; 
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// userAction is reported when the dialog opens and on every choice; the choice is
			// applied and shown on the button at once.
			playController.autostop.userAction();
			builder.setTitle("Настройка автостопа").setSingleChoiceItems(autostopIntervals, playController.autostop.getPosition(), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) 
		        {
					playController.autostop.userAction();
					playController.autostop.setPosition(which);
					updateAutostopButton(which);
		        }
		    });

			AlertDialog dialog = builder.create();			
			dialog.show();
		}						
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id)
	{
		// Only the catalog handles long presses on rows.
		userActivity();
		if(currentInterface == catController)
		{
			catController.onLongClick(position);
		}
		return true;
	}
	
    public void CipherBenchmark()
    {
    	try
    	{
	    	String encryptedStoragePath = VolumeManager.getDownloadsDir(this);
	    	
	    	Logger.d("CipherBenchmark", "Generate data");
	    	// Measures storage throughput with 1 MiB of random bytes: a plain write, an
	    	// XOR-transformed write, and both reads, verifying each read against the original.
	    	byte data[] = new byte[1024 * 1024];
	    	byte xor[] = new byte[1024 * 1024];
	    	for(int i=0;i<data.length;i++)
	    	{
	    		data[i] = (byte)(Math.random() * 256);
	    	}
	    	
	    	Logger.d("CipherBenchmark", "Write benchmark");
	    	long writeStartTM = System.currentTimeMillis();
	    	File f = new File(encryptedStoragePath + "/temp.bin");
	    	if(f.exists()) f.delete();
	    	f.createNewFile();
	    	FileOutputStream fw = new FileOutputStream(f);	    	
	    	fw.write(data);
	    	fw.close();
	    	long writeTm = System.currentTimeMillis() - writeStartTM;
	    	// A duration of 0 ms is raised to 1 so the rate divisions below never divide by zero.
	    	if(writeTm == 0) writeTm = 1;
	    	Logger.d("CipherBenchmark", "Raw write: " + (data.length / writeTm) + "Kb/s, " + ((data.length / 6) / writeTm) + "x");
	    	
	    	// 16-byte key, indexed with i & 0x0F
	    	byte key[] = "PLACEHOLDER_KEY!".getBytes();	    	
	    	
	    	long xorWriteStartTM = System.currentTimeMillis();
	    	f = new File(encryptedStoragePath + "/temp.xor");
	    	if(f.exists()) f.delete();
	    	f.createNewFile();

	    	OutputStream fowxor = new FileOutputStream(f);
	    	for(int i=0;i<data.length;i++)
	    	{
	    		xor[i] = (byte)(data[i] ^ key[i & 0x000F]);
	    	}
	    	fowxor.write(xor);
	    	fowxor.close();
	    	long xorWriteTm = System.currentTimeMillis() - xorWriteStartTM;
	    	if(xorWriteTm == 0) xorWriteTm = 1;
	    	Logger.d("CipherBenchmark", "XOR write: " + (data.length / xorWriteTm) + "Kb/s, " + ((data.length / 6) / xorWriteTm) + "x");
	    	
	    	byte verify[] = new byte[data.length];
	    	Logger.d("CipherBenchmark", "Read benchmark");
	    	long readStartTM = System.currentTimeMillis();
	    	f = new File(encryptedStoragePath + "/temp.bin");
	    	FileInputStream fr = new FileInputStream(f);
	    	fr.read(verify);
	    	fr.close();
	    	long readTM = System.currentTimeMillis() - readStartTM;
	    	if(readTM == 0) readTM = 1;
	    	Logger.d("CipherBenchmark", "Raw read: " + (data.length / readTM) + "Kb/s, " + ((data.length / 6) / readTM) + "x (Verify: " + (Arrays.equals(data, verify) ? "OK" : "FAIL!") + ")");
	    	
	    	long xorReadStartTM = System.currentTimeMillis();
	    	f = new File(encryptedStoragePath + "/temp.xor");
	    	fr = new FileInputStream(f);
	    	fr.read(xor);
	    	fr.close();
	    	for(int i=0;i<data.length;i++)
	    	{
	    		verify[i] = (byte)(xor[i] ^ key[i & 0x000F]);
	    	}
	    	long xorReadTm = System.currentTimeMillis() - xorReadStartTM;
	    	if(xorReadTm == 0) xorReadTm = 1;
	    	Logger.d("CipherBenchmark", "XOR read: " + (data.length / xorReadTm) + "Kb/s, " + ((data.length / 6) / xorReadTm) + "x (Verify: " + (Arrays.equals(data, verify) ? "OK" : "FAIL!") + ")");
	    	
	    	Logger.d("CipherBenchmark", "Benchmark done!");
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void checkFreeSpace()
    {
    	try
    	{
        	// Creates the downloads folder if needed and logs its total and free space in MB;
        	// failures are logged and never stop startup.
        	File encryptedFolder = new File(BookDownloader.downloadsDir(this));
        	encryptedFolder.mkdirs();
        	Logger.d("MainActivity", "CheckFreeSpace: " + BookDownloader.downloadsDir(this) + " total/free space (Mb): " + (encryptedFolder.getTotalSpace() / 1024 / 1024) + "/" + (encryptedFolder.getFreeSpace() / 1024 / 1024));    		
    	}
    	catch(Exception e)
    	{
    		Logger.e("MainActivity", "checkFreeSpace failed");    		
    		e.printStackTrace();
    	}
    	
    }
    
    private void hideActionBar()
    {
		Logger.d("MainActivity", "getDecorView");    		
		View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        Logger.d("MainActivity", "setSystemUiVisibility");                            
        decorView.setSystemUiVisibility(uiOptions);

		Logger.d("MainActivity", "getActionBar");
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null)
        {
    		Logger.d("MainActivity", "actionBar.hide();");
        	actionBar.hide();
        }
        else
        {
    		Logger.d("MainActivity", "actionBar is null!");            	
        }
    }
	
	private void registerUncaughtExceptionHandler()
	{
		// Chains to the handler that was installed before, so the platform's crash handling still
		// runs after logging.
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {

					Logger.e(thread.getName(), Logger.StackTrace2String(throwable));
					
					Logger.logException("MainActivity", "UncaughtException in " + thread.getName(), throwable);
					
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
					
					// Without a previous handler the process exits with status 2.
					if(oldHandler != null)
						oldHandler.uncaughtException(thread, throwable);
					else
						System.exit(2);
				}
			});
	}

	void userActivity()
	{
		mBatInfoReceiver.reset();
	}

	public boolean isNotPlaying()
	{
		return currentInterface != playController;
	}

	public boolean isPlaying()
	{
		return currentInterface == playController && playController.isPlaying();
	}
	
	public int getPlaybackMode()
	{
		return currentInterface == playController ? playController.getPlaybackMode() : 0;
	}
		
	public boolean playbackIsExperimentalPlayback()
	{
		return playController.isExperimentalModuleUsing();
	}
	
	public int playbackGetTempo()
	{
		return playController.getTempo();		
	}

	public boolean playbackIsDownloaded()
	{
		return playController.isDownloaded();
	}
	
	public String playbackBooksId()
	{
		return playController.currentBookId();
	}

	@Override
	public boolean isOfflineModeDefault()
	{
		return getPreferences().getBoolean("prefOfflineMode", false);
	}

	@Override
	public boolean offlineMode()
	{
		// Offline when the preference says so, unless ForceOnline is set.
		Boolean offline = isOfflineModeDefault() && !ForceOnline;
		Logger.d("MainActivity", "offlineMode()=" + (offline ? "true" : "false"));
		return offline;
	}

	@Override
	public void forceOnline(boolean value)
	{
		Logger.d("MainActivity", "ForceOnline=" + (value ? "true" : "false"));		
		ForceOnline = value;
	}
	
	public boolean onlyDownloadedBooksOnBookshelf()
	{
		// True only while the catalog's current list has the id "downloaded".
		return catController != null && catController.currentResponse() != null && catController.currentResponse().id.equals("downloaded");
	}

	@Override
	public String getModel()
	{
		return "library.example Pocket Reader (" + android.os.Build.MODEL + ")";
	}

	@Override
	public String getManufacturer()
	{
		return "library.example (" + android.os.Build.MANUFACTURER + ")";
	}

	@Override
	public String getVersionEx()
	{
		return getVersion() + " (Android " + android.os.Build.VERSION.RELEASE + ")";
	}	
	
	@Override
	public String getRelease()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	@Override
	public void update(doResponse response, int selection)
	{
		// The catalog controller pushes a new list here; the adapter choice matches
		// onTaskComplete, and the row at selection then gets focus.
		this.response = response;
		
		if(response.isbooks)
		{
			lv.setOnItemLongClickListener(null);
			booksAdapter = new BooksAdapter(this, catController, library, this.response);
			lv.setAdapter(booksAdapter);
		} else
		{
			lv.setOnItemLongClickListener(this);
			ArrayList<String> items_label = new ArrayList<String>();
			
							
			for (QUESTION iterator : response.items)
			{
				items_label.add(iterator.label);
			}
				
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items_label);
			this.lv.setAdapter(adapter);			
		}
				
		updateTitle();
		focusListItem(selection);
	}

	@Override
	public void setBackgroundColor(int color) {
		tv.setBackgroundColor(color);		
	}

	@Override
	public void setTextColor(int color) {
		tv.setTextColor(color);
	}

	@Override
	public boolean isSelfSpeak()
	{
		return SelfSpeak;
	}

	@Override
	public void searchPrompt(String text)
	{	
		final EditText input = new EditText(this);
		input.setText(text);
		input.setSelection(text.length());
		
		new AlertDialog.Builder(this)
		.setTitle("Поиск по библиотеке")
		.setMessage("Введите текст")
		.setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// The query is trimmed; an empty one is rejected with a toast and no search is
        		// started.
        		if(input.getText().toString().trim().length() > 0)
        		{
        			catController.search(input.getText().toString().trim());
        		} else
        		{
        			Toast.makeText(MainActivity.this, "Введён пустой поисковый запрос", Toast.LENGTH_SHORT).show();
        		}
        	}
        })
		.setNegativeButton("Отмена", new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dialog, int which)
        	{
        	}
		}).show();
	}
	
	@Override
	public boolean doNotBlockHome()
	{
		return getPreferences().getBoolean("prefDoNotBlockHome", false);
	}
	

	@Override
	public void rootEnter()
	{
		// Encoder test results are sent at most once, on entering the root list, tagged with the
		// library session id.
		if(mediaEncoderCapabilities != null && !mediaEncoderCapabilities.resultsSended.get())
		{
			mediaEncoderCapabilities.sendResults(library.getSessionId());
		}
	}
	
	@Override
	public void setText(String text)
	{
		tv.setText(text);
	}

	@Override
	public void ttsShutdown() {
		tts.shutdown();
	}
	
	
	@Override
	public void setTtsOnInitSay(String ttsOnInitSay)
	{
		this.ttsOnInitSay = ttsOnInitSay;
	}

	@Override
	public void setSettingsTTS(String settingsTTS)
	{
		this.settingsTTS = settingsTTS;
	}
	
	@Override
	public String getSettingsTTS()
	{
		return settingsTTS;
	}

	@Override
	public void selectTts(String engine)
	{
		tts = new TextToSpeech(this, this, engine);		
	}

	@Override
	public void changeTts(String engine)
	{
		tts.shutdown();
		
		// ttsStarted is cleared so say() stores text until onInit confirms the new engine.
		ttsStarted=false; 
		selectTts(engine);
	}	
	
	@Override
	public boolean ttsIsSpeaking()
	{
		return tts.isSpeaking();
	}

	@Override
	public void ttsStop()
	{
		tts.stop();
	}	

	@Override
	public boolean isVoiceSearchAccessible()
	{
		PackageManager pm = getPackageManager();
		// Voice search is available when at least one activity can handle the recognize-speech
		// intent.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return !(activities.size() == 0);				
	}

	@Override
	public void preVoiceSearch()
	{		
		if(!SelfSpeak)
		{
			if(getPreferences().getBoolean("prefMuteOnVoiceSearch", false))
			{
				mute();
			}
		}		
	}
	
	@Override
	public void postVoiceSearch()
	{
		if(!SelfSpeak)
		{
			if(getPreferences().getBoolean("prefMuteOnVoiceSearch", false))
			{
				unmute();
			}
		}		
	}	

	@Override
	public boolean longPressDetected() {
		// A held key counts as a long press as well as a touch long press.
		if(isKeyDown) return true;
		return activitySwipeDetector.longPressDetected;
	}

	@Override
	public void setSubtitle(String subtitle) {
		if(ab != null)
		{
			ab.setSubtitle(subtitle);					 				
		}		
	}

	@Override
	public void setPlayButtonLabel(String label) {
		playpause_button.setText(label);
		playpause_button.setContentDescription(label);
	}
	
	public void alert(final String title, final String message) {
		
		// In self-speak mode alerts are spoken as title plus message; otherwise a dialog is shown
		// on the UI thread.
		if(isSelfSpeak())
		{
			say(title + (message != null ? " " + message : ""), "");
			return;
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThis);
				alertDialog.setTitle(title);
				if(message != null) alertDialog.setMessage(message);				
				alertDialog.setPositiveButton("Закрыть", new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
				alertDialog.show();
			    }
	    });		
	}	
	

	@Override
	public int parseColor(String color) {
		return Color.parseColor(color);
	}

	@Override
	public String getBatteryStatus() {
		Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// Percent is level/scale*100, e.g. 45 of 50 gives 90. When either extra is missing the
		// value is taken as 50.
		double batteryPercents = (level / (float)scale) * 100;
		
		if(level == -1 || scale == -1)
		{
			batteryPercents = 50;
		}
		
		String status = SelfSpeak ? timeUtils.multi((int)batteryPercents, "процентов", "процент", "процента", true) : String.format("%1$d", (int)batteryPercents) + "%";
		
		String playingEstimate = "";
		if(getPreferences().getInt("batteryEstimatePlayingPercents", 0) > 0)
		{
			// Estimates use seconds-per-percent from saved statistics times the current percent,
			// with integer division first: 36000 s over 70 % gives 514 s per percent, times 90 is
			// 46260 s.
			playingEstimate = BatteryChangedReceiver.seconds2text((int)((getPreferences().getInt("batteryEstimatePlayingSeconds", 0) / getPreferences().getInt("batteryEstimatePlayingPercents", 0)) * batteryPercents)) + " в режиме воспроизведения";			
		}
		
		String idleEstimate = "";
		if(getPreferences().getInt("batteryEstimateIdlePercents", 0) > 0)
		{
			idleEstimate = BatteryChangedReceiver.seconds2text((int)((getPreferences().getInt("batteryEstimateIdleSeconds", 0) / getPreferences().getInt("batteryEstimateIdlePercents", 0)) * batteryPercents))  + " в режиме ожидания";			
		}
				
		if(playingEstimate.length() > 0 || idleEstimate.length() > 0)
		{
			status += " хватит на " + playingEstimate + (playingEstimate.length() > 0 && idleEstimate.length() > 0 ? " или " : "") + idleEstimate;
		}
		
		// Only USB and AC charging add the charging note.
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isUsbPlugged = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean isAcPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        
        if(isUsbPlugged || isAcPlugged)
        {
        	status += " (выполняется зарядка)";
        }        
        return status + ". ";        
	}

	@Override
	public void setTempoLabel(String label)
	{
		TextView temptoLabel = (TextView) findViewById(R.id.player_current_tempo);
		temptoLabel.setText(label);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	Logger.d("playerSerivice", "onServiceConnected");        	
            // When the service connects, the controller receives it and starts the book that
            // waited for the connection.
            playController.setPlayer(((playerService.LocalBinder)service).getService());
            playController.playBookAfterServiceConnected();
            playerServiceBinder = (playerService.LocalBinder) service;
        }

        public void onServiceDisconnected(ComponentName className)
        {
        	Logger.d("playerSerivice", "onServiceDisconnected");        	            
        }
    };
	
	@Override
	public void bindPlayerService() {
		
		Intent startService = new Intent(this, playerService.class);
		// The service is started as well as bound, so it keeps running while bound and is stopped
		// explicitly in unbindPlayerService.
		startService(startService);		
		bindService(new Intent(this, playerService.class), mConnection , BIND_AUTO_CREATE);
	}

	@Override
	public void unbindPlayerService() {
		unbindService(mConnection);
		
		Intent stopService = new Intent(this, playerService.class);
		stopService(stopService);
	}
	playerService.LocalBinder playerServiceBinder;

	@Override
	public boolean screenIsOff() {
		return screenOff;
	}

	@Override
	public boolean buttonIsPressed() {
		return buttonPressed;
	}

	@Override
	public void setAutostartDownloadBook(doBookInfo _book) {
		autoStartDownloadBook = _book;		
	}
	
	@Override
	public boolean isAutostartDownloadBook() {
		return autoStartDownloadBook != null;
	}
	
	@Override
	public void unsetAutostartDownloadBook() {
		autoStartDownloadBook = null;		
	}	
	
	@Override
	public bookmarksInterface getBookmarks() {
		return new Bookmarks(this);
	}
	
	@Override
	public ListeningTempoInterface getListeningTempo() {
		return new ListeningTempo(this);
	}
	@Override
	public void setTempoControlVisibility(boolean visivble) {
		((LinearLayout) findViewById(R.id.player_tempo_control)).setVisibility(visivble ? View.VISIBLE : View.GONE);
	}

	@Override
	public void switchIssueReturnButtons(boolean isIssued)
	{
		Button issue = (Button) findViewById(R.id.issue_book);
		Button returnBook = (Button) findViewById(R.id.return_book);
		if(issue != null && returnBook != null)
		{
			// Both buttons are hidden while the catalog shows the downloaded-only list.
			issue.setVisibility(isIssued || onlyDownloadedBooksOnBookshelf() ? View.GONE : View.VISIBLE);
			returnBook.setVisibility(!isIssued || onlyDownloadedBooksOnBookshelf() ? View.GONE : View.VISIBLE);
		}				
	}

	@Override
	public String currentListId() {
		return catController.currentListId();
	}

	@Override
	public Downloader getDownloader()
	{
		return Downloader.getInstance(this);
	}

	@Override
	public void releaseAudioFocus()
	{
		if(afChangeListener != null)
		{
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			Logger.d("playerController", "AudioFocus: abandonAudioFocus");
			// Focus is abandoned only when a listener is held, i.e. after a granted request.
			audioManager.abandonAudioFocus(afChangeListener);
			afChangeListener = null;
		}
	}

	@Override
	public void requestAudioFocus()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					Logger.d("playerController", "AudioFocus: AUDIOFOCUS_LOSS_TRANSIENT");
					playController.audioFocusTransient();
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
				{
					Logger.d("playerController", "AudioFocus: AUDIOFOCUS_GAIN");
					playController.audioFocusGain();
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					Logger.d("playerController", "AudioFocus: AUDIOFOCUS_LOSS");
				}
				else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
				{
					Logger.d("playerController", "AudioFocus: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				}									
			}
		};
		
		// The listener is kept only when focus was granted. A transient loss pauses through the
		// controller and a gain resumes; a permanent loss or a ducking request is only logged.
		int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		                               
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			Logger.d("playerController", "AudioFocus: audio focus granted");
		}
		else
		{
			Logger.d("playerController", "AudioFocus: audio focus DENY!");
			this.afChangeListener = null;
		}

	}

	/**
	 * Called off the UI thread; all view work is posted. The book-end branch shows final values;
	 * otherwise the progress text is rebuilt. The autostop warning is handled afterwards.
	 */
	@Override
	public void updatePlaybackProgress(final int _fileid, final int _files_count,
			final int _position, final int _totalduration, final boolean _autostopOneMinuteNotify)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				try
				{
					// At the book end the fragment counter shows the last file, e.g. "5 of 5", and
					// the remaining time is cleared.
					if(playController.getPlayer() != null && playController.getPlayer().bookEnd())
					{
						setPlayButtonLabel("Воспроизвести");						
						
						setSubtitle("Конец книги");
						if(isSelfSpeak())
						{
							tv.setText(String.format("%1$s\r\nФрагмент %2$d из %3$d.\r\n%4$s / %5$s\r\nКонец книги.",playController.currentBook().title, playController.getPlayer().filesCount(), playController.getPlayer().filesCount(),timeUtils.pos2strRelative(_position,relativeDuration(), playController.getTempo()), timeUtils.pos2strRelative(_totalduration,relativeDuration(), playController.getTempo())));
						} else
						{
							((TextView) findViewById(R.id.player_title)).setText(playController.currentBook().title);
							
							if(playController.getPlayer().filesCount() > 1)
							{
								player_file.setText(String.format("%1$d из %2$d", playController.getPlayer().filesCount(), playController.getPlayer().filesCount()));
								player_file.setVisibility(View.VISIBLE);
							} else
							{
								player_file.setText("");
								player_file.setVisibility(View.VISIBLE);
							}
							player_duration.setText(timeUtils.pos2strRelative(_totalduration,relativeDuration(), playController.getTempo()));
							player_duration.setContentDescription(player_duration.getText() + " Длительность");							
							player_position.setText("Конец");
							player_position.setContentDescription("Вы в конце книги");							
							player_remain.setText("");
							player_remain.setContentDescription("ноль часов, ноль минут (оставшееся время)");
						}
						// Counts as user activity so the book end does not trigger the idle
						// handling.
						MainActivity.mBatInfoReceiver.reset();
						return;
					} else
					{
						if(isSelfSpeak())
						{
							tv.setText(String.format("%1$s\r\nФрагмент %2$d из %3$d.\r\n%4$s / %5$s.", playController.currentBook().title, _fileid + 1, _files_count, timeUtils.pos2strRelative(_position,relativeDuration(), playController.getTempo()), timeUtils.pos2strRelative(_totalduration,relativeDuration(), playController.getTempo())));
						}
						else
						{	
							((TextView) findViewById(R.id.player_title)).setText(playController.currentBook().title);
							
							if(_files_count > 1)
							{
								player_file.setText(String.format("%1$d из %2$d", _fileid + 1, _files_count));
								player_file.setContentDescription(player_file.getText() + " (фрагмент)");
								player_file.setVisibility(View.VISIBLE);
							} else
							{
								player_file.setText("");
								player_file.setVisibility(View.VISIBLE);
							}
							
							// Each of the three fields shows either whole-book or current-fragment
							// values, toggled by tapping or long-pressing the field.
							int durationChecked = preferences().getBoolean("prefShowFragmentDuration", false) ? playController.getPlayer().getCurrentFileDuration() : _totalduration;
							int positionChecked = preferences().getBoolean("prefShowFragmentPosition", false) ? playController.getPlayer().getCurrentFilePosition() : _position;
							// Fragment remaining time is the next file's start minus the position:
							// with the next file at 600000 ms and position 450000 ms it is 150000
							// ms. On the last file the book total is used instead.
							int remainChecked = preferences().getBoolean("prefShowFragmentRemain", false) ? (_fileid+1 != _files_count ? (int) playController.getPlayer().getFileStartPosition(_fileid + 1) : _totalduration) - _position : _totalduration - _position;
							
							String durationText = timeUtils.pos2strRelative(durationChecked,relativeDuration(), playController.getTempo());
							String positionText = timeUtils.pos2strRelative(positionChecked,relativeDuration(), playController.getTempo());							
							String remainText = timeUtils.pos2strRelative(remainChecked,relativeDuration(), playController.getTempo());
														
							// A field is rewritten only when its text changed; the underline marks
							// fragment mode and the content description says which mode is shown.
							if(!durationText.equals(player_duration.getText()))
							{
								player_duration.setPaintFlags(preferences().getBoolean("prefShowFragmentDuration", false) ? player_duration.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : player_duration.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
								player_duration.setText(durationText);
								player_duration.setContentDescription(player_duration.getText() + "(длительность" + (preferences().getBoolean("prefShowFragmentDuration", false) ? " фрагмента" : "") + ")");
							}
							
							if(!positionText.equals(player_position.getText()))
							{
								player_position.setPaintFlags(preferences().getBoolean("prefShowFragmentPosition", false) ? player_position.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : player_position.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
								player_position.setText(positionText);							
								player_position.setContentDescription(player_position.getText() + " (прослушано" + (preferences().getBoolean("prefShowFragmentPosition", false) ? " фрагмента" : "") + ")");
							}
								
							if(!remainText.equals(player_remain.getText()))
							{
								player_remain.setPaintFlags(preferences().getBoolean("prefShowFragmentRemain", false) ? player_remain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : player_remain.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
								player_remain.setText(remainText);
								player_remain.setContentDescription(player_remain.getText() + " (осталось" + (!preferences().getBoolean("prefShowFragmentRemain", false) ? "" : " фрагмента") + ")");
							}							
						}						
					}
					
					if(_autostopOneMinuteNotify)
					{
						if(getPreferences().getString("prefAutostopNotify", "sound").equals("tts"))
						{
							// The spoken warning is forced, so it is heard in the standard mode as
							// well.
							say("Автостоп через одну минуту","",true, true);
						}
						
						if(getPreferences().getString("prefAutostopNotify", "sound").equals("sound"))
						{
							autostop_notify.start();
						}						
					}
				}					
				catch (Exception e)
				{
					Logger.logException("MainActivity", "updatePlaybackProgress", e);									
				}
			}

		});
	}

	@Override
	public UserBookmarksInterface getUserBookmarks() {
		return new UserBookmarks(this);
	}

	@Override
	public void playbackStateChanged(PlaybackState.State newState)
	{
		Logger.d("MainActivity", "STUB: playbackStateChagned");		
	}

	@Override
	public String getDownloadsDir()
	{
		return VolumeManager.getDownloadsDir(this);
	}

	@Override
	public libraryClass getLibrary()
	{
		return library;
	}

	@Override
	public DownloadsInterface getDownloadsTable()
	{
		if(downloadsTable == null)
		{
			downloadsTable = new DownloadsTable(this);
		}
		return downloadsTable;
	}

	@Override
	public boolean downloadAllowed(String bookId, boolean emulate)
	{
		return !offlineMode();
	}

	@Override
	public void setLastError(String error)
	{
		LAST_ERROR = error;
	}

	@Override
	public String getLastError()
	{
		return LAST_ERROR;
	}

	@Override
	public void bookshelfStateChanged(boolean reload)
	{
		// Only flags that the bookshelf needs reloading; the argument is not used.
		bookshelfReloadNeeded = true;
	}

	@Override
	public void bookStateChanged(String bookId, BookState bookState)
	{
		Logger.d("MainActivity", "bookStateChanged(" + bookId + ", {" +
				bookState.isIssued + ", " + (bookState.downloadState != null ? Downloader.state2string(this, bookState.downloadState) : "null") + "})");
		
		if(response == null)
		{
			Logger.d("MainActivity", "response is null");			
			return;
		}

		// Row states can only change while a book list is on screen.
		if(!response.isbooks)
		{
			Logger.d("MainActivity", "current view is not books");			
			return;
		}
		
		try
		{
			booksAdapter.bookStateChanged(bookId, bookState, lv);
		}
		catch (Exception e)
		{
			Logger.logException("MainActivity", "bookStateChanged", e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The row's tag holds its list item; its id is kept for the menu callback.
		_UGLY_HACK_contextMenuBooksId = ((QUESTION) v.getTag()).id;
		DownloadState state = getDownloader().getState(_UGLY_HACK_contextMenuBooksId);
		
		// A downloaded book, or any row of the downloaded-only list, offers only deletion of the
		// audio.
		if(response.id.equals("downloaded") || (state != null && state.state == DownloadState.State.COMPLETE))
		{
			menu.add(0,600,60,"Удалить загруженные аудиофайлы книги");
			return;
		}
		
		// Offline, issue/return and download actions are omitted.
		if(offlineMode()) return;
		
		if(!library.isIssued(_UGLY_HACK_contextMenuBooksId))
		{
			menu.add(0,100,10,"Поставить на книжную полку");
		}
		else
		{
			menu.add(0,300,30,"Снять с книжной полки");
		}
		
		if(state == null)
		{
			menu.add(0,200,20,"Загрузить");
		}
		else
		{
			menu.add(0,601,60,"Отменить загрузку");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		DownloadState state = getDownloader().getState(_UGLY_HACK_contextMenuBooksId);
		
		switch(item.getItemId())
		{
			case 100:
			{
				library.issueContent(this, _UGLY_HACK_contextMenuBooksId);
				return true;
			}
			case 200:
			{
				// Download chain: a book not yet issued is issued first and the chain continues in
				// onIssueContentComplete; an issued book with no download state goes straight to
				// book info.
				addToDownloadQueue = true;
				if(!library.isIssued(_UGLY_HACK_contextMenuBooksId))
				{
					library.issueContent(this, _UGLY_HACK_contextMenuBooksId);
				}
				else if(state == null)
				{
					library.getBookInfo(this, _UGLY_HACK_contextMenuBooksId);
				}
				return true;
			}
			case 300:
			{
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Снятие с книжной полки");
				alert.setMessage("Вы действительно хотите снять книгу с книжной полки?" + 
				((state!=null && state.state == DownloadState.State.COMPLETE) ? "При этом будут удалены загруженные данные книги" : ""));
				
				alert.setPositiveButton("Да", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// Returning a book also removes its downloaded data.
						getDownloader().remove(_UGLY_HACK_contextMenuBooksId);
						library.returnContent(MainActivity.mThis, _UGLY_HACK_contextMenuBooksId);
					}
				});
				
				alert.setNegativeButton("Нет", null);
				
				alert.show();
				return true;
			}
			case 600:
			{
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Удаление загруженных данных");
				alert.setMessage("Вы действительно хотите удалить загруженные данные книги?\nКнига при этом останется на книжной полке");
				
				alert.setPositiveButton("Да", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						getDownloader().remove(_UGLY_HACK_contextMenuBooksId);
					}
				});
				
				alert.setNegativeButton("Нет", null);
				
				alert.show();
				return true;
			}
			case 601:
			{
				getDownloader().remove(_UGLY_HACK_contextMenuBooksId);
				return true;
			}
		}
		return false;
	}

	private void returnProcess()
	{
	}

	@Override
	public boolean settingsInRoot() {
		return SelfSpeak;		
	}

	@Override
	public void registerKeyboardListener(keyboardListenerInterface kli)
	{
		// A listener is added once; a duplicate registration only logs a warning.
		if(!keyboardListeners.contains(kli))
		{
			keyboardListeners.add(kli);
		}
		else
		{
			Logger.w("MainActivity", "register keyboard listener duplication!");
		}
	}

	@Override
	public void unregisterKeyboardListener(keyboardListenerInterface kli)
	{
		if(keyboardListeners.contains(kli))
		{
			keyboardListeners.remove(kli);
		}
		else
		{
			Logger.d("MainActivity", "unregister keyboard listener mismatch!");		
		}			
	}
	
	/**
	 * Jump target requested by a key: 1 voice search, 2 bookshelf, 3 root list, 0 none.
	 */
	int pendingJumpId = 0;
	
	private void jumpTo(int jumpId)
	{
		// From the player the jump waits for onPlayDone, which calls pendingJump after playback
		// closes; elsewhere it runs at once.
		pendingJumpId = jumpId;
		if(currentInterface == playController)
		{
			playController.playDone();
		} else
		{
			pendingJump();
		}					
	}
	
	private boolean pendingJump()
	{

		if(pendingJumpId == 0) return false;
		
		int storedPendingId = pendingJumpId;
		// The id is cleared before dispatch so each jump runs once.
		pendingJumpId = 0;
		
		switch(storedPendingId)
		{
			case 1:
			{
				catController.VoiceSearch();
				break;
			}
			case 2:
			{
				library.getContentList(catController,"issued");
				break;
			}
			case 3:
			{
				catController.openDefault();								
				break;
			}
		}		
		
		return true;
	}

	@Override
	public Object getWifiManager()
	{
		return getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public Object getTTSEngines()
	{
		return tts.getEngines();
	}

	@Override
	public String getDefaultTTSEngine()
	{
		return getPreferences().getString("tts", tts.getDefaultEngine());
	}

	@Override
	public void setBackgroundColor(String color)
	{
		tv.setBackgroundColor(Color.parseColor(color));
	}

	@Override
	public void setTextColor(String color)
	{
		tv.setTextColor(Color.parseColor(color));
	}

	@Override
	public void onSentenceRecorded(short[] sentence)
	{
		Logger.d("MainActivity", "onSentenceRecorded");
		if(sentence.length == 0)
		{
			Logger.d("MainActivity", "Sentence is empty");
			return;			
		}
		// Recorded 16 kHz samples are wrapped as WAV and sent to the audio search as base64
		// without line breaks.
		final byte[] wav = WaveFile.RawToWav(16000, sentence);
		catController.searchAudio(Base64.encodeToString(wav, 0, wav.length, Base64.NO_WRAP));
	}

	@Override
	public String getBackgroundColor()
	{
		return getPreferences().getString("prefBGColor","black");
	}

	@Override
	public String getTextColor()
	{
		return getPreferences().getString("prefFontColor","green");
	}

	@Override
	public int getSeekMode()
	{
		// Only the stored string "1" selects mode 1; every other value gives 0.
		return getPreferences().getString("prefSeekMode","0").equals("1") ? 1 : 0;
	}

	@Override
	public boolean relativeDuration()
	{
		return getPreferences().getBoolean("prefRelativeDuration", false);
	}

	@Override
	public boolean doNotUseCellular()
	{
		return false;
	}

	@Override
	public void downloadStateChanged(String bookId, String state)
	{
	}

	@Override
	public void setCurrentBook(doBookInfo book)
	{
		Logger.d("currentBook", "setCurrentBook(" + (book != null ? book.id : "null") + ")");
		// The book is stored as JSON in the preferences so getCurrentBook can rebuild it; null
		// clears it.
		preferences().putString("currentBook", book != null ? book.toJson() : null);
	}
	
	@Override
	public doBookInfo getCurrentBook()
	{
		doBookInfo book = doBookInfo.fromJson(preferences().getString("currentBook", null));
		Logger.d("currentBook", "getCurrentBook() -> " + (book != null ? book.id : "null"));
		return book;
	}
	
	@Override
	public boolean onCellular()
	{
		return false;
	}

	@Override
	public Object getRootWindow()
	{
		return this;
	}

	@Override
	public void updateAutostopButton(final int position)
	{
		// The label shows the chosen interval name, or the setup caption for position 0.
		Button autostop_button = (Button) findViewById(R.id.player_autostop);
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
       			autostop_button.setText(position > 0 ? "Автостоп - " + playController.autostop.intervals.get(position).name : "Настройка автостопа");
                }
            });              
	}

    boolean isMediaButton(int keyCode)
    {
		// These keys go to mediaButtonsController on key down and are consumed on key up.
		return (
				(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) ||
				(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) ||
				(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) ||
				(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) ||				
				(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) ||
				(keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
				);    	
    }

	/**
	 * Moves screen-reader focus to the play/pause button in the standard mode, 1 ms later on a
	 * one-shot worker thread; shutdown still lets the scheduled task run.
	 */
	private void focusPlayPause() {
		if(SelfSpeak)
		{
			return;
		}		
		
		Runnable _focus =new Runnable() {
	 		public void run()
			{
				try
				{					
					Button playPause = ((Button) findViewById(R.id.player_playpause));
					playPause.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
				catch(Exception e)
				{
					
				}
			}
		};
		
		ScheduledExecutorService worker =
			      Executors.newSingleThreadScheduledExecutor();
			  worker.schedule(_focus, 1, TimeUnit.MILLISECONDS);
			  worker.shutdown();
		
	}
	
	/**
	 * Focuses a list row after layout, clamped to the last row: asking for 12 in a 10-row list
	 * selects 9. Accessibility focus follows 16 ms later.
	 */
	private void focusListItem(final int which)
	{
		Logger.d("MainActivity", "focusListItem(" + which + ") " + lv.getChildAt(which));				
		if(lv.getAdapter().getCount() == 0)
		{
			Logger.d("MainActivity", "focusListItem -> list is empty");
			return;
		}		
		// An empty list is skipped above, so getCount() - 1 is at least 0 here.
		final int selected = Math.min(lv.getAdapter().getCount() - 1, which);
		if(which != selected)
		{
			Logger.d("MainActivity", "focusListItem(" + which + ") shifted to " + selected);						
		}
		Runnable _focus =new Runnable() {

	 		public void run()
			{				
				try
				{
					lv.requestFocusFromTouch();
					lv.requestFocus();
					lv.setSelection(selected);
					final View row = lv.getChildAt(selected);
					if(row != null)
					{
						row.requestFocusFromTouch();
						row.requestFocus();
						
						Runnable _setAccessibilityFocus =new Runnable() {
							public void run()
							{
								Logger.d("MainActivity", "setAccessibilityFocus to " + row);
								row.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
								row.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
							}
						};
						
						ScheduledExecutorService worker =
							      Executors.newSingleThreadScheduledExecutor();
							  worker.schedule(_setAccessibilityFocus, 16, TimeUnit.MILLISECONDS);												
							  worker.shutdown();
					} else
					{
						Logger.d("MainActivity", "lv.getChildAt(" + selected + ") return null");												
					}
				}
				catch(Exception e)
				{
					Logger.logException("MainActivity", "focusListItem(" + selected + ")", e);					
				}
			}
		};
		lv.post(_focus);
	}

	private int lastSelectedItem = -1;
	
	@Override
	public void setLastSelectedItem(int _lastSelectedItem) {
		lastSelectedItem = _lastSelectedItem;
	}	
	
	/**
	 * Toggles play/pause only while the player is active and prefMediaButtonHack is on.
	 */
	public void mediaButtonHack()
	{ 		
			if(currentInterface == playController)
			{
				if(!preferences.getBoolean("prefMediaButtonHack", false))		
				{			
					return;
				}
				
				playController.playPauseClick();
			}
	}

	@Override
	public boolean useExperementalPlayback() {
		return getPreferences().getBoolean("prefUseBookPlayer", true);
	}

	@Override
	public boolean systemInfoInRoot() {
		return true;
	}

	@Override
	public boolean userBookshelfsInRoot() {
		return true;
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
	
	/**
	 * Returns the milliseconds since the previous call and records now; the very first call
	 * measures from 0.
	 */
	public long getMediaButtonsClickInterval()
	{
		long now = System.currentTimeMillis();
		long interval = now - previousMediaButtonClick;
		previousMediaButtonClick = now;
		return interval;
	}
	
	long previousMediaButtonClick = 0;
	
	public void setAccessibilityDescription(View view, final String action_click, final String action_long_click)
	{
		// Custom action labels need API 21 or later; older systems keep the default descriptions.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			return;
		}

		View.AccessibilityDelegate accessDelegate = new View.AccessibilityDelegate()
		{
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
			{
				super.onInitializeAccessibilityNodeInfo(host, info);
				if(action_click != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, action_click));
				if(action_long_click != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, action_long_click));
			}
		};
				
		view.setAccessibilityDelegate(accessDelegate);		
	}
	
	private void switchPreferenceBoolean(String prefId,  boolean defaultValue)
	{
		SharedPreferences sharedPref = getPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// Inverts the stored boolean, using defaultValue when it is not set yet.
		boolean newValue = !preferences.getBoolean(prefId, defaultValue);

		editor.putBoolean(prefId, newValue);
		editor.commit();		
	}	

	/**
	 * Tapping duration or remaining time, or long-pressing position, switches that field between
	 * whole-book and fragment values and forces an immediate progress refresh.
	 */
	private void setupAccessibilityActions() {

		setAccessibilityDescription(player_file, "перейти к фрагменту", null);
		setAccessibilityDescription(player_duration, "изменить отображение", "перейти к началу книги");
		setAccessibilityDescription(player_position, "перейти ко времени", "изменить отображение");		
		setAccessibilityDescription(player_remain, "изменить отображение", "перейти к концу книги");
		
		
		player_duration.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchPreferenceBoolean("prefShowFragmentDuration", false);
				playController.forceUpdatePlaybackProcess();
			}
		});

		player_position.setOnLongClickListener(new View.OnLongClickListener()
		{			
			@Override
			public boolean onLongClick(View v)
			{
				switchPreferenceBoolean("prefShowFragmentPosition", false);
				playController.forceUpdatePlaybackProcess();				
				return true;
			}
		});
		
		player_remain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchPreferenceBoolean("prefShowFragmentRemain", false);
				playController.forceUpdatePlaybackProcess();				
			}
		});				
	}

	public void playerFileClick(View v)
	{
		FileClick.click(this, v);
	}

	public void playerPositionClick(View v)
	{		
		PositionClick.click(this, v);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Recording starts as soon as the microphone permission is granted for request
		// PERMISSION_AUDIO.
		if(requestCode == PERMISSION_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	new SentenceRecorder(sentence_begin, sentence_end, sentence_error).start(MainActivity.this);
	  	}
	}

	final int PERMISSION_AUDIO = 314;

	@Override
	public void viewVoiceSearch()
	{
		try
		{
			// Three paths: recorded audio sent to the server (needs the microphone permission),
			// the in-app recognizer in self-speak mode, or the system recognizer dialog otherwise.
			// Any failure is announced.
			if(getPreferences().getBoolean("prefVoiceSearchAudioInput", false))
			{
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			    	new SentenceRecorder(sentence_begin, sentence_end, sentence_error).start(MainActivity.this);
				}
				else
				{
					try
					{
						showToastMessage("Для голосового поиска необходимо разрешить доступ к микрофону");
						requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
					}
					catch (Exception e) {
						Logger.logException("MainActivity", "voiceSearch", e);					  	
					}
				}
			} else
			{
				Logger.d("MainActivity", "viewVoiceSearch");
				recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.av3715.player.MainActivity");						

				// Self-speak listens without a dialog and gets its results in onResults; the
				// standard mode opens the dialog and gets its result in onActivityResult.
				if(isSelfSpeak())
				{
					sr.startListening(recognizerIntent);
				}	else
				{
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Произнесите название книги или фамилию автора");
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
					startActivityForResult(recognizerIntent, REQUEST_CODE);
				}				
			}
		}
		catch(Exception e)
		{
			say("Ошибка инициализации голосового поиска", "");
		}
	}

}
