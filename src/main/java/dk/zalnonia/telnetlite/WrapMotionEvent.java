/*
 * Holds one MotionEvent and forwards each getter to it unchanged. The static wrap method is the
 * factory, and the protected constructor and field leave room for subclasses. The getters that
 * take a pointer index pass it straight through, so the index must be below getPointerCount.
 */
package dk.zalnonia.telnetlite;

import android.view.MotionEvent;

/**
 * A thin wrapper over the MotionEvent it wraps.
 */
public class WrapMotionEvent {
    protected MotionEvent event;

    protected WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    public int getAction() {
        return event.getAction();
    }

    public float getX() {
        return event.getX();
    }

    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY() {
        return event.getY();
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public long getEventTime() {
        return event.getEventTime();
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }
}
