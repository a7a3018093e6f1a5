/*
 * Runs posted events on one background thread in due-time order. post stamps each event with now
 * plus delay, inserts it into a time-sorted list and wakes the worker. The worker peeks at the
 * head and runs its doBefore, doEvent and doAfter hooks once it is due. It rechecks every 100 ms
 * while the head is early and blocks while the list is empty. Posts are rejected before start and
 * after stop, and stop lets the worker exit.
 */
package glnk.utils;

import java.util.LinkedList;

public class TaskScheduler implements Runnable {

	private Thread taskThread = null;
	private LinkedList<EventItem> list = new LinkedList<EventItem>();
	private boolean started = false;
	private byte[] tlock = new byte[0];

	public TaskScheduler() {
		list.clear();
		this.started = false;
	}

	public boolean start() {
		synchronized (tlock) {
			if (started) {
				return false;
			}
			taskThread = new Thread(this);
			started = true;
			taskThread.start();
			return true;
		}
	}

	public void stop() {
		synchronized (tlock) {
			if (false == started) {
				return;
			}
			started = false;
			tlock.notifyAll();
		}
	}

	public boolean post(BaseEvent e) {
		return post(e, 0);
	}

	public boolean post(BaseEvent e, long delay) {
		synchronized (tlock) {
			if (!started) {
				return false;
			}
			long tick = System.currentTimeMillis() + delay;
			EventItem item = new EventItem(e, tick), ei;
			int index;
			// The scan runs from the tail, so events with equal due times keep their posting
			// order: with items due at 100, 200, 200 and a new item at 200, the loop stops at
			// index 2 and inserts at index 3.
			for (index = list.size() - 1; index >= 0; --index) {
				ei = list.get(index);
				if (tick >= ei.getTime()) {
					break;
				}
			}
			list.add(index + 1, item);
			tlock.notifyAll();
			return true;
		}
	}

	public void clear() {
		synchronized (tlock) {
			list.clear();
		}
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void run() {
		EventItem item = null;
		EventItem ei = null;
		BaseEvent event = null;
		long tick = 0;

		Thread.currentThread().setName("TaskThread0-" + this.hashCode());

		try {
			while (true) {
				if (started && list.size() > 0) {
					item = null;
					tick = System.currentTimeMillis();
					synchronized (tlock) {
						ei = list.peekFirst();
					}
					if (null != ei && tick >= ei.getTime()) {
						item = ei;
					}
					if (null == item) {
						synchronized (tlock) {
							tlock.wait(100);
						}
						continue;
					}

					event = item.getEvent();
					synchronized (tlock) {
						list.remove(item);
					}
					// An exception from a hook is printed and the worker moves on. The lock is not
					// held while the hooks run, so they may post further events.
					try {
						event.doBefore();
						event.doEvent();
						event.doAfter();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (!started) {
					break;
				} else {
					// queue is empty: sleep until an event is posted or the scheduler stops
					synchronized (tlock) {
						if (started && list.isEmpty()) {
							tlock.wait();
						}
					}
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.started = false;
		}
	}
}
