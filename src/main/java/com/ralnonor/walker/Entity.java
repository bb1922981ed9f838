package com.ralnonor.walker;

/**
 * An entity declared in a DTD, as a walker returns it from getGE.
 */
public class Entity {
    private String fNotation;

    /**
     * @param notation the notation of an unparsed entity, null for a parsed one
     */
    public Entity(String notation) {
        // A null notation marks the entity as parsed. Any other value marks it as unparsed.
        fNotation = notation;
    }

    /**
     * Returns the notation of an unparsed entity, or null for a parsed one.
     */
    public String getNotation() {
        return fNotation;
    }
}
