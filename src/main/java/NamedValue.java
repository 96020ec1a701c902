/**
 * Holds a text, a level narrowed to short, and an int count.
 */
public final class NamedValue {
    public String text;
    public short level;
    public int count;

    public NamedValue(String name, int level, int count) {
        this.text = name;
        this.level = (short) level;
        this.count = count;
    }
}
