// Stand-in for Minecraft 1.21.1's InventoryScreen (class_490): only its title.
package net.minecraft;

/** The player's inventory screen, titled "Inventory", with nothing in it. */
public class class_490 extends class_437 {

    public class_490(class_746 player) {
        // The player is ignored here; Minecraft builds this screen from that player's inventory.
        super(class_2561.method_43470("Inventory"));
    }
}
