// Stand-in for the restaurant's server, which can't be had here: a small working replacement
// written from the app's callers (shared/protocol.md). It keeps its state in memory, loaded from
// restaurant.json beside it, and listens on this machine only: TCP 11012 (main and command links,
// UTF-16LE frames ending in <EOF>), UDP 11010 (discovery) and HTTP 11013 (log upload).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestaurantServer {
    public static final int TCP_PORT = 11012, DISCOVERY_PORT = 11010, REPLY_PORT = 11009, HTTP_PORT = 11013;

    private final String host;
    private final JSONObject data;
    private final JSONArray tables, bills = new JSONArray(), lines = new JSONArray(), parts = new JSONArray();
    private final List<Link> mainLinks = new CopyOnWriteArrayList<>();
    private final List<String> uploads = new ArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private int nextId = 1000;
    private double sweepAuthorized;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private HttpServer http;

    /** Loads the data file; the server will listen on host, an address of this machine. */
    public RestaurantServer(String dataFile, String host) throws IOException, JSONException {
        this.host = host;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        tables = data.getJSONArray("MhtTable");
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        new RestaurantServer(args.length > 0 ? args[0] : "stubs/standin/restaurant.json", host).start();
        System.out.println("stand-in restaurant server on " + host + ":" + TCP_PORT);
    }

    public void start() throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, TCP_PORT));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, DISCOVERY_PORT));
        http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
        http.createContext("/Uploading/uploadDebugFiles", this::upload);
        http.start();
        daemon(this::acceptLoop);
        daemon(this::discoveryLoop);
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
        http.stop(0);
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** What the log upload endpoint has stored: "shopId/file name/size" per upload. */
    public synchronized List<String> uploads() {
        return new ArrayList<>(uploads);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- links and framing

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    private final class Link {
        final Socket socket;
        String deviceCode = "";

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized boolean send(String frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(utf16(frame + "<EOF>"));
                out.flush();
                return true;
            } catch (IOException e) {
                mainLinks.remove(this);
                return false;
            }
        }
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                sockets.add(s);
                daemon(() -> serve(new Link(s)));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Link link) {
        try (Reader in = new InputStreamReader(link.socket.getInputStream(), StandardCharsets.UTF_16LE)) {
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.append(chunk, 0, n);
                int end;
                while ((end = buf.indexOf("<EOF>")) >= 0) {
                    String frame = buf.substring(0, end).trim();
                    buf.delete(0, end + 5);
                    if (!frame.isEmpty()) frame(link, frame);
                }
            }
        } catch (IOException ignored) {
        } finally {
            mainLinks.remove(link);
            sockets.remove(link.socket);
            try {
                link.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void frame(Link link, String frame) {
        String cmd = "";
        try {
            JSONObject req = new JSONObject(frame);
            cmd = req.getString("CMD");
            Object raw = req.opt("CONTENT");
            JSONObject c = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
            if (cmd.equals("SETLINKTYPE")) {
                link.deviceCode = c.optString("DeviceCode");
                if (c.getInt("LinkType") == 1) {
                    mainLinks.add(link);
                    synchronized (this) {
                        link.send(push("TB", snapshot()));
                    }
                }
                return;
            }
            Object content;
            synchronized (this) {
                content = command(cmd, c, frame, link);
            }
            link.send(reply(cmd, "SUCCESS", content));
        } catch (Refusal r) {
            link.send(reply(cmd, "FAIL", r.getMessage()));
        } catch (Exception e) {
            link.send(reply(cmd, "FAIL", "请求错误：" + e.getMessage()));
        }
    }

    private static String reply(String cmd, String state, Object content) {
        try {
            return new JSONObject().put("cmd", cmd).put("state", state).put("content", content).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String push(String cmd, Object content) {
        return reply(cmd, "SUCCESS", content);
    }

    private void broadcast(String frame, Link except) {
        for (Link l : mainLinks) {
            if (except == null || !l.deviceCode.equals(except.deviceCode)) l.send(frame);
        }
    }

    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- commands

    private Object command(String cmd, JSONObject c, String frame, Link link) throws Exception {
        switch (cmd) {
            case "DL":
                return login(c);
            case "DJXX":
                return new JSONObject().put("RegisterShopId", data.getJSONObject("Shop").get("RegisterShopId"))
                        .put("ShopName", data.getJSONObject("Shop").getString("ShopName"));
            case "KT":
                return openTable(c);
            case "ClearTable":
                return clearTable(c);
            case "SDJS":
                return lockTable(c, link);
            case "DCTC":
                return order(c);
            case "JiaoQi":
                return callUp(c);
            case "CuiCai":
                return hurry(frame);
            case "ZC":
                return giveOrReturn(c.getInt("BillProductId"), c.getDouble("GiveCount"), "GiveCount", null);
            case "TC":
                return giveOrReturn(c.getInt("BillProductId"), c.getDouble("ReturnCount"), "ReturnCount",
                        c.optString("RejectReasonCode").trim());
            case "GetBillInfo":
                return billInfo(openBillOfTable(c.getInt("TableId")), c);
            case "CheckOut":
                return checkOut(c);
            case "ISCANSWEEPPAYMENT":
                if (!data.getJSONObject("ScanPay").getBoolean("Enabled")) throw new Refusal("本店未开通扫码支付");
                return "";
            case "SWEEPPAYMENT":
                return sweep(c);
            case "WXHY":
                return member(c);
            case "BDHY":
                return bind(c);
            case "QXBDHY":
                return unbind(c);
            default:
                throw new Refusal("不支持的命令：" + cmd);
        }
    }

    private Object login(JSONObject c) throws Exception {
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("UserName").equals(c.optString("UserName"))
                    && u.getString("Password").equals(c.optString("Password"))) {
                return "登录成功";
            }
        }
        throw new Refusal("用户名或密码错误");
    }

    private Object openTable(JSONObject c) throws Exception {
        JSONObject table = find(tables, "Code", c.getString("MhtTableCode"));
        if (table == null) throw new Refusal("餐台不存在");
        if (table.getInt("TableStatus") != 1) throw new Refusal("餐台" + table.getString("Name") + "不是空闲状态，不能开台");
        int persons = c.getInt("Persons");
        JSONObject bill = new JSONObject()
                .put("BillId", ++nextId)
                .put("BillNo", new SimpleDateFormat("yyyyMMdd").format(new Date()) + nextId)
                .put("BillTime", now())
                .put("BillNote", c.optString("BillNote"))
                .put("TableId", table.getInt("TableId"))
                .put("TableAliases", c.optString("TableAliases"))
                .put("UserName", c.optString("UserName"))
                .put("Persons", persons)
                .put("WeixinUserId", "")
                .put("TotalFee", 0)
                .put("NeedPayFee", 0)
                .put("PaidFee", 0)
                .put("OnlinePaid", 0)
                .put("Paid", false)
                .put("OptimisticLockField", 0);
        bills.put(bill);
        table.put("TableStatus", 2).put("PeopleCount", persons);
        tableChanged(table);
        return "开台成功";
    }

    private Object clearTable(JSONObject c) throws Exception {
        JSONObject table = find(tables, "TableId", c.getInt("MhtTableId"));
        if (table == null) throw new Refusal("餐台不存在");
        JSONObject bill = find(bills, "TableId", table.getInt("TableId"));
        if (bill == null || !bill.getBoolean("Paid")) throw new Refusal("账单未结账，不能清台");
        remove(bills, bill);
        for (JSONObject line : linesOf(bill)) {
            for (JSONObject part : select(parts, "BillProductId", line.getInt("BillProductId"))) remove(parts, part);
            remove(lines, line);
        }
        table.put("TableStatus", 1).put("PeopleCount", 0);
        tableChanged(table);
        return "清台成功";
    }

    private Object lockTable(JSONObject c, Link link) throws Exception {
        JSONObject table = find(tables, "Code", c.getString("MhtTableCode"));
        if (table == null) throw new Refusal("餐台不存在");
        boolean locked = c.getInt("IsLocked") != 0;
        String who = c.optString("DeviceCode");
        if (!locked && table.getBoolean("IsLocked") && !table.getString("DeviceCode").equals(who)) {
            throw new Refusal("餐台被其他设备锁定");
        }
        table.put("IsLocked", locked).put("DeviceCode", locked ? who : "");
        broadcast(push("TABLELOCKEDCHANGED", new JSONObject().put("TableId", table.getInt("TableId"))
                .put("IsLocked", locked ? 1 : 0).put("DeviceCode", table.getString("DeviceCode"))), link);
        return "";
    }

    private Object order(JSONObject c) throws Exception {
        JSONObject table = find(tables, "Code", c.getString("MhtTableCode"));
        if (table == null) throw new Refusal("餐台不存在");
        JSONObject bill = openBillOfTable(table.getInt("TableId"));
        JSONArray sent = c.getJSONArray("MhtBillProduct");
        if (sent.length() == 0) throw new Refusal("没有要下单的菜品");
        List<JSONObject> newLines = new ArrayList<>(), newParts = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject s = sent.getJSONObject(i);
            JSONObject product = find(data.getJSONArray("Product"), "Code", s.getString("ProductCode"));
            if (product == null) throw new Refusal("菜品不存在：" + s.getString("ProductCode"));
            JSONObject unit = find(data.getJSONArray("Unit"), "UnitId", s.getInt("UnitId"));
            if (unit == null || unit.getInt("ProductId") != product.getInt("ProductId")) {
                throw new Refusal(product.getString("Name") + "的规格不存在");
            }
            double quantity = s.getDouble("Quantity");
            if (quantity <= 0) throw new Refusal(product.getString("Name") + "的数量有误");
            double price = product.getBoolean("IsCurrentPrice") || product.getBoolean("IsPackage")
                    ? s.getDouble("Price") : unit.getDouble("Price");
            JSONArray reasons = s.optJSONArray("RejectReasonCode");
            String spec = reasons != null && reasons.length() > 0 ? reasons.getJSONObject(0).optString("RejectReasonCode").trim() : "";
            JSONObject line = new JSONObject()
                    .put("BillProductId", ++nextId)
                    .put("BillId", bill.getInt("BillId"))
                    .put("ProductId", product.getInt("ProductId"))
                    .put("UnitId", unit.getInt("UnitId"))
                    .put("Quantity", quantity)
                    .put("Price", price)
                    .put("IsBilled", true)
                    .put("ReturnCount", 0)
                    .put("GiveCount", 0)
                    .put("AliasesQuantity", s.optDouble("AliasesQuantity", 0))
                    .put("SpecRequest", spec)
                    .put("Tastes", s.optString("Taste"))
                    .put("BillProductStatus", s.optInt("BillProductStatus"))
                    .put("AddCheckDate", s.optString("AddCheckDate"))
                    .put("AddTime", now())
                    .put("IsComplex", product.getBoolean("IsPackage"));
            newLines.add(line);
            JSONArray sentParts = s.optJSONArray("MhtBillProductPackage");
            for (int j = 0; sentParts != null && j < sentParts.length(); j++) {
                JSONObject sp = sentParts.getJSONObject(j);
                JSONObject pkg = find(data.getJSONArray("ProductPackage"), "ProductPackageId", sp.getInt("ProductPackageId"));
                if (pkg == null || pkg.getInt("ProductId") != product.getInt("ProductId")) {
                    throw new Refusal(product.getString("Name") + "的套餐内容有误");
                }
                newParts.add(new JSONObject()
                        .put("BillProductPackageId", ++nextId)
                        .put("BillProductId", line.getInt("BillProductId"))
                        .put("ProductPackageId", pkg.getInt("ProductPackageId"))
                        .put("ProductId", pkg.getInt("PackageProductId"))
                        .put("UnitId", pkg.get("UnitId"))
                        .put("Quantity", sp.getDouble("QuantifyForPerProductUnit"))
                        .put("Price", pkg.getDouble("Price"))
                        .put("OptimisticLockField", 0));
            }
        }
        for (JSONObject l : newLines) lines.put(l);
        for (JSONObject p : newParts) parts.put(p);
        totals(bill);
        tableChanged(table);
        return "下单成功";
    }

    private Object callUp(JSONObject c) throws Exception {
        List<JSONObject> changed = new ArrayList<>();
        if (c.has("MhtBillProductId")) {
            changed.add(line(c.getInt("MhtBillProductId")));
        } else {
            changed.addAll(linesOf(openBillOfTable(c.getInt("TableId"))));
            if (changed.isEmpty()) throw new Refusal("没有已下单的菜品");
        }
        for (JSONObject l : changed) l.put("BillProductStatus", 1);
        update(changed, null);
        return "叫起成功";
    }

    private Object hurry(String frame) throws Exception {
        // The whole-table hurry repeats the key once per line in one object, so read them all.
        Matcher m = Pattern.compile("'?MhtBillProductId'?\\s*:\\s*'?(\\d+)").matcher(frame);
        List<JSONObject> changed = new ArrayList<>();
        while (m.find()) changed.add(line(Integer.parseInt(m.group(1))));
        if (changed.isEmpty()) throw new Refusal("没有要催的菜品");
        for (JSONObject l : changed) l.put("HurryCount", l.optInt("HurryCount") + 1);
        update(changed, null);
        return "催菜成功";
    }

    private Object giveOrReturn(int lineId, double count, String field, String reason) throws Exception {
        JSONObject l = line(lineId);
        double left = l.getDouble("Quantity") - l.getDouble("GiveCount") - l.getDouble("ReturnCount");
        if (count <= 0 || count > left + 1e-9) throw new Refusal("数量超出可操作的" + left);
        if (reason != null && reason.isEmpty()) throw new Refusal("请输入退菜理由");
        l.put(field, l.getDouble(field) + count);
        if (reason != null) l.put("ReturnReason", reason);
        JSONObject bill = find(bills, "BillId", l.getInt("BillId"));
        totals(bill);
        List<JSONObject> changed = new ArrayList<>();
        changed.add(l);
        update(changed, bill);
        return field.equals("GiveCount") ? "赠菜成功" : "退菜成功";
    }

    private JSONObject billInfo(JSONObject bill, JSONObject c) throws Exception {
        if (linesOf(bill).isEmpty()) throw new Refusal("账单没有已下单的菜品");
        JSONObject fees = data.getJSONObject("Fees");
        double dish = dishTotal(bill);
        double service = bill.getInt("Persons") * fees.getDouble("ServiceFeePerPerson");
        double productDiscount = 0;
        JSONObject member = find(data.getJSONArray("Members"), "UserId", bill.getString("WeixinUserId"));
        if (member != null) productDiscount = round(dish * (1 - member.getDouble("OnlineDiscount")));
        double need = round(dish + service - productDiscount);
        double tax = round(need * fees.getDouble("TaxRate"));
        double unit = fees.getDouble("RoundTo");
        double rounded = round(Math.floor((need + tax) / unit + 1e-9) * unit - (need + tax));
        double billDiscount = 0;
        int type = c.optInt("DiscountType");
        if (type == 2 || type == 3) {
            double full = round(need + tax + rounded);
            double value = c.getDouble("DiscountValue");
            if (value < 0 || value > full) throw new Refusal("优惠金额有误");
            billDiscount = round(type == 2 ? full - value : value);
            need = round(full - billDiscount);
            tax = 0;
            rounded = 0;
        }
        return new JSONObject()
                .put("BillId", bill.getInt("BillId"))
                .put("NeedPayFee", String.format("%.2f", need))
                .put("ServiceFee", String.format("%.2f", service))
                .put("BillDiscountFee", String.format("%.2f", billDiscount))
                .put("ProductDiscountFee", String.format("%.2f", productDiscount))
                .put("RoundedFee", String.format("%.2f", rounded))
                .put("TaxFee", String.format("%.2f", tax))
                .put("PaidFee", String.format("%.2f", bill.getDouble("PaidFee")))
                .put("OnlinePaid", String.format("%.2f", bill.getDouble("OnlinePaid")));
    }

    private Object checkOut(JSONObject c) throws Exception {
        JSONObject bill = openBillOfTable(c.getInt("TableId"));
        JSONObject info = billInfo(bill, c);
        double due = round(info.getDouble("NeedPayFee") + info.getDouble("RoundedFee") + info.getDouble("TaxFee")
                - info.getDouble("PaidFee") - info.getDouble("OnlinePaid"));
        JSONArray pay = c.getJSONArray("PayDetails");
        JSONObject member = find(data.getJSONArray("Members"), "UserId", bill.getString("WeixinUserId"));
        String scanMethod = data.getJSONObject("ScanPay").getString("MethodCode");
        double total = 0, card = 0, scanned = 0;
        List<JSONObject> coupons = new ArrayList<>();
        for (int i = 0; i < pay.length(); i++) {
            JSONObject p = pay.getJSONObject(i);
            String method = p.getString("PayMethod");
            double amount = p.getDouble("Amount");
            if (amount < 0) throw new Refusal("支付金额有误");
            if (method.equals("MEMBERCARDMB")) {
                if (member == null) throw new Refusal("账单未绑定会员");
                card += amount;
            } else if (method.equals("WEIXINCOUPONMB")) {
                JSONObject coupon = member == null ? null : find(member.getJSONArray("Quan"), "serialNumber", p.optString("Note"));
                if (coupon == null || coupon.optBoolean("Used")) throw new Refusal("优惠券不可用");
                if (coupon.getDouble("minexpense") >= due) throw new Refusal("未达到优惠券的使用条件");
                if (Math.abs(coupon.getDouble("amount") - amount) > 0.005) throw new Refusal("优惠券金额不符");
                coupons.add(coupon);
            } else if (method.equals(scanMethod)) {
                scanned += amount;
            } else if (!method.equals("CASHMB")) {
                throw new Refusal("不支持的支付方式：" + method);
            }
            total += amount;
        }
        if (total + 0.005 < due) throw new Refusal("支付金额不足，应付" + String.format("%.2f", due));
        if (card > 0 && member.getDouble("TotalBalance") + 0.005 < card) throw new Refusal("会员卡余额不足");
        if (Math.abs(scanned - sweepAuthorized) > 0.005) throw new Refusal("扫码收款金额与结账金额不符");
        if (card > 0) member.put("TotalBalance", round(member.getDouble("TotalBalance") - card));
        for (JSONObject coupon : coupons) coupon.put("Used", true);
        sweepAuthorized = 0;
        bill.put("Paid", true).put("PaidFee", round(bill.getDouble("PaidFee") + total));
        JSONObject table = find(tables, "TableId", bill.getInt("TableId"));
        table.put("TableStatus", 4);
        tableChanged(table);
        return "结账成功，账单" + bill.getString("BillNo");
    }

    private Object sweep(JSONObject c) throws Exception {
        JSONObject scan = data.getJSONObject("ScanPay");
        if (!scan.getBoolean("Enabled")) throw new Refusal("本店未开通扫码支付");
        if (!c.optString("Code").matches(scan.getString("CodePattern"))) throw new Refusal("付款码无效");
        double amount = c.getDouble("Amount");
        if (amount <= 0) throw new Refusal("支付金额有误");
        sweepAuthorized = amount;
        return scan.getString("MethodCode");
    }

    private Object member(JSONObject c) throws Exception {
        JSONArray members = data.getJSONArray("Members");
        JSONObject m;
        if (c.has("UserId")) {
            m = find(members, "UserId", c.getString("UserId"));
            if (m == null) return new JSONObject().put("ErrorCode", "404").put("UserId", c.getString("UserId"));
        } else {
            m = find(members, "WeixinCardNo", c.optString("ShopCode").trim());
            if (m == null) throw new Refusal("会员不存在");
        }
        JSONArray quan = new JSONArray();
        JSONArray all = m.getJSONArray("Quan");
        for (int i = 0; i < all.length(); i++) {
            if (!all.getJSONObject(i).optBoolean("Used")) quan.put(all.getJSONObject(i));
        }
        return new JSONObject()
                .put("ErrorCode", "0")
                .put("UserId", m.getString("UserId"))
                .put("WeixinCardNo", m.getString("WeixinCardNo"))
                .put("OnlineNickName", m.getString("OnlineNickName"))
                .put("TotalCredit", m.get("TotalCredit"))
                .put("OnlineDiscount", m.get("OnlineDiscount"))
                .put("TotalBalance", m.get("TotalBalance"))
                .put("Quan", quan.length() > 0 ? quan : (Object) "null");
    }

    private Object bind(JSONObject c) throws Exception {
        JSONObject bill = find(bills, "BillId", c.getInt("BillId"));
        if (bill == null || bill.getBoolean("Paid")) throw new Refusal("账单不存在或已结账");
        if (find(data.getJSONArray("Members"), "UserId", c.getString("WeiXinUserId")) == null) throw new Refusal("会员不存在");
        if (!bill.getString("WeixinUserId").isEmpty()) throw new Refusal("账单已绑定会员");
        bill.put("WeixinUserId", c.getString("WeiXinUserId")).put("MemberNote", c.optString("Note"));
        tableChanged(find(tables, "TableId", bill.getInt("TableId")));
        return "绑定成功";
    }

    private Object unbind(JSONObject c) throws Exception {
        JSONObject bill = find(bills, "BillId", c.getInt("BillId"));
        if (bill == null || bill.getString("WeixinUserId").isEmpty()) throw new Refusal("账单没有绑定会员");
        bill.put("WeixinUserId", "");
        tableChanged(find(tables, "TableId", bill.getInt("TableId")));
        return "解绑成功";
    }

    // ---------------------------------------------------------------- state helpers

    private JSONObject snapshot() throws JSONException {
        JSONObject tb = new JSONObject();
        for (String key : new String[]{"MhtTableArea", "MhtTable", "ProductCategory", "Product", "ProductPackage",
                "ProductPackageGroup", "Unit", "RejectReason"}) {
            tb.put(key, data.getJSONArray(key));
        }
        return tb.put("MhtBill", bills).put("MhtBillProduct", lines).put("MhtBillProductPackage", parts);
    }

    private void tableChanged(JSONObject table) throws JSONException {
        JSONObject bill = find(bills, "TableId", table.getInt("TableId"));
        JSONObject content = new JSONObject().put("TableId", table.getInt("TableId")).put("TableStatus", table.getInt("TableStatus"));
        if (bill == null) {
            content.put("MhtBill", JSONObject.NULL).put("MhtBillProduct", JSONObject.NULL).put("MhtBillProductPackage", JSONObject.NULL);
        } else {
            JSONArray ls = new JSONArray(), ps = new JSONArray();
            for (JSONObject l : linesOf(bill)) {
                ls.put(l);
                for (JSONObject p : select(parts, "BillProductId", l.getInt("BillProductId"))) ps.put(p);
            }
            content.put("MhtBill", bill).put("MhtBillProduct", ls).put("MhtBillProductPackage", ps);
        }
        broadcast(push("TABLESTATUSCHANGED", content), null);
    }

    private void update(List<JSONObject> changed, JSONObject bill) throws JSONException {
        JSONObject content = new JSONObject().put("MhtBillProduct", new JSONArray(changed));
        if (bill != null) content.put("MhtBill", new JSONArray().put(bill));
        broadcast(push("UPDATE", content), null);
    }

    private void totals(JSONObject bill) throws JSONException {
        double dish = dishTotal(bill);
        bill.put("TotalFee", dish).put("NeedPayFee", dish).put("OptimisticLockField", bill.getInt("OptimisticLockField") + 1);
    }

    private double dishTotal(JSONObject bill) throws JSONException {
        double sum = 0;
        for (JSONObject l : linesOf(bill)) {
            sum += l.getDouble("Price") * (l.getDouble("Quantity") - l.getDouble("ReturnCount") - l.getDouble("GiveCount"));
        }
        return round(sum);
    }

    private JSONObject openBillOfTable(int tableId) throws Exception {
        if (find(tables, "TableId", tableId) == null) throw new Refusal("餐台不存在");
        JSONObject bill = find(bills, "TableId", tableId);
        if (bill == null || bill.getBoolean("Paid")) throw new Refusal("餐台没有未结的账单");
        return bill;
    }

    private JSONObject line(int id) throws Exception {
        JSONObject l = find(lines, "BillProductId", id);
        if (l == null) throw new Refusal("菜品记录不存在：" + id);
        return l;
    }

    private List<JSONObject> linesOf(JSONObject bill) throws JSONException {
        return select(lines, "BillId", bill.getInt("BillId"));
    }

    private static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
        List<JSONObject> found = select(rows, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<JSONObject> select(JSONArray rows, String key, Object value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(row.opt(key)).equals(String.valueOf(value))) found.add(row);
        }
        return found;
    }

    private static void remove(JSONArray rows, JSONObject row) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i) == row) {
                rows.remove(i);
                return;
            }
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------- discovery and log upload

    private void discoveryLoop() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String ask = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_16LE);
                if (!ask.trim().equals("FINDSERVER")) continue;
                byte[] answer = utf16(new JSONObject().put("IP", host)
                        .put("Name", data.getJSONObject("Shop").getString("ShopName")).toString());
                udp.send(new DatagramPacket(answer, answer.length, p.getAddress(), REPLY_PORT));
            } catch (IOException | JSONException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String shopId = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("shopId=")) shopId = URLDecoder.decode(pair.substring(7), "UTF-8");
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String disposition = String.valueOf(ex.getRequestHeaders().getFirst("Content-Disposition"));
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
        String file = name.find() ? name.group(1) : "log";
        int code;
        String message;
        if (shopId.isEmpty()) {
            code = 1;
            message = "缺少门店编号";
        } else if (body.length == 0) {
            code = 2;
            message = file + "是空文件";
        } else {
            synchronized (this) {
                uploads.add(shopId + "/" + file + "/" + body.length);
            }
            code = 0;
            message = "已收到" + file;
        }
        byte[] out;
        try {
            out = new JSONObject().put("code", code).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
