/*
 * Draws and drives the screens around play: the logo, the splash, the main menu, three scrolling
 * text pages, the in-game pause panel and several yes/no prompts. It chooses what to do from
 * GameCanvas.state. Each frame, update() advances the logo and splash timers and the page-closing
 * wipe, then handleKeys() consumes the GameCanvas.keyDown flags and changes state. Confirming a
 * choice in the main menu or pause panel pushes that state on screenStack, and the text pages and
 * the 105 prompt pop it to know where to return. Text pages are split into lines lazily on their
 * first paint and cleared when their closing wipe ends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields (cursor, screenStack, promptText) are shared across states; instance fields hold
 * the loaded images, the open text page and the animation counters.
 */
public final class MenuScreen
{
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Integer state codes to return to. They are pushed when a choice is confirmed in states 1 and
	 * 11, popped by the text pages after their wipe and by the 105 prompt, and cleared whenever a
	 * game is started or resumed.
	 */
	static Stack screenStack = new Stack();
	/**
	 * Selected row, shared by the main menu and the pause panel; handleKeys wraps it within the
	 * length of the list on screen.
	 */
	public static byte cursor = 0;
	/**
	 * Question drawn by state 105; it is set to exitPrompt or returnPrompt just before that state
	 * is entered.
	 */
	static String promptText = "";
	static String exitPrompt = "您确定要退出游戏?";
	static String returnPrompt = "您确定要返回首页?";
	// Menu shown when a saved game exists
	private String[] mainMenu =
		{ "开始游戏", "继续游戏", "帮助说明", "关于", "制作组", "退出" };
	// Menu shown when there is no saved game (no "continue" entry)
	private String[] noSaveMenu =
		{ mainMenu[0], mainMenu[2], mainMenu[3], mainMenu[4], mainMenu[5] };
	/**
	 * Indexed by cursor in state 11; the order must match the case numbers in handleKeys (0
	 * resume, 1 help, 2 return-to-menu prompt).
	 */
	private final String[] selectionItems =
		{ "返回游戏", "帮助说明", "返回菜单" };
	/**
	 * Y offset of the line being drawn, measured from the first visible line.
	 */
	private int lineY = 0;
	/**
	 * Index of the first of the five lines drawn on a text page; handleKeys moves it in steps of
	 * four.
	 */
	private int startIndex = 0;
	/**
	 * Null until the first drawTextPage call of a page. While null, drawTitledBox draws the frame
	 * and title, and drawTextPage sets up ranges instead of drawing text.
	 */
	private ScrollBar scrollBar = null;
	/**
	 * Total text height minus the visible height, in pixels.
	 */
	private int scrollHeight = 0;
	private Image buttons;
	private Image panelBar;
	/**
	 * Wrap width for page text: eight widths of a full-width character in the small font.
	 */
	private static int wrapWidth = 8 * MenuScreen.smallFont.stringWidth("空");
	/**
	 * Five small-font line heights. The text panel is this plus four more line heights tall, and
	 * the value is also passed to the scroll bar's range.
	 */
	private static int panelOffset = 5 * MenuScreen.smallFont.getHeight();
	public static int lineGap = 2;
	public static int lastState = 0;
	/**
	 * Wrapped lines of the open text page; null makes the next paint in states 2 to 4 split the
	 * page's text again.
	 */
	Vector currentContent = null;
	int offset = 0;
	/**
	 * Height of each of the five closing bands; it grows by 10 per update up to screenHeight / 5.
	 */
	int wipeHeight = 0;
	/**
	 * Set by the back key on a text page; while it is true the wipe grows and is drawn.
	 */
	boolean switching = false;
	String helpText;
	String aboutUs;
	String developersText;
	String title = "";
	Image logo;
	Image splash;
	Image fireAni;
	/**
	 * Source rectangles {x, y, width, height} in the splash image, drawn by drawSplash at fixed
	 * offsets.
	 */
	private final int[][] splashRectData =
	{
		{ 0, 28, 31, 31 },
		{ 32, 27, 31, 32 },
		{ 63, 27, 32, 32 },
		{ 95, 26, 30, 32 },
	};
	/**
	 * Recomputed in drawTextPage as four line pitches.
	 */
	byte visibleHeight = 50;
	/**
	 * Frame counter for the logo and splash timers and for the button blink.
	 */
	int ani_counter = 0;

	/**
	 * Loads the three page texts and the UI images. A failed image load leaves that image and the
	 * ones after it in the try null, and a missing text becomes an empty string.
	 */
	public MenuScreen()
	{
		this.helpText = this.loadText("/res/help.bin");
		this.aboutUs = this.loadText("/res/about.bin");
		this.developersText = this.loadText("/res/developers.bin");

		if (this.buttons == null)
		{
			try
			{
				this.buttons = Image.createImage("/res/ui1.png");
				this.panelBar = Image.createImage("/res/pic1.png");
				this.fireAni = Image.createImage("/res/fire02.png");
			}
			catch (IOException e)
			{
			}
		}

	}

	/**
	 * Draws the source region rect = {x, y, width, height} of img at screen point (x, y) with the
	 * given transform, through GameCanvas.drawRotated.
	 */
	private static void drawHouse(Graphics g, int x, int y, Image img, int[] rect, int transform)
	{
		GameCanvas.drawRotated(g, img, rect[0], rect[1], rect[2], rect[3], transform, x, y);
	}

	/**
	 * Draws the text-page frame: panelBar strips tiled in 20-pixel rows inside a 4-pixel border.
	 * Only while scrollBar is null does it also draw the black background, the top row, the white
	 * studded border and the title plate with value centred on it. Later frames repaint only the
	 * rows from the second down. Example: h = 108 leaves 100 inner pixels, so repeats = 5 and
	 * remainder = 0; the loop draws rows 1 to 4, then a zero-height strip is drawn at row 5.
	 */
	private final void drawTitledBox(Graphics g, int x, int y, int w, int h, String value)
	{
		int border = 4;
		// Strip width is the box width less both borders and 6 more pixels; strips start 3 pixels
		// inside the left border.
		int inner = w - border - border - 6;
		int repeats = (h - border - border) / 20;
		int remainder = (h - border - border) % 20;
		int i;

		for (i = 1; i < repeats; i++)
		{
			GameCanvas.drawRotated(g, this.panelBar, 0, 0, inner, 20, 0, x
					+ border + 3, y + border + i * 20);
		}

		// The last, partial strip covers whatever height is left below the full rows.
		GameCanvas.drawRotated(g, this.panelBar, 0, 0, inner, remainder, 0, x
				+ border + 3, y + border + repeats * 20);

		if (this.scrollBar == null)
		{
			// The fill covers the whole screen, so on this pass it replaces the rows drawn above
			// it.
			this.fillBackground(g);
			GameCanvas.drawRotated(g, this.panelBar, 0, 0, inner, 20, 0, x
					+ border + 3, y + border);
			g.setColor(0xffffff);
			// Each side edge is a 4-pixel-wide outline with 6-pixel solid studs at the top,
			// bottom, middle and both quarter points; the top and bottom edges below repeat this
			// pattern horizontally.
			g.drawRect(x, y, border, h);
			g.fillRect(x, y, border, 6);
			g.fillRect(x, y + h - 6, border, 6);
			g.fillRect(x, y + h / 2 - 3, border, 6);
			g.fillRect(x, y + (h / 4 - 3), border, 6);
			g.fillRect(x, y + h - h / 4 - 3, border, 6);
			g.drawRect(x + w - border, y, border, h);
			g.fillRect(x + w - border, y, border, 6);
			g.fillRect(x + w - border, y + h - 6, border, 6);
			g.fillRect(x + w - border, y + h / 2 - 3, border, 6);
			g.fillRect(x + w - border, y + (h / 4 - 3), border, 6);
			g.fillRect(x + w - border, y + h - h / 4 - 3, border, 6);

			g.drawRect(x, y, w, border);
			g.fillRect(x, y, 6, border);
			g.fillRect(x + w - 6, y, 6, border);
			g.fillRect(x + w / 2 - 3, y, 6, border);
			g.fillRect(x + w / 4 - 3, y, 6, border);
			g.fillRect(x + w - w / 4 - 3, y, 6, border);
			g.drawRect(x, y + h - border, w, border);
			g.fillRect(x, y + h - border, 6, border);
			g.fillRect(x + w - 6, y + h - border, 6, border);
			g.fillRect(x + w / 2 - 3, y + h - border, 6, border);
			g.fillRect(x + w / 4 - 3, y + h - border, 6, border);
			g.fillRect(x + w - w / 4 - 3, y + h - border, 6, border);
			// Title plate: a box four full-width characters wide, centred on the panel, with thin
			// tabs on each side.
			g.drawRect(x + w / 2 - 2 * MenuScreen.smallFont.stringWidth("空"), y
					+ border, 4 * MenuScreen.smallFont.stringWidth("空"),
					MenuScreen.smallFont.getHeight() + 2);
			g.drawRect(x + w / 2 - 2 * MenuScreen.smallFont.stringWidth("空")
					- 2, y + border, 2, MenuScreen.smallFont.getHeight() - 4);
			g.drawRect(x + w / 2 + 2 * MenuScreen.smallFont.stringWidth("空"), y
					+ border, 2, MenuScreen.smallFont.getHeight() - 4);
			g.setColor(0xff9000);
			g.drawString(value, x + w / 2, y + border + 1, Graphics.HCENTER
					| Graphics.TOP);
		}
	}

	private final void fillBackground(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Reads one string stored as a 2-byte length followed by modified UTF-8 bytes, as
	 * DataInputStream.readUTF expects. Any failure, including a missing resource that leaves the
	 * stream wrapping null, is caught and yields an empty string.
	 */
	private final String loadText(String path)
	{
		DataInputStream inputStream = new DataInputStream(
				this.getClass().getResourceAsStream(path));
		String text = "";

		try
		{
			text = inputStream.readUTF();
			inputStream.close();
		}
		catch (Exception e)
		{
		}

		return text;
	}

	/**
	 * Breaks text into display lines. A line ends at the next splitter when the part before it is
	 * narrower than maxWidth; otherwise it ends at the longest prefix no wider than maxWidth, and
	 * the splitter is dropped. Example with 12-pixel characters and maxWidth 96: twenty characters
	 * and no splitter give lines of 8, 8 and 4. On any exception, the lines found so far are
	 * returned.
	 */
	public final Vector splitText(String text, Font infoFont, int maxWidth,
			String splitter)
	{
		int splitterSize = splitter.length();
		Vector info = new Vector();
		// Length of the previous line, used as the starting guess for the width search. In the
		// example the second search starts at 8 and fits at once.
		int endIndex = 1;

		try
		{
			while (!text.equals(""))
			{
				int lineEnd = text.indexOf(splitter);

				// A splitter at index 0 is kept and yields an empty line, so "a&&b" gives "a", ""
				// and "b". A segment at least maxWidth wide is wrapped by width instead.
				if ((lineEnd > 0)
						&& (infoFont.stringWidth(text.substring(0, lineEnd)) >= maxWidth))
				{
					lineEnd = -1;
				}

				if (lineEnd == -1)
				{
					// A rest shorter than the last line is still searched when it is too wide.
					if ((endIndex > text.length())
							&& (infoFont.stringWidth(text) > maxWidth))
					{
						endIndex = text.length();
					}

					if (endIndex <= text.length())
					{
						int fitEnd = endIndex;
						int step;

						// Search direction: shrink while the guess is too wide, grow while it
						// fits.
						if (infoFont.stringWidth(text.substring(0, fitEnd)) > maxWidth)
						{
							step = -1;
						}
						else
						{
							step = 1;
						}

						do
						{
							// Stops at the first length that fits and to which one more character
							// would not fit. Reaching the end of the text also ends the loop, and
							// then the whole rest is taken.
							if ((infoFont.stringWidth(text.substring(0,
									fitEnd)) <= maxWidth)
									&& (fitEnd == text.length() || infoFont.stringWidth(text.substring(0,
											fitEnd + 1)) > maxWidth))
							{
								break;
							}

							fitEnd += step;
						}
						while (fitEnd != text.length());

						lineEnd = fitEnd;
					}
					else
					{
						// The rest is shorter than the last line and fits, so it is taken whole.
						lineEnd = text.length();
					}
				}

				endIndex = lineEnd;
				info.addElement(text.substring(0, lineEnd));

				if (lineEnd == text.length())
				{
					text = "";
				}
				else
				{
					text = text.substring(lineEnd);

					// A splitter right after the line is removed so the next line does not begin
					// with it; this also happens when a width break lands just before a splitter.
					if (text.substring(0, splitterSize).equals(splitter))
					{
						text = text.substring(splitterSize, text.length());
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("splitText:" + e);
		}

		return info;
	}

	/**
	 * Draws the screen for GameCanvas.state. It also loads images lazily and, in states 2 to 4,
	 * builds the page lines, so the first frame of a state can show less than later ones.
	 */
	public final void paint(Graphics g)
	{
		switch (GameCanvas.state)
		{
		case 1: // main menu
			this.fillBackground(g);
			// The first frame only loads the splash; it is drawn from the next frame on.
			if (this.splash == null)
			{
				try
				{
					this.splash = Image.createImage("/res/splash.png");
				}
				catch (IOException e)
				{
				}
			}
			else
			{
				this.fillBackground(g);

				drawSplash(g, GameCanvas.screenWidth / 2
						- this.splash.getWidth() / 2, GameCanvas.screenHeight
						/ 2 - 30 - this.splash.getHeight() / 2);

			}

			g.setColor(0x00ff00);

			// saveData[0] > 0 selects the menu with the continue entry; continuing starts at stage
			// saveData[0].
			if (GameCanvas.saveData[0] > 0)
			{
				// Only the selected entry is drawn, as a single framed button centred near the
				// bottom.
				for (int i = 0; i < this.mainMenu.length; i++)
				{
					if (cursor == i)
					{
						drawButton(g, this.mainMenu[i], GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight - 35);
					}
				}
			}
			else
			{
				for (int i = 0; i < this.noSaveMenu.length; i++)
				{
					if (cursor == i)
					{
						drawButton(g, this.noSaveMenu[i], GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight - 35);
					}
				}
			}

			this.drawButton(g, "确认", 0);
			break;
		case 2: // help

			// The page text is split once per visit; update() clears currentContent after the
			// closing wipe so the next visit rebuilds it.
			if (this.currentContent == null)
			{
				this.currentContent = this.splitText(this.helpText,
						MenuScreen.smallFont, MenuScreen.wrapWidth, "&");
				this.title = "游戏帮助";
				this.offset = -GameCanvas.screenHeight;
				this.switching = false;
			}

			if (this.currentContent != null)
			{
				this.drawTextPage(g, this.currentContent, this.title);
				this.drawButton(g, "返回", 1);
			}

			break;
		case 3: // about

			if (this.currentContent == null)
			{
				this.currentContent = this.splitText(this.aboutUs,
						MenuScreen.smallFont, MenuScreen.wrapWidth, "&");
				this.title = "关    于";
				this.offset = -GameCanvas.screenHeight;
				this.switching = false;
			}

			if (this.currentContent != null)
			{
				this.drawTextPage(g, this.currentContent, this.title);
				this.drawButton(g, "返回", 1);
			}
			break;
		case 4: // developers

			if (this.currentContent == null)
			{
				this.currentContent = this.splitText(this.developersText,
						MenuScreen.smallFont, MenuScreen.wrapWidth, "&");
				this.title = "制作组";
				this.offset = -GameCanvas.screenHeight;
				this.switching = false;
			}

			if (this.currentContent != null)
			{
				this.drawTextPage(g, this.currentContent, this.title);
				this.drawButton(g, "返回", 1);
			}
			break;
		case 10: // splash screen
			if (this.splash == null)
			{
				try
				{
					this.splash = Image.createImage("/res/splash.png");
				}
				catch (IOException e)
				{
				}
			}
			else
			{
				this.fillBackground(g);

				drawSplash(g, GameCanvas.screenWidth / 2
						- this.splash.getWidth() / 2, GameCanvas.screenHeight
						/ 2 - 30 - this.splash.getHeight() / 2);
			}

			break;
		case 11: // in-game pause panel

			this.fillBackground(g);

			// The height fits three rows at a pitch of font height + 12, plus margins; with a
			// 12-pixel font, h = 11 + 24 × 3 = 83.
			int w = 100;
			int h = 11 + (MenuScreen.smallFont.getHeight() + 12)
					* this.selectionItems.length;
			this.drawTextField(g, 14, MenuScreen.smallFont.getHeight() + 5, w,
					h - 2);
			this.drawButton(g, "确定", 0);
			this.drawButton(g, "返回", 1);
			break;
		case 99: // sound on/off prompt
			this.fillBackground(g);
			g.setColor(0xffffff);
			g.drawString("是否打开声音?", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, Graphics.HCENTER
							| Graphics.BOTTOM);
			// Yes/no soft-key labels; the answers are handled by the confirm and back branches of
			// handleKeys.
			g.drawString("是", 0, GameCanvas.screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("否", GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 100: // overwrite saved game prompt
			this.fillBackground(g);
			g.setColor(0xffffff);
			g.drawString("已经有记录,", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2
							- MenuScreen.smallFont.getHeight() - 3,
					Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("是否清除纪录,", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, Graphics.HCENTER
							| Graphics.BOTTOM);
			g.drawString("开始新游戏?", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2
							+ MenuScreen.smallFont.getHeight() + 3,
					Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("是", 1, GameCanvas.screenHeight - 2, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("否", GameCanvas.screenWidth - 1,
					GameCanvas.screenHeight - 2, Graphics.RIGHT
							| Graphics.BOTTOM);
			break;
		case 105: // yes/no confirmation
			this.fillBackground(g);
			g.setColor(0xffffff);
			g.drawString(promptText, GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, Graphics.HCENTER
							| Graphics.BOTTOM);
			g.drawString("是", 1, GameCanvas.screenHeight - 2, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("否", GameCanvas.screenWidth - 1,
					GameCanvas.screenHeight - 2, Graphics.RIGHT
							| Graphics.BOTTOM);
			break;
		case 102: // logo screen
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Loads the logo and the splash together, so the splash is ready when state 10
			// follows; the logo is drawn from the next frame.
			if (this.logo == null)
			{
				try
				{
					this.logo = Image.createImage("/res/logo.png");
					this.splash = Image.createImage("/res/splash.png");
				}
				catch (IOException e)
				{
				}
			}
			else
			{
				g.drawImage(this.logo, GameCanvas.screenWidth / 2
						- this.logo.getWidth() / 2,
						GameCanvas.screenHeight / 2
								- this.logo.getHeight() / 2,
						Graphics.LEFT | Graphics.TOP);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Draws a frame as wide as the screen and 80 pixels tall at (x, y), then the four splash
	 * regions and the fire image at fixed offsets inside it.
	 */
	private final void drawSplash(Graphics graphics, int x, int y)
	{
		GameCanvas.drawFrame(graphics, x, y, GameCanvas.screenWidth, 80);

		drawHouse(graphics, x + 12, y + 8, this.splash, this.splashRectData[0],
				0);

		drawHouse(graphics, x + 60, y + 8, this.splash, this.splashRectData[1],
				0);

		drawHouse(graphics, x + 35, y + 43, this.splash, this.splashRectData[2],
				0);

		drawHouse(graphics, x + 85, y + 42, this.splash, this.splashRectData[3],
				0);

		graphics.drawImage(this.fireAni, x + 100, y + 15, Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Draws the pause panel: the same tiled, studded frame as drawTitledBox but always in full,
	 * plus inner rails with tick marks, a highlight behind the row at cursor and the three item
	 * labels.
	 */
	public final void drawTextField(Graphics g, int x, int y, int w, int h)
	{
		int border = 4;
		int inner = w - border - border - 6;
		int repeats = (h - border - border) / 20;
		int remainder = (h - border - border) % 20;
		int i;

		for (i = 0; i < repeats; i++)
		{
			GameCanvas.drawRotated(g, this.panelBar, 0, 0, inner, 20, 0, x
					+ border + 3, y + border + i * 20);
		}

		GameCanvas.drawRotated(g, this.panelBar, 0, 0, inner, remainder, 0, x
				+ border + 3, y + border + repeats * 20);
		g.setColor(0xffffff);
		g.drawRect(x, y, border, h);
		g.fillRect(x, y, border, 6);
		g.fillRect(x, y + h - 6, border, 6);
		g.fillRect(x, y + h / 2 - 3, border, 6);
		g.fillRect(x, y + (h / 4 - 3), border, 6);
		g.fillRect(x, y + h - h / 4 - 3, border, 6);
		g.drawRect(x + w - border, y, border, h);
		g.fillRect(x + w - border, y, border, 6);
		g.fillRect(x + w - border, y + h - 6, border, 6);
		g.fillRect(x + w - border, y + h / 2 - 3, border, 6);
		g.fillRect(x + w - border, y + (h / 4 - 3), border, 6);
		g.fillRect(x + w - border, y + h - h / 4 - 3, border, 6);
		g.drawRect(x, y, w, border);
		g.fillRect(x, y, 6, border);
		g.fillRect(x + w - 6, y, 6, border);
		g.fillRect(x + w / 2 - 3, y, 6, border);
		g.fillRect(x + w / 4 - 3, y, 6, border);
		g.fillRect(x + w - w / 4 - 3, y, 6, border);
		g.drawRect(x, y + h - border, w, border);
		g.fillRect(x, y + h - border, 6, border);
		g.fillRect(x + w - 6, y + h - border, 6, border);
		g.fillRect(x + w / 2 - 3, y + h - border, 6, border);
		g.fillRect(x + w / 4 - 3, y + h - border, 6, border);
		g.fillRect(x + w - w / 4 - 3, y + h - border, 6, border);
		g.drawRect(x + border + 3, y + border, border, h - border - border);
		g.drawRect(x + w - border - border - 3, y + border, border, h - border
				- border);
		g.drawLine(x + border, y + border + (h - border - border) / 4, x
				+ border + 3, y + border + (h - border - border) / 4);
		g.drawLine(x + border, y + border + border + (h - border - border) / 4,
				x + border + 3, y + border + border + (h - border - border) / 4);
		g.drawLine(x + border, y + h - border - (h - border - border) / 4, x
				+ border + 3, y + h - border - (h - border - border) / 4);
		g.drawLine(x + border, y + h - (h - border - border) / 4, x + border
				+ 3, y + h - (h - border - border) / 4);
		g.drawLine(x + w - border - border - 3, y + border
				+ (h - border - border) / 4, x + w - border - border, y
				+ border + (h - border - border) / 4);
		g.drawLine(x + w - border - border - 3, y + border + border
				+ (h - border - border) / 4, x + w - border - border, y
				+ border + border + (h - border - border) / 4);
		g.drawLine(x + w - border - border - 3, y + h - border
				- (h - border - border) / 4, x + w - border - border, y + h
				- border - (h - border - border) / 4);
		g.drawLine(x + w - border - border - 3, y + h - (h - border - border)
				/ 4, x + w - border - border, y + h - (h - border - border) / 4);

		// The row pitch is gap + 6, i.e. font height + 12, which matches the height computed in
		// paint. With a 12-pixel font, gap = 18 and cursor 2 puts the highlight 48 pixels below
		// row 0.
		int gap = MenuScreen.smallFont.getHeight() + 6;
		g.setColor(0x7f4800);
		g.fillRect(x + border + 3 + border + 1, y + border + 3 + MenuScreen.cursor
				* (gap + 6), w - border * 4 - 6 - 1, gap);
		g.setColor(0xffffff);
		// White bars above and below the highlighted row.
		g.drawRect(x + border + 3 + border, y + border + MenuScreen.cursor
				* (gap + 6), w - border * 4 - 6, 3);

		g.drawRect(x + border + 3 + border, y + border + 3 + gap
				+ MenuScreen.cursor * (gap + 6), w - border * 4 - 6, 3);

		for (i = 0; i < this.selectionItems.length; i++)
		{
			if (MenuScreen.cursor == i)
			{
				g.setColor(0xff9000);
			}
			else
			{
				g.setColor(0xffcb86);
			}

			g.drawString(this.selectionItems[i], x + w / 2
					- MenuScreen.smallFont.stringWidth(this.selectionItems[i]) / 2, y
					+ border + 3 + 1 + i * (gap + 6) + 3, Graphics.LEFT
					| Graphics.TOP);
		}

	}

	/**
	 * Draws selection centred at offsetX with its top at offsetY, inside a box flanked by two
	 * arrow sprites. Every label gets a box sized to the width of mainMenu[0], so the box does not
	 * change size as the cursor moves.
	 */
	private final void drawButton(Graphics g, String selection, int offsetX,
			int offsetY)
	{
		int blink;

		// Each call advances ani_counter; on every sixth count the arrows sit 3 pixels further
		// out, which makes them blink.
		if (this.ani_counter % 6 == 0)
		{
			blink = 3;
		}
		else
		{
			blink = 0;
		}

		this.ani_counter++;
		GameCanvas.drawRotated(g, this.buttons, 0, 0, 15, 13, 0, offsetX
				- MenuScreen.smallFont.stringWidth(this.mainMenu[0]) / 2 - 3
				- 15 - 4 - blink, offsetY + (MenuScreen.smallFont.getHeight() - 13)
				/ 2);

		// The right arrow uses the same 15×13 region, drawn with transform 3.
		GameCanvas.drawRotated(g, this.buttons, 0, 0, 15, 13, 3, offsetX
				+ MenuScreen.smallFont.stringWidth(this.mainMenu[0]) / 2 + 3 + 4
				+ blink, offsetY + (MenuScreen.smallFont.getHeight() - 13) / 2);

		g.setColor(0x5b0000);
		g.drawRect(offsetX
				- MenuScreen.smallFont.stringWidth(this.mainMenu[0]) / 2 - 3, offsetY
				- 3, MenuScreen.smallFont.stringWidth(this.mainMenu[0]) + 3,
				MenuScreen.smallFont.getHeight() + 4);

		g.setColor(0xffcb86);
		g.drawRect(offsetX
				- MenuScreen.smallFont.stringWidth(this.mainMenu[0]) / 2 - 2, offsetY
				- 2, MenuScreen.smallFont.stringWidth(this.mainMenu[0]) + 2,
				MenuScreen.smallFont.getHeight() + 3);

		g.setColor(0x5b0000);
		g.fillRect(offsetX
				- MenuScreen.smallFont.stringWidth(this.mainMenu[0]) / 2 - 1, offsetY
				- 1, MenuScreen.smallFont.stringWidth(this.mainMenu[0]) + 1,
				MenuScreen.smallFont.getHeight() + 2);

		g.setColor(0xfb9001);
		g.drawString(selection, offsetX, offsetY, Graphics.HCENTER
				| Graphics.TOP);
	}

	/**
	 * Draws a soft-key label in the bottom-left corner for id 0 or the bottom-right corner for id
	 * 1; other ids draw nothing.
	 */
	private final void drawButton(Graphics g, String selection, int id)
	{
		if (id == 0)
		{
			g.setColor(0xffcb86);
			g.drawString(selection, 1, GameCanvas.screenHeight - 2,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		else if (id == 1)
		{
			g.setColor(0xffcb86);
			g.drawString(selection, GameCanvas.screenWidth - 1,
					GameCanvas.screenHeight - 2, Graphics.RIGHT
							| Graphics.BOTTOM);
		}
	}

	private final void drawScanlines(Graphics g)
	{
		int i;

		// Five black bands start at each fifth of the screen. Together they cover it once
		// wipeHeight reaches screenHeight / 5.
		for (i = 0; i < 5; i++)
		{
			g.setColor(0x000000);
			g.fillRect(0, i * GameCanvas.screenHeight / 5,
					GameCanvas.screenWidth, this.wipeHeight);
		}

	}

	/**
	 * Draws the open page. While the page is not closing, the wipe is reset. The frame is drawn,
	 * and the first call only sets up the scroll bar; later calls draw five lines from startIndex.
	 * The scroll bar and, while closing, the wipe bands are drawn last, on top.
	 */
	private final void drawTextPage(Graphics g, Vector info, String title)
	{
		if (!this.switching)
		{
			this.wipeHeight = 0;
		}

		this.drawTitledBox(g, 0, 0, GameCanvas.screenWidth, MenuScreen.panelOffset
				+ 4 * MenuScreen.smallFont.getHeight(), title);

		if (this.scrollBar == null)
		{
			// Example: with a 12-pixel font the line pitch is 14, so visibleHeight = 56 and a
			// 20-line page gives scrollHeight = 280 − 56 = 224.
			this.visibleHeight = (byte) (4 * (MenuScreen.smallFont.getHeight() + MenuScreen.lineGap));
			this.scrollHeight = info.size()
					* (MenuScreen.smallFont.getHeight() + MenuScreen.lineGap)
					- this.visibleHeight;
			this.scrollBar = new ScrollBar();
			this.scrollBar.setRange(this.scrollHeight, this.visibleHeight, 6,
					MenuScreen.panelOffset);
		}
		else
		{
			g.setColor(0xffcb86);

			// Text is drawn only when five lines exist from startIndex, so a page with fewer than
			// five lines shows no text.
			if (this.startIndex + 5 <= info.size())
			{
				int i;

				// about and developers pages are centered, help is left-aligned
				if ((GameCanvas.state != 4)
						&& (GameCanvas.state != 3))
				{
					for (i = this.startIndex; i < this.startIndex + 5; i++)
					{
						this.lineY = (i - this.startIndex)
								* (MenuScreen.smallFont.getHeight() + MenuScreen.lineGap);
						// Lines sit 16 pixels plus one line height below the top, one pitch apart.
						g.drawString((String) info.elementAt(i),
								12,
								16
										+ MenuScreen.smallFont.getHeight() + this.lineY,
								Graphics.LEFT | Graphics.TOP);
					}
				}
				else
				{
					for (i = this.startIndex; i < this.startIndex + 5; i++)
					{
						this.lineY = (i - this.startIndex)
								* (MenuScreen.smallFont.getHeight() + MenuScreen.lineGap);
						g.drawString((String) info.elementAt(i),
								12 + MenuScreen.wrapWidth / 2,
								16
										+ MenuScreen.smallFont.getHeight() + this.lineY,
								Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		}

		this.scrollBar.draw(g, GameCanvas.screenWidth - 16, 16
				+ MenuScreen.smallFont.getHeight());

		if (this.switching)
		{
			this.drawScanlines(g);
		}
	}

	/**
	 * Advances timers and the wipe for the current state, then handles the keys pressed since the
	 * last call.
	 */
	public final void update()
	{
		switch (GameCanvas.state)
		{
		case 2:
		case 3:
		case 4:

			if (this.switching)
			{
				// Example: with screenHeight 208 the cap is 41, reached after five updates (10,
				// 20, 30, 40, 41).
				this.wipeHeight = (this.wipeHeight + 10 > GameCanvas.screenHeight / 5 ? GameCanvas.screenHeight / 5
						: this.wipeHeight + 10);
			}

			// The previous state is restored only once the bands cover the screen; with an empty
			// stack the page stays covered.
			if ((!screenStack.isEmpty())
					&& (this.wipeHeight == GameCanvas.screenHeight / 5))
			{
				GameCanvas.setState(((Integer) screenStack.pop()).intValue());
				this.switching = false;

				if (this.currentContent != null)
				{
					// Clearing these makes the next text page split its text again and rebuild its
					// scroll bar.
					this.lineY = 0;
					this.startIndex = 0;
					this.scrollHeight = 0;
					this.scrollBar = null;
					this.currentContent = null;
					System.gc();
				}
			}

			break;
		case 10:

			// ani_counter is not reset when the logo ends, so this count continues from the 50 the
			// logo reached, and the splash lasts 40 updates.
			if (this.ani_counter < 90)
			{
				this.ani_counter++;
			}
			else
			{
				GameCanvas.setState(1);
			}
			break;
		case 102:

			if (this.ani_counter < 50)
			{
				this.ani_counter++;
			}
			else
			{
				GameCanvas.setState(10);
				// Only state 102 uses the logo, so it is dropped here.
				this.logo = null;
				System.gc();
			}

			break;
		default:
			break;
		}

		this.handleKeys(GameCanvas.keyDown);
	}

	/**
	 * Each slot of keys is a press flag set to 1; resetting it to 0 here makes one press act once.
	 * Slots 0 and 1 scroll text pages and move the pause cursor, 2 and 3 move the main-menu
	 * cursor, 4 or 5 confirm, and 6 goes back.
	 */
	private final void handleKeys(byte[] keys)
	{
		if (keys[0] == 1)
		{
			keys[0] = 0;

			switch (GameCanvas.state)
			{
			case 2:
			case 3:
			case 4:

				if (this.scrollBar != null)
				{
					// Moves back four lines, clamped at 0.
					this.startIndex = (this.startIndex - 4 >= 0 ? this.startIndex - 4
							: 0);
					this.scrollBar.move(1);
				}
				break;
			case 11:
				// wrap around to the last item
				MenuScreen.cursor = (MenuScreen.cursor <= 0 ? (byte) (this.selectionItems.length - 1)
						: (byte) (MenuScreen.cursor - 1));

				break;
			default:
				break;
			}
		}

		if (keys[1] == 1)
		{
			keys[1] = 0;

			switch (GameCanvas.state)
			{
			case 2:
			case 3:
			case 4:

				if (this.scrollBar != null)
				{
					// Paging moves four lines, so one line from the previous page stays visible.
					// startIndex is held at most at size - 5, and not below 0.
					this.startIndex = (this.startIndex + 4 <= this.currentContent
							.size() - 5 ? this.startIndex + 4
							: Math.max(0, this.currentContent.size() - 5));
					this.scrollBar.move(2);
				}
				break;
			case 11:
				// wrap around to the first item
				MenuScreen.cursor = (MenuScreen.cursor >= this.selectionItems.length - 1 ? (byte) 0
						: (byte) (MenuScreen.cursor + 1));

				break;
			default:
				break;
			}
		}

		if (keys[2] == 1)
		{
			keys[2] = 0;

			switch (GameCanvas.state)
			{
			case 1:
				if (GameCanvas.saveData[0] > 0)
				{
					// Wraps within the list that paint shows, whose length depends on whether a
					// save exists.
					MenuScreen.cursor = (MenuScreen.cursor <= 0 ? (byte) (this.mainMenu.length - 1)
							: (byte) (MenuScreen.cursor - 1));
				}
				else
				{
					MenuScreen.cursor = (MenuScreen.cursor <= 0 ? (byte) (this.noSaveMenu.length - 1)
							: (byte) (MenuScreen.cursor - 1));
				}

				break;
			default:
				break;
			}
		}

		if (keys[3] == 1)
		{
			keys[3] = 0;

			switch (GameCanvas.state)
			{
			case 1:
				if (GameCanvas.saveData[0] > 0)
				{
					MenuScreen.cursor = (MenuScreen.cursor >= this.mainMenu.length - 1 ? (byte) 0
							: (byte) (MenuScreen.cursor + 1));
				}
				else
				{
					MenuScreen.cursor = (MenuScreen.cursor >= this.noSaveMenu.length - 1 ? (byte) 0
							: (byte) (MenuScreen.cursor + 1));
				}

				break;
			default:
				break;
			}
		}

		if ((keys[5] == 1) || (keys[4] == 1))
		{
			keys[5] = 0;
			keys[4] = 0;

			switch (GameCanvas.state)
			{
			case 1:

				// Pushed before dispatch so the text pages and the 105 prompt can return to the
				// menu; starting a game clears the stack again.
				MenuScreen.screenStack.push(new Integer(GameCanvas.state));

				if (GameCanvas.saveData[0] > 0)
				{
					switch (MenuScreen.cursor)
					{
					case 0:
						GameCanvas.setState(100);

						break;
					case 1:
						screenStack.removeAllElements();
						// Continue resumes at the saved stage; state 30 is always entered with an
						// empty stack.
						GameCanvas.stageNumber = GameCanvas.saveData[0];
						GameCanvas.setState(30);

						break;
					case 2:
						GameCanvas.setState(2);

						break;
					case 3:
						GameCanvas.setState(3);

						break;
					case 4:
						GameCanvas.setState(4);

						break;
					case 5:
						promptText = exitPrompt;
						GameCanvas.setState(105);

						break;
					default:
						break;
					}
				}
				else
				{
					switch (MenuScreen.cursor)
					{
					case 0:
						screenStack.removeAllElements();
						GameCanvas.stageNumber = 1;
						GameCanvas.setState(30);

						break;
					case 1:
						GameCanvas.setState(2);

						break;
					case 2:
						GameCanvas.setState(3);

						break;
					case 3:
						GameCanvas.setState(4);

						break;
					case 4:
						promptText = exitPrompt;
						GameCanvas.setState(105);

						break;
					default:
						break;
					}
				}

				break;
			case 11:

				// Pushed so help and the return prompt can come back to the pause panel.
				screenStack.push(new Integer(GameCanvas.state));

				switch (MenuScreen.cursor)
				{
				case 0:
					screenStack.removeAllElements();
					GameCanvas.setState(40);
					GameCanvas.scene = null;

					break;
				case 1:
					GameCanvas.setState(2);

					break;
				case 2:
					promptText = returnPrompt;
					GameCanvas.setState(105);

					break;
				default:
					break;
				}

				break;
			case 99:

				// The answer to the sound prompt is stored in GameCanvas.active; either answer
				// continues to the logo screen.
				GameCanvas.active = true;
				GameCanvas.setState(102);

				break;
			case 100:

				screenStack.removeAllElements();
				GameCanvas.stageNumber = 1;
				GameCanvas.setState(30);

				break;
			case 105:

				// Pops the state that opened the prompt. From the pause panel, yes frees the stage
				// images and tile map and returns to the main menu, with the cursor on the
				// continue entry when a save exists. From the main menu, yes clears
				// GameCanvas.running.
				if (((Integer) screenStack.pop()).intValue() == 11)
				{
					if (GameCanvas.saveData[0] > 0)
					{
						MenuScreen.cursor = 1;
					}
					else
					{
						MenuScreen.cursor = 0;
					}

					Stage.releaseImages();
					TileMap.release();
					GameCanvas.setState(1);
				}
				else
				{
					GameCanvas.running = false;
				}

				break;
			default:
				break;
			}
		}

		if (keys[6] == 1)
		{
			keys[6] = 0;

			switch (GameCanvas.state)
			{
			case 2:
			case 3:
			case 4:
				// Starts the closing wipe; update() pops the previous state once it completes.
				this.switching = true;

				break;
			case 11:
				screenStack.removeAllElements();
				GameCanvas.setState(40);
				GameCanvas.scene = null;

				break;
			case 99:

				GameCanvas.active = false;
				GameCanvas.setState(102);

				break;
			case 100:

				GameCanvas.setState(1);

				break;
			case 105:

				// No returns to the state the prompt was opened from, popped from the stack.
				if (((Integer) screenStack.pop()).intValue() == 1)
				{
					GameCanvas.setState(1);
				}
				else
				{
					GameCanvas.setState(11);
				}

				break;
			default:
				break;
			}
		}
	}
}
