package com.brarelio.masara.common;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_chat_color = 2130968597;
        public static int ic_chat_sahil = 2130968598;
        public static int ic_gear = 2130968599;
        public static int ic_tab_account = 2130968601;
        public static int ic_tab_bell = 2130968602;
        public static int ic_tab_cart = 2130968603;
        public static int ic_tab_chat = 2130968604;
        public static int ic_tab_home = 2130968605;
        public static int ic_tab_more = 2130968606;
        public static int ic_tab_phone = 2130968607;
        public static int ic_tab_shop = 2130968608;
        public static int mi_bell = 2130968609;
        public static int mi_book = 2130968610;
        public static int mi_box = 2130968611;
        public static int mi_brief = 2130968612;
        public static int mi_cog = 2130968613;
        public static int mi_doc = 2130968614;
        public static int mi_help = 2130968615;
        public static int mi_info = 2130968616;
        public static int mi_lock = 2130968617;
        public static int mi_msg = 2130968618;
        public static int mi_pin = 2130968619;
        public static int mi_star = 2130968620;
        public static int mi_tag = 2130968621;
        public static int mi_trend = 2130968622;
        public static int mi_truck = 2130968623;
        public static int mi_undo = 2130968624;
        public static int mi_user = 2130968625;
        public static int wurusi_icon = 2130968638;
    }
    public static final class raw {
        private raw() {}
        public static int ring_beep = 2131296257;
        public static int ring_bell = 2131296258;
        public static int ring_horn = 2131296259;
        public static int ring_marimba = 2131296260;
        public static int ring_siren = 2131296261;
    }
}
