package com.av3715.player;

/**
 * Wrapper class for the resources directory.
 */
public final class R {
  private R() {}

  /**
   * Wrapper class for all the color for the application
   */ 
  public static final class color {
    public static final int black=0x7f050020;
    public static final int purple_200=0x7f05004a;
    public static final int purple_500=0x7f05004b;
    public static final int purple_700=0x7f05004c;
    public static final int teal_200=0x7f050059;
    public static final int teal_700=0x7f05005a;
    public static final int white=0x7f05005d;
  }


  /**
   * Wrapper class for all the drawable for the application.
   */
  public static final class drawable {
    public static final int border_top = 0x7f070055;
    public static final int dark_border_top_even = 0x7f070056;
    public static final int dark_border_top_odd = 0x7f070057;
    public static final int ic_launcher=0x7f070058;
    public static final int ic_launcher_background=0x7f070059;
    public static final int ic_launcher_foreground=0x7f07005a;
    public static final int light_border_top_even = 0x7f07005b;
    public static final int light_border_top_odd = 0x7f07005c;
  }


  /**
   * Wrapper class for all the id for the application.
   */
  public static final class id {
    public static final int button_cancel=0x7f080044;
    public static final int button_save=0x7f080045;
    public static final int file_select_files=0x7f08005c;
    public static final int file_select_files_id=0x7f08005d;
    public static final int file_select_ll1=0x7f08005e;
    public static final int issue_book=0x7f08006b;
    public static final int itemsList=0x7f08006e;
    public static final int player_add_bookmark=0x7f080080;
    public static final int player_autostop=0x7f080081;
    public static final int player_current_tempo=0x7f080082;
    public static final int player_duration=0x7f080083;
    public static final int player_file=0x7f080084;
    public static final int player_next=0x7f080085;
    public static final int player_open_bookmark=0x7f080086;
    public static final int player_playpause=0x7f080087;
    public static final int player_position=0x7f080088;
    public static final int player_previos=0x7f080089;
    public static final int player_remain=0x7f08008a;
    public static final int player_seekbar=0x7f08008b;
    public static final int player_slowdown=0x7f08008c;
    public static final int player_speedup=0x7f08008d;
    public static final int player_tempo_control=0x7f08008e;
    public static final int player_title=0x7f08008f;
    public static final int player_view=0x7f080090;
    public static final int rate_dialog_comment=0x7f080094;
    public static final int rate_dialog_rate=0x7f080095;
    public static final int return_book=0x7f080096;
    public static final int root_layout=0x7f08009a;
    public static final int textView1=0x7f0800c9;
    public static final int user_rate_comment_title=0x7f0800d3;
  }


  /**
   * Wrapper class for all the layout for the application.
   */
  public static final class layout {
    public static final int activity_main=0x7f0a001c;
    public static final int file_select_dialog=0x7f0a001e;
    public static final int rate_dialog=0x7f0a002e;
  }


  /**
   * Wrapper class for all the mipmap for the application.
   */
  public static final class mipmap {
    public static final int ic_launcher=0x7f0b0000;
    public static final int ic_launcher_round=0x7f0b0001;
  }


  /**
   * Wrapper class for all the raw resource for the application.
   */
  public static final class raw {
    public static final int audio_end=0x7f0c0000;
    public static final int audio_initiate=0x7f0c0001;
    public static final int back=0x7f0c0002;
    public static final int backward=0x7f0c0003;
    public static final int click3=0x7f0c0004;
    public static final int forward=0x7f0c0005;
    public static final int mp3s=0x7f0c0006;
    public static final int one_minute_notify=0x7f0c0007;
    public static final int one_minute_notify_cancel=0x7f0c0008;
    public static final int one_minute_notify_done=0x7f0c0009;
    public static final int refshort22=0x7f0c000a;
    public static final int sentence_begin=0x7f0c000b;
    public static final int sentence_end=0x7f0c000c;
    public static final int sentence_error=0x7f0c000d;
    public static final int voice_search_start=0x7f0c000e;
    public static final int voice_search_stop=0x7f0c000f;
  }


  /**
   * Wrapper class for all the string for the application.
   */ 
  public static final class string {
    public static final int accessibility_service_description=0x7f0d0027;
    public static final int action_settings=0x7f0d0028;
    public static final int app_name=0x7f0d0029;
    public static final int blank=0x7f0d002a;
    public static final int connection=0x7f0d002b;
    public static final int exit=0x7f0d002c;
    public static final int hello_world=0x7f0d002d;
    public static final int next=0x7f0d002e;
    public static final int pause=0x7f0d002f;
    public static final int previos=0x7f0d0030;
  }


  /**
   * Wrapper class for all the style for the application.
   */
  public static final class style {
    public static final int AppBaseTheme=0x7f0e0005;
    public static final int AppTheme=0x7f0e0006;
    public static final int DarkTheme=0x7f0e00a2;
    public static final int LightTheme=0x7f0e00a3;
    public static final int Theme_Av3715PocketReader=0x7f0e0111;
  }


  /**
   * Wrapper class for all the xml for the application.
   */
  public static final class xml {
    public static final int backup_rules=0x7f100000;
    public static final int data_extraction_rules=0x7f100001;
    public static final int settings=0x7f100002;
    public static final int settings40=0x7f100003;
  }


  /**
   * Wrapper class for all the array for the application.
   */
  public static final class array {
    public static final int Autostop=0x7f020000;
    public static final int AutostopNotify=0x7f020001;
    public static final int AutostopNotifyValues=0x7f020002;
    public static final int AutostopValues=0x7f020003;
    public static final int Orientations=0x7f020004;
    public static final int OrientationsValues=0x7f020005;
    public static final int SeekMode=0x7f020006;
    public static final int SeekModeValues=0x7f020007;
    public static final int Themes=0x7f020008;
    public static final int ThemesValues=0x7f020009;
    public static final int rates_names=0x7f02000a;
  }


  /**
   * Wrapper class for all the dimen for the application.
   */
  public static final class dimen {
    public static final int activity_horizontal_margin=0x7f06004b;
    public static final int activity_vertical_margin=0x7f06004c;
  }

}
