package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper (not a test): runs a MIDlet inside MicroEmulator 2.0.4 in this JVM with no display,
// set up as org.microemu.app.Headless does (176x208 resizable device, RMS in memory).
// The emulator loads the game's classes with its own MIDlet class loader (that rewrites
// String.class.getResourceAsStream, new Thread, ...), so a test reaches them by name through
// type/get/set/call below, never by a direct reference (that would be a second, bare copy).
// The emulator is global: one at a time, stop() before the next start().
// Key codes of the device: -1 UP, -2 DOWN, -3 LEFT, -4 RIGHT, -5 FIRE, -6 left soft, -7 right soft,
// '0'..'9' = 48..57, '*' 42, '#' 35.
public class Emulator {

	// What waitFor polls (a lambda in the test)
	public interface Condition {
		boolean holds() throws Exception;
	}

	// Runs on the event thread at each paint the game asks for, once a frame while the game thread
	// waits in serviceRepaints: a test samples the game's state there frame by frame
	public volatile Runnable onPaint;

	private final NoUiDisplayComponent screen = new NoUiDisplayComponent() {
		public void repaintRequest(int x, int y, int width, int height) {
			super.repaintRequest(x, y, width, height);
			Runnable sample = onPaint;
			if (sample != null) {
				sample.run();
			}
		}
	};

	private final EmulatorContext context = new EmulatorContext() {
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return screen;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		// The rewritten String.class.getResourceAsStream lands here: the MIDlet's loader finds it
		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	};

	private MIDlet midlet;

	// Starts the MIDlet class and waits (60 s at most) until one of its Canvases is current
	public static Emulator start(String midletClass) throws Exception {
		final Emulator emu = new Emulator();
		Common common = new Common(emu.context);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--resizableDevice");
		params.add("176");
		params.add("208");
		params.add(midletClass);
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		emu.midlet = MIDletBridge.getCurrentMIDlet();
		if (emu.midlet == null || !emu.midlet.getClass().getName().equals(midletClass)) {
			throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the log above)");
		}
		emu.waitFor("a Canvas of " + midletClass + " current", 60000, new Condition() {
			public boolean holds() {
				return emu.current() instanceof Canvas;
			}
		});
		return emu;
	}

	// Destroys the MIDlet (destroyApp(true)); its own threads get 5 s to end, then are interrupted
	public void stop() throws Exception {
		MIDletAccess access = access();
		if (access != null) {
			access.destroyApp(true);
		}
		DeviceFactory.getDevice().getInputMethod().dispose();
		MIDletBridge.clear();
		midlet = null;
	}

	public MIDlet midlet() {
		return midlet;
	}

	// The current Displayable (the game's Canvas), or null
	public Object current() {
		DisplayAccess da = display();
		return da == null ? null : da.getCurrent();
	}

	private DisplayAccess display() {
		MIDletAccess access = access();
		return access == null ? null : access.getDisplayAccess();
	}

	// null once the MIDlet is destroyed
	private MIDletAccess access() {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		return context == null ? null : context.getMIDletAccess();
	}

	// Key down, as the device's key pad sends it (queued to the MIDlet's event thread)
	public void keyDown(int keyCode) {
		display().keyPressed(keyCode);
	}

	public void keyUp(int keyCode) {
		display().keyReleased(keyCode);
	}

	// Waits (30 s at most) until the MIDlet's event thread has run everything queued before now
	public void sync() throws Exception {
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 30000;
			while (!done[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
		if (!done[0]) {
			throw new AssertionError("MIDlet event thread is stuck");
		}
	}

	// Polls the condition every 20 ms; fails the test with the message after timeoutMillis
	public void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	// A class of the running MIDlet, as its class loader has it
	public Class type(String className) throws ClassNotFoundException {
		return Class.forName(className, true, midlet.getClass().getClassLoader());
	}

	// Static field of a game class
	public Object get(String className, String field) throws Exception {
		return field(type(className), field).get(null);
	}

	// Field of a game object (a String target would be taken as a class name: use get(String, String))
	public Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	public void set(String className, String field, Object value) throws Exception {
		field(type(className), field).set(null, value);
	}

	public void set(Object target, String field, Object value) throws Exception {
		field(target.getClass(), field).set(target, value);
	}

	// Static method of a game class, found by name and arguments (boxed for primitive parameters)
	public Object call(String className, String method, Object... args) throws Exception {
		return invoke(method(type(className), method, args), null, args);
	}

	public Object call(Object target, String method, Object... args) throws Exception {
		return invoke(method(target.getClass(), method, args), target, args);
	}

	// Passes on what the game's method throws, not the reflection wrapper
	private static Object invoke(Method m, Object target, Object[] args) throws Exception {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw (Exception) t;
		}
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Field[] fs = k.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].getName().equals(name)) {
					fs[i].setAccessible(true);
					return fs[i];
				}
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}

	private static Method method(Class c, String name, Object[] args) throws NoSuchMethodException {
		for (Class k = c; k != null; k = k.getSuperclass()) {
			Method[] ms = k.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++) {
				if (ms[i].getName().equals(name) && fits(ms[i].getParameterTypes(), args)) {
					ms[i].setAccessible(true);
					return ms[i];
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name + " taking " + args.length + " such arguments");
	}

	private static boolean fits(Class[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class t = types[i];
			Object a = args[i];
			if (t.isPrimitive()) {
				if (a == null || !boxOf(t).isInstance(a)) {
					return false;
				}
			} else if (a != null && !t.isInstance(a)) {
				return false;
			}
		}
		return true;
	}

	private static Class boxOf(Class p) {
		Class[] primitive = { Integer.TYPE, Boolean.TYPE, Byte.TYPE, Short.TYPE, Long.TYPE, Character.TYPE, Float.TYPE };
		Class[] boxed = { Integer.class, Boolean.class, Byte.class, Short.class, Long.class, Character.class, Float.class };
		for (int i = 0; i < primitive.length; i++) {
			if (p == primitive[i]) {
				return boxed[i];
			}
		}
		return Double.class;
	}
}
