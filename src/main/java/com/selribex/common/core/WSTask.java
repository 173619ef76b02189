/*
 * Runs one queued web-service call on a worker thread and hands the finished entry back to a
 * listener. configure has to be called first: it builds the QueueEntry that run reads and fills,
 * and it keeps the listener only weakly. run chooses the HTTP verb from the entry's method code
 * and sends the same header set, taken from WSManager statics, with every verb. It gzips any
 * request body, inflates a gzip response itself, and stores the status code and either a WSManager
 * marker or the body text in the entry before notifying the listener. That entry is the only state
 * shared by the request, the response and the callback.
 */
package com.selribex.common.core;

import com.selribex.common.MyLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Web services task
 */

public class WSTask implements Runnable {

    Thread thread;
    /**
     * Held weakly so a pending task does not keep the listener alive. If it has been collected by
     * the time the call finishes, the result is dropped without any callback.
     */
    private WeakReference<WSManager.WSServerListener> listener;
    /**
     * Set by configure, then read and written by run. response stays null and responseCode 0 until
     * run assigns them.
     */
    private QueueEntry entry;
    /**
     * Media type for every request body. A non-empty body holds gzip bytes, which the
     * Content-Encoding header declares.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Internally compress a String using gzip
     * @return compressed data
     */
    private static byte[] gzipCompress(String str) throws IOException {

        // Encodes explicitly as UTF-8 so the bytes match the charset named in jsonMediaType,
        // whatever the device default is.
        byte[] encoded = str.getBytes("UTF-8");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream zip = new GZIPOutputStream(bos);
        zip.write(encoded);
        // Closing the gzip stream writes its trailer. Reading bos before close would give a
        // truncated stream the server cannot inflate.
        zip.close();

        return bos.toByteArray();
    }


    /**
     * execute() below blocks until the response arrives, so run is meant for a worker thread. It
     * lowers that thread's priority to background before any network work.
     */
    @Override
    public void run() {

        MyLog.d(MyLog.logName, "Manager add entry request: " + entry.request);
        MyLog.d(MyLog.logName, "Manager add entry body: " + entry.requestBody);

        Thread.currentThread();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {

            // An interrupt before the call aborts the task. The InterruptedException is caught by
            // the outer try, so the listener is not called in that case.
            if (Thread.interrupted()) {
                throw (new InterruptedException());
            }

            // A new client is built for every task, with a 30-second read timeout. A read that
            // takes longer raises an IOException, which ends as TIMEOUT below.
            OkHttpClient httpClient = new OkHttpClient().newBuilder().readTimeout(30, TimeUnit.SECONDS).build();

            // Declared outside the inner try so the finally block can close the response whichever
            // branch produced it.
            Response call = null;

            try {

                // Trims surrounding whitespace before the URL is parsed, and the listener later
                // sees the trimmed value. A malformed URL makes Request.Builder throw
                // IllegalArgumentException, which is not an IOException and is not caught here.
                entry.request = entry.request.trim();

                // http method codes: 1 GET, 2 POST, 3 PUT, 4 DELETE, anything else HEAD
                if (entry.httpMethod == WSManager.METHOD_POST) {
                    // The body starts empty. Only a non-null, non-empty requestBody is gzipped
                    // into it, so both null and "" send zero bytes.
                    RequestBody body = RequestBody.create(jsonMediaType, "");
                    if (entry.requestBody != null && !entry.requestBody.equals("")) {
                        body = RequestBody.create(jsonMediaType, gzipCompress(entry.requestBody));
                    }

                    // Accept-Encoding is set by hand, so OkHttp does not decompress the response
                    // transparently. That is why the gzip branch below inflates the body itself.
                    call = httpClient.newCall(new Request.Builder().url(entry.request).post(body).addHeader("Content-Encoding", "gzip").addHeader("Accept-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("server_key", WSManager.S).addHeader("DEVICE", WSManager.DEVICE).addHeader("LOCALE", WSManager.LANG).addHeader("PLATFORM", WSManager.PLATFORM).addHeader("token", WSManager.TOKEN).build()).execute();

                } else if (entry.httpMethod == WSManager.METHOD_GET) {
                    call = httpClient.newCall(new Request.Builder().url(entry.request).get().addHeader("Content-Encoding", "gzip").addHeader("Accept-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("server_key", WSManager.S).addHeader("DEVICE", WSManager.DEVICE).addHeader("LOCALE", WSManager.LANG).addHeader("PLATFORM", WSManager.PLATFORM).addHeader("token", WSManager.TOKEN).build()).execute();

                } else if (entry.httpMethod == WSManager.METHOD_PUT) {

                    // PUT builds its body exactly as POST does; GET and DELETE below send no body.
                    RequestBody body = RequestBody.create(jsonMediaType, "");
                    if (entry.requestBody != null && !entry.requestBody.equals("")) {
                        body = RequestBody.create(jsonMediaType, gzipCompress(entry.requestBody));
                    }

                    call = httpClient.newCall(new Request.Builder().url(entry.request).put(body).addHeader("Content-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("Accept-Encoding", "gzip").addHeader("server_key", WSManager.S).addHeader("DEVICE", WSManager.DEVICE).addHeader("LOCALE", WSManager.LANG).addHeader("PLATFORM", WSManager.PLATFORM).addHeader("token", WSManager.TOKEN).build()).execute();

                } else if (entry.httpMethod == WSManager.METHOD_DELETE) {

                    call = httpClient.newCall(new Request.Builder().url(entry.request).delete().addHeader("Content-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("Accept-Encoding", "gzip").addHeader("server_key", WSManager.S).addHeader("DEVICE", WSManager.DEVICE).addHeader("LOCALE", WSManager.LANG).addHeader("PLATFORM", WSManager.PLATFORM).addHeader("token", WSManager.TOKEN).build()).execute();

                } else {
                    // Any unmatched method code falls through to HEAD. A successful HEAD reply
                    // without a gzip Content-Encoding reads an empty body and ends as NORESULTS.
                    call = httpClient.newCall(new Request.Builder().url(entry.request).head().addHeader("Content-Encoding", "gzip").addHeader("Content-type", "application/json").addHeader("Accept-Encoding", "gzip").addHeader("server_key", WSManager.S).addHeader("DEVICE", WSManager.DEVICE).addHeader("LOCALE", WSManager.LANG).addHeader("PLATFORM", WSManager.PLATFORM).addHeader("token", WSManager.TOKEN).build()).execute();
                }

                // The status is stored for every response, whether or not it succeeded. If execute
                // throws, it stays 0.
                entry.responseCode = call.code();
                // Any status outside 200–299 marks the entry ERROR, and its body is never read.
                if (!call.isSuccessful()) {
                    entry.response = WSManager.ERROR;
                } else {
                    entry.response = WSManager.OK;
                    String resultString;

                    // Checks the response's Content-Encoding case-insensitively. Corrupt or empty
                    // gzip data throws an IOException while inflating, and the entry becomes
                    // TIMEOUT.
                    if (call.header("Content-Encoding") != null && call.header("Content-Encoding").equalsIgnoreCase("gzip")) {
                        // The whole body is buffered in memory before it is inflated.
                        resultString = readStreamToString(new GZIPInputStream(new ByteArrayInputStream(call.body().bytes())));
                        if (resultString == null) {
                            throw new IOException("Could not read gzip response body");
                        }
                    } else {
                        // OkHttp decodes the text with the charset from the response Content-Type,
                        // falling back to UTF-8.
                        resultString = call.body().string();
                    }

                    // Only a truly empty body maps to NORESULTS. Inflated text always ends in "\n"
                    // from readStreamToString, so an inflated "[]" becomes "[]\n" and is kept as
                    // the response.
                    if (resultString.equals("")) {
                        entry.response = WSManager.NORESULTS;
                    } else {
                        entry.response = resultString;
                    }
                }

                MyLog.d(MyLog.logName, entry.response);

            } catch (IOException e) {
                if (MyLog.LEVEL == 3) {
                    e.printStackTrace();
                }
                // Any I/O failure, whether network error, timeout or bad gzip, overwrites the
                // response with TIMEOUT. A status code already stored is kept.
                entry.response = WSManager.TIMEOUT;
            } finally {
                if (call != null) {
                    // Closing releases the connection to OkHttp's pool. It runs even when reading
                    // the body failed.
                    call.close();
                }
            }

            // Reached after success, ERROR and TIMEOUT alike, so each completed call produces one
            // callback. That callback runs on this worker thread, not the main thread.
            if (listener.get() != null) {
                listener.get().ServerEvent(entry);
            }

        } catch (InterruptedException e) {
            // interrupted before the call was made: nothing is reported
        } finally {
            // Clears the interrupted status before returning, so a later check on this thread does
            // not see an interrupt aimed at this task.
            Thread.interrupted();
        }
    }

    /**
     * Read uncompressed data into a String
     */
    private static String readStreamToString(InputStream streamReader) {
        // InputStreamReader with no charset uses the platform default, which on Android is UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamReader));
        StringBuilder sb = new StringBuilder();
        String line;
        try {

            // A read error stops reading and returns null instead of the partial text.
            while ((line = reader.readLine()) != null) {
                // readLine strips every line ending and a "\n" is appended to each line. So
                // "a\r\nb" comes back as "a\nb\n": line endings are normalised and a final newline
                // is always present.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closing the GZIPInputStream also closes the byte stream under it. A failure to
                // close is only logged, and the text read is still returned.
                streamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Configuration entry with all needed parameters for web service call
     * @param code http method code
     * @param method task method code
     * @param request URL
     * @param body Request body
     * @param useSession boolean for the cookies/session usage
     * @param tag entry tag
     * @param listener listener notified with the finished entry
     */
    void configure(int code, int method, String request, String body, boolean useSession, Object tag, WSManager.WSServerListener listener) {

        // Replaces any earlier entry. run uses entry and listener without null checks, so this
        // must be called before the task runs.
        entry = new QueueEntry(code, method, request, body, useSession, tag);

        this.listener = new WeakReference<>(listener);
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its WSTask. The caller's values
     * are fixed at construction, except request, which run trims. response and responseCode are
     * written only by run and are exposed read-only through getters.
     */
    public class QueueEntry {
        private Object entryTag;
        private int httpMethod;
        private int method;
        private String request;
        private String requestBody;
        /**
         * Holds the ERROR, TIMEOUT or NORESULTS marker, or the raw body text. The OK marker run
         * sets first is overwritten on every path that reaches the listener.
         */
        private String response;
        private int responseCode;
        private boolean useSession = false;

        //CONSTRUCTOR
        QueueEntry(int code, int method, String request, String body, boolean useSession, Object tag) {
            this.httpMethod = code;
            this.method = method;
            this.request = request;
            this.requestBody = body;
            this.useSession = useSession;
            this.entryTag = tag;
        }

        public Object getEntryTag() {
            return entryTag;
        }

        public int getHttpMethod() {
            return httpMethod;
        }

        public int getMethod() {
            return method;
        }

        public String getRequest() {
            return request;
        }

        public String getRequestBody() {
            return requestBody;
        }

        public String getResponse() {
            return response;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public boolean isUseSession() {
            return useSession;
        }
    }
}
