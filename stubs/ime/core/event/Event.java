package ime.core.event;

/**
 * Platform stand-in: a named event about a target object.
 */
public class Event {
	private final String name;
	private final Object target;

	public Event(String name, Object target, Object data) {
		this.name = name;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public Object getTarget() {
		return target;
	}
}
