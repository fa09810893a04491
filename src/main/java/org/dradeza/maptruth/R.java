package org.dradeza.maptruth;

public final class R {
    private R() {}

    /** R.id — view IDs */
    public static final class id {
        public static int title = 2131231245;
        public static int subtitle = 2131231211;
        public static int inputModeToggle = 2131230989;
        public static int btnModeKeyboard = 2131230842;
        public static int btnModeTouch = 2131230843;
        public static int inputField = 2131230988;
        public static int resultText = 2131231142;
        public static int btnRoute = 2131230848;
        public static int btnSave = 2131230849;
        public static int listView = 2131231012;
        public static int btnHelp = 2131230838;
        public static int btnBack = 2131230836;

        public static int touchMenuPanel = 2131231252;
        public static int touchNavControls = 2131231253;
        public static int btnTouch = 2131230854;
        public static int btnKeyboard = 2131230840;
        public static int btnStopNav = 2131230853;
        public static int inputToggle = 2131230990;

        public static int keyboardPanel = 2131230999;
        public static int keyboardInput = 2131230998;
        public static int keyCapture = 2131230997;
        public static int touchControls = 2131231251;

        public static int btn1 = 2131230822;
        public static int btn2 = 2131230828;
        public static int btn3 = 2131230829;
        public static int btn4 = 2131230830;
        public static int btn5 = 2131230831;
        public static int btn6 = 2131230832;
        public static int btn7 = 2131230833;
        public static int btn8 = 2131230834;
        public static int btn9 = 2131230835;
        public static int btn10 = 2131230823;
        public static int btn11 = 2131230824;
        public static int btn12 = 2131230825;
        public static int btn13 = 2131230826;
        public static int btn14 = 2131230827;

        public static int extraButtons = 2131230944;
        public static int lblExclusive = 2131231002;
        public static int lblZoom = 2131231003;

        public static int mapAscii = 2131231015;
        public static int zoomBar = 2131231288;
        public static int btnZoomIn = 2131230855;
        public static int btnZoomOut = 2131230856;
        public static int btnZoomReset = 2131230857;
        public static int poiBar = 2131231128;
        public static int btnPoiPrev = 2131230845;
        public static int btnPoiNext = 2131230844;
        public static int btnSetS = 2131230852;
        public static int btnSetE = 2131230851;
        public static int btnRecenter = 2131230847;

        public static int navAscii = 2131231075;
        public static int navInstruction = 2131231076;
        public static int navMeta = 2131231077;

        public static int tbtAscii = 2131231227;

        public static int statusLine = 2131231206;
        public static int progressPanel = 2131231134;
        public static int progressLabel = 2131231133;
        public static int progressPercent = 2131231135;
        public static int progressBar = 2131231132;
        public static int asciiBanner = 2131230805;
        public static int editOffRoute = 2131230932;
        public static int unitsToggle = 2131231265;
        public static int btnMetric = 2131230841;
        public static int btnImperial = 2131230839;
        public static int actionBar = 2131230768;
        public static int btnPrimary = 2131230846;
        public static int btnSecondary = 2131230850;
        public static int btnForceReroute = 2131230837;

        private id() {}
    }

    /** R.layout — layout IDs */
    public static final class layout {
        public static int activity_main = 2131427359;
        public static int activity_list = 2131427358;
        public static int activity_simple_form = 2131427361;
        public static int activity_settings = 2131427360;
        public static int activity_ascii_map = 2131427356;
        public static int activity_gps_nav = 2131427357;
        public static int activity_turn_by_turn = 2131427362;

        private layout() {}
    }

    /** R.color — color resource values */
    public static final class color {
        public static int terminal_bg = 2131034896;
        public static int terminal_fg = 2131034899;
        public static int terminal_green = 2131034900;
        public static int terminal_cyan = 2131034897;
        public static int terminal_magenta = 2131034901;
        public static int terminal_yellow = 2131034904;
        public static int terminal_dim = 2131034898;
        public static int terminal_red = 2131034902;
        public static int panel_bg = 2131034875;
        public static int button_bg = 2131034152;
        public static int button_border = 2131034153;
        public static int terminal_white = 2131034903;
        public static int accent = 2131034137;
        public static int ic_launcher_background = 2131034221;

        private color() {}
    }

    /** R.string — string resource values */
    public static final class string {
        public static int app_name = 2131689500;
        public static int gps_nav = 2131689543;
        public static int input_keyboard = 2131689546;
        public static int input_touch = 2131689547;
        public static int off_route = 2131689649;
        public static int recalculating = 2131689655;
        public static int arrived = 2131689502;

        private string() {}
    }

    /** R.style — theme and style resources */
    public static final class style {
        public static int Theme_MapTruth = 2131755561;
        public static int MapTruth_MenuButton = 2131755299;
        public static int MapTruth_KeyButton = 2131755298;

        private style() {}
    }

    /** R.mipmap — icon resources */
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    /** R.drawable — drawable resources */
    public static final class drawable {
        public static int ic_launcher_background = 2131165349;
        public static int ic_launcher_foreground = 2131165350;

        private drawable() {}
    }
}
