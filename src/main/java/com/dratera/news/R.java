package com.dratera.news;

public final class R {
    public static final class xml {
        public static final int network = 2131099648;
        public static final int no_backup = 2131099649;
    }
    public static final class style {
        public static final int App = 2131034112;
    }
    public static final class string {
        public static final int app = 2130968576;
        public static final int site = 2130968577;
    }
    public static final class mipmap {
        public static final int icon = 2130903040;
    }
    public static final class drawable {
        public static final int logo = 2130837504;
        public static final int mark = 2130837505;
    }
    public static final class color {
        public static final int black = 2130771968;
        public static final int ink = 2130771969;
        public static final int pink = 2130771970;
        public static final int white = 2130771971;
    }
}
