/*
 * Parses a response XML string into a request number, return code, description and one optional
 * payload. The constructor walks pull-parser events, remembers the name of the element it is
 * inside, and stores each text event into the field matching that name. A payload object is
 * created when text appears directly inside a generate_qr_code, invoices or refunds element; later
 * child texts fill that object. Empty input leaves defaults with isParsed false, and any parse
 * failure sets isParsed false and throws.
 */
package ru.brivoria.mecr_pos_lite.PayMaster;

import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class XmlResponse
{
    /**
     * Becomes true only when the loop reaches END_DOCUMENT without error.
     */
    private boolean isParsed;
    private long reqn;
    private int retval;
    private String retdesc;
    /**
     * Holds a String for dev_message, one of the three inner classes, or null.
     */
    private Object payload;

    public boolean isParsed()
    {
        return isParsed;
    }

    public long getReqn()
    {
        return reqn;
    }

    public int getRetval()
    {
        return retval;
    }

    public String getRetdesc()
    {
        return retdesc;
    }

    public Object getPayload()
    {
        return payload;
    }


    public XmlResponse(String xmlString) throws Exception
    {
        // Returns without throwing for null or empty input, so reqn and retval stay 0 and retdesc
        // and payload stay null.
        if (TextUtils.isEmpty(xmlString))
            return;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try
        {
            xmlPullParser.setInput(new StringReader(xmlString));

            // Set by each start tag and cleared by each end tag, so text between a child's end tag
            // and its parent's end tag has no name and is skipped.
            String tagName = "";
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG)
                    tagName = xmlPullParser.getName();
                if (xmlPullParser.getEventType() == XmlPullParser.END_TAG)
                    tagName = "";
                switch (xmlPullParser.getEventType())
                {
                    case XmlPullParser.TEXT:
                        if (TextUtils.isEmpty(tagName))
                        {
                            // continue skips the next() at the bottom of the loop, so the parser
                            // is advanced here.
                            xmlPullParser.next();
                            continue;
                        }
                        // These tags are matched wherever they appear in the tree;
                        // <retval>0</retval> gives retval 0, and a non-numeric value ends in the
                        // generic exception below.
                        if (tagName.equals("reqn"))
                            this.reqn = Long.parseLong(xmlPullParser.getText());
                        if (tagName.equals("retval"))
                            this.retval = Integer.parseInt(xmlPullParser.getText());
                        if (tagName.equals("retdesc"))
                            this.retdesc = xmlPullParser.getText();
                        if (tagName.equals("dev_message"))
                            this.payload = xmlPullParser.getText();
                        // For <invoices> followed by whitespace and then <orderid>5</orderid>, the
                        // whitespace text creates the object and orderid then sets it to 5. If a
                        // child tag follows the opening tag with no text in between, no payload is
                        // created and the children are ignored. Each further invoices element
                        // replaces the previous object.
                        if (tagName.equals("generate_qr_code"))
                            this.payload = new generate_qr_code();
                        else if (tagName.equals("invoices"))
                            this.payload = new invoices();
                        else if (tagName.equals("refunds"))
                            this.payload = new refunds();

                        if (this.payload instanceof generate_qr_code)
                        {
                            if (tagName.equals("orderid"))
                                ((generate_qr_code)this.payload).orderid = Long.parseLong(xmlPullParser.getText());
                            if (tagName.equals("qr"))
                                ((generate_qr_code)this.payload).qr = xmlPullParser.getText();
                        }
                        else if (this.payload instanceof invoices)
                        {
                            if (tagName.equals("orderid"))
                                ((invoices)this.payload).orderid = Long.parseLong(xmlPullParser.getText());
                            if (tagName.equals("invoiceid"))
                                ((invoices)this.payload).invoiceid = Long.parseLong(xmlPullParser.getText());
                            // The amount is kept as the raw text and is not parsed as a number.
                            if (tagName.equals("amount"))
                                ((invoices)this.payload).amount = xmlPullParser.getText();
                            if (tagName.equals("ptype"))
                                ((invoices)this.payload).ptype = xmlPullParser.getText();
                            if (tagName.equals("state"))
                                ((invoices)this.payload).state = Integer.parseInt(xmlPullParser.getText());
                        }
                        else if (this.payload instanceof refunds)
                        {
                            if (tagName.equals("orderid"))
                                ((refunds)this.payload).orderid = Long.parseLong(xmlPullParser.getText());
                            if (tagName.equals("refundid"))
                                ((refunds)this.payload).refundid = Long.parseLong(xmlPullParser.getText());
                            if (tagName.equals("amount"))
                                ((refunds)this.payload).amount = xmlPullParser.getText();
                            if (tagName.equals("state"))
                                ((refunds)this.payload).state = Integer.parseInt(xmlPullParser.getText());
                        }

                        break;
                    default:
                        break;
                }
                // With next(), whitespace between tags is reported as TEXT events, which is what
                // triggers payload creation above.
                xmlPullParser.next();
            }
            this.isParsed = true;
        }
        catch (Exception e)
        {
            this.isParsed = false;
            // Every failure, including number format errors, becomes this one fixed message, and
            // the original cause is not attached.
            throw new Exception("Не удалось распарсить xml данные");
        }
    }

    /**
     * The class names match the tag strings checked in the constructor; these are non-static inner
     * classes, so each instance holds a reference to its XmlResponse.
     */
    public class generate_qr_code
    {
        public long orderid;
        public String qr;
    }

    public class invoices
    {
        public long orderid;
        public long invoiceid;
        public String amount;
        public String ptype;
        public int state;
    }

    public class refunds
    {
        public long orderid;
        public long refundid;
        public String amount;
        public int state;
    }
}
