package org.wellarel.cache;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * Loads resources of the web application that runs the conversion without a network round
 * trip: a URL of the current request's server and context path is included through the
 * request dispatcher, so pages (JSP, servlets) run as they would for the browser. Other URLs load
 * over HTTP.
 */
public class ServletResourceProvider extends HttpResourceProvider {

    /**
     * @return the session id the request asked for, else the id of its current session, else null
     */
    public static String extractSessionId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String id = request.getRequestedSessionId();
        if (id == null) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                id = session.getId();
            }
        }
        return id;
    }

    public byte[] getResourceAsBytes(String url, boolean logging) throws IOException {
        String local = localPath(url);
        if (local == null || httpRequest == null || httpResponse == null) {
            return super.getResourceAsBytes(url, logging);
        }
        encoding = null;
        gzipped = false;
        if (logging) {
            System.out.println("loading " + url + " through the request dispatcher: " + local);
        }
        RequestDispatcher dispatcher = httpRequest.getRequestDispatcher(local);
        if (dispatcher == null) {
            return super.getResourceAsBytes(url, logging);
        }
        CapturingResponse capture = new CapturingResponse(httpResponse);
        try {
            dispatcher.include(httpRequest, capture);
        } catch (ServletException e) {
            throw new IOException(e.toString());
        }
        if (capture.status >= 400) {
            throw new FileNotFoundException(url + " (" + capture.status + ")");
        }
        encoding = charsetOf(capture.contentType);
        if (encoding == null && capture.writer != null) {
            encoding = "UTF-8";
        }
        return capture.getBytes();
    }

    /**
     * @return the path below the context path when url points into the current web application,
     *         else null
     */
    private String localPath(String url) {
        if (httpRequest == null) {
            return null;
        }
        String context = httpRequest.getContextPath();
        if (context == null) {
            context = "";
        }
        String path;
        if (url.startsWith("/")) {
            path = url;
        } else {
            URL u;
            try {
                u = new URL(url);
            } catch (IOException e) {
                return null;
            }
            String proto = u.getProtocol();
            if (!"http".equalsIgnoreCase(proto) && !"https".equalsIgnoreCase(proto)) {
                return null;
            }
            int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
            if (!u.getHost().equalsIgnoreCase(httpRequest.getServerName()) || port != httpRequest.getServerPort()) {
                return null;
            }
            path = u.getPath() + (u.getQuery() != null ? "?" + u.getQuery() : "");
        }
        if (!path.startsWith(context + "/")) {
            return null;
        }
        return path.substring(context.length());
    }

    private static class CapturingResponse extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private PrintWriter writer;
        private ServletOutputStream stream;
        int status = 200;
        String contentType;

        CapturingResponse(HttpServletResponse response) {
            super(response);
        }

        public void setStatus(int sc) {
            status = sc;
        }

        public void sendError(int sc) {
            status = sc;
        }

        public void sendError(int sc, String msg) {
            status = sc;
        }

        public void setContentType(String type) {
            contentType = type;
        }

        public String getContentType() {
            return contentType;
        }

        public ServletOutputStream getOutputStream() {
            if (stream == null) {
                stream = new ServletOutputStream() {
                    public void write(int b) {
                        buffer.write(b);
                    }

                    public void write(byte[] b, int off, int len) {
                        buffer.write(b, off, len);
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setWriteListener(WriteListener listener) {
                    }
                };
            }
            return stream;
        }

        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                String cs = charsetOf(contentType);
                writer = new PrintWriter(new OutputStreamWriter(buffer, cs != null ? cs : "UTF-8"));
            }
            return writer;
        }

        public void flushBuffer() {
            if (writer != null) {
                writer.flush();
            }
        }

        byte[] getBytes() {
            flushBuffer();
            return buffer.toByteArray();
        }
    }
}
