package io.stefan.tata.vicinity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.stefan.tata.TestData;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.util.DataUtil;

import static org.robolectric.Shadows.shadowOf;

/** Setup for the vicinity tests: the position, the logged-in user, statuses, and looks at the lists. */
final class VicinityData {
    static final double LAT = 31.2304, LNG = 121.4737;

    private VicinityData() {
    }

    static void click(View parent, int id) {
        TestData.click(parent.findViewById(id));
    }

    /** Sets Android's last known position (the Baidu stand-in reports it) and opens the app. */
    static MainActivity startMain() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.idle();
        return main;
    }

    /** A user logged in as the login screen leaves them: the nickname cached by DataUtil. */
    static AVUser login(String phone, String name) {
        AVUser user = TestData.user(phone, "secret", name, true);
        DataUtil.getInstance().loadUserDetail(null);
        TestData.idle();
        return user;
    }

    /** A saved status kmNorth kilometres north of the position. */
    static AVObject status(AVUser creater, String content, int category, int type, double kmNorth, int praise) {
        AVObject status = new AVObject(UserStatus.CLASS_NAME);
        status.put(UserStatus.CREATER, creater);
        status.put(UserStatus.CONTENT, content);
        status.put(UserStatus.CATEGORY, category);
        status.put(category == 0 ? UserStatus.DATE_TYPE : UserStatus.MERCHANT_TYPE, type);
        status.put(UserStatus.GEO, new AVGeoPoint(LAT + kmNorth / 111.2, LNG));
        status.put(UserStatus.ACTIVE, 0);
        status.put(UserStatus.PRAISE, praise);
        return TestData.save(status);
    }

    /** The row the list shows at this position, after a layout pass. */
    static View row(ListView listView, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /** Every row of the class in the store. */
    static List<AVObject> find(String className) {
        List<AVObject> rows = new ArrayList<>();
        new AVQuery<>(className).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                rows.addAll(list);
            }
        });
        TestData.idle();
        return rows;
    }

    /** The view of the vicinity tab's feed of this class. */
    static View feed(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("tab0").getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** The contents of the statuses the list shows, in order. */
    static String contents(ListView listView) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : ",").append(((AVObject) listView.getAdapter().getItem(i)).getString(UserStatus.CONTENT));
        }
        return sb.toString();
    }
}
