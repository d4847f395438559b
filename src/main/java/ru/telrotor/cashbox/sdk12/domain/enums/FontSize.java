/*
 * Maps four font sizes to the size values -1 to 2 and finds the constant for a given size.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum  FontSize {
    SMALLER(-1),
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    private Integer size;

    public Integer getSize(){
        return size;
    }
    FontSize(Integer size){
        this.size = size;
    }

    /**
     * Matches on the size value, so -1 gives SMALLER. An unknown value or null throws
     * IllegalArgumentException.
     */
    public static FontSize getById(Integer id) throws IllegalArgumentException{
        for (FontSize value : values()) {
            if(value.size.equals(id)){
                return value;
            }
        }
        throw new IllegalArgumentException("incorrect font_size");
    }

}
