/*
 * Shows the boot screen and, on a worker thread, prepares save storage, runs a countdown-driven
 * data fetch, and loads every text table and sprite set into the shared GameSession. onStart sets
 * state 0 and then starts the worker. run walks state 0, then state 3 only when the countdown
 * reaches zero, then state 2, and ends in 5; a caught exception ends it in 4 with errorMessage and
 * error set. The volatile state field is the hand-off between the two sides. render picks the
 * caption and progress bar from it, and update reacts to states 4, 5 and 6 by showing an error
 * dialog or closing the form through the FrameLimiter.
 */
package app.battle;

import static app.battle.Dialog.text;

import app.data2.GameSession;
import app.data.Badge;
import app.data.Building;
import app.data.City;
import app.data.Hero;
import app.data.HintInfo;
import app.data.ArrayParser;
import app.data.ItemData;
import app.data.NamedIntArray;
import app.data.NamedValues;
import app.data.Relationship;
import app.data.StageInfo;
import app.data.Tech;
import app.data.Tile;
import app.layout.Order;
import app.layout.RowLayout;
import app.layout.Squad;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ralrarex.android.asset.HttpRequester;
import ralrarex.android.asset.PackCache;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.UiHelper;
import ralrarex.android.data.DataArchive;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.SaveData;
import ralrarex.android.data.StringUtil;
import ralrarex.config.ServerConfig;

/**
 * 游戏启动画面（加载表单）。
 * 在后台线程中检查存档、进行认证，并加载游戏数据和图像资源。
 */
public final class BootForm extends BaseForm implements Runnable {
    /**
     * Every state maps to the same pair {0, 0}, so enterState always passes labels[0] for both
     * soft-key labels. There must be one row per state value (0 to 6); a larger state would
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final int[][] stateSlots = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    /**
     * The state values index stateSlots, so each must stay within 0 to 6; 0 has no constant but is
     * the initial state set in onStart and handled first by run.
     */
    private static final int STATE_FIRST_BOOT = 1;  // 首次启动中
    private static final int STATE_LOADING = 2;     // 加载数据
    private static final int STATE_AUTH = 3;        // 认证中
    private static final int STATE_ERROR = 4;       // 出错
    private static final int STATE_DONE = 5;        // 加载完成
    /**
     * In this state update closes the form through finishTop without showing any dialog.
     */
    private static final int STATE_WAIT = 6;
    private GameSession gameData;            // GameSession 单例
    private GameCanvas keyInput;                  // 按键输入
    /**
     * Task stack used by update: pushTask shows the error dialog, finishTop closes this form, and
     * removeTask is called with GameSession.nextForm once loading is done.
     */
    private FrameLimiter sceneLoader;
    /**
     * enterState resets this to 0, and render adds one dot to the caption for every four frames
     * past the fourth.
     */
    private int animFrame;                   // 动画帧计数器（0-15）
    /**
     * Written by the worker during state 2 as 31 steps; drawProgress scales progress against this
     * maximum to a bar up to 72 pixels wide.
     */
    private int progressMax;                  // 加载进度最大值
    private int progress;                     // 当前加载进度
    /**
     * Stays null unless the state 3 fetch succeeded; update checks it when state 5 is reached.
     */
    private byte[] scriptData;                   // 认证时取得的数据
    /**
     * The game-styled error dialog; once it is non-null, the next error update closes the form
     * instead of pushing another dialog.
     */
    private app.battle.Dialog pendingData;
    private String errorMessage;                 // 错误信息
    private Thread worker;                   // 后台工作线程
    /**
     * Kept so update can show it as text while key bit 2048 is held in the error state.
     */
    private Exception error;                  // 捕获的异常
    private SpriteSet background;                // 背景精灵集（load.dat）
    /**
     * Volatile because the worker thread sets it through enterState, while render and update read
     * it.
     */
    private volatile int state;          // 当前加载状态（0-6）

    /**
     * 切换到指定加载状态。
     */
    private void enterState(int state) {
        int[] is = stateSlots[state];
        super.setStatus(
            GameSession.labels[is[0]],
            GameSession.labels[is[1]]
        );
        this.state = state;
        // Restarting animFrame makes the caption begin again with no trailing dots in each new
        // state.
        this.animFrame = 0;
    }

    /**
     * 绘制加载进度条和文字。
     */
    private void drawProgress(Canvas2 g, String text, int current, int max) {
        GameCanvas.getInstance();
        // The first background sprite is drawn at the origin set by render, so it lands in the
        // centred 240-by-240 area.
        this.background.sprites[0].draw(g, 0.0F, 0.0F, this.background.images);
        // A max of zero or less draws no bar, which also keeps the width division from dividing by
        // zero; state 3 relies on this by passing 0, 0.
        if (max > 0) {
            g.setColor(Canvas2.rgb(0x40, 0x28, 0x32));
            // Width is current*72/max in whole pixels, e.g. progress 15 of 31 gives 1080/31 = 34.
            // The dark 4-pixel base at y 130 is drawn first, and four 1-pixel lines from y 129 to
            // 132 then overlay it with colours that get lighter downward.
            g.fillRect(58.0F, 130.0F, current * 72 / max, 4.0F);
            g.setColor(Canvas2.rgb(0xea, 0x3f, 0x3c));
            g.fillRect(58.0F, 129.0F, current * 72 / max, 1.0F);
            g.setColor(Canvas2.rgb(0xeb, 0x52, 0x50));
            g.fillRect(58.0F, 130.0F, current * 72 / max, 1.0F);
            g.setColor(Canvas2.rgb(0xeb, 0x6e, 0x6b));
            g.fillRect(58.0F, 131.0F, current * 72 / max, 1.0F);
            g.setColor(Canvas2.rgb(0xed, 0x8b, 0x8a));
            g.fillRect(58.0F, 132.0F, current * 72 / max, 1.0F);
        }
        // The caption is drawn twice: dark and one pixel lower as a shadow, then light on top.
        g.setColor(Canvas2.rgb(0x14, 0x3c, 0x78));
        g.drawString(text, 58.0F, 110.0F);
        g.setColor(Canvas2.rgb(0xf0, 0xf0, 0xf0));
        g.drawString(text, 58.0F, 109.0F);
    }

    public BootForm() {
        super(0);
    }

    /**
     * 渲染加载界面（背景 + 状态文字 + 进度条）。
     */
    @Override
    public final void render(Canvas2 g) {
        super.render(g);
        // The whole scaled screen is cleared before the origin moves, so the margins around the
        // centred area are filled too.
        g.setColor(Canvas2.rgb(7, 34, 66));
        g.fillRect(0.0F, 0.0F, this.spriteDrawer.getScaledWidth(), this.spriteDrawer.getScaledHeight());
        // Centres a 240-by-240 area: for a scaled width of 480 the offset is (480-240)/2 = 120,
        // and a screen narrower than 240 gives a negative offset.
        int offsetX = (this.spriteDrawer.getScaledWidth() - 240) / 2;
        int offsetY = (this.spriteDrawer.getScaledHeight() - 240) / 2;
        g.setOrigin(offsetX, offsetY);
        // States 0, 4, 5 and 6 draw only the cleared screen.
        switch (this.state) {
            case STATE_FIRST_BOOT:
                // Unlike the other two captions, this literal is not passed through
                // LocaleStrings.localize.
                String text = "\u9996\u6b21\u8d77\u52a8\u4e2d";
                // i takes 4, 8 and 12 while below animFrame, so frames 0 to 4 show no dot, 5 to 8
                // one, 9 to 12 two and 13 to 15 three.
                for (int i = 4; i < this.animFrame; i += 4) {
                    text = text + ".";
                }
                this.drawProgress(g, text, this.progress, this.progressMax);
                break;
            case STATE_LOADING:
                text = LocaleStrings.localize("\u5b89\u81f4\u6c49\u5316\u7ec4\u51fa\u54c1");
                for (int i = 4; i < this.animFrame; i += 4) {
                    text = text + ".";
                }
                this.drawProgress(g, text, this.progress, this.progressMax);
                break;
            case STATE_AUTH:
                text = LocaleStrings.localize("\u8ba4\u8bc1\u4e2d");
                for (int i = 4; i < this.animFrame; i += 4) {
                    text = text + ".";
                }
                // Passing 0, 0 draws the caption without a bar while the fetch runs.
                this.drawProgress(g, text, 0, 0);
        }
    }

    @Override
    public final boolean onStart() {
        super.onStart();
        // These singletons are kept in fields and used both by update and by the worker thread.
        this.gameData = GameSession.getInstance();
        this.keyInput = GameCanvas.getInstance();
        this.sceneLoader = FrameLimiter.getInstance();
        // Pending keys are cleared before this form starts reading them.
        this.keyInput.clearKeys();
        // When GameSession is not ready, slot 0 is laid out as one 2048-byte entry and four
        // 70656-byte entries. Fresh save data is then created, and values[19] gets 0 for a
        // Japanese locale or 1 otherwise before the first save.
        if (!this.gameData.isReady()) {
            try {
                SaveSlot sr = SaveSlot.forSlot(0);
                sr.createEntry(2048);
                sr.createEntry(70656);
                sr.createEntry(70656);
                sr.createEntry(70656);
                sr.createEntry(70656);
            } catch (Throwable e) {
                throw e;
            }
            this.gameData.initSaveData();
            this.gameData.saveData.values[19] = LocaleStrings.isJapanese() ? 0 : 1;
            this.gameData.saveGame();
        }
        this.keyInput.setRepeatDelay(10);
        this.keyInput.setRepeat(4);
        this.background = new SpriteSet();
        // load.dat from pack 3 is the background drawn by drawProgress, and onExit disposes it.
        this.background.load(PackCache.loadEntry(3, false, "load.dat"));
        // State 0 must be set before the worker starts, since run skips its first stage unless it
        // finds state 0.
        this.enterState(0);
        this.errorMessage = null;
        this.scriptData = null;
        // The worker executes run() and clears this field itself when it ends.
        this.worker = new Thread(this);
        this.worker.start();
        return true;
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        boolean result = true;
        super.update();
        // background is null after onExit, so its animation is advanced only while it is loaded.
        if (this.background != null) {
            this.background.sprites[0].update();
        }
        // Key 2 flips the global offline flag on each trigger, in any state and even while the
        // worker is loading.
        if (this.keyInput.isTriggered(2)) {
            ServerConfig.offlineMode = !ServerConfig.offlineMode;
        }
        // Cycles from 0 to 15; for example, 15 + 1 wraps to 0.
        this.animFrame = (this.animFrame + 1) % 16;
        // With game sprites in memory, error handling takes two updates: the first pushes a game
        // dialog, and the next, seeing pendingData set, closes this form.
        if (this.state == STATE_ERROR) {
            if (this.pendingData != null) {
                // While key bit 2048 is held, the caught exception is shown as text in the form
                // ERR[...].
                if ((this.keyInput.getKeyState() & 2048) != 0) {
                    this.keyInput.showText("ERR[" + this.error + "]");
                }
                result = this.sceneLoader.finishTop();
            } else if (this.gameData.tileSprites != null) {
                this.pendingData = text(this.errorMessage);
                result = this.sceneLoader.pushTask(this.pendingData);
            } else {
                if (HttpRequester.getStatus() == -1) {
                    Dialog preset = new Dialog(0, "ｴﾗｰ");
                    preset.setMessage(this.errorMessage);
                    preset.show();
                } else {
                    Dialog dialog = new Dialog(0, "ｴﾗｰ");
                    dialog.setMessage(this.errorMessage);
                    dialog.show();
                }
                result = this.sceneLoader.finishTop();
            }
        } else if (this.state == STATE_WAIT) {
            result = this.sceneLoader.finishTop();
        } else {
            // On completion removeTask is called with GameSession.nextForm; when fetched data
            // exists, its text is also split on newlines first.
            if (this.state == STATE_DONE) {
                if (this.scriptData == null) {
                    this.sceneLoader.removeTask(this.gameData.nextForm);
                } else {
                    String scriptStr = new String(this.scriptData);
                    StringUtil.split(scriptStr, "\n");
                    this.sceneLoader.removeTask(this.gameData.nextForm);
                }
            }
            // Outside the error and wait states each update sleeps 50 ms, which slows the loop
            // while the worker runs.
            Thread.sleep(50L);
        }
        return result;
    }

    @Override
    public final boolean isReady() {
        return super.isReady();
    }

    @Override
    public final boolean onExit() {
        super.onExit();
        // Disposing and nulling background lets update skip the sprite animation after exit.
        if (this.background != null) {
            this.background.dispose();
        }
        this.background = null;
        return true;
    }

    /**
     * 后台加载线程主体。
     * 按状态依次执行：
     *   0: 预先创建对象，更新存档计数，决定是否需要认证
     *   3: 认证并取得数据
     *   2: 从存档槽加载文本数据和图像资源
     *   5: 启动完成
     *   4: 出错时设置错误信息
     */
    @Override
    public final void run() {
        try {
            // Progress is reset so render shows no bar until state 2 sets progressMax to 31.
            this.progressMax = 0;
            this.progress = 0;
            // Each stage uses its own if on state, so one run can do 0, then 3, then 2 in a row,
            // and each stage changes state before the next check.
            if (this.state == 0) {
                // Each object is constructed once and discarded, which loads and initialises these
                // classes on the worker thread before garbage collection is requested.
                new app.battle.Dialog(0);
                new app.battle.Dialog(0);
                new RankForm();
                new app.layout.Placement();
                new Order();
                new RowLayout();
                new app.layout.Unit();
                new app.layout.TileMap();
                new app.layout.Tile();
                new app.dialog.InputDialog();
                new UiHelper();
                new Order();
                new Squad();
                new RowLayout();
                System.gc();
                try {
                    // The system record is read first: a damaged one stops the boot with the read error.
                    this.gameData.loadSystem();
                    // values[0] is raised to at least 101, e.g. 57 becomes 101, and is saved at
                    // once.
                    if (this.gameData.saveData.values[0] < 101) {
                        this.gameData.saveData.values[0] = 101;
                        this.gameData.saveGame();
                    }
                    // values[5] is a countdown decremented and saved on every boot. When it drops
                    // to 0 or below, e.g. from 1 to 0, the next stage is the fetch in state 3;
                    // otherwise the next stage is loading.
                    this.gameData.saveData.values[5]--;
                    this.gameData.saveGame();
                    if (this.gameData.saveData.values[5] <= 0) {
                        this.enterState(3);
                    } else {
                        this.enterState(2);
                    }
                } catch (Exception e) {
                    this.error = e;
                    this.errorMessage = "\u8bfb\u53d6\u5931\u8d25\u3002";
                    // The same message is used for failures in the load stage.
                    this.enterState(4);
                    return;
                }
            }
            if (this.state == 3) {
                try {
                    // On success the fetched bytes are kept for update and the countdown is reset
                    // to 30, so the fetch runs again after 30 more boots.
                    this.scriptData = this.gameData.fetchData("-1", "0");
                    this.gameData.saveData.values[5] = 30;
                    this.gameData.saveGame();
                    this.enterState(2);
                } catch (Exception e) {
                    this.error = e;
                    // A failed fetch shows GameSession's contact text instead of the read-failure
                    // message.
                    this.errorMessage = GameSession.getContactText();
                    this.enterState(4);
                    return;
                }
            }
            if (this.state == 2) {
                try {
                    // 31 matches the number of progress++ steps below, so the bar is full when the
                    // stage ends.
                    this.progressMax = 31;
                    this.progress = 0;
                    // Old tile sprites are dropped first. A failure before they are reloaded
                    // leaves tileSprites null, and update then uses the platform error dialog.
                    if (this.gameData.tileSprites != null) {
                        this.gameData.tileSprites.dispose();
                        this.gameData.tileSprites = null;
                    }
                    SaveSlot sr = SaveSlot.forSlot(1);
                    sr.readEntry(1);
                    byte[] entryData = sr.readEntry(0);
                    this.progress++;
                    // This archive, built from entry 0 of slot 1, holds every text table below,
                    // and the finally block clears it even when a table fails to parse.
                    DataArchive archive = new DataArchive(entryData);
                    try {
                        // Each stream is closed in its own finally, and is is set back to null
                        // before the next open, so a failed open never closes the previous stream
                        // a second time.
                        InputStream is = null;
                        try {
                            is = archive.getInputStream("manual.txt");
                            byte[] fileBytes = DataStreams.readAll(is);
                            String content = new String(fileBytes);
                            this.gameData.manualLines = StringUtil.split(content, "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        this.progress++;
                        is = null;
                        try {
                            is = archive.getInputStream("talk.txt");
                            byte[] fileBytes2 = DataStreams.readAll(is);
                            String content2 = new String(fileBytes2);
                            GameSession.talkLines = StringUtil.split(content2, "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        this.progress++;
                        is = null;
                        try {
                            is = archive.getInputStream("news.txt");
                            byte[] fileBytes3 = DataStreams.readAll(is);
                            String content3 = new String(fileBytes3);
                            String[] newsRows = StringUtil.split(content3, "|");
                            this.gameData.newsIds = new int[newsRows.length];
                            this.gameData.newsTitles = new String[newsRows.length];
                            this.gameData.newsBodies = new String[newsRows.length];
                            for (int i = 0; i < newsRows.length; i++) {
                                // Each news row is split on tabs and needs at least three columns
                                // with an integer first; for example, 12, a tab, a title, a tab
                                // and a body gives id 12. A short row or a bad number throws and
                                // ends the boot in state 4.
                                String[] newsCols = StringUtil.split(newsRows[i], "\t");
                                this.gameData.newsIds[i] = Integer.parseInt(newsCols[0]);
                                this.gameData.newsTitles[i] = newsCols[1];
                                this.gameData.newsBodies[i] = newsCols[2];
                            }
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        this.progress++;
                        // readLines returns the rows of a named archive file; each row becomes one
                        // parsed object at the same index, and the array returned by padArray
                        // replaces the original.
                        String[] eventRows = StringUtil.readLines(archive, "events.txt", false);
                        this.gameData.events = new ArrayParser[eventRows.length];
                        for (int i = 0; i < eventRows.length; i++) {
                            this.gameData.events[i] = new ArrayParser(eventRows[i]);
                        }
                        this.gameData.events = (ArrayParser[]) GameSession.padArray(this.gameData.events, 4);
                        this.progress++;
                        is = null;
                        try {
                            is = archive.getInputStream("evtmsgs.txt");
                            byte[] fileBytes4 = DataStreams.readAll(is);
                            String content4 = new String(fileBytes4);
                            this.gameData.eventMessages = StringUtil.split(content4, "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        this.progress++;
                        this.gameData.charaNames = StringUtil.readLines(archive, "charas.txt", false);
                        // Building i is made from charaNames[i], so both arrays share indexes, and
                        // the flag pass near the end of this stage loops over buildings.
                        this.gameData.buildings = new Building[this.gameData.charaNames.length];
                        for (int i = 0; i < this.gameData.charaNames.length; i++) {
                            this.gameData.buildings[i] = new Building(i, this.gameData.charaNames[i]);
                        }
                        this.gameData.buildings = (Building[]) GameSession.padArray(this.gameData.buildings, 2);
                        this.progress++;
                        String[] chipRows = StringUtil.readLines(archive, "chips.txt", false);
                        this.gameData.techs = new Tech[chipRows.length];
                        // levelCaps[i] copies techs[i].maxUses, so levelCaps keeps the length of
                        // chipRows while techs is padded afterwards.
                        this.gameData.levelCaps = new int[chipRows.length];
                        for (int i = 0; i < this.gameData.techs.length; i++) {
                            this.gameData.techs[i] = new Tech(i, chipRows[i]);
                            this.gameData.levelCaps[i] = this.gameData.techs[i].maxUses;
                        }
                        this.gameData.techs = (Tech[]) GameSession.padArray(this.gameData.techs, 3);
                        this.progress++;
                        String[] itemRows = StringUtil.readLines(archive, "items.txt", false);
                        this.gameData.stageInfos = new StageInfo[itemRows.length];
                        for (int i = 0; i < itemRows.length; i++) {
                            this.gameData.stageInfos[i] = new StageInfo(i, itemRows[i]);
                        }
                        this.gameData.stageInfos = (StageInfo[]) GameSession.padArray(this.gameData.stageInfos, 5);
                        this.progress++;
                        String[] categoryRows = StringUtil.readLines(archive, "category.txt", false);
                        this.gameData.badges = new Badge[categoryRows.length];
                        for (int i = 0; i < categoryRows.length; i++) {
                            this.gameData.badges[i] = new Badge(i, categoryRows[i]);
                        }
                        this.gameData.badges = (Badge[]) GameSession.padArray(this.gameData.badges, 1);
                        this.progress++;
                        String[] motionRows = StringUtil.readLines(archive, "motionSet.txt", false);
                        this.gameData.namedArrays = new NamedIntArray[motionRows.length];
                        for (int i = 0; i < motionRows.length; i++) {
                            this.gameData.namedArrays[i] = new NamedIntArray(i, motionRows[i]);
                        }
                        this.progress++;
                        String[] techRows = StringUtil.readLines(archive, "technique.txt", false);
                        this.gameData.techniques = new HintInfo[techRows.length];
                        for (int i = 0; i < techRows.length; i++) {
                            this.gameData.techniques[i] = new HintInfo(i, techRows[i]);
                        }
                        this.gameData.techniques = (HintInfo[]) GameSession.padArray(this.gameData.techniques, 7);
                        this.progress++;
                        String[] planetRows = StringUtil.readLines(archive, "planets.txt", false);
                        this.gameData.relationships = new Relationship[planetRows.length];
                        for (int i = 0; i < planetRows.length; i++) {
                            this.gameData.relationships[i] = new Relationship(i, planetRows[i]);
                        }
                        this.gameData.relationships = (Relationship[]) GameSession.padArray(this.gameData.relationships, 8);
                        this.progress++;
                        String[] skillRows = StringUtil.readLines(archive, "skills.txt", false);
                        this.gameData.itemData = new ItemData[skillRows.length];
                        for (int i = 0; i < skillRows.length; i++) {
                            this.gameData.itemData[i] = new ItemData(skillRows[i]);
                        }
                        this.gameData.itemData = (ItemData[]) GameSession.padArray(this.gameData.itemData, 10);
                        this.progress++;
                        String[] battleRows = StringUtil.readLines(archive, "btlflds.txt", false);
                        this.gameData.heroes = new Hero[battleRows.length];
                        for (int i = 0; i < battleRows.length; i++) {
                            this.gameData.heroes[i] = new Hero(i, battleRows[i]);
                        }
                        this.gameData.heroes = (Hero[]) GameSession.padArray(this.gameData.heroes, 11);
                        this.progress++;
                        this.gameData.blocks = StringUtil.readLines(archive, "blocks.txt", false);
                        this.progress++;
                        String[] weaponRows = StringUtil.readLines(archive, "bullets.txt", false);
                        this.gameData.tileSpecs = new Tile[weaponRows.length];
                        for (int i = 0; i < weaponRows.length; i++) {
                            this.gameData.tileSpecs[i] = new Tile(i, weaponRows[i]);
                        }
                        this.gameData.tileSpecs = (Tile[]) GameSession.padArray(this.gameData.tileSpecs, 13);
                        this.progress++;
                        String[] vehicleRows = StringUtil.readLines(archive, "vehicles.txt", false);
                        this.gameData.vehicles = new NamedValues[vehicleRows.length];
                        for (int i = 0; i < vehicleRows.length; i++) {
                            this.gameData.vehicles[i] = new NamedValues(i, vehicleRows[i]);
                        }
                        this.progress++;
                        String[] exploreRows = StringUtil.readLines(archive, "explore.txt", false);
                        this.gameData.cities = new City[exploreRows.length];
                        for (int i = 0; i < exploreRows.length; i++) {
                            this.gameData.cities[i] = new City(i, exploreRows[i]);
                        }
                        // 种类为 -1 的条目归入前一个根条目之下
                        Vector<City> roots = new Vector<>();
                        // current holds the latest root row, so the first row must not have kind
                        // -1, since current is still null then.
                        City current = null;
                        // For kinds 0, -1, -1, 2, -1 the roots are rows 0 and 3; rows 1 and 2
                        // become children of row 0 and row 4 a child of row 3, while cities still
                        // holds all five rows.
                        for (int i = 0; i < this.gameData.cities.length; i++) {
                            City city = this.gameData.cities[i];
                            if (city.kind == -1) {
                                city.parent = current;
                                current.subBuildings.addElement(city);
                            } else {
                                roots.addElement(city);
                                current = city;
                            }
                        }
                        this.gameData.rootCities = new City[roots.size()];
                        for (int i = 0; i < this.gameData.rootCities.length; i++) {
                            this.gameData.rootCities[i] = (City) roots.elementAt(i);
                        }
                        this.progress++;
                    } finally {
                        archive.clear();
                    }
                    // Each sprite set is disposed before it is replaced, then loaded from its own
                    // entry of slot 1.
                    if (this.gameData.tileSprites != null) {
                        this.gameData.tileSprites.dispose();
                    }
                    this.gameData.tileSprites = new SpriteSet();
                    this.gameData.tileSprites.load(SaveSlot.readSlot(1, 1));
                    this.progress++;
                    if (this.gameData.unitSprites != null) {
                        this.gameData.unitSprites.dispose();
                    }
                    this.gameData.unitSprites = new SpriteSet();
                    this.gameData.unitSprites.load(SaveSlot.readSlot(1, 6));
                    this.progress++;
                    if (this.gameData.effectSprites != null) {
                        this.gameData.effectSprites.dispose();
                    }
                    this.gameData.effectSprites = new SpriteSet();
                    this.gameData.effectSprites.load(SaveSlot.readSlot(1, 5));
                    this.progress++;
                    if (this.gameData.art != null) {
                        this.gameData.art.dispose();
                    }
                    this.gameData.art = new SpriteSet();
                    this.gameData.art.load(SaveSlot.readSlot(1, 12));
                    this.progress++;
                    if (this.gameData.iconSprites != null) {
                        this.gameData.iconSprites.dispose();
                    }
                    this.gameData.iconSprites = new SpriteSet();
                    this.gameData.iconSprites.load(SaveSlot.readSlot(1, 13));
                    this.progress++;
                    if (this.gameData.fontSprites != null) {
                        this.gameData.fontSprites.dispose();
                    }
                    this.gameData.fontSprites = new SpriteSet();
                    this.gameData.fontSprites.load(SaveSlot.readSlot(1, 14));
                    this.progress++;
                    if (this.gameData.dataSprites != null) {
                        this.gameData.dataSprites.dispose();
                    }
                    if (this.gameData.debugSprites != null) {
                        this.gameData.debugSprites.dispose();
                    }
                    DataArchive zipStream = null;
                    try {
                        // Entry 15 is one archive that feeds two sprite sets in turn, and the
                        // finally block clears it even if a load fails.
                        byte[] zipData = SaveSlot.readSlot(1, 15);
                        zipStream = new DataArchive(zipData);
                        this.gameData.dataSprites = new SpriteSet();
                        this.gameData.dataSprites.load(zipStream);
                        // This load must follow the unitSprites load above, because this set
                        // borrows those images below.
                        this.gameData.debugSprites = new SpriteSet("", "seb_b.inf", "", "", "", "", "");
                        this.gameData.debugSprites.load(zipStream);
                        // seb_b has no images of its own: its poses are cut from the unit images.
                        this.gameData.debugSprites.images = this.gameData.unitSprites.images;
                    } finally {
                        if (zipStream != null) {
                            zipStream.clear();
                        }
                    }
                    this.progress++;
                    if (this.gameData.portSprites != null) {
                        this.gameData.portSprites.dispose();
                    }
                    this.gameData.portSprites = new SpriteSet();
                    this.gameData.portSprites.load(SaveSlot.readSlot(1, 9));
                    this.progress++;
                    if (this.gameData.uiSprites != null) {
                        this.gameData.uiSprites.dispose();
                    }
                    this.gameData.uiSprites = new SpriteSet();
                    this.gameData.uiSprites.load(SaveSlot.readSlot(1, 16));
                    this.progress++;
                    LineupForm.loadResources();
                    this.progress++;
                    if (this.gameData.backgroundSprites != null) {
                        this.gameData.backgroundSprites.dispose();
                    }
                    this.gameData.backgroundSprites = new SpriteSet();
                    // The entry number for this set comes from GameSession.slotTable[1][4].
                    this.gameData.backgroundSprites.load(SaveSlot.readSlot(1, GameSession.slotTable[1][4]));
                    // Locked sprites get depth -1 and layer 0, then reward sprites get layer 1; an
                    // index in both lists ends on layer 1 because the second loop runs last.
                    for (int i = 0; i < GameSession.lockedIndices.length; i++) {
                        this.gameData.backgroundSprites.sprites[GameSession.lockedIndices[i]].setDepth(-1);
                        this.gameData.backgroundSprites.sprites[GameSession.lockedIndices[i]].setLayer(0);
                    }
                    for (int i = 0; i < GameSession.rewardIndices.length; i++) {
                        this.gameData.backgroundSprites.sprites[GameSession.rewardIndices[i]].setLayer(1);
                    }
                    this.progress++;
                    boolean modified = false;
                    // Every building with flag 1 whose matrix[0] cell is still 0 gets that cell
                    // set to 1, and the save is written once, only if some cell changed.
                    for (int i = 0; i < this.gameData.buildings.length; i++) {
                        if (this.gameData.buildings[i].hasFlag(1)
                            && this.gameData.saveData.matrix[0][i] == 0) {
                            this.gameData.saveData.matrix[0][i] = 1;
                            modified = true;
                        }
                    }
                    if (modified) {
                        this.gameData.saveGame();
                    }
                    // Any error while merging the two other saves is ignored, which also skips the
                    // saveGame call after the loop.
                    try {
                        for (int i = 0; i < 2; i++) {
                            // For each of values[6] and values[7] that is not -1, entry i+1 of
                            // slot 0 is read. If its values[37] is 0 and its values[34] is larger
                            // than values[15], that value and its extras[0] are copied; for
                            // example, values[15] rises from 5 to 8.
                            if (this.gameData.saveData.values[i + 6] != -1) {
                                SaveSlot.forSlot(0);
                                byte[] saveBytes = SaveSlot.readSlot(0, i + 1);
                                SaveData ts = new SaveData(GameSession.recordCounterSize,
                                    GameSession.recordFlagSize, GameSession.recordExtraSize,
                                    GameSession.recordMatrixRows, GameSession.recordMatrixCols);
                                ts.load(saveBytes);
                                if (ts.values[37] == 0
                                    && this.gameData.saveData.values[15] < ts.values[34]) {
                                    this.gameData.saveData.values[15] = ts.values[34];
                                    this.gameData.saveData.extras[16] = ts.extras[0];
                                }
                            }
                        }
                        this.gameData.saveGame();
                    } catch (Exception ignored) {
                    }
                    // A saved town is read to go on with; a damaged save stops the boot here.
                    if (this.gameData.saveData.values[6] != -1 || this.gameData.saveData.values[8] != -1) {
                        this.gameData.loadGame(0);
                    }
                    this.progress++;
                    Thread.sleep(100L);
                    if (this.gameData.saveData.values[5] <= 0) {
                        this.enterState(3);
                    }
                } catch (Exception e) {
                    // Any exception in this stage ends the boot with the read-failure message and
                    // no further stages.
                    this.error = e;
                    this.errorMessage = "\u8bfb\u53d6\u5931\u8d25\u3002";
                    this.enterState(4);
                    return;
                }
            }
            // Reached only when no stage returned early with state 4.
            this.enterState(5);
        } finally {
            // worker is cleared on every exit from run, including the early returns on the error
            // paths.
            this.worker = null;
        }
    }

    @Override
    public final String toString() {
        // For example, this gives BootForm:2 while the load stage runs.
        return "BootForm:" + this.state;
    }
}
