package com.vallelin.work.activity.form;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.custom.HeaderFooterAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void formListShowsTheFormsAndSearchesByKeyword() throws Exception {
        backend.answer("job/form_sendout.php", "{\"ret\":1,\"total\":2,\"formSourceList\":["
                + "{\"name\":\"入职表\",\"content2\":\"入职时填写\"},{\"name\":\"离职表\",\"content2\":\"离职时填写\"}]}");
        final Activity activity = Robolectric.buildActivity(FormListActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        ((EditText) activity.findViewById(R.id.keyword)).setText("入职");
        activity.findViewById(R.id.search).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /job/form_sendout.php?keyword=入职&start=0");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /job/form_sendout.php?start=0"));
    }
}
