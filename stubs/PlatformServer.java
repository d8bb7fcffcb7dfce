// A stand-in for the platform server, to try the SDK on this machine: it answers record_share_data
// alone. Run: java stubs/PlatformServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Parses the form body sent to /record_share_data, replies error_code 1 naming the first empty
 * required field, otherwise prints the form and replies 0.
 */
public class PlatformServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/record_share_data", exchange -> {
            Map<String, String> form = new HashMap<>();
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
            while (body.hasNext()) {
                String[] pair = body.next().split("=", 2);
                form.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
            }
            String answer = "{\"error_code\":0}";
            for (String field : new String[] {"timestamp", "event_name", "device_id", "uid", "player_id", "value_1", "value_2", "value_3"}) {
                if (form.getOrDefault(field, "").isEmpty()) {
                    answer = "{\"error_code\":1,\"error_msg\":\"missing " + field + "\"}";
                    form = null;
                    break;
                }
            }
            if (form != null) {
                System.out.println("share " + form);
            }
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
