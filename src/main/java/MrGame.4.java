import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {


	public static int p_bgColor;

	/** VARS */
	public static int smoothtime;

	public static boolean cursorBlink;
	public static int p_lastCursorBlink;
	

	public static byte[] p_options;
	public static short[] p_indexTable2;
	public static String[] p_allTexts = new String[117];

	public static boolean p_lb_fillScreen = false;

	public static Graphics p_activeGraphics = null;

	public static ByteArrayOutputStream p_be_byteStream;
	public static DataOutputStream p_be_dataStream;
	public static ByteArrayInputStream p_bd_byteStream;
	public static DataInputStream p_bd_dataStream;

	/** VARS GAME */

	public static boolean p_inGame = false;

	public static boolean p_batterySaving = false;

	/** rm vars */
	public static boolean p_rm_introMode = false;
	public static boolean p_rm_confirming = false;
	public static boolean p_gameIntroInited = false;
	public static int[] p_rm_menuStack = new int[5];

	public static int[] p_rm_pointerStack = new int[5];

	public static int[] p_rm_currentMenuElements = new int[8];

	public static int p_rm_stackPos = 0;
	public static int p_rm_currentMenuPointer;
	public static int p_rm_currentMenuLength;
	public static int p_rm_currentMenuType;
	public static int p_rm_currentMenuTopic; // Text!
	public static int p_rm_currentMenuScroll;

	
	public static String p_rm_textboxText;

	public static int p_rm_textboxCurrentLine;

	public static int p_rm_maxLines;

	public static int p_confirmationPage = 0;



	/** Highscore stuff */
	public static int hs_currentTable;
	public static int[] hs_data_int;
	public static String[] hs_data_string;





	/** Textbox stuff */
	public static int tb_maxLines;
	public static int tb_numPages;
	public static int tb_lScrollLine;












	public static void menu_keyPressed(int keycode) {
		if (p_rm_confirming) {
			// Confirmation dialog: softkeys answer, up/down page through the text
			if (mrg_isKey(keycode, 196612)) {
				rm_doAction(14, 1);
			}
			if (mrg_isKey(keycode, 9)) {
				rm_doAction(15, 1);
			}
			if(mrg_isKey(keycode, 131072) && (--p_confirmationPage < 0)) p_confirmationPage = 0;
			// Both clamps keep the page within 0..tb_numPages-1.
			if(mrg_isKey(keycode, 131074) && (++p_confirmationPage >= tb_numPages-1)) p_confirmationPage = tb_numPages-1;
			return;
		}
		if (p_rm_introMode) {
			if (p_gameIntroInited) {
				// Keys are ignored until p_gameIntroInited is set.
				if (mrg_isKey(keycode, 262153)) {
					p_rm_introMode = false;
					gfx_unloadGroup(3);
					txt_unloadGroup(2);
					menu_start();
					mrg_resetKeys();
					return;
				}
			}
			return;
		}

		switch (p_rm_currentMenuType) {
			case 0: {
				// Regular menu
				int pointerInc = 0;

				// Scrolling, also jumping
				if (mrg_isKey(keycode, 131072))pointerInc = -1;
				if (mrg_isKey(keycode, 131074))pointerInc = 1;

				// Wraps between the first and last entry and ends only on an entry in state 0.
				// State 1 entries are drawn grey and are passed over.
				while (pointerInc != 0) {
					cursorBlink = true;
					p_lastCursorBlink = smoothtime;

					p_rm_currentMenuPointer += pointerInc;

					// End of loop
					if (p_rm_currentMenuPointer < 0)
						p_rm_currentMenuPointer = p_rm_currentMenuLength - 1; else if ((p_rm_currentMenuPointer >= p_rm_currentMenuLength))
						p_rm_currentMenuPointer = 0;

					// Keep moving past entries that are not in the normal state
					if (p_indexTable2[128 + (p_rm_currentMenuElements[p_rm_currentMenuPointer] * 4 + 2)] == 0) {
						pointerInc = 0;
					}
				}

				int actionEntry = p_rm_currentMenuElements[p_rm_currentMenuPointer];

				// Key 196612 gives action type 1, 131085 gives 2 and 131087 gives 3.
				if (mrg_isKey(keycode, 196612) || mrg_isKey(keycode, 131085) || mrg_isKey(keycode, 131087)) {
					// Pick the action type from the pressed key
					int actionType = 1;

					if (!mrg_isKey(keycode, 196612)) {
						if (mrg_isKey(keycode, 131085)) {
							actionType = 2;
						}
						else {
							if (mrg_isKey(keycode, 131087)) {
								actionType = 3;
							}
						}
					}
					rm_doAction(actionEntry, actionType);
				}
				break;
			}

			case 1: {
				// Text box
				if (mrg_isKey(keycode, 131074)) {
					p_rm_textboxCurrentLine++;
				}

				if (mrg_isKey(keycode, 131072)) {
					p_rm_textboxCurrentLine--;
				}

				if (p_rm_textboxCurrentLine > tb_lScrollLine) {
					p_rm_textboxCurrentLine = tb_lScrollLine;
				}

				if (p_rm_textboxCurrentLine < 0) {
					p_rm_textboxCurrentLine = 0;
				}
				break;
			}

			case 2: {
				// Game specific menu
				rmi_gameMenu_keyPressed(keycode, p_rm_menuStack[p_rm_stackPos]);

				// Scrolling, also jumping
				if (mrg_isKey(keycode, 131072) || mrg_isKey(keycode, 131074)) {
					cursorBlink = true;
					p_lastCursorBlink = smoothtime;
				}
				// Returning here skips the cancel handling below, so a game menu receives the
				// cancel key only through rmi_gameMenu_keyPressed.
				return;
			}
		}

		// Cancel: leave the current menu

		if (mrg_isKey(keycode, 9)) {
			if (p_rm_stackPos == 0) {
				if (p_inGame) {
					rm_doAction(11, 1);
				} else {
					rm_doAction(5, 1);
				}
			} else {
				rm_doAction(13, 1);
			}
		}
	}

	public static void menu_keyReleased(int keycode) {

		switch (p_rm_currentMenuType) {

			case 2: {
				// Key 9 is not forwarded on release.
				if (!mrg_isKey(keycode, 9)) {
					rmi_gameMenu_keyReleased(keycode, p_rm_menuStack[p_rm_stackPos]);
				}
				break;
			}
		}
	}

	public static void rm_resetStack() {
		p_rm_stackPos = -1;
	}

	public static void p_rm_initCurrentMenu() {
		int currentMenu = p_rm_menuStack[p_rm_stackPos];

		short base = p_indexTable2[116 + currentMenu];

		p_rm_currentMenuType = p_indexTable2[56 + base];
		p_rm_currentMenuTopic = p_indexTable2[56 + base + 1];

		p_rm_currentMenuLength = 0;
		p_rm_currentMenuScroll = 0;

		if (p_rm_currentMenuType == 0) {

			// The menu record at 56 + base holds type, topic text, slot count, then the slots.
			// Each entry uses four shorts at 128 + entry * 4: type, value, state, text. Slots
			// holding -1 and entries in state 2 are left out. p_rm_currentMenuElements has room
			// for 8.
			for (int i = 3; i < (p_indexTable2[56 + base + 2] + 3); i++) {
				short entry = p_indexTable2[56 + base + i];
				if (entry == -1) {
					continue;
				}
				if(p_indexTable2[128 + (entry * 4 + 2)] != 2) {
					p_rm_currentMenuElements[p_rm_currentMenuLength] = entry;
					p_rm_currentMenuLength++;

				}
			}
		} else {
			if (p_rm_currentMenuType == 1) {

				short textType = p_indexTable2[56 + base + 2];
				short textID = p_indexTable2[56 + base + 3];

				switch (textType) {
					case 1: {
						p_rm_textboxText = p_allTexts[textID];
						// Menu 3 gets text 2 appended after a blank line.
						if(currentMenu == 3) {
							p_rm_textboxText += "\n\n" +  p_allTexts[2]; 
						}
						break;
					}
					
					case 2: {
						// Ids of 256 or more leave the previous text in p_rm_textboxText.
						if(textID < 256) {
							p_rm_textboxText = hs_getHighscore_text(textID);
						}
						break;
					}
					
					case 3: {
						if(textID < 256) {
							p_rm_textboxText = rmi_getTextBoxText(textID);
						}
					}
				}
				// The height runs from the text top at 57 down to the softkey row.
				p_tb_make(
						1024,
						p_rm_textboxText,
						226,
						298 - gfx_getFontHeight(0) - 57,
						false);

				p_rm_textboxCurrentLine = 0;
				// A text box counts as a single element.
				p_rm_currentMenuLength++;

			} else {
				if(p_rm_currentMenuType == 2) {
					rmi_gameMenu_init(currentMenu);
				}
			}
		}
	}

	public static void rm_pushMenu(int menuEntry) {
		// After rm_resetStack the position is -1, so the first push has no pointer to save.
		if (p_rm_stackPos >= 0) {
			p_rm_pointerStack[p_rm_stackPos] = p_rm_currentMenuPointer;
		}

		p_rm_stackPos++;

		p_rm_menuStack[p_rm_stackPos] = menuEntry;

		p_rm_currentMenuPointer = 0;
		p_rm_initCurrentMenu();
	}

	public static void rm_popMenu() {
		p_rm_stackPos--;
		// Restores the pointer rm_pushMenu saved for the menu being returned to.
		p_rm_currentMenuPointer = p_rm_pointerStack[p_rm_stackPos];

		p_rm_initCurrentMenu();
	}

	/**
	 * Get element's location in a menu
	 * @param menuEntry menu to search
	 * @param entry element to find
	 * @return position of the element, or -1 if it is not in the menu
	 */
	public static int rm_getElementPosition(int menuEntry, int entry) {
		short base = p_indexTable2[116 + menuEntry];
		for (int i = 0; i < p_indexTable2[56 + base + 2]; i++) {
			int index = p_indexTable2[56 + base + 3 + i];
			if (index == entry) {
				return i;
			}
		}
		return -1;
	}

	public static void rm_insertElement(int menuEntry, int entry, int beforeEntry) {
		int position = rm_getElementPosition(menuEntry, beforeEntry);
		short base = p_indexTable2[116 + menuEntry];
		int len = p_indexTable2[56 + base + 2];

		// The slot count is not raised, so the last slot is overwritten. It must hold -1, or its
		// entry is lost.
		for (int i = len-1; i > position; i--) {
			p_indexTable2[56 + base + i + 3] = p_indexTable2[56 + base + 2 + i];
		}

		p_indexTable2[56 + base + position + 3] = (short) entry;
	}


	public static void rm_addElement(int menuEntry, int entry, int afterEntry) {
		int position = rm_getElementPosition(menuEntry, afterEntry);
		short base = p_indexTable2[116 + menuEntry];
		// Takes the entry in the slot after afterEntry and inserts in front of it, so the new
		// entry follows afterEntry. For example, slots A, B, C, -1 with X added after A become A,
		// X, B, C.
		short d = p_indexTable2[56 + base + 4 + position];

		rm_insertElement(menuEntry, entry, d);
	}

	public static void rm_replaceElement(int menuEntry, int entry, int whichEntry) {
		int position = rm_getElementPosition(menuEntry, whichEntry);
		p_indexTable2[56 + p_indexTable2[116 + menuEntry] + 3 + position] = (short) entry;
	}

	public static void rm_removeElement(int menuEntry, int entry) {
		int position = rm_getElementPosition(menuEntry, entry);
		short base = p_indexTable2[116 + menuEntry];

		short len = p_indexTable2[56 + base + 2];
		for (int i = position; i < len - 1; i++) {
			p_indexTable2[56 + base + i + 3] = p_indexTable2[56 + base + i + 4];
		}

		// The slot count stays the same. The freed last slot gets -1, which p_rm_initCurrentMenu
		// skips.
		p_indexTable2[56 + base + len + 2] = -1;
	}

	/** Return width of the selected entry's label, including an option's value */
	public static int rm_getSelectWidth(int fontLabel) {
		int maxWidth = 0;

		int m = p_rm_currentMenuElements[p_rm_currentMenuPointer] * 4;
		short value = p_indexTable2[128 + m + 1];
		StringBuffer buffer = new StringBuffer(p_allTexts[p_indexTable2[128 + m + 3]]);
		int width;

		if(p_indexTable2[128 + m] == 4) {
			buffer.append(" : ");
			// Type 4 entries are on/off options, shown with text 36 when p_options[value] is
			// nonzero and text 37 otherwise.
			buffer.append(p_options[value] != 0 ? p_allTexts[36] : p_allTexts[37]);
			width = gfx_stringWidth(fontLabel, buffer.toString());
		}
		else {
			width = gfx_stringWidth(fontLabel, buffer.toString());
		}

		return width;
	}

	public static void rm_paintScrollArrows(boolean up, boolean down) {
		if (p_lb_fillScreen) {
			return;
		}

		final int arrowSize = 1;

		// Centres the arrows vertically in the softkey row. With a 16-pixel font, _y is 290 and
		// each arrow is 8 pixels tall.
		int _y = 298 - gfx_getFontHeight(1024) + (gfx_getFontHeight(1024) >> 1);
		int _h = gfx_getFontHeight(1024) >> 1;
		int _x = 120;
		int _w = _h;

		p_activeGraphics.setColor(0x000000);

		if (up) {
			gfx_fillTriangle(_x - _w, _y - arrowSize, _x, _y - _h - arrowSize, _x + _w, _y - arrowSize);
		}

		if (down) {
			gfx_fillTriangle(_x - _w, _y + arrowSize, _x, _y + _h + arrowSize, _x + _w, _y + arrowSize);
		}

		// The white pass is drawn one pixel right and up, so the black pass shows as a shadow.
		_x++;
		_y--;
		p_activeGraphics.setColor(0xffffff);

		if (up) {
			gfx_fillTriangle(_x - _w, _y - arrowSize, _x, _y - _h - arrowSize, _x + _w, _y - arrowSize);
		}

		if (down) {
			gfx_fillTriangle(_x - _w, _y + arrowSize, _x, _y + _h + arrowSize, _x + _w, _y + arrowSize);
		}
	}

	public static void rm_paintSoftkeys(int rightKey, int leftKey) {
		if (p_lb_fillScreen) {return;}
		p_bgColor = 0x000000;
		p_activeGraphics.setColor(0xffa000);

		if (leftKey != -1) {
			// In MIDP Graphics, anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
			gfx_drawString(1024, p_allTexts[leftKey], 3, 298 - gfx_getFontHeight(1024), 20);
		}

		if (rightKey != -1) {
			gfx_drawString(1024, p_allTexts[rightKey], 237, 298 - gfx_getFontHeight(1024), 24);
		}
	}

	public static void rm_drawTopic() {
			p_bgColor = 0x000000;
			p_activeGraphics.setColor(0xffffff);
			// Anchor 17 is TOP|HCENTER.
			gfx_drawString(1025,
							p_allTexts[p_rm_currentMenuTopic],
							240>>1,
							18,
							17);

	}

	


	public static void menu_paint() {
		gfx_setClip(0, 0, 240, 299);
		if(p_rm_confirming) {
			rmi_paintBackground();
			int fullRegion = 57;

				// Print text
			
					final int tb_left = 7;
					final int tb_top = fullRegion;
						p_bgColor = 0x000000;
						p_activeGraphics.setColor(0xffffff);
					tb_draw(1024, tb_left, tb_top, p_confirmationPage * tb_maxLines);
					// Paint the scroller
					boolean paintUp, paintDown;

					// Up-Arrow
					if(p_confirmationPage > 0) {
						paintUp = true;
					}
					else {
						paintUp = false;
					}

					if(p_confirmationPage < tb_numPages - 1) {
						paintDown = true;
					}
					else {
						paintDown = false;
					}
					// Paint the scroller
					rm_paintScrollArrows(paintUp, paintDown);
					// Paint softkeys
					int rightKey = -1;
					rightKey = 28;
					
					int leftKey = -1;
					leftKey = 29;

					rm_paintSoftkeys(rightKey, leftKey);
					return;
		}

		if (p_rm_introMode) {
			rmi_introPaint();
			int rightKey = 74;
			rm_paintSoftkeys(rightKey, -1);
			return;
		}

		p_batterySaving = true;

		rmi_paintBackground();

		final int top = 57;

		int y = top;

		int rightKey = -1;
		int leftKey = -1;

		// Scrolling
		boolean paintUp = false;
		boolean paintDown = false;

		// Left softkey depends on the menu depth and on whether a game is running
		leftKey = p_inGame ? 35 : 34;
		if(p_rm_stackPos > 0) {
			leftKey = 32;
		}


		switch (p_rm_currentMenuType) {
			// Normal menu style

			case 0: {
				int e = 0, color = 0;
				String myString;
				int elementState = 0;

				// Draw the visible entries
				for (int i = p_rm_currentMenuScroll; (i < p_rm_currentMenuLength && (i - p_rm_currentMenuScroll) < p_rm_maxLines); i++) {
					e = p_rm_currentMenuElements[i] * 4;

					int type = p_indexTable2[128 + e];
					short value = p_indexTable2[128 + e + 1];
					elementState = p_indexTable2[128 + e + 2];
					int textID = p_indexTable2[128 + e + 3];

					myString = p_allTexts[textID];

					switch (type) {
						case 4: {
							myString += " : ";
							if (p_options[value] == 1) {
								myString += p_allTexts[36];
							} else {
								myString += p_allTexts[37];
							}
							break;
						}
					}

					// Which color should it get?
					color = 0xffa000;

					if (elementState == 1) {
						color = 0x606060;
					} else {
						// Selected?
						if (i == p_rm_currentMenuPointer) {
							color = 0xffffff;

							switch (type) {
								case 4:
								case 5:
									// If the selected entry is in state 1, the right softkey stays
									// -1 and is not drawn.
									rightKey = 33;
									break;

								default:
									rightKey = 31;
									break;
							}
						}
					}


					// Output

					p_bgColor = 0x000000;
					p_activeGraphics.setColor(color);
					gfx_drawString(1024, myString, 120, y, 17);

					y += gfx_getFontHeight(1024);
				}

				// Up-Arrow
				if (p_rm_currentMenuScroll > 0) {
					paintUp = true;
				}

				// Down-Arrow
				if (p_rm_currentMenuScroll < (p_rm_currentMenuLength - p_rm_maxLines)) {
					// The down arrow shows while entries remain below the window of p_rm_maxLines
					// lines.
					paintDown = true;
				}

				// Paint the scroller
				rm_paintScrollArrows(paintUp, paintDown);

				rm_paintSoftkeys(rightKey, leftKey);
				break;
			}
			case 1: {
				final int tb_left = 7;
				final int tb_top = 57;
				final String text = p_rm_textboxText;

				
				// Print text
				p_activeGraphics.setColor(0xffa000);
				
				tb_draw(1024,
								tb_left, tb_top,
								p_rm_textboxCurrentLine);

				// Paint the scroller
				// Up-Arrow
				if (p_rm_textboxCurrentLine > 0) {
					paintUp = true;
				}

				// Down-Arrow
				if (p_rm_textboxCurrentLine < tb_lScrollLine) {
					paintDown = true;
				}

				// Paint the scroller
				rm_paintScrollArrows(paintUp, paintDown);

				rm_paintSoftkeys(rightKey, leftKey);

				break;
			}
			case 2: {
				rmi_gameMenu_paint(p_rm_menuStack[p_rm_stackPos]);
				break;
			}
		}

	}












	/**
	 * hs_data_int holds five columns of ten rows at offsets 0, 10, 20, 30 and 40: score, place,
	 * score type, time in seconds and id. hs_data_string holds the name at 0 and the comment at
	 * 10. Returns the row the score landed in, or -1.
	 */
	public static int hs_addScore(int table, String name, int score, int scoreType, int id, String comment) {
		if ((hs_currentTable != table) || (hs_data_int == null)) {
			hs_load(table);
		}

		int addedPlace = -1;

		for (int myPlace = 0; myPlace < 10; myPlace++) {
			// A score must strictly beat the stored one, so on a tie the older entry stays above.
			if (score <= hs_data_int[ myPlace ]) {
				continue;
			}

			if (id == 0) {
				// Entries without an id always get a new line: move down the old values
				for (int i = 8; i >= myPlace; i--) {
					// Rows myPlace..8 each move down one place, all five int columns and both
					// string columns, so row 9 drops off the table.
					for (int k = 0; k < 5; k++) {
						hs_data_int[(i + 1) + (k * 10)] = hs_data_int[i + (k * 10)];
					}

					for (int k = 0; k < 2; k++) {
						hs_data_string[(i + 1) + (k * 10)] = hs_data_string[i + (k * 10)];
					}
				}
			} else {
				// Look for an existing entry with the same id
				int oldPlace = -1;
				// If the id occurs more than once, the last matching row is used.
				for (int i = 0; i < 10; i++) {
					if (hs_data_int[i + 40] == id) {
						oldPlace = i;
					}
				}

				if (oldPlace == -1) {
					// Move down the old values
					for (int i = 8; i >= myPlace; i--) {
						for (int k = 0; k < 5; k++) {
							hs_data_int[(i + 1) + (k * 10)] = hs_data_int[i + (k * 10)];
						}

						for (int k = 0; k < 2; k++) {
							hs_data_string[(i + 1) + (k * 10)] = hs_data_string[i + (k * 10)];
						}
					}
				} else {
					// The existing entry with this id is at least as good
					if (oldPlace < myPlace) {
						// The older row with this id already ranks above the new score, so nothing
						// changes and the method returns -1 without saving.
						break;
					}

					// Move down the values above the old entry, replacing it
					if (oldPlace > myPlace) {
						// Only the rows between myPlace and oldPlace shift, which overwrites the
						// old row, so an id keeps a single row. When oldPlace equals myPlace the
						// row is overwritten in place.
						for (int i = oldPlace - 1; i >= myPlace; i--) {
							for (int k = 0; k < 5; k++) {
								hs_data_int[(i + 1) + (k * 10)] = hs_data_int[i + (k * 10)];
							}

							for (int k = 0; k < 2; k++) {
								hs_data_string[(i + 1) + (k * 10)] = hs_data_string[i + (k * 10)];
							}
						}
					}
				}
			}

			// Fill in the new entry
			if (null == name) {
				// Without a name, the current time formatted with text 27 is stored as the name.
				p_cal_setTime((int) (System.currentTimeMillis() / 1000));
				name = cal_format(p_allTexts[ 27 ]);
			}

			hs_data_int[myPlace] = score;
			hs_data_int[myPlace + 10] = myPlace; // Position
			hs_data_int[myPlace + 20] = scoreType; // Score type
			hs_data_int[myPlace + 30] = (int) (System.currentTimeMillis() / 1000); // Date in seconds
			hs_data_int[myPlace + 40] = id; // Entry id

			hs_data_string[myPlace] = name;
			hs_data_string[myPlace + 10] = (comment == null ? "" : comment);

			addedPlace = myPlace;
			break;
		}

		// Score did not make it into the table
		if (addedPlace < 0) {
			return -1;
		}

		int samePlace = 1;
		int lastScore = -1;

		// Calculate elements positions (those who have the same can differ)
		for (int i = 0; i < 10; i++) {
			// Rows with id 0 always get their own place. A row with an id shares the place of an
			// equal score directly above it. For example, scores 500, 300, 300, 100 with nonzero
			// ids give places 1, 2, 2, 4.
			if ((hs_data_int[i] != lastScore) || (hs_data_int[i + 40] == 0)) {
				hs_data_int[i + 10] = i + 1;
				samePlace = i + 1;
				lastScore = hs_data_int[i];
			} else {
				hs_data_int[i + 10] = samePlace;
			}
		}

		hs_save();

		return addedPlace;
	}


	public static boolean hs_load(int table) {
		if (hs_data_int == null) {
			hs_data_int = new int[50];
			hs_data_string = new String[20];
		}

		hs_currentTable = table;

		// The record name is "420" followed by the table number, the same name hs_save writes.
		byte[] data = mrg_loadData("420" + hs_currentTable);

		if (data == null) {
			// With no stored record the table is reset and false is returned.
			hs_reset(table);
			return false;
		}

		try {

			p_bd_byteStream = new ByteArrayInputStream(data);
			p_bd_dataStream = new DataInputStream(p_bd_byteStream);

			// The read order, 50 ints then 20 strings, must match the write order in hs_save.
			for (int i = 0; i < hs_data_int.length; i++) {
				hs_data_int[i] = p_bd_dataStream.readInt();
			}

			for (int i = 0; i < hs_data_string.length; i++) {
				hs_data_string[i] = p_bd_dataStream.readUTF();
			}

			p_bd_byteStream = null;
			p_bd_dataStream = null;
			data = null;
		} catch (Exception e) {
			// A read failure still returns true and keeps whatever was read before it.
			return true;
		}

		return true;
	}

	public static boolean hs_save() {
		// A negative table index is never saved.
		if (hs_currentTable < 0) {
			return false;
		}

		boolean result = false;
		byte[] data;

		try {

			p_be_byteStream = new ByteArrayOutputStream();
			p_be_dataStream = new DataOutputStream(p_be_byteStream);

			for (int i = 0; i < hs_data_int.length; i++) {
				p_be_dataStream.writeInt(hs_data_int[i]);
			}

			for (int i = 0; i < hs_data_string.length; i++) {
				p_be_dataStream.writeUTF(hs_data_string[i]);
			}

			data = p_be_byteStream.toByteArray();

			p_be_byteStream = null;
			p_be_dataStream = null;

			result = mrg_saveData("420" + hs_currentTable, data);
			data = null;
		} catch (Exception e) {
			return result;
		}

		return result;
	}


	public static void hs_resetAll() {
		// hs_currentTable is restored after the resets, so this call leaves it unchanged.
		int s = hs_currentTable;
		for (int i = 0; i < 1; i++) {
			hs_reset(i);
		}

		hs_currentTable = s;
	}


}
