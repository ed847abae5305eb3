/**
 * Plain field holder with no methods; the constructor only zeroes reserved.
 */
public final class TileDef
{
    public byte kind;
    public byte flagX;
    public byte flagY;
    public byte reserved;
    public byte[] dataA;
    public byte[] dataB;
    public byte paramA;
    public byte paramB;
    public byte paramC;
    public byte[] listA;
    public byte[] listB;
    
    public TileDef() {
        this.reserved = 0;
    }
}
