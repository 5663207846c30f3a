package io.agora.fpa.proxy;

public final class FpaProxyService {
    public static final String LOCAL_HOST = "127.0.0.1";

    /**
     * Holder class delays creating the service, and so loading the native libraries, until the
     * first getInstance call.
     */
    private static final class InstanceHolder {
        static final FpaProxyService sInstance = new FpaProxyService();
    }

    public static synchronized FpaProxyService getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * One impl for the process lifetime; stop() never replaces it.
     */
    private final FpaProxyServiceImpl impl = new FpaProxyServiceImpl();

    /**
     * Set listener, can be null
     */
    public void setListener(IFpaServiceListener listener) {
        impl.setListener(listener);
    }

    /**
     * stop service
     */
    public void stop() {
        impl.stop();
    }

    /**
     * start Application Proxy Acceleration
     * @return non negative value on success, otherwise an exception is thrown
     */
    public int start(FpaProxyServiceConfig config) throws Exception {
        return impl.start(config);
    }

    /**
     * @return -1 if config is null or has no chain
     */
    public int setOrUpdateHttpProxyChainConfig(FpaHttpProxyChainConfig config) {
        return impl.setOrUpdateHttpProxyChainConfig(config);
    }

    /**
     * @return if value < 0 error else success
     */
    public int setParameters(String params) {
        return impl.setParameters(params);
    }

    /**
     * get available http proxy port
     * @return available when port is non negative number
     */
    public int getHttpProxyPort() {
        return impl.getHttpProxyPort();
    }

    /**
     *
     * @return available when port is non negative number
     */
    public int getTransparentProxyPort(FpaChainInfo info) {
        // Null info returns -1 here, before reaching native code.
        if (info == null) {
            return -1;
        }
        // The chain's address and port are the destination; enableFallback is passed through per
        // call.
        return impl.getTransparentProxyPort(info.chainId, info.address, info.port, info.enableFallback);
    }

    public FpaProxyServiceDiagnosisInfo getDiagnosisInfo() {
        return impl.getDiagnosisInfo();
    }

    public static String getSdkBuildInfo() {
        return FpaProxyServiceImpl.getSdkBuildInfo();
    }
    public static String getSdkVersion() {
        return FpaProxyServiceImpl.getSdkVersion();
    }

    private FpaProxyService() {
    }

}
