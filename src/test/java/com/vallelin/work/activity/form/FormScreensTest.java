/*
 * One Robolectric test opens the form list, waits for its two forms, then searches by keyword and
 * checks the first row and both requests. The list wraps its rows in a HeaderFooterAdapter, so
 * counts are read from innerAdapter to leave out header and footer rows. firstRowName forces a
 * layout on every call, because a row holder exists only after the list is laid out.
 */
package com.vallelin.work.activity.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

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
                // innerAdapter counts only the forms; the outer adapter's count would include the
                // added rows.
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
        // The first row shows its number, then a space, then the form name.
        assertEquals("1 入职表", firstRowName(list));
        // The second answer is set before the search tap, so the keyword call receives it.
        backend.answer("job/form_sendout.php", "{\"ret\":1,\"total\":2,\"formSourceList\":["
                + "{\"name\":\"离职表\",\"content2\":\"离职时填写\"},{\"name\":\"离职证明\",\"content2\":\"离职后开具\"}]}");
        ((EditText) activity.findViewById(R.id.keyword)).setText("离职");
        activity.findViewById(R.id.search).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1 离职表".equals(firstRowName(list));
            }
        });
        // The search sends the keyword ahead of start=0, while the first load sent start=0 with no
        // keyword; both must be in the log.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/form_sendout.php?keyword=离职&start=0"));
        assertTrue(backend.requests(), backend.requests().contains("GET /job/form_sendout.php?start=0"));
    }

    /** Lays the list out as a screen would and reads the name its first row shows. */
    private static String firstRowName(RecyclerView list) {
        // measure(0, 0) passes unspecified specs, which lets the list size itself before the
        // layout binds row 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString();
    }
}
