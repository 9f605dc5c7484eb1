package com.melronor.android;

public final class R {
	private R() {}
	public static final class color {
		private color() {}
		public static int colorPrimary = 2131099698;
		public static int colorPrimaryDark = 2131099699;
		public static int iconBackground = 2131099755;
		public static int splashscreen_background = 2131100597;
	}
	public static final class drawable {
		private drawable() {}
		public static int assets_appicons_launchlegacy_aurora = 2131230839;
		public static int assets_appicons_launchlegacy_blossom = 2131230840;
		public static int assets_appicons_launchlegacy_ember = 2131230841;
		public static int assets_appicons_launchlegacy_gilded = 2131230842;
		public static int assets_appicons_launchlegacy_graphite = 2131230843;
		public static int assets_appicons_launchlegacy_grove = 2131230844;
		public static int assets_appicons_launchlegacy_prism = 2131230845;
		public static int assets_appicons_launchlegacy_winter = 2131230846;
		public static int assets_appicons_preview_aurora = 2131230847;
		public static int assets_appicons_preview_blossom = 2131230848;
		public static int assets_appicons_preview_ember = 2131230849;
		public static int assets_appicons_preview_flow = 2131230850;
		public static int assets_appicons_preview_gilded = 2131230851;
		public static int assets_appicons_preview_graphite = 2131230852;
		public static int assets_appicons_preview_grove = 2131230853;
		public static int assets_appicons_preview_prism = 2131230854;
		public static int assets_appicons_preview_winter = 2131230855;
		public static int assets_brand_fullaurora = 2131230856;
		public static int assets_brand_fullblossom = 2131230857;
		public static int assets_brand_fullember = 2131230858;
		public static int assets_brand_fullgilded = 2131230859;
		public static int assets_brand_fullgraphite = 2131230860;
		public static int assets_brand_fullgrove = 2131230861;
		public static int assets_brand_fullprism = 2131230862;
		public static int assets_brand_fullwinter = 2131230863;
		public static int assets_brand_markaurora = 2131230864;
		public static int assets_brand_markblossom = 2131230865;
		public static int assets_brand_markember = 2131230866;
		public static int assets_brand_markgilded = 2131230867;
		public static int assets_brand_markgraphite = 2131230868;
		public static int assets_brand_markgrove = 2131230869;
		public static int assets_brand_markprism = 2131230870;
		public static int assets_brand_markwinter = 2131230871;
		public static int assets_brand_winterprofilesnowcap = 2131230872;
		public static int assets_flowvidfull = 2131230873;
		public static int assets_flowvidlogo = 2131230874;
		public static int assets_subtitlepreview_film = 2131230875;
		public static int assets_trackers_embylogoicon512 = 2131230876;
		public static int assets_winter_snowmid = 2131230877;
		public static int assets_winter_snownear = 2131230878;
		public static int ic_launcher_aurora_foreground_inset = 2131230991;
		public static int ic_launcher_background = 2131230992;
		public static int ic_launcher_blossom_foreground_inset = 2131230993;
		public static int ic_launcher_ember_foreground_inset = 2131230994;
		public static int ic_launcher_foreground_inset = 2131230995;
		public static int ic_launcher_gilded_foreground_inset = 2131230996;
		public static int ic_launcher_graphite_foreground_inset = 2131230997;
		public static int ic_launcher_grove_foreground_inset = 2131230998;
		public static int ic_launcher_prism_foreground_inset = 2131230999;
		public static int ic_launcher_winter_foreground_inset = 2131231000;
		public static int ic_launcher_winter_monochrome_inset = 2131231001;
		public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231073;
		public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231074;
		public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231075;
		public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231076;
		public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231077;
		public static int rn_edit_text_material = 2131231095;
		public static int splash_icon_aurora = 2131231097;
		public static int splash_icon_aurora_foreground = 2131231098;
		public static int splash_icon_blossom = 2131231099;
		public static int splash_icon_blossom_foreground = 2131231100;
		public static int splash_icon_ember = 2131231101;
		public static int splash_icon_ember_foreground = 2131231102;
		public static int splash_icon_flow = 2131231103;
		public static int splash_icon_flow_foreground = 2131231104;
		public static int splash_icon_gilded = 2131231105;
		public static int splash_icon_gilded_foreground = 2131231106;
		public static int splash_icon_graphite = 2131231107;
		public static int splash_icon_graphite_foreground = 2131231108;
		public static int splash_icon_grove = 2131231109;
		public static int splash_icon_grove_foreground = 2131231110;
		public static int splash_icon_prism = 2131231111;
		public static int splash_icon_prism_foreground = 2131231112;
		public static int splash_icon_winter = 2131231113;
		public static int splash_icon_winter_foreground = 2131231114;
		public static int splashscreen_logo = 2131231115;
	}
	public static final class font {
		private font() {}
		public static int figtree = 2131296256;
		public static int figtree_black = 2131296257;
		public static int figtree_bold = 2131296258;
		public static int figtree_extrabold = 2131296259;
		public static int figtree_medium = 2131296260;
		public static int figtree_regular = 2131296261;
		public static int figtree_semibold = 2131296262;
	}
	public static final class integer {
		private integer() {}
		public static int react_native_dev_server_port = 2131427399;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131689472;
		public static int ic_launcher_aurora = 2131689473;
		public static int ic_launcher_aurora_foreground = 2131689474;
		public static int ic_launcher_aurora_round = 2131689475;
		public static int ic_launcher_blossom = 2131689476;
		public static int ic_launcher_blossom_foreground = 2131689477;
		public static int ic_launcher_blossom_round = 2131689478;
		public static int ic_launcher_ember = 2131689479;
		public static int ic_launcher_ember_foreground = 2131689480;
		public static int ic_launcher_ember_round = 2131689481;
		public static int ic_launcher_foreground = 2131689482;
		public static int ic_launcher_gilded = 2131689483;
		public static int ic_launcher_gilded_foreground = 2131689484;
		public static int ic_launcher_gilded_round = 2131689485;
		public static int ic_launcher_graphite = 2131689486;
		public static int ic_launcher_graphite_foreground = 2131689487;
		public static int ic_launcher_graphite_round = 2131689488;
		public static int ic_launcher_grove = 2131689489;
		public static int ic_launcher_grove_foreground = 2131689490;
		public static int ic_launcher_grove_round = 2131689491;
		public static int ic_launcher_prism = 2131689492;
		public static int ic_launcher_prism_foreground = 2131689493;
		public static int ic_launcher_prism_round = 2131689494;
		public static int ic_launcher_round = 2131689495;
		public static int ic_launcher_winter = 2131689496;
		public static int ic_launcher_winter_background = 2131689497;
		public static int ic_launcher_winter_foreground = 2131689498;
		public static int ic_launcher_winter_monochrome = 2131689499;
		public static int ic_launcher_winter_round = 2131689500;
	}
	public static final class raw {
		private raw() {}
		public static int keep = 2131820544;
	}
	public static final class string {
		private string() {}
		public static int app_name = 2131886111;
		public static int expo_navigation_bar_behavior = 2131886223;
		public static int expo_navigation_bar_position = 2131886224;
		public static int expo_navigation_bar_visibility = 2131886225;
		public static int expo_splash_screen_resize_mode = 2131886226;
		public static int expo_splash_screen_status_bar_translucent = 2131886227;
		public static int expo_system_ui_user_interface_style = 2131886228;
		public static int react_native_dev_server_ip = 2131886366;
	}
	public static final class style {
		private style() {}
		public static int AppTheme = 2131951629;
		public static int Theme_App_SplashScreen = 2131952250;
		public static int Theme_App_SplashScreen_Aurora = 2131952251;
		public static int Theme_App_SplashScreen_Blossom = 2131952252;
		public static int Theme_App_SplashScreen_Ember = 2131952253;
		public static int Theme_App_SplashScreen_Flow = 2131952254;
		public static int Theme_App_SplashScreen_Gilded = 2131952255;
		public static int Theme_App_SplashScreen_Graphite = 2131952256;
		public static int Theme_App_SplashScreen_Grove = 2131952257;
		public static int Theme_App_SplashScreen_Prism = 2131952258;
		public static int Theme_App_SplashScreen_Winter = 2131952259;
	}
	public static final class xml {
		private xml() {}
		public static int data_extraction_rules = 2132082689;
		public static int file_provider_paths = 2132082690;
		public static int locales_config = 2132082692;
	}
}
