/*
 * Runs a side-scrolling platform game on a fixed 176×208 canvas, with land levels (gravity,
 * jumping, shooting) and underwater levels (free swimming). loadAssets and loadConfig read the
 * shared images, sounds and the collision trigger table. startNewGame, startLevel or restoreState
 * then call loadLevel, which decodes one packed level into a 4-byte-per-tile map, moving platforms
 * and linked entity lists. Once showNotify starts the thread, run calls renderFrame(null) every 66
 * ms to advance updateGame, and repaint draws through paintScene; both go through the synchronized
 * renderFrame, so a tick and a paint never overlap. gameState and stateTimer sequence dying, the
 * level intro, the level exit and the ending, and saveState and restoreState write and read the
 * play state in matching order.
 */
import com.bsg.bsmenu2.nokias60.MenuCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimalSwimCanvas
  extends MenuCanvas
  implements Runnable {
  
  /**
   * Builds the player entity from a 13-int array and stores it both in entityLists[0] and in
   * player. It also sets up the beat table, the shared images, the wrapped texts, the ending
   * scroll length, the cheat codes, the HUD digit images and the sound clips. The gauge is not
   * used, and loadImages gets null. An exception in the digit block or the sound block ends that
   * block silently, leaving its later entries null.
   */
  public final void loadAssets(Gauge gauge) {
    entityLists = new Entity[7];
    entityLists[0] = new Entity(this, new int[13]);
    player = entityLists[0];
    // beatFrames marks the 6 of every 15 ticks on which animations step: idx*15/6 gives slots 0,
    // 2, 5, 7, 10 and 12.
    beatFrames = new boolean[15];
    for (int idx = 0; idx < 15; idx++) {
      beatFrames[idx] = false;
    }
    for (int idx = 0; idx < 6; idx++) {
      beatFrames[idx * 15 / 6] = true;
    }
    loadImages(null);
    // Texts 0 to 4 are wrapped to 164 px. paintScene uses texts 1 to 4 as box messages and text 0
    // as the placeholder that the level number replaces. Text 5 becomes the scrolling ending
    // message.
    for (int idx = 0; idx < 5; idx++) {
      super.texts[idx] = wrapText(super.texts[idx], 164);
    }
    message = wrapText(super.texts[5], 164);
    // endingScroll is the scroll distance for the ending text: its height beyond 96 px plus 10, and
    // at least 10. Example: a 150-px text gives 64.
    endingScroll = textHeight(message) - 96;
    if (endingScroll < 0) {
      endingScroll = 0;
    }
    endingScroll += 10;
    // keyPressed stores checkCheatKey's result in queuedCheat, and updateGame applies the values 0
    // to 5.
    addCheatCode("deathjoys");
    addCheatCode("moresnows");
    addCheatCode("morelives");
    addCheatCode("livesever");
    addCheatCode("levelskip");
    addCheatCode("articends");
    try {
      digitImages = new Image[10];
      for (int idx = 0; idx < digitImages.length; idx++) {
        // A font with at most 10 glyphs is indexed directly by digit value. Otherwise the first
        // char of encodeText's result for the digit is used as the glyph index.
        if (MenuCanvas.font.glyphs.length <= 10) {
          digitImages[idx] = MenuCanvas.font.glyphs[idx];
        } else {
          digitImages[idx] = MenuCanvas.font.glyphs[encodeText(new StringBuffer().append("").append(idx).toString(), MenuCanvas.font.charset).charAt(0)];
        }
        // Every digit is laid out at the width of digit 0, so HUD numbers step by digitWidth.
        if (idx == 0) {
          digitWidth = digitImages[idx].getWidth();
        }
      }
    } catch (Exception exception) {}
    sounds = new Object[12];
    try {
      String[] soundFiles = {
        "/bearattack.wav", "/beardie.wav", "/bird.wav", "/foxattack.wav", "/foxdie.wav", "/nawaal.wav", "/orca.wav", "/penguindie.wav", "/penguinshoot.wav", "penguinvictory.wav",
        "/yetiattack.wav", "/yetidie.wav"
      };
      // Each clip is opened twice: the first stream only counts its bytes, so the second can fill
      // an array of exactly that size one byte at a time. Slots follow this list's order; for
      // example slot 9 plays on exits and pickups, and slot 7 on death.
      for (int idx = 0; idx < soundFiles.length; idx++) {
        byte[] oneByte = new byte[1];
        int num = 0;
        // first pass only measures the resource length
        InputStream stream = getClass().getResourceAsStream(soundFiles[idx]);
        while (stream.read(oneByte) != -1) {
          num++;
        }
        stream.close();
        stream = getClass().getResourceAsStream(soundFiles[idx]);
        byte[] soundcontent = new byte[num];
        num = 0;
        while (stream.read(oneByte) != -1) {
          soundcontent[num] = oneByte[0];
          num++;
        }
        stream.close();
        // A failure on any clip ends the loop, so that slot and all later slots stay null.
        sounds[idx] = new Sound(soundcontent, 5);
      }
    } catch (Exception exception) {}
  }
  
  /**
   * Parses /config.dat in this order: a char count of tile-animation entries, each three bytes
   * (tile value, mode, last frame), stored in 4-byte rows with a zero start frame; a byte count of
   * collision-point pairs of chars; a char count of trigger definitions (a char code minus 18,
   * then an int side); then a char count of triggers mapping a tile type and a point to a
   * definition. param is not read. Any exception ends parsing with the tables as far as they were
   * built.
   */
  public final void loadConfig(String param) {
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/config.dat"));
      paletteCount = stream.readChar();
      configTable = new byte[paletteCount * 4];
      for (int idx = 0; idx < paletteCount; idx++) {
        configTable[idx * 4] = stream.readByte();
        configTable[(idx * 4) + 1] = stream.readByte();
        configTable[(idx * 4) + 2] = 0;
        configTable[(idx * 4) + 3] = stream.readByte();
      }
      // Each pair is an x and y offset in fixed-point units from the player's corner, tested in
      // collision. loadLevel later sets offsetCount to 7 or 13 and firstCheckIndex to 0 or 7, so
      // the file must hold at least 13 pairs.
      offsetCount = stream.readByte();
      offsets = new int[offsetCount * 2];
      for (int idx = 0; idx < offsetCount; idx++) {
        offsets[idx * 2] = stream.readChar();
        offsets[(idx * 2) + 1] = stream.readChar();
      }
      int[][] definitions = new int[stream.readChar()][2];
      for (int idx = 0; idx < definitions.length; idx++) {
        // Subtracting 18 maps stored codes 0 to 17 onto the negative relation codes that
        // updateGame switches on; code 0 becomes -18, the level exit.
        definitions[idx][0] = stream.readChar() - 18;
        definitions[idx][1] = stream.readInt();
      }
      // Indexed as [tile type][collision point], so tile types in tileData must be 0 to 17. Each
      // cell holds either null or a list of {relation, side} rows, shared by reference with the
      // definitions array.
      triggerTable = new int[18][offsets.length][][];
      char numtriggers = stream.readChar();
      for (char idx = 0; idx < numtriggers; idx++) {
        char tileType = stream.readChar();
        char checkPoint = stream.readChar();
        char definition = stream.readChar();
        // A second trigger for the same cell grows its list by one and copies the old rows, so
        // every matching definition applies, in file order.
        if (triggerTable[tileType][checkPoint] != null) {
          int[][] grown = new int[triggerTable[tileType][checkPoint].length + 1][];
          for (int o = 0; o < triggerTable[tileType][checkPoint].length; o++) {
            grown[o] = triggerTable[tileType][checkPoint][o];
          }
          triggerTable[tileType][checkPoint] = grown;
        } else {
          triggerTable[tileType][checkPoint] = new int[1][];
        }
        triggerTable[tileType][checkPoint][triggerTable[tileType][checkPoint].length - 1] = definitions[definition];
      }
      stream.close();
    } catch (Exception exception) {}
  }
  
  /**
   * Places the health bar and the arrow by softKeyCode. -6 puts the bar at 56 and the arrow at the
   * left (15); -7 puts the bar at 5 and the arrow at the right (137). Any other code leaves both
   * as they were, which is 0 before the first call.
   */
  public final void setHudLayout() {
    if (super.softKeyCode == -6) {
      healthBarX = 56;
      arrowX = 15;
      return;
    }
    if (super.softKeyCode == -7) {
      healthBarX = 5;
      arrowX = 137;
    }
  }
  
  /**
   * Fills player sprite rows 3, 4, 1 and 2, in that file order, from hands.bsw: 8, 2, 3 and 8
   * frames, 21 rows in all. It then loads the HUD images and draws the health-bar gradient. Row 0
   * holds nulls until loadLevel points it at the swim or walk frames. Any exception abandons the
   * rest silently.
   */
  public final void loadImages(Gauge gauge) {
    try {
      playerSprites = new Image[5][8];
      playerSprites[3] = null;
      playerSprites[3] = new Image[8];
      playerSprites[2] = null;
      playerSprites[2] = new Image[8];
      if (playerSprites[1] != null) {
        for (int idx = 0; idx < playerSprites[1].length; idx++) {
          playerSprites[1][idx] = null;
        }
      }
      playerSprites[1] = null;
      playerSprites[1] = new Image[3];
      if (playerSprites[4] != null) {
        for (int idx = 0; idx < playerSprites[4].length; idx++) {
          playerSprites[4][idx] = null;
        }
      }
      playerSprites[4] = null;
      playerSprites[4] = new Image[2];
      // readSpriteSheet returns {images, transforms}. Only the images are used here, and each row
      // gives its first image.
      Image[][] hands = (Image[][])readSpriteSheet(getClass().getResourceAsStream("hands.bsw"), gauge, 0, 100, false)[0];
      int row = 0;
      for (int idx = 0; idx < playerSprites[3].length; idx++) {
        playerSprites[3][idx] = hands[row][0];
        row++;
      }
      for (int idx = 0; idx < playerSprites[4].length; idx++) {
        playerSprites[4][idx] = hands[row][0];
        row++;
      }
      for (int idx = 0; idx < playerSprites[1].length; idx++) {
        playerSprites[1][idx] = hands[row][0];
        row++;
      }
      for (int idx = 0; idx < playerSprites[2].length; idx++) {
        playerSprites[2][idx] = hands[row][0];
        row++;
      }
      livesIcon = Image.createImage("/livesIcon.png");
      ammoIcon = Image.createImage("/ammoIcon.png");
      shotImage = Image.createImage("/ShotImage.png");
      arrowImage = Image.createImage("/arrow.png");
      barImage = Image.createImage("/bar.png");
      // Enough copies of the bar image to span 176 px, plus one for a partial last copy. For
      // example, a 40-px bar gives 176/40 + 1 = 5 copies.
      barTileCount = (176 / barImage.getWidth()) + 1;
      barTileWidth = barImage.getWidth();
      // These placeholder arrays are replaced by tileSheet or tileSheetDark in loadLevel.
      tileImages = new Image[26][1];
      tileImages[0] = null;
      tileImages[0] = new Image[3];
      tileImages[1] = null;
      tileImages[1] = new Image[4];
      tileImages[2] = null;
      tileImages[2] = new Image[5];
      Image healthbar = Image.createImage(70, 9);
      Graphics g = healthbar.getGraphics();
      // horizontal colour gradient for the health bar
      for (int pos = 0; pos < 70; pos++) {
        // Each column fades from (255, 0, 0) at x 0 toward (183, 238, 255). The integer steps give
        // (219, 119, 127) at x 35.
        g.setColor(255 + ((183 - 255) * pos / 70), 0 + ((238 - 0) * pos / 70), 0 + (255 * pos / 70));
        g.drawLine(pos, 0, pos, healthbar.getHeight());
      }
      // The immutable copy of the drawn gradient is what paintScene clips to show the current
      // health.
      healthBarFill = Image.createImage(healthbar);
      backgrounds = new Image[1];
    } catch (Exception exception) {}
  }
  
  /**
   * Goes through the flagged types from the highest index down, reads m0<type>.bsw for each, and
   * deals its rows into the frame slots that loadLevel sized. The order is slot 0, then slot 2,
   * then slot 4 unless the type is 2, 4, 6 or 7, then slots 1 and 3 unless the type is 2, 3 or 7.
   * The slot arrays must exist before the call, and each file must hold at least as many rows as
   * its slots take.
   */
  public final void loadEnemySprites(boolean[] list, Gauge gauge) {
    for (int idx = list.length - 1; idx > -1; idx--) {
      if (list[idx]) {
        Image[][] sprites = (Image[][])readSpriteSheet(getClass().getResourceAsStream(new StringBuffer().append("m0").append(idx).append(".bsw").toString()), gauge, 0, 100, false)[0];
        int row = 0;
        for (int idx2 = 0; idx2 < enemySprites[idx][0].length; idx2++) {
          enemySprites[idx][0][idx2] = sprites[row][0];
          row++;
        }
        // spriteSizes stores the first frame's size times 64, which turns pixels into the
        // fixed-point units where 1024 is one 16-px tile. Enemy boxes and enemy drawing use these
        // values.
        spriteSizes[idx][0] = enemySprites[idx][0][0].getWidth() * 64;
        spriteSizes[idx][1] = enemySprites[idx][0][0].getHeight() * 64;
        for (int idx2 = 0; idx2 < enemySprites[idx][2].length; idx2++) {
          enemySprites[idx][2][idx2] = sprites[row][0];
          row++;
        }
        if ((((idx != 2) && (idx != 7)) && (idx != 4)) && (idx != 6)) {
          for (int idx2 = 0; idx2 < enemySprites[idx][4].length; idx2++) {
            enemySprites[idx][4][idx2] = sprites[row][0];
            row++;
          }
        }
        if ((idx != 2) && (idx != 3) && (idx != 7)) {
          for (int idx2 = 0; idx2 < enemySprites[idx][1].length; idx2++) {
            enemySprites[idx][1][idx2] = sprites[row][0];
            row++;
          }
          for (int idx2 = 0; idx2 < enemySprites[idx][3].length; idx2++) {
            enemySprites[idx][3][idx2] = sprites[row][0];
            row++;
          }
        }
      }
    }
  }
  
  /**
   * Requests garbage collection twice; the gauge is not used.
   */
  public final void collectGarbage(Gauge gauge) {
    System.gc();
    System.gc();
  }
  
  /**
   * Detaches every entity in lists 1 to 6, nulling each one's colors and next and previous links,
   * and empties those lists. List 0, the player, is kept.
   */
  public final void clearEntityLists() {
    for (int idx = 1; idx < entityLists.length; idx++) {
      Entity tmpent = entityLists[idx];
      while (tmpent != null) {
        tmpent.colors = null;
        tmpent.previous = null;
        Entity nxt = tmpent.next;
        tmpent.next = null;
        tmpent = nxt;
      }
      entityLists[idx] = null;
    }
  }
  
  /**
   * Rebuilds a game from saveState's bytes. The level is first loaded fresh from its map; then the
   * saved fields, entities, collected tiles and platform state overwrite what loadLevel built. The
   * read order must therefore match saveState's write order exactly. Any exception returns at once
   * and keeps whatever has been restored so far.
   */
  public final void restoreState(byte[] storeddata, Gauge gauge)
    {
        // Phase 0 makes run wait for a key press before ticking.
        // A game is stored only in play (isIdleState), so it comes back in play, whatever state
        // the last game was left in.
        phase = 0;
        gameState = 0;
        setHudLayout();
        try
        {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(storeddata));
            this.levelIndex = dataStream.readInt();
            gauge.setValue(20);
            this.loadLevel(gauge);
            this.facingRight = dataStream.readBoolean();
            this.airborne = dataStream.readBoolean();
            this.noAmmo = dataStream.readBoolean();
            this.invulnerable = dataStream.readBoolean();
            this.cameraShift = dataStream.readInt();
            this.maxHealth = dataStream.readInt();
            this.cameraX = dataStream.readInt();
            this.cameraY = dataStream.readInt();
            this.bgOffsetX = dataStream.readInt();
            this.cameraLead = dataStream.readInt();
            this.difficulty = dataStream.readInt();
            int idx = 0;
            while (idx < this.scoreValues.length) {
                this.scoreValues[idx] = dataStream.readInt();
                ++idx;
            }
            idx = 0;
            while (idx < this.player.colors.length) {
                this.player.colors[idx] = dataStream.readInt();
                ++idx;
            }
            gauge.setValue(30);
            // The entities loadLevel just placed are discarded, and the saved ones replace them.
            int numents = dataStream.readInt();
            int idx2 = 1;
            while (idx2 < this.entityLists.length) {
                Entity tmpent = this.entityLists[idx2];
                while (tmpent != null) {
                    tmpent.colors = null;
                    tmpent.previous = null;
                    Entity nxt = tmpent.next;
                    tmpent.next = null;
                    tmpent = nxt;
                }
                this.entityLists[idx2] = null;
                ++idx2;
            }
            idx2 = 0;
            while (idx2 < numents) {
                // Types 0 to 2 rebuild list 1 with 12 slots, type 3 list 2 with 15, type 5 list 5
                // with 5, and any other type list 3 with 17. Each entity reads as many ints as its
                // slot count, so these sizes must match the sizes loadLevel and updateGame build.
                int type = dataStream.readInt();
                int idx3 = 0;
                if (type >= 0 && type <= 2) {
                    Entity tmpent2 = new Entity(this, new int[12]);
                    idx3 = 0;
                    while (idx3 < tmpent2.colors.length) {
                        tmpent2.colors[idx3] = dataStream.readInt();
                        ++idx3;
                    }
                    // Appending at the tail brings the entities back in the order they were
                    // written.
                    if (this.entityLists[1] == null) {
                        this.entityLists[1] = tmpent2;
                    } else {
                        Entity tmpent3;
                        tmpent3 = this.entityLists[1];
                        while (tmpent3.next != null) {
                            tmpent3 = tmpent3.next;
                        }
                        tmpent3.next = tmpent2;
                        tmpent2.previous = tmpent3;
                    }
                } else if (type == 3) {
                    Entity tmpent2 = new Entity(this, new int[15]);
                    idx3 = 0;
                    while (idx3 < tmpent2.colors.length) {
                        tmpent2.colors[idx3] = dataStream.readInt();
                        ++idx3;
                    }
                    if (this.entityLists[2] == null) {
                        this.entityLists[2] = tmpent2;
                    } else {
                        Entity tmpent3;
                        tmpent3 = this.entityLists[2];
                        while (tmpent3.next != null) {
                            tmpent3 = tmpent3.next;
                        }
                        tmpent3.next = tmpent2;
                        tmpent2.previous = tmpent3;
                    }
                } else if (type == 5) {
                    Entity tmpent2 = new Entity(this, new int[5]);
                    idx3 = 0;
                    while (idx3 < tmpent2.colors.length) {
                        tmpent2.colors[idx3] = dataStream.readInt();
                        ++idx3;
                    }
                    if (this.entityLists[5] == null) {
                        this.entityLists[5] = tmpent2;
                    } else {
                        Entity tmpent3;
                        tmpent3 = this.entityLists[5];
                        while (tmpent3.next != null) {
                            tmpent3 = tmpent3.next;
                        }
                        tmpent3.next = tmpent2;
                        tmpent2.previous = tmpent3;
                    }
                } else {
                    Entity tmpent2 = new Entity(this, new int[17]);
                    idx3 = 0;
                    while (idx3 < tmpent2.colors.length) {
                        tmpent2.colors[idx3] = dataStream.readInt();
                        ++idx3;
                    }
                    if (this.entityLists[3] == null) {
                        this.entityLists[3] = tmpent2;
                    } else {
                        Entity tmpent3;
                        tmpent3 = this.entityLists[3];
                        while (tmpent3.next != null) {
                            tmpent3 = tmpent3.next;
                        }
                        tmpent3.next = tmpent2;
                        tmpent2.previous = tmpent3;
                    }
                }
                ++idx2;
            }
            gauge.setValue(50);
            // tiles whose type changed since the level was loaded were collected; clear them
            int y = 0;
            while (y < this.mapRows) {
                int x = 0;
                while (x < this.mapCols) {
                    byte savedType = dataStream.readByte();
                    if (this.tileData[(y * this.mapCols * 4 + x * 4) + 0] != savedType) {
                        this.tileData[(y * this.mapCols * 4 + x * 4) + 0] = 0;
                        this.tileData[(y * this.mapCols * 4 + x * 4) + 1] = -1;
                    }
                    ++x;
                }
                ++y;
            }
            gauge.setValue(70);
            // Platform state arrives as (platform, field, value) triples; saveState writes all 16
            // fields of every platform.
            int numdata = dataStream.readInt();
            int idx4 = 0;
            while (idx4 < numdata) {
                int moverIdx = dataStream.readInt();
                int field = dataStream.readInt();
                int value = dataStream.readInt();
                this.movers[moverIdx][field] = value;
                ++idx4;
            }
            gauge.setValue(80);
            dataStream.close();
            gauge.setValue(100);
        }
        catch (Exception exception) {
            return;
        }
    }
  
  /**
   * Moves to the next level. Phase 1 makes run sleep 2 s before ticking, and gameState 4 shows the
   * level-number box for 15 ticks before play resumes. Health, lives, score and ammo carry over;
   * only the body and overlay frames are reset here, and loadLevel places the player at the start.
   */
  public final void startLevel(Gauge gauge) {
    phase = 1;
    levelIndex++;
    loadLevel(gauge);
    gauge.setValue(100);
    updateHud();
    player.colors[9] = 0;
    player.colors[12] = 0;
    gameState = 4;
    stateTimer = 15;
  }
  
  /**
   * Writes, in order: the level index, four flags, seven ints, the score table, every player slot,
   * the entity count, each entity of lists 1 to 5 as a type int followed by its slots, one type
   * byte per tile, and every platform field as (index, field, value). Shots in list 6 are not
   * saved. Returns null if writing fails.
   */
  public final byte[] saveState(Gauge gauge)
    {
        collectGarbage(gauge);
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(this.levelIndex);
            dataStream.writeBoolean(this.facingRight);
            dataStream.writeBoolean(this.airborne);
            dataStream.writeBoolean(this.noAmmo);
            dataStream.writeBoolean(this.invulnerable);
            dataStream.writeInt(this.cameraShift);
            dataStream.writeInt(this.maxHealth);
            dataStream.writeInt(this.cameraX);
            dataStream.writeInt(this.cameraY);
            dataStream.writeInt(this.bgOffsetX);
            dataStream.writeInt(this.cameraLead);
            dataStream.writeInt(this.difficulty);
            int i = 0;
            int j = 0;
            for (i = 0; i < this.scoreValues.length; ++i) {
                dataStream.writeInt(this.scoreValues[i]);
            }
            for (j = 0; j < this.player.colors.length; ++j) {
                dataStream.writeInt(this.player.colors[j]);
            }
            gauge.setValue(30);
            int numents = 0;
            int idx = 1;
            int idx2 = 0;
            while (idx < 6) {
                Entity tmpent = this.entityLists[idx];
                while (tmpent != null) {
                    ++numents;
                    tmpent = tmpent.next;
                }
                ++idx;
            }
            dataStream.writeInt(numents);
            gauge.setValue(50);
            idx = 1;
            while (idx < 6) {
                Entity tmpent = this.entityLists[idx];
                while (tmpent != null) {
                    // The type lets restoreState pick the list and the slot count: list 1 writes
                    // the enemy type held in slot 5, list 3 the type held in slot 10, and lists 2
                    // and 5 write the constants 3 and 5.
                    int type = 0;
                    if (idx == 1) {
                        type = tmpent.colors[5];
                    } else if (idx == 2) {
                        type = 3;
                    } else if (idx == 3) {
                        type = tmpent.colors[10];
                    } else if (idx == 5) {
                        type = 5;
                    }
                    dataStream.writeInt(type);
                    idx2 = 0;
                    while (idx2 < tmpent.colors.length) {
                        dataStream.writeInt(tmpent.colors[idx2]);
                        ++idx2;
                    }
                    tmpent = tmpent.next;
                }
                ++idx;
            }
            gauge.setValue(70);
            int y = 0;
            while (y < this.mapRows) {
                int x = 0;
                while (x < this.mapCols) {
                    // Only the type byte is stored; restoreState compares it with the freshly
                    // loaded map to find the tiles that were collected.
                    dataStream.writeByte(this.tileData[(y * this.mapCols * 4 + x * 4) + 0]);
                    ++x;
                }
                ++y;
            }
            int nummovers = 0;
            idx = 0;
            while (idx < this.movers.length) {
                idx2 = 0;
                while (idx2 < this.movers[idx].length) {
                    ++nummovers;
                    ++idx2;
                }
                ++idx;
            }
            gauge.setValue(80);
            dataStream.writeInt(nummovers);
            idx = 0;
            while (idx < this.movers.length) {
                idx2 = 0;
                while (idx2 < this.movers[idx].length) {
                    dataStream.writeInt(idx);
                    dataStream.writeInt(idx2);
                    dataStream.writeInt(this.movers[idx][idx2]);
                    ++idx2;
                }
                ++idx;
            }
            dataStream.flush();
            dataStream.close();
            gauge.setValue(100);
            return byteStream.toByteArray();
        }
        catch (Exception exception) {
            return null;
        }
    }
  
  /**
   * Starts level 0. difficulty indexes healthByDifficulty, so it must be 0, 1 or 2. Score and ammo
   * start at 0. Kill points are multiplied by difficulty+1, so difficulty 2 gives 300, 600 and
   * 3000.
   */
  public final void startNewGame(int difficulty, Gauge gauge) {
    this.difficulty = difficulty;
    this.levelIndex = 0;
    gauge.setValue(5);
    loadLevel(gauge);
    this.phase = 1;
    super.score = 0;
    this.player.colors[6] = 0;
    // Health per life comes from healthByDifficulty (10, 5 or 3). Lives, in field 5, start at 3.
    this.maxHealth = this.healthByDifficulty[this.difficulty];
    updateHud();
    this.player.colors[4] = this.healthByDifficulty[this.difficulty];
    this.player.colors[5] = 3;
    this.player.colors[11] = 0;
    this.scoreValues = new int[]{ 100, 200, 1000 };
    if (this.difficulty != 0) {
      for (int i = 0; i < this.scoreValues.length; i++) {
        this.scoreValues[i] *= this.difficulty + 1;
      }
    }
    resetPlayerState();
    gameState = 4;
    gauge.setValue(100);
    stateTimer = 15;
  }
  
  /**
   * Prepares levelData[levelIndex] for play. The first call (needsLoad) also loads the shared
   * frame sets, both tile sheets, all enemy sprite sets, both backgrounds and all eight packed
   * level files. Every call then empties entity lists 1 to 6, decodes the level header, tiles,
   * platform paths, platforms and entities, and picks the sprites, tiles and background for land
   * or water. Exceptions end decoding silently.
   */
  public final void loadLevel(Gauge progresser)
    {
        // underwater is reset first, because the header below can only set it.
        underwater = false;
        riseStep = 0;
        if (needsLoad) {
            tileData = new byte[0x2710];
            swimFrames = new Image[8];
            walkFrames = new Image[8];
            diveFrames = new Image[6];
            lungeFrames = new Image[4];
            Image[][] sprites = (Image[][])AnimalSwimCanvas.readSpriteSheet(this.getClass().getResourceAsStream("swim.bsw"), progresser, 0, 100, false)[0];
            int idx = 0;
            while (idx < swimFrames.length) {
                swimFrames[idx] = sprites[idx][0];
                ++idx;
            }
            idx = 0;
            // Only each row's first image is cleared, with a collection after each one; the frames
            // kept in swimFrames stay referenced.
            while (idx < sprites.length) {
                sprites[idx][0] = null;
                System.gc();
                ++idx;
            }
            progresser.setValue(10);
            sprites = (Image[][])AnimalSwimCanvas.readSpriteSheet(this.getClass().getResourceAsStream("walk.bsw"), progresser, 0, 100, false)[0];
            idx = 0;
            while (idx < walkFrames.length) {
                walkFrames[idx] = sprites[idx][0];
                ++idx;
            }
            idx = 0;
            while (idx < sprites.length) {
                sprites[idx][0] = null;
                System.gc();
                ++idx;
            }
            AnimalSwimCanvas.tileSheet = (Image[][])AnimalSwimCanvas.readSpriteSheet(this.getClass().getResourceAsStream("tiles.bsw"), progresser, 0, 100, false)[0];
            progresser.setValue(20);
            // The same file is read again with darken set, giving the dimmer copy used as the
            // underwater tile set.
            AnimalSwimCanvas.tileSheetDark = (Image[][])AnimalSwimCanvas.readSpriteSheet(this.getClass().getResourceAsStream("tiles.bsw"), progresser, 0, 100, true)[0];
            sprites = (Image[][])AnimalSwimCanvas.readSpriteSheet(this.getClass().getResourceAsStream("dup.bsw"), progresser, 0, 100, false)[0];
            idx = 0;
            while (idx < lungeFrames.length) {
                lungeFrames[idx] = sprites[idx][0];
                ++idx;
            }
            progresser.setValue(30);
            idx = 0;
            while (idx < sprites.length) {
                sprites[idx][0] = null;
                System.gc();
                ++idx;
            }
            sprites = (Image[][])AnimalSwimCanvas.readSpriteSheet(this.getClass().getResourceAsStream("dive.bsw"), progresser, 0, 100, false)[0];
            idx = 0;
            while (idx < diveFrames.length) {
                diveFrames[idx] = sprites[idx][0];
                ++idx;
            }
            idx = 0;
            while (idx < sprites.length) {
                sprites[idx][0] = null;
                System.gc();
                ++idx;
            }
            // Every type-and-pose slot starts as a zero-length array and is sized here.
            // loadEnemySprites fills them in place, and a slot left at length 0 receives nothing.
            this.enemySprites = new Image[8][6][0];
            this.enemySprites[4][0] = new Image[4];
            this.enemySprites[4][1] = new Image[4];
            this.enemySprites[4][2] = new Image[2];
            this.enemySprites[4][3] = new Image[2];
            this.enemySprites[6][0] = new Image[4];
            this.enemySprites[6][1] = new Image[4];
            this.enemySprites[6][2] = new Image[2];
            this.enemySprites[6][3] = new Image[2];
            int idx2 = 0;
            while (idx2 < 2) {
                this.enemySprites[idx2][0] = new Image[8];
                this.enemySprites[idx2][1] = new Image[8];
                this.enemySprites[idx2][2] = new Image[2];
                this.enemySprites[idx2][3] = new Image[2];
                this.enemySprites[idx2][4] = new Image[4];
                ++idx2;
            }
            this.enemySprites[2][0] = new Image[10];
            this.enemySprites[3][0] = new Image[6];
            this.enemySprites[3][2] = new Image[0];
            this.enemySprites[3][4] = new Image[1];
            this.enemySprites[7][0] = new Image[3];
            // Type 5 is not loaded, so its slots stay empty.
            boolean[] enemylist = new boolean[]{ true, true, true, true, true, false, true, true };
            progresser.setValue(40);
            this.loadEnemySprites(enemylist, progresser);
            progresser.setValue(50);
            System.gc();
            this.needsLoad = false;
            try {
                this.waterBackground = Image.createImage("/bg1.png");
                this.skyBackground = Image.createImage("/bg0.png");
                this.levelData = new byte[8][10];
                idx = 0;
                while (idx < this.levelData.length) {
                    this.levelData[idx] = null;
                    // Each packed level is read fully into memory at the byte length listed below.
                    // A map file shorter than its listed size throws, which stops the loading of
                    // the remaining levels.
                    DataInputStream mapFile = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/level").append(idx).append(".map").toString()));
                    int[] mapSizes = new int[8];
                    mapSizes[0] = 12082;
                    mapSizes[1] = 12692;
                    mapSizes[2] = 16413;
                    mapSizes[3] = 18230;
                    mapSizes[4] = 16233;
                    mapSizes[5] = 16194;
                    mapSizes[6] = 16192;
                    mapSizes[7] = 12366;
                    this.levelData[idx] = new byte[mapSizes[idx]];
                    mapFile.readFully(this.levelData[idx]);
                    mapFile.close();
                    ++idx;
                }
            } catch (Exception exception) {
            }
        }
        // Entities from the previous level are detached before the new ones are built.
        int idx = 1;
        while (idx < this.entityLists.length) {
            Entity tmpent = this.entityLists[idx];
            while (tmpent != null) {
                tmpent.colors = null;
                tmpent.previous = null;
                Entity nxt = tmpent.next;
                tmpent.next = null;
                tmpent = nxt;
            }
            this.entityLists[idx] = null;
            ++idx;
        }
        progresser.setValue(10);
        try {
            ByteArrayInputStream content = new ByteArrayInputStream(this.levelData[this.levelIndex]);
            DataInputStream levelmap = new DataInputStream(content);
            this.ridingPlatform = -1;
            // Header order: two skipped bytes, a water flag (1 means underwater), a screen-mode
            // byte, a background index, the start column and row as ints, and one more skipped
            // int.
            levelmap.readByte();
            levelmap.readByte();
            if (levelmap.readByte() == 1) {
                this.underwater = true;
            }
            // Underwater, the player box is 2 tiles wide and 1 high and uses collision points 7 to
            // 12. On land it is 1 wide and 2 high and uses points 0 to 6. neighborOffsets lists
            // the tiles paintScene redraws over the player.
            if (this.underwater) {
                this.neighborOffsets = new int[][]{ { 2, 0 }, { 3, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 } };
                this.playerWidth = 2048;
                this.playerHeight = 1024;
                this.firstCheckIndex = 7;
                this.offsetCount = 13;
            } else {
                this.neighborOffsets = new int[][]{ { 0, 2 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 } };
                this.playerWidth = 1024;
                this.playerHeight = 2048;
                this.firstCheckIndex = 0;
                this.offsetCount = 7;
            }
            this.screenMode = levelmap.readByte();
            this.bgIndexStart = levelmap.readInt();
            // The stored mode is overwritten with 1, so bgIndex always takes bgIndexStart and the
            // background is always drawn.
            this.screenMode = 1;
            if (this.screenMode == 1) {
                this.bgIndex = this.bgIndexStart;
            }
            // The start column and row become fixed-point units by multiplying by 1024.
            this.startX = levelmap.readInt() * 1024;
            this.startY = levelmap.readInt() * 1024;
            this.player.colors[0] = this.startX;
            this.player.colors[1] = this.startY;
            levelmap.readInt();
            this.player.colors[2] = 0;
            this.player.colors[3] = 0;
            this.mapRows = levelmap.readShort();
            this.mapCols = levelmap.readShort();
            this.tileData = new byte[this.mapRows * this.mapCols * 4];
            this.mapHeight = this.mapRows * 1024;
            this.mapWidth = this.mapCols * 1024;
            // These are the right and bottom limits for the camera centre. For example, 40 columns
            // give 40960 - 5632 + 512 = 35840.
            this.maxCameraX = this.mapCols * 1024 - 5632 + 512;
            this.maxCameraY = this.mapRows * 1024 - 6656 + 1024;
            this.setCamera(this.player.colors[0] + this.cameraLead + this.cameraShift, this.player.colors[1] + this.playerHeight);
            progresser.setValue(20);
            // each tile holds 4 bytes: type, image, palette slot, platform index
            int row = 0;
            while (row < this.mapRows) {
                int y = row * this.mapCols * 4;
                int col = 0;
                while (col < this.mapCols) {
                    // For each tile the map holds a type byte, an image byte and two ints that are
                    // skipped. The palette slot comes from findPaletteIndex on the image, and -1
                    // in byte 3 means no platform covers the tile.
                    int cell = y + col * 4;
                    this.tileData[cell + 0] = levelmap.readByte();
                    this.tileData[cell + 1] = levelmap.readByte();
                    this.tileData[cell + 2] = this.findPaletteIndex(this.tileData[cell + 1]);
                    levelmap.readInt();
                    levelmap.readInt();
                    this.tileData[cell + 3] = -1;
                    ++col;
                }
                ++row;
            }
            // Each path is a list of segments with five ints: the x and y deltas, a step count,
            // and the segment's start x and y. In the file the start ints come before the deltas.
            this.movePaths = new int[levelmap.readByte()][][];
            idx = 0;
            while (idx < this.movePaths.length) {
                int listSize = levelmap.readShort();
                this.movePaths[idx] = new int[listSize][5];
                int interval = levelmap.readShort();
                // The file's interval is divided by 15, so a segment's step count is its length
                // divided by interval/15. Example: deltas 3072 and 4096 give a length of 5120
                // through fixedSqrt, and interval 150 gives 10, so the platform takes 512 ticks on
                // that segment. An interval under 15 makes the divisor 0, and the division throws.
                interval = interval / 15;
                int idx3 = 0;
                while (idx3 < this.movePaths[idx].length) {
                    this.movePaths[idx][idx3][3] = levelmap.readInt();
                    this.movePaths[idx][idx3][4] = levelmap.readInt();
                    int x = levelmap.readInt();
                    int y = levelmap.readInt();
                    this.movePaths[idx][idx3][0] = x;
                    this.movePaths[idx][idx3][1] = y;
                    this.movePaths[idx][idx3][2] = AnimalSwimCanvas.fixedSqrt(AnimalSwimCanvas.fixedMul(x, x) + AnimalSwimCanvas.fixedMul(y, y)) / interval;
                    ++idx3;
                }
                ++idx;
            }
            // Each platform row has 16 ints: 0-1 position, 3 tile image, 4 palette slot, 5-6
            // current segment delta, 7 step within the segment, 8 its step count, 9 path node,
            // 10-11 segment start, 12 path index and 13 mode; slots 2, 14 and 15 are read from the
            // file. Mode 0 loops the path, 1 runs forward and then back, and -1 runs backward.
            this.movers = new int[levelmap.readShort()][16];
            idx = 0;
            while (idx < this.movers.length) {
                this.movers[idx][12] = levelmap.readByte();
                this.movers[idx][2] = levelmap.readByte();
                this.movers[idx][3] = levelmap.readByte();
                this.movers[idx][13] = levelmap.readByte();
                // The start node is stored one step behind the direction of travel (minus 1 going
                // forward, plus 1 going back), because movePlatforms steps the node before it
                // reads its first segment.
                if (this.movers[idx][13] == 0 || this.movers[idx][13] == 1) {
                    this.movers[idx][9] = levelmap.readByte() - 1;
                } else {
                    this.movers[idx][9] = levelmap.readByte() + 1;
                }
                this.movers[idx][14] = levelmap.readInt();
                this.movers[idx][15] = levelmap.readInt();
                this.movers[idx][4] = this.findPaletteIndex(this.movers[idx][3]);
                this.movers[idx][0] = 0;
                this.movers[idx][1] = 0;
                this.movers[idx][5] = 0;
                this.movers[idx][6] = 0;
                this.movers[idx][7] = 0;
                this.movers[idx][8] = 0;
                ++idx;
            }
            // All findPaletteIndex calls for this level are done, so the collected slots are
            // packed into palette now.
            this.packPalette();
            progresser.setValue(20);
            // Two calls prime each platform. The first sees step count 0, so it only selects the
            // first segment. The second puts the platform at that segment's start and marks its
            // tile in byte 3 of tileData.
            this.movePlatforms();
            this.movePlatforms();
            boolean[] enemylist = new boolean[]{ false, false, false, false, false, false, false, false };
            if (!this.underwater) {
                enemylist[7] = true;
            }
            // Entity records are a type byte followed by fields that depend on the type. Types 0
            // to 2 are patrolling enemies in list 1, type 3 is the gliding and diving enemy in
            // list 2, and other types are the bouncing enemies of list 3.
            byte numents = levelmap.readByte();
            int idx2 = 0;
            while (idx2 < numents) {
                byte type = levelmap.readByte();
                enemylist[type] = true;
                if (type >= 0 && type <= 2) {
                    // Slot 4 is the patrol direction (0 moves left), and slots 3 and 2 are the
                    // left and right patrol ends. Slot 11 is the frame count: 8 for types 0 and 1,
                    // 6 for type 2. Slot 6 holds the hit points from hitPointsByType.
                    Entity tmpent = new Entity(this, new int[12]);
                    tmpent.colors[5] = type;
                    tmpent.colors[0] = levelmap.readInt();
                    tmpent.colors[1] = levelmap.readInt();
                    tmpent.colors[4] = levelmap.readByte();
                    tmpent.colors[3] = levelmap.readInt();
                    tmpent.colors[2] = levelmap.readInt();
                    tmpent.colors[6] = this.hitPointsByType[type];
                    if (type == 0 || type == 1) {
                        tmpent.colors[11] = 8;
                        tmpent.colors[8] = 0;
                    } else if (type == 2) {
                        tmpent.colors[11] = 6;
                    }
                    if (this.entityLists[1] != null) {
                        Entity tmpent2 = this.entityLists[1];
                        while (tmpent2.next != null) {
                            tmpent2 = tmpent2.next;
                        }
                        tmpent2.next = tmpent;
                        tmpent.previous = tmpent2;
                    } else {
                        this.entityLists[1] = tmpent;
                    }
                } else if (type == 3) {
                    // Slots: 0-1 position, 2 x speed, 3 x acceleration, 4 and 5 the upper and
                    // lower speed limits, 11 the dive range. Slot 10 keeps the starting y as the
                    // height the enemy returns to, and slot 7 = 2 starts it gliding.
                    Entity tmpent = new Entity(this, new int[15]);
                    tmpent.colors[0] = levelmap.readInt();
                    tmpent.colors[1] = levelmap.readInt();
                    tmpent.colors[2] = levelmap.readInt();
                    tmpent.colors[3] = levelmap.readInt();
                    tmpent.colors[5] = levelmap.readInt();
                    tmpent.colors[4] = levelmap.readInt();
                    tmpent.colors[11] = levelmap.readInt();
                    tmpent.colors[9] = 0;
                    tmpent.colors[7] = 2;
                    tmpent.colors[14] = 6;
                    tmpent.colors[10] = tmpent.colors[1];
                    tmpent.colors[13] = 0;
                    if (this.entityLists[2] != null) {
                        Entity tmpent2 = this.entityLists[2];
                        while (tmpent2.next != null) {
                            tmpent2 = tmpent2.next;
                        }
                        tmpent2.next = tmpent;
                        tmpent.previous = tmpent2;
                    } else {
                        this.entityLists[2] = tmpent;
                    }
                } else {
                    // Slots 0 to 9 hold position, velocity, acceleration, then the x and y speed
                    // limits, each given as maximum then minimum. Slot 14 is the frame count by
                    // type: 4 for type 4, 1 for type 5, 4 for type 6, and 0 otherwise.
                    Entity tmpent = new Entity(this, new int[17]);
                    tmpent.colors[10] = type;
                    tmpent.colors[0] = levelmap.readInt();
                    tmpent.colors[1] = levelmap.readInt();
                    tmpent.colors[2] = levelmap.readInt();
                    tmpent.colors[3] = levelmap.readInt();
                    tmpent.colors[4] = levelmap.readInt();
                    tmpent.colors[5] = levelmap.readInt();
                    tmpent.colors[6] = levelmap.readInt();
                    tmpent.colors[7] = levelmap.readInt();
                    tmpent.colors[8] = levelmap.readInt();
                    tmpent.colors[9] = levelmap.readInt();
                    tmpent.colors[13] = 0;
                    if (type == 4) {
                        tmpent.colors[14] = 4;
                    } else if (type == 5) {
                        tmpent.colors[14] = 1;
                    } else if (type == 6) {
                        tmpent.colors[14] = 4;
                    }
                    if (this.entityLists[3] != null) {
                        Entity tmpent2 = this.entityLists[3];
                        while (tmpent2.next != null) {
                            tmpent2 = tmpent2.next;
                        }
                        tmpent2.next = tmpent;
                        tmpent.previous = tmpent2;
                    } else {
                        this.entityLists[3] = tmpent;
                    }
                }
                ++idx2;
            }
            progresser.setValue(40);
            levelmap.close();
            if (this.backgrounds[0] != null) {
                this.backgrounds[0] = null;
            }
            // Swim frames in water, walk frames on land.
            if (this.underwater) {
                System.gc();
                // Row 0 is the body row in normal play; it points at the shared swim or walk
                // frames.
                this.playerSprites[0] = AnimalSwimCanvas.swimFrames;
            } else {
                System.gc();
                this.playerSprites[0] = AnimalSwimCanvas.walkFrames;
            }
            progresser.setValue(50);
            System.gc();
            if (this.underwater) {
                this.tileImages = AnimalSwimCanvas.tileSheetDark;
            } else {
                this.tileImages = AnimalSwimCanvas.tileSheet;
            }
            progresser.setValue(60);
            System.gc();
            if (this.underwater) {
                this.backgrounds[0] = this.waterBackground;
            } else {
                this.backgrounds[0] = this.skyBackground;
            }
            // bgYOffset is the gap between a background shorter than 208 px and the screen height.
            // On land, paintScene fills the area above the image with a flat colour.
            if (208 - this.backgrounds[0].getHeight() > 0) {
                this.bgYOffset = 208 - this.backgrounds[0].getHeight();
            } else {
                this.bgYOffset = 0;
            }
            // How far the background can slide: its width minus the canvas width. setCamera scales
            // this by the player's share of the map width.
            this.bgScrollRange = this.backgrounds[this.bgIndex].getWidth() - this.getWidth();
            progresser.setValue(90);
        } catch (Exception exception) {
        }
    }
  
  /**
   * Returns the palette slot for a tile image value, adding slots to paletteList as needed, or -1
   * when config.dat has no animation for that value. Mode-0 entries share one slot per value, so
   * all such tiles animate in step. Other modes get a new slot on every call, so each tile or
   * platform animates on its own. Slots are counted from 0 within a level, because packPalette
   * drops the list.
   */
  public final byte findPaletteIndex(int value) {
    if (paletteList == null) {
      paletteList = new Vector();
    }
    for (byte idx = 0; idx < paletteCount; idx++) {
      if (configTable[idx * 4] == value) {
        if (configTable[(idx * 4) + 1] == 0) {
          for (byte idx2 = 0; idx2 < paletteList.size(); idx2++) {
            if (((byte[])paletteList.elementAt(idx2))[0] == value) {
              return idx2;
            }
          }
        }
        paletteList.addElement(new byte[]{ configTable[idx * 4], configTable[(idx * 4) + 1], configTable[(idx * 4) + 2], configTable[(idx * 4) + 3] });
        return (byte)(paletteList.size() - 1);
      }
    }
    return -1;
  }
  
  /**
   * Flattens the slots into palette as (mode, current frame, last frame) triples. updateGame
   * advances these, and paintScene uses the frame as the tile-sheet column. It then drops the list
   * so the next level's numbering starts at 0. paletteList must exist when this runs, so
   * findPaletteIndex must have been called at least once since the last pack.
   */
  public final void packPalette() {
    if (paletteList != null) {
      paletteSize = paletteList.size();
      palette = new byte[paletteSize * 3];
      for (int idx = 0; idx < paletteSize; idx++) {
        byte[] tmpval = (byte[])paletteList.elementAt(idx);
        palette[idx * 3] = tmpval[1];
        palette[(idx * 3) + 1] = tmpval[2];
        palette[(idx * 3) + 2] = tmpval[3];
      }
    }
    paletteList.removeAllElements();
    paletteList = null;
    System.gc();
  }
  
  /**
   * True only during normal play, gameState 0.
   */
  public final boolean isIdleState() {
    if (gameState == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * keyHeld indexes: up or '2' → 0, right or '6' → 1, down or '8' → 2, left or '4' → 3, fire or
   * '5' → 4.
   */
  public final void keyPressed(int keyCode) {
    // The superclass sees every key first. A key then counts for a keyHeld slot when either its
    // game action or its digit matches.
    super.keyPressed(keyCode);
    // anyKeyPressed ends run's wait after a restore (phase 0).
    anyKeyPressed = true;
    int gameaction = getGameAction(keyCode);
    if ((gameaction == LEFT) || (keyCode == KEY_NUM4)) {
      keyHeld[3] = true;
    } else if ((gameaction == RIGHT) || (keyCode == KEY_NUM6)) {
      keyHeld[1] = true;
    } else if ((gameaction == UP) || (keyCode == KEY_NUM2)) {
      keyHeld[0] = true;
    } else if ((gameaction == DOWN) || (keyCode == KEY_NUM8)) {
      keyHeld[2] = true;
    } else if ((gameaction == FIRE) || (keyCode == KEY_NUM5)) {
      keyHeld[4] = true;
    }
    // Every press overwrites queuedCheat. updateGame acts on values 0–5 and resets it to -1.
    queuedCheat = checkCheatKey(keyCode);
  }
  
  /**
   * Clears the matching keyHeld slot. Code that consumes a key, such as a land jump or a shot, has
   * already cleared it, so the release then changes nothing.
   */
  public final void keyReleased(int keyCode) {
    int gameaction = getGameAction(keyCode);
    if ((gameaction == LEFT) || (keyCode == KEY_NUM4)) {
      keyHeld[3] = false;
    } else if ((gameaction == RIGHT) || (keyCode == KEY_NUM6)) {
      keyHeld[1] = false;
    } else if ((gameaction == UP) || (keyCode == KEY_NUM2)) {
      keyHeld[0] = false;
    } else if ((gameaction == DOWN) || (keyCode == KEY_NUM8)) {
      keyHeld[2] = false;
    } else if ((gameaction == FIRE) || (keyCode == KEY_NUM5)) {
      keyHeld[4] = false;
    }
  }
  
  /**
   * Draws one frame in this order: the background; the visible tiles, bottom row first, with
   * platforms and the player drawn within that pass; all enemies and shots; then the HUD and any
   * state message. Fixed-point positions are divided by 64 to get pixels, offset so that the
   * camera centre lands at (88, 104).
   */
  public final void paintScene(Graphics g)
    {
        if (this.screenMode == 0) {
            g.setColor(16711680);
            g.fillRect(0, 0, 176, 208);
        } else if (this.screenMode == 1) {
            if (!this.underwater) {
                // Anchor 40 is BOTTOM|RIGHT. The image's bottom-right corner sits at x 176 -
                // bgOffsetX, which runs from 176 at the map's left end to 176 plus bgScrollRange
                // at its right end. The strip above the image gets a flat fill.
                g.drawImage(this.backgrounds[this.bgIndex], 176 - this.bgOffsetX, 208 - this.bgOffsetY - 15, 40);
                g.setColor(16317181);
                g.fillRect(0, 0, 176, this.bgYOffset - 15);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(this.backgrounds[this.bgIndex], 0, 0, 20);
            }
        }
        // camXO and camYO are the camera centre in pixels (units × 16 / 1024). originX and originY
        // are where the map's pixel 0 lands on screen. Example: cameraX 12800 gives camXO 200 and
        // originX -112.
        int camXO = this.cameraX * 16 >> 10;
        int camYO = this.cameraY * 16 >> 10;
        int playerCol = this.player.colors[0] >> 10;
        int playerRow = this.player.colors[1] >> 10;
        int originX = -camXO + 88;
        int originY = -camYO + 104;
        // The visible tile range, with a margin of 3 columns to the left and 1 row above. maxX is
        // exclusive and maxY inclusive, and both are clamped to the map. Example: camXO 200 gives
        // columns 4 up to 19.
        int minX = (camXO - 88) / 16 - 3;
        int minY = (camYO - 104) / 16 - 1;
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        int maxX = (camXO + 88) / 16 + 1;
        int maxY = (camYO + 104) / 16 + 1;
        if (maxY >= this.mapRows) {
            maxY = this.mapRows - 1;
        }
        if (maxX > this.mapCols) {
            maxX = this.mapCols;
        }
        // rows are drawn bottom-up; the player is drawn inside the tile pass so nearby tiles can overlap him
        int y = maxY;
        while (y >= minY) {
            int offset = y * this.mapCols * 4;
            int x = minX;
            while (x < maxX) {
                int u = x * 4;
                // Byte 3 names the platform currently marked on this tile. The platform is drawn
                // from its own position, not snapped to the tile.
                int platform = this.tileData[offset + u + 3];
                if (platform != -1) {
                    g.drawImage(this.tileImages[this.movers[platform][3]][0], originX + (this.movers[platform][0] * 16 >> 10), originY + (this.movers[platform][1] * 16 >> 10), 20);
                }
                // Outside normal play, the player is always drawn after the tile pass.
                if (this.gameState != 0) {
                    this.redrawPending = true;
                } else if (y == playerRow && x == playerCol && this.tileData[offset + u + 0] != 3 && this.tileData[offset + u + 1] != 7 && this.tileData[offset + u + 1] != 8 && this.tileData[offset + u + 1] != 13 && this.tileData[offset + u + 1] < 20) {
                    this.drawPlayer(g, originX + ((512 + this.player.colors[0]) / 64), originY + ((256 + this.player.colors[1]) / 64));
                    int i = 0;
                    while (i < this.neighborOffsets.length) {
                        int newy = y + this.neighborOffsets[i][1];
                        int newx = x + this.neighborOffsets[i][0];
                        int neighbour = newy * this.mapCols * 4 + newx * 4;
                        if (newx < this.mapCols && newy < this.mapRows && this.tileData[neighbour + 1] != -1 && this.tileData[neighbour + 0] != 3 && this.tileData[neighbour + 1] != 7 && this.tileData[neighbour + 1] != 8 && this.tileData[neighbour + 1] != 13 && this.tileData[neighbour + 1] < 20) {
                            g.setClip(originX + newx * 16, originY + 7 + newy * 16, 16, 16);
                            if (this.tileData[neighbour + 1] != -1) {
                                if (this.tileData[neighbour + 2] == -1) {
                                    g.drawImage(this.tileImages[this.tileData[neighbour + 1]][0], originX + newx * 16, originY + newy * 16, 20);
                                } else {
                                    g.drawImage(this.tileImages[this.tileData[neighbour + 1]][this.palette[this.tileData[neighbour + 2] * 3 + 1]], originX + newx * 16, originY + newy * 16, 20);
                                }
                            }
                        } else if (newx < this.mapCols && newy < this.mapRows && this.tileData[neighbour + 1] != -1 && this.tileData[neighbour + 1] > 20) {
                            // A neighbour with an image above 20 sets redrawPending again after
                            // drawPlayer cleared it, so the player is drawn once more over all the
                            // tiles.
                            this.redrawPending = true;
                        }
                        ++i;
                    }
                    g.setClip(0, 0, 176, 208);
                } else if (y == playerRow && x == playerCol && this.tileData[offset + u + 1] != -1 && (this.tileData[offset + u + 0] == 3 || this.tileData[offset + u + 1] == 7 || this.tileData[offset + u + 1] == 8 || this.tileData[offset + u + 1] == 13 || this.tileData[offset + u + 1] > 20)) {
                    this.redrawPending = true;
                } else if ((playerCol <= 0 && x == 0 && y == playerRow) || (playerCol == x && y == 0 && playerRow <= 0)) {
                    this.redrawPending = true;
                }
                // Tiles without an animation slot use column 0 of their image row; animated tiles
                // use the current frame of their slot in palette.
                if (this.tileData[offset + u + 1] != -1) {
                    if (this.tileData[offset + u + 2] == -1) {
                        g.drawImage(this.tileImages[this.tileData[offset + u + 1]][0], originX + x * 16, originY + y * 16, 20);
                    } else {
                        g.drawImage(this.tileImages[this.tileData[offset + u + 1]][this.palette[this.tileData[offset + u + 2] * 3 + 1]], originX + x * 16, originY + y * 16, 20);
                    }
                }
                ++x;
            }
            --y;
        }
        // redrawPending is still set when the player was not drawn inside the pass, or when a
        // later check asked for him again, so here he is drawn over all the tiles.
        if (this.redrawPending) {
            this.drawPlayer(g, originX + ((512 + this.player.colors[0]) / 64), originY + ((256 + this.player.colors[1]) / 64));
        }
        int idx = 1;
        while (idx < this.entityLists.length) {
            Entity tmpent = this.entityLists[idx];
            while (tmpent != null) {
                // In list 1, types 0 and 1 use pose 3 or 2 while hit (state 4 or 3), pose 4 while
                // dying (state 9), and otherwise pose 0 or 1 by patrol direction. They are
                // anchored by the bottom-right corner of their box. Type 2 draws from pose 0, with
                // offsets that depend on its frame.
                if (idx == 1) {
                    if (tmpent.colors[5] != 2) {
                        int frame;
                        if (tmpent.colors[8] == 4) {
                            frame = 3;
                        } else if (tmpent.colors[8] == 3) {
                            frame = 2;
                        } else if (tmpent.colors[8] == 9) {
                            frame = 4;
                        } else if (tmpent.colors[4] == 0) {
                            frame = 0;
                        } else {
                            frame = 1;
                        }
                        g.drawImage(this.enemySprites[tmpent.colors[5]][frame][tmpent.colors[7]], originX + ((512 + tmpent.colors[0]) / 64) + (this.spriteSizes[tmpent.colors[5]][0] / 64), originY + ((256 + tmpent.colors[1]) / 64) + (this.spriteSizes[tmpent.colors[5]][1] / 64), 40);
                    } else if (tmpent.colors[7] < 3) {
                        g.drawImage(this.enemySprites[2][0][tmpent.colors[7]], originX + ((512 + tmpent.colors[0]) / 64) + 64, originY + ((256 + tmpent.colors[1]) / 64) + 64, 40);
                    } else if (tmpent.colors[7] > 5) {
                        g.drawImage(this.enemySprites[2][0][tmpent.colors[7]], originX + ((512 + tmpent.colors[0]) / 64) - 48 + 30, originY + ((256 + tmpent.colors[1]) / 64) - 48 + 38, 20);
                    } else {
                        g.drawImage(this.enemySprites[2][0][tmpent.colors[7]], originX + ((512 + tmpent.colors[0]) / 64) + 64, originY + ((256 + tmpent.colors[1]) / 64) + 64, 40);
                    }
                } else if (idx == 2) {
                    // List 2 uses pose 4 while dying (mode 9) and pose 0 otherwise, at the frame
                    // in slot 9.
                    int frame;
                    if (tmpent.colors[7] != 9) {
                        frame = 0;
                    } else {
                        frame = 4;
                    }
                    g.drawImage(this.enemySprites[3][frame][tmpent.colors[9]], originX + ((512 + tmpent.colors[0]) / 64), originY + ((256 + tmpent.colors[1]) / 64), 20);
                } else if (idx == 3) {
                    // List 3 uses poses 2 and 3 for the attack facings set on contact; otherwise
                    // pose 0 while moving left and pose 1 while moving right, at the frame in slot
                    // 11.
                    int frame;
                    if (tmpent.colors[16] == 1) {
                        frame = 2;
                    } else if (tmpent.colors[16] == 2) {
                        frame = 3;
                    } else if (tmpent.colors[2] < 0) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                    g.drawImage(this.enemySprites[tmpent.colors[10]][frame][tmpent.colors[11]], originX + ((512 + tmpent.colors[0]) / 64), originY + ((256 + tmpent.colors[1]) / 64), 20);
                } else if (idx == 6) {
                    g.drawImage(this.shotImage, originX + ((512 + tmpent.colors[0]) / 64), originY + ((256 + tmpent.colors[1]) / 64), 20);
                } else if (idx == 5) {
                    // List 5 positions are divided by 64 without the 512 and 256 offsets that the
                    // other lists add.
                    g.drawImage(this.enemySprites[7][0][tmpent.colors[4]], originX + (tmpent.colors[0] / 64), originY + (tmpent.colors[1] / 64), 20);
                }
                tmpent = tmpent.next;
            }
            ++idx;
        }
        g.drawImage(this.livesIcon, 0, 0, 20);
        // Lives (slot 5) show as two digits. Ammo (slot 11) shows as one digit, and only on land.
        g.drawImage(this.digitImages[this.player.colors[5] / 10], this.livesIcon.getWidth(), 2, 20);
        g.drawImage(this.digitImages[this.player.colors[5] % 10], this.livesIcon.getWidth() + this.digitWidth, 2, 20);
        if (!this.underwater) {
            g.drawImage(this.ammoIcon, 176 - this.digitWidth - this.ammoIcon.getWidth(), 0, 20);
            g.drawImage(this.digitImages[this.player.colors[11]], 176 - this.digitWidth, 2, 20);
        }
        g.setColor(12243923);
        g.fillRect(0, 194, 176, 15);
        this.barDrawX = 0;
        idx = 0;
        while (idx < this.barTileCount) {
            g.drawImage(this.barImage, this.barDrawX, 193, 20);
            this.barDrawX += this.barTileWidth;
            ++idx;
        }
        g.drawImage(this.arrowImage, this.arrowX, 193, 20);
        // The clip width is the fill width scaled by health over maxHealth. Health 5 of 10 on a
        // 70-px fill shows 35 px.
        g.setClip(this.healthBarX + 50, 194, this.player.colors[4] * this.healthBarFill.getWidth() / this.maxHealth, 13);
        g.drawImage(this.healthBarFill, this.healthBarX + 50 + 1, 198, 20);
        g.setClip(0, 0, 176, 208);
        idx = 0;
        while (idx < 5) {
            // Anchor 17 is TOP|HCENTER, so each score digit is centred on its slot.
            g.drawImage(this.digitImages[this.scoreDigits[idx]], this.healthBarX + (idx * this.digitWidth), 195, 17);
            ++idx;
        }
        // The pause box (text 1) can sit under a state message that is drawn after it.
        if (super.paused) {
            this.drawMessageBox(g, super.texts[1], 104, false);
        }
        if (this.gameState == 2) {
            this.drawMessageBox(g, super.texts[3], 104, false);
        } else if (this.gameState == 4) {
            // In the intro and level-done texts, texts[0] is replaced by the 1-based level number
            // encoded for the font. For example, levelIndex 2 shows 3.
            this.drawMessageBox(g, this.replaceSubstring(super.texts[4], super.texts[0], encodeText(new StringBuffer().append("").append(this.levelIndex + 1).toString(), MenuCanvas.font.charset)), 104, false);
        } else if (this.gameState == 3) {
            this.drawMessageBox(g, this.replaceSubstring(super.texts[2], super.texts[0], encodeText(new StringBuffer().append("").append(this.levelIndex + 1).toString(), MenuCanvas.font.charset)), 104, false);
        } else if (this.gameState == 5) {
            // State 5 draws the ending panel over the top 104 px and scrolls message inside it.
            g.setColor(255);
            g.fillRoundRect(1, 1, 174, 102, 12, 12);
            if (MenuCanvas.font.dimmed) {
                g.setColor(8421504);
            } else {
                g.setColor(16777215);
            }
            g.fillRoundRect(2, 2, 172, 100, 12, 12);
            g.setColor(255);
            g.setClip(3, 3, 170, 98);
            // The text top starts at y 4 and rises 1 px per tick as stateTimer counts down from
            // endingScroll. Example: a 150-px text gives endingScroll 64 and ends at y -60, with
            // its bottom at 90, inside the 98-px clip.
            this.drawText(g, this.message, MenuCanvas.font.glyphs, 88, 4 - (this.endingScroll - this.stateTimer), 17);
        }
        g.setClip(0, 0, 176, 208);
    }
  
  /**
   * Draws the body from the row in slot 8 at the frame in slot 9. On land it then draws the
   * overlay from the row in slot 7 at the frame in slot 12 on top. While invulnerable it draws
   * only on even stateTimer values, so the player blinks. Clearing redrawPending tells paintScene
   * the player is already drawn.
   */
  public final void drawPlayer(Graphics g, int originX, int originY) {
    if (invulnerable) {
      if (stateTimer % 2 == 0) {
        g.drawImage(playerSprites[player.colors[8]][player.colors[9]], originX, originY, 20);
        if (!underwater) {
          g.drawImage(playerSprites[player.colors[7]][player.colors[12]], originX, originY, 20);
        }
      }
    }
    else
    {
      g.drawImage(playerSprites[player.colors[8]][player.colors[9]], originX, originY, 20);
      if (!underwater) {
        g.drawImage(playerSprites[player.colors[7]][player.colors[12]], originX, originY, 20);
      }
    }
    redrawPending = false;
  }
  
  /**
   * Picks the overlay row: 3 without ammo, 2 with ammo, 4 while moving upward with ammo. On beat
   * ticks the body and overlay frames step while walking, and the overlay also steps while out of
   * ammo. Frames wrap inside the half of each row that matches the facing: the first half faces
   * right, the second left. With 8 frames, right uses 0 to 3 and left 4 to 7, and frame 8 wraps to
   * 4.
   */
  public final void updatePlayerAnimation() {
    if (noAmmo) {
      player.colors[7] = 3;
    } else {
      player.colors[7] = 2;
    }
    if (beatFrames[frameTick]) {
      if ((noAmmo) || (keyHeld[1]) || (keyHeld[3])) {
        player.colors[12] += 1;
      }
      if ((keyHeld[1]) || (keyHeld[3])) {
        player.colors[9] += 1;
      }
    }
    if (facingRight) {
      if (player.colors[9] >= playerSprites[player.colors[8]].length / 2)
        player.colors[9] = 0;
      if (player.colors[12] >= playerSprites[player.colors[7]].length / 2)
        player.colors[12] = 0;
      if ((player.colors[3] < 0) && (!noAmmo)) {
        player.colors[7] = 4;
        player.colors[12] = 0;
      }
    } else {
      if (player.colors[9] >= playerSprites[player.colors[8]].length)
        player.colors[9] = (playerSprites[player.colors[8]].length / 2);
      if (player.colors[12] >= playerSprites[player.colors[7]].length)
        player.colors[12] = (playerSprites[player.colors[7]].length / 2);
      if ((player.colors[3] < 0) && (!noAmmo)) {
        player.colors[7] = 4;
        player.colors[12] = 1;
      }
    }
    if (hitCooldown > 0) {
      hitCooldown = 0;
    }
  }
  
  /**
   * Replaces only the first occurrence of find, and returns text unchanged when find is absent.
   * For example, "Level #" with "#" and "3" gives "Level 3".
   */
  public final String replaceSubstring(String text, String find, String replacement) {
    if (text.indexOf(find) != -1) {
      text = new StringBuffer().append(text.substring(0, text.indexOf(find))).append(replacement).append(text.substring(text.indexOf(find) + find.length(), text.length())).toString();
    }
    return text;
  }
  
  /**
   * The box is centred on x 88. y is its centre, or its top when fromTop is set. A 1-px black
   * border surrounds the fill.
   */
  public final void drawMessageBox(Graphics g, String text, int y, boolean fromTop) {
    // The text is rewrapped to the full 176-px width. The black box adds 4 px on each side of the
    // text, and the fill 3 px.
    text = wrapText(text, 176);
    int mbh = textHeight(text);
    int mbw = textWidth(text);
    int newy = y;
    if (!fromTop)
      newy = y - mbh / 2 - 4;
    g.setColor(0);
    g.fillRoundRect(88 - mbw / 2 - 4, newy, mbw + 8, mbh + 6, 12, 12);
    if (MenuCanvas.font.dimmed) {
      g.setColor(8421504);
    } else {
      g.setColor(16777215);
    }
    g.fillRoundRect(88 - mbw / 2 - 3, newy + 1, mbw + 6, mbh + 4, 12, 12);
    drawText(g, text, MenuCanvas.font.glyphs, 88 - mbw / 2 + 1, newy + 3, 20);
  }
  
  public final void setCamera(int x, int y) {
    // The camera is the screen centre. It never goes below 5632 across (88 px, half of 176) or
    // 6656 down (104 px, half of 208).
    cameraY = y;
    cameraX = x;
    if (cameraY - 6656 < 0)
      cameraY = 6656;
    if (cameraX - 5632 < 0)
      cameraX = 5632;
    // The upper limits are checked last, so on a map smaller than the screen they win over the
    // minimums.
    if (cameraY > maxCameraY)
      cameraY = maxCameraY;
    if (cameraX > maxCameraX)
      cameraX = maxCameraX;
    // The background offset follows the player's x, not the camera: bgScrollRange times the
    // player's share of mapWidth, negated. Range 200 at mid-map gives -100.
    bgOffsetX = -(bgScrollRange * player.colors[0] / mapWidth);
  }
  
  /**
   * Returns the player to the plain standing pose, facing right, stopped, grounded and vulnerable.
   * Position, health, lives, score and ammo are left alone. frameIndex -1 makes animateRising
   * restart its cycle.
   */
  public final void resetPlayerState() {
    player.colors[9] = 0;
    player.colors[12] = 0;
    player.colors[8] = 0;
    player.colors[7] = 2;
    player.colors[2] = 0;
    player.colors[3] = 0;
    frameIndex = -1;
    facingRight = true;
    airborne = false;
    invulnerable = false;
  }
  
  /**
   * Uses body row 1 and cycles its frames 0, 1, 2 on every tick. riseStep stays fixed until
   * updateGame resets it to 0 on respawn.
   */
  public final void animateRising() {
    player.colors[8] = 1;
    player.colors[7] = 2;
    if (frameIndex == -1) {
      frameIndex = 0;
    }
    if (riseStep == 0) {
      // Worked out once per death. Example: cameraY 20000, y 21000 and timer 30 give 410, so the
      // player moves up 205 per tick.
      riseStep = 13312 + cameraY - player.colors[1];
      riseStep /= stateTimer;
    }
    if (frameIndex < 2) {
      frameIndex += 1;
    } else {
      frameIndex = 0;
    }
    player.colors[9] = frameIndex;
    player.colors[12] = 0;
    player.colors[1] -= riseStep / 2;
  }
  
  /**
   * Sets a knock-back of 500 sideways (to the left when toleft) and 350 upward, and vibrates.
   */
  public final void bounceOff(boolean toleft) {
    if (toleft) {
      player.colors[2] = -500;
      player.colors[3] = -350;
    } else {
      player.colors[2] = 500;
      player.colors[3] = -350;
    }
    vibrate(100, 500);
  }
  
  /**
   * Costs one health and knocks the player back. The first hit starts invulnerability for 20 ticks
   * underwater or 10 on land; a hit while already invulnerable does not extend it. The x
   * knock-back is then scaled by contactWidth/1024/2 in integer steps: width 1024 gives 0 and
   * stops the sideways bounce, 2048 keeps 500, and 4096 gives 1000.
   */
  public final void takeHit(boolean toleft, int contactWidth) {
    if (!invulnerable) {
      if (underwater) {
        stateTimer = 20;
      } else {
        stateTimer = 10;
      }
      invulnerable = true;
    }
    player.colors[4] -= 1;
    bounceOff(toleft);
    player.colors[2] *= contactWidth / 1024 / 2;
  }
  
  /**
   * Advances one tick. Outside play (gameState not 0) it only runs the current state's sequence
   * and counts stateTimer down. In play it applies cheats, input and physics, and moves the player
   * in two half steps through tile triggers, platform landings and enemy and shot contact. It then
   * moves the camera, platforms and enemies, animates tiles, refreshes the HUD and starts the
   * death sequence when health runs out.
   */
  public final void updateGame() {
    // frameTick cycles from 0 to 14 and indexes beatFrames. secondCounter counts full cycles, and
    // the ammo refill waits on it.
    frameTick += 1;
    if (frameTick >= 15) {
      frameTick = 0;
      secondCounter += 1;
    }
    if (gameState != 0) {
      // State 1, dying with lives left: the player rises until the timer ends, then respawns at
      // the level start with one life fewer and full health.
      if (gameState == 1) {
        if (invulnerable) {
          invulnerable = false;
        }
        animateRising();
        if (stateTimer == 0) {
          player.colors[0] = startX;
          player.colors[1] = startY;
          player.colors[5] -= 1;
          player.colors[4] = maxHealth;
          riseStep = 0;
          resetPlayerState();
          gameState = 0;
        } 
      } else if (gameState == 2) {
        if (invulnerable) {
          invulnerable = false;
        }
        animateRising();
        // State 2, the last life lost: after the same rise, menuCommand leaves the game.
        if (stateTimer == 0) {
          commandListener.commandAction(super.menuCommand, this);
        }
      } else if (gameState == 4) {
        // State 4, the level intro, only waits for its timer.
        if (stateTimer == 0) {
          gameState = 0;
        }
      } else if (gameState == 3) {
        // State 3, level done: after the timer, the exit animation (state 7) starts with the right
        // key held. After level index 7 the ending (state 5) starts instead, with endingScroll
        // ticks.
        if (stateTimer == 0) {
          stateTimer = 15;
          resetPlayerState();
          keyHeld[1] = true;
          gameState = 7;
          if (levelIndex >= 7) {
            gameState = 5;
            stateTimer = endingScroll;
          }
        }
      } else if (gameState == 7) {
        // Exit mode 0 walks right by 512 units per tick until the timer ends.
        if (exitMode == 0) {
          if (exitLimitX == -1) {
            exitLimitX = mapWidth;
          }
          if (beatFrames[frameTick]) {
            updatePlayerAnimation();
          }
          player.colors[0] += 512;
        } else if ((exitMode == 1) || (exitMode == 2)) {
          // Modes 1 and 2 are set up once, with exitLimitX -1 marking "not yet": a limit 3 tiles
          // ahead, a frame set, a vertical step and a timer. Mode 2 moves up 256 every second
          // tick, with a timer of y/256 + 5; y 5120 gives 25 ticks. Mode 1 moves down, 30 faster
          // each tick, with a timer of the distance to the map bottom over 256.
          if (exitLimitX == -1) {
            exitLimitX = player.colors[0] + 3072;
            player.colors[9] = 0;
            if (exitMode == 2) {
              playerSprites[0] = AnimalSwimCanvas.lungeFrames;
              exitFrames = 3;
              player.colors[0] += 512 + 256;
              stateTimer = (player.colors[1] / 256) + 5;
              exitLimitY = 0;
              exitStep = 256;
            } else if (exitMode == 1) {
              playerSprites[0] = AnimalSwimCanvas.diveFrames;
              exitFrames = 5;
              player.colors[1] -= 768;
              exitLimitY = mapHeight;
              exitStep = -256;
              stateTimer = (exitLimitY - player.colors[1]) / 256;
            }
          }
          if (exitMode == 1) {
            exitStep -= 30;
          }
          if ((beatFrames[frameTick]) && (player.colors[9] < exitFrames)) {
            player.colors[9] += 1;
            player.colors[12] = 0;
          }
          if (stateTimer % 2 == 0) {
            if (player.colors[0] < exitLimitX) {
              player.colors[0] += 512;
            }
            player.colors[1] -= exitStep;
          }
        }
        // With exitMode -1 neither branch runs, and the player only waits for the timer.
        if (stateTimer == 0) {
          exitMode = -1;
          exitLimitX = -1;
          exitLimitY = -1;
          resetPlayerState();
          commandListener.commandAction(super.nextLevelCommand, this);
        }
        setCamera(player.colors[0] + cameraLead + cameraShift, player.colors[1] + playerHeight);
      } else if (gameState == 5) {
        // The ending stalls 2 s on its first tick and 3 s on its last. The tick runs inside the
        // synchronized renderFrame, so paints wait for these sleeps as well.
        if (stateTimer == endingScroll - 1) {
          try {
            Thread.sleep(2000L);
          } catch (Exception exception) {}
        }
        if (stateTimer == 0) {
          try {
            Thread.sleep(3000L);
          } catch (Exception exception) {}
          System.gc();
          collectGarbage(null);
          message = null;
          commandListener.commandAction(super.menuCommand, this);
        }
      }
      // Each non-play state counts down here, after its own checks, so a state that sees
      // stateTimer 0 acts before the count goes negative.
      stateTimer -= 1;
      return;
    }
    // In play, stateTimer only times invulnerability, which ends when the count reaches 0.
    if (invulnerable) {
      stateTimer -= 1;
      if (stateTimer == 0) {
        invulnerable = false;
      }
    }
    // cheat codes entered on the keypad
    if (queuedCheat == 0) {
      // Effects: 0 empties health, 1 sets ammo to 9, 2 sets lives to 10, 3 gives 50 ticks of
      // invulnerability, 4 ends the level, and 5 ends the level as the last one so the ending
      // follows.
      player.colors[4] = 0;
      queuedCheat = -1;
    } else if (queuedCheat == 1) {
      player.colors[11] = 9;
      queuedCheat = -1;
    } else if (queuedCheat == 2) {
      player.colors[5] = 10;
      queuedCheat = -1;
    } else if (queuedCheat == 3) {
      invulnerable = true;
      stateTimer = 50;
      queuedCheat = -1;
    } else if (queuedCheat == 4) {
      gameState = 3;
      stateTimer = 30;
      queuedCheat = -1;
    } else if (queuedCheat == 5) {
      levelIndex = 7;
      gameState = 3;
      stateTimer = 30;
      queuedCheat = -1;
    }
    updatePlayerAnimation();
    // Turning around jumps to the start of the new facing's half: frame 0 when turning right,
    // len/2 + 1 when turning left (5 for an 8-frame row). While rising with ammo, the overlay
    // takes frame 1 of row 4.
    if ((player.colors[2] > 0) && (!facingRight)) {
      player.colors[9] = 0;
      player.colors[12] = 0;
      facingRight = true;
    } else if ((player.colors[2] < 0) && (facingRight)) {
      player.colors[9] = (playerSprites[player.colors[8]].length / 2 + 1);
      if ((player.colors[3] < 0) && (!noAmmo)) {
        player.colors[12] = 1;
      } else {
        player.colors[12] = (playerSprites[player.colors[7]].length / 2 + 1);
      }
      facingRight = false;
    }
    // Left and right add 48 per tick to the x speed. Friction below takes 16 back, and on land the
    // speed is capped at ±1023.
    if (keyHeld[3]) {
      player.colors[2] -= 48;
    }
    if (keyHeld[1]) {
      player.colors[2] += 48;
    }
    // On land a jump is a single -870 impulse. The key is released and airborne is set, so there
    // is no second jump until a landing clears it.
    if (keyHeld[0]) {
      if (underwater) {
        player.colors[3] -= 32;
      } else if (!airborne) {
        player.colors[3] -= 870;
        keyHeld[0] = false;
        airborne = true;
      }
    }
    if ((keyHeld[2]) && (underwater)) {
      player.colors[3] += 32;
    }
    // A shot uses up the key press (one shot per press) and costs one ammo. It starts 512 units
    // right of and 1024 below the player's corner, moves 1023 per tick in the facing direction,
    // keeps its start x in slot 3, and is appended to list 6. Firing restarts the refill count.
    if ((keyHeld[4]) && (!underwater)) {
      keyHeld[4] = false;
      if (player.colors[11] > 0) {
        player.colors[11] -= 1;
        secondCounter = 0;
        Entity tmpent = entityLists[6];
        Entity newent = new Entity(this, new int[4]);
        if (facingRight) {
          newent.colors[2] = 1023;
        } else {
          newent.colors[2] = -1023;
        }
        newent.colors[0] = (player.colors[0] + 512);
        newent.colors[1] = (player.colors[1] + 1024);
        newent.colors[3] = player.colors[0];
        if (tmpent != null) {
          while (tmpent.next != null) {
            tmpent = tmpent.next;
          }
          tmpent.next = newent;
          newent.previous = tmpent;
        } else {
          entityLists[6] = newent;
        }
      }
    }
    // With no ammo, one round comes back after 3 full 15-tick cycles since the last shot or
    // refill. On land, noAmmo also selects the empty overlay row.
    if ((secondCounter >= 3) && (player.colors[11] == 0)) {
      player.colors[11] = 1;
      secondCounter = 0;
      noAmmo = false;
    } else if ((player.colors[11] == 0) && (!underwater)) {
      noAmmo = true;
    } else {
      noAmmo = false;
    }
    // Underwater, both speeds decay by 16 per tick toward 0, with no gravity and no cap. On land,
    // gravity adds 96 downward each tick before friction, and both speeds are capped at ±1023. A
    // land jump of -870 therefore turns downward after about 10 ticks.
    if (underwater) {
      if (Math.abs(player.colors[2]) < 16) {
        player.colors[2] = 0;
      } else if (player.colors[2] < 0) {
        player.colors[2] += 16;
      } else if (player.colors[2] > 0) {
        player.colors[2] -= 16;
      }
      if (Math.abs(player.colors[3]) < 16) {
        player.colors[3] = 0;
      } else if (player.colors[3] < 0) {
        player.colors[3] += 16;
      } else if (player.colors[3] > 0) {
        player.colors[3] -= 16;
      }
    } else {
      player.colors[3] += 96;
      if (Math.abs(player.colors[2]) < 16) {
        player.colors[2] = 0;
      } else if (player.colors[2] < 0) {
        player.colors[2] += 16;
      } else if (player.colors[2] > 0) {
        player.colors[2] -= 16;
      }
      if (player.colors[2] > 1023) {
        player.colors[2] = 1023;
      } else if (player.colors[2] < -1023) {
        player.colors[2] = -1023;
      }
      if (player.colors[3] > 1023) {
        player.colors[3] = 1023;
      } else if (player.colors[3] < -1023) {
        player.colors[3] = -1023;
      }
    }
    // movement is applied in two half steps, each followed by collision checks
    int y = player.colors[1];
    int x = player.colors[0];
    int clipx = 0;
    int clipy = 0;
    // Cleared each tick. Only a platform landing in this tick sets it, and movePlatforms then
    // carries the player with that platform.
    ridingPlatform = -1;
    byte k = 0;
    // Two half steps: k=0 moves by half the velocity and k=1 by the full velocity, both from the
    // start x and y, so tiles are also tested midway. When a block corrects the position, x or y
    // is reset so the next half step starts from the corrected place.
    while (k < 2) {
      player.colors[1] = y + (k + 1 - clipx) * player.colors[3] / 2;
      player.colors[0] = x + (k + 1 - clipy) * player.colors[2] / 2;
      // x is clamped to the map: a left move stops at 0 and a right move at mapWidth -
      // playerWidth. The bottom stops at mapHeight - playerHeight - 2. The top stops at 0 only
      // underwater, so on land the player can rise above row 0.
      if ((player.colors[0] > 0) || (player.colors[2] >= 0)) {
        if ((player.colors[0] >= mapWidth - playerWidth) && (player.colors[2] > 0)) {
          player.colors[0] = (mapWidth - playerWidth);
        }
      } else {
        player.colors[0] = 0;
      }
      if ((player.colors[1] < mapHeight - playerHeight - 2) || (player.colors[3] <= 0)) {
        if ((underwater) && (player.colors[1] <= 0) && (player.colors[3] < 0)) {
          player.colors[1] = 0;
        }
      } else {
        player.colors[1] = (mapHeight - playerHeight - 2);
      }
      // Each collision point is an offset from the player's corner. The tile under the point is
      // looked up in triggerTable by tile type and point index, and every matching {relation,
      // side} row is applied.
      for (byte point = (byte)firstCheckIndex; point < offsetCount; point++) {
        int checkx = player.colors[0] + offsets[(point * 2)];
        int checky = player.colors[1] + offsets[(point * 2) + 1];
        // Point 1 also lands a falling player on a platform whose 1024-unit square contains the
        // point: feet on its top, y speed 0, x speed halved.
        if (point == 1) {
          for (int i = 0; i < movers.length; i++) {
            int mx = movers[i][0];
            int my = movers[i][1];
            if ((checkx > mx) && (checkx < mx + 1024) && (checky > my) && (checky < my + 1024) && (player.colors[3] > 0)) {
              player.colors[1] = (my - playerHeight);
              player.colors[3] = 0;
              player.colors[2] = (player.colors[2] / 2);
              airborne = false;
              ridingPlatform = i;
            }
          }
        }
        int colx = checkx / 1024;
        int coly = checky / 1024;
        int[][] items = null;
        // Points outside the map find no triggers.
        if ((coly > -1) && (coly < mapRows) && (colx > -1) && (colx < mapCols)) {
          items = triggerTable[tileData[coly * mapCols * 4 + colx * 4 + 0]][point];
        }
        if (items != null) {
          for (int item = 0; item < items.length; item++) {
            int relation = items[item][0];
            int relside = items[item][1];
            // -18 ends the level. Its side picks the exit animation (exitMode), and the rest of
            // this tick is skipped.
            if (relation == -18) {
              exitMode = relside;
              gameState = 3;
              stateTimer = 30;
              playSound(sounds[9]);
              return;
            }
            // -8 is ammo: plus 5, capped at 9. The tile is cleared to type 0 with no image so it
            // cannot be collected again; the -11 score, -10 health and -9 extra-life pickups clear
            // their tiles the same way.
            if (relation == -8) {
              playSound(sounds[9]);
              player.colors[11] += 5;
              if (player.colors[11] > 9)
                player.colors[11] = 9;
              tileData[coly * mapCols * 4 + colx * 4 + 1] = -1;
              tileData[coly * mapCols * 4 + colx * 4 + 0] = 0;
            } else if (relation == -13) {
              // -13 is a wall, and x speed stops. Side -1 leaves the player's right side on the
              // tile's left edge, side 0 puts his left side on the tile's left edge, and any other
              // side puts it on the tile's right edge.
              player.colors[2] = 0;
              if (relside == -1) {
                player.colors[0] = (colx * 1024 - playerWidth);
              } else if (relside == 0) {
                player.colors[0] = (colx * 1024);
              } else {
                player.colors[0] = ((colx + 1) * 1024);
              }
              clipx = k;
              x = player.colors[0];
            } else if (relation == -12) {
              // -12 blocks vertically. Side -1 stands the player on the tile's top and ends the
              // jump; side 0 puts his top at the tile's top; other sides put it at the tile's
              // bottom. y speed stops in every case.
              if (relside == -1) {
                player.colors[1] = (coly * 1024 - playerHeight);
                airborne = false;
              } else if (relside == 0) {
                player.colors[1] = (coly * 1024);
              } else {
                player.colors[1] = ((coly + 1) * 1024);
              }
              player.colors[3] = 0;
              clipy = k;
              y = player.colors[1];
            } else if (relation == -11) {
              // Score pickup: 5 points times difficulty+1, for example 15 on difficulty 2.
              player.colors[6] += 5 * (difficulty + 1);
              tileData[coly * mapCols * 4 + colx * 4 + 1] = -1;
              tileData[coly * mapCols * 4 + colx * 4 + 0] = 0;
            } else if (relation == -10) {
              if (player.colors[4] < maxHealth)
                player.colors[4] += 1;
              tileData[coly * mapCols * 4 + colx * 4 + 1] = -1;
              tileData[coly * mapCols * 4 + colx * 4 + 0] = 0;
            } else if (relation == -9) {
              playSound(sounds[9]);
              vibrate(100, 500);
              player.colors[5] += 1;
              tileData[coly * mapCols * 4 + colx * 4 + 1] = -1;
              tileData[coly * mapCols * 4 + colx * 4 + 0] = 0;
            } else if (relation == -6) {
              // -6 is a one-way floor: it only catches a falling player, so an upward move passes
              // through.
              if (player.colors[3] > 0) {
                player.colors[1] = (coly * 1024 - playerHeight);
                player.colors[3] = 0;
                airborne = false;
              }
            } else if (relation == -7) {
              // -7 takes one health on every half step that touches it, with no invulnerability
              // check.
              player.colors[4] -= 1;
            } else if (relation == -3) {
              // -3, -2 and -1 knock the player back left, right, or in the facing direction, and
              // start 10 ticks of invulnerability. Touching them while invulnerable only vibrates.
              // They take no health here.
              vibrate(100, 500);
              if (!invulnerable) {
                if (!underwater) {
                  player.colors[2] = -500;
                  player.colors[3] = -350;
                  airborne = true;
                }
                stateTimer = 10;
                invulnerable = true;
              }
            } else if (relation == -2) {
              vibrate(100, 500);
              if (!invulnerable) {
                if (!underwater) {
                  player.colors[2] = 500;
                  player.colors[3] = -350;
                  airborne = true;
                }
                stateTimer = 10;
                invulnerable = true;
              }
            } else if (relation == -1) {
              vibrate(100, 500);
              if (!invulnerable) {
                if (!underwater) {
                  if (facingRight) {
                    player.colors[2] = 500;
                  } else {
                    player.colors[2] = -500;
                  }
                  player.colors[3] = -350;
                  airborne = true;
                }
                stateTimer = 10;
                invulnerable = true;
              }
            } else if (relation == -17) {
              // -17 to -14 are slopes. The surface height at the point's x is the tile row's top
              // plus 0, 512 or 1024, plus or minus half the distance into the tile. A point below
              // the surface is pushed up onto it and stops falling, and holding up jumps from the
              // slope. Example for -17: tile (2, 3), x 2560 and y 3900 give a surface at 3840 and
              // diff -60, so y rises by 60.
              int intercept = (coly << 10) + 512 - (colx << 10) / 2;
              int diff = intercept + checkx / 2 - checky;
              if (diff < 0) {
                player.colors[1] += diff;
                player.colors[3] = 0;
                if (keyHeld[0]) {
                  player.colors[3] -= 870;
                  keyHeld[0] = false;
                  airborne = true;
                }
                clipy = k;
                y = player.colors[1];
              }
            } else if (relation == -16) {
              int intercept = (coly << 10) - (colx << 10) / 2;
              int diff = intercept + checkx / 2 - checky;
              if (diff < 0) {
                player.colors[1] += diff;
                player.colors[3] = 0;
                if (keyHeld[0]) {
                  player.colors[3] -= 870;
                  keyHeld[0] = false;
                  airborne = true;
                }
                clipy = k;
                y = player.colors[1];
              }
            } else if (relation == -15) {
              int intercept = (coly << 10) + 1024 + (colx << 10) / 2;
              int diff = intercept + -checkx / 2 - checky;
              if (diff < 0) {
                player.colors[1] += diff;
                player.colors[3] = 0;
                if (keyHeld[0]) {
                  player.colors[3] -= 870;
                  keyHeld[0] = false;
                  airborne = true;
                }
                clipy = k;
                y = player.colors[1];
              }
            } else if (relation == -14) {
              int intercept = (coly << 10) + 512 + (colx << 10) / 2;
              int diff = intercept + -checkx / 2 - checky;
              if (diff < 0) {
                player.colors[1] += diff;
                player.colors[3] = 0;
                if (keyHeld[0]) {
                  player.colors[3] -= 870;
                  keyHeld[0] = false;
                  airborne = true;
                }
                clipy = k;
                y = player.colors[1];
              }
            }
          }
        }
      }
      // Enemy contact only counts while the player is vulnerable, so each hit is followed by an
      // invulnerable window before the next.
      if (!invulnerable) {
        for (int i = 1; i < 6; i++) {
          for (Entity ent = entityLists[i]; ent != null; ent = ent.next) {
            if (i == 1) {
              // List 1 enemies hurt only while active (slot 10) or when of type 2. Type 2's box
              // depends on its frame, and at frame 5 it is shifted 3072 to the left. Contact puts
              // a type 0 or 1 enemy into the hit pose that faces the player (state 4 or 3).
              if ((ent.colors[10] == 1) || (ent.colors[5] == 2)) {
                int enemyX = 1;
                int enemyY = 1;
                int enemyWidth = 1;
                int enemyHeight = 1;
                if (ent.colors[5] != 2) {
                  enemyX = ent.colors[0];
                  enemyY = ent.colors[1];
                  enemyWidth = spriteSizes[ent.colors[5]][0];
                  enemyHeight = spriteSizes[ent.colors[5]][1];
                } else if (ent.colors[7] < 3) {
                  enemyX = ent.colors[0];
                  enemyY = ent.colors[1];
                  enemyWidth = spriteSizes[ent.colors[5]][0];
                  enemyHeight = spriteSizes[ent.colors[5]][1];
                } else if (ent.colors[7] == 5) {
                  enemyX = ent.colors[0] - 512 - 2560;
                  enemyY = ent.colors[1];
                  enemyWidth = spriteSizes[ent.colors[5]][0];
                  enemyHeight = spriteSizes[ent.colors[5]][1];
                }
                if (rectsOverlap(player.colors[0], player.colors[1], playerWidth, playerHeight, enemyX, enemyY, enemyWidth, enemyHeight))
                  if (ent.colors[5] == 2) {
                    takeHit(true, enemyWidth);
                    playSound(sounds[10]);
                  } else {
                    ent.colors[7] = 0;
                    ent.colors[11] = 2;
                    if (ent.colors[0] <= player.colors[0]) {
                      ent.colors[8] = 4;
                      takeHit(false, enemyWidth);
                    } else {
                      takeHit(true, enemyWidth);
                      ent.colors[8] = 3;
                    }
                    if (ent.colors[5] == 1) {
                      playSound(sounds[3]);
                    } else {
                      playSound(sounds[0]);
                    }
                  }
              }
            } else if (i == 2) {
              // List 2 and list 3 enemies hurt only while active (slot 13), which means within
              // range of the player. A list 3 hit also sets its attack pose (slot 16) for 2 frames
              // and uses half its width for the knock-back.
              if ((ent.colors[13] == 1) && (rectsOverlap(player.colors[0], player.colors[1], playerWidth, playerHeight, ent.colors[0], ent.colors[1], spriteSizes[3][0], spriteSizes[3][1]))) {
                if (ent.colors[0] <= player.colors[0]) {
                  takeHit(false, spriteSizes[3][0]);
                } else {
                  takeHit(true, spriteSizes[3][0]);
                }
                playSound(sounds[2]);
              }
            } else if (i == 3) {
              if ((ent.colors[13] == 1) && (rectsOverlap(player.colors[0], player.colors[1], playerWidth, playerHeight, ent.colors[0], ent.colors[1], spriteSizes[ent.colors[10]][0], spriteSizes[ent.colors[10]][1]))) {
                ent.colors[14] = 2;
                ent.colors[11] = 0;
                if (ent.colors[0] <= player.colors[0]) {
                  ent.colors[16] = 2;
                  takeHit(false, spriteSizes[ent.colors[10]][0] / 2);
                } else {
                  ent.colors[16] = 1;
                  takeHit(true, spriteSizes[ent.colors[10]][0] / 2);
                }
                if (ent.colors[10] == 4) {
                  playSound(sounds[6]);
                } else {
                  playSound(sounds[5]);
                }
              }
            } else if ((i == 5) &&
              (rectsOverlap(player.colors[0], player.colors[1], playerWidth, playerHeight, ent.colors[0], ent.colors[1], spriteSizes[7][0], spriteSizes[7][1])))
            {
              // Enemy shots in list 5 hurt on any overlap.
              if (ent.colors[0] <= player.colors[0]) {
                takeHit(false, spriteSizes[7][0]);
              } else {
                takeHit(true, spriteSizes[7][0]);
              }
            }
          }
        }
      }
      // Player shots are checked in both half steps. A shot is dropped once it is over 11274 units
      // from its start x, or when the tile beside it in its direction has a trigger for point 0
      // with a code from -1 to -7 or from -12 to -17.
      Entity bullet = entityLists[6];
      while (bullet != null) {
        if ((bullet.colors[0] <= bullet.colors[3] + 11274) && (bullet.colors[0] >= bullet.colors[3] - 11274))
        {
          if (bullet.colors != null) {
            int bullx = bullet.colors[0];
            int bully = bullet.colors[1];
            int colx = bullx / 1024;
            int coly = bully / 1024;
            if (bullet.colors[2] < 0) {
              colx -= 1;
            } else {
              colx += 1;
            }
            int[][] results = null;
            if ((coly > -1) && (coly < mapRows) && (colx > -1) && (colx < mapCols)) {
              results = triggerTable[tileData[coly * mapCols * 4 + colx * 4 + 0]][0];
            }
            if (results != null) {
              for (int res = 0; res < results.length; res++) {
                if (((results[res][0] <= -12) && (results[res][0] >= -17)) || ((results[res][0] <= -1) && (results[res][0] >= -7))) {
                  // unlinkEntity keeps the shot's next link but nulls its colors, so the checks
                  // below skip it and the outer loop can still step on.
                  unlinkEntity(bullet, 6);
                }
              }
            }
          }
          for (int i = 1; i < 6; i++) {
            for (Entity ent = entityLists[i]; (ent != null) && (bullet.colors != null); ent = ent.next)
              if (((i == 1) && (ent.colors[10] == 1)) || ((i == 1) && (ent.colors[8] == 2)) || ((i == 1) && (ent.colors[8] == 3)) || ((i == 1) && (ent.colors[8] == 4)))
              {
                // List 1 enemies take shots while active or in states 2, 3 or 4. Each hit costs 1
                // hit point. At 0 the enemy enters state 9 with a 40-tick count before removal,
                // and the player scores scoreValues for its type. Type 2 plays its own death sound
                // and holds frame 5.
                if (rectsOverlap(bullet.colors[0], bullet.colors[1], 128, 128, ent.colors[0], ent.colors[1], spriteSizes[ent.colors[5]][0], spriteSizes[ent.colors[5]][1])) {
                  ent.colors[6] -= 1;
                  unlinkEntity(bullet, 6);
                  if (ent.colors[6] < 1) {
                    ent.colors[8] = 9;
                    ent.colors[10] = 0;
                    ent.colors[9] = 40;
                    ent.colors[11] = 4;
                    ent.colors[7] = 0;
                    if (ent.colors[5] == 2) {
                      playSound(sounds[11]);
                      ent.colors[11] = 9;
                      ent.colors[7] = 5;
                      vibrate(100, 500);
                    } else if (ent.colors[5] == 1) {
                      playSound(sounds[4]);
                    } else {
                      playSound(sounds[1]);
                    }
                    player.colors[6] += scoreValues[ent.colors[5]];
                  }
                }
              } else if ((i == 2) && (ent.colors[13] == 1) && (rectsOverlap(bullet.colors[0], bullet.colors[1], 128, 128, ent.colors[0], ent.colors[1], spriteSizes[3][0], spriteSizes[3][1])))
              {
                // A list 2 enemy that runs out of hit points starts falling (mode 9) and scores
                // scoreValues[2].
                unlinkEntity(bullet, 6);
                ent.colors[6] -= 1;
                if (ent.colors[6] < 1) {
                  ent.colors[7] = 9;
                  ent.colors[13] = 0;
                  ent.colors[8] = 40;
                  ent.colors[9] = 0;
                  ent.colors[14] = 1;
                  player.colors[6] += scoreValues[2];
                }
                playSound(sounds[2]);
              }
          }
        } else {
          // Shots out of range are removed here; because next is kept, the loop continues.
          unlinkEntity(bullet, 6);
        }
        bullet = bullet.next;
      }
      k++;
    }
    // The camera leads the player by up to 4096 units when he faces right and 1024 when he faces
    // left, moving 512 per tick toward that value.
    if (facingRight) {
      if (cameraLead < 4096)
        cameraLead += 512;
    } else if (cameraLead > -1024)
      cameraLead -= 512;
    setCamera(player.colors[0] + cameraLead + cameraShift, player.colors[1] + playerHeight);
    if (!platformsPaused) {
      movePlatforms();
    }
    if (!spritesFrozen) {
      // Enemy shots move left by their speed slot each tick and cycle frames 0 to 2 on beat ticks.
      Entity tmpent = entityLists[5];
      for (;tmpent != null; tmpent = tmpent.next) {
        tmpent.colors[0] -= tmpent.colors[2];
        if (beatFrames[frameTick]) {
          tmpent.colors[4] += 1;
          if (tmpent.colors[4] >= 3) {
            tmpent.colors[4] = 0;
          }
        }
      }
      tmpent = entityLists[1];
      for (;tmpent != null; tmpent = tmpent.next) {
        // List 1 enemies more than 11274 units across or 13312 down from the player go inactive
        // (slot 10 = 0) and stop updating. Enemies in range animate on beat ticks and run their
        // state.
        if ((tmpent.colors[0] <= player.colors[0] - 11274) || (tmpent.colors[0] >= player.colors[0] + 11274) || (tmpent.colors[1] <= player.colors[1] - 13312) || (tmpent.colors[1] >= player.colors[1] + 13312))
        {
          tmpent.colors[10] = 0;
        } else {
          if (beatFrames[frameTick]) {
            tmpent.colors[7] += 1;
            if (tmpent.colors[7] >= tmpent.colors[11]) {
              // At the end of a frame run, an enemy that is not dying loops to frame 0 and returns
              // from a hit pose to patrol (state 0, 8 frames). A dying enemy holds frame 3, or
              // type 2's last frame.
              if (tmpent.colors[8] != 9) {
                if (tmpent.colors[8] != 0) {
                  tmpent.colors[11] = 8;
                  tmpent.colors[8] = 0;
                }
                tmpent.colors[7] = 0;
              } else if (tmpent.colors[5] != 2) {
                tmpent.colors[7] = 3;
              } else {
                tmpent.colors[7] = enemySprites[2][0].length - 1;
              }
            }
          }
          // Dying (state 9) counts slot 9 down and removes the enemy at 0. Type 2 stays instead,
          // shaking the camera by ±256 on alternate ticks until the count ends, and then the shake
          // stops.
          if (tmpent.colors[8] == 9) {
            if (tmpent.colors[9] > 0) {
              tmpent.colors[9] -= 1;
            }
            if (tmpent.colors[5] == 2) {
              if (tmpent.colors[9] % 2 == 0) {
                cameraShift = 256;
              } else {
                cameraShift = -256;
              }
            }
            if (tmpent.colors[9] <= 0) {
              if (tmpent.colors[5] != 2) {
                unlinkEntity(tmpent, 1);
              } else {
                cameraShift = 0;
              }
            }
          } else {
            // Type 2's cycle: while not attacking, it counts slot 9 down with 3 frames, and below
            // 0 it attacks with its full frame set. On reaching frame 5 it fires a list 5 shot
            // 3072 units to its left near its base, kicks the camera by 1024, and waits 60 ticks.
            if (tmpent.colors[5] == 2) {
              cameraShift = 0;
              if (tmpent.colors[8] == 2) {
                tmpent.colors[11] = enemySprites[2][0].length;
                if (tmpent.colors[7] == 5) {
                  tmpent.colors[8] = 0;
                  tmpent.colors[9] = 60;
                  Entity tmpshot = entityLists[5];
                  Entity newshot = new Entity(this, new int[5]);
                  newshot.colors[2] = 341;
                  newshot.colors[0] = (tmpent.colors[0] - 512 - 2560);
                  newshot.colors[1] = (tmpent.colors[1] + spriteSizes[tmpent.colors[5]][1] - 1024);
                  newshot.colors[4] = 0;
                  if (tmpshot != null) {
                    while (tmpshot.next != null) {
                      tmpshot = tmpshot.next;
                    }
                    tmpshot.next = newshot;
                    newshot.previous = tmpshot;
                  } else {
                    entityLists[5] = newshot;
                  }
                  cameraShift = 1024;
                  playSound(sounds[10]);
                }
              } else {
                tmpent.colors[11] = 3;
                tmpent.colors[9] -= 1;
                if (tmpent.colors[9] < 0) {
                  tmpent.colors[8] = 2;
                }
              }
            }
            // State 0 patrols between the ends in slots 3 and 2 at the enemySpeeds value for its
            // type, turning at each end. State 1 waits until slot 9 reaches 0.
            if (tmpent.colors[8] == 0) {
              tmpent.colors[10] = 1;
              if (tmpent.colors[4] == 0) {
                if (tmpent.colors[0] > tmpent.colors[3]) {
                  tmpent.colors[0] -= enemySpeeds[tmpent.colors[5]];
                } else if (tmpent.colors[0] <= tmpent.colors[3]) {
                  tmpent.colors[4] = 1;
                }
              } else if (tmpent.colors[0] < tmpent.colors[2]) {
                tmpent.colors[0] += enemySpeeds[tmpent.colors[5]];
              } else if (tmpent.colors[0] >= tmpent.colors[3]) {
                tmpent.colors[4] = 0;
              }
            } else if (tmpent.colors[8] == 1) {
              if (tmpent.colors[9] != 0) {
                tmpent.colors[9] -= 1;
              }
              if (tmpent.colors[9] == 0)
                tmpent.colors[8] = 0;
            }
          }
        }
      }
      tmpent = entityLists[2];
      for (; tmpent != null; tmpent = tmpent.next) {
        // A dying list 2 enemy (mode 9) drops 500 per tick and is removed when slot 8 runs out
        // after 40 ticks. In range, it glides: its x speed changes by its acceleration, which
        // turns at the speed limits. When the player is below within its dive range and less than
        // a tile across, it dives 400 per tick to his height, then rises 150 per tick back to its
        // home height.
        if (tmpent.colors[7] == 9) {
          tmpent.colors[8] -= 1;
          tmpent.colors[1] += 500;
          if (tmpent.colors[8] <= 0)
            unlinkEntity(tmpent, 2);
        } else if ((tmpent.colors[0] <= player.colors[0] - 11274) || (tmpent.colors[0] >= player.colors[0] + 11274) || (tmpent.colors[1] <= player.colors[1] - 13312) || (tmpent.colors[1] >= player.colors[1] + 13312))
        {
          tmpent.colors[13] = 0;
        } else {
          tmpent.colors[13] = 1;
          if (tmpent.colors[7] == 2) {
            tmpent.colors[0] += tmpent.colors[2];
            tmpent.colors[2] += tmpent.colors[3];
            if (((tmpent.colors[3] > 0) && (tmpent.colors[2] > tmpent.colors[4])) || ((tmpent.colors[3] < 0) && (tmpent.colors[2] < tmpent.colors[5])))
              tmpent.colors[3] = (-tmpent.colors[3]);
          } else if (tmpent.colors[7] == 1) {
            if (tmpent.colors[1] > tmpent.colors[10]) {
              tmpent.colors[1] -= 150;
            } else if (tmpent.colors[1] <= tmpent.colors[10]) {
              tmpent.colors[7] = 2;
            }
          } else if (tmpent.colors[7] == 0) {
            tmpent.colors[1] += 400;
            if ((tmpent.colors[1] >= player.colors[1]) || (tmpent.colors[1] >= tmpent.colors[12]))
              tmpent.colors[7] = 1;
          }
          if ((player.colors[1] - tmpent.colors[1] <= tmpent.colors[11]) && (tmpent.colors[1] < player.colors[1]) && (tmpent.colors[0] > player.colors[0] - 1024) && (tmpent.colors[0] < player.colors[0] + 1024))
          {
            if ((tmpent.colors[1] < player.colors[1]) && (tmpent.colors[7] != 1)) {
              tmpent.colors[7] = 0;
              tmpent.colors[12] = player.colors[1];
            } else if (tmpent.colors[1] >= player.colors[1]) {
              tmpent.colors[7] = 1;
            }
          }
          if (beatFrames[frameTick]) {
            tmpent.colors[9] += 1;
            if (tmpent.colors[9] >= tmpent.colors[14]) {
              tmpent.colors[9] = 0;
            }
          }
        }
      }
      // List 3 enemies change velocity by their acceleration each tick, and the acceleration turns
      // at the speed limits, so they swing back and forth. An attack pose (slot 16) freezes the
      // motion until its frames run out; then 4-frame play resumes.
      tmpent = entityLists[3];
      while (tmpent != null) {
        if ((tmpent.colors[0] <= player.colors[0] - 11274) || (tmpent.colors[0] >= player.colors[0] + 11274) || (tmpent.colors[1] <= player.colors[1] - 13312) || (tmpent.colors[1] >= player.colors[1] + 13312))
        {
          tmpent.colors[13] = 0;
        } else {
          tmpent.colors[13] = 1;
          if (tmpent.colors[16] == 0) {
            tmpent.colors[0] += tmpent.colors[2];
            tmpent.colors[2] += tmpent.colors[4];
            tmpent.colors[1] += tmpent.colors[3];
            tmpent.colors[3] += tmpent.colors[5];
            if (((tmpent.colors[4] > 0) && (tmpent.colors[2] > tmpent.colors[6])) || ((tmpent.colors[4] < 0) && (tmpent.colors[2] < tmpent.colors[7])))
              tmpent.colors[4] = (-tmpent.colors[4]);
            if (((tmpent.colors[5] > 0) && (tmpent.colors[3] > tmpent.colors[8])) || ((tmpent.colors[5] < 0) && (tmpent.colors[3] < tmpent.colors[9])))
              tmpent.colors[5] = (-tmpent.colors[5]);
          }
          if (beatFrames[frameTick]) {
            tmpent.colors[11] += 1;
            if (tmpent.colors[11] >= tmpent.colors[14]) {
              if (tmpent.colors[16] != 0) {
                tmpent.colors[16] = 0;
                tmpent.colors[14] = 4;
              }
              tmpent.colors[11] = 0;
            }
          }
        }
        tmpent = tmpent.next;
      }
      // Player shots move by their x speed here, once per tick.
      tmpent = entityLists[6];
      while (tmpent != null) {
        tmpent.colors[0] += tmpent.colors[2];
        tmpent = tmpent.next;
      }
    }
    // advance animated palette entries
    if (beatFrames[frameTick]) {
      for (int i = 0; i < paletteSize; i++) {
        byte mode = palette[i * 3 + 0];
        byte lastFrame = palette[i * 3 + 2];
        if (mode == 0) {
          palette[i * 3 + 1] += 1;
          if (palette[i * 3 + 1] > lastFrame)
            palette[i * 3 + 1] = 0;
        } else if (mode == 1) {
          palette[i * 3 + 1] += 1;
          if (palette[i * 3 + 1] > lastFrame) {
            palette[i * 3 + 1] = 0;
            palette[i * 3 + 0] = 2;
          }
        }
      }
    }
    updateHud();
    // Out of health: with one life or fewer left, the game-over rise (state 2) starts; otherwise
    // the respawn rise (state 1) starts. Both last 30 ticks and begin with a knock-back.
    if (player.colors[4] <= 0) {
      if (player.colors[5] <= 1) {
        bounceOff(facingRight);
        gameState = 2;
        stateTimer = 30;
      } else {
        bounceOff(facingRight);
        gameState = 1;
        stateTimer = 30;
      }
      playSound(sounds[7]);
    }
  }
  
  // Moves platforms along their paths and carries the player riding one.
  public final void movePlatforms() {
    for (int i = 0; i < movers.length; i++) {
      // The platform's mark is cleared from its old tile and set on the tile under its new
      // top-left corner, so paintScene draws each platform once, from that tile.
      tileData[(movers[i][1] >> 10) * mapCols * 4 + (movers[i][0] >> 10) * 4 + 3] = -1;
      int oldx = movers[i][0];
      int oldy = movers[i][1];
      if (movers[i][8] > 0) {
        // Position is the segment start plus the delta scaled by step over steps. Start 2048,
        // delta 4096, 8 steps and step 2 give 3072.
        movers[i][0] = movers[i][10] + movers[i][7] * movers[i][5] / movers[i][8];
        movers[i][1] = movers[i][11] + movers[i][7] * movers[i][6] / movers[i][8];
      }
      tileData[(movers[i][1] >> 10) * mapCols * 4 + (movers[i][0] >> 10) * 4 + 3] = (byte)i;
      // A riding player moves by the same offset as the platform.
      if (ridingPlatform == i) {
        player.colors[0] -= oldx - movers[i][0];
        player.colors[1] -= oldy - movers[i][1];
      }
      movers[i][7] += 1;
      // At the end of a segment the node index moves. In mode -1 it goes back by one and switches
      // to forward ping-pong at node 0. Otherwise it goes forward, switching to backward at the
      // last node in mode 1 and wrapping to 0 in mode 0. Going backward uses the segment before
      // the node, with its delta negated.
      if (movers[i][7] >= movers[i][8]) {
        if (movers[i][13] == -1) {
          movers[i][9] -= 1;
          if (movers[i][9] == 0) {
            movers[i][13] = 1;
          }
        } else {
          movers[i][9] += 1;
          if ((movers[i][13] == 1) && (movers[i][9] == movePaths[movers[i][12]].length - 1)) {
            movers[i][13] = -1;
            movers[i][9] = (movePaths[movers[i][12]].length - 1);
          }
          if ((movers[i][13] == 0) && (movers[i][9] == movePaths[movers[i][12]].length)) {
            movers[i][9] = 0;
          }
        }
        if (movers[i][13] == -1) {
          movers[i][5] = (-movePaths[movers[i][12]][movers[i][9] - 1][0]);
          movers[i][6] = (-movePaths[movers[i][12]][movers[i][9] - 1][1]);
          movers[i][8] = movePaths[movers[i][12]][movers[i][9] - 1][2];
        } else {
          movers[i][5] = movePaths[movers[i][12]][movers[i][9]][0];
          movers[i][6] = movePaths[movers[i][12]][movers[i][9]][1];
          movers[i][8] = movePaths[movers[i][12]][movers[i][9]][2];
        }
        movers[i][10] = movePaths[movers[i][12]][movers[i][9]][3];
        movers[i][11] = movePaths[movers[i][12]][movers[i][9]][4];
        movers[i][7] = 0;
      }
    }
  }
  
  /**
   * In game display mode (2), clears the held keys and, unless paused or already running, sets
   * running and makes sure a game thread runs: a finished thread is replaced, and a live one just
   * keeps going. Other modes use the superclass behaviour.
   */
  public final void showNotify() {
    if (super.displayMode != 2) {
      super.showNotify();
      return;
    }
    clearKeys();
    if ((!super.paused) && (!running)) {
      if (gameThread == null) {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
      } else if (gameThread.isAlive()) {
        running = true;
      } else {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
      }
    }
  }
  
  /**
   * With running false, run's loop ends after its current sleep.
   */
  public final void hideNotify() {
    running = false;
  }
  
  /**
   * Drops all held keys, so no movement carries over from keys pressed before the screen was shown
   * again.
   */
  public final void clearKeys() {
    anyKeyPressed = false;
    for (int idx = 0; idx < keyHeld.length; idx++) {
      keyHeld[idx] = false;
    }
  }
  
  public final void paint(Graphics g) {
    if (super.displayMode != 2) {
      super.paint(g);
      return;
    }
    paintFrame(g);
  }
  
  public final void paintFrame(Graphics g) {
    renderFrame(g);
  }
  
  // A null graphics context advances the game by one tick instead of drawing.
  public final synchronized void renderFrame(Graphics g) {
    if (g == null) {
      updateGame();
      return;
    }
    paintScene(g);
  }
  
  /**
   * The thread waits first: after a restore (phase 0) until any key is pressed, after a level
   * start (phase 1) for 2 s. It then ticks and requests a repaint every 66 ms plus the tick's own
   * time, at most about 15 ticks a second, until running goes false.
   */
  public final void run() {
    if (super.displayMode != 2) {
      super.run();
      return;
    }
    if (phase == 0) {
      while (!anyKeyPressed) {
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {}
      }
    } else if (phase == 1) {
      try {
        Thread.sleep(2000L);
      } catch (Exception exception) {}
    }
    while (running) {
      renderFrame(null);
      repaint();
      try {
        Thread.sleep(66L);
      } catch (Exception exception) {}
    }
  }
  
  /**
   * Removes entity from list listnum, moving the list head when it was first. Its own next and
   * previous links stay, so a loop currently on it can still reach the following entity, and its
   * nulled colors marks it as removed.
   */
  public final void unlinkEntity(Entity entity, int listnum) {
    if (entity.previous != null) {
      entity.previous.next = entity.next;
    } else {
      entityLists[listnum] = entity.next;
    }
    if (entity.next != null) {
      entity.next.previous = entity.previous;
    }
    entity.colors = null;
  }
  
  /**
   * Five score digits, most significant first; higher scores show only their last five digits.
   * Example: 12345 gives 1, 2, 3, 4, 5.
   */
  public final void updateHud() {
    super.score = player.colors[6];
    int divisor = 10;
    scoreDigits[4] = super.score % 10;
    // Digit 4 is the ones place, and each earlier digit divides by the next power of ten: 12345/10
    // % 10 = 4 and 12345/100 % 10 = 3.
    for (int idx = 3; idx > -1; idx--) {
      scoreDigits[idx] = ((super.score / divisor) % 10);
      divisor *= 10;
    }
  }
  
  // Reads a .bsw sprite sheet and builds indexed-colour images from it.
  public static final Object[] readSpriteSheet(InputStream src, Gauge progressor, int resmin, int resmax, boolean darken) {
    // Sheet format: a char entry count, a flag choosing the encoded type byte (195 when set,
    // otherwise 67), a byte colour count and that many 3-byte colours, then the entries. Type 0 is
    // one image plus variations; each variation is a target index and a list of transformSprite
    // flags, stored at that index, so the loop later skips it as filled. Type 1 is a byte frame
    // count of images and a trailing char kept in the transforms array. On any exception the
    // arrays are returned as built so far.
    Image[][] spritesheet = null;
    int[][] spritetransforms = null;
    try {
      DataInputStream sourcefile = new DataInputStream(src);
      spritesheet = new Image[sourcefile.readChar()][];
      spritetransforms = new int[spritesheet.length][];
      int spritetype = 67;
      if (sourcefile.readBoolean()) {
        spritetype = 195;
      }
      byte[] palette = new byte[sourcefile.readByte() * 3];
      for (int idx = 0; idx < palette.length; idx++) {
        palette[idx] = sourcefile.readByte();
        // darken lowers the first byte of each colour by 75% and the second by 50%, and leaves the
        // third unchanged. For example, 200 becomes 50 or 100.
        if ((darken) && ((((idx - 1) % 3 == 0)) || (((idx % 3 == 0))))) {
          int darkenfactor = 0;
          if ((idx - 1) % 3 == 0) {
            darkenfactor = 50;
          } else {
            darkenfactor = 75;
          }
          int newvalue = palette[idx];
          if (newvalue < 0) {
            newvalue += 256;
          }
          newvalue = newvalue - ((darkenfactor << 16) / 100 * newvalue >> 16);
          if (newvalue < 0) {
            newvalue = 0;
          }
          palette[idx] = (byte)newvalue;
        }
      }
      for (int i = 0; i < spritesheet.length; i++) {
        System.gc();
        if (spritesheet[i] == null) {
          byte type = sourcefile.readByte();
          if (type == 0) {
            char spritewidth = sourcefile.readChar();
            char spriteheight = sourcefile.readChar();
            int pxcount = spritewidth * spriteheight;
            // Block layout: 2 bytes of header length (6 + palette bytes), 2 bytes width, 2 bytes
            // height, 1 type byte, 1 colour count, the palette, then one byte per pixel. Example:
            // 16 colours give a header length of 54 and pixels from byte 56.
            int pxdata = 6 + palette.length;
            byte[] spritedata = new byte[2 + pxdata + pxcount];
            spritedata[0] = (byte)(pxdata >> 8);
            spritedata[1] = (byte)pxdata;
            spritedata[2] = (byte)(spritewidth >> 8);
            spritedata[3] = (byte)spritewidth;
            spritedata[4] = (byte)(spriteheight >> 8);
            spritedata[5] = (byte)spriteheight;
            spritedata[6] = (byte)spritetype;
            spritedata[7] = (byte)(palette.length / 3);
            System.arraycopy(palette, 0, spritedata, 8, palette.length);
            for (int j = 0; j < pxcount; j++) {
              spritedata[8 + palette.length + j] = sourcefile.readByte();
            }
            spritesheet[i] = new Image[] { MenuCanvas.createImage(spritedata) };
            byte numvariations = sourcefile.readByte();
            for (int j = 0; j < numvariations; j++) {
              char id = sourcefile.readChar();
              int[] transforms = new int[sourcefile.readByte()];
              for (int k = 0; k < transforms.length; k++) {
                transforms[k] = sourcefile.readByte();
              }
              spritesheet[id] = new Image[] { MenuCanvas.createImage(transformSprite(spritedata, transforms)) };
            }
          } else if (type == 1) {
            Image[] frames = new Image[sourcefile.readByte()];
            for (int f = 0; f < frames.length; f++) {
              char spritewidth = sourcefile.readChar();
              char spriteheight = sourcefile.readChar();
              int pxcount = spritewidth * spriteheight;
              int pxdata = 6 + palette.length;
              byte[] spritedata = new byte[2 + pxdata + pxcount];
              spritedata[0] = (byte)(pxdata >> 8);
              spritedata[1] = (byte)pxdata;
              spritedata[2] = (byte)(spritewidth >> 8);
              spritedata[3] = (byte)spritewidth;
              spritedata[4] = (byte)(spriteheight >> 8);
              spritedata[5] = (byte)spriteheight;
              spritedata[6] = (byte)spritetype;
              spritedata[7] = (byte)(palette.length / 3);
              System.arraycopy(palette, 0, spritedata, 8, palette.length);
              for (int j = 0; j < pxcount; j++) {
                spritedata[8 + palette.length + j] = sourcefile.readByte();
              }
              frames[f] = MenuCanvas.createImage(spritedata);
            }
            spritesheet[i] = frames;
            spritetransforms[i] = new int[] { sourcefile.readChar() };
          }
        }
      }
      sourcefile.close();
    } catch (Exception exception) {}
    return new Object[] { spritesheet, spritetransforms };
  }
  
  // Applies mirror/flip/rotate flags to the pixel block of an encoded sprite.
  public static final byte[] transformSprite(byte[] data, int[] flags) {
    // The pixel block starts after the 2-byte length field, so its offset is the stored header
    // length plus 2.
    int pxoffset = (data[0] & 0xFF) << 8 | (data[1] & 0xFF) + 2;
    int spritewidth = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    int spriteheight = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
    // Flags run in order, each on the previous result. Bit 1 mirrors left to right, 2 flips top to
    // bottom, 4 turns 90° clockwise and 16 counter-clockwise; only the first of these four set in
    // a flag is used. 32 then reverses this flag's result, a half turn, and 8 reverses the pixels
    // as they stood before this flag. Turns swap width and height, which are written back into the
    // header at the end.
    if (flags != null) {
      byte[] result = new byte[spritewidth * spriteheight];
      for (int f = 0; f < flags.length; f++) {
        int maxRow = spriteheight - 1;
        int maxCol = spritewidth - 1;
        if ((flags[f] & 0x1) == 1) {
          for (int y = 0; y < spriteheight; y++) {
            for (int x = 0; x < spritewidth; x++) {
              result[y * spritewidth + x] = data[pxoffset + y * spritewidth + (maxCol - x)];
            }
          }
        } else if ((flags[f] & 0x2) == 2) {
          for (int y = 0; y < spriteheight; y++) {
            for (int x = 0; x < spritewidth; x++) {
              result[y * spritewidth + x] = data[pxoffset + (maxRow - y) * spritewidth + x];
            }
          }
        } else if ((flags[f] & 0x4) == 4) {
          for (int y = 0; y < spriteheight; y++) {
            for (int x = 0; x < spritewidth; x++) {
              result[y * spritewidth + x] = data[pxoffset + (maxRow - (y * spritewidth + x) % spriteheight) * spritewidth + (y * spritewidth + x) / spriteheight];
            }
          }
        } else if ((flags[f] & 0x10) == 16) {
          for (int y = 0; y < spriteheight; y++) {
            for (int x = 0; x < spritewidth; x++) {
              result[y * spritewidth + x] = data[pxoffset + (y * spritewidth + x) % spriteheight * spritewidth + (maxCol - (y * spritewidth + x) / spriteheight)];
            }
          }
        }
        if (((flags[f] & 0x8) == 8) || ((flags[f] & 0x20) == 32)) {
          if ((flags[f] & 0x20) == 32) {
            System.arraycopy(result, 0, data, pxoffset, result.length);
          }
          for (int y = 0; y < spriteheight; y++) {
            for (int x = 0; x < spritewidth; x++) {
              result[y * spritewidth + x] = data[pxoffset + result.length - 1 - (y * spritewidth + x)];
            }
          }
        }
        if (f < flags.length - 1) {
          System.arraycopy(result, 0, data, pxoffset, result.length);
        }
        if (((flags[f] & 0x4) == 4) || ((flags[f] & 0x10) == 16)) {
          int temp = spritewidth;
          spritewidth = spriteheight;
          spriteheight = temp;
        }
      }
      System.arraycopy(result, 0, data, pxoffset, result.length);
    }
    data[2] = (byte)(spritewidth >> 8 & 0xFF);
    data[3] = (byte)(spritewidth & 0xFF);
    data[4] = (byte)(spriteheight >> 8 & 0xFF);
    data[5] = (byte)(spriteheight & 0xFF);
    return data;
  }
  
  /**
   * Edges count as touching, so boxes at x 0 with width 10 and at x 10 overlap. The result is
   * false only when one box lies wholly beyond one side of the other.
   */
  public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
  {
    if ((y2 + height2 < y1) || (y2 > y1 + height1) || (x2 + width2 < x1) || (x2 > x1 + width1)) {
      return false;
    }
    return true;
  }
  
  // Fixed-point multiply with 10 fractional bits.
  public static final int fixedMul(int a, int b) {
    // Works on the magnitudes and negates the product when exactly one factor is negative. 1.5 ×
    // 2.0 is 1536 × 2048 >> 10 = 3072. The long product keeps large values from overflowing before
    // the shift.
    int ynegative = 0;
    if (((a < 0) && (b > 0)) || ((a > 0) && (b < 0))) {
      ynegative = 1;
    }
    if (a < 0) {
      a = -a;
    }
    if (b < 0) {
      b = -b;
    }
    if (ynegative != 0) {
      return (int)(-((long)a * b) >> 10);
    }
    return (int)((long)a * b >> 10);
  }
  
  // Fixed-point divide with 10 fractional bits.
  public static final int fixedDiv(int dividend, int divisor) {
    // Shifts the dividend up 10 bits in a long before dividing, so 3.0 / 2.0 is (3072 << 10) /
    // 2048 = 1536. A zero divisor throws ArithmeticException.
    int ynegative = 0;
    if (((dividend < 0) && (divisor > 0)) || ((dividend > 0) && (divisor < 0))) {
      ynegative = 1;
    }
    if (dividend < 0) {
      dividend = -dividend;
    }
    if (divisor < 0) {
      divisor = -divisor;
    }
    if (ynegative != 0) {
      return (int)-(((long)dividend << 10) / divisor);
    }
    return (int)(((long)dividend << 10) / divisor);
  }
  
  // Fixed-point square root by Newton iteration.
  public static final int fixedSqrt(int n) {
    // Zero returns 0 directly. Otherwise the guess starts at (n + 1.0)/2 and is averaged with
    // n/guess up to 10 times, or until it stops changing. For 4.0 (4096) the guesses go 2560,
    // 2099, then 2048.
    if (n == 0) {
      return 0;
    }
    int q = 0;
    int guess = n + 1024 >> 1;
    for (int idx = 0; (idx < 10) && (q != guess); idx++) {
      q = guess;
      guess = guess + fixedDiv(n, guess) >> 1;
    }
    return guess;
  }
  
  /**
   * Held state for each direction and fire, set by keyPressed and cleared by keyReleased, by
   * clearKeys, or by updateGame when it uses up a jump or a shot.
   */
  private boolean[] keyHeld = new boolean[7];
  
  /**
   * Keeps run's loop going; showNotify sets it and hideNotify clears it.
   */
  private boolean running;
  
  private Thread gameThread;
  
  /**
   * How run waits before the first tick: 0 waits for a key press, 1 waits 2 s.
   */
  private int phase;
  
  private boolean anyKeyPressed;
  
  /**
   * Row-major, 4 bytes per tile; tile (col, row) starts at (row*mapCols + col)*4. An image,
   * palette or platform byte of -1 means none.
   */
  private byte[] tileData;
  
  private static int paletteSize;
  
  /**
   * One (mode, current frame, last frame) triple per animation slot, built by packPalette.
   */
  private byte[] palette;
  
  /**
   * Slot rows gathered by findPaletteIndex during loadLevel; null between levels.
   */
  private Vector paletteList;
  
  private Image[] backgrounds;
  
  private byte screenMode;
  
  private int bgIndexStart;
  
  private int bgIndex;
  
  /**
   * Negated pixel share of bgScrollRange for the player's x, set by setCamera and saved with the
   * game.
   */
  private int bgOffsetX;
  
  private int bgOffsetY;
  
  private int mapWidth;
  
  private int mapHeight;
  
  private int bgScrollRange;
  
  private int hitCooldown;
  
  private int[][] movers;
  
  private int[][][] movePaths;
  
  /**
   * Index of the platform the player landed on this tick, or -1.
   */
  private int ridingPlatform;
  
  /**
   * Camera centre in fixed-point units, kept within bounds by setCamera.
   */
  private int cameraX = 0;
  
  private int cameraY = 0;
  
  private boolean spritesFrozen;
  
  private boolean platformsPaused;
  
  private int frameTick = 0;
  
  private boolean[] beatFrames;
  
  private Image[] digitImages;
  
  private Image livesIcon;
  
  private Image ammoIcon;
  
  private Image shotImage;
  
  private Image arrowImage;
  
  private Image barImage;
  
  private Image[][] tileImages;
  
  private Image[][] playerSprites;
  
  private Image[][][] enemySprites;
  
  private Image healthBarFill;
  
  private int maxCameraX;
  
  private int maxCameraY;
  
  private int arrowX;
  
  private int healthBarX;
  
  private int maxHealth;
  
  private int[] hitPointsByType = new int[] { 2, 1, 10 };
  
  private int[] scoreValues = new int[] { 100, 200, 1000 };
  
  private int[] enemySpeeds = new int[] { 60, 120, 60 };
  
  private int[][] spriteSizes = new int[8][2];
  
  /**
   * Linked lists by role: 0 the player, 1 patrolling enemies of types 0 to 2, 2 type 3 enemies, 3
   * the bouncing enemies of other types, 5 enemy shots, 6 player shots.
   */
  private Entity[] entityLists;
  
  private Entity player;
  
  private int mapRows;
  
  private int mapCols;
  
  private int[] scoreDigits = new int[5];
  
  /**
   * Used by loadConfig as the pair count, then by loadLevel as one past the last collision point
   * checked: 13 underwater, 7 on land.
   */
  private int offsetCount = 0;
  
  /**
   * First collision point checked: 7 underwater, 0 on land.
   */
  private int firstCheckIndex = 0;
  
  private int paletteCount = 0;
  
  /**
   * Four bytes per tile-animation entry: tile image value, mode, start frame 0, last frame.
   */
  private byte[] configTable;
  
  private int[] offsets;
  
  /**
   * [tile type][collision point] lists of {relation, side} rows, built by loadConfig.
   */
  private int[][][][] triggerTable;
  
  private int[] healthByDifficulty = new int[] { 10, 5, 3 };
  
  private int difficulty = 0;
  
  /**
   * Blocks another jump until a landing clears it.
   */
  private boolean airborne;
  
  private boolean underwater;
  
  /**
   * 0 play, 1 dying with lives left, 2 game over, 3 level done, 4 level intro, 5 ending, 7 exit
   * animation.
   */
  private int gameState;
  
  /**
   * Ticks left in the current state; in play it times invulnerability.
   */
  private int stateTimer;
  
  private int startX;
  
  private int startY;
  
  /**
   * 0-based level, 0 to 7, indexing levelData.
   */
  private int levelIndex;
  
  private String message;
  
  private int endingScroll;
  
  private boolean noAmmo = false;
  
  private int secondCounter = 0;
  
  private boolean facingRight = true;
  
  private boolean invulnerable = false;
  
  private int riseStep = 0;
  
  /**
   * -1 when no cheat is pending.
   */
  private int queuedCheat = -1;
  
  private int exitFrames = 0;
  
  private int frameIndex = -1;
  
  /**
   * Exit animation chosen by the exit trigger's side: 0 walks right, 1 uses diveFrames and moves
   * down, 2 uses lungeFrames and moves up. Set to -1 after each exit.
   */
  private int exitMode;
  
  private int exitLimitX = -1;
  
  private int exitLimitY = -1;
  
  private int exitStep;
  
  /**
   * Offset added to the camera target in the facing direction, from -1024 to 4096.
   */
  private int cameraLead;
  
  private int playerWidth;
  
  private int playerHeight;
  
  /**
   * Extra camera offset for type 2's death shake and shot kick; 0 otherwise.
   */
  private int cameraShift = 0;
  
  /**
   * Set when the player still has to be drawn after the tile pass; drawPlayer clears it.
   */
  private boolean redrawPending = true;
  
  private int barTileWidth = 0;
  
  private int barDrawX = 0;
  
  private int digitWidth = 0;
  
  private int barTileCount = 0;
  
  /**
   * {column, row} offsets of the tiles redrawn over the player.
   */
  private int[][] neighborOffsets;
  
  /**
   * Sound clips in load order; null where loading failed.
   */
  private Object[] sounds;
  
  private int bgYOffset = 0;
  
  /**
   * The tile and frame sheets are static, so once loaded they are shared by all instances and kept
   * across levels.
   */
  private static Image[][] tileSheet;
  
  private static Image[][] tileSheetDark;
  
  private static Image[] lungeFrames;
  
  private static Image[] diveFrames;
  
  private static Image[] swimFrames;
  
  private static Image[] walkFrames;
  
  private static Image waterBackground;
  
  private static Image skyBackground;
  
  /**
   * All eight packed levels, loaded once; each loadLevel call decodes one of them from memory.
   */
  private byte[][] levelData;
  
  /**
   * True until the first loadLevel has loaded the shared sheets and the level data.
   */
  public boolean needsLoad = true;

}
