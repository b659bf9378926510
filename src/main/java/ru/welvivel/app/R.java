package ru.welvivel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131099673;
        public static int gray = 2131099743;
        public static int green = 2131099744;
        public static int primary = 2131100403;
        public static int primary_dark = 2131100404;
        public static int red = 2131100413;
        public static int white = 2131100428;

        private color() {}
    }

    public static final class drawable {
        public static int ic_clear = 2131230863;
        public static int ic_stat_sync = 2131230875;

        private drawable() {}
    }

    public static final class id {
        public static int barcodeInput = 2131296337;
        public static int barcodeList = 2131296338;
        public static int book = 2131296344;
        public static int btnAddBarcode = 2131296347;
        public static int btnBack = 2131296348;
        public static int btnBind = 2131296349;
        public static int btnBiometric = 2131296350;
        public static int btnCancel = 2131296351;
        public static int btnCatalog = 2131296352;
        public static int btnChangePassword = 2131296353;
        public static int btnCheck = 2131296354;
        public static int btnCreate = 2131296355;
        public static int btnCustomerOrder = 2131296356;
        public static int btnDocList = 2131296357;
        public static int btnDocRequests = 2131296358;
        public static int btnDocs = 2131296359;
        public static int btnDocuments = 2131296360;
        public static int btnEnter = 2131296361;
        public static int btnFind = 2131296362;
        public static int btnFrom1c = 2131296363;
        public static int btnFullSync = 2131296364;
        public static int btnInput = 2131296365;
        public static int btnInventory = 2131296366;
        public static int btnKeyboard = 2131296367;
        public static int btnKeypad = 2131296368;
        public static int btnKkmReceipt = 2131296369;
        public static int btnKkmReturn = 2131296370;
        public static int btnLogin = 2131296371;
        public static int btnLogout = 2131296372;
        public static int btnNewDoc = 2131296373;
        public static int btnPassword = 2131296374;
        public static int btnPin = 2131296375;
        public static int btnReceipt = 2131296376;
        public static int btnRefresh = 2131296377;
        public static int btnRemove = 2131296378;
        public static int btnRequest = 2131296379;
        public static int btnSale = 2131296380;
        public static int btnSave = 2131296381;
        public static int btnScan = 2131296382;
        public static int btnScanBind = 2131296383;
        public static int btnScanCatalog = 2131296384;
        public static int btnScanDocument = 2131296385;
        public static int btnScanInput = 2131296386;
        public static int btnScanOnec = 2131296387;
        public static int btnScanPrice = 2131296388;
        public static int btnScanProduct = 2131296389;
        public static int btnSend = 2131296390;
        public static int btnStock = 2131296391;
        public static int btnSurplus = 2131296392;
        public static int btnSync = 2131296393;
        public static int btnTheme = 2131296394;
        public static int btnTransfer = 2131296395;
        public static int btnWriteoff = 2131296396;
        public static int chkBiometric = 2131296408;
        public static int chkContinuous = 2131296409;
        public static int chkCustomerOrder = 2131296410;
        public static int chkInventory = 2131296411;
        public static int chkKkmReceipt = 2131296412;
        public static int chkKkmReturn = 2131296413;
        public static int chkReceipt = 2131296414;
        public static int chkSale = 2131296415;
        public static int chkSoundError = 2131296416;
        public static int chkSoundFound = 2131296417;
        public static int chkStock = 2131296418;
        public static int chkSurplus = 2131296419;
        public static int chkTransfer = 2131296420;
        public static int chkVibration = 2131296421;
        public static int chkWriteoff = 2131296422;
        public static int code = 2131296429;
        public static int comment = 2131296431;
        public static int dateFrom = 2131296445;
        public static int dateTo = 2131296446;
        public static int details = 2131296458;
        public static int deviation = 2131296459;
        public static int fact = 2131296490;
        public static int groupFilter = 2131296516;
        public static int header = 2131296519;
        public static int hint = 2131296523;
        public static int inventoryHeader = 2131296535;
        public static int key0 = 2131296543;
        public static int key1 = 2131296544;
        public static int key2 = 2131296545;
        public static int key3 = 2131296546;
        public static int key4 = 2131296547;
        public static int key5 = 2131296548;
        public static int key6 = 2131296549;
        public static int key7 = 2131296550;
        public static int key8 = 2131296551;
        public static int key9 = 2131296552;
        public static int keyBack = 2131296553;
        public static int keyClear = 2131296554;
        public static int keyComma = 2131296555;
        public static int keyOk = 2131296556;
        public static int lines = 2131296565;
        public static int list = 2131296566;
        public static int login = 2131296569;
        public static int menu_partners = 2131296595;
        public static int menu_price_check = 2131296596;
        public static int menu_settings = 2131296597;
        public static int menu_stock = 2131296598;
        public static int menu_update = 2131296599;
        public static int mode = 2131296603;
        public static int modeCamera = 2131296604;
        public static int modeManual = 2131296605;
        public static int modeScanner = 2131296606;
        public static int name = 2131296638;
        public static int partner = 2131296677;
        public static int partnerLabel = 2131296678;
        public static int password = 2131296679;
        public static int pin = 2131296685;
        public static int price = 2131296690;
        public static int priceType = 2131296691;
        public static int productName = 2131296692;
        public static int qty = 2131296695;
        public static int query = 2131296696;
        public static int resetFilters = 2131296701;
        public static int result = 2131296702;
        public static int scan = 2131296714;
        public static int search = 2131296721;
        public static int server = 2131296735;
        public static int sort = 2131296747;
        public static int status = 2131296765;
        public static int statusFilter = 2131296766;
        public static int stock = 2131296767;
        public static int stockTable = 2131296768;
        public static int stockTotal = 2131296769;
        public static int summary = 2131296774;
        public static int swipe = 2131296775;
        public static int syncStatus = 2131296776;
        public static int title = 2131296808;
        public static int type = 2131296826;
        public static int value = 2131296832;
        public static int version = 2131296833;
        public static int versionInfo = 2131296834;
        public static int warehouse = 2131296842;
        public static int warehouseFilter = 2131296843;
        public static int warehouseTo = 2131296844;

        private id() {}
    }

    public static final class layout {
        public static int activity_catalog = 2131492892;
        public static int activity_doc_list = 2131492893;
        public static int activity_doc_request = 2131492894;
        public static int activity_doc_types = 2131492895;
        public static int activity_document = 2131492896;
        public static int activity_documents = 2131492897;
        public static int activity_input = 2131492898;
        public static int activity_lock = 2131492899;
        public static int activity_login = 2131492900;
        public static int activity_main = 2131492901;
        public static int activity_onec_document = 2131492902;
        public static int activity_partners = 2131492903;
        public static int activity_price_check = 2131492904;
        public static int activity_product = 2131492905;
        public static int activity_settings = 2131492906;
        public static int activity_stock = 2131492907;
        public static int dialog_numeric_keypad = 2131492924;
        public static int dialog_product_search = 2131492925;
        public static int item_doc = 2131492929;
        public static int item_line = 2131492930;
        public static int item_onec_line = 2131492931;
        public static int item_partner = 2131492932;
        public static int item_product = 2131492933;
        public static int item_stock = 2131492934;

        private layout() {}
    }

    public static final class menu {
        public static int catalog = 2131623936;
        public static int main = 2131623937;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int bind_barcode = 2131886111;
        public static int cancel = 2131886125;
        public static int catalogs_nomenclature = 2131886126;
        public static int check_update = 2131886130;
        public static int documents = 2131886135;
        public static int full_sync = 2131886148;
        public static int input_barcode = 2131886154;
        public static int input_mode = 2131886155;
        public static int login = 2131886166;
        public static int login_hint = 2131886167;
        public static int logout = 2131886168;
        public static int mode_camera = 2131886207;
        public static int mode_manual = 2131886208;
        public static int mode_scanner = 2131886209;
        public static int new_document = 2131886272;
        public static int password_hint = 2131886273;
        public static int save = 2131886279;
        public static int scan = 2131886280;
        public static int search_hint = 2131886281;
        public static int send = 2131886286;
        public static int server = 2131886287;
        public static int settings = 2131886288;
        public static int stock_check = 2131886292;
        public static int sync = 2131886293;

        private string() {}
    }

    public static final class style {
        public static int Theme_WelviVel = 2131952244;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {}
    }
}
