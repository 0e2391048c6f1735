package com.vallelin.work.activity.notice;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;

/**
 * 消息中心, opened from MyFragment with no extras. It holds NoticeFragment: the entries to the
 * system, job and forum notices above the inbox of private dialogues, which follows the IM
 * client's NOTICE_UPDATE and MESSAGE_RECEIVE broadcasts and the dialogue screen's MESSAGE_READED
 * and DIALOGUE_CLOSE.
 */
public class NoticeActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        // A recreated activity gets its fragment back from the manager, so it is added only once.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.notice_container) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.notice_container, new NoticeFragment())
                    .commit();
        }
    }
}
