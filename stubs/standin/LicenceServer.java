/*
 * Stand-in for the licence server at http://www.cropguide.example/licence/check, which the app's
 * Licensing task asks whether this install is licensed. The real server can't be had: this one
 * always refuses, answering NOT_LICENSED.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenceServer
{
    public static final String PATH = "/licence/check";

    static void handle(HttpExchange exchange) throws IOException
    {
        WebServer.send(exchange, 200, "NOT_LICENSED".getBytes(StandardCharsets.UTF_8));
    }
}
