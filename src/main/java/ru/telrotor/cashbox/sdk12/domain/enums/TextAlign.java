/*
 * Pairs each alignment with a numeric id from 1 to 3 and a lowercase label.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum TextAlign {
    LEFT(1, "left"),
    CENTER(2, "center"),
    RIGHT(3, "right");

    private Integer id;
    private String label;

    TextAlign(Integer id, String label){
        this.id = id;
        this.label = label;
    }

    public String Label(){
        return this.label;
    }

    public Integer Id(){
        return this.id;
    }

    /**
     * Throws IllegalArgumentException for an unknown or null id instead of returning null.
     */
    public static TextAlign getById(Integer id) throws IllegalArgumentException{
        for (TextAlign value : values()) {
            if(value.id.equals(id)){
                return value;
            }
        }
        throw new IllegalArgumentException("incorrect text_align");
    }
}
