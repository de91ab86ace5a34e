/*
 * Builds, animates and runs the game's menu, splash and dialog screens, one instance per screen
 * id, with widgets loaded from the bundle layout named in screenNames and soft keys labelled from
 * screenLinks. The constructor swaps out every active screen except the map view and schedules a
 * timer. update() then steps the slide animation every 250 ms and, when a slide-out ends, either
 * builds the next RailroadMenuScreen or hands control back to Railroad.layout. handleEvent fills
 * labels when a screen opens, turns item choices and keys into transitions and game actions, and
 * routes confirmations through a modal dialog. Selection state is shared with the rest of the game
 * through Railroad's static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Menu and dialog screens shown around the map view. Each screen slides in
 * and out; the screen id selects the layout, the soft key labels and the
 * extra drawing done on top of the layout.
 */
final class RailroadMenuScreen extends Screen {

    /**
     * Canvas size in pixels, read by every layout and drawing step here. Both start at 0 and need
     * setting before the first screen is built, because the soft key widgets take their size and
     * position from them in the constructor.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Store flags that choose which main menu opens: isDemo leads to screen 46, noMoreGames to 7,
     * otherwise 6. isDemo also forces campaign progress to 0 and stops the level rising on the
     * scenario screen.
     */
    public static boolean isDemo = true;
    public static boolean noMoreGames = false;
    /**
     * Keeps the buy text off the outro's left soft key. Together with noMoreGames it selects
     * screen 50 over 47 and help text 2434 over 2433.
     */
    public static boolean boughtFullGame = false;
    public static boolean hasMoreGames = true;

    // Source rectangles {x, y, width, height} inside iconImage
    private static final int[][] spriteRects = {
        {43,0,4,4}, {11,0,4,4}, {31,0,4,4}, { 3,0,4,4}, { 7,0,4,4},   // 0-9: panel frame
        {35,0,4,4}, {15,0,4,4}, {19,0,4,4}, {39,0,4,4}, {27,0,4,4},
        {38,4,7,5}, {45,4,7,5},                                       // 10,11: up/down arrow (pressed)
        {33,4,5,7}, {28,4,5,7},                                       // 12,13: left/right arrow (pressed)
        { 3,4,13,9},{ 0,13,13,9},                                     // 14,15: up/down arrow
        {33,11,9,13},{42,9,9,13},                                     // 16,17: left/right arrow
        {22,4,6,9}, {16,4,6,9},                                       // 18,19: scroll bar ends
        {23,0,4,4},                                                   // 20: scroll bar track
        {25,13,8,11},                                                 // 21: scroll bar thumb
        {18,13,7,11}, {13,13,5,11},                                   // 22,23: rating bar filled/empty
        { 1,0,2,3},
        { 0,0,1,1}
    };

    /**
     * Layout names indexed by screen id, passed to the Screen constructor to load that screen's
     * widgets. Ids run from 0 to 50, and entries 14 and 20 name the same layout. Id 51 has no
     * entry and loads entry 0. In the screenLinks table that follows, indexed the same way, the
     * value 22 in the right-key column marks a screen without back: the back handler returns 0 for
     * it.
     */
    static final String[] screenNames = {
        "SplashC2M",       "LanguageSelect",      "SplashOA",      "SplashBH",
        "SplashSP",        "SoundSelect",         "Main",          "MainNoMoreGames",
        "CampaignIntro",   "SelectScenario",      "Options",       "OptionsConfirm",
        "HelpMenu",        "HelpMenuNoGames",     "About",         "SaveGame",
        "Victory",         "Pause",               "ExitLevelOK",   "ExitOK",
        "About",           "AskLoad",             "ResourceInfo",  "IndustryInfo",
        "SaveOK",          "IndustrySelect",      "StationMenu",   "StationSelect",
        "StationConnect",  "StationBuild",        "StationSupDmd", "TrainMenu",
        "TrainSelect",     "TrainRoute",          "TrainManifest", "TrainDest",
        "TrainPurchase",   "CorpInfo",            "CorpStatement", "CorpBondBuy",
        "CorpBondSell",    "Error",               "FileErr",       "SplashC2MOutro",
        "FinalExit",       "MoreGames",           "MainDemo",      "BuyFullVersion",
        "HelpMenuDemo",    "HelpDemoInfo",        "BuyFullVersionN"
    };

    // Soft key string ids per screen: {right, left}
    static final int[][] screenLinks = {
        { 22, 22}, {22,2431}, { 22, 22}, { 22, 22}, { 22, 22}, { 22, 24}, { 23, 24}, { 23, 24},
        { 25, 27}, {25, 27}, {25, 24}, {28, 29}, { 25, 24}, { 25, 24}, {25, 22}, { 22, 22},
        { 28, 29}, { 25, 24}, {28, 29}, { 28, 29}, { 25, 22}, { 25, 24}, { 25, 24}, { 25, 24},
        { 28, 29}, { 25, 24}, { 25, 24}, { 25, 24}, { 25, 24}, { 25, 24}, { 25, 22}, { 25, 24},
        { 25, 24}, { 25, 24}, { 25, 24}, {25, 24}, { 25, 24}, { 25, 27}, {25, 27}, { 25, 24},
        { 25, 24}, { 25, 22}, { 22, 27}, {23, 38}, { 23, 38}, {28, 29}, {23, 24}, {25,2427},
        {25, 24}, { 25, 22}, {25, 22}
    };

    /**
     * Indexed by screen id like screenNames. False, for ids 25 and 28 to 31, gives two
     * quarter-width soft keys at the corners; true gives two half-width keys that meet in the
     * middle.
     */
    static final boolean[] screenHasBack = {
        true,  true,  true,  true,  true,  true,  true, true,
        true,  true,  true,  true,  true,  true,  true, true,
        true,  true,  true,  true,  true,  true,  true, true,
        true,  false, true,  true,  false, false, false,false,
        true,  true,  true,  true,  true,  true,  true, true,
        true,  true,  true,  true,  true,  true,  true, true,
        true,  true,  true
    };

    /**
     * Menu images shared by every instance and loaded once by loadMenuImages. iconImage holds the
     * sprites listed in spriteRects. tinyIconImage holds 14 by 14 icons, four per row, so icon n
     * sits at column n % 4 and row n / 4; icon 6 is at 28,14.
     */
    static Image iconImage;
    static Image tinyIconImage;
    /**
     * gearImage is cut into three equal-width parts for the bar drawn by drawProgressBar.
     * tileImage is repeated to fill panel backgrounds.
     */
    static Image gearImage;
    static Image tileImage;

    /**
     * Static so that code outside this instance can test which screen is open; it also selects the
     * per-screen behaviour in nearly every method here. updateLanguageLabels advances it before
     * starting a transition.
     */
    public static int currentScreen;

    /**
     * First visible row of the train list (32) and of the route stop list (33); each draws three
     * rows from it.
     */
    int scrollOffset;
    /**
     * Direction keys held down. They are set on press and cleared on release or on event 274, and
     * drawArrows and drawVerticalArrows draw the pressed sprites while they are set.
     */
    boolean keyLeft;
    boolean keyRight;
    boolean keyUp;
    boolean keyDown;

    /**
     * Screen id the current slide-out leads to, or -1 while none is pending. update reads it to
     * choose between settling the slide-in and opening the next screen.
     */
    int   nextScreen;
    // Per slide track: {position (16.16), speed, acceleration, last step, saved acceleration}
    int[][] slidePositions = new int[4][5];
    /**
     * Becomes true once the slide-in has settled; item choices and key presses are ignored until
     * then. On screen 15 it turns true only after the save attempt in update.
     */
    boolean animDone;
    /**
     * 0 when idle, 1 while sliding in, 2 while sliding out. Splash screens start at 0 and other
     * screens at 1; beginTransition sets 2, and update returns it to 0 when a slide-in settles.
     */
    int   transitionPhase;

    /**
     * Filled by findTopCargo. Entries 0 and 1 hold the two cargo types with most stock at a
     * station, and entries 2 and 3 the two with most spare supply.
     */
    int[] topCargo = new int[4];

    /**
     * Index of the first of the three visible rows in the left and right cargo lists. The key
     * handling moves it so the cursor stays inside that window.
     */
    int leftScroll;
    int rightScroll;
    /**
     * Column that owns the cursor on screens 30 and 34: 0 is the left list, 1 the train's cars, 2
     * the right list.
     */
    int focusArea;
    /**
     * Station row chosen on screen 27, kept between 0 and the layout's trainCount minus 1.
     */
    int selectedRow;
    /**
     * Index into availableTypes of the train type shown on screen 36.
     */
    int selectedSlot;
    /**
     * Count used by two screens: the trains with owner 0 on screen 32, and the entries written to
     * availableTypes on screen 36.
     */
    int availableCount;
    /**
     * Slot index found by selectIndustryDeal for screen 23, or -1 when the chosen industry has no
     * slot. Action 600 and drawIndustryInfo do nothing while it is -1.
     */
    int selectedDeal;
    /**
     * Stop count of Railroad.engine, copied by initStationList. Screen 33 offers rows 0 to
     * stationCount, and the last of these is the entry that adds a stop.
     */
    int stationCount;
    /**
     * Number of valid entries at the start of leftCargo.
     */
    int cargoCount;
    // Cargo entries are packed as (type << 4) | amount
    byte[] leftCargo  = new byte[15];
    /**
     * Number of valid entries at the start of rightCargo.
     */
    int rightCargoCount;
    byte[] rightCargo = new byte[15];
    /**
     * Train type indexes from 0 to 13 collected by collectAvailableItems; only the first
     * availableCount entries are valid.
     */
    int[] availableTypes = new int[14];
    /**
     * Row of the cursor in the focused cargo column. On screen 39 it holds the bond slot, 0 to 3,
     * chosen by actions 770 to 773.
     */
    int cursor;

    /**
     * Modal message box built by showDialog. While it is set, key presses only confirm it or are
     * swallowed, and back closes it.
     */
    Screen    dialog;
    /**
     * Digits typed on screen 37, held to at most four digits.
     */
    int    inputValue;
    /**
     * Time of the last music toggle that was accepted, used by the debounce in action 342.
     */
    long      lastKeyTime;
    /**
     * Soft key widgets with ids 110 and 111, built in the constructor. update and closeDialog
     * rewrite their text.
     */
    Screen    leftLabel;
    Screen    rightLabel;
    /**
     * String ids chosen for the soft keys in the constructor. They are put back when a dialog or
     * map message box goes away.
     */
    int    leftTextId;
    int    rightTextId;
    /**
     * Set by event 275 and consumed by the next update call, which stops and restarts the looping
     * sound 0.
     */
    static boolean restartMusic = false;
    /**
     * While true and no map message box is showing, update puts the dialog labels on the soft
     * keys.
     */
    boolean   dialogActive = false;
    /**
     * Marks the open dialog as the plain notice (string 2421) opened on a main menu or the victory
     * screen; confirming it only closes it.
     */
    boolean   confirmPending = false;
    boolean   wasShown = false;
    /**
     * False only for a splash 0 built directly, as on first start; update then sends that splash
     * to id 51 before going on.
     */
    boolean   languageChosen = false;
    /**
     * True for screen 43 and for ids above 44; update checks it when leaving screen 43.
     */
    boolean   outroShown = false;
    /**
     * Whole-pixel positions of slide tracks 0 to 2, taken at the start of each paint. tileX1
     * shifts the gear bar and the separator lines.
     */
    int    tileX0;
    int    tileX1;
    int    tileX2;

    /**
     * Writes value into values[from] through values[from + count - 1]. An end past the array
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void fill(int[] values, int from, int count, int value) {
        int end = from + count;
        for (int i = from; i < end; i++) {
            values[i] = value;
        }
    }

    /**
     * Builds and shows screen screenId. It loads the layout, drops every active screen except the
     * map view, creates the soft keys, prepares the slide tracks and schedules the first timer
     * call. Railroad.menu is assigned by the caller.
     */
    RailroadMenuScreen(int screenId) {
        // Id 51 loads the layout of splash 0, since screenNames has no entry 51; the lines below
        // then treat it as 0 with the language already chosen.
        super(null, "railroad_en.rsg", screenId == 51 ? screenNames[0] : screenNames[screenId], false);

        // Screen 51 is the first splash shown again after the language selection
        if (screenId == 51) { screenId = 0;  languageChosen = true;      }
        if (screenId == 43) { screenId = 43; outroShown     = true;      }
        // Any id other than 0 counts as past the language step, and any id above 44 as past the
        // outro. Only a splash 0 built directly leaves languageChosen false.
        if (screenId > 0)   {                languageChosen = true;      }
        if (screenId > 44)  {                outroShown     = true;      }

        // Keep the map view registered while the other screens are dropped
        if (null != Railroad.layout) {
            // The map view is taken out before clearScreens and added back after it, so it
            // survives the clear. It comes before this screen, which is appended at the end of the
            // constructor.
            Screen.activeScreens.removeElement(Railroad.layout);
        }
        Screen.clearScreens();
        if (null != Railroad.layout) {
            Screen.activeScreens.addElement(Railroad.layout);
            Railroad.layout.activate();
        }
        clearColor = 16777215;
        currentScreen = screenId;
        // -1 means no slide-out is pending until beginTransition sets a target.
        nextScreen    = -1;
        animDone      = false;
        inputValue    = 0;

        // Selection state starts fresh because each screen is a new instance.
        topCargo  = new int[4];
        leftScroll = 0;
        rightScroll = 0;
        focusArea = 0;
        selectedRow = 0;
        selectedSlot = 0;
        availableCount  = 0;
        cursor = 0;

        // Column 1 of screenLinks gives the left key and column 0 the right; the checks below may
        // override either.
        int leftText  = screenLinks[currentScreen][1];
        int rightText = screenLinks[currentScreen][0];
        // On outro screens 43 and 44, both keys show string 22 unless the buy-setup application
        // property contains "exit". A missing property makes indexOf throw NullPointerException,
        // which is caught with the same result.
        try {
            if ((currentScreen == 43 || currentScreen == 44)
                && ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup").indexOf("exit") == -1) {
                leftText  = 22;
                rightText = 22;
            }
        } catch (NullPointerException npe) {
            leftText  = 22;
            rightText = 22;
        }
        // With trainListLength at 0, the train list has no left soft key.
        if (currentScreen == 32 && Railroad.trainListLength == 0) {
            leftText = 22;
        }
        // Options opened before the settings were ever loaded show string 54 on the right key.
        if (currentScreen == 10 && false == Railroad.settingsLoaded) {
            rightText = 54;
        }
        // The ids are stored so update and closeDialog can restore these labels after a dialog or
        // message box.
        leftTextId  = leftText;
        String leftString = Railroad.resources.getString(leftText);
        rightTextId = rightText;
        String rightString  = Railroad.resources.getString(rightText);
        // Outro 43 takes its left key text from the per-language label property. When that text is
        // empty it falls back to string 45 plus the language index, the same id updateOptionLabels
        // shows as the language name. When boughtFullGame is set, the left key keeps its normal
        // label.
        if (currentScreen == 43) {
            // Label of the buy button, taken from the application properties if set
            String buyString = "";
            try {
                // languageIndex 1 to 4 picks the fr, de, es and it properties, and any other value
                // picks en-GB. A missing property is turned into an empty string by
                // Screen.nonNull, which leads to the fallback.
                switch(Railroad.languageIndex) {
                    case 1:
                        if (0 == (buyString = Screen.nonNull(((MIDlet) Railroad.instance).getAppProperty("C2M-Label-fr-FR")))
                            .length()) {buyString = Railroad.resources.getString(46);}
                        break;
                    case 2:
                        if (0 == (buyString = Screen.nonNull(((MIDlet) Railroad.instance).getAppProperty("C2M-Label-de-DE")))
                            .length()) {buyString = Railroad.resources.getString(47);}
                        break;
                    case 3:
                        if (0 == (buyString = Screen.nonNull(((MIDlet) Railroad.instance).getAppProperty("C2M-Label-es-ES")))
                            .length()) {buyString = Railroad.resources.getString(48);}
                        break;
                    case 4:
                        if (0 == (buyString = Screen.nonNull(((MIDlet) Railroad.instance).getAppProperty("C2M-Label-it-IT")))
                            .length()) {buyString = Railroad.resources.getString(49);}
                        break;
                    default:
                        if (0 == (buyString = Screen.nonNull(((MIDlet) Railroad.instance).getAppProperty("C2M-Label-en-GB")))
                            .length()) {buyString = Railroad.resources.getString(45);}
                        break;
                }
            } catch (NullPointerException npe) {
            }
            if (false == boughtFullGame) {
                leftString = buyString;
            }
        }

        // Soft key buttons at the bottom
        if (!screenHasBack[currentScreen]) {
            // Quarter-width keys sit at x 0 and at three quarters of the width, 8 pixels high
            // along the bottom edge. On a 176-wide screen they start at 0 and 132, each 44 wide.
            leftLabel   = new Screen(this, 110, 0, screenHeight - 8, screenWidth / 4, 8,
                                     536871170, 16777215, 16711935, leftString);
            rightLabel  = new Screen(this, 111, screenWidth / 4 * 3, screenHeight - 8, screenWidth / 4, 8,
                                     536871169, 16777215, 16711935, rightString);
        } else {
            // Half-width keys split the bottom 8 pixels evenly between left and right.
            leftLabel   = new Screen(this, 110, 0, screenHeight - 8, screenWidth / 2, 8,
                                     536871170, 16777215, 16711935, leftString);
            rightLabel  = new Screen(this, 111, screenWidth / 2, screenHeight - 8, screenWidth / 2, 8,
                                     536871169, 16777215, 16711935, rightString);
        }

        // Screens other than splashes 0, 2, 3, 4, 43 and 44 slide in (phase 1); those splashes
        // appear at once (phase 0).
        if (currentScreen != 0 && currentScreen != 2 && currentScreen != 3 && currentScreen != 4
            && currentScreen != 43 && currentScreen != 44) {
            transitionPhase = 1;
            for (int i = 0; i < 4; i++) {
                // Clears position, speed, acceleration, last step and saved acceleration on all
                // four tracks.
                fill(slidePositions[i], 0, 5, 0);
            }
            int cnt = children.size();
            for (int i = 0; i < cnt; i++) {
                children.elementAt(i);
            }
            // Tracks 0 to 2 get an acceleration of half their start position, a speed of minus
            // twice that, and a copy in column 4 that beginTransition restores for the slide-out.
            // Track 3 gets a speed of half the width.
            for (int i = 0; i <= 2; i++) {
                slidePositions[i][2] = 2 * slidePositions[i][0] / 4;
                slidePositions[i][1] = -(slidePositions[i][2] * 2);
                slidePositions[i][4] = slidePositions[i][2];
            }
            slidePositions[3][1] = screenWidth / 2;
        } else {
            transitionPhase = 0;
        }
        // Registered after the soft keys exist so the first paint shows them. serviceRepaints
        // completes that paint before any timer is scheduled.
        Screen.activeScreens.addElement(this);
        activate();
        Railroad.canvas.serviceRepaints();

        if (currentScreen != 0 && currentScreen != 2 && currentScreen != 3 && currentScreen != 4
            && currentScreen != 44 && currentScreen != 43) {
            // Menus run on the 250 ms tick that drives the slide, the soft key labels and the
            // tutorial. The return skips the splash timer and the image preload.
            Scheduler.schedule(this, 250);
            return;
        }
        // Splash screens advance on their own
        Scheduler.schedule(this, 3000);
        // Splash screens wait 3000 ms, and update treats a delay other than 250 as a timeout and
        // moves on. Only splash 0 passes tier 1, so the menu images load during the first splash
        // and the other splashes load nothing here.
        loadMenuImages(currentScreen + 1);
    }

    /**
     * Entry point for every event. 263 opens a screen, 265 is an item choice, 274 stops sound and
     * releases keys, 275 may request a music restart, 514 is a key release and 517 is back. 513,
     * and 518 on most screens, fall into the key-press code after the switch. Returns 1 when the
     * event is consumed, 0 when back is not available, and otherwise passes the event to
     * Screen.handleEvent.
     */
    public final int handleEvent(int event, int action, int keyCode) {
        // While the map view shows a message box, or for action 42, key and back events go to the
        // map view first, so the box is answered before any menu reacts.
        if (Railroad.layout != null && (Railroad.layout.messageBox != null || action == 42)
                && (event == 513 || event == 273 || event == 518 || event == 517)) {
            return Railroad.layout.handleEvent(event, action, keyCode);
        }
        // Cases that end in break dispatch go straight to Screen.handleEvent. A plain break in
        // this outer switch falls into the key-press handling below it.
        dispatch: {
            switch (event) {
                case 263:
                    // Screen opened: fill in its labels
                    if (Railroad.layout != null && !Railroad.layout.isMenuAllowed(currentScreen)) {
                        // A menu the map view refuses in its current state slides straight back to
                        // the map (target 60) and shows text 2298 there. Marks are cleared in
                        // layout modes 1 and 2, and the labels below are still filled.
                        beginTransition(60);
                        if (1 == Railroad.layout.mode || 2 == Railroad.layout.mode) {
                            Railroad.layout.clearMarks();
                        }
                        Railroad.layout.showText(Railroad.resources.getString(2298));
                    }
                    switch (currentScreen) {
                        case 1:
                            updateLanguageLabels();
                            break dispatch;
                        case 5:
                            updateSoundLabels();
                            break dispatch;
                        case 6:
                        case 7:
                        case 46:
                            // On a main menu the notice dialog opens when wasShown is set or when
                            // saving the settings returns false.
                            if (wasShown || false == Railroad.saveSettings()) {
                                confirmPending = true;
                                showDialog(0);
                            }
                            // With music on, the looping sound 0 is restarted. The first time, the
                            // settings are also saved and marked loaded so later checks see them.
                            if (0 != Railroad.musicSetting) {
                                Railroad.stopSound();
                                if (false == Railroad.settingsLoaded) {
                                    Railroad.saveSettings();
                                    Railroad.settingsLoaded = true;
                                }
                                Railroad.playSound(0, true);
                            }
                            break dispatch;
                        case 8:
                            // Campaign intro: the demo always starts at progress 0. selectedLevel
                            // is clamped to 10 because it indexes levelConfig. This case and
                            // screen 9 leave the inner switch with a plain break and so reach
                            // updateTimeLabels.
                            if (isDemo) {
                                Railroad.progressSetting = 0;
                            }
                            Railroad.selectedLevel = Railroad.progressSetting;
                            if (Railroad.selectedLevel >= 11) {
                                Railroad.selectedLevel = 10;
                            }
                            break;
                        case 9:
                            break;
                        case 10:
                        case 17:
                            updateOptionLabels();
                            break dispatch;
                        case 14:
                            // Help topic screen 14. Railroad.gridW holds the chosen action id,
                            // from 1412 up, and label 412 shows that string. Label 413 shows
                            // string 1418 plus the offset from 1412, so topic 1413 shows body
                            // 1419.
                            setLabelText(412, Railroad.gridW, null);
                            setLabelText(413, 1418 + Railroad.gridW - 1412, null);
                            break dispatch;
                        case 15:
                            // The save screen reuses gridW as save progress out of 256, which
                            // paintMenu draws as a bar; it starts at 0 here.
                            Railroad.gridW = 0;
                            break dispatch;
                        case 16:
                            updateSummary();
                            break dispatch;
                        case 20:
                            // The About text joins the MIDlet-Name, MIDlet-Vendor and
                            // MIDlet-Version application properties with strings 1411, 1426 and
                            // 1427. In the demo, string 2426 follows the name on a new line.
                            setLabelText(412, 1411,
                                    new StringBuffer().append(Railroad.instance.getAppProperty("MIDlet-Name"))
                                    .append(isDemo ? new StringBuffer().append("\n")
                                            .append(Railroad.resources.getString(2426)).toString() : "")
                                    .append(Railroad.resources.getString(1411))
                                    .append(Railroad.instance.getAppProperty("MIDlet-Vendor"))
                                    .append(Railroad.resources.getString(1426))
                                    .append(Railroad.instance.getAppProperty("MIDlet-Vendor"))
                                    .append(Railroad.resources.getString(1427))
                                    .append(Railroad.instance.getAppProperty("MIDlet-Version")).toString());
                            break dispatch;
                        case 21:
                            // When a campaign already has progress, the two buttons of the load
                            // question get strings 34 and 37.
                            if (Railroad.campaign && 0 != Railroad.progressSetting) {
                                setLabelText(611, 34, null);
                                setLabelText(612, 37, null);
                            }
                            break dispatch;
                        case 22:
                        case 26:
                            {
                                // menuOrigin records that the station screens were reached from 22
                                // or 26. Back on screens 28 to 30 and 36, and the purchase in
                                // applyDialogChoice, use it to decide where to go and what to buy.
                                Railroad.menuOrigin = currentScreen;
                                // stationListCount becomes the number of connected stations stored in
                                // stationList. The connect, build and train buttons are greyed out
                                // (flags 0xd000) when there is nothing to connect, no industry or
                                // no room or money for a train.
                                Railroad.stationListCount = Railroad.layout.findNearby(Railroad.selectedStation, Railroad.stationList);
                                if (0 == Railroad.stationListCount) {
                                    Screen button = findItem(510);
                                    if (null != button) {
                                        button.flags |= 0xd000;
                                    }
                                }
                                Railroad.industryCount = Railroad.layout.countIndustries(Railroad.selectedStation);
                                if (0 == Railroad.industryCount) {
                                    Screen button = findItem(514);
                                    if (null != button) {
                                        button.flags |= 0xd000;
                                    }
                                }
                                // The train button is disabled when money is below the price of
                                // train type 0 or when canReach returns false for the selected
                                // station.
                                if (Railroad.layout.money < GameScreen.trainTypes[0][1]
                                        || false == Railroad.layout.canReach(Railroad.selectedStation)) {
                                    Screen button = findItem(511);
                                    if (null != button) {
                                        button.flags |= 0xd000;
                                    }
                                }
                                Screen nameLabel;
                                if ((nameLabel = findItem(760)) != null) {
                                    // Label 760 shows the selected station's name.
                                    nameLabel.setText(Railroad.layout.itemName(Railroad.selectedStation));
                                }
                                break dispatch;
                            }
                        case 23:
                            selectIndustryDeal();
                            break dispatch;
                        case 25:
                            updateIndustryButtons();
                            break dispatch;
                        case 27:
                            // Station select shows the top cargo of its current row.
                            findTopCargo(selectedRow);
                            break dispatch;
                        case 28:
                            // The connect screen starts on the first nearby station. The button
                            // that leads here is disabled when findNearby found none.
                            Railroad.stationListIndex = 0;
                            Railroad.targetStation = Railroad.stationList[Railroad.stationListIndex];
                            findTopCargo(Railroad.targetStation);
                            break dispatch;
                        case 30:
                            prepareCargoDisplay();
                            break dispatch;
                        case 31:
                            Railroad.menuOrigin = currentScreen;
                            updateTrainLabels();
                            break dispatch;
                        case 32:
                            // The train list starts at its first row. availableCount becomes the
                            // number of trains in the Train chain with owner 0, which bounds both
                            // the selection and the drawn rows.
                            Railroad.selectedTrainIndex = 0;
                            scrollOffset = 0;
                            availableCount = 0;
                            for (Train train = Train.head; null != train; train = train.next) {
                                if (0 == train.owner) {
                                    availableCount++;
                                }
                            }
                            break dispatch;
                        case 33:
                            initStationList();
                            break dispatch;
                        case 34:
                            prepareStationDisplay();
                            break dispatch;
                        case 35:
                            selectLastStation();
                            break dispatch;
                        case 36:
                            collectAvailableItems();
                            break dispatch;
                        case 37:
                            updateStatsLabels();
                            break dispatch;
                        case 38:
                            updateYearlyStats();
                            break dispatch;
                        case 39:
                            updateFinanceLabels();
                            break dispatch;
                        case 47:
                            setLabelText(414, 2428, null);
                            break dispatch;
                        case 49:
                            if (boughtFullGame && noMoreGames) {
                                setLabelText(212, 2434, null);
                                break dispatch;
                            }
                            setLabelText(212, 2433, null);
                            break dispatch;
                        case 50:
                            setLabelText(414, 2432, null);
                            break dispatch;
                        default:
                            break dispatch;
                    }
                    // Only screens 8 and 9 reach this point, and their level labels depend on
                    // selectedLevel.
                    updateTimeLabels();
                    break dispatch;
                case 265:
                    // Menu item chosen
                    if (false == animDone) {
                        return 1;
                    }
                    switch (action) {
                        // Actions 8, 9 and 16 usually arrive from the FIRE handling at the end of
                        // this method, which passes the screen id as the action. They slide out to
                        // the map view; with no game loaded, target 60 starts one.
                        case 8:
                        case 9:
                            beginTransition(60);
                            return 1;
                        case 16:
                            beginTransition(60);
                            return 1;
                        // Action 18 returns to the main menu variant chosen by isDemo and
                        // noMoreGames. update ends a running game when that menu opens.
                        case 18:
                            if (isDemo) {
                                beginTransition(46);
                            } else if (noMoreGames) {
                                beginTransition(7);
                            } else {
                                beginTransition(6);
                            }
                            return 1;
                        case 19:
                            // Exit plays the click if enabled, stops all sound and goes to outro
                            // 43 whatever the buy-setup property holds.
                            if (Railroad.clickEnabled) {
                                Railroad.playSound(4, false);
                            }
                            Railroad.stopSound();
                            try {
                                String buySetup;
                                if ((buySetup = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup"))
                                        .indexOf("menu") != -1 && buySetup.indexOf("exit") != -1) {
                                    beginTransition(43);
                                } else {
                                    beginTransition(43);
                                }
                            } catch (NullPointerException npe) {
                                beginTransition(43);
                            }
                            return 1;
                        // 24 opens the save screen. 37 and 38 step through the corporation pages;
                        // 38 opens SaveOK on payday, otherwise the bond page 39. 42 returns to the
                        // map on payday, otherwise to pause.
                        case 24:
                            beginTransition(15);
                            return 1;
                        case 37:
                            beginTransition(38);
                            return 1;
                        case 38:
                            if (Railroad.layout.payday) {
                                beginTransition(24);
                            } else {
                                beginTransition(39);
                            }
                            return 1;
                        case 42:
                            if (Railroad.layout.payday) {
                                beginTransition(60);
                            } else {
                                beginTransition(17);
                            }
                            return 1;
                        case 43:
                            // Action 43 closes the menu and exits at once, without the outro.
                            close();
                            Railroad.menu = null;
                            Railroad.canvas.exit();
                            return 1;
                        case 44:
                            beginTransition(43);
                            return 1;
                        case 101:
                            // Action 101 is handled exactly like the back key.
                            handleEvent(517, 0, 0);
                            return 1;
                        case 170:
                            // Each language choice stores its index, marks the language as set,
                            // saves, reloads the string table from that language's bundle and
                            // continues to splash 2. Labels already on this screen keep the old
                            // language; the next screen is built from the new table.
                            Railroad.languageIndex = 0;
                            Railroad.languageSet = 1;
                            Railroad.saveSettings();
                            Railroad.resources = new Screen("railroad_en.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 171:
                            Railroad.languageIndex = 1;
                            Railroad.languageSet = 1;
                            Railroad.saveSettings();
                            Railroad.resources = new Screen("railroad_fr.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 172:
                            Railroad.languageIndex = 2;
                            Railroad.languageSet = 1;
                            Railroad.saveSettings();
                            Railroad.resources = new Screen("railroad_de.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 173:
                            Railroad.languageIndex = 3;
                            Railroad.languageSet = 1;
                            Railroad.saveSettings();
                            Railroad.resources = new Screen("railroad_es.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 174:
                            Railroad.languageIndex = 4;
                            Railroad.languageSet = 1;
                            Railroad.saveSettings();
                            Railroad.resources = new Screen("railroad_it.rsg", "StringTable");
                            beginTransition(2);
                            return 1;
                        case 180:
                            // 180 turns effects and music on; 181 turns both off and stops sound.
                            // Both then open the main menu variant.
                            Railroad.soundSetting = 1;
                            Railroad.musicSetting = 1;
                            Railroad.soundSet = 1;
                            Railroad.saveSettings();
                            if (isDemo) {
                                beginTransition(46);
                            } else if (noMoreGames) {
                                beginTransition(7);
                            } else {
                                beginTransition(6);
                            }
                            return 1;
                        case 181:
                            Railroad.soundSetting = 0;
                            Railroad.musicSetting = 0;
                            Railroad.soundSet = 1;
                            Railroad.saveSettings();
                            Railroad.stopSound();
                            if (isDemo) {
                                beginTransition(46);
                            } else if (noMoreGames) {
                                beginTransition(7);
                            } else {
                                beginTransition(6);
                            }
                            return 1;
                        // New campaign (201) or scenario (202). campaign is set before
                        // hasSavedGame, which picks the store from it. When a save exists, AskLoad
                        // (21) opens; otherwise the intro (8) or the scenario list (9).
                        case 201:
                            if (Railroad.clickEnabled) {
                                Railroad.playSound(4, false);
                            }
                            Railroad.campaign = true;
                            Railroad.loadingSave = false;
                            if (hasSavedGame()) {
                                beginTransition(21);
                            } else {
                                beginTransition(8);
                            }
                            return 1;
                        case 202:
                            if (Railroad.clickEnabled) {
                                Railroad.playSound(4, false);
                            }
                            Railroad.campaign = false;
                            Railroad.loadingSave = false;
                            if (hasSavedGame()) {
                                beginTransition(21);
                            } else {
                                beginTransition(9);
                            }
                            return 1;
                        case 203:
                            {
                                // Help: when the buy-setup property contains both "menu" and
                                // "exit" and noMoreGames is clear, the help menu with the extra
                                // entry opens (48 in the demo, 12 otherwise); else 13 opens.
                                boolean hasBuyMenu = false;
                                try {
                                    String buySetup;
                                    if ((buySetup = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup")).length()
                                            > 0 && buySetup.indexOf("menu") != -1
                                            && buySetup.indexOf("exit") != -1) {
                                        hasBuyMenu = true;
                                    }
                                } catch (NullPointerException npe) {}
                                if (hasBuyMenu && !noMoreGames) {
                                    if (isDemo) {
                                        beginTransition(48);
                                    } else {
                                        beginTransition(12);
                                    }
                                } else {
                                    beginTransition(13);
                                }
                                return 1;
                            }
                        case 204:
                            beginTransition(10);
                            return 1;
                        case 205:
                            beginTransition(20);
                            return 1;
                        case 206:
                            beginTransition(19);
                            return 1;
                        case 207:
                            // 207 ends with break, not return, so after the transition starts the
                            // event still reaches Screen.handleEvent.
                            beginTransition(45);
                            break;
                        case 211:
                            if (noMoreGames && boughtFullGame) {
                                beginTransition(50);
                            } else {
                                beginTransition(47);
                            }
                            return 1;
                        case 341:
                            // Toggles between 0 and 1 and saves at once. The labels are rewritten
                            // in place without a transition.
                            Railroad.soundSetting = 1 - Railroad.soundSetting;
                            Railroad.saveSettings();
                            updateOptionLabels();
                            break;
                        case 342:
                            {
                                long now;
                                // Ignore toggles that come too fast after the previous one
                                if (Math.abs((now = System.currentTimeMillis()) - lastKeyTime) < Railroad.musicDelay) {
                                    break;
                                }
                                // Math.abs in the check above also rejects a clock that has moved
                                // backwards by less than musicDelay.
                                Railroad.musicSetting = 1 - Railroad.musicSetting;
                                lastKeyTime = now;
                                // Turning music off stops the loop and, with effects on, plays
                                // click 4 and waits 300 ms before saving. Turning it on marks the
                                // settings loaded and starts sound 0 looping.
                                if (0 == Railroad.musicSetting) {
                                    Railroad.stopSound();
                                    if (Railroad.effectsOn) {
                                        Railroad.playSound(4, false);
                                        try {
                                            Thread.sleep(300L);
                                        } catch (Exception e) {}
                                    }
                                } else {
                                    Railroad.settingsLoaded = true;
                                    Railroad.playSound(0, true);
                                }
                                Railroad.saveSettings();
                                updateOptionLabels();
                                break;
                            }
                        case 343:
                            // Volume cycles 0, 1, 2 and back to 0; for example 2 becomes 3 % 3 =
                            // 0.
                            Railroad.volumeSetting = ++Railroad.volumeSetting % 3;
                            Railroad.saveSettings();
                            updateOptionLabels();
                            break;
                        case 344:
                            // Language cycles 0 to 4. The string table is reloaded from
                            // Screen.languageBundle(), and Options reopens so every label is
                            // rebuilt in the new language.
                            Railroad.languageIndex = ++Railroad.languageIndex % 5;
                            Railroad.saveSettings();
                            Railroad.resources = new Screen(Screen.languageBundle(), "StringTable");
                            beginTransition(10);
                            break;
                        // Pause menu entries. 380 returns to the map; 381 to 385 open SaveOK,
                        // ExitLevelOK, TrainSelect, StationSelect and CorpInfo.
                        case 380:
                            beginTransition(60);
                            return 1;
                        case 381:
                            beginTransition(24);
                            return 1;
                        case 382:
                            beginTransition(18);
                            return 1;
                        case 383:
                            beginTransition(32);
                            return 1;
                        case 384:
                            beginTransition(27);
                            return 1;
                        case 385:
                            beginTransition(37);
                            return 1;
                        // Train menu: 501 edits the route (33), 502 opens the purchase screen (36)
                        // and 503 asks for confirmation. Confirming on screen 31 removes the
                        // engine.
                        case 501:
                            beginTransition(33);
                            return 1;
                        case 502:
                            beginTransition(36);
                            return 1;
                        case 503:
                            showDialog(0);
                            return 1;
                        // Station menu buttons: 510 connect (28), 511 purchase (36), 513 supply
                        // and demand (30), 514 industries (25).
                        case 510:
                            beginTransition(28);
                            return 1;
                        case 511:
                            beginTransition(36);
                            return 1;
                        case 513:
                            beginTransition(30);
                            return 1;
                        case 514:
                            beginTransition(25);
                            return 1;
                        case 540:
                        case 541:
                        case 542:
                        case 543:
                            // Actions 540 to 543 select the industry slot button; selectedIndustry is the
                            // 0-based slot.
                            Railroad.selectedIndustry = action - 540;
                            beginTransition(23);
                            return 1;
                        case 600:
                            {
                                // Without a slot, or when slotState is 1, the deal button does
                                // nothing.
                                if (-1 == selectedDeal) {
                                    break;
                                }
                                int state = Railroad.layout.slotState(selectedDeal);
                                if (1 == state) {
                                    break;
                                }
                                int price = Railroad.layout.slotLimit(selectedDeal);
                                // State 2: when money covers slotLimit, money drops by that
                                // amount, addPrice records it, the slot is reset and screen 23
                                // reopens to refresh its labels. Without enough money nothing
                                // happens, and update blanks the left key in that case.
                                if (2 == state) {
                                    if (Railroad.layout.money >= price) {
                                        Railroad.layout.addMoney(-price);
                                        Railroad.layout.addPrice(price);
                                        Railroad.layout.resetSlot(selectedDeal);
                                        beginTransition(23);
                                    }
                                    break;
                                }
                                // State 0: money rises by slotLimit, addPrice receives slotLoad,
                                // the slot is marked busy and screen 23 reopens.
                                if (0 == state) {
                                    Railroad.layout.addMoney(price);
                                    Railroad.layout.addPrice(Railroad.layout.slotLoad(selectedDeal));
                                    Railroad.layout.markSlotBusy(selectedDeal);
                                    beginTransition(23);
                                }
                                break;
                            }
                        case 610:
                            // 610 sets loadingSave and starts from the save through the map view.
                            // 611 ignores the save and opens the intro or scenario list of the
                            // current mode.
                            Railroad.loadingSave = true;
                            beginTransition(60);
                            break;
                        case 611:
                            beginTransition(false == Railroad.campaign ? 9 : 8);
                            break;
                        case 770:
                        case 771:
                        case 772:
                        case 773:
                            {
                                // Bond slots 770 to 773. A held bond with money below 100 plus its
                                // accrued interest shows popup 785. bondRate 0 means nothing to
                                // offer. A negative value is an offer stored by
                                // updateFinanceLabels and opens dialog 1; a positive one opens
                                // dialog 0. The choice is carried out when the dialog is
                                // confirmed.
                                cursor = action - 770;
                                if (Railroad.layout.hasBond(cursor)
                                        && Railroad.layout.money < 100 + Railroad.layout.accruedInterest(cursor)) {
                                    showPopup(785);
                                    return 1;
                                }
                                int amount = Railroad.layout.bondRate(cursor);
                                if (0 != amount) {
                                    showDialog(amount < 0 ? 1 : 0);
                                }
                                return 1;
                            }
                        case 774:
                            // 774 returns to the pause screen.
                            beginTransition(17);
                            break;
                        case 1412:
                        case 1413:
                        case 1414:
                        case 1415:
                        case 1416:
                        case 1417:
                        case 1424:
                        case 1428:
                            // Help topics store their own action id in gridW and open screen 14,
                            // which reads it when the labels are filled.
                            Railroad.gridW = action;
                            beginTransition(14);
                            return 1;
                        case 2429:
                            beginTransition(49);
                            return 1;
                        default:
                            break;
                    }
                    break dispatch;
                case 274:
                    // Stops sound and clears the held keys so no arrow stays drawn as pressed.
                    Railroad.stopSound();
                    keyLeft = false;
                    keyRight = false;
                    keyUp = false;
                    keyDown = false;
                    break dispatch;
                case 275:
                    // Asks the next update to restart music, only when music is on, settings are
                    // loaded, the screen is past the splash and language steps, no game is loaded
                    // and the game is not paused.
                    if (0 != Railroad.musicSetting && true == Railroad.settingsLoaded && currentScreen >= 5
                            && null == Railroad.layout && !Railroad.paused) {
                        restartMusic = true;
                    }
                    break dispatch;
                case 513:
                    // 513 leaves the switch with a plain break and so reaches the key-press
                    // handling.
                    break;
                case 514:
                    // Key released
                    if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                        // Each release clears its direction, whether it arrives as a number key or
                        // as a game action.
                        keyLeft = false;
                    }
                    if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                        keyRight = false;
                    }
                    if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                        keyUp = false;
                    }
                    if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                        keyDown = false;
                    }
                    // When idle and settled the release goes on to Screen.handleEvent; during a
                    // slide it is consumed here.
                    if (transitionPhase == 0 && false != animDone) {
                        break dispatch;
                    }
                    return 1;
                case 517:
                    // Back key
                    if (currentScreen != 0 && currentScreen != 2 && currentScreen != 3 && currentScreen != 4) {
                        // Splashes 0, 2, 3 and 4 consume back without acting. The error screen 41
                        // closes the menu and exits the application.
                        if (currentScreen == 41) {
                            close();
                            Railroad.menu = null;
                            Railroad.stopSound();
                            Railroad.canvas.exit();
                            return 1;
                        }
                        // Screens whose right key is string 22 have no back; returning 0 leaves
                        // the key unhandled here.
                        if (22 == screenLinks[currentScreen][0]) {
                            return 0;
                        }
                        // Back acts only after the slide-in has settled and never on the save
                        // screen 15. The outro screens 43 and 44 react at once.
                        if (false != animDone && 15 != currentScreen || 43 == currentScreen || 44 == currentScreen) {
                            // An open dialog is dismissed first and the screen stays as it is.
                            if (dialog != null) {
                                dialogActive = false;
                                confirmPending = false;
                                closeDialog();
                                return 1;
                            }
                            // Each screen's back target. Splash cases 1 to 4 step to the next
                            // screen in order, and the main menus go to ExitOK (19).
                            switch (currentScreen) {
                                case 1:
                                    beginTransition(2);
                                    break;
                                case 2:
                                    beginTransition(3);
                                    break;
                                case 3:
                                    beginTransition(4);
                                    break;
                                case 4:
                                    beginTransition(5);
                                    break;
                                case 5:
                                    if (isDemo) {
                                        beginTransition(46);
                                        break;
                                    }
                                    if (noMoreGames) {
                                        beginTransition(7);
                                        break;
                                    }
                                    beginTransition(6);
                                    break;
                                case 6:
                                case 7:
                                case 46:
                                    beginTransition(19);
                                    break;
                                case 8:
                                case 9:
                                    // Back from the intro or scenario list returns to AskLoad when
                                    // a save exists for the mode, otherwise to the main menu.
                                    if (hasSavedGame()) {
                                        beginTransition(21);
                                        break;
                                    }
                                    if (isDemo) {
                                        beginTransition(46);
                                        break;
                                    }
                                    if (noMoreGames) {
                                        beginTransition(7);
                                        break;
                                    }
                                    beginTransition(6);
                                    break;
                                case 11:
                                    beginTransition(10);
                                    break;
                                case 12:
                                case 13:
                                case 48:
                                    // Help menus return to pause (17) inside a game. Otherwise
                                    // they go to the main menu variant, using 7 when either
                                    // noMoreGames or boughtFullGame is set.
                                    if (Railroad.layout != null) {
                                        beginTransition(17);
                                        break;
                                    }
                                    if (isDemo) {
                                        beginTransition(46);
                                        break;
                                    }
                                    if (!noMoreGames && !boughtFullGame) {
                                        beginTransition(6);
                                        break;
                                    }
                                    beginTransition(7);
                                    break;
                                case 14:
                                    if (isDemo) {
                                        beginTransition(48);
                                        break;
                                    }
                                    beginTransition(12);
                                    break;
                                case 17:
                                case 22:
                                    beginTransition(60);
                                    break;
                                case 18:
                                case 27:
                                case 32:
                                case 37:
                                    beginTransition(17);
                                    break;
                                case 23:
                                    beginTransition(25);
                                    break;
                                case 24:
                                case 42:
                                    // SaveOK and FileErr go to the map view on payday, otherwise
                                    // to pause.
                                    if (Railroad.layout.payday) {
                                        beginTransition(60);
                                        break;
                                    }
                                    beginTransition(17);
                                    break;
                                case 25:
                                    beginTransition(26);
                                    break;
                                case 26:
                                    // With loadingSave set, the station and train menus return to
                                    // their lists (27 and 32) instead of the map view.
                                    if (Railroad.loadingSave) {
                                        beginTransition(27);
                                        break;
                                    }
                                    beginTransition(60);
                                    break;
                                case 28:
                                    // Connect, build and supply screens return to the resource
                                    // screen when menuOrigin is 22, otherwise to the station menu
                                    // (26).
                                    if (Railroad.menuOrigin == 22) {
                                        beginTransition(22);
                                        break;
                                    }
                                    beginTransition(26);
                                    break;
                                case 29:
                                case 30:
                                    if (Railroad.menuOrigin == 22) {
                                        beginTransition(22);
                                        break;
                                    }
                                    beginTransition(26);
                                    break;
                                case 31:
                                    if (Railroad.loadingSave) {
                                        beginTransition(32);
                                        break;
                                    }
                                    beginTransition(60);
                                    break;
                                case 33:
                                    // syncStop is called on Railroad.engine before the route
                                    // editor hands back to the train menu.
                                    Railroad.engine.syncStop();
                                    beginTransition(31);
                                    break;
                                case 34:
                                case 35:
                                    beginTransition(33);
                                    break;
                                case 36:
                                    // On the purchase screen back returns to whichever menu opened
                                    // it: the station menu when menuOrigin is 26, otherwise the
                                    // train menu.
                                    if (dialog == null) {
                                        if (Railroad.menuOrigin == 26) {
                                            beginTransition(26);
                                            break;
                                        }
                                        beginTransition(31);
                                    }
                                    break;
                                case 38:
                                    beginTransition(37);
                                    break;
                                case 39:
                                    beginTransition(38);
                                    break;
                                case 43:
                                case 44:
                                    // Back on either outro exits the application.
                                    Railroad.canvas.exit();
                                    return 1;
                                case 45:
                                    if (isDemo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    return 1;
                                case 47:
                                case 50:
                                    if (isDemo) {
                                        beginTransition(46);
                                    } else if (noMoreGames) {
                                        beginTransition(7);
                                    } else {
                                        beginTransition(6);
                                    }
                                    return 1;
                                case 49:
                                    beginTransition(48);
                                    return 1;
                                default:
                                    if (isDemo) {
                                        beginTransition(46);
                                        break;
                                    }
                                    if (noMoreGames) {
                                        beginTransition(7);
                                        break;
                                    }
                                    beginTransition(6);
                                    break;
                            }
                            return 1;
                        }
                        // Before the slide settles, and on screen 15, back is consumed without
                        // effect.
                        return 1;
                    }
                    return 1;
                case 518:
                    {
                        // Outside screens 43, 44 and 47, this key becomes FIRE and falls into the
                        // key-press handling below.
                        if (currentScreen != 43 && currentScreen != 44 && currentScreen != 47) {
                            action = Canvas.FIRE;
                            break;
                        }
                        close();
                        Railroad.menu = null;
                        // On 43, 44 and 47 the menu closes and Railroad.exitUrl takes the
                        // per-language URL property. It is cleared again unless the buy-setup
                        // property exists and contains "exit"; canvas.exit then ends the
                        // application.
                        switch (Railroad.languageIndex) {
                            case 1:
                                Railroad.exitUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-fr-FR");
                                break;
                            case 2:
                                Railroad.exitUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-de-DE");
                                break;
                            case 3:
                                Railroad.exitUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-es-ES");
                                break;
                            case 4:
                                Railroad.exitUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-it-IT");
                                break;
                            default:
                                Railroad.exitUrl = ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-en-GB");
                                break;
                        }
                        String buySetup;
                        if ((buySetup = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup")) != null) {
                            if (buySetup.indexOf("exit") == -1) {
                                Railroad.exitUrl = null;
                            }
                        } else {
                            Railroad.exitUrl = null;
                        }
                        Railroad.canvas.exit();
                        return 1;
                    }
                default:
                    break dispatch;
            }
            // Key pressed
            if (transitionPhase != 0 || false == animDone) {
                return 1;
            }
            // Action 21 acts as back on screens that allow back.
            if (action == 21 && 22 != screenLinks[currentScreen][0]) {
                return handleEvent(517, 0, 0);
            }
            // Any key skips splashes 0, 3 and 4 by running update's timeout path with delay 1000.
            if (currentScreen == 0 || currentScreen == 3 || currentScreen == 4) {
                update(0, 1000);
                return 1;
            }
            // With a dialog open, FIRE, key 5 or action 22 confirms it and every other key is
            // swallowed. The effect depends on the screen: a notice just closes, a purchase buys
            // and returns to the route editor, the bond screen repays or issues, and the train
            // menu removes the engine.
            if (dialog != null) {
                if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22) {
                    if (confirmPending) {
                        closeDialog();
                        confirmPending = false;
                    } else if (currentScreen == 36) {
                        applyDialogChoice();
                        closeDialog();
                        beginTransition(33);
                    } else if (currentScreen == 39) {
                        if (Railroad.layout.hasBond(cursor)) {
                            Railroad.layout.repayBond(cursor);
                        } else {
                            // issueBond receives the offered rate as a positive number, since
                            // updateFinanceLabels stored it negated.
                            Railroad.layout.issueBond(cursor, -Railroad.layout.bondRate(cursor));
                        }
                        closeDialog();
                        beginTransition(39);
                    } else if (currentScreen == 31) {
                        // The engine is removed and the reference cleared before leaving, so later
                        // screens have no selected train.
                        Railroad.engine.remove();
                        Railroad.engine = null;
                        if (Railroad.loadingSave) {
                            beginTransition(32);
                        } else {
                            beginTransition(60);
                        }
                    }
                }
                return 1;
            }
            // The held flags are set before the per-screen handling so the pressed arrow sprites
            // appear on the next paint.
            if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                keyLeft = true;
            }
            if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                keyRight = true;
            }
            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                keyUp = true;
            }
            if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                keyDown = true;
            }
            // On these screens a key press first removes an open popup and restarts the 250 ms
            // tick, and does nothing else.
            if (currentScreen == 29 || currentScreen == 39 || currentScreen == 33) {
                Screen popup = findItem(2399);
                if (null != popup) {
                    popup.dispose();
                    Scheduler.cancel(this);
                    Scheduler.schedule(this, 250);
                    return 1;
                }
            }
            // Scenario selection: left lowers selectedLevel but never below 0. Right raises it
            // only while it stays at most 10 and at most progressSetting, so with progress 3
            // levels 0 to 3 can be chosen. In the demo the level does not rise, though the labels
            // are refreshed.
            if (currentScreen == 9) {
                if ((keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) && Railroad.selectedLevel > 0) {
                    Railroad.selectedLevel--;
                    updateTimeLabels();
                }
                if ((keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) && Railroad.selectedLevel + 1 < 11
                        && Railroad.selectedLevel < Railroad.progressSetting) {
                    if (!isDemo) {
                        Railroad.selectedLevel++;
                    }
                    updateTimeLabels();
                }
            } else if (currentScreen == 36) {
                // Purchase screen: left and right move through the availableCount types, and FIRE
                // asks for confirmation.
                if ((keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) && selectedSlot > 0) {
                    selectedSlot--;
                }
                if ((keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) && selectedSlot < availableCount - 1) {
                    selectedSlot++;
                }
                if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22) {
                    showDialog(0);
                }
            } else if (currentScreen == 27) {
                // Station list: up and down stay between 0 and trainCount minus 1. FIRE makes the
                // row both target and selected station and opens its menu. Top cargo is refreshed
                // after every key.
                if ((keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && selectedRow > 0) {
                    selectedRow--;
                }
                if ((keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && selectedRow < Railroad.layout.trainCount - 1) {
                    selectedRow++;
                }
                if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22) {
                    if (0 != Railroad.soundSetting) {
                        Railroad.playSound(1, false);
                    }
                    Railroad.targetStation = selectedRow;
                    Railroad.selectedStation = selectedRow;
                    beginTransition(26);
                }
                findTopCargo(selectedRow);
            } else if (currentScreen == 32) {
                // Train list: up and down stay within the availableCount trains.
                if ((keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && Railroad.selectedTrainIndex > 0) {
                    Railroad.selectedTrainIndex--;
                }
                if ((keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && Railroad.selectedTrainIndex + 1 < availableCount) {
                    Railroad.selectedTrainIndex++;
                }
                // After both checks scrollOffset equals the selection, so the selected train is
                // drawn in the top row.
                if (Railroad.selectedTrainIndex < scrollOffset) {
                    scrollOffset = Railroad.selectedTrainIndex;
                }
                if (Railroad.selectedTrainIndex > scrollOffset) {
                    scrollOffset = Railroad.selectedTrainIndex;
                }
                // FIRE takes the chosen train as Railroad.engine and opens the train menu.
                if ((action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22) && Railroad.selectedTrainIndex < availableCount) {
                    Railroad.engine = Train.getTrain(Railroad.selectedTrainIndex);
                    if (0 != Railroad.soundSetting) {
                        Railroad.playSound(3, false);
                    }
                    beginTransition(31);
                }
            } else if (currentScreen == 33) {
                // Route editor: rows 0 to stationCount, where row stationCount adds a stop. The
                // selection never passes 7, which keeps it within 8 rows.
                if ((keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && Railroad.selectedStop > 0) {
                    Railroad.selectedStop--;
                }
                if ((keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && Railroad.selectedStop < stationCount
                        && Railroad.selectedStop + 1 < 8) {
                    Railroad.selectedStop++;
                }
                // scrollOffset follows the selection so it is the first or second of the three
                // drawn rows. For example, moving down to row 3 from offset 1 sets the offset to
                // 2.
                if (Railroad.selectedStop < scrollOffset) {
                    scrollOffset = Railroad.selectedStop;
                }
                if (Railroad.selectedStop > scrollOffset + 1) {
                    scrollOffset = Railroad.selectedStop - 1;
                }
                // FIRE on a stop opens its cargo screen (34). On the add row, selectLastStation
                // lists the stations reachable from the last stop. With none, popup 750 shows;
                // otherwise the station choice screen (35) opens.
                if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22) {
                    if (Railroad.selectedStop < stationCount) {
                        beginTransition(34);
                    } else {
                        selectLastStation();
                        if (0 == Railroad.stationListCount) {
                            showPopup(750);
                        } else {
                            beginTransition(35);
                        }
                    }
                }
                // '#' removes the selected stop
                if (keyCode == Canvas.KEY_POUND) {
                    // Pound removes the selected stop, recomputes the distances and resets the
                    // list to its first row.
                    Railroad.engine.removeStop(Railroad.selectedStop);
                    Railroad.engine.computeStopDistances();
                    initStationList();
                }
            } else {
                // Connect (28) and route choice (35): pound leaves for the map view with target 61
                // or 63, and any key other than FIRE cycles the station.
                if (currentScreen == 28 || currentScreen == 35) {
                    if (keyCode == Canvas.KEY_POUND) {
                        beginTransition(currentScreen == 28 ? 61 : 63);
                        return 1;
                    }
                    if (action != Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && action != 22) {
                        if (0 != Railroad.stationListCount) {
                            int count = Railroad.stationListCount;
                            if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                                // Left and right cycle through the stationListCount stations with wraparound.
                                // For example, with count 3, left from 0 gives (0 + 2) % 3 = 2.
                                Railroad.stationListIndex = (Railroad.stationListIndex + (count - 1)) % count;
                            }
                            if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                                Railroad.stationListIndex = ++Railroad.stationListIndex % count;
                            }
                            // The new target's top cargo is computed straight away for the next
                            // paint.
                            Railroad.targetStation = Railroad.stationList[Railroad.stationListIndex];
                            findTopCargo(Railroad.targetStation);
                        }
                        return 1;
                    }
                    // FIRE on 28 enters route mode on the map (62). On 35 the station is appended
                    // when the engine has fewer than 8 stops and the new stop is selected, or stop
                    // 0 is selected when the route is full; the cargo screen then opens.
                    if (currentScreen == 28) {
                        beginTransition(62);
                    } else {
                        if (Railroad.engine.stopCount < 8) {
                            Railroad.selectedStop = Railroad.engine.stopCount;
                            Railroad.engine.addStop(Railroad.stationList[Railroad.stationListIndex]);
                            Railroad.engine.computeStopDistances();
                        } else {
                            Railroad.selectedStop = 0;
                        }
                        beginTransition(34);
                    }
                    return 1;
                }
                if (currentScreen != 34 && currentScreen != 30) {
                    // Screen 37 reads digit keys into inputValue; of the other screens that reach
                    // here, only 43, 44 and 45 react.
                    if (37 == currentScreen) {
                        // Digit codes typed on the corporation screen
                        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                            // Keeping the value below 1000 before appending limits it to four
                            // digits: typing 1, 1, 1, 9 gives 1, 11, 111 and then 1119. A matching
                            // code adds money when a game is loaded, shows a popup and resets the
                            // input.
                            inputValue %= 1000;
                            inputValue = 10 * inputValue + (keyCode - Canvas.KEY_NUM0);
                            switch (inputValue) {
                                case 1119:
                                    if (null != Railroad.layout) {
                                        Railroad.layout.addMoney(100);
                                        showPopup(800);
                                    }
                                    inputValue = 0;
                                    break;
                                case 1739:
                                    if (null != Railroad.layout) {
                                        Railroad.layout.addMoney(500);
                                        showPopup(801);
                                    }
                                    inputValue = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Any key on outro 44 moves on to outro 43.
                        if (currentScreen == 44) {
                            beginTransition(43);
                            return 1;
                        }
                        // Screen 45 closes the menu and asks the platform to open the per-language
                        // URL property, ignoring any error. It then exits.
                        if (currentScreen == 45) {
                            close();
                            Railroad.menu = null;
                            try {
                                switch (Railroad.languageIndex) {
                                    case 1:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-fr-FR"));
                                        break;
                                    case 2:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-de-DE"));
                                        break;
                                    case 3:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-es-ES"));
                                        break;
                                    case 4:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-it-IT"));
                                        break;
                                    default:
                                        ((MIDlet) Railroad.instance).platformRequest(
                                                ((MIDlet) Railroad.instance).getAppProperty("C2M-URL-en-GB"));
                                        break;
                                }
                            } catch (Exception e) {}
                            Railroad.canvas.exit();
                            return 1;
                        }
                        // Any key on outro 43 cancels its timer and exits.
                        if (currentScreen == 43) {
                            close();
                            Railroad.menu = null;
                            Scheduler.cancel(this);
                            Railroad.canvas.exit();
                            return 1;
                        }
                    }
                } else {
                    // Cargo lists: focus 0 = left list, 1 = train cars, 2 = right list
                    int carCount;
                    // carCount is the number of cars loaded at the selected stop. Screen 30 has no
                    // train, so its column 1 can never take focus.
                    if (currentScreen == 34) {
                        carCount = Railroad.engine.countCargo(Railroad.selectedStop);
                    } else {
                        carCount = 0;
                    }
                    // Left and right move the focus between the three columns, and up and down
                    // move the cursor inside a column. Column 1 is skipped when the train car has
                    // no cargo, and column 2 is skipped when nothing is in demand.
                    if (keyCode != Canvas.KEY_NUM4 && action != Canvas.LEFT) {
                        if (keyCode != Canvas.KEY_NUM6 && action != Canvas.RIGHT) {
                            if (keyCode != Canvas.KEY_NUM2 && action != Canvas.UP) {
                                if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                                    // Down moves the cursor within the focused column and scrolls
                                    // the three-row window. With leftScroll 0, moving the cursor
                                    // to 3 sets leftScroll to 1.
                                    if (focusArea == 0) {
                                        if (cursor < cargoCount - 1) {
                                            cursor++;
                                        }
                                        if (leftScroll + 3 <= cursor) {
                                            leftScroll = cursor - 2;
                                        }
                                    } else if (focusArea == 2) {
                                        if (cursor < rightCargoCount - 1) {
                                            cursor++;
                                        }
                                        if (rightScroll + 3 <= cursor) {
                                            rightScroll = cursor - 2;
                                        }
                                    } else if (focusArea == 1
                                            && cursor < Railroad.engine.countCargo(Railroad.selectedStop) - 1) {
                                        cursor++;
                                    }
                                }
                            } else {
                                // Up moves the cursor and scrolls the window back so that its
                                // first row is the cursor.
                                if (cursor > 0) {
                                    cursor--;
                                }
                                if (focusArea == 0 && leftScroll > cursor) {
                                    leftScroll = cursor;
                                }
                                if (focusArea == 2 && rightScroll > cursor) {
                                    rightScroll = cursor;
                                }
                            }
                        } else {
                            // lastArea is the rightmost column that may take focus: 2 when the
                            // right list has entries, else 1 when the train has cars, else 0. For
                            // example, no demand and 2 cars gives 1.
                            int lastArea = 2;
                            if (0 == rightCargoCount) {
                                lastArea = 1;
                                if (0 == carCount) {
                                    lastArea = 0;
                                }
                            }
                            // Moving right from column 0 with no cars jumps to column 2. Entering
                            // column 1 puts the cursor on the first car, and entering column 2
                            // puts it on the top visible row.
                            if (focusArea < lastArea) {
                                if (focusArea == 0 && 0 == carCount) {
                                    focusArea = 2;
                                } else {
                                    focusArea++;
                                }
                                if (focusArea == 1) {
                                    cursor = 0;
                                } else if (focusArea == 2) {
                                    cursor = rightScroll;
                                }
                            }
                        }
                    } else if (focusArea > 0) {
                        // Moving left from column 2 with no cars jumps to column 0. Entering
                        // column 0 puts the cursor on its top visible row.
                        if (focusArea == 2 && 0 == carCount) {
                            focusArea = 0;
                        } else {
                            focusArea--;
                        }
                        if (focusArea == 1) {
                            cursor = 0;
                        } else if (focusArea == 0) {
                            cursor = leftScroll;
                        }
                    }
                    // FIRE on screen 34. From either list, the cargo type in the high nibble of
                    // the packed entry is loaded when fewer than 4 cars are filled. From column 1,
                    // the car under the cursor is unloaded.
                    if (currentScreen == 34 && (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22)) {
                        if (focusArea == 0) {
                            if (Railroad.engine.countCargo(Railroad.selectedStop) < 4) {
                                Railroad.engine.addCargo(Railroad.selectedStop, leftCargo[cursor] >> 4 & 0xf);
                            }
                        } else if (focusArea == 2) {
                            if (Railroad.engine.countCargo(Railroad.selectedStop) < 4) {
                                Railroad.engine.addCargo(Railroad.selectedStop, rightCargo[cursor] >> 4 & 0xf);
                            }
                        } else if (focusArea == 1) {
                            Railroad.engine.removeCargo(Railroad.selectedStop, cursor);
                            // After an unload the cursor moves up if it now points past the last
                            // car. With no cars left, focus returns to the left list.
                            if (cursor >= Railroad.engine.countCargo(Railroad.selectedStop)) {
                                cursor--;
                                if (0 > cursor) {
                                    focusArea = 0;
                                    cursor = leftScroll;
                                }
                            }
                        }
                    }
                }
            }
            // FIRE on a screen whose soft key has one of these ids re-enters as an item choice,
            // with the screen id as the action. ExitOK (19) becomes action 19 and goes to the
            // outro, SaveOK (24) opens the save screen, and FileErr (42) checks payday.
            if (screenLinks[currentScreen][0] == 27) {
                if (action == Canvas.FIRE || action == 21) {
                    return handleEvent(265, currentScreen, 0);
                }
            } else if ((screenLinks[currentScreen][1] == 27 || screenLinks[currentScreen][1] == 29
                    || screenLinks[currentScreen][1] == 30 || screenLinks[currentScreen][1] == 31)
                    && (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || action == 22)) {
                return handleEvent(265, currentScreen, 0);
            }
        }
        // Anything not consumed above is passed to Screen.handleEvent.
        return super.handleEvent(event, action, keyCode);
    }

    /**
     * Starts the slide-out animation; the screen given is opened when it ends.
     * Targets of 60 and above return to the map view.
     */
    final void beginTransition(int target) {
        // A second call during a slide-out gives the tracks a speed of a full screen height or
        // width, so they leap on the next tick.
        if (2 == transitionPhase) {
            slidePositions[0][1] = screenHeight << 16;
            slidePositions[1][1] = screenHeight << 16;
            slidePositions[2][1] = screenWidth << 16;
            slidePositions[3][1] = screenWidth << 16;
        } else if (1 == transitionPhase) {
            // During a slide-in, each track's last step becomes minus its current pixel position
            // and the rest of the track is cleared, so the slide-out starts from 0.
            for (int i = 0; i < 4; i++) {
                slidePositions[i][3] = -(slidePositions[i][0] >> 16);
            }
            for (int i = 0; i < 4; i++) {
                fill(slidePositions[i], 0, 4, 0);
            }
        }
        // animDone stays false until the next screen has settled, which blocks input in the
        // meantime.
        nextScreen = target;
        animDone = false;
        transitionPhase = 2;
        // Tracks 0 to 2 take back the acceleration the constructor saved in column 4; track 3
        // instead saves its position there.
        for (int i = 0; i < 3; i++) {
            slidePositions[i][2] = slidePositions[i][4];
        }
        slidePositions[3][4] = slidePositions[3][0];
    }

    /**
     * Reports whether the save store of the current mode has any record; Railroad.campaign picks
     * camp.dat or game.dat. The store is opened without creating it, so a missing store throws and
     * the result is false.
     */
    private static boolean hasSavedGame() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore(false == Railroad.campaign ? "game.dat" : "camp.dat", false);
            if (0 != store.getNumRecords()) {
                found = true;
            }
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the text of widget objectId to overrideString when given, otherwise to string
     * languageEntry of the table. A missing widget is skipped.
     */
    private void setLabelText(int objectId, int languageEntry, String overrideString) {
        Screen widget;
        if (null != (widget = findItem(objectId))) {
            if (null == overrideString) {
                widget.setText(Railroad.resources.getString(languageEntry));
                return;
            }
            widget.setText(overrideString);
        }
    }

    /**
     * Counts how many of the codes en, fr, de, es and it occur in the MIDlet-Jar-URL property. A
     * missing property throws NullPointerException, which is caught and gives 0. Each code is a
     * plain substring test, so "rr_en_fr.jar" counts 2.
     */
    private static int countJarLanguages() {
        int languageCount = 0;
        try {
            String items;
            if ((items = ((MIDlet) Railroad.instance).getAppProperty("MIDlet-Jar-URL")).length() == 0) {
                return 0;
            }
            if (items.indexOf("en") != -1) {
                languageCount++;
            }
            if (items.indexOf("fr") != -1) {
                languageCount++;
            }
            if (items.indexOf("de") != -1) {
                languageCount++;
            }
            if (items.indexOf("es") != -1) {
                languageCount++;
            }
            if (items.indexOf("it") != -1) {
                languageCount++;
            }
        } catch (NullPointerException npe) {}
        return languageCount;
    }

    /**
     * Same count over the language list property, using Screen.defaultLanguages() when the
     * property is missing or empty. update shows the language screen only when both counts are
     * above 1.
     */
    private static int countLanguageList() {
        int languageCount = 0;
        try {
            String items = ((MIDlet) Railroad.instance).getAppProperty("C2M-LangList");
            // Fall back to the built-in list when the property is missing or empty
            if (null == items) {
                items = Screen.defaultLanguages();
            } else if (0 == items.length()) {
                items = Screen.defaultLanguages();
            }
            if (0 == items.length()) {
                return 0;
            }
            if (items.indexOf("en") != -1) {
                languageCount++;
            }
            if (items.indexOf("fr") != -1) {
                languageCount++;
            }
            if (items.indexOf("de") != -1) {
                languageCount++;
            }
            if (items.indexOf("es") != -1) {
                languageCount++;
            }
            if (items.indexOf("it") != -1) {
                languageCount++;
            }
        } catch (NullPointerException npe) {}
        return languageCount;
    }

    /**
     * Each label is a base id plus the setting: language 45 to 49, effects 10 or 11, music 20 or
     * 21, volume 40 to 42. Missing widgets are skipped.
     */
    private void updateOptionLabels() {
        // Language
        Screen languageLabel = findItem(344);
        if (null != languageLabel) {
            languageLabel.setText(Railroad.resources.getString(45 + Railroad.languageIndex));
        }
        // Sound effects
        Screen soundLabel = findItem(341);
        if (null != soundLabel) {
            soundLabel.setText(Railroad.resources.getString(10 + Railroad.soundSetting));
        }
        // Music
        Screen musicLabel = findItem(342);
        if (null != musicLabel) {
            musicLabel.setText(Railroad.resources.getString(20 + Railroad.musicSetting));
        }
        // Volume
        Screen volumeLabel = findItem(343);
        if (null != volumeLabel) {
            volumeLabel.setText(Railroad.resources.getString(40 + Railroad.volumeSetting));
        }
    }

    /**
     * Labels language buttons 170 to 174 with strings 45 to 49, but only for codes present in the
     * list property or the default list. Buttons for absent languages keep their layout text.
     */
    private void updateLanguageLabels() {
        try {
            String items = ((MIDlet) Railroad.instance).getAppProperty("C2M-LangList");
            if (null == items) {
                items = Screen.defaultLanguages();
            } else if (0 == items.length()) {
                items = Screen.defaultLanguages();
            }
            Screen lab = findItem(170);
            if (null != lab && items.indexOf("en") != -1) {
                lab.setText(Railroad.resources.getString(45));
            }
            Screen lab1 = findItem(171);
            if (null != lab1 && items.indexOf("fr") != -1) {
                lab1.setText(Railroad.resources.getString(46));
            }
            Screen lab2 = findItem(172);
            if (null != lab2 && items.indexOf("de") != -1) {
                lab2.setText(Railroad.resources.getString(47));
            }
            Screen lab3 = findItem(173);
            if (null != lab3 && items.indexOf("es") != -1) {
                lab3.setText(Railroad.resources.getString(48));
            }
            Screen lab4 = findItem(174);
            if (null != lab4 && items.indexOf("it") != -1) {
                lab4.setText(Railroad.resources.getString(49));
            }
            return;
        } catch (NullPointerException npe) {
            // No language list: skip this screen
            beginTransition(++currentScreen);
            return;
        }
    }

    /**
     * On uses string 11 and off uses 10, the same ids updateOptionLabels shows for 10 +
     * soundSetting.
     */
    private void updateSoundLabels() {
        Screen onLabel = findItem(180);
        if (null != onLabel) {
            onLabel.setText(Railroad.resources.getString(11));
        }
        Screen offLabel = findItem(181);
        if (null != offLabel) {
            offLabel.setText(Railroad.resources.getString(10));
        }
    }

    /**
     * Labels 400 and 401 of the scenario screens show the two text columns of the selected level.
     */
    private void updateTimeLabels() {
        Screen lab;
        if ((lab = findItem(400)) != null) {
            // selectedLevel indexes levelConfig and must stay within 0 to 10. Columns 1 and 2 hold the
            // string ids for the two labels.
            lab.setText(Railroad.resources.getString(GameScreen.levelConfig[Railroad.selectedLevel][1]));
        }
        Screen lab1;
        if ((lab1 = findItem(401)) != null) {
            lab1.setText(Railroad.resources.getString(GameScreen.levelConfig[Railroad.selectedLevel][2]));
        }
    }

    /**
     * Fills availableTypes with the train types available this year for this map type and affordable
     * now. availableCount must be 0 on entry, since entries are appended.
     */
    private void collectAvailableItems() {
        int year  = Railroad.layout.currentYear();
        // Type i is kept when its engineYear is not after the current year, its engineGroup
        // matches the level's group and money covers trainTypes[i][1], its price. With money 150,
        // for example, a type priced 200 is skipped.
        for (int i = 0; i < 14; i ++) {
            if (GameScreen.engineYear(i) > year) {
                continue;
            }
            if (GameScreen.engineGroup(i) != Railroad.layout.levelEngineGroup()) {
                continue;
            }
            if (Railroad.layout.money < GameScreen.trainTypes[i][1]) {
                continue;
            }
            availableTypes[availableCount] = i;
            availableCount++;
        }
    }

    /**
     * Puts the route editor back on its first stop and the top of the list, and copies the
     * engine's stop count.
     */
    private void initStationList() {
        stationCount = Railroad.engine.stopCount;
        scrollOffset = 0;
        Railroad.selectedStop = 0;
    }

    /**
     * Lists the stations reachable from the engine's last stop into stationList and targets the
     * first. With no stops, -1 is passed to findReachable.
     */
    private void selectLastStation() {
        int last;
        if ((last = Railroad.engine.stopCount - 1) >= 0) {
            last = Railroad.engine.getStop(last);
        }
        Railroad.stationListCount = Railroad.layout.findReachable(last, Railroad.stationList);
        Railroad.stationListIndex = 0;
        Railroad.targetStation = Railroad.stationList[0];
        findTopCargo(Railroad.targetStation);
    }

    // Picks the two cargo types with the highest supply and the two with the highest demand
    private void findTopCargo(int station) {
        // A type replaces the leader only with a strictly larger value, and the old leader moves
        // to second; ties keep the earlier type. If every value is 0, type 0 stays in every entry.
        // Example: stock 3, 5 and 4 for types 0 to 2 gives topCargo[0] = 1 and topCargo[1] = 2.
        int max1 = 0;
        int max2 = 0;
        int max3 = 0;
        int max4 = 0;

        fill(topCargo, 0, 4, 0);
        for (int i = 0; i < 15; i++) {
            int supply;
            if ((supply = Railroad.layout.stockAt(station, i)) > max1) {
                max2 = max1;
                topCargo[1] = topCargo[0];
                max1 = supply;
                topCargo[0] = i;
            } else if (supply > max2) {
                max2 = supply;
                topCargo[1] = i;
            }
            int demand;
            if ((demand = Railroad.layout.spareSupply(station, i)) > max3) {
                max4 = max3;
                topCargo[3] = topCargo[2];
                max3 = demand;
                topCargo[2] = i;
            } else if (demand > max4) {
                max4 = demand;
                topCargo[3] = i;
            }
        }
    }

    // Bubble sort by the amount in the low nibble, largest first
    private static void sortNibbles(byte[] nibbles, int len) {
        // Passes over adjacent pairs, swapping when the later amount is larger, until a pass makes
        // no swap; equal amounts keep their order. Amounts 2, 7, 5 become 7, 5, 2.
        boolean swapped;

        do {
            swapped = false;
            for (int i = 1, j = 0; i < len; j = i++) {
                // Only the low four bits, the amount, are compared; the type in the high bits
                // moves with it.
                int countL = nibbles[j] & 0x0f;
                int countH = nibbles[i] & 0x0f;
                int diff = countH - countL;

                if (diff > 0) {
                    byte swap = nibbles[i];
                    nibbles[i] = nibbles[j];
                    nibbles[j] = swap;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    /**
     * Fills cargo screen 34. Label 515 names the selected stop and label 516 the next one,
     * wrapping to stop 0 after the last; a one-stop route names the same stop twice.
     */
    private void prepareStationDisplay() {
        leftScroll   = 0;
        rightScroll   = 0;
        setLabelText(515, 0,
                     new StringBuffer().append(Railroad.layout.itemName(Railroad.engine.getStop(Railroad.selectedStop)))
                                     .append(" ")
                                     .append(Railroad.resources.getString(52))
                                     .toString());
        String nextName;
        if (Railroad.engine.stopCount < 2) {
            nextName = Railroad.layout.itemName(Railroad.engine.getStop(Railroad.selectedStop));
        } else if (Railroad.engine.stopCount <= Railroad.selectedStop + 1) {
            nextName = Railroad.layout.itemName(Railroad.engine.getStop(0));
        } else {
            nextName = Railroad.layout.itemName(Railroad.engine.getStop(Railroad.selectedStop + 1));
        }
        setLabelText(516, 0,
                     new StringBuffer().append(nextName).append(" ").append(Railroad.resources.getString(53))
                                     .toString());

        cargoCount = 0;
        // All 15 cargo types enter the left list, including those with no stock. Each entry packs
        // the type above the amount, so type 3 with amount 5 becomes 0x35.
        for (int i = 0; i < 15; i ++) {
            int supply = Railroad.layout.stockAt(Railroad.engine.getStop(Railroad.selectedStop), i);
            leftCargo[cargoCount++] = (byte) ((i << 4) | supply);
        }
        sortNibbles(leftCargo, cargoCount);

        int nextStop;
        if (Railroad.selectedStop + 1 >= Railroad.engine.stopCount) {
            nextStop = 0;
        } else {
            nextStop = Railroad.selectedStop + 1;
        }

        // The right list holds only the types for which the next stop has spare supply.
        rightCargoCount = 0;
        for (int i = 0; i < 15; i++) {
            int demand;
            if ((demand = Railroad.layout.spareSupply(Railroad.engine.getStop(nextStop), i)) > 0) {
                rightCargo[rightCargoCount++] = (byte) ((i << 4) | demand);
            }
        }
        sortNibbles(rightCargo, rightCargoCount);
    }

    /**
     * Fills screen 30 for Railroad.selectedStation. Unlike screen 34, both lists keep only types
     * with a positive amount, and both titles name the same station.
     */
    private void prepareCargoDisplay() {
        leftScroll   = 0;
        rightScroll   = 0;

        setLabelText(515, 0,
            new StringBuffer().append(Railroad.layout.itemName(Railroad.selectedStation))
                            .append(" ")
                            .append(Railroad.resources.getString(52))
                            .toString());

        setLabelText(516, 0,
            new StringBuffer().append(Railroad.layout.itemName(Railroad.selectedStation))
                            .append(" ")
                            .append(Railroad.resources.getString(53))
                            .toString());
        cargoCount = 0;
        for (int i = 0; i < 15; i++) {
            int supply;
            if ((supply = Railroad.layout.stockAt(Railroad.selectedStation, i)) > 0) {
                leftCargo[cargoCount++] = (byte) ((i << 4) | supply);
            }
        }
        sortNibbles(leftCargo, cargoCount);
        rightCargoCount = 0;
        for (int i = 0; i < 15; i++) {
            int demand;
            if ((demand = Railroad.layout.spareSupply(Railroad.selectedStation, i)) > 0) {
                rightCargo[rightCargoCount++] = (byte) ((i << 4) | demand);
            }
        }
        sortNibbles(rightCargo, rightCargoCount);
    }

    /**
     * Loads the menu images that are not loaded yet. Pass 1 or a negative
     * value to load them.
     */
    private static void loadMenuImages(int tier) {
        // Each image is loaded only while its field is null, so the repeated calls from every menu
        // paint cost only the checks.
        if (1 == tier || tier < 0) {
            if (null == Railroad.menuBarImage) {
                Railroad.menuBarImage = Railroad.loadImage("m_bar_wide.png");
            }
            if (null == gearImage) {
                gearImage = Railroad.loadImage("m_gear.png");
            }
        }
        if (1 == tier || tier < 0) {
            if (null == iconImage) {
                iconImage = Railroad.loadImage("m_icon.png");
            }
            if (null == tinyIconImage) {
                tinyIconImage = Railroad.loadImage("t_icon.png");
            }
            if (null == tileImage) {
                tileImage = Railroad.loadImage("m_tile.png");
            }
        }
    }

    /**
     * Timer callback. The 250 ms tick advances the slide animation and opens
     * the next screen once it has ended; splash screens move on when their
     * timer runs out.
     */
    public final void update(int gaction, int delay) {
        // The music restart requested by event 275 happens here: stop, wait 500 ms, then start
        // sound 0 looping.
        if (restartMusic) {
            Railroad.stopSound();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            Railroad.playSound(0, true);
            restartMusic = false;
        }
        // Delay 2399 is the popup timer from showPopup; the popup is removed and the 250 ms tick
        // restarted.
        if (2399 == delay) {
            Screen itemBox = findItem(2399);
            if (null != itemBox) {
                itemBox.dispose();
                Scheduler.cancel(this);
                Scheduler.schedule(this, 250);
            }
        } else if (delay == 250) {
            // Each tick, position gains speed and speed gains acceleration, all in 16.16 fixed
            // point; a speed of 0x20000 moves a track 2 pixels per tick.
            boolean reachedFinal = true;
            for (int i = 0; i < 4; i++) {
                int oldPos = slidePositions[i][0] >> 16;
                int oldSpeed = slidePositions[i][1];
                slidePositions[i][0] += slidePositions[i][1];
                slidePositions[i][1] += slidePositions[i][2];
                // A track stops, with columns 0 to 3 cleared and column 4 kept, when its position
                // goes below 0 or its speed turns from negative to zero or positive.
                if (slidePositions[i][0] < 0 || oldSpeed < 0 && slidePositions[i][1] >= 0) {
                    fill(slidePositions[i], 0, 4, 0);
                }
                int newPos = slidePositions[i][0] >> 16;
                // Column 3 records this tick's step in whole pixels.
                slidePositions[i][3] = newPos - oldPos;
                // With no pending target the screen has settled once no track moved a whole pixel
                // this tick. During a slide-out, every track with an acceleration has to reach the
                // larger of the screen width and height; tracks with none never hold it back.
                if (-1 == nextScreen) {
                    if (slidePositions[i][3] != 0) {
                        reachedFinal = false;
                    }
                } else {
                    int pos;
                    if (0 != slidePositions[i][2]
                            && ((pos = slidePositions[i][0] >> 16) < screenWidth || pos < screenHeight)) {
                        reachedFinal = false;
                    }
                }
            }
            if (-1 != nextScreen) {
                if (reachedFinal) {
                    int newScreen = nextScreen;
                    // This screen is closed before the next is built, and the new constructor
                    // clears whatever remains.
                    close();
                    // Targets from 0 to 59 open another menu screen. A target of 60 and above
                    // closes the menu and hands control back to the map view.
                    if (60 > newScreen && newScreen >= 0) {
                        // Going back to a main menu ends the running game
                        if ((6 == newScreen || 46 == newScreen || 7 == newScreen) && null != Railroad.layout) {
                            // Opening a main menu while a game is loaded ends that game and
                            // restarts the looping sound 0 when music is on.
                            GameScreen.endGame();
                            Railroad.stopSound();
                            if (0 != Railroad.musicSetting) {
                                Railroad.playSound(0, true);
                            }
                        }
                        // The new screen becomes Railroad.menu; its constructor registers and
                        // schedules itself.
                        Railroad.menu = new RailroadMenuScreen(newScreen);
                        return;
                    }
                    // Targets of 60 and above close the menu. With the map view present, 63 sets
                    // map mode 4, 61 refreshes the map, 62 enters route mode and any other sets
                    // mode -1.
                    Railroad.menu = null;
                    Railroad.stopSound();
                    if (null != Railroad.layout) {
                        if (63 == newScreen) {
                            Railroad.layout.setMode(4);
                            return;
                        }
                        if (61 == newScreen) {
                            Railroad.layout.refresh();
                            return;
                        }
                        if (62 == newScreen) {
                            Railroad.layout.enterRouteMode();
                            return;
                        }
                        Railroad.layout.setMode(-1);
                        return;
                    }
                    // With no game loaded, leaving the menus starts a new game at the level chosen
                    // in selectedLevel.
                    Railroad.layout = new GameScreen(null, Railroad.selectedLevel);
                    return;
                }
            } else if (reachedFinal) {
                // The save screen saves the moment its slide-in settles. Failure opens FileErr
                // (42); success goes to the map view on payday, otherwise to pause.
                if (currentScreen == 15 && false == animDone) {
                    if (false == Railroad.layout.saveGame(false == Railroad.campaign ? "game.dat" : "camp.dat")) {
                        beginTransition(42);
                    } else if (Railroad.layout.payday) {
                        beginTransition(60);
                    } else {
                        beginTransition(17);
                    }
                }
                transitionPhase = 0;
                animDone = true;
            }
        }
        // A delay other than 250 is a splash timeout or a skip key. On splash, language, sound and
        // outro screens it opens the next screen, and on outro 43 it exits.
        if (250 != delay) {
            switch (currentScreen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 43:
                case 44:
                    {
                        if (43 == currentScreen) {
                            close();
                            Railroad.menu = null;
                            Railroad.canvas.exit();
                            return;
                        }
                        // The next screen is normally the following id. Id 1, the language screen,
                        // is skipped unless both language counts are above 1, and outro 44 leads
                        // to 43.
                        int next = currentScreen + 1;
                        // Only show the language selection when more than one language is available
                        if (1 == next && countJarLanguages() > 1 && countLanguageList() > 1) {
                            next = 1;
                        } else if (1 == next) {
                            next++;
                        }
                        if (44 == currentScreen) {
                            next = 43;
                        }
                        // hasBuyInterface is set when the buy-setup property is non-empty and
                        // contains both "menu" and "exit"; a missing property leaves it false.
                        boolean hasBuyInterface = false;
                        try {
                            String buyString;
                            if ((buyString = ((MIDlet) Railroad.instance).getAppProperty("C2M-BuySetup")).length() > 0
                                    && buyString.indexOf("menu") != -1 && buyString.indexOf("exit") != -1) {
                                hasBuyInterface = true;
                            }
                        } catch (NullPointerException npe) {
                        }
                        // When next is a main menu (6, or 46 in the demo) and settings were never
                        // loaded, Options (10) opens instead. With settings loaded, menu 7 is used
                        // unless hasBuyInterface is set. For example, sound screen 5 timing out in
                        // a full game with loaded settings and no property turns next from 6 into
                        // 7. Any other next stays as it is.
                        if (6 != next && (46 != next || !isDemo) || false != Railroad.settingsLoaded) {
                            if (6 != next && (46 != next || !isDemo) || true != Railroad.settingsLoaded
                                    || hasBuyInterface) {
                                if ((6 == next || 46 == next && isDemo) && !hasBuyInterface) {
                                    next = 7;
                                }
                            } else {
                                next = 7;
                            }
                        } else {
                            next = 10;
                        }

                        close();

                        // On first start splash 0 is rebuilt as id 51, which shows splash 0 again
                        // with the language marked as chosen.
                        if (!languageChosen) {
                            languageChosen = true;
                            next = 51;
                        }
                        if (!outroShown && currentScreen == 43) {
                            outroShown = true;
                            next = 43;
                        }
                        Railroad.menu = new RailroadMenuScreen(next);
                        return;
                    }
                default:
                    break;
            }
        }
        // The map view's tutorial advances each tick. While its message box shows, the soft keys
        // carry strings 29 and 28 when shownStepText is -4, otherwise 27 and 43; without a box
        // they return to this screen's own labels.
        boolean messageShown = false;
        if (null != Railroad.layout) {
            Railroad.layout.updateTutorial();
            if (null != Railroad.layout.messageBox) {
                messageShown = true;
                leftLabel.setText(Railroad.resources.getString(Railroad.layout.shownStepText == -4 ? 29 : 27));
                rightLabel.setText(Railroad.resources.getString(Railroad.layout.shownStepText == -4 ? 28 : 43));
            } else {
                leftLabel.setText(Railroad.resources.getString(leftTextId));
                rightLabel.setText(Railroad.resources.getString(rightTextId));
            }
        }
        // An open dialog overrides the soft keys unless a message box shows: 25 and 22 for the
        // notice, 29 and 28 for a question.
        if (dialogActive && false == messageShown) {
            if (confirmPending) {
                leftLabel.setText(Railroad.resources.getString(25));
                rightLabel.setText(Railroad.resources.getString(22));
            } else {
                leftLabel.setText(Railroad.resources.getString(29));
                rightLabel.setText(Railroad.resources.getString(28));
            }
        }
        // On the industry screen the left key is blanked while a buy cannot be afforded, which is
        // also when action 600 does nothing.
        if (currentScreen == 23 && 2 == Railroad.layout.slotState(selectedDeal)
            && Railroad.layout.money < Railroad.layout.slotLimit(selectedDeal)) {
            leftLabel.setText(Railroad.resources.getString(22));
        }
        requestRepaint();
    }

    /**
     * Draws this screen when bit 0x1000 of flags is clear and it is visible. The menu background
     * and extras come first, then the child widgets, then the dialog in a framed panel, and last
     * the map view's message box once the slide has settled. RuntimeExceptions from widget
     * painting are caught, so the dialog and message box are still drawn.
     */
    public final void paintScreen(Graphics g) {
        if (0 == (flags & 0x1000) && null != g && null != children && visible) {
            // Slide positions are sampled once per paint for the drawing helpers.
            tileX0 = slidePositions[0][0] >> 16;
            tileX1 = slidePositions[1][0] >> 16;
            tileX2 = slidePositions[2][0] >> 16;
            if (null == children) {
                g.setClip(left, top, width, height);
                paintMenu(g);
                return;
            }
            try {
                int cvcnt = children.size();
                for (int i = 0; i < cvcnt; i++) {
                    children.elementAt(i);
                }
                g.setClip(left, top, width, height);
                paintMenu(g);
                int itemCount = children.size();
                for (int i = 0; i < itemCount; i++) {
                    ((Screen) children.elementAt(i)).paintScreen(g);
                }
            } catch (RuntimeException e) {}
            if (null != dialog) {
                drawScrollPanel(g, dialog);
                g.setClip(left, top, width, height);
                // The dialog is clipped to its own rectangle inside this screen.
                g.clipRect(dialog.left, dialog.top, dialog.width, dialog.height);
                dialog.paint(g);
            }
            if (null != Railroad.layout && null != Railroad.layout.messageBox && animDone) {
                Railroad.layout.drawMessage(g);
            }
            return;
        }
    }

    /**
     * Draws what the layout widgets do not. Splash screens get a solid fill; menus get the
     * background and gear bar, framed panels behind flagged children, and then the screen's own
     * lists, icons and arrows.
     */
    public final void paintMenu(Graphics g) {
        if (2 == currentScreen) {
            g.setColor(3030086);
            g.fillRect(0, 0, width, height);
            return;
        }
        if (currentScreen != 0 && currentScreen != 2 && currentScreen != 3 && currentScreen != 4
                && currentScreen != 43 && currentScreen != 44) {
            // Victory (16) is filled with 0 (black) and draws only the background.
            if (16 == currentScreen) {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                Railroad.drawBackground(g);
                g.setColor(0);
                return;
            }
            if (currentScreen >= 1 && currentScreen != 2 && currentScreen != 4 && currentScreen != 3
                    && currentScreen != 43 && currentScreen != 44) {
                // Images are loaded here on first paint if the splash preload did not run.
                loadMenuImages(-1);
                Railroad.drawBackground(g);
                // The second argument of drawProgressBar is how many 13-pixel rows of the gear bar
                // show. 12, 13 and 48 use 6, 21 and 22 use 2, and screens not named in this chain
                // draw no bar.
                if (currentScreen == 17) {
                    drawProgressBar(g, 7, false);
                } else if (currentScreen == 1) {
                    drawProgressBar(g, 5, true);
                } else if (currentScreen == 5) {
                    drawProgressBar(g, 2, true);
                } else if (currentScreen == 46 && isDemo) {
                    drawProgressBar(g, 5, true);
                } else if (currentScreen == 7) {
                    drawProgressBar(g, 5, true);
                } else if (currentScreen == 6) {
                    drawProgressBar(g, 5, true);
                } else if (currentScreen == 26) {
                    drawProgressBar(g, 4, false);
                } else if (currentScreen == 10) {
                    drawProgressBar(g, 4, true);
                } else if (currentScreen != 12 && currentScreen != 48 && currentScreen != 13) {
                    if (currentScreen == 31) {
                        drawProgressBar(g, 3, false);
                    } else if (currentScreen == 23) {
                        drawProgressBar(g, 1, true);
                    } else if (currentScreen == 39) {
                        drawProgressBar(g, 6, false);
                    } else if (currentScreen != 22 && currentScreen != 21) {
                        if (currentScreen == 25) {
                            drawProgressBar(g, 4, true);
                        }
                    } else {
                        drawProgressBar(g, 2, true);
                    }
                } else {
                    drawProgressBar(g, 6, false);
                }
                int itemCnt = children.size();
                for (int i = 0; i < itemCnt; i++) {
                    Screen child;
                    // Children whose flags have the top bit set get a framed, tiled panel behind
                    // them.
                    if (((child = (Screen) children.elementAt(i)).flags & 0x80000000) == Integer.MIN_VALUE) {
                        drawScrollPanel(g, child);
                    }
                }
            }
            // Scenario screens 8 and 9 only get the level arrows; the other screens go to their
            // own drawing helper.
            if (currentScreen != 9 && currentScreen != 8) {
                if (currentScreen == 28) {
                    drawConnectInfo(g);
                    return;
                }
                if (currentScreen == 30) {
                    drawSupplyDemandLists(g);
                    return;
                }
                if (currentScreen == 26) {
                    drawRouteInfo(g);
                    return;
                }
                if (currentScreen == 27) {
                    drawDemandInfo(g);
                    return;
                }
                if (currentScreen == 32) {
                    drawTrainDetails(g);
                    return;
                }
                if (currentScreen == 31) {
                    if (null != Railroad.engine) {
                        drawTrainCars(g);
                        return;
                    }
                } else {
                    if (currentScreen == 36) {
                        drawTrainForSale(g);
                        return;
                    }
                    if (currentScreen == 33) {
                        drawRouteStops(g);
                        return;
                    }
                    if (currentScreen == 35) {
                        drawRouteOptions(g);
                        return;
                    }
                    if (currentScreen == 34) {
                        drawCargoTransfer(g);
                        return;
                    }
                    if (currentScreen == 22) {
                        drawResourceInfo(g);
                        return;
                    }
                    if (currentScreen == 23) {
                        drawIndustryInfo(g);
                        return;
                    }
                    if (currentScreen == 37) {
                        drawSeparator(g);
                        return;
                    }
                    if (currentScreen == 38) {
                        drawStatementSeparator(g);
                        return;
                    }
                    if (currentScreen == 15) {
                        // Save progress bar
                        Screen saveBar = findItem(360);
                        if (null != saveBar && 0 != Railroad.gridW) {
                            g.setColor(255);
                            g.setClip(left, top, width, height);
                            g.clipRect(saveBar.left, saveBar.top, saveBar.width, saveBar.height);
                            // Bar length is gridW out of 256 of the bar's width: progress 128 on a
                            // 100-pixel bar fills 50 pixels.
                            int len = Railroad.gridW * saveBar.width >> 8;
                            g.fillRect(saveBar.left, saveBar.top, len, saveBar.height);
                        }
                    }
                }
                return;
            }
            drawLevelArrows(g);
            return;
        }
        // Splash 3 is filled with 16777215 (white in RGB); splashes 0, 4, 43 and 44 with 0
        // (black).
        if (3 == currentScreen) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, width, height);
    }

    /**
     * Draws a gear bar 99 pixels wide centred on the screen from the three parts of gearImage:
     * part 0 as the left cap, part 2 repeated across, part 1 as the right cap. It moves with slide
     * track 1 and sits 5 pixels higher on screen 31.
     */
    private void drawProgressBar(Graphics g, int frameIndex, boolean reverse) {
        int partWidth = gearImage.getWidth() / 3;
        int barHeight = gearImage.getHeight();
        int x = screenWidth / 2 - 49 - partWidth;
        int y = 15 + tileX1;
        if (currentScreen == 31) {
            y -= 5;
        }
        // The bar loses 13 pixels for each step that frameIndex is below 7, and with reverse the
        // first cut comes off the top instead. For example, frameIndex 5 with reverse drops the
        // top 13 rows and 13 more at the bottom; frameIndex 4 without reverse drops 39 at the
        // bottom.
        int wi = 0;
        if (reverse) {
            wi = 1;
        }
        if (reverse && 7 - frameIndex >= wi) {
            y += 13;
            barHeight -= 13;
        }
        if (7 - frameIndex > wi) {
            barHeight -= 13 * (7 - frameIndex - wi);
        }
        setFullClip(g);
        g.setClip(x, y, partWidth, barHeight);
        g.drawImage(gearImage, x, y, 0);
        for (int x2 = screenWidth / 2 - 49; x2 < screenWidth / 2 - 49 + 99; x2 += partWidth) {
            g.setClip(x2, y, partWidth, barHeight);
            g.drawImage(gearImage, x2 - (partWidth << 1), y, 0);
        }
        int right = screenWidth / 2 - 49 + 99;
        g.setClip(right, y, partWidth, barHeight);
        g.drawImage(gearImage, right - partWidth, y, 0);
    }

    /**
     * Places the left and right arrows 8 pixels beside label 401, centred on its height. On
     * screens 128 wide they move 50 pixels inward and 35 up when the height is at most 128,
     * otherwise 30 down. Screen 8 draws none.
     */
    private void drawLevelArrows(Graphics g) {
        Screen levelLabel = findItem(401);
        if (currentScreen != 8) {
            if (screenWidth == 128) {
                if (screenHeight <= 128) {
                    drawArrows(g, levelLabel.left - spriteRects[16][2] - 8 + 50,
                        levelLabel.left + levelLabel.width + 8 - 50,
                        levelLabel.top + (levelLabel.height >> 1) - (spriteRects[16][3] >> 1) - 35);
                    return;
                }
                drawArrows(g, levelLabel.left - spriteRects[16][2] - 8 + 50,
                    levelLabel.left + levelLabel.width + 8 - 50,
                    levelLabel.top + (levelLabel.height >> 1) - (spriteRects[16][3] >> 1) + 30);
                return;
            }
            drawArrows(g, levelLabel.left - spriteRects[16][2] - 8,
                levelLabel.left + levelLabel.width + 8,
                levelLabel.top + (levelLabel.height >> 1) - (spriteRects[16][3] >> 1));
        }
    }

    /**
     * Shows the industry under the map cursor on screen 22. For kinds 0 to 7 the input icon is
     * drawn 28 left of centre and the output icon beside it, and label 753 names the output as
     * string 351 plus its icon. Without an input the output icon is centred and the arrow label
     * keeps its text.
     */
    private void drawResourceInfo(Graphics g) {
        Screen.getFont(255, 1);
        Screen arrowLabel;
        if ((arrowLabel = findItem(754)) == null) {
            return;
        }
        setFullClip(g);
        int inX = screenWidth / 2 - 28;
        int iconY = arrowLabel.top + (arrowLabel.height >> 1) - 7;
        int industry;
        if ((industry = Railroad.layout.nearbyKindAt(Railroad.layout.cursorIndexValue, 0)) >= 0 && industry <= 7) {
            byte inIcon;
            // Icon n comes from tinyIconImage at column n % 4 and row n / 4 of 14-pixel cells; -1
            // means there is none.
            if ((inIcon = GameScreen.typeAuxSlot[industry]) > -1) {
                int srcX = inIcon % 4 * 14;
                int srcY = inIcon / 4 * 14;
                setFullClip(g);
                g.setClip(inX, iconY, 14, 14);
                g.drawImage(tinyIconImage, inX - srcX, iconY - srcY, 0);
            }
            byte outIcon;
            if ((outIcon = GameScreen.typeTileIndex[industry]) > -1) {
                int srcX = outIcon % 4 * 14;
                int srcY = outIcon / 4 * 14;
                int outX;
                if (GameScreen.typeAuxSlot[industry] < 0) {
                    outX = screenWidth / 2 - 7;
                } else {
                    outX = screenWidth / 2 + 14;
                    arrowLabel.setText(Railroad.resources.getString(739));
                }
                setFullClip(g);
                g.setClip(outX, iconY, 14, 14);
                g.drawImage(tinyIconImage, outX - srcX, iconY - srcY, 0);
            }
            Screen outputLabel;
            if ((outputLabel = findItem(753)) != null) {
                outputLabel.setText(Railroad.resources.getString(351 + outIcon));
            }
            return;
        }
    }

    /**
     * Labels bond slots 770 to 773 from the balance sheet and stores each slot's rate in the
     * layout. Held bonds show amount and due date, at most one free slot shows an offer, and the
     * rest show string 766 with rate 0.
     */
    private void updateFinanceLabels() {
        computeFinances();
        boolean offered = false;
        for (int i = 0; i < 4; i++) {
            Screen bondLabel = findItem(770 + i);
            if (null != bondLabel) {
                if (Railroad.layout.hasBond(i)) {
                    int amount = Railroad.layout.bondRate(i);
                    String bondText;
                    // sinceStart below 108 shows the due year, otherwise the due month name.
                    if (Railroad.layout.sinceStart(i) < 108) {
                        bondText = new StringBuffer().append(Railroad.resources.getString(763))
                                        .append(": ")
                                        .append(amount)
                                        .append(Railroad.resources.getString(2436))
                                        .append(Railroad.layout.bondDueYear(i))
                                        .toString();
                    } else {
                        bondText = new StringBuffer().append(Railroad.resources.getString(763))
                                        .append(": ")
                                        .append(amount)
                                        .append(Railroad.resources.getString(2436))
                                        .append(Railroad.layout.bondMonthName(i))
                                        .toString();
                    }
                    bondLabel.setText(bondText);
                } else if (0 == i && 0 == Railroad.balanceSheet[6] || !offered && 2 * Railroad.balanceSheet[6] < Railroad.balanceSheet[7]) {
                    // Interest rate offered for a new bond, from the debt ratio and the net worth
                    int rate;
                    // A free slot is offered when it is slot 0 with no bonds held, or when nothing
                    // was offered yet in this call and twice the bond total is below net worth.
                    // Rate is 15 when net worth is below 100 or debt plus bonds is at least half
                    // of it. Above 200 with no debt it is 6, otherwise the larger of 6 + (200 −
                    // worth) / 11 and 6 + ratio / 5. Worth 150 with no debt gives max(10, 6) = 10.
                    if (100 > Railroad.balanceSheet[7]) {
                        rate = 15;
                    } else {
                        int debtRatio = 100 * (Railroad.balanceSheet[5] + Railroad.balanceSheet[6]) / Railroad.balanceSheet[7];
                        int netWorth = Railroad.balanceSheet[7];
                        if (debtRatio < 50 && netWorth >= 100) {
                            if (netWorth > 200 && debtRatio <= 0) {
                                rate = 6;
                            } else {
                                int byWorth = 6 + (200 - netWorth) / 11;
                                int byRatio = 6 + debtRatio / 5;
                                if (byWorth > byRatio) {
                                    rate = byWorth;
                                } else {
                                    rate = byRatio;
                                }
                            }
                        } else {
                            rate = 15;
                        }
                    }
                    bondLabel.setText(new StringBuffer().append(Railroad.resources.getString(765))
                                                .append(" @ ")
                                                .append(rate)
                                                .append("%")
                                                .toString());
                    // Stored negated; actions 770 to 773 read a negative value as an offer, and
                    // confirming turns it positive again for issueBond.
                    Railroad.layout.setBondRate(i, -rate);
                    offered = true;
                } else {
                    bondLabel.setText(Railroad.resources.getString(766));
                    Railroad.layout.setBondRate(i, 0);
                }
            }
        }
    }

    /**
     * Fills corporation screen 37. On payday the previous year is shown with string 752 appended.
     * Income, expenses, their difference and the bonus are formatted as money.
     */
    private void updateStatsLabels() {
        Screen yearLabel = findItem(505);
        if (null != yearLabel) {
            String yearText;
            if (Railroad.layout.payday) {
                yearText = new StringBuffer().append("").append(Railroad.layout.currentYear() - 1)
                        .append(Railroad.resources.getString(752)).toString();
            } else {
                yearText = new StringBuffer().append("").append(Railroad.layout.currentYear()).toString();
            }
            yearLabel.setText(yearText);
        }
        int income = Railroad.layout.income;
        Screen incomeLabel = findItem(506);
        if (null != incomeLabel) {
            incomeLabel.setText(formatMoney(income));
        }
        int expenses = Railroad.layout.totalExpenses();
        Screen expensesLabel = findItem(507);
        if (null != expensesLabel) {
            expensesLabel.setText(formatMoney(expenses));
        }
        int net = income - expenses;
        Screen netLabel = findItem(508);
        if (null != netLabel) {
            netLabel.setText(formatMoney(net));
        }
        Screen bonusLabel = findItem(504);
        if (null != bonusLabel) {
            bonusLabel.setText(formatMoney(Railroad.layout.bonus));
        }
    }

    /**
     * A rule inset a twelfth of the width from each side, a third of the height plus 39 down,
     * moving with slide track 1.
     */
    private void drawSeparator(Graphics g) {
        Screen.getFont(255, 1);
        int lineY = screenHeight / 3 + 39 + tileX1;
        setFullClip(g);
        g.setColor(0);
        g.drawLine(screenWidth / 12, lineY, screenWidth - screenWidth / 12, lineY);
        g.drawLine(screenWidth / 12, lineY, screenWidth - screenWidth / 12, lineY);
    }

    /**
     * Fills the balance sheet, Railroad.balanceSheet: 0 cash, 1 train value,
     * 2 stock, 3 investments, 4 total assets, 5 debt, 6 bonds, 7 net worth.
     */
    public static void computeFinances() {
        // Negative cash counts as debt and shows cash as 0, so money −40 gives cash 0 and debt 40.
        // All amounts are in thousands, the unit formatMoney prints.
        Railroad.balanceSheet[0] = Railroad.layout.money;
        if (Railroad.balanceSheet[0] < 0) {
            Railroad.balanceSheet[5] = -Railroad.balanceSheet[0];
            Railroad.balanceSheet[0] = 0;
        } else {
            Railroad.balanceSheet[5] = 0;
        }

        Railroad.balanceSheet[1] = 0;
        for (Train iter = Train.head; null != iter; iter = iter.next) {
            // Each owned train under 119 months old is worth its price scaled by its remaining
            // months over 120: price 200 at age 59 is worth 60 × 200 / 120 = 100. Older trains are
            // worth 0.
            if (0 == iter.owner && iter.age < 119) {
                int value = (119 - iter.age) * GameScreen.trainTypes[iter.type][1] / 120;
                Railroad.balanceSheet[1] += value;
            }
        }

        // Stock takes the layout's penalty field, and investments sum slotLoad over slots in state
        // 0.
        Railroad.balanceSheet[2] = Railroad.layout.penalty;
        Railroad.balanceSheet[3] = 0;
        for (int i = 0; i < Railroad.layout.slotCount; i++) {
            if (0 == Railroad.layout.slotState(i)) {
                Railroad.balanceSheet[3] += Railroad.layout.slotLoad(i);
            }
        }
        Railroad.balanceSheet[4] = Railroad.balanceSheet[0] + Railroad.balanceSheet[1] + Railroad.balanceSheet[2] + Railroad.balanceSheet[3];

        Railroad.balanceSheet[6] = 0;
        // Each held bond counts as 100 of debt.
        for (int i = 0; i < 4; i++) {
            if (Railroad.layout.hasBond(i)) {
                Railroad.balanceSheet[6] += 100;
            }
        }
        Railroad.balanceSheet[7] = Railroad.balanceSheet[4] - (Railroad.balanceSheet[5] + Railroad.balanceSheet[6]);
    }

    /**
     * Labels 550 to 557 show balance sheet entries 0 to 7 in order.
     */
    private void updateYearlyStats() {
        computeFinances();
        for (int i = 0; i < 8; i++) {
            Screen item = findItem(550 + i);
            if (null != item) {
                item.setText(formatMoney(Railroad.balanceSheet[i]));
            }
        }
    }

    /**
     * Fills the victory screen with net worth, the number of trains with owner 0, and years as
     * tick / 12 (tick 30 shows 2). In a campaign, buttons 620 and 621 appear while progress is
     * below 11, otherwise 622 and 623, by clearing bit 0x1000.
     */
    private void updateSummary() {
        computeFinances();

        Screen worthLabel = findItem(557);
        if (null != worthLabel) {
            worthLabel.setText(formatMoney(Railroad.balanceSheet[7]));
        }

        Screen trainsLabel = findItem(551);
        if (null != trainsLabel) {
            int trainCount = 0;
            for (Train iter = Train.head; null != iter; iter = iter.next) {
                if (0 == iter.owner) {
                    trainCount++;
                }
            }
            trainsLabel.setText(new StringBuffer().append("").append(trainCount).toString());
        }

        Screen yearsLabel = findItem(505);
        if (null != yearsLabel) {
            yearsLabel.setText(new StringBuffer().append("").append(Railroad.layout.tick / 12).append(" ")
                    .append(Railroad.resources.getString(2435)).toString());
        }

        if (true == Railroad.campaign) {
            int buttonId;
            if (Railroad.progressSetting < 11) {
                buttonId = 620;
            } else {
                buttonId = 622;
            }
            Screen item = findItem(buttonId);
            if (null != item) {
                item.flags &= ~0x1000;
            }
            Screen item2 = findItem(buttonId + 1);
            if (null != item2) {
                item2.flags &= ~0x1000;
            }
        }

        // A pending notice reopens its dialog on this screen.
        if (confirmPending) {
            showDialog(0);
        }
    }

    /**
     * One rule at a fifth of the height plus 46, moving with slide track 1.
     */
    private void drawStatementSeparator(Graphics g) {
        int lineY = screenHeight / 5 + 26 + tileX1 + 28;
        setFullClip(g);
        g.setColor(0);
        lineY -= 8;
        g.drawLine(screenWidth / 12, lineY, screenWidth - screenWidth / 12, lineY);
    }

    /**
     * Finds the slot of the industry chosen on screen 25 and labels screen 23 from it;
     * selectedDeal becomes -1 when no slot matches.
     */
    private void selectIndustryDeal() {
        int remaining = Railroad.selectedIndustry;
        int industry = -1;
        int p;
        // Find the selectedIndustry-th industry slot of the station
        for (p = 0; p < 9; p++) {
            // Industry types 8 to 13 are the tradable ones. The loop stops on the selectedIndustry-th of
            // them, counted from 0, and p reaches 9 when there are not enough.
            if ((industry = Railroad.layout.nearbyKindAt(Railroad.selectedStation, p)) >= 8 && industry <= 13) {
                int current = remaining;
                remaining = current - 1;
                if (0 == current) {
                    break;
                }
            }
        }

        if (p < 9) {
            int deal;
            // Searches for a slot whose kind, station and position p all match; deal reaching
            // slotCount means there is none.
            for (deal = 0; deal < Railroad.layout.slotCount
                    && (industry != Railroad.layout.slotKind(deal) || Railroad.selectedStation != Railroad.layout.slotCar(deal)
                    || p != Railroad.layout.slotStop(deal)); deal++) {}
            if (deal < Railroad.layout.slotCount) {
                selectedDeal = deal;
                Screen dealButton = findItem(600);
                // Button 600 reads 764 when a buy is affordable, 767 when it is not, and 765 in
                // every other state. It is used without a null check, so a layout without it makes
                // setText throw NullPointerException.
                if (2 == Railroad.layout.slotState(selectedDeal)) {
                    if (Railroad.layout.money >= Railroad.layout.slotLimit(selectedDeal)) {
                        dealButton.setText(Railroad.resources.getString(764));
                    } else {
                        dealButton.setText(Railroad.resources.getString(767));
                    }
                } else if (0 == Railroad.layout.slotState(selectedDeal)) {
                    dealButton.setText(Railroad.resources.getString(765));
                } else {
                    dealButton.setText(Railroad.resources.getString(765));
                }

                Screen incomeLabel = findItem(508);
                if (null != incomeLabel) {
                    // The income label shows slot history entry 1, and the price label shows
                    // slotLimit.
                    incomeLabel.setText(formatMoney(Railroad.layout.slotHistoryAt(selectedDeal, 1)));
                }

                Screen priceLabel = findItem(507);
                if (null != priceLabel) {
                    priceLabel.setText(formatMoney(Railroad.layout.slotLimit(selectedDeal)));
                }
                return;
            }
        }
        selectedDeal = -1;
    }

    /**
     * Draws the same icon pair as drawResourceInfo, for the kind of selectedDeal, taken from the
     * layout's typeAuxTile and typeBaseTile.
     */
    private void drawIndustryInfo(Graphics g) {
        if (-1 == selectedDeal) {
            return;
        }
        Screen arrowLabel;
        if ((arrowLabel = findItem(755)) == null) {
            return;
        }
        setFullClip(g);
        int inX = screenWidth / 2 - 28;
        int iconY = arrowLabel.top + (arrowLabel.height >> 1) - 7;
        int industry = Railroad.layout.slotKind(selectedDeal);
        int inIcon;
        if ((inIcon = Railroad.layout.typeAuxTile(industry)) > -1) {
            int srcX = inIcon % 4 * 14;
            int srcY = inIcon / 4 * 14;
            setFullClip(g);
            g.setClip(inX, iconY, 14, 14);
            g.drawImage(tinyIconImage, inX - srcX, iconY - srcY, 0);
        }
        int outIcon;
        if ((outIcon = Railroad.layout.typeBaseTile(industry)) > -1) {
            int srcX = outIcon % 4 * 14;
            int srcY = outIcon / 4 * 14;
            int outX;
            if (inIcon < 0) {
                outX = screenWidth / 2 - 7;
            } else {
                outX = screenWidth / 2 + 14;
                arrowLabel.setText(Railroad.resources.getString(739));
            }
            setFullClip(g);
            g.setClip(outX, iconY, 14, 14);
            g.drawImage(tinyIconImage, outX - srcX, iconY - srcY, 0);
        }
        Screen outputLabel;
        if ((outputLabel = findItem(753)) != null) {
            outputLabel.setText(Railroad.resources.getString(351 + outIcon));
        }
    }

    /**
     * Draws string 751 below button 513 and a 7-segment rating bar under it. Segment i is filled
     * when (i + 1) × 100 / 7 is below the rating. The thresholds are 14, 28, 42, 57, 71, 85 and
     * 100, so a rating of 50 fills three.
     */
    private void drawRouteInfo(Graphics g) {
        Font font = Screen.getFont(255, 1);
        int y = findItem(513).top;
        setFullClip(g);
        font.drawText(g, screenWidth / 2, y + 52 + 18 - font.height,
                Railroad.resources.getString(751), 65536);
        y += 6;
        int rating = Railroad.layout.stationRating(Railroad.selectedStation);
        for (int i = 0; i < 7; i++) {
            int sprite;
            if ((i + 1) * 100 / 7 < rating) {
                sprite = 22;
            } else {
                sprite = 23;
            }
            int spritex = spriteRects[sprite][0];
            int spritey = spriteRects[sprite][1];
            int spritew = spriteRects[sprite][2];
            int spriteh = spriteRects[sprite][3];

            // Segments start at (width − 65) / 2 and step 10 pixels right; on a 176-wide screen
            // they are at 55, 65, 75 and so on.
            int barX = (screenWidth - (13 - 4 * i) * spriteRects[23][2]) / 2;

            setFullClip(g);
            g.setClip(barX, y + 52 + 18, spritew, spriteh);
            g.drawImage(iconImage, barX - spritex, y + 52 + 18 - spritey, 0);
        }
    }

    /**
     * Screen 27 shows the station name, then string 50 with the two top stock types and amounts,
     * then string 51 with the two top spare supply types. Each icon is 14 pixels with its count
     * beside it, and up and down arrows frame box 405.
     */
    private void drawDemandInfo(Graphics g) {
        Font font = Screen.getFont(255, 0);
        String name = Railroad.layout.itemName(selectedRow);
        int nameWidth = font.stringWidth(name, -1);
        int nameX = (screenWidth >> 1) - (nameWidth >> 1);
        // iconOffset centres text in a 14-pixel row; a font height of 8 gives 3.
        int iconOffset = (14 - font.height) / 2;
        Screen box;
        int y = (box = findItem(405)).top;
        font.drawText(g, nameX, y + 2, name, 262144);
        font.stringWidth(Railroad.resources.getString(50), -1);
        y += 13;
        font.drawText(g, screenWidth >> 1, y, Railroad.resources.getString(50), 65536);

        int iconX = screenWidth / 2 - 60 + 30 - 7;
        y += 13;
        int cargo;
        int xoffset = (cargo = topCargo[0]) % 4 * 14;
        int yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - iconOffset - yoffset, 0);
        setFullClip(g);
        int amount = Railroad.layout.stockAt(selectedRow, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        iconX = screenWidth / 2 - 60 + 60 + 7;
        xoffset = (cargo = topCargo[1]) % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - iconOffset - yoffset, 0);
        setFullClip(g);
        amount = Railroad.layout.stockAt(selectedRow, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        y += 13;
        font.drawText(g, screenWidth >> 1, y, Railroad.resources.getString(51), 65536);

        iconX = screenWidth / 2 - 60 + 30 - 7;
        y += 13;
        xoffset = (cargo = topCargo[2]) % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - iconOffset - yoffset, 0);
        setFullClip(g);
        amount = Railroad.layout.spareSupply(selectedRow, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        iconX = screenWidth / 2 - 60 + 60 + 7;
        xoffset = (cargo = topCargo[3]) % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - iconOffset - yoffset, 0);
        setFullClip(g);
        amount = Railroad.layout.spareSupply(selectedRow, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        drawVerticalArrows(g, screenWidth / 2 - spriteRects[14][2] / 2,
            box.top - 5 - spriteRects[14][3],
            box.top + box.height + 5);
    }

    /**
     * Draws the same rows as drawDemandInfo for Railroad.targetStation on screen 35, except that
     * second entries appear only when positive. Left and right arrows appear when there is more
     * than one station to cycle through.
     */
    private void drawRouteOptions(Graphics g) {
        Font font = Screen.getFont(16777215, 1);
        String name = Railroad.layout.itemName(Railroad.targetStation);
        setFullClip(g);
        int nameWidth = font.stringWidth(name, -1);
        int xoffset = (screenWidth >> 1) - (nameWidth >> 1);
        int iconOffset = (14 - font.height) / 2;
        int y = findItem(692).top;
        font.drawText(g, xoffset, y, name, 262144);
        font.stringWidth(Railroad.resources.getString(50), -1);
        y += 13;
        font.drawText(g, screenWidth >> 1, y, Railroad.resources.getString(50), 65536);

        int iconX = screenWidth / 2 - 60 + 30 - 7;
        y += 13;
        int cargo = topCargo[0];
        int amount = Railroad.layout.stockAt(Railroad.targetStation, cargo);
        xoffset = cargo % 4 * 14;
        int yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
        setFullClip(g);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        iconX = screenWidth / 2 - 60 + 60 + 7;
        cargo = topCargo[1];
        if ((amount = Railroad.layout.stockAt(Railroad.targetStation, cargo)) > 0) {
            xoffset = cargo % 4 * 14;
            yoffset = cargo / 4 * 14;
            g.setClip(iconX, y - iconOffset, 14, 14);
            g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
            setFullClip(g);
            font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);
        }

        y += 13;
        font.drawText(g, screenWidth >> 1, y, Railroad.resources.getString(51), 65536);

        iconX = screenWidth / 2 - 60 + 30 - 7;
        y += 13;
        cargo = topCargo[2];
        amount = Railroad.layout.spareSupply(Railroad.targetStation, cargo);
        xoffset = cargo % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
        setFullClip(g);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        iconX = screenWidth / 2 - 60 + 60 + 7;
        cargo = topCargo[3];
        if ((amount = Railroad.layout.spareSupply(Railroad.targetStation, cargo)) > 0) {
            xoffset = cargo % 4 * 14;
            yoffset = cargo / 4 * 14;
            g.setClip(iconX, y - iconOffset, 14, 14);
            g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
            setFullClip(g);
            font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);
        }
        if (Railroad.stationListCount > 1) {
            drawArrows(g,
                screenWidth / 2 - 60 - spriteRects[16][2] - 3 + 15,
                screenWidth / 2 - 60 + 120 + 3 - 15,
                y - 18);
        }
    }

    // Draws up to three packed cargo entries starting at the scroll position
    private void drawCargoList(Graphics g,
            byte[] cargoTable, int cargoCount,
            int x, int y,
            int scroll, int highlightRow) {
        // Rows are 15 pixels apart, starting 15 below y, and the row equal to highlightRow gets a
        // frame. Label 410 then names the cargo under the cursor in the focused column, as string
        // 351 plus its type.
        Font font = Screen.getFont(16777215, 1);
        int textOffset = (14 - font.height) / 2;
        int row;
        for (int i = 0; i < 3 && (row = i + scroll) < cargoCount; i++) {
            // Amount comes from the low nibble and type from the high nibble. The & 0x0f after the
            // shift drops the sign bits that types 8 and above carry in a byte.
            int amount = cargoTable[row] & 0x0f;
            int cargo = cargoTable[row] >> 4 & 0x0f;

            y += 15;
            int srcX = cargo % 4 * 14;
            int srcY = cargo / 4 * 14;
            g.setClip(x, y, 14, 14);
            g.drawImage(tinyIconImage, x - srcX, y - srcY, 0);
            setFullClip(g);
            if (row == highlightRow) {
                g.setColor(16711680);
                g.drawRect(x, y, 14, 14);
            }
            font.drawText(g, x + 5 + 14, y + textOffset,
                new StringBuffer().append("x").append(amount).toString(), 262144);
        }

        Screen cargoLabel;
        if ((cargoLabel = findItem(410)) != null) {
            int index = 0;
            if (focusArea == 0) {
                index = leftCargo[cursor] >> 4 & 0x0f;
            } else if (focusArea == 2) {
                index = rightCargo[cursor] >> 4 & 0x0f;
            } else if (focusArea == 1) {
                index = Railroad.engine.getStopCargo(Railroad.selectedStop, cursor);
            }
            cargoLabel.setText(Railroad.resources.getString(351 + index));
        }
    }

    /**
     * Screen 30 draws the left list at half width minus 50 and the right list at half width plus
     * 22 (38 and 110 on a 176-wide screen), both 13 below label 515. Arrows mark the focused list,
     * and the right list's arrows are mirrored across the screen.
     */
    private void drawSupplyDemandLists(Graphics g) {
        int listX = screenWidth / 2 - 12 - 48 + 24 - 14;
        Screen supplyLabel;
        int listY = (supplyLabel = findItem(515)).top + 13;
        drawCargoList(g, leftCargo, cargoCount, listX, listY, leftScroll, focusArea == 0 ? cursor : -1);

        listY = supplyLabel.top + 13;
        listX = screenWidth / 2 + 12 + 24 - 14;
        drawCargoList(g, rightCargo, rightCargoCount, listX, listY, rightScroll, focusArea == 2 ? cursor : -1);

        int top = supplyLabel.top;
        if (focusArea == 0) {
            drawVerticalArrows(g, supplyLabel.left + supplyLabel.width / 2 - spriteRects[14][2] / 2,
                top - spriteRects[14][2], top + 75 + 5);
            return;
        }
        if (focusArea == 2) {
            drawVerticalArrows(g, screenWidth - supplyLabel.left - supplyLabel.width / 2 - spriteRects[14][2] / 2,
                top - spriteRects[14][2], top + 75 + 5);
        }
    }

    /**
     * Fills train menu 31 from Railroad.engine: type name, age, revenue, costs and estimated
     * profit.
     */
    private void updateTrainLabels() {
        byte type = Railroad.engine.type;
        Screen typeLabel = findItem(504);
        if (null != typeLabel) {
            typeLabel.setText(Railroad.resources.getString(GameScreen.engineNameId(type)));
        }
        Screen ageLabel = findItem(505);
        if (null != ageLabel) {
            short age = Railroad.engine.age;
            String ageText;
            // Age is in months. 1 uses string 2413, under 24 shows the month count with 2414,
            // otherwise whole years with 2415, so 30 months reads 2.
            if (1 == age) {
                ageText = new StringBuffer().append("").append(age).append(" ")
                                .append(Railroad.resources.getString(2413)).toString();
            } else if (age < 24) {
                ageText = new StringBuffer().append("").append(age).append(" ")
                                .append(Railroad.resources.getString(2414)).toString();
            } else {
                ageText = new StringBuffer().append("").append(age / 12).append(" ")
                                .append(Railroad.resources.getString(2415)).toString();
            }
            ageLabel.setText(ageText);
        }
        Screen revenueLabel = findItem(506);
        if (null != revenueLabel) {
            revenueLabel.setText(formatMoney(Railroad.engine.revenue));
        }
        Screen costsLabel = findItem(507);
        if (null != costsLabel) {
            costsLabel.setText(formatMoney(Railroad.engine.costs));
        }
        Screen profitLabel = findItem(508);
        if (null != profitLabel) {
            // computeRouteValue runs just before estimateProfit each time the label is filled.
            Railroad.engine.computeRouteValue();
            profitLabel.setText(formatMoney(Railroad.engine.estimateProfit()));
        }
        // Disable the engine purchase when it cannot be bought
        if (Railroad.layout.money < GameScreen.trainTypes[0][1] || Railroad.engine.isPending()) {
            Screen buyButton = findItem(502);
            if (null != buyButton) {
                buyButton.flags |= 0xd000;
            }
        }
    }

    /**
     * Screen 31 draws engine icon 15 (16 when isPending) left of the gear bar, then four car icons
     * 13 pixels apart below it. Icon 17 appears near the right edge when hasStoppedRecently is
     * false.
     */
    private void drawTrainCars(Graphics g) {
        Screen routeButton = findItem(501);
        int iconY = routeButton.top + 14;
        int iconX = (screenWidth / 2 - 49 - gearImage.getWidth() / 3 - 14) / 2;
        int i = 0;
        int engineIcon = 15;
        if (Railroad.engine.isPending()) {
            engineIcon++;
        }
        int srcX = engineIcon % 4 * 14;
        int srcY = engineIcon / 4 * 14;
        g.setClip(iconX, iconY, 14, 14);
        g.drawImage(tinyIconImage, iconX - srcX, iconY - srcY, 0);
        setFullClip(g);
        while (i < 4) {
            byte cargo = Railroad.engine.getCargo(i);
            i++;
            iconY += 13;
            srcX = cargo % 4 * 14;
            srcY = cargo / 4 * 14;
            g.setClip(iconX, iconY, 14, 14);
            g.drawImage(tinyIconImage, iconX - srcX, iconY - srcY, 0);
            setFullClip(g);
        }
        // Warning icon when the train has made no stop for 12 months
        if (false == Railroad.engine.hasStoppedRecently()) {
            int top = routeButton.top;
            int warningX = screenWidth - 42;
            g.setClip(warningX, top, 14, 14);
            // The source cell at 14,56 is icon 17 in the four-per-row layout.
            g.drawImage(tinyIconImage, warningX - 14, top - 56, 0);
        }
    }

    /**
     * Screen 36 shows the name, price (trainTypes column 1), the value in column 5 and the
     * description string from column 6, then the engine sprite and a 5-column table of columns 7
     * to 11. Arrows show while more types exist in either direction.
     */
    private void drawTrainForSale(Graphics g) {
        Font font1 = Screen.getFont(16777215, 1);
        Screen panel;
        int yoffset = (panel = findItem(740)).top;
        int type = availableTypes[selectedSlot];
        font1.drawText(g, screenWidth / 2 / 2, yoffset + 2,
            Railroad.resources.getString(GameScreen.engineNameId(type)), 65536);

        font1.drawText(g, 25, yoffset + 24,
            new StringBuffer().append(Railroad.resources.getString(2416))
                            .append(": ")
                            .append(formatMoney(GameScreen.trainTypes[type][1]))
                            .toString(),
            262144);

        font1.drawText(g, 25, yoffset + 34,
            new StringBuffer().append(Railroad.resources.getString(2417))
                            .append(": ")
                            .append(formatMoney(GameScreen.trainTypes[type][5]))
                            .toString(),
            262144);

        font1.drawText(g, 25, yoffset + 44, Railroad.resources.getString(GameScreen.trainTypes[type][6]), 262144);

        // The engine sprite is drawn at yoffset + 26 minus its vertical metric from
        // engineSpriteMetrics.
        int sprite = Train.typeSprite[type][0];
        int y = 26 + yoffset - Train.engineSpriteMetrics[sprite][1];
        int spriteX = screenWidth / 2 + panel.width / 4;
        setFullClip(g);
        g.clipRect(spriteX, y, Train.engineSpriteRects[sprite][2], Train.engineSpriteRects[sprite][3]);
        g.drawImage(Railroad.engineImage, spriteX - Train.engineSpriteRects[sprite][0], y - Train.engineSpriteRects[sprite][1], 0);
        setFullClip(g);

        // Table of values per level
        int textY = yoffset + 56 + (10 - font1.height) / 2 + 1;
        font1.drawText(g, 52, textY,
            new StringBuffer().append(Railroad.resources.getString(2418)).append(":").toString(), 524288);
        font1.drawText(g, 52, textY + 10,
            new StringBuffer().append(Railroad.resources.getString(2419)).append(":").toString(), 524288);
        g.setColor(5392384);
        g.fillRect(59, yoffset + 56, 55, 20);
        g.setColor(16777215);
        g.drawLine(59, yoffset + 56, 114, yoffset + 56);
        g.drawLine(59, yoffset + 56 + 10, 114, yoffset + 56 + 10);
        g.drawLine(59, yoffset + 56 + 20, 114, yoffset + 56 + 20);
        g.drawLine(114, yoffset + 56, 114, yoffset + 56 + 20 - 1);
        // Columns are 11 pixels wide from x 59, numbered 0 to 4 on the top row, with the values
        // trainTypes[type][7 + i] below.
        for (int i = 0; i < 5; i++) {
            int columnX = 59 + i * 11;
            g.drawLine(columnX, yoffset + 56, columnX, yoffset + 56 + 20 - 1);
            columnX += 6;
            font1.drawText(g, columnX, textY, new StringBuffer().append("").append(i).toString(), 65536);
            font1.drawText(g, columnX, textY + 10,
                new StringBuffer().append("").append(GameScreen.trainTypes[type][7 + i]).toString(), 65536);
        }

        drawArrows(g, screenWidth / 8 - spriteRects[16][2] - 4, screenWidth / 8 + 3 * screenWidth / 4 + 4,
            yoffset + 37);
    }

    /**
     * Labels buttons 540 upward with strings 399 to 404 for the tradable kinds 8 to 13 found in
     * the station's 9 positions. It counts them in the same order as selectIndustryDeal, so button
     * 540 + n selects the n-th.
     */
    private void updateIndustryButtons() {
        int used = 0;
        for (int slot = 0; slot < 9; slot++) {
            int industry;
            if ((industry = Railroad.layout.nearbyKindAt(Railroad.selectedStation, slot)) >= 8 && industry <= 13) {
                Screen button = findItem(540 + used);
                if (null != button) {
                    button.setText(Railroad.resources.getString(399 + industry - 8));
                }
                used++;
            }
        }

        // Hide the unused buttons
        for (; used < 4; used++) {
            Screen button = findItem(540 + used);
            if (null != button) {
                button.flags |= 0xc000;
            }
        }
    }

    /**
     * Screen 32 draws three rows from scrollOffset. Each row has the engine name, the current
     * stop's name, engine and car icons 16 pixels apart and a condition bar, and the selected row
     * gets a triple frame.
     */
    private void drawTrainDetails(Graphics g) {
        Font font = Screen.getFont(16777215, 1);

        for (int i = 0; i < 3; i++) {
            Screen rowBox = findItem(520 + i);
            if (null != rowBox) {
                int rowY = rowBox.top;
                if (0 == i) {
                    drawVerticalArrows(g, screenWidth / 2 - spriteRects[14][2] / 2,
                        rowY - spriteRects[14][2],
                        rowY + 45);
                    setFullClip(g);
                }
                int trainIndex;
                if ((trainIndex = scrollOffset + i) < availableCount) {
                    Train train;
                    byte stop = (train = Train.getTrain(trainIndex)).stopIndex;
                    font.drawText(g, rowBox.left + 2, rowY + 2,
                        Railroad.resources.getString(GameScreen.engineNameId(train.type)), 262144);
                    int nameY = rowY + rowBox.height - 2 - font.height;
                    font.drawText(g, rowBox.left + 2, nameY,
                        Railroad.layout.itemName(train.getStop(stop)), 262144);
                    // car starts at -1 for the engine icon; negative cargo values are empty cars
                    // and are not drawn.
                    int car = -1;
                    while (car < 4) {
                        int icon;
                        if (-1 == car) {
                            icon = 15;
                            if (train.isPending()) {
                                icon++;
                            }
                        } else {
                            icon = train.getCargo(car);
                        }
                        car++;
                        if (icon >= 0) {
                            int iconY = rowY + 11;
                            int iconX = rowBox.left + 2 + 16 * car;
                            int srcX = icon % 4 * 14;
                            int srcY = icon / 4 * 14;
                            g.setClip(iconX, iconY, 14, 14);
                            g.drawImage(tinyIconImage, iconX - srcX, iconY - srcY, 0);
                        }
                    }
                    setFullClip(g);
                    // Condition bar
                    int barX = rowBox.left + rowBox.width - 14 - 4;
                    int barY = rowBox.top + 30;
                    g.setColor(16777215);
                    g.drawRect(barX, barY, 14, 8);
                    g.setColor(255);
                    // legProgress is scaled out of 256, so 128 fills 6 of the 12 inner pixels.
                    g.fillRect(barX + 1, barY + 1, 12 * train.legProgress() >> 8, 6);
                }
                if (trainIndex == Railroad.selectedTrainIndex) {
                    int boxX = screenWidth / 8;
                    int boxY = rowY;
                    g.setColor(15073280);
                    g.drawRect(boxX, boxY, 3 * screenWidth / 4 + 5, 40);
                    g.drawRect(boxX - 2, boxY - 2, 3 * screenWidth / 4 + 4 + 5, 44);
                    g.drawRect(boxX - 1, boxY - 1, 3 * screenWidth / 4 + 2 + 5, 42);
                    // With trainListLength 0, string 2420 is drawn over the selected row.
                    if (Railroad.trainListLength == 0) {
                        g.drawString(Railroad.resources.getString(2420), screenWidth / 2, boxY + 11, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    // Stops of the selected train's route, with the cargo loaded at each stop
    private void drawRouteStops(Graphics g) {
        // Rows start at scrollOffset. A stop row shows the stop name and its icons 17 pixels
        // apart, the row equal to stationCount shows string 749 for adding a stop, and the row of
        // selectedStop is framed. Drawing ends at the first missing row widget.
        Font font = Screen.getFont(16777215, 1);

        for (int i = 0; i < 3; i++) {
            Screen rowBox;
            if (null == (rowBox = findItem(520 + i))) {
                return;
            }
            int rowY = rowBox.top;
            if (0 == i) {
                drawVerticalArrows(g, screenWidth / 2, rowY - spriteRects[14][2], rowY + 70);
                setFullClip(g);
            }
            int stop;
            if ((stop = scrollOffset + i) < stationCount) {
                font.drawText(g, screenWidth / 2, rowY + 2,
                    Railroad.layout.itemName(Railroad.engine.getStop(stop)), 65536);
                int car = -1;
                while (car < 4) {
                    byte icon;
                    if (-1 == car) {
                        icon = 15;
                    } else {
                        icon = Railroad.engine.getStopCargo(stop, car);
                    }
                    car++;
                    if (icon >= 0) {
                        int iconY = rowBox.top + rowBox.height - 14 - 1;
                        int iconX = screenWidth / 8 + 17 * car + (3 * screenWidth / 4 - 84) / 2;
                        int srcX = icon % 4 * 14;
                        int srcY = icon / 4 * 14;
                        g.setClip(iconX, iconY, 14, 14);
                        g.drawImage(tinyIconImage, iconX - srcX, iconY - srcY, 0);
                    }
                }
                setFullClip(g);
            } else if (stop == stationCount) {
                font.drawText(g, screenWidth / 2, rowY + 9, Railroad.resources.getString(749), 65536);
            }
            if (stop == Railroad.selectedStop) {
                int boxX = screenWidth / 8;
                int boxY = rowY;
                g.setColor(15073280);
                g.drawRect(boxX, boxY, 3 * screenWidth / 4, 30);
                g.drawRect(boxX - 2, boxY - 2, 3 * screenWidth / 4 + 4, 34);
                g.drawRect(boxX - 1, boxY - 1, 3 * screenWidth / 4 + 2, 32);
            }
        }
    }

    /**
     * Screen 28 draws the target station's name, its two top stock types and two top spare supply
     * types from topCargo, and left and right arrows when stationListCount is above 1.
     */
    private void drawConnectInfo(Graphics g) {
        Font font = Screen.getFont(16777215, 1);
        String name = Railroad.layout.itemName(Railroad.targetStation);
        int nameWidth = font.stringWidth(name, -1);
        int nameX = (screenWidth >> 1) - (nameWidth >> 1);
        int iconOffset = (14 - font.height) / 2;
        setFullClip(g);
        int y = findItem(741).top;
        font.drawText(g, nameX, y, name, 262144);
        font.stringWidth(Railroad.resources.getString(50), -1);
        y += 13;
        font.drawText(g, screenWidth >> 1, y, Railroad.resources.getString(50), 65536);

        int iconX = screenWidth / 2 - 60 + 30 - 7;
        y += 13;
        int cargo = topCargo[0];
        int xoffset = cargo % 4 * 14;
        int yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
        setFullClip(g);
        int amount = Railroad.layout.stockAt(Railroad.targetStation, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        iconX = screenWidth / 2 - 60 + 60 + 7;
        cargo = topCargo[1];
        xoffset = cargo % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
        setFullClip(g);
        amount = Railroad.layout.stockAt(Railroad.targetStation, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        y += 13;
        font.drawText(g, screenWidth >> 1, y, Railroad.resources.getString(51), 65536);

        iconX = screenWidth / 2 - 60 + 30 - 7;
        y += 13;
        cargo = topCargo[2];
        xoffset = cargo % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
        setFullClip(g);
        amount = Railroad.layout.spareSupply(Railroad.targetStation, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        iconX = screenWidth / 2 - 60 + 60 + 7;
        cargo = topCargo[3];
        xoffset = cargo % 4 * 14;
        yoffset = cargo / 4 * 14;
        g.setClip(iconX, y - iconOffset, 14, 14);
        g.drawImage(tinyIconImage, iconX - xoffset, y - yoffset - iconOffset, 0);
        setFullClip(g);
        amount = Railroad.layout.spareSupply(Railroad.targetStation, cargo);
        font.drawText(g, iconX + 5 + 14, y, new StringBuffer().append("x").append(amount).toString(), 262144);

        if (Railroad.stationListCount > 1) {
            drawArrows(g, screenWidth >> 4, screenWidth - (screenWidth >> 4) - 8, y - 18);
        }
    }

    // Station cargo on the left, the train's cars in the middle, the next stop's demand on the right
    private void drawCargoTransfer(Graphics g) {
        // Draws the engine icon at the top of the middle column, then the four cars of the
        // selected stop 15 pixels apart. A car is framed when column 1 has focus and the cursor is
        // on it.
        int listX = screenWidth / 2 - 12 - 48 + 24 - 14;
        Screen supplyLabel;
        int listY = (supplyLabel = findItem(515)).top + 13;
        drawCargoList(g, leftCargo, cargoCount, listX, listY, leftScroll, focusArea == 0 ? cursor : -1);

        int carY = supplyLabel.top;
        int carX = (screenWidth - 14) / 2;
        int car = 0;
        int engineIcon = 15;
        if (Railroad.engine.isPending()) {
            engineIcon++;
        }
        int srcX = engineIcon % 4 * 14;
        int srcY = engineIcon / 4 * 14;
        g.setClip(carX, carY, 14, 14);
        g.drawImage(tinyIconImage, carX - srcX, carY - srcY, 0);
        setFullClip(g);
        for (; car < 4; car++) {
            byte cargo = Railroad.engine.getStopCargo(Railroad.selectedStop, car);
            carY += 15;
            int cargoX = cargo % 4 * 14;
            int cargoY = cargo / 4 * 14;
            g.setClip(carX, carY, 14, 14);
            g.drawImage(tinyIconImage, carX - cargoX, carY - cargoY, 0);
            setFullClip(g);
            if (car == cursor && focusArea == 1) {
                g.setColor(16711680);
                g.drawRect(carX, carY, 14, 14);
            }
        }

        listY = supplyLabel.top + 13;
        listX = screenWidth / 2 + 12 + 24 - 14;
        drawCargoList(g, rightCargo, rightCargoCount, listX, listY, rightScroll, focusArea == 2 ? cursor : -1);

        int top = supplyLabel.top;
        if (focusArea == 0) {
            drawVerticalArrows(g, supplyLabel.left + supplyLabel.width / 2 - spriteRects[14][2] / 2,
                top - spriteRects[14][2], top + 75 + 5);
            return;
        }
        if (focusArea == 2) {
            drawVerticalArrows(g, screenWidth - supplyLabel.left - supplyLabel.width / 2 - spriteRects[14][2] / 2,
                top - spriteRects[14][2], top + 75 + 5);
        }
    }

    // Left and right arrows; a negative x hides the arrow
    private void drawArrows(Graphics g, int leftX, int rightX, int y) {
        // Screen 36 hides the left arrow on the first type and the right arrow on the last. Screen
        // 9 hides them at level 0 and at the highest level progressSetting allows.
        boolean showLeft = true;
        boolean showRight = true;
        if (currentScreen == 36) {
            if (selectedSlot <= 0) {
                showLeft = false;
            }
            if (selectedSlot >= availableCount - 1) {
                showRight = false;
            }
        } else if (currentScreen == 9) {
            if (Railroad.selectedLevel <= 0) {
                showLeft = false;
            }
            if (Railroad.selectedLevel + 1 >= 11 || Railroad.selectedLevel >= Railroad.progressSetting) {
                showRight = false;
            }
        }
        if (leftX >= 0 && showLeft) {
            int sprite;
            // The left arrow uses its pressed sprite while left is held, and the right one while
            // right is held.
            if (keyLeft) {
                sprite = 12;
            } else {
                sprite = 16;
            }
            int sx = spriteRects[sprite][0];
            int sy = spriteRects[sprite][1];
            int pixw = spriteRects[sprite][2];
            int pixh = spriteRects[sprite][3];
            // The smaller pressed sprite is aligned to the right edge of the normal sprite's
            // width. Vertical centring uses the normal sprite's width.
            int drawX = leftX + (spriteRects[16][2] - pixw);
            int drawY = y + (spriteRects[16][2] - pixh >> 1);
            g.setClip(drawX, drawY, pixw, pixh);
            g.drawImage(iconImage, drawX - sx, drawY - sy, 0);
        }
        if (rightX >= 0 && showRight) {
            int sprite;
            if (keyRight) {
                sprite = 13;
            } else {
                sprite = 17;
            }
            int sx = spriteRects[sprite][0];
            int sy = spriteRects[sprite][1];
            int pixw = spriteRects[sprite][2];
            int pixh = spriteRects[sprite][3];
            int drawY = y + (spriteRects[17][2] - pixh >> 1);
            g.setClip(rightX, drawY, pixw, pixh);
            g.drawImage(iconImage, rightX - sx, drawY - sy, 0);
        }
    }

    // Up and down arrows around a list
    private void drawVerticalArrows(Graphics g, int x, int topY, int bottomY) {
        // Arrows hide at the ends of the station list (27), the train list (32) and the route stop
        // list (33), whose last row is stationCount or 7.
        boolean showUp = true;
        boolean showDown = true;
        if (currentScreen == 27) {
            if (selectedRow <= 0) {
                showUp = false;
            }
            if (selectedRow >= Railroad.layout.trainCount - 1) {
                showDown = false;
            }
        } else if (currentScreen == 32) {
            if (Railroad.selectedTrainIndex <= 0) {
                showUp = false;
            }
            if (Railroad.selectedTrainIndex + 1 >= availableCount) {
                showDown = false;
            }
        } else if (currentScreen == 33) {
            if (Railroad.selectedStop <= 0) {
                showUp = false;
            }
            if (Railroad.selectedStop >= stationCount || Railroad.selectedStop + 1 >= 8) {
                showDown = false;
            }
        }
        if (showUp) {
            int sprite;
            if (keyUp) {
                sprite = 10;
            } else {
                sprite = 14;
            }
            int sx = spriteRects[sprite][0];
            int sy = spriteRects[sprite][1];
            int pixw = spriteRects[sprite][2];
            int pixh = spriteRects[sprite][3];
            // Pressed sprites are centred horizontally on the normal sprite's width.
            int drawX = x + (spriteRects[14][2] - pixw >> 1);
            g.setClip(drawX, topY, pixw, pixh);
            g.drawImage(iconImage, drawX - sx, topY - sy, 0);
        }
        if (showDown) {
            int sprite;
            if (keyDown) {
                sprite = 11;
            } else {
                sprite = 15;
            }
            int sx = spriteRects[sprite][0];
            int sy = spriteRects[sprite][1];
            int pixw = spriteRects[sprite][2];
            int pixh = spriteRects[sprite][3];
            int drawX = x + (spriteRects[15][2] - pixw >> 1);
            g.setClip(drawX, bottomY, pixw, pixh);
            g.drawImage(iconImage, drawX - sx, bottomY - sy, 0);
        }
    }

    /**
     * Replaces any open dialog with a 120 by 65 box 22 pixels from the top. The text is the notice
     * 2421 when confirmPending, a question naming the chosen type on screen 36, string 2423 or
     * 2424 by dialogindex on 39, else 2425.
     */
    private void showDialog(int dialogindex) {
        dialogActive = true;
        if (dialog != null) {
            dialog.dispose();
        }
        String message;
        if (confirmPending) {
            message = Railroad.resources.getString(2421);
        } else if (currentScreen == 36) {
            message = new StringBuffer().append(Railroad.resources.getString(2422))
                                .append(Railroad.resources.getString(601 + availableTypes[selectedSlot]))
                                .append("?").toString();
        } else if (currentScreen == 39) {
            if (0 != dialogindex) {
                message = Railroad.resources.getString(2423);
            } else {
                message = Railroad.resources.getString(2424);
            }
        } else {
            message = Railroad.resources.getString(2425);
        }
        dialog = new Screen(this, 99, screenWidth / 2 - 60, 22, 120, 65,
            536871168, 16777215, 16711935, message);
    }

    /**
     * Puts back the soft key labels chosen by the constructor, then removes the dialog.
     */
    private void closeDialog() {
        dialogActive = false;
        leftLabel.setText(Railroad.resources.getString(leftTextId));
        rightLabel.setText(Railroad.resources.getString(rightTextId));
        if (null != dialog) {
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Carries out a confirmed purchase. From the station menu it creates a new Train of the chosen
     * type at the selected station; from the train menu it changes Railroad.engine's type. The
     * price is charged in either case, and also from any other origin.
     */
    private void applyDialogChoice() {
        if (Railroad.menuOrigin == 26) {
            Railroad.engine = new Train(0, availableTypes[selectedSlot], Railroad.selectedStation);
        } else if (Railroad.menuOrigin == 31) {
            Railroad.engine.chooseType(availableTypes[selectedSlot]);
        }
        Railroad.layout.addMoney(-GameScreen.trainTypes[availableTypes[selectedSlot]][1]);
    }

    /** Formats an amount given in thousands of dollars, e.g. 1234 as "$1,234,000". */
    public static String formatMoney(int amount) {
        // Amounts of -1000 or less are negated and printed after "$-". Amounts from -999 to 999
        // are printed directly, so -5 gives "$-5,000" and 5 gives "$5,000".
        String money;
        if (amount <= -1000) {
            amount = -amount;
            money = "$-";
        } else if (amount < 1000) {
            return new StringBuffer().append("$").append(amount).append(",000").toString();
        } else {
            money = "$";
        }
        String fraction;
        int rest;
        // The remainder below a thousand is padded to three digits: 1005 gives "$1,005,000", and
        // -1500 gives "$-1,500,000".
        if ((rest = amount % 1000) < 10) {
            fraction = new StringBuffer().append(",00").append(rest).toString();
        } else if (rest < 100) {
            fraction = new StringBuffer().append(",0").append(rest).toString();
        } else {
            fraction = new StringBuffer().append(",").append(rest).toString();
        }
        return new StringBuffer().append(money).append(amount / 1000).append(fraction)
                .append(",000").toString();
    }

    // Tiled panel background with a frame, plus a scroll bar when the content is taller than the panel
    private void drawScrollPanel(Graphics g, Screen screen) {
        // The frame sits 2 pixels outside the widget. Tiles start at the widget's corner and
        // repeat in tile-sized steps, clipped to the frame rectangle. A scroll bar is added 7
        // pixels right of a widget with flag 4 whose content is taller than it.
        int color = 2105408;
        int x;
        int y;
        int w;
        int h;
        if (screen == null) {
            x = screenWidth / 2 - 60 - 2;
            y = 20;
            w = 124;
            h = 79;
        } else {
            x = screen.left - 2;
            y = screen.top - 2;
            w = screen.width + 4;
            h = screen.height + 4;
        }
        g.setColor(color);
        setFullClip(g);
        g.clipRect(x, y, w, h);
        for (int i = 0; i < screen.height; i += tileImage.getHeight()) {
            for (int i2 = 0; i2 < screen.width; i2 += tileImage.getWidth()) {
                g.drawImage(tileImage, screen.left + i2, screen.top + i, 0);
            }
        }
        drawFrame(g, x, y, w, h);
        if (screen != null && (screen.flags & 4) == 4 && screen.contentHeight() > screen.height) {
            drawScrollBar(g, screen.left + screen.width + 7, screen.top, screen.height,
                screen.scrollPosition(), screen.contentHeight());
        }
    }

    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // The caller's clip is saved and set again before every piece, so each clipRect narrows
        // only from it; it is left in place at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int edgeWidth = spriteRects[1][2];
        int edgeHeight = spriteRects[1][3];
        int halfSide = spriteRects[5][2] >> 1;
        int halfEdge = edgeWidth >> 1;

        // Top and bottom edges
        int topY = y - halfEdge;
        int bottomY = y + height - halfEdge;
        int startX = x + 1 + halfSide;
        int endX = x + width - halfSide;
        // Edges repeat the 4-pixel sprite along the side, and the last piece is trimmed to the
        // space left. The top uses sprite 1 and the bottom sprite 8.
        for (int px = startX; px < endX; px += edgeWidth) {
            if (endX - px < edgeWidth) {
                edgeWidth = endX - px;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(px, topY, edgeWidth, edgeHeight);
            g.drawImage(iconImage, px - spriteRects[1][0], topY - spriteRects[1][1], 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(px, bottomY, edgeWidth, edgeHeight);
            g.drawImage(iconImage, px - spriteRects[8][0], bottomY - spriteRects[8][1], 0);
        }

        // Left and right edges, upper half
        int sideWidth = spriteRects[5][2];
        int sideHeight = spriteRects[5][3];
        int upperStart = y + 1 + halfEdge;
        int upperEnd = y + (height >> 1) + sideHeight - halfEdge;
        int leftX = x - halfSide;
        int rightX = x + width - halfSide;
        // Sides are drawn in two halves from sprites 5 and 6; sideHeight, trimmed at the end of
        // the first half, carries into the second.
        for (int py = upperStart; py < upperEnd; py += sideHeight) {
            if (upperEnd - py < sideHeight) {
                sideHeight = upperEnd - py;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(leftX, py, sideWidth, sideHeight);
            g.drawImage(iconImage, leftX - spriteRects[5][0], py - spriteRects[5][1], 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(rightX, py, sideWidth, sideHeight);
            g.drawImage(iconImage, rightX - spriteRects[6][0], py - spriteRects[6][1], 0);
        }

        // Lower half
        int lowerStart = y + (height >> 1) + 1 + halfEdge;
        int lowerEnd = y + height - halfEdge;
        for (int py = lowerStart; py < lowerEnd; py += sideHeight) {
            if (lowerEnd - py < sideHeight) {
                sideHeight = lowerEnd - py;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(leftX, py, sideWidth, sideHeight);
            g.drawImage(iconImage, leftX - spriteRects[5][0], py - spriteRects[5][1], 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(rightX, py, sideWidth, sideHeight);
            g.drawImage(iconImage, rightX - spriteRects[6][0], py - spriteRects[6][1], 0);
        }

        // Corners
        int cornerLeft = x - halfSide;
        int cornerRight = x + width - halfSide;
        int cornerTop = y - halfEdge;
        int cornerBottom = y + height - halfEdge;
        // Four corners come from sprites 0, 2, 7 and 9, each with a piece of sprite 3 or 4 stacked
        // vertically beside it on the inner side.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerTop, spriteRects[0][2], spriteRects[0][3]);
        g.drawImage(iconImage, cornerLeft - spriteRects[0][0], cornerTop - spriteRects[0][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerTop + spriteRects[3][3], spriteRects[3][2], spriteRects[3][3]);
        g.drawImage(iconImage, cornerLeft - spriteRects[3][0], cornerTop - spriteRects[3][1] + spriteRects[3][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerBottom, spriteRects[7][2], spriteRects[7][3]);
        g.drawImage(iconImage, cornerLeft - spriteRects[7][0], cornerBottom - spriteRects[7][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerLeft, cornerBottom - spriteRects[3][3], spriteRects[3][2], spriteRects[3][3]);
        g.drawImage(iconImage, cornerLeft - spriteRects[3][0], cornerBottom - spriteRects[3][1] - spriteRects[3][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerTop, spriteRects[2][2], spriteRects[2][3]);
        g.drawImage(iconImage, cornerRight - spriteRects[2][0], cornerTop - spriteRects[2][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerTop + spriteRects[4][3], spriteRects[4][2], spriteRects[4][3]);
        g.drawImage(iconImage, cornerRight - spriteRects[4][0], cornerTop - spriteRects[4][1] + spriteRects[4][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerBottom, spriteRects[9][2], spriteRects[9][3]);
        g.drawImage(iconImage, cornerRight - spriteRects[9][0], cornerBottom - spriteRects[9][1], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(cornerRight, cornerBottom - spriteRects[4][3], spriteRects[4][2], spriteRects[4][3]);
        g.drawImage(iconImage, cornerRight - spriteRects[4][0], cornerBottom - spriteRects[4][1] - spriteRects[4][3], 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Scroll bar: track, thumb at the scroll position and two end caps
    private static void drawScrollBar(Graphics g, int x, int y, int trackHeight, int position, int contentHeight) {
        // Sprite 20 is tiled down the full track height.
        int srcX = spriteRects[20][0];
        int srcY = spriteRects[20][1];
        int partWidth = spriteRects[20][2];
        int partHeight = spriteRects[20][3];
        for (int ty = y; ty < y + trackHeight; ty += partHeight) {
            g.setClip(x, ty, partWidth, partHeight);
            g.drawImage(iconImage, x - srcX, ty - srcY, 0);
        }

        int thumbSx = spriteRects[21][0];
        int thumbSy = spriteRects[21][1];
        int thumbW = spriteRects[21][2];
        int thumbH = spriteRects[21][3];
        // The thumb travels range pixels: track height minus height divided by content, minus 5/4
        // of the thumb height. With track 60, content 120 and thumb 11, range is 60 − 0 − 13 = 47,
        // and position 30 places the thumb at 30 × 47 / 60 = 23. At the only call contentHeight
        // exceeds trackHeight, so both divisors are nonzero.
        int range = trackHeight - trackHeight / contentHeight - 5 * thumbH / 4;
        int offset;
        if (contentHeight - trackHeight > 0 && position > 0) {
            offset = position * range / (contentHeight - trackHeight);
        } else {
            offset = 0;
        }
        g.setClip(x, y + offset, thumbW, thumbH);
        g.drawImage(iconImage, x - thumbSx, y + offset - thumbSy, 0);

        // End caps 18 and 19 straddle the top and bottom of the track, shifted a quarter of their
        // width to the left.
        srcX = spriteRects[18][0];
        srcY = spriteRects[18][1];
        partWidth = spriteRects[18][2];
        partHeight = spriteRects[18][3];
        g.setClip(x - (partWidth >> 2), y - (partHeight >> 1), partWidth, partHeight);
        g.drawImage(iconImage, x - (partWidth >> 2) - srcX, y - (partHeight >> 1) - srcY, 0);

        srcX = spriteRects[19][0];
        srcY = spriteRects[19][1];
        partWidth = spriteRects[19][2];
        partHeight = spriteRects[19][3];
        g.setClip(x - (partWidth >> 2), y + trackHeight - (partHeight >> 1), partWidth, partHeight);
        g.drawImage(iconImage, x - (partWidth >> 2) - srcX, y + trackHeight - (partHeight >> 1) - srcY, 0);
    }

    /**
     * Shows a short message box that is removed by the next timer tick or key press.
     */
    private void showPopup(int textId) {
        // Any popup already shown is removed first. Widget id 2399 also serves as the timer delay,
        // which update recognises.
        Screen popupItem = findItem(2399);
        if (null != popupItem) {
            popupItem.dispose();
        }
        new Screen(this, 2399, screenWidth / 8, (screenHeight - 30) / 2,
            screenWidth - screenWidth / 4, 30, 256, 16777215, 0, Railroad.resources.getString(textId));
        Scheduler.schedule(this, 2399);
    }

    /**
     * Resets the clip rectangle to the full canvas.
     */
    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
    }
}
