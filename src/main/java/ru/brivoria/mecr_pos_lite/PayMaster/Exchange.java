/*
 * Records one request/response exchange with a payment service: request time, URL, body, operation
 * type and order id, plus response time, result code, message and body. The values live in two
 * private inner records and are reached only through flat prefixed getters and setters. The second
 * constructor builds an exchange that carries only a result code and message. clone gives the copy
 * its own inner records, so setters on the copy leave the original untouched, though the Date
 * objects stay shared.
 */
package ru.brivoria.mecr_pos_lite.PayMaster;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.brivoria.mecr_pos_lite.PayMaster.Forms.PayMasterSbp;

public class Exchange implements Cloneable
{
    private Request request;
    private Response response;


    public Exchange()
    {
        request = new Request();
        response = new Response();
    }

    /**
     * Builds a result-only exchange; every request field and the response date stay null or zero.
     */
    public Exchange(int resultCode, String resultMessage)
    {
        request = new Request();
        response = new Response();
        response.resultCode = resultCode;
        response.resultMessage = resultMessage;
    }

    public void setRequest_date(Date date){
        this.request.date = date;
    }

    public void setRequest_url(String url){
        this.request.url = url;
    }

    public void setRequest_requestData(String requestData){
        this.request.requestData = requestData;
    }

    /**
     * A new formatter with pattern yyyy.MM.dd HH:mm:ss is made on each call; setRequest_date must
     * have been called first, since the field starts as null.
     */
    public String getRequest_date()
    {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(this.request.date);
    }

    /**
     * Returns the stored Date reference itself, not a copy.
     */
    public Date getRequest_date_date()
    {
        return this.request.date;
    }

    public String getRequest_url()
    {
        return this.request.url;
    }

    public String getRequest_requestData()
    {
        return this.request.requestData;
    }

    public void setResponse_date(Date date){
        this.response.date = date;
    }

    public void setResponse_resultCode(int resultCode){
        this.response.resultCode = resultCode;
    }

    public void setResponse_resultMessage(String resultMessage){
        this.response.resultMessage = resultMessage;
    }

    public void setResponse_responseData(String responseData){
        this.response.responseData = responseData;
    }

    /**
     * Same pattern and precondition as getRequest_date, but for the response date set by
     * setResponse_date.
     */
    public String getResponse_date()
    {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(this.response.date);
    }

    public Date getResponse_date_date()
    {
        return this.response.date;
    }

    public int getResponse_resultCode()
    {
        return this.response.resultCode;
    }

    public String getResponse_resultMessage()
    {
        return this.response.resultMessage;
    }

    public String getResponse_responseData()
    {
        return this.response.responseData;
    }

    public void setTypeRequest(PayMasterSbp.Operation value){
        this.request.typeRequest = value;
    }

    public PayMasterSbp.Operation getTypeRequest(){
        return this.request.typeRequest;
    }

    public void setRequest_orderid(long value){
        this.request.orderid = value;
    }

    public long getRequest_orderid(){
        return this.request.orderid;
    }

    /**
     * super.clone copies only the references to request and response, so both are replaced with
     * their own clones to keep setters on the copy from reaching the original.
     */
    @Override
    public Exchange clone()
    {
        try
        {
            Exchange exchange = (Exchange) super.clone();
            exchange.request = this.request.clone();
            exchange.response = this.response.clone();
            return exchange;
        }
        catch (CloneNotSupportedException e)
        {
            // Exchange implements Cloneable, so super.clone does not throw this here.
            return null;
        }
    }

    private class Request implements Cloneable
    {
        public Date date;
        public String url;
        public String requestData;
        public PayMasterSbp.Operation typeRequest;
        /**
         * Stays 0 until setRequest_orderid is called.
         */
        public long orderid;

        @Override
        public Request clone()
        {
            try
            {
                // A field-by-field copy: strings, the enum and the Date are shared with the
                // source, and the primitives are copied.
                return (Request) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    private class Response implements Cloneable
    {
        public Date date;
        /**
         * Stays 0 unless set by the two-argument constructor or setResponse_resultCode.
         */
        public int resultCode;
        public String resultMessage;
        public String responseData;

        @Override
        public Response clone()
        {
            try
            {
                return (Response) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }
}
