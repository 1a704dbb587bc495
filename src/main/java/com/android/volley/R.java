package com.android.volley;

public final class R {
    public static final class color {
        public static final int photo_crop_dim_color = 2131099792;
        public static final int photo_crop_highlight_color = 2131099793;
        public static final int solid_black = 2131099812;
    }
    
    public static final class dimen {
        public static final int photo_crop_stroke_width = 2131165415;
        public static final int photo_crop_width = 2131165416;
        public static final int photo_preview_size = 2131165417;
    }
    
    public static final class string {
        public static final int auth_failed = 2131755049;
        public static final int generic_error = 2131755149;
        public static final int generic_server_down = 2131755150;
        public static final int generic_server_timeout = 2131755151;
        public static final int no_internet = 2131755179;
        public static final int no_network_connection = 2131755180;
        public static final int parsing_failed = 2131755195;
    }
}
