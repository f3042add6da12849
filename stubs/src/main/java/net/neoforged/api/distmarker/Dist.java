// Stand-in for the game (not the game's code): the side a mod class runs on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
