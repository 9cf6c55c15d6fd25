// Stand-in for the HTTPClient package, over java.net.
package HTTPClient;

public class CookieModule {
    // This client keeps no cookies, so there is no policy to set; callers pass null.
    public static void setCookiePolicyHandler(Object handler) {
    }
}
