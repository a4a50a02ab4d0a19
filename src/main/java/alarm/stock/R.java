package alarm.stock;

public final class R {

    private R() {}

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f040000;
        public static int activity_vertical_margin = 0x7f040001;
        private dimen() {}
    }

    public static final class drawable {
        public static int help = 0x7f050015;
        public static int help2 = 0x7f050016;
        public static int ic_launcher = 0x7f05001d;
        private drawable() {}
    }

    public static final class id {
        public static int ItemHighTitle = 0x7f060000;
        public static int ListView01 = 0x7f060001;
        public static int RelativeLayout01 = 0x7f060002;
        public static int action_settings = 0x7f060027;
        public static int btn_back = 0x7f060031;
        public static int btn_clear_history = 0x7f060032;
        public static int btn_help = 0x7f060033;
        public static int btn_history = 0x7f060034;
        public static int btn_import_image = 0x7f060035;
        public static int btn_return = 0x7f060036;
        public static int btn_select_ringtone = 0x7f060037;
        public static int btn_settings = 0x7f060038;
        public static int btn_share = 0x7f060039;
        public static int btn_stop = 0x7f06003a;
        public static int btn_submit = 0x7f06003b;
        public static int btn_submit_feedback = 0x7f06003c;
        public static int btn_sync_account = 0x7f06003d;
        public static int btn_test = 0x7f06003e;
        public static int check_ma_alarm = 0x7f060042;
        public static int check_vibrate = 0x7f060043;
        public static int edit_drop = 0x7f060049;
        public static int edit_feedback = 0x7f06004a;
        public static int edit_price_h = 0x7f06004b;
        public static int edit_price_l = 0x7f06004c;
        public static int edit_rise = 0x7f06004d;
        public static int edit_stock_code = 0x7f06004e;
        public static int edit_stock_info = 0x7f06004f;
        public static int group_color_mode = 0x7f060056;
        public static int header_controls_container = 0x7f060057;
        public static int header_sort_chg = 0x7f060058;
        public static int header_sort_name = 0x7f060059;
        public static int header_sort_price = 0x7f06005a;
        public static int help_img = 0x7f06005b;
        public static int help_img2 = 0x7f06005c;
        public static int help_text = 0x7f06005d;
        public static int help_text2 = 0x7f06005e;
        public static int help_text3 = 0x7f06005f;
        public static int hist_msg = 0x7f060061;
        public static int hist_name = 0x7f060062;
        public static int hist_time = 0x7f060063;
        public static int history_empty = 0x7f060064;
        public static int history_list = 0x7f060065;
        public static int list_change_now = 0x7f06006f;
        public static int list_drop = 0x7f060070;
        public static int list_high = 0x7f060071;
        public static int list_low = 0x7f060072;
        public static int list_name = 0x7f060073;
        public static int list_price_now = 0x7f060074;
        public static int list_rise = 0x7f060075;
        public static int radio_bw = 0x7f06007b;
        public static int radio_colorful = 0x7f06007c;
        public static int sync_btn_change_pwd = 0x7f060082;
        public static int sync_btn_login = 0x7f060083;
        public static int sync_btn_register = 0x7f060084;
        public static int sync_edit_password = 0x7f060085;
        public static int sync_edit_phone = 0x7f060086;
        public static int sync_text_account = 0x7f060087;
        public static int sync_text_status = 0x7f060088;
        public static int text_ringtone = 0x7f060098;
        public static int text_submit_status = 0x7f060099;
        public static int text_version = 0x7f06009a;
        private id() {}
    }

    public static final class layout {
        public static int activity_settings = 0x7f080000;
        public static int activity_sync_login = 0x7f080001;
        public static int alarm_history = 0x7f080002;
        public static int help = 0x7f080004;
        public static int list_items = 0x7f080007;
        public static int list_items_history = 0x7f080008;
        public static int main = 0x7f080009;
        private layout() {}
    }

    public static final class menu {
        public static int help = 0x7f090000;
        private menu() {}
    }

    public static final class string {
        public static int action_settings = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
        public static int hello_world = 0x7f0a001c;
        public static int title_activity_help = 0x7f0a001e;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        private xml() {}
    }
}
