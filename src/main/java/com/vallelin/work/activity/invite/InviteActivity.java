/*
 * Shows the invite menu and sends each of its three tappable rows to its own screen: the invitee
 * list, the QR code card and the invite link. A single click listener is shared by all three rows
 * and picks the target screen from the clicked view's id.
 */
package com.vallelin.work.activity.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class InviteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id outside these three cases falls through the switch and does nothing. Only
                // the three layouts wired below receive this listener.
                switch (v.getId()) {
                    case R.id.layout_invitee: {
                        // Each case builds a fresh explicit Intent and passes no extras.
                        Intent intent = new Intent(InviteActivity.this, InviteeActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_qrcode: {
                        Intent intent = new Intent(InviteActivity.this, QrcodeActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.layout_url: {
                        Intent intent = new Intent(InviteActivity.this, UrlActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        };

        ((RelativeLayout) findViewById(R.id.layout_qrcode)).setOnClickListener(listener);
        ((RelativeLayout) findViewById(R.id.layout_url)).setOnClickListener(listener);
        ((RelativeLayout) findViewById(R.id.layout_invitee)).setOnClickListener(listener);
    }
}
