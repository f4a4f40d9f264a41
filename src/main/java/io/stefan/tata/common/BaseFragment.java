/*
 * Fragment version of the title-bar and launch helpers. Once bindFragment receives the fragment's
 * root view, it finds the title text, title image and right-side text view by id, and the setters
 * then act on them, doing nothing while a view is missing. The launch helpers start activities
 * through the fragment, so results are delivered to the fragment's own onActivityResult.
 */
package io.stefan.tata.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.stefan.tata.R;

public abstract class BaseFragment extends Fragment{

    private TextView tvTitle;
    private ImageView ivTitle;
    private TextView tvRight;

    /**
     * Must be given the inflated root view; a null view keeps the earlier bindings.
     */
    protected void bindFragment(View view){
        if(view != null){
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ivTitle = (ImageView) view.findViewById(R.id.ivTitle);
            tvRight = (TextView) view.findViewById(R.id.tvRight);
        }
    }

    protected void setTitle(CharSequence title) {
        if(tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    protected void setTitle(int resId) {
        if(tvTitle != null) {
            tvTitle.setText(resId);
        }
    }

    /**
     * Hides the text title and shows the image; setTitle afterwards changes the text but does not
     * make it visible again.
     */
    public void setLogo(int resId){
        if(tvTitle != null){
            tvTitle.setVisibility(View.GONE);
        }
        if(ivTitle != null){
            ivTitle.setImageResource(resId);
            ivTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleRightButtonVisibility(int visibility){
        if(tvRight != null){
            tvRight.setVisibility(visibility);
        }
    }

    public void setTitleRightButtonText(String text){
        if(tvRight != null){
            tvRight.setText(text);
            tvRight.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleRightButtonText(int resId){
        if(tvRight != null){
            tvRight.setText(resId);
            tvRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No separate icon button here: the drawable goes to the left of the right-side text, so any
     * text stays beside it, and a resId of 0 clears the drawable.
     */
    public void setTitleRightButtonIcon(int resId){
        if(tvRight != null){
            tvRight.setCompoundDrawablesWithIntrinsicBounds(resId,0,0,0);
            tvRight.setVisibility(View.VISIBLE);
        }
    }

    public void startNextActivity(Context context, Class<?> to) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClassName(context, to.getName());
            startActivity(intent);
        }
    }

    public void startNextActivity(Context context, Class<?> to, Intent intent) {
        if (context != null) {
            intent.setClassName(context, to.getName());
            startActivity(intent);
        }
    }

    /**
     * Unlike the activity version, a null context is guarded here, so nothing is started.
     */
    public void startNextActivityForResult(Context context, Class<?> to, int requestCode) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClassName(context, to.getName());
            startActivityForResult(intent, requestCode);
        }
    }

    public void startNextActivityForResult(Context context, Class<?> to, Intent intent,int requestCode) {
        if (context != null) {
            intent.setClassName(context, to.getName());
            startActivityForResult(intent, requestCode);
        }
    }

}
