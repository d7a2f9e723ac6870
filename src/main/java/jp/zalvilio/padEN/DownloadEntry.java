/*
 * Mutable record for one download-queue slot, holding its state flags, source and destination,
 * byte counts and retry bookkeeping; reset() returns every field to its default so the slot can be
 * reused.
 */
package jp.zalvilio.padEN;

// ダウンロードキューのエントリ
class DownloadEntry {
	boolean	used;			// 登録済み
	boolean	completed;		// 完了
	boolean	failed;			// 失敗
	boolean	downloading;	// ダウンロード中
	String	url;
	String	path;			// 保存先 (getExtFilePathからの相対パス)
	int		size;
	int		encrypted;
	int		received;		// 受信済みバイト数
	int		timestamp;		// 分単位
	int		dlFlag;
	int		assetKey;
	int		retryCount;
	double	lastErrorTime;	// 最後に失敗した時刻 (2001年からの秒)
	float	progress;		// 受信済みの割合 (0..1)

	void reset() {
		used = false;
		completed = false;
		failed = false;
		downloading = false;
		url = null;
		path = null;
		size = 0;
		encrypted = 0;
		received = 0;
		timestamp = 0;
		dlFlag = 0;
		assetKey = 0;
		retryCount = 0;
		lastErrorTime = 0.0;
		progress = 0.0F;
	}
}
