package io.stefan.tata;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric's runner, with io.stefan.tata.jni left to the JVM's own class loader, so that
 * AppCommon's native methods run from libAppCommon instead of being stubbed out.
 * Each test starts the app anew in the same class loader; Glide's tag id, which a process sets once
 * (DelegateApp), is cleared first so that the new start can set it again.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("io.stefan.tata.jni")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Class<?> viewTarget = sandbox.getRobolectricClassLoader().loadClass("com.bumptech.glide.request.target.ViewTarget");
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = viewTarget.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "tagId".equals(name) ? null : Boolean.FALSE);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
