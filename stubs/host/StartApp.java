// Host example, not a test: Robolectric stands in for the Android device and starts GameActivity as a
// launcher would, with the engine launcher and Umeng stand-ins from stubs/, then prints the first screen.
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syviria.xqwdroid.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Robolectric.buildActivity(GameActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		System.out.println("Buttons: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
				+ " | " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		System.out.println("Engine running: " + ProcessHandle.allProcesses().anyMatch(p -> p.info()
				.command().orElse("").endsWith("fairy-stockfish")));
	}
}
