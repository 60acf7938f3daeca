// Stand-in for the Mono for Android runtime (a host program, not rebuilt): records which managed
// type each Java peer registers and with which native methods, instead of binding them.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Runtime {
    /** One entry per call: managed type, peer class, method list. */
    public static final List<Object[]> REGISTERED = new CopyOnWriteArrayList<>();

    private Runtime() {}

    public static void register(String managedType, Class<?> peer, String methods) {
        REGISTERED.add(new Object[]{managedType, peer, methods});
    }
}
