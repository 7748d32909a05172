package com.lorrorio.code.android;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
public static int low_batt_labels=0x7f020003;
public static int low_batt_values=0x7f020004;
public static int timeout_delay_labels=0x7f020006;
public static int timeout_delay_values=0x7f020007;
    }
    public static final class drawable {
        private drawable() {}
public static int ic_alert=0x7f07006a;
public static int ic_deco=0x7f07006c;
public static int ic_geoloc=0x7f07006d;
    }
    public static final class id {
        private id() {}
public static int joulContainer=0x7f090078;
public static int joulWebContainer=0x7f09007a;
    }
    public static final class layout {
        private layout() {}
public static int main=0x7f0b001e;
public static int web=0x7f0b0035;
    }
    public static final class string {
        private string() {}
public static int app_name=0x7f0d0027;
public static int attendance_msg=0x7f0d0028;
public static int back_to_zzz=0x7f0d0029;
public static int delay_before_gps_deactivation=0x7f0d003c;
public static int disable=0x7f0d003d;
public static int enable=0x7f0d003e;
public static int enable_notfications=0x7f0d003f;
public static int error_loading=0x7f0d0041;
public static int exit=0x7f0d0042;
public static int expired_tracking=0x7f0d0043;
public static int force_active_gps=0x7f0d0044;
public static int general_settings=0x7f0d0045;
public static int ignore=0x7f0d0046;
public static int loading=0x7f0d0047;
public static int location_timeout=0x7f0d0048;
public static int low_batt_label=0x7f0d0049;
public static int low_batt_tracking=0x7f0d004a;
public static int network_not_available=0x7f0d004b;
public static int no=0x7f0d004c;
public static int notifications_enabled=0x7f0d004d;
public static int ok=0x7f0d004e;
public static int please_check_your_connection=0x7f0d004f;
public static int plug_keep_tracking_label=0x7f0d0050;
public static int pref_acra_disabled=0x7f0d0052;
public static int pref_acra_enabled=0x7f0d0053;
public static int pref_disable_acra=0x7f0d0054;
public static int pref_enable_acra=0x7f0d0055;
public static int quit=0x7f0d0056;
public static int reconnect=0x7f0d0058;
public static int see_whatsup=0x7f0d005b;
public static int settings=0x7f0d005c;
public static int share_via=0x7f0d005d;
public static int someone_connected=0x7f0d005f;
public static int yes=0x7f0d0063;
public static int youre_tracked=0x7f0d0064;
    }
    public static final class xml {
        private xml() {}
public static int settings=0x7f100000;
    }
}
