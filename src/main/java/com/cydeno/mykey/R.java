package com.cydeno.mykey;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099747;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230870;
        public static int ic_launcher_foreground = 2131230871;
        public static int splash = 2131230956;
    }

    public static final class id {
        private id() {}

        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int autofill_icon = 2131296349;
        public static int autofill_subtitle = 2131296354;
        public static int autofill_title = 2131296355;
        public static int nav_graph = 2131296576;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492893;
        public static int autofill_dataset = 2131492894;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820574;
        public static int autofill_service_description = 2131820576;
        public static int autofill_service_label = 2131820577;
        public static int custom_url_scheme = 2131820596;
        public static int package_name = 2131820723;
        public static int title_activity_main = 2131820739;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886089;
        public static int AppTheme_AutofillAuth = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;
    }

    public static final class xml {
        private xml() {}

        public static int autofill_service_config = 2132017152;
        public static int config = 2132017153;
        public static int file_paths = 2132017154;
        public static int provider = 2132017155;
    }
}
