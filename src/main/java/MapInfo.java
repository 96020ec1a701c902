/**
 * Plain data holder. Every field is public and set by callers.
 */
public final class MapInfo {

	public MapInfo() {
	}

	public short code;
	public String label;
	public short values[];
	public boolean enabledA;
	public boolean enabledB;
	public String texts[][];
	public boolean enabledC;
	public byte kindA;
	public byte kindB;
	public MovingSprite owner;
}
