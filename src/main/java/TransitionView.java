/*
 * Draws screen transitions selected by phase and driven by step: image fades, strip wipes in three
 * directions, and a loading screen with a tip box, an animation and a progress bar. The two start
 * methods set phase and step and raise redraw. paint draws the picture for the current step and
 * clears redraw when a phase's sequence is over. Apart from the jumps to 10 and 6 noted below,
 * step changes only through the start methods or from outside this class. In phase 1, step 3
 * builds frameData and tipPanel, which later steps paint. ChatApp.delay is shared as the progress
 * bar's fill offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 转场 / 进度条 / 小提示
public final class TransitionView {
    /**
     * Fixed at 240x320 by the constructor; all fills and the tip frame use these values, while
     * TextPanel's line cap reads ChatApp.screenHeight.
     */
    public int screenWidth;
    public int screenHeight;
    public boolean redraw;// 动画是否继续绘制

    public int phase;
    public int step;
    /**
     * tileSize is the extent of each wipe strip and speed is the pixels a strip grows per step, so
     * with the defaults a strip fills after 30 / 5 = 6 steps.
     */
    public int tileSize;
    public int speed;
    public AnimationData frameData;
    private boolean showProgress;
    public TextPanel tipPanel;

    public TransitionView(){
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.tileSize = 30;
        this.speed = 5;
    }

    /**
     * Blocked while ChatApp.session.state is 1; the call then leaves phase, step, showProgress and
     * redraw as they were.
     */
    public final void startTransition(int newPhase, int startStep) {
        if (ChatApp.session.state == 1) {
            return;
        }
        this.phase = newPhase;
        this.step = startStep;
        this.showProgress = false;
        this.redraw = true;
    }

    /**
     * Like startTransition, but step always restarts at 0 and showProgress selects the full-black
     * progress screen for phases 2 to 4.
     */
    public final void startTimedTransition(int newPhase, boolean showProgress) {
        if (ChatApp.session.state == 1) {
            return;
        }
        this.phase = newPhase;
        this.step = 0;
        this.showProgress = showProgress;
        this.redraw = true;
    }

    /**
     * Black is set once here, and every fill below depends on it.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);

        switch (this.phase) {
            case 0: // 渐现

                // Step 0 is turned into 10 and paints black. Steps 1 to 10 then draw nothing, the
                // images appear at steps 11 to 13, and step 14 and above ends the transition.
                if (this.step == 0) {
                    this.step = 10;
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    return;
                }

                if( this.step -10 == 1 ) {
                    ChatApp.drawNamedImage(g, "tou7", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                else if( this.step - 10 == 2 ) {
                    ChatApp.drawNamedImage(g, "tou5", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                else if( this.step - 10 == 3 ) {
                    ChatApp.drawNamedImage(g, "tou3", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                else if( this.step - 10 > 3 ) {
                     break; // 绘制流程到下面去
                }
                else {
                    return;
                }

            case 1: // 渐隐
                // Phase 1 runs the fade in reverse at steps 0 to 2. Step 3 paints black once and
                // builds the loading data, and every later step repaints the loading screen. Each
                // path returns before the end of paint, so redraw stays set until stopTransition
                // clears it.
                if (this.step == 0) {
                    ChatApp.drawNamedImage(g, "tou3", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 1) {
                    ChatApp.drawNamedImage(g, "tou5", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 2) {
                    ChatApp.drawNamedImage(g, "tou7", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if ( this.step == 3 ) {

                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                    // 60 is the starting fill offset for paintProgressBar.
                    ChatApp.delay = 60;

                    // 加载动画
                    int animationId = 209;
                    // frameCount % 2 is -1, 0 or 1, and the sign flip keeps the id at 209 or 210.
                    int tick = ChatApp.frameCount % 2;
                    // frameData is read by the later steps through ChatApp.drawProgress.
                    this.frameData = Actor.lookupAnimation(animationId + (tick > 0 ? tick : -tick));

                    String hint = null;
                    int count=0;
                    // A stored tip is used only when tips exist and session.messages is empty;
                    // frameCount picks one, so frameCount 7 with 3 tips selects index 1. Otherwise
                    // the fixed string below is used.
                    if( (count= ChatApp.session.tipTexts.size()) > 0 && ChatApp.session.messages.size() == 0) {
                        hint = (String) ChatApp.session.tipTexts.elementAt( ChatApp.frameCount % count );
                    } else {
                        hint = "\u630917\u8fdb\u5165\u7684\u795e\u79d8\u5546\u5e97\u91cc\u6709\u5f88\u591a\u597d\u4e1c\u897f";
                    }

                    // 57 is the panel's base colour, which each line's leading colour code replaces;
                    // the bottom cutoff is screenHeight - 20, which is 300 at the default height.
                    this.tipPanel = new TextPanel( 57, this.screenHeight - 20);
                    // Each pass builds one line from hint, starting at pos, and continues from the
                    // position parseText returns. Lines past appendLine's height cap are dropped.
                    for (int pos = 0; pos < hint.length(); ) {
                        TextLayout line = new TextLayout();
                        pos = line.parseText(hint, pos, 120, '9', '9');
                        this.tipPanel.appendLine(line);
                    }
                    return;
                }
                else {

                    // From step 4 on, each paint redraws the whole loading screen: the tip frame
                    // and its text, the animation, then the bar.
                    this.paintTipFrame(g);

                    ChatApp.drawProgress(g, this.step, this.frameData);

                    int progressBaseX = 49;
                    // 320 - 21 - 29 = 270 with the default height.
                    int progressBaseY = this.screenHeight - 21 - 29;
                    paintProgressBar(g, progressBaseX, progressBaseY, ChatApp.delay);

                }
                return;

            case 2: // 百叶窗横切
                // Steps 0 to 9 cover the screen with vertical strips. Each strip starts one step
                // after the one to its left and widens by speed per step, up to tileSize. With the
                // defaults at step 4, strip 0 is 20 wide, strip 1 is 15 and strip 3 is 5.
                // screenWidth / tileSize + 1 gives 9 strips.
                if (this.step < 10) {
                    for (int i = 0; i < this.screenWidth / this.tileSize + 1; i++) {
                        if (this.step - i > 0) {
                            g.fillRect(i * this.tileSize, 0, (this.step - i) * this.speed < this.tileSize ? (this.step - i) * this.speed
                                    : this.tileSize, this.screenHeight);
                        }
                    }
                }
                else {
                    // With showProgress set, steps 10 and up hold a black screen with a progress bar.
                    // countdown is reset to 60 only when it is -1, so a running count carries on.
                    if (this.showProgress) {
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        if (ChatApp.delay == -1) {
                            ChatApp.delay = 60;
                        }
                        TransitionView.paintProgressBar(g, 49, this.screenHeight - 21 - 29, ChatApp.delay);
                        return;
                    }

                    // From step 10 the strips shrink from the left: the left edge moves right by
                    // (step - 10 - i) * speed and the width drops by the same amount, stopping at
                    // 0. With the defaults at step 12, strip 0 runs from x 10 with width 20.
                    for (int i = 0; i < this.screenWidth / this.tileSize + 1; i++) {
                        g.fillRect(i * this.tileSize + (this.step - 10 - i) * this.speed, 0,
                                this.tileSize - (this.step - 10 - i) * this.speed < 0? 0: (this.tileSize - (this.step - 10 - i)* this.speed)   , this.screenHeight);
                    }
                }
                // Steps 10 to 19 return with redraw still set; step 20 and above falls through to
                // clear it.
                if (this.step < 20) {
                    return;
                }
                break;

            case 3:
                // Same scheme as phase 2 turned 90 degrees: horizontal bands grow downward,
                // screenHeight / tileSize + 1 = 11 bands.
                if (this.step < 10) {
                    for (int i = 0; i < this.screenHeight / this.tileSize + 1; i++) {
                        if (this.step - i > 0) {
                            g.fillRect(0, i * this.tileSize, this.screenWidth, (this.step - i) * this.speed < this.tileSize ? (this.step - i) * this.speed
                                    : this.tileSize);
                        }
                    }
                }
                else {
                    if (this.showProgress) {
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        if (ChatApp.delay == -1) {
                            ChatApp.delay = 60;
                        }
                        TransitionView.paintProgressBar(g, 49, this.screenHeight - 21 - 29, ChatApp.delay);
                        return;
                    }
                    for (int i = 0; i < this.screenHeight / this.tileSize + 1; i++) {
                        g.fillRect(0, i * this.tileSize + (this.step - 10 - i) * this.speed, this.screenWidth,
                                this.tileSize - (this.step - 10 - i) * this.speed < 0 ? 0: this.tileSize - (this.step - 10 - i) * this.speed );
                    }
                }
                if (this.step < 20) {
                    return;
                }
                break;

            case 4:
                if (this.step < 10) {
                    // Bands grow outward from the middle in pairs, screenHeight / tileSize / 2 + 1
                    // = 6 pairs. The upper band's y is moved up as it grows. With the defaults at
                    // step 2, pair 0's upper band covers y 150 to 160 and its lower band y 160 to
                    // 170.
                    for (int i = 0; i < this.screenHeight / this.tileSize / 2 + 1; i++) {
                        if ((this.step - i) * this.speed > 0) {
                            g.fillRect(0, this.screenHeight / 2 - i * this.tileSize
                                            - (this.tileSize - (this.tileSize - (this.step - i) * this.speed < 0 ? 0 : this.tileSize - (this.step - i) * this.speed)),
                                    this.screenWidth, (this.step - i) * this.speed < this.tileSize ? (this.step - i) * this.speed : this.tileSize);
                            g.fillRect(0, this.screenHeight / 2 + i * this.tileSize, this.screenWidth, (this.step - i) * this.speed < this.tileSize ? (this.step - i) * this.speed
                                    : this.tileSize);
                        }
                    }
                }
                else {
                    if (this.showProgress) {
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        if (ChatApp.delay == -1) {
                            ChatApp.delay = 60;
                        }
                        TransitionView.paintProgressBar(g, 49, this.screenHeight - 21 - 29, ChatApp.delay);
                        return;
                    }
                    // From step 10 each band keeps its outer edge and gives up height on the side
                    // nearest the middle. With the defaults at step 12, pair 0's upper band covers
                    // y 130 to 150 and its lower band 170 to 190, so the gap opens from the centre
                    // outward.
                    for (int i = 0; i < this.screenHeight / this.tileSize / 2 + 1; i++) {
                        g.fillRect(0,
                                this.screenHeight / 2 - (i + 1) * this.tileSize + (
                                        ( this.step - 10 - i)  * this.speed
                                        )
                                    - (this.tileSize - (this.tileSize - (this.step - 10 - i) * this.speed < 0 ? 0: this.tileSize - (this.step - 10 - i) * this.speed) ),
                                        this.screenWidth, (this.tileSize - (this.step - 10 - i) * this.speed < 0 ? 0 : this.tileSize
                                        - (this.step - 10 - i) * this.speed));
                        g.fillRect(0, this.screenHeight / 2 + i * this.tileSize + ( this.step - 10 - i)
                                * this.speed, this.screenWidth, this.tileSize - ( this.step - 10 - i) * this.speed < 0 ? 0 : this.tileSize
                                - (this.step - 10 - i) * this.speed);
                    }
                }
                if (this.step < 20) {
                    return;
                }
                break;

            case 5: // 单张图片渐现切换
                // Step 0 is turned into 6. Images show at steps 6 to 8, black at 9 and 10, and the
                // images in reverse at 11 to 13. Every other step, including 1 to 5 and 14 and
                // above, clears redraw.
                if (this.step == 0) {
                    this.step = 6;
                }
                if (this.step == 6) {
                    ChatApp.drawNamedImage(g, "tou3", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 7) {
                    ChatApp.drawNamedImage(g, "tou5", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 8) {
                    ChatApp.drawNamedImage(g, "tou7", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 9 || this.step == 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 11) {
                    ChatApp.drawNamedImage(g, "tou7", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 12) {
                    ChatApp.drawNamedImage(g, "tou5", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }
                if (this.step == 13) {
                    ChatApp.drawNamedImage(g, "tou3", 0, 0, this.screenWidth, this.screenHeight);
                    return;
                }

                break;

            default:
                return;
        }
        // Reached only through the break paths: phase 0 past step 13, phases 2 to 4 at step 20 or
        // more with showProgress unset, and phase 5 outside steps 6 to 13. Phase 1 and unknown
        // phases never clear redraw here.
        redraw = false; // 绘制结束
    }

    /**
     * Paints the loading background: solid black, a two-colour outer border with corner images,
     * then a centred 128x141 box a third of the way down, which is (56, 59) with the defaults. The
     * tip title is placed 10 pixels below the box's top.
     */
    private void paintTipFrame(Graphics g) {

        int w = this.screenWidth;
        int h = this.screenHeight;

        g.setClip(0, 0, w, h);
        int frameW = 128;
        int frameH = 128 + 13;

        int frameX = (w - frameW) / 2;
        int frameY = (h - frameH) / 3;

        g.setColor(0);
        g.fillRect(0, 0, w, h);

        g.setColor(0x00fcb000);
        GraphicsUtil.drawRoundedFrame(g, 0, 0, (w - 1), (h - 1), 24, 24);

        g.setColor(0x00783a00);
        GraphicsUtil.drawRoundedFrame(g, 1, 1, (w - 3), (h - 3), 24 - 1, 24 - 1);

        Image imgRect = ChatApp.loadImage("rect");
        GraphicsUtil.drawCornerImages(g, imgRect, 0, 0, w, h);

        g.setColor(0x00fcb000);
        GraphicsUtil.drawRoundedFrame(g, frameX, frameY, (frameW - 1), (frameH - 1), 1, 1);

        g.setColor(0x00888582);
        GraphicsUtil.drawRoundedFrame(g, frameX + 1, frameY + 1, (frameW - 3), (frameH - 3), 1, 1);

        g.setColor(0x000b0908);
        GraphicsUtil.drawRoundedFrame(g, frameX + 2, frameY + 2, (frameW - 5), (frameH - 5), 1, 1);

        g.setColor(0x00362218);
        g.fillRect(frameX + 3, frameY + 3, frameW - 5, frameH - 5);

        imgRect = ChatApp.loadImage("rect2");
        GraphicsUtil.drawCornerImages(g, imgRect, frameX + 2, frameY + 2, frameW - 3, frameH - 3);

        frameY += 10;
        paintTipTitle(g, frameY);
    }

    /**
     * The title is centred horizontally at top. The tip lines start one ChatApp.lineHeight lower
     * at x screenWidth / 2 - 60, which is 60 with the default width.
     */
    private void paintTipTitle(Graphics g, int top) {
        g.setFont(ChatApp.font);

        int x = this.screenWidth / 2;

        g.setColor(0xffffff);

        g.drawString("\u5c0f\u63d0\u793a\uff1a", x, top, Graphics.HCENTER | Graphics.TOP);

        if (tipPanel != null) {
            int panelY = top + ChatApp.lineHeight;
            tipPanel.paintLines(g, this.screenWidth / 2 - 60, panelY);
        }
    }

    /**
     * The clip first shows the 142x11 frame from the top of the jd image. It then shows a 124x6
     * slot where a second copy of jd is drawn 9px higher, shifted by fillOffset - 20. The
     * fillOffset value therefore moves the visible fill.
     */
    public static void paintProgressBar(Graphics g, int x, int y, int fillOffset) {

        g.setClip(x, y, 142, 11);
        g.drawImage(ChatApp.loadImage("jd"), x, y, 0);

        // 进度条内部填充区域
        g.setClip(x + 9, y + 2, 120 + 4, 6);
        // With fillOffset 60 the second copy is drawn at x + 42, 9 pixels above y.
        g.drawImage(ChatApp.loadImage("jd"), x + 2 + fillOffset - 20, y - 11 + 2, 0);

    }

    /**
     * Only phase 1 is affected, since its paint never clears redraw; in any other phase this call
     * changes nothing.
     */
    public final void stopTransition() {
        if (this.phase == 1) {
            redraw = false;
        }
    }

}
