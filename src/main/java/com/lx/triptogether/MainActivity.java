/*
 * Builds a six-tab main screen where each tab shows its own fragment, and fetches messages for the
 * stored user from a remote service. onCreate loads the saved user, builds the tabs through
 * initUI, and calls getMessage only when a user is present. TabManager listens for tab changes: it
 * resets the previous tab's icon and text colour, detaches its fragment, then creates or
 * reattaches the new tab's fragment and records the new tag in nowTab, which onStart reapplies.
 * Each indicator view carries its tab index as a view tag, and that index picks its icons from
 * tabImg and tabImgSelected.
 */
package com.lx.triptogether;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import bean.UserBean;

import com.telnedor.TakePhoteActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import frament.ConversationListFragment;
import frament.HelpFragment;
import frament.RankFragment;
import frament.ReadFragment;
import frament.ShopFragment;
import frament.WriteFragment;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import renmerix.DialogUtils;

/**
 * 主类
 *
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Public because TabManager.onTabChanged reads the current tag from it.
     */
    public TabHost tabhost;
    /**
     * Created in initUI; getMessage's callback reads its mTabs, so initUI must run before
     * getMessage.
     */
    TabManager tabmanager;
    /**
     * zhjtv and zhjiv come from the activity layout (R.id.tabwidget_text and R.id.img1), and
     * onTabChanged switches them on whether the "help" tab is selected.
     */
    TextView zhjtv;
    ImageView zhjiv;
    // 正常的icon
    private static int[] tabImg = new int[]{R.mipmap.read, R.mipmap.chat1, R.mipmap.mall, R.mipmap.rank, R.mipmap.write, R.mipmap.help_icon};
    // 选中的icon
    private static int[] tabImgSelected = new int[]{R.mipmap.read_select, R.mipmap.chat1_select, R.mipmap.mall_select, R.mipmap.rank_select, R.mipmap.write_select, R.mipmap.help_iconselect};
    /**
     * Tag of the last selected tab; onTabChanged updates it and onStart selects it again when the
     * activity returns.
     */
    String nowTab = "read";
    private UserBean userBean;
    /**
     * A value of 0 shows the badge on the "shop" tab; any other value hides it.
     */
    int isShowTag;

    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The stored user may be null, and then no message request is made.
        userBean = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        initUI();
        if (userBean != null) {
            getMessage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (tabhost != null) {
            tabhost.setCurrentTabByTag(nowTab);
        }
    }

    /**
     * 权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 1 is handled as the camera permission: a grant opens TakePhoteActivity, a
        // refusal shows a toast.
        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, TakePhoteActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "未给相机授权", Toast.LENGTH_SHORT).show();
                    // Returning here skips the super call for a refused request.
                    return;
                }
                break;

            default:
        }
        // Reached for a granted code 1 and for every other request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 退出应用（通过返回按钮）
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key stops the default close; only the dialog's first button finishes
        // the activity, and the second just dismisses it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogUtils.show_twoButton_dialog(MainActivity.this, "提示", "确定退出？",
                    "确定", "取消", true, new DialogUtils.BtnClick_callback() {

                        @Override
                        public void onBtn2Click() {
                            DialogUtils.dismiss_dialog();
                        }

                        @Override
                        public void onBtn1Click(String string) {
                            DialogUtils.dismiss_dialog();
                            finish();
                        }
                    });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tab order here fixes the indexes 0 to 5; each must match the position of its icons in tabImg
     * and tabImgSelected.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initUI() {
        zhjiv = (ImageView) findViewById(R.id.img1);
        zhjtv = (TextView) findViewById(R.id.tabwidget_text);
        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added when the TabHost is found by id instead of
        // coming from a TabActivity.
        tabhost.setup();
        // The manager registers itself as the change listener, so tab selections from here on run
        // through onTabChanged.
        tabmanager = new TabManager(this, tabhost, android.R.id.tabcontent);
        // 声明tab
        tabmanager.addTab(tabhost.newTabSpec("read"), getIndicator(tabImg[0], R.string.read), 0, ReadFragment.class, null);
        tabmanager.addTab(tabhost.newTabSpec("con"), getIndicator(tabImg[1], R.string.chat), 1, ConversationListFragment.class, null);
        tabmanager.addTab(tabhost.newTabSpec("shop"), getIndicator(tabImg[2], R.string.shop), 2, ShopFragment.class, null);
        tabmanager.addTab(tabhost.newTabSpec("rand"), getIndicator(tabImg[3], R.string.rank), 3, RankFragment.class, null);
        tabmanager.addTab(tabhost.newTabSpec("write"), getIndicator(tabImg[4], R.string.write), 4, WriteFragment.class, null);
        tabmanager.addTab(tabhost.newTabSpec("help"), getIndicator(tabImg[5], R.string.help), 5, HelpFragment.class, null);
        // "read" is added first, so adding it already made it current; this keeps it as the
        // starting tab.
        tabhost.setCurrentTabByTag("read");

        isShowTag = SharedPreferencesUtils.getIsShow(this);
        // This badge is hidden again in onTabChanged when the tab with index 2 ("shop") is opened.
        TabManager.TabInfo tabInfo = tabmanager.mTabs.get("shop");
        if (isShowTag == 0) {
            tabInfo.linearLayout.findViewById(R.id.msg_framelayout).setVisibility(View.VISIBLE);
        } else {
            tabInfo.linearLayout.findViewById(R.id.msg_framelayout).setVisibility(View.GONE);
        }
    }

    /**
     * @param id 图片
     * @param name  名字
     * @return   返回view
     */
    private View getIndicator(int id, int name) {
        // Inflated without a parent; addTab casts the result back to LinearLayout, so the item
        // layout's root must stay a LinearLayout.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tabwidget_item_layout, null);
        ImageView iv = (ImageView) ll.findViewById(R.id.tabwidget_img);
        iv.setBackgroundResource(id);
        TextView tv = (TextView) ll.findViewById(R.id.tabwidget_text);
        tv.setText(name);
        return ll;
    }

    /**
     * Maps each tab tag to its TabInfo and keeps mLastTab as the tab whose fragment is currently
     * attached.
     */
    public class TabManager implements TabHost.OnTabChangeListener {
        /**
         * Keyed by the spec tag; adding a second tab with the same tag replaces the earlier entry.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        public TabInfo mLastTab;
        private final Activity mActivity;
        private final TabHost mTabHost;
        private final int mContainerId;

        /**
         * tab的信息内部类
         */
        final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            /**
             * Null until the tab is first opened, unless addTab found an existing fragment with
             * this tag.
             */
            private Fragment fragment;
            /**
             * The tab's indicator view; its view tag holds the tab index.
             */
            private final LinearLayout linearLayout;

            /**
             * tab信息构造
             *
             * @param _tag    标签
             * @param _class  类
             * @param _args   参数
             * @param _layout 布局
             */
            TabInfo(String _tag, Class<?> _class, Bundle _args, LinearLayout _layout) {
                tag = _tag;
                clss = _class;
                args = _args;
                linearLayout = _layout;
            }
        }

        /**
         * @param activity 活动
         * @param tabHost  选项卡
         * @param containerId 容器id
         */
        public TabManager(Activity activity, TabHost tabHost, int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * Each TabHost tab needs a content view, so this returns an empty zero-size view; the
         * visible content is the fragment placed in mContainerId.
         */
        public class TabhostFactory implements TabHost.TabContentFactory {
            Context context;

            public TabhostFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumHeight(0);
                v.setMinimumWidth(0);
                return v;
            }
        }

        /**
         * @param spec    选项卡类型
         * @param view    视图
         * @param i       位置
         * @param clss    类
         * @param args    参数
         */
        public void addTab(TabHost.TabSpec spec, View view, int i, Class<?> clss, Bundle args) {
            spec.setContent(new TabhostFactory(mActivity));
            // 获取tag
            String tag = spec.getTag();
            // 把I保存下来
            view.setTag(i);
            spec.setIndicator(view);
            // 把TABINFO 对象保存
            TabInfo info = new TabInfo(tag, clss, args, (LinearLayout) view);
            // A fragment already held under this tag by the FragmentManager is reused and
            // detached, so that only the selected tab's fragment is shown.
            info.fragment = mActivity.getFragmentManager().findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }
            // Stored before mTabHost.addTab, because TabHost makes the first added tab current at
            // once and onTabChanged then looks it up here.
            mTabs.put(tag, info);
            mTabHost.addTab(spec);
        }

        /**
         * 切换Table响应事件
         */
        @Override
        public void onTabChanged(String tabId) {
            // The activity's own help image and text are set to help_icon and tab_select for
            // "help", and to help_iconselect and tab for every other tab.
            if (tabId.equals("help")) {
                zhjiv.setImageResource(R.mipmap.help_icon);
                zhjtv.setTextColor(mActivity.getResources().getColor(R.color.tab_select));
            } else {
                zhjiv.setImageResource(R.mipmap.help_iconselect);
                zhjtv.setTextColor(mActivity.getResources().getColor(R.color.tab));
            }
            // 取得当前标签
            TabInfo newTab = mTabs.get(tabId);
            // Re-selecting the shown tab changes nothing.
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                if (mLastTab != null) {
                    // Example: going from "shop" (index 2) to "rand" (index 3) resets the shop
                    // icon to tabImg[2] and detaches its fragment, then gives the rank tab
                    // tabImgSelected[3] and the tab_select colour.
                    int i = Integer.parseInt(mLastTab.linearLayout.getTag().toString());
                    mLastTab.linearLayout.findViewById(R.id.tabwidget_img)
                            .setBackgroundResource(tabImg[i]);
                    TextView tv = (TextView) mLastTab.linearLayout.findViewById(R.id.tabwidget_text);
                    tv.setTextColor(mActivity.getResources().getColor(
                            R.color.tab));
                    if (mLastTab.fragment != null) {
                        ft.detach(mLastTab.fragment);
                    }
                }
                if (newTab != null) {
                    int i = Integer.parseInt(newTab.linearLayout.getTag().toString());
                    newTab.linearLayout.findViewById(R.id.tabwidget_img)
                            .setBackgroundResource(tabImgSelected[i]);
                    TextView tv = (TextView) newTab.linearLayout.findViewById(R.id.tabwidget_text);
                    tv.setTextColor(mActivity.getResources().getColor(
                            R.color.tab_select));

                    nowTab = tabhost.getCurrentTabTag();
                    // On the first visit the fragment is built from its class name and args and
                    // added under its tag; later visits reattach the same instance, so its state
                    // is kept.
                    if (newTab.fragment == null) {
                        newTab.fragment = Fragment.instantiate( mActivity, newTab.clss.getName(), newTab.args);
                        ft.add(mContainerId, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                    // Opening the tab with index 3 or 2 hides that tab's badge.
                    if (i == 3) {
                        newTab.linearLayout.findViewById(R.id.msg_framelayout).setVisibility(View.GONE);
                    }
                    if (i == 2) {
                        newTab.linearLayout.findViewById(R.id.msg_framelayout).setVisibility(View.GONE);
                    }
                }
                mLastTab = newTab;
                // commitAllowingStateLoss lets the switch go through even after the activity state
                // is saved, and executePendingTransactions applies it at once, so the fragment is
                // in place when this returns.
                ft.commitAllowingStateLoss();
                mActivity.getFragmentManager().executePendingTransactions();
            }
        }
    }

    /**
     * 获取消息
     */
    public void getMessage() {
        // A TreeMap keeps the keys sorted, so the parameter string is in the same order in the URL
        // and in the signature input.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("account",userBean.getAccount());
        // The signature is computed from the same parameter string together with a key, and it is
        // appended after the parameters.
        String url = "http://api.example:8080/yms/messageapi.i?m=getMessages&"+ Methodstatic.generateParamStr(params)
                +"&signature="+Methodstatic.getHmacSHA1(Methodstatic.generateParamStr(params),"YOUR_SIGNATURE_SECRET");
        Log.e("messageUrl-->", "------>" + url);
        HttpUtils httpUtils = new HttpUtils();
        // A cache expiry of 0 makes every call go to the server instead of reusing a cached
        // response.
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("message->", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // "000000" in MsgCode means success; then a non-null MsgData is stored as the
                    // whole JSON and the "write" tab badge is shown, and any other code has its
                    // MsgText shown as a toast.
                    if (jsonObject.get("MsgCode").equals("000000")) {
                        if (!jsonObject.isNull("MsgData")) {
                            SharedPreferencesUtils.setMsgInfo(MainActivity.this, jsonObject.toString());
                            TabManager.TabInfo tab = tabmanager.mTabs.get("write");
                            tab.linearLayout.findViewById(R.id.msg_framelayout).setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(TripTogetherApplication.getInstance(), jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });

    }
}
