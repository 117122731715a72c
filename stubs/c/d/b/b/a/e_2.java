// Stand-in for the ad request (no ad network here): carries nothing.
package c.d.b.b.a;

public class e_2 {
    e_2() {
    }

    public static class a_2 {
        public e_2 d() {
            return new e_2();
        }
    }
}
