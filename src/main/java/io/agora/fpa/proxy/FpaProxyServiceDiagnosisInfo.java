/*
 * Immutable pair of install and instance identifiers, returned by
 * FpaProxyServiceImpl.nativeGetDiagnosisInfo.
 */
package io.agora.fpa.proxy;

public final class FpaProxyServiceDiagnosisInfo {
    public final String installId;
    public final String instanceId;

    private FpaProxyServiceDiagnosisInfo(String install, String instance) {
        this.installId = install;
        this.instanceId = instance;
    }
}
