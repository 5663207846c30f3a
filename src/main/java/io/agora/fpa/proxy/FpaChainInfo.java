/*
 * Immutable value holding one proxy chain's id, destination address and port, and whether that
 * chain may fall back.
 */
package io.agora.fpa.proxy;

public final class FpaChainInfo {
    public final int chainId;
    public final String address;
    public final int port;
    public final boolean enableFallback;

    public FpaChainInfo(int chain_id, String address, int port, boolean enable) {
        this.address = address;
        this.port = port;
        this.chainId = chain_id;
        this.enableFallback = enable;
    }
}
