/**
 * Holds every moving game object in three doubly linked lists, one per section index, and drives
 * them through numbered update codes: 0 enters a state, 1 leaves it, 4 ticks and 6 draws.
 * updateList applies a state change queued by queueAction at the start of a sprite's next pass,
 * runs code 0 once after the change, then code 4. drawList sends code 6. handleUpdate chooses the
 * behaviour from typeId: 0 is the player, with a state machine for running, jumping, sliding,
 * crashing and dropping; 1 is scenery that moves down the track; 2 is a short-lived effect. The
 * player's step moves it through 512-unit track segments at a speed set by depth, integrates jump
 * height and probes level object hitboxes to collect items or crash. Much of the jump, slide and
 * lane state is static and reached through ScaleTable.player, so those phases are shared by every
 * instance.
 */
final class Sprite
{

	/**
	 * Heads and tails of the three section lists. obtain links sprites in and unlink takes them
	 * out; each head and tail must match the chain of nextInList and prevInList links.
	 */
	private static Sprite[] sectionHeads = new Sprite[3];
	private static Sprite[] sectionTails = new Sprite[3];
	/**
	 * Per-section flag bits: 0x01 skips updating (updateList, and moveAll on section 2), 0x04
	 * skips drawing in drawList.
	 */
	private static int[] sectionFlags = new int[3];


	/**
	 * Walks section i in list order. For each sprite it first applies a pending state change: the
	 * old state gets code 1, then the state switches. Next it runs code 0 if the sprite has just
	 * entered a state, then the code 4 tick. For example, if the player in state 0 called
	 * queueAction(2) during its last tick, this pass runs code 1 for state 0, sets state 2, runs
	 * the slide setup (code 0) and ticks the slide (code 4).
	 */
	static void updateList(int i)
	{
		if ((sectionFlags[i] & 0x01) != 0)
		{
			return;
		}
		Sprite obj = sectionHeads[i];
		while (obj != null)
		{
			// The successor is read before the sprite is updated, because handleUpdate(4) may
			// unlink the sprite and clear its nextInList.
			Sprite temp = obj.nextInList;
			Sprite s = obj;
			// A pending change is applied before the tick, so the new state starts on the pass
			// after queueAction and ticks on that same pass.
			if (s.actionPending)
			{
				// A sprite that has never entered a state has previousState -1, so there is no
				// state for it to leave.
				if (s.previousState != -1) s.handleUpdate(1);
				s.actionPending = false;
				s.enterPending = true;
				// previousState keeps the state being left, and state takes the queued one.
				// pendingAction goes back to -1 so nothing stays queued.
				s.previousState = s.state;
				s.state = s.pendingAction;
				s.pendingAction = -1;
				s.actionTaken = false;
			}
			// enterPending is set whenever a state is entered. This way code 0 runs once, on the first
			// tick after the change.
			if (s.enterPending)
			{
				s.enterPending = false;
				s.handleUpdate(0);
			}
			obj.handleUpdate(4);
			obj = temp;
		}
	}

	/**
	 * Moves every section-2 sprite toward (x, y) at spd units per 1000 ms of frame time. Y steps
	 * at the full speed. The X step is scaled by diffX / diffY so both axes arrive together.
	 * Example: spd 1000 and frameTime 20 give a Y step of 20. A sprite 100 away in X and 50 in Y
	 * gets an X step of 1000*20*100/(50*1000) = 40.
	 */
	static void moveAll(int pri, int x, int y, int spd)
	{
		if ((sectionFlags[2] & 0x01) != 0)
		{
			return;
		}
		Sprite s = sectionHeads[2];
		while (s != null)
		{
			Sprite temp = s.nextInList;
			// diffY keeps the signed gap measured before the move. The checks below use its sign
			// to see whether the move overshot y.
			int diffY = 0;
			if (s.baseY < y)
			{
				diffY = y - s.baseY;
				s.baseY += spd * MathUtil.frameTime / 1000;
			} else if (s.baseY > y)
			{
				diffY = y - s.baseY;
				s.baseY -=(spd * MathUtil.frameTime / 1000);
			}
			// A sprite that started below y and ended above it, or the other way round, passed y
			// this tick, so it is pinned to y.
			if (diffY < 0 && s.baseY < y)
			{
				s.baseY = y;
			} else if (diffY > 0 && s.baseY > y)
			{
				s.baseY = y;
			}
			// From here diffY is a distance, which is the divisor for the X step. A sprite already
			// level with y moves along X alone, at spd.
			if (diffY < 0)
			{
				diffY = -diffY;
			}

			if (s.baseX < x)
			{
				int diffX = x - s.baseX;
				// When diffY is 0 the divisor becomes diffX, which cancels the ratio and leaves a
				// plain spd-based step. Overshoot is clamped just after.
				s.baseX += spd * MathUtil.frameTime * diffX / ((diffY != 0 ? diffY : diffX) * 1000);
				if (s.baseX > x)
				{
					s.baseX = x;
				}
			}
			else if (s.baseX > x)
			{
				int diffX = s.baseX - x;
				s.baseX -= spd * MathUtil.frameTime * diffX / ((diffY != 0 ? diffY : diffX) * 1000);
				if (s.baseX < x) s.baseX = x;
			}
			s = temp;
		}
	}

	/**
	 * Sends draw code 6 to each sprite of section pri in list order, so sprites later in the list
	 * are drawn after the earlier ones. The next link is read after the call, so a sprite that
	 * unlinked itself during code 6 would end the walk there.
	 */
	static void drawList(int pri)
	{
		if ((sectionFlags[pri] & 0x04) != 0)
		{
			return;
		}
		Sprite s = sectionHeads[pri];
		while (s != null)
		{
			s.handleUpdate(6);
			s = s.nextInList;
		}
	}

	/**
	 * Each unlink moves the section head to the next sprite, so each inner loop empties its list
	 * and stops.
	 */
	static void clearAll()
	{
		for (int i = 0; i < 3; i++)
			while (sectionHeads[i] != null)
				sectionHeads[i].unlink();
	}

	/**
	 * Returns the head of section 0, or null when that list is empty. Together with nextOf it
	 * walks that list.
	 */
	static Sprite findFirst(int pri)
	{
		if (0 >= sectionHeads.length)
		{
			return null;
		}
		return sectionHeads[0];
	}

	/**
	 * Null-tolerant successor, so a caller's loop ends cleanly at the end of the list or on a null
	 * start.
	 */
	static Sprite nextOf(Sprite obj)
	{
		if (obj == null)
		{
			return null;
		}
		return obj.nextInList;
	}

	/**
	 * Removes the sprite from its section in constant time. listIndex -1 marks a sprite that is in
	 * no list, which makes a second call a no-op. Clearing both links afterwards stops a removed
	 * sprite from leading a walk back into the list.
	 */
	final void unlink()
	{
		if (listIndex == -1)
		{
			return;
		}
		if (prevInList != null)
		{
			prevInList.nextInList = nextInList;
		}
		else
		{
			sectionHeads[listIndex] = nextInList;
		}
		if (nextInList != null)
		{
			nextInList.prevInList = prevInList;
		}
		else
		{
			sectionTails[listIndex] = prevInList;
		}
		listIndex = -1;
		nextInList = null;
		prevInList = null;
	}

	/**
	 * Builds a one-shot effect from animation set 43 in section 1 at x, y with offsetY -9. It
	 * plays the given animation once and is unlinked when the animation finishes. Only x, y and
	 * animation are taken from the arguments; the other arguments are replaced by fixed values.
	 */
	public static Sprite create(int x, int y, int z, int subType, int animation, int loop)
	{
	    return create(x, y, -9, 43, animation, true, 1, 0, 0, false, -1, -1, false, true, 1, true, 0);
	}

	/**
	 * Builds an effect at offset 0,0 that is drawn relative to the player's screen position, in
	 * section 1, using subType and animation. Because removeWhenDone is false, a positive lifetime
	 * decides when the type-2 tick unlinks it. recover uses this for set 46 with a 1000 ms
	 * lifetime.
	 */
	public static Sprite create(int x, int y, int z, int subType, int animation, int section, int delay, int lifetime, boolean followsPlayer)
	{
	    return create(0, 0, -10, subType, animation, true, 1, 0, 0, true, -1, lifetime, false, false, -1, true, 0);
	}

	/**
	 * Builds an effect from animation set 66 in section 2, the section that moveAll steers, with
	 * the given variant and animation. Its lifetime is fixed at 1000 ms and it is not removed
	 * early when its animation ends.
	 */
	public static Sprite create(int x, int y, int z, int subType, int variant, int animation, int section, int delay, int lifetime)
	{
	    return create(x, y, -1, 66, variant, animation, true, 2, 0, 0, false, -1, 1000, false, false, -1, true, 0);
	}

	/**
	 * Builds an effect from animation set 48 with the given variant, playing animation 0 once, in
	 * section 1. It is removed when the animation finishes. collect spawns these just above the
	 * player when a power-up is taken.
	 */
	public static Sprite create(int x, int y, int z, int subType, int variant, int animation, int loop)
	{
	    return create(x, y, -10, 48, variant, 0, true, 1, 0, 0, false, -1, -1, false, true, 1, true, 0);
	}

	/**
	 * Forwards to the full builder with variant 0. hasDisplay is passed as true whatever the
	 * caller gave.
	 */
	private static Sprite create(int x, int y, int z, int subType, int animation, boolean hasDisplay, int section, int dx, int dy, boolean followsPlayer, int extra, int lifetime, boolean alternate, boolean removeWhenDone, int loop, boolean doubleMove, int delay)
	{
	    return create(x, y, z, subType, 0, animation, true, section, 0, 0, followsPlayer, -1, lifetime, false, removeWhenDone, loop, doubleMove, delay);
	}

	/**
	 * Builds a section sprite (type 2). Its data slots are: 0 animation set, 1 animation, 2
	 * follows player, 3 has display, 4 lifetime in ms, 5 use alternate frames, 6 extra, 7 remove
	 * when finished, 8 apply dx/dy twice, 9 start delay in ms, 10 zero, 11 variant. The tick in
	 * handleUpdate reads these slots by index, so the layout must stay in step with it.
	 */
	private static Sprite create(int x, int y, int z, int subType, int variant, int animation, boolean hasDisplay, int section, int dx, int dy, boolean followsPlayer, int extra, int lifetime, boolean alternate, boolean removeWhenDone, int loop, boolean doubleMove, int delay)
	{
		// obtain inserts the sprite into the section list while its offsetY is still 0. The z
		// written just below does not move the sprite to another list position.
		Sprite createdSprite = spawned = obtain(2, section);
		createdSprite.baseX = x;
		createdSprite.baseY = y;
		createdSprite.offsetY = z;
		// animTimer counts elapsed ms toward the data[4] lifetime in the type-2 tick. It starts at
		// 1 for sprites with a display and at 0 otherwise.
		createdSprite.animTimer = hasDisplay ? 1 : 0;
		createdSprite.data = new int[12];
		createdSprite.data[2] = followsPlayer ? 1 : 0;
		createdSprite.data[1] = animation;
		createdSprite.data[0] = subType;
		createdSprite.data[3] = hasDisplay ? 1 : 0;
		createdSprite.data[4] = lifetime;
		createdSprite.data[5] = alternate ? 1 : 0;
		createdSprite.data[6] = extra;
		createdSprite.data[7] = removeWhenDone ? 1 : 0;
		createdSprite.data[8] = doubleMove ? 1 : 0;
		createdSprite.data[9] = delay;
		createdSprite.data[10] = 0;
		createdSprite.data[11] = variant;

		// Only a sprite with a display gets a Display object. Sprites without one are drawn
		// straight from the animation set in handleUpdate.
		if (createdSprite.data[3] > 0)
		{
			createdSprite.display = new Display(ScaleTable.animations[subType], createdSprite.baseX, createdSprite.baseY);
			createdSprite.display.setAnimation(animation, loop);
			createdSprite.display.setVariant(variant);
		}
		createdSprite.dx = dx;
		createdSprite.dy = dy;
		// drawX and drawY are base plus offset. The type-2 tick recomputes them each tick and adds
		// dx and dy a second time when data[8] is set.
		createdSprite.drawX = createdSprite.baseX;
		createdSprite.drawY = createdSprite.baseY;
		createdSprite.drawX += createdSprite.dx;
		createdSprite.drawY += createdSprite.dy;
		return createdSprite;
	}

	/**
	 * Player behaviour, chosen by state and update code. State 0 runs and takes input. State 1
	 * raises and then lowers baseY through three phases. State 2 sinks, waits and rises. State 3
	 * is handled by updateIdle and state 5 by updateDrop. State 4 lets speed run down and ends the
	 * run after 2000 ms on the ground. Each state runs code 0 for setup, code 4 for the tick, code
	 * 6 to draw and, for some states, code 1 on leaving.
	 */
	private void updatePlayer(int updateType)
	{
		switch(state)
		{
		case 0:
			if(updateType == 0)
			{
				// Entering the run state pulls the camera back to the base height. Animation 0 is
				// set unless animation 14, the landing animation, is still showing; that one is
				// left to finish and is swapped for 0 by the isFinished check in the tick.
				ScaleTable.moveCamera(false, Viewport.baseY, ScaleTable.cameraSpeed);
				ScaleTable.player.data[1] = 0;
				if(ScaleTable.player.display.getAnimation() != 14)
				{
					ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], -1);
				}
			}

			if(updateType == 4)
			{
				ScaleTable.pollInput();
				// Input 1 queues state 1 and input 3 queues state 2, both skipped in alt mode.
				// Inputs 2 and 4 start a lane change toward the higher or lower lane. When the
				// probe for that neighbouring lane found an obstacle (hitRight or hitLeft), the
				// input is left uncleared. Input 5 pauses when pausing is allowed.
				switch(ScaleTable.inputAction)
				{
				case 1:
					if (!ScaleTable.altMode) queueAction(1);
					ScaleTable.clearInput();
					break;
				case 2:
					if (!hitRight)
					{
						startLaneChange(false);
						ScaleTable.clearInput();
					}
					break;
				case 3:
					if (!ScaleTable.altMode) queueAction(2);
					ScaleTable.clearInput();
					break;
				case 4:
					if (!hitLeft)
					{
						startLaneChange(true);
						ScaleTable.clearInput();
					}
					break;
				case 5:
					if (ScaleTable.canPause())
					{
						ScaleTable.setPaused(true);
						ScaleTable.clearInput();
					}
					break;
				}
				scrollTo(MathUtil.frameTime);

				applyStep(ScaleTable.frameDelta);

				// Looping animations are restarted here once a one-shot animation, such as lane
				// change animation 15 or 16, has finished.
				if(display.isFinished())
				{
					display.setAnimation(0, -1);
				}

				// Animation speed: 1.5x frame time during a speed-up and 2/3 during a slow-down.
				// For animations 0 and 23 it is otherwise a percentage that runs from config[74]
				// at depth <= config[0] to config[75] at depth >= config[3], interpolated in
				// between. Example: config[0]=1000, config[3]=3000, config[74]=100, config[75]=200
				// and depth 2000 give 150, so a 20 ms frame advances the animation by 30 ms.
				if(display != null)
				{
					// animation speed follows the boost timers, or the depth while running
					display.update(ScaleTable.speedUpTimer > 0 ? 3 * MathUtil.frameTime / 2 : (ScaleTable.slowDownTimer > 0 ? 2 * MathUtil.frameTime / 3 : (display.getAnimation() == 0 || display.getAnimation() == 23 ? (MathUtil.frameTime * (depth >= ScaleTable.config[3][0] ? ScaleTable.config[75][0] : depth <= ScaleTable.config[0][0] ? ScaleTable.config[74][0] : ScaleTable.config[74][0] + (depth - ScaleTable.config[0][0]) * (ScaleTable.config[75][0] - ScaleTable.config[74][0]) / (ScaleTable.config[3][0] - ScaleTable.config[0][0]))) / 100 : MathUtil.frameTime)));
				}
			}

			if(updateType == 6)
			{
				drawSprite(screenX, screenY);
			}
			break;
		case 1:
			if(updateType == 0)
			{
				// Jump setup. The camera rises by half the elevation, data[5] becomes the per-tick
				// vertical factor 10, jumpSpeed is loaded from config[33] and jumping makes step
				// integrate elevation. The phases then run phaseStarted, phaseEnded, returning.
				// jumpEndAction 0 means the run state follows the jump. gameFlag is set here and
				// is checked by the leave code.
				ScaleTable.moveCamera(false, Viewport.baseY + (ScaleTable.player.elevation / 2), 2000);
				if(!ScaleTable.altMode)
				{
					ScaleTable.player.data[1] = 8;
				}
				jumpEndAction = 0;
				ScaleTable.player.data[5] = 10;
				ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], 1);
				phaseStarted = true;
				returning = false;
				phaseEnded = false;
				ScaleTable.player.hoverPending = true;
				jumpSpeed = ScaleTable.config[33][0];
				jumping = true;
				if(ScaleTable.skin != 1)
				{
					ScaleTable.playSound(6, false);
				}
				else
				{
					ScaleTable.playSound(46, false);
				}
				gameFlag = true;
			}

			if(updateType == 4)
			{
				// When none of the three phase flags is set, the jump is over and the follow-up
				// state is queued. Until updateList applies it, each tick repeats the call with
				// the same value.
				if(!phaseStarted && !phaseEnded && !returning)
				{
					if(ScaleTable.altMode)
					{
						ScaleTable.vibrate(400, 40);
					}
					queueAction(jumpEndAction);
				}
				ScaleTable.pollInput();
				switch(ScaleTable.inputAction)
				{
				case 1:
					// Pressing up after the peak sets jumpEndAction to 1, which queues state 1 again when
					// the jump ends.
					if(phaseEnded || returning)
					{
						jumpEndAction = 1;
					}
					break;
				case 2:
					startLaneChange(false);
					break;
				case 3:
					queueAction(5);
					break;
				case 4:
					startLaneChange(true);
					break;
				}
				ScaleTable.clearInput();

				scrollTo(MathUtil.frameTime);

				// Ascent. data[5] shrinks by speed*2/10 (minimum 1) and baseY drops by
				// data[5]*speed. With frameTime 50, speed is 5 and the decrement is 1: data[5]
				// becomes 9 and baseY drops by 45. With frameTime 40, speed*2/10 is 0, so data[5]
				// stays 10. The ascent ends once jumpSpeed, lowered by gravity in step, is 6000 or
				// less; baseY is then pinned to 6500.
				if(phaseStarted)
				{
					int speed = MathUtil.frameTime / 10;
					ScaleTable.player.data[5] -= (speed*2/10);
					ScaleTable.player.data[5] = MathUtil.max(ScaleTable.player.data[5], 1);
					int altbaseY = ScaleTable.player.baseY - (ScaleTable.player.data[5] * speed);
					if(ScaleTable.player.jumpSpeed <= 6000)
					{
						phaseStarted = false;
						phaseEnded = true;
						if(!ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(10, 1);
						}
						ScaleTable.player.baseY = 6500;
						ScaleTable.player.data[5] = 10;
					}
					else
					{
						ScaleTable.player.baseY = altbaseY;
						if(ScaleTable.player.display.isFinished() && !ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(9, -1);
						}
					}
				}
				else if(phaseEnded)
				{
					// Top of the jump. The first time jumpSpeed reaches 0 or below, it is held at
					// 0 and airTime is loaded from config[18]. step skips gravity while airTime is
					// positive, which gives a short hover. The descent phase starts once jumpSpeed
					// is -100 or lower.
					if(ScaleTable.player.hoverPending && ScaleTable.player.jumpSpeed <= 0)
					{
						ScaleTable.player.hoverPending = false;
						ScaleTable.player.jumpSpeed = 0;
						ScaleTable.player.airTime = ScaleTable.config[18][0];
					}
					if(ScaleTable.player.jumpSpeed <= -100)
					{
						phaseEnded = false;
						returning = true;
						if(!ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(12, 1);
						}
					}
					else
					{
						if(ScaleTable.player.display.isFinished() && !ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(11, -1);
						}
					}
				}
				else if(returning)
				{
					// Descent mirrors the ascent with baseY growing. It ends when step has brought
					// elevation back to 0. baseY then snaps to groundY, the landing animation
					// plays and a set-43 effect and sound 7 are spawned.
					int speed = MathUtil.frameTime / 10;
					ScaleTable.player.data[5] -= (speed*2/10);
					ScaleTable.player.data[5] = MathUtil.max(ScaleTable.player.data[5], 1);
					int altbaseY = ScaleTable.player.baseY + (ScaleTable.player.data[5] * speed);
					if(ScaleTable.player.atGround())
					{
						returning = false;
						ScaleTable.player.baseY = ScaleTable.groundY;
						ScaleTable.player.data[5] = 10;
						if (!ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(14, 1);
						}
						create(ScaleTable.player.screenX, ScaleTable.player.screenY, -9, 43, 0, 1);
						ScaleTable.playSound(7, false);
					}
					else
					{
						ScaleTable.player.baseY = altbaseY;
						if(ScaleTable.player.display.isFinished() && !ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(13, 1);
						}
					}
				}

				applyStep(ScaleTable.frameDelta);

				if(display != null)
				{
					display.update(MathUtil.frameTime);
				}
				// The camera is moved again after step so it follows the elevation just computed.
				ScaleTable.moveCamera(false, Viewport.baseY + (ScaleTable.player.elevation / 2), 2000);
			}
			if(updateType == 6)
			{
				drawSprite(screenX, screenY);
			}
			// On leaving the jump, pendingSoundTicks is set to 1 if passObject cleared gameFlag
			// during the jump. The collision pass in step then fires event 4 a few steps later.
			if(updateType == 1)
			{
				ScaleTable.moveCamera(false, Viewport.baseY, 2000);

				if (!gameFlag) pendingSoundTicks = 1;
			}
			break;
		case 2:
			if(updateType == 0)
			{
				// Slide setup: the camera is lowered by 150, landingAction 0 returns to running
				// afterwards, the fall phase starts and shadow animation 3 is shown.
				ScaleTable.moveCamera(false, Viewport.baseY - 150, 800);
				ScaleTable.player.data[1] = 5;
				landingAction = 0;
				// data[5] starts as the slide's descent speed and grows by 7 per tick in
				// updateSlide.
				ScaleTable.player.data[5] = ScaleTable.player.speed;
				ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], 1);
				shouldFall = true;
				shouldWait = false;
				shouldRise = false;
				ScaleTable.playSound(8, false);
				ScaleTable.shadow.setAnimation(3, -1);
			}

			if(updateType == 4)
			{
				// When all three slide flags are clear, the slide is over. The shadow is restored
				// and landingAction is queued: 0 to run, or 2 if input 3 was pressed during the
				// slide, which slides again.
				if(!shouldFall && !shouldWait && !shouldRise)
				{
					ScaleTable.shadow.setAnimation(1, -1);
					queueAction(landingAction);
				}
				ScaleTable.pollInput();
				switch(ScaleTable.inputAction)
				{
				// Input 1 during a slide queues a jump; data[5] and phaseStartTime are changed
				// along with it.
				case 1:
					ScaleTable.player.data[5] += 7;
					queueAction(1);
					phaseStartTime = 0;
					break;
				case 2:
					startLaneChange(false);
					break;
				case 3:
					landingAction = 2;
					break;
				case 4:
					startLaneChange(true);
					break;
				}
				ScaleTable.clearInput();
				scrollTo(MathUtil.frameTime);
				updateSlide();

				applyStep(ScaleTable.frameDelta);

				if(display != null)
				{
					display.update(MathUtil.frameTime);
				}

			}
			if(updateType == 6)
			{
				// Effects are drawn before the player so the player covers them.
				ScaleTable.effects.draw();
				drawSprite(screenX, screenY);
			}
			if(updateType == 1)
			{
				ScaleTable.moveCamera(false, Viewport.baseY, 800);
			}
			break;
		case 3:
			updateIdle(updateType);
			break;
		case 4:
			if(updateType == 0)
			{
				// Entering state 4 clears the timer and any upward jump speed, so the player can
				// only come down. Animation 41 plays and the shadow is hidden.
				idleTimer = 0;
				if(jumpSpeed > 0)
				{
					jumpSpeed = 0;
				}
				ScaleTable.player.data[1] = 41;
				ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], 1);
				ScaleTable.shadow.setAnimation(-1, -1);
			}

			if(updateType == 4)
			{
				// depth falls by 2*frameTime per tick and setDepth stops it at 0. step runs
				// without collision probes and with half gravity. After 2000 ms of accumulated
				// time on the ground, the run ends, unless a shield was used or this is a bonus
				// stage, in which case recover restarts running.
				setDepth(depth - 2 * MathUtil.frameTime);
				step(ScaleTable.frameDelta, false, true);
				if(ScaleTable.player.atGround())
				{
					idleTimer += MathUtil.frameTime;
					if(idleTimer >= 2000)
					{
						if(!ScaleTable.shieldUsed && !ScaleTable.bonusStage)
						{
							ScaleTable.gameOver();
						}
						else
						{
							recover();
						}
					}
				}

				if(display != null)
				{
					display.update(MathUtil.frameTime);
				}
			}

			if(updateType == 6)
			{
				drawSprite(screenX, screenY);
			}
			break;
		case 5:
			updateDrop(updateType);
			break;
		}
	}

	/**
	 * Builds the player as a type-0 sprite in section 0. The data slots are: 0 animation set, 1
	 * current animation, 3 current lane, 4 target lane (both 1, the middle lane) and 5 vertical
	 * speed factor 10. The position and size arguments are not used; the sprite starts on segment
	 * 1 at fraction 256 of level 0 with zero depth. ScaleTable.player is not set here.
	 */
	public static Sprite create(int depth, int x, int y, int subType, int speed, int baseScale, int motion, boolean loop)
	{
		Sprite createdSprite = spawned = obtain(0, 0);
		createdSprite.baseX = 0;
		createdSprite.baseY = 0;
		createdSprite.offsetY = 0;
		createdSprite.speed = ScaleTable.config[20][0];
		createdSprite.data = new int[6];
		createdSprite.data[1] = 0;
		createdSprite.data[0] = subType;
		createdSprite.data[2] = 1;
		createdSprite.data[3] = 1;
		createdSprite.data[4] = 1;
		createdSprite.data[5] = 10;
		createdSprite.display = new Display(ScaleTable.animations[subType], createdSprite.baseX, createdSprite.baseY);
		createdSprite.display.setAnimation(0, -1);
		createdSprite.display.setVariant(ScaleTable.skin);
		createdSprite.dx = 0;
		createdSprite.dy = 0;
		createdSprite.drawX = createdSprite.baseX;
		createdSprite.drawY = createdSprite.baseY;
		createdSprite.drawX += createdSprite.dx;
		createdSprite.drawY += createdSprite.dy;
		Sprite obj = createdSprite;
		// The static scrolling flag is cleared so a new player does not begin with a pending level
		// switch.
		scrolling = false;

		final int halfWidth = ScaleTable.trackWidth >> 1;
		final int initialX = MathUtil.fromFixed((MathUtil.toFixed(-halfWidth + halfWidth) >> 1) * ScaleTable.halfTrackWidth);

		Sprite sprite = obj;
		// reset moves forward one segment. frameIndex and frameFraction are then set directly, and
		// advanceFrames(0) only runs the end-of-move segment check at that spot without moving.
		sprite.reset();
		sprite.routeIndex = 0;
		sprite.targetSpeed = 0;
		sprite.offsetX = initialX;
		sprite.cycleIndex = 0;
		sprite.frameIndex = 1;
		sprite.frameFraction = 256;
		sprite.advanceFrames(0);
		sprite.targetSpeed = 0;
		sprite.lastFrame = sprite.frameIndex;
		sprite.elevation = 0;
		sprite.jumpSpeed = 0;
		sprite.setDepth(0);
		sprite.stepDelta = 0;
		sprite.dead = false;
		sprite.initialized = true;

		MathUtil.randomInt(0, 2);

		sprite.jumping = false;
		sprite.levelIndex = 0;

		obj.setDepth(0);
		obj.scoreTimer = 0;
		obj.peakReached = false;
		obj.tally = 0;

		ScaleTable.clearInput();
		return createdSprite;
	}

	/**
	 * Starts a lane change only when none is under way, that is when data[3] equals data[4]. Lanes
	 * are 0 to 2: isDown false moves to the next higher index and true to the next lower. Asking
	 * to move past lane 0 or lane 2 changes nothing. A change sets data[4], raises event 11 and,
	 * in the run state, plays animation 16 (up) or 15 (down), or 2 or 1 in alt mode. targetLaneX
	 * is recomputed afterwards even when nothing changed.
	 */
	private static void startLaneChange(boolean isDown)
	{
		if (ScaleTable.player.data[3] != ScaleTable.player.data[4])
		{
			return;
		}
		else
		{
			switch(ScaleTable.player.data[3])
			{
			case 0:
				if(!isDown)
				{
					ScaleTable.addEvent(11);
					ScaleTable.notifyEvent(11);
					ScaleTable.player.data[4] = 1;
					if (ScaleTable.player.state == 0)
					{
						if (ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(2, 1);
						}
						else
						{
							ScaleTable.player.display.setAnimation(16, 1);
						}
					}
					ScaleTable.playSound(42, false);
				}
				break;
			case 1:
				if (isDown)
				{
					ScaleTable.addEvent(11);
					ScaleTable.notifyEvent(11);
					ScaleTable.player.data[4] = 0;
					if (ScaleTable.player.state == 0)
					{
						if (ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(1, 1);
						}
						else
						{
							ScaleTable.player.display.setAnimation(15, 1);
						}
					}
				}
				else
				{
					ScaleTable.addEvent(11);
					ScaleTable.notifyEvent(11);
					ScaleTable.player.data[4] = 2;
					if(ScaleTable.player.state == 0)
					{
						if(ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(2, 1);
						}
						else
						{
							ScaleTable.player.display.setAnimation(16, 1);
						}
					}
				}
				ScaleTable.playSound(42, false);
				break;
			case 2:
				if(isDown)
				{
					ScaleTable.addEvent(11);
					ScaleTable.notifyEvent(11);
					ScaleTable.player.data[4] = 1;
					if(ScaleTable.player.state == 0)
					{
						if(ScaleTable.altMode)
						{
							ScaleTable.player.display.setAnimation(1, 1);
						}
						else
						{
							ScaleTable.player.display.setAnimation(15, 1);
						}
					}
					ScaleTable.playSound(42, false);
				}
				break;
			}

			targetLaneX = laneCenterX(ScaleTable.player.data[4]);
			return;
		}
	}
	
	/**
	 * Slides the player's offsetX toward targetLaneX at speed * delta per tick. On reaching or passing
	 * the target it snaps there and commits the lane by setting data[3] to data[4].
	 */
	private static void scrollTo(int delta)
	{
		if(ScaleTable.player.data[3] != ScaleTable.player.data[4])
		{
			// Worked example: speed 3 and delta 20 move 60 units per tick. Going from 0 toward 200
			// gives 60, 120, 180, then 240 would pass the target, so offsetX snaps to 200 and the
			// lane is committed.
			boolean movingDown = ScaleTable.player.data[4] < ScaleTable.player.data[3];
			int speed = movingDown ? -ScaleTable.player.speed * delta : ScaleTable.player.speed * delta;
			if(movingDown)
			{
				if(ScaleTable.player.offsetX + speed > targetLaneX)
				{
					ScaleTable.player.offsetX += speed;
				}
				else
				{
					ScaleTable.player.offsetX = targetLaneX;
					ScaleTable.player.data[3] = ScaleTable.player.data[4];
				}
			}
			else
			{
				if(ScaleTable.player.offsetX + speed < targetLaneX)
				{
					ScaleTable.player.offsetX += speed;
				}
				else
				{
					ScaleTable.player.offsetX = targetLaneX;
					ScaleTable.player.data[3] = ScaleTable.player.data[4];
				}
			}
		}
	}

	/**
	 * Splits the track width 2*halfTrackWidth into three lanes and returns the centre of one. With
	 * halfTrackWidth 300, each lane is 200 wide and the centres are -200, 0 and 200 for lanes 0, 1
	 * and 2.
	 */
	private static int laneCenterX(int lane)
	{
		int laneWidth = (ScaleTable.halfTrackWidth << 1) / 3;
		return -ScaleTable.halfTrackWidth + laneWidth * lane + laneWidth / 2;
	}

	/**
	 * Negates the position and buckets it by lane width. With halfTrackWidth 300 the lane width is
	 * 200: position -100 gives 100, which is lane 2; -300 gives 300, lane 1; -500 gives 500, lane
	 * 0; 0 gives lane 2.
	 */
	public static int laneAt(int positionInScreen)
	{
		int laneStart = (ScaleTable.halfTrackWidth << 1) / 3;
		positionInScreen = -positionInScreen;
		if(positionInScreen < laneStart)
		{
			return 2;
		}
		if(positionInScreen < laneStart << 1)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * A full step: collision probes on and forward motion on.
	 */
	private void applyStep(int delta)
	{
		step(delta, true, true);
	}

	/**
	 * One physics step of delta ms. When advance is set, it updates depth, moves along the track
	 * and adds to the distance totals. While jumping, it applies gravity and elevation. It then
	 * clamps offsetX, eases targetSpeed toward the camera angle and, when checkHits is set, probes
	 * the level objects near the player.
	 */
	private void step(int delta, boolean checkHits, boolean advance)
	{
		lastStep = 0;
		if (advance)
		{
			Sprite sprite = this;
			lastFrame = sprite.frameIndex;
			// Above the cap config[3] and without a speed-up, depth decays by
			// config[65]*delta/config[66] per step, so a boost eases back down to the cap.
			if (sprite.depth > ScaleTable.config[3][0] && ScaleTable.speedUpTimer == 0)
			{
				sprite.depth -= ScaleTable.config[65][0] * delta / ScaleTable.config[66][0];
			}

			// Every 500 ms of step time outside a bonus stage, depth grows by half of config[1],
			// or half of config[2] after recover set peakReached, and never passes config[3]. A
			// new maximum in peakDepth clears peakReached, which switches growth back to
			// config[1]. Example: config[1]=200 adds 100 every 500 ms.
			sprite.scoreTimer += delta;
			if (sprite.scoreTimer >= 500)
			{
				sprite.scoreTimer -= 500;
				if (sprite.depth < ScaleTable.config[3][0] && !ScaleTable.bonusStage)
				{
					if (sprite.peakReached)
					{
						sprite.depth += ScaleTable.config[2][0] / 2;
					}
					else
					{
						sprite.depth += ScaleTable.config[1][0] / 2;
					}

					if (sprite.depth > ScaleTable.config[3][0])
					{
						sprite.depth = ScaleTable.config[3][0];
					}
				}
				if (sprite.depth > sprite.peakDepth)
				{
					sprite.peakDepth = sprite.depth;
					sprite.peakReached = false;
				}
			}

			// The speed-up adds config[63] once, on the first step after it starts, and takes the
			// same amount off when its timer runs out. The slow-down below mirrors this with
			// config[65].
			if (ScaleTable.speedUpTimer > 0)
			{
				if (ScaleTable.speedUpStarted)
				{
					sprite.depth += ScaleTable.config[63][0];
					ScaleTable.speedUpStarted = false;
				}

				if (ScaleTable.speedUpTimer > 0 && (ScaleTable.speedUpTimer -= delta) <= 0)
				{
					ScaleTable.speedUpTimer = 0;
					sprite.depth -= ScaleTable.config[63][0];
				}
			}
			if (ScaleTable.slowDownTimer > 0)
			{
				if (ScaleTable.slowDownStarted)
				{
					sprite.depth -= ScaleTable.config[65][0];
					ScaleTable.slowDownStarted = false;
				}

				if (ScaleTable.slowDownTimer > 0 && (ScaleTable.slowDownTimer -= delta) <= 0)
				{
					ScaleTable.slowDownTimer = 0;
					sprite.depth += ScaleTable.config[65][0];
				}
			}
			// stepDelta is depth units per 1000 ms of delta. A delta of 0 or less is counted as 1
			// ms. Example: depth 2000 and delta 20 give 40 track units, about 13 steps per
			// 512-unit segment. When frozen, the distance totals still grow but the position does
			// not.
			int fw = delta;
			if (fw <= 0)
			{
				fw = 1;
			}
			sprite.setDepth(sprite.depth);
			if (ScaleTable.fixedSpeedMode)
			{
				sprite.stepDelta = fw * ScaleTable.fixedSpeed / 1000;
			}
			else
			{
				sprite.stepDelta = fw * sprite.depth / 1000;
			}
			if (!ScaleTable.frozen)
			{
				sprite.advanceFrames(sprite.stepDelta);
			}

			ScaleTable.lastStepDistance = sprite.stepDelta;
			ScaleTable.totalDistance += sprite.stepDelta;
			ScaleTable.sessionDistance += sprite.stepDelta;
			if (!ScaleTable.bonusStage)
			{
				ScaleTable.distance += sprite.stepDelta;
			}
			else
			{
				ScaleTable.bonusDistance += sprite.stepDelta;
			}
		}
		// Gravity config[32]*delta lowers jumpSpeed each step. It is suspended while the hover
		// time airTime is positive and halved when collisions are off, which is the case in states
		// 3 and 4.
		if(jumping)
		{
			if (checkHits)
			{
				if (airTime > 0)
				{
					airTime -= delta;
				}
				else
				{
					jumpSpeed -= delta * ScaleTable.config[32][0];
				}
			}
			else
			{
				jumpSpeed -= delta * ScaleTable.config[32][0] / 2;
			}
			// elevation is the height above the ground. Going below zero means landing, which ends
			// the jump with all motion cleared.
			elevation += MathUtil.fromFixed(jumpSpeed) * delta / 10;
			if(elevation < 0)
			{
				jumping = false;
				jumpSpeed = 0;
				elevation = 0;
			}
		}

		// Keeps the lateral offset within the track half-width plus the margin on each side.
		if(offsetX >= ScaleTable.halfTrackWidth + ScaleTable.trackMargin)
		{
			offsetX = ScaleTable.halfTrackWidth + ScaleTable.trackMargin;
		}
		else if(offsetX <= -(ScaleTable.halfTrackWidth + ScaleTable.trackMargin))
		{
			offsetX = -(ScaleTable.halfTrackWidth + ScaleTable.trackMargin);
		}
		Sprite sprite = this;
		// targetSpeed moves toward ScaleTable.cameraAngle by delta*5/180 per step and stops on
		// reaching it. Integer division makes that step 0 for delta below 36. If the gap measured
		// before this step exceeds maxAngleLag, the camera angle is pulled to within maxAngleLag
		// of targetSpeed.
		int j = sprite.targetSpeed - ScaleTable.cameraAngle;
		if(j > 0)
		{
			sprite.targetSpeed -= delta * 5 / 180;
			if(sprite.targetSpeed < ScaleTable.cameraAngle)
			{
				sprite.targetSpeed = ScaleTable.cameraAngle;
			}
		}
		else if(j < 0)
		{
			sprite.targetSpeed += delta * 5 / 180;
			if (sprite.targetSpeed > ScaleTable.cameraAngle)
			{
				sprite.targetSpeed = ScaleTable.cameraAngle;
			}
		}

		if(j > ScaleTable.maxAngleLag)
		{
			ScaleTable.cameraAngle = sprite.targetSpeed - ScaleTable.maxAngleLag;
		}
		else if(j < -ScaleTable.maxAngleLag)
		{
			ScaleTable.cameraAngle = sprite.targetSpeed + ScaleTable.maxAngleLag;
		}
		if (checkHits)
		{
			// The four hit flags are cleared on every checked step and rebuilt as an OR over all
			// objects found. scrollTo, startLaneChange's callers, updateSlide and passObject read
			// them until the next step.
			if (sprite.initialized)
			{
				sprite.hitLeft = false;
				sprite.hitMid = false;
				sprite.hitRight = false;
				sprite.hitCenter = false;

				// close to the end of a segment the next segment is checked too
				final boolean twoSegments = sprite.frameFraction + 50 > 512;
				// With frameFraction 480, 480+50 > 512, so both the current segment and the next
				// are checked. Segments past slotCount are skipped rather than wrapped to segment
				// 0.
				for (int k = 0; k <= (twoSegments ? 1 : 0); k++)
				{
					final boolean firstFrame = k == 0;
					final int frameNumber = sprite.frameIndex + k;
					if (frameNumber >= ScaleTable.slotCount) break;

					// Each segment owns cellsPerSlot consecutive cells. The index starts one
					// before and is pre-incremented, so with 4 cells, segment 3 reads cells 12 to
					// 15.
					int entryIndex = frameNumber * ScaleTable.cellsPerSlot - 1;
					for (int cI = 0; cI < ScaleTable.cellsPerSlot; cI++)
					{
						int element = ScaleTable.levels[sprite.levelIndex].cellTiles[++entryIndex];
						final int entryType = ScaleTable.cellKind(element);

						final boolean ignored = ScaleTable.ignoreType12 && entryType == 12;
						// Only cells of kind 1 carry an object index. From the object row, slot
						// [1] selects the hitbox, [5] the lateral position and [6] the base
						// height.
						if (entryType != 3 && !ignored && entryType == 1)
						{
							final int entryLevelIndex = ScaleTable.entryObject(element);

							final int entryImageIndex = ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][1];
							final int entryX = ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][5];
							final int entryHeight = ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][6];

							if (ScaleTable.hitboxes[entryImageIndex] != null)
							{
								// test the lane on one side by moving there for the check
								boolean leftHit;
								// Lane 0 has no lower neighbour, so hitLeft is only probed from
								// lanes 1 and 2, at the centre of lanes 0 and 1.
								if (sprite.data[3] == 0)
								{
									leftHit = false;
								}
								else
								{
									// The probes move offsetX and elevation temporarily because
									// hitsBox reads them. They must be restored before the next
									// probe.
									int savedOffset = sprite.offsetX;
									if (sprite.data[3] == 1) sprite.offsetX = laneCenterX(0);
									else if (sprite.data[3] == 2) sprite.offsetX = laneCenterX(1);
									boolean hit = sprite.hitsBox(rectB, entryImageIndex, entryX, entryHeight, false);
									sprite.offsetX = savedOffset;
									// hitKind keeps only the obstacle kinds, so pickups in a
									// neighbouring lane never block a lane change.
									leftHit = entryLevelIndex == -1 ? hit : hit && hitKind(ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][0]);
								}
								sprite.hitLeft |= leftHit;

								// test somewhat lower than the current height
								int savedElevation = sprite.elevation;
								sprite.elevation -= 100;
								boolean midHit = sprite.hitsBox(rectB, entryImageIndex, entryX, entryHeight, false);
								sprite.elevation = savedElevation;
								// hitMid records an obstacle 100 above ground-relative height
								// below the player; updateSlide keeps the player down while it is
								// set. hitCenter probes at ground height, and passObject uses it
								// for objects cleared during a jump.
								sprite.hitMid |= entryLevelIndex == -1 ? midHit : midHit && hitKind(ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][0]);

								// test at ground height
								savedElevation = sprite.elevation;
								sprite.elevation = 0;
								boolean centerHit = sprite.hitsBox(rectB, entryImageIndex, entryX, entryHeight, false);
								sprite.elevation = savedElevation;
								sprite.hitCenter |= entryLevelIndex == -1 ? centerHit : centerHit && hitKind(ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][0]);

								// The contact test uses the real offsetX and elevation and fills
								// rectA, which keeps it apart from the probe results in rectB.
								boolean touched = sprite.hitsBox(rectA, entryImageIndex, entryX, entryHeight, false);

								// test the lane on the other side
								boolean rightHit;
								if (sprite.data[3] == 2)
								{
									rightHit = false;
								}
								else
								{
									int savedOffset = sprite.offsetX;
									if (sprite.data[3] == 0) sprite.offsetX = laneCenterX(1);
									else if (sprite.data[3] == 1) sprite.offsetX = laneCenterX(2);
									boolean hit = sprite.hitsBox(rectB, entryImageIndex, entryX, entryHeight, false);
									sprite.offsetX = savedOffset;
									rightHit = entryLevelIndex == -1 ? hit : hit && hitKind(ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][0]);
								}
								sprite.hitRight |= rightHit;

								// A live object (slot [7] equal to 0) of some kinds only counts in
								// certain states: kind 14 only in state 0, kinds 15, 16 and 21 in
								// any state but 1, and kind 17 only in states 0 and 1.
								if (touched)
								{
									boolean allowed = true;
									final int entryAction = ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][0];
									final int objectCollision = ScaleTable.levels[sprite.levelIndex].sprites[entryLevelIndex][7];
									if (objectCollision == 0)
									{
										switch (entryAction)
										{
										case 14:
											allowed = sprite.state == 0;
											break;
										case 15:
										case 21:
											allowed = sprite.state != 1;
											break;
										case 16:
											allowed = sprite.state != 1;
											break;
										case 17:
											allowed = sprite.state == 0 || sprite.state == 1;
											break;
										}
									}
									touched = allowed;
								}

								// A contact calls collect, passing whether this is the current
								// segment; that becomes the resetFraction of a crash. Without
								// contact, passObject runs only on the first step that arrives on
								// a new current segment, because lastCheckedSegment is updated at
								// the end of each checked step.
								if(touched)
								{
									sprite.collect(entryLevelIndex, frameNumber, firstFrame);
								}
								else if(frameNumber == sprite.frameIndex && ScaleTable.lastCheckedSegment != sprite.frameIndex)
								{
									sprite.passObject(entryLevelIndex);
								}
							}
						}
					}
				}

				// This counter is started at 1 by the jump's leave code and grows once per checked
				// step. Event 4 fires when it reaches 5, four steps later. Entering state 3
				// cancels it.
				if (pendingSoundTicks > 0)
				{
					if (ScaleTable.player.state == 3)
					{
						pendingSoundTicks = 0;
					}
					else
					{
						if (++pendingSoundTicks >= 5)
						{
							ScaleTable.addEvent(4);
							ScaleTable.notifyEvent(4);
							pendingSoundTicks = 0;
						}
					}
				}
				ScaleTable.lastCheckedSegment = sprite.frameIndex;
			}
		}

		if (ScaleTable.altMode)
		{
			ScaleTable.shake(1000, ScaleTable.cameraShift, 50, 0);
		}
	}

	/**
	 * Moves delta track units, where frameFraction stays within 0 to 511 of segment frameIndex and
	 * cycleIndex counts wraps past slotCount. Example: fraction 400 plus delta 300 gives 700,
	 * which crosses one segment and leaves fraction 188. For the layer-0 sprite, each segment
	 * crossed forward adds that segment's steps to ScaleTable.curveX and curveY.
	 */
	private void advanceFrames(int delta)
	{
		frameFraction += delta;
		while (frameFraction >= 512)
		{
			if (layer == 0)
			{
				ScaleTable.curveX += ScaleTable.levels[levelIndex].slotSteps[frameIndex];
				ScaleTable.curveY += ScaleTable.levels[levelIndex].slotDistances[frameIndex];
			}
			frameFraction -= 512;
			frameIndex++;
			if (frameIndex >= ScaleTable.slotCount)
			{
				cycleIndex++;
				frameIndex = 0;
			}

			// a segment of type 3 moves the track over to a neighbouring level
			if (layer == 0 && (scrolling || (delta > 0 && ScaleTable.levels[levelIndex].slotStates[frameIndex] == 3)))
			{
				// On a type-3 segment the player moves to a neighbouring level. Right of centre,
				// or at centre while scrolling is set, it goes to leftLevel and lane 0: the track
				// and offsetX shift by two lane widths and the offset is clamped to -laneWidth.
				// Example: laneWidth 200 and offsetX 200 give -200. Left of centre mirrors this
				// toward rightLevel and lane 2. Exactly at centre it crashes into state 3 and sets
				// scrolling, so the next crossing switches levels.
				int laneWidth = (ScaleTable.halfTrackWidth << 1) / 3;
				if ((offsetX == 0 && scrolling) || offsetX > 0)
				{
					levelIndex = ScaleTable.leftLevel;
					ScaleTable.shiftTrack(laneWidth * -2);
					offsetX -= laneWidth * 2;
					if (offsetX < -laneWidth)
					{
						offsetX = -laneWidth;
					}
					data[3] = 0;
					data[4] = 0;
					ScaleTable.trackOffset = ScaleTable.trackOffset - laneWidth * 2;
					if (ScaleTable.trackOffset < -laneWidth)
					{
						ScaleTable.trackOffset = -laneWidth;
					}
					ScaleTable.addEvent(16);
					ScaleTable.notifyEvent(16);
					scrolling = false;
				}
				else if(offsetX < 0)
				{
					levelIndex = ScaleTable.rightLevel;
					ScaleTable.shiftTrack(laneWidth * 2);
					offsetX += laneWidth * 2;
					if(offsetX > laneWidth)
						offsetX = laneWidth;
					data[3] = 2;
					data[4] = 2;
					ScaleTable.trackOffset = ScaleTable.trackOffset + laneWidth * 2;
					if(ScaleTable.trackOffset > laneWidth)
						ScaleTable.trackOffset = laneWidth;
					ScaleTable.addEvent(15);
					ScaleTable.notifyEvent(15);
					scrolling = false;
				}
				else
				{
					startCrash(3, true, 4);
					scrolling = true;
				}
			}
		}

		// Event 25 is added whenever a move ends on a type-4 segment, including a move of 0.
		if (ScaleTable.levels[levelIndex].slotStates[frameIndex] == 4)
		{
			ScaleTable.addEvent(25);
		}

		// Moving backwards walks segments down and wraps to the last segment of the previous
		// cycle, taking off the curvature that stepping forward over each segment added.
		for(; frameFraction < 0; frameFraction += 512)
		{
			frameIndex--;
			if (frameIndex < 0)
			{
				frameIndex = ScaleTable.slotCount - 1;
				cycleIndex--;
			}
			if (layer == 0)
			{
				ScaleTable.curveX -= ScaleTable.levels[levelIndex].slotSteps[frameIndex];
				ScaleTable.curveY -= ScaleTable.levels[levelIndex].slotDistances[frameIndex];
			}
		}
	}

	/**
	 * Draws the player. At the reference camera distance it uses the Display as it is. At any
	 * other distance it draws the current frame scaled by a percentage. For example, with
	 * focalLength 500 and reference distance 1000, referenceScale is 500. A distance of 2000 then gives
	 * 250, which is 50 percent.
	 */
	private void drawSprite(int x, int y)
	{
		resetClip();
		// In state 4 the clip ends at the player's own screen y, which cuts off what is drawn
		// below that line.
		if (state == 4)
		MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, y);
		else
		MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, ScaleTable.screenHeight);
		ScaleTable.shadow.setPosition(x, ScaleTable.player.screenBaseY);
		ScaleTable.shadow.draw();
		ScaleTable.effects.setPosition(x, y);

		int distance;
		// The scaled path is taken at any other camera distance and also for skin 1. Frame flag
		// bit 1 mirrors the frame, so the x offset is negated to match. A distance of 0 is treated
		// as 1 to avoid dividing by zero.
		if((distance = ScaleTable.cameraDistance + ScaleTable.cameraShift) == Viewport.referenceDistance && ScaleTable.skin != 1)
		{
			if(display != null)
			{
				display.setPosition(x, y);
				display.draw();
			}
		}
		else
		{
			AnimationSet frames = display.getAnimationSet();
			int animationIndex = display.getAnimation();
			int frameIndex = display.getFrame();
			int segmentIndex = display.getSegment();
			int offsetx = frames.getAnimOffsetXAt(animationIndex, frameIndex);
			int offsety = frames.getAnimOffsetYAt(animationIndex, frameIndex);
			int flag;
			if(((flag = frames.getAnimFrameFlags(animationIndex, frameIndex)) & 1) != 0)
			{
				offsetx = -offsetx;
			}
			int referenceScale = 1000 * ScaleTable.focalLength / Viewport.referenceDistance;
			int scalePercent = 1000 * ScaleTable.focalLength / (distance != 0 ? distance : 1);
			scalePercent = scalePercent * 100 / referenceScale;

			// Alt mode draws from layer 1 of the animation set, the normal mode from layer 0.
			if (ScaleTable.altMode)
			{
				frames.setLayer(1);
			}
			else
			{
				frames.setLayer(0);
			}

			if(frames.hasFrameBitmap(segmentIndex))
			{
				frames.drawScaledFrame(MathUtil.graphics, segmentIndex, x + offsetx * scalePercent / 100, y + offsety * scalePercent / 100, flag, scalePercent, scalePercent);
			}
		}
		// Overlays: the shield sits a quarter of the screen height above the player and the aura
		// 30/800 of the screen height above it. The active burst effects are drawn over them.
		if(ScaleTable.shieldCount > 0)
		{
			ScaleTable.shieldSprite.setPosition(x, y - Defaults.screenHeight/4);
			ScaleTable.shieldSprite.draw();
		}
		if(ScaleTable.auraTimer > 0)
		{
			ScaleTable.auraSprite.setPosition(x, y - (30 * Defaults.screenHeight / 800));
			ScaleTable.auraSprite.draw();
		}
		if(ScaleTable.coinBurst != null)
		{
			ScaleTable.coinBurst.render(MathUtil.graphics, ScaleTable.animations[66], 0, 0, 0, false);
		}
		if(ScaleTable.gemBurst != null)
		{
			ScaleTable.gemBurst.render(MathUtil.graphics, ScaleTable.animations[44], 13, 0, 0, false);
		}
		if(ScaleTable.itemBurst != null)
		{
			ScaleTable.itemBurst.render(MathUtil.graphics, ScaleTable.animations[44], 13, 0, 0, false);
		}
		if(ScaleTable.starBurst != null)
		{
			ScaleTable.starBurst.renderFrames(MathUtil.graphics, ScaleTable.animations[44], 14, 12, 0, 0, false, Defaults.frameTime);
		}
		MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, ScaleTable.screenHeight);
		// releaseEntities frees the ungrouped entities at the end of each player draw.
		releaseEntities();
	}

	/**
	 * Crash handling. The sound is skipped while paused, and the game is then unpaused. shieldUsed
	 * records whether a shield was held and uses it up; noShield is its opposite. These decide
	 * later between recover and game over in states 3 and 4, and whether recover records the run.
	 * Depth 0 stops forward motion, and newState (3 or 4) is queued.
	 */
	private void startCrash(int newState, boolean resetFraction, int unused)
	{
		if (!ScaleTable.paused) ScaleTable.playSound(4, false);
		ScaleTable.vibrate(1000, 80);
		ScaleTable.flashScreen(300);
		if (ScaleTable.paused) ScaleTable.setPaused(false);
		ScaleTable.shieldUsed = ScaleTable.shieldCount > 0;
		ScaleTable.noShield = ScaleTable.shieldCount <= 0;
		if(ScaleTable.shieldUsed)
		{
			ScaleTable.shieldCount = 0;
			ScaleTable.addEvent(18);
			ScaleTable.notifyEvent(18);
		}
		if(resetFraction)
		{
			frameFraction = 0;
		}
		setDepth(0);
		queueAction(newState);
	}

	/**
	 * The slide has three phases. Fall: sink by data[5], which grows by 7 per tick, until
	 * groundLimit. Wait: stay down config[19] ms with nothing overhead. Rise: climb back, with the
	 * speed shrinking by 7, until groundY.
	 */
	private static void updateSlide()
	{
		if(shouldFall)
		{
			// The fall adds data[5] to baseY and then grows it by 7. A start speed of 10 sinks 10,
			// 17, 24 and so on per tick until groundLimit. The rise subtracts data[5] and shrinks
			// it by 7 per tick until groundY.
			int nbaseY = ScaleTable.player.baseY + ScaleTable.player.data[5];
			if(nbaseY >= groundLimit)
			{
				shouldFall = false;
				shouldWait = true;
				ScaleTable.player.data[1] = 6;
				ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], -1);
				ScaleTable.player.baseY = groundLimit;
				phaseStartTime = MathUtil.currentTime;
			}
			else
			{
				if(ScaleTable.player.display.isFinished())
				{
					ScaleTable.player.data[1] = 6;
					ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], -1);
				}
				ScaleTable.player.baseY = nbaseY;
				ScaleTable.player.data[5] += 7;
			}
		}
		if(shouldWait && phaseStartTime + ScaleTable.config[19][0] < MathUtil.currentTime && !ScaleTable.player.hitMid)
		{
			shouldWait = false;
			shouldRise = true;
			ScaleTable.player.data[1] = 7;
			ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], 1);
		}
		if(shouldRise)
		{
			int nbaseY = ScaleTable.player.baseY - ScaleTable.player.data[5];
			if(nbaseY <= ScaleTable.groundY)
			{
				shouldRise = false;
				ScaleTable.player.baseY = ScaleTable.groundY;
				return;
			}
			else
			{
				ScaleTable.player.baseY = nbaseY;
				ScaleTable.player.data[5] -= 7;
				return;
			}
		} else
		{
			return;
		}
	}

	/**
	 * State 3. On entry, depth drops to 0, any upward jump speed is cleared and animation 3 (on
	 * the ground) or 18 (in the air) plays. If the player was moving, a set-43 effect that follows
	 * the player is spawned. The tick runs step without probes or forward motion, so only height
	 * and camera change. After 2000 ms on the ground, the run ends, or animation 7 plays and
	 * recover runs if a shield was used or this is a bonus stage.
	 */
	private void updateIdle(int updateType)
	{
		if(updateType == 0)
		{
			int movingDepth = ScaleTable.player.depth;
			ScaleTable.player.setDepth(0);
			idleTimer = 0;
			ScaleTable.playSound(4, false);
			if(jumpSpeed > 0) jumpSpeed = 0;
			if (ScaleTable.player.atGround())
			{
				ScaleTable.player.data[1] = 3;
				ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], 1);
			} else
			{
				ScaleTable.player.data[1] = 18;
				ScaleTable.player.display.setAnimation(ScaleTable.player.data[1], 1);
			}
			ScaleTable.shadow.setAnimation(0, -1);
			if (movingDepth != 0)
			{
				create(0, 0, -10, 43, 3, true, 1, 0, 0, true, -1, -1, false, true, 1, true, 0);
			}
		}

		if(updateType == 4)
		{
			step(ScaleTable.frameDelta, false, false);
			if(ScaleTable.player.atGround())
			{
				// On the ground, once the entry animation has finished, animation 22 plays. In the
				// air, animation 18 is followed by 20 and any other finished animation by 21.
				if(ScaleTable.player.display.isFinished() && ScaleTable.player.display.getAnimation() != 3 && ScaleTable.player.display.getAnimation() != 22)
				{
					ScaleTable.player.display.setAnimation(22, 1);
				}
				idleTimer += MathUtil.frameTime;
				if(idleTimer >= 2000)
				{
					if(!ScaleTable.shieldUsed && !ScaleTable.bonusStage)
					{
						ScaleTable.gameOver();
					}
					else
					{
						ScaleTable.player.display.setAnimation(7, 1);
						recover();
					}
				}
			} else
			{
				if(ScaleTable.player.display.isFinished())
				{
					if(ScaleTable.player.display.getAnimation() == 18)
					{
						ScaleTable.player.display.setAnimation(20, 1);
					} else
					{
						ScaleTable.player.display.setAnimation(21, 1);
					}
				}
			}
			if(display != null)
			{
				display.update(MathUtil.frameTime);
			}
		}

		if(updateType == 6)
		{
			drawSprite(screenX, screenY);
		}
	}

	/**
	 * Restarts running after a crash. depth returns to config[0] and peakReached switches its
	 * growth to config[2]. Invincibility lasts an eighth of its full duration. In a bonus stage
	 * the track is rewound by the distance covered there. A run without a shield outside a bonus
	 * stage is recorded. State 0 is queued and a following set-46 effect lasting 1000 ms is
	 * spawned; the result texts are then built from the stored stats.
	 */
	public final void recover()
	{
		ScaleTable.playSound(1, false);
		ScaleTable.shieldUsed = false;
		ScaleTable.player.depth = ScaleTable.config[0][0];
		ScaleTable.player.peakReached = true;
		ScaleTable.invincibleTime = ScaleTable.invincibleDuration / 8;
		if(ScaleTable.bonusStage)
		{
			advanceFrames(-ScaleTable.bonusDistance);
			ScaleTable.bonusDistance = 0;
		}
		if(ScaleTable.noShield && !ScaleTable.bonusStage)
		{
			ScaleTable.noShield = false;
			ScaleTable.recordRun();
		}
		ScaleTable.player.queueAction(0);
		create(0, 0, -10, 46, 0, 1, 0, 1000, true);
		ScaleTable.shadow.setAnimation(1, -1);
		ScaleTable.resultDistanceText = "" + ScaleTable.getStat(ScaleTable.runDistance);
		ScaleTable.resultTimeText = "" + ScaleTable.getStat(ScaleTable.runTime) / 1000;
		ScaleTable.resultScoreText = "" + ScaleTable.getStat(ScaleTable.runScore);
		ScaleTable.getRank();
		ScaleTable.runCount++;
		ScaleTable.runSeconds = ScaleTable.elapsedTime / 1000;
		ScaleTable.clearInput();
	}

	/**
	 * State 5. On entry, jumpSpeed becomes toFixed(-20), so step lowers elevation while jumping is
	 * still set, and the descent phase flag is raised. The tick allows lane changes only. When
	 * elevation reaches 0, the landing of a jump is replayed, with effect, sound and, in alt mode,
	 * vibration, and state 2 is queued.
	 */
	private void updateDrop(int updateType)
	{
		if (updateType == 0)
		{
			jumpSpeed = MathUtil.toFixed(-20);
			ScaleTable.moveCamera(false, Viewport.baseY + ScaleTable.player.elevation / 2, 2000);
			ScaleTable.player.display.setAnimation(13, -1);
			phaseStarted = false;
			returning = true;
			phaseEnded = false;
			ScaleTable.player.hoverPending = true;
		}

		if (updateType == 4)
		{
			ScaleTable.pollInput();
			switch (ScaleTable.inputAction)
			{
			case 2:
				startLaneChange(false);
				break;
			case 4:
				startLaneChange(true);
				break;
			}
			ScaleTable.clearInput();
			scrollTo(MathUtil.frameTime);

			if(ScaleTable.player.atGround())
			{
				returning = false;
				ScaleTable.player.baseY = ScaleTable.groundY;
				ScaleTable.player.data[5] = 10;
				if(!ScaleTable.altMode)
				{
					ScaleTable.player.display.setAnimation(14, 1);
				}
				create(ScaleTable.player.screenX, ScaleTable.player.screenY, -9, 43, 0, 1);
				ScaleTable.playSound(7, false);
				if(ScaleTable.altMode)
				{
					ScaleTable.vibrate(400, 40);
				}
				queueAction(2);
			}

			applyStep(ScaleTable.frameDelta);

			if(display != null)
			{
				display.update(MathUtil.frameTime);
			}
			ScaleTable.moveCamera(false, Viewport.baseY + (ScaleTable.player.elevation / 2), 2000);
		}
		if(updateType == 6)
		{
			drawSprite(screenX, screenY);
		}
		if(updateType == 1)
		{
			ScaleTable.moveCamera(false, Viewport.baseY, 2000);
		}
	}

	/**
	 * Builds a type-1 scenery sprite in section 0 from animation set 49 only. x becomes the
	 * lateral offsetX, and z becomes offsetY and also the starting fraction within segment 1.
	 * advanceFrames(0) normalises that fraction: z 1000 moves to segment 2 at fraction 488. The
	 * speed, scale, motion and loop arguments are not used.
	 */
	public static Sprite spawnScenery(int x, int y, int z, int subType,
			int speed, int baseScale, int motion, boolean loop)
	{
		Sprite createdSprite = spawned = obtain(1, 0);
		createdSprite.baseX = x;
		createdSprite.baseY = 0;
		createdSprite.offsetY = z;
		createdSprite.speed = ScaleTable.config[20][0];
		createdSprite.data = new int[3];
		createdSprite.data[1] = 0;
		createdSprite.data[0] = 49;
		createdSprite.data[2] = 1;
		createdSprite.display = new Display(ScaleTable.animations[49], createdSprite.baseX, createdSprite.baseY);
		createdSprite.display.setAnimation(0, -1);
		createdSprite.display.setVariant(ScaleTable.skin);
		createdSprite.dx = 0;
		createdSprite.dy = 0;
		createdSprite.drawX = createdSprite.baseX;
		createdSprite.drawY = createdSprite.baseY;
		createdSprite.drawX += createdSprite.dx;
		createdSprite.drawY += createdSprite.dy;
		Sprite obj = createdSprite;
		int initialY = 0 + obj.offsetY;
		int initialX = obj.baseX;

		Sprite sprite = obj;
		sprite.reset();
		sprite.routeIndex = 0;
		sprite.targetSpeed = 0;
		sprite.offsetX = initialX;
		sprite.cycleIndex = 0;
		sprite.frameIndex = 1;
		sprite.frameFraction = initialY;
		sprite.advanceFrames(0);
		sprite.targetSpeed = 0;
		sprite.lastFrame = sprite.frameIndex;
		sprite.elevation = 0;
		sprite.jumpSpeed = 0;
		sprite.setDepth(0);
		sprite.stepDelta = 0;
		sprite.dead = false;
		sprite.initialized = true;

		MathUtil.randomInt(0, 2);

		sprite.jumping = false;
		sprite.levelIndex = 0;
		obj.setDepth(0);
		obj.scoreTimer = 0;
		obj.peakReached = false;
		obj.tally = 0;
		return createdSprite;
	}

	/**
	 * Dispatches an update code to the behaviour for typeId. Scenery and effects only act in state
	 * 0.
	 */
	public final void handleUpdate(int updateType)
	{
		switch (typeId)
		{
		case 0:
			updatePlayer(updateType);
			return;

		case 1:
			switch (state)
			{
			case 0:
				if (updateType == 0)
				{
					display.setAnimation(0, -1);
					display.restart();
				}
				if (updateType == 4)
				{
					// Scenery moves by the distance the player's last advancing step recorded, so
					// its track distance from a moving player holds steady. When clearScenery is
					// set, it unlinks itself during the tick.
					advanceFrames(ScaleTable.lastStepDistance);
					if(ScaleTable.clearScenery)
					{
						unlink();
					}

					if(display.isFinished())
					{
						display.setAnimation(0, -1);
					}

					if(display != null)
					{
						display.update(MathUtil.frameTime);
					}
				}

				if(updateType == 6)
				{
					int px = screenX;
					int py = screenY;
					resetClip();

					if(state == 4)
					MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, py);
					else
					MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, ScaleTable.screenHeight);
					ScaleTable.shadow.setPosition(px, screenBaseY);
					ScaleTable.shadow.draw();
					ScaleTable.effects.setPosition(px, py);
					// Adding distanceTo(player) draws scenery ahead of the player at a greater
					// depth, so it appears smaller. The percentage scale is worked out as in
					// drawSprite.
					int distance = ScaleTable.cameraDistance + ScaleTable.cameraShift + distanceTo(ScaleTable.player);
					display.setVariant(0);
					display.getAnimationSet().setLayer(0);
					if(distance == Viewport.referenceDistance)
					{
						if(display != null)
						{
							display.setPosition(px, py);
							display.draw();
						}
					}
					else
					{
						AnimationSet frames = display.getAnimationSet();
						int animationIndex = display.getAnimation();
						int frameIndex = display.getFrame();
						int segmentIndex = display.getSegment();
						int offsetx = frames.getAnimOffsetXAt(animationIndex, frameIndex);
						int offsety = frames.getAnimOffsetYAt(animationIndex, frameIndex);
						int flag;
						if(((flag = frames.getAnimFrameFlags(animationIndex, frameIndex)) & 1) != 0)
						{
							offsetx = -offsetx;
						}
						int referenceScale = 1000 * ScaleTable.focalLength / Viewport.referenceDistance;
						int scalePercent = 1000 * ScaleTable.focalLength / (distance != 0 ? distance : 1);
						scalePercent = scalePercent * 100 / referenceScale;
						if(frames.hasFrameBitmap(segmentIndex))
						{
							frames.drawScaledFrame(MathUtil.graphics, segmentIndex, px + offsetx * scalePercent / 100, py + offsety * scalePercent / 100, flag, scalePercent, scalePercent);
						}
					}
					MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, ScaleTable.screenHeight);

					releaseEntities();
				}
				break;
			}
			break;
		case 2:
			if(state == 0)
			{
				// The start delay in data[9] counts down first. While it is positive, the tick
				// returns early and the draw branch below is skipped.
				if(updateType == 4)
				{
					// wait until the start delay has run out
					if(data[9] > 0)
					{
						data[9] -= MathUtil.frameTime;
						if(data[9] > 0)
						{
							return;
						}
					}
					// An effect with a display and the remove-when-done flag is unlinked once its
					// animation finishes. Any other effect with a positive lifetime is unlinked
					// once animTimer passes it. An effect with neither stays linked. The rest of
					// the tick still runs after unlink.
					if(data[3] > 0 && data[7] > 0)
					{
						if(display.isFinished())
						{
							unlink();
						}
					}
					else if(data[4] > 0)
					{
						animTimer += MathUtil.frameTime;
						if(animTimer > data[4])
						{
							unlink();
						}
					}
					drawX = baseX;
					drawY = baseY;
					drawX += dx;
					drawY += dy;
					if(display != null)
					{
						display.update(MathUtil.frameTime);
					}
					// With data[8] set, dx and dy are added a second time after the display
					// update. For example, dx 3 puts drawX at baseX+6.
					if (data[8] != 0)
					{
						drawX += dx;
						drawY += dy;
					}
					if(data[3] > 0)
					{
						display.setPosition(drawX, drawY);
					}
				}
				if (updateType == 6 && data[9] <= 0)
				{
					if(data[3] > 0)
					{
						// Effects that follow the player are offset by the player's current screen
						// position. Effects without a display draw frame data[1] of animation set
						// data[0] directly.
						if (data[2] > 0)
						{
							display.setPosition(drawX + ScaleTable.player.screenX, drawY + ScaleTable.player.screenY);
							display.draw();
						} else
						{
							display.setPosition(drawX, drawY);
							display.draw();
						}
					} else {
						final AnimationSet frames;
						if(data[5] > 0)
						{
							frames = ScaleTable.animations[data[0]];
						}
						else
						{
							frames = ScaleTable.animations[data[0]];
						}
						if(data[2] > 0)
						{
							frames.drawFrame(MathUtil.graphics, data[1], drawX + ScaleTable.player.screenX, drawY + ScaleTable.player.screenY, 0);
						}
						else
						{
							frames.drawFrame(MathUtil.graphics, data[1], drawX, drawY, 0);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Records a state change that updateList applies at the start of this sprite's next pass. A
	 * second call before then overwrites the first, so the last request wins. It returns -1 when
	 * the change is queued, and the already pending action when actionTaken is set.
	 */
	public final int queueAction(int newAction)
	{
		Sprite sprite = this;
		if (sprite.actionTaken)
		{
			return sprite.pendingAction;
		}

		actionTime = MathUtil.currentTime;
		sprite.pendingAction = newAction;
		sprite.actionPending = true;
		sprite.actionTaken = false;
		return -1;
	}

	/**
	 * Zeroes the lateral offset, moves one segment forward from fraction 256, records lastFrame
	 * and stops forward motion.
	 */
	private void reset()
	{
		offsetX = 0;
		frameFraction = 256;
		advanceFrames(512);
		lastFrame = frameIndex;
		setDepth(0);
	}

	/**
	 * An increase larger than scaleTime(100) in a single call is rejected and leaves depth as it
	 * was; decreases are clamped at 0. step and recover write depth directly, so only callers of
	 * this method get these limits.
	 */
	public final void setDepth(int newDepth)
	{
		if (newDepth - depth > ScaleTable.scaleTime(100))
		{
			return;
		}
		depth = newDepth;
		if(depth < 0)
		{
			depth = 0;
		}
	}

	/**
	 * Applies contact with object i of the current level if its slot [7] is 0. Pickups add slot
	 * [2] to tally, call their handler and are marked consumed only when this sprite's track
	 * distance from the player lies in 0 to 5119, which is ten 512-unit segments. Obstacles 12 to
	 * 17 crash the player unless invincible, or are smashed in alt mode; they are not marked
	 * consumed. flip becomes the crash's resetFraction.
	 */
	private final void collect(int i, int j, boolean flip)
	{
		if(layer != 0)
		{
			return;
		}
		int objectKind = ScaleTable.levels[levelIndex].sprites[i][0];
		int objectState = ScaleTable.levels[levelIndex].sprites[i][7];
		int objectValue = ScaleTable.levels[levelIndex].sprites[i][2];
		final int hitLeft = distanceTo(ScaleTable.player);
		boolean consumed = false;
		if(objectState == 0)
		{
			switch(objectKind)
			{
			case -4:
			case -3:
			case 2:
				tally += objectValue;
				ScaleTable.collectItem(0);

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 3:
				tally += objectValue;
				ScaleTable.gemCount++;
				ScaleTable.collectItem(1);

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 4:
				tally += objectValue;
				ScaleTable.collectItem(2);

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 5:
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);
				ScaleTable.collectType5();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 6:
				ScaleTable.collectType6();
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 7:
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);
				ScaleTable.collectType7();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 8:
			case 9:
			case 10:
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);
				ScaleTable.collectType8();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 11:
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);
				ScaleTable.collectType11();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 26:
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);
				ScaleTable.collectType26();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 27:
				create(ScaleTable.player.screenX, ScaleTable.player.screenY - (Defaults.screenHeight/6), -10, 48, 0, 0, 1);
				ScaleTable.collectType27();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 12:
				if (ScaleTable.altMode)
				{
					ScaleTable.smashObstacle();
					break;
				}
				if (ScaleTable.invincibleTime == 0)
				{
					if (!ScaleTable.invulnerable)
					{
						startCrash(3, flip, 4);
					}
				}
				break;
			case 13:
				if (ScaleTable.altMode)
				{
					ScaleTable.smashObstacle();
					break;
				}
				if (ScaleTable.invincibleTime == 0)
				{
					if (!ScaleTable.invulnerable)
					{
						startCrash(3, flip, 4);
					}
				}
				break;
			case 14:
				if (ScaleTable.altMode)
				{
					ScaleTable.smashObstacle();
					break;
				}
				if (ScaleTable.invincibleTime == 0 && !ScaleTable.invulnerable)
				{
					startCrash(3, flip, 4);
				}
				break;
			case 15:
				if (ScaleTable.altMode)
				{
					ScaleTable.smashObstacle();
					break;
				}
				if (ScaleTable.invincibleTime == 0 && !ScaleTable.invulnerable)
				{
					startCrash(3, flip, 4);
				}
				break;
			case 16:
				if (ScaleTable.altMode)
				{
					ScaleTable.smashObstacle();
					break;
				}
				if (ScaleTable.invincibleTime == 0 && !ScaleTable.invulnerable)
				{
					startCrash(4, flip, 4);
				}
				break;
			case 17:
				if (ScaleTable.altMode)
				{
					ScaleTable.smashObstacle();
					break;
				}
				if (ScaleTable.invincibleTime == 0 && !ScaleTable.invulnerable)
				{
					startCrash(3, flip, 4);
				}
				break;
			case 18:
				ScaleTable.collectType18();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 19:
				ScaleTable.collectType19();

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				break;
			case 20:
			case 21:
			case 22:
				ScaleTable.hitObstacle(0);

				if (hitLeft == 0 || (hitLeft > 0 && hitLeft < 5120)) consumed = true;
				ScaleTable.vibrate(800, 80);
				ScaleTable.flashScreen(300);
				break;
			case 23:
				if (ScaleTable.bonusStage)
				{
					try
					{
						ScaleTable.saveProgress();
					}
					catch (Exception _ex) { }
					ScaleTable.setMode(0);
					consumed = true;
				}
				break;
			case 24:
				if (ScaleTable.bonusStage)
				{
					consumed = true;
				}
				break;
			default:
				break;
			}
		}

		// Slot [7] = 2 takes the object out of collect and passObject, which both act only on
		// state 0.
		if (consumed)
		{
			ScaleTable.levels[levelIndex].sprites[i][7] = 2;
		}
	}

	/**
	 * Runs once when the player arrives on a segment whose live object it did not touch. Kind 14
	 * raises event 4 if it was cleared during a jump with hitCenter set, or event 5 during a slide
	 * with hitMid set. Kind 17 raises event 5 under the slide condition. Kind 15 cleared during a
	 * jump resets gameFlag, which makes the jump's leave code start pendingSoundTicks.
	 */
	private final void passObject(int objectIndex)
	{
		if(layer != 0)
		{
			return;
		}
		int objectKind = ScaleTable.levels[levelIndex].sprites[objectIndex][0];
		int objectState;
		if((objectState = ScaleTable.levels[levelIndex].sprites[objectIndex][7]) == 0)
		{
			switch(objectKind)
			{
			case 3:
			case 4:
				break;
			case -4:
			case -3:
			case 2:
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
			case 9:
			case 10:
				break;
			case 11:
				// An aura passed by may be placed again.
				ScaleTable.specialActive = false;
				break;
			case 14:
				if(state == 1 && hitCenter)
				{
					ScaleTable.addEvent(4);
					ScaleTable.notifyEvent(4);
				} else
				if(state == 2 && hitMid)
				{
					ScaleTable.addEvent(5);
					ScaleTable.notifyEvent(5);
				}
				break;
			case 15:
				if(state == 1 && hitCenter)
				{
					if (gameFlag) gameFlag = false;
				}
				break;
			case 17:
				if(state == 2 && hitMid)
				{
					ScaleTable.addEvent(5);
					ScaleTable.notifyEvent(5);
				}
				break;
			case 12:
			case 13:
				break;
			case 26: break; 
			case 27: break;
			default:
				return;
			}
			return;
		}
	return;
	}

	/**
	 * True for the obstacle kinds 12 to 17 and 20 to 22 and false for everything else. The
	 * collision probe uses it to decide which probe hits block a lane or hold a slide down.
	 */
	private static boolean hitKind(int hit)
	{
		switch (hit)
		{
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 22:
			return true;

		case 12:
		case 13:
			return true;

		case -4:
		case -3:
		case 2:
		case 3:
		case 4:
			return false;

		default:
			return false;
		}
	}

	/**
	 * Hitbox row slots: [0] left edge, [1] right edge, [2] height. With a non-zero height, the box
	 * misses when elevation is above its top or elevation+200 is below its base height.
	 * Horizontally the player spans offsetX±79 against the box shifted by posX+halfTrackWidth,
	 * mirrored when flip is set. It hits when either box edge lies strictly inside that span or
	 * the span lies strictly inside the box. Example: span -79..79 against edges 50..300 hits. The
	 * rect slots receive the intermediate values.
	 */
	private final boolean hitsBox(int rect[], int cutout, int posX, int height, boolean flip)
	{
		if(ScaleTable.hitboxes[cutout] != null)
		{
			short boxHeight = ScaleTable.hitboxes[cutout][2];
			rect[9] = ScaleTable.hitboxes[cutout][2];
			if(boxHeight != 0 && (elevation > boxHeight + height || elevation + 200 < height))
			{
				return false;
			}
			int hitboxLeft;
			int hitboxRight;
			if(flip)
			{
				hitboxLeft = -ScaleTable.hitboxes[cutout][1] - posX + (-ScaleTable.halfTrackWidth);
				hitboxRight = -ScaleTable.hitboxes[cutout][0] - posX + (-ScaleTable.halfTrackWidth);
			} else
			{
				hitboxLeft = ScaleTable.hitboxes[cutout][0] + posX + ScaleTable.halfTrackWidth;
				hitboxRight = ScaleTable.hitboxes[cutout][1] + posX + ScaleTable.halfTrackWidth;
			}
			short temp = ScaleTable.hitboxes[cutout][2];
			rect[6] = hitboxLeft;
			rect[7] = hitboxRight;
			rect[8] = temp;
			int limitLeft = offsetX - 79;
			int limitRight = offsetX + 79;
			int leftDistToRectA = hitboxRight - limitLeft;
			int rightDistToRectB = limitRight - hitboxLeft;
			rect[0] = leftDistToRectA;
			rect[1] = rightDistToRectB;
			rect[4] = hitboxRight + 79 + 3;
			rect[5] = hitboxLeft - 79 - 3;
			boolean rightEdgeInside = hitboxRight > limitLeft && hitboxRight < limitRight;
			boolean leftEdgeInside = hitboxLeft > limitLeft && hitboxLeft < limitRight;
			boolean covered = limitLeft > hitboxLeft && limitRight < hitboxRight;
			rect[2] = rightEdgeInside ? 1 : 0;
			rect[3] = leftEdgeInside ? 1 : 0;
			if(!rightEdgeInside && !leftEdgeInside && !covered)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Projects the sprite for row k. Depth is rowZ plus rowStepZ scaled by frameFraction. A depth
	 * of 0 or less returns false and leaves the screen fields unchanged. screenX is centerX +
	 * worldX*focalLength/depth, so worldX 200 with focal 500 at depth 1000 lands 100 right of
	 * centre. screenY includes elevation, while screenBaseY stays on the ground for the shadow.
	 * shade comes from the reference distance over depth, capped, and hasBounds marks a successful
	 * projection.
	 */
	final boolean project(int k)
	{
		int projDepth;
		if((projDepth = MathUtil.fromFixed(ScaleTable.levels[levelIndex].rowStepZ[k] * frameFraction) + ScaleTable.levels[levelIndex].rowZ[k]) <= 0)
			return false;
		int worldX = MathUtil.fromFixed(ScaleTable.levels[levelIndex].rowStepX[k] * frameFraction) + offsetX + ScaleTable.levels[levelIndex].rowX[k];
		int screenX = ScaleTable.centerX + ((worldX) * ScaleTable.focalLength / projDepth);

		final int worldY;
		if(layer == 0)
		{
			worldY = -ScaleTable.cameraHeight;
		} else
		{
			worldY = MathUtil.fromFixed(ScaleTable.levels[levelIndex].rowStepY[k] * frameFraction) + ScaleTable.levels[levelIndex].rowY[k];
		}

		final int screenY, screenBaseY;
		if (elevation == 0)
		{
			screenY = screenBaseY = ScaleTable.horizonY - (worldY * ScaleTable.focalLength / projDepth);
		}
		else
		{
			screenBaseY = ScaleTable.horizonY - ((worldY) * ScaleTable.focalLength / projDepth);
			screenY = ScaleTable.horizonY - ((worldY + elevation) * ScaleTable.focalLength / projDepth);
		}
		int distance = (MathUtil.toFixed(Viewport.referenceDistance - ScaleTable.cameraDistance)) / projDepth;
		this.screenX = screenX;
		this.screenY = screenY;
		this.screenBaseY = screenBaseY;
		int maxDistance = (MathUtil.shadeBase + MathUtil.shadeRange/2);
		if (distance > maxDistance) distance = maxDistance;
		shade = MathUtil.fromFixed(100 * distance);
		hasBounds = true;
		return true;
	}

	private boolean atGround()
	{
		if (elevation == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Signed track distance from sprite to this one, at 512 units per segment. Example: this
	 * sprite on frame 5 at fraction 100 and the other on frame 3 at 400, both in cycle 0, give
	 * 1024 + 100 - 400 = 724.
	 */
	private int distanceTo(Sprite sprite)
	{
		return (((cycleIndex - sprite.cycleIndex) * ScaleTable.slotCount + (frameIndex - sprite.frameIndex)) << 9) + frameFraction - sprite.frameFraction;
	}

	private void resetClip()
	{
		MathUtil.setClip(MathUtil.graphics, 0, 0, ScaleTable.screenWidth, ScaleTable.screenHeight);
	}

	/**
	 * Fills the fixed pool of 100 entities. It must run before updateEntities, releaseEntities or
	 * spawnParticle, which index the pool.
	 */
	public static void initEntities()
	{
		entities = new Entity[100];
		for(int i = 0; i < entities.length; i++)
		{
			entities[i] = new Entity();
		}
	}

	public static void updateEntities(int i)
	{
		for(int index = 0; index < 100; index++)
		{
			if(entities[index].isVisible())
			{
				{ entities[index].advance(i); entities[index].draw(); }
			}
		}
	}

	/**
	 * Frees every visible entity that has no group, except kinds 13 and 14. It runs at the end of
	 * each player and scenery draw.
	 */
	private static void releaseEntities()
	{
		for(int i = 0; i < 100; i++)
		{
			if (entities[i].isVisible() && entities[i].groupId == -1 &&
					entities[i].kind != 13 && entities[i].kind != 14)
				entities[i].release();
		}
	}

	/**
	 * Keeps at most 20 visible kind-2 entities. A new one starts at the horizon centre, with size
	 * 30 + depth/100, so depth 2000 gives 50. It takes the first invisible slot, and nothing is
	 * spawned when the pool is full.
	 */
	public static void spawnParticle()
	{
		int activeCount = 0;

		for(int index = 0; index < 100; index++)
		if(entities[index].isVisible() && entities[index].kind == 2)
		{
			activeCount++;
		}
		if (activeCount < 20)
		{
			int x = ScaleTable.screenWidth / 2;
			int y = ScaleTable.horizonY;
			int size = 30 + ScaleTable.player.depth / 100;
			FrameImage[] images = null;

			int slot;
			for(slot = 0; slot < 100 && entities[slot].isVisible(); slot++)
			{
			}
			if(slot < 100)
			{
				entities[slot].spawn(x, y, (byte)2, size, 0, images, -1);
			}
		}
	}

	/**
	 * Creates a new sprite and, for a section of 0 or more, links it into that list. The position
	 * is found by walking past entries whose offsetY is below the new sortKey, which is 0 here.
	 * The new sprite therefore goes before the first entry with offsetY of 0 or more, and the tail
	 * is updated when it lands at the end.
	 */
	private static Sprite obtain(int type, int sectionOverride)
	{
		Sprite sprite = new Sprite();
		sprite.typeId = type;
		sprite.layer = type;
		sprite.offsetY = 0;

		if (sectionOverride > -1)
		{
			int listIndex = sectionOverride;
			if (sprite.listIndex != listIndex)
			{
				sprite.listIndex = listIndex;
				sprite.sortKey = sprite.offsetY;
				// keep the list sorted by offsetY
				Sprite current = sectionHeads[listIndex];
				Sprite previous = null;
				while (current != null)
				{
					if (sprite.sortKey > current.offsetY || sprite.sortKey == Integer.MIN_VALUE)
					{
						previous = current;
						current = current.nextInList;
						continue;
					}
					break;
				}
				sprite.prevInList = previous;
				sprite.nextInList = current;
				if (previous == null)
					sectionHeads[listIndex] = sprite;
				else
					previous.nextInList = sprite;
				if (current != null)
					current.prevInList = sprite;
				else
					sectionTails[listIndex] = sprite;
			}
		}
		return sprite;
	}

	/**
	 * Set by project once the sprite has valid screen coordinates.
	 */
	boolean hasBounds;

	/**
	 * Sum of slot [2] values of the items this sprite has collected.
	 */
	private int tally;

	/**
	 * The most recently built sprite from any builder.
	 */
	private static Sprite spawned;

	private Sprite nextInList;

private Sprite prevInList;

	/**
	 * Section list index, or -1 while the sprite is in no list.
	 */
	private int listIndex = -1;

	boolean initialized;
	boolean dead;

	/**
	 * typeId selects the handleUpdate branch. layer holds the same value; only layer 0 moves the
	 * track curve and handles objects in collect and passObject.
	 */
	private int typeId;
	private int layer;

	/**
	 * Highest depth reached so far. A new maximum clears peakReached.
	 */
	private int peakDepth;

	/**
	 * Follows ScaleTable.cameraAngle in step, and the camera angle is kept within maxAngleLag of
	 * it.
	 */
	private int targetSpeed;
	private int baseX;
	private int baseY;
	private int offsetY;
	private int elevation;
	private int speed;
	private int animTimer;
	private int dx;
	private int dy;
	private int drawX;
	private int drawY;
	private int stepDelta;
	public int state = 0;
	public int levelIndex = 0;
	int routeIndex;

	/**
	 * Forward speed: a step moves delta*depth/1000 track units.
	 */
	int depth;
	private int scoreTimer;
	private boolean peakReached;

	/**
	 * Lateral target of the lane change under way, shared by all instances.
	 */
	private static int targetLaneX;

	/**
	 * Static jump phase state, shared by every instance and used only by the player's states 1 and
	 * 5.
	 */
	private static int jumpEndAction;
	private static boolean phaseStarted;
	private static boolean phaseEnded;
	private static boolean returning;

	/**
	 * Static slide phase state, shared like the jump flags and used by state 2 and updateSlide.
	 */
	private static int landingAction;
	private static long phaseStartTime;
	private static boolean shouldFall;
	private static boolean shouldWait;
	private static boolean shouldRise;

	/**
	 * Lowest baseY the slide sinks to.
	 */
	private static int groundLimit = Defaults.floorY - 30;

	private int idleTimer = 0;

	/**
	 * Per-type slots. For the player: 0 animation set, 1 animation, 3 lane, 4 target lane, 5
	 * vertical speed factor. Scenery uses three slots. Effects use the twelve slots described on
	 * their builder.
	 */
	int[] data;
	private boolean actionTaken = false;
	private int lastFrame;
	private int lastStep;
	private int sortKey;

	private static long actionTime;

	private boolean jumping;
	/**
	 * Fixed-point vertical speed; step converts it with fromFixed before adding it to elevation.
	 */
	private int jumpSpeed;
	private boolean hoverPending = false;
	int offsetX;
	/**
	 * Track position: segment index and offset within the segment (0 to 511).
	 */
	int frameIndex, frameFraction;
	int cycleIndex;
	/**
	 * Written by project for drawing.
	 */
	int screenX, screenY;
	private int screenBaseY;
	private int shade;
	Display display;

	private boolean hitLeft = false;
	private boolean hitMid = false;
	private boolean hitRight = false;
	private boolean hitCenter = false;

	private boolean actionPending = false;

	/**
	 * Starts true, so a new sprite runs code 0 on its first pass in state 0.
	 */
	private boolean enterPending = true;

	/**
	 * The state before the last change, or -1 before any change.
	 */
	private int previousState = -1;

	/**
	 * Set when a type-3 segment is met exactly at centre; the next segment crossing then switches
	 * level.
	 */
	private static boolean scrolling = false;

	/**
	 * Action queued by queueAction, or -1 when none is waiting.
	 */
	private int pendingAction = -1;

	/**
	 * Hover time in ms, during which step skips gravity.
	 */
	private int airTime = 0;

	/**
	 * Set when a jump starts and cleared by passObject for a kind-15 object cleared during the
	 * jump.
	 */
	private static boolean gameFlag;
	/**
	 * Countdown started by the jump's leave code and advanced by each checked step.
	 */
	static int pendingSoundTicks = 0;

	/**
	 * Scratch buffers reused by every hitsBox call, so they are only meaningful right after a
	 * call.
	 */
	private static int[] rectA = new int[10];
	private static int[] rectB = new int[10];


	/**
	 * Fixed pool of 100 entities filled by initEntities.
	 */
	private static Entity[] entities;

}
