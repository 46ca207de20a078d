package com.zenveDex.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs a calls file under Robolectric, the way the engine runs the plug-ins. One call a
 * line, "uexName.method arg1|arg2|..."; "wait N" lets N ms pass; "pick FILE" is the picture that
 * the picker and the camera answer with from then on ("pick" alone: the user cancels); blank lines
 * and lines starting with # are skipped. Prints every callback text and every returned value.
 */
public class Start {
	public static void main(String[] args) {
		// Passed as a system property because JUnit creates Run itself and the runner hands it no
		// arguments.
		System.setProperty("start.calls", args[0]);
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			Engine engine = new Engine().printing();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				// Only the first space splits, so the arguments keep their own spaces.
				String[] words = line.split(" ", 2);
				if (words[0].equals("wait")) {
					engine.waitMs(Long.parseLong(words[1].trim()));
					continue;
				}
				if (words[0].equals("pick")) {
					engine.picture = words.length > 1 ? new File(words[1].trim()) : null;
					continue;
				}
				String[] name = words[0].split("\\.", 2);
				// The -1 keeps empty trailing arguments: "a||" gives three, the last two empty.
				String[] callArgs = words.length > 1 ? words[1].split("\\|", -1) : new String[0];
				try {
					// A name with no dot fails at name[1] inside the try and is printed as an
					// error.
					Object returned = engine.call(name[0], name[1], callArgs);
					if (returned != null) {
						System.out.println("returned: " + returned);
					}
				} catch (Throwable e) {
					// A failing call is printed and the run goes on; the test still passes.
					System.out.println("error: " + e);
				}
			}
		}
	}
}
