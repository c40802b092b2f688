package com.example.villagerecruits.economy.materials;

/** The building-material families a village stocks. */
public enum ResourceFamily {
    WOOD, STONE, SAND, WOOL
}
