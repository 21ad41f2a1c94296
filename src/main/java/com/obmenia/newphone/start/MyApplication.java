/*
 * Sets up process-wide state at startup: file logging, the crash handler, the device id, the
 * FinalDb database with a copy of its file, a periodic connection-state poll and the Sunmi printer
 * service. Static fields hold the server address, the device id and the logged-in user, so every
 * screen reads one shared copy. ConnectionMainThread starts one thread that connects and receives
 * and another that handles messages. The timer task started by LoopConnectionState retries the
 * connection and posts its state to mainHandler. CallServer runs each command on its own thread
 * over a separate CommandNetWork connection.
 */
package com.obmenia.newphone.start;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.obmenia.business.SunmiPrintHelper;
import com.obmenia.model.ModelBase;
import com.obmenia.network.CommandNetWork;
import com.obmenia.network.Network;
import com.obmenia.newphone.base.URIL;
import com.obmenia.newphone.base.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

public class MyApplication extends Application {

    /**
     * Target for URIL.Error and URIL.NetworkConnected messages from the polling task; while it is
     * null the task posts nothing.
     */
    public static Handler mainHandler;
    /**
     * Filled in onCreate from ANDROID_ID; sent as DeviceCode in server commands and stored by
     * TableUtils as the owner of a table lock.
     */
    public static String macId = "";
    public static String mUserServer = "";
    public static String mUserName = "";
    public static String mUserPwd = "";
    public static String local = "";
    public static String shopId = "";
    public static String shopName = "餐厅神器";
    /**
     * Set by WelcomeActivity from the stored login record before ConnectionMainThread or
     * CallServer read it.
     */
    public static String serverIp = "";// 服务器ip
    public static int serverPort = 11012;// 服务器port

    private static final float HEAP_UTILIZATION = 0.75f;
    /**
     * 8 << 20 is 8,388,608 bytes; times 3 gives 25,165,824, and divided by 4 gives 6,291,456.
     */
    private static final int MIN_HEAP_SIZE = (8 << 20) * 3 / 4;

    /**
     * One Timer thread runs the polling task, and the two counters below are changed only inside
     * that task.
     */
    Timer loopTimer = new Timer();
    int countErrorTimes = 0;
    int countSuccessTimes = 0;
    /**
     * Null until the first connect attempt finishes; written from the connect thread.
     */
    static Boolean isConnected;

    static Thread mainConnectThread;
    static Thread mainMessageHandleThread;
    /**
     * Static so every activity that calls addActivity adds to the same list; onTerminate finishes
     * each one and then sets the list to null.
     */
    private static List<Activity> activities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any activity can call addActivity, which would fail on a null list.
        activities = new ArrayList<>();
        LogToFile.init(getApplicationContext());
        LogToFile.i("", "启动APP版本：" + CommonUtils.getVersionName(getApplicationContext()));
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        macId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        local = Environment.getExternalStorageDirectory().getPath();
        // mkdir creates only the last folder and its result is ignored; dataDir is the app's own
        // data folder.
        String folderPath = this.getApplicationInfo().dataDir + "/database/";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        String dbPath = folderPath + "newemicrophone.db1";
        // The static FinalDb is created once per process and shared through ModelBase.db.
        if (ModelBase.db == null) {
            ModelBase.db = FinalDb.create(this,
                    folderPath + "newemicrophone.db1");
        }
        String otherDbPath = Utils.getFilePath(this) + "/"
                + "newemicrophone.db1";
        File file = new File(otherDbPath);
        // deleteOnExit only registers the path for removal when the VM exits normally; the copy
        // below is written right after.
        file.deleteOnExit();
        //复制数据库
        Utils.copyFile(dbPath, otherDbPath);

        // Must run after ModelBase.db is set up; the first check runs one second after startup.
        LoopConnectionState();

        // 初始化商米打印机服务
        SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
    }

    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * No duplicate check, so an activity added twice is finished twice in onTerminate.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 结束Activity
     *
     * @param activity
     */
    public void FinishActivity(Activity activity) {
        // Finishes the activity but leaves it in the activities list.
        activity.finish();
    }

    /**
     * 程序终止的时候执行
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("TAG:TAG", activities.size() + "---" + activities.toString());
        for (Activity activity : activities) {
            activity.finish();
        }
        activities = null;
        System.exit(0);
    }

    /**
     * Each call starts two new threads and replaces the static references; threads started by
     * earlier calls keep running. A false return from Network.Connect is taken as success, and
     * Receive then runs on the connect thread.
     */
    public static void ConnectionMainThread() {
        Runnable connectRunnable = new Runnable() {
            @Override
            public void run() {
                boolean connectFailed = Network.Connect(serverIp,
                        serverPort);
                if (!connectFailed) {
                    isConnected = true;
                    try {
                        Network.Receive();
                    } catch (Exception e) {
                        isConnected = false;
                    }
                } else {
                    isConnected = false;
                }
            }
        };
        mainConnectThread = new Thread(connectRunnable);
        mainConnectThread.start();

        // The message thread is started whether or not the connect succeeds.
        StartMainMessageHandleThread();
    }

    public static void StartMainMessageHandleThread() {
        Runnable handleRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Network.HandleMessage();
                } catch (Exception e) {
                    // Any exception ends the handling thread after it is logged; a new one starts
                    // only on the next ConnectionMainThread call.
                    LogToFile.log("处理消息线程出错", e);
                }
            }
        };
        mainMessageHandleThread = new Thread(handleRunnable);
        mainMessageHandleThread.start();
    }

    public void LoopConnectionState() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                boolean isConnect = Network.getConnectionConnected();
                int flag = URIL.Error;
                if (!isConnect) {
                    countSuccessTimes = 0;
                    countErrorTimes++;
                    // While disconnected, the first tick (count 1) reconnects and posts Error;
                    // counts 2 to 4 return; count 5 resets to 0 and returns, so the sixth tick
                    // reconnects again, about every 10 seconds.
                    if (countErrorTimes > 1 || countErrorTimes >= 5) {
                        countErrorTimes = countErrorTimes < 5 ? countErrorTimes
                                : 0;
                        return;
                    }
                    // 连接断开，重新连接
                    ConnectionMainThread();
                } else {
                    flag = URIL.NetworkConnected;
                    countErrorTimes = 0;
                    countSuccessTimes++;
                    // While connected, NetworkConnected is posted on the first tick and then once
                    // in every five ticks, because counts 2 to 4 return and count 5 goes back to
                    // 0.
                    if (countSuccessTimes > 1 || countErrorTimes >= 5) {
                        countSuccessTimes = countSuccessTimes < 5 ? countSuccessTimes
                                : 0;
                        return;
                    }
                }
                if (mainHandler != null) {
                    Message message = mainHandler.obtainMessage();
                    message.what = flag;
                    message.sendToTarget();
                }
            }
        };
        // Fixed-delay schedule: first run after 1000 ms, then 2000 ms after each run.
        loopTimer.schedule(task, 1000, 2000);
    }

    /**
     * Toast needs a thread with a Looper; LoginHanlder calls this from its handleMessage.
     */
    public static void ShowConnectionError(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 调用服务器命令
     *
     * @param cmd
     * @param handler
     */
    public static void CallServer(final String cmd, final Handler handler) {
        CallServerRunnable runnable = new CallServerRunnable();
        runnable.setCmd(cmd);
        runnable.setHandler(handler);
        new Thread(runnable).start();
    }

    private static class CallServerRunnable implements Runnable {
        public Handler handler;

        public Handler getHandler() {
            return handler;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        private String cmd;

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        @Override
        public void run() {
            CommandNetWork network = new CommandNetWork();
            // serverIp is read when the thread runs, not when CallServer is called; Send and
            // Receive run only if Connction returns true, and a receive exception is printed
            // before the thread ends.
            if (network.Connction(serverIp.toString(),
                    serverPort, handler)) {
                network.Send(cmd);
                try {
                    network.Receive();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
