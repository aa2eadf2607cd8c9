/*
 * Checks two command handlers against a listener proxy that records each call as its method name,
 * plus ":" and the first argument when there is one. A CommandHandler linked to a
 * DebugCommandHandler through next must route each command to the link that claims it.
 * SearchCommandHandler must report a renamed variable to BlockRegistry under its new name.
 */
package com.galvoto.kiddocode.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.galvoto.kiddocode.util.BlockRegistry;

import org.junit.Test;

public class CommandHandlerTest {

    private final List<String> calls = new ArrayList<>();

    private final CommandListener listener = (CommandListener) Proxy.newProxyInstance(
            CommandListener.class.getClassLoader(), new Class<?>[]{CommandListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                return null;
            });

    @Test
    public void chainDispatchesEachCommandToTheHandlerThatClaimsIt() {
        CommandHandler chain = new CommandHandler(listener);
        // The base handler passes on commands it does not take to this link.
        chain.next = new DebugCommandHandler(listener, null);
        StringBuilder result = new StringBuilder();

        chain.dispatch("debug-print,x,y", result);
        chain.dispatch("debug-features,console,canvas", result);
        chain.dispatch("event-finish,done", result);
        chain.dispatch("event-start", result);
        chain.dispatch("robot-move,10", result);

        // Traced: "debug-print,x,y" gives printDebug with "x,y", the features command makes one
        // call per feature, and "event-finish,done" gives eventFinish with "done"; event-start and
        // robot-move reach no listener method, and nothing is written to result.
        assertEquals("[printDebug:x,y, showConsole, showCanvas, eventFinish:done]", calls.toString());
        assertTrue(result.length() == 0);
    }

    @Test
    public void aRenamedVariableIsSearchedUnderItsNewName() {
        List<Set<String>> variables = new ArrayList<>();
        // Keeps every names set the registry reports; the last one shows the state after the
        // rename.
        BlockRegistry.getInstance().addListener(new BlockRegistry.RegistryListener() {
            public void onNamesChanged(String type, Set<String> names) { variables.add(names); }
            public void onCountChanged(int count) {}
        });
        CommandHandler search = new SearchCommandHandler(BlockRegistry.getInstance(), listener);
        StringBuilder result = new StringBuilder();

        // The create adds score; the rename must replace it with points, not add a second name.
        search.dispatch("search-JSON,{\"cmd\":\"variableCreated\",\"name\":\"score\"}", result);
        search.dispatch("search-JSON,{\"cmd\":\"variableRenamed\",\"oldName\":\"score\",\"newName\":\"points\"}", result);

        Set<String> names = variables.get(variables.size() - 1);
        assertTrue(names.contains("points") && !names.contains("score"));
    }
}
