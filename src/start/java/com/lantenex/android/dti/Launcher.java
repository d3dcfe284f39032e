/*
 * Drives the app under Robolectric as a device's host would. run builds the launch intent,
 * launches it, then calls run, settle and report for each step and ends with a screenshot. All
 * methods share the stack of Entry records, whose head is the shown activity; launch pauses and
 * stops the old head before setting up the new one. settle idles until nothing is left to do: it
 * creates NotificationService once a connection is bound, launches what the top activity started,
 * and pops finished activities, delivering their result and resuming the caller.
 */
package com.lantenex.android.dti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.android.dti.notif.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: plays the host's part for the app, as a device would.
 * mvn -q test -Dtest=Launcher [-Dlink=dtihls://...] [-Dsteps="wait 3;tap Try again;back"]
 * Launches WelcomeActivity (or ControllerActivity for a link), runs the steps, prints the top
 * activity's visible texts after each, and saves target/screen.png at the end.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Launcher {

	/** An activity on the stack, with the intent and request code it was started for. */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		/**
		 * -1 means nobody waits for a result; settle delivers a result only when this is 0 or
		 * more.
		 */
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/**
	 * Newest first: push and peek both work on the head, so peek gives the activity on screen.
	 */
	private final Deque<Entry> stack = new ArrayDeque<Entry>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until some connection is bound; settle creates it at most once and run destroys it at
	 * the end.
	 */
	private ServiceController<NotificationService> service;

	@Test
	public void run() throws Exception {
		// A fixed ANDROID_ID, set before anything is launched, so every run sees the same value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c81d3e6b705");
		String link = System.getProperty("link");
		// Without a link the app starts as from its launcher icon; with one, the link goes as a
		// VIEW intent straight to ControllerActivity.
		Intent intent = link == null
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, ControllerActivity.class);
		// a device is already running when its user taps the icon: warm the host with a plain activity
		draw(Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView());
		// -1: the first activity has no caller to hand a result to.
		launch(intent, -1);
		settle();
		report("start");
		// With no steps given, the run is a single four-second wait; blank pieces, such as one
		// after a trailing semicolon, are skipped.
		for (String step : System.getProperty("steps", "wait 4").split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			run(step);
			settle();
			report(step);
		}
		saveScreen(new File("target/screen.png"));
		if (service != null) {
			service.destroy();
		}
	}

	private void run(String step) throws Exception {
		Activity top = top();
		if (step.startsWith("wait ")) {
			// The text after "wait " is seconds and may be fractional: "wait 1.5" gives 1500 ms.
			// Each turn sleeps 50 ms of real time and moves the looper clock by the same 50 ms, so
			// other threads and posted delays advance together.
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(step.substring(5)) * 1000);
			while (System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				settle();
			}
		} else if (step.equals("tap screen") && top != null) {
			View decor = top.getWindow().getDecorView();
			// The centre of the window; UP follows DOWN 50 ms later at the same point, so the pair
			// is a short tap.
			float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
			long down = SystemClock.uptimeMillis();
			top.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			top.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		} else if (step.startsWith("tap ") && top != null) {
			// The text must equal a shown TextView's text exactly; find returns the first match in
			// depth-first order.
			View view = find(top.getWindow().getDecorView(), step.substring(4));
			if (view == null) {
				System.out.println("nothing shows \"" + step.substring(4) + "\"");
			} else {
				view.performClick();
			}
		} else if (step.equals("back") && top != null) {
			top.onBackPressed();
		} else {
			System.out.println("unknown step: " + step);
		}
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		if (!stack.isEmpty()) {
			// The old top goes to the background before the new one is built, as when one activity
			// starts another.
			stack.peek().controller.pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.push(new Entry(Robolectric.buildActivity(type, intent), intent, requestCode));
		stack.peek().controller.setup();
	}

	/** Idles the main looper and does what the host does for started, finished and bound parts. */
	private void settle() throws Exception {
		// Repeats until a whole pass finds nothing, since creating the service, launching or
		// finishing can each post more work or start further activities.
		for (boolean busy = true; busy; ) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// Any bound connection triggers creation once; after that service is non-null and
			// later binds change nothing.
			if (service == null && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
				service = Robolectric.buildService(NotificationService.class).create();
				busy = true;
			}
			Activity top = top();
			if (top == null) {
				return;
			}
			ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
			if (started != null) {
				busy = true;
				// Activities of this app are stacked and run; anything else, such as a browser
				// intent, is only printed.
				if (started.intent.getComponent() != null
						&& app.getPackageName().equals(started.intent.getComponent().getPackageName())) {
					launch(started.intent, started.requestCode);
				} else {
					System.out.println("opens " + started.intent.getAction() + " " + started.intent.getData());
				}
			} else if (top.isFinishing()) {
				busy = true;
				Entry done = stack.pop();
				done.controller.pause().stop().destroy();
				if (!stack.isEmpty()) {
					Entry caller = stack.peek();
					// Only an activity started for a result hands back its result code and intent,
					// keyed by the intent it was started with; the caller is then restarted and
					// resumed in every case.
					if (done.requestCode >= 0) {
						shadowOf(caller.controller.get()).receiveResult(done.intent,
								shadowOf(done.controller.get()).getResultCode(),
								shadowOf(done.controller.get()).getResultIntent());
					}
					caller.controller.restart().resume();
				}
			}
		}
	}

	private void report(String step) {
		Activity top = top();
		System.out.println("== " + step + ": " + (top == null ? "no activity" : top.getClass().getSimpleName()));
		if (top != null) {
			print(top.getWindow().getDecorView());
		}
	}

	/** Prints the texts of visible views, leaving out what an opaque view in front fully covers. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int first = 0;
			// Scans from the front-most child down to index 1 for one at least as large as the
			// group and opaque, then prints from it onward, so the children behind it are skipped.
			// Index 0 is never tested, as nothing lies behind it. Example: a panel at 0 and a
			// full-size opaque splash at 1 give first = 1, so only the splash's texts print.
			for (int i = group.getChildCount() - 1; i > 0 && first == 0; i--) {
				View child = group.getChildAt(i);
				if (child.getWidth() >= group.getWidth() && child.getHeight() >= group.getHeight() && opaque(child)) {
					first = i;
				}
			}
			for (int i = first; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}

	/** Whether the view, or the single child that fills it, paints an opaque background. */
	private static boolean opaque(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view.getBackground() != null && view.getBackground().getOpacity() == PixelFormat.OPAQUE) {
			return true;
		}
		// A transparent wrapper still counts when its only child fills it and is itself opaque, as
		// with a fragment view inside the frame that wraps it.
		return view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1
				&& ((ViewGroup) view).getChildAt(0).getWidth() >= view.getWidth()
				&& ((ViewGroup) view).getChildAt(0).getHeight() >= view.getHeight()
				&& opaque(((ViewGroup) view).getChildAt(0));
	}

	private static View find(View view, String text) {
		// isShown also requires every ancestor to be visible, so a hidden subtree is skipped
		// whole.
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void saveScreen(File file) throws Exception {
		Activity top = top();
		if (top == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw(top.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + file);
	}

	private static Bitmap draw(View view) {
		// The view must already be laid out: createBitmap needs a positive width and height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
