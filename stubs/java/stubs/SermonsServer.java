/*
 * Stand-in for the sermons server, sermons.example and www.sermons.example: serves the files under
 * stubs/www at the paths that the app asks for, over http on port 80 and https on port 443 of this
 * machine, with the key that the build makes in target/stubs.p12. stubs/hosts points the two
 * names here.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SermonsServer {

    /**
     * Starts the server once in this JVM; later calls, from any class loader, find it up. The https
     * server is kept as "stubs.https" in the system properties, where a test can add a path of its
     * own, as one whose connection drops partway.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get("stubs.https") != null) return;
        HttpHandler files = exchange -> {
            File file = new File("stubs/www" + exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        };
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", files);
        https.createContext("/", files);
        http.start();
        https.start();
        System.getProperties().put("stubs.https", https);
    }
}
