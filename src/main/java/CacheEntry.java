/**
 * One slot of ImageCache's table: the slot's index (-1 while free), the cached object and the
 * number of holders that still use it.
 */
public final class CacheEntry {
	public short index = -1;
	/**
	 * Callers cast this to the type they asked for, e.g. Animation for type 4.
	 */
	public Object value;
	public int refCount;
}
