/*
 * Runs a background loop that hands queued download slots to DownloadTask threads, at most eight
 * at a time, and totals their progress. allocate sizes the slot array, enqueue fills free slots,
 * acquireEntry marks one as downloading, and each task sets its completed or failed flags under
 * this object's monitor, which enqueue, allocate, updateProgress and acquireEntry also lock.
 * runLoop clears the slots when it starts, so allocate and enqueue only take effect once the
 * thread is running. Progress is kept as the remaining share in thousandths, with a KiB per second
 * rate and recent remaining-time estimates.
 */
package jp.zalvilio.padEN;

// ダウンロードマネージャ
class DownloadManager extends Thread{

	boolean	running;        	// ダウンロード中
	/**
	 * Ring of up to eight remaining-time estimates in seconds, written by updateProgress;
	 * lastIndex is the next write position and sampleCount how many are valid.
	 */
	float[] 		samples;  		// サンプル時間(ダウンロード完了時の推定値)
	int 			sampleCount;
	int  			lastIndex;   		// サンプル位置番号
	float 			speed;          	// 速度計算
	int 			slotCount;      	// エントリ最大数
	/**
	 * Number of DownloadTask threads inside download; the tasks change it under this object's lock
	 * and runLoop keeps it below eight.
	 */
	int 			activeCount;		// 登録キューで実行中

	DownloadEntry[] entries;        // エントリキュー
	AppDelegate		appDelegate;
	double lastActivityTime;
	int progressPercent;
	/**
	 * Remaining work in thousandths, where 1000 means nothing transferred, set by updateProgress.
	 */
	int progressRate;
	int queuedCount;
	double speedStartTime;
	double startTime;
	double lastSampleTime;
	int pendingRetries;
	int errorCount;

	DownloadManager( AppDelegate con ){
		appDelegate = con;
		running	= false;
	}

	double secondsSince2001() {
		long millis = System.currentTimeMillis();

		// Integer division drops the milliseconds before the offset is applied, so every time
		// taken here advances in whole seconds.
		return millis / 1000 - 978307200.0;
	}

	public void enqueue(int assetKey, int dlFlag, String remoteUrl, String localPath, int timestamp, int size, int encrypted) {

		synchronized (this) {
			if (entries == null) {
				return;
			}

			// Takes the first unused slot; when every slot is in use the request is dropped
			// without notice and queuedCount is unchanged.
			for (int k = 0; k < slotCount; ++k) {

				if (entries[k].used) {
					continue;
				}

				entries[k].used = true;
				entries[k].url = new String(remoteUrl);
				entries[k].path = new String(localPath);
				entries[k].size = size;
				entries[k].encrypted = encrypted;
				entries[k].received = 0;
				entries[k].timestamp = timestamp;
				entries[k].dlFlag = dlFlag;
				entries[k].assetKey = assetKey;
				entries[k].retryCount = 0;
				entries[k].lastErrorTime = 0.0;
				++queuedCount;

				break;
			}
		}
	}

	public void allocate(int maxEntries) {

		try {
			synchronized (this) {

				// An existing array is detached first; entries already handed to tasks are no
				// longer counted by updateProgress.
				if (entries != null) {
					releaseEntries();
				}

				slotCount = maxEntries;
				entries = new DownloadEntry[maxEntries];

				startTime = secondsSince2001();
				lastSampleTime = startTime;

				// -1 makes the first sample in updateProgress restart the ring at index 0.
				lastIndex = -1;
				progressRate = 1000;
				queuedCount = 0;
				errorCount = 0;
				pendingRetries = 0;
				samples = new float[8];

				for (int k = 0; k < slotCount; ++k) {
					entries[k] = new DownloadEntry();
					entries[k].reset();
				}
			}
		} catch (Throwable ignored) {
		}

		// Set outside the lock and after the Throwable catch, so the speed clock restarts even
		// when allocation fails.
		speedStartTime = secondsSince2001();
		speed = 0.0F;
	}

	public void runLoop() {
		// Discards any slots allocated before the thread started, so allocate must be called once
		// this loop is running.
		activeCount = 0;
		progressPercent = 0;
		slotCount = 0;
		entries = null;
		samples = null;
		running = true;
		lastActivityTime = secondsSince2001();

		while (true) {
			try {
				if (slotCount > 0) {
					// Caps concurrent tasks at eight; when the cap is reached the loop only sleeps
					// and refreshes progress.
					if (activeCount < 8) {

						DownloadEntry entry = acquireEntry();

						if (entry != null) {
							if (entry.failed) {
								synchronized (this) {
									entry.failed = false;
								}

								// lastErrorTime has whole-second resolution, so this backs off for
								// three seconds only when the entry failed within the current
								// second.
								if (entry.lastErrorTime > 0.0D && secondsSince2001() - entry.lastErrorTime < 1.0D) {
									Thread.sleep(3000L);
								}
							}

							final DownloadTask task = new DownloadTask(this);
							task.setEntry(entry);
							task.start();
							Thread.sleep(50L);
						}

					} else {
						Thread.sleep(50L);
					}

					float progress = this.updateProgress();
					// updateProgress returns thousandths, so for example 753 becomes 75 after
					// rounding.
					progressPercent = (int) (progress / 10.0F + 0.5F);
					// Refreshed on every pass while slots exist, so the idle timeout only counts
					// time with no allocated slots.
					lastActivityTime = secondsSince2001();
				} else {
					// Polls every 250 ms while nothing is allocated.
					Thread.sleep(250L);
					double now = secondsSince2001();

					// 10分間エントリが無ければ終了
					if (now - lastActivityTime > 600.0D) {
						break;
					}
				}
			} catch (Exception e) {
				// Exceptions, including an interrupt during sleep, are printed and the loop
				// continues.
				e.printStackTrace();
			}
		}

		running = false;
	}

	public void releaseEntries() {
		DownloadEntry[] released = null;

		synchronized (this) {
			// Detaching under the lock makes enqueue, updateProgress and acquireEntry see null and
			// return early.
			released = entries;
			entries = null;
			slotCount = 0;

			if (released != null) {
				for (int k = 0; k < slotCount; ++k) {
					released[k] = null;
				}
			}
		}

		System.gc();
	}

	public float getSpeed() {
		return speed;
	}

	public float getAverageSpeed() {
		// Averages the valid remaining-time samples, not transfer rates; returns -1 when none have
		// been recorded.
		if (sampleCount <= 0) {
			return -1.0F;
		} else {
			float average = 0.0F;

			for (int i = 0; i < sampleCount; ++i) {
				average += samples[i];
			}

			return average / sampleCount;
		}
	}

	public int getQueuedCount() {
		return queuedCount;
	}

	public int getProgressPercent() {
		// Rounds thousandths to a percentage of remaining work, for example 246 gives 25.
		return (int) (progressRate / 10.0F + 0.5F);
	}

	public float getProgressRatio() {
		return progressRate / 1000.0F;
	}

	public void onIdle() {
	}

	public void onFinished() {
	}

	public int getActiveCount() {
		return activeCount;
	}

	public int updateProgress() {
		int result;

		synchronized (this) {
			// Without slots, progress, queue count and result all become 0.
			if (entries == null) {
				result = 0;
				queuedCount = 0;
				progressRate = result;
				return result;
			}

			int remainingCount = 0;
			long completedBytes = 0L;
			long totalBytes = 0L;

			for (int index = 0; index < slotCount; ++index) {
				DownloadEntry entry = entries[index];

				if (entry.used) {
					int size = entry.size;
					totalBytes += size;

					if (entry.completed) {
						completedBytes += size;
					} else {
						++remainingCount;
						// An unfinished entry adds its size times the task's read fraction; the
						// compound assignment truncates the product to whole bytes.
						completedBytes += size * entry.progress;
					}
				}
			}

			// The rate is in KiB per second averaged since allocate, for example 2,097,152 bytes
			// over 4 s gives 512.
			float duration = (float) (secondsSince2001() - speedStartTime);
			float transferred = completedBytes;
			// No speed until a whole second has passed since allocate.
			double averageSpeed = duration > 0.0F ? transferred / 1024.0F / duration : 0.0;

			speed = (float) averageSpeed;
			// queuedCount counts used entries that are not completed, including failed and
			// in-flight ones.
			queuedCount = remainingCount;

			if (totalBytes <= 0L) {
				result = 0;
				progressRate = result;
				return result;
			}

			// Example: 500 of 2000 bytes transferred gives 250 completed, so 750 is returned as
			// remaining.
			int completedRate = (int) (transferred / totalBytes * 1000.0F + 0.5F);
			result = 1000 - completedRate;

			double now = secondsSince2001();

			// Takes at most one remaining-time sample per half second.
			if (now - lastSampleTime > 0.5D) {
				lastSampleTime = now;

				float elapsedTime = (float) (now - startTime);

				float rate = transferred / elapsedTime;
				// Remaining bytes divided by the average rate since allocate; -1 when nothing has
				// been transferred.
				float remainingTime = rate > 0.0F ? (float) ((totalBytes - completedBytes) / rate) : -1.0F;

				// A missing estimate, or the first sample after allocate, empties the ring before
				// writing.
				if (remainingTime < 0.0F || lastIndex < 0) {
					lastIndex = 0;
					sampleCount = 0;
				}

				samples[lastIndex++] = remainingTime;

				// The write position wraps after eight and the count stops at eight, so the oldest
				// estimate is overwritten.
				if (lastIndex >= 8) {
					lastIndex = 0;
				}

				++sampleCount;

				if (sampleCount > 8) {
					sampleCount = 8;
				}
			}
		}

		progressRate = result;
		return result;
	}

	public DownloadEntry acquireEntry() {
		DownloadEntry[] list = null;
		DownloadEntry item = null;

		synchronized (this) {
			list = entries;

			if (list == null) {
				return null;
			}

			// 失敗していないエントリを優先
			for (int i = 0; i < slotCount; i++) {
				item = list[i];

				// downloading is set while the lock is still held, so this method never gives the
				// same entry to two tasks.
				if (item.used && !item.completed && !item.failed && !item.downloading) {
					item.downloading = true;
					return item;
				}
			}

			// The second pass falls back to failed entries, whose flag runLoop clears before
			// retrying.
			for (int i = 0; i < slotCount; i++) {
				item = list[i];

				if (item.used && !item.completed && !item.downloading) {
					item.downloading = true;
					return item;
				}
			}

			return null;
		}
	}

	// Thread start
	public void run() {
		runLoop();
	}
}
