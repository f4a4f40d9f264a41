/*
 * Sends one HTTPS form POST on its own thread and reports back through fields of the owning e
 * object. The URL is stored in owner.h_2 and read back from there, and the body is built from the
 * owner.k_2 map. On a 200 reply the response text is put in owner.j_2 before owner.a(true) is
 * called. Other statuses and exceptions clear j_2 and call owner.a(false), and finally disconnects
 * any opened connection.
 */
package com.baidu.location.h;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

class HttpsPostThread extends Thread {
    final e owner;
    final String requestUrl;

    HttpsPostThread(e owner, String requestUrl) {
        this.owner = owner;
        this.requestUrl = requestUrl;
    }

    @Override
    public void run() {
        owner.a();
        e.access$4800(owner);
        HttpsURLConnection connection = null;
        owner.h_2 = requestUrl;
        URL url = null;
        try {
            StringBuffer buffer = new StringBuffer();
            url = new URL(owner.h_2);
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply reaches the status check below as a
            // non-200 code and is handled as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(a.b);
            connection.setReadTimeout(a.c);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.connect();

            // 拼接表单参数 key=value&key=value
            for (Map.Entry<String, Object> entry : owner.k_2.entrySet()) {
                // Each entry is appended as key=value& using the string forms as stored; a map
                // {a=1, b=2} gives a=1&b=2& before the cut below.
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
                buffer.append("&");
            }

            // Removes the trailing separator; an empty map leaves the buffer empty, so the cut is
            // skipped and an empty body is sent.
            if (buffer.length() > 0)
                buffer.deleteCharAt(buffer.length() - 1);

            connection.getOutputStream().write(buffer.toString().getBytes());
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                String contentEncoding;
                // The request sets Accept-Encoding itself, so the connection does not unzip the
                // reply; the stream is wrapped only when the reply declares gzip.
                if ((contentEncoding = connection.getContentEncoding()) != null
                        && contentEncoding.contains("gzip")) {
                    inputStream = new GZIPInputStream(
                            new BufferedInputStream(inputStream));
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read returns -1, then the whole body is decoded as
                // UTF-8.
                while ((read = inputStream.read(bytes)) != -1)
                    outputStream.write(bytes, 0, read);

                inputStream.close();
                outputStream.close();
                owner.j_2 = new String(outputStream.toByteArray(), "utf-8");
                owner.a(true);
            } else {
                owner.j_2 = null;
                owner.a(false);
            }
        } catch (Exception exception) {
            // Malformed URLs, I/O errors and bad gzip data all end here, with the same null result
            // and false flag as a non-200 reply.
            exception.printStackTrace();
            Log.i(a.a, "https NetworkCommunicationException!");
            owner.j_2 = null;
            owner.a(false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
