// Stand-in for the consume parameters: the purchase token to consume.
package app.billing.purchase;

public class h {
    final String token;

    h(String token) {
        this.token = token;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder b(String token) {
            this.token = token;
            return this;
        }

        public h a() {
            return new h(token);
        }
    }
}
