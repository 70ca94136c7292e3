package unnamed;

public class GameScreen {
	
	/**
	 * The given canvas becomes the current task, whose size every callback reads.
	 */
	public GameScreen(KeyCanvas screen) {
		GameEngine.currentTask = screen;
	}

	public GameScreen() {
	}

	/**
	 * Header and options screen are loaded before the size is read. In landscape, loading stops
	 * there and board, save data, language and properties are left unset.
	 */
	public void loadResources() {
		GameEngine.setTables(GameEngine.screenArtIds, GameEngine.hiddenItems, GameEngine.itemStrings);
		GameEngine.header = GameEngine.readInts(GameEngine.loadResourceBytes("/hdr"));
		OptionsScreen options = GameEngine.getOptionsScreen();
		GameEngine.dataScreen = options;
		GameEngine.setScreenSize(options.items);
		GameEngine.resourcesLoaded = true;
		GameEngine.screenWidth = GameEngine.currentTask.getWidth();
		GameEngine.screenHeight = GameEngine.currentTask.getHeight();

		if (GameEngine.screenHeight < GameEngine.screenWidth) {
			return;
		}
		GameEngine.setBoard(0, 0);
		GameEngine.loadSaveData();

		// A negative result encodes a fallback index as -1 - index, e.g. -3 means 2, and clears
		// localeFound so the language screen is shown.
		int pos = GameEngine.chooseLocale(GameEngine.bootStrings);
		if (pos >= 0) {
			GameEngine.setLanguage(pos);
			GameEngine.localeFound = true;
		}
		else {
			GameEngine.setLanguage(-1 - pos);
			GameEngine.localeFound = false;
		}

		GameEngine.setScreen(0);
		String str;
		// "off" hides blood, "red" or "green" show it in that colour; a missing or other value
		// keeps the defaults.
		str = GameEngine.readAppProperty("Blood");
		if (str != null) {
			if (str.equals("off")) {
				GameEngine.bloodShown = false;
			}
			else if (str.equals("red")) {
				GameEngine.bloodShown = true;
				GameEngine.redBlood = true;
			}
			else if (str.equals("green")) {
				GameEngine.bloodShown = true;
				GameEngine.redBlood = false;
			}
		}

		// Fatalities need blood, so the Fatality property is read only when blood is shown.
		if (!GameEngine.bloodShown) {
			GameEngine.fatalityOn = false;
		}
		else {
			str = GameEngine.readAppProperty("Fatality");
			if (str != null) {
				GameEngine.fatalityOn = str.equals("on");
			}
		}

		if ((GameEngine.readAppProperty("Cheats") != null) && (GameEngine.readAppProperty("Cheats").equals("on"))) {
			GameEngine.cheatsAllowed = true;
		}
		GameEngine.playerName = GameEngine.readAppProperty("MIDlet-Version");
		byte[] data = GameEngine.readResource(0xB);
		Object[] array = (Object[]) GameEngine.decodeTable(GameEngine.formatBytes(Resources.nameTable[Resources.indexTable[4]][2]), data);

		GameEngine.motionDamage = (short[]) array[2];
	}

	/**
	 * Called when returning to portrait: a fight (screen 11) is paused and held keys released, and
	 * justResumed makes screen 9 start a fade on its next update.
	 */
	public void pause() {
		GameEngine.resetCounters();
		if (GameEngine.currentScreen == 0xB) {
			GameEngine.pauseFight();
			GameEngine.releaseHeldKeys();
		}
		GameEngine.justResumed = true;
		GameEngine.clearKeys();
		GameEngine.resetStateTime();
	}

	/**
	 * Called when switching to landscape; unlike pause it sets no justResumed and keeps stateTime.
	 */
	public void stop() {
		GameEngine.resetCounters();
		if (GameEngine.currentScreen == 0xB) {
			GameEngine.pauseFight();
			GameEngine.releaseHeldKeys();
		}
		GameEngine.clearKeys();
	}

	public void update(long time) {
		GameEngine.screenWidth = GameEngine.currentTask.getWidth();
		GameEngine.screenHeight = GameEngine.currentTask.getHeight();
		if (GameEngine.screenHeight < GameEngine.screenWidth) {
			return;
		}
		// frameDelta is capped at 125 ms so a long stall cannot jump timers forward; tickStep
		// keeps the raw gap. A 400 ms gap gives frameDelta 125, tickStep 400.
		GameEngine.frameDelta = (int) (time - GameEngine.lastUpdate);
		GameEngine.tickStep = GameEngine.frameDelta;
		if (GameEngine.frameDelta > 125) {
			GameEngine.frameDelta = 125;
		}
		GameEngine.lastUpdate = time;
		GameEngine.updateCounters();
		GameEngine.stateTime += GameEngine.frameDelta;
		GameEngine.updateKeyStates();

		int menu = GameEngine.currentScreen;
		boolean consumed = false;
		switch (menu) {
			case 0x0:
				GameEngine.lastUpdate = time;
				GameEngine.setScreen(1);
				return;

			case 0x1:
				// Splash screens advance on stateTime: 3000 ms on screen 1, 2000 on screens 2 and
				// 3. Screen 3 skips the language screen (4) when a locale matched.
				consumed = GameEngine.stateTime > 3000;
				if (consumed) {
					GameEngine.setScreen(2);
					return;
				}
				break;

			case 0x2:
				consumed = GameEngine.stateTime > 2000;
				if (consumed) {
					GameEngine.setScreen(3);
					return;
				}
				break;

			case 0x3:
				consumed = GameEngine.stateTime > 2000;
				if (consumed) {
					if (GameEngine.localeFound) {
						GameEngine.setScreen(5);
						return;
					}
					else {
						GameEngine.setScreen(4);
						return;
					}
				}
				break;

			case 0x4:
			case 0x5:
			case 0x6:
			case 0x7:
			case 0x8:
				GameEngine.runMenu();
				return;

			case 0x9:
				// consumed is still false here, so flag 0x14 ends up true only when the device is
				// unavailable.
				if (GameEngine.cheatEntered) {
					boolean[] flags = GameEngine.flags;
					if (!GameEngine.device.isAvailable()) {
						consumed = true;
					}
					flags[0x14] = consumed;
					GameEngine.handleCommand(0);
					GameEngine.cheatEntered = false;
				}

				GameEngine.runMenu();
				if (GameEngine.justResumed) {
					GameEngine.startFade();
					GameEngine.justResumed = false;
					return;
				}
				break;

			case 0xA:
				// keyMask collects presses since the last update and is cleared after handling, so
				// each press acts once.
				if (GameEngine.device.active) {
					Device device = GameEngine.device;
					switch (device.state) {
						case 0:
							if ((device.keyMask & 0x804) != 0) {
								// Steps back, wrapping to the last item.
								--device.selected;
								if (device.selected < 0) {
									device.selected = device.items.length - 1;
								}
								device.updateSelection(device.selected);
							}
							else if ((device.keyMask & 0x2008) != 0) {
								++device.selected;
								device.selected %= device.items.length;
								device.updateSelection(device.selected);
							}
							else if ((((device.keyMask & 0x201) != 0) || ((device.keyMask & 0x8002) != 0)) && device.leftArrow && device.rightArrow) {
								if (device.menuType == 1) {
									device.menuType = 0;
								}
								else {
									device.menuType = 1;
								}
							}
							else if ((device.keyMask & 0x80040) != 0) {
								device.active = false;
								device.hide();
							}
							else if ((device.keyMask & 0x1030) != 0) {
								// Option 0 confirms the item's action; option 1 confirms its
								// sub-item, except in mode 1 or mode 3 with an empty sub-item,
								// which opens state 2 instead.
								if (device.menuType == 0) {
									device.action = device.actions[device.selected];
									// savedState lets the back keys in states 1 and 2 return here.
									device.savedState = device.state;
									device.confirm();
								}
								else if (device.menuType == 1) {
									if ((device.mode == 1) || ((device.mode == 3) && ((device.subItems[device.selected] == null) || (device.subItems[device.selected].compareTo("") == 0)))) {
										device.leftText = null;
										device.rightText = device.labels[6];
										device.savedState = device.state;
										device.state = 2;
									}
									else {
										device.action = device.subItems[device.selected];
										device.savedState = device.state;
										device.confirm();
									}
								}
							}
							break;

						case 1:
							// Back keys restore the soft-key labels and the state saved before
							// leaving.
							if ((device.keyMask & 0x80040) != 0) {
								device.leftText = device.labels[5];
								device.rightText = device.labels[6];
								device.state = device.savedState;
							}
							else if ((device.keyMask & 0x20) != 0) {
								Device.showMessage(device.resolveText(device.action));
							}
							break;

						case 2:
							if ((device.keyMask & 0x80040) != 0) {
								device.leftText = device.labels[5];
								device.rightText = device.labels[6];
								device.state = device.savedState;
							}

							break;

						case 3:
							// State 3 checks for an empty item list before wrapping, since the
							// modulo needs a nonzero length.
							if (((device.keyMask & 0x804) != 0) && (device.items.length > 0)) {
								--device.selected;
								if (device.selected < 0) {
									device.selected = device.items.length - 1;
								}
								device.updateSelection(device.selected);
							}
							else if (((device.keyMask & 0x2008) != 0) && (device.items.length > 0)) {
								++device.selected;
								device.selected %= device.items.length;
								device.updateSelection(device.selected);
							}
							else if ((device.keyMask & 0x80040) != 0) {
								device.active = false;
								device.hide();
							}
							else if ((device.keyMask & 0x201) != 0) {
								// Changing row restarts the horizontal scroll of the selected
								// label.
								--device.cursorRow;
								device.scrollOffset = 0;
								if (device.cursorRow < 0) {
									device.cursorRow = device.rowCount - 1;
								}
								device.refreshWindow();
							}
							else if ((device.keyMask & 0x8002) != 0) {
								++device.cursorRow;
								device.cursorRow %= device.rowCount;
								device.scrollOffset = 0;
								device.refreshWindow();
							}
							else if ((device.keyMask & 0x1030) != 0) {
								String uri = null;
								// The buy URI comes from the app property MG_BUYURI_ plus the
								// uriTable entry; the top bit of the item id is masked off before
								// indexing.
								if ((device.mode == 2) || (device.mode == 3)) {
									uri = GameEngine.readAppProperty("MG_BUYURI_" + device.uriTable[device.items[device.selected] & 0x7FFFFFFF][device.cursorRow]);
								}
								// Without a URI, mode 2 ignores the key and other modes show state
								// 2.
								if (uri == null) {
									if (device.mode == 2) {
										break;
									}

									device.leftText = null;
									device.rightText = device.labels[6];
									device.savedState = device.state;
									device.state = 2;
								}
								else {
									device.action = uri;
									device.savedState = device.state;
									device.confirm();
								}
							}

							// keep the cursor row inside the visible window
							if (device.cursorRow < device.firstRow) {
								device.firstRow = device.cursorRow;
								device.scrollOffset = 0;
							}

							if (device.cursorRow >= device.firstRow + device.visibleRows) {
								// E.g. visibleRows 4 and cursorRow 6 give firstRow 3, showing rows
								// 3 to 6.
								device.firstRow = device.cursorRow - device.visibleRows + 1;
								device.scrollOffset = 0;
							}
							break;

						default:
							break;
					}

					device.keyMask = 0;
					return;
				}
				else {
					// Once the device menu closes, control returns to screen 9 with the cursor on
					// the entry for key 0x14.
					GameEngine.setScreen(9);
					GameEngine.setMenuCursor(GameEngine.indexOfKey(0x14));
				}
				return;

			case 0xB:
				GameEngine.update();
				break;
		}
		return;
	}

	public void paint(Painter graphics) {
		GameEngine.screenWidth = GameEngine.currentTask.getWidth();
		GameEngine.screenHeight = GameEngine.currentTask.getHeight();

		// landscape orientation: suspend and show a message only
		if (GameEngine.screenHeight < GameEngine.screenWidth) {
			if (!GameEngine.landscapeShown) {
				stop();
			}
			GameEngine.landscapeShown = true;

			GameEngine.landscapeText = GameEngine.loadString(GameEngine.bootStrings, 1);
			graphics.setClipRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			graphics.setColor(0);
			graphics.fillRectangle(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			graphics.setColor(-1);

			GameEngine.loadFont(0x5);
			GameEngine.useFont(0x5);

			short[] result = GameEngine.wrapText(GameEngine.landscapeText, GameEngine.screenWidth - 10);

			GameEngine.setTextPainter(graphics);

			GameEngine.drawWrappedText(GameEngine.landscapeText, result, 1, result[0], GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
			return;
		}
		else {
			if (GameEngine.landscapeShown) {
				pause();
			}

			GameEngine.landscapeShown = false;
			GameEngine.framePainter = graphics;
			graphics.setColor(0);
			graphics.fillRectangle(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
			GameEngine.setTextPainter(GameEngine.framePainter);

			// blinkOn flips every second frame.
			GameEngine.oddFrame = !GameEngine.oddFrame;
			if (GameEngine.oddFrame) {
				GameEngine.blinkOn = !GameEngine.blinkOn;
			}

			switch (GameEngine.currentScreen) {
				default:
					break;

				case 0x0:
					return;

				case 0x1:
					GameEngine.splash1Map.drawCells(GameEngine.splash1State, GameEngine.splash1Frames, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 0);
					return;

				case 0x2:
					GameEngine.splash2Map.drawCells(GameEngine.splash2State, GameEngine.splash2Frames, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 0);
					return;

				case 0x3:
					GameEngine.splash3BackMap.drawCells(GameEngine.splash3BackState, GameEngine.splash3BackFrames, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 0);
					GameEngine.splash3Map.drawCells(GameEngine.splash3State, GameEngine.splash3Frames, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 0);
					return;

				case 0x4:
				case 0x5:
				case 0x6:
				case 0x7:
				case 0x8:
					GameEngine.drawMenu();

					GameEngine.playPendingSounds();

					return;

				case 0x9:
					GameEngine.drawMenu();
					GameEngine.playPendingSounds();
					return;

				case 0xA:
					if (!GameEngine.device.active) {
						break;
					}

					Device menu = GameEngine.device;
					Painter canvas = GameEngine.framePainter;

					canvas.setClipRect(0, 0, menu.width, menu.height);
					canvas.setColor(-1);
					canvas.fillRectangle(0, 0, menu.width, menu.height);

					switch (menu.state) {
						case 0:
							--menu.blinkTimer;
							if (menu.blinkTimer < 0) {
								menu.blinkTimer = 6;
							}
							if (menu.showTitle) {
								canvas.setColor(-16757361);
								GameEngine.setTextColor(menu.colors[4]);
								canvas.fillRectangle(0, 0, menu.width, menu.bottomY);
								GameEngine.drawText(menu.labels[9], menu.width >> 1, 1, 17);
							}
							if (menu.titleImage != null) {
								canvas.drawSpriteAt(menu.titleImage, menu.width >> 1, menu.listY, 17);

								if (menu.subtitleImage != null) {
									// Subtraction binds before the shift, so (width - image width)
									// >> 1 is the image's left edge, e.g. 176 and 120 give 28.
									canvas.drawSpriteAt(menu.subtitleImage, (menu.width - menu.titleImage.image.width >> 1) + menu.subtitleX, menu.listY + menu.subtitleY, 20);
								}
								if (menu.items.length > 1) {
									menu.drawLeftArrow(canvas, (menu.width - menu.titleImage.image.width >> 2) - (GameEngine.arrowSize >> 1), menu.hintY);
									menu.drawRightArrow(canvas, menu.width - (menu.width - menu.titleImage.image.width >> 2) + (GameEngine.arrowSize >> 1), menu.hintY);
								}

								GameEngine.setTextColor(menu.colors[0]);

								GameEngine.drawWrappedText(menu.headerText, menu.wrapWidths, 1, menu.wrapWidths[0], menu.width >> 1, menu.headerY, 17);

								GameEngine.drawWrappedText(menu.footerText, menu.footerWidths, 1, menu.footerWidths[0], menu.width >> 1, menu.footerY, 17);
							}
							else {
								GameEngine.setTextColor(menu.colors[0]);
								GameEngine.drawText(menu.headerText, menu.width >> 1, menu.listY, 17);
								GameEngine.drawWrappedText(menu.footerText, menu.footerWidths, 1, menu.footerWidths[0], menu.width >> 1, menu.footerY, 17);
								if (menu.items.length > 1) {
									menu.drawLeftArrow(canvas, 1, menu.hintY);
									menu.drawRightArrow(canvas, menu.width - 1, menu.hintY);
								}
							}
							if (menu.leftArrow) {
								menu.drawOption(canvas, menu.optionX, menu.optionY, menu.labels[10], menu.menuType == 0);
							}
							if (menu.rightArrow) {
								menu.drawOption(canvas, menu.optionXRight, menu.optionY, menu.rightLabel, menu.menuType == 1);
							}
							break;

						case 1:
							GameEngine.setTextColor(menu.colors[0]);
							GameEngine.drawWrappedText(menu.labels[4], menu.leftWidths, 1, menu.leftWidths[0], menu.width >> 1, menu.height - menu.lineHeight >> 1, 3);
							break;

						case 2:
							GameEngine.setTextColor(menu.colors[0]);
							GameEngine.drawWrappedText(menu.labels[0], menu.rightWidths, 1, menu.rightWidths[0], menu.width >> 1, menu.height - menu.lineHeight >> 1, 3);
							break;

						case 3:
							// blinkTimer cycles 6 down to 0; half of it, 0 to 3 px, bobs the
							// scroll arrows.
							--menu.blinkTimer;
							if (menu.blinkTimer < 0) {
								menu.blinkTimer = 6;
							}
							if (menu.showTitle) {
								canvas.setColor(-16757361);
								canvas.fillRectangle(0, 0, menu.width, menu.bottomY);
								GameEngine.setTextColor(menu.colors[4]);
								GameEngine.drawText(menu.title, menu.width >> 1, 1, 17);
							}
							int rowY = menu.rowTop;
							GameEngine.setTextColor(menu.colors[1]);
							// Rows firstRow to firstRow + visibleRows - 1 are drawn; the cursor
							// row uses colors[2], the rest colors[1].
							for (int row = menu.firstRow; row < menu.firstRow + menu.visibleRows; row++) {
								if (row == menu.cursorRow) {
									GameEngine.setTextColor(menu.colors[2]);
								}
								int iconWidth = menu.defaultWidth;

								if (menu.rowIcons[row] != null) {
									iconWidth = menu.rowIcons[row].image.width;
									canvas.drawSpriteAt(menu.rowIcons[row], menu.labelX, rowY + (menu.rowHeight >> 1), 6);
								}
								int textX = menu.labelX + iconWidth + 4;
								// Centres the text's cell height less the descent within the row.
								int textY = rowY + (menu.rowHeight >> 1) - (GameEngine.getCellSize() - GameEngine.getFontDescent() >> 1);
								canvas.setClipRect(textX, textY, menu.width - menu.labelX - textX, GameEngine.getCellSize() - GameEngine.getFontDescent());
								if (row == menu.cursorRow) {
									// the selected label scrolls horizontally until its end is visible
									GameEngine.drawText(menu.rowLabels[row], textX - (menu.scrollOffset >> 1), textY, 20);
									// The text moves 1 px every two frames; once its right end is
									// inside width - labelX the offset restarts at 0.
									menu.scrollOffset++;
									if (textX - (menu.scrollOffset >> 1) + GameEngine.textWidth(menu.rowLabels[row]) < menu.width - menu.labelX) {
										menu.scrollOffset = 0;
									}
								}
								else {
									GameEngine.drawText(menu.rowLabels[row], textX, textY, 20);
								}
								// Clip is restored so arrows and footer are not cut by the row
								// clip.
								canvas.setClipRect(0, 0, menu.width, menu.height);
								rowY += menu.rowHeight;
								if (row == menu.cursorRow) {
									GameEngine.setTextColor(menu.colors[1]);
								}
							}

							// The up arrow shows only with rows hidden above, the down arrow only
							// with rows left below.
							if (menu.firstRow > 0) {
								int x = menu.width >> 1;
								int y = menu.listTop - (menu.blinkTimer >> 1);
								canvas.setColor(-16757361);
								canvas.fillTriangle(x, y, x - GameEngine.arrowSize, y + GameEngine.arrowSize, x + GameEngine.arrowSize, y + GameEngine.arrowSize);
							}
							if (menu.firstRow + menu.visibleRows < menu.rowCount) {
								int x = menu.width >> 1;
								int y = menu.listBottom - (6 - (menu.blinkTimer >> 1));
								canvas.setColor(-16757361);
								canvas.fillTriangle(x, y, x - GameEngine.arrowSize, y - GameEngine.arrowSize, x + GameEngine.arrowSize, y - GameEngine.arrowSize);
							}
							if (menu.items.length > 1) {
								menu.drawLeftArrow(canvas, menu.labelX - GameEngine.arrowSize >> 1, menu.height >> 1);
								menu.drawRightArrow(canvas, menu.width - (menu.labelX - GameEngine.arrowSize >> 1), menu.height >> 1);
							}
							break;

						default:
							break;
					}

					if (menu.showFooter) {
						GameEngine.setTextColor(menu.colors[3]);
						if (menu.leftText != null) {
							GameEngine.drawText(menu.leftText, 2, menu.height + GameEngine.getFontDescent() - 2, 36);
						}
						if (menu.rightText != null) {
							GameEngine.drawText(menu.rightText, menu.width - 2, menu.height + GameEngine.getFontDescent() - 2, 40);
						}
					}
					return;

				case 0xB:
					GameEngine.paint(GameEngine.framePainter);
					GameEngine.playPendingSounds();
					return;
			}

			return;
		}
	}

	public void keyPressed(int keys) {
		GameEngine.screenWidth = GameEngine.currentTask.getWidth();
		GameEngine.screenHeight = GameEngine.currentTask.getHeight();
		if (GameEngine.screenHeight < GameEngine.screenWidth) {
			return;
		}
		// Presses are recorded on every portrait screen; only screens 9 and 10 go on to the menu
		// or code handling.
		GameEngine.addPressMask(keys);

		if ((GameEngine.currentScreen != 0x9) && (GameEngine.currentScreen != 0xA)) {
			return;
		}
		Device menu = GameEngine.device;
		boolean success = false;
		if (!menu.active) {
			// key sequences entered outside the menu form cheat codes
			byte code = -1;
			for (int i = 0; i < 10; i++) {
				if ((keys & 128 << i) != 0) {
					code = (byte) i;
					break;
				}
			}

			if (code == -1) {
				menu.code = 0;
				menu.codeState = 0;
			}
			else if (menu.codeState == 0) {
				// Each digit appends a nibble of index + 1, so code holds the latest presses;
				// indices 2 then 5 give 0x36.
				menu.code <<= 4;
				menu.code |= code + 1;

				// Matching sequences either choose a code kind and wait for one more digit, or set
				// cheatValues[4] at once.
				if (menu.code == -26472) {
					menu.codeKind = 3;
					menu.codeState = 1;
				}
				else if (menu.code == -26461) {
					GameEngine.cheatValues[4] = 1;
					GameEngine.cheatsUsed = true;
					menu.code = 0;

					success = true;
				}
				else if (menu.code == -26475) {
					menu.codeKind = 0;
					menu.codeState = 1;
				}
				else if (menu.code == -26473) {
					menu.codeKind = 1;
					menu.codeState = 1;
				}
				else if (menu.code == -26476) {
					menu.codeKind = 2;
					menu.codeState = 1;
				}
			}
			else if (menu.codeState == 1) {
				// The next digit is the value: kind 0 takes 0 to 3, kinds 1 and 2 take 0 to 2,
				// kind 3 any digit. An out-of-range value is dropped but still ends the code.
				boolean invalid = false;

				if (menu.codeKind == 0) {
					invalid = code < 0 || code > 3;
				}
				else if ((menu.codeKind == 2) || (menu.codeKind == 1)) {
					invalid = code < 0 || code > 2;
				}

				if (!invalid) {
					GameEngine.cheatValues[menu.codeKind] = code;
					GameEngine.cheatsUsed = true;
				}

				menu.codeState = 0;
				menu.code = 0;
				success = true;
			}
		}
		else {
			menu.keyMask |= keys;
		}

		if (success) {
			// update applies this on screen 9 and then clears it.
			GameEngine.cheatEntered = true;
		}
	}

	public void keyReleased(int mask) {
		GameEngine.screenWidth = GameEngine.currentTask.getWidth();
		GameEngine.screenHeight = GameEngine.currentTask.getHeight();

		// Releases in landscape are ignored, as presses are.
		if (GameEngine.screenHeight < GameEngine.screenWidth) {
			return;
		}
		GameEngine.addReleaseMask(mask);
	}
}
