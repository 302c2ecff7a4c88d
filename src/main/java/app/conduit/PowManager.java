/*
 * Keeps a persisted pool of proof-of-work values mined in advance for Ccid keys. powCache maps
 * each key to its pow, with null marking a key that is queued but not yet mined. pendingKeys feeds
 * a low-priority PowThread that mines each key and stores the result. takePow hands out a finished
 * pair and tops the pool back up, and requestPow waits for one on the executor. Every access to
 * powCache holds its lock.
 */
package app.conduit;

import app.crypto.ProofOfWork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

final class PowManager {

	private final class PowThread extends Thread {

		@Override
		public void run() {
			while (true) {
				Ccid k = null;

				IotService.getInstance().getDefaultLogger().debug("POWTHREAD", "Starting blocking queue poll");

				try {
					// An interrupt, whether it arrives here or is left set while mining, makes
					// poll throw and ends the thread; stopThread relies on this.
					k = pendingKeys.poll(1, TimeUnit.HOURS);
					IotService.getInstance().getDefaultLogger().debug("POWTHREAD", "Got key " + k + " from queue.  There are " + pendingKeys.size() + " queued requests remaining." );
				} catch (InterruptedException e) {
					IotService.getInstance().getDefaultLogger().debug("POWTHREAD", "Queue block timed out!");
					return;
				}

				// This means the queue was sleeping and timed out.  Or something else happened.  Either way, proceed to poll queue again.
				if (k == null) {
					continue;
				}

				IotService.getInstance().getDefaultLogger().debug("POWTHREAD", "Starting generation of pow for key " + k);
				long ms = System.currentTimeMillis();
				// Mined against the current time in whole seconds since the epoch.
				ProofOfWork	pow = ProofOfWork.mine((int) (ms / 1000), k);
				IotService.getInstance().getDefaultLogger().debug("POWTHREAD", "Finished generation of pow for key " + k);
				
				synchronized (powCache) {
					powCache.put(k, pow);
					// Saving inside the lock keeps the stored set in step with the cache; the lock
					// is reentrant, so savePows can take it again.
					savePows();
				}
			}
		}
	}
	
	private PowThread					powThread;
	private HashMap<Ccid, ProofOfWork>	powCache;
	private LinkedBlockingDeque<Ccid> 	pendingKeys;
	private final PowStore keyStore;

	public PowManager(PowStore keyStore) {
		this.keyStore = keyStore;
		powThread = null;
		powCache	= new HashMap<>();
		pendingKeys = new LinkedBlockingDeque<>();
		powThread	= new PowThread();
		powThread.setPriority(Thread.MIN_PRIORITY);
		powThread.start();

		loadPows();
		
		// Begin generating pows for key type 100 right away.
		fillPows((byte) 100);
	}

	/**
	 * Each stored string has the form key:pow as written by savePows and is split on the colon.
	 * Anything already in the cache is discarded.
	 */
	private void loadPows() {
		Set<String> stringed = keyStore.getPowKeys("PowManager", null);
		
		synchronized (powCache) {
			powCache.clear();
			if (stringed != null) {
				for(String s : stringed) {
					IotService.getInstance().getDefaultLogger().debug("POW", "Loading pow - " + s);
					String[] parts		= s.split(":");
					Ccid k		= new Ccid(parts[0]);
					ProofOfWork pow		= new ProofOfWork(parts[1]);
					powCache.put(k, pow);
				}
			}
		}
	}
	
	private void savePows() {
		Set<String> stringed = new HashSet<>();
		
		synchronized (powCache) {
			Iterator<Ccid> itr		= powCache.keySet().iterator();

			while (itr.hasNext()) {
				Ccid k		= itr.next();
				ProofOfWork	pow		= powCache.get(k);
				// Queued keys that are still unmined are not saved, so after a restart later fills
				// queue new ones.
				if (pow == null) {
					continue;
				}
				
				StringBuilder builder = new StringBuilder();
				builder.append(k.toString());
				builder.append(":");
				builder.append(pow.toString());
				stringed.add(builder.toString());
				IotService.getInstance().getDefaultLogger().debug("POW", "Persisting pow - " + builder.toString());
			}
		}
		
		keyStore.setPowKeys("PowManager", stringed);
	}
	
	public final void fillPows(byte keyType) {
		int count = IotService.currentConfig().amountOfCachedPows;
		fillPowsTo(keyType, count);
	}

	/**
	 * Keys of this type already in the cache, mined or pending, count toward total. Example: total
	 * 5 with 2 mined and 1 pending queues 2 new keys at the head, so they are mined next.
	 */
	public final void fillPowsTo(byte keyType, int total) {
		if (total < 1) {
			return;
		}
		
		int count = total;

		// Grab current count of available powTasks
		synchronized (powCache) {
			Iterator<Ccid> itr = powCache.keySet().iterator();

			while (itr.hasNext()) {
				Ccid k = itr.next();

				if(k.getFirstByte() == keyType)
					count--;
			}

			while (count-- > 0) {
				Ccid k = new Ccid(keyType);
				powCache.put(k, null);
				pendingKeys.offerFirst(k);
			}
		}
	}
    
    /**
     * Polls takePow every 10 ms on the executor until a pair of this type is ready, then hands it
     * to the listener; each empty attempt also triggers a refill.
     */
    public final void requestPow(final byte ccidType, final CcidListener listener)
    {
        IotService.getInstance().execute(new Runnable() {
            
		@Override
		public void run() {
			CcidListener.PairSlot slot = null;
			while (true) {
				slot = takePow(ccidType);
				if (slot != null) {
					listener.onCCIDPowPairReady(slot);
					return;
				}
				else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// We don't care.  Continue the loop
						e.printStackTrace();
					}
				}
			}
		}
        
        });
    }

	/**
	 * Waits up to 5 seconds for the thread to end, then drops the reference.
	 */
	final void stopThread() {
		powThread.interrupt();
		try {
			powThread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		powThread	= null;
	}

	/**
	 * Removes and returns the first mined entry of the type, or null if none is ready. Either way
	 * the pool is refilled afterwards, to at least one key.
	 */
	public final CcidListener.PairSlot takePow(byte type) {
		CcidListener.PairSlot slot		= null;

		// Grab next pow task
		synchronized (powCache) {
			Iterator<Ccid> itr = powCache.keySet().iterator();

			while (itr.hasNext()) {
				Ccid k = itr.next();

				if (k.getFirstByte() == type && powCache.get(k) != null) {
					slot = new CcidListener.PairSlot();
					slot.ccid = k;
					slot.pow = powCache.get(k);
					break;
				}
			}
			
			// Kick off filling the ccid pool
			if (slot != null) {
				powCache.remove(slot.ccid);

				// Write to storage
				savePows();
			}
		}
		
		// Sneak in a fill operation, making sure we at least fill a 1.
		fillPowsTo(type, Math.max(IotService.currentConfig().amountOfCachedPows, 1));

		return slot;
	}
}
