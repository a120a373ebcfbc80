package com.brasavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.brasavia.playerservice.FCPlayerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helpers: the stand-in server in its own process, and the app launched as the host launches it. */
final class StandIn {
	/**
	 * Base URL for get(); it uses the same port 8080 that startServer probes.
	 */
	static final String SERVER = "http://localhost:8080";
	/**
	 * Robolectric qualifiers for launch(): a 360x640 dp portrait phone, and below it a 1280x800 dp
	 * landscape xlarge tablet, both at mdpi.
	 */
	static final String PHONE = "w360dp-h640dp-port-mdpi";
	static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

	/**
	 * The child process this class started. It is null until startServer launches one, and null
	 * again after stopServer; a server that was found already listening is never recorded here.
	 */
	private static Process server;
	/**
	 * Set by launch and cleared by close; only the most recent launch is kept.
	 */
	private static ActivityController<FCMainActivity> current;
	/** The player service that the last launch's bindService reaches. */
	static FCPlayerService playerService;

	private StandIn() {}

	/** Starts the stand-in server on the given data folder, unless one already answers. */
	static synchronized void startServer(String dataDir) throws IOException {
		// A child of ours that is still alive means there is nothing to do.
		if (server != null && server.isAlive())
			return;
		// If the connection succeeds, some server already answers on 8080 (not necessarily one
		// this class started), so none is started and server is left as it was; a refused
		// connection lands in the catch and falls through to start ours.
		try (Socket probe = new Socket("127.0.0.1", 8080)) {
			return;
		} catch (IOException notRunning) {
		}
		// The child runs on the same JVM installation as the tests, found under java.home, whose
		// source-file launcher runs StandInServer.java directly.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// stderr is merged into stdout so that one reader sees all of the child's output; the data
		// folder is passed as its last argument.
		server = new ProcessBuilder(java, "-Dstandin.parent=" + ProcessHandle.current().pid(), "-Dstandin.keystore=target/standin.p12", "stubs/server/StandInServer.java", dataDir).redirectErrorStream(true).start();
		// The hook kills the child if the test JVM exits without calling stopServer.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Blocks until a line containing "ready" appears. There is no timeout, so a child that
		// neither prints it nor exits keeps the caller waiting.
		while ((line = out.readLine()) != null && !line.contains("ready")) {
		}
		// End of stream before "ready" means the child exited. The dead process stays in server,
		// so the next call sees isAlive() false and tries again.
		if (line == null)
			throw new IOException("the stand-in server did not start");
		// Keeps reading the child's output on a background thread so its pipe never fills and
		// stalls the server.
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException e) { } }).start();
	}

	/** A copy of stubs/data under target/, for a test to change what the server serves. */
	static Path copyOfData(String prefix) throws IOException {
		// Each call gets a fresh folder, target/<prefix> followed by a generated suffix, so copies
		// made for different tests never overlap. target must already exist, because
		// createTempDirectory does not create parent folders.
		Path src = Paths.get("stubs/data"), dir = Files.createTempDirectory(Paths.get("target"), prefix);
		try (Stream<Path> files = Files.walk(src)) {
			// Only regular files are copied, each after its parent folders are created, so empty
			// folders are not reproduced; for example, stubs/data/a/b.json becomes <dir>/a/b.json.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(dir.resolve(src.relativize(p)).getParent()).resolve(p.getFileName()));
		}
		return dir;
	}

	/**
	 * Waits for the child to exit so that port 8080 is free for a later startServer; only a server
	 * this class started is stopped.
	 */
	static synchronized void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	/**
	 * Returns the response body as UTF-8 text. Paths starting with /_reset are sent as POST and
	 * all others as GET.
	 */
	static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(path.startsWith("/_reset") ? "POST" : "GET");
		// A 4xx or 5xx status makes getInputStream throw an IOException, which reaches the caller.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Launches FCMainActivity on a screen of the given qualifiers as the host does: the manifest's
	 * orientation is in place before onCreate, and an activity that asks for another orientation is
	 * started again in it.
	 */
	static ActivityController<FCMainActivity> launch(String qualifiers) throws Exception {
		// The host's parts. A device sets up its runtime's JNI constants at boot, before any app
		// thread; Robolectric's native runtime does it at their first use, and two threads that
		// first use them at once abort the JVM ("JniConstants: Class not found"): use them here.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// Set before the activity is built, so its resources and screen size follow these
		// qualifiers.
		RuntimeEnvironment.setQualifiers(qualifiers);
		Application app = RuntimeEnvironment.getApplication();
		// The player service that a bind reaches, and the media decoder.
		playerService = Robolectric.buildService(FCPlayerService.class).create().get();
		// From here on, Robolectric hands this binder to every bindService aimed at
		// FCPlayerService's component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FCPlayerService.class), playerService.onBind(new Intent(app, FCPlayerService.class)));
		// Every media source reports a 1500 ms duration and no preparation delay, so
		// ShadowMediaPlayer can prepare and play without any real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ActivityController<FCMainActivity> controller = Robolectric.buildActivity(FCMainActivity.class);
		int orientation = controller.get().getPackageManager().getActivityInfo(controller.get().getComponentName(), 0).screenOrientation;
		controller.get().setRequestedOrientation(orientation);
		controller.setup();
		// If the code run by setup changed the requested orientation, the first instance is torn
		// down and a second one is created with the new orientation already set; only one such
		// restart is done.
		if (controller.get().getRequestedOrientation() != orientation) {
			orientation = controller.get().getRequestedOrientation();
			controller.pause().stop().destroy();
			controller = Robolectric.buildActivity(FCMainActivity.class);
			controller.get().setRequestedOrientation(orientation);
			controller.setup();
		}
		current = controller;
		return controller;
	}

	/** The last launched activity's controller. */
	static ActivityController<FCMainActivity> current() {
		return current;
	}

	/** Ends the last launched activity, as leaving the app does, so that its singletons are cleared. */
	static void close() {
		// With no launch, or after an earlier close, this only leaves current null.
		if (current != null && !current.get().isDestroyed())
			current.pause().stop().destroy();
		current = null;
	}

	/** Draws the activity's window as the device would show it and saves it as a PNG. */
	static void screenshot(Activity activity, String path) throws IOException {
		// The decor view must already be laid out: a width or height of zero makes createBitmap
		// throw.
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Two frames, as the device's renderer draws them: view animations start at their first
		// frame and are read at the frame's drawing time.
		drawFrame(root, bitmap);
		// 600 ms of looper time between the two frames lets started animations move on. Only the
		// second frame ends up in the PNG, because drawFrame clears the bitmap first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		drawFrame(root, bitmap);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void drawFrame(View root, Bitmap bitmap) {
		try {
			// Sets the attach info's drawing time to the looper's current uptime, which is the
			// value animations read during this draw. The root must be attached, since its
			// mAttachInfo is used as non-null.
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(root);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			// A framework without these private fields ends the run with an unchecked error.
			throw new IllegalStateException(e);
		}
		// Cleared to transparent so that nothing of the previous frame shows through.
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
	}

	/**
	 * The browser's part in the Twitter sign-in: waits for the app to open the authenticate page,
	 * fetches it from the stand-in and delivers the callback it redirects to, as the host does.
	 */
	static boolean twitterSignIn(ActivityController<FCMainActivity> app, long timeoutMs) throws IOException {
		// A one-element array lets the lambda hand the matching intent back out.
		Intent[] browser = { null };
		runUntil(() -> {
			// Each read consumes the started-activity intent, so intents to other hosts are
			// dropped and the test never sees them again.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getData() != null && "api.twitter.com".equals(next.getData().getHost()))
				browser[0] = next;
			return browser[0] != null;
		}, timeoutMs);
		// On timeout nothing has been sent to the app.
		if (browser[0] == null)
			return false;
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header (the callback URL) can be read and
		// passed to the activity as a VIEW intent through onNewIntent.
		page.setInstanceFollowRedirects(false);
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		return true;
	}

	/**
	 * From now on the display's frames come at its vsync as time passes, not back to back: the profile's
	 * bio asks for a layout in every pass, which would keep the main looper from ever going idle.
	 */
	static void framesAtVsync() {
		// A static switch, so it affects every later frame in this test, not one activity only.
		ShadowChoreographer.setPaused(true);
	}

	/** Lets real time pass for the app's threads while the main looper runs what they post, until the condition holds. */
	static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		// The timeout is in wall-clock milliseconds, while each round moves the looper's clock by
		// 50 ms and then sleeps 20 ms of real time. A 3000 ms wait therefore runs at most about
		// 150 rounds, which is at most about 7.5 s of app time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The condition is checked after each idle, so one that is already true still costs
			// one 50 ms step.
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with false, even if the condition would now hold.
				return false;
			}
		}
		// When timeoutMs is 0 or less, the loop is skipped and only this check runs, with no
		// idling.
		return condition.getAsBoolean();
	}
}
