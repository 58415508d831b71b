/*
 * Stand-in for the web sites the app names (www.weedref.example, www.plantguide.example,
 * www.downloads.example, www.cropguide.example): a small HTTP server on 127.0.0.1 that serves the
 * sample files under stubs/web/<host>/<path>, and 404 for anything else. The app's addresses stay
 * as they are: start() points the JVM's http.proxyHost / http.proxyPort at this server, so each
 * request arrives here with its host and path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class WebServer
{
    private static HttpServer server;
    private static File root = new File("stubs/web");

    /** Starts the server on a free port and points the JVM's HTTP proxy settings at it. */
    public static synchronized void start() throws IOException
    {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Stops the server; the proxy settings stay, so the app's requests then fail to connect. */
    public static synchronized void stop()
    {
        if (server != null)
            server.stop(0);
        server = null;
    }

    static void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        if ("www.cropguide.example".equals(host) && PaymentService.PATH.equals(path)) { PaymentService.handle(exchange); return; }
        if ("www.cropguide.example".equals(host) && LicenceServer.PATH.equals(path)) { LicenceServer.handle(exchange); return; }
        File file = new File(root, host + path);
        String base = root.getCanonicalPath() + File.separator;
        if (host == null || !file.getCanonicalPath().startsWith(base) || !file.isFile())
        {
            send(exchange, 404, "Not found".getBytes());
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
