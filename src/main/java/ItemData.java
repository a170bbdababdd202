public final class ItemData {
	public short itemId;
	public String itemName;
    public boolean enabled;
	public boolean visible;
	public String[][] rows;
	public Mover config;
	public boolean locked;
	public short[] positionsX;
	public short[] positionsY;
	public byte[] speeds;
}
