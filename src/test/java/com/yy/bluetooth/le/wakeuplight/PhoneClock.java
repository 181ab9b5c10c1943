package com.yy.bluetooth.le.wakeuplight;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.Function;

/**
 * The phone's part: on a phone the app's threads sleep on the phone's clock. Robolectric's clock is
 * the main looper's, which a test advances, but Thread.sleep stays the host's; so under {@link Runner}
 * a Thread.sleep in the app's code off the main thread lasts until the phone's clock has come that far,
 * and {@link #run} lets the phone's time go on: each sleeper wakes at its time and is done with its
 * work before the clock goes further.
 */
public class PhoneClock {

	/**
	 * Wake times of the threads now inside sleep, guarded by the PhoneClock class lock. Two
	 * sleepers due at the same time give two equal entries.
	 */
	private static final List<Long> wakes = new ArrayList<Long>();

	public static void sleep(long millis) throws InterruptedException {
		if (millis < 0) {
			throw new IllegalArgumentException("timeout value is negative");
		}
		// The clock moves only when the main looper is idled. A sleeper on that looper's thread
		// would stop the thread that moves it, so it sleeps on the host's time.
		if (Looper.getMainLooper().isCurrentThread()) {
			TimeUnit.MILLISECONDS.sleep(millis);
			return;
		}
		Long wake = SystemClock.uptimeMillis() + millis;
		synchronized (PhoneClock.class) {
			wakes.add(wake);
			try {
				// notifyAll wakes every sleeper at each step, so each one checks its own time
				// again. Only those whose time has come leave.
				while (SystemClock.uptimeMillis() < wake) {
					PhoneClock.class.wait();
				}
			} finally {
				// This is in finally so an interrupted sleeper leaves wakes. Otherwise settle
				// would count it busy at every step, and run would keep stopping at its time.
				wakes.remove(wake);
			}
		}
	}

	/**
	 * The nanos are dropped, because the phone's clock is read in whole milliseconds.
	 */
	public static void sleep(long millis, int nanos) throws InterruptedException {
		sleep(millis);
	}

	/** Lets the phone's time run on by span: the main looper's tasks and the app's sleeping threads, each at its time and in turn. */
	public static void run(Duration span) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The end is fixed once, from the clock before any step.
		long end = SystemClock.uptimeMillis() + span.toMillis();
		// Each round first lets the woken threads finish their work, then moves the clock on to
		// the next event.
		for (long now = settle(); now < end; now = settle()) {
			// next is the earliest of the end and every sleeper's wake time. task is when the main
			// looper's next task is scheduled.
			long next = end, task = main.getNextScheduledTaskTime().toMillis();
			synchronized (PhoneClock.class) {
				for (long wake : wakes) {
					next = Math.min(next, wake);
				}
			}
			// Example: now 1000, task 1200, earliest wake 1500, end 2000 gives idleFor(200). A
			// task time at or before now does not count, so the step goes to next.
			main.idleFor(Duration.ofMillis((task > now ? Math.min(next, task) : next) - now));
			synchronized (PhoneClock.class) {
				// Every sleeper rechecks the clock after the step, and those now due run before
				// the next settle.
				PhoneClock.class.notifyAll();
			}
		}
		// The loop stops once now reaches the end, so tasks due exactly then are run here.
		main.idle();
	}

	/** Waits until the app's threads are asleep or idle (no woken sleeper left, none running), for at most 5 s; returns the time. */
	private static long settle() throws InterruptedException {
		// Quiet means three polls in a row, 1 ms apart, with no sleeper due and no worker running.
		// The cap of 5000 polls bounds the wait near 5 s.
		for (int quiet = 0, polls = 0; quiet < 3 && polls < 5000; polls++) {
			TimeUnit.MILLISECONDS.sleep(1);
			boolean busy = false;
			synchronized (PhoneClock.class) {
				for (long wake : wakes) {
					busy |= wake <= SystemClock.uptimeMillis();
				}
			}
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only threads named like executor pools or AsyncTask count as the app's workers.
				// Others are not waited for.
				boolean worker = thread.getName().startsWith("pool-") || thread.getName().startsWith("AsyncTask");
				// WAITING and TIMED_WAITING count as idle, so threads parked in sleep do not hold
				// it up. A woken sleeper still waiting for the class lock is BLOCKED, and so
				// counts as busy.
				busy |= worker && thread != Thread.currentThread() && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED);
			}
			quiet = busy ? 0 : quiet + 1;
		}
		return SystemClock.uptimeMillis();
	}

	/** Robolectric, with the app's calls of Thread.sleep handed to PhoneClock.sleep. */
	public static class Runner extends RobolectricTestRunner {

		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		/** the app's classes that sleep are instrumented, as the framework's are: their Thread.sleep and System.currentTimeMillis are the phone's */
		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
			// The path is relative to the working directory: the module's own compiled classes.
			Path classes = Paths.get("target/classes");
			try (Stream<Path> files = Files.walk(classes.resolve("com/yy"))) {
				for (Path file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(".class"))::iterator) {
					// Only classes that call Thread.sleep are added, so the rest load as before.
					if (sleeps(Files.readAllBytes(file))) {
						// Example: target/classes/com/yy/a/B.class gives com.yy.a.B. A nested
						// class keeps its $ name.
						builder.addInstrumentedClass(classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""));
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return builder.build();
		}

		private static boolean sleeps(byte[] type) {
			boolean[] sleeps = { false };
			new ClassReader(type).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
					return new MethodVisitor(Opcodes.ASM9) {
						@Override
						public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
							// Any call of a method named sleep on Thread matches, whatever its
							// descriptor.
							sleeps[0] |= owner.equals("java/lang/Thread") && name.equals("sleep");
						}
					};
				}
			}, 0);
			return sleeps[0];
		}

		/** the phone's clock shows the time of day */
		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method test) throws Throwable {
			super.beforeTest(sandbox, method, test);
			// This runs inside the sandbox, so the SystemClock class is the one the app sees,
			// reached by reflection. The host's time of day seeds the phone's wall clock.
			sandbox.bootstrappedClass(SystemClock.class).getMethod("setCurrentTimeMillis", long.class).invoke(null, System.currentTimeMillis());
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
			// Robolectric's own interceptors stay; this one is added to them.
			all.add(new Sleep());
			return all;
		}
	}

	/** Thread.sleep handed to PhoneClock.sleep (Robolectric makes one of these in the sandbox, where PhoneClock is the test's) */
	public static class Sleep extends Interceptor {

		public Sleep() {
			super(new MethodRef(Thread.class, "sleep"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return (type, self, params) -> {
				try {
					// Only the millis argument is read, so sleep(long, int) also drops its nanos
					// here.
					sleep((Long) params[0]);
					return null;
				} catch (InterruptedException e) {
					// The function cannot throw a checked exception, so the interruption comes out
					// wrapped.
					throw new RuntimeException(e);
				}
			};
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// PhoneClock.sleep is found by the name and type of the intercepted Thread method, so
			// each overload of sleep finds its match.
			return MethodHandles.lookup().findStatic(PhoneClock.class, name, type);
		}
	}
}
