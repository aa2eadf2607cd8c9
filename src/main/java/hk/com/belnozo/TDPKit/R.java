package hk.com.belnozo.TDPKit;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cropAspectRatioX = 2130903230;
        public static final int cropAspectRatioY = 2130903231;
        public static final int cropAutoZoomEnabled = 2130903232;
        public static final int cropBackgroundColor = 2130903233;
        public static final int cropBorderCornerColor = 2130903234;
        public static final int cropBorderCornerLength = 2130903235;
        public static final int cropBorderCornerOffset = 2130903236;
        public static final int cropBorderCornerThickness = 2130903237;
        public static final int cropBorderLineColor = 2130903238;
        public static final int cropBorderLineThickness = 2130903239;
        public static final int cropFixAspectRatio = 2130903240;
        public static final int cropGuidelines = 2130903241;
        public static final int cropGuidelinesColor = 2130903242;
        public static final int cropGuidelinesThickness = 2130903243;
        public static final int cropInitialCropWindowPaddingRatio = 2130903244;
        public static final int cropMaxCropResultHeightPX = 2130903245;
        public static final int cropMaxCropResultWidthPX = 2130903246;
        public static final int cropMaxZoom = 2130903247;
        public static final int cropMinCropResultHeightPX = 2130903248;
        public static final int cropMinCropResultWidthPX = 2130903249;
        public static final int cropMinCropWindowHeight = 2130903250;
        public static final int cropMinCropWindowWidth = 2130903251;
        public static final int cropMultiTouchEnabled = 2130903252;
        public static final int cropScaleType = 2130903253;
        public static final int cropShape = 2130903254;
        public static final int cropShowCropOverlay = 2130903255;
        public static final int cropShowProgressBar = 2130903256;
        public static final int cropSnapRadius = 2130903257;
        public static final int cropTouchRadius = 2130903258;

        private attr() {
        }
    }

    public static final class color {
        public static final int tdpkit_bgcolor_black = 2131034266;
        public static final int tdpkit_bgcolor_gray = 2131034267;
        public static final int tdpkit_bgcolor_semi_transparent = 2131034268;
        public static final int tdpkit_bgcolor_white = 2131034269;
        public static final int tdpkit_textcolor_black = 2131034270;
        public static final int lighter_gray = 2131034204;

        private color() {
        }
    }

    public static final class drawable {
        public static final int crop_image_menu_crop = 2131165346;
        public static final int crop_image_menu_rotate_left = 2131165347;
        public static final int crop_image_menu_rotate_right = 2131165348;
        public static final int edittext_custom_style = 2131165358;
        public static final int edittext_normal = 2131165359;
        public static final int ic_launcher = 2131165368;
        public static final int ic_richpush_actionbar_back = 2131165372;
        public static final int ic_richpush_actionbar_divider = 2131165373;
        public static final int ic_stat_gcm = 2131165375;
        public static final int richpush_btn_selector = 2131165425;
        public static final int tdpkit_playoverlay = 2131165432;
        public static final int tdpkit_unknown = 2131165433;
        public static final int waiting = 2131165440;

        private drawable() {
        }
    }

    public static final class id {
        public static final int actionbarLayoutId = 2131230773;
        public static final int center = 2131230830;
        public static final int centerCrop = 2131230833;
        public static final int centerInside = 2131230834;
        public static final int fitCenter = 2131230910;
        public static final int fullWebView = 2131230917;
        public static final int imgRichpushBtnBack = 2131230976;
        public static final int imgView = 2131230979;
        public static final int off = 2131231100;
        public static final int on = 2131231101;
        public static final int onTouch = 2131231104;
        public static final int oval = 2131231108;
        public static final int popLayoutId = 2131231130;
        public static final int rectangle = 2131231143;
        public static final int rlRichpushTitleBar = 2131231162;
        public static final int shutter = 2131231206;
        public static final int surface_view = 2131231230;
        public static final int tdpkit_R1_button = 2131231251;
        public static final int tdpkit_background_image = 2131231252;
        public static final int tdpkit_cancelRecordButton = 2131231253;
        public static final int tdpkit_doneRecordButton = 2131231254;
        public static final int tdpkit_done_button = 2131231255;
        public static final int tdpkit_edittext = 2131231256;
        public static final int tdpkit_gridview = 2131231257;
        public static final int tdpkit_menu_version = 2131231258;
        public static final int tdpkit_record_background_image = 2131231259;
        public static final int tdpkit_recordbutton = 2131231260;
        public static final int tvRichpushTitle = 2131231313;
        public static final int video_frame = 2131231342;
        public static final int wvPopwin = 2131231354;
        public static final int ImageView_image = 2131230725;
        public static final int CropOverlayView = 2131230722;
        public static final int CropProgressBar = 2131230723;
        public static final int root = 2131231164;
        public static final int cropImageView = 2131230857;
        public static final int crop_image_menu_crop = 2131230859;
        public static final int crop_image_menu_rotate_left = 2131230860;
        public static final int crop_image_menu_rotate_right = 2131230861;
        public static final int list = 2131231044;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_list_view_android_example = 2131427361;
        public static final int crop_image_activity = 2131427371;
        public static final int crop_image_view = 2131427372;
        public static final int jpush_popwin_layout = 2131427416;
        public static final int jpush_webview_layout = 2131427417;
        public static final int tdpkit_activity = 2131427455;
        public static final int tdpkit_exoplayer = 2131427456;
        public static final int tdpkit_gridview = 2131427457;
        public static final int tdpkit_keyboard = 2131427458;
        public static final int tdpkit_recorder = 2131427459;

        private layout() {
        }
    }

    public static final class menu {
        public static final int crop_image_menu = 2131492864;
        public static final int tdpkit_activity = 2131492866;

        private menu() {
        }
    }

    public static final class raw {
        public static final int keep = 2131623936;

        private raw() {
        }
    }

    public static final class string {
        public static final int tdpkit_title_activity = 2131689856;
        public static final int crop_image_activity_title = 2131689602;
        public static final int crop_image_menu_crop = 2131689603;
        public static final int crop_image_menu_rotate_left = 2131689604;
        public static final int crop_image_menu_rotate_right = 2131689605;
        public static final int pick_image_intent_chooser_title = 2131689774;
        public static final int tdpkit_app_name = 2131689827;
        public static final int tdpkit_background_image_desc = 2131689828;
        public static final int tdpkit_cancel_button = 2131689829;
        public static final int tdpkit_currently_using_mobile_network = 2131689830;
        public static final int tdpkit_done_button = 2131689832;
        public static final int tdpkit_hint_msg = 2131689835;
        public static final int tdpkit_no_network_connection_available = 2131689845;
        public static final int tdpkit_photopicker_cancel = 2131689847;
        public static final int tdpkit_photopicker_please_select = 2131689850;
        public static final int tdpkit_press_again_to_quit = 2131689853;
        public static final int tdpkit_record_button = 2131689854;
        public static final int tdpkit_menu_settings = 2131689843;
        public static final int tdpkit_menu_version = 2131689844;
        public static final int tdpkit_version = 2131689857;
        public static final int tdpkit_eula_text = 2131689833;
        public static final int tdpkit_eula_title = 2131689834;
        public static final int tdpkit_disagree = 2131689831;
        public static final int tdpkit_keyboard_done = 2131689837;
        public static final int tdpkit_agree = 2131689826;
        public static final int tdpkit_iqo_custom_url_scheme = 2131689836;
        public static final int tdpkit_tdp_custom_url_scheme = 2131689855;
        public static final int tdpkit_keyboard_search = 2131689841;
        public static final int tdpkit_photopicker_videoCamera = 2131689852;
        public static final int tdpkit_photopicker_video = 2131689851;
        public static final int tdpkit_photopicker_photo = 2131689848;
        public static final int tdpkit_photopicker_photoAndVideo = 2131689849;
        public static final int tdpkit_photopicker_camera = 2131689846;
        public static final int tdpkit_keyboard_send = 2131689842;
        public static final int ICMNotificationProvider = 2131689474;
        public static final int tdpkit_keyboard_go = 2131689838;
        public static final int ICMSplashScreenMaxTimeout = 2131689475;
        public static final int tdpkit_keyboard_return = 2131689840;
        public static final int tdpkit_keyboard_next = 2131689839;
        public static final int ICMDisplayUserAgreement = 2131689472;
        public static final int ICMLinkDetectionURL = 2131689473;
        public static final int ICMTokenType = 2131689476;

        private string() {
        }
    }

    public static final class style {
        public static final int MyDialogStyle = 2131755209;
        public static final int tdpkit_app_theme = 2131755514;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CropImageView_cropFixAspectRatio = 10;
        public static final int CropImageView_cropInitialCropWindowPaddingRatio = 14;
        public static final int CropImageView_cropScaleType = 23;
        public static final int CropImageView_cropTouchRadius = 28;
        public static final int[] CropImageView = {R.attr.cropAspectRatioX, R.attr.cropAspectRatioY, R.attr.cropAutoZoomEnabled, R.attr.cropBackgroundColor, R.attr.cropBorderCornerColor, R.attr.cropBorderCornerLength, R.attr.cropBorderCornerOffset, R.attr.cropBorderCornerThickness, R.attr.cropBorderLineColor, R.attr.cropBorderLineThickness, R.attr.cropFixAspectRatio, R.attr.cropGuidelines, R.attr.cropGuidelinesColor, R.attr.cropGuidelinesThickness, R.attr.cropInitialCropWindowPaddingRatio, R.attr.cropMaxCropResultHeightPX, R.attr.cropMaxCropResultWidthPX, R.attr.cropMaxZoom, R.attr.cropMinCropResultHeightPX, R.attr.cropMinCropResultWidthPX, R.attr.cropMinCropWindowHeight, R.attr.cropMinCropWindowWidth, R.attr.cropMultiTouchEnabled, R.attr.cropScaleType, R.attr.cropShape, R.attr.cropShowCropOverlay, R.attr.cropShowProgressBar, R.attr.cropSnapRadius, R.attr.cropTouchRadius};
        public static final int CropImageView_cropMinCropWindowWidth = 21;
        public static final int CropImageView_cropBackgroundColor = 3;
        public static final int CropImageView_cropBorderCornerThickness = 7;
        public static final int CropImageView_cropGuidelinesThickness = 13;
        public static final int CropImageView_cropShowCropOverlay = 25;
        public static final int CropImageView_cropMinCropResultHeightPX = 18;
        public static final int CropImageView_cropAspectRatioY = 1;
        public static final int CropImageView_cropSnapRadius = 27;
        public static final int CropImageView_cropBorderLineColor = 8;
        public static final int CropImageView_cropMinCropResultWidthPX = 19;
        public static final int CropImageView_cropBorderCornerOffset = 6;
        public static final int CropImageView_cropMaxZoom = 17;
        public static final int CropImageView_cropShowProgressBar = 26;
        public static final int CropImageView_cropMaxCropResultHeightPX = 15;
        public static final int CropImageView_cropGuidelines = 11;
        public static final int CropImageView_cropAutoZoomEnabled = 2;
        public static final int CropImageView_cropMultiTouchEnabled = 22;
        public static final int CropImageView_cropMaxCropResultWidthPX = 16;
        public static final int CropImageView_cropMinCropWindowHeight = 20;
        public static final int CropImageView_cropBorderCornerLength = 5;
        public static final int CropImageView_cropBorderLineThickness = 9;
        public static final int CropImageView_cropGuidelinesColor = 12;
        public static final int CropImageView_cropBorderCornerColor = 4;
        public static final int CropImageView_cropAspectRatioX = 0;
        public static final int CropImageView_cropShape = 24;

        private styleable() {
        }
    }
}
