package pl.garnovan.fotobudka;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165277;
        public static int ic_launcher_monochrome = 2131165278;

        private drawable() {
        }
    }

    public static final class id {
        public static int autoLockCheck = 2131230802;
        public static int autoLockHint = 2131230803;
        public static int errorView = 2131230868;
        public static int hintText = 2131230882;
        public static int noteText = 2131230922;
        public static int pinInput = 2131230937;
        public static int saveButton = 2131230950;
        public static int titleText = 2131231018;
        public static int urlInput = 2131231029;
        public static int webView = 2131231040;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_setup = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int camera_denied = 2131558436;
        public static int cancel = 2131558437;
        public static int error_offline = 2131558438;
        public static int lock_info_message = 2131558439;
        public static int lock_info_ok = 2131558440;
        public static int lock_info_title = 2131558441;
        public static int lock_off = 2131558442;
        public static int lock_start = 2131558443;
        public static int pin_ask_ok = 2131558444;
        public static int pin_ask_title = 2131558445;
        public static int pin_hint = 2131558446;
        public static int pin_need_four = 2131558447;
        public static int pin_set_hint = 2131558448;
        public static int pin_set_message = 2131558449;
        public static int pin_set_ok = 2131558450;
        public static int pin_set_title = 2131558451;
        public static int pin_too_many = 2131558452;
        public static int pin_wait = 2131558453;
        public static int pin_wrong = 2131558454;
        public static int setup_autolock = 2131558456;
        public static int setup_autolock_hint = 2131558457;
        public static int setup_empty = 2131558458;
        public static int setup_hint = 2131558459;
        public static int setup_https = 2131558460;
        public static int setup_note = 2131558461;
        public static int setup_placeholder = 2131558462;
        public static int setup_save = 2131558463;
        public static int setup_title = 2131558464;
        public static int setup_wrong = 2131558465;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Fotobudka = 2131624202;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }
}
