package dk.zalnonia.telnetlite;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView in which a row dragged by its icon (R.id.icon) onto another row calls drop(from, to).
 * Elsewhere the list scrolls, and a plain tap still reaches the item click listener.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private int mDragPos = INVALID_POSITION;
    private float mDownY;
    private boolean mDragging = false;
    private final int mTouchSlop;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDragPos = on_icon((int) ev.getX(), (int) ev.getY());
            mDownY = ev.getY();
            mDragging = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /* the row's position when (x, y) is on its icon, else INVALID_POSITION */
    private int on_icon(int x, int y) {
        int pos = pointToPosition(x, y);
        View icon = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition()).findViewById(R.id.icon);
        if (icon == null)
            return INVALID_POSITION;
        Rect r = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        offsetDescendantRectToMyCoords(icon, r);
        return r.contains(x, y) ? pos : INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDropListener != null && mDragPos != INVALID_POSITION) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // past the touch slop the gesture is a drag, not a tap or a scroll
                    if (Math.abs(ev.getY() - mDownY) > mTouchSlop)
                        mDragging = true;
                    if (mDragging)
                        return true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDragging) {
                        mDragging = false;
                        int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                        if (to != INVALID_POSITION)
                            mDropListener.drop(mDragPos, to);
                        mDragPos = INVALID_POSITION;
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
