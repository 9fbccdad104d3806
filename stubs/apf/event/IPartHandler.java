package apf.event;

import java.util.Map;

/**
 * Platform stand-in: what the platform calls when it loads or unloads a part.
 */
public interface IPartHandler {
	void handleLoad(Map<String, String> param);

	void handleUnload();
}
