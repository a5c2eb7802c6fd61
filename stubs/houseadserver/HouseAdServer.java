// Stand-in for the house-ad server behind http://ads.example/house/, which can't be had here. It
// serves the files kept beside this one (fullscreenad.html: the advertised package, and
// fullscreenad.jpg: its image) on a free loopback port. The app's address stays as written:
// useAsProxy points this JVM's http proxy at the stand-in.
package houseadserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class HouseAdServer {
    private static final File FILES = new File("stubs/houseadserver");
    private final HttpServer server;

    public HouseAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/house/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(FILES, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** Sends this JVM's plain http requests through the stand-in, whatever host they name. */
    public HouseAdServer useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    /** Stops answering; requests still sent through it as a proxy are refused. */
    public void stop() {
        server.stop(0);
    }
}
