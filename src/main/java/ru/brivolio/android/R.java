package ru.brivolio.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 2130771968;
        public static int nav_account = 2130771969;
        public static int nav_catalog = 2130771970;
        public static int nav_favorite = 2130771971;
        public static int nav_messages = 2130771972;
        public static int nav_publish = 2130771973;
        public static int publish_background = 2130771974;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_bar = 2130837504;
        public static int call_audio_bar = 2130837505;
        public static int call_speaker = 2130837506;
        public static int error_message = 2130837507;
        public static int error_panel = 2130837508;
        public static int icon_account = 2130837509;
        public static int icon_catalog = 2130837510;
        public static int icon_favorites = 2130837511;
        public static int icon_messages = 2130837512;
        public static int label_account = 2130837513;
        public static int label_catalog = 2130837514;
        public static int label_favorites = 2130837515;
        public static int label_messages = 2130837516;
        public static int loading = 2130837517;
        public static int loading_panel = 2130837518;
        public static int nav_account = 2130837519;
        public static int nav_catalog = 2130837520;
        public static int nav_favorites = 2130837521;
        public static int nav_messages = 2130837522;
        public static int nav_publish = 2130837523;
        public static int open_browser = 2130837524;
        public static int retry = 2130837525;
        public static int web_view = 2130837526;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2130903040;

        private layout() {
        }
    }

    public static final class raw {
        public static int globalsign_r46 = 2130968576;

        private raw() {
        }
    }

    public static final class string {
        public static int account = 2131034112;
        public static int app_name = 2131034113;
        public static int catalog = 2131034114;
        public static int favorites = 2131034115;
        public static int load_error = 2131034116;
        public static int messages = 2131034117;
        public static int publish = 2131034118;
        public static int retry = 2131034119;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131099648;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131165184;

        private xml() {
        }
    }
}
