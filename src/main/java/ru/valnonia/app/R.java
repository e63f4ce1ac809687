package ru.valnonia.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_today = 2131427373;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558454;
        public static int package_name = 2131558456;
        public static int shortcut_capture_long = 2131558458;
        public static int shortcut_capture_short = 2131558459;
        public static int shortcut_inbox_long = 2131558460;
        public static int shortcut_inbox_short = 2131558461;
        public static int shortcut_now_long = 2131558462;
        public static int shortcut_now_short = 2131558463;
        public static int title_activity_main = 2131558465;
        public static int widget_description = 2131558466;
        public static int widget_label = 2131558467;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034179;
        public static int widget_accent = 2131034216;
        public static int widget_muted = 2131034217;
        public static int widget_now = 2131034218;
        public static int widget_surface = 2131034219;
        public static int widget_text = 2131034220;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165318;
        public static int widget_add_background = 2131165322;
        public static int widget_background = 2131165323;
        public static int widget_now_background = 2131165324;
    }

    public static final class id {
        private id() {}
        public static int row0 = 2131230854;
        public static int row1 = 2131230855;
        public static int row2 = 2131230856;
        public static int row3 = 2131230857;
        public static int row4 = 2131230858;
        public static int row5 = 2131230859;
        public static int rowDone0 = 2131230860;
        public static int rowDone1 = 2131230861;
        public static int rowDone2 = 2131230862;
        public static int rowDone3 = 2131230863;
        public static int rowDone4 = 2131230864;
        public static int rowDone5 = 2131230865;
        public static int rowTime0 = 2131230866;
        public static int rowTime1 = 2131230867;
        public static int rowTime2 = 2131230868;
        public static int rowTime3 = 2131230869;
        public static int rowTime4 = 2131230870;
        public static int rowTime5 = 2131230871;
        public static int rowTitle0 = 2131230872;
        public static int rowTitle1 = 2131230873;
        public static int rowTitle2 = 2131230874;
        public static int rowTitle3 = 2131230875;
        public static int rowTitle4 = 2131230876;
        public static int rowTitle5 = 2131230877;
        public static int widget_add = 2131230947;
        public static int widget_empty = 2131230948;
        public static int widget_more = 2131230949;
        public static int widget_now = 2131230950;
        public static int widget_root = 2131230951;
        public static int widget_stale = 2131230952;
        public static int widget_title = 2131230953;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int shortcuts = 2131755011;
        public static int widget_today_info = 2131755012;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
}
