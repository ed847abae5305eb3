/**
 * Plain field holder with no methods; the constructor only zeroes met.
 */
public final class TileDef
{
    public byte key;
    public byte base;
    public byte needed;
    public byte met;
    public byte[] needTypes;
    public byte[] needArgs;
    public byte cycle;
    public byte cycleStep;
    public byte actionCount;
    public byte[] actions;
    public byte[] actionArgs;
    
    public TileDef() {
        this.met = 0;
    }
}
