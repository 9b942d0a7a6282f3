package z.ext.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects shared across the process by name.
 */
public class ZGlobalMgr {
	private static final Map<String, Object> sObjects = new HashMap<String, Object>();

	/**
	 * Returns null for a key never stored.
	 */
	public static synchronized Object getGlobalObj(String key) {
		return sObjects.get(key);
	}
}
