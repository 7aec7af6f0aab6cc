package top.evrarel.app;

public final class R {
    private R() {}
 
    public static final class color {
        private color() {}
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050038;
    }
 
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_stat_disconnect = 0x7f070062;
        public static int ic_stat_headset = 0x7f070063;
        public static int ic_stat_headset_off = 0x7f070064;
        public static int ic_stat_mic = 0x7f070065;
        public static int ic_stat_mic_off = 0x7f070066;
        public static int ic_stat_music = 0x7f070067;
        public static int ic_stat_pause = 0x7f070068;
        public static int ic_stat_play = 0x7f070069;
        public static int ic_stat_skip_next = 0x7f07006a;
        public static int ic_stat_skip_prev = 0x7f07006b;
        public static int splash = 0x7f0700c7;
    }
 
    public static final class id {
        private id() {}
        public static int webview = 0x7f0800c5;
    }
 
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int capacitor_bridge_layout_main = 0x7f0b001e;
    }
 
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
 
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0047;
        public static int title_activity_main = 0x7f0d004a;
    }
 
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }
 
    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
    }
}
