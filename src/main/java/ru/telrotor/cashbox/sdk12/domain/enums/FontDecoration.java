/*
 * Maps three font decorations to the ids 0 to 2 and resolves an id back to its constant.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum FontDecoration {
    NONE(0),
    BOLD(1),
    ITALIC(2);

    private Integer id;

    public Integer getId(){
        return id;
    }
    FontDecoration(Integer id){
        this.id = id;
    }

    /**
     * Unlike the int lookups that return null, this throws IllegalArgumentException for an unknown
     * id. It also throws for null, because equals(null) matches nothing.
     */
    public static FontDecoration getById(Integer id) throws IllegalArgumentException{
        for (FontDecoration value : values()) {
            if(value.id.equals(id)){
                return value;
            }
        }
        throw new IllegalArgumentException("incorrect font_decoration");
    }

}
