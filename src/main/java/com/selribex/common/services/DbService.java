/*
 * Reads and writes rows of the Users table in the database that DataBaseHelper supplies, turning
 * each row into a User. One shared instance holds a weak reference to a Context, and every query
 * method gets the database through that context, so sharedInstance must have been called with a
 * live context before any other method. getUsers builds its list by calling getUser once per id.
 * updateUser checks whether the id is already stored and then either inserts or updates.
 */
package com.selribex.common.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selribex.common.core.DataBaseHelper;
import com.selribex.common.model.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DbService {

    //Singleton------------------------------------------------------------------------------------
    private static DbService instance = null;
    /**
     * Held weakly so the singleton does not keep an Activity alive; once the referenced context
     * has been collected, the next sharedInstance call replaces it.
     */
    private WeakReference<Context> contextRef;

    /**
     * Creates the single instance lazily. A new ctx is stored only when no context is held or the
     * old one was collected, so later arguments are ignored while the first context stays alive.
     */
    public static DbService sharedInstance(Context ctx){
        if(instance == null){
            instance = new DbService();
        }
        if(instance.contextRef == null || instance.contextRef.get() == null) {
            instance.contextRef = new WeakReference<Context>(ctx);
        }
        return instance;
    }

    //Database--------------------------------------------------------------------------------------


    //Get---------------------------------------------------------------------

    //Get for table User

    public User getUser(String id){
        // Reads the first matching row, so the id must already be stored in Users; the returned
        // User takes its id from the argument rather than from the row.
        SQLiteDatabase db = DataBaseHelper.sharedInstance(this.contextRef.get()).getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Users WHERE id=?", new String[]{String.valueOf(id)});
        cursor.moveToNext();
        User user = new User();
        user.id = id;
        user.email = cursor.getString(cursor.getColumnIndex("email"));
        user.password = cursor.getString(cursor.getColumnIndex("password"));
        user.pic = cursor.getString(cursor.getColumnIndex("pic"));
        user.username = cursor.getString(cursor.getColumnIndex("user_name"));
        user.fullname = cursor.getString(cursor.getColumnIndex("full_name"));
        user.dateLogin = cursor.getLong(cursor.getColumnIndex("date_login"));
        user.isConsumer = cursor.getInt(cursor.getColumnIndex("is_consumer"));
        cursor.close();
        return  user;
    }

    public ArrayList<User> getUsers(){
        SQLiteDatabase db = DataBaseHelper.sharedInstance(this.contextRef.get()).getDatabase();
        ArrayList<User> users = new ArrayList<>();
        // Rows come newest login first because updateUser and updateLoginDate stamp date_login
        // with System.currentTimeMillis(). Each id then costs one more query through getUser.
        Cursor cursor = db.rawQuery("SELECT id FROM Users ORDER BY date_login DESC", null);
        while(cursor.moveToNext()){
            users.add(this.getUser(cursor.getString(cursor.getColumnIndex("id"))));
        }
        cursor.close();
        return users;
    }

    //Remove------------------------------------------------------------------

    public void removeUser(String id){
        SQLiteDatabase db = DataBaseHelper.sharedInstance(this.contextRef.get()).getDatabase();
        db.delete("Users","id=?",new String[]{String.valueOf(id)});
    }

    //Update------------------------------------------------------------------

    //Update for table Users

    public int updateLoginDate(String id){
        // Returns the number of rows changed, which is 0 when no user has this id.
        SQLiteDatabase db = DataBaseHelper.sharedInstance(this.contextRef.get()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("date_login", System.currentTimeMillis());
        return db.update("Users", values, "id=?", new String[]{String.valueOf(id)});
    }

    public void updateUser(User user){
        boolean isNew = false;
        SQLiteDatabase db = DataBaseHelper.sharedInstance(this.contextRef.get()).getDatabase();
        // The row count for this id picks the branch: zero rows means insert, anything else means
        // update. Both paths reset date_login to now, which moves the user to the front of
        // getUsers.
        Cursor cursor = db.rawQuery("SELECT id FROM Users WHERE id=?", new String[]{String.valueOf(user.id)});
        if(cursor.getCount() == 0){
            isNew = true;
        }

        if(isNew){
            ContentValues values = new ContentValues();
            values.put("id", user.id);
            values.put("email", user.email);
            values.put("password", user.password);
            values.put("pic", user.pic);
            values.put("user_name", user.username);
            values.put("full_name", user.fullname);
            values.put("date_login", System.currentTimeMillis());
            values.put("is_consumer", user.isConsumer);
            // "id" is passed as the null-column hack, which insert uses only for an empty
            // ContentValues; that cannot happen here because eight columns are always put.
            db.insert("Users", "id", values);
        } else {
            ContentValues values = new ContentValues();
            values.put("email", user.email);
            values.put("password", user.password);
            values.put("pic", user.pic);
            values.put("user_name", user.username);
            values.put("full_name", user.fullname);
            values.put("date_login", System.currentTimeMillis());
            values.put("is_consumer", user.isConsumer);
            // The id itself is not rewritten; only the other columns of rows matching it change.
            db.update("Users", values, "id=?", new String[]{String.valueOf(user.id)});
        }
        cursor.close();
    }
}
