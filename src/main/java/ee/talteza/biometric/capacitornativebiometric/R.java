package ee.talteza.biometric.capacitornativebiometric;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}
        public static int fab_margin = 2131165329;
    }

    public static final class id {
        private id() {}
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int nav_graph = 2131296576;
        public static int webview = 2131296773;
    }

    public static final class layout {
        private layout() {}
        public static int activity_auth_acitivy = 2131492892;
        public static int bridge_layout_main = 2131492896;
    }

    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int first_fragment_label = 2131820610;
        public static int hello_first_fragment = 2131820614;
        public static int hello_second_fragment = 2131820615;
        public static int my_string = 2131820718;
        public static int next = 2131820721;
        public static int previous = 2131820729;
        public static int second_fragment_label = 2131820734;
        public static int title_activity_auth_activity = 2131820738;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_AppBarOverlay = 2131886090;
        public static int AppTheme_PopupOverlay = 2131886094;
        public static int AppTheme_Transparent = 2131886095;
    }
}
