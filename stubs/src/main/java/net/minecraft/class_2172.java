// Stand-in for Minecraft 1.21.1's CommandSource (class_2172, Mojang "SharedSuggestionProvider").
package net.minecraft;

/** Who a client command runs for; feedback goes back to that player's chat. */
@FunctionalInterface
public interface class_2172 {
    /** Shows a command's feedback to the player. */
    void sendFeedback(class_2561 message);
}
