/*
 * Drives builtin:elytraLaunch through InputBridge. With class_1802.field_8833 equipped in slot
 * class_1304.field_6174, one tap must make method_6128 true, and the player later lands with
 * ElytraAssist stopped. With the slot empty, the same tap must leave ElytraAssist idle, field_1903
 * released and the player on the ground.
 */
package com.dallevel.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The elytra launch on the stand-in player. */
class DisplayElytraTest {

    static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.fabric();
    }

    @Test
    void elytraLaunchGlidesWithAnElytraAndGivesUpWithoutOne() {
        class_746 player = client.field_1724;
        TestGame.onGame(() -> player.equip(class_1304.field_6174, new class_1799(class_1802.field_8833)));
        // A press then a release is one tap; the waits below watch the player rather than the
        // action.
        InputBridge.setAction("builtin:elytraLaunch", true);
        InputBridge.setAction("builtin:elytraLaunch", false);
        TestGame.waitUntil(player::method_6128, 5_000);
        // Up to 10 s for the flight to end on the ground with ElytraAssist stopped, so the second
        // half starts from rest.
        TestGame.waitUntil(() -> player.method_24828() && !ElytraAssist.isRunning(), 10_000);

        TestGame.onGame(() -> player.equip(class_1304.field_6174, class_1799.EMPTY));
        InputBridge.setAction("builtin:elytraLaunch", true);
        InputBridge.setAction("builtin:elytraLaunch", false);
        // Two ticks for the tap to be handled before the state is read on the game thread.
        TestGame.ticks(2);
        TestGame.onGame(() -> {
            assertFalse(ElytraAssist.isRunning());
            assertFalse(client.field_1690.field_1903.isPressed());
            assertTrue(player.method_24828());
        });
    }
}
