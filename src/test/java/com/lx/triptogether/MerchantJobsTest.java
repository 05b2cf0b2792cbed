/*
 * Drives the merchant and place screens under Robolectric against the backend that BackendTestBase
 * starts and resets to its seed data before each test. The static helpers set device state (a
 * location fix, permissions), read rows from adapter views, press rows and gestures, and pass
 * intents between screens. Each step asserts the intent a screen started, opens it with launch,
 * and returns a result through answer. home stores the main screen and the rank tab's view in two
 * fields that the instance helpers read, so it must run before text(int) or rankList. The expected
 * names, ids and counts come from the seed data.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bean.CityModel;
import bean.Hotel;
import com.google.android.gms.maps.SupportMapFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import dbUtils.AllCityDBUtil;
import dbUtils.DBUtil;

/** Merchants and places: the rank tab, city pickers, lists, search, nearby, the city map, units. */
public class MerchantJobsTest extends BackendTestBase {

    /**
     * Set by home and read by text(int) and rankList. Each call to home replaces both, so later
     * lookups reach the newest MainActivity; before the first call rank is null and those helpers
     * throw NullPointerException.
     */
    private MainActivity main;
    private View rank;

    // ---------------------------------------------------------------- helpers (also for MerchantPageJobsTest)

    /** Gives the device a fresh fix from its network provider. */
    static void deviceAt(double lat, double lng) {
        // Stores the fix through the LocationManager shadow as the network provider's last known
        // location; no listener is called, so only code that asks for the last known location sees
        // it.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix gets the current wall-clock time rather than the default of zero, so it carries
        // a recent timestamp.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    static void grant(String... permissions) {
        // Grants to the whole application, so every activity built later in the test holds these
        // permissions until denyPermissions removes them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) rank.findViewById(id)).getText().toString();
    }

    /**
     * The row view comes from the adapter with no view to recycle, so a row that is scrolled off
     * screen can still be clicked; performItemClick hands that view, the position and the
     * adapter's id to the list's item click listener.
     */
    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
    }

    /** The texts a list shows in the view with the given id, row by row (rows without it skipped). */
    static List<String> shown(AdapterView<?> list, int id) {
        // Walks the adapter rather than the laid-out children, so off-screen rows count too.
        // Header and footer rows of a pull-to-refresh list have no view with the id; findViewById
        // returns null for them, and the instanceof check drops them.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Hotel && TextUtils.isEmpty(((Hotel) item).getName())) {
                continue; // a category list's search row
            }
            View v = list.getAdapter().getView(i, null, list).findViewById(id);
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** Clicks the row that shows the given text in the view with the given id. */
    static void clickRow(AdapterView<?> list, int id, String text) {
        // Stops at the first match, so if two rows show the same text the earlier one is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list).findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static ListView pullList(Activity a, int id) {
        // The inner ListView's adapter wraps the pull header at position 0, so its position 1 is
        // the first merchant.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The merchant names a pull-to-refresh list shows. */
    static List<String> merchants(Activity a, int id) {
        return shown(pullList(a, id), R.id.hotelname_tv);
    }

    static void waitForMerchants(Activity a, int id, int count) {
        // Needs an exact count: if a page brings more rows than expected, the wait never ends and
        // fails after waitUntil's 15 seconds.
        waitUntil(() -> merchants(a, id).size() == count);
    }

    /** Pulls a list up past its end, as a finger does, to load the next page. */
    static void pullUp(Activity a, int id) {
        PullToRefreshListView pull = a.findViewById(id);
        ListView list = pull.getRefreshableView();
        list.setSelection(list.getCount() - 2); // the last merchant (the footer cannot be selected)
        // Waits until the footer row is visible and its bottom lies inside the list, so the
        // gesture below starts with the list already scrolled fully to its end.
        waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1
                && list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getBottom());
        // One gesture: every event shares the down time t. DOWN is at mid-width, 20 px above the
        // bottom, then ten MOVEs 10 ms apart, each 40 px higher, then UP at t + 120. With a height
        // of 800 the finger goes from y = 780 to y = 380, 400 px upward.
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        float y = pull.getHeight() - 20;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    /** The result an activity finished with, handed to the one that asked for it. */
    static void answer(Activity asker, Intent request, Activity answered) {
        // Robolectric matches the request against the intents the asker started for a result, to
        // find the request code it hands to onActivityResult. The request must therefore be the
        // intent the asker started, taken from its shadow.
        assertTrue(answered.isFinishing());
        shadowOf(asker).receiveResult(request, shadowOf(answered).getResultCode(),
                shadowOf(answered).getResultIntent());
    }

    static Intent started(Class<?> target, Intent intent) {
        // Returns the intent unchanged so the check can wrap a call to launch; a null intent
        // throws NullPointerException here.
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static PopupWindow popup() {
        // The popup the application showed most recently, whichever screen opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static CityModel city(String code) {
        // Reads the CityModel for a city code from the city database; tests pass it as the "city"
        // extra.
        return AllCityDBUtil.getCity(RuntimeEnvironment.getApplication(), code);
    }

    /** Opens the main screen with the device at a point and shows the rank tab. */
    private void home(double lat, double lng) {
        // The fix is stored before the activity is built, so it is already there while setup runs
        // create, start and resume.
        deviceAt(lat, lng);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tabhost.setCurrentTabByTag("rand");
        // A condition that is always true makes waitUntil idle the main looper once for 20 ms and
        // return, which runs the posted work of the tab switch before the fragment's view is read.
        waitUntil(() -> true);
        // The rank tab is a framework fragment, so it is found through getFragmentManager, not the
        // support manager.
        rank = main.getFragmentManager().findFragmentByTag("rand").getView();
    }

    private void homeInTokyo() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        home(35.68, 139.70);
        // The point 35.68, 139.70 resolves to the city JP010 in the seed data; the button's label
        // shows when that lookup is done.
        waitUntil(() -> text(R.id.btn_location).equals("东京"));
    }

    private AdapterView<?> rankList(int id) {
        return rank.findViewById(id);
    }

    // ---------------------------------------------------------------- home (rank tab)

    @Test
    public void homeFindsMyCityAndShowsItsTopHotelsAndRestaurants() {
        homeInTokyo();
        // Both lists fill from separate requests, so the wait covers both counts before any row is
        // read.
        waitUntil(() -> rankList(R.id.lv_hot).getCount() == 3 && rankList(R.id.lv_jingpin).getCount() == 3);
        assertEquals(Arrays.asList("新宿华盛顿酒店", "台场日航酒店", "东京湾洲际酒店"),
                shown(rankList(R.id.lv_hot), R.id.name_textview));
        assertEquals(Arrays.asList("筑地寿司大", "一兰拉面新宿店", "银座天妇罗近藤"),
                shown(rankList(R.id.lv_jingpin), R.id.name_textview));
        assertTrue(rankList(R.id.lv_hot).isShown());

        // Position 1 of the restaurant list. The started intent carries the merchant id, its name
        // and the category string that DetailsActivity is opened with.
        clickRow(rankList(R.id.lv_jingpin), 1);
        Intent details = started(DetailsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(13, details.getIntExtra("id", 0));
        assertEquals("一兰拉面新宿店", details.getStringExtra("name"));
        assertEquals("cate", details.getStringExtra("category"));

        rank.findViewById(R.id.btn_jingpintuijian_more).performClick();
        Intent more = started(HotelListActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("美食", more.getStringExtra("flag"));
        assertEquals("JP010", more.getStringExtra("cityCode"));
    }

    @Test
    public void cityFromLocationWithSeveralNoneOrNoPermission() {
        // Inside both 北京 and 天津: the user picks one; then its rankings load.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The city list opens only after the location lookup has returned, so this waits for the
        // start instead of reading the next started activity at once.
        home(39.8, 117.0);
        Intent pick = started(CityListActivity.class, waitForStarted(main));
        Activity cities = launch(pick);
        AdapterView<?> rows = cities.findViewById(R.id.city_lv);
        assertEquals(Arrays.asList("北京", "天津"), Arrays.asList(rows.getItemAtPosition(0), rows.getItemAtPosition(1)));
        clickRow(rows, 0);
        // The button's label is checked straight after the result, so it changes while the result
        // is handled; the rankings load later and need a wait.
        answer(main, pick, cities);
        assertEquals("北京", text(R.id.btn_location));
        waitUntil(() -> shown(rankList(R.id.lv_hot), R.id.name_textview).contains("国贸商务酒店"));

        // Outside every city: "请选择城市", and Tokyo's rankings.
        home(0.5, 0.5);
        waitUntil(() -> text(R.id.btn_location).equals("请选择城市"));
        waitUntil(() -> shown(rankList(R.id.lv_hot), R.id.name_textview).contains("新宿华盛顿酒店"));

        // No permission, never asked: asked for with code 3; no city, so search and nearby ask for one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home(35.68, 139.70);
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        rank.findViewById(R.id.btn_search).performClick();
        // The toast is read straight after the click, so it is shown synchronously when no city is
        // set.
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
        rank.findViewById(R.id.img_destination).performClick();
        Intent place = started(PlaceActivity.class, shadowOf(main).getNextStartedActivity());
        Activity places = launch(place);
        clickRow(places.findViewById(R.id.place_lv), R.id.name, "上海");
        answer(main, place, places);
        assertEquals("上海", text(R.id.btn_location));
        // The nearby screen gets the chosen city as a serializable CityModel, whose code for 上海 is
        // CN020.
        assertEquals("CN020", ((CityModel) started(NearbyActivity.class, shadowOf(main).getNextStartedActivity())
                .getSerializableExtra("city")).getCityCode());

        // Refused before: a toast, no question.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        home(35.68, 139.70);
        assertEquals("请给应用授予定位权限", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void failedLocationLeavesNothingRunningOnceTheScreenStops() {
        // No fix anywhere: each Baidu attempt fails and the map's location service is turned on.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept so the screen can be paused and stopped. No fix is stored, so
        // every location attempt fails, and afterwards no location update listener may stay
        // registered.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().tabhost.setCurrentTabByTag("rand");
        waitForToast("定位失败，请检查网络或定位设置");
        screen.pause().stop();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void changeCityReloadsTheRankings() {
        homeInTokyo();
        rank.findViewById(R.id.btn_location).performClick();
        Intent place = started(PlaceActivity.class, shadowOf(main).getNextStartedActivity());
        // The picker is opened with tag 4 when it comes from the location button.
        assertEquals(4, place.getIntExtra("tag", 0));
        Activity places = launch(place);
        clickRow(places.findViewById(R.id.place_lv), R.id.name, "上海");
        answer(main, place, places);
        assertEquals("上海", text(R.id.btn_location));
        waitUntil(() -> shown(rankList(R.id.lv_hot), R.id.name_textview).equals(Arrays.asList("和平饭店", "外滩华尔道夫酒店")));
        waitForToast("榜单未生成"); // no restaurants ranked in 上海

        // The picker's search: a name part, then the match.
        rank.findViewById(R.id.btn_location).performClick();
        // The same picker flow as above, so the target class is not checked again.
        place = shadowOf(main).getNextStartedActivity();
        places = launch(place);
        places.findViewById(R.id.place_search_tv).performClick();
        // The picker's search is started for a result, so it is read from the for-result list and
        // not from the plain started list.
        Intent search = shadowOf(places).getNextStartedActivityForResult().intent;
        SearchActivity cities = launch(search);
        ((EditText) cities.findViewById(R.id.search_et)).setText("大");
        cities.findViewById(R.id.search_btn).performClick();
        clickRow(cities.findViewById(R.id.search_lv), R.id.name, "大阪");
        // Results pass back in order: the search answers the picker, and only then is the picker
        // finishing and able to answer the main screen.
        answer(places, search, cities);
        answer(main, place, places);
        assertEquals("大阪", text(R.id.btn_location));

        // Back out of the picker: nothing chosen.
        rank.findViewById(R.id.btn_location).performClick();
        place = shadowOf(main).getNextStartedActivity();
        places = launch(place);
        // Backing out finishes the picker with no city; the main screen shows the toast and keeps
        // the label it had.
        places.findViewById(R.id.titleback_btn).performClick();
        answer(main, place, places);
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
        assertEquals("大阪", text(R.id.btn_location));
    }

    @Test
    public void hotDestinationsOpenACountryOrACity() {
        homeInTokyo();
        AdapterView<?> grid = rankList(R.id.gv_hot);
        waitUntil(() -> grid.getCount() == 3);

        // Positions follow the seed order: a country row opens CountryPlaceActivity, a city row
        // opens HotelListActivity directly.
        clickRow(grid, 0); // 日本
        Intent country = started(CountryPlaceActivity.class, shadowOf(main).getNextStartedActivity());
        Activity japan = launch(country);
        AdapterView<?> cities = japan.findViewById(R.id.country_lv);
        assertEquals(Arrays.asList("东京", "大阪"), Arrays.asList(cities.getItemAtPosition(0), cities.getItemAtPosition(1)));
        clickRow(cities, 1);
        Intent list = started(HotelListActivity.class, shadowOf(japan).getNextStartedActivity());
        assertEquals("JP020", list.getStringExtra("cityCode"));
        assertEquals("大阪", list.getStringExtra("city"));

        clickRow(grid, 1); // 东京
        assertEquals("JP010", started(HotelListActivity.class, shadowOf(main).getNextStartedActivity())
                .getStringExtra("cityCode"));

        rank.findViewById(R.id.btn_hot_more).performClick();
        Activity all = launch(started(LocalHotelActivity.class, shadowOf(main).getNextStartedActivity()));
        AdapterView<?> allGrid = all.findViewById(R.id.localhotel_list);
        // The full hot-destinations screen loads its seven entries asynchronously.
        waitUntil(() -> allGrid.getCount() == 7);
        clickRow(allGrid, 4); // 泰国
        assertEquals("TH", started(CountryPlaceActivity.class, shadowOf(all).getNextStartedActivity())
                .getStringExtra("cityCode"));
        clickRow(allGrid, 5); // 首尔
        list = started(HotelListActivity.class, shadowOf(all).getNextStartedActivity());
        assertEquals("KR010", list.getStringExtra("cityCode"));
        assertEquals("酒店", list.getStringExtra("flag"));
    }

    // ---------------------------------------------------------------- category lists

    @Test
    public void categoryListFromTheHomeIconsKeepsTheHistory() {
        homeInTokyo();
        // From a home icon the picker starts the list itself rather than returning a result, so
        // the list intent is read from the picker's shadow.
        rank.findViewById(R.id.img_food).performClick();
        Intent place = started(PlaceActivity.class, shadowOf(main).getNextStartedActivity());
        Activity places = launch(place);
        clickRow(places.findViewById(R.id.place_lv), R.id.name, "东京");
        HotelListActivity list = launch(started(HotelListActivity.class, shadowOf(places).getNextStartedActivity()));
        assertEquals("东京", text(list, R.id.title_tv));
        assertEquals("热门美食", text(list, R.id.intenal_rb));
        waitForMerchants(list, R.id.listview, 4);
        assertEquals("筑地寿司大", merchants(list, R.id.listview).get(0));

        // Position 1 is the first merchant. Clicking it twice sends type 0 and then type 1, and
        // the city's history still holds one entry, so a repeated click adds no second row.
        clickRow(pullList(list, R.id.listview), 1);
        Intent details = started(DetailsActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals(14, details.getIntExtra("id", 0));
        assertEquals("cate", details.getStringExtra("category"));
        assertEquals(0, details.getIntExtra("type", -1));
        clickRow(pullList(list, R.id.listview), 1);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("type", -1));
        // Opens the app's local database and reads the history stored under the city code.
        DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
        assertEquals(1, db.getHistotyList("JP010").size());
        assertEquals("筑地寿司大", db.getHistotyList("JP010").get(0).getName());
    }

    /** The search row at the top of a category list's 全部 tab, scrolled into view. */
    private static View searchRow(Activity a) {
        // Position 1 is scrolled to the top; its child index is the position minus the first
        // visible position. With first visible 0 the row is child 1, with first visible 1 it is
        // child 0. The wait ensures that child exists.
        ListView rows = pullList(a, R.id.listview);
        rows.setSelection(1);
        waitUntil(() -> rows.getFirstVisiblePosition() <= 1 && rows.getChildCount() > 1 - rows.getFirstVisiblePosition());
        return rows.getChildAt(1 - rows.getFirstVisiblePosition());
    }

    @Test
    public void categoryListPagesSearchesAndSwitchesCategory() {
        // Built by hand, so the list opens without the home screen; type 0 and flag 酒店 select the
        // hotel list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelListActivity.class)
                .putExtra("type", 0).putExtra("flag", "酒店").putExtra("city", "东京").putExtra("cityCode", "JP010");
        HotelListActivity list = launch(intent);
        waitForMerchants(list, R.id.listview, 12);

        // The first tab shows 12 hotels; 全部 shows the newest ten, and one pull brings the other
        // two.
        list.findViewById(R.id.foreign_rb).performClick(); // 全部酒店: newest ten, then the next page
        waitForMerchants(list, R.id.listview, 10);
        pullUp(list, R.id.listview);
        waitForMerchants(list, R.id.listview, 12);

        View searchRow = searchRow(list);
        ((EditText) searchRow.findViewById(R.id.search_edit)).setText("王子");
        searchRow.findViewById(R.id.search_icon).performClick();
        waitUntil(() -> merchants(list, R.id.listview).equals(Arrays.asList("池袋太阳城王子大饭店", "品川王子大饭店")));
        // The search rebuilds the list, so the search row is fetched again rather than reusing the
        // view found before.
        searchRow = searchRow(list);
        ((EditText) searchRow.findViewById(R.id.search_edit)).setText("");
        searchRow.findViewById(R.id.search_icon).performClick();
        waitForMerchants(list, R.id.listview, 10);

        // The category popup opens from type_tv; choosing views closes it, renames the tab and
        // loads three sights.
        list.findViewById(R.id.type_tv).performClick();
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.pop_view).performClick();
        assertFalse(popup().isShowing());
        assertEquals("全部景点", text(list, R.id.foreign_rb));
        waitUntil(() -> merchants(list, R.id.listview).size() == 3 && merchants(list, R.id.listview).contains("东京塔"));

        // A city without hotels has no ranking.
        launch(intent.putExtra("city", "天津").putExtra("cityCode", "CN030"));
        waitForToast("榜单未生成");
    }

    private static void pickCategory(Activity list, int id) {
        // The category views live in the latest popup's content view, not in the activity's
        // layout.
        list.findViewById(R.id.type_tv).performClick();
        popup().getContentView().findViewById(id).performClick();
    }

    @Test
    public void categoryListPagesAgainAfterAnotherCategory() {
        // A page pulled, another category and back: the next pull loads the second page again.
        HotelListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), HotelListActivity.class)
                .putExtra("type", 0).putExtra("flag", "酒店").putExtra("city", "东京").putExtra("cityCode", "JP010"));
        waitForMerchants(list, R.id.listview, 12);
        list.findViewById(R.id.foreign_rb).performClick();
        waitForMerchants(list, R.id.listview, 10);
        pullUp(list, R.id.listview);
        waitForMerchants(list, R.id.listview, 12);
        pickCategory(list, R.id.pop_view);
        waitForMerchants(list, R.id.listview, 3);
        pickCategory(list, R.id.pop_hotel);
        waitForMerchants(list, R.id.listview, 10);
        pullUp(list, R.id.listview);
        waitForMerchants(list, R.id.listview, 12);
    }

    // ---------------------------------------------------------------- search

    @Test
    public void searchMerchantsByNameAndCategory() {
        homeInTokyo();
        rank.findViewById(R.id.btn_search).performClick();
        SearchActivity search = launch(started(SearchActivity.class, shadowOf(main).getNextStartedActivity()));
        EditText name = search.findViewById(R.id.search_et);
        AdapterView<?> results = search.findViewById(R.id.search_lv);

        // The empty search is checked at once, so its toast is shown before any request.
        search.findViewById(R.id.search_btn).performClick();
        assertEquals("搜索内容为空", ShadowToast.getTextOfLatestToast());

        name.setText("东京");
        search.findViewById(R.id.search_btn).performClick();
        waitUntil(() -> shown(results, R.id.hotelname_tv).equals(Arrays.asList("东京湾洲际酒店", "东京站大酒店", "东京塔")));

        // type_tv opens the category panel; picking views hides it again, and the next search is
        // limited to that category.
        search.findViewById(R.id.type_tv).performClick();
        assertTrue(search.findViewById(R.id.type_hotel).isShown());
        search.findViewById(R.id.type_view).performClick();
        assertFalse(search.findViewById(R.id.type_hotel).isShown());
        search.findViewById(R.id.search_btn).performClick();
        waitUntil(() -> shown(results, R.id.hotelname_tv).equals(Arrays.asList("东京塔")));
        clickRow(results, 0);
        Intent details = started(DetailsActivity.class, shadowOf(search).getNextStartedActivity());
        assertEquals(18, details.getIntExtra("id", 0));
        assertEquals("view", details.getStringExtra("category"));

        name.setText("札幌");
        search.findViewById(R.id.search_btn).performClick();
        // A search with no match shows search_tv with the result count.
        waitUntil(() -> search.findViewById(R.id.search_tv).isShown());
        assertEquals("0个搜索结果", text(search, R.id.search_tv));
    }

    @Test
    public void searchWithoutANetworkSaysSoAndStopsTheSpinner() {
        SearchActivity search = launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("city", city("JP010")));
        ((EditText) search.findViewById(R.id.search_et)).setText("东京");
        // The toast is awaited inside the offline block, so the request runs while the proxy
        // points at the closed port.
        offline(() -> {
            search.findViewById(R.id.search_btn).performClick();
            waitForToast("网络不可用");
        });
        assertFalse(search.findViewById(R.id.progressBar).isShown());
    }

    // ---------------------------------------------------------------- nearby and the city map

    @Test
    public void nearbyShowsSubcategoriesThenTheirMerchants() {
        homeInTokyo();
        rank.findViewById(R.id.img_destination).performClick();
        Activity nearby = launch(started(NearbyActivity.class, shadowOf(main).getNextStartedActivity()));
        AdapterView<?> hotels = nearby.findViewById(R.id.nearby_grid_hotel);
        waitUntil(() -> hotels.getCount() == 3 && ((AdapterView<?>) nearby.findViewById(R.id.nearby_grid_scene)).getCount() == 4);
        assertEquals(Arrays.asList("最新酒店", "豪华酒店", "商务酒店"), shown(hotels, R.id.textView));

        clickRow(hotels, 1);
        Intent near = started(NearListActivity.class, shadowOf(nearby).getNextStartedActivity());
        // The second row of the hotel grid carries subcategory 011.
        assertEquals("011", near.getStringExtra("secondCategory"));
        Activity luxury = launch(near);
        assertEquals("豪华酒店", text(luxury, R.id.title_tv));
        waitForMerchants(luxury, R.id.nearlistview, 7);
        clickRow(pullList(luxury, R.id.nearlistview), 1);
        Intent details = started(DetailsActivity.class, shadowOf(luxury).getNextStartedActivity());
        assertEquals("hotel", details.getStringExtra("category"));
        // Row 1 is the first merchant, so the details name must equal the first name shown.
        assertEquals(merchants(luxury, R.id.nearlistview).get(0), details.getStringExtra("name"));

        clickRow(hotels, 0); // 最新酒店: the newest, paged by ten
        Activity newest = launch(shadowOf(nearby).getNextStartedActivity());
        waitForMerchants(newest, R.id.nearlistview, 10);
        pullUp(newest, R.id.nearlistview);
        waitForMerchants(newest, R.id.nearlistview, 12);
    }

    @Test
    public void nearbyPageLostToTheNetworkComesWithTheNextPull() {
        Activity newest = launch(new Intent(RuntimeEnvironment.getApplication(), NearListActivity.class)
                .putExtra("city", city("JP010")).putExtra("category", "hotel").putExtra("secondCategory", "001"));
        waitForMerchants(newest, R.id.nearlistview, 10);
        PullToRefreshListView pull = newest.findViewById(R.id.nearlistview);
        offline(() -> {
            pullUp(newest, R.id.nearlistview);
            // A log under the tag HttpUtils marks the failed request; the pull must end before the
            // next one is made.
            waitUntil(() -> !ShadowLog.getLogsForTag("HttpUtils").isEmpty()); // the request failed
        });
        waitUntil(() -> !pull.isRefreshing());
        pullUp(newest, R.id.nearlistview);
        // After the failure the next online pull loads the second page, so the failed request did
        // not move the page on.
        waitForMerchants(newest, R.id.nearlistview, 12);
    }

    @Test
    public void nearbyHidesCategoriesWithoutMerchants() {
        Activity nearby = launch(new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class)
                .putExtra("city", city("CN020")));
        waitUntil(() -> ((AdapterView<?>) nearby.findViewById(R.id.nearby_grid_scene)).getCount() == 2
                && !nearby.findViewById(R.id.nearby_grid_restaurant).isShown());
        assertTrue(nearby.findViewById(R.id.nearby_grid_hotel).isShown());
        assertFalse(nearby.findViewById(R.id.nearby_grid_shopping).isShown());
    }

    /** The titles of the markers on the stand-in map (it draws nothing the test could read). */
    @SuppressWarnings("unchecked")
    private static List<String> markers(MapboxMap map) throws Exception {
        List<String> titles = new ArrayList<>();
        // The markers are read from the map's private field; field looks only at the object's own
        // class, so a field declared in a superclass would throw NoSuchFieldException.
        for (Marker m : (List<Marker>) field(map, "markers")) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cityMapFiltersSearchesAndOpensAMerchant() throws Exception {
        Activity nearby = launch(new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class)
                .putExtra("city", city("JP010")));
        nearby.findViewById(R.id.map_image).performClick();
        Activity mapScreen = launch(started(MapBoxActivity.class, shadowOf(nearby).getNextStartedActivity()));
        // A one-element array lets the callback lambda store the map; the map arrives
        // asynchronously, so the test waits for it.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) mapScreen.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        waitUntil(() -> {
            try {
                // The lambda cannot throw the checked exception of the reflection, so it is
                // wrapped in an AssertionError.
                return markers(map[0]).size() == 23; // the city and its 22 merchants
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("东京", markers(map[0]).get(0));

        mapScreen.findViewById(R.id.type_tv).performClick();
        mapScreen.findViewById(R.id.type_shop).performClick();
        // Shops leave the city marker and the three shop merchants.
        assertEquals(Arrays.asList("东京", "银座三越", "秋叶原电器街", "新宿高岛屋"), markers(map[0]));

        ((EditText) mapScreen.findViewById(R.id.map_search_et)).setText("浅草");
        mapScreen.findViewById(R.id.map_search_btn).performClick();
        waitUntil(() -> {
            try {
                return markers(map[0]).equals(Arrays.asList("东京", "浅草豪景酒店", "浅草今半寿喜烧", "浅草寺"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // The click listener is read from the map and called directly with index 3, which is 浅草寺
        // in the order asserted above; it opens the dialog read next.
        MapboxMap.OnMarkerClickListener tap = (MapboxMap.OnMarkerClickListener) field(map[0], "onMarkerClickListener");
        List<Marker> shown = (List<Marker>) field(map[0], "markers");
        tap.onMarkerClick(shown.get(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("浅草寺", ((TextView) dialog.findViewById(R.id.hotspot_name)).getText().toString());
        dialog.findViewById(R.id.hotspot_detail_btn).performClick();
        Intent details = started(DetailsActivity.class, shadowOf(mapScreen).getNextStartedActivity());
        assertEquals(17, details.getIntExtra("id", 0));
        assertEquals("view", details.getStringExtra("category"));
    }

    @Test
    public void cityMapSearchesAfterTheCategoryPanelIsClosed() throws Exception {
        Activity mapScreen = launch(new Intent(RuntimeEnvironment.getApplication(), MapBoxActivity.class)
                .putExtra("city", city("JP010")));
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) mapScreen.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        // The live marker list is held once, so its size is seen without reading the field again;
        // this rests on the map changing that same list.
        List<?> shown = (List<?>) field(map[0], "markers");
        waitUntil(() -> shown.size() == 23);
        mapScreen.findViewById(R.id.type_tv).performClick(); // the panel opens
        mapScreen.findViewById(R.id.type_tv).performClick(); // and closes
        ((EditText) mapScreen.findViewById(R.id.map_search_et)).setText("浅草");
        View search = mapScreen.findViewById(R.id.map_search_btn);
        long t = SystemClock.uptimeMillis();
        // The search is pressed with a raw DOWN and UP touch at (1, 1) instead of performClick, so
        // the button's touch handling runs after the panel was opened and closed.
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        waitUntil(() -> shown.size() == 4); // the city and its three 浅草 merchants
        assertEquals(Arrays.asList("东京", "浅草豪景酒店", "浅草今半寿喜烧", "浅草寺"), markers(map[0]));
    }

    @Test
    public void nearbyMapShowsOnlyTheLatestSearch() throws Exception {
        GoogleMapActivity screen = launch(new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class));
        List<?> shown = (List<?>) field(((SupportMapFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.googleMap)).getMap(), "markers");
        EditText name = screen.findViewById(R.id.map_search_et);
        name.setText("悉尼");
        screen.findViewById(R.id.map_search_btn).performClick();
        waitUntil(() -> shown.size() == 3);
        Object first = shown.get(0);
        name.setText("海");
        screen.findViewById(R.id.map_search_btn).performClick();
        // The second search is over once a different marker object is first; three markers then
        // means the earlier results were removed, not kept alongside.
        waitUntil(() -> !shown.isEmpty() && shown.get(0) != first);
        assertEquals(3, shown.size());
    }

    // ---------------------------------------------------------------- units and currencies

    @Test
    public void weightUnitsAndCurrenciesFromTheProfile() {
        MyinfoActivity profile = Robolectric.buildActivity(MyinfoActivity.class).setup().get();
        profile.findViewById(R.id.unit).performClick();
        Activity units = launch(started(Danwei_MoneyActivity.class, shadowOf(profile).getNextStartedActivity()));
        assertEquals("各国重量单位", text(units, R.id.title_tv));
        AdapterView<?> rows = units.findViewById(R.id.listview);
        assertEquals(13, rows.getCount());
        assertEquals("加拿大  磅（lb）", rows.getItemAtPosition(2));
        // The back key finishes the units list with RESULT_OK.
        units.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(units.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(units).getResultCode());

        profile.findViewById(R.id.money).performClick();
        // The currency list opens in the same screen class, with another title and list.
        Activity money = launch(shadowOf(profile).getNextStartedActivity());
        assertEquals("货币", text(money, R.id.title_tv));
        assertEquals("韩国 韩元（₩）", ((AdapterView<?>) money.findViewById(R.id.listview)).getItemAtPosition(11));
    }
}
