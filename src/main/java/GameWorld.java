/*
 * Runs one level of a tile-map shooting game on its own thread. load reads the level from a
 * stream, update places the first actors, and run repeats an 80 ms frame of key handling, scripted
 * timers, shot hits, player movement and collision, camera easing, actor updates, repaint and
 * auto-aim until the round ends or gameThread is cleared. paint draws the scene, an optional
 * message box, the HUD bar that buildHud composes, and a countdown bar. Shared state is static
 * (player, ammo, shotPool, timers, props). run clears it on exit and releases Waypoint.waypoints
 * last, which the next world's run waits on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hlavni herni engine a renderovaci systém.
 * Spouští se jako samostatné vlákno, které řídí herní smyčku - aktualizuje pozice všech sprite objektů,
 * detekuje kolize, zpracovává vstup hráče a následně vykresluje celou herní scénu.
 * Spravuje skriptované časovače úrovně (pohyb kamery, zprávy, změny dlaždic mapy, úpravy hráče a objektů).
 */
public final class GameWorld implements Runnable {

    /**
     * Screen that owns this world. It supplies the loading bar, the level messages and the repaint
     * calls, and endRound receives the results menu.
     */
    private final GameScreen host;
    private TileMap map;
    /**
     * Shared with other classes while a level runs. load creates it and run sets it to null on
     * exit, which is why pause checks it for null.
     */
    public static Soldier player;
    public Soldier[] sprites;
    /**
     * Shots left per weapon type, indexed like the other per-type arrays. The selected type's live
     * count is player.shots, and selectWeapon and showResults copy it back here.
     */
    public static byte[] ammo;
    private static short[] reloadTimes;
    private static short[] ranges;
    private static byte[] aimCones;
    private static byte[] spreads;
    /**
     * Per type, counts shots fired while a target is locked. It goes back to 0 at 25, as handleKey
     * shows.
     */
    private static byte[] shotCounts;
    /**
     * Six pooled shot sprites per weapon type: three built from its main sprite, then three from
     * its alternate sprite. The same array is handed to Soldier as actorPool.
     */
    public static Sprite[] shotPool;
    private Waypoint[] waypoints;
    /**
     * While true, paint returns at once, the loop skips all simulation and queueKey drops keys.
     * update sets it and resume clears it.
     */
    private boolean paused;
    private boolean busy;
    /**
     * Camera pixels moved per frame toward its target. runTimer resets it to 6 before each script
     * step, and Integer.MAX_VALUE makes the camera snap.
     */
    private static int maxStep = 6;
    /**
     * When true, the camera target is recomputed each frame ahead of the player. Script opcode 0
     * clears it to pan to a fixed point, and opcode 1 sets it again.
     */
    private boolean followPlayer = true;
    private int targetX;
    private int targetY;
    /**
     * World coordinates of the view centre. The view's top-left is the centre minus half the play
     * area.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Limits for the camera centre. They are set at the end of load so the view stays inside the
     * map.
     */
    private int maxX;
    private int maxY;
    private int minX = 0;
    private int minY = 0;
    /**
     * Player position before this frame's update. It is used to undo the step after a hit, a
     * blocking tile, or a deadly tile touched during invulnerability.
     */
    private int savedX;
    private int savedY;
    /**
     * How far the camera leads the player. buildHud must set the screen size before a GameWorld is
     * constructed. The value is an eighth of the screen, for example 176 / 8 = 22.
     */
    private final int leadX = screenWidth / 8;
    private final int leadY = screenHeight / 8;
    private static Sprite deathSprite;
    public static Sprite indicator;
    /**
     * Starts from GameScreen.score in load. It grows by kill points and by the time bonus in
     * showResults.
     */
    private long score;
    /**
     * Soldiers not yet killed. When it reaches 0 and bonusEnabled is set, the round ends.
     */
    private int spritesLeft;
    private boolean bonusEnabled;
    /**
     * Frame clock in milliseconds: the system time masked to a non-negative int, set at the start
     * of each frame.
     */
    public static int currentTime;
    public static int frameCount;
    /**
     * One past the highest sprites index brought into play. Every per-frame soldier loop stops
     * below it.
     */
    private int activeCount;
    /**
     * Next sprites index that damageSprite scans when a kill frees a slot.
     */
    private int spawnIndex;
    /**
     * Soldiers currently in play, kept at or below maxActive.
     */
    private int spawned;
    private int maxActive = 5;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * One-slot key queue. queueKey writes it from the input side and the run loop consumes it once
     * per frame, so a second key arriving before then overwrites the first.
     */
    private int pendingKey;
    private boolean keyPending;
    private Thread gameThread;
    /**
     * Forces paint to redraw the scene and the HUD on the next frame. paint clears it after
     * drawing the HUD.
     */
    private boolean dirty;
    /**
     * run stores the start time here and resume adds each pause's length, so currentTime minus
     * this is the time actually played.
     */
    private int pausedTime;
    private int pauseStart;
    /**
     * The time bonus in showResults is levelTime minus elapsed seconds times timePerPoint. With
     * the defaults 2000 and 20, a 30 s round adds 2000 - 600 = 1400, and from 100 s on nothing is
     * added.
     */
    private int levelTime = 2000;
    private int timePerPoint = 20;
    /**
     * Frames of invulnerability left after a hit or a respawn. While invulnerable is set, the
     * player sprite blinks.
     */
    private int invulnTimer;
    private boolean invulnerable;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * First message line shown. It moves in pages of 8 lines.
     */
    private int scrollIndex;
    public String[] messages;
    /**
     * Cached message box height. A value of -1 makes paint measure it again, which happens once
     * the messages are cleared.
     */
    private int panelHeight = -1;
    /**
     * Timer index that run starts once the first frames have been drawn. A value of -1 means none.
     */
    private int initialEvent = -1;
    public static Sprite[] props;
    private int bonusTotal;
    /**
     * Frames of score blinking after a kill. paint counts it down while it is not negative.
     */
    private int bonusTimer = -1;
    /**
     * Velocity the player is steered toward when flag 32 is set. run changes player velocity by
     * one unit per step until it matches.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Last pressed action minus one, so movement keys give direction indices 0 to 7. pause resets
     * it to -1.
     */
    private int lastAction = -1;
    /**
     * Respawn point. update copies the start position into it, and script opcode 19 changes it.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Blink counter for HUD image 10. Other code sets it, and paint counts it down.
     */
    public static int hintTimer;
    /**
     * Countdown bar at the top of the play area, in 1024ths of a pixel, where 81920 is the full 80
     * px. Script opcode 22 starts it, and paint subtracts flashRate each time it runs.
     */
    private int flashRate;
    private int flashLeft;
    /**
     * HUD positions read by paint. Entries 0, 3, 6, 10, 12 and 14 are x offsets that buildHud
     * shifts to centre the bar, and entries 6 to 9 give the health bar's x, y, width and height.
     */
    public static byte[] hudLayout = new byte[16];
    public static Sprite cursorMarker;
    /**
     * One script per timer. Slot 0 is the read position (0 when idle, 4 at the first step), slot 1
     * the frames still to wait, slot 2 the passes done and slot 3 the pass limit read from the
     * stream. The steps start at slot 4.
     */
    public static short[][] timers;
    /**
     * Argument stored by setTimer for each timer. Opcode 18 reads it as a short[] origin, x then
     * y.
     */
    public static Object[] timerData;
    private boolean messageSticky = false;

    /**
     * Nastaví rozměry herní plochy, posune HUD layout na střed a sestaví obrázek spodního HUD pruhu.
     */
    public static final void buildHud(int width, int height, int index) {
        screenWidth = width;
        screenHeight = height;
        int barHeight = GMIDlet.imageHeight(6);
        // The play area is the screen minus offsetY at the top and the HUD bar image height at the
        // bottom.
        screenHeight -= offsetY + barHeight;
        // Left margin that centres the HUD art, for example (176 - 160) >> 1 = 8. The same offset
        // moves every x entry of hudLayout.
        int offset = width - GMIDlet.imageWidth(6) >> 1;
        hudLayout[0] += offset;
        hudLayout[3] += offset;
        hudLayout[6] += offset;
        hudLayout[10] += offset;
        hudLayout[12] += offset;
        hudLayout[14] += offset;
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(screenWidth, barHeight)).getGraphics()).drawImage(GMIDlet.images[6], offset, 0, Graphics.TOP | Graphics.LEFT);
        Image tile = GMIDlet.images[7];
        // Fills both margins by tiling outward. The left side is anchored top-right and
        // mirrored to the right side, anchored top-left.
        for (int x = offset; x > 0; x -= tile.getWidth()) {
            graphics.drawImage(tile, x, 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(tile, width - x, 0, Graphics.TOP | Graphics.LEFT);
        }
        GMIDlet.images[7] = null;
        GMIDlet.images[6] = image;
        // The map's off-screen buffer matches the play area, not the whole screen.
        TileMap.createBuffer(screenWidth, screenHeight);
    }

    public GameWorld(GameScreen host) {
        this.host = host;
    }

    /**
     * Načte celou úroveň ze streamu.
     */
    public final void load(DataInputStream stream) throws IOException {
        // Sections come in this order: timer scripts, map, level settings, player, props,
        // soldiers, death sprite, indicator, weapon table, waypoints. Each read depends on the
        // previous section ending exactly where it should.
        timers = new short[stream.readShort()][];
        timerData = new Object[timers.length];
        for (int t = 0; t < timers.length; t++) {
            // The count read is halved into shorts, plus three header slots for read position,
            // wait and pass count. The first short read lands in slot 3 as the pass limit.
            short[] timer = new short[stream.readShort() / 2 + 3];
            for (int k = 3; k < timer.length; k++) {
                timer[k] = stream.readShort();
            }
            timers[t] = timer;
        }
        map = new TileMap(screenWidth, screenHeight);
        map.load(stream);
        map.setBounds(0, 0, 1, 1);
        ((byte[]) host.loadingBar.value)[0] += 20;
        host.repaint();
        short eventCount = stream.readShort();
        // Level settings are tag-value records. An unknown tag consumes only its tag byte.
        while (--eventCount >= 0) {
            switch (stream.readByte()) {
                case 0:
                    maxActive = stream.readByte();
                    continue;
                case 2:
                    levelTime = stream.readByte() * 1000;
                    continue;
                case 3:
                    // This depends on tag 2 coming first, since it divides the current levelTime.
                    // With 120 s and a value of 60, the divisor is 600, giving 200 per second, so
                    // the time bonus reaches zero after 600 s, ten times the value read.
                    timePerPoint = levelTime / (stream.readByte() * 10);
                    continue;
                case 4:
                    initialEvent = stream.readByte();
                    continue;
                case 6:
                    bonusEnabled = stream.readBoolean();
                    continue;
                default:
                    continue;
            }
        }
        ((byte[]) host.loadingBar.value)[0] += 10;
        host.repaint();
        // The player is loaded before the props, soldiers and weapon table, because those steps
        // link to it or copy its stats.
        player = new Soldier();
        player.load(stream);
        player.active = true;
        player.loopCount = 0;
        score = GameScreen.score;
        host.repaint();
        map.target = player;
        props = new Sprite[stream.readShort()];
        for (int propIdx = 0; propIdx < props.length; propIdx++) {
            Sprite prop;
            (prop = new Sprite()).load(stream);
            prop.loopCount = 0;
            props[propIdx] = prop;
        }
        spritesLeft = stream.readShort();
        sprites = new Soldier[spritesLeft];
        int step = 0;
        if (spritesLeft > 0) {
            // The soldiers' share of the loading bar is 40 units split evenly, for example 40 / 3
            // = 13 each.
            step = 40 / spritesLeft;
        }
        for (short idx = 0; idx < spritesLeft; idx++) {
            Soldier soldier;
            (soldier = new Soldier()).load(stream);
            // Only soldiers with a positive radius and sight range get the player as target. Every
            // soldier gets the map for line checks.
            if (soldier.radius > 0 && soldier.sightRange > 0) {
                soldier.target = player;
            }
            soldier.lineChecker = map;
            soldier.loopCount = 0;
            sprites[idx] = soldier;
            ((byte[]) host.loadingBar.value)[0] += step;
            host.repaint();
        }
        deathSprite = new Sprite();
        deathSprite.load(stream);
        deathSprite.animationType = 6;
        // Sprite bounds become the map size in pixels.
        Sprite.boundRight = map.mapWidthPx;
        Sprite.boundBottom = map.mapHeightPx;
        indicator = new Sprite();
        indicator.load(stream);
        indicator.animationType = 6;
        short weaponCount;
        ammo = new byte[weaponCount = stream.readShort()];
        reloadTimes = new short[weaponCount];
        ranges = new short[weaponCount];
        aimCones = new byte[weaponCount];
        spreads = new byte[weaponCount];
        shotCounts = new byte[weaponCount];
        // Six pool slots per type, filled in two groups of three below.
        shotPool = new Sprite[6 * weaponCount];
        int shotIndex = 0;
        for (int weapon = 0; weapon < weaponCount; weapon++) {
            Sprite sprite = new Sprite(stream.readByte());
            Sprite altSprite = new Sprite(stream.readByte());
            // Weapon defaults are copied from the player's stats just loaded, so the player must be
            // loaded before the weapon table.
            reloadTimes[weapon] = (short) player.reloadTime;
            ranges[weapon] = (short) player.radius;
            spreads[weapon] = (byte) player.spread;
            aimCones[weapon] = (byte) player.aimCone;
            short propCount = stream.readShort();
            // Per-weapon properties use the same tag-value scheme and override the defaults taken
            // from the player. Tag 1 is scaled by 100, so 5 gives 500.
            while (--propCount >= 0) {
                switch (stream.readByte()) {
                    case 0:
                        ammo[weapon] = stream.readByte();
                        continue;
                    case 1:
                        reloadTimes[weapon] = (short) (stream.readByte() * 100);
                        continue;
                    case 3:
                        ranges[weapon] = stream.readShort();
                        continue;
                    case 4:
                        spreads[weapon] = stream.readByte();
                        continue;
                    case 5:
                        altSprite.strength = stream.readByte();
                        continue;
                    case 6:
                        aimCones[weapon] = stream.readByte();
                        continue;
                    default:
                        continue;
                }
            }
            sprite.loopCount = 1;
            sprite.animationType = 38;
            sprite.active = false;
            // Pool entries are new Sprite objects built from the template. The template objects
            // themselves are not stored.
            shotPool[shotIndex++] = new Sprite(sprite);
            for (int copy = 2; copy > 0; copy--) {
                shotPool[shotIndex++] = new Sprite(sprite);
            }
            altSprite.loopCount = 1;
            altSprite.animationType = 6;
            altSprite.active = false;
            shotPool[shotIndex++] = new Sprite(altSprite);
            for (int copy = 2; copy > 0; copy--) {
                shotPool[shotIndex++] = new Sprite(altSprite);
            }
        }
        Soldier.actorPool = shotPool;
        // A run that goes on from a won level (or a loaded slot) keeps its lives, health and ammo.
        if (GameScreen.lives != -1) {
            player.strength = (byte) GameScreen.lives;
            player.health = GameScreen.health;
            System.arraycopy(GameScreen.ammo, 0, ammo, 0, GameScreen.ammo.length);
        }
        // selectWeapon first writes player.shots back into the table at the current index. shots
        // must therefore be seeded from the table first, or that entry would be overwritten with a
        // stale count.
        player.shots = ammo[player.poolIndex];
        // Starts on type 0, loading its stats into the player.
        selectWeapon(0);
        ((byte[]) host.loadingBar.value)[0] += 10;
        host.repaint();
        short waypointCount = stream.readShort();
        waypoints = new Waypoint[waypointCount];
        // Publishing the waypoints marks this level as loaded. Another world's run waits until
        // this world's cleanup sets it back to null.
        Waypoint.waypoints = waypoints;
        for (int waypointIdx = 0; waypointIdx < waypointCount; waypointIdx++) {
            Waypoint waypoint;
            (waypoint = new Waypoint()).load(stream);
            waypoint.target = player;
            waypoints[waypointIdx] = waypoint;
        }
        ((byte[]) host.loadingBar.value)[0] += 10;
        host.repaint();
        // The camera centre stays at least half a screen from every map edge. For a 176 px wide
        // play area and a 640 px map, cameraX stays within 88 to 552.
        minX = screenWidth >> 1;
        minY = screenHeight >> 1;
        maxX = map.mapWidthPx - (screenWidth >> 1);
        maxY = map.mapHeightPx - (screenHeight >> 1);
    }

    /**
     * Inicializuje / resetuje stav úrovně před spuštěním.
     */
    public final void update() {
        dirty = true;
        // Every prop is reset and animated, but only active ones are shown.
        for (int propIdx = 0; propIdx < props.length; propIdx++) {
            Sprite sprite;
            if ((sprite = props[propIdx]).active) {
                sprite.show();
            }
            sprite.reset();
            sprite.startAnimation();
        }
        player.show();
        // Shows active soldiers from the start of the array until maxActive are in play.
        // spawnIndex ends one past the last one shown.
        for (int idx = 0; idx < sprites.length; idx++) {
            if (sprites[idx].active) {
                sprites[idx].show();
                sprites[idx].initPath(waypoints);
                sprites[idx].startAnimation();
                spawnIndex = idx + 1;
                if (++spawned == maxActive) {
                    break;
                }
            }
        }
        activeCount = spawnIndex;
        player.reset();
        player.setVelocity(0, 0);
        // The camera starts near the player and then eases toward the lead point in run.
        cameraX = player.posX + leadX - 20;
        cameraY = player.posY + leadY - 20;
        spawnX = player.posX;
        spawnY = player.posY;
        // Left paused, because run calls resume right after.
        paused = true;
        // Slot 0 at 0 marks every timer idle. Scripts start only through setTimer.
        for (int timerIdx = 0; timerIdx < timers.length; timerIdx++) {
            short[] timer;
            (timer = timers[timerIdx])[0] = 0;
            timer[1] = 0;
            timer[2] = 0;
        }
    }

    /**
     * Ukončí hru a zobrazí výsledkovou obrazovku.
     */
    private final void showResults() {
        // Clearing gameThread ends the run loop at its next check. The frame that called this
        // finishes first, and then the statics are cleared.
        gameThread = null;
        // A round counts as won when the player is still alive, whether the script ended it or the
        // last kill did.
        boolean won = player.isAlive();
        int elapsedMs;
        // Pauses are excluded from play time through pausedTime.
        int elapsedSec = (elapsedMs = currentTime - pausedTime) / 1000;
        int extra = 0;
        int timeBonus;
        // Only a won round gets the time bonus, and only when it is positive.
        if (won && (timeBonus = levelTime - elapsedSec * timePerPoint) > 0) {
            score += timeBonus;
            System.out.println("celkove score: " + score);
        }
        MenuScreen menu;
        (menu = new MenuScreen(host.getWidth() - 6, host.getHeight() - host.topOffset)).newItem(1, GameScreen.currentLevelName + ":");
        menu.newItem(1, GameScreen.texts[11] + " " + GameScreen.level);
        menu.newItem(1, won ? GameScreen.texts[12] : GameScreen.texts[13]);
        menu.newItem(1, GameScreen.texts[29] + ": " + score);
        // Kills are the soldiers no longer counted in spritesLeft.
        menu.newItem(1, GameScreen.texts[30] + ": " + (sprites.length - spritesLeft));
        int secondsPart = elapsedSec % 60;
        // Formats minutes, zero-padded seconds and tenths, so 83450 ms gives 1:23:4.
        menu.newItem(1, GameScreen.texts[16] + ": " + (elapsedSec / 60) + ":" + (secondsPart < 10 ? "0" : "") + secondsPart + ":" + ((elapsedMs / 100) % 10));
        menu.reset();
        // The selected type's ammo lives in player.shots, so it goes back into the table that
        // endRound hands on.
        ammo[player.poolIndex] = player.shots;
        host.endRound(menu, won, score, player.strength, player.health);
    }

    public final void resume() {
        dirty = true;
        paused = false;
        // pauseStart is 0 when there is no pause to account for, for example the pause that update
        // sets before play starts.
        if (pauseStart > 0) {
            pausedTime += currentTime - pauseStart;
            pauseStart = 0;
        }
    }

    public final void pause() {
        paused = true;
        pauseStart = currentTime;
        // player is null before a level loads and after run exits.
        if (player != null) {
            player.setVelocity(0, 0);
        }
        // Clearing the steering target stops the player from moving on by itself after resume.
        moveDx = 0;
        moveDy = 0;
        lastAction = -1;
    }

    /**
     * Vstupní bod pro stisk klávesy
     */
    public final void queueKey(int key) {
        // Keys are dropped while paused. While busy, they are accepted only when a non-sticky
        // message is open, so they can scroll it.
        if (!paused && (!busy || messages != null && !messageSticky)) {
            pendingKey = key;
            keyPending = true;
            return;
        }
    }

    /**
     * Zpracuje čekající stisk klávesy
     */
    private final void handleKey(int keyCode) {
        // Actions 1 to 8 are the eight directions, clockwise from up. Action 9 fires, and 10 and
        // 11 cycle the weapon type back and forward.
        int action = GameScreen.keyToAction(keyCode);
        // Ignored while the player is dead or the death animation plays.
        if (player.isAlive() && !deathSprite.animating) {
            lastAction = action - 1;
            // With flag 32 set, a direction key sets the steering velocity. Otherwise only the
            // four straight keys turn the player, and the diagonals do nothing.
            switch (action) {
                case 1:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = 0;
                        moveDy = -player.maxSpeed;
                        return;
                    }
                    player.turnBy(0, 1);
                    return;
                case 2:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = player.maxSpeed;
                        moveDy = -player.maxSpeed;
                        return;
                    }
                    break;
                case 3:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = player.maxSpeed;
                        moveDy = 0;
                        return;
                    }
                    player.turnBy(1, 0);
                    return;
                case 4:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = player.maxSpeed;
                        moveDy = player.maxSpeed;
                    }
                    break;
                case 5:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = 0;
                        moveDy = player.maxSpeed;
                        return;
                    }
                    player.turnBy(0, -1);
                    return;
                case 6:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = -player.maxSpeed;
                        moveDy = player.maxSpeed;
                        return;
                    }
                    break;
                case 7:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = -player.maxSpeed;
                        moveDy = 0;
                        return;
                    }
                    player.turnBy(-1, 0);
                    return;
                case 8:
                    if (GMIDlet.isFlagSet(32)) {
                        moveDx = -player.maxSpeed;
                        moveDy = -player.maxSpeed;
                        return;
                    }
                    break;
                case 9:
                    if (player.fire(player.direction)) {
                        // Every 25 shots fired with a target locked lower this type's stored spread
                        // by one, down to 2. The player receives it on the next selectWeapon.
                        if (player.target != null && ++shotCounts[player.poolIndex] == 25) {
                            shotCounts[player.poolIndex] = 0;
                            if (spreads[player.poolIndex] > 2) {
                                spreads[player.poolIndex]--;
                            }
                        }
                        dirty = true;
                        GMIDlet.playSound(5);
                        // An empty type switches to the previous type with ammo, without wrapping.
                        // If that finds none, it tries a later type, also without wrapping.
                        if (player.shots == 0) {
                            cycleWeapon(false, false);
                            if (player.shots == 0) {
                                cycleWeapon(true, false);
                                return;
                            }
                        }
                    }
                    break;
                case 10:
                case 11:
                    // Action 10 goes back and 11 goes forward, wrapping round the type list once.
                    cycleWeapon(action != 10, true);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Zpracuje event při puštění klávesy
     */
    public final void onKeyReleased(int keyCode) {
        if (!paused && !busy) {
            switch (GameScreen.keyToAction(keyCode)) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Releasing any direction key stops steering on both axes, even if another
                    // direction key is still held.
                    moveDx = 0;
                    moveDy = 0;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Metoda pro vykreslení celé herní scény včetně HUD
     */
    public final void paint(Graphics graphics) {
        // Nothing is drawn while paused, so the previous frame stays on screen.
        if (paused) {
            return;
        }
        int viewX = cameraX - (screenWidth >> 1);
        int viewY = cameraY - (screenHeight >> 1);
        // With a message open and nothing moving, the scene is not redrawn; only the box is drawn
        // over it.
        if (messages == null || dirty || player.velX != 0 || player.velY != 0) {
            graphics.setFont(font);
            // Translates to the play area's origin, whatever translation the Graphics already had.
            graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
            graphics.setClip(0, 0, screenWidth, screenHeight);
            map.paint(viewX, viewY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Sprite.drawAll(props, -viewX, -viewY);
            // Soldiers are drawn from the highest active index down, so lower indices end up on
            // top.
            for (int idx = activeCount - 1; idx >= 0; idx--) {
                Sprite sprite;
                if ((sprite = sprites[idx]) != null && sprite.active) {
                    sprite.draw(-viewX, -viewY);
                }
            }
            // While invulnerable, the player is drawn only when invulnTimer is a multiple of 3,
            // which makes it blink.
            if (invulnTimer % 3 < 1 || !invulnerable) {
                player.draw(-viewX, -viewY);
            }
            deathSprite.draw(-viewX, -viewY);
            indicator.draw(-viewX, -viewY);
            Sprite.drawAll(shotPool, -viewX, -viewY);
            cursorMarker.draw(-viewX, -viewY);
        }
        if (messages != null) {
            graphics.setFont(font);
            graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
            // A page holds up to 8 lines. The box height is measured once per message, so with a
            // 12 px font and a full page it is 15 * 8 + 3 = 123.
            int min = Math.min(messages.length - scrollIndex, 8);
            if (panelHeight < 0) {
                panelHeight = (font.getHeight() + 3) * min + 3;
            }
            int pad = 0;
            int boxY = 20;
            // The box sits near the top unless the player is in the top half of the view. In that
            // case it moves to the bottom so it does not cover the player.
            if (player.posY - viewY < (screenHeight >> 1)) {
                boxY = screenHeight - 20 - panelHeight;
            }
            int textY = 3 + boxY;
            graphics.setColor(0x42671B);
            graphics.fillRect(15, boxY, screenWidth - 30, panelHeight);
            graphics.setColor(0xD3D3D3);
            graphics.drawRect(15, boxY, screenWidth - 30, panelHeight);
            // Clips the text to the box height.
            graphics.setClip(0, boxY, screenWidth, panelHeight);
            graphics.setColor(0xFFFF00);
            for (int line = scrollIndex; line < scrollIndex + min; line++) {
                graphics.drawString(messages[line], 30, textY, Graphics.TOP | Graphics.LEFT);
                textY += graphics.getFont().getHeight() + 3;
            }
            // An up arrow shows when the text is scrolled down. The bottom frame is 1 while more
            // than 8 lines remain from the top line on, otherwise 2.
            int arrowX = screenWidth - 15 - GMIDlet.imageWidth(3);
            if (scrollIndex > 0) {
                GMIDlet.drawTileFrame(3, arrowX, boxY + 2, 1, 3, 0, 0);
            }
            GMIDlet.drawTileFrame(3, arrowX, boxY + panelHeight - 2 - (GMIDlet.imageHeight(2) >> 1), 1, 3, 0, scrollIndex < messages.length - 8 ? 1 : 2);
        } else {
            panelHeight = -1;
        }
        // The HUD below the play area is redrawn only when dirty or while a blink counter runs. It
        // is drawn in screen coordinates.
        if (dirty || bonusTimer >= 0 || hintTimer >= 0) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, host.getWidth(), host.getHeight());
            GMIDlet.drawImageAt(6, 0, host.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            // bonusTimer is counted down here, and while it runs the score is hidden on one count
            // in every three.
            if (--bonusTimer < 0 || bonusTimer % 3 < 2) {
                GMIDlet.drawNumber(8, (int) score, 5, hudLayout[3], offsetY + screenHeight + hudLayout[4], hudLayout[5], false);
            }
            GMIDlet.drawNumber(8, GameScreen.level, 1, hudLayout[14], offsetY + screenHeight + hudLayout[15], 1, true);
            GMIDlet.drawNumber(8, player.shots, 2, hudLayout[0], offsetY + screenHeight + hudLayout[1], hudLayout[2], false);
            // Image 10 shows on two counts out of every four while hintTimer is above 0.
            if (--hintTimer > 0 && hintTimer % 4 < 2) {
                GMIDlet.drawImageAt(10, hudLayout[12], offsetY + screenHeight + hudLayout[13], Graphics.TOP | Graphics.LEFT);
            }
            // Type 0 has no icon, and type n uses frame n - 1.
            if (player.poolIndex > 0) {
                GMIDlet.drawTileFrame(9, hudLayout[10], offsetY + screenHeight + hudLayout[11], 1, 2, 0, player.poolIndex - 1);
            }
            graphics.setColor(0);
            // Covers the missing part of the bar from the right. For example, width 40,
            // maxHealth 100 and health 75 cover 10 px.
            int barWidth = hudLayout[8] * (player.maxHealth - player.health) / player.maxHealth;
            graphics.fillRect(hudLayout[6] + hudLayout[8] - barWidth, offsetY + screenHeight + hudLayout[7], barWidth, hudLayout[9]);
            dirty = false;
        }
        // The bar is flashLeft >> 10 px wide, up to 80 px inside an 80 px frame. Above 20 px it is
        // solid, and below that it shows on three frames of every six.
        if ((flashLeft -= flashRate) > 0 && (flashLeft > 20480 || frameCount % 6 < 3)) {
            int barX = (screenWidth - 80) >> 1;
            graphics.setColor(0xFF3300);
            graphics.fillRect(barX, 2, flashLeft >> 10, 5);
            graphics.setColor(0);
            graphics.drawRect(barX, 2, 80, 5);
        }
    }

    /**
     * Hlavni herní smyčka.init -> game loop (input, AI, physics, render, collisions, objective check) -> cleanup
     */
    public final void run() {
        try {
            // Flushes pending paints so the loading screen shows before the wait and the load.
            host.serviceRepaints();
            // Waits for a previous world to finish its cleanup, which ends by clearing
            // Waypoint.waypoints.
            while (Waypoint.waypoints != null) {
                Thread.sleep(200L);
            }
            try {
                DataInputStream stream = GameScreen.openLevelStream(GameScreen.level);
                load(stream);
                stream.close();
                ((byte[]) host.loadingBar.value)[0] = 100;
                host.repaint();
            } catch (Exception ignored) {
                // A level that fails to load is not played, and the next world does not wait on
                // its waypoints.
                Waypoint.waypoints = null;
                return;
            }
            update();
            resume();
            host.repaint();
            // Play time is counted from here. resume adds later pauses on top.
            pausedTime = (int) (System.currentTimeMillis() & 0x7fffffffL);
            frameCount = 0;
            int initialSent = 0;
            Thread thread = Thread.currentThread();
            while (gameThread == thread) {
                // Runs once, two frames into the loop. It closes the loading form and starts the
                // level's initial timer, if one was given.
                if (initialSent == 0 && frameCount > 1) {
                    initialSent = 1;
                    host.showForm(null);
                    host.repaint();
                    host.serviceRepaints();
                    if (initialEvent >= 0) {
                        setTimer(initialEvent, null);
                    }
                }
                long frameStart;
                // Masked so the millisecond clock stays a non-negative int.
                currentTime = (int) ((frameStart = System.currentTimeMillis()) & 0x7fffffffL);
                frameCount++;
                // While a non-sticky message is open, the world is frozen. Keys only scroll or
                // close the box, and the frame still waits out its 80 ms.
                if (!paused && messages != null && !messageSticky) {
                    if (keyPending) {
                        keyPending = false;
                        // Configured keys 7, 8 and 4 are treated as keypad 2, 8 and 5.
                        if (pendingKey == GMIDlet.keyCodes[7]) {
                            pendingKey = Canvas.KEY_NUM2;
                        } else if (pendingKey == GMIDlet.keyCodes[8]) {
                            pendingKey = Canvas.KEY_NUM8;
                        } else if (pendingKey == GMIDlet.keyCodes[4]) {
                            pendingKey = Canvas.KEY_NUM5;
                        }
                        switch (pendingKey) {
                            case Canvas.KEY_NUM2:
                                // Pages back by 8 lines, stopping at 0.
                                if ((scrollIndex -= 8) < 0) {
                                    scrollIndex = 0;
                                }
                                break;
                            case Canvas.KEY_NUM5:
                                messages = null;
                                scrollIndex = 0;
                                break;
                            case Canvas.KEY_NUM8:
                                // Paging past the end closes the box. With 20 lines, scrollIndex
                                // goes 0 → 8 → 16 → 24, and 24 closes it.
                                if ((scrollIndex += 8) >= messages.length) {
                                    messages = null;
                                    scrollIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    host.repaint();
                    host.serviceRepaints();
                    long remaining;
                    // Frames last at least 80 ms, and the rest of that time is spent in wait on
                    // this object.
                    if ((remaining = frameStart + 80L - System.currentTimeMillis()) > 0L) {
                        synchronized (this) {
                            wait(remaining);
                        }
                    }
                    continue;
                }
                if (keyPending) {
                    handleKey(pendingKey);
                    keyPending = false;
                    // In steering mode, the player faces the last direction pressed unless a turn
                    // is still running.
                    if (GMIDlet.isFlagSet(32) && !player.isTurning() && lastAction >= 0 && lastAction < 8) {
                        player.setDirection(lastAction, 0);
                    }
                }
                if (!paused) {
                    // Scripts are held while a non-sticky message is open. A sticky message lets
                    // them run, and their next step closes it.
                    if (messages == null || messageSticky) {
                        for (int timerIdx = 0; timerIdx < timers.length; timerIdx++) {
                            runTimer(timerIdx);
                        }
                    }
                    // A shot that turns inactive during its update has finished. It either damages
                    // the Soldier in owner, or is passed to map.collide with the player as owner.
                    // In both cases owner is cleared afterwards.
                    for (int shotIdx = shotPool.length - 1; shotIdx >= 0; shotIdx--) {
                        Sprite sprite;
                        if ((sprite = shotPool[shotIdx]).active) {
                            sprite.update();
                            if (!sprite.active) {
                                if (sprite.owner != null && sprite.owner instanceof Soldier) {
                                    Soldier shooter;
                                    int bonus;
                                    // The hit Soldier left in owner takes 40 to 100 percent of the
                                    // sprite's strength. The bonus is 60 minus 4 per pixel of
                                    // Manhattan distance, floored at 0. At distance 5 and strength
                                    // 50, the damage is (40+40)*50/100 = 40. From distance 15 on,
                                    // only the base 40 percent applies.
                                    if ((bonus = 60 - ((Math.abs((shooter = (Soldier) sprite.owner).posX - sprite.posX) + Math.abs(shooter.posY - sprite.posY)) << 2)) < 0) {
                                        bonus = 0;
                                    }
                                    damageSprite(shooter, (40 + bonus) * sprite.strength / 100);
                                    sprite.owner = null;
                                } else {
                                    sprite.owner = player;
                                    map.collide(sprite);
                                    sprite.owner = null;
                                }
                            }
                        }
                    }
                    // Steering changes velocity by one unit per axis on frames whose bit 2 is
                    // clear, which is four frames out of every eight.
                    if (GMIDlet.isFlagSet(32) && (frameCount & 4) == 0) {
                        int dx = 0;
                        if (moveDx > player.velX) {
                            dx = 1;
                        } else if (moveDx < player.velX) {
                            dx = -1;
                        }
                        int dy = 0;
                        if (moveDy > player.velY) {
                            dy = 1;
                        } else if (moveDy < player.velY) {
                            dy = -1;
                        }
                        if (dx != 0 || dy != 0) {
                            player.accelerate(dx, dy);
                        }
                    }
                    if (player.active) {
                        // invulnerable is cleared when the timer reaches 0.
                        if (invulnTimer > 0 && --invulnTimer == 0 && invulnerable) {
                            invulnerable = false;
                        }
                        // The walking animation runs only while the player moves.
                        if (player.velX == 0 && player.velY == 0) {
                            player.stopAnimation();
                        } else if (!player.animating) {
                            player.startAnimation();
                        }
                        savedX = player.posX;
                        savedY = player.posY;
                        player.update();
                        int flags;
                        // If collectFlags reports bit 2 at the new position, the player takes 1000
                        // damage, or, while invulnTimer runs, is put back and stopped. If only bit
                        // 1 is set, resolveCollision takes over.
                        if (((flags = map.collectFlags(player, false)) & 2) != 0) {
                            if (invulnTimer == 0) {
                                damageSprite(player, 1000);
                            } else {
                                player.posX = savedX;
                                player.posY = savedY;
                                player.setVelocity(0, 0);
                            }
                        } else if ((flags & 1) != 0) {
                            resolveCollision(null);
                        }
                        // Only the first prop hit is resolved each frame.
                        for (int propIdx = 0; propIdx < props.length; propIdx++) {
                            Sprite prop = props[propIdx];
                            if (player.collidesWith(prop)) {
                                resolveCollision(prop);
                                break;
                            }
                        }
                        // Keeps the player's frame inside the map on each side, stopping it at the
                        // edge.
                        int halfWidth = player.frameWidth >> 1;
                        if (player.posX < halfWidth) {
                            player.posX = halfWidth;
                            player.setVelocity(0, 0);
                        }
                        int maxPosX = map.mapWidthPx - halfWidth;
                        if (player.posX > maxPosX) {
                            player.posX = maxPosX;
                            player.setVelocity(0, 0);
                        }
                        int halfHeight = player.frameHeight >> 1;
                        if (player.posY < halfHeight) {
                            player.posY = halfHeight;
                            player.setVelocity(0, 0);
                        }
                        int maxPosY = map.mapHeightPx - halfHeight;
                        if (player.posY > maxPosY) {
                            player.posY = maxPosY;
                            player.setVelocity(0, 0);
                        }
                        // The camera target leads the player by directionDx times leadX and
                        // directionDy times leadY in the facing direction.
                        if (followPlayer) {
                            targetX = player.posX + Sprite.directionDx(player.direction) * leadX;
                            targetY = player.posY + Sprite.directionDy(player.direction) * leadY;
                        }
                        int diffX;
                        // The camera moves up to maxStep per frame and snaps once within it. With
                        // a step of 6 and a gap of 14, it moves 6, then 6, then 2, and is then
                        // clamped to the limits.
                        if ((diffX = targetX - cameraX) != 0) {
                            if (Math.abs(diffX) < maxStep) {
                                cameraX = targetX;
                            } else if (diffX > 0) {
                                cameraX += maxStep;
                            } else {
                                cameraX -= maxStep;
                            }
                            if (cameraX < minX) {
                                cameraX = minX;
                            } else if (cameraX > maxX) {
                                cameraX = maxX;
                            }
                        }
                        int diffY;
                        if ((diffY = targetY - cameraY) != 0) {
                            if (Math.abs(diffY) < maxStep) {
                                cameraY = targetY;
                            } else if (diffY > 0) {
                                cameraY += maxStep;
                            } else {
                                cameraY -= maxStep;
                            }
                            if (cameraY < minY) {
                                cameraY = minY;
                            } else if (cameraY > maxY) {
                                cameraY = maxY;
                            }
                        }
                    }
                    indicator.update();
                    // Props and the cursor marker advance only on every second frame.
                    if ((frameCount & 1) == 0) {
                        Sprite.updateAll(props, null);
                        cursorMarker.update();
                    }
                    for (int idx = activeCount - 1; idx >= 0; idx--) {
                        Soldier soldier;
                        if ((soldier = sprites[idx]).active) {
                            soldier.update();
                        }
                    }
                    // If showResults or stopThread ran during the updates above, the loop ends
                    // here before the paint.
                    if (gameThread != thread) {
                        break;
                    }
                    // The map scrolls to the view's top-left.
                    map.scrollTo(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));
                    host.repaint();
                    host.serviceRepaints();
                    // Auto-aim picks player.target among visible soldiers that are within the
                    // player's radius on both axes and have a clear raycast from 3 units ahead of
                    // the player.
                    if (player.active) {
                        player.target = null;
                        int bestAngle = Integer.MAX_VALUE;
                        int bestDist = Integer.MAX_VALUE;
                        for (int idx = activeCount - 1; idx >= 0; idx--) {
                            Soldier soldier;
                            if ((soldier = sprites[idx]).active && soldier.visible) {
                                int dx;
                                int absDx = Math.abs(dx = soldier.posX - player.posX);
                                int dy;
                                int absDy = Math.abs(dy = soldier.posY - player.posY);
                                if (absDx < player.getRadius() && absDy < player.getRadius() && map.raycast(soldier.posX, soldier.posY, player.posX + Sprite.directionDx(player.direction) * 3, player.posY + Sprite.directionDy(player.direction) * 3, true) == 0) {
                                    // Angles use 256 units per turn, and a direction index times
                                    // 32 gives the facing. Direction 2 is 64, a soldier at 80
                                    // differs by 16, and a difference of 200 wraps to 56.
                                    int angle = Sprite.angle(dx, dy);
                                    int angleDiff;
                                    if ((angleDiff = Math.abs(((player.direction * 256) / 8) - angle)) > 128) {
                                        angleDiff = 256 - angleDiff;
                                    }
                                    // aimCone is the half-width of the aiming cone, taken from the
                                    // selected type. Within 32 units of the best angle so far the
                                    // nearer soldier wins, otherwise the smaller angle wins.
                                    if (angleDiff <= player.aimCone) {
                                        int dist = absDx + absDy;
                                        if (Math.abs(angleDiff - bestAngle) < 32) {
                                            if (dist < bestDist) {
                                                bestAngle = angleDiff;
                                                player.target = soldier;
                                                bestDist = dist;
                                            }
                                        } else if (angleDiff < bestAngle) {
                                            bestAngle = angleDiff;
                                            player.target = soldier;
                                            bestDist = dist;
                                        }
                                    }
                                }
                                // Touching a soldier costs the player 15 unless invulnerable, and
                                // deals the soldier 1000.
                                if (soldier.collidesWith(player)) {
                                    if (invulnTimer == 0) {
                                        damageSprite(player, 15);
                                    }
                                    damageSprite(soldier, 1000);
                                }
                            }
                        }
                        // With no target, the hidden marker goes to the player's radius ahead,
                        // clamped to the map. If the line there is blocked, it moves to the centre
                        // of the 16 px tile that the raycast reports in tileX and tileY.
                        if (player.target == null) {
                            cursorMarker.hide();
                            cursorMarker.posX = player.posX + Sprite.directionDx(player.direction) * player.getRadius();
                            cursorMarker.posY = player.posY + Sprite.directionDy(player.direction) * player.getRadius();
                            cursorMarker.posX = map.clampX(cursorMarker.posX);
                            cursorMarker.posY = map.clampY(cursorMarker.posY);
                            if (map.raycast(player.posX + Sprite.directionDx(player.direction) * 3, player.posY + Sprite.directionDy(player.direction) * 3, cursorMarker.posX, cursorMarker.posY, true) != 0) {
                                cursorMarker.posX = (map.tileX << 4) - map.shiftX + 8;
                                cursorMarker.posY = (map.tileY << 4) + 8;
                            }
                        } else {
                            // With a target, the marker is shown on it.
                            cursorMarker.show();
                            cursorMarker.posX = player.target.posX;
                            cursorMarker.posY = player.target.posY;
                        }
                    }
                    // deathSprite plays the death animation. When it ends, the game either finishes
                    // or respawns the player at the spawn point with 15 frames of invulnerability.
                    if (!player.active) {
                        deathSprite.update();
                        if (!deathSprite.animating) {
                            if (!player.isAlive()) {
                                player.active = false;
                                showResults();
                            } else {
                                dirty = true;
                                invulnerable = true;
                                invulnTimer = 15;
                                player.posX = spawnX;
                                player.posY = spawnY;
                                player.active = true;
                            }
                        }
                    }
                }
                long remaining;
                if ((remaining = frameStart + 80L - System.currentTimeMillis()) > 0L) {
                    synchronized (this) {
                        wait(remaining);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
        // Clearing the statics lets the next world's load start. Releasing Waypoint.waypoints last
        // ends its wait. The menu popup's cache entry, host.popupFormat, is kept.
        player.target = null;
        player = null;
        deathSprite = null;
        ammo = null;
        reloadTimes = null;
        ranges = null;
        spreads = null;
        shotCounts = null;
        indicator = null;
        sprites = null;
        Soldier.actorPool = null;
        waypoints = null;
        timers = null;
        timerData = null;
        props = null;
        for (int i = 0; i < Sprite.spriteCaches.length; i++) {
            if (i != host.popupFormat) {
                Sprite.spriteCaches[i] = null;
            }
        }
        Waypoint.waypoints = null;
    }

    /**
     * Zpracuje kolizi hráče s objektem, nebo s mapou, je-li objekt null
     */
    private final void resolveCollision(Sprite sprite) {
        // Undoes this frame's move, then tries other headings. It turns one step with turnBy(-1,
        // 0) and tests the step its velocity gives. If that still hits, it turns two steps the
        // other way and tests again, and if that also hits, setDirection goes one below the
        // current direction.
        player.posX = savedX;
        player.posY = savedY;
        player.turnBy(-1, 0);
        player.posX += player.velX;
        player.posY += player.velY;
        if (sprite != null ? player.collidesWith(sprite) : (map.collectFlags(player, true) & 1) != 0) {
            player.turnBy(2, 0);
            player.posX = savedX + player.velX;
            player.posY = savedY + player.velY;
            if (sprite != null ? player.collidesWith(sprite) : (map.collectFlags(player, true) & 1) != 0) {
                player.setDirection(player.direction - 1, 0);
            }
            player.posY = savedY;
        }
        // The position is restored at the end in every case, so only the turns made above last,
        // and the player moves with them on the next frame.
        player.posX = savedX;
        player.posY = savedY;
    }

    /**
     * Aplikuje poškození na hráče/nepřítele
     */
    private final void damageSprite(Soldier soldier, int amount) {
        // If strength is negative, health is restored at once, so such a soldier never falls to
        // zero.
        soldier.health -= amount;
        if (soldier.strength < 0) {
            soldier.health = soldier.maxHealth;
        }
        if (soldier.health <= 0) {
            soldier.health = 0;
            // strength never goes below 0. While it stays positive, health is refilled after
            // each depletion.
            if (--soldier.strength < 0) {
                soldier.strength = 0;
            }
        }
        // A hit on the player stops it. A lethal hit starts the death sprite at the player's
        // position, and run waits for it to finish. Any other hit gives 15 invulnerable frames and
        // moves the player back to savedX, savedY.
        if (soldier == player) {
            player.setVelocity(0, 0);
            if (soldier.health == 0) {
                player.active = false;
                deathSprite.active = true;
                deathSprite.reset();
                deathSprite.startAnimation();
                deathSprite.posX = player.posX;
                deathSprite.posY = player.posY;
                deathSprite.setVelocity(0, 0);
                deathSprite.show();
                GMIDlet.playSound(6);
            } else {
                invulnerable = true;
                invulnTimer = 15;
                player.posX = savedX;
                player.posY = savedY;
                GMIDlet.playSound(7);
            }
        } else if (soldier.health == 0) {
            // Points are added only once per soldier, since they are zeroed here, and bonusTimer
            // makes the score blink.
            if (soldier.strength >= 0) {
                score += soldier.points;
                bonusTotal += soldier.points;
                soldier.points = 0;
                bonusTimer = 15;
            }
            soldier.hide();
            // The labelled block lets the spawn scan leave without showing anyone when the array
            // runs out.
            search:
            {
                // The last kill ends the round only when the level set bonusEnabled with tag 6.
                if (--spritesLeft == 0) {
                    if (bonusEnabled) {
                        showResults();
                    }
                } else if (--spawned < maxActive) {
                    Soldier candidate;
                    do {
                        if (spawnIndex >= sprites.length) {
                            break search;
                        }
                        candidate = sprites[spawnIndex];
                        spawnIndex++;
                    } while (!candidate.active || !candidate.isAlive());
                    candidate.show();
                    candidate.initPath(waypoints);
                    spawned++;
                    if (activeCount < spawnIndex) {
                        activeCount = spawnIndex;
                    }
                }
            }
            GMIDlet.playSound(7);
        }
        // With lives left after a depletion, health is refilled. For the player, this happens
        // while the death animation plays.
        if (soldier.health == 0 && soldier.strength > 0) {
            soldier.health = soldier.maxHealth;
        }
        dirty = true;
    }

    /**
     * Přepne na další nebo předchozí typ s nenulovou zásobou
     */
    private final void cycleWeapon(boolean forward, boolean wrap) {
        // Skips types with 0 in ammo. wrap allows one pass past the end or the start; once it is
        // used, reaching that end again returns with no change.
        int weapon = player.poolIndex;
        if (forward) {
            do {
                weapon++;
                if (weapon >= ammo.length && !wrap) {
                    return;
                }
                if (weapon == ammo.length) {
                    weapon = 0;
                    wrap = false;
                }
            } while (ammo[weapon] == 0);
            selectWeapon(weapon);
            dirty = true;
            return;
        }
        while (--weapon >= 0 || wrap) {
            if (weapon == -1) {
                weapon = ammo.length - 1;
                wrap = false;
            }
            if (ammo[weapon] != 0) {
                selectWeapon(weapon);
                dirty = true;
                break;
            }
        }
    }

    /**
     * Nastaví parametry hráče podle zvoleného typu
     */
    private static final void selectWeapon(int index) {
        // Writes back the outgoing type's count, then copies the chosen type's count and stats
        // into the player.
        ammo[player.poolIndex] = player.shots;
        player.poolIndex = (short) index;
        player.shots = ammo[index];
        player.aimCone = aimCones[index];
        player.spread = spreads[index];
        player.reloadTime = reloadTimes[index];
        player.radius = ranges[index];
        // Stamps lastFireTime with the current frame time whenever a type is chosen.
        player.lastFireTime = currentTime;
    }

    public final void stopThread() {
        // The loop and the cleanup finish on the game thread itself after the current frame.
        gameThread = null;
    }

    public final void startThread() {
        // Each call starts a new thread and makes it the current game thread. Any older thread
        // stops at its next check.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Spustí timer pro dané ID
     */
    public static final void setTimer(int index, Object data) {
        // A timer that is already running is not restarted, and its data is kept.
        if (!isTimerActive(timers[index])) {
            timerData[index] = data;
            timers[index][0] = 4;
            timers[index][2] = 0;
            timers[index][1] = 0;
        }
    }

    /**
     * Kontrola zda je timer aktivní
     */
    public static final boolean isTimerActive(short[] timer) {
        return timer != null && timer[0] > 0;
    }

    /**
     * Provede jeden krok daného časovače.
     */
    public final void runTimer(int index) {
        short[] timer;
        // Called once per frame for each timer. Slot 1 counts down, and each time it passes from 0
        // to -1 one step runs. A step with delay 0 lets the next step run in the same call, and
        // delay n runs it n calls later.
        if ((timer = timers[index]) != null && timer[0] > 0) {
            while (--timer[1] == -1) {
                // Any step run by any timer closes a sticky message.
                if (messageSticky) {
                    messages = null;
                    messageSticky = false;
                }
                // At the end of the script the pass count grows. With a limit of 2 the script runs
                // twice and then stops, and a limit of 0 or less repeats it forever.
                if (timer[0] == timer.length) {
                    if (++timer[2] >= timer[3] && timer[3] > 0) {
                        timer[0] = 0;
                        return;
                    }
                    timer[0] = 4;
                    timer[1] = 0;
                }
                // Each step is an opcode, its delay, and then the opcode's own arguments.
                short opcode = timer[timer[0]++];
                timer[1] = timer[timer[0]++];
                // A camera speed set by opcode 0 or 1 lasts only until the next step runs.
                maxStep = 6;
                switch (opcode) {
                    // Opcodes 0, 1 and 6 act only when flag 16 is set. Otherwise their arguments
                    // are skipped and the delay becomes 1, so the next step runs on the following
                    // call.
                    case 0:
                        if (GMIDlet.isFlagSet(16)) {
                            followPlayer = false;
                            targetX = timer[timer[0]++];
                            targetY = timer[timer[0]++];
                            maxStep = timer[timer[0]++];
                            if (maxStep <= 0) {
                                maxStep = Integer.MAX_VALUE;
                            }
                            continue;
                        }
                        timer[0] += 3;
                        timer[1] = 1;
                        continue;
                    // Returns the camera to following the player, with a new speed when flag 16 is
                    // set. A speed of 0 or less makes it snap.
                    case 1:
                        followPlayer = true;
                        if (GMIDlet.isFlagSet(16)) {
                            maxStep = timer[timer[0]++];
                            if (maxStep <= 0) {
                                maxStep = Integer.MAX_VALUE;
                            }
                            continue;
                        }
                        timer[0]++;
                        timer[1] = 1;
                        continue;
                    // Shows a level message wrapped to the play width minus 60. A mode of 1 makes
                    // it sticky, so it does not freeze the world.
                    case 6:
                        if (GMIDlet.isFlagSet(16)) {
                            messages = MenuScreen.wrapText(host.levelMessages[timer[timer[0]++]], screenWidth - 60, font);
                            switch (timer[timer[0]++]) {
                                case 0:
                                    messageSticky = false;
                                    continue;
                                case 1:
                                    messageSticky = true;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        timer[0] += 2;
                        timer[1] = 1;
                        continue;
                    case 7:
                        // Ends the round through showResults.
                        showResults();
                        continue;
                    case 8:
                        // Arguments are column, row and tile value.
                        map.setTile(timer[timer[0]++], timer[timer[0]++], (byte) (timer[timer[0]++] + 3));
                        continue;
                    case 11:
                        // Adds to the player's strength, without going below 0.
                        player.strength += timer[timer[0]++];
                        if (player.strength < 0) {
                            player.strength = 0;
                        }
                        dirty = true;
                        GMIDlet.playSound(11);
                        continue;
                    // Adds ammo to a type. For the selected type, the live count grows too.
                    // Otherwise the player switches to it when out of shots or when the new type's
                    // index is higher.
                    case 12: {
                        short weaponIndex = timer[timer[0]++];
                        short delta = timer[timer[0]++];
                        ammo[weaponIndex] += delta;
                        if (weaponIndex == player.poolIndex) {
                            player.shots += delta;
                            dirty = true;
                        } else if (player.shots == 0 || player.poolIndex < weaponIndex) {
                            selectWeapon(weaponIndex);
                            dirty = true;
                        }
                        GMIDlet.playSound(10);
                        continue;
                    }
                    // Fills an inclusive tile rectangle row by row from the script's values, so
                    // columns 2 to 3 on row 5 take two values.
                    case 14: {
                        short left = timer[timer[0]++];
                        short top = timer[timer[0]++];
                        short right = timer[timer[0]++];
                        short bottom = timer[timer[0]++];
                        for (int row = top; row <= bottom; row++) {
                            for (int col = left; col <= right; col++) {
                                map.setTile(col, row, (byte) (timer[timer[0]++] + 3));
                            }
                        }
                        continue;
                    }
                    // Hides a prop by index. Opcode 24 shows one again.
                    case 15: {
                        Sprite sprite;
                        if ((sprite = props[timer[timer[0]++]]) != null) {
                            sprite.active = false;
                            sprite.hide();
                        }
                        continue;
                    }
                    // An amount of 0 or less refills health to maxHealth. A positive amount
                    // adds to it, capped at maxHealth.
                    case 17: {
                        short amount;
                        if ((amount = timer[timer[0]++]) <= 0) {
                            player.health = player.maxHealth;
                        } else {
                            player.health += amount;
                            if (player.health > player.maxHealth) {
                                player.health = player.maxHealth;
                            }
                        }
                        dirty = true;
                        GMIDlet.playSound(4);
                        continue;
                    }
                    // Works like opcode 14, but the corners are offsets from the origin passed to
                    // setTimer.
                    case 18: {
                        int left = ((short[]) timerData[index])[0] + timer[timer[0]++];
                        int top = ((short[]) timerData[index])[1] + timer[timer[0]++];
                        int right = ((short[]) timerData[index])[0] + timer[timer[0]++];
                        int bottom = ((short[]) timerData[index])[1] + timer[timer[0]++];
                        for (int row = top; row <= bottom; row++) {
                            for (int col = left; col <= right; col++) {
                                map.setTile(col, row, (byte) (timer[timer[0]++] + 3));
                            }
                        }
                        continue;
                    }
                    // Moves the respawn point.
                    case 19:
                        spawnX = timer[timer[0]++];
                        spawnY = timer[timer[0]++];
                        continue;
                    // Appends neighbor indices to a waypoint. The arguments are the waypoint
                    // index, a count, and then that many indices.
                    case 20: {
                        Waypoint waypoint;
                        int oldLength;
                        byte[] newData = new byte[(oldLength = (waypoint = Waypoint.waypoints[timer[timer[0]++]]).neighborIndices.length) + timer[timer[0]++]];
                        System.arraycopy(waypoint.neighborIndices, 0, newData, 0, oldLength);
                        for (int k = oldLength; k < newData.length; k++) {
                            newData[k] = (byte) timer[timer[0]++];
                        }
                        waypoint.neighborIndices = newData;
                        continue;
                    }
                    // Sets the countdown bar to empty over about the given number of paints. A
                    // value of 40 gives 2048 per paint, which is 2 px.
                    case 22:
                        flashRate = 81920 / timer[timer[0]++];
                        flashLeft = 81920;
                        continue;
                    // Sets a soldier's sightRange.
                    case 23: {
                        Soldier soldier;
                        (soldier = sprites[timer[timer[0]++]]).sightRange = timer[timer[0]++];
                        continue;
                    }
                    case 24: {
                        Sprite sprite;
                        if ((sprite = props[timer[timer[0]++]]) != null) {
                            sprite.active = true;
                            sprite.show();
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        }
    }
}
