/*
 * Holds app-wide constants: the shared preferences file name and key names, request codes, menu
 * and login option numbers, cache key prefixes and YouTube URL prefixes. Values are compared as
 * plain strings or ints, so two keys or codes with the same value cannot be told apart.
 */
package com.ralvirix.eltrecetv.util;

public class Const {

    /**
     * Name of the preferences file that CacheController and ConnectivityChangeReceiver both open
     * in private mode.
     */
    public static final String PREFERENCES_NAME = "eltrece_preferences";

    public static final String TUTORIAL_DONE = "Tutorial_Complete";
    /**
     * Comma-separated content type names held in one string.
     */
    public static final String CONTENT_TYPES = "momento_culminante,capitulo_completo,articulo,contenido_exclusivo";
    /**
     * Used both as the key holding the comma-joined section list and as the prefix of each
     * section's cache id key, e.g. this prefix plus home.
     */
    public static final String CONTENT_CACHE_BASE="Contenidos_Destacados_Cache_";
    /**
     * Prefix of each section's timestamp key in CacheController.
     */
    public static final String CONTENT_TIMESTAMP_BASE="Contenidos_Destacados_timestamp_";
    /**
     * Seven day abbreviations, with DOM at index 0.
     */
    public static final String[] days = { "DOM","LUN","MAR","MIE","JUE","VIE","SAB"};


    public static final String LOGIN_ANONIMO = "Login_Anonimo";

    /**
     * Request codes for activity results; the values in this group all differ from each other.
     */
    public static final int REQUEST_CODE_MENU = 121;
    public static final int REQUEST_CODE_AHORA = 120;
    public static final int REQUEST_CODE_RESPONDER_COMMENT = 123;
    public static final int REQUEST_CODE_COMMENT = 124;
    public static final int REQUEST_CODE_SHARE = 666;
    public static final int REQUEST_CODE_ANSWERS = 969;

    public static final int REQUEST_CODE_CONNECTIONFAILED = 404;
    public static final int SPLASH_REQUEST_CODE = 5555;

    public static final int USER_LOGOUT = 10001;

    // Broadcast
    public static final String BROADCAST_ALERT_DIALOG = "Alert_dialog_actions";
    /**
     * 60 * 1000 = 60000 milliseconds; ConnectivityChangeReceiver divides elapsed time by it to get
     * whole minutes.
     */
    public static final long MINUTESINMILLI = 60 * 1000;

    /**
     * Key of the epoch-millisecond time of the last no-connection alert.
     */
    public static final String KEY_ALERT_CONNECTION = "Alert_Connection_TimeStamp";
    public static final String KEY_ALERT_CONTEXT = "Alert_CONTEXT_CHANGED_TimeStamp";

    public static final String KEY_CACHE_ID = "Programa_CacheId";
    public static final String KEY_SHOW_ID = "nid";
    public static final String KEY_ENTITY_ID = "entity_id";
    public static final String KEY_SHOW_ATCODE="atcode";
    public static final String KEY_SHOW_TRACKING="tracking";
    public static final String KEY_SHOW_TITLE = "Show_Title";
    public static final String KEY_SHOW_CONTENT = "Show_Content";
    public static final String KEY_SHOW_BACKGROUND = "Show_Background";
    public static final String KEY_SHOW_IMAGE = "Show_Image_Uri";
    public static final String KEY_SHOW_YOUTUBE = "Show_Youtube";
    public static final String KEY_SHOW_RTSP = "Show_Video_RTSP";
    public static final String KEY_VIDEO_URL = "Video_Url";
    public static final String KEY_VIDEO_URLS = "Video_Urls";
    public static final String KEY_VIDEO_CURRENT = "Video_Current";
    public static final String KEY_VIDEO_RTSP = "Video_Rtsp";
    public static final String KEY_VIDEO_HRLS = "Video_Hrls";
    public static final String KEY_CONTENIDO_ID = "Contenido_ID_Key";
    public static final String KEY_CONTENIDO_PROGRAMA_ID = "Contenido_Programa_ID_Key";
    public static final String KEY_PAGE_POSITION = "Page_Position_Key";
    public static final String KEY_CONTENIDO_ID_LIST = "Contenido_id_List_Key";
    public static final String KEY_LOAD_MORE = "Load_More_Content";
    public static final String KEY_PROGRAMA_NID = "Programa_Nid";
    public static final String KEY_PROGRAMA_TITLE = "Programa_Titulo";
    public static final String KEY_ACTIVITY_FROM = "From_Activity";
    public static final String KEY_COMENTARIO = "Comentario_Cid";
    public static final String KEY_GRILLA_DIA = "Grilla_dia_datos";
    public static final String KEY_FILTER_POLLS = "pollsFilter";


    /**
     * Menu option numbers 0 to 9 and 11; 10 belongs to MENU_HOME_TABLET below.
     */
    public static final int MENU_HOME = 0;
    public static final int MENU_PROGRAMA = 1;
    public static final int MENU_CONTENIDO = 2;
    public static final int MENU_INTERACTIVO = 3;
    public static final int MENU_VIVO = 4;
    public static final int MENU_PERFIL = 5;
    public static final int MENU_RANKING = 6;
    public static final int MENU_GRILLA = 7;
    public static final int MENU_PUBLICAR = 8;
    public static final int MENU_COMENTARIO = 9;
    public static final int MENU_VOTACIONES_VIGENTES = 11;

    public static final int MENU_HOME_TABLET = 10;

    /**
     * Login reasons reuse numbers from the MENU set, e.g. 1 equals MENU_PROGRAMA and 11 equals
     * MENU_VOTACIONES_VIGENTES, so a value alone doesn't show which set it came from.
     */
    public static final int LOGIN_CONTENT_COMMENT = 1;
    public static final int LOGIN_CONTENT_COMMENT_LIKE = 2;
    public static final int LOGIN_CONTENT_COMMENT_RESPONSE = 3;
    public static final int LOGIN_CONTENT_LIKE = 4;
    public static final int LOGIN_MENU_PERFIL = 10;
    public static final int LOGIN_MENU_RANKING = 11;

    public static final String MENU_JSON = "Menu_Json_String";
    public static final String MENU_JSON_TIME="Menu_Json_String_TIME";
    public static final String VIDEO_RTSP_LIST = "Video_RTSP_list";
    public static final String VIDEO_RTSP_LIST_Object = "Video_RTSP_list_OBJECT";

    public static final String LOGIN_RESPONSE = "Login_Response";
    public static final String KEY_LOGIN = "Splash_Login";
    public static final String KEY_IMAGE_URL = "Image_Url";

    /**
     * Key names for a card image dimension and for its separate width and height.
     */
    public static final String ITEM_IMAGE_DIMENSION="Card_item_image_dimension";
    public static final String ITEM_IMAGE_DIMENSION_WIDTH="Card_item_image_dimensionWidth";
    public static final String ITEM_IMAGE_DIMENSION_HEIGHT="Card_item_image_dimensionHeight";

    /**
     * Keys for the update status, its last check time and its version.
     */
    public static final String NEED_UPDATE="UPDATE_STATUS";
    public static final String NEED_UPDATE_LASTCHECK="UPDATE_STATUS_LAST_CHECK";
    public static final String NEED_UPDATE_VERSION="UPDATE_STATUS_VERSION";

    public static final float scroll_effect=1.5f;

    // YOUTUBE DATA CONSTANTS
    public static final String YOUTUBE_BASE_URL_VIDEO = "http://www.youtube.com/watch?v=";
    /**
     * URI scheme prefix for opening a video in the YouTube app.
     */
    public static final String YOUTUBE_ACTION_URL_VIDEO = "vnd.youtube:";
    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    // PasaPalabra
    public static final int ID_PASAPALABRA = 83592;

}
