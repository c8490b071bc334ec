package org.calrivex.port;

/** Resource ids in lieu of generated R. */
public final class R {
    public static final class layout {
        public static int activity_launcher = 2130968576;

        private layout() {}
    }

    public static final class id {
        public static int imgGameLogo = 2130903052;
        public static int txtGameDirStatus = 2130903066;
        public static int btnGrantStorage = 2130903046;
        public static int storageBanner = 2130903060;
        public static int btnSelectGameDir = 2130903047;
        public static int spnFpsCap = 2130903058;
        public static int txtDeviceInfo = 2130903063;
        public static int txtGamepadStatus = 2130903067;
        public static int txtViewportInfo = 2130903070;
        public static int spnGraphicsPreset = 2130903059;
        public static int chkToggleStances = 2130903051;
        public static int chkSkipMovies = 2130903050;
        public static int btnStart = 2130903048;
        public static int txtFpsCounter = 2130903065;
        public static int txtEngineStatus = 2130903064;
        public static int badgeDlcDante = 2130903042;
        public static int badgeDlcGold = 2130903043;
        public static int badgeDlcBloody = 2130903040;
        public static int badgeDlcVergil = 2130903045;
        public static int badgeDlcSamurai = 2130903044;
        public static int badgeDlcBone = 2130903041;
        public static int launchProgress = 2130903054;
        public static int imgLogoWatermark = 2130903053;
        public static int vulkanSurfaceView = 2130903071;
        public static int splashSurfaceView = 2130903057;
        public static int touchGamepadOverlay = 2130903061;
        public static int launcherContainer = 2130903055;
        public static int launcherScroll = 2130903056;
        public static int chipVersion = 2130903049;
        public static int txtCopyright = 2130903062;
        public static int txtHeroTitle = 2130903068;
        public static int txtMadeBy = 2130903069;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131034112;
        public static int launcher_title = 2131034140;
        public static int launcher_subtitle = 2131034138;
        public static int launcher_tagline = 2131034139;
        public static int cd_game_logo = 2131034117;
        public static int section_game_folder = 2131034143;
        public static int status_no_folder = 2131034146;
        public static int btn_grant_storage = 2131034113;
        public static int storage_banner_text = 2131034151;
        public static int btn_select_game_dir = 2131034115;
        public static int section_graphics = 2131034144;
        public static int label_fps_cap = 2131034136;
        public static int hint_rotate = 2131034134;
        public static int section_device = 2131034142;
        public static int gamepad_physical = 2131034132;
        public static int viewport_fmt = 2131034152;
        public static int section_options = 2131034145;
        public static int label_preset = 2131034137;
        public static int chk_toggle_stances = 2131034122;
        public static int chk_skip_movies = 2131034121;
        public static int btn_start = 2131034116;
        public static int dlc_dante = 2131034127;
        public static int dlc_gold = 2131034128;
        public static int dlc_bloody = 2131034125;
        public static int dlc_vergil = 2131034130;
        public static int dlc_samurai = 2131034129;
        public static int dlc_bone = 2131034126;
        public static int chip_version_fmt = 2131034119;
        public static int chip_vulkan = 2131034120;
        public static int chip_arch = 2131034118;
        public static int watermark_text = 2131034153;
        public static int copyright_fmt = 2131034123;
        public static int made_by = 2131034141;
        public static int disclaimer = 2131034124;
        public static int btn_loading_stage_fmt = 2131034114;
        public static int err_tree_path_resolve = 2131034131;
        public static int gamepad_touch = 2131034133;
        public static int label_dlc_section = 2131034135;
        public static int status_ready_idle = 2131034147;
        public static int status_rotating = 2131034148;
        public static int status_starting = 2131034149;
        public static int status_validating_dir = 2131034150;

        private string() {}
    }

    public static final class color {
        public static int bg_root = 2130771976;
        public static int bg_panel = 2130771975;
        public static int bg_card = 2130771974;
        public static int accent_crimson = 2130771969;
        public static int accent_crimson_dark = 2130771970;
        public static int accent_angel = 2130771968;
        public static int accent_demon = 2130771971;
        public static int text_primary = 2130771983;
        public static int text_secondary = 2130771984;
        public static int status_ok = 2130771981;
        public static int status_warn = 2130771982;
        public static int status_err = 2130771980;
        public static int btn_disabled_bg = 2130771978;
        public static int border_subtle = 2130771977;
        public static int btn_secondary_bg = 2130771979;
        public static int badge_on_bg = 2130771973;
        public static int badge_off_bg = 2130771972;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130837515;
        public static int bg_launcher_gradient = 2130837512;
        public static int bg_card = 2130837509;
        public static int bg_chip = 2130837510;
        public static int bg_logo_frame = 2130837513;
        public static int bg_button_primary = 2130837507;
        public static int bg_button_secondary = 2130837508;
        public static int bg_section = 2130837514;
        public static int bg_accent_line = 2130837504;
        public static int bg_badge_on = 2130837506;
        public static int bg_badge_off = 2130837505;
        public static int bg_fps_pill = 2130837511;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_DmCLandscape = 2131099653;
        public static int LauncherChip = 2131099648;
        public static int LauncherSection = 2131099651;
        public static int LauncherSectionTitle = 2131099652;
        public static int LauncherFieldLabel = 2131099650;
        public static int LauncherDlcBadge = 2131099649;

        private style() {}
    }

    private R() {}
}
