package com.vallelin.work.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelEqualsTest {

    @Test
    public void rowsWithoutUserOrStoreInfoCompareWithoutFailing() {
        // The lists compare a refreshed page with the rows shown, which may never have been bound.
        Gson gson = new Gson();
        assertTrue(gson.fromJson("{\"uid\":\"1\",\"fansuid\":\"2\"}", Fans.class)
                .equals(gson.fromJson("{\"uid\":\"1\",\"fansuid\":\"2\"}", Fans.class)));
        assertTrue(gson.fromJson("{\"uid\":\"1\",\"fuid\":\"2\"}", Follow.class)
                .equals(gson.fromJson("{\"uid\":\"1\",\"fuid\":\"2\"}", Follow.class)));
        assertTrue(gson.fromJson("{\"topicid\":\"5\",\"uid\":\"1\"}", TopicFollow.class)
                .equals(gson.fromJson("{\"topicid\":\"5\",\"uid\":\"1\"}", TopicFollow.class)));
        assertFalse(gson.fromJson("{}", StoreStaff.class)
                .equals(gson.fromJson("{\"storeInfo\":{}}", StoreStaff.class)));
    }
}
