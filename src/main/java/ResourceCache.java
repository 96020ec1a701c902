/*
 * Keeps four in-memory caches keyed by resource name: animation data, images, raw byte blobs and
 * decoded text. Each cache is a group of parallel static arrays that share one index. The get
 * methods scan a group's keys and return a hit. On a miss they load the resource through
 * ResourceUtil, or AnimationData for animations, then append it by growing every array of that
 * group by one and recording a priority byte. evictLevel drops each entry whose byte equals a
 * given priority and compacts the survivors, while clear drops everything. When
 * GameConfig.notClearRes is set, new entries are stored at priority 2 whatever the caller passed.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

    /**
     * Loaded animations, with index i lining up with keys[i], flags[i] and levels[i]. Lookups in
     * loadEntry match on each entry's path field, not on keys.
     */
    private static AnimationData[] entries;

    private static String[] keys;

    /**
     * The reloadFrames value each animation was built with. When GameConfig.cutSpLibImg is set, a
     * lookup hits only if this matches the request.
     */
    private static boolean[] flags;

    /**
     * Eviction priority per animation, stored through a byte cast, so a priority of 200 is kept as
     * -56 and only an evictLevel argument of -56 matches it.
     */
    private static byte[] levels;

    /**
     * Cached images, sharing indexes with imageKeys and imagePriorities.
     */
    private static Image[] images;

    private static String[] imageKeys;

    private static byte[] imagePriorities;

    /**
     * Raw resource bytes, indexed alongside dataKeys and dataLevels.
     */
    private static byte[][] dataBlobs;

    private static String[] dataKeys;

    private static byte[] dataLevels;

    /**
     * Decoded strings, indexed alongside textKeys and textLevels, whose keys always use the .bin
     * form of the name.
     */
    private static String[] texts;

    private static String[] textKeys;

    private static byte[] textLevels;

    /**
     * Sum of width times height of images added by getImage, less those removed by evictLevel. For
     * example, a 10 by 20 image adds 200.
     */
    private static int memoryUsage;

    /**
     * Runs the same two passes over each of the four groups. The first pass nulls every slot whose
     * priority byte equals the argument and counts slots still holding a value. The second
     * rebuilds the arrays at exactly that count, or sets them all to null when none remain. For
     * example, levels {0, 1, 0} with priority 0 leave one survivor and arrays of length 1. Any
     * slot whose value was already null is dropped too, since only non-null values are counted.
     */
    public static void evictLevel(int priority) {
        int liveCount = 0;
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (levels[i] == priority) {
                entries[i] = null;
                keys[i] = null;
                flags[i] = false;
            }
            if (entries[i] != null) {
                liveCount++;
            }
        }
        // The rebuild happens only when something was removed; if every entry survived, the
        // existing arrays are kept.
        if (entries != null && liveCount < entries.length) {
            if (liveCount == 0) {
                entries = null;
                keys = null;
                flags = null;
                levels = null;
            } else {
                AnimationData[] newEntries = new AnimationData[liveCount];
                String[] newKeys = new String[liveCount];
                byte[] newLevels = new byte[liveCount];
                boolean[] newFlags = new boolean[liveCount];
                int write = 0;
                // Survivors are copied in their original order, so the remaining entries keep
                // their relative positions.
                for (int i = 0; entries != null && i < entries.length; i++) {
                    if (entries[i] != null) {
                        newEntries[write] = entries[i];
                        newKeys[write] = keys[i];
                        newLevels[write] = levels[i];
                        newFlags[write] = flags[i];
                        write++;
                    }
                }
                entries = newEntries;
                keys = newKeys;
                levels = newLevels;
                flags = newFlags;
            }
        }
        liveCount = 0;
        for (int i = 0; images != null && i < images.length; i++) {
            if (imagePriorities[i] == priority) {
                if (images[i] != null) {
                    // Subtracting the same pixel count that getImage added keeps memoryUsage in
                    // step with the images still cached.
                    memoryUsage -= images[i].getWidth() * images[i].getHeight();
                    images[i] = null;
                }
                imageKeys[i] = null;
            }
            if (images[i] != null) {
                liveCount++;
            }
        }
        if (images != null && liveCount < images.length) {
            if (liveCount == 0) {
                images = null;
                imageKeys = null;
                imagePriorities = null;
            } else {
                Image[] newEntries = new Image[liveCount];
                String[] newKeys = new String[liveCount];
                byte[] newLevels = new byte[liveCount];
                int write = 0;
                for (int i = 0; images != null && i < images.length; i++) {
                    if (images[i] != null) {
                        newEntries[write] = images[i];
                        newKeys[write] = imageKeys[i];
                        newLevels[write] = imagePriorities[i];
                        write++;
                    }
                }
                images = newEntries;
                imageKeys = newKeys;
                imagePriorities = newLevels;
            }
        }
        liveCount = 0;
        for (int i = 0; dataBlobs != null && i < dataBlobs.length; i++) {
            if (dataLevels[i] == priority) {
                dataBlobs[i] = null;
                dataKeys[i] = null;
            }
            if (dataBlobs[i] != null) {
                liveCount++;
            }
        }
        if (dataBlobs != null && liveCount < dataBlobs.length) {
            if (liveCount == 0) {
                dataBlobs = null;
                dataKeys = null;
                dataLevels = null;
            } else {
                byte[][] newEntries = new byte[liveCount][];
                String[] newKeys = new String[liveCount];
                byte[] newLevels = new byte[liveCount];
                int write = 0;
                for (int i = 0; dataBlobs != null && i < dataBlobs.length; i++) {
                    if (dataBlobs[i] != null) {
                        newEntries[write] = dataBlobs[i];
                        newKeys[write] = dataKeys[i];
                        newLevels[write] = dataLevels[i];
                        write++;
                    }
                }
                dataBlobs = newEntries;
                dataKeys = newKeys;
                dataLevels = newLevels;
            }
        }
        liveCount = 0;
        for (int i = 0; texts != null && i < texts.length; i++) {
            if (textLevels[i] == priority) {
                texts[i] = null;
                textKeys[i] = null;
            }
            if (texts[i] != null) {
                liveCount++;
            }
        }
        if (texts != null && liveCount < texts.length) {
            if (liveCount == 0) {
                texts = null;
                textKeys = null;
                textLevels = null;
                // Returning here skips nothing, because the text group is the last one processed.
                return;
            }
            String[] newEntries = new String[liveCount];
            String[] newKeys = new String[liveCount];
            byte[] newLevels = new byte[liveCount];
            int write = 0;
            for (int i = 0; texts != null && i < texts.length; i++) {
                if (texts[i] != null) {
                    newEntries[write] = texts[i];
                    newKeys[write] = textKeys[i];
                    newLevels[write] = textLevels[i];
                    write++;
                }
            }
            texts = newEntries;
            textKeys = newKeys;
            textLevels = newLevels;
        }
    }

    /**
     * Drops all four groups and also empties ResourceUtil.imageCache. memoryUsage returns to zero
     * because no images remain counted.
     */
    public static void clear() {
        entries = null;
        flags = null;
        levels = null;
        keys = null;
        images = null;
        imageKeys = null;
        imagePriorities = null;
        dataBlobs = null;
        dataKeys = null;
        dataLevels = null;
        texts = null;
        textKeys = null;
        textLevels = null;
        ResourceUtil.imageCache.clear();
        memoryUsage = 0;
    }

    /**
     * Looks up or loads an animation at priority 0.
     */
    public static AnimationData getEntry(String entryName, boolean reloadFrames) {
        return loadEntry(entryName, null, reloadFrames, 0);
    }

    /**
     * Same as the two-argument form, but records the given priority for evictLevel.
     */
    public static AnimationData getEntry(String resourceSetName, boolean reloadFrames, int priority) {
        return loadEntry(resourceSetName, null, reloadFrames, priority);
    }

    /**
     * On a hit, the cached animation is rebuilt if its loaded state differs from
     * GameConfig.cutSpLibImg. On a miss, a new AnimationData is created, loaded, given its images
     * and appended to all four animation arrays. Both public overloads pass a null fallbackName,
     * so they load through loadFile.
     */
    private static AnimationData loadEntry(String entryName, String fallbackName, boolean reloadFrames, int priority) {
        AnimationData entry = null;
        boolean loaded = false;
        for (int i = 0; entries != null && i < entries.length; i++) {
            // The last clause reduces to: cutSpLibImg is set and reloadFrames differs from the
            // stored flag. With cutSpLibImg off, any entry with the same path matches; with it on,
            // the reloadFrames value must match as well.
            if (entries[i] == null || !entries[i].path.equals(entryName) || (!GameConfig.cutSpLibImg || reloadFrames != flags[i]) && GameConfig.cutSpLibImg) {
                continue;
            } else {
                entry = entries[i];
                // A hit is rebuilt only when its loaded field disagrees with the current
                // cutSpLibImg setting. The rebuild uses priority 2 instead of the caller's value
                // when notClearRes is set.
                if (entry.loaded != GameConfig.cutSpLibImg) {
                    if (!GameConfig.notClearRes) {
                        entry.buildImages(reloadFrames, priority);
                    } else {
                        entry.buildImages(reloadFrames, 2);
                    }
                }
                loaded = true;
                break;
            }
        }
        if (!loaded) {
            entry = new AnimationData();
            boolean success = false;
            if (fallbackName != null) {
                success = entry.load(entryName, fallbackName);
            } else {
                success = entry.loadFile(entryName);
            }
            // When loading fails nothing is cached, but the unloaded AnimationData is still
            // returned, so callers get a non-null object either way.
            if (success) {
                if (!GameConfig.notClearRes) {
                    entry.buildImages(reloadFrames, priority);
                } else {
                    entry.buildImages(reloadFrames, 2);
                }
                // Each array grows by exactly one per new entry, so all four stay the same length
                // and the new animation sits at the last index.
                if (entries == null) {
                    entries = new AnimationData[1];
                } else {
                    AnimationData[] newEntries = new AnimationData[entries.length + 1];
                    System.arraycopy(entries, 0, newEntries, 0, entries.length);
                    entries = newEntries;
                }
                entries[entries.length - 1] = entry;
                if (keys == null) {
                    keys = new String[1];
                } else {
                    String[] newKeys = new String[keys.length + 1];
                    System.arraycopy(keys, 0, newKeys, 0, keys.length);
                    keys = newKeys;
                }
                keys[keys.length - 1] = entryName;
                if (flags == null) {
                    flags = new boolean[1];
                } else {
                    boolean[] newFlags = new boolean[flags.length + 1];
                    System.arraycopy(flags, 0, newFlags, 0, flags.length);
                    flags = newFlags;
                }
                flags[flags.length - 1] = reloadFrames;
                if (levels == null) {
                    levels = new byte[1];
                } else {
                    byte[] newLevels = new byte[levels.length + 1];
                    System.arraycopy(levels, 0, newLevels, 0, levels.length);
                    levels = newLevels;
                }
                if (!GameConfig.notClearRes) {
                    levels[levels.length - 1] = (byte) priority;
                } else {
                    levels[levels.length - 1] = 2;
                }
            }
        }
        return entry;
    }

    /**
     * Image lookup at priority 0.
     */
    public static Image getImage(String imageName) {
        return getImage(imageName, 0);
    }

    public static Image getImage(String imageName, int priority) {
        Image image = null;
        boolean loaded = false;
        // Matches on imageKeys. evictLevel nulls an image and its key together and then compacts,
        // so a key found here has its image beside it.
        for (int i = 0; imageKeys != null && i < imageKeys.length; i++) {
            if (imageKeys[i] != null && imageKeys[i].equals(imageName)) {
                image = images[i];
                loaded = true;
                break;
            }
        }
        if (!loaded) {
            image = ResourceUtil.loadImage(imageName);
            // A failed load returns null without caching anything, so the next call tries to load
            // again.
            if (image == null) {
                return null;
            }
            if (images == null) {
                images = new Image[1];
            } else {
                Image[] newImages = new Image[images.length + 1];
                System.arraycopy(images, 0, newImages, 0, images.length);
                images = newImages;
            }
            images[images.length - 1] = image;
            if (imageKeys == null) {
                imageKeys = new String[1];
            } else {
                String[] newKeys = new String[imageKeys.length + 1];
                System.arraycopy(imageKeys, 0, newKeys, 0, imageKeys.length);
                imageKeys = newKeys;
            }
            imageKeys[imageKeys.length - 1] = imageName;
            if (imagePriorities == null) {
                imagePriorities = new byte[1];
            } else {
                byte[] newPriorities = new byte[imagePriorities.length + 1];
                System.arraycopy(imagePriorities, 0, newPriorities, 0, imagePriorities.length);
                imagePriorities = newPriorities;
            }
            if (!GameConfig.notClearRes) {
                imagePriorities[imagePriorities.length - 1] = (byte) priority;
            } else {
                imagePriorities[imagePriorities.length - 1] = 2;
            }
            // Adds the new image's pixels to memoryUsage; for example, a 64 by 32 image adds 2048.
            memoryUsage += image.getWidth() * image.getHeight();
        }
        return image;
    }

    public static byte[] getData(String resourceName, int priority) {
        byte[] resourceBytes = null;
        boolean loaded = false;
        for (int i = 0; dataKeys != null && i < dataKeys.length; i++) {
            if (dataKeys[i] != null && dataKeys[i].equals(resourceName)) {
                resourceBytes = dataBlobs[i];
                loaded = true;
                break;
            }
        }
        if (!loaded) {
            // The extension test is done in lower case, so .PNG and .GF also take the
            // loadResourceBytes path; every other name goes through readResourceBytes. A null read
            // is returned without caching, so the next call tries again.
            if (resourceName.toLowerCase().endsWith(".png") || resourceName.toLowerCase().endsWith(".gf")) {
                resourceBytes = ResourceUtil.loadResourceBytes(resourceName);
            } else {
                resourceBytes = ResourceUtil.readResourceBytes(resourceName);
            }
            if (resourceBytes == null) {
                return null;
            }
            if (dataBlobs == null) {
                dataBlobs = new byte[1][];
            } else {
                byte[][] newBlobs = new byte[dataBlobs.length + 1][];
                System.arraycopy(dataBlobs, 0, newBlobs, 0, dataBlobs.length);
                dataBlobs = newBlobs;
            }
            dataBlobs[dataBlobs.length - 1] = resourceBytes;
            if (dataKeys == null) {
                dataKeys = new String[1];
            } else {
                String[] newKeys = new String[dataKeys.length + 1];
                System.arraycopy(dataKeys, 0, newKeys, 0, dataKeys.length);
                dataKeys = newKeys;
            }
            dataKeys[dataKeys.length - 1] = resourceName;
            if (dataLevels == null) {
                dataLevels = new byte[1];
            } else {
                byte[] newLevels = new byte[dataLevels.length + 1];
                System.arraycopy(dataLevels, 0, newLevels, 0, dataLevels.length);
                dataLevels = newLevels;
            }
            if (!GameConfig.notClearRes) {
                dataLevels[dataLevels.length - 1] = (byte) priority;
            } else {
                dataLevels[dataLevels.length - 1] = 2;
            }
        }
        return resourceBytes;
    }

    public static String getText(String resourceName, int priority) {
        String text = null;
        // The cache key always uses the .bin form of the name. For example, menu.txt and menu.bin
        // share one slot, and whichever is read first is what later calls return.
        String cacheKey = resourceName.substring(0, resourceName.length() - 4) + ".bin";
        boolean loaded = false;
        for (int i = 0; ResourceCache.textKeys != null && i < ResourceCache.textKeys.length; i++) {
            if (ResourceCache.textKeys[i] != null && ResourceCache.textKeys[i].equals(cacheKey)) {
                text = texts[i];
                loaded = true;
                break;
            }
        }
        if (!loaded) {
            if (resourceName == null || resourceName.equals("")) {
                return null;
            }
            // In debug mode, and always for names ending in config.txt, the requested file is used
            // if it exists, otherwise its extension is swapped between .txt and .bin. Outside that
            // case, any .txt name is switched to .bin before reading.
            if (GameConfig.allowDebug || resourceName.endsWith("config.txt")) {
                if (resourceName.endsWith(".txt") && !ResourceUtil.resourceExists(resourceName)) {
                    resourceName = resourceName.substring(0, resourceName.length() - 4) + ".bin";
                } else if (resourceName.endsWith(".bin") && !ResourceUtil.resourceExists(resourceName)) {
                    resourceName = resourceName.substring(0, resourceName.length() - 4) + ".txt";
                }
            } else if (resourceName.endsWith(".txt")) {
                resourceName = resourceName.substring(0, resourceName.length() - 4) + ".bin";
            }
            byte[] resourceBytes;
            // If the read fails and the name is not already .bin, one more attempt is made with
            // everything after the last dot replaced by .bin. A failed .bin read ends with null.
            if ((resourceBytes = ResourceUtil.readResourceBytes(resourceName)) == null) {
                System.out.println(resourceName + "文件不存在");
                if (resourceName.toLowerCase().endsWith(".bin")) {
                    System.out.println(resourceName + "文件不存在");
                    return null;
                }
                int dotIndex;
                if ((dotIndex = resourceName.lastIndexOf('.')) > 0) {
                    resourceName = resourceName.substring(0, dotIndex) + ".bin";
                }
                resourceBytes = ResourceUtil.readResourceBytes(resourceName);
            }
            if (resourceBytes == null) {
                System.out.println(resourceName + "文件不存在");
                return null;
            }
            // Only files not ending in .txt are decoded, and the decoding is done in place on the
            // array returned by the read.
            if (!resourceName.toLowerCase().endsWith(".txt")) {
                // Subtracts the key bytes cyclically. With a 3-byte key, bytes 0, 1 and 2 lose
                // textKey[0], [1] and [2], and byte 3 starts again at textKey[0]. Byte arithmetic
                // wraps, so 5 minus 10 is stored as -5.
                if (ResourceUtil.textKey != null) {
                    int keyIndex = 0;
                    for (int i = 0; i < resourceBytes.length; i++) {
                        resourceBytes[i] -= ResourceUtil.textKey[keyIndex];
                        if (keyIndex < ResourceUtil.textKey.length - 1) {
                            keyIndex++;
                        } else {
                            keyIndex = 0;
                        }
                    }
                } else {
                    // Without a key, each byte is shifted up by 10, and values past 127 wrap to
                    // negative.
                    for (int i = 0; i < resourceBytes.length; i++) {
                        resourceBytes[i] += 10;
                    }
                }
            }
            // A leading EF BB BF, the UTF-8 byte order mark, selects UTF-8; any other bytes are
            // read as ISO8859-1, one char per byte. The mark itself is left out of the decoded string.
            if (resourceBytes.length > 3 && resourceBytes[0] == -17 && resourceBytes[1] == -69 && resourceBytes[2] == -65) {
                try {
                    text = new String(resourceBytes, 3, resourceBytes.length - 3, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    text = new String(resourceBytes, "ISO8859-1");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (texts == null) {
                texts = new String[1];
            } else {
                String[] newTexts = new String[texts.length + 1];
                System.arraycopy(texts, 0, newTexts, 0, texts.length);
                texts = newTexts;
            }
            texts[texts.length - 1] = text;
            if (ResourceCache.textKeys == null) {
                ResourceCache.textKeys = new String[1];
            } else {
                String[] newKeys = new String[ResourceCache.textKeys.length + 1];
                System.arraycopy(ResourceCache.textKeys, 0, newKeys, 0, ResourceCache.textKeys.length);
                ResourceCache.textKeys = newKeys;
            }
            // The stored key is cacheKey, the .bin form, even when the text was read from a .txt
            // file.
            ResourceCache.textKeys[ResourceCache.textKeys.length - 1] = cacheKey;
            if (textLevels == null) {
                textLevels = new byte[1];
            } else {
                byte[] newLevels = new byte[textLevels.length + 1];
                System.arraycopy(textLevels, 0, newLevels, 0, textLevels.length);
                textLevels = newLevels;
            }
            if (!GameConfig.notClearRes) {
                textLevels[textLevels.length - 1] = (byte) priority;
            } else {
                textLevels[textLevels.length - 1] = 2;
            }
        }
        // Logs completion on both cache hits and fresh loads, printing the name as it stands after
        // any extension change.
        System.out.println("读取" + resourceName + "文件完成2");
        return text;
    }
}
