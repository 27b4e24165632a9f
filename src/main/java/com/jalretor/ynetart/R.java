package com.jalretor.ynetart;

public final class R {
    public static final class array {
        public static final int cookies=0x7f070001;
        public static final int local_domains=0x7f070000;
        public static final int menu_items=0x7f070002;
        public static final int menu_items_locations=0x7f070003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040007;
        public static final int color_preloader_center=0x7f04000a;
        public static final int color_preloader_end=0x7f04000b;
        public static final int color_preloader_start=0x7f040009;
        public static final int geolocation_permissions_prompt_background=0x7f040008;
        public static final int password_edit=0x7f040003;
        public static final int password_text=0x7f040002;
        public static final int ssl_text_label=0x7f040004;
        public static final int ssl_text_value=0x7f040005;
        public static final int username_edit=0x7f040001;
        public static final int username_text=0x7f040000;
        public static final int white=0x7f040006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int action_1=0x7f020000;
        public static final int action_2=0x7f020001;
        public static final int action_3=0x7f020002;
        public static final int action_menu=0x7f020003;
        public static final int default_video_poster=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_stat_name=0x7f020006;
        public static final int loader_0=0x7f020007;
        public static final int loader_0_1=0x7f020008;
        public static final int loader_1=0x7f020009;
        public static final int loader_2=0x7f02000a;
        public static final int notification_icon=0x7f02000b;
        public static final int preloader=0x7f02000c;
        public static final int progress_1=0x7f02000d;
        public static final int progress_2=0x7f02000e;
        public static final int progress_3=0x7f02000f;
        public static final int progress_4=0x7f020010;
        public static final int progress_5=0x7f020011;
        public static final int reload=0x7f020012;
        public static final int splash=0x7f020013;
        public static final int warning=0x7f020014;
    }
    public static final class id {
        public static final int action_1=0x7f09000a;
        public static final int action_2=0x7f09000b;
        public static final int action_3=0x7f09000c;
        public static final int action_menu=0x7f090009;
        public static final int buttons_holder=0x7f090008;
        public static final int custom_list_item=0x7f090000;
        public static final int error_console=0x7f090002;
        public static final int fullscreen_custom_content=0x7f090001;
        public static final int imageSplash=0x7f090003;
        public static final int main_content=0x7f090004;
        public static final int main_content_menu=0x7f090005;
        public static final int main_content_menu_header=0x7f090006;
        public static final int main_content_menu_listview=0x7f090007;
        public static final int progress_indicator=0x7f09000e;
        public static final int progressbar=0x7f09000d;
    }
    public static final class layout {
        public static final int custom_list_item=0x7f030000;
        public static final int custom_screen=0x7f030001;
        public static final int video_loading_progress=0x7f030002;
    }
    public static final class string {
        public static final int action_1=0x7f060008;
        public static final int action_1_link=0x7f060009;
        public static final int action_2=0x7f06000a;
        public static final int action_2_link=0x7f06000b;
        public static final int action_3=0x7f06000c;
        public static final int action_3_link=0x7f06000d;
        public static final int action_menu=0x7f060007;
        public static final int app_id=0x7f060003;
        public static final int app_name=0x7f060000;
        public static final int loading_video=0x7f060006;
        public static final int no_connection_message=0x7f060005;
        public static final int push_reload_message=0x7f060002;
        public static final int start_url=0x7f060001;
        public static final int zoom=0x7f060004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
