/*
 * Runs one QR payment or one refund against a remote payment server and returns the outcome to the
 * calling activity. onCreate checks the intent extras, builds the first signed XML request with
 * getXml and hands it to sendDataToServer. sendDataToServer posts the request on a worker thread,
 * and the reply comes back to the UI thread through handler into the shared exchange field. A
 * CountDownTimer that ticks each second acts as a state machine: each tick reads exchange and
 * either finishes through error() or builds and sends the next request (QR code, then order status
 * polling; or refund list, then refund, then refund polling). error() shows the result, then a
 * 3-second closing timer calls exitActivity, which sets RESULT_OK with the result code and message
 * in the extras.
 */
package ru.brivoria.mecr_pos_lite.PayMaster.Forms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.commons.codec.digest.DigestUtils;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mklimek.sslutilsandroid.SslUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrotor.cashbox.sdk12.domain.PrintFrag;
import ru.telrotor.cashbox.sdk12.domain.enums.FontDecoration;
import ru.telrotor.cashbox.sdk12.domain.enums.FontSize;
import ru.telrotor.cashbox.sdk12.domain.enums.TextAlign;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_119;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_2XX;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_3XX;
import ru.brivoria.mecr_pos_lite.PayMaster.Exchange;
import ru.brivoria.mecr_pos_lite.PayMaster.PmSettings;
import ru.brivoria.mecr_pos_lite.PayMaster.VtQrCodeDisplay;
import ru.brivoria.mecr_pos_lite.PayMaster.XmlResponse;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class PayMasterSbp extends AppCompatActivity {

	/**
	 * Payload of the last QR code received; bt_Print prints it and does nothing while it is empty.
	 */
	private String tekQR;
	private PmSettings pmSettings;
	/**
	 * Current step of the flow: the last request built, the reply the handler stored, or a local
	 * result such as -99 or -6. Ticks, the handler, the buttons and exitActivity all read and
	 * replace it.
	 */
	private Exchange exchange = null;
	
    private TextView e_timer;
    /**
     * The single active timer. Each stage cancels it and stores a new one, so onTick always runs
     * under the countdown of the current stage.
     */
    private  CountDownTimer timer1 = null;

    /**
     * Serve as labels in the log and as the mode selector in saveLogFile: index 0 logs a request,
     * index 1 logs a reply, and any other string writes a separator.
     */
    String[] action = {"Request ->", "<- Response"};

    /**
     * Amount in rubles, read once from the intent and reused for the request amount, the display
     * text, the print and the result extra.
     */
    private double summa = 0;
    
	/**
	 * Created on the main thread, so replies from the worker thread are applied on the UI thread,
	 * where onTick reads them.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Once exchange holds a negative local code (cancel, timeout, failed send), a late
        	// server reply is dropped instead of overwriting that outcome.
        	if (exchange != null && exchange.getResponse_resultCode() < 0) return;
        	Bundle b = msg.getData();
        	// The worker serialised its own clone to JSON, so this replaces exchange with a fresh
        	// object carrying the HTTP code and the body.
        	exchange = new Gson().fromJson(b.getString("exchange"), Exchange.class);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_master_sbp);
		setTitle("Оплата");
		
        // Settings are stored as JSON. An empty or absent entry makes Gson return null, which ends
        // the activity at once with code -98.
        pmSettings = new Gson().fromJson(AppState.ФайлНастроек.getString("PmSettings", ""), PmSettings.class);
        if (pmSettings == null) {
        	exchange = new Exchange(-98, "Отсутствуют настройки к сервису");
        	exitActivity();
        	return;
        }
        
		Intent prog = null;
		long orderid = 0;
		String TypeOperation = "";
		String text = "";
		
		// Printing stays hidden until a QR code exists; the QR stage shows the button only for the
		// register classes that have a print path.
		Button b = findViewById(R.id.bt_print);
		b.setVisibility(View.GONE);
		
		try {
			prog = getIntent();
			
			// The amount arrives in kopecks as an int, so 15050 becomes 150.5 rubles. A missing
			// extra gives 0 and aborts with -99.
			summa = prog.getIntExtra("Сумма", 0)/100.0;
			if (summa == 0) throw new RuntimeException("Не передана сумма или сумма равна нулю");
			
			TypeOperation = prog.getStringExtra("ВидПлатежа");
			if (TextUtils.isEmpty(TypeOperation)) throw new RuntimeException("Не правильно указан вид платежа");
			if (!TypeOperation.equals("Оплата") && !TypeOperation.equals("Возврат")) throw new RuntimeException("Не правильно указан вид платежа");
			
			// A refund needs the original order id. The message text is built before the check,
			// but an id of 0 still aborts through the catch.
			if (TypeOperation.equals("Возврат")) {
				orderid = prog.getLongExtra("идПлатежа", 0);
				text = "Возврат средств на сумму: " + String.format("%.2f", summa).replace(",", ".") + " руб. по идентификатору платежа: " + orderid;
				if (orderid == 0) throw new RuntimeException("Не указан \"Идентификатор платежа\"");
			} else {
				if (TypeOperation.equals("Оплата")) {
					text = "Оплата чека на сумму: " + String.format("%.2f", summa).replace(",", ".") + " руб.";
				}
			}
		} catch (RuntimeException e) {
			// Validation failures end the activity immediately, without starting any timer or
			// request.
			exchange = new Exchange(-99, e.getMessage());
			exitActivity();
			return;
		}
		
        e_timer = findViewById(R.id.timer);
        // The first stage allows 10 seconds for the first reply before onFinish reports a timeout.
        timer1 = getTimer(10, false);
        
        ImageView image = findViewById(R.id.image);
        // Small placeholder image with a top margin while waiting; the QR stage and error()
        // enlarge it to 500 pixels.
        image.getLayoutParams().height = 240;
        image.getLayoutParams().width = 240;
        ((ViewGroup.MarginLayoutParams) image.getLayoutParams()).setMargins(0, 200, 0, 0);
        image.setVisibility(View.VISIBLE);
        
        TextView textView = findViewById(R.id.textView);
        textView.setText(text);

        // A payment starts by requesting a QR code. A refund starts by fetching the existing
        // refunds for the order, so an order that was already refunded is caught before a new
        // refund is sent.
        try {
        	if (TypeOperation.equals("Оплата")) {
        		exchange = getXml(Operation.QR_CODE, summa, 0);
        	} else {
        		exchange = getXml(Operation.СПИСОК_ВОЗВРАТОВ_1, summa, orderid);
        	}
        	
        	sendDataToServer(exchange);
        } catch (Exception e) {
        	// The timer is still started below, so the first tick sees this negative code and
        	// shows the error through error().
        	exchange = new Exchange(-5, e.getMessage());
		}

        e_timer.setText(getMyTime(10));
        timer1.start();
	}

	/**
	 * Splits seconds into zero-padded minutes and seconds, so 125 gives "02:05".
	 */
	private String getMyTime(int _seconds){
		int l_minute = _seconds / 60;
		_seconds -= l_minute * 60;
		return  String.format("%02d", l_minute) + ":" + String.format("%02d", _seconds); 
	}
	
	/**
	 * Builds a countdown of _seconds with one-second ticks. With t_finish false it drives the
	 * request stages; with t_finish true it is the closing timer, which only hides the clock and
	 * exits when it runs out.
	 */
	private CountDownTimer getTimer(int _seconds, boolean t_finish){
		return new CountDownTimer(1000 * _seconds, 1000) {
		    private boolean timer_finish = t_finish;
		    
		    public void onTick(long millisUntilFinished) {
		    	// Whole seconds left, truncated, so 9400 ms shows as 9.
		    	int seconds = (int) (millisUntilFinished / 1000);
		        if (timer_finish) {
		        	e_timer.setVisibility(View.GONE);
		        	return;
		        }
                
                e_timer.setText(getMyTime(seconds));
                
                try {
            		
					// Only a nonzero result code is acted on. That code is set either by a reply
					// delivered through the handler or by a local result.
					if (exchange.getResponse_resultCode() != 0) {
						// Negative codes are local failures, such as -1 for a failed send or -5
						// for a request that could not be built. Any other value except 200 is an
						// HTTP status from the server.
						if (exchange.getResponse_resultCode() < 0) {
							error();
							return;
						}
						
						if (exchange.getResponse_resultCode() != 200) {
							error();
	                    	return;
	                    }
						
						// Without a request type the reply cannot be routed to a stage, so the
						// tick waits.
						if (exchange.getTypeRequest() == null) {
							return;
						}
						
						// Parses the body into retval, retdesc and a typed payload; the payload
						// class decides which stage branch below accepts it.
						XmlResponse xml = new XmlResponse(exchange.getResponse_responseData());
						if (!xml.isParsed()) {
							exchange = new Exchange(-3, "Не удалось раcпарсить xml данные");
							error();
							return;
						}
						
						if (exchange.getTypeRequest() == null) {
							if (xml.getRetval() != 0) {
								error();
								return;
							}
						} else {
							// For refund_order these four retvals pass here on purpose. The
							// ВОЗВРАТ_СРЕДСТВ case then treats 1072 as accepted and turns the
							// other three into readable messages. For get_refunds 1072 passes
							// too: the GET_REFUNDS case keeps polling on it.
							if (xml.getRetval() != 0 && 
							!(exchange.getTypeRequest() == Operation.ВОЗВРАТ_СРЕДСТВ && xml.getRetval() == 1072) &&
							!(exchange.getTypeRequest() == Operation.GET_REFUNDS && xml.getRetval() == 1072) &&
							!(exchange.getTypeRequest() == Operation.ВОЗВРАТ_СРЕДСТВ && xml.getRetval() == 1003) && // платеж не найден
							!(exchange.getTypeRequest() == Operation.ВОЗВРАТ_СРЕДСТВ && xml.getRetval() == 1093) && // По указанному идентификатору платежа возврат уже был выполнен ранее
							!(exchange.getTypeRequest() == Operation.ВОЗВРАТ_СРЕДСТВ && xml.getRetval() == 204) 	// Сумма возврата больше, чем сумма продажи
								) {
								error();
								return;
							}
						}
						
						// Each branch either finishes via error() or error(false), or builds the
						// next request and sends it. When the stage changes, the branch also
						// replaces timer1 with the countdown for the new stage.
						switch (exchange.getTypeRequest()) {
							case QR_CODE:
													
								// A reply without a QR payload ends the flow as an error, even
								// with retval 0.
								if ((xml.getPayload() instanceof XmlResponse.generate_qr_code)) {
									ImageView image = (ImageView) findViewById(R.id.image);
									image.getLayoutParams().height = 500;
									image.getLayoutParams().width = 500;
									((ViewGroup.MarginLayoutParams) image.getLayoutParams()).setMargins(0, 1, 0, 0);
									image.setVisibility(View.VISIBLE);
									
									XmlResponse.generate_qr_code postPayload = (XmlResponse.generate_qr_code) xml.getPayload(); 
									image.setImageBitmap(createCode(postPayload.qr, BarcodeFormat.QR_CODE, 500, 500));

									// Kept for bt_Print and also sent to the external QR display
									// when that display is enabled.
									tekQR = postPayload.qr;
							        vtQrCodeDisplay_Send(tekQR);

							        // Only these register classes have a print path in bt_Print,
							        // so the button is shown only for them.
							        if (
							        	AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12 ||
							        	AppState.kkt.TekKKT instanceof KKT_Mercury_105F ||
									 	AppState.kkt.TekKKT instanceof KKT_Mercury_3XX || 
							        	AppState.kkt.TekKKT instanceof KKT_Mercury_2XX || 
									 	AppState.kkt.TekKKT instanceof KKT_Mercury_119
							        	) 
							        {
									 	Button b = findViewById(R.id.bt_print);
									 	b.setVisibility(View.VISIBLE);
							        }
							        
									// The 10-second start timer is replaced by one lasting the
									// configured QR lifetime in minutes; for example, 5 gives 300
									// seconds of status polling.
									timer1.cancel();
									// The order id comes from the QR request, so the polling and
									// the final result refer to the same order.
									exchange = getXml(Operation.СОСТОЯНИЕ_ЗАКАЗОВ, 0, exchange.getRequest_orderid());
									
									timer1 = getTimer(pmSettings.getLifetime()*60, false);

									sendDataToServer(exchange);
									timer1.start();
								} else {
									error();
		                        	return;
								}
								break;
							case СОСТОЯНИЕ_ЗАКАЗОВ:
							    if ((xml.getPayload() instanceof XmlResponse.invoices)) {
									XmlResponse.invoices postPayload = (XmlResponse.invoices) xml.getPayload();
									
									// States 6 and 12 end the payment as failed and state 5 ends
									// it as paid; any other state triggers another status request.
									boolean isOtklonen = postPayload.state == 6; 		// платеж отклонен
									boolean isNeVipolnen = postPayload.state == 12; 	// платеж не удалось выполнить
									if (isOtklonen | isNeVipolnen) {
										exchange = new Exchange(postPayload.state, postPayload.state == 6 ? "Платеж отклонен" : "Платеж не удалось выполнить");
			                        	error();
										return;
									}
									
									
									if (postPayload.state == 5) { // платеж выполнен
										 // Saved before the new Exchange replaces the reply, so
										 // exitActivity still returns the order id.
										 long orderid = exchange.getRequest_orderid();
										 exchange = new Exchange(0, "Платеж успешно выполнен");
										 exchange.setRequest_orderid(orderid);
										 error(false);
										 return;
									}
								
									// Each reply is followed at once by a new status request.
									// Ticks are one second apart, so this polls about once a
									// second until a final state arrives or the lifetime runs out.
									exchange = getXml(Operation.СОСТОЯНИЕ_ЗАКАЗОВ, 0, exchange.getRequest_orderid());
									sendDataToServer(exchange);
								} else {
									error();
									return;
								}
								
								break;
							case ВОЗВРАТ_СРЕДСТВ:

								// 1072 passes as accepted. The other retvals let through the
								// filter above get fixed text, and any other retval falls back to
								// the server's retdesc plus any string payload in parentheses.
								if (xml.getRetval() != 0 && xml.getRetval() != 1072) {

									String message = "";
									
									switch (xml.getRetval()) {
										case 1003: message = "Платеж по указанному идентификатору не найден"; break;
										case 204: message = "Сумма возврата больше суммы продажи"; break;
										case 1093: message = "По указанному идентификатору платежа возврат уже был выполнен ранее"; break;
									}	
									
									if (TextUtils.isEmpty(message)) message = xml.getRetdesc() + (!(xml.getPayload() instanceof String) ? "" : (" ("+ (String) xml.getPayload() + ")"));
									
									exchange = new Exchange(xml.getRetval(), message);
									error();
									return;
								}
								
								// An accepted refund switches to polling the refund state, with a
								// 30-second limit.
								timer1.cancel();
								// опрос состояния возврата
								exchange = getXml(Operation.GET_REFUNDS, 0, exchange.getRequest_orderid());
								timer1 = getTimer(30, false);
								
								sendDataToServer(exchange);
								timer1.start();
								
								break;
							case СПИСОК_ВОЗВРАТОВ_1:
								
								// The refund flow shows no image while it runs.
								ImageView image = (ImageView) findViewById(R.id.image);
								image.setVisibility(View.GONE);
								
								timer1.cancel();
								
								// Refund state 3 among the existing refunds for this order stops
								// the flow with -7 before any new refund is sent.
								if ((xml.getPayload() instanceof XmlResponse.refunds) && ((XmlResponse.refunds) xml.getPayload()).state == 3) {
									exchange = new Exchange(-7, "По указанному идентификатору платежа уже был выполнен возврат.");
									error();
									return;
								}
								
								// The refund uses the full amount from the intent and the order id
								// the caller passed in.
								exchange = getXml(Operation.ВОЗВРАТ_СРЕДСТВ, summa, exchange.getRequest_orderid());
								
								sendDataToServer(exchange);
								timer1 = null;
								timer1 = getTimer(30, false);
								timer1.start();
								
								break;
								
							case GET_REFUNDS:
								
								// States 3 (done) and 4 (rejected) are final. Retval 1072, state 2
								// or any other payload leads to another poll.
								if (xml.getRetval() != 1072 && (xml.getPayload() instanceof XmlResponse.refunds) && ((XmlResponse.refunds) xml.getPayload()).state != 2) {
									if (((XmlResponse.refunds) xml.getPayload()).state == 3) {
										exchange = new Exchange(0, "Возврат выполнен.");
										error(false);
										return;
									}
									
									if (((XmlResponse.refunds) xml.getPayload()).state == 4) {
										exchange = new Exchange(-8, "Возврат отклонен");
										error();
										return;
									}
								}
								
								exchange = getXml(Operation.GET_REFUNDS, 0, exchange.getRequest_orderid());
								sendDataToServer(exchange);		
									
								break;
						}
					}

				} catch (Exception e) {
                	exchange = new Exchange(-2, e.getMessage());
                	error();
                	return;
				}
                
		    }
		    // The closing timer (timer_finish true) writes a log separator and exits; a stage
		    // timer that runs out produces a result instead.
		    public void onFinish() {
		    	if (!timer_finish) {
		    		// Running out of time while polling the refund state is reported as success
		    		// with code 0. This path goes straight to the 3-second closing timer without
		    		// calling error(), so the screen and the display are not updated.
		    		if (exchange.getTypeRequest() == Operation.GET_REFUNDS) {
		    			exchange = new Exchange();
		    			exchange.setResponse_resultCode(0);
		    			exchange.setResponse_resultMessage("Возврат выполнен.");
		    			
			    		timer1 = getTimer(3, true);
				        timer1.start();
		    		} else {
		    			// For any other stage the expiry becomes code -4 and is shown by error().
		    			exchange = new Exchange();
		    			exchange.setResponse_resultCode(-4);
		    			exchange.setResponse_resultMessage("Истекло время.");
		    			error();
		    		}
					
		    		return;
		    	}
		    	
		    	saveLogFile("строка", null);
                exitActivity();
		    }
		};
	}
	
	/**
	 * Appends one entry to spb.log under AppState.fileDirAppHome when logging is enabled. It is
	 * called from the worker thread for each request and reply, and from error() on the UI thread.
	 */
	private void saveLogFile(String Action, Exchange exc) {
		
		if (!pmSettings.isLogging()) return; 
		
		String Text = "";
		String dt = "";
		try {
  			// A request entry uses the request body and request date; a reply entry uses the reply
  			// body and reply date. A missing date falls back to the current local time.
  			if (Action.equals(action[0])) {
  				Text = exc.getRequest_requestData();
				dt = exc.getRequest_date_date() == null ? new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date()) : exc.getRequest_date();
  			} else {
				if (Action.equals(action[1])) {
					Text = exc.getResponse_responseData();
					
					dt = exc.getResponse_date_date() == null ? new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date()) : exc.getResponse_date();
				}
			}
		} catch (Exception e) {
			// Any failure while reading exc, such as a null exc passed with a request or reply
			// label, drops the entry without writing anything.
			return;
		}
			
		StringBuilder sb = new StringBuilder();
		
		// Any other label, like the one onFinish passes, writes only a line of stars that
		// separates one run from the next.
		if (!Action.equals(action[0]) && !Action.equals(action[1])) {
			sb.append("**********************************************************************************" + "\n\n");
		} else {
			if (!TextUtils.isEmpty(Text)) {
				sb.append("[" + dt + "]" + "  " + Action + "\n");
			} else {
				// Without a body, the header shows Успешно for code 0 and Ошибка for any other
				// code.
				if (exc.getResponse_resultCode() == 0) {
					sb.append("[" + dt + "]" + "  " + "Успешно" + "\n");
				} else {
					sb.append("[" + dt + "]" + "  " + "Ошибка" + "\n");
				}
			}
				
				
			if (Action.equals(action[0])) {
				sb.append("[" + dt + "]" + "  " + exc.getRequest_url() + "\n");
				if (!TextUtils.isEmpty(Text)) sb.append("[" + dt + "]" + "  " + "RequestData:" + "\n");
			} else {
				sb.append("[" + dt + "]" + "  " + "ResultCode:" + exc.getResponse_resultCode() + "\n");
				sb.append("[" + dt + "]" + "  " + "ResultMessage:" + exc.getResponse_resultMessage() + "\n");
				if (!TextUtils.isEmpty(Text)) sb.append("[" + dt + "]" + "  " + "ResponseData:" + "\n");
			}
			
			if (!TextUtils.isEmpty(Text)) sb.append(Text);
			
			sb.append("\n\n");
		}
			
		String fileName = "spb.log";
		File SDlogFile = new File(AppState.fileDirAppHome + "/", fileName);
		File parentFile = SDlogFile.getParentFile();
		// The directory is created when absent; if that fails, nothing is written. Write errors
		// are ignored, so logging never interrupts the flow.
		if (parentFile.isDirectory() || parentFile.mkdirs()) {
			FileWriter fout = null;
			try {
				// The true argument opens the file in append mode, which keeps the entries from
				// earlier runs.
				fout = new FileWriter(SDlogFile, true);
				fout.write(sb.toString());
			} catch (IOException e) {
				// ошибка записи данных в журнал 
			} finally {
			    if (fout != null) {
			    	try { fout.close(); } catch (IOException e) {}
			    }
			}
		}
	}
	
    /**
     * Shows a failed result; error(false) shows a success.
     */
    private void error() {
    	error(true);
    }
    
    /**
     * Final display step for every outcome that goes through it. It hides the cancel button, shows
     * the close or check image at 500 pixels and writes the result text. It then notifies the
     * external display, logs exchange and starts the 3-second closing timer that calls
     * exitActivity.
     */
    private void error(boolean error) {    	
    	Button b = findViewById(R.id.bt_cancel);
        b.setVisibility(View.GONE);
    	
    	ImageView image = findViewById(R.id.image);
    	if (error) {
    		image.setImageResource(R.drawable.close);
        } else {
        	image.setImageResource(R.drawable.check_circle);
		}
    	
    	if (image.getLayoutParams().height != 500) {
    		image.getLayoutParams().height = 500;
    		image.getLayoutParams().width = 500;
    		((ViewGroup.MarginLayoutParams) image.getLayoutParams()).setMargins(0, 1, 0, 0);
		}
    	
        image.setScaleType(ImageView.ScaleType.FIT_XY);
       	image.setVisibility(View.VISIBLE);
        
        TextView textView = findViewById(R.id.textView);
		// For local results and HTTP failures the text is "(code) message", for example "(-6)
		// Платеж отменен кассиром". For a 200 reply the XML retdesc is shown instead, prefixed by
		// the retval only when it is nonzero.
		if (exchange.getResponse_resultCode() != 200) {
			textView.setText("(" + exchange.getResponse_resultCode() + ")" + " " + exchange.getResponse_resultMessage());
        } else {
        	String message = "";
		    XmlResponse xml = null;
            try {
            	xml = new XmlResponse(exchange.getResponse_responseData());
			} catch (Exception e) {}

            if (xml.isParsed()) {
            	if (xml.getPayload() instanceof String) {
            		message += (xml.getRetval() != 0 ? "(" + xml.getRetval() + ") " : "") + xml.getRetdesc() + " (" + xml.getPayload() + ")";
            	} else {
            		message += (xml.getRetval() != 0 ? "(" + xml.getRetval() + ") " : "") + xml.getRetdesc();
            	}
            	textView.setText(message);
            }
        }

		// The display receives the same text shown on screen, together with the error or OK image.
		QrDisplayParam p = new QrDisplayParam(error, textView.getText().toString());
	    vtQrCodeDisplay_Send(p);

		// Cancelling the stage timer first keeps its ticks from acting on exchange after the
		// result is shown.
		timer1.cancel();
		saveLogFile(action[1], exchange);
		timer1 = getTimer(3, true);
		timer1.start();
    }
    
    /**
     * Sends e on a worker thread and returns at once; the reply arrives later through sendMessage
     * and handler. Throws when e or its request body is missing, and callers turn that into an
     * error code.
     */
    private void sendDataToServer(Exchange e) throws Exception {

    	if (e == null) throw new Exception("Не переданы данные для отправки на сервер");
    	if (TextUtils.isEmpty(e.getRequest_requestData())) throw new Exception("Не переданы данные для отправки на сервер");
    	
	 	ExecutorService executor = Executors.newCachedThreadPool(); //потоков может быть сколько угодно; 
	 	  executor.submit(() -> {
	 		 
	 		// The worker fills in a clone, so the activity's exchange is replaced only when the
	 		// handler receives the finished copy.
	 		Exchange ee = e.clone();
	 		HttpsURLConnection connection = null;
	 		BufferedReader rd = null;
	 		 
	 		 try {
				  
	 			 saveLogFile(action[0], ee);
				  
				  URL url = new URL(ee.getRequest_url());
			  
			      connection = (HttpsURLConnection)url.openConnection();
			      // A read that stalls for more than 10 seconds throws and is reported with code
			      // -1.
			      connection.setReadTimeout(10000);
			      connection.setRequestMethod("POST");
			      connection.setDoOutput(true);
			      connection.setRequestProperty("Content-Type","application/xml");
				  connection.setRequestProperty("Accept","application/xml");
				  connection.setRequestProperty("Accept-Language", "en");
				  // Uses SslUtils to build an SSL context from the named certificate file for this
				  // connection.
				  connection.setSSLSocketFactory(SslUtils.getSslContextForCertificateFile(getApplicationContext(), "isrg-base64.cer").getSocketFactory());

				  OutputStream os = connection.getOutputStream();
				  BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				  
				  writer.write(ee.getRequest_requestData().toString());
				  
			      writer.flush();
			      writer.close();
			      
			      InputStream is = null;
				  // Non-200 replies are read from the error stream, so their body is still logged
				  // and shown.
				  if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					   is = connection.getInputStream();
				  }
				  else {
					   is = connection.getErrorStream();
				  }

				  // Get the response
				  rd = new BufferedReader(new InputStreamReader(is));
			      String line;
				  StringBuilder response1 = new StringBuilder();
				  while((line = rd.readLine()) != null) {
					  response1.append(line);
				      response1.append('\n');
				  }

				  ee.setResponse_date(new Date());
				  // The HTTP status becomes the result code; onTick treats anything other than 200
				  // as an error.
				  ee.setResponse_resultCode(connection.getResponseCode());
				  ee.setResponse_resultMessage(connection.getResponseMessage());
				  ee.setResponse_responseData(response1.toString());
				  connection.disconnect();
				  
				  saveLogFile(action[1], ee);
				  sendMessage(ee);

			  } catch (Exception e1) { 
				  // Connection failures and other request errors come back as -1 through the
				  // handler, and the next tick turns that into an error.
				  ee.setResponse_resultCode(-1);
				  ee.setResponse_resultMessage("Ошибка во время выполнения обращения к серверу. (" + e1.getClass().getName() + ": " + e1.getMessage() + ")");
				  sendMessage(ee);
			      return;
			  } finally {
				  if (rd != null) {
					  try { rd.close(); } catch (IOException e2) {}
				  }
				  if (connection != null) connection.disconnect();
			  }
	 });
 }
    
    /**
     * Passes the exchange to the UI thread as JSON in a Bundle, read back under the same
     * "exchange" key in handleMessage.
     */
    private void sendMessage(Exchange e) {
  	  Message msg = handler.obtainMessage();
  	  Bundle bundle = new Bundle();
  	  bundle.putString("exchange", new Gson().toJson(e));
  	  msg.setData(bundle);
  	  handler.sendMessage(msg);
    }
    
	/**
	 * Builds a signed XML request for one operation and returns it as a new Exchange holding the
	 * url, body, type, order id and date. Throws when the settings are missing or incomplete, when
	 * the QR lifetime is 0, or when a QR request has an amount that is not positive.
	 */
	private Exchange getXml(Operation TypeRequest, double summa, long orderid) throws Exception {

		if (pmSettings == null) {
			throw new Exception("Отсутствуют текущие настройки для PayMaster.");
		}
		
		if (TextUtils.isEmpty(pmSettings.getUrl()) || TextUtils.isEmpty(pmSettings.getCodePoint()) || TextUtils.isEmpty(pmSettings.getSecretKey())) {
			throw new Exception("Отсутствуют текущие настройки для PayMaster.");
		}

		if (pmSettings.getLifetime() == 0) {
			throw new Exception("В текущих настройках для PayMaster время действия qr-кода равно 0 мин.");
		}
		
		if (TypeRequest == Operation.QR_CODE && summa <= 0) {
			throw new Exception("Переданная для оплаты сумма меньше или равна нулю.");
		}
		
		String pathUrl = "";
		Date date = new Date();
		String n_orderid = "";
		String data = "";

		n_orderid = pmSettings.getCodePoint();
		// reqn is the number of milliseconds elapsed since a fixed moment built with the
		// deprecated local-time Date constructor, so it grows with each request.
		String reqn = Long.toString(new Date().getTime() - new Date(120, 1, 1, 0, 0, 0).getTime());

		switch (TypeRequest) {
			case QR_CODE:
				// A QR request creates the order id the same way, from its own timestamp. Later
				// requests reuse that id through exchange.
				orderid = date.getTime() - new Date(120, 1, 1, 0, 0, 0).getTime();
				data = n_orderid + Long.toString(orderid) + "sbp" + reqn;
				break;
			case СОСТОЯНИЕ_ЗАКАЗОВ:
				data = n_orderid + reqn;
				break;
			case ВОЗВРАТ_СРЕДСТВ:
			case GET_REFUNDS:
			case СПИСОК_ВОЗВРАТОВ_1:
				data = n_orderid + Long.toString(orderid) + reqn;
				break;
		}

		// The signature is the SHA-256 hex of the operation's fields followed by the secret key.
		// For example, with code point P1, order id 500, reqn 900 and key S, a QR request signs
		// "P1500sbp900S", a status request signs "P1900S" and a refund request signs "P1500900S".
		data = data + pmSettings.getSecretKey();
		String result = DigestUtils.sha256Hex(data);

	    StringBuilder sb = new StringBuilder();
	    sb.append("<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + "\n" + "    <w3s.request>" + "\n");
		// The reqn and sign elements are common to every operation; the operation-specific block
		// follows them.
		sb.append("    <" + "reqn" + ">" + reqn + "</" + "reqn" + ">" + "\n");
		sb.append("    <" + "sign" + ">" + result + "</" + "sign" + ">" + "\n");

		switch (TypeRequest) {
		case QR_CODE:
			
			pathUrl = pmSettings.getUrl() + "/" + TypeRequest.getValue();
			
			sb.append("    <" + Operation.QR_CODE.getValue() + ">" + "\n");
			sb.append("        <" + "posid" + ">" + n_orderid + "</" + "posid" + ">" + "\n");
			// Default-locale formatting may use a comma, so the comma is replaced and 150.5
			// becomes "150.50".
			sb.append("        <" + "amount" + ">" + String.format("%.2f", summa).replace(",", ".") + "</" + "amount" + ">" + "\n");
			sb.append("        <" + "orderid" + ">" + orderid + "</" + "orderid" + ">" + "\n");
			sb.append("        <" + "ptype" + ">" + "sbp" + "</" + "ptype" + ">" + "\n");

			SimpleDateFormat SpbTime = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			SpbTime.setTimeZone(TimeZone.getTimeZone("UTC")); // установка зоны

			// The local date fields plus the lifetime minutes are rebuilt as a local Date, which
			// normalises any overflow (10:58 plus 5 minutes gives 11:03). The result is then
			// printed in UTC as the QR expiry.
			sb.append("        <" + "dateexp" + ">" + SpbTime.format(new Date(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes() + pmSettings.getLifetime(), date.getSeconds()))
					+ "</" + "dateexp" + ">" + "\n");

			sb.append("    </" + Operation.QR_CODE.getValue() + ">" + "\n");
			break;
		case СОСТОЯНИЕ_ЗАКАЗОВ:
			
			pathUrl = pmSettings.getUrl() + "/" + TypeRequest.getValue();

			// Status requests have no wrapping element; they name one order inside outinvoices.
			sb.append("    <posid>" + n_orderid + "</posid>" + "\n" 
                     +"    <outinvoices>" + "\n" 
					 +"        <order>" + "\n" 
					 +"            <orderid>" + orderid + "</orderid>" + "\n" 
             		 +"        </order>" + "\n" 
					 +"    </outinvoices>" + "\n");
			break;
		case ВОЗВРАТ_СРЕДСТВ:
			
			pathUrl = pmSettings.getUrl() + "/" + TypeRequest.getValue();

			sb.append("    <refundorder>" + "\n" 
			         +"        <posid>" + n_orderid + "</posid>" + "\n" 
					 +"        <orderid>" + orderid + "</orderid>" + "\n" 
					 +"        <amount>" + String.format("%.2f", summa).replace(",", ".") + "</amount>" + "\n" 
			         +"    </refundorder>" + "\n");
			break;
		case GET_REFUNDS:
		// Both refund-list operations send the same body to the same endpoint; they differ only in
		// how onTick treats the reply.
		case СПИСОК_ВОЗВРАТОВ_1:
			
			pathUrl = pmSettings.getUrl() + "/" + TypeRequest.getValue();

			sb.append("    <getrefunds>" + "\n" 
			         +"        <posid>" + n_orderid + "</posid>" + "\n" 
			         +"        <orderid>" + orderid + "</orderid>" + "\n" 
					 +"    </getrefunds>" + "\n");
			break;
		}
	    sb.append("</w3s.request>" + "\n");
	    
	    Exchange e = new Exchange();
  		e.setRequest_date(date);
  		e.setRequest_url(pathUrl);
  		e.setRequest_requestData(sb.toString());
  		e.setTypeRequest(TypeRequest);
  		e.setRequest_orderid(orderid);

		return e;		
	}
	
    /**
     * Encodes str with ZXing using no quiet zone. It then copies the BitMatrix into an RGB_565
     * bitmap one pixel at a time, black for set modules and white otherwise.
     */
    private Bitmap createCode(String str, BarcodeFormat type, int width, int height) throws WriterException {
        Hashtable hintMap = new Hashtable();
        hintMap.put(EncodeHintType.MARGIN, 0);
          
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = multiFormatWriter.encode(str, type, width, height, hintMap);
       
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
            	bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
    
    @Override
    public void onBackPressed() {
    	return;
    }
    
    public void bt_Cancel(View view) {  
    	// The negative code also makes handler drop any reply that is still in flight.
    	exchange = new Exchange(-6, "Платеж отменен кассиром");
    	error();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Always sets RESULT_OK, so the caller reads the outcome from resultCode, which is 0 for a
     * completed payment or refund. The amount is passed as a dotted string, and codePoint is empty
     * when settings are missing.
     */
    private void exitActivity() {
        Intent p = new Intent();
        p.putExtra("summa", String.format("%.2f", summa).replace(",", "."));
        p.putExtra("codePoint", (pmSettings != null && pmSettings.getCodePoint() != null ? pmSettings.getCodePoint() : ""));
        p.putExtra("orderid", exchange.getRequest_orderid());
        p.putExtra("resultCode", exchange.getResponse_resultCode());
        p.putExtra("resultMessage", exchange.getResponse_resultMessage());
        setResult(RESULT_OK, p);
        finish();
    }
    
    /**
     * Prints a pre-receipt with the amount and the current QR code on the active register; does
     * nothing until a QR code has been received.
     */
    public void bt_Print(View view) {    	
		if (TextUtils.isEmpty(tekQR)) return;
    	
		StringBuilder sb = new StringBuilder();
		
		// Registers of these three classes get the header as a text line; the 105F classes get it
		// as a separate bold, centred fragment instead.
		boolean Mercury2XX_3XX = false || 
	        	AppState.kkt.TekKKT instanceof KKT_Mercury_3XX || 
	        	AppState.kkt.TekKKT instanceof KKT_Mercury_2XX || 
	        	AppState.kkt.TekKKT instanceof KKT_Mercury_119; 
		
		if (Mercury2XX_3XX) {
			sb.append("            ПРЕДЧЕК\n");
		};
		
		String semv = String.format("%.2f", summa).replace(",", ".");
		sb.append("Оплата через СПБ." + "\n" + "Сумма: " + semv + " руб." + "\n" + "\n");

		boolean KktError = false;
		
		// Prints four fragments: a bold header, the amount text, the QR payload (the only fragment
		// with the last flag set to true) and blank lines to feed paper. SDK errors only set
		// KktError.
		if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12) {

			ArrayList < PrintFrag > listPrint = new ArrayList < PrintFrag > ();
			
			PrintFrag tmp;
			tmp = new PrintFrag("ПРЕДЧЕК" + "\n", TextAlign.CENTER.Id(), FontSize.MEDIUM.getSize(), FontDecoration.BOLD.getId(), false);
			listPrint.add(tmp);
			tmp = new PrintFrag(sb.toString() + "\n", TextAlign.LEFT.Id(), FontSize.SMALL.getSize(), FontDecoration.NONE.getId(), false);
			listPrint.add(tmp);
			tmp = new PrintFrag(tekQR, TextAlign.LEFT.Id(), FontSize.SMALL.getSize(), FontDecoration.NONE.getId(), true);
			listPrint.add(tmp);
			tmp = new PrintFrag("\n\n\n", TextAlign.LEFT.Id(), FontSize.SMALL.getSize(), FontDecoration.NONE.getId(), false);
			listPrint.add(tmp);
			
			try {
				AppState.coreService12.printFragments(listPrint);
			} catch (RemoteException e) {
				KktError = true;
			} catch (CommandExecutionException e) {
				KktError = true;
			}
		} else {
			if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F) {
				ArrayList<ru.telrotor.cashbox.sdk12.domain.PrintFrag> listPrint = new ArrayList<>();
				ru.telrotor.cashbox.sdk12.domain.PrintFrag tmp;
				tmp = new ru.telrotor.cashbox.sdk12.domain.PrintFrag("ПРЕДЧЕК" + "\n", TextAlign.CENTER.Id(), FontSize.MEDIUM.getSize(), FontDecoration.BOLD.getId(), false);
				listPrint.add(tmp);
				tmp = new ru.telrotor.cashbox.sdk12.domain.PrintFrag(sb.toString() + "\n", TextAlign.LEFT.Id(), FontSize.SMALL.getSize(), FontDecoration.NONE.getId(), false);
				listPrint.add(tmp);
				tmp = new ru.telrotor.cashbox.sdk12.domain.PrintFrag(tekQR, TextAlign.LEFT.Id(), FontSize.SMALL.getSize(), FontDecoration.NONE.getId(), true);
				listPrint.add(tmp);
				tmp = new ru.telrotor.cashbox.sdk12.domain.PrintFrag("\n\n\n", TextAlign.LEFT.Id(), FontSize.SMALL.getSize(), FontDecoration.NONE.getId(), false);
				listPrint.add(tmp);

				try {
					AppState.coreService.printFragments(listPrint);
				} catch (RemoteException ignore) {
					KktError = true;
				} catch (ru.telrotor.cashbox.sdk12.exception.CommandExecutionException ignore) {
					KktError = true;
				}

			} else
				if (AppState.kkt.TekKKT instanceof KKT_Mercury_3XX) {

					// Each step reports its own failure in a dialog, and printing continues with
					// the next step.
					ErrMessage em = ((KKT_Mercury_3XX) AppState.kkt.TekKKT).PrintTextString(sb.toString(), true);
					if (em.KOD != 0) {
						em.showAlertDialog(PayMasterSbp.this);
					}

					em = ((KKT_Mercury_3XX) AppState.kkt.TekKKT).PrintBarcode(tekQR);
					if (em.KOD != 0) {
						em.showAlertDialog(PayMasterSbp.this);
					}

					em = ((KKT_Mercury_3XX) AppState.kkt.TekKKT).PrintTextString("\n\n\n\n\n", true);
					if (em.KOD != 0) {
						em.showAlertDialog(PayMasterSbp.this);
					}

				} else
					if (AppState.kkt.TekKKT instanceof KKT_Mercury_2XX) {

						ErrMessage em = ((KKT_Mercury_2XX) AppState.kkt.TekKKT).PrintTextString(sb.toString(), true);
						if (em.KOD != 0) {
							em.showAlertDialog(PayMasterSbp.this);
						}

						em = ((KKT_Mercury_2XX) AppState.kkt.TekKKT).PrintBarcode(tekQR);
						if (em.KOD != 0) {
							em.showAlertDialog(PayMasterSbp.this);
						}

						em = ((KKT_Mercury_2XX) AppState.kkt.TekKKT).PrintTextString("\n\n\n\n\n", true);
						if (em.KOD != 0) {
							em.showAlertDialog(PayMasterSbp.this);
						}

					} else if (AppState.kkt.TekKKT instanceof KKT_Mercury_119) {
						// This register prints the text and the QR code in one call.
						ErrMessage em = ((KKT_Mercury_119) AppState.kkt.TekKKT).PrintBarcodeAndText(sb.toString(), tekQR);
						if (em.KOD != 0) {
							em.showAlertDialog(PayMasterSbp.this);
						}
					}
		}
		
		// Only the 105F paths set KktError; the other paths report their failures through dialogs.
		if (KktError) {
			Toast.makeText(PayMasterSbp.this, "Ошибка печати предчека", Toast.LENGTH_LONG).show();
		}
	}
    
    @SuppressWarnings("unused")
	private Exchange probaPrintTextAndQr() {
		byte[] bytes = new byte[32];    
		Arrays.fill(bytes, (byte)'-'); 
		String str = new String(bytes);
		
		StringBuilder s = new StringBuilder();
        s.append(str.concat("\n"));
        s.append("Информация об оплате\nСБП <PayMaster>" + "\n");
        s.append("Код точки продажи : " + pmSettings.getCodePoint() + "\n");
        
        s.append("ID платежа        : " + 115839393116L + "\n");

        s.append("Сумма платежа     : " + 1.500000 + "(руб)" + "\n");
        s.append(str.concat("\n"));
        s.append("\n");
        
        if (AppState.этоМеркурий_105ф(PayMasterSbp.this).KOD == 0) {
        	String tmp = "";
        	
        	tmp = "https://qr.nspk.ru/BD10002SK3FDF5259QEP233F2TKBQLGI?type=02&amp;bank=100000000014&amp;sum=1&amp;cur=RUB&amp;crc=4BA5";
        	
        	if (AppState.kkt.TekKKT.getFfdVersion() == 4) {
        		try {
    				ArrayList<PrintFrag> printfrags = new ArrayList<>();
        			printfrags.add(new PrintFrag(s.toString(), 1, 0, 0, false));
                    printfrags.add(new PrintFrag(tmp, 0, 0, 0, true));
                    AppState.coreService12.printFragments(printfrags);
				} catch (RemoteException e1) {
					throw new RuntimeException(e1);
				} catch (CommandExecutionException e1) {
					throw new RuntimeException(e1);
				}

        	} else {
				ArrayList<ru.telrotor.cashbox.sdk12.domain.PrintFrag> printfrags = new ArrayList<>();
				printfrags.add(new ru.telrotor.cashbox.sdk12.domain.PrintFrag(s.toString(), 1, 0, 0, false));
				printfrags.add(new ru.telrotor.cashbox.sdk12.domain.PrintFrag(tmp, 0, 0, 0, true));
				try {
                    AppState.coreService.printFragments(printfrags);
				} catch (RemoteException e1) {
					throw new RuntimeException(e1);
				} catch (ru.telrotor.cashbox.sdk12.exception.CommandExecutionException e1) {
					throw new RuntimeException(e1);
				}
        	}
        } else {
        	if (AppState.kkt.TekKKT instanceof KKT_Mercury_3XX) {
	        	ErrMessage em = ((KKT_Mercury_3XX) AppState.kkt.TekKKT).PrintTextString(s.toString(), true);
	        	if (em.KOD != 0) {
	        		exchange = new Exchange(em.KOD, em.Message);
	        	}
	        	
	        	em = ((KKT_Mercury_3XX) AppState.kkt.TekKKT).PrintBarcode("https://qr.nspk.ru/BD10002SK3FDF5259QEP233F2TKBQLGI?type=02&amp;bank=100000000014&amp;sum=1&amp;cur=RUB&amp;crc=4BA5");
	        	if (em.KOD != 0) {
	        		exchange = new Exchange(em.KOD, em.Message);
	        	}
	        	
			} else	if (AppState.kkt.TekKKT instanceof KKT_Mercury_2XX) {
				ErrMessage em = ((KKT_Mercury_2XX) AppState.kkt.TekKKT).PrintTextString(s.toString(), true);
	        	if (em.KOD != 0) {
	        		exchange = new Exchange(em.KOD, em.Message);
	        	}
			}
        }
		return exchange;
    }
    
    /**
     * Operation values are endpoint path segments appended to the settings URL. СПИСОК_ВОЗВРАТОВ_1
     * and GET_REFUNDS share get_refunds but mark different stages: the check before a refund and
     * the polling after it.
     */
    public enum Operation {
        QR_CODE("generate_qr_code"),
        СОСТОЯНИЕ_ЗАКАЗОВ("get_outinvoices"),
        ВОЗВРАТ_СРЕДСТВ("refund_order"),
        СПИСОК_ВОЗВРАТОВ_1("get_refunds"),
        GET_REFUNDS("get_refunds");
   
        private String value;
        
        Operation(String value) {
            this.value = value;
        }
   
        public String getValue() {
            return value;
        }
    }

    /**
     * Sends a JSON command to the external QR display when it is enabled in settings. A String
     * shows that QR code with the amount, and a QrDisplayParam shows an error or OK image with
     * text that clears after 3000 ms. Any other object sends nothing.
     */
    private void vtQrCodeDisplay_Send(Object obj) {
    	if (pmSettings == null) return;
    	if (!pmSettings.isUse_VtQrCodeDisplay()) return;

    	JSONObject con = new JSONObject(); 
    	
		try {
	        if (obj instanceof String) {
				con.put("command", "DisplayQRCode");
				con.put("qr", obj);
				con.put("text", String.format("%.2f", summa).replace(",", ".") + " руб.");
			} else
			if (obj instanceof QrDisplayParam) {
				if (((QrDisplayParam) obj).isError()) {
					con.put("command", "DisplayErrorImage");
					con.put("text", ((QrDisplayParam) obj).getText());
					con.put("auto_clear_ms", 3000);
				}
				if (!((QrDisplayParam) obj).isError()) {
					con.put("command", "DisplayOkImage");
					con.put("text", ((QrDisplayParam) obj).getText());
					con.put("auto_clear_ms", 3000);
				}
			} else {
				return;
			}
		} catch (JSONException e1) {}

    	new VtQrCodeDisplay(this, pmSettings.getVtQrCodeDisplay_IP(), pmSettings.getVtQrCodeDisplay_PORT()).sendCommand(con);    
    }

    /**
     * Carries the outcome flag and the on-screen text from error() to vtQrCodeDisplay_Send.
     */
    private class QrDisplayParam {
    	private boolean error = false;
    	private String text = "";
    	
		public QrDisplayParam(boolean error, String text) {
			this.error = error;
			this.text = text;
		}
		
		public boolean isError() {
			return error;
		}
		
		public void setError(boolean error) {
			this.error = error;
		}
		
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		}		
    }
}
