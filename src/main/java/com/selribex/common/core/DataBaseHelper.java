/*
 * Keeps one encrypted SQLCipher database for the app, seeded from a bundled asset of the same
 * name. The first sharedInstance call caches the files directory and builds the single helper.
 * When no database file is found, it creates one with the shared password and overwrites it with
 * the asset bytes. getDatabase then opens that file lazily with the same password, and close
 * releases both that handle and the helper's own. The static password is read at creation and at
 * every open, so it must be assigned before either.
 */
package com.selribex.common.core;

import android.content.Context;

import com.selribex.common.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper{
	
	private SQLiteDatabase database;
	/**
	 * Held weakly so the singleton does not keep a Context alive; sharedInstance stores a new one
	 * once it is cleared, and the asset copy needs it to still be set.
	 */
	private WeakReference<Context> contextRef;
	
	private static File filesDir;
    private static DataBaseHelper instance;
    public static String password = "";
    
    private static String dbName = "schoppV2.db";
	
	private DataBaseHelper(Context context) {
		super(context, dbName, null, 1);
	}
	
	private boolean databaseFileExists() {
		
    	File dbFile = new File(filesDir.getPath() + dbName);
    	return dbFile.exists();
    }
	
	private void copyDatabaseFromAssets() throws IOException {
		
    	// Open your local db as the input stream
    	InputStream myInput = contextRef.get().getAssets().open(dbName);
 
    	// Path to the just created empty db
    	String outFileName = filesDir.getPath() + dbName;
 
    	// Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	// transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	
    	// Copies in 1024-byte chunks; read returns -1 at the end of the asset, which ends the
    	// loop.
    	while ((length = myInput.read(buffer)) > 0) {
    		myOutput.write(buffer, 0, length);
    	}
 
    	// Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
	}
	
	/**
	 * Synchronized on the helper, the same lock that close uses.
	 */
	private synchronized void openDatabase() {
		database = SQLiteDatabase.openDatabase(filesDir.getPath() + dbName, password, null, 16);
	}
	
	// MARK: - Singleton
    public static DataBaseHelper sharedInstance(Context c) {
    	
    	if (filesDir == null) {
    		filesDir = c.getFilesDir();
    	}
    	
    	if (instance == null) {
    		instance = new DataBaseHelper(c);
    		instance.contextRef = new WeakReference<Context>(c);
    		
    		// A helper that was just built has no open handle, so first creation checks for the
    		// file.
    		if (instance.database == null) {
    			instance.createDataBase();
    		}
    	}
    	
    	// Also runs for an existing singleton: a later caller's Context is stored once the earlier
    	// one has been collected.
    	if (instance.contextRef == null || instance.contextRef.get() == null) {
    		instance.contextRef = new WeakReference<Context>(c);
    	}
    	
        return instance;
    }
	
    // MARK: - Super
	@Override
	public synchronized void close() {
		
		if (database != null) {
			database.close();
		}
		super.close();
	}
	
	// MARK: - Public
	/**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() {
    	
    	if (this.databaseFileExists()) {
    		// Database file already exists
    		MyLog.d("################## EXISTS");
    	} else {
    		MyLog.d("################## DONT EXISTS");
    		
			// Lets the helper create and open the file with the password first; the copy below
			// then writes the asset bytes over it.
			getWritableDatabase(password);
			try {
	    		copyDatabaseFromAssets();
	    	} catch (IOException ex) {
	    		// The IOException becomes an Error, which callers catching only Exception will not
	    		// intercept.
	    		throw new Error("Error copying database");
	    	}
    	}
    }
    
    public SQLiteDatabase getDatabase() {
    	
    	// Opens when never opened or after close, so a caller gets a fresh handle after close.
    	if (database == null || !database.isOpen()) {
    		openDatabase();
    	}
    	
    	return database;
    }

	@Override
	public SQLiteDatabase getWritableDatabase(String password) {
		return super.getWritableDatabase(password);
	}

	// MARK: - onCreate, onUpdate
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
