package io.zentaza.zentaza_app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int background = 0x7f070079;
        public static int ic_launcher = 0x7f0700aa;
        public static int ic_splash = 0x7f0700b3;
        public static int launch_background = 0x7f0700b5;

        private drawable() {
        }
    }

    public static final class layout {
        public static int splash_screen = 0x7f0b008b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int splash_logo = 0x7f0e0001;
        public static int splash_logo_adaptive_back = 0x7f0e0002;
        public static int splash_logo_adaptive_fore = 0x7f0e0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f110021;
        public static int default_web_client_id = 0x7f110048;
        public static int firebase_database_url = 0x7f110053;
        public static int gcm_defaultSenderId = 0x7f110054;
        public static int google_api_key = 0x7f110055;
        public static int google_app_id = 0x7f110056;
        public static int google_crash_reporting_api_key = 0x7f110057;
        public static int google_storage_bucket = 0x7f110058;
        public static int project_id = 0x7f1100c7;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f120127;
        public static int NormalTheme = 0x7f12013c;
        public static int Theme_App_Starting = 0x7f120233;

        private style() {
        }
    }
}
