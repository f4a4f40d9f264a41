/*
 * Extends the nearby-circle row with a label taken from the appointment category array, indexed by
 * the post's DATE_TYPE.
 */
package io.stefan.tata.ui.vicinity;

import com.avos.avoscloud.AVObject;

import io.stefan.tata.R;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.ui.MainActivity;

import java.util.List;

/**
 * 约会圈列表：行与附近动态相同，另显示约会类型（吃饭、玩乐、旅行、婚恋、商务）
 */
public class AppointCircleAdapter extends VicinityCircleAdapter {

    private String[] dateTypeDesc;

    public AppointCircleAdapter(MainActivity activity, List<AVObject> items) {
        super(activity, items);
        dateTypeDesc = activity.getResources().getStringArray(R.array.appoint_category_desc);
    }

    @Override
    protected String getTypeLabel(AVObject avUserStatus) {
        int dateType = avUserStatus.getInt(UserStatus.DATE_TYPE);
        // Index 0 of the array is the "all" entry, so it is excluded. For example, with a 6-entry
        // array only DATE_TYPE 1 to 5 get a label; 0 or out-of-range values return null.
        return dateType > 0 && dateType < dateTypeDesc.length ? dateTypeDesc[dateType] : null;
    }
}
