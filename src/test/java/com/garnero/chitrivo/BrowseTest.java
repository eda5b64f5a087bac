package com.garnero.chitrivo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrowseTest extends AppTest {
    @Test
    public void connectFindsTheLibraryAndTheHomeRowsArrive() {
        signIn("viewer@example.com");
        MainActivity a = main();
        waitFor("home rows", () -> !a.shelves.isEmpty());
        String state = script("receiveNative(");
        assertTrue(state, state.contains("rows"));
    }
}
