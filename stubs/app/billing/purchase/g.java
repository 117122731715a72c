// Stand-in for the billing result: response code (0 OK, 1 user cancelled, 4 unavailable, 8 not owned) and a message.
package app.billing.purchase;

public class g {
    private final int code;
    private final String message;

    public g(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String a() {
        return message;
    }
}
