package com.vallelin.work.activity.invite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void inviteMenuOpensInviteesQrcodeAndLink() throws Exception {
        backend.login("42");
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, new Intent()).setup().get();
        invite.findViewById(R.id.layout_invitee).performClick();
        assertEquals(InviteeActivity.class.getName(),
                shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
        invite.findViewById(R.id.layout_qrcode).performClick();
        assertEquals(QrcodeActivity.class.getName(),
                shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
        invite.findViewById(R.id.layout_url).performClick();
        assertEquals(UrlActivity.class.getName(),
                shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
    }
}
