// Stand-in for the acknowledge parameters: the purchase token to acknowledge.
package app.billing.purchase;

public class a_2 {
    final String token;

    a_2(String token) {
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

        public a_2 a() {
            return new a_2(token);
        }
    }
}
