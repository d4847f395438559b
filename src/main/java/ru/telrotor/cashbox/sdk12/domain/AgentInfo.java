/*
 * Plain Lombok data holder for agent details; the all-arguments constructor takes fields in
 * declaration order: agent, payment operator, transfer operator, provider.
 */
package ru.telrotor.cashbox.sdk12.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Класс с информацией об агенте.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AgentInfo
{
    /// agent ///
    private int agentType;
    /**
     * Each phone field is an array, so one party may list several numbers.
     */
    private String[] agentPhone;
    private String agentOperation;

    /// payment operator ///
    private String[] paymentOperatorPhone;

    /// transfer operator ///
    private String transferOperatorName;
    private String transferOperatorInn;
    private String transferOperatorAddress;
    private String[] transferOperatorPhone;

    /// provider ///
    private String providerName;
    private String[] providerPhone;
    private String providerInn;
}
