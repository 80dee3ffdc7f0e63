/*
 * Downloads a JSON manifest of files and then single files over HTTP into the activity's private
 * files directory, exposing each step through static methods that take an activity and a string
 * and return a string. The expected order is download_init to create the manifest map, then the
 * URL and file-name setters, then download_exec_file_info to fill the map on a background thread,
 * then download_exec to fetch the named file on another thread. The file is written to a ".temp"
 * file and resumed from that file's length with an HTTP Range request. Both threads report only
 * through shared static status, error, byte-count and percent fields that callers poll. A finished
 * file is renamed into place only when its CRC32, as upper-case hex, equals the manifest's crc
 * entry.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so there is one download session per process. Every public method has the
 * same (NativeActivity, String) to String shape, and many ignore one or both arguments; a method
 * with no value to report returns an empty string.
 */
@SuppressWarnings({"WeakerAccess", "unused"}) public class Downloader
{
	/*****************************
	 * ログ出力用
	 *****************************/
	private static final boolean DEBUG_FLAG = false;
	private static final String LOG_TAG = "Downloader";

	/*****************************
	 * ファイル情報キー
	 *****************************/
	private static final String FILE_INFO_KEY_VERSION = "version";
	// Keys read from each per-file object in the manifest by updateFileInfoMap; a missing or
	// mistyped key becomes 0, or an empty string for crc.
	private static final String FILE_INFO_KEY_SIZE = "size";
	private static final String FILE_INFO_KEY_CRC = "crc";

	/*****************************
	 * 一時ファイル用の拡張子
	 *****************************/
	private static final String TEMP_FILE_EXT = ".temp";

	/*****************************
	 * タイムアウト関連
	 *****************************/
	private static final int TIMEOUT_DOWNLOAD_FILE_INFO = 30;
	private static final int TIMEOUT_DOWNLOAD_FILE = 30;

	/*****************************
	 * ダウンロード状態
	 *****************************/
	private static final int DL_STATUS_INIT = 0;
	// Values reported by download_status_get; each exec call restores INIT, and its thread sets
	// SUCCESS or ERROR when it ends.
	private static final int DL_STATUS_SUCCESS = 1;
	private static final int DL_STATUS_ERROR = -1;

	/*****************************
	 * ダウンロードエラー種別
	 *****************************/
	private static final int DL_ERROR_NONE = 0;
	// Coarse error kinds reported by download_error_get; the finer negative codes reported by
	// download_error_code_get are set alongside them in the threads.
	private static final int DL_ERROR_FAILED_CONNECT = 1;
	private static final int DL_ERROR_NOT_ENOUGH_SPACE = 2;
	private static final int DL_ERROR_NOT_MATCHED_CRC = 3;
	private static final int DL_ERROR_FAILED_IO = 4;
	private static final int DL_ERROR_FAILED_ACCESS = 5;
	private static final int DL_ERROR_OTHER = 6;

	/*****************************
	 * ファイル情報クラス
	 *****************************/
	private static class FileInfo
	{
		/**
		 * size is the manifest's expected byte count and becomes the progress total; crc is
		 * compared as a string against the computed checksum.
		 */
		long size;
		int version;
		String crc;
	}

	/*****************************
	 * メンバ変数
	 *****************************/
	private static DownloadFileInfoThread _downloadFileInfoThread;
	private static String _fileInfoURL;
	private static String _baseURL;
	private static String _fileName;
	private static String _prevFileName;
	private static DownloadThread _downloadThread;
	// Keyed by the top-level names in the manifest JSON; created by download_init and set to null
	// by download_exit, so lookups and updates need init to have run first.
	private static Map<String, FileInfo> _fileInfoMap;
	// These are volatile because the worker threads write them while the callers read them from
	// another thread.
	private static volatile int _downloadStatus;
	private static volatile int _downloadError;
	private static volatile int _downloadErrorCode;
	// Running CRC of the bytes written to the current temp file, kept between runs together with
	// _prevFileName so that a resumed download of the same file continues the checksum instead of
	// rereading the file.
	private static CRC32 _fileCrc;
	private static volatile long _byteTotal;
	private static volatile long _byteLoaded;
	// Network bytes only: unlike _byteLoaded, this excludes bytes already present in a resumed
	// temp file, and it is reset only by download_exec_file_info.
	private static volatile long _byteReceived;
	private static volatile double _downloadFilePercent;

	/*****************************
	 * ファイル情報URL
	 *****************************/
	private static void SetFileInfoURL(final String url) { _fileInfoURL = url; }
	private static String GetFileInfoURL() { return _fileInfoURL; }

	/*****************************
	 * ベースURL
	 *****************************/
	private static void SetBaseURL(final String url) { _baseURL = url; }
	private static String GetBaseURL() { return _baseURL; }

	/*****************************
	 * ファイル名
	 *****************************/
	private static void SetFileName(final String name) { _fileName = name; }
	private static String GetFileName() { return _fileName; }

	/*****************************
	 * 前回のファイル名
	 *****************************/
	private static void SetPrevFileName(final String name) { _prevFileName = name; }
	private static String GetPrevFileName() { return _prevFileName; }

	/*****************************
	 * ダウンロード状態
	 *****************************/
	private static void SetDownloadStatus(final int status) { _downloadStatus = status; }
	private static int GetDownloadStatus() { return _downloadStatus; }

	/*****************************
	 * ダウンロードエラー種別
	 *****************************/
	private static void SetDownloadError(final int error) {
		// The first error wins. Once a non-NONE kind is stored, later non-NONE kinds are ignored,
		// and only passing DL_ERROR_NONE clears it. For example, storing FAILED_IO and then OTHER
		// leaves FAILED_IO.
		if ((_downloadError != DL_ERROR_NONE) && (error != DL_ERROR_NONE)) return;

		_downloadError = error;
	}
	private static int GetDownloadError() { return _downloadError; }

	/*****************************
	 * ダウンロードエラーコード
	 *****************************/
	private static void SetDownloadErrorCode(final int code) { _downloadErrorCode = code; }
	private static int GetDownloadErrorCode() { return _downloadErrorCode; }

	/*****************************
	 * ファイルCRC
	 *****************************/
	private static void SetFileCrc(final CRC32 fileCrc) { _fileCrc = fileCrc; }
	private static CRC32 GetFileCrc() { return _fileCrc; }

	/*****************************
	 * ロード済バイト
	 *****************************/
	private static void SetByteLoaded(final long loaded) { _byteLoaded = loaded; }
	private static long GetByteLoaded() { return _byteLoaded; }

	/*****************************
	 * 受信済バイト
	 *****************************/
	private static void SetByteReceived(final long received) { _byteReceived = received; }
	// This is a read then a write of a volatile field, so only the single download thread should
	// call it.
	private static void AddByteReceived(final long received) { _byteReceived += received; }
	private static long GetByteReceived() { return _byteReceived; }

	/*****************************
	 * 総バイト数
	 *****************************/
	private static void SetByteTotal(final long total) { _byteTotal = total; }
	private static long GetByteTotal() { return _byteTotal; }

	/*****************************
	 * ダウンロードファイルの経過率
	 *****************************/
	@SuppressWarnings("SameParameterValue") private static void SetDownloadFilePercent(final double per) { _downloadFilePercent = per; }
	private static double GetDownloadFilePercent() { return _downloadFilePercent; }
	private static void updateDownloadFilePercent() {
		// Progress is a fraction from 0 to 1, not a percentage. For example, 250 loaded of 1000
		// gives 0.25, and a zero total gives 0.0.
		SetDownloadFilePercent((GetByteTotal() != 0) ? ((double)GetByteLoaded() / GetByteTotal()) : 0.0);
	}

	/********************************************************************************
	 *
	 * Android依存のファイル操作
	 *
	 *******************************************************************************/

	private static File SavePathGet(final NativeActivity activity)
	{
		// Every name-based helper below resolves against this app-private directory.
		return activity.getFilesDir();
	}

	@SuppressWarnings("WeakerAccess")
	private static File FilePathGet(final NativeActivity activity,
									final String fileName)
	{
		return new File(SavePathGet(activity), fileName);
	}

	private static boolean FileExists(final NativeActivity activity,
									  final String fileName)
	{
		return FilePathGet(activity, fileName).exists();
	}

	private static boolean FileDelete(final NativeActivity activity,
									  final String fileName)
	{
		File file = FilePathGet(activity, fileName);

		// A missing file counts as already deleted, so FileRename can clear a destination that
		// does not exist.
		if (!file.exists()) return true;

		return file.delete();
	}

	private static boolean FileRename(final NativeActivity activity,
									  final String nameOrig,
									  final String nameDest)
	{
		// The destination is removed before renameTo so that the rename never has to overwrite an
		// existing file. If that delete fails, no rename is attempted and false is returned.
		if (!FileDelete(activity, nameDest)) return false;

		File fileOrig = FilePathGet(activity, nameOrig);
		File fileDest = FilePathGet(activity, nameDest);

		return fileOrig.renameTo(fileDest);
	}

	private static long FileSizeGet(final NativeActivity activity,
									final String fileName)
	{
		// File.length() returns 0 for a missing file, so an absent file reports size 0.
		return FilePathGet(activity, fileName).length();
	}

	private static long FreeSpaceGet(final NativeActivity activity)
	{
		// This is the free space of the filesystem holding the save directory, which
		// DownloadThread compares with the expected body length.
		return SavePathGet(activity).getFreeSpace();
	}

	/********************************************************************************
	 *
	 * 公開メソッド
	 *
	 *******************************************************************************/

	/*****************************
	 * ダウンローダ初期化
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_init(final NativeActivity activity,
																			 final String param)
	{
		debugLog("download_init");

		// Fields are reset to empty strings rather than null, so the getters and URL building see
		// strings until download_exit.
		SetFileInfoURL("");
		SetBaseURL("");
		SetFileName("");
		SetPrevFileName("");
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);
		SetDownloadFilePercent(0.0d);

		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		// A fresh map discards any manifest loaded in an earlier session.
		_fileInfoMap = new HashMap<>();

		return "";
	}

	/*****************************
	 * ダウンローダ破棄
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_exit(final NativeActivity activity,
																			 final String param)
	{
		debugLog("download_exit");

		SetFileInfoURL(null);
		SetBaseURL(null);
		SetFileName(null);
		SetPrevFileName(null);
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);
		SetDownloadFilePercent(0.0d);

		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		// After this, manifest lookups fail until download_init runs again.
		_fileInfoMap = null;

		return "";
	}

	/*****************************
	 * ファイル情報URL設定
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String info_url_set(final NativeActivity activity,
																			final String param)
	{
		debugLog("info_url_set");

		SetFileInfoURL(param);

		return "";
	}

	/*****************************
	 * ベースURL設定
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String base_url_set(final NativeActivity activity,
																			final String param)
	{
		debugLog("base_url_set");

		// DownloadThread appends the file name directly to this value, so it must already end with
		// any separator the server path needs. For example, a base ending in "/files/" plus
		// "a.bin" gives ".../files/a.bin".
		SetBaseURL(param);

		return "";
	}

	/*****************************
	 * ファイル名設定
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String file_name_set(final NativeActivity activity,
																			 final String param)
	{
		debugLog("file_name_set");

		SetFileName(param);

		return "";
	}

	/*****************************
	 * ファイルの保存先ディレクトリパス取得
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String file_save_path_get(final NativeActivity activity,
																				   final String param)
	{
		debugLog("file_save_path_get");

		// This returns the absolute-style path string so that callers can open the downloaded
		// files themselves.
		return SavePathGet(activity).getPath();
	}

	/*****************************
	 * ファイルの予定バージョン取得
	 *****************************/
	public static String file_info_version_get(final NativeActivity activity,
											   final String param)
	{
		FileInfo info = getFileInfo(param);
		// An unknown name, or a manifest that is not loaded yet, gives "0".
		return String.valueOf(info != null ? info.version : 0);
	}

	/*****************************
	 * ファイルの予定サイズ取得
	 *****************************/
	public static String file_info_size_get(final NativeActivity activity, final String param)
	{
		FileInfo info = getFileInfo(param);
		return String.valueOf(info != null ? info.size : 0);
	}

	/*****************************
	 * ファイルの実サイズ取得
	 *****************************/
	public static String file_size_get(final NativeActivity activity, final String param)
	{
		debugLog("file_size_get");

		// This is the real on-disk size, compared with file_info_size_get to judge whether a file
		// is complete; a missing file gives "0".
		return String.valueOf(FileSizeGet(activity, param));
	}

	/*****************************
	 * ダウンロード状態取得
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_status_get(final NativeActivity activity,
																				   final String param)
	{
		return String.valueOf(GetDownloadStatus());
	}

	/*****************************
	 * ダウンロードエラー種別取得
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_error_get(final NativeActivity activity,
																				  final String param)
	{
		return String.valueOf(GetDownloadError());
	}

	/*****************************
	 * ダウンロードエラーコード取得
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_error_code_get(final NativeActivity activity,
																					   final String param)
	{
		return String.valueOf(GetDownloadErrorCode());
	}

	/*****************************
	 * ダウンロード済バイト数取得
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_received_bytes_get(final NativeActivity activity,
																						   final String param)
	{
		// This is cumulative over every file downloaded since the last download_exec_file_info.
		return String.valueOf(GetByteReceived());
	}

	/*****************************
	 * ダウンロードファイルの経過率取得
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_file_percent_get(final NativeActivity activity,
																						 final String param)
	{
		// The value is formatted from a fraction, for example "0.25", not "25".
		return String.valueOf(GetDownloadFilePercent());
	}

	/*****************************
	 * ファイル情報を非同期ダウンロード開始
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_exec_file_info(final NativeActivity activity,
																						final String param)
	{
		debugLog("download_exec_file_info");

		// This spins until any previous manifest thread ends before starting another, so two
		// threads never write the map or the status fields at once.
		if (_downloadFileInfoThread != null) {
			while (_downloadFileInfoThread.isAlive()) {
			}
			_downloadFileInfoThread = null;
		}

		// Status is reset here on the caller's thread, before start, so a poll right after this
		// call sees INIT rather than the previous result. Passing NONE also clears the first-error
		// guard.
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);
		// The received counter is reset only here, not in download_exec, so it totals all the file
		// downloads that follow.
		SetByteReceived(0);
		SetDownloadFilePercent(0.0d);

		_downloadFileInfoThread = new DownloadFileInfoThread();
		_downloadFileInfoThread.start();

		return "";
	}

	/*****************************
	 * ファイルを非同期ダウンロード開始
	 *****************************/
	@SuppressWarnings("UnusedParameters") public static String download_exec(final NativeActivity activity,
																			 final String param)
	{
		debugLog("download_exec");

		if (_downloadThread != null) {
			while (_downloadThread.isAlive()) {
			}
			_downloadThread = null;
		}

		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);

		// The manifest must already list the current file name, because its size becomes the
		// progress total used by updateDownloadFilePercent and calcFileCrc.
		FileInfo info = getFileInfo(GetFileName());
		SetByteLoaded(0);
		SetByteTotal(info.size);
		SetDownloadFilePercent(0.0d);

		// The activity is passed so that the thread can resolve the temp and final paths in the
		// files directory.
		_downloadThread = new DownloadThread(activity);
		_downloadThread.start();

		return "";
	}

	/********************************************************************************
	 *
	 * ファイル情報DL用スレッド
	 *
	 *******************************************************************************/
	static class DownloadFileInfoThread extends Thread
	{
		/**
		 * Connect and read timeouts are 30 seconds each.
		 */
		private static final int TIMEOUT_MILLI_SEC = 30000;
		/**
		 * These are held as fields so that finishConnect in the finally block can release whatever
		 * had been opened before an exception.
		 */
		private HttpURLConnection _urlConnection = null;
		private BufferedInputStream _inputStream = null;
		private ByteArrayOutputStream _receivedData = null;

		/*****************************
		 * 終了処理
		 *****************************/
		private void finishConnect()
		{
			debugLog("finishConnect");

			// データ解放
			releaseData();

			// 入力ストリームを閉じる
			closeInputStream();

			// 接続を閉じる
			closeConnection();
		}

		/*****************************
		 * 出力ストリームを閉じる
		 *****************************/
		private void releaseData()
		{
			debugLog("releaseData");

			if (_receivedData != null) {
				try {
					_receivedData.flush();
					_receivedData.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_receivedData = null;
				}
			}
		}

		/*****************************
		 * 入力ストリームを閉じる
		 *****************************/
		private void closeInputStream()
		{
			debugLog("closeInputStream");

			if (_inputStream != null) {
				try {
					_inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_inputStream = null;
				}
			}
		}

		/*****************************
		 * コネクションを閉じる
		 *****************************/
		private void closeConnection()
		{
			debugLog("closeConnection");

			if (_urlConnection != null) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}

		/*****************************
		 * スレッド実行
		 *****************************/
		@Override
		public void run()
		{
			debugLog("DownloadFileInfoThread run");

			JSONObject json = null;

			try {

				// An empty URL, which is the value after download_init, fails here with
				// MalformedURLException and gives code -102.
				URL url = new URL(GetFileInfoURL());

				debugLog(" url: " + url);

				_urlConnection = (HttpURLConnection)url.openConnection();
				_urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

				// getResponseCode sends the request; a network failure here lands in the
				// IOException branch.
				int statusCode = _urlConnection.getResponseCode();

				debugLog(" status code: " + statusCode);

				// Only 200 is accepted. Any other status records an access error and leaves json
				// null.
				if (statusCode == HttpURLConnection.HTTP_OK) { // 正常

					debugLog(" status success.");

					debugLog(" size: " + _urlConnection.getContentLength());

					_inputStream = new BufferedInputStream(_urlConnection.getInputStream());
					_receivedData = new ByteArrayOutputStream();

					byte[] buf = new byte[8192];

					// The body is read in 8 KiB chunks until read returns -1, with the whole
					// manifest held in memory.
					int readSize = _inputStream.read(buf);
					while (readSize != -1) {
						debugLog(" received bytes: " + readSize);
						_receivedData.write(buf, 0, readSize);
						readSize = _inputStream.read(buf);
					}

					// The bytes are decoded with the platform default charset, which is UTF-8 on
					// Android; malformed JSON leads to code -104.
					json = new JSONObject(new String(_receivedData.toByteArray()));

				} else { // 例外
					debugLog(" status failed.");

					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
					SetDownloadErrorCode(-101); // ファイル情報アクセスエラー
				}

			} catch (MalformedURLException exception) {
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-102); // ファイル情報URLエラー

			} catch (IOException exception) {
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_IO);
				SetDownloadErrorCode(-103); // ファイル情報IOエラー

			} catch (JSONException exception) {
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-104); // ファイル情報JSONエラー

			} catch (Exception exception) {
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-105); // ファイル情報その他エラー

			} finally {
				// The connection and buffers are closed before the map is touched, on both success
				// and failure.
				finishConnect();
			}

			// This is a fallback so that status is always ERROR when no JSON was parsed; a more
			// specific code set earlier is kept.
			if (json == null) {
				if (GetDownloadStatus() != DL_STATUS_ERROR) {
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_OTHER);
					SetDownloadErrorCode(-106); // ファイル情報ダウンロード失敗
				}
				return;
			}

			// The map is filled before SUCCESS is written to the volatile status, so a caller that
			// sees SUCCESS also sees the updated entries.
			updateFileInfoMap(json);

			SetDownloadStatus(DL_STATUS_SUCCESS);
			SetDownloadError(DL_ERROR_NONE);
		}
	}

	/********************************************************************************
	 *
	 * DL用スレッド
	 *
	 *******************************************************************************/
	static class DownloadThread extends Thread
	{
		private static final int TIMEOUT_MILLI_SEC = 30000;
		private NativeActivity _activity;
		private HttpURLConnection _urlConnection = null;
		private BufferedInputStream _inputStream = null;
		private BufferedOutputStream _outputStream = null;

		DownloadThread(final NativeActivity activity)
		{
			_activity = activity;
		}

		/*****************************
		 * 終了処理
		 *****************************/
		private void finishConnect()
		{
			// The output stream closes first so that buffered file bytes reach the temp file
			// before the connection is dropped.
			debugLog("finishConnect");

			// 出力ストリームを閉じる
			closeOutputStream();

			// 入力ストリームを閉じる
			closeInputStream();

			// 接続を閉じる
			closeConnection();
		}

		/*****************************
		 * 出力ストリームを閉じる
		 *****************************/
		private void closeOutputStream()
		{
			debugLog("closeOutputStream");

			if (_outputStream != null) {
				try {
					// Flushing makes the temp file length include every byte already given to the
					// stream, and the next run uses that length as its resume offset.
					_outputStream.flush();
					_outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_outputStream = null;
				}
			}
		}

		/*****************************
		 * 入力ストリームを閉じる
		 *****************************/
		private void closeInputStream()
		{
			debugLog("closeInputStream");

			if (_inputStream != null) {
				try {
					_inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_inputStream = null;
				}
			}
		}

		/*****************************
		 * コネクションを閉じる
		 *****************************/
		private void closeConnection()
		{
			debugLog("closeConnection");

			if (_urlConnection != null) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}

		/*****************************
		 * ファイルCRCを作成
		 *****************************/
		private synchronized CRC32 calcFileCrc(final File file)
		{
			// This rebuilds the checksum of an existing temp file in 1 MiB reads, reporting
			// progress against the manifest size as it goes. Read errors are only printed, and the
			// CRC of whatever was read so far is returned.
			debugLog("calcFileCrc");

			byte[] data = new byte[1024 * 1024];

			CRC32 crc = new CRC32();
			crc.reset();

			try {
				long byteTotal = GetByteTotal();

				BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);

				try {
					int byteRead = inputStream.read(data);
					long byteLoaded = 0;

					while (byteRead != -1) {
						crc.update(data, 0, byteRead);
						byteLoaded += byteRead;
						SetDownloadFilePercent((double)byteLoaded / byteTotal);
						byteRead = inputStream.read(data);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					inputStream.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return crc;
		}

		/*****************************
		 * スレッド実行
		 *****************************/
		@Override
		public void run()
		{
			debugLog("DownloadThread run");

			// 発生したエラーを明示しておく
			boolean errorFlag = true;

			// ファイル名・ファイルパスの作成
			String fileName = GetFileName();
			// The temp name is the target name plus ".temp"; for example, "a.bin" downloads into
			// "a.bin.temp".
			String tempFileName = fileName + TEMP_FILE_EXT;
			debugLog(" tempFileName: " + tempFileName);
			File tempFile = FilePathGet(_activity, tempFileName);

			// 場合によってロード済バイト数を調整
			long loaded = tempFile.length();

			// 場合によってファイルCRCを作成
			CRC32 crc = null;

			// A non-empty temp file means resume. If the previous run handled the same name, the
			// stored CRC continues; otherwise the file is reread from disk. For example, a
			// 4096-byte "a.bin.temp" after an interrupted "a.bin" run reuses _fileCrc, but after a
			// "b.bin" run it reads all 4096 bytes again.
			if (loaded > 0) {
				if (!fileName.equals(GetPrevFileName())) {
					crc = calcFileCrc(tempFile);
				} else {
					crc = GetFileCrc();
				}
			} else {
				loaded = 0;
			}

			// ロード済バイト数を記録
			SetByteLoaded(loaded);

			// ファイルCRCを最終的に更新
			if (crc == null) {
				// A fresh checksum is used when there is nothing to resume.
				crc = new CRC32();
				crc.reset();
			}

			// ファイルCRCと前回のファイル名を記録
			SetFileCrc(crc);
			// The name is recorded now so that the next run can tell whether _fileCrc belongs to
			// the same file.
			SetPrevFileName(fileName);

			// ストレージの空き容量を取得
			long freeSize = FreeSpaceGet(_activity);

			debugLog(" free space: " + freeSize);

			try {

				URL url = new URL(GetBaseURL() + fileName);

				debugLog(" url: " + url);

				_urlConnection = (HttpURLConnection)url.openConnection();
				_urlConnection.setConnectTimeout(TIMEOUT_MILLI_SEC);
				_urlConnection.setReadTimeout(TIMEOUT_MILLI_SEC);

				if (loaded > 0) {
					// "bytes=N-" asks for everything from offset N to the end; for example, 4096
					// loaded bytes gives "bytes=4096-".
					_urlConnection.setRequestProperty("Range", "bytes=" + loaded + "-");
				}

				int statusCode = _urlConnection.getResponseCode();

				debugLog(" status code: " + statusCode);

				// 200 is a full body and 206 is a partial body; every other status is treated as
				// an access error.
				if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_PARTIAL)) { // エラー

					debugLog(" status error.");

					// 416 is Range Not Satisfiable, meaning the temp file's length is not a valid
					// offset in the server's file. The temp file and stored CRC are discarded so
					// that the next download_exec starts from byte 0.
					if (statusCode == 416) {
						FileDelete(_activity, tempFileName);
						SetFileCrc(null);
					}

					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
					SetDownloadErrorCode(-205); // ファイルアクセスエラー

				} else { // 正常

					debugLog(" status ok.");

					// getContentLength returns -1 when the length is unknown, so X-Content-Length
					// is tried, defaulting to 0. For a 206 response this is the remaining length,
					// not the whole file.
					long byteExpected = _urlConnection.getContentLength();

					debugLog(" expected bytes: " + byteExpected);

					if (byteExpected <= 0) {
						byteExpected = _urlConnection.getHeaderFieldInt("X-Content-Length", 0);
					}

					// On resume, the start of Content-Range must equal the local length. For
					// example, "bytes 4096-9999/10000" passes with 4096 loaded; a total of "*" is
					// also accepted.
					if (loaded > 0) { // 途中からのダウンロード
						String contentRange = _urlConnection.getHeaderField("Content-Range");
						if (contentRange != null) {
							String patternStr = "bytes +([0-9]+)-([0-9]+)/([0-9*]+)";
							Pattern pattern = Pattern.compile(patternStr);
							Matcher matcher = pattern.matcher(contentRange);
							if (!matcher.find() || matcher.groupCount() != 3 || Long.parseLong(matcher.group(1)) != loaded) {
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_ACCESS);
								SetDownloadErrorCode(-201); // ファイルアクセス範囲エラー
								// Returning here still runs the finally block, but it skips the
								// success check at the end, so the status stays ERROR.
								return;
							}
						} else {
							// 途中からにしたものの、サーバーが範囲指定に応じなかったケース（一時ファイルとCRCは最初から）
							loaded = 0;
							SetByteLoaded(loaded);
							crc = new CRC32();
						}
					}

					// Only the expected body length is checked against free space, so an unknown
					// length of 0 always passes.
					if (byteExpected <= freeSize) { // 容量の足りているケース

						_inputStream = new BufferedInputStream(_urlConnection.getInputStream(), 1024 * 1024);
						// The stream appends when resuming and truncates when starting from zero,
						// so the file bytes line up with the CRC being continued.
						_outputStream = new BufferedOutputStream(new FileOutputStream(tempFile, loaded > 0), 1024 * 1024);
						byte[] writeData = new byte[1024 * 1024];
						int byteRead = _inputStream.read(writeData);

						// Each chunk goes to the file and to the CRC in the same order, and the
						// stored CRC is updated every time. An interrupted run therefore leaves
						// _fileCrc matching the bytes handed to the output stream, ready for a
						// resume of the same name.
						while (byteRead != -1) {
							debugLog(" received bytes: " + byteRead);
							_outputStream.write(writeData, 0, byteRead);
							crc.update(writeData, 0, byteRead);
							SetFileCrc(crc);
							AddByteReceived(byteRead);
							loaded += byteRead;
							SetByteLoaded(loaded);
							updateDownloadFilePercent();
							byteRead = _inputStream.read(writeData);
						}

						// Long.toHexString drops leading zeros; for example, a CRC of 0x0A1B2C3D
						// becomes "A1B2C3D". The manifest crc must be written in the same
						// upper-case form to match.
						String fileCrc = Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
						FileInfo fileInfo = getFileInfo(fileName);

						debugLog(" fileCrc: " + fileCrc + ", checkCrc: " + fileInfo.crc);

						if (fileCrc.equals(fileInfo.crc)) { // CRCが一致
							// FileRename deletes any existing file with the final name before
							// renaming, so an older copy is replaced.
							if (!FileRename(_activity, tempFileName, fileName)) {
								SetDownloadStatus(DL_STATUS_ERROR);
								SetDownloadError(DL_ERROR_FAILED_IO);
								SetDownloadErrorCode(-203); // ファイルリネームエラー
							}

						} else { // CRCが不一致
							// On a mismatch the temp file is deleted so that the next attempt
							// downloads from byte 0.
							FileDelete(_activity, tempFileName);
							SetDownloadStatus(DL_STATUS_ERROR);
							SetDownloadError(DL_ERROR_NOT_MATCHED_CRC);
							SetDownloadErrorCode(-204); // ファイルCRCエラー
						}

						// Once the whole body has been read, the stored CRC is dropped whether or
						// not it matched.
						SetFileCrc(null);

						// 発生しなかった
						errorFlag = false;

					} else { // 不足しているケース
						// With too little space, the temp file and stored CRC are left as they are
						// for a later attempt.
						SetDownloadStatus(DL_STATUS_ERROR);
						SetDownloadError(DL_ERROR_NOT_ENOUGH_SPACE);
						SetDownloadErrorCode(-202); // ファイルサイズエラー
					}
				}

			} catch (MalformedURLException exception) {
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-206); // ファイルURLエラー

			} catch (IOException exception) {
				// An IOException mid-stream leaves the temp file and _fileCrc in place, so calling
				// download_exec again with the same name resumes.
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_IO);
				SetDownloadErrorCode(-207); // ファイルIOエラー

			} catch (Exception exception) {
				debugLog(" exception: " + exception);

				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_CONNECT);
				SetDownloadErrorCode(-208); // ファイル接続エラー

			} finally {
				finishConnect();
			}

			// SUCCESS is set only when the body was fully read and no step recorded an error.
			if (!errorFlag) {
				if (GetDownloadStatus() != DL_STATUS_ERROR) {
					SetDownloadStatus(DL_STATUS_SUCCESS);
					SetDownloadError(DL_ERROR_NONE);
				}
			}
		}
	}

	@SuppressWarnings("UnusedParameters") private static void updateFileInfoMap(JSONObject json)
	{
		debugLog("updateFileInfoMap");

		// Top-level keys are file names, and each maps to an object with version, size and crc.
		Iterator<String> keyIter = json.keys();

		while (keyIter.hasNext()) {
			String fileName = keyIter.next();

			debugLog(" file_name: " + fileName);

			JSONObject obj;

			try {
				// Values that are not JSON objects are skipped rather than failing the whole
				// manifest.
				obj = json.getJSONObject(fileName);
			} catch (JSONException exception) {
				debugLog(" error: JSONException");
				continue;
			}

			int version;

			try {
				version = obj.getInt(FILE_INFO_KEY_VERSION);
			} catch (JSONException exception) {
				debugLog(" error: JSONException / version");
				version = 0;
			}

			long size;

			try {
				size = obj.getLong(FILE_INFO_KEY_SIZE);
			} catch (JSONException exception) {
				debugLog(" error: JSONException / size");
				size = 0;
			}

			String crc;

			try {
				crc = obj.getString(FILE_INFO_KEY_CRC);
			} catch (JSONException exception) {
				debugLog(" error: JSONException / crc");
				crc = "";
			}

			FileInfo fileInfo;

			// Existing entries are overwritten in place, and names missing from the new manifest
			// keep their old entry until download_init.
			if (!_fileInfoMap.containsKey(fileName)) {
				fileInfo = new FileInfo();
			} else {
				fileInfo = _fileInfoMap.get(fileName);
			}

			fileInfo.version = version;
			fileInfo.size = size;
			fileInfo.crc = crc;

			_fileInfoMap.put(fileName, fileInfo);
		}
	}

	/*****************************
	 * ファイル情報を取得
	 * @param fileName ファイル名
	 * @return なければnull
	 *****************************/
	private static FileInfo getFileInfo(final String fileName) {
		FileInfo fileInfo;

		// An unknown name, including a null or empty one, returns null, which the callers must
		// handle.
		if (_fileInfoMap.containsKey(fileName)) {
			fileInfo = _fileInfoMap.get(fileName);
		} else {
			fileInfo = null;
		}

		return fileInfo;
	}

	/*****************************
	 * デバッグログ
	 *****************************/
	private static void debugLog(final String msg)
	{
		// DEBUG_FLAG is a false constant, so every debugLog call is a no-op unless it is changed.
		if (!DEBUG_FLAG) return;
		Log.d(LOG_TAG, msg);
	}
}
