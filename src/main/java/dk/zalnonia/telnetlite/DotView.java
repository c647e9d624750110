/*
 * Renders a terminal screen and turns touches and mouse buttons into terminal actions. localdraw
 * paints every character cell of vram into xvt's offscreen canvas, including attributes,
 * line-graphics glyphs, the cursor and a status line. onDraw then copies part of myconfig.realbmp
 * onto the view, scaled by zoom_factor, shifted by x_offset and y_offset, and pushed down by
 * extra_y; check_zoom clamps those values before each copy. onTouch pans, pinch-zooms, scrolls
 * back through history, moves the clipboard selection through telnet_main, and sends function keys
 * for taps on soft-key labels. Use rewrite_screen when cell content changed and reload_screen when
 * only the view mapping changed.
 */
package dk.zalnonia.telnetlite;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DotView extends View implements View.OnTouchListener {
    public boolean show_keyboard_flag2=false;
    public int keyboard_height=0;
    /**
     * Cursor row at the end of the last localdraw; that row is repainted on the next pass so a
     * stale cursor block is cleared.
     */
    private int last_cursor_y=0;
    /**
     * Set on every localdraw call; while it is true, onDraw re-renders all cells before each paint
     * so blinking cells follow telnet_main.blink_mode.
     */
    public boolean has_blink=false;
    public boolean clear_window=false;
    private MySessionActivity telnet_main;
    private static final boolean DEBUG = false, DEBUG2 = false, DEBUG4 = false, DEBUG9 = false, DEBUG99 = false;
    private static final String TAG = "Touch";
    /**
     * Top-left of the visible area, in bitmap pixels; check_zoom keeps both offsets at zero or
     * above and inside the bitmap.
     */
    public int y_offset = 0;
    public int x_offset = 0;
    /**
     * Empty band above the picture, in view pixels; a hold-and-drag in onTouch adjusts it within 0
     * to half the view height.
     */
    public int extra_y = 0;
    /**
     * Bitmap pixels per view pixel: a larger value shows more of the bitmap at a smaller size. The
     * constructor replaces this start value with 5.
     */
    public float zoom_factor = 8;
    private tnvid vram;
    private tnvt xvt;
    private tnvt vt;
    /**
     * True from a one-finger press until a pan moves an offset by more than 10 pixels; only while
     * true can a hold start adjusting extra_y.
     */
    private boolean extra_y_mode = false;
    /**
     * True while a hold-and-drag is adjusting extra_y; it blocks tap handling on release and makes
     * onDraw show an icon.
     */
    private boolean extra_y_dragging = false;
    /**
     * Horizontal free space in view pixels, computed in onDraw; half of it sits left of the
     * picture, so touch mapping subtracts extra / 2.
     */
    private int extra = 0;
    public boolean show_keyboard_flag = false;
    /**
     * Multiplier applied to finger movement when panning. The constructor sets 0.5, 1 or 2 for the
     * three known settings; any other setting leaves 20.
     */
    private float speed_hop = 20;
    private float zoom_factor_last = 0.0f ;
    public void check_cursor() {
    }
    /**
     * xvt and vt are given the same tnvt object, so cursor reads and drawing surfaces come from
     * one source.
     */
    public DotView(Context context, tnvid vi, tnvt vt, MySessionActivity telnet_main) {
        super(context);
        xvt = vt;
        vram = vi;
        this.vt = vt;
        this.telnet_main = telnet_main;
        // Registers this view as its own touch listener so every touch event reaches onTouch.
        setOnTouchListener(this);
        zoom_factor = 5;
        if (myconfig.param_scroll_speed.equals("Low")) speed_hop=0.5f;
        if (myconfig.param_scroll_speed.equals("Normal")) speed_hop=1.0f;
        if (myconfig.param_scroll_speed.equals("High")) speed_hop=2.0f;
        // extra_y is forced to zero unless myconfig.fxx_offset is set.
        if (! myconfig.fxx_offset) extra_y=0;
    }
    GestureDetector gestureScanner;
    /**
     * Set when a primary-button press ends clipboard mode, so the matching ACTION_UP is swallowed
     * and does not count as a tap.
     */
    public boolean ignore_next_mouse_up=false;

    /**
     * Dispatches on the masked action, and the method returns true on every path, so the view
     * consumes the whole gesture. Touch positions map to bitmap pixels as (x - extra/2) *
     * zoom_factor + x_offset and (y - extra_y) * zoom_factor + y_offset, then to 1-based cells by
     * dividing by the character size and adding 1. For example, with zoom 2, x_offset 100, extra 0
     * and x = 50, the bitmap x is 200; with charWidth 10 that is column 21.
     */
    public boolean onTouch(View v, MotionEvent m) {
        // Pointer-indexed coordinates come from the wrapper; the raw event m is still used for
        // mouse button state.
        WrapMotionEvent event = WrapMotionEvent.wrap(m);

        int mousex;
        int mousey;
        int chx,chy;
        // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match whichever
        // finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Button state must equal the single button exactly, so a press with both buttons
                // held matches neither branch and is treated as a touch.
                if (m.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                    telnet_main.rightclick_menu();
                    return true;
                }
                // A primary click toggles clipboard mode. If a selection is active, it ends it and
                // swallows the release. Otherwise it starts one and records the press point so
                // ACTION_UP can tell a click from a drag.
                if (m.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                    // Primary button press
                    if (telnet_main.mouse_active) {
                        real_mouse_left_down=false;
                        ignore_next_mouse_up=true;
                        telnet_main.stop_clipboard_mode();
                    } else {
                        real_mouse_left_down=true;
                        telnet_main.start_clipboard_mode(false);
                        downstart.set(event.getX(), event.getY());
                    }
                    return true;
                }
                // With a selection active, a finger press moves the selection end to the touched
                // cell; cells outside 1..132 by 1..27 are ignored.
                if (telnet_main.mouse_active) {
                    mousex = (int) ((event.getX() - extra / 2) * zoom_factor) + x_offset;
                    mousey = (int) ((event.getY() - extra_y) * zoom_factor) + y_offset;
                    chx = mousex / xvt.charWidth + 1;
                    chy = mousey / xvt.charHeight + 1;
                    if (chx < 1 || chx > 132) return true;
                    if (chy < 1 || chy > 27) return true;
                    telnet_main.clipboard_newpos(chx, chy);
                    return true;
                } else {
                    // Press time used by ACTION_MOVE to detect a hold longer than 300 ms.
                    lastdragtime = event.getEventTime();
                }
                savedMatrix.set(matrix);
                // start is the reference for incremental panning and moves with each event.
                // downstart stays at the press point for the tap and hold tests.
                start.set(event.getX(), event.getY());
                downstart.set(event.getX(), event.getY());
                mode = DRAG;
                extra_y_mode = true;
                extra_y_dragging = false;
                break;
            // A further finger either toggles the action bar (three or more pointers) or prepares
            // a pinch.
            case MotionEvent.ACTION_POINTER_DOWN:
                // three or more fingers toggle the action bar
                if (event.getPointerCount() > 2) {
                    ActionBar actionBar = telnet_main.getActionBar();
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                    return true;
                }
                // Zeroing the press time disables hold-to-adjust for the rest of the gesture.
                lastdragtime = 0;
                oldDist = spacing(event);
                zoom_factor_last=zoom_factor;

                // Resetting downstart makes the tap test on release fail after a pinch, unless the
                // finger lifts near the view's top-left corner.
                downstart.set(0, 0);
                // Fingers closer than 10 pixels do not enter ZOOM; mode stays DRAG from the first
                // finger.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (ignore_next_mouse_up) {
                    ignore_next_mouse_up=false;
                    return true;
                }
                // While a selection is active, only the release of a real primary click goes on to
                // tap handling. A touch release, or a mouse release more than 6 pixels from the
                // press, returns and keeps the selection.
                if (telnet_main.mouse_active) {
                    if (real_mouse_left_down==false) return true;
                    if (mydiff(downstart.x, event.getX()) > 6 || mydiff(downstart.y, event.getY()) > 6) {
                        real_mouse_left_down=false;
                        return true;
                    }
                    telnet_main.stop_clipboard_mode();
                    real_mouse_left_down=false;
                }
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                ignore_next_mouse_up=false;
                mode = NONE;
                lastdragtime = 0;
                // A tap is a release within 16 pixels of the press point on both axes.
                if (mydiff(event.getX(), downstart.x) < 16 && mydiff(event.getY(), downstart.y) < 16) {
                    mousex = (int) ((event.getX() - extra / 2) * zoom_factor) + x_offset;
                    mousey = (int) ((event.getY() - extra_y) * zoom_factor) + y_offset;
                    long tx = event.getEventTime();
                    if (!extra_y_dragging) {
                        // Taps within 450 ms of the last recorded plain-cell tap are ignored;
                        // lastclicktime 0 means none has been recorded.
                        if (lastclicktime == 0 || (tx - lastclicktime) >= 450) {
                            chx = mousex / xvt.charWidth + 1;
                            chy = mousey / xvt.charHeight + 1;
                            if (chx < 1 || chx > 132) break;
                            if (chy < 1 || chy > 27) break;
                            // Line arrays are indexed from column 1; each entry holds the
                            // character in the low byte and attribute bits above it.
                            int[] arr = vram.read_line(chy);
                            int u1 = arr[chx];
                            // tap on a soft key label: its number follows the start of the label
                            if ((u1 & vram.HOTSPOT) == vram.HOTSPOT) {
                                // Walks left over HOTSPOT cells to the first cell without the bit,
                                // or to column 0. The label digits are then read two and three
                                // cells to the right of that cell. Example: the walk stops at
                                // column 10, and columns 12 and 13 hold '1' and '2'; numb becomes
                                // 12 and F12 is sent with code 33.
                                while (chx > 0) {
                                    if ((arr[chx] & vram.HOTSPOT) != vram.HOTSPOT)
                                        break;
                                    chx--;
                                }
                                char c1 = (char) (arr[chx + 2] & 0xff);
                                chx = chx + 3;
                                char c2 = (char) (arr[chx] & 0xff);
                                int numb = 0;
                                // A non-digit in either place is skipped. One digit alone gives a
                                // single-digit number, and two non-digits give 0, which matches no
                                // case.
                                if (c1 >= 48 && c1 <= 57) numb = c1 - 48;
                                if (c2 >= 48 && c2 <= 57) numb = numb * 10 + (c2 - 48);
                                // The toast appears 100 pixels above the touch point, but never
                                // above y = 20.
                                int show_x = (int) event.getX();
                                int show_y = (int) event.getY() - 100;
                                if (show_y < 20) show_y = 20;
                                // Label number n in 1..20 sends function key code 21 + n with name
                                // "Fn"; any other number does nothing.
                                switch (numb) {
                                    case 1:
                                        telnet_main.do_function_key(22, "F1");
                                        telnet_main.do_a_toast("F1", show_x, show_y);
                                        break;
                                    case 2:
                                        telnet_main.do_function_key(23, "F2");
                                        telnet_main.do_a_toast("F2", show_x, show_y);
                                        break;
                                    case 3:
                                        telnet_main.do_function_key(24, "F3");
                                        telnet_main.do_a_toast("F3", show_x, show_y);
                                        break;
                                    case 4:
                                        telnet_main.do_function_key(25, "F4");
                                        telnet_main.do_a_toast("F4", show_x, show_y);
                                        break;
                                    case 5:
                                        telnet_main.do_function_key(26, "F5");
                                        telnet_main.do_a_toast("F5", show_x, show_y);
                                        break;
                                    case 6:
                                        telnet_main.do_function_key(27, "F6");
                                        telnet_main.do_a_toast("F6", show_x, show_y);
                                        break;
                                    case 7:
                                        telnet_main.do_function_key(28, "F7");
                                        telnet_main.do_a_toast("F7", show_x, show_y);
                                        break;
                                    case 8:
                                        telnet_main.do_function_key(29, "F8");
                                        telnet_main.do_a_toast("F8", show_x, show_y);
                                        break;
                                    case 9:
                                        telnet_main.do_function_key(30, "F9");
                                        telnet_main.do_a_toast("F9", show_x, show_y);
                                        break;
                                    case 10:
                                        telnet_main.do_function_key(31, "F10");
                                        telnet_main.do_a_toast("F10", show_x, show_y);
                                        break;
                                    case 11:
                                        telnet_main.do_function_key(32, "F11");
                                        telnet_main.do_a_toast("F11", show_x, show_y);
                                        break;
                                    case 12:
                                        telnet_main.do_function_key(33, "F12");
                                        telnet_main.do_a_toast("F12", show_x, show_y);
                                        break;
                                    case 13:
                                        telnet_main.do_function_key(34, "F13");
                                        telnet_main.do_a_toast("F13", show_x, show_y);
                                        break;
                                    case 14:
                                        telnet_main.do_function_key(35, "F14");
                                        telnet_main.do_a_toast("F14", show_x, show_y);
                                        break;
                                    case 15:
                                        telnet_main.do_function_key(36, "F15");
                                        telnet_main.do_a_toast("F15", show_x, show_y);
                                        break;
                                    case 16:
                                        telnet_main.do_function_key(37, "F16");
                                        telnet_main.do_a_toast("F16", show_x, show_y);
                                        break;
                                    case 17:
                                        telnet_main.do_function_key(38, "F17");
                                        telnet_main.do_a_toast("F17", show_x, show_y);
                                        break;
                                    case 18:
                                        telnet_main.do_function_key(39, "F18");
                                        telnet_main.do_a_toast("F18", show_x, show_y);
                                        break;
                                    case 19:
                                        telnet_main.do_function_key(40, "F19");
                                        telnet_main.do_a_toast("F19", show_x, show_y);
                                        break;
                                    case 20:
                                        telnet_main.do_function_key(41, "F20");
                                        telnet_main.do_a_toast("F20", show_x, show_y);
                                        break;
                                    default:
                                }
                            } else {
                                // Only taps on plain cells record a click time, so soft-key taps
                                // are not held back by the 450 ms rule.
                                lastclickx1 = mousex;
                                lastclicky1 = mousey;
                                lastclicktime = tx;
                            }
                        }
                    }
                }
                // Clears the hold-and-drag state so the icon disappears and the next release is
                // handled as a normal tap.
                extra_y_dragging = false;
                reload_screen();
                break;
            case MotionEvent.ACTION_MOVE:
                // In scroll-back mode, each move event scrolls one line and ignores distance. A
                // finger moving down goes one line further back, and up goes one line forward.
                // downstart then follows the finger.
                if (vram.scroll_back_mode) {
                    if (event.getY() - downstart.y > 0) {
                        change_scroll(-1);
                    } else {
                        change_scroll(1);
                    }
                    rewrite_screen();
                    downstart.y = event.getY();
                    return true;
                }
                // While a selection is active, dragging moves its end cell; positions outside the
                // cell range fall through to the final return.
                if (telnet_main.mouse_active) {
                    mousex = (int) ((event.getX() - extra / 2) * zoom_factor);
                    mousex = mousex + x_offset;
                    mousey = (int) ((event.getY() - extra_y) * zoom_factor);
                    mousey = mousey + y_offset;
                    chx = mousex / xvt.charWidth + 1;
                    chy = mousey / xvt.charHeight + 1;
                    if (chx < 1 || chx > 132) break;
                    if (chy < 1 || chy > 27) break;
                    telnet_main.clipboard_newpos(chx,chy);
                    return true;
                }
                if (mode == DRAG) {
                    int actual_height = super.getHeight();
                    long tx = event.getEventTime();
                    // a long press without movement drags the top offset (extra_y)
                    if (lastdragtime != 0 && extra_y_mode) {
                        if ((tx - lastdragtime) > 300) {
                            if (mydiff(event.getX(), downstart.x) < 20) {
                                if (mydiff(event.getY(), downstart.y) < 20) {
                                    if (telnet_main.mouse_active) return true;
                                    mousey = (int) (event.getY() * zoom_factor);
                                    mousey = mousey + y_offset;
                                    calc_mouse_offset(mousey);
                                    extra_y_dragging = true;
                                    if (event.getY() > downstart.y) {
                                        extra_y = (int) (extra_y + (event.getY() - downstart.y));
                                    } else {
                                        extra_y = (int) (extra_y - (downstart.y - event.getY()));
                                    }
                                    // Keeps the top band between zero and half the view height.
                                    if (extra_y < 0) extra_y = 0;
                                    if (extra_y > (actual_height / 2)) extra_y = actual_height / 2;
                                    downstart.set(event.getX(), event.getY());
                                    reload_screen();
                                    return true;
                                }
                            }
                        }
                    }
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
                    int oldx = x_offset;
                    int oldy = y_offset;
                    // Offsets move opposite to the finger and are scaled by speed_hop, not by
                    // zoom. Example: a 10-pixel move right with speed_hop 2 lowers x_offset by 20
                    // bitmap pixels. check_zoom later clamps the result.
                    x_offset = (int) (x_offset - (event.getX() - start.x) * speed_hop);
                    y_offset = (int) (y_offset - (event.getY() - start.y) * speed_hop);
                    // Moving more than 10 pixels in one step ends the chance to start a
                    // hold-and-drag in this gesture, unless one is already running.
                    if (mydiff(x_offset, oldx) > 10 || mydiff(y_offset, oldy) > 10) {
                        if ( ! extra_y_dragging ) {
                            extra_y_mode = false;
                        }
                    }
                    start.set(event.getX(), event.getY());
                    reload_screen();
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    downstart.set(0,0);
                    if (newDist > 10f) {
                        // With a fixed font size set, pinching changes nothing.
                        if (myconfig.param_fixedfont) {
                            break;
                        }
                        matrix.set(savedMatrix);
                        double mzx = x_offset + (zoom_factor * super.getWidth() / 2.0);
                        double mzy = y_offset + (zoom_factor * super.getHeight() / 2.0);
                        zoom_factor = zoom_factor + (oldDist - newDist) / 200 ;
                        // Lower bound for zoom; check_zoom sets the upper bound by fitting the
                        // bitmap to the view.
                        if (zoom_factor < 0.25f) zoom_factor = 0.25f;
                        oldDist = newDist;
                        x_offset = (int) (mzx - zoom_factor * super.getWidth() / 2.0);
                        y_offset = (int) (mzy - zoom_factor * super.getHeight() / 2.0);
                        reload_screen();
                        reload_screen();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Sets zoom from the configured size in tenths, so 15 gives 1.5. It then shifts the offsets
     * back by half the visible extent; negative results are set to zero by check_zoom on the next
     * draw.
     */
    void change_fixed_zoom() {
        if (myconfig.param_fixedfont) {
            zoom_factor = (float)myconfig.param_fixed_font_size/10 ;
            x_offset = (int) (x_offset - (zoom_factor * super.getWidth() / 2.0));
            y_offset= (int) (y_offset  - (zoom_factor * super.getHeight() / 2.0));
            reload_screen();
            reload_screen();
        }
    }

    /**
     * scroll_index_pp counts lines scrolled back from the live screen, and scroll_index is the
     * matching position in a ring of VRAM_MAX_Y lines. val -1 goes one line further back and val 1
     * goes one line forward. The call does nothing if the count would reach SCROLL_BUF_SIZE or
     * drop below zero. When the index passes either end, it wraps: an index of -1 becomes
     * VRAM_MAX_Y - 1.
     */
    void change_scroll(int val) {
        if (vram.scroll_index_pp - val >= vram.SCROLL_BUF_SIZE) return;
        if (vram.scroll_index_pp - val < 0) return;
        vram.scroll_index = vram.scroll_index + val;
        vram.scroll_index_pp = vram.scroll_index_pp - val;
        if (vram.scroll_index < 0) vram.scroll_index = vram.VRAM_MAX_Y + vram.scroll_index;
        if (vram.scroll_index >= vram.VRAM_MAX_Y) vram.scroll_index = vram.scroll_index - vram.VRAM_MAX_Y;
    }

    /**
     * Midpoint of the first two pointers.
     */
    private void midPoint(PointF point, WrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Straight-line distance between the first two pointers, in view pixels.
     */
    private float spacing(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // For zooming
    static final int NONE = 0, DRAG = 1, ZOOM = 2;
    /**
     * DRAG is set by a first finger, ZOOM by a second finger more than 10 pixels away, and NONE by
     * any release.
     */
    int mode = NONE;
    PointF start = new PointF();
    PointF downstart = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    Matrix matrix = new Matrix(), savedMatrix = new Matrix();

    /**
     * Zero means no hold is being timed.
     */
    long lastdragtime=0;
    long lastclicktime=0;
    int lastclickx1=0, lastclicky1=0;

    /**
     * True between a primary press that started a selection and its release.
     */
    public boolean real_mouse_left_down=false;

    /**
     * Re-renders the cells when the view size changes, then requests a repaint.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rewrite_screen();
    }

    /**
     * Each frame fills the view with the border colour, re-renders cells while has_blink is set,
     * and clamps zoom and offsets. It then scales the bitmap region that starts at the offsets
     * into a destination rectangle. The canvas clips whatever falls outside the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // With myconfig.scrollscreen set, the picture is always shown from its top-left corner.
        if (myconfig.scrollscreen) {
            x_offset=0;
            y_offset=0;
        }
        if (has_blink) {
            localdraw();
        }
        int width=super.getWidth();
        int height=super.getHeight();
        xvt.textPaint.setColor(myconfig.param_color_border);
        canvas.drawRect(0, 0, width, height, xvt.textPaint);
        if (myconfig.realbmp == null)
            return;
        check_zoom();

        extra=(int )(zoom_factor*super.getWidth()-xvt.bmp_width);
        // Free width is view width minus the scaled bitmap width, with zero as the floor. Example:
        // view 1080, bitmap 1320, zoom 2 gives 1080 - 660 = 420, so the picture starts 210 pixels
        // from the left.
        extra=(int )(super.getWidth()-xvt.bmp_width/zoom_factor);
        if (extra < 0) extra=0;
        int dst_bottom=extra_y + (int )((xvt.bmp_height-y_offset)/zoom_factor);
        // The destination size is the source size divided by zoom_factor on both axes, so the
        // picture keeps its aspect ratio; it starts at the left margin and extra_y.
        r_til.set(extra/2,extra_y,(int )((xvt.bmp_width-x_offset)/zoom_factor+(extra/2)),dst_bottom );
        r_fra.set(x_offset,y_offset, xvt.bmp_width,
                xvt.bmp_height);
        canvas.drawBitmap(myconfig.realbmp, r_fra, r_til, null);
        // The icon marks a hold-and-drag in progress; its resource is decoded again on every frame
        // that shows it.
        if (extra_y_dragging && ! telnet_main.mouse_active) {
            Bitmap down = BitmapFactory.decodeResource(getResources(), R.drawable.opned);
            canvas.drawBitmap(down,10,10, null);
        }
        // Clears the update flag once a frame has been drawn.
        if ( paint_update_flag ) paint_update_flag=false;
        super.onDraw(canvas);
    }

    /**
     * Clamps zoom_factor so the view never shows more than the bitmap. In landscape, and in
     * portrait when myconfig.param_pzoom is set and the font is not fixed, it fits the height
     * below extra_y. In all other portrait cases it fits the width. Example: view height 600,
     * extra_y 100, bitmap height 1000, zoom 3 gives 1500 > 1000, so zoom becomes 2 and the offsets
     * reset.
     */
    public void check_zoom() {
        float f=super.getWidth();
        float f2=super.getHeight();
        if ((x_offset < 0)) x_offset = 0;
        if ((y_offset < 0)) y_offset = 0;
        if (telnet_main.is_landscape && ((f2-extra_y) * zoom_factor > xvt.bmp_height) ) {
            zoom_factor = (float) (xvt.bmp_height) / (f2-extra_y);
            x_offset = y_offset = 0;
        }
        if ( ! telnet_main.is_landscape ) {
            if ( myconfig.param_pzoom && ! myconfig.param_fixedfont) {
                if ((f2-extra_y) * zoom_factor > xvt.bmp_height) {
                    zoom_factor = (float) (xvt.bmp_height) / (f2-extra_y);
                    x_offset = y_offset = 0;
                }
            } else {
                if (f * zoom_factor > xvt.bmp_width) {
                    zoom_factor = (float) (xvt.bmp_width) / f;
                    x_offset = y_offset = 0;
                }
            }
        }
        // The zoom_factor > 0 check guards the divisions. Any axis that fits completely gets
        // offset zero. Otherwise the offset is pulled back so the visible area ends at the
        // bitmap's bottom or right edge.
        if (zoom_factor > 0) {
            if ((xvt.bmp_height/zoom_factor) <= (f2-extra_y)) {
                y_offset = 0;
            }
            if ((xvt.bmp_width/zoom_factor) <= (f) ) x_offset=0;
            if ( (zoom_factor * (f2-extra_y) + y_offset) > xvt.bmp_height ) {
                y_offset = (int) (xvt.bmp_height - zoom_factor * (f2-extra_y));
                if ( y_offset < 0 ) y_offset = 0;
            }
            if ( (zoom_factor * f + x_offset) > xvt.bmp_width ) {
                x_offset = (int) (xvt.bmp_width - zoom_factor * f);
            }
            if (x_offset < 0) x_offset = 0;
            if (y_offset < 0) y_offset = 0;
        }
        // husk_height is the scaled full bitmap height plus the top band. When it changes in
        // portrait, with portrait keys and bund active, telnet_main.reset_bund runs.
        int old_husk_height=myconfig.husk_height;
        if ( xvt.bmp_height != 0 ) {
            myconfig.husk_height=(int ) (xvt.bmp_height/zoom_factor) + extra_y;
        }
        if (old_husk_height != myconfig.husk_height) {
            if (myconfig.param_portrait_keys && telnet_main.bund_active ) {
                if ( ! telnet_main.is_landscape) {
                    telnet_main.reset_bund();
                }
            }
        }
    }
    /**
     * Used when cell content changed: re-renders into the offscreen canvas, then requests onDraw.
     */
    public void rewrite_screen() {
        localdraw();
        invalidate();
    }

    /**
     * Used when only the zoom, the offsets or extra_y changed; onDraw rescales the existing
     * bitmap.
     */
    public void reload_screen() {
        invalidate();
    }
    /**
     * Absolute difference; the int overload also returns a float.
     */
    private float mydiff(float f1, float f2) {
        if (f1>f2) { return f1-f2; } else { return f2-f1; }
    }
    private float mydiff(int f1, int f2) {
        if (f1>f2) { return f1-f2; } else { return f2-f1; }
    }
    private int calc_mouse_offset(int mousey) {
        return mousey;
    }
    /**
     * Scans every row and column for a blinking cell. On the first blinking cell in a row, it
     * marks that row dirty and sets col to 999 to end the scan of that row. Returns whether any
     * cell blinks.
     */
    public boolean blink_in_use() {
        boolean found_blink=false;
        int rowi=1;
        while ( rowi <=vram.HEIGHT ) {
            int ss[]=vram.read_line(rowi);
            int col=1;
            while ( col <=vram.WIDTH) {
                // 0x400 is the blink attribute
                if ( (ss[col] & vram.DISPLAY_BLINKING) == vram.DISPLAY_BLINKING) {
                    vram.d_status[rowi]=true;col=999;found_blink=true;
                }
                col++;
            }
            rowi++;
        }
        return found_blink;
    }
    /**
     * Sets the shared paint colour as a side effect, so later draws must set their own colour.
     */
    void do_a_line(int col, int xa, int ya, int xb, int yb) {
        xvt.textPaint.setColor(col);
        xvt.mycanvas.drawLine(xa,ya,xb,yb, xvt.textPaint);

    }
    /**
     * Marks every row dirty before the loop, so each call clears the whole bitmap and repaints
     * every row. Cells are grouped into runs with equal attribute bits so text is drawn with one
     * drawText per run.
     */
    void localdraw() {
        has_blink=true;
        int row;
        int col;
        char kk;
        char chscreen[] = new char[vram.WIDTH+1];
        // has_blink is already set even when this early return is taken.
        if (xvt == null || xvt.mycanvas == null )
            return;
        telnet_main.load_mouse_area();
        row=1;
        while ( row <= vram.HEIGHT ) {
            vram.d_status[row]=true;
            row++;
        }
        clear_window = false;
        xvt.textPaint.setColor(myconfig.param_color_bg);
        xvt.mycanvas.drawRect(0, 0, xvt.bmp_width, xvt.bmp_height, xvt.textPaint);
        int cursor_ycor = vt.ycor;
        int cursor_xcor = vt.xcor;
        boolean show_cursor = telnet_main.vt.get_cursor_on();
        row = 1;
        while ( row <= vram.HEIGHT) {
            if (vram.d_status[row] || last_cursor_y == row || cursor_ycor == row) {
                vram.d_status[row] = false;
                int ss[] = vram.read_line(row);
                // 0x1000 marks the cursor cell
                if (row == cursor_ycor) ss[cursor_xcor] = ss[cursor_xcor] | vram.DISPLAY_CURSOR;
                col = 1;
                while (col <= vram.WIDTH) {
                    // The low byte of each cell is copied into chscreen so drawText can take a
                    // slice of it for a whole run.
                    kk = (char) (ss[col] & 0xff);
                    chscreen[col] = kk;
                    col++;
                }
                col = 1;
                while (col <= vram.WIDTH) {
                    // Attributes are bits 8 to 23, and the run's first cell decides colours for
                    // the whole run. Example: columns 5 to 8 share attributes and column 9
                    // differs, so column 5 starts a 4-cell run and col then jumps to 9. The cursor
                    // bit is inside this mask, so the cursor cell always forms its own run. Column
                    // WIDTH is never added to an earlier run.
                    int run_attr = ss[col] & 0xffff00;
                    // 0x2000 marks a line graphics character
                    boolean draw_graph = ((ss[col] & vram.DISPLAY_GRAFIK) == vram.DISPLAY_GRAFIK);
                    // run_length counts following cells with the same attributes
                    int run_length = 1;
                    // Graphics cells always form runs of 1 because each glyph is drawn with lines.
                    if (!draw_graph) {
                        int col_test = col + 1;
                        while (col_test < vram.WIDTH && run_attr == (ss[col_test] & 0xffff00)) {
                            run_length++;
                            col_test++;
                        }
                    }
                    boolean blink_on = false;
                    int tcol = myconfig.param_color_fg;
                    // blink (0x400)
                    if ((ss[col] & vram.DISPLAY_BLINKING) == vram.DISPLAY_BLINKING && telnet_main.blink_mode) {
                        tcol = myconfig.param_color_bg;
                        blink_on = true;
                    }
                    int tcol_bg = myconfig.param_color_bg;
                    // bold (0x100)
                    if ((ss[col] & vram.DISPLAY_INCREASED) == vram.DISPLAY_INCREASED && !blink_on) tcol = myconfig.param_color_bold;
                    // selected (0x8000)
                    if ((ss[col] & vram.DISPLAY_MOUSE_REVERSE) == vram.DISPLAY_MOUSE_REVERSE) {
                        tcol_bg = myconfig.param_color_select;
                        xvt.textPaint.setColor(tcol_bg);
                        xvt.mycanvas.drawRect((col - 1) * xvt.charWidth,
                                (row - 1) * xvt.charHeight,
                                ((col - 1) * xvt.charWidth) + (run_length * xvt.charWidth),
                                row * xvt.charHeight, xvt.textPaint);
                    }
                    // In reverse video, the whole run is filled with the text colour, or the
                    // cursor colour on a shown cursor cell. Text is then drawn in tcol_bg, which
                    // is the background or selection colour.
                    if ((ss[col] & vram.DISPLAY_REVERSE) == vram.DISPLAY_REVERSE) {
                        // inverted cell: filled with the text color, text drawn in the background color
                        if ((ss[col] & vram.DISPLAY_CURSOR) == vram.DISPLAY_CURSOR && show_cursor) {
                            xvt.textPaint.setColor(myconfig.param_color_cursor);
                        } else {
                            xvt.textPaint.setColor(tcol);
                        }
                        xvt.mycanvas.drawRect((col - 1) * xvt.charWidth,
                                (row - 1) * xvt.charHeight,
                                ((col - 1) * xvt.charWidth) + (run_length * xvt.charWidth),
                                row * xvt.charHeight, xvt.textPaint);
                    } else {
                        // A normal cursor is a block from the ascent line to the cell bottom,
                        // inset 1 pixel on the left and 2 on the right, shown only when not
                        // scrolled back.
                        if (((ss[col] & vram.DISPLAY_CURSOR) == vram.DISPLAY_CURSOR) && (show_cursor) && (vram.scroll_index_pp == 0)) {
                            xvt.textPaint.setColor(myconfig.param_color_cursor);
                            xvt.mycanvas.drawRect((col - 1) * xvt.charWidth + 1,
                                    row * xvt.charHeight - xvt.charAscent,
                                    col * xvt.charWidth - 2,
                                    row * xvt.charHeight, xvt.textPaint);
                        }
                        tcol_bg = tcol;
                    }
                    // from here tcol_bg is the color the text is drawn in
                    if ((ss[col] & vram.DISPLAY_UNDERSCORE) == vram.DISPLAY_UNDERSCORE) {
                        xvt.textPaint.setColor(tcol_bg);
                        int xco=(col-1) * xvt.charWidth;
                        int xco2=((col-1) * xvt.charWidth) + (run_length * xvt.charWidth);
                        xvt.mycanvas.drawLine(xco,
                                row * xvt.charHeight-1,
                                xco2,
                                row * xvt.charHeight-1, xvt.textPaint);
                    }
                    kk = chscreen[col];
                    // Graphics cells from '_' to '~' are drawn as lines through the cell's
                    // vertical and horizontal midlines. 'a' fills the cell with vertical lines,
                    // 'o' draws along the top edge, and 's' draws 2 pixels above the bottom.
                    // Characters in this range with no case draw nothing.
                    if (draw_graph && kk >= '_' && kk < '\u007f') {
                        int tempx = (col - 1) * xvt.charWidth;
                        int lowmat = row * xvt.charHeight;
                        int topcalc = lowmat - xvt.charHeight;
                        int mid_y = topcalc + (xvt.charHeight / 2);
                        int botcalc = lowmat;
                        int sd;
                        switch (kk) {
                            case 'j':
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth / 2, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, mid_y);
                                break;
                            case 'k':
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth / 2, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, mid_y, tempx + xvt.charWidth / 2, botcalc);
                                break;
                            case 'l':
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, mid_y, tempx + xvt.charWidth, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, mid_y, tempx + xvt.charWidth / 2, botcalc);
                                break;
                            case 'm':
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, mid_y, tempx + xvt.charWidth, mid_y);
                                break;
                            case 'n':
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, botcalc);
                                break;
                            case 'o':
                                do_a_line(tcol_bg, tempx, topcalc, tempx + xvt.charWidth, topcalc);
                                break;
                            case 'q':
                            case 'r':
                            case 'p':
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth, mid_y);
                                break;
                            case 't':
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, botcalc);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, mid_y, tempx + xvt.charWidth, mid_y);
                                break;
                            case 'x':
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, botcalc);
                                break;
                            case 'v':
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, mid_y);
                                break;
                            case 'w':
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth, mid_y);
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, mid_y, tempx + xvt.charWidth / 2, botcalc);
                                break;
                            case 'a':
                                sd = 0;
                                while (sd < xvt.charWidth) {
                                    do_a_line(tcol_bg, tempx + sd, topcalc, tempx + sd, botcalc);
                                    sd++;
                                }
                                break;
                            case 's':
                                sd = 0;
                                do_a_line(tcol_bg, tempx + sd, topcalc + (xvt.charHeight - 2), tempx + sd + xvt.charWidth, topcalc + (xvt.charHeight - 2));
                                break;
                            case 'u':
                                do_a_line(tcol_bg, tempx + xvt.charWidth / 2, topcalc, tempx + xvt.charWidth / 2, botcalc);
                                do_a_line(tcol_bg, tempx, mid_y, tempx + xvt.charWidth / 2, mid_y);
                                break;
                        }
                    } else {
                        // Draws run_length characters from chscreen starting at col; the baseline
                        // is the cell bottom minus the font descent.
                        xvt.textPaint.setColor(tcol_bg);
                        xvt.mycanvas.drawText(chscreen, col, run_length, (col - 1) * xvt.charWidth,
                                row * xvt.charHeight - xvt.charDescent, xvt.textPaint);
                    }
                    col += run_length;
                }
                if (row == cursor_ycor) ss[cursor_xcor] = ss[cursor_xcor] & ~vram.DISPLAY_CURSOR;
            } // if d_status
            row++;
        } // for rows
        // The status line goes after the last row. A red bar fills the bitmap's bottom character
        // row, starting 4 pixels below its top. The text from vt.getdisp25 is placed on row HEIGHT
        // + 1, since row ends the loop at that value. telnet_main.disp25 is then cleared.
        last_cursor_y=cursor_ycor;
        xvt.textPaint.setColor(Color.RED);
        xvt.mycanvas.drawRect(0,xvt.bmp_height-xvt.charHeight+4,xvt.bmp_width,xvt.bmp_height-xvt.charHeight+xvt.charHeight,
                xvt.textPaint);
        xvt.textPaint.setColor(Color.WHITE);
        xvt.mycanvas.drawText(vt.getdisp25(telnet_main.online),xvt.charWidth,
                (row)* xvt.charHeight - xvt.charDescent,xvt.textPaint);
        telnet_main.disp25 = false;

    }
    /**
     * volatile makes writes from other threads visible to the UI thread, which clears the flag in
     * onDraw.
     */
    public volatile boolean paint_update_flag = false;
    /**
     * Destination rectangle in view pixels, reused on each draw; r_fra holds the matching source
     * region in bitmap pixels.
     */
    Rect r_til = new Rect(0, 0, 0, 0);

    Rect r_fra = new Rect(0, 0, 0, 0);
}
