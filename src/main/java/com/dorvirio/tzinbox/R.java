package com.dorvirio.tzinbox;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099699;

    public static int colorPrimaryDark = 2131099700;

    public static int iconBackground = 2131099760;

    public static int splashscreen_background = 2131100252;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_logo = 2131230805;

    public static int assets_sidebar_logo = 2131230806;

    public static int ic_launcher_background = 2131230855;

    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131230895;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230896;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230897;

    public static int rn_edit_text_material = 2131230915;

    public static int splashscreen_logo = 2131230917;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361844;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131755010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131755011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131755012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131755013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131755014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131755015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131755016;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131755017;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131755018;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131755019;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131755020;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131755021;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131755022;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131755023;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755024;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131755025;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131755026;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131755027;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131755028;

    public static int node_modules_expogooglefonts_sora_sora_100thin = 2131755029;

    public static int node_modules_expogooglefonts_sora_sora_200extralight = 2131755030;

    public static int node_modules_expogooglefonts_sora_sora_300light = 2131755031;

    public static int node_modules_expogooglefonts_sora_sora_400regular = 2131755032;

    public static int node_modules_expogooglefonts_sora_sora_500medium = 2131755033;

    public static int node_modules_expogooglefonts_sora_sora_600semibold = 2131755034;

    public static int node_modules_expogooglefonts_sora_sora_700bold = 2131755035;

    public static int node_modules_expogooglefonts_sora_sora_800extrabold = 2131755036;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820617;

    public static int expo_splash_screen_resize_mode = 2131820647;

    public static int expo_splash_screen_status_bar_translucent = 2131820648;

    public static int gcm_defaultSenderId = 2131820660;

    public static int google_api_key = 2131820664;

    public static int google_app_id = 2131820665;

    public static int google_crash_reporting_api_key = 2131820666;

    public static int google_storage_bucket = 2131820667;

    public static int project_id = 2131820768;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886090;

    public static int ResetEditText = 2131886397;

    public static int Theme_App_SplashScreen = 2131886604;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132017156;
  }
}
