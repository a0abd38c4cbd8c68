/*
 * Runs a turn-based battle screen. Incoming "<r>..." messages are read by processMessages and
 * parseCommand, which turn them into actor records, state changes and queued LevelEntry scripts.
 * Each paint call advances those scripts through runScriptAction and runAnimation, then draws
 * actors, hp bars, floating texts, speech bubbles, the five-slot action menu and the round
 * heading. Key and pointer input go through handleAction, which walks the menu, picks a target
 * with nextTarget and matchesTarget, and sends commands with ChatApp.sendCommand. The static
 * actors list and the grid values set in the constructor are shared with the static helpers, so a
 * BattleScreen must be constructed before gridToPixel or findActorById is used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements BattleCallback; every method here reads or writes the same menu and target state, so
 * the handlers and paint must run on one thread for that state to stay consistent.
 */
public final class BattleScreen implements BattleCallback {
   /**
    * Static so that findActorById, gridToPixel and drawActors can reach it; each constructor call
    * replaces it with an empty list, and "<r>person" messages fill it.
    */
   public static Vector actors;
   /**
    * Starts at 1 and is raised by script record '9'; paint shows it in the round heading.
    */
   public byte roundNumber;
   /**
    * Queued FloatingText objects; paint draws each one per frame and drops it once its drawStep
    * returns true.
    */
   public Vector floatingTexts;
   /**
    * LevelEntry scripts from "<r>act" messages; paint runs every entry each frame and removes
    * those whose runScriptAction result is non-zero.
    */
   public Vector pendingActions;
   /**
    * -1 hides the menu; 0..4 picks both the menuLabels row and the slot highlighted in the strip.
    */
   public byte menuIndex;
   /**
    * -1 means no target is being picked; otherwise a filter code read by matchesTarget, and 8
    * sends at once without letting the user choose.
    */
   public byte targetMode;
   /**
    * Set while the player is expected to act; paint draws hp bars only while it is true.
    */
   public boolean actionPending;
   /**
    * Command word plus a trailing space; the chosen actor id is appended when the target is
    * confirmed, so "attack " with actor 12 sends "attack 12".
    */
   public String actionPrefix;
   /**
    * Set from "<r>skill"; null makes the skill slot show a notice instead of sending anything.
    */
   public String skillName;
   public String petSkillName;
   public String itemName;
   /**
    * Index into actors of the currently selected actor, kept by nextTarget and the tap handler.
    */
   public byte targetIndex;
   public int screenHeight;
   public int screenWidth;
   /**
    * True while the menu acts for the pet; paint then shows the last label of the chosen row.
    */
   public boolean petMode;
   /**
    * Set by "<r>user" when the character after the tag is '0'; makes confirmed choices go through
    * the pet branch and keeps the pet menu open after each action.
    */
   public boolean userControlled;
   /**
    * Frame countdown before the menu reopens: record '9' sets 6, paint lowers it once per call,
    * and at 0 the menu opens; -1 means idle.
    */
   public byte turnTimer;
   /**
    * Seconds-like counter drawn at the bottom; paint lowers it once every 10 frames, so 25 lasts
    * about 250 frames.
    */
   public int countdown;
   /**
    * Compared with actor ids: target mode 6 matches this id exactly and mode 0 matches this id
    * plus 3.
    */
   public int ownerId;
   /**
    * Read from the single digit of "<r>ownpet", so it ranges 0..9; above 0 gives the pet its own
    * turn after the player's.
    */
   public int petCount;
   /**
    * Set by "<r>endfight"; stops record '9' from starting a new turn.
    */
   public boolean fightEnded;
   /**
    * Cycled 0, 1, 2 by the '*' key.
    */
   public static byte attackMode;
   public Image background;
   public Image bubbleTailImage;
   public Image autoIcon;
   public Image bloodImage;
   public Image menuIcon;
   /**
    * Pixel origin of the 22 x 26 cell grid, centring the leftover pixels; at 240 x 320 the cells
    * are 10 x 12 and the origin is (10, 4).
    */
   public static int gridOriginX;
   public static int gridOriginY;
   public static int cellWidth;
   public static int cellHeight;
   /**
    * Five rows, one per menu slot; rows 0 and 1 hold a second label used in pet mode, and rows
    * 2..4 hold one label shared by both modes.
    */
   public String[][] menuLabels = new String[][]{{"\u666e\u901a\u653b\u51fb", "\u5ba0\u7269\u653b\u51fb"}, {"\u4f7f\u7528\u6280\u80fd" , "\u5ba0\u7269\u6280\u80fd"}, {"\u4f7f\u7528\u7269\u54c1"}, {"\u9632\u5fa1"}, {"\u9003\u8dd1"}};
   // When set, menu navigation skips the skill entry
   public boolean skillsShut;

   /**
    * Fixes the screen to 240 x 320, derives the grid, resets shake and UI offsets, loads the
    * images and starts with the menu hidden and a 25-step countdown.
    */
   public BattleScreen() {
      this.roundNumber = 1;
      this.countdown = 25;
      this.menuIndex = -1;
      // The global screen size is set before it is copied, so every later layout in this class
      // assumes 240 x 320.
      ChatApp.screenWidth = 240;
      ChatApp.screenHeight = 320;
      this.screenWidth = ChatApp.screenWidth;
      this.screenHeight = ChatApp.screenHeight;
      this.bubbleTailImage = ChatApp.loadImage("sa");
      // 240 / 22 = 10 and 320 / 26 = 12; the remainders 20 and 8 are halved to give the origin
      // (10, 4).
      cellWidth = this.screenWidth / 22;
      cellHeight = this.screenHeight / 26;
      gridOriginX = (this.screenWidth - cellWidth * 22) >> 1;
      gridOriginY = (this.screenHeight - cellHeight * 26) >> 1;
      // Both shake values start at -1.
      ChatApp.shakeX = ChatApp.shakeY = -1;
      ChatApp.uiOffsetX = ChatApp.uiOffsetY = 0;

      int i;
      // Blank out queued "<pmg" messages
      for(i = 0; i < ChatApp.messages.size(); ++i) {
         // Setting the entry to an empty string instead of removing it keeps the loop index valid.
         if(((String)ChatApp.messages.elementAt(i)).startsWith("<pmg")) {
            ChatApp.messages.setElementAt("", i);
         }
      }

      actors = new Vector();
      this.pendingActions = new Vector();
      this.floatingTexts = new Vector();
      this.targetMode = -1;
      this.autoIcon = ChatApp.loadImage("auto");
      this.bloodImage = ChatApp.loadImage("blood");
      this.menuIcon = ChatApp.loadImage("fmenu");

      // Keeps only the session entries equal to the session owner; --i re-checks the element that
      // shifted into the removed slot.
      for(i = 0; i < ChatApp.session.messages.size(); ++i) {
         if(!ChatApp.session.messages.elementAt(i).equals(ChatApp.session.owner)) {
            ChatApp.session.messages.removeElementAt(i);
            --i;
         }
      }

      ChatApp.session.autoScroll = false;
      ChatApp.busy = false;
   }

   /**
    * Always returns -1000. Digits 1, 3, 7 and 9 and the '*' key are handled first; other keys
    * drive the menu when it is shown, or else target picking, and nothing happens while auto
    * battle is on.
    */
   public final int handleAction(int key) {
      if(key == -1000) {
         return -1000;
      } else {
         // '*' cycles attackMode through 0, 1, 2 and back to 0.
         if(key == Canvas.KEY_STAR) {
            attackMode = (byte)((attackMode + 1) % 3);
            return -1000;
         }

         // Outside 0..9 for any key other than the number keys, so soft keys and directions never
         // match the digit branches.
         int digit = key - Canvas.KEY_NUM0;
         int action = ChatApp.mapKey(key);
         boolean auto = ChatApp.autoBattle;
         // Digits 1 and 3 go to the branch at the end, which sends them with a control prefix and
         // "f".
         if(digit != 1 && digit != 3) {
            if(digit == 7) {
               ChatApp.sendCommand("\u001c" + String.valueOf(digit));
            } else if(digit == 9) {
               // The command is sent first and the local flag then flipped; switching auto off
               // also hides the menu and clears actionPending.
               ChatApp.sendCommand("f9");
               ChatApp.autoBattle = !ChatApp.autoBattle;
               ChatApp.session.addText("<msg>\u6b63\u5728" + (ChatApp.autoBattle?"\u6253\u5f00":"\u5173\u95ed") + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
               if(!ChatApp.autoBattle) {
                  this.menuIndex = -1;
                  this.actionPending = false;
               }
            } else if(this.menuIndex >= 0 && !auto) {
               // With skills open, LEFT from slot 0 gives -1, which wraps to 4.
               if(action == Canvas.LEFT) {
                  // With the skills shut, moving up from entry 2 jumps to 0 and moving down from 0
                  // jumps to 2, stepping over entry 1. Wrap-around then keeps the index in 0..4.
                  if(this.skillsShut && this.menuIndex == 2) {
                     this.menuIndex -= 2;
                  } else {
                     --this.menuIndex;
                  }

                  if(this.menuIndex < 0) {
                     this.menuIndex = 4;
                  }
               } else if(action == Canvas.RIGHT) {
                  if(this.skillsShut && this.menuIndex == 0) {
                     this.menuIndex += 2;
                  } else {
                     ++this.menuIndex;
                  }

                  if(this.menuIndex > 4) {
                     this.menuIndex = 0;
                  }
               } else if(action == Canvas.FIRE || key == -6) {
                  // The player branch runs only when the player acts directly; otherwise the pet
                  // branch runs if a pet exists, and with no pet the key does nothing.
                  if(!this.userControlled && !this.petMode) {
                     // Slot 0 starts target picking among unguarded team 1 actors and hides the
                     // menu.
                     if(this.menuIndex == 0) {
                        this.targetMode = 2;
                        this.actionPending = true;
                        this.targetIndex = 0;
                        this.actionPrefix = "attack ";
                        // Starting from targetIndex 0 and searching forward begins at index 1, then
                        // wraps round to 0, so the first enemy after the head of the list is
                        // picked.
                        this.nextTarget(this.targetMode, true);
                        this.menuIndex = -1;
                     } else if(this.menuIndex == 2) {
                        // A missing item shows a panel notice; a present item is added to the
                        // session text as it is.
                        if(this.itemName == null) {
                           ChatApp.session.addPanelText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                        } else {
                           ChatApp.session.addText(this.itemName);
                        }

                        this.menuIndex = -1;
                     } else if(this.menuIndex == 1) {
                        if(this.skillName == null) {
                           ChatApp.session.addPanelText("<pmg(g:z)>\u4f60\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6218\u6597\u6280\u80fd\u3002");
                        } else if(ChatApp.textTable.lookup(this.skillName, ChatApp.frameCount) != null) {
                           ChatApp.session.addText((String)ChatApp.textTable.lookup(this.skillName, ChatApp.frameCount));
                        } else {
                           ChatApp.session.addText(this.skillName);
                        }

                        this.menuIndex = -1;
                     } else if(this.menuIndex == 4) {
                        ChatApp.sendCommand("escape");
                        this.resetMenu();
                     } else if(this.menuIndex == 3) {
                        ChatApp.sendCommand("recovery");
                        this.resetMenu();
                     }

                     // Sent after every slot choice in the player branch, including attack while
                     // target picking is still open.
                     ChatApp.sendEvent("<r>fmenu", 'a');
                  } else if(this.petCount > 0) {
                     // Set before the choice so that resetMenu sees a finished pet turn and clears
                     // petMode.
                     this.petMode = true;
                     if(this.menuIndex == 0) {
                        this.targetMode = 2;
                        this.actionPending = true;
                        this.targetIndex = 0;
                        this.actionPrefix = "peta ";
                        // Same forward search as the player attack, using the pet prefix.
                        this.nextTarget(this.targetMode, true);
                     } else if(this.menuIndex == 2) {
                        if(this.itemName == null) {
                           ChatApp.session.addPanelText("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                        } else if(ChatApp.textTable.lookup(this.itemName, ChatApp.frameCount) != null) {
                           ChatApp.session.addText((String)ChatApp.textTable.lookup(this.itemName, ChatApp.frameCount));
                        } else {
                           ChatApp.session.addText(this.itemName);
                        }

                        this.menuIndex = -1;
                     } else if(this.menuIndex == 1) {
                        if(this.petSkillName == null) {
                           ChatApp.session.addPanelText("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                        } else if(ChatApp.textTable.lookup(this.petSkillName, ChatApp.frameCount) != null) {
                           ChatApp.session.addText((String)ChatApp.textTable.lookup(this.petSkillName, ChatApp.frameCount));
                        } else {
                           ChatApp.session.addText(this.petSkillName);
                        }
                     } else if(this.menuIndex == 4) {
                        // Pet escape and recovery use their own command words.
                        ChatApp.sendCommand("pete");
                        this.resetMenu();
                     } else if(this.menuIndex == 3) {
                        ChatApp.sendCommand("petr");
                        this.resetMenu();
                     }

                     // The pet branch always hides the menu after a choice, even while a target is
                     // still being picked.
                     this.menuIndex = -1;
                     ChatApp.sendEvent("<r>petfmenu", 'a');
                  }
               }
            } else if(this.targetMode >= 0 && !auto) {
               if(action != 8 && key != -6) {
                  if(action == Canvas.UP) {
                     this.nextTarget(this.targetMode, false);
                  } else if(action == Canvas.DOWN) {
                     this.nextTarget(this.targetMode, true);
                  } else if(key == -7) {
                     this.actionPending = false;
                     this.clearTargetSelection();
                     ChatApp.messages.addElement(ChatApp.inputStack.peek());
                     this.actionPrefix = "";
                     this.menuIndex = 0;
                  }
               } else {
                  // targetIndex must still point at an actor; nextTarget and the tap handler keep
                  // it in range only while the actors list does not shrink.
                  Actor target = (Actor)actors.elementAt(this.targetIndex);
                  // Sends the prefix followed by the actor id, for example "peta " and id 30 give
                  // "peta 30".
                  ChatApp.sendCommand(this.actionPrefix + target.id);
                  this.clearTargetSelection();
                  this.actionPending = false;
                  ChatApp.inputStack.removeAllElements();
                  // When userControlled, resetMenu is skipped and the menu is left as it is.
                  if(!this.userControlled) {
                     this.resetMenu();
                  }
               }
            }
         } else {
            // Sends a control character, "f" and the digit.
            ChatApp.sendCommand("\u001cf" + String.valueOf(digit));
         }

         return -1000;
      }
   }

   /**
    * Always returns null. A tap is forwarded as a soft-key code, as a menu slot choice, as a
    * target choice, or as the auto-battle toggle, in that order of checks.
    */
   public final int[] handlePointer(int[] point) {
      int menuX;
      if(point != null) {
         if(ChatApp.isLeftSoftKeyHit(point)) {
            // Soft-key taps are turned into the same -6 and -7 codes that handleAction reads from
            // keys.
            this.handleAction(-6);
            return null;
         }

         if(ChatApp.isRightSoftKeyHit(point)) {
            this.handleAction(-7);
            return null;
         }

         if(this.menuIndex != -1) {
            // The menu strip starts at half the width minus 80, with five 32-pixel slots, as
            // drawMenuPanel draws it. At 240 wide it covers x 40..199.
            menuX = this.screenWidth / 2 - 80;
            // The menu strip sits at three quarters of the screen height, matching paint.
            int menuY = ChatApp.screenHeight * 3 / 4;

            for(int slot = 0; slot < 5; ++slot) {
               if(ChatApp.hitTest(point, menuX + slot * 32, menuY, 32, 32)) {
                  // The first tap on a slot selects it and a second tap on the same slot confirms
                  // it.
                  if(this.menuIndex != slot) {
                     this.menuIndex = (byte)slot;
                  } else {
                     this.handleAction(-6);
                  }

                  return null;
               }
            }
         }

         if(this.targetMode >= 0 && !ChatApp.autoBattle) {
            // anim is declared outside the loop, so an actor whose animationId is -1 reuses the
            // previous actor's animation height; animation 54 is used only when none was found.
            AnimationData anim = null;

            for(int i = 0; i < actors.size(); ++i) {
               // 10000 stands for no category and never equals a targetMode.
               int mode = 10000;
               Actor actor;
               if((actor = (Actor)actors.elementAt(i)).animationId != -1) {
                  anim = Actor.lookupAnimation(actor.animationId);
               }

               if(anim == null) {
                  anim = Actor.lookupAnimation(54);
               }

               // The hit box is 40 pixels wide, centred at homeX+8, and reaches the animation's
               // height above homeY.
               if(ChatApp.hitTest(point, actor.homeX + 8 - 20, actor.homeY - anim.height, 40, anim.height)) {
                  // Unguarded actors are classed by team before the owner check, so mode 6 is
                  // reached only for a guarding actor, or one with a team other than 0 or 1, whose
                  // id is ownerId.
                  if(actor.team == 0 && !actor.guarding) {
                     mode = 1;
                  } else if(actor.team == 1 && !actor.guarding) {
                     mode = 2;
                  } else if(actor.id == this.ownerId) {
                     mode = 6;
                  } else if(actor.team == 0 && actor.guarding) {
                     mode = 7;
                  }

                  // Only modes 1, 2, 6 and 7 can come from a tap, so picking in other modes works
                  // by keys alone.
                  if(mode == this.targetMode) {
                     // The first tap on another actor moves the selection and a second tap on the
                     // same actor confirms it.
                     if(this.targetIndex != i) {
                        ((Actor)actors.elementAt(this.targetIndex)).selected = false;
                        this.targetIndex = (byte)i;
                        actor.selected = true;
                     } else {
                        this.handleAction(-6);
                     }

                     return null;
                  }
               }
            }
         }

         // This is the rectangle where paint draws the auto icon; tapping it acts like key 9 and
         // toggles auto battle.
         if(ChatApp.autoBattle && ChatApp.hitTest(point, ChatApp.screenWidth / 2 - 52, ChatApp.lineHeight, 104, 13)) {
            this.handleAction(Canvas.KEY_NUM9);
            return null;
         }

         // Both outcomes return null.
         if(ChatApp.isCovered(this)) {
            return null;
         }
      } else if(ChatApp.targetImage != null && this.menuIndex != -1) {
         menuX = this.screenWidth / 2 - 86 + 3;
         int menuY = ChatApp.screenHeight * 3 / 4;

         for(int slot = 0; slot < 5; ++slot) {
            // The confirm also needs tapCount above 7.
            if(ChatApp.hitTest(ChatApp.targetImage, menuX + slot * 34, menuY, 34, 34) && ChatApp.tapCount > 7) {
               this.handleAction(-6);
               ChatApp.targetImage = null;
               return null;
            }
         }
      }

      return null;
   }

   /**
    * Returns 0 once every message has been tried, or the first negative parse result.
    */
   public final byte processMessages(Vector messages) {
      int i = 0;

      while(i < messages.size()) {
         Object message = messages.elementAt(i);
         byte result = 0;
         // Array entries are skipped and never removed.
         if(!message.getClass().isArray()) {
            result = this.parseCommand((String)message);
         }

         // A handled message is removed and i stays put, because the next message has shifted into
         // index i; -2 leaves the message queued before returning.
         if(result != 0) {
            if(messages.size() > i && result != -2) {
               messages.removeElementAt(i);
            }

            if(result < 0) {
               return result;
            }

            continue;
         }

         // Unrecognised messages stay in the list and are passed over.
         ++i;
      }

      return 0;
   }

   /**
    * Draws one frame: the turn timer, the background, the scripts, the actors, the floating texts,
    * the hp bars, the menu label, the speech bubbles and then the bottom and top UI.
    */
   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);

      // A player-controlled fight without pets never shows the menu.
      if(this.userControlled && this.petCount <= 0) {
         this.menuIndex = -1;
         this.turnTimer = -1;
      } else if(this.turnTimer > 0 && !ChatApp.autoBattle) {
         --this.turnTimer;
         if(this.turnTimer == 0) {
            this.menuIndex = 0;
            this.countdown = 25;
            this.actionPending = true;
            this.turnTimer = -1;
         }
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      int actionCount = this.pendingActions.size();
      g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);

      int i;
      Actor actor;
      // Every actor is shown again each frame; runAnimation hides one while its action sequence is
      // drawn in its place.
      for(i = 0; i < actors.size(); ++i) {
         ((Actor)actors.elementAt(i)).visible = true;
      }

      // All entries run first in list order, and finished ones are then removed back to front so
      // the indices stay valid; the '9' result of 2 counts as finished.
      byte[] results = new byte[actionCount];

      for(i = 0; i < actionCount; ++i) {
         results[i] = this.runScriptAction(g, (LevelEntry)this.pendingActions.elementAt(i));
      }

      for(i = actionCount - 1; i >= 0; --i) {
         if(results[i] != 0) {
            this.pendingActions.removeElementAt(i);
         }
      }

      drawActors(g, actors);

      // Back to front so that a removal does not skip the next text.
      for(i = this.floatingTexts.size() - 1; i >= 0; --i) {
         if(((FloatingText)this.floatingTexts.elementAt(i)).drawStep(g, ChatApp.frameCount)) {
            this.floatingTexts.removeElementAt(i);
         }
      }

      for(i = 0; i < actors.size(); ++i) {
         // The bar area is 20 pixels wide, starting 8 pixels left of posX.
         int barX = (actor = (Actor)actors.elementAt(i)).posX - 8;
         int barY = actor.posY;
         // damageTaken is kept only while damageTimer runs, and addDamageText sets that timer to
         // 15 frames.
         if(actor.damageTimer > 0) {
            --actor.damageTimer;
         } else {
            actor.damageTaken = 0;
         }

         if(this.actionPending) {
            if(this.bloodImage == null) {
               this.bloodImage = ChatApp.loadImage("blood");
            }

            // The 22 x 7 frame comes from the image's left edge; the fills show the same image
            // drawn 22 pixels further left through narrow clips.
            g.setClip(barX - 1, barY, 22, 7);
            g.drawImage(this.bloodImage, barX - 1, barY, Graphics.TOP | Graphics.LEFT);
            // The fill is (hp + 4) / 5 pixels wide, so hp 100 gives 20 and hp 37 gives 8; facing 1
            // grows from the left, otherwise it is anchored to the right end at barX + 20 - width.
            if(actor.facing == 1) {
               g.setClip(barX + 1, barY + 1, (actor.hp + 4) / 5, 2);
            } else {
               g.setClip(barX + (20 - (actor.hp + 4) / 5), barY + 1, (actor.hp + 4) / 5, 2);
            }

            g.drawImage(this.bloodImage, barX - 22, barY, Graphics.TOP | Graphics.LEFT);
            g.setColor(255);
            // The second row, 3 pixels lower, uses maxHp with the same width rule.
            if(actor.facing == 1) {
               g.setClip(barX + 1, barY + 4, (actor.maxHp + 4) / 5, 2);
            } else {
               g.setClip(barX + (20 - (actor.maxHp + 4) / 5), barY + 4, (actor.maxHp + 4) / 5, 2);
            }

            g.drawImage(this.bloodImage, barX - 22, barY, Graphics.TOP | Graphics.LEFT);
         }
      }

      if(this.menuIndex >= 0) {
         int labelIndex;
         if(this.petMode) {
            // petMode shows the last label of the row; rows with one label show the same one in
            // both modes.
            labelIndex = this.menuLabels[this.menuIndex].length - 1;
         } else {
            labelIndex = 0;
         }

         g.setColor(0);
         // Drawn in black and then in white one pixel up and left for a shadow.
         g.drawString(this.menuLabels[this.menuIndex][labelIndex], this.screenWidth >> 1, this.screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
         g.setColor(16777215);
         g.drawString(this.menuLabels[this.menuIndex][labelIndex], (this.screenWidth >> 1) - 1, this.screenHeight / 4 - 1, Graphics.TOP | Graphics.HCENTER);
      }

      for(i = 0; i < actors.size(); ++i) {
         int top = (actor = (Actor)actors.elementAt(i)).posY - 16;
         if(actor.speechLayouts != null && actor.speechTimer > 0) {
            // The bubble is as wide as the first line and centred on posX + 8, then kept between x
            // 5 and the screen width minus the width minus 9; a 100-wide bubble at 240 gets left
            // in 5..131.
            int bubbleWidth = actor.speechLayouts[0].lineWidth;
            int left = actor.posX - bubbleWidth / 2 + 8;
            // A fixed position, set by "<r>emotion" with flag "n", overrides the one that follows
            // the actor.
            if(actor.speechX > -1) {
               left = actor.speechX;
               top = actor.speechY;
            }

            if(left < 5) {
               left = 5;
            }

            if(left > ChatApp.screenWidth - bubbleWidth - 9) {
               left = ChatApp.screenWidth - bubbleWidth - 9;
            }

            // When the timer runs out, the next frame takes the else branch, which drops the
            // layouts.
            --actor.speechTimer;
            g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
            int bubbleHeight;
            // One line uses its own height; two lines use a fixed (lineHeight + 4) * 2.
            if(actor.speechLayouts[1] == null) {
               bubbleHeight = actor.speechLayouts[0].lineHeight;
            } else {
               bubbleHeight = (ChatApp.lineHeight + 4) * 2;
            }

            g.setColor(16777215);
            // The box sits above the sprite top with 4 pixels of padding around the text.
            g.fillRoundRect(left - 4, top - actor.spriteHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
            g.setColor(0);
            g.drawRoundRect(left - 4, top - actor.spriteHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
            int offset = 0;

            // At most two lines are drawn, stacked by their own line heights.
            for(int line = 0; line < 2 && actor.speechLayouts[line] != null; ++line) {
               actor.speechLayouts[line].draw(g, 16777215, left, top - actor.spriteHeight - bubbleHeight + offset, false);
               offset += actor.speechLayouts[line].lineHeight;
            }

            int tailX;
            // The tail points at posX + 8 but is kept 20 pixels inside both ends of the bubble.
            if((tailX = actor.posX + 8) < left + 20) {
               tailX = left + 20;
            } else if(tailX > left + bubbleWidth - 20) {
               tailX = left + bubbleWidth - 20;
            }

            if(this.bubbleTailImage == null) {
               this.bubbleTailImage = ChatApp.loadImage("sa");
            }

            g.drawImage(this.bubbleTailImage, tailX, top - actor.spriteHeight, Graphics.TOP | Graphics.HCENTER);
         } else {
            actor.speechLayouts = null;
            // Without a bubble, an emote is drawn only when emoteType is 0 or more.
            if(actor.emoteType >= 0) {
               actor.drawEmote(g, actor.posX, top - actor.spriteHeight);
            }
         }
      }

      // In auto battle only the auto icon is drawn; the countdown, menu, buttons and round heading
      // are left out.
      if(ChatApp.autoBattle) {
         g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
         if(this.autoIcon == null) {
            this.autoIcon = ChatApp.loadImage("auto");
         }

         g.drawImage(this.autoIcon, ChatApp.screenWidth / 2 - 52, ChatApp.lineHeight, Graphics.TOP | Graphics.LEFT);
      } else {
         // The icon frame cycles 36..39 with frameCount % 4; once the count drops below 0, the
         // target selection is cleared once and the counter is no longer drawn.
         if(this.countdown >= 0) {
            ChatApp.ui.drawIcon(g, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + ChatApp.frameCount % 4);
            ChatApp.drawText(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0, -1);
            if(ChatApp.frameCount % 10 == 0) {
               --this.countdown;
            }

            if(this.countdown < 0) {
               this.clearTargetSelection();
            }
         }

         // Drawn at the same place that handlePointer tests for taps.
         if(this.menuIndex >= 0 && this.menuIndex <= 4) {
            this.drawMenuPanel(g, this.screenWidth / 2 - 80, ChatApp.screenHeight * 3 / 4, this.menuIndex);
            ChatApp.ui.drawButtons(g, "\u786e\u5b9a", null, false);
            // Asks for the pet's action in the corner when the pet is choosing.
            if(this.petCount > 0 && (this.userControlled || this.petMode)) {
               ChatApp.drawText(g, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215, Graphics.TOP | Graphics.LEFT);
            }
         }

         if(this.targetMode >= 0) {
            ChatApp.ui.drawButtons(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
         }

         // Asks for a target only in modes 2 and 11.
         if(this.targetMode == 2 || this.targetMode == 11) {
            ChatApp.drawText(g, 0, 0, "\u8bf7\u9009\u62e9\u76ee\u6807", 16777215, Graphics.TOP | Graphics.LEFT);
         }

         // The heading is centred by measuring the same string with the current font.
         ChatApp.drawText(g, (ChatApp.screenWidth - ChatApp.font.stringWidth("\u7b2c" + this.roundNumber + "\u56de\u5408")) / 2, 0, "\u7b2c" + this.roundNumber + "\u56de\u5408", 16777215, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws the 160 x 32 strip, then a 40 x 40 highlight around the selected slot, then that slot's
    * own 25 x 13 piece of menuIcon just above the strip.
    */
   private void drawMenuPanel(Graphics g, int x, int y, int selected) {
      g.setClip(x, y, 160, 32);
      g.drawImage(ChatApp.loadIcon("tou7"), x, y, Graphics.TOP | Graphics.LEFT);
      if(this.menuIcon == null) {
         this.menuIcon = ChatApp.loadImage("fmenu");
      }

      // menuIcon is drawn 40 pixels left and 16 pixels up, so only part of it shows through the
      // strip clip.
      g.drawImage(this.menuIcon, x - 40, y - 16, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);
      g.setClip(x + selected * 32 - 3, y - 3, 40, 40);
      g.drawImage(this.menuIcon, x + selected * 32 - 3, y - 16, 0);
      g.setClip(x + selected * 32 + 4, y - 16, 25, 13);
      // Shifting the image left by selected * 25 shows the 25-pixel column for that slot; for slot
      // 2 the clip starts at x + 68 and shows image columns 50..74.
      g.drawImage(this.menuIcon, x + selected * 32 + 4 - selected * 25, y - 16, 0);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Returns 1 when a message is handled, 0 when it is not recognised or an emotion or effect
    * names an unknown actor, and -2 for walk/follow, which hands control to the encounter loader
    * and leaves the message queued.
    */
   private byte parseCommand(String command) {
      // A scripted action hides the menu, stops the countdown (-1 hides it) and clears any target
      // picking; the entry is parsed with the current frame count.
      if(command.startsWith("<r>act")) {
         this.actionPending = false;
         ChatApp.delay = -1;
         this.menuIndex = -1;
         this.countdown = -1;
         LevelEntry entry;
         (entry = new LevelEntry()).parse(command, ChatApp.frameCount);
         this.pendingActions.addElement(entry);
         if(this.targetMode != -1) {
            this.clearTargetSelection();
         }

         this.petMode = false;
         return 1;
      } else if(command.equals("<r>fight")) {
         this.countdown = 25;
         if(!ChatApp.autoBattle) {
            this.menuIndex = 0;
            this.actionPending = true;
         }

         return 1;
      } else if(command.startsWith("<r>fmenu")) {
         if(!ChatApp.autoBattle) {
            this.menuIndex = 0;
            this.actionPending = true;
            this.petMode = false;
         }

         ChatApp.inputStack.removeAllElements();
         return 1;
      } else if(command.startsWith("<r>petfmenu")) {
         if(!ChatApp.autoBattle) {
            this.menuIndex = 0;
            this.actionPending = true;
            this.petMode = true;
         }

         ChatApp.inputStack.removeAllElements();
         return 1;
      } else if(command.startsWith("<r>cnt")) {
         ChatApp.busy = false;
         ChatApp.delay = -1;
         ChatApp.ui.transition.redraw = false;
         return 1;
      } else if(command.startsWith("<r>select")) {
         // The target mode is read from index 9 up to the first comma, or is the one digit there
         // when there is no comma.
         int comma = command.indexOf(",");
         // "<r>select2,use 7" gives mode 2 and prefix "use 7 "; without a comma the prefix starts
         // at index 11, skipping the character after the single digit.
         this.targetMode = Byte.parseByte(command.substring(9, comma == -1?10:comma));
         // Mode 8 sends at once to the first actor in the list, which must exist.
         if(this.targetMode == 8) {
            this.actionPrefix = command.substring(11) + " ";
            this.actionPending = true;
            this.targetIndex = 0;
            Actor target = (Actor)actors.elementAt(this.targetIndex);
            ChatApp.sendCommand(this.actionPrefix + target.id);
            this.clearTargetSelection();
            this.actionPending = false;
            ChatApp.inputStack.removeAllElements();
            this.resetMenu();
         } else {
            if(comma == -1) {
               this.actionPrefix = command.substring(11) + " ";
            } else {
               this.actionPrefix = command.substring(comma + 1) + " ";
            }

            this.actionPending = true;
            this.targetIndex = 0;
            // Searches forward from index 0; when nothing matches, the menu returns to slot 0 and
            // a notice is queued.
            if(this.nextTarget(this.targetMode, true) == null) {
               this.menuIndex = 0;
               this.actionPrefix = null;
               ChatApp.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
            }
         }

         return 1;
      } else if(command.startsWith("<r>step")) {
         Actor actor;
         if((actor = findActorById(Integer.parseInt(command.substring(8)))) != null && !actor.guarding) {
            actor.posX = actor.homeX + 16 * (actor.facing * 2 - 1);
         }

         return 1;
      } else if(command.startsWith("<r>lm")) {
         // Reads id, hp and maxHp as comma-separated fields from index 6; an unknown id leaves
         // every actor unchanged.
         GraphicsUtil.setSource(command, 6, ",");
         Actor actor;
         if((actor = findActorById(Integer.parseInt(GraphicsUtil.nextToken()))) != null) {
            actor.hp = Integer.parseInt(GraphicsUtil.nextToken());
            actor.maxHp = Integer.parseInt(GraphicsUtil.nextToken());
         }

         return 1;
      } else if(command.startsWith("<r>auto")) {
         // Only '1' at index 8 turns auto battle on and cancels any menu or target picking.
         if(command.charAt(8) == '1') {
            ChatApp.autoBattle = true;
            ChatApp.session.addText("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
            this.menuIndex = -1;
            this.targetMode = -1;
            this.clearTargetSelection();
         } else {
            ChatApp.autoBattle = false;
            ChatApp.session.addText("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
         }

         return 1;
      } else if(!command.startsWith("<r>walk") && !command.startsWith("<r>follow")) {
         if(command.startsWith("<r>person")) {
            actors.addElement(parseActor(command));
            return 1;
         } else if(command.startsWith("<r>skill")) {
            // A length under 10 means nothing follows "<r>skill" and its separator, which clears
            // the skill.
            if(command.length() < 10) {
               this.skillName = null;
            } else {
               this.skillName = command.substring(9);
            }

            return 1;
         } else if(command.startsWith("<r>item")) {
            if(command.length() < 9) {
               this.itemName = null;
            } else {
               this.itemName = command.substring(8);
            }

            return 1;
         } else if(command.startsWith("<r>ownpet")) {
            // Only one digit is read, so the count ranges 0..9.
            this.petCount = command.charAt(9) - '0';
            return 1;
         } else if(command.startsWith("<r>user")) {
            // The character right after "<r>user" decides; '0' means player controlled.
            this.userControlled = command.charAt(7) == '0';
            return 1;
         } else if(command.startsWith("<r>peti")) {
            if(command.length() >= 8) {
               command.substring(7);
            }

            return 1;
         } else if(command.startsWith("<r>pets")) {
            // The pet skill name starts right after the 7-character tag, with no separator
            // skipped.
            if(command.length() < 8) {
               this.petSkillName = null;
            } else {
               this.petSkillName = command.substring(7);
            }

            return 1;
         } else if(command.startsWith("<r>endfight")) {
            this.fightEnded = true;
            return 1;
         } else if(command.startsWith("<r>quake")) {
            // Two comma-separated shake values from index 9.
            GraphicsUtil.setSource(command, 9, ",");
            ChatApp.shakeX = Integer.parseInt(GraphicsUtil.nextToken());
            ChatApp.shakeY = Integer.parseInt(GraphicsUtil.nextToken());
            return 1;
         } else if(command.startsWith("<r>dXYZ")) {
            // Fields are id, grid x and grid y, followed by an optional rest frame; home becomes
            // the pixel point of that grid cell.
            GraphicsUtil.setSource(command, 8, ",");
            Actor actor = findActorById(Integer.parseInt(GraphicsUtil.nextToken()));
            int gridX = Integer.parseInt(GraphicsUtil.nextToken());
            int gridY = Integer.parseInt(GraphicsUtil.nextToken());
            if(actor != null) {
               actor.homeX = gridToPixel(gridX, gridY)[0];
               actor.homeY = gridToPixel(gridX, gridY)[1];

               // A missing or non-numeric fourth field falls back to rest frame 6 for team 0 and 4
               // otherwise.
               try {
                  actor.restFrame = Integer.parseInt(GraphicsUtil.nextToken());
               } catch (NumberFormatException e) {
                  actor.restFrame = actor.team == 0?6:4;
               }
            }

            return 1;
         } else if(command.startsWith("<r>emotion")) {
            GraphicsUtil.setSource(command, 11, ",");
            Actor actor;
            if((actor = findActorById(Integer.parseInt(GraphicsUtil.nextToken()))) == null) {
               return 0;
            }

            actor.speechTimer = Integer.parseInt(GraphicsUtil.nextToken());
            actor.setSpeech(GraphicsUtil.nextToken());
            // Flag "n" pins the bubble at the actor's current position instead of letting it
            // follow the actor.
            if("n".equals(GraphicsUtil.nextToken())) {
               actor.speechX = actor.posX - actor.speechLayouts[0].lineWidth / 2 + 8;
               actor.speechY = actor.posY - 16;
            }

            return 1;
         } else if(command.startsWith("<r>effect")) {
            GraphicsUtil.setSource(command, 10, ",");
            Actor actor;
            if((actor = findActorById(Integer.parseInt(GraphicsUtil.nextToken()))) == null) {
               return 0;
            }

            actor.emoteType = 2;
            actor.effectId = Integer.parseInt(GraphicsUtil.nextToken());
            return 1;
         } else if(command.startsWith("<r>shut")) {
            // Only the exact text "1" after "<r>shut" shuts the skill entry; anything else opens
            // it again.
            if(command.substring(7).equals("1")) {
               this.skillsShut = true;
            } else {
               this.skillsShut = false;
            }

            return 1;
         } else {
            return 0;
         }
      } else {
         // Leaving the fight starts a new encounter loader, clears its player, starts a transition
         // and asks for garbage collection.
         ChatApp.encounter = new EncounterLoader();
         EncounterLoader.player = null;
         // Starts a random transition phase from 2 to 4.
         ChatApp.ui.transition.startTimedTransition(Math.abs(ChatApp.random.nextInt() % 3) + 2, false);
         System.gc();
         return -2;
      }
   }

   /**
    * Decides who acts next after an action. A player-controlled fight reopens the pet menu; a
    * finished pet turn only clears petMode, and the pet branch of handleAction then hides the
    * menu; a player with pets hands over to the pet menu; otherwise the menu is hidden.
    */
   private void resetMenu() {
      if(this.userControlled) {
         this.actionPrefix = null;
         this.menuIndex = 0;
         this.petMode = true;
      } else if(this.petMode) {
         this.petMode = false;
      } else if(this.petCount > 0) {
         this.actionPrefix = null;
         this.menuIndex = 0;
         this.petMode = true;
      } else if(this.petCount <= 0) {
         this.menuIndex = -1;
         this.petMode = false;
      }
   }

   /**
    * Builds an actor from "<r>person": index 10 gives the team, index 12 the facing, and from
    * index 15 come comma fields name, count, count frame ids, id, hp, maxHp, guarding, grid x and
    * grid y.
    */
   private static Actor parseActor(String command) {
      Actor actor;
      (actor = new Actor()).visible = true;
      String[] parts = GraphicsUtil.split(command.substring(15), ",");
      String name = parts[0];
      int frameIdCount = Integer.parseInt(parts[1]);
      // The field count must be at least count + 8; count 2 needs 10 fields, with the id at field
      // 4 and grid y at field 9.
      if(frameIdCount < 1 || frameIdCount > parts.length - 8) {
         throw new NumberFormatException(parts[1]);
      }

      actor.frameIds = new int[frameIdCount];

      for(int i = 0; i < frameIdCount; ++i) {
         // Empty frame id fields stay 0.
         if(parts[i + 2] != null && parts[i + 2].length() > 0) {
            actor.frameIds[i] = Integer.parseInt(parts[i + 2]);
         }
      }

      int firstFrame;
      // A first id above 38, or from 13 to 20, drops the frame list, but the animation id is still
      // that first id.
      if((firstFrame = actor.frameIds[0]) > 38) {
         actor.frameIds = null;
      } else if(firstFrame < 21 && firstFrame > 12) {
         actor.frameIds = null;
      }

      actor.animationId = (short)firstFrame;
      if(Actor.lookupAnimation(actor.animationId) != null) {
         actor.spriteHeight = Actor.lookupAnimation(actor.animationId).height;
      }

      actor.spriteWidth = 32;
      actor.id = (short)Integer.parseInt(parts[2 + frameIdCount]);
      actor.hp = Integer.parseInt(parts[3 + frameIdCount]);
      actor.maxHp = Integer.parseInt(parts[4 + frameIdCount]);
      actor.guarding = "1".equals(parts[5 + frameIdCount]);
      boolean hasPosition = false;
      String gridX = parts[6 + frameIdCount];
      String gridY = parts[7 + frameIdCount];
      // Empty or "0" coordinates leave home at 0, and only grid y marks the actor as placed; an
      // unplaced actor keeps its default team, frame and sprite height.
      if(gridX != null && !"".equals(gridX) && !"0".equals(gridX)) {
         actor.homeX = Integer.parseInt(gridX);
      }

      if(gridY != null && !"".equals(gridY) && !"0".equals(gridY)) {
         actor.homeY = Integer.parseInt(gridY);
         hasPosition = true;
      }

      actor.setLabel(name);
      if(actor.name.startsWith(":")) {
         actor.name = actor.name.substring(1);
      }

      actor.facing = (byte)(command.charAt(12) - '0');
      if(hasPosition) {
         if(command.charAt(10) == '0') {
            actor.team = 0;
         } else {
            actor.team = 1;
         }

         // Facing 0 rests on frame 1 and any other facing on frame 3; restFrame keeps this for
         // record 'r'.
         if(actor.facing == 0) {
            actor.frame = 1;
         } else {
            actor.frame = 3;
         }

         actor.restFrame = actor.frame;
         AnimationData anim;
         if((anim = Actor.lookupAnimation(actor.animationId)) != null) {
            actor.spriteHeight = anim.height;
         } else {
            actor.spriteHeight = 40;
         }

         // Converts the grid cell to pixels, shifted 8 to the right and half the sprite height
         // down; cell (3, 10) with height 40 gives (53, 150) at 240 x 320. After this, home holds
         // pixels instead of grid cells.
         actor.posX = gridToPixel(actor.homeX, actor.homeY)[0] + actor.spriteWidth / 2 - 8;
         actor.posY = gridToPixel(actor.homeX, actor.homeY)[1] + (actor.spriteHeight + 1) / 2;
         actor.homeX = actor.posX;
         actor.homeY = actor.posY;
      }

      return actor;
   }

   /**
    * Draws each visible actor's name with a shadow (unless names are hidden), its sprite, and for
    * the selected actor a marker icon and a coloured name.
    */
   private static void drawActors(Graphics g, Vector list) {
      for(int i = 0; i < list.size(); ++i) {
         Actor actor = (Actor)list.elementAt(i);
         int x = actor.posX;
         int y = actor.posY;
         if(actor.visible) {
            if(!ChatApp.hideNames) {
               g.setClip(0, 0, ChatApp.screenWidth, ChatApp.screenHeight);
               g.setColor(0);
               g.drawString(actor.name, x + 1, actor.posY - actor.spriteHeight - ChatApp.lineHeight, Graphics.TOP | Graphics.HCENTER);
               g.setColor(16777215);
               g.drawString(actor.name, x, actor.posY - actor.spriteHeight - ChatApp.lineHeight - 1, Graphics.TOP | Graphics.HCENTER);
            }

            AnimationData anim = null;
            if(actor.animationId != -1) {
               anim = Actor.lookupAnimation(actor.animationId);
            }

            // An actor without a known animation is skipped; the actors after it are still drawn.
            if(anim == null) {
               continue;
            }

            if(actor.guarding) {
               // Guarding actors are forced onto frame 14 when their id is below 20 and frame 13
               // otherwise.
               if(actor.id < 20) {
                  actor.frame = 14;
               } else {
                  actor.frame = 13;
               }
            }

            // The sprite height follows the animation, which moves name and bubble positions
            // elsewhere.
            actor.spriteHeight = anim.height;
            anim.paint(g, actor.frameIds, x, y, actor.frame, ChatApp.frameCount);
            // The marker is placed 20 pixels ahead in the facing direction, at half sprite height.
            if(actor.facing == 1) {
               x += 20;
            } else {
               x -= 20;
            }

            int markerY = y - actor.spriteHeight / 2;
            if(actor.selected) {
               markerY -= 2;
               // Both teams use icon 40 for facing 1 and 41 for facing 0; only team 0 gets the
               // extra 10-pixel offset.
               if(actor.team == 0) {
                  if(actor.facing == 1) {
                     ChatApp.ui.drawIcon(g, x + 10, markerY, 40);
                  } else {
                     ChatApp.ui.drawIcon(g, x + 10, markerY, 41);
                  }
               } else if(actor.facing == 0) {
                  ChatApp.ui.drawIcon(g, x, markerY, 41);
               } else {
                  ChatApp.ui.drawIcon(g, x, markerY, 40);
               }
            }

            if(actor.selected) {
               int labelX = actor.posX;
               // The selected actor's name is drawn again one pixel lower with a black shadow, in
               // the actor's own colour.
               int labelY = actor.posY - actor.spriteHeight - ChatApp.lineHeight - 10;
               ChatApp.drawText(g, labelX + 1, labelY + 10, actor.name, 0, Graphics.TOP | Graphics.HCENTER);
               ChatApp.drawText(g, labelX, labelY + 9, actor.name, actor.color, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }
   }

   /**
    * Moves the selection to the next or previous actor that matchesTarget accepts, wrapping around
    * the list, and returns it; targetIndex must be below actors.size().
    */
   private Actor nextTarget(int mode, boolean forward) {
      if(mode == 8) {
         return null;
      } else {
         int count = actors.size();

         int i;
         Actor actor;
         // Every actor is deselected first, so when nothing matches, none stays selected and
         // targetIndex is left unchanged.
         for(i = 0; i < count; ++i) {
            ((Actor)actors.elementAt(i)).selected = false;
         }

         // Forward search tries targetIndex + 1 to the end and then 0 to targetIndex, so the
         // current actor is picked again only if no other one matches; with actors A (team 0), B
         // and C (team 1) in mode 2, from index 1 it gives C, then wraps to B.
         if(forward) {
            for(i = this.targetIndex + 1; i < count; ++i) {
               actor = (Actor)actors.elementAt(i);
               if(this.matchesTarget(mode, actor)) {
                  this.targetIndex = (byte)i;
                  actor.selected = true;
                  return actor;
               }
            }

            for(i = 0; i <= this.targetIndex; ++i) {
               actor = (Actor)actors.elementAt(i);
               if(this.matchesTarget(mode, actor)) {
                  this.targetIndex = (byte)i;
                  actor.selected = true;
                  return actor;
               }
            }
         } else {
            // Backward search tries targetIndex - 1 down to 0 and then from the end down to
            // targetIndex.
            for(i = this.targetIndex - 1; i >= 0; --i) {
               actor = (Actor)actors.elementAt(i);
               if(this.matchesTarget(mode, actor)) {
                  this.targetIndex = (byte)i;
                  actor.selected = true;
                  return actor;
               }
            }

            for(i = count - 1; i >= this.targetIndex; --i) {
               actor = (Actor)actors.elementAt(i);
               if(this.matchesTarget(mode, actor)) {
                  this.targetIndex = (byte)i;
                  actor.selected = true;
                  return actor;
               }
            }
         }

         return null;
      }
   }

   /**
    * Filter codes: 0 and 6 match ids, 1 and 3 unguarded team 0, 2 and 4 unguarded team 1, 5 any
    * unguarded actor, 7 and 9 guarding team 0 and team 1, 10 and 11 whole teams, 12 everyone; 8
    * and unknown codes match nothing.
    */
   private boolean matchesTarget(int mode, Actor actor) {
      switch(mode) {
      case 0:
         if(actor.id == this.ownerId + 3) {
            return true;
         }
         break;
      case 1:
         if(actor.team == 0 && !actor.guarding) {
            return true;
         }
         break;
      case 2:
         if(actor.team == 1 && !actor.guarding) {
            return true;
         }
         break;
      case 3:
         if(actor.team == 0 && !actor.guarding) {
            return true;
         }
         break;
      case 4:
         if(actor.team == 1 && !actor.guarding) {
            return true;
         }
         break;
      case 5:
         if(!actor.guarding) {
            return true;
         }
         break;
      case 6:
         if(actor.id == this.ownerId) {
            return true;
         }
         break;
      case 7:
         if(actor.team == 0 && actor.guarding) {
            return true;
         }
         break;
      case 9:
         if(actor.team == 1 && actor.guarding) {
            return true;
         }
         break;
      case 10:
         if(actor.team == 0) {
            return true;
         }
         break;
      case 11:
         if(actor.team == 1) {
            return true;
         }
         break;
      case 12:
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Advances one script entry for the current frame; returns 0 while it is still running and
    * non-zero when it is done. Entries wait until frameCount reaches tick, and a missing actor
    * ends most record types at once.
    */
   private byte runScriptAction(Graphics g, LevelEntry entry) {
      if(ChatApp.frameCount >= entry.tick) {
         int elapsed = ChatApp.frameCount - entry.tick;
         Actor actor;
         int[] pos;
         // Record '0' (an actor being hit): the actor is pushed back 8 pixels against its facing
         // on the first two frames, its texts are added once, and from frame 4 it stands 16 pixels
         // from home toward its facing.
         if(entry.recordType == '0') {
            actor = findActorById(entry.actorId);
            if(actor == null) {
               return 1;
            }

            if(elapsed < 2) {
               if(actor.facing == 1) {
                  actor.posX -= 8;
               } else {
                  actor.posX += 8;
               }
            }

            if(entry.damageText != null) {
               this.addDamageText(actor, entry);
            }

            if(entry.statusText != null) {
               this.addStatusText(actor, entry);
            }

            if(entry.name != null) {
               this.addSkillBanner(actor, entry);
            }

            if(elapsed >= 4) {
               actor.posX = actor.homeX + (actor.facing * 2 - 1) * 16;
               actor.posY = actor.homeY;
            }

            if(entry.actorSequence != -1) {
               // With an action sequence the record lasts as long as the animation; without one it
               // ends at frame 2.
               if(runAnimation(g, entry, actor.posX, actor.posY, actor.posX, actor.posY, entry.tick, ChatApp.frameCount) > 0) {
                  return 1;
               }
            } else if(elapsed >= 2) {
               return 1;
            }
         } else if(entry.recordType == '1') {
            actor = findActorById(entry.actorId);
            Actor target = findActorById(entry.targetId);
            if(actor == null || target == null) {
               return 1;
            }

            if(elapsed < 4) {
               actor.posX += (target.posX - actor.posX) / 4;
               actor.posY += (target.posY - actor.posY) / 4;
            } else {
               if(actor.team == 0) {
                  actor.posX = target.posX - 4;
               } else {
                  actor.posX = target.posX + 4;
               }

               actor.posY = target.posY;
            }

            if(entry.name != null) {
               this.addSpeechBubble(actor, entry);
            }

            if(elapsed > 4) {
               // team * -2 + 1 gives +16 for team 0 and -16 for team 1.
               actor.posX = actor.homeX + (actor.team * -2 + 1) * 16;
               actor.posY = actor.homeY;
               return 1;
            }
         } else if(entry.recordType == '2') {
            actor = findActorById(entry.actorId);
            if(actor == null) {
               return 1;
            }

            if(entry.name != null) {
               this.addSkillBanner(actor, entry);
            }

            if(elapsed > 2 && entry.damageText != null) {
               this.addDamageText(actor, entry);
            }

            if(entry.statusText != null) {
               this.addStatusText(actor, entry);
            }

            if(runAnimation(g, entry, actor.posX, actor.posY, actor.posX, actor.posY, entry.tick, ChatApp.frameCount) > 0) {
               return 1;
            }
         } else if(entry.recordType == '3') {
            actor = findActorById(entry.actorId);
            if(actor == null) {
               return 1;
            }

            int fromX = actor.posX;
            int fromY = actor.posY;
            int toX;
            int toY;
            if(entry.targetId == -1) {
               if(actor.team == 0) {
                  toX = 32;
               } else {
                  toX = this.screenWidth - 32;
               }

               toY = fromY = this.screenHeight / 2;
            } else if(entry.targetId == 0) {
               if(actor.team == 0) {
                  toX = this.screenWidth - 32;
               } else {
                  toX = 32;
               }

               toY = fromY = this.screenHeight / 2;
            } else {
               Actor target = findActorById(entry.targetId);
               if(target == null) {
                  return 1;
               }

               toX = target.posX;
               toY = target.posY;
            }

            if(entry.name != null) {
               this.addSpeechBubble(actor, entry);
            }

            if(runAnimation(g, entry, fromX, fromY, toX, toY, entry.tick, ChatApp.frameCount) > 0) {
               return 1;
            }
         } else if(entry.recordType == '4') {
            if((actor = findActorById(entry.actorId)) != null) {
               actor.guarding = true;
            }

            return 1;
         } else if(entry.recordType == '5') {
            actor = findActorById(entry.actorId);
            if(actor == null) {
               return 1;
            }

            actor.guarding = false;
            if(actor.facing == 0) {
               actor.frame = 1;
            } else {
               actor.frame = 3;
            }

            return 1;
         } else if(entry.recordType == '6') {
            if((actor = findActorById(entry.actorId)) != null) {
               // Offset from home by team: team 0 gets -16 and team 1 gets +16.
               actor.posX = actor.homeX + 16 * (actor.team * 2 - 1);
            }

            return 1;
         } else if(entry.recordType == '7') {
            this.addTitleBanner(entry);
            // Name fields are cleared once used, so a text is added only once.
            entry.name = null;
            return 1;
         } else if(entry.recordType == '8') {
            ChatApp.messages.addElement(entry.name);
            entry.name = null;
            return 1;
         } else if(entry.recordType == '9') {
            // Round end: every actor returns home and, unless the fight is over, the menu timer
            // starts; returns 2, which paint treats as done.
            ++this.roundNumber;
            int count = actors.size();

            for(int i = 0; i < count; ++i) {
               (actor = (Actor)actors.elementAt(i)).posX = actor.homeX;
               actor.posY = actor.homeY;
            }

            if(!this.fightEnded) {
               this.turnTimer = 6;
               this.actionPending = true;
            }

            ChatApp.sendCommand("eft ");
            return 2;
         } else if(entry.recordType == 'a') {
            // Record 'a' tiles the animation over the whole screen in tileSize squares centred on
            // the screen; each tile is anchored at its bottom edge, and the record ends once any
            // tile reports it has finished.
            int cols = ChatApp.screenWidth / entry.tileSize;
            int rows = ChatApp.screenHeight / entry.tileSize;
            int offsetX = ChatApp.screenWidth - cols * entry.tileSize >> 1;
            int offsetY = ChatApp.screenHeight - rows * entry.tileSize >> 1;
            int result = 0;

            for(int col = 0; col < cols; ++col) {
               for(int row = 0; row < rows; ++row) {
                  result |= runAnimation(g, entry, offsetX + col * entry.tileSize, offsetY + row * entry.tileSize + entry.tileSize, offsetX + col * entry.tileSize, offsetY + row * entry.tileSize + entry.tileSize, entry.tick, ChatApp.frameCount);
               }
            }

            if(result > 0) {
               return 1;
            }
         } else if(entry.recordType == 'b') {
            // The grid position is converted only on the first frame and stored back into the
            // entry, so later frames reuse the pixels.
            if(ChatApp.frameCount == entry.tick) {
               pos = gridToPixel(entry.posX, entry.posY);
               entry.posX = pos[0];
               entry.posY = pos[1];
            }

            if(runAnimation(g, entry, entry.posX, entry.posY, entry.posX, entry.posY, entry.tick, ChatApp.frameCount) > 0) {
               return 1;
            }
         } else if(entry.recordType == 'c') {
            return 1;
         } else if(entry.recordType == 's') {
            // Record 's' shows the text centred on a grid point and ends at once.
            pos = gridToPixel(entry.posX, entry.posY);
            this.addPositionedText(entry, pos[0], pos[1]);
            return 1;
         } else if(entry.recordType == 'z') {
            findActorById(entry.actorId);
            int separator;
            if((separator = entry.name.indexOf("\u001e")) > 0) {
               entry.name.substring(0, separator);
               Integer.parseInt(entry.name.substring(separator + 1), 16);
            }

            return 1;
         } else if(entry.recordType == 'x') {
            // Record 'x' walks the actor to a grid point over entry.duration frames, using the
            // same pixel shift as parseActor.
            actor = findActorById(entry.actorId);
            if(actor == null) {
               return 1;
            }

            pos = gridToPixel(entry.posX, entry.posY);
            AnimationData anim;
            if((anim = Actor.lookupAnimation(actor.animationId)) != null) {
               actor.spriteHeight = anim.height;
            } else {
               // Without an animation, the sprite size is zeroed on the actor itself, not only for
               // this entry.
               actor.spriteWidth = actor.spriteHeight = 0;
            }

            pos[0] = pos[0] + actor.spriteWidth / 2 - 8;
            pos[1] += (actor.spriteHeight + 1) / 2;
            if(entry.tick == ChatApp.frameCount) {
               // The per-frame step is fixed on the first frame. Integer division can fall short,
               // which is why the final frame snaps to the target. entry.duration must be non-zero.
               actor.stepX = (pos[0] - actor.posX) / entry.duration;
               actor.stepY = (pos[1] - actor.posY) / entry.duration;
            }

            // A lowercase pose letter sets frame 2 for 'l' and 4 for 'd', 'r' and 'u', but only
            // when the animation is known; any other pose is parsed as a frame number.
            if(entry.pose.charAt(0) >= 'a' && entry.pose.charAt(0) <= 'z') {
               if(anim != null) {
                  switch(entry.pose.charAt(0)) {
                  case 'd':
                     actor.frame = 4;
                     break;
                  case 'l':
                     actor.frame = 2;
                     break;
                  case 'r':
                     actor.frame = 4;
                     break;
                  case 'u':
                     actor.frame = 4;
                     break;
                  default:
                     break;
                  }
               }
            } else {
               actor.frame = (byte)Integer.parseInt(entry.pose);
            }

            // On arrival the frame steps back: 6 becomes 1, 5 becomes 3, and others drop by one,
            // so 4 becomes 3. From x 50 to 90 over 6 frames, the step is 6, the actor reaches 86
            // after six frames and snaps to 90 on the seventh.
            if(ChatApp.frameCount >= entry.tick + entry.duration) {
               actor.posX = pos[0];
               actor.posY = pos[1];
               if(actor.frame == 6) {
                  actor.frame = 1;
               } else if(actor.frame == 5) {
                  actor.frame = 3;
               } else {
                  --actor.frame;
               }

               return 1;
            }

            // Guarding actors do not move until the final snap.
            if(!actor.guarding) {
               actor.posX += actor.stepX;
               actor.posY += actor.stepY;
            }
         } else if(entry.recordType == 'r') {
            // Record 'r' walks actors home over entry.duration frames and restores their rest
            // frames on arrival.
            Vector list;
            list = new Vector();
            if(entry.actorId > -1) {
               if((actor = findActorById(entry.actorId)) == null) {
                  return 1;
               }

               list.addElement(actor);
            } else {
               // A negative id moves every actor home; the record ends once all of them are there.
               list = actors;
            }

            for(int i = 0; i < list.size(); ++i) {
               actor = (Actor)list.elementAt(i);
               if(entry.tick == ChatApp.frameCount) {
                  // Steps are fixed on the first frame with integer division, like record 'x'; at
                  // that point known animations are set to frame 1 for team 0 and 3 otherwise.
                  actor.stepX = (actor.homeX - actor.posX) / entry.duration;
                  actor.stepY = (actor.homeY - actor.posY) / entry.duration;
                  if(Actor.lookupAnimation(actor.animationId) != null) {
                     if(actor.team == 0) {
                        actor.frame = 1;
                     } else {
                        actor.frame = 3;
                     }
                  }
               }

               if(ChatApp.frameCount >= entry.tick + entry.duration) {
                  actor.posX = actor.homeX;
                  actor.posY = actor.homeY;
                  actor.frame = (byte)actor.restFrame;
                  continue;
               }

               actor.posX += actor.stepX;
               actor.posY += actor.stepY;
            }

            if(ChatApp.frameCount >= entry.tick + entry.duration) {
               return 1;
            }
         } else if(entry.recordType == 'y') {
            // Record 'y' adds damage and status texts without any movement and ends at once.
            actor = findActorById(entry.actorId);
            if(actor == null) {
               return 1;
            }

            if(entry.damageText != null) {
               this.addDamageText(actor, entry);
            }

            if(entry.statusText != null) {
               this.addStatusText(actor, entry);
            }

            return 1;
         } else if(entry.recordType == 'q') {
            // Record 'q' sets a vertical shake from the entry's posX.
            ChatApp.shakeX = 0;
            ChatApp.shakeY = entry.posX;
            return 1;
         } else if(entry.recordType == 'e') {
            // Records 'e' and 'h' are queued as "<r>emotion" and "<r>effect" messages, so
            // parseCommand applies them later.
            ChatApp.messages.addElement("<r>emotion " + entry.name);
            return 1;
         } else if(entry.recordType == 'h') {
            ChatApp.messages.addElement("<r>effect " + entry.name);
            return 1;
         }
      }

      // Entries not yet due, and record types not listed, return 0 and stay queued.
      return 0;
   }

   /**
    * Draws one frame of an entry's actor and effect animations between two points; returns -1
    * before start, 0 while drawing and 1 once elapsed passes the length.
    */
   private static byte runAnimation(Graphics g, LevelEntry entry, int fromX, int fromY, int toX, int toY, int start, int now) {
      int elapsed;
      if((elapsed = now - start) < 0) {
         return -1;
      } else {
         // The length is 4 unless the actor has a sequence; then it is the longer of the actor and
         // effect sequences, so an effect alone never extends past 4.
         int length = 4;
         int effectLength = 0;
         int actorLength = 0;
         Actor actor = null;
         AnimationData actorAnim = null;
         AnimationData effectAnim = null;
         if(entry.actorSequence != -1 && (actor = findActorById(entry.actorId)) != null && (actorAnim = Actor.lookupAnimation(actor.animationId)) != null) {
            actorLength = actorAnim.frameIndexLists[entry.actorSequence].length;
         }

         if(entry.effectId != -1 && (effectAnim = Actor.lookupAnimation(entry.effectId)) != null) {
            effectLength = effectAnim.frameIndexLists[entry.effectSequence].length;
         }

         if(actorLength > 0) {
            length = actorLength > effectLength?actorLength:effectLength;
         }

         if(elapsed > length) {
            return 1;
         } else {
            int x;
            int y;
            // Each frame moves by (to - from) / (remaining frames) from the fixed start; from 0 to
            // 100 over 4 frames gives 25, 33, 50, 100, then 100 at elapsed 4, and 1 is returned at
            // elapsed 5.
            if(elapsed != length) {
               x = (toX - fromX) / (length - elapsed) + fromX;
               y = (toY - fromY) / (length - elapsed) + fromY;
            } else {
               x = toX;
               y = toY;
            }

            // While its sequence plays, the actor's normal sprite is hidden for this frame.
            if(actorAnim != null && actorLength > elapsed) {
               actorAnim.paint(g, actor.frameIds, x, y, entry.actorSequence, elapsed);
               actor.visible = false;
            }

            if(effectAnim != null && effectLength > elapsed) {
               effectAnim.paint(g, null, x, y, entry.effectSequence, elapsed);
            }

            return 0;
         }
      }
   }

   /**
    * Adds a damage number above the actor and adds its value to damageTaken for 15 frames.
    */
   private void addDamageText(Actor actor, LevelEntry entry) {
      FloatingText text;
      (text = new FloatingText()).kind = 2;
      int separator;
      // "25|1" gives text "25" with style 1; without '|', the style is random.
      if((separator = entry.damageText.indexOf('|')) == -1) {
         text.text = entry.damageText;
         text.style = (byte)(Math.abs(ChatApp.random.nextInt()) % 3);
      } else {
         text.text = entry.damageText.substring(0, separator);
         text.style = Byte.parseByte(entry.damageText.substring(separator + 1, entry.damageText.length()));
      }

      text.duration = 0;
      text.fromLeft = actor.team == 0;
      text.posX = actor.posX - 8;
      text.posY = actor.posY - actor.spriteHeight - 8;
      text.endY = text.posY - 4;
      text.targetX = text.posX;
      text.mode = 2;
      this.floatingTexts.addElement(text);
      // Cleared so that repeated runs of the entry add the text only once.
      entry.damageText = null;
      actor.damageTimer = 15;
      // A leading '+' is removed before parsing, so the text must then be a plain integer.
      if(text.text.charAt(0) == '+') {
         text.text = text.text.substring(1);
      }

      actor.damageTaken += Integer.parseInt(text.text);
   }

   /**
    * Same placement and style rules as addDamageText, without touching the damage tally.
    */
   private void addStatusText(Actor actor, LevelEntry entry) {
      FloatingText text;
      (text = new FloatingText()).kind = 1;
      int separator;
      if((separator = entry.statusText.indexOf('|')) == -1) {
         text.text = entry.statusText;
         text.style = (byte)(Math.abs(ChatApp.random.nextInt()) % 3);
      } else {
         text.text = entry.statusText.substring(0, separator);
         text.style = Byte.parseByte(entry.statusText.substring(separator + 1, entry.statusText.length()));
      }

      text.duration = 0;
      text.fromLeft = actor.team == 0;
      text.posX = actor.posX - 8;
      text.posY = actor.posY - actor.spriteHeight - 8;
      text.endY = text.posY - 4;
      text.targetX = text.posX;
      text.mode = 2;
      this.floatingTexts.addElement(text);
      entry.statusText = null;
   }

   /**
    * Team 0 banners start at the left edge; others end 10 pixels from the right edge.
    */
   private void addSkillBanner(Actor actor, LevelEntry entry) {
      FloatingText text;
      (text = new FloatingText()).layout = new TextLayout();
      text.layout.parseText(entry.name, 0, 1000, '9', '9');
      text.measure();
      if(actor.team == 0) {
         text.posX = 0;
      } else {
         text.posX = ChatApp.screenWidth - text.width - 10;
      }

      text.posY = actor.posY - actor.spriteHeight;
      text.duration = 4;
      this.floatingTexts.addElement(text);
      entry.name = null;
   }

   /**
    * The text moves from one third of the width to two thirds, or the reverse for team 1.
    */
   private void addSpeechBubble(Actor actor, LevelEntry entry) {
      FloatingText text;
      (text = new FloatingText()).layout = new TextLayout();
      text.layout.parseText(entry.name, 0, 1000, '9', '9');
      text.measure();
      if(actor.team == 0) {
         text.posX = this.screenWidth / 3;
         text.targetX = this.screenWidth / 3 * 2;
      } else {
         text.posX = this.screenWidth / 3 * 2;
         text.targetX = this.screenWidth / 3;
      }

      text.mode = 3;
      text.duration = 4;
      this.floatingTexts.addElement(text);
      entry.name = null;
   }

   /**
    * Centred at a quarter of the screen height and shown for the entry's own duration.
    */
   private void addTitleBanner(LevelEntry entry) {
      FloatingText text;
      (text = new FloatingText()).layout = new TextLayout();
      text.layout.parseText(entry.name, 0, 1000, '9', '9');
      text.measure();
      text.posX = this.screenWidth / 2 - text.width / 2;
      text.targetX = text.posX;
      text.posY = this.screenHeight / 4;
      text.endY = text.posY;
      text.mode = 0;
      text.duration = entry.duration;
      this.floatingTexts.addElement(text);
      entry.name = null;
   }

   // Negative x values are relative to an actor (y is then the actor id); 0..21 are cell centres, 22..43 cell corners
   private static int[] gridToPixel(int gridX, int gridY) {
      int[] pos;
      pos = new int[2];
      Actor actor;
      if(gridX < 0) {
         if((actor = findActorById(gridY)) == null) {
            return pos;
         }

         pos[0] = actor.posX;
         // -1 gives the middle of the sprite, -2 the posY line, and other negatives half a sprite
         // height below it.
         if(gridX == -1) {
            pos[1] = actor.posY - actor.spriteHeight / 2;
         } else if(gridX == -2) {
            pos[1] = actor.posY;
         } else {
            pos[1] = actor.posY + actor.spriteHeight / 2;
         }
      } else if(gridX < 22) {
         pos[0] = gridOriginX + cellWidth * gridX + (cellWidth >> 1);
         pos[1] = gridOriginY + cellHeight * gridY + (cellHeight >> 1);
      } else if(gridX < 44) {
         pos[0] = gridOriginX + cellWidth * (gridX - 22);
         pos[1] = gridOriginY + cellHeight * (gridY - 26);
      }

      return pos;
   }

   /**
    * Centres the text on the point horizontally and by half a line height vertically.
    */
   private void addPositionedText(LevelEntry entry, int x, int y) {
      FloatingText text;
      (text = new FloatingText()).layout = new TextLayout();
      text.layout.parseText(entry.name, 0, 1000, '9', '9');
      text.measure();
      text.posX = x - (text.width >> 1);
      text.posY = y - (ChatApp.lineHeight >> 1);
      text.targetX = text.posX;
      text.endY = text.posY;
      text.mode = 0;
      text.duration = 4;
      this.floatingTexts.addElement(text);
      entry.name = null;
   }

   // Returns null when no id matches
   private static Actor findActorById(int id) {
      Actor actor = null;
      int count = actors.size();

      for(int i = 0; i < count; ++i) {
         if(id == (actor = (Actor)actors.elementAt(i)).id) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Ends target picking and deselects every actor.
    */
   private void clearTargetSelection() {
      this.targetMode = -1;
      int count = actors.size();

      for(int i = 0; i < count; ++i) {
         ((Actor)actors.elementAt(i)).selected = false;
      }
   }
}
