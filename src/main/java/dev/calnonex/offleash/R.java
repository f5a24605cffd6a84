package dev.calnonex.offleash;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int calnonex_logo = 0x7f040001;
    public static int calnonex_logo_alpha = 0x7f040002;
    public static int ic_launcher_foreground = 0x7f040009;
  }

  public static final class font {
    private font() {}

    public static int pirata_one_regular = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class raw {
    private raw() {}

    public static int gpl3 = 0x7f0a0000;
    public static int pirata_one_ofl = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
    public static int charts = 0x7f0b0009;
    public static int moods_and_genres = 0x7f0b006b;
    public static int nav_about = 0x7f0b006c;
    public static int nav_home = 0x7f0b006d;
    public static int nav_library = 0x7f0b006e;
    public static int nav_search = 0x7f0b006f;
    public static int now_playing = 0x7f0b0072;
    public static int play_all = 0x7f0b0073;
    public static int playback_channel_name = 0x7f0b0074;
    public static int queue = 0x7f0b0075;
    public static int shuffle = 0x7f0b0079;
    public static int try_again = 0x7f0b0083;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0c0000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0e0000;
    public static int data_extraction_rules = 0x7f0e0001;
  }
}
