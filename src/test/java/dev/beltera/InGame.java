package dev.beltera;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method inside the launcher's game class loader, where the mod is loaded with its
 * mixins as in a real start; the test's own class is loaded there again and its method called.
 */
public final class InGame implements InvocationInterceptor {
    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context, ExtensionContext extension) throws Throwable {
        invocation.skip();
        ClassLoader game = launcher.Main.boot();
        Path run = Files.createTempDirectory("beltera-test");
        launcher.Main.call("launcher.game.Host", "loadMods", new Class<?>[] {Path.class, boolean.class}, new Object[] {run, false});
        Class<?> copy = Class.forName(context.getExecutable().getDeclaringClass().getName(), true, game);
        var constructor = copy.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();
        Method method = copy.getDeclaredMethod(context.getExecutable().getName());
        method.setAccessible(true);
        try {
            method.invoke(instance);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
