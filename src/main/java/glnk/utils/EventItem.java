/*
 * Pairs an event with the due time a scheduler sorts and releases it by.
 */
package glnk.utils;

class EventItem {
	private long time = 0;
	private BaseEvent event;

	public EventItem(BaseEvent e, long t) {
		event = e;
		time = t;
	}

	public long getTime() {
		return time;
	}

	public BaseEvent getEvent() {
		return event;
	}
}
