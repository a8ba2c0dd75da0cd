/*
 * Imitates a home router's admin web site on loopback, using the JDK HttpServer, with a page set
 * chosen by Kind: TP_LINK, XFINITY, or a bare title page for OTHER. Devices, the host list, access
 * rules and the block list live in memory, so requests that add or block change what later pages
 * list. A daemon thread answers SSDP searches on its own loopback UDP socket, and each answer
 * points at a /upnp/ description on the same web site. /vendor/ gives a device's maker by dashed
 * MAC. start must run before baseUrl, ssdpAddress, vendorUrl or stop, since they read the server
 * and socket it creates. All HTTP handling, addDevice and snapshot lock the same object, so
 * devices may be added while the site is running.
 */
package com.allefen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the home router, a device: a TP-Link or Xfinity admin web site (or a router of no
 * known kind) on loopback. It keeps its devices, host list, access rules and block list in
 * memory, so blocking really changes what it lists. It also answers SSDP searches and
 * description requests for its UPnP devices, and MAC-vendor lookups for its devices' makers.
 */
public class RouterStandIn {

    /** The admin web site it serves. */
    public enum Kind { TP_LINK, XFINITY, OTHER }

    private static class Device {
        String mac;
        String ip;
        String name;
        String vendor;
        String friendlyName;
    }

    private static class Rule {
        String name;
        boolean enabled;
    }

    private final Kind kind;
    private final String adminPassword;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<String> hosts = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();
    private final Map<Integer, String> blocked = new LinkedHashMap<>();
    private String token;
    private String session;
    private String csrf;
    private int nextBlockId = 1;
    private HttpServer server;
    private DatagramSocket ssdp;

    public RouterStandIn(Kind kind, String adminPassword) {
        this.kind = kind;
        this.adminPassword = adminPassword;
    }

    /** A device on the network; mac as "AA:BB:CC:DD:EE:FF"; friendlyName null for no UPnP. */
    public synchronized RouterStandIn addDevice(String mac, String ip, String name, String vendor, String friendlyName) {
        Device device = new Device();
        device.mac = mac.toUpperCase();
        device.ip = ip;
        device.name = name;
        device.vendor = vendor;
        device.friendlyName = friendlyName;
        devices.put(device.mac, device);
        return this;
    }

    /** Starts the web site and the SSDP answerer on loopback; returns the site's base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        // Listens for unicast datagrams on an ephemeral loopback port, unlike a UPnP device, which
        // joins the SSDP multicast group on port 1900.
        ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread answerer = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches();
            }
        }, "RouterStandIn-SSDP");
        answerer.setDaemon(true);
        answerer.start();
        return baseUrl();
    }

    public void stop() {
        server.stop(0);
        ssdp.close();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "host:port" of the SSDP answerer. */
    public String ssdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    /** Base URL of the MAC-vendor lookup. */
    public String vendorUrl() {
        return baseUrl() + "vendor/";
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(request);
                // Answers any datagram that begins with M-SEARCH, whatever its ST or MX. A UPnP
                // device answers only search targets it matches. Each reply here carries only ST
                // and LOCATION, without the CACHE-CONTROL, EXT, SERVER and USN headers that UPnP
                // requires.
                if (!new String(request.getData(), 0, request.getLength()).startsWith("M-SEARCH")) {
                    continue;
                }
                for (Device device : snapshot()) {
                    if (device.friendlyName != null) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://" + device.ip + ":"
                                + server.getAddress().getPort() + "/upnp/" + device.mac.replace(":", "") + ".xml\r\n\r\n").getBytes();
                        ssdp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized List<Device> snapshot() {
        return new ArrayList<>(devices.values());
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(read(exchange.getRequestBody())));
        if (path.startsWith("/vendor/")) {
            reply(exchange, 200, vendor(path.substring(8)));
        } else if (path.startsWith("/upnp/")) {
            reply(exchange, 200, description(path.substring(6, path.length() - 4)));
        } else if (kind == Kind.TP_LINK) {
            tpLink(exchange, path, params);
        } else if (kind == Kind.XFINITY) {
            xfinity(exchange, path, params);
        } else {
            reply(exchange, 200, "<html><title>Router</title></html>");
        }
    }

    private void tpLink(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (path.equals("/")) {
            reply(exchange, 200, "<html><title>TP-LINK Wireless N Router</title></html>");
        } else if (path.equals("/userRpm/LoginRpm.htm")) {
            String cookie = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")), "UTF-8");
            String login = cookie.startsWith("Authorization=Basic ")
                    ? new String(Base64.getMimeDecoder().decode(cookie.substring(20))) : "";
            if (login.equals("admin:" + adminPassword)) {
                token = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                reply(exchange, 200, "<script>window.parent.location.href = \"" + baseUrl() + token + "/userRpm/Index.htm\";</script>");
            } else {
                reply(exchange, 200, "<html><body>Login</body></html>");
            }
        } else if (token == null || !path.startsWith("/" + token + "/userRpm/")) {
            reply(exchange, 200, "<html><body>Login</body></html>");
        } else if (path.endsWith("LanArpBindingListRpm.htm")) {
            StringBuilder rows = new StringBuilder();
            int i = 1;
            for (Device device : devices.values()) {
                rows.append('"').append(i++).append("\",\"").append(dashed(device.mac)).append("\",\"").append(device.name)
                        .append("\",\"").append(device.ip).append("\",\n");
            }
            reply(exchange, 200, array("arpList", rows));
        } else if (path.endsWith("AccessCtrlHostsListsRpm.htm")) {
            String mac = params.get("mac_addr");
            if (mac != null && !hosts.contains(mac)) {
                hosts.add(mac);
            }
            StringBuilder rows = new StringBuilder();
            for (String host : hosts) {
                rows.append('"').append(host).append("\",\"").append(host).append("\",\n");
            }
            reply(exchange, 200, array("hostList", rows));
        } else if (path.endsWith("AccessCtrlAccessRulesRpm.htm")) {
            if (params.containsKey("enableId")) {
                int number = Integer.parseInt(params.get("enableId"));
                if (number >= 1 && number <= rules.size()) {
                    rules.get(number - 1).enabled = "1".equals(params.get("enable"));
                }
            } else if (params.containsKey("rule_name")) {
                Rule rule = new Rule();
                rule.name = params.get("rule_name");
                rules.add(rule);
            }
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < rules.size(); i++) {
                rows.append('"').append(rules.get(i).name).append("\",'").append(i + 1)
                        .append("','0','255','255','0','0',").append(rules.get(i).enabled ? 1 : 0).append(",\n");
            }
            reply(exchange, 200, array("accessRules", rows));
        } else if (path.endsWith("LogoutRpm.htm")) {
            token = null;
            reply(exchange, 200, "<html><body>Login</body></html>");
        } else {
            reply(exchange, 404, "");
        }
    }

    private void xfinity(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        boolean loggedIn = session != null && String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains(session);
        if (path.equals("/")) {
            StringBuilder rows = new StringBuilder();
            for (Device device : devices.values()) {
                rows.append("<tr><td headers=\"host-name\">").append(device.name).append("</td><td headers=\"mac-address\">")
                        .append(device.mac).append("</td><td headers=\"connection-type\">Wi-Fi</td></tr>\n");
            }
            reply(exchange, 200, "<html><title>Xfinity Gateway</title><table>\n" + rows + "</table></html>");
        } else if (path.equals("/check.php")) {
            if ("admin".equals(params.get("username")) && adminPassword.equals(params.get("password"))) {
                session = UUID.randomUUID().toString();
                csrf = UUID.randomUUID().toString();
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                exchange.getResponseHeaders().add("Location", "at_a_glance.php");
                reply(exchange, 302, "");
            } else {
                reply(exchange, 200, "<html>Incorrect password for admin</html>");
            }
        } else if (!loggedIn) {
            reply(exchange, 200, "<html>Please login first</html>");
        } else if (path.equals("/managed_devices.php")) {
            exchange.getResponseHeaders().add("X-Csrf-Token", csrf);
            StringBuilder rows = new StringBuilder();
            for (Map.Entry<Integer, String> entry : blocked.entrySet()) {
                Device device = devices.get(entry.getValue());
                rows.append("<tr><td headers=\"blocked-device-name\">").append(device == null ? "" : device.name)
                        .append("</td><td headers=\"blocked-mac-address\">").append(entry.getValue())
                        .append("</td><td><a href=\"managed_devices_edit_blocked.php?id=").append(entry.getKey())
                        .append("\">Edit</a></td></tr>\n");
            }
            reply(exchange, 200, "<html><table>\n" + rows + "</table></html>");
        } else if (path.equals("/actionHandler/ajax_managed_devices.php")
                && csrf.equals(exchange.getRequestHeaders().getFirst("X-Csrf-Token"))) {
            String action = params.get("action");
            String mac = String.valueOf(params.get("mac")).toUpperCase();
            if ("enable".equals(action)) {
                reply(exchange, 200, "{\"status\":\"success\"}");
            } else if ("block".equals(action) && devices.containsKey(mac)) {
                if (!blocked.containsValue(mac)) {
                    blocked.put(nextBlockId++, mac);
                }
                reply(exchange, 200, "{\"status\":\"success\"}");
            } else if ("allow".equals(action) && params.get("id") != null && params.get("id").matches("\\d+")
                    && blocked.remove(Integer.parseInt(params.get("id"))) != null) {
                reply(exchange, 200, "{\"status\":\"success\"}");
            } else {
                reply(exchange, 400, "Invalid Inputs");
            }
        } else {
            reply(exchange, 403, "Invalid Inputs");
        }
    }

    private String vendor(String dashedMac) {
        Device device = devices.get(dashedMac.replace("-", ":").toUpperCase());
        return device == null ? "" : device.vendor;
    }

    private String description(String mac) {
        for (Device device : devices.values()) {
            if (device.mac.replace(":", "").equals(mac)) {
                return "<?xml version=\"1.0\"?><root><device><friendlyName>" + device.friendlyName
                        + "</friendlyName><manufacturer>" + device.vendor + "</manufacturer></device></root>";
            }
        }
        return "";
    }

    private static String dashed(String mac) {
        return mac.replace(":", "-");
    }

    private static String array(String name, StringBuilder rows) {
        return "<script>\nvar " + name + " = new Array(\n" + rows + "0,0 );\n</script>";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
