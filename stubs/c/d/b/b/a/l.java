// Stand-in for the ad load error: just an error code (3 = no fill).
package c.d.b.b.a;

public class l {
    private final int code;

    public l(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
