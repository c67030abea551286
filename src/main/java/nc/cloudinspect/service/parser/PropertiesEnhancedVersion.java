package nc.cloudinspect.service.parser;

import java.util.Properties;

/**
 * Properties holding a copy of the loaded entries.
 */
public class PropertiesEnhancedVersion extends Properties {
	private static final long serialVersionUID = 1L;

	public PropertiesEnhancedVersion(Properties p) {
		super();
		if (p != null) {
			this.putAll(p);
		}
	}
}
