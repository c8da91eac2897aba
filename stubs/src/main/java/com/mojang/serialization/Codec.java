// Stand-in of Mojang's serialization library for the launcher: plain code written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

/** Turns a value into JSON and back. */
public interface Codec<A> {
    JsonElement encode(A value);
    A decode(JsonElement json);

    Codec<String> STRING = new Codec<>() {
        @Override public JsonElement encode(String value) { return new JsonPrimitive(value); }
        @Override public String decode(JsonElement json) { return json.getAsString(); }
    };

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public JsonElement encode(B value) { return self.encode(from.apply(value)); }
            @Override public B decode(JsonElement json) { return to.apply(self.decode(json)); }
        };
    }
}
