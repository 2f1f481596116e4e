package com.meldafen.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}

        public static int webView = 0x7f0801c0;
        public static int swipeRefresh = 0x7f080185;
        public static int noInternetLayout = 0x7f080119;
        public static int imgLoadingLogo = 0x7f0800c1;
        public static int loadingLayout = 0x7f0800d4;
        public static int loadingProgress = 0x7f0800d5;
        public static int btnRetry = 0x7f080058;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_genie_lamp = 0x7f070089;
        public static int ic_no_wifi = 0x7f070094;
        public static int splash_background = 0x7f0700dd;
        public static int ic_launcher_background = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f07008c;
        public static int turko_logo = 0x7f0700e1;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int no_internet_title = 0x7f0f0096;
        public static int no_internet_message = 0x7f0f0095;
        public static int btn_retry = 0x7f0f0024;
    }

    public static final class color {
        private color() {}

        public static int background_dark = 0x7f05001d;
        public static int purple_primary = 0x7f0502f5;
        public static int purple_dark = 0x7f0502f4;
        public static int white = 0x7f050304;
        public static int ic_launcher_background = 0x7f05005e;
    }

    public static final class style {
        private style() {}

        public static int Theme_MeldaFen = 0x7f100271;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f120000;
    }
}
