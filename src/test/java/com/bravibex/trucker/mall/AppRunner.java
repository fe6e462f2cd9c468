/*
 * Extends RobolectricTestRunner in two places. Its constructor starts StandInServer before any
 * test runs, and each method's class-loader configuration is the default one with two package
 * prefixes excluded from acquisition.
 */
package com.bravibex.trucker.mall;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server (started once per JVM). android-all
 * holds its own copies of some org.apache.http classes; the app gets httpclient 4.5's from the
 * class path instead. The stand-in stays outside the sandbox, one instance for all tests.
 */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// Runs for every test class; AppTest.resetApp also calls start before every test.
		StandInServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stub.")
				.build();
	}
}
