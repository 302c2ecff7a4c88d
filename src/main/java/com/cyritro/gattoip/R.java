package com.cyritro.gattoip;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int capturemodes = 2130903042;
        public static final int iso6391 = 2130903043;
        public static final int iso6393 = 2130903044;
        public static final int languagenames = 2130903045;
        public static final int ocrenginemodes = 2130903046;
        public static final int pagesegmentationmodes = 2130903053;
        public static final int translationtargetiso6391_google = 2130903057;
        public static final int translationtargetiso6391_microsoft = 2130903058;
        public static final int translationtargetlanguagenames_google = 2130903059;
        public static final int translationtargetlanguagenames_microsoft = 2130903060;
        public static final int translators = 2130903061;

        private array() {
        }
    }

    public static final class color {
        public static final int help_button_view = 2131100144;
        public static final int help_view = 2131100145;
        public static final int result_minor_text = 2131100912;
        public static final int result_text = 2131100913;
        public static final int result_view = 2131100914;
        public static final int status_text = 2131100993;
        public static final int status_top_text_background = 2131100994;
        public static final int translation_text = 2131101041;
        public static final int viewfinder_corners = 2131101071;
        public static final int viewfinder_frame = 2131101072;
        public static final int viewfinder_mask = 2131101073;

        private color() {
        }
    }

    public static final class id {
        public static final int cancel = 2131296452;
        public static final int codeLayout = 2131296496;
        public static final int done = 2131296603;
        public static final int num1 = 2131296988;
        public static final int num2 = 2131296989;
        public static final int num3 = 2131296990;
        public static final int num4 = 2131296991;
        public static final int num5 = 2131296992;
        public static final int num6 = 2131296993;
        public static final int num7 = 2131296994;
        public static final int num8 = 2131296995;
        public static final int preview_view = 2131297102;
        public static final int viewfinder_view = 2131297517;

        private id() {
        }
    }

    public static final class layout {
        public static final int capture = 2131492896;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689605;
        public static final int celsius = 2131689809;
        public static final int fahrenheit = 2131690268;
        public static final int gattoip_version = 2131690331;
        public static final int iotVersion = 2131690598;
        public static final int kelvin = 2131690631;
        public static final int sb_accept = 2131691364;
        public static final int sb_app_needs_permission = 2131691365;
        public static final int sb_deny = 2131691366;
        public static final int sb_denying_location_access = 2131691367;
        public static final int sb_location_permission_toast = 2131691368;
        public static final int sb_location_services_needs_enabling = 2131691369;
        public static final int sb_location_services_toast = 2131691370;
        public static final int sb_ok = 2131691371;
        public static final int sb_requires_location_permission = 2131691372;
        public static final int sb_requires_location_permission_and_services = 2131691373;
        public static final int sweetblue_version = 2131691537;
        public static final int temperature_units = 2131691590;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] ViewfinderView = new int[0];


        private styleable() {
        }
    }
}
