// Stand-in for the billing connection listener: a = setup finished, b = service disconnected.
package app.billing.purchase;

public interface e_2 {
    void a(g result);

    void b();
}
