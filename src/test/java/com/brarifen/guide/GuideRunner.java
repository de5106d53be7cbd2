/*
 * Robolectric runner for all these tests, changing only which packages its sandbox class loader
 * leaves to the normal one.
 */
package com.brarifen.guide;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, keeping org.apache.http (httpclient, not android-all's stray classes)
 * and the backend stand-in (one server per JVM) out of the sandbox.
 */
public class GuideRunner extends RobolectricTestRunner {
    public GuideRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on Robolectric's own configuration, so its other defaults stay; GuideServer's
        // static instance is then shared by all test classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("backend")
                .build();
    }
}
