/*
 * Keeps a local file table in step with the device media store. importRecent copies images and
 * videos added since a stored time into local records with status 10, then starts a single
 * background UpdateRecords thread that fills in missing fingerprints. scanDeleted starts a
 * ScanThread that deletes status-10 records with no matching media-store row. importRecent
 * interrupts such a scan before importing, and both use the MediaUtils class lock around
 * mScanTask. refreshImageMediaStore walks every image, adds missing ones and deletes status-10
 * image rows that no longer match any image. The busy flags and progress counters are static and
 * shared across threads.
 */
package com.brivelor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper.FileColumns;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaUtils {
    public static final int TYPE_IMAGES = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGES_VIDEO = 2;

    private static final String TAG = "MediaUtils";

    /**
     * Progress of the running import: the row count of the current cursor and the rows handled so
     * far. importRecentMediaFromCursor resets both for each cursor, so when both types are
     * imported they end up describing the video pass.
     */
    public static int importTotalCount = 0;
	public static int importCurrentCount = 0;

	/**
	 * True while an UpdateRecords thread runs. importRecent sets it and that thread clears it at
	 * the end of its run, so only one fingerprint pass runs at a time.
	 */
	private static AtomicBoolean isBusyUpdateRecords = new AtomicBoolean(false);
	/**
	 * Counts importRecent calls not yet served. The caller that raises it from 0 does the work,
	 * and later callers only add to it and return. refreshImageMediaStore and
	 * getlistOfPrepareToSync stop as soon as it is nonzero.
	 */
	public static AtomicInteger isBusyImportRecent = new AtomicInteger(0);
	/**
	 * The scan thread currently running. It is replaced or nulled only while holding the
	 * MediaUtils class lock.
	 */
	private static ScanThread mScanTask = null;

    /**
     * Runs on the calling thread. Example: caller A moves the counter from 0 to 1 and imports.
     * Caller B arrives meanwhile, moves it to 2 and returns. A's decrement leaves 1, so A repeats
     * the loop, and the next decrement to 0 ends it.
     */
    public static void importRecent(int type) {
        if (isBusyImportRecent.getAndAdd(1) != 0) {
            return;
        }
        synchronized (MediaUtils.class) {
            // Any running scan is interrupted and its map is nulled, which makes the scan's loops
            // return at their next map check.
            if (mScanTask != null) {
                mScanTask.interrupt();
                mScanTask.mMap = null;
                mScanTask = null;
            }
        }
        do {
            switch (type) {
            case TYPE_IMAGES:
                importImages();
                break;
            case TYPE_VIDEO:
                importVideo();
                break;
            case TYPE_IMAGES_VIDEO:
                importImages();
                importVideo();
                break;
            }
            // Repeat passes import both types, because the types of queued callers are not kept.
            type = TYPE_IMAGES_VIDEO;
        } while(isBusyImportRecent.decrementAndGet() != 0);
        // Message 2 is sent only after all queued requests are done.
        if (KiiClient.mCallbackHandler != null) {
            KiiClient.mCallbackHandler.sendEmptyMessage(2);
        }

        // getAndSet lets only one thread start UpdateRecords. The flag stays true until that
        // thread finishes.
        if (!isBusyUpdateRecords.getAndSet(true)) {
            UpdateRecords task = new UpdateRecords(KiiClient.getContext());
            task.setPriority(Thread.MIN_PRIORITY);
            task.start();
        }
    }

	/**
	 * Replaces any running scan with a new one for the given type. It holds the class lock, as
	 * importRecent does, so two threads cannot swap mScanTask at once.
	 */
	public synchronized static void scanDeleted(int type) {
		if (mScanTask != null) {
			mScanTask.interrupt();									
			mScanTask.mMap = null;
			mScanTask = null;
		}

		mScanTask = new ScanThread(type);
		mScanTask.setPriority(Thread.MIN_PRIORITY);
		mScanTask.start();
	}

	/**
	 * This class is used to scan for deleted files that need to be deleted from
	 * the local DB.
	 */
	static public class ScanThread extends Thread {
		/**
		 * Maps UniqueKey to _id for status-10 records not yet matched to a media-store row.
		 * Another thread sets it to null to cancel the scan, which is why each loop reads it
		 * again.
		 */
		volatile Map<String, Long> mMap = null;
		private int mScanType = -1;
	
		public ScanThread(int type) {
		    super();
		    mScanType = type;
		    mMap = new HashMap<String, Long>();	
		}
	
		@Override
		public void run() {		
		    // Order matters: the map is filled first, then matched rows are removed, so at
		    // clearDeletedRecords only unmatched status-10 records remain. An unknown type skips
		    // matching entirely, but matches then rejects every candidate, so nothing is deleted.
		    prepareData();
		    Context ctx = KiiClient.getContext();
		    if (ctx != null) {
			    switch (mScanType) {
			        case TYPE_IMAGES:
					    processData(Images.Media.EXTERNAL_CONTENT_URI, IMAGES_PROJECTION);
					    break;
				    case TYPE_VIDEO:
					    processData(Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
					    break;
				    case TYPE_IMAGES_VIDEO:
					    processData(Images.Media.EXTERNAL_CONTENT_URI, IMAGES_PROJECTION);
					    processData(Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
					    break;
				    default:
			            break;
			    }
		    	clearDeletedRecords();
		    }
		}
	
		/**
		 * Loads UniqueKey and _id for each status-10 record. If the scan is cancelled midway it
		 * returns with a partial map, and the later steps then find the field null and do nothing.
		 */
		private void prepareData() {
		    Context ctx = KiiClient.getContext();
		    if (ctx != null) {
			    Cursor cursor = null;
			    try {
			        cursor = ctx.getContentResolver().query(
				    	    FileColumns.FILE_CONTENT_URI, 
				        	new String[] {"UniqueKey", "_id"},
    				        "status=?",
    				        new String[] {
				            	Integer.toString(10)
    				        },
    				        null);
					if ((cursor != null) && cursor.moveToFirst()) {
				    	do {
				        	Map<String, Long> map = mMap;
				        	if (map == null) {
				        		return;
				        	}
				        	map.put(cursor.getString(0), cursor.getLong(1));
				    	} while (cursor.moveToNext());
					}
    		    } finally {
    				if (cursor != null) {
    					cursor.close();
    				}
    			}
		    }
		}

		/**
		 * Removes from the map each media-store row that createFromMediaStore turns into a file
		 * with a local record. Rows that give null, or a file without a local record, leave the
		 * map unchanged.
		 */
		private void processData(Uri uri, String[] projection) {
			Context ctx = KiiClient.getContext();
			if (ctx != null) {
				Cursor cursor = null;
				KiiFile file = null;
				try {
					cursor = ctx.getContentResolver().query(uri, projection, null, null, null);	 	
					if ((cursor != null) && cursor.moveToFirst()) {
						do {
							file = KiiFile.createFromMediaStore(cursor, mScanType);
							if ((file != null) && file.hasLocalRecord()) {							
								Map<String, Long> map = mMap;
								if (map != null && map.containsKey(file.getUniqueKey())) {
									map.remove(file.getUniqueKey());
								}
							}
						} while(cursor.moveToNext());			
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}			
			}
		}
	
		/**
		 * Each remaining key is resolved through its _id. The record is deleted only if its MIME
		 * type fits the scan type, it has no server record and localRecordExists is false.
		 */
		private void clearDeletedRecords() {
			Context ctx = KiiClient.getContext();
			if (ctx == null) {
			    return;
            }
		    Map<String, Long> map = mMap;
		    if (map == null) {
			    return;
			}
		    Iterator<String> ite = map.keySet().iterator();
		    while (ite.hasNext()) {
			    // Reads the field rather than the local copy, so a cancel from another thread
			    // stops the loop.
			    if (mMap == null) {
			        return;
			    }
			    // The map value is the stored _id, not the UniqueKey the iterator returns.
			    Long key = map.get(ite.next());
                String strSelection = BaseColumns._ID + "=" + key;
                List<KiiFile> files = KiiFileUtil.getKiiFiles(ctx, strSelection);
                // A null result ends the whole pass without setting mMap to null.
                if (files == null) {
                    return;
                }
                if (files.size() > 0) {
                    KiiFile file = files.get(0);
                    if (file != null) {
        			    if (matches(file, mScanType)) {
                            if (file.hasServerRecord()) {
                                // still known to the server, keep it
                            } else {
                                if (file.localRecordExists()) {
                                    // the local file still exists, keep it
                                } else {
                                    // file has been deleted
                                    file.deleteLocalRecord(false);
                                }
                            }
        			    }
                    }
                }
	        }
		    mMap = null;
		}
	
		/**
		 * Compares only the MIME prefix. For example, image/jpeg matches TYPE_IMAGES and
		 * TYPE_IMAGES_VIDEO but not TYPE_VIDEO. A missing MIME type or an unknown type never
		 * matches.
		 */
		private boolean matches(KiiFile file, int type){
		    if(file == null || file.getMimeType() == null)
	    		return false;
    		
		    switch (type) {
		        case TYPE_IMAGES:
		        	return file.getMimeType().startsWith("image");
		        	
		        case TYPE_VIDEO:
		        	return file.getMimeType().startsWith("video");
		        	
		        case TYPE_IMAGES_VIDEO:
		        	return (file.getMimeType().startsWith("image") || file.getMimeType().startsWith("video"));
		        	
		        default:
		        	return false;
		    }
		}
	}


	/**
	 * Columns read from image media-store cursors. DATE_ADDED must stay in the list because
	 * importRecentMediaFromCursor and refreshImageMediaStore look it up by name.
	 */
	final static String[] IMAGES_PROJECTION = {
	    Images.Media._ID,
	    Images.Media.BUCKET_DISPLAY_NAME,
	    Images.Media.BUCKET_ID,
	    Images.Media.DATA,
	    Images.Media.DATE_ADDED,
	    Images.Media.DATE_MODIFIED,
	    Images.Media.DATE_TAKEN,
	    Images.Media.DESCRIPTION,
	    Images.Media.DISPLAY_NAME,
	    Images.Media.IS_PRIVATE,
	    Images.Media.LATITUDE,
	    Images.Media.LONGITUDE,
	    Images.Media.MIME_TYPE,
	    Images.Media.MINI_THUMB_MAGIC,
	    Images.Media.TITLE
	};

	/**
	 * Same columns as for images, except DATE_MODIFIED.
	 */
	final static String[] VIDEO_PROJECTION = {
	    Video.Media._ID,
	    Video.Media.BUCKET_DISPLAY_NAME,
	    Video.Media.BUCKET_ID,
	    Video.Media.DATA,
	    Video.Media.DATE_ADDED,
	    Video.Media.DATE_TAKEN,
	    Video.Media.DESCRIPTION,
	    Video.Media.DISPLAY_NAME,
	    Video.Media.IS_PRIVATE,
	    Video.Media.LATITUDE,
	    Video.Media.LONGITUDE,
	    Video.Media.MIME_TYPE,
	    Video.Media.MINI_THUMB_MAGIC,
	    Video.Media.TITLE
	};

	/**
	 * Queries videos whose DATE_ADDED is at or after the stored time, oldest first, so the times
	 * saved during the import only move forward. Rows at exactly the stored time are read again,
	 * but those that already have a local record are not saved twice.
	 */
	private static void importVideo() {  
        long lastTime = SyncPref.getLastVideoTime(); 

        Context context = KiiClient.getContext();
        if (context == null) {
            return;
        }
        Cursor cur = context.getContentResolver().query(
                Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_PROJECTION,
                Video.Media.DATE_ADDED + ">=?",
                new String[] { Long.toString(lastTime) },
                Video.Media.DATE_ADDED + " ASC");

        try {
            importRecentMediaFromCursor(cur, context, TYPE_VIDEO);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

	}
	
	/*
	 * import images added since the last import into the local DB
	 */
    private static void importImages() {  
    	// Same flow as importVideo, but uses Images.Media.query and the stored image time.
    	long lastTime = SyncPref.getLastImageTime();

		Context context = KiiClient.getContext();
		if (context == null) {
			return;
		}
    	Cursor cur = Images.Media.query(context.getContentResolver(),
   				Images.Media.EXTERNAL_CONTENT_URI, 
  				IMAGES_PROJECTION,
   				Images.Media.DATE_ADDED + ">=?", 
   				new String[] { Long.toString(lastTime) },
   				Images.Media.DATE_ADDED + " ASC");
    	
        try {
            importRecentMediaFromCursor(cur, context, TYPE_IMAGES);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }  	
    }	

    /**
     * Unlike importImages, this reads every image, not only new ones, so it can also find
     * status-10 image records whose image is gone. It deletes nothing if an import begins, because
     * getlistOfPrepareToSync then returns null or the loop below returns early.
     */
    static void refreshImageMediaStore() {
       	Context context = KiiClient.getContext();
    	if (context == null) {
    	    return;
        }
       	String type = "Image";
        HashMap<String, Integer> listItems = getlistOfPrepareToSync(context, type);
        if (listItems == null) {
        	return;
        }
    	long time = -1;
    	KiiFile file = null;
    	int type_value = TYPE_IMAGES;
    	Cursor cur = null;
    	cur = Images.Media.query(context.getContentResolver(),
				Images.Media.EXTERNAL_CONTENT_URI,
				IMAGES_PROJECTION,
				null, 
				null,
				Images.Media.DATE_ADDED + " ASC");
		try {		
			if (cur != null && cur.moveToFirst()) {
				do {
					if (isBusyImportRecent.get() != 0) {
						return;
					}
					time = cur.getLong(
							cur.getColumnIndexOrThrow(Images.Media.DATE_ADDED));
					Log.d(TAG, "Import image:" + time);
					try {
						file = KiiFile.createFromMediaStore(cur, type_value);
						// no local record yet, save it as pending sync
						if ((file != null) && (!file.hasLocalRecord()) ) {
							file.saveToDb(true, 10);
						} 
						// Each image seen removes its UniqueKey, so what remains afterwards are
						// status-10 image records with no matching image.
						if (!listItems.isEmpty() && (file != null)) {
							if (file.getUniqueKey() != null) {
								listItems.remove(file.getUniqueKey());
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "importRecentMediaFromCursor(" + time + ") " + 
								e.getClass().toString() + ":" + e.getMessage());
					}
				} while (cur.moveToNext());
				// Stores the DATE_ADDED of the last row, which is the newest because rows are
				// sorted ascending. This line is not reached when the cursor is empty.
				SyncPref.setLastImageTime(time);
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// Each leftover is deleted by _id with status 10 in the condition, so a record whose
		// status changed since the read is kept.
		if (!listItems.isEmpty()) {
            Iterator it = listItems.entrySet().iterator();	
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                int id = listItems.get(pairs.getKey()).intValue(); 
                int res = context.getContentResolver().delete(FileColumns.LOCAL_FILE_CONTENT_URI, 
                              "_id=? AND status=?", 
                              new String[] {
                                  java.lang.Long.toString(id), 
                                  Integer.toString(10)
                              }
                          );
                Log.d(TAG, "Delete Image id(" + id + "):" + res);
            }
		}
    	
    }
    
    /**
     * Maps UniqueKey to _id for every status-10 record of the given type. Returns null if an
     * import starts during the read, and returns the entries read so far if the query throws.
     */
    private static HashMap<String, Integer> getlistOfPrepareToSync(Context context, String type) {

    	Cursor cursor = null;
    	HashMap<String, Integer> listItems = new HashMap<String, Integer>();
    	try {
    		cursor = context.getContentResolver().query(FileColumns.FILE_CONTENT_URI,
    				new String[] {
    				    "_id", 
    				    "UniqueKey", "status",
    				    "Type"
    				}, 
                    "status=?", 
                    new String[] { Integer.toString(10) }, 
                    null);
    		if ((cursor != null) && cursor.moveToFirst()) {
    			do {
    				if (isBusyImportRecent.get() != 0) {
    					return null;
    				}
    				// continue in a do-while jumps to the moveToNext test, so rows of other types
    				// are skipped rather than read again.
    				if (!type.equals(cursor.getString(cursor.getColumnIndexOrThrow("Type")))) {
    					continue;
    				}
    				int id =  cursor.getInt(
    						cursor.getColumnIndexOrThrow("_id"));
    				String unique =  cursor.getString(
    						cursor.getColumnIndexOrThrow("UniqueKey"));					
    				listItems.put(unique, new Integer(id));
    			} while (cursor.moveToNext());
    		}
    		return listItems;
    	} catch (Exception e) {
    		Log.e(TAG, "getlistOfPrepareToSync:" + e.getMessage());
    		return listItems;
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
	}

	/**
	 * Saves each row that has no local record yet as a status-10 record and returns the number of
	 * rows walked. A failure on one row is logged and skipped, so the remaining rows are still
	 * imported.
	 */
	static int importRecentMediaFromCursor(Cursor cursor, Context context, int type){
        long time = -1;
        KiiFile file = null;
        if ((cursor != null) && cursor.moveToFirst()) {
    		importTotalCount = cursor.getCount();
    		importCurrentCount = 0;
            do {
        		importCurrentCount++;
                // Images.Media.DATE_ADDED names the same date_added column as
                // Video.Media.DATE_ADDED, so this lookup also works on video cursors.
                time = cursor.getLong(
                        cursor.getColumnIndexOrThrow(Images.Media.DATE_ADDED));
                Log.d(TAG, "Import image:" + time);
                try {
                    file = KiiFile.createFromMediaStore(cursor, type);
                    if ((file != null) && (!file.hasLocalRecord())) {
                        file.saveToDb(true, 10);
                    } else {
                    	Log.d(TAG, "Import Image(" + time + ") not exist any more");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "importRecentMediaFromCursor(" + time + ") " + 
                            e.getClass().toString() + ":" + e.getMessage());
                }
	            // Every 10 rows the current DATE_ADDED is saved, so an import stopped midway
	            // restarts near that point instead of at the start. For example, after row 20 the
	            // time of row 20 is stored.
	            if ((importCurrentCount % 10) == 0) {
	    			if (type == TYPE_IMAGES) {				
	    				SyncPref.setLastImageTime(time);
	    			} else if (type == TYPE_VIDEO) {
	    				SyncPref.setLastVideoTime(time);
	    			}
	            }
            } while (cursor.moveToNext());

			// The final save covers the rows after the last multiple of 10, for example rows 21 to
			// 25 of 25.
			if (type == TYPE_IMAGES) {				
				SyncPref.setLastImageTime(time);
			} else if (type == TYPE_VIDEO) {
				SyncPref.setLastVideoTime(time);
			}
        }
        return importCurrentCount;
    }
	/**
	 * Finds the media-store row whose DATA equals the given path and deletes it by _id. Only the
	 * first match is deleted, and an empty or null path or an unknown type deletes nothing.
	 */
	public static void deleteMediaFile(Context context, String path, int type) {
		Uri contentUri = null;
		Cursor cursor = null;
		if (!TextUtils.isEmpty(path)) {
			try {
				switch (type) {
				    case TYPE_IMAGES:
					    contentUri = Images.Media.EXTERNAL_CONTENT_URI;
					    cursor = context.getContentResolver().query(
							    contentUri, 
							    new String[] {Images.Media._ID},
								Images.Media.DATA + "=?", 
								new String[] { path }, 
								null);
					    break;
					case TYPE_VIDEO:
					    contentUri = Video.Media.EXTERNAL_CONTENT_URI;
					    cursor = context.getContentResolver().query(
							    contentUri, 
							    new String[] {Video.Media._ID},
								Video.Media.DATA + "=?", 
								new String[] { path }, 
								null);
					    break;
					default:
					    Log.e(TAG,"deleteMediaFile - unknown type:" + type);
					    return;
				}
				if ((cursor != null) && cursor.moveToFirst()) {
					int delete = -1;				
					switch (type) {
					    case TYPE_IMAGES:
						    delete = context.getContentResolver().delete(contentUri, 
								    Images.Media._ID + "=?", 
								    new String[] { java.lang.Long.
								            toString(cursor.getLong(cursor.getColumnIndexOrThrow(Images.Media._ID))) });
						    break;
						case TYPE_VIDEO:
						    delete = context.getContentResolver().delete(contentUri, 
								    Video.Media._ID + "=?", 
								    new String[] { java.lang.Long.
								            toString(cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media._ID))) });
						    break;
					}
					Log.d(TAG, "deleteMediaFile, count is: " + delete);
				}				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Fills in the fingerprint of status-10 records that have none. The query is repeated while
	 * rows keep turning up, so records added meanwhile are also covered, with at most six passes
	 * (loopCount 0 to 5). An empty result or any exception sets loopCount to 10, which ends the
	 * loop.
	 */
	private static class UpdateRecords extends Thread {
        private Context _context;
        public UpdateRecords(Context context) {
            super("UpdateRecords");
            _context = context;
        }
        @Override
        public void run() {
            Cursor cursor = null;
            KiiFile file = null;
            int loopCount = 0;
            while (loopCount <= 5) {
                try {
                    if (_context == null) {
                        break;
                    }
                    cursor = _context.getContentResolver().query(
                            FileColumns.FILE_CONTENT_URI, 
                            KiiFile.PROJECTION, 
                            "status=? AND X_KiiBox_FingerPrint is NULL",
                            new String[] {
                                Integer.toString(10)
                            }, 
                            null);
                    if ((cursor != null) && cursor.moveToFirst()) {
                        do {
                            file = KiiFile.createFromCursor(cursor);
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("X_KiiBox_FingerPrint", file.getFingerprint());;
                            file.update(initialValues);
                        } while(cursor.moveToNext());
                        loopCount++;
                    } else {
                        loopCount = 10;
                    }
                } catch (Exception e) {
                    loopCount = 10;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
    
            }
            // Cleared only after the loop ends, so the next importRecent can start a new thread.
            isBusyUpdateRecords.set(false);
        }
    }

}
