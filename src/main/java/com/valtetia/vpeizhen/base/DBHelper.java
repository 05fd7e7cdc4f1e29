/*
 * Owns the local SQLite file with two tables, lbs_friend and lbs_userinfo, and wraps the app's
 * reads and writes on them. Creation and any version change both drop and rebuild the tables, so
 * stored rows never survive an upgrade. Methods that return a cursor leave the cursor and database
 * open for the caller. date_time_over stands apart: it keeps a timestamp in default shared
 * preferences and reports whether more than 20 seconds have passed since it last returned true.
 */
package com.valtetia.vpeizhen.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "friend.db";
	private static final String TABLE_NAME = "lbs_friend";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * both tables.
	 */
	private static final int VERSION = 3;
	private final static String CREATE_USER_INFO = "create table if not exists lbs_userinfo(_id integer primary key autoincrement, "
			+ "userid text,username text,sex text,telephone text,headpic text);";
	
	private final static String CREATE_FRIEND = "create table if not exists lbs_friend(_id integer primary key autoincrement, "
			+ "userid text,friendid text,friendname text,sex text,share_pos text,share_photo text,share_card text,share_diary text,"
			+ "share_trail text,my_share_pos text,my_share_photo text,my_share_card text,my_share_diary text,my_share_trail text,"
			+ "headpic text,telephone text);";

	/**
	 * Set only inside onCreate, so close() acts only when the database was created during this
	 * helper's life; the other methods use their own local handles.
	 */
	private SQLiteDatabase db;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DBHelper(Context context) {
		this(context, DB_NAME, null, VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		System.out.println("Create Database");
		db.execSQL("drop table if exists lbs_friend");
		
		db.execSQL("drop table if exists lbs_userinfo");
		
		db.execSQL(CREATE_FRIEND);
		
		db.execSQL(CREATE_USER_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("update Database");
		db.execSQL("drop table if exists lbs_friend");
	
		db.execSQL("drop table if exists lbs_userinfo");
		
		db.execSQL(CREATE_FRIEND);
		
		db.execSQL(CREATE_USER_INFO);
	}

	public void insert(String tablename, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(tablename, null, values);
		db.close();
	}

	/**
	 * 查询指定表的全部数据
	 * 
	 * @param tablename
	 * @return
	 */
	public Cursor query(String tablename) {
		SQLiteDatabase db = getReadableDatabase();
		// Returns all columns and all rows; the caller must close the returned cursor.
		Cursor c = db.query(tablename, null, null, null, null, null, null,
				null);
		return c;
	}
	

    public Cursor get_all_friend(String uid) {
    	SQLiteDatabase db = getReadableDatabase();
    	String sql = "select *  from  "+TABLE_NAME + " where userid=?;";
		// String.valueOf on a null String gives the text "null", so a null uid matches only rows
		// whose userid is that text.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uid) });
		return cursor;
	}
    
    public boolean isEmpty(String uid) {
    	SQLiteDatabase db = getReadableDatabase();
    	String sql = "select userid from  "+TABLE_NAME + " where userid=?;";
    	Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uid) });
    	int mycount = cursor.getCount();
		cursor.close();
		if(mycount == 0)
			return true;
		else
			return false;
	}

	public void delete(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, "_id=?", new String[] { String.valueOf(id) });
	}

	public void set_friend_ship(String userid,String friendid ,String my_share_pos,String my_share_photo,String my_share_card,String my_share_diary,String my_share_trail) {
		SQLiteDatabase db = getWritableDatabase();
		String sql = "update lbs_friend set my_share_pos=?, my_share_photo=? ,my_share_card=?"+
				" ,my_share_diary=? ,my_share_trail=? where userid=? and friendid=?;";
		// Only the my_share_* columns of the one userid and friendid pair change; null arguments
		// are stored as the text "null", and if no row matches, nothing changes.
		db.execSQL(sql, new Object[] { String.valueOf(my_share_pos), String.valueOf(my_share_photo),
				String.valueOf(my_share_card), String.valueOf(my_share_diary), String.valueOf(my_share_trail),
				String.valueOf(userid), String.valueOf(friendid) });
	}
	
	public void delete_all_table(String tablename) {
		
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Any other table name is ignored; the chosen table is dropped, re-created and
			// cleared, and errors are only printed.
			if (tablename.equals(TABLE_NAME)) {
				db.execSQL("drop table if exists lbs_friend");
				db.execSQL(CREATE_FRIEND);
				String sql = "delete from lbs_friend";
				db.execSQL(sql);
			}
			else if (tablename.equals("lbs_userinfo")) {
				db.execSQL("drop table if exists lbs_userinfo");
				db.execSQL(CREATE_USER_INFO);
				String sql = "delete from lbs_userinfo";
				db.execSQL(sql);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void update(ContentValues values, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		// Always targets lbs_friend; whereClause and whereArgs choose the rows, and a null
		// whereClause updates every row.
		db.update(TABLE_NAME, values, whereClause, whereArgs);
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}
	

	public Cursor read_user_info_from_local(String userid) {
		
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
	    	String sql = "select * from lbs_userinfo";
			// Returns every lbs_userinfo row, or null if opening or querying throws; callers must
			// check for null and close the cursor.
			cursor = db.rawQuery(sql, null);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return cursor;
	}
	
	public void update_user_head(String userid,String headpic) {
	    
		try {
			SQLiteDatabase db = getReadableDatabase();
	    	String sql = "update lbs_userinfo set headpic=? where userid=?";
	  		// Sets headpic on rows with this userid; failures are printed, not thrown, so the
	  		// caller cannot tell whether it worked.
	  		db.execSQL(sql, new Object[] { String.valueOf(headpic), String.valueOf(userid) });
	  			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true and stores the current time when no stamp exists or the stamp is more than 20
	 * whole seconds old; otherwise returns false and leaves the stamp alone, so the 20 seconds
	 * count from the last true result.
	 */
	public boolean date_time_over(Context context)
	{
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
		String last_date_time = pre.getString("friend_date_time", "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		boolean date_time_update = true;
		Date d = new Date();  
		if (!last_date_time.equals("")) {
			try {
				// A stamp that fails to parse lands in the empty catch, leaving the result true
				// without writing a new stamp.
				Date last_d = sdf.parse(last_date_time);
				Calendar c1 = Calendar.getInstance();
				c1.setTime(d);
				Calendar c2 = Calendar.getInstance();
				c2.setTime(last_d);
				long cc1 = c1.getTimeInMillis()/1000;
				long cc2 = c2.getTimeInMillis()/1000;
				// Example: stamp 10:00:00 and now 10:00:15 gives 15, so false; at 10:00:21 it
				// gives 21, so true and the stamp becomes 10:00:21.
				if ((cc1 - cc2) > 20) {
					String temp_date_time = sdf.format(d);
					date_time_update = true;
					SharedPreferences.Editor ed = pre.edit();
					ed.putString("friend_date_time", temp_date_time);
					ed.commit();
				}
				else 
					date_time_update = false;
			} catch (Exception ex) {

			}
		}
		else
		{
			String temp_date_time = sdf.format(d);
			date_time_update = true;
			SharedPreferences.Editor ed = pre.edit();
			ed.putString("friend_date_time", temp_date_time);
			ed.commit();
		}
		return date_time_update;
	}

}
