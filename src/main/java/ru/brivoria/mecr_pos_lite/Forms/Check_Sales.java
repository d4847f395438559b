/*
 * Shows one stored receipt with its header and its item lines. onCreate fills the header from the
 * shared row AppState.ТекСтрока. The item lines come from db.getSales, which is called in the
 * background by MyCursorLoader with that row's _id, and are bound to the list by
 * MySimpleCursorAdapter. AppState.ТекСтрока must already point at the chosen receipt before this
 * activity starts, because both onCreate and the loader read it. The country code from
 * AppState.ПолучитьСтрану turns on display rules for UZ and RU, and key events from a configured
 * HID scanner are swallowed.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.Tabs;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;

/**
 * Only one loader, with id 0, is ever started here, so the loader callbacks do not check the id
 * they are given.
 */
public class Check_Sales extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>  {

	private ListView List_СтрокиЧека;
	SimpleCursorAdapter scAdapter;
	String[] from ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chek_sales_new);
		
	    // Each column name pairs by position with the view id at the same index in to, so a change
	    // to one array must be mirrored in the other; the base adapter fills those views and
	    // routes their text through setViewText below.
	    from = new String[] {"SALE_NPP", "SALE_PROD_NAME", "SALE_PRICE", "SALE_QTY", "SALE_SUM", "SALE_TAX_TYPE", "SALE_TAX_SUM", "SALE_PAYMENT_FORM_CODE", "SALE_PRODUCT_TYPE_CODE", "SALE_DISCOUNT_SUM"};
	    int[] to = new int[] {R.id.НомерПозиции, R.id.НаименованиеТовара, R.id.Цена, R.id.Количество, R.id.Сумма, R.id.НалоговаяСтавка, R.id.СуммаНалога, R.id.СпособРасчета, R.id.ПредметРасчета, R.id.СуммаСкидки};
	    // The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps in
	    // the loaded sale rows.
	    scAdapter = new MySimpleCursorAdapter(this, R.layout.item_check_sales, null, from, to, 0);
	    List_СтрокиЧека = (ListView) findViewById(R.id.Chek_Sales_List);
	    List_СтрокиЧека.setAdapter(scAdapter);

        // initLoader reuses an existing loader with id 0 after a configuration change instead of
        // querying again.
        getSupportLoaderManager().initLoader(0, null, this);

        // CH_DATE is stored as year-month-day text and is parsed here so that it can be shown as
        // day.month.year in the title and the date field.
        Date д = null;
        try {
            д = new SimpleDateFormat("yyyy-MM-dd").parse(AppState.ТекСтрока.getString(AppState.ТекСтрока.getColumnIndex("CH_DATE")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        setTitle("Чек № " + AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("CH_NCHECK")) + " от " + new SimpleDateFormat("dd.MM.yyyy").format(д));

		((TextView) findViewById(R.id.Cheks_НомКЛ)).setText(String.valueOf(AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("CH_NKL"))));
		((TextView) findViewById(R.id.Chek_НомЧека)).setText(String.valueOf(AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("CH_NCHECK"))));
		((TextView) findViewById(R.id.Chek_Дата)).setText(new SimpleDateFormat("dd.MM.yyyy").format(д));
		((TextView) findViewById(R.id.Chek_Время)).setText(AppState.ТекСтрока.getString(AppState.ТекСтрока.getColumnIndex("CH_TIME")));
		((TextView) findViewById(R.id.Chek_Сумма)).setText(new DecimalFormat("0.00").format(AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_SUM"))).replace(",", "."));
		((TextView) findViewById(R.id.Chek_ТипЧека)).setText( (AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("CH_IS_CORRECTION")) == 1 ? "Чек коррекции – " : "") + new Tabs().getNameByKod("ТипыЧеков", AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("CH_TYPE"))));

        TextView supTextView = (TextView) findViewById(R.id.Chek_ФормаОплаты);
		String supText = AppState.ТекСтрока.getString(AppState.ТекСтрока.getColumnIndex("CH_PAYMENT"));
		supTextView.setText(supText);

        TextView supSpTextView = (TextView) findViewById(R.id.Chek_СтрокаФормаОплаты);
		// The breakdown line appears only when the payment text is exactly "Смеш"; null is checked
		// first because calling equals on null would throw.
		if (supText == null) {
			supSpTextView.setVisibility(View.GONE);
		} else {
			if (supText.equals("Смеш") == false){
				supSpTextView.setVisibility(View.GONE);
			} else {
                supSpTextView.setVisibility(View.VISIBLE);

                String ps1 = new DecimalFormat("0.00").format(AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_CASH"))).replace(",", ".");
                String ps2 = new DecimalFormat("0.00").format(AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_ECASH"))).replace(",", ".");
                String ps3 = new DecimalFormat("0.00").format(AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_PREPAYMENT"))).replace(",", ".");
                String ps4 = new DecimalFormat("0.00").format(AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_CREDIT"))).replace(",", ".");
                String ps5 = new DecimalFormat("0.00").format(AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_CONSIDERATION"))).replace(",", ".");

                // Each amount above zero adds a label, the amount and a space, so cash 100 and
                // card 50 give "Наличные: 100.00 Безналичные: 50.00 " with a trailing space.
                String Формат = "";

                // Each test reads the amount as double, so an amount under 1, such as 0.50, is
                // still shown in the breakdown.
                if (AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_CASH")) > 0) {
                    Формат = Формат + "Наличные: " + ps1 + " ";
                }

                if (AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_ECASH")) > 0){
                    Формат = Формат + "Безналичные: " + ps2 + " ";
                }

                if (AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_CREDIT")) > 0){
                    Формат = Формат + "Кредит: " + ps4 + " ";
                }

                if (AppState.ТекСтрока.getDouble(AppState.ТекСтрока.getColumnIndex("CH_PAY_CONSIDERATION")) > 0){
                    Формат = Формат + "Встречным: " + ps5 + " ";
                }

                supSpTextView.setText(Формат);
			}
			
			
		}

		((TextView) findViewById(R.id.Chek_СНО)).setText(AppState.Таблицы.getNameByKod("СНО", AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("CH_SNO_ID"))));
		
	    TextView ДопСтрокаTextView = (TextView) findViewById(R.id.Chek_ДопСтрока);
		TextView ДопСтрокаTextView1 = (TextView) findViewById(R.id.Chek_ДопСтрока1);

		// Both additional-property views are hidden when the value is null or empty and shown
		// otherwise; only the first one receives the text.
		String ДопСтрока = AppState.ТекСтрока.getString(AppState.ТекСтрока.getColumnIndex("CH_ADDITIONALPROPS"));

		if (ДопСтрока == null) {
			ДопСтрокаTextView.setVisibility(View.GONE);
			ДопСтрокаTextView1.setVisibility(View.GONE);
		} else {
			if (ДопСтрока.equals("")){
				ДопСтрокаTextView.setVisibility(View.GONE);
				ДопСтрокаTextView1.setVisibility(View.GONE);
			} else {
				ДопСтрокаTextView.setVisibility(View.VISIBLE);
                ДопСтрокаTextView1.setVisibility(View.VISIBLE);
				ДопСтрокаTextView.setText(ДопСтрока);				
			}
		}
		
		// For UZ, the tax-system caption and its value are both hidden.
		if (AppState.ПолучитьСтрану().equals("UZ")){
			(( TextView ) findViewById( R.id.Chek_СНО_Текст )).setVisibility(View.GONE);
			(( TextView ) findViewById( R.id.Chek_СНО )).setVisibility( View.GONE);
		}
		
	}

    /**
     * The loader is static, so it holds no reference to the activity and works only through the DB
     * it is given.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;
    
        public MyCursorLoader(Context context, DB db) {
          super(context);
          this.db = db;
        }
    
        /**
         * loadInBackground runs off the main thread but still reads _id from AppState.ТекСтрока,
         * so that shared cursor must stay on this receipt until the load finishes.
         */
        @Override
        public Cursor loadInBackground() {          
          Cursor cursor = db.getSales(AppState.ТекСтрока.getInt(AppState.ТекСтрока.getColumnIndex("_id")));
          return cursor;
        }
    
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
      return new MyCursorLoader(this, AppState.db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Swapping the cursor redraws the list with the loaded sale rows.
      scAdapter.swapCursor(cursor);
    }

    @Override
  public boolean dispatchKeyEvent(KeyEvent event) {

    // If no scanner descriptor is set, this check is skipped; otherwise returning true consumes
    // events whose device descriptor matches, so scanner keystrokes never reach any view, while
    // events with no device or from another device go on as usual.
    if (!TextUtils.isEmpty(AppState.kkt.idHidScaner)) {
      if (event.getDevice() != null && event.getDevice().getDescriptor().equals(AppState.kkt.idHidScaner)) {
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
	
	/**
	 * The class is non-static and reads the shared AppState for the country and the lookup tables.
	 */
	class MySimpleCursorAdapter extends SimpleCursorAdapter{

		public MySimpleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}		
		
		@Override 
        public void bindView (View view, Context context, Cursor cursor ){
			TextView АкцизTextView = (TextView) view.findViewById(R.id.Акциз);			
			TextView АкцизTextViewНадпись = (TextView) view.findViewById(R.id.АкцизНадпись);
						
			// getCursor() is the adapter's cursor, already moved to this row, so it reads the same
			// values as the cursor parameter.
			if (getCursor().getDouble(getCursor().getColumnIndex("SALE_EXCISE")) > 0){
				АкцизTextView.setText(new DecimalFormat("0.00").format(getCursor().getDouble(getCursor().getColumnIndex("SALE_EXCISE"))));
				АкцизTextView.setVisibility( View.VISIBLE );
				АкцизTextViewНадпись.setVisibility( View.VISIBLE );
			} else {
				АкцизTextView.setVisibility( View.GONE );
				АкцизTextViewНадпись.setVisibility( View.GONE );
			}
			
			TextView АгентTextView = (TextView) view.findViewById(R.id.Агент);
			
			// The agent field is always hidden for every row.
			АгентTextView.setVisibility( View.GONE );
			
			TextView НалоговаяСтавкаTextView = (TextView) view.findViewById(R.id.НалоговаяСтавка);
			TextView СуммаНалогаTextView = (TextView) view.findViewById(R.id.СуммаНалога);
	        			
			// Tax type code 6 hides both the rate and the tax amount; every other code shows them.
			if (getCursor().getInt(getCursor().getColumnIndex("SALE_TAX_TYPE")) == 6){
				НалоговаяСтавкаTextView.setVisibility( View.GONE );
				СуммаНалогаTextView.setVisibility( View.GONE );

			} else {
				НалоговаяСтавкаTextView.setVisibility(View.VISIBLE);
				СуммаНалогаTextView.setVisibility(View.VISIBLE);				
			}
						
			TextView СкидкаTextView = (TextView) view.findViewById(R.id.Скидка);
            TextView СуммаСкидкиTextView = (TextView) view.findViewById(R.id.СуммаСкидки);
					
					
		// ШК
			TextView ШКTextView = (TextView) view.findViewById(R.id.ШК);
			TextView ШКTextViewНадпись = (TextView) view.findViewById(R.id.ШК_надпись);

			// Row views are recycled, so the barcode and marking views are reset to hidden before
			// being shown again; otherwise a row without a barcode could keep the previous row's
			// one.
			ШКTextViewНадпись.setVisibility(View.GONE);
			ШКTextView.setVisibility(View.GONE);
		// ШК
						
			LinearLayout МК_группа = (LinearLayout) view.findViewById(R.id.МК_группа);			
			МК_группа.setVisibility(View.GONE);
						
			// Для Узбекистана
			if (AppState.ПолучитьСтрану().equals("UZ")){

				TextView ПредметРасчетаTextView = (TextView) view.findViewById(R.id.ПредметРасчета);
				TextView СпособРасчетаTextView = (TextView) view.findViewById(R.id.СпособРасчета);

				ПредметРасчетаTextView.setVisibility(View.GONE);
				СпособРасчетаTextView.setVisibility(View.GONE);
				// Null is tested before equals to avoid an exception, and an empty string counts
				// as absent.
				if (!(getCursor().getString(getCursor().getColumnIndex("SALE_SHTRIH_KOD")) == null) && !getCursor().getString(getCursor().getColumnIndex("SALE_SHTRIH_KOD")).equals("")) {
					ШКTextViewНадпись.setVisibility(View.VISIBLE);
					ШКTextView.setVisibility(View.VISIBLE);
					ШКTextView.setText(getCursor().getString(getCursor().getColumnIndex("SALE_SHTRIH_KOD")));
				}

				if (!(getCursor().getString(getCursor().getColumnIndex("SALE_MARKING_DATA")) == null) && !getCursor().getString(getCursor().getColumnIndex("SALE_MARKING_DATA")).equals("")) {
					МК_группа.setVisibility(View.VISIBLE);

					TextView МКTextViewНадпись = (TextView) view.findViewById(R.id.МК_надпись);
					TextView МКTextView = (TextView) view.findViewById(R.id.МК);

					МКTextView.setVisibility(View.VISIBLE);
					МКTextViewНадпись.setVisibility(View.VISIBLE);

					Marking_old Маркировка = new Marking_old();
					// The raw marking data goes through Marking_old's helper, and the view shows
					// the result.
					МКTextView.setText(Маркировка.getMarking().получитьКодТовара_И_Серию(getCursor().getString(getCursor().getColumnIndex("SALE_MARKING_DATA"))));
				}

			}
													
			// The sign of SALE_DISCOUNT_SUM picks the label: below zero means a discount and above
			// zero a markup, while zero hides both the label and the amount.
			double Скидка = getCursor().getDouble(getCursor().getColumnIndex("SALE_DISCOUNT_SUM"));
			
				if (Скидка == 0){
					СкидкаTextView.setVisibility( View.GONE );
					СуммаСкидкиTextView.setVisibility( View.GONE );
				} else {
					СкидкаTextView.setVisibility( View.VISIBLE );
					СуммаСкидкиTextView.setVisibility( View.VISIBLE );
					
					int кп = 0;
					
					// A SALE_DISCOUNT_PROC_SUM of 0 means the label shows the percent from
					// SALE_DISCOUNT_PROC; any other value gives a label with (РУБ) instead.
					кп = getCursor().getInt(getCursor().getColumnIndex("SALE_DISCOUNT_PROC_SUM"));
					
					if (кп == 0){ // На экране в скобках пишем проценты
						double кпр = 0;
						кпр = getCursor().getDouble(getCursor().getColumnIndex("SALE_DISCOUNT_PROC"));
						
						if (кпр < 0){
							// The percent is negated and shown without decimals when it is whole:
							// -10.0 gives "Скидка 10%", while -2.5 keeps its fraction and gives
							// "Скидка 2.5%".
							СкидкаTextView.setText("Скидка " + ((0 - кпр - (int)(0 - кпр)) == 0 ? Integer.toString((int)( 0 - кпр )) : String.valueOf(( 0 - кпр ))) + "%");
						} else {
							// The same whole-number check applies to markups, so 5.0 gives
							// "Наценка 5%".
							СкидкаTextView.setText("Наценка " + ((кпр - (int)кпр) == 0 ? Integer.toString((int)кпр) : String.valueOf(кпр)) + "%");
						}
						
					} else { // На экране в скобках пишем РУБ (что означает представление в виде суммы в рублях)
						if (Скидка < 0){
							СкидкаTextView.setText("Скидка (РУБ)");
						} else {
							СкидкаTextView.setText("Наценка (РУБ)");
						}
						
					}
				}
			
			super.bindView(view, context, cursor);
		}
		
		@Override
	    public void setViewText(TextView v, String text) {
    		// Calling super first leaves the raw column text in v, and the branches below then
    		// replace it for specific ids; the coded columns go through Integer.valueOf, so their
    		// text must be an integer string.
    		super.setViewText(v, text);
    	    if (v.getId() == R.id.ПредметРасчета) {
    	    	v.setText(AppState.Таблицы.getNameByKod("ПризнакПредметаРасчета", Integer.valueOf(text)));
    	    } else if (v.getId() == R.id.СпособРасчета) {
    	    	v.setText(AppState.Таблицы.getNameByKod("ПризнакСпособаРасчета", Integer.valueOf(text)));
    	    } else if (v.getId() == R.id.НалоговаяСтавка) {
    	    	v.setText(AppState.Таблицы.getNameByKod("НалоговыеСтавки", Integer.valueOf(text)));
    	    } else if (v.getId() == R.id.Количество) {
				// A quantity with a fractional part is shown to three decimals, so 1.5 gives
				// "1.500    x"; a whole quantity keeps its raw text, padded as "   " + text + "
				// x".
				if (Double.parseDouble(text) - (int)Double.parseDouble(text) > 0){
					v.setText(new DecimalFormat("0.000").format(Double.parseDouble(text)).replace(",", ".") + "    x");
				} else {
					v.setText("   " + text + " x");
				}
			} else if (v.getId() == R.id.СуммаНалога) {
    	    	// The amounts are read again as doubles from the cursor rather than parsed from
    	    	// text, so they always show two decimals with a dot.
    	    	v.setText(new DecimalFormat("0.00").format(getCursor().getDouble(getCursor().getColumnIndex("SALE_TAX_SUM"))).replace(",", "."));
    	    } else if (v.getId() == R.id.Сумма) {
				v.setText(new DecimalFormat("0.00").format(getCursor().getDouble(getCursor().getColumnIndex("SALE_SUM"))).replace(",", "."));
			} else if (v.getId() == R.id.Цена) {
				v.setText(new DecimalFormat("0.00").format(getCursor().getDouble(getCursor().getColumnIndex("SALE_PRICE"))).replace(",", "."));
			} else if (v.getId() == R.id.СуммаСкидки) {
				v.setText(new DecimalFormat("0.00").format(getCursor().getDouble(getCursor().getColumnIndex("SALE_DISCOUNT_SUM"))).replace(",", "."));
				} else if (v.getId() == R.id.НаименованиеТовара && AppState.ПолучитьСтрану().equals("RU")){
					if (!(getCursor().getString(getCursor().getColumnIndex("SALE_MARKING_DATA")) == null) && !getCursor().getString(getCursor().getColumnIndex("SALE_MARKING_DATA")).equals("")) {
						v.setText("[M] " + text);
					}
				}
	    }

	}

}
