package com.fennenor.chengdu;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_mark = 0x7f010000;
        public static int community_sprint = 0x7f010001;
        public static int community_stride = 0x7f010002;
        public static int duel_avatar = 0x7f010003;
        public static int duel_bell = 0x7f010004;
        public static int duel_crown = 0x7f010005;
        public static int nav_home = 0x7f010006;
        public static int nav_person = 0x7f010007;
        public static int nav_rank = 0x7f010008;
        public static int nav_run = 0x7f010009;
        public static int paojing_launcher_mark = 0x7f01000a;
        public static int paojing_panda = 0x7f01000b;
        public static int paojing_panda_crop = 0x7f01000c;
        public static int paojing_wordmark = 0x7f01000d;
        public static int paojing_wordmark_crop = 0x7f01000e;
        public static int post_kudos = 0x7f01000f;
        public static int post_reply = 0x7f010010;
        public static int post_stride = 0x7f010011;
        public static int run_cover = 0x7f010012;
    }
}
