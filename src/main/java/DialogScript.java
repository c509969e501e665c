/*
 * Runs a branching dialogue script read from a .dia resource and keeps the character sprites in 18
 * slots in step with it. The constructor reads the node index and loads node 0, and the first
 * update call starts a session that clears the session flags, resets the tracks and passes each
 * node in sequence through chooseNext. Choices live on a stack of Vectors: pushNode adds a node
 * plus its addIds, removeNode drops a node plus its removeIds, and nextNode pops empty lists, can
 * shuffle the top one and hands it to canvasOverlay. The static instance, the slot x positions in
 * slotLevels and the persistent bitBuffer are shared state.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogScript {
	public CacheEntry menuIcon;
	private CacheEntry dataFile;
	/**
	 * Set by resetSession; while it is false, updateSlot leaves every slot untouched.
	 */
	public static boolean sessionActive;
	/**
	 * False until the first update call, which then runs startSession; paint draws nothing before
	 * that.
	 */
	public boolean loaded;
	public boolean running = false;
	public boolean paused = false;

	// Per-slot state: [0]=x, [1]=y, [2]=frame, [3]=remaining hold time, [4]=index into slotLevels
	public int[][] slotState;
	/**
	 * activeSlot is the slot whose position drawAt and drawAtCentered use; currentSlot is the slot
	 * that nextNode selects again and that startSession gives position index 0.
	 */
	public byte activeSlot, currentSlot;
	/**
	 * The last slot passed to selectSlot that differs from currentSlot; its sprite is released
	 * when another such slot replaces it, and -1 means none yet.
	 */
	public byte pendingSlot = -1;
	/**
	 * Filled once by startSession; slotState[slot][4] indexes it to give the slot's x.
	 */
	public static short[] slotLevels = null;
	/**
	 * computeSlot places a slot's top at this value minus the slot height plus the distance to the
	 * sprite's top edge.
	 */
	public static int slotBaseY = -1;
	public AnimatedSprite[] groups, extraGroups;
	public byte [] slotIds;
	public String label;
	public String altLabel;
	public int[] params;

	// Node IDs run when a session starts
	public short[] sequence;
	public int slotCount;
	/**
	 * loadNode counts the boundaries that a node ID is at or above, and that count is the node's
	 * kind.
	 */
	public short[] kindBounds;
	public ScriptEvent currentNode;
	/**
	 * Stream position just after the index; a node's data starts at idBase plus its ID.
	 */
	public int idBase;

	public int [] counters = new int[3];
	// Stack of choice lists; the top list holds the nodes currently offered.
	public Stack frames;

	/**
	 * needsShuffle makes the next nextNode call shuffle the top choice list once; exhausted is set
	 * when nextNode pops the last list.
	 */
	public boolean needsShuffle, exhausted;

	// Session flags (128 bits), reset in resetSession; buffer 0 of getFlag/setFlag.
	public byte [] flagBuffer;
	// Persistent flags (128 bits); buffer 1 of getFlag/setFlag.
	public static byte[] bitBuffer;

	public static Menu canvasMain, canvasAlt, canvasOverlay;
	/**
	 * Set by the constructor and cleared by releaseAll; chooseNext loads candidate nodes through
	 * it.
	 */
	public static DialogScript instance;

	/**
	 * 128 bits fit in (128 + 7) >> 3 = 16 bytes; unlike flagBuffer, resetSession does not clear
	 * these.
	 */
	public static void initBitBuffer() { bitBuffer = AppUtil.newBitSet(128); }

	public DialogScript(String name) {
		System.gc();
		instance = this;

		dataFile = ImageCache.loadResource(name + ".dia", 125);
		loadIndex();

		groups = new AnimatedSprite[18];
		slotState = new int[18][5];

		// Each slot the script uses starts at frame 0 with no hold time and at position index 1 in
		// slotLevels.
		for (int i = 0; i < slotIds.length; i++) {
			byte slot = slotIds[i];
			slotState[slot][2] = 0;
			slotState[slot][3] = 0;
			slotState[slot][4] = 1;
		}

		// Left false so that the first update call runs startSession.
		loaded = false;
	}

	/**
	 * Makes slotId the active slot. For a slot other than currentSlot, a level above -1 also moves
	 * it to that slotLevels index, and the previous pending slot's sprite is released. For
	 * example, with currentSlot 0, selectSlot(3, 1) and then selectSlot(5, -1) release slot 3's
	 * sprite and leave pendingSlot at 5.
	 */
	public final void selectSlot(byte slotId, byte level) {
		if (slotId == currentSlot) {
		} else {

			if(level > -1) {
				slotState[slotId][4] = level;
				computeSlot(slotId);
			}

			if (pendingSlot != -1 && pendingSlot != slotId && groups[pendingSlot] != null)
			{
				groups[pendingSlot].release();
				groups[pendingSlot] = null;
			}
			pendingSlot = slotId;
		}
		activeSlot = slotId;

		// A slot released above or never shown gets its sprite built here on first selection.
		if (groups[activeSlot] == null)
		{
			loadGroup(activeSlot, GameScene.slotSpriteIds[activeSlot]);
		}
	}

	/**
	 * Loads the animation for one character slot. Slots other than 1 and 11
	 * get a second copy attached at index 0; those two refresh the scene instead.
	 */
	public final void loadGroup(short slot, short animId) {
		// groups is null after releaseAll, so calls made after it do nothing.
		if (groups == null) {
			return;
		}
		if (groups[slot] != null) {
			groups[slot].release();
			groups[slot] = null;
		}
		GameScene.slotSpriteIds[slot] = animId;
		groups[slot] = new AnimatedSprite(animId);
		// With no hold time, the next updateSlot call sets the slot's stored frame again.
		slotState[slot][3] = 0;
		groups[slot].setSequence(slotState[slot][2], false, false, false);
		groups[slot].advance();
		groups[slot].updateChildren = true;
		// Slots 1 and 11 drive the scene's alternate view; cursorMoved is true only for 11.
		if(slot != 11 && slot != 1) {
			groups[slot].setChild(0, new AnimatedSprite(animId));
		}
		else
		{
			GameScene.instance.cursorMoved = ( slot == 11 );
			GameScene.instance.refreshDirection();
		}
		// computeSlot runs after the layout setup and places the slot from the new sprite's top
		// edge.
		GameScene.instance.setupSlotLayout(slot);
		computeSlot(slot);
	}

	/**
	 * Reads the script file index: the 20 node-type boundaries and the offset
	 * of the node data, then loads node 0.
	 */
	private void loadIndex() {
		kindBounds = new short[20];
		for (int i = 0; i < 20; i++)
		{
			kindBounds[i] = (short)((DataBuffer)dataFile.value).readUnsignedShort();
		}
		// Everything after the 20 boundaries is node data addressed by ID.
		idBase = ((DataBuffer)dataFile.value).position();
		loadNode((short) 0);
	}

	/**
	 * Builds the choice stack, fills slotLevels on first use and resets the session, then puts
	 * currentSlot at position index 0 and every other slot at index 1.
	 */
	public final void startSession() {
		loaded = true;
		// Must exist before resetSession, which empties it and pushes the first list.
		frames = new Stack();
		needsShuffle = false;

		if (slotLevels == null) {
			slotLevels = new short[4];

			// With a screen width of 240 this gives 91 for index 0 and 144 for indexes 1 to 3,
			// which share one value.
			slotLevels[0] = (short) (19 * GameCanvas.screenWidth / 50);
			slotLevels[1] = (short) (30 * GameCanvas.screenWidth / 50);
			slotLevels[2] = (short) (30 * GameCanvas.screenWidth / 50);
			slotLevels[3] = (short) (30 * GameCanvas.screenWidth / 50);
		}

		resetSession();

		for (byte i = 0; i < groups.length; i++) {
			if (i == currentSlot) {
				slotState[i][4] = 0;
			} else {
				slotState[i][4] = 1;
			}
		}
	}

	private void resetSession() {
		sessionActive = true;
		frames.removeAllElements();
		frames.push(new Vector());
		currentNode = null;
		// A new 16-byte set, so buffer 0 flags start cleared in each session.
		flagBuffer = AppUtil.newBitSet(128);
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] != null) {
				groups[i].setSequence(0, false, false, false);
			}

		}
		activeSlot = currentSlot;
		ScriptEvent.resetTracks();

		// Each start node is loaded, updated and passed to chooseNext, which sets currentNode, so
		// the last one processed decides the node left current.
		short[] seq = sequence;
		for (int i = 0; i < seq.length; i++) {
			ScriptEvent ln = loadNode(seq[i]);
			ln.update();
			chooseNext(ln);
		}
		SoundPlayer.reset();
	}

	public final void update(int keyCode) {

		if (!loaded) {
			startSession();
		}

		ScriptEvent.tickTracks();

		for (byte slot = 0; slot < groups.length; slot++) {
			if (groups[slot] != null) {
				updateSlot(slot);
			}
		}

		// Times the input handler, and t ends as the time after it. When that is over 500 ms past
		// AppUtil.startTime, startTime moves forward by the handler's duration capped at 3000 ms,
		// so a 4500 ms handler adds only 3000.
		long t = System.currentTimeMillis();
		// Once the choice lists are used up there is no node to take the input.
		if (currentNode != null) {
			currentNode.onInput(keyCode);
		}
		int elapsed = (int)(System.currentTimeMillis() - t);
		t   += elapsed;
		if(t - AppUtil.startTime > 500)
		{
			AppUtil.startTime += (elapsed < 3000 ? elapsed : 3000);
		}

		// Computed again on every call: kind 1 copies ScriptEvent.appendMode, kind 2 is true when
		// the overlay's current line starts with '+', and any other kind gives false.
		waiting = false;
		if(currentNode != null) {

			switch (currentNode.kind) {

				case 1:
					waiting = ScriptEvent.appendMode;
					break;
				case 2:
					waiting = canvasOverlay.currentLineChars()[0] == '+';
					break;
				default:
					break;
			}
		}

	}

	private boolean waiting = false;

	public final void paint(Graphics g) {
		if(!loaded) return;

		// scrolling takes rising's value before the tracks are painted in the fixed order 0, 2, 1,
		// 4, 3.
		ScriptEvent.scrolling = ScriptEvent.rising;
		ScriptEvent.paintTrack(g, 0);
		ScriptEvent.paintTrack(g, 2);
		ScriptEvent.paintTrack(g, 1);
		ScriptEvent.paintTrack(g, 4);
		ScriptEvent.paintTrack(g, 3);
	}

	public boolean fading = false;
	public byte fadeLevel = -1;
	public byte fadeMode=-1;
	public int fadeTimer=-1;
	public boolean fadeDone=true;

	/**
	 * Steps fadeLevel by elapsed time and then resets the clip to the full screen. Modes 2 and 4
	 * rise from 0 to 15 and from 16 to 31, modes 1 and 3 fall from 15 to 0 and from 31 to 16, and
	 * a level of -1 starts from the mode's first value. At the end fadeDone stops further steps,
	 * and modes 1 and 3 also clear fading.
	 */
	public final void paintFade(Graphics g) {

		// Added on every call, but the mask below runs only while a fade is active, so time that
		// passes with fadeDone true is all counted by the first step of the next fade.
		fadeTimer += GameCanvas.accumulatedMs;
		if(!fadeDone)
		{
			switch (fadeMode) {

				case 2:

					if (fadeLevel == -1) {
						fadeLevel = 0;
					}
					if(fadeLevel >= 15)
					{
						fadeLevel = 15;
						fadeDone = true;
					}
					else {
						// Each call moves the level by accumulated ms / 128, e.g. 300 ms advances
						// 2 steps and keeps 44 ms for the next call, clamped to 0-15 or 16-31.
						if ((fadeLevel += (byte) (fadeTimer >> 7)) > 15) {
							fadeLevel = 15;
						}
					}

					break;

				case 1:

					if (fadeLevel == -1) {
						fadeLevel = 15;
					}
					if(fadeLevel <= 0)
					{
						fadeLevel = 0;
						fadeDone = true;
						fading=false;
					}
					else {
						if ((fadeLevel -= (byte) (fadeTimer >> 7)) < 0) {
							fadeLevel = 0;
						}
					}
					break;

				case 3:

					if (fadeLevel == -1) {
						fadeLevel = 31;
					}
					if(fadeLevel <= 16)
					{
						fadeLevel = 16;
						fadeDone = true;
						fading=false;
					}
					else {
						if ((fadeLevel -= (byte) (fadeTimer >> 7)) < 16) {
							fadeLevel = 16;
						}
					}

					break;

				case 4:

					if (fadeLevel == -1) {
						fadeLevel = 16;
					}
					if(fadeLevel >= 31)
					{
						fadeLevel = 31;
						fadeDone = true;
					}
					else {
						if ((fadeLevel += (byte) (fadeTimer >> 7)) > 31) {
							fadeLevel = 31;
						}
					}
					break;
			}
			fadeTimer &= 127;
		}



	    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	    return;
	}

	/**
	 * Seeks to and loads a single script node by its ID. The node type is the
	 * number of index boundaries the ID has passed.
	 */
	private ScriptEvent loadNode(short nodeId) {
		// Seeks the shared stream to the node's data, which the ScriptEvent constructor then
		// reads, so this seek must come right before it.
		int pos = idBase + nodeId;
		((DataBuffer)dataFile.value).seek(pos);

		int index = 0;
		// With kindBounds starting 5, 12, ID 7 gives kind 1; an ID at or above all 20 boundaries
		// gives kind 20.
		while (index < kindBounds.length && nodeId >= kindBounds[index]) {
			index++;
		}

		return new ScriptEvent(index, ((DataBuffer)dataFile.value), nodeId);
	}

	/**
	 * Determines the next node to execute. If the node lists candidate node
	 * IDs (ScriptEvent.values), picks one whose key resolves: at random for
	 * kind 14, otherwise the first in order. Without such a candidate,
	 * calls nextNode(null) to advance.
	 */
	public final void chooseNext(ScriptEvent node) {
		ScriptEvent chosen = null;
		// Without candidates the node passes control to the choice lists through nextNode.
		if (node.values == null) {
			chosen = null;
		} else {
			short nextKey = -1;

			if (node.kind == 14) {
				// Kind 14 keeps drawing random candidates until one resolves, once a pass in order
				// has found that one does.
				for (int candidate = 0; candidate < node.values.length && nextKey == -1; candidate++) {
					nextKey = instance.loadNode(node.values[candidate]).resolveKey();
				}
				if (nextKey != -1) {
					do {
						int index = RandomUtil.randomInRange(0, node.values.length - 1);
						chosen = instance.loadNode(node.values[index]);
					} while ((nextKey = chosen.resolveKey()) == -1);
				}
			} else {
				// The first candidate whose resolveKey is not -1 wins; if none resolves, chosen
				// ends as null.
				for (int candidate = 0; candidate < node.values.length; candidate++) {
					chosen = instance.loadNode(node.values[candidate]);
					if ((nextKey = chosen.resolveKey()) == -1) {
						chosen = null;
						continue;
					} else {

						break;
					}
				}
			}
		}

		// currentNode then comes from the choice lists, and it is null once they are exhausted.
		if (chosen == null) {
			currentNode = nextNode(null);
		} else {
			currentNode = chosen;
			currentNode.update();
		}
	}

	/**
	 * Frees every sprite and cached resource, the script data and instance itself, and clears
	 * ScriptEvent.tracks; with groups set to null, later loadGroup calls return at once.
	 */
	public static void releaseAll() {

		// Runs first because it walks instance.groups, which is nulled below.
		releaseCache();
		if (instance != null && instance.extraGroups != null) {
			for (int i = 0; i < instance.extraGroups.length; i++) {
				if (instance.extraGroups[i] != null) {
					instance.extraGroups[i].release();
					instance.extraGroups[i] = null;
				}
			}
			instance.extraGroups = null;
		}
		if (instance != null) {
			instance.groups = null;
			if (instance.dataFile != null) {
				ImageCache.release(instance.dataFile.index);
				instance.dataFile = null;
			}
			instance = null;
		}
		ScriptEvent.tracks = null;
	}

	private static void releaseCache() {
		if (instance != null) {
			for (int i = instance.groups.length - 1; i >= 0; i--) {
				if (instance.groups[i] != null) {
					instance.groups[i].release();
					instance.groups[i] = null;
				}
			}
		}
		if (instance != null && instance.menuIcon != null) {
			instance.menuIcon = (CacheEntry)ImageCache.release(instance.menuIcon.index);
		}
		if (ScriptEvent.animation != null) {
			ScriptEvent.animation.release();
			ScriptEvent.animation = null;
		}
		if (ScriptEvent.cacheEntry != null) {
			ScriptEvent.cacheEntry = (CacheEntry)ImageCache.release(ScriptEvent.cacheEntry.index);
		}
	}

	/**
	 * Rebuilds the knob sprite to match GameScene.barMode: mode 0 uses sprite 2060 with 2061 as
	 * its child, while modes 1 and 2 use 2062 and 2063 alone; a knob already showing the right
	 * sprite is kept. Then it reloads the current and pending slot sprites and the picture image
	 * for track 0.
	 */
	public final void applyMode() {
		if(instance == null)
		{
			return;
		}

		if(GameScene.instance.barMode == 0 && (GameScene.instance.knobSprite == null || GameScene.instance.knobSprite.sprite.spriteId != 2060))
		{
			if(GameScene.instance.knobSprite != null)
			{
				GameScene.instance.knobSprite.release();
				GameScene.instance.knobSprite = null;
			}
			GameScene.instance.knobChildSprite = new AnimatedSprite((short)2061);
			GameScene.instance.knobChildSprite.playSequence(10,false,false);
			GameScene.instance.knobChildSprite.advance();
			GameScene.instance.knobSprite = new AnimatedSprite((short)2060);
			GameScene.instance.knobSprite.setChild(0, GameScene.instance.knobChildSprite);
			GameScene.instance.knobSprite.playSequence(0,false,false);
			GameScene.instance.knobSprite.advance();
		}
		else if(GameScene.instance.barMode == 1 && (GameScene.instance.knobSprite == null || GameScene.instance.knobSprite.sprite.spriteId != 2062))
		{
			if(GameScene.instance.knobChildSprite != null)
			{
				GameScene.instance.knobChildSprite.release();
				GameScene.instance.knobChildSprite = null;
			}
			if(GameScene.instance.knobSprite != null)
			{
				GameScene.instance.knobSprite.release();
				GameScene.instance.knobSprite = null;
			}
			GameScene.instance.knobSprite = new AnimatedSprite((short)2062);
			GameScene.instance.knobSprite.playSequence(0,false,false);
			GameScene.instance.knobSprite.advance();
		}
		else if(GameScene.instance.barMode == 2 && (GameScene.instance.knobSprite == null || GameScene.instance.knobSprite.sprite.spriteId != 2063))
		{
			if(GameScene.instance.knobChildSprite != null)
			{
				GameScene.instance.knobChildSprite.release();
				GameScene.instance.knobChildSprite = null;
			}
			if(GameScene.instance.knobSprite != null)
			{
				GameScene.instance.knobSprite.release();
				GameScene.instance.knobSprite = null;
			}
			GameScene.instance.knobSprite = new AnimatedSprite((short)2063);
			GameScene.instance.knobSprite.playSequence(0,false,false);
			GameScene.instance.knobSprite.advance();
		}

		instance.loadGroup(currentSlot, GameScene.slotSpriteIds[currentSlot]);
		if (pendingSlot != -1) {
			instance.loadGroup(pendingSlot, GameScene.slotSpriteIds[pendingSlot]);
		}

		// Track 0's hold timer is cleared, and when it has a rest frame its image is loaded by
		// name from GameScene.imageNames.
		SpriteState picture = ScriptEvent.getTracks()[0];
		picture.holdTimer = 0;
		if (picture.restFrame != -1) {
			ScriptEvent.cacheEntry = ImageCache.loadResource(GameScene.imageNames[picture.restFrame], 1);
		}
	}

	/**
	 * Works on the top list only; each removeIds entry is matched by key through findNode, and a
	 * key with no match gives null, which matches no element there.
	 */
	public final void removeNode(ScriptEvent node) {
		Vector vec = (Vector) frames.peek();
		short[] removeIds = node.removeIds;
		vec.removeElement(node);
		if (removeIds != null) {
			for (int i = 0; i < removeIds.length; i++) {
				node = findNode(removeIds[i]);
				vec.removeElement(node);
			}
		}
	}

	/**
	 * Linear search of the top list; the first node with that key wins.
	 */
	private ScriptEvent findNode(short key) {
		Vector vec = (Vector) frames.peek();
		for (int i = 0, size = vec.size(); i < size; i++) {
			ScriptEvent node = (ScriptEvent) vec.elementAt(i);
			if (node.key == key) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Adds nextEvent and its addIds to the top list, then pops empty lists until one has nodes.
	 * That list, shuffled if requested, goes to canvasOverlay with one text per node. Its first
	 * node is returned after currentSlot is selected again and set to that node's anchorFrame.
	 * Returns null and sets exhausted when the stack runs empty.
	 */
	public final ScriptEvent nextNode(ScriptEvent nextEvent) {
		if (frames.size() == 0) {
			frames.push(new Vector());
		}
		if (nextEvent != null) {
			pushNode(nextEvent);
		}
		Vector vector = (Vector) frames.peek();
		while (vector.size() == 0) {
			frames.pop();
			if (frames.size() == 0) {

				exhausted = true;
				return null;
			}
			vector = (Vector) frames.peek();
		}

		if (needsShuffle) {
			needsShuffle = false;
			shuffleQueue();
		}

		Vector shown = (Vector) frames.peek();
		ScriptEvent[] lines = new ScriptEvent[shown.size()];
		String[] texts = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (ScriptEvent) shown.elementAt(i);
			texts[i] = new String(lines[i].text);
		}
		canvasOverlay.setItems(texts, lines);

		// taken from the list as it was before any shuffle
		nextEvent = (ScriptEvent) vector.firstElement();
		if (activeSlot != currentSlot) {
			selectSlot(currentSlot, (byte) -1);
		}
		// The hold follows the text length: 50 characters become 50 / 5 * 6 = 60 in setSlot, which
		// is then multiplied by frameMs.
		setSlot(currentSlot, nextEvent.anchorFrame, nextEvent.text.length());
		return nextEvent;

	}

	private void pushNode(ScriptEvent node) {
		Vector vec = (Vector) frames.peek();
		short[] addIds = node.addIds;
		vec.addElement(node);
		if (addIds != null) {
			for (int i = 0; i < addIds.length; i++) {
				// Listed nodes are read again from the script data, so each push adds new
				// ScriptEvent objects.
				node = loadNode(addIds[i]);
				vec.addElement(node);
			}
		}
	}

	/**
	 * Inserts each element at a random index within the list built so far, so the third element
	 * goes at 0, 1 or 2; the new list replaces the top one.
	 */
	private void shuffleQueue() {
		Vector vec = (Vector) frames.peek();
		Vector dest = new Vector();
		for (int i = 0; i < vec.size(); i++) {
			int r = RandomUtil.abs(RandomUtil.nextRandom() % (dest.size() + 1));
			dest.insertElementAt(vec.elementAt(i), r);
		}
		frames.pop();
		frames.push(dest);
	}

	/**
	 * Nodes pushed after this go into the new empty list until popFrame removes it.
	 */
	public final void pushFrame() {
		frames.push(new Vector());
	}

	public final void popFrame() {
		frames.pop();
	}

	public final void clearFrame() {
		((Vector) frames.peek()).removeAllElements();
	}

	/**
	 * While hold time remains it counts down by AppUtil.elapsedMillis; once it is 0 or below, the
	 * stored frame is set again on every call before advance.
	 */
	private void updateSlot(byte slot) {
		if(!sessionActive)
		{
			return;
		}
		if (slotState[slot][3] > 0) {
			slotState[slot][3] -= AppUtil.elapsedMillis;
		} else {
			groups[slot].setSequence(slotState[slot][2], false, true, false);
		}
		groups[slot].advance();
	}

	/**
	 * Sets the current expression frame for a character slot.
	 * @param slot     target position index
	 * @param frame    expression/frame index
	 * @param durationMs hold time, scaled by the frame time; if not positive, the frame is set at once
	 */
	public final void setSlot(byte slot, byte frame, int durationMs) {
		// -1 means no slot, and nothing changes.
		if (slot == -1) {
			return;
		}

		if (durationMs <= 0) {
			slotState[slot][3] = 0;
			if (groups[slot] != null) {
				groups[slot].setSequence(frame, false, true, false);
			}
		} else {
			if (groups[slot] != null) {
				groups[slot].setSequence(frame, true, true, false);
			}

			// Integer division comes first, so 23 gives 23 / 5 * 6 = 24; slotState[slot][3] then
			// holds that times GameCanvas.frameMs.
			durationMs = durationMs / 5 * 6;
			slotState[slot][3] = durationMs * GameCanvas.frameMs;
		}
		// Stored even when the sprite is not loaded, so that loadGroup and updateSlot can use it
		// later.
		slotState[slot][2] = frame;
		if (groups[slot] != null) {
			groups[slot].advance();
		}
	}

	/**
	 * x is the slotLevels entry for the slot's position index. y is written only while it is still
	 * 0, so later calls can move a slot sideways but keep its first top. For example, slotBaseY
	 * 200, height 80 and top edge -30 give 200 - 80 + 30 = 150.
	 */
	private void computeSlot(short slot) {
		if (groups[slot] == null) {
			return;
		}

		int y = groups[slot].getTopEdge();
		short x = slotLevels[slotState[slot][4]];
		if (y < 0) {
			y = -y;
		}
		short height = GameScene.slotHeights[slot];
		int top = slotBaseY - height + y;
		slotState[slot][0] = x;
		if (slotState[slot][1] == 0) {
			slotState[slot][1] = top;
		}
	}

	/**
	 * Positions a slot character at the given offset from its base position.
	 */
	public final void drawSlot(byte slotId, int dx, int dy) {
		// Builds a missing sprite first, so drawing works for a slot that was released or never
		// selected.
		if (groups[slotId] == null) {
			loadGroup(slotId, GameScene.slotSpriteIds[slotId]);
		}
		groups[slotId].drawAt(slotState[slotId][0] + dx, slotState[slotId][1] + dy, false,false);
	}

	/**
	 * Draws a menu at the active slot position with the given pixel offset.
	 */
	public final void drawAt(Menu m, int dx, int dy) {
		// The last argument is true only when the active slot is currentSlot.
		m.setPointerTrail(true, slotState[activeSlot][0] + dx, slotState[activeSlot][1] + dy, activeSlot == currentSlot);
	}

	/**
	 * Draws a menu centered at the active slot position with the given pixel offset.
	 */
	public final void drawAtCentered(Menu m, int dx, int dy) {

		boolean flag;
		// True when the active slot's position index is at or below that of currentSlot.
		flag = (slotState[activeSlot][4] <= slotState[currentSlot][4]);
		m.setPointerTail(true, slotState[activeSlot][0] + dx, slotState[activeSlot][1] + dy, flag);

	}

	/**
	 * Buffer 0 holds the session flags and buffer 1 the persistent ones; any other buffer number
	 * is ignored.
	 */
	public final void setFlag(short buffer, byte index) {
		byte[] bits;
		if ((bits = selectBuffer(buffer)) != null) {
			AppUtil.setBit(bits, index, true);
		}
	}

	public final void clearFlag(short buffer, byte index) {
		byte[] bits;
		if ((bits = selectBuffer(buffer)) != null) {
			AppUtil.setBit(bits, index, false);
		}
	}

	public final boolean getFlag(short buffer, byte index) {
		byte[] bits = selectBuffer(buffer);
		return AppUtil.getBit(bits, index);
	}

	/**
	 * Returns null for any value other than 0 or 1.
	 */
	private byte[] selectBuffer(short which) {
		byte[] bits = null;
		if (which == 0) {
			bits = flagBuffer;
		} else if (which == 1) {
			bits = bitBuffer;
		}
		return bits;
	}

}
