/*
 * Plain public fields holding their default values; no code here reads a file, clamps a value or
 * validates one.
 */
package net.ralroto.wands.config;

/**
 * The mod's settings with their defaults.
 */
public class WandsConfig {
    public boolean disable_info_messages = false;

    public int wooden_wand_limit = 16;
    public int stone_wand_limit = 32;
    public int copper_wand_limit = 48;
    public int iron_wand_limit = 64;
    public int gold_wand_limit = 96;
    public int diamond_wand_limit = 128;
    public int netherite_wand_limit = 256;
    public int creative_wand_limit = 2048;

    public int wooden_wand_durability = 100;
    public int stone_wand_durability = 200;
    public int copper_wand_durability = 250;
    public int iron_wand_durability = 500;
    public int gold_wand_durability = 64;
    public int diamond_wand_durability = 1500;
    public int netherite_wand_durability = 2500;

    public int blocks_per_xp = 0;
}
