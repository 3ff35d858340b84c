package com.syviria.xqwdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mirezo.util.IntUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The view that draws the chess board and accepts the user's input. 
 */
abstract class BoardView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	/**
	 * Supported board widths, also used as asset folder names.
	 */
	static final int[] boardSizes = {240, 320, 480, 540, 720, 800, 1080};
	static final int boardSizeCount = boardSizes.length;
	
	/**
	 * Cell sizes corresponding to board sizes.
	 */
	private static final int[] cellSizes = {26, 35, 53, 57, 76, 88, 114};
	
	/**
	 * Text font sizes correspond to board sizes.
	 */
	private static final int[] textSizes = {16, 20, 26, 28, 34, 36, 44};

	/**
	 * For each of the four areas beside the board, the piece codes of its eight slots.
	 */
	private static final int[][] pieceSlots = {
		{9, 9, 10, 10, 11, 11, 12, 12},
		{8, 14, 14, 14, 14, 14, 13, 13},
		{16, 22, 22, 22, 22, 22, 21, 21},
		{17, 17, 18, 18, 19, 19, 20, 20}
	};
	
	/**
	 * A slot is shown only while the number of its pieces on the board does not exceed this.
	 */
	private static final int[][] pieceLimits = {
		{0, 1, 0, 1, 0, 1, 0, 1},
		{0, 0, 1, 2, 3, 4, 0, 1},
		{0, 0, 1, 2, 3, 4, 0, 1},
		{0, 1, 0, 1, 0, 1, 0, 1}
	};
	
	/**
	 * Piece image names for each image set, indexed by piece code.
	 */
	private static final String[][] imageNames = {
		{null, null, null, null, null, null, null, null,
			"rk", "ra", "rb", "rn", "rr", "rc", "rp", "rkm",
			"bk", "ba", "bb", "bn", "br", "bc", "bp", "bkm"},
		{null, null, null, null, null, null, null, null,
			"rk2", "ra2", "rb2", "rn2", "rr2", "rc2", "rp2", "rkm2",
			"bk2", "ba2", "bb2", "bn2", "br2", "bc2", "bp2", "bkm2"}
	};
	
	/**
	 * Toolbar sizes correspond to board sizes.
	 */
	private static final int[] toolbarHeights = {0, 64, 96, 96, 144, 144, 192};
	
	/**
	 * Edge sizes correspond to toolbar sizes.
	 */
	private static final int[] edgeSizes = {0, 35, 41, 41, 62, 62, 82};
	
	/**
	 * Tool names, used as image file prefixes.
	 */
	private static final String[] toolNames = 
		{"newgame", "retract", "share", "draw", "resign",
		"help", "hint", "retry", "next",
		"settings", "quote", "feedback", "about", "exit"};
	
	private static final int imageSetCount = imageNames.length;
	
	private static Random random = new Random();

	private static Paint darkenPaint = new Paint();
	private static Paint lightenPaint = new Paint();

	private int highlightColor = Color.BLUE;
	
	/**
	 * The latest BoardState for the draw thread. showPosition replaces it, and run clears it only
	 * once drawFrame reports that no animation step is left.
	 */
	private AtomicReference<BoardState> pendingState = new AtomicReference<>(null);
	
	private volatile boolean surfaceReady = false;
	private volatile int selectedPos = 0;
	/**
	 * Per display square, an index 0..23 into the rotated bitmaps, one step per 15 degrees.
	 */
	private volatile int[] randomOffsets = new int[256];
	/**
	 * Piece codes run from 8 to 23, so indexes 0..7 stay null.
	 */
	private volatile Bitmap[][] pieceBitmaps = new Bitmap[imageSetCount][24];
	private volatile Bitmap[][] rotatedBitmaps = null;
	/**
	 * Only variants 0..2 are loaded and drawn: normal, flagged and active.
	 */
	private volatile Bitmap[][] toolbarBitmaps = new Bitmap[toolNames.length][24];
	private volatile Bitmap toolbarEdge = null;
	private volatile Paint textPaint = new Paint();
	
	volatile int imageSet = 0; 
	volatile boolean highlightEnabled = true;
	volatile boolean nightMode = false;
	volatile boolean showHiddenPieces = false;
	volatile boolean toolbarVisible = true;
	volatile boolean flipped;
	volatile boolean running = true;
	
	volatile String topText = "";
	volatile String middleText = "";
	volatile String bottomText = "";
	
	private int viewWidth;
	private int viewHeight;
	private int sourceWidth;
	private int toolbarHeight;
	private int edgeSize;
	private int cellSize;
	private int toolSlotWidth;
	private int toolInset;
	
	private volatile Bitmap background;
	private volatile Bitmap boardBitmap;
	private volatile Bitmap selectedBitmap;
	private volatile Bitmap selectedAltBitmap;
	private volatile Bitmap selectRowShade;
	private volatile Bitmap selectColumnShade; 
	private volatile Bitmap hintRowShade; 
	private volatile Bitmap hintColumnShade;
	
	private int bgTileWidth;
	private int bgTileHeight;
	private int boardLeft;
	private int boardTop;
	private int marginX;
	private int marginY;
	private int originX;
	private int originY;
	private int shadeX;
	private int shadeY;

	private int textTop;
	private int textBottom;
	
	static {
		// darkenPaint halves each color channel and lightenPaint doubles it. tint picks darkenPaint
		// when its flag is true, so entering night mode halves. For example 0xFF becomes 0x7F, and
		// doubling back gives 0xFE.
		darkenPaint.setColorFilter(new LightingColorFilter(0x808080, 0));
		lightenPaint.setColorFilter(new ColorMatrixColorFilter(new float[] {
				2, 0, 0, 0, 0,
				0, 2, 0, 0, 0,
				0, 0, 2, 0, 0,
				0, 0, 0, 1, 0
		}));
	}
	
	BoardView(Context context, int width, int height, int boardSize) {
		
		super(context);
		viewWidth = width;
		viewHeight = height;

		int textSize;
		// Assets are scaled up only when the view is at least 120 px wider than the asset width.
		// Example: size 480 on a 720 px view gives cellSize 720*53/480 = 79 and toolbarHeight 144.
		if (width >= boardSizes[boardSize] + 120) {
			sourceWidth = boardSizes[boardSize];		
			toolbarHeight = width * toolbarHeights[boardSize] / sourceWidth;
			edgeSize = width * edgeSizes[boardSize] / sourceWidth;
			cellSize = width * cellSizes[boardSize] / sourceWidth;
			textSize = width * textSizes[boardSize] / sourceWidth;
		}
		else {
			// sourceWidth equals width here, so loadBitmap keeps the assets at native size.
			sourceWidth = width;		
			toolbarHeight = toolbarHeights[boardSize];
			edgeSize = edgeSizes[boardSize];
			cellSize = cellSizes[boardSize];
			textSize = textSizes[boardSize];
		}
		
		toolSlotWidth = width / 5;
		// Centers an icon toolbarHeight wide in each of the five slots. It goes negative if the
		// icon is wider than a slot.
		toolInset = (toolSlotWidth - toolbarHeight) / 2;
		
		// Load bitmap resources
		background = BitmapFactory.decodeResource(getResources(), R.drawable.background)
			.copy(Bitmap.Config.ARGB_8888, true);
		try {
			String sizeName = boardSizes[boardSize] + "/"; 
			// Only the smallest size ships its board as png.
			boardBitmap = loadBitmap(context, sizeName + "board." + (boardSize == 0 ? "png" : "jpg"));
			selectedBitmap = loadBitmap(context, sizeName + "selected.png");
			selectedAltBitmap = loadBitmap(context, sizeName + "selected2.png");
			for (int i = 0; i < imageSetCount; i++) {
				for (int j = 8; j < 24; j++) {
					pieceBitmaps[i][j] = loadBitmap(context, sizeName + imageNames[i][j] + ".png");
				}
			}
			// Size 0 has no toolbar assets. toolbarEdge stays null and edgeSize 0 keeps the
			// toolbar from being drawn or hit.
			if (toolbarHeights[boardSize] > 0) {
				String toolbarName = toolbarHeights[boardSize] + "/";
				toolbarEdge = loadBitmap(context, toolbarName + "toolbar.png");
				for (int i = 0; i < toolNames.length; i++) {
					for (int j = 0; j < 3; j++) {
						toolbarBitmaps[i][j] = loadBitmap(context, toolbarName + toolNames[i] + "_" + j + ".png");
					}
				}
			}
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		
		// Bitmaps for highlighting rows and columns
		selectRowShade = Bitmap.createBitmap(boardBitmap.getWidth(), cellSize, Bitmap.Config.ARGB_8888);
		selectRowShade.eraseColor(0x80FFFF80);
		selectColumnShade = Bitmap.createBitmap(cellSize, boardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		selectColumnShade.eraseColor(0x80FFFF80);
		hintRowShade = Bitmap.createBitmap(boardBitmap.getWidth(), cellSize, Bitmap.Config.ARGB_8888);
		hintRowShade.eraseColor(0x80FFFFFF);
		hintColumnShade = Bitmap.createBitmap(cellSize, boardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		hintColumnShade.eraseColor(0x80FFFFFF);
		
		bgTileWidth = background.getWidth();
		bgTileHeight = background.getHeight();
		boardLeft = (width - boardBitmap.getWidth()) / 2;
		boardTop = (height - boardBitmap.getHeight()) / 2;
		// The board is 9 files by 10 ranks. Example: 720 px with cellSize 79 gives (720 - 711) / 2
		// = 4.
		marginX = (width - cellSize * 9) / 2;
		marginY = (height - cellSize * 10) / 2;
		
		int selectMargin = (cellSize - selectedBitmap.getWidth()) / 2;
		// Board squares sit at files 3..11 and ranks 3..12 of the 16-wide grid, so file 0 of the
		// grid lies three cells left of the board. originX further centers the selection bitmap in
		// a cell.
		shadeX = marginX - cellSize * 3;
		shadeY = marginY - cellSize * 3;
		originX = shadeX + selectMargin;
		originY = shadeY + selectMargin;
		
		for (int i = 0; i < 256; i++) {
			randomOffsets[i] = random.nextInt(24);
		}
		
		textPaint.setColor(highlightColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		
		Rect textBounds = new Rect();
		// textTop is negative (above the baseline). The text rows are placed from these two
		// bounds.
		textPaint.getTextBounds("诸葛亮 (2400)", 0, 10, textBounds);
		textTop = textBounds.top;
		textBottom = textBounds.bottom;
		Log.d("Draw", "textTop = " + textTop + ", textBottom = " + textBottom);
		
		getHolder().addCallback(this);
		// The draw thread starts here but idles until surfaceCreated.
		new Thread(this).start();
	}
	
	private Bitmap pieceBitmap(int pc, int sq) {
		// Rotated sets pick the angle stored for the display square.
		return imageSet < imageSetCount ? pieceBitmaps[imageSet][pc] : rotatedBitmaps[pc][randomOffsets[sq]];
	}
	
	private Bitmap loadBitmap(Context context, String fileName) throws IOException {
		InputStream in = context.getAssets().open(fileName);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		// Both axes use viewWidth/sourceWidth, so the aspect ratio is kept.
		return sourceWidth != viewWidth ?
				Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * viewWidth / sourceWidth, 
						bitmap.getHeight() * viewWidth / sourceWidth, true) 
				: bitmap;
	}
	
	private static Bitmap tint(Bitmap bitmap, boolean darken) {
		Bitmap tintedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);
		new Canvas(tintedBitmap).drawBitmap(bitmap, 0, 0, darken ? darkenPaint : lightenPaint);
		return tintedBitmap;
	}
	
	private void drawPiece(Canvas c, Bitmap b, int sq) {
		sq = toDisplayIndex(sq);
		c.drawBitmap(b, originX + cellSize * Position.fileX(sq), originY + cellSize * Position.rankY(sq), 
				null);
	}
	
	/**
	 * Draw a single chess board frame according to the specified board state. 
	 * @param c canvas
	 * @param state board state
	 * @return true if no animation step is left
	 */
	private boolean drawFrame(Canvas c, BoardState state) {
		int i, j;	
		
		// Draw background
		for (i = 0; i < viewWidth; i+= bgTileWidth) {
			for (j = 0; j < viewHeight; j+= bgTileHeight) {
				c.drawBitmap(background, i, j, null);
			}
		}
		c.drawBitmap(boardBitmap, boardLeft, boardTop, null);
		
		// Draw pieces
		for (int sq = 0; sq < 256; sq++) {
			int pc = state.pieces[sq];
			// While sliding, the source square is skipped because the moving piece is drawn on
			// top. Otherwise the marked king square is skipped and drawn later.
			if (Position.inBoard(sq) && (state.moveFrames == 0 ? sq != state.kingSq : sq != state.fromSq) && pc > 0) {
				drawPiece(c, pieceBitmap(pc, toDisplayIndex(sq)), sq);
			}
		}
		
		// Draw hidden pieces
		if (showHiddenPieces) {
			for (i = 0; i < 4; i++) {
				// Rows 0,1 above the board and 13,14 below it, offset by half a cell.
				int row = (i < 2 ? i - 3 : i + 8) + 3;
				int baseY = originY + cellSize / 2 + cellSize * row;
				for (j = 0; j < 8; j++) {
					int pc = state.slots[i][j];
					if (pc != 0) {
						int baseX = originX + cellSize / 2 + cellSize * (j + 3);
						c.drawBitmap(pieceBitmap(pc, Position.squareAt(j + 3, row)), baseX, baseY, null);
					}
				}
			}
		}
		
		c.drawText(topText, viewWidth / 2, marginY - cellSize / 2 - textBottom, textPaint);
		
		c.drawText(middleText, viewWidth / 2, viewHeight - marginY + cellSize / 2 - textTop, textPaint);
		
		c.drawText(bottomText, viewWidth / 2, viewHeight - marginY + cellSize / 2 - textTop * 2 + textBottom, textPaint);
		
		// Draw ToolBar
		if (toolbarVisible && edgeSize > 0) {
			// Draw edges on the top and on the bottom
			for (i = 0; i < viewWidth; i += edgeSize) {
				c.drawBitmap(toolbarEdge, i, 0, null);
				c.drawBitmap(toolbarEdge, i, viewHeight - edgeSize, null);
			}
			
			// Draw ToolBar
			for (i = 0; i < 10; i ++) {
				int x = toolInset + toolSlotWidth * (i % 5);
				int y = i < 5 ? viewHeight - edgeSize : 0;
				int index = state.options.values[i]; // The tool bitmap index
				int variant = state.options.index == i ? 2 : (state.options.flags[i] ? 1 : 0);
				c.drawBitmap(toolbarBitmaps[index][variant], x, y, null);
			}
		}
		
		if (state.moveFrames > 0) {
			// Draw animated piece moves
			int pc = state.pieces[state.fromSq];
			int fromSq = toDisplayIndex(state.fromSq);
			int toSq = toDisplayIndex(state.toSq);
			// Linear interpolation in eighths, multiplied by cellSize before dividing to keep
			// precision. moveFrames counts down from 7, so the piece is drawn 1/8 to 7/8 of the
			// way along.
			int animatedX = (Position.fileX(fromSq) * state.moveFrames + Position.fileX(toSq) * 
					(8 - state.moveFrames)) * cellSize;
			animatedX = originX + animatedX / 8;
			int animatedY = (Position.rankY(fromSq) * state.moveFrames + Position.rankY(toSq) * 
					(8 - state.moveFrames)) * cellSize;
			animatedY = originY + animatedY / 8;
			c.drawBitmap(pieceBitmap(pc, fromSq), animatedX, animatedY, null);
			// On the last frame the move is committed, so later frames draw the piece in place.
			if (--state.moveFrames == 0) {
				// Update pieces when an animated move ends
				state.pieces[state.toSq] = state.pieces[state.fromSq];
				state.pieces[state.fromSq] = 0;
				// kingSq is nonzero only when showPosition found the checked king. That starts
				// 20 shake frames.
				if (state.kingSq > 0) {
					// If a king is marked, trigger a shaking animation
					state.shakeFrames = 20;
				}
				// The moved piece keeps roughly its angle on the destination square.
				shiftRandomOffset(fromSq, toSq);
			}
			computeSlots(state);
			return false;
		}
		else if (state.shakeFrames > 0) {
			// Draw the shaking king animation
			int sq = toDisplayIndex(state.kingSq);
			int shakeX = originX + cellSize * Position.fileX(sq);
			int shakeY = originY + cellSize * Position.rankY(sq);
			// The offset is shakeFrames/2 px, and its sign flips every two frames. Example: 20
			// gives +10, 19 and 18 give -9, 17 gives +8, shrinking toward 0.
			shakeX += state.shakeFrames / 2 * (state.shakeFrames / 2 % 2 == 0 ? 1 : -1);
			c.drawBitmap(pieceBitmap(state.kingPiece, sq), shakeX, shakeY, null);
			state.shakeFrames--;
			return false;
		}
		else if (state.flashSign != 0) {
			// Draw the marked king, skipped by the piece loop, and flashing selection marks
			if (state.kingSq > 0) {
				drawPiece(c, pieceBitmap(state.kingPiece, toDisplayIndex(state.kingSq)), state.kingSq);
			}
			drawPiece(c, selectedAltBitmap, state.flashSign > 0 ? state.fromSq : state.toSq);
			try {
				// Each flash frame holds for 256 ms on the draw thread. flashSign only flips and
				// never reaches 0, so flashing continues until a new state replaces it.
				Thread.sleep(256);
			}
			catch (InterruptedException ex) {
				// do nothing
			}
			state.flashSign = -state.flashSign;
			return false;
		}
		
		// Draw the marked king
		if (state.kingSq > 0) {
			drawPiece(c, pieceBitmap(state.kingPiece, toDisplayIndex(state.kingSq)), 
					state.kingSq);
		}
		
		// Draw selection marks or shadows
		if (state.selected == 0) {
			// If no piece selected, draw select marks for the last move
			if (state.fromSq > 0) {
				drawPiece(c, selectedBitmap, state.fromSq);
			}
			if (state.toSq > 0) {
				drawPiece(c, selectedBitmap, state.toSq);
			}
		}
		else {
			drawPiece(c, selectedBitmap, state.selected);
			
			// Highlight rows and columns if necessary
			if (Boolean.FALSE && highlightEnabled) {
				int sq = toDisplayIndex(state.selected);
				c.drawBitmap(selectRowShade, boardLeft, shadeY + Position.rankY(sq) * cellSize, null);
				c.drawBitmap(selectColumnShade, shadeX + Position.fileX(sq) * cellSize, boardTop, null);
			}
		}
		
		// Draw hint shadows if necessary
		if (state.hintSq > 0) {
			int sq = toDisplayIndex(state.hintSq);
			c.drawBitmap(hintRowShade, boardLeft, shadeY + Position.rankY(sq) * cellSize, null);
			c.drawBitmap(hintColumnShade, shadeX + Position.fileX(sq) * cellSize, boardTop, null);
		}
		return true;
	}

	/**
	 * Shift a random position offset after a move has been taken. 
	 * @param sq1 drawing position of the source square
	 * @param sq2 drawing position of the destination square
	 */
	private void shiftRandomOffset(int sq1, int sq2) {
		if (imageSet >= imageSetCount) {
			// Moves the angle by -2..+2 steps. Adding 24 keeps it non-negative, e.g. (0 - 2 + 24)
			// % 24 = 22.
			randomOffsets[sq2] = (randomOffsets[sq1] + random.nextInt(5) - 2 + 24) % 24;
		}
	}

	/**
	 * Change a position index to drawing index; if board flipped, the returned value will
	 * be a board-symmetrical position index.
	 * @param sq position index
	 * @return drawing position
	 */
	private int toDisplayIndex(int sq) {
		return flipped ? Position.flipSquare(sq) : sq;
	}
	
	abstract void onSelectionCleared();
	
	/**
	 * Shift a random position offset after a move has been taken. 
	 * @param mv move value
	 */
	final void updateOffsetAt(int mv) {
		shiftRandomOffset(toDisplayIndex(Position.moveSrc(mv)), toDisplayIndex(Position.moveDst(mv)));
	}
	
	abstract void onToolbarClick(int index, boolean released);
	
	/**
	 * Show the position, with animations if requested; the frames are drawn by the
	 * view's own thread.
	 * @param pos position data of the chess game
	 * @param selected the marked square
	 * @param mv drawing move (0 = unspecified, the last move of the position is used)
	 * @param hint hint square
	 * @param animated if the drawing should be animated
	 * @param options toolbar state
	 */
	final void showPosition(Position pos, int selected, int mv, int hint, boolean animated, UserOptions options) {
		Log.d("Draw", "\tat " + new Throwable().getStackTrace()[1]);
		BoardState state = new BoardState();
		// The draw thread mutates this copy, not the position.
		System.arraycopy(pos.squares, 0, state.pieces, 0, 256);
		state.selected = selected;
		int move = mv;
		if (move == 0) {
			// With mv 0 the position needs at least one move.
			move = pos.moves[pos.moveNum - 1];
		}
		state.fromSq = Position.moveSrc(move);
		state.toSq = Position.moveDst(move);
		state.hintSq = hint;
		state.options = options;
		
		if (!animated) {
			computeSlots(state);
			pendingState.set(state);
		}
		else {
			if (pos.inCheck()) {
				// Finds the king of the side to move. kingSq stays 0 if it is absent.
				int cp = Position.sideTag(pos.sideToMove);
				state.kingSq = 0;
				state.kingPiece = cp + 7;
				for (int sq = 0; sq < 256; sq ++) {
					if (state.pieces[sq] == cp) {
						state.kingSq = sq;
						break;
					}
				}
			}
			if (mv == 0) {
				// Rewinds the last move on the copy, so the slide replays it with the captured
				// piece restored.
				state.pieces[state.fromSq] = state.pieces[state.toSq];
				state.pieces[state.toSq] = (byte) (pos.capturedPieces[pos.moveNum - 1]);
				state.moveFrames = 7;
			}
			else {
				state.flashSign = 1;
			}
			computeSlots(state);
			pendingState.set(state);
			// Waits up to 16 × 16 ms for the slide, and only while the surface exists.
			for (int i = 0; i < 16 && surfaceReady; i++) {
				if (state.moveFrames <= 0) {
					break;
				}
				try {
					Thread.sleep(16);
				}
				catch (InterruptedException ex) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Use piece slots and limits to calculate positions of hidden pieces.
	 */
	private void computeSlots(BoardState state) {
		int[] numPieces = new int[24];
		int i, j, k, pc;
		for (k = 16; k < 24; k ++) {
			numPieces[k] = 0;
		}
		for (k = 0; k < 256; k ++) {
			pc = state.pieces[k];
			if (pc > 0) {
				numPieces[pc] ++;
			}
		}
		for (i = 0; i < 4; i ++) {
			// Flipping swaps which side's areas appear on top.
			j = flipped ? 3 - i : i;
			for (k = 0; k < 8; k ++) {
				pc = pieceSlots[j][k];
				// Example: five pawn slots have limits 0..4. With 3 pawns on the board, only the
				// slots with limits 3 and 4 show, i.e. the 2 pieces off the board.
				state.slots[i][k] = numPieces[pc] <= pieceLimits[j][k] ? pc : 0;
			}
		}
	}

	/**
	 * Night mode darkens all bitmaps and the text color; leaving it lightens them again.
	 * @param night true if night mode is applied
	 */
	final void setNightMode(boolean night) {
		// A repeated call is a no-op, so tints never stack in one direction.
		if (nightMode != night) {
			nightMode = night;
			long startTime = System.currentTimeMillis();
			background = tint(background, night);
			boardBitmap = tint(boardBitmap, night);
			selectedBitmap = tint(selectedBitmap, night);
			selectedAltBitmap = tint(selectedAltBitmap, night);
			for (int i = 0; i < imageSetCount; i ++) {
				for (int j = 8; j < 24; j ++) {
					pieceBitmaps[i][j] = tint(pieceBitmaps[i][j], night);
				}
			}
			if (rotatedBitmaps != null) {
				for (int i = 8; i < 24; i ++) {
					for (int j = 0; j < 24; j ++) {
						rotatedBitmaps[i][j] = tint(rotatedBitmaps[i][j], night);
					}
				}
			}
			if (toolbarEdge != null) {
				toolbarEdge = tint(toolbarEdge, night);
				for (int i = 0; i < toolNames.length; i ++) {
					for (int j = 0; j < 3; j++) {
						toolbarBitmaps[i][j] = tint(toolbarBitmaps[i][j], night);
					}
				}
			}
			selectRowShade = tint(selectRowShade, night);
			selectColumnShade = tint(selectColumnShade, night);
			hintRowShade = tint(hintRowShade, night);
			hintColumnShade = tint(hintColumnShade, night);

			if (night) {
				// The 0xfefefe mask drops each channel's low bit so the shift cannot bleed into
				// the neighbor. The halved channels stay at or below 0x7F, so doubling back cannot
				// overflow.
				highlightColor = (highlightColor & 0xff000000) | ((highlightColor & 0xfefefe) >> 1);
			}
			else {
				highlightColor = (highlightColor & 0xff000000) | ((highlightColor & 0xffffff) << 1);
			}
			textPaint.setColor(highlightColor);
			
			Log.d("Draw", "Lighten or Darken Bitmaps OK: " + (System.currentTimeMillis() - startTime) + "ms");
		}
	}
	
	abstract boolean onPieceMove(int sq, int action, boolean highlightChanged);
	
	/**
	 * Change image set; sets beyond the loaded ones use rotated piece bitmaps, which
	 * are built on first use.
	 * @param flag image set flag 
	 */
	final void setImageSet(int flag) {
		if (flag >= imageSetCount && rotatedBitmaps == null) {
			long startTime = System.currentTimeMillis();
			// Pieces are laid on a 4x4 sheet with pitch bw1, wider than bw so rotated neighbors do
			// not overlap.
			int bw = selectedBitmap.getWidth();
			double bw0 = bw * 0.5;
			double bw1 = bw + (Math.sqrt(2) - 1) * bw0;
			double bw4 = (bw1 * 3) + bw;
			int iw = (int) Math.ceil(bw4);

			Bitmap bitmap = Bitmap.createBitmap(iw, iw, Bitmap.Config.ARGB_8888);
			Bitmap[] pieces = pieceBitmaps[imageSetCount - 1];
			Canvas c = new Canvas(bitmap);
			for (int i = 0; i < 4; i ++) {				
				float baseY = (float) (i * bw1);
				for (int j = 0; j < 4; j ++) {
					int pc = i * 4 + j + 8;
					c.drawBitmap(pieces[pc], (float) (j * bw1), baseY, null);
				}
			}
			
			Bitmap[][] rotated = new Bitmap[24][24];
			for (int i = 0; i < 24; i ++) {
				double angle = i * 0.2617993877991494; // PI / 12
				double sin = Math.sin(angle);
				double cos = Math.cos(angle);
				double dx, dy;
				
				// The rotated copy is the bounding box of the turned sheet. dx/dy move rotated
				// coordinates into it, with one branch per 90-degree quarter (six steps each).
				if (i < 6) {
					dx = bw4 * sin;
					dy = 0;
				}
				else if (i < 12) {
					dx = bw4 * (sin - cos);
					dy = -bw4 * cos;
				}
				else if (i < 18) {
					dx = -bw4 * cos;
					dy = -bw4 * (sin + cos);
				}
				else {
					dx = 0;
					dy = -bw4 * sin;
				}
				// Turns each rotated cell center into the top-left corner of a bw by bw crop.
				dx -= bw0;
				dy -= bw0;
				
				Matrix matrix = new Matrix();
				matrix.setRotate(i * 15);
				Bitmap ibitmap = Bitmap.createBitmap(bitmap, 0, 0, iw, iw, matrix, true);
				for (int j = 0, sq = 8; j < 4; j ++) {
					double baseY = j * bw1 + bw0;
					for (int k = 0; k < 4; k ++, sq ++) {
						double baseX = k * bw1 + bw0;
						double x = dx + baseX * cos - baseY * sin;
						double y = dy + baseX * sin + baseY * cos;
						rotated[sq][i] = Bitmap.createBitmap(ibitmap, (int) x, (int) y, bw, bw);
					}
				}
			}
			rotatedBitmaps = rotated;
			Log.d("Draw", "Init Rotated Bitmaps OK: " + (System.currentTimeMillis() - startTime) + "ms");
		}
		// Set last, so the draw thread never picks a rotated set before it is filled.
		imageSet = flag;
	}
	
	/**
	 * Triggered when the user made some input on the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int i, x, y, sq, index;
		boolean changed = false;
		int action = event.getAction();
		// Only ACTION_DOWN (0), ACTION_UP (1) and ACTION_MOVE (2) pass.
		if (action > 2) {
			return true; // only down, up and move are handled
		}
		x = (int) event.getX();
		y = (int) event.getY();
		if (toolbarVisible) {
			// The top edge holds tools 5..9 and the bottom 0..4. The clamp puts the leftover
			// right-hand pixels into slot 4.
			index = y < edgeSize ? 5 : (y >= viewHeight - edgeSize ? 0 : -1);
			if (index >= 0) {
				index += IntUtils.clamp(0, x / toolSlotWidth, 4);
				if (action == MotionEvent.ACTION_DOWN) {
					onToolbarClick(index, false);
				}
				else if (action == MotionEvent.ACTION_UP) {
					onToolbarClick(index, true);
				}
				return true;
			}
			else if (action == MotionEvent.ACTION_UP) {
				// Releasing outside the toolbar reports -1.
				onToolbarClick(-1, true);
			}
		}
		if (x < marginX || y < marginY || x >= viewWidth - marginX
				|| y >= viewHeight - marginY) {
			if (selectedPos > 0) {
				selectedPos = 0;
				onSelectionCleared();
			}
			return true;
		}
		x = (x - marginX) / cellSize;
		y = (y - marginY) / cellSize;
		x = IntUtils.clamp(0, x, 8);
		y = IntUtils.clamp(0, y, 9);
		i = Position.squareAt(x + 3, y + 3);
		
		// The highlighted square follows the finger while pressed and clears on release.
		if (highlightEnabled) {
			if (action == MotionEvent.ACTION_UP) {
				if (selectedPos != 0) {
					selectedPos = 0;
					changed = true;
				}
			}
			else {
				if (i != selectedPos) {
					selectedPos = i;
					changed = true;
				}
			}				
		}
		// Converts back to a board index before reporting.
		sq = toDisplayIndex(i);
		if (!onPieceMove(sq, action, changed) && changed) {
			onSelectionCleared();
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	@Override
	public void run() {
		long homeTime = 0, waitTime, nowTime;
		while (running) {
			if (!surfaceReady) {
				try {
					Thread.sleep(16);
				}
				catch (InterruptedException ex) {
					// do nothing
				}
				continue;
			}
			
			nowTime = System.currentTimeMillis();
			// Paces frames at least 16 ms apart.
			if ((waitTime = homeTime + 16 - nowTime) > 0) {
				try {
					Thread.sleep(waitTime);
				}
				catch (InterruptedException ex) {
					// do nothing
				}
			}
			
			homeTime = System.currentTimeMillis();
			BoardState state = pendingState.get();
			if (state != null) {
				Canvas c = getHolder().lockCanvas();
				if (c != null) {
					if (drawFrame(c, state)) {
						// compareAndSet keeps a state posted during this frame from being dropped.
						pendingState.compareAndSet(state, null);
					}
					getHolder().unlockCanvasAndPost(c);
				}
			}
		}
	}
}
