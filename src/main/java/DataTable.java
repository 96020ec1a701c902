/**
 * 数据表 — 按宽度折行后的文本行，带平行的索引和标记
 */
public final class DataTable {
    /**
     * For each entry, ids holds the index of its line in texts, or -1 for a null text. flags runs
     * parallel to texts.
     */
    public short[] ids;
    public String[] texts;
    public int[] flags;
    public int size() { return this.ids.length; }

    // 折行后追加文本；text为null时只追加索引-1

    public final void appendParsed(String text, int maxWidth, String marker, int indent) {
        // A null text adds only to ids, so ids can grow longer than texts and flags, and size
        // counts ids.
        if (text == null) {
            this.ids = ResourceUtil.appendShort(this.ids, -1);
            return;
        }
        Object result = null;
        String[] resultArr;
        if (marker == null) {
            resultArr = ResourceUtil.wrapByWidth(text, maxWidth);
        } else {
            resultArr = ResourceUtil.wrapSectionsByWidth(text, marker, maxWidth);
        }
        // New indices continue after the lines already stored: with 3 lines stored and 2 wrapped
        // lines, ids gains 3 and 4.
        int oldLen = 0;
        if (this.texts != null) {
            oldLen = this.texts.length;
        }
        for (int i = 0; i < resultArr.length; i++) {
            this.ids    = ResourceUtil.appendShort(this.ids, oldLen + i);
            this.texts = ResourceUtil.appendString(this.texts, resultArr[i]);
            this.flags = ResourceUtil.appendInt(this.flags, indent);
        }
    }
}
