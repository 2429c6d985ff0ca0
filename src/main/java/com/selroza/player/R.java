package com.selroza.player;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f060019;
        public static int black = 0x7f060022;
        public static int divider = 0x7f06005b;
        public static int gray = 0x7f060067;
        public static int ink = 0x7f06006a;
        public static int ink_muted = 0x7f06006b;
        public static int lemon = 0x7f06006c;
        public static int light_gray = 0x7f06006d;
        public static int overlay_bottom = 0x7f0602ff;
        public static int overlay_dark = 0x7f060300;
        public static int soft = 0x7f06030f;
        public static int white = 0x7f060318;

        private color() {}
    }

    public static final class dimen {
        public static int card_radius = 0x7f070052;
        public static int control_main = 0x7f07005e;
        public static int control_normal = 0x7f07005f;
        public static int cover_size = 0x7f070060;
        public static int focus_radius = 0x7f0700ba;
        public static int icon_btn = 0x7f0700c2;
        public static int mini_height = 0x7f07026f;
        public static int page_padding = 0x7f070345;
        public static int row_cover = 0x7f070346;
        public static int row_min_height = 0x7f070347;
        public static int tab_height = 0x7f070348;
        public static int text_big = 0x7f070349;
        public static int text_body = 0x7f07034a;
        public static int text_heading = 0x7f07034b;
        public static int text_huge = 0x7f07034c;
        public static int text_sub = 0x7f07034d;
        public static int text_title = 0x7f07034e;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_auth_glow = 0x7f080079;
        public static int bg_focus = 0x7f08007a;
        public static int bg_input_soft = 0x7f08007b;
        public static int bg_input_tv = 0x7f08007c;
        public static int bg_logo_lemon = 0x7f08007d;
        public static int bg_play_circle = 0x7f08007e;
        public static int bg_row_focus = 0x7f08007f;
        public static int bg_search = 0x7f080080;
        public static int ic_back = 0x7f0800e0;
        public static int ic_heart = 0x7f0800e9;
        public static int ic_launcher_foreground = 0x7f0800eb;
        public static int ic_logout = 0x7f0800ec;
        public static int ic_music_placeholder = 0x7f0800f4;
        public static int ic_next = 0x7f0800f5;
        public static int ic_notification = 0x7f0800f6;
        public static int ic_pause = 0x7f0800f7;
        public static int ic_play = 0x7f0800f8;
        public static int ic_prev = 0x7f0800f9;
        public static int ic_search = 0x7f0800fa;
        public static int ic_settings = 0x7f0800fc;
        public static int ic_star = 0x7f0800fd;
        public static int ic_star_filled = 0x7f0800fe;
        public static int tv_banner = 0x7f080197;

        private drawable() {}
    }

    public static final class id {
        public static int action = 0x7f0a0030;
        public static int age = 0x7f0a0046;
        public static int artist = 0x7f0a004e;
        public static int backBtn = 0x7f0a0055;
        public static int badge = 0x7f0a0056;
        public static int channelsView = 0x7f0a0068;
        public static int checkBtn = 0x7f0a0069;
        public static int contentHost = 0x7f0a0078;
        public static int count = 0x7f0a007d;
        public static int cover = 0x7f0a007f;
        public static int desc = 0x7f0a008a;
        public static int dragArea = 0x7f0a0097;
        public static int duration = 0x7f0a009f;
        public static int exportDiagBtn = 0x7f0a00e3;
        public static int favoritesEmpty = 0x7f0a00e5;
        public static int favoritesList = 0x7f0a00e6;
        public static int favoritesView = 0x7f0a00e7;
        public static int form = 0x7f0a00f8;
        public static int header = 0x7f0a0102;
        public static int headerRow = 0x7f0a0103;
        public static int homeActionStatus = 0x7f0a0108;
        public static int homeDiag = 0x7f0a010a;
        public static int homeDiagSummary = 0x7f0a010b;
        public static int homeHint = 0x7f0a010c;
        public static int homeStatus = 0x7f0a010d;
        public static int hotDesc = 0x7f0a010f;
        public static int hotNow = 0x7f0a0110;
        public static int hotPanel = 0x7f0a0111;
        public static int hotPlayBtn = 0x7f0a0112;
        public static int kidsCards = 0x7f0a0122;
        public static int kidsEmpty = 0x7f0a0123;
        public static int kidsPanel = 0x7f0a0124;
        public static int loginBtn = 0x7f0a012f;
        public static int logoutBtn = 0x7f0a0130;
        public static int miniArtist = 0x7f0a014f;
        public static int miniCover = 0x7f0a0150;
        public static int miniNext = 0x7f0a0151;
        public static int miniPlay = 0x7f0a0152;
        public static int miniPlayer = 0x7f0a0153;
        public static int miniTitle = 0x7f0a0154;
        public static int mvBack = 0x7f0a0174;
        public static int mvControls = 0x7f0a0175;
        public static int mvEmpty = 0x7f0a0176;
        public static int mvError = 0x7f0a0177;
        public static int mvLead = 0x7f0a0178;
        public static int mvList = 0x7f0a0179;
        public static int mvLoading = 0x7f0a017a;
        public static int mvNext = 0x7f0a017b;
        public static int mvPanel = 0x7f0a017c;
        public static int mvPlay = 0x7f0a017d;
        public static int mvPrev = 0x7f0a017e;
        public static int mvSearchBtn = 0x7f0a017f;
        public static int mvStar = 0x7f0a0180;
        public static int mvTitle = 0x7f0a0181;
        public static int mvTopBar = 0x7f0a0182;
        public static int mvq = 0x7f0a0183;
        public static int nextBtn = 0x7f0a018c;
        public static int passwordInput = 0x7f0a01ac;
        public static int pillHot = 0x7f0a01b2;
        public static int pillKids = 0x7f0a01b3;
        public static int pillMv = 0x7f0a01b4;
        public static int playBtn = 0x7f0a01b6;
        public static int playerView = 0x7f0a01b7;
        public static int playlistEmpty = 0x7f0a01b8;
        public static int playlistLabel = 0x7f0a01b9;
        public static int playlistList = 0x7f0a01ba;
        public static int playlistView = 0x7f0a01bb;
        public static int position = 0x7f0a01bd;
        public static int prevBtn = 0x7f0a01c0;
        public static int progress = 0x7f0a01c1;
        public static int randomBtn = 0x7f0a01c5;
        public static int refreshDiagBtn = 0x7f0a01c8;
        public static int reindexBtn = 0x7f0a01c9;
        public static int restoreHomeBtn = 0x7f0a01cb;
        public static int resultsEmpty = 0x7f0a01cc;
        public static int resultsList = 0x7f0a01cd;
        public static int resultsView = 0x7f0a01ce;
        public static int resumeBtn = 0x7f0a01cf;
        public static int resumeCard = 0x7f0a01d0;
        public static int resumeClose = 0x7f0a01d1;
        public static int resumeKicker = 0x7f0a01d2;
        public static int resumeMeta = 0x7f0a01d3;
        public static int resumeTitle = 0x7f0a01d4;
        public static int searchBtn = 0x7f0a01e6;
        public static int searchInput = 0x7f0a01e7;
        public static int seek = 0x7f0a01f2;
        public static int serverInput = 0x7f0a01f6;
        public static int serverLabel = 0x7f0a01f7;
        public static int setHomeBtn = 0x7f0a01f8;
        public static int settingsBtn = 0x7f0a01f9;
        public static int sourceLabel = 0x7f0a0205;
        public static int star = 0x7f0a0212;
        public static int starBtn = 0x7f0a0213;
        public static int state = 0x7f0a0218;
        public static int subtitle = 0x7f0a0220;
        public static int switchBoot = 0x7f0a0222;
        public static int tabFavorite = 0x7f0a0223;
        public static int tabPlay = 0x7f0a0225;
        public static int tabSearch = 0x7f0a0226;
        public static int title = 0x7f0a0246;
        public static int updateUrlInput = 0x7f0a025c;
        public static int userLabel = 0x7f0a025e;
        public static int usernameInput = 0x7f0a025f;
        public static int versionValue = 0x7f0a0260;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_mv = 0x7f0d001e;
        public static int activity_player = 0x7f0d001f;
        public static int activity_settings = 0x7f0d0020;
        public static int item_kids = 0x7f0d003d;
        public static int item_mv = 0x7f0d003e;
        public static int item_section = 0x7f0d003f;
        public static int item_track = 0x7f0d0040;
        public static int view_content_pages = 0x7f0d0090;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_login = 0x7f11001b;
        public static int action_search = 0x7f11001c;
        public static int app_name = 0x7f11001e;
        public static int default_notification_channel_name = 0x7f110031;
        public static int empty_favorite = 0x7f110032;
        public static int empty_result = 0x7f110033;
        public static int empty_search = 0x7f110034;
        public static int entry_random = 0x7f110035;
        public static int hint_password = 0x7f110081;
        public static int hint_search = 0x7f110082;
        public static int hint_server = 0x7f110083;
        public static int hint_username = 0x7f110084;
        public static int label_account = 0x7f110087;
        public static int label_password = 0x7f110088;
        public static int label_server = 0x7f110089;
        public static int login_subtitle = 0x7f11008a;
        public static int login_title = 0x7f11008b;
        public static int login_welcome = 0x7f11008c;
        public static int login_welcome_sub = 0x7f11008d;
        public static int mini_empty_sub = 0x7f1100ba;
        public static int mini_empty_title = 0x7f1100bb;
        public static int notification_channel = 0x7f1100fa;
        public static int now_playing = 0x7f1100fb;
        public static int tab_favorite = 0x7f110108;
        public static int tab_search = 0x7f110109;

        private string() {}
    }

    public static final class style {
        public static int Theme_SelroZa = 0x7f12024c;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f140000;
        public static int network_security_config = 0x7f140001;

        private xml() {}
    }
}
