// Stand-in for the game (not the game's code): collects problems met while loading data.
package net.minecraft.util;

public interface ProblemReporter {
    class Collector implements ProblemReporter {
    }
}
