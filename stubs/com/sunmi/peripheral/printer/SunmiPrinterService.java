// Stand-in for the Sunmi printer SDK's service: what it is asked to print is appended to
// printer.txt in the app's external files folder, and success is reported through the callback.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class SunmiPrinterService {
    private final File paper;

    SunmiPrinterService(Context context) {
        paper = new File(context.getExternalFilesDir(null), "printer.txt");
    }

    public void printText(String text, InnerResultCallbcak callback) throws RemoteException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(paper, true), StandardCharsets.UTF_8)) {
            out.write(text);
        } catch (IOException e) {
            if (callback != null) callback.onRaiseException(-1, e.getMessage());
            return;
        }
        if (callback != null) {
            callback.onRunResult(true);
            callback.onPrintResult(0, "");
        }
    }
}
