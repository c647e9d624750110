/*
 * Emulates a VT100 terminal with a VT52 mode. Text from the host goes through write, which uses
 * the parser state in stateevent to hand each character to check_normal or to one of the
 * escape-sequence handlers. Those handlers update the cursor (xcor, ycor), the modes and the cells
 * written through vram. Replies the host asks for and the bytes of pressed keys collect in the
 * shared response_data buffer with response set, and read hands that buffer out once. keypressed
 * turns virtual key codes into bytes, using the current modes or the strings configured in
 * myconfig. init must run first: it stores the activity and vram that the other methods
 * dereference, resets all state, and builds the paint, cell size and drawing bitmap.
 */
package dk.zalnonia.telnetlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

/**
 * DEC VT100 terminal emulation
 */
@SuppressWarnings("ALL")
public class tnvt {
	private final boolean DEBUG = false;

	/**
	 * write clears this flag once the cursor stands at (api_wait_x, api_wait_y) after any
	 * processed character, so a caller can set all three and poll the flag to wait for the host to
	 * move the cursor there; the coordinates are 1-based like xcor and ycor.
	 */
	public boolean api_wait_cursor = false;
	public int api_wait_x = 1;
	public int api_wait_y = 1;

	/**
	 * Control characters acted on by check_normal; any other value below 32 arriving in normal
	 * state is dropped without effect.
	 */
	private static final char BELL = 0x07;
	private static final char BS = 0x08;
	private static final char CR = 0x0D;
	private static final char LF = 0x0A;
	private static final char TAB = 0x09;
	private static final char ESC = 0x1B;
	/**
	 * Sent back as the whole reply when the host sends control character 5; each of its characters
	 * is truncated to a single byte.
	 */
	public String enq_name = "vtclient";

	/**
	 * Parser states held in stateevent, from which write picks the handler for each character.
	 * Every escape handler except check_esc_keys first falls back to STATE_NORMAL, so a sequence
	 * ends unless the handler sets a state again.
	 */
	private static final byte STATE_NORMAL = 0;
	private static final byte STATE_ESC = 1;
	private static final byte STATE_ESC_BRACKET = 2;
	private static final byte STATE_FILLSCRN = 3;
	private static final byte STATE_G0SET = 4;
	private static final byte STATE_G1SET = 5;
	private static final byte STATE_ESC_CURSOR = 6;
	private static final byte STATE_ESC_KEYS = 7;
	private static final byte STATE_UNICODE_1 = 8;
	private static final byte STATE_UNICODE_2 = 9;

	/**
	 * CTRLN makes g1 the set in chrmode and CTRLO makes it g0; chrmode then applies to the
	 * following printable characters.
	 */
	private static final char CTRLN = 0xe;
	private static final char CTRLO = 0xf;
	private static final char LEDON = 0x2;
	private static final char LEDOFF = 0x1;

	// these are the virtual keystrokes
	public static final int KEY_ENTER = 0x2e;
	/**
	 * Virtual key codes for keypressed. Every code except KEY_ENTER can also serve as the index
	 * into myconfig.key_array through get_user_key, which accepts only 0 to 99.
	 */
	public static final int KEY_PGUP = 0x31;
	public static final int KEY_PGDN = 0x32;
	public static final int KEY_UP = 0x33;
	public static final int KEY_DOWN = 0x34;
	public static final int KEY_LEFT = 0x35;
	public static final int KEY_RIGHT = 0x36;
	public static final int KEY_DELETE = 0x37;
	public static final int KEY_TAB = 0x38;
	public static final int KEY_ESC = 0x39;
	public static final int KEY_DEL = 0x3a;
	public static final int KEY_HOME = 0x3b;
	public static final int KEY_INSERT = 0x3c;
	public static final int KEY_PF1 = 0x3d;
	public static final int KEY_PF2 = 0x3e;
	public static final int KEY_PF3 = 0x3f;
	public static final int KEY_PF4 = 0x40;
	public static final int KEY_END = 0x41;


	/**
	 * F1 to F20 use the consecutive codes 0x16 to 0x29 and are sent only from their configured
	 * strings.
	 */
	public static final int KEY_F1 = 0x16;
	public static final int KEY_F2 = 0x17;
	public static final int KEY_F3 = 0x18;
	public static final int KEY_F4 = 0x19;
	public static final int KEY_F5 = 0x1a;
	public static final int KEY_F6 = 0x1b;
	public static final int KEY_F7 = 0x1c;
	public static final int KEY_F8 = 0x1d;
	public static final int KEY_F9 = 0x1e;
	public static final int KEY_F10 = 0x1f;
	public static final int KEY_F11 = 0x20;
	public static final int KEY_F12 = 0x21;

	public static final int KEY_F13 = 0x22;
	public static final int KEY_F14 = 0x23;
	public static final int KEY_F15 = 0x24;
	public static final int KEY_F16 = 0x25;
	public static final int KEY_F17 = 0x26;
	public static final int KEY_F18 = 0x27;
	public static final int KEY_F19 = 0x28;
	public static final int KEY_F20 = 0x29;


	/**
	 * Together with saveattrib, savesecondflag, gemg0, gemg1 and gemchrmode, this is the state
	 * captured by ESC 7 and put back by ESC 8.
	 */
	private int save_xcor;
	private int save_ycor;
	/**
	 * 1-based cursor column and row. The column may equal vram.WIDTH while secondflag marks a wrap
	 * that is still pending.
	 */
	public int xcor = 1;
	public int ycor = 1;

	/**
	 * Bytes waiting for the host, valid only while response is true. Replies from the parsers
	 * replace this array, while keypressed and do_local_edit append to it.
	 */
	private byte[] response_data;
	private tnvid vram;
	public Canvas mycanvas;
	/**
	 * Saved cursors of partition 0 and partition 1, swapped by CSI s and reset by CSI p.
	 */
	private int cur0xcor = 1;
	private int cur0ycor = 1;
	private int cur1xcor = 1;
	private int cur1ycor = 1;
	private boolean repeat_flag = true;
	/**
	 * Set by ESC = or CSI ?1h only when myconfig.param_application_mode allows it; while set,
	 * arrow and page keys send make_key sequences.
	 */
	private boolean application_flag = false;
	/**
	 * In VT52 mode, ESC A, B, C, D, H, I, J, K, Y and Z act as VT52 commands, and arrow keys send
	 * two-byte ESC sequences.
	 */
	private boolean vt52_flag = false;
	/**
	 * Set by ESC < or CSI 61"p. While it is true, ESC space F and ESC space G leave bitmode8_flag
	 * alone, and get_user_key keeps configured ESC [ prefixes as they are.
	 */
	private boolean vt100_flag = false;
	/**
	 * Set by a '"' inside CSI, so that a final 'p' or 'q' takes its alternate meaning.
	 */
	private boolean goose_flag = false;
	/**
	 * Set by ESC space and consumed by a following ESC F or ESC G.
	 */
	private boolean space_flag = false;
	/**
	 * Set by '!' inside CSI; a following 'p' then calls init_all.
	 */
	private boolean soft_reset = false;
	/**
	 * When true, replies start with the single byte -101 in place of ESC [, and outside VT52 mode
	 * keys use -113 in place of ESC O. init_all copies default_bitmode8_flag into it.
	 */
	private boolean bitmode8_flag = false;
	public boolean default_bitmode8_flag = false;
	/**
	 * Only stored and reported here. Resetting mode 12 turns it on and setting mode 12 turns it
	 * off.
	 */
	private boolean local_echo = false;
	/**
	 * Cleared by CSI ?25l and set by CSI ?25h; it is only reported through get_cursor_on.
	 */
	private boolean cursor_on = true;
	private byte dcs_prev_byte = 'A';
	private int color = 0;

	private int stateevent = 0;
	private int psize = 0;      // size of partition
	/**
	 * Row count of partition 0 as set by CSI p; psize takes this value back when partition 0
	 * becomes active again.
	 */
	private int partition = 0;
	private int saveattrib = 0;
	/**
	 * Set by '?' in CSI. It selects the private mode lists of 'h' and 'l' and the protected erase
	 * paths of 'J' and 'K', and it is cleared whenever a new sequence starts in check_normal.
	 */
	private boolean questmark = false;
	/**
	 * Set by '>' in CSI, so that 'c' sends the secondary device attributes reply.
	 */
	private boolean sec_response_flag = false;
	/**
	 * Pending-wrap flag. It is set when a character lands in the last column with wrapping on, and
	 * the next printable character first moves to column 1 of the next line.
	 */
	private boolean secondflag = false;
	private boolean savesecondflag = false;
	private boolean part0 = true;        // true hvis partition 0 er den aktuelle
	/**
	 * Scroll margins, 1-based and inclusive. LF, ESC D, ESC E and ESC M scroll only rows top to
	 * bottom, and only when the cursor is on the margin row.
	 */
	private int top = 1;                 // top
	private int bottom = 1;              // bund
	private int cur0x = 1, cur0y = 1;    // cursor for part 0
	private int cur1x = 1, cur1y = 1;    // cursor for part 1
	private int top0 = 1, top1 = 1;      // top for delprog 0 og 1
	private int bot0 = 1, bot1 = 1;      // bund for delprog 0 og 1
	private int attb0, attb1;            // attrib for delprog 0 og 1
	private boolean secf0, secf1;        // secwrap for delprog 0 og 1
	private boolean digitflag = false;   // digit som angiver flg for sekventer
	private boolean insert_mode = false;
	private boolean wrapflag = true;
	private boolean numeric = false; // true= numeric keypad
	private boolean origin = false;  // false= absolut adressering
	/**
	 * Character set designated for g0 and g1: 0 for 'A' and 'B', 0x80 for '0'. chrmode holds the
	 * set in use, and any nonzero chrmode draws characters with the graphics attribute.
	 */
	private int g0 = 0;
	private int g1 = 0;
	private int gemg0 = 0;
	private int gemg1 = 0;
	private int chrmode = 0;
	private int gemchrmode = 0;
	/**
	 * True while g0 is the active set (after CTRLO), so a later designation of g0 also updates
	 * chrmode; it is false after CTRLN.
	 */
	private boolean g0last = true;
	private boolean ledlegal = true;
	private boolean[] led = new boolean[6];
	public boolean new_line_mode = false;

	/**
	 * Number of parameter bytes collected in pn for the current CSI or ESC Y sequence.
	 */
	private int pncount = 0;
	/**
	 * Raw parameter bytes (digits and ';'). At most 19 are kept, because reaching 20 drops the
	 * whole sequence.
	 */
	private byte[] pn = new byte[20];
	/**
	 * Numeric parameters decoded by calc_pn, pn_real_count of them. 19 bytes give at most 20
	 * values, which is the array size.
	 */
	private int pn_real[] = new int[20];
	private int pn_real_count = 0;
	/**
	 * True while response_data holds bytes not yet taken by read.
	 */
	private boolean response = false;
	/**
	 * Tab stops for columns 1 to 132: 0 marks a stop and 1 means none. Index 0 is unused.
	 */
	private byte[] tab_tabel = new byte[133];

	private int lastkey = 0;

	/**
	 * Size of the text area for vram.WIDTH columns by 25 rows; real_bmp_width and real_bmp_height
	 * size the drawing bitmap for 80 columns by 33 rows.
	 */
	public int bmp_height = 1000;
	public int bmp_width = 1000;

	public int real_bmp_height = 1000;
	public int real_bmp_width = 1000;

	public Paint textPaint = new Paint();
	/**
	 * Character cell size measured in make_bmp_and_font; charAscent is stored as a positive
	 * distance.
	 */
	public int charWidth = 0;
	public int charHeight = 0;
	public int charDescent = 0;
	public int charAscent = 2;

	/**
	 * Activity passed to init. It is used to load the font asset, to ring the bell and to read
	 * ctrl_mode for the status line.
	 */
	private MySessionActivity telnet_main = null;

	/**
	 * Must run before write or keypressed, because every other method reaches vram. It returns
	 * false only when no bitmap could be allocated.
	 */
	public boolean init(MySessionActivity xtelnet_main, tnvid xvram) {
		telnet_main = xtelnet_main;
		vram = xvram;
		init_all();
		return make_bmp_and_font();
	}


	/**
	 * Builds the paint, measures one character cell, and creates the bitmap in myconfig.realbmp if
	 * none exists yet. A false result means even the small font's bitmap could not be allocated,
	 * and realbmp is left null.
	 */
	public boolean make_bmp_and_font() {
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.MONOSPACE);


		// Comparing the widths of 'W' and 'i' tells whether the system monospace face really gives
		// all glyphs one width.
		float[] w_widths = new float[1];
		float[] i_widths = new float[1];
		textPaint.getTextWidths("W", w_widths);
		int w_width = (int) Math.ceil(w_widths[0]);
		textPaint.getTextWidths("i", i_widths);
		int i_width = (int) Math.ceil(i_widths[0]);
		System.out.println("font test " + w_width + " " + i_width);

		// system monospace font is not fixed width, load the bundled one
		if (w_width != i_width) {
			Typeface typeface = Typeface.createFromAsset(telnet_main.getAssets(), "DroidSansMono.ttf");
			textPaint.setTypeface(typeface);
		}


		textPaint.setFakeBoldText(true);
		if (myconfig.using_big_font) {
			textPaint.setTextSize(24);
		} else {
			textPaint.setTextSize(12);
		}


		android.graphics.Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float floatarray[] = new float[1];
		textPaint.getTextWidths("W", floatarray);
		// Cell width is the rounded-up width of 'W', and cell height runs from the font's top to
		// its descent. For example, top -11.1 and descent 2.9 give ceil(14.0) = 14.
		charWidth = (int) Math.ceil(floatarray[0]);
		charHeight = (int) Math.ceil(metrics.descent - metrics.top);
		charDescent = (int) metrics.descent;
		charAscent = (int) metrics.ascent;
		if (charAscent < 0)
			charAscent = -charAscent;

		// With charWidth 8 and charHeight 14, an 80-column vram gives a 640 by 350 text area and a
		// 640 by 462 bitmap.
		bmp_width = charWidth * vram.WIDTH;
		bmp_height = charHeight * 25;

		real_bmp_width = charWidth * 80;
		real_bmp_height = charHeight * 33;


		// The bitmap is kept in myconfig and reused on later calls, so only a call that finds it
		// null allocates one.
		if (myconfig.realbmp == null) {
			try {
				Log.e("telnet", "createBitmap" + " " + real_bmp_width + " " + real_bmp_height * 3);
				myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				Log.e("telnet", "memory problem zoom " + e);

				// retry with the small font
				textPaint.setTextSize(12);
				Paint.FontMetrics metrics2 = textPaint.getFontMetrics();

				myconfig.using_big_font = false;
				float floatarray2[] = new float[1];
				textPaint.getTextWidths("W", floatarray2);
				charWidth = (int) Math.ceil(floatarray2[0]);
				charHeight = (int) Math.ceil(metrics2.descent - metrics2.top);
				charDescent = (int) metrics2.descent;
				charAscent = (int) metrics2.ascent;
				if (charAscent < 0)
					charAscent = -charAscent;


				bmp_width = charWidth * vram.WIDTH;
				bmp_height = charHeight * 25;

				real_bmp_width = charWidth * 80;
				real_bmp_height = charHeight * 33;
				Log.e("telnetb", "height " + charHeight + " width " + charWidth + " w= " + bmp_width + " h= " + bmp_height);

				try {

					myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError f) {
					Log.e("telnet", "fatal memory problem zoom " + f);
					myconfig.realbmp = null;
					return false;
				}


				// Fills the bitmap with the border colour; textPaint keeps that colour afterwards.
				mycanvas = new Canvas(myconfig.realbmp);
				textPaint.setColor(myconfig.param_color_border);
				if (mycanvas != null)
					mycanvas.drawRect(0, 0, real_bmp_width, real_bmp_height, textPaint);
				return true;
			}
		}


		mycanvas = new Canvas(myconfig.realbmp);
		textPaint.setColor(myconfig.param_color_border);
		if (mycanvas != null)
			mycanvas.drawRect(0, 0, real_bmp_width, real_bmp_height * 3, textPaint);

		return true;
	}

	/**
	 * Packs the cursor into one int, with the column in the low 8 bits and the row above them:
	 * column 10, row 3 gives 10 + 768 = 778. This holds because columns stay at or below 132.
	 */
	public int get_peger() {
		return xcor + (ycor << 8);
	}

	/**
	 * Clamps the column to the line's width, which is half of vram.WIDTH on a double-width row (40
	 * of 80). It does not touch the row or the lower bound.
	 */
	private void set_peger() {
		if (vram.get_double_width(ycor)) {
			if (xcor > vram.WIDTH >> 1)
				xcor = vram.WIDTH >> 1;
		} else {
			if (xcor > vram.WIDTH)
				xcor = vram.WIDTH;
		}
	}


	public boolean get_new_line_mode() {
		return new_line_mode;
	}

	public void set_new_line_mode(boolean mode) {
		new_line_mode = mode;
	}

	public void set_local_echo(boolean mode) {
		local_echo = mode;
	}

	public boolean get_local_echo() {
		return local_echo;
	}

	public void set_wrap(boolean mode) {
		wrapflag = mode;
	}

	public boolean get_wrap() {
		return wrapflag;
	}

	public boolean get_cursor_on() {
		return cursor_on;
	}


	/**
	 * Hands out the pending bytes once and clears the flag, so a second call returns an empty
	 * array until new bytes are queued.
	 */
	public byte[] read() {
		if (response) {
			response = false;
			return response_data;
		} else
			return new byte[0];
	}


	/**
	 * Feeds each character to the handler for the current parser state and returns true while
	 * bytes wait for read. Characters above 0xFF lose their high bits in the byte form that the
	 * escape handlers see.
	 */
	public boolean write(String inp) {
		int len = inp.length();
		for (int i = 0; i < len; i++) {
			byte b = (byte) inp.charAt(i);
			char c = inp.charAt(i);
			switch (stateevent) {
				case STATE_NORMAL:
					check_normal(c);
					break;
				case STATE_ESC:
					check_esc(b);
					break;
				case STATE_ESC_BRACKET:
					check_escbracket(b);
					break;
				case STATE_FILLSCRN:
					check_fillscrn(b);
					break;
				case STATE_G0SET:
					check_g0set(b);
					break;
				case STATE_G1SET:
					check_g1set(b);
					break;
				case STATE_ESC_CURSOR:
					check_esc_cursor(b);
					break;
				case STATE_ESC_KEYS:
					check_esc_keys(b);
					break;
				// The held 0xE2, a following byte in 0x80..0x9F and one byte after that are all
				// dropped without drawing. Any other follower causes the held 0xE2 to be drawn as
				// an ordinary character before the follower itself is processed.
				case STATE_UNICODE_1:
					if (c >= 0x80 && c < 0xa0) {
						stateevent = STATE_UNICODE_2;
					} else {
						// stateevent is still STATE_UNICODE_1 here, so check_normal's guard lets
						// the 0xE2 through as a printable character instead of entering this state
						// again.
						check_normal(0xe2);
						stateevent = STATE_NORMAL;
						check_normal(c);
					}
					break;
				case STATE_UNICODE_2:
					stateevent = STATE_NORMAL;
					break;
			}


			// Checked after every character, so a cursor that only passes through the target
			// during one write still clears the flag.
			if (api_wait_cursor) {
				if (xcor == api_wait_x && ycor == api_wait_y) {
					api_wait_cursor = false;
				}
			}
		}
		return response;
	}


	/**
	 * Handles one character in normal state. Single-byte introducers are turned into the matching
	 * ESC handling, codes from 32 up are drawn at the cursor, and the listed control codes move
	 * the cursor or change state.
	 */
	private void check_normal(int c) {
		byte b = (byte) c;


		// b is the signed low byte of c, so 0xE2 compares as -30. The bytes -101, -112, -115, -124
		// and -113 act like ESC followed by '[', 'P', 'M', 'D' or 'O', with the sequence flags
		// cleared first; -128 skips all of these tests.
		if (b > -128) {
			if (b == -30
					&& stateevent != STATE_UNICODE_1) {
				stateevent = STATE_UNICODE_1;
				sec_response_flag = false;
				questmark = false;
				return;
			}

			if (b == -101) {    // 8 bit control sequence has been recevied
				questmark = false;
				sec_response_flag = false;
				check_esc((byte) '[');
				return;
			}

			if (b == -112) {    // 8 bit control sequence has been recevied
				sec_response_flag = false;
				questmark = false;
				check_esc((byte) 'P');
				return;
			}
			if (b == -115) {    // 8 bit control sequence has been recevied
				sec_response_flag = false;
				questmark = false;
				check_esc((byte) 'M');
				return;
			}
			if (b == -124) {    // 8 bit control sequence has been recevied
				sec_response_flag = false;
				questmark = false;
				check_esc((byte) 'D');
				return;
			}
			if (b == -113) {    // 8 bit control sequence has been recevied
				sec_response_flag = false;
				questmark = false;
				check_esc((byte) 'O');
				return;
			}
		}

		if (c >= 32        /* 0x20 */) {
			// Pending wrap is resolved only here, by the next printable character. With width 80,
			// a character written at column 80 sets secondflag and leaves xcor at 80; the next one
			// goes to column 1 of the following row, and vram.scroll_up runs instead if the cursor
			// was on bottom.
			if (secondflag && xcor == vram.WIDTH) {
				xcor = 1;
				if (ycor == bottom)
					vram.scroll_up(1, top, bottom);
				else
					ycor++;
			}
			secondflag = false;
			if (insert_mode)
				vram.insertchar(ycor, xcor);
			// A nonzero chrmode means the active set is 0x80, and the graphics attribute is
			// switched on for this one character only.
			if (chrmode != 0) {
				vram.set_attr_grafik(true);
				vram.write(c, ycor, xcor);
				vram.set_attr_grafik(false);
			} else
				vram.write(c, ycor, xcor);
			if (xcor < vram.WIDTH)
				xcor++;
			else {
				// With wrapping off, the cursor stays on the last column and each further
				// character overwrites that cell.
				if (wrapflag)
					secondflag = true;
			}
			set_peger();
		} else

		{
			switch ((char) b) {
				case ESC:
					stateevent = STATE_ESC;
					sec_response_flag = false;
					questmark = false;
					break;
				case TAB:
					// Moves at least one column, then on to the next stop. From column 1 the
					// cursor lands on 9, and from 9 on 17. With no stop left, the loop halts at
					// vram.WIDTH, which is not a stop, and the cursor steps back one: from 74 on
					// an 80-column screen it ends on 79.
					if (xcor < vram.WIDTH)
						xcor++;
					while (tab_tabel[xcor] != 0 && xcor < vram.WIDTH)
						xcor++;
					if (tab_tabel[xcor] != 0)
						xcor--;
					set_peger();
					break;

				case BELL:
					telnet_main.mybell();
					break;

				case LF:
					// On the bottom margin vram.scroll_up runs for rows top to bottom instead of
					// moving the cursor; on any other row the cursor just advances.
					if (ycor == bottom)
						vram.scroll_up(1, top, bottom);
					else
						ycor++;
					set_peger();
					break;

				case CR:
					xcor = 1;
					set_peger();
					break;

				case CTRLN:
					chrmode = g1;
					g0last = false;
					break;

				case CTRLO:
					chrmode = g0;
					g0last = true;
					break;

				case BS:
					if (xcor > 1) {
						xcor--;
						set_peger();
					}
					break;
				// ENQ answers with enq_name and replaces any unread reply.
				case 5:
					response_data = new byte[enq_name.length()];
					for (int i1 = 0; i1 < enq_name.length(); i1++)
						response_data[i1] = (byte) enq_name.charAt(i1);
					response = true;
					break;

			}
		}
	}

	/**
	 * Clears every stop, then sets one every 8 columns starting at 9: 9, 17, and so on up to 129.
	 */
	private void reset_tab_tabel() {
		for (int i = 0; i <= 132; i++)
			tab_tabel[i] = 1;
		for (int i = 9; i <= 132; i += 8)
			tab_tabel[i] = 0;
	}

	/**
	 * Initial everything
	 */
	public void init_all() {
		psize = partition = bottom = cur1y = bot0 = bot1 = top1 = vram.HEIGHT;
		reset_tab_tabel();
		repeat_flag = true;
		application_flag = false;
		// ycor doubles as the loop row here, which is why it is set back to 1 afterwards.
		for (ycor = 1; ycor <= vram.HEIGHT; ycor++)
			vram.fillline(ycor, ' ', true);
		xcor = 1;
		ycor = 1;
		cur0xcor = cur0ycor = cur1xcor = cur1ycor = 1;
		psize = partition = bottom = cur1y = bot0 = bot1 = top1 = vram.HEIGHT;
		vram.set_attr_normal();
		sec_response_flag = questmark = false;
		secondflag = false;
		part0 = true;
		top = top0 = 1;
		attb0 = attb1 = 0;
		secf0 = secf1 = false;
		digitflag = false;
		insert_mode = false;
		wrapflag = true;
		numeric = false;
		origin = false;
		g0 = 0;
		g1 = 1;
		chrmode = 0;
		g0last = true;
		repeat_flag = true;
		application_flag = false;
		vt52_flag = false;
		goose_flag = false;
		space_flag = false;
		soft_reset = false;
		// Starts in the configured 8-bit reply mode, which ESC space F/G or CSI "p may change
		// later.
		bitmode8_flag = default_bitmode8_flag;
		local_echo = false;
		vt100_flag = false;
		cursor_on = true;
		reset_tab_tabel();
		set_peger();
	}


	/**
	 * Skips a device control string. Every byte is swallowed until ESC is immediately followed by
	 * '\', or until the 8-bit terminator 0x9C. dcs_prev_byte holds the previous byte for that test.
	 */
	@SuppressWarnings("fallthrough")
	private void check_esc_keys(byte b) {
		if ((dcs_prev_byte == ESC && b == 0x5C) || b == (byte) 0x9C) {
			stateevent = STATE_NORMAL;
		} else {
			dcs_prev_byte = b;
		}

	}

	/**
	 * Handles the byte after ESC, or the letter an 8-bit introducer stands for. The state is reset
	 * first, so an unknown final byte simply ends the sequence; only ESC, space and the
	 * introducers below keep parsing.
	 */
	@SuppressWarnings("fallthrough")
	private void check_esc(byte b) {
		stateevent = STATE_NORMAL;
		int i;
		char c = (char) b;
		switch (c) {
			case ESC:
				stateevent = STATE_ESC;
				// no fillscern for this
				return;
			// ESC space only marks the next ESC F or ESC G; the state stays in escape so that this
			// byte is read next.
			case ' ':
				space_flag = true;
				stateevent = STATE_ESC;
				return;
			// Starts a CSI by clearing the parameter count and the first two decoded values.
			case '[':
				/* escape codes */
				stateevent = STATE_ESC_BRACKET;
				pncount = 0;
				pn_real[0] = 0; // default set pn [0] = 0
				pn_real[1] = 0; // default the second
				return;
			// Outside VT52 mode, ESC Y is ignored.
			case 'Y':
				if (vt52_flag) {
					/* escape codes */
					stateevent = STATE_ESC_CURSOR;
					pncount = 0;
				}
				return;
			case 'P':
				/* device control string, skipped until ESC \ */
				stateevent = STATE_ESC_KEYS;
				return;
			case '#':
				/* screen fills */
				stateevent = STATE_FILLSCRN;
				return;
			case '(':
				/* g0 set */
				stateevent = STATE_G0SET;
				return;
			case ')':
				/* g1 set */
				stateevent = STATE_G1SET;
				return;
			case 'c':
				/* Reset Display */
				init_all();
				return;
			case '7':
				/* save cursor */
				saveattrib = vram.get_attrib();
				savesecondflag = secondflag;
				save_xcor = xcor;
				save_ycor = ycor;
				gemg0 = g0;
				gemg1 = g1;
				gemchrmode = chrmode;
				return;
			case '8':
				/* restore cursor */
				vram.put_attrib(saveattrib);
				secondflag = savesecondflag;
				xcor = save_xcor;
				ycor = save_ycor;
				g0 = gemg0;
				g1 = gemg1;
				chrmode = gemchrmode;
				set_peger();
				return;
			case '<':
				/* leave vt52 mode */
				vt52_flag = false;
				vt100_flag = true;
				bitmode8_flag = false;
				return;
			case '=':
				/* set keypad application mode */
				if (myconfig.param_application_mode)
					application_flag = true;
				return;
			case '>':
				/* reset keypad application mode */
				application_flag = false;
				return;
			// Reverse index: on the top margin vram.scroll_down runs for the region, otherwise the
			// cursor moves up one row.
			case 'M':
				if (ycor == top)
					vram.scroll_down(1, top, bottom);
				else
					ycor--;
				set_peger();
				return;
			// a line fill up
			case 'D':
				//  vt52 stuff
				if (vt52_flag) {
					xcor--;
					if (xcor < 1)
						xcor = 1;
				} else {
					// Outside VT52 mode this is an index, handled the same way as LF.
					if (ycor == bottom)
						vram.scroll_up(1, top, bottom);
					else
						ycor++;
				}
				set_peger();
				return;
			case 'F':
				if (vt52_flag)
					return;        // do nothing
				// ESC space F selects 7-bit replies and ESC space G selects 8-bit replies, both
				// ignored once vt100_flag is set. A plain ESC F or ESC G does nothing.
				if (space_flag == true) {
					space_flag = false;

					if (vt100_flag) {
						return;
					}
					bitmode8_flag = false;
				}
				return;
			case 'G':
				if (vt52_flag)
					return;        // do nothing

				if (space_flag == true) {
					space_flag = false;
					if (vt100_flag) {
						return;
					}
					bitmode8_flag = true;
				}
				return;
			// carrige return and line fill
			case 'E':
				if (ycor == bottom)
					vram.scroll_up(1, top, bottom);
				else
					ycor++;
				xcor = 1;
				set_peger();
				return;
			// Outside VT52 mode this sets a tab stop at the cursor column (0 marks a stop).
			case 'H':
				if (vt52_flag) {
					xcor = 1;
					ycor = 1;
					set_peger();
				} else
					tab_tabel[xcor] = 0;
				return;
			case 'I':    // Reverse line feed
				if (vt52_flag) {
					if (ycor == top)
						vram.scroll_down(1, top, bottom);
					else
						ycor--;
					set_peger();
				}
				return;
			case 'A':
				if (vt52_flag) {
					ycor--;
					if (ycor < 1)
						ycor = 1;
					set_peger();
				}
				return;
			case 'B':
				if (vt52_flag) {
					ycor++;
					if (ycor > vram.HEIGHT)
						ycor--;
					set_peger();
				}
				return;
			case 'C':
				if (vt52_flag) {
					xcor++;
					if (xcor > vram.WIDTH)
						xcor--;
					set_peger();
				}
				return;
			case 'K':  /* Clear from cursor to the end of line */
				if (vt52_flag)
					for (i = xcor; i <= vram.WIDTH; i++)
						vram.write(' ', ycor, i);
				return;
			// The VT52 erase commands clear from the cursor to the line end; ESC J then also
			// clears every row below.
			case 'J':
				if (vt52_flag) {
					for (i = xcor; i <= vram.WIDTH; i++)
						vram.write(' ', ycor, i);

					for (i = ycor + 1; i <= vram.HEIGHT; i++)
						vram.fillline(i, ' ', true);
				}
				return;

			// The VT52 identify reply is the three bytes ESC / Z.
			case 'Z':
				if (vt52_flag) {
					response_data = new byte[3];
					for (i = 0; i < 3; i++)
						response_data[i] = (byte) ("" + ESC + "/Z").charAt(i);
					response = true;
				}


		}
	}

	/**
	 * Clamps the column to half of vram.WIDTH after a line becomes double width or double height;
	 * the row argument is not used.
	 */
	private void make_half(int ycor) {
		if (xcor > vram.WIDTH >> 1)
			xcor = vram.WIDTH >> 1;
	}

	/**
	 * Handles the byte after ESC #: line size commands for the cursor row and the alignment fill.
	 * Whatever the byte, vram.d_status for the cursor row is set at the end.
	 */
	private void check_fillscrn(byte b) {
		int i;
		stateevent = STATE_NORMAL;
		char c = (char) b;
		switch (c) {
			case ESC:
				stateevent = STATE_ESC;
				break;
			// double height top half
			case '3':
				vram.set_double_height_top(ycor);
				make_half(ycor);
				break;
			// double height bottom half
			case '4':
				vram.set_double_height_bottom(ycor);
				make_half(ycor);
				break;
			// single wideth single height line
			case '5':
				vram.set_single_width(ycor);
				break;
			// double wideth line
			case '6':
				// Resets the line to single width first, then sets double width.
				vram.set_single_width(ycor);
				vram.set_double_width(ycor);
				make_half(ycor);
				break;

		/* Screen alignment pattern */
			case '8':
				for (i = 1; i <= vram.HEIGHT; i++)
					vram.fillline(i, 'E', false);
				break;
		}
		vram.d_status[ycor] = true;
	}


	/**
	 * Designates the set for g0 from the byte after ESC ( and returns with no change on unknown
	 * bytes. The new set goes into chrmode at once only when g0 is the active set.
	 */
	private void check_g0set(byte b) {
		stateevent = STATE_NORMAL;
		char c = (char) b;

		switch (c) {
			case ESC:
				stateevent = STATE_ESC;
				break;
			case 'A':  /* United Kingdom (UK) */
			case 'B':  /* United States (USASCII) */
				g0 = 0;
				break;
			case '0':  /* Special Character and Line Drawing Set */
				g0 = 0x80;
				break;
			default:
				return;
		}

		if (g0last)
			chrmode = g0;
	}


	/**
	 * Mirror of check_g0set for g1; the new set reaches chrmode only while g1 is active.
	 */
	private void check_g1set(byte b) {
		stateevent = STATE_NORMAL;
		char c = (char) b;
		switch (c) {
			case ESC:
				stateevent = STATE_ESC;
				break;
			case 'A':
			case 'B':
				g1 = 0;
				break;
			case '0':
				g1 = 0x80;
				break;
			default:
				return;
		}
		if (!g0last) {
			chrmode = g1;
		}
	}

	/**
	 * Decodes pn into pn_real: ';' ends a value, digits build it, other bytes are skipped, and
	 * empty values read as 0. '12;5' gives 12 and 5, an empty list gives a single 0, and ';3'
	 * gives 0 and 3.
	 */
	private void calc_pn() {
		int m = 0;
		pn_real_count = 0;
		pn_real[0] = 0;
		pn_real[1] = 0;
		for (int i = 0; i < pncount; i++) {
			if (pn[i] == ';') {
				pn_real[pn_real_count] = m;
				pn_real_count++;
				m = 0;
			} else {
				if (pn[i] >= '0' && pn[i] <= '9') {
					int digit = pn[i] - '0';
					// Saturates instead of overflowing: the test keeps 10 * m + digit at or below
					// Integer.MAX_VALUE, and larger values stay at that limit.
					if (m > (Integer.MAX_VALUE - digit) / 10)
						m = Integer.MAX_VALUE;
					else
						m = 10 * m + digit;
				}
			}
		}
		pn_real[pn_real_count] = m;
		pn_real_count++;
	}

	/**
	 * Reads the two bytes after ESC Y, row first and then column, each offset by 31 so that a
	 * space (32) means 1. For example, '%' (37) and '*' (42) put the cursor at row 6, column 11.
	 * Values are clamped to the screen, and ESC aborts the address.
	 */
	private void check_esc_cursor(byte b) {
		digitflag = false;
		stateevent = STATE_NORMAL;
		if (b == ESC) {
			pncount = 0;
			stateevent = STATE_ESC;
			return;
		}
		pn[pncount++] = b;

		/* get Y= */
		if (pncount == 1) {
			stateevent = STATE_ESC_CURSOR;
			return;
		}

		if (pncount == 2) {

			/* get X= */
			ycor = pn[0] - 31;
			xcor = pn[1] - 31;

			/* ycor */
			if (ycor > vram.HEIGHT)
				ycor = vram.HEIGHT;
			if (ycor <= 0)
				ycor = 1;

			/* xcor */
			if (xcor > vram.WIDTH)
				xcor = vram.WIDTH;
			if (xcor <= 0)
				xcor = 1;

			set_peger();
			pncount = 0;


		}
	}

	/**
	 * Final 'l'. Plain parameters: 4 ends insert mode, 12 turns local echo on, 20 ends new-line
	 * mode. With '?': 1 gives normal cursor keys, 2 enters VT52 mode, 3 switches to 80 columns and
	 * clears the screen, 5 gives normal video, 6 ends origin mode and homes the cursor, 7 stops
	 * wrapping, 8 stops key repeat, 25 hides the cursor. Several values may be given in one
	 * sequence, and others are ignored.
	 */
	private void check_reset_mode() {

		calc_pn();
		if (!questmark) {
			for (int i = 0; i < pn_real_count; i++)
				switch (pn_real[i]) {
					case 4:
						insert_mode = false;
						break;
					case 12:
						local_echo = true;
						break;
					case 20:
						new_line_mode = false;
						break;
				}
		} else {
			for (int i = 0; i < pn_real_count; i++)
				switch (pn_real[i]) {

					case 1: // normal cursor key
						application_flag = false;
						break;

					case 2: // vt52 wihtout exit
						vt52_flag = true;
						break;

					case 3: // 80 column mode persisdent
						secondflag = false;
						vram.setwidth(80);

						// ycor is the loop row here and is reset below.
						for (ycor = 1; ycor <= vram.HEIGHT; ycor++)
							vram.fillline(ycor, ' ', false);

						xcor = 1;
						ycor = 1;
						break;

					case 5: // normal video
						vram.setscreenmode(false);
						break;

					case 6:  /* relative  */
						origin = false;
						xcor = ycor = 1;
						break;

					case 7:  /*  Auto wrap off */
						wrapflag = false;
						break;

					case 8:
						/* no repeat */
						repeat_flag = false;
						break;

					case 25:
						cursor_on = false;
						break;

				}
		}
		set_peger();
	}

	/**
	 * Handles each byte inside a CSI. Digits and ';' are collected; '?', '>', '!' and '"' set
	 * flags and keep parsing; a final byte runs its command on the decoded parameters. The state
	 * is reset first, so any unlisted byte ends the sequence silently.
	 */
	@SuppressWarnings("fallthrough")
	private void check_escbracket(byte b) {
		digitflag = false;
		int k;
		stateevent = STATE_NORMAL;
		char c = (char) b;
		switch (c) {
			// Removes the last parameter byte and keeps parsing; with no bytes collected, the
			// sequence ends.
			case BS:
				/* remove the last parameter character */
				if (pncount > 0) {
					stateevent = STATE_ESC_BRACKET;
					pncount--;
				}
				return;
			case ESC:
				pncount = 0;
				stateevent = STATE_ESC;
				return;
			case ';':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// A parameter byte cancels a pending '!' or '"', so those flags only count when
				// they come right before the final byte.
				soft_reset = false;
				goose_flag = false;
				pn[pncount] = b;
				// A '0' after a run made only of zeros is dropped, so '000' is stored as one '0'
				// and a long run of zeros cannot fill pn.
				if (pncount > 0 && b == '0') {
					int n;
					for (n = 0; n < pncount; n++)
						if (pn[n] != '0')
							break;
					if (n == pncount) {
						stateevent = STATE_ESC_BRACKET;
						return;
					}
				}
				pncount++;
				// The 20th byte drops the sequence: pncount goes back to 0 and the state stays
				// normal, so the rest of the sequence is read as text.
				if (pncount < pn.length) {
					stateevent = STATE_ESC_BRACKET;
					digitflag = true;
				} else
					pncount = 0;
				return;
			// Device status report: 5, 6, 15, 25 and 26 get a reply, other values none. In 8-bit
			// mode the '#' placeholder becomes the single byte -101. With the cursor at row 3,
			// column 10, the 7-bit reply ESC [ 3 ; 1 0 R has 7 bytes and the 8-bit reply has 6.
			case 'n':
				calc_pn();
				switch (pn_real[0]) {
					case 25:  // check printer
						String xmess;
						if (bitmode8_flag) {
							xmess = "#?21n";
						} else {
							xmess = "" + ESC + "[?21n";
						}
						response_data = new byte[xmess.length()];
						for (int i = 0; i < xmess.length(); i++)
							response_data[i] = (byte) xmess.charAt(i);
						if (bitmode8_flag) {
							response_data[0] = -101;  // 8 bit char
						}
						response = true;
						break;

					case 15:  // Printer status
						if (bitmode8_flag) {
							xmess = "#?13n";
						} else {
							xmess = "" + ESC + "[?13n";
						}
						response_data = new byte[xmess.length()];
						for (int i = 0; i < xmess.length(); i++)
							response_data[i] = (byte) xmess.charAt(i);

						if (bitmode8_flag) {
							response_data[0] = -101;  // 8 bit char
						}
						response = true;
						break;
					// 26  keyboard check
					case 26:
						if (bitmode8_flag) {
							xmess = "#?27;1;0;1n";
						} else {
							xmess = "" + ESC + "[?27;1;0;1n";
						}
						response_data = new byte[xmess.length()];
						for (int i = 0; i < xmess.length(); i++)
							response_data[i] = (byte) xmess.charAt(i);
						if (bitmode8_flag) {
							response_data[0] = -101;  // 8 bit char
						}
						response = true;
						break;
					case 5:  // terminal status
						String xx;
						if (bitmode8_flag) {
							xx = "#0n";
						} else {
							xx = "" + ESC + "[0n";
						}
						response_data = new byte[xx.length()];
						for (int i = 0; i < xx.length(); i++)
							response_data[i] = (byte) xx.charAt(i);

						if (bitmode8_flag) {
							response_data[0] = -101;  // 8 bit char
						}
						response = true;
						break;
					case 6: // cursor positon
						String x;
						if (bitmode8_flag) {
							x = "#" + ycor + ";" + xcor + "R";
						} else {
							x = "" + ESC + "[" + ycor + ";" + xcor + "R";
						}
						response_data = new byte[x.length()];
						for (int i = 0; i < x.length(); i++)
							response_data[i] = (byte) x.charAt(i);

						if (bitmode8_flag) {
							response_data[0] = -101;  // 8 bit char
						}
						response = true;
						break;
				}
				return;
			// Device attributes: after '>' the secondary reply is sent and the flag cleared,
			// otherwise the primary reply is sent.
			case 'c':
				String x2;
				if (sec_response_flag) {
					sec_response_flag = false;
					if (bitmode8_flag) {
						x2 = "#>1;1;0c";
					} else {
						x2 = "" + ESC + "[>1;1;0c";
					}
					response_data = new byte[x2.length()];
					for (int i = 0; i < x2.length(); i++)
						response_data[i] = (byte) x2.charAt(i);

					if (bitmode8_flag) {// 8 bit char
						response_data[0] = -101;
					}
					response = true;
					break;
				} else {

					if (bitmode8_flag) {
						x2 = "#?62;1;6c";
					} else {
						x2 = "" + ESC + "[?62;1;6c";
					}
					response_data = new byte[x2.length()];
					for (int i = 0; i < x2.length(); i++)
						response_data[i] = (byte) x2.charAt(i);

					if (bitmode8_flag) {// 8 bit char
						response_data[0] = -101;
					}
					response = true;
					break;
				}
			case '!':
				soft_reset = true;
				stateevent = STATE_ESC_BRACKET;
				return;
			case '=':
				response_data = new byte[15];
				for (int i = 0; i < 15; i++)
					response_data[i] = (byte) "Not implemented".charAt(i);
				response = true;
				return;
			// Inserts k lines (default 1, at most HEIGHT) by calling vram.scroll_down over the
			// part the cursor is in. Inside the margins that is ycor to bottom, above them ycor to
			// top-1, and below them bottom+1 to ycor. With top 5, bottom 20 and the cursor on row
			// 2, rows 2 to 4 are used.
			case 'L':
				calc_pn();
				k = pn_real[0];
				if (k == 0)
					k = 1;
				if (k > vram.HEIGHT)
					k = vram.HEIGHT;
				if (ycor < top)
					vram.scroll_down(k, ycor, top - 1);
				else if (ycor > bottom)
					vram.scroll_down(k, bottom + 1, ycor);
				else
					vram.scroll_down(k, ycor, bottom);
				xcor = 1;
				set_peger();
				return;
			// Deletes lines by calling vram.scroll_up over the same row range, chosen from the
			// cursor's position relative to the margins.
			case 'M':
				calc_pn();
				k = pn_real[0];
				if (k == 0)
					k = 1;
				if (k > vram.HEIGHT)
					k = vram.HEIGHT;
				if (ycor < top)
					vram.scroll_up(k, ycor, top - 1);
				else if (ycor > bottom)
					vram.scroll_up(k, bottom + 1, ycor);
				else
					vram.scroll_up(k, ycor, bottom);
				xcor = 1;
				set_peger();
				return;
			case '>':
				sec_response_flag = true;
				stateevent = STATE_ESC_BRACKET;
				return;
			case '?':
				questmark = true;
				stateevent = STATE_ESC_BRACKET;
				return;
			/* reset mode */
			case 'l':
				check_reset_mode();
				return;
			// Sets the scroll margins. Fewer than two values mean the whole screen, and zeros
			// become 1. A bound past HEIGHT, or a bottom not below top, leaves the margins
			// unchanged. CSI 5;20r sets rows 5 to 20 and puts the cursor on row 5, column 1; CSI
			// 10;10r is ignored.
			case 'r':           /* scrolling region */
				calc_pn();
				if (pn_real_count <= 1) {
					pn_real_count = 2;
					pn_real[0] = 1;
					pn_real[1] = vram.HEIGHT;
				}
				if (pn_real_count == 1)
					return;
				if (pn_real[1] == 0)
					pn_real[1] = 1;
				if (pn_real[0] == 0)
					pn_real[0] = 1;
				if (pn_real[0] > vram.HEIGHT)
					return;
				if (pn_real[1] > vram.HEIGHT)
					return;
				if ((pn_real[1] - pn_real[0]) < 1)
					return;

				top = pn_real[0];
				bottom = pn_real[1];
				xcor = 1;
				ycor = top;
				set_peger();
				return;
			// Switches partitions when given exactly one value: 0 activates partition 0 if
			// partition 1 is active, and 1 activates partition 1 if partition 0 is active. The
			// leaving partition's cursor, margins, attribute and pending wrap are saved and the
			// other's restored. A bare CSI s decodes to a single 0 and returns to partition 0.
			case 's':
				/* partion */
				calc_pn();
				if (pn_real_count != 1)
					return;
				if (pn_real[0] == 0 && !part0) {
					cur1xcor = xcor;
					cur1ycor = ycor;
					top1 = top;
					bot1 = bottom;
					attb1 = vram.get_attrib();
					secf1 = secondflag;
					part0 = true;

					psize = partition;
					xcor = cur0xcor;
					ycor = cur0ycor;
					set_peger();
					top = top0;
					bottom = bot0;
					vram.put_attrib(attb0);
					secondflag = secf0;
					break;
				}
				if (pn_real[0] == 1 && part0) {
					cur0xcor = xcor;
					cur0ycor = ycor;
					top0 = top;
					bot0 = bottom;
					attb0 = vram.get_attrib();
					secf0 = secondflag;
					part0 = false;
					psize = vram.HEIGHT;
					xcor = cur1xcor;
					ycor = cur1ycor;
					set_peger();
					top = top1;
					bottom = bot1;
					vram.put_attrib(attb1);
					secondflag = secf1;
				}
				return;
			// Erase in display. The attribute is set to normal for the blanks and restored
			// afterwards, and with '?' the protected_ calls of vram are used. 0 clears from the
			// cursor to the end, 1 from the start through the cursor, and 2 everything; the cursor
			// does not move.
			case 'J':
				calc_pn();
				int tmp = vram.get_attrib();
				vram.set_attr_normal();
				for (k = 0; k < pn_real_count; k++)
					switch (pn_real[k]) {
						case 0:
							if (questmark) {
								/* From cursor to end of screen ** SHIELED */
								int y;
								for (y = xcor; y <= vram.WIDTH; y++)
									vram.protected_write(' ', ycor, y);

								for (y = ycor + 1; y <= vram.HEIGHT; y++)
									vram.protected_fillline(y, ' ', true);
							} else {
								for (int y = xcor; y <= vram.WIDTH; y++)
									vram.write(' ', ycor, y);
								for (int y = ycor + 1; y <= vram.HEIGHT; y++)
									vram.fillline(y, ' ', true);
							}
							break;
						case 1:
							if (questmark) {
								/* From top of screen to cursor ** SHIELED */
								int y;
								for (y = 1; y <= xcor; y++)
									vram.protected_write(' ', ycor, y);
								for (y = 1; y < ycor; y++)
									vram.protected_fillline(y, ' ', true);
							} else {
								for (int y = 1; y <= xcor; y++) {
									vram.write(' ', ycor, y);
								}
								for (int y = 1; y < ycor; y++) {
									vram.fillline(y, ' ', true);
								}
							}
							break;
						case 2:
							if (questmark) {
								/* Whole screen ** SHIELED */
								for (int y = 1; y <= vram.HEIGHT; y++)
									vram.protected_fillline(y, ' ', true);
							} else {
								for (int y = 1; y <= vram.HEIGHT; y++)
									vram.fillline(y, ' ', true);
							}
							break;
					}
				vram.put_attrib(tmp);
				set_peger();
				return;
			// Erase in line, with the same values and attribute handling as 'J' but limited to the
			// cursor row.
			case 'K':
				calc_pn();
				int tmp2 = vram.get_attrib();
				vram.set_attr_normal();
				for (int i = 0; i < pn_real_count; i++)
					switch (pn_real[i]) {
						case 0:
							if (questmark)
								for (k = xcor; k <= vram.WIDTH; k++)
									vram.protected_write(' ', ycor, k);
							else
								for (k = xcor; k <= vram.WIDTH; k++)
									vram.write(' ', ycor, k);
							break;
						case 1:
							if (questmark)
								for (k = 1; k <= xcor; k++)
									vram.protected_write(' ', ycor, k);
							else
								for (k = 1; k <= xcor; k++)
									vram.write(' ', ycor, k);
							break;
						case 2:
							if (questmark)
								for (k = 1; k <= vram.WIDTH; k++)
									vram.protected_write(' ', ycor, k);
							else
								vram.fillline(ycor, ' ', false);
							break;
					}
				vram.put_attrib(tmp2);
				set_peger();
				return;
			// Cursor position, row first and column second, both 1-based; 0 or a missing value
			// means 1. In origin mode the row counts from top, so with top 5, CSI 3;7H puts the
			// cursor on row 7, column 7. Any pending wrap is dropped.
			case 'f':
			case 'H':
				calc_pn();
				k = pn_real[0];
				if (k > vram.HEIGHT)
					k = vram.HEIGHT;
				if (k <= 0)
					k = 1;
				if (origin)
					ycor = k - 1 + top;
				else
					ycor = k;

				if (ycor > vram.HEIGHT)
					ycor = vram.HEIGHT;
				if (ycor <= 0)
					ycor = 1;
				xcor = pn_real[1];
				if (xcor > vram.WIDTH)
					xcor = vram.WIDTH;
				if (xcor <= 0)
					xcor = 1;
				set_peger();
				secondflag = false;
				return;
			// 0 (or no value) removes the stop at the cursor column, 3 removes every stop, and
			// other values are ignored.
			case 'g':
				/* Clear tab */
				calc_pn();
				k = pn_real[0];
				if (k == 3) {
					for (int i = 1; i <= 132; i++) {
						tab_tabel[i] = 1;
					}
					return;
				}
				if (k == 0)
					tab_tabel[xcor] = 1;
				return;
			// Set mode, the counterpart of check_reset_mode. Plain values: 4 turns insert on, 12
			// turns local echo off, 20 turns new-line mode on. With '?': 1 gives application
			// cursor keys if the configuration allows, 3 switches to 132 columns and clears, 5
			// sets reverse screen, 6 sets origin mode with the cursor on top, 7 wraps, 8 repeats
			// keys, 25 shows the cursor.
			case 'h':
				/* Control Mode set */
				calc_pn();
				if (!questmark)
					for (int j = 0; j < pn_real_count; j++)
						switch (pn_real[j]) {
							case 4:
								insert_mode = true;
								break;
							case 12:
								local_echo = false;
								break;
							case 20:
								new_line_mode = true;
								break;
						}
				else
					for (int j = 0; j < pn_real_count; j++)
						switch (pn_real[j]) {
							case 1: // application cursor keys
								if (myconfig.param_application_mode)
									application_flag = true;
								break;

							case 3: // 132 column mode persisdent
								vram.setwidth(132);
								secondflag = false;

								for (ycor = 1; ycor <= vram.HEIGHT; ycor++) {
									vram.fillline(ycor, ' ', false);
								}
								xcor = 1;
								ycor = 1;
								break;

							case 5: // reverse video ?
								vram.setscreenmode(true);
								break;

							case 6: // cursor origin mode
								origin = true;
								ycor = top;
								break;

							case 7:
								wrapflag = true;
								break;

							case 8:  // key autorepeat
								repeat_flag = true;
								break;

							case 25:
								cursor_on = true;
								break;
						}
				set_peger();
				return;
			// Three meanings, tried in order. After '"', 61 sets vt100_flag; any other first value
			// clears it and selects 7-bit replies only when the second value is 1, so CSI 62;1"p
			// gives 7-bit and CSI 62"p gives 8-bit. After '!', init_all runs. Otherwise k splits
			// the screen into partitions, and 0 is ignored.
			case 'p':
				if (goose_flag) {
					goose_flag = false;  //  event done
					calc_pn();
					if (pn_real[0] == 61) {
						vt100_flag = true;
					} else {
						vt100_flag = false;
						if (pn_real[1] == 1) {
							bitmode8_flag = false;
						} else {
							bitmode8_flag = true;

						}
					}
					return;
				}
				if (soft_reset) {
					init_all();
					soft_reset = false;
					return;
				}
				calc_pn();
				k = pn_real[0];
				if (k == 0)
					return;
				if (k > vram.HEIGHT)
					k = vram.HEIGHT;
				part0 = true;
				cur0xcor = 1;
				cur0ycor = 1;
				cur1xcor = 1;
				cur1ycor = vram.HEIGHT;
				// With HEIGHT 24, CSI 12p gives bottom 12, top1 13 and cur1ycor 24. A k equal to
				// HEIGHT leaves no room below, so partition 1 then starts at row 1.
				psize = k;
				partition = k;
				bottom = k;
				bot0 = k;
				top1 = k + 1;
				if (k == vram.HEIGHT) {
					cur1ycor = 1;
					top1 = 1;
				}
				xcor = 1;
				ycor = 1;
				set_peger();
				return;
			case '"':
				goose_flag = true;
				stateevent = STATE_ESC_BRACKET;
				return;
			// Applies each value in order, so CSI 0;1;7m resets the attributes and then sets
			// increased intensity and reverse. A bare CSI m decodes to 0, and unlisted values are
			// ignored.
			case 'm':
				calc_pn();
				for (int i = 0; i < pn_real_count; i++) {
					switch (pn_real[i]) {
						case 0:    // attribute off
							vram.set_attr_normal();
							break;
						case 1:      // increased intensity
							vram.set_attr_increased(true);
							break;
						case 4:      // underscore
							vram.set_attr_underscore(true);
							break;
						case 5:      // blinking
							vram.set_attr_blinking(true);
							break;
						case 7:      // reverse video
							vram.set_attr_reverse(true);
							break;
						case 22:     // normal intensity
							vram.set_attr_increased(false);
							break;
						case 24:     // underscore off
							vram.set_attr_underscore(false);
							break;
						case 25:     // blinking off
							vram.set_attr_blinking(false);
							break;
						case 27:     // reverse video off
							vram.set_attr_reverse(false);
							break;
					}
				}
				set_peger();
				return;
			// Acts only after '"': 1 sets the protected attribute, while 0 or 2 clears it.
			case 'q':
				if (goose_flag) {
					calc_pn();
					switch (pn_real[0]) {
						case 0:
						case 2:
							vram.set_attr_protected(false);
							break;
						case 1:
							vram.set_attr_protected(true);
							break;
					}
				}

				return;
			// Reply to a terminal parameter request. A nonzero first value selects the reply
			// beginning with 3 and zero selects the one beginning with 2; the remaining fields are
			// fixed.
			case 'x':
				calc_pn();
				String xmess2 = "";
				if (pn_real[0] != 0) {
					if (bitmode8_flag) {
						xmess2 = "#3;1;1;128;128;1;0x";
					} else {
						xmess2 = "" + ESC + "[3;1;1;128;128;1;0x";
					}
				} else {
					if (bitmode8_flag) {
						xmess2 = "#2;1;1;128;128;1;0x";
					} else {
						xmess2 = "" + ESC + "[2;1;1;128;128;1;0x";
					}
				}
				response_data = new byte[xmess2.length()];
				for (int i = 0; i < xmess2.length(); i++)
					response_data[i] = (byte) xmess2.charAt(i);
				if (bitmode8_flag) {
					response_data[0] = -101;  // 8 bit char
				}
				response = true;
				return;
			// Only a first value of 2 acts: 2;1 runs init_all, and 2 with any other second value
			// clears every line and homes the cursor.
			case 'y':  // DEC reset command
				calc_pn();
				if (pn_real[0] == 2)
					if (pn_real[1] == 1) // perform a soft reset
						init_all();
					else {

						for (ycor = 1; ycor <= vram.HEIGHT; ycor++)
							vram.fillline(ycor, ' ', false);
						xcor = 1;
						ycor = 1;
					}
				set_peger();
				return;
			// Blanks count characters from the cursor without moving it, stopping at the line end.
			// The count has no default, so CSI X erases nothing.
			case 'X': // Erase char
				calc_pn();
				tmp = vram.get_attrib();
				vram.set_attr_normal();
				int loop = pn_real[0];
				k = xcor;
				while (loop > 0 && k <= vram.WIDTH) {
					vram.write(' ', ycor, k++);
					loop--;
				}
				vram.put_attrib(tmp);
				return;
			// Deletes at the cursor by calling vram.deletechar count times, with a default of 1
			// and a maximum of WIDTH.
			case 'P': // Delete char
				calc_pn();
				if (pn_real[0] == 0)
					pn_real[0] = 1;
				if (pn_real[0] > vram.WIDTH)
					pn_real[0] = vram.WIDTH;
				for (int num = 0; num < pn_real[0]; num++)
					vram.deletechar(ycor, xcor);
				return;
			// Cursor up, acting only with exactly one value (0 means 1). Starting at or below top,
			// it stops at top; starting above top, it stops at row 1. With top 5 and the cursor on
			// row 7, CSI 4A ends on row 5.
			case 'A':
				calc_pn();
				if (pn_real_count != 1)
					return;
				k = pn_real[0];
				if (k == 0)
					k = 1;

				if (ycor >= top) {
					if ((ycor -= k) < top)
						ycor = top;
				} else if ((ycor -= k) < 1)
					ycor = 1;
				set_peger();
				return;
			// Cursor down, the mirror of 'A' with bottom and HEIGHT as the limits.
			case 'B':
				calc_pn();
				if (pn_real_count != 1)
					return;
				k = pn_real[0];
				if (k == 0)
					k = 1;
				if (k > vram.HEIGHT)
					k = vram.HEIGHT;
				if (ycor <= bottom) {
					if ((ycor += k) > bottom)
						ycor = bottom;
				} else if ((ycor += k) > vram.HEIGHT)
					ycor = vram.HEIGHT;

				set_peger();
				return;
			// Cursor right and left move only with exactly one value and are clamped to the line;
			// with more values only set_peger runs.
			case 'C':
				calc_pn();
				if (pn_real_count == 1) {
					k = pn_real[0];
					if (k == 0)
						k = 1;
					if (k > vram.WIDTH)
						k = vram.WIDTH;

					if ((xcor += k) > vram.WIDTH)
						xcor = vram.WIDTH;
				}

				set_peger();
				return;
			case 'D':
				calc_pn();
				if (pn_real_count == 1) {
					k = pn_real[0];
					if (k == 0)
						k = 1;
					if ((xcor -= k) < 1)
						xcor = 1;
				}

				set_peger();
				return;
			// Each step calls insertchar and writes a blank at the cursor, count times. There is
			// no default, so CSI @ inserts nothing.
			case '@':
				calc_pn();
				k = pn_real[0];
				if (k > vram.WIDTH)
					k = vram.WIDTH;
				for (int i = 0; i < k; i++) {
					vram.insertchar(ycor, xcor);
					vram.write(' ', ycor, xcor);
				}
				return;
			default:
				return;
		}
	}


	/**
	 * Sequence for a key in application mode: ESC ? b in VT52 mode, the two bytes -113 b in 8-bit
	 * mode (check_normal reads -113 as ESC O), and otherwise ESC O b.
	 */
	private byte[] make_key(byte b) {
		if (vt52_flag) {
			return build_key(3, (byte) ESC, (byte) '?', b);
		}
		if (bitmode8_flag)
			return build_key(2, (byte) -113, b, (byte) 0);
		else
			return build_key(3, (byte) ESC, (byte) 'O', b);
	}

	/**
	 * Like make_key, except that VT52 mode gives the two bytes ESC b, as used by the arrow keys.
	 */
	private byte[] make_key2(byte b) {
		if (vt52_flag) {
			return build_key(2, (byte) ESC, b, (byte) 0);
		}

		if (bitmode8_flag)
			return build_key(2, (byte) -113, b, (byte) 0);
		else
			return build_key(3, (byte) ESC, (byte) 'O', b);
	}

	/**
	 * Returns an array of n bytes holding a, followed by b and c as far as n allows.
	 */
	private byte[] build_key(int n, byte a, byte b, byte c) {
		byte future_data[] = new byte[n];
		future_data[0] = a;
		if (n > 1) future_data[1] = b;
		if (n > 2) future_data[2] = c;
		return future_data;

	}


	/**
	 * Appends the low byte of c to the pending reply, or starts a new reply, so that it goes out
	 * with the next read.
	 */
	public void do_local_edit(int c) {
		if (response) {
			int t = response_data.length;
			byte future_data[] = new byte[t + 1];
			int tin = 0;
			for (int i = 0; i < t; i++)
				future_data[tin++] = response_data[i];
			future_data[tin] = (byte) c;
			response_data = future_data;
		} else {
			response_data = new byte[1];
			response_data[0] = (byte) c;
			response = true;
		}
	}

	/**
	 * Maps a virtual key to its bytes, appends them to the pending reply and returns them; null
	 * means the key has no mapping and nothing was queued. Arrow and page keys use make_key in
	 * application mode, and arrows use make_key2 in VT52 mode, which wins when both apply. All
	 * other keys come from the configured strings.
	 */
	public byte[] keypressed(int c) {
		int i;

		byte[] data = null;

		switch (c) {

			case KEY_ENTER:
				// Enter sends CR, or CR LF in new-line mode.
				if (new_line_mode)
					data = new byte[]{CR, LF};
				else
					data = new byte[]{CR};
				break;


			case KEY_PGUP:
				if (application_flag)
					data = make_key((byte) 'y');
				if (data == null)
					data = get_user_key(KEY_PGUP);
				break;
			case KEY_PGDN:
				if (application_flag)
					data = make_key((byte) 's');
				if (data == null)
					data = get_user_key(KEY_PGDN);
				break;
			case KEY_UP:
				if (application_flag)
					data = make_key((byte) 'x');
				if (vt52_flag)
					data = make_key2((byte) 'A');
				if (data == null)
					data = get_user_key(KEY_UP);
				break;
			case KEY_DOWN:
				if (application_flag)
					data = make_key((byte) 'r');
				if (vt52_flag)
					data = make_key2((byte) 'B');
				if (data == null)
					data = get_user_key(KEY_DOWN);

				break;
			case KEY_LEFT:
				if (application_flag)
					data = make_key((byte) 't');
				if (vt52_flag)
					data = make_key2((byte) 'D');
				if (data == null)
					data = get_user_key(KEY_LEFT);
				break;
			case KEY_RIGHT:
				if (application_flag)
					data = make_key((byte) 'v');
				if (vt52_flag)
					data = make_key2((byte) 'C');
				if (data == null)
					data = get_user_key(KEY_RIGHT);

				break;


			case KEY_END:
				data = get_user_key(KEY_END);
				break;
			case KEY_DELETE:
				data = get_user_key(KEY_DELETE);
				break;
			case KEY_TAB:
				data = get_user_key(KEY_TAB);
				break;
			case KEY_ESC:
				data = get_user_key(KEY_ESC);
				break;
			case KEY_DEL:
				System.out.println("KEY DEL");
				data = get_user_key(KEY_DEL);
				break;
			case KEY_HOME:
				data = get_user_key(KEY_HOME);
				break;
			case KEY_INSERT:
				data = get_user_key(KEY_INSERT);
				break;
			case KEY_PF1:
				data = get_user_key(KEY_PF1);
				break;
			case KEY_PF2:
				data = get_user_key(KEY_PF2);
				break;
			case KEY_PF3:
				data = get_user_key(KEY_PF3);
				break;
			case KEY_PF4:
				data = get_user_key(KEY_PF4);
				break;

			case KEY_F1:
				data = get_user_key(KEY_F1);
				break;
			case KEY_F2:
				data = get_user_key(KEY_F2);
				break;
			case KEY_F3:
				data = get_user_key(KEY_F3);
				break;
			case KEY_F4:
				data = get_user_key(KEY_F4);
				break;
			case KEY_F5:
				data = get_user_key(KEY_F5);
				break;
			case KEY_F6:
				data = get_user_key(KEY_F6);
				break;
			case KEY_F7:
				data = get_user_key(KEY_F7);
				break;
			case KEY_F8:
				data = get_user_key(KEY_F8);
				break;
			case KEY_F9:
				data = get_user_key(KEY_F9);
				break;
			case KEY_F10:
				data = get_user_key(KEY_F10);
				break;
			case KEY_F11:
				data = get_user_key(KEY_F11);
				break;
			case KEY_F12:
				data = get_user_key(KEY_F12);
				break;
			case KEY_F13:
				data = get_user_key(KEY_F13);
				break;
			case KEY_F14:
				data = get_user_key(KEY_F14);
				break;
			case KEY_F15:
				data = get_user_key(KEY_F15);
				break;
			case KEY_F16:
				data = get_user_key(KEY_F16);
				break;
			case KEY_F17:
				data = get_user_key(KEY_F17);
				break;
			case KEY_F18:
				data = get_user_key(KEY_F18);
				break;
			case KEY_F19:
				data = get_user_key(KEY_F19);
				break;
			case KEY_F20:
				data = get_user_key(KEY_F20);
				break;

		}


		if (data == null) {
			return null;
		}

		int m = data.length;
		// Queued bytes stay in front, so a key pressed before read still follows an unread reply.
		if (response && response_data != null) {
			int t = response_data.length;
			byte future_data[] = new byte[t + m];
			int tin = 0;
			for (i = 0; i < t; i++)
				future_data[tin++] = response_data[i];
			for (i = 0; i < m; i++)
				future_data[tin++] = data[i];
			response_data = future_data;
		} else {
			response_data = new byte[m];
			int tin = 0;
			for (i = 0; i < m; i++)
				response_data[tin++] = data[i];
			response = true;
		}

		return data;

	}



	/**
	 * Builds the bytes for a key from myconfig.key_array. Plain characters are copied, a backslash
	 * starts an escape of up to three octal digits, and the first character below 32 ends the
	 * string. For example, \033[A gives 27, '[' and 'A'.
	 */
	private byte[] get_user_key(int key) {
		if (key < 0 || key >= 100)
			return null;
		String xdata = myconfig.key_array[key];
		if (xdata == null)
			return null;
		byte[] data = new byte[80];
		int j = 0;
		boolean fprefix = false;
		int k = 0;
		int type = 0;
		for (int i = 0; i < xdata.length(); i++) {
			int znum = xdata.charAt(i);
			if (znum < 32)    // 32 for space key feature
				break;
			// A backslash while an escape is open emits the value so far (0 with no digits) and
			// keeps the escape open, so \033\033 gives two bytes of 27.
			if (znum == 92) {    // backslash \
				if (fprefix == false) {
					fprefix = true;
					continue;
				}
				data[j] = (byte) k;
				j++;
			} else {
				if (fprefix == false) {
					data[j] = (byte) znum;
					j++;
					continue;
				}
				// up to three octal digits after the backslash
				if (type < 3 && znum >= 48 && znum <= 55) {
					znum -= 48;
					k = 8 * k + znum;
					type++;
					continue;
				}
				data[j] = (byte) k;
				j++;
				i--;    // handle this character again as plain text
				fprefix = false;
			}
			k = 0;
			type = 0;
		}
		// in case last character String ended with \lo or \ ..
		if (fprefix == true) {
			data[j] = (byte) k;
			j++;
		}
		byte[] data2 = new byte[j];
		for (int l = 0; l < j; l++)
			data2[l] = data[l];
		// In 8-bit mode, unless vt100_flag is set, a leading ESC [ becomes the single byte -101,
		// so ESC [ A (3 bytes) turns into -101 A (2 bytes).
		if (vt100_flag == false && bitmode8_flag == true && j >= 2 && data2[0] == ESC && data2[1] == '[') {
			byte[] data3 = new byte[j - 1];
			data3[0] = -101;
			int ii = 1;
			for (int i = 0; i < j - 2; i++)
				data3[ii++] = data2[2 + i];
			data2 = data3;

		}
		return data2;
	}


	/**
	 * Status text: OFFLINE without a connection; otherwise the host address (when param_show_ip is
	 * set) or a fixed label, then the cursor row and column, plus ctrl while the activity's
	 * ctrl_mode is on. With the address hidden and the cursor at row 3, column 10, a telnet
	 * session shows two spaces followed by 3 10.
	 */
	public String getdisp25(boolean connectflag) {
		String xst = "";
		String xip = "";

		if (myconfig.param_show_ip)
			xip = myconfig.hostary[myconfig.param_my_session].ip;

		if (connectflag == false) {
			xst = "OFFLINE ";
			return xst;
		}

		if (myconfig.hostary[myconfig.param_my_session].use_ssh)
			xst = "SSH " + xip + "  " + ycor + " " + xcor;
		else if (myconfig.is_lite2)
			xst = "LITE VERSION " + ycor + " " + xcor;
		else
			xst = xip + "  " + ycor + " " + xcor;

		if (telnet_main != null && telnet_main.ctrl_mode)
			xst = xst + "  ctrl";

		return xst;
	}


}
