package ir.welsatra.raygent;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_launcher_app = 0x7f020001;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }
    public static final class style {
        public static int CustomerTheme = 0x7f050000;
        private style() {}
    }
    public static final class color {
        public static int launcher_bg = 0x7f010001;
        public static int customer_bg = 0x7f010000;
        private color() {}
    }
}
