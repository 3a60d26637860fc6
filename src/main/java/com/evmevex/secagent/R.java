package com.evmevex.secagent;

public final class R {
    private R() {}

    public static final class color {
        public static int app_bg = 0x7f05001d;
        public static int icon_bg = 0x7f050060;
        public static int ink = 0x7f050061;
        public static int evmevex_red = 0x7f050062;
        public static int evmevex_red_dark = 0x7f050063;
        public static int muted = 0x7f0502f2;
        public static int ok_green = 0x7f0502f5;
        public static int surface_card = 0x7f050304;
        public static int warn_amber = 0x7f05030d;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_nav_scan = 0x7f070098;
        public static int ic_nav_settings = 0x7f070099;
        public static int ic_nav_status = 0x7f07009a;
        public static int ic_nav_vpn = 0x7f07009b;

        private drawable() {}
    }

    public static final class id {
        public static int nav_scan = 0x7f080110;
        public static int nav_settings = 0x7f080111;
        public static int nav_status = 0x7f080112;
        public static int nav_vpn = 0x7f080113;

        private id() {}
    }

    public static final class menu {
        public static int nav = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int about_version = 0x7f11001b;
        public static int access_allowed = 0x7f11001c;
        public static int access_denied = 0x7f11001d;
        public static int app_name = 0x7f11001f;
        public static int btn_connect = 0x7f110028;
        public static int btn_leave = 0x7f110029;
        public static int btn_probe = 0x7f11002a;
        public static int btn_report = 0x7f11002b;
        public static int btn_scan_now = 0x7f11002c;
        public static int btn_scan_qr = 0x7f11002d;
        public static int btn_uninstall = 0x7f11002e;
        public static int btn_vpn_connect = 0x7f11002f;
        public static int btn_vpn_disconnect = 0x7f110030;
        public static int channel_name = 0x7f110038;
        public static int checks = 0x7f11003c;
        public static int chk_apps = 0x7f11003d;
        public static int chk_bad = 0x7f11003e;
        public static int chk_bloat = 0x7f11003f;
        public static int chk_diskEncryption = 0x7f110040;
        public static int chk_n_found = 0x7f110041;
        public static int chk_never = 0x7f110042;
        public static int chk_ok = 0x7f110043;
        public static int chk_osUpToDate = 0x7f110044;
        public static int chk_patch_days = 0x7f110045;
        public static int chk_root = 0x7f110046;
        public static int chk_scanAge = 0x7f110047;
        public static int chk_screenLock = 0x7f110048;
        public static int code_hint = 0x7f11004a;
        public static int confirm_leave = 0x7f11004b;
        public static int connected = 0x7f11004c;
        public static int connecting = 0x7f11004d;
        public static int err_code = 0x7f11004f;
        public static int err_fp = 0x7f110050;
        public static int err_net = 0x7f110051;
        public static int err_removed = 0x7f110052;
        public static int err_url = 0x7f110053;
        public static int fix_apps = 0x7f110059;
        public static int fix_lock = 0x7f11005a;
        public static int fix_update = 0x7f11005b;
        public static int fp_hint = 0x7f11005c;
        public static int hero_bad = 0x7f11005d;
        public static int hero_ok = 0x7f11005e;
        public static int hero_unknown = 0x7f11005f;
        public static int kind_bloat = 0x7f110063;
        public static int kind_malware = 0x7f110064;
        public static int kind_risk = 0x7f110065;
        public static int lang_de = 0x7f110066;
        public static int lang_en = 0x7f110067;
        public static int lang_system = 0x7f110068;
        public static int last_report = 0x7f110069;
        public static int lic_activate = 0x7f110073;
        public static int lic_current = 0x7f110074;
        public static int lic_device = 0x7f110075;
        public static int lic_empty = 0x7f110076;
        public static int lic_err_bad_sig = 0x7f110077;
        public static int lic_err_damaged = 0x7f110078;
        public static int lic_err_expired = 0x7f110079;
        public static int lic_err_format = 0x7f11007a;
        public static int lic_err_no_mobile = 0x7f11007b;
        public static int lic_err_not_nem = 0x7f11007c;
        public static int lic_err_other_device = 0x7f11007d;
        public static int lic_hint = 0x7f11007e;
        public static int lic_ok = 0x7f11007f;
        public static int lic_remove = 0x7f110080;
        public static int lic_text = 0x7f110081;
        public static int lic_tiers = 0x7f110082;
        public static int lic_title = 0x7f110083;
        public static int lic_unlimited = 0x7f110084;
        public static int lic_valid_until = 0x7f110085;
        public static int manual_title = 0x7f110096;
        public static int master = 0x7f110097;
        public static int master_says = 0x7f110098;
        public static int name_hint = 0x7f1100ed;
        public static int not_enrolled = 0x7f1100ee;
        public static int notice_title = 0x7f1100ef;
        public static int onb_intro = 0x7f1100f0;
        public static int onb_title = 0x7f1100f1;
        public static int privacy_text = 0x7f1100f7;
        public static int privacy_title = 0x7f1100f8;
        public static int probe_hint = 0x7f1100f9;
        public static int qr_filled = 0x7f1100fa;
        public static int qr_invalid = 0x7f1100fb;
        public static int qr_prompt = 0x7f1100fc;
        public static int r_a11y = 0x7f1100fd;
        public static int r_admin = 0x7f1100fe;
        public static int r_bloat = 0x7f1100ff;
        public static int r_debug = 0x7f110100;
        public static int r_install = 0x7f110101;
        public static int r_nolauncher = 0x7f110102;
        public static int r_notif = 0x7f110103;
        public static int r_overlay = 0x7f110104;
        public static int r_sideload = 0x7f110105;
        public static int r_sig = 0x7f110106;
        public static int r_sms = 0x7f110107;
        public static int r_stealth = 0x7f110108;
        public static int r_storage = 0x7f110109;
        public static int reporting = 0x7f11010a;
        public static int scan_clean = 0x7f11010b;
        public static int scan_intro = 0x7f11010c;
        public static int scan_never = 0x7f11010d;
        public static int scan_next = 0x7f11010e;
        public static int scan_summary = 0x7f11010f;
        public static int scan_title = 0x7f110110;
        public static int scanning = 0x7f110111;
        public static int set_about = 0x7f110116;
        public static int set_connection = 0x7f110117;
        public static int set_fingerprint = 0x7f110118;
        public static int set_interval = 0x7f110119;
        public static int set_language = 0x7f11011a;
        public static int set_minutes = 0x7f11011b;
        public static int set_notif_system = 0x7f11011c;
        public static int set_notifications = 0x7f11011d;
        public static int tab_scan = 0x7f110121;
        public static int tab_settings = 0x7f110122;
        public static int tab_status = 0x7f110123;
        public static int tab_vpn = 0x7f110124;
        public static int url_hint = 0x7f110125;
        public static int vpn_denied = 0x7f110126;
        public static int vpn_err = 0x7f110127;
        public static int vpn_intro = 0x7f110128;
        public static int vpn_off = 0x7f110129;
        public static int vpn_on = 0x7f11012a;
        public static int vpn_permission = 0x7f11012b;
        public static int vpn_title = 0x7f11012c;
        public static int vpn_working = 0x7f11012d;

        private string() {}
    }

    public static final class style {
        public static int Theme_SecAgent = 0x7f120274;

        private style() {}
    }

    public static final class xml {
        public static int network_security = 0x7f140000;

        private xml() {}
    }
}
