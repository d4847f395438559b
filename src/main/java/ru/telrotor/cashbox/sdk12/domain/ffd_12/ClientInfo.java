package ru.telrotor.cashbox.sdk12.domain.ffd_12;

import java.util.Date;

import lombok.Data;

/**
 *
 * @brief Информация о клиенте
 * @warning Используется при необходимости передачи данных о клиентах.
 */
@Data
public class ClientInfo {
    /**
     * Фамилия имя отчество плательщика или получателя средств или абонента
     */
    String clientName;
    /**
     * ИНН плательщика или получателя средств или абонента
     */
    String clientInn;
    /**
     * Дата рождения плательщика или получателя средств или абонента
     */
    Date dateOfBirth = null;
    /**
     * Код страны проживания плательщика или получателя средств или абонента
     *
     *  по ОКСМ
     */
    String citizenship;
    /**
     * Код вида документа, удостоверяющего личность
     */
    String typeCodeIdentityDocument;
    /**
     * Данные документа, удостоверяющего личность
     */
    String detailsIdentityDocument;
    /**
     * Адрес плательщика
     */
    String clientAdress;
}
