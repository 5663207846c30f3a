/*
 * Runs the proxy service as a command-line client: args[0] is the app id and args[1] a URL. It
 * registers itself as listener, starts the shared service with the temp directory for logs, and
 * maps one chain (id 1, fallback on) to the URL's host and port. It then fetches the URL twice,
 * once through the local HTTP proxy port and once as plain http to the chain's transparent port.
 * Each response code is printed, then diagnosis ids, SDK version and build info, and the service
 * is stopped.
 */
import io.agora.fpa.proxy.*;
import java.net.*;

/** Uses the library as an app would: ProxyExample APP_ID URL (see README.md). */
public class ProxyExample implements IFpaServiceListener {
    public void onConnected(FpaProxyConnectionInfo info) { System.out.println("connected " + info); }
    public void onAccelerationSuccess(FpaProxyConnectionInfo info) { System.out.println("accelerated " + info); }
    public void onConnectionFailed(FpaProxyConnectionInfo info, FailedReason reason) { System.out.println("failed " + reason.code + " " + info); }
    public void onDisconnectedAndFallback(FpaProxyConnectionInfo info, FailedReason reason) { System.out.println("fallback " + reason.code + " " + info); }

    public static void main(String[] args) throws Exception {
        URL url = new URL(args[1]);
        FpaProxyService service = FpaProxyService.getInstance();
        service.setListener(new ProxyExample());
        try {
            // If start throws, only the message is printed and main returns, so no chain or port
            // is ever requested from a service that did not start.
            service.start(new FpaProxyServiceConfig.Builder(System.getProperty("java.io.tmpdir")).setAppId(args[0]).build());
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
        }
        FpaChainInfo chain = new FpaChainInfo(1, url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(), true);
        service.setOrUpdateHttpProxyChainConfig(new FpaHttpProxyChainConfig.Builder()
                .addChainInfo(chain.chainId, chain.address, chain.port, chain.enableFallback).build());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(FpaProxyService.LOCAL_HOST, service.getHttpProxyPort()));
        System.out.println("http proxy: " + ((HttpURLConnection) url.openConnection(proxy)).getResponseCode());
        // getFile() keeps path and query, so the same resource is requested from the local
        // transparent port and the chain carries it on to the URL's host and port.
        URL transparent = new URL("http", FpaProxyService.LOCAL_HOST, service.getTransparentProxyPort(chain), url.getFile());
        System.out.println("transparent port: " + ((HttpURLConnection) transparent.openConnection()).getResponseCode());
        FpaProxyServiceDiagnosisInfo diagnosis = service.getDiagnosisInfo();
        System.out.println("install id " + diagnosis.installId + ", instance id " + diagnosis.instanceId);
        System.out.println("version " + FpaProxyService.getSdkVersion() + ", " + FpaProxyService.getSdkBuildInfo());
        service.stop();
    }
}
