/*
 * Updates the app. checkUpdate compares the server's version number with the installed
 * versionCode; if it is newer, a notice dialog offers the update. The download dialog streams the
 * APK on a background thread into the app's external files directory and then opens the installer.
 * The cancel button and the download thread share cancelUpdate. mHandler carries progress updates,
 * the closing of the dialog and errors back to the thread that created the manager.
 */
package com.brarifen.guide.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brarifen.guide.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 检查新版本，下载并安装
 *
 */
public class UpdateManager {
	private static final String URL_VERSION = "http://www.guide-app.example/guideMobileData/version?type=1";

	private Context mContext;
	/**
	 * This Handler is bound to the Looper of the creating thread, so the manager must be built on
	 * the main thread for its posts to touch views.
	 */
	private Handler mHandler = new Handler();
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Set by the dialog's cancel button and read by the download loop before each chunk, so a
	 * cancel takes effect at the next read.
	 */
	private boolean cancelUpdate;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查更新
	 * @param showToast 没有新版本时是否提示
	 */
	public void checkUpdate(final boolean showToast) {
		// Path on success: parse reply, compare versions, then either the notice dialog or, on a
		// manual check only, a toast.
		HttpUtils.httpGet(URL_VERSION, new HttpUtils.CallBack() {
			@Override
			public void onTimeOut() {
				if (showToast)
					Toast.makeText(mContext, R.string.network_timeout, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onNetError() {
			}

			@Override
			public void onFinish(String result) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if (map == null) {
						return;
					}
					String ret = map.get("ret").toString();
					if ("200".equals(ret)) {
						// For example, a server version of 5 against an installed 4 opens the
						// notice dialog. An equal or lower number only toasts soft_update_no when
						// showToast is true.
						int version = (Integer) map.get("version");
						// A NameNotFoundException from getVersionCode falls into the catch below,
						// so no dialog appears.
						if (version > getVersionCode()) {
							showNoticeDialog((String) map.get("url"));
						} else if (showToast) {
							Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
						}
					} else if (showToast) {
						String msg = map.get("msg").toString();
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private int getVersionCode() throws NameNotFoundException {
		return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
	}

	private void showNoticeDialog(final String url) {
		// The "later" button has a null listener and only closes the dialog.
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(url);
					}
				})
				.setNegativeButton(R.string.soft_update_later, null)
				.create().show();
	}

	private void showDownloadDialog(String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.soft_update, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		// Reset so that a cancel from an earlier download does not stop this one at once.
		cancelUpdate = false;
		// The cancel button both closes this dialog and sets the flag, so the thread stops writing
		// after its current chunk.
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdate = true;
					}
				})
				.create();
		mDownloadDialog.show();
		// Started after mProgress and mDownloadDialog are assigned, so the thread's posts always
		// find them.
		downloadApk(url);
	}

	private void downloadApk(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Only the connect wait is bounded, and reads can block with no limit.
					conn.setConnectTimeout(5 * 1000);
					// -1 when the server sends no length, which the progress step below maps to 0.
					final int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					final File apk = new File(mContext.getExternalFilesDir(null),
							url.substring(url.lastIndexOf('/') + 1));
					FileOutputStream fos = new FileOutputStream(apk);
					int count = 0;
					byte[] buf = new byte[1024];
					int len;
					while (!cancelUpdate && (len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						count += len;
						// Long arithmetic keeps count*100 from overflowing on large files. For
						// example, count 1024 of length 4096 gives 25.
						final int progress = length > 0 ? (int) (count * 100L / length) : 0;
						// One UI post per 1024-byte chunk, each carrying its own progress value.
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setProgress(progress);
							}
						});
					}
					fos.close();
					is.close();
					// Runs after both streams close. A cancelled download closes the dialog but
					// skips the installer and leaves the partial file on disk.
					mHandler.post(new Runnable() {
						public void run() {
							mDownloadDialog.dismiss();
							if (!cancelUpdate)
								installApk(apk);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Every failure, such as a bad URL or a failed write, shows the
					// network_timeout toast.
					mHandler.post(new Runnable() {
						public void run() {
							mDownloadDialog.dismiss();
							Toast.makeText(mContext, R.string.network_timeout, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	private void installApk(File apk) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type makes the system package installer handle it.
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed because mContext may be a non-Activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
