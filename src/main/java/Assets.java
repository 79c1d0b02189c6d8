/*
 * Drives a MIDlet's startup and frame loop: run is queued with Display.callSerially and re-queues
 * itself after each frame, so the loop runs on the display's event thread until exitRequested is
 * set. The first run loads sprites, records, levels, operator settings and language strings,
 * repainting after each step so paint can draw a six-step progress bar. Each later frame calls
 * tick, which switches stage when one is pending and then hands control to one of four handlers
 * chosen by the stage number's range. paint uses the same ranges, and all state is static and
 * shared with those handlers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Assets
  implements Runnable
{
  /**
   * The stage number selects the handler: below 20 Gameplay, 20 to 49 StageGame, 50 to 69 Sketch,
   * 70 and above Background.
   */
  public static int stage;
  public static int pendingStage;
  public static int previousStage;
  /**
   * Grows by tickDelta per tick, so it counts scheduled ticks including skipped ones, while
   * updateCount counts tick calls; both reset on each stage load.
   */
  public static int elapsedTicks;
  public static int updateCount;
  public static boolean stageChangePending;
  public static boolean loading = true;
  public static long stageStartTime;
  public static long pausedTime;
  public static int loadFrames;
  public static int tickDelta;
  public static long currentTime;
  public static long nextTickTime;
  public static int fps = 30;
  /**
   * Starts at 1000/30 = 33 ms; setFrameRate(9) in the first run changes it to 111 ms.
   */
  public static int msPerTick = 1000 / fps;
  public static Display display;
  public static boolean catchUpEnabled = false;
  public static boolean stageBusy;
  public static boolean displayInitialized;
  public static boolean exitRequested = false;
  /**
   * Selects both the languageCodes entry and the pair of string records used by
   * loadLanguageStrings.
   */
  public static byte languageIndex = 0;
  /**
   * Lengths of primaryStrings and secondaryStrings, in that order.
   */
  public static final int[] arraySizes = { 171, 111 };
  public static String[] primaryStrings = new String[arraySizes[0]];
  public static String[] secondaryStrings = new String[arraySizes[1]];
  public static String[] langResourcePath = { "/lng" };
  public static int defaultMode = 0;
  public static int operatorMode = 3;
  public static String operatorUrl;
  public static String operatorMessage;
  public static String operatorLogo;
  public static int mode;
  public static final String[] languageCodes = { "en", "fr", "it", "de", "es", "pt" };
  public static int loadProgress;
  public static long now = System.currentTimeMillis();
  public static long lastTime = System.currentTimeMillis();
  public static long frameDelta = 0L;
  public static long lagTime = 0L;
  public static boolean firstRun = true;
  public static boolean loadFailed;
  public static boolean exiting;

  public Assets()
  {
    System.gc();
    stageBusy = false;
    loadFrames = 0;
    displayInitialized = false;
    System.gc();
    // The canvas is built here but only shown once initDisplay runs.
    new GameCanvas();
  }

  public static void initDisplay()
  {
    System.gc();
    // Only the first call fetches the Display and shows the canvas; later calls only leave the
    // busy state.
    if (!displayInitialized) {
      displayInitialized = true;
      display = Display.getDisplay(EtchASketch.instance);
      display.setCurrent(GameCanvas.instance);
      System.gc();
    } else {
      endBusy();
    }
  }

  public static void quitApp()
  {
    // Any exception while destroying is ignored so the remaining shutdown steps are skipped
    // silently.
    try {
      EtchASketch.instance.destroyApp(true);
      EtchASketch.instance.notifyDestroyed();
      EtchASketch.engine = null;
    }
    catch (Exception e) {
    }
  }

  public static long getElapsedTime() {
    // Milliseconds since the current stage finished loading, less pausedTime; loadStage resets
    // both.
    return System.currentTimeMillis() - stageStartTime - pausedTime;
  }

  public final void run() {
    // All loading happens before any tick; each step bumps loadProgress and forces a repaint so
    // the bar advances while the thread is blocked.
    if (firstRun) {
      firstRun = false;
      System.gc();

      System.gc();

      loadProgress = 0;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      SpriteSheet.loadData();
      loadProgress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      RecordStorage.load(0);
      RecordStorage.load(1);
      RecordStorage.load(2);
      loadProgress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      StageGame.loadLevels();
      Gameplay.loadStages();
      loadProgress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      // Must run before loadLanguageStrings, which appends operatorUrl to the operator message.
      loadOperatorConfig();
      loadProgress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      tickDelta = 1;
      nextTickTime = System.currentTimeMillis();
      setFrameRate(9);

      languageIndex = 0;
      loadProgress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      Background.returnStage = 70;
      loadLanguageStrings();

      loadProgress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      GameCanvas.gameStarted = true;
      requestStage(81);
    }

    if (!exitRequested) {
      now = System.currentTimeMillis();
      frameDelta = (now - lastTime);
      // a long gap between frames means the app was suspended
      if (frameDelta > 3500L) {
        lagTime = frameDelta;
        lastTime = now;
        beginBusy();
        endBusy();
      } else {
        lastTime = now;
        lagTime = 0L;
      }

      if (!stageBusy) {
        try {
          tick();
        } catch (Exception e) {
        }
        loadFrames += 1;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
      }

      currentTime = System.currentTimeMillis();
      // Only with catchUpEnabled does falling more than 1.5 s behind pause the active handler.
      if ((currentTime - nextTickTime > 1500L) && (catchUpEnabled)) {
        tickDelta = 1;
        beginBusy();
      }
      // number of whole ticks elapsed since the last scheduled tick
      tickDelta = (int)((currentTime - nextTickTime) / msPerTick);
      // Running early or on time still counts as one tick, so nextTickTime always advances, and
      // an early frame waits for it before the next frame.
      if (tickDelta <= 0) {
        tickDelta = 1;
        try {
          // The sleep is always positive, since tickDelta is 0 or less only when the lag is under
          // one msPerTick.
          Thread.sleep(nextTickTime + msPerTick - currentTime);
        } catch (InterruptedException e) {
        }
      }
      // Example at 111 ms per tick: 250 ms late gives tickDelta 2 and advances nextTickTime by
      // 222; 30 ms late gives 0, raised to 1, so the frame sleeps 81 ms and nextTickTime moves 111
      // ahead.
      nextTickTime += msPerTick * tickDelta;
    } else {
      quitApp();
      EtchASketch.engine = null;
      return;
    }

    // Re-queues this runnable for the next frame; the exit branch returns before this, ending the
    // loop.
    Display.getDisplay(EtchASketch.instance).callSerially(this);
  }

  private static void setFrameRate(int rate)
  {
    fps = rate;
    msPerTick = (1000 / fps);
  }

  private static void loadLanguageStrings()
  {
    // Each language owns two records: 2n for primaryStrings and 2n+1 for secondaryStrings, so
    // language 0 uses records 0 and 1.
    RecordStorage.loadStrings(0 + languageIndex * 2, primaryStrings, null);

    RecordStorage.loadStrings(1 + languageIndex * 2, secondaryStrings, null);
    // Entry 30 gets the MIDlet-Version property appended.
    secondaryStrings[30] = secondaryStrings[30] + EtchASketch.instance.getAppProperty("MIDlet-Version");

    // Falls back from the language-specific property to the -gn one, then the plain one; any
    // result is uppercased and followed by a space and operatorUrl when set.
    operatorMessage = decodeEscapes(EtchASketch.instance.getAppProperty("Operator-Message-" + languageCodes[languageIndex]));

    if (operatorMessage == null) {
      operatorMessage = decodeEscapes(EtchASketch.instance.getAppProperty("Operator-Message-gn"));
      if (operatorMessage == null) {
        operatorMessage = decodeEscapes(EtchASketch.instance.getAppProperty("Operator-Message"));
      }
    }

    if (operatorMessage != null)
      operatorMessage = operatorMessage.toUpperCase() + (operatorUrl == null ? "" : " " + operatorUrl);
  }

  private static void loadOperatorConfig()
  {
    mode = defaultMode;
    String appProperty;
    // Operator mode is chosen only when the property is exactly "3".
    if (((appProperty = EtchASketch.instance.getAppProperty("Operator-Mode")) != null) && (appProperty
      .equals("3"))) {
      mode = operatorMode;
    }

    operatorUrl = EtchASketch.instance.getAppProperty("Operator-URL");
    // Without a URL outside operator mode, the logo property is not read.
    if ((operatorUrl == null) && (mode != operatorMode)) {
      mode = defaultMode;
      return;
    }

    // The logo name gets a leading slash before use.
    operatorLogo = EtchASketch.instance.getAppProperty("Operator-Logo");
    if (operatorLogo != null)
      operatorLogo = "/" + operatorLogo;
  }

  // replaces \\uXXXX sequences with the corresponding characters
  private static String decodeEscapes(String text)
  {
    if (text == null) {
      return null;
    }
    int i = 0;
    int length = text.length();
    StringBuffer buffer = new StringBuffer();
    while (i < length) {
      char ch;
      // An escape needs six characters from i: backslash, u and four hex digits; a shorter tail is
      // copied unchanged. Integer.parseInt throws NumberFormatException if the four are not hex
      // digits.
      if (((ch = text.charAt(i)) == '\\') && (i + 6 <= length) && (text.charAt(i + 1) == 'u'))
      {
        buffer.append((char)Integer.parseInt(text.substring(i + 2, i + 6), 16));
        i += 6;
      } else {
        buffer.append(ch);
        i++;
      }
    }

    return buffer.toString();
  }

  public static void beginBusy()
  {
    // Pauses Gameplay or StageGame only when its popupState or phase is 0; other stages are just
    // marked busy, which makes run skip tick and repaint.
    stageBusy = true;

    if (stage < 20)
    {
      if (Gameplay.popupState == 0)
        Gameplay.pause();
    }
    else if (stage < 50)
    {
      if (StageGame.phase == 0)
        StageGame.pause();
    }
  }

  public static void endBusy() {
    // Drops key state gathered so far before ticking resumes.
    GameCanvas.clearKeyState();
    stageBusy = false;
  }

  public static void requestStage(int nextStage)
  {
    // Only records the request; tick performs the switch on its next call.
    pendingStage = nextStage;
    stageChangePending = true;
  }

  private static void loadStage(int stage)
  {
    try {
      System.gc();
      loading = true;
      previousStage = Assets.stage;
      pendingStage = stage;
      Assets.stage = stage;
      updateCount = 0;
      elapsedTicks = 0;
      stageChangePending = false;
      System.gc();
      // loading stays true during entry so paint draws nothing from handlers; an exception from
      // the entry call is swallowed and the stage still counts as entered.
      if (stage < 20) {
        Gameplay.update();
      } else if (stage < 50) {
        StageGame.initScreen();
      } else if (stage < 70) {
        Sketch.enterState();
      } else {
        Background.enter();
      }
    }
    catch (Exception e) {
    }
    // Start time is taken after entry, so time spent entering is not counted by getElapsedTime.
    stageStartTime = System.currentTimeMillis();
    pausedTime = 0L;
    loading = false;
    GameCanvas.clearKeyState();
  }

  private static void tick() {
    now = System.currentTimeMillis();
    frameDelta = (now - lastTime);
    // A gap over 2 s pauses and resumes the active handler, as run does at 3.5 s.
    if (frameDelta > 2000L) {
      lagTime = frameDelta;
      lastTime = now;
      beginBusy();
      endBusy();
    } else {
      lastTime = now;
      lagTime = 0L;
    }

    // Loads when requested or when pendingStage differs; nextTickTime is reset so load time is not
    // made up as extra ticks.
    if ((stageChangePending) || (stage != pendingStage)) {
      loadStage(pendingStage);
      nextTickTime = System.currentTimeMillis();
    }

    if (stage < 20) {
      Gameplay.tick();
    } else if (stage < 50) {
      StageGame.update();
    } else if (stage < 70) {
      Sketch.update();
    } else {
      Background.update();
    }
    elapsedTicks += tickDelta;
    updateCount += 1;
  }

  public static void drawIcons(int top, int bottom)
  {
    // -1 means no icon; the first icon is drawn at x 4 and the second at x 126, both at y 158.
    if (top != -1) {
      if (stage == 70)
        SpriteSheet.drawSprite(top, 4, 158, 0, 0);
      else
        SpriteSheet.drawSprite(top, 4, 158, 0, 0);
    }
    if (bottom != -1)
      SpriteSheet.drawSprite(bottom, 126, 158, 0, 0);
  }

  public static void paint(Graphics g) {
    // Nothing is drawn while RecordStorage.dirty is set.
    if (RecordStorage.dirty)
      return;
    // While loading, only stage 0 shows the progress bar; other stages draw nothing.
    if (loading) {
      if (stage == 0) {
        // loading screen with progress bar
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawRect(30, 58, 67, 11);
        g.setColor(0xFF0000);
        // Width is loadProgress*64/6: 3 of 6 steps gives 32 pixels, all six fill 64 pixels inside
        // the 67x11 outline.
        g.fillRect(32, 60, loadProgress * 64 / 6, 8);
      }
      return;
    }

    if (stage < 20) {
      Gameplay.paint(g);
    } else if (stage < 50) {
      StageGame.paint(g);
    } else if (stage < 70) {
      Sketch.paint(g);
    } else
      Background.paint(g);
  }
}
