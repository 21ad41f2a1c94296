/*
 * Binds the Sunmi inner printer service and prints an order slip as plain text.
 * initSunmiPrinterService must run first. Its callback sets the static printerService, which
 * HasPrinter checks and printBills prints through, and clears it again on disconnect. printBills
 * looks up the table, product and unit names in ModelBase.db and falls back to the raw ids when a
 * row is missing. It adds up price times quantity with BigDecimal and hands the text and the
 * caller's callback to the service. A RemoteException is logged, not thrown.
 */
package com.obmenia.business;

import android.content.Context;
import android.os.RemoteException;

import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.Unit;
import com.obmenia.newphone.start.LogToFile;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallbcak;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 商米打印机：绑定打印服务，打印点菜单
 */
public class SunmiPrintHelper {
    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static final SunmiPrintHelper helper = new SunmiPrintHelper();
    /**
     * Static, so every caller shares one binding; it is null until onConnected runs and again
     * after onDisconnected.
     */
    private static SunmiPrinterService printerService;

    public static SunmiPrintHelper getInstance() {
        return helper;
    }

    public void initSunmiPrinterService(Context context) {
        InnerPrinterManager.getInstance().bindService(context, new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                printerService = service;
            }

            @Override
            protected void onDisconnected() {
                printerService = null;
            }
        });
    }

    public static boolean HasPrinter() {
        return printerService != null;
    }

    /**
     * 打印点菜单：店名、桌台、单号、时间、每行菜名/规格/数量/单价，合计。打印内容在返回前已生成。
     */
    public void printBills(Context context, MHTBill bill, List<MhtBillProduct> products, String shopName,
                           InnerResultCallbcak callback) {
        StringBuilder slip = new StringBuilder();
        slip.append(shopName).append('\n');
        MHTTable table = ModelBase.db.findById(bill.getTableId(), MHTTable.class);
        slip.append("桌台：").append(table != null ? table.getName() : bill.getTableId()).append('\n');
        slip.append("单号：").append(bill.getBillNo()).append('\n');
        // The slip shows the moment of printing, not any time stored on the bill.
        slip.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append('\n');
        BigDecimal total = BigDecimal.ZERO;
        for (MhtBillProduct p : products) {
            Product product = ModelBase.db.findById(p.getProductId(), Product.class);
            Unit unit = ModelBase.db.findById(p.getUnitId(), Unit.class);
            // Each line shows the unit price, not the line total; for example "rice  bowl  x2.0
            // 3.5".
            slip.append(product != null ? product.getName() : p.getProductId()).append("  ")
                    .append(unit != null ? unit.getName() : "").append("  x").append(p.getQuantity())
                    .append("  ").append(p.getPrice()).append('\n');
            // BigDecimal.valueOf goes through Double.toString, so price 12.5 and quantity 2.0 add
            // exactly 25.0 to the total.
            total = total.add(BigDecimal.valueOf(p.getPrice()).multiply(BigDecimal.valueOf(p.getQuantity())));
        }
        // Rounds half-up to two places: a total of 25 prints as 25.00, and 3.145 prints as 3.15.
        slip.append("合计：").append(total.setScale(2, BigDecimal.ROUND_HALF_UP)).append("\n\n");
        try {
            printerService.printText(slip.toString(), callback);
        } catch (RemoteException e) {
            LogToFile.log("打印出错", e);
        }
    }
}
