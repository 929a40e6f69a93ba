// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: the service factory (a = get the service).
package com.umeng.socialize.b;

import com.umeng.socialize.bean.m;
import com.umeng.socialize.weixin.a.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class e {
    private static final Map<String, f> services = new HashMap<>();
    static final List<a_2> handlers = new ArrayList<>();

    public static synchronized f a(String descriptor, m kind) {
        f service = services.get(descriptor);
        if (service == null) {
            service = new f();
            services.put(descriptor, service);
        }
        return service;
    }

    public static synchronized void addHandler(a_2 handler) {
        handlers.add(handler);
    }
}
