package com.factory.testapp;

/** Android resource identifiers for the generic factory application shell. */
public final class R {
    private R() {
    }

    /** Generic factory-test project color resources. */
    public static final class color {
        public static int bg_card = 2131034145;
        public static int bg_page = 2131034146;
        public static int brand_dark = 2131034147;
        public static int brand_primary = 2131034148;
        public static int fail_red = 2131034176;
        public static int ic_launcher_background = 2131034181;
        public static int pass_green = 2131034196;
        public static int text_primary = 2131034217;
        public static int text_secondary = 2131034218;
        public static int warn_yellow = 2131034221;

        private color() {
        }
    }

    /** Generic drawable resources shared by the factory screens. */
    public static final class drawable {
        public static int bg_btn_primary = 2131165263;
        public static int bg_btn_secondary = 2131165264;
        public static int bg_input = 2131165265;
        public static int bg_net_badge = 2131165266;
        public static int ic_launcher_background = 2131165302;
        public static int ic_launcher_foreground = 2131165303;

        private drawable() {
        }
    }

    /** Widget identifiers used by the generic factory activities. */
    public static final class id {
        public static int bindHint = 2131230786;
        public static int bindTitle = 2131230787;
        public static int btnAging = 2131230790;
        public static int btnAging1h = 2131230791;
        public static int btnAging24h = 2131230792;
        public static int btnAging48h = 2131230793;
        public static int btnAging72h = 2131230794;
        public static int btnBackHome = 2131230795;
        public static int btnBind = 2131230796;
        public static int btnExport = 2131230797;
        public static int btnFuncTest = 2131230798;
        public static int btnLogin = 2131230799;
        public static int btnOffline = 2131230800;
        public static int btnResult = 2131230801;
        public static int btnStartAging = 2131230802;
        public static int btnStartFunc = 2131230803;
        public static int btnSync = 2131230804;
        public static int etSn = 2131230824;
        public static int inputPass = 2131230845;
        public static int inputUser = 2131230846;
        public static int previewView = 2131230866;
        public static int title = 2131230920;
        public static int tvAgingAnomaly = 2131230925;
        public static int tvAgingLive = 2131230926;
        public static int tvFuncProgress = 2131230927;
        public static int tvFuncResult = 2131230928;
        public static int tvNetStatus = 2131230929;
        public static int tvOfflineHint = 2131230930;
        public static int tvRecords = 2131230931;

        private id() {
        }
    }

    /** Layout identifiers for the generic factory application. */
    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_offline_main = 2131427358;
        public static int activity_scan_bind = 2131427359;

        private layout() {
        }
    }

    /** Launcher icon resources. */
    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    /** Generic factory-test string resources. */
    public static final class string {
        public static int app_name = 2131558428;
        public static int bind_hint = 2131558429;
        public static int bind_title = 2131558430;
        public static int login_btn = 2131558456;
        public static int login_hint_pass = 2131558457;
        public static int login_hint_user = 2131558458;
        public static int login_title = 2131558459;
        public static int main_btn_aging = 2131558460;
        public static int main_btn_bind = 2131558461;
        public static int main_btn_func = 2131558462;
        public static int main_btn_offline = 2131558463;
        public static int main_btn_result = 2131558464;

        private string() {
        }
    }

    /** Application theme used by the generic factory UI. */
    public static final class style {
        public static int Theme_FactoryTest = 2131624202;

        private style() {
        }
    }
}
