/*
 * Java side of a native proxy service: the static initializer loads two shared libraries, the
 * constructor creates the native instance, and each synchronized method forwards to a native call,
 * checking its arguments first where needed. start passes native code a WeakReference to this
 * object, and native code hands that reference back to the static handle* callbacks. Each callback
 * looks up the current listener and forwards the connection event to it. stop clears the listener
 * and resets mNativePtr.
 */
package io.agora.fpa.proxy;

import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

class FpaProxyServiceImpl {
    static {
        loadSharedLibrary();
    }

    private final static String TAG = "FpaProxyServiceImpl";
    /**
     * Read and written only under the class lock in loadSharedLibrary, so each library is loaded
     * once.
     */
    private static boolean libLoaded = false;
    /**
     * Java code here only resets this to 0 in stop; setParameters treats 0 as having no native
     * instance and returns -1.
     */
    private long mNativePtr = 0;
    private IFpaServiceListener mListener = null;

    private static void loadSharedLibrary() {
        synchronized (FpaProxyServiceImpl.class) {
            if (!libLoaded) {
                // If either load throws, libLoaded stays false and the error escapes the static
                // initializer, so the class fails to initialise.
                System.loadLibrary("agora_fpa_service");
                System.loadLibrary("agora_fpa_sdk");
                libLoaded = true;
            }

        }
    }

    FpaProxyServiceImpl() {
        int code = nativeSetup();
        // A negative result is only logged; the object is still constructed and later native calls
        // run against it.
        if (code < 0) {
            Log.e(TAG, "Create native service instance failed");
        }
    }

    synchronized void setListener(IFpaServiceListener listener) {
        mListener = listener;
    }

    synchronized void stop() {
        nativeStop();
        // The listener is cleared after the native stop, so events that arrive later find no
        // listener and are dropped.
        this.setListener(null);
        mNativePtr = 0;
    }

    synchronized int start(FpaProxyServiceConfig config) throws Exception {
        if (null == config) {
            throw new RuntimeException("must have a config instance");
        }
        // Only appId is checked here; the token may be empty, which is the Builder's default.
        if (TextUtils.isEmpty(config.appId)) {
            throw new RuntimeException("appId and token not empty");
        }
        // The weak reference lets native code call back into this object without keeping it alive;
        // every callback checks ref.get() before using it.
        int ret = nativeServiceStart(new WeakReference<FpaProxyServiceImpl>(this), config);
        if (ret < 0) {
            throw new RuntimeException("start service failed");
        }
        return ret;
    }

    synchronized int setOrUpdateHttpProxyChainConfig(FpaHttpProxyChainConfig config) {
        // Returns -1 without a native call for a null config or one with no chains, e.g. a Builder
        // built without any addChainInfo call.
        if (config == null || config.chainArray.length <= 0) {
            return -1;
        }
        return nativeSetOrUpdateHttpProxyChainConfig(config);
    }

    synchronized int setParameters(String params) {
        if (mNativePtr != 0) {
            return nativeSetParameters(params);
        }
        return -1;
    }

    synchronized int getHttpProxyPort() {
        return nativeGetHttpProxyPort();
    }

    synchronized int getTransparentProxyPort(int chainId, String dstIpOrDomain, int dstPort, boolean enableFallback) {
        return nativeGetTransparentProxyPort(chainId, dstIpOrDomain, dstPort, enableFallback);
    }

    synchronized FpaProxyServiceDiagnosisInfo getDiagnosisInfo() {
        return nativeGetDiagnosisInfo();
    }

    static String getSdkBuildInfo() {
        return nativeGetSDKBuildInfo();
    }
    static String getSdkVersion() {
        return nativeGetSDKVersion();
    }

    /*************************** native ***************************************/
    private native int nativeSetup();
    private native int nativeStop();
    private native int nativeServiceStart(WeakReference<FpaProxyServiceImpl> ref, FpaProxyServiceConfig config);
    private native int nativeSetOrUpdateHttpProxyChainConfig(FpaHttpProxyChainConfig config);
    private native int nativeSetParameters(String params);
    private native int nativeGetHttpProxyPort();
    private native int nativeGetTransparentProxyPort(int chainId, String dstIpOrDomain, int dstPort, boolean enableFallback);
    private native FpaProxyServiceDiagnosisInfo nativeGetDiagnosisInfo();
    private static native String nativeGetSDKBuildInfo();
    private static native String nativeGetSDKVersion();



    /*************************** native callback ****************************************/

    private static void handleOnConnected(WeakReference<FpaProxyServiceImpl> ref, FpaProxyConnectionInfo info) {
        // Drops the event when the reference or its target is gone. The listener is copied to a
        // local so a single read decides both the null check and the call.
        if (null != ref && null != ref.get()) {
            FpaProxyServiceImpl self = ref.get();
            IFpaServiceListener listener = self.mListener;
            if (listener != null) {
                listener.onConnected(info);
            }
        }
    }

    private static void handleOnAccelerationSuccess(WeakReference<FpaProxyServiceImpl> ref, FpaProxyConnectionInfo info) {
        if (null != ref && null != ref.get()) {
            FpaProxyServiceImpl self = ref.get();
            IFpaServiceListener listener = self.mListener;
            if (listener != null) {
                listener.onAccelerationSuccess(info);
            }
        }
    }

    private static void handleOnConnectionFailed(
            WeakReference<FpaProxyServiceImpl> ref,
            FpaProxyConnectionInfo info,
            int code
        ) {
        if (null != ref && null != ref.get()) {
            FpaProxyServiceImpl self = ref.get();
            IFpaServiceListener listener = self.mListener;
            if (listener != null) {
                // The native int code is converted into a FailedReason before it reaches the
                // listener.
                listener.onConnectionFailed(info, FailedReason.create(code));
            }
        }
    }

    private static void handleOnDisconnectedAndFallback(
            WeakReference<FpaProxyServiceImpl> ref,
            FpaProxyConnectionInfo info,
            int code
    ) {
        if (null != ref && null != ref.get()) {
            FpaProxyServiceImpl self = ref.get();
            IFpaServiceListener listener = self.mListener;
            if (listener != null) {
                // Same lookup as the other handlers, with the code converted through
                // FailedReason.create.
                listener.onDisconnectedAndFallback(info, FailedReason.create(code));
            }
        }
    }
}
