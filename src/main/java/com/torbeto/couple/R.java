package com.torbeto.couple;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int appWidgetInnerRadius = 2130968639;

    public static int appWidgetPadding = 2130968640;

    public static int appWidgetRadius = 2130968641;
  }

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;

    public static int colorPrimaryDark = 2131099699;

    public static int iconBackground = 2131099771;

    public static int light_blue_200 = 2131099772;

    public static int light_blue_50 = 2131099773;

    public static int light_blue_600 = 2131099774;

    public static int light_blue_900 = 2131099775;

    public static int memory_placeholder_background = 2131100546;

    public static int notification_icon_color = 2131100604;

    public static int splashscreen_background = 2131100620;

    public static int text = 2131100627;

    public static int user_icon_color = 2131100630;

    public static int widgetBackground = 2131100631;

    public static int widget_background_capsule = 2131100632;
  }

  public static final class dimen {
    private dimen() {}

    public static int widget_margin = 2131166259;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_widget_background = 2131230841;

    public static int assets_alternateappiconspreviews_icon1 = 2131230842;

    public static int assets_alternateappiconspreviews_icon2 = 2131230843;

    public static int assets_alternateappiconspreviews_icon3 = 2131230844;

    public static int assets_alternateappiconspreviews_icon4 = 2131230845;

    public static int assets_alternateappiconspreviews_icon5 = 2131230846;

    public static int assets_alternateappiconspreviews_icon6 = 2131230847;

    public static int assets_alternateappiconspreviews_icon7 = 2131230848;

    public static int assets_alternateappiconspreviews_icon8 = 2131230849;

    public static int assets_icon_icon = 2131230850;

    public static int assets_illustrations_chat_chatbackgroundbluedark = 2131230851;

    public static int assets_illustrations_chat_chatbackgroundbluelight = 2131230852;

    public static int assets_illustrations_chat_chatbackgroundgreendark = 2131230853;

    public static int assets_illustrations_chat_chatbackgroundgreenlight = 2131230854;

    public static int assets_illustrations_chat_chatbackgroundorangedark = 2131230855;

    public static int assets_illustrations_chat_chatbackgroundorangelight = 2131230856;

    public static int assets_illustrations_chat_chatbackgroundpinkdark = 2131230857;

    public static int assets_illustrations_chat_chatbackgroundpinklight = 2131230858;

    public static int assets_illustrations_chat_chatbackgroundpurpledark = 2131230859;

    public static int assets_illustrations_chat_chatbackgroundpurplelight = 2131230860;

    public static int assets_images_appleinvoice = 2131230861;

    public static int assets_images_applemail = 2131230862;

    public static int assets_images_applesettingsapp = 2131230863;

    public static int assets_images_carehands = 2131230864;

    public static int assets_images_clock = 2131230865;

    public static int assets_images_colorwheel = 2131230866;

    public static int assets_images_custommappinicon = 2131230867;

    public static int assets_images_defaultcouplephoto = 2131230868;

    public static int assets_images_deletequizanswersdark = 2131230869;

    public static int assets_images_deletequizanswerslight = 2131230870;

    public static int assets_images_distancewidgetstraightline = 2131230871;

    public static int assets_images_gmail = 2131230872;

    public static int assets_images_gradient_pink = 2131230873;

    public static int assets_images_gradient_yellow = 2131230874;

    public static int assets_images_map_dark = 2131230875;

    public static int assets_images_memojifemale = 2131230876;

    public static int assets_images_memojifemalesad = 2131230877;

    public static int assets_images_memojimale = 2131230878;

    public static int assets_images_memoryheart = 2131230879;

    public static int assets_images_memoryplaceholder1 = 2131230880;

    public static int assets_images_memoryplaceholder2 = 2131230881;

    public static int assets_images_memoryplaceholder3 = 2131230882;

    public static int assets_images_partnerstatus = 2131230883;

    public static int assets_images_pinkcircleblur = 2131230884;

    public static int assets_images_quizreminderdark = 2131230885;

    public static int assets_images_quizreminderlight = 2131230886;

    public static int assets_images_repairpartnerstreakdark = 2131230887;

    public static int assets_images_repairpartnerstreaklight = 2131230888;

    public static int assets_images_restorepurchase = 2131230889;

    public static int assets_images_sfmapdark = 2131230890;

    public static int assets_images_sfmaplight = 2131230891;

    public static int assets_images_specialdaycalendar = 2131230892;

    public static int assets_images_streakcolordark = 2131230893;

    public static int assets_images_streakcolorlight = 2131230894;

    public static int assets_images_telegram = 2131230895;

    public static int assets_images_whatsapp = 2131230896;

    public static int baseline_lock_24 = 2131230900;

    public static int capsule_background = 2131230910;

    public static int circle_shape = 2131230911;

    public static int circle_with_stroke = 2131230912;

    public static int components_reanimatedcolorpicker_assets_blackgradient = 2131230934;

    public static int components_reanimatedcolorpicker_assets_hue = 2131230935;

    public static int curved_line = 2131230936;

    public static int distance_widget_background = 2131230942;

    public static int distance_widget_preview = 2131230943;

    public static int gradient_pink = 2131231029;

    public static int gradient_yellow = 2131231030;

    public static int hearts = 2131231031;

    public static int hearts_background = 2131231032;

    public static int ic_launcher_background = 2131231047;

    public static int ic_two_hearts = 2131231060;

    public static int icon1 = 2131231061;

    public static int icon2 = 2131231062;

    public static int icon3 = 2131231063;

    public static int icon4 = 2131231064;

    public static int icon5 = 2131231065;

    public static int icon6 = 2131231066;

    public static int icon7 = 2131231067;

    public static int icon8 = 2131231068;

    public static int image_stroke = 2131231070;

    public static int memory_gradient = 2131231169;

    public static int memory_placeholder_background = 2131231170;

    public static int memory_showcase = 2131231171;

    public static int node_modules_exporouter_assets_arrow_down = 2131231210;

    public static int node_modules_exporouter_assets_error = 2131231211;

    public static int node_modules_exporouter_assets_file = 2131231212;

    public static int node_modules_exporouter_assets_forward = 2131231213;

    public static int node_modules_exporouter_assets_pkg = 2131231214;

    public static int node_modules_exporouter_assets_sitemap = 2131231215;

    public static int node_modules_exporouter_assets_unmatched = 2131231216;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231217;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231218;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231219;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231220;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231221;

    public static int notification_icon = 2131231229;

    public static int number_of_days_widget_preview = 2131231236;

    public static int partner_story_double_widget_preview = 2131231237;

    public static int partner_story_widget_preview = 2131231238;

    public static int placeholder_female = 2131231241;

    public static int placeholder_male = 2131231242;

    public static int play_circle_background = 2131231243;

    public static int play_icon = 2131231244;

    public static int rn_edit_text_material = 2131231247;

    public static int simplified_distance_widget_preview = 2131231255;

    public static int simplified_number_of_days_widget_preview = 2131231256;

    public static int simplified_status_capsule_background = 2131231257;

    public static int simplified_status_widget_preview = 2131231258;

    public static int simplified_widget_background = 2131231259;

    public static int splashscreen_logo = 2131231260;

    public static int status_capsule_background = 2131231261;

    public static int status_widget_preview = 2131231262;

    public static int story_placeholder1 = 2131231263;

    public static int story_placeholder2 = 2131231264;

    public static int text_capsule_background = 2131231266;

    public static int two_hearts = 2131231269;

    public static int upcoming_event_widget_preview = 2131231270;

    public static int user_fill_icon = 2131231271;

    public static int widget_background = 2131231272;
  }

  public static final class id {
    private id() {}

    public static int curved_line = 2131361961;

    public static int daysTogetherText = 2131361967;

    public static int distance_container = 2131361988;

    public static int distance_text = 2131361989;

    public static int error_text = 2131362016;

    public static int error_view = 2131362017;

    public static int event1Container = 2131362019;

    public static int event1Emoji = 2131362020;

    public static int event1Time = 2131362021;

    public static int event1Title = 2131362022;

    public static int event2Container = 2131362023;

    public static int event2Emoji = 2131362024;

    public static int event2Time = 2131362025;

    public static int event2Title = 2131362026;

    public static int event3Container = 2131362027;

    public static int event3Emoji = 2131362028;

    public static int event3Time = 2131362029;

    public static int event3Title = 2131362030;

    public static int eventEmoji = 2131362031;

    public static int eventText = 2131362032;

    public static int eventsContainer = 2131362033;

    public static int hearts_background = 2131362130;

    public static int lock_icon = 2131362175;

    public static int map_background = 2131362178;

    public static int memory_container = 2131362206;

    public static int memory_image = 2131362207;

    public static int memory_title = 2131362208;

    public static int memory_title_container = 2131362209;

    public static int overlayText = 2131362290;

    public static int overlayView = 2131362291;

    public static int partnerImage = 2131362299;

    public static int partnerInitial = 2131362300;

    public static int partnerInitialText = 2131362301;

    public static int partnerOverlayText = 2131362302;

    public static int partnerOverlayView = 2131362303;

    public static int partner_circle = 2131362304;

    public static int partner_image = 2131362305;

    public static int partner_initial = 2131362306;

    public static int partner_profile_image = 2131362307;

    public static int partner_status_left = 2131362308;

    public static int partner_status_right = 2131362309;

    public static int partner_story_container = 2131362310;

    public static int partner_story_image = 2131362311;

    public static int partner_story_play_icon = 2131362312;

    public static int partner_story_title = 2131362313;

    public static int placeholder_text = 2131362321;

    public static int root = 2131362356;

    public static int statusText = 2131362420;

    public static int status_row = 2131362422;

    public static int story_container = 2131362424;

    public static int story_image = 2131362425;

    public static int timeLeftText = 2131362468;

    public static int titleText = 2131362471;

    public static int togetherText = 2131362473;

    public static int userImage = 2131362498;

    public static int userInitial = 2131362499;

    public static int userInitialText = 2131362500;

    public static int userOverlayText = 2131362501;

    public static int userOverlayView = 2131362502;

    public static int user_circle = 2131362503;

    public static int user_image = 2131362504;

    public static int user_profile_image = 2131362505;

    public static int user_status_left = 2131362506;

    public static int user_status_right = 2131362507;

    public static int user_story_container = 2131362508;

    public static int user_story_image = 2131362509;

    public static int user_story_play_icon = 2131362510;

    public static int user_story_title = 2131362511;

    public static int widget_content = 2131362530;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427401;
  }

  public static final class layout {
    private layout() {}

    public static int distance_large_widget = 2131558452;

    public static int distance_small_widget = 2131558453;

    public static int distance_widget = 2131558454;

    public static int distance_widget_preview = 2131558455;

    public static int number_of_days_medium_widget = 2131558547;

    public static int number_of_days_widget = 2131558548;

    public static int number_of_days_widget_preview = 2131558549;

    public static int partner_story_double_widget = 2131558550;

    public static int partner_story_double_widget_preview = 2131558551;

    public static int partner_story_medium_widget = 2131558552;

    public static int partner_story_widget_preview = 2131558553;

    public static int simplified_distance_widget = 2131558561;

    public static int simplified_distance_widget_preview = 2131558562;

    public static int simplified_number_of_days_widget = 2131558563;

    public static int simplified_number_of_days_widget_preview = 2131558564;

    public static int simplified_status_widget = 2131558565;

    public static int simplified_status_widget_preview = 2131558566;

    public static int status_large_widget = 2131558568;

    public static int status_widget = 2131558569;

    public static int status_widget_preview = 2131558570;

    public static int upcoming_event_widget = 2131558574;

    public static int upcoming_event_widget_preview = 2131558575;

    public static int upcoming_events_widget = 2131558576;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;
  }

  public static final class raw {
    private raw() {}

    public static int assets_videos_distancewidget = 2131886080;

    public static int keep = 2131886084;

    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131886085;

    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131886086;

    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131886087;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886088;

    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131886089;

    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131886090;

    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131886091;
  }

  public static final class string {
    private string() {}

    public static int ExpoLocalization_supportsRTL = 2131951617;

    public static int add_widget = 2131951645;

    public static int app_name = 2131951648;

    public static int days = 2131951723;

    public static int default_web_client_id = 2131951726;

    public static int distance_medium_widget_description = 2131951727;

    public static int distance_small_widget_description = 2131951728;

    public static int example_distance = 2131951748;

    public static int expo_runtime_version = 2131951803;

    public static int expo_splash_screen_resize_mode = 2131951804;

    public static int expo_system_ui_user_interface_style = 2131951805;

    public static int gcm_defaultSenderId = 2131951817;

    public static int google_api_key = 2131951821;

    public static int google_app_id = 2131951822;

    public static int google_crash_reporting_api_key = 2131951823;

    public static int google_storage_bucket = 2131951824;

    public static int no_distance = 2131951954;

    public static int number_of_days_medium_widget_description = 2131951955;

    public static int number_of_days_widget_description = 2131951956;

    public static int partner_story_double_widget_description = 2131951957;

    public static int partner_story_widget_description = 2131951958;

    public static int premium_required = 2131951967;

    public static int project_id = 2131951969;

    public static int react_native_dev_server_ip = 2131951971;

    public static int showcase_days_together = 2131951978;

    public static int status_widget_description = 2131951990;

    public static int together = 2131951994;

    public static int upcoming_event_widget_description = 2131951996;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int AppTheme_AppWidgetContainer = 2132017166;

    public static int AppTheme_AppWidgetContainerParent = 2132017167;

    public static int Theme_App_SplashScreen = 2132017805;

    public static int Widget_EASWidgetExample_AppWidget_Container = 2132018137;

    public static int Widget_EASWidgetExample_AppWidget_InnerView = 2132018138;
  }

  public static final class styleable {
    private styleable() {}

    public static int AppWidgetAttrs_appWidgetInnerRadius;

    public static int AppWidgetAttrs_appWidgetPadding;

    public static int[] AppWidgetAttrs;

    public static int AppWidgetAttrs_appWidgetRadius;

    static {
      AppWidgetAttrs_appWidgetInnerRadius = 0;
      AppWidgetAttrs_appWidgetPadding = 1;
      AppWidgetAttrs_appWidgetRadius = 2;
      AppWidgetAttrs = new int[] {2130968639, 2130968640, 2130968641};
    }
  }

  public static final class xml {
    private xml() {}

    public static int distance_widget_info = 2132148229;

    public static int number_of_days_widget_info = 2132148237;

    public static int partner_story_double_widget_info = 2132148238;

    public static int partner_story_widget_info = 2132148239;

    public static int simplified_distance_widget_info = 2132148244;

    public static int simplified_number_of_days_widget_info = 2132148245;

    public static int simplified_status_widget_info = 2132148246;

    public static int status_widget_info = 2132148247;

    public static int upcoming_event_widget_info = 2132148248;
  }
}
