// Stand-in for the HTTPClient package, over java.net: a scheme other than http or https.
package HTTPClient;

public class ProtocolNotSuppException extends Exception {
    public ProtocolNotSuppException(String msg) {
        super(msg);
    }
}
