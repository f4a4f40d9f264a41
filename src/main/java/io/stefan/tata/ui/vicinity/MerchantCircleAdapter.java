/*
 * Extends the nearby-circle row with a type label. Push posts show their stored push title, and
 * other posts show the entry of the merchant category array at their MERCHANT_TYPE.
 */
package io.stefan.tata.ui.vicinity;

import com.avos.avoscloud.AVObject;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.ui.MainActivity;

import java.util.List;

/**
 * 商户圈列表：行与附近动态相同，另显示商户类型；推荐（category 2）显示推送标题
 */
public class MerchantCircleAdapter extends VicinityCircleAdapter {

    private String[] merchantTypeDesc;

    public MerchantCircleAdapter(MainActivity activity, List<AVObject> items) {
        super(activity, items);
        merchantTypeDesc = activity.getResources().getStringArray(R.array.merchant_category_desc);
    }

    @Override
    protected String getTypeLabel(AVObject avUserStatus) {
        // Checked first, because a push has no merchant type to look up.
        if (AppConstants.CIRCLE_CATEGORY.PUSH == avUserStatus.getInt(UserStatus.CATEGORY)) {
            return avUserStatus.getString(UserStatus.PUSH_TITLE);
        }
        int merchantType = avUserStatus.getInt(UserStatus.MERCHANT_TYPE);
        // Skips index 0 (the "all" entry) and out-of-range values, returning null so the row shows
        // no label.
        return merchantType > 0 && merchantType < merchantTypeDesc.length ? merchantTypeDesc[merchantType] : null;
    }
}
