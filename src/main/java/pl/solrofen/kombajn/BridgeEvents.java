package pl.solrofen.kombajn;

/** Progress and log callback. */
public interface BridgeEvents {
    /**
     * Reports completed blocks out of all blocks, with the main and programming supply in volts.
     */
    void progress(int completedBlocks, int blocks, double mainVolts, double programmingVolts);
    void log(String line);
}
