// モード 0 はプレイヤー操作、1 は AI 自動操作
public final class PuyoField {

	// 進行ステージ (state 変数の値)
	private static final int ST_SPAWN = 1;
	/**
	 * While the state is ST_FALL, update hands the frame to movePiece, drawBoard caches the fixed
	 * board once in the offscreen buffer, and drawField draws only the falling pair.
	 */
	private static final int ST_FALL = 2;
	private static final int ST_GRAVITY = 3;
	private static final int ST_CHAIN_PREP = 4;
	private static final int ST_CHAIN_ANIM = 5;
	private static final int ST_GARBAGE_OUT = 6;
	private static final int ST_GARBAGE_IN = 7;
	/**
	 * When update enters this state it returns false and stops advancing; phaseTimer then drives
	 * animateFill and the GAME OVER text.
	 */
	private static final int ST_GAME_OVER = 8;
	private static final int ST_RESULT = 9;

	// ぷよの種類
	private static final int KIND_NONE = -1;
	/**
	 * Both non-colour markers are negative, so the many `kind < 0` checks skip empty cells and
	 * walls alike.
	 */
	private static final int KIND_WALL = -2;
	/**
	 * Colours are 0 to 4, so every `kind < 5` or `kind >= 5` test separates coloured puyos from
	 * garbage; garbage never joins a group.
	 */
	private static final int KIND_GARBAGE = 5;

	// フィールドの大きさと出現段
	private static final int COLS = 8;
	/**
	 * With a one-cell wall border, columns 1 to 6 and rows 1 to 13 are playable.
	 */
	private static final int ROWS = 15;
	/**
	 * Row 1 above this row is hidden: the child puyo spawns there and garbage is placed there, but
	 * drawing starts at TOP_ROW.
	 */
	private static final int TOP_ROW = 2;

	// 出現時の回転状態 (子ぷよが上)
	private static final int ROT_UP = 0;

	// 1 マスあたりの画面幅 / 高さ
	private static final int CELL = 16;

	/**
	 * Indexed by rotation: 0 puts the child above the pivot, 1 to the right, 2 below, 3 to the
	 * left, so adding 1 turns clockwise on screen.
	 */
	private final int[] columnDeltas = {0, 1, 0, -1}; // 回転方向ごとの X 変位
	private final int[] rowDeltas = {-1, 0, 1, 0}; // 回転方向ごとの Y 変位

	// ターン / フィールド / 描画状態
	public int aiMode;
	public int level;
	/**
	 * Must be set before update ends a chain or drops garbage, because both paths call into it
	 * without a null check.
	 */
	public PuyoField opponent = null;
	private int playerIndex;
	/**
	 * Indexed [row][col] everywhere, with col as X and row growing downward.
	 */
	private int[][] cells;
	private int boardX;
	private int boardY;
	private int nextX;
	private int nextY;
	/**
	 * After markGroups each coloured cell holds the size of its group; 256 marks garbage that is
	 * cleared alongside a group, and any value of 4 or more marks a cell that animateClear
	 * removes.
	 */
	private int[][] groupSizes;
	/**
	 * Stored as kind * 22 plus a pose within that colour's 22-frame block; drawing splits it back
	 * with / 22 and % 22.
	 */
	private short[][] cellFrames;
	/**
	 * Landing-bounce countdown, set to 4 by applyGravity and counted down once per gravity pass.
	 */
	private int[][] cellTimers;
	private int state;
	public int score;
	private boolean needsRedraw;
	/**
	 * Reset to 0 when a piece locks and raised after each cleared link, so the first link scores
	 * with 0.
	 */
	private int chainCount;

	// 得点、移動、AI 用の作業領域
	private int chainPoints;
	/**
	 * Multiplier for the current link; finishGame reuses it to hold the clear bonus.
	 */
	private int bonus;
	/**
	 * Soft-drop points earned by the current piece; they are also added to the garbage sent to the
	 * opponent.
	 */
	private int dropBonus;
	/**
	 * Chain score collected over all links of the current piece; it is added to score only when
	 * the chain ends. The result screen reuses it for the remaining bonus.
	 */
	private int pendingScore;
	/**
	 * Garbage queued from the opponent and not yet dropped.
	 */
	private int garbage;
	private int garbageDrop;
	/**
	 * Position in addGarbage's column order; it persists between drops so partial rows continue
	 * where the last one stopped.
	 */
	private int garbageIndex;
	private int pieceCount;
	private int playTime;
	/**
	 * Returned by PuyoDXTrial.spawnPiece and passed back on the next spawn to continue the
	 * sequence.
	 */
	private int seed;
	private int[] nextPair;
	private int pieceColorA;
	private int pieceColorB;
	private int pivotCol;
	private int pivotRow;
	private int subCol;
	private int subRow;
	private int rotation;
	private int fallInterval;
	private int fallCounter;
	/**
	 * Shared countdown or count-up for whichever stage is running: lock delay, chain pause,
	 * game-over fill and result timing.
	 */
	private int phaseTimer;
	/**
	 * Also shared: landing-bounce and sound trigger while falling, clear-animation frame, and the
	 * saved score during the result screen.
	 */
	private int animTimer;
	private boolean chainPending;
	/**
	 * Empty rows above the stack per column, which is also the row index of that column's lowest
	 * empty cell; both wall slots are 0.
	 */
	private int[] columnHeights;
	private int targetCol;
	/**
	 * Number of rotation inputs the AI still has to send; 3 stands for one turn in the other
	 * direction.
	 */
	private int targetRot;
	/**
	 * Idle frames counted before a drop; -1 means the AI has decided to soft-drop.
	 */
	private int aiWait;
	private int bestScore;
	/**
	 * Slots used: [0] random range, [1] group-completion bonus, [2] drop threshold, [3] height
	 * weight, [4] number of rotations tried, and [5] to [10] base values for columns 1 to 6.
	 */
	private int[] weights;
	/**
	 * Recounted by drawField only outside ST_FALL, so during falling it holds the count from
	 * before the piece spawned.
	 */
	private int emptyCells;

	// 顔絵表示と音楽切り替えの状態
	public static int faceX;
	public static int faceIndex;
	/**
	 * Static and shared by both fields: 0 while normal music plays, 1 while danger music plays.
	 */
	public static int dangerMusic;
	public boolean redrawn;

	// ボード位置やプレイヤー区分から画面位置を決める
	public PuyoField(final int boardX, final int boardY, final int playerIndex) {
		this.boardX = boardX;
		this.boardY = boardY;
		this.playerIndex = playerIndex;
		// The next-pair preview sits at a different x for each player.
		this.nextX = (playerIndex == 0) ? 99 : 124;
		nextY = 39;

		// フィールド
		cells = new int[ROWS][COLS];
		groupSizes = new int[ROWS][COLS];
		cellFrames = new short[ROWS][COLS];
		cellTimers = new int[ROWS][COLS];
		nextPair = new int[2];
		columnHeights = new int[COLS];
	}

	// 試合開始時の状態を作る
	public final void start(final int level, final int initialScore, final int[] weightTable) {
		weights = weightTable;
		// A null weight table means a human-controlled field; any table switches on the AI.
		aiMode = (weightTable == null) ? 0 : 1;
		this.level = level;

		// 初期盤面 外周を壁に、内側を空きマスにする
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				// Cells outside this rectangle become walls, which stops the pair and gravity from
				// leaving the board.
				if (col > 0 && col < (COLS - 1) && row > 0 && row < (ROWS - 1)) {
					clearCell(col, row);
				} else {
					cells[row][col] = KIND_WALL;
				}
			}
		}

		// 得点 / 乱数列 / 次ツモ生成
		score = initialScore;
		chainPoints = 0;
		// Seed 0 fills the first next pair; the returned seed carries the sequence on into
		// spawnPiece.
		seed = PuyoDXTrial.spawnPiece(0, nextPair);

		garbage = 0;
		garbageDrop = 0;
		garbageIndex = 0;
		pieceCount = 1;
		playTime = 0;
		// 0 is not a stage; calling startGarbage after start moves the field into ST_GARBAGE_OUT,
		// which drops any queued garbage and then spawns the first piece.
		state = 0;
		needsRedraw = true;
		redrawn = false;
		// 72 is 6 columns times the 12 visible rows, TOP_ROW through 13.
		emptyCells = 72;
	}

	// 効果音を再生する (AI 操作中は鳴らさない)
	private void playSound(final int index) {
		if (aiMode != 1) {
			// Each player uses its own channel, playerIndex + 2.
			GameMidlet.playSoundAt(playerIndex + 2, PuyoDXTrial.sefx[index]);
		}
	}

	// セル値と描画補助値を更新する
	private void setCell(final int kind, final int col, final int row) {
		cells[row][col] = kind;
		groupSizes[row][col] = 0;
		// The base pose of the colour block, with no connection bits; prepareChain adds those
		// later.
		cellFrames[row][col] = (short) (kind * 22);
		cellTimers[row][col] = 0;
	}

	// 空セルに戻す
	private void clearCell(final int col, final int row) {
		cells[row][col] = KIND_NONE;
		groupSizes[row][col] = 0;
		cellFrames[row][col] = 0;
		cellTimers[row][col] = 0;
	}

	// 点数を加算して上限を超えないようにする
	private void addScore(final int points) {
		score += points;
		// The cap keeps the score within nine digits.
		if (score > 999999999) {
			score = 999999999;
		}
	}

	// お邪魔ぷよの落下処理へ切り替える
	public final void startGarbage() {
		state = ST_GARBAGE_OUT;
	}

	// 状態機械 ツモ操作 重力 連鎖 お邪魔の順に進める
	public final boolean update(final int input) {
		// Counts update calls; finishGame converts the count into the displayed time.
		playTime++;
		int mask = input;
		// The AI ignores the caller's input and builds its own mask.
		if (aiMode == 1) {
			mask = decideInput();
		}

		// 状態遷移ループ
		for (;;) {
			switch (state) {
			case ST_SPAWN:
				// 次のツモを出す。出せなければゲームオーバー
				if (spawnPiece()) {
					state = ST_FALL;
					break;
				}
				state = ST_GAME_OVER;
				phaseTimer = 0;
				// false tells the caller this field has topped out.
				return false;

			case ST_FALL:
				break;

			case ST_GRAVITY:

				// 宙吊り解消
				if (applyGravity()) {
					return true;
				}
				state = ST_CHAIN_PREP;
				phaseTimer = 0;
				// Cleared so prepareChain scans the settled board again.
				chainPending = false;
				continue;

			case ST_CHAIN_PREP:

				// 接続判定を更新する
				if (prepareChain()) {
					return true;
				}
				if (chainPending) {
					state = ST_CHAIN_ANIM;
					animTimer = 0;
					// One effect per chain link; the sound index is capped at 4, so the fifth
					// and later links reuse the same effect.
					playSound((chainCount < 5) ? chainCount : 4);
					chainCount++;
					continue;
				}
				// This runs after every lock, even with no clear, so soft-drop points alone can
				// send garbage. Example: pendingScore 40 and dropBonus 30 send (40 + 30) / 70 = 1.
				addScore(pendingScore);
				opponent.addPending((pendingScore + dropBonus) / 70);
				state = ST_GARBAGE_OUT;
				continue;

			case ST_CHAIN_ANIM:

				// 消去アニメーション
				if (animateClear()) {
					return true;
				}
				state = ST_GRAVITY;
				continue;

			case ST_GARBAGE_OUT:

				// 一度に落とすお邪魔は 30 個まで
				garbageDrop = (garbage < 30) ? garbage : 30;
				garbage -= garbageDrop;
				chainPoints = 0;
				needsRedraw = true;
				state = ST_GARBAGE_IN;
				// Vibrates only when garbage actually falls, option flag 2 is set and the opponent
				// is the AI.
				if (garbageDrop > 0 && PuyoDXTrial.optionFlags[2] && opponent.aiMode == 1) {
					GameMidlet.display.vibrate(500);
				}

				// そのままお邪魔の落下へ進む
			case ST_GARBAGE_IN:
				// Each call places garbage in row 1 and drops everything one row; the stage
				// continues while anything still moves.
				if (addGarbage()) {
					return true;
				}
				// vibrate(0) stops the vibration started above.
				GameMidlet.display.vibrate(0);
				state = ST_SPAWN;
				continue;

			default:
				continue;
			}

			// 操作と自由落下
			if (movePiece(mask)) {
				return true;
			}
			// The pair is locked; chainCount restarts so the first link of the new chain counts as
			// 0.
			state = ST_GRAVITY;
			chainCount = 0;
		}
	}

	// 新しいツモを出し、落下用の値を初期化する。出現位置が埋まっていれば false
	private boolean spawnPiece() {
		// Column 3 of TOP_ROW is the spawn cell; if it is occupied the field tops out.
		if (cells[TOP_ROW][3] != KIND_NONE) {
			return false;
		}

		// 次ツモを現在のツモにし、次の組を作る
		pieceColorA = nextPair[0];
		pieceColorB = nextPair[1];
		seed = PuyoDXTrial.spawnPiece(seed, nextPair);
		rotation = ROT_UP;
		pivotCol = 3;
		pivotRow = TOP_ROW;
		subCol = pivotCol;
		subRow = pivotRow - 1;
		// Frames per row of fall. At level 0 the first piece gets (8 + 256) / (4 + 64) = 3 and
		// piece 100 gets (800 + 256) / (400 + 64) = 2; at level 8 the first piece gets (16 + 768)
		// / (4 + 96) = 7.
		fallInterval = (pieceCount * (level + 8) + (level * 2 + 16) * (16 + level))
				/ (pieceCount * 4 + (16 + level) * 4);
		pieceCount++;
		fallCounter = fallInterval;
		// 16 grounded frames before the pair locks; movePiece never restores this value, so a pair
		// that slides off a ledge keeps what is left.
		phaseTimer = 8 * 2;
		// 8 marks the first grounded frame, which plays the landing sound.
		animTimer = 8;
		dropBonus = 0;
		pendingScore = 0;
		if (aiMode == 1) {
			// The AI picks its target once per piece, as it appears.
			chooseMove();
		}
		return true;
	}

	// 入力に従って移動・回転・落下を行い、盤面に固定したら false を返す
	private boolean movePiece(final int input) {
		// Both cells must have free space to the side; when both direction bits are set, left
		// wins.
		if ((input & 0x2010) != 0 && cells[pivotRow][pivotCol - 1] == KIND_NONE
				&& cells[subRow][subCol - 1] == KIND_NONE) {
			pivotCol--;
			subCol--;
			playSound(5);
		} else if ((input & 0x4040) != 0 && cells[pivotRow][pivotCol + 1] == KIND_NONE
				&& cells[subRow][subCol + 1] == KIND_NONE) {
			pivotCol++;
			subCol++;
			playSound(5);
		}

		// 回転方向はオプションと操作者で決まる
		int rotDir = 0;
		// The player's option flag swaps the two rotation inputs; the AI always gets 1 (clockwise)
		// for 0x10c20 and 3 for 0x1005.
		if ((input & 0x10c20) != 0) {
			rotDir = (!PuyoDXTrial.optionFlags[0] && aiMode != 1) ? 3 : 1;
		} else if ((input & 0x1005) != 0) {
			rotDir = (!PuyoDXTrial.optionFlags[0] && aiMode != 1) ? 1 : 3;
		}

		// 回転先が塞がっていれば押し出し、両側が塞がっていれば上下を入れ替える
		if (rotDir != 0) {
			rotation = (rotation + rotDir) % 4;
			subCol = pivotCol + columnDeltas[rotation];
			subRow = pivotRow + rowDeltas[rotation];
			// When the child's new cell is blocked, the pair is pushed away: the pivot moves
			// opposite to the child and the child takes the pivot's old cell.
			if (cells[subRow][subCol] != KIND_NONE) {
				// If the opposite side is blocked too, the pair turns one step further. Example:
				// pivot in column 1 with column 2 filled, turning from up to right: right is
				// blocked and so is the wall, so rotation goes to down and the pair swaps
				// vertically. targetRot is advanced too, so the AI's remaining turns stay
				// consistent.
				if (cells[pivotRow - rowDeltas[rotation]][pivotCol - columnDeltas[rotation]] != KIND_NONE) {
					rotation = (rotation + rotDir) % 4;
					targetRot = (targetRot + rotDir) % 4;
				}
				subCol = pivotCol;
				subRow = pivotRow;
				pivotCol -= columnDeltas[rotation];
				pivotRow -= rowDeltas[rotation];
			}
			playSound(6);
		}

		// 通常落下 / 加速
		if (cells[pivotRow + 1][pivotCol] == KIND_NONE && cells[subRow + 1][subCol] == KIND_NONE) {
			if ((input & 0x8100) != 0) {
				// Soft drop makes the next decrement move the pair, so it falls one row per frame
				// and gains 2 points for each frame held.
				if (fallCounter > 1) {
					fallCounter = 1;
				}

				// 下入力中は落下得点を加える
				dropBonus += 2;
				addScore(2);
				needsRedraw = true;
			}

			// 自由落下を進める
			animTimer = 8;
			if (--fallCounter == 0) {
				pivotRow++;
				subRow++;
				fallCounter = fallInterval;
			}
			return true;
		}

		// 接地した瞬間に着地音
		if (animTimer == 8) {
			playSound(9);
		}
		// Counts 8 down to 0 while grounded; drawField turns these values into bounce poses.
		if (animTimer > 0) {
			animTimer--;
		}

		// 下入力で接地を短縮
		if ((input & 0x8100) != 0 && phaseTimer > 8) {
			phaseTimer = 8;
		}

		// 猶予が尽きたら盤面に固定する
		if (--phaseTimer == 0) {
			// The pivot keeps colour A and the child colour B; any half left hanging is dropped by
			// the gravity stage that follows.
			setCell(pieceColorA, pivotCol, pivotRow);
			setCell(pieceColorB, subCol, subRow);
			return false;
		}
		return true;
	}

	// 宙吊りぷよを 1 段ずつ落とし、着地の弾みを進める
	private boolean applyGravity() {
		boolean moved = false;
		// The scan runs from the bottom row upward, so a puyo moved down is not visited again;
		// each call drops every floating puyo exactly one row.
		for (int row = ROWS - 2; row > 0; row--) {
			for (int col = 1; col < COLS - 1; col++) {
				final int kind = cells[row][col];
				if (kind < 0) {
					continue;
				}

				// 1 段落下させる
				if (cells[row + 1][col] == KIND_NONE) {
					setCell(kind, col, row + 1);
					clearCell(col, row);
					// An occupied cell below the new position means it has landed, so the bounce
					// timer starts. Row + 2 stays in bounds because row 13 never moves, since row
					// 14 is wall.
					if (cells[row + 2][col] != KIND_NONE) {
						cellTimers[row + 1][col] = 4;
					}
					moved = true;
					continue;
				}

				// 着地演出
				int timer = cellTimers[row][col];
				if (timer <= 0) {
					continue;
				}
				timer--;
				cellTimers[row][col] = timer;
				if (kind < 5) {
					// Timer 3 shows pose 18, timer 1 shows pose 17, and even values show the
					// resting pose.
					final int frame = (timer % 2 == 0) ? 0 : (timer == 3) ? 18 : 17;
					cellFrames[row][col] = (short) (frame + kind * 22);
				}
				// Counting a bounce as movement keeps the gravity stage running until every bounce
				// has finished.
				moved = true;
			}
		}
		return moved;
	}

	// お邪魔ぷよを最上段に置いて落とす。6 個未満は外側の列から交互に置く
	private boolean addGarbage() {
		// Columns used in order from the outside in, alternating sides.
		final int[] side = {6, 1, 5, 2, 4, 3};
		// Six or more fill row 1 across all six columns in one call.
		if (garbageDrop >= 6) {
			for (int col = 1; col < COLS - 1; col++) {
				cells[1][col] = KIND_GARBAGE;
			}
			garbageDrop -= 6;
		} else {
			for (int i = 0; i < garbageDrop; i++) {
				// Example: drops of 3 and then 2 use columns 6, 1, 5 and then 2, 4.
				cells[1][side[garbageIndex]] = KIND_GARBAGE;
				garbageIndex = (garbageIndex + 1) % 6;
			}
			garbageDrop = 0;
		}
		// Gravity moves the new row down one step per call, so row 1 is usually free again for the
		// next placement.
		return applyGravity();
	}

	// 相手から送られたおじゃまぷよ量を積む
	private void addPending(final int amount) {
		// Zero or negative amounts leave the queue unchanged.
		if (amount > 0) {
			garbage += amount;
		}
	}

	// 連鎖接続と消去候補を作り直す
	private boolean prepareChain() {
		// phaseTimer counts frames spent in ST_CHAIN_PREP and was reset to 0 by update.
		phaseTimer++;
		if (phaseTimer > 4 || chainPending) {
			return false;
		}

		// 最初のフレームで隣接する同色に合わせて描画フレームを作り直す
		if (phaseTimer == 1) {
			// Row 1 is skipped, so hidden puyos get no connection poses.
			for (int row = TOP_ROW; row < ROWS - 1; row++) {
				for (int col = 1; col < COLS - 1; col++) {
					final int kind = cells[row][col];
					if (kind < 0 || kind >= 5) {
						continue;
					}

					// 上下左右の同色を方向ビットに変換
					short frame = (short) (0 + kind * 22);
					for (int dir = 0; dir < 4; dir++) {
						// Because the delta is subtracted, dir 0 checks below, 1 left, 2 above and
						// 3 right; each match sets that bit in the 0 to 15 pose.
						if (cells[row - rowDeltas[dir]][col - columnDeltas[dir]] == kind) {
							frame += (1 << dir);
						}
					}
					if (frame != cellFrames[row][col]) {
						cellFrames[row][col] = frame;
					}
				}
			}

			// 連鎖判定と得点を作成
			chainPending = resolveChain();
		}
		return true;
	}

	// 消去演出を進め、23 フレーム目で消えるぷよを空にする
	private boolean animateClear() {
		// 23 frames per clear; drawField uses the same counter to blink and scatter the cleared
		// cells.
		animTimer++;
		for (int row = TOP_ROW; row < ROWS - 1; row++) {
			for (int col = 1; col < COLS - 1; col++) {
				// Garbage flagged with 256 also passes this test and is cleared with the group.
				if (groupSizes[row][col] < 4) {
					continue;
				}
				if (animTimer == 23) {
					clearCell(col, row);
				}
			}
		}
		return animTimer < 23;
	}

	// 連結群を数えて消去隣接お邪魔と得点を判定する
	private boolean resolveChain() {
		boolean chained = false;

		// 群の大きさ別の加点計算用
		final int[] groupBonus = new int[7];
		final boolean[] colorAppeared = new boolean[5];
		markGroups();
		for (int index = 0; index < 7; index++) {
			groupBonus[index] = 0;
		}
		for (int i = 0; i < 5; i++) {
			colorAppeared[i] = false;
		}

		// 4 個以上の群を消去対象として加算
		chainPoints = 0;
		bonus = 0;
		// Each cell in a group of 4 or more adds 10, so chainPoints is 10 times the number of
		// coloured puyos cleared.
		for (int row = TOP_ROW; row < ROWS - 1; row++) {
			for (int col = 1; col < COLS - 1; col++) {
				final int size = groupSizes[row][col];
				// Garbage already flagged with 256 is cleared but not scored.
				if (size < 4 || size >= 256) {
					continue;
				}
				chained = true;
				chainPoints += 10;

				// 5 個以上の群には大きさに応じた加点
				if (size >= 5) {
					final int sizeSlot = (size < 11) ? size - 5 : 6;
					if (groupBonus[sizeSlot] > 0) {
						groupBonus[sizeSlot] -= 1;
					} else {
						bonus += (sizeSlot < 6) ? sizeSlot + 2 : 10;
						groupBonus[sizeSlot] += size;
					}
				}
				colorAppeared[cells[row][col]] = true;

				// 消える群の上下左右にあるお邪魔にも消去フラグを立てる
				for (int dir = 0; dir < 4; dir++) {
					if (cells[row + rowDeltas[dir]][col + columnDeltas[dir]] == KIND_GARBAGE) {
						groupSizes[row + rowDeltas[dir]][col + columnDeltas[dir]] = 256;
					}
				}
			}
		}
		if (!chained) {
			return false;
		}

		// 連鎖数と色種類数が加点
		if (chainCount > 0) {
			// chainCount 1 adds 8, 2 adds 16, up to 7 adding 512; from 8 on it adds 999.
			bonus += (chainCount < 8) ? (1 << (chainCount + 2)) : 999;
		}
		// groupCount becomes 2 raised to the number of colours cleared.
		int groupCount = 1;
		for (int i = 0; i < 5; i++) {
			if (colorAppeared[i]) {
				groupCount *= 2;
			}
		}
		// Two colours add 3, three add 6, four add 12 and five add 24. A single colour with no
		// other bonus still gets a multiplier of 1, so a clear always scores.
		if (groupCount > 2) {
			bonus += (groupCount / 4) * 3;
		} else if (bonus == 0) {
			bonus = 1;
		}
		needsRedraw = true;

		// 消去情報から最終的な加点を計算
		pendingScore += chainPoints * bonus;
		return true;
	}

	// 同色連結群の大きさを記録する
	private void markGroups() {

		// 群サイズを0に戻す
		for (int row = 1; row < ROWS - 1; row++) {
			for (int col = 1; col < COLS - 1; col++) {
				groupSizes[row][col] = 0;
			}
		}

		// 各マスから連結群を走査
		for (int row = 1; row < ROWS - 1; row++) {
			for (int col = 1; col < COLS - 1; col++) {
				// Each start cell raises every cell of its group by one, so after all starts each
				// cell holds its group size. Example: in a two-cell group, both cells hold 1 after
				// the first start and 2 after the second.
				markConnected(col, row, groupSizes[row][col]);
			}
		}
	}

	// 同色で繋がるマスをたどり、群サイズを数える
	private void markConnected(final int col, final int row, final int oldSize) {
		final int kind = cells[row][col];
		// A size above oldSize means this walk has already counted the cell, which stops the
		// recursion.
		if (kind < 0 || kind >= 5 || oldSize < groupSizes[row][col]) {
			return;
		}
		groupSizes[row][col]++;
		for (int dir = 0; dir < 4; dir++) {
			if (cells[row + rowDeltas[dir]][col + columnDeltas[dir]] == kind) {
				markConnected(col + columnDeltas[dir], row + rowDeltas[dir], oldSize);
			}
		}
	}

	// ゲームオーバー時に盤面を列ごとに下へ落とす
	public final boolean animateFill() {
		// Set on every call: 2 when this field is AI-controlled, 3 for the player.
		faceIndex = (aiMode == 1) ? 2 : 3;

		// 下部の背景を描く
		for (int i = 1; i >= 0; i--) {
			PuyoDXTrial.offscreen.drawImage(PuyoDXTrial.imgBackgrounds[1], boardX * CELL + (i * 48), 235, 20);
		}
		phaseTimer++;
		// The animation lasts 40 frames; false tells the caller it has finished.
		if (phaseTimer > 40) {
			return false;
		}

		// 12 フレーム目で床を外し、列ごとに時間差で 1 段ずつ落とす
		if (phaseTimer == 12) {
			for (int col = 1; col < COLS - 1; col++) {
				clearCell(col, ROWS - 1);
			}
		}
		for (int col = 1; col < COLS - 1; col++) {
			// The middle starts first: column 3 moves from frame 16, columns 2 and 4 from 17,
			// columns 1 and 5 from 18 and column 6 from 19. After that each column drops one row
			// per frame.
			if (phaseTimer > col + 12 && phaseTimer > 18 - col) {
				for (int row = ROWS - 1; row > TOP_ROW - 1; row--) {
					setCell(cells[row - 1][col], col, row);
				}
				// The hidden row is emptied so nothing refills the column from above.
				cells[TOP_ROW - 1][col] = KIND_NONE;
			}
		}
		return true;
	}

	// プレイヤー勝利時に結果演出に入る
	public final void finishGame() {
		state = ST_RESULT;
		phaseTimer = 0;
		chainPoints = 0;
		// Example: 2000 calls give 2000 * 30 / 1000 = 60.
		playTime = playTime * 30 / 1000;
		// The bonus falls linearly and the pieces meet at their edges: 9500 at 40, 3500 at 60, 500
		// at 90 and 0 at 140.
		if (playTime <= 40) {
			pendingScore = 29500 - playTime * 500;
		} else if (playTime <= 60) {
			pendingScore = 21500 - playTime * 300;
		} else if (playTime <= 90) {
			pendingScore = 9500 - playTime * 100;
		} else if (playTime <= 140) {
			pendingScore = 1400 - playTime * 10;
		} else {
			pendingScore = 0;
		}

		// 現在の得点とボーナスを演出用に退避し、盤面を空にする
		animTimer = score;
		bonus = pendingScore;
		for (int row = TOP_ROW; row < ROWS - 1; row++) {
			for (int col = 1; col < COLS - 1; col++) {
				clearCell(col, row);
			}
		}
	}

	// 結果演出を進める。入力で早送りし、後半でボーナスを得点へ移す
	public final boolean animateResult(final int input) {
		phaseTimer++;
		if (phaseTimer > 128) {
			return false;
		}
		// Any of these inputs skips to frame 128, so the next call ends the result screen.
		if ((input & 0x10c21) != 0) {
			phaseTimer = 128;
		}
		// Between steps 33 and 64 the bonus moves into the score linearly. Example: at step 48
		// half the bonus has been added and half is still shown as pendingScore.
		final int animStep = (phaseTimer < 64) ? phaseTimer : 64;
		if (aiMode == 0 && animStep > 32) {
			score = animTimer + (bonus * (animStep - 32) / 32);
			pendingScore = bonus * ((32 * 2) - animStep) / 32;
			// Adding 0 applies the score cap after the direct assignment above.
			addScore(0);
			needsRedraw = true;
		}
		return true;
	}

	// 各列の空き段数を記録する
	private void computeHeights() {
		for (int col = 1; col < COLS - 1; col++) {
			int row;
			// The walk stops at the first filled cell or the bottom wall, so an empty column gets
			// 13.
			for (row = 1; row < ROWS - 1 && cells[row][col] == KIND_NONE; row++) {
			}
			columnHeights[col] = row - 1;
		}
		columnHeights[COLS - 1] = columnHeights[0] = 0;
	}

	// 全列・全回転の評価から置き場所を選ぶ
	private void chooseMove() {
		// For each rotation these give the pivot's and child's score slots: 0 puts the child above
		// the pivot, 1 puts it in the next column, 2 puts it under the pivot, 3 puts it in the
		// previous column.
		final int[] rotationStep = {0, 0, 1, 0};
		final int[] colStep = {1, 2, 0, -2};
		computeHeights();
		final int[] scorePivot = evaluateColumns(pieceColorA);
		final int[] scoreSub = evaluateColumns(pieceColorB);

		// 軸ぷよと子ぷよの評価の和が最大の手を選ぶ
		bestScore = 0;
		for (int col = 1; col < COLS - 1; col++) {
			// weights[4] limits how many rotations the AI considers.
			for (int rot = 0; rot < weights[4]; rot++) {
				final int newCol = col * 2 + colStep[rot];
				// Slots 0, 1, 14 and 15 belong to the walls.
				if (newCol < 2 || newCol >= 14) {
					continue;
				}
				final int totalScore = scorePivot[col * 2 + rotationStep[rot]] + scoreSub[newCol];
				// Ties replace the earlier choice. If no move reaches 0, targetCol and targetRot
				// keep their previous values.
				if (totalScore < bestScore) {
					continue;
				}
				targetCol = col;
				targetRot = rot;
				bestScore = totalScore;
			}
		}

		// 落下開始までの待ちをやり直す
		aiWait = 0;
	}

	// 色 kind のぷよを各列の各段に置いたときの評価値を返す
	private int[] evaluateColumns(final int kind) {
		// Index col * 2 + half holds the score for that column's lowest empty cell (half 0) or the
		// cell above it (half 1).
		final int[] scores = new int[16];
		int resultIndex = 2;
		for (int col = 1; col < COLS - 1; col++) {
			for (int half = 0; half < 2; half++) {

				// 置けない位置
				if (columnHeights[col] - half <= 0) {
					scores[resultIndex++] = -10000;
					continue;
				}

				// 基本値、乱数、列の空き、隣接列との段差
				final int top = columnHeights[col] - half;
				int score = weights[4 + col];
				score += GameMidlet.randomInt(weights[0]);
				score += columnHeights[col] * weights[3];
				// Empty rows in the neighbouring columns cost 2 each, so spots beside tall columns
				// are preferred.
				score -= (columnHeights[col - 1] + columnHeights[col + 1]) * 2;

				// 同色近傍を優先
				boolean completesGroup = false;
				// dir 0 checks the cell below, 1 the cell to the right and 2 the cell to the left,
				// all at the placement row.
				for (int dir = 0; dir < 3; dir++) {
					final int nc = col + ((dir == 0) ? 0 : (dir == 1) ? 1 : -1);
					final int nr = top + ((dir == 0) ? 1 : 0);
					if (cells[nr][nc] != kind) {
						continue;
					}

					// 3 個の同色群に繋がれば消えるので、周囲の列の形で加点
					if (groupSizes[nr][nc] == 3) {
						completesGroup = true;
						score += weights[1];
						for (int nearCol = nc - 2; nearCol < nc + 3; nearCol++) {
							if (nearCol <= 0 || nearCol >= (COLS - 1)) {
								continue;
							}
							final int nearHeight = columnHeights[nearCol];
							if (nearHeight < nr) {
								score += (nr - nearHeight) * 32;
							}

							// 予告お邪魔を差し引いた空き段数で加点
							final int freeRows = nearHeight - garbage / 6;
							if (freeRows < 8) {
								score += (8 - freeRows) * ((nearCol == 3) ? 96 : 24);
							}
						}
						continue;
					}
					// A same-colour neighbour that does not complete a group adds 144 below or 96
					// to the side.
					score += (dir == 0) ? 144 : 96;
				}

				// 消去にならない場合
				if (!completesGroup) {

					// 下側の近くにある同色を加点
					for (int dy = top + 1; dy < top + 4; dy++) {
						if (dy >= ROWS - 1) {
							break;
						}
						for (int dc = col - 1; dc < col + 2; dc++) {
							if (dc <= 0 || dc >= (COLS - 1) || cells[dy][dc] != kind) {
								continue;
							}
							score += (groupSizes[dy][dc] * 8);
						}
					}

					// 上側の近くにある同色を加点
					for (int dy = top - 1; dy > top - 4; dy--) {
						// Row 1 is left out because it is hidden.
						if (dy <= 1) {
							break;
						}
						for (int dc = col - 1; dc < col + 2; dc++) {
							if (dc <= 0 || dc >= (COLS - 1) || cells[dy][dc] != kind) {
								continue;
							}
							score += (groupSizes[dy][dc] * 8);
						}
					}

					// 他色の群を塞ぐ置き方は減点
					int side = cells[top + 1][col];
					if (side >= 0 && side < 5 && side != kind) {
						score -= 32;
						final boolean left = isBlockedBy(side, col - 1, top + 1)
								|| isBlockedBy(side, col - 1, top);
						final boolean right = isBlockedBy(side, col + 1, top + 1)
								|| isBlockedBy(side, col + 1, top);
						if (left && right) {
							score -= groupSizes[top + 1][col] * 64;
						}
					}
					side = cells[top][col - 1];
					if (side >= 0 && side < 5 && side != kind
							&& isBlockedBy(side, col - 1, top - 1)) {
						score -= 32 * groupSizes[top - 1][col - 1];
					}
					side = cells[top][col + 1];
					if (side >= 0 && side < 5 && side != kind
							&& isBlockedBy(side, col + 1, top - 1)) {
						score -= 32 * groupSizes[top - 1][col + 1];
					}

					// 出現列が埋まりそうなら置かない
					if (col == 3 && columnHeights[3] < 2 * 2) {
						score = -10000;
					}
				}
				scores[resultIndex++] = score;
			}
		}

		// 途中の列が詰まっていれば、その先の列へは運べない
		for (int col = 1; col < 3; col++) {
			if (columnHeights[col] < 2) {
				for (int k = 1; k <= col; k++) {
					scores[k * 2] = scores[k * 2 + 1] = -10000;
				}
			}
		}
		for (int col = COLS - 2; col >= 4; col--) {
			if (columnHeights[col] < 2) {
				for (int k = col; k < 7; k++) {
					scores[k * 2] = scores[k * 2 + 1] = -10000;
				}
			}
		}
		return scores;
	}

	// 指定マスが空きでも同色でもなければ true
	private boolean isBlockedBy(final int kind, final int col, final int row) {
		// Walls also count as blocking, because they are neither empty nor the colour.
		return cells[row][col] != KIND_NONE && cells[row][col] != kind;
	}

	// AI の操作入力を目標の列と回転に向けて作る
	private int decideInput() {
		int moveInput = 0;
		boolean needPlayerInput = false;
		// These are the same collision checks movePiece uses, so a move sent from here always
		// succeeds.
		if (pivotCol < targetCol) {
			if (cells[pivotRow][pivotCol + 1] == KIND_NONE
					&& cells[subRow][subCol + 1] == KIND_NONE) {
				moveInput = 0x4040;
			} else {
				needPlayerInput = true;
			}
		} else if (pivotCol > targetCol) {
			if (cells[pivotRow][pivotCol - 1] == KIND_NONE
					&& cells[subRow][subCol - 1] == KIND_NONE) {
				moveInput = 0x2010;
			} else {
				needPlayerInput = true;
			}
		}
		// Targets 1 and 2 send one clockwise input per frame; 3 sends the other direction once,
		// because 0x1004 falls inside movePiece's 0x1005 test.
		if (targetRot > 0) {
			if (targetRot < 3) {
				targetRot--;
				moveInput |= 0x10c20;
			} else {
				targetRot = 0;
				moveInput |= 0x1004;
			}
		} else if (needPlayerInput) {
			// 進めなければ今の列を目標にする
			targetCol = pivotCol;
			bestScore = 0;
		}

		// 移動も回転もないときは、待ってから下入力で落とす
		if (moveInput != 0) {
			return moveInput;
		}
		if (aiWait < 0) {
			// aiWait stays -1 until the next chooseMove.
			return 0x8100;
		}
		// aiWait grows on each idle frame and is used as the random bound; a higher bestScore
		// makes the drop threshold easier to reach.
		if (GameMidlet.randomInt(++aiWait) + bestScore / 16 >= weights[2] + level * 2) {
			aiWait = -1;
		}
		return moveInput;
	}

	// 双方の空きマス数から表示する顔を決める
	public static void updateFace(final PuyoField ally, final PuyoField enemy) {
		// The enemy's danger is checked first, so it wins when both fields have 30 or fewer empty
		// cells.
		faceIndex = (enemy.emptyCells <= 30) ? 1 : (ally.emptyCells <= 30) ? 3 : 0;
	}

	// 空きマス数に応じて音楽を切り替える
	public static void updateMusic(final PuyoField field) {
		if (field.state != ST_FALL) {
			return;
		}
		// The gap between 12 and 24 empty cells keeps the music from switching back and forth
		// every frame.
		if (dangerMusic == 0) {
			if (field.emptyCells > 12) {
				return;
			}
			GameMidlet.startPlayerPair(PuyoDXTrial.musm[2], PuyoDXTrial.musm[3]);
			dangerMusic = 1;
			return;
		}
		if (field.emptyCells < 24) {
			return;
		}
		GameMidlet.startPlayerPair(PuyoDXTrial.musm[0], PuyoDXTrial.musm[1]);
		dangerMusic = 0;
	}

	// 顔を描く
	public static void drawFace() {
		PuyoDXTrial.drawPortrait(96, 12 + 96, faceX, faceIndex, 0, 0xff);
	}

	// 得点表示と、落下中の固定盤面を描く
	public final void drawBoard() {

		// 得点、または連鎖中は消去数と倍率を描く
		if (needsRedraw) {
			final int centerX = boardX * CELL;
			PuyoDXTrial.offscreen.setColor(0x000000);
			PuyoDXTrial.offscreen.fillRect(centerX, 8, COLS * 12, CELL - 2);
			// Digits are right-aligned; drawNumber's return value is used as the x position for
			// what comes next.
			int digitX = centerX + (COLS * 12 - 1);
			// chainPoints is non-zero only during a chain, which then shows cleared points and the
			// multiplier instead of the score.
			if (chainPoints == 0) {
				PuyoDXTrial.drawNumber(PuyoDXTrial.offscreen, score, digitX, 8);
			} else {
				if (bonus > 1) {
					digitX = PuyoDXTrial.drawNumber(PuyoDXTrial.offscreen, bonus, digitX, 8);
					digitX -= 6 + 2;
					RegionDraw.drawRegion(PuyoDXTrial.offscreen, PuyoDXTrial.imgFont, 80,
							0, 6 + 2, CELL - 2, RegionDraw.MODE_NORMAL, digitX,
							8, 20);
				}
				PuyoDXTrial.drawNumber(PuyoDXTrial.offscreen, chainPoints, digitX, 8);
			}
			needsRedraw = false;
		}

		// 固定盤面は落下開始時に一度だけ描く
		if (state == ST_FALL) {
			// The settled board is drawn into the offscreen buffer once per fall; only the moving
			// pair is drawn each frame.
			if (!redrawn) {
				redrawn = true;
				for (int row = TOP_ROW, py = boardY; row < ROWS - 1; row++, py++) {
					for (int col = 1, px = boardX; col < COLS - 1; col++, px++) {
						final int kind = cells[row][col];
						if (kind == KIND_NONE) {
							continue;
						}
						final int tone;
						final int role;
						if (kind < 5) {
							final int frame = cellFrames[row][col];
							tone = frame / 22;
							role = frame % 22;
						} else {
							tone = KIND_GARBAGE;
							role = 0;
						}
						PuyoDXTrial.drawTileOffscreen(tone, role, px * CELL, py * CELL + 8);
					}
				}
			}
		} else if (redrawn) {
			redrawn = false;

			// 落下が終わったら盤面の背景を描き直す
			for (int half = 1; half >= 0; half--) {
				for (int slot = 5; slot >= 0; slot--) {
					PuyoDXTrial.offscreen.drawImage(PuyoDXTrial.imgBackgrounds[1],
							boardX * CELL + (half * 48), boardY * CELL + 7 + (slot * 32), 20);
				}
			}
		}
	}

	// 盤面、手持ちぷよ、結果文字、次ツモ、予告お邪魔を描く
	public final void drawField() {
		int subPose = 0;
		int pivotPose = 0;
		// Outside falling, every cell is drawn on screen each frame and emptyCells is recounted.
		if (state != ST_FALL) {
			emptyCells = 0;
			// After frame 12 of the game-over fill, the removed floor row is drawn too.
			for (int row = TOP_ROW, py = boardY; row < ((state == ST_GAME_OVER && phaseTimer >= 12) ? ROWS : ROWS - 1); row++, py++) {
				for (int col = 1, px = boardX; col < COLS - 1; col++, px++) {
					final int kind = cells[row][col];
					if (kind == KIND_NONE) {
						emptyCells++;
						continue;
					}
					final int tone;
					final int role;
					if (kind < 5) {
						int frame = cellFrames[row][col];

						// 消える群は点滅させ、終盤で破片を描く
						if (groupSizes[row][col] >= 4) {
							if (animTimer >= 18) {
								frame = -1;
								drawFragments(animTimer - 17, px * CELL, py * CELL + 8,
										19 + kind * 22);
							} else if (animTimer >= 15) {
								frame = 16 + kind * 22;
								if (animTimer >= 17) {
									drawFragments(animTimer - 17, px * CELL, py * CELL + 8,
											19 + kind * 22);
								}
							} else if (animTimer % 2 == 0) {
								frame = -1;
							}
							if (frame < 0) {
								continue;
							}
						}
						tone = frame / 22;
						role = frame % 22;
					} else {
						// Cleared garbage blinks, then stays hidden after frame 18.
						if (groupSizes[row][col] >= 4 && ((animTimer & 1) == 0 || animTimer > 8 * 2 + 2)) {
							continue;
						}
						tone = KIND_GARBAGE;
						role = 0;
					}
					PuyoDXTrial.drawTileOnScreen(tone, role, px * CELL, py * CELL + 8);
				}
			}
		}
		switch (state) {

		// 落下中の手持ちぷよを描画
		case ST_FALL:

			// 接地中は弾むフレームにする
			if (animTimer / 2 % 2 != 0) {
				if (cells[pivotRow + 1][pivotCol] != KIND_NONE) {
					pivotPose = (animTimer / 2 == 3) ? 18 : 17;
					// In a vertical pair the upper puyo copies the lower one's squash.
					if (subRow == pivotRow - 1) {
						subPose = pivotPose;
					}
				}
				if (cells[subRow + 1][subCol] != KIND_NONE) {
					subPose = (animTimer / 2 == 3) ? 18 : 17;
					if (pivotRow == subRow - 1) {
						pivotPose = subPose;
					}
				}
			}
			// The screen position matches the fixed board: column 1 maps to boardX and TOP_ROW to
			// boardY, so a puyo in the hidden row is not drawn.
			if (pivotRow > TOP_ROW - 1) {
				PuyoDXTrial.drawTileOnScreen(pieceColorA, pivotPose, (boardX - 1 + pivotCol) * CELL,
						(boardY - 2 + pivotRow) * CELL + 8);
			}
			if (subRow > TOP_ROW - 1) {
				PuyoDXTrial.drawTileOnScreen(pieceColorB, subPose, (boardX - 1 + subCol) * CELL,
						(boardY - 2 + subRow) * CELL + 8);
			}
			break;

		case ST_GAME_OVER:

			// 相手が AI 操作のときだけ表示する
			if (phaseTimer >= 40 && opponent.aiMode == 1) {
				PuyoDXTrial.drawTextBuffered("GAME OVER", boardX * CELL + 3, boardY * CELL + 64);
			}
			break;

		case ST_RESULT:

			// プレイヤー側のみ結果を表示する
			if (aiMode == 0) {
				PuyoDXTrial.drawTextBuffered("YOU WIN", boardX * CELL + 14, boardY * CELL + 16 * 2);
				PuyoDXTrial.drawTextBuffered("PLAY TIME", boardX * CELL + 4, boardY * CELL + 64);
				PuyoDXTrial.drawNumber(PuyoDXTrial.screenGraphics, playTime, boardX * CELL + 56,
						boardY * CELL + 80);
				PuyoDXTrial.drawTextBuffered("SEC", boardX * CELL + 60, boardY * CELL + 80);
				PuyoDXTrial.drawTextBuffered("BONUS", boardX * CELL + 23, boardY * CELL + 112);
				PuyoDXTrial.drawNumber(PuyoDXTrial.screenGraphics, pendingScore,
						boardX * CELL + 56, boardY * CELL + 16 * 8);
				PuyoDXTrial.drawTextBuffered("PTS", boardX * CELL + 60, boardY * CELL + 16 * 8);
			}
			break;

		default:
			break;
		}

		// 次ツモを描く
		PuyoDXTrial.drawTileOnScreen(nextPair[1], 0, nextX, nextY + 0);
		PuyoDXTrial.drawTileOnScreen(nextPair[0], 0, nextX, nextY + 16);

		// 予告お邪魔ぷよを盤面上部に描く
		if (garbage > 0) {
			int amount = garbage;
			for (int x = boardX * CELL, y = boardY * CELL - 9; amount > 0 && x < boardX * CELL + COLS * 12 - 8;) {
				// 30 or more shows a large icon, 6 or more a row icon, and the rest show narrow
				// single icons. Example: 41 shows one large, one row and five singles, until the
				// width runs out.
				if (amount >= 6 * 5) {
					PuyoDXTrial.drawTileOnScreen(KIND_GARBAGE, 1, x, y);
					x += CELL;
					amount -= 6 * 5;
				} else if (amount >= 6) {
					PuyoDXTrial.drawTileOnScreen(KIND_GARBAGE, 0, x, y);
					x += CELL;
					amount -= 6;
				} else {
					PuyoDXTrial.drawTileOnScreen(KIND_GARBAGE, 2, x, y);
					x += (CELL - 4);
					amount--;
				}
			}
		}
	}

	// 消去演出の段階 style に応じてぷよの破片を周囲に描く
	private static void drawFragments(final int style, final int x, final int y, final int frame) {
		// The caller passes pose 19 of a colour block, so role + 0 to role + 2 pick that block's
		// last three poses.
		final int tone = frame / 22;
		final int role = frame % 22;
		switch (style) {
		case 0:
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x - 8, y - 24);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x + 8, y - 24);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x - 24, y - 8);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x + 40, y - 8);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 0, y - CELL);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 8, y - CELL);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x - 8, y - 4);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 16, y - 4);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 4, y - 0);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 8, y - 0);
			break;

		case 1:
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x - 12, y - 28);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 12, y - 28);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x - 28, y - 12);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 44, y - 12);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x - 4, y - 16 - 4);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x + 12, y - 16 - 4);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x - 12, y - 8);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x + 20, y - 8);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 8, y - 4);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 12, y - 4);
			break;

		case 2:
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x - 16, y - 32);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 16, y - 32);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x - 32, y - 16);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 48, y - 16);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x - 8, y - 24);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 16, y - 24);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x - 16, y - 12);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 24, y - 12);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x + 12, y - 8);
			PuyoDXTrial.drawTileOnScreen(tone, role + 0, x + 16, y - 8);
			break;

		case 3:
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x - 12, y - 28);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 20, y - 28);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x - 20, y - 16);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 28, y - 16);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 16, y - 12);
			PuyoDXTrial.drawTileOnScreen(tone, role + 1, x + 20, y - 12);
			break;

		case 4:
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 20, y - 16);
			PuyoDXTrial.drawTileOnScreen(tone, role + 2, x + 24, y - 16);
			break;

		default:
			break;
		}
	}
}
