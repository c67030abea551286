/*
 * Patch attribute bag backed by a string-keyed map; the map constructor keeps the caller's map, so
 * writes show up on both sides.
 */
package nc.cloudinspect.ui.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 补丁实体
 *
 */
public class Patch {

	private Map<String,Object> map = null;
	
	public Patch() {
		super();
		map = new HashMap<String,Object>();
	}

	public Patch(Map<String,Object> map) {
		super();
		this.map = map;
	}
	public Object getAttribute(String key){
		return map.get(key);
	}

	public void setAttribue(String key,Object value){
		map.put(key, value);
	}
	
}
