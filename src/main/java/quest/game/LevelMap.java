/*
 * Loads one level from bundled binary resources and keeps its tile grid and object sprites for
 * drawing and per-frame updates. The constructor reads global.bin into object-type and tile-flag
 * tables, then reads level<n>.bin into a nibble-packed tile grid, a 16-entry tile palette and
 * object records, and turns those records into sprites. Tile values pass through the palette both
 * when drawMap picks a tile image and when tileFlag looks up flags. Each frame, updateAndDraw
 * advances the non-player objects, resolves overlaps and draws the nearby ones, while the player
 * at index 0 is driven through its own methods. Map size and camera position are written into
 * GameState as the level loads.
 */
package quest.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quest.GameState;
import quest.questMIDlet;

public class LevelMap {
	/**
	 * Zero-based level index; resource names use il + 1.
	 */
	private int il;
	private int x;
	private int y;
	private int objectCount;
	/**
	 * Indexed [column][row], each value a 4-bit tile number from 0 to 15.
	 */
	private byte[][] data;
	/**
	 * Three ints per object: type id, x and y.
	 */
	private int[] objectData;
	private byte[] translation;
	private byte[] tileFlags;
	/**
	 * Four bytes per object type; byte 3 selects the sprite kind in createObjects.
	 */
	private byte[][] objectTypes;
	/**
	 * Scratch buffer used only while loading; tileAt reads it, so it must still hold the packed
	 * tile bytes while data is being filled.
	 */
	private byte[] temp;
	private Sprite[] objects;
	private int[] offset;
	private int[] draw_x;
	private int[] draw_y;

	public LevelMap(int il) {
		this.il = il;
		this.translation = new byte[16];
		this.draw_x = new int[GameState.tilesAcross];
		this.draw_y = new int[GameState.tilesDown];
		// drawMap reads offset[i] for every visible column, so this array must be at least
		// tilesAcross long.
		this.offset = new int[GameState.tilesDown + 5];

		for (int i = 0; i < this.offset.length; ++i)
			this.offset[i] = i * 20;

		// loadGlobal must run before loadLevel and createObjects, because createObjects reads
		// objectTypes by object id.
		loadGlobal();
		loadLevel();
		// Tiles are 20 pixels square, so a 30 by 12 map is 600 by 240 pixels.
		GameState.mapPixelWidth = this.x * 20;
		GameState.mapPixelHeight = this.y * 20;
		this.objects = createObjects();
		// When no target level is set and the player lacks item 7, the next of three target levels
		// is taken; the index wraps from 3 back to 0, so the choice cycles.
		if (GameState.targetLevel == -1 && !GameScreen.hasItem((byte) 7)) {
			GameState.targetLevel = GameState.targetLevels[GameState.targetLevelIndex++];
			if (GameState.targetLevelIndex == 3) {
				GameState.targetLevelIndex = 0;
			}
		}

		// flags[17] is 0 on the target level and 1 on any other.
		if (GameState.targetLevel == il)
			GameState.flags[17] = 0;
		else
			GameState.flags[17] = 1;
		// A missing or unreadable background image is ignored and leaves images[1] as it was.
		try {
			questMIDlet.images[1] = Image.createImage("/l" + (il + 1) + ".png");
		} catch (Exception e) {
		}
	}

	private boolean loadLevel() {
		boolean success;
		InputStream in;
		byte[] inTmp;
		success = false;
		in = null;
		inTmp = null;

		try {
			String fName = "/level" + (il + 1) + ".bin";

			try {
				in = getClass().getResourceAsStream(fName);
				if (in == null)
					return false;
				// The header is 19 bytes: width, height and object count as signed bytes, followed
				// by the 16-entry palette.
				inTmp = new byte[19];
				in.read(inTmp);
				x = inTmp[0];
				y = inTmp[1];
				objectCount = inTmp[2];
				for (int i = 0; i < 16; ++i) {
					translation[i] = inTmp[i + 3];
				}
				// Rounded up: with an odd tile count the last tile sits alone in a high nibble.
				temp = new byte[(x * y + 1) / 2];
				in.read(temp);
				data = new byte[x][y];
				for (int ys = 0; ys < y; ++ys) {
					for (int i = 0; i < x; ++i) {
						data[i][ys] = tileAt(i, ys);
					}
				}

				temp = new byte[5 * objectCount];
				objectData = new int[3 * objectCount];
				in.read(temp);
				// Each object record is 5 bytes: the type id, then x and y as big-endian pairs
				// whose high byte stays signed and whose low byte is made unsigned. For example,
				// high 1 and low -56 give 1*256 + 200 = 456.
				int b = 0;
				for (int i = 0; i < objectCount; ++i) {
					objectData[b++] = temp[i * 5 + 0];
					int left = temp[i * 5 + 2];
					if (left < 0)
						left += 256;
					int right = temp[i * 5 + 4];
					if (right < 0)
						right += 256;
					objectData[b++] = temp[i * 5 + 1] * 256 + left;
					objectData[b++] = temp[i * 5 + 3] * 256 + right;
				}

				in.close();
				temp = null;
				success = true;

			} catch (Exception e) {
			}
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ex2) {
				}
		}
		return success;
	}

	private boolean loadGlobal() {
		boolean success;
		InputStream in;
		byte[] inTmp;

		success = false;
		in = null;
		inTmp = null;

		try {
			String fName = "/global.bin";
			try {
				in = getClass().getResourceAsStream(fName);
				if (in == null)
					return false;
				// The header is the type count and then the flag count, each one signed byte. Four
				// bytes per type follow, then one flag byte per palette value.
				inTmp = new byte[2];
				in.read(inTmp);
				int b = 0;
				byte typeCount = inTmp[b++];
				byte flagCount = inTmp[b++];
				inTmp = new byte[4 * typeCount];
				in.read(inTmp);
				b = 0;
				objectTypes = new byte[typeCount][4];
				for (int a = 0; a < typeCount; ++a) {
					for (int c = 0; c < 4; ++c) {
						objectTypes[a][c] = inTmp[b++];
					}
				}
				tileFlags = new byte[flagCount];
				in.read(tileFlags);
				b = 0;
				for (int i = 0; i < flagCount; ++i)
					tileFlags[i] = tileFlags[b++];

				in.close();

				success = true;
			} catch (Exception e) {
			}
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ex3) {
				}
		}
		return success;
	}

	// Each byte holds two tiles; the even tile sits in the high nibble.
	private byte tileAt(int a, int b) {
		byte value = 0;
		// The linear index a + b*x picks byte index/2. An odd index runs the loop once and keeps
		// the low nibble; an even index runs it twice and ends on the high nibble. For byte 90
		// (5*16 + 10), index 4 gives 5 and index 5 gives 10.
		int skip = (a + b * this.x) / 2;
		int skip_r = (a + b * this.x) - skip * 2;
		int count = 2 - skip_r;
		int current = this.temp[skip];
		if (current < 0)
			current += 256;

		for (int i = 0; i < count; ++i) {
			byte high = (byte) (current / 16);
			value = (byte) (current - high * 16);
			current = high;
		}
		return value;
	}

	public void drawMap(Graphics g, int tx, int ty) {
		// tx and ty are the map pixel at the view's top-left. a and b are the first visible tile,
		// and the remainders shift every cell left and up, so tx = 45 starts at tile 2 with
		// columns at -5, 15, 35 and so on.
		int a = tx / 20;
		int b = ty / 20;
		tx -= a * 20;
		ty -= b * 20;

		for (int i = 0; i < GameState.tilesAcross; ++i)
			this.draw_x[i] = this.offset[i] - tx;
		for (int i = 0; i < GameState.tilesDown; ++i)
			this.draw_y[i] = this.offset[i] - ty;

		for (int x = 0; x < GameState.tilesAcross; ++x) {
			for (int y = 0; y < GameState.tilesDown; ++y) {
				// Cells are drawn 40 pixels lower, the same shift updateAndDraw adds to sprites. A
				// tile index past the map edge throws, and the catch leaves that cell undrawn.
				try {
					g.drawImage(questMIDlet.secondaryImages[this.translation[this.data[x + a][y + b]]], this.draw_x[x], this.draw_y[y] + 40, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
			}
		}
	}

	public Sprite[] createObjects() {
		Sprite[] spr = new Sprite[objectCount];
		for (int i = 0; i < objectCount; i++) {
			int id;
			int x;
			int y;
			id = this.objectData[i * 3];
			// Byte 3 of the type picks the kind: 1 builds the player, 2 to 11 a switch sprite, and
			// anything else a plain sprite, with 12 and 13 getting extra setup. Every sprite id is
			// the type id plus one.
			if (this.objectTypes[id][3] == 1) {
				// je to hrac
				x = this.objectData[i * 3 + 1];
				y = this.objectData[i * 3 + 2];
				int dir = 2;
				// While a saved game is loading, the stored position and direction replace the
				// placed ones; otherwise the player faces direction 2.
				if (GameState.loading) {
					x = GameState.playerX;
					y = GameState.playerY;
					dir = GameState.playerDirection;
				}
				spr[i] = new MenuCursor((byte) (id + 1), this.objectTypes[id][0], this.objectTypes[id][1], this.objectTypes[id][2], x, y, this, dir);
				GameState.playerX = x;
				GameState.playerY = y;
				// The camera starts on the player, with y held 68 pixels above.
				GameState.cameraX = GameState.playerX;
				GameState.cameraY = GameState.playerY - 68;
			} else if (this.objectTypes[id][3] == 2 || this.objectTypes[id][3] == 3 || this.objectTypes[id][3] == 4 || this.objectTypes[id][3] == 5 || this.objectTypes[id][3] == 6
					|| this.objectTypes[id][3] == 7 || this.objectTypes[id][3] == 8 || this.objectTypes[id][3] == 9 || this.objectTypes[id][3] == 10
					|| this.objectTypes[id][3] == 11) {
				// Switch sprites also receive their kind and their object index, and get a fixed 9
				// by 9 size.
				spr[i] = new SwitchSprite((byte) (id + 1), this.objectTypes[id][0], this.objectTypes[id][1], this.objectTypes[id][2], this.objectData[i * 3 + 1],
						this.objectData[i * 3 + 2], this, this.objectTypes[id][3], i);
				spr[i].width = 9;
				spr[i].height = 9;
			} else {
				byte tmp;
				// Kind 12 passes 1 in place of type byte 0 and hands byte 0 to isBlockedAt
				// instead; a nonzero byte 2 then sets a frame override.
				if (this.objectTypes[id][3] != 12)
					tmp = this.objectTypes[id][0];
				else
					tmp = 1;
				spr[i] = new Sprite((byte) (id + 1), tmp, this.objectTypes[id][1], this.objectTypes[id][2], this.objectData[i * 3 + 1], this.objectData[i * 3 + 2],
						this);
				if (this.objectTypes[id][3] == 12) {
					spr[i].isBlockedAt(this.objectTypes[id][0], -1);
					if (this.objectTypes[id][2] != 0) {
						spr[i].setFrameOverride(this.objectTypes[id][2]);
					}
				}
				if (this.objectTypes[id][3] == 13) {
					spr[i].setFrameOverride(this.objectTypes[id][0]);
				}
			}
		}

		return spr;
	}

	/**
	 * a and b must lie inside the map width and height; the raw tile passes through the palette
	 * before it indexes tileFlags.
	 */
	public byte tileFlag(int a, int b) {
		return this.tileFlags[this.translation[this.data[a][b]]];
	}

	public void updateAndDraw(Graphics g) {
		GameState.activeSwitch = -1;

		byte[] active_sprite = new byte[20];
		int sprite_count = 0;
		byte[] overlapping_sprite = new byte[20];
		int overlap_count = 0;

		// Index 0 is the player, which is advanced through updatePlayer, so it skips
		// updateAnimation here. Both buffers hold 20 byte-sized indices, so at most 20 objects may
		// be near the player at once.
		for (int i = 0; i < this.objects.length; ++i) {
			if (!this.objects[i].isFinished()) {
				this.objects[i].resetPath();
				if (i != 0)
					this.objects[i].updateAnimation();
				if (this.objects[i].isNearPlayer()) {
					active_sprite[sprite_count++] = (byte) i;
				}
			}
		}

		// For each ordered pair of distinct nearby objects that are both invulnerable and
		// overlapping, the first gets the other's extra data as a path point. An object that
		// overlaps two others is recorded, and checkpointed, twice.
		for (int r = 0; r < sprite_count; ++r) {
			for (int o = 0; o < sprite_count; ++o) {
				if (!this.objects[active_sprite[r]].isInvulnerable()
						|| !this.objects[active_sprite[o]].isInvulnerable()
						|| r == o
						|| !this.objects[active_sprite[r]].overlaps(this.objects[active_sprite[o]]))
					continue;
				this.objects[active_sprite[r]].addPathPoint(this.objects[active_sprite[o]].getExtraData());
				overlapping_sprite[overlap_count++] = active_sprite[r];
			}

		}
		for (int i = 0; i < overlap_count; ++i) {
			this.objects[overlapping_sprite[i]].checkpoint();
		}

		// Bubble sort by speed, highest first, so slower objects are drawn later and end up on
		// top.
		for (int i = 0; i < sprite_count; ++i) {
			for (int n = sprite_count - 1; n > i; --n) {
				if (this.objects[active_sprite[n - 1]].getSpeed() < this.objects[active_sprite[n]].getSpeed()) {
					byte b = active_sprite[n - 1];
					active_sprite[n - 1] = active_sprite[n];
					active_sprite[n] = b;
				}
			}
		}

		for (int i = 0; i < sprite_count; ++i) {
			try {
				Sprite sprite = objects[active_sprite[i]];
				// Screen position is map position minus camera, plus the same 40-pixel shift
				// drawMap uses; a failing draw skips only that sprite.
				int screenX = sprite.getX() - GameState.cameraX;
				int screenY = sprite.getY() - GameState.cameraY + 40;

				sprite.draw(g, screenX, screenY);
			} catch (Exception e) {
			}
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * After this, updateAndDraw and the player methods dereference null until objects is set
	 * again; createObjects returns a new array but does not store it.
	 */
	public void clearObjects() {
		this.objects = null;
	}

	/**
	 * These assume objects[0] is the player. getPlayerDirection casts it to MenuCursor.
	 */
	public void updatePlayer() {
		this.objects[0].updateAnimation();
	}

	public boolean isPlayerAnimating() {
		return this.objects[0].isAnimating();
	}

	public void playPlayerAnimation(int animation) {
		this.objects[0].playAnimation((byte) animation);
	}

	public int getPlayerDirection() {
		return ((MenuCursor) this.objects[0]).getDirection();
	}

	/**
	 * Returns the palette array itself, so changes made by the caller alter what drawMap and
	 * tileFlag look up.
	 */
	public byte[] getTilePalette() {
		return this.translation;
	}
}
