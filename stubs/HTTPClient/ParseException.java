// Stand-in for the HTTPClient package, over java.net: an address or text that can't be parsed.
package HTTPClient;

public class ParseException extends Exception {
    public ParseException(String msg) {
        super(msg);
    }
}
