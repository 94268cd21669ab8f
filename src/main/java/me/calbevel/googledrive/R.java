package me.calbevel.googledrive;

public final class R {
    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0x00000000;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000002;
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
        public static final int[] LoadingImageView = {
                2130968667, 2130968942, 2130968943
        };
        public static final int[] SignInButton = {
                2130968654, 2130968684, 2130969257
        };
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 2131689561;
        public static final int common_google_play_services_enable_text = 2131689562;
        public static final int common_google_play_services_enable_title = 2131689563;
        public static final int common_google_play_services_install_button = 2131689564;
        public static final int common_google_play_services_install_text = 2131689565;
        public static final int common_google_play_services_install_title = 2131689566;
        public static final int common_google_play_services_notification_ticker = 2131689567;
        public static final int common_google_play_services_unknown_issue = 2131689568;
        public static final int common_google_play_services_unsupported_text = 2131689569;
        public static final int common_google_play_services_update_button = 2131689570;
        public static final int common_google_play_services_update_text = 2131689571;
        public static final int common_google_play_services_update_title = 2131689572;
        public static final int common_google_play_services_updating_text = 2131689573;
        public static final int common_google_play_services_wear_update_text = 2131689574;
        public static final int common_open_on_phone = 2131689575;
        public static final int common_signin_button_text = 2131689576;
        public static final int common_signin_button_text_long = 2131689577;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131361807;
    }
    public static final class id {
        public static final int adjust_height = 2131296323;
        public static final int adjust_width = 2131296324;
        public static final int auto = 2131296335;
        public static final int button = 2131296346;
        public static final int center = 2131296353;
        public static final int dark = 2131296386;
        public static final int date = 2131296387;
        public static final int icon_only = 2131296469;
        public static final int light = 2131296488;
        public static final int none = 2131296600;
        public static final int normal = 2131296601;
        public static final int progressBar = 2131296624;
        public static final int radio = 2131296630;
        public static final int standard = 2131296704;
        public static final int test = 2131296722;
        public static final int text = 2131296723;
        public static final int text2 = 2131296724;
        public static final int toolbar = 2131296744;
        public static final int wide = 2131296792;
        public static final int wrap_content = 2131296796;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230815;
        public static final int common_google_signin_btn_icon_dark = 2131230816;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230817;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230818;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230819;
        public static final int common_google_signin_btn_icon_disabled = 2131230820;
        public static final int common_google_signin_btn_icon_light = 2131230821;
        public static final int common_google_signin_btn_icon_light_focused = 2131230822;
        public static final int common_google_signin_btn_icon_light_normal = 2131230823;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230824;
        public static final int common_google_signin_btn_text_dark = 2131230825;
        public static final int common_google_signin_btn_text_dark_focused = 2131230826;
        public static final int common_google_signin_btn_text_dark_normal = 2131230827;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230828;
        public static final int common_google_signin_btn_text_disabled = 2131230829;
        public static final int common_google_signin_btn_text_light = 2131230830;
        public static final int common_google_signin_btn_text_light_focused = 2131230831;
        public static final int common_google_signin_btn_text_light_normal = 2131230832;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230833;
        public static final int googleg_disabled_color_18 = 2131230858;
        public static final int googleg_standard_color_18 = 2131230859;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099713;
        public static final int common_google_signin_btn_text_dark_default = 2131099714;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099715;
        public static final int common_google_signin_btn_text_dark_focused = 2131099716;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099717;
        public static final int common_google_signin_btn_text_light = 2131099718;
        public static final int common_google_signin_btn_text_light_default = 2131099719;
        public static final int common_google_signin_btn_text_light_disabled = 2131099720;
        public static final int common_google_signin_btn_text_light_focused = 2131099721;
        public static final int common_google_signin_btn_text_light_pressed = 2131099722;
        public static final int common_google_signin_btn_tint = 2131099723;
    }
    public static final class attr {
        public static final int buttonSize = 2130968654;
        public static final int circleCrop = 2130968667;
        public static final int colorScheme = 2130968684;
        public static final int imageAspectRatio = 2130968942;
        public static final int imageAspectRatioAdjust = 2130968943;
        public static final int scopeUris = 2130969257;
    }
}
