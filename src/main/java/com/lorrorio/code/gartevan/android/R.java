package com.lorrorio.code.gartevan.android;

public final class R {

    private R() {
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 0x7F020000;
        public static int com_google_android_gms_fonts_certs_dev = 0x7F020001;
        public static int com_google_android_gms_fonts_certs_prod = 0x7F020002;
        public static int preloaded_fonts = 0x7F020005;

        private array() {
        }
    }

    public static final class color {
        public static int splash_text_color = 0x7F050058;

        private color() {
        }
    }

    public static final class drawable {
        public static int custom_progressbar = 0x7F070067;
        public static int ic_clear = 0x7F07006B;
        public static int ic_launcher_background = 0x7F07006F;
        public static int ic_gartevan_svg = 0x7F070070;
        public static int splashscreen_logo = 0x7F07007D;
        public static int gartevan_fs = 0x7F070080;

        private drawable() {
        }
    }

    public static final class font {
        public static int nunito_bold = 0x7F080000;
        public static int nunito_extralight = 0x7F080001;

        private font() {
        }
    }

    public static final class id {
        public static int clear = 0x7F09004F;
        public static int erroContainer = 0x7F090061;
        public static int errorDescription = 0x7F090062;
        public static int errorText = 0x7F090063;
        public static int reloadWebView = 0x7F090092;
        public static int splash_progress_bar = 0x7F0900AB;
        public static int splash_text = 0x7F0900AC;
        public static int splashscreenContainer = 0x7F0900AD;
        public static int gartevan_image = 0x7F0900D4;

        private id() {
        }
    }

    public static final class layout {
        public static int error = 0x7F0B001D;
        public static int splashscreen = 0x7F0B0033;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;
        public static int ic_launcher_foreground = 0x7F0C0001;
        public static int ic_launcher_round = 0x7F0C0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F0D0027;
        public static int erase_data_title = 0x7F0D0040;
        public static int pollModuleHostname = 0x7F0D0051;
        public static int quit_dialog = 0x7F0D0057;
        public static int reload = 0x7F0D0059;
        public static int should_we_erase_data = 0x7F0D005E;
        public static int useClearText = 0x7F0D0061;
        public static int webappUrlPath = 0x7F0D0062;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 0x7F0E0005;
        public static int AppTheme = 0x7F0E0006;
        public static int thinProgressBarStyle = 0x7F0E0161;

        private style() {
        }
    }
}
