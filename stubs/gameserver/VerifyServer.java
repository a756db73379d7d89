// Small working replacement for the game's purchase verify server (the JDK's HttpServer on
// 127.0.0.1). It checks each purchase's signature with the public key it was started with and
// credits each orderId once: {"err":0}; a bad signature or a missing field: {"err":1}; an order
// credited before: {"err":2}.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class VerifyServer {
    private final HttpServer server;
    private final PublicKey publicKey;
    private final Set<String> credited = new HashSet<>();
    private final AtomicInteger requests = new AtomicInteger();

    public VerifyServer(int port, String base64PublicKey) throws IOException, GeneralSecurityException {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64PublicKey)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int err = verify(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] answer = ("{\"err\":" + err + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized int verify(String body) {
        try {
            JSONObject request = new JSONObject(body);
            String purchaseData = request.getString("purchaseData");
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(request.getString("signature")))) return 1;
            request.getString("userId");
            request.getInt("appId");
            return credited.add(new JSONObject(purchaseData).getString("orderId")) ? 0 : 2;
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            return 1;
        }
    }

    /** java gameserver.VerifyServer PORT BASE64_PUBLIC_KEY */
    public static void main(String[] args) throws Exception {
        VerifyServer server = new VerifyServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("verify server at " + server.url());
    }
}
