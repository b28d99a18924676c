package net.telmevik.client;

/**
 *
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_surface = 2130968580;

    public static int ic_launcher_background = 2130968586;

  }

  public static final class drawable {
    private drawable() {}

    public static int brand_logo = 2131099648;

    public static int tv_banner = 2131099714;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361793;

    public static int ic_launcher_foreground = 2131361794;

    public static int ic_launcher_round = 2131361795;

  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492901;

    public static int connect = 2131492986;

    public static int disconnect = 2131493036;

    public static int sign_in = 2131493395;

  }

  public static final class style {
    private style() {}

    public static int Theme_App = 2131558410;

  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131689473;

    public static int data_extraction_rules = 2131689474;

    public static int file_paths = 2131689475;

  }
}
