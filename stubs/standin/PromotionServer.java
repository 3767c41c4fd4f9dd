/*
 * Stand-in for the promotion server. It serves one folder over HTTP on 127.0.0.1:
 * /crosspromo/interstitiel_android.php?app=P answers with the campaign file P.xml, any other path
 * with that file (images, videos); a missing file gives 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PromotionServer {
    private final HttpServer server;

    /** Starts serving folder on port, or on a free port when port is 0. */
    public PromotionServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            File file = new File(folder, path);
            if (path.equals("/crosspromo/interstitiel_android.php")) {
                file = new File(folder, (query == null ? "" : query.replaceFirst("^app=", "")) + ".xml");
            }
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The address to give Utils.promotionServer. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
