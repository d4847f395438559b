/*
 * Maps seven calculation methods to the ids 1 to 7 and finds the constant for a given id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

@SuppressWarnings("SpellCheckingInspection")
public enum CalculationMethod {
    M_1(1),
    M_2(2),
    M_3(3),
    M_4(4),
    M_5(5),
    M_6(6),
    M_7(7);

    private Integer id;

    public Integer getId(){
        return id;
    }

    CalculationMethod(Integer id){
        this.id = id;
    }

    /**
     * Any id outside 1 to 7 returns null rather than throwing, so callers must check the result.
     */
    public static CalculationMethod getById(int id){
        for (CalculationMethod method : CalculationMethod.values()) {
            if (method.id == id) return method;
        }
        return null;
    }
}
