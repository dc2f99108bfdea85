package com.bravenor.tool;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 0x7f010000;
        public static int fade_out = 0x7f010001;
        public static int slide_down_out = 0x7f010002;
        public static int slide_up_in = 0x7f010003;
        private anim() {}
    }

    public static final class drawable {
        public static int bg_button = 0x7f020000;
        public static int bg_card = 0x7f020001;
        public static int bg_input = 0x7f020002;
        public static int bg_segment = 0x7f020003;
        public static int bg_segment_sel = 0x7f020004;
        public static int bg_topbar = 0x7f020005;
        public static int card_btn = 0x7f020006;
        private drawable() {}
    }

    public static final class id {
        public static int board = 0x7f030000;
        public static int btn_about = 0x7f030001;
        public static int btn_back = 0x7f030002;
        public static int btn_generate = 0x7f030003;
        public static int btn_mode = 0x7f030004;
        public static int btn_pass = 0x7f030005;
        public static int btn_pick = 0x7f030006;
        public static int btn_reset = 0x7f030007;
        public static int btn_restart = 0x7f030008;
        public static int btn_save = 0x7f030009;
        public static int btn_share = 0x7f03000a;
        public static int content_card = 0x7f03000b;
        public static int content_file = 0x7f03000c;
        public static int content_link = 0x7f03000d;
        public static int file_info = 0x7f03000e;
        public static int link_input = 0x7f03000f;
        public static int name_input = 0x7f030010;
        public static int org_input = 0x7f030011;
        public static int qr_card = 0x7f030012;
        public static int qr_view = 0x7f030013;
        public static int seg_card = 0x7f030014;
        public static int seg_file = 0x7f030015;
        public static int seg_link = 0x7f030016;
        public static int segment_bar = 0x7f030017;
        public static int status = 0x7f030018;
        public static int tel_input = 0x7f030019;
        public static int title = 0x7f03001a;
        private id() {}
    }

    public static final class layout {
        public static int activity_chess = 0x7f040000;
        public static int activity_gobang = 0x7f040001;
        public static int activity_main = 0x7f040002;
        public static int activity_weiqi = 0x7f040003;
        public static int activity_xiangqi = 0x7f040004;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        private style() {}
    }
}
