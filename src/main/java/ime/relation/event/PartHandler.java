/*
 * Registers a LoginEventHandler for "login" events with the shared EventManager when the part
 * loads; unloading does nothing.
 */
package ime.relation.event;

import apf.event.IPartHandler;

import ime.core.event.EventManager;

import java.util.Map;

public class PartHandler implements IPartHandler {

	public void handleLoad(Map<String, String> param) {
		EventManager.instance().addEventHandler("login", new LoginEventHandler());
	}

	public void handleUnload() {

	}

}
