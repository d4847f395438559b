/*
 * Defines the agent kinds as single-bit flags over a numeric id. It can decode a bitmask into
 * every matching kind, or find one kind by its exact id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

import java.util.ArrayList;
import java.util.List;

public enum AgentType {
    NONE(0),
    BPA(1),
    BPSA(1<<1),
    PA(1<<2),
    PSA(1<<3),
    TRUSTED(1<<4),
    COMISSIONER(1<<5),
    AGENT(1<<6);

    private final Integer id;

    public Integer getId(){
        return id;
    }
    AgentType(Integer id){
        this.id = id;
    }

    /**
     * Returns the constants whose bit is set in value, in declaration order. NONE has id 0, so it
     * never matches, and 0 gives an empty list; for example, 5 gives BPA and PA.
     */
    public static List<AgentType> parse(int value){
        List<AgentType> result = new ArrayList<>();
        for(AgentType type : AgentType.values()){
            if((type.getId() & value) != 0){
                result.add(type);
            }
        }
        return result;
    }

    public static AgentType getById(int id){
        for (AgentType type : AgentType.values()) {
            // The Integer field is unboxed to compare by value. An unknown id returns null.
            if (type.id == id) return type;
        }
        return null;
    }
}
