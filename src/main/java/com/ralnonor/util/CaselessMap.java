package com.ralnonor.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A HashMap whose String keys match without regard to case. String keys are stored in lower
 * case (Locale.ROOT), so keySet() and entrySet() show the lower-case form; values are kept as
 * given. Keys that are not Strings (including null) are used unchanged.
 * <p>keySet().contains(...) goes through containsKey, so it matches caselessly as well.
 */
public class CaselessMap extends HashMap {
	private static final long serialVersionUID = 1L;

	public CaselessMap() {
		super();
	}

	public CaselessMap(Map m) {
		super();
		// Goes through put so the given map's keys are folded. Keys differing only in case
		// collapse, and the last one iterated wins.
		putAll(m);
	}

	/** The form a key is stored under. */
	protected static Object fold(Object key) {
		// Locale.ROOT makes folding the same under any default locale; under Turkish rules "I"
		// would lower to a dotless i.
		return (key instanceof String) ? ((String) key).toLowerCase(Locale.ROOT) : key;
	}

	public Object get(Object key) {
		return super.get(fold(key));
	}

	public boolean containsKey(Object key) {
		return super.containsKey(fold(key));
	}

	public Object put(Object key, Object value) {
		return super.put(fold(key), value);
	}

	public void putAll(Map m) {
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put(e.getKey(), e.getValue());
		}
	}

	public Object remove(Object key) {
		return super.remove(fold(key));
	}

	public Object getOrDefault(Object key, Object defaultValue) {
		return super.getOrDefault(fold(key), defaultValue);
	}

	public Object putIfAbsent(Object key, Object value) {
		return super.putIfAbsent(fold(key), value);
	}
}
