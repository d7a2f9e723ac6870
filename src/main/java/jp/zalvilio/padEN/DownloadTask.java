/*
 * Downloads one slot's URL on its own thread and stores the body, reporting back through the
 * entry's flags. The task counts itself in manager.activeCount for the whole attempt, reads
 * exactly Content-Length bytes while updating entry.progress for the manager's progress total,
 * then saves through AppDelegate and marks the entry completed or failed under the manager's
 * monitor. downloading is cleared on both the normal and the exception path, so acquireEntry can
 * hand out an entry again unless it completed.
 */
package jp.zalvilio.padEN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

// ダウンロード用スレッド
class DownloadTask extends Thread {

		DownloadManager manager;
		DownloadEntry entry;        // 処理するエントリ
		AppDelegate appDelegate;

		DownloadTask(DownloadManager manager) {
			this.manager = manager;
			appDelegate = manager.appDelegate;
		}

		public void run() {
			download();
		}

		public boolean writeFile(byte[] body) {
			boolean result = true;

			// ファイルを保存
			if (entry.assetKey == 4 || entry.assetKey == 5) {
				// 種別4・5はsaveExtDownloadで保存
				if (!saveToDownloads(body)) {
					result = false;
				}
			} else {
				// それ以外は直接ファイルに書き込む
				String path = appDelegate.getExtFilePath();
				// The external files path is joined directly with entry.path; no separator is
				// inserted.
				path += entry.path;

				if (entry.assetKey == 1) {
					appDelegate.izCrcCalc(body, body.length);
				}

				// A failed write deletes whatever is at the path; on success the file time is set
				// from entry.timestamp multiplied by 60.
				if (!appDelegate._izFileWrite(path, body, body.length)) {
					appDelegate._izFileDelete(path);
					result = false;
				} else {
					appDelegate._izFileSetFileTime(path, entry.timestamp * 60);
				}
			}

			return result;
		}

		public boolean saveToDownloads(byte[] body) {
			boolean result = true;

			String path = appDelegate.getExtFilePath();
			path += entry.path;

			if (appDelegate.saveExtDownload(path, body, body.length)) {
				appDelegate._izFileSetFileTime(path, entry.timestamp * 60);
			} else {
				result = false;
			}

			return result;
		}

		/**
		 * A null argument keeps the previous entry; returns this so the call can be chained.
		 */
		DownloadTask setEntry(DownloadEntry sourceEntry) {
			if (sourceEntry != null) {
				entry = sourceEntry;
			}

			return this;
		}

		public void download() {
			InputStream input = null;
			HttpURLConnection connection = null;
			URL url;

			synchronized (manager) {
				// Counted before any network work and released after the finally block, so
				// runLoop's cap of eight covers the whole attempt.
				++manager.activeCount;
			}

			try {
				url = new URL(entry.url);
				// Only the cast differs; a URL starting with "https" yields an HttpsURLConnection.
				if (entry.url.startsWith("https")) {
					connection = (HttpsURLConnection) url.openConnection();
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", appDelegate.getUserAgent());
				connection.setReadTimeout(20000);
				connection.setConnectTimeout(20000);

				connection.connect();

				byte[] bodyContent = null;
				int readBytes = 0;
				int contentLength = connection.getContentLength();

				// Without a Content-Length the read loop has no end, so the request goes to the
				// catch block as a failure.
				if (contentLength < 0) {
					throw new IOException("missing content length");
				}

				input = connection.getInputStream();
				// Initial buffer capacity is capped at 64 KiB; the buffer grows beyond that as
				// needed.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(contentLength, 65536));
				byte[] chunk = new byte[8192];

				while (readBytes < contentLength) {
					// Never asks for more than the bytes still expected, so nothing past
					// Content-Length is consumed.
					int count = input.read(chunk, 0, Math.min(chunk.length, contentLength - readBytes));

					if (count < 0) {
						throw new IOException("unexpected end of stream");
					}

					buffer.write(chunk, 0, count);
					readBytes += count;
					entry.received = readBytes;
					// Written without a lock; updateProgress reads it as the finished fraction,
					// for example 4096 of 16384 bytes gives 0.25.
					entry.progress = (float) readBytes / contentLength;
				}

				bodyContent = buffer.toByteArray();

				// データの取得値処理
				// Content Lengthがある場合
				if (0 < contentLength) {
					int responseCode = connection.getResponseCode();
					// HttpURLConnection.getInputStream throws for error statuses, so this check
					// mainly separates 200 from other non-error codes; those leave the entry
					// neither completed nor failed.
					if (responseCode == 200) {
						boolean result = writeFile(bodyContent);
						synchronized (manager) {

							if (result) {
								entry.completed = true;
							} else {
								entry.failed = true;
								entry.lastErrorTime = manager.secondsSince2001();
								++entry.retryCount;
							}
						}

					} else {
						// Error Stream
						connection.getErrorStream().close();
					}
				} else {
					// Reached only when Content-Length is 0, since a negative length threw
					// earlier, so an empty body counts as a failure with a retry.
					synchronized (manager) {
						entry.failed = true;
						entry.lastErrorTime = manager.secondsSince2001();
						++entry.retryCount;
					}
				}

				synchronized (manager) {
					entry.downloading = false;
				}
			} catch (Exception e) {
				// Unlike the other failure paths, retryCount is not increased here.
				synchronized (manager) {
					entry.failed = true;
					entry.lastErrorTime = manager.secondsSince2001();
					entry.downloading = false;
				}

				e.printStackTrace();
			} finally {
				try {
					if (input != null) {
						input.close();
					}

					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception closeError) {
					closeError.printStackTrace();
				}
			}

			synchronized (manager) {
				--manager.activeCount;
			}

			System.gc();
		}

}
