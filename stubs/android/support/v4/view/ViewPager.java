package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * Stand-in for the support library's ViewPager (served only as an AAR): its child views are its
 * pages, and setCurrentItem shows one of them. It does not swipe.
 */
public class ViewPager extends ViewAnimator {

    private OnPageChangeListener listener;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItem(int item) {
        setDisplayedChild(item);
        if (listener != null) {
            listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return getDisplayedChild();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}
