/*
 * Each loop step sleeps 100 ms, advances the main looper 100 ms, starts queued activities and
 * services, tears down finishing activities, runs the video clock, prints any change and tries the
 * next tap. The last activity in the list counts as the top screen; services keep one controller
 * per class.
 */
package com.dralera.zgwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/* The start: plays the host's part for the app under Robolectric. It starts the manifest's LAUNCHER
 * activity as on a fresh install, runs the main looper in step with real time, starts each activity and
 * service the app starts, ends a playing video after -Dvideo seconds (default 8), taps the views (id
 * names), dialog buttons (ok, cancel) and back key named in -Dtaps in order once each is on screen (an
 * activity's name there waits for it), and
 * prints every screen once, with toasts and notifications. It stops after -Dseconds (default 40).
 * Run: mvn test -Dtest=Launch -Dtaps=iv_guide4 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * One controller per service class: a repeated start reuses it and runs only onStartCommand
	 * again.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	final Deque<String> taps = new ArrayDeque<>();
	String lastScreen = "";
	/**
	 * toasts and notes count entries already printed so each prints once; startId grows with each
	 * start command.
	 */
	int toasts, notes, startId;
	VideoView video;
	long videoEnd;

	@Test
	public void start() throws Exception {
		// -Dtaps is a comma list; names are trimmed and blanks dropped, so "iv_guide4, ok," gives
		// two taps.
		for (String t : System.getProperty("taps", "").split(","))
			if (!t.isEmpty()) taps.add(t.trim());
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 40);
		while (System.currentTimeMillis() < end) {
			// Sleeping lets background threads work in real time while idleFor moves the looper
			// clock by the same 100 ms, keeping posted delays in step with them.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) start(next);
			while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
			// The copy lets finished activities be removed mid-loop; each is then taken through
			// pause, stop and destroy.
			for (ActivityController<? extends Activity> a : new ArrayList<>(activities))
				if (a.get().isFinishing()) {
					activities.remove(a);
					a.pause().stop().destroy();
				}
			playVideo();
			print();
			tap();
		}
	}

	void start(Intent intent) throws Exception {
		if (intent.getComponent() == null) {   // for another app: installer, browser
			System.out.println("== intent " + intent + " " + intent.getExtras());
			return;
		}
		// asSubclass throws for a class that is not an Activity; setup() brings the activity up to
		// resumed and visible.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		activities.add(Robolectric.buildActivity(c, intent).setup());
	}

	void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name))
			services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
		System.out.println("== service " + name + " " + intent.getExtras());
		services.get(name).withIntent(intent).startCommand(0, ++startId);
	}

	Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	Dialog dialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) return d;
		return null;
	}

	// The media player's part: a started video ends after its length.
	void playVideo() {
		View v = top() == null ? null : top().findViewById(R.id.adv_videoView);
		// Only a VideoView in state 1 on the top activity is timed; anything else leaves the clock
		// alone.
		if (!(v instanceof VideoView) || shadowOf((VideoView) v).getCurrentVideoState() != 1) return;
		// A newly seen view gets -Dvideo seconds times 1000 as duration and end time, e.g. 8 gives
		// 8000 ms; the same view is ended once that time passes.
		if (v != video) {
			video = (VideoView) v;
			int length = 1000 * Integer.getInteger("video", 8);
			shadowOf(video).setDuration(length);
			videoEnd = System.currentTimeMillis() + length;
		} else if (System.currentTimeMillis() >= videoEnd) {
			video.stopPlayback();
			System.out.println("-- video ended");
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		}
	}

	void print() {
		// The screen text is the top activity's name with its shown texts, then any showing
		// dialog's, printed only when it differs from the last print.
		StringBuilder s = new StringBuilder(top() == null ? "== no activity" : "== " + top().getClass().getSimpleName());
		if (top() != null) texts(top().getWindow().getDecorView(), s);
		Dialog d = dialog();
		if (d != null) texts(d.getWindow().getDecorView(), s.append("\n   dialog:"));
		if (!s.toString().equals(lastScreen)) System.out.println(lastScreen = s.toString());
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			System.out.println("-- toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notes < all.size(); notes++)
			System.out.println("-- notification: " + all.get(notes).extras.get(Notification.EXTRA_TITLE) + " / "
					+ all.get(notes).extras.get(Notification.EXTRA_TEXT));
	}

	void texts(View v, StringBuilder s) {
		// Hidden views and their children add nothing; buttons print in brackets, other texts
		// after a bar, web views as their last loaded url.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append(v instanceof Button ? " [" : " | ").append(((TextView) v).getText()).append(v instanceof Button ? "]" : "");
		if (v instanceof WebView) s.append(" <web ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(">");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
	}

	void tap() {
		String name = taps.peek();
		Dialog d = dialog();
		// Each branch returns early while its target is not ready, leaving the tap queued for the
		// next step.
		if (name == null || top() == null) return;
		if (name.equals("ok") || name.equals("cancel")) {
			// ok and cancel need an AlertDialog; a missing or hidden button falls back to
			// cancelling the dialog.
			if (!(d instanceof AlertDialog)) return;
			Button b = ((AlertDialog) d).getButton(name.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			if (b != null && b.isShown()) b.performClick();
			else d.cancel();
		} else if (name.endsWith("Activity")) {   // waits until that activity is on top
			if (!top().getClass().getSimpleName().equals(name)) return;
		} else if (name.equals("back")) {
			// back goes to a showing dialog first, else to the top activity as a full down-up
			// press.
			if (d != null) d.onBackPressed();
			else for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})   // in touch mode no view holds focus
				new KeyEvent(action, KeyEvent.KEYCODE_BACK).dispatch(top(), top().getWindow().getDecorView().getKeyDispatcherState(), top());
		} else {
			// Other names are view ids looked up by resource name; the tap waits while a dialog is
			// showing or the view is missing or hidden.
			View v = top().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
			if (d != null || v == null || !v.isShown()) return;
			v.performClick();
		}
		System.out.println("-- tap " + name);
		// The name leaves the queue only after its action ran or its activity came on top.
		taps.poll();
	}
}
