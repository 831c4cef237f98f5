/*
 * Collects the string keys under which settings live in SharedPreferences, and the numeric tempo
 * bounds. Saved values are found only under the exact same string, so changing a key's text leaves
 * settings stored earlier unread. Preferences reads some of these keys with its own defaults and
 * chooses between the two tempo ranges.
 */
package com.av3715.player.settings;

public class Prefs {
	
	final public static String ListenedBookResources="prefListenedBookResources";
	final public static String ListenedBookMetadata="prefListenedBookMetadata";
	public final static String OfflineMode="prefOfflineMode";
	public final static String RewindOnResume="prefRewindOnResume";
	public final static String defaultAutostop="prefDefaultAutostop";
	public final static String CurrentInterface="prefCurrentInterface";
	public final static String doNotBlockHome="prefDoNotBlockHome";
	public final static String SelfSpeak="prefSelfSpeak";
	/**
	 * Preferences reads this boolean; true switches minTempo and maxTempo to the extended bounds.
	 */
	public final static String ExtendTempoRange="prefExtendTempoRange";
	/**
	 * Preferences parses the stored string with Integer.parseInt, so it must hold a decimal
	 * integer such as "25".
	 */
	public final static String PrefferedTempo="prefPrefferedTempo";
	public final static String autostopFadeOut="prefAutostopFadeOut";
	public final static String autostopNotify="prefAutostopNotify";
	public final static String MultiClickMediaControl="prefMultiClickMediaControl";
	public final static String CellularUsageMode="prefCellularUsageMode";
	public final static String bookshelfKey="prefBookshelfKey";
	public final static String upKey="prefUpKey";
	public final static String downKey="prefDownKey";
	public final static String leftKey="prefLeftKey";
	public final static String rightKey="prefRightKey";
	public final static String rootKey="prefRootKey";
	public final static String prefRelativeDuration="prefRelativeDuration";
	public final static String tempoDecKey="prefTempoDecKey";
	public final static String tempoIncKey="prefTempoIncKey";
	public final static String volumeUpKey="prefVolumeUpKey";
	public final static String volumeDownKey="prefVolumeDownKey";
	/**
	 * Unlike most keys here, this value has no "pref" prefix, and neither do the four battery keys
	 * below.
	 */
	public final static String disable3TapSettings="disable3TapSettings";
	public final static String muteOnVoiceSearch="prefMuteOnVoiceSearch";
	public final static String fastPauseStepback="prefFastPauseStepback";
	public final static String UseBookPlayer="prefUseBookPlayer";
	public final static String searchKey="prefSearchKey";
	public final static String voiceSearchSounds="prefVoiceSearchSounds";
	public final static String voiceSearchAudioInput="prefVoiceSearchAudioInput";
	public final static String textSearchPreffered="prefTextSearchPreffered";
	
	/**
	 * The battery keys come in playing and idle pairs, one pair in percents and one in seconds.
	 */
	final static public String batteryEstimatePlayingPercents="batteryEstimatePlayingPercents";
	final static public String batteryEstimateIdlePercents="batteryEstimateIdlePercents";

	final static public String batteryEstimatePlayingSeconds="batteryEstimatePlayingSeconds";
	final static public String batteryEstimateIdleSeconds="batteryEstimateIdleSeconds";

	final static public String showFragmentPosition="prefShowFragmentPosition";
	final static public String showFragmentRemain="prefShowFragmentRemain";
	final static public String showFragmentDuration="prefShowFragmentDuration";

	
	final static public String seekMode="prefSeekMode";
	
	final static public String theme="prefTheme";

	/**
	 * Normal range is 0 to 50, extended -30 to 200; the extended range contains the normal one, so
	 * a tempo valid before ExtendTempoRange is turned on stays in range after it.
	 */
	final static public int minNormalTempo=0;
	final static public int maxNormalTempo=50;
	final static public int minExtendedTempo=-30;
	final static public int maxExtendedTempo=200;


}
