/**
 * Plain mutable record for an item: id, name, flags, script rows, mover and arrays.
 */
public final class ItemData {
	public short id;
	public String name;
    public boolean enabled;
	public boolean auto;
	public String[][] script;
	public Mover npc;
	public boolean loop;
	public short[] area;
	public short[] destination;
	public byte[] focus;
}
