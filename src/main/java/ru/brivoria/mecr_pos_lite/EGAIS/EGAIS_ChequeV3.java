/*
 * Sends the marked items of a receipt to a local EGAIS transport module as a ChequeV3 XML
 * document, and can later send the reverse document to cancel it. The public send method checks
 * the app-wide EGAIS settings and keeps only items whose marking string is 68 or 150 characters
 * long. It stores the shift, receipt and document numbers and the type in fields, then builds the
 * XML and posts it. The cancel method reuses those stored fields and kept items, so it only makes
 * sense on the same instance after a send, and it does nothing until a post has got HTTP 200.
 * Results come back as ErrMessage codes, where 0 means success.
 */
package ru.brivoria.mecr_pos_lite.EGAIS;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Осуществляет запросы к УТМ ЕГАИС
 */
public class EGAIS_ChequeV3 {
    /**
     * Together with the receipt number this forms the Identity element, and it is also written on
     * its own as Shift.
     */
    private int номерТекущейКассовойСмены = 0; //Номер кассовой смены, при которой был получен чек
    private int номерТекущегоЧека = 0; //Номер чека в кассовой смене
    /**
     * The Number element is written as this value plus one, so the caller passes the number of the
     * last document before this receipt.
     */
    private int последнийФД = 0; //Порядковый номер последнего фискального документа
    private String типЧека = "";   //Продажа или Возврат
    /**
     * Set to true only after the transport module answers HTTP 200, and the cancel method checks
     * it.
     */
    private boolean чекПробит = false; //Чтоб не пробовать аннулировать чек если он не был пробит
    /**
     * Holds the items kept by the marking-length filter, and both the send and the cancel build
     * their Bottle elements from this list.
     */
    private ArrayList<ReceiptItem> товарыЕГАИС = new ArrayList<>(); //Массив с данными для ЕГАИС

    /**
     * Отправляет чек в УТМ ЕГАИС
     *
     * @param услуги                   массив услуг которые участвуют в формировании чека
     * @param номерТекущейКассовойСмены Номер кассовой смены, при которой был получен чек
     * @param номерТекущегоЧека         Номер чека в кассовой смене
     * @param последнийФД              Порядковый номер последнего фискального документа
     * @param типЧека                  Продажа или Возврат
     * @return ErrMessage                     результат выполнения
     */
    public ErrMessage ОтправитьЧекВ_ЕГАИС(List<ReceiptItem> услуги, int номерТекущейКассовойСмены, int номерТекущегоЧека, int последнийФД, String типЧека) {
        // When EGAIS is switched off the method returns code 0 without touching any field, so
        // callers can treat that case like a success.
        if (AppState.EGAIS_setting.Активность) {
            if (AppState.EGAIS_setting.FSRAR_ID.equals("")) {
                return new ErrMessage(5510, "ЕГАИС: Не настроен FSRAR_ID");
            }

            // IP and port share code 5511, and only the message text tells them apart.
            if (AppState.EGAIS_setting.IP.equals("")) {
                return new ErrMessage(5511, "ЕГАИС: Не настроен IP адрес для обращения к УТМ ЕГАИС");
            }

            if (AppState.EGAIS_setting.IP_PORT.equals("")) {
                return new ErrMessage(5511, "ЕГАИС: Не настроен IP PORT для обращения к УТМ ЕГАИС");
            }

            //отобрать товары, подлежащие отправке в ЕГАИС (марка длиной 68 или 150 символов)
            for (int i = 0; i < услуги.size(); i++) {
                ReceiptItem услуга = услуги.get(i);
                // Items without marking data are skipped, and of the rest only lengths 68 and 150
                // pass, so a 31-character code is left out silently.
                if (!услуга.ДанныеМаркировки.equals("")) {
                    if (услуга.ДанныеМаркировки.length() == 68 || услуга.ДанныеМаркировки.length() == 150)
                        товарыЕГАИС.add(услуги.get(i));
                }
            }

            //Если нет товаров для ЕГАИС, то покидаем процедуру
            if (товарыЕГАИС.size() == 0) {
                // Success is returned without contacting the module and without setting the sent
                // flag, so a later cancel reports that no receipts were sent.
                return new ErrMessage(0, "Выполнено успешно");
            }

            // The fields are filled before the type is validated, because СоздатьXML and the
            // cancel method read these fields rather than parameters.
            this.номерТекущейКассовойСмены = номерТекущейКассовойСмены;
            this.номерТекущегоЧека = номерТекущегоЧека;
            this.последнийФД = последнийФД;
            this.типЧека = типЧека;

            // Only these two exact strings are accepted, and both checks read the same value
            // because the field was just assigned from the parameter.
            if (!типЧека.equals("Продажа") && !this.типЧека.equals("Возврат")) {
                return new ErrMessage(5512, "ЕГАИС: Тип чека имеет не правильное значение <" + this.типЧека + ">");
            }

            //формируем xml и отправляем УТМ ЕГАИС
            String xml_query = СоздатьXML(this.типЧека);
            if (xml_query == null) {
                return new ErrMessage(5513, "ЕГАИС: не удалось создать xml запрос");
            } else {
                // The transport result is passed back unchanged, including its error codes 5514
                // and 5515.
                ErrMessage результат = ОтправитьВ_УТМ(xml_query);
                return результат;
            }

        } else {
            return new ErrMessage(0, "Выполнено успешно. Модуль ЕГАИС не активен");
        }
    }

    /*
     * Отправляет в УТМ ЕГАИС чек противоположного типа для отмены ранее отправленного
     * */
    public ErrMessage ОтменитьОтправленныйЧек() {
        if (чекПробит) {
            // A sent sale is cancelled by a return, and anything else by a sale; the document
            // reuses the stored shift, receipt and document numbers and the same items as the
            // original.
            String тип = (this.типЧека.equals("Продажа")) ? "Возврат" : "Продажа";

            //формируем xml и отправляем УТМ ЕГАИС
            String xml_query = СоздатьXML(тип);

            if (xml_query == null) {
                return new ErrMessage(5513, "ЕГАИС: не удалось создать xml запрос");
            } else {
                return ОтправитьВ_УТМ(xml_query);
            }
        } else {
            // Code 0, so a cancel without a prior successful send is not an error for the caller.
            return new ErrMessage(0, "Нет пробитых чеков");
        }
    }

    /**
     * Builds the whole document in memory with Android's XmlPullParser serializer. Outer elements
     * use the WB_DOC_SINGLE_01 namespace with prefix ns, and the cheque body uses ChequeV3 with
     * prefix ck. Returns null only when the serializer throws IOException.
     */
    private String СоздатьXML(String тип) {
        String параметры;
        // xml serializer
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            // The prefixes are bound before the first startTag so that the serializer can declare
            // them on the root element.
            serializer.setPrefix("ns", "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01");
            serializer.setPrefix("ck", "http://fsrar.ru/WEGAIS/ChequeV3");
            serializer.startTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "Documents");
            serializer.attribute("", "Version", "1.0");
            serializer.startTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "Owner");
            serializer.startTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "FSRAR_ID");
            serializer.text(AppState.EGAIS_setting.FSRAR_ID);
            serializer.endTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "FSRAR_ID");
            serializer.endTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "Owner");
            serializer.startTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "Document");
            serializer.startTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "ChequeV3");
                serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Identity");
                // Receipt number, the letter F, then the shift number: receipt 5 in shift 12 gives
                // 5F12.
                serializer.text(String.valueOf(номерТекущегоЧека)+"F"+String.valueOf(номерТекущейКассовойСмены));
                serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Identity");
                serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Header");

                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Date");
                    // Current device time in the default time zone, written to the second with no
                    // offset.
                    serializer.text((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date()));
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Date");

                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Kassa");
                    serializer.text(AppState.kkt.fnNum);
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Kassa");

                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Shift");
                    serializer.text(String.valueOf(номерТекущейКассовойСмены));
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Shift");

                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Number");
                    // One above the last fiscal document number, so 41 gives 42.
                    serializer.text(String.valueOf(последнийФД+1));
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Number");

                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Type");
                    // Uses the type passed in rather than the field, so the cancel can write the
                    // reverse type.
                    serializer.text(тип);
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Type");

                serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Header");
                serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Content");
                // One Bottle per kept item, each holding the marking as Barcode, the EAN, and the
                // price as String.valueOf renders it.
                for (int i=0; i<товарыЕГАИС.size(); i++) {
                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Bottle");
                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Barcode");
                    serializer.text(товарыЕГАИС.get(i).ДанныеМаркировки);
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Barcode");
                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "EAN");
                    serializer.text(товарыЕГАИС.get(i).EAN);
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "EAN");
                    serializer.startTag("http://fsrar.ru/WEGAIS/ChequeV3", "Price");
                    serializer.text(String.valueOf(товарыЕГАИС.get(i).Цена));
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Price");
                    serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Bottle");
                }
                serializer.endTag("http://fsrar.ru/WEGAIS/ChequeV3", "Content");
            serializer.endTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "ChequeV3");
            serializer.endTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "Document");
            serializer.endTag("http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", "Documents");
            serializer.endDocument();
            // Puts each tag on its own line, so "<a><b>" becomes "<a>\n<b>"; only adjacent tags
            // are split, and text between tags stays as it is.
            параметры = writer.toString().replace("><",">\n<");
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return параметры;
    }


    /**
     * Posts the XML as a multipart/form-data file field to the module's /xml?type=ChequeV3
     * endpoint and reads the reply. HTTP 200 gives code 0 with the reply body and marks the
     * receipt as sent. Any other status gives 5514 with the error body. A bad URL or an I/O
     * failure, timeouts included, gives 5515 with the exception message.
     */
    private ErrMessage ОтправитьВ_УТМ(String xml_query) {
        StringBuilder результат = new StringBuilder();
        int errCode = 0; //код все в порядке
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL("http://"+AppState.EGAIS_setting.IP+":"+AppState.EGAIS_setting.IP_PORT+"/xml?type=ChequeV3");
            urlConnection = (HttpURLConnection) url.openConnection();
            // The connect waits 2 seconds, as the settings check of the module does, and the answer 10.
            urlConnection.setConnectTimeout(2000);//милисекунд
            urlConnection.setReadTimeout(10000);//милисекунд
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // Fixed boundary: the parts written below must use exactly this string, with "--"
            // before it, and with "--" after it as well in the closing line.
            String boundary = "1234567890";
            String newLine = "\r\n";
            String fileName = "query.xml";
            urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            // Open a connection for writing.
            OutputStream urlStream = urlConnection.getOutputStream();
            // The body has to be written and closed before getResponseCode, which completes the
            // request and waits for the reply.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(urlStream, "UTF-8"));
            bufferedWriter.write("--"+boundary+newLine);
            // The module receives the XML as a file upload in the form field xml_file.
            bufferedWriter.write("Content-Disposition: form-data; name=\"xml_file\"; filename=\""+fileName+"\""+newLine);
            bufferedWriter.write("Content-Type:  application/xml"+newLine);
            bufferedWriter.write(newLine);
            bufferedWriter.write(xml_query+newLine);
            bufferedWriter.write("--"+boundary+"--"+newLine);
            bufferedWriter.flush();

            bufferedWriter.close();

            InputStream is;
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                is = urlConnection.getErrorStream();
                errCode = 5514;
            }

            // getErrorStream can return null when there is no body, and the reply text then stays
            // empty, so a 5514 message may hold only the prefix.
            if (is != null) {
                // The reply is decoded with the platform default charset, and each line gets a
                // trailing newline.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = rd.readLine()) != null) {
                    результат.append(line).append("\n");
                }
            }

            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new ErrMessage(5515, "ЕГАИС: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return new ErrMessage(5515, "ЕГАИС: " + e.getMessage());
        } finally {
            // Runs on both paths, so the connection is also released when an exception result is
            // returned.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (errCode != 0) {
            return new ErrMessage(5514, "ЕГАИС: " + результат.toString());
        } else {
            // The only place the flag is set, so a cancel is possible only after a 200 answer.
            чекПробит = true;
            return new ErrMessage(0, "Выполнено успешно", результат.toString());
        }
    }
}
