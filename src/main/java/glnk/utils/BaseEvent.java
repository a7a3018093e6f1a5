package glnk.utils;

/**
 * A task for TaskScheduler, which calls doBefore, doEvent and doAfter in turn.
 */
public abstract class BaseEvent {
	/**
	 * Optional hook; the default does nothing.
	 */
	public void doBefore() {
	}

	/**
	 * The one step every task has to supply.
	 */
	public abstract void doEvent();

	public void doAfter() {
	}
}
