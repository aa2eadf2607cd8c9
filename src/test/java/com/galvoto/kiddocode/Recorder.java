package com.galvoto.kiddocode;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** Listeners for tests that record each call the app makes on them. */
public final class Recorder {
    private Recorder() {
    }

    /** A listener of the given types that adds each call to calls as {name, args...}. */
    @SuppressWarnings("unchecked")
    public static <T> T listener(List<Object[]> calls, Class<T> type, Class<?>... more) {
        Class<?>[] types = Arrays.copyOf(new Class<?>[] {type}, more.length + 1);
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(Recorder.class.getClassLoader(), types, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = method.getName();
            if (args != null)
                System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
            return null;
        });
    }
}
