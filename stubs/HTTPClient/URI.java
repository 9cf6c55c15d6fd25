// Stand-in for the HTTPClient package, over java.net: an absolute address, parsed by java.net.URI.
package HTTPClient;

import java.net.URISyntaxException;

public class URI {
    private final java.net.URI uri;

    // Throws when the address is malformed or lacks a scheme or host.
    public URI(String address) throws ParseException {
        try {
            uri = new java.net.URI(address);
        } catch (URISyntaxException e) {
            throw new ParseException(e.getMessage());
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new ParseException("not an absolute address: " + address);
        }
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public String getHost() {
        return uri.getHost();
    }

    // -1 when the address names no port
    public int getPort() {
        return uri.getPort();
    }

    // the path as written, "" when there is none
    public String getPath() {
        String path = uri.getRawPath();
        return (path == null) ? "" : path;
    }

    public String getPathAndQuery() {
        String query = uri.getRawQuery();
        return (query == null) ? getPath() : getPath() + "?" + query;
    }
}
