package com.vallelin.work.activity.my;

import android.content.Context;

import com.vallelin.work.model.User;

import java.util.List;

/**
 * 老乡列表的适配器: the grid of fellows, each with icon and nick; a tap opens the user's profile.
 * The rows are those of UserListAdapter, which FellowFragment uses for the same list.
 */
public class FellowUserAdapter extends UserListAdapter {

    public FellowUserAdapter(Context context, List<User> users) {
        super(context, users);
    }
}
