/*
 * Displays up to nine image thumbnails in three rows of three, with an optional count label.
 * setImages resets every slot, loads a thumbnail for each of the first nine files, tags each slot
 * with its index and opens the photo viewer when a slot is tapped. displayFull and displaySimple
 * then show or hide the second and third rows, based on the count stored by setImages.
 */
package io.stefan.tata.widget;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;

import io.stefan.tata.R;
import io.stefan.tata.common.PhotoViewActivity;
import io.stefan.tata.util.GlideHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageItemLayout extends LinearLayout {
    private ImageView[] imageViews = null;
    private TextView tvImageNum;
    private LinearLayout llImage00, llImage01, llImage02;
    /**
     * Number of slots filled by the last setImages call that had files, capped at 9. displayFull
     * and displaySimple read it.
     */
    private int listSize = 0;

    public ImageItemLayout(Context context) {
        super(context);
        init(context);
    }

    public ImageItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_item_layout, ImageItemLayout.this, true);
        llImage00 = findViewById(R.id.llImage00);
        tvImageNum = findViewById(R.id.tvImageNum);
        llImage01 = findViewById(R.id.llImage01);
        llImage02 = findViewById(R.id.llImage02);
        // The nine slots in row order, three per row, so slot index i lies in row i / 3.
        int[] idArray = {
                R.id.iv00, R.id.iv01, R.id.iv02,
                R.id.iv03, R.id.iv04, R.id.iv05,
                R.id.iv06, R.id.iv07, R.id.iv08
        };
        imageViews = new ImageView[idArray.length];
        for (int i = 0, length = idArray.length; i < length; ++i) {
            imageViews[i] = findViewById(idArray[i]);
        }
    }

    /**
     * Every element must be an AVFile or null, since each is cast. The whole view is hidden and
     * stays gone for a null or empty list.
     */
    public void setImages(List files) {
        Context context = getContext();
        for (ImageView iv : imageViews) {
            GlideHelper.clear(context, iv);
            iv.setVisibility(GONE);
        }
        tvImageNum.setText("");
        tvImageNum.setVisibility(GONE);
        llImage01.setVisibility(GONE);
        llImage02.setVisibility(GONE);
        setVisibility(GONE);

        if (files == null || files.isEmpty()) {
            return;
        }
        listSize = files.size();

        if (listSize > 9) {
            // Anything past nine is not shown, but the click handler below still includes every
            // file.
            listSize = 9;
        }

        for (int i = 0; i < listSize; ++i) {
            final ImageView iv = imageViews[i];
            final AVFile avFile = (AVFile) files.get(i);

            GlideHelper.clear(context, iv);
            if (avFile != null) {
                GlideHelper.showSquareViewForThumb(context, avFile.getUrl(), iv);
            } else {
                // A null file still takes a slot, loaded with an empty URL.
                GlideHelper.showSquareViewForThumb(context, "", iv);
            }
            iv.setVisibility(VISIBLE);
            iv.setTag(i);
            iv.setOnClickListener((v) -> {
                // Builds the URL list from the full list given to setImages, with null files
                // becoming empty strings. The viewer receives the list under "list" and the tapped
                // slot's index under "position".
                ArrayList<String> images = new ArrayList<String>();
                for (int j = 0; j < files.size(); ++j) {
                    AVFile avImage = (AVFile) files.get(j);
                    images.add(avImage != null ? avImage.getUrl() : "");
                }
                Intent intent = new Intent();
                intent.setClass(context, PhotoViewActivity.class);
                Object tag = v.getTag();

                if (tag != null && tag instanceof Integer) {
                    Integer position = (Integer) tag;
                    intent.putExtra("position", position);
                }
                intent.putStringArrayListExtra("list", images);
                context.startActivity(intent);
            });
        }
        llImage00.setVisibility(VISIBLE);
        displayFull();
        setVisibility(VISIBLE);
    }

    /**
     * Reveals the rows the stored count needs and hides the count label. For example, 5 images
     * show rows one and two, and 8 show all three. With 3 or fewer nothing changes, because only
     * the first row is used.
     */
    public void displayFull() {
        if (listSize > 3) {
            tvImageNum.setVisibility(GONE);
            llImage01.setVisibility(VISIBLE);
            if (listSize > 6) {
                llImage02.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Shows only the first row plus a count label formatted from image_count_format, but only when
     * there are more than three images.
     */
    public void displaySimple() {
        if (listSize > 3) {
            tvImageNum.setText(getContext().getString(R.string.image_count_format, listSize));
            tvImageNum.setVisibility(VISIBLE);

            llImage01.setVisibility(GONE);
            if (listSize > 6) {
                llImage02.setVisibility(GONE);
            }
        }
    }
}
