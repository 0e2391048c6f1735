/*
 * Checks that model classes parsed from JSON with Gson compare by value. Rows missing their nested
 * user or store objects must compare without throwing. A StoreStaff with a storeInfo differs from
 * one without. Two identical AdvpayRecord parses must count as one entry in a HashSet.
 */
package com.vallelin.work.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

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
        // One side has a null storeInfo and the other an empty object, so equals must return false
        // here rather than throw or treat null as equal to empty.
        assertFalse(gson.fromJson("{}", StoreStaff.class)
                .equals(gson.fromJson("{\"storeInfo\":{}}", StoreStaff.class)));
    }

    @Test
    public void equalAdvpayRecordsAreOneInASet() {
        Gson gson = new Gson();
        String record = "{\"payid\":\"7\",\"ordid\":\"101\",\"money\":300,\"state\":1,\"timestr\":\"1月5日\"}";
        // A HashSet keeps one element only if the two records are equal and also give the same
        // hashCode, so this checks that the two methods agree.
        assertEquals(1, new HashSet<>(Arrays.asList(gson.fromJson(record, AdvpayRecord.class),
                gson.fromJson(record, AdvpayRecord.class))).size());
    }
}
