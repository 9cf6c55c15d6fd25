// Stand-in for the HTTPClient package, over java.net: a reply that isn't usable HTTP.
package HTTPClient;

public class ModuleException extends Exception {
    public ModuleException(String msg) {
        super(msg);
    }
}
