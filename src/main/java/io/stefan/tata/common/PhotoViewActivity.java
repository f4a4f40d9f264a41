/*
 * Shows a swipeable full-screen gallery of the image addresses passed in the intent, starting at a
 * given page, and tapping any image closes the activity. The adapter builds one ImageView per page
 * on demand and has Glide load the address into it.
 */
package io.stefan.tata.common;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import io.stefan.tata.R;

/**
 * 大图浏览：extra "list" 为图片地址列表（可含空串），"position" 为起始位置；点击图片关闭。
 */
public class PhotoViewActivity extends AppCompatActivity {

    private ArrayList<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_activity);

        // A missing list becomes an empty one, so the adapter's count is 0 instead of the code
        // throwing.
        images = getIntent().getStringArrayListExtra("list");
        if (images == null) {
            images = new ArrayList<String>();
        }
        int position = getIntent().getIntExtra("position", 0);
        // An out-of-range start falls back to the first page. For example, position 5 with 3
        // images shows page 0, and with an empty list the position is also 0.
        if (position < 0 || position >= images.size()) {
            position = 0;
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(position, false);
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(container.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(iv, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(PhotoViewActivity.this)
                    .load(images.get(position))
                    .apply(new RequestOptions().fitCenter())
                    .into(iv);
            iv.setOnClickListener(v -> finish());
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view lets the pager drop pages it no longer keeps beside the current
            // one.
            container.removeView((View) object);
        }
    }
}
