package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.wireless.messaging.Message;

import org.microemu.microedition.ImplementationInitialization;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the activation server (PAS), a licence and billing server that is not rebuilt. It
 * prints each SMS and HTTP request it receives and always refuses: no SMS comes back, and the HTTP
 * answer carries no AKEY line. Started with "--impl standin.PasStandIn", it takes the HTTP
 * requests on the port that -Dhttp.proxyPort names, so that -Dhttp.proxyHost=127.0.0.1 points
 * server.example at it.
 */
public class PasStandIn implements ImplementationInitialization, HttpHandler {

    static void receive(Message message) {
        System.out.println("PAS stand-in received SMS to " + message.getAddress() + ": "
                + ((SmsMessage) message).payload());
        System.out.println("PAS stand-in refuses: no activation");
    }

    public void handle(HttpExchange exchange) throws IOException {
        System.out.println("PAS stand-in received HTTP " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI());
        System.out.println("PAS stand-in refuses: no activation");
        byte[] answer = "<RESULT>REFUSED</RESULT>\n".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public void registerImplementation(Map parameters) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
            server.createContext("/", this);
            server.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
