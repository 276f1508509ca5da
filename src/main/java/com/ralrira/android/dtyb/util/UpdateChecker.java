/*
 * Checks a remote text file for the latest app version, compares it with the installed
 * versionName, and offers to download and install a new APK. checkUpdate shows a blocking progress
 * dialog and fetches the file on a background thread. The thread posts the text to a Handler on
 * the creating thread, which parses it as JSON and picks an error, up-to-date, optional-update or
 * disabled-version dialog. Accepting an update dialog opens a progress dialog and starts a
 * download thread that writes a fixed file on external storage and reports progress and completion
 * through a second Handler. Installation only proceeds when the downloaded archive has this app's
 * package name and signatures.
 */
package com.ralrira.android.dtyb.util;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.ralrira.android.dtyb.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
	/**
	 * Message codes for handler: DOWNLOAD refreshes the progress bar, DOWNLOAD_FINISH starts
	 * installation.
	 */
	private final static int DOWNLOAD = 1;
	private final static int DOWNLOAD_FINISH = 2;
	private String promptMessage = "有最新的软件包，快下载吧！";
	/**
	 * Static, so a URL stored by one instance's check is what any instance downloads; it stays
	 * null until a check passes the server version test.
	 */
	private static String apkUrl = null;
	private Dialog updateDialog;
	private Context context;
	private ProgressBar progressBar;
	private Dialog downloadDialog;
	/* 记录进度条数量 */
	private int downloadProgress;
	private Thread downloadThread;
	private ProgressDialog checkingDialog;

	/* 是否取消更新 */
	private boolean cancelled = false;

	public UpdateChecker(Context context) {
		this.context = context;
	}

	/**
	 * 查询更新
	 * 
	 * @param showIfLatest 已是最新版时是否提示
	 */
	public void checkUpdate(final boolean showIfLatest) {
		// Built on the calling thread, so checkUpdate needs a Looper thread, normally the UI
		// thread; the dialogs below are created there.
		final Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = msg.getData().getString("result");
				// Closed before parsing so it goes away on every outcome, parse errors included.
				checkingDialog.cancel();
				try {
					// Expects an object with string fields version and url; on a failed fetch the
					// task sends {version:'0',url:''}, whose version splits to one part and ends
					// in the error dialog.
					JSONObject json = new JSONObject(result);
					String newVersion = json.getString("version");

					if (newVersion == null) {
						Builder builder = new Builder(context);
						builder.setTitle("提示");
						builder.setMessage("版本检测出错!");
						builder.setNegativeButton("确定",
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					} else {
						// split takes a regex, hence the escaped dot: 2.3.1 gives [2, 3, 1].
						String[] newArr = newVersion.split("\\.");
						if (newArr == null || newArr.length < 2) {
							Builder builder = new Builder(context);
							builder.setTitle("提示");
							builder.setMessage("版本检测出错!");
							builder.setNegativeButton("确定",
									new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							return;
						}
						apkUrl = json.getString("url");
						PackageInfo info = context.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0);
						String curVersion = info.versionName;
						// The installed versionName must also have at least two dot-separated
						// parts.
						String[] curArr = curVersion.split("\\.");
						Log.i("DATA", "=======curVersion=====" + curVersion);
						if (curArr == null || curArr.length < 2) {
							Builder builder = new Builder(context);
							builder.setTitle("提示");
							builder.setMessage("app版本检测出错!");
							builder.setNegativeButton("确定",
									new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							return;
						}
						// Only the first two parts are compared, as strings: installed 2.3 with
						// server 2.4 offers the optional update, 2.3 with 2.3.9 counts as latest,
						// and 2.3 with 3.0 marks this version disabled. Any minor difference,
						// higher or lower, offers the update.
						if (curArr[0].equals(newArr[0])) {
							if (!curArr[1].equals(newArr[1])){
								showUpdateDialog();
							} else if(showIfLatest) {
								Builder builder = new Builder(context);
						        builder.setTitle("提示");
						        builder.setMessage("已经是最新版了，不需升级");
						        builder.setNegativeButton("确定", new OnClickListener() {
						            @Override
						            public void onClick(DialogInterface dialog, final int which) {
						                dialog.dismiss();
						            }
						        });
						        builder.create().show();
							}
						} else {
							// Records globally that this version is disabled before offering the
							// download.
							AppState.setShowLatestTip(true);
							showDisabledVersionDialog(newVersion);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					new Builder(context).setTitle("提示").setMessage("版本检测出错!")
							.setNegativeButton("确定", null).show();
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};

		final Runnable checkTask = new Runnable() {
			public void run() {
				Message msg = new Message();
				Bundle data = new Bundle();
				String result;
				try {
					Log.i("UPDATE", "run");
					AppConfig config = new AppConfig(context);
					String url = config.getUpdateUrl();
					InputStream is;
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					// Probes the configured URL first; a non-200 status or any exception, such as
					// no connection within 6000 ms, switches to the built-in mirror on a fresh
					// connection with default timeouts.
					Boolean exist = true;
					try {
						conn.setConnectTimeout(6000);
						if (conn.getResponseCode() != 200) {
							exist = false;
						}
					} catch (Exception e) {
						exist = false;
					}
					if (!exist) {
						conn.disconnect();
						url = "Http://www.update-mirror.example/preview/apk/dtybupdate.txt";
						conn = (HttpURLConnection) new URL(url)
								.openConnection();
					}
					is = conn.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int ch;
					// Reads one byte at a time into memory; toString decodes with the platform
					// default charset.
					while ((ch = is.read()) != -1) {
						baos.write(ch);
					}
					is.close();
					conn.disconnect();
					result = baos.toString();
					Log.i("UPDATE", result);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Fallback that the handler turns into the version-error dialog, so a network
					// failure still gets a visible answer.
					result = "{version:'0',url:''}";
				} catch (IOException e) {
					e.printStackTrace();
					result = "{version:'0',url:''}";
				}
				data.putString("result", result);
				msg.setData(data);
				resultHandler.sendMessage(msg);
			}
		};
		Log.i("UPDATE", "start");
		// Non-cancelable until resultHandler cancels it; the field is replaced on each call and
		// read by the handler.
		checkingDialog = new ProgressDialog(context);
		checkingDialog.setMessage("正在检查更新，请稍候...");
		checkingDialog.setIndeterminate(true);
		checkingDialog.setCancelable(false);
		checkingDialog.show();
		new Thread(checkTask).start();
	}
	
	public void checkUpdate() {
		checkUpdate(true);
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showUpdateDialog() {
		Builder builder = new Builder(context);
		builder.setTitle("软件版本更新");
		builder.setMessage(promptMessage);
		// 更新
		builder.setPositiveButton("下载", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				startDownload();
			}
		});
		// 稍后更新
		builder.setNegativeButton("以后再说", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		updateDialog = builder.create();
		updateDialog.show();
	}

	/**
	 * 显示版本已停用对话框
	 */
	private void showDisabledVersionDialog(String newVersion) {
		// Unlike showUpdateDialog this offers only a download button, with no later option.
		Builder builder = new Builder(context);
		builder.setTitle("软件版本更新");
		builder.setMessage("请下载最新版本,该版本已停用!");
		builder.setPositiveButton("下载", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				startDownload();
			}
		});
		updateDialog = builder.create();
		updateDialog.show();
	}
	
	/**
	 * Shows the disabled-version dialog without a check; its download then uses whatever apkUrl an
	 * earlier check stored.
	 */
	public void showDisabledVersion() {
		showDisabledVersionDialog("");
	}

	/**
	 * 显示正在下载对话框
	 */
	private void startDownload() {
		Builder builder = new Builder(context);
		builder.setTitle("软件版本更新");
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progress, null);
		// 下载进度条
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download loop reads this after each written chunk and stops, leaving a
				// partial file and never posting DOWNLOAD_FINISH.
				cancelled = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// Cleared before the thread starts so an earlier cancel does not end this download at
		// once.
		cancelled = false;
		startDownloadThread();
	}

	/**
	 * 开始下载线程
	 */
	private void startDownloadThread() {
		downloadThread = new Thread(downloadTask);
		downloadThread.start();
	}

	/**
	 * Created when the UpdateChecker is constructed, so the instance must be built on a Looper
	 * thread; its messages run there, where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FINISH:
				// 安装软件
				installApk();
				break;
			case DOWNLOAD:
				// 更新进度
				progressBar.setProgress(downloadProgress);
				break;
			}
		};
	};
	/**
	 * 下载apk的线程
	 */
	private Runnable downloadTask = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn;
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// Used only for the percentage: 512 of 2048 bytes read gives (512 / 2048) * 100 =
				// 25.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// mkdir creates one directory level; if the file still cannot be opened, the
				// IOException dismisses the download dialog.
				File dir = new File("/sdcard/shebao/");
				if(!dir.exists())
				{
				  dir.mkdir();
				}
				String apkPath = "/sdcard/shebao/Update.apk";
				File apkFile = new File(apkPath);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				// Each pass posts a progress update before checking the read result; a
				// non-positive read posts DOWNLOAD_FINISH so installApk runs on handler's thread.
				do {
					int numread = is.read(buf);
					count += numread;
					// 进度条
					downloadProgress = (int) (((float) count / length) * 100);
					// 更新进度
					handler.sendEmptyMessage(DOWNLOAD);
					if (numread <= 0) {
						// 下载完成通知安装
						handler.sendEmptyMessage(DOWNLOAD_FINISH);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!cancelled);// 点击取消时停止
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				downloadDialog.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				downloadDialog.dismiss();
			}
		}
	};
	/**
	 * 安装apk
	 */
	private void installApk() {
		File apkfile = new File("/sdcard/shebao/Update.apk");
		if (!apkfile.exists()) {
			return;
		}
		// A package from another app or signer is deleted and not installed.
		if (!hasMatchingSignature(apkfile)) {
			Log.w("UPDATE", "downloaded package does not match this app");
			apkfile.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
	            Uri.parse("file://" + apkfile.toString()),
	           "application/vnd.android.package-archive");
		context.startActivity(intent);
		// Ends this process right after launching the installer, so no code after startActivity
		// runs in this app.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 校验安装包的包名和签名与当前应用一致
	 */
	private boolean hasMatchingSignature(File apk) {
		PackageManager pm = context.getPackageManager();
		// With GET_SIGNATURES the archive's own signing certificates are read; null means the file
		// could not be parsed as a package.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so the installed and downloaded
			// certificate arrays must match exactly.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}

}
