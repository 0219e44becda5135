/*
 * Runs a background thread that takes queued strings in arrival order, scores each with the
 * classifier and reports the result with its id to a listener. Producers call `enqueue` from any
 * thread and stop the loop with `setRunning(false)`. The `alternate` flag picks `onScoreAlt`
 * instead of `onScore` and suppresses `onIdle` callbacks.
 */
package com.fenmevia.passivefacedetection;

import java.util.Vector;

/*
	* In-memory service from which threads request scoring.
*/
public class ScoreDispatcher extends Thread {
	
	private Vector<QueuedItem> queue;
	private boolean running = true;
	private TfLiteClassifier decoder;
	private ScoreListener listener;
	private boolean alternate = true;
	
	public ScoreDispatcher(TfLiteClassifier decoder, ScoreListener listener, boolean alternate) {
		
		this.queue = new Vector<QueuedItem>();
		this.decoder = decoder;
		this.listener = listener;
		this.alternate = alternate;
	}
	
	public void enqueue(String encoded, int id) {
		
		synchronized (this.queue) {
			this.queue.add(new QueuedItem(encoded, id));
		}
	}
	
	public synchronized boolean getRunning() {
		
		return this.running;
	}
	
	public synchronized void setRunning(boolean running) {
		
		this.running = running;
	}
	
	@Override
	public void run() {
		
		while (this.getRunning()) {
			QueuedItem item = null;
			synchronized (this.queue) {
				if (this.queue.size() > 0) {
					// The iterator's first element is index 0, the same item removed on the next
					// line, so the queue stays first-in first-out.
					item = this.queue.iterator().next();
					this.queue.remove(0);
				}
			}
			// An empty queue sleeps 10 ms instead of spinning.
			if (item == null) {
				if(!this.alternate)
					this.listener.onIdle();
				this.pause(10);
			}
			else {
				// Classification runs outside the queue lock, so `enqueue` is not blocked while an
				// item is scored.
				if(this.alternate)
					this.listener.onScoreAlt(item.id, this.decoder.classify(item.encoded));
				else
					this.listener.onScore(item.id, this.decoder.classify(item.encoded));
			}
		}
	}
	
	private void pause(int ms) {

		try {
			Thread.sleep(ms);
		} 
		catch (InterruptedException e) {
			// The interrupt is swallowed, so interrupting the thread does not end the loop.
			e.printStackTrace();
		}
	}
	
	class QueuedItem {
		int id;
		String encoded;
		public QueuedItem(String encoded, int id) {
			this.encoded = encoded;
			this.id = id;
		}
	}
	
	interface ScoreListener {
		void onScore(int id, float score);
		/*
		 * alternate means : don't bother executing logic when no data
		 * */
		void onIdle();
		void onScoreAlt(int id, float score);
	}

}
