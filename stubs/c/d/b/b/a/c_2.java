// Stand-in for the ad listener: N() = ad loaded, I(error) = load failed; both do nothing by default.
package c.d.b.b.a;

public abstract class c_2 {
    public c_2() {
    }

    public void N() {
    }

    public void I(l error) {
    }
}
