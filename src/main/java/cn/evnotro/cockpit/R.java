package cn.evnotro.cockpit;

public final class R {
    public static final class drawable {
        public static final int cockpit_car = 0x7f010000;
        public static final int ic_launcher = 0x7f010001;
    }

    public static final class string {
        public static final int split_screen_service_description = 0x7f020000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class xml {
        public static final int split_screen_service = 0x7f040000;
    }
}
