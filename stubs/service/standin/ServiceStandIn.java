/*
 * Stand-in for the app's service, which can't be had here. An HTTPS server on 127.0.0.1:443 (its key
 * in keystore.p12, the app's host names mapped to it by the hosts file) that answers the SOAP
 * operations under /WSV5/, the portal's pages under /Menu/ and the reports under /redeemreport/. It
 * works on the records of seed.tsv and keeps what the calls change while it runs; mails are only
 * recorded. A report is plain text rows, whichever format is asked for.
 * Started by ServiceStandIn.start() from the tests and the start example, or on its own:
 * java -cp target/test-classes standin.ServiceStandIn
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServiceStandIn {

    static final File DIR = new File(System.getProperty("standin.dir", "stubs/service"));
    private static final char[] PASSWORD = "standin".toCharArray();
    private static ServiceStandIn running;

    /** A business or a driver. */
    static final class Account {
        String id, email, password, name, type, address;
    }

    static final class Customer {
        String ucid, name, gender;
    }

    static final class Voucher {
        String code, business, customer, value, description, issued, type, templateCode, templateMsg, discountCode, image;
        int id;
        String redeemed, authorisation;
    }

    static final class Order {
        String id, customer, business, orderNo, item, quantity, itemAmount, address, phone, minutes, date, payment, amount,
                distance, deliveryPrice, currency, driver, status;
    }

    final Map<String, Account> businesses = new LinkedHashMap<>();
    final Map<String, Account> drivers = new LinkedHashMap<>();
    final Map<String, Customer> customers = new HashMap<>();
    final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, Integer> stamps = new HashMap<>();
    final Map<String, String> reports = new HashMap<>();
    final List<String> mails = new ArrayList<>();
    private int authorisations;

    /** Starts the stand-in once; where the port is already taken, the stand-in there serves. */
    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        ServiceStandIn standIn = new ServiceStandIn();
        standIn.load(new File(DIR, "seed.tsv"));
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DIR, "keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "service-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", standIn::handle);
        server.start();
        running = standIn;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Service stand-in on https://127.0.0.1:443 (seed " + new File(DIR, "seed.tsv") + ")");
    }

    void load(File seed) throws IOException {
        for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "business":
                case "driver": {
                    Account a = new Account();
                    a.id = f[1];
                    a.email = f[2];
                    a.password = f[3];
                    a.name = f[4];
                    if (f[0].equals("business")) {
                        a.type = f[5];
                        a.address = f[6];
                        businesses.put(a.id, a);
                    } else {
                        drivers.put(a.id, a);
                    }
                    break;
                }
                case "customer": {
                    Customer c = new Customer();
                    c.ucid = f[1];
                    c.name = f[2];
                    c.gender = f[3];
                    customers.put(c.ucid, c);
                    break;
                }
                case "voucher": {
                    Voucher v = new Voucher();
                    v.code = f[1];
                    v.business = f[2];
                    v.customer = f[3];
                    v.value = f[4];
                    v.description = f[5];
                    v.issued = f[6];
                    v.type = f[7];
                    v.templateCode = f[8];
                    v.templateMsg = f[9];
                    v.discountCode = f[10];
                    v.image = f[11];
                    v.id = vouchers.size() + 1;
                    vouchers.put(v.code, v);
                    break;
                }
                case "order": {
                    Order o = new Order();
                    o.id = f[1];
                    o.customer = f[2];
                    o.business = f[3];
                    o.orderNo = f[4];
                    o.item = f[5];
                    o.quantity = f[6];
                    o.itemAmount = f[7];
                    o.address = f[8];
                    o.phone = f[9];
                    o.minutes = f[10];
                    o.date = f[11];
                    o.payment = f[12];
                    o.amount = f[13];
                    o.distance = f[14];
                    o.deliveryPrice = f[15];
                    o.currency = f[16];
                    o.driver = f[17].equals("-") ? null : f[17];
                    o.status = f[18].equals("-") ? null : f[18];
                    orders.add(o);
                    break;
                }
                default:
                    throw new IOException("Unknown seed record: " + line);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            synchronized (this) {
                if (path.startsWith("/WSV5/")) {
                    type = "text/xml; charset=utf-8";
                    body = soap(path.substring(6), exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/images/") && new File(DIR, path.substring(8)).isFile()) {
                    type = "image/png";
                    body = Files.readAllBytes(new File(DIR, path.substring(8)).toPath());
                } else if (path.startsWith("/Menu/")) {
                    type = "text/html; charset=utf-8";
                    body = portal(path.substring(6), query).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/redeemreport/") && path.contains(".php")) {
                    type = "application/json";
                    body = ("{\"message\":\"" + report(path.endsWith("redeem_report2.php"), query) + "\"}").getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/redeemreport/") && reports.containsKey(path.substring(14))) {
                    body = reports.get(path.substring(14)).getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            type = "text/xml; charset=utf-8";
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One SOAP operation: its parameters are the children of the element inside the Body's operation element. */
    private String soap(String endpoint, byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element operation = firstElement(factory.newDocumentBuilder().parse(new ByteArrayInputStream(request))
                .getElementsByTagNameNS("*", "Body").item(0));
        Element holder = firstElement(operation);
        if (holder == null || !holder.getLocalName().equals(operation.getLocalName())) {
            holder = operation;
        }
        Map<String, String> p = new HashMap<>();
        for (Node n = holder.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                p.put(n.getLocalName(), n.getTextContent());
            }
        }
        String key;
        String answer;
        switch (endpoint.replace("?wsdl", "")) {
            case "WSBusinessLogin.php":
                answer = login(businesses, key = p.get("UCID"), p.get("PASSWORD"));
                break;
            case "WSDriverLogin.php":
                answer = login(drivers, key = p.get("UCID"), p.get("PASSWORD"));
                break;
            case "WSForgetPassword_redeem.php":
                answer = passwordReset(businesses, key = p.get("EMAIL"));
                break;
            case "WSForgetPassword_driver.php":
                answer = passwordReset(drivers, key = p.get("EMAIL"));
                break;
            case "WSDriver_register.php":
                answer = register(p, key = p.get("EMAIL"));
                break;
            case "WSRedeemStatus.php":
                answer = redeem(key = p.get("UCID"), p.get("VOUCHERID"));
                break;
            case "WSStampRedeem.php":
                answer = stamp(key = p.get("PRPersonal"), p.get("BSBusiness"));
                break;
            case "WSDeliveryDetails.php":
                answer = orderDetail(key = p.get("UCID"), p.get("COMUCID"), p.get("ORDERNO"), p.get("DRIVERID"));
                break;
            case "WSDriverHistory.php":
                answer = history(key = p.get("UCID"));
                break;
            default:
                throw new IOException("Unknown operation " + endpoint);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<ns1:" + operation.getLocalName() + "Response xmlns:ns1=\"urn:server\"><return>" + encrypt(key, answer) + "</return></ns1:"
                + operation.getLocalName() + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private String login(Map<String, Account> accounts, String user, String passwordMd5) throws Exception {
        Account account = find(accounts, user);
        if (account == null || !md5(account.password).equals(passwordMd5)) {
            return error("Wrong user name or password");
        }
        return ok("Welcome " + account.name) + el("UCID", account.id) + el("NAME", account.name) + "</RESULT>";
    }

    private String passwordReset(Map<String, Account> accounts, String email) {
        Account account = find(accounts, email);
        if (account == null || !account.email.equalsIgnoreCase(email)) {
            return "<RESULT>" + el("STATUS", "ERROR") + el("MESSAGE", "No account has the email " + email) + "</RESULT>";
        }
        mails.add("To " + account.email + ": your password is " + account.password);
        return "<RESULT>" + el("STATUS", "OK") + el("MESSAGE", "Your password has been sent to " + account.email) + "</RESULT>";
    }

    private String register(Map<String, String> p, String email) {
        if (find(drivers, email) != null) {
            return error("The email " + email + " is already registered");
        }
        if (p.get("FIRSTNAME").trim().isEmpty() || p.get("PASSWORD").isEmpty() || !email.contains("@")) {
            return error("First name, email and password are needed");
        }
        Account driver = new Account();
        driver.id = "DRV" + (4711 + drivers.size());
        driver.email = email;
        driver.password = p.get("PASSWORD");
        driver.name = (p.get("FIRSTNAME") + " " + p.get("LASTNAME")).trim();
        drivers.put(driver.id, driver);
        return "<RESULT>" + el("STATUS", "OK") + el("MESSAGE_DESCRIPTION", "Welcome " + driver.name + ", your driver id is " + driver.id) + "</RESULT>";
    }

    private String redeem(String business, String code) {
        Voucher v = vouchers.get(code.trim());
        if (v == null || !v.business.equals(business)) {
            return "<RESULT>" + el("STATUS", "ERROR") + "<MESSAGE>" + el("CODE", "404") + el("TEXT", "This voucher is not one of yours") + "</MESSAGE></RESULT>";
        }
        if (v.redeemed != null) {
            return ok("Coupon has been already redeemed on " + v.redeemed) + "</RESULT>";
        }
        v.redeemed = now();
        v.authorisation = "AU" + (100000 + ++authorisations);
        Customer c = customers.get(v.customer);
        return ok("Voucher redeemed") + "<VOUCHER>" + el("UCID", business) + el("USER_NAME", c.name) + el("GENDER", c.gender)
                + el("ISSUED_DATE", v.issued) + el("REDEEMED_DATE", v.redeemed) + el("DESCRIPTION", v.description)
                + el("VOUCHER_VAL", v.value) + el("AUTHORISATION_CODE", v.authorisation)
                + el("LOYALTY_IMAGE", "https://service.example/images/" + v.image) + el("VOUCHER_ID", String.valueOf(v.id))
                + el("VOUCHER_TYPE", v.type) + el("TEMPLATE_CODE", v.templateCode) + el("TEMPLATE_MSG", v.templateMsg)
                + el("DISCOUNT_CODE", v.discountCode) + el("VOUCHER_CODE", v.code) + "</VOUCHER></RESULT>";
    }

    private String stamp(String personal, String business) {
        Customer c = customers.get(personal);
        Account b = businesses.get(business);
        if (c == null || b == null) {
            return "<RESULT>" + el("STATUS", "ERROR") + "<MESSAGE>" + el("CODE", "404") + el("TEXT", "Unknown customer or business") + "</MESSAGE></RESULT>";
        }
        int count = stamps.merge(personal + "#" + business, 1, Integer::sum);
        String text = count + (count == 1 ? " stamp" : " stamps") + " at " + b.name;
        return ok(c.name + " now has " + text) + "<STAMP>" + el("UCID", c.ucid) + el("USER_NAME", c.name) + el("GENDER", c.gender)
                + el("STAMP_TYPE", "Loyalty stamp") + el("STAMP_TEXT", text) + el("DATE", now()) + "</STAMP></RESULT>";
    }

    private String orderDetail(String personal, String business, String orderNo, String driver) {
        for (Order o : orders) {
            if (o.customer.equals(personal) && o.business.equals(business) && o.orderNo.equals(orderNo)) {
                o.driver = driver;
                o.status = "Active";
                return "<RESULT>" + el("STATUS", "OK") + orderData(o, false) + "</RESULT>";
            }
        }
        return error("No order " + orderNo + " of this customer at this business");
    }

    private String history(String driver) {
        StringBuilder answer = new StringBuilder("<RESULT>" + el("STATUS", "OK"));
        for (Order o : orders) {
            if (driver.equals(o.driver)) {
                answer.append(orderData(o, true));
            }
        }
        return answer.append("</RESULT>").toString();
    }

    /** STATUS is the payment in an order's detail, and the order's state in a driver's history; an empty field is left out. */
    private String orderData(Order o, boolean history) {
        Account b = businesses.get(o.business);
        return ("<ORDER_DATA>" + el("ID", o.id) + el("UCID_NAME", customers.get(o.customer).name) + el("ORDER_NO", o.orderNo)
                + el("ITEM", o.item) + el("ITEM_QTY", o.quantity) + el("ITEM_AMT", o.itemAmount) + el("ADDRESS", o.address)
                + el("NUMBER", o.phone) + el("TIME", o.minutes) + el("DATE", o.date) + el("STATUS", history ? o.status : o.payment)
                + el("AMOUNT", o.amount) + el("ACCEPT", "1") + el("DELIVER", "SUCCESS".equals(o.status) ? "1" : "0")
                + el("COMUCID", o.business) + el("BUSINESS_TYPE", b.type) + el("BUSINESS_NAME", b.name) + el("BUSINESS_ADDR", b.address)
                + el("PAID_STATUS", o.payment.equals("Paid") ? "paid" : "unpaid") + (history ? el("DRIVER_STATUS", o.status) : "")
                + el("DISTANCE", o.distance) + el("DELIVERYPRICE", o.deliveryPrice) + el("CURRENCY", o.currency) + "</ORDER_DATA>")
                .replaceAll("<(\\w+)></\\1>", "");
    }

    /** The portal: orders delivered (ids split by '#'), an order given back, and the map page of an order, with its links. */
    private String portal(String page, Map<String, String> query) {
        if (page.equals("updateDriverStatus.php") && String.valueOf(query.get("id")).contains("#")) {
            StringBuilder answer = new StringBuilder();
            for (String id : query.get("id").split("#")) {
                answer.append(portal(page, Map.of("id", id))).append('\n');
            }
            return answer.toString();
        }
        Order o = null;
        for (Order each : orders) {
            if (each.id.equals(query.get("id"))) {
                o = each;
            }
        }
        switch (page) {
            case "updateDriverStatus.php":
            case "RemoveDriverStatus.php":
                if (o == null) {
                    return "No order " + query.get("id");
                }
                o.status = page.startsWith("update") ? "SUCCESS" : "Failed";
                return "Order " + o.id + ": " + o.status;
            case "map_deliver.php":
                if (o == null) {
                    return "<html><body>No order " + esc(String.valueOf(query.get("id"))) + "</body></html>";
                }
                return "<html><body><h1>" + esc(customers.get(o.customer).name) + "</h1><p>" + esc(o.address).replace("~/", "<br>")
                        + "</p><p><a href=\"tel:" + esc(o.phone) + "\">" + esc(o.phone) + "</a></p>"
                        + "<p><a href=\"https://delivery-portal.example/Menu/updateDriverStatus.php?id=" + esc(o.id) + "\">Delivered</a></p>"
                        + "<p><a href=\"https://service.example/Menu/exit.php\">Exit</a></p></body></html>";
            default:
                return "No page " + page;
        }
    }

    /** Checks a report request; a mailed one is recorded, a generated one is kept for download. */
    private String report(boolean download, Map<String, String> q) throws Exception {
        String business = q.get("bus_UCID");
        if (!businesses.containsKey(business)) {
            return "Unknown business";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setLenient(false);
        String from = q.get("from_date"), to = q.get("to_date");
        try {
            if (day.parse(from).after(day.parse(to))) {
                return "The start date is after the end date";
            }
        } catch (Exception e) {
            return "Dates must be yyyy-MM-dd";
        }
        List<Voucher> rows = new ArrayList<>();
        for (Voucher v : vouchers.values()) {
            if (v.business.equals(business) && v.redeemed != null && v.redeemed.substring(0, 10).compareTo(from) >= 0
                    && v.redeemed.substring(0, 10).compareTo(to) <= 0) {
                rows.add(v);
            }
        }
        Comparator<Voucher> byDate = Comparator.comparing(v -> v.redeemed);
        rows.sort("desc".equals(q.get("sortby")) ? byDate.reversed() : byDate);
        StringBuilder text = new StringBuilder("Redeemed vouchers of " + businesses.get(business).name + ", " + from + " to " + to + "\n");
        for (Voucher v : rows) {
            text.append(v.redeemed).append('\t').append(v.code).append('\t').append(customers.get(v.customer).name).append('\t')
                    .append(v.value).append('\t').append(v.description).append('\n');
        }
        if (download) {
            reports.put(business + "." + q.get("format"), text.toString());
        } else {
            mails.add("To " + q.get("to") + ": " + text);
        }
        return "success";
    }

    private static Account find(Map<String, Account> accounts, String user) {
        for (Account a : accounts.values()) {
            if (a.id.equalsIgnoreCase(user) || a.email.equalsIgnoreCase(user)) {
                return a;
            }
        }
        return null;
    }

    private static String ok(String message) {
        return "<RESULT>" + el("STATUS", "OK") + "<MESSAGE>" + el("TEXT", message) + "</MESSAGE>";
    }

    private static String error(String message) {
        return "<RESULT>" + el("STATUS", "ERROR") + "<MESSAGE>" + el("TEXT", message) + "</MESSAGE></RESULT>";
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** As the app's AesCipher decrypts: AES-256-CBC, key the SHA-256 of the key text, zero IV, Base64. */
    static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
