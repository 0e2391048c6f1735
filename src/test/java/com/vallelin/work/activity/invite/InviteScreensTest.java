/*
 * Tests for the invite screens: the menu, the invitee list, the link card, the QR card and the
 * second-level invitee list. Each test logs in as user 42 through the Backend rule, registers any
 * JSON answers and builds the screen under Robolectric. It then checks text, the activities
 * started and the queries in the request log. The two list tests lay out the RecyclerView so they
 * can read a view holder, and the second-level test follows a row tap to the next screen's intent.
 */
package com.vallelin.work.activity.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.concurrent.Callable;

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
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // started by the click just before it.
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

    @Test
    public void inviteesShowCountsAndRows() throws Exception {
        backend.login("42");
        // The counts block carries a first-level count of 2; the list has two invitees.
        backend.answer("invite/list.php", "{\"ret\":1,\"inviteUser\":{\"invitenum\":\"2\",\"invitenum2\":\"1\"},"
                + "\"inviteeList\":[{\"uid\":\"5\",\"nick\":\"小李\",\"invitenum\":\"1\"},{\"uid\":\"6\",\"nick\":\"小张\",\"invitenum\":\"0\"}]}");
        final InviteeActivity invitees = Robolectric.buildActivity(InviteeActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) invitees.findViewById(R.id.rv_inviteelist);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least three items: the counts row at position 0 and the two invitees.
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        // The list is asked for the logged-in user's invitees, starting at 0.
        assertTrue(backend.requests(), backend.requests().contains("GET /invite/list.php?inviteuid=42&start=0"));
        // Zero measure specs are UNSPECIFIED; layout then gives a 480x1600 area so the holder at
        // position 0 is bound.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.first_invite);
        // The label joins fixed text with the invitenum of 2 from the counts block.
        assertEquals("一级邀请：2人", first.getText().toString());
    }

    @Test
    public void linkCardShowsTheInviteLinkAndCopiesIt() throws Exception {
        backend.login("42");
        UrlActivity url = Robolectric.buildActivity(UrlActivity.class, new Intent()).setup().get();
        String link = ((TextView) url.findViewById(R.id.url)).getText().toString();
        // The link is the share address with the logged-in uid as the inviteruid query.
        assertEquals(com.vallelin.work.api.ShareUrls.inviteUrl + "?inviteruid=42", link);
        // The share address is on the local backend host in these tests.
        assertTrue(link, link.startsWith("http://127.0.0.1:8686"));
        // The name shown comes from the logged-in user, not from an extra.
        assertEquals("小王", ((TextView) url.findViewById(R.id.name)).getText().toString());
        url.findViewById(R.id.copy).performClick();
        android.content.ClipboardManager clip = (android.content.ClipboardManager)
                url.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy button puts exactly the displayed link on the system clipboard.
        assertEquals(link, clip.getText().toString());
    }

    @Test
    public void qrcodeCardShowsTheUser() throws Exception {
        backend.login("42");
        QrcodeActivity qrcode = Robolectric.buildActivity(QrcodeActivity.class, new Intent()).setup().get();
        assertEquals("小王", ((TextView) qrcode.findViewById(R.id.name)).getText().toString());
        // With no intro for the user, the card shows the no_intro placeholder.
        assertEquals(qrcode.getString(R.string.no_intro), ((TextView) qrcode.findViewById(R.id.intro)).getText().toString());
    }

    @Test
    public void secondInviteesListTheInviteesOfTheTappedUser() throws Exception {
        backend.login("42");
        backend.answer("invite/list.php", "{\"ret\":1,\"inviteeList\":["
                + "{\"uid\":\"7\",\"nick\":\"小赵\",\"ctime\":\"2026-01-02\",\"invitenum\":\"1\"},"
                + "{\"uid\":\"8\",\"nick\":\"小钱\",\"ctime\":\"2026-01-03\",\"invitenum\":\"0\"}]}");
        // uid and nick name the user whose invitees are listed.
        final SecondInviteeActivity second = Robolectric.buildActivity(SecondInviteeActivity.class,
                new Intent().putExtra("uid", "5").putExtra("nick", "小李")).setup().get();
        // The title is the nick passed in followed by the fixed suffix.
        assertEquals("小李的邀请", ((TextView) second.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) second.findViewById(R.id.rv_inviteelist);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two invitees in the inner adapter of the HeaderFooterAdapter.
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        // The query uses the uid extra (5), not the logged-in user (42).
        assertTrue(backend.requests(), backend.requests().contains("GET /invite/list.php?inviteuid=5&start=0"));
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("小赵", ((TextView) row.findViewById(R.id.nick)).getText().toString());
        // Tapping a row opens this same activity again, one level down, for the tapped invitee.
        row.performClick();
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(SecondInviteeActivity.class.getName(), next.getComponent().getClassName());
        // The next screen receives the tapped row's uid, 7.
        assertEquals("7", next.getStringExtra("uid"));
    }
}
