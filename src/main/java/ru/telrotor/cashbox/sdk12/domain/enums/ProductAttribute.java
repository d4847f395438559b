/*
 * Maps nineteen product attributes to the ids 1 to 19, each equal to its name suffix, and finds
 * the constant for a given id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum  ProductAttribute {
    ATTR_1(1),
    ATTR_2(2),
    ATTR_3(3),
    ATTR_4(4),
    ATTR_5(5),
    ATTR_6(6),
    ATTR_7(7),
    ATTR_8(8),
    ATTR_9(9),
    ATTR_10(10),
    ATTR_11(11),
    ATTR_12(12),
    ATTR_13(13),
    ATTR_14(14),
    ATTR_15(15),
    ATTR_16(16),
    ATTR_17(17),
    ATTR_18(18),
    ATTR_19(19);

    private Integer id;

    public Integer getId(){
        return id;
    }

    ProductAttribute(Integer id){
        this.id = id;
    }

    /**
     * Scans all the constants linearly. Zero, negative ids and ids above 19 return null.
     */
    public static ProductAttribute getById(int id){
        for (ProductAttribute attribute : ProductAttribute.values()) {
            if (attribute.id == id) return attribute;
        }
        return null;
    }
}
