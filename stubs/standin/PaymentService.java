/*
 * Stand-in for the vendor's payment (billing) service at http://www.cropguide.example/subscription/purchase,
 * which the purchase dialog sends its order to. The real service is not rebuilt: this one takes no
 * payment and answers unpaid. Only a test's own call to setPaid(true) makes it answer paid, and the
 * key it then returns carries no vendor signature, so the app's check refuses it.
 * Answer: first line PAID or UNPAID, second line the key (paid) or the reason (unpaid).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class PaymentService
{
    public static final String PATH = "/subscription/purchase";

    private static boolean paid = false;
    private static int orders = 0;
    private static String lastOrder = "";

    /** For a test only: makes the next answers paid (true) or unpaid (false). */
    public static synchronized void setPaid(boolean value)
    {
        paid = value;
    }

    /** Orders received since the last reset(), and the form of the last one. */
    public static synchronized int orders()
    {
        return orders;
    }

    public static synchronized String lastOrder()
    {
        return lastOrder;
    }

    public static synchronized void reset()
    {
        paid = false;
        orders = 0;
        lastOrder = "";
    }

    static synchronized void handle(HttpExchange exchange) throws IOException
    {
        orders++;
        lastOrder = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (paid)
        {
            // A key for a year ahead, unsigned: the stand-in holds no private key
            long day = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) + 365;
            answer = "PAID\n" + day + "-UNSIGNED";
        }
        else
            answer = "UNPAID\nThe payment was not accepted: this payment service takes no payments.";
        WebServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }
}
