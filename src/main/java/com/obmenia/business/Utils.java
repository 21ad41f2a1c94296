/*
 * Posts a file to a URL on a new thread and reports the outcome to a Handler. The whole file is
 * read into memory and sent raw, with its name in Content-Disposition. The response body is
 * decoded as UTF-8 and sent as URIL.Succeed, whatever the HTTP status. Any exception sends
 * URIL.Error with the exception text instead.
 */
package com.obmenia.business;

import android.os.Handler;
import android.os.Message;

import com.obmenia.newphone.base.URIL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Utils {

    /**
     * 后台线程把文件POST到url：成功时handler收到URIL.Succeed和服务器返回内容，出错时收到URIL.Error和错误信息
     */
    public static void uploadFile(final File file, final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is taken before the try, so the success path and the error path fill
                // and send the same object.
                Message msg = handler.obtainMessage();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(Files.readAllBytes(file.toPath()));
                    }
                    // Status 400 and above is read from the error stream, which can be null; the
                    // loop guard then leaves the body empty.
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while (in != null && (read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    conn.disconnect();
                    msg.what = URIL.Succeed;
                    msg.obj = new String(body.toByteArray(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    msg.what = URIL.Error;
                    msg.obj = e.toString();
                }
                // Exactly one message reaches the handler per upload.
                msg.sendToTarget();
            }
        }).start();
    }
}
