package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha;

    public static int font;

    public static int fontProviderAuthority;

    public static int fontProviderCerts;

    public static int fontProviderFetchStrategy;

    public static int fontProviderFetchTimeout;

    public static int fontProviderPackage;

    public static int fontProviderQuery;

    public static int fontStyle;

    public static int fontVariationSettings;

    public static int fontWeight;

    public static int ttcIndex;

    static {
      attr.alpha = 2130968628;
      attr.font = 2130969219;
      attr.fontProviderAuthority = 2130969221;
      attr.fontProviderCerts = 2130969222;
      attr.fontProviderFetchStrategy = 2130969224;
      attr.fontProviderFetchTimeout = 2130969225;
      attr.fontProviderPackage = 2130969226;
      attr.fontProviderQuery = 2130969227;
      attr.fontStyle = 2130969229;
      attr.fontVariationSettings = 2130969230;
      attr.fontWeight = 2130969231;
      attr.ttcIndex = 2130970111;
    }
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2131100602;

    public static int notification_icon_bg_color = 2131100603;

    public static int ripple_material_light = 2131100615;

    public static int secondary_text_default_material_light = 2131100617;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131165271;

    public static int compat_button_inset_vertical_material = 2131165272;

    public static int compat_button_padding_horizontal_material = 2131165273;

    public static int compat_button_padding_vertical_material = 2131165274;

    public static int compat_control_corner_material = 2131165275;

    public static int compat_notification_large_icon_max_height = 2131165276;

    public static int compat_notification_large_icon_max_width = 2131165277;

    public static int notification_action_icon_size = 2131166229;

    public static int notification_action_text_size = 2131166230;

    public static int notification_big_circle_margin = 2131166231;

    public static int notification_content_margin_start = 2131166232;

    public static int notification_large_icon_height = 2131166233;

    public static int notification_large_icon_width = 2131166234;

    public static int notification_main_column_padding_top = 2131166235;

    public static int notification_media_narrow_margin = 2131166236;

    public static int notification_right_icon_size = 2131166237;

    public static int notification_right_side_padding_top = 2131166238;

    public static int notification_small_icon_background_padding = 2131166239;

    public static int notification_small_icon_size_as_large = 2131166240;

    public static int notification_subtext_size = 2131166241;

    public static int notification_top_pad = 2131166242;

    public static int notification_top_pad_large_text = 2131166243;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2131231222;

    public static int notification_bg = 2131231223;

    public static int notification_bg_low = 2131231224;

    public static int notification_bg_low_normal = 2131231225;

    public static int notification_bg_low_pressed = 2131231226;

    public static int notification_bg_normal = 2131231227;

    public static int notification_bg_normal_pressed = 2131231228;

    public static int notification_icon_background = 2131231230;

    public static int notification_template_icon_bg = 2131231232;

    public static int notification_template_icon_low_bg = 2131231233;

    public static int notification_tile_bg = 2131231234;

    public static int notify_panel_notification_icon_bg = 2131231235;
  }

  public static final class id {
    private id() {}

    public static int action_container = 2131361866;

    public static int action_divider = 2131361868;

    public static int action_image = 2131361869;

    public static int action_text = 2131361875;

    public static int actions = 2131361876;

    public static int async = 2131361896;

    public static int blocking = 2131361914;

    public static int chronometer = 2131361937;

    public static int forever = 2131362114;

    public static int icon = 2131362144;

    public static int icon_group = 2131362145;

    public static int info = 2131362154;

    public static int italic = 2131362159;

    public static int line1 = 2131362170;

    public static int line3 = 2131362171;

    public static int normal = 2131362260;

    public static int notification_background = 2131362262;

    public static int notification_main_column = 2131362263;

    public static int notification_main_column_container = 2131362264;

    public static int right_icon = 2131362344;

    public static int right_side = 2131362345;

    public static int tag_transition_group = 2131362444;

    public static int tag_unhandled_key_event_manager = 2131362445;

    public static int tag_unhandled_key_listeners = 2131362446;

    public static int text = 2131362449;

    public static int text2 = 2131362450;

    public static int time = 2131362467;

    public static int title = 2131362469;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131427403;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 2131558532;

    public static int notification_action_tombstone = 2131558533;

    public static int notification_template_custom_big = 2131558540;

    public static int notification_template_icon_group = 2131558541;

    public static int notification_template_part_chronometer = 2131558545;

    public static int notification_template_part_time = 2131558546;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 2131951989;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2132017697;

    public static int TextAppearance_Compat_Notification_Info = 2132017698;

    public static int TextAppearance_Compat_Notification_Line2 = 2132017700;

    public static int TextAppearance_Compat_Notification_Time = 2132017703;

    public static int TextAppearance_Compat_Notification_Title = 2132017705;

    public static int Widget_Compat_NotificationActionContainer = 2132018124;

    public static int Widget_Compat_NotificationActionText = 2132018125;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int FontFamilyFont_android_font;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor;

    public static int[] GradientColorItem;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    static {
      ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130968628, 2130969346};
      FontFamily = new int[] {2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226,
          2130969227, 2130969228};
      FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130969219, 2130969229,
          2130969230, 2130969231, 2130970111};
      GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
          16843275, 16844048, 16844049, 16844050, 16844051};
      GradientColorItem = new int[] {16843173, 16844052};
    }
  }
}
