package com.ralbevex.wem.sso.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FBuildTest {

	@Test
	public void mainPrintsTheVersionStamp() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			FBuild.main(new String[0]);
		} finally {
			// The saved stream is restored in finally, so later tests still print to it even when
			// main throws.
			System.setOut(out);
		}
		String printed = buffer.toString();
		// The printed text is passed as the assertion message, so a failing run shows what main
		// actually wrote.
		assertTrue(printed, printed.contains("11.1.1.8.0 GA Build Date: 2013-06-14"));
		assertTrue(printed, printed.contains("Copyright (c) 2011,2013"));
	}
}
