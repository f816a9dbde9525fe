package com.alnoro.zeusslot;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int adsicon=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class string {
        public static final int alert_dialog_cancel=0x7f030001;
        public static final int alert_dialog_ok=0x7f030000;
        public static final int app_name=0x7f03000a;
        public static final int billing_not_supported_message=0x7f030005;
        public static final int billing_not_supported_title=0x7f030004;
        public static final int cannot_connect_message=0x7f030009;
        public static final int cannot_connect_title=0x7f030008;
        public static final int help_url=0x7f030003;
        public static final int learn_more=0x7f030002;
        public static final int subscriptions_not_supported_message=0x7f030007;
        public static final int subscriptions_not_supported_title=0x7f030006;
    }
}
