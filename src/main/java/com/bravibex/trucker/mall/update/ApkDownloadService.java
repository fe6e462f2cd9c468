/*
 * Downloads an APK in the background, shows its progress in a custom notification and opens the
 * package installer when done. onStartCommand reads the file name and URL from the intent extras,
 * builds the ongoing notification and starts a worker thread running startDownload. The worker
 * streams the body into SAVE_DIR_PATH and reports through mHandler, which alone touches the
 * notification. At 100 percent mHandler launches the install intent and stops the service.
 * onDestroy raises mIsCancelled, which the read loop checks before each write.
 */
package com.bravibex.trucker.mall.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.bravibex.trucker.mall.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("HandlerLeak")
public class ApkDownloadService extends Service {

	public static final String TAG = "mlwl.trucker";

	// 保存路径
	private static final String SAVE_DIR_PATH = ApkDownloadService
			.getEnvironmentPath();

	/**
	 * Refers to the service itself; it is used for the package name, the pending intent and
	 * starting the installer.
	 */
	private Context mContext = ApkDownloadService.this;

	// 通知栏
	private NotificationManager mNotificationManager;
	/**
	 * Created in onStartCommand; mHandler reads its contentView on every message, so it must exist
	 * before any message is handled.
	 */
	private Notification mNotification;
	// 显示的通知id
	private static final int NOTIFY_ID = 0;

	// 下载文件名与地址
	private String fileName;
	private String fileUrl;

	// 关键字, 文件名, 下载网址
	public static final String EXTRA_FILE_NAME = "fileName";
	public static final String EXTRA_FILE_URL = "fileURL";

	// 标记
	private boolean mIsCancelled;
	/**
	 * Message codes for mHandler; for WHAT_UPDATE_PROGRESS, arg1 holds the percentage.
	 */
	private static final int WHAT_UPDATE_PROGRESS = 1;
	private static final int WHAT_CANCEL_NOTIFY = 2;
	private static final int WHAT_DOWNLOAD_FAIL = 3;

	/**
	 * Returns the app folder on external storage, creating it and a .nomedia marker on first use;
	 * it runs when the class initialises SAVE_DIR_PATH.
	 */
	public static String getEnvironmentPath() {
		File f = new File(Environment.getExternalStorageDirectory(),
				"mlwl.trucker");
		if (!f.exists()) {
			f.mkdir();
			setNoMediaFlag(f);
		}
		return f.getPath();
	}

	/**
	 * Returns true only if this call created the marker; an existing marker or an IOException both
	 * give false.
	 */
	public static boolean setNoMediaFlag(File path) {
		boolean result = false;
		File nomedia = new File(path, ".nomedia");
		if (!nomedia.exists()) {
			try {
				result = nomedia.createNewFile();
			} catch (IOException e) {
			}
		}
		return result;
	}

	// 用于更新通知栏进度
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Runs on the thread that created the service, so notification updates and the
			// installer launch happen off the download thread.
			switch (msg.what) {

			// 更新进度
			case WHAT_UPDATE_PROGRESS:
				int rate = msg.arg1;

				// Below 100 only the bar and the text move. At 100 the notification is also made
				// auto-cancel, the installer opens on the saved file and the service stops.
				if (rate < 100) {

					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.nd_rate, rate + "%");
					contentView.setProgressBar(R.id.nd_progress, 100, rate,
							false);

					// 显示通知
					mNotificationManager.notify(NOTIFY_ID, mNotification);

				} else {

					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.nd_rate, "100%");
					contentView.setProgressBar(R.id.nd_progress, 100, 100,
							false);
					contentView.setTextViewText(R.id.nd_filename, "下载完成");
					// 这行必须加，否则点击通知后，通知不会消除
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;

					// 显示通知
					mNotificationManager.notify(NOTIFY_ID, mNotification);
					// 安装文件
					Intent intent = new Intent();
					// Required because the activity is started from a service context, which has
					// no task of its own.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(SAVE_DIR_PATH, fileName)),
							"application/vnd.android.package-archive");
					mContext.startActivity(intent);

					ApkDownloadService.this.stopSelf();
				}
				break;
			// 下载失败
			case WHAT_DOWNLOAD_FAIL:
				// Leaves the bar where it stopped and replaces the file name text with a failure
				// label.
				RemoteViews contentView = mNotification.contentView;
				contentView.setTextViewText(R.id.nd_filename, "下载失败");
				// 这行必须加，否则点击通知后无法取消通知
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;

				mNotificationManager.notify(NOTIFY_ID, mNotification);
				break;
			// 取消通知
			case WHAT_CANCEL_NOTIFY:
				// Sent by the read loop when it sees mIsCancelled, which onDestroy sets.
				mNotificationManager.cancel(NOTIFY_ID);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) ApkDownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Makes the worker thread stop at its next chunk; the partly written file is left on disk.
		mIsCancelled = true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes the intent carries extras; a null bundle would throw on the next line.
		Bundle extras = intent.getExtras();
		this.fileName = extras.getString(EXTRA_FILE_NAME);
		this.fileUrl = extras.getString(EXTRA_FILE_URL);

		Log.d(TAG, String.format("fileName: %s, fileURL: %s", fileName, fileUrl));
		// The notification is built when either the name or the URL is non-blank; the download
		// thread below starts in every case.
		if ((fileName != null && fileName.trim().length() >= 1)
				|| (fileUrl != null && fileUrl.trim().length() >= 1)) {

			// 创建通知
			mNotification = new Notification(R.drawable.logo,
					"开始下载", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;

			// 设置通知栏显示内容
			RemoteViews contentView = new RemoteViews(mContext
					.getPackageName(), R.layout.download_notification_layout);
			contentView.setTextViewText(R.id.nd_filename, fileName);
			mNotification.contentView = contentView;

			// 设置通知栏点击后，跳转的界面
			Intent it = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					it, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;

			// 清除之前的通知
			mNotificationManager.cancel(NOTIFY_ID);
			// 显示通知
			mNotificationManager.notify(NOTIFY_ID, mNotification);

		}

		// Network and file work run on their own thread, because onStartCommand runs on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				startDownload();
			}
		}).start();

		// 进程被杀后重新投递原来的intent，不会以空intent重启
		return START_REDELIVER_INTENT;
	}

	private void startDownload() {

		// Reset on each start, so a cancel left over from an earlier run does not stop this one.
		mIsCancelled = false;

		Log.d(TAG, "fileUrl:" + fileUrl);

		HttpGet httpRequest = new HttpGet(fileUrl);
		InputStream in = null;
		FileOutputStream out = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Any status other than 200 is reported as a failure without creating the file.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity entity = httpResponse.getEntity();

				// The long content length is narrowed to int here, and the percentage below
				// divides by this value.
				int length = (int) entity.getContentLength();
				Log.d(TAG, String.format("Content-Length: %d", length));

				// 分块传输时没有长度(-1)，照常下载，下载完再报告100%；长度为0则下载失败
				if (length == 0) {
					mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
					return;
				}

				in = entity.getContent();

				// 文件保存路径
				File saveDir = new File(SAVE_DIR_PATH);
				// mkdirs rebuilds the folder and any missing parent in case it was removed after
				// SAVE_DIR_PATH was computed.
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}

				// 清空文件
				out = new FileOutputStream(new File(SAVE_DIR_PATH, fileName),
						false);
				// 总共下载的数量
				long tmpSize = 0;
				byte buffer[] = new byte[4096];
				int readsize = 0;

				// read returns -1 at end of stream, which ends the loop; each pass copies up to
				// 4096 bytes.
				while ((readsize = in.read(buffer)) > -1) {
					// 取消下载
					if (mIsCancelled) {
						mHandler.sendEmptyMessage(WHAT_CANCEL_NOTIFY);
						break;
					}

					out.write(buffer, 0, readsize);

					// 计算已下载的百分比
					tmpSize += readsize;

					// Example: with length 200000, ten 4096-byte chunks give tmpSize 40960 and a
					// rate of 20, which is posted; 41 chunks give 83, which is skipped. With an
					// unknown length the rate stays 0, so a 0% update is posted after every chunk.
					int tmp_rate = length > 0 ? (int) (tmpSize * 100 / length) : 0;

					// Removing the queued update and posting with a 50 ms delay collapses bursts,
					// so only the latest rate within that window reaches the notification.
					if ((tmp_rate % 5 == 0) || tmp_rate == 100) {
						// 立刻更新界面
						mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
						Message msg = mHandler.obtainMessage();
						msg.what = WHAT_UPDATE_PROGRESS;
						msg.arg1 = tmp_rate;
						mHandler.sendMessageDelayed(msg, 50);
					}
				}

				out.flush();
				// With no length the loop never reaches 100, so completion and the installer are
				// triggered here, unless the download was cancelled.
				if (length < 0 && !mIsCancelled) {
					mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
					mHandler.sendMessage(mHandler.obtainMessage(WHAT_UPDATE_PROGRESS, 100, 0));
				}

			} else {
				// 下载位置或链接有问题
				mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
			}
		} catch (Exception e) {
			// Network, stream and file errors all end in the same failure notification.
			Log.i(TAG, e + "");
			// 下载失败
			mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
		} finally {
			// Runs on every path, including the early return for a zero length and a cancelled
			// loop.
			close(out);
			close(in);
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Closes quietly: null is skipped and an IOException from close is dropped.
	 */
	public static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}
}
