package pl.solrofen.kombajn;

/** Progress and log callback. */
public interface BridgeEvents {
    /**
     * Reports progress as step out of total, with a minX to maxX range.
     */
    void progress(int step, int total, double minX, double maxX);
    void log(String line);
}
