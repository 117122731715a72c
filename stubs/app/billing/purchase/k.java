// Stand-in for the SKU details query parameters: the product ids to look up and the product type.
package app.billing.purchase;

import java.util.ArrayList;
import java.util.List;

public class k {
    final List<String> skus;
    final String type;

    k(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private final List<String> skus = new ArrayList<>();
        private String type;

        public a_2 b(List<String> list) {
            skus.clear();
            if (list != null) skus.addAll(list);
            return this;
        }

        public a_2 c(String type) {
            this.type = type;
            return this;
        }

        public k a() {
            return new k(new ArrayList<>(skus), type);
        }
    }
}
