package com.ixrilio.android;

public final class R {
    private R() {}

    public static final class string {
        public static final int ixrilio_error_access_token = 2131951804;
        public static final int ixrilio_error_ad = 2131951805;
        public static final int ixrilio_error_config = 2131951806;
        public static final int ixrilio_error_controls = 2131951807;
        public static final int ixrilio_error_playback = 2131951808;
        public static final int ixrilio_error_unspecified = 2131951809;
        public static final int ixrilio_option_auto = 2131951810;
        public static final int ixrilio_user_agent = 2131951811;

        private string() {}
    }
}
