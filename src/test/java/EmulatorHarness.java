/*
 * EmulatorHarness: test-only glue, no game logic. Starts the real MIDlet XMidlet ONCE PER JVM inside
 * MicroEmulator 2.0.4 the way org.microemu.app.Headless does (a Common with a windowless EmulatorContext,
 * initParams(--rms memory --resizableDevice 240 320 XMidlet) + initMIDlet(true)). XMidlet is loaded by
 * MicroEmulator's own MIDletClassLoader, so "".getClass().getResourceAsStream(...) finds src/main/resources.
 * Keys go the emulator's way (DisplayAccess -> event dispatcher thread -> GameScreen.keyPressed/keyReleased).
 * Every paint of the screen is copied here (NoUiDisplayComponent's repaint listener): screenshot(), waitTicks().
 * The game's classes live in the MIDlet class loader, not the test's: never name GameScreen etc. in a test,
 * read and write them with get()/getStatic()/set()/cls(). All test classes of a JVM share one start and state.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;      // DeviceDisplay, FontManager, InputMethod, MutableImage
import org.microemu.device.j2se.*; // J2SEDevice, J2SEDeviceDisplay, J2SEFontManager, J2SEInputMethod

/** The tests extend it for its helpers. */
public class EmulatorHarness {
	/**
	 * Passed to --resizableDevice, and the row length used to index lastFrame.
	 */
	public static final int WIDTH = 240, HEIGHT = 320;
	static Common emulator;
	static Object midlet;         // XMidlet; after its notifyDestroyed the current MIDlet is MicroEmulator's Launcher
	static DisplayAccess display; // XMidlet's, kept for that reason
	static Canvas canvas;        // the game screen (a GameScreen of the MIDlet class loader)
	/**
	 * Changed only under the EmulatorHarness.class lock, with notifyAll, which is what waitTicks
	 * waits on.
	 */
	static int frames;           // screen paints so far: the game paints once per run() loop
	static int[] lastFrame;      // ARGB, WIDTH x HEIGHT, of the screen as last painted

	/** Starts XMidlet (first call only) and returns the first Canvas it shows. */
	public static synchronized Canvas start() {
		// Later calls return the same canvas; synchronized so two threads cannot start the
		// emulator twice.
		if (canvas != null) return canvas;
		// Set before any AWT use, so no window is needed.
		System.setProperty("java.awt.headless", "true");
		final NoUiDisplayComponent component = new NoUiDisplayComponent();
		// Runs on every repaint: copies the pixels, counts the paint and wakes any waitTicks.
		component.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage img) {
				int[] rgb = new int[img.getWidth() * img.getHeight()];
				img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
				synchronized (EmulatorHarness.class) { lastFrame = rgb; frames++; EmulatorHarness.class.notifyAll(); }
			}
		});
		EmulatorContext context = new EmulatorContext() {  // = org.microemu.app.Headless$1
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources come from the current MIDlet's class, so they resolve through the MIDlet
			// class loader.
			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			// Links are only logged; false tells the caller the platform does not have to exit.
			public boolean platformRequest(String url) { System.out.println("platformRequest " + url); return false; }
		};
		emulator = new Common(context);
		List args = new ArrayList();
		String[] a = { "--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT, "XMidlet" };
		for (int i = 0; i < a.length; i++) args.add(a[i]);
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);  // runs XMidlet() and startApp() on this thread
		// With no MIDlet access, display stays null, the loop is skipped and the exception below
		// is thrown.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		midlet = access == null ? null : access.midlet;
		display = access == null ? null : access.getDisplayAccess();
		// Polls up to 1000 times, 10 ms apart (about 10 s), for the current Displayable to become
		// a Canvas.
		for (int i = 0; i < 1000 && display != null && canvas == null; i++) {
			Displayable d = display.getCurrent();
			if (d instanceof Canvas) canvas = (Canvas) d; else sleep(10);
		}
		if (canvas == null) throw new IllegalStateException("XMidlet did not show a Canvas (see the log above)");
		return canvas;
	}

	public static Canvas canvas() { return start(); }
	static DisplayAccess display() { start(); return display; }

	/** Press then release a raw key code (what Canvas.keyPressed gets: -1..-4 arrows, -5 fire, -6/-7 soft, '0'..'9'). */
	public static void pressAndRelease(int rawKeyCode) { press(rawKeyCode); release(rawKeyCode); }
	/** A key, then two game ticks: run() handles the last key once per tick. */
	static void key(int rawKeyCode) throws Exception { pressAndRelease(rawKeyCode); waitTicks(2); }
	/**
	 * flush makes the key arrive before the call returns.
	 */
	public static void press(int rawKeyCode) { display().keyPressed(rawKeyCode); flush(); }
	public static void release(int rawKeyCode) { display().keyReleased(rawKeyCode); flush(); }
	/** Holds a key for n painted frames (the game polls held direction/fire flags in run()). */
	public static void hold(int rawKeyCode, int n) { press(rawKeyCode); waitTicks(n); release(rawKeyCode); }

	/** Returns once the event dispatcher has delivered everything queued before this call (or the game left the screen). */
	public static void flush() {
		// A one-element array, so the anonymous Runnable can set it from the event thread.
		final boolean[] done = new boolean[1];
		// callSerially queues behind events already pending, so its run means those were
		// delivered.
		display().getDisplay().callSerially(new Runnable() {
			public void run() { synchronized (done) { done[0] = true; done.notifyAll(); } }
		});
		long end = System.currentTimeMillis() + 5000;
		synchronized (done) {
			// Also stops when the current MIDlet changes, as after exitApp the queue may never
			// run, or after 5 s.
			while (!done[0] && MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
				try { done.wait(20); } catch (InterruptedException e) { }
			}
		}
	}

	/** Waits for n more screen paints (~ n game ticks); false after 10 s without them. */
	public static synchronized boolean waitTicks(int n) {
		// With frames at 100 and n 2, it returns once frames reaches 102.
		int target = frames + n;
		long end = System.currentTimeMillis() + 10000;
		while (frames < target && System.currentTimeMillis() < end) {
			// The wait releases the class lock so the repaint listener can count paints; 20 ms
			// bounds each wait.
			try { EmulatorHarness.class.wait(20); } catch (InterruptedException e) { }
		}
		return frames >= target;
	}

	public static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }

	/** ARGB pixels, row-major, WIDTH x HEIGHT, of the screen as last painted (asks for one paint if none yet). */
	public static int[] screenshot() {
		if (lastFrame == null) { canvas().repaint(); waitTicks(1); }
		// A copy, so the caller cannot change the stored frame.
		synchronized (EmulatorHarness.class) { return (int[]) lastFrame.clone(); }
	}
	/**
	 * Row-major: (10, 2) is index 2 × 240 + 10 = 490.
	 */
	public static int pixel(int x, int y) { return screenshot()[y * WIDTH + x]; }

	/** A game class by name, from the MIDlet class loader (static members: getStatic). */
	public static Class cls(String name) throws ClassNotFoundException {
		// Loaded through the canvas's class loader and initialised, so static fields hold the
		// game's live values.
		return Class.forName(name, true, canvas().getClass().getClassLoader());
	}
	/** A field path from the game screen (own, inherited and static fields): "rage", "actors[0].hp", "sub.field". */
	public static Object get(String path) throws Exception { return get(canvas(), path); }
	static int num(String path) throws Exception { return ((Number) get(path)).intValue(); }
	/** A field path from a static field of a game class: getStatic("XMidlet", "screen"), getStatic("DeviceInfo", "paid"). */
	public static Object getStatic(String className, String path) throws Exception { return get(cls(className), path); }
	/** Sets the field a path ends in, from the game screen: set("rage", new Integer(5)), set("actors[0].hp", ...). */
	public static void set(String path, Object value) throws Exception {
		// Splits at the last dot: "actors[0].hp" resolves actors[0] and sets its hp. The last step
		// cannot carry an index, since "x[2]" is looked up as a field name.
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? canvas() : get(path.substring(0, dot));
		// A Class owner means a static field, set with a null receiver.
		field(owner, path.substring(dot + 1)).set(owner instanceof Class ? null : owner, value);
	}

	/** Sets a field of a game object: set(monster, "hp", new Integer(1)). */
	static void set(Object o, String name, Object value) throws Exception { field(o, name).set(o, value); }

	static Object get(Object o, String path) throws Exception {
		String[] steps = path.split("\\.");
		for (int i = 0; i < steps.length; i++) {
			int b = steps[i].indexOf('[');
			// Each step reads a field (static when o is a Class), then applies each [n] in turn:
			// "actors[0]" reads actors, then element 0.
			o = field(o, b < 0 ? steps[i] : steps[i].substring(0, b)).get(o instanceof Class ? null : o);
			for (; b >= 0; b = steps[i].indexOf('[', b + 1)) {
				o = Array.get(o, Integer.parseInt(steps[i].substring(b + 1, steps[i].indexOf(']', b))));
			}
		}
		return o;
	}

	static Field field(Object o, String name) throws NoSuchFieldException {
		// Searches declared fields up the superclass chain, starting at o's class, or at o itself
		// when o is a Class; the first match wins and is made accessible.
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name + " in " + o);
	}
}
