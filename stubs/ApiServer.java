// Stand-in for the career board API server: the device-token registration that the app posts.
// Run: java stubs/ApiServer.java PORT; the app's API is then http://localhost:PORT/
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> tokens = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/devicetoken", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && !kv[1].isEmpty()) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String token = form.get("fcmtoken"), device = form.get("deviceid"), reply = "200,\"message\":\"Token saved";
            if (token == null || device == null) {
                reply = "400,\"message\":\"" + (token == null ? "fcmtoken" : "deviceid") + " is missing";
            } else {
                tokens.put(device, token);
                System.out.println("Stored token " + token + " for device " + device);
            }
            byte[] body = ("{\"status\":" + reply + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
