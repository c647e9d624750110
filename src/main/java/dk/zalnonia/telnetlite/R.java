package dk.zalnonia.telnetlite;

/**
 * <p>Automatically generated file. DO NOT MODIFY</p>
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int codepage = 0x7f030000;

        /**
*         Keyboard key Buttons
*
         */
        public static final int keyfunctions = 0x7f030001;

        public static final int speedfunctions = 0x7f030002;
    }

    public static final class dimen {
        private dimen() {}

        public static final int expanded_height = 0x7f07005d;

        public static final int normal_height = 0x7f070067;
    }

    public static final class drawable {
        private drawable() {}

        public static final int av_replay = 0x7f08004f;

        public static final int btnpressed = 0x7f08005a;

        public static final int btnpressedbund = 0x7f08005b;

        public static final int content_save = 0x7f08006f;

        public static final int dragdims = 0x7f080070;

        public static final int google_play_icon = 0x7f080073;

        public static final int grablines = 0x7f080076;

        public static final int gradient_box = 0x7f080077;

        public static final int gradient_box2 = 0x7f080078;

        public static final int gradient_box3 = 0x7f080079;

        public static final int ic_action_search = 0x7f08007a;

        public static final int ic_help = 0x7f080084;

        public static final int ic_launcher_background = 0x7f080085;

        public static final int ic_new = 0x7f080086;

        public static final int mybut = 0x7f080088;

        public static final int mybutbund = 0x7f080089;

        public static final int opned = 0x7f080097;

        public static final int picon = 0x7f080098;

        public static final int pilleft = 0x7f080099;

        public static final int pilned = 0x7f08009a;

        public static final int pilop = 0x7f08009b;

        public static final int pilright = 0x7f08009c;
    }

    public static final class id {
        private id() {}

        public static final int ListView1 = 0x7f090003;

        public static final int TextView01 = 0x7f090007;

        public static final int add_item = 0x7f09003e;

        public static final int arrows_item = 0x7f090044;

        public static final int auto_chkbox = 0x7f090047;

        public static final int bit8_ckbox = 0x7f09004c;

        public static final int bping = 0x7f09004f;

        public static final int btnCancel = 0x7f090050;

        public static final int btnDelete = 0x7f090051;

        public static final int btnDone = 0x7f090052;

        public static final int btnHelp = 0x7f090053;

        public static final int btnOk = 0x7f090054;

        public static final int btom = 0x7f090057;

        public static final int button0 = 0x7f090058;

        public static final int button1 = 0x7f090059;

        public static final int button2 = 0x7f09005a;

        public static final int button3 = 0x7f09005b;

        public static final int button4 = 0x7f09005c;

        public static final int button5 = 0x7f09005d;

        public static final int button6 = 0x7f09005e;

        public static final int button7 = 0x7f09005f;

        public static final int button8 = 0x7f090060;

        public static final int button9 = 0x7f090061;

        public static final int button978 = 0x7f090062;

        public static final int buttondel = 0x7f090064;

        public static final int buttondone = 0x7f090065;

        public static final int cancel_item = 0x7f090068;

        public static final int checkBox = 0x7f09006d;

        public static final int company = 0x7f090074;

        public static final int connect_detail = 0x7f090075;

        public static final int connect_detail_container = 0x7f090076;

        public static final int connect_list = 0x7f090077;

        public static final int copy_item = 0x7f09007a;

        public static final int copyall_item = 0x7f09007b;

        public static final int crlf_ckbox = 0x7f09007c;

        public static final int deleteall_item = 0x7f090082;

        public static final int dims = 0x7f090084;

        public static final int disconnect = 0x7f090086;

        public static final int dumtext = 0x7f090087;

        public static final int echo_ckbox = 0x7f090088;

        public static final int editText1 = 0x7f090089;

        public static final int enq_string = 0x7f09008e;

        public static final int export_item = 0x7f090091;

        public static final int export_item_small = 0x7f090092;

        public static final int f13_f20_item = 0x7f090093;

        public static final int f1_f12_item = 0x7f090094;

        public static final int f3_item = 0x7f090095;

        public static final int farvedims = 0x7f090096;

        public static final int farvedims2 = 0x7f090097;

        public static final int guide = 0x7f0900a0;

        public static final int help_item = 0x7f0900a1;

        public static final int icon = 0x7f0900a5;

        public static final int import_item = 0x7f0900aa;

        public static final int ip_string = 0x7f0900ac;

        public static final int keep_alive_ckbox = 0x7f0900b0;

        public static final int key = 0x7f0900b1;

        public static final int keyboard_item = 0x7f0900b2;

        public static final int label3 = 0x7f0900b3;

        public static final int label3aa = 0x7f0900b4;

        public static final int label4 = 0x7f0900b5;

        public static final int label41 = 0x7f0900b6;

        public static final int label4aaa = 0x7f0900b7;

        public static final int label4aaaaa = 0x7f0900b8;

        public static final int licinfo1 = 0x7f0900ba;

        public static final int licinfo2 = 0x7f0900bb;

        public static final int licinfo3 = 0x7f0900bc;

        public static final int linlayoutBase = 0x7f0900c0;

        public static final int linlayoutButtons = 0x7f0900c1;

        public static final int mail = 0x7f0900c4;

        public static final int myname = 0x7f0900cc;

        public static final int myweb = 0x7f0900cd;

        public static final int name_string = 0x7f0900ce;

        public static final int password_string = 0x7f0900d9;

        public static final int paste_item = 0x7f0900da;

        public static final int phoneip = 0x7f0900db;

        public static final int pingip = 0x7f0900dc;

        public static final int pingres = 0x7f0900dd;

        public static final int port_string = 0x7f0900de;

        public static final int preview = 0x7f0900df;

        public static final int reset_item = 0x7f0900e4;

        public static final int root = 0x7f0900e8;

        public static final int root2 = 0x7f0900e9;

        public static final int rootbund = 0x7f0900ea;

        public static final int roottop = 0x7f0900eb;

        public static final int roottop2 = 0x7f0900ec;

        public static final int roottopnotused = 0x7f0900ed;

        public static final int s_password_string = 0x7f0900ee;

        public static final int s_user_string = 0x7f0900ef;

        public static final int scan = 0x7f0900f0;

        public static final int scrollview = 0x7f0900f5;

        public static final int select_item = 0x7f090101;

        public static final int sort_item = 0x7f090113;

        public static final int ssh_chkbox = 0x7f09011a;

        public static final int tableLayout1 = 0x7f090121;

        public static final int tableRow1 = 0x7f090122;

        public static final int tableRow2 = 0x7f090123;

        public static final int tableRow3 = 0x7f090124;

        public static final int tableRow4 = 0x7f090125;

        public static final int tableRow5 = 0x7f090126;

        public static final int tableRow6 = 0x7f090127;

        public static final int tableRow7 = 0x7f090128;

        public static final int termtype_string = 0x7f090136;

        public static final int topLayout = 0x7f090140;

        public static final int txtDescription = 0x7f090142;

        public static final int txtName = 0x7f090143;

        public static final int txtPresidentName = 0x7f090144;

        public static final int user_string = 0x7f090149;

        public static final int vname = 0x7f09014f;

        public static final int voice = 0x7f090150;

        public static final int widget30 = 0x7f090152;

        public static final int widget301 = 0x7f090153;

        public static final int widget302 = 0x7f090154;

        public static final int widget30new171012 = 0x7f090155;

        public static final int widget30new181011 = 0x7f090156;

        public static final int wifigateway = 0x7f090157;

        public static final int wifiip = 0x7f090158;

        public static final int wifimask = 0x7f090159;

        public static final int www = 0x7f09015c;

        public static final int wwwbuy = 0x7f09015d;

        public static final int wwwpriv = 0x7f09015e;

        public static final int zoom_item = 0x7f09015f;
    }

    public static final class layout {
        private layout() {}

        public static final int about_fragment = 0x7f0c001c;

        public static final int activity_connect_detail = 0x7f0c001d;

        public static final int activity_connect_twopane = 0x7f0c001e;

        public static final int activity_numeric = 0x7f0c001f;

        public static final int barcode_capture = 0x7f0c0023;

        public static final int fragment_connect_detail = 0x7f0c0026;

        public static final int helpdialog = 0x7f0c0028;

        public static final int iplist_fragment = 0x7f0c002b;

        public static final int iplist_input_dialog = 0x7f0c002c;

        public static final int license_dialog = 0x7f0c002d;

        public static final int lvrowlayout2 = 0x7f0c002e;

        public static final int lvrowlayout2_connect = 0x7f0c002f;

        public static final int main = 0x7f0c0030;

        public static final int mycolor = 0x7f0c0031;

        public static final int mysession = 0x7f0c0032;

        public static final int netstatus_fragment = 0x7f0c0033;

        public static final int quick_fragment = 0x7f0c0043;

        public static final int row_item = 0x7f0c0044;
    }

    public static final class menu {
        private menu() {}

        public static final int iplist_menu = 0x7f0d0000;

        public static final int keybanner_menu = 0x7f0d0001;

        public static final int main_menu = 0x7f0d0002;

        public static final int sess_menu = 0x7f0d0003;

        public static final int set_menu = 0x7f0d0004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;

        public static final int ic_launcher_foreground = 0x7f0e0001;

        public static final int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f10001c;

        public static final int app_versionName = 0x7f10001d;

        public static final int description_8bit = 0x7f10003a;

        public static final int description_IP = 0x7f10003b;

        public static final int description_SSH = 0x7f10003c;

        public static final int description_answerback = 0x7f10003d;

        public static final int description_application = 0x7f10003e;

        public static final int description_autologin = 0x7f10003f;

        public static final int description_barcodeenter = 0x7f100040;

        public static final int description_barcodenext = 0x7f100041;

        public static final int description_bell = 0x7f100042;

        public static final int description_color = 0x7f100043;

        public static final int description_confirm = 0x7f100044;

        public static final int description_connectauto = 0x7f100045;

        public static final int description_crlf = 0x7f100046;

        public static final int description_displayon = 0x7f100047;

        public static final int description_echo = 0x7f100048;

        public static final int description_fixedfont = 0x7f100049;

        public static final int description_fixedfontsize = 0x7f10004a;

        public static final int description_fullheight = 0x7f10004b;

        public static final int description_keepalive = 0x7f10004c;

        public static final int description_keyF1 = 0x7f10004d;

        public static final int description_keyF10 = 0x7f10004e;

        public static final int description_keyF11 = 0x7f10004f;

        public static final int description_keyF12 = 0x7f100050;

        public static final int description_keyF13 = 0x7f100051;

        public static final int description_keyF14 = 0x7f100052;

        public static final int description_keyF15 = 0x7f100053;

        public static final int description_keyF16 = 0x7f100054;

        public static final int description_keyF17 = 0x7f100055;

        public static final int description_keyF18 = 0x7f100056;

        public static final int description_keyF19 = 0x7f100057;

        public static final int description_keyF2 = 0x7f100058;

        public static final int description_keyF20 = 0x7f100059;

        public static final int description_keyF3 = 0x7f10005a;

        public static final int description_keyF4 = 0x7f10005b;

        public static final int description_keyF5 = 0x7f10005c;

        public static final int description_keyF6 = 0x7f10005d;

        public static final int description_keyF7 = 0x7f10005e;

        public static final int description_keyF8 = 0x7f10005f;

        public static final int description_keyF9 = 0x7f100060;

        public static final int description_keyPF1 = 0x7f100061;

        public static final int description_keyPF2 = 0x7f100062;

        public static final int description_keyPF3 = 0x7f100063;

        public static final int description_keyPF4 = 0x7f100064;

        public static final int description_keyarrowdown = 0x7f100065;

        public static final int description_keyarrowleft = 0x7f100066;

        public static final int description_keyarrowright = 0x7f100067;

        public static final int description_keyarrowup = 0x7f100068;

        public static final int description_keydel = 0x7f100069;

        public static final int description_keydelete = 0x7f10006a;

        public static final int description_keyend = 0x7f10006b;

        public static final int description_keyesc = 0x7f10006c;

        public static final int description_keyhome = 0x7f10006d;

        public static final int description_keyinsert = 0x7f10006e;

        public static final int description_keypgdn = 0x7f10006f;

        public static final int description_keypgup = 0x7f100070;

        public static final int description_keytab = 0x7f100071;

        public static final int description_lickey = 0x7f100072;

        public static final int description_licname = 0x7f100073;

        public static final int description_lock = 0x7f100074;

        public static final int description_lockscreen = 0x7f100075;

        public static final int description_password = 0x7f100076;

        public static final int description_port = 0x7f100077;

        public static final int description_searchpassword = 0x7f100078;

        public static final int description_searchuser = 0x7f100079;

        public static final int description_sessionname = 0x7f10007a;

        public static final int description_showip = 0x7f10007b;

        public static final int description_socketmobile = 0x7f10007c;

        public static final int description_termtype = 0x7f10007d;

        public static final int description_username = 0x7f10007e;

        public static final int title_8bit = 0x7f10009a;

        public static final int title_IP = 0x7f10009b;

        public static final int title_SSH = 0x7f10009c;

        public static final int title_answerback = 0x7f10009d;

        public static final int title_application = 0x7f10009e;

        public static final int title_autologin = 0x7f10009f;

        public static final int title_barcodeenter = 0x7f1000a0;

        public static final int title_barcodenext = 0x7f1000a1;

        public static final int title_bell = 0x7f1000a2;

        public static final int title_colorbg = 0x7f1000a3;

        public static final int title_colorbold = 0x7f1000a4;

        public static final int title_colorborder = 0x7f1000a5;

        public static final int title_colorbutton = 0x7f1000a6;

        public static final int title_colorcursor = 0x7f1000a7;

        public static final int title_colorselect = 0x7f1000a8;

        public static final int title_colortext = 0x7f1000a9;

        public static final int title_confirm = 0x7f1000aa;

        public static final int title_connectauto = 0x7f1000ab;

        public static final int title_crlf = 0x7f1000ac;

        public static final int title_displayon = 0x7f1000ad;

        public static final int title_echo = 0x7f1000ae;

        public static final int title_fixedfont = 0x7f1000af;

        public static final int title_fixedfontsize = 0x7f1000b0;

        public static final int title_fullheight = 0x7f1000b1;

        public static final int title_keepalive = 0x7f1000b2;

        public static final int title_keyF1 = 0x7f1000b3;

        public static final int title_keyF10 = 0x7f1000b4;

        public static final int title_keyF11 = 0x7f1000b5;

        public static final int title_keyF12 = 0x7f1000b6;

        public static final int title_keyF13 = 0x7f1000b7;

        public static final int title_keyF14 = 0x7f1000b8;

        public static final int title_keyF15 = 0x7f1000b9;

        public static final int title_keyF16 = 0x7f1000ba;

        public static final int title_keyF17 = 0x7f1000bb;

        public static final int title_keyF18 = 0x7f1000bc;

        public static final int title_keyF19 = 0x7f1000bd;

        public static final int title_keyF2 = 0x7f1000be;

        public static final int title_keyF20 = 0x7f1000bf;

        public static final int title_keyF3 = 0x7f1000c0;

        public static final int title_keyF4 = 0x7f1000c1;

        public static final int title_keyF5 = 0x7f1000c2;

        public static final int title_keyF6 = 0x7f1000c3;

        public static final int title_keyF7 = 0x7f1000c4;

        public static final int title_keyF8 = 0x7f1000c5;

        public static final int title_keyF9 = 0x7f1000c6;

        public static final int title_keyPF1 = 0x7f1000c7;

        public static final int title_keyPF2 = 0x7f1000c8;

        public static final int title_keyPF3 = 0x7f1000c9;

        public static final int title_keyPF4 = 0x7f1000ca;

        public static final int title_keyarrowdown = 0x7f1000cb;

        public static final int title_keyarrowleft = 0x7f1000cc;

        public static final int title_keyarrowright = 0x7f1000cd;

        public static final int title_keyarrowup = 0x7f1000ce;

        public static final int title_keydel = 0x7f1000cf;

        public static final int title_keydelete = 0x7f1000d0;

        public static final int title_keyend = 0x7f1000d1;

        public static final int title_keyesc = 0x7f1000d2;

        public static final int title_keyhome = 0x7f1000d3;

        public static final int title_keyinsert = 0x7f1000d4;

        public static final int title_keypgdn = 0x7f1000d5;

        public static final int title_keypgup = 0x7f1000d6;

        public static final int title_keytab = 0x7f1000d7;

        public static final int title_lickey = 0x7f1000d8;

        public static final int title_licname = 0x7f1000d9;

        public static final int title_lock = 0x7f1000da;

        public static final int title_lockscreen = 0x7f1000db;

        public static final int title_password = 0x7f1000dc;

        public static final int title_port = 0x7f1000dd;

        public static final int title_searchpassword = 0x7f1000de;

        public static final int title_searchuser = 0x7f1000df;

        public static final int title_sessionname = 0x7f1000e0;

        public static final int title_showip = 0x7f1000e1;

        public static final int title_socketmobile = 0x7f1000e2;

        public static final int title_termtype = 0x7f1000e3;

        public static final int title_username = 0x7f1000e4;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f110005;

        public static final int AppTheme = 0x7f110006;
    }

    public static final class xml {
        private xml() {}

        public static final int app_restrictions = 0x7f130000;

        public static final int network_security_config = 0x7f130001;

        public static final int settings = 0x7f130002;
    }
}
