/*
 * Drives the app's DbService through saving, reading, re-saving and removing users, checking
 * order, count and fields after each step; saving an id that is already stored is expected to
 * replace that user and bring it to the front, not add a second one.
 */
package com.selribex.common.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.selribex.common.TestSupport;
import com.selribex.common.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DbServiceTest {

    @Before
    public void setUp() {
        // Clearing the singletons makes sharedInstance build a fresh service and database helper
        // for this test's application, not reuse one tied to an earlier test's directories.
        TestSupport.resetSingletons();
    }

    /**
     * Only id, email and isConsumer vary between calls; the rest is fixed so the round trip can be
     * checked.
     */
    private static User user(String id, String email, int isConsumer) {
        User user = new User();
        user.id = id;
        user.email = email;
        user.password = "Secret123";
        user.pic = "";
        user.username = user.fullname = "name " + id;
        user.isConsumer = isConsumer;
        return user;
    }

    @Test
    public void savedUsersComeBackNewestFirstAndCanBeUpdatedAndRemoved() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        DbService db = DbService.sharedInstance(context);
        db.updateUser(user("1", "ana@example.com", 1));
        // The pause keeps the two saves apart in time before the newest-first order is checked.
        Thread.sleep(5);
        db.updateUser(user("2", "shop@example.com", 0));

        ArrayList<User> users = db.getUsers();
        assertEquals(2, users.size());
        assertEquals("2", users.get(0).id);
        assertEquals(0, users.get(0).isConsumer);
        assertEquals("Secret123", users.get(1).password);

        Thread.sleep(5);
        User again = user("1", "ana.new@example.com", 1);
        db.updateUser(again);
        users = db.getUsers();
        assertEquals(2, users.size());
        assertEquals("ana.new@example.com", users.get(0).email);

        db.removeUser("1");
        users = db.getUsers();
        assertEquals(1, users.size());
        assertEquals("shop@example.com", users.get(0).email);
    }
}
