// Stand-in for the ads request configuration: holds the test device ids.
package c.d.b.b.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class q {
    private final List<String> testDeviceIds;

    q(List<String> ids) {
        testDeviceIds = Collections.unmodifiableList(new ArrayList<>(ids));
    }

    public static class a_2 {
        private final List<String> ids = new ArrayList<>();

        public a_2 b(List<String> list) {
            ids.clear();
            if (list != null) ids.addAll(list);
            return this;
        }

        public q a() {
            return new q(ids);
        }
    }
}
