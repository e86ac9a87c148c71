package com.dorderex.timetable.modules.legacy.utils;

public final class R {

    public static final class string {
        public final static int abc_action_bar_home_description = 0x7f100000;
        public final static int abc_action_bar_up_description = 0x7f100001;
        public final static int abc_action_menu_overflow_description = 0x7f100002;
        public final static int abc_action_mode_done = 0x7f100003;
        public final static int abc_activity_chooser_view_see_all = 0x7f100004;
        public final static int abc_activitychooserview_choose_application = 0x7f100005;
        public final static int abc_capital_off = 0x7f100006;
        public final static int abc_capital_on = 0x7f100007;
        public final static int abc_font_family_body_1_material = 0x7f100008;
        public final static int abc_font_family_body_2_material = 0x7f100009;
        public final static int abc_font_family_button_material = 0x7f10000a;
        public final static int abc_font_family_caption_material = 0x7f10000b;
        public final static int abc_font_family_display_1_material = 0x7f10000c;
        public final static int abc_font_family_display_2_material = 0x7f10000d;
        public final static int abc_font_family_display_3_material = 0x7f10000e;
        public final static int abc_font_family_display_4_material = 0x7f10000f;
        public final static int abc_font_family_headline_material = 0x7f100010;
        public final static int abc_font_family_menu_material = 0x7f100011;
        public final static int abc_font_family_subhead_material = 0x7f100012;
        public final static int abc_font_family_title_material = 0x7f100013;
        public final static int abc_menu_alt_shortcut_label = 0x7f100014;
        public final static int abc_menu_ctrl_shortcut_label = 0x7f100015;
        public final static int abc_menu_delete_shortcut_label = 0x7f100016;
        public final static int abc_menu_enter_shortcut_label = 0x7f100017;
        public final static int abc_menu_function_shortcut_label = 0x7f100018;
        public final static int abc_menu_meta_shortcut_label = 0x7f100019;
        public final static int abc_menu_shift_shortcut_label = 0x7f10001a;
        public final static int abc_menu_space_shortcut_label = 0x7f10001b;
        public final static int abc_menu_sym_shortcut_label = 0x7f10001c;
        public final static int abc_prepend_shortcut_label = 0x7f10001d;
        public final static int abc_search_hint = 0x7f10001e;
        public final static int abc_searchview_description_clear = 0x7f10001f;
        public final static int abc_searchview_description_query = 0x7f100020;
        public final static int abc_searchview_description_search = 0x7f100021;
        public final static int abc_searchview_description_submit = 0x7f100022;
        public final static int abc_searchview_description_voice = 0x7f100023;
        public final static int abc_shareactionprovider_share_with = 0x7f100024;
        public final static int abc_shareactionprovider_share_with_application = 0x7f100025;
        public final static int abc_toolbar_collapse_description = 0x7f100026;
        public final static int all = 0x7f100041;
        public final static int holiday_date = 0x7f1000bd;
        public final static int search_menu_title = 0x7f10012a;
        public final static int status_bar_notification_info_overflow = 0x7f100133;
        public final static int task_type_exam = 0x7f100136;
        public final static int task_type_task = 0x7f100137;
        public final static int week_a = 0x7f100153;
        public final static int week_all = 0x7f100154;
        public final static int week_b = 0x7f100155;
        public final static int week_c = 0x7f100156;
        public final static int week_d = 0x7f100157;
    }
}
