/*
 * Runs the Chinese chess game screen. It sets up the board view, sounds and preferences, extracts
 * and launches an external UCCI engine process, and links user moves, engine replies and server or
 * Weibo requests. User moves enter through makeMove, which checks mate, repetition and draw rules
 * and then calls maybeStartEngine. requestEngineMove writes position and go commands to the
 * engine, and handleEngineLine turns its bestmove reply back into a played move or a hint. Shared
 * fields such as mode, gameResult, engineState and the draw-offer flags decide which menu and
 * toolbar actions are enabled, while saveState persists settings and the move list and then shuts
 * the engine down.
 */
package com.syviria.xqwdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mirezo.util.StreamUtils;
import com.common.util.StringUtils;
import com.syviria.chess.MoveCodec;
import com.syviria.util.Cpu;
import com.syviria.xqwdroid.data.Account;
import com.syviria.xqwdroid.data.Levels;
import com.syviria.xqwdroid.data.Quotes;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;

/**
 * Implements DialogHost so the helper listeners can get themed builders and dialogs through
 * createBuilder and getDialog.
 */
public class GameActivity extends Activity implements
		DialogHost {
	// Game Modes
	private static final int[] engineSides = { 1, 0, 1, -1 };

	// CPU Type
	private static final String[] abiSuffixes = { "", "", "_x86", "_mips" };

	// Sounds
	private static final int[] soundResIds = { R.raw.click, R.raw.illegal,
		R.raw.move, R.raw.move2, R.raw.capture, R.raw.capture2, R.raw.check,
		R.raw.check2, R.raw.win, R.raw.draw, R.raw.loss };
	// Engine: Opponents
	static final String[] opponentNames = { "太史慈", "许褚", "张飞", "甘宁", "徐晃",
		"魏延", "黄盖", "张辽", "关羽", "程普", "曹仁", "赵云", "吕蒙", "贾诩", "法正",
		"鲁肃", "荀彧", "徐庶", "陆逊", "郭嘉", "庞统", "周瑜", "司马懿", "诸葛亮" };
	/**
	 * Arena search budget per opponent index: requestEngineMove sends 1 << searchBits[i] nodes, so
	 * the first opponent gets 256 nodes and the last 2^26 = 67,108,864. Its 24 entries line up
	 * with opponentNames.
	 */
	private static final int[] searchBits = { 8, 8, 8, 9, 9, 10, 10, 11, 12,
		13, 14, 15, 16, 17, 18, 18, 19, 20, 21, 22, 23, 24, 25, 26 };
	/**
	 * Per-opponent index into randomnessNames, used for the engine's randomness option in arena
	 * games; the values here run from 1 to 4, so entry 0 is never chosen.
	 */
	private static final int[] randomnessIndex = { 4, 3, 2, 3, 2, 3, 2, 2, 2, 2, 2,
		2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Option values sent after setoption randomness; puzzle and level games use the literal values
	 * none, medium or small instead.
	 */
	private static final String[] randomnessNames = { "tiny", "small", "medium",
		"large", "huge" };
	// UI
	private static final int[] radioIds = { R.id.radio_red, R.id.radio_black,
		R.id.radio_puzzle, R.id.radio_pvp };
	/**
	 * Indexed by gameResult: 0 in progress, 1 the user won, 2 draw, 3 the user lost; the same
	 * coding holds throughout the class.
	 */
	private static final String[] resultTexts = { "正在挑战", "打败了", "逼平了", "输给了" };
	/**
	 * Indexed by the red-side result built in shareResult: 1 red wins, 2 draw, 3 black wins; index
	 * 0 adds nothing.
	 */
	private static final String[] colorTexts = { "", "(红胜)", "(和局)", "(黑胜)" };
	/**
	 * Indexed by level, so level runs from 0 to 7.
	 */
	private static final String[] levelNames = { "傻瓜", "菜鸟", "新手", "入门", "业余",
		"专业", "大师", "特级大师" };
	/**
	 * First index is the user's colour in level games (0 red, 1 black, matching mode), second is
	 * the handicap; two-player sharing always uses row 0.
	 */
	private static final String[][] handicapTexts = {
		{ "", "让单马", "让双马", "让九子" }, { "", "被让单马", "被让双马", "被让九子" } };
	/**
	 * One-element holder for the feedback address, loaded from and saved to the email preference
	 * and handed to GameServer.sendEmails.
	 */
	String[] emails = new String[1];
	/**
	 * Login state filled from preferences in onCreate; an empty accessToken means no Weibo login,
	 * which shareGame and the settings dialog both check.
	 */
	Account account = new Account();

	// Sounds
	private int[] soundIds = new int[11];
	/**
	 * Picks a random quote for the quote dialog.
	 */
	Random random = new Random();
	// Preferences
	boolean statusBar, keepScreenOn;
	/**
	 * User settings loaded in onCreate and written back by saveState.
	 */
	boolean animationOn, soundOn, allowResign, gameoverAlert, autoSelect;
	/**
	 * When true, games are played against ranked arena opponents with server-side records;
	 * otherwise mode selects the kind of game.
	 */
	boolean arenaMode;
	/**
	 * mode 0 means the user plays red, 1 black, 2 puzzle, 3 two players; level is engine strength
	 * for modes 0 and 1; handicap indexes Position.startupFens; weiboAlert is the highest
	 * gameResult for which sharing is offered.
	 */
	int mode, level, handicap, weiboAlert;
	// Game Levels
	int score, boothLevel;

	// Arena Only
	int arenaPoints;
	/**
	 * opponentIndex selects the arena opponent in every per-opponent table, so it has to stay
	 * below opponentNames.length.
	 */
	int opponentIndex, spareCounter, rating;
	/**
	 * When false, arena undos against opponent index 6 and up go to the server as a retract
	 * request instead of being done locally.
	 */
	boolean unlimitedRetract;
	// Engine State
	int engineState, armedTool = -1;
	/**
	 * 0 while playing, then 1, 2 or 3 for user win, draw or loss; a nonzero value blocks most game
	 * actions.
	 */
	int gameResult;
	/**
	 * lastMoveTime stamps the latest engine request so replies are held to at least 250 ms;
	 * lastHintTime throttles both puzzle hints and arena undos.
	 */
	long lastMoveTime, lastHintTime;
	/**
	 * Board square the user has picked, 0 for none; cleared after every move and every reset.
	 */
	int selectedSquare;

	/**
	 * Created in onCreate only after the screen size check and the engine launch succeed, so it
	 * stays null if either fails.
	 */
	BoardView board;
	private SoundPool soundPool;
	SharedPreferences prefs;
	/**
	 * Board image loaded from template.png, used to render a shared position.
	 */
	Bitmap template;

	/**
	 * The live game; moves[1..moveNum-1] hold the moves played, so moveNum 1 means no moves yet.
	 */
	Position position = new Position();

	/**
	 * Count of outstanding background tasks; while positive, isBusy blocks menu actions and the
	 * back key.
	 */
	int pendingTasks;
	// Play vs. Computer Only
	private boolean engineOffersDraw, myDrawOffer;
	// Connections
	View engineView;
	/**
	 * Created on the UI thread in onCreate before the engine reader thread starts; schedules the
	 * engine timeout check.
	 */
	Handler handler;

	/**
	 * Standard input of the engine process, set in onCreate; sendEngineCommand needs it to be set.
	 */
	private PrintWriter engineWriter;

	/**
	 * Rebuilt by configureToolbar on each refresh and handed to the board view.
	 */
	UserOptions toolbar;

	/**
	 * Renders a score in hundredths with two decimals in the default locale, e.g. 1234 gives
	 * 12.34.
	 */
	static String formatScore(int score) {
		return String.format(Locale.getDefault(), "%.2f", score / 100.0);
	}

	/**
	 * Flushes after every line so the engine sees each command at once.
	 */
	private void sendEngineCommand(String command) {
		engineWriter.println(command);
		engineWriter.flush();
	}

	// Engine Common
	private void refreshBoard(boolean makeSound) {
		// Toolbar state is recomputed first so button enablement matches the position being drawn;
		// animation runs only when both makeSound and animationOn are true.
		configureToolbar();
		board.showPosition(position, selectedSquare, 0, 0, makeSound
				&& animationOn, toolbar);
	}

	/**
	 * Builds the space-separated move list, with a trailing space, used to save a game locally and
	 * to suspend arena games. Puzzles and finished games yield an empty string, so they are not
	 * resumed.
	 */
	private String getMoveList() {
		StringBuilder movelist = new StringBuilder();
		if (mode != 2 && gameResult == 0) {
			for (int i = 1; i < position.moveNum; i ++) {
				movelist.append(MoveCodec.encode(position.moves[i]));
				movelist.append(' ');
			}
		}
		return movelist.toString();
	}

	private boolean isBusy() {
		// && binds tighter than ||: busy when any task is pending, or in the arena while the
		// engine is not idle.
		return pendingTasks > 0 || arenaMode && engineState != 0;
	}

	/**
	 * Toolbar values 2 to 4 are action codes understood by handleMenuAction and flags 1, 3 and 4
	 * are enabled states; there are separate layouts for the arena, puzzles and the other modes.
	 */
	private void configureToolbar() {
		toolbar = new UserOptions(armedTool);
		int button2Action;
		int button3Action;
		int button4Action;
		boolean button1Enabled;
		boolean button3Enabled;
		boolean button4Enabled;
		if (arenaMode) {
			// In the arena the last button resigns (4) while playing and moves on to the next game
			// (8) once there is a result.
			if (gameResult == 0) {
				button1Enabled = position.moveNum > 1;
				button4Action = 4;
			} else {
				button1Enabled = false;
				button4Action = 8;
			}
			button2Action = 2;
			button3Action = 3;
			button3Enabled = gameResult == 0;
			button4Enabled = true;
		} else if (mode == 2) {
			// Puzzle hint button: 2 after a pass, 6 while unsolved below level 200, else 5; all
			// three share one case in handleMenuAction, which picks hint or share from the same
			// conditions. For example gameResult 3 at level 10 gives 5.
			button2Action = gameResult == 1 ? 2 : gameResult == 0
					&& boothLevel < 200 ? 6 : 5;
			button3Action = 7;
			button4Action = 8;
			button1Enabled = position.moveNum > 1;
			button3Enabled = position.moveNum > 1;
			// Next-level button is enabled only when a higher unlocked level exists, e.g.
			// boothLevel 4 with maxLevel 5.
			button4Enabled = boothLevel < maxLevel();
		} else {
			button1Enabled = position.moveNum > 1;
			// Draw and resign buttons need an idle engine and an unfinished game.
			button3Enabled = engineState == 0 && gameResult == 0;
			button4Enabled = button3Enabled;
			button2Action = 2;
			button3Action = 3;
			button4Action = 4;
		}
		toolbar.values[2] = button2Action;
		toolbar.values[3] = button3Action;
		toolbar.values[4] = button4Action;
		toolbar.flags[1] = button1Enabled;
		toolbar.flags[3] = button3Enabled;
		toolbar.flags[4] = button4Enabled;
	}

	private void maybeStartEngine() {
		// engineSides maps mode to the engine's side: black (1) when the user plays red, red (0)
		// when the user plays black, black in puzzles, and -1 in two-player mode, which never
		// matches so the engine never moves there. EngineMoveRunnable runs synchronously here.
		if (position.sideToMove == engineSides[mode]) {
			new EngineMoveRunnable(this).run();
		}
	}

	/**
	 * Offers quit, main menu or cancel.
	 */
	private void confirmQuit() {
		createBuilder().setTitle("象棋巫师").setMessage("真的要退出吗？").setPositiveButton("退出",
				new QuitClickListener(this)).setNeutralButton("主菜单",
				new MainMenuClickListener(this))
				.setNegativeButton("取消", null).show();
	}

	@Override
	public final Dialog getDialog() {
		// Every dialog from here gets the shared show and dismiss listeners and cannot be closed
		// by touching outside it.
		Dialog dialog = new Dialog(this);
		dialog.setOnShowListener(showListener);
		dialog.setOnDismissListener(dismissListener);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	final void showMessage(String message) {
		showToast(message, false);
	}

	final void showConfirm(String message, final Runnable okTask,
			final Runnable cancelTask) {
		// OK runs okTask through ConfirmOkListener; cancelling with back runs cancelTask, which
		// callers often pass as null.
		createBuilder().setTitle("象棋巫师")
				.setMessage(message).setPositiveButton("确定",
				new ConfirmOkListener(this, okTask)).setNegativeButton("取消",
				new CancelClickListener(this))
				.setOnCancelListener(new CancelCallbackListener(cancelTask))
				.show();
	}

	final void showTitledMessage(String message, String title) {
		createBuilder().setTitle(title)
				.setMessage(message).setPositiveButton("确定", null).show();
	}

	final void showToast(String message, boolean longDuration) {
		Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT).show();
	}

	final void setKeepScreenOn(boolean value) {
		keepScreenOn = value;
		// The mask limits the change to FLAG_KEEP_SCREEN_ON, so a value of 0 clears only that
		// flag.
		getWindow().setFlags(
				value ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Applies move m and settles the game. It returns false when the move is not legal here, or
	 * when the position rejects it, which also plays the illegal sound. On success it checks mate,
	 * repetition, bare material and the natural move limit, each of which ends the game via
	 * showResult; otherwise it redraws, plays a sound and passes the turn to the engine.
	 * fromEngine tells whose move it was, which decides the result direction and the sound
	 * variant.
	 */
	final boolean makeMove(int m, boolean fromEngine) {
		if (!position.isLegalMove(m)) {
			return false;
		}
		if (!position.makeMove(m)) {
			playSound(1);
			return false;
		}
		// Without animation the board view needs the moved piece's offset updated directly.
		if (!animationOn) {
			board.updateOffsetAt(m);
		}
		if (!fromEngine) {
			// A user move made after offering a draw turns the offer into engineOffersDraw, which
			// requestEngineMove sends as go draw; any other user move clears a pending engine
			// offer, which declines it.
			if (myDrawOffer) {
				myDrawOffer = false;
				engineOffersDraw = true;
			} else {
				engineOffersDraw = false;
			}
		}
		selectedSquare = 0;
		if (position.isMate()) {
			if (mode == 2) {
				if (fromEngine) {
					gameResult = 3;
					showResult("请再接再厉！", true);
				} else {
					// Score rises only when the user solves the highest unlocked level, so
					// replaying an earlier level unlocks nothing; the new score is committed at
					// once.
					if (boothLevel == score && score < Levels.count) {
						score ++;
						prefs.edit().putInt("score", score).commit();
					}
					gameResult = 1;
					showResult(boothLevel == Levels.count - 1 ? "祝贺你闯过所有关卡！" : "祝贺你过关！",
							true);
				}
			} else {
				if (fromEngine) {
					gameResult = 3;
					showResult("请再接再厉！", true);
				} else {
					gameResult = 1;
					showResult("祝贺你取得胜利！", true);
				}
			}
			return true;
		}
		// repStatus is nonzero when the position repeats; repValue turns it into a signed score
		// where 0 is a plain draw.
		int vlRep = position.repStatus();
		if (vlRep > 0) {
			vlRep = Position.repValue(vlRep);
			if (mode == 2) {
				// In puzzles any repetition ends the attempt: a nonzero value that is negative
				// after a user move or positive after an engine move counts as a pass, and
				// everything else, including 0, fails.
				if (vlRep != 0 && vlRep < 0 != fromEngine) {
					gameResult = 1;
					showResult(boothLevel == Levels.count - 1 ? "祝贺你闯过所有关卡！" : "祝贺你过关！",
							true);
				} else {
					gameResult = 3;
					showResult("请再接再厉！", true);
				}
			} else {
				if (vlRep == 0) {
					gameResult = 2;
					showResult("双方不变作和，辛苦了！", true);
				} else if (vlRep < 0 == fromEngine) {
					gameResult = 3;
					showResult("长打作负，请不要气馁！", true);
				} else {
					gameResult = 1;
					showResult("长打作负，祝贺你取得胜利！", true);
				}
			}
			return true;
		}
		if (position.captured()) {
			// After a capture, scans all 256 square indexes for a piece whose type code in the low
			// three bits is above 2; if no such piece is left on either side the game is drawn.
			boolean hasMaterial = false;
			for (int i = 0; i < 256; i++) {
				if (Position.inBoard(i)
						&& (position.squares[i] & 7) > 2) {
					hasMaterial = true;
					break;
				}
			}
			if (!hasMaterial) {
				gameResult = 2;
				showResult("双方都没有进攻棋子了，辛苦了！", true);
				return true;
			}
		} else if (position.moveNum > 100) {
			boolean captured = false;
			for (int i = 2; i <= 100; i ++) {
				if (position.capturedPieces[position.moveNum - i] > 0) {
					captured = true;
					break;
				}
			}
			if (!captured) {
				gameResult = 2;
				showResult("超过自然限着作和，辛苦了！", true);
				return true;
			}
		}
		// Sound pairs: 2/3 move, 4/5 capture, 6/7 check, the odd index marking an engine move.
		refreshBoard(true);

		if (position.inCheck()) {
			playSound(fromEngine ? 7 : 6);
		} else if (position.captured()) {
			playSound(fromEngine ? 5 : 4);
		} else {
			playSound(fromEngine ? 3 : 2);
		}
		// Hands the turn to the engine when it is its side's move.
		maybeStartEngine();
		return true;
	}

	@Override
	public final AlertDialog.Builder createBuilder() {
		// GameDialogBuilder receives the activity twice, as context and as DialogHost.
		return new GameDialogBuilder(this, this);
	}

	/**
	 * soundIds follows soundResIds order: 0 click, 1 illegal, 2 to 7 the move, capture and check
	 * pairs, 8 win, 9 draw, 10 loss. Nothing plays when sound is off.
	 */
	final void playSound(int soundIndex) {
		if (soundOn) {
			soundPool.play(soundIds[soundIndex], 1, 1, 1, 0, 1);
		}
	}

	final void showWarning(String message) {
		createBuilder().setTitle("警告")
				.setMessage(message).setPositiveButton("退出",
				new QuitWarningListener(this))
				.setOnCancelListener(new WarningCancelListener(this)).show();
	}

	final void showResult(String message, boolean makeSound) {
		refreshBoard(makeSound);
		// gameResult + 7 picks the result sound: 1 gives 8 (win), 2 gives 9 (draw), 3 gives 10
		// (loss), so callers set gameResult before calling.
		playSound(gameResult + 7);
		// Arena results go to the server first; other modes may offer sharing.
		if (arenaMode) {
			postGameOver(message);
		} else {
			showResultShare(message);
		}
	}

	final void loadGame(boolean reload) {
		// Only the initial load has a failure fallback; a reload passes null.
		GameServer.request(this, account, "load", new LoadGameCallback(this,
				reload), reload ? null : new LoadGameFailRunnable(this), false);
	}

	final void resetGame() {
		// Clears offers, result and selection but keeps the position, so undo, restart and startup
		// all call this after changing the position.
		engineOffersDraw = myDrawOffer = false;
		gameResult = 0;
		selectedSquare = 0;
		// States 2 and 3 are searches; setting 1 makes handleEngineLine discard the bestmove that
		// stop produces.
		if (engineState > 1) {
			// Stop a think
			engineState = 1;
			sendEngineCommand("stop");
		}
		maybeStartEngine();
		// The board is flipped only when the user plays black.
		board.flipped = mode == 1;
		refreshBoard(false);
	}

	final void redraw() {
		refreshBoard(false);
	}

	final void handleMenuAction(int action) {
		// Every action is ignored while busy. Codes come from toolbar values and menu items;
		// unknown codes do nothing.
		if (isBusy()) {
			return;
		}
		switch (action) {
			case 0:
				showStart();
				break;
			case 1:
				// Outside the arena undo has no limits.
				if (!arenaMode) {
					undoMove();
					break;
				}
				if (gameResult == 0) {
					// Arena undos share lastHintTime, allowing at most one per 10 seconds.
					if (System.currentTimeMillis() < lastHintTime + 10000) {
						showToast("您悔棋太频繁了,请三思而后行。", true);
						break;
					}
					// From opponent index 6 up, undo goes through a server retract request whose
					// callback handles the cost.
					if (opponentIndex >= 6 && !unlimitedRetract) {
						GameServer.request(this, account, "retract",
								new CostCallback(this), null, true);
						break;
					}
					lastHintTime = System.currentTimeMillis();
					undoMove();
				}
				break;
			case 2:
			case 5:
			case 6:
				// Puzzle hint: allowed once per minute and only with an idle engine; state 2 marks
				// the search as a hint, so the reply is shown rather than played. In every other
				// case this action shares the game.
				if (mode == 2 && gameResult == 0 && boothLevel < 200) {
					if (System.currentTimeMillis() < lastHintTime + 60000) {
						showToast("您只思考了不到一分钟时间，请再多想想吧", true);
						break;
					}
					if (engineState == 0) {
						engineState = 2;
						lastHintTime = System.currentTimeMillis();
						requestEngineMove();
						break;
					}
					showToast("电脑正在思考中，请勿打扰", false);
					break;
				}
				shareGame(false);
				break;
			case 3:
				// Three-way toggle: accept the engine's offer, withdraw the user's own offer, or
				// make an offer that takes effect with the user's next move.
				if (engineOffersDraw) {
					gameResult = 2;
					showResult("双方议和。", false);
					break;
				}
				if (myDrawOffer) {
					myDrawOffer = false;
					showToast("取消提和", false);
					break;
				}
				myDrawOffer = true;
				showToast("请走一着棋，然后等待电脑接受或拒绝提和。如果电脑拒绝提和，则不会理睬，而是继续走棋。",
						true);
				break;
			case 4:
				showConfirm("真的要认输吗？", new RetryRunnable(this), null);
				break;
			case 7:
				restartGame();
				break;
			case 8:
				if (arenaMode) {
					if (gameResult != 0) {
						// After a finished arena game the next opponent is the one matching the
						// current points.
						opponentIndex = getArenaRank();
						newArenaGame();
						break;
					}
					showConfirm("是否放弃这盘棋？", new RetryRunnable(this), null);
					break;
				}
				// Puzzles advance only into unlocked levels; lastHintTime is reset so the first
				// hint on the new level waits a minute.
				if (boothLevel < maxLevel()) {
					boothLevel++;
					lastHintTime = System.currentTimeMillis();
					restartGame();
				}
				break;
			case 9: {
				// Settings controls are filled from current state and read back by
				// SettingsCancelListener when the dialog is cancelled; the return button is wired
				// to CancelClickListener.
				View layout = LayoutInflater.from(this).inflate(R.layout.settings,
						contentParent);
				Spinner spinnerStyle = (Spinner) layout.findViewById(R.id.spinner_style);
				CheckBox checkHighlight = (CheckBox) layout.findViewById(R.id.check_highlight);
				CheckBox checkNightMode = (CheckBox) layout.findViewById(R.id.check_night);
				CheckBox checkCaptures = (CheckBox) layout.findViewById(R.id.check_captures);
				CheckBox checkToolbar = (CheckBox) layout.findViewById(R.id.check_toolbar);
				CheckBox checkStatusBar = (CheckBox) layout.findViewById(R.id.check_status_bar);
				CheckBox checkKeepScreen = (CheckBox) layout.findViewById(R.id.check_keep_screen);
				CheckBox checkAnimation = (CheckBox) layout.findViewById(R.id.check_animation);
				CheckBox checkSound = (CheckBox) layout.findViewById(R.id.check_sound);
				CheckBox checkResign = (CheckBox) layout.findViewById(R.id.check_resign);
				CheckBox checkGameoverAlert = (CheckBox) layout.findViewById(R.id.check_gameover);
				CheckBox checkAutoSelect = (CheckBox) layout.findViewById(R.id.check_auto_select);
				Spinner spinnerWeiboAlert = (Spinner) layout.findViewById(R.id.spinner_weibo_alert);
				Button buttonWeibo = (Button) layout.findViewById(R.id.button_weibo);
				spinnerStyle.setSelection(board.imageSet);
				checkHighlight.setChecked(board.highlightEnabled);
				checkNightMode.setChecked(board.nightMode);
				checkCaptures.setChecked(board.showHiddenPieces);
				checkToolbar.setChecked(board.toolbarVisible);
				checkStatusBar.setChecked(statusBar);
				checkKeepScreen.setChecked(keepScreenOn);
				checkAnimation.setChecked(animationOn);
				checkSound.setChecked(soundOn);
				checkResign.setChecked(allowResign);
				checkGameoverAlert.setChecked(gameoverAlert);
				checkAutoSelect.setChecked(autoSelect);
				spinnerWeiboAlert.setSelection(weiboAlert);
				// Clearing the Weibo login is possible only when a token is stored.
				buttonWeibo.setEnabled(account.accessToken.length() > 0);
				buttonWeibo.setOnClickListener(new ClearWeiboListener(this,
						buttonWeibo));
				// Wrapped in a ScrollView so the whole list can be reached when it is taller than
				// the screen.
				ScrollView scrollView = new ScrollView(this);
				scrollView.addView(layout);
				createBuilder().setView(scrollView).setTitle("设置")
						.setPositiveButton("返回", new CancelClickListener(this))
						.setOnCancelListener(new SettingsCancelListener(this,
								checkHighlight, checkNightMode, spinnerStyle,
								checkCaptures, checkToolbar, checkStatusBar,
								checkKeepScreen, checkAnimation, checkSound,
								checkResign, checkGameoverAlert, checkAutoSelect,
								spinnerWeiboAlert)).show();
				break;
			}
			case 10:
				showTitledMessage(Quotes.texts[random
						.nextInt(Quotes.texts.length)], "名言");
				break;
			case 11:
				GameServer.sendEmails(this, emails);
				break;
			case 12: {
				View layout = LayoutInflater.from(this).inflate(R.layout.about,
						contentParent);
				// The about screen uses a full-screen dialog but still registers the shared show
				// and dismiss listeners.
				Dialog dialog = new Dialog(this,
						android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.setOnShowListener(showListener);
				dialog.setOnDismissListener(dismissListener);
				dialog.setContentView(layout);
				try {
					((TextView) layout.findViewById(R.id.about_text))
							.setText("象棋巫师 Android\n Ver. "
									+ getPackageManager().getPackageInfo(
											getPackageName(), 0).versionName);
				} catch (AndroidException e) {
					// getPackageInfo throws NameNotFoundException, an AndroidException, for an
					// unknown package; for this app's own package it is rethrown unchecked.
					throw new RuntimeException(e);
				}
				layout.findViewById(R.id.about_web).setOnClickListener(
						new AboutClickListener(this));
				layout.findViewById(R.id.about_close).setOnClickListener(
						new AboutCloseListener(this, dialog));
				dialog.show();
				break;
			}
			case 13:
				confirmQuit();
				break;
			default:
				break;
		}
	}

	final void handleEngineLine(String line) {
		// State -1 means the engine has been shut down, so late output is dropped.
		if (engineState == -1) {
			return;
		}
		if (line.startsWith("nobestmove")) {
			engineView.setVisibility(View.GONE);
			engineState = 0;
		} else if (line.startsWith("bestmove ")) {
			engineView.setVisibility(View.GONE);
			// bestmove plus a four-character move needs 13 characters; a shorter line, or the
			// reply to a stopped search in state 1, is discarded.
			if (line.length() < 13 || engineState == 1) {
				engineState = 0;
				return;
			}
			// UCCI coordinates: files 'a'-'i', ranks '0'-'9' from the bottom
			int px1 = line.charAt(9) - 97 + 3;
			int py1 = '9' - line
					.charAt(10) + 3;
			int px2 = line.charAt(11) - 97 + 3;
			int py2 = '9' - line
					.charAt(12) + 3;
			// Example: bestmove h2e2 gives source file 'h' - 97 + 3 = 10 and rank '9' - '2' + 3 =
			// 10, and destination 7, 10; squares outside the board end the search without a move.
			int sqSrc = Position.squareAt(px1, py1);
			int sqDst = Position.squareAt(px2, py2);
			if (!Position.inBoard(sqSrc)
					|| !Position.inBoard(sqDst)) {
				engineState = 0;
				return;
			}
			// Resign and draw flags are read only outside puzzles.
			if (mode != 2) {
				if (line.indexOf(" resign") >= 0) {
					// With resign disabled the flag is ignored and the move is still played.
					if (allowResign) {
						engineState = 0;
						gameResult = 1;
						showResult("电脑认输，祝贺你取得胜利！", false);
						return;
					}
					engineOffersDraw = false;
				} else if (line.indexOf(" draw") >= 0) {
					// engineOffersDraw true here means the search was sent as go draw after the
					// user's offer, so a draw reply accepts it.
					if (engineOffersDraw) {
						engineState = 0;
						gameResult = 2;
						showResult("双方议和。", false);
						return;
					}
					// Otherwise this is the engine's own offer, kept open for the user only when
					// allowResign is on.
					if (allowResign) {
						showTitledMessage(
								"如果接受提和，请选择菜单里的“接受提和”功能。如果拒绝提和，则可以不予理睬，继续下一着棋。",
								"电脑提和");
						engineOffersDraw = true;
					} else {
						engineOffersDraw = false;
					}
				} else {
					engineOffersDraw = false;
				}
			}
			int mv = Position.encodeMove(sqSrc, sqDst);
			// State 3 plays the move, first sleeping so at least 250 ms pass after the request; a
			// reply 100 ms after the request waits 150 ms.
			if (engineState == 3) {
				engineState = 0;
				long timeRemaining = lastMoveTime + 250
						- System.currentTimeMillis();
				if (timeRemaining > 0) {
					try {
						Thread.sleep(timeRemaining);
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
				makeMove(mv, true);
			} else if (engineState == 2) {
				engineState = 0;
				configureToolbar();
				board.showPosition(position, 0, mv, 0, true, toolbar);
			}
		}
	}

	/**
	 * newMode is passed on to AbortConfirmListener; the message says the game is submitted to the
	 * server and can be resumed later.
	 */
	final void confirmAbort(boolean newMode) {
		showConfirm(
				"比赛过程将提交到象棋巫师用户中心，再次进入竞技场可继续比赛。是否中断比赛？",
				new AbortConfirmListener(this, newMode), null);
	}

	/**
	 * Puzzles use the level's FEN; other modes use the handicap start, always index 0 in the
	 * arena.
	 */
	final String getStartFen() {
		String[] fens;
		int levelId;
		if (mode == 2) {
			fens = Levels.fens;
			levelId = boothLevel;
		} else {
			fens = Position.startupFens;
			levelId = arenaMode ? 0 : handicap;
		}
		return fens[levelId];
	}

	/**
	 * The server gets result = 2 - gameResult: 1 for a win, 0 for a draw, -1 for a loss.
	 */
	final void postGameOver(String message) {
		GameServer.request(
				this,
				account,
				"gameover&opponent=" + opponentIndex + "&result="
						+ (2 - gameResult),
				new PostGameOverSuccessRunnable(this, message),
				new PostGameOverFailRunnable(this, message), true);
	}

	/**
	 * Sends the arena move list so the game can be resumed later.
	 */
	final void suspendGame(boolean doShowMessage) {
		GameServer.request(
				this,
				account,
				"suspend&opponent=" + opponentIndex + "&movelist="
						+ getMoveList(),
				new SuspendSuccessRunnable(this, doShowMessage),
				new SuspendFailRunnable(this, doShowMessage), true);
	}

	/**
	 * score counts solved levels, so the highest playable level index is score capped at the last
	 * level: score 5 gives level 5.
	 */
	final int maxLevel() {
		return Math.min(score, Levels.count - 1);
	}

	// Game Over
	final void showGameOver(String message) {
		// No dialog while the game is still on or when alerts are off, only a toast for a nonempty
		// message. Otherwise the follow-up offered depends on mode and outcome, and after the last
		// puzzle level there is just a toast.
		if (gameResult == 0 || !gameoverAlert) {
			if (message.length() > 0) {
				showToast(message, false);
			}
		} else if (arenaMode) {
			showConfirm(message + "\n是否开始下一场对局？",
					new NextGameConfirmListener(this), null);
		} else if (mode != 2) {
			showConfirm(message + "\n是否再来一局？",
					new RetryConfirmListener(this), null);
		} else if (gameResult != 1) {
			showConfirm(message + "\n是否再试一次？", new RetryConfirmListener(this), null);
		} else if (boothLevel == Levels.count - 1) {
			showToast(message, false);
		} else {
			showConfirm(message + "\n是否进入下一关？",
					new NextLevelConfirmListener(this), null);
		}
	}

	// NewGame
	final void showNewGameDialog(boolean canCancel) {
		// modeV is a one-element array so the radio listeners and the start listener share and
		// change the chosen mode while the dialog is open.
		int[] modeV = new int[1];
		// Decorate
		View layout = LayoutInflater.from(this).inflate(
				R.layout.new_game, contentParent);
		View panelPlay = layout.findViewById(R.id.panel_play);
		View panelLevel = layout.findViewById(R.id.panel_level);
		View panelPvP = layout.findViewById(R.id.panel_pvp);
		final EditText editMSeconds = (EditText) layout
				.findViewById(R.id.edit_pvp);
		RadioButton[] radioButtons = new RadioButton[4];
		Runnable radioRefresh = new NewGameRefreshRunnable(this,
				modeV, radioButtons, panelPlay, panelLevel, panelPvP,
				editMSeconds);
		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i] = (RadioButton) layout
					.findViewById(radioIds[i]);
			radioButtons[i].setOnClickListener(new RadioClickListener(this,
					modeV, i, radioRefresh));
		}
		// Starts from the current mode and shows the matching panels.
		modeV[0] = mode;
		radioRefresh.run();
		final Spinner spinnerLevel = (Spinner) layout
				.findViewById(R.id.spinner_level);
		spinnerLevel.setSelection(level);
		spinnerLevel.setOnItemSelectedListener(new LevelSelectListener(this));
		final Spinner spinnerHandicap = (Spinner) layout
				.findViewById(R.id.spinner_handicap);
		spinnerHandicap.setSelection(handicap);

		// Show
		createBuilder().setView(layout).setTitle("象棋巫师")
				.setPositiveButton(
						"开始",
						new StartClickListener(this, modeV, editMSeconds,
								spinnerLevel, spinnerHandicap))
						.setNegativeButton("竞技场", new ArenaClickListener(this, canCancel))
						.setCancelable(canCancel).show();
	}

	// Arena Common
	final int getArenaRank() {
		// Two arena points per rank: 7 points give rank 3. Negative points, or 48 and over, give
		// the last opponent, 23.
		return arenaPoints < opponentNames.length * 2
				&& arenaPoints >= 0 ? arenaPoints / 2
				: opponentNames.length - 1;
	}

	// Share
	final void showResultShare(String message) {
		// weiboAlert is capped at 1 in puzzles, so only a pass can prompt sharing there. Sharing
		// is offered when gameResult is at most the alert level: with 2, wins and draws prompt but
		// losses go straight to showGameOver, and with 0 nothing prompts.
		int alertLevel = mode == 2 ? Math.min(weiboAlert, 1)
				: weiboAlert;
		if (gameResult > alertLevel) {
			showGameOver(message);
			return;
		}

		View v = LayoutInflater.from(this).inflate(R.layout.share_prompt,
				contentParent);
		CheckBox weiboAlertCheck = (CheckBox) v.findViewById(R.id.share_check);
		weiboAlertCheck.setText("不再提示");
		createBuilder().setView(v).setTitle("象棋巫师")
				.setMessage(message + "\n是否分享到微博？")
				.setPositiveButton("确定",
						new ConfirmClickListener(this, weiboAlertCheck))
						.setNegativeButton("取消", new CancelClickListener(this))
						.setOnCancelListener(new CancelDialogListener(this, weiboAlertCheck))
						.show();
	}

	final void shareGame(boolean gameOver) {
		// Without an access token the user logs in first; gameOver is carried along so the flow
		// can continue afterwards.
		if (account.accessToken.length() == 0) {
			login(gameOver);
		} else {
			shareResult(gameOver);
		}
	}

	final int getOpponentRating() {
		// Displayed arena rating: 1250 plus 50 per opponent index, e.g. index 23 gives 2400.
		return opponentIndex * 50 + 1250;
	}

	final void shareResult(boolean gameOver) {
		// redResult uses the colorTexts coding (1 red wins, 2 draw, 3 black wins); 3 stays when
		// nothing overrides it.
		int redResult = 3;
		Position sharePosition = new Position();
		String fen = getStartFen();
		String status;
		// Puzzles share the start position: a pass links to a replay, and a failure asks for help
		// with the FEN in the link.
		if (mode == 2) {
			String levelText = "第" + (boothLevel + 1) + "关";
			status = gameResult == 1 ? "我闯过了#象棋巫师#魔法学校" + levelText + " "
					+ WeiboHelper.buildShareUrl(position, 1, fen,
							"象棋巫师魔法学校" + levelText, account.screenName, "象棋巫师")
					: "#象棋巫师#魔法学校" + levelText + "怎么过？ "
					+ "http://www.chess-site.example/xqwizard/help_puzzle.htm#fen="
					+ StringUtils.urlEncode(fen);
			sharePosition.fromFen(fen);
		} else {
			String result;
			String name1;
			String name2;
			if (mode == 3) {
				// Two players: a mate with black to move means red won; a mate with red to move
				// keeps 3; otherwise the stored gameResult is used.
				if (position.isMate()) {
					if (position.sideToMove != 0) {
						redResult = 1;
					}
				} else {
					redResult = gameResult;
				}
				result = "#象棋巫师#" + handicapTexts[0][handicap]
						+ "双人对弈" + colorTexts[redResult];
				name1 = null;
				name2 = null;
			} else if (arenaMode) {
				result = "我" + resultTexts[gameResult] + "#象棋巫师#竞技场的"
						+ opponentNames[opponentIndex];
				// When the user is red the user result is the red result; as black the names swap
				// and 4 - gameResult flips win and loss, so 1 becomes 3 and 3 becomes 1 while 2
				// and 0 stay.
				if (mode == 0) {
					name1 = account.userName;
					name2 = opponentNames[opponentIndex];
					redResult = gameResult;
				} else {
					// Swap names, reverse result
					redResult = gameResult > 0 ? 4 - gameResult : gameResult;
					name1 = opponentNames[opponentIndex];
					name2 = account.userName;
				}
			} else {
				String levelText = "#象棋巫师#" + levelNames[level] + "级";
				result = "我" + handicapTexts[mode][handicap] + resultTexts[gameResult]
						+ levelText;
				if (mode == 0) {
					name1 = account.screenName;
					name2 = levelText.replace("#", "");
					redResult = gameResult;
				} else {
					// Swap names, reverse result
					redResult = gameResult > 0 ? 4 - gameResult : gameResult;
					name1 = levelText.replace("#", "");
					name2 = account.screenName;
				}
			}
			// The start FEN is sent only for handicap games; sharePosition replays every move from
			// the start so the rendered image shows the final position.
			status = result + " " + WeiboHelper.buildShareUrl(position, redResult,
					handicap != 0 ? fen : null, result.replace("#", ""), name1, name2);
			sharePosition.fromFen(fen);
			for (int i = 1; i < position.moveNum; i++) {
				sharePosition.makeMove(position.moves[i]);
			}
		}
		WeiboHelper.postStatus(this, account.accessToken, status,
				WeiboHelper.renderBoard(template, sharePosition),
				new ShareResultRunnable(this, gameOver), new ShareFailRunnable(this, gameOver));
	}

	final void login(boolean shareResult) {
		WeiboHelper.showLogin(this, account, null,
				new LoginSuccessRunnable(this, shareResult), new LoginFailRunnable(this, shareResult));
	}

	// Menu
	final void undoMove() {
		// Takes back one move, and a second one if that leaves the engine to move, so the user
		// gets the turn back; resetGame then restarts the engine if it still has the move, e.g.
		// when only its opening move was taken back.
		if (position.moveNum > 1) {
			position.undoMakeMove();
			if (position.moveNum > 1 && position.sideToMove == engineSides[mode]) {
				position.undoMakeMove();
			}
			resetGame();
		}
	}

	final void requestEngineMove() {
		// Randomness comes from the opponent table in the arena, none in puzzles, medium below
		// level 3 and small otherwise.
		sendEngineCommand("setoption randomness "
				+ (arenaMode ? randomnessNames[randomnessIndex[opponentIndex]]
						: mode == 2 ? "none" : level < 3 ? "medium" : "small"));
		StringBuilder movelist = new StringBuilder();
		movelist.append("position fen ").append(getStartFen());
		if (position.moveNum > 1) {
			movelist.append(" moves");
			// Moves go out in engine coordinates, the inverse of handleEngineLine: file x - 3 +
			// 'a' and rank '9' - y + 3, so square (10, 10) becomes h2.
			for (int i = 1; i < position.moveNum; i++) {
				movelist.append(' ');
				int src = Position.moveSrc(position.moves[i]);
				movelist.append((char) (Position.fileX(src) - 3 + 97));
				movelist.append((char) ('9' - Position.rankY(src) + 3));
				int dst = Position.moveDst(position.moves[i]);
				movelist.append((char) (Position.fileX(dst) - 3 + 97));
				movelist.append((char) ('9' - Position.rankY(dst) + 3));
			}
		}
		sendEngineCommand(movelist.toString());
		int nodes;
		if (arenaMode) {
			// Node budgets: the arena uses 1 << searchBits; otherwise 216 * 6^bits, i.e. 6^(level
			// + 3), so level 0 gives 216, level 7 gives 60,466,176 and puzzles (bits 5) get
			// 1,679,616.
			nodes = 1 << searchBits[opponentIndex];
		} else {
			int bits = mode == 2 ? 5 : this.level;
			nodes = 216;
			for (int i = 0; i < bits; i ++) {
				nodes *= 6;
			}
		}
		// go draw tells the engine that the user has offered a draw.
		sendEngineCommand((engineOffersDraw ? "go draw nodes " : "go nodes ") + nodes);
		// EngineTimeoutRunnable runs after 500 ms on the UI handler.
		handler.postDelayed(new EngineTimeoutRunnable(this), 500);
		lastMoveTime = System.currentTimeMillis();
	}

	final void showHint() {
		if (arenaMode) {
			// Warns for opponent index 21 and above.
			if (opponentIndex >= 21) {
				showTitledMessage(opponentNames[21] + "以上对手可能思考时间较长，"
						+ "未必适合低配置的手机，建议用象棋巫师竞技场Windows版挑战这些对手。", "提示");
			}
		} else if (mode < 2 && level >= 7) {
			showTitledMessage("特级大师可能思考时间较长，"
					+ "未必适合低配置的手机和缺乏耐心的玩家，建议用象棋巫师Windows版挑战特级大师。", "提示");
		}
	}

	final void newArenaGame() {
		GameServer.request(this, account, "newgame&opponent="
				+ opponentIndex, new NewArenaGameCallback(this), null, true);
	}

	final void chooseOpponent() {
		// selected is shared with the dialog listeners; the current opponent is clamped to the
		// unlocked rank, and only ranks 0 to rank are listed.
		final int[] selected = { opponentIndex };
		int rank = getArenaRank();
		selected[0] = opponentIndex = Math.min(opponentIndex, rank);
		String[] names = new String[rank + 1];
		System.arraycopy(opponentNames, 0, names, 0, rank + 1);
		createBuilder().setTitle("选择对手").setSingleChoiceItems(
				names, opponentIndex, new OpponentSelectListener(this, selected)).setPositiveButton(
				"确定", new OpponentOkListener(this, selected)).setNegativeButton(
				"取消", null).show();
	}

	final void restartGame() {
		// Arena games show the opponent and rating above the board.
		board.topText = arenaMode ? opponentNames[opponentIndex] + "("
				+ getOpponentRating() + ")" : "";
		// Reloads the start position, discarding every move, then resets the game state.
		position.fromFen(getStartFen());
		resetGame();
		showHint();
		if (mode == 2) {
			showMessage("第" + (boothLevel + 1) + "关");
		}
	}

	final void showStart() {
		// An unfinished arena game has to be aborted before a new game starts.
		if (arenaMode && gameResult == 0) {
			confirmAbort(true);
		} else {
			showNewGameDialog(true);
		}
	}

	// Controller
	@Override
	public void onBackPressed() {
		// The back key is ignored while busy.
		if (!isBusy()) {
			confirmQuit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// time feeds only the startup timing logs.
		long time = System.currentTimeMillis();
		Log.d("XQWDroid", "Starting XQWDroid ...");

		MobclickAgent.onError(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);

		Log.d("XQWDroid", "Init Umeng OK: "
				+ (System.currentTimeMillis() - time));

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		statusBar = prefs.getBoolean("status_bar", false);
		// Full screen unless the status bar setting is on; in that case the status bar height is
		// taken off the usable height.
		getWindow().setFlags(statusBar ? 0
				: WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		if (statusBar) {
			int resId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resId > 0) {
				displayHeight -= getResources().getDimensionPixelSize(resId);
			}
		}
		// Picks the largest board size that fits: width at least the size and height at least size
		// / 9 * 10 in integer arithmetic, e.g. a size of 360 needs height 400. If none fits, a
		// warning is shown and onCreate stops, leaving board, engine and handler unset.
		int boardSize = BoardView.boardSizeCount - 1;
		while (boardSize >= 0
				&& (displayWidth < BoardView.boardSizes[boardSize] || displayHeight < BoardView.boardSizes[boardSize] / 9 * 10)) {
			boardSize--;
		}
		if (boardSize < 0) {
			showWarning("您的屏幕分辨率太小，该游戏不支持");
			return;
		}
		Log.d("XQWDroid", "Check Screen OK: "
				+ (System.currentTimeMillis() - time));

		// Up to 4 simultaneous streams; soundIds keeps the 11 load handles in soundResIds order.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < 11; i++) {
			soundIds[i] = soundPool.load(this, soundResIds[i], 1);
		}
		try (InputStream in = getAssets().open("template.png")) {
			template = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		Log.d("XQWDroid", "Init Sounds and Picture Template OK: "
				+ (System.currentTimeMillis() - time));

		// Cpu.getFamily indexes abiSuffixes, so it has to return 0 to 3.
		int cpuFamily = Cpu.getFamily();
		Log.d("XQWDroid", "CPU Family: " + cpuFamily);
		String enginePath = getFilesDir() + "/ELEEYE";
		String bookPath = getFilesDir() + "/BOOK.DAT";
		Runtime rt = Runtime.getRuntime();
		// Copies the engine binary for this CPU, from a separate asset above SDK 20, and the
		// opening book into the app's files, then makes both executable; failures are only logged
		// and the launch below decides.
		try {
			// Extract the Engine
			InputStream engineIs = getAssets().open(
				(Build.VERSION.SDK_INT > 20 ? "eleeye_pie" : "eleeye") +
					abiSuffixes[cpuFamily]);
			FileOutputStream engineOs = new FileOutputStream(enginePath);
			StreamUtils.copy(engineIs, engineOs);
			engineIs.close();
			engineOs.close();
			rt.exec("chmod 777 " + enginePath).waitFor();
			// Extract the Book
			InputStream isBook = getAssets().open("book.dat");
			FileOutputStream os = new FileOutputStream(bookPath);
			StreamUtils.copy(isBook, os);
			isBook.close();
			os.close();
			rt.exec("chmod 777 " + bookPath).waitFor();
		} catch (InterruptedException e) {
			Log.w("XQWDroid", e.getMessage());
		} catch (IOException e) {
			Log.w("XQWDroid", e.getMessage());
		}

		Process process;
		try {
			// The engine runs with the files directory as its working directory, where BOOK.DAT
			// was written.
			process = rt.exec(enginePath, null, getFilesDir());
		} catch (IOException e) {
			Log.e("XQWDroid", "", e);
			showWarning("无法加载引擎：" + e.getMessage());
			return;
		}

		// ucci is the first command sent; the reader thread receives the book and engine paths and
		// consumes all engine output.
		engineWriter = new PrintWriter(process.getOutputStream());
		sendEngineCommand("ucci");
		BufferedReader engineReader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));

		// The handler is created before the reader thread starts.
		handler = new Handler();
		new EngineReaderThread(this, engineReader, bookPath, enginePath)
			.start();

		// Init engine connection
		engineState = 0;
		Log.d("XQWDroid", "Init Engine OK: "
				+ (System.currentTimeMillis() - time));

		// Init Layout
		setContentView(R.layout.main);
		engineView = findViewById(R.id.thinking);
		board = new BoardTouchHandler(this, this, displayWidth,
				displayHeight, boardSize);
		((ViewGroup) findViewById(R.id.board)).addView(board);

		Log.d("XQWDroid", "Init Layout OK: "
				+ (System.currentTimeMillis() - time));

		// Init Others
		score = prefs.getInt("score", 0);
		// A score of 0 falls back to booth_level_reached in the data preferences file.
		if (score == 0) {
			score = getSharedPreferences("data", 0).getInt(
					"booth_level_reached", 0);
		}
		// Starts on the highest unlocked puzzle level.
		boothLevel = maxLevel();
		arenaMode = prefs.getBoolean("arena_mode", false);
		mode = prefs.getInt("mode", 0);
		level = prefs.getInt("level", 0);
		handicap = prefs.getInt("handicap", 0);
		board.highlightEnabled = prefs.getBoolean("highlight", true);
		board.setNightMode(prefs.getBoolean("night_mode", false));
		board.setImageSet(prefs.getInt("style", 1));
		board.showHiddenPieces = prefs.getBoolean("show_captures", false);
		board.toolbarVisible = prefs.getBoolean("show_toolbar", true);
		setKeepScreenOn(prefs.getBoolean("keep_screen", false));
		animationOn = prefs.getBoolean("animation", true);
		soundOn = prefs.getBoolean("sound", true);
		allowResign = prefs.getBoolean("allow_resign", true);
		gameoverAlert = prefs.getBoolean("gameover_alert", true);
		autoSelect = prefs.getBoolean("auto_select", false);
		weiboAlert = prefs.getInt("weibo_alert", 0);
		emails[0] = prefs.getString("email", "");
		account.accessToken = prefs.getString("access_token", "");
		account.weiboId = prefs.getString("weibo_uid", "");
		account.screenName = prefs.getString("screen_name", "");
		account.userName = prefs.getString("username", "");
		account.cookie = prefs.getString("password", "");
		account.remember = prefs.getBoolean("remember", true);

		Log.d("XQWDroid", "Load Preferences OK: "
				+ (System.currentTimeMillis() - time));

		// The start position has to be set before saved moves are replayed.
		position.fromFen(getStartFen());

		selectedSquare = 0;

		// Arena games load from the server; other modes resume the saved move list or open a
		// new-game dialog that cannot be cancelled.
		if (arenaMode) {
			refreshBoard(false);
			loadGame(false);

			Log.d("XQWDroid", "Show Login Arena OK: "
					+ (System.currentTimeMillis() - time));
		} else {
			String movelist = prefs.getString("movelist", "");
			if (movelist.length() == 0) {
				refreshBoard(false);
				showNewGameDialog(false);

				Log.d("XQWDroid", "Show Newgame OK: "
						+ (System.currentTimeMillis() - time));
			} else {
				// Saved moves are replayed through MoveCodec and illegal ones are skipped; split
				// drops the empty piece after getMoveList's trailing space.
				String[] moves = movelist.split(" ");
				for (int i = 0; i < moves.length; i++) {
					int m = MoveCodec.decode(moves[i]);
					if (position.isLegalMove(m)) {
						position.makeMove(m);
					}
				}
				resetGame();
				showHint();
				showToast("上次保存的棋局，现在轮到" + (position.sideToMove == 0 ? "红" : "黑")
						+ "走", true);

				Log.d("XQWDroid", "Load Saved Game OK: "
						+ (System.currentTimeMillis() - time));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are ignored while busy.
		if (isBusy()) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
			case R.id.menu_new:
				showStart();
				break;
			case R.id.menu_undo:
				handleMenuAction(1);
				break;
			case R.id.menu_hint:
				handleMenuAction(2);
				break;
			case R.id.menu_draw:
				handleMenuAction(3);
				break;
			case R.id.menu_next:
				handleMenuAction(8);
				break;
			case R.id.menu_opponent:
				// Switching opponents needs the current game to be finished or given up first.
				if (gameResult != 0) {
					chooseOpponent();
				} else {
					showConfirm("必须先放弃这盘棋才能选择其他对手。是否放弃这盘棋？",
							new ResetGameRunnable(this), null);
				}
				break;
			case R.id.menu_card:
				GameServer.request(this, account, "load", new UserInfoCallback(this),
						null, true);
				break;
			case R.id.menu_rank:
				// The rank list loads in a background task behind a progress dialog.
				ProgressDialog progressDialog = GameServer.createProgressDialog(this);
				new RankListTask(this, progressDialog).execute();
				break;
			case R.id.menu_user_centre:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.chess-site.example/users/"));
				startActivity(intent);
				break;
			case R.id.menu_save:
				showConfirm("象棋巫师Android版目前只支持在微博上保存棋谱。是否现在就把对局分享到微博？",
						new ReloadRunnable(this), null);
				break;
			case R.id.menu_settings:
				handleMenuAction(9);
				break;
			case R.id.menu_quote:
				showTitledMessage(Quotes.texts[random
						.nextInt(Quotes.texts.length)], "名言");
				break;
			case R.id.menu_feedback:
				GameServer.sendEmails(this, emails);
				break;
			case R.id.menu_about:
				handleMenuAction(12);
				break;
			case R.id.menu_quit:
				confirmQuit();
				break;
			case R.id.menu_retry:
				restartGame();
				break;
			case R.id.menu_resign:
				handleMenuAction(4);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every opening from mode and game state.
		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		if (arenaMode) {
			// In the arena no menu is shown while the engine is working, since returning false
			// suppresses it.
			if (engineState != 0) {
				return false;
			}
			menuInflater.inflate(R.menu.arena, menu);
			MenuItem menuItemUndo = menu.findItem(R.id.menu_undo);
			MenuItem menuItemDraw = menu.findItem(R.id.menu_draw);
			MenuItem menuItemNext = menu.findItem(R.id.menu_next);
			if (gameResult == 0) {
				menuItemUndo.setEnabled(position.moveNum > 1);
				menuItemDraw.setTitle(engineOffersDraw ? "接受提和" : myDrawOffer ? "取消提和"
						: "提和");
				menuItemDraw.setEnabled(true);
				menuItemNext.setTitle("放弃");
				menuItemNext.setIcon(getResources().getDrawable(R.drawable.ic_abandon));
			} else {
				menuItemUndo.setEnabled(false);
				menuItemDraw.setEnabled(false);
				menuItemNext.setTitle("下一场");
				menuItemNext.setIcon(getResources().getDrawable(R.drawable.ic_next));
			}
		} else if (mode == 2) {
			menuInflater.inflate(R.menu.puzzles, menu);
			MenuItem menuItemHint = menu.findItem(R.id.menu_hint);
			// Puzzle hint item: share after a pass, ask for help after a failure or at level 200
			// and above, hint otherwise.
			if (gameResult == 1) {
				menuItemHint.setTitle("分享");
				menuItemHint.setIcon(getResources().getDrawable(R.drawable.ic_share));
			} else if (gameResult != 0 || boothLevel >= 200) {
				menuItemHint.setTitle("求助");
				menuItemHint.setIcon(getResources().getDrawable(R.drawable.ic_share));
			} else {
				menuItemHint.setTitle("提示");
				menuItemHint.setIcon(getResources().getDrawable(R.drawable.ic_hint));
			}
			menu.findItem(R.id.menu_retry).setEnabled(position.moveNum > 1);
			menu.findItem(R.id.menu_next).setEnabled(boothLevel < maxLevel());
			MenuItem menuItemUndo = menu.findItem(R.id.menu_undo);
			menuItemUndo.setEnabled(position.moveNum > 1);
		} else {
			menuInflater.inflate(R.menu.play, menu);
			boolean idle = engineState == 0 && gameResult == 0;
			MenuItem menuItemDraw = menu.findItem(R.id.menu_draw);
			menuItemDraw.setEnabled(idle);
			menuItemDraw.setTitle(engineOffersDraw ? "接受提和" : myDrawOffer ? "取消提和"
					: "提和");
			menu.findItem(R.id.menu_resign).setEnabled(idle);
			MenuItem menuItemUndo = menu.findItem(R.id.menu_undo);
			menuItemUndo.setEnabled(position.moveNum > 1);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// board is null when onCreate stopped early.
		if (board != null) {
			refreshBoard(false);
		}
	}

	final void saveState() {
		// Persists settings and the move list, then shuts the engine down; arena games keep no
		// local move list.
		board.running = false;
		prefs.edit().putBoolean("arena_mode", arenaMode)
				.putInt("mode", mode)
				.putInt("level", level).putInt("handicap", handicap)
				.putString("movelist", arenaMode ? "" : getMoveList())
				.putInt("style", board.imageSet)
				.putBoolean("highlight", board.highlightEnabled)
				.putBoolean("night_mode", board.nightMode)
				.putBoolean("show_captures", board.showHiddenPieces)
				.putBoolean("show_toolbar", board.toolbarVisible)
				.putBoolean("status_bar", statusBar)
				.putBoolean("keep_screen", keepScreenOn)
				.putBoolean("animation", animationOn)
				.putBoolean("sound", soundOn)
				.putBoolean("allow_resign", allowResign)
				.putBoolean("gameover_alert", gameoverAlert)
				.putBoolean("auto_select", autoSelect)
				.putInt("weibo_alert", weiboAlert)
				.putString("email", emails[0]).commit();

		// Shutdown Engine
		engineState = -1;
		// State -1 is set first so handleEngineLine ignores anything the engine prints while
		// quitting.
		sendEngineCommand("quit");
	}

	/**
	 * Field initialisers run at construction, so these listeners exist before onCreate; getDialog
	 * and the about dialog attach them.
	 */
	DialogInterface.OnShowListener showListener = new DialogShowListener(this);

	DialogInterface.OnDismissListener dismissListener = new DialogDismissListener(this);
}
