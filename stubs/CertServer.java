// Stand-in for the trial's certificate server: a small HTTP server on the loopback that always
// refuses. Every request is answered with the refuse marker that TrialGame names. The MIDlet is
// pointed at it by the application property AGES-MNT-URL in stubs/trial.jad.
// Run: java -cp target/test-classes CertServer PORT

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class CertServer {

    public static final byte[] REFUSE = "APDATA__REFUSE".getBytes();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, REFUSE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSE);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
