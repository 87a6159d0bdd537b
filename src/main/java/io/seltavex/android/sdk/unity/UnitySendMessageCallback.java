/*
 * Delivers a JSON string to a named Unity game object and method by calling
 * UnityPlayer.UnitySendMessage through reflection.
 */
package io.seltavex.android.sdk.unity;

import com.pelvirel.android.util.MEKLog;

import java.lang.reflect.Method;

public class UnitySendMessageCallback {

    public Object instance;
    public Object[] parameters;

    private String gameObjectName_;
    private String methodName_;

    public UnitySendMessageCallback(String gameObjectName, String methodName) {
        gameObjectName_ = gameObjectName;
        methodName_ = methodName;
    }

    public void invoke(String responseResultJson) {
        try {
            // The class and method are looked up on each call. Any failure, such as the class
            // being absent, is logged rather than thrown.
            Class<?> clz = Class.forName(CLASS_NAME);
            Method m = clz.getMethod(METHOD_NAME, PARAMS_CLASSES);
            m.invoke(null, gameObjectName_, methodName_, responseResultJson);
        } catch (Exception ex) {
            MEKLog.e(LOG_TAG, "invoke callback error", ex);
        }
    }

    private final static String LOG_TAG = UnitySendMessageCallback.class.getSimpleName();

    private final static String CLASS_NAME = "com.unity3d.player.UnityPlayer";
    private final static String METHOD_NAME = "UnitySendMessage";
    private final static Class PARAMS_CLASSES[] = {String.class, String.class, String.class};
}
