/*
 * Contract for code that takes a command already split into path fragments, plus its request
 * parameters, and returns a text reply.
 */
package com.galvoto.kiddocode.network;

import java.util.Map;

public interface CommandHandler {
    String handle(final String[] fragments, final Map<String, String> parameters);
}
