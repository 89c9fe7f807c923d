package unnamed;

/**
 * The state of one task slot: opened once by script op 14, closed by op 15.
 */
public final class Dialog {
    public boolean shown;
    public boolean closed;
    public byte dialogType;
    public short dialogArg;
}
