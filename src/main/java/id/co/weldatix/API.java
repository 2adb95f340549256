/*
 * Gathers every backend route the app calls and the preference keys under which App stores the
 * logged-in user's data. Each route is the base URL plus a fixed suffix. The base is read once,
 * when the class is first loaded, so changing the system property afterwards has no effect.
 */
package id.co.weldatix;

/**
 * The backend's routes and the keys of the data saved with App.saveData. The base address is
 * the system property api.url.
 */
public class API {
    /**
     * The routes below are built by appending a suffix to this value, so the property must end
     * with a slash. Without it, a suffix such as login would run straight onto the port.
     */
    public static final String URL = System.getProperty("api.url", "http://localhost:8000/");

    public static final String LOGIN = URL + "login";
    /**
     * This route ends in a slash because UbahProfileActivity appends the saved user id. An id of 1
     * gives the base plus profile/1.
     */
    public static final String GET_PROFILE = URL + "profile/";
    public static final String UPDATE_PROFILE = URL + "profile/update";
    public static final String UPLOAD_FOTO = URL + "profile/foto";
    public static final String URL_FOTO = URL + "foto/";
    public static final String STATUS_USER = URL + "status";
    public static final String GET_PEMBAYARAN = URL + "pembayaran";
    public static final String KONFIRMASI_PEMBAYARAN = URL + "pembayaran/konfirmasi";
    public static final String GET_WA = URL + "wa";
    public static final String ADD_MESSAGE = URL + "wa/add";
    public static final String IMPORT_WA = URL + "wa/import";
    public static final String DOWNLOAD_FORMAT = URL + "wa/format";
    public static final String DELETE_MESSAGE = URL + "wa/delete";
    public static final String DELETE_ALL = URL + "wa/delete-all";
    public static final String WHATSAPP_KIRIM = URL + "wa/kirim";

    /**
     * These are preference keys, not routes. LoginActivity stores ID and ROLE from the login
     * reply. App.getData returns "" for a key that was never saved, and MainActivity reads an
     * empty ID as logged out.
     */
    public static final String ID = "id";
    public static final String ROLE = "role";
    public static final String MASA_AKTIF = "masa_aktif";
    public static final String JUMLAH_NOMOR = "jumlah_nomor";
    public static final String DATABASE_NOMOR = "database_nomor";
}
