// Stand-in for the ads request configuration: holds the test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only test ids are kept and none can be read back, unlike the real class.
 */
public class RequestConfiguration {
    private final List<String> testDeviceIds;

    RequestConfiguration(List<String> ids) {
        testDeviceIds = Collections.unmodifiableList(new ArrayList<>(ids));
    }

    public static class Builder {
        private final List<String> ids = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> list) {
            ids.clear();
            if (list != null) ids.addAll(list);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(ids);
        }
    }
}
