/*
 * Stand-in for the payment gateway that the plug-in talks to: the real one can't be had here.
 * It answers POST /cpServer (Init.Req, CheckOrder.Req, GetCardInfo.Req, OrderPay.Req,
 * GetFeedback.Req) and GET /supportBank.jsp from gateway-data.txt, on the address and with the
 * transport key of the plug-in's own settings (src/main/assets/chinapay_config.properties).
 * It moves no money: a paid order is only marked paid. JDK only; start it with
 *   java stubs/StubGateway.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubGateway {
    private final String transportKey;
    private final Map<String, String[]> merchants = new HashMap<>();
    private final Map<String, String[]> orders = new HashMap<>();
    private final Map<String, String[]> cards = new HashMap<>();
    private final List<String[]> banks = new ArrayList<>();
    private final Map<String, byte[]> pinKeys = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final List<String> feedback = new ArrayList<>();
    private final HttpServer server;

    private StubGateway(Path config, Path data) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(config)) {
            settings.load(in);
        }
        transportKey = settings.getProperty("transportKey");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("merchant")) {
                merchants.put(f[1], f);
            } else if (f[0].equals("order")) {
                orders.put(f[1] + "/" + f[2], f);
            } else if (f[0].equals("card")) {
                cards.put(f[1], f);
            } else if (f[0].equals("bank")) {
                banks.add(f);
            }
        }
        URI address = URI.create(settings.getProperty("serverAddress"));
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/cpServer", this::cpServer);
        server.createContext("/supportBank.jsp", this::supportBank);
    }

    public static StubGateway start(Path config, Path data) throws IOException {
        StubGateway gateway = new StubGateway(config, data);
        gateway.server.start();
        return gateway;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get("src/main/assets/chinapay_config.properties"), Paths.get("stubs/gateway-data.txt"));
        System.out.println("stand-in gateway running; Ctrl-C stops it");
    }

    public void stop() {
        server.stop(0);
    }

    /** The suggestions received, each as "mobile: text". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private void supportBank(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String[] bank : banks) {
            body.append("<bank>").append(field("bankName", bank[1])).append(field("debitFlag", bank[2])).append("</bank>");
        }
        send(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay application=\"SupportBank.Rsp\">" + body + "</CpPay>");
    }

    private synchronized void cpServer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Element request;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(transportKey.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] xml = cipher.doFinal(Base64.getDecoder().decode(body.trim()));
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            send(exchange, signed("Error.Rsp", field("errorCode", "9910") + field("errorMessage", "报文解密失败")));
            return;
        }
        String application = request.getAttribute("application");
        String reply;
        if (application.equals("Init.Req")) {
            reply = init(request);
        } else if (application.equals("CheckOrder.Req")) {
            reply = checkOrder(request);
        } else if (application.equals("GetCardInfo.Req")) {
            reply = cardInfo(request);
        } else if (application.equals("OrderPay.Req")) {
            reply = pay(request);
        } else if (application.equals("GetFeedback.Req")) {
            feedback.add(text(request, "mobileNumber") + ": " + text(request, "comments"));
            reply = result("0000", "提交成功");
        } else {
            reply = field("errorCode", "9911") + field("errorMessage", "不支持的交易");
        }
        send(exchange, signed(application.replace(".Req", ".Rsp"), reply));
    }

    private String init(Element request) {
        String[] merchant = merchants.get(text(request, "merchantId"));
        if (merchant == null) {
            return result("1001", "商户不存在");
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String keyVersion = String.valueOf(pinKeys.size() + 1);
        pinKeys.put(keyVersion, key);
        return result("0000", "成功") + field("pinKey", hex(key)) + field("keyVersion", keyVersion)
                + field("configHash", digest(merchant[4] + request.getAttribute("terminalPhysicalNo")));
    }

    // The order of a request, or null where the merchant's signature or the order key does not hold.
    private String[] order(Element request) {
        String[] order = orders.get(text(request, "merchantId") + "/" + text(request, "merchantOrderId"));
        String[] merchant = merchants.get(text(request, "merchantId"));
        if (order == null || !order[4].equals(text(request, "orderKey"))) {
            return null;
        }
        String signed = order[1] + order[2] + text(request, "merchantOrderTime") + order[4] + merchant[3];
        return digest(signed).equals(text(request, "sign")) ? order : null;
    }

    private String checkOrder(Element request) {
        String[] order = order(request);
        if (order == null) {
            return result("2001", "订单不存在或签名错误");
        }
        if (paid.contains(order[1] + "/" + order[2])) {
            return result("2002", "订单已支付");
        }
        StringBuilder reply = new StringBuilder(result("0000", "成功")).append(field("payType", order[3]))
                .append(field("merchantName", merchants.get(order[1])[2])).append(field("productName", order[5]))
                .append(field("orderAmt", order[6])).append(field("realName", order[7])).append(field("idType", order[8]))
                .append(field("idNo", order[9])).append(field("pan", order[10])).append(field("mobileNumber", order[11]))
                .append(field("email", order[12]));
        if (order[13].equals("y")) {
            reply.append(field("panType", cards.get(order[10])[2])).append(field("panTypeName", cards.get(order[10])[3]));
        }
        return reply.toString();
    }

    private String cardInfo(Element request) {
        String[] card = cards.get(text(request, "pan"));
        if (card == null) {
            return result("3001", "卡号不存在");
        }
        return result("0000", "成功") + field("panType", card[2]) + field("panTypeName", card[3]);
    }

    private String pay(Element request) {
        String[] order = order(request);
        if (order == null) {
            return result("2001", "订单不存在或签名错误");
        }
        if (paid.contains(order[1] + "/" + order[2])) {
            return result("2002", "订单已支付");
        }
        String[] card = cards.get(text(request, "pan"));
        if (card == null) {
            return result("3001", "卡号不存在");
        }
        if (card[2].equals("01")) {
            if (!card[5].equals(text(request, "panData")) || !card[6].equals(text(request, "cvn2"))) {
                return result("3003", "有效期或CVN2错误");
            }
        } else if (!card[4].equals(pin(text(request, "pin"), card[1], pinKeys.get(text(request, "keyVersion"))))) {
            return result("3002", "密码错误");
        }
        paid.add(order[1] + "/" + order[2]);
        return result("0000", "交易成功");
    }

    // Undoes the PIN block: triple DES with the key handed out at Init, then the card number's field.
    private static String pin(String pinBlock, String pan, byte[] key) {
        if (key == null || pinBlock.length() != 16) {
            return null;
        }
        try {
            byte[] fullKey = new byte[24];
            System.arraycopy(key, 0, fullKey, 0, 16);
            System.arraycopy(key, 0, fullKey, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fullKey, "DESede"));
            byte[] block = cipher.doFinal(unhex(pinBlock));
            String digits = pan.substring(0, pan.length() - 1);
            byte[] panField = unhex("0000" + ("000000000000" + digits).substring(digits.length()));
            for (int i = 0; i < 8; i++) {
                block[i] ^= panField[i];
            }
            String field = hex(block);
            return field.substring(2, 2 + Integer.parseInt(field.substring(1, 2), 16));
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element request, String name) {
        NodeList nodes = request.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String result(String code, String desc) {
        return field("respCode", code) + field("respDesc", desc);
    }

    // "-" leaves the element out.
    private static String field(String name, String value) {
        if (value.equals("-")) {
            return "";
        }
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private String signed(String application, String body) {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay application=\"" + application + "\">" + body;
        return head + "<sign>" + digest(head + "</CpPay>" + transportKey) + "</sign></CpPay>";
    }

    private static void send(HttpExchange exchange, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String digest(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
