// Stand-in for com.net.http.async.HttpRequestClient (an async HTTP client library): each request
// runs through java.net.HttpURLConnection on a worker thread and its handler is called on the
// main thread, unless cancel() came first.
// When the system property com.net.http.async.server is set (e.g. "http://127.0.0.1:8123"), the
// scheme, host and port of every request URL are replaced by it, path and query kept; runs and
// tests use it to reach a local server such as bugreport.server.BugReportServer.
package com.net.http.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpRequestClient {
    public static final String SERVER_PROPERTY = "com.net.http.async.server";
    private static final String TAG = "HttpRequestClient";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "http-async");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Call> calls = new HashSet<Call>();
    private int timeout = 10 * 1000;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void post(String url, RequestParams params, BinaryResponseHandler responseHandler) {
        final Call call = new Call(url, params != null ? params.toFormBody() : "", timeout, responseHandler);
        synchronized (calls) {
            calls.add(call);
        }
        EXECUTOR.execute(call);
    }

    /**
     * Handlers of requests still running are not called.
     */
    public void cancel() {
        synchronized (calls) {
            for (Call call : calls) {
                call.cancel();
            }
            calls.clear();
        }
    }

    static String resolve(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return url;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + new URL(url).getFile();
    }

    private final class Call implements Runnable {
        private final String url;
        private final String body;
        private final int timeout;
        private final BinaryResponseHandler responseHandler;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Call(String url, String body, int timeout, BinaryResponseHandler responseHandler) {
            this.url = url;
            this.body = body;
            this.timeout = timeout;
            this.responseHandler = responseHandler;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            byte[] response = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
                connection = conn;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] bytes = body.getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                int status = conn.getResponseCode();
                if (status >= 200 && status < 300) {
                    response = readAll(conn.getInputStream());
                } else {
                    Log.w(TAG, "POST " + url + " answered " + status);
                }
                conn.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "POST " + url + " failed: " + e);
            }
            final byte[] result = response;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (calls) {
                        calls.remove(Call.this);
                    }
                    if (cancelled || responseHandler == null) {
                        return;
                    }
                    if (result != null) {
                        responseHandler.onSuccess(result);
                    } else {
                        responseHandler.onFailure();
                    }
                }
            });
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
