/*
 * Builds the chat list screen. onCreateView inflates the layout and hands it to a MenuItemView,
 * which builds the list. onStart then asks that view to reload each time the fragment becomes
 * visible.
 */
package frament;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lx.triptogether.R;

import selbero.MenuItemView;

/**
 * 聊天页：粉丝和关注列表，点击进入单聊（列表由 MenuItemView 负责）
 */
public class ConversationListFragment extends Fragment {
    View view;
    MenuItemView menuItemView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        // menuItemView is created only here, so onStart relies on onCreateView having run first,
        // as the fragment lifecycle does.
        menuItemView = new MenuItemView(view, getActivity());
        menuItemView.initModule();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 用户变化或新登录时重新加载
        menuItemView.updatedata();
    }
}
