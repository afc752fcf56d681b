/*
 * Wraps an SQLite database whose file name, version, log tag and SQL script arrays a subclass
 * fills in initDBConfig, which the constructor calls. open copies those values into a private
 * SQLiteOpenHelper. That helper runs the create scripts on a new database, and on a version change
 * it runs one of three fixed upgrade scripts or drops and recreates the tables. After open,
 * execSelect and execInvasive run raw SQL against the shared db field, VS escapes string literals
 * for that SQL, and getLastInsertID reads the highest ID in a table; close releases the helper.
 */
package com.cyvania.kernel;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class SaDB {
	
	public Context ctx = null;
	public SQLiteDatabase db = null;
    public String[] TABLE_CREATE;
	public String[] TABLE_DROP;
	public String[] TABLE_UPGRADE_FROM_1_TO_2;
	public String[] TABLE_UPGRADE_FROM_1_TO_3;
	public String[] TABLE_UPGRADE_FROM_2_TO_3;
    public DatabaseHelper dbHelper = null;
    /**
     * Passed to SQLiteOpenHelper by open, so initDBConfig must set it first; a value below 1 makes
     * the helper constructor throw.
     */
    public int    DB_VERSION = 00;	
    public String DB_FILE = "";
    public String LOG_TAG = "";
    /**
     * Logged by getLastInsertID when execSelect returns null.
     */
    protected String NULL_CURSOR = "DB cursor is NULL";
    
    public SaDB(Context c) {
            this.ctx = c;
            
            // Runs while the base constructor is still executing, so subclass field initializers
            // have not yet run when initDBConfig fills the fields.
            initDBConfig();
    }
    
    public abstract void initDBConfig();
    
    /**
     * Keeps its own references to the script arrays, taken when open builds it, so arrays replaced
     * on SaDB afterwards do not reach an existing helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
    	public String[] TABLE_CREATE;
    	public String[] TABLE_DROP;
    	public String[] TABLE_UPGRADE_FROM_1_TO_2;
    	public String[] TABLE_UPGRADE_FROM_1_TO_3;
    	public String[] TABLE_UPGRADE_FROM_2_TO_3;
    	public int VERSION = 0;
            
        public String LOG_TAG = "";
            
        public DatabaseHelper(Context context, String db_file, SQLiteDatabase.CursorFactory factory, int db_ver, String log_tag,
        					  String[] table_create, String[] table_drop,
        					  String[] table_upgrade_from_1_to_2, String[] table_upgrade_from_1_to_3, String[] table_upgrade_from_2_to_3) {
                
        		super(context, db_file, factory, db_ver);
            
        		this.LOG_TAG = log_tag;
                this.TABLE_CREATE = table_create;
                this.TABLE_DROP = table_drop;
                this.TABLE_UPGRADE_FROM_1_TO_2 = table_upgrade_from_1_to_2;
                this.TABLE_UPGRADE_FROM_1_TO_3 = table_upgrade_from_1_to_3;
                this.TABLE_UPGRADE_FROM_2_TO_3 = table_upgrade_from_2_to_3;
                this.VERSION = db_ver;
        }

        // Implementation of the onCreate(SQLiteDatabase) callback
        // This function is only called when the database is created for the first time
        @Override
        public void onCreate(SQLiteDatabase db) {
                 Log.d(LOG_TAG, "Creating new tables (ver." + VERSION + ")" );
                        
                 // Statements run in array order; a null or empty array creates nothing.
                 if (TABLE_CREATE != null && TABLE_CREATE.length > 0) {
                         for (int i=0; i<TABLE_CREATE.length; i++)
                                 db.execSQL(TABLE_CREATE[i]);		
                 }
         }
         
         // Implementation of the onUpgrade(SQLiteDatabase, int, int) callback
         // This function is called when the db_version sent to the constructor (VERSION) 
         // is different than the one the database itself reports (old_version)
         @Override
         public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
                 Log.d(LOG_TAG, "Upgrading tables (ver. " + old_version + " -> "+ new_version + ")" );
                        
                 // Only these exact version pairs run a migration script; 1 -> 3 runs
                 // TABLE_UPGRADE_FROM_1_TO_3 rather than chaining 1_TO_2 and 2_TO_3, and a
                 // matching pair with a null or empty array changes nothing.
                 if (old_version == 1 && new_version == 2) {
                         
                         if  (TABLE_UPGRADE_FROM_1_TO_2 != null && TABLE_UPGRADE_FROM_1_TO_2.length > 0) {
                                 for (int i=0; i<TABLE_UPGRADE_FROM_1_TO_2.length; i++)
                                         db.execSQL(TABLE_UPGRADE_FROM_1_TO_2[i]);		
                         }
                 }
                 else if (old_version == 1 && new_version == 3) {
                     
	                     if  (TABLE_UPGRADE_FROM_1_TO_3 != null && TABLE_UPGRADE_FROM_1_TO_3.length > 0) {
	                             for (int i=0; i<TABLE_UPGRADE_FROM_1_TO_3.length; i++)
	                                     db.execSQL(TABLE_UPGRADE_FROM_1_TO_3[i]);		
	                     }
                 }
                 else if (old_version == 2 && new_version == 3) {
                     
	                     if  (TABLE_UPGRADE_FROM_2_TO_3 != null && TABLE_UPGRADE_FROM_2_TO_3.length > 0) {
	                             for (int i=0; i<TABLE_UPGRADE_FROM_2_TO_3.length; i++)
	                                     db.execSQL(TABLE_UPGRADE_FROM_2_TO_3[i]);		
	                     }
                 }
                 else { // Default behaviour
	                 // Any other pair, such as 3 -> 4, drops with TABLE_DROP and recreates from
	                 // TABLE_CREATE, so existing rows are lost.
	                 dropAllTables(db, old_version);
	                 onCreate(db);
                 }
         }
         
         public void dropAllTables(SQLiteDatabase db, int old_ver) {
                 Log.d(LOG_TAG, "Removing old tables (ver." + old_ver + ")" );
                 
                 if (TABLE_DROP != null && TABLE_DROP.length > 0) {
                         for (int i=0; i<TABLE_DROP.length; i++)
                         	db.execSQL(TABLE_DROP[i]);
                 }
         }
    }
    
    public boolean open() {
            
    	// A new helper is built on every open, from the field values as they stand at that moment.
    	dbHelper = new DatabaseHelper(ctx, DB_FILE, null, DB_VERSION, LOG_TAG,
    								   TABLE_CREATE, TABLE_DROP,
    								   TABLE_UPGRADE_FROM_1_TO_2, TABLE_UPGRADE_FROM_1_TO_3, TABLE_UPGRADE_FROM_2_TO_3);
    	
        try {
            // Falls back to read-only access when a writable database can't be opened. If both
            // fail, db keeps its earlier value, which is null on the first open, and open returns
            // false.
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLException se) {
            se.printStackTrace();
                        
            try {
                db = dbHelper.getReadableDatabase();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return db != null && db.isOpen();
    }
    
    public void close() {
        try {
            // db keeps pointing at the closed database, so execSelect and execInvasive then skip
            // work through isOpen; calling close before open throws on the null helper, and that
            // exception is only printed.
            dbHelper.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the database is closed, when db is null (the exception is caught) or when
     * the query fails; callers must null-check the result and close the cursor.
     */
    public Cursor execSelect(String sql) {
        Cursor crsCursor = null;
        
        try {
                if (db.isOpen()) 
                        crsCursor = db.rawQuery(sql, null);
        }
        catch (Exception e) {
                e.printStackTrace();
        }
        
        return crsCursor;
    }
    
    /**
     * Returns false when the statement did not run: the database is closed or missing, or the
     * statement failed.
     */
    public boolean execInvasive(String query) {
            try {
                if (db.isOpen()) {
                    db.execSQL(query);
                    return true;
                }
            }
        catch (Exception e) {
                e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Doubles single quotes for use inside a quoted SQL literal, so O'Neil becomes O''Neil; null
     * becomes an empty string.
     */
    public String VS(String strInput) {
        try {
            return (strInput == null ? "" : strInput.replaceAll("'", "''"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
    
    public long getLastInsertID(String strTableName, String strIDField) {
        try {
            long lID=0;
            // Sorting descending and taking one row yields the largest value of strIDField; an
            // empty table leaves lID at 0.
            String strQuery = "SELECT " + strIDField + " FROM " + strTableName + " ORDER BY " + strIDField + " DESC LIMIT 1";
            Cursor cursor = execSelect(strQuery);
            if (cursor == null) 
                Log.e(LOG_TAG, NULL_CURSOR);
            else {
                cursor.moveToFirst(); 
                // With LIMIT 1 this loop runs at most once.
                while (!cursor.isAfterLast()) {
                    lID = cursor.getLong(0);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            
            return lID;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure also yields 0, the same result as an empty table.
        return 0;
    }
}
