/**
 * Pooled short-lived visual effects, one object per slot, whose behaviour is chosen by kind. spawn
 * fills the fields one kind needs, advance moves and ages the entity by dt each tick, and draw
 * renders it through MathUtil and ScaleTable. isVisible decides whether it still shows. A negative
 * remaining marks a finished or free slot: release sets it, and several kinds set it themselves
 * inside advance. The same fields carry different meanings per kind, and spawn assigns only what
 * its kind uses, so any other field keeps the value left by the slot's previous use.
 */
public final class Entity {

    /**
     * Base heading offsets in fixed point. spawn adds a random offset to one of them so each kind
     * starts inside its own angular band, negated for hint 3 by several kinds.
     */
    private static int minLaneOffset = MathUtil.toFixed(10);
    private static int sideLaneOffset = MathUtil.toFixed(22);
    private static int leftWingOffset = MathUtil.toFixed(60);
    private static int rightWingOffset= MathUtil.toFixed(90);
    private static int smallLaneOffset = MathUtil.toFixed(15);
    /**
     * Time constants passed through ScaleTable.scaleTime: the age step per sprite frame for kind
     * 6, the flutter and flip periods that kind 19 randomises around, and the length of kind 19's
     * initial slow-down.
     */
    private static int ageDivisor = ScaleTable.scaleTime(100);
    private static int flutterPeriodBase = ScaleTable.scaleTime(500);
    private static int fadeDuration = ScaleTable.scaleTime(500);
    private static int flipPeriodBase = ScaleTable.scaleTime(1200);
    public int groupId;
    private int x = -1;
    private int y = -1;
    private int startX;
    /**
     * Selects the branch in spawn, advance and draw; a value with no case there makes advance and
     * draw do nothing.
     */
    public byte kind = 0;
    /**
     * Lifetime left in dt units. Below zero, isVisible returns false for every kind, and the
     * starting -1 makes a new object count as free.
     */
    private int remaining = -1;
    private int speed = 0;
    private int baseSpeed;
    private int heading = 0;
    /**
     * Per kind this is the line length (1, 7), the triangle length (2), the turn step (3, 4, 8,
     * 12, 15), the source of the size (16) or the direction flip period (19).
     */
    private int drift = 0;
    private int color = 0;
    /**
     * Sprite index for kinds 6, 9 and 10, pixel size for most other kinds, and a 0 to 6 brightness
     * and length step for kind 19.
     */
    private byte frame = 0;
    private int shake;
    private byte animTick = 0;
    /**
     * For kind 1 this is the animation period and must be nonzero, since advance takes animTick
     * modulo it. For 3, 4, 8, 12 and 15 it is the turn direction, where 1 raises heading and any
     * other value lowers it (only kind 12 treats 0 as no turn). For kind 19 it is the drawing
     * orientation.
     */
    private byte side = 0;
    /**
     * Age in dt for kinds 6 and 12, the starting lifetime for 11, 13 and 14, and the flutter
     * period for 19.
     */
    private int elapsed;
    /**
     * Oscillation frequency factor for kinds 9 and 10, age for kind 19.
     */
    private int phase;
    private int wobble;
    private FrameImage[] frames;
    private int ticks;

    /**
     * Most kinds must lie inside the screen rectangle with remaining at least 0. Kinds 9, 10, 11,
     * 13 and 14 skip the bounds test entirely. Kind 19 gets a 10-pixel horizontal margin and no
     * limit above the top edge. Kind 2 is hidden whenever y is below 70, even on screen.
     */
    public final boolean isVisible() {
        if (kind == 2 && y < 70) return false;
        if ((kind == 9 || kind == 10 || kind == 11 || kind == 13 || kind == 14) && remaining >= 0) return true;
        if (kind == 19 && remaining >= 0 && x >= -10 && x <= ScaleTable.screenWidth + 10 && y <= ScaleTable.screenHeight) return true;
        if (remaining < 0 || x < 0 || x > ScaleTable.screenWidth || y < 0 || y > ScaleTable.screenHeight) return false;
        return true;
    }

    /** Ends the entity so that its slot is free again. */
    public final void release() {
        remaining = -1;
    }

    /**
     * Headings are fixed-point angles measured from MathUtil.baseAngle; the magnitude gives the angle
     * and sign() mirrors the x step, so negative headings move left. Steps are scaled by dt / 180.
     */
    public final void advance(int dt) {
        // The x step mirrors by sign(heading). With dt 180 the step is one whole fromFixed(cos *
        // speed); a smaller dt gives a truncated fraction, e.g. a step of 5 with dt 60 gives 5 *
        // 60 / 180 = 1.
        int wa = MathUtil.subtract(MathUtil.baseAngle, MathUtil.abs(heading));
        x += sign(heading) * MathUtil.fromFixed(MathUtil.cos(wa) * speed) * dt / 180;
        switch (kind) {
            case 1:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                // drift grows by dt/20, so the drawn line lengthens as it flies. animTick counts 0
                // to side-1, so frame steps once every side calls.
                drift += dt / 20;
                animTick = (byte) ((animTick + 1) % side);
                if (animTick == 0) frame++;
                break;
            case 2:
                // y moves by three quarters of the step while speed grows by dt/20 each call, so
                // the piece accelerates. remaining stays at 1 from spawn, so time alone never ends
                // it.
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180 * 3 / 4;
                speed += dt / 20;
                break;
            case 3:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                remaining -= dt;
                // Turns by drift scaled with dt. spawn pairs side 0 with a positive heading and
                // side 1 with a negative one, so both sides bend toward heading 0 and past it.
                if (side == 1) heading += drift * dt / 180;
                else heading -= drift * dt / 180;
                break;
            case 4:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                remaining -= dt;
                if (side == 1) heading += drift * dt / 180;
                else heading -= drift * dt / 180;
                break;
            case 5:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                remaining -= dt;
                break;
            case 6:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                remaining -= dt;
                elapsed += dt;
                // frame follows age only until it reaches the last sprite, then stays there. For
                // example, an age of 2.5 times ageDivisor gives frame 2, clamped to frames.length
                // - 1. With a negative speed it never passes frame 1.
                if (frame < frames.length - 1) {
                    frame = (byte) (elapsed / ageDivisor);
                    if (frame > frames.length - 1) frame = (byte) (frames.length - 1);
                    if (speed < 0 && frame > 1) frame = 1;
                }
                break;
            case 7:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                // drift grows by one per call regardless of dt, lengthening the drawn line.
                drift++;
                break;
            case 8:
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                remaining -= dt;
                // Bends like kinds 3 and 4, but heading changes by the full drift each call rather
                // than a dt-scaled amount.
                if (side == 1) heading += drift;
                else heading -= drift;
                break;
            case 9:
            case 10:
                // ticks grows by speed per call regardless of dt and becomes y directly. x swings
                // through MathUtil.oscillate, with phase as the frequency factor and heading (+1
                // or -1) as the direction. The entity ends once y passes 100.
                ticks += speed;
                y = ticks;
                x = MathUtil.oscillate(y * phase) * heading;
                if (y > 100) remaining = -1;
                break;
            case 11:
                y -= MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                // elapsed holds the starting lifetime, so this runs in the second half of life.
                // Speed drops by 2 per call while above -3, and heading is zeroed just before
                // speed crosses zero. Once speed is negative, frame shrinks by one per call; it
                // starts at 1, so it reaches 0 and the next call ends the entity.
                if (remaining <= elapsed / 2) {
                    if (speed - 2 <= 0 && speed > 0) heading = 0;
                    if (speed > -3) speed -= 2;
                    if (speed < 0) {
                        if (frame > 0) frame--;
                        else remaining = -1;
                    }
                }
                remaining -= dt;
                break;
            case 12:
                remaining -= dt;
                elapsed += dt;
                // This holds once age passes about a third of the starting lifetime. With 4500,
                // age 1500 leaves remaining 3000 and 1500 < 1500 fails, while age 1510 leaves
                // 2990, and 1495 < 1510 holds. Until then x is held at startX and y is untouched.
                if (remaining / 2 < elapsed) {
                    y -= MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                    // Size shrinks one pixel per call from 8, and reaching 1 ends the entity. side
                    // 0 (straight, from hint 2) skips the turn.
                    if (frame > 1) frame--;
                    else remaining = -1;
                    if (side != 0) {
                        if (side == 1) heading += drift;
                        else heading -= drift;
                    }
                } else {
                    x = startX;
                }
                break;
            case 13:
            case 14:
                // With elapsed (the starting lifetime) at 2200 this is 254, and at 1100 it is 190.
                // The interpolated value, taken at age elapsed - remaining, replaces the top byte
                // of color and keeps the low 24 bits.
                int alpha = 127 * elapsed / 2200 + 127;
                color = ScaleTable.interpolate(alpha, 0, elapsed - remaining, elapsed, false) << 24 | color & 0xFFFFFF;
                // Moves one pixel sideways per call (speed is +1 or -1), not scaled by dt.
                x += speed;
                remaining -= dt;
                break;
            case 15:
                y -= MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                remaining -= dt;
                // frame falls by one each call from its starting value, and hitting 0 ends the
                // entity even while remaining is positive.
                frame--;
                if (frame == 0) remaining = -1;
                if (side == 1) heading += drift;
                else heading -= drift;
                break;
            case 16:
                // This heading step is not scaled by dt. drift falls by wind*dt/8000, and frame =
                // 4 - drift/10, so drift 40 gives 0 and drift 5 gives 4. The wind push below uses
                // that uncapped frame; the cap at 3 applies only afterwards.
                y += MathUtil.fromFixed(MathUtil.sin(wa) * speed);
                remaining -= dt;
                int wind = ScaleTable.windFor(ScaleTable.player.depth);
                drift -= wind * dt / 8000;
                frame = (byte) (4 - drift / 10);
                x += MathUtil.fromFixed(wind * frame * MathUtil.cos(0)) * dt / 30000;
                y += MathUtil.fromFixed(wind * frame * MathUtil.sin(0)) * dt / 70000;
                if (frame > 3) frame = 3;
                break;
            case 19:
                // y is subtracted for the heading step, while wobble adds a small dt-scaled amount
                // back each call.
                y -= MathUtil.fromFixed(MathUtil.sin(wa) * speed) * dt / 180;
                y += wobble * dt / 180;
                remaining -= dt;
                phase += dt;
                // For the first fadeDuration of age (phase), speed falls linearly from baseSpeed,
                // e.g. 60 at half of fadeDuration gives 30. After that, speed is 2, or 1 within a
                // quarter of drift of either edge of each drift-long interval. heading alternates
                // between toFixed(85) and toFixed(-85) on the parity of remaining / drift.
                if (phase > fadeDuration) {
                    speed = 2;
                    if (remaining % drift < drift >> 2 || remaining % drift > drift - (drift >> 2)) speed = 1;
                    heading = MathUtil.toFixed(remaining / drift % 2 == 0 ? 85 : -85);
                } else {
                    speed = baseSpeed * (fadeDuration - phase) / fadeDuration;
                }
                // side follows the same parity for drawing. frame is a triangle wave over the
                // period elapsed: remaining % elapsed at 0 gives 6, and at half of elapsed gives
                // 0.
                side = (byte) (remaining / drift % 2);
                frame = (byte) MathUtil.abs(remaining % elapsed * 12 / elapsed - 6);
                break;
        }
    }

    /**
     * Places the entity at x, y (startX keeps x for kind 12's hold) and sets up the chosen kind.
     * For several kinds hint picks a direction variant, and for 2 and 6 it feeds speed. category
     * supplies a colour, or the lifetime for 13 and 14. Only kinds 6, 9 and 10 keep spriteFrames,
     * which draw then indexes by frame.
     */
    public final void spawn(int x, int y, byte kind, int hint, int category, FrameImage[] spriteFrames, int variant) {
        this.x = x;
        this.y = y;
        startX = x;
        this.kind = kind;
        ticks = 0;
        groupId = variant;
        int r;
        switch (this.kind) {
            case 1:
                remaining = 1000;
                speed = MathUtil.randomInt(7, 20);
                if (category == 5) speed = MathUtil.randomInt(8, 15);
                // Category 5 uses the narrower smallLaneOffset base with a wider random spread and
                // slower speeds. hint 3 negates the heading so the line moves toward decreasing x.
                int offset = MathUtil.toFixed(category == 5 ? MathUtil.randomInt(0, 40) : MathUtil.randomInt(0, 35));
                heading = 0;
                if (category == 5) heading = smallLaneOffset + offset;
                else heading = sideLaneOffset + offset;
                if (hint == 3) heading = -heading;
                drift = MathUtil.randomInt(6, 12);
                // The colour has fixed top two bytes and randomised lower two bytes.
                color = 0xbbff0000 | MathUtil.randomInt(180, 232) << 8 | MathUtil.randomInt(0, 177);
                frame = (byte) MathUtil.randomInt(0, 2);
                side = (byte) MathUtil.randomInt(2, 5);
                animTick = 0;
                return;
            case 6:
                heading = MathUtil.toFixed(MathUtil.randomInt(-15, 15));
                // hint 10 gives speed (10-40)/15 = -2, and hint 30 gives 0 because integer
                // division truncates toward zero. hint 100 gives 2 + 60/30 = 4, and anything over
                // 5 is capped. Speeds of -1 to 1 get a separate lifetime range.
                if (hint < 40) {
                    speed = (hint - 40) / 15;
                    remaining = MathUtil.randomInt(500, 4500);
                    heading = MathUtil.toFixed(MathUtil.randomInt(-8, 7));
                } else {
                    speed = 2 + (hint - 40) / 30;
                    remaining = MathUtil.randomInt(1500, 2200);
                }
                if (speed > -2 && speed < 2) remaining = MathUtil.randomInt(1700, 2200);
                if (speed > 5) speed = 5;
                frame = 0;
                elapsed = 0;
                frames = spriteFrames;
                break;
            case 12:
                color = category;
                elapsed = 0;
                drift = MathUtil.toFixed(MathUtil.randomInt(9, 20));
                // hint 1 throws it at a random heading within ±120 and turns it toward the side of
                // its sign. hint 2 sends it along toFixed(90) without turning. Any other hint
                // leaves heading, remaining and side from the slot's previous use.
                if (hint == 1) {
                    heading = MathUtil.toFixed(MathUtil.randomInt(-120, 120));
                    remaining = MathUtil.randomInt(3500, 4500);
                    side = (byte) (heading > 0 ? 1 : -1);
                } else if (hint == 2) {
                    heading = MathUtil.toFixed(90);
                    remaining = MathUtil.randomInt(1500, 5500);
                    side = 0;
                }
                frame = 8;
                speed = MathUtil.randomInt(7, 12);
                break;
            case 3:
                color = 0xbbff0000 | MathUtil.randomInt(180, 232) << 8 | MathUtil.randomInt(0, 177);
                remaining = MathUtil.randomInt(1500, 1800);
                offset = MathUtil.toFixed(MathUtil.randomInt(0, 30));
                heading = 0;
                drift = MathUtil.toFixed(MathUtil.randomInt(5, 20));
                frame = (byte) MathUtil.randomInt(1, 3);
                // hint 1 gives a positive heading with side 0 and hint 3 its negative with side 1,
                // so advance bends both toward 0. Other hints leave heading at 0 and side
                // unchanged.
                if (hint == 1) {
                    heading = leftWingOffset + offset;
                    side = 0;
                }
                if (hint == 3) {
                    heading = -leftWingOffset - offset;
                    side = 1;
                }
                speed = MathUtil.randomInt(4, 9);
                break;
            case 4:
                color = ScaleTable.shade(category, 80, 100);
                remaining = MathUtil.randomInt(1500, 2500);
                offset = MathUtil.toFixed(MathUtil.randomInt(0, 90));
                heading = 0;
                drift = MathUtil.toFixed(MathUtil.randomInt(3, 8));
                frame = (byte) MathUtil.randomInt(2, 4);
                if (hint == 1) {
                    heading = rightWingOffset + offset;
                    side = 0;
                }
                if (hint == 3) {
                    heading = -rightWingOffset - offset;
                    side = 1;
                }
                speed = MathUtil.randomInt(7, 14);
                break;
            case 5:
                color = 0xbbff0000 | MathUtil.randomInt(180, 232) << 8 | MathUtil.randomInt(0, 177);
                remaining = MathUtil.randomInt(2500, 4300);
                heading = MathUtil.toFixed(MathUtil.randomInt(-40, 40));
                speed = MathUtil.randomInt(4, 9);
                frame = (byte) MathUtil.randomInt(1, 2);
                break;
            case 8:
                color = ScaleTable.shade(category, 80, 120);
                remaining = MathUtil.randomInt(1500, 2500);
                offset = MathUtil.toFixed(MathUtil.randomInt(0, 90));
                heading = 0;
                drift = MathUtil.toFixed(MathUtil.randomInt(1, 3));
                frame = (byte) MathUtil.randomInt(3, 6);
                if (hint == 1) {
                    heading = rightWingOffset + offset;
                    side = 0;
                }
                if (hint == 3) {
                    heading = -rightWingOffset - offset;
                    side = 1;
                }
                speed = MathUtil.randomInt(14, 20);
                break;
            case 2:
                remaining = 1;
                color = 0xbb000000 | MathUtil.randomInt(152, 237) << 16 | MathUtil.randomInt(193, 245) << 8 | MathUtil.randomInt(225, 251);
                heading = MathUtil.toFixed(MathUtil.randomInt(0, 360));
                // drift is the drawn triangle's length, and speed adds hint to a random base. The
                // start point is pushed along the heading by half a speed step, tripled in x and
                // scaled by 3/2 in y.
                drift = MathUtil.randomInt(125, 160);
                speed = hint + MathUtil.randomInt(50, 80);
                int wa = MathUtil.subtract(MathUtil.baseAngle, MathUtil.abs(heading));
                this.x += 3 * sign(heading) * MathUtil.fromFixed(MathUtil.cos(wa) * speed / 2);
                this.y += MathUtil.fromFixed(MathUtil.sin(wa) * speed / 2) * 3 / 2;
                break;
            case 15:
                color = 0;
                remaining = MathUtil.randomInt(1500, 2500);
                offset = MathUtil.toFixed(MathUtil.randomInt(-120, 120));
                drift = MathUtil.toFixed(MathUtil.randomInt(7, 15));
                frame = (byte) MathUtil.randomInt(7, 11);
                heading = offset;
                // A heading of exactly 0 gets side -1.
                side = (byte) (heading > 0 ? 1 : -1);
                speed = MathUtil.randomInt(8, 15);
                break;
            case 7:
                remaining = 1000;
                speed = MathUtil.randomInt(8, 15);
                offset = MathUtil.toFixed(MathUtil.randomInt(0, 20));
                heading = minLaneOffset + offset;
                if (hint == 3) heading = -heading;
                drift = MathUtil.randomInt(4, 8);
                color = 0xbbff0000 | MathUtil.randomInt(180, 232) << 8 | MathUtil.randomInt(0, 177);
                side = (byte) MathUtil.randomInt(2, 5);
                animTick = 0;
                break;
            case 16:
                remaining = MathUtil.randomInt(15000, 26000);
                color = ScaleTable.shade(16777215, 90, 100);
                heading = MathUtil.toFixed(MathUtil.randomInt(-25, 25));
                int wind = ScaleTable.windFor(ScaleTable.player.depth);
                drift = MathUtil.randomInt(5, 40);
                // Wind above 150 forces drift 40, so the size starts at frame 0.
                if (wind > 150) drift = 40;
                frame = (byte) (4 - drift / 10);
                speed = MathUtil.randomInt(1, 3);
                break;
            case 19:
                remaining = ScaleTable.scaleTime(MathUtil.randomInt(10000, 12000));
                // elapsed and drift are periods drawn between half and one and a half times
                // flutterPeriodBase and flipPeriodBase; a base of 500 would give 250 to 750.
                elapsed = MathUtil.randomInt(flutterPeriodBase - (flutterPeriodBase >> 1), flutterPeriodBase + (flutterPeriodBase >> 1));
                r = MathUtil.randomInt(0, 255);
                int g = MathUtil.randomInt(0, 255);
                int blue = MathUtil.randomInt(0, 255);
                color = ScaleTable.rgb(r, g, blue);
                heading = MathUtil.randomInt(5, 35);
                // hint 3 keeps the heading positive and any other hint negates it, before
                // conversion to fixed point.
                heading = hint == 3 ? heading : -heading;
                heading = MathUtil.toFixed(heading);
                side = (byte) MathUtil.randomInt(0, 2);
                drift = MathUtil.randomInt(flipPeriodBase - (flipPeriodBase >> 1), flipPeriodBase + (flipPeriodBase >> 1));
                phase = 0;
                // baseSpeed keeps the start speed that advance decays over fadeDuration.
                speed = baseSpeed = MathUtil.randomInt(30, 70);
                wobble = MathUtil.randomInt(2, 4);
                break;
            case 9:
            case 10:
                // heading, +1 or -1, only multiplies the oscillation in advance. One advance call
                // here computes a position before the first draw.
                if (this.kind == 10) heading = 1;
                else if (this.kind == 9) heading = -1;
                speed = MathUtil.randomInt(3, 6);
                phase = MathUtil.randomInt(8, 30);
                remaining = MathUtil.randomInt(5000, 8000);
                frame = 0;
                frames = spriteFrames;
                advance(ScaleTable.frameTime);
                break;
            case 11:
                heading = MathUtil.toFixed(MathUtil.randomInt(-17, 17));
                // The position starts at 0,0 whatever x and y were passed. elapsed keeps the
                // starting lifetime for the half-life test in advance, and shake 100 draws
                // unscaled.
                this.y = 0;
                this.x = 0;
                shake = 100;
                speed = MathUtil.randomInt(10, 25);
                elapsed = remaining = MathUtil.randomInt(3000, 4000);
                frame = 1;
                color = ScaleTable.shade(category, 80, 120);
                advance(ScaleTable.frameTime / 2);
                break;
            case 13:
            case 14:
                heading = MathUtil.toFixed(0);
                shake = 100;
                if (this.kind == 14) speed = -1;
                else speed = 1;
                // category is both the lifetime and the total against which advance fades the top
                // byte of color. speed +1 or -1 picks the horizontal direction.
                remaining = category;
                elapsed = category;
                frame = 1;
                color = ScaleTable.shade(3707078, 80, 120);
                break;
        }
    }

    public final void draw() {
        int x2;
        int y2;
        int step;
        switch (kind) {
            case 5:
            case 8:
            case 4:
            case 3:
                MathUtil.setColor(color);
                // frame is both width and height, so these kinds draw squares of side frame.
                MathUtil.fillRect(x, y, frame, frame);
                break;
            case 1:
                step = MathUtil.subtract(MathUtil.baseAngle, MathUtil.abs(heading));
                // Kinds 1 and 7 draw a line from the position along the heading, drift long, with
                // the same angle and sign rule as advance.
                x2 = x + sign(heading) * MathUtil.fromFixed(MathUtil.cos(step) * drift);
                y2 = y + MathUtil.fromFixed(MathUtil.sin(step) * drift);
                MathUtil.setColor(color);
                MathUtil.drawLine(x, y, x2, y2);
                break;
            case 7:
                step = MathUtil.subtract(MathUtil.baseAngle, MathUtil.abs(heading));
                x2 = x + sign(heading) * MathUtil.fromFixed(MathUtil.cos(step) * drift);
                y2 = y + MathUtil.fromFixed(MathUtil.sin(step) * drift);
                MathUtil.setColor(color);
                MathUtil.drawLine(x, y, x2, y2);
                break;
            case 2:
                // The triangle sits at the far end of a drift-long segment, with y scaled by 3/4
                // as in advance's step. Entities failing isVisible are skipped.
                if (!isVisible()) return;
                step = MathUtil.baseAngle - MathUtil.abs(heading);
                x2 = x + sign(heading) * MathUtil.fromFixed(MathUtil.cos(step) * drift);
                y2 = y + MathUtil.fromFixed(MathUtil.sin(step) * drift) * 3 / 4;
                MathUtil.setColor(color);
                MathUtil.fillTriangle(x, y, x2 + 1, y2, x2 - 1, y2 - 2);
                break;
            case 6:
                MathUtil.drawImage(frames[frame], x, y, 3);
                break;
            case 12:
                MathUtil.setColor(ScaleTable.shade(color, 120, 120));
                MathUtil.fillRect(x, y, frame, frame);
                MathUtil.setColor(color);
                // The inner square is inset one pixel and two pixels smaller, leaving a one-pixel
                // border in the shaded colour.
                MathUtil.fillRect(x + 1, y + 1, frame - 2, frame - 2);
                break;
            case 15:
                MathUtil.setColor(color);
                // Filled circle whose diameter is frame.
                MathUtil.fillArc(x, y, frame, frame, 0, 360);
                break;
            case 9:
            case 10:
                // Coordinates are scaled by shake as a percentage, so 100 leaves them unchanged.
                int shakeX = shake * x / 100;
                int shakeY = shake * y / 100;
                MathUtil.drawImage(frames[frame], shakeX, shakeY, 3);
                break;
            case 11:
                if (frame < 0) return;
                step = MathUtil.subtract(MathUtil.baseAngle, MathUtil.abs(heading));
                // The base is centred at x/2 with half-width frame, and the third corner is offset
                // by twice the speed step (halved in x) along the mirrored heading. Every corner
                // is then scaled by shake as a percentage.
                int x1A = x / 2 - frame;
                int y1A = y;
                int x2A = x / 2 + frame;
                int y2A = y;
                int x3A = x / 2 - sign(heading) * MathUtil.fromFixed(MathUtil.cos(step) * speed << 1) / 2;
                int y3A = y + MathUtil.fromFixed(MathUtil.sin(step) * speed << 1);
                x1A = x1A * shake / 100;
                x2A = x2A * shake / 100;
                x3A = x3A * shake / 100;
                y1A = y1A * shake / 100;
                y2A = y2A * shake / 100;
                y3A = y3A * shake / 100;
                MathUtil.setColor(color);
                MathUtil.fillTriangle(x1A, y1A, x2A, y2A, x3A, y3A);
                break;
            case 13:
            case 14:
                if (frame < 0) return;
                ScaleTable.setAlphaColor(color);
                // The square sits up and to the left of the position, with a random vertical
                // jitter of -1 to 1 on each draw. color, whose top byte advance updates, goes
                // through setAlphaColor.
                MathUtil.fillRect(x - frame, y - frame + MathUtil.randomInt(-1, 1), frame, frame);
                break;
            case 16:
                MathUtil.setColor(color);
                MathUtil.fillRect(x, y, frame, frame);
                break;
            case 19:
                // The brightness follows frame, from 80 percent up.
                MathUtil.setColor(ScaleTable.shade(color, 80 + frame * 12, 80 + frame * 12));
                // side 0 draws an ellipse 6 wide and frame tall, otherwise frame wide and 6 tall,
                // both centred on the position. frame 0 to 6 gives shade values 80 to 152.
                if (side == 0) MathUtil.fillArc(x - 3, y - (frame >> 1), 6, frame, 0, 360);
                else MathUtil.fillArc(x - (frame >> 1), y - 3, frame, 6, 0, 360);
                break;
        }
    }

    /**
     * Zero counts as positive, so heading 0 steps and draws toward increasing x.
     */
    private static int sign(int value) {
        if (value < 0) return -1;
        else return 1;
    }

    Entity() {}
}
