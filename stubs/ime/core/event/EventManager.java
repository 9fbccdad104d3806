package ime.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform stand-in: hands each fired event to the handlers added under its name, in order.
 */
public class EventManager {
	private static final EventManager instance = new EventManager();
	private final Map<String, List<IEventHandler>> handlers = new HashMap<String, List<IEventHandler>>();

	public static EventManager instance() {
		return instance;
	}

	public synchronized void addEventHandler(String name, IEventHandler handler) {
		handlers.computeIfAbsent(name, k -> new ArrayList<IEventHandler>()).add(handler);
	}

	public void fireEvent(Event event) {
		List<IEventHandler> named;
		synchronized (this) {
			named = new ArrayList<IEventHandler>(handlers.getOrDefault(event.getName(), new ArrayList<IEventHandler>()));
		}
		for (IEventHandler handler : named)
			handler.handleEvent(event);
	}
}
