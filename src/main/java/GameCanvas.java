import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the game loop thread, key state, sounds and text drawing; the current scene does the
 * game-specific update and paint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  public static final Font boldFont;
  public static final int boldFontBaseline;
  public static final int boldFontSpacing;
  public static final Font smallFont;
  public static final int smallFontBaseline;
  public static final int smallFontSpacing;
  public static final Font boldFontAlt;
  public static final int boldFontAltBaseline;
  public static final int boldFontAltSpacing;
  public static final Font largeBoldFont;
  public static final int largeBoldFontBaseline;
  public static final int largeBoldFontSpacing;
  public static int[] toggleValues;
  public static boolean[] visibleFlags;
  /**
   * Indexed by character minus '*', so it covers '*' through '9' (16 entries); -1 means the
   * character has no letter sprite.
   */
  public static final byte[] letterFrames = {11, -1, -1, 10, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
  private static Display display;
  private boolean running = false;
  public GameCanvasBase scene;
  /**
   * One bit per game action; bits stay set while the key is down.
   */
  public int heldKeys = 0;
  /**
   * Bits are set on press and cleared only by consumePressed, so a tap is seen once even if
   * released before the next frame.
   */
  public int pressedKeys;
  public int lastKey = 0;
  public static Sprite letterSprites;
  public static Random random = new Random();
  public static int leftSoftKeyAction = 1024;
  public static int rightSoftKeyAction = 2048;
  public boolean repaintPending;
  public boolean suspended;
  public boolean switchingScreen = false;
  public static int pendingSound = -1;
  public static int pendingSoundLoop;
  public int pendingSoundDelay;
  public static boolean hidden = false;
  public boolean repaintRequested = false;
  public boolean soundMuted;
  public static Sound[] sounds;
  public static Sound currentSound;
  public static int lastSoundIndex;
  public static int lastSoundLoop;

  public GameCanvas(MIDlet midlet) {
    try {
      GameCanvasBase.instance = this;
      String prop = MidletHolder.midlet.getAppProperty("ms-skPos");
      // A value of 1 swaps the two soft keys' actions; a missing property keeps the defaults.
      int softKeyPosition = prop != null ? Integer.parseInt(prop.trim()) : 0;
      if (softKeyPosition == 1) {
        leftSoftKeyAction = 2048;
        rightSoftKeyAction = 1024;
      }
      GameCanvasBase.loadResource("/lang.dat");
      display = Display.getDisplay(midlet);
      // The canvas is made current before the loop thread starts, because the loop only updates
      // while isShown() is true.
      display.setCurrent(this);
      new Thread(this).start();
    } catch (Exception error) {
    }
  }

  /**
   * Returns a random integer in [0, bound), or 0 if bound is 0.
   */
  public static final int randomBelow(int bound) {
    return bound == 0 ? 0 : randomRange(0, bound);
  }

  /**
   * Returns a random integer in [min, max).
   */
  public static final int randomRange(int min, int max) {
    // The result is min plus a value below (max - min), e.g. min 3, max 7 gives 3 to 6; max must
    // be greater than min.
    return min + Math.abs(random.nextInt()) % (max - min);
  }

  public static final int nextRandom() {
    return random.nextInt();
  }

  /**
   * Saves a byte array as the first record in the named RMS store, creating it if needed.
   */
  public final void saveRecord(String name, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    // RMS record IDs start at 1. This keeps one record per store and overwrites record 1 once the
    // store has any record.
    try {
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }

  /**
   * Loads and returns the byte array stored in the first record of the named RMS store.
   */
  public final byte[] loadRecord(String name) throws Exception {
    // Passing false means a store that was never saved throws instead of being created; callers
    // must handle that.
    RecordStore store = RecordStore.openRecordStore(name, false);
    try {
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  /**
   * Returns the pixel width of the given string when drawn with the letter font.
   */
  public static final int textWidth(String text) {
    // Letters overlap by one pixel, matching the width - 1 advance in drawSpecialText; e.g. width
    // 8 and 3 characters gives 24 - 2 = 22. An empty string gives 1.
    return letterSprites.width * text.length() - (text.length() - 1);
  }

  public static final int letterHeight() {
    return letterSprites.height;
  }

  public final void showNotify() {
    // Makes the loop repaint once even while the game is not updating.
    repaintPending = true;
    switchingScreen = false;
    clearKeys();
    if (scene != null) {
      scene.requestHudRedraw();
    }
  }

  public final void hideNotify() {
    if (suspended) {
      return;
    }
    clearKeys();
    if (scene != null) {
      // A hide caused by showScreen leaving this canvas does not count as being minimised, so
      // sound keeps its state.
      if (!switchingScreen && !hidden && GameCanvasBase.screen != null) {
        hidden = true;
        // Only sound index 0 is re-queued to restart after resume.
        if (lastSoundIndex == 0) {
          pendingSound = lastSoundIndex;
          pendingSoundLoop = lastSoundLoop;
        }
        stopSound();
      }
      switchingScreen = false;
    }
  }

  /**
   * Switches the current display; sets switchingScreen=true when leaving this canvas for another screen.
   */
  public final void showScreen(Displayable screen) {
    if (screen == null) {
      return;
    }
    Displayable current = display.getCurrent();
    if (current != screen) {
      if (current == this) {
        // Tells hideNotify that the coming hide is our own screen change.
        switchingScreen = true;
      }
      display.setCurrent(screen);
    }
  }

  /**
   * Draws the string with the letter sprites, shifting the position according to the anchor flags.
   */
  public static final void drawAlignedText(Graphics g, String text, int x, int y, int anchor) {
    // Left and top need no shift.
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= textWidth(text);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= textWidth(text) / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= letterHeight();
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= letterHeight() / 2;
    }
    drawSpecialText(g, text, x, y);
  }

  /**
   * Draws the characters from '*' to '9' using letter sprites where mapped, falling back to the system font
   * for unmapped ones; other characters are skipped.
   */
  public static final void drawSpecialText(Graphics g, String text, int x, int y) {
    int len = text.length();
    for (int i = 0; i < len; i++) {
      char c = text.charAt(i);
      if (c >= '*' && c <= '9') {
        byte spriteIndex = letterFrames[c - '*'];
        // Advances by the sprite width less one, so neighbouring letters share a column.
        if (spriteIndex != -1) {
          letterSprites.setFrame(spriteIndex);
          letterSprites.paintTopLeft(g, x, y);
          x += letterSprites.width - 1;
        } else {
          byte[] charBuf = {(byte) c};
          String singleChar = new String(charBuf);
          // The same origin the letter sprites use.
          g.drawString(singleChar, x, y, Graphics.TOP | Graphics.LEFT);
          x += g.getFont().stringWidth(singleChar);
        }
      }
    }
  }

  /**
   * Draws a string, turning a vertical-centre anchor into a top anchor and adjusting for the large font.
   */
  public static final void drawLabel(Graphics g, String text, int x, int y, int anchor) {
    if (g.getFont().equals(largeBoldFont)) {
      y -= 2;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= g.getFont().getBaselinePosition() >> 1;
      // drawString rejects VCENTER, so VCENTER is swapped for TOP after moving up half the
      // baseline.
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
    }
    g.drawString(text, x, y, anchor);
  }

  /**
   * Switches active scene.
   */
  public final void setScene(GameCanvasBase scene) {
    clearKeys();
    scene.requestHudRedraw();
    this.scene = scene;
  }

  public final void requestRepaint() {
    repaintRequested = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g) {
    // Only repaints asked for through requestRepaint draw anything; system repaints without the
    // flag leave the screen alone.
    if (repaintRequested) {
      repaintRequested = false;
      if (hidden) {
        GameCanvasBase.paintFallback(g, getWidth(), getHeight());
        return;
      }
      if (scene != null) {
        scene.paintGame(g);
      }
    }
  }

  /**
   * Maps raw key codes (numeric 0-9 keypad and named direction/action keys) to game action flags.
   */
  public final int getGameAction(int keyCode) {
    try {
      int numCode;
      // Each action is a single bit so actions can be combined in masks. Digits 2, 4, 6, 8 and 5
      // give the same bits as up, left, right, down and fire. 4096 covers every unmapped key.
      switch (keyCode) {
        case -11:
          numCode = 0;
          break;
        case -7:
          numCode = 2048;
          break;
        case -6:
          numCode = 1024;
          break;
        case KEY_NUM0:
          numCode = 32;
          break;
        case KEY_NUM1:
          numCode = 64;
          break;
        case KEY_NUM2:
          numCode = 1;
          break;
        case KEY_NUM3:
          numCode = 128;
          break;
        case KEY_NUM4:
          numCode = 4;
          break;
        case KEY_NUM5:
          numCode = 16;
          break;
        case KEY_NUM6:
          numCode = 8;
          break;
        case KEY_NUM7:
          numCode = 256;
          break;
        case KEY_NUM8:
          numCode = 2;
          break;
        case KEY_NUM9:
          numCode = 512;
          break;
        default:
          switch (super.getGameAction(keyCode)) {
            case UP:
              return 1;
            case LEFT:
              return 4;
            default:
              return 4096;
            case RIGHT:
              return 8;
            case DOWN:
              return 2;
            case FIRE:
              return 16;
          }
      }
      return numCode;
    } catch (Exception err) {
      return 4096;
    }
  }

  /**
   * Returns the device key label name for a game action; unknown actions have no key and give "".
   */
  public final String keyNameForAction(int action) {
    int keyCode;
    // Inverse of the digit part of getGameAction: each action goes back to the digit key code that
    // produces it.
    switch (action) {
      case 1:
        keyCode = KEY_NUM2;
        break;
      case 2:
        keyCode = KEY_NUM8;
        break;
      case 4:
        keyCode = KEY_NUM4;
        break;
      case 8:
        keyCode = KEY_NUM6;
        break;
      case 16:
        keyCode = KEY_NUM5;
        break;
      case 32:
        keyCode = KEY_NUM0;
        break;
      case 64:
        keyCode = KEY_NUM1;
        break;
      case 128:
        keyCode = KEY_NUM3;
        break;
      case 256:
        keyCode = KEY_NUM7;
        break;
      case 512:
        keyCode = KEY_NUM9;
        break;
      default:
        return "";
    }
    return super.getKeyName(keyCode);
  }

  public final void keyPressed(int keyCode) {
    // While minimised '*' also resumes play; the early return keeps that key press from reaching
    // the scene.
    if (keyCode == KEY_STAR) {
      soundMuted = !soundMuted;
      if (hidden) {
        // Counted in loop frames, about 40 × 65 ms ≈ 2.6 s before a queued sound plays.
        pendingSoundDelay = 40;
        hidden = false;
        return;
      }
    }
    int action = getGameAction(keyCode);
    pressKey(action);
    if (scene != null) {
      scene.handleKey(keyCode, action);
    }
  }

  public final boolean hasHeldKeys() {
    return heldKeys != 0;
  }

  public final void clearKeys() {
    lastKey = 0;
    heldKeys = 0;
    pressedKeys = 0;
  }

  public final boolean consumePressed(int action) {
    boolean wasPressed = (pressedKeys & action) != 0;
    // Clears only the bits asked for, so other pending presses survive.
    pressedKeys &= ~action;
    return wasPressed;
  }

  public final boolean isHeld(int action) {
    return (heldKeys & action) != 0;
  }

  public final void keyReleased(int keyCode) {
    releaseKey(getGameAction(keyCode));
  }

  public final void pressKey(int action) {
    lastKey = action;
    heldKeys |= action;
    pressedKeys |= action;
  }

  public final void releaseKey(int action) {
    // lastKey is cleared only if the released key was the most recent press.
    if (action == lastKey) {
      lastKey = 0;
    }
    heldKeys &= ~action;
  }

  public final void stopRunning() {
    running = false;
  }

  public static final void loadLetters() throws Exception {
    letterSprites = new Sprite("lchars");
  }

  /**
   * Main game loop. Drives scene updates and repaint at a target of ~15fps.
   */
  public final void run() {
    try {
      if (scene == null) {
        scene = new GameScreen();
      }
      running = true;
      while (running) {
        long frameStart = System.currentTimeMillis();
        if (isShown() && !hidden) {
          // The sound delay counts down only while the game is shown and running.
          if (pendingSound >= 0) {
            pendingSoundDelay--;
            if (pendingSoundDelay <= 0) {
              playSound(pendingSound, pendingSoundLoop);
              pendingSound = -1;
            }
          }
          scene.update();
          requestRepaint();
        } else {
          if (repaintPending) {
            repaintPending = false;
            repaintRequested = true;
            requestRepaint();
          }
        }
        // Aim for about 65 ms per frame, but always sleep at least 10 ms.
        int sleepMs = 65 - (int) (System.currentTimeMillis() - frameStart);
        // The floor gives other threads time even on slow frames: a 30 ms frame sleeps 35 ms, a 60
        // ms frame sleeps 10 ms, making 70 ms.
        if (sleepMs < 10) {
          sleepMs = 10;
        }
        if (sleepMs > 0) {
          try {
            Thread.sleep(sleepMs);
          } catch (Exception e) {
          }
        }
      }
      if (MidletHolder.midlet != null) {
        // Reached only after stopRunning ends the loop.
        MidletHolder.midlet.destroyApp(true);
        MidletHolder.midlet.notifyDestroyed();
      }
    } catch (Exception error) {
      error.printStackTrace();
    }
    stopSound();
  }

  /**
   * Triggers vibration for given duration in ms, if the player has enabled the vibration option.
   */
  public static final void vibrate(int durationMs) {
    try {
      if (GameScreen.isOptionEnabled(1)) {
        // Runs only when option 1 is enabled; any device error is ignored.
        DeviceControl.startVibra(50, durationMs);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Pre-loads the six tone sounds from the .ott files named by index 0 to 5.
   */
  public static final void loadSounds() {
    for (int i = 0; i < 6; i++) {
      try {
        // A file that fails to load leaves its slot null; playSound skips null slots.
        sounds[i] = new Sound(GameCanvasBase.soundData(new StringBuffer().append(i).append(".ott").toString()), 1);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Stops playback of the currently active sound.
   */
  public static final void stopSound() {
    try {
      if (currentSound != null) {
        currentSound.stop();
        currentSound = null;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Plays a sound by index the given number of times, where 0 loops until stopped. If minimized, queues for later play. No-op if sound is disabled in options.
   */
  public static final void playSound(int soundIndex, int loop) {
    try {
      if (sounds[soundIndex] == null) {
        return;
      }
      if (GameScreen.isOptionEnabled(0)) {
        // While minimised the sound is only queued; run plays it after resume.
        if (hidden) {
          pendingSound = soundIndex;
          pendingSoundLoop = loop;
        } else {
          // -1 means the default and is played as 0.
          if (loop == -1) {
            loop = 0;
          }
          currentSound = sounds[soundIndex];
          currentSound.play(loop);
          lastSoundLoop = loop;
          lastSoundIndex = soundIndex;
          pendingSound = -1;
        }
      }
    } catch (Exception ex) {
    }
  }

  static {
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    boldFontBaseline = boldFont.getBaselinePosition();
    boldFontSpacing = boldFont.getHeight() + 4;
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    smallFontBaseline = smallFont.getBaselinePosition();
    smallFontSpacing = smallFontBaseline + 6;
    boldFontAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    boldFontAltBaseline = boldFontAlt.getBaselinePosition();
    boldFontAltSpacing = boldFontAltBaseline + 6;
    largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    largeBoldFontBaseline = largeBoldFont.getBaselinePosition();
    largeBoldFontSpacing = largeBoldFontBaseline + 4;
    toggleValues = new int[] {0, 1};
    visibleFlags = new boolean[] {true, true, true};
    // Six slots, matching loadSounds.
    sounds = new Sound[6];
  }
}
