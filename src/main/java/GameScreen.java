/*
 * A full-screen canvas that runs the startup loading, the menus, options, save slots and the
 * top-five score table, and hands the screen to a GameWorld during play. run loads the strings,
 * images, sounds and the saved record in order, then builds the main and pause menus. After that,
 * menu forms take this screen as listener, and handleCommand reacts to the chosen item by
 * switching screens through showForm or by starting a new GameWorld. screenState decides whether
 * paint and key events go to the game or to currentForm. Option flags, the five save slots and the
 * score table persist together as one record, written by saveProgress and read back by run in the
 * same field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * As a Runnable, its run method holds the whole startup sequence; everything after that happens in
 * paint, key and menu callbacks.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * String table read from the "/st" resource; code looks entries up by fixed index for labels
     * and messages.
     */
    public static String[] texts;

    public static GMIDlet midlet;
    public final Display display;

    private MenuScreen currentForm;
    public int topOffset = 20;
    public MenuScreen mainMenu;
    public MenuScreen pauseMenu;
    private MenuScreen loadForm,  saveForm;
    public MenuItem loadingBar,
    startItem,
    backItem,
    optionsItem,
    exitItem,
    continueItem,
    helpItem,
    aboutItem,
    recordsItem,
    returnItem,
    mainMenuLink,
    backCommand;
    private MenuItem
    loadSlotItem,   // title, load from slot cmd
    saveSlotItem,   // title, save to slot cmd
    infoItem,       // records screen, opens the clear prompt
    playItem,       // title play level cmd 
    resumeItem,
    soundToggle,
    vibrateToggle,  // options menu, vibrate off/on
    musicToggle,    // options menu, music off/on
    confirmItem,    // option screen OK cmd
    clearRecordsItem;
    public static byte[] ammo = new byte[3];      // ammo of each weapon type, handed on

    /**
     * Set to -1 whenever a fresh run starts, and taken from the round result when a level is won.
     */
    public static int lives = -1;
    public static int health;
    public static long score;
    /**
     * Time in milliseconds when the current run began; it is stored in each save slot and restored
     * on load.
     */
    public static long startTime;

    private MenuScreen initThread;
    private Image splashImage;
    /**
     * Five save slots of slotSize bytes each. They are kept plain here and scrambled only inside
     * the persisted record. An all-zero slot counts as empty because its score reads as 0.
     */
    private byte[] slotData;
    private int loadStep = 0;
    public static int level;
    /**
     * Set to 104 in run; each slot holds a 24-byte header followed by two UTF strings.
     */
    private static int slotSize;

    private String playerName;     // player name
    private String playerTag;      // player tag
    private boolean unlockedFlag;
    public String nickname = "";

    /**
     * -1 during startup loading, 1 while GameWorld is playing and gets paint and keys, and 2 for
     * the menus shown after loading.
     */
    private int screenState = -1;

    /**
     * Read from the level pack. When it is 1, every start, continue or back begins again at level
     * 0.
     */
    public int maxLevels = 1;
    public static String currentLevelName = "";
    public static String mainTitle;
    public static String defaultTitle;
    public String[] levelMessages;
    /**
     * 1 selects the bundled levels read from resources; any other value selects the levels in the
     * "Level" record store, as openLevelStream shows.
     */
    public static int mode;
    private static int defaultMode;

    public static GameWorld gameplay;
    public int popupFormat;
    private final Random random;
    private long[] highScores;  // sorted list of top 5 scores
    private String[] highNames; // names belonging to the top 5 scores
    private long lastScore;

    public GameScreen(GMIDlet midlet) {
        GameScreen.midlet = midlet;
        display = Display.getDisplay(midlet);
        playerTag = playerName = "";
        // Names start as empty strings so that saveProgress can pass them to writeUTF before any
        // are set; the random source is used only to pick the scramble keys.
        random = new Random(System.currentTimeMillis());
    }

    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        // Clears any translation left over from earlier drawing, so the coordinates below are
        // absolute.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        // State 1 gives the whole screen to gameplay. Otherwise the current form is drawn, or the
        // splash image while no form exists yet.
        if (screenState == 1) {
            gameplay.paint(g);
        } else if (currentForm != null) {
            // Outside startup, the menu gets a frame. Image 5 is drawn four times, each copy
            // anchored at the screen centre by a different corner so the copies meet there, and
            // image 0 is centred at the top. The origin then moves down by topOffset so the form
            // sits below that header.
            if (screenState != -1) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                GMIDlet.drawImageAt(5, getWidth() >> 1, getHeight() >> 1, Graphics.BOTTOM | Graphics.LEFT);
                GMIDlet.drawImageAt(5, getWidth() >> 1, getHeight() >> 1, Graphics.BOTTOM | Graphics.RIGHT);
                GMIDlet.drawImageAt(5, getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                GMIDlet.drawImageAt(5, getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);

                GMIDlet.drawImageAt(0, getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);

                g.translate(-g.getTranslateX(), topOffset - g.getTranslateY());
            } else {
                // During startup (state -1) the loading form is drawn on plain black, without the
                // frame.
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // Every form is drawn 3 pixels in from the left, which matches the width minus 6 that
            // forms are built with.
            g.translate(3 - g.getTranslateX(), 0);
            currentForm.paint(g);
        } else if (splashImage != null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Leaves the translation at zero for the next user of this Graphics.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    public final void showNotify() {
        // Resumes only a running game. After hideNotify the state is 2, so play stays paused until
        // the pause menu returns to the game through showForm(null).
        if (screenState == 1) {
            gameplay.resume();
        }
        GMIDlet.resumeMusic();
    }

    public final void hideNotify() {
        // Hiding during play also switches to the pause menu, so coming back shows that menu
        // instead of resuming at once.
        if (screenState == 1) {
            gameplay.pause();
            showForm(pauseMenu);
            screenState = 2;
            repaint();

        }
        GMIDlet.stopMusic();
    }

// show text file screens ("help" and "about")
    private final void showTextPage(String name) {
        // A missing or short resource throws; the exception is ignored and the current screen
        // stays as it was.
        try {
            // The resource holds a short line count followed by that many UTF strings, and each
            // string becomes one text item.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            MenuScreen m = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
            m.textAlign = Graphics.TOP | Graphics.LEFT;
            m.centerX = 1;
            short n = in.readShort();
            for (int i = 0; i < n; i++) {
                m.newItem(2, in.readUTF());
            }
            in.close();
            // The about page gets one extra last line made of texts[37] and the MIDlet-Version
            // property.
            if (name.equals("ab")) {
                m.newItem(1, texts[37] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            m.rightCommand = MenuScreen.backItem;
            m.reset();
            showForm(m);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole persistent state as one record: option flags, player name and tag, the
     * unlock flag, the nickname, two scramble keys, the scrambled slotData and five score/name
     * pairs. run reads the fields back in this exact order, so both must change together. The
     * method needs slotData, highScores and highNames, which run allocates.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
            DataOutputStream dos;
            dos = new DataOutputStream(baos);

            // write option flags
            dos.writeByte(GMIDlet.flags);
            // write player name
            dos.writeUTF(playerName);
            // write player tag
            dos.writeUTF(playerTag);
            // write unlocked state           
            dos.writeBoolean(unlockedFlag);
            // write nickname
            dos.writeUTF(nickname);
            // random keys used to scramble the slot data
            int key1 = 1 + Math.abs(random.nextInt() % 0xfd);
            // key1 falls in 1 to 253 and key2 in 1 to 7, so the first encoded byte is always xored
            // with a nonzero key and rotated.
            int key2 = 1 + Math.abs(random.nextInt() % 7);
            dos.writeByte(key1);
            dos.writeByte(key2);
            // Slots are written from the last byte to the first. After each byte, key1 rises by
            // one (wrapping as a byte) and key2 steps modulo 8; run decodes in the same order with
            // the same steps. For example, keys 5 and 7 give the pairs 5/7, 6/0 and 7/1 for the
            // last three bytes, and key2 0 means no rotation.
            for (int i = slotData.length - 1; i >= 0; i--) {
                dos.writeByte((byte) encodeByte(key1, key2, slotData[i]));
                key1 = (byte) (key1 + 1);
                key2 = (byte) ((key2 + 1) % 8);
            }
            // list of highscores
            for (int i = 0; i < 5; i++) {
                dos.writeLong(highScores[i]);
                // A missing name is written as "" so that the loader can always read one UTF
                // string per entry.
                if (highNames[i] != null) {
                    dos.writeUTF(highNames[i]);
                } else {
                    dos.writeUTF("");
                }
            }
            baos.close();
            dos.close();
            byte[] bytes = baos.toByteArray();
            RecordStore store = null;
            try {
                // The store is created if it is missing. Record 1 is the only record: it is added
                // on the first save and overwritten afterwards.
                store = RecordStore.openRecordStore("s", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Runs when a round ends, with the round's result menu. On a win the level advances, and
     * score, lives, health and GameWorld's ammo carry over into the statics. The menu commands
     * then offer the next level and saving, or the title link after the last level. The game
     * thread is stopped and dropped before any menu is shown.
     */
    public final void endRound(MenuScreen menu, boolean won, long newScore, int newLives, int newHealth) {
        MenuScreen nextMenu = menu;
        if (won) {
            level++;
            score = newScore;
            lives = newLives;
            health = newHealth;
            System.arraycopy(GameWorld.ammo, 0, ammo, 0, ammo.length);
            if (level < maxLevels) {
                // backItem is in handleCommand's game-starting group, so choosing it plays the
                // next level with the carried values.
                nextMenu.leftCommand = backItem;
                nextMenu.rightCommand = saveSlotItem;
                nextMenu.listener = this;
            } else {
                nextMenu.rightCommand = mainMenuLink;
                // With a single level, continueItem starts again from level 0, because
                // handleCommand resets progress whenever maxLevels is 1.
                if (maxLevels == 1) {
                    nextMenu.leftCommand = continueItem;
                    nextMenu.listener = this;
                }
            }

        } else {
            // After a loss the statics are not updated, so continue replays the same level with
            // the values from before the round.
            menu.leftCommand = continueItem;
            menu.rightCommand = mainMenuLink;
            menu.listener = this;
        }
        screenState = 2;
        gameplay.stopThread();
        gameplay = null;
        // Scores are ranked only in mode 1, and only once the run is over.
        if (mode == 1) {
            lastScore = newScore;
            int index;
            // A high score is only entered when the run ends: on a loss, or on a win once
            // level reaches maxLevels.
            if (!won || (won && level >= maxLevels)) {
                index = insertHighScore(lastScore);
            } else {
                index = -1;
            }
            // A new entry is saved at once, and the records screen replaces the round menu with
            // that entry drawn in white.
            if (index >= 0) {
                saveProgress();
                nextMenu = buildRecordsForm(index);
            }
            // The records screen then gets one left command, which pairs texts[0] with the round
            // menu, and no right command.
            if (nextMenu != menu) {
                nextMenu.leftCommand = new MenuItem(5, new Object[]{GameScreen.texts[0], menu});
                nextMenu.rightCommand = null;
                nextMenu.listener = this;
            }
        }
        showForm(nextMenu);
        // sfx win or game over
        GMIDlet.playSound(won ? 2 : 3);
    }

    /**
     * Runs the startup sequence once: the logo, the level pack with a loading bar, the saved
     * record, then the menus, ending on the main menu. Most read errors are swallowed so that the
     * later stages still run.
     */
    public final void run() {
        long deadline = 0;

        // load text strings
        if (loadStep == 0) {
            try {
                // The string table must load first, because every menu label below comes from
                // texts.
                DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/st"));
                texts = GMIDlet.readStringArray(is);
                is.close();

                // load and show a logo
                try {
                    is = new DataInputStream(getClass().getResourceAsStream("/br"));
                    splashImage = GMIDlet.readImage(is, -1);
                    is.close();
                    // The canvas is made current on first use; otherwise a repaint is enough to
                    // show the new splash.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    } else {
                        repaint();
                    }
                    // The logo stays for two seconds; any failure in this block skips it.
                    Thread.sleep(2000);
                    splashImage = null;
                } catch (Exception e) {
                }
                // deadline marks the earliest time the main menu may appear, 3 seconds from here;
                // the remaining wait happens at the end of run.
                deadline = System.currentTimeMillis() + 3000;
                MenuScreen.display = this;
                is = new DataInputStream(getClass().getResourceAsStream("/sp"));
                splashImage = GMIDlet.readImage(is, -1);
                is.close();
                // load level pack
                is = new DataInputStream(getClass().getResourceAsStream("/l"));
                // A leading short in the pack is read and discarded.
                is.readShort();
                // The first bytes of the "/l" pack fill keyCodes. keyToAction and keyPressed
                // later compare key codes against entries 3, 4 and 7 to 11.
                is.readFully(GMIDlet.keyCodes);  // key code table
                // The total image count is the stored count plus this offset byte.
                byte imageOffset = is.readByte();

                GMIDlet.allocateImages(is.readShort() + imageOffset);

                // Image 1's bytes are read to move past them in the stream, but the slot is then
                // filled with the "/sp" splash, which stays until the end of run.
                GMIDlet.readImage(is, 0);
                GMIDlet.readImage(is, 1);
                GMIDlet.images[1] = splashImage;
                splashImage = null;
                // Forms are later placed below header image 0, with 2 pixels to spare.
                topOffset = GMIDlet.imageHeight(0) + 2;

                MenuScreen mm = new MenuScreen(getWidth() - 6, getHeight());
                mm.topPad = 0;
                // The startup form holds a spacer and the loading bar, whose value array starts at
                // 0. Both get the same vertical gap: a third of the height left after image 1 and
                // 12 pixels.
                MenuItem marginLine = new MenuItem(6, new byte[]{1, 0x11});
                mm.addItem(marginLine);
                marginLine.textY = (getHeight() - GMIDlet.imageHeight(1) - 12) / 3;
                loadingBar = new MenuItem(7, new byte[]{0, 100, 0x0c});
                loadingBar.textY = marginLine.textY;
                mm.addItem(loadingBar);
                mm.reset();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                showForm(mm);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }

                // The remaining images share 90 points of the bar, using integer division. With 11
                // images each adds 10 and the bar ends at 90; with 13 images each adds 8 and it
                // ends at 88. The bar is set to 90 afterwards in any case.
                int step = 90 / (GMIDlet.images.length - 2);

                for (int i = 2; i < GMIDlet.images.length; i++) {
                    GMIDlet.readImage(is, i);
                    ((byte[]) loadingBar.value)[0] += step;
                    repaint();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                    }
                }
                // The pack continues in a fixed order: maxLevels, the sprite cache size, the
                // title, the sounds, the popup and cursor sprite formats, the HUD layout and a
                // length-prefixed tanTable.
                maxLevels = is.readByte();

                Sprite.allocateCache(is.readByte());
                mainTitle = is.readUTF();

                // load sounds
                GMIDlet.loadSounds(is);


                // init sprite pack
                popupFormat = is.readByte();
                MenuScreen.popup = new Sprite(popupFormat);
                MenuScreen.popup.show();
                MenuScreen.popup.active = true;
                MenuScreen.popup.startAnimation();
                MenuScreen.popup.loopCount = -1;


                // init cursor sprite
                GameWorld.cursorMarker = new Sprite(is.readByte());
                GameWorld.cursorMarker.startAnimation();
                GameWorld.cursorMarker.loopCount = -1;

                is.readFully(GameWorld.hudLayout);

                Sprite.tanTable = new byte[is.readShort()];
                is.readFully(Sprite.tanTable, 0, Sprite.tanTable.length);
                is.close();
                GameWorld.buildHud(getWidth(), getHeight(), maxLevels);

                // Five slots of 104 bytes each give 520 bytes, all zero until the saved record
                // fills them.
                slotSize = 104;
                slotData = new byte[5 * slotSize];
                MenuScreen.display = this;

            } catch (IOException e) {
            }
            ((byte[]) loadingBar.value)[0] = 90;

// load data from record store
            DataInputStream is = null;
            // Any failure to open store "s" or to read record 1 deletes the store, and the next
            // saveProgress recreates it. The record bytes are copied out before the store closes,
            // so is stays readable.
            RecordStore rs = null;
            boolean delete = false;
            try {
                rs = RecordStore.openRecordStore("s", false);
                is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } catch (Exception e) {
                delete = true;
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
                if (delete) {
                    try {
                        RecordStore.deleteRecordStore("s");
                    } catch (RecordStoreException e) {
                    }
                }
            }
            // The score table is rebuilt here. If the store could not be read, is is null, the
            // first read throws, and the catch leaves all zeros and no names. Fields read before a
            // failure keep the values they were given.
            highScores = new long[5];
            highNames = new String[5];
            try {
                GMIDlet.flags = is.readByte();
                playerName = is.readUTF();
                playerTag = is.readUTF();
                unlockedFlag = is.readBoolean();

                nickname = is.readUTF();

                // The keys come back as signed bytes. Only their low 8 bits matter, because each
                // decoded value is cast back to a byte.
                byte key1 = is.readByte();
                byte key2 = is.readByte();
                // Uses the same back-to-front order and the same key steps as saveProgress.
                for (int i = slotData.length - 1; i >= 0; i--) {
                    slotData[i] = (byte) decodeByte(key1, key2, is.readByte());
                    key1++;
                    key2 = (byte) ((key2 + 1) % 8);
                }
                for (int i = 0; i < 5; i++) {
                    highScores[i] = is.readLong();
                    highNames[i] = is.readUTF();
                }

            } catch (Exception e) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = 0;
                    highNames[i] = null;
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            ((byte[]) loadingBar.value)[0] = 95;
            repaint();

            // main menu
            int W = getWidth();
            int H = getHeight();
            W -= 6;
            H -= topOffset;
            mainMenu = new MenuScreen(W, H);
            mainMenu.animating = true;
            // startItem is never added to a menu. playItem is the one shown, and handleCommand
            // redirects it to startItem.
            startItem = new MenuItem(0, texts[4]); // start
            playItem = new MenuItem(0, texts[4]);
            loadSlotItem = new MenuItem(0, texts[31]); // load from slot
            saveSlotItem = new MenuItem(0, texts[32]); // save
            recordsItem = new MenuItem(0, texts[39]);
            infoItem = new MenuItem(0, texts[40]);
            optionsItem = new MenuItem(0, texts[3]); // options
            helpItem = new MenuItem(0, texts[7]); // help
            aboutItem = new MenuItem(0, texts[8]); // about
            exitItem = new MenuItem(0, texts[1]); // exit
            mainMenu.addItem(playItem);
            mainMenu.addItem(loadSlotItem);
            mainMenu.addItem(recordsItem);
            mainMenu.addItem(optionsItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(aboutItem);
            mainMenu.addItem(exitItem);
            mainMenu.reset();
            mainMenu.listener = this;
            backCommand = new MenuItem(0, texts[28]);       // cmd "back"
            backItem = new MenuItem(0, texts[6]);
            // A kind-5 item carries a label and a target form; here that is the title text and
            // mainMenu.
            mainMenuLink = new MenuItem(5, new Object[]{texts[2], mainMenu});     // cmd "go to title"
            continueItem = new MenuItem(0, texts[5]);
            returnItem = new MenuItem(0, texts[14]);

            // The pause menu's right command, backCommand, returns to the game through
            // showForm(null).
            pauseMenu = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
            pauseMenu.animating = true;
            pauseMenu.addItem(continueItem);
            pauseMenu.addItem(optionsItem);
            pauseMenu.addItem(helpItem);
            pauseMenu.addItem(returnItem);
            pauseMenu.rightCommand = backCommand;
            pauseMenu.animating = true;
            pauseMenu.reset();
            pauseMenu.listener = this;
            ((byte[]) loadingBar.value)[0] = 97;
            repaint();
            // init option menu items
            String[] ss = {texts[25], texts[26]};
            soundToggle = new MenuItem(0, ss);
            soundToggle.label = texts[22];  // sound

            vibrateToggle = new MenuItem(0, ss);
            vibrateToggle.label = texts[51];  // vibrate

            musicToggle = new MenuItem(0, new String[]{texts[55], texts[54]});
            musicToggle.label = texts[53];   // music

            ((byte[]) loadingBar.value)[0] = 100;
            repaint();
            // Turns deadline into the time still owed. If loading failed before deadline was set,
            // it is 0, this goes negative, and there is no wait.
            deadline = deadline - System.currentTimeMillis();
            if (deadline > 0) {
                try {
                    Thread.sleep(deadline);
                } catch (InterruptedException ie) {
                }
            }
            // The splash is dropped now that loading is done, and state 2 turns on the framed menu
            // layout in paint.
            GMIDlet.images[1] = null;
            screenState = 2;
            showForm(mainMenu);
            GMIDlet.updateLights();
        }
    }

    /**
     * Plain decimal text, used for the lines of the records list.
     */
    public static final String formatLong(long score) {
        return Long.toString(score);
    }

    /**
     * During play, every key except the pause key goes to gameplay's queue; in menus, keys go to
     * the current form.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == 1) {
            // keyCodes[11] is the pause key. It pauses the game and opens the pause menu
            // instead of passing the key to gameplay.
            if (keyCode == GMIDlet.keyCodes[11]) {
                gameplay.pause();
                pauseMenu.reset();
                showForm(pauseMenu);
                screenState = 2;
                Thread.yield();
                return;
            }
            gameplay.queueKey(keyCode);
        } else if (currentForm != null) {
            currentForm.onKey(keyCode);
        }
    }

    /**
     * Key releases matter only during play.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 1) {
            gameplay.onKeyReleased(keyCode);
        }
    }

    /**
     * Reacts to a chosen menu item. The start, back, continue and resume items build and start a
     * new GameWorld. Other items open text pages, records, options or slot forms, or act on the
     * form they came from. playItem re-enters as startItem. The checks after the first chain run
     * for every command, so the handled branches there return early.
     */
    public final void handleCommand(MenuItem cmd, MenuScreen form) {
        if (cmd == null) {
            return;
        }

        if (cmd == playItem) {
            handleCommand(startItem, form);
        } else if (cmd != startItem
                && cmd != backItem
                && cmd != continueItem
                && cmd != this.resumeItem) {
            // backCommand leaves the menus and returns to the game.
            if (cmd == backCommand) {
                showForm(null);
            } else if (cmd == aboutItem) {
                showTextPage("ab");
            } else if (cmd == helpItem) {
                showTextPage("he");
            } else if (cmd == infoItem) {
                // ask before clearing the records
                MenuScreen cm = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
                cm.newItem(2, texts[49]);
                // The prompt's right command leads back to the records form it came from;
                // clearRecordsItem is created once and then reused.
                if (clearRecordsItem == null) {
                    clearRecordsItem = new MenuItem(0, texts[35]);
                }
                cm.leftCommand = clearRecordsItem;
                cm.rightCommand = new MenuItem(5, new Object[]{texts[36], form});
                cm.listener = this;
                cm.reset();
                showForm(cm);
            } else if (cmd == clearRecordsItem) {
                // Empties the table, saves it and shows an empty records form. form here is the
                // prompt, whose parent is the records form, so the new form reuses that form's
                // left command. That command is read before showForm changes the parent links.
                highScores = new long[5];
                highNames = new String[5];
                lastScore = 0;
                saveProgress();
                MenuScreen rm = buildRecordsForm(-1);
                rm.leftCommand = form.parent.leftCommand;
                rm.rightCommand = null;
                showForm(rm);
            }
        } else {
            // A fresh run starts at level 0 with no score, lives at -1 and new ammo. Back and
            // continue keep the carried values unless there is only one level.
            if (cmd == startItem
                    || cmd == this.resumeItem
                    || maxLevels == 1) {
                // reset game progress
                level = 0;
                lives = -1;
                ammo = new byte[3];
                score = 0;
            }
            // Start picks the bundled levels (mode 1) and resume picks defaultMode; back and
            // continue keep the current mode.
            int pmode = mode;
            if (cmd == resumeItem) {
                mode = defaultMode;
            } else if (cmd == startItem) {
                mode = 1;
            }

            if (mode == 1) {
                currentLevelName = mainTitle;
            } else {
                currentLevelName = defaultTitle;
            }

            // The level messages are only reloaded when the mode changes. If the stream is null or
            // the read fails, levelMessages stays null.
            if (mode != pmode) {
                levelMessages = null;
                DataInputStream is = openLevelStream(-1);
                try {
                    levelMessages = GMIDlet.readStringArray(is);
                    is.close();
                } catch (Exception ioErr) {
                }
            }

            // The run's clock restarts only on start, or on a continue at level 0.
            if (cmd == startItem || (cmd == continueItem && level == 0)) {
                startTime = System.currentTimeMillis();
            }
            // Any earlier game thread is stopped before the new world is created.
            if (gameplay != null) {
                gameplay.stopThread();
                gameplay = null;
            }
            gameplay = new GameWorld(this);
            // The status form shows the level name and number with the shared loadingBar, whose
            // value is reset to 0.
            showForm(buildStatusForm(loadingBar));

            // Only when pauseMenu lacks continueItem: it is put back at position 1 with its owner
            // set, the first entry is selected and the menu is laid out again.
            if (!pauseMenu.items.contains(continueItem)) {
                pauseMenu.items.insertElementAt(continueItem, 1);
                continueItem.owner = pauseMenu;
                pauseMenu.selectedIndex = 0;
                pauseMenu.reset();
            }

            gameplay.startThread();
        }

        // The clear option is offered only when the sorted table holds at least one score.
        if (cmd == recordsItem) {
            MenuScreen menu = buildRecordsForm(-1);
            menu.leftCommand = new MenuItem(5, new Object[]{texts[0], mainMenu});
            if (highScores[0] == 0) {
                menu.rightCommand = null;
            } else {
                menu.rightCommand = infoItem;
            }
            showForm(menu);
        }
        if (cmd == exitItem) {
            midlet.exit();
            return;
        } else if (cmd == returnItem) {
            // Leaves a paused game for the title and discards its world.
            gameplay.stopThread();
            gameplay = null;
            showForm(mainMenu);
            return;
        }
        // Each toggle's index is 0 when its flag is set; the item labels pair flag 16 with
        // vibrate, 32 with music and 1 with sound.
        if (cmd == optionsItem) {
            MenuScreen om = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
            // make toggle line
            om.animating = true;
            vibrateToggle.index = GMIDlet.isFlagSet(16) ? 0 : 1;
            om.addItem(vibrateToggle);
            musicToggle.index = GMIDlet.isFlagSet(32) ? 0 : 1;
            om.addItem(musicToggle);

            soundToggle.index = GMIDlet.isFlagSet(1) ? 0 : 1;
            om.addItem(soundToggle);

            confirmItem = new MenuItem(0, texts[15]);
            om.rightCommand = confirmItem;
            om.listener = this;

            om.reset();
            showForm(om);
            return;
        } else if (cmd == soundToggle) {
            // A toggle changes its flag at once; nothing is stored until confirmItem is chosen.
            GMIDlet.setFlag(1, soundToggle.index == 0);
            return;
        } else if (cmd == vibrateToggle) {
            GMIDlet.setFlag(16, vibrateToggle.index == 0);
            return;
        } else if (cmd == musicToggle) {
            GMIDlet.setFlag(32, musicToggle.index == 0);
            return;
        } else if (cmd == confirmItem) {
            // confirmItem is rebuilt each time options open, so it is cleared here. Saving then
            // returns to the form that opened the options.
            confirmItem = null;
            saveProgress();
            showForm(form.parent);
            return;
        } else if (cmd == loadSlotItem) {
            loadForm = buildSlotForm(true);
            showForm(loadForm);
            return;
        } else if (cmd == saveSlotItem) {
            saveForm = buildSlotForm(false);
            showForm(saveForm);
            return;
        } else if (loadForm != null && form == loadForm) {
            // Finds the chosen slot by its position in slotItems; buildSlotForm fills only the
            // selectable slots there.
            int index = 0;
            for (; cmd != slotItems[index]; index++);
            if (cmd != null) {
                int pmode = mode;
                DataInputStream is = new DataInputStream(
                        new ByteArrayInputStream(slotData, index * slotSize, slotSize));
                try {
                    // Reads back the fields in the order the save branch writes them: short, long,
                    // three bytes, three ammo bytes, then a long. That is 24 bytes before the
                    // two names.
                    mode = is.readShort();
                    score = is.readLong();
                    level = is.readByte();
                    lives = is.readByte();
                    health = is.readByte();

                    for (int i = 0; i < 3; i++) {
                        ammo[i] = is.readByte();
                    }

                    startTime = is.readLong();
                    is.close();
                } catch (Exception eof) {
                }
                // The messages are reloaded here, because the backItem call below leaves mode
                // unchanged and so skips its own reload.
                if (mode != pmode) {
                    levelMessages = null;
                    DataInputStream is2 = openLevelStream(-1);
                    try {
                        levelMessages = GMIDlet.readStringArray(is2);
                        is2.close();
                    } catch (Exception ioErr) {
                    }
                }
                // Starts the loaded game through the back path, which keeps the loaded level,
                // score and lives unless maxLevels is 1.
                handleCommand(backItem, form);
                return;
            }
        } else if (saveForm != null && form == saveForm) {

            // The header layout matches the load branch and buildSlotForm. The level name is cut
            // to 20 characters, so plain ASCII text needs 24 + 22 + 2 = 48 of the slot's 104
            // bytes.
            int index = 0;
            for (; cmd != slotItems[index]; index++);

            if (cmd != null) {
                // write the save data to the stream
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bas);
                try {
                    os.writeShort(mode);
                    os.writeLong(score);
                    os.writeByte(level);
                    os.writeByte(lives);
                    os.writeByte(health);
                    // ammo bytes
                    for (int i = 0; i < 3; i++) {
                        os.writeByte(ammo[i]);
                    }
                    // time stamp
                    os.writeLong(startTime);
                    String stLevelName = currentLevelName;
                    if (stLevelName.length() > 20) {
                        stLevelName = stLevelName.substring(0, Math.min(20, stLevelName.length()));
                    }
                    String stUnlockName = "";
                    if (stUnlockName.length() > 20) {
                        stUnlockName = stUnlockName.substring(0, Math.min(20, stUnlockName.length()));
                    }
                    os.writeUTF(stLevelName);
                    os.writeUTF(stUnlockName);
                    os.close();

                    // Only the bytes written are copied, so any bytes past them keep their earlier
                    // slot content.
                    System.arraycopy(bas.toByteArray(), 0, slotData, index * slotSize, bas.size());
                } catch (IOException ie) {
                }
                // Every save rewrites the whole persisted record. The round menu that offered
                // saving then gets the title link as its right command and is shown again.
                saveProgress();
                form.parent.rightCommand = mainMenuLink;
                showForm(form.parent);
            }
        }

    }

// creates a subform showing the level name, level number and a progress bar
    private final MenuScreen buildStatusForm(MenuItem pBar) {
        // The height left after both items and their offsets is split into thirds, and both items
        // take that third as their textY. When no bar is passed in, a four-value bar is made and
        // the form animates.
        MenuScreen m = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
        MenuItem lvlStr = new MenuItem(1, currentLevelName + " " + level);
        lvlStr.label = texts[10];
        m.addItem(lvlStr);

        if (pBar == null) {
            pBar = new MenuItem(7, new byte[]{0, 100, 12, 10});
            m.animating = true;
        }

        lvlStr.textY = (m.height - m.topPad - lvlStr.textY - lvlStr.getHeight() - pBar.textY - pBar.getHeight()) / 3;
        pBar.textY = lvlStr.textY;
        m.addItem(pBar);
        ((byte[]) pBar.value)[0] = 0;          // init with value "0" 
        m.listener = this;
        m.reset();
        return m;
    }

    /**
     * Inserts a score into the descending top-five table and returns the first index it took, or
     * -1. The new entry carries playerName, and names move along with their scores.
     */
    public final int insertHighScore(long score) {
        int res = Integer.MAX_VALUE;
        // Rejects scores of zero or less and, once all five places are filled, any score that is
        // not above the lowest.
        if (score <= 0 || (score <= highScores[4] && highScores[4] != 0)) {
            return -1;
        }
        String sname = playerName;
        // The score is carried down the table and swapped into each slot it beats, so displaced
        // entries shift down one place and the last falls off. For example, [500,300,200,0,0] with
        // 250 becomes [500,300,250,200,0] and returns 2. A tie goes below the existing equal
        // score, because only a strictly greater score swaps.
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                long tmp = highScores[i];
                highScores[i] = score;
                score = tmp;
                String stmp = highNames[i];
                highNames[i] = sname;
                sname = stmp;
                res = Math.min(i, res);
            }
        }
        if (res == Integer.MAX_VALUE) {
            res = -1;
        }
        return res;
    }

    /**
     * Builds the records list. An index of -1 sets newRecord, and then entries named like a
     * non-empty playerName use the pale yellow colour. A real index draws that entry in white. All
     * other entries are light grey.
     */
    public final MenuScreen buildRecordsForm(int newRecordIndex) {
        boolean newRecord = newRecordIndex == -1;
        MenuScreen ms = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
        // write result list
        if (highScores[0] == 0) {
            ms.newItem(1, texts[46]);
        } else {
            // The table is sorted with zeros at the end, so the first zero ends the list.
            for (int i = 0; i < 5; i++) {
                if (highScores[i] == 0) {
                    break;
                }
                String txt = highNames[i];
                int color = 0xD3D3D3;
                if (i == newRecordIndex) {
                    color = newRecord ? 0xDDDDA0 : 0xffffff;
                } else if (newRecord && playerName.length() > 0 && playerName.equals(highNames[i])) {
                    color = 0xDDDDA0;
                }
                String line = (i + 1) + ": " + (txt != null ? txt : "") + " " + formatLong(highScores[i]);

                // Each line is wrapped to the form width, and every wrapped piece keeps the
                // entry's colour.
                String[] res = MenuScreen.wrapText(line, ms.width, ms.font);
                for (int j = 0; j < res.length; j++) {
                    ms.newItem(1, res[j]).color = color;
                }
            }
        }
        ms.rightCommand = MenuScreen.backItem;
        ms.reset();
        ms.listener = this;
        return ms;
    }
    /**
     * Selectable items of the current slot form, indexed by slot number. Slots that cannot be
     * chosen stay null, and showForm clears the array when a different form appears.
     */
    private MenuItem[] slotItems;

    /**
     * Lists the five slots from slotData. Saving lists every slot, with free ones labelled by
     * texts[33]. Loading lists only filled slots, and makes them selectable only when their mode
     * is 1 or defaultMode.
     */
    public final MenuScreen buildSlotForm(boolean load) {
        MenuScreen m = new MenuScreen(getWidth() - 6, getHeight() - topOffset);
        m.animating = true;
        try {
            slotItems = new MenuItem[5];
            int i = 0;
            int size = 0;
            for (; i < 5; i++) {
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(slotData, i * slotSize, slotSize));
                MenuItem item = null;
                int imode = is.readShort();
                long iscore = is.readLong();
                int icount = is.readByte();
                // Skips lives, health, the 3 ammo bytes and the 8-byte startTime, 13
                // bytes in all, to reach the two stored names.
                is.skipBytes(13);
                String iname = is.readUTF();
                String iItemName = is.readUTF();
                is.close();
                // A zero score marks a free slot, which is true of an all-zero slot.
                if (iscore == 0) {
                    if (!load) {
                        item = m.newItem(0, i + ": " + texts[33]);
                        slotItems[i] = item;
                    }
                } else {
                    size++;
                    // A stored second name gives three lines (name, second name, score); otherwise
                    // there are two lines, with the level after the name.
                    int lines = iItemName.length() > 0 ? 3 : 2;
                    String[] ss = new String[lines];
                    int j = 0;
                    {
                        if (iItemName.length() > 0) {
                            ss[j++] = iname;
                            ss[j++] = iItemName;
                        } else {
                            ss[j++] = iname + ": " + icount;
                        }
                        ss[j] = texts[29] + ": " + iscore;
                    }

                    if (!load || imode == defaultMode || imode == 1) {
                        item = m.newItem(8, ss);
                        slotItems[i] = item;
                    } else {
                        m.newItem(2, ss);
                    }
                }
            }
            // Loading with no filled slot shows a single texts[33] line.
            if (load && size == 0) {
                m.newItem(1, texts[33]);
            }
            // There is always at least one item at this point, so elementAt(0) exists; that first
            // item gets textY 7.
            MenuItem lastItemUsed = (MenuItem) m.items.elementAt(0);
            lastItemUsed.textY = 7;
        } catch (IOException e) {
        }
        m.rightCommand = MenuScreen.backItem;
        m.reset();
        m.listener = this;
        return m;
    }

    public final void showForm(MenuScreen m) {
        // Keeps only one back link. The outgoing form loses its own parent, and the new form's
        // parent becomes the outgoing form, so callers read form.parent before calling this.
        if (currentForm != null && currentForm.parent != null) {
            currentForm.parent = null;
        }
        if (initThread == m) {
            initThread = null;
        }
        // slotItems stays only while a slot form is showing.
        if (m != loadForm && m != saveForm) {
            slotItems = null;
        }

        if (m != null) {
            m.parent = currentForm;
            if (m == mainMenu) {
                GMIDlet.playSound(0);
            }
            currentForm = m;
            currentForm.updateLabels();

            // Showing the load form drops saveForm; showing any other form drops loadForm.
            if (m != loadForm) {
                loadForm = null;
            } else if (m != saveForm) {
                saveForm = null;
            }

            repaint();

        } else {     // no menu: switch to the game
            // Sound 1 plays, MenuScreen.thread is cleared, and play resumes through showNotify,
            // which also resumes the music.
            GMIDlet.playSound(1);
            MenuScreen.thread = null;
            screenState = 1;
            showNotify();
        }
    }

    /**
     * Maps a key to a direction or action code. The keys configured in keyCodes are checked
     * first, then the number pad: 2/6/8/4 give 1/3/5/7, 3/9/1/7 give the diagonals 2/4/8/6, 5
     * gives 9, # gives 10 and * gives 11. Any other key gives 0.
     */
    public static final int keyToAction(int keyCode) {
        // keypad action
        if (keyCode == GMIDlet.keyCodes[9]) {
            return 7;
        }
        if (keyCode == GMIDlet.keyCodes[10]) {
            return 3;
        }
        if (keyCode == GMIDlet.keyCodes[7]) {
            return 1;
        }
        if (keyCode == GMIDlet.keyCodes[8]) {
            return 5;
        }
        if (keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4]) {
            return 9;
        }

        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
            case KEY_NUM4:
                return 7;
            case KEY_NUM5:
                return 9;
            case KEY_NUM3:
                return 2;
            case KEY_NUM7:
                return 6;
            case KEY_NUM1:
                return 8;
            case KEY_NUM9:
                return 4;
            case KEY_POUND:
                return 10;
            case KEY_STAR:
                return 11;
        }

        return 0;
    }

    // xor with key1, then rotate the byte right by key2 bits
    public static final int encodeByte(final int key1, final int key2, int value) {
        // Example with key1 3 and key2 1: value 0x01 xored gives 0x02, and rotating right by one
        // gives 0x01. key2 0 leaves the xored byte unrotated.
        value = 0xff & (((0xff & (value ^ key1)) << 8 - key2) | ((0xff & (value ^ key1)) >> key2));
        return value;
    }

    // rotate the byte left by key2 bits, then xor with key1
    public static final int decodeByte(final int key1, final int key2, int value) {
        // Undoes encodeByte with the same keys: 0x01 rotated left by one gives 0x02, and xoring
        // with 3 gives 0x01. The caller casts the result to a byte, which drops any high bits from
        // a negative key1.
        return (255 & (((255 & value) << key2) | (((255 & value) >> 8 - key2)))) ^ key1;
    }

    /**
     * @param levelID numeric level ID if positive, init value if -1
     */
    public static final DataInputStream openLevelStream(final int levelID) {
        DataInputStream is;
        // Mode 1 reads resource "/ms" for the messages or "/" plus the level number for a level. A
        // missing resource only shows up when the stream is read.
        if (mode == 1) {
            if (levelID >= 0) {
                is = new DataInputStream(midlet.getClass().getResourceAsStream("/" + levelID));
            } else {
                is = new DataInputStream(midlet.getClass().getResourceAsStream("/ms"));
            }

        } else {   // read a level from the record store
            RecordStore rs = null;
            try {
                // Record 2 holds the messages and record 3 + levelID holds a level, so level 0 is
                // record 3. The record is copied into memory before the store closes, and any
                // failure returns null.
                rs = RecordStore.openRecordStore("Level", false);
                is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(levelID >= 0 ? 3 + levelID : 2)));
            } catch (Exception re) {
                return null;
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException rse) {
                    }
                }
            }
        }
        return is;
    }
}
