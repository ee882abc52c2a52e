package com.fenrilin.driverpartner;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2130968578;

    public static int ic_launcher_background = 2130968596;

    public static int purple_200 = 2130968599;

    public static int purple_500 = 2130968600;

    public static int purple_700 = 2130968601;

    public static int teal_200 = 2130968602;

    public static int teal_700 = 2130968603;

    public static int white = 2130968606;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131099676;

    public static int ic_launcher_foreground = 2131099677;

    private drawable() {
    }
  }

  public static final class id {
    public static int colorStrip = 2131165236;

    public static int txtLog = 2131165311;

    public static int txt_fare = 2131165312;

    public static int txt_km = 2131165313;

    public static int txt_rate = 2131165314;

    public static int txt_timer = 2131165315;

    private id() {
    }
  }

  public static final class layout {
    public static int floating_widget = 2131296257;

    public static int item_log = 2131296260;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_foreground = 2131361793;

    public static int ic_launcher_round = 2131361794;

    private mipmap() {
    }
  }

  public static final class string {
    public static int about = 2131427328;

    public static int acc_help_btn = 2131427329;

    public static int accessibility_description = 2131427330;

    public static int always_show_widget = 2131427331;

    public static int always_show_widget_sub = 2131427332;

    public static int app_name = 2131427336;

    public static int app_not_installed = 2131427337;

    public static int app_not_installed_msg = 2131427338;

    public static int back = 2131427339;

    public static int bengali = 2131427340;

    public static int cancel = 2131427348;

    public static int clear_logs = 2131427349;

    public static int close = 2131427350;

    public static int daily_app_check_text = 2131427371;

    public static int daily_app_check_title = 2131427372;

    public static int device = 2131427375;

    public static int dist = 2131427376;

    public static int dist_placeholder = 2131427377;

    public static int download_now = 2131427378;

    public static int driver_name_lbl = 2131427379;

    public static int english = 2131427380;

    public static int failed = 2131427381;

    public static int fare = 2131427382;

    public static int fare_placeholder = 2131427383;

    public static int fix_restricted_title = 2131427384;

    public static int fix_step_1 = 2131427385;

    public static int fix_step_2 = 2131427386;

    public static int fix_step_3 = 2131427387;

    public static int fix_step_4 = 2131427388;

    public static int fix_tip = 2131427389;

    public static int general = 2131427390;

    public static int gps_disabled_text = 2131427391;

    public static int gps_disabled_title = 2131427392;

    public static int language = 2131427395;

    public static int launch_track = 2131427396;

    public static int left_app_reason = 2131427397;

    public static int no = 2131427465;

    public static int no_tracker_error = 2131427466;

    public static int open_app_info = 2131427468;

    public static int order_logs = 2131427469;

    public static int perm_req_note = 2131427470;

    public static int perm_req_text = 2131427471;

    public static int perm_req_title = 2131427472;

    public static int rate = 2131427475;

    public static int rate_placeholder = 2131427476;

    public static int reset = 2131427477;

    public static int reset_distance_text = 2131427478;

    public static int reset_distance_title = 2131427479;

    public static int reset_warn = 2131427482;

    public static int save_name = 2131427480;

    public static int select_language = 2131427481;

    public static int server_error = 2131427483;

    public static int service_off = 2131427484;

    public static int service_on = 2131427485;

    public static int settings = 2131427486;

    public static int share_apk = 2131427487;

    public static int share_apk_sub = 2131427488;

    public static int share_apk_via = 2131427489;

    public static int share_failed = 2131427490;

    public static int success = 2131427496;

    public static int title_driver_partner = 2131427500;

    public static int todays_distance = 2131427501;

    public static int track_fail_reason = 2131427504;

    public static int track_fail_toast = 2131427505;

    public static int track_success_toast = 2131427506;

    public static int unknown_destination = 2131427507;

    public static int unknown_source = 2131427508;

    public static int update_msg = 2131427509;

    public static int update_required = 2131427510;

    public static int verifying = 2131427511;

    public static int version = 2131427512;

    public static int wait_timer = 2131427513;

    public static int yes = 2131427514;

    public static int your_name = 2131427515;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_DriverPartner = 2131492877;

    private style() {
    }
  }

  public static final class xml {
    public static int accessibility_service_config = 2131623936;

    public static int backup_rules = 2131623937;

    public static int data_extraction_rules = 2131623938;

    public static int file_paths = 2131623939;

    private xml() {
    }
  }
}
