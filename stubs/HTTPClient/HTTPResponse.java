// Stand-in for the HTTPClient package, over java.net: the reply to a GET, read in full when it
// arrives. A 4xx/5xx reply is a response like any other; its body is the error body.
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HTTPResponse {
    private final int status;
    private final String reason;
    private final HttpURLConnection con;
    private final byte[] data;
    private final InputStream stream;

    HTTPResponse(HttpURLConnection con) throws IOException, ModuleException {
        this.con = con;
        status = con.getResponseCode();
        if (status == -1) {
            throw new ModuleException("not an HTTP response from " + con.getURL());
        }
        reason = con.getResponseMessage();
        InputStream in = (status >= 400) ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            data = new byte[0];
        } else {
            try {
                data = in.readAllBytes();
            } finally {
                in.close();
            }
        }
        stream = new ByteArrayInputStream(data);
    }

    public int getStatusCode() throws IOException, ModuleException {
        return status;
    }

    public String getReasonLine() throws IOException, ModuleException {
        return reason;
    }

    // null when the header is absent; the name is matched ignoring case
    public String getHeader(String name) throws IOException, ModuleException {
        return con.getHeaderField(name);
    }

    // -1 when the header is absent
    public int getHeaderAsInt(String name) throws IOException, ModuleException {
        String value = getHeader(name);
        return (value == null) ? -1 : Integer.parseInt(value.trim());
    }

    public byte[] getData() throws IOException, ModuleException {
        return data;
    }

    // the body decoded by the charset Content-Type names, ISO-8859-1 when it names none
    public String getText() throws IOException, ModuleException, ParseException {
        Charset charset = StandardCharsets.ISO_8859_1;
        String type = getHeader("Content-Type");
        if (type != null) {
            String[] params = type.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] kv = params[i].trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("charset")) {
                    try {
                        charset = Charset.forName(kv[1].trim().replace("\"", ""));
                    } catch (IllegalArgumentException e) {
                        throw new ParseException("bad charset in Content-Type: " + type);
                    }
                }
            }
        }
        return new String(data, charset);
    }

    // the body as a stream; the same stream on every call
    public InputStream getInputStream() throws IOException, ModuleException {
        return stream;
    }
}
