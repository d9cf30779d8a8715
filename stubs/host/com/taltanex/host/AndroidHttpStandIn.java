/*
 * STAND-IN for Android's HTTP stack behind HttpURLConnection, on this host. The JDK's connection
 * throws away the answer to a request sent in fixed-length streaming mode when it is a 401, where
 * a device hands it back. This https handler gives out JDK connections that buffer the body
 * instead, so the app reads a 401 and its error body as it would on a device. The host side (the
 * tests and the start) installs it; the app never does.
 */
package com.taltanex.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class AndroidHttpStandIn extends URLStreamHandler {
    private static URL jdkHttps;

    public static synchronized void install() throws IOException {
        if (jdkHttps != null) return;
        // Made before the factory is set, so it keeps the JDK's own https handler.
        jdkHttps = new URL("https://platform.example/");
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AndroidHttpStandIn() : null);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new Buffered(url, (HttpURLConnection) new URL(jdkHttps, url.toString()).openConnection());
    }

    private static final class Buffered extends HttpURLConnection {
        private final HttpURLConnection real;

        Buffered(URL url, HttpURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override
        public void setFixedLengthStreamingMode(int length) {
            // Buffered instead; see the top of this file.
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            real.setRequestMethod(method);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            real.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            real.setReadTimeout(timeout);
        }

        @Override
        public void setInstanceFollowRedirects(boolean follow) {
            real.setInstanceFollowRedirects(follow);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            real.setRequestProperty(key, value);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            real.setDoOutput(doOutput);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return real.getOutputStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return real.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real.getErrorStream();
        }

        @Override
        public String getHeaderField(String name) {
            return real.getHeaderField(name);
        }

        @Override
        public void connect() throws IOException {
            real.connect();
        }

        @Override
        public void disconnect() {
            real.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return real.usingProxy();
        }
    }
}
