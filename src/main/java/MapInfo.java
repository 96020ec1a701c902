/**
 * Plain holder for a code, a label, value and text tables, flags, month and day bytes and an
 * owning sprite.
 */
public final class MapInfo {

	public MapInfo() {
	}

	public short code;
	public String label;
	public short values[];
	public boolean auto;
	public boolean loop;
	public String texts[][];
	public boolean enabled;
	public byte month;
	public byte day;
	public MovingSprite owner;
}
