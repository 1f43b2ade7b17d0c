package com.fennevex.aripackage;

public final class R {
	public static final class drawable {
		public static final int app_icon = 0x7f010000;
		public static final int unity_static_splash = 0x7f010001;
	}
	public static final class id {
		public static final int webview = 0x7f020000;
	}
    public static final class layout {
		public static final int activity_web_view = 0x7f030000;
	}
	public static final class mipmap {
		public static final int app_icon = 0x7f040000;
		public static final int app_icon_round = 0x7f040001;
		public static final int ic_launcher_background = 0x7f040002;
	}
    public static final class string
    {
        public static final int app_name = 2131034112;
        public static final int game_view_content_description = 2131034113;
    }

    public static final class style
    {

        public static final int BaseUnityTheme = 2131099648;

        public static final int UnityThemeSelector = 2131099649;

        public static final int UnityThemeSelector_Translucent = 2131099650;
    }

}
