/*
 * Immutable list of proxy chains plus a flag for falling back when no chain is available,
 * assembled through Builder. addChainInfo appends FpaChainInfo entries in call order, and build
 * passes that list and the flag to the private constructor, which copies them into a fixed-size
 * array.
 */
package io.agora.fpa.proxy;

import java.util.ArrayList;
import java.util.List;

public final class FpaHttpProxyChainConfig {
    public final boolean fallback_when_no_chain_available;
    public final  FpaChainInfo[] chainArray;


    private FpaHttpProxyChainConfig(List<FpaChainInfo> data, boolean enable) {
        fallback_when_no_chain_available = enable;
        // Null or empty input yields a zero-length array instead of null, so chainArray is never
        // null and callers can test its length directly.
        if (data == null || data.isEmpty()) {
            chainArray = new FpaChainInfo[0];
            return;
        }
        final int N = data.size();
        chainArray = new FpaChainInfo[N];
        for (int i = 0; i < N; i++) {
            chainArray[i] = data.get(i);
        }
    }

    public final static class Builder {
        private final List<FpaChainInfo> _infoList = new ArrayList<>(8);
        /**
         * Stays true unless fallbackWhenNoChainAvailable is called with false.
         */
        private boolean _fallback = true;

        public Builder addChainInfo(int chainId, String address, int port, boolean enable) {
            _infoList.add(new FpaChainInfo(chainId, address, port, enable));
            return this;
        }

        /**
         * whether to fall back when no chain is available
         */
        public Builder fallbackWhenNoChainAvailable(boolean can) {
            _fallback = can;
            return this;
        }

        public FpaHttpProxyChainConfig build() {
            return new FpaHttpProxyChainConfig(_infoList, _fallback);
        }
    }
}
