// Replacement for the app's own server (baslat.php, cleardata.php), which cannot be had here.
// Start it from the project folder: java stubs/AppServer.java (https://localhost:8443/, the app_server_ssl setting).
// What it answers comes from stubs/appserver.properties; the devices it registers are kept while it runs.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class AppServer {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new FileReader("stubs/appserver.properties", StandardCharsets.UTF_8));
        Map<String, String> devices = new HashMap<>();
        SecureRandom random = new SecureRandom();
        int[] lastDeviceNo = {0};
        System.setProperty("javax.net.ssl.keyStore", "stubs/appserver.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "appserver");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            String path = exchange.getRequestURI().getPath();
            String deviceNo = form.getOrDefault("DeviceNo", "");
            String answer;
            if (path.endsWith("/baslat.php")) {
                if (!form.getOrDefault("DeviceHash", "").equals(devices.get(deviceNo))) {
                    deviceNo = String.valueOf(++lastDeviceNo[0]);
                    devices.put(deviceNo, String.format("%016x", random.nextLong()));
                }
                StringBuilder json = new StringBuilder("{\"DeviceNo\":" + deviceNo + ",\"DeviceHash\":\"" + devices.get(deviceNo)
                        + "\",\"updateStatus\":" + !settings.getProperty("latestVersion").equals(form.get("appversion")));
                for (String key : settings.stringPropertyNames()) {
                    String value = settings.getProperty(key);
                    json.append(",\"").append(key).append("\":")
                            .append(value.matches("true|false|\\d+") ? value : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                }
                answer = json.append('}').toString();
            } else if (path.endsWith("/cleardata.php")) {
                answer = devices.remove(deviceNo, form.get("DeviceHash")) ? "ok" : "unknown device";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            System.out.println(path + " " + form + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("App server on https://localhost:8443/");
    }
}
