package com.taldavio.app;

public final class R {
	private R() {}
	
	public static final class color {
		private color() {}
		public static int activityBackground=0x7f06001b;
		public static int colorPrimary=0x7f060037;
		public static int iconBackground=0x7f06007f;
		public static int notification_icon_color=0x7f0603bb;
		public static int splashscreen_background=0x7f0603cb;
	}
	public static final class drawable {
		private drawable() {}
		public static int app_assets_assets_brand_nytologowordmark=0x7f080077;
		public static int app_assets_assets_exercises_bandlegsstep0=0x7f080078;
		public static int app_assets_assets_exercises_bandlegsstep1=0x7f080079;
		public static int app_assets_assets_exercises_bandlegsstep2=0x7f08007a;
		public static int app_assets_assets_exercises_bandposturestep0=0x7f08007b;
		public static int app_assets_assets_exercises_bandposturestep1=0x7f08007c;
		public static int app_assets_assets_exercises_bandposturestep2=0x7f08007d;
		public static int app_assets_assets_exercises_bandposturestep3=0x7f08007e;
		public static int app_assets_assets_exercises_bandpressstep0=0x7f08007f;
		public static int app_assets_assets_exercises_bandpressstep1=0x7f080080;
		public static int app_assets_assets_exercises_bandpressstep2=0x7f080081;
		public static int app_assets_assets_exercises_bandrowseatedstep0=0x7f080082;
		public static int app_assets_assets_exercises_bandrowseatedstep1=0x7f080083;
		public static int app_assets_assets_exercises_bandrowseatedstep2=0x7f080084;
		public static int app_assets_assets_exercises_bandrowseatedstep3=0x7f080085;
		public static int app_assets_assets_exercises_chaircorestep0=0x7f080086;
		public static int app_assets_assets_exercises_chaircorestep1=0x7f080087;
		public static int app_assets_assets_exercises_chaircorestep2=0x7f080088;
		public static int app_assets_assets_exercises_chaircorestep3=0x7f080089;
		public static int app_assets_assets_exercises_chaireveningstep0=0x7f08008a;
		public static int app_assets_assets_exercises_chaireveningstep1=0x7f08008b;
		public static int app_assets_assets_exercises_chaireveningstep2=0x7f08008c;
		public static int app_assets_assets_exercises_chaireveningstep3=0x7f08008d;
		public static int app_assets_assets_exercises_chairlegsstep0=0x7f08008e;
		public static int app_assets_assets_exercises_chairlegsstep1=0x7f08008f;
		public static int app_assets_assets_exercises_chairlegsstep2=0x7f080090;
		public static int app_assets_assets_exercises_chairlegsstep3=0x7f080091;
		public static int app_assets_assets_exercises_chairlegsstep4=0x7f080092;
		public static int app_assets_assets_exercises_chairwakeupstep0=0x7f080093;
		public static int app_assets_assets_exercises_chairwakeupstep1=0x7f080094;
		public static int app_assets_assets_exercises_chairwakeupstep2=0x7f080095;
		public static int app_assets_assets_exercises_chairwakeupstep3=0x7f080096;
		public static int app_assets_assets_exercises_chairwakeupstep4=0x7f080097;
		public static int app_assets_assets_exercises_realistic_chaircorefemalestep0=0x7f080098;
		public static int app_assets_assets_exercises_realistic_chaircorefemalestep1=0x7f080099;
		public static int app_assets_assets_exercises_realistic_chaircorefemalestep2=0x7f08009a;
		public static int app_assets_assets_exercises_realistic_chaircorefemalestep3=0x7f08009b;
		public static int app_assets_assets_exercises_realistic_chaircoremalestep0=0x7f08009c;
		public static int app_assets_assets_exercises_realistic_chaircoremalestep1=0x7f08009d;
		public static int app_assets_assets_exercises_realistic_chaircoremalestep2=0x7f08009e;
		public static int app_assets_assets_exercises_realistic_chaircoremalestep3=0x7f08009f;
		public static int app_assets_assets_exercises_realistic_chairwakeupfemalestep0=0x7f0800a0;
		public static int app_assets_assets_exercises_realistic_chairwakeupfemalestep1=0x7f0800a1;
		public static int app_assets_assets_exercises_realistic_chairwakeupfemalestep2=0x7f0800a2;
		public static int app_assets_assets_exercises_realistic_chairwakeupfemalestep3=0x7f0800a3;
		public static int app_assets_assets_exercises_realistic_chairwakeupfemalestep4=0x7f0800a4;
		public static int app_assets_assets_exercises_realistic_chairwakeupmalestep0=0x7f0800a5;
		public static int app_assets_assets_exercises_realistic_chairwakeupmalestep1=0x7f0800a6;
		public static int app_assets_assets_exercises_realistic_chairwakeupmalestep2=0x7f0800a7;
		public static int app_assets_assets_exercises_realistic_chairwakeupmalestep3=0x7f0800a8;
		public static int app_assets_assets_exercises_realistic_chairwakeupmalestep4=0x7f0800a9;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesfemalestep0=0x7f0800aa;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesfemalestep1=0x7f0800ab;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesfemalestep2=0x7f0800ac;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesfemalestep3=0x7f0800ad;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesfemalestep4=0x7f0800ae;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesmalestep0=0x7f0800af;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesmalestep1=0x7f0800b0;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesmalestep2=0x7f0800b1;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesmalestep3=0x7f0800b2;
		public static int app_assets_assets_exercises_realistic_conditioningburpeesmalestep4=0x7f0800b3;
		public static int app_assets_assets_exercises_taichibalanceseatedstep0=0x7f0800b4;
		public static int app_assets_assets_exercises_taichibalanceseatedstep1=0x7f0800b5;
		public static int app_assets_assets_exercises_taichibalanceseatedstep2=0x7f0800b6;
		public static int app_assets_assets_exercises_taichibreathflowstep0=0x7f0800b7;
		public static int app_assets_assets_exercises_taichibreathflowstep1=0x7f0800b8;
		public static int app_assets_assets_exercises_taichibreathflowstep2=0x7f0800b9;
		public static int app_assets_assets_exercises_taichicloudhandsstep0=0x7f0800ba;
		public static int app_assets_assets_exercises_taichicloudhandsstep1=0x7f0800bb;
		public static int app_assets_assets_exercises_taichicloudhandsstep2=0x7f0800bc;
		public static int app_assets_assets_exercises_taichicloudhandsstep3=0x7f0800bd;
		public static int app_assets_assets_exercises_taichiopenclosestep0=0x7f0800be;
		public static int app_assets_assets_exercises_taichiopenclosestep1=0x7f0800bf;
		public static int app_assets_assets_exercises_taichiopenclosestep2=0x7f0800c0;
		public static int app_assets_assets_exercises_taichiopenclosestep3=0x7f0800c1;
		public static int app_assets_assets_studio_bandsstudiofemale=0x7f0800c2;
		public static int app_assets_assets_studio_bandsstudiomale=0x7f0800c3;
		public static int app_assets_assets_studio_chairstudio=0x7f0800c4;
		public static int app_assets_assets_studio_chairstudiomale=0x7f0800c5;
		public static int app_assets_assets_studio_chairstudioneutral=0x7f0800c6;
		public static int app_assets_assets_studio_conditioningstudiofemale=0x7f0800c7;
		public static int app_assets_assets_studio_conditioningstudiomale=0x7f0800c8;
		public static int app_assets_assets_studio_conditioningstudioneutral=0x7f0800c9;
		public static int app_assets_assets_studio_taichistudiofemale=0x7f0800ca;
		public static int app_assets_assets_studio_taichistudiomale=0x7f0800cb;
		public static int app_assets_node_modules_exporouter_assets_arrow_down=0x7f0800cc;
		public static int app_assets_node_modules_exporouter_assets_arrow_right=0x7f0800cd;
		public static int app_assets_node_modules_exporouter_assets_checkmark=0x7f0800ce;
		public static int app_assets_node_modules_exporouter_assets_error=0x7f0800cf;
		public static int app_assets_node_modules_exporouter_assets_file=0x7f0800d0;
		public static int app_assets_node_modules_exporouter_assets_forward=0x7f0800d1;
		public static int app_assets_node_modules_exporouter_assets_pkg=0x7f0800d2;
		public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_backicon=0x7f0800d3;
		public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_backiconmask=0x7f0800d4;
		public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_clearicon=0x7f0800d5;
		public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_closeicon=0x7f0800d6;
		public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_searchicon=0x7f0800d7;
		public static int app_assets_node_modules_exporouter_assets_sitemap=0x7f0800d8;
		public static int app_assets_node_modules_exporouter_assets_unmatched=0x7f0800d9;
		public static int ic_launcher_background=0x7f080162;
		public static int rn_edit_text_material=0x7f08020e;
		public static int splashscreen_logo=0x7f080216;
	}
	public static final class integer {
		private integer() {}
		public static int react_native_dev_server_port=0x7f0b004a;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher=0x7f100000;
		public static int ic_launcher_background=0x7f100001;
		public static int ic_launcher_foreground=0x7f100002;
		public static int ic_launcher_monochrome=0x7f100003;
		public static int ic_launcher_round=0x7f100004;
	}
	public static final class raw {
		private raw() {}
		public static int app_assets_assets_audio_alarmbeacon=0x7f120000;
		public static int app_assets_assets_audio_alarmbell=0x7f120001;
		public static int app_assets_assets_audio_alarmchimes=0x7f120002;
		public static int app_assets_assets_audio_alarmdawn=0x7f120003;
		public static int app_assets_assets_audio_alarmdaybreak=0x7f120004;
		public static int app_assets_assets_audio_alarmdrops=0x7f120005;
		public static int app_assets_assets_audio_alarmkie_cinematic_dawn=0x7f120006;
		public static int app_assets_assets_audio_alarmkie_holistic_bowls=0x7f120007;
		public static int app_assets_assets_audio_alarmkie_holistic_flute=0x7f120008;
		public static int app_assets_assets_audio_alarmkie_holistic_piano=0x7f120009;
		public static int app_assets_assets_audio_alarmkie_spark=0x7f12000a;
		public static int app_assets_assets_audio_alarmkie_sunrise=0x7f12000b;
		public static int app_assets_assets_audio_alarmorbit=0x7f12000c;
		public static int app_assets_assets_audio_alarmpiano=0x7f12000d;
		public static int app_assets_assets_audio_alarmpulse=0x7f12000e;
		public static int app_assets_assets_audio_alarmradar=0x7f12000f;
		public static int app_assets_assets_audio_alarmreveille=0x7f120010;
		public static int app_assets_assets_audio_alarmwaves=0x7f120011;
		public static int app_assets_assets_audio_workoutcue=0x7f120012;
		public static int app_assets_assets_exercises_bandlegsstep0=0x7f120013;
		public static int app_assets_assets_exercises_bandlegsstep1=0x7f120014;
		public static int app_assets_assets_exercises_bandlegsstep2=0x7f120015;
		public static int app_assets_assets_exercises_bandposturestep0=0x7f120016;
		public static int app_assets_assets_exercises_bandposturestep1=0x7f120017;
		public static int app_assets_assets_exercises_bandposturestep2=0x7f120018;
		public static int app_assets_assets_exercises_bandposturestep3=0x7f120019;
		public static int app_assets_assets_exercises_bandpressstep0=0x7f12001a;
		public static int app_assets_assets_exercises_bandpressstep1=0x7f12001b;
		public static int app_assets_assets_exercises_bandpressstep2=0x7f12001c;
		public static int app_assets_assets_exercises_bandrowseatedstep0=0x7f12001d;
		public static int app_assets_assets_exercises_bandrowseatedstep1=0x7f12001e;
		public static int app_assets_assets_exercises_bandrowseatedstep2=0x7f12001f;
		public static int app_assets_assets_exercises_bandrowseatedstep3=0x7f120020;
		public static int app_assets_assets_exercises_chaircorestep0=0x7f120021;
		public static int app_assets_assets_exercises_chaircorestep1=0x7f120022;
		public static int app_assets_assets_exercises_chaircorestep2=0x7f120023;
		public static int app_assets_assets_exercises_chaircorestep3=0x7f120024;
		public static int app_assets_assets_exercises_chaireveningstep0=0x7f120025;
		public static int app_assets_assets_exercises_chaireveningstep1=0x7f120026;
		public static int app_assets_assets_exercises_chaireveningstep2=0x7f120027;
		public static int app_assets_assets_exercises_chaireveningstep3=0x7f120028;
		public static int app_assets_assets_exercises_chairlegsstep0=0x7f120029;
		public static int app_assets_assets_exercises_chairlegsstep1=0x7f12002a;
		public static int app_assets_assets_exercises_chairlegsstep2=0x7f12002b;
		public static int app_assets_assets_exercises_chairlegsstep3=0x7f12002c;
		public static int app_assets_assets_exercises_chairlegsstep4=0x7f12002d;
		public static int app_assets_assets_exercises_chairwakeupstep0=0x7f12002e;
		public static int app_assets_assets_exercises_chairwakeupstep1=0x7f12002f;
		public static int app_assets_assets_exercises_chairwakeupstep2=0x7f120030;
		public static int app_assets_assets_exercises_chairwakeupstep3=0x7f120031;
		public static int app_assets_assets_exercises_chairwakeupstep4=0x7f120032;
		public static int app_assets_assets_exercises_taichibalanceseatedstep0=0x7f120033;
		public static int app_assets_assets_exercises_taichibalanceseatedstep1=0x7f120034;
		public static int app_assets_assets_exercises_taichibalanceseatedstep2=0x7f120035;
		public static int app_assets_assets_exercises_taichibreathflowstep0=0x7f120036;
		public static int app_assets_assets_exercises_taichibreathflowstep1=0x7f120037;
		public static int app_assets_assets_exercises_taichibreathflowstep2=0x7f120038;
		public static int app_assets_assets_exercises_taichicloudhandsstep0=0x7f120039;
		public static int app_assets_assets_exercises_taichicloudhandsstep1=0x7f12003a;
		public static int app_assets_assets_exercises_taichicloudhandsstep2=0x7f12003b;
		public static int app_assets_assets_exercises_taichicloudhandsstep3=0x7f12003c;
		public static int app_assets_assets_exercises_taichiopenclosestep0=0x7f12003d;
		public static int app_assets_assets_exercises_taichiopenclosestep1=0x7f12003e;
		public static int app_assets_assets_exercises_taichiopenclosestep2=0x7f12003f;
		public static int app_assets_assets_exercises_taichiopenclosestep3=0x7f120040;
		public static int app_assets_node_modules_expogooglefonts_heebo_100thin_heebo_100thin=0x7f120041;
		public static int app_assets_node_modules_expogooglefonts_heebo_200extralight_heebo_200extralight=0x7f120042;
		public static int app_assets_node_modules_expogooglefonts_heebo_300light_heebo_300light=0x7f120043;
		public static int app_assets_node_modules_expogooglefonts_heebo_400regular_heebo_400regular=0x7f120044;
		public static int app_assets_node_modules_expogooglefonts_heebo_500medium_heebo_500medium=0x7f120045;
		public static int app_assets_node_modules_expogooglefonts_heebo_600semibold_heebo_600semibold=0x7f120046;
		public static int app_assets_node_modules_expogooglefonts_heebo_700bold_heebo_700bold=0x7f120047;
		public static int app_assets_node_modules_expogooglefonts_heebo_800extrabold_heebo_800extrabold=0x7f120048;
		public static int app_assets_node_modules_expogooglefonts_heebo_900black_heebo_900black=0x7f120049;
		public static int app_assets_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=0x7f12004a;
		public static int keep=0x7f12004c;
		public static int nyto_alarm_beacon=0x7f12004d;
		public static int nyto_alarm_bell=0x7f12004e;
		public static int nyto_alarm_chimes=0x7f12004f;
		public static int nyto_alarm_dawn=0x7f120050;
		public static int nyto_alarm_daybreak=0x7f120051;
		public static int nyto_alarm_drops=0x7f120052;
		public static int nyto_alarm_kie_cinematic_dawn=0x7f120053;
		public static int nyto_alarm_kie_holistic_bowls=0x7f120054;
		public static int nyto_alarm_kie_holistic_flute=0x7f120055;
		public static int nyto_alarm_kie_holistic_piano=0x7f120056;
		public static int nyto_alarm_kie_spark=0x7f120057;
		public static int nyto_alarm_kie_sunrise=0x7f120058;
		public static int nyto_alarm_orbit=0x7f120059;
		public static int nyto_alarm_piano=0x7f12005a;
		public static int nyto_alarm_pulse=0x7f12005b;
		public static int nyto_alarm_radar=0x7f12005c;
		public static int nyto_alarm_reveille=0x7f12005d;
		public static int nyto_alarm_waves=0x7f12005e;
	}
	public static final class string {
		private string() {}
		public static int ExpoLocalization_forcesRTL=0x7f130000;
		public static int ExpoLocalization_supportsRTL=0x7f130001;
		public static int app_name=0x7f130021;
		public static int expo_runtime_version=0x7f1300bd;
		public static int expo_splash_screen_resize_mode=0x7f1300be;
		public static int expo_system_ui_user_interface_style=0x7f1300bf;
		public static int react_native_dev_server_ip=0x7f1301ad;
	}
	public static final class style {
		private style() {}
		public static int AppTheme=0x7f14000d;
		public static int Theme_App_SplashScreen=0x7f14028b;
	}
}
