/*
 * Plain ordered holder. A SwipeMenuCreator fills it through addMenuItem, and SwipeMenuListView
 * reads getMenuItems to build one button per item.
 */
package swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, left to right.
 */
public class SwipeMenu {
    private Context context;
    private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    /**
     * Returns the live list, so changes made through it show in the menu.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
