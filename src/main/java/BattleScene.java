/*
 * Runs a two-player top-down battle on a grid of 24-pixel tiles. It loads the game tables from
 * game.desc and each level file from resource packs, turns the level objects into a doubly linked
 * list of Actors, and drives a numbered scene state machine through level intro, play, results or
 * outro, shop, revive or level-up message, and character selection. update(int) advances the
 * current state once per frame, paint(Graphics) draws the matching screen, and setState does exit
 * work for the old state and entry work for the new one. The statics game, Actor.battle and the
 * Actor counters are shared with Actor, so reset() must run before they are assigned, as the
 * constructor does. Collision and walkability go through tileProperty, which reads per-tileset
 * flag bytes that computeMoveMask, computeEdgeMask and isTileWalkable build on.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {
    /**
     * Set by the first level-exit event (19), so later exit events in the same level are ignored;
     * state 0 clears it when the next level loads.
     */
    public boolean levelEndTriggered;
    public int characterCount;
    /**
     * Per enemy type, the scaled frame width and height used to split that type's sprite sheet in
     * loadLevel; filled by loadGameDesc.
     */
    public byte[][] enemyFrameSizes;
    /**
     * Number of type-24 node objects in the current level that did not start in actor state 1.
     * loadLevel recounts it from 0, and drawHud shows it with two digits in the middle panel.
     */
    public int nodeCount;
    /**
     * Scene state read by update and paint; -1 until the constructor calls setState. The states
     * used here are 0 load level, 1 level title, 3 intro camera scroll, 4 place players, 5 play, 7
     * results or outro, 8 character select, 9 level exit, 10 game over, 11 shop, 12 message, 13
     * timed wait and 14 scroll then wait.
     */
    public int state;
    public boolean specialEffectActive;
    /**
     * Price for each character slot, indexed like menuSelection on the select screen; a pick takes
     * it from goldPool and stepping back refunds it.
     */
    public int[] characterPrices = {2750, 3000, 3000, 2750, 2500, 2500};
    public String statusText;
    public Sprite gaugeSprite;
    /**
     * Chosen per tileset in loadLevel together with backgroundColor; a tileset other than 0, 1 or
     * 2 keeps the previous values.
     */
    public int backgroundMode;
    /**
     * True once the partner has been bought back. It stops a second revive and selects the
     * confirmation text in setState(12); updateMessage clears it when play moves on.
     */
    public boolean partnerRevived;
    /**
     * Maps a tile index from tileGrid to a frame of tileSprites. loadGameDesc fills it per tileset
     * it reads, with entry i equal to i modulo the frames-per-layer count, so the four height
     * layers share one set of images.
     */
    public byte[] tileFrameMap;
    public int outroTextColor;
    public Sprite[] nodeSprites;
    public String[] messageLines;
    public boolean quakeActive;
    public Sprite[] specialWeaponSprites;
    public Sprite[] bigPortraits;
    public Sprite[] explosionSprites;
    /**
     * Whether the two players' combined gold covers the 400 a revive costs. It is set when state
     * 12 opens the revive offer, and read by updateMessage and by the message title.
     */
    public boolean canRevive;
    public int outroLineSpacing;
    public Sprite[] bigDigits;
    /**
     * Pixel position of the view's top-left corner within the map. updateCamera and scrollCamera
     * keep it between 0 and map size minus view size, and copy it to Actor.cameraX and
     * Actor.cameraY after each move.
     */
    public int cameraX;
    public boolean gameComplete;
    public int shakeX;
    /**
     * Length in frames of the current timed effect. State 5 ends every active effect once
     * frameCounter minus effectStartTime reaches it.
     */
    public int effectDuration;
    /**
     * While set, each frame of state 5 kills every role 1 or role 3 actor below layer 2, and state
     * 9 does not end the level until gameComplete is also set.
     */
    public boolean clearEnemies;
    public Sprite[] weaponSprites;
    public boolean hasBigPortraits;
    public Sprite[] smallDigits;
    public Actor cameraTarget;
    /**
     * Head of the draw chain, linked through linkedActor rather than next. State 5 rebuilds it and
     * sorts it by y every frame, drawGame walks it, and state 0 unlinks it before a new level.
     */
    private Actor drawList;
    public int menuSelection;
    /**
     * Pixel width of the node panel image, taken in buildHudPanel. The HUD places the partner's
     * panel at panelWidth plus this width.
     */
    private int nodePanelWidth;
    /**
     * Number of levels per tileset, stored from game.desc at tileset id minus 1.
     */
    public byte[] tilesetLevelCounts;
    public int finalScore;
    /**
     * Vertical shift of the game view. drawGame translates by half of it and blacks out bars at
     * the top and bottom; buildHudPanel sets it to 0.
     */
    private int screenOffsetY;
    /**
     * Frame number at which the current state or status began. setState stamps it on every change,
     * and the timers of states 1, 3, 10 and 13 measure from it.
     */
    public int statusStartTime;
    public Sprite hudPanel;
    public static boolean debugMode;
    public int counter;
    /**
     * True while the player is still choosing characters. It is cleared after the second pick,
     * when a further confirm starts the game, and set again when the second pick is undone.
     */
    public boolean pickingCharacters;
    public Sprite[][] enemySprites;
    public Sprite[] enemyMissileSprites;
    public int cameraTargetX;
    public boolean partnerSpecialActive;
    public Sprite[] rockPoleSprites;
    private int panelWidth;
    public int headerHeight;
    /**
     * Money not tied to one player. On the select screen it starts at 6000, each pick subtracts
     * the character's price, and what is left is split between the two new actors. In play, state
     * 0 zeroes it and setState(7) splits its contents between the players.
     */
    public int goldPool;
    public boolean outroActive;
    /**
     * tileA to tileD are scratch {column, row} pairs for the four corners of a box: A top-left, B
     * top-right, C bottom-left, D bottom-right. computeMoveMask and computeEdgeMask overwrite them
     * on each call, and the mask bits 1, 2, 4 and 8 follow the same order.
     */
    public int[] tileC;
    public Sprite smallCharHolder;
    public String[] tilesetImageNames;
    /**
     * Frames that state 13 waits before switching to pendingState; reset to 0 once the switch
     * happens.
     */
    public int pendingDelay;
    /**
     * Number of whole tile rows in the play view, viewHeight divided by 24.
     */
    public int visibleRows;
    /**
     * Map tiles indexed [column][row]. The low 12 bits are a tile index into tileFlags and
     * tileFrameMap. Bit 0x1000 marks a tile occupied by a role 6 actor, which makes tileProperty
     * report it as not walkable and as flagged for property 3.
     */
    public short[][] tileGrid;
    public static boolean showGrid = false;
    /**
     * Spawn point used for the current level, as {x, y, layer} taken from Actor.spawnPoints.
     */
    public static int[] spawnPoint;
    public Sprite[] turretShotSprites;
    public boolean stageActive;
    /**
     * Shop prices for life, firepower and an extra life, indexed by menuSelection 0 to 2.
     * Selection 3 is Done and has no price.
     */
    public int[] shopPrices = {150, 325, 600};
    /**
     * Set when finishing a level raised both players' stat variant. It picks the level-up message
     * in state 12 and is cleared when state 12 is left.
     */
    public boolean levelUp;
    public int effectStartTime;
    public byte[][] characterFrameSizes;
    public Sprite charHolder;
    public Actor companion;
    public int[] tileD;
    public Sprite[] portraits;
    public int cameraY;
    public int mapWidth;
    public boolean gameOver;
    public Sprite[] tokenSprites;
    public boolean cameraSettled;
    /**
     * The owning screen. It is static and shared; reset sets it to null, so it must be assigned
     * after reset, as the constructor does.
     */
    public static GameScreen game;
    public Sprite[] enemyBulletSprites;
    public Sprite[] burstShotSprites;
    public Sprite charSlot;
    /**
     * Zero-based index of the current level into levelFiles, levelTilesets and levelEnemyMap.
     * State 7 advances it and clamps it to the last level.
     */
    public byte level;
    public int borderHeight;
    public Sprite[] weaponPickupSprites;
    public Sprite selectorSlot;
    public int backgroundColor;
    public static int respawnCount = 0;
    /**
     * Tileset index of the loaded level, taken from levelTilesets. It selects the row of tileFlags
     * and the sound state.
     */
    public byte tileset;
    public Sprite[] tileSprites;
    boolean resultsShown;
    public int viewHeight;
    /**
     * Per tileset, one flag byte per tile index: 2 walkable, 4 and 8 the height layer, 0x10 slope,
     * and 0x40 a flag under which the elevated rule in computeMoveMask and computeEdgeMask does
     * not count the tile as blocking.
     */
    public byte[][] tileFlags;
    public int[] tileA;
    public static int spawnCount = 0;
    public boolean controlsLocked;
    public Sprite[] projectileSprites;
    public int[] tileB;
    public Sprite outroImage;
    public int secondCharacter;
    public int firstCharacter;
    public Actor shopActor;
    /**
     * Set to 1 by the constructor before loading. update and paint do nothing while it holds any
     * other value.
     */
    public int ready;
    public int shakeY;
    public static int scratchX;
    public static int scratchY;
    public Sprite[] screenBorder;
    public Sprite gridSprite;
    public boolean invulnerable;
    public Sprite[] enemyShotSprites;
    /**
     * Running counter handed out as actionTarget to each object with script 19, so those objects
     * get distinct consecutive values. No method of this class resets it.
     */
    public int linkCounter;
    int drawTileX;
    String[] resultLabels;
    byte mode = 0;
    public int outroLine;
    int drawTileY;
    public String[] levelFiles;
    public Actor hero;
    public static int viewOriginX;
    public static int viewOriginY;
    /**
     * Whether shopActor can pay for the highlighted shop row. updateShop refreshes it every frame,
     * purchases require it, and the shop draws the red selector when it is false.
     */
    public boolean canAfford;
    public int tileMargin;
    public static int defaultOriginX;
    public static int defaultOriginY;
    public int mapHeight;
    public boolean showPauseHint;
    /**
     * State to enter once the current wait or camera scroll of states 13 and 14 finishes.
     */
    public int pendingState;
    /**
     * Tileset index of each level, filled from game.desc.
     */
    public byte[] levelTilesets;
    public int outroScrollY;
    boolean drawingShop;
    /**
     * Per level, maps the slot number in a spawner's param1 to an enemy type.
     */
    public byte[][] levelEnemyMap;
    /**
     * Index into Actor.spawnPoints where the players appear when state 0 loads a level.
     */
    public int spawnIndex;
    public int outroTick;
    public boolean heroSpecialActive;
    public Sprite[] uiIcons;
    public int cameraTargetY;
    /**
     * Wrapped lines of the outro text. They are set on entering state 7 with outroActive and
     * dropped when the outro ends.
     */
    public String[] outroLines;

    static {
        // viewOriginX and viewOriginY start equal to their default values.
        debugMode = false;
        viewOriginX = 76;
        defaultOriginX = 76;
        viewOriginY = 136;
        defaultOriginY = 136;
    }

    /**
     * Builds a scene either for a game with fixed characters or for character selection. With
     * newGame the players are types 500 and 501 and the level starts at once in state 0. Otherwise
     * the selection images load and state 8 lets the player buy two characters. In both cases
     * loadGameDesc must run first, because level loading and the select screen read its tables.
     */
    public BattleScene(GameScreen screen, boolean newGame) {
        // Labels for the six rows of the results table, in the order drawResults draws them.
        resultLabels = new String[]{"\u5c04\u51fb", "\u51fb\u4e2d", "\u53d7\u4f24", "\u51fb\u6bd9", "\u91d1\u94b1", "\u5f97\u5206"};
        ready = -1;
        state = -1;
        pendingState = -1;
        controlsLocked = false;
        statusText = "";
        statusStartTime = -1;
        backgroundMode = -1;
        pickingCharacters = true;
        canAfford = true;
        // Budget for buying two characters. For example, picking prices 2750 and 3000 leaves 250,
        // which becomes 125 gold for each player.
        goldPool = 6000;
        showPauseHint = false;
        firstCharacter = -1;
        secondCharacter = -1;
        borderHeight = 0;
        tileA = new int[2];
        this.tileB = new int[2];
        tileC = new int[2];
        tileD = new int[2];
        // -1 makes drawScreenFrame compute the header height the first time it draws a header.
        headerHeight = -1;
        outroScrollY = 0;
        outroLineSpacing = 4;
        counter = 0;
        outroTick = 0;
        outroLine = -1;
        outroTextColor = 0;
        outroLines = null;
        outroImage = null;
        hasBigPortraits = true;
        clearEnemies = false;
        reset();
        // reset() cleared game and Actor.battle, so both are assigned after it. loadGameDesc needs
        // game for its loading ticks.
        game = screen;
        ready = 1;
        spawnIndex = 0;
        // Actor.battle points back at this scene; it is set before any Actor below is constructed.
        Actor.battle = this;
        loadGameDesc();
        if (newGame) {
            game.stopAll();
            // Player actors use type 500 plus a character index; portraits, stats and names are
            // looked up with type minus 500.
            hero = new Actor(500, null, null);
            companion = new Actor(501, null, null);
            // buildHudPanel draws both players' portraits, so it needs hero and companion to
            // exist.
            buildHudPanel();
            setState(0);
        } else {
            loadSelectResources();
            game.soundState = 1;
            setState(8);
        }
    }

    /**
     * Starts a special action for actor. Actions 0 to 6 are treated as 20 to 26, so the partner's
     * special key, which passes 0, runs the quake of case 20. It returns true for the quake,
     * shield, effect-flag and heal cases, and false for the two bursts and for unknown actions.
     * State 5 stores the result in partnerSpecialActive, which makes that player's HUD token blink
     * until the effect timer ends.
     */
    public boolean applyAction(Actor actor, int action) {
        boolean applied = false;
        if (action < 20) {
            action += 20;
        }
        switch (action) {
            case 20:
            case 24:
                // Quake: for 25 frames state 5 shakes the screen and takes 20 hp per frame from
                // each visible role 1 actor. This first hit takes 10 at once and kills any that
                // drop to 0 or below.
                quakeActive = true;
                effectStartTime = GameScreen.frameCounter;
                applied = true;
                effectDuration = 25;
                if (GameScreen2.vibrationEnabled) {
                    GameScreen2.vibrate(2000);
                }
                for (Actor other = Actor.head; other != null; other = other.next) {
                    if (other.visible && other.role == 1) {
                        other.hp -= 10;
                        if (other.hp <= 0) {
                            other.setState(3);
                        }
                    }
                }
                return applied;
            case 21:
                {
                    // The actor takes weapon level 3 while the shots are made, then its weapon
                    // level and direction are put back. maxDistance is the table value times 24.
                    int savedWeaponLevel = actor.weaponLevel;
                    int savedDirection = actor.dir;
                    actor.weaponLevel = 3;
                    // Needs the actor's unit type to have at least four weapon levels, because
                    // level index 3 is read from weaponLevels.
                    actor.damage = Actor.weaponLevels[actor.unitType][actor.weaponLevel][0];
                    actor.maxDistance = Actor.weaponLevels[actor.unitType][actor.weaponLevel][1] * 24;
                    if (GameScreen2.vibrationEnabled) {
                        GameScreen2.vibrate(700);
                    }
                    // one shot in each of the eight directions
                    for (int direction = 0; direction < 8; direction++) {
                        actor.dir = direction;
                        // actor is passed as the parent of each shot while it carries the
                        // temporary direction and level-3 values; the saved values are put back
                        // only after all eight shots exist.
                        new Actor(106, burstShotSprites, actor);
                    }
                    actor.dir = savedDirection;
                    actor.weaponLevel = savedWeaponLevel;
                    actor.damage = Actor.weaponLevels[actor.unitType][actor.weaponLevel][0];
                    actor.maxDistance = Actor.weaponLevels[actor.unitType][actor.weaponLevel][1] * 24;
                    break;
                }
            case 22:
                // Shield for 50 frames. Both players' current hp is saved, and state 5 writes it
                // back every frame, so damage taken meanwhile is undone. drawHealthBar shows the
                // saved value in its first segment.
                this.invulnerable = true;
                hero.savedHp = hero.hp;
                companion.savedHp = companion.hp;
                effectStartTime = GameScreen.frameCounter;
                applied = true;
                effectDuration = 50;
                break;
            case 23:
                // A 50-frame flag that state 5 clears together with the other effects when the
                // timer runs out.
                specialEffectActive = true;
                effectStartTime = GameScreen.frameCounter;
                applied = true;
                effectDuration = 50;
                break;
            case 25:
                {
                    // Same as case 21, but the shots use the actor's own childType and the
                    // projectile images, and shotCount is also raised and then restored.
                    int savedWeaponLevel = actor.weaponLevel;
                    int savedDirection = actor.dir;
                    actor.weaponLevel = 3;
                    actor.damage = Actor.weaponLevels[actor.unitType][actor.weaponLevel][0];
                    actor.maxDistance = Actor.weaponLevels[actor.unitType][actor.weaponLevel][1] * 24;
                    actor.shotCount = Actor.weaponLevels[actor.unitType][actor.weaponLevel][2];
                    if (GameScreen2.vibrationEnabled) {
                        GameScreen2.vibrate(700);
                    }
                    for (int direction = 0; direction < 8; direction++) {
                        actor.dir = direction;
                        new Actor(actor.childType, projectileSprites, actor);
                    }
                    actor.dir = savedDirection;
                    actor.weaponLevel = savedWeaponLevel;
                    actor.damage = Actor.weaponLevels[actor.unitType][actor.weaponLevel][0];
                    actor.maxDistance = Actor.weaponLevels[actor.unitType][actor.weaponLevel][1] * 24;
                    actor.shotCount = Actor.weaponLevels[actor.unitType][actor.weaponLevel][2];
                    break;
                }
            case 26:
                // Full heal of both players, whichever actor triggered it.
                hero.hp = hero.maxHp;
                companion.hp = companion.maxHp;
                applied = true;
                break;
            default:
                break;
        }
        return applied;
    }

    /**
     * Places both players at a spawn point given as {x, y, layer} and puts them in actor state 12.
     * A partner that is not alive stays where it is.
     */
    public void restoreAt(int[] point) {
        hero.placeAt(point[0], point[1], false, point[2]);
        hero.setState(12);
        if (companion.isAlive(false)) {
            companion.placeAt(point[0], point[1], false, point[2]);
            companion.setState(12);
        }
    }

    /**
     * Scrolls the camera to its target in state 14, then waits delay ticks in state 13 before
     * entering nextState. pendingDelay holds the delay.
     */
    public void setPendingState(int nextState, int delay) {
        setState(14);
        this.pendingState = nextState;
        this.pendingDelay = delay;
        statusStartTime = GameScreen.frameCounter;
    }

    /**
     * Routes a level event. Event 18 goes to actors whose groupId equals targetId; 19 starts the
     * level exit; 23 moves the players to (arg1, arg2); 24 changes the sound state. Any other
     * event goes to actors whose pickupId or groupId equals targetId. The return value is always
     * 0.
     */
    public int dispatchEvent(int event, int targetId, int arg1, int arg2) {
        switch (event) {
            case 18:
                for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                    if (actor.groupId == targetId) {
                        actor.onEvent(event, targetId, arg1, arg2);
                    }
                }
                return 0;
            case 19:
                if (!levelEndTriggered) {
                    // The hero is hidden and made stationary, which also keeps it out of the draw
                    // list. State 9 then waits for both players to finish leaving.
                    this.spawnIndex = arg2;
                    hero.setState(10);
                    hero.visible = false;
                    hero.stationary = true;
                    setState(9);
                    levelEndTriggered = true;
                }
                break;
            case 23:
                hero.setState(12);
                hero.visible = true;
                hero.placeAt(arg1, arg2, true, tileProperty(arg1, arg2, 1));
                hero.setState(12);
                if (companion.isAlive(false)) {
                    hero.setState(12);
                    companion.visible = true;
                    companion.placeAt(arg1, arg2, true, tileProperty(arg1, arg2, 1));
                    companion.setState(12);
                }
                // After the move, the camera scrolls to the players in state 14, then a zero-frame
                // wait in state 13 leads to state 3.
                setPendingState(3, 0);
                break;
            case 24:
                game.soundState = 5;
                break;
            default:
                for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                    if (actor.pickupId == targetId || actor.groupId == targetId) {
                        actor.onEvent(event, targetId, arg1, arg2);
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Reads one property of the tile at (col, row): 0 walkable, 1 height layer, 2 slope direction,
     * 3 the 0x40 flag or occupancy. Any cell outside the map, and any unknown property, gives 0,
     * so the map edge reads as unwalkable, layer 0 and flat.
     */
    public int tileProperty(int col, int row, int property) {
        int result = 0;
        if (col >= 0 && row >= 0 && col <= mapWidth - 1 && row <= mapHeight - 1) {
            // The low 12 bits of the grid cell select the tile's flag byte in the current tileset.
            byte flags = tileFlags[tileset][tileGrid[col][row] & 0xfff];
            switch (property) {
                case 0:
                    // walkable, unless the tile is occupied
                    result = flags & 2;
                    if ((tileGrid[col][row] & 0x1000) != 0) {
                        result = 0;
                    }
                    break;
                case 1:
                    {
                        // height layer from bits 2 and 3
                        // Bit 8 is the high bit and bit 4 the low bit. Flags 0x0C give layer 3,
                        // and 0x08 gives layer 2.
                        result = ((flags & 8) == 0 ? 0 : 1) * 2 + ((flags & 4) == 0 ? 0 : 1);
                        break;
                    }
                case 2:
                    {
                        // slope direction
                        // 0x10 wins over 0x20 when both are set.
                        result = (flags & 0x10) <= 0 ? (flags & 0x20) <= 0 ? 0 : -1 : 1;
                        break;
                    }
                case 3:
                    // The result is 0x40 from the flags, or 64 for an occupied cell, so it is
                    // either 0 or 64 and callers only test it against zero.
                    result = flags & 0x40;
                    if ((tileGrid[col][row] & 0x1000) != 0) {
                        result = 64;
                    }
                    break;
                default:
                    break;
            }
            return result;
        }
        return result;
    }

    /**
     * Replaces the tile index of a cell while keeping its occupied bit 0x1000, so a role 6 actor's
     * cell stays marked after the tile changes. There is no bounds check, so col and row must lie
     * inside the map.
     */
    public void setTile(int col, int row, byte value) {
        int occupied = 0;
        if ((tileGrid[col][row] & 0x1000) != 0) {
            occupied = 1;
        }
        tileGrid[col][row] = value;
        if (occupied != 0) {
            tileGrid[col][row] |= 0x1000;
        }
    }

    /**
     * Returns a 4-bit mask of blocked hitbox corners for actor at its current position: bit 1
     * top-left, 2 top-right, 4 bottom-left, 8 bottom-right. Positions are 24.8 fixed point, so
     * xFixed >> 8 gives pixels, and the box's top-left is the position minus the anchor plus the
     * hit offset. Actors on slopes may have their layer changed here, and the corner tiles are
     * left in tileA to tileD.
     */
    public byte computeMoveMask(Actor actor) {
        int left = (actor.xFixed >> 8) - actor.anchorX + actor.hitOffsetX;
        int top = (actor.yFixed >> 8) - actor.anchorY + actor.hitOffsetY;
        byte mask = 0;
        // Pixel to tile. For example, left 50 and top 30 fall in column 2, row 1.
        tileA[0] = left / 24;
        tileA[1] = top / 24;
        int right = left + actor.hitWidth;
        tileB[0] = right / 24;
        tileB[1] = top / 24;
        int bottom = top + actor.hitHeight;
        tileC[0] = left / 24;
        tileC[1] = bottom / 24;
        tileD[0] = right / 24;
        tileD[1] = bottom / 24;
        // A ground actor is blocked by any unwalkable corner tile.
        if (!actor.projectile) {
            if (tileProperty(tileA[0], tileA[1], 0) == 0) {
                mask |= 1;
            }
            if (tileProperty(tileB[0], tileB[1], 0) == 0) {
                mask |= 2;
            }
            if (tileProperty(tileC[0], tileC[1], 0) == 0) {
                mask |= 4;
            }
            if (tileProperty(tileD[0], tileD[1], 0) == 0) {
                mask |= 8;
            }
        } else {
            // A projectile corner blocks only when the tile is unwalkable, has neither the 0x40
            // flag nor an occupant, and stands at the projectile's layer or higher. For example, a
            // layer 1 shot passes over an unwalkable layer 0 tile.
            if (tileProperty(tileA[0], tileA[1], 0) == 0 && tileProperty(tileA[0], tileA[1], 3) == 0 && tileProperty(tileA[0], tileA[1], 1) >= actor.layer) {
                mask |= 1;
            }
            if (tileProperty(tileB[0], tileB[1], 0) == 0 && tileProperty(tileB[0], tileB[1], 3) == 0 && tileProperty(tileB[0], tileB[1], 1) >= actor.layer) {
                mask |= 2;
            }
            if (tileProperty(tileC[0], tileC[1], 0) == 0 && tileProperty(tileC[0], tileC[1], 3) == 0 && tileProperty(tileC[0], tileC[1], 1) >= actor.layer) {
                mask |= 4;
            }
            if (tileProperty(tileD[0], tileD[1], 0) == 0 && tileProperty(tileD[0], tileD[1], 3) == 0 && tileProperty(tileD[0], tileD[1], 1) >= actor.layer) {
                mask |= 8;
            }
        }
        // With every corner walkable, height decides. A blocking actor moving in direction 0 or 4
        // can change layer on slopes, projectiles are stopped only by higher tiles, and any other
        // actor is stopped by any corner at another layer.
        if (mask == 0) {
            if (actor.dir == 0 && actor.blocking) {
                // In direction 0 the top corners lead. If the top-right tile is at another height,
                // the actor takes that height only when the tile under it, bottom-right, is a
                // slope; otherwise that corner blocks. The left side is checked only when the
                // right side matches.
                if (tileProperty(tileB[0], tileB[1], 1) != actor.layer) {
                    if (tileProperty(tileD[0], tileD[1], 2) != 0) {
                        actor.layer = tileProperty(tileB[0], tileB[1], 1);
                    } else {
                        mask |= 2;
                    }
                } else if (tileProperty(tileA[0], tileA[1], 1) != actor.layer) {
                    if (tileProperty(tileC[0], tileC[1], 2) != 0) {
                        actor.layer = tileProperty(tileA[0], tileA[1], 1);
                    } else {
                        mask |= 1;
                    }
                }
            } else if (actor.dir == 4 && actor.blocking) {
                // In direction 4 the bottom corners lead, and the slope test is on the leading
                // tile itself. The layer changes only when the top corner on the same side is also
                // off the actor's layer, so the whole side must have left the old height.
                if (tileProperty(tileD[0], tileD[1], 1) != actor.layer) {
                    if (tileProperty(tileD[0], tileD[1], 2) != 0) {
                        if (tileProperty(tileB[0], tileB[1], 1) != actor.layer) {
                            actor.layer = tileProperty(tileD[0], tileD[1], 1);
                        }
                    } else {
                        mask |= 8;
                    }
                } else if (tileProperty(tileC[0], tileC[1], 1) != actor.layer) {
                    if (tileProperty(tileC[0], tileC[1], 2) != 0) {
                        if (tileProperty(tileA[0], tileA[1], 1) != actor.layer) {
                            actor.layer = tileProperty(tileC[0], tileC[1], 1);
                        }
                    } else {
                        mask |= 4;
                    }
                }
            } else if (actor.projectile) {
                // Only strictly higher tiles block a projectile here, so a shot travels over
                // ground at or below its own layer.
                if (tileProperty(tileA[0], tileA[1], 1) > actor.layer) {
                    mask |= 1;
                }
                if (tileProperty(tileB[0], tileB[1], 1) > actor.layer) {
                    mask |= 2;
                }
                if (tileProperty(tileC[0], tileC[1], 1) > actor.layer) {
                    mask |= 4;
                }
                if (tileProperty(tileD[0], tileD[1], 1) > actor.layer) {
                    mask |= 8;
                }
            } else {
                // Any other actor is held to its own layer. For example, an actor on layer 1 is
                // blocked by a corner over a layer 0 or a layer 2 tile.
                if (tileProperty(tileA[0], tileA[1], 1) != actor.layer) {
                    mask |= 1;
                }
                if (tileProperty(tileB[0], tileB[1], 1) != actor.layer) {
                    mask |= 2;
                }
                if (tileProperty(tileC[0], tileC[1], 1) != actor.layer) {
                    mask |= 4;
                }
                if (tileProperty(tileD[0], tileD[1], 1) != actor.layer) {
                    mask |= 8;
                }
            }
        }
        return mask;
    }

    /**
     * Builds the same corner mask as computeMoveMask, but for a box at pixel (x, y) with the given
     * layer, without slope handling and without changing any actor. A non-elevated box is blocked
     * by unwalkable tiles or by tiles at another layer; an elevated box uses the projectile rule.
     */
    public byte computeEdgeMask(int x, int y, int width, int height, boolean elevated, int layer, int unusedArg) {
        byte mask = 0;
        tileA[0] = x / 24;
        tileA[1] = y / 24;
        int right = x + width;
        this.tileB[0] = right / 24;
        this.tileB[1] = y / 24;
        // left works back to x, so the bottom corners lie in the same columns as the top ones.
        int left = right - width;
        int bottom = y + height;
        tileC[0] = left / 24;
        tileC[1] = bottom / 24;
        tileD[0] = (left + width) / 24;
        tileD[1] = bottom / 24;
        if (!elevated) {
            if (tileProperty(tileA[0], tileA[1], 0) == 0 || tileProperty(tileA[0], tileA[1], 1) != layer) {
                mask |= 1;
            }
            if (tileProperty(this.tileB[0], this.tileB[1], 0) == 0 || tileProperty(this.tileB[0], this.tileB[1], 1) != layer) {
                mask |= 2;
            }
            if (tileProperty(tileC[0], tileC[1], 0) == 0 || tileProperty(tileC[0], tileC[1], 1) != layer) {
                mask |= 4;
            }
            if (tileProperty(tileD[0], tileD[1], 0) == 0 || tileProperty(tileD[0], tileD[1], 1) != layer) {
                mask |= 8;
            }
        } else {
            if (tileProperty(tileA[0], tileA[1], 0) == 0 && tileProperty(tileA[0], tileA[1], 3) == 0 && tileProperty(tileA[0], tileA[1], 1) >= layer) {
                mask |= 1;
            }
            if (tileProperty(this.tileB[0], this.tileB[1], 0) == 0 && tileProperty(this.tileB[0], this.tileB[1], 3) == 0
                    && tileProperty(this.tileB[0], this.tileB[1], 1) >= layer) {
                mask |= 2;
            }
            if (tileProperty(tileC[0], tileC[1], 0) == 0 && tileProperty(tileC[0], tileC[1], 3) == 0 && tileProperty(tileC[0], tileC[1], 1) >= layer) {
                mask |= 4;
            }
            if (tileProperty(tileD[0], tileD[1], 0) == 0 && tileProperty(tileD[0], tileD[1], 3) == 0 && tileProperty(tileD[0], tileD[1], 1) >= layer) {
                mask |= 8;
            }
        }
        return mask;
    }

    /**
     * Sets the camera target so that cameraTarget sits in the middle of the view, in 24.8 fixed
     * point: 22528 is 88 << 8, half the 176-pixel width, and viewHeight << 7 is half the view
     * height shifted by 8. With snap the camera jumps there at once, clamped to the map. Without
     * snap, cameraSettled is cleared so that scrollCamera moves toward the target over later
     * frames.
     */
    public void updateCamera(boolean snap) {
        cameraTargetX = cameraTarget.xFixed - 22528;
        cameraTargetY = cameraTarget.yFixed - (viewHeight << 7);
        if (snap) {
            // For example, a target at x 300 px has xFixed 76800; minus 22528 gives 54272, which
            // is 212 px. On a 20-column map the right limit is 480 - 176 = 304, so 212 stands.
            cameraX = cameraTargetX >> 8;
            cameraY = cameraTargetY >> 8;
            // The upper clamp runs before the lower one, so on a map narrower or shorter than the
            // view the camera ends at 0.
            if (cameraX > mapWidth * 24 - 176) {
                cameraX = mapWidth * 24 - 176;
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY > mapHeight * 24 - viewHeight) {
                cameraY = mapHeight * 24 - viewHeight;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            Actor.cameraX = cameraX;
            Actor.cameraY = cameraY;
            cameraSettled = true;
        } else {
            cameraSettled = false;
        }
    }

    /**
     * Loads the results-screen images from the res_2 pack. bigDigits is kept if already loaded;
     * the portraits, border, slot and icons are loaded again every time, because buildHudPanel and
     * releaseScreenResources drop them. A load failure is printed and the pack is still closed.
     */
    public void loadResultResources() {
        GameScreen.openResourcePack("/res_2.bin");
        try {
            if (bigDigits == null) {
                bigDigits = new Sprite("bigGoldFont.png").split(7, 10);
            }
            portraits = new Sprite("portraits.png").split(10, 17);
            screenBorder = new Sprite("uiScreenBorder.png").split(12, 13);
            // The border height is the taller of a small text line and the border image, plus 2.
            // For example, a 12-pixel line and a 13-pixel border give 15.
            borderHeight = (GameScreen2.smallLineHeight >= screenBorder[0].height ? GameScreen2.smallLineHeight + 2 : screenBorder[0].height + 2) + 0;
            charSlot = new Sprite("uiScreenCharSlot.png");
            uiIcons = new Sprite("uiScreenIcons.png").split(12, 15);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameScreen.closeResourceStream(true);
    }

    /**
     * Loads level levelIndex. It picks the tileset and background, loads the tileset images and,
     * the first time, the shared sprite sheets, then reads the level file. Each object in the file
     * becomes an Actor or a spawn point. At the end, the enemy sheets named by the level's
     * spawners are loaded from res_1. Errors are printed and leave the level partly built.
     */
    public void loadLevel(int levelIndex) {
        tileset = levelTilesets[levelIndex];
        if (tileset == 0) {
            backgroundMode = 0;
            backgroundColor = 7759184;
        } else if (tileset == 1) {
            backgroundMode = -1;
            backgroundColor = 7759184;
        } else if (tileset == 2) {
            backgroundMode = 0;
            backgroundColor = 4742996;
        }
        GameScreen.openResourcePack("/res_2.bin");
        // Tilesets are sheets of 24 x 24 frames, the tile size that every grid calculation here
        // uses.
        tileSprites = new Sprite(tilesetImageNames[tileset]).split(24, 24);
        InputStream stream = null;
        if (projectileSprites == null || explosionSprites == null) {
            projectileSprites = new Sprite(Actor.projectileImageName).split(6, 6);
            // The ammo sheet holds five groups of four 12 x 12 frames, copied out in order: enemy
            // shots, bullets, missiles, turret shots and burst shots.
            Sprite[] ammo = new Sprite("badGuyAmmo.png").split(12, 12);
            enemyShotSprites = new Sprite[4];
            enemyBulletSprites = new Sprite[4];
            enemyMissileSprites = new Sprite[4];
            turretShotSprites = new Sprite[4];
            burstShotSprites = new Sprite[4];
            System.arraycopy(ammo, 0, enemyShotSprites, 0, 4);
            System.arraycopy(ammo, 4, enemyBulletSprites, 0, 4);
            System.arraycopy(ammo, 8, enemyMissileSprites, 0, 4);
            System.arraycopy(ammo, 12, turretShotSprites, 0, 4);
            System.arraycopy(ammo, 16, burstShotSprites, 0, 4);
            explosionSprites = new Sprite("explosion.png").split(24, 24);
        }
        if (nodeSprites == null || specialWeaponSprites == null) {
            nodeSprites = new Sprite("node.png").split(12, 36);
            rockPoleSprites = new Sprite("rockPole.png").split(12, 24);
            // The first 10 frames are special weapons and the next 8 are weapon pickups.
            Sprite[] weapons = new Sprite("specialWeapons.png").split(12, 12);
            specialWeaponSprites = new Sprite[10];
            weaponPickupSprites = new Sprite[8];
            System.arraycopy(weapons, 0, specialWeaponSprites, 0, 10);
            System.arraycopy(weapons, 10, weaponPickupSprites, 0, 8);
        }
        if (tokenSprites == null) {
            tokenSprites = new Sprite("tokens.png").split(12, 12);
        }
        GameScreen.closeResourceStream(true);
        // Reset before the objects are read, because each counted node object adds to it.
        nodeCount = 0;
        try {
            DataInputStream input = new DataInputStream(stream == null ? GameScreen.openResource(levelFiles[levelIndex]) : stream);
            // Header: two ints, columns then rows. The tiles follow column by column, each a short
            // whose low 12 bits index the tileset.
            int columns = input.readInt();
            int rows = input.readInt();
            tileGrid = new short[columns][rows];
            for (int col = 0; col < columns; col++) {
                for (int row = 0; row < rows; row++) {
                    tileGrid[col][row] = input.readShort();
                }
            }
            mapWidth = tileGrid.length;
            mapHeight = tileGrid[0].length;
            // An int count precedes a block of 4-byte entries, and the block is skipped.
            input.skip(input.readInt() * 4);
            int objectCount = input.readInt();
            // Cleared so the previous level's spawn points are dropped before this file adds its
            // own.
            Actor.spawnPoints = null;
            // Enemy sheets not yet loaded, keyed by image name with the enemy type as value, so a
            // sheet named by many spawners is queued once.
            Hashtable imagesToLoad = new Hashtable<>();
            Actor actor = null;
            for (int index = 0; index < objectCount; index++) {
                // advanceFrame runs on objects 0, 20, 40 and so on.
                if (index % 20 == 0) {
                    game.advanceFrame();
                }
                byte objectType = input.readByte();
                short objectId = input.readShort();
                // Positions go through GameScreen.scaleValue, like the other sizes read from data
                // files.
                short posX = (short) GameScreen.scaleValue(input.readShort());
                short posY = (short) GameScreen.scaleValue(input.readShort());
                short layer = input.readShort();
                short groupId = input.readShort();
                short eventId = input.readShort();
                short eventArg = input.readShort();
                short script = input.readShort();
                short visibleFlag = input.readShort();
                short param1 = input.readShort();
                short param2 = input.readShort();
                // Each object is a type byte plus eleven shorts. Some types read or skip extra
                // bytes, which must match the file exactly or every later object is misread.
                switch (objectType) {
                    case 0:
                        actor = new Actor(64, new Sprite[]{tokenSprites[6]}, null);
                        break;
                    case 1:
                        actor = new Actor(30, null, null);
                        actor.actionArg = param1;
                        actor.actionTarget = param2;
                        break;
                    case 2:
                    case 26:
                        {
                            actor = new Actor(35, null, null);
                            short spawnParam = input.readShort();
                            short spawnDirection = input.readShort();
                            // param1 is a slot in this level's enemy map. For example, slot 2 on a
                            // level whose map gives slot 2 type 4 makes a type 4 spawner.
                            actor.spawnType = levelEnemyMap[level][param1];
                            if (enemySprites[actor.spawnType] == null || enemySprites[actor.spawnType].length < 1) {
                                imagesToLoad.put(Actor.enemyImageNames[actor.spawnType], new Integer(actor.spawnType));
                            }
                            actor.slotLimit = param2;
                            // For type 4 spawners the extra value is a distance in tiles, so 5
                            // gives 120 pixels; for the other types it is a fire delay.
                            if (actor.spawnType == 4) {
                                actor.maxDistance = spawnParam * 24;
                            } else {
                                actor.fireDelay = spawnParam;
                            }
                            // A direction outside 0 to 7 leaves the actor's default direction.
                            if (spawnDirection > -1 && spawnDirection < 8) {
                                actor.dir = spawnDirection;
                            }
                            // Type 26 spawners also get a children array sized by slotLimit.
                            if (objectType == 26) {
                                actor.gateOpen = true;
                                actor.children = new Actor[actor.slotLimit];
                            }
                            break;
                        }
                    case 3:
                        actor = new Actor(29, null, null);
                        actor.hitWidth = GameScreen.scaleValue(param1);
                        actor.hitHeight = GameScreen.scaleValue(param2);
                        // The hitbox is centred on the object's position. For example, a 48 x 24
                        // area gets offsets -24 and -12.
                        actor.hitOffsetX = -(actor.hitWidth >> 1);
                        actor.hitOffsetY = -(actor.hitHeight >> 1);
                        if (script != 14 && script != 15) {
                            break;
                        }
                        actor.actionArg = 1;
                        break;
                    case 4:
                        {
                            // spawn points are collected rather than created as actors
                            actor = null;
                            // The first point starts the array, and each later point copies the
                            // old array into one a row longer. Points keep file order, so index 0
                            // is the first point in the file.
                            if (Actor.spawnPoints == null) {
                                Actor.spawnPoints = new int[][]{{posX, posY, layer}};
                                break;
                            }
                            int[][] points = new int[Actor.spawnPoints.length + 1][3];
                            for (int p = 0; p < Actor.spawnPoints.length; p++) {
                                points[p][0] = Actor.spawnPoints[p][0];
                                points[p][1] = Actor.spawnPoints[p][1];
                                points[p][2] = Actor.spawnPoints[p][2];
                            }
                            points[points.length - 1][0] = posX;
                            points[points.length - 1][1] = posY;
                            points[points.length - 1][2] = layer;
                            Actor.spawnPoints = points;
                            break;
                        }
                    case 5:
                        actor = new Actor(65, new Sprite[]{tokenSprites[15]}, null);
                        if (param1 > -1) {
                            // A param1 below 0 uses the type's default amount. For this type a
                            // param1 of 5 is read as 10, and any other value is taken as it is.
                            actor.goldAmount = param1 != 5 ? param1 : 10;
                            break;
                        }
                        actor.goldAmount = 1;
                        break;
                    case 6:
                        actor = new Actor(65, new Sprite[]{tokenSprites[16]}, null);
                        if (param1 > -1) {
                            // Here a param1 of 15 is read as 50; without param1 the amount is 3.
                            actor.goldAmount = param1 != 15 ? param1 : 50;
                            break;
                        }
                        actor.goldAmount = 3;
                        break;
                    case 7:
                        actor = new Actor(65, new Sprite[]{tokenSprites[0]}, null);
                        if (param1 > -1) {
                            actor.goldAmount = param1;
                            break;
                        }
                        actor.goldAmount = 2;
                        break;
                    case 8:
                        actor = new Actor(65, new Sprite[]{tokenSprites[18]}, null);
                        if (param1 > -1) {
                            actor.goldAmount = param1;
                            break;
                        }
                        actor.goldAmount = 6;
                        break;
                    case 9:
                        actor = new Actor(65, new Sprite[]{tokenSprites[19]}, null);
                        actor.goldAmount = 0;
                        actor.gateOpen = true;
                        break;
                    case 10:
                        actor = new Actor(66, new Sprite[]{tokenSprites[13]}, null);
                        if (param1 > -1) {
                            // Heal values: for this type 20 is read as 5, for the next type 50 is
                            // read as 15, and the defaults are 5 and 8.
                            actor.healAmount = param1 != 20 ? param1 : 5;
                            break;
                        }
                        actor.healAmount = 5;
                        break;
                    case 11:
                        actor = new Actor(66, new Sprite[]{tokenSprites[14]}, null);
                        if (param1 > -1) {
                            actor.healAmount = param1 != 50 ? param1 : 15;
                            break;
                        }
                        actor.healAmount = 8;
                        break;
                    case 12:
                        actor = new Actor(36, new Sprite[]{tokenSprites[2]}, null);
                        break;
                    case 13:
                        actor = new Actor(64, new Sprite[]{tokenSprites[8]}, null);
                        break;
                    case 14:
                        actor = new Actor(67, new Sprite[]{tokenSprites[11]}, null);
                        break;
                    case 15:
                        actor = new Actor(20, new Sprite[]{tokenSprites[1]}, null);
                        break;
                    case 16:
                        actor = new Actor(21, new Sprite[]{tokenSprites[3]}, null);
                        break;
                    case 17:
                        actor = new Actor(22, new Sprite[]{tokenSprites[4]}, null);
                        break;
                    case 18:
                        actor = new Actor(23, new Sprite[]{tokenSprites[5]}, null);
                        break;
                    case 19:
                        actor = new Actor(24, new Sprite[]{tokenSprites[7]}, null);
                        break;
                    case 20:
                        actor = new Actor(68, new Sprite[]{tokenSprites[9]}, null);
                        break;
                    case 21:
                        actor = new Actor(25, new Sprite[]{tokenSprites[10]}, null);
                        break;
                    case 22:
                        actor = new Actor(69, new Sprite[]{tokenSprites[12]}, null);
                        break;
                    case 23:
                        actor = new Actor(26, new Sprite[]{tokenSprites[17]}, null);
                        break;
                    case 24:
                        actor = new Actor(63, nodeSprites, null);
                        // A node with param1 1 starts in actor state 1 and is not counted. All
                        // other nodes add to nodeCount, which the HUD shows.
                        if (param1 == 1) {
                            actor.setState(1);
                            break;
                        }
                        nodeCount++;
                        break;
                    case 25:
                        {
                            actor = new Actor(62, rockPoleSprites, null);
                            // A param1 of 0 or less starts the pole in actor state 5, and a param2
                            // of 0 or more sets its hp. Four more bytes follow in the file and are
                            // skipped.
                            if (param1 <= 0) {
                                actor.setState(5);
                            }
                            if (param2 > -1) {
                                actor.hp = param2;
                            }
                            input.skip(4L);
                            break;
                        }
                    case 27:
                        {
                            actor = new Actor(40, null, null);
                            // Wait counter: pendingCount and its reset value both start at param1,
                            // and waitTarget comes from param2.
                            actor.pendingCount = actor.waitReset = param1;
                            actor.waitTarget = param2;
                            input.skip(4L);
                            break;
                        }
                    case 28:
                        {
                            actor = new Actor(41, null, null);
                            actor.eventValue = param1;
                            // This type stores its area size in the eventId and eventArg fields
                            // and its toggle in script. Those are then set to -1, so the shared
                            // code below stores -1 as the action fields rather than the size
                            // values.
                            actor.hitWidth = GameScreen.scaleValue(eventId);
                            actor.hitHeight = GameScreen.scaleValue(eventArg);
                            actor.hitOffsetX = -(actor.hitWidth >> 1);
                            actor.hitOffsetY = -(actor.hitHeight >> 1);
                            actor.toggle = script;
                            actor.waitReset = param1;
                            actor.eventValue = param2;
                            eventId = -1;
                            eventArg = -1;
                            script = -1;
                            input.skip(4L);
                            break;
                        }
                    case 29:
                        {
                            actor = new Actor(42, null, null);
                            actor.hitWidth = GameScreen.scaleValue(param1);
                            actor.hitHeight = GameScreen.scaleValue(param2);
                            actor.hitOffsetX = -(actor.hitWidth >> 1);
                            actor.hitOffsetY = -(actor.hitHeight >> 1);
                            // One extra short gives waitTarget, and two more bytes are skipped.
                            actor.waitTarget = input.readShort();
                            input.skip(2L);
                            break;
                        }
                    case 30:
                        {
                            actor = new Actor(43, null, null);
                            actor.layer = layer;
                            // Placed here as well as after the switch, so the actor already has
                            // its position when it is passed as the parent of the two turrets
                            // below.
                            actor.placeAt(posX + actor.anchorX, posY + actor.anchorY, false, layer);
                            actor.hitWidth = GameScreen.scaleValue(param1);
                            actor.hitHeight = GameScreen.scaleValue(param2);
                            actor.hitOffsetX = -(actor.hitWidth >> 1);
                            actor.hitOffsetY = -(actor.hitHeight >> 1);
                            input.skip(4L);
                            // two turrets facing each other along the longer side
                            actor.children = new Actor[2];
                            actor.children[0] = new Actor(44, turretShotSprites, actor);
                            // A taller area (width below height) gets turrets facing directions 0
                            // and 4; otherwise they face 6 and 2.
                            actor.children[0].dir = actor.hitWidth < actor.hitHeight ? 0 : 6;
                            actor.children[1] = new Actor(44, turretShotSprites, actor);
                            actor.children[1].dir = actor.hitWidth < actor.hitHeight ? 4 : 2;
                            break;
                        }
                    case 31:
                        actor = new Actor(29, null, null);
                        actor.hitWidth = GameScreen.scaleValue(param1);
                        actor.hitHeight = GameScreen.scaleValue(param2);
                        actor.hitOffsetX = -(actor.hitWidth >> 1);
                        actor.hitOffsetY = -(actor.hitHeight >> 1);
                        // Type 31 reads actionArg and actionTarget from two extra shorts rather
                        // than from param1 and param2.
                        actor.actionArg = input.readShort();
                        actor.actionTarget = input.readShort();
                        break;
                    default:
                        break;
                }
                if (actor != null) {
                    // Shared setup for every object that made an actor. A visibleFlag of 0 puts
                    // the actor in state 99 before it is placed.
                    if (visibleFlag == 0) {
                        actor.setState(99);
                    }
                    // objectId becomes pickupId and groupId is kept; these are the two keys
                    // dispatchEvent uses to route events to this actor.
                    actor.pickupId = objectId;
                    actor.layer = layer;
                    actor.placeAt(posX + actor.anchorX, posY + actor.anchorY, false, layer);
                    actor.groupId = groupId;
                    actor.actionValue = eventId;
                    actor.actionOverride = eventArg;
                    actor.actionKind = script;
                    if (script == 19) {
                        actor.actionTarget = linkCounter++;
                    }
                    actor.visible = true;
                    if (actor.role == 6) {
                        // mark the tile under the actor as occupied
                        int footX = actor.centerX - actor.anchorX + actor.hitOffsetX + (actor.hitWidth >> 1);
                        int footY = actor.centerY - actor.anchorY + actor.hitOffsetY + actor.hitHeight;
                        int col = footX / 24;
                        int row = footY / 24;
                        tileGrid[col][row] |= 0x1000;
                    }
                }
            }
            input.close();
            if (stream != null) {
                stream.close();
            }
            // Copies the queued image names out of the table and bubble-sorts them in ascending
            // string order, so the sheets are loaded from res_1 in name order.
            String[] imageNames = new String[imagesToLoad.size()];
            Enumeration enumeration = imagesToLoad.keys();
            int count = 0;
            while (enumeration.hasMoreElements()) {
                imageNames[count++] = (String) enumeration.nextElement();
            }
            for (int pass = 0; pass < imageNames.length - 1; pass++) {
                for (int n = 0; n < imageNames.length - 1; n++) {
                    if (imageNames[n].compareTo(imageNames[n + 1]) > 0) {
                        String swap = imageNames[n];
                        imageNames[n] = imageNames[n + 1];
                        imageNames[n + 1] = swap;
                    }
                }
            }
            GameScreen.openResourcePack("/res_1.bin");
            for (int n = 0; n < imageNames.length; n++) {
                int enemyType = (Integer) imagesToLoad.get(imageNames[n]);
                if (enemySprites[enemyType] == null || enemySprites[enemyType].length < 1) {
                    enemySprites[enemyType] = new Sprite(Actor.enemyImageNames[enemyType]).split(enemyFrameSizes[enemyType][0], enemyFrameSizes[enemyType][1]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameScreen.closeResourceStream(true);
    }

    /**
     * Draws value right-aligned in a field of digits glyphs starting at x, using the big or the
     * small digit font. Drawing starts at x plus (digits - 1) glyph widths and steps left. For
     * example, 42 in 4 digits with 7-pixel glyphs puts 2 at x + 21 and 4 at x + 14. Only the first
     * digits characters are drawn, so 123456 in 4 digits shows 1234. A negative value is shown as
     * 99999999, cut to the field.
     */
    public void drawNumber(Graphics graphics, long value, int x, int y, int digits, boolean big) {
        if (value < 0L) {
            value = 99999999L;
        }
        Sprite[] font = big ? bigDigits : smallDigits;
        char[] chars = Long.toString(value).toCharArray();
        int drawX = x + font[0].width * (digits - 1);
        for (int index = Math.min(chars.length, digits) - 1; index > -1; index--) {
            int digit = chars[index] - 48;
            font[digit].draw(graphics, drawX, y);
            drawX -= font[digit].width;
        }
    }

    /**
     * Clears the 176 x 208 screen and draws the two top border pieces and the centred title. With
     * showHeader it also draws a header panel below the border holding subtitle and the gold
     * figure. headerHeight is worked out once, as the taller of a text line and a big digit plus
     * 2, plus 4. The header layout needs bigDigits and uiIcons to be loaded.
     */
    public void drawScreenFrame(Graphics graphics, String title, boolean showHeader, String subtitle, int gold) {
        GameScreen2.setDrawColor(graphics, 7034480);
        graphics.fillRect(0, 0, 176, 208);
        screenBorder[0].draw(graphics, 0, 0);
        screenBorder[1].draw(graphics, 176 - screenBorder[1].width, 0);
        int top = (GameScreen2.smallLineHeight >= screenBorder[0].height ? GameScreen2.smallLineHeight + 2 : screenBorder[0].height + 2) + 0;
        if (showHeader) {
            if (headerHeight < 0) {
                headerHeight = (GameScreen2.smallLineHeight >= bigDigits[0].height + 2 ? GameScreen2.smallLineHeight + 2 : bigDigits[0].height + 2) + 4;
            }
            game.drawPanel(graphics, -2, top, 180, headerHeight, true);
            int textY = top + ((headerHeight >> 1) - (GameScreen2.smallLineHeight >> 1));
            GameScreen2.setDrawColor(graphics, 0);
            graphics.setFont(GameScreen2.smallFont);
            graphics.drawString(subtitle, 142, textY - 2 + 90, 17);
            int centerY = top + (headerHeight >> 1);
            int goldX = 44 - (uiIcons[7].width + 4 * bigDigits[0].width >> 1) + 0;
            graphics.drawString("\u91d1\u94b1\u603b\u6570", goldX - 8 + 30, centerY - (uiIcons[7].height >> 1) + 171, 20);
            GameScreen2.setDrawColor(graphics, 0);
            drawNumber(graphics, gold + 5, goldX + uiIcons[7].width + 3 + 1 - 8 + 70, centerY - (bigDigits[0].height >> 1) + 170, 4, true);
        }
        GameScreen.drawShadowText(graphics, title, 88, GameScreen2.smallLineHeight + 1 + 0, 65);
    }

    /**
     * Draws the shop for shopActor: the frame with the actor's name and gold, its portrait, the
     * price of the highlighted row, and four rows for life, firepower, extra lives and Done. The
     * selector on a row is red when canAfford is false.
     */
    public void drawShop(Graphics graphics) {
        // characterOrder, when present, maps a character index to the index used for names; the
        // same mapping is used on every screen here that shows a name.
        int nameIndex = GameScreen2.characterOrder != null ? GameScreen2.characterOrder[shopActor.type - 500] : shopActor.type - 500;
        drawScreenFrame(graphics, Main.getString(49), true, Main.getString(57 + nameIndex), shopActor.gold);
        int top = this.borderHeight;
        int goldX = 44 - (uiIcons[7].width + 4 * bigDigits[0].width >> 1);
        int y = top + (headerHeight + 3);
        int boxWidth = 111;
        int boxLeft = 88 - (boxWidth >> 1);
        int boxRight = 88 + (boxWidth >> 1);
        drawingShop = true;
        drawCharacterStats(graphics, y, nameIndex, true, false);
        drawingShop = false;
        int costY = y + (charHolder.height + 3);
        int costX = 88 - (uiIcons[6].width + 4 * bigDigits[0].width >> 1);
        uiIcons[6].draw(graphics, costX - 23 - 5 + 15, costY + 1 - 60);
        graphics.setColor(255, 200, 0);
        graphics.drawString("\u82b1\u8d39", costX - 23 - 35, costY + 1 - 58, 20);
        // Done (selection 3) has no price to show.
        if (menuSelection < 3) {
            drawNumber(graphics, shopPrices[menuSelection], costX + uiIcons[7].width + 3 + 1 - 20 + 22, costY + 3 - 60, 4, true);
        }
        int lifeY = costY + (2 + bigDigits[0].height + 2 + 2);
        int spacing = 2;
        int itemWidth = uiIcons[1].width + gaugeSprite.width + selectorSlot.width + 3;
        int lifeX = 88 - (itemWidth >> 1);
        if (0 == menuSelection) {
            (canAfford ? game.selecta : game.selectaRedImage).draw(graphics, lifeX + 4 - 20 - 25 + 22, lifeY + 1 + 3 - 60);
        }
        int lifeIconX = lifeX + (selectorSlot.width + 1);
        uiIcons[1].draw(graphics, lifeIconX - 20 - 5 + 15, lifeY + 1 - 60);
        graphics.setColor(255, 200, 0);
        graphics.drawString("\u751f\u547d", lifeIconX - 20 - 35, lifeY + 1 - 58, 20);
        gaugeSprite.draw(graphics, lifeIconX + uiIcons[0].width + 1 - 20 + 15, lifeY + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) - 60);
        GameScreen2.setDrawColor(graphics, 5548749);
        graphics.fillRect(lifeIconX + uiIcons[0].width + 1 + 5 - 20 + 15,
                lifeY + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 1 + 1 - 60, 36, 8);
        GameScreen2.setDrawColor(graphics, 21670);
        graphics.fillRect(lifeIconX + uiIcons[0].width + 1 + 1 + 5 - 20 + 15,
                lifeY + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 1 + 4 - 60, 36, 2);
        // 9216 is 36 << 8, the gauge width in 8.8 fixed point. For example, maxHp 60 gives 153 per
        // hp, and 30 hp fills 30 * 153 >> 8 = 17 of 36 pixels.
        int hpScale = 9216 / shopActor.maxHp;
        int hpWidth = shopActor.hp * hpScale >> 8;
        GameScreen2.setDrawColor(graphics, 12568576);
        graphics.fillRect(lifeIconX + uiIcons[0].width + 1 + 5 - 20 + 15, lifeY + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 1 - 60,
                hpWidth, 8);
        GameScreen2.setDrawColor(graphics, 47872);
        graphics.fillRect(lifeIconX + uiIcons[0].width + 1 + 5 - 20 + 15,
                lifeY + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 1 + 2 - 60, hpWidth, 3);
        GameScreen2.setDrawColor(graphics, 1673250);
        graphics.fillRect(lifeIconX + uiIcons[0].width + 1 + 5 - 20 + 15,
                lifeY + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 1 + 4 - 60, hpWidth, 2);
        int firepowerY = lifeY + ((uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + gaugeSprite.height + spacing);
        int firepowerX = 88 - (itemWidth >> 1);
        if (1 == menuSelection) {
            (canAfford ? game.selecta : game.selectaRedImage).draw(graphics, firepowerX + 4 - 20 - 25 + 22, firepowerY + 1 + 3 - 60);
        }
        int firepowerIconX = firepowerX + (selectorSlot.width + 1);
        uiIcons[4].draw(graphics, firepowerIconX - 20 - 5 + 15, firepowerY + 1 - 60);
        graphics.setColor(255, 200, 0);
        graphics.drawString("\u706b\u529b", firepowerIconX - 20 - 35, firepowerY + 1 - 58, 20);
        int barsX = firepowerIconX + (gaugeSprite.width - 45 >> 1);
        // Six ammo bars, lit for each charge below ammoCount; updateShop keeps ammoCount at six or
        // below.
        for (int bar = 0; bar < 6; bar++) {
            int barX = barsX + uiIcons[0].width + bar * 9;
            int barY = firepowerY + (uiIcons[5].height >> 1) - 4;
            GameScreen2.setDrawColor(graphics, bar >= shopActor.ammoCount ? 13470464 : 16308368);
            graphics.fillRect(barX - 20 + 15, barY - 60, 7, 8);
            GameScreen2.setDrawColor(graphics, bar >= shopActor.ammoCount ? 7618304 : 14192712);
            graphics.fillRect(barX - 20 + 15, barY - 60, 6, 7);
        }
        int defenseY = firepowerY + ((uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + gaugeSprite.height + spacing);
        int defenseX = 88 - (itemWidth >> 1);
        if (2 == menuSelection) {
            (canAfford ? game.selecta : game.selectaRedImage).draw(graphics, defenseX + 4 - 20 - 25 + 22, defenseY + 1 + 3 - 60);
        }
        int defenseIconX = defenseX + (selectorSlot.width + 1);
        uiIcons[12].draw(graphics, defenseIconX - 20 - 5 + 15, defenseY + 1 - 60);
        graphics.setColor(255, 200, 0);
        graphics.drawString("\u9632\u5fa1", defenseIconX - 20 - 35, defenseY + 1 - 58, 20);
        int livesX = defenseIconX + (gaugeSprite.width - 45 >> 1);
        // Extra lives are shown in a two-digit field.
        drawNumber(graphics, shopActor.lives, livesX + uiIcons[7].width + 3 + 1 - 20 + 22, defenseY + 2 - 60, 2, true);
        int doneY = defenseY + ((uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + gaugeSprite.height + spacing);
        doneY += 2;
        GameScreen2.setDrawColor(graphics, 7618304);
        doneY++;
        GameScreen2.setDrawColor(graphics, 13470464);
        doneY += 2;
        int doneX = 88 - (itemWidth >> 1);
        if (3 == menuSelection) {
            game.selecta.draw(graphics, doneX + 4 - 20 - 25 + 22, doneY + 1 + 3 - 60);
        }
        int doneIconX = doneX + (selectorSlot.width + 1);
        uiIcons[11].draw(graphics, doneIconX - 20 - 10 + 20, doneY + 1 - 60);
        graphics.setColor(255, 200, 0);
        graphics.drawString("\u786e\u5b9a", doneIconX - 20 - 35, doneY + 1 - 58, 20);
    }

    /**
     * Draws a character's portrait holder, portrait and four stat gauges starting at y. With
     * fromShop the portrait is always drawn; otherwise it appears only while pickingCharacters.
     * With showPicks, two small slots show the portraits of the first and second picks.
     * drawingShop keeps the shop from drawing the big holder.
     */
    public void drawCharacterStats(Graphics graphics, int y, int character, boolean fromShop, boolean showPicks) {
        int boxWidth = 111;
        int boxLeft = 88 - (boxWidth >> 1);
        int boxRight = 88 + (boxWidth >> 1);
        int extra = 0;
        if (hasBigPortraits) {
            if (!drawingShop) {
                charHolder.draw(graphics, boxLeft + charHolder.width / 4 - (charHolder.width >> 1) + 100, y);
            }
        } else {
            game.drawPanel(graphics, boxLeft, y, boxWidth, smallCharHolder.height << 1, true);
            smallCharHolder.draw(graphics, boxLeft + boxWidth / 4 - (smallCharHolder.width >> 1), y + smallCharHolder.height - (smallCharHolder.height >> 1));
        }
        if (!fromShop) {
            if (pickingCharacters) {
                int offsetX = 0;
                int offsetY = 0;
                if (hasBigPortraits) {
                    int portraitX = boxLeft + charHolder.width / 4 - (bigPortraits[character].width >> 1);
                    int portraitY = y + (charHolder.height >> 1) - (bigPortraits[character].width >> 1) + 2;
                    bigPortraits[character].draw(graphics, portraitX + 100, portraitY);
                } else {
                    int portraitX = boxLeft + boxWidth / 4 - (bigPortraits[character].width >> 1);
                    int portraitY = y + smallCharHolder.height - (bigPortraits[character].height >> 1);
                    bigPortraits[character].draw(graphics, portraitX + 100, portraitY);
                }
                int statCount = 6;
                if (GameScreen2.characterOrder != null) {
                    int characters = GameScreen2.characterOrder.length;
                }
            }
        } else if (hasBigPortraits) {
            bigPortraits[character].draw(graphics, boxLeft + charHolder.width / 4 - (bigPortraits[character].width >> 1) + 100, y + (charHolder.height >> 1) - (bigPortraits[character].width >> 1) + 2);
        } else {
            bigPortraits[character].draw(graphics, boxLeft + boxWidth / 4 - (bigPortraits[character].width >> 1) + 100, y + smallCharHolder.height - (bigPortraits[character].height >> 1) + 2);
        }
        int centerX = 88;
        int startY = y;
        int barX = (uiIcons[0].width >> 1) + 1 + 5;
        int barY = (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 1;
        int stat = 0;
        while (true) {
            if (stat >= 4) {
                if (showPicks) {
                    int slotX = boxRight + 3;
                    smallCharHolder.draw(graphics, slotX - 150, startY);
                    if (firstCharacter >= 0) {
                        portraits[firstCharacter].draw(graphics, slotX + (smallCharHolder.width >> 1) - (portraits[0].width >> 1) - 150,
                                startY + (smallCharHolder.height >> 1) - (portraits[0].height >> 1));
                    }
                    smallCharHolder.draw(graphics, slotX - 150, startY + smallCharHolder.height - 1);
                    if (secondCharacter >= 0) {
                        portraits[secondCharacter].draw(graphics, slotX + (smallCharHolder.width >> 1) - (portraits[0].width >> 1) - 150,
                                startY + smallCharHolder.height - 1 + (smallCharHolder.height >> 1) - (portraits[0].height >> 1));
                    }
                }
                return;
            }
            uiIcons[stat].draw(graphics, centerX - (uiIcons[0].width >> 1) + 20, y - 2 + 82);
            graphics.setColor(0);
            switch (stat) {
                case 0:
                    graphics.drawString("\u529b\u91cf", centerX - (uiIcons[0].width >> 1) - 8, y - 2 + 84, 20);
                    break;
                case 1:
                    graphics.drawString("\u751f\u547d", centerX - (uiIcons[0].width >> 1) - 8, y - 2 + 84, 20);
                    break;
                case 2:
                    graphics.drawString("\u901f\u5ea6", centerX - (uiIcons[0].width >> 1) - 8, y - 2 + 84, 20);
                    break;
                case 3:
                    graphics.drawString("\u667a\u529b", centerX - (uiIcons[0].width >> 1) - 8, y - 2 + 84, 20);
                    break;
                default:
                    break;
            }
            gaugeSprite.draw(graphics, centerX + (uiIcons[0].width >> 1) + 1 + 30, y + (uiIcons[0].height >> 1) - (gaugeSprite.height >> 1) + 80);
            GameScreen2.setDrawColor(graphics, 5548749);
            graphics.fillRect(centerX + barX + 30, y + barY + 80, 36, 8);
            GameScreen2.setDrawColor(graphics, 35003);
            graphics.fillRect(centerX + barX + 30, y + barY + 2 + 80, 36, 3);
            GameScreen2.setDrawColor(graphics, 21670);
            graphics.fillRect(centerX + barX + 30, y + barY + 4 + 80, 36, 2);
            int startValue = 0;
            int maxValue = 0;
            int value = 0;
            // Gauge rows map to unitStats columns 2, 4, 1 and 3. Each row compares the first value
            // of the stat list, the base level, with its last value, the top level.
            if (stat == 0) {
                int statIndex = 2;
                maxValue = Actor.unitStats[character][statIndex][Actor.unitStats[character][statIndex].length - 1];
                value = Actor.unitStats[character][statIndex][0];
            } else if (stat == 1) {
                int statIndex = 4;
                maxValue = Actor.unitStats[character][statIndex][Actor.unitStats[character][statIndex].length - 1];
                value = Actor.unitStats[character][statIndex][0];
            } else if (stat == 2) {
                int statIndex = 1;
                // Column 1 holds a speed in 8.8 fixed point, so both ends drop 8 bits first.
                maxValue = Actor.unitStats[character][statIndex][Actor.unitStats[character][statIndex].length - 1] >> 8;
                value = Actor.unitStats[character][statIndex][0] >> 8;
            } else if (stat == 3) {
                int statIndex = 3;
                maxValue = Actor.unitStats[character][statIndex][Actor.unitStats[character][statIndex].length - 1];
                value = Actor.unitStats[character][statIndex][0];
            }
            // Filled width out of 36 pixels; it needs a non-zero last value. For example, value 4
            // of 8 gives 9216 / 8 = 1152 and 4 * 1152 >> 8 = 18.
            int barWidth = value * (9216 / maxValue) >> 8;
            GameScreen2.setDrawColor(graphics, 12568576);
            graphics.fillRect(centerX + barX + 30, y + barY + 80, barWidth, 8);
            GameScreen2.setDrawColor(graphics, 47872);
            graphics.fillRect(centerX + barX + 30, y + barY + 2 + 80, barWidth, 3);
            GameScreen2.setDrawColor(graphics, 1673250);
            graphics.fillRect(centerX + barX + 30, y + barY + 4 + 80, barWidth, 2);
            y += uiIcons[0].height;
            stat++;
        }
    }

    /**
     * Draws the life bar as three 13-pixel segments, left to right, each standing for one third of
     * maxHp. 10496 is 41 << 8, so a partial segment is part * (41 / maxHp) pixels in 8.8 fixed
     * point. For example, with maxHp 90 and hp 50, the third is 30 and the scale 116: the first
     * segment is full, the second gets 20 * 116 >> 8 = 9 pixels, and the third is empty.
     */
    public void drawHealthBar(Graphics graphics, Actor actor, int x, int y) {
        if (actor.companionWaiting) {
            return;
        }
        // the bar is split into three coloured thirds
        int third = actor.maxHp / 3;
        GameScreen2.setDrawColor(graphics, 33280);
        // While the shield is up, the first segment shows the hp saved when it started.
        int firstPart = invulnerable ? actor.savedHp : actor.hp;
        int scale = 10496 / actor.maxHp;
        if (firstPart >= third) {
            graphics.fillRect(x, y, 13, 4);
        } else if (firstPart > 0) {
            graphics.fillRect(x, y, firstPart * scale >> 8, 4);
        }
        GameScreen2.setDrawColor(graphics, 16755200);
        int secondPart = actor.hp - third;
        if (secondPart >= third) {
            graphics.fillRect(x + 13, y, 13, 4);
        } else if (secondPart > 0) {
            graphics.fillRect(x + 13, y, secondPart * scale >> 8, 4);
        }
        GameScreen2.setDrawColor(graphics, 16719360);
        int thirdPart = secondPart - third;
        if (thirdPart >= third) {
            graphics.fillRect(x + 26, y, 13, 4);
        } else if (thirdPart > 0) {
            graphics.fillRect(x + 26, y, thirdPart * scale >> 8, 4);
        }
    }

    /**
     * Draws one player's HUD at panel origin (x, y): the reward in five small digits, lives
     * clamped at 0 in two digits, the current attack token, the life bar, and one pip per ammo
     * charge.
     */
    private void drawPlayerHud(Graphics graphics, Actor actor, int x, int y, boolean blink) {
        drawNumber(graphics, actor.reward, x + 24, y + 4, 5, false);
        drawNumber(graphics, actor.lives <= 0 ? 0L : actor.lives, x + 11 - 4, y + 4 + 2, 2, false);
        // With blink set, the tokens show only on frames where bit 2 of frameCounter is set, so
        // they flash four frames on and four off.
        if (!blink || blink && (GameScreen.frameCounter & 4) != 0) {
            tokenSprites[actor.attackStep].draw(graphics, x + 60 - (panelWidth + nodePanelWidth), y + 4);
            tokenSprites[actor.attackStep].draw(graphics, x + 60 - (panelWidth + nodePanelWidth) + 99, y + 4);
        }
        // The partner's bar is hidden while it is in actor state 3; drawHealthBar also skips a
        // waiting partner.
        if (actor == hero || actor == companion && actor.state != 3) {
            drawHealthBar(graphics, actor, x + 13 + 5, y + 14 - 3);
        }
        for (int charge = 0; charge < actor.ammoCount; charge++) {
            // Pips stack upward, 3 pixels apart, from y + 15.
            int offset = 3 * charge;
            GameScreen2.setDrawColor(graphics, 14192712);
            graphics.fillRect(x + 72 - (panelWidth + nodePanelWidth), y + 15 - offset, 3, 2);
            GameScreen2.setDrawColor(graphics, 16308368);
            graphics.fillRect(x + 72 - (panelWidth + nodePanelWidth), y + 15 - offset + 1, 3, 2);
        }
    }

    private void drawHud(Graphics graphics, int x, int y) {
        hudPanel.draw(graphics, x, y);
        drawPlayerHud(graphics, hero, x, y, heroSpecialActive);
        // The partner's panel starts after the hero's panel and the node panel, matching the image
        // pre-rendered by buildHudPanel.
        drawPlayerHud(graphics, companion, x + panelWidth + nodePanelWidth, y, partnerSpecialActive);
        drawNumber(graphics, nodeCount, x + 10 + panelWidth - 1, y + 4 + 2, 2, false);
    }

    /**
     * Enters state 13, which does nothing until more than delay frames have passed since now and
     * then enters nextState. With delay 0 the switch comes on the next frame in which frameCounter
     * has moved on.
     */
    public void waitForState(int nextState, int delay) {
        setState(13);
        this.pendingState = nextState;
        this.pendingDelay = delay;
        statusStartTime = GameScreen.frameCounter;
    }

    /**
     * Checks the pixel point (x, y). Its tile must be walkable, and its layer must match layer
     * unless layer is -1 or the tile is a slope, which tileLayer reports as -1. For example, (50,
     * 30) is column 2, row 1.
     */
    public boolean isTileWalkable(int x, int y, int layer) {
        int col = x / 24;
        int row = y / 24;
        int tileLayer = tileLayer(col, row);
        return tileProperty(col, row, 0) != 0 && (layer == -1 || tileLayer == -1 || tileLayer == layer);
    }

    /**
     * Pre-renders player panel, node panel and player panel into one sprite with each player's
     * portrait, and sizes the play view above it. Needs hero and companion set. A 24 px panel
     * leaves viewHeight at 184, which is 7 full tile rows.
     */
    public void buildHudPanel() {
        GameScreen.openResourcePack("/res_2.bin");
        if (smallDigits == null) {
            smallDigits = new Sprite("goldFont.png").split(5, 5);
        }
        if (portraits == null) {
            portraits = new Sprite("portraits.png").split(10, 17);
        }
        Sprite nodePanel = new Sprite("uiNodePanel.png");
        Sprite playerPanel = new Sprite("uiPanel.png");
        GameScreen.closeResourceStream(true);
        panelWidth = playerPanel.width;
        nodePanelWidth = nodePanel.width;
        viewHeight = 208 - playerPanel.height;
        screenOffsetY = 0;
        tileMargin = 7;
        visibleRows = viewHeight / 24;
        // pre-render both player panels and the node panel into one image
        Image image = Image.createImage((playerPanel.width << 1) + nodePanel.width, nodePanel.height);
        Graphics graphics = image.getGraphics();
        playerPanel.draw(graphics, 0, 0);
        portraits[hero.type - 500].draw(graphics, 0, 1);
        nodePanel.draw(graphics, playerPanel.width, 0);
        playerPanel.draw(graphics, playerPanel.width + nodePanel.width, 0);
        portraits[companion.type - 500].draw(graphics, playerPanel.width + nodePanel.width + 0, 1);
        hudPanel = new Sprite(image);
        // The small portraits are dropped once drawn into the panel; the loaders that need them
        // load them again.
        portraits = null;
    }

    /**
     * Draws one game frame: the tile map, the actors in draw-chain order so that lower ones
     * overlap higher ones, the HUD below the view, the pause hint arrow, and letterbox bars when
     * screenOffsetY is not zero.
     */
    public void drawGame(Graphics graphics) {
        if (screenOffsetY != 0) {
            graphics.translate(0, screenOffsetY >> 1);
        }
        drawMap(graphics);
        for (Actor node = this.drawList; node != null; node = node.linkedActor) {
            node.paint(graphics, shakeX, shakeY);
        }
        if (showGrid) {
            graphics.setColor(12978727);
        }
        drawHud(graphics, 0, viewHeight);
        if (showPauseHint && game.screenState == 4) {
            int size = 7;
            int half = (size >> 1) + (size % 2 == 0 ? 0 : 1);
            // The arrow sits at the right edge when the keys are swapped, and at the left
            // otherwise.
            game.drawArrow(graphics, game.swapKeys ? 176 - (size << 1) : 4, viewHeight - 4 - half, size, 2);
        }
        if (screenOffsetY != 0) {
            // The bars cover half of screenOffsetY, rounded up, at the top and bottom. For
            // example, 5 shifts the view down by 2 and draws 3-pixel bars.
            int barHeight = (screenOffsetY >> 1) + (screenOffsetY & 1);
            graphics.translate(0, -(screenOffsetY >> 1));
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, barHeight);
            graphics.fillRect(0, 208 - barHeight, 176, barHeight);
        }
    }

    /**
     * Handles the state 12 message when a confirm key (64 or 128) is pressed. A pending revive is
     * paid here. The screen then either shows again, to confirm the revive or to make the offer,
     * or play moves on: to the shop on even level indices and straight to the level on odd ones.
     */
    public void updateMessage(int keys) {
        if (GameScreen.consumeKey(64) || GameScreen.consumeKey(128)) {
            game.stopAll();
            boolean revived = false;
            // Paid only once per offer, only when the partner has no lives left and the offer was
            // affordable, and never from the level-up message.
            if (!levelUp && !partnerRevived && canRevive && companion.lives < 0) {
                companion.lives++;
                // reviving costs 400 gold, taken from the partner first
                if (companion.gold >= 400) {
                    companion.gold -= 400;
                } else {
                    // For example, with the partner at 150 gold and the hero at 500, the hero pays
                    // 250 and the partner ends at 0.
                    hero.gold -= 400 - companion.gold;
                    companion.gold = 0;
                }
                partnerRevived = true;
                revived = true;
                companion.setState(0);
                companion.hp = companion.maxHp;
                companion.companionWaiting = false;
            }
            // After a level-up message, a partner with no lives still gets its offer: leaving
            // state 12 clears levelUp, so setState(12) then builds the revive text. After a
            // revive, the same call shows the confirmation.
            if (levelUp && companion.lives < 0 || revived) {
                setState(12);
            } else {
                if (level % 2 == 0) {
                    setState(11);
                } else {
                    setState(0);
                }
                partnerRevived = false;
            }
        }
    }

    /**
     * Height layer of a tile, or -1 for a slope, which callers treat as matching any layer.
     */
    public int tileLayer(int col, int row) {
        int layer = tileProperty(col, row, 1);
        if (tileProperty(col, row, 2) != 0) {
            layer = -1;
        }
        return layer;
    }

    /**
     * Drops the shop images when the shop closes. The portraits go too, so later screens load them
     * again.
     */
    public void releaseShopResources() {
        bigDigits = null;
        bigPortraits = null;
        screenBorder = null;
        charHolder = null;
        uiIcons = null;
        gaugeSprite = null;
        selectorSlot = null;
        portraits = null;
        charSlot = null;
    }

    /**
     * Draws the select screen: the frame with the highlighted character's name and the remaining
     * goldPool, its stats and the picks, its weapon image, its price, and the portrait slots with
     * the cursor. Slots 0 and 1 form the first row. After slot 1, slotY moves to a second row,
     * where slot 3 takes the first column and slot 2 is drawn 35 pixels left of the third, giving
     * the 0 1 / 3 2 layout that the key handling follows. A picked character's slot is drawn
     * without its portrait.
     */
    public void drawCharacterSelect(Graphics graphics) {
        int nameIndex = GameScreen2.characterOrder != null ? GameScreen2.characterOrder[menuSelection] : menuSelection;
        drawScreenFrame(graphics, Main.getString(48), true, Main.getString(57 + nameIndex), goldPool);
        int top = this.borderHeight;
        int goldX = 44 - (uiIcons[7].width + 4 * bigDigits[0].width >> 1);
        int extra = 0;
        int y = top + (headerHeight + 3 + extra);
        int boxWidth = 111;
        int boxLeft = 88 - (boxWidth >> 1);
        int boxRight = 88 + (boxWidth >> 1);
        drawCharacterStats(graphics, y, menuSelection, false, true);
        int weaponY = y + (charHolder.height + 3 + extra);
        game.drawPanel(graphics, boxLeft - 35, weaponY - 90, boxWidth, this.gridSprite.height * 1 + 6, true);
        uiIcons[4].draw(graphics, boxLeft + 3 - 35, weaponY + 2 - 90);
        weaponSprites[menuSelection].draw(graphics, boxRight - (this.gridSprite.width << 1) - 5 - weaponSprites[menuSelection].width - 5 - 35, weaponY + 2 - 90);
        switch (Actor.unitWeapons[menuSelection][0]) {
            case 0:
                {
                    Sprite token = tokenSprites[1];
                    break;
                }
            case 1:
                {
                    Sprite token = tokenSprites[3];
                    break;
                }
            case 2:
                {
                    Sprite token = tokenSprites[4];
                    break;
                }
            case 3:
                {
                    Sprite token = tokenSprites[5];
                    break;
                }
            case 4:
                {
                    Sprite token = tokenSprites[7];
                    break;
                }
            case 5:
                {
                    Sprite token = tokenSprites[10];
                    break;
                }
            case 6:
                {
                    Sprite token = tokenSprites[17];
                    break;
                }
            default:
                break;
        }
        int slotsHeight = charSlot.height * 3 + 6 + 0;
        int priceY = weaponY + (this.gridSprite.height * 1 + 6 + 3 + extra);
        int priceX = 88 - (uiIcons[6].width + 4 * bigDigits[0].width >> 1);
        uiIcons[6].draw(graphics, priceX + 60, priceY + 1 - 110);
        GameScreen2.setDrawColor(graphics, 0);
        drawNumber(graphics, characterPrices[menuSelection], priceX + uiIcons[7].width + 3 + 1 + 60, priceY + 3 - 110, 4, true);
        int selectorOffsetX = (selectorSlot.width >> 1) + 3;
        int selectorOffsetY = (selectorSlot.height >> 1) + 2;
        int slotY = charSlot.height - 2;
        int columns = 3;
        int gridLeft = boxWidth - (selectorSlot.width - selectorOffsetX + charSlot.width) * columns >> 1;
        for (int slot = 0; slot < characterCount; slot++) {
            int slotX = boxLeft + gridLeft + slot % columns * (selectorOffsetX + charSlot.width);
            if (slot == 2) {
                charSlot.draw(graphics, slotX - 35, priceY + slotY - 105);
                selectorSlot.draw(graphics, slotX - selectorOffsetX - 35, priceY + slotY - selectorOffsetY - 105);
            } else {
                charSlot.draw(graphics, slotX, priceY + slotY - 105);
                selectorSlot.draw(graphics, slotX - selectorOffsetX, priceY + slotY - selectorOffsetY - 105);
            }
            if (firstCharacter != slot && secondCharacter != slot) {
                if (slot == 2) {
                    portraits[slot].draw(graphics, slotX + (charSlot.width >> 1) - (portraits[slot].width >> 1) - 35,
                            priceY + slotY + (charSlot.height >> 1) - (portraits[slot].height >> 1) - 105);
                } else {
                    portraits[slot].draw(graphics, slotX + (charSlot.width >> 1) - (portraits[slot].width >> 1),
                            priceY + slotY + (charSlot.height >> 1) - (portraits[slot].height >> 1) - 105);
                }
            }
            if (pickingCharacters && slot == menuSelection) {
                System.out.println(new StringBuffer().append("aF = ").append(menuSelection).toString());
                if (slot == 2) {
                    game.selecta.draw(graphics, slotX - selectorOffsetX - 3 - 35, priceY + slotY - selectorOffsetY + 3 - 105);
                } else {
                    game.selecta.draw(graphics, slotX - selectorOffsetX - 3, priceY + slotY - selectorOffsetY + 3 - 105);
                }
            }
            if (slot == 1) {
                slotY = (slotY << 1) + 2;
            }
        }
        if (debugMode) {
            GameScreen.drawShadowText(graphics, new StringBuffer().append("\u7ea7\u522b: ").append(level + 1).toString(), 88, 206, 65);
        }
    }

    /**
     * Handles input on the select screen. Confirm (key 64 or 128) makes the first pick, then the
     * second, then starts the game. Key 256 steps back by undoing the last pick, or returns to the
     * menu when nothing is picked. Each pick takes the character's price from goldPool and each
     * undo refunds it.
     */
    public void updateCharacterSelect(int keys) {
        if (!pickingCharacters && game.keyCooldownB <= 0) {
            game.keyCooldownB = 4;
        }
        // In debug mode, keys 2048 and 512 step the level down and up within range;
        // drawCharacterSelect shows the level.
        if (debugMode && GameScreen.consumeKey(2048)) {
            if (level > 0) {
                level--;
            }
        } else if (debugMode && GameScreen.consumeKey(512) && level < levelFiles.length - 1) {
            level++;
        }
        // portraits are laid out as a 2x2 grid: 0 1 / 3 2
        if (pickingCharacters && GameScreen.consumeKey(8)) {
            if (menuSelection == 1) {
                menuSelection = 0;
            }
            if (menuSelection == 2) {
                menuSelection = 3;
            }
        } else if (pickingCharacters && GameScreen.consumeKey(16)) {
            if (menuSelection == 0) {
                menuSelection = 1;
            }
            if (menuSelection == 3) {
                menuSelection = 2;
            }
        } else if (pickingCharacters && GameScreen.consumeKey(4)) {
            if (menuSelection == 0) {
                menuSelection = 3;
            }
            if (menuSelection == 1) {
                menuSelection = 2;
            }
        } else if (pickingCharacters && GameScreen.consumeKey(2)) {
            if (menuSelection == 3) {
                menuSelection = 0;
            }
            if (menuSelection == 2) {
                menuSelection = 1;
            }
        }
        System.out.println(firstCharacter);
        System.out.println(menuSelection);
        if (!GameScreen.consumeKey(64) && !GameScreen.consumeKey(128)) {
            if (GameScreen.consumeKey(256)) {
                if (pickingCharacters && firstCharacter < 0) {
                    game.stopAll();
                    releaseMenuResources();
                    game.stopAllPlayers();
                    game.setupMenu(false);
                    game.repaintNow();
                } else if (!pickingCharacters && secondCharacter >= 0) {
                    goldPool += characterPrices[secondCharacter];
                    secondCharacter = -1;
                    if (firstCharacter != 0) {
                        menuSelection = 0;
                    } else {
                        menuSelection = 1;
                    }
                    pickingCharacters = true;
                } else if (pickingCharacters && firstCharacter >= 0) {
                    goldPool += characterPrices[firstCharacter];
                    firstCharacter = -1;
                    menuSelection = 0;
                }
            }
        } else if (pickingCharacters) {
            if (firstCharacter < 0) {
                System.out.println("gggggggggggggggggggggggggg");
                // After the first pick, the cursor moves to slot 0, or to slot 1 if slot 0 was the
                // pick.
                firstCharacter = menuSelection;
                goldPool -= characterPrices[menuSelection];
                if (menuSelection != 0) {
                    menuSelection = 0;
                } else {
                    menuSelection = 1;
                }
            } else if (secondCharacter < 0) {
                System.out.println("hhhhhhhhhhhhhhhhhhhhhhh");
                secondCharacter = menuSelection;
                goldPool -= characterPrices[menuSelection];
                pickingCharacters = false;
                menuSelection = 0;
            }
        } else {
            // Both picks are made: the players are created, the HUD is built with their portraits,
            // the save slot is marked used with the current time and saved, and loading starts in
            // state 0.
            game.stopAll();
            releaseMenuResources();
            hero = new Actor(500 + firstCharacter, null, null);
            companion = new Actor(500 + secondCharacter, null, null);
            // Half the remaining pool each. For example, 6000 - 2750 - 2500 leaves 750, so each
            // player gets 375.
            hero.gold = goldPool >> 1;
            companion.gold = goldPool >> 1;
            buildHudPanel();
            game.slotFilled[game.selectedSlot] = true;
            game.levelTimes[game.selectedSlot] = System.currentTimeMillis();
            game.saveRecords("MS_CHAOSENGINE", true);
            setState(0);
        }
    }

    /**
     * Draws the state 12 message: a title chosen by case, then messageLines centred in a panel in
     * the middle of the 208-pixel screen. The panel is one line taller than the text plus 6 pixels
     * and is cut so it does not run past the bottom. For example, 3 lines of 14 pixels give 62.
     */
    public void drawMessage(Graphics graphics) {
        drawScreenFrame(graphics, Main.getString(levelUp ? 52 : canRevive ? 50 : 51), false, null, -1);
        int top = this.borderHeight;
        int boxWidth = 156;
        int boxLeft = 88 - (boxWidth >> 1);
        int lineHeight = GameScreen2.smallLineHeight + 2;
        int boxHeight = (messageLines.length + 1) * lineHeight + 6;
        if (top + 4 + boxHeight >= 208) {
            boxHeight = 208 - top - 4;
        }
        game.drawPanel(graphics, boxLeft, 104 - (boxHeight >> 1), boxWidth, boxHeight, true);
        GameScreen2.setDrawColor(graphics, 16777215);
        graphics.setFont(GameScreen2.smallFont);
        int lineY = 104 - (messageLines.length * lineHeight >> 1);
        for (int line = 0; line < messageLines.length; line++) {
            GameScreen.drawShadowText(graphics, messageLines[line], 88, lineY, 17);
            lineY += lineHeight;
        }
    }

    /**
     * Runs one frame of the current state and does nothing until ready is 1. Most states advance
     * on a timer measured from statusStartTime or on confirm keys; state 5 runs the game itself.
     * After the switch, key 128 opens the pause menu while the pause hint is on and buttons are
     * shown.
     */
    public void update(int keys) {
        System.out.println(new StringBuffer().append("E = ").append(state).toString());
        System.out.println(new StringBuffer().append("c = ").append(ready).toString());
        if (ready == 1) {
            switch (state) {
                case 0:
                    {
                        // State 0 loads the level. Counters and effects are reset, the old draw
                        // chain is unlinked, the level is loaded, and the players are placed at
                        // spawn point 0, the first one in the file.
                        spawnIndex = 0;
                        // The save is written only when the slot's saved level differs from the
                        // current one.
                        if (game.savedLevels[game.selectedSlot] != level) {
                            game.saveRecords("MS_CHAOSENGINE", true);
                        }
                        Actor.enemyCount = 0;
                        Actor.projectileCount = 0;
                        Actor.actorCount = 0;
                        Actor.unitCount = 0;
                        specialEffectActive = false;
                        invulnerable = false;
                        quakeActive = false;
                        partnerSpecialActive = false;
                        heroSpecialActive = false;
                        Actor node = this.drawList;
                        Actor following;
                        for (; node != null; node = following) {
                            following = node.linkedActor;
                            node.linkedActor = null;
                        }
                        this.drawList = null;
                        clearEnemies = false;
                        loadLevel(level);
                        // Each level file needs at least one spawn point object, since
                        // Actor.spawnPoints stays null otherwise.
                        spawnPoint = Actor.spawnPoints[spawnIndex];
                        hero.dir = 2;
                        hero.stationary = false;
                        if (!companion.isAlive(true)) {}
                        restoreAt(spawnPoint);
                        spawnIndex = 0;
                        // goldPool now collects the level's gold, which is split when the results
                        // open.
                        goldPool = 0;
                        cameraTarget = hero;
                        // The sound state is 2 plus the tileset index.
                        game.soundState = 2 + tileset;
                        game.repaintNow();
                        statusStartTime = GameScreen.frameCounter;
                        levelEndTriggered = false;
                        updateCamera(true);
                        setState(1);
                        break;
                    }
                case 1:
                    GameScreen.ignoreInput = true;
                    // Shows the level title for just over 30 frames while input is ignored.
                    if (GameScreen.frameCounter - statusStartTime > 30) {
                        setState(3);
                        statusStartTime = GameScreen.frameCounter;
                    }
                    showPauseHint = false;
                    break;
                case 3:
                    // For just over 25 frames the camera eases toward the hero at an eighth of the
                    // distance per frame. The players' child actors stay hidden until setState
                    // shows them again on leaving state 3.
                    if (GameScreen.frameCounter - statusStartTime > 25) {
                        setState(4);
                    }
                    if (hero.child != null && hero.child.visible) {
                        hero.child.visible = false;
                    }
                    if (companion.child != null && companion.child.visible) {
                        companion.child.visible = false;
                    }
                    showPauseHint = false;
                    updateCamera(false);
                    scrollCamera(3);
                    break;
                case 4:
                    // Puts both players in actor state 12 once; play then begins in state 5.
                    hero.setState(12);
                    if (companion.isAlive(false)) {
                        companion.setState(12);
                    }
                    setState(5);
                    showPauseHint = false;
                    break;
                case 9:
                    // Ends the level once the hero is in action 99 and the partner is gone too:
                    // action 99 or 3, dead or eliminated. A dying boss (clearEnemies) is waited
                    // for until it sets gameComplete, so the outro comes before the results.
                    if (hero.state == 99 && (companion.state == 99 || companion.state == 3 || companion.dead || companion.companionWaiting) && (gameComplete || !clearEnemies)) {
                        game.stopAll();
                        setState(7);
                        stageActive = false;
                        statusStartTime = GameScreen.frameCounter;
                        game.repaintNow();
                        GameScreen.clearKeys();
                        break;
                    }
                    // falls through: the level keeps running until both players have left
                case 5:
                    showPauseHint = true;
                    // While the hero is in actor state 3, the frame below is not run and the scene
                    // switches to state 6 instead.
                    if (hero.state != 3) {
                        // Input is read only when the hero is not dead and not in actor state 10
                        // or 12.
                        if (!hero.dead && hero.state != 10 && hero.state != 12) {
                            // diagonals are checked before the single directions
                            if ((keys & 0x400) == 0 && ((keys & 2) == 0 || (keys & 0x10) == 0)) {
                                if ((keys & 0x200) == 0 && ((keys & 2) == 0 || (keys & 8) == 0)) {
                                    if ((keys & 0x1000) == 0 && ((keys & 4) == 0 || (keys & 0x10) == 0)) {
                                        if ((keys & 0x800) == 0 && ((keys & 4) == 0 || (keys & 8) == 0)) {
                                            if ((keys & 2) != 0) {
                                                hero.dir = 0;
                                                hero.setState(1);
                                            } else if ((keys & 4) != 0) {
                                                hero.dir = 4;
                                                hero.setState(1);
                                            } else if ((keys & 8) != 0) {
                                                hero.dir = 6;
                                                hero.setState(1);
                                            } else if ((keys & 0x10) != 0) {
                                                hero.dir = 2;
                                                hero.setState(1);
                                            } else if ((keys & 0x40) != 0) {
                                                if (hero.state != 2) {
                                                    hero.setState(2);
                                                }
                                            } else if (!controlsLocked && (keys & 0x2000) != 0) {
                                                if (hero.state != 7) {
                                                    hero.setState(7);
                                                }
                                            } else if (keys == 0) {
                                                hero.setState(0);
                                            }
                                        } else {
                                            hero.dir = 5;
                                            hero.setState(1);
                                        }
                                    } else {
                                        hero.dir = 3;
                                        hero.setState(1);
                                    }
                                } else {
                                    hero.dir = 7;
                                    hero.setState(1);
                                }
                            } else {
                                hero.dir = 1;
                                hero.setState(1);
                            }
                        }
                        if (!GameScreen.consumeKey(16384)) {}
                        // The partner's special (key 32768) needs a partner that is alive, not in
                        // actor state 7, 11 or 3, and with ammo left. It costs one charge and runs
                        // applyAction with action 0, the quake.
                        if (GameScreen.consumeKey(32768) && !controlsLocked && companion.state != 7 && companion.state != 11 && companion.state != 3 && !companion.dead && companion.ammoCount > 0) {
                            partnerSpecialActive = applyAction(companion, 0);
                            companion.ammoCount--;
                        }
                        if (quakeActive) {
                            // The screen shakes by flipping between +2 and -2 pixels on each axis
                            // every frame.
                            if (shakeX > 0) {
                                shakeX = -2;
                            } else {
                                shakeX = 2;
                            }
                            if (shakeY > 0) {
                                shakeY = -2;
                            } else {
                                shakeY = 2;
                            }
                        }
                        // The shield writes the saved hp back every frame, undoing any damage
                        // taken since.
                        if (invulnerable) {
                            hero.hp = hero.savedHp;
                            companion.hp = companion.savedHp;
                        }
                        // One timer covers all effects, and when it runs out every effect flag is
                        // cleared together. For example, a quake started at frame 1000 with
                        // duration 25 ends on the first frame at or after 1025.
                        if ((specialEffectActive || invulnerable || quakeActive || heroSpecialActive || partnerSpecialActive) && GameScreen.frameCounter - effectStartTime >= effectDuration) {
                            if (invulnerable) {
                                hero.hp = hero.savedHp;
                                companion.hp = companion.savedHp;
                            }
                            if (quakeActive) {
                                shakeY = 0;
                                shakeX = 0;
                            }
                            specialEffectActive = false;
                            invulnerable = false;
                            quakeActive = false;
                            partnerSpecialActive = false;
                            heroSpecialActive = false;
                        }
                        // Cleared first, so only removals made during this frame are unlinked
                        // below.
                        Actor.pendingList.removeAllElements();
                        for (Actor actor = Actor.head; actor != null; actor = actor.next) {
                            try {
                                // An exception from one actor is swallowed so the rest of the list
                                // still updates. The quake adds 20 damage per frame to visible
                                // role 1 actors. With clearEnemies, role 1 and role 3 actors below
                                // layer 2 are killed outright.
                                actor.update();
                                if (quakeActive && actor.visible && actor.role == 1) {
                                    actor.hp -= 20;
                                    if (actor.hp < 0) {
                                        actor.setState(3);
                                    }
                                } else if (clearEnemies && (actor.role == 1 || actor.role == 3) && actor.layer < 2) {
                                    actor.hp = 0;
                                    actor.setState(3);
                                }
                            } catch (Exception ex) {}
                        }
                        // unlink actors that were removed during this frame
                        Enumeration enumeration = Actor.pendingList.elements();
                        while (enumeration.hasMoreElements()) {
                            Actor removed = (Actor) enumeration.nextElement();
                            // Unlinking waits until after the update loop, so the next pointers
                            // followed during the loop stay valid. The head and tail cases move
                            // Actor.head or Actor.tail. A middle actor is bridged only when it has
                            // neighbours on both sides.
                            if (removed == Actor.head) {
                                Actor.head = removed.next;
                                Actor.head.prev = null;
                            } else if (removed == Actor.tail) {
                                Actor.tail = removed.prev;
                                Actor.tail.next = null;
                            } else if (removed.prev != null && removed.next != null) {
                                removed.prev.next = removed.next;
                                removed.next.prev = removed.prev;
                            }
                            // A removed actor's own links are cleared as well, so it keeps no
                            // references into the list.
                            removed.next = null;
                            removed.prev = null;
                            removed.child = null;
                            removed.children = null;
                            removed.leader = null;
                            removed.child = null;
                        }
                        Actor.pendingList.removeAllElements();
                        // The camera follows at half the remaining distance per frame.
                        updateCamera(false);
                        stepCamera();
                        // build the draw list from the visible actors
                        Actor zeros = Actor.head;
                        Actor ones = null;
                        Actor nextVisible;
                        // Each actor's linkedActor skips ahead to the next actor that is visible,
                        // not dead and not stationary. The chain starts at Actor.head whatever
                        // that actor's own flags are.
                        for (Actor node = zeros; node != null; node = nextVisible) {
                            nextVisible = node.next;
                            if (nextVisible != null) {
                                do {
                                    if (!nextVisible.dead && !nextVisible.stationary && nextVisible.visible) {
                                        break;
                                    }
                                    nextVisible = nextVisible.next;
                                } while (nextVisible != null);
                            }
                            node.linkedActor = nextVisible;
                        }
                        // radix sort of the draw list by y, bit by bit
                        // Least-significant-bit radix sort on y, one bit per pass over bits 0 to
                        // 30. Each pass splits the chain into a zeros list and a ones list, keeps
                        // the relative order inside each, and leaves ones after zeros. After the
                        // last pass the chain runs in ascending y, so actors lower on screen are
                        // drawn later and overlap those above. The sign bit is never examined, so
                        // the order holds for y from 0 upward.
                        for (int bit = 0; bit < 31; bit++) {
                            int mask = 1 << bit;
                            Actor node = zeros;
                            if (node == null) {
                                node = ones;
                            }
                            zeros = null;
                            ones = null;
                            Actor zerosTail = null;
                            Actor onesTail = null;
                            Actor following;
                            for (; node != null; node = following) {
                                following = node.linkedActor;
                                node.linkedActor = null;
                                // Type 122 actors are always put in the ones list. After the final
                                // pass they come after every actor whose y has bit 30 clear, so
                                // they are drawn on top.
                                if ((node.yFixed & mask) == 0 && node.type != 122) {
                                    if (zeros == null) {
                                        zeros = node;
                                    } else {
                                        zerosTail.linkedActor = node;
                                    }
                                    zerosTail = node;
                                } else {
                                    if (ones == null) {
                                        ones = node;
                                    } else {
                                        onesTail.linkedActor = node;
                                    }
                                    onesTail = node;
                                }
                                // Joining the zeros tail to the ones head after each node keeps
                                // the whole pass one chain, zeros first, ready for the next bit.
                                if (zerosTail != null) {
                                    zerosTail.linkedActor = ones;
                                }
                            }
                        }
                        this.drawList = zeros;
                        if (this.drawList == null) {
                            this.drawList = ones;
                        }
                        break;
                    }
                    // Reached only when the hero is in actor state 3.
                    setState(6);
                    break;
                case 7:
                    // Outro: the text scrolls up by game.dimStep per frame until key 128 is
                    // pressed or the scroll lands exactly on the end position worked out from the
                    // image and line heights. The results screen is then shown.
                    if (outroActive) {
                        outroScrollY -= game.dimStep;
                        if (!GameScreen.consumeKey(128)
                                && outroScrollY != 69 - (outroImage.height >> 1) + outroImage.height - GameScreen2.smallLineHeight - this.outroLines.length * (GameScreen2.smallLineHeight + outroLineSpacing)) {
                            break;
                        }
                        outroActive = false;
                        outroImage = null;
                        this.outroLines = null;
                        game.showButtons = true;
                        game.hasSubmenu = false;
                        game.soundState = 1;
                        break;
                    }
                    if (game.keyCooldownB <= 0) {
                        game.keyCooldownB = 4;
                    }
                    if (!GameScreen.consumeKey(128) && !GameScreen.consumeKey(64)) {
                        break;
                    }
                    // Next level: all actors are cleared and only the two players are linked
                    // again, their shot and hit counts are reset, and the enemy sheets are
                    // replaced by empty arrays so that loadLevel loads them again.
                    if (!gameOver && !gameComplete) {
                        game.stopAll();
                        Actor.clearAll();
                        hero.link(hero);
                        hero.link(companion);
                        if (!companion.isAlive(true)) {}
                        respawnCount = 0;
                        spawnCount = 0;
                        hero.attackCount = 0;
                        hero.hitsDealt = 0;
                        companion.attackCount = 0;
                        companion.hitsDealt = 0;
                        int length = enemySprites.length;
                        enemySprites = null;
                        enemySprites = new Sprite[length][0];
                        // The level index stops at the last level.
                        level++;
                        if (level >= levelFiles.length) {
                            level = (byte) (levelFiles.length - 1);
                        }
                        tileSprites = null;
                        // Every third level index after the increment (for example, going from 2
                        // to 3) raises both players' variant while more stat levels remain, and
                        // the level-up message comes first.
                        if (level % 3 == 0 && hero.variant < Actor.unitStats[hero.type - 500][4].length - 1) {
                            hero.variant++;
                            hero.refreshStats();
                            companion.variant++;
                            companion.refreshStats();
                            levelUp = true;
                            setState(12);
                            break;
                        }
                        // A partner with no lives left gets the revive offer before play moves on.
                        if (companion.lives < 0) {
                            setState(12);
                            break;
                        }
                        // Even level indices open the shop and odd ones load the level directly.
                        // For example, index 0 leads to index 1 and state 0, and index 1 leads to
                        // the shop before index 2.
                        if (level % 2 == 0) {
                            setState(11);
                            break;
                        }
                        setState(0);
                        break;
                    }
                    // Game over or game finished: the combined reward is submitted as a high score
                    // if it ranks, and otherwise the menu returns.
                    game.stopAll();
                    finalScore = hero.reward + companion.reward;
                    game.stopAllPlayers();
                    if (game.findScoreSlot(finalScore) >= 0) {
                        game.submitHighScore();
                    } else {
                        game.setupMenu(false);
                    }
                    game.repaintNow();
                    break;
                case 8:
                    GameScreen.ignoreInput = true;
                    updateCharacterSelect(keys);
                    break;
                case 10:
                    // The game-over text shows for just over 20 frames before the results.
                    if (GameScreen.frameCounter - statusStartTime > 20) {
                        setState(7);
                    }
                    showPauseHint = false;
                    break;
                case 11:
                    updateShop(keys);
                    break;
                case 12:
                    updateMessage(keys);
                    break;
                case 13:
                    // The switch happens on the first frame more than pendingDelay frames after
                    // the wait began.
                    if (GameScreen.frameCounter - statusStartTime > pendingDelay) {
                        setState(pendingState);
                        pendingDelay = 0;
                    }
                    break;
                case 14:
                    // Scrolls the camera toward its target with the players' child actors hidden,
                    // then waits pendingDelay frames in state 13 before entering pendingState.
                    if (hero.child != null && hero.child.visible) {
                        hero.child.visible = false;
                    }
                    if (companion.child != null && companion.child.visible) {
                        companion.child.visible = false;
                    }
                    showPauseHint = true;
                    updateCamera(false);
                    scrollCamera(3);
                    if (cameraSettled) {
                        waitForState(pendingState, pendingDelay);
                    }
                    break;
                default:
                    break;
            }
            if (showPauseHint && game.showButtons && GameScreen.consumeKey(128)) {
                GameScreen.needsRedraw = true;
                game.setupMenu(true);
            }
        }
    }

    /**
     * Clears the statics and breaks every link between actors so the old scene can be collected.
     * It sets game and Actor.battle to null.
     */
    public void reset() {
        spawnCount = 0;
        respawnCount = 0;
        game = null;
        spawnPoint = null;
        Actor.enemyCount = 0;
        Actor.projectileCount = 0;
        Actor.actorCount = 0;
        Actor.unitCount = 0;
        hero = null;
        companion = null;
        Actor node = Actor.head;
        Actor following;
        // following is saved first because the loop clears next.
        for (; node != null; node = following) {
            following = node.next;
            node.next = null;
            node.prev = null;
            node.child = null;
            node.children = null;
            node.leader = null;
            node.child = null;
            node.linkedActor = null;
        }
        Actor.battle = null;
        Actor.clearAll();
        System.gc();
    }

    /**
     * Drops the results and message frame images when those screens close. setState keeps them
     * when the next state is 12, which draws the same frame.
     */
    public void releaseScreenResources() {
        bigDigits = null;
        bigPortraits = null;
        screenBorder = null;
        charSlot = null;
        uiIcons = null;
    }

    /**
     * Draws either the outro, a scrolling text list under an image with a blinking arrow, or the
     * results table. The table shows both players' portraits and six rows of hero and partner
     * values: shots, hits, accuracy, kills, gold and score. The table is drawn inside a try block
     * that ignores errors.
     */
    public void drawResults(Graphics graphics) {
        if (outroActive) {
            GameScreen2.setDrawColor(graphics, 0);
            graphics.fillRect(0, 0, 176, 208);
            // The image is centred on y 69, and the text list starts just below it.
            int imageY = 69 - (outroImage.height >> 1);
            game.drawScrollList(graphics, outroScrollY, imageY + outroImage.height);
            if ((GameScreen.frameCounter & 4) != 0) {
                game.drawArrow(graphics, game.swapKeys ? 168 : 5, 194, 8, 1);
            }
            outroImage.draw(graphics, 88 - (outroImage.width >> 1), imageY);
        } else {
            resultsShown = true;
            drawScreenFrame(graphics, Main.getString(gameOver ? 47 : 46), false, null, -1);
            int top = this.borderHeight;
            int boxWidth = uiIcons[0].width + 3 + (bigDigits[0].width * 5 + 2) + 2 * (3 + bigDigits[0].width * 5 + 2) + 4;
            int boxLeft = 88 - (boxWidth >> 1);
            int boxRight = 88 + (boxWidth >> 1);
            int slotX = boxRight - 10 - (charSlot.width << 1) - 5;
            int boxHeight = 154 - top <= 208 ? 154 : 206;
            // A score above 99999 uses the two-line layout below, so the panel grows by 2 pixels.
            if (companion.reward > 99999 || hero.reward > 99999) {
                boxHeight += 2;
            }
            int boxTop = top + (208 - top - boxHeight >> 1);
            game.drawPanel(graphics, boxLeft, boxTop, boxWidth, boxHeight, true);
            charSlot.draw(graphics, slotX + charSlot.width + 5, boxTop + 5 - 20);
            portraits[secondCharacter].draw(graphics, slotX + charSlot.width + 5 + (charSlot.width - portraits[secondCharacter].width >> 1),
                    boxTop + 5 + (charSlot.height - portraits[secondCharacter].height >> 1) - 20);
            charSlot.draw(graphics, slotX - 5, boxTop + 5 - 20);
            portraits[firstCharacter].draw(graphics, slotX + (charSlot.width - portraits[secondCharacter].width >> 1) - 5, boxTop + 5 + (charSlot.height - portraits[secondCharacter].height >> 1) - 20);
            int rowY = boxTop + (charSlot.height + 5 + 2);
            try {
                GameScreen2.setDrawColor(graphics, 0);
                long heroValue = 0L;
                long partnerValue = 0L;
                long total = 0L;
                int icon = 0;
                int wide = 0;
                int digits = 5;
                for (int row = 0; row < 6; row++) {
                    int rowX = boxLeft + 3;
                    switch (row) {
                        case 0:
                            heroValue = hero.attackCount;
                            partnerValue = companion.attackCount;
                            icon = 9;
                            break;
                        case 1:
                            heroValue = hero.hitsDealt;
                            partnerValue = companion.hitsDealt;
                            icon = 10;
                            break;
                        case 2:
                            // Accuracy in percent, or 0 when there were no shots. For example, 45
                            // hits from 60 shots gives 75.
                            heroValue = hero.attackCount > 0 ? hero.hitsDealt * 100 / hero.attackCount : 0L;
                            partnerValue = companion.attackCount > 0 ? companion.hitsDealt * 100 / companion.attackCount : 0L;
                            icon = 8;
                            break;
                        case 3:
                            heroValue = hero.killCount;
                            partnerValue = companion.killCount;
                            icon = 5;
                            break;
                        case 4:
                            heroValue = hero.gold;
                            partnerValue = companion.gold;
                            icon = 6;
                            break;
                        case 5:
                            heroValue = hero.reward;
                            partnerValue = companion.reward;
                            icon = 7;
                            rowY += 2;
                            GameScreen2.setDrawColor(graphics, 7618304);
                            graphics.drawLine(boxLeft + 3, rowY, boxRight - 3, rowY);
                            rowY++;
                            GameScreen2.setDrawColor(graphics, 13470464);
                            graphics.drawLine(boxLeft + 3, rowY, boxRight - 3, rowY);
                            rowY += 5;
                            GameScreen2.setDrawColor(graphics, 0);
                            // large scores are drawn on two lines
                            wide = partnerValue <= 99999L && heroValue <= 99999L ? 0 : 1;
                            break;
                        default:
                            break;
                    }
                    uiIcons[icon]
                            .draw(graphics, rowX - 10 + 30,
                            rowY + ((wide != 0 ? bigDigits[0].height : bigDigits[0].height >> 1) + 1) - (uiIcons[icon].height >> 1) - 20);
                    System.out.println(new StringBuffer().append("byte2 = ").append(icon).toString());
                    graphics.setColor(255, 200, 0);
                    if (icon == 9) {
                        graphics.drawString(resultLabels[0], rowX - 15, rowY + 1 - 22, 20);
                    }
                    if (icon == 10) {
                        graphics.drawString(resultLabels[1], rowX - 15, rowY + 1 - 22, 20);
                    }
                    if (icon == 8) {
                        graphics.drawString(resultLabels[2], rowX - 15, rowY + 1 - 22, 20);
                    }
                    if (icon == 5) {
                        graphics.drawString(resultLabels[3], rowX - 15, rowY + 1 - 22, 20);
                    }
                    if (icon == 6) {
                        graphics.drawString(resultLabels[4], rowX - 15, rowY + 1 - 22, 20);
                    }
                    if (icon == 7) {
                        graphics.drawString(resultLabels[5], rowX - 15, rowY + 1 - 22, 20);
                    }
                    int valueX = rowX + (uiIcons[0].width + 2);
                    // The accuracy row has no total. total keeps only the last row's sum, so the
                    // figure under the table is the combined score.
                    total = icon != 8 ? heroValue + partnerValue : 0L;
                    int heroX = valueX + (bigDigits[0].width * 5 + 4);
                    // In the two-line layout the hero's score takes 6 digits, or 7 when the
                    // partner's exceeds 999999, and the partner's value moves to its own line.
                    if (wide != 0) {
                        digits = 6;
                        if (partnerValue > 999999L) {
                            digits++;
                        }
                    }
                    drawNumber(graphics, heroValue, heroX + 1 - 10, rowY + 1 - 20, digits, true);
                    int partnerX = heroX + (bigDigits[0].width * digits + 4);
                    if (wide != 0) {
                        rowY += bigDigits[0].height + 2 + 2;
                        partnerX -= 4;
                        partnerX -= bigDigits[0].width;
                        digits = 6;
                        if (partnerValue > 999999L) {
                            digits++;
                        }
                    }
                    drawNumber(graphics, partnerValue, partnerX + 1 - (digits - 5) * bigDigits[0].width - 10, rowY + 1 - 20, digits, true);
                    rowY += bigDigits[0].height + 2 + 2;
                }
                rowY += 2;
                GameScreen2.setDrawColor(graphics, 7618304);
                graphics.drawLine(boxLeft + 3, rowY, boxRight - 3, rowY);
                rowY++;
                GameScreen2.setDrawColor(graphics, 13470464);
                graphics.drawLine(boxLeft + 3, rowY, boxRight - 3, rowY);
                rowY += 5;
                GameScreen2.setDrawColor(graphics, 0);
                // The combined total uses a 7-digit field centred on the screen.
                drawNumber(graphics, total, 88 - (bigDigits[0].width * 7 + 2 >> 1) + 1 - 5, rowY + 1 - 20, 7, true);
                graphics.setColor(255, 200, 0);
                graphics.drawString("\u603b\u6210\u7ee9 ", 88 - (bigDigits[0].width * 7 + 2 >> 1) + 1 - 40, rowY + 1 - 25 + 2, 20);
                return;
            } catch (Exception ex) {}
        }
    }

    /**
     * Handles the shop for shopActor. Keys 2 and 4 move between the four rows, confirm buys the
     * highlighted item when affordable, and Done passes the shop to the partner or starts the
     * level.
     */
    public void updateShop(int keys) {
        if (GameScreen.consumeKey(2)) {
            if (menuSelection > 0) {
                menuSelection--;
            }
        } else if (GameScreen.consumeKey(4)) {
            if (menuSelection < 3) {
                menuSelection++;
            }
        } else if ((GameScreen.consumeKey(64) || GameScreen.consumeKey(128)) && canAfford) {
            switch (menuSelection) {
                case 0:
                    // Life adds 15 hp up to maxHp and is refused when hp is already full. For
                    // example, 50 of 60 becomes 60 and still costs the full 150.
                    if (shopActor.gold >= shopPrices[menuSelection] && shopActor.hp < shopActor.maxHp) {
                        shopActor.hp += 15;
                        if (shopActor.hp > shopActor.maxHp) {
                            shopActor.hp = shopActor.maxHp;
                        }
                        shopActor.gold -= shopPrices[menuSelection];
                    }
                    break;
                case 1:
                    // Firepower adds one ammo charge, up to six.
                    if (shopActor.gold >= shopPrices[menuSelection] && shopActor.ammoCount < 6) {
                        shopActor.ammoCount++;
                        shopActor.gold -= shopPrices[menuSelection];
                    }
                    break;
                case 2:
                    if (shopActor.gold >= shopPrices[menuSelection]) {
                        // Extra lives have no cap.
                        shopActor.lives++;
                        shopActor.gold -= shopPrices[menuSelection];
                    }
                    break;
                case 3:
                    // the partner shops next, then the level starts
                    if (shopActor == hero && companion.lives >= 0) {
                        shopActor = companion;
                        menuSelection = 0;
                        // The starting row follows from the prices: with gold below 600 the cursor
                        // starts on Done, and otherwise on Life. For example, with 200 gold, below
                        // 325 gives 2 and then below 600 gives 3.
                        if (shopActor.gold < shopPrices[0]) {
                            menuSelection = 1;
                        }
                        if (shopActor.gold < shopPrices[1]) {
                            menuSelection = 2;
                        }
                        if (shopActor.gold < shopPrices[2]) {
                            menuSelection = 3;
                        }
                        break;
                    }
                    game.stopAll();
                    // buildHudPanel runs again here before the level starts; it loads the
                    // portraits it needs itself.
                    buildHudPanel();
                    setState(0);
                    break;
                default:
                    break;
            }
        }
        // Recomputed every frame from the highlighted row; Done is always allowed.
        if (menuSelection == 3) {
            canAfford = true;
        } else if (shopActor.gold < shopPrices[menuSelection]) {
            canAfford = false;
        } else {
            canAfford = true;
        }
    }

    /**
     * Moves to nextState. The exit work of the current state runs first, then the entry work of
     * the new one, then statusStartTime restarts every timer. The closing redraw happens only
     * while the game screen is showing and auto refresh is on.
     */
    public void setState(int nextState) {
        switch (this.state) {
            case 3:
                // Leaving the intro scroll shows the players' child actors that were hidden during
                // it and drops keys held during the intro, then falls through to clear the status
                // text as states 0, 1 and 10 do.
                if (hero.child != null && !hero.child.visible) {
                    hero.child.visible = true;
                }
                if (companion.child != null && !companion.child.visible) {
                    companion.child.visible = true;
                }
                GameScreen.clearKeys();
                // falls through
            case 0:
            case 1:
            case 10:
                statusText = null;
                break;
            case 7:
                game.stopAll();
                game.showButtons = false;
                // The frame images stay loaded when the next state is the message screen, which
                // uses them too.
                if (nextState != 12) {
                    releaseScreenResources();
                }
                break;
            case 8:
                game.showButtons = false;
                game.hasSubmenu = false;
                break;
            case 11:
                game.showButtons = false;
                releaseShopResources();
                break;
            case 12:
                levelUp = false;
                game.showButtons = false;
                if (nextState != 12) {
                    releaseScreenResources();
                }
                break;
            default:
                break;
        }
        this.state = nextState;
        switch (nextState) {
            case 0:
                GameScreen.needsRedraw = true;
                // paint shows each entry text: state 0 on a blank screen, and 1, 3 and 10 over the
                // game.
                statusText = Main.getString(34);
                break;
            case 1:
                statusText = Main.formatString(69, new String[]{new StringBuffer().append("").append(level + 1).toString()});
                break;
            case 3:
                statusText = Main.getString(70);
                break;
            case 5:
            case 9:
                game.showButtons = true;
                break;
            case 7:
                // The character indices for the results portraits come from the player types.
                firstCharacter = hero.type - 500;
                secondCharacter = companion.type - 500;
                loadResultResources();
                if (outroActive) {
                    GameScreen.openResourcePack("/res_2.bin");
                    outroImage = new Sprite("outro1.png");
                    GameScreen.closeResourceStream(true);
                    outroLines = GameScreen.wrapText(Main.getString(42), 159, GameScreen2.smallFont);
                    game.showButtons = false;
                    game.hasSubmenu = false;
                    outroTick = 0;
                    outroTextColor = 16777215;
                    this.outroLine = -1;
                    outroScrollY = 208;
                    game.setScrollItems(outroLines);
                    break;
                }
                game.showButtons = true;
                game.hasSubmenu = false;
                game.soundState = 1;
                // the gold collected in the level is shared between both players
                hero.gold += goldPool >> 1;
                companion.gold += goldPool >> 1;
                if (goldPool % 2 != 0) {
                    hero.gold++;
                }
                goldPool = 0;
                break;
            case 10:
                gameOver = true;
                statusText = Main.getString(47);
                break;
            case 11:
                loadShopResources();
                shopActor = hero;
                game.showButtons = true;
                menuSelection = 0;
                // The hero shops first, with the same starting-row rule that updateShop applies to
                // the partner.
                if (shopActor.gold < shopPrices[0]) {
                    menuSelection = 1;
                }
                if (shopActor.gold < shopPrices[1]) {
                    menuSelection = 2;
                }
                if (shopActor.gold < shopPrices[2]) {
                    menuSelection = 3;
                }
                break;
            case 12:
                {
                    game.showButtons = true;
                    // Chooses the message: a revive offer (affordable with 400 combined gold, or
                    // not), a confirmation after a revive, or the level-up text. The partner's
                    // name is mapped through characterOrder as on the other screens.
                    int nameIndex = GameScreen2.characterOrder != null ? GameScreen2.characterOrder[companion.type - 500] : companion.type - 500;
                    if (!levelUp && !partnerRevived) {
                        canRevive = hero.gold + companion.gold >= 400;
                        messageLines = GameScreen.wrapText(Main.formatString(canRevive ? 53 : 54, new String[]{Main.getString(63 + nameIndex)}), 150, GameScreen2.smallFont);
                        break;
                    }
                    if (partnerRevived) {
                        messageLines = GameScreen.wrapText(Main.formatString(55, new String[]{Main.getString(63 + nameIndex)}), 150, GameScreen2.smallFont);
                        break;
                    }
                    messageLines = GameScreen.wrapText(Main.getString(56), 150, GameScreen2.smallFont);
                    partnerRevived = false;
                    break;
                }
            default:
                break;
        }
        statusStartTime = GameScreen.frameCounter;
        if (game.screenState == 4 && game.autoRefresh) {
            game.repaintNow();
        }
    }

    /**
     * Drops the select-screen images before play starts or before returning to the menu.
     */
    public void releaseMenuResources() {
        bigDigits = null;
        bigPortraits = null;
        screenBorder = null;
        charHolder = null;
        smallCharHolder = null;
        charSlot = null;
        uiIcons = null;
        gaugeSprite = null;
        gridSprite = null;
        selectorSlot = null;
        weaponSprites = null;
    }

    /**
     * Draws the tiles that overlap the view, with one extra column and row on each side, clamped
     * to the map. For example, cameraX 100 gives columns 3 to 11: 100 / 24 - 1 = 3, and (100 +
     * 176) / 24 + 1 = 12 as the exclusive end. The shake offsets move every tile.
     */
    public void drawMap(Graphics graphics) {
        int startCol = cameraX / 24 - 1;
        int startRow = cameraY / 24 - 1;
        int endCol = (Math.abs(cameraX) + 176) / 24 + 1;
        int endRow = (Math.abs(cameraY) + viewHeight) / 24 + 1;
        if (endCol > mapWidth) {
            endCol = mapWidth;
        }
        if (endRow > mapHeight) {
            endRow = mapHeight;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        for (int col = startCol; col < endCol; col++) {
            for (int row = startRow; row < endRow; row++) {
                drawTileX = col;
                drawTileY = row;
                int tile = tileGrid[col][row] & 0xfff;
                tileSprites[tileFrameMap[tile]].draw(graphics, col * 24 - cameraX + shakeX, row * 24 - cameraY + shakeY);
            }
        }
        // The icon image is drawn at the fixed map position (240, 192), so it scrolls with the
        // tiles.
        graphics.drawImage(GameScreen.iconImage, 240 - cameraX, 192 - cameraY, 20);
    }

    /**
     * Moves the camera toward its target each frame by the remaining distance shifted right by
     * shift, clamped to the map. It marks the camera settled when it reaches the target, hits a
     * map edge, or the step becomes 0 on an axis. For example, with shift 3, 80 pixels away gives
     * a 10-pixel step. The arithmetic shift rounds down, so a positive gap smaller than 2 to the
     * power shift gives step 0 and settles short, while a negative gap keeps stepping by -1 until
     * it arrives.
     */
    public void scrollCamera(int shift) {
        if (!cameraSettled) {
            int targetX = cameraTargetX >> 8;
            int targetY = cameraTargetY >> 8;
            int clampedX = 0;
            int clampedY = 0;
            if (cameraX == targetX && cameraY == targetY) {
                cameraSettled = true;
            } else {
                // move a fraction of the remaining distance each frame
                int stepX = targetX - cameraX >> shift;
                int stepY = targetY - cameraY >> shift;
                cameraX += stepX;
                cameraY += stepY;
                if (cameraX > mapWidth * 24 - 176) {
                    cameraX = mapWidth * 24 - 176;
                    clampedX = 1;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                    clampedX = 1;
                }
                if (cameraY > mapHeight * 24 - viewHeight) {
                    cameraY = mapHeight * 24 - viewHeight;
                    clampedY = 1;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                    clampedY = 1;
                }
                Actor.cameraX = cameraX;
                Actor.cameraY = cameraY;
                if ((cameraX == targetX || clampedX != 0 || stepX == 0) && (cameraY == targetY || clampedY != 0 || stepY == 0)) {
                    cameraSettled = true;
                }
            }
        }
    }

    /**
     * Loads the shop images from res_2, each group only when it is missing. When the pack has no
     * big portraits, the small ones stand in, hasBigPortraits is cleared, and the small holder is
     * loaded for the smaller layout. Errors are swallowed and the pack is closed either way.
     */
    public void loadShopResources() {
        GameScreen.openResourcePack("/res_2.bin");
        try {
            if (bigDigits == null) {
                bigDigits = new Sprite("bigGoldFont.png").split(7, 10);
            }
            if (bigPortraits == null) {
                byte[] data = GameScreen.readResource("portraitsBig.png");
                if (data != null) {
                    bigPortraits = new Sprite(data).split(36, 36);
                } else {
                    if (portraits == null) {
                        byte[] smallData = GameScreen.readResource("portraits.png");
                        portraits = new Sprite(smallData).split(10, 17);
                    }
                    bigPortraits = portraits;
                    hasBigPortraits = false;
                }
            }
            if (screenBorder == null || charHolder == null) {
                screenBorder = new Sprite("uiScreenBorder.png").split(12, 13);
                borderHeight = (GameScreen2.smallLineHeight >= screenBorder[0].height ? GameScreen2.smallLineHeight + 2 : screenBorder[0].height + 2) + 0;
                charHolder = new Sprite("uiScreenCharHolder.png");
                if (!hasBigPortraits) {
                    smallCharHolder = new Sprite("uiScreenCharHolderSmall.png");
                }
                charSlot = new Sprite("uiScreenCharSlot.png");
                uiIcons = new Sprite("uiScreenIcons.png").split(12, 15);
                gaugeSprite = new Sprite("uiScreenGauge.png");
                selectorSlot = new Sprite("uiScreenSelectorSlot.png");
            }
        } catch (Exception ex) {}
        GameScreen.closeResourceStream(true);
        game.soundState = 1;
    }

    /**
     * Draws the screen for the current state. Nothing is drawn until ready is 1, and any exception
     * silently ends the frame's drawing. States 4, 5, 9, 13 and 14 show only the game; states 1, 3
     * and 10 add the status title near the middle of the view.
     */
    public void paint(Graphics graphics) {
        try {
            System.out.println(new StringBuffer().append("EE = ").append(state).toString());
            if (ready == 1) {
                switch (state) {
                    case 0:
                        GameScreen2.setDrawColor(graphics, 0);
                        graphics.fillRect(0, 0, 176, 208);
                        game.drawTitle(graphics, statusText, game.menuY);
                        game.drawRadioDots(graphics);
                        break;
                    case 1:
                    case 3:
                    case 10:
                        {
                            drawGame(graphics);
                            int messageY = (viewHeight >> 1) - ((game.menuBorders[0].height << 1) + game.rowHeight >> 1);
                            game.drawTitle(graphics, statusText, messageY + (screenOffsetY >> 1));
                            break;
                        }
                    case 4:
                    case 5:
                    case 9:
                    case 13:
                    case 14:
                        drawGame(graphics);
                        break;
                    case 7:
                        drawResults(graphics);
                        break;
                    case 8:
                        drawCharacterSelect(graphics);
                        break;
                    case 11:
                        drawShop(graphics);
                        break;
                    case 12:
                        drawMessage(graphics);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Same fallback as the shop loader. characterCount comes from GameScreen2.characterOrder,
     * else 4.
     */
    public void loadSelectResources() {
        GameScreen.openResourcePack("/res_2.bin");
        try {
            if (bigDigits == null) {
                bigDigits = new Sprite("bigGoldFont.png").split(7, 10);
            }
            if (portraits == null) {
                portraits = new Sprite("portraits.png").split(10, 17);
            }
            if (bigPortraits == null) {
                byte[] data = GameScreen.readResource("portraitsBig.png");
                if (data != null) {
                    bigPortraits = new Sprite(data).split(36, 36);
                } else {
                    bigPortraits = portraits;
                    hasBigPortraits = false;
                }
            }
            if (tokenSprites == null) {
                tokenSprites = new Sprite("tokens.png").split(12, 12);
            }
            if (screenBorder == null) {
                screenBorder = new Sprite("uiScreenBorder.png").split(12, 13);
                borderHeight = (GameScreen2.smallLineHeight >= screenBorder[0].height ? GameScreen2.smallLineHeight + 2 : screenBorder[0].height + 2) + 0;
                charHolder = new Sprite("uiScreenCharHolder.png");
                smallCharHolder = new Sprite("uiScreenCharHolderSmall.png");
                charSlot = new Sprite("uiScreenCharSlot.png");
                uiIcons = new Sprite("uiScreenIcons.png").split(12, 15);
                gaugeSprite = new Sprite("uiScreenGauge.png");
                gridSprite = new Sprite("uiScreenGrid.png");
                selectorSlot = new Sprite("uiScreenSelectorSlot.png");
                // The weapon images are 54 x 18 frames, indexed by menuSelection on the select
                // screen.
                weaponSprites = new Sprite("uiScreenWeapons.png").split(54, 18);
            }
        } catch (Exception ex) {}
        GameScreen.closeResourceStream(true);
        if (GameScreen2.characterOrder != null) {
            characterCount = GameScreen2.characterOrder.length;
        } else {
            characterCount = 4;
        }
        game.soundState = 1;
    }

    /**
     * Eases the camera by half the remaining distance per frame; for example, 40 pixels become 20,
     * then 10.
     */
    public void stepCamera() {
        scrollCamera(1);
    }

    /**
     * Reads game.desc. It starts with the tileset and level counts. Then, per tileset: its id,
     * level count, image name, frames per layer, and lists of walkable, slope and flagged frames,
     * followed by that tileset's levels. After that come the enemy types, the character types, the
     * projectile image name and the weapon tables per unit type. Tileset and level ids in the file
     * start at 1 and are stored at id - 1. Any read error is printed and leaves the tables only as
     * far as they were filled.
     */
    public void loadGameDesc() {
        try {
            DataInputStream stream = new DataInputStream(GameScreen.openResource("game.desc"));
            byte tilesetCount = stream.readByte();
            byte levelCount = stream.readByte();
            tilesetLevelCounts = new byte[tilesetCount];
            tilesetImageNames = new String[tilesetCount];
            levelEnemyMap = new byte[levelCount][0];
            levelTilesets = new byte[levelCount];
            levelFiles = new String[levelCount];
            tileFlags = new byte[tilesetCount][0];
            // advanceFrame is called between sections while the description loads.
            game.advanceFrame();
            for (int set = 0; set < tilesetCount; set++) {
                byte tilesetId = stream.readByte();
                byte levelsInSet = stream.readByte();
                tilesetImageNames[tilesetId - 1] = stream.readUTF();
                byte framesPerLayer = stream.readByte();
                game.advanceFrame();
                // Tile indices span four height layers as frame + layer * framesPerLayer. For
                // example, with 10 frames per layer, tile 23 is frame 3 on layer 2.
                int tileCount = framesPerLayer * 4;
                tileFrameMap = new byte[tileCount];
                for (int tile = 0; tile < tileCount; tile++) {
                    tileFrameMap[tile] = (byte) (tile % framesPerLayer);
                }
                // each frame exists once per height layer, stored in bits 2 and 3
                tileFlags[tilesetId - 1] = new byte[tileCount];
                for (int tile = 0; tile < tileFlags[tilesetId - 1].length; tile++) {
                    tileFlags[tilesetId - 1][tile] = 0;
                    if (tile / framesPerLayer == 0) {
                        tileFlags[tilesetId - 1][tile] |= 0;
                        tileFlags[tilesetId - 1][tile] |= 0;
                    } else if (tile / framesPerLayer == 1) {
                        tileFlags[tilesetId - 1][tile] |= 4;
                        tileFlags[tilesetId - 1][tile] |= 0;
                    }
                    if (tile / framesPerLayer == 2) {
                        tileFlags[tilesetId - 1][tile] |= 0;
                        tileFlags[tilesetId - 1][tile] |= 8;
                    } else if (tile / framesPerLayer == 3) {
                        tileFlags[tilesetId - 1][tile] |= 4;
                        tileFlags[tilesetId - 1][tile] |= 8;
                    }
                }
                // The walkable, slope and 0x40 lists each name a frame once, and the flag is set
                // on that frame in all four layers.
                byte walkableCount = stream.readByte();
                for (int n = 0; n < walkableCount; n++) {
                    byte frame = stream.readByte();
                    tileFlags[tilesetId - 1][frame] |= 2;
                    tileFlags[tilesetId - 1][frame + framesPerLayer] |= 2;
                    tileFlags[tilesetId - 1][frame + framesPerLayer * 2] |= 2;
                    tileFlags[tilesetId - 1][frame + framesPerLayer * 3] |= 2;
                }
                byte slopeCount = stream.readByte();
                for (int n = 0; n < slopeCount; n++) {
                    byte frame = stream.readByte();
                    tileFlags[tilesetId - 1][frame] |= 0x10;
                    tileFlags[tilesetId - 1][frame + framesPerLayer] |= 0x10;
                    tileFlags[tilesetId - 1][frame + framesPerLayer * 2] |= 0x10;
                    tileFlags[tilesetId - 1][frame + framesPerLayer * 3] |= 0x10;
                }
                byte blockingCount = stream.readByte();
                for (int n = 0; n < blockingCount; n++) {
                    byte frame = stream.readByte();
                    tileFlags[tilesetId - 1][frame] |= 0x40;
                    tileFlags[tilesetId - 1][frame + framesPerLayer] |= 0x40;
                    tileFlags[tilesetId - 1][frame + framesPerLayer * 2] |= 0x40;
                    tileFlags[tilesetId - 1][frame + framesPerLayer * 3] |= 0x40;
                }
                tilesetLevelCounts[tilesetId - 1] = levelsInSet;
                for (int remaining = levelsInSet; remaining > 0; remaining--) {
                    byte levelId = stream.readByte();
                    String fileName = stream.readUTF();
                    byte mappingCount = stream.readByte();
                    // Level ids start at 1. Each level records its tileset, its file and a map
                    // from spawner slot to enemy type.
                    levelTilesets[levelId - 1] = (byte) (tilesetId - 1);
                    levelFiles[levelId - 1] = fileName;
                    levelEnemyMap[levelId - 1] = new byte[mappingCount];
                    for (int n = 0; n < mappingCount; n++) {
                        byte slot = stream.readByte();
                        byte enemyType = stream.readByte();
                        levelEnemyMap[levelId - 1][slot] = enemyType;
                    }
                }
            }
            byte enemyTypeCount = stream.readByte();
            Actor.enemyImageNames = new String[enemyTypeCount];
            Actor.hitboxTable = new byte[enemyTypeCount][4];
            Actor.enemyStats = new int[enemyTypeCount][8];
            Actor.enemyFrames = new byte[enemyTypeCount][2][0];
            Actor.enemyMoveFrames = new byte[enemyTypeCount][0];
            enemySprites = new Sprite[enemyTypeCount][0];
            enemyFrameSizes = new byte[enemyTypeCount][2];
            for (int n = 0; n < enemyTypeCount; n++) {
                byte enemyType = stream.readByte();
                Actor.enemyImageNames[enemyType] = stream.readUTF();
                byte firstCount = stream.readByte();
                Actor.enemyFrames[enemyType][0] = new byte[firstCount];
                for (int f = 0; f < firstCount; f++) {
                    Actor.enemyFrames[enemyType][0][f] = stream.readByte();
                }
                byte secondCount = stream.readByte();
                Actor.enemyFrames[enemyType][1] = new byte[secondCount];
                for (int f = 0; f < secondCount; f++) {
                    Actor.enemyFrames[enemyType][1][f] = stream.readByte();
                }
                byte sequenceCount = stream.readByte();
                Actor.enemyMoveFrames[enemyType] = new byte[sequenceCount];
                for (int f = 0; f < sequenceCount; f++) {
                    Actor.enemyMoveFrames[enemyType][f] = stream.readByte();
                }
                Actor.enemyStats[enemyType][6] = stream.readByte();
                Actor.enemyStats[enemyType][7] = stream.readByte();
                Actor.hitboxTable[enemyType][0] = (byte) GameScreen.scaleValue(stream.readByte());
                Actor.hitboxTable[enemyType][1] = (byte) GameScreen.scaleValue(stream.readByte());
                Actor.hitboxTable[enemyType][2] = (byte) GameScreen.scaleValue(stream.readByte());
                Actor.hitboxTable[enemyType][3] = (byte) GameScreen.scaleValue(stream.readByte());
                // Enemy stat 0 is a speed. The byte is divided by 10 before it becomes 8.8 fixed
                // point; for example, 25 gives 2 << 8 = 512 before scaling.
                Actor.enemyStats[enemyType][0] = GameScreen.scaleValue(stream.readByte() / 10 << 8);
                Actor.enemyStats[enemyType][1] = stream.readByte();
                Actor.enemyStats[enemyType][2] = stream.readByte();
                Actor.enemyStats[enemyType][3] = stream.readByte();
                Actor.enemyStats[enemyType][4] = stream.readByte();
                Actor.enemyStats[enemyType][5] = stream.readByte();
                enemyFrameSizes[enemyType][0] = (byte) GameScreen.scaleValue(stream.readByte());
                enemyFrameSizes[enemyType][1] = (byte) GameScreen.scaleValue(stream.readByte());
            }
            game.advanceFrame();
            byte characterTypes = stream.readByte();
            Actor.unitNames = new String[characterTypes];
            Actor.unitHitboxes = new byte[characterTypes][4];
            Actor.unitStats = new int[characterTypes][7][0];
            Actor.unitFrames = new byte[characterTypes][2][0];
            Actor.unitMoveFrames = new byte[characterTypes][0];
            Actor.unitWeapons = new byte[characterTypes][0];
            characterFrameSizes = new byte[characterTypes][2];
            for (int n = 0; n < characterTypes; n++) {
                byte character = stream.readByte();
                Actor.unitNames[character] = stream.readUTF();
                byte unitType = stream.readByte();
                byte firstCount = stream.readByte();
                Actor.unitFrames[character][0] = new byte[firstCount];
                for (int f = 0; f < firstCount; f++) {
                    Actor.unitFrames[character][0][f] = stream.readByte();
                }
                byte secondCount = stream.readByte();
                Actor.unitFrames[character][1] = new byte[secondCount];
                for (int f = 0; f < secondCount; f++) {
                    Actor.unitFrames[character][1][f] = stream.readByte();
                }
                byte sequenceCount = stream.readByte();
                Actor.unitMoveFrames[character] = new byte[sequenceCount];
                for (int f = 0; f < sequenceCount; f++) {
                    Actor.unitMoveFrames[character][f] = stream.readByte();
                }
                // Column 6 holds one byte read before the hitbox; columns 0 to 4 follow as
                // per-level lists, and column 5 keeps the unit type.
                Actor.unitStats[character][6] = new int[]{stream.readByte()};
                Actor.unitHitboxes[character][0] = (byte) GameScreen.scaleValue(stream.readByte());
                Actor.unitHitboxes[character][1] = (byte) GameScreen.scaleValue(stream.readByte());
                Actor.unitHitboxes[character][2] = (byte) GameScreen.scaleValue(stream.readByte());
                Actor.unitHitboxes[character][3] = (byte) GameScreen.scaleValue(stream.readByte());
                // five stats, one value per stat level; stat 1 is speed in fixed point
                for (int stat = 0; stat < 5; stat++) {
                    byte levelCountForStat = stream.readByte();
                    Actor.unitStats[character][stat] = new int[levelCountForStat];
                    for (int lv = 0; lv < levelCountForStat; lv++) {
                        int value = stream.readByte();
                        if (stat == 1) {
                            // Speed becomes 8.8 fixed point; for example, a byte of 3 becomes 768
                            // before scaling.
                            value = GameScreen.scaleValue(value << 8);
                        }
                        Actor.unitStats[character][stat][lv] = value;
                    }
                }
                Actor.unitStats[character][5] = new int[]{unitType};
                byte weaponCount = stream.readByte();
                Actor.unitWeapons[character] = new byte[weaponCount];
                for (int f = 0; f < weaponCount; f++) {
                    Actor.unitWeapons[character][f] = stream.readByte();
                }
                characterFrameSizes[character][0] = (byte) GameScreen.scaleValue(stream.readByte());
                characterFrameSizes[character][1] = (byte) GameScreen.scaleValue(stream.readByte());
            }
            game.advanceFrame();
            Actor.projectileImageName = stream.readUTF();
            byte unitTypeCount = stream.readByte();
            Actor.piercingTable = new byte[unitTypeCount][2];
            Actor.weaponLevels = new byte[unitTypeCount][0][0];
            for (int n = 0; n < unitTypeCount; n++) {
                byte unitType = stream.readByte();
                Actor.piercingTable[unitType][0] = stream.readByte();
                Actor.piercingTable[unitType][1] = stream.readByte();
                // piercingTable[unitType][1] is the number of weapon levels of the unit type. Each
                // weapon level has four bytes, and byte 1 is a range later multiplied by 24.
                Actor.weaponLevels[unitType] = new byte[Actor.piercingTable[unitType][1]][4];
                for (int a = 0; a < Actor.piercingTable[unitType][1]; a++) {
                    // Each row names its own weapon level, so the rows may come in any order but
                    // must stay below the level count.
                    byte weaponLevel = stream.readByte();
                    Actor.weaponLevels[unitType][weaponLevel][0] = stream.readByte();
                    Actor.weaponLevels[unitType][weaponLevel][1] = stream.readByte();
                    Actor.weaponLevels[unitType][weaponLevel][2] = stream.readByte();
                    Actor.weaponLevels[unitType][weaponLevel][3] = stream.readByte();
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
