// Stand-in for FML's ModContainer: handed to the mod's constructor, unused by it.
package net.neoforged.fml;

public class ModContainer {
}
