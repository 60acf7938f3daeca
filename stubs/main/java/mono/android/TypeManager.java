// Stand-in for the Mono for Android runtime (a host program, not rebuilt): records each managed
// peer activation instead of creating the managed object.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
    /** One entry per call: managed type, constructor type list, Java instance, arguments. */
    public static final List<Object[]> ACTIVATED = new CopyOnWriteArrayList<>();

    private TypeManager() {}

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
        ACTIVATED.add(new Object[]{typeName, signature, instance, parameters});
    }
}
