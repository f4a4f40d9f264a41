/*
 * Hosts three feeds (vicinity, appoint and merchant) in one FrameLayout and switches between them
 * with a radio group. It drives a FragmentStatePagerAdapter by hand, with no ViewPager: it creates
 * or reuses the chosen feed and makes it the primary item, and each feed's setMenuVisibility then
 * hides any feed that is not primary. Every feed gets the same scroll callback, which shows the
 * category buttons large with icons at the top of a list and small without icons elsewhere. The
 * tag field records which of those two looks is currently applied.
 */
package io.stefan.tata.ui.vicinity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseFragment;

public class VicinityFragment extends BaseFragment {

    public static VicinityFragment newInstance() {
        Bundle args = new Bundle();
        VicinityFragment fragment = new VicinityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.rbVicinity)
    RadioButton rbVicinity;
    @BindView(R.id.rbMerchant)
    RadioButton rbMerchant;
    @BindView(R.id.rbAppoint)
    RadioButton rbAppoint;
    @BindView(R.id.container)
    FrameLayout container;

    /**
     * Created in onActivityCreated. setFragment uses it, so no feed can be shown before then.
     */
    private SimpleFragmentStatePagerAdapter mFragmentStatePagerAdapter;

    /**
     * Non-null means the large look with icons is applied, and null means the small one. Because
     * it starts non-null, the first scroll away from the top switches to the small look.
     */
    private Object tag = new Object();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The feeds are not restored with the child fragment manager: the adapter made in
        // onActivityCreated adds them again, each with the scroll callback.
        super.onCreate(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.vicinity_fragment, container, false);
        ButterKnife.bind(this, layout);
        bindFragment(layout);
        initView(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLogo(R.drawable.title_logo);
        mFragmentStatePagerAdapter = new SimpleFragmentStatePagerAdapter(getChildFragmentManager());
        // Shows the vicinity feed first.
        setFragment(0);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void initView(View layout) {
        RadioGroup rgCategory = layout.findViewById(R.id.rgCategory);
        rgCategory.setOnCheckedChangeListener((v, checkedId) -> onCategoryCheck(checkedId));
    }

    /**
     * Maps each button to an adapter position: rbVicinity to 0, rbAppoint to 1 and rbMerchant to
     * 2.
     */
    private void onCategoryCheck(int checkedId) {
        switch (checkedId) {
            case R.id.rbAppoint:
                setFragment(1);
                break;
            case R.id.rbMerchant:
                setFragment(2);
                break;
            case R.id.rbVicinity:
                setFragment(0);
                break;
        }
    }

    /**
     * instantiateItem reuses the adapter's fragment for this position or creates one through
     * getItem. setPrimaryItem makes it the primary item, so the others get menu visibility false
     * and hide their views. finishUpdate commits the pending fragment transaction.
     */
    private void setFragment(int position) {
        Fragment fragment = (Fragment) mFragmentStatePagerAdapter.instantiateItem(container, position);
        mFragmentStatePagerAdapter.setPrimaryItem(container, 0, fragment);
        mFragmentStatePagerAdapter.finishUpdate(container);
    }

    private class SimpleFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        SimpleFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Each new feed gets the shared onScrollCallback before it is added. Any position
            // outside 0 to 2 yields a new vicinity feed.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    VicinityCircleFragment vicinityCircleFragment = VicinityCircleFragment.newInstance();
                    fragment = vicinityCircleFragment;
                    vicinityCircleFragment.setOnScrollCallback(onScrollCallback);
                    break;
                case 1:
                    AppointCircleFragment appointCircleFragment = AppointCircleFragment.newInstance();
                    appointCircleFragment.setOnScrollCallback(onScrollCallback);
                    fragment = appointCircleFragment;
                    break;
                case 2:
                    MerchantCircleFragment merchantCircleFragment = MerchantCircleFragment.newInstance();
                    merchantCircleFragment.setOnScrollCallback(onScrollCallback);
                    fragment = merchantCircleFragment;
                    break;
                default:
                    vicinityCircleFragment = VicinityCircleFragment.newInstance();
                    fragment = vicinityCircleFragment;
                    vicinityCircleFragment.setOnScrollCallback(onScrollCallback);
                    break;
            }
            return fragment;
        }
    }

    /**
     * Changes the buttons only when the position crosses between top and not-top, so repeated
     * scroll events in the same area leave them alone. Example: scrolling down from the top sets
     * the text_size_5 size, removes the icons and sets tag to null, and returning to the top
     * restores text_size_6 and the selector icons.
     */
    private OnScrollCallback onScrollCallback = (state, direction, position) -> {
        if (OnScrollCallback.SCROLL_POSITION_TOP == position) {
            if (tag == null) {
                // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX.
                int textSize = (int) VicinityFragment.this.getResources().getDimension(R.dimen.text_size_6);
                rbVicinity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rbVicinity.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vicinity_selector, 0, 0);
                rbMerchant.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rbMerchant.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.merchant_selector, 0, 0);
                rbAppoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rbAppoint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.appoint_selector, 0, 0);
                tag = new Object();
            }
        } else {
            if (tag != null) {
                int textSize = (int) VicinityFragment.this.getResources().getDimension(R.dimen.text_size_5);
                rbVicinity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rbVicinity.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rbMerchant.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rbMerchant.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                rbAppoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rbAppoint.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tag = null;
            }
        }
    };
}
