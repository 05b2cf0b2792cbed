/*
 * Shows a paged list of places of one category (hotel, food, shopping or sights) for a city, with
 * a hot tab and an all tab. onCreate reads the launch extras, initUI turns the category name into
 * a code, and every load goes through the adapter's setType with a tab type, an offset, that code
 * and this activity's Handler. The adapter is given the same lists object this activity clears and
 * reads. The progress bar is shown directly before each load and is hidden or shown again by
 * messages to that Handler. Pulling up on the all tab fetches the next page, choosing a category
 * in the popup reloads the current tab, and tapping an item records it in history and opens
 * DetailsActivity.
 */
package com.lx.triptogether;

import adapter.LocalHotlListAdpter;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Hotel;
import bean.UserBean;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.List;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class HotelListActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener, Handler.Callback {
    Button back_btn,type_btn;
    TextView title_tv,typename_tv;
    RadioGroup radioGroup;
    RadioButton hot_radiobtn,all_radiobtn;
    PullToRefreshListView listview;
    RelativeLayout type_layout,back_layout;
    LocalHotlListAdpter localHotlListAdpter;
    ListView type_listview;
    PopupWindow popupWindow;
    int type,tag;//type:0首页1城市选择进入
    String flag,cityCode,cityName,categoryCode;//flag:分类汉字名称 categoryCode:分类代码
    DBUtil dbUtil;
    /**
     * dataType is the first argument to setType when a category is picked, so a category change
     * reloads whichever tab is active.
     */
    int dataType=0;//0获取热门信息1其他信息
    /**
     * The same list object is passed to the adapter; onItemClick indexes it by the tapped position
     * and the tab switch clears it.
     */
    List<Hotel> lists=new ArrayList<>();
    /**
     * startId is the paging offset for the all tab. It grows by 10 on each pull-up and goes back
     * to 0 whenever the list reloads from the start.
     */
    int startId=0,num=5;
    String account="";
    ProgressBar progressBar;
    Handler handler;
    UserBean userBean;
    /**
     * mType records which tab was last loaded, 0 hot and 1 all; onCheckedChanged reloads only when
     * the checked tab differs from it, and onRefresh pages only when it is 1.
     */
    int mType=0;
    String category;
    String TAG=HotelListActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_list);
        // Messages to this Handler arrive in handleMessage; the Handler is passed to the adapter
        // with every setType call.
        handler=new Handler(this);
        dbUtil=new DBUtil(TripTogetherApplication.getInstance());
        type=getIntent().getIntExtra("type",0);
        flag=getIntent().getStringExtra("flag");
        cityCode=getIntent().getStringExtra("cityCode");
        cityName=getIntent().getStringExtra("city");
        // With no stored user, account stays the empty string that is given to the adapter.
        userBean= SharedPreferencesUtils.getUser(this);
        if(userBean!=null){
           account=userBean.getAccount();
        }
        // initUI must run before the adapter is built, because it sets categoryCode, the category
        // code the adapter is given.
        initUI();
        initPop();
        localHotlListAdpter=new LocalHotlListAdpter(this,lists,account,categoryCode,cityCode);
        listview.setAdapter(localHotlListAdpter);
        listview.setOnItemClickListener(this);
        // Only a pull up from the end of the list triggers onRefresh, which is used here to load
        // more.
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // On the all tab each pull requests the next page: the first pull moves startId
                // from 0 to 10 and asks for offset 10, the next one for 20. The hot tab has no
                // more pages, so it only shows a toast.
                if(mType==1){
                        startId+=10;
                    localHotlListAdpter.setType(1,startId,categoryCode,handler);
                }else{
                    Toast.makeText(HotelListActivity.this,"已是所有热门信息！",Toast.LENGTH_SHORT).show();
                }
                // The pull indicator is closed after one second in both branches, without waiting
                // for the request to return.
                listview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listview.onRefreshComplete();
                    }
                }, 1000);

            }
        });
        // First load is the hot tab at offset 0, matching mType and dataType, which both start at
        // 0.
        localHotlListAdpter.setType(0, 0,categoryCode,handler);
    }
   /**
    * Maps the category name in flag to the code sent with requests, e.g. 酒店 gives hotel. Any other
    * name leaves categoryCode null. flag must not be null, because a switch on a null String throws.
    */
   public void initUI(){
       switch (flag){
           case "酒店":
               categoryCode="hotel";
               break;
           case "美食":
               categoryCode="cate";
               break;
           case "购物":
               categoryCode="shop";
               break;
           case "景点":
               categoryCode="view";
               break;
       }
       title_tv = (TextView) findViewById(R.id.title_tv);
       typename_tv=(TextView)findViewById(R.id.type_tv);
       type_btn=(Button)findViewById(R.id.search_iv);
       type_layout=(RelativeLayout)findViewById(R.id.type_relayout);
       type_layout.setClickable(true);
       type_layout.setOnClickListener(this);
       radioGroup=(RadioGroup)findViewById(R.id.place_radiogroup);
       hot_radiobtn=(RadioButton)findViewById(R.id.intenal_rb);
       all_radiobtn=(RadioButton)findViewById(R.id.foreign_rb);
       listview=(PullToRefreshListView)findViewById(R.id.listview);
       type_listview=(ListView)findViewById(R.id.type_listview);
       back_btn=(Button)findViewById(R.id.titleback_btn);
       progressBar=(ProgressBar)findViewById(R.id.progressBar);
       // The bar is shown before the first load and stays until handleMessage receives what 0.
       progressBar.setVisibility(View.VISIBLE);
       back_btn.setOnClickListener(this);
       radioGroup.setOnCheckedChangeListener(this);
       title_tv.setText(cityName);
       back_layout=(RelativeLayout)findViewById(R.id.back_layout);
       back_layout.setClickable(true);
       back_layout.setOnClickListener(this);
       // type 1 (city selection) labels the tabs all and nearby and does not make the category
       // name or arrow visible. type 0 (home) shows the category name with a 12dp down arrow, both
       // of which open the popup through onClick, and labels the tabs all and hot. Any other value
       // sets no tab labels.
       switch (type){
           case 1:
               all_radiobtn.setText("全部"+flag);
               hot_radiobtn.setText("附近"+flag);
               break;
           case 0:
               typename_tv.setText(flag);
               typename_tv.setVisibility(View.VISIBLE);
               typename_tv.setClickable(true);
               type_btn.setVisibility(View.VISIBLE);
               ViewGroup.LayoutParams params=type_btn.getLayoutParams();
               params.height= Methodstatic.dip2px(this,12);
               params.width=Methodstatic.dip2px(this,12);
               type_btn.setLayoutParams(params);
               type_btn.setBackgroundResource(R.mipmap.arrow_down);
               type_btn.setOnClickListener(this);
               typename_tv.setClickable(true);
               typename_tv.setOnClickListener(this);
               all_radiobtn.setText("全部"+flag);
               hot_radiobtn.setText("热门"+flag);
               break;
       }
   }
    public void initPop(){
        // Builds the category popup once; its four entries are routed to onClick, where each one
        // can switch categoryCode and reload.
        popupWindow=new PopupWindow(this);
        View popupView = LayoutInflater.from(this).inflate(R.layout.pop_category_layout, null);
        TextView pop_hotel=(TextView)popupView.findViewById(R.id.pop_hotel);
        TextView pop_cate=(TextView)popupView.findViewById(R.id.pop_cate);
        TextView pop_view=(TextView)popupView.findViewById(R.id.pop_view);
        TextView pop_shop=(TextView)popupView.findViewById(R.id.pop_shop);
        popupWindow.setContentView(popupView);
        //设置pop的宽高
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置pop的背景
        ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setFocusable(true);//设置点击其他区域pop消失
        popupWindow.setOutsideTouchable(true);
        //给pop添加点击事件
        pop_hotel.setOnClickListener(this);
        pop_cate.setOnClickListener(this);
        pop_view.setOnClickListener(this);
        pop_shop.setOnClickListener(this);
        //设置监听，用于改变pop隐藏时对应图标的变化
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                type_btn.setBackgroundResource(R.mipmap.arrow_down);
            }
        });


    }

    //单选按钮变化
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Both tabs are first given the plain underline, then the checked tab gets the selected
        // one.
        Drawable bottomLine = this.getResources().getDrawable(R.mipmap.bottom_line);
        bottomLine.setBounds(0, 0, bottomLine.getMinimumWidth(),
                bottomLine.getMinimumHeight());
        Drawable bottomLineSelected = this.getResources().getDrawable(R.mipmap.bottom_line_select);
        bottomLineSelected.setBounds(0, 0, bottomLineSelected.getMinimumWidth(),
                bottomLineSelected.getMinimumHeight());
        hot_radiobtn.setCompoundDrawables(null, null, null, bottomLine);
        all_radiobtn.setCompoundDrawables(null, null, null, bottomLine);
        switch (i){
            case R.id.intenal_rb:

                hot_radiobtn.setCompoundDrawables(null, null, null, bottomLineSelected);
                // Leaving the all tab empties the list and reloads the hot data from offset 0.
                // Tapping the tab that is already active does nothing because of the mType check.
                if(mType==1){
                    lists.clear();
                    localHotlListAdpter.notifyDataSetChanged();
                    dataType=0;
                    progressBar.setVisibility(View.VISIBLE);
                    localHotlListAdpter.setType(dataType, 0,categoryCode,handler);
                    mType=0;
                }
                break;
            case R.id.foreign_rb:

                all_radiobtn.setCompoundDrawables(null, null, null, bottomLineSelected);
                // Entering the all tab restarts the list with one empty Hotel as its first row;
                // because its name is empty, onItemClick ignores taps on it. startId goes back to
                // 0, so later pulls page from 10 again.
                if(mType==0){
                    lists.clear();
                    Hotel hotel=new Hotel();
                    lists.add(hotel);
                    dataType=1;
                    startId=0;
                    progressBar.setVisibility(View.VISIBLE);
                    localHotlListAdpter.setType(dataType, 0,categoryCode,handler);
                    mType=1;
                }
                break;
        }
    }
    //listview item点击
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The code treats position i as index i - 1 in lists; a row whose Hotel has an empty name,
        // such as the first row added for the all tab, is not opened.
        Hotel hotel=lists.get(i-1);
        if(!TextUtils.isEmpty(hotel.getName())){
            int tag=0;
            //判断是否已经插入数据库，去掉重复的记录
            List<Hotel> hishotels= dbUtil.getHistotyList(cityCode);
            for (Hotel hisHotel:hishotels){
                if(hisHotel.getName().equals(lists.get(i-1).getName()))
                    tag=1;
            }
            if(tag==0)
                dbUtil.insertHistory(lists.get(i-1));
            Intent intent=new Intent(this,DetailsActivity.class);
            intent.putExtra("id",lists.get(i - 1).getId());
            intent.putExtra("name",lists.get(i - 1).getName());
            intent.putExtra("category",categoryCode);
            intent.putExtra("type",tag);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.titleback_btn:
            case R.id.back_layout:
                finish();
                break;
            case R.id.type_relayout:
            case R.id.type_tv:
            case R.id.search_iv:
                // The popup drops below the title bar, shifted right by the screen width minus the
                // width the popup reports, and the arrow flips up until onDismiss resets it.
                int popupWidth=popupWindow.getWidth();
                int screenWidth= Methodstatic.getScreenWidth(TripTogetherApplication.getInstance());
                int xLocation=screenWidth-popupWidth;
                type_btn.setBackgroundResource(R.mipmap.arrow_up1);
                //设置pop显示在标题栏下方
                popupWindow.showAsDropDown(findViewById(R.id.title_layout),xLocation,0);
                break;
            // Each category entry sets the name shown in the title. Only when its code differs
            // from categoryCode are the tab labels renamed, startId reset and the active tab
            // reloaded from offset 0; picking the current category just closes the popup.
            case R.id.pop_hotel:
                category="hotel";
                flag="酒店";
                typename_tv.setText(flag);
                if(!categoryCode.equals(category)){
                    categoryCode=category;
                    all_radiobtn.setText("全部"+flag);
                    hot_radiobtn.setText("热门"+flag);
                    startId=0;
                    progressBar.setVisibility(View.VISIBLE);
                    localHotlListAdpter.setType(dataType, 0,categoryCode,handler);
                }
                type_btn.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.pop_cate:
                category="cate";
                flag="美食";
                typename_tv.setText(flag);
                if(!categoryCode.equals(category)){
                    categoryCode=category;
                    all_radiobtn.setText("全部"+flag);
                    hot_radiobtn.setText("热门"+flag);
                    startId=0;
                    progressBar.setVisibility(View.VISIBLE);
                    localHotlListAdpter.setType(dataType, 0,categoryCode,handler);
                }
                type_btn.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.pop_view:
                category="view";
                flag="景点";
                typename_tv.setText(flag);
                if(!categoryCode.equals(category)){
                    categoryCode=category;
                    all_radiobtn.setText("全部"+flag);
                    hot_radiobtn.setText("热门"+flag);
                    startId=0;
                    progressBar.setVisibility(View.VISIBLE);
                    localHotlListAdpter.setType(dataType, 0,categoryCode,handler);
                }
                type_btn.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.pop_shop:
                category="shop";
                flag="购物";
                typename_tv.setText(flag);
                if(!categoryCode.equals(category)){
                    categoryCode=category;
                    all_radiobtn.setText("全部"+flag);
                    hot_radiobtn.setText("热门"+flag);
                    startId=0;
                    progressBar.setVisibility(View.VISIBLE);
                    localHotlListAdpter.setType(dataType, 0,categoryCode,handler);
                }
                type_btn.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        //防止退出后popupWindow在窗口中依然存在
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }

        super.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 0 hides the progress bar and what 1 shows it; any other value changes nothing but
        // is still reported as handled by returning true.
        if(msg.what==0){
            progressBar.setVisibility(View.GONE);
        }else if(msg.what==1){
            progressBar.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
