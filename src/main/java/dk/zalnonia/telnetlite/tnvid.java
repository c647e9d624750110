package dk.zalnonia.telnetlite;

/**
 * Character buffer for a 24-row terminal with a circular scrollback of SCROLL_BUF_SIZE lines.
 */
public class tnvid {
	private static final boolean DEBUG = false;
	private MySessionActivity telnet_mother;

	public final int HEIGHT = 24; //screen height
	public int WIDTH = 80; //current screen width
	private final int MAXWIDTH = 132; //max possible width

	/* character attributes (for cur_attr) */
	public final int DISPLAY_NORMAL = 0;
	/**
	 * Attribute flags start at 256, above the low byte of the character code they are ORed with.
	 */
	public final int DISPLAY_INCREASED = 256;
	public final int DISPLAY_UNDERSCORE = 512;
	public final int DISPLAY_BLINKING = 1024;
	public final int DISPLAY_REVERSE = 2048;
	public final int DISPLAY_CURSOR = 4096;
	public final int DISPLAY_GRAFIK = 8192;
	public final int DISPLAY_PROTECTED = 16384;
	public final int DISPLAY_MOUSE_REVERSE = 32768;
	public final int HOTSPOT = 65536;

	/* attributes for the lines (at vram[y][0]) */
	public final int DISPLAY_DOUBLE_WIDTH = 1;
	public final int DISPLAY_DOUBLE_HEIGHT_TOP = 2;
	public final int DISPLAY_DOUBLE_HEIGHT_BOTTOM = 4;

	/**
	 * Rows 1..VRAM_MAX_Y form a ring reached through get_y. Column 0 holds line flags; columns
	 * 1..MAXWIDTH hold char | attribute cells.
	 */
	int[][] vram; /* contains the text in the VRAM as 32bit-ARRAY */

	private int cvram[];
	private int vram_empty[];

	public int SCROLL_BUF_SIZE = 400; /* when the screen is scrolled up remember a given
										   number of lines to allow scrolling back in time */

	public int VRAM_MAX_Y; /* Maximum index in y direction of the vram */

	/* indexes for vram[y]:
		vram[0]             - not used
		vram[1]...vram[VRAM_MAX_Y] - visible and scrolled lines, offset by scroll_index
	*/
	public int scroll_index = 0; /* VRAM start index */
	public int last_scroll_index = 0;
	public int scroll_index_pp = 0;
	public boolean scroll_back_mode = false;

	private int cxcor = 1; /* cursor position */
	private int cycor = 1;

	private int cur_attr = 0; // currently active attr

	/**
	 * Indexed by visible row, not by vram row. init_vram marks rows up to VRAM_MAX_Y (424), which
	 * fits in 500.
	 */
	public boolean d_status[] = new boolean[500]; /* a line needs to be refreshed */

	public void init( MySessionActivity telnet_mother) {

		this.telnet_mother = telnet_mother;

		SCROLL_BUF_SIZE = 400;
		// 24 + 400 = 424 ring rows. The arrays get one extra row and column because index 0 is not
		// a cell.
		VRAM_MAX_Y = HEIGHT + SCROLL_BUF_SIZE;

		vram = new int[VRAM_MAX_Y + 1][MAXWIDTH + 1];

		for (int y = 1; y <= VRAM_MAX_Y; y++)
			for (int x = 1; x <= MAXWIDTH; x++)
				vram[y][x] = 32; /* blank */

		vram_empty = new int[MAXWIDTH + 1];

		for (int x = 1; x <= MAXWIDTH; x++)
			vram_empty[x] = 32; /* blank */

		// Start with all rows set to be redrawn.
		for (int y = 1; y <= HEIGHT; y++)
			d_status[y] = true;

		cvram = new int[MAXWIDTH + 1];

	}

	/* reallocates and clears the vram */
	public void init_vram() {

		vram = new int[VRAM_MAX_Y + 1][MAXWIDTH + 1];

		for (int y = 1; y <= VRAM_MAX_Y; y++)
			for (int x = 1; x <= MAXWIDTH; x++)
				vram[y][x] = 32; /* blank */

		vram_empty = new int[MAXWIDTH + 1];

		for (int x = 1; x <= MAXWIDTH; x++)
			vram_empty[x] = 32; /* blank */

		for (int y = 1; y <= VRAM_MAX_Y; y++)
			d_status[y] = true;
	}

	
	int get_y(int visible_y) {
		// Maps visible row to ring row, e.g. scroll_index 420 and row 10 gives 430 - 424 = 6.
		// Needs scroll_index in 0..VRAM_MAX_Y-1.
		if (visible_y + scroll_index > VRAM_MAX_Y)
			return visible_y + scroll_index - VRAM_MAX_Y;
		else
			return visible_y + scroll_index;
	}

	// Sets the screen width, capped at MAXWIDTH; redraws the screen if it changed.
	public void setwidth(int width) {

		int old_width = WIDTH;

		// Only the upper bound is clamped.
		if (width > MAXWIDTH)
			width = MAXWIDTH;

		WIDTH = width;

		// Sets that all rows need to be redrawn.
		for (int y = 1; y <= HEIGHT; y++)
			d_status[y] = true;

		if (WIDTH != old_width){
			for (int i = 0; i < 2; i++) {
				telnet_mother.terminal.clear_window = true;
				telnet_mother.terminal.rewrite_screen();
			}
			
		}
	}

	// These functions return information about the double height / double width status
	public boolean get_double_width(int row) {

		if ((vram[get_y(row)][0] & DISPLAY_DOUBLE_WIDTH) == DISPLAY_DOUBLE_WIDTH)
			return true;
		else
			return false;
	}

	public boolean get_double_height_top(int row) {

		if ((vram[get_y(row)][0] & DISPLAY_DOUBLE_HEIGHT_TOP) == DISPLAY_DOUBLE_HEIGHT_TOP)
			return true;
		else
			return false;
	}

	public boolean get_double_height_bottom(int row) {

		if ((vram[get_y(row)][0] & DISPLAY_DOUBLE_HEIGHT_BOTTOM) == DISPLAY_DOUBLE_HEIGHT_BOTTOM)
			return true;
		else
			return false;
	}

	public void set_double_height_top(int row) {

		// Double height implies double width; the top and bottom flags are kept mutually
		// exclusive.
		vram[get_y(row)][0] |= DISPLAY_DOUBLE_WIDTH | DISPLAY_DOUBLE_HEIGHT_TOP;
		vram[get_y(row)][0] &= ~DISPLAY_DOUBLE_HEIGHT_BOTTOM;
	}

	public void set_double_height_bottom(int row) {

		vram[get_y(row)][0] |= DISPLAY_DOUBLE_WIDTH | DISPLAY_DOUBLE_HEIGHT_BOTTOM;
		vram[get_y(row)][0] &= ~DISPLAY_DOUBLE_HEIGHT_TOP;
	}

	public void set_single_width(int row) {

		vram[get_y(row)][0] &= ~(DISPLAY_DOUBLE_WIDTH | DISPLAY_DOUBLE_HEIGHT_TOP | DISPLAY_DOUBLE_HEIGHT_BOTTOM);
	}

	public void set_double_width(int row) {

		vram[get_y(row)][0] |= DISPLAY_DOUBLE_WIDTH;
	}

	public void set_attr_normal() {

		cur_attr = DISPLAY_NORMAL;
	}

	public void set_attr_increased(boolean state) {

		if (state)
			cur_attr |= DISPLAY_INCREASED;
		else
			cur_attr &= ~DISPLAY_INCREASED;
	}

	public void set_attr_protected(boolean state) {

		if (state)
			cur_attr |= DISPLAY_PROTECTED;
		else
			cur_attr &= ~DISPLAY_PROTECTED;
	}

	public void set_attr_underscore(boolean state) {

		if (state)
			cur_attr |= DISPLAY_UNDERSCORE;
		else
			cur_attr &= ~DISPLAY_UNDERSCORE;
	}

	public void set_attr_grafik(boolean state) {

		if (state)
			cur_attr |= DISPLAY_GRAFIK;
		else
			cur_attr &= ~DISPLAY_GRAFIK;
	}

	public void set_attr_blinking(boolean state) {

		if (state)
			cur_attr |= DISPLAY_BLINKING;
		else
			cur_attr &= ~DISPLAY_BLINKING;
	}

	public void set_attr_reverse(boolean state) {

		if (state)
			cur_attr |= DISPLAY_REVERSE;
		else
			cur_attr &= ~DISPLAY_REVERSE;
	}

	public int get_attrib() {

		return (cur_attr);
	}

	public void put_attrib(int attrib) {

		cur_attr = attrib;
	}

	//////////////////////////////////////////////
	//
	// read, write and scroll function should be the ONLY functions
	// to access the vram buffer directly. Otherwise we can get
	// into synchronization problems of flags and cursor position.
	//

	public void write(int ch, int y, int x) {
		// vram uses the mapped row, but d_status uses the visible row.
		vram[get_y(y)][x] = (ch | cur_attr);
		d_status[y] = true;
	}

	public void protected_write(char ch, int y, int x) {
		// Cells carrying DISPLAY_PROTECTED keep their content; the row is marked for redraw either
		// way.
		if ((vram[get_y(y)][x] & DISPLAY_PROTECTED) != DISPLAY_PROTECTED)
			vram[get_y(y)][x] = (ch | cur_attr);

		d_status[y] = true;
	}

	public void insertchar(int y, int x) {
		int vy = get_y(y);

		// The last cell is lost. Cell x keeps its old value until it is written.
		for (int l = WIDTH; l > x; l--)
			vram[vy][l] = vram[vy][l - 1];

		d_status[y] = true;
	}	

	public void deletechar(int y, int x) {
		int vy = get_y(y);

		for (int l = x; l < (WIDTH); l++)
			vram[vy][l] = vram[vy][l + 1];

		// The freed last cell becomes a blank without the current attributes.
		vram[vy][WIDTH] = 32;
		d_status[y] = true;
	}

	/* private function */
	private void copy_line(int dst, int src) {
		int vdst = get_y(dst);
		int vsrc = get_y(src);
		// Column 0 is copied too, so line flags move with the text.
		System.arraycopy(vram[vsrc], 0, vram[vdst], 0, (WIDTH + 1));
		d_status[dst] = true;
	}

	public void scroll_down(int num, int origin, int end) {
		for (int l = 0; l < num; l++) {
			// A full-screen scroll only moves the ring start back one row instead of copying every
			// line.
			if (end == HEIGHT && origin == 1) { /* scrolldown for all lines -> index cycling */
				if (--scroll_index < 0)
					scroll_index = VRAM_MAX_Y - 1;
				fillline(origin, (char) 32, true);
				for (int m = origin + 1; m <= end; m++)
					d_status[m] = true;
			} else {
				// Copies bottom-up, so each source row is read before it is overwritten.
				for (int m = end; m > origin; m--)
					copy_line(m, m - 1);
				fillline(origin, (char) 32, true);
			}
		}
	}

	public void scroll_up(int num, int origin, int end) {
		for (int l = 0; l < num; l++)
			if (origin == 1 && end == HEIGHT) { /* scrollup for all lines -> index cycling */
				// Advancing the start leaves the old top line in the ring as scrollback until it
				// is reused.
				if (++scroll_index >= VRAM_MAX_Y)
					scroll_index = 0;
				fillline(end, (char) 32, true);
				for (int m = origin; m < end; m++)
					d_status[m] = true;
			} else {
				// Copies top-down, so each source row is read before it is overwritten.
				for (int m = origin; m < end; m++)
					copy_line(m, m + 1);
				fillline(end, (char) 32, true);
			}
	}

	public void fillline(int line, char ch, boolean withAttrib) {
		int vline = get_y(line);
		// Blanks come from vram_empty; other characters are stored without cur_attr.
		if (ch == 32)
			System.arraycopy(vram_empty, 1, vram[vline], 1, WIDTH);
		else
			for (int l = 1; l <= WIDTH; l++)
				vram[vline][l] = ch;

		// Clearing column 0 drops double width/height on the line.
		if (withAttrib)
			vram[vline][0] = 0;

		d_status[line] = true;
	}

	public void setscreenmode(boolean mode) {
	}

	public void protected_fillline(int line, char ch, boolean withAttrib) {

		int vline = get_y(line);

		for (int l = 1; l <= WIDTH; l++)
			if ((vram[vline][l] & DISPLAY_PROTECTED) != DISPLAY_PROTECTED)
				vram[vline][l] = ch;

		if (withAttrib)
			vram[vline][0] = 0;

		d_status[line] = true;
	}	

	public int[] read_line(int line) {
		// Returns the live ring row; index 0 holds the line flags.
		return vram[get_y(line)];
	}

	// kontrollieren, ob alle Leseoperationen innerhalb  1 - 132 bleiben


		public int read(int line, int cell) {
			return vram[get_y(line)][cell];
		}
		
	/**
	 * Change the scrolling position back or forth 
	 * 
	 * @param val
	 */
	public void change_scroll(int val) {
		scroll_index += val;
		// Wraps into 0..VRAM_MAX_Y-1 when |val| < VRAM_MAX_Y, e.g. 5 - 10 = -5 gives 419.
		if (scroll_index < 0)
			scroll_index = VRAM_MAX_Y + scroll_index;
		if (scroll_index >= VRAM_MAX_Y)
			scroll_index -= VRAM_MAX_Y;
		}
}
