/*
 * Stores a list of RSS feeds (title, url and an active flag) in its own SQLite database, "rss". A
 * private helper creates the table and fills it with default feeds. open() must be called before
 * the other methods, because they all use mDB, which open() sets. Titles serve as the key for
 * adding and deleting, while setActive picks the active feed by url.
 */
package net.norridex.organizer.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.norridex.organizer.models.RssFeedObject;

public class RssDBAdapter {
	
	public static final String COLUMN_ID="_id";
	public static final String COLUMN_TITLE="title";
	public static final String COLUMN_URL="url";
	public static final String COLUMN_ACTIVE="active";
	
	private static final String DB_NAME = "rss";
	private static final String DB_TABLE = "feeds";
	/**
	 * onUpgrade is empty, so raising this version would leave an existing table unchanged.
	 */
	private static final int DB_VERSION = 1;
	
	private static final String DB_CREATE =
		"create table " + DB_TABLE+ "(" +
	      	COLUMN_ID + " integer primary key autoincrement, " +
	      	COLUMN_TITLE + " text, " +
	      	COLUMN_URL + " text, " +
	      	COLUMN_ACTIVE + " integer" +
	      ");";
	
	  private final Context mCtx;
	  private RssDBHelper mDBHelper;
	  /**
	   * Stays null until open() is called.
	   */
	  private SQLiteDatabase mDB;

	  public RssDBAdapter(Context ctx) {
	    mCtx = ctx;
	  }

	  public void open() {
	    mDBHelper = new RssDBHelper(mCtx, DB_NAME, null, DB_VERSION);
	    // On first use this creates the database file, which runs RssDBHelper.onCreate and its
	    // default feeds.
	    mDB = mDBHelper.getWritableDatabase();
	  }

	  public void close() {
	    if (mDBHelper!=null) mDBHelper.close();
	  }
	  
	  // returns all stored rss feeds
	  public List<RssFeedObject> getRssFeedsList() {
		List<RssFeedObject> resultList=new ArrayList<RssFeedObject>();
		// All rows are read in whatever order SQLite returns them, since no sort is given. The _id
		// column is not copied into RssFeedObject.
		Cursor c = mDB.query(DB_TABLE, null, null, null, null, null, null);
		for (int i=0;i<c.getCount();i++) {
			c.moveToPosition(i);
			String title = c.getString(c.getColumnIndex(COLUMN_TITLE));
			String url = c.getString(c.getColumnIndex(COLUMN_URL));
			// Holds 1 for the active feed and 0 otherwise, as written by setActive and onCreate.
			int active=c.getInt(c.getColumnIndex(COLUMN_ACTIVE));
	      	resultList.add(new RssFeedObject(title,url,active));
	    }
	    c.close();
	    return resultList;
	  }
	  
	// returns 1 if a feed with this title exists, -1 on insert failure, 0 on success
	public int addRec(String title, String url) {
	    ContentValues cv = new ContentValues();
	    cv.put(COLUMN_TITLE, title);
	    cv.put(COLUMN_URL, url);
	    // New feeds always start inactive.
	    cv.put(COLUMN_ACTIVE, 0);
	    // Duplicates are detected by exact title only. Adding "News" twice returns 1 the second
	    // time without inserting, while two titles with the same url are both stored.
	    Cursor c = mDB.query(DB_TABLE, null, COLUMN_TITLE + " = ?", new String[]{title}, null, null, null);
	    if (c.getCount()>0) {
	    	c.close();
	    	return 1;
	    }else {
	    	c.close();
	    	if (mDB.insert(DB_TABLE, null, cv)==-1) return -1; else return 0;
	    }
	}
	
	public int delRec(String title) {
	   // Returns the number of rows removed, which is 0 when no feed has this title.
	   return mDB.delete(DB_TABLE, COLUMN_TITLE + " = ?", new String[]{title});
	  }
	  
	// marks the feed with the given url as the only active one
	public void setActive(String url){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ACTIVE, 0);
	    // First every flag is cleared, then rows with this url are set to 1. A url that matches no
	    // row leaves no feed active, and rows sharing a url all become active.
	    mDB.update(DB_TABLE, cv, null, null);
	    cv.clear();
	    cv.put(COLUMN_ACTIVE, 1);
	    mDB.update(DB_TABLE, cv, COLUMN_URL + " = ?", new String[]{url});
	}
		
	
	
	  /**
	   * This is a non-static inner class, so each helper carries its own titles and urls arrays.
	   */
	  private class RssDBHelper extends SQLiteOpenHelper {
	    public RssDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
	      super(context, name, factory, version);
	    }

	    // creates the table and fills it with the default feeds, the first one active
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	      db.execSQL(DB_CREATE);
	      ContentValues cv = new ContentValues();
	      // titles and urls are read by the same index up to titles.length, so urls needs at least
	      // as many entries. The single ContentValues is reused because each pass overwrites all
	      // three keys.
	      for (int i = 0; i < titles.length; i++) {
	    	cv.put(RssDBAdapter.COLUMN_TITLE, titles[i]);
	        cv.put(RssDBAdapter.COLUMN_URL, urls[i]);
	        // Only the first default feed (index 0) starts as active.
	        cv.put(RssDBAdapter.COLUMN_ACTIVE, i==0?1:0);
	        db.insert(DB_TABLE, null, cv);
	      }
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }

	    // titles of the default rss feeds
	    private final String[] titles={
	    		"\u042f\u043d\u0434\u0435\u043a\u0441.\u041d\u043e\u0432\u043e\u0441\u0442\u0438: \u0413\u043b\u0430\u0432\u043d\u044b\u0435 \u043d\u043e\u0432\u043e\u0441\u0442\u0438",
	    		"\u0417\u0430\u043f\u0438\u0441\u043a\u0438 \u0431\u044b\u0432\u0430\u043b\u043e\u0433\u043e \u043f\u0440\u0435\u0434\u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0442\u0435\u043b\u044f",
	    		"\u041d\u043e\u0432\u043e\u0441\u0442\u0438 \u0410\u0433\u0435\u043d\u0442\u0441\u0442\u0432\u0430 \u0411\u0438\u0437\u043d\u0435\u0441 \u0418\u043d\u0442\u0435\u0440\u043d\u044d\u0448\u043d\u043b - \u043b\u0435\u043d\u0442\u0430 \u043d\u043e\u0432\u043e\u0441\u0442\u0435\u0439",
	    		"\u0410\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u044f \u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440\u043e\u0432 \u0420\u043e\u0441\u0441\u0438\u0438 | \u041d\u043e\u0432\u043e\u0441\u0442\u0438",
	    		"\u041d\u043e\u0432\u043e\u0441\u0442\u0438 \u043f\u043e\u0440\u0442\u0430\u043b\u0430 BFM.ru",
	    		"\u0410\u0433\u0435\u043d\u0442\u0441\u0442\u0432\u043e \u0431\u0438\u0437\u043d\u0435\u0441 \u043d\u043e\u0432\u043e\u0441\u0442\u0435\u0439",
	    		"\u0420\u0411\u041a. \u0413\u043b\u0430\u0432\u043d\u044b\u0435 \u043d\u043e\u0432\u043e\u0441\u0442\u0438.",
	    		"\u0425\u0430\u0431\u0440\u0430\u0445\u0430\u0431\u0440 / \u041b\u0443\u0447\u0448\u0438\u0435 \u0437\u0430 \u0441\u0443\u0442\u043a\u0438 / \u041f\u043e\u0441\u0442\u044b"
	    };

	    // urls of the default rss feeds, in the same order as the titles
	    private final String[] urls={
	    		"http://news.yandex.ru/index.rss", 
	    		"http://www.znaybiznes.ru/?feed=rss2",
	    		"http://www.businessinter.ru/rss/news.rss",
	    		"http://www.amr.ru/index.php?format=feed",
	    		"http://www.bfm.ru/news/rss/news/",
	    		"http://www.abnews.ru/rss.php",
	    		"http://static.feed.rbc.ru/rbc/internal/rss.rbc.ru/rbc.ru/mainnews.rss",
	    		"http://habrahabr.ru/rss/best/"
	    };
	  }
}
