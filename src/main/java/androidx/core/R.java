package androidx.core;

public final class R {

  public static final class attr {

    public static final int alpha = 2130968615;

    public static final int font = 2130968796;

    public static final int fontProviderAuthority = 2130968798;

    public static final int fontProviderCerts = 2130968799;

    public static final int fontProviderFetchStrategy = 2130968800;

    public static final int fontProviderFetchTimeout = 2130968801;

    public static final int fontProviderPackage = 2130968802;

    public static final int fontProviderQuery = 2130968803;

    public static final int fontStyle = 2130968804;

    public static final int fontVariationSettings = 2130968805;

    public static final int fontWeight = 2130968806;

    public static final int ttcIndex = 2130969104;
  }

  public static final class dimen {

    public static final int compat_button_inset_horizontal_material = 2131165281;

    public static final int compat_button_inset_vertical_material = 2131165282;

    public static final int compat_button_padding_horizontal_material = 2131165283;

    public static final int compat_button_padding_vertical_material = 2131165284;

    public static final int compat_control_corner_material = 2131165285;

    public static final int compat_notification_large_icon_max_height = 2131165286;

    public static final int compat_notification_large_icon_max_width = 2131165287;

    public static final int notification_action_icon_size = 2131165451;

    public static final int notification_action_text_size = 2131165452;

    public static final int notification_big_circle_margin = 2131165453;

    public static final int notification_content_margin_start = 2131165454;

    public static final int notification_large_icon_height = 2131165455;

    public static final int notification_large_icon_width = 2131165456;

    public static final int notification_main_column_padding_top = 2131165457;

    public static final int notification_media_narrow_margin = 2131165458;

    public static final int notification_right_icon_size = 2131165459;

    public static final int notification_right_side_padding_top = 2131165460;

    public static final int notification_small_icon_background_padding = 2131165461;

    public static final int notification_small_icon_size_as_large = 2131165462;

    public static final int notification_subtext_size = 2131165463;

    public static final int notification_top_pad = 2131165464;

    public static final int notification_top_pad_large_text = 2131165465;
  }

  public static final class id {

    public static final int action_container = 2131361805;

    public static final int action_divider = 2131361807;

    public static final int action_image = 2131361808;

    public static final int action_text = 2131361814;

    public static final int actions = 2131361815;

    public static final int async = 2131361821;

    public static final int blocking = 2131361825;

    public static final int chronometer = 2131361833;

    public static final int forever = 2131361917;

    public static final int icon = 2131361949;

    public static final int icon_group = 2131361950;

    public static final int info = 2131361953;

    public static final int italic = 2131361955;

    public static final int line1 = 2131362043;

    public static final int line3 = 2131362044;

    public static final int normal = 2131362079;

    public static final int notification_background = 2131362080;

    public static final int notification_main_column = 2131362081;

    public static final int notification_main_column_container = 2131362082;

    public static final int right_icon = 2131362116;

    public static final int right_side = 2131362117;

    public static final int tag_transition_group = 2131362162;

    public static final int tag_unhandled_key_event_manager = 2131362163;

    public static final int tag_unhandled_key_listeners = 2131362164;

    public static final int text = 2131362211;

    public static final int text2 = 2131362212;

    public static final int time = 2131362220;

    public static final int title = 2131362223;
  }

  public static final class styleable {
    public static final int[] ColorStateListItem = {16843173, 16843551, 2130968615};

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_alpha = 2;

    public static final int[] FontFamily = {2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803};

    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968796, 2130968804, 2130968805, 2130968806, 2130969104};

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] GradientColorItem = {16843173, 16844052};

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;
  }
}
