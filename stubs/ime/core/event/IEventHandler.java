package ime.core.event;

/**
 * Platform stand-in: what EventManager calls for each event it was registered for.
 */
public interface IEventHandler {
	void handleEvent(Event event);
}
