/*
 * Runs a tank-combat game as a MIDlet on a 176x208 full-screen Nokia canvas. The outer class holds
 * the state shared by all screens, saves and loads progress, and copies mission data from text
 * scripts into the battle object. The inner canvas runs a thread that repaints every 50 ms, or
 * every 80 ms in battle, and advances the battle during live play. Each paint counts frames,
 * resets frame and subState when screenState changes, and hands off to a per-screen draw method
 * that steps through subState and frame. Key handlers only change screenState, subState and
 * selection fields, so input reaches the drawing code through those shared fields; menu options
 * take their target subState from script values.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Its public fields are the shared state that the inner canvas reads and
 * writes from both the key handlers and the paint thread.
 */
public class MetalCombat extends MIDlet
{

    /**
     * Builds the helpers and sets the initial state. The canvas and thread stay null until
     * startApp. The battle object gets the same ImageBank as the menus, so images released here
     * also disappear from the battle.
     */
    public MetalCombat()
    {
        cursor = 1;
        screenState = 0;
        weaponKind = 0;
        needsRedraw = false;
        introActive = true;
        repaintPending = false;
        inputLocked = false;
        random = new Random();
        sound = new SoundManager(this);
        backSubState = 0;
        frame = 0;
        // Starting at -1 makes the first paint see a screen change from screen 0, which resets
        // frame and subState before the boot logo draws.
        lastScreen = -1;
        subState = 0;
        lastSubState = -1;
        // soundOn and musicOn are 0/1 flags that the menus flip with 1 - value. Only musicOn is
        // written to the save store.
        soundOn = 1;
        musicOn = 1;
        canvas = null;
        progress = new PlayerStats();
        renderer = new ImageBank();
        script = new TextScript();
        battle = new TankBattle(this, renderer);
        // Indexed by 1 - soundOn in drawList, so soundOn 1 shows the first label and soundOn 0 the
        // second.
        optionLabels = new String[] {
            "con", "sin"
        };
        thread = null;
    }

    /**
     * Opens the "ZR" store with its second argument true, then writes the progress record followed
     * by musicOn. loadState reads the fields back in this same order, so the two must change
     * together. If open returns false, nothing is written and no error is reported.
     */
    public void saveState()
    {
        SaveStore savestore = new SaveStore();
        if(savestore.open("ZR", true))
        {
            progress.writeTo(savestore);
            savestore.writeInt(musicOn);
            savestore.close();
        }
    }

    public void pauseApp()
    {
        canvas.clearState();
    }

    /**
     * Draws a soft-key label on a black box in the bottom strip (y 198, 10 px high), allowing 6 px
     * per character. The left key starts at x 0; the right key ends at x 176. Example "OK": c =
     * 12, so the box starts at 160 with width 16, and the text starts at 162. The clip is reset to
     * the full canvas first because callers often leave it narrowed.
     */
    public void drawSoftKey(Graphics g, String s, boolean left)
    {
        int c = s.length() * 6;
        g.setColor(0);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        if(left)
        {
            g.fillRect(0, 198, c + 4, 10);
            renderer.drawText(g, 2, 199, s, 0);
        } else
        {
            g.fillRect(172 - c, 198, c + 4, 10);
            renderer.drawText(g, 174 - c, 199, s, 0);
        }
    }

    /**
     * Mirrors saveState: it reads progress and then musicOn, and rebuilds the equipped loadout
     * from the script tables after the progress fields are restored. If there is no store it
     * returns false and leaves every field unchanged.
     */
    public boolean loadState()
    {
        SaveStore savestore = new SaveStore();
        if(savestore.open("ZR", false))
        {
            progress.readFrom(savestore);
            progress.loadLoadout(script);
            musicOn = savestore.readInt();
            savestore.close();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Loads the script named "ms" plus the mission number (mission 3 reads "ms3") and copies its
     * sections into the battle. Section 1 holds the timer, kill goals, lock mode and compensation.
     * Sections 2 and 3 hold a name line plus hp, shot damage and image set for the two enemy
     * kinds. Section 4 holds the waypoint, 10 the level name and 5 the cutscene number. Callers
     * pass progress.level + 1, so level 0 uses "ms1".
     */
    public void loadMission(int mission)
    {
        script.loadText((new StringBuffer()).append("ms").append(mission).toString());
        script.selectSection(1);
        battle.endTimer = script.values[0];
        battle.killGoalB = script.values[1];
        battle.killGoalA = script.values[2];
        battle.lockMode = script.values[3];
        battle.compensation = script.values[4];
        script.selectSection(2);
        battle.nameB = script.readLine();
        battle.hpB = script.values[0];
        battle.shotDamageB = script.values[1];
        battle.imageSetB = script.values[2];
        script.selectSection(3);
        battle.nameA = script.readLine();
        battle.hpA = script.values[0];
        battle.shotDamageA = script.values[1];
        battle.imageSetA = script.values[2];
        script.selectSection(4);
        battle.waypointX = script.values[0];
        battle.waypointY = script.values[1];
        script.selectSection(10);
        battle.levelName = script.readLine();
        script.selectSection(5);
        battle.cutscene = script.values[0];
    }

    /**
     * Checks for a save by opening the "ZR" store without creating it and closing it at once. It
     * reads no data.
     */
    public boolean hasSave()
    {
        SaveStore savestore = new SaveStore();
        if(savestore.open("ZR", false))
        {
            savestore.close();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Delegates to the canvas. releaseResources is empty, so the loop thread is not stopped here.
     */
    public void destroyApp(boolean flag)
    {
        canvas.releaseResources();
    }

    /**
     * Paints the background strip behind the soft-key labels across the bottom 10 px. drawSoftKey
     * then draws the labels on top of it.
     */
    public void drawSoftKeyBar(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        renderer.drawStripedBar(g, 0, 198, 176, 10, 8530, 0);
    }

    /**
     * On a resume the thread already exists, so it only puts the canvas back on screen. On the
     * first start it loads images before creating the canvas, then starts the repaint loop thread.
     */
    public void startApp()
    {
        if(thread != null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        renderer.loadImages();
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(canvas);
        thread.start();
    }

    /**
     * Shop list cursor kept in the range 1..8 by the shop key handling. drawItemImage shows item
     * cursor, except that cursor 8 shows item 7.
     */
    public int cursor;
    /**
     * Active screen number, chosen in paint: 0 boot logo, 3 intro, 5 start menu, 1 start screen,
     * 10 menu, 13 battle submenu, 14 pause, 8/9 briefing, 25 battle, 12 shop, 2 new game, 11 info,
     * 27 ending, 6 mission clear, 7 mission failure.
     */
    public int screenState;
    public int weaponKind;
    public boolean needsRedraw;
    public boolean introActive;
    public boolean repaintPending;
    /**
     * Set while drawFade plays, so keyPressed drops every key until the fade finishes at frame 4;
     * drawEnd also clears it.
     */
    public boolean inputLocked;
    public boolean firstFrame;
    public boolean showSoundLabel;
    public boolean menuReady;
    public Random random;
    public SoundManager sound;
    public int logoX;
    public int logoY;
    public int backSubState;
    /**
     * Tells the intro and shop drawing that the highlighted row or item panel must be redrawn; the
     * code that does the redraw clears it.
     */
    public boolean imageDirty;
    public boolean redrawWeapon;
    public boolean confirmShown;
    /**
     * Number of paints since the last change of screen or subState. handleMenuKey sets it to -1 so
     * the next paint brings it to 0.
     */
    public int frame;
    public int lastScreen;
    /**
     * Step within the current screen. Values above 0 usually name a script section, and
     * lastSubState lets paint detect a change and restart frame at 0.
     */
    public int subState;
    public int lastSubState;
    /**
     * The battle keeps running while this is 25. drawBattle leaves for this screen once it holds
     * any other value, and the submenu's quit option sets it to 5.
     */
    public int pendingScreen;
    public int soundOn;
    public int musicOn;
    public GameCanvas canvas;
    public PlayerStats progress;
    public ImageBank renderer;
    public TextScript script;
    public TankBattle battle;
    public String optionLabels[];
    public Thread thread;

    /**
     * Screen, input and loop implementation. Every draw method runs inside paint, and keyPressed
     * only edits the shared state that those methods read on the next paint.
     */
    class GameCanvas extends FullCanvas
        implements Runnable
    {

        /**
         * Mission failure screen, using the "mfail" script. Substate 0 fades in, 1 shows the level
         * name with the failure page, 2 retries the battle and 999 returns to the start menu.
         * Other values are option targets taken from the script.
         */
        public void drawFailure(Graphics g)
        {
            // Static screens draw only on the first paint of each subState and skip later paints,
            // so the menu page stays on the canvas until a key moves subState.
            if(subState > 0 && frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                break;

            case 0:
                // Work done once on entry: battle images are released and the failure text is
                // loaded before the page is drawn. drawFade then moves to subState 1 at frame 4.
                if(frame == 0)
                {
                    renderer.releaseBattleImages();
                    script.loadText("mfail");
                    drawSoftKeyBar(g);
                    drawSoftKey(g, "OK", false);
                }
                drawFade(g);
                return;

            case 1:
                g.setColor(0xff0000);
                g.drawString((new StringBuffer()).append(battle.levelName).append(" fail").toString(), 10, 20, Graphics.TOP | Graphics.LEFT);
                // A negative end timer jumps straight to page 3 of the failure script instead of
                // the page chosen by the player.
                if(battle.endTimer < 0)
                {
                    subState = 3;
                }
                break;

            case 999:
                screenState = 5;
                return;

            case 2:
                screenState = 25;
                return;
            }
            // Lists the script section numbered by the current subState 40 px down; its numbered
            // options lead to the next subState through handleMenuKey.
            drawPage(g, subState, 40);
        }

        /**
         * Screen 2 handler: resets progress, rebuilds the default loadout from the scripts and
         * returns to the start menu.
         */
        public void startNewGame(Graphics g)
        {
            progress.startNewGame();
            progress.loadLoadout(script);
            screenState = 5;
        }

        /**
         * Applies one key press to the shared state, based on the current screen. Negative codes
         * are Nokia key codes: -1 up, -2 down, -3 left, -4 right, -5 centre, -6 left soft key, -7
         * right soft key. Nothing is drawn here; each change shows on the next paint.
         */
        public void keyPressed(int keycode)
        {
            // The game action is worked out before the lock check but is only used by
            // handleMenuKey for menu navigation.
            int action = getGameAction(keycode);
            if(inputLocked)
            {
                return;
            }
            switch(screenState)
            {
            default:
                break;

            case 3:
                // Keys are ignored during the first 8 frames of the title animation so it cannot
                // be skipped at once.
                if(subState == 0 && frame <= 7)
                {
                    return;
                }
                // Any key dismisses the no-saved-game notice and returns to the selection row,
                // restarting the highlight at the first row.
                if(subState == 3)
                {
                    subState = 2;
                    selected = 0;
                } else
                {
                    switch(keycode)
                    {
                    case -7:
                    case -5:
                        // Select in subState 1 starts a new game only after frame 9, when the
                        // sliding buttons have reached their final positions.
                        if(subState == 1 && selected == 0 && frame > 9)
                        {
                            renderer.releaseBattleImages();
                            screenState = 2;
                        }
                        // After drawIntro has drawn the highlight, selected is 1 on the first row
                        // or 3 on the second. Value 1 starts a new game; any other value tries to
                        // continue.
                        if(subState == 2)
                        {
                            if(selected == 1)
                            {
                                renderer.releaseBattleImages();
                                screenState = 2;
                                selected = 0;
                            } else
                            if(hasSave())
                            {
                                // Continuing restores the save and opens screen 9, which plays the
                                // briefing only if it has not yet been shown for the saved level.
                                loadState();
                                screenState = 9;
                                selected = 0;
                            } else
                            {
                                subState = 3;
                            }
                        }
                        break;

                    // Down/right switches rows. selected 0 or 1 becomes 2 and 3 becomes 0, and
                    // drawIntro then adds one. Trace: 1 → 2 → drawn as 3; pressing again gives 3 →
                    // 0 → drawn as 1.
                    case -4:
                    case -2:
                        if(subState == 1)
                        {
                            subState++;
                        }
                        if(selected == 0 || selected == 1)
                        {
                            selected = 2;
                        }
                        if(selected == 3)
                        {
                            selected = 0;
                        }
                        break;

                    // Up/left also switches rows. Trace: selected 1 → 0 → swapped to 2 → drawn as
                    // 3; selected 3 → 2 → swapped to 0 → drawn as 1.
                    case -3:
                    case -1:
                        if(subState == 1)
                        {
                            subState++;
                        }
                        selected--;
                        if(selected == 0)
                        {
                            selected = 2;
                        } else
                        if(selected == 2)
                        {
                            selected = 0;
                        }
                        break;
                    }
                }
                // The first key after the animation loads the button images and moves to the
                // slide-in. Load failures are ignored, so any image that fails to load keeps its
                // previous value.
                if(subState == 0)
                {
                    try
                    {
                        renderer.newImage = Image.createImage("/images/new.png");
                        renderer.newImage1 = Image.createImage("/images/new1.png");
                        renderer.continueImage = Image.createImage("/images/continue.png");
                        renderer.continueImage1 = Image.createImage("/images/continue1.png");
                        renderer.unusedImage = Image.createImage("/images/no.png");
                    }
                    catch(Exception e) { }
                    subState++;
                }
                imageDirty = true;
                return;

            case 1:
            case 10:
                // The left soft key means back. On screen 1 it goes to subState 10, which
                // drawStartScreen turns into a new game. On screen 10 it follows the help page
                // rules below, and otherwise returns to the page's backSubState.
                if(keycode == -6)
                {
                    if(screenState == 1)
                    {
                        subState = 10;
                        return;
                    }
                    // The first page of each help chapter goes back to the help index, subState
                    // 50.
                    if(subState == 100 || subState == 200 || subState == 300 || subState == 400)
                    {
                        subState = 50;
                        return;
                    }
                    // Later help pages (101, 201, 301-304, 401-405) step back one page, for
                    // example 303 → 302. Any other page uses backSubState when it is positive.
                    if(subState != 101 && subState != 201 && (subState < 301 || subState > 304) && (subState < 401 || subState > 405))
                    {
                        if(backSubState > 0)
                        {
                            subState = backSubState;
                            return;
                        }
                    } else
                    {
                        subState--;
                        return;
                    }
                } else
                {
                    handleMenuKey(keycode, action);
                    return;
                }
                break;

            case 2:
                // Any key on screen 2 does the same as startNewGame: reset progress, load the
                // loadout and return to the start menu.
                progress.startNewGame();
                progress.loadLoadout(script);
                screenState = 5;
                return;

            case 5:
                // Substate 7 is the interactive start menu after the slide-in. Select opens screen
                // 8 + selected, so rows 0..4 map to briefing 8, briefing-or-battle 9, menu 10,
                // info 11 and shop 12. The left soft key jumps straight to screen 9.
                if(subState == 7)
                {
                    switch(keycode)
                    {
                    case -7:
                    case -5:
                        screenState = 8 + selected;
                        return;

                    case -6:
                        screenState = 9;
                        return;

                    case -4:
                    case -2:
                        // selected may go outside 0..4 here; drawStartMenu wraps it when it
                        // redraws the highlight.
                        selected++;
                        needsRedraw = true;
                        return;

                    case -3:
                    case -1:
                        selected--;
                        needsRedraw = true;
                        return;
                    }
                }
                break;

            case 6:
                // On the clear screen, subState 2 waits for a key before the cutscene runs in 3,
                // and 4 waits before 5 moves on to the next level.
                if(subState == 2 || subState == 4)
                {
                    subState++;
                    return;
                }
                break;

            case 12:
                // On the shop screen, select, 1, 2 and the right soft key reset the cursor to the
                // first item. Those keys and the left soft key also hide the yes/no confirmation.
                if(keycode == KEY_NUM2 || keycode == -5 || keycode == KEY_NUM1 || keycode == -7)
                {
                    cursor = 1;
                }
                if(keycode == KEY_NUM2 || keycode == KEY_NUM1 || keycode == -5 || keycode == -7 || keycode == -6)
                {
                    if(confirmShown)
                    {
                        confirmShown = false;
                    }
                }
                if(subState == 100 || subState == 200 || subState == 300)
                {
                    // In the item lists 100/200/300, down moves the cursor through 1..8 and wraps
                    // 8 back to 1. Up wraps 1 to 8 and asks for the first item's panel to be
                    // redrawn.
                    switch(keycode)
                    {
                    case -2:
                        if(cursor == 8)
                        {
                            cursor = 1;
                        } else
                        {
                            // Trace: cursor 3 → 4 % 9 = 4. Because cursor 8 is handled above, the
                            // result is never 0.
                            cursor = ++cursor % 9;
                        }
                        break;

                    case -1:
                        if(cursor == 1)
                        {
                            cursor = 8;
                            redrawWeapon = true;
                        } else
                        {
                            // Adding 9 before subtracting keeps the remainder positive. Trace:
                            // cursor 3 → 12 → 11 → 11 % 9 = 2.
                            cursor += 9;
                            cursor--;
                            cursor = cursor % 9;
                        }
                        break;
                    }
                }
                imageDirty = true;
                // fall through

            case 7:
            case 11:
                // Shared by failure, info and shop screens: the left soft key resets the cursor
                // and returns to backSubState, and any other key goes to menu navigation.
                if(keycode == -6)
                {
                    cursor = 1;
                    if(backSubState > 0)
                    {
                        subState = backSubState;
                        return;
                    }
                } else
                {
                    handleMenuKey(keycode, action);
                    return;
                }
                break;

            case 25:
                // Live battle controls, only in subState 4. Most actions have both an
                // arrow/soft-key code and a keypad code. The soft keys open the submenu (13) or
                // the pause screen (14), and 0 ends the mission through the clear screen (6).
                if(subState == 4)
                {
                    switch(keycode)
                    {
                    case -5:
                    case KEY_NUM5:
                    case KEY_NUM9:
                        battle.requestFire();
                        return;

                    case -1:
                        battle.setStrafe(true);
                        return;

                    case -2:
                    case KEY_NUM8:
                        battle.setStrafe(false);
                        return;

                    case -4:
                    case KEY_NUM6:
                        battle.setTurnDirection(false);
                        return;

                    case -3:
                    case KEY_NUM4:
                        battle.setTurnDirection(true);
                        return;

                    case -7:
                    case KEY_POUND:
                        screenState = 13;
                        return;

                    case -6:
                    case KEY_STAR:
                        screenState = 14;
                        return;

                    case 8:
                        battle.requestFire();
                        return;

                    case KEY_NUM2:
                        battle.setStrafe(true);
                        return;

                    case KEY_NUM3:
                        battle.setAcceleration(false);
                        return;

                    case KEY_NUM1:
                        battle.setAcceleration(true);
                        return;

                    case KEY_NUM7:
                        battle.toggleAutoFire();
                        return;

                    case KEY_NUM0:
                        screenState = 6;
                        return;
                    }
                }
                break;

            case 8:
            case 9:
                // Briefing pages: any key advances one page once the fade is over. 998 advances to
                // 999, which leaves the briefing.
                if(subState > 0)
                {
                    subState++;
                    return;
                }
                break;

            case 13:
                // showSoundLabel controls the label drawn beside option 2. It is hidden by
                // select-type keys while option 2 is not highlighted, or by 3/4 while it is.
                // Select, 1 and the soft keys in subState 2 show it again. The key is then handled
                // as ordinary menu input.
                if((keycode == -5 || keycode == -7 || keycode == KEY_NUM1 || keycode == KEY_NUM3 || keycode == KEY_NUM4 || keycode == KEY_NUM5) && (script.selectedOption != 2))
                {
                    showSoundLabel = false;
                }
                if(subState == 2 && (keycode == -7 || keycode == -5 || keycode == KEY_NUM1 || keycode == -6))
                {
                    showSoundLabel = true;
                }
                if(script.selectedOption == 2 && (keycode == KEY_NUM3 || keycode == KEY_NUM4))
                {
                    showSoundLabel = false;
                }
                handleMenuKey(keycode, action);
                return;

            case 14:
                // Right soft key or select turns pause subState 0 into 1, which drawPauseMenu uses
                // to resume the battle.
                if(keycode == -7 || keycode == -5)
                {
                    subState++;
                    return;
                }
                break;

            case 27:
                // Any key on the ending screen returns to the intro.
                screenState = 3;
                return;
            }
        }

        /**
         * Options and help menu for screens 10 and 1, driven by the "system" script and the
         * help0..help3 chapters. Loader states 99, 199, 299 and 399 load a chapter and step to its
         * first page. 11 saves, 21 loads, 30/33 and 40/43 show or flip sound and music, and 999
         * exits the MIDlet.
         */
        public void drawMenu(Graphics g)
        {
            if(subState > 0 && frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                break;

            case 999:
                destroyApp(false);
                notifyDestroyed();
                return;

            case 0:
                if(frame == 0)
                {
                    script.loadText("system");
                }
                drawFade(g);
                return;

            // Reloads the system text and jumps to page 1. On screen 10 that page is drawn in the
            // same paint; otherwise the method returns and page 1 draws on a later paint.
            case 500:
                script.loadText("system");
                subState = 1;
                if(screenState != 10)
                {
                    return;
                }
                break;

            case 1:
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawSoftKey(g, "OK", false);
                break;

            case 10:
            case 12:
            case 20:
            case 22:
                drawSoftKeyBar(g);
                drawSoftKey(g, "OK", false);
                break;

            case 11:
                // Saving happens as a side effect of drawing. subState 11 saves once and then
                // shows the confirmation page 12 in the same paint.
                saveState();
                subState = 12;
                break;

            case 21:
                // Loading restores progress and reloads the menu text, because loadState's loadout
                // step reuses the shared script. Without a save it shows page 23 instead.
                if(hasSave())
                {
                    loadState();
                    script.loadText("system");
                    subState = 22;
                } else
                {
                    subState = 23;
                }
                break;

            case 33:
                // 33 flips the sound flag and falls into 30, which selects page 31 or 32 for the
                // new state. For example soundOn 1 gives page 32.
                soundOn = 1 - soundOn;
                // fall through

            case 30:
                subState = 31 + soundOn;
                break;

            case 43:
                // Music works the same way: 43 flips musicOn and falls into 40, which shows page
                // 41 + musicOn.
                musicOn = 1 - musicOn;
                // fall through

            case 40:
                subState = 41 + musicOn;
                break;

            case 50:
                script.loadText("helpmain");
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawSoftKey(g, "OK", false);
                subState = 51;
                break;

            case 60:
                drawSoftKeyBar(g);
                drawSoftKey(g, "OK", false);
                break;

            case 70:
                screenState = 5;
                return;

            case 99:
                script.loadText("help0");
                subState++;
                break;

            case 100:
            case 200:
            case 300:
            case 400:
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawSoftKey(g, "SIGUIENTE", false);
                break;

            case 399:
                script.loadText("help3");
                subState++;
                break;

            case 299:
                script.loadText("help2");
                subState++;
                break;

            case 199:
                script.loadText("help1");
                subState++;
                break;

            case 101:
            case 201:
            case 304:
            case 405:
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawSoftKey(g, "OK", false);
                break;

            case 301:
            case 302:
            case 303:
            case 401:
            case 402:
            case 403:
            case 404:
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawSoftKey(g, "SIGUIENTE", false);
                break;
            }
            // Draws the page for whatever subState the cases above left, so a state that moves on,
            // such as 11 → 12, shows the new page at once.
            drawPage(g, subState, 15);
        }

        /**
         * Draws script section item as palette-coloured bitmap text, 11 px per line from y. A line
         * whose '=' sits at index 1 (for example "2=...") is option 2. optionCount becomes the
         * highest option seen, and the option equal to selectedOption is redrawn in palette 3 with
         * a cursor icon. backSubState takes the section's last value, and repaintPending is
         * cleared at the end.
         */
        public void drawTextScreen(Graphics g, int item, int i)
        {
            int j = 0;
            int y = i;
            drawItemImage(g, item);
            script.selectSection(item);
            script.optionCount = 0;
            // Each page sets its own back target, so the left soft key returns to the place this
            // page names.
            backSubState = script.lastValue;
            switch(palette)
            {
            case 0:
                g.setColor(0x690fa);
                break;

            case 1:
                g.setColor(0xff00);
                break;

            case 2:
                g.setColor(0xffff00);
                break;
            }
            String line;
            while((line = script.readLine()) != null)
            {
                renderer.drawText(g, 20, y, line, palette);
                // Every line after the first is clipped to the area above the soft-key strip at y
                // 198.
                g.setClip(0, 0, 176, 198);
                j = line.indexOf("=");
                if(j == 1)
                {
                    int optionIndex = -1;
                    try
                    {
                        // Only a single digit can sit before the '='. If parsing fails,
                        // optionIndex stays -1, which matches no option and does not raise
                        // optionCount.
                        optionIndex = Integer.parseInt(line.substring(0, j));
                    }
                    catch(Exception ex) { }
                    if(optionIndex > script.optionCount)
                    {
                        script.optionCount = optionIndex;
                    }
                    if(optionIndex == script.selectedOption)
                    {
                        renderer.drawText(g, 20, y, line, 3);
                        switch(palette)
                        {
                        case 0:
                            g.setColor(0x690fa);
                            g.drawImage(renderer.cursorImage0, 3, y - 2, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:
                            g.setColor(0xff00);
                            g.drawImage(renderer.cursorImage1, 3, y - 2, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 2:
                            g.setColor(0xffff00);
                            g.drawImage(renderer.cursorImage2, 3, y - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                    }
                }
                y += 11;
            }
            repaintPending = false;
        }

        /**
         * Records the page and its y position before drawing it as a text screen. paint uses the
         * recorded pair, through drawList, when repaintPending is set.
         */
        public void drawPageAt(Graphics g, int item, int i)
        {
            lastPageY = i;
            lastPage = item;
            drawTextScreen(g, item, i);
        }

        /**
         * Completes a purchase and draws the receipt. item encodes category and index: 203 gives
         * type 1 (missile) and pick 3. Buying the item already equipped only shows a notice.
         * Otherwise the item is equipped, its stats are read from itemSelector, and credits change
         * by the old item's price minus the new price. It runs on entry to shop subStates
         * 111/211/311, which drawShop draws only on frame 0.
         */
        public void drawBuyConfirm(Graphics g, int item, int price)
        {
            int y = 63;
            int reclaimedCost = 0;
            int type = (item / 100) - 1;
            int pick = item % 100;
            switch(type)
            {
            default:
                break;

            case 0:
                reclaimedCost = progress.gunPrice;
                if(progress.gunId == pick)
                {
                    drawEquipmentNotice(g);
                    return;
                }
                progress.gunId = pick;
                progress.loadGun(itemSelector);
                break;

            case 1:
                reclaimedCost = progress.missilePrice;
                if(progress.missileId == pick)
                {
                    drawEquipmentNotice(g);
                    return;
                }
                progress.missileId = pick;
                progress.loadMissile(itemSelector);
                break;

            case 2:
                reclaimedCost = progress.armCost;
                if(progress.armId == pick)
                {
                    drawEquipmentNotice(g);
                    return;
                }
                progress.armId = pick;
                progress.loadArm(itemSelector);
                break;
            }
            // Trace: credits 500, current missile price 100, new price 300 → 500 + 100 − 300 =
            // 300.
            progress.credits += reclaimedCost - price;
            renderer.drawStripedBar(g, 10, 55, 155, 72, 7733, 0);
            switch(palette)
            {
            case 0:
                g.setColor(0x690fa);
                break;

            case 1:
                g.setColor(0xff00);
                break;

            case 2:
                g.setColor(0xffff00);
                break;
            }
            g.drawRect(11, 56, 152, 69);
            renderer.drawText(g, 15, y, (new StringBuffer()).append("PRICE:").append(price).toString(), type);
            y += 10;
            renderer.drawText(g, 15, y, (new StringBuffer()).append("PROCEEDS FROM SALE:").append(reclaimedCost).toString(), type);
            y += 10;
            renderer.drawText(g, 15, y, (new StringBuffer()).append("THE BALANCE:").append(progress.credits).toString(), type);
            y += 15;
            renderer.drawText(g, 40, y, "COMPLETED BUYING", type);
            y += 15;
            renderer.drawText(g, 15, y, "1=OK", 3);
        }

        /**
         * Turns a key into menu movement or a choice. Keys 1..9 pick that option number directly.
         * UP/RIGHT move the highlight up and LEFT/DOWN move it down, wrapping between 1 and
         * optionCount; any other action chooses the highlighted option. A chosen option n jumps to
         * subState values[n-1] only when that value is positive, so options with 0 do nothing.
         */
        public void handleMenuKey(int keycode, int action)
        {
            int optionIndex = -1;
            if(keycode < KEY_NUM1 || keycode > KEY_NUM9)
            {
                switch(action)
                {
                case UP:
                case RIGHT:
                    script.selectedOption--;
                    // Frame -1 together with repaintPending makes the next paint redraw only the
                    // current page with the new highlight, without restarting the screen's state
                    // machine.
                    frame = -1;
                    repaintPending = true;
                    break;

                case LEFT:
                case DOWN:
                    script.selectedOption++;
                    frame = -1;
                    repaintPending = true;
                    break;

                default:
                    optionIndex = script.selectedOption;
                    break;
                }
                if(script.selectedOption <= 0)
                {
                    script.selectedOption = script.optionCount;
                }
                if(script.selectedOption > script.optionCount)
                {
                    script.selectedOption = 1;
                }
            } else
            {
                // KEY_NUM1 maps to option 1 and KEY_NUM9 to option 9, independent of the
                // highlight.
                optionIndex = keycode - KEY_NUM1 + 1;
            }
            if(optionIndex > 0)
            {
                if(script.values[optionIndex - 1] > 0)
                {
                    subState = script.values[optionIndex - 1];
                    frame = 0;
                }
            }
        }

        /**
         * Draws menu page item in the system font, 19 px per line. Lines with '.' at index 1 are
         * options, and the selected option is drawn black on a filled green box. On the shop
         * screen the item lists 100/200/300 go to drawTextScreen at y 89 instead. The submenu (13)
         * uses its own box and offsets, and a yes/no row is added while confirmShown is set.
         */
        public void drawList(Graphics g, int item, int i)
        {
            int y = 0;
            if(screenState == 12)
            {
                if(item == 100 || item == 200 || item == 300)
                {
                    drawTextScreen(g, item, 89);
                    return;
                }
            }
            y = i;
            if(screenState == 13)
            {
                renderer.drawStripedBar(g, 2, 93, 140, 103, 7733, 0);
            } else
            {
                renderer.drawStripedBar(g, 8, i - 8, 136, 198 - i, 7733, 0);
            }
            g.setColor(40960);
            script.selectSection(item);
            script.optionCount = 0;
            // As in drawTextScreen, the page's last value becomes the back target for the left
            // soft key.
            backSubState = script.lastValue;
            String line;
            while((line = script.readLine()) != null)
            {
                g.setColor(40960);
                int dot = line.indexOf(".");
                if(dot == 1)
                {
                    int optionIndex = -1;
                    try
                    {
                        optionIndex = Integer.parseInt(line.substring(0, dot));
                    }
                    catch(Exception ex) { }
                    if(optionIndex > script.optionCount)
                    {
                        script.optionCount = optionIndex;
                    }
                    if(optionIndex == script.selectedOption)
                    {
                        g.setColor(65280);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        if(screenState == 13)
                        {
                            g.fillRect(5, y + 5, g.getFont().stringWidth(line) + 4, g.getFont().getHeight() + 4);
                        } else
                            if(screenState == 10 && item == 51 && script.selectedOption == 2)
                            {
                                // Option 2 of menu page 51 covers two text lines, so its highlight
                                // box is drawn at double height and the second line is drawn at y
                                // 91.
                                g.fillRect(8, y - 3, g.getFont().stringWidth(line) + 4, (g.getFont().getHeight() * 2) + 6);
                            } else
                            {
                                g.fillRect(8, y - 3, g.getFont().stringWidth(line) + 4, g.getFont().getHeight() + 4);
                            }
                        g.setColor(0);
                    }
                }
                if(screenState == 13)
                {
                    g.drawString(line, 7, y + 8, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.drawString(line, 10, y, Graphics.TOP | Graphics.LEFT);
                }
                if(screenState == 10 && item == 51 && script.selectedOption == 2)
                {
                    g.setColor(0);
                    g.drawString("   Armamento", 10, 91, Graphics.TOP | Graphics.LEFT);
                }
                if(showSoundLabel)
                {
                    if(script.selectedOption == 2)
                    {
                        g.setColor(0);
                    } else
                    {
                        g.setColor(40960);
                    }
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    // Draws the label chosen by soundOn at a fixed position, black when option 2
                    // is highlighted and green otherwise.
                    g.drawString(optionLabels[1 - soundOn], 75, 119, Graphics.TOP | Graphics.LEFT);
                }
                y += 19;
            }
            if(confirmShown)
            {
                // Highlights the YES or NO label that matches option 1 or 2, using palette 3 for
                // the highlighted one.
                if(script.selectedOption == 1)
                {
                    renderer.drawText(g, 53, 100, "1=YES", 3);
                    renderer.drawText(g, 100, 100, "2=NO", weaponKind);
                } else
                {
                    renderer.drawText(g, 53, 100, "1=YES", weaponKind);
                    renderer.drawText(g, 100, 100, "2=NO", 3);
                }
            }
            repaintPending = false;
        }

        /**
         * Drawn instead of a receipt when the chosen item is already equipped; no credits or
         * loadout change.
         */
        public void drawEquipmentNotice(Graphics g)
        {
            renderer.drawStripedBar(g, 35, 61, 111, 62, 7733, 0);
            switch(palette)
            {
            case 0:
                g.setColor(0x690fa);
                break;

            case 1:
                g.setColor(0xff00);
                break;

            case 2:
                g.setColor(0xffff00);
                break;
            }
            g.drawRect(36, 62, 108, 58);
            renderer.drawText(g, 40, 71, "SAME EQUIPMENT AS", palette);
            renderer.drawText(g, 40, 86, "YOU ARE USING=", palette);
            renderer.drawText(g, 40, 106, "1=OK", 3);
        }

        /**
         * Mission briefing for screens 8 and 9. After the fade, subState 1 loads mission level +
         * 1, draws its name and jumps to page 11, so briefing pages are sections 11, 12, … of the
         * mission script. Each key advances one page. When no next section exists, the final soft
         * keys appear and subState becomes 998. The following key gives 999, which records the
         * level as briefed and goes to battle from screen 9 or to the start menu from screen 8.
         */
        public void drawBriefing(Graphics g)
        {
            if(subState > 0 && frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                break;

            case 0:
                if(frame == 0)
                {
                    drawSoftKeyBar(g);
                    drawSoftKey(g, (new StringBuffer()).append("NIVEL ").append(progress.level + 1).toString(), true);
                    drawSoftKey(g, "SIGUIENTE", false);
                }
                drawFade(g);
                return;

            case 1:
                loadMission(progress.level + 1);
                g.setColor(65280);
                g.drawString(battle.levelName, 8, 15, Graphics.TOP | Graphics.LEFT);
                g.drawLine(5, 35, 133, 35);
                subState = 11;
                break;

            case 999:
                if(screenState == 9)
                {
                    screenState = 25;
                } else
                {
                    screenState = 5;
                }
                // Marks this level's briefing as shown, so paint sends screen 9 straight to battle
                // next time.
                progress.introShownLevel = progress.level;
                return;
            }
            drawPage(g, subState, 50);
            // last page of the briefing: offer to start or go back to the options
            if(!script.selectSection(subState + 1))
            {
                if(screenState == 9)
                {
                    drawSoftKeyBar(g);
                    drawSoftKey(g, (new StringBuffer()).append("NIVEL ").append(progress.level + 1).toString(), true);
                    drawSoftKey(g, "COMENZAR", false);
                } else
                {
                    drawSoftKeyBar(g);
                    drawSoftKey(g, (new StringBuffer()).append("NIVEL ").append(progress.level + 1).toString(), true);
                    drawSoftKey(g, "OPCIONES", false);
                }
                // Setting lastSubState with subState stops paint from treating 998 as a new state,
                // so frame keeps counting, the guard skips redraws and the last page stays on
                // screen until a key is pressed.
                subState = 998;
                lastSubState = 998;
            }
        }

        /**
         * Start screen (screen 1). Substate 0 fades in with the soft keys, 1 moves on to page 2,
         * and 10 starts a new game. Every other state is drawn by drawMenu using the system text
         * loaded on entry.
         */
        public void drawStartScreen(Graphics g)
        {
            if(subState > 0 && frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                break;

            case 1:
                subState = 2;
                break;

            case 0:
                if(frame == 0)
                {
                    renderer.releaseBattleImages();
                    script.loadText("system");
                }
                drawFade(g);
                drawSoftKeyBar(g);
                drawSoftKey(g, "COMENZAR", true);
                drawSoftKey(g, "OK", false);
                return;

            case 10:
                screenState = 2;
                return;
            }
            drawMenu(g);
        }

        /**
         * Title animation and new/continue selection. Substate 0 first draws the background and
         * logo. Frames 1-5 overlay the five ani_ images, after which spark frames and a two-image
         * flicker repeat. Substate 1 slides the two buttons in, 2 draws the highlighted row, and 3
         * shows the no-saved-game notice.
         */
        public void drawIntro(Graphics g)
        {
            int frameIndex = 0;
            // The first five entries place the ani_ images; the next eight place the eight spark
            // images.
            int posX[] = {
                34, 34, 54, 104, 140, 60, 62, 60, 39, 39,
                33, 37, 39
            };
            int posY[] = {
                132, 132, 132, 132, 145, 35, 54, 78, 35, 40,
                40, 79, 69
            };
            switch(subState)
            {
            default:
                break;

            case 3:
                renderer.drawStripedBar(g, 48, 62, 84, 64, 8530, 0);
                g.setColor(0x94ff);
                g.drawRect(48, 62, 84, 64);
                g.setColor(0xffffff);
                g.drawString("No hay ning\u00fan", 55, 66, Graphics.TOP | Graphics.LEFT);
                g.drawString("juego", 55, 81, Graphics.TOP | Graphics.LEFT);
                g.drawString("memorizado.", 55, 96, Graphics.TOP | Graphics.LEFT);
                g.drawString("ok", 85, 111, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                if(frame < 9)
                {
                    renderer.drawTempImage(g, 0, 0);
                    // Buttons move 6 px per frame from opposite sides. At frame 8 the new button
                    // is at −2 + 48 = 46 and continue at 104 − 48 = 56, the positions frame 9 then
                    // redraws with the lamp.
                    g.drawImage(renderer.newImage, -2 + frame * 6, 92, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(renderer.continueImage, 104 + -frame * 6, 107, Graphics.TOP | Graphics.LEFT);
                }
                if(frame == 9)
                {
                    renderer.drawTempImage(g, 0, 0);
                    g.drawImage(renderer.lampImage0, 0, 97, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(renderer.newImage, 46, 92, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(renderer.continueImage, 56, 107, Graphics.TOP | Graphics.LEFT);
                    System.gc();
                }
                break;

            case 2:
                // Each row draws twice: a lit-lamp pass that adds one to selected and leaves
                // imageDirty set, then an unlit pass that clears it.
                if(imageDirty)
                {
                    switch(selected)
                    {
                    case 0:
                        renderer.drawTempImage(g, 0, 0);
                        g.drawImage(renderer.lampImage1, 0, 97, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.newImage, 46, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.continueImage, 56, 107, Graphics.TOP | Graphics.LEFT);
                        selected++;
                        return;

                    case 1:
                        renderer.drawTempImage(g, 0, 0);
                        g.drawImage(renderer.lampImage0, 0, 97, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.newImage, 46, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.continueImage, 56, 107, Graphics.TOP | Graphics.LEFT);
                        imageDirty = false;
                        return;

                    case 2:
                        renderer.drawTempImage(g, 0, 0);
                        g.drawImage(renderer.lampImage1, 0, 111, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.newImage1, 46, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.continueImage1, 56, 107, Graphics.TOP | Graphics.LEFT);
                        selected++;
                        return;

                    case 3:
                        renderer.drawTempImage(g, 0, 0);
                        g.drawImage(renderer.lampImage0, 0, 111, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.newImage1, 46, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(renderer.continueImage1, 56, 107, Graphics.TOP | Graphics.LEFT);
                        imageDirty = false;
                        return;
                    }
                }
                break;

            case 0:
                if(frame == 0)
                {
                    renderer.loadTempImage("intro_3");
                    drawSoftKeyBar(g);
                    drawSoftKey(g, "COMENZAR ", false);
                    battle.messagesMuted = true;
                    battle.speed = 100;
                    battle.heading = 70;
                    battle.scrollY = 245745;
                    running = false;
                    renderer.drawTempImage(g, 0, 0);
                    renderer.drawStripedBar(g, 0, 180, 176, 12, 8530, 0);
                    g.setColor(0);
                    g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    g.fillRect(160, 181, 16, 10);
                    renderer.drawText(g, 163, 183, "OK", 0);
                    ImageBank.drawFileImageTopLeft("logo", g, 0, 192);
                } else
                if(frame <= 5)
                {
                    if(frame == 1)
                    {
                        sound.play("7", 1, true);
                    }
                    renderer.drawTempImage(g, 0, 0);
                    ImageBank.drawFileImageTopLeft((new StringBuffer()).append("ani_").append(frame - 1).toString(), g, posX[frame - 1], posY[frame - 1]);
                } else
                {
                    // The mask keeps the spark index in 0..7. Trace: frame 9 gives index 3, drawn
                    // at posX[8], posY[8] = (39, 35).
                    frameIndex = (frame - 6) & 7;
                    renderer.drawTempImage(g, 0, 0);
                    g.drawImage(renderer.sparkImages[frameIndex], posX[frameIndex + 5], posY[frameIndex + 5], Graphics.TOP | Graphics.LEFT);
                    // (frame & 3) <= 1 is true for two frames out of four, so the two images
                    // alternate every two paints.
                    if((frame & 3) <= 1)
                    {
                        g.drawImage(renderer.frameImage, 49, 85, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        g.drawImage(renderer.backgroundImage, 49, 85, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
        }

        /**
         * Does nothing, so pausing keeps all screen state and leaves the loop thread running.
         */
        public void clearState()
        {
        }

        /**
         * Same bookkeeping as drawPageAt, but draws with drawList, the renderer that paint also
         * uses for highlight-only redraws.
         */
        public void drawPage(Graphics g, int item, int i)
        {
            lastPageY = i;
            lastPage = item;
            drawList(g, item, i);
        }

        /**
         * Battle screen. Substate 0 resets ammo, loads the mission and resets the battle. Stages 1
         * and 2 load seven animation images for each enemy kind, one per paint, while a progress
         * bar advances. Stage 3 loads a random map and picks shot colours. Stage 4 is live play,
         * whose updates come from the run loop. Stage 5 closes black shutters, and stage 6
         * releases images and opens pendingScreen.
         */
        public void drawBattle(Graphics g)
        {
            switch(subState)
            {
            default:
                break;

            case 0:
                drawSoftKeyBar(g);
                progress.resetAmmo();
                loadMission(progress.level + 1);
                battle.reset();
                g.setColor(0);
                g.fillRect(0, 0, 176, 198);
                ImageBank.drawFileImageTopLeft("loading_0", g, 0, 50);
                subState++;
                return;

            case 1:
                loadStep++;
                drawSoftKey(g, "LOADING", true);
                renderer.drawProgressBar(g, loadStep, 15);
                if(battle.imageSetB != 0)
                {
                    // Image names join "a", the image set and the frame number. Trace: imageSetB 2
                    // at frame 3 loads "a23" into slot 16. Set 0 loads nothing, but frames 0..6
                    // still pass before the next stage.
                    renderer.loadGameImage((new StringBuffer()).append("a").append(battle.imageSetB).append(frame).toString(), 13 + frame);
                }
                if(frame == 6)
                {
                    subState++;
                    return;
                }
                break;

            case 2:
                drawSoftKey(g, "LOADING", true);
                loadStep++;
                renderer.drawProgressBar(g, loadStep, 15);
                if(battle.imageSetA != 0)
                {
                    renderer.loadGameImage((new StringBuffer()).append("a").append(battle.imageSetA).append(frame).toString(), 20 + frame);
                }
                if(frame == 6)
                {
                    subState++;
                    return;
                }
                break;

            case 3:
                drawSoftKey(g, "LOADING", true);
                loadStep++;
                renderer.drawProgressBar(g, loadStep, 15);
                // Math.abs then % 4 picks map_0 to map_3 at random into slot 35.
                renderer.loadGameImage((new StringBuffer()).append("map_").append(Math.abs(random.nextInt()) % 4).toString(), 35);
                // Gun 7 gets its own colour pair. Other guns keep a white primary colour and a
                // secondary colour that moves by a fixed step for each gun id below 7.
                if(progress.gunId == 7)
                {
                    battle.primaryColor = 0xff;
                    battle.secondaryColor = 0xffffff;
                } else
                {
                    battle.primaryColor = 0xffffff;
                    battle.secondaryColor = 0xff0000 + 9252 * (7 - progress.gunId);
                }
                subState++;
                return;

            case 4:
                if(frame == 0)
                {
                    // On the first live frame the HUD caches are reset and the HUD background is
                    // drawn, so every HUD part is redrawn on the following passes.
                    running = false;
                    resetState(g);
                    drawSoftKeyBar(g);
                    drawSoftKey(g, "OPCIONES", false);
                    drawSoftKey(g, "PAUSA", true);
                }
                g.setClip(0, 0, 176, 198);
                battle.drawScene(g);
                // The HUD is confined to the top 30 px so it overdraws only that strip of the
                // scene.
                g.setClip(0, 0, 176, 30);
                drawHud(g);
                // Live play continues while pendingScreen is 25. Any other value mutes battle
                // messages and starts the closing shutters.
                if(pendingScreen != 25)
                {
                    battle.messagesMuted = true;
                    running = true;
                    subState = 5;
                    return;
                }
                break;

            case 5:
                g.setClip(0, 0, 176, 198);
                battle.drawScene(g);
                battle.tick();
                g.setClip(0, 0, 176, 198);
                g.setColor(0);
                // Shutters grow 6 px per frame from the top and 7 px from the bottom. At frame 15
                // they cover 90 and 105 px, and stage 6 then blacks out the whole area.
                g.fillRect(0, 0, 176, frame * 6);
                g.fillRect(0, 198 + -frame * 7, 176, frame * 7);
                if(frame == 15)
                {
                    subState = 6;
                    return;
                }
                break;

            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 176, 198);
                renderer.releaseBattleImages();
                screenState = pendingScreen;
                return;
            }
        }

        /**
         * Draws an item detail card for the info screen. item / 100 − 1 gives the category and
         * item % 100 the section in itemSelector, whose first line is the name. Guns and missiles
         * show four stat rows with the weapon labels, and armour shows three with the hull labels.
         * The price is the value after the stat rows. money becomes credits plus the price of the
         * equipped item in that category.
         */
        public void drawShopItem(Graphics g, int item, boolean showMoney, int opt)
        {
        	System.out.println("1111");
            int y = 58;
            int rows = 4;
            int type = (item / 100) - 1;
            int pick = item % 100;
            renderer.drawStripedBar(g, 8, 10, 140, 160, 7733, 0);
            renderer.drawListItem(g, 10, 13, 50, 25, pick - 1, opt);
            switch(opt)
            {
            case 0:
                g.setColor(0x690fa);
                break;

            case 1:
                g.setColor(0xff00);
                break;

            case 2:
                g.setColor(0xffff00);
                break;
            }
            itemSelector.selectSection(pick);
            String line = itemSelector.readLine();
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(line, 10, 45, Graphics.TOP | Graphics.LEFT);
            y += 10;
            g.drawLine(10, y + 2, 140, y + 2);
            y += 10;
            switch(type)
            {
            case 0:
                money = progress.gunPrice;
                break;

            case 1:
                // Missiles reuse the weapon label row; only armour needs the second label set.
                type = 0;
                money = progress.missilePrice;
                break;

            case 2:
                type = 1;
                money = progress.armCost;
                rows = 3;
                break;
            }
            // Spending power counts the equipped item's price as trade-in value, the same amount
            // drawBuyConfirm credits back.
            money += progress.credits;
            for(int m = 0; m < rows; m++)
            {
                renderer.drawText(g, 10, y, (new StringBuffer()).append(statLabels[type][m]).append(":").append(itemSelector.values[m]).toString(), opt);
                y += 11;
            }
            //fuer die Linie
            g.drawLine(10, y + 1, 140, y + 1);
            //Preis der Waffen
            renderer.drawText(g, 10, 59, (new StringBuffer()).append("PRICE :").append(itemSelector.values[rows]).toString(), opt);
            price = itemSelector.values[rows];
            if(showMoney)
            {
                g.setColor(40960);
                g.drawString((new StringBuffer()).append("Money: ").append(money).toString(), 10, 116, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * In-battle submenu (screen 13) from the "subm" script, drawn only on frame 0. Options 10
         * resume, 40 quit to the start menu, 20 and 30 toggle sound and music, and 999 exits the
         * MIDlet.
         */
        public void drawSubmenu(Graphics g)
        {
        	if(frame > 0)
        	{
        		return;
        	}
            switch(subState)
            {
                default:
                    break;

                case 40:
                    // Quitting resumes the battle with pendingScreen 5, so drawBattle's stage 4
                    // sees a value other than 25 and closes the battle normally.
                    pendingScreen = 5;
                    // fall through
                case 10:
                    // Setting lastScreen as well stops paint from resetting subState, so the
                    // battle resumes at live stage 4 without reloading the mission or its images.
                    screenState = 25;
                    lastScreen = 25;
                    subState = 4;
                    return;

                case 20:
                    soundOn = 1 - soundOn;
                    subState = 1;
                    return;

                case 0:
                	drawSoftKeyBar(g);
                    script.loadText("subm");
                    showSoundLabel = true;
                    drawSoftKey(g, "OK", false);
                    subState = 1;
                    g.setColor(0xff00);
                    g.drawRect(0, 91, 143, 106);
                    g.drawRect(1, 92, 141, 104);
                    menuReady = true;
                    break;

                case 30:
                    musicOn = 1 - musicOn;
                    subState = 1;
                    return;

                case 999:
                    destroyApp(false);
                    notifyDestroyed();
                    return;
            }
            drawPage(g, subState, 93);
        }

        /**
         * Works out the mission payout and adds it to credits. Each enemy kind is worth its hp
         * times the number destroyed, and repairs, used bullets and used missiles are charged per
         * missing unit, then the mission compensation is added. Trace: hpB 50 × 3 kills = 150,
         * armour 80 of 100 at repair price 2 = −40, no ammo used, compensation 100 → credits rise
         * by 210.
         */
        public void drawBill(Graphics g)
        {
            int y = 42;
            int rating = 0;
            int total = 0;
            g.setColor(37119);
            if(battle.nameB != null)
            {
                total = battle.hpB * battle.destroyedB;
                g.drawString((new StringBuffer()).append(battle.nameB).append(": ").append(battle.hpB).append("x").append(battle.destroyedB).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
                y += 17;
                rating += total;
            }
            if(battle.nameA != null)
            {
                total = battle.hpA * battle.destroyedA;
                g.drawString((new StringBuffer()).append(battle.nameA).append(": ").append(battle.hpA).append("x").append(battle.destroyedA).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
                y += 17;
                rating += total;
            }
            total = -progress.armRepairPrice * (progress.armMax - progress.armCurrent);
            g.drawString((new StringBuffer()).append("Maintenance Fee : ").append(total).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
            y += 17;
            rating += total;
            total = -progress.gunCost * (progress.gunMax - progress.gunAmmo);
            g.drawString((new StringBuffer()).append("Cost of bullets : ").append(total).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
            y += 17;
            rating += total;
            total = -progress.missileCost * (progress.missileMax - progress.missileAmmo);
            g.drawString((new StringBuffer()).append("Cost of Missiles : ").append(total).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
            y += 17;
            rating += total;
            g.drawString((new StringBuffer()).append("Compensation : ").append(battle.compensation).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
            y += 17;
            rating += battle.compensation;
            g.drawLine(2, y, 140, y);
            y += 10;
            g.drawString((new StringBuffer()).append("Total : ").append(rating).toString(), 10, y, Graphics.TOP | Graphics.LEFT);
            progress.credits += rating;
        }

        /**
         * Start menu (screen 5). Substates 0-5 slide in six menu pieces, each over frames 0-3, in
         * the order given by order[]. Substate 6 sets up the highlight, and 7 is interactive:
         * moving the selection restores the old row, paints the new row on white, and replays a
         * short noise-then-icon animation. posX holds each row's resting x,y and size its
         * highlight rectangle.
         */
        public void drawStartMenu(Graphics g)
        {
            int posX[][] = {
                new int[2], new int[] {
                    66, 35
                }, new int[] {
                    79, 81
                }, new int[] {
                    65, 97
                }, new int[] {
                    0, 110
                }
            };
            int size[][] = {
                {
                    82, 17, 90, 11
                }, {
                    103, 50, 67, 11
                }, {
                    88, 87, 86, 11
                }, {
                    116, 146, 56, 11
                }, {
                    9, 146, 86, 11
                }
            };
            drawSoftKeyBar(g);
            drawSoftKey(g, "COMENZAR", true);
            drawSoftKey(g, "OK", false);
            g.setClip(0, 0, 176, 198);
            if(subState < 6)
            {
                int order[] = {
                    0, 3, 4, 1, 2, 5
                };
                int idx = order[subState];
                if(frame == 0)
                {
                    firstFrame = true;
                }
                // After the first visit introActive is false, so frame is forced to 3 and each
                // piece appears at its resting place in a single paint.
                if(!introActive)
                {
                    frame = 3;
                }
                if(frame == 3 && idx < 5)
                {
                    g.setColor(0);
                    g.fillRect(size[idx][0], size[idx][1], size[idx][2], size[idx][3]);
                }
                switch(idx)
                {
                case 0:
                    // Each piece reaches its posX resting place at frame 3. Trace: −63 + 3 × 21 =
                    // 0 here, and for piece 1 177 − 3 × 37 = 66.
                    g.drawImage(renderer.menuImages[0], 0, -63 + frame * 21, Graphics.TOP | Graphics.LEFT);
                    if(frame == 0)
                    {
                        sound.play("menu", 1, true);
                    }
                    break;

                case 1:
                    g.drawImage(renderer.menuImages[1], 177 + -frame * 37, 35, Graphics.TOP | Graphics.LEFT);
                    if(frame == 0)
                    {
                        sound.play("menu", 1, true);
                    }
                    break;

                case 2:
                    g.drawImage(renderer.menuImages[2], 175 + -frame * 32, 81, Graphics.TOP | Graphics.LEFT);
                    if(frame == 0)
                    {
                        sound.play("menu", 1, true);
                    }
                    break;

                case 3:
                    g.drawImage(renderer.menuImages[3], 176 + -frame * 37, 193 + -frame * 32, Graphics.TOP | Graphics.LEFT);
                    if(frame == 0)
                    {
                        sound.play("menu", 1, true);
                    }
                    break;

                case 4:
                    g.drawImage(renderer.menuImages[4], 0, 158 + -frame * 16, Graphics.TOP | Graphics.LEFT);
                    if(frame == 0)
                    {
                        sound.play("menu", 1, true);
                    }
                    break;

                case 5:
                    g.drawImage(renderer.menuImages[5], -84 + frame * 28, 63, Graphics.TOP | Graphics.LEFT);
                    if(frame == 0)
                    {
                        sound.play("menu", 1, true);
                    }
                    break;
                }
                if(frame == 3)
                {
                    subState++;
                }
                return;
            }
            if(subState == 6)
            {
                drawSoftKeyBar(g);
                drawSoftKey(g, "COMENZAR", true);
                drawSoftKey(g, "OK", false);
                firstFrame = false;
                previousSelected = 0;
                needsRedraw = true;
                introActive = false;
                subState++;
            }
            // Wraps selected into 0..4. The old row is restored only when firstFrame is set, which
            // is not the case on the first highlight after the slide-in.
            if(needsRedraw)
            {
                if(selected < 0)
                {
                    selected = 4;
                }
                if(selected > 4)
                {
                    selected = 0;
                }
                if(firstFrame)
                {
                    g.setColor(0);
                    g.fillRect(size[previousSelected][0], size[previousSelected][1], size[previousSelected][2], size[previousSelected][3]);
                    g.drawImage(renderer.menuImages[previousSelected], posX[previousSelected][0], posX[previousSelected][1], Graphics.TOP | Graphics.LEFT);
                }
                firstFrame = true;
                g.setColor(0xffffff);
                g.fillRect(size[selected][0], size[selected][1], size[selected][2], size[selected][3]);
                g.drawImage(renderer.menuImages[selected], posX[selected][0], posX[selected][1], Graphics.TOP | Graphics.LEFT);
                needsRedraw = false;
                previousSelected = selected;
                // Restarting frame at 0 replays the selection sound, the two noise frames, the
                // piece redraw at frame 2 and the row's icon at frame 3.
                frame = 0;
            }
            if(frame == 0)
            {
                sound.play("5", 1, true);
            }
            if(frame <= 1)
            {
                if((frame & 1) == 0)
                {
                    g.drawImage(renderer.noiseImage0, 9, 68, Graphics.TOP | Graphics.LEFT);
                } else
                if((frame & 1) == 1)
                {
                    g.drawImage(renderer.noiseImage1, 9, 68, Graphics.TOP | Graphics.LEFT);
                }
            }
            if(frame == 2)
            {
                g.drawImage(renderer.menuImages[5], 0, 63, Graphics.TOP | Graphics.LEFT);
            }
            if(frame == 3)
            {
                ImageBank.drawFileImage((new StringBuffer()).append("icon").append(selected).toString(), g, 40, 69);
            }
        }

        /**
         * Pause screen (screen 14), drawn only on frame 0. Substate 0 shows the pause image, and 1
         * resumes the live battle at stage 4 without resetting it, as the submenu does.
         */
        public void drawPauseMenu(Graphics g)
        {
            if(frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                return;

            case 0:
                g.drawImage(renderer.pauseImage, 0, 89, Graphics.TOP | Graphics.LEFT);
                drawSoftKeyBar(g);
                drawSoftKey(g, "REANUDAR", false);
                return;

            case 1:
                screenState = 25;
                lastScreen = 25;
                subState = 4;
                return;
            }
        }

        /**
         * Draws the top shop panel for an item: the category icon clipped to 80 px, the item
         * image, the centred name, stat rows at x 75 and the price. Like drawShopItem it sets
         * money and price, and it also sets palette to opt, which later receipts and notices use.
         */
        public void drawShopPanel(Graphics g, int item, boolean showMoney, int opt)
        {
        	System.out.println("2222");
            int y = 36;
            int rows = 4;
            int type = (item / 100) - 1;
            int pick = item % 100;
            itemSelector.selectSection(pick);
            String line = itemSelector.readLine();
            g.setClip(0, 0, 176, 80);
            switch(opt)
            {
            case 0:
                g.setColor(0x690fa);
                g.drawImage(renderer.gunIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                g.setColor(0xff00);
                g.drawImage(renderer.missileIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                g.setColor(0xffff00);
                g.drawImage(renderer.armIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            g.setClip(0, 0, 176, 208);
            renderer.drawListItem(g, 5, 26, 50, 25, pick - 1, opt);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(line, 116, 7, Graphics.TOP | Graphics.HCENTER);
            switch(opt)
            {
            case 0:
                palette = 0;
                money = progress.gunPrice;
                break;

            case 1:
                palette = 1;
                type = 0;
                money = progress.missilePrice;
                break;

            case 2:
                palette = 2;
                type = 1;
                money = progress.armCost;
                rows = 3;
                break;
            }
            money += progress.credits;
            for(int j = 0; j < rows; j++)
            {
                renderer.drawText(g, 75, y, (new StringBuffer()).append(statLabels[type][j]).append(":").append(itemSelector.values[j]).toString(), palette);
                y += 11;
            }

            renderer.drawText(g, 75, 25, "PRICE:", palette);
            renderer.drawText(g, 112, 25, (new StringBuffer()).append("").append(itemSelector.values[rows]).toString(), palette);
            // Stored for the buy confirmation. The value is read from the same itemSelector
            // section the shop purchase step uses.
            price = itemSelector.values[rows];
            if(showMoney)
            {
                g.drawString((new StringBuffer()).append("").append(money).toString(), 150, 184, Graphics.TOP | Graphics.HCENTER);
            }
        }

        /**
         * Plays one paint of a cutscene from the script loaded by loadSequence. Scene s uses
         * sections s×10+1 (image name), s×10+2 (skipped) and s×10+3 (duration and caption lines).
         * At tick 0 it loads the image and clears the screen; from tick 5 captions are drawn, and
         * after the duration the next scene starts at tick −1. It returns false once a scene has
         * no caption section, which ends the sequence.
         */
        public boolean drawScroll(Graphics g)
        {
            int seq = scene * 10;
            tick++;
            if(tick == 0)
            {
                if(script.selectSection(seq + 1))
                {
                    String imgName = script.readLine();
                    if(imgName != null)
                    {
                        keyValue = script.values[0];
                        renderer.loadTempImage(imgName.trim());
                    } else
                    {
                        renderer.releaseTempImage();
                        tick = 5;
                    }
                } else
                {
                    // A missing image section sets tick 4, so the next paint reaches the caption
                    // check and ends the sequence there if that section is missing too.
                    tick = 4;
                }
                if(script.selectSection(seq + 2))
                {
                    script.readLine();
                }
                g.setClip(0, 0, 176, getHeight());
                g.setColor(0);
                g.fillRect(0, 0, 176, getHeight());
            }
            renderer.drawTempImage(g, 0, 40);
            if(tick > 4)
            {
                if(!script.selectSection(seq + 3))
                {
                    return false;
                }
                if(tick > script.values[0])
                {
                    scene++;
                    tick = -1;
                }
                int rows = 0;
                g.setColor(0xffffff);
                String text;
                while((text = script.readLine()) != null)
                {
                    // Captions are centred on x 88, 18 px apart from y 130.
                    g.drawString(text.trim(), 88, 130 + rows, Graphics.TOP | Graphics.HCENTER);
                    rows += 18;
                }
                return true;
            } else
            {
                return true;
            }
        }

        /**
         * Paint entry for every screen. The painting flag drops a nested paint, frame counts
         * paints, and a change of screen or subState restarts frame at 0. A screen change also
         * clears subState, the back target and the temporary image. A pending highlight change
         * only redraws the last page. Otherwise the current screen's draw method runs.
         */
        public void paint(Graphics g)
        {
            if(painting)
            {
                return;
            }
            painting = true;
            frame++;
            if(screenState != lastScreen)
            {
                frame = 0;
                subState = 0;
                lastSubState = 0;
                // −1 makes the left soft key do nothing on the new screen until a page sets its
                // own back target.
                backSubState = -1;
                running = true;
                lastScreen = screenState;
                renderer.releaseTempImage();
                firstFrame = false;
            } else
            if(subState != lastSubState)
            {
                frame = 0;
                lastSubState = subState;
            }
            if(repaintPending)
            {
                // Uses the page and y position that drawPage or drawPageAt recorded last.
                drawList(g, lastPage, lastPageY);
                painting = false;
                return;
            }

            switch(screenState)
            {
            default:
                break;

            case 0:
                drawBootLogo(g);
                break;

            case 3:
                drawIntro(g);
                break;

            case 5:
                drawStartMenu(g);
                break;

            case 1:
                drawStartScreen(g);
                break;

            case 10:
                drawMenu(g);
                break;

            case 13:
                drawSubmenu(g);
                break;

            case 14:
                drawPauseMenu(g);
                break;

            case 9:
                // Screen 9 shows the briefing only for a level not yet briefed; otherwise it
                // switches to battle, and the battle starts on the next paint.
                if(progress.introShownLevel != progress.level)
                {
                    drawBriefing(g);
                    break;
                }
                screenState = 25;
                break;

            case 25:
                drawBattle(g);
                break;

            case 8:
                drawBriefing(g);
                break;

            case 12:
                drawShop(g);
                break;

            case 2:
                startNewGame(g);
                break;

            case 11:
                drawInfoScreen(g);
                break;

            case 27:
                drawEnd(g);
                break;

            case 6:
                drawClearScreen(g);
                break;

            case 7:
                drawFailure(g);
                break;
            }
            painting = false;
        }

        /**
         * Sets the canvas fields. The HUD caches start at 0, and resetState sets them again before
         * each battle.
         */
        public GameCanvas()
        {
            previousSelected = 0;
            running = true;
            loadStep = 0;
            selected = 0;
            scene = 0;
            tick = 0;
            lastPageY = -1;
            lastPage = -1;
            hudReady = false;
            lastTimer = 0;
            lastSteering = 0;
            lastArmorBar = 0;
            lastGunBar = 0;
            lastMissileBar = 0;
            lastDestroyedB = 0;
            lastDestroyedA = 0;
            painting = false;
        }

        public void releaseResources()
        {
        }

        /**
         * Redraws each HUD part only when its value differs from the cached one, so most paints
         * draw nothing here. The timer turns red below 30. The steering marker points from x 88
         * toward the target bearing. The three 32-px bars scale armour, gun ammo and missiles to
         * their maximums and turn red below 6 px. The kill counter adds the second enemy kind only
         * when that kind has images.
         */
        public void drawHud(Graphics g)
        {
            g.setClip(0, 0, 176, 37);
            if(battle.endTimer != lastTimer)
            {
                lastTimer = battle.endTimer;
                g.setColor(8613);
                g.fillRect(76, 5, 25, 5);
                g.setColor(255);
                g.fillRect(76, 10, 25, 5);
                g.setColor(18431);
                g.fillRect(76, 15, 25, 3);
                if(lastTimer > 0)
                {
                    g.setColor(65280);
                    if(lastTimer < 30)
                    {
                        g.setColor(0xff0000);
                    }
                    g.drawString(Integer.toString(battle.endTimer), 88, 5, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // Trace: a bearing of 180 gives steer 45, so halfHeight = 5 − 45/15 = 2 and steer is
            // clamped to 15, putting the arrow tip at x 103.
            int steer = battle.targetBearing >> 2;
            if(steer != lastSteering)
            {
                lastSteering = steer;
                int halfHeight = 5;
                if(Math.abs(steer) > 15)
                {
                    halfHeight = 5 - Math.abs(steer) / 15;
                    if(steer > 15)
                    {
                        steer = 15;
                    }
                    if(steer < -15)
                    {
                        steer = -15;
                    }
                }
                steer += 88;
                g.setColor(18431);
                g.fillRect(65, 18, 50, 13);
                g.setColor(battle.lockMode > 0 ? 65280 : 0xff0000);
                g.drawLine(88, 24 - halfHeight, 88, 24 + halfHeight);
                g.drawLine(88, 24 - halfHeight, steer, 24);
                g.drawLine(88, 24 + halfHeight, steer, 24);
            }
            // bars are 32 pixels wide
            int armorBar = (progress.armCurrent << 5) / progress.armMax;
            if(lastArmorBar != armorBar)
            {
                lastArmorBar = armorBar;
                g.setColor(0);
                g.fillRect(19, 7, 32, 2);
                g.setColor(armorBar < 6 ? 0xff0000 : 16760960);
                g.fillRect(19, 7, armorBar, 2);
            }
            int gunBar = (progress.gunAmmo << 5) / progress.gunMax;
            if(gunBar != lastGunBar)
            {
                lastGunBar = gunBar;
                g.setColor(0);
                g.fillRect(19, 12, 32, 2);
                g.setColor(gunBar < 6 ? 0xff0000 : 11599871);
                g.fillRect(19, 12, gunBar, 2);
            }
            int missileBar = (progress.missileAmmo << 5) / progress.missileMax;
            if(missileBar != lastMissileBar)
            {
                lastMissileBar = missileBar;
                g.setColor(0);
                g.fillRect(19, 17, 32, 2);
                g.setColor(missileBar < 6 ? 0xff0000 : 16744448);
                g.fillRect(19, 17, missileBar, 2);
            }
            if(battle.destroyedB != lastDestroyedB || battle.destroyedA != lastDestroyedA)
            {
                String text = (new StringBuffer()).append("N:").append(battle.destroyedB).toString();
                if(battle.imageSetA > 0)
                {
                    text = (new StringBuffer()).append(text).append(" B:").append(battle.destroyedA).toString();
                }
                g.setColor(16748624);
                g.fillRect(5, 22, text.length() * 6 + 1, 12);
                renderer.drawText(g, 6, 25, text, 0);
                lastDestroyedB = battle.destroyedB;
                lastDestroyedA = battle.destroyedA;
            }
        }

        /**
         * Mission clear screen (screen 6). After the fade, subState 1 draws the level title and
         * bill once and then waits for a key, at 2 when the mission has a cutscene above 2 or at 4
         * otherwise. 3 plays the cutscene one paint at a time, or opens the ending at level 35.
         * Any later state raises the level and opens the next briefing.
         */
        public void drawClearScreen(Graphics g)
        {
            switch(subState)
            {
            case 0:
                if(frame == 0)
                {
                    renderer.releaseBattleImages();
                    drawSoftKeyBar(g);
                    drawSoftKey(g, "OK", false);
                }
                drawFade(g);
                return;

            case 1:
                g.setColor(0xffffff);
                g.drawString((new StringBuffer()).append(battle.levelName).append(" Clear").toString(), 10, 15, Graphics.TOP | Graphics.LEFT);
                g.drawLine(2, 35, 140, 35);
                drawBill(g);
                // Cutscene numbers up to 2 play nothing; larger numbers load the script named
                // "seq" plus that number.
                if(battle.cutscene > 2)
                {
                    loadSequence(battle.cutscene);
                    subState = 2;
                    return;
                }
                subState = 4;
                return;

            case 2:
            case 4:
                break;

            case 3:
                if(progress.level == 35)
                {
                    screenState = 27;
                    return;
                }
                if(!drawScroll(g))
                {
                    subState = 99;
                    return;
                }
                break;

            default:
                // Reached from 5 (key after the bill) or 99 (cutscene done). The level rises
                // before screen 9, so the next briefing loads the next mission.
                progress.level++;
                screenState = 9;
                return;
            }
        }

        /**
         * Zoom transition used by subState 0 of each menu screen. At frame 0 it loads the side
         * image, plays a sound and locks input. Each frame grows two nested squares by 23 px per
         * side from their centres. At frame 4 it draws the final frame, advances subState and
         * unlocks input. Trace: frame 2 gives size 46, a blue square from (42, 42), 91 px wide.
         */
        public void drawFade(Graphics g)
        {
            if(frame == 0)
            {
                renderer.loadTempImage("sm2");
                sound.play("3", 1, true);
                inputLocked = true;
            }
            g.setClip(0, 0, 176, 208);
            int size = frame * 23;
            g.setColor(0);
            g.fillRect(100 - size, 100 - size, size * 2 - 1, size * 2 + 6);
            g.setColor(7733);
            g.fillRect(88 - size, 88 - size, size * 2 - 1, size * 2 + 6);
            if(frame == 4)
            {
                renderer.drawStripedBar(g, 0, 1, 144, 193, 7733, 0);
                renderer.drawTempImage(g, 144, 0);
                renderer.releaseTempImage();
                g.drawImage(renderer.sideImage0, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(renderer.sideImage1, 0, 193, Graphics.TOP | Graphics.LEFT);
                subState++;
                backSubState = -1;
                inputLocked = false;
            }
        }

        /**
         * Releasing any key during live battle clears the movement state, so strafing, turning and
         * acceleration last only while a key is held.
         */
        public void keyReleased(int keycode)
        {
            switch(screenState)
            {
            default:
                break;

            case 25:
                if(subState == 4)
                {
                    battle.clearMotion();
                    return;
                }
                break;
            }
        }

        public void showNotify()
        {
        }

        /**
         * Info screen (screen 11) from the "info" script. Substate 1 draws money and the menu, and
         * 2, 3 and 4 each draw one equipped item, one per paint, because each step changes
         * subState. 10, 20 and 30 show the detail card of the equipped gun, missile or armour. 999
         * returns to the start menu and drops itemSelector.
         */
        public void drawInfoScreen(Graphics g)
        {
            if(subState > 0 && frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                break;

            case 0:
                if(frame == 0)
                {
                    script.loadText("info");
                    // A second script object holds the item tables so the menu text in script
                    // stays loaded while item data is read.
                    itemSelector = new TextScript();
                    lastPageY = 176;
                    lastPage = 5;
                }
                drawFade(g);
                return;

            case 999:
                screenState = 5;
                itemSelector = null;
                return;

            case 1:
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawInfoMenu(g);
                subState++;
                break;

            case 2:
                g.setColor(37119);
                g.drawLine(34, 54, 42, 48);
                g.drawLine(93, 48, 42, 48);
                weaponKind = 0;
                renderer.drawListItem(g, 93, 47, 50, 25, progress.gunId - 1, 0);
                subState++;
                break;

            case 3:
                g.setColor(65280);
                g.drawLine(70, 55, 93, 85);
                weaponKind = 1;
                renderer.drawListItem(g, 93, 73, 50, 25, progress.missileId - 1, 1);
                subState++;
                break;

            case 4:
                g.setColor(0xffff00);
                g.drawLine(52, 84, 52, 110);
                g.drawLine(52, 110, 93, 110);
                subState++;
                weaponKind = 2;
                renderer.drawListItem(g, 93, 98, 50, 25, progress.armId - 1, 2);
                break;

            case 10:
                itemSelector.loadText("gun");
                weaponKind = 0;
                drawShopItem(g, 100 + progress.gunId, false, 0);
                break;

            case 20:
                itemSelector.loadText("msl");
                weaponKind = 1;
                drawShopItem(g, 200 + progress.missileId, false, 1);
                break;

            case 30:
                itemSelector.loadText("arm");
                weaponKind = 2;
                drawShopItem(g, 300 + progress.armId, false, 2);
                break;
            }
            drawPage(g, subState, 176);
        }

        public void drawInfoMenu(Graphics g)
        {
            int y = 15;
            renderer.drawStripedBar(g, 8, 10, 136, 150, 7733, 0);
            renderer.drawText(g, 10, y + 3, (new StringBuffer()).append("MONEY:").append(progress.credits).toString(), 0);
            y += 15;
            renderer.drawGameImageTopLeft(0, g, 10, 50);
            y += 100;
            renderer.drawText(g, 10, y, "1= METRALLETA INFO", 0);
            y += 15;
            renderer.drawText(g, 10, y, "2= MISILES INFO", 0);
            y += 15;
            renderer.drawText(g, 10, y, "3= ARMAMENTO INFO", 0);
            y += 15;
        }

        /**
         * Shop (screen 12). After the fade, subState 1 draws the frame and shows page 2 below
         * level 3 or page 1 otherwise. 99, 199 and 299 load the gun, missile or armour table and
         * move to the list (100/200/300), where the cursor's item panel is shown. 1xx-3xx with an
         * item number 1-7 shows that item with a yes/no page, and 111/211/311 completes the
         * purchase or reports missing money.
         */
        public void drawShop(Graphics g)
        {
            if(subState > 0 && frame > 0)
            {
                return;
            }
            switch(subState)
            {
            default:
                // Handles item confirmation states 101-107, 201-207 and 301-307. Trace: 204 shows
                // missile 4 with confirmation page (204 / 100) × 100 + 10 = 210.
                if(subState % 100 > 0 && subState % 100 < 8)
                {
                    if(subState > 100)
                    {
                        drawSoftKeyBar(g);
                        drawSoftKey(g, "OK", false);
                        g.setClip(0, 0, 178, 75);
                        switch(subState)
                        {
                        case 100:
                            g.drawImage(renderer.gunIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 200:
                            g.drawImage(renderer.missileIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 300:
                            g.drawImage(renderer.armIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        drawShopPanel(g, subState, true, weaponKind);
                        drawPage(g, ((subState / 100) * 100) + 10, 215);
                        switch(weaponKind)
                        {
                        case 0:
                            g.setColor(0x690fa);
                            g.drawImage(renderer.counterImage0, 88, 62, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 1:
                            g.setColor(0xff00);
                            g.drawImage(renderer.counterImage1, 88, 62, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 2:
                            g.setColor(0xffff00);
                            g.drawImage(renderer.counterImage2, 88, 62, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        if(script.selectedOption == 1)
                        {
                            renderer.drawText(g, 53, 100, "1=YES", 3);
                            renderer.drawText(g, 100, 100, "2=NO", weaponKind);
                        } else
                        {
                            renderer.drawText(g, 53, 100, "1=YES", weaponKind);
                            renderer.drawText(g, 100, 100, "2=NO", 3);
                        }
                        confirmShown = true;
                        g.setColor(65280);
                        String diff;
                        if((money - progress.credits) > price)
                        {
                            diff = "[+";
                        } else
                        {
                            diff = "[";
                        }
                        diff = (new StringBuffer()).append(diff).append((money - progress.credits) - price).append("]").toString();
                        // Remembers the item being confirmed; drawBuyConfirm decodes its category
                        // and index.
                        weaponSlot = subState;
                        return;
                    }
                }
                break;

            case 0:
                if(frame == 0)
                {
                    drawSoftKeyBar(g);
                    drawSoftKey(g, "ATR>S", true);
                    drawSoftKey(g, "OK", false);
                    script.loadText("shop");
                    itemSelector = new TextScript();
                }
                drawFade(g);
                return;

            case 1:
                renderer.loadTempImage("sm2");
                renderer.drawStripedBar(g, 0, 1, 144, 193, 7733, 0);
                renderer.drawTempImage(g, 144, 0);
                renderer.releaseTempImage();
                g.drawImage(renderer.sideImage0, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(renderer.sideImage1, 0, 193, Graphics.TOP | Graphics.LEFT);
                if(progress.level < 3)
                {
                    subState = 2;
                    break;
                }
                drawSoftKeyBar(g);
                drawSoftKey(g, "ATR>S", true);
                drawSoftKey(g, "OK", false);
                break;

            case 99:
                subState++;
                itemSelector.loadText("gun");
                weaponKind = 0;
                break;

            case 2:
                drawSoftKeyBar(g);
                drawSoftKey(g, "OK", false);
                break;

            case 199:
                subState++;
                itemSelector.loadText("msl");
                weaponKind = 1;
                break;

            case 111:
            case 211:
                cursor = 1;
                // Gun and missile tables keep the price after four stat rows (index 4), armour
                // after three (index 3). The section read is the one drawShopPanel selected for
                // the item being confirmed.
                if(money < itemSelector.values[4])
                {
                    drawNoMoney(g, itemSelector.values[4]);
                } else
                {
                    drawBuyConfirm(g, weaponSlot, itemSelector.values[4]);
                }
                drawPage(g, subState, 215);
                return;

            case 299:
                subState++;
                itemSelector.loadText("arm");
                weaponKind = 2;
                break;

            case 311:
                cursor = 1;
                if(money < itemSelector.values[3])
                {
                    drawNoMoney(g, itemSelector.values[3]);
                } else
                {
                    drawBuyConfirm(g, weaponSlot, itemSelector.values[3]);
                }
                drawPage(g, subState, 215);
                return;

            case 999:
                screenState = 5;
                itemSelector = null;
                return;
            }
            // List pages flag the item panel for redraw on entry, draw it, then draw the option
            // list at y 89.
            if(subState == 100 || subState == 200 || subState == 300)
            {
                if(frame == 0)
                {
                    imageDirty = true;
                }
                drawItemImage(g, subState);
                drawPageAt(g, subState, 89);
                drawSoftKeyBar(g);
                drawSoftKey(g, "OK", false);
            } else
            {
                drawPage(g, subState, 20);
            }
        }

        /**
         * Draws the category icon and the panel for the item under the cursor, but only when
         * imageDirty is set; the flag is cleared either way. Cursor 1..7 shows that item and
         * cursor 8 shows item 7. After an up-wrap, redrawWeapon shows item 1 once.
         */
        public void drawItemImage(Graphics g, int item)
        {
            if(imageDirty)
            {
                switch(item)
                {
                default:
                    break;

                case 100:
                    g.drawImage(renderer.gunIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;

                case 200:
                    g.drawImage(renderer.missileIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;

                case 300:
                    g.drawImage(renderer.armIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                if(redrawWeapon)
                {
                    drawShopPanel(g, 101, true, weaponKind);
                    redrawWeapon = false;
                } else
                {
                    if(cursor <= 7)
                    {
                        drawShopPanel(g, cursor + 100, true, weaponKind);
                    } else
                    {
                        drawShopPanel(g, -1 + cursor + 100, true, weaponKind);
                    }
                }
            }
            imageDirty = false;
        }

        /**
         * Repaint loop run on its own thread. Each pass requests a repaint and, during live
         * battle, updates the player and advances the battle, then sleeps 80 ms in battle or 50 ms
         * elsewhere. Exceptions, including interruption, are ignored and the loop continues.
         */
        public void run()
        {
            do
            {
                try
                {
                    repaint();
                    if(screenState == 25 && subState == 4)
                    {
                        battle.updatePlayer();
                        battle.tick();
                    }
                    if(screenState == 25)
                    {
                        Thread.sleep(80);
                    } else
                    {
                        Thread.sleep(50);
                    }
                }
                catch(Exception e) { }
            } while(true);
        }

        /**
         * Loads the script named "seq" plus the number and restarts at scene 0. tick −1 makes the
         * next drawScroll call start at tick 0 and load the first image.
         */
        public void loadSequence(int seq)
        {
            script.loadText((new StringBuffer()).append("seq").append(seq).toString());
            scene = 0;
            tick = -1;
        }

        /**
         * Shows the shortfall against spending power, which includes trade-in value. Trace: price
         * 400, money 350 → "LACK OF 50".
         */
        public void drawNoMoney(Graphics g, int price)
        {
            renderer.drawStripedBar(g, 35, 61, 111, 62, 7733, 0);
            switch(palette)
            {
            case 0:
                g.setColor(0x690fa);
                break;

            case 1:
                g.setColor(0xff00);
                break;

            case 2:
                g.setColor(0xffff00);
                break;
            }
            g.drawRect(36, 62, 108, 58);
            renderer.drawText(g, 40, 75, (new StringBuffer()).append("LACK OF ").append(price - money).toString(), palette);
            renderer.drawText(g, 40, 105, "1=OK", 3);
        }

        /**
         * Clears the HUD caches before live battle and draws the HUD background image. The kill
         * counts start at −1 so the counter is drawn on the first pass even when both counts are
         * 0.
         */
        public void resetState(Graphics g)
        {
            hudReady = false;
            lastTimer = 0;
            lastSteering = 0;
            lastArmorBar = 0;
            lastGunBar = 0;
            lastMissileBar = 0;
            lastDestroyedB = -1;
            lastDestroyedA = -1;
            renderer.drawGameImageTopLeft(10, g, 0, 0);
        }

        /**
         * Boot screen (screen 0). Frame 0 paints both logos on white. Frames 0-5 load game images:
         * ui0/ui1 into slots 10-11, wg0-wg3 into slots 0-3 and zig0-zig5 into slots 36-41, one of
         * each per paint. Frame 6 loads the intro flicker images, the last zig image and all eight
         * sounds, then opens the intro.
         */
        public void drawBootLogo(Graphics g)
        {
            switch(subState)
            {
            case 0:
                logoX = -55;
                logoY = 175;
                if(frame < 6)
                {
                    if(frame == 0)
                    {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 176, 208);
                        ImageBank.drawFileImage("m_logo", g, 88, 58);
                        ImageBank.drawFileImage("w_logo", g, 88, 124);
                    }
                    if(frame <= 1)
                    {
                        renderer.loadGameImage((new StringBuffer()).append("ui").append(frame).toString(), 10 + frame);
                    }
                    if(frame <= 3)
                    {
                        renderer.loadGameImage((new StringBuffer()).append("wg").append(frame).toString(), frame);
                    }
                    renderer.loadGameImage((new StringBuffer()).append("zig").append(frame).toString(), 36 + frame);
                } else
                if(frame == 6)
                {
                    try
                    {
                        renderer.backgroundImage = Image.createImage("/images/p1.png");
                        renderer.frameImage = Image.createImage("/images/p2.png");
                    }
                    catch(Exception ex1)
                    {
                        System.out.println(ex1);
                    }
                    renderer.loadGameImage((new StringBuffer()).append("zig").append(frame).toString(), 36 + frame);
                    int j = 0;
                    // Loads each of the eight names in soundNames, the same names later passed to
                    // sound.play.
                    do
                    {
                        sound.load(soundNames[j], true);
                    } while(++j < 8);
                    screenState = 3;
                }
                return;
            }
        }

        /**
         * Ending screen (screen 27). Substate 0 blacks the screen and loads cutscene 7, 1 plays it
         * one paint at a time until drawScroll returns false, and 2 shows the closing text and
         * unlocks input so a key can return to the intro.
         */
        public void drawEnd(Graphics g)
        {
            switch(subState)
            {
            default:
                break;

            case 0:
                if(frame == 0)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    subState++;
                    loadSequence(7);
                    return;
                }
                break;

            case 2:
                if(frame == 0)
                {
                    g.setColor(0xffffff);
                    g.drawString("FIN", 88, 90, Graphics.TOP | Graphics.HCENTER);
                    drawSoftKeyBar(g);
                    drawSoftKey(g, "BACK TO REAL WORLD", true);
                    inputLocked = false;
                    return;
                }
                break;

            case 1:
                if(!drawScroll(g))
                {
                    subState++;
                    return;
                }
                break;
            }
        }

        public int previousSelected;
        public boolean running;
        public int colors[] = {
            16711422, 11963349, 8404657, 5309069, 8404657, 11963349, 16711422
        };
        public int loadStep;
        public String soundNames[] = {
            "0", "1", "2", "3", "4", "5", "7", "menu"
        };
        /**
         * Row selection whose meaning depends on the screen: the intro row (0..3 with highlight
         * phases) or the start menu row (0..4).
         */
        public int selected;
        /**
         * Current cutscene scene and its paint count; drawScroll reads sections scene × 10 + 1..3.
         */
        public int scene;
        public int tick;
        public int keyValue;
        public int lastPageY;
        public int lastPage;
        /**
         * Item table script (gun, msl or arm). It is created on entry to the shop or info screen
         * and set to null when either is left through subState 999.
         */
        public TextScript itemSelector;
        public int weaponSlot;
        /**
         * Credits plus the price of the equipped item in the shown category, set by drawShopItem
         * and drawShopPanel.
         */
        public int money;
        public int price;
        /**
         * Row 0 labels the four gun and missile stats, and row 1 the three armour stats.
         */
        public String statLabels[][] = {
            {
                "DAMAGE", "LOAD", "COOL TIME", "AMMO PRICE"
            }, {
                "HULL", "ARMOR", "REPAIR PRICE"
            }
        };
        /**
         * Category colour index set by drawShopPanel: 0 gun, 1 missile, 2 armour. Text drawing
         * uses 3 for highlights.
         */
        public int palette;
        public boolean hudReady;
        public int lastTimer;
        public int lastSteering;
        public int lastArmorBar;
        public int lastGunBar;
        public int lastMissileBar;
        public int lastDestroyedB;
        public int lastDestroyedA;
        /**
         * Set for the duration of paint so that a paint arriving while another is still drawing
         * returns at once.
         */
        public boolean painting;
    }
}
