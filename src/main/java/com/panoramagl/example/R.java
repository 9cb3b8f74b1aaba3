package com.panoramagl.example;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131099958;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131230733;
    }

    public static final class raw {
        private raw() {}

        public static final int spherical_pano = 2131361794;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131427332;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131492865;
        public static final int AppTheme = 2131492866;
    }
}
