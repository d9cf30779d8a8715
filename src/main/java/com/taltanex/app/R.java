package com.taltanex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_icon_background = 2131034141;
        public static int border = 2131034146;
        public static int brand_green = 2131034147;
        public static int brand_green_dark = 2131034148;
        public static int brand_primary = 2131034149;
        public static int brand_primary_dark = 2131034150;
        public static int brand_soft = 2131034151;
        public static int brand_soft_strong = 2131034152;
        public static int ink = 2131034184;
        public static int muted = 2131034197;
        public static int state_error = 2131034214;
        public static int state_success = 2131034215;
        public static int state_warning = 2131034216;
        public static int surface = 2131034217;
        public static int surface_subtle = 2131034218;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_primary = 2131165271;
        public static int button_secondary = 2131165272;
        public static int camera_action_background = 2131165273;
        public static int camera_status_background = 2131165274;
        public static int card_background = 2131165275;
        public static int delete_action_background = 2131165295;
        public static int filter_normal = 2131165296;
        public static int filter_selected = 2131165297;
        public static int ic_app = 2131165300;
        public static int ic_app_foreground = 2131165301;
        public static int ic_app_monochrome = 2131165302;
        public static int ic_arrow_back = 2131165303;
        public static int ic_camera = 2131165310;
        public static int ic_check = 2131165311;
        public static int ic_close = 2131165312;
        public static int ic_cloud_upload = 2131165313;
        public static int ic_copy = 2131165314;
        public static int ic_credential = 2131165315;
        public static int ic_crop = 2131165316;
        public static int ic_delete = 2131165317;
        public static int ic_download = 2131165318;
        public static int ic_edit = 2131165319;
        public static int ic_filter = 2131165320;
        public static int ic_flash = 2131165321;
        public static int ic_folder = 2131165322;
        public static int ic_gallery = 2131165323;
        public static int ic_grid_view = 2131165324;
        public static int ic_info = 2131165325;
        public static int ic_list_view = 2131165326;
        public static int ic_more_vert = 2131165327;
        public static int ic_preview = 2131165328;
        public static int ic_reset = 2131165329;
        public static int ic_rotate_left = 2131165330;
        public static int ic_rotate_right = 2131165331;
        public static int ic_search = 2131165332;
        public static int ic_share = 2131165333;
        public static int icon_button_background = 2131165334;
        public static int pulsegrav_logo_bilingual = 2131165348;
        public static int scan_editor_segment_group = 2131165349;
        public static int scan_editor_segment_normal = 2131165350;
        public static int scan_editor_segment_selected = 2131165351;
        public static int scan_editor_tool_button = 2131165352;
        public static int search_background = 2131165353;
        public static int shutter_button = 2131165354;
        public static int shutter_button_idle = 2131165355;
        public static int shutter_button_ready = 2131165356;
        public static int shutter_button_tracking = 2131165357;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int pulsegrav_legal_information = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static int about_action = 2131623963;
        public static int about_message = 2131623964;
        public static int about_title = 2131623965;
        public static int app_name = 2131623967;
        public static int app_name_zh = 2131623968;
        public static int app_short_name = 2131623969;
        public static int brand_name = 2131623970;
        public static int copyright_notice_en = 2131623996;
        public static int copyright_notice_zh = 2131623997;
        public static int developer_name_en = 2131623998;
        public static int developer_name_zh = 2131623999;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TaltaNex = 2131689738;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {
        }
    }
}
