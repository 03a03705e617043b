package net.garnelia.terminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.freerdp.freerdpcore.presentation.ScrollView2D;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.garnelia.utils.ITmanUtils;

/**
 * The terminal screen: a VT100/xterm character grid that the connection feeds through
 * dataReceived and that draws itself inside the activity's ScrollView2D.
 */
public class VT100TextView extends View {
	public int defaultBackground = 0xff000000;
	public int defaultForeground = 0xffd0d0d0;
	/** Columns and rows asked for; an empty rectangle fits the terminal to the screen. */
	public Rect termSize = new Rect(0, 0, 0, 0);
	public ScrollView2D scrollVertical, scrollHorizontal;
	public TerminalConnection connection;
	/** Set by ESC[?1h: the cursor keys send ESC O x instead of ESC [ x. */
	public boolean cursorAppMode = false;
	public boolean ended = false;

	private static final int[] PALETTE = {
		0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff0000ee, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
		0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff };
	private static final int DEFAULT = 0;

	private int cols = 80, rows = 24;
	private char[][] chars;
	private int[][] fgs, bgs;
	private int curX, curY, savedX, savedY;
	private int top, bottom;
	private int fg = DEFAULT, bg = DEFAULT;
	private boolean bold, reverse, wrapPending, cursorVisible = true;
	private char[][] mainChars;
	private int[][] mainFgs, mainBgs;

	private enum State { TEXT, ESC, CSI, OSC, CHARSET }
	private State state = State.TEXT;
	private final StringBuilder params = new StringBuilder();
	private final byte[] utf8 = new byte[4];
	private int utf8Len, utf8Need;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float charWidth, charHeight, ascent;

	public VT100TextView(Context context) {
		this(context, null);
	}

	public VT100TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		charWidth = Math.max(1, paint.measureText("M"));
		Paint.FontMetrics fm = paint.getFontMetrics();
		charHeight = Math.max(1, (float) Math.ceil(fm.descent - fm.ascent));
		ascent = -fm.ascent;
		allocate(cols, rows);
	}

	/** Clears the screen at the size asked for, and follows the screen's size when none is. */
	public synchronized void init() {
		int[] size = wantedSize();
		allocate(size[0], size[1]);
		// the connection opens its terminal at this size
		if (connection != null) connection.setSize(cols, rows);
		curX = curY = 0;
		state = State.TEXT;
		if (scrollVertical != null) {
			scrollVertical.setScrollEnabled(true);
			if (termSize == null || termSize.width() <= 0)
				scrollVertical.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
					// off the main thread: the connection sends the new size over the network
					if (r - l != or - ol || b - t != ob - ot) ITmanUtils.runInBackground(this::resizeTerminal);
				});
		}
		post(this::requestLayout);
	}

	private int[] wantedSize() {
		if (termSize != null && termSize.width() > 0 && termSize.height() > 0)
			return new int[]{termSize.width(), termSize.height()};
		View frame = scrollVertical != null ? scrollVertical : this;
		int c = (int) (frame.getWidth() / charWidth), r = (int) (frame.getHeight() / charHeight);
		if (c < 2 || r < 2) return new int[]{80, 24};
		return new int[]{c, r};
	}

	/** Fits the grid to the size asked for or to the screen, and tells the connection. */
	public void resizeTerminal() {
		int[] size = wantedSize();
		synchronized (this) {
			if (size[0] != cols || size[1] != rows) {
				char[][] oldChars = chars, oldMain = mainChars;
				int[][] oldFgs = fgs, oldBgs = bgs, oldMainFgs = mainFgs, oldMainBgs = mainBgs;
				int oldRows = rows;
				allocate(size[0], size[1]);
				if (oldMain != null) {
					mainChars = new char[rows][cols];
					mainFgs = new int[rows][cols];
					mainBgs = new int[rows][cols];
					for (int y = 0; y < rows; y++) {
						Arrays.fill(mainChars[y], ' ');
						Arrays.fill(mainFgs[y], defaultForeground);
						Arrays.fill(mainBgs[y], DEFAULT);
						if (y >= oldMain.length) continue;
						int n = Math.min(cols, oldMain[y].length);
						System.arraycopy(oldMain[y], 0, mainChars[y], 0, n);
						System.arraycopy(oldMainFgs[y], 0, mainFgs[y], 0, n);
						System.arraycopy(oldMainBgs[y], 0, mainBgs[y], 0, n);
					}
				}
				// keep the lines that end at the cursor
				int shift = Math.max(0, curY - (rows - 1));
				for (int y = 0; y < rows && y + shift < oldRows; y++) {
					int n = Math.min(cols, oldChars[y + shift].length);
					System.arraycopy(oldChars[y + shift], 0, chars[y], 0, n);
					System.arraycopy(oldFgs[y + shift], 0, fgs[y], 0, n);
					System.arraycopy(oldBgs[y + shift], 0, bgs[y], 0, n);
				}
				curY = Math.min(curY - shift, rows - 1);
				curX = Math.min(curX, cols - 1);
			}
		}
		if (connection != null) connection.setSize(cols, rows);
		post(this::requestLayout);
	}

	private void allocate(int c, int r) {
		cols = c;
		rows = r;
		chars = new char[r][c];
		fgs = new int[r][c];
		bgs = new int[r][c];
		for (int y = 0; y < r; y++) clearLine(y, 0, c);
		top = 0;
		bottom = r - 1;
		mainChars = null;
	}

	public synchronized void dataReceived(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			int b = data[i] & 0xff;
			if (state == State.TEXT && b >= 0x80) {
				// UTF-8 sequences are gathered into one character
				if (b >= 0xc0) {
					utf8Need = b >= 0xf0 ? 4 : b >= 0xe0 ? 3 : 2;
					utf8Len = 0;
				}
				if (utf8Need == 0) continue;
				utf8[utf8Len++] = (byte) b;
				if (utf8Len == utf8Need) {
					String s = new String(utf8, 0, utf8Len, StandardCharsets.UTF_8);
					utf8Need = 0;
					for (int k = 0; k < s.length(); k++) put(s.charAt(k));
				}
				continue;
			}
			process((char) b);
		}
		postInvalidate();
		post(this::scrollCursorVisible);
	}

	private void process(char c) {
		switch (state) {
			case TEXT:
				control(c);
				break;
			case ESC:
				escape(c);
				break;
			case CSI:
				if (c >= 0x40 && c <= 0x7e) {
					state = State.TEXT;
					csi(c, params.toString());
				} else if (c == 27) {
					state = State.ESC;
				} else {
					params.append(c);
				}
				break;
			case OSC:
				// the window title and the like: ended by BEL or ESC \
				if (c == 7) state = State.TEXT;
				else if (c == 27) state = State.ESC;
				break;
			case CHARSET:
				state = State.TEXT;
				break;
		}
	}

	private void control(char c) {
		switch (c) {
			case 7: case 0: case 14: case 15:
				break;
			case 8:
				wrapPending = false;
				if (curX > 0) curX--;
				break;
			case 9:
				curX = Math.min(cols - 1, (curX / 8 + 1) * 8);
				break;
			case 10: case 11: case 12:
				lineFeed();
				break;
			case 13:
				wrapPending = false;
				curX = 0;
				break;
			case 27:
				state = State.ESC;
				break;
			default:
				if (c >= 32) put(c);
		}
	}

	private void escape(char c) {
		state = State.TEXT;
		switch (c) {
			case '[':
				params.setLength(0);
				state = State.CSI;
				break;
			case ']':
				state = State.OSC;
				break;
			case '(': case ')': case '*': case '+':
				state = State.CHARSET;
				break;
			case '7':
				savedX = curX;
				savedY = curY;
				break;
			case '8':
				curX = clamp(savedX, cols);
				curY = clamp(savedY, rows);
				break;
			case 'D':
				lineFeed();
				break;
			case 'E':
				curX = 0;
				lineFeed();
				break;
			case 'M':
				if (curY == top) scrollDown(1);
				else if (curY > 0) curY--;
				break;
			case 'c':
				fg = bg = DEFAULT;
				bold = reverse = false;
				allocate(cols, rows);
				curX = curY = 0;
				break;
			default:
				// ESC \ ends a string; ESC = and ESC > switch the keypad: nothing to do
				break;
		}
	}

	private int param(String[] p, int i, int def) {
		if (i >= p.length || p[i].isEmpty()) return def;
		try {
			return Integer.parseInt(p[i]);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void csi(char cmd, String raw) {
		boolean priv = raw.startsWith("?") || raw.startsWith(">");
		String[] p = (priv ? raw.substring(1) : raw).split(";", -1);
		int n = Math.max(1, param(p, 0, 1));
		wrapPending = false;
		switch (cmd) {
			case 'A': curY = Math.max(curY < top ? 0 : top, curY - n); break;
			case 'B': curY = Math.min(curY > bottom ? rows - 1 : bottom, curY + n); break;
			case 'C': curX = Math.min(cols - 1, curX + n); break;
			case 'D': curX = Math.max(0, curX - n); break;
			case 'E': curX = 0; curY = Math.min(rows - 1, curY + n); break;
			case 'F': curX = 0; curY = Math.max(0, curY - n); break;
			case 'G': case '`': curX = clamp(n - 1, cols); break;
			case 'd': curY = clamp(n - 1, rows); break;
			case 'H': case 'f':
				curY = clamp(param(p, 0, 1) - 1, rows);
				curX = clamp(param(p, 1, 1) - 1, cols);
				break;
			case 'J': {
				int mode = param(p, 0, 0);
				if (mode == 0) {
					clearLine(curY, curX, cols);
					for (int y = curY + 1; y < rows; y++) clearLine(y, 0, cols);
				} else if (mode == 1) {
					for (int y = 0; y < curY; y++) clearLine(y, 0, cols);
					clearLine(curY, 0, curX + 1);
				} else {
					for (int y = 0; y < rows; y++) clearLine(y, 0, cols);
				}
				break;
			}
			case 'K': {
				int mode = param(p, 0, 0);
				if (mode == 0) clearLine(curY, curX, cols);
				else if (mode == 1) clearLine(curY, 0, curX + 1);
				else clearLine(curY, 0, cols);
				break;
			}
			case 'L':
				if (curY >= top && curY <= bottom) scroll(curY, bottom, -n);
				break;
			case 'M':
				if (curY >= top && curY <= bottom) scroll(curY, bottom, n);
				break;
			case 'P': {
				char[] line = chars[curY];
				int k = Math.min(n, cols - curX);
				System.arraycopy(line, curX + k, line, curX, cols - curX - k);
				System.arraycopy(fgs[curY], curX + k, fgs[curY], curX, cols - curX - k);
				System.arraycopy(bgs[curY], curX + k, bgs[curY], curX, cols - curX - k);
				clearLine(curY, cols - k, cols);
				break;
			}
			case '@': {
				char[] line = chars[curY];
				int k = Math.min(n, cols - curX);
				System.arraycopy(line, curX, line, curX + k, cols - curX - k);
				System.arraycopy(fgs[curY], curX, fgs[curY], curX + k, cols - curX - k);
				System.arraycopy(bgs[curY], curX, bgs[curY], curX + k, cols - curX - k);
				clearLine(curY, curX, curX + k);
				break;
			}
			case 'X': clearLine(curY, curX, Math.min(cols, curX + n)); break;
			case 'S': scroll(top, bottom, n); break;
			case 'T': scrollDown(n); break;
			case 'm': sgr(p); break;
			case 'r':
				top = clamp(param(p, 0, 1) - 1, rows);
				bottom = clamp(param(p, 1, rows) - 1, rows);
				if (bottom <= top) { top = 0; bottom = rows - 1; }
				curX = 0;
				curY = 0;
				break;
			case 's': savedX = curX; savedY = curY; break;
			case 'u': curX = clamp(savedX, cols); curY = clamp(savedY, rows); break;
			case 'h': case 'l':
				if (priv) for (String mode : p) setMode(mode, cmd == 'h');
				break;
			case 'n':
				if (param(p, 0, 0) == 6) reply("\033[" + (curY + 1) + ";" + (curX + 1) + "R");
				else if (param(p, 0, 0) == 5) reply("\033[0n");
				break;
			case 'c':
				if (!raw.startsWith(">")) reply("\033[?1;2c");
				break;
			default:
				break;
		}
	}

	private void setMode(String mode, boolean on) {
		switch (mode) {
			case "1":
				cursorAppMode = on;
				break;
			case "25":
				cursorVisible = on;
				break;
			case "47": case "1047": case "1049":
				// the alternate screen keeps the main one to show again afterwards
				if (on && mainChars == null) {
					if (mode.equals("1049")) { savedX = curX; savedY = curY; }
					mainChars = chars; mainFgs = fgs; mainBgs = bgs;
					chars = new char[rows][cols];
					fgs = new int[rows][cols];
					bgs = new int[rows][cols];
					for (int y = 0; y < rows; y++) clearLine(y, 0, cols);
				} else if (!on && mainChars != null) {
					chars = mainChars; fgs = mainFgs; bgs = mainBgs;
					mainChars = null;
					if (mode.equals("1049")) { curX = clamp(savedX, cols); curY = clamp(savedY, rows); }
				}
				break;
			default:
				break;
		}
	}

	private void sgr(String[] p) {
		for (int i = 0; i < p.length; i++) {
			int v = param(p, i, 0);
			if (v == 0) { fg = bg = DEFAULT; bold = reverse = false; }
			else if (v == 1) bold = true;
			else if (v == 22) bold = false;
			else if (v == 7) reverse = true;
			else if (v == 27) reverse = false;
			else if (v >= 30 && v <= 37) fg = PALETTE[v - 30];
			else if (v == 39) fg = DEFAULT;
			else if (v >= 40 && v <= 47) bg = PALETTE[v - 40];
			else if (v == 49) bg = DEFAULT;
			else if (v >= 90 && v <= 97) fg = PALETTE[v - 90 + 8];
			else if (v >= 100 && v <= 107) bg = PALETTE[v - 100 + 8];
			else if ((v == 38 || v == 48) && i + 1 < p.length) {
				int color;
				if (param(p, i + 1, 0) == 5) {
					color = color256(param(p, i + 2, 0));
					i += 2;
				} else if (param(p, i + 1, 0) == 2) {
					color = 0xff000000 | (param(p, i + 2, 0) & 0xff) << 16 | (param(p, i + 3, 0) & 0xff) << 8 | (param(p, i + 4, 0) & 0xff);
					i += 4;
				} else {
					continue;
				}
				if (v == 38) fg = color;
				else bg = color;
			}
		}
	}

	private static int color256(int n) {
		if (n < 16) return PALETTE[Math.max(0, n)];
		if (n < 232) {
			n -= 16;
			int[] steps = {0, 95, 135, 175, 215, 255};
			return 0xff000000 | steps[(n / 36) % 6] << 16 | steps[(n / 6) % 6] << 8 | steps[n % 6];
		}
		int g = Math.min(255, 8 + (n - 232) * 10);
		return 0xff000000 | g << 16 | g << 8 | g;
	}

	private void put(char c) {
		if (wrapPending) {
			wrapPending = false;
			curX = 0;
			lineFeed();
		}
		int f = fg == DEFAULT ? defaultForeground : fg;
		if (bold && fg != DEFAULT) for (int i = 0; i < 8; i++) if (PALETTE[i] == fg) f = PALETTE[i + 8];
		int b = bg;
		if (reverse) {
			b = f;
			f = bg == DEFAULT ? defaultBackground : bg;
		}
		chars[curY][curX] = c;
		fgs[curY][curX] = f;
		bgs[curY][curX] = b;
		if (curX == cols - 1) wrapPending = true;
		else curX++;
	}

	private void lineFeed() {
		wrapPending = false;
		if (curY == bottom) scroll(top, bottom, 1);
		else if (curY < rows - 1) curY++;
	}

	private void scrollDown(int n) {
		scroll(top, bottom, -n);
	}

	/** Moves the lines from..to up by n (down when n is negative), blanking the lines freed. */
	private void scroll(int from, int to, int n) {
		int count = to - from + 1;
		if (Math.abs(n) >= count) {
			for (int y = from; y <= to; y++) clearLine(y, 0, cols);
			return;
		}
		if (n > 0) {
			for (int y = from; y <= to - n; y++) moveLine(y + n, y);
			for (int y = to - n + 1; y <= to; y++) blankLine(y);
		} else {
			n = -n;
			for (int y = to; y >= from + n; y--) moveLine(y - n, y);
			for (int y = from; y < from + n; y++) blankLine(y);
		}
	}

	private void moveLine(int src, int dst) {
		chars[dst] = chars[src];
		fgs[dst] = fgs[src];
		bgs[dst] = bgs[src];
	}

	private void blankLine(int y) {
		chars[y] = new char[cols];
		fgs[y] = new int[cols];
		bgs[y] = new int[cols];
		clearLine(y, 0, cols);
	}

	private void clearLine(int y, int from, int to) {
		for (int x = Math.max(0, from); x < Math.min(cols, to); x++) {
			chars[y][x] = ' ';
			fgs[y][x] = defaultForeground;
			bgs[y][x] = bg;
		}
	}

	private static int clamp(int v, int size) {
		return Math.max(0, Math.min(size - 1, v));
	}

	private void reply(String s) {
		if (connection != null) connection.write(s.getBytes());
	}

	private void scrollCursorVisible() {
		if (scrollVertical == null) return;
		int cy = (int) (curY * charHeight), cx = (int) (curX * charWidth);
		int sy = scrollVertical.getScrollY(), sx = scrollVertical.getScrollX();
		int h = scrollVertical.getHeight(), w = scrollVertical.getWidth();
		if (cy + charHeight > sy + h) sy = (int) (cy + charHeight - h);
		else if (cy < sy) sy = cy;
		if (cx + charWidth > sx + w) sx = (int) (cx + charWidth - w);
		else if (cx < sx) sx = cx;
		scrollVertical.scrollTo(sx, sy);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) Math.ceil(cols * charWidth), (int) Math.ceil(rows * charHeight));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(defaultBackground);
		char[] one = new char[1];
		for (int y = 0; y < rows; y++) {
			float top = y * charHeight;
			for (int x = 0; x < cols; x++) {
				float left = x * charWidth;
				boolean cursor = cursorVisible && x == curX && y == curY;
				int b = bgs[y][x] == DEFAULT ? defaultBackground : bgs[y][x];
				int f = fgs[y][x];
				if (cursor) {
					int t = b;
					b = f;
					f = t;
				}
				if (b != defaultBackground) {
					paint.setColor(b);
					canvas.drawRect(left, top, left + charWidth, top + charHeight, paint);
				}
				char c = chars[y][x];
				if (c != ' ' && c != 0) {
					paint.setColor(f);
					one[0] = c;
					canvas.drawText(one, 0, 1, left, top + ascent, paint);
				}
			}
		}
	}
}
