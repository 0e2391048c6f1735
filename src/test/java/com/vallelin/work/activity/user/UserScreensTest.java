package com.vallelin.work.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void userInfoShowsTheStoredUserAndOpensTheNickEditor() throws Exception {
        backend.login("42");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup().get();
        assertEquals("小王", ((TextView) info.findViewById(R.id.tv_username)).getText().toString());
        info.findViewById(R.id.layout_nick).performClick();
        assertEquals(NickActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nickChangeIsPostedAndStored() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        final NickActivity nick = Robolectric.buildActivity(NickActivity.class, new Intent()).setup().get();
        ((EditText) nick.findViewById(R.id.et_nick)).setText("大王");
        nick.findViewById(R.id.saveButton).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.isFinishing();
            }
        });
        assertEquals("大王", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=nick"));
    }

    @Test
    public void aRefusedNickKeepsTheOldOne() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":0,\"reason\":\"nick empty\"}");
        final NickActivity nick = Robolectric.buildActivity(NickActivity.class, new Intent()).setup().get();
        ((EditText) nick.findViewById(R.id.et_nick)).setText("大王");
        nick.findViewById(R.id.saveButton).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(nick.getString(R.string.nick_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        assertEquals("小王", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
    }

    @Test
    public void provincePickerListsAndOpensTheCities() throws Exception {
        backend.login("42");
        backend.answer("city/province_list.php", "{\"ret\":1,\"provinceList\":[{\"name\":\"广东\",\"type\":0}]}");
        ProvinceActivity province = Robolectric.buildActivity(ProvinceActivity.class,
                new Intent().putExtra("typeMod", 1)).setup().get();
        final RecyclerView list = (RecyclerView) province.findViewById(R.id.province_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("广东", ((TextView) row.itemView.findViewById(R.id.place)).getText().toString());
        row.itemView.performClick();
        Intent next = shadowOf(province).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("广东", next.getStringExtra("quname"));
        assertEquals(1, next.getIntExtra("typeMod", 0));
    }

    @Test
    public void genderChoiceIsPostedAndStored() throws Exception {
        backend.login("42");
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        final GenderActivity gender = Robolectric.buildActivity(GenderActivity.class, new Intent()).setup().get();
        gender.findViewById(R.id.bt_sure).performClick();
        assertEquals(gender.getString(R.string.gender_select), ShadowToast.getTextOfLatestToast());
        gender.findViewById(R.id.tv_female).performClick();
        gender.findViewById(R.id.bt_sure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gender.isFinishing();
            }
        });
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        assertEquals("2", prefs.getGender());
        assertEquals(gender.getString(R.string.female), prefs.getGenderstr());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=gender"));
        assertTrue(sent, sent.contains("gender=2"));
    }
}
