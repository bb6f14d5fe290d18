package com.example.ventaentradasscanner;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black;
        public static int ic_launcher_background;
        public static int white;

        private color() {
        }

        static {
            black = 2131034145;
            ic_launcher_background = 2131034206;
            white = 2131034855;
        }
    }

    public static final class drawable {
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int imagen_login_app;

        private drawable() {
        }

        static {
            ic_launcher_background = 2131165323;
            ic_launcher_foreground = 2131165324;
            imagen_login_app = 2131165333;
        }
    }

    public static final class id {
        public static int barcode_scanner;
        public static int btnCloseApp;
        public static int btnCloseScan;
        public static int btnDevMode;
        public static int btnLogin;
        public static int btnLogout;
        public static int btnNextScan;
        public static int btnSaveDevIp;
        public static int btnStartScan;
        public static int devPanel;
        public static int editDevIp;
        public static int editEmail;
        public static int editPassword;
        public static int loadingProgress;
        public static int progressBar;
        public static int resultDetails;
        public static int resultIcon;
        public static int resultOverlay;
        public static int resultTitle;
        public static int switchDevEnabled;
        public static int textDevStatus;
        public static int textScannerTitle;
        public static int textWelcome;
        public static int zxing_barcode_surface;
        public static int zxing_viewfinder_view;

        private id() {
        }

        static {
            barcode_scanner = 2131230807;
            btnCloseApp = 2131230819;
            btnCloseScan = 2131230820;
            btnDevMode = 2131230821;
            btnLogin = 2131230822;
            btnLogout = 2131230823;
            btnNextScan = 2131230824;
            btnSaveDevIp = 2131230825;
            btnStartScan = 2131230826;
            devPanel = 2131230878;
            editDevIp = 2131230901;
            editEmail = 2131230902;
            editPassword = 2131230903;
            loadingProgress = 2131230971;
            progressBar = 2131231085;
            resultDetails = 2131231092;
            resultIcon = 2131231093;
            resultOverlay = 2131231094;
            resultTitle = 2131231095;
            switchDevEnabled = 2131231164;
            textDevStatus = 2131231181;
            textScannerTitle = 2131231183;
            textWelcome = 2131231188;
            zxing_barcode_surface = 2131231239;
            zxing_viewfinder_view = 2131231249;
        }
    }

    public static final class layout {
        public static int activity_home;
        public static int activity_main;
        public static int activity_scanner;
        public static int custom_barcode_scanner;

        private layout() {
        }

        static {
            activity_home = 2131427356;
            activity_main = 2131427357;
            activity_scanner = 2131427358;
            custom_barcode_scanner = 2131427359;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131558400;
            ic_launcher_foreground = 2131558401;
            ic_launcher_round = 2131558402;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131755036;
        }
    }

    public static final class style {
        public static int Base_Theme_VentaEntradasScanner;
        public static int Theme_VentaEntradasScanner;

        private style() {
        }

        static {
            Base_Theme_VentaEntradasScanner = 2131820664;
            Theme_VentaEntradasScanner = 2131821170;
        }
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;

        private xml() {
        }

        static {
            backup_rules = 2131951616;
            data_extraction_rules = 2131951617;
        }
    }
}
