/*
 * Immutable description of one proxied connection: proxy type, destination host and port,
 * connection id and local port. The constructor is private, so no Java code in this package
 * creates instances; they reach listeners through the native callbacks in FpaProxyServiceImpl.
 */
package io.agora.fpa.proxy;

public final class FpaProxyConnectionInfo {
    public final String proxy_type;
    public final String dst_ip_or_domain;
    public final String connection_id;
    public final int dest_port;
    public final int local_port;

    private FpaProxyConnectionInfo(String _address, String _type, String _connection, int _dest_port, int _local_port) {
        this.dst_ip_or_domain = _address;
        this.proxy_type = _type;
        this.connection_id = _connection;
        this.dest_port = _dest_port;
        this.local_port = _local_port;
    }

    @Override
    public String toString() {
        // hashCode is not overridden, so the prefix is the identity hash in hex, e.g.
        // FpaProxyConnectionInfo@1a2b3c.
        return "FpaProxyConnectionInfo@" + Integer.toHexString(this.hashCode())
                + " {domain='" + this.dst_ip_or_domain + '\''
                + ", type='" + this.proxy_type + '\''
                + ", id='" + this.connection_id + '\''
                + ", port_dest=" + this.dest_port
                + ", port_local=" + this.local_port
                + '}';
    }
}
