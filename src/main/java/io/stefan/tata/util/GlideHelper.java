/*
 * Static helpers that load an image into an ImageView through Glide, each building its own
 * RequestOptions for one kind of picture. Avatars are circle-cropped and use the default avatar
 * icon as placeholder and error image. The other helpers crop or fit onto a fill color, and some
 * shrink the load size. Each catches and prints any exception thrown while setting up the load,
 * rather than passing it to the caller.
 */
package io.stefan.tata.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.stefan.tata.R;

/**
 * 封装Glide，传入的上下文一般为Activity等,使得activity在销毁时，让相关请求跟着暂停一同释放掉，避免出错
 */
public class GlideHelper {


    /**
     * The model can be anything Glide accepts, such as a URL or a resource id; the result is
     * cropped to a circle.
     */
    public static void showAvatar(Context ctx, Object model, ImageView view) {
        try {
            RequestOptions options = new RequestOptions();
            options.circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸和缩放后的尺寸
                    .placeholder(R.drawable.lcim_default_avatar_icon)
                    .error(R.drawable.lcim_default_avatar_icon)
                    .sizeMultiplier(0.38f);

            Glide.with(ctx)
                    .load(model)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSquareViewForThumb(Context ctx, String url, ImageView view) {
        try {
            RequestOptions options = new RequestOptions();
            options.centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸和缩放后的尺寸
                    .placeholder(R.color.image_fill_color)
                    .error(R.color.image_fill_color)
                    .sizeMultiplier(0.6f);

            Glide.with(ctx)
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSquareViewForLargeWithFixCenter(Context ctx, String url, ImageView view) {
        try {
            RequestOptions options = new RequestOptions();
            // fitCenter keeps the whole image visible inside the view, unlike the centerCrop
            // helpers, which fill the view and cut off the overflow.
            options.fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸和缩放后的尺寸
                    .placeholder(R.color.image_fill_color)
                    .error(R.color.image_fill_color);

            Glide.with(ctx)
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSquareViewForLarge(Context ctx, String url, ImageView view) {
        try {
            RequestOptions options = new RequestOptions();
            // Loads at the view's full size with no multiplier, cropped to fill the view.
            options.centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸和缩放后的尺寸
                    .placeholder(R.color.image_fill_color)
                    .error(R.color.image_fill_color);

            Glide.with(ctx)
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSquareViewForLarge(Context ctx, String url, int width, int height, ImageView view) {
        try {
            RequestOptions options = new RequestOptions();
            // override fixes the load size to width by height, regardless of the view's measured
            // size.
            options.centerCrop().override(width, height).diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸和缩放后的尺寸
                    .placeholder(R.color.image_fill_color)
                    .error(R.color.image_fill_color);

            Glide.with(ctx)
                    .load(url)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id is a drawable resource id, loaded with the same crop, fill color and 0.6 multiplier as
     * showSquareViewForThumb.
     */
    public static void showLocalImageResource(Context ctx, int id, ImageView view) {
        try {
            RequestOptions options = new RequestOptions();
            options.centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL) //缓存全尺寸和缩放后的尺寸
                    .placeholder(R.color.image_fill_color)
                    .error(R.color.image_fill_color)
                    .sizeMultiplier(0.6f);

            Glide.with(ctx)
                    .load(id)
                    .apply(options)
                    .into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clear(Context ctx, ImageView view) {
        try {
            // Takes the request manager from the view itself, then cancels any pending load for
            // the view and frees the image it held.
            Glide.with(view).clear(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
