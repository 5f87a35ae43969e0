package com.velvorix.iLived;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int listening_blink=0x7f040000;
        public static final int syncstatus_fade=0x7f040001;
    }
    public static final class animator {
        public static final int fade_in=0x7f050000;
        public static final int fade_out=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int addgoal_pugbackground=0x7f020000;
        public static final int alive=0x7f020001;
        public static final int appreview_kamasutra=0x7f020002;
        public static final int appreview_securitycampro=0x7f020003;
        public static final int appreview_whitenoise_v2=0x7f020004;
        public static final int blowupdoll=0x7f020005;
        public static final int bobbyyendatingprofile=0x7f020006;
        public static final int carbattery=0x7f020007;
        public static final int creepyman=0x7f020008;
        public static final int dadcallerincomming=0x7f020009;
        public static final int facetimebobbycalling=0x7f02000a;
        public static final int ginney=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int icon_72=0x7f02000d;
        public static final int jtechcomments=0x7f02000e;
        public static final int jtechilivedlogos=0x7f02000f;
        public static final int lapdcallerincomming=0x7f020010;
        public static final int mainmenu_btn_promo_n=0x7f020011;
        public static final int mainmenu_btn_promo_s=0x7f020012;
        public static final int mainmenu_btn_selfhelp_n=0x7f020013;
        public static final int mainmenu_btn_selfhelp_s=0x7f020014;
        public static final int mainmenu_btn_sync_n=0x7f020015;
        public static final int mainmenu_btn_sync_s=0x7f020016;
        public static final int mainmenu_ind_sync_achieved=0x7f020017;
        public static final int mainmenu_ind_sync_inporgress=0x7f020018;
        public static final int mainmenubg=0x7f020019;
        public static final int maps_ilivedhq=0x7f02001a;
        public static final int maps_javaaahcoffeehouse=0x7f02001b;
        public static final int notification_bewaretemptation=0x7f02001c;
        public static final int notification_buydrink=0x7f02001d;
        public static final int notification_cancelmembership_v2=0x7f02001e;
        public static final int notification_contractfulfilled=0x7f02001f;
        public static final int notification_donate=0x7f020020;
        public static final int notification_donicethings=0x7f020021;
        public static final int notification_getcreative=0x7f020022;
        public static final int notification_kidnapsomeone=0x7f020023;
        public static final int notification_killbefree=0x7f020024;
        public static final int notification_locationbarlefour=0x7f020025;
        public static final int notification_lookingsharp=0x7f020026;
        public static final int notification_lyinghurtsothers=0x7f020027;
        public static final int notification_nohiding=0x7f020028;
        public static final int notification_parentswontapprove=0x7f020029;
        public static final int notification_reactivated=0x7f02002a;
        public static final int notification_sixpack=0x7f02002b;
        public static final int notification_standyourground=0x7f02002c;
        public static final int notification_videouploaded=0x7f02002d;
        public static final int photo_advert=0x7f02002e;
        public static final int photo_cooljosh=0x7f02002f;
        public static final int photo_unknowncaller=0x7f020030;
        public static final int photos_barlefour=0x7f020031;
        public static final int robertluiscallerincomming=0x7f020032;
        public static final int skypedadcalling=0x7f020033;
        public static final int syncmenu_btn_mainmenu_n=0x7f020034;
        public static final int syncmenu_btn_mainmenu_s=0x7f020035;
        public static final int techwyr=0x7f020036;
        public static final int text_callmejosh=0x7f020037;
        public static final int text_coffeetomorrow=0x7f020038;
        public static final int text_findgreta=0x7f020039;
        public static final int text_hitthatshit=0x7f02003a;
        public static final int text_takeoffwithchick=0x7f02003b;
        public static final int trekkerlogo=0x7f02003c;
    }
    public static final class id {
        public static final int ilived_current_event=0x7f09000f;
        public static final int ilived_goalpug_event_credit=0x7f090000;
        public static final int ilived_goalpug_event_expiry=0x7f090001;
        public static final int ilived_message_event_image=0x7f090002;
        public static final int ilived_notification_event_image=0x7f090003;
        public static final int ilived_photo_event_image=0x7f090004;
        public static final int ilived_video_event_view=0x7f090005;
        public static final int intro_page_alpha_view=0x7f09000e;
        public static final int intro_page_bg=0x7f090007;
        public static final int intro_page_main_menu=0x7f090009;
        public static final int intro_page_main_menu_button=0x7f09000d;
        public static final int intro_page_promo_button=0x7f09000c;
        public static final int intro_page_selfhelp_button=0x7f09000a;
        public static final int intro_page_sync_button=0x7f09000b;
        public static final int intro_page_sync_status=0x7f090008;
        public static final int intro_page_video=0x7f090006;
    }
    public static final class layout {
        public static final int ilivedempty=0x7f030000;
        public static final int ilivedgoal=0x7f030001;
        public static final int ilivedmessage=0x7f030002;
        public static final int ilivednotification=0x7f030003;
        public static final int ilivedphoto=0x7f030004;
        public static final int ilivedvideo=0x7f030005;
        public static final int intro=0x7f030006;
    }
    public static final class raw {
        public static final int appimage_iwantabetterlife1=0x7f060000;
        public static final int appimage_iwantabetterlife2=0x7f060001;
        public static final int appimage_iwanttofeelsomething=0x7f060002;
        public static final int beep1=0x7f060003;
        public static final int creepy01=0x7f060004;
        public static final int creepy02=0x7f060005;
        public static final int creepy03=0x7f060006;
        public static final int creepy04=0x7f060007;
        public static final int creepy05=0x7f060008;
        public static final int creepy06=0x7f060009;
        public static final int creepy07=0x7f06000a;
        public static final int cricket=0x7f06000b;
        public static final int intro=0x7f06000c;
        public static final int joshandgretasfeetdancing1=0x7f06000d;
        public static final int joshandgretasfeetdancing2=0x7f06000e;
        public static final int keys=0x7f06000f;
        public static final int landlordwakeup=0x7f060010;
        public static final int povumbrellaman=0x7f060011;
        public static final int povwalkingtowardcoffeeshop=0x7f060012;
        public static final int povwatchingjoshincoffeeshop=0x7f060013;
        public static final int sarahsex_crop=0x7f060014;
        public static final int securitycamfootageatilivedheadquartersabbadon=0x7f060015;
        public static final int securitycamfootageintekkerelevator=0x7f060016;
        public static final int securitycamfootageofjoshrunninginsuit=0x7f060017;
        public static final int skype=0x7f060018;
        public static final int skype_01=0x7f060019;
        public static final int social=0x7f06001a;
        public static final int staticvideo=0x7f06001b;
        public static final int tilsound=0x7f06001c;
        public static final int umbrellamangaragecrop=0x7f06001d;
        public static final int video_creepygirl=0x7f06001e;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
