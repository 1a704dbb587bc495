// Stand-in for the Fabric SDK: with() keeps the kits and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    static final Map<Class<?>, Kit> kits = new LinkedHashMap<>();

    public static void with(Context context, Kit... kits) {
        synchronized (Fabric.kits) {
            for (Kit kit : kits) Fabric.kits.put(kit.getClass(), kit);
        }
    }
}
