import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static CacheEntry[] entries = new CacheEntry[ImageCache.TOTAL_SLOTS];
    public static int[] entryKeys = new int[ImageCache.TOTAL_SLOTS];
    private static final int TOTAL_SLOTS = 600;

    private static short[] freeSlots = new short[200]; // free-slot stack
    private static short freeTop;          // top-down allocator
    private static short freeBottom;       // bottom-up allocator
    private static int pendingCount;
    private static int loadedCount;
    private static Vector entryQueue = new Vector();
    private static Vector pendingArrays = new Vector();
    public static boolean queueReleases = false;
    private static DataBuffer[] loaders = new DataBuffer[3];
    private static byte[] loaderFiles = new byte[3];
    private static short[] loaderUsage = new short[3];

    private static final void initTables() {
        freeTop = 199;
        freeBottom = 0;
        for (short i = 599; i >= 0; i--) {
            entries[i] = new CacheEntry();
            entryKeys[i] = 0xFFFF;
        }
        for (short i = 199; i >= 0; i--) {
            // Fills the stack with slots 599 down to 400, so index 0 holds 599 and index 199 holds
            // 400. Slots 0..399 are reserved for direct hashing.
            freeSlots[i] = (short) (TOTAL_SLOTS - i - 1);
        }
    }

    private static CacheEntry allocEntry(Object obj, int key) {
        short idx = hash(key);
        // A key takes its hashed slot only if that slot is free and the key is not one of the two
        // reserved keys. Array entries (0xFFFE) and anonymous objects (0xFFFD) always go to
        // overflow slots, since their keys are not unique.
        if (entries[idx].index != -1 || key == 0xFFFE || key == 0xFFFD) {
            // Reserved keys take slots from the bottom of the free-slot stack and hashed keys from
            // the top, so the two kinds grow toward each other in one 200-element array. Once they
            // meet, all 200 overflow slots are in use and none is handed out twice.
            if (freeBottom > freeTop) {
                throw new OutOfMemoryError();
            }
            if ((key & 0xFFFF) >= 0xFFFD) {
                idx = takeFreeBottom();
            } else {
                idx = takeFreeTop();
            }
        }
        entries[idx].index = idx;
        entries[idx].value = obj;
        entries[idx].refCount = 1;
        entryKeys[idx] = key;
        return entries[idx];
    }

    private static short findIndex(int key) {
        short i;
        short idx = hash(key);
        // Array entries share one key and can never be looked up by key, so they always miss.
        if (key != 0xFFFE) {
            if (entryKeys[idx] == key) {
                return idx;
            }
            // A key missing from its hashed slot can only be in the overflow region 400..599, so
            // only that range is scanned, from the top.
            for (i = 599; i >= 400; i--) {
                if (entryKeys[i] == key) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    private static final short hash(int key) {
        // Packs a key into a slot in 0..399. Example: key 0x0C05 gives 5 + 3 + 0 = 8, so slot 8.
        // Keys differing only in which bits are set can land on the same slot, so collisions go to
        // the overflow region.
        int h = (key & 1023) + ((key >> 10) & 63) + (key >> 16);
        return (short) (h % 400);
    }

    private static final short takeFreeTop() {
        return freeSlots[freeTop--];
    }

    private static final short takeFreeBottom() {
        return freeSlots[freeBottom++];
    }

    private static CacheEntry entryAt(int idx) {
        if (idx < TOTAL_SLOTS && idx >= 0) {
            return entries[idx];
        }
        return null;
    }

    public static final CacheEntry release(int idx) {
        CacheEntry entry;
        if ((entry = entries[idx]).value == null) {
            return null;
        }

        // If it's an array-type entry, release all sub-entries
        if (idx >= 400 && ImageCache.entryKeys[idx] == 0xFFFE) {
            int[] arr = (int[]) entry.value;
            for (int i = arr.length - 1; i >= 0; i--) {
                release(arr[i]);
            }
        }
        entry.refCount--;
        if (entry.refCount <= 0) {
            // Masked to 16 bits so sign-extended short keys compare the same way as in allocEntry.
            int key = ImageCache.entryKeys[idx] & 0xFFFF;
            ImageCache.entryKeys[idx] = 0xFFFF;
            entry.value = null;
            entry.index = -1;
            // Only overflow slots go back on the free-slot stack. Hashed slots 0..399 become
            // reusable once index is set to -1. The side is chosen by key, mirroring allocEntry,
            // so a slot returns to the stack end it was taken from.
            if (idx >= 400) {
                // Return slot to free queue
                if (key >= 0xFFFD) {
                    freeBottom--;
                    freeSlots[freeBottom] = (short) idx;
                } else {
                    freeTop++;
                    freeSlots[freeTop] = (short) idx;
                }
            }
        }
        return null;
    }

    public static final void clearLoaders() {
        loadedCount = 0;
        pendingCount = 0;
        // Loaders are reset after the tables, so every cached slot and every open pak file is
        // dropped together. Any entry held by a caller becomes stale.
        initTables();
        resetLoaders();
    }

    /**
     * Process all pending arrays from the queue. Acquires each element as a
     * type 126 resource, records the entry in entryQueue and replaces the
     * element with the entry's index.
     */
    private static final void drainPending() {
        while (pendingArrays.size() != 0) {
            int[] arr = (int[]) pendingArrays.firstElement();
            pendingArrays.removeElementAt(0);
            // Reserves room for the queue. Nothing is added back inside the loop, so the queue
            // only shrinks here.
            pendingArrays.ensureCapacity(pendingArrays.size() + arr.length);
            for (int i = 0; i < arr.length; i++) {
                CacheEntry entry = acquire(arr[i], 126);
                loadedCount++;
                entryQueue.addElement(entry);
                // Each element is overwritten with a cache index. This array is the same object
                // stored in the array entry, so release can later walk it as indices.
                arr[i] = entry.index;
            }
        }
    }

    private static CacheEntry allocArray(int[] arr) {
        // Copies the array so the caller's ids are not overwritten with cache indices by
        // drainPending.
        int[] copy = new int[arr.length];
        System.arraycopy(arr, 0, copy, 0, arr.length);
        return allocEntry(copy, 0xFFFE);
    }

    public static final CacheEntry pollQueued() {
        CacheEntry first = null;
        if (entryQueue != null) {
            // An empty queue yields null and stays in place for later additions.
            if (entryQueue.size() == 0) {
                return null;
            }
            first = (CacheEntry) entryQueue.firstElement();
            entryQueue.removeElementAt(0);
        }
        return first;
    }

    /**
     * Queue a new array of integer IDs and process. Increments the pending
     * count by the array's length.
     */
    public static final CacheEntry addArray(int[] arr) {
        CacheEntry entry = allocArray(arr);
        pendingCount += arr.length;
        pendingArrays.addElement(entry.value);
        drainPending();
        return entry;
    }

    /**
     * Drop the pending-array bookkeeping; cached entries stay.
     */
    public static final void clearPendingArrays() {
        pendingArrays.removeAllElements();
        pendingCount = 0;
        loadedCount = 0;
    }

    /**
     * Load a resource from a file and store it in the cache. Types:
     * 1=image, 3=glyph set, 5/126/127=byte array, 7/8/125=the buffer itself
     */
    public static final CacheEntry loadResource(String filename, int type) {
        DataBuffer reader = new DataBuffer(filename);
        switch (type) {
            case 1: { // image
                byte[] imgData = new byte[reader.viewLength()];
                System.arraycopy(reader.data, reader.pos, imgData, 0, reader.viewLength());
                return putObject(Image.createImage(imgData, 0, reader.viewLength()));
            }
            case 3: { // glyph set
                return putObject(new GlyphSet(reader));
            }
            case 126: // byte array
            case 127: // byte array
            case 5:   // byte array
                return putObject(reader.toByteArray());
            case 8:   // buffer
            case 7:   // buffer
            case 125: // buffer
                return putObject(reader);
            default:
                return null;
        }
    }

    /**
     * Acquire a resource from cache or load it. For type 1 with a non-zero
     * upper half of the id, the image is built by loadImageWithPalette.
     */
    public static final CacheEntry acquire(int id, int type) {
        CacheEntry entry;
        Image img = null;
        // Ids with a zero upper half are plain packed resource ids. A non-zero upper half names a
        // second resource to merge into the image. The full 32-bit id is then the cache key.
        if ((id & -65536) == 0) {
            return acquireById((short) (id & 0xFFFF), type);
        }
        switch (type) {
            case 1: { // image
                img = loadImageWithPalette(id & 0xFFFF, (id & -65536) >> 16);
            }
        }
        // A failed merge, or any type other than 1, falls back to the lower 16 bits alone, so only
        // the plain resource is cached.
        if (img == null) {
            return acquireById((short) (id & 0xFFFF), type);
        }
        short idx = findIndex(id);
        if (idx == -1) {
            entry = allocEntry(img, id);
        } else {
            entry = entryAt(idx);
            entry.refCount++;
        }
        return entry;
    }

    /**
     * Acquire a resource by its packed ID and type.
     */
    public static final CacheEntry acquireById(short id, int type) {
        CacheEntry entry;
        short idx = findIndex(id);
        if (idx == -1) {
            entry = allocEntry(createObject(id, type), id);
        } else {
            entry = entryAt(idx);
            entry.refCount++;
            switch (type) {
                case 4: { // animation
                    ((Animation) entry.value).addRef();
                    break;
                }
            }
        }
        return entry;
    }

    /**
     * Create an object from a packed resource ID and type.
     */
    private static final Object createObject(short packedId, int type) {
        Object obj = null;
        DataBuffer reader = null;

        // Extract file index (upper 6 bits) and resource index (lower 10 bits)
        byte fileIndex = (byte) (packedId >> 10);
        short resourceIndex = (short) (packedId & 0x3FF);

        // Read the stored type code and check it against the requested one
        int resolvedType = type;
        boolean isNestedStream = false;
        if (type != 3) { // type 3 is built without reading a resource
            reader = openResource(fileIndex, resourceIndex);

            // A request for type 126 accepts any stored type and then builds from that stored
            // type. Every other request must match the stored type exactly.
            if (type == 126) { // byte array
                type = reader.readByte();
                // Each item starts with its type byte followed by one skipped byte.
                reader.pos++;

                if (type == 9) { // indirect entry
                    type = reader.readByte();
                    isNestedStream = true;
                }
            } else {
                type = reader.readByte();
                reader.pos++;

                if (type == 127) { // treated as type 5
                    type = 5;
                }

                if (type == 9) { // indirect entry
                    type = reader.readByte();
                    isNestedStream = true;
                }
                if (type != resolvedType) {
                    throw AppUtil.createError(new Exception(new StringBuffer("Wrong type, id: ").append(packedId).toString()), "loaderCore");
                }
            }

            // Follow the indirect entry to the referenced resource
            if (isNestedStream) {
                // An indirect entry stores the packed id of its target big-endian. Only its low 10
                // bits are used, as an index into the same item's table.
                packedId = reader.readShortBigEndian();
                reader.pos = 0;
                reader = subResource(reader, (short) (packedId & 0x3FF));
                reader.pos++;
                reader.seek(0);
            }
        }

        // Create the actual object based on type
        switch (type) {
            case 1: { // image
                byte[] imgData = new byte[reader.viewLength()];
                System.arraycopy(reader.data, reader.pos, imgData, 0, reader.viewLength());
                obj = Image.createImage(imgData, 0, reader.viewLength());
                break;
            }
            case 3: { // glyph set
                obj = new GlyphSet(reader);
                break;
            }
            case 4: { // animation
                obj = new Animation(reader, packedId);
                break;
            }
            case 126: { // byte array
                // Returns the whole backing array of the pak, not just the item's range.
                obj = reader.data;
                break;
            }
            case 5:   // byte array
            case 6:   // byte array
                return reader.toByteArray();
            case 125: // buffer
            case 7:   // buffer
            case 8:   // buffer
                obj = reader;
                break;
            default: {
                return null;
            }
        }
        return obj;

    }

    /**
     * Build an image from a resource, copying the bytes of a second
     * resource into it at offset 41.
     */
    private static Image loadImageWithPalette(int imageId, int paletteId) {
        byte fileIndex = (byte) (imageId >> 10);
        short itemIndex = (short) (imageId & 0x3FF);

        // Load the bytes to insert
        CacheEntry paletteEntry = acquireById((short) paletteId, 6);
        byte[] paletteData = (byte[]) paletteEntry.value;

        byte[] imageData;

        // Open the base resource
        DataBuffer reader = openResource(fileIndex, itemIndex);
        reader.pos++;
        reader.seek(0);
        imageData = reader.copyRange(0, 0);
        // Overwrites the base image bytes starting at offset 0x29 (41) with the second resource.
        // The base copy must be at least 41 bytes longer than the inserted bytes.
        System.arraycopy(paletteData, 0, imageData, 0x29, paletteData.length);

        // Create image from combined data
        Image finalImage = Image.createImage(imageData, 0, imageData.length);

        // Release the inserted entry now or queue it
        if (ImageCache.queueReleases) {
            entryQueue.addElement(paletteEntry);
        } else {
            release(paletteEntry.index);
        }
        return finalImage;
    }

    /**
     * Acquire an object by wrapping with ID offset.
     */
    public static final CacheEntry acquireObject(Object obj, short id) {
        CacheEntry entry;
        // Object keys are shifted down by 1024 so they do not collide with resource ids in file 0.
        short adjustedId = (short) (id + -1024);
        short idx = findIndex(adjustedId);
        if (idx == -1) {
            entry = allocEntry(obj, adjustedId);
        } else {
            entry = entryAt(idx);
            entry.refCount++;
        }
        return entry;
    }

    /**
     * Store an object in a new entry taken from the bottom of the free-slot
     * stack.
     */
    public static final CacheEntry putObject(Object obj) {
        return allocEntry(obj, 0xFFFD);
    }

    /**
     * Find an entry by ID and return it without incrementing refcount.
     */
    public static final CacheEntry peek(short id) {
        short adjustedId = (short) (id + -1024);  // Add -1024
        short idx = findIndex(adjustedId);
        if (idx == -1) {
            return null;
        }
        return entryAt(idx);
    }

    /**
     * Reset all loader entries to initial state
     */
    public static final void resetLoaders() {
        for (int i = 0; i < loaders.length; i++) {
            loaders[i] = null;
            loaderUsage[i] = -1;
            loaderFiles[i] = -1;
        }
    }

    /**
     * Get or create a loader for the specified file index. Keeps 3 slots and
     * replaces the least-used one.
     */
    private static final DataBuffer getLoader(byte fileIndex) {
        DataBuffer loader = null;
        int i;

        // Check if loader already exists for this file
        for (i = 0; i < 3; i++) {
            if (loaderFiles[i] == fileIndex) {
                loader = loaders[i];
                loaderUsage[i]++;
                break;
            }
        }

        // If not found, allocate a new loader slot
        if (loader == null) {
            // Find least-used slot
            int lruSlot = 2;
            int j = 1;
            while (j >= 0) {
                // Scans slots 1 then 0 against slot 2 with <=, so ties go to the lowest slot.
                // Unused slots hold -1 and are picked first.
                if (loaderUsage[j] <= loaderUsage[lruSlot]) {
                    lruSlot = j;
                }
                j--;
            }

            // Load new resource for this file (e.g., "5.pak", "6.pak")
            loaders[lruSlot] = new DataBuffer(new StringBuffer().append(fileIndex).append(".pak").toString());
            loaderFiles[lruSlot] = fileIndex;
            loaderUsage[lruSlot] = 1;
            loader = loaders[lruSlot];
        }
        return loader;
    }

    /**
     * Open a resource from a .pak file.
     */
    private static final DataBuffer openResource(byte fileIndex, short resourceIndex) {
        DataBuffer reader = getLoader(fileIndex);
        return subResource(reader, resourceIndex);
    }

    /**
     * Read a sub-resource from a .pak file.
     */
    public static final DataBuffer subResource(DataBuffer file, short index) {
        // Seek to the index entry (each entry is 4 bytes)
        file.seek((index << 2) + 2);

        // Read start and end offsets
        int itemStart = file.readInt();
        int itemEnd = file.readInt();

        // Create DataBuffer for the sub-resource
        return new DataBuffer(file.data, itemStart, itemEnd);
    }

    /**
     * Read a short from the stream without advancing.
     */
    public static final int peekShort(DataBuffer stream) {
        int pos = stream.position();
        short value = stream.readShortBigEndian();
        stream.seek(pos);
        return value;
    }

    /**
     * Create a blank mutable image.
     */
    public static final CacheEntry createBlank(int width, int height) {
        // Create blank image
        Image img = Image.createImage(width, height);

        // Put it in cache
        return putObject(img);
    }

    /**
     * Load image from stream/reader.
     */
    public static final CacheEntry loadFromReader(DataBuffer reader) {
        Image img = null;

        // Uses the bytes from pos to the end, then advances pos past them.
        int length = reader.end - reader.pos;

        try {
            byte[] data = new byte[length];
            System.arraycopy(reader.data, reader.pos, data, 0, length);

            img = Image.createImage(data, 0, data.length);

        } catch (Exception e) {
            // Create 1x1 placeholder if loading fails
            img = Painter.createImageWithRetry(1, 1);
        }

        // Update reader offset
        reader.pos += length;

        // Put image in cache
        return putObject(img);
    }
}
