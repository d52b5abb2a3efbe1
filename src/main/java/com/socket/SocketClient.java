package com.socket;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.makebase.adapter.AppConfig;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public class SocketClient {
    private SocketClient() {}
    private static volatile SocketClient instance = null;


    private static Socket socket;
    private static OkHttpClient httpClient = new OkHttpClient();
    private ArrayBlockingQueue<String> messageQueue = new ArrayBlockingQueue<String>(10);

    public static SocketClient getInstance() {
        if (instance == null) {
            // Double-checked locking on AppConfig.class. The volatile instance field ensures other
            // threads see a fully built object.
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }
    private void writeLine(String message) {
        if (AppConfig.getInstance().autoSave) {
            if (socket == null) {
                return;
            }
            // The timestamp is set before writing, so it is updated even if the write then fails.
            AppConfig.getInstance().startTime = System.currentTimeMillis();
            OutputStream output;
            try {
                output = socket.getOutputStream();
                final PrintWriter writer = new PrintWriter(output);
                writer.println(message);
                writer.flush();
            } catch (SocketException e) {
                Log.d("重连", "重连");
            } catch (IOException e) {
                Log.d("重连", "重连");
            }
        }
    }
    /**
     * Blocks for up to about 6 s (a 5 s connect plus a 1 s sleep), so it belongs off the main
     * thread. On the main thread, Android throws NetworkOnMainThreadException, which is caught and
     * only logged.
     */
    public void sendMessage(final String message) {
        try {
            if (socket != null) {
                socket.close();
            }
            // Opens a fresh socket per message; the previous one is closed first, so only one
            // connection is open at a time.
            socket = new Socket();

            socket.connect(new InetSocketAddress("127.0.0.1", 10001), 5000);


            /**
             * 写数据
             */
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeLine(message + "\n");

        } catch (IOException e) {
            Log.d("h_bl", "连接失败，30秒后重连");
        } catch (NetworkOnMainThreadException e) {
            Log.d("h_bl", "线程异常，30秒后重连");
        }
    }

}
