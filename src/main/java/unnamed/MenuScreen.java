/*
 * Runs the game's menu screens: a timed logo splash, then a main, pause or options list, with
 * credits and help shown as a paged text overlay. configure picks the item list, loads images,
 * resets the selection and may start menu music. The same instance is reused by calling configure
 * again. paint is called each frame and draws exactly one of these: the splash, the overlay, or
 * the list with a bouncing selection and an animated icon. handleKey sends keys to the overlay or
 * acts on the list. Leaving the menu sets finished and calls back into the GameCanvas listener.
 * Paths, the overlay and the screen size are static, so all instances share them.
 */
package unnamed;

import EvsaRen.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu object whose current menu is set by configure; calling configure again switches it
 * between main, pause and options without building a new object.
 */
public final class MenuScreen {
    /**
     * Set true by finish and by resuming from pause, and false again by configure; while it is
     * true, paint draws nothing.
     */
    public boolean finished = false;
    /**
     * Time the splash began, or -1 once it has ended; until then handleKey ignores every key and
     * paint shows only the splash.
     */
    public long splashStartTime = -1L;
    /**
     * Receives restoreGame, setMenu and resetGame. It is assigned only after configure has already
     * run in the public constructor.
     */
    public GameCanvas listener = null;
    /**
     * configure never clears the side images, so a menu configured with null names keeps the
     * previous pair; only finish releases them.
     */
    private Image leftImage = null;
    private Image rightImage = null;
    /**
     * Loaded by the first configure that finds it null, and cleared by finish and by resuming from
     * pause, so the next configure loads it again.
     */
    private Image iconImage = null;
    
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    /**
     * Static, so the menu path of the last configure call is shared by all instances and reused by
     * loadStartScreen, loadPauseMenu, menu switches and the splash logo.
     */
    private static String imagePath = "";
    
    /**
     * Root path from the last configure; the music player reads from its sounds/ folder.
     */
    private static String basePath = "";
    
    /**
     * Refers to one of the shared static arrays directly, not to a copy.
     */
    private String[] menuItems;
    /**
     * Index into menuItems; every configure resets it to 0, and handleKey keeps it in range.
     */
    private int selectedItem;
    /**
     * 0 is main, 1 is pause and 2 is options; any other value leaves menuItems as it was.
     */
    private int menuType;
    
    private static Random random;
    /**
     * Created only for the main menu when the media API is on; finish withdraws its music request
     * and drops it.
     */
    private SoundPlayer soundPlayer;
    /**
     * Loaded by the first splash paint and dropped by the first paint after the splash.
     */
    public Image logoImage = null;
    // menu type to return to when leaving the options menu
    private int returnMenu;
    /**
     * Index into bounceOffsets, advanced once per drawn list frame and wrapped back to 0 at the
     * array length.
     */
    public int animFrame = 0;
    /**
     * Pixels the selected item shifts right, rising to 4 and falling back to 0 over a ten-frame
     * cycle.
     */
    public int[] bounceOffsets = {0, 1, 2, 3, 4, 4, 3, 2, 1, 0};
    /**
     * Written by each paint that passes the finished check; handleKey sizes overlays from these
     * values, which stay 0 until that first paint.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Credits or help box shared by all instances; while it is set it takes every key and replaces
     * the item list until its draw returns true.
     */
    public static PagedTextBox overlay;    
    public static int boxFlags;
    public static Font overlayFont;

    /**
     * handleKey acts on these entries by index 0 to 5, so reordering them changes what each
     * selection does.
     */
    private static final String[] mainMenuItems = {
        "\u0421\u0442\u0430\u0440\u0442",
        "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
        "\u041e\u043f\u0446\u0438\u0438 ",
        "\u0412\u044b\u0445\u043e\u0434",
        "\u0410\u0432\u0442\u043e\u0440\u044b",
        "\u041f\u043e\u043c\u043e\u0449\u044c"
    };
    /**
     * handleKey treats index 0 as resume, 1 as options and 2 as a call to resetGame.
     */
    private static final String[] pauseMenuItems = {
        "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0418\u0433\u0440\u0443",
        "\u041e\u043f\u0446\u0438\u0438 ",
        "\u0412\u044b\u0445\u043e\u0434"
    };
    /**
     * Index 0 goes back to the previous menu; configure and handleKey overwrite entry 1 in place
     * with the current sound state.
     */
    private static final String[] optionsMenuItems = {
        "\u041d\u0430\u0437\u0430\u0434",
        "\u0417\u0432\u0443\u043a\u0438 \u0412\u041a\u041b"
    };
    /**
     * Prefix that handleKey joins with the state suffix when it rewrites options entry 1.
     */
    private static String soundLabel = "\u0417\u0432\u0443\u043a";
    
    /**
     * A single markup string passed whole to PagedTextBox for main menu item 5; the '|' and '^'
     * sequences are read by that class.
     */
    private static final String[] helpText = {
    	"^:^a:\u0418\u0421\u0422\u041e\u0420\u0418\u042f ^a:\u041d\u0410\u0427\u0418\u041d\u0410\u0415\u0422\u0421\u042f"+
    	"|\u041d\u0430\u043a\u043e\u043d\u0435\u0446 \u0432 \u0442\u0432\u043e\u0451\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u041f\u0440\u0438\u043a"+
    	"\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u041f\u0438\u043d\u043e\u043a\u043a\u0438\u043e. \u041f\u0440\u043e"+
    	"\u043d\u0438\u043a\u043d\u0443\u0442\u044b\u0435 \u0434\u0443\u0445\u043e\u043c \u043e\u0440\u0438\u0433\u0438\u043d\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u043a\u0430"+
    	"\u0437\u043a\u0438, \u043e\u043d\u0438 \u043f\u0440\u043e\u0432\u0435\u0434\u0443\u0442 \u0442\u0435\u0431\u044f \u0438 \u0442\u0432\u043e\u0435" +
    	"\u0433\u043e \u0433\u0435\u0440\u043e\u044f, \u0441\u0430\u043c\u0443\u044e \u0437\u043d\u0430\u043c\u0435\u043d\u0438\u0442" +
    	"\u0443\u044e \u043c\u0430\u0440\u0438\u043e\u043d\u0435\u0442\u043a\u0443 \u041f\u0438\u043d\u043e\u043a\u043a\u0438\u043e, \u0441" +
    	"\u043a\u0432\u043e\u0437\u044c \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0438 \u043e\u043f\u0430\u0441\u043d" +
    	"\u043e\u0441\u0442\u0438 \u0441\u043a\u0430\u0437\u043e\u0447\u043d\u043e\u0433\u043e \u043c\u0438\u0440\u0430. "+
    	"\u0418\u0437\u0431\u0435\u0433\u043d\u0443\u0432 \u0432\u0441\u0435\u0445 \u043d\u0430\u043f\u0430\u0441\u0442\u0435\u0439 \u0442\u044b \u0432 \u043a\u043e\u043d\u0446\u0435 "+
    	"\u043a\u043e\u043d\u0446\u043e\u0432 \u043d\u0430\u0439\u0434\u0451\u0448\u044c \u0441\u0432\u043e\u0435\u0433\u043e \u0431\u0435\u0434\u043d\u043e\u0433\u043e \u043e\u0442"+
    	"\u0446\u0430 \u0414\u0436\u0435\u043f\u043f\u0435\u0442\u0442\u043e \u0438 \u0441\u0442\u0430"+
    	"\u043d\u0435\u0448\u044c \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0438\u043c \u043c\u0430\u043b\u044c\u0447\u0438\u043a\u043e\u043c. "+
    	"\u0413\u043e\u043b\u0443\u0431\u0430\u044f \u0424\u0435\u044f, \u0413\u043e\u0432\u043e\u0440\u044f\u0449\u0438\u0439 \u0421\u0432\u0435\u0440\u0447\u043e\u043a, "+
    	"\u041a\u043e\u0442 \u0438 \u041b\u0438\u0441\u0430, \u041f\u043e\u0436\u0438\u0440"+
    	"\u0430\u0442\u0435\u043b\u044c \u041e\u0433\u043d\u044f \u0438 \u0434\u0440\u0443\u0433\u0438\u0435 \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0438 "+
    	"\u0436\u0434\u0443\u0442 \u0442\u0435\u0431\u044f \u0432 \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u043e\u043c \u043c\u0438\u0440\u0435 \u041f\u0438\u043d\u043e\u043a\u043a\u0438\u043e.||"+
    	"^:^a:\u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415|^b:\u0414\u0436\u043e\u0439\u0441"+
    	"\u0442\u0438\u043a \u041b\u0435\u0432\u043e/\u041f\u0440\u0430\u0432\u043e - \u0414\u0432\u0438\u0436\u0435"+
    	"\u043d\u0438\u0435|^b:\u0412\u0432\u0435\u0440\u0445 - \u041f\u0440\u044b\u0436\u043e\u043a \u0438\u043b\u0438 "+
    	" \u0421\u0442\u0443\u043a \u0432 \u0434\u0432\u0435\u0440\u044c|^b:\u0412\u043d\u0438\u0437 - \u0438\u0434\u0442"+
    	"\u0438 \u0432\u043d\u0438\u0437 \u0438\u043b\u0438 \u043f\u043e\u0434\u0431\u0438\u0440\u0430\u0442\u044c \u043f"+
    	"\u0440\u0435\u0434\u043c\u0435\u0442\u044b|^b:3 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043f\u0440\u0430\u0432"+
    	"\u043e|^b:1 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043b\u0435\u0432\u043e|^b:5 - \u0443\u0434\u0430\u0440/\u043f\u0438"+
    	"\u043d\u043e\u043a|^b:\u041f\u0440\u0430\u0432\u044b\u0439 \u0421\u043e\u0444\u0442 -"+
    	" ^b:\u041e\u043f\u0446\u0438\u0438|"
    };
    
    /**
     * Credits in the same single-string form as helpText, shown for main menu item 4.
     */
    private static final String[] creditsText = {
    	"^:^c:\u041f\u0418\u041d\u041e\u041a\u041a\u0418\u041e"+
    	"|^:^a:\u041f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f"+
    	"|^:^a:\u041c\u0430\u0440\u0438\u043e\u043d\u0435\u0442\u043a\u0438"+
    	"|^:@2006 Example Studio"+
    	"|^:^c:\u043f\u0435\u0440\u0435\u0432\u043e\u0434  ^c:localizer|^:^c:localizer.example|^:"+
    	"\u0412\u0435\u0440\u0441\u0438\u044f 1.11||^:^c:"+
    	"\u0421\u0443\u043f\u0435\u0440\u0432\u0430\u0439\u0437\u0435\u0440|^:Marco Bianchi"+
    	"||^:^c:\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0441\u0442\u044b|^:"+
    	"Luca Verdi|^:Marco Bianchi"+
    	"||^:^c:\u0410\u0440\u0442 ^c:\u0420\u0435\u0436\u0438\u0441\u0441\u0451\u0440|^:"+
    	"Anna Neri"+
    	"||^:^c:\u0413\u0440\u0430\u0444\u0438\u043a\u0430|^:Anna Neri"+
    	"||^:^c:\u041e\u0440\u0438\u0433\u0438\u043d\u0430\u043b\u044c\u043d\u0430\u044f ^c:"+
    	"\u041c\u0443\u0437\u044b\u043a\u0430|^:^b:PAOLO ^b:GIALLI"+
    	"|^:||^:^a:info@studio.example|^:^a:http://www.studio.example"
	};

    /**
     * Opens the main menu with no return menu and starts the splash timer; the listener is
     * attached only after that.
     */
    public MenuScreen(GameCanvas canvas, String menuRes, String rootPath, String leftImage, String rightImage) {
        this(menuRes, rootPath, leftImage, rightImage, 0, -1);
        listener = canvas;
    }

    /**
     * Stamps the splash start after configure, so the 3.5 second splash is counted from the end of
     * construction.
     */
    private MenuScreen(String menuPath, String rootPath, String leftImage, String rightImage, int initialMenu, int exitMenu) {
        this.leftImage = null;
        this.rightImage = null;
        this.iconImage = null;
        this.logoImage = null;
        configure(menuPath, rootPath, leftImage, rightImage, initialMenu, exitMenu);
        splashStartTime = System.currentTimeMillis();
    }

    /**
     * Reuses the stored static paths, so a constructor or an earlier configure must have set them
     * first.
     */
    public final void loadStartScreen(String leftImage, String rightImage) {
        configure(imagePath, basePath, leftImage, rightImage, 0, -1);
    }

    /**
     * No image names are passed, so any side images from the previous menu stay in place.
     */
    public final void loadPauseMenu() {
        configure(imagePath, basePath, null, null, 1, -1);
    }

    private void configure(String menuPath, String rootPath, String leftImage, String rightImage, int menuType, int exitMenu) {
        // Only case 0 sets this, so the pause and options menus never create a player.
        boolean playMusic = false;
        this.menuType = menuType;
        imagePath = menuPath;
        basePath = rootPath;
        returnMenu = exitMenu;
        
        if (leftImage != "" && leftImage != null) {
            this.leftImage = ResourcePack.getImage(menuPath + leftImage, JAmain.cacheit);
        }
        if (rightImage != "" && rightImage != null) {
            this.rightImage = ResourcePack.getImage(menuPath + rightImage, JAmain.cacheit);
        }
        
        // The icon is reused across menu switches and loaded again only after finish or a resume
        // from pause has nulled it.
        if (iconImage == null) {
            iconImage = ResourcePack.getImage(menuPath + "icone.png", JAmain.cacheit);
        }
        
        switch(menuType) {
            case 0:
                menuItems = mainMenuItems;
                playMusic = true;
                break;
            case 1:
                menuItems = pauseMenuItems;
                break;
            case 2:
                menuItems = optionsMenuItems;
                // The label reads ON only when sound and music are both on, and handleKey
                // toggles both flags together. The shared static array is changed in place, so
                // every instance sees the new label.
                if (SoundPlayer.sfxEnabled && SoundPlayer.musicEnabled) {
                    optionsMenuItems[1] = "\u0417\u0432\u0443\u043a \u0412\u041a\u041b";
                } else {
                    optionsMenuItems[1] = "\u0417\u0432\u0443\u043a \u0412\u042b\u041a\u041b";
                }
                break;
        }
        
        selectedItem = 0;
        
        // Both the main menu and the media API flag are needed; the player is given the sounds
        // folder under rootPath.
        if (playMusic && JAmain.mmapienabled) {
            soundPlayer = new SoundPlayer(rootPath + "sounds/");
            soundPlayer.musicRequested = true;
        }
        
        // The generator is static, so it is created and seeded from the clock only on the first
        // configure of any instance.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        
        // Lets an instance that has finished be shown again through loadStartScreen or
        // loadPauseMenu.
        finished = false;
        JAmain.Systemgc();
    }

    /**
     * Draws in coordinates shifted by the GameCanvas offset and shows one of splash, overlay or
     * item list per call.
     */
    public final void paint(Graphics g, int width, int height) {
        if (finished) {
            return;
        }
        
        screenWidth = width;
        screenHeight = height;
        
        g.translate(GameCanvas.offsetX, GameCanvas.offsetY);
        g.setClip(0, 0, width, height);
        g.setColor(0x52dffd);
        g.fillRect(0, 0, width, height);
        
        // logo splash: shown for 3.5 seconds before the menu appears
        if (splashStartTime != -1) {
            // The first splash frame only loads the logo and returns, so the logo appears on the
            // next paint; if the load fails, the logo stays null and the next paint tries again.
            if (logoImage == null) {
                try {
                    logoImage = Image.createImage(imagePath + "javart.png");
                } catch (Exception e) {}
                return;
            }
            
            // Centres the logo; '-' binds tighter than '>>', so this is (width - logoWidth) / 2,
            // e.g. (176 - 100) >> 1 = 38.
            int logoX = width - logoImage.getWidth() >> 1;
            int logoY = height - logoImage.getHeight() >> 1;
            // At 2000 ms after construction the logo is drawn; at 3500 ms or later the timer is
            // cleared, and that frame shows only the background.
            if (System.currentTimeMillis() - splashStartTime < 3500L) {
                g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
                return;
            } else {
                splashStartTime = -1;
            }
            return;
        } else {
            logoImage = null;
        }
        
        g.setClip(0, 0, width, height);
        
        // Both side images sit on the bottom edge, and the right one starts where the left one
        // ends.
        if (leftImage != null) {
            g.drawImage(leftImage, 0, height - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (rightImage != null) {
            g.drawImage(rightImage, leftImage.getWidth(), height - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        
        if (overlay != null) {
            if (overlay.draw(g)) {
                overlay = null;
            }
            return;
        } 
        
        g.setFont(smallFont);
        // Items start at five eighths of the width, to the right of the side images: for a
        // 176-pixel screen that is 88 + 22 = 110.
        int baseX = (width >> 1) + (width >> 3);
        int baseY = 20;
        
        // With no side images the list moves a quarter width left and is centred vertically: for
        // 176 by 208 with six 16-pixel rows, x = 66 and y = 104 - 48 = 56.
        if (leftImage == null && rightImage == null) {
            baseX -= width >> 2;
            baseY = (height >> 1) - (menuItems.length * boldFont.getHeight() >> 1);
        }
        
        for (int i = 0; i < menuItems.length; i++) {
            int textOffset = 0;
            int itemColor = 0xff6600;
            
            if (i == selectedItem) {
                itemColor = 0x0000FF;
                textOffset = bounceOffsets[animFrame];
            }
            
            // sound option is greyed out when the media API is unavailable
            if (menuType == 2 && i == 1 && !JAmain.mmapienabled) {
                g.setColor(0xaaaaaa);
            } else {
                g.setColor(itemColor);
            }
            
            // Rows are spaced by the bold font's baseline, even though the text is drawn in
            // smallFont.
            g.drawString(menuItems[i], baseX + textOffset, baseY + i * boldFont.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
        }
        
        // The bounce advances once per painted frame, not by elapsed time.
        animFrame++;
        
        if (animFrame >= bounceOffsets.length) {
            animFrame = 0;
        }
        
        if (iconImage != null) {
            // The icon is a strip of GameCanvas.hudFrameCount frames; the clip shows one frame-wide
            // cell left of the selected item, and arrowMultiplier shifts the strip so a different frame
            // falls inside it.
            int iconWidth = iconImage.getWidth() / GameCanvas.hudFrameCount;
            // The icon cell is vertically centred on the top y of the selected row.
            g.setClip(baseX - iconWidth, baseY + selectedItem * boldFont.getBaselinePosition() - (iconImage.getHeight() >> 1), iconWidth, iconImage.getHeight());
            g.drawImage(iconImage, baseX - iconWidth * GameCanvas.arrowMultiplier - iconWidth, baseY + selectedItem * boldFont.getBaselinePosition() - (iconImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        
        // Restores the full clip so later drawing is not confined to the icon cell.
        g.setClip(0, 0, width, height);
        g.translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
    }

    /**
     * Resources are released and finished is set before the listener is told, so a paint that
     * comes in during restoreGame draws nothing.
     */
    private void finish(boolean resume) {
        finished = true;
        leftImage = null;
        rightImage = null;
        iconImage = null;
        if (soundPlayer != null) {
            soundPlayer.musicRequested = false;
            soundPlayer = null;
        }
        JAmain.Systemgc();
        listener.restoreGame(resume);
    }

    /**
     * Takes a Canvas game action; a select is handled first, then UP or DOWN moves the selection.
     */
    public final void handleKey(int action) {
        if (splashStartTime != -1) {
            return;
        }
        
        if (overlay != null) {
            overlay.handleKey(action);
            return;
        }
        
        // FIRE is the select key. Choosing Options passes the current menuType as returnMenu, and
        // Back in the options menu uses returnMenu to return to the main or pause menu.
        if (action == Canvas.FIRE) {
            switch(menuType) {
                case 0:
                    // Each branch tests selectedItem separately; finish leaves the index unchanged
                    // and configure sets it to 0, so at most one branch runs per press.
                    if (selectedItem == 0) {
                        finish(false);
                    }
                    if (selectedItem == 1) {
                        finish(true);
                    }
                    if (selectedItem == 2) {
                        configure(imagePath, basePath, null, null, 2, menuType);
                    }
                    if (selectedItem == 3) {
                        GameCanvas.stopRunning();
                    }
                    if (selectedItem == 4 && overlay == null) {
                        // The box is half the last painted height tall, starts two small-font
                        // lines down and is 4 pixels narrower than the screen, e.g. 172 by 104 on
                        // a 176 by 208 screen.
                        int boxHeight = screenHeight / 2;
                        overlay = new PagedTextBox(creditsText[0], 0, overlayFont.getHeight() * 2, screenWidth - 4, boxHeight, 4, 6, overlayFont, boxFlags);
                    }
                    if (selectedItem == 5 && overlay == null) {
                        int boxHeight = screenHeight / 2;
                        overlay = new PagedTextBox(helpText[0], 0, overlayFont.getHeight() * 2, screenWidth - 4, boxHeight, 4, 6, overlayFont, boxFlags);
                    }
                    break;
                case 1:
                    if (selectedItem == 0) {
                        // Resuming from pause keeps the side images and music, unlike finish, and
                        // calls setMenu instead of restoreGame.
                        finished = true;
                        iconImage = null;
                        JAmain.Systemgc();
                        listener.setMenu(false);
                    }
                    if (selectedItem == 1) {
                        configure(imagePath, basePath, null, null, 2, menuType);
                    }
                    if (selectedItem == 2) {
                        listener.resetGame();
                    }
                    break;
                case 2:
                    if (selectedItem == 0) {
                        // Back reconfigures returnMenu; going back to the main menu passes through
                        // case 0, which creates a new player when the media API is on.
                        configure(imagePath, basePath, null, null, returnMenu, -1);
                    }
                    // Does nothing without the media API, which matches the grey label that paint
                    // draws.
                    if (selectedItem == 1 && JAmain.mmapienabled) {
                        // Both arguments are the negations of the current music and sound flags,
                        // so if both are on, both switch off.
                        SoundPlayer.setEnabled(!SoundPlayer.musicEnabled, !SoundPlayer.sfxEnabled);
                        if (SoundPlayer.sfxEnabled && SoundPlayer.musicEnabled) {
                            optionsMenuItems[1] = soundLabel + " \u0412\u041a\u041b";
                        } else {
                            optionsMenuItems[1] = soundLabel + " \u0412\u042b\u041a\u041b";
                        }
                    }
                    break;
            }
        }
        
        // UP and DOWN move the selection up and down and stop at the ends without wrapping. This
        // runs after select, so after a menu switch the index, reset to 0 by configure, can only
        // move within the new menu's items.
        if (action == Canvas.UP && selectedItem - 1 >= 0) {
            selectedItem--;
        } else if (action == Canvas.DOWN && selectedItem + 1 < menuItems.length) {
            selectedItem++;
        }
    }

    static {
        overlay = null;
        // Static defaults passed to every PagedTextBox; overlayFont has the same face, style and
        // size as smallFont.
        boxFlags = 0x1100;
        overlayFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
