package at.brirono.android.x509tools;

public final class R {
    public static final class array {
        public static final int accountAuthMethods=0x7f060001;
        public static final int accountSecurity=0x7f060000;
        public static final int revocationOrder=0x7f060002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_down=0x7f020000;
        public static final int arrow_down_bottomline=0x7f020001;
        public static final int arrow_down_topline=0x7f020002;
        public static final int arrow_down_topline_crossed=0x7f020003;
        public static final int expander_ic_maximized=0x7f020004;
        public static final int expander_ic_minimized=0x7f020005;
        public static final int footer=0x7f020006;
        public static final int ic_dialog_email=0x7f020007;
        public static final int ic_menu_add=0x7f020008;
        public static final int ic_menu_attachment=0x7f020009;
        public static final int ic_menu_close_clear_cancel=0x7f02000a;
        public static final int ic_menu_info_details=0x7f02000b;
        public static final int ic_menu_login=0x7f02000c;
        public static final int ic_menu_move=0x7f02000d;
        public static final int ic_menu_refresh=0x7f02000e;
        public static final int ic_menu_send=0x7f02000f;
        public static final int ic_menu_upload=0x7f020010;
        public static final int ic_x509tools_launcher=0x7f020011;
        public static final int icon_accounts=0x7f020012;
        public static final int icon_key_store=0x7f020013;
        public static final int icon_preferences=0x7f020014;
        public static final int icon_send_mail=0x7f020015;
    }
    public static final class id {
        public static final int accountSetupBtnDelete=0x7f08000e;
        public static final int accountSetupBtnUpdate=0x7f08000d;
        public static final int accountSetupChkDefault=0x7f080005;
        public static final int accountSetupEditEmail=0x7f080003;
        public static final int accountSetupEditHost=0x7f080006;
        public static final int accountSetupEditPassword=0x7f08000c;
        public static final int accountSetupEditPort=0x7f080007;
        public static final int accountSetupEditUser=0x7f08000b;
        public static final int accountSetupSenderName=0x7f080004;
        public static final int accountSetupSpinnerAuth=0x7f08000a;
        public static final int accountSetupSpinnerName=0x7f080002;
        public static final int accountSetupSpinnerSec=0x7f080009;
        public static final int bodySMIMEViewer=0x7f080060;
        public static final int btnImportStore=0x7f080063;
        public static final int btnOpenPersonalStore=0x7f080020;
        public static final int btnOpenRootStore=0x7f08001f;
        public static final int certViewBtnChain=0x7f080012;
        public static final int certViewBtnDetails=0x7f080011;
        public static final int certViewerBtnImport=0x7f080010;
        public static final int cert_view_menu_validate=0x7f08006d;
        public static final int footer=0x7f080014;
        public static final int horizontalScrollView1=0x7f08003f;
        public static final int iconListView_icon_left=0x7f080019;
        public static final int iconListView_icon_right=0x7f08001b;
        public static final int iconListView_text=0x7f08001a;
        public static final int imageView1=0x7f080069;
        public static final int linearLayout1=0x7f080001;
        public static final int linearLayout2=0x7f080035;
        public static final int listCertStore=0x7f080067;
        public static final int listCertView=0x7f080013;
        public static final int listOpenFile=0x7f080016;
        public static final int listViewAttribute=0x7f080017;
        public static final int listViewValue=0x7f080018;
        public static final int list_header_title=0x7f08001d;
        public static final int list_item_title=0x7f08001c;
        public static final int mainBtnEditAccount=0x7f080023;
        public static final int mainBtnSendEncMail=0x7f080022;
        public static final int mainLayoutAccounts=0x7f08006c;
        public static final int mainLayoutPrefs=0x7f08006a;
        public static final int mainLayoutSendMail=0x7f08006b;
        public static final int mainLayoutStore=0x7f080068;
        public static final int menuForward=0x7f080070;
        public static final int menuReply=0x7f08006e;
        public static final int menuReplyAll=0x7f08006f;
        public static final int menu_changePass=0x7f080072;
        public static final int menu_import=0x7f080071;
        public static final int menu_license=0x7f080076;
        public static final int menu_movePrivateStore=0x7f080073;
        public static final int menu_open_p7m=0x7f080077;
        public static final int menu_quit=0x7f080075;
        public static final int menu_syncKeyStore=0x7f080074;
        public static final int passwordActivityButton=0x7f08002a;
        public static final int passwordActivityGenerate=0x7f080027;
        public static final int passwordActivityNewPassword1=0x7f080028;
        public static final int passwordActivityNewPassword2=0x7f080029;
        public static final int passwordActivityPassword=0x7f080025;
        public static final int passwordActivityText=0x7f080024;
        public static final int passwordActivityTextNewPass=0x7f080026;
        public static final int pdfHandlerEditPDFPath=0x7f08002d;
        public static final int pdfHandlerEditPassword=0x7f080031;
        public static final int pdfHandlerRadioGroupCert=0x7f08002f;
        public static final int pdfHandlerTvCertSpinner=0x7f08002e;
        public static final int pdfHandlerTvInfo=0x7f08002b;
        public static final int pdfHandlerTvPDF=0x7f08002c;
        public static final int pdfHandlerTvPassword=0x7f080030;
        public static final int pdfHandlerbtnCancel=0x7f080033;
        public static final int pdfHandlerbtnProceed=0x7f080032;
        public static final int scrollView1=0x7f080000;
        public static final int scrollView2=0x7f080034;
        public static final int sendEcnMailbtnAddTo=0x7f08003c;
        public static final int sendEncMailAccountSpinner=0x7f080036;
        public static final int sendEncMailattachmentLinearLayout=0x7f080040;
        public static final int sendEncMailbtnAddAttachment=0x7f080042;
        public static final int sendEncMailbtnSend=0x7f080041;
        public static final int sendEncMailchkCopyToMe=0x7f080039;
        public static final int sendEncMailchkEnc=0x7f080038;
        public static final int sendEncMailchkSign=0x7f080037;
        public static final int sendEncMaileditSubject=0x7f08003d;
        public static final int sendEncMailmailText=0x7f08003e;
        public static final int sendEncMailmultiACTV=0x7f08003b;
        public static final int smime4externBtnViewMsg=0x7f080049;
        public static final int smime4externEditPassword=0x7f08004b;
        public static final int smime4externRadioGroupCert=0x7f080045;
        public static final int smime4externTvCertSpinner=0x7f080044;
        public static final int smime4externTvInfo=0x7f080043;
        public static final int smime4externTvPassword=0x7f08004a;
        public static final int smime4externTvSignEnc=0x7f080046;
        public static final int smime4externbtnCancel=0x7f08004d;
        public static final int smime4externbtnProceed=0x7f08004c;
        public static final int smime4externchkEnc=0x7f080048;
        public static final int smime4externchkSign=0x7f080047;
        public static final int smimeViewerAttachmentScrollView=0x7f08005e;
        public static final int smimeViewerBtnExpandHeader=0x7f08005c;
        public static final int smimeViewerHeaderLayout=0x7f08004f;
        public static final int smimeViewerTVcc=0x7f080056;
        public static final int smimeViewerTVccText=0x7f080057;
        public static final int smimeViewerTVdate=0x7f080058;
        public static final int smimeViewerTVdateText=0x7f080059;
        public static final int smimeViewerTVfrom=0x7f080050;
        public static final int smimeViewerTVfromText=0x7f080051;
        public static final int smimeViewerTVsigned=0x7f08005a;
        public static final int smimeViewerTVsignedText=0x7f08005b;
        public static final int smimeViewerTVsubject=0x7f080052;
        public static final int smimeViewerTVsubjectText=0x7f080053;
        public static final int smimeViewerTVto=0x7f080054;
        public static final int smimeViewerTVtoText=0x7f080055;
        public static final int smimeViewerattachmentLinearLayout=0x7f08005f;
        public static final int smimeViewerattachmentText=0x7f08005d;
        public static final int spnFilterStoreView=0x7f080062;
        public static final int storeViewBtnCas=0x7f080066;
        public static final int storeViewBtnKeys=0x7f080064;
        public static final int storeViewBtnOther=0x7f080065;
        public static final int textCertDisplayed=0x7f08000f;
        public static final int textCertStoreDisplayed=0x7f080061;
        public static final int textOpenFile=0x7f080015;
        public static final int textSMIMEViewer=0x7f08004e;
        public static final int textView1=0x7f08003a;
        public static final int textView2=0x7f08001e;
        public static final int textView3=0x7f080021;
        public static final int textView4=0x7f080008;
    }
    public static final class layout {
        public static final int account_setup=0x7f030000;
        public static final int certview=0x7f030001;
        public static final int fileopenview=0x7f030002;
        public static final int footer=0x7f030003;
        public static final int listview_2_columns=0x7f030004;
        public static final int listview_icon=0x7f030005;
        public static final int listview_item=0x7f030006;
        public static final int listview_section=0x7f030007;
        public static final int main=0x7f030008;
        public static final int password_activity=0x7f030009;
        public static final int pdf_handler=0x7f03000a;
        public static final int smime_composer=0x7f03000b;
        public static final int smime_for_external_apps=0x7f03000c;
        public static final int smime_viewer=0x7f03000d;
        public static final int storeview=0x7f03000e;
        public static final int x509tools=0x7f03000f;
    }
    public static final class menu {
        public static final int cert_viewer_menu=0x7f070000;
        public static final int smime_viewer_menu=0x7f070001;
        public static final int store_viewer_menu=0x7f070002;
        public static final int x509tools_menu=0x7f070003;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
