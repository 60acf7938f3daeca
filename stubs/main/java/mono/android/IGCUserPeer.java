// Stand-in for the Mono for Android runtime (a host program, not rebuilt): the interface its
// Java peers implement so the runtime can keep their managed references alive.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
