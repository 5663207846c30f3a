package io.agora.fpa.proxy;

/**
 * Every method has an empty default, so implementers override only the events they need.
 */
public interface IFpaServiceListener {

    /**
     * 当FPA代理链路创建成功时会触发此回调
     * @param connectionInfo 链路信息
     */
    default void onConnected(FpaProxyConnectionInfo connectionInfo){}

    /**
     * 当FPA代理链路加速成功时触发
     * @param connectionInfo 链路信息
     */
    default void onAccelerationSuccess(FpaProxyConnectionInfo connectionInfo){}

    /**
     * 加速代理链路创建失败会触发此回调
     *
     * @param connectionInfo 链路信息
     */
    default void onConnectionFailed(FpaProxyConnectionInfo connectionInfo,  FailedReason reason) {
    }

    /**
     * 当代理链路发生中断并回退时的回调
     *
     * @param connectionInfo 链路信息
     */
    default void onDisconnectedAndFallback(FpaProxyConnectionInfo connectionInfo, FailedReason reason) {
    }
}
