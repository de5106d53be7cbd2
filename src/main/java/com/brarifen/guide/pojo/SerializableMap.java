/*
 * Wraps a map so it can go into Intent extras as one Serializable, which works only when every
 * value in the map is itself serializable.
 */
package com.brarifen.guide.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * A map that can travel in an Intent's extras
 */
public class SerializableMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> map;

	public SerializableMap(Map<String, Object> map) {
		this.map = map;
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
