package dk.zalnonia.telnetlite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView in which a row dragged onto another row calls drop(from, to). A plain tap still
 * reaches the item click listener.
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
            mDragPos = pointToPosition((int) ev.getX(), (int) ev.getY());
            mDownY = ev.getY();
            mDragging = false;
        }
        return super.onInterceptTouchEvent(ev);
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
