/*
 * Runs a timed counting exercise. onStage builds up to five items, each placing walkers on four
 * cells in a first half and taking some away in a second half, while keeping a running count of
 * walkers inside. update steps each item through a timed phase machine, and drawOverlay plays the
 * walker animation groups for the current phase. The player then picks that final count, or in
 * hard mode the count of marked walkers still inside, from a row of numeric tokens. All of this
 * shares the packed per-cell counts in cellMasks and the durations in halfTimes, so onStage must
 * run before update and drawOverlay.
 */
import javax.microedition.lcdui.Graphics;

public final class TrainingScreen
	extends PuzzleStage
{

	/**
	 * Six groups, each made of two -1-terminated runs of cell numbers 0 to 3: the first run lists
	 * an item's first-half cells and the second its second-half cells.
	 */
	private static int[] sequence = { 3, -1, 2, -1, 3, 2, -1, 3, 2, -1, 3, 2, -1, 0, 1, -1, 0, 1, -1, 3, 2, -1, 0, -1, 3, 2, 1, -1, 3, 2, 0, 1, -1, 3, 2, 0, 1, -1 };
	/**
	 * Two durations per item: index i*2 is the first-half time, and i*2+1 is the second-half time,
	 * or in modes 1 and 3 the longer of both halves.
	 */
	private int[] halfTimes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Speed in percent for each item; update scales each frame's delta by it, so item 4 runs at
	 * 180%.
	 */
	private int[] m_speedPercents = new int[] { 140, 140, 150, 160, 180 };

	/**
	 * Running count of walkers inside: first-half placements add to it and second-half ones
	 * subtract. In hard mode onStage overwrites it with m_markedInside, and it ends up as the
	 * correct answer.
	 */
	private int m_usedSlots;
	private int m_markedInside;
	private int m_clockScale;
	private int[] groups = new int[5];
	/**
	 * Per item, one 3-bit count per cell and half, packed by encodeBits with the cell number as
	 * the slot.
	 */
	private int[] cellMasks = new int[5];
	private int[] modes = new int[5];
	/**
	 * Whether the item draws one first-half walker with a highlighted image; extraMarks does the
	 * same for the second half.
	 */
	private boolean[] marks = new boolean[5];
	private boolean[] extraMarks = new boolean[5];

	private boolean hardMode;
	private int[] offsets = new int[6];
	/**
	 * 0 starts an item, 1 plays the first half, 2 is a 500 ms pause, 3 plays the second half, 4 is
	 * a 500 ms pause before the next item, and 5 plays both halves at once.
	 */
	private int partPhase;
	private int halfTimeIndex;
	private int elapsed;
	/**
	 * Value of elapsed when the current phase began; drawOverlay plays animations from elapsed
	 * minus stamp.
	 */
	private int stamp;
	private int phaseEnd;
	/**
	 * Cell and member index of the highlighted first-half walker; the fields ending in 2 hold the
	 * same for the second half.
	 */
	private int highlightCell;
	private int highlightIndex;
	private int highlightCell2;
	private int highlightIndex2;
	private int current;
	private int levelCount;

	/**
	 * Loads the images 61 to 66 and the layers 226 and 227 that drawOverlay uses; release unloads
	 * the same set.
	 */
	public TrainingScreen()
	{
		text = AdvBrainTrainer.getText(GameData.txtAlternatingHint);
		m_clockScale = GameCore.screenWidth / 3;

		enabled = false;
		GameCore.loadAnimation(66);
		GameCore.loadAnimation(65);
		GameCore.loadAnimation(61);
		GameCore.loadAnimation(64);
		GameCore.loadAnimation(62);
		GameCore.loadAnimation(63);
		GameCore.loadAnimation(226);
		GameCore.loadAnimation(227);
	}

	public final void release()
	{
		super.release();
		GameCore.unloadAnimation(66);
		GameCore.unloadAnimation(65);
		GameCore.unloadAnimation(61);
		GameCore.unloadAnimation(64);
		GameCore.unloadAnimation(62);
		GameCore.unloadAnimation(63);
		GameCore.unloadAnimation(226);
		GameCore.unloadAnimation(227);
		// With these arrays dropped, onStage, update and drawOverlay must not run after release.
		groups = null;
		cellMasks = null;
		modes = null;
		marks = null;
		extraMarks = null;
		offsets = null;
	}

	// Packs a 3-bit value into the given slot; the second half starts 12 bits higher
	private static int encodeBits(int slot, int value, boolean firstHalf)
	{
		// Slot 2 with value 4 gives 4 << 6 = 256, or 256 << 12 when firstHalf is false. Slots 0 to
		// 3 fill 12 bits, so each half holds four 3-bit counts.
		int val = value << slot * 3;
		if (!firstHalf)
			val <<= 12;
		return val;
	}

	/**
	 * Reverses encodeBits: a false firstHalf reads the upper 12-bit half, and each slot yields a
	 * value from 0 to 7.
	 */
	private static int decodeBits(int bits, int slot, boolean firstHalf)
	{
		if (!firstHalf)
			bits >>= 12;
		return bits >> slot * 3 & 7;
	}

	public final String getTitle()
	{
		return AdvBrainTrainer.getText(GameData.txtAlternatingExercise);
	}

	/**
	 * Draws only when the current stage has text and no label: the stage text with a walker sprite
	 * after it on one line, and the question with a trailing '?' on the line below.
	 */
	public final void drawText(Graphics g, int x, int y)
	{
		int walkerImage = hardMode ? 63 : 65;
		BitmapFont _font = font == null ? GameCore.titleFont : font;
		int walkerHeight = AdvBrainTrainer.imageHeight(walkerImage);
		int lineHeight = Math.max(_font.charHeight, walkerHeight);
		int textY = y + (98 - (lineHeight + _font.charHeight) / 2);
		int textX = 0;
		String s = AdvBrainTrainer.getText(GameData.txtAlternatingQuestion);
		int totalWidth = _font.measureWidth(s);

		if (stages[stageIndex].text != null && stages[stageIndex].label == null)
		{
			// Subtracting half the sprite width centres the text and sprite together rather than
			// the text alone.
			textX = GameCore.screenWidth / 2 - _font.measureWidth(stages[stageIndex].text) / 2 - AdvBrainTrainer.imageWidth(walkerImage) / 2;
			_font.drawText(g, stages[stageIndex].text, x + textX, textY - _font.charHeight, -1);

			// The sprite starts half a space after the end of the stage text.
			textX = GameCore.screenWidth / 2 -
					_font.measureWidth(stages[stageIndex].text) / 2 +
					_font.measureWidth(" ") / 2 -
					AdvBrainTrainer.imageWidth(walkerImage) / 2 +
					_font.measureWidth(stages[stageIndex].text);
			AdvBrainTrainer.drawSprite(g, walkerImage, x + textX, textY - AdvBrainTrainer.imageHeight(walkerImage), -1);

			textX = GameCore.screenWidth / 2 - _font.measureWidth(s) / 2;
			_font.drawText(g, s, x + textX, textY, -1);
			_font.drawText(g, "?", x + textX + totalWidth, textY, -1);
		}
	}

	/**
	 * The duration of the walker group drawOverlay shows for n items on cell i, in the first half
	 * or the second. Any other i leaves j at 0. With i 0, the first half and n = 3, the group is
	 * 217.
	 */
	private static int getDelay(int i, int n, boolean firstHalf)
	{
		int j = 0;
		switch (i)
		{
			case 0:
				j = ((firstHalf) ? (215) : (220)) + (n - 1);
				break;
			case 1:
				j = ((firstHalf) ? (220) : (215)) + (n - 1);
				break;
			case 2:
				j = ((firstHalf) ? (210) : (205)) + (n - 1);
				break;
			case 3:
				j = ((firstHalf) ? (205) : (210)) + (n - 1);
				break;
		}
		return (int) GameCore.getAnimationDuration(j);
	}

	/**
	 * Level 0 plays five items of group 0 in mode 0, level 1 plays five with a random group and
	 * mode 0 or 1, and level 2 plays one item of group 5 in mode 2.
	 */
	public final void onStage(int level)
	{
		int lastIndex = 0;
		offsets[0] = 0;
		int s = 0;
		// Skips two -1 terminators per group, which gives offsets {0, 4, 10, 16, 22, 28}.
		for (int i = 1; i < 6; i++)
		{
			for (; sequence[s] != -1; s++)
				;
			for (s++; sequence[s] != -1; s++)
				;
			offsets[i] = s + 1;
			s++;
		}

		setSequence(stageIndex, 1);
		m_usedSlots = 0;
		m_markedInside = 0;
		phaseDuration = 0;

		hardMode = level != 0 && AdvBrainTrainer.nextRandom() % 3 == 0;
		levelCount = 5;

		if (level == 2)
			levelCount = 1;

		for (int i = 0; i < levelCount; i++)
		{
			int firstTime = 0;
			groups[i] = level == 1 ? AdvBrainTrainer.nextRandom() % 6 : level == 2 ? 5 : 0;
			int mode = level == 1 ? AdvBrainTrainer.nextRandom() % 2 : level == 2 ? 2 : 0;
			modes[i] = mode;
			// Counts run from 0 to max - 1, so 0 to 4 normally and 0 to 2 in mode 2, which fits
			// the 3 bits per slot.
			int max = 5;
			if (modes[i] > 1)
				max = 3;
			// The count from before this item; modes 1 and 3 cap second-half removals by it.
			int totalSlots = m_usedSlots;
			cellMasks[i] = 0;
			s = offsets[groups[i]];
			boolean placeA = false;
			boolean placeB = false;
			int localSpan = 0;
			int sa;
			// In mode 2 every cell of the first run gets a count. In modes 0 and 1, a coin flip
			// skips cells until one is placed, and the loop then ends at the -1.
			for (sa = s; sequence[sa] != -1; sa++)
			{
				placeA = mode == 2 || mode == 3 || AdvBrainTrainer.nextRandom() % 2 == 0;
				lastIndex = sa;
				if (!placeA)
					continue;
				int v = AdvBrainTrainer.nextRandom() % max;
				localSpan += v;
				// A count is refused and reset to 0 once mode 2's span would pass 4, or once
				// m_usedSlots is above 15.
				if ((!(mode == 2 || mode == 3) || localSpan <= 4) && m_usedSlots <= 15)
				{
					int delay;
					if ((delay = getDelay(sequence[sa], v, true)) > firstTime)
						firstTime = delay;
				}
				else
				{
					localSpan -= v;
					v = 0;
				}
				m_usedSlots += v;
				cellMasks[i] |= encodeBits(sequence[sa], v, true);
				if (!(mode == 2 || mode == 3))
				{
					while (sequence[sa] != -1)
						sa++;
					break;
				}
			}

			// Guarantees a non-empty first half: if nothing was placed, 1 to 4 walkers go on the
			// last cell visited.
			if (!placeA || localSpan == 0)
			{
				int v0 = 1 + AdvBrainTrainer.nextRandom() % 4;
				m_usedSlots += v0;
				cellMasks[i] |= encodeBits(sequence[lastIndex], v0, true);
				int delay;
				if ((delay = getDelay(sequence[lastIndex], v0, true)) > firstTime)
					firstTime = delay;
			}
			int secondTime = 0;
			int sLen = 0;
			if (!(level == 0))
			{
				marks[i] = AdvBrainTrainer.nextRandom() % 5 == 0;
				if (marks[i])
					m_markedInside++;
			}
			else
			{
				marks[i] = false;
			}
			halfTimes[i * 2] = firstTime;
			phaseDuration += halfTimes[i * 2];
			// Starts past the first run's -1 and reads the second run; modes 0 and 1 try only its
			// first cell.
			for (sa++; sequence[sa] != -1; sa++)
			{
				int vb = AdvBrainTrainer.nextRandom() % max;
				if ((mode == 1 || mode == 3) && localSpan + vb > 6)
					vb = 0;
				// A removal never exceeds the walkers available: in modes 1 and 3 the halves play
				// together, so only the count from before this item counts, and otherwise the
				// current count does. For example, a remain of 2 and a vb of 4 give a vb of 2.
				int remain = (mode == 1 || mode == 3) ? totalSlots : m_usedSlots;
				if (vb > remain)
					vb = remain;
				int mask = cellMasks[i];
				int cell = sequence[sa];
				// Cells pair up as 0 with 1 and 2 with 3; bit k of distinct is set when cell k has
				// a first-half count.
				int pairA = (cell != 0) ? ((cell != 1) ? ((cell != 2) ? 2 : 3) : 0) : 1;
				int distinct = 0;
				if (decodeBits(mask, 0, true) != 0)
					distinct |= 1;
				if (decodeBits(mask, 1, true) != 0)
					distinct |= 2;
				if (decodeBits(mask, 3, true) != 0)
					distinct |= 8;
				if (decodeBits(mask, 2, true) != 0)
					distinct |= 4;
				// A placement is skipped when the first half holds only the paired cell with the
				// same count. In modes 1 and 3 it is also skipped when this cell is already in
				// use.
				boolean skip = distinct == 1 << pairA && vb == decodeBits(mask, pairA, true);
				if ((mode == 1 || mode == 3) && decodeBits(mask, cell, true) != 0)
					skip = true;
				if (!skip)
				{
					localSpan += vb;
					totalSlots -= vb;
					sLen += vb;
					m_usedSlots -= vb;
					cellMasks[i] |= encodeBits(sequence[sa], vb, false);
					int delay;
					if ((delay = getDelay(sequence[sa], vb, false)) > secondTime)
						secondTime = delay;
				}
				if (!(mode == 2 || mode == 3))
					break;
			}

			placeB = sLen > 0;
			// A marked walker can only leave while one is inside. Its leaving is forced
			// when no used slots are left.
			if (placeB && m_markedInside > 0)
			{
				extraMarks[i] = m_usedSlots == 0 || AdvBrainTrainer.nextRandom() % 10 == 0;
				if (extraMarks[i])
					m_markedInside--;
			}
			else
			{
				extraMarks[i] = false;
			}
			// Overlapping halves last as long as the longer one, so the first-half time added
			// above is taken back out. For example, a firstTime of 800 and a secondTime of 1200
			// add 1200 in all.
			if (mode == 1 || mode == 3)
			{
				int max2 = secondTime > firstTime ? secondTime : firstTime;
				phaseDuration += max2;
				phaseDuration -= halfTimes[i * 2];
				halfTimes[i * 2 + 1] = max2;
			}
			else
			{
				phaseDuration += secondTime;
				halfTimes[i * 2 + 1] = secondTime;
			}
			// These match update's pauses: phase 2 always waits 500 ms, and phase 4 waits 500 ms
			// only after a played second half. phaseDuration therefore sums the whole playback,
			// plus 1000 at the end.
			if (mode != 1 && mode != 3 && secondTime > 0)
				phaseDuration += 500;
			phaseDuration += 500;
		}

		phaseDuration += 1000;
		timeLimit = 10000;
		resultTime = 700;
		halfTimeIndex = -1;
		current = 0;
		elapsed = 0;
		phaseEnd = elapsed;
		stamp = phaseEnd;
		partPhase = 0;
		// In hard mode the answer becomes the count of marked walkers still inside.
		if (hardMode)
			m_usedSlots = m_markedInside;

		// Picks the lowest option so the answer falls inside the offered range (three options in
		// hard mode). For example, m_usedSlots 12 with a random 2 gives loClue 10, which is cut to
		// 7 so the nine options 7 to 15 still reach 15; a count above 15 ends the options on it.
		int loClue = m_usedSlots - AdvBrainTrainer.nextRandom() % (hardMode ? 3 : 9);
		if (loClue < 0)
			loClue = 0;
		else if (loClue + 8 > 15)
			loClue = Math.max(7, m_usedSlots - 8);

		stages[stageIndex].text = AdvBrainTrainer.getText(GameData.txtAlternatingPrompt);
		stages[stageIndex].tokenCount = hardMode ? 3 : 9;
		stages[stageIndex].tokens = new Token[stages[stageIndex].tokenCount];
		// Index of the correct token, whose value loClue + index equals m_usedSlots.
		stages[stageIndex].sequence[0] = m_usedSlots - loClue;

		for (int w = 0; w < stages[stageIndex].tokenCount; w++)
		{
			stages[stageIndex].tokens[w] = new Token(1);
			stages[stageIndex].tokens[w].setValue(loClue + w);
		}
	}

	/**
	 * Draws the walkers between layers 226 and 227, clipped to a fixed rectangle, then restores
	 * the caller's clip. In the second half each cell plays its paired cell's group with an
	 * offset, matching getDelay's swapped choice.
	 */
	public final void drawOverlay(Graphics g, int ox, int oy)
	{
		GameCore.drawAnimation(g, GameCore.frameDelta, 226, ox, oy, 0L, false);
		int clipX = g.getClipX();
		int r = clipX + g.getClipWidth();
		int clipY = g.getClipY();
		int b = clipY + g.getClipHeight();
		g.setClip(38, 75, 163, 170);
		long dt = elapsed - stamp;
		int nl;
		int ni;
		int fb;
		int v;
		int q;
		int s;
		int sb;

		if (partPhase == 1 || partPhase == 5)
		{
			if ((nl = decodeBits(cellMasks[current], 0, true)) > 0)
			{
				nl--;
				// Each member gets image 66, or 61 if it is the marked walker.
				for (fb = 0; fb <= nl; fb++)
				{
					ni = GameCore.getGroupMember(215 + nl, fb);
					if (marks[current] && highlightCell == 0 && highlightIndex == fb)
						GameCore.setAnimationImage(ni, 61);
					else
						GameCore.setAnimationImage(ni, 66);
				}

				// Nothing is drawn on the frame a phase starts, when dt is 0.
				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 215 + nl, ox, oy - 3, dt, false);
			}
			if ((v = decodeBits(cellMasks[current], 1, true)) > 0)
			{
				v--;
				for (q = 0; q <= v; q++)
				{
					fb = GameCore.getGroupMember(220 + v, q);
					if (marks[current] && highlightCell == 1 && highlightIndex == q)
						GameCore.setAnimationImage(fb, 64);
					else
						GameCore.setAnimationImage(fb, 66);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 220 + v, ox, oy, dt, false);
			}
			if ((s = decodeBits(cellMasks[current], 2, true)) > 0)
			{
				s--;
				for (sb = 0; sb <= s; sb++)
				{
					ni = GameCore.getGroupMember(210 + s, sb);
					if (marks[current] && highlightCell == 2 && highlightIndex == sb)
						GameCore.setAnimationImage(ni, 62);
					else
						GameCore.setAnimationImage(ni, 65);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 210 + s, ox, oy, dt, false);
			}
			if ((q = decodeBits(cellMasks[current], 3, true)) > 0)
			{
				q--;
				for (sb = 0; sb <= q; sb++)
				{
					fb = GameCore.getGroupMember(205 + q, sb);
					if (marks[current] && highlightCell == 3 && highlightIndex == sb)
						GameCore.setAnimationImage(fb, 63);
					else
						GameCore.setAnimationImage(fb, 65);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 205 + q, ox, oy, dt, false);
			}
		}

		// Phase 5 enters both blocks, so both halves draw together.
		if (partPhase == 3 || partPhase == 5)
		{
			if ((nl = decodeBits(cellMasks[current], 0, false)) > 0)
			{
				nl--;
				for (fb = 0; fb <= nl; fb++)
				{
					v = GameCore.getGroupMember(220 + nl, fb);
					if (extraMarks[current] && highlightCell2 == 0 && highlightIndex2 == fb)
						GameCore.setAnimationImage(v, 64);
					else
						GameCore.setAnimationImage(v, 66);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 220 + nl, ox, oy - 158, dt, false);
			}
			if ((v = decodeBits(cellMasks[current], 1, false)) > 0)
			{
				v--;
				for (q = 0; q <= v; q++)
				{
					fb = GameCore.getGroupMember(215 + v, q);
					if (extraMarks[current] && highlightCell2 == 1 && highlightIndex2 == q)
						GameCore.setAnimationImage(fb, 61);
					else
						GameCore.setAnimationImage(fb, 66);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 215 + v, ox, oy + 158, dt, false);
			}
			if ((s = decodeBits(cellMasks[current], 2, false)) > 0)
			{
				s--;
				for (sb = 0; sb <= s; sb++)
				{
					ni = GameCore.getGroupMember(205 + s, sb);
					if (extraMarks[current] && highlightCell2 == 2 && highlightIndex2 == sb)
						GameCore.setAnimationImage(ni, 63);
					else
						GameCore.setAnimationImage(ni, 65);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 205 + s, ox + 119 - 38 + GameCore.horizontalOffset / 10, oy, dt, false);
			}
			if ((q = decodeBits(cellMasks[current], 3, false)) > 0)
			{
				q--;
				for (sb = 0; sb <= q; sb++)
				{
					fb = GameCore.getGroupMember(210 + q, sb);
					if (extraMarks[current] && highlightCell2 == 3 && highlightIndex2 == sb)
						GameCore.setAnimationImage(fb, 62);
					else
						GameCore.setAnimationImage(fb, 65);
				}

				if (dt > 0)
					GameCore.drawAnimation(g, GameCore.frameDelta, 210 + q, ox - (107 + GameCore.horizontalOffset / 10), oy, dt, false);
			}
		}

		GameCore.drawAnimation(g, GameCore.frameDelta, 227, ox, oy, 0L, false);
		g.setClip(clipX, clipY, r - clipX, b - clipY);
	}

	public final void update(int dt)
	{
		// The scaled delta also goes to super.update; once every item has played, the first rate
		// is used.
		dt = dt * m_speedPercents[current < levelCount ? current : 0] / 100;
		super.update(dt);
		// Playback only advances once the inherited slideDone flag is set.
		if (slideDone)
		{
			elapsed += dt;
			if (elapsed >= phaseEnd)
			{
				stamp = elapsed;
				// Each phase change records stamp and sets the next phaseEnd. A phase that leaves
				// phaseEnd unchanged ends on the next frame.
				switch (partPhase)
				{
					case 0:
						// After the last item, phase 0 stays put and nothing more happens.
						if (current < levelCount)
						{
							halfTimeIndex = current * 2;
							if (modes[current] == 1 || modes[current] == 3)
							{
								partPhase = 5;
								phaseEnd = elapsed + halfTimes[halfTimeIndex + 1];
							}
							else
							{
								partPhase = 1;
								phaseEnd = elapsed + halfTimes[halfTimeIndex];
							}
							// Picks a random cell, or if that cell is empty the lowest cell with
							// walkers, then a random member of it. The first half is never empty,
							// and extraMarks is only set with a non-empty second half, so a cell
							// is always found.
							if (marks[current])
							{
								int count[] = { decodeBits(cellMasks[current], 0, true), decodeBits(cellMasks[current], 1, true), decodeBits(cellMasks[current], 2, true), decodeBits(cellMasks[current], 3, true) };
								int choice = AdvBrainTrainer.nextRandom() % 4;
								if (count[choice] <= 0)
								{
									for (int k = 0; k < 4; k++)
									{
										if (count[k] <= 0)
											continue;
										highlightCell = k;
										highlightIndex = AdvBrainTrainer.nextRandom() % count[k];
										break;
									}

								}
								else
								{
									highlightCell = choice;
									highlightIndex = AdvBrainTrainer.nextRandom() % count[choice];
								}
							}
							if (extraMarks[current])
							{
								int count2[] = { decodeBits(cellMasks[current], 0, false), decodeBits(cellMasks[current], 1, false), decodeBits(cellMasks[current], 2, false), decodeBits(cellMasks[current], 3, false) };
								int choice2 = AdvBrainTrainer.nextRandom() % 4;
								if (count2[choice2] <= 0)
								{
									for (int k = 0; k < 4; k++)
									{
										if (count2[k] <= 0)
											continue;
										highlightCell2 = k;
										highlightIndex2 = AdvBrainTrainer.nextRandom() % count2[k];
										break;
									}

								}
								else
								{
									highlightCell2 = choice2;
									highlightIndex2 = AdvBrainTrainer.nextRandom() % count2[choice2];
								}
							}
							break;
						}
						break;
					case 1:
						partPhase = 2;
						phaseEnd = elapsed + 500;
						break;
					case 2:
						if (halfTimes[halfTimeIndex + 1] > 0)
						{
							partPhase = 3;
							phaseEnd = elapsed + halfTimes[halfTimeIndex + 1];
						}
						else
						{
							// phaseEnd is left as is, so phase 4 ends on the next frame with no
							// pause.
							partPhase = 4;
						}
						break;
					case 3:
					case 5:
						partPhase = 4;
						phaseEnd = elapsed + 500;
						break;
					case 4:
						partPhase = 0;
						phaseEnd = elapsed;
						// Phase 0 starts the next item on the next frame.
						current++;
						break;
				}
			}
		}
	}

	public final int getTimeFactor()
	{
		return 1;
	}

	public final int getMistakePenalty()
	{
		return 10;
	}

	public final int getExcludedTime()
	{
		return 25000;
	}
}
