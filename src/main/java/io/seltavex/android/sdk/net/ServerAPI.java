/*
 * Builds the request for one server endpoint in either of two protocol versions. The static getAPI
 * factories choose a V1 or V2 subclass from an API type and version. Static fields hold the server
 * type, default version and access token, and every instance shares them. Each instance builds its
 * URL from a base address, a version path and an API path. Subclasses supply the method, headers
 * and parameters, which the base class turns into either a GET query string or a POST JSON body. A
 * caller reads all of these from the same parameter object.
 */
package io.seltavex.android.sdk.net;

import android.util.Base64;

import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.utils.SecurityHelper;
import com.pelvirel.android.utils.StringHelper;

import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

/**
 * Defines the interface of a server API request; ServerAPIV1 and ServerAPIV2 implement the versions.
 */
public abstract class ServerAPI {

    /**
     * Keys looked up in the caller's JSON parameter object. Subclasses map them to differently
     * named wire parameters.
     */
    public static final String PARAM_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String PARAM_PCO_APP_ID = "PCO_APP_ID";
    public static final String PARAM_DEVICE_ID = "DEVICE_ID";
    public static final String PARAM_DEVICE_IDTYPE = "DEVICE_IDTYPE";
    public static final String PARAM_NFC_TAG_ID = "NFC_TAG_ID";
    public static final String PARAM_NFC_CHIP_TYPE = "NFC_CHIP_TYPE";
    public static final String PARAM_PCO_USER_TOKEN = "PCO_USER_TOKEN";
    public static final String PARAM_PCO_CODE = "PCO_CODE";
    public static final String PARAM_PCO_CODE_SOURCE = "PCO_CODE_SOURCE";
    public static final String PARAM_SERV_APP_CODE = "SERV_APP_CODE";
    public static final String PARAM_SERV_USER_ID = "SERV_USER_ID";
    public static final String PARAM_POS_LATITUDE = "POS_LATITUDE";
    public static final String PARAM_POS_LONGITUDE = "POS_LONGITUDE";


    public enum ServerType {
        PROD,
        STAGE,
        DEV;

        public static ServerType getDefault() {
            return PROD;
        }
    }

    public enum APIVersion {
        V1,
        V2;

        public static APIVersion getLatest() {
            return V2;
        }
    }

    public enum APIType {
        VERIFY_DEVICE,
        ACTIVATE_CORE,
        REG_STATUS
    }

    private static final String URLPROTOCOL_DEFAULT = "https";

    /** A system property that, when set, replaces the scheme, host and port of every request. */
    public static final String SERVER_URL_PROPERTY = "seltavex.server.url";

    private static final String SERVER_ADDR_PROD = "prod-api.service.example";
    private static final String SERVER_ADDR_DEV = "dev-api.service.example";
    private static final String SERVER_ADDR_STAGE = "stage-api.service.example";

    protected static final String METHOD_GET = "GET";
    protected static final String METHOD_POST = "POST";

    protected APIVersion apiVersion_;
    protected APIType apiType_;

    /**
     * These static values are shared by all instances. getRequestURLString reads serverType_ at
     * call time, and the getAPI overloads read apiVersionDefault_ at call time, so changing them
     * affects requests built afterwards.
     */
    protected static ServerType serverType_ = ServerType.getDefault();
    protected static APIVersion apiVersionDefault_ = APIVersion.getLatest();
    protected static String accessToken_ = null;

    /**
     * Upper-cases the name before matching, so "verify_device" resolves to VERIFY_DEVICE, but
     * "verifyDevice" becomes "VERIFYDEVICE" and matches nothing. An unknown or null name throws
     * inside the try, the stack trace is printed, and null is returned.
     */
    public static ServerAPI getAPI(String typeString) {
        ServerAPI taskapi = null;

        try {
            APIType atype = APIType.valueOf(typeString.toUpperCase());
            taskapi = getAPI(atype);
        } catch (Exception e) {
            e.printStackTrace();
            taskapi = null;
        }
        return taskapi;
    }

    /**
     * Both names must resolve: for example "reg_status" with "v1" gives a ServerAPIV1 for
     * REG_STATUS, while a bad version string returns null just like a bad type.
     */
    public static ServerAPI getAPI(String typeString, String versionString) {
        ServerAPI taskapi = null;

        try {
            APIType atype = APIType.valueOf(typeString.toUpperCase());
            APIVersion aversion = APIVersion.valueOf(versionString.toUpperCase());
            taskapi = getAPI(atype, aversion);
        } catch (Exception e) {
            e.printStackTrace();
            taskapi = null;
        }
        return taskapi;
    }

    /**
     * Uses whatever default version is set at the moment of the call, not the one in effect when
     * the class was loaded.
     */
    public static ServerAPI getAPI(APIType type) {
        return getAPI(type, apiVersionDefault_);
    }

    /**
     * A null apiVersion makes the enum switch throw NullPointerException. The default branch
     * returns null and cannot be reached with the current two versions.
     */
    public static ServerAPI getAPI(APIType type, APIVersion apiVersion) {
        ServerAPI taskApi = null;
        switch (apiVersion) {
            case V1:
                taskApi = new ServerAPIV1(type);
                break;

            case V2:
                taskApi = new ServerAPIV2(type);
                break;

            default:
                break;
        }
        return taskApi;
    }

    /**
     * Returns a bare host name without scheme. getRequestURLString adds the scheme and the paths.
     */
    protected static String getServerAddress(ServerType stype) {
        String server_address = null;
        switch (stype) {
            case PROD:
                server_address = SERVER_ADDR_PROD;
                break;
            case STAGE:
                server_address = SERVER_ADDR_STAGE;
                break;
            case DEV:
                server_address = SERVER_ADDR_DEV;
                break;
            default:
                break;
        }
        return server_address;
    }

    public static void setServerType(ServerType stype) {
        ServerAPI.serverType_ = stype;
    }

    public static ServerType getServerType() {
        return ServerAPI.serverType_;
    }

    public static void setDefaultAPIVersion(APIVersion apiVersion) {
        ServerAPI.apiVersionDefault_ = apiVersion;
    }

    public static APIVersion getDefaultAPIVersion() {
        return ServerAPI.apiVersionDefault_;
    }

    public static void setAccessToken(String token) {
        accessToken_ = token;
    }

    public static String getAccessToken() {
        return accessToken_;
    }

    public ServerAPI(APIType type, APIVersion apiVersion) {
        apiVersion_ = apiVersion;
        apiType_ = type;
    }

    /**
     * Compares the subclass's method with the given name, exactly and case-sensitively.
     */
    public boolean useRequestMethod(String method) {
        return this.getRequestMethod().equals(method);
    }

    public String getRequestURLString(JSONObject paramObject) {
        String urlStr = System.getProperty(SERVER_URL_PROPERTY, URLPROTOCOL_DEFAULT + "://" + getServerAddress(serverType_)) + getVersionPath() + getAPIPath();
        // Only GET requests carry parameters in the URL. POST requests send them through
        // getPostContent instead.
        if (this.useRequestMethod(METHOD_GET)) {
            String query = this.getRequestURLQuery(paramObject);
            if (query != null) {
                urlStr += "?" + query;
            }
        }
        return urlStr;
    }

    /**
     * Returns null unless the method is POST and at least one parameter exists. An empty
     * serialization also becomes null, so the caller can skip setting a body.
     */
    public String getPostContent(JSONObject paramObject) {
        String content = null;
        if (this.useRequestMethod(METHOD_POST)) {
            MEKProperties postParms = this.getRequestParameters(paramObject);
            if ( (postParms != null) && (postParms.size() > 0) ) {
                JSONObject jsonParams = postParms.toJSON();
                if (jsonParams != null) {
                    content = jsonParams.toString();
                    if ( (content != null) && (content.length() == 0) ) {
                        content = null;
                    }
                }
            }
        }
        return content;
    }

    public abstract String getRequestMethod();
    public abstract MEKProperties getRequestHttpHeaders(JSONObject paramObject);
    protected abstract MEKProperties getRequestParameters(JSONObject paramObject);

    /**
     * The enum constant name in lower case, for example ACTIVATE_CORE gives "/activate_core".
     */
    protected String getAPIPath() {
        return "/" + apiType_.name().toLowerCase();
    }

    /**
     * Produces "/v1" or "/v2". An unmatched version would leave vstring empty and yield just "/".
     */
    protected String getVersionPath() {
        String vstring = "";
        switch (apiVersion_) {
            case V1:
                vstring = "V1";
                break;
            case V2:
                vstring = "V2";
                break;
            default:
                break;
        }
        return "/" + vstring.toLowerCase();
    }

    /**
     * Only values are URL-encoded; keys are appended as they are. Pairs follow the set's iteration
     * order, because the code does not sort them. If encoding a value throws, that pair is
     * skipped. If no pair remains, the method returns null so no "?" is appended. Example:
     * app_name=a b and os=android become "app_name=a+b&os=android", in whatever order the set
     * yields.
     */
    protected String getRequestURLQuery(JSONObject paramObject) {
        String query = "";
        MEKProperties p = getRequestParameters(paramObject);
        if (p != null) {
            Set<String> keys = p.stringPropertyNames();
            for (String key : keys) {
                String part = null;
                try {
                    part = key + "=" + URLEncoder.encode(p.getProperty(key), "utf-8");
                } catch (Exception e) {
                }
                if (part != null) {
                    if (query.length() > 0) {
                        query = query + "&" + part;
                    } else {
                        query = part;
                    }
                }
            }
        }
        if (query.length() <= 0) {
            query = null;
        }
        return query;
    }

    /**
     * Builds a time-stamped guest credential. The hashed text is the key, then the time, then the
     * salt, then the user id. The plain text is "<version>:<time>:<salt>:<hash>:<userid>", which
     * is then Base64-encoded without line wrapping. Example: version V2, time 1000, user "abc"
     * gives "V2:1000:<salt>:<hash>:abc" before encoding. A null user id yields null.
     */
    protected String createGuestAuthString(String userid) {
        if (userid == null) {
            return null;
        }
        // Seconds since the epoch, cast to int, so the value changes each second and differs
        // between calls.
        String curTime = String.valueOf( (int) (System.currentTimeMillis() / 1000L));
        String GUEST_SALT = "unhashed";
        String GUEST_PRIVATE_KEY = "secret";
        String authStr =  GUEST_PRIVATE_KEY + curTime + GUEST_SALT;
        if (userid !=  null) {
            authStr += userid;
        }
        authStr = SecurityHelper.md5(authStr);
        // If the hash comes back empty, the method returns an empty string rather than null.
        if (authStr.length() == 0) {
            return "";
        }
        String credential = apiVersion_.name() + ":" + curTime + ":" + GUEST_SALT + ":" + authStr;
        if (userid != null) {
            credential += ":" + userid;
        }
        credential = Base64.encodeToString( StringHelper.stringGetBytes(credential,  "UTF-8"), Base64.NO_WRAP);
        return credential;
    }
}
