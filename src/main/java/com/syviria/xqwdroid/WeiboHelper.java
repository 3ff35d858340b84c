/*
 * Helpers for sharing games on Weibo. renderBoard crops a board and pieces out of one sprite
 * bitmap into a fixed-size image of a Position. buildShareUrl encodes the move list and game
 * labels into a share link. showLogin runs the OAuth login in a WebView dialog, where
 * WeiboLoginClient takes over on redirect. postStatus starts WeiboPostTask, and logError is the
 * warning logger the tasks share.
 */
package com.syviria.xqwdroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.common.util.StringUtils;
import com.syviria.chess.MoveCodec;
import com.syviria.xqwdroid.data.Account;

import java.io.IOException;

final class WeiboHelper {
	/**
	 * Pixel geometry of the sprite bitmap: the board occupies the top-left boardWidth by
	 * boardHeight area, cells are cellSize apart, and each piece image is pieceSize square.
	 */
	private static int boardWidth = 377,
		boardHeight = 449,
		marginTop = 24, marginLeft = 8,
		cellSize = 40, pieceSize = 41;
	
	/**
	 * Subtracting 3 from the file and rank gives zero-based columns and rows: file 3, rank 3 maps
	 * to (8,24)-(49,65), and file 4 to an x of 48.
	 */
	private static Rect squareRect(int sq) {
		return rectAt(marginLeft + (Position.fileX(sq) - 3) * cellSize,
				marginTop + (Position.rankY(sq) - 3) * cellSize);
	}
	
	// Piece images lie in rows below the board area of the source bitmap
	private static Rect trayRect(int side, int pType) {
		// Returns the row for the side and the column for the type: side 1, type 2 gives
		// (82,490)-(123,531).
		return rectAt(pieceSize * pType, boardHeight + pieceSize * side);
	}
	
	private static Rect rectAt(int x, int y) {
		return new Rect(x, y, x + pieceSize, y + pieceSize);
	}
	
	static Bitmap renderBoard(Bitmap src, Position pos) {
		Bitmap out = Bitmap.createBitmap(boardWidth,
				boardHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		
		Rect boardRect = new Rect(0, 0, boardWidth, boardHeight);
		canvas.drawBitmap(src, boardRect, boardRect, null);
		
		// Scans all 256 slots of the square array, drawing only slots inside the board that hold a
		// piece.
		for (int sq = 0; sq < 256; sq ++) {
			if (!Position.inBoard(sq)) {
				continue;
			}
			int pc = pos.squares[sq];
			if (pc == 0) {
				continue;
			}
			Rect pieceRect;
			// Codes below 16 use tray row 0 at column pc-7, and others use row 1 at column pc-15,
			// so codes 8 and 16 both land in column 1.
			if (pc < 16) {
				pieceRect = trayRect(0, pc - 7);
			} else {
				pieceRect = trayRect(1, pc - 15);
			}
			canvas.drawBitmap(src, pieceRect, squareRect(sq), null);
		}
		
		// Slot 0 of moves is never drawn or encoded, so a last move exists only when moveNum is
		// above 1. Markers are drawn after the pieces so they sit on top.
		if (pos.moveNum > 1) {
			// The last move's source square gets the row-1 column-0 tray image and its destination
			// gets the row-0 column-0 image.
			int mv = pos.moves[pos.moveNum - 1];
			canvas.drawBitmap(src, trayRect(1, 0),
					squareRect(Position.moveSrc(mv)), null);
			canvas.drawBitmap(src, trayRect(0, 0),
					squareRect(Position.moveDst(mv)), null);
		}
		return out;
	}
	
	static String buildShareUrl(Position pos, int result, String orig, String event,
			String redTeam, String blackTeam) {
		StringBuilder builder = new StringBuilder("http://www.chess-portal.example/s/?m=");
		// Moves 1 through moveNum-1 are appended in MoveCodec form with no separator; slot 0 is
		// skipped, as in renderBoard.
		for (int i = 1; i < pos.moveNum; i ++) {
			builder.append(MoveCodec.encode(pos.moves[i]));
		}
		if (orig != null) {
			// The optional starting-position string has '/' turned into '_' and spaces into '+'
			// before it is appended.
			builder.append("&p=" + orig.replace('/', '_').replace(' ', '+'));
		}
		builder.append("&r=" + result);
		// The event label is always encoded, while the red and black team names are added only
		// when non-null.
		builder.append("&t=" + base64Gbk(event));
		if (redTeam != null) {
			builder.append("&w=" + base64Gbk(redTeam));
		}
		if (blackTeam != null) {
			builder.append("&b=" + base64Gbk(blackTeam));
		}
		return builder.toString();
	}
	
	/**
	 * Encodes GBK bytes as URL-safe Base64 with no padding or line breaks, so the value fits
	 * straight into a query parameter. An unsupported charset surfaces as a RuntimeException.
	 */
	private static String base64Gbk(String str) {
		try {
			return Base64.encodeToString(str.getBytes("GBK"), Base64.NO_PADDING |
					Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Uses the host's own dialog when the context implements DialogHost and a new Dialog
	 * otherwise. Cancelling the dialog triggers onCancel, while onSuccess and onDone are handed to
	 * WeiboLoginClient.
	 */
	static void showLogin(Context context, final Account session,
			final Runnable onSuccess, final Runnable onDone, Runnable onCancel) {
		View view = LayoutInflater.from(context).
				inflate(R.layout.login, DialogHost.contentParent);
		Dialog dialog;
		if (context instanceof DialogHost) {
			dialog = ((DialogHost) context).getDialog();
		} else {
			dialog = new Dialog(context);
		}
		dialog.setTitle("新浪微博登录");
		dialog.setContentView(view);
		dialog.setOnCancelListener(new CancelCallbackListener(onCancel));
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.login_progress);
		WebView webView = (WebView) view.findViewById(R.id.weibo);
		webView.setWebViewClient(new WeiboLoginClient(progressBar, dialog,
				session, onSuccess, context, onDone));
		webView.setWebChromeClient(new LoginProgressClient(progressBar));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		// response_type=token asks for the access token in the redirect URI's fragment, which is
		// the URL that WeiboLoginClient watches for.
		String url = "https://api.weibo.com/oauth2/authorize?client_id=YOUR_WEIBO_APP_KEY" +
				"&response_type=token&display=mobile&redirect_uri=" +
				StringUtils.urlEncode("https://www.chess-portal.example/xqwizard/weibo.htm");
		webView.loadUrl(url);
		dialog.show();
	}
	
	static void postStatus(Context context, String accessToken,
			String status, Bitmap bitmap, Runnable onSuccess, Runnable onFailure) {
		// The progress dialog is passed to the task, which dismisses it in onPostExecute.
		ProgressDialog dialog = GameServer.createProgressDialog(context, "正在发送到微博，请稍等...");
		new WeiboPostTask(accessToken, status,
				bitmap, context, dialog, onSuccess, onFailure).execute();
	}
	
	/**
	 * Falls back to the exception's class name when it has no message.
	 */
	static void logError(Throwable e) {
		String message = e.getMessage();
		Log.w("Weibo", message == null ? e.getClass().getName() : message);
	}
}
