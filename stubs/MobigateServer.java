/*
 * Stand-in for the Mobigate upload server, which can't be had here. Plain JDK, started from the
 * project's root as
 *     java stubs/MobigateServer.java [folder]
 * It serves HTTPS on port 443 of 127.0.0.1 with a certificate for mobigate.example, which keytool
 * makes in stubs/mobigate.p12 when that keystore is missing. A PUT with Basic auth for the pair the
 * plug-in sends and a body that isn't empty is stored as the file <folder>/<path> and answered 200;
 * other or missing credentials get 401, an empty body 400. It prints one line per request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MobigateServer {

    static final File KEYSTORE = new File("stubs/mobigate.p12");
    static final String STORE_PASSWORD = "changeit";
    static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString(
            "USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8));

    public static void main(String[] args) throws Exception {
        final Path folder = Path.of(args.length > 0 ? args[0] : "target/mobigate");
        if (!KEYSTORE.exists()) {
            final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            final int exit = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEYSTORE.getPath(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-alias", "mobigate",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=mobigate.example", "-ext", "SAN=dns:mobigate.example")
                    .inheritIO().start().waitFor();
            if (exit != 0)
                throw new IllegalStateException("keytool failed with exit code " + exit);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(KEYSTORE, STORE_PASSWORD.toCharArray()), STORE_PASSWORD.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        System.out.println("Mobigate stand-in on https://mobigate.example (127.0.0.1:443), storing into " + folder);
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final int status;
        if (!"PUT".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (body.length == 0) {
            status = 400;
        } else {
            final Path file = folder.resolve(path.substring(1));
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            status = 200;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body.length + " bytes -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
