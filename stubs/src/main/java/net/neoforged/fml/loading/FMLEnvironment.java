// Stand-in for FML's FMLEnvironment.
package net.neoforged.fml.loading;

/** Facts about the running environment. */
public final class FMLEnvironment {

    /** False only when system property {@code fml.development} is "true". */
    public static boolean production = !Boolean.getBoolean("fml.development");

    private FMLEnvironment() {}
}
