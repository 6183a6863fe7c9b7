package telvinor.androidlib;

@SuppressWarnings("all")
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int push_icon = 2131231139;
    }

    public static final class string {
        private string() {
        }

        public static final int GOOGLE_CLIENT_ID = 2131886085;
        public static final int GOOGLE_CLIENT_SECRET = 2131886086;
        public static final int app_name = 2131886175;
        public static final int default_web_client_id = 2131886242;
        public static final int emailauth_client_id = 2131886243;
        public static final int facebook_app_id = 2131886245;
        public static final int facebook_client_token = 2131886246;
        public static final int fb_login_protocol_scheme = 2131886250;
        public static final int firebase_database_url = 2131886252;
        public static final int gcm_defaultSenderId = 2131886254;
        public static final int gms_app_id = 2131886255;
        public static final int google_api_key = 2131886256;
        public static final int google_app_id = 2131886257;
        public static final int google_crash_reporting_api_key = 2131886258;
        public static final int google_storage_bucket = 2131886259;
        public static final int project_id = 2131886339;
    }

    public static final class style {
        private style() {
        }

        public static final int BaseUnityTheme = 2131951811;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2132082693;
        public static final int nmconfiguration = 2132082694;
        public static final int nmplugin = 2132082695;
        public static final int provider = 2132082696;
    }
}
