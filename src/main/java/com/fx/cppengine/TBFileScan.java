/*
 * Keeps the platform media index in step with changes on disk: a caller builds one instance for an
 * action (delete, add or rename), passes paths through updateFiles, updateFolders or renameFolder,
 * and each of these connects the scanner so the work runs in onMediaScannerConnected. Deletes
 * remove MediaStore rows by exact path, adds request a scan for each regular file found
 * recursively, and a rename scans the new folder, then removes rows under the old one. The pending
 * path fields are cleared after each connection, and a count of requested scans decides when the
 * connection is dropped.
 */
package com.fx.cppengine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class TBFileScan {
	/**
	 * The action is fixed in the constructor; file and folder lists act only for delete or add,
	 * and the old and new folder paths act only for rename.
	 */
	public static final int ACTION_DELETE = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_RENAME = 2;
	
	class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

		@Override
		public void onMediaScannerConnected() {

			// Work runs here, after connect(), not in the update methods.
			if (filePaths != null) {
				if (mAction == ACTION_DELETE) {
					for (String fullPath : filePaths) {
						File f = new File(fullPath);
						deleteFile(f, mCR);
					}
				} else if (mAction == ACTION_ADD) {
					for (String fullPath : filePaths) {
						scanFile(fullPath);
					}
				}
			}
			
			if (folderPaths != null) {
				if (mAction == ACTION_DELETE) {
					for (String folderName : folderPaths) {
						File dir = new File(folderName);
						deleteDir(dir, mCR);
					}
				} else if (mAction == ACTION_ADD) {
					for (String folderName : folderPaths) {
						File dir = new File(folderName);
						addDir(dir);
					}
				}
			}
			
			if (oldFolderPath != null && newFolderPath != null) {
				if (mAction == ACTION_RENAME) {
					File dir = new File(newFolderPath);
					renameFolder(oldFolderPath, newFolderPath, dir, mCR);
				}
			}
			
			// Clearing these means a later connect() acts only on paths given after it.
			filePaths = null;
			folderPaths = null;
			oldFolderPath = null;
			newFolderPath = null;

			// With no scan queued (a delete, or an empty folder) no completion disconnects.
			if (mPendingScans == 0) {
				mediaScanConn.disconnect();
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Each scan runs later on another thread with the connection as it is then, so only the
			// last one disconnects. connect() holds the connection's lock while the scans are
			// requested, so the count is complete here.
			synchronized (mediaScanConn) {
				if (--mPendingScans == 0) {
					mediaScanConn.disconnect();
				}
			}
		}
	}

	private MediaScannerConnection mediaScanConn = null;
	private ScannerClient client = null;
	private String[] filePaths = null;
	private String[] folderPaths = null;
	private int mAction = ACTION_ADD;
	private Context mContext = null;
	private ContentResolver mCR = null;
	private String oldFolderPath = null;
	private String newFolderPath = null;
	private Uri mUri = null;
	/**
	 * Raised by scanFile before each request and lowered by onScanCompleted; the connection is
	 * dropped when it returns to zero.
	 */
	private int mPendingScans = 0;
	
	public TBFileScan(Context context, int action) {
		mContext = context;
		mAction = action;
		mCR = mContext.getContentResolver();
		// The external files table holds every media type, so one delete by path covers images,
		// audio, video and other files alike.
		mUri = MediaStore.Files.getContentUri("external");
		client = new ScannerClient();
		mediaScanConn = new MediaScannerConnection(context, client);
	}

	/**
	 * Replaces any earlier list; the constructor's action decides whether these paths are deleted
	 * or scanned.
	 */
	public void updateFiles(String[] filesFullPathes) {
		filePaths = filesFullPathes;
		mediaScanConn.connect();
	}
	
	public void updateFolders(String[] foldersName) {
		folderPaths = foldersName;
		mediaScanConn.connect();
	}
	
	/**
	 * Only records the two paths; the private overload does the work once connected, and only if
	 * the action is ACTION_RENAME.
	 */
	public void renameFolder(String oldFolderName, String newFolderName) {
		oldFolderPath = oldFolderName;
		newFolderPath = newFolderName;
		mediaScanConn.connect();
	}
	
	private void scanFile(String path) {
		mPendingScans++;
		mediaScanConn.scanFile(path, null);
	}

	private void addDir(File dir) {
		if (dir != null) {
			// listFiles returns null for a missing or unreadable folder, which is then skipped;
			// files are scanned before subfolders are walked.
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !pathname.isDirectory();
				}
			});

			if (files != null) {
				for (File f : files) {
					scanFile(f.getAbsolutePath());
				}
			}

			File[] subDir = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});

			if (subDir != null) {
				for (File dir1 : subDir) {
					addDir(dir1);
				}
			}
		}
	}
	
	/**
	 * Walks the folder on disk, so if it no longer exists listFiles returns null and no rows are
	 * removed.
	 */
	private void deleteDir(File dir, ContentResolver cr) {
		if (dir != null && cr != null) {
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !pathname.isDirectory();
				}
			});

			if (files != null) {
				for (File f : files) {
					deleteFile(f, cr);
				}
			}

			File[] subDir = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});

			if (subDir != null) {
				for (File dir1 : subDir) {
					deleteDir(dir1, cr);
				}
			}
		}
	}
	
	private void deleteFile(File f, ContentResolver cr) {
		String fileName = f.getAbsolutePath();
		String where = MediaStore.MediaColumns.DATA + "=?";
		String[] whereArgs = new String[] { fileName };
		// The path is bound as an argument, so no escaping is needed; a path with no row removes
		// nothing.
		cr.delete(mUri, where, whereArgs);
	}
	
	/**
	 * The new folder is scanned first, adding to the pending count, then every row whose path lies
	 * under the old folder is removed.
	 */
	private void renameFolder(String oldFolderPath, String newFolderPath, File newFolderFile, ContentResolver cr) {
		if (newFolderFile != null) {
			addDir(newFolderFile);
		}
		String realOldFolderPath;
		// Builds a LIKE prefix, e.g. "/a/b" or "/a/b/" both become "/a/b/%", so only entries below
		// that folder match; the path's own '%', '_' and '\' are escaped to match only themselves.
		oldFolderPath = oldFolderPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		if (oldFolderPath.endsWith("/")) {
			realOldFolderPath = oldFolderPath + "%";
		} else {
			realOldFolderPath = oldFolderPath + "/%";
		}
		String[] projection = { MediaStore.MediaColumns.DATA };
		String selection = MediaStore.MediaColumns.DATA + " like ? escape '\\'";
		String[] selectionArgs = new String[] { realOldFolderPath };
		Cursor cursor = cr.query(mUri, projection, selection, selectionArgs, null);
		// All matching paths are gathered and the cursor closed before any delete runs.
		ArrayList<String> deleteFileNameList = new ArrayList<String>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Column position is looked up once, since the projection asks only for DATA.
				int dataindex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				do {
					String path = cursor.getString(dataindex);
					deleteFileNameList.add(path);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		int nCount = deleteFileNameList.size();
		for (int i = 0; i < nCount; i++) {
			String fileName = deleteFileNameList.get(i);
			String where = MediaStore.MediaColumns.DATA + "=?";
			String[] whereArgs = new String[] { fileName };
			cr.delete(mUri, where, whereArgs);
		}
	}
	
}
